/*
 * Runs WIAScanner and WIACamera transfers end to end through WIAManager, then reads back the BMP
 * files and the wia.props and wia.open system properties set on the native side. Each test starts
 * from fresh(), which closes the session and lists again, so settings from earlier tests are gone.
 * Pages collects transfer callbacks, and await() returns at the expected page count or at
 * transferFailed. With expected -1 no count ever matches, so such a transfer ends only through
 * transferFailed. Configuration is static and is reset after each test.
 */
package eu.almevik.morena.wia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.TransferListener;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

/**
 * WIA scanning and camera transfers through the native stand-in, with its default scanner and
 * camera.
 */
public class WIAScannerTest {

	/** Collects what a transfer hands over; ends at the expected page count or at a failure. */
	public static class Pages implements TransferListener {
		/**
		 * Callbacks arrive on the transfer's thread, hence lists that are safe to write from
		 * another thread.
		 */
		public final List<File> files = new CopyOnWriteArrayList<>();
		public final List<Integer> progress = new CopyOnWriteArrayList<>();
		final CountDownLatch end = new CountDownLatch(1);
		final int expected;
		/**
		 * Stays null unless transferFailed ran.
		 */
		public volatile Integer code;
		volatile String message;

		public Pages(int expected) {
			this.expected = expected;
		}

		public void transferDone(File file) {
			files.add(file);
			// Only an exact match counts down, so extra pages after the expected count do not
			// release await again.
			if (files.size() == expected) end.countDown();
		}

		public void transferFailed(int errorCode, String reason) {
			code = errorCode;
			message = reason;
			end.countDown();
		}

		public void transferProgress(int percent) {
			progress.add(percent);
		}

		public Pages await() throws InterruptedException {
			assertTrue("transfer did not end", end.await(10, TimeUnit.SECONDS));
			return this;
		}
	}

	@After
	public void resetConfiguration() {
		Configuration.setMode(0);
		Configuration.setPropertyMode(0);
		Configuration.setCheckWriteable(true);
	}

