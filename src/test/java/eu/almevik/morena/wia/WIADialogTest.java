/*
 * Runs setupDevice on WIA scanners whose init is deferred, with the default ScannerUIDialog and
 * with ScannerInteractiveUIDialog, both driven through DialogDriver. Class setup lists two
 * devices, then drops the second from wia.devices so that it behaves as unplugged. Configuration
 * is static and shared by every test, so the mode and the UI class are reset after each one. The
 * tests follow what is chosen in a dialog into the scanner's getters, into its item properties
 * and, for the default dialog, into a real feeder transfer.
 */
package eu.almevik.morena.wia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.ui.DialogDriver;
import eu.almevik.morena.ui.ScannerUIDialog;

import java.awt.Color;
import java.awt.Window;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JTextField;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Setting a WIA stand-in scanner up through Device.setupDevice, with delayed init: the default
 * dialog, the interactive dialog, and setupDevice around them.
 */
public class WIADialogTest {

	static WIAScanner scanner;
	static WIAScanner gone;

	@BeforeClass
	public static void listWithDelayedInit() {
		// Passing INIT_MODE_MASK as the property mode defers init until setupDevice, which is why
		// no items exist yet.
		Configuration.setPropertyMode(Configuration.INIT_MODE_MASK);
		System.setProperty("wia.devices", "wia-scanner|1|Scanner;gone|1|Unplugged");
		assertTrue(WIAManager.INSTANCE.available());
		List<Device> devices = WIAManager.INSTANCE.listDevices();
		scanner = (WIAScanner) devices.get(0);
		gone = (WIAScanner) devices.get(1);
		// nothing is opened before setupDevice
		assertTrue(scanner.items.isEmpty());
		// With gone no longer listed, its deferred init later fails with device not connected.
		System.setProperty("wia.devices", "wia-scanner|1|Scanner");
	}

	@After
	public void reset() {
		Configuration.setMode(0);
		Configuration.setScannerUIClass(ScannerUIDialog.class);
	}

	@Test
	public void setupDeviceInitsFirstOrLeavesTheDialogToTheDevice() {
		// Without native UI, setupDevice inits first, and for the unplugged device it fails and
		// leaves the reason in getLastMessage.
		assertFalse(gone.setupDevice(null));
		assertEquals("device not connected", gone.getLastMessage());
		// With MODE_NATIVE_UI the dialog is left to the device, so setupDevice returns true and no
		// Java window shows.
		Configuration.setMode(Configuration.MODE_NATIVE_UI);
		assertTrue(gone.setupDevice(null));
		for (Window w : Window.getWindows()) {
			assertFalse(w.isShowing());
		}
	}

	@Test
	public void defaultDialogChoicesAreWhatTheNextScanUses() throws Exception {
		DialogDriver ui = new DialogDriver(scanner, null);
		// init ran, so the items tell what to show; the current values are selected
		final List<JComboBox> combos = ui.all(JComboBox.class);
		final JCheckBox duplex = ui.all(JCheckBox.class).get(0);
		// Two sources, flatbed and feeder, come from the items that init found.
		assertEquals(2, combos.get(0).getItemCount());
		// Functional unit 1 is the feeder, as getFeederFunctionalUnit returns for this scanner.
		assertEquals(scanner.getFunctionalUnit() == 1 ? "FEEDER" : "FLATBED", combos.get(0).getSelectedItem());
		assertEquals(scanner.getSupportedModes().indexOf(scanner.getMode()), combos.get(1).getSelectedIndex());
		assertEquals(scanner.getResolution(), combos.get(2).getSelectedItem());
		ui.act(() -> {
			combos.get(0).setSelectedItem("FEEDER");
			// Index 2 of the supported modes is 8, the value asserted after Scan.
			combos.get(1).setSelectedIndex(2);
			combos.get(2).setSelectedItem(300);
			duplex.setSelected(true);
		});
		assertTrue(ui.close("Scan"));
		assertEquals(scanner.getFeederFunctionalUnit(), scanner.getFunctionalUnit());
		assertEquals(8, scanner.getMode());
		assertEquals(300, scanner.getResolution());
		assertTrue(scanner.isDuplexEnabled());
		// two sheets, both sides, in colour
		WIAScannerTest.Pages pages = new WIAScannerTest.Pages(5);
		scanner.startTransfer(pages);
		assertEquals(4, pages.await().files.size());
		// 24 bits per pixel shows that mode 8 gave colour.
		assertEquals(24, ImageIO.read(pages.files.get(0)).getColorModel().getPixelSize());

	}

