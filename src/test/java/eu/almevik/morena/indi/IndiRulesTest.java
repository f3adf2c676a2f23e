/*
 * Checks IndiDevice and IndiPropertyValues by calling the definition callbacks by hand, on devices
 * built over a Client that is never connected. The static helpers build DefNumber items and
 * OneOfMany switch lists and define a switch vector on a device. They also derive a device's
 * sorted modes from given pixel types combined with the fixed depths 1, 8, 12 and 16. The tests
 * then read ranges, modes and the resolution back. The last test answers each set with Ok, so
 * queued sets go out one after another.
 */
package eu.almevik.morena.indi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.quavobex.indi.Client;
import eu.quavobex.indi.ProtocolListener.DefNumber;
import eu.quavobex.indi.ProtocolListener.DefSwitch;
import eu.quavobex.indi.ProtocolListener.Permission;
import eu.quavobex.indi.ProtocolListener.Rule;
import eu.quavobex.indi.ProtocolListener.State;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The rules the INDI scanner rests on, fed with definitions directly, without a driver: number
 * ranges with steps, modes from pixel types and bit depths, the resolution with CUSTOM, and the
 * signs of setMode.
 */
public class IndiRulesTest implements IndiConstants {

    static DefNumber number(String name, double value, double min, double max, double step) {
        DefNumber number = new DefNumber();
        number.name = name;
        number.value = value;
        number.min = min;
        number.max = max;
        number.step = step;
        return number;
    }

    /**
     * Only an item whose name equals on is switched on; with on null every item is off, as the
     * modes helper needs.
     */
    static List<DefSwitch> switches(String on, String... names) {
        List<DefSwitch> switches = new ArrayList<DefSwitch>();
        for (String name : names) {
            DefSwitch item = new DefSwitch();
            item.name = name;
            item.value = name.equals(on);
            switches.add(item);
        }
        return switches;
    }

    static void define(IndiDevice device, String property, List<DefSwitch> switches) {
        device.defSwitchVector(property, null, null, State.Idle, Permission.RW, Rule.OneOfMany, 0, null, null, switches);
    }

    /**
     * Sorting makes the comparison independent of the order in which the device builds its modes.
     */
    static List<Integer> modes(String... pixelTypes) {
        IndiDevice device = new IndiDevice("scanner", new Client());
        define(device, PIXEL_TYPE, switches(null, pixelTypes));
        define(device, BIT_DEPTH, switches(null, "1", "8", "12", "16"));
        List<Integer> modes = device.getSupportedModes();
        Collections.sort(modes);
        return modes;
    }

    @Test
    public void isInRangeCountsWholeStepsFromMin() {
        IndiPropertyValues values = new IndiPropertyValues(RESOLUTION, null, null, State.Idle, Permission.RW,
                PROP_TYPE.NUMBER, null, Arrays.asList(number("DPI", 0, 25, 1200, 50),
                        number("FRACTION", 0, 0, 1, 0.1), number("FREE", 0, 0, 0, 5)));
        // Values must lie a whole number of steps from min: 75 is 25 plus one step of 50, but 100
        // is 1.5 steps away. 1225 is past max and 0 is below min.
        assertTrue(values.isInRange("DPI", 75.0));
        assertFalse(values.isInRange("DPI", 100.0));
        assertFalse(values.isInRange("DPI", 1225.0));
        assertFalse(values.isInRange("DPI", 0.0));
        // 0.3 counts as three steps of 0.1 even though the division is not exact in floating
        // point. With min and max both 0, even -7 is accepted.
        assertTrue(values.isInRange("FRACTION", 0.3));
        assertTrue(values.isInRange("FREE", -7.0));
    }

    @Test
    public void supportedModesPairDepthsWithPixelTypes() {
        // BW yields only -1, gray the negative depths 8 and 16, and RGB the positive ones. Depth 1
        // never pairs with RGB, and depth 12 pairs with nothing.
        assertEquals(Arrays.asList(-16, -8, -1), modes(PT_BW, PT_GRAY));
        assertEquals(Arrays.asList(-1, 8, 16), modes(PT_BW, PT_RGB));
        assertEquals(Arrays.asList(-16, -8, -1, 8, 16), modes(PT_GRAY, PT_RGB));
    }

    @Test
    public void resolutionIsThePresetOrWithCustomTheNumber() {
        IndiDevice device = new IndiDevice("scanner", new Client());
        device.defNumberVector(RESOLUTION, null, null, State.Idle, Permission.RW, 0, null, null,
                Arrays.asList(number(RESOLUTION, 299.6, 25, 1200, 0)));
        // With the 150 preset on, the resolution is that preset. The supported list holds the
        // presets in ascending order and leaves out CUSTOM.
        define(device, RESOLUTION_PRESETS, switches("150", "300", "150", RESOLUTION_CUSTOM));
        assertEquals(150, device.getResolution());
        assertEquals(Arrays.asList(150, 300), device.getSupportedResolutions());
        // With CUSTOM on, the number item is read instead, and 299.6 comes back as 300: rounded,
        // not cut.
        define(device, RESOLUTION_PRESETS, switches(RESOLUTION_CUSTOM, "300", "150", RESOLUTION_CUSTOM));
        assertEquals(300, device.getResolution());
    }

    @Test
    public void setModeSendsDepthAndPixelTypeBySign() throws Exception {
        final BlockingQueue<String> sent = new LinkedBlockingQueue<String>();
        // The one-element array lets the anonymous Client reach the device it is passed into.
        final IndiDevice[] device = new IndiDevice[1];
        device[0] = new IndiDevice("scanner", new Client() {
            @Override
            public synchronized void newSwitchVector(String name, String property, Map<String, Boolean> items) {
                sent.add(items.keySet().iterator().next());
                // the driver's Ok ends the set task, so the next one is sent
                device[0].setSwitchVector(property, State.Ok, 0, null, null, items);
            }
        });
        for (int mode : new int[] {1, -1, 8, -8, 16, -16}) {
            device[0].setMode(mode);
        }
        // Each mode sends its depth first, then its pixel type. 1 and -1 both go out as BW,
        // positive 8 and 16 as RGB, and negative ones as GRAY.
        for (String expected : "1 BW 1 BW 8 RGB 8 GRAY 16 RGB 16 GRAY".split(" ")) {
            assertEquals(expected, sent.poll(10, TimeUnit.SECONDS));
        }
    }
}
