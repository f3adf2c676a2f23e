package eu.quavobex.indi;

import java.io.IOException;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import eu.quavobex.indi.ProtocolListener.BLOB;
import eu.quavobex.indi.ProtocolListener.BLOBEnable;
import eu.quavobex.indi.ProtocolListener.DefBLOB;
import eu.quavobex.indi.ProtocolListener.DefLight;
import eu.quavobex.indi.ProtocolListener.DefNumber;
import eu.quavobex.indi.ProtocolListener.DefSwitch;
import eu.quavobex.indi.ProtocolListener.DefText;
import eu.quavobex.indi.ProtocolListener.Permission;
import eu.quavobex.indi.ProtocolListener.Rule;
import eu.quavobex.indi.ProtocolListener.State;

/**
 * Abstract channel that parses incoming INDI XML and queues outgoing commands.
 * 
 */
public abstract class Channel extends Parser {
	private List<String> devices = new Vector<String>();
	private Client client;

	/**
	 * Parser events handling. Handles the various Vectors.
	 */
	private Map<String, String> vectorAttributes;
	private Map<String, String> itemAttributes;
	private Object items;
	private String value;

	@Override
	protected void startElement(final String name, final Map<String, String> attributes) throws Exception {
		if (name.equals("getProperties")) {
			// A getProperties received on this channel registers it as a snooper for the given
			// device and property. Either may be null.
			client.snoop(attributes.get("device"), attributes.get("name"), this);
		} else if (name.endsWith("Vector")) {
			// Starting a vector replaces both the attribute map and the item collection. Items are
			// gathered only between a vector's start and end tags, and are handed to the client at
			// the end tag.
			vectorAttributes = attributes;
			if (name.equals("defTextVector")) {
				items = new Vector<DefText>();
			} else if (name.equals("defNumberVector")) {
				items = new Vector<DefNumber>();
			} else if (name.equals("defSwitchVector")) {
				items = new Vector<DefSwitch>();
			} else if (name.equals("defLightVector")) {
				items = new Vector<DefLight>();
			} else if (name.equals("defBLOBVector")) {
				items = new Vector<DefBLOB>();
			} else if (name.equals("setTextVector")) {
				// Set vectors use LinkedHashMap so the client sees items in the order they were
				// received. A repeated item name keeps its first position but takes the later
				// value.
				items = new LinkedHashMap<String, String>();
			} else if (name.equals("setNumberVector")) {
				items = new LinkedHashMap<String, Double>();
			} else if (name.equals("setSwitchVector")) {
				items = new LinkedHashMap<String, Boolean>();
			} else if (name.equals("setLightVector")) {
				items = new LinkedHashMap<String, State>();
			} else if (name.equals("setBLOBVector")) {
				items = new LinkedHashMap<String, BLOB>();
			}
		} else if (name.equals("delProperty")) {
			String timestamp = attributes.get("timestamp");
			client.delProperty(attributes.get("device"), attributes.get("name"), timestamp == null ? null : CommonConstants.TIMESTAMP_FORMAT.parse(timestamp), attributes.get("message"));
		} else if (name.equals("message")) {
			String timestamp = attributes.get("timestamp");
			client.message(attributes.get("device"), timestamp == null ? null : CommonConstants.TIMESTAMP_FORMAT.parse(timestamp), attributes.get("message"));
		} else {
			// Any other element is treated as an item inside the current vector. Its attributes
			// are kept until its end tag builds the item.
			itemAttributes = attributes;
		}
	}

