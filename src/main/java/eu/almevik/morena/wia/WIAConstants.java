/*
 * Gathers numeric WIA codes as int constants in one interface, so a class that implements it, as
 * SupportedPropertyValues does, can use the names without a prefix. The groups cover item
 * categories and item type bits, paper handling, error and transfer messages, property access and
 * value-type flags, the index layouts of range, list and flag value arrays, property ids, page
 * sizes and data types. A small enum maps image format numbers to names by ordinal.
 */
package eu.almevik.morena.wia;

/**
 * Fields of an interface are implicitly public, static and final, so the modifiers on each block
 * add nothing. Several page size names share a value (A4 and ISO_A4 are both 0, LETTER and
 * USLETTER both 1), so a page size number cannot be turned back into one unique name.
 */
public interface WIAConstants {
	
	/**
	 * Item type and handling values are single bits, meant to be combined with OR and tested with
	 * AND. Category, error and message values are plain sequence numbers. WiaItemTypeRemoved sets
	 * the sign bit, so its int value is negative.
	 */
	public final static int
	// category values
	WIA_CATEGORY_FINISHED_FILE		= 1,
	WIA_CATEGORY_FLATBED			= 2,
	WIA_CATEGORY_FEEDER				= 3,
	WIA_CATEGORY_FILM				= 4,
	WIA_CATEGORY_ROOT 				= 5,
	WIA_CATEGORY_FOLDER 			= 6,
	WIA_CATEGORY_FEEDER_FRONT 		= 7,
	WIA_CATEGORY_FEEDER_BACK 		= 8,
	WIA_CATEGORY_AUTO 				= 9,

	//values for WIA_IPA_ITEM_TYPE
	 WiaItemTypeFree = 			0x00000000,
	 WiaItemTypeImage	=			0x00000001,
	 WiaItemTypeFile=					0x00000002,
	 WiaItemTypeFolder				 = 0x00000004,
	 WiaItemTypeRoot					= 0x00000008,
	 WiaItemTypeAnalyze				= 0x00000010,
	 WiaItemTypeAudio				= 0x00000020,
	 WiaItemTypeDevice				= 0x00000040,
	 WiaItemTypeDeleted				= 0x00000080,
	 WiaItemTypeDisconnected			= 0x00000100,
	 WiaItemTypeHPanorama			= 0x00000200,
	 WiaItemTypeVPanorama			= 0x00000400,
	 WiaItemTypeBurst 			= 	0x00000800,
	 WiaItemTypeStorage 			= 	0x00001000,
	 WiaItemTypeTransfer 			= 	0x00002000,
	 WiaItemTypeGenerated 			= 	0x00004000,
	 WiaItemTypeHasAttachments 		= 	0x00008000,
	 WiaItemTypeVideo 				= 	0x00010000,
	 WiaItemTypeRemoved 	= 	0x80000000,	
	 WiaItemTypeDocument = 	0x0040000,
	 WiaItemTypeProgrammableDataSource  = 	0x0080000,

	// wia2 handling capabilities
	// selection capacity (FLATBED, ADF)
	WIA_HANDLING_CAPABILITY_FEED	= 	0x00000001,
	WIA_HANDLING_CAPABILITY_FLAT	= 	0x00000002,
    WIA_HANDLING_CAPABILITY_DUP     = 	0x00000004,

	// wia2 handling selection
	WIA_HANDLING_SELECT_FEEDER      = 0x00000001,
	WIA_HANDLING_SELECT_FLATBED     = 0x00000002,
	WIA_HANDLING_SELECT_DUPLEX      = 0x00000004,
	WIA_HANDLING_SELECT_FRONT_FIRST = 0x00000008,
	WIA_HANDLING_SELECT_BACK_FIRST  = 0x00000010,
	WIA_HANDLING_SELECT_FRONT_ONLY  = 0x00000020,
	WIA_HANDLING_SELECT_BACK_ONLY   = 0x00000040,
	WIA_HANDLING_SELECT_NEXT_PAGE   = 0x00000080,
	WIA_HANDLING_SELECT_PREFEED     = 0x00000100,
	WIA_HANDLING_SELECT_AUTO_ADVANCE= 0x00000200,

