/*
 * Adapts an INDI scanner to the DeviceBase scanning API. Definition callbacks from the protocol
 * client fill the properties map, getters read that map, and setters queue tasks on exec that send
 * a new vector and wait for the device's reply. Replies arrive through the set*Vector callbacks,
 * which wrap them in SetPropertyData and hand them to respExec. There ResponseSetTask stores Ok
 * values locally and forwards matching replies to whichever task currentSetTask holds. A scan runs
 * as a MultiScanTask on exec that turns SCAN on, then reads SCAN, URL and PROGRESS replies to
 * report files, progress and the end or failure to the transfer listener.
 */
package eu.almevik.morena.indi;

import eu.quavobex.indi.Client;
import eu.quavobex.indi.ProtocolListener.DefNumber;
import eu.quavobex.indi.ProtocolListener.DefSwitch;
import eu.quavobex.indi.ProtocolListener.DefText;
import eu.quavobex.indi.ProtocolListener.Permission;
import eu.quavobex.indi.ProtocolListener.Rule;
import eu.quavobex.indi.ProtocolListener.State;
import eu.almevik.morena.Configuration;
import eu.almevik.morena.DeviceBase;
import eu.almevik.morena.Manager;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TransferDoneListener;
import eu.almevik.morena.TransferListener;
import eu.almevik.morena.util.MorenaExecutor;

import java.net.URL;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

/**
 * INDI implementation of DeviceBase API
 *
 * @see DeviceBase
 */

public class IndiDevice extends DeviceBase implements Scanner, IndiConstants {

    /**
     * Every outgoing vector goes through this client, tagged with description as the device name.
     */
    private Client client;
    /**
     * Runs the outgoing SetTask and MultiScanTask objects.
     */
    private ExecutorService exec;
    /**
     * Runs ResponseSetTask objects, so protocol callbacks only enqueue replies.
     */
    private ExecutorService respExec;
    /** Filled on the protocol thread, read by callers and response tasks, hence synchronized. */
    private Map<String, IndiPropertyValues> properties = Collections.synchronizedMap(new HashMap<String, IndiPropertyValues>());
	/**
	 * The task awaiting replies: set at the start of SetTask.run and MultiScanTask.call, and
	 * cleared in their finally blocks. It is volatile because ResponseSetTask reads it from
	 * respExec. There is a single slot, so replies reach only the task that set it last.
	 */
	volatile SetPropertyTask currentSetTask;

    /** Basic DeviceBase scanning API */

    @Override
    public void startTransfer(TransferDoneListener listener, int flatbedOrFeeder) throws Exception {
        // The base class is called first. Then flatbedOrFeeder 0 keeps the current unit, while any
        // other value goes through setFunctionalUnit, which queues its switch request on exec
        // before the scan task is queued.
        super.startTransfer(listener, flatbedOrFeeder);
        Manager.debug(String.format("startTransfer(FU=%s  flatbed=%s  feeder=%s)", flatbedOrFeeder, getFlatbedFunctionalUnit(), getFeederFunctionalUnit()));
        if (flatbedOrFeeder == 0) { // no change in FU, we are running with current one
            exec.submit(new MultiScanTask(){});
        }
        else if (flatbedOrFeeder == getFlatbedFunctionalUnit()) { // flatbed
            setFunctionalUnit(flatbedOrFeeder);
            exec.submit(new MultiScanTask(){});
        }
        else { //  feeder
            setFunctionalUnit(flatbedOrFeeder);
            exec.submit(new MultiScanTask(){});
        }
    }

    @Override
    public void startTransfer(TransferDoneListener listener) throws Exception {
        // 0 means scan with whichever functional unit is current.
        startTransfer(listener, 0);
    }


    @Override
    protected void fireTransferDone(String filename) {
        super.fireTransferDone(filename);
    }

    @Override
    protected void fireTransferFailed(int reason, String message) {
        super.fireTransferFailed(reason, message);
    }

