package eu.almevik.morena.wia;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Manager;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.TransferDoneListener;
import eu.almevik.morena.TransferListener;
import eu.almevik.morena.WinScanner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * WIA scanner specific methods
 * @see eu.almevik.morena.WinScanner
 */
public class WIAScanner extends WIADevice implements WinScanner, WIAConstants, Runnable {
	
	// resolution x/y, data type, bit depth, brightness, contrast
	private static final int[] BASIC_PROPERTIES = new int[]{WIA_IPS_XRES, WIA_IPS_YRES, WIA_IPA_DATATYPE, WIA_IPA_DEPTH, WIA_IPS_BRIGHTNESS, WIA_IPS_CONTRAST};

	// scan settings
	private int bitDepth = RGB_8;
	private int resolution = 50;
	/**
	 * -1 means not set. In that case the matching frame property is left out of the transfer.
	 */
	private int x = -1;
	private int y = -1;
	private int width = -1;
	private int height = -1;
	private int brightness = 0;
	private int contrast = 0;

	// device capabilities	
	private int handlingCapab;
	private int handlingSelect;
	private int duplex;
	private int pgcount = 0;

	private List<Integer> extPropList;
	private List<DevicePropertyChangeListener> propChangeListeners;

	// property ids passed to the native transfer
	private int[] scanProps;

	private native long _initialize(String deviceUID) throws Exception;

	private native void _transfer(long handle, boolean nativeUIEnabled, int itemIndex, boolean notify, int[] customProps) throws MorenaException;
	
	private native void _transfer(long handle, boolean nativeUIEnabled, int itemIndex, boolean notify) throws MorenaException;
	
	private native void _cancelTransfer(long handle);
	
	private native void _setProperty(long handle, int itemIndex, int id, int value) throws MorenaException;
	
	private native void _setProperty(long handle, int itemIndex, int id, String value) throws MorenaException;
	

	/**
	 * Class constructor, initializes the device unless initialization is delayed
	 * 
	 * @param scannerName
	 *            User scanner information shown in scanning dialog
	 * @param scannerUID
	 *            Scanner identification to open scanner through native code
	 */
	WIAScanner(String scannerName, String scannerUID) {
		super(scannerName, scannerUID);
		// An init failure is logged, not thrown, and leaves handle at 0. startTransfer with native
		// UI then opens the device lazily.
		if (!Configuration.isInitModeDelayed()) {
			try {
				init();
			} catch (Exception e) {
				Manager.error("Error while initializing scanner: " + scannerName, e);
			}
		}
		extPropList = new ArrayList<>();
		propChangeListeners = new ArrayList<>();
	}

	/**
	 * add item information
	 * 
	 * @param itemName
	 *            Device item software name
	 * @param category
	 *            and int item category 
	 * @param itemType
	 *            and int item type
	 */
	@SuppressWarnings("unused")
	protected void addItem(String itemName, int category, int itemType) {
		// Only the first root item is kept. A repeat of name, category and type is ignored, so
		// repeated native reports do not shift the indexes used by addItemProperty.
		WIAItem item = new WIAItem(this, itemName, category, itemType);
		if (item.isRoot()) {
			if (root == null) {
				root = item;
				Manager.debug("Adding root item : " + itemName + "  category " + category + "  itemType " + Integer.toHexString(itemType));
			}
		} else {
			boolean exists = false;
			for (WIAItem i : items) {
				if (itemName.equals(i.getName()) && category == i.getCategory() && itemType == i.getItemType()) {
					exists = true;
				}
			}
			if (!exists) {
				items.add(item);
				Manager.debug("Adding item : " + itemName + "  category " + category + "  itemType " + Integer.toHexString(itemType));
			}
		}
		Manager.debug("item reported " + itemName + " type = " + item.getItemTypes());
	}

	/**
	 * add item property information
	 * @param itemIndex int
	 * @param id int propertyId
	 * @param label String
	 * @param writable boolean
	 * @param defaultValue int
	 * @param currentValue int
	 * @param values  int[]
	 */
	@SuppressWarnings("unused")
	protected void addItemProperty(int itemIndex, int id, String label, boolean writable, int defaultValue, int currentValue, int[] values) {

		// A negative index targets the root item, which must already have been added.
		if (itemIndex >= 0) {
			items.get(itemIndex).addProperty(id, label, writable, defaultValue, currentValue, values);
		} else {
			root.addProperty(id, label, writable, defaultValue, currentValue, values);
		}
	}
	
	/**
	 * add item property information
	 * @param itemIndex int
	 * @param id int propertyId
	 * @param label String
	 * @param format String
	 * @param defaultValue int
	 * @param values  String[]
	 */
	@SuppressWarnings("unused")
	protected void addItemProperty(int itemIndex, int id, String label, String format, int defaultValue, String[] values) {

		if (itemIndex >= 0) {
			items.get(itemIndex).addProperty(id, label, format, defaultValue, values);
		} else {
			root.addProperty(id, label, format, defaultValue, values);
		}
	}