	// wia2 error codes
	WIA_ERROR_GENERAL_ERROR                 = 1,
	WIA_ERROR_PAPER_JAM                     = 2,
	WIA_ERROR_PAPER_EMPTY                   = 3,
	WIA_ERROR_PAPER_PROBLEM                 = 4,
	WIA_ERROR_OFFLINE                       = 5,
	WIA_ERROR_BUSY                          = 6,
	WIA_ERROR_WARMING_UP                    = 7,
	WIA_ERROR_USER_INTERVENTION             = 8,
	WIA_ERROR_ITEM_DELETED                  = 9,
	WIA_ERROR_DEVICE_COMMUNICATION          = 10,
	WIA_ERROR_INVALID_COMMAND               = 11,
	WIA_ERROR_INCORRECT_HARDWARE_SETTING    = 12,
	WIA_ERROR_DEVICE_LOCKED                 = 13,
	WIA_ERROR_EXCEPTION_IN_DRIVER           = 14,
	WIA_ERROR_INVALID_DRIVER_RESPONSE       = 15,
	WIA_ERROR_COVER_OPEN                    = 16,
	WIA_ERROR_LAMP_OFF                      = 17,
	WIA_ERROR_DESTINATION                   = 18,
	WIA_ERROR_NETWORK_RESERVATION_FAILED    = 19,

	// it definitions
	WIA1_IT_MSG_DATA_HEADER         = 1,
    WIA1_IT_MSG_DATA                = 2,
    WIA1_IT_MSG_STATUS              = 3,
    WIA1_IT_MSG_TERMINATION         = 4,
    WIA1_IT_MSG_NEW_PAGE            = 5,
    WIA1_IT_MSG_FILE_PREVIEW_DATA   = 6,
    WIA1_IT_MSG_FILE_PREVIEW_DATA_HEADER = 7

	;
	// transfer definitions
	public final static int
	WIA_TRANSFER_MSG_STATUS              = 1,
    WIA_TRANSFER_MSG_END_OF_STREAM       = 2,
    WIA_TRANSFER_MSG_END_OF_TRANSFER     = 3 ,
    WIA_TRANSFER_MSG_DEVICE_STATUS       = 5,
    WIA_TRANSFER_MSG_NEW_PAGE            = 6,

    // property access and value type flags
    WIA_PROP_READ          = 0x00000001,
    WIA_PROP_WRITE         = 0x00000002,
    WIA_PROP_SYNC_REQUIRED = 0x00000004,
    WIA_PROP_NONE          = 0x00000008,
    WIA_PROP_RANGE         = 0x00000010,
    WIA_PROP_LIST          = 0x00000020,
    WIA_PROP_FLAG          = 0x00000040
	;
    /**
     * The cacheable bit sits far above the access and type bits, so it can be ORed with them;
     * SupportedPropertyValues reads it to print the letter C. The index constants that follow are
     * positions in a property's values array. A list puts its count at 0, its nominal at 1 and its
     * values from 2, which is why WIA_LIST_VALUES and WIA_LIST_NUM_ELEMS share the value 2.
     */
    public final static int
    WIA_PROP_CACHEABLE     = 0x00010000 ;

	// Device Property Attributes

    // range structure definition
    public final static int
    WIA_RANGE_MIN        = 0,
    WIA_RANGE_NOM        = 1,
    WIA_RANGE_MAX        = 2,
    WIA_RANGE_STEP       = 3,
    WIA_RANGE_NUM_ELEMS  = 4;

    // list structure definition
    public final static int
    WIA_LIST_COUNT       = 0,
    WIA_LIST_NOM         = 1,
    WIA_LIST_VALUES      = 2,
    WIA_LIST_NUM_ELEMS   = 2;

    // flag structure definition
    public final static int
    WIA_FLAG_NOM         = 0,
    WIA_FLAG_VALUES      = 1,
    WIA_FLAG_NUM_ELEMS   = 2;

    // property ids
    public final static int
    WIA_IPS_XRES             = 6147,//horizontal resolution
    WIA_IPS_YRES             = 6148,//vertical resolution
    WIA_IPA_DATATYPE         = 4103,
    WIA_IPA_DEPTH            = 4104,
    WIA_IPS_XPOS             = 6149,//left position
    WIA_IPS_YPOS             = 6150,//top position
    WIA_IPS_XEXTENT          = 6151,//width
    WIA_IPS_YEXTENT          = 6152,//height
    WIA_IPS_PAGE_SIZE        = 3097,//page size, see WIA_PAGE_*
    WIA_IPS_BRIGHTNESS       = 6154,
    WIA_IPS_CONTRAST         = 6155,
    WIA_IPS_ORIENTATION      = 6156,
    WIA_IPA_FORMAT			 = 4106
    ;