	@Override
	protected void endElement(final String name) throws Exception {
		if (name.endsWith("Vector")) {
			String device = vectorAttributes.get("device");
			String vector = vectorAttributes.get("name");
			// State is required on every vector; a missing or unknown value throws here. Perm is
			// upper-cased before Permission.valueOf, but state and rule are matched as sent.
			State state = State.valueOf(vectorAttributes.get("state"));
			String timeout = vectorAttributes.get("timeout");
			int timeouti = 0;
			// A vector without a timeout attribute is reported with timeout 0.
			if (timeout != null) {
				timeouti = Integer.parseInt(timeout);
			}
			String timestamp = vectorAttributes.get("timestamp");
			Date timestampD = null;
			// An unparsable vector timestamp is dropped and passed on as null, rather than failing
			// the vector. delProperty and message timestamps are parsed without this guard.
			if (timestamp != null) {
				try {
					timestampD = CommonConstants.TIMESTAMP_FORMAT.parse(timestamp);
				} catch (Exception e) {
					// ignore
				}
			}
			String message = vectorAttributes.get("message");
			// Remembers each device seen in any vector, defined or set. The outgoing client
			// commands only accept these devices, and close() reports them as disconnected.
			if (!devices.contains(device)) {
				devices.add(device);
			}
			if (name.equals("defTextVector")) {
				client.defTextVector(device, vector, vectorAttributes.get("label"), vectorAttributes.get("group"),
						state,
						Permission.valueOf(vectorAttributes.get("perm").toUpperCase()), 
						timeouti, 
						timestampD, 
						message,
						(List<DefText>) items);
			} else if (name.equals("defNumberVector")) {
				client.defNumberVector(device, vector,
						vectorAttributes.get("label"), vectorAttributes.get("group"),
						state,
						Permission.valueOf(vectorAttributes.get("perm").toUpperCase()),
						timeouti, 
						timestampD, 
						message,
						(List<DefNumber>) items);
			} else if (name.equals("defSwitchVector")) {
				client.defSwitchVector(device, vector, vectorAttributes.get("label"),
						vectorAttributes.get("group"), 
						state,
						Permission.valueOf(vectorAttributes.get("perm").toUpperCase()),
						Rule.valueOf(vectorAttributes.get("rule")),
						timeouti, 
						timestampD, 
						message,
						(List<DefSwitch>) items);
			} else if (name.equals("defLightVector")) {
				client.defLightVector(device, vector, vectorAttributes.get("label"),
						vectorAttributes.get("group"), 
						state,
						timestampD, 
						message,
						(List<DefLight>) items);
			} else if (name.equals("defBLOBVector")) {
				client.defBLOBVector(device, vector, vectorAttributes.get("label"),
						vectorAttributes.get("group"), 
						state,
						Permission.valueOf(vectorAttributes.get("perm").toUpperCase()),
						timeouti,
						timestampD,  
						message,
						(List<DefBLOB>) items);
			} else if (name.equals("setTextVector")) {
					client.setTextVector(device, vector, 
							state,
							timeouti,
							timestampD,
							message, 
							(Map<String, String>) items);
			} else if (name.equals("setNumberVector")) {
					client.setNumberVector(device, vector, 
							state,
							timeouti,
							timestampD,
							message,
							(Map<String, Double>) items);
			} else if (name.equals("setSwitchVector")) {
					client.setSwitchVector(device, vector, 
							state,
							timeouti,
							timestampD,
							message, 
							(Map<String, Boolean>) items);
			} else if (name.equals("setLightVector")) {
					client.setLightVector(device, vector, 
							state,
							timeouti,
							timestampD,
							message, 
							(Map<String, State>) items);
			} else if (name.equals("setBLOBVector")) {
					client.setBLOBVector(device, vector, 
							state,
							timeouti,
							timestampD,
							message, 
							(Map<String, BLOB>) items);
			}
		} else if (name.equals("defText")) {
			DefText defText = new DefText();
			defText.name = itemAttributes.get("name");
			defText.label = itemAttributes.get("label");
			defText.value = value;
			((List<DefText>) items).add(defText);
		} else if (name.equals("defNumber")) {
			DefNumber defNumber = new DefNumber();
			defNumber.name = itemAttributes.get("name");
			defNumber.label = itemAttributes.get("label");
			defNumber.format = itemAttributes.get("format");
			defNumber.min = HexagesimalFormat.parse(itemAttributes.get("min"));
			defNumber.max = HexagesimalFormat.parse(itemAttributes.get("max"));
			defNumber.step = HexagesimalFormat.parse(itemAttributes.get("step"));
			defNumber.value = HexagesimalFormat.parse(value);
			((List<DefNumber>) items).add(defNumber);
		} else if (name.equals("defSwitch")) {
			DefSwitch defSwitch = new DefSwitch();
			defSwitch.name = itemAttributes.get("name");
			defSwitch.label = itemAttributes.get("label");
			// Only the exact string "On" gives true; "Off", "on" or any other text gives false.
			defSwitch.value = value.equals("On");
			((List<DefSwitch>) items).add(defSwitch);
		} else if (name.equals("defLight")) {
			DefLight defLight = new DefLight();
			defLight.name = itemAttributes.get("name");
			defLight.label = itemAttributes.get("label");
			// State.valueOf needs the exact constant name. Any other text throws
			// IllegalArgumentException and ends the current parse.
			defLight.value = State.valueOf(value);
			((List<DefLight>) items).add(defLight);
		} else if (name.equals("defBLOB")) {
			DefBLOB defBLOB = new DefBLOB();
			defBLOB.name = itemAttributes.get("name");
			defBLOB.label = itemAttributes.get("label");
			((List<DefBLOB>) items).add(defBLOB);
		} else if (name.equals("oneText")) {
			((Map<String, String>) items).put(itemAttributes.get("name"), value);
		} else if (name.equals("oneNumber")) {
			((Map<String, Double>) items).put(itemAttributes.get("name"), HexagesimalFormat.parse(value));
		} else if (name.equals("oneSwitch")) {
			((Map<String, Boolean>) items).put(itemAttributes.get("name"), value.equals("On"));
		} else if (name.equals("oneLight")) {
			((Map<String, State>) items).put(itemAttributes.get("name"), State.valueOf(value));
		} else if (name.equals("oneBLOB")) {
			// This local buffer shadows the field value; the field is read explicitly as
			// this.value on the next line. The encoded BLOB text may be split into lines. Removing
			// the newlines before decode means, for example, "QUJD\nREVG" is decoded as
			// "QUJDREVG".
			StringBuffer value = new StringBuffer();
			StringTokenizer tokenizer = new StringTokenizer(this.value, "\n");
			while (tokenizer.hasMoreTokens()) {
				value.append(tokenizer.nextToken());
			}
			BLOB blob = new BLOB();
			blob.format = itemAttributes.get("format");
			// The declared size comes from the size attribute. It is stored as given and not
			// compared with the decoded length. A missing or non-numeric size throws
			// NumberFormatException.
			blob.size = Long.parseLong(itemAttributes.get("size"));
			blob.value = decode(value.toString()); 
			((Map<String, BLOB>) items).put(itemAttributes.get("name"), blob);
		}
	}

