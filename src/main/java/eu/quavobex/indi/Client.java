/*
 * Connects the channels that talk to INDI servers with the application's ProtocolListeners. Each
 * channel reports parsed server messages through the package-private callbacks. Every callback is
 * passed to each registered listener in order. For text, number, switch and light vectors, it is
 * then also passed to each channel that snooped a matching device and property. Commands go the
 * other way: getProperties, enableBLOB and the new*Vector methods are sent to every channel in the
 * list. A channel must go through addChannel, which links it to this client, before it is part of
 * either path.
 */
package eu.quavobex.indi;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Indi client
 * uses a Channel to communicate
 * 
 */
public class Client {
	/**
	 * Each dispatch below holds this list's lock while calling the listeners, so another thread
	 * that adds or removes a listener waits until that dispatch ends. A listener must not add or
	 * remove listeners from inside its own callback: the lock is reentrant, but the Vector
	 * iterator is fail-fast, and the loop would then throw ConcurrentModificationException.
	 */
	private List<ProtocolListener> listeners = new Vector<ProtocolListener>();
    private List<Channel> channels = new Vector<Channel>();
	/**
	 * SnoopRecord keeps Object's identity equals and hashCode, so each snoop call adds a new key
	 * even for the same device, property and channel. Snooping the same pair twice makes that
	 * channel receive each matching message twice. Nothing shown ever removes a record.
	 */
	private ConcurrentHashMap<SnoopRecord,Channel> snoopRecords = new ConcurrentHashMap<SnoopRecord,Channel>();
	private class SnoopRecord {
		String device;
		String property;
		SnoopRecord(String device, String property) {
			// Logger.trace always returns true, so these asserts never fail. They run only when
			// the JVM has assertions enabled, and they print only for classes chosen with
			// Logger.setTraceClasses.
			assert Logger.trace("(%s, %s)", device, property);
			this.device = device;
			this.property = property;
		}
		/**
		 * A null on either side acts as a wildcard. For example, a record (null, "CONNECTION")
		 * matches ("CCD", "CONNECTION") and ("Mount", "CONNECTION") but not ("CCD", "EXPOSURE").
		 * An incoming call with a null property matches every record whose device matches.
		 */
		boolean match(String device, String property) {
			assert Logger.trace("(%s, %s)", device, property);
			if(this.device != null && device != null) {
				if(!device.equals(this.device))
					return false;
			}
			if(this.property != null && property != null) {
				if(!property.equals(this.property))
					return false;
			}
			assert Logger.trace("matched");
			return true;
		}
	}
	/**
	 * Returns one entry per matching record, so a channel may appear more than once, and the list
	 * is empty when nothing matches. The key set of a ConcurrentHashMap is weakly consistent: a
	 * concurrent snoop call does not break the loop, and a record added meanwhile may or may not
	 * be seen.
	 */
	private List<Channel> getSnoopChanels(String device, String property) {
		List<Channel> result = new Vector<Channel>();
		for(SnoopRecord snoop : snoopRecords.keySet()) {
			if(snoop.match(device, property))
				result.add(snoopRecords.get(snoop));
		}
		return result;
	}
	/**
	 * add a clientListener
	 * 
	 * @param clientlistener a listener
	 */
	public void addClientListener(ProtocolListener clientlistener) {
		assert Logger.trace("adding %s", clientlistener);
		synchronized(listeners) {
			listeners.add(clientlistener);
		}
	}
	/**
	 * remove a clientListener
	 * 
	 * @param clientlistener a listener
	 */
	public void removeClientListener(ProtocolListener clientlistener) {
		assert Logger.trace("removing %s", clientlistener);
		synchronized(listeners) {
			listeners.remove(clientlistener);
		}
	}
    /**
     * The returned view is read-only but backed by the live list, so later adds and removes show
     * through it. Iterating it is not done under the list's lock, so a concurrent addChannel or
     * removeChannel can make that iteration throw ConcurrentModificationException.
     */
    public List<Channel> getChannels() {
    	return Collections.unmodifiableList(channels);
    }
    public void addChannel(Channel channel) throws Exception {
    	assert Logger.trace("adding %s",channel.toString());
    	// The client is set before the channel enters the list, so every listed channel already
    	// has its client. If setClient throws, the channel is not added.
    	channel.setClient(this);
        synchronized (channels) {
        	channels.add(channel);
        }
    }
    public void removeChannel(Channel channel) {
    	assert Logger.trace("removing %s",channel.toString());
    	synchronized(channels) {
    		// Snoop records are left in place, so a removed channel that snooped still receives
    		// the matching forwarded updates.
    		channels.remove(channel);
    	}
    }
	public void snoop(String deviceName, String propertyName, Channel channel) {
		assert Logger.trace("(%s, %s, %s)", deviceName, propertyName, channel.toString());
		// The record is stored before properties are requested, so any definitions sent back in
		// answer already find it and are forwarded to the snooping channel.
		snoopRecords.put(new SnoopRecord(deviceName, propertyName),channel);
		getProperties(deviceName, propertyName);
	}

