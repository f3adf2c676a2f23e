/*
 * Tests the TWAIN back end's response parsing, error records, command formatting and mode mapping
 * without a surrogate process. CommandResponse collects semicolon-separated lines. It turns ERR
 * lines into ErrorMessage objects and R or L records into SupportedPropertyValues.
 * TwainScanner.Command builds a single command line, and setMode is checked through the private
 * pixelType field.
 */
package eu.almevik.morena.twain;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.almevik.morena.MorenaException;
import eu.almevik.morena.wia.SupportedPropertyValues;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The TWAIN code the scans rest on, behind the licence: responses, errors, command lines and
 * modes.
 */
public class TwainProtocolTest {

	@Test
	public void anErrLineFailsTheResponse() throws Exception {
		CommandResponse response = new CommandResponse(true);
		response.add("123;0;Flatbed A");
		// Only the first two semicolons split an ERR line, so the message keeps its own. One such
		// line makes the whole response not OK, while other lines still split on every semicolon.
		response.add("ERR;7;Can't open source; busy");
		assertFalse(response.isOK());
		assertArrayEquals(new String[] { "123", "0", "Flatbed A" }, response.getLines().get(0));
		List<ErrorMessage> errors = response.getErrorMessages();
		assertEquals(1, errors.size());
		assertEquals(7, errors.get(0).getErrorCode());
		assertEquals("Can't open source; busy", errors.get(0).getErrorMessage());
		assertEquals("7: Can't open source; busy", errors.get(0).toString());

		// A blank before the code is accepted, and a missing message becomes the empty string.
		ErrorMessage bare = new ErrorMessage("ERR; 12");
		assertEquals(12, bare.getErrorCode());
		assertEquals("", bare.getErrorMessage());
	}

	@Test
	public void aClosedSurrogateAbortsAtOnce() throws Exception {
		try {
			// Code 1 makes add() itself throw, carrying both the code and the message.
			new CommandResponse(true).add("ERR;1;twain surrogate process closed");
			fail("code 1 must abort");
		} catch (MorenaException e) {
			assertEquals(1, e.getErrorCode());
			assertEquals("twain surrogate process closed", e.getMessage());
		}
	}

	@Test
	public void silenceIsOKOnlyWhenReadingAll() throws Exception {
		// The constructor flag decides whether a response with no lines is OK. True accepts
		// silence; false needs at least one line, which getIntValue() parses.
		assertTrue(new CommandResponse(true).isOK());
		assertFalse(new CommandResponse(false).isOK());
		CommandResponse value = new CommandResponse(false);
		value.add("300");
		assertTrue(value.isOK());
		assertEquals(300, value.getIntValue());
		try {
			new CommandResponse(true).getIntValue();
			fail("an empty response has no value");
		} catch (Exception e) {
			assertEquals("Empty response", e.getMessage());
		}
	}

	@Test
	public void rangeAndListRecords() throws Exception {
		CommandResponse range = new CommandResponse(false);
		// A range record reads min, default, max and step in that order: 50, 300, 1200 and 50.
		range.add("R;50;300;1200;50");
		SupportedPropertyValues resolution = range.getPropertyValue(6147);
		assertEquals(6147, resolution.getPropId());
		assertTrue(resolution.isRange() && resolution.isWritable());
		assertEquals(Arrays.asList(50, 300, 1200, 50), Arrays.asList(resolution.getMinValue(),
				resolution.getDefaultValue(), resolution.getMaxValue(), resolution.getStepValue()));
		assertTrue(resolution.toString().contains("X Resolution"));

		CommandResponse list = new CommandResponse(false);
		// A list record puts the default first and the allowed values after it.
		list.add("L;300;75;150;300");
		SupportedPropertyValues listed = list.getPropertyValue(6147);
		assertTrue(listed.isList() && listed.isWritable() && !listed.isRange());
		assertEquals(Arrays.asList(75, 150, 300), listed.getList());
		assertEquals(300, listed.getDefaultValue());

		CommandResponse shortRange = new CommandResponse(false);
		// With only two numbers, the parse ends in ArrayIndexOutOfBoundsException.
		shortRange.add("R;50;300");
		try {
			shortRange.getPropertyValue(6147);
			fail("a range needs four numbers");
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	@Test
	public void commandLines() {
		TwainScanner scanner = new TwainScanner("Flatbed A", 123);
		// Command is an inner class, so it needs a scanner instance. Each app() adds a space and
		// the value. toString() ends the line with exactly one newline, on every call and also
		// after endl().
		TwainScanner.Command select = scanner.new Command("2").app(123L).app("/images here");
		assertEquals("2 123 /images here\n", select.toString());
		assertEquals("2 123 /images here\n", select.toString());
		assertEquals("22 0.5 1.25\n", scanner.new Command("22").app(0.5).app(1.25).toString());
		assertEquals("20 4098 1\n", scanner.new Command("20").app(4098).app(1).endl().toString());
	}

	@Test
	public void modesMapToPixelTypes() throws Exception {
		TwainScanner scanner = new TwainScanner("Flatbed A", 123);
		Field pixelType = TwainScanner.class.getDeclaredField("pixelType");
		pixelType.setAccessible(true);
		// colour, grey and black and white are TWAIN's pixel types 2, 1 and 0
		for (int[] modeType : new int[][] { { 8, 2 }, { -8, 1 }, { -1, 0 } }) {
			scanner.setMode(modeType[0]);
			assertEquals(modeType[1], pixelType.getInt(scanner));
			assertEquals(modeType[0], scanner.getMode());
		}
		// After 24, which is not a supported mode, getMode() reads -1, which is also the mode the
		// loop set last.
		scanner.setMode(24);
		assertEquals(-1, scanner.getMode());
		assertEquals(Arrays.asList(-1, -8, 8), scanner.getSupportedModes());
	}
}