	/**
	 * call native transfer method with scan properties settings
	 */
	protected void transfer() {
		try {
			// In delayed property-set mode no property list is passed. Otherwise scanProps goes
			// along. Progress notification is requested only when the listener is a
			// TransferListener.
			if(Configuration.isPropSetModeDelayed()){
				_transfer(handle, Configuration.isNativeUIEnabled(), functionalUnit, transferDoneListener instanceof TransferListener);
	        } else {
	        	_transfer(handle, Configuration.isNativeUIEnabled(), functionalUnit, transferDoneListener instanceof TransferListener, scanProps);
	        }
		} catch (MorenaException e) {
			transferDoneListener.transferFailed(e.getErrorCode(), e.getMessage());
		} catch (Throwable e) {
			transferDoneListener.transferFailed(-1, e.toString());
		}
	}

	/**
	 * Thread running <code> _transfer </code> method
	 */
	@Override
	public void run() {
		transfer();
	}

	/**
	 * Calls transfer on a different thread
	 * @see eu.almevik.morena.Device#startTransfer(TransferDoneListener, int)
	 */
	@Override
	public void startTransfer(TransferDoneListener listener, int itemIndex) throws Exception {

		super.startTransfer(listener, itemIndex);

		// With native UI no properties are sent and the device is opened if needed. Otherwise the
		// basic ids, the set frame ids and the extra ids are sent.
		List<Integer> propIds = new ArrayList<>(20);
		if (Configuration.isNativeUIEnabled()) {
			scanProps = new int[0];
			if(handle == 0){
				init();
			}
		} else {
			for(int id : BASIC_PROPERTIES){
				propIds.add(id);
			}
			// frame position and extent
			if (x != -1) {
				propIds.add(WIA_IPS_XPOS);
			}
			if (y != -1) {
				propIds.add(WIA_IPS_YPOS);
			}
			if (width != -1) {
				propIds.add(WIA_IPS_XEXTENT);
			}
			if (height != -1) {
				propIds.add(WIA_IPS_YEXTENT);
			}
			
			propIds.addAll(extPropList);
			
			ArrayList<Integer> filteredList = new ArrayList<>(propIds.size());
			// WIA 1 checks properties against the first item whatever itemIndex is.
			WIAItem device = (WIAManager.getVersion() == 1) ? items.get(0) : items.get(itemIndex);
			for(int id : propIds){
				SupportedPropertyValues property = device.getProperty(id);
				// When writability is checked, unreported and read-only ids are dropped. When it
				// is not, every id is sent.
				if(Configuration.checkWriteable() && (property == null || !property.isWritable())) continue;
				filteredList.add(id);
			}
			scanProps = new int[filteredList.size()];
			int i=0;
			for(int id : filteredList){
				scanProps[i++] = id;
			}
		}
		Manager.trace("Properties "+ Arrays.toString(scanProps));
		// Returns at once. The outcome arrives through the listener from the new thread.
		new Thread(this).start();
	}

	/**
	 * set bitmap depth: 
	 * 	   -1 ... BW ( one bit black and white )
	 * 	   -8 ... GRAY  ( eight bits gray )
	 *   	+8 ... RGB   ( three eight bit color channels )
	 * @param bitDepth int bit depth
	 * @see eu.almevik.morena.WinScanner#setMode(int)
	 */
	@Override
	public void setMode(int bitDepth) {
		this.bitDepth = bitDepth;
	}

	/**
	 * returns current scanner mode
	 * @see eu.almevik.morena.WinScanner#getMode()
	 */
	@Override
	public int getMode() {
		return bitDepth;
	}

	/**
	 * returns supported values for the PROPID_DATATYPE and  PROPID_BITDEPTH properties
	 * @see eu.almevik.morena.WinScanner#getSupportedModes()
	 */
	@Override
	public List<Integer> getSupportedModes() {
		return getCurrentItem() != null ? getCurrentItem().getSupportedModes() : new ArrayList<>();
	}

	/**
	 * set scanning resolution
	 * @see eu.almevik.morena.WinScanner#setResolution(int)
	 */
	@Override
	public void setResolution(int resolution) {
		this.resolution = resolution;
	}

	/**
	 * returns current resolution
	 * @see eu.almevik.morena.WinScanner#getResolution()
	 */
	@Override
	public int getResolution() {
		return resolution;
	}

	/**
	 * returns supported values of the PROPID_HORIZONTALRESOLUTION property
	 * @see eu.almevik.morena.WinScanner#getSupportedResolutions()
	 */
	@Override
	public List<Integer> getSupportedResolutions() {
		return getCurrentItem() != null ? getCurrentItem().getSupportedValues(WIA_IPS_XRES) : new ArrayList<>();
	}

