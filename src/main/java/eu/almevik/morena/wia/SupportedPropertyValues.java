/*
 * Holds one WIA property's id, access and type flags, and its array of allowed values, and answers
 * questions about it: whether it is a list, a range or a flag, what its default, bounds and step
 * are, and whether a value is allowed. The int array follows the layouts in WIAConstants. A list
 * is count, nominal, then the values. A range is min, nominal, max, step. A flag is nominal, then
 * the allowed bits. Each type test needs both its flag bit and enough array entries, and the
 * getters run those tests before indexing, so a short array falls back to the defaults. print and
 * toString render the property as text.
 */
package eu.almevik.morena.wia;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

public class SupportedPropertyValues implements WIAConstants {
	
	private int propId;
	private String desc;
	private int propertyFlag;
	private boolean isCurrentValueSet;
	private int currentValue;
	private String currentSValue;
	private int[] values;
	private String[] svalues;
	
	/**
	 * Keeps the raw values array as given. When no current value is marked as set, the current
	 * value and each list entry get a text form from getPropertyValueDesc; otherwise svalues
	 * becomes an empty array. A non-list property with no set current value keeps svalues null.
	 */
	public SupportedPropertyValues(int propId, String desc, boolean isCurrentValueSet,
			int currentValue, int propertyFlag, int[] values) {
		this.propId = propId;
		this.desc = desc;
		this.isCurrentValueSet = isCurrentValueSet;
		this.currentValue = currentValue;
		this.propertyFlag = propertyFlag;
		// Any exception or error thrown while deriving the text forms is printed and then dropped,
		// so the object is still built with whatever fields were assigned before the throw.
		try {
		
		this.values = values;
		if (isCurrentValueSet) {
			this.svalues= new String[0];
		} else {
			this.currentSValue = getPropertyValueDesc(currentValue);
			if (isList()) {
				svalues= new String[values.length - WIA_LIST_VALUES];
				for(int i=WIA_LIST_VALUES; i<values.length; i++) {
					svalues[i-WIA_LIST_VALUES] = getPropertyValueDesc(values[i]);
				}
			}
		}
		
		} catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	/**
	 * This constructor is for a string-valued property. values is an empty array, so every type
	 * test is false, getList is empty, getDefaultValue is 0, and the bounds are Integer.MIN_VALUE
	 * and Integer.MAX_VALUE. isCurrentValueSet stays false.
	 */
	public SupportedPropertyValues(int propId, String desc, String currentSValue,
				int propertyFlag, String[] SValues)
	{
		this.propId = propId;
		this.desc = desc;
		this.currentSValue = currentSValue;
		this.propertyFlag = propertyFlag;
		this.values = new int[0];
		this.svalues = SValues;
	}
	
	
	/**
	 * desc and the allowed string values are not compared; the current string value is, so a
	 * string property whose value changed is no longer equal.
	 */
	public boolean equals(Object that) {
		if (that==null) return false;
		if (this==that) return true;
		if (!(that instanceof SupportedPropertyValues)) return false;
		SupportedPropertyValues that_ = (SupportedPropertyValues) that;
		if (this.propId!=that_.propId) return false;
		if (this.propertyFlag!=that_.propertyFlag) return false;
		// isCurrentValueSet is not part of the comparison, only the int value itself.
		if (this.currentValue!=that_.currentValue) return false;
		if (!Objects.equals(this.currentSValue, that_.currentSValue)) return false;
		if (!Arrays.equals(this.values, that_.values)) return false;
		return true;
	}

	public int hashCode() {
		// values is hashed by its content, as equals compares it.
		return Objects.hash(propId,propertyFlag,currentValue,Arrays.hashCode(values));
	}
	
	public int getPropId() { return propId; }
	
	public List<Integer> getList() {
		Vector<Integer> v = new Vector<>();

		if (isList()) {
			for(int i=WIA_LIST_VALUES; i<values.length; i++) {
				v.add(values[i]);
			}
		} else if (isRange()) {
			// Range example: min 100, max 300 and step 100 give [100, 200, 300]. The step decides
			// every element, so max is included only when it falls on a step.
			for(int i=values[WIA_RANGE_MIN]; i<=values[WIA_RANGE_MAX]; i+=values[WIA_RANGE_STEP]) {
				v.add(i);
			}
		}
		return v;
	}
	
	/**
	 * get the default value for the property
	 * @return 0 if no default, default value otherwise
	 */
	public int getDefaultValue() {
		// Each layout keeps its nominal entry at a fixed index: 1 for a list and a range, 0 for a
		// flag.
		if (values.length>0) {
			if (isList()) {
				return values[WIA_LIST_NOM];
			} else if (isRange()) {
				return values[WIA_RANGE_NOM];
			} else if (isFlag()) {
				return values[WIA_FLAG_NOM];
			}
		} 
		return 0;
	}
	
	public boolean isCurrentValueSet() { return isCurrentValueSet;}

	/**
	 * get the current value for property
	 * @return current value, see isCurrentValueSet()
	 */
	public int getCurrentValue() { return currentValue; }
	
	/**
	 * Only the int value changes; currentSValue and svalues keep what the constructor set. From
	 * here on, print shows the number in hex and decimal instead of the text form.
	 */
	public void setCurrentValue(int value) {
		currentValue = value;
		isCurrentValueSet=true;
	}
	
	/**
	 * A list accepts only its listed entries. A range compares only against min and max, so for
	 * 100 to 300 step 100 the value 150 passes. Flags and every other kind accept any value.
	 */
	public boolean isValueValid(int value) {
		if (isList()) {
			for(int i=WIA_LIST_VALUES; i<values.length; i++) {
				if (value == values[i]) return true;
			}
			return false;
		} else if (isRange()) {
			return values[WIA_RANGE_MIN]<=value && value<=values[WIA_RANGE_MAX];
		} else if (isFlag()) {
			// flag values are not checked
		}
		return true;
	}
	
	/**
	 * Tests the given bits against the nominal entry, so values needs at least one entry whatever
	 * the property type.
	 */
	public boolean isFlagSet(int flag) {
		return (values[WIA_FLAG_NOM]&flag)>0;
	}
	
	public boolean isWritable() { return (propertyFlag&WIA_PROP_WRITE)>0;}
	/**
	 * A list needs at least one value past its two header entries, a range needs all four entries,
	 * and a flag needs both of its entries.
	 */
	public boolean isList() { return (propertyFlag&WIA_PROP_LIST)>0 && values.length>WIA_LIST_VALUES;}
	public boolean isRange() { return (propertyFlag&WIA_PROP_RANGE)>0 && values.length>WIA_RANGE_STEP;}
	public boolean isFlag() { return (propertyFlag&WIA_PROP_FLAG)>0 && values.length>WIA_FLAG_VALUES;}
	public boolean isNone() { return (propertyFlag&WIA_PROP_NONE)>0; }
	
	/**
	 * A range reads its max entry directly, and a list scans for its largest entry. Anything else
	 * reports Integer.MAX_VALUE, meaning no upper bound.
	 */
	public int getMaxValue() {
		if (isRange()) {
			return values[WIA_RANGE_MAX];
		} else if (isList()) {
			int m = Integer.MIN_VALUE;
			// The scan starts past the count and nominal header entries. The same holds for
			// getMinValue.
			for(int i=WIA_LIST_VALUES; i<values.length; i++) {
				if (m<values[i]) m = values[i];
			}
			return m;
		} else {
			return Integer.MAX_VALUE;
		}
	}
	
	/**
	 * Mirrors getMaxValue: the range min, the smallest list entry, or Integer.MIN_VALUE for no
	 * lower bound.
	 */
	public int getMinValue() {
		if (isRange()) {
			return values[WIA_RANGE_MIN];
		} else if (isList()) {
			int m = Integer.MAX_VALUE;
			for(int i=WIA_LIST_VALUES; i<values.length; i++) {
				if (m>values[i]) m = values[i];
			}
			return m;
		} else {
			return Integer.MIN_VALUE;
		}
	}
	
	/**
	 * Every non-range property reports a step of 1.
	 */
	public int getStepValue() {
		if (isRange()) {
			return values[WIA_RANGE_STEP];
		} else {
			return 1;
		}
	}

	/**
	 * svalues is null only for a non-list property built without a set current value, and is then
	 * shown as nodesc.
	 */
	public String toString() {
		
		return propId+"  "+desc +"  (" +currentValue+") " +
				Arrays.toString(values)+
				((svalues!=null ? (" {"+Arrays.toString(svalues)+"}"):" nodesc"));
	}
	
	/**
	 * Builds one fixed-width row: id, description, current value, flags in hex, access letters,
	 * then the allowed values. With a set current value of 300, the value column reads 0x12C
	 * padded, then (300). Without a set value it shows currentSValue, or 25 spaces when that is
	 * null.
	 */
	public String print() {
		StringBuilder sbRet = new StringBuilder(128);
		
		String cV = currentSValue!=null ? currentSValue: "                         ";
		if (isCurrentValueSet) {
			cV = String.format("- 0x%1$-8X (%1$d) ",currentValue);
		}
		
		sbRet
		.append(String.format("%8d - ",propId))
		.append(String.format("%-30s ",desc))
		.append(String.format("%-45s",cV))
		.append(String.format("   %05X ",propertyFlag))
		.append(String.format("%3s ",accessFlags(propertyFlag)));
		
		// A list with text names prints its numbers and nominal only when no current value is set,
		// then prints the names. A list without names prints its numbers and nominal once.
		if ( isList()) {
			if (svalues!=null && svalues.length!=0) sbRet.append("list ");
			
			if (svalues!=null && svalues.length!=0 && !isCurrentValueSet) sbRet.append(getList()).append(" (").append(values[WIA_LIST_NOM]).append(") ");
			
			if (svalues==null || svalues.length==0) {
				sbRet.append("list ").append(getList()).append(" (").append(values[WIA_LIST_NOM]).append(")");
			} else {
				sbRet.append("(").append(Arrays.toString(svalues)).append(")");
			}
		} else if (this.isRange()) {
			sbRet.append("range from ").append(values[WIA_RANGE_MIN]).append(" to ").append(values[WIA_RANGE_MAX])
			.append(" step ").append(values[WIA_RANGE_STEP]).append(" (").append(values[WIA_RANGE_NOM]).append(")");
		} else if (this.isFlag()) {
            sbRet.append("flag ").append(String.format("%08X ",values[WIA_FLAG_VALUES])).append(" (")
                 .append(values[WIA_FLAG_NOM]).append(")");
		} else if (this.isNone()) {
			sbRet.append("none");
		} else {
			// Reached when a type bit is set but values is too short for isList, isRange or
			// isFlag, so the type is printed as empty.
			if ((propertyFlag&WIA_PROP_LIST)>0) sbRet.append("list ").append("empty");
			else if ((propertyFlag&WIA_PROP_RANGE)>0) sbRet.append("range ").append("empty");
			else if ((propertyFlag&WIA_PROP_FLAG)>0) sbRet.append("flag ").append("empty");
		}
		return sbRet.toString();
	}
	
	/**
	 * Example: flags 0x10003 give CRW.
	 */
	private String accessFlags(int propFlags) {
		StringBuilder sb = new StringBuilder(8);
		if ((propFlags&WIA_PROP_CACHEABLE)>0) sb.append('C');
		if ((propFlags&WIA_PROP_READ)>0) sb.append('R');
		if ((propFlags&WIA_PROP_WRITE)>0) sb.append('W');
		return sb.toString();
	}
	
	/**
	 * Only the image format property has names; any other id gives an empty string.
	 */
	private String getPropertyValueDesc(int value) {
		switch(propId) {
		case WIA_IPA_FORMAT: return IMAGE_FORMAT.desc(value);
		}
		
		return "";
	}
}
