package eu.almevik.morena;

/**
 * A failure reported by a device or its back end, with the back end's error code.
 */
public class MorenaException extends Exception {

  private static final long serialVersionUID = 1L;

  /**
   * The back end's own code, stored as given. Its meaning depends on the back end.
   */
  private int errorCode;

  public MorenaException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  /**
   * Returns the error code of the back end.
   * @return the error code
   */
  public int getErrorCode() {
    return errorCode;
  }
}