	/**
	 * set image x and y coordinates and size
	 * @see eu.almevik.morena.WinScanner#setFrame(int, int, int, int)
	 */	
	@Override
	public void setFrame(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	@Override
	public void cancelTransfer() {
		_cancelTransfer(handle);
	}

	@Override
	public int getFlatbedFunctionalUnit() {
		// WIA 1 gives fixed unit 2 when capability bit 2 is set. WIA 2 gives the index of the
		// first flatbed item. -1 when none.
		if (WIAManager.getVersion() == 1 && ((handlingCapab & WIA_HANDLING_CAPABILITY_FLAT) > 0)) {
			return 2;
		} else if (WIAManager.getVersion() == 2) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).isFlatbed()) {
					return i;
				}
			}
		}
		return -1;

	}

	@Override
	public int getFeederFunctionalUnit() {
		// WIA 1 gives fixed unit 1 when capability bit 1 is set. WIA 2 gives the index of the
		// first feeder item. -1 when none.
		if (WIAManager.getVersion() == 1 && ((handlingCapab & WIA_HANDLING_CAPABILITY_FEED) > 0)) {
			return 1;
		} else if (WIAManager.getVersion() == 2) {
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).isFeeder()) {
					return i;
				}
			}
		}
		return -1;
	}

	@Override
	public boolean isDuplexSupported() {
		return (handlingCapab & WIA_HANDLING_CAPABILITY_DUP) > 0;
	}

	@Override
	public boolean isDuplexEnabled() {
		return duplex != 0;
	}

	@Override
	public void setDuplexEnabled(boolean enable) {
		duplex = enable ? 1 : 0;
	}

	@Override
	public int getBrightness() {
		return brightness;
	}

	@Override
	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	@Override
	public int getContrast() {
		return contrast;
	}

	@Override
	public void setContrast(int contrast) {
		this.contrast = contrast;
	}

	public int getHandlingCapab() {
		return handlingCapab;
	}

	public int getHandlingSelect() {
		return handlingSelect;
	}

	public int getPgcount() {
		return pgcount;
	}

	public void setPgcount(int pgcount) {
		this.pgcount = pgcount;
	}

	@Override
	public SupportedPropertyValues getPropertyValues(int propertyId) {
		return getCurrentItem() != null ? getCurrentItem().getProperty(propertyId) : null;
	}

	@Override
	public void setPropertyValue(int propertyId, int value) {
		try {
			setProperty(propertyId, Integer.valueOf(value));
		} catch (MorenaException e) {
			Manager.error("Error while setting property " + propertyId + " to " + value, e);
		}
	}

	private WIAItem getCurrentItem() {
		// On WIA 1 with feeder capability, properties always come from item 0. The result is null
		// when the unit is beyond the item list.
		final int functionalUnit = (WIAManager.getVersion() == 1 && ((handlingCapab & WIA_HANDLING_CAPABILITY_FEED) > 0)) ? 0 : this.functionalUnit;
		return items.size() > functionalUnit ? items.get(functionalUnit) : null;
	}
	
	/**
	 * initialize device settings
	 */
	@Override
	public void init() throws Exception{
		// Only opening the handle is synchronized, so concurrent calls open the device once.
		synchronized (this) {
			if(!isInitialized()){
				handle = _initialize(UID);
			}
		}
		if (functionalUnit >= 0 && functionalUnit < items.size()) {
			WIAItem item = items.get(functionalUnit);
			
			// bit depth property
			SupportedPropertyValues prop = item.getProperty(WIA_IPA_DEPTH);
			if (prop != null && !prop.isNone()) {
				int pv = prop.isCurrentValueSet() ? prop.getCurrentValue() : prop.getDefaultValue();
						// Maps reported bit depth 1, 8 and 24 to modes -1, -8 and 8. Any other
						// depth falls back to color (8).
						switch (pv) {
						case 1:
							bitDepth = BLACK_AND_WHITE;
							break;
						case 8:
							bitDepth = GRAY_8;
							break;
						case 24:
							bitDepth = RGB_8;
							break;
						default:
							bitDepth = RGB_8;
				}
			}

			// horizontal resolution property
			prop = item.getProperty(WIA_IPS_XRES);
			if (prop != null && !prop.isNone()) {
				resolution = prop.isCurrentValueSet() ? prop.getCurrentValue() : prop.getDefaultValue();
			}
		} else {
			// Logged only. The scanner is still marked available below.
			WIAManager.error("WIAScanner<init> wrong default FU " + functionalUnit + " > "+ items.size());
		}
		this.available = true;
	}
	
	/**
	 * returns true when the native device handle is open
	 */
	public boolean isInitialized() {
		return handle != 0;
	}
	
	@Override
	public void setProperty(int id, Object value) throws MorenaException {
		// Values that are neither Integer nor String are ignored.
		if (value instanceof Integer) {
			_setProperty(handle, functionalUnit, id, ((Integer) value).intValue());
		} else if (value instanceof String) {
			_setProperty(handle, functionalUnit, id, (String) value);
		}
	}
	
	public void fireItemPropertyChanged(SupportedPropertyValues property) {
		for (DevicePropertyChangeListener  listener : propChangeListeners){
			listener.itemPropertyChanged(property);
		}
	}

	 public void addDevicePropertyChangeListener(DevicePropertyChangeListener  listener){
		 // Adding the same listener twice keeps one entry, so it is notified once per change.
		 if(!propChangeListeners.contains(listener)){
			 propChangeListeners.add(listener);
		 }
	 }

	 public void removeDevicePropertyChangeListener(DevicePropertyChangeListener listener){
		 propChangeListeners.remove(listener);
	 }
}
