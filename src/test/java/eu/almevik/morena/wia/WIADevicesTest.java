/*
 * Checks that WIA 1 device lists follow the wia.devices system property, where each entry ends
 * with the name the device prints as. listDevices and the poll thread both compare the new list
 * with the last one and fire deviceConnected or deviceDisconnected for the difference only. The
 * manager's static wiaver field is forced to 1 by reflection, so the WIA 1 path runs. Polling is
 * enabled every 200 ms, so the last part of the test waits in real time for the events.
 */
package eu.almevik.morena.wia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.DeviceListener;
import eu.almevik.morena.Manager;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Devices that WIA 1 sees come and go, through the native stand-in's wia.devices.
 */
public class WIADevicesTest {

	@Test
	public void devicesAppearAndPollingTellsWhichCameAndWent() throws Exception {
		// wiaver is private and static, hence setAccessible and a null target.
		Field version = Manager.class.getDeclaredField("wiaver");
		version.setAccessible(true);
		version.setInt(null, 1);
		Configuration.setMode(Configuration.MODE_WIA1_POLL_ENABLED);
		Configuration.setPollTime(200);
		// delayed property sets leave init as it is: at once
		Configuration.setPropertyMode(Configuration.PROP_MODE_DELAYED);
		// Names matching Film.* count as scanners, so the Film Scanner entry yields a WIAScanner
		// although its middle field matches the camera's.
		Configuration.addDeviceType("Film.*", true);
		System.setProperty("wia.devices", "s1|1|Flat Scanner;c1|0|Pocket Camera;f1|0|Film Scanner");
		final List<String> events = new CopyOnWriteArrayList<>();
		WIAManager.INSTANCE.addDeviceListener(new DeviceListener() {
			public void deviceConnected(Device device) {
				events.add("+" + device);
			}

			public void deviceDisconnected(Device device) {
				events.add("-" + device);
			}
		});
		assertTrue(WIAManager.INSTANCE.available());
		List<Device> devices = WIAManager.INSTANCE.listDevices();
		// The first listing reports every device as connected, in list order.
		assertEquals(Arrays.asList("+Flat Scanner", "+Pocket Camera", "+Film Scanner"), events);
		assertTrue(devices.get(0) instanceof WIAScanner);
		assertTrue(devices.get(1) instanceof WIACamera);
		assertTrue(devices.get(2) instanceof WIAScanner);
		WIAScanner unplugged = (WIAScanner) devices.get(0);
		assertTrue(unplugged.isInitialized());

		events.clear();
		System.setProperty("wia.devices", "c1|0|Pocket Camera;f1|0|Film Scanner;s2|1|Sheet Scanner");
		devices = WIAManager.INSTANCE.listDevices();
		// Only the difference is reported: Sheet Scanner is new and Flat Scanner is gone, and
		// Pocket Camera and Film Scanner fire nothing.
		assertEquals(Arrays.asList("+Sheet Scanner", "-Flat Scanner"), events);
		assertEquals(3, devices.size());
		assertSame(WIAScanner.class, devices.get(2).getClass());
		// The vanished scanner is released: it is no longer initialized, and its id is gone from
		// wia.open.
		assertFalse(unplugged.isInitialized());
		assertFalse(System.getProperty("wia.open").contains("s1"));

		// the poll thread sees an unplug within the poll time, and close ends it
		System.setProperty("wia.devices", "c1|0|Pocket Camera;f1|0|Film Scanner");
		// Waits up to 500 × 10 ms for a poll to report Sheet Scanner gone.
		for (int i = 0; i < 500 && events.size() < 3; i++) {
			Thread.sleep(10);
		}
		System.setProperty("wia.devices", "f1|0|Film Scanner");
		// 1500 ms spans several 200 ms polls, enough for the camera's removal to be seen.
		Thread.sleep(1500);
		assertEquals(Arrays.asList("+Sheet Scanner", "-Flat Scanner", "-Sheet Scanner", "-Pocket Camera"), events);
		// After close, a second with no new events shows that polling stopped.
		WIAManager.INSTANCE.close();
		Thread.sleep(1000);
		assertEquals(4, events.size());
	}
}
