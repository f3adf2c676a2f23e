package eu.almevik.morena;

import eu.almevik.morena.ui.ScannerUIDialog;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The configuration options.
 *
 */
public class Configuration {

  
  /**
   * Stays null until the first addDeviceType call. Keys are regular expressions that must match
   * the whole device name, and a HashMap has no iteration order, so when several patterns match,
   * which one wins is not defined.
   */
  private static Map<String, Boolean> deviceTypes = null;

  //-----------------------------------------------------------------
  
  /** Let image acquisition to the native device UI */
  public static final int MODE_NATIVE_UI = 1;
  
  /** Polling of events from WIA1 model */
  public static final int MODE_WIA1_POLL_ENABLED = 2;
  
  /** Support of TWAIN model */
  public static final int MODE_TWAIN_ENABLED = 4;

  /** Support of INDI model */
  public static final int MODE_INDI_ENABLED = 8;

  //-----------------------------------------------------------------

  /** 
   * Native transfer
   */
  public static final int TRANSFER_MODE_NATIVE = 0;
  /** Transfer to physical file */
  public static final int TRANSFER_MODE_FILE = 1;
  /** Transfer via memory */
  public static final int TRANSFER_MODE_MEM = 2;

  //-----------------------------------------------------------------
  
  private static int mode = 0;
  
  /**
   * Milliseconds; the default is 5 seconds.
   */
  private static long pollTime = 5000;
  
  /**
   * Kept so getLogLevel can report it. Only setLogLevel pushes a level onto the "morena" logger;
   * this initial value is not applied there.
   */
  private static Level logLevel = Level.INFO;
  
  /**
   * The class must declare a public static createDeviceUI(Object, Device) method, because
   * DeviceBase.setupDevice finds and calls it by reflection. A null value skips the dialog.
   */
  private static Class<? extends DeviceUIDialog> scannerUIClazz = ScannerUIDialog.class;
  
  private static boolean checkWriteable = true;
  
  /**
   * Stored unchecked by setTransferMode. Only FILE and NATIVE have a query method; any other value
   * makes both queries false.
   */
  private static int transferMode = TRANSFER_MODE_FILE;

  private static int threadPoolMaxSize = 1;
  
  /**
   * Milliseconds; the default is 3 seconds.
   */
  private static long timeout = 3000;
  
  /**
   * Read by DeviceBase.fireTransferDone after the listener returns, so a change applies to the
   * next delivered file.
   */
  private static DELETE_POLICY deletePolicy = DELETE_POLICY.DELETE_ON_EXIT;
  
  //-----------------------------------------------------------------
  
  /** Bit mask to test if init mode is delayed */
  public static final int INIT_MODE_MASK = 0x0001;
  
  /** Bit mask to test if propset mode is delayed */
  public static final int PROP_MODE_MASK = 0x0002;
  
  /** Setting and getting properties is done in standard mode */
  public static final int PROP_MODE_STANDARD = 0x0000;
  
  /** Setting and getting properties is delayed */
  public static final int PROP_MODE_DELAYED = 0x0002;

  /**
   * Bit field read through INIT_MODE_MASK and PROP_MODE_MASK. setPropertyMode stores it without
   * any check.
   */
  private static int initPropSetMode = PROP_MODE_STANDARD;
  
  /**
   * Meant to hold an OR of the WIA_DEVICE_DIALOG_* bits; 0 selects none. It is stored as given.
   */
  private static int wiaDeviceDlgFlag = 0; 
  
  //-----------------------------------------------------------------
  
  /** Configure display of the built-in WIA device dialog */
  public static final int WIA_DEVICE_DIALOG_SINGLE_IMAGE    = 0x2;

  /** Instruct the driver to use the common UI */
  public static final int WIA_DEVICE_DIALOG_USE_COMMON_UI   = 0x4;
  
  /**
   * Sets whether the transfer folder is checked for being writeable.
   * 
   * @param checkWriteable
   */
  public static void setCheckWriteable(boolean checkWriteable) {
    Configuration.checkWriteable = checkWriteable;
  }
  
