package eu.almevik.morena.wia;

import eu.almevik.morena.Device;
import eu.almevik.morena.DeviceUIDialog;
import eu.almevik.morena.Scanner;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Point;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

/**
 * Modal dialog that shows the scanner's interactive option pane; built only through
 * createDeviceUI.
 */
public class ScannerInteractiveUIDialog extends JDialog implements DeviceUIDialog {
    private static final long serialVersionUID = -8255757619418987701L;

    private boolean usePreview = false;

    Scanner scanner;
    Point location;

    /**
     * Only a Component or null parent and a Scanner device are accepted; any other pair throws,
     * a NullPointerException from building the message when the parent or device is null. A null
     * parent gives the shared root frame of JOptionPane as owner.
     */
    public static ScannerInteractiveUIDialog createDeviceUI(Object parent, Device ds) throws Exception {
        if ((parent == null || parent instanceof Component) && ds instanceof Scanner) {
            return new ScannerInteractiveUIDialog((Component) parent, (Scanner)ds);
        }
        else {
            throw new Exception("Wrong argument types used in createDeviceUI("+
                                parent.getClass().getName()+", "+(ds.getClass().getName()));
        }
    }

    private ScannerInteractiveUIDialog(Component c, Scanner scanner) {
        // The owner is the nearest enclosing Window, so APPLICATION_MODAL blocks the whole
        // application while the dialog is shown.
        super(getOwnerWindowForComponent(c), Dialog.ModalityType.APPLICATION_MODAL);
        this.scanner = scanner;

        setTitle("Interactive options");

        // Holds the owner's position when the dialog is created; display later shifts this point
        // in place.
        location = getOwnerWindowForComponent(c).getLocation();

        setResizable(false);
        // Closing the dialog disposes it, so each instance is meant for one display call.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    }


    /**
     * Shows the interactive options for the scanner as a modal dialog.
     *
     * @return true if the settings were saved, false otherwise.
     */
    @Override
    public boolean display() {
        // create the setting dialog for the scanner

        ScannerInteractiveOptionPane p = new ScannerInteractiveOptionPane(this);
        p.load(scanner);

        add(p);

        pack();

        // place the dialog offset from the owner window
        location.translate(50,50);
        setLocation(location);

        // blocks until the modal dialog is closed
        setVisible(true);

        return p.isSaved();
    }

    /**
     * Walks up the parent chain to the first Window. A null component, or a chain with no Window,
     * falls back to the shared root frame of JOptionPane.
     */
    private static Window getOwnerWindowForComponent(Component c)
    {
        if (c == null) c = JOptionPane.getRootFrame();
        if (c instanceof Window) return (Window)c;
        return getOwnerWindowForComponent(c.getParent());
    }
}
