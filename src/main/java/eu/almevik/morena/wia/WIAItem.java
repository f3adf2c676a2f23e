package eu.almevik.morena.wia;

import eu.almevik.morena.Manager;
import eu.almevik.morena.Scanner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 *  described the software item in a device
 * @see eu.almevik.morena.WinScanner
 */
class WIAItem implements WIAConstants {
	/**
	 * Receives fireItemPropertyChanged when a property already reported for this item comes back
	 * with a different value.
	 */
	private WIAScanner device;
	
	private String name;
	private int category, itemType;
	private List<String> itemTypeDesc;
	private Map<Integer, SupportedPropertyValues> propValues;
	private List<Integer> propList;

	/**
	 * class constructor
	 * @param device WIAScanner
	 * @param name String
	 * @param category int
	 * @param itemType int
	 */
	public WIAItem(WIAScanner device, String name, int category, int itemType) {
		this.device = device;
		this.name = name;
		this.category = category;
		this.itemType = itemType;
		// Must exist before processItemTypeFlag fills it.
		itemTypeDesc = new ArrayList<String>();
		processItemTypeFlag();
		propValues = new HashMap<Integer, SupportedPropertyValues>();
		propList = new ArrayList<Integer>();
	}
	
	/**
	 * add item property information
	 * @param id int
	 * @param label String
	 * @param writable boolean
	 * @param defaultValue int
	 * @param currentValue int
	 * @param values int[]
	 */
	public void addProperty(int id, String label, boolean writable, int defaultValue, int currentValue, int[] values) {
		// The first report of an id appends it to propList, which keeps report order. A later
		// report replaces the stored value and notifies the device only when it differs by equals.
		// So an identical re-report changes nothing, and an id never enters propList twice.
		final SupportedPropertyValues newValues = new SupportedPropertyValues(id, label, writable, defaultValue, currentValue, values);
		final SupportedPropertyValues oldValues = propValues.get(id);
		if(oldValues == null){
			propList.add(id);
			propValues.put(id, newValues);
		} else {
			if(!oldValues.equals(newValues)) {
				Manager.trace("property updated " + oldValues + "  ->  " + newValues);
				propValues.put(id, newValues);
				device.fireItemPropertyChanged(newValues);
			}
		}
	}
	
	/**
	 * add item property information
	 * @param id int
	 * @param label String
	 * @param format String
	 * @param defaultValue int
	 * @param values String[]
	 */
	public void addProperty(int id, String label, String format, int defaultValue, String[] values) {
		// Same rules as the int variant: new ids are appended, and only changed values replace the
		// old one and notify the device.
		final SupportedPropertyValues newValues = new SupportedPropertyValues(id, label, format, defaultValue, values);
		final SupportedPropertyValues oldValues = propValues.get(id);
		if(oldValues == null){
			propList.add(id);
			propValues.put(id, newValues);
		} else {
			if(!oldValues.equals(newValues)) {
				propValues.put(id, newValues);
				device.fireItemPropertyChanged(newValues);
			}
		}
	}

	/**
	 * is root item?
	 * @return boolean
	 */
	public boolean isRoot() {
		return category == WIA_CATEGORY_ROOT;
	}

	/**
	 * is feeder item?
	 * @return boolean
	 */

	public boolean isFeeder() {
		// Front and back feeder categories also count as feeder, so WIA 2 feeder lookup finds any
		// of the three.
		return category == WIA_CATEGORY_FEEDER || category == WIA_CATEGORY_FEEDER_BACK || category == WIA_CATEGORY_FEEDER_FRONT;
	}

	/**
	 * is flatbed item?
	 * @return boolean
	 */
	public boolean isFlatbed() {
		return category == WIA_CATEGORY_FLATBED;
	}

	/**
	 * return useful scan modes
	 * @return List < Integer >
	 */
	public List<Integer> getSupportedModes() {
		// Results use the mode codes of setMode: -1 BW, -8 gray, 8 color. They are always in that
		// order. Property 4103 must have been reported, or getList is called on null.
		final ArrayList<Integer> list = new ArrayList<Integer>();

		// data type property (4103): 0 = black/white, 2 = gray, 3 = color
		List<Integer> bitDepths = propValues.get(WIA_IPA_DATATYPE).getList();

		// The data type list wins. Bit depth (4104) is only consulted when it is empty, and in
		// that branch 4104 must have been reported too. For example, data types [0, 3] give [-1,
		// 8].
		if (bitDepths.size() > 0) {
			if (bitDepths.contains(WIA_DATA_THRESHOLD)) {
				list.add(Scanner.BLACK_AND_WHITE);
			}
			if (bitDepths.contains(WIA_DATA_GRAYSCALE)) {
				list.add(Scanner.GRAY_8);
			}
			if (bitDepths.contains(WIA_DATA_COLOR)) {
				list.add(Scanner.RGB_8);
			}

		} else {
			// bit depth property (4104)
			bitDepths = propValues.get(WIA_IPA_DEPTH).getList();
			if (bitDepths.contains(1)) {
				list.add(Scanner.BLACK_AND_WHITE);
			}
			if (bitDepths.contains(8)) {
				list.add(Scanner.GRAY_8);
			}
			if (bitDepths.contains(24)) {
				list.add(Scanner.RGB_8);
			}
		}
		return list;
	}	
	
