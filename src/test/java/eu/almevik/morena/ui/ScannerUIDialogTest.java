/*
 * Drives the default setup dialog for the first device the INDI manager lists, through
 * DialogDriver, which runs setupDevice on its own thread while the test works the controls. The
 * scanner is first pinned to known values. The test then checks that the dialog shows them,
 * changes every control and clicks Scan, and checks that the scanner now holds the new values. A
 * second dialog is changed and cancelled, and the test checks that the scanner kept its values.
 * The INDI manager is a shared singleton, so it is closed once after the class.
 */
package eu.almevik.morena.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static eu.almevik.morena.indi.IndiDeviceTest.waitFor;

import eu.almevik.morena.Scanner;
import eu.almevik.morena.indi.IndiManager;

import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * The default dialog with the INDI stand-in scanner: what the person chooses is what the scanner
 * holds after Scan; Cancel changes nothing.
 */
public class ScannerUIDialogTest {

  @AfterClass
  public static void close() {
    IndiManager.INSTANCE.close();
  }

  @Test
  public void indiScannerHoldsTheChoicesAfterScanAndNotAfterCancel() throws Exception {
    assertTrue(IndiManager.INSTANCE.available());
    // Devices arrive asynchronously, so this waits until the list has at least one entry; get(0)
    // below relies on it.
    waitFor(() -> !IndiManager.INSTANCE.listDevices().isEmpty());
    final Scanner scanner = (Scanner) IndiManager.INSTANCE.listDevices().get(0);
    // Without a feeder unit, duplex support and a mode list, the FEEDER, duplex and mode choices
    // below could not be made.
    waitFor(() -> scanner.getFeederFunctionalUnit() > 0 && scanner.isDuplexSupported()
        && !scanner.getSupportedModes().isEmpty());
    // Known starting values let the dialog's first selections be asserted; the sets land
    // asynchronously, hence the wait that follows.
    scanner.setMode(8);
    scanner.setResolution(75);
    scanner.setFunctionalUnit(scanner.getFlatbedFunctionalUnit());
    waitFor(() -> scanner.getMode() == 8 && scanner.getResolution() == 75
        && scanner.getFunctionalUnit() == scanner.getFlatbedFunctionalUnit());
    // The mode combo is ordered like this list, so indexOf(8) gives the combo index that shows
    // mode 8.
    final List<Integer> modes = scanner.getSupportedModes();

    DialogDriver ui = new DialogDriver(scanner, null);
    final List<JComboBox> combos = ui.all(JComboBox.class);
    final JCheckBox duplex = ui.all(JCheckBox.class).get(0);
    // source, mode, resolution, each showing what the scanner holds
    assertEquals("FLATBED", combos.get(0).getSelectedItem());
    assertEquals(modes.indexOf(8), combos.get(1).getSelectedIndex());
    assertEquals(75, combos.get(2).getSelectedItem());
    assertEquals(scanner.getSupportedResolutions().size(), combos.get(2).getItemCount());
    assertFalse(duplex.isSelected());
    // Components are changed on the event thread through act.
    ui.act(() -> {
      combos.get(0).setSelectedItem("FEEDER");
      combos.get(1).setSelectedIndex(modes.indexOf(-16));
      combos.get(2).setSelectedItem(300);
      duplex.setSelected(true);
    });
    // Scan makes setupDevice return true; the applied values reach the scanner later, so they are
    // waited for.
    assertTrue(ui.close("Scan"));
    waitFor(() -> scanner.getMode() == -16 && scanner.getResolution() == 300
        && scanner.getFunctionalUnit() == scanner.getFeederFunctionalUnit() && scanner.isDuplexEnabled());

    ui = new DialogDriver(scanner, null);
    final List<JComboBox> again = ui.all(JComboBox.class);
    assertEquals("FEEDER", again.get(0).getSelectedItem());
    ui.act(() -> again.get(1).setSelectedIndex(modes.indexOf(-1)));
    // Cancel makes setupDevice return false; the sleep gives any stray set time to arrive before
    // the check that the mode is still -16.
    assertFalse(ui.close("Cancel"));
    Thread.sleep(500);
    assertEquals(-16, scanner.getMode());
  }
}