	@Override
	protected void text(String text) throws Exception {
		// Holds the trimmed text of the most recent element. endElement for the enclosing item
		// element reads it, so text from one item must arrive before that item's end tag.
		value = text.trim();
	}
	
	// output queue
	private BlockingQueue<StringBuffer> queue = new LinkedBlockingQueue<StringBuffer>();

	/**
	 * The timestamp of a forwarded vector; one without a timestamp goes out as the current time.
	 */
	private static String stamp(Date timestamp) {
		return CommonConstants.TIMESTAMP_FORMAT.format(timestamp == null ? new Date() : timestamp);
	}

	/**
	 * Turns any value into text for an XML attribute or element body. Both quote styles are
	 * escaped, so the result fits inside the single-quoted attributes built below. A null argument
	 * becomes the four letters "null" via String.valueOf, not an empty string.
	 */
	private static String escapeXml(Object value) {
		String text = String.valueOf(value);
		StringBuilder builder = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&':
				builder.append("&amp;");
				break;
			case '<':
				builder.append("&lt;");
				break;
			case '>':
				builder.append("&gt;");
				break;
			case '\'':
				builder.append("&apos;");
				break;
			case '"':
				builder.append("&quot;");
				break;
			default:
				builder.append(c);
			}
		}
		return builder.toString();
	}

	protected Channel() {
	}

	/**
	 * Set client object that receives parsing events.
	 * @param client the client that receives the client events.
	 */
	public void setClient(Client client) {
		this.client = client;
	}

	// Client code
	// Commands the client inserts into the output queue

	/**
	 * Enqueue a "getProperties" command.
	 * 
	 * @param device if specified, restrict to a particular device
	 * @param name if specified, restrict also to a particular property
	 */
	public synchronized void getProperties(String device, String name) {
		// Commands are queued only with no device, or for a device already announced by the peer.
		// Anything else is silently dropped.
		if (device == null || devices.contains(device)) {
			try {
				StringBuffer buffer = new StringBuffer("<getProperties");
				if (device != null) {
					buffer.append(" device='" + escapeXml(device) + "'");
				}
				if (name != null) {
					buffer.append(" name='" + escapeXml(name) + "'");
				}
				// The protocol version is sent on every getProperties request.
				buffer.append(" version='1.7'/>");
				queue.add(buffer);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Enqueue a "enableBLOB" command.
	 * 
	 * @param device if specified, restrict to a particular device
	 * @param name if specified, restrict also to a particular property
	 * @param enable value
	 */
	public synchronized void enableBLOB(String device, String name, BLOBEnable enable) {
		if (device == null || devices.contains(device)) {
			try {
				StringBuffer buffer = new StringBuffer("<enableBLOB");
				if (device != null) {
					buffer.append(" device='" + escapeXml(device) + "'");
				}
				if (name != null) {
					buffer.append(" name='" + escapeXml(name) + "'");
				}
				// The enable value is written as element text via toString() and is not escaped.
				buffer.append(">" + enable.toString() + "</enableBLOB>");
				queue.add(buffer);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Enqueue a "newTextVector" command.
	 * 
	 * @param device device name
	 * @param vectorName index/reference name
	 * @param values key/value property values
	 */
	public synchronized void newTextVector(String device, String vectorName, Map<String, String> values) {
		if (device == null || devices.contains(device)) {
			try {
				// The timestamp is taken when the command is queued, not when the writer sends it.
				StringBuffer buffer = new StringBuffer("<newTextVector device='" + escapeXml(device) + "' name='" + escapeXml(vectorName) + "' timestamp='" + CommonConstants.TIMESTAMP_FORMAT.format(new Date())
						+ "'>");
				for (String key : values.keySet()) {
					buffer.append("<oneText name='" + escapeXml(key) + "'>" + escapeXml(values.get(key)) + "</oneText>");
				}
				buffer.append("</newTextVector>");
				queue.add(buffer);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Enqueue a "newNumberVector" command.
	 * 
	 * @param device device name
	 * @param vectorName index/reference name
	 * @param values key/value property values
	 */
	public synchronized void newNumberVector(String device, String vectorName, Map<String, Double> values) {
		if (device == null || devices.contains(device)) {
			try {
				StringBuffer buffer = new StringBuffer("<newNumberVector device='" + escapeXml(device) + "' name='" + escapeXml(vectorName) + "' timestamp='"
						+ CommonConstants.TIMESTAMP_FORMAT.format(new Date()) + "'>");
				for (String key : values.keySet()) {
					// Numbers are written with Double's toString, for example 1.5 or 1.0E-5, not
					// with the item's format.
					buffer.append("<oneNumber name='" + escapeXml(key) + "'>" + values.get(key) + "</oneNumber>");
				}
				buffer.append("</newNumberVector>");
				queue.add(buffer);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * Enqueue a "newSwitchVector" command.
	 * 
	 * @param device device name
	 * @param vectorName index/reference name
	 * @param values key/value property values
	 */
	public synchronized void newSwitchVector(String device, String vectorName, Map<String, Boolean> values) {
		if (device == null || devices.contains(device)) {
			try {
				StringBuffer buffer = new StringBuffer("<newSwitchVector device='" + escapeXml(device) + "' name='" + escapeXml(vectorName) + "' timestamp='"
						+ CommonConstants.TIMESTAMP_FORMAT.format(new Date()) + "'>");
				for (String key : values.keySet()) {
					// A null value in the map throws here. The exception is ignored, so the whole
					// command is dropped.
					buffer.append("<oneSwitch name='" + escapeXml(key) + "'>" + (values.get(key) ? "On" : "Off") + "</oneSwitch>");
				}
				buffer.append("</newSwitchVector>");
				queue.add(buffer);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	// Snooper code
	// Events the snooper forwards to the client

	/**
	 * Define a text vector.
	 * 
	 * @param device device name.
	 * @param name property name.
	 * @param label property label.
	 * @param group property group.
	 * @param state property state.
	 * @param permission property permission.
	 * @param timeout property timeout in seconds.
	 * @param timestamp property time stamp.
	 * @param message proposed device message.
	 * @param properties property datums.
	 */
	public synchronized void defTextVector(String device, String name, String label, String group, State state, Permission permission, int timeout, Date timestamp, String message,
			List<DefText> properties) {
		try {
			// The outgoing message argument is not written into the element. A null timestamp
			// goes out as the current time.
			StringBuffer buffer = new StringBuffer("<defTextVector device='" + escapeXml(device) + "' name='" + escapeXml(name) + "' label='" + escapeXml(label) + "' group='" + escapeXml(group) + "' perm='" + permission + "' state='"
					+ state + "' timeout='" + timeout + "' timestamp='" + stamp(timestamp) + "'>");
			for (DefText property : properties) {
				buffer.append("<defText name='" + escapeXml(property.name) + "' label='" + escapeXml(property.label) + "'>" + escapeXml(property.value) + "</defText>");
			}
			buffer.append("</defTextVector>");
			queue.add(buffer);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Define a number vector.
	 * 
	 * @param device device name.
	 * @param name property name.
	 * @param label property label.
	 * @param group property group.
	 * @param state property state.
	 * @param permission property permission.
	 * @param timeout property timeout in seconds.
	 * @param timestamp property time stamp.
	 * @param message proposed device message.
	 * @param properties property datums.
	 */
	public synchronized void defNumberVector(String device, String name, String label, String group, State state, Permission permission, int timeout, Date timestamp,
			String message, List<DefNumber> properties) {
		try {
			StringBuffer buffer = new StringBuffer("<defNumberVector device='" + escapeXml(device) + "' name='" + escapeXml(name) + "' label='" + escapeXml(label) + "' group='" + escapeXml(group) + "' perm='" + permission + "' state='"
					+ state + "' timeout='" + timeout + "' timestamp='" + stamp(timestamp) + "'>");
			for (DefNumber property : properties) {
				// min, max, step and value are written as raw doubles; only format is escaped.
				buffer.append("<defNumber name='" + escapeXml(property.name) + "' label='" + escapeXml(property.label) + "' format='" + escapeXml(property.format) + "' min='" + property.min + "' max='" + property.max
						+ "' step='" + property.step + "'>" + property.value + "</defNumber>");
			}
			buffer.append("</defNumberVector>");
			queue.add(buffer);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Define a switch vector.
	 * 
	 * @param device device name.
	 * @param name property name.
	 * @param label property label.
	 * @param group property group.
	 * @param state property state.
	 * @param permission property permission.
	 * @param rule property rule (of interest to the client).
	 * @param timeout property timeout in seconds.
	 * @param timestamp property time stamp.
	 * @param message proposed device message.
	 * @param properties property datums.
	 */
	public synchronized void defSwitchVector(String device, String name, String label, String group, State state, Permission permission, Rule rule, int timeout, Date timestamp,
			String message, List<DefSwitch> properties) {
		try {
			StringBuffer buffer = new StringBuffer("<defSwitchVector device='" + escapeXml(device) + "' name='" + escapeXml(name) + "' label='" + escapeXml(label) + "' group='" + escapeXml(group) + "' perm='" + permission + "' state='"
					+ state + "' timeout='" + timeout + "' timestamp='" + stamp(timestamp) + "'>");
			for (DefSwitch property : properties) {
				buffer.append("<defSwitch name='" + escapeXml(property.name) + "' label='" + escapeXml(property.label) + "'>" + (property.value ? "On" : "Off") + "</defSwitch>");
			}
			buffer.append("</defSwitchVector>");
			queue.add(buffer);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Define a light vector.
	 * 
	 * @param device device name.
	 * @param name property name.
	 * @param label property label.
	 * @param group property group.
	 * @param state property state.
	 * @param timestamp property time stamp.
	 * @param message proposed device message.
	 * @param properties property datums.
	 */
	public synchronized void defLightVector(String device, String name, String label, String group, State state, Date timestamp, String message, List<DefLight> properties) {
		try {
			StringBuffer buffer = new StringBuffer("<defLightVector device='" + escapeXml(device) + "' name='" + escapeXml(name) + "' label='" + escapeXml(label) + "' group='" + escapeXml(group) + "' state='" + state + "' timestamp='"
					+ stamp(timestamp) + "'>");
			for (DefLight property : properties) {
				buffer.append("<defLight name='" + escapeXml(property.name) + "' label='" + escapeXml(property.label) + "'>" + property.value + "</defLight>");
			}
			buffer.append("</defLightVector>");
			queue.add(buffer);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Set a text vector's properties.
	 * 
	 * @param device device name.
	 * @param name property name.
	 * @param state property state.
	 * @param timeout property timeout in seconds.
	 * @param timestamp property time stamp.
	 * @param message proposed device message.
	 */
	public synchronized void setTextVector(String device, String name, State state, int timeout, Date timestamp, String message, Map<String, String> properties) {
		try {
			// Forwards a set vector as received from a device. It is not limited to known devices,
			// unlike the client commands above.
			StringBuffer buffer = new StringBuffer("<setTextVector device='" + escapeXml(device) + "' name='" + escapeXml(name) + "' state='" + state + "' timeout='" + timeout + "' timestamp='"
					+ stamp(timestamp) + "'>");
			for (String key : properties.keySet()) {
				buffer.append("<oneText name='" + escapeXml(key) + "'>" + escapeXml(properties.get(key)) + "</oneText>");
			}
			buffer.append("</setTextVector>");
			queue.add(buffer);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Set a number vector's properties.
	 * 
	 * @param device device name.
	 * @param name property name.
	 * @param state property state.
	 * @param timeout property timeout in seconds.
	 * @param timestamp property time stamp.
	 * @param message proposed device message.
	 */
	public synchronized void setNumberVector(String device, String name, State state, int timeout, Date timestamp, String message, Map<String, Double> properties) {
		try {
			StringBuffer buffer = new StringBuffer("<setNumberVector device='" + escapeXml(device) + "' name='" + escapeXml(name) + "' state='" + state + "' timeout='" + timeout + "' timestamp='"
					+ stamp(timestamp) + "'>");
			for (String key : properties.keySet()) {
				buffer.append("<oneNumber name='" + escapeXml(key) + "'>" + properties.get(key) + "</oneNumber>");
			}
			buffer.append("</setNumberVector>");
			queue.add(buffer);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Set a switch vector's properties.
	 * 
	 * @param device device name.
	 * @param name property name.
	 * @param state property state.
	 * @param timeout property timeout in seconds.
	 * @param timestamp property time stamp.
	 * @param message proposed device message.
	 */
	public synchronized void setSwitchVector(String device, String name, State state, int timeout, Date timestamp, String message, Map<String, Boolean> properties) {
		try {
			StringBuffer buffer = new StringBuffer("<setSwitchVector device='" + escapeXml(device) + "' name='" + escapeXml(name) + "' state='" + state + "' timeout='" + timeout + "' timestamp='"
					+ stamp(timestamp) + "'>");
			for (String key : properties.keySet()) {
				buffer.append("<oneSwitch name='" + escapeXml(key) + "'>" + (properties.get(key) ? "On" : "Off") + "</oneSwitch>");
			}
			buffer.append("</setSwitchVector>");
			queue.add(buffer);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Set a light vector's properties.
	 * 
	 * @param device device name.
	 * @param name property name.
	 * @param state property state.
	 * @param timestamp property time stamp.
	 * @param message proposed device message.
	 */
	public synchronized void setLightVector(String device, String name, State state, Date timestamp, String message, Map<String, State> properties) {
		try {
			StringBuffer buffer = new StringBuffer("<setLightVector device='" + escapeXml(device) + "' name='" + escapeXml(name) + "' state='" + state + "' timestamp='"
					+ stamp(timestamp) + "'>");
			for (String key : properties.keySet()) {
				buffer.append("<oneLight name='" + escapeXml(key) + "'>" + properties.get(key)  + "</oneLight>");
			}
			buffer.append("</setLightVector>");
			queue.add(buffer);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * Open channel and start communications. 
	 * <p>
	 * Starts the reader and writer threads. The writer first sends a
	 * "getProperties" command to trigger an entire device status dump and enables BLOBs.
	 * 
	 * @throws IOException
	 */
	public void open() throws IOException {
		// stdin reader thread
		new Thread("stdin reader") {
			{
				// Daemon threads do not keep the JVM alive. Each thread starts itself from its
				// initializer, so open() returns immediately.
				setDaemon(true);
				start();
			}

			public void run() {
				try {
					// Parses repeatedly until close() clears in. The first parse exception is
					// reported, and the thread ends and detaches the channel.
					while (in != null) {
						try {
							parse();
						} catch (Exception e) {
							client.error(e);
							return;
						}
					}
				} catch (Exception e) {
					client.error(e);
				} finally {
					// Runs on every exit path, so the client drops this channel even when parsing
					// ended normally.
					client.removeChannel(Channel.this);
				}
			}
		};

		// stdout writer thread
		new Thread("stdout writer") {
			{
				setDaemon(true);
				start();
			}

			public void run() {
				try {
					// ask for everything
					out.write("<getProperties version='1.7'/>\n");
					// enable BLOBs
					out.write("<enableBLOB>" + BLOBEnable.Also + "</enableBLOB>\n");
					out.flush();
					// process the queue
					while (out != null) {
						// Blocks until a command is queued. close() posts an empty buffer so this
						// call returns.
						StringBuffer line = queue.take();
						out.write(line.toString() + "\n");
						out.flush();
					}
				} catch (Exception e) {
					// A failure after close() has nulled out is the expected way this thread ends,
					// so it is not reported as an error.
					if (out != null) {
						client.error(e);
					}
				} finally {
					client.removeChannel(Channel.this);
				}
			}
		};
	}

		/**
	 * Check whether channel is operational.
	 * 
	 * @return {@code true} if the channel is open
	 */
	public boolean isOpen() {
		// Only the input stream is checked; the writer may already have stopped.
		return in != null;
	}
	
	/**
	 * Close channel and release all resources. When the channel stops operation it enqueues an empty buffer to wake up the stdout thread.
	 * The disconnected(String) is called for each device that was spotted during operation processing. Before returning the Channel
	 * reference is deleted from the client.
	 */
	public synchronized void close() {
		// in and out must both be non-null here. If in is already null the exception is passed to
		// client.error, which requires a client to be set.
		try {
			in.close();
			out.close();
			// Wakes the writer thread, which may be blocked in queue.take(). Once woken it sees
			// out as null and stops, or fails on the closed stream without reporting, because out
			// is null by then.
			queue.put(new StringBuffer());
		} catch (Exception e) {
			client.error(e);
		} finally {
			in = null;
			out = null;
			if (client != null) {
				// Every device seen on this channel is reported as disconnected, including devices
				// known only from set vectors.
				for (String device : devices) {
					client.disconnected(device);
				}
				client.removeChannel(this);
			}
		}
	}
}
