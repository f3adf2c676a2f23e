/*
 * A Scanner driven by a native ICA device handle, whose constructor starts native initialization.
 * addBitDepth and addResolution build the supported mode and resolution lists one value at a time.
 * startTransfer waits for initialized to become positive, then stores the listener, runs the
 * native transfer and, for a TransferListener, schedules a ProgressReporter on a daemon timer. The
 * reporter polls native progress every 100 ms. Native transfer errors go to the listener rather
 * than to the caller. Mode, resolution, frame and duplex choices are only stored in fields.
 */
package eu.almevik.morena.ica;

import eu.almevik.morena.Manager;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.Scanner;
import eu.almevik.morena.TransferDoneListener;
import eu.almevik.morena.TransferListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Perform scan operation via an ICA device.
 */
public class ICAScanner extends ICADevice implements Scanner {

  /**
   * startTransfer treats any positive value as ready and waits while it is 0; a negative value
   * ends the wait but still counts as not ready.
   */
  private int initialized = 0;

  private int bitDepth = 0;

  private ArrayList<Integer> supportedBitDepths;

  private int resolution = 0;

  private ArrayList<Integer> supportedResolutions;

  /**
   * All four frame values stay -1 until setFrame, which stores them without checking them.
   */
  private int x = -1;

  private int y = -1;

  private int width = -1;

  private int height = -1;

  private int duplexSupported = 0;

  private int duplexEnabled = 0;

  /**
   * -1 until a unit is known; the two functional-unit getters return these values as they stand.
   */
  private int flatbedFU = -1;

  private int feederFU = -1;

  // ----------------------------------------------------------------

  private native void _initialize(long device);

  private native void _transfer(long device, int fu) throws MorenaException;

  private native double _getProgress(long device);

  private native void _cancelTransfer(long device);

  ICAScanner(String name, long handle) {
    super(name, handle);
    // Native initialization starts inside the constructor, before ICAManager adds the device to
    // its list.
    _initialize(handle);
  }

  // ----------------------------------------------------------------

  /**
   * @see eu.almevik.morena.Scanner#startTransfer(eu.almevik.morena.TransferDoneListener, int)
   */
  public void startTransfer(TransferDoneListener listener, int fu) throws Exception {

    // must make sure that device is ready, else wait
    int i = 10;
    // i-- >= 0 passes for i = 10 down to 0, so there are at most 11 waits of up to 1000 ms each. A
    // notify can end a wait early, and an interrupt stops the waiting and falls through to the
    // check below.
    while (initialized == 0 && i-- >= 0) {
      synchronized (this) {
        try {
          Manager.info("Waiting for scanner initialization...");
          wait(1000);
        } catch (InterruptedException e) {
          break;
        }
      }
    }


    // If the device is still not ready, only an error is logged; the listener is not called.
    if (initialized > 0) {
      // Runs before the reporter is built, because ProgressReporter takes its listener from
      // transferDoneListener when it is constructed.
      super.startTransfer(listener, fu);
      try {
        _transfer(handle, fu);
      } catch (MorenaException me) {
        // Native errors go to the listener instead of being thrown, and no progress is reported.
        listener.transferFailed(me.getErrorCode(), me.getMessage());
        return;
      } catch (Throwable t) {
        listener.transferFailed(-1, t.toString());
        return;
      }
      if (reporter != null) {
        // Only one reporter polls at a time. Cancelling the old one sends 100 to its own listener.
        reporter.cancel();
      }
      // Progress is polled only for a TransferListener; the daemon timer is created once, reused
      // for later transfers, and does not keep the JVM alive.
      if (listener instanceof TransferListener) {
        if (timer == null) {
          timer = new Timer(true);
        }
        // The first poll comes after 100 ms and then one every 100 ms until the reporter is
        // cancelled.
        timer.scheduleAtFixedRate(reporter = new ProgressReporter(), 100L, 100L);
      }
    } else {
      Manager.error("Scanner is not initialized...");
    }


  }

  // ----------------------------------------------------------------

  /**
   * @see eu.almevik.morena.Scanner#setMode(int)
   */
  public void setMode(int mode) {
    // Stored as given, for example GRAY_8 as -8.
    bitDepth = mode;
  }

  /**
   * @see eu.almevik.morena.Scanner#getMode()
   */
  public int getMode() {
    return bitDepth;
  }

