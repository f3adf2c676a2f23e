/*
 * Runs the base transfer setup and then the native transfer on the caller's thread. A
 * MorenaException from the native call goes to the listener's transferFailed with its code and
 * message.
 */
package eu.almevik.morena.ica;

import eu.almevik.morena.MorenaException;
import eu.almevik.morena.TransferDoneListener;

/**
 * Image Capture camera: each transfer hands over its pictures.
 */
public class ICACamera extends ICADevice {

  private native void _transfer(long device) throws MorenaException;

  ICACamera(String name, long handle) {
    super(name, handle);
  }

  /**
   * @see eu.almevik.morena.DeviceBase#startTransfer(TransferDoneListener, int)
   */
  public void startTransfer(TransferDoneListener listener, int fu) throws Exception {
    super.startTransfer(listener, fu);
    try {
      // Exceptions from super.startTransfer are not caught here and still reach the caller.
      _transfer(handle);
    } catch (MorenaException me) {
      listener.transferFailed(me.getErrorCode(), me.getMessage());
    }
  }
}
