package eu.almevik.morena.indi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Manager;
import eu.almevik.morena.TransferListener;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Scanning through INDI with the stand-in driver, as a caller does: settings go to the driver and
 * come back, transfers deliver pages, progress and failures. The stand-in measures the frame in
 * 1/1000 inch and holds 3 sheets in its feeder.
 */
public class IndiDeviceTest {

    static Manager manager;
    static IndiDevice scanner;

    /** Polls until the condition holds, failing after 20 seconds. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms until the condition holds or the deadline has passed.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** The mode code of an image read back: bits per channel, negative for gray. */
    static int modeOf(BufferedImage image) {
        ColorModel model = image.getColorModel();
        // A 1-bit pixel counts as depth 1. Otherwise the first component's size is the depth, for
        // example 8 for 8-bit gray or 24-bit RGB.
        int bits = model.getPixelSize() == 1 ? 1 : model.getComponentSize(0);
        // Only three colour components above 1 bit give a positive code: 24-bit RGB gives 8, 8-bit
        // gray gives -8 and a 1-bit image gives -1.
        return model.getNumColorComponents() == 3 && bits > 1 ? bits : -bits;
    }

    /** Keeps what a transfer hands its listener: each page read while its file exists. */
    static class Pages implements TransferListener {
        /**
         * In arrival order, each entry is the image, an "unreadable" note when ImageIO finds no
         * reader, or the exception.
         */
        final BlockingQueue<Object> pages = new LinkedBlockingQueue<Object>();
        final List<File> files = new CopyOnWriteArrayList<File>();
        final List<Integer> progress = new CopyOnWriteArrayList<Integer>();
        final BlockingQueue<String> failures = new LinkedBlockingQueue<String>();

        public void transferDone(File file) {
            files.add(file);
            try {
                // Read inside the callback, because under the DELETE policy the file can be
                // removed once it returns.
                BufferedImage image = ImageIO.read(file);
                pages.add(image != null ? image : "unreadable " + file);
            } catch (Exception e) {
                pages.add(e);
            }
        }

        public void transferFailed(int code, String message) {
            // String.valueOf turns a null message into "null", since the queue takes no null.
            failures.add(String.valueOf(message));
        }

        public void transferProgress(int percent) {
            progress.add(percent);
        }

        BufferedImage next() throws InterruptedException {
            // A null after 20 s fails the assertion below, which also shows any failures heard.
            Object page = pages.poll(20, TimeUnit.SECONDS);
            assertTrue("no page but " + page + ", failures " + failures, page instanceof BufferedImage);
            return (BufferedImage) page;
        }
    }

