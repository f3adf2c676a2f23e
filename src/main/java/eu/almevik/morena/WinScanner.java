package eu.almevik.morena;

import eu.almevik.morena.wia.SupportedPropertyValues;

/**
 * Device interface with Windows specific methods.
 */
public interface WinScanner extends Scanner {

  /**
   * Returns the brightness of a scanning job on Windows.
   * @return the brightness of a scanning job on Windows.
   */
  int getBrightness ();

  /**
   * Sets the brightness of a scanning job on Windows.
   * @param value the brightness of a scanning job on Windows.
   */
  void setBrightness (int value);
  
  /**
   * Returns the contrast of a scanning job on Windows.
   * @return the contrast of a scanning job on Windows.
   */
  int getContrast ();
  
  /**
   * Sets the contrast of a scanning job on Windows.
   * @param value the contrast of a scanning job on Windows.
   */
  void setContrast (int value);

  /**
   * Returns the supported values for a property like CONTRAST, DITHERING etc. 
   * @param propertyCode the property like CONTRAST, DITHERING etc.
   * @return the supported values for a property like CONTRAST, DITHERING etc. 
   */
  SupportedPropertyValues getPropertyValues (int propertyCode);

  /**
   * Sets the value for a generic property.
   * @param propertyCode the property code
   * @param propertyValue the property value
   */
  void setPropertyValue (int propertyCode, int propertyValue);

  
}
