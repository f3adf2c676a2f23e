package eu.almevik.morena;

/**
 * A dialog that sets a device up before a transfer.
 */
public interface DeviceUIDialog {

  /**
   * Shows the dialog and waits until it is closed.
   * @return <code>true</code> when the choices were saved to the device
   */
  boolean display();

  /**
   * Releases the dialog.
   */
  void dispose();
}
