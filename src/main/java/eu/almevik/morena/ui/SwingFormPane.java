package eu.almevik.morena.ui;

import eu.almevik.morena.Device;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.WinScanner;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

/**
 * A form of named components laid out on a grid. save() pushes the value of each named component
 * to the device that load() was given.
 */
public class SwingFormPane extends JPanel {

  private static final long serialVersionUID = 1L;

  /** The window that shows this pane. */
  protected Window parent;

  /** True once save() pushed the choices to the device. */
  protected boolean saved;

  private Device device;

  private Map<String, JComponent> components = new HashMap<String, JComponent>();

  public SwingFormPane(Window parent) {
    super(new GridBagLayout());
    this.parent = parent;
  }

  /**
   * Returns whether the choices were saved to the device.
   * @return <code>true</code> once save() ran
   */
  public boolean isSaved() {
    return saved;
  }

  /**
   * Places a component on the grid.
   * @param name the name under which save() reads the component, or null
   * @param c the component
   * @param fill a GridBagConstraints fill code
   * @param anchor a GridBagConstraints anchor code
   * @param enabled whether the component is enabled
   */
  public void add(String name, JComponent c, int gridx, int gridy, int gridwidth, int gridheight,
      int fill, int anchor, int weightx, int weighty, boolean enabled) {
    add(c, new GridBagConstraints(gridx, gridy, gridwidth, gridheight, weightx, weighty, anchor,
        fill, new Insets(2, 2, 2, 2), 0, 0));
    // save() ignores disabled components, so disabling one keeps its setting unchanged on the
    // device.
    c.setEnabled(enabled);
    if (name != null) {
      // A second component under the same name replaces the first for save(), though both stay on
      // screen.
      components.put(name, c);
    }
  }

  /**
   * Keeps the device whose settings the form shows.
   * @param device the device
   */
  public void load(Device device) {
    this.device = device;
  }

  /**
   * Pushes the value of each named and enabled component to the device.
   */
  public void save() {
    if (device instanceof Scanner) {
      Scanner scanner = (Scanner) device;
      Object fu = value("fu");
      // An absent or disabled "fu" gives the text "null", so the functional unit is left as it is.
      if ("FLATBED".equals(String.valueOf(fu))) {
        scanner.setFunctionalUnit(scanner.getFlatbedFunctionalUnit());
      } else if ("FEEDER".equals(String.valueOf(fu))) {
        scanner.setFunctionalUnit(scanner.getFeederFunctionalUnit());
      }
      Object duplex = value("duplex");
      if (duplex != null) {
        // duplex comes from an AbstractButton, so value() returned a Boolean.
        scanner.setDuplexEnabled((Boolean) duplex);
      }
      // The mode box holds names, not numbers, so number() is null. The selected index then picks
      // from getSupportedModes, which must list modes in the order the dialog showed them.
      Integer mode = number(value("mode"));
      JComponent modes = components.get("mode");
      if (mode == null && modes instanceof JComboBox && ((JComboBox<?>) modes).getSelectedIndex() >= 0) {
        List<Integer> supported = scanner.getSupportedModes();
        mode = supported.get(((JComboBox<?>) modes).getSelectedIndex());
      }
      if (mode != null) {
        scanner.setMode(mode);
      }
      Integer resolution = number(value("resolution"));
      if (resolution != null) {
        scanner.setResolution(resolution);
      }
      // The frame changes only when all four of x, y, w and h are present and numeric.
      Integer x = number(value("x"));
      Integer y = number(value("y"));
      Integer w = number(value("w"));
      Integer h = number(value("h"));
      if (x != null && y != null && w != null && h != null) {
        scanner.setFrame(x, y, w, h);
      }
    }
    if (device instanceof WinScanner) {
      Integer brightness = number(value("brightness"));
      if (brightness != null) {
        ((WinScanner) device).setBrightness(brightness);
      }
      Integer contrast = number(value("contrast"));
      if (contrast != null) {
        ((WinScanner) device).setContrast(contrast);
      }
    }
    // Set whatever the device is, so display() reports Scan even for a device this form cannot
    // write to.
    saved = true;
  }

  /**
   * The value of a named component: the selected item of a combo box, the state of a check box
   * or the text of a text field; null when there is no such enabled component.
   */
  private Object value(String name) {
    JComponent c = components.get(name);
    if (c == null || !c.isEnabled()) {
      return null;
    } else if (c instanceof JComboBox) {
      return ((JComboBox<?>) c).getSelectedItem();
    } else if (c instanceof AbstractButton) {
      return ((AbstractButton) c).isSelected();
    } else if (c instanceof JTextComponent) {
      return ((JTextComponent) c).getText();
    }
    return null;
  }

  /**
   * A Number is truncated: 300.7 gives 300. Other values are parsed after trimming, so " 300 "
   * gives 300, while null, booleans and bad text give null.
   */
  private static Integer number(Object value) {
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    try {
      return Integer.valueOf(String.valueOf(value).trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }
}
