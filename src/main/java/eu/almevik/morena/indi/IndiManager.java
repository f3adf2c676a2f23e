package eu.almevik.morena.indi;

import eu.quavobex.indi.Client;
import eu.quavobex.indi.CommonConstants;
import eu.quavobex.indi.Local;
import eu.quavobex.indi.ProtocolListener;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Indi manager class
 */
public class IndiManager extends Manager {

    /** the single instance of this class */
    public static final IndiManager INSTANCE = new IndiManager();
    /** indi client object */
    private Client client;
    /** indi protocol adapter object */
    private IndiProtocolAdapter adapter;
    /** local driver for this machine */
    private Local localDriver;
    /** is the client initialized and ready to work ? */
    private boolean isInitialized = false;
    /** is the manager closing now ? */
    private volatile boolean closing = false;
    /** the list of currently known devices */
    private List<IndiDevice> devices = new CopyOnWriteArrayList<IndiDevice>();

    @Override
    public String toString() {
        return "Indi";
    }

    /**
     * Find a device given its name
     * 
     * @param deviceName
     *            the name of device to be found
     * @return the device object or null if not found
     */
    private synchronized IndiDevice findDevice(String deviceName) {
        // The first device whose description equals the name wins. It returns null if none
        // matches, including when the name is null.
        for (IndiDevice el : devices) {
            if (el.getDescription().equals(deviceName))
                return el;
        }
        return null;
    }
    
    /**
     * Add a device to the list, this happens when we receive defSwitchVector with CONNECTION element
     * for a device missing in our list of devices
     * 
     * @param description
     *            the name of the device
     */
    protected void add(String description, long millis, int queueSize) {
        // The connect request is sent before the device is listed, so no command of a caller that
        // sees the device can overtake it. This runs on the channel's reader thread, so the
        // driver's replies are read only once the device is listed.
        IndiDevice dev = new IndiDevice(description, client);
        // let's try to connect device
        client.newSwitchVector(description, CommonConstants.CONNECTION, CommonConstants.CONNECT_ON);
        synchronized (devices) {
            devices.add(dev);
        }
        // Listeners are told about the device as soon as the request is sent. No reply is awaited.
        super.fireDeviceConnected(dev);
        info("Adding device : " + description);
    }

    /**
     * Remove a device from the list
     * 
     * @param device
     *            the name of the device
     */
    protected void remove(String device, long millis) {
        // Only the first device with this name is released and removed. Listeners are notified
        // outside the lock, and only if a device was found.
        IndiDevice dev = null; 
        synchronized (devices) {
            for (IndiDevice el : devices) {
                if (device.equals(el.getDescription())) {
                    el.release();
                    dev =el; 
                    // Removing while iterating is allowed because the copy-on-write iterator walks
                    // a snapshot.
                    devices.remove(el);
                    break;
                }
            }
        }                        
        if (dev != null) {
            fireDeviceDisconnected(dev);
            info("Removing device : " + device);
        }
    }

    /**
     * Instantiates the manager
     */
    private IndiManager() {
        adapter = new IndiProtocolAdapter();
        localDriver = new Local(execName);
        client = new Client();        
    }

    @Override
    public boolean available() {
        // Initialization runs once it succeeds. The channel and listener are registered before the
        // driver opens so that early messages reach the adapter. The getProperties call, with no
        // device or name filter, asks for every definition, and the CONNECTION definitions it
        // brings back create the devices. After a failure isInitialized stays false, and the next
        // call repeats every step.
        if (!isInitialized) { 
            try {
                client.addChannel(localDriver);
                client.addClientListener(adapter);
                localDriver.open();        
                client.getProperties(null, null);
                isInitialized = true;
            } catch (Throwable e) {
                e.printStackTrace();
            }
            // This is reset whether or not initialization succeeded, so errors are reported again
            // after a reopen.
            closing = false;
        }
        return isInitialized;
    }

    @Override
    public List<Device> listDevices() {
        // Returns a copy, so later adds and removes do not affect the caller's list.
        synchronized (devices) {
            return new ArrayList<Device>(devices);            
        }
    }

    @Override
    public void close() {
        // Set before the driver is closed, so errors raised by the closing channel are only
        // printed by IndiProtocolAdapter.error.
        closing = true;
        localDriver.close();
        client.removeClientListener(adapter);
        // The next available() opens a new channel: the closed one's threads may still be ending,
        // and each drops its own channel from the client as it ends.
        localDriver = new Local(execName);
        isInitialized = false;
    }    
    
    /**
     * Routes protocol callbacks to the IndiDevice with the matching name. Messages for devices not
     * in the list are dropped.
     */
    class IndiProtocolAdapter implements ProtocolListener {        
        
        @Override
        public void defTextVector(String device, String name, String label, String group, State state, Permission permission,
                int timeout, Date timestamp, String message, List<DefText> items) {
            // A null state, permission or items throws here, before the device is looked up.
            trace(String.format("manager:defTextVector() %s %s %s %s %s %s \n items=%s\n", 
                    device, name, label, group, state.toString(), permission.toString(),  items.toString()));
            IndiDevice dev = findDevice(device);
            if (dev != null) {
                dev.defTextVector(name, label, group, state, permission, timeout, timestamp, message, items);
            }
        }

