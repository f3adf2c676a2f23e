package eu.almevik.morena.twain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.TransferDoneListener;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * The TWAIN scan behind the licence: the test starts the surrogate stand-in itself and wires
 * TwainManager to it as after an accepted licence, sending no licence. The stand-in's default
 * sources are a flatbed and a flatbed with a duplex feeder of 3 sheets.
 */
public class TwainScanTest {

	static {
		// Runs before TwainManager's classes are used, so TMP_DIR points into the build.
		TwainManagerTest.useBuildTemp();
	}

	/** Each page as read back, or the failure, in the order they came. */
	private final BlockingQueue<Object> pages = new LinkedBlockingQueue<>();

	private final TransferDoneListener listener = new TransferDoneListener() {
		public void transferDone(File file) {
			try {
				pages.add(ImageIO.read(file));
			} catch (Exception e) {
				pages.add(e);
			}
		}

		public void transferFailed(int code, String message) {
			// Failures go in as text, so scan()'s assertion shows them.
			pages.add(code + ": " + message);
		}
	};

	private static void set(Object target, String name, Object value) throws Exception {
		// Fields of TwainManager; the target is null for static ones.
		Field field = TwainManager.class.getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/** Starts a transfer and takes its pages, checking that no more follow. */
	private BufferedImage[] scan(TwainScanner scanner, Integer unit, int count) throws Exception {
		if (unit == null) {
			scanner.startTransfer(listener);
		} else {
			scanner.startTransfer(listener, unit);
		}
		BufferedImage[] images = new BufferedImage[count];
		for (int i = 0; i < count; i++) {
			Object page = pages.poll(20, TimeUnit.SECONDS);
			assertTrue(String.valueOf(page), page instanceof BufferedImage);
			images[i] = (BufferedImage) page;
		}
		// Any extra page arriving within 1 s fails the scan.
		assertNull(pages.poll(1, TimeUnit.SECONDS));
		return images;
	}

	@Test
	public void scansFlatbedAndDuplexFeederPages() throws Exception {
		// Wired as after an accepted licence: the writer, the process and the flags are set
		// directly, and a reader thread takes the surrogate's output.
		Process surrogate = new ProcessBuilder("sh", "stubs/twain/twain_surrogate.sh").start();
		set(null, "toinp", new OutputStreamWriter(surrogate.getOutputStream()));
		set(null, "twainProcess", surrogate);
		set(null, "twainAvailable", true);
		set(TwainManager.INSTANCE, "isInitialized", true);
		new Thread(new TwainManager.OutStreamReader(
				new BufferedReader(new InputStreamReader(surrogate.getInputStream())))).start();

		List<Device> devices = TwainManager.INSTANCE.listDevices();
		assertEquals(2, devices.size());
		TwainScanner flatbed = (TwainScanner) devices.get(0);
		TwainScanner duplex = (TwainScanner) devices.get(1);
		assertEquals(1, flatbed.getFlatbedFunctionalUnit());
		// -1 means the flatbed has no feeder.
		assertEquals(-1, flatbed.getFeederFunctionalUnit());
		assertEquals(2, duplex.getFeederFunctionalUnit());
		assertTrue(duplex.isDuplexSupported() && !duplex.isDuplexEnabled());
		assertEquals(300, duplex.getResolution());
		assertEquals(1200, duplex.getPropertyValues(6147).getMaxValue());

		// unit 0 stays on the unit in use, the flatbed
		duplex.setMode(-8);
		duplex.setResolution(100);
		duplex.setFrame(0, 0, 200, 100);
		BufferedImage page = scan(duplex, null, 1)[0];
		assertEquals(200, page.getWidth());
		assertEquals(100, page.getHeight());
		// Mode -8 comes back as 8-bit gray at the frame's 200 × 100.
		assertEquals(8, page.getColorModel().getPixelSize());

		// 3 sheets on both sides, cut to the page count; the ids of getPropertyValues are sent too
		duplex.setMode(-1);
		duplex.setDuplexEnabled(true);
		// 3 sheets on both sides give 6 pages, cut to 4.
		duplex.setPgcount(4);
		duplex.setPropertyValue(6154, 500);
		duplex.setProperty(6155, -200);
		assertEquals(1, scan(duplex, 2, 4)[3].getColorModel().getPixelSize());
		// Read straight from the surrogate, not through TwainScanner.
		assertEquals(500, TwainManager.sendCommand("10 4353\n", false).getIntValue());
		assertEquals(-200, TwainManager.sendCommand("10 4355\n", false).getIntValue());

		// the native UI takes the person's time, longer than the transfer time-out
		Configuration.setMode(Configuration.MODE_NATIVE_UI);
		// A time-out of 1 is far shorter than the person's time, yet all 4 pages must still come.
		// The finally block sets the mode and time-out back.
		TwainScanner.TRANSFER_TIMEOUT = 1;
		try {
			assertEquals(4, scan(duplex, null, 4).length);
		} finally {
			Configuration.setMode(0);
			TwainScanner.TRANSFER_TIMEOUT = 60;
		}

		try {
			// 999 is not among the sources the surrogate lists.
			new TwainScanner("Unlisted", 999).init();
			fail("a source the surrogate does not list cannot be opened");
		} catch (MorenaException e) {
			assertEquals("Can't open source 999", e.getMessage());
		}
		TwainManager.INSTANCE.close();
		// close() must end the surrogate within 5 s.
		assertTrue(surrogate.waitFor(5, TimeUnit.SECONDS));
		// a command the surrogate is gone for is not taken
		assertFalse(TwainManager.sendCommand("20 4376 100\n", true).isOK());
	}
}