	/**
	 * Disconnects, errors, messages and property deletions go only to listeners, never to snoop
	 * channels.
	 */
	void disconnected(String message) {
		assert Logger.trace("(%s)", message);
		synchronized(listeners) {
			for(ProtocolListener listener : listeners)
				listener.disconnected(message);
		}
	}

	public void error(Throwable e) {
		assert Logger.trace("(%s)", e.toString());
		synchronized (listeners) {
			for (ProtocolListener listener : listeners)
				listener.error(e);
		}
	}

	void message(String device, Date timestamp, String txt) {
		assert Logger.trace("(%s, %s)", device, txt);
		synchronized (listeners) {
			for (ProtocolListener listener : listeners)
				listener.message(device, timestamp, txt);
		}
	}

	void delProperty(String deviceName, String propertyName, Date timestamp,
	String message) {
		assert Logger.trace("(%s, %s, %s)", deviceName, propertyName, message);
		synchronized(listeners) {
			for(ProtocolListener listener : listeners)
				listener.delProperty(deviceName,propertyName,timestamp,message);
		}
	}

	void defTextVector(String deviceName, String propertyName, String label,
			String group, ProtocolListener.State state,
			ProtocolListener.Permission permission, int timeout, Date timestamp,
			String message, List<ProtocolListener.DefText> t) {
		assert Logger.trace("(%s, %s, %s, %s, %s)", deviceName, propertyName, state, message, t.toString());
		synchronized(listeners) {
			for(ProtocolListener listener : listeners)
				listener.defTextVector(deviceName, propertyName, label, group, state, permission, timeout, timestamp, message, t);
		}
		// Snoop channels get the same arguments only after every listener has been called, and
		// outside the listeners lock.
		for(Channel channel : getSnoopChanels(deviceName,propertyName))
			channel.defTextVector(deviceName, propertyName, label, group, state, permission, timeout, timestamp, message, t);
	}

	void defNumberVector(String deviceName, String propertyName, String label,
			String group, ProtocolListener.State state,
			ProtocolListener.Permission permission, int timeout, Date timestamp,
			String message, List<ProtocolListener.DefNumber> p) {
		assert Logger.trace("(%s, %s, %s, %s, %s)", deviceName, propertyName, state, message, p.toString());
		synchronized(listeners) {
			for(ProtocolListener listener : listeners)
				listener.defNumberVector(deviceName, propertyName, label, group, state, permission, timeout, timestamp, message, p);
		}
		for(Channel channel : getSnoopChanels(deviceName,propertyName))
			channel.defNumberVector(deviceName, propertyName, label, group, state, permission, timeout, timestamp, message, p);
	}

	void defSwitchVector(String deviceName, String propertyName, String label,
			String group, ProtocolListener.State state,
			ProtocolListener.Permission permission, ProtocolListener.Rule rule,
			int timeout, Date timestamp, String message, List<ProtocolListener.DefSwitch> p) {
		assert Logger.trace("(%s, %s, %s, %s, %s)", deviceName, propertyName, state, message, p.toString());
		synchronized (listeners) {
			for(ProtocolListener listener : listeners)
				listener.defSwitchVector(deviceName, propertyName, label, group, state, permission, rule, timeout, timestamp, message, p);
		}
		for(Channel channel : getSnoopChanels(deviceName,propertyName))
			channel.defSwitchVector(deviceName, propertyName, label, group, state, permission, rule, timeout, timestamp, message, p);
	}

	void defLightVector(String deviceName, String propertyName, String label,
			String group,
			ProtocolListener.State state,
			Date timestamp,
			String message,
			List<ProtocolListener.DefLight> p) {
		assert Logger.trace("(%s, %s, %s, %s, %s)", deviceName, propertyName, state, message, p.toString());
		synchronized(listeners) {
			for(ProtocolListener listener : listeners)
			listener.defLightVector(deviceName, propertyName, label, group, state, timestamp, message, p);
		}
		for(Channel channel : getSnoopChanels(deviceName,propertyName))
			channel.defLightVector(deviceName, propertyName, label, group, state, timestamp, message, p);
	}

	/**
	 * BLOB definitions go to listeners only; unlike the other vector kinds, they are not forwarded
	 * to snoop channels. setBLOBVector below does the same.
	 */
	void defBLOBVector(String deviceName, String propertyName, String label,
			String group, ProtocolListener.State state,
			ProtocolListener.Permission permission, int timeout, Date timestamp,
			String message, List<ProtocolListener.DefBLOB> p) {
		assert Logger.trace("(%s, %s, %s, %s, %s)", deviceName, propertyName, state, message, p.toString());
		synchronized(listeners) {
			for(ProtocolListener listener : listeners)
				listener.defBLOBVector(deviceName, propertyName, label, group, state, permission, timeout, timestamp, message, p);
		}
	}
	