  /**
   * Set value for a WIA constant that toggles the display of the built-in WIA device
   * dialog for acquiring an image.
   * @param wiaDeviceDlgFlag one or more of  
   * <ul> 
   * <li><code>WIA_DEVICE_DIALOG_SINGLE_IMAGE</code> Configure display of the built-in WIA device dialog</li> 
   * <li><code>WIA_DEVICE_DIALOG_USE_COMMON_UI</code> Instruct the driver to use the common UI</li>
   * </ul>
   * <p>
   * By default this flag has value zero.
   * </p> 
   */

  public static void setWiaDeviceDlgFlag(int wiaDeviceDlgFlag) {
    Configuration.wiaDeviceDlgFlag = wiaDeviceDlgFlag;
  }
  
  /**
   * Returns the policy for deleting temporary files.
   * @return the policy for deleting temporary files.
   */
  public static DELETE_POLICY getDeletePolicy() {
    return Configuration.deletePolicy;
  }

  /**
   * Set the policy for deleting temporary files.
   * @param deletePolicy the policy for deleting temporary files
   */
  public static void setDeletePolicy(DELETE_POLICY deletePolicy) {
    Configuration.deletePolicy = deletePolicy;
  }

  /**
   * Add a device type to be accounted as scanner or not.
   * 
   * @param name device name regular expression
   * @param isScanner is the device category a scanner.
   */
  public static void addDeviceType(String name, boolean isScanner) {
    // Created lazily, so isScanner must handle a null map.
    if (deviceTypes == null) {
      deviceTypes = new HashMap<String, Boolean>();
    }
    deviceTypes.put(name, Boolean.valueOf(isScanner));
  }
  
  /**
   * Checks if a device is a scanner or not.
   * @param deviceName the device name
   * @param defaultValue the default value if the device name matches no registered device type
   * @return true if the device is a scanner, false otherwise. 
   */
  public static boolean isScanner(String deviceName, boolean defaultValue) {
    if (deviceTypes != null) {
      for (Iterator<String> i = deviceTypes.keySet().iterator(); i.hasNext();) {
        String name = i.next();
        // String.matches needs a full match: the pattern "Scan" misses "Scan X", while "Scan.*"
        // matches it. A null deviceName throws here once any pattern is registered.
        if (deviceName.matches(name)) {
          return deviceTypes.get(name).booleanValue();
        }
      }
    }
    // Reached when no pattern is registered or none matches.
    return defaultValue;
  }
  
  /**
   * Return the enabled mode(s).
   * 
   * @return the enabled mode(s).
   */
  public static int getMode() {
    return mode;
  }
  
  /**
   * Set the optional modes, replacing the previous ones.
   * <pre>
   * Configuration.setMode(Configuration.MODE_NATIVE_UI |
   *                 Configuration.MODE_WIA1_POLL_ENABLED);
   * </pre>
   * 
   * @param mode the enabled optional mode(s)
   */
  public static void setMode(int mode) {
    Configuration.mode = mode;
  }
  
  /**
   * Returns if native UI mode is enabled.
   * @return if native UI mode is enabled.
   */
  public static boolean isNativeUIEnabled () {
    // The flags are small positive bits, so a non-zero AND is always > 0.
    return (mode & MODE_NATIVE_UI) > 0;
  }
  
  /**
   * Returns if Twain mode is enabled.
   * @return if Twain mode is enabled.
   */
  public static boolean isTwainEnabled () {
    return (mode & MODE_TWAIN_ENABLED) > 0;
  }
  
  /**
   * Returns if Indi mode is enabled.
   * @return if Indi mode is enabled.
   */
  public static boolean isIndiEnabled () {
    return (mode & MODE_INDI_ENABLED) > 0;
  }

  /**
   * Returns poll time for WIA1 model.
   * @return the poll time
   */
  public static long getPollTime() {
    return pollTime;
  }

  /**
   * Sets poll time for WIA1 model.
   * @param pollTime poll time in milliseconds 
   */
  public static void setPollTime(long pollTime) {
    Configuration.pollTime = pollTime;
  }

