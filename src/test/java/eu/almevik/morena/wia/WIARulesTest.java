/*
 * Builds SupportedPropertyValues and WIAItem directly, with no device behind them. The checks show
 * how the int array a property carries is read according to its LIST, RANGE or FLAG access flag,
 * and how a WIAItem derives its supported modes. Implementing WIAConstants brings the flag,
 * category and item type names in unqualified.
 */
package eu.almevik.morena.wia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * The rules the WIA items rest on: value layouts by access flags, and modes from the data type
 * or bit depth.
 */
public class WIARulesTest implements WIAConstants {

	@Test
	public void valueLayoutsFollowTheAccessFlags() {
		// getDefaultValue reads the second entry, 100, and 200 is invalid because it is not among
		// 100, 150 and 300.
		SupportedPropertyValues list = new SupportedPropertyValues(6147, "res", true, 150,
				WIA_PROP_READ | WIA_PROP_WRITE | WIA_PROP_LIST, new int[] { 3, 100, 100, 150, 300 });
		assertEquals(Arrays.asList(100, 150, 300), list.getList());
		assertEquals(100, list.getDefaultValue());
		assertTrue(list.isValueValid(300));
		assertFalse(list.isValueValid(200));
		assertTrue(list.isWritable());
		// the count and nominal entries are no allowed values
		assertEquals(100, list.getMinValue());
		assertEquals(300, list.getMaxValue());
		// equal properties hash alike, whatever array holds their values
		SupportedPropertyValues same = new SupportedPropertyValues(6147, "res", true, 150,
				WIA_PROP_READ | WIA_PROP_WRITE | WIA_PROP_LIST, new int[] { 3, 100, 100, 150, 300 });
		// Two separately built arrays with equal contents still give equal objects with equal
		// hashes.
		assertEquals(list, same);
		assertEquals(list.hashCode(), same.hashCode());

		// With RANGE the entries are min -10, max 10 and step 5 (first, third, fourth), expanded
		// to five values; without WIA_PROP_WRITE it is not writable.
		SupportedPropertyValues range = new SupportedPropertyValues(6154, "bright", true, 0,
				WIA_PROP_READ | WIA_PROP_RANGE, new int[] { -10, 0, 10, 5 });
		assertEquals(Arrays.asList(-10, -5, 0, 5, 10), range.getList());
		assertTrue(range.isValueValid(10));
		assertFalse(range.isValueValid(11));
		assertFalse(range.isWritable());

		// With FLAG the first entry, 5, is the default; 5 has bit 4 set but not bit 2.
		SupportedPropertyValues flag = new SupportedPropertyValues(3086, "caps", true, 0,
				WIA_PROP_READ | WIA_PROP_FLAG, new int[] { 5, 7 });
		assertEquals(5, flag.getDefaultValue());
		assertTrue(flag.isFlagSet(4));
		assertFalse(flag.isFlagSet(2));

		// A two-entry LIST array is not read as a list and yields an empty list rather than
		// failing.
		SupportedPropertyValues tooShort = new SupportedPropertyValues(6147, "res", true, 0,
				WIA_PROP_LIST, new int[] { 0, 100 });
		assertFalse(tooShort.isList());
		assertTrue(tooShort.getList().isEmpty());
	}

	@Test
	public void modesComeFromTheDataTypeElseTheBitDepth() {
		// Read as a LIST: count 2, nominal 8, allowed values 8 and 24.
		int[] depths = { 2, 8, 8, 24 };
		WIAItem item = new WIAItem(null, "Flatbed", WIA_CATEGORY_FLATBED, WiaItemTypeImage);
		item.addProperty(4103, "type", true, 0, WIA_PROP_READ | WIA_PROP_LIST, new int[] { 2, 0, 0, 3 });
		item.addProperty(4104, "depth", true, 8, WIA_PROP_READ | WIA_PROP_LIST, depths);
		// The data type list, values 0 and 3, decides the modes here, giving -1 and 8.
		assertEquals(Arrays.asList(-1, 8), item.getSupportedModes());

		item = new WIAItem(null, "Feeder", WIA_CATEGORY_FEEDER, WiaItemTypeImage);
		// The data type has no list here, so the modes come from the bit depths: 8 and 24 give -8
		// and 8.
		item.addProperty(4103, "type", true, 3, WIA_PROP_READ | WIA_PROP_NONE, new int[0]);
		item.addProperty(4104, "depth", true, 8, WIA_PROP_READ | WIA_PROP_LIST, depths);
		assertEquals(Arrays.asList(-8, 8), item.getSupportedModes());
	}
}
