package eu.almevik.morena;

import eu.almevik.morena.ica.ICAManager;
import eu.almevik.morena.indi.IndiManager;
import eu.almevik.morena.twain.TwainManager;
import eu.almevik.morena.wia.WIAManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base class of the device managers, one for each back end, and the entry point of the library.
 */
public abstract class Manager implements Version {

  /** The logger whose level Configuration.setLogLevel sets. */
  private static final Logger LOGGER = Logger.getLogger("morena");

  /** The WIA version: 1 on Windows XP (os.version 5.x), else 2. */
  protected static int wiaver = System.getProperty("os.version", "").startsWith("5.") ? 1 : 2;

  /** The INDI driver that IndiManager starts, looked up on PATH unless it holds a path. */
  protected static String execName = System.getProperty("morena.indi.driver", "indi_scanner");

  /** The licence text handed to the TWAIN surrogate, null when no licence is present. */
  protected static byte[] licenseText = readResource("/eu/almevik/morena/license.txt");

  /** The Base64 signature of the licence text, null when no licence is present. */
  protected static String licenseSignatureB64;

  static {
    // A console handler of the logger's own passes every level the logger lets through, so that
    // Configuration.setLogLevel(Level.FINE) shows FINE records; the root handler stays at INFO.
    ConsoleHandler handler = new ConsoleHandler();
    handler.setLevel(Level.ALL);
    LOGGER.addHandler(handler);
    // Without this, the root logger's handler would print every INFO or higher record a second
    // time.
    LOGGER.setUseParentHandlers(false);
    byte[] signature = readResource("/eu/almevik/morena/license.sig");
    // Base64 text is ASCII, so the platform charset reads it unchanged.
    licenseSignatureB64 = signature == null ? null : new String(signature);
    try {
      System.loadLibrary("morena");
    } catch (Throwable t) {
      // WIA and ICA then report themselves unavailable.
      info("native layer not loaded: " + t);
    }
  }

  /**
   * Listeners may add or remove listeners while a fire method runs. The loop walks a snapshot, so
   * that never throws ConcurrentModificationException.
   */
  private List<DeviceListener> deviceListeners = new CopyOnWriteArrayList<DeviceListener>();

  /**
   * Returns the manager of the first back end that is available: INDI and TWAIN when the
   * configuration enables them, then the operating system's own. When none is available, the
   * operating system's own manager is returned.
   * 
   * @return the device manager
   */
  public static Manager getInstance() {
    String os = System.getProperty("os.name", "");
    Manager own = os.startsWith("Windows") ? WIAManager.INSTANCE
        : os.startsWith("Mac") ? ICAManager.INSTANCE : IndiManager.INSTANCE;
    List<Manager> candidates = new ArrayList<Manager>();
    if (Configuration.isIndiEnabled()) {
      candidates.add(IndiManager.INSTANCE);
    }
    if (Configuration.isTwainEnabled()) {
      candidates.add(TwainManager.INSTANCE);
    }
    // The operating system's own manager is always tried last, so an enabled INDI or TWAIN back
    // end that is available wins over it.
    candidates.add(own);
    for (Manager manager : candidates) {
      if (manager.available()) {
        return manager;
      }
    }
    // The result is never null. The caller may get a manager whose available() was false.
    return own;
  }

  /**
   * Returns the devices currently attached.
   * @return the devices currently attached
   */
  public abstract List<Device> listDevices();

  /**
   * Initializes the back end once and tells whether it can be used.
   * @return <code>true</code> when the back end can be used
   */
  public abstract boolean available();

  /**
   * Releases the back end and its devices.
   */
  public abstract void close();

  /**
   * Adds a listener told of devices that come and go.
   * @param listener the listener
   */
  public void addDeviceListener(DeviceListener listener) {
    deviceListeners.add(listener);
  }

  /**
   * Removes a device listener.
   * @param listener the listener
   */
  public void removeDeviceListener(DeviceListener listener) {
    deviceListeners.remove(listener);
  }

  /**
   * Listeners run on the caller's thread in the order they were added. An exception from one skips
   * the rest.
   */
  protected void fireDeviceConnected(Device device) {
    for (DeviceListener listener : deviceListeners) {
      listener.deviceConnected(device);
    }
  }

  protected void fireDeviceDisconnected(Device device) {
    for (DeviceListener listener : deviceListeners) {
      listener.deviceDisconnected(device);
    }
  }

  //-----------------------------------------------------------------

  public static Level getLevel() {
    return Configuration.getLogLevel();
  }

  public static void trace(String message) {
    LOGGER.finest(message);
  }

  public static void debug(String message) {
    LOGGER.fine(message);
  }

  public static void info(String message) {
    LOGGER.info(message);
  }

  public static void warning(String message) {
    LOGGER.warning(message);
  }

  public static void error(String message) {
    LOGGER.severe(message);
  }

  public static void error(String message, Throwable t) {
    LOGGER.log(Level.SEVERE, message, t);
  }

  /**
   * Returns null both for a missing resource and for a read failure.
   */
  private static byte[] readResource(String name) {
    InputStream in = Manager.class.getResourceAsStream(name);
    if (in == null) {
      return null;
    }
    try {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      byte[] buffer = new byte[4096];
      // read only returns 0 for an empty buffer, so with 4096 bytes the loop ends on -1.
      for (int n; (n = in.read(buffer)) > 0;) {
        bytes.write(buffer, 0, n);
      }
      in.close();
      return bytes.toByteArray();
    } catch (Exception e) {
      return null;
    }
  }
}