	/** a freshly opened device of the given class, after closing the session */
	static <T extends Device> T fresh(Class<T> type) {
		// Closing first forces a new session and newly opened devices.
		WIAManager.INSTANCE.close();
		assertTrue(WIAManager.INSTANCE.available());
		for (Device d : WIAManager.INSTANCE.listDevices()) {
			if (type.isInstance(d)) return type.cast(d);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	static Pages scan(WIAScanner s, int fu, Pages pages) throws Exception {
		s.startTransfer(pages, fu);
		return pages.await();
	}

	static int dotsPerMeter(File bmp) throws Exception {
		// Offset 38 of a BMP file holds the horizontal resolution in pixels per metre,
		// little-endian.
		return ByteBuffer.wrap(Files.readAllBytes(bmp.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(38);
	}

	@Test
	public void itemsTellCapabilitiesAndInitialSettings() {
		WIAScanner s = fresh(WIAScanner.class);
		assertEquals(Arrays.asList(-1, -8, 8), s.getSupportedModes());
		assertEquals(Arrays.asList(75, 100, 150, 200, 300, 600), s.getSupportedResolutions());
		// the flatbed reports 8 bits per pixel at 100 dpi
		assertEquals(-8, s.getMode());
		assertEquals(100, s.getResolution());
		assertEquals(0, s.getFlatbedFunctionalUnit());
		assertEquals(1, s.getFeederFunctionalUnit());
		assertTrue(s.isDuplexSupported());
		assertTrue(s.root.getProperty(3086).isFlagSet(WIAConstants.WIA_HANDLING_CAPABILITY_DUP));
		SupportedPropertyValues brightness = s.getPropertyValues(6154);
		assertEquals(-1000, brightness.getMinValue());
		assertEquals(1000, brightness.getMaxValue());
		assertEquals(Arrays.asList(2, 0, 11, 1, 3, 100), s.getPropertyValues(3097).getList());
		assertFalse(s.getPropertyValues(4104).isWritable());
	}

	@Test
	public void flatbedPageHasTheChosenModeFrameAndResolution() throws Exception {
		WIAScanner s = fresh(WIAScanner.class);
		s.setMode(-1);
		s.setResolution(200);
		s.setFrame(10, 20, 64, 48);
		Pages p = scan(s, s.getFlatbedFunctionalUnit(), new Pages(1));
		// the read-only bit depth is left out
		assertEquals("6147,6148,4103,6154,6155,6149,6150,6151,6152", System.getProperty("wia.props"));
		BufferedImage page = ImageIO.read(p.files.get(0));
		assertEquals(64, page.getWidth());
		assertEquals(48, page.getHeight());
		// Mode -1 gives 1 bit per pixel.
		assertEquals(1, page.getColorModel().getPixelSize());
		// 200 dpi is 200 / 0.0254 m ≈ 7874 pixels per metre.
		assertEquals(7874, dotsPerMeter(p.files.get(0)));
		// Progress comes in quarters, from 0 to 100.
		assertEquals(Arrays.asList(0, 25, 50, 75, 100), p.progress);
	}

	@Test
	public void configurationChoosesTheIdsHanded() throws Exception {
		WIAScanner s = fresh(WIAScanner.class);
		s.setMode(-1);
		Configuration.setCheckWriteable(false);
		scan(s, 0, new Pages(1));
		// With the writeable check off, the read-only 4104 is handed too; no frame was set, so
		// 6149 to 6152 are absent.
		assertEquals("6147,6148,4103,4104,6154,6155", System.getProperty("wia.props"));
		Configuration.setCheckWriteable(true);
		Configuration.setMode(Configuration.MODE_NATIVE_UI);
		scan(s, 0, new Pages(1));
		// With native UI no ids are handed at all.
		assertEquals("", System.getProperty("wia.props"));
		Configuration.setMode(0);
		Configuration.setPropertyMode(Configuration.PROP_MODE_DELAYED);
		// The earlier scans left the device at mode -1, and with delayed property mode setMode(8)
		// alone changes nothing on the device.
		s.setMode(8);
		Pages p = scan(s, 0, new Pages(1));
		// no ids handed: the device scans as it last was, black and white
		assertEquals(1, ImageIO.read(p.files.get(0)).getColorModel().getPixelSize());
	}

	@Test
	public void feederGivesPagesUntilEmptyTwiceAsManyInDuplex() throws Exception {
		WIAScanner s = fresh(WIAScanner.class);
		Pages p = scan(s, s.getFeederFunctionalUnit(), new Pages(-1));
		// Code 0 through transferFailed marks the feeder running empty, not an error.
		assertEquals(Integer.valueOf(0), p.code);
		assertEquals(2, p.files.size());
		s.setDuplexEnabled(true);
		p = scan(s, s.getFeederFunctionalUnit(), new Pages(-1));
		assertEquals(Integer.valueOf(0), p.code);
		assertEquals(4, p.files.size());
	}

	@Test
	public void cancelAndInvalidValuesEndInTransferFailed() throws Exception {
		final WIAScanner s = fresh(WIAScanner.class);
		// Cancelling at the first progress callback ends the feeder scan with a non-zero code and
		// no files.
		Pages p = scan(s, 1, new Pages(-1) {
			public void transferProgress(int percent) {
				s.cancelTransfer();
			}
		});
		assertNotEquals(Integer.valueOf(0), p.code);
		assertTrue(p.files.isEmpty());
		// 123 is not a supported resolution, and the failure reason names it.
		s.setResolution(123);
		p = scan(s, 0, new Pages(1));
		assertNotEquals(Integer.valueOf(0), p.code);
		assertTrue(p.message, p.message.contains("123"));
	}

	@Test
	public void setPropertyReachesTheDeviceAndItsListeners() throws Exception {
		WIAScanner s = fresh(WIAScanner.class);
		List<SupportedPropertyValues> heard = new CopyOnWriteArrayList<>();
		s.addDevicePropertyChangeListener(heard::add);
		s.setPropertyValue(6151, 120);
		assertEquals(120, s.getPropertyValues(6151).getCurrentValue());
		s.setProperty(4098, "Sheet side");
		// Both setPropertyValue and setProperty notify listeners.
		assertEquals(2, heard.size());
		assertEquals(6151, heard.get(0).getPropId());
		assertTrue(heard.get(1).print().contains("Sheet side"));
		// setPropertyValue takes 9 without a notice, while setProperty throws MorenaException for
		// a value outside the list and notifies no one.
		s.setPropertyValue(6156, 9);
		try {
			s.setProperty(6156, 9);
			fail("an orientation outside the list was taken");
		} catch (MorenaException e) {
			assertEquals(2, heard.size());
		}
		// no frame set, so the page has the width the device was given
		assertEquals(120, ImageIO.read(scan(s, 0, new Pages(1)).files.get(0)).getWidth());
	}

	@Test
	public void cameraDeliversItsPictures() throws Exception {
		WIACamera c = fresh(WIACamera.class);
		Pages p = new Pages(2);
		c.startTransfer(p, 0);
		p.await();
		// The camera ends at two files without transferFailed, so code stays null.
		assertEquals(null, p.code);
		assertEquals(160, ImageIO.read(p.files.get(1)).getWidth());
	}

	@Test
	public void closeReleasesEveryDeviceAndTheSession() {
		WIAScanner s = fresh(WIAScanner.class);
		// wia.open names the session and the opened device; close empties it.
		assertEquals("session wia-scanner", System.getProperty("wia.open"));
		WIAManager.INSTANCE.close();
		assertFalse(s.isInitialized());
		assertEquals("", System.getProperty("wia.open"));
	}
}
