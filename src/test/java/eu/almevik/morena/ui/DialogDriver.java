package eu.almevik.morena.ui;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.almevik.morena.Device;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * Runs Device.setupDevice on its own thread, as a program does, and lets a test act on the dialog
 * it shows while display() blocks.
 */
public class DialogDriver {

  private FutureTask<Boolean> setup;

  /** The dialog that setupDevice opened. */
  public JDialog dialog;

  /** Starts setupDevice and waits until its dialog shows; a dialog left open fails the test. */
  public DialogDriver(final Device device, final Object window) throws Exception {
    setup = new FutureTask<Boolean>(new Callable<Boolean>() {
      public Boolean call() {
        return device.setupDevice(window);
      }
    });
    // A dialog already showing would be caught by the polling below and taken for the one
    // setupDevice opens, so the test refuses to start with one open.
    for (Window w : Window.getWindows()) {
      assertTrue("a dialog is open already", !(w instanceof JDialog) || !w.isShowing());
    }
    // setupDevice runs off the event thread because display() blocks until the dialog closes; this
    // thread keeps polling meanwhile and the FutureTask keeps the result.
    new Thread(setup).start();
    long deadline = System.currentTimeMillis() + 20000;
    // Polls every 20 ms for up to 20 s. If several dialogs show, the last one in
    // Window.getWindows() wins.
    while (dialog == null) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w.isShowing()) {
          dialog = (JDialog) w;
        }
      }
      if (System.currentTimeMillis() > deadline) {
        fail("no dialog");
      }
      Thread.sleep(20);
    }
  }

  /** The components of a type in the dialog, in layout order. */
  public <T extends Component> List<T> all(Class<T> type) {
    List<T> found = new ArrayList<T>();
    collect(dialog.getContentPane(), type, found);
    return found;
  }

  private static <T> void collect(Container c, Class<T> type, List<T> found) {
    for (Component child : c.getComponents()) {
      if (type.isInstance(child)) {
        found.add(type.cast(child));
      }
      // A combo's arrow button and editor field are its own children; descending into them would
      // add stray buttons and text fields and shift every index the tests use.
      if (child instanceof Container && !(child instanceof JComboBox)) {
        collect((Container) child, type, found);
      }
    }
  }

  /** Runs an action on the event thread. */
  public void act(Runnable action) throws Exception {
    // Swing components are touched only on the event thread; invokeAndWait returns after the
    // action and any events queued before it have run.
    SwingUtilities.invokeAndWait(action);
  }

  /** Clicks the button with that text and returns what setupDevice returned. */
  public boolean close(final String button) throws Exception {
    click(button);
    // Waits at most 20 s; a click that does not end setupDevice fails with a timeout, and an
    // exception inside setupDevice is rethrown here.
    boolean result = setup.get(20, TimeUnit.SECONDS);
    assertTrue(!dialog.isShowing());
    return result;
  }

  /** Clicks the button with that text. */
  public void click(final String button) throws Exception {
    act(new Runnable() {
      public void run() {
        // Every button with that text is clicked, not just the first.
        for (AbstractButton b : all(AbstractButton.class)) {
          if (button.equals(b.getText())) {
            b.doClick();
          }
        }
      }
    });
  }
}
