package eu.quavobex.indi;

import java.text.FieldPosition;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * constants for commonly used indi values and Propertys
 * 
 */
public interface CommonConstants {
	/**
	 * SimpleDateFormat is not thread-safe, and these shared instances are used from several
	 * threads. TIMESTAMP_FORMAT formats and parses under its own lock; DATE_FORMAT, used in
	 * Logger.trace, has no lock.
	 */
	static public SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss") {
		public synchronized StringBuffer format(Date date, StringBuffer toAppendTo, FieldPosition pos) {
			return super.format(date, toAppendTo, pos);
		}
		public synchronized Date parse(String text, ParsePosition pos) {
			return super.parse(text, pos);
		}
	};
	static public SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss.SSS");
	String WIDTH = "WIDTH";
	String HEIGHT = "HEIGHT";
	/**
	 * Connection Property
	 */
	static public final String CONNECTION = "CONNECTION";
	/**
	 * common Name for connect property
	 */
	static public final String CONNECT = "CONNECT";
	/**
	 * common Name for disconnect property
	 */
	static public final String DISCONNECT = "DISCONNECT";
	/**
	 * Each of these maps is a mutable anonymous HashMap subclass shared by every caller. A put or
	 * remove through any of them changes the constant for all users.
	 */
	static public final Map<String,Boolean> CONNECT_ON = new HashMap<String,Boolean>() {{
		put(CONNECT,true);
	}};
	static public final Map<String,Boolean> DISCONNECT_ON = new HashMap<String,Boolean>() {{
		put(DISCONNECT,true);
	}};	
	static public final String CONFIG_PROCESS = "CONFIG_PROCESS";
	/**
	 * common Name to load config
	 */
	static public final String CONFIG_LOAD = "CONFIG_LOAD";
	/**
	 * common Name to save config
	 */
	static public final String CONFIG_SAVE = "CONFIG_SAVE";
	/**
	 * common Name for default configuration
	 */
	static public final String CONFIG_DEFAULT = "CONFIG_DEFAULT";
	static public final Map<String,Boolean> CONFIG_LOAD_ON = new HashMap<String,Boolean>() {{
		put(CONFIG_LOAD,true);
	}};
	static public final Map<String,Boolean> CONFIG_SAVE_ON = new HashMap<String,Boolean>() {{
		put(CONFIG_SAVE,true);
	}};
	static public final Map<String,Boolean> CONFIG_DEFAULT_ON = new HashMap<String,Boolean>() {{
		put(CONFIG_DEFAULT,true);
	}};
	/**
	 * Geographic Coordinates Property
	 */
	static public final String GEOGRAPHIC_COORD = "GEOGRAPHIC_COORD";
	/**
	 * Latitude element
	 */
	static public final String LAT = "LAT";
	/**
	 * Longitude element
	 */
	static public final String LONG = "LONG";
}
