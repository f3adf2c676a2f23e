package eu.almevik.morena;

/**
 * Device interface.
 *
 */
public interface Device extends Version {

  /**
   * Returns the full filename & location where the produced image will be transferred, it could be a folder or a file.
   * @return the full filename & location where the produced image will be transferred, it could be a folder or a file.
   */
  String getFileName();
  
  /**
   * Set the full filename & location for the produced image, it could be a folder or a file.
   * @param filename full filename & location for the produced image, it could be a folder or a file.
   */
  void setFileName(String filename);

  
  /**
   * Init the device
   * @throws Exception
   */
  public void init () throws Exception;
  
  /**
   * Prepare and set up this device.
   * @param window top level window parent
   * @return <code>true</code> if initialisation is OK, <code>false</code> otherwise
   */
  boolean setupDevice(Object window);
  
  
  /**
   * Start the acquisition or the transfer process.
   * @param listener the transfer listener that received the produced image as java.io.File or error notifications
   * @throws Exception
   * @see TransferDoneListener
   */
  void startTransfer(TransferDoneListener listener) throws Exception;
  
  /**
   * Start the acquisition or the transfer again with the same parameters of the previous call.
   * @throws Exception
   * @see TransferDoneListener
   * @see #startTransfer(TransferDoneListener) 
   */
  void startTransfer() throws Exception;
  
  
  /**
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  String toString();
  
  /**
   * Get the latest message from the device.
   * @return latest message from the device.
   */
  String getLastMessage();
  
}