  /**
   * Set log level.
   * @param logLevel
   * 
   */
  public static void setLogLevel(Level logLevel) {
    Configuration.logLevel = logLevel;
    // Java logging applies the new level at once, and loggers named "morena.*" without their own
    // level inherit it.
    Logger.getLogger("morena").setLevel(logLevel);
  }

  /**
   * Returns log level.
   * @return log level
   */
  public static Level getLogLevel() {
    return logLevel;
  }
  
  /**
   * Returns the default UI class to display scanner panel.
   * @return the default UI class to display scanner panel
   */
  public static Class<? extends DeviceUIDialog> getScannerUIClass() {
    return scannerUIClazz;
  }

  
  /**
   * Set the class used to build scanner panels.
   * The classe must implement DeviceUIDialog.
   * 
   * @param uiClass 
   * @see DeviceUIDialog
   */
  public static void setScannerUIClass(Class<? extends DeviceUIDialog> uiClass) {
    Configuration.scannerUIClazz = uiClass;
  }
  
  /**
   * Checks  if the transfer folder is writeable on a thread saving images.
   * 
   * @return <code>true</code> to check is the transfer folder is writeable, <code>false</code>
   * otherwise
   */
  public static boolean checkWriteable() {
    return Configuration.checkWriteable;
  }

  /**
   * Returns if init mode is delayed.
   * @return if init mode is delayed.
   */
  public static boolean isInitModeDelayed() {
    // True when bit 0x1 is set.
    return (initPropSetMode & INIT_MODE_MASK) > 0;
  }

  /**
   * Returns if prop set mode is delayed.
   * @return if prop set mode is delayed.
   */
  public static boolean isPropSetModeDelayed() {
    // True when bit 0x2 is set.
    return (initPropSetMode & PROP_MODE_MASK) > 0;
  }
  
  
  /**
   * Initialize different modes.
   * @see #INIT_MODE_MASK
   * @see #PROP_MODE_MASK
   * @see #PROP_MODE_STANDARD
   * @see #PROP_MODE_DELAYED
   */
  public static void setPropertyMode (int modes) {
    initPropSetMode = modes;
  }
  
  /**
   * Returns if transfer mode is the transfer to physical file.
   */
  public static boolean isFileTransferMode() {
    return transferMode == Configuration.TRANSFER_MODE_FILE;
  }
  
  /**
   * Returns if transfer mode is native.
   */
  public static boolean isNativeTransferMode() {
    return transferMode == Configuration.TRANSFER_MODE_NATIVE;
  }

  /**
   * Sets the transfer mode. Possible values are {@link Configuration#TRANSFER_MODE_MEM},
   * {@link Configuration#TRANSFER_MODE_FILE}
   * and  {@link Configuration#TRANSFER_MODE_NATIVE}.
   * @param transferMode {@link Configuration#TRANSFER_MODE_MEM},
   * {@link Configuration#TRANSFER_MODE_FILE}
   * and  {@link Configuration#TRANSFER_MODE_NATIVE}
   */
  public static void setTransferMode(int transferMode) {
    Configuration.transferMode = transferMode;
  }

  /**
   * Returns thread pool max size.
   * @return thread pool max size
   */
  public static int getThreadPoolMaxSize() {
    return threadPoolMaxSize;
  }

  /**
   * Sets thread pool max size.
   * @param poolSize
   */
  public static void setThreadPoolMaxSize(int poolSize) {
    threadPoolMaxSize = poolSize;
  }

  
  /**
   * returns timeout in milliseconds.
   * 
   * @return timeout in milliseconds
   */
  public static long getTimeout() {
    return timeout;
  }
  
  /**
   * Sets timeout in milliseconds before avoiding to wait a callback.
   * 
   * @param timeout in milliseconds
   */
  public static void setTimeout(long timeout) {
    Configuration.timeout = timeout;
  }

  /**
   * Policy for deleting temporary image files.
   * <ul>
   * <li>{@link Configuration.DELETE_POLICY#LEAVE}</li>
   * <li>{@link Configuration.DELETE_POLICY#DELETE_ON_EXIT}</li>
   * <li>{@link Configuration.DELETE_POLICY#DELETE}</li>
   * </ul>
   */
  public enum DELETE_POLICY { LEAVE, DELETE_ON_EXIT, DELETE };

}
