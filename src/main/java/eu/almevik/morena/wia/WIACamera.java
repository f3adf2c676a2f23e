package eu.almevik.morena.wia;

import eu.almevik.morena.MorenaException;
import eu.almevik.morena.TransferDoneListener;

/**
 * WIA camera: each transfer hands over its pictures.
 */
public class WIACamera extends WIADevice implements Runnable {

	private native long _initialize(String deviceUID) throws Exception;

	private native void _transfer(long handle) throws MorenaException;

	WIACamera(String name, String uid) {
		super(name, uid);
	}

	/**
	 * Opens the camera when needed and transfers its pictures on a thread of its own.
	 * @see eu.almevik.morena.DeviceBase#startTransfer(TransferDoneListener, int)
	 */
	@Override
	public void startTransfer(TransferDoneListener listener, int fu) throws Exception {
		super.startTransfer(listener, fu);
		// Locked so that two starts at once open the camera only once. A handle of 0 means not
		// opened yet, or released.
		synchronized (this) {
			if (handle == 0) {
				handle = _initialize(UID);
			}
		}
		// startTransfer returns at once. Failures reach the listener from the new thread.
		new Thread(this).start();
	}

	@Override
	public void run() {
		try {
			_transfer(handle);
		} catch (MorenaException e) {
			transferDoneListener.transferFailed(e.getErrorCode(), e.getMessage());
		}
	}
}
