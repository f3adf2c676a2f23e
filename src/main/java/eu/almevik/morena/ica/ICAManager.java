package eu.almevik.morena.ica;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * OSX Image Capture Architecture manager.
 */
public class ICAManager extends Manager implements ICAConstants {

  /** the only singleton */
  public static final ICAManager INSTANCE = new ICAManager();

  /**
   * Set in finally, so native initialisation is tried only once, even after it throws.
   */
  private boolean isInitialized = false;

  private boolean isAvailable = false;

  private List<Device> devices;

  private native void _initialize();

  private native void _close();

  // called by ObjC manager
  private void add(String name, long handle, int icaObjectType) {
    // A matching registered pattern overrides the type bit 0x2. That bit only serves as the
    // default for isScanner.
    Device dev = (Configuration.isScanner(name, (icaObjectType & 2) != 0)) ? new ICAScanner(name,
        handle) : new ICACamera(name, handle);
    devices.add(dev);
    fireDeviceConnected(dev);
    debug("Adding device 0x" + Long.toHexString(handle) + " " + name);
  }

  // called by ObjC manager
  private void remove(String name, long handle) {
    for (Device dev : devices) {
      if (name.equals(dev.toString()) && ((ICADevice) dev).getHandle() == handle) {
        // CopyOnWriteArrayList iterates over a snapshot, so removing inside the loop is allowed.
        // The handle tells apart devices of the same name.
        devices.remove(dev);
        fireDeviceDisconnected(dev);
        debug("Removing device 0x" + Long.toHexString(handle) + " " + name);
        break;
      }
    }
  }


  // ----------------------------------------------------------------

  /**
   * Private constructor for singleton.
   */
  private ICAManager() {
    // Copy-on-write because native callbacks add and remove devices while callers may iterate the
    // list returned by listDevices.
    devices = new CopyOnWriteArrayList<Device>();
  }

  // ----------------------------------------------------------------

  /**
   * @see eu.almevik.morena.Manager#listDevices()
   */
  @Override
  public List<Device> listDevices() {
    return devices;
  }

  /**
   * @see eu.almevik.morena.Manager#available()
   */
  @Override
  public boolean available() {
    if (!isInitialized) {
      try {
        // isAvailable becomes true before the wait, so an interrupted wait still reports
        // availability. The wait lasts up to 1 second, or less if something notifies this monitor,
        // which gives native add callbacks time to arrive.
        _initialize();
        isAvailable = true;
        synchronized (this) {
          wait(1000);
        }
      } catch (Throwable e) {
        // swallow exceptions
      } finally {
        isInitialized = true;
      }
    }
    return isAvailable;
  }

  /**
   * @see eu.almevik.morena.Manager#close()
   */
  public void close() {
    _close();
  }

  // ----------------------------------------------------------------

  @Override
  public String toString() {
    return "ICA";
  }


}