	/**
	 * returns supported values
	 * @return List<Integer>
	 * @param propertyId int
	 */
	public List<Integer> getSupportedValues(int propertyId) {
		// An unreported id gives a new empty list rather than null.
		SupportedPropertyValues values = propValues.get(propertyId);
		if(values != null) {
			return values.getList();
		}
		return new ArrayList<>();
	}
	
	/**
	 * return property values
	 * @return SupportedPropertyValues
	 * @param propertyId int
	 */
	public SupportedPropertyValues getProperty(int propertyId){
		// Null for ids never reported through addProperty.
		return propValues.get(propertyId); 
	}
	
	/**
	 * returns property ids
	 * @return List<Integer>
	 */
	public List<Integer> getPropertyIds(){
		// The item's own list in first-report order, not a copy.
		return propList;
	}

	/**
	 * returns item type descriptions
	 * @return List<String>
	 */
	public List<String> getItemTypes() {
		return itemTypeDesc;
	}

	/**
	 * returns item name
	 * @return String
	 */
	public String getName() {
		return name;
	}

	/**
	 * returns item category
	 * @return int
	 */
	public int getCategory() {
		return category;
	}
	
	/**
	 * returns item type
	 * @return int
	 */
	public int getItemType() {
		return itemType;
	}

	/**
	 * @see java.lang.Object#toString()
	 */	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(64);
		sb.append("Item ").append(name).append("    of category ").append(getCategoryDescription(category));
		sb.append("   item type = " + itemTypeDesc);

		return sb.toString();
	}

	/**
	 * Used only by toString. Codes outside 1..9 read "Other".
	 */
	private String getCategoryDescription(int category) {
		switch (category) {
		case WIA_CATEGORY_FINISHED_FILE:
			return "Finished file";
		case WIA_CATEGORY_FLATBED:
			return "Flatbed";
		case WIA_CATEGORY_FEEDER:
			return "Feeder";
		case WIA_CATEGORY_FILM:
			return "Film";
		case WIA_CATEGORY_ROOT:
			return "Root";
		case WIA_CATEGORY_FOLDER:
			return "Folder";
		case WIA_CATEGORY_FEEDER_FRONT:
			return "Feeder front";
		case WIA_CATEGORY_FEEDER_BACK:
			return "Feeder back";
		case WIA_CATEGORY_AUTO:
			return "Auto";
		default:
			return "Other";
		}
	}

	/**
	 * Runs once from the constructor. Descriptions are appended in flag order, and several may
	 * apply at once.
	 */
	private void processItemTypeFlag() {

		if ((itemType & WiaItemTypeFree) > 0) {
			itemTypeDesc.add("Free");
		}
		if ((itemType & WiaItemTypeImage) > 0) {
			itemTypeDesc.add("Image");
		}
		if ((itemType & WiaItemTypeFile) > 0) {
			itemTypeDesc.add("File");
		}
		if ((itemType & WiaItemTypeFolder) > 0) {
			itemTypeDesc.add("Folder");
		}
		if ((itemType & WiaItemTypeRoot) > 0) {
			itemTypeDesc.add("Root");
		}
		if ((itemType & WiaItemTypeAnalyze) > 0) {
			itemTypeDesc.add("Analyze");
		}
		if ((itemType & WiaItemTypeAudio) > 0) {
			itemTypeDesc.add("Audio");
		}
		if ((itemType & WiaItemTypeDevice) > 0) {
			itemTypeDesc.add("Device");
		}
		if ((itemType & WiaItemTypeDeleted) > 0) {
			itemTypeDesc.add("Deleted");
		}
		if ((itemType & WiaItemTypeDisconnected) > 0) {
			itemTypeDesc.add("Disconnected");
		}
		if ((itemType & WiaItemTypeHPanorama) > 0) {
			itemTypeDesc.add("HPanorama");
		}
		if ((itemType & WiaItemTypeVPanorama) > 0) {
			itemTypeDesc.add("VPanorama");
		}
		if ((itemType & WiaItemTypeBurst) > 0) {
			itemTypeDesc.add("Burst");
		}
		if ((itemType & WiaItemTypeStorage) > 0) {
			itemTypeDesc.add("Storage");
		}
		if ((itemType & WiaItemTypeTransfer) > 0) {
			itemTypeDesc.add("Transfer");
		}
		if ((itemType & WiaItemTypeGenerated) > 0) {
			itemTypeDesc.add("Generated");
		}
		if ((itemType & WiaItemTypeHasAttachments) > 0) {
			itemTypeDesc.add("HasAttachments");
		}
		if ((itemType & WiaItemTypeVideo) > 0) {
			itemTypeDesc.add("Video");
		}
		// sign bit: the masked value is negative, so test for non-zero
		if ((itemType & WiaItemTypeRemoved) != 0) {
			itemTypeDesc.add("Removed");
		}
		if ((itemType & WiaItemTypeDocument) > 0) {
			itemTypeDesc.add("Document");
		}
		if ((itemType & WiaItemTypeProgrammableDataSource) > 0) {
			itemTypeDesc.add("ProgrammableDataSource");
		}
	}

}
