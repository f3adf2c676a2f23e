/*
 * Constants for the library version and build stamp, and the JVM temp directory, which every
 * Device inherits.
 */
package eu.almevik.morena;

import java.io.File;

public interface Version {
  
  public static final String VERSION_MAJOR = "7";

  public static final String VERSION_MINOR = "1";

  public static final String VERSION_BUILD = "39";

  /**
   * Joins the three parts, so major "7", minor "1" and build "39" give "7.1 build 39".
   */
  public static final String VERSION = VERSION_MAJOR+"."+VERSION_MINOR+" build "+VERSION_BUILD;

  public static final String BUILD_DATE = "17/07/2025";
  public static final String BUILD_TIME = "13:45:18";
  
  //-----------------------------------------------------------------------------------------
  
  public static final File TMP_DIR = new File(System.getProperty("java.io.tmpdir"));
  
  //-----------------------------------------------------------------------------------------
  
}
