package eu.almevik.morena.twain;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Device;
import eu.almevik.morena.Manager;
import eu.almevik.morena.MorenaException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TransferQueue;
import java.util.logging.Level;

/**
 * Talks to an external TWAIN surrogate process through its stdin and stdout. One instance and one
 * process per JVM.
 */
public class TwainManager extends Manager implements TwainConstants {

	private static final boolean LICENSE_CHECK = true;

	private boolean isInitialized = false;
	private static Writer toinp;
	private static volatile boolean twainAvailable;
	private static Process twainProcess;
	private static TransferQueue<String> readq;
	

	private List<Device> devices = new CopyOnWriteArrayList<>();

	public final static TwainManager INSTANCE = new TwainManager();
	
	


	/**
	 * A timeout of 0 returns at once. Otherwise this waits up to timeout seconds. Null means
	 * nothing arrived.
	 */
	protected static String readLine(int timeout) throws InterruptedException {
		if(timeout == 0) {
			return readq.poll();
		}else {
			return readq.poll(timeout, TimeUnit.SECONDS);
		}
	}

	protected static String readLine() throws InterruptedException {
		return readq.take();
	}
	
	/**
	 * Read all that remains in the queue to list
	 * @return
	 * @throws InterruptedException
	 */
	protected static List<String> emptyQueue() throws InterruptedException {
		ArrayList<String> out = new ArrayList<>();
		readq.drainTo(out);
		return out;
	}
	
	private TwainManager() {
		super();
		// readq is static but created here, so it exists once INSTANCE is built and before any
		// reader thread puts into it.
		readq = new LinkedTransferQueue<>();
	}

