package eu.quavobex.indi;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Receives what a Client hears from its channels: definitions and updates of INDI vectors,
 * deleted properties, messages, disconnections and errors.
 * 
 */
public interface ProtocolListener {
	/**
	 * state of a vector or of a light
	 */
	enum State {Idle, Ok, Busy, Alert}
	/**
	 * permission of a vector; INDI's ro, wo and rw upper-cased, written back as INDI spells them
	 */
	enum Permission {RO, WO, RW; public String toString() { return name().toLowerCase(); }}
	/**
	 * rule of a switch vector
	 */
	enum Rule {OneOfMany, AtMostOne, AnyOfMany}
	/**
	 * when a peer sends BLOBs
	 */
	enum BLOBEnable {Never, Also, Only}

	/**
	 * text item of a definition
	 */
	class DefText {
		public String name;
		public String label;
		public String value;
		public String toString() { return name + "=" + value; }
	}
	/**
	 * number item of a definition
	 */
	class DefNumber {
		public String name;
		public String label;
		/**
		 * The INDI display format of the number.
		 */
		public String format;
		/**
		 * min, max and step bound and space the values the peer accepts for this item.
		 */
		public double min;
		public double max;
		public double step;
		public double value;
		public String toString() { return name + "=" + value; }
	}
	/**
	 * switch item of a definition
	 */
	class DefSwitch {
		public String name;
		public String label;
		/**
		 * true when the switch is On.
		 */
		public boolean value;
		public String toString() { return name + "=" + value; }
	}
	/**
	 * light item of a definition
	 */
	class DefLight {
		public String name;
		public String label;
		public State value;
		public String toString() { return name + "=" + value; }
	}
	/**
	 * BLOB item of a definition
	 */
	class DefBLOB {
		public String name;
		public String label;
		public String toString() { return name; }
	}
	/**
	 * BLOB value of an update
	 */
	class BLOB {
		public String format;
		/**
		 * The length the peer announced, kept apart from value, which holds the decoded bytes.
		 */
		public long size;
		public byte[] value;
		public String toString() { return format + "[" + size + "]"; }
	}

	/**
	 * A definition carries every item of the vector. The set methods carry only the items that
	 * changed, keyed by item name.
	 */
	void defTextVector(String device, String name, String label, String group, State state, Permission permission,
			int timeout, Date timestamp, String message, List<DefText> items);

	void defNumberVector(String device, String name, String label, String group, State state, Permission permission,
			int timeout, Date timestamp, String message, List<DefNumber> items);

	void defSwitchVector(String device, String name, String label, String group, State state, Permission permission,
			Rule rule, int timeout, Date timestamp, String message, List<DefSwitch> items);

	/**
	 * Light vectors are read-only, so their definition has no permission or timeout.
	 */
	void defLightVector(String device, String name, String label, String group, State state, Date timestamp,
			String message, List<DefLight> items);

	void defBLOBVector(String device, String name, String label, String group, State state, Permission permission,
			int timeout, Date timestamp, String message, List<DefBLOB> items);

	void delProperty(String device, String name, Date timestamp, String message);

	/**
	 * Keys are item names. Items not in the map keep their last value.
	 */
	void setTextVector(String device, String name, State state, int timeout, Date timestamp, String message,
			Map<String, String> items);

	void setNumberVector(String device, String name, State state, int timeout, Date timestamp, String message,
			Map<String, Double> items);

	void setSwitchVector(String device, String name, State state, int timeout, Date timestamp, String message,
			Map<String, Boolean> items);

	void setLightVector(String device, String name, State state, int timeout, Date timestamp, String message,
			Map<String, State> items);

	void setBLOBVector(String device, String name, State state, int timeout, Date timestamp, String message,
			Map<String, BLOB> items);

	/**
	 * a device of a closed channel
	 */
	void disconnected(String device);

	/**
	 * Failures of a channel, such as malformed input or a broken connection.
	 */
	void error(Throwable t);

	void message(String device, Date timestamp, String message);
}
