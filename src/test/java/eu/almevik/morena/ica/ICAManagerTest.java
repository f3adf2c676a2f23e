/*
 * Checks that ICAManager, given its device list through the ica.devices property, tells a listener
 * of each device as available() initializes it in list order, and builds scanner and camera
 * objects. It also checks that the ica.open property, which starts with "session" while the
 * manager is open, reads empty after close().
 */
package eu.almevik.morena.ica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.DeviceListener;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/**
 * Devices that Image Capture sees, through the native stand-in's ica.devices, and the end of
 * the session.
 */
public class ICAManagerTest {

  @Test
  public void devicesAppearAndCloseEndsTheSession() {
    // Under this rule the third entry, which is marked like the camera, is still expected to
    // become an ICAScanner.
    Configuration.addDeviceType("Film.*", true);
    System.setProperty("ica.devices", "Flat Scanner|2;Pocket Camera|1;Film Scanner|1");
    final List<String> connected = new CopyOnWriteArrayList<>();
    // Registered before available() so that the connect events raised during initialization are
    // recorded.
    ICAManager.INSTANCE.addDeviceListener(new DeviceListener() {
      public void deviceConnected(Device device) {
        connected.add(device.toString());
      }

      public void deviceDisconnected(Device device) {
      }
    });
    assertTrue(ICAManager.INSTANCE.available());
    // The names arrive in the same order as in the property.
    assertEquals(Arrays.asList("Flat Scanner", "Pocket Camera", "Film Scanner"), connected);
    List<Device> devices = ICAManager.INSTANCE.listDevices();
    assertTrue(devices.get(0) instanceof ICAScanner);
    assertTrue(devices.get(1) instanceof ICACamera);
    assertTrue(devices.get(2) instanceof ICAScanner);
    assertTrue(System.getProperty("ica.open").startsWith("session"));
    ICAManager.INSTANCE.close();
    assertEquals("", System.getProperty("ica.open"));
  }
}
