package eu.quavobex.indi;

import static eu.quavobex.indi.HexagesimalFormat.format;
import static eu.quavobex.indi.HexagesimalFormat.parse;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HexagesimalFormatTest {

	@Test
	public void parsesAndFormatsSexagesimalValues() {
		// 12 + 30/60 + 36/3600 = 12 + 0.5 + 0.01 = 12.51.
		assertEquals(12.51, parse("12:30:36"), 1e-12);
		assertEquals("12:30:36", format(parse("12:30:36")));
		assertEquals("1:15:00", format(1.25));
	}

	@Test
	public void rules() {
		// the sign stands on the degrees and counts for the later parts
		assertEquals(-12.51, parse("-12:30:36"), 1e-12);
		assertEquals("-12:30:36", format(-12.51));
		// The sign is read from the text, because degrees of -0 equal 0 and would lose it.
		assertEquals(-0.5, parse("-0:30"), 0);
		assertEquals("-0:30:00", format(-0.5));
		// separators
		assertEquals(12.51, parse("12\u00b030'36\""), 1e-12);
		assertEquals(12.51, parse("12 30;36"), 1e-12);
		assertEquals(45.5, parse("45.5"), 0);
		// Empty text gives 0, but unreadable text gives NaN.
		assertEquals(0, parse(""), 0);
		assertTrue(Double.isNaN(parse("12:xx")));
		assertEquals("", format(Double.NaN));
		// precision is that of the last part shown
		assertEquals("12:30:36.00", format(12.51, ":", ":", "", 2));
		// With minutes as the last part, 0.51 degrees shows as 30.60 minutes.
		assertEquals("12\u00b030.60'", format(12.51, "\u00b0", "'", null, 2));
		assertEquals("12.510h", format(12.51, "h", null, null, 3));
		// a null token leaves out its part and those after it
		assertEquals("12\u00b030'", format(12.51, "\u00b0", "'", null, 0));
		assertEquals("12h", format(12.51, "h", null, null, 0));
		assertEquals("12.51", format(12.51, null, null, null, 0));
	}
}