	@Test
	public void interactiveDialogSetsPropertiesAtOnceAndAppliesTheRestOnScan() throws Exception {
		Configuration.setScannerUIClass(ScannerInteractiveUIDialog.class);
		JFrame window = new JFrame();
		// A JFrame owns this dialog; it is disposed at the end.
		DialogDriver ui = new DialogDriver(scanner, window);
		// The first item is read directly, to see which choices are written before Scan.
		final WIAItem flatbed = scanner.items.get(0);
		// source, mode, resolution, page size, orientation
		final List<JComboBox> combos = ui.all(JComboBox.class);
		assertEquals(5, combos.size());
		assertEquals(2, ui.all(JSlider.class).size());
		List<JTextField> fields = ui.all(JTextField.class);
		// X with its min and max, then Y, W, H, then brightness and contrast
		assertEquals(String.valueOf(flatbed.getProperty(6151).getMaxValue()), fields.get(8).getText());
		assertEquals("1", fields.get(7).getText());
		ui.act(() -> {
			combos.get(2).setSelectedItem(300);
			combos.get(3).setSelectedIndex(3);
		});
		// Both choices are already on the flatbed item before Scan: the interactive dialog writes
		// them as the combos change.
		assertEquals(300, flatbed.getProperty(6147).getCurrentValue());
		assertEquals(1, flatbed.getProperty(3097).getCurrentValue());
		// a typed resolution the device refuses: the combo shows the device's again
		ui.act(() -> combos.get(2).setSelectedItem(250));
		assertEquals(300, combos.get(2).getSelectedItem());
		assertEquals(300, flatbed.getProperty(6147).getCurrentValue());
		// the device reports a new orientation: the pane follows it
		scanner.setProperty(6156, 1);
		// An empty act runs after the updates queued on the event thread, so the combo has caught
		// up with the device before the check.
		ui.act(() -> {});
		assertEquals("Landscape", String.valueOf(combos.get(4).getSelectedItem()));

		// Indexes 12 and 13 follow the field layout given above.
		final JTextField brightness = fields.get(12);
		final JTextField contrast = fields.get(13);
		ui.act(() -> {
			brightness.setText("5000");
			// Calling the verifier by hand does what a loss of focus would do.
			brightness.getInputVerifier().verify(brightness);
		});
		ui.click("Scan");
		// The out-of-range brightness turns the field pink, and Scan is refused, leaving the
		// dialog open.
		assertEquals(Color.PINK, brightness.getBackground());
		assertTrue(ui.dialog.isShowing());
		ui.act(() -> {
			brightness.setText("200");
			brightness.getInputVerifier().verify(brightness);
			contrast.setText("-300");
			combos.get(0).setSelectedIndex(1);
			combos.get(1).setSelectedIndex(0);
			ui.all(JCheckBox.class).get(0).setSelected(true);
		});
		assertTrue(ui.close("Scan"));
		assertEquals(200, scanner.getBrightness());
		assertEquals(-300, scanner.getContrast());
		// Mode index 0 selected -1, the first supported mode.
		assertEquals(-1, scanner.getMode());
		assertEquals(scanner.getFeederFunctionalUnit(), scanner.getFunctionalUnit());
		assertTrue(scanner.isDuplexEnabled());
		window.dispose();
		DialogDriver again = new DialogDriver(scanner, null);
		// the page size the device holds is selected
		assertEquals("Letter", String.valueOf(again.all(JComboBox.class).get(3).getSelectedItem()));
		assertFalse(again.close("Cancel"));
	}
}
