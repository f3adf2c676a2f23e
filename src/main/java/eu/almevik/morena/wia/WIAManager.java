package eu.almevik.morena.wia;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;

import java.util.List;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

/**
 * WIA main manager
 */
public class WIAManager extends Manager implements Runnable {
	/**
	 * native WIA context, initialized on first call of available()
	 */
	private long handle = 0;

	/**
	 * flag to indicate that WIA manager was attempted to initialized
	 */
	private boolean isInitialized = false;

	/**
	 * list of connected devices
	 */
	private List<Device> devices = new CopyOnWriteArrayList<>();

	/**
	 * static manager instance
	 */
	public final static WIAManager INSTANCE = new WIAManager();

	/**
	 * WIA device tree scanner thread
	 */
	private Thread poll = null;

	/**
	 * Static and read from Configuration on the first available(). Bit 1 enables native UI, bit 2
	 * enables polling.
	 */
	private static int mode;

	// native methods
	private native long _initialize(int mode, boolean traceEnabled) throws Exception;

	private native void _release() throws Exception;

	/**
	 * Native code calls back add() for each device it sees, and that marks known devices available
	 * again.
	 */
	private native synchronized void _poll();

	/**
	 * WIA device tree scanner method
	 */
	@Override
	public synchronized void run() {
		// The loop holds this manager's monitor. wait releases it for the poll time each round, so
		// listDevices from other threads can get in. The loop ends only when an exception escapes,
		// such as the interrupt from close().
		debug("Poll thread started");
		try {
			while (true) {
				wait(Configuration.getPollTime());
				listDevices();
			}
		} catch (Exception e) {
			debug("Poll thread finished: " + e.toString());
		}
	}

	/**
	 * notification from native code informing about new WIA device
	 * 
	 * @param uid
	 *            WIA device identification
	 * @param name
	 *            name of newly connected device
	 */
	@SuppressWarnings("unused")
	private void add(String uid, int type, String name) {
		// A known UID is only re-marked available, which tells listDevices it is still connected.
		// A new UID becomes a scanner or camera depending on Configuration.isScanner with the low
		// type bit.
		for (Device d : devices) {
			if (((WIADevice) d).UID.equals(uid)) {
				((WIADevice) d).available = true;
				return;
			}
		}
		WIADevice d = Configuration.isScanner(name, (type & 1) != 0) ? new WIAScanner(name, uid) : new WIACamera(name, uid);
		devices.add(d);
		fireDeviceConnected(d);
		debug("Adding device " + uid + " \"" + name + "\" Type=" + Integer.toHexString(type));
	}

	/**
	 * notification from native code informing about removed WIA device
	 * 
	 * @param uid
	 *            WIA device identification
	 * @param name
	 *            name of newly removed device
	 */
	@SuppressWarnings("unused")
	private void remove(String uid, String name) {
		// The copy-on-write list lets the loop keep iterating after the removal.
		for (Device d : devices) {
			if (((WIADevice) d).UID.equals(uid)) {
				devices.remove(d);
				debug("Removing device " + uid + " \"" + name);
				((WIADevice) d).release();
				fireDeviceDisconnected(d);
				break;
			}
		}
	}

	/**
	 * private constructor, use INSTANCE
	 */
	private WIAManager() {
	}

	/**
	 * WIA manager closing method
	 */
	@Override
	public void close() {
		if (isInitialized) {
			try {
				if (poll != null) {
					poll.interrupt();
				}
				for (Device d : devices) {
					((WIADevice) d).release();
				}
				devices.clear();
				_release();
				isInitialized = false;
			} catch (Exception e) {
				// errors on release are ignored
			}
		}
		debug("WIA" + wiaver + " closed.");
	}

	/**
	 * @see Manager#listDevices()
	 */
	@Override
	public synchronized List<Device> listDevices() {

		if (available()) {
			// Rescans only when polling is on, or on WIA 1 with native UI. All devices are marked
			// unavailable before _poll, and those not re-reported by add() are removed afterwards.
			if (isPollEnabled() || (wiaver == 1 && isNativeUIEnabled())) {

				for (Device d : devices) {
					((WIADevice) d).available = false;
				}

				_poll();

				// Collected first, then removed, so remove() does not change the set being
				// checked.
				List<Device> disconnected = new Vector<>();
				for (Device d : devices) {
					if (!((WIADevice) d).available) {
						disconnected.add(d);
					}
				}

				for (Device d : disconnected) {
					remove(((WIADevice) d).UID, d.toString());
				}
			}
			return devices;
		}
		// Null, not an empty list, when WIA could not be initialized.
		return null;
	}

	/**
	 * @see Manager#available()
	 */
	@Override
	public boolean available() {
		// Initialization is attempted once. The finally block sets the flag even on failure, so a
		// failed attempt leaves handle at 0 and available() stays false without retrying.
		if (!isInitialized) {
			try {
				mode = Configuration.getMode();
				debug("Initializing WIA" + wiaver + " ...");
				handle = _initialize(mode, Configuration.getLogLevel().equals(Level.ALL));

				if (isPollEnabled()) {
					poll = new Thread(this, "WIA device tree scanner");
					// Daemon, so the poll thread does not keep the JVM alive.
					poll.setDaemon(true);
					poll.start();
				}
			} catch (Throwable e) {
				// initialization failure leaves handle at 0
			} finally {
				isInitialized = true;
			}
		}

		return handle != 0;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return "WIA";
	}

	public static int getVersion() {
		return wiaver;
	}

	public static boolean isNativeUIEnabled() {
		return (mode & Configuration.MODE_NATIVE_UI) > 0;
	}

	public static boolean isPollEnabled() {
		// Polling applies only to WIA 1.
		return wiaver == 1 && ((mode & Configuration.MODE_WIA1_POLL_ENABLED) > 0);
	}

}
