package eu.almevik.morena;

import java.util.List;

/**
 * Scanner interface.
 *
 */
public interface Scanner extends Device {

  /**
   * In mode codes, the magnitude is bits per channel and the sign picks colour or gray.
   */
  public static final int RGB_8 = 8;
  /**
   * A gray code is the negated RGB code: GRAY_8 is -8 and GRAY_16 is -16.
   */
  public static final int GRAY_8 = -RGB_8;
  public static final int RGB_16 = 16;
  public static final int GRAY_16 = -RGB_16;
  /**
   * Follows the same sign scheme as a 1-bit gray mode.
   */
  public static final int BLACK_AND_WHITE = -1;

  /** The scanner doesn't support duplex */ 
  public static final int DUPLEX_NOT_AVAIL = 0;
  /** The scanner supports both front and back duplex */ 
  public static final int DUPLEX_AVAIL = 1;
  /** The scanner supports only front duplex */ 
  public static final int DUPLEX_AVAIL_FRONT_ONLY = 2;
  /** The scanner supports only back duplex */ 
  public static final int DUPLEX_AVAIL_BACK_ONLY = 3;

  
  /**
   * Get the scan mode, black and white, gray or color.
   * @see #BLACK_AND_WHITE
   * @see #GRAY_8
   * @see #RGB_8
   */
  int getMode();
  
  /**
   * Set the scan mode, black and white, gray or color.
   * @param mode scan mode, black and white, gray or color.
   */
  void setMode(int mode);
  
  /**
   * Get the supported scan modes. 
   * Values gotten by this method are acceded by:
   * <pre>
   *    int mode = ((Integer)getSupportedModes().get(i)).intValue();
   * </pre>
   * @return list of supported scan modes.
   */
  public List<Integer> getSupportedModes();
  
  /**
   * Get the resolution
   */
  int getResolution();
  
  /**
   * Set the resolution
   * @param resolution the new resolution
   */
  void setResolution(int resolution);
  
  /**
   * Get the supported resolutions
   * Same as for supported modes.
   * @return List filled with Integer
   */
  public List<Integer> getSupportedResolutions();
  
  /**
   * Set the coordinates of the area to be scanned.
   * @param x the x coodinate of the upper left corner
   * @param y the y coodinate of the upper left corner
   * @param w the width 
   * @param h the height
   */
  void setFrame(int x, int y, int w, int h);
  
  /**
   * Start acquisition and transfer the image.
   * @param listener listener that will receive a <code>File</code> when the transfer is finished.
   * @param fu alternative functional unit to use to transfer the image, which could be {@link #getFlatbedFunctionalUnit()} or {@link #getFeederFunctionalUnit()} if the scanner is equipped with an ADF or duplex.
   */
  void startTransfer(TransferDoneListener listener, int fu) throws Exception;
  
  /**
   * Cancel a running transfer.
   */
  void cancelTransfer();
  
  /**
   * Get the active functional unit {@link #getFlatbedFunctionalUnit()} or {@link #getFeederFunctionalUnit()}.
   */
  public int getFunctionalUnit();
  
  /**
   * Set the functional unit {@link #getFlatbedFunctionalUnit()} or {@link #getFeederFunctionalUnit()}.
   * Call this method before {@link #startTransfer(TransferDoneListener)}.
   */
  void setFunctionalUnit(int fu);
  
  
  /**
   * Get the functional units for the <b>Flatbed</b>.
   */
  public int getFlatbedFunctionalUnit();
  
  /**
   * Get the functional units for the Automatic Document Feeder.
   */
  public int getFeederFunctionalUnit() ;
  
  /**
   * Returns <code>true</code> if duplex is available, <code>false</code> otherwise. 
   */
  public boolean isDuplexSupported ();
  
  /**
   * Returns <code>true</code> if duplex is enabled, <code>false</code> otherwise. 
   */
  public boolean isDuplexEnabled () ;
  
  /**
   * Enable or disable duplex.
   */
  public void setDuplexEnabled (boolean enable);

  /**
   * Set a property (resolution, mode ...).
   * @param propertyCode the property (resolution, mode ...).
   * @param propertyValue the property value.
   * @throws Exception
   */
  void setProperty (int propertyCode, Object propertyValue) throws Exception;
  
}