        @Override
        public void defNumberVector(String device, String name, String label, String group, State state, Permission permission,
                int timeout, Date timestamp, String message, List<DefNumber> items) {
            trace(String.format("manager:defNumberVector() %s %s %s %s %s %s \n items=%s\n", 
                    device, name, label, group, state.toString(), permission.toString(),  items.toString()));
            IndiDevice dev = findDevice(device);
            if (dev != null) {
                dev.defNumberVector(name, label, group, state, permission, timeout, timestamp, message, items);
            }

        }

        @Override
        public void defSwitchVector(String device, String name, String label, String group, State state, Permission permission,
                Rule rule, int timeout, Date timestamp, String message, List<DefSwitch> items) {
            trace(String.format("manager:defSwitchVector() %s %s %s %s %s %s \n items=%s\n", 
                    device, name, label, group, state.toString(), permission.toString(),  items.toString()));            
            IndiDevice dev = findDevice(device);
            if (dev != null) {
                dev.defSwitchVector(name, label, group, state, permission, rule, timeout, timestamp, message, items);
            } else {
                // A CONNECTION definition is the only way an unknown device is added. Definitions
                // of other properties for unknown devices are dropped.
                if (name.equals(CommonConstants.CONNECTION)) {
                    add(device, 0L, 0);
                } else {
                    Manager.error("Unexpected message");
                }
            }

        }

        @Override
        public void defLightVector(String device, String name, String label, String group, State state, Date timestamp,
                String message, List<DefLight> items) {
            // Light vectors are traced and never stored.
            trace("manager:defLightVector() unsupported!!!");
        }

        @Override
        public void defBLOBVector(String device, String name, String label, String group, State state, Permission permission,
                int timeout, Date timestamp, String message, List<DefBLOB> items) {
            trace("manager:defBLOBVector() unsupported!!!");
        }

        @Override
        public void delProperty(String device, String name, Date timestamp, String message) {
            trace(String.format("manager:delProperty() %s %s %s %s\n", device, name, message, timestamp));
            // A device with no property name deletes the whole device. A null device matches
            // nothing, so the message is ignored.
            if ((device != null) && (name == null)) {
                remove(device, 0L);
            } else {
                IndiDevice dev = findDevice(device);
                if (dev != null) {
                    dev.delProperty(name, timestamp, message);                
                }
            }
        }

        @Override
        public void setTextVector(String device, String name, State state, int timeout, Date timestamp, String message,
                Map<String, String> items) {
            trace(String.format("manager:setTextVector() %s %s %s %d %s \n  items=%s\n", 
                    device, name, state.toString(), timeout, message,  items.toString()));            
            IndiDevice dev = findDevice(device);
            if (dev != null) {
                dev.setTextVector(name, state, timeout, timestamp, message, items);
            }
        }

        @Override
        public void setNumberVector(String device, String name, State state, int timeout, Date timestamp, String message,
                Map<String, Double> items) {
            trace(String.format("manager:setNumberVector() %s %s %s %d %s \n  items=%s\n", 
                    device, name, state.toString(), timeout, message,  items.toString()));             
            IndiDevice dev = findDevice(device);
            if (dev != null) {
                dev.setNumberVector(name, state, timeout, timestamp, message, items);
            }
        }

        @Override
        public void setSwitchVector(String device, String name, State state, int timeout, Date timestamp, String message,
                Map<String, Boolean> items) {
            trace(String.format("manager:setSwitchVector() %s %s %s %d %s \n  items=%s\n", 
                    device, name, state.toString(), timeout, message,  items.toString()));                          
            IndiDevice dev = findDevice(device);
            if (dev != null) {
                dev.setSwitchVector(name, state, timeout, timestamp, message, items);
            }
        }

        @Override
        public void setLightVector(String device, String name, State state, int timeout, Date timestamp, String message,
                Map<String, State> items) {
            trace("manager:setLightVector() unsupported!!!");
        }

        @Override
        public void setBLOBVector(String device, String name, State state, int timeout, Date timestamp, String message,
                Map<String, BLOB> items) {
            trace("manager:setBLOBVector() unsupported!!!");
        }

        @Override
        public void disconnected(String device) {
            // The closing channel reports each of its devices, which are released and removed.
            debug("Manager: Channel disconnected " + device);
            remove(device, 0L);
        }

        @Override
        public void error(Throwable t) {
            if (!closing) {
                System.err.println("\nerror appeared");
                t.printStackTrace();
                Manager.error("Manager:", t);
            } else {
                System.err.println("\nClosing in progress error ignored! : " + t.getLocalizedMessage());
            }
        }

        @Override
        public void message(String device, Date timestamp, String message) {
            debug(String.format("device %s message: %s", device, message));
        }

    }

}