    /**
     * Progress reaches only a listener that also implements TransferListener; side and bytes are
     * not passed on.
     */
    protected void fireTransferProgress(int side, int percent, long bytes) {
        if (transferDoneListener instanceof TransferListener) {
            ((TransferListener)transferDoneListener).transferProgress(percent);
        }
    }


    /** Constructor
     * @param client created INDI raw client
     * @param desc scanner description
     */
    IndiDevice(String desc, Client client) {
        super(desc, 0L);
        this.client = client;
        // Outgoing tasks and replies get separate executors, so a SetTask waiting for a reply does
        // not hold up the ResponseSetTask that delivers it. Their fair ArrayBlockingQueues hold
        // 100 and 1000 entries.
        this.exec = new MorenaExecutor(new ArrayBlockingQueue<Runnable>(100, true));
        this.respExec = new MorenaExecutor(new ArrayBlockingQueue<Runnable>(1000, true));
    }

    public void release() {
        // shutdownNow stops both executors at once; tasks still queued are not run.
        exec.shutdownNow();
        respExec.shutdownNow();
    }

    public String getDescription(){
        return description;
    }

    /**
     * Sends the vector straight to the client without waiting for a reply. The unchecked casts
     * rely on values matching type, e.g. Boolean for SWITCH, and LIGHT or BLOB send nothing.
     */
    void setProperty(String pname, PROP_TYPE type, Map<String, ?> values) {
        switch (type) {
            case SWITCH:
                client.newSwitchVector(description, pname, (Map<String,Boolean>) values);
                break;
            case TEXT:
                client.newTextVector(description, pname, (Map<String,String>) values);
                break;
            case NUMBER:
                client.newNumberVector(description, pname, (Map<String,Double>) values);
                break;
        }
    }

    private void setLocalProperty(SetPropertyData prop)
    {
        // Replies for properties that were never defined are ignored.
        IndiPropertyValues propval = properties.get(prop.pname);

        if (propval!=null) {
            // Item values are taken only from Ok replies, while the state is recorded for every
            // reply, so a Busy or Alert reply keeps the old values.
            switch (prop.state) {
                case Ok:
                    propval.setValues(prop.values, prop.type);
                    break;
                default:
                    break;
            }
            propval.setState(prop.state);
        }
    }

    private void setPropertyResponse(String pname, State state, String msg, PROP_TYPE type, Map<String,?> values) {
        // SetPropertyData clones values, so the callback's map can change after this returns.
        SetPropertyData spd = new SetPropertyData(pname, state, msg, type, values);

        // Processing moves to respExec so the protocol thread only enqueues and returns.
        respExec.submit(new ResponseSetTask(spd));
    }


    /**
     * @param pname, INDI property name
     * @return names of the items of given INDI property, like 8 and 16 for Bit depth */
    private List<String> getItemNames(String pname) {
        // Returns a copy of the item names, or null while the property is undefined.
        IndiPropertyValues propval = properties.get(pname);

        if (propval != null)
            return new ArrayList<String> (propval.getItemNames());
        return null;
    }

    /** Get switch item name which is on state
     * @param pvName - INDI property name
     * @return the name of item in given INDI property */
    private String getSwitchItemOn(String pvName) {
        IndiPropertyValues pdata = properties.get(pvName);

        // Returns null when the property is missing or is not a switch; getSwitchOnName decides
        // which item counts as on.
        if (pdata!=null) {
            if (pdata.getType() == PROP_TYPE.SWITCH){
                return pdata.getSwitchOnName();
            }
        }
        return null;
    }

