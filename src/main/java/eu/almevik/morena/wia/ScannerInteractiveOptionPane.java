/*
 * Builds a Swing form that shows and edits the scan settings of a WIA scanner's first item: source
 * unit, duplex, colour mode, resolution, page size, orientation, scan frame, brightness and
 * contrast. load reads each setting from the device, builds a component for it and lays the form
 * out. The resolution, page-size and orientation handlers write each choice straight back with
 * setProperty. The pane registers itself as the device's property listener and forwards each
 * change, by property id, to the handler registered for it; that handler refreshes its component
 * on the Swing event thread. Scan saves and hides the parent window, while Cancel hides it without
 * saving; both detach the pane from the device.
 */
package eu.almevik.morena.wia;

import eu.almevik.morena.Device;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.WinScanner;
import eu.almevik.morena.ui.SwingFormPane;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.JTextComponent;

public class ScannerInteractiveOptionPane extends SwingFormPane implements DevicePropertyChangeListener, WIAConstants
{

	/**
	 * Pairs a device colour-mode value with the label the combo shows through toString.
	 */
	class Mode
	{

		private String desc;
		private int value;

		public Mode(int val, String desc)
		{
			value = val;
			this.desc = desc;
		}

		/**
		 * Built from the enclosing pane and the value only, matching equals; the label takes no
		 * part, so two Modes with the same value but different text are equal.
		 */
		@Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + value;
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj) return true;
			if (obj == null) return false;
			if (getClass() != obj.getClass()) return false;
			Mode other = (Mode) obj;
			if (!getOuterType().equals(other.getOuterType())) return false;
			if (value != other.value) return false;
			return true;
		}

		@Override
		public String toString()
		{
			return desc;
		}

		private ScannerInteractiveOptionPane getOuterType()
		{
			return ScannerInteractiveOptionPane.this;
		}

	}

	/**
	 * Lets one combo handler treat ORIENTATION and PAPER_SOURCE_COMPL alike: match tests an entry
	 * against a device value, and value gives the number to write. ordinal is met by every enum
	 * without extra code.
	 */
	interface ENUM_VAL_SET
	{
		int ordinal();

		boolean match(int val);

		int value();
	}

	enum ORIENTATION implements ENUM_VAL_SET
	{
		/**
		 * The number in brackets is the value compared with, and written to, the device
		 * orientation property.
		 */
		Portrait(0), Landscape(1), rot90(2), rot270(3);

		public boolean match(int id)
		{
			return this.v == id;
		}

		int v;

		private ORIENTATION(int v)
		{
			this.v = v;
		}

		public int value()
		{
			return v;
		}
	}

	enum PAPER_SOURCE_COMPL implements ENUM_VAL_SET
	{
		/**
		 * Each entry carries the device page-size value, then width and height in inches; for
		 * example, A4 is 8.27 by 11.69. Custom and Auto carry zero sizes.
		 */
		Custom(WIA_PAGE_CUSTOM, 0, 0), A4(WIA_PAGE_A4, 8.27f, 11.69f), A5(WIA_PAGE_ISO_A5, 5.83f, 8.27f), Letter(WIA_PAGE_LETTER, 8.50f, 11.0f), Legal(
			WIA_PAGE_USLEGAL,
			8.50f,
			14.0f), Auto(WIA_PAGE_AUTO, 0, 0);

		public boolean match(int id)
		{
			return this.v == id;
		}

		int v;
		float h;
		float w;

		/**
		 * Takes width before height; the fields are assigned by name, so their declared order does
		 * not matter.
		 */
		private PAPER_SOURCE_COMPL(int v, float w, float h)
		{
			this.v = v;
			this.w = w;
			this.h = h;
		}

		public int value()
		{
			return v;
		}

	}

	/**
	 * Same sizes as PAPER_SOURCE_COMPL, but with no device value attached.
	 */
	enum PAPER_SOURCE
	{
		Default(0, 0), A4(8.27f, 11.69f), A5(5.83f, 8.27f), Letter(8.50f, 11.0f), Legal(
			8.50f,
			14.0f);

		PAPER_SOURCE(float w, float h)
		{
			this.w = w;
			this.h = h;
		}

		float w, h;
	}

	/**
	 * Functional units offered in the Source combo; DEFAULT is offered alone when the scanner
	 * reports neither a flatbed nor a feeder.
	 */
	private enum FUNIT
	{
		FLATBED, FEEDER, DEFAULT;
	}

	private static final long serialVersionUID = -4839795326051637411L;

	/**
	 * Resolutions offered when the device lists more than 20; only those the device supports are
	 * kept, plus the current one (see load).
	 */
	private static final int[] RESOL_SHORT_LIST = {
		50,
		75,
		100,
		150,
		200,
		300,
		600,
		1200 };

	/**
	 * Maps a device mode value to its display entry and is filled in the constructor; device modes
	 * without an entry are left out of the combo.
	 */
	private Map<Integer, Mode> modesMap;

	private WinScanner winScanner;
	/**
	 * Set by load, after which winScanner refers to the same object; the Scan test and the
	 * brightness and contrast queries go through winScanner.
	 */
	private WIAScanner scanner;
	/**
	 * First item of the scanner. Every property handler reads its starting values from it, so it
	 * must be set before any handler is built.
	 */
	private WIAItem selectedItem;
	private JComboBox<FUNIT> funitComp;
	private JCheckBox duplexComp;
	private JComboBox<Mode> modesComp;

	private JComboBox<Integer> resolComp;
	private JComboBox<ENUM_VAL_SET> paperSourceComp;
	private JComboBox<ENUM_VAL_SET> orientationComp;

	private JTextField xField, yField, wField, hField, xminField, xmaxField, yminField, ymaxField,
	                wminField, wmaxField, hminField, hmaxField;

	private JSlider brightnessComp;
	private JTextField brightnessField;
	private SliderListenerAndVerifier brightnessVerifier;
	private JSlider contrastComp;
	private JTextField contrastField;
	private SliderListenerAndVerifier contrastVerifier;

	private JButton okButton;
	private JButton cancelButton;

	/**
	 * Maps a property id to the handler that shows it. Each handler constructor adds itself when
	 * its property exists, and itemPropertyChanged looks handlers up here.
	 */
	private Map<Integer, DevicePropertyChangeListener> propsComponentHandlerMap;

	/**
	 * Binds one device property that has a list of integer values to a combo: the combo lists the
	 * values, selects the current one and writes each choice to the scanner.
	 */
	class ComboFieldListenerAndVerifier implements
		ActionListener,
		Runnable,
		DevicePropertyChangeListener
	{
		JComboBox<Integer> comp;
		SupportedPropertyValues prop;

		public JComponent getComponent()
		{
			return comp;
		}

		/**
		 * When the item lacks the property, nothing is built and getComponent returns null.
		 * Otherwise the handler registers itself under the id, so device changes reach it.
		 */
		ComboFieldListenerAndVerifier(int propId)
		{
			prop = selectedItem.getProperty(propId);
			if (prop != null)
			{
				comp = new JComboBox<Integer>(prop.getList().toArray(new Integer[0]));
				comp.setSelectedItem(prop.getCurrentValue());
				comp.addActionListener(this);
				propsComponentHandlerMap.put(propId, this);
			}
		}

		public SupportedPropertyValues getProp()
		{
			return prop;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// On a refused value the listener is taken off around run, because setSelectedItem
			// fires a new action event that would call setProperty again.
			Object v = comp.getSelectedItem();
			try
			{
				// The selected item is the device value; a value typed into an editable combo is
				// parsed.
				scanner.setProperty(prop.getPropId(), v instanceof Integer ? v : Integer.valueOf(String.valueOf(v).trim()));
			}
			catch (MorenaException | NumberFormatException me)
			{
				me.printStackTrace();
				// A refused value: the combo shows the device's value again.
				comp.removeActionListener(this);
				run();
				comp.addActionListener(this);
			}
		}

		@Override
		public void run()
		{
			// A current value that is not in the list, such as one typed into the editable combo,
			// leaves the selection as it is.
			if (prop.getList().contains(prop.getCurrentValue())) comp.setSelectedItem(prop.getCurrentValue());
		}

		/**
		 * Stores the fresh values first, so that run and later writes use them. The refresh is
		 * passed to the event thread when the change arrives on another thread.
		 */
		@Override
		public void itemPropertyChanged(SupportedPropertyValues prop)
		{
			this.prop = prop;
			if (EventQueue.isDispatchThread())
			{
				run();
			}
			else
			{
				SwingUtilities.invokeLater(this);
			}

		}
	}

	/**
	 * Works like ComboFieldListenerAndVerifier, but the combo holds enum entries: only entries
	 * matching a value the device lists are shown, and a choice writes the entry's value().
	 */
	class ComboFieldEnumListenerAndVerifier implements
		ActionListener,
		Runnable,
		DevicePropertyChangeListener
	{
		JComboBox<? extends ENUM_VAL_SET> comp;
		SupportedPropertyValues prop;
		Enum<? extends ENUM_VAL_SET> valenum;
		List<ENUM_VAL_SET> filtered = new ArrayList<>();

		public JComponent getComponent()
		{
			return comp;
		}

		ComboFieldEnumListenerAndVerifier(int propId, List<? extends ENUM_VAL_SET> l)
		{
			prop = selectedItem.getProperty(propId);
			if (prop != null)
			{
				// Device values drive the outer loop, so the combo order follows the device's
				// list; device values [WIA_PAGE_LETTER, WIA_PAGE_A4] give Letter, then A4.
				for (int val : prop.getList())
					for (ENUM_VAL_SET e : l)
					{
						if (e.match(val)) filtered.add(e);
					}
				comp = new JComboBox<>(filtered.toArray(new ENUM_VAL_SET[0]));
				// starts on the device's current value
				run();
				comp.addActionListener(this);
				propsComponentHandlerMap.put(propId, this);
			}
			else
			{
				// Without the property, the combo shows the first enum entry, disabled, and no
				// handler is registered, so device changes never reach it.
				filtered.add(l.get(0));
				comp = new JComboBox<>(filtered.toArray(new ENUM_VAL_SET[1]));
				comp.setEnabled(false);
			}
		}

		public SupportedPropertyValues getProp()
		{
			return prop;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			// The combo holds only filtered entries, so the cast holds. On a refused value the
			// listener is taken off while run reselects, since setSelectedItem would otherwise
			// fire this method again.
			ENUM_VAL_SET ve = (ENUM_VAL_SET) comp.getSelectedItem();
			System.err.println("selected value " + ve);
			try
			{
				scanner.setProperty(prop.getPropId(), ve.value());
			}
			catch (MorenaException me)
			{
				me.printStackTrace();
				// A refused value: the combo shows the device's value again.
				comp.removeActionListener(this);
				run();
				comp.addActionListener(this);
			}
		}

		@Override
		public void run()
		{
			// The combo holds only the filtered entries, so the entry is found among them.
			for (ENUM_VAL_SET e : filtered)
			{
				// When no entry matches the current value, the selection stays unchanged.
				if (e.match(prop.getCurrentValue()))
				{
					comp.setSelectedItem(e);
					break;
				}
			}
		}

		@Override
		public void itemPropertyChanged(SupportedPropertyValues prop)
		{
			this.prop = prop;
			if (EventQueue.isDispatchThread())
			{
				run();
			}
			else
			{
				SwingUtilities.invokeLater(this);
			}

		}
	}

	/**
	 * Shows one frame property (a position or an extent) in a value field, with its min and max
	 * beside it; the min and max fields are display only and are disabled in every case.
	 */
	class FrameFieldsListenerAndVerifier implements
		ActionListener,
		Runnable,
		DevicePropertyChangeListener
	{
		JTextField x, xmin, xmax;
		SupportedPropertyValues prop;
		Enum<? extends ENUM_VAL_SET> valenum;
		List<ENUM_VAL_SET> filtered;

		public JComponent getComponent()
		{
			return x;
		}

		/**
		 * min and max are filled only for range properties. Without the property, the value field
		 * is disabled and nothing is registered.
		 */
		FrameFieldsListenerAndVerifier(int propId, JTextField x, JTextField xmin, JTextField xmax)
		{
			this.x = x;
			this.xmin = xmin;
			this.xmax = xmax;
			prop = selectedItem.getProperty(propId);
			if (prop != null)
			{
				x.setText(String.valueOf(prop.getCurrentValue()));
				if (prop.isRange())
				{
					xmin.setText(String.valueOf(prop.getMinValue()));
					xmax.setText(String.valueOf(prop.getMaxValue()));
				}
				x.addActionListener(this);
				propsComponentHandlerMap.put(propId, this);
			}
			else
			{
				this.x.setEnabled(false);
			}
			this.xmin.setEnabled(false);
			this.xmax.setEnabled(false);
		}

		public SupportedPropertyValues getProp()
		{
			return prop;
		}

		@Override
		public void actionPerformed(ActionEvent e)
		{
			String val = e.getActionCommand();
			System.err.println("action command " + val);
		}

		/**
		 * Refreshes all three texts from the latest property values; min and max keep their old
		 * text when the property is not a range.
		 */
		@Override
		public void run()
		{
			x.setText(String.valueOf(prop.getCurrentValue()));
			if (prop.isRange())
			{
				xmin.setText(String.valueOf(prop.getMinValue()));
				xmax.setText(String.valueOf(prop.getMaxValue()));
			}
		}

		@Override
		public void itemPropertyChanged(SupportedPropertyValues prop)
		{
			this.prop = prop;
			if (EventQueue.isDispatchThread())
			{
				run();
			}
			else
			{
				SwingUtilities.invokeLater(this);
			}

		}
	}

	/**
	 * Scan closes the window only when every slider field that exists holds an in-range number.
	 * Otherwise the first failing field, brightness before contrast, turns pink and the window
	 * stays open.
	 */
	private Action okAction = new AbstractAction("Scan")
	{
		public void actionPerformed(ActionEvent e)
		{
			// A null verifier means that slider was never built, and it counts as valid.
			if (winScanner == null
				|| (brightnessVerifier == null || brightnessVerifier.isCorrect)
				&& (contrastVerifier == null || contrastVerifier.isCorrect))
			{
				save();
				parent.setVisible(false);
			}
			else if (brightnessVerifier != null && !brightnessVerifier.isCorrect)
				brightnessField.setBackground(Color.PINK);
			else
				contrastField.setBackground(Color.PINK);

		}

	};

	/**
	 * Hides the window without calling save; values the combos already wrote with setProperty stay
	 * set on the device.
	 */
	private Action cancelAction = new AbstractAction("Cancel")
	{
		public void actionPerformed(ActionEvent e)
		{
			// Detaches the pane, as save does.
			scanner.removeDevicePropertyChangeListener(ScannerInteractiveOptionPane.this);
			parent.setVisible(false);
		}
	};

	/**
	 * Fills the mode table. The handler map is created here because handlers register themselves
	 * during load.
	 */
	public ScannerInteractiveOptionPane(Window parent)
	{
		super(parent);
		modesMap = new HashMap<>();
		modesMap.put(Scanner.BLACK_AND_WHITE, new Mode(Scanner.BLACK_AND_WHITE, "Black & White (1 bit)"));
		// A second key, 1, gets the same one-bit label, so a device reporting that value also sees
		// it listed.
		modesMap.put(1, new Mode(1, "Black & White (1 bit)"));
		modesMap.put(Scanner.GRAY_8, new Mode(Scanner.GRAY_8, "Grayscale (8 bit)"));
		modesMap.put(Scanner.GRAY_16, new Mode(Scanner.GRAY_16, "Grayscale (16 bit)"));
		modesMap.put(Scanner.RGB_8, new Mode(Scanner.RGB_8, "Color (8 bit)"));
		modesMap.put(Scanner.RGB_16, new Mode(Scanner.RGB_16, "Color (16 bit)"));
		propsComponentHandlerMap = new HashMap<>();
	}

	/**
	 * Order matters here. The device is cast and stored, the pane is registered as its listener,
	 * and selectedItem is set before any handler is built, since handler constructors read
	 * selectedItem and fill propsComponentHandlerMap. A device that is not a WIAScanner throws
	 * ClassCastException.
	 */
	@Override
	public void load(Device dev)
	{
		super.load(dev);
		scanner = (WIAScanner) dev;
		// The listener is removed again in save or on Cancel.
		scanner.addDevicePropertyChangeListener(this);
		winScanner = scanner;
		selectedItem = scanner.items.get(0);
		Vector<FUNIT> vfu = new Vector<>();
		// A negative unit index means the unit is absent.
		if (scanner.getFlatbedFunctionalUnit() >= 0)
		{
			vfu.add(FUNIT.FLATBED);
		}
		if (scanner.getFeederFunctionalUnit() >= 0)
		{
			vfu.add(FUNIT.FEEDER);
		}
		if (vfu.isEmpty())
		{
			vfu.add(FUNIT.DEFAULT);
		}

		funitComp = new JComboBox<FUNIT>(vfu);

		duplexComp = new JCheckBox("Duplex");
		duplexComp.setSelected(scanner.isDuplexEnabled());

		// Only supported modes with a label in modesMap are listed. The current mode is selected
		// only if it is among them; otherwise the combo keeps its first entry.
		List<Integer> modeValsList = scanner.getSupportedModes();
		int currMode = scanner.getMode();
		Mode cmode = modesMap.get(currMode);
		Vector<Mode> modesVect = new Vector<>();
		for (Integer val : modeValsList)
		{
			Mode m = modesMap.get(val);
			if (m != null) modesVect.add(m);
		}

		modesComp = new JComboBox<Mode>(modesVect);
		if (modesVect.contains(cmode)) modesComp.setSelectedItem(cmode);

		List<Integer> resLst = scanner.getSupportedResolutions();
		int r = scanner.getResolution();
		boolean currResolAdded = false;

		// Example: the device offers 30 values and the current resolution is 250. The loop keeps
		// the supported entries up to 200, inserts 250 just before 300 (the first entry above it),
		// then keeps 300, 600 and 1200 if they are supported.
		if (resLst.size() > 20) // shorten long lists, keeping the current resolution
		{
			List<Integer> l = new ArrayList<>();
			for (int i = 0; i < RESOL_SHORT_LIST.length; i++)
			{
				if (!currResolAdded && RESOL_SHORT_LIST[i] > r)
				{
					currResolAdded = true;
					l.add(r);
				}
				if (resLst.contains(RESOL_SHORT_LIST[i])) l.add(RESOL_SHORT_LIST[i]);
			}
			resLst = l;
		}

		// The handler fills the combo from the X resolution property and stays its action
		// listener. Making the combo editable lets a value be typed, which actionPerformed parses.
		resolComp = (JComboBox<Integer>) new ComboFieldListenerAndVerifier(WIA_IPS_XRES).getComponent();
		resolComp.setEditable(true);
		// Only the model is replaced, so the handler stays attached and picks from the short list
		// still reach the device; the selection is carried over.
		if (resLst.size() < resolComp.getItemCount()) // the list was shortened above
		{
			DefaultComboBoxModel<Integer> shortList = new DefaultComboBoxModel<>(resLst.toArray(new Integer[0]));
			shortList.setSelectedItem(resolComp.getSelectedItem());
			resolComp.setModel(shortList);
		}

		// Both handlers register themselves, so only their components need keeping.
		paperSourceComp = (JComboBox<ENUM_VAL_SET>) new ComboFieldEnumListenerAndVerifier(
			WIA_IPS_PAGE_SIZE,
			Arrays.asList(PAPER_SOURCE_COMPL.values())).getComponent();

		orientationComp = (JComboBox<ENUM_VAL_SET>) new ComboFieldEnumListenerAndVerifier(
			WIA_IPS_ORIENTATION,
			Arrays.asList(ORIENTATION.values())).getComponent();

		xField = new JTextField(6);
		xminField = new JTextField(6);
		xmaxField = new JTextField(6);
		// Each frame handler registers itself in propsComponentHandlerMap, so no reference to it
		// is kept here.
		new FrameFieldsListenerAndVerifier(WIA_IPS_XPOS, xField, xminField, xmaxField);
		yField = new JTextField(6);
		yminField = new JTextField(6);
		ymaxField = new JTextField(6);
		new FrameFieldsListenerAndVerifier(WIA_IPS_YPOS, yField, yminField, ymaxField);
		wField = new JTextField(6);
		wminField = new JTextField(6);
		wmaxField = new JTextField(6);
		new FrameFieldsListenerAndVerifier(WIA_IPS_XEXTENT, wField, wminField, wmaxField);
		hField = new JTextField(6);
		hminField = new JTextField(6);
		hmaxField = new JTextField(6);
		new FrameFieldsListenerAndVerifier(WIA_IPS_YEXTENT, hField, hminField, hmaxField);

		okButton = new JButton(okAction);
		cancelButton = new JButton(cancelAction);
		JPanel pan = new JPanel();
		pan.setBorder(BorderFactory.createEmptyBorder(20, 1, 10, 1));
		GridLayout gridLayout = new GridLayout(1, 2);
		gridLayout.setHgap(3);
		pan.setLayout(gridLayout);
		pan.add(okButton);
		pan.add(cancelButton);

		// row advances after the last component of each grid row.
		int row = 0;

		add(null, new JLabel("Source"), 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
		add("fu", funitComp, 1, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		// The last argument here comes from the scanner's duplex support rather than a fixed true.
		add("duplex", duplexComp, 2, row++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, scanner.isDuplexSupported());
		add(null, new JLabel(" "), 0, row++, 3, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1, 1, true);
		add(null, new JLabel("Mode"), 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
		add("mode", modesComp, 1, row++, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		add(null, new JLabel("Resolution"), 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
		add("resolution", resolComp, 1, row++, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);

		add(null, new JLabel("Page size"), 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
		add("pageSize", paperSourceComp, 1, row++, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		add(null, new JLabel("Orientation"), 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
		add("orientation", orientationComp, 1, row++, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);

		add(null, new JLabel("value"), 1, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
		add(null, new JLabel("min"), 2, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
		add(null, new JLabel("max"), 3, row++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
		add(null, new JLabel("X"), 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
		add("x", xField, 1, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		add("xmin", xminField, 2, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		add("xmax", xmaxField, 3, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		row++;
		add(null, new JLabel("Y"), 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
		add("y", yField, 1, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		add("ymin", yminField, 2, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		add("ymax", ymaxField, 3, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		row++;
		add(null, new JLabel("W"), 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
		add("w", wField, 1, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		add("wmin", wminField, 2, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		add("wmax", wmaxField, 3, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		row++;
		add(null, new JLabel("H"), 0, row, 1, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
		add("h", hField, 1, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		add("hmin", hminField, 2, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		add("hmax", hmaxField, 3, row, 2, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 100, 1, true);
		row++;
		if (winScanner != null)
		{
			add(null, new JLabel(" "), 0, row++, 3, 1, GridBagConstraints.BOTH, GridBagConstraints.CENTER, 1, 1, true);
			SupportedPropertyValues brightness = winScanner.getPropertyValues(WIA_IPS_BRIGHTNESS);
			// Brightness gets a slider only when the property is a range; otherwise its verifier
			// stays null and Scan treats it as valid.
			if (brightness != null && brightness.isRange())
			{
				// Major ticks fall every half span: for a range of -1000 to 1000 the span is 2000,
				// giving ticks at -1000, 0 and 1000.
				int step = brightness.getMaxValue() - brightness.getMinValue();
				brightnessComp = new JSlider(
					SwingConstants.HORIZONTAL,
					brightness.getMinValue(),
					brightness.getMaxValue(),
					winScanner.getBrightness());
				brightnessField = new JTextField(4);
				brightnessField.setText(String.valueOf(brightnessComp.getValue()));
				// One object keeps the slider and field in step: it copies slider moves into the
				// field and checks typed text against the slider's bounds.
				brightnessVerifier = new SliderListenerAndVerifier(brightnessComp, brightnessField);
				brightnessField.setInputVerifier(brightnessVerifier);
				brightnessComp.addChangeListener(brightnessVerifier);
				System.err.println("step = " + brightness.getStepValue());
				brightnessComp.setMajorTickSpacing(step / 2);
				brightnessComp.setPaintTicks(true);
				brightnessComp.setPaintLabels(true);
				add(null, new JLabel("Brightness", SwingConstants.RIGHT), 0, row++, 3, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
				add(null, brightnessComp, 0, row, 3, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 100, 1, true);
				add("brightness", brightnessField, 3, row++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.NORTH, 1, 1, true);
			}
			SupportedPropertyValues contrast = winScanner.getPropertyValues(WIA_IPS_CONTRAST);
			// Contrast follows the brightness steps exactly, with its own verifier.
			if (contrast != null && contrast.isRange())
			{
				int step = contrast.getMaxValue() - contrast.getMinValue();
				contrastComp = new JSlider(
					SwingConstants.HORIZONTAL,
					contrast.getMinValue(),
					contrast.getMaxValue(),
					winScanner.getContrast());
				contrastField = new JTextField(4);
				contrastField.setText(String.valueOf(contrastComp.getValue()));
				contrastVerifier = new SliderListenerAndVerifier(contrastComp, contrastField);
				contrastField.setInputVerifier(contrastVerifier);
				contrastComp.addChangeListener(contrastVerifier);
				contrastComp.setMajorTickSpacing(step / 2);
				contrastComp.setPaintTicks(true);
				contrastComp.setPaintLabels(true);
				add(null, new JLabel("Contrast", SwingConstants.RIGHT), 0, row++, 3, 1, GridBagConstraints.NONE, GridBagConstraints.WEST, 1, 1, true);
				add(null, contrastComp, 0, row, 3, 1, GridBagConstraints.BOTH, GridBagConstraints.WEST, 100, 1, true);
				add("contrast", contrastField, 3, row++, 1, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 1, 1, true);
			}
		}
		add(null, new JPanel(), 0, row++, 4, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 100, 100, true);
		add(null, pan, 0, row++, 4, 1, GridBagConstraints.NONE, GridBagConstraints.CENTER, 1, 1, true);

		System.err.println("Listeners =" + propsComponentHandlerMap);
	}

	protected void selectFU()
	{

	}

	/**
	 * Sets saved and detaches the pane, so device changes no longer reach the handlers once the
	 * window closes.
	 */
	@Override
	public void save()
	{
		super.save();
		saved = true;
		scanner.removeDevicePropertyChangeListener(this);
	}

	/**
	 * Links a slider with the text field showing its value: slider moves update the field, and the
	 * field's verifier checks typed numbers against the slider's bounds.
	 */
	class SliderListenerAndVerifier extends InputVerifier implements ChangeListener
	{

		private JSlider sliderComp;
		/**
		 * Result of the last range check, read by the Scan action; it starts true, so an untouched
		 * field passes.
		 */
		private boolean isCorrect;
		private JTextComponent showComp;

		public SliderListenerAndVerifier(JSlider comp, JTextComponent showComp2)
		{
			sliderComp = comp;
			this.showComp = showComp2;
			isCorrect = true;
		}

		@Override
		public void stateChanged(ChangeEvent e)
		{
			// A slider move always yields an in-range number, so any pink marking on the field is
			// cleared.
			JSlider comp = (JSlider) e.getSource();
			showComp.setText(String.valueOf(comp.getValue()));
			showComp.setBackground(Color.WHITE);
		}

		@Override
		public boolean verify(JComponent input)
		{
			int n;
			try
			{
				// Text that is not an integer is rejected at once.
				n = Integer.parseInt(((JTextComponent) input).getText());
			}
			catch (NumberFormatException e1)
			{
				return false;
			}
			// Bounds are inclusive: with a slider of 0 to 100, 100 passes and 101 turns the field
			// pink. Swing keeps focus in the field while this returns false.
			isCorrect = sliderComp.getMinimum() <= n && n <= sliderComp.getMaximum();
			if (isCorrect)
				showComp.setBackground(Color.WHITE);
			else
				showComp.setBackground(Color.PINK);
			return isCorrect;
		}
	}

	/**
	 * Routes a device change by property id to its handler; ids without a registered handler, such
	 * as properties the item lacked, are ignored.
	 */
	@Override
	public void itemPropertyChanged(SupportedPropertyValues prop)
	{
		DevicePropertyChangeListener listener = propsComponentHandlerMap.get(prop.getPropId());
		if (listener != null) listener.itemPropertyChanged(prop);

	}

}
