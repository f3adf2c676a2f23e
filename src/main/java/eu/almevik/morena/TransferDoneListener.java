package eu.almevik.morena;

import java.io.File;

/**
 * Receives the images that a device produces, or the failure of a transfer.
 */
public interface TransferDoneListener {

  /**
   * An image was transferred.
   * @param file the image file
   */
  void transferDone(File file);

  /**
   * The transfer failed; an error code of 0 tells an empty feeder.
   * @param errorCode the error code
   * @param message the reason
   */
  void transferFailed(int errorCode, String message);
}
