/*
 * Names the INDI properties and items that the scanner device reads and writes. Each upper-case
 * property name is paired with the item names it carries, as FUNCTIONAL_UNIT with FLATBED and
 * FEEDER. PROP_TYPE tells IndiDevice which kind of vector to send or store, and the prebuilt maps
 * are switch values ready to send.
 */
package eu.almevik.morena.indi;

import java.util.HashMap;
import java.util.Map;

/**
 * Definitions of property and its values for properties used
 * by Morena-Indi branch.
 */
public interface IndiConstants {
    /**
     * IndiDevice sends and copies values only for SWITCH, TEXT and NUMBER; LIGHT and BLOB have no
     * case there.
     */
    public static enum PROP_TYPE {
        SWITCH, TEXT, NUMBER, LIGHT, BLOB
    };

    public static String FUNCTIONAL_UNIT = "FUNCTIONAL_UNIT";
    public static String FU_FLATBED = "FLATBED";
    public static String FU_FEEDER = "FEEDER";

    public static String DUPLEX = "DUPLEX";
    public static String DUP_ENABLE = "ENABLE";
    public static String DUP_DISABLE = "DISABLE";

    public static String URL = "URL";
    public static String SCAN = "SCAN";
    public static String CANCEL = "CANCEL";
    public static String PROGRESS = "PROGRESS";
    
    public static String RESOLUTION = "RESOLUTION";
    public static String RESOLUTION_PRESETS = "RESOLUTION_PRESETS";

    public static String PIXEL_TYPE = "PIXEL_TYPE";
    public static String PT_BW="BW";
    public static String PT_GRAY="GRAY";
    public static String PT_RGB="RGB";

    public static String SCAN_AREA = "SCAN_AREA";
    public static String SA_LEFT = "LEFT";
    public static String SA_TOP = "TOP";
    public static String SA_WIDTH = "WIDTH";
    public static String SA_HEIGHT = "HEIGHT";
    
    public static String BIT_DEPTH = "BIT_DEPTH";
    public static String FILE_TYPE = "FILE_TYPE";
    public static String RESOLUTION_CUSTOM = "CUSTOM";
    
    /**
     * MultiScanTask sends this to start a scan; SCAN is both the property name and its item name.
     */
    static Map<String,Boolean> SCAN_ON = new HashMap<String,Boolean>(){{
        put(SCAN,true);
    }};

    final static Map<String,Boolean> BW_ON = new HashMap<String,Boolean>() {{put("1",true);}};
}