    private DefNumber getNumberProp(String pvName, String numberIName) {
        IndiPropertyValues pdata = properties.get(pvName);

        // Returns null when the property is undefined; otherwise IndiPropertyValues looks up the
        // item.
        if (pdata!=null) {
            return pdata.getNumberItemValue(numberIName);
        }
        return null;
    }
    /** Checks whether the numeric value is in given range
     * @param pvName - INDI property name
     * @param propIName - INDI number item name
     * @param value - number value
     * @return whether value is in range for given number item and property*/
    private boolean isInRange(String pvName, String propIName, Double value){
        IndiPropertyValues pdata = properties.get(pvName);

        // An undefined property counts as out of range, so setResolution sends nothing before
        // RESOLUTION is defined.
        if (pdata != null)
            return pdata.isInRange(propIName, value);
        return false;
    }


    // INDI property definition and update callbacks
    public void defTextVector(String name, String label, String group, State state, Permission permission,
                              int timeout, Date timestamp, String message, List<DefText> texts){
        Manager.trace("device:defTextVector()");
        // A later definition with the same name replaces the earlier one, including its stored
        // values and state.
        properties.put(name, new IndiPropertyValues(name, label, group, state, permission, PROP_TYPE.TEXT, null, texts));
    }
    public  void defNumberVector(String name, String label, String group, State state, Permission permission,
                                 int timeout, Date timestamp, String message, List<DefNumber> numbers){
        Manager.trace("device:defNumberVector()");
        properties.put(name, new IndiPropertyValues(name, label, group, state, permission, PROP_TYPE.NUMBER, null, numbers));
    }
    public void defSwitchVector(String name, String label, String group, State state, Permission permission,
                                Rule rule, int timeout, Date timestamp, String message, List<DefSwitch> switches){
        Manager.trace("device:defSwitchVector()");
        // Only switch definitions carry a rule; text and number definitions pass null.
        properties.put(name, new IndiPropertyValues(name, label, group, state, permission, PROP_TYPE.SWITCH, rule, switches));
    }
    
    public void setTextVector(String name, State state, int timeout, Date timestamp, String message, Map<String,String> values){
        Manager.trace("device:setTextVector()");
        // Reply callbacks only queue the reply; see setPropertyResponse.
        setPropertyResponse(name, state, message, PROP_TYPE.TEXT, values);
    }
    public void setSwitchVector(String name, State state, int timeout, Date timestamp, String message, Map<String,Boolean> values){
        setPropertyResponse(name, state, message, PROP_TYPE.SWITCH, values);
    }
    public void setNumberVector(String name, State state, int timeout, Date timestamp, String message, Map<String,Double> values){
        setPropertyResponse(name, state, message, PROP_TYPE.NUMBER, values);
    }
    public void error(Throwable error){
        Manager.error("Error occured", error);
    }

    public void delProperty(String name, Date timestamp, String message){
        Manager.trace("device:delProperty()");
    }


    /** Extended DeviceBase related API */

    @Override
    public int getMode(){
        String pixtype = getSwitchItemOn(PIXEL_TYPE);
        String bits = getSwitchItemOn(BIT_DEPTH);
        // 0 while no bit depth is defined or on.
        if (bits == null)
            return 0;
        // Throws NumberFormatException if the bit depth item that is on is not a number.
        int bdepth = Integer.parseInt(bits);
        // GRAY gives -1 and RGB +1, and any other pixel type, BW or none included, also gives -1.
        // For example, RGB with 8 on gives 8, GRAY with 16 on gives -16, and BW with 1 on gives
        // -1.
        int sign = (PT_GRAY.equals(pixtype)) ? -1 : ((PT_RGB.equals(pixtype)) ? (1) : -1);

        int mode = sign * bdepth ;
        Manager.trace(String.format("getMode()->%s  pixel_type on = %s",mode, pixtype));
        return mode;
    }
    
