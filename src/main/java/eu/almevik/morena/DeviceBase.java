/*
 * Base implementation of Device that keeps a device's name, handle, output file name, functional
 * unit and transfer listener. startTransfer(listener, fu) records the listener and unit, and the
 * no-argument startTransfer repeats the transfer with the stored values. fireTransferDone and
 * fireTransferFailed pass results to that stored listener. setupDevice can run a delayed init and
 * then shows a dialog built through a static factory on the configured UI class. A static block
 * creates a shared image folder under the temp directory when the class loads.
 */
package eu.almevik.morena;

import java.io.File;
import java.lang.reflect.Method;

/**
 * Base class for all the devices
 *
 */
public class DeviceBase implements Device {

  /**
   * Resolves to an absolute "morena_images" folder under TMP_DIR, which is inherited from Version
   * through Device.
   */
  protected static final String IMAGE_DIR = new File(TMP_DIR, "morena_images").getAbsolutePath();
  
  static {
    // Runs once when the class loads, so every device shares the folder; mkdirs also creates
    // missing parents and leaves an existing folder as it is.
    new File(IMAGE_DIR).mkdirs();
  }
  
  /**
   * Every new device copies this as its starting file name; because the field is static and not
   * final, a change affects only devices created afterwards.
   */
  protected static String FILE_NAME = "morena_img";

  protected long handle;
  
  protected String description;
  
  protected TransferDoneListener transferDoneListener;
  
  /**
   * Starts at 0 and is overwritten by each startTransfer(listener, fu) and by setFunctionalUnit;
   * both startTransfer(listener) and the no-argument restart read it.
   */
  protected int functionalUnit;
  
  protected String fileName;
  
  /**
   * Stays null until a delayed init fails in setupDevice; getLastMessage returns it.
   */
  protected String message;

  //---------------------------
  
  protected DeviceBase(String deviceName, long deviceHandle) {
    this.description = deviceName;
    this.handle = deviceHandle;
    this.functionalUnit = 0;
    this.fileName = FILE_NAME;
  }

  //---------------------------
  
  protected void fireTransferDone(String filename) {
    // Any throwable, including one from the listener or from a null listener, is printed and
    // swallowed, so it never reaches the caller.
    try {
      File file = new File(filename);
      if (file.exists()) {
        Manager.debug("* file transfered -> "+filename);
        transferDoneListener.transferDone(file);
        // The policy is applied only after the listener returns, so under DELETE the listener must
        // finish with the file before returning; LEAVE keeps the file.
        Configuration.DELETE_POLICY deletePolicy = Configuration.getDeletePolicy();
        if (deletePolicy == Configuration.DELETE_POLICY.DELETE_ON_EXIT) {
          file.deleteOnExit();
        } else if (deletePolicy == Configuration.DELETE_POLICY.DELETE) {
          file.delete();
        }
      } else {
        // A missing file is only traced, and the listener is not told.
        Manager.trace("filename \""+filename+"\" does not exists (ignored)");
      }
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  protected void fireTransferFailed(int errorCode, String reason) {
    try {
      // Code 0 is logged as an empty feeder and any other code as a failure, but both reach the
      // listener in the same way.
      Manager.debug(errorCode == 0 ? "* feeder empty" : "* transfer failed - "+reason);
      transferDoneListener.transferFailed(errorCode, reason);
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
  
  
  //---------------------------

  /**
   * (non-Javadoc)
   * @see eu.almevik.morena.Device#init()
   */
  public void init() throws Exception {
    // default implementation does nothing
  }
  
  /**
   * (non-Javadoc)
   * @see eu.almevik.morena.Device#setupDevice(java.lang.Object)
   */
  public boolean setupDevice(Object window) {
    // In native UI mode setup does no init and shows no dialog, and reports success.
    if (Configuration.isNativeUIEnabled()) {
      return true;
    }
    // With delayed init, init runs here; a failure stores its message for getLastMessage and ends
    // setup with false.
    if (Configuration.isInitModeDelayed()) {
      try {
        init();
      } catch (Exception ioe) {
        Manager.error("Error while initializing device: "+description, ioe);
        message = ioe.getLocalizedMessage();
        return false;
      }
    }
    DeviceUIDialog dialog = null;
    try {
      Class clazz = Configuration.getScannerUIClass();
      if (clazz != null) {
        // The UI class must have a public static createDeviceUI(Object, Device), because invoke is
        // called with a null target.
        Method factory = clazz.getMethod("createDeviceUI", new Class[] { Object.class,
              Device.class });
        dialog = (DeviceUIDialog) factory.invoke(null, new Object[] {window, this});
      }
    } catch (Throwable th) {
      // If the factory cannot be found or called, the error is logged with its stack trace and
      // setup goes on as if no dialog existed.
      StringBuilder buffer = new StringBuilder(1024);
      StackTraceElement[] elements = th.getStackTrace();
      for (StackTraceElement element : elements) {
        buffer.append(element.toString()).append("\n\t\t");
      }
      Manager.error("ERROR: Device dialog cannot be created : \n" + th + "\n\t\t" + buffer);
    }
    // if we get a dialog, use it. Else suppose everything's ready
    if (dialog != null) {
      // The result of display decides the setup result, and dispose runs after display returns.
      boolean ret = dialog.display();
      dialog.dispose();
      return ret;
    } else {
      // suppose it's ready
      return true;
    }
  }

  /**
   * (non-Javadoc)
   * @see eu.almevik.morena.Device#startTransfer(eu.almevik.morena.TransferDoneListener)
   */
  public void startTransfer(TransferDoneListener listener) throws Exception {
    startTransfer(listener, functionalUnit);
  }
  
  /**
   * (non-Javadoc)
   * @see eu.almevik.morena.Device#startTransfer()
   */
  public void startTransfer() throws Exception {
    // The restart reuses the listener from an earlier call and the current functional unit, which
    // setFunctionalUnit may have changed since.
    if (transferDoneListener == null) {
      throw new Exception("No previous call of startTransfer(): parameters not available");
    }
    startTransfer(transferDoneListener, functionalUnit);
  }
  
  /**
   * (non-Javadoc)
   * @see eu.almevik.morena.Scanner#startTransfer(eu.almevik.morena.TransferDoneListener, int)
   * @throws Exception
   */
  public void startTransfer(TransferDoneListener listener, int fu) throws Exception {
    // This base version only stores the listener and unit; the fire methods and the no-argument
    // restart use what is stored here.
    transferDoneListener = listener;
    functionalUnit = fu;
  }

  /**
   * (non-Javadoc)
   * @see eu.almevik.morena.Scanner#getFunctionalUnit()
   */
  public int getFunctionalUnit() {
    return functionalUnit;
  }
  
  /**
   * (non-Javadoc)
   * @see eu.almevik.morena.Scanner#setFunctionalUnit(int)
   */
  public void setFunctionalUnit(int fu) {
    functionalUnit = fu;
  }

  /**
   * (non-Javadoc)
   * @see eu.almevik.morena.Device#getFileName()
   */
  public String getFileName() {
    return fileName;  
  }

  /**
   * (non-Javadoc)
   * @see eu.almevik.morena.Device#setFileName(java.lang.String)
   */
  public void setFileName(String name) {
    fileName = name;
  }

  
  /**
   * (non-Javadoc)
   * @see eu.almevik.morena.Device#getLastMessage()
   */
  public String getLastMessage() {
    return message;
  }
  
  //---------------------------

  /**
   * (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Returns the name given at construction; ICAManager.remove uses it, together with the handle,
    // to find a device.
    return description;
  }

  
 
}