	void setTextVector(String deviceName, String propertyName,
			ProtocolListener.State state, int timeout, Date timestamp,
			String message, Map<String, String> values) {
		assert Logger.trace("(%s, %s, %s, %s, %s)", deviceName, propertyName, state, message, values.toString());
		synchronized(listeners) {
			for(ProtocolListener listener : listeners)
				listener.setTextVector(deviceName, propertyName, state, timeout, timestamp, message, values);
		}
		for(Channel channel : getSnoopChanels(deviceName,propertyName))
			channel.setTextVector(deviceName, propertyName, state, timeout, timestamp, message, values);
	}

	void setNumberVector(String deviceName, String propertyName,
			ProtocolListener.State state, int timeout, Date timestamp,
			String message, Map<String, Double> values) {
		assert Logger.trace("(%s, %s, %s, %s, %s)", deviceName, propertyName, state, message, values.toString());
		synchronized (listeners) {
			for(ProtocolListener listener : listeners)
				listener.setNumberVector(deviceName, propertyName, state, timeout, timestamp, message, values);
		}
		for(Channel channel : getSnoopChanels(deviceName,propertyName))
			channel.setNumberVector(deviceName, propertyName, state, timeout, timestamp, message, values);
	}

	/**
	 * set Indi Switch Vector on listeners and snooped channels
	 * 
	 * @see eu.quavobex.indi.ProtocolListener#setSwitchVector(java.lang.String, java.lang.String, eu.quavobex.indi.ProtocolListener.State, int, java.util.Date, java.lang.String, java.util.Map)
	 */
	void setSwitchVector(String device, String property,
			ProtocolListener.State state, int timeout, Date timestamp,
			String message, Map<String, Boolean> values) {
		assert Logger.trace("(%s, %s, %s, %s, %s)", device, property, state, message, values.toString());
		synchronized(listeners) {
			for(ProtocolListener listener : listeners)
				listener.setSwitchVector(device, property, state, timeout, timestamp, message, values);
		}
		for(Channel channel : getSnoopChanels(device,property))
			channel.setSwitchVector(device, property, state, timeout, timestamp, message, values);
	}

	void setLightVector(String device, String property,
			ProtocolListener.State state, int timeout, Date timestamp,
			String message, Map<String, ProtocolListener.State> values) {
		assert Logger.trace("(%s, %s, %s, %s, %s)", device, property, state, message, values.toString());
		synchronized(listeners) {
			for(ProtocolListener listener : listeners)
				listener.setLightVector(device, property, state, timeout, timestamp, message, values);
		}
		// The channel's setLightVector takes no timeout, so the timeout is dropped when the update
		// is forwarded.
		for(Channel channel : getSnoopChanels(device,property))
			channel.setLightVector(device,property,state,timestamp,message,values);
	}

	void setBLOBVector(String device, String property,
			ProtocolListener.State state, int timeout, Date timestamp,
			String message, Map<String, ProtocolListener.BLOB> values) {
		assert Logger.trace("(%s, %s, %s, %s, %s)", device, property, state, message, values.toString());
		synchronized(listeners) {
			for(ProtocolListener listener : listeners)
				listener.setBLOBVector(device, property, state, timeout, timestamp, message, values);
		}
	}

	/**
	 * getProperties from all channels. This and the other commands go to a copy of the channel
	 * list, so a channel added or removed meanwhile neither aborts the send nor is skipped.
	 */
	public synchronized void getProperties(String deviceName, String propertyName) {
		assert Logger.trace("(%s, %s)", deviceName, propertyName);
		for(Channel channel : channels.toArray(new Channel[0]))
			channel.getProperties(deviceName, propertyName);
		}

	/**
	 * enableBLOB on all channels
	 */
	public synchronized void enableBLOB(String deviceName, String propertyName,
			ProtocolListener.BLOBEnable enabled) {
		assert Logger.trace("(%s, %s, %b)", deviceName, propertyName, enabled);
			for(Channel channel : channels.toArray(new Channel[0]))
				channel.enableBLOB(deviceName, propertyName, enabled);
	}
	/**
	 * newTextVector on all channels
	 */
	public synchronized void newTextVector(String deviceName,
			String propertyName, Map<String,String> elements) {
		assert Logger.trace("(%s, %s, %s)", deviceName, propertyName, elements.toString());
		for(Channel channel : channels.toArray(new Channel[0]))
			channel.newTextVector(deviceName,propertyName,elements);
	}
	/**
	 * newNumberVector on all channels
	 */
	public synchronized void newNumberVector(String deviceName,
			String propertyName, Map<String, Double> elements) {
		assert Logger.trace("(%s, %s, %s)", deviceName, propertyName, elements.toString());
		for(Channel channel : channels.toArray(new Channel[0]))
			channel.newNumberVector(deviceName,propertyName,elements);
	}
	/**
	 * newSwitchVector on all channels
	 */
	public synchronized void newSwitchVector(String deviceName,
			String propertyName, Map<String, Boolean> elements) {
		assert Logger.trace("(%s, %s, %s)", deviceName, propertyName, elements.toString());
		for(Channel channel : channels.toArray(new Channel[0]))
			channel.newSwitchVector(deviceName,propertyName,elements);
	}
}