    @Override
    public void setMode(int mode) {
        Manager.trace("setMode(" + mode + ")");
        // The magnitude selects the bit depth item and the sign the pixel type: -8 gives items 8
        // and GRAY, 16 gives 16 and RGB, and 1 or -1 gives 1 and BW.
        String bits = String.valueOf(Math.abs(mode));
        String pixelType  = (mode > 1) ? (PT_RGB) : ((Math.abs(mode) == 1) ? (PT_BW) : (PT_GRAY));
        Map<String,Boolean> bitsMap = new HashMap<>();
        bitsMap.put(bits, true);
        exec.submit(new SetTask(new SetPropertyData(BIT_DEPTH, State.Idle, null, PROP_TYPE.SWITCH, bitsMap)));
        // The queued SetPropertyData already holds its own copy, so clearing the map for the pixel
        // type leaves the first request unchanged; bit depth is queued before pixel type.
        bitsMap.clear();
        bitsMap.put(pixelType, true);
        exec.submit(new SetTask(new SetPropertyData(PIXEL_TYPE, State.Idle, null, PROP_TYPE.SWITCH, bitsMap)));
    }

    @Override
    public List<Integer> getSupportedModes(){
        List<Integer> retval = new ArrayList<>();
        List<String> pixelTypes = getItemNames(PIXEL_TYPE);
        List<String> bitTypes = getItemNames(BIT_DEPTH);

        // The list stays empty while either property is undefined; modes follow the order of the
        // bit depth items.
        if (bitTypes!=null && pixelTypes!=null) {
            for (String itemBit : bitTypes) {
                //BW are special case where RGB may occur, only bit depths are preconfigured in INDI
                if (itemBit.equals("1")) {
                    retval.add(BLACK_AND_WHITE); //BW mode
                }
                else {
                    // Bit depths other than 1, 8 and 16 add no mode. Depths 8 and 16 add a gray or
                    // RGB mode only if that pixel type item exists.
                    if ("8".equals(itemBit)) {
                        if (pixelTypes.contains(PT_GRAY)) {
                            retval.add(GRAY_8);
                        }
                        if (pixelTypes.contains(PT_RGB)) {
                            retval.add(RGB_8);
                        }
                    } else if ("16".equals(itemBit)) {
                        if (pixelTypes.contains(PT_GRAY)) {
                            retval.add(GRAY_16);
                        }
                        if (pixelTypes.contains(PT_RGB)) {
                            retval.add(RGB_16);
                        }
                    }
                }
            }
        }
        Manager.trace(String.format("getSupportedModes() -> %s | pix_type = %s | bit_depth = %s", retval.toString(), pixelTypes, bitTypes));
        return retval;
    }


    @Override
    public int getResolution() {
        // When a preset other than CUSTOM is on, its item name is the value, e.g. item 600 gives
        // 600. A non-numeric name throws NumberFormatException.
        String propVal = getSwitchItemOn(RESOLUTION_PRESETS);
        // When no preset is on, or CUSTOM is on, the RESOLUTION number is used, rounded, e.g.
        // 299.6 gives 300; 0 while RESOLUTION is not defined.
        if (propVal == null || propVal.equals(RESOLUTION_CUSTOM)) {
            DefNumber res = getNumberProp(RESOLUTION, RESOLUTION);
            return res == null ? 0 : (int)Math.round(res.value);
        }
        else
            return Integer.parseInt(propVal);
    }

    @Override
    public void setResolution(int res) {
        String value = String.valueOf(res);
        Manager.trace("setResolution(" + value + ")");
        // Only the RESOLUTION number is sent, after IndiPropertyValues confirms the range.
        // RESOLUTION_PRESETS is left as it is, so getResolution shows the new value only while no
        // preset, or CUSTOM, is on.
        if (isInRange(RESOLUTION, RESOLUTION, Double.valueOf(res))){
            Map<String,Double> resMap = new HashMap<>();
            resMap.put(RESOLUTION, Double.valueOf(res));
            exec.submit(new SetTask(new SetPropertyData(RESOLUTION, State.Idle, null, PROP_TYPE.NUMBER, resMap)));
        }
        else{
            Manager.warning("resolution " + value + " is not supported");
        }
    }

