package eu.quavobex.indi;

import eu.almevik.util.io.InputStreamLoggedReader;
import eu.almevik.util.io.OutputStreamLoggedWriter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * local channel, server is started as a child process
 * 
 */
public class Local extends Channel {
	private Process process;
	private String name;
	private String shortName;
	
	/**
	 * create an empty local channel
	 */
	public Local() {
		super();
	}
	/**
	 * sets the name
	 * 
	 * @param name name of the executable
	 * 
	 * first a short name is extracted from the executable name.
	 * This shortname is diplayed in toString()
	 * 
	 */
	public void setName(String name) {
		this.name = name;
		// The short name is everything after the last separator. A name with no separator gives
		// lastIndexOf -1, so the whole string is used.
		this.shortName = name.substring(name.lastIndexOf(File.separatorChar)+1);
	}
	/**
	 * get the path to the executable
	 * 
	 * @return path to the executable
	 */
	public String getName() {
		return this.name;
	}
	/**
	 * create a new local channel with executable name
	 * 
	 * @param name name of the executable
	 */
	public Local(String name) {
		this.setName(name);
	}
	/**
	 * starts the process and sets streams.
	 * A thread is started to read stderr
	 * 
	 * @see eu.quavobex.indi.Channel#open()
	 */
	@Override
	public void open() throws IOException {
		/*
		 * we must check if the connection has been already opened
		 */
		if(isOpen())
			return;
		// The name is passed as one array element, so it is never split on spaces and arguments
		// cannot be added through it.
		this.process = Runtime.getRuntime().exec(new String[] { this.name });
		in = Logger.isTraceClasses() ?
				new InputStreamLoggedReader(process.getInputStream(),new PrintWriter(System.out))
				: new InputStreamReader(process.getInputStream());
		out = Logger.isTraceClasses() ?
				new OutputStreamLoggedWriter(process.getOutputStream(),new PrintWriter(System.out))
				: new OutputStreamWriter(process.getOutputStream());
		// The child's stderr must be drained, otherwise the child can block once the pipe buffer
		// fills. The thread is a daemon so it does not keep the JVM alive, and read errors simply
		// end it.
		new Thread("stderr reader") {{ setDaemon(true); start();}
			public void run() {
				try {
					InputStream err = process.getErrorStream();
					int b;
					while ((b = err.read()) != -1)
						System.err.write(b);
				} catch (Exception e) {
				}
			};
		};
		// The base open runs last, after the in and out streams have been set.
		super.open();
	}
	/**
	 * destroy the process and close the channel
	 * 
	 * @see eu.quavobex.indi.Channel#close()
	 */
	@Override
	public void close() {
		if(!isOpen())
			return;
		// The process is destroyed before the channel is closed. The stderr thread ends when its
		// stream reaches end of file or fails.
		this.process.destroy();
		super.close();
	}
	/**
	 * returns the shortname of the executable
	 * 
	 * @see java.lang.Object#toString()
	 */
	public String toString() { return this.shortName; }

}
