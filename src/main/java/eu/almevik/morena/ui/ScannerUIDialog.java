/*
 * Builds a modal Swing dialog from what a Scanner reports it supports. Each input is registered in
 * a SwingFormPane under the names its save() reads: "fu", "duplex", "mode" and "resolution". Rows
 * are laid out top to bottom with a running row counter, a label in column 0 and its input in
 * column 1. Scan calls pane.save() and then hides the dialog, while Cancel only hides it, so
 * display() reports the pane's saved flag.
 */
package eu.almevik.morena.ui;

import eu.almevik.morena.Device;
import eu.almevik.morena.DeviceUIDialog;
import eu.almevik.morena.Scanner;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The default scanner dialog: source, duplex, mode and resolution, then Scan or Cancel.
 */
public class ScannerUIDialog extends JDialog implements DeviceUIDialog {

  private static final long serialVersionUID = 1L;

  private SwingFormPane pane;

  /**
   * Builds the dialog for a scanner; DeviceBase.setupDevice finds this method by reflection.
   * @param parent the parent component or window, or null
   * @param device the device to set up
   * @return the dialog, or null when the device is not a scanner
   */
  public static ScannerUIDialog createDeviceUI(Object parent, Device device) {
    // A caller gets null for any device that is not a Scanner and can then fall back to another
    // dialog.
    if (!(device instanceof Scanner)) {
      return null;
    }
    // A Window parent is the owner, a Component gives its enclosing window, and anything else,
    // null included, gives no owner.
    Window owner = parent instanceof Window ? (Window) parent
        : parent instanceof Component ? SwingUtilities.getWindowAncestor((Component) parent) : null;
    // With no owner, Swing's shared root frame is used so the modal dialog still has a parent.
    return new ScannerUIDialog(owner != null ? owner : JOptionPane.getRootFrame(), (Scanner) device);
  }

  private ScannerUIDialog(Window owner, Scanner scanner) {
    // APPLICATION_MODAL makes setVisible(true) in display() block until the dialog is hidden.
    super(owner, "Scanner", Dialog.ModalityType.APPLICATION_MODAL);
    // Closing the window only hides it, which counts as Cancel because save() never ran.
    setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
    pane = new SwingFormPane(this);
    pane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
    // The pane must hold the scanner before Scan calls save().
    pane.load(scanner);
    int row = 0;

    Vector<String> units = new Vector<String>();
    // A negative functional unit means the scanner lacks that source.
    if (scanner.getFlatbedFunctionalUnit() >= 0) {
      units.add("FLATBED");
    }
    if (scanner.getFeederFunctionalUnit() >= 0) {
      units.add("FEEDER");
    }
    // With neither source there is no "fu" component, so save() leaves the functional unit
    // unchanged.
    if (!units.isEmpty()) {
      JComboBox<String> fu = new JComboBox<String>(units);
      // FEEDER is preselected only when it is the current unit; otherwise the first entry stays
      // selected.
      if (units.contains("FEEDER") && scanner.getFunctionalUnit() == scanner.getFeederFunctionalUnit()) {
        fu.setSelectedItem("FEEDER");
      }
      pane.add(null, new JLabel("Source"), 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
      pane.add("fu", fu, 1, row++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 100, 1, true);
    }
    if (scanner.isDuplexSupported()) {
      JCheckBox duplex = new JCheckBox("Duplex", scanner.isDuplexEnabled());
      pane.add("duplex", duplex, 1, row++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
    }

    // A null list gives an empty combo box that is disabled below, so save() reads no mode.
    List<Integer> modes = scanner.getSupportedModes();
    Vector<String> modeNames = new Vector<String>();
    if (modes != null) {
      for (Integer mode : modes) {
        modeNames.add(modeName(mode));
      }
    }
    JComboBox<String> mode = new JComboBox<String>(modeNames);
    // The names follow the order of modes, so the index in that list also selects the matching
    // name.
    if (modes != null && modes.contains(scanner.getMode())) {
      mode.setSelectedIndex(modes.indexOf(scanner.getMode()));
    }
    pane.add(null, new JLabel("Mode"), 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
    // value() ignores disabled components, so an empty mode list never reaches the scanner.
    pane.add("mode", mode, 1, row++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 100, 1, !modeNames.isEmpty());

    List<Integer> resolutions = scanner.getSupportedResolutions();
    JComboBox<Integer> resolution = new JComboBox<Integer>(
        resolutions != null ? new Vector<Integer>(resolutions) : new Vector<Integer>());
    // On an uneditable combo box, a resolution that is not in the list leaves the current
    // selection unchanged.
    resolution.setSelectedItem(scanner.getResolution());
    pane.add(null, new JLabel("Resolution"), 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
    pane.add("resolution", resolution, 1, row++, 1, 1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST, 100, 1, resolution.getItemCount() > 0);

    // One row of two equal cells with a 3-pixel gap.
    JPanel buttons = new JPanel(new GridLayout(1, 2, 3, 0));
    buttons.add(new JButton(new AbstractAction("Scan") {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e) {
        // Saving before hiding matters because hiding ends the blocked display() call, which then
        // reads isSaved().
        pane.save();
        setVisible(false);
      }
    }));
    buttons.add(new JButton(new AbstractAction("Cancel") {
      private static final long serialVersionUID = 1L;

      public void actionPerformed(ActionEvent e) {
        setVisible(false);
      }
    }));
    // Spans both columns so the buttons sit centered under the form.
    pane.add(null, buttons, 0, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 1, 1, true);
    getContentPane().add(pane, BorderLayout.CENTER);
    pack();
    setLocationRelativeTo(owner);
  }

  /**
   * Turns a mode code into a label. A magnitude of 1 is black and white, a negative code is gray
   * and a positive one is color; for example -8 gives "Gray 8 bit" and 24 gives "Color 24 bit".
   */
  private static String modeName(int mode) {
    if (Math.abs(mode) == 1) {
      return "Black & White";
    }
    return (mode < 0 ? "Gray " : "Color ") + Math.abs(mode) + " bit";
  }

  /**
   * Shows the dialog until Scan or Cancel closes it.
   * @return <code>true</code> when Scan saved the choices
   */
  public boolean display() {
    // Returns only after Scan, Cancel or the window close has hidden the dialog.
    setVisible(true);
    return pane.isSaved();
  }
}