	@Override
	public List<Device> listDevices() {
		try {
			loadList();
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		return devices;
	}

	@Override
	public boolean available() {
		// A failed start ends the process it started and leaves isInitialized false, so the next
		// call tries to start the process again.
		if (!isInitialized) {
			try {
				/* try to start the twain surrogate process */
				debug("Initializing TWAIN ...");
				initialize();

			} catch (Throwable ex) {
				ex.printStackTrace();
			}
			if (!isInitialized && twainProcess != null) {
				close();
				twainProcess.destroy();
			}
		}
		return isInitialized;
	}
	
	
	private void initialize() throws Exception {
		String debug = "notrace";
		// The surrogate traces only when the log level is ALL.
		if(getLevel().equals(Level.ALL)) {
			debug = "trace";
		}
		ProcessBuilder pb = new ProcessBuilder( TMP_DIR+"\\Morena7TwainApplication.exe" ,  debug);
		Process morenawt = pb.start();
		twainProcess = morenawt;
		
		OutStreamReader ostrr = new OutStreamReader(new BufferedReader(new InputStreamReader(morenawt.getInputStream())));
		ErrStreamReader estrr = new ErrStreamReader(new BufferedReader(new InputStreamReader(morenawt.getErrorStream())));
		
		new Thread(ostrr).start();
		new Thread(estrr).start();
		
		toinp = new OutputStreamWriter(morenawt.getOutputStream());
		
		Thread.sleep(500);
		String lt = new String( licenseText )+"\n";
		// Either way the signature ends in two newlines.
		String lsr = licenseSignatureB64 +( !licenseSignatureB64.endsWith("\n")?"\n\n":"\n");

		// readAll with a 1-second timeout means a surrogate that stays silent for that second
		// still counts as accepting.
		if(sendCommand(lt, 1, true).isOK()) {
			if(sendCommand(lsr, 1, true).isOK()) {
				isInitialized = true;
				// When the JVM exits the hook sends the exit command and then destroys the process.
				Runtime.getRuntime().addShutdownHook(new ShutdownHook());
			}
		}
	}
	
	static class ErrStreamReader implements Runnable {
		private BufferedReader eis;
		ErrStreamReader(BufferedReader on) {
			eis = on;
		}

		public void run() {
			debug("Error Stream Reader started");
			try {
				String s;
				// Reads until end of stream. The final null is traced as well.
				do{
					s = eis.readLine();
					trace("twe: " + s );
				}while(s!=null);
			} catch (IOException e) {
				e.printStackTrace();
			}

			debug("Error Stream Reader finished");

		}
	}
	
	
	static class OutStreamReader implements Runnable {
		BufferedReader o;

		OutStreamReader(BufferedReader on) {
			o = on;
		}

		public void run() {
			debug("Output Stream Reader started");
			// writeCommand only writes while this flag is true.
			twainAvailable = true;
			try {
				do {
					String s = o.readLine();
					trace("inp:" + s);
					// End of stream becomes an ERR line with code 1, so a waiting command throws
					// from CommandResponse.add and this loop ends.
					if(s==null) {
						s = "ERR;1;twain surrogate process closed";
						twainAvailable = false;
					}
					try {
						readq.put(s);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				} while (twainAvailable);
			} catch (IOException e) {
				e.printStackTrace();
			}

			debug("Output Stream Reader finished");

		}
	}

	@Override
	public void close() {
		try {
			// "99" is the exit command. writeCommand does not throw for it even after the process
			// is gone.
			writeCommand("99\n");
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	class ShutdownHook extends Thread{
		
		public void run() {
			try {
				close();
				twainProcess.destroy();
			} catch (Throwable t) {
			}
			debug("twain shutdown...");
		}
	}

	/**
	 * Reads until an empty line, a timeout or a code-1 error. A timeout without readAll throws
	 * code 2. Every exception here is printed and swallowed, so the caller gets the lines read so
	 * far, and isOK is false: the command was not sent or its answer was cut off.
	 */
	protected static CommandResponse	sendCommand(String cmd, int timeout, boolean readAll) throws MorenaException {
		CommandResponse response = new CommandResponse(readAll);

		try {
			
			
			writeCommand(cmd);
			
			// read response strings and put them in response object
			String rl = null;
			do {
				rl = readLine(timeout);//Timeout in seconds
				System.err.println("cmd_inp:"+rl);
				if(rl==null) {
					if(!readAll) {
						throw new MorenaException(2,"Read timeout passed!"); 
					}
					break;
				}
				
				if(rl.isEmpty()) {
					break;
				}
				response.add(rl);
				
			}while(rl!=null);
			
		
			
			
		} catch (Throwable t) {
			
			t.printStackTrace();
			response.fail();
			if (t instanceof InterruptedException) {
				Thread.currentThread().interrupt();
			}

		}
		return response;
	}
	
	protected static CommandResponse	sendCommand(String cmd, boolean readAll) throws MorenaException {
		
		// Default wait of 15 seconds per line.
		return sendCommand(cmd, 15, readAll);
	}

	protected static void writeCommand(String cmd) throws Exception {
		if(twainAvailable) {
			trace("->" + cmd);
			toinp.write(cmd);
			toinp.flush();
		}else {
			trace("cmd not send ->" + cmd);
			if(!cmd.equals("99\n")) {
				throw new MorenaException(3,"twain surrogate process is no longer available");
			}
		}
	}


	/**
	 * Load device list by sending the command 1 to the twain surrogate process.<br>
	 * 
	 * @throws Exception
	 */
	private void loadList() throws Exception  {
		final String command = "1\n";
		

		CommandResponse response = sendCommand(command, true);

		if (response.isOK()) {
			//extract devices from the response and add to the device list
			for (String dd[] : response.getLines()) {
				// Field 0 is the handle and field 2 the name. equals compares handles only, so
				// listing again skips known devices. Devices are never removed. A new device is
				// initialized unless initialization is delayed; a failure is logged.
				TwainScanner dev = new TwainScanner(dd[2], Long.parseLong(dd[0]));
				if (!devices.contains(dev)) {
					if (!Configuration.isInitModeDelayed()) {
						try {
							dev.init();
						} catch (Exception e) {
							error("Error while initializing scanner: " + dev, e);
						}
					}
					devices.add(dev);
				} else {
					trace("dev " + dev + " already exists");
				}
			}
		}else {
			//convert error to global exception
			List<ErrorMessage> errors = response.getErrorMessages();
			// Code 4 is used when the failure carried no ERR line.
			int ex = 4;
			String exmsg = "Loading device list failed! ";
			if(errors.size()>0) {
				ErrorMessage eme = errors.get(0);
				ex = eme.getErrorCode();
				exmsg+=eme.getErrorMessage();
			}
			throw new MorenaException(ex,exmsg);
		}
	}

	@Override
	public String toString() {
		return "TWAIN";
	}

}
