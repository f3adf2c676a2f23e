package eu.almevik.morena.ica;

import eu.almevik.morena.DeviceBase;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base of the Image Capture devices.
 */
public class ICADevice extends DeviceBase {

  /** Runs the progress reporter of a transfer. */
  protected Timer timer;

  /** Reports the progress of the running transfer. */
  protected TimerTask reporter;

  protected ICADevice(String name, long handle) {
    super(name, handle);
  }

  /** The native handle that the manager's callbacks name the device by. */
  long getHandle() {
    // Package-private, so only classes of the ica package can map native callbacks to this device.
    return handle;
  }
}