    @Override
    public List<Integer> getSupportedResolutions() {
        // Returns null while RESOLUTION_PRESETS is undefined. Otherwise every item except CUSTOM
        // is parsed and sorted ascending, e.g. items 300, CUSTOM, 150 give [150, 300].
        List<String> resolutions = getItemNames(RESOLUTION_PRESETS);
        if (resolutions != null) {
           List<Integer> res = new LinkedList<>();
           for (String e : resolutions){
               if (!RESOLUTION_CUSTOM.equals(e))
                   res.add(Integer.parseInt(e));
           }
           Collections.sort(res);
            return res;
        }
        else
            return null;
    }

    @Override
    public void setFrame(int x, int y, int w, int h) {
        // The four SCAN_AREA items are sent as doubles in one NUMBER vector; no range check is
        // made here.
        Map<String,Double> map = new HashMap<>();
        map.put(SA_LEFT, (double) x);
        map.put(SA_TOP, (double) y);
        map.put(SA_WIDTH, (double) w);
        map.put(SA_HEIGHT, (double) h);
        exec.submit(new SetTask(new SetPropertyData(SCAN_AREA, State.Idle, null, PROP_TYPE.NUMBER, map)));
    }

    @Override
    public void cancelTransfer() {
        // Sent directly instead of through exec, so it is not queued behind the scan task. The
        // reply reaches MultiScanTask, whose matchProperty accepts SCAN replies in any state.
        Map<String,Boolean> command = new HashMap<>();
        command.put(CANCEL, true);
        setProperty(SCAN, PROP_TYPE.SWITCH, command);
    }

    @Override
    public int getFlatbedFunctionalUnit() {
        // Unit numbers are 1-based positions in the FUNCTIONAL_UNIT item list, e.g. items FEEDER,
        // FLATBED make flatbed 2 and feeder 1. The result is -1 when the item or the property is
        // absent.
        List<String> propVal = getItemNames(FUNCTIONAL_UNIT);
        if (propVal!=null) {
           for (int i=0; i<propVal.size(); i++) {
               if (propVal.get(i).equals(FU_FLATBED)){
                   return i+1;
               }
           }
        }
       return -1;
    }

    @Override
    public int getFeederFunctionalUnit() {
        // Uses the same 1-based numbering as getFlatbedFunctionalUnit.
        List<String> propVal = getItemNames(FUNCTIONAL_UNIT);
        if (propVal!=null){
            for (int i=0; i<propVal.size(); i++){
                if (propVal.get(i).equals(FU_FEEDER)){
                    return i+1;
                }
            }
        }
        return -1;
    }


    @Override
    public void setProperty(int type, Object value) throws Exception {

    }

    @Override
    public boolean isDuplexSupported(){
        // Supported means only that a DUPLEX property has been defined.
        return properties.get(DUPLEX)!=null;
    }

    @Override
    public boolean isDuplexEnabled(){
       // Returns false while DUPLEX is undefined or no item is on.
       return (DUP_ENABLE.equals(getSwitchItemOn(DUPLEX)));
    }

    @Override
    public void setDuplexEnabled(boolean enabled){
        Map<String,Boolean> map = new HashMap();
        // Only the chosen item is sent, as true; the other item is left out of the vector.
        map.put(enabled ? (DUP_ENABLE) : (DUP_DISABLE), true);
        exec.submit(new SetTask(new SetPropertyData(DUPLEX, State.Idle, null, PROP_TYPE.SWITCH, map)));
    }

    @Override
    public int getFunctionalUnit() {
        // Maps the item that is on back to its 1-based position. With no item on, or no
        // FUNCTIONAL_UNIT property, the base class value is returned.
        String FU = getSwitchItemOn(FUNCTIONAL_UNIT);
        Manager.trace("getFunctionalUnit() -> " + FU);
        List<String> propVal = getItemNames(FUNCTIONAL_UNIT);
        if (propVal!=null){
            for (int i=0; i<propVal.size(); i++){
                if (propVal.get(i).equals(FU)){
                    return i+1;
                }
            }
        }
        return super.getFunctionalUnit();
    }