    @BeforeClass
    public static void connect() throws Exception {
        // a set task must not run beside another one, whatever the pool's max size
        Configuration.setThreadPoolMaxSize(2);
        manager = Manager.getInstance();
        long deadline = System.currentTimeMillis() + 60000;
        // Waits up to 60 s for the driver to list a device. get(0) then throws if none came.
        while (manager.listDevices().isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        scanner = (IndiDevice) manager.listDevices().get(0);
        // Settings are read only after the driver has defined the unit and mode properties.
        waitFor(() -> scanner.getFeederFunctionalUnit() > 0 && !scanner.getSupportedModes().isEmpty());
    }

    @AfterClass
    public static void close() {
        manager.close();
    }

    @Test
    public void settingsGoAndComeBack() throws Exception {
        // units are numbered by their place in the driver's list [FLATBED, FEEDER]; modes keep its order
        assertEquals(Arrays.asList(1, 2), Arrays.asList(scanner.getFlatbedFunctionalUnit(), scanner.getFeederFunctionalUnit()));
        assertEquals(Arrays.asList(-1, -8, 8, -16, 16), scanner.getSupportedModes());
        for (final int mode : scanner.getSupportedModes()) {
            scanner.setMode(mode);
            // setMode only sends the value, and it is seen once the driver answers.
            waitFor(() -> scanner.getMode() == mode);
        }
        // a depth the driver lacks is answered with Alert, which ends that set: later ones still run
        scanner.setMode(32);
        // Index 1 takes the second preset, so the driver must offer at least two.
        final int preset = scanner.getSupportedResolutions().get(1);
        scanner.setResolution(preset);
        waitFor(() -> scanner.getResolution() == preset);
        // no preset: the driver turns CUSTOM on and the number is read
        scanner.setResolution(125);
        waitFor(() -> scanner.getResolution() == 125);
        // off the driver's 25 dpi steps: refused before it is sent
        scanner.setResolution(130);
        // Set tasks run one after another, so once duplex comes back the refused 130 has been
        // passed over and 125 must still hold.
        scanner.setDuplexEnabled(true);
        waitFor(() -> scanner.isDuplexEnabled());
        assertEquals(125, scanner.getResolution());
        scanner.setDuplexEnabled(false);
        waitFor(() -> !scanner.isDuplexEnabled());
        // The feeder comes first, so the loop leaves the flatbed in use.
        for (final int unit : new int[] {scanner.getFeederFunctionalUnit(), scanner.getFlatbedFunctionalUnit()}) {
            scanner.setFunctionalUnit(unit);
            waitFor(() -> scanner.getFunctionalUnit() == unit);
        }
    }

    /** Also startTransfer() repeating the last transfer, and the delete policy on each file. */
    @Test
    public void flatbedPagesComeInTheModeAndSizeSet() throws Exception {
        scanner.setFunctionalUnit(scanner.getFlatbedFunctionalUnit());
        scanner.setResolution(100);
        scanner.setFrame(0, 0, 1000, 500);
        Pages pages = null;
        for (int mode : scanner.getSupportedModes()) {
            scanner.setMode(mode);
            // A fresh listener for each mode, so next() takes only this mode's page.
            pages = new Pages();
            scanner.startTransfer(pages);
            BufferedImage page = pages.next();
            assertEquals(mode, modeOf(page));
            assertEquals(100, page.getWidth());
            assertEquals(50, page.getHeight());
            assertTrue(pages.progress.contains(100));
        }
        // DELETE_ON_EXIT by default: the file stays until the JVM ends
        assertEquals(Configuration.DELETE_POLICY.DELETE_ON_EXIT, Configuration.getDeletePolicy());
        // This is the file of the last mode scanned.
        assertTrue(pages.files.get(0).exists());
        // a listener slower than the time-out: the scan still ends, so the next transfer runs
        final Pages last = new Pages() {
            @Override
            public void transferDone(File file) {
                super.transferDone(file);
                try {
                    Thread.sleep(600);
                } catch (InterruptedException e) {
                }
            }
        };
        // 200 ms against the listener's 600 ms sleep. The finally block sets both values back.
        Configuration.setTimeout(200);
        Configuration.setDeletePolicy(Configuration.DELETE_POLICY.DELETE);
        try {
            scanner.startTransfer(last);
            last.next();
            // With no listener it repeats the last transfer, so its page also goes to last.
            scanner.startTransfer();
            assertEquals(100, last.next().getWidth());
            // Under DELETE the second file goes away once transferDone returns.
            waitFor(() -> !last.files.get(1).exists());
        } finally {
            Configuration.setTimeout(3000);
            Configuration.setDeletePolicy(Configuration.DELETE_POLICY.DELETE_ON_EXIT);
        }
    }

    /** Also the empty feeder's Alert reaching transferFailed, and the switch back to the flatbed. */
    @Test
    public void feederPagesArriveInOneTransfer() throws Exception {
        int flatbed = scanner.getFlatbedFunctionalUnit();
        int feeder = scanner.getFeederFunctionalUnit();
        // Starting on the flatbed makes the unit argument do the switch checked below.
        scanner.setFunctionalUnit(flatbed);
        scanner.setDuplexEnabled(true);
        Pages pages = new Pages();
        scanner.startTransfer(pages, feeder);
        // Three sheets scanned on both sides give six pages.
        for (int page = 0; page < 6; page++) {
            pages.next();
        }
        assertEquals(feeder, scanner.getFunctionalUnit());
        Pages empty = new Pages();
        // The feeder has no sheets left, so the driver's Alert must reach transferFailed.
        scanner.startTransfer(empty, feeder);
        assertNotNull(empty.failures.poll(20, TimeUnit.SECONDS));
        // No seventh page reached the first listener either.
        assertTrue(empty.files.isEmpty() && pages.pages.isEmpty());
        Pages flat = new Pages();
        scanner.startTransfer(flat, flatbed);
        flat.next();
        assertEquals(flatbed, scanner.getFunctionalUnit());
        // Duplex is turned off again.
        scanner.setDuplexEnabled(false);
    }

    @Test
    public void cancelEndsARunningScanWithAFailure() throws Exception {
        scanner.setFunctionalUnit(scanner.getFlatbedFunctionalUnit());
        Pages pages = new Pages() {
            @Override
            public void transferProgress(int percent) {
                // Cancels on the first report, before recording it, so the scan never reports 100.
                if (progress.isEmpty()) {
                    scanner.cancelTransfer();
                }
                super.transferProgress(percent);
            }
        };
        scanner.startTransfer(pages);
        assertNotNull(pages.failures.poll(20, TimeUnit.SECONDS));
        assertFalse(pages.progress.contains(100));
        assertTrue(pages.files.isEmpty());
    }
}
