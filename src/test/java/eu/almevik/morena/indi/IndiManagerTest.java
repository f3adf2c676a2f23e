package eu.almevik.morena.indi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import eu.almevik.morena.Device;
import eu.almevik.morena.DeviceListener;
import eu.almevik.morena.Manager;
import eu.quavobex.indi.CommonConstants;
import eu.quavobex.indi.Local;

import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The INDI back end's life with the stand-in driver: Manager.getInstance() starts the driver, the
 * scanner it defines is listed, heard of and connected, close() releases it and ends the driver,
 * getInstance() starts it again, the scanner goes when the driver deletes it.
 */
public class IndiManagerTest {

    @Test
    public void startsFindsConnectsLosesAndCloses() throws Exception {
        final BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        // Registered before getInstance() so the first connect event cannot be missed.
        IndiManager.INSTANCE.addDeviceListener(new DeviceListener() {
            public void deviceConnected(Device device) {
                events.add("connected " + device);
            }

            public void deviceDisconnected(Device device) {
                events.add("disconnected " + device);
            }
        });
        Manager manager = Manager.getInstance();
        assertSame(IndiManager.INSTANCE, manager);
        // Starting the driver and connecting the scanner may take up to a minute.
        String connected = events.poll(60, TimeUnit.SECONDS);
        assertEquals(1, manager.listDevices().size());
        IndiDevice first = (IndiDevice) manager.listDevices().get(0);
        assertEquals("connected " + first, connected);
        // a scan sent as soon as the device is listed delivers its page
        IndiDeviceTest.Pages pages = new IndiDeviceTest.Pages();
        first.startTransfer(pages);
        pages.next();
        // The driver's process is read through private fields so its end can be checked.
        Field local = IndiManager.class.getDeclaredField("localDriver");
        Field process = Local.class.getDeclaredField("process");
        local.setAccessible(true);
        process.setAccessible(true);
        Process driver = (Process) process.get(local.get(manager));

        // close releases the device and ends the driver; the next getInstance() starts it again
        manager.close();
        assertEquals("disconnected " + first, events.poll(20, TimeUnit.SECONDS));
        assertTrue(manager.listDevices().isEmpty());
        // waitFor returns true only if the process ended within 20 s.
        assertTrue("driver still running", driver.waitFor(20, TimeUnit.SECONDS));
        // close() keeps the same singleton, and getInstance() starts its driver again.
        assertSame(manager, Manager.getInstance());
        assertTrue(events.poll(60, TimeUnit.SECONDS).startsWith("connected"));
        final IndiDevice scanner = (IndiDevice) manager.listDevices().get(0);
        pages = new IndiDeviceTest.Pages();
        scanner.startTransfer(pages);
        pages.next();
        // the protocol listener is registered once, so the page is heard once
        assertNull(pages.pages.poll(1, TimeUnit.SECONDS));
        // the driver defines the scanner's own properties only once the library has connected it
        IndiDeviceTest.waitFor(() -> scanner.getFeederFunctionalUnit() > 0 && !scanner.getSupportedModes().isEmpty());

        // the stand-in deletes the whole device on DISCONNECT
        scanner.setProperty(CommonConstants.CONNECTION, IndiConstants.PROP_TYPE.SWITCH, CommonConstants.DISCONNECT_ON);
        assertEquals("disconnected " + scanner, events.poll(20, TimeUnit.SECONDS));
        assertTrue(manager.listDevices().isEmpty());

        // Read again because the restart made a new process, which must still run after its device
        // is deleted.
        driver = (Process) process.get(local.get(manager));
        assertTrue(driver.isAlive());
        // Closing now must end that second driver too.
        manager.close();
        assertTrue("driver still running", driver.waitFor(20, TimeUnit.SECONDS));
    }
}