    @Override
    public void setFunctionalUnit(int i) {
        Manager.trace("setFunctionalUnit(" + i + ")");
        // 0 sends nothing, and a value that is neither the flatbed nor the feeder number sends
        // nothing either, yet both still reach super.setFunctionalUnit.
        if (i != 0){
            Map<String,Boolean> unitMap = new HashMap<>();
            String FU = null;
            if (i == getFlatbedFunctionalUnit())
                FU = FU_FLATBED;
            else if (i == getFeederFunctionalUnit())
                FU = FU_FEEDER;
            if (FU != null){
                unitMap.put(FU, true);
                exec.submit(new SetTask(new SetPropertyData(FUNCTIONAL_UNIT, State.Idle, null, PROP_TYPE.SWITCH, unitMap)));
            }

        }
        super.setFunctionalUnit(i);
    }

    /** Internal set property classes. */
    class SetPropertyData {
        /**
         * Carries one outgoing request or one incoming reply. State and message matter only for
         * replies, which is why the setters pass State.Idle and null.
         */
        String pname;
        State state;
        String message;
        PROP_TYPE type;
        Map<String,?> values;

        public SetPropertyData(String pname, State state, String message, PROP_TYPE type, Map<String, ?> values){
            this.pname = pname;
            this.state = state;
            this.message = message;
            this.type = type;

            // values is copied with HashMap.clone, so the caller's map must be a HashMap or a
            // subclass of it, else the cast throws ClassCastException. For LIGHT and BLOB, values
            // stays null.
            switch (type) {
                case TEXT:
                    this.values = (HashMap<String, String>)((HashMap<String, String>) values).clone();
                    break;
                case SWITCH:
                    this.values = (HashMap<String, Boolean>)((HashMap<String, Boolean>) values).clone();
                    break;
                case NUMBER:
                    this.values = (HashMap<String, Double>)((HashMap<String, Double>) values).clone();
                    break;
            }
        }

        @Override
        public String toString() {
            return "SetPropertyData [pname=" + pname +
                    ", state=" + state +
                    ", type=" + type +
                    ", values=" + values +
                    "]";
        }
    }

    /**
     * Sends one property change, then keeps its worker until a non-Busy reply arrives or the
     * timeout passes.
     */
    class SetTask implements Runnable, SetPropertyTask {
        SetPropertyData data;
        /**
         * Hands replies from ResponseSetTask to run; being synchronous, an offer succeeds only
         * while run is polling.
         */
        SynchronousQueue<SetPropertyData> sq;
        /**
         * Carries a Boolean back to offerAndWait; true lets the offered reply be stored locally.
         */
        SynchronousQueue<Boolean> responseSynQueue;

        public SetTask(SetPropertyData data) {
            this.data = data;
            sq = new SynchronousQueue<>(true);
            responseSynQueue = new SynchronousQueue<>(true);
        }

        @Override
        public void run() {
            // Registered before sending, so a fast reply already finds this task in
            // currentSetTask.
            currentSetTask = this;
            Manager.trace("Set task ... task=" + currentSetTask + " data=" + data.toString());
            setProperty(data.pname, data.type , data.values);
            try {
                SetPropertyData recData;
                // A Busy response keeps the task waiting; an Ok or Alert response ends it, and so
                // does no response within the configured timeout, so later tasks still run.
                do {
                    // Each Busy reply starts a new wait, so the total wait can exceed one timeout.
                    recData = sq.poll(Configuration.getTimeout(), TimeUnit.MILLISECONDS);

                    Manager.trace("Set task received data=" + recData);
                    if (recData == null) {
                        Manager.warning("No response to " + data.pname + " within the timeout");
                        break;
                    }
                    else if (recData.state != State.Busy) {
                        break;
                    }

                }
                while (true);
            } catch (InterruptedException ex) {
                Manager.warning("Poll " + data.pname + " interrupted");
            } finally {
                // Cleared in finally, so replies stop being routed here even after an
                // interruption.
                currentSetTask = null;
            }
            Manager.trace("Set task end data=" + data.toString());
        }

