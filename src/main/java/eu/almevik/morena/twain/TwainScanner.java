/*
 * Drives one TWAIN source through the surrogate process, exchanging text command lines by way of
 * TwainManager.sendCommand. init selects the source and reads the current values with command 10
 * and the supported values with command 11, keeping the parsed results in propVals. The setters
 * only change fields. run, started on its own thread by startTransfer, compares those fields with
 * internalCaps and sends commands 20, 21 or 22 only for values that differ. It then starts the
 * transfer with 50 or 51 and hands each reply line to the listeners; the reply queue is the static
 * one in TwainManager.
 */
package eu.almevik.morena.twain;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.DeviceBase;
import eu.almevik.morena.MorenaException;
import eu.almevik.morena.TransferDoneListener;
import eu.almevik.morena.WinScanner;
import eu.almevik.morena.wia.SupportedPropertyValues;
import eu.almevik.morena.wia.WIAConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TwainScanner extends DeviceBase implements WinScanner, TwainConstants, WIAConstants, Runnable {

	/**
	 * Seconds that run waits for each transfer reply line when the native UI is off. It is public,
	 * static and mutable, so a change applies to every scanner.
	 */
	public static int TRANSFER_TIMEOUT = 60; //transfer in seconds
	/**
	 * With the value 0, run waits through TwainManager.readLine() with no time limit.
	 */
	public static int TRANSFER_TIMEOUT_UI = 0; //transfer in seconds without timeout 0
	
	/**
	 * Returned as is by getSupportedResolutions. The values the source reports for WIA_IPS_XRES go
	 * to propVals instead.
	 */
	private static final int[] RESOL_SHORT_LIST = { 75, 100, 150, 200, 300 };
	/**
	 * CommandResponse.getPropertyValue looks up descriptions here; an id that is missing gives a
	 * null description.
	 */
	public static final Map<Integer, String> CAPS_DESC = new HashMap<>();
	
	static{
		CAPS_DESC.put(WIA_IPS_XRES, "X Resolution");
		CAPS_DESC.put(WIA_IPA_DEPTH, "Bit depth");
		CAPS_DESC.put(WIA_IPS_BRIGHTNESS, "Brightness");
		CAPS_DESC.put(WIA_IPS_CONTRAST, "Contrast");
		CAPS_DESC.put(WIA_IPA_DATATYPE, "Pixel type");
	}

	/**
	 * Both stay -1 until init runs or while the source rejects a switch to that unit; init sets
	 * them to 1 and 2.
	 */
	private int fuFlatbed = -1; //-1 means not set yet
	private int fuFeeder  = -1;
	
	private int capUnits;
	private boolean feederEnabled;
	private boolean duplexSupported;
	private boolean duplexEnabled;
	
	private List<Integer> supportedResolutions;
	private int resolution;
	private int pixelType;
	private int brightness;
	private int contrast;
	private int framex;
	private int framey;
	private int framew;
	private int frameh;
	private int pgcount;
	/**
	 * Values the source is believed to hold. run sends a setting only when its field differs from
	 * the value here.
	 */
	private InternalCaps internalCaps;
	
	
	/**
	 * init fills this only for ids whose command 11 reply was OK, so getPropertyValues returns
	 * null for the others.
	 */
	private Map<Integer, SupportedPropertyValues> propVals = new HashMap<>();
	

	protected TwainScanner(String name, long handle) {
		super(name, handle);
		
		supportedResolutions = new ArrayList<Integer>();
		for(int res : RESOL_SHORT_LIST) {
			supportedResolutions.add(res);
		}
		
		internalCaps = new InternalCaps();
		
	}


	@Override
	public boolean equals(Object obj) {
		if(obj instanceof TwainScanner) {
			// Compares handles only, so two scanners with the same handle but different names are
			// equal; TwainManager.loadList relies on this to skip known devices.
			return handle==((TwainScanner)obj).handle; 
		}else {
			return false;
		}
	}

	/**
	 * Select this scanner as the current data source for TWAIN application.
	 * @throws Exception 
	 */
	private void select() throws Exception {
		// The image directory is created first, so the absolute path sent with command 2 (for
		// example "2 <handle> <path>\n") exists.
		Path pth = Paths.get(IMAGE_DIR);
		Files.createDirectories(pth);
		String command = new Command("2").app(handle).app(pth.toAbsolutePath().toString()).toString();
		
		CommandResponse response = sendCommand(command, true);
		
		// readAll is true, so a reply with no lines still counts as OK; only an ERR line or a
		// failed send makes this throw.
		if(!response.isOK()) {
			throw new Exception(response.getErrorMessages().toString());
		}
	}

	/**
	 * Check if duplex is available.
	 * @throws Exception
	 */
	private void checkDuplexAvailability()	throws Exception {
		CommandResponse response;
		// Each query returns a single integer, where non-zero means true. The second query runs
		// only when the first reports support. Without an OK reply the flags keep their earlier
		// values.
		response = sendCommand(new Command("10").app( 4114 ).toString(), false);
		
		if(response.isOK()) {
			duplexSupported = response.getIntValue()!=0;
		}
		if(duplexSupported) {
			
			response = sendCommand(new Command("10").app( 4115 ).toString(), false);
			
			if(response.isOK()) {
				duplexEnabled = response.getIntValue()!=0;
				internalCaps.duplexEnabled = duplexEnabled;
			}
		}
	}


	@Override
	public void init() throws Exception {

		TwainManager.debug("initializing ...");


		// Comes first so the queries that follow go to this source.
		select();


		CommandResponse response  = null;
		//feeder enabled?
		response = sendCommand(new Command("10").app(4098).toString(), false);
		if(response.isOK()) {
			feederEnabled = response.getIntValue()!=0;
			internalCaps.feederEnabled = feederEnabled;
		}else {
			List<ErrorMessage> errors = response.getErrorMessages();
			String err = errors.get(0).getErrorMessage();
			if(err.startsWith("Can't open source")) {
				throw new MorenaException(errors.get(0).getErrorCode(), err);
			}
		}

		// Probes the unit that is not active. With the feeder on, init switches to value 0,
		// records flatbed unit 1 if that is accepted, then switches back to 1. With it off, init
		// switches to 1, records the feeder and its duplex support, then switches back to 0. The
		// result of each switch back is not checked.
		if(feederEnabled) {
			checkDuplexAvailability();
			fuFeeder = 2;
			if(sendCommand(new Command("20").app(4098).app(0).toString(), true).isOK()) {
				fuFlatbed = 1;
				sendCommand(new Command("20").app(4098).app(1).toString(), true);
			}
		}else {
			fuFlatbed = 1;
			if(sendCommand(new Command("20").app(4098).app(1).toString(), true).isOK()) {
				fuFeeder = 2;
				checkDuplexAvailability();
				sendCommand(new Command("20").app(4098).app(0).toString(), true);
			}
		}


		//x-res

		response = sendCommand(new Command("10").app(4376).toString(), false);
		// If the reply is not OK, resolution keeps its old value, which is 0 on a new scanner.
		if(response.isOK()) {
			resolution = response.getIntValue();
			internalCaps.resolution = resolution ;
		}
		response = sendCommand(new Command("11").app(4376).toString(), false);

		if (response.isOK()) {
			SupportedPropertyValues sv = response.getPropertyValue(WIA_IPS_XRES);
			// Only the resolution entry gets the current value; the brightness and contrast
			// entries are stored as parsed.
			sv.setCurrentValue(resolution);
			propVals.put(WIA_IPS_XRES, sv);
		}

		//color mode
		response = sendCommand(new Command("10").app(257).toString(), false);
		if(response.isOK()) {
			pixelType = response.getIntValue();
			internalCaps.pixelType = pixelType;
		}


		//brightness
		response = sendCommand(new Command("10").app(4353).toString(), false);
		if(response.isOK()) {
			brightness = response.getIntValue();
			internalCaps.brightness = brightness;
		}
		//brightness range
		response = sendCommand(new Command("11").app(4353).toString(), false);
		if (response.isOK()) {
			SupportedPropertyValues sv = response.getPropertyValue(WIA_IPS_BRIGHTNESS);
			propVals.put(WIA_IPS_BRIGHTNESS, sv);
		}
		//contrast
		response = sendCommand(new Command("10").app(4355).toString(), false);
		if(response.isOK()) {
			contrast = response.getIntValue();
			internalCaps.contrast = contrast;
		}
		//contrast range
		response = sendCommand(new Command("11").app(4355).toString(), false);
		if (response.isOK()) {
			SupportedPropertyValues sv = response.getPropertyValue(WIA_IPS_CONTRAST);
			propVals.put(WIA_IPS_CONTRAST, sv);
		}
		
		System.err.println(propVals);
		// Called last, after every query has run.
		super.init();
	}

	@Override
	public void startTransfer(TransferDoneListener transferDoneListener, int functionalUnit) throws Exception {
		// The base class is called before feederEnabled may be flipped, so it sees the value from
		// before the request.
		super.startTransfer(transferDoneListener, functionalUnit);
		System.err.println("functional unit = "+functionalUnit +" feederEnabled="+feederEnabled);
		// When the requested unit differs from the current one, feederEnabled is flipped. run()
		// then sees a mismatch with internalCaps and sends the switch. For example, unit 2 with
		// feederEnabled false sets it to true. Unit 0 keeps the unit in use.
		if(		functionalUnit == 0 ||
				(functionalUnit == 2 && feederEnabled ) || 
				(functionalUnit == 1 && !feederEnabled )
				) {
		}else {
			feederEnabled=!feederEnabled;
		}
		// Each call starts a new thread running run, so this returns before scanning; results and
		// errors reach the listener.
		new Thread(this).start();
	}

	private void fireTransferFailed(ErrorMessage emsg) {
		fireTransferFailed(emsg.getErrorCode(), emsg.getErrorMessage());
	}


	@Override
	public int getMode() {
		// A pixel type other than 0, 1 or 2 gives mode 0.
		return pixelType2Mode(pixelType);
	}



	@Override
	public void setMode(int mode) {

		// Other modes leave pixelType unchanged. The new value is sent at the next transfer.
		switch(mode) {
		case RGB_8: //color
			pixelType = 2;
			break;
		case GRAY_8: //grayscale
			pixelType = 1;
			break;
		case BLACK_AND_WHITE: //binary
			pixelType = 0;
			break;
		}
	}



	@Override
	public List<Integer> getSupportedModes() {
		ArrayList<Integer> asl = new ArrayList<>();
		asl.add(BLACK_AND_WHITE);
		asl.add(GRAY_8);
		asl.add(RGB_8);
		return asl;
	}



	@Override
	public int getResolution() {
		return resolution;
	}


	@Override
	public void setResolution(int resol) {
		// No check against the supported values; the source answers the command 21 sent in run.
		resolution = resol;
	}

	@Override
	public java.util.List<Integer> getSupportedResolutions() {
		return supportedResolutions;
	}

	@Override
	public void setFrame(int x, int y, int w, int h) {
		// Given in pixels at the current resolution; run converts them with pix2units before
		// sending.
		this.framex = x;
		this.framey = y;
		this.framew = w;
		this.frameh = h;
	}

	@Override
	public void cancelTransfer() {
		
	}


	@Override
	public int getFlatbedFunctionalUnit() {
		return fuFlatbed;
	}

	@Override
	public int getFeederFunctionalUnit() {
		return fuFeeder;
	}



	@Override
	public boolean isDuplexSupported() {
		return duplexSupported;
	}

	@Override
	public boolean isDuplexEnabled() {
		return duplexEnabled;
	}

	@Override
	public void setDuplexEnabled(boolean duplex) {
		// Sent in run only when it differs from internalCaps.duplexEnabled; duplexSupported is not
		// checked here.
		duplexEnabled = duplex;
	}

	public int getPgcount() {
		return pgcount;
	}


	/**
	 * With 0, run sends neither autofeed nor a page count.
	 */
	public void setPgcount(int pgcount) {
		this.pgcount = pgcount;
	}

	private CommandResponse sendCommand(String cmd, boolean readAll)  throws MorenaException{
		return TwainManager.sendCommand(cmd, readAll);
	}

	/**
	 * Builds one space-separated command line. For example, new
	 * Command("20").app(4098).app(1).toString() gives "20 4098 1\n".
	 */
	class Command{
		StringBuilder sb = new StringBuilder();
		
		public Command(String cmd) {
			sb.append(cmd);
		}
		
		public Command app(int data) {
			sb.append(" ").append(data);
			return this;
		}
		public Command app(long data) {
			sb.append(" ").append(data);
			return this;
		}

		public Command app(double data) {
			sb.append(" ").append(data);
			return this;
		}

		public Command app(String data) {
			sb.append(" ").append(data);
			return this;
		}
		
		public Command endl() {
			sb.append("\n");
			return this;
		}

		public String toString() {
			// Adds the newline only when none is present after position 0. Because toString
			// appends to sb, a second call finds that newline and adds no other.
			if(sb.indexOf("\n")>0) {
				return sb.toString();
			}else {
				return sb.append("\n").toString();
			}
		}

	}
	
	
	
	
	@Override
	/**
	 * Make scan in the separate thread see {@link Thread#run()}.
	 */
	public void run() {
		System.err.println("* feederEnabled="+feederEnabled+"   lastFeederEnabled="+internalCaps.feederEnabled);
		
		try {
			// The source is selected again before every transfer, even when it was selected
			// earlier.
			select();
			
			// With the native UI enabled, no setting is sent; the source's own dialog decides.
			if(!Configuration.isNativeUIEnabled()) {
				if(
					internalCaps.feederEnabled != feederEnabled
					) {
					Command ficmd = new Command("20").app(4098).app(feederEnabled?1:0);
					if(sendCommand(ficmd.toString(), true).isOK()) {
						// internalCaps changes only on an OK reply, so a rejected setting is sent
						// again at the next transfer.
						internalCaps.feederEnabled = feederEnabled;
					}
				}
			
				if(
					internalCaps.duplexEnabled != duplexEnabled
					) {
					Command dmcmd = new Command("20").app(4115).app(duplexEnabled?1:0);
					if(sendCommand(dmcmd.toString(), true).isOK()) {
						internalCaps.duplexEnabled = duplexEnabled;
					}
				}
			
				if(feederEnabled ) {
					//check page count parameter
					if(pgcount!=0) {
						//autofeed
						Command asfcmd = new Command("20").app(4103).app(1);//setautofeed
						if(sendCommand(asfcmd.toString(), true).isOK()) {
							TwainManager.trace("OK set autofeed");
						}
						//page count
						Command cpgcmd = new Command("20").app(1).app(pgcount);
						if(sendCommand(cpgcmd.toString(), true).isOK()) {
							TwainManager.trace("OK set pgcount="+pgcount);
						}
					}
				}
				//pixel type
				if(internalCaps.pixelType!=pixelType) {
					Command cmd = new Command("20").app(257).app(pixelType);
					if(sendCommand(cmd.toString(), true).isOK()) {
						internalCaps.pixelType=pixelType;
					}
				}
			
				//resolution
				if(internalCaps.resolution!=resolution) {
					Command cmd = new Command("21").app(4376).app(resolution);
					
					if(sendCommand(cmd.toString(), true).isOK()) {
						internalCaps.resolution=resolution;
					}
				}
				
				//brightness
				if(internalCaps.brightness!=brightness) {
					Command cmd = new Command("21").app(4353).app(brightness);
					// readAll is false here, so isOK needs at least one reply line before the
					// timeout.
					if(sendCommand(cmd.toString(), false).isOK()) {
						internalCaps.brightness=brightness;
					}

				}
				
				//contrast
				if(internalCaps.contrast!=contrast) {
					Command cmd = new Command("21").app(4355).app(contrast);
					
					if(sendCommand(cmd.toString(), false).isOK()) {
						internalCaps.contrast=contrast;
					}
				}

				//frame
				if(internalCaps.framex!=framex || internalCaps.framey!=framey ||
						internalCaps.framew!=framew || internalCaps.frameh!=frameh) {

					//units
					CommandResponse response = sendCommand(new Command("10").app(258).toString(), false);

					if(response.isOK()) {
						capUnits = response.getIntValue();
					}

					// For example, with capUnits 0 and resolution 300, a framew of 600 becomes 2.0
					// inches; with capUnits 1 it becomes 5.08.
					double x = pix2units(framex), y = pix2units(framey), w = pix2units(framew), h = pix2units(frameh);
					Command cmd = new Command("22").app(x).app(y).app(w).app(h);

					if(sendCommand(cmd.toString(), false).isOK()) {
						internalCaps.framex	= framex;
						internalCaps.framey = framey;
						internalCaps.framew = framew;
						internalCaps.frameh = frameh;
					}
				}
			
			}


			
			
			TwainManager.info("transfer started ...");
			// Command 51 is used in file transfer mode, otherwise 50. The second field is 1 when
			// the native UI is enabled.
			String scommand = Configuration.isFileTransferMode()?"51":"50";

			// Written directly instead of through sendCommand, because the loop below reads the
			// reply line by line, with its own timeout.
			TwainManager.writeCommand(scommand +" "+(Configuration.isNativeUIEnabled()?1:0)+"\n");

			String rl = null;
			Thread.sleep(500);
			
			do {
				// Every line that is neither empty nor ERR is passed to fireTransferDone. An empty
				// line ends the transfer.
				// With the native UI the person takes the time they need: TRANSFER_TIMEOUT_UI, 0 for none.
				int timeout = Configuration.isNativeUIEnabled() ? TRANSFER_TIMEOUT_UI : TRANSFER_TIMEOUT;
				rl = timeout == 0 ? TwainManager.readLine() : TwainManager.readLine(timeout);//gets images separated by empty line, error or timeout 
				System.err.println("tr_inp:"+rl);
				if(rl==null) {
					// Only the timed read returns null. The exception is caught below and reported
					// with code 65535.
					throw new MorenaException(2,"Read timeout passed!"); 
				}


				if(rl.isEmpty()) {
					break;
				}
				if(!rl.startsWith("ERR")) {
					fireTransferDone(rl);
				}else {
					fireTransferFailed(new ErrorMessage(rl));
					//and empty queue .. the transfer is finished
					List<String> left = TwainManager.emptyQueue();
					for(String ll : left) {
						System.err.println("throw_inp:"+ll);
					}
					break;
				}
			}while(rl!=null);

			TwainManager.info("transfer finished!");
			
			
		}catch (Throwable e) {
			e.printStackTrace();
			try {
				// Any failure, including a timeout, reaches the listener with code 65535. An
				// exception from the listener is printed, not thrown on.
				fireTransferFailed(65535, e.getLocalizedMessage());
			} catch (Exception listenerError) {
				listenerError.printStackTrace();
			}
		}

	}

	/**
	 * All fields start at 0 or false. init fills every field but the frame, so the first transfer
	 * with a non-zero frame sends command 22.
	 */
	class InternalCaps{
		boolean feederEnabled;
		boolean duplexEnabled;
		int resolution;
		int pixelType;
		int brightness;
		int contrast;
		int framex;
		int framey;
		int framew;
		int frameh;
		
	}

	private int pixelType2Mode(int pixelType) {
		int mode = 0;
		switch(pixelType) {
		case 2: mode = RGB_8; break;
		case 1: mode = GRAY_8; break;
		case 0: mode = BLACK_AND_WHITE; break;
		}
		return mode;
	}

	@Override
	public int getBrightness() {
		return brightness;
	}

	@Override
	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	@Override
	public int getContrast() {
		return contrast;
	}

	@Override
	public void setContrast(int contrast) {
		this.contrast = contrast;
	}
	
	@Override
	public SupportedPropertyValues getPropertyValues(int prop) {
		// Gives null for an id that init did not store.
		return propVals.get(prop);
	}

	@Override
	public void setPropertyValue(int prop, int value) {
		// Like its setter's value, each is sent at the next transfer. Other ids are ignored.
		switch(prop) {
		case WIA_IPS_XRES:
			setResolution(value);
			break;
		case WIA_IPS_BRIGHTNESS:
			setBrightness(value);
			break;
		case WIA_IPS_CONTRAST:
			setContrast(value);
			break;
		}
	}

	@Override
	public void setProperty(int prop, Object value) throws Exception {
		// Values that are not Integer are ignored.
		if(value instanceof Integer) {
			setPropertyValue(prop, (Integer) value);
		}
	}

	/**
	 * Convert pixels to units. internal caps.
	 * @param pix
	 * @return
	 */
	private double pix2units(int pix) {
		// capUnits stays 0 until run reads it. Unit codes other than 0 and 1 send the pixel value
		// unchanged.
		switch(capUnits) {
		case 0: //inches
			return (double)pix/resolution; 
		case 1: //centimeters
			return 2.54*pix/resolution;
		default: 
			return pix;
		}
	}
}
