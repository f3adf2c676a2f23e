/*
 * Exercises the Image Capture back end's default scanner and camera through ICAManager and checks
 * what they report and deliver. Each test picks its device by type with device(). Transfers report
 * to a Pages listener taken from the WIA tests. The tests call its await() before reading its
 * files, progress and code, except where startTransfer is expected to fail at once.
 */
package eu.almevik.morena.ica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.almevik.morena.Device;
import eu.almevik.morena.wia.WIAScannerTest.Pages;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Test;

/**
 * Image Capture scanning and pictures through the native stand-in's default scanner and camera.
 */
public class ICAScannerTest {

  /**
   * Fails unless the manager is available, then returns the first listed device of the type, so
   * with several candidates the earliest one in the list is used. If none matches, an
   * AssertionError names the type's simple name.
   */
  static <T extends Device> T device(Class<T> type) {
    assertTrue(ICAManager.INSTANCE.available());
    for (Device d : ICAManager.INSTANCE.listDevices()) {
      if (type.isInstance(d)) return type.cast(d);
    }
    throw new AssertionError("no " + type.getSimpleName());
  }

  @Test
  public void scannerTellsModesResolutionsUnitsAndDuplex() {
    ICAScanner s = device(ICAScanner.class);
    assertEquals(Arrays.asList(1, 8, -8), s.getSupportedModes());
    assertEquals(Arrays.asList(75, 100, 150, 200, 300, 600), s.getSupportedResolutions());
    assertEquals(0, s.getFlatbedFunctionalUnit());
    assertEquals(3, s.getFeederFunctionalUnit());
    assertTrue(s.isDuplexSupported());
  }

  @Test
  public void duplexFeederPagesHaveTheChosenModeAndSizeWithProgress() throws Exception {
    ICAScanner s = device(ICAScanner.class);
    s.setMode(-8);
    s.setResolution(150);
    s.setFrame(0, 0, 90, 60);
    s.setDuplexEnabled(true);
    Pages p = new Pages(2);
    // Duplex is on and the feeder unit is passed explicitly, so two pages are expected, each with
    // the mode, frame and bit size set above.
    s.startTransfer(p, s.getFeederFunctionalUnit());
    p.await();
    for (File f : p.files) {
      BufferedImage page = ImageIO.read(f);
      assertEquals(90, page.getWidth());
      assertEquals(60, page.getHeight());
      assertEquals(8, page.getColorModel().getPixelSize());
      assertEquals(5906, ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN).getInt(38));
    }
    // Progress can still come in after the pages, so this polls every 20 ms for up to 2 seconds
    // for the final 100 before checking progress.
    long deadline = System.currentTimeMillis() + 2000;
    while (!p.progress.contains(100) && System.currentTimeMillis() < deadline) Thread.sleep(20);
    assertTrue(p.progress.toString(), p.progress.stream().anyMatch(v -> v > 0 && v < 100));
    assertTrue(p.progress.contains(100));
    // p is rebound to the new listener, so the assertion reads the flatbed transfer's progress;
    // its first report lies below 100.
    s.startTransfer(p = new Pages(1), s.getFlatbedFunctionalUnit());
    assertTrue(p.progress.toString(), p.await().progress.get(0) < 100);
  }

  @Test
  public void cancelReportsAHundredAndFailsWhileANativeFailureFailsAtOnce() throws Exception {
    final ICAScanner s = device(ICAScanner.class);
    s.setResolution(100);
    Pages p = new Pages(1) {
      boolean cancelled;

      public void transferProgress(int percent) {
        super.transferProgress(percent);
        // The flag makes the cancel happen once, at the first progress below 100; later progress
        // calls only record their value.
        if (percent < 100 && !cancelled) {
          cancelled = true;
          s.cancelTransfer();
        }
      }
    };
    s.startTransfer(p, s.getFlatbedFunctionalUnit());
    p.await();
    // A cancelled transfer ends with code -128 and no files, yet its progress still reaches 100.
    assertEquals(Integer.valueOf(-128), p.code);
    assertTrue(p.files.isEmpty());
    assertTrue(p.progress.contains(100));

    // 123 is not one of the supported resolutions, and the failure code -50 is already set when
    // startTransfer returns, without await(). Even 300 ms later no progress has been reported.
    s.setResolution(123);
    p = new Pages(1);
    s.startTransfer(p, s.getFlatbedFunctionalUnit());
    assertEquals(Integer.valueOf(-50), p.code);
    Thread.sleep(300);
    assertTrue(p.progress.toString(), p.progress.isEmpty());
  }

  @Test
  public void cameraDeliversItsPictures() throws Exception {
    Pages p = new Pages(2);
    device(ICACamera.class).startTransfer(p, 0);
    p.await();
    assertNull(p.code);
    // No failure code is set, and the first picture read back is 160 pixels wide.
    assertEquals(160, ImageIO.read(p.files.get(0)).getWidth());
  }
}