        /** Offers received data and waits for the confirmation of the set worker */
        public boolean offerAndWait(SetPropertyData spd) {
            Boolean retval = null;
            Manager.trace("offer&wait data=" + spd);

            try {
                // Both waits use the configured timeout. The method returns false if run does not
                // take the reply in time, if no Boolean arrives, or on interruption.
                if (sq.offer(spd, Configuration.getTimeout(), TimeUnit.MILLISECONDS)) {
                    retval = responseSynQueue.poll(Configuration.getTimeout(), TimeUnit.MILLISECONDS);
                    Manager.trace("o&w after poll from RSQ " + retval);
                    if (retval!=null && retval == true) {
                        setLocalProperty(spd);
                    }
                }

            } catch (InterruptedException ex) {
                Manager.error("Offer " + data.pname + " interrupted");
            }
            return (retval==null) ? (false) : (retval);
        }
        /** Offers received data so that the waiting set task can finish */
        public void offerToFinish(SetPropertyData spd) {
            Manager.trace("offer data=" + spd);

            try {
                // Waits up to the timeout for run to be polling. If run has already left its loop,
                // the reply is dropped with a warning, though ResponseSetTask has already stored
                // it locally.
                if (sq.offer(spd, Configuration.getTimeout(), TimeUnit.MILLISECONDS)) {
                } else {
                    Manager.warning("Offer " + data.pname + " has been not accepted by set worker");
                }
            } catch (InterruptedException ex) {
                Manager.error("Offer " + data.pname + " interrupted");
            }
        }

        /**
         * Returns true for the same property name, in any state.
         *Used for checking whether set-task is a destination for given property
         */
        public boolean matchProperty(SetPropertyData recData) {
            // Busy responses keep the SetTask waiting; Ok and Alert finish it.
            return data.pname.equals(recData.pname);
        }
    }

    /**
     * Handles one reply on respExec; each set*Vector callback creates its own instance.
     */
    class ResponseSetTask implements Runnable {
        SetPropertyData data;

        public ResponseSetTask(SetPropertyData sdt) {
            data = sdt;
        }
        /**
         *Sets the property locally and passes the data to the current set-task if it is looking for them.
         *Set-task finishes with first set-vector row (each for particual property) with Ok state.
         */
        @Override
        public void run() {
            Manager.trace("ResponseSetTask ... setLocalProperty=" + data);

            setLocalProperty(data);
            // Read once: the task may clear the field at any moment.
            SetPropertyTask task = currentSetTask;
            if (task != null) {
                if (task.matchProperty(data)){
                    task.offerToFinish(data);
                }
            }
        }
    }


    /**
     * Implements SetPropertyTask so ResponseSetTask can route SCAN, URL and PROGRESS replies to it
     * while it is currentSetTask.
     */
    class MultiScanTask implements Callable<List<String>>, SetPropertyTask {
        /** Replies wait here until the scan loop takes them, even while a listener runs. */
        private BlockingQueue<SetPropertyData> sq = new LinkedBlockingQueue<>();
        private int pages;
        /**
         * When set, each file name is also added here as soon as its URL arrives; the default
         * constructor leaves it null.
         */
        private BlockingQueue<String> resultQueue;

        public MultiScanTask() {
            pages = 0;
            resultQueue = null;
        }

        public MultiScanTask(int pages, BlockingQueue<String> resultQueue) {
            this();
            this.pages = pages;
            this.resultQueue = resultQueue;
        }

