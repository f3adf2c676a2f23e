package eu.almevik.morena;

/**
 * A TransferDoneListener that also hears how far a transfer got.
 */
public interface TransferListener extends TransferDoneListener {

  /**
   * @param percent the part of the transfer done, from 0 to 100
   */
  void transferProgress(int percent);
}
