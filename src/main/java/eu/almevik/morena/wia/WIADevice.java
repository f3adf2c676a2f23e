package eu.almevik.morena.wia;

import eu.almevik.morena.DeviceBase;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the WIA devices: a device known by its WIA identification, with its items.
 */
public class WIADevice extends DeviceBase {

	/**
	 * WIA device identification
	 */
	String UID;

	/**
	 * false once released, or while a WIA 1 poll has not seen the device again
	 */
	boolean available = true;

	/**
	 * items other than the root, filled by native callbacks
	 */
	List<WIAItem> items = new CopyOnWriteArrayList<WIAItem>();

	/**
	 * root item
	 */
	WIAItem root;

	private native void _release(long handle);

	protected WIADevice(String name, String uid) {
		// The handle stays 0 until a subclass opens the device.
		super(name, 0L);
		this.UID = uid;
	}

	/**
	 * frees the native device and marks the device unavailable
	 */
	public void release() {
		// A second release skips the native call because the handle is already 0.
		if (handle != 0) {
			_release(handle);
			handle = 0;
		}
		available = false;
	}
}