        public List<String> call() throws Exception{
            // Registered before SCAN is turned on, so early replies are routed here.
            currentSetTask = this;
            final List<String> retval = new ArrayList<String>();
            String fileName;

            boolean loop = true;

            Manager.debug("ScanTask ...");
            setProperty(SCAN, PROP_TYPE.SWITCH, SCAN_ON);
            try {
                do {
                    // A timed-out poll returns null and the loop polls again, so only a SCAN Ok or
                    // Alert reply, or an exception, ends the scan; each page's URL is handled as
                    // it arrives.
                    SetPropertyData resp = sq.poll(Configuration.getTimeout(), TimeUnit.MILLISECONDS);
                    Manager.trace("Scan task received data=" + resp);
                    if (resp!= null) {
                        if (resp.pname.equals(SCAN)) {
                            switch (resp.state) {
                                case Alert:
                                    // Alert reports failure with reason 1 and the device's
                                    // message.
                                    fireTransferFailed(1, resp.message);
                                    loop=false;
                                    break;
                                case Ok:
                                    //To finish task
                                    loop=false;
                                    break;
                                default:
                                    break;
                            }
                        } else if (resp.pname.equals(URL)) {
                            fileName = (String)resp.values.get(URL);

                            if (fileName!=null) {
                                // Converts a file URL to a local path. A URL with another scheme
                                // makes Paths.get throw, which the Throwable handler logs and
                                // reports to the listener, and which ends the scan.
                                fileName = Paths.get(new URL(fileName).toURI()).toString();

                                if (resultQueue!=null){
                                    resultQueue.add(fileName);
                                }
                                retval.add(fileName);
                            }
                            // The listener hears of each page, and gets null when the URL item is
                            // missing.
                            fireTransferDone(fileName);
                        } else if (resp.pname.equals(PROGRESS)) {
                            // A missing PROGRESS item fails the unboxing and ends the scan through
                            // the Throwable handler. The cast to int truncates, e.g. 42.7 reports
                            // 42.
                            double progress = (Double) resp.values.get(PROGRESS);
                            fireTransferProgress(0,(int) progress, 0);
                        }
                    }
                    Manager.trace("loop ... " +loop);
                } while (loop);
            }
            catch(InterruptedException ex){
                Manager.warning("Poll SCAN interrupted");
            }
            catch (Throwable ex) {
                // Any other error, including a failed URL conversion, also ends the loop.
                StackTraceElement[] sts;
                sts = ex.getStackTrace();
                if (sts!=null) {
                    StringBuilder sb = new StringBuilder("scan loop error :" + ex.getLocalizedMessage() + "\n");

                    for (StackTraceElement ste : sts) {
                        sb.append(ste.toString()).append("\n");
                    }
                    Manager.error(sb.toString());
                }
                else{
                    ex.printStackTrace();
                }
                // The listener hears of the failure instead of waiting for a page.
                fireTransferFailed(-1, ex.toString());

            } finally {
                currentSetTask = null;
            }
            Manager.debug("... end of scan task");
            return retval;
        }
        /**
         * Used for offering/finishing task by threads other then set worker.
         */
        public void offerToFinish(SetPropertyData spd) {
            Manager.trace("offer recData=" + spd);

            try {
                // Unlike the synchronous queue in SetTask, this offer does not wait for call to be
                // polling. Replies that arrive after call has ended stay in sq unread.
                if (sq.offer(spd, Configuration.getTimeout(), TimeUnit.MILLISECONDS)) {
                } else {
                    Manager.debug("Offer " + spd.pname + " has been not accepted by set worker");
                }
            } catch (InterruptedException ex) {
                Manager.error("Offer " + spd.pname + " interrupted");
            }
        }

        /**
         * URL replies count only in state Ok, so Busy or Alert URL replies update local state but
         * never reach the loop. SCAN and PROGRESS replies count in every state.
         */
        public boolean matchProperty(SetPropertyData recData) {
            return ((SCAN.equals(recData.pname)) ||
                    (URL.equals(recData.pname) && recData.state == State.Ok) || (PROGRESS.equals(recData.pname)));
        }
    }
}