  // called by ObjC code
  private void addBitDepth(int depth) {
    // Created lazily, so getSupportedModes returns null until the first depth arrives.
    if (supportedBitDepths == null) {
      supportedBitDepths = new ArrayList<Integer>();
    }
    supportedBitDepths.add(Integer.valueOf(depth));
    /* add also invert (color <-> gray) */
    if (depth > 1) {
      supportedBitDepths.add(Integer.valueOf(-depth));
    }
  }

  /**
   * @see eu.almevik.morena.Scanner#getSupportedModes()
   */
  public List<Integer> getSupportedModes() {
    return supportedBitDepths;
  }

  // ----------------------------------------------------------------

  /**
   * @see eu.almevik.morena.Scanner#setResolution(int)
   */
  public void setResolution(int res) {
    resolution = res;
  }

  /**
   * @see eu.almevik.morena.Scanner#getResolution()
   */
  public int getResolution() {
    return resolution;
  }

  // called by ObjC code
  private void addResolution(int res) {
    // Null until the first callback; values keep their arrival order, duplicates included.
    if (supportedResolutions == null) {
      supportedResolutions = new ArrayList<Integer>();
    }
    supportedResolutions.add(Integer.valueOf(res));
  }

  /**
   * @see eu.almevik.morena.Scanner#getSupportedResolutions()
   */
  public List<Integer> getSupportedResolutions() {
    return supportedResolutions;
  }

  // ----------------------------------------------------------------

  /**
   * @see eu.almevik.morena.Scanner#setFrame(int, int, int, int)
   */
  public void setFrame(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
  }

  // ----------------------------------------------------------------

  /**
   * @see eu.almevik.morena.Scanner#cancelTransfer()
   */
  public void cancelTransfer() {
    // Cancelling the reporter first sends 100 to its listener, and then the native transfer is
    // cancelled.
    if (reporter != null) {
      reporter.cancel();
    }
    _cancelTransfer(handle);
  }

  // ----------------------------------------------------------------

  /**
   * @see eu.almevik.morena.Scanner#getFlatbedFunctionalUnit ()
   */
  public int getFlatbedFunctionalUnit() {
    return flatbedFU;
  }

  /**
   * @see eu.almevik.morena.Scanner#getFeederFunctionalUnit ()
   */
  public int getFeederFunctionalUnit() {
    return feederFU;
  }

  // ----------------------------------------------------------------

  /**
   * @see eu.almevik.morena.Scanner#isDuplexSupported()
   */
  public boolean isDuplexSupported() {
    // Any nonzero value counts as supported.
    return duplexSupported != 0;
  }

  /**
   * @see eu.almevik.morena.Scanner#isDuplexEnabled()
   */
  public boolean isDuplexEnabled() {
    return duplexEnabled != 0;
  }

  /**
   * @see eu.almevik.morena.Scanner#setDuplexEnabled(boolean)
   */
  public void setDuplexEnabled(boolean enable) {
    duplexEnabled = (enable) ? 1 : 0;
  }

  // ----------------------------------------------------------------

  /**
   * @see eu.almevik.morena.Scanner#setProperty(int, java.lang.Object)
   */
  public void setProperty(int propertyCode, Object propertyValue) throws MorenaException {
    // Always throws with code -999; properties are set through the dedicated setters instead.
    throw new MorenaException(-999, "Not implemented!");
  }


  // member class
  private class ProgressReporter extends TimerTask {

    /**
     * -1 means the first poll is reported, unless the progress itself reads -1.
     */
    private int lastStatus = -1;

    /** The listener of the transfer this reporter was scheduled for. */
    private final TransferListener listener = (TransferListener) transferDoneListener;

    public void run() {
      // Progress is truncated to int, so 42.9 becomes 42, and only a change from the last value is
      // sent.
      int status = (int) _getProgress(handle);
      if (status != lastStatus) {
        listener.transferProgress(status);
        lastStatus = status;
      }
    }

    /**
     * Always reports 100 to this reporter's listener, even when cancelled mid-transfer.
     */
    public boolean cancel() {
      // lastStatus becomes 100, so a later poll that reads 100 is not sent again.
      listener.transferProgress(lastStatus = 100);
      return super.cancel();
    }

  }

}