	// page sizes
	public final static int
	WIA_PAGE_A4 							= 0,
	WIA_PAGE_LETTER 						= 1,
	WIA_PAGE_CUSTOM 						= 2,
	WIA_PAGE_USLEGAL					= 3,
	WIA_PAGE_USLETTER				= 1,
	WIA_PAGE_USLEDGER				= 4,
	WIA_PAGE_USSTATEMENT			= 5,
	WIA_PAGE_BUSINESSCARD			= 6,
	WIA_PAGE_ISO_A0					= 7,
	WIA_PAGE_ISO_A1					= 8,
	WIA_PAGE_ISO_A2					= 9,
	WIA_PAGE_ISO_A3					= 10,
	WIA_PAGE_ISO_A4					= 0,
	WIA_PAGE_ISO_A5					= 11,
	WIA_PAGE_ISO_A6					= 12,
	WIA_PAGE_ISO_A7					= 13,
	WIA_PAGE_ISO_A8					= 14,
	WIA_PAGE_ISO_A9					= 15,
	WIA_PAGE_ISO_A10				= 16,
	WIA_PAGE_ISO_B0					= 17,
	WIA_PAGE_ISO_B1					= 18,
	WIA_PAGE_ISO_B2					= 19,
	WIA_PAGE_ISO_B3					= 20,
	WIA_PAGE_ISO_B4					= 21,
	WIA_PAGE_ISO_B5					= 22,
	WIA_PAGE_ISO_B6					= 23,
	WIA_PAGE_ISO_B7					= 24,
	WIA_PAGE_ISO_B8					= 25,
	WIA_PAGE_ISO_B9					= 26,
	WIA_PAGE_ISO_B10				= 27,
	WIA_PAGE_ISO_C0					= 28,
	WIA_PAGE_ISO_C1					= 29,
	WIA_PAGE_ISO_C2					= 30,
	WIA_PAGE_ISO_C3					= 31,
	WIA_PAGE_ISO_C4					= 32,
	WIA_PAGE_ISO_C5					= 33,
	WIA_PAGE_ISO_C6					= 34,
	WIA_PAGE_ISO_C7					= 35,
	WIA_PAGE_ISO_C8					= 36,
	WIA_PAGE_ISO_C9					= 37,
	WIA_PAGE_ISO_C10				= 38,
	WIA_PAGE_JIS_B0					= 39,
	WIA_PAGE_JIS_B1					= 40,
	WIA_PAGE_JIS_B2					= 41,
	WIA_PAGE_JIS_B3					= 42,
	WIA_PAGE_JIS_B4					= 43,
	WIA_PAGE_JIS_B5					= 44,
	WIA_PAGE_JIS_B6					= 45,
	WIA_PAGE_JIS_B7					= 46,
	WIA_PAGE_JIS_B8					= 47,
	WIA_PAGE_JIS_B9					= 48,
	WIA_PAGE_JIS_B10				= 49,
	WIA_PAGE_JIS_2A					= 50,
	WIA_PAGE_JIS_4A					= 51,
	WIA_PAGE_DIN_2B					= 52,
	WIA_PAGE_DIN_4B					= 53,
	WIA_PAGE_AUTO 							= 100,
	WIA_PAGE_CUSTOM_BASE				= 0x00008000
	;
	/**
	 * Twelve sequential codes from 0 to 11, with no gaps.
	 */
	public final static int
    WIA_DATA_THRESHOLD              = 0,
    WIA_DATA_DITHER                 = 1,
    WIA_DATA_GRAYSCALE              = 2,
    WIA_DATA_COLOR                  = 3,
    WIA_DATA_COLOR_THRESHOLD        = 4,
    WIA_DATA_COLOR_DITHER           = 5,
    WIA_DATA_RAW_RGB                = 6,
    WIA_DATA_RAW_BGR                = 7,
    WIA_DATA_RAW_YUV                = 8,
    WIA_DATA_RAW_YUVK               = 9,
    WIA_DATA_RAW_CMY                = 10,
    WIA_DATA_RAW_CMYK               = 11;
    
    /**
     * Twenty format names. As an interface field the array reference is public, static and final,
     * yet the array's elements can still be replaced.
     */
    String[] IMAGE_FORMAT_A = {"UNDEFINED", "RAWRGB", "MEMORYBMP", "BMP", "EMF",
		      "WMF", "JPEG", "PNG", "GIF", "TIFF", "EXIF", "PHOTOCD",
		      "FLASHPIX", "ICO", "CIFF", "PICT", "JPEG2K", "JPEG2KX",
		      "RAW", "JBIG"};

	/**
	 * Each constant's ordinal is its numeric code, so the declaration order must stay as it is.
	 * Only codes 0 to 4 have a constant.
	 */
	enum IMAGE_FORMAT {
		UNDEFINED, 
		RAWRGB, 
		MEMORYBMP, 
		BMP, 
		EMF ,
		;
		
		/**
		 * values() returns a new array on each call, so desc keeps and reuses one copy.
		 */
		private final static IMAGE_FORMAT[] values = values();

		
		public static String desc(int value) {
			// Example: 3 gives BMP, while 7 is past the five constants and gives an empty string.
			if (value<values.length) return values[value].toString();
			
			return "";
		}
	}

	/**
	 * Declares a single desc method that returns a String.
	 */
	interface VALUE_MAP_DESCRIPTOR {
		String desc();
	}
}
