/*
 * Tests Client over in-memory channels. Peer pipes text into the Channel's reader and splits
 * everything the channel writes into queued lines, so the test plays the device or driver at the
 * other end. A dynamic proxy registered as the only ProtocolListener queues each call's method
 * name with its arguments, and hear() takes calls from that queue. The tests cover typed listener
 * calls for each INDI element, the XML the client writes, forwarding between a snooping channel
 * and a driver channel, dropping channels, and tracing through Logger.
 */
package eu.quavobex.indi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.ParsePosition;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.IntStream;

import org.junit.Before;
import org.junit.Test;

import eu.quavobex.indi.ProtocolListener.BLOB;
import eu.quavobex.indi.ProtocolListener.BLOBEnable;
import eu.quavobex.indi.ProtocolListener.DefNumber;

/**
 * A Client with its channels: what peers send reaches the listeners, what the client asks goes
 * out as INDI XML.
 */
public class ClientTest {

	/**
	 * said() formats Dates back into this form, so values parsed from it compare as plain text.
	 */
	static final String STAMP = "2024-05-06T07:08:09";

	/**
	 * A channel whose peer is the test: what the test sends is parsed, what the channel writes is
	 * queued line by line.
	 */
	static class Peer extends Channel {
		/**
		 * The test writes here, and the channel reads the PipedReader connected to it.
		 */
		final PipedWriter peer = new PipedWriter();
		final BlockingQueue<String> lines = new LinkedBlockingQueue<>();

		Peer() throws IOException {
			in = new PipedReader(peer, 1 << 16);
			out = new Writer() {
				StringBuilder line = new StringBuilder();

				public void write(char[] chars, int offset, int length) {
					// A line is queued only when its newline arrives; a partial line stays in the
					// builder across writes.
					for (int i = offset; i < offset + length; i++) {
						if (chars[i] != '\n') {
							line.append(chars[i]);
						} else {
							lines.add(line.toString());
							line.setLength(0);
						}
					}
				}
				public void flush() {
				}
				public void close() {
				}
			};
		}

		void send(String xml) throws IOException {
			peer.write(xml + "\n");
			// flush wakes a reader waiting on the pipe.
			peer.flush();
		}

		/** The next line the channel wrote, its timestamp replaced by T when it has the INDI form. */
		String next() throws InterruptedException {
			String line = lines.poll(5, TimeUnit.SECONDS);
			assertNotNull("nothing written", line);
			// Timestamps differ on each run, so any yyyy-MM-ddTHH:mm:ss value becomes T; lines
			// without one pass unchanged.
			return line.replaceAll("timestamp='\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d'", "timestamp='T'");
		}
	}

	Client client = new Client();
	BlockingQueue<Object[]> heard = new LinkedBlockingQueue<>();

	@Before
	public void listen() {
		// Every listener call is recorded; only toString gets a value, because it must return a
		// String, and every other method returns null.
		client.addClientListener((ProtocolListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ProtocolListener.class }, (proxy, method, args) -> {
					heard.add(new Object[] { method.getName(), args });
					return method.getName().equals("toString") ? "listener" : null;
				}));
	}

	Peer open() throws Exception {
		Peer peer = new Peer();
		client.addChannel(peer);
		// Opening writes getProperties and then enableBLOB Also, which tests that read the peer
		// must take first.
		peer.open();
		return peer;
	}

	/** The arguments of the listeners' next call of this method. */
	Object[] hear(String method) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 5000;
		// Each poll waits only for the time left, so the search ends within 5 s in all; calls of
		// other methods are discarded, not requeued.
		for (Object[] call; (call = heard.poll(deadline - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;) {
			if (call[0].equals(method)) {
				return (Object[]) call[1];
			}
		}
		throw new AssertionError("no " + method);
	}

	/** The arguments as text, dates in INDI's form. */
	static String said(Object[] args) {
		StringBuilder text = new StringBuilder();
		for (Object arg : args) {
			// Dates go through the shared TIMESTAMP_FORMAT so they match STAMP; every other
			// argument prints through its toString.
			text.append(text.length() > 0 ? ", " : "").append(arg instanceof Date ? CommonConstants.TIMESTAMP_FORMAT.format(arg) : arg);
		}
		return text.toString();
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// Checks every 10 ms and fails once 5 s have passed.
		for (long deadline = System.currentTimeMillis() + 5000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("waited in vain", System.currentTimeMillis() < deadline);
		}
	}

	@Test
	public void everyElementReachesTheListenersTyped() throws Exception {
		Peer peer = open();
		peer.send("<defTextVector device='Cam' name='INFO' label='Info' group='Main' state='Idle' perm='ro' timeout='5' timestamp='" + STAMP
				+ "' message='hi'><defText name='MODEL' label='Model'> A &amp; B </defText></defTextVector>");
		// The entity is decoded and the spaces around the text are trimmed: " A &amp; B " becomes
		// "A & B".
		assertEquals("Cam, INFO, Info, Main, Idle, ro, 5, " + STAMP + ", hi, [MODEL=A & B]", said(hear("defTextVector")));
		peer.send("<defNumberVector device='Cam' name='POS' label='Pos' group='Main' state='Ok' perm='rw'>"
				+ "<defNumber name='RA' label='RA' format='%010.6m' min='0' max='24' step='0:0:1'>12:30:36</defNumber></defNumberVector>");
		Object[] numbers = hear("defNumberVector");
		// 12:30:36 is 12 + 30/60 + 36/3600 = 12.51; a missing timeout reads 0, and a missing
		// timestamp and message read null.
		assertEquals("Cam, POS, Pos, Main, Ok, rw, 0, null, null, [RA=12.51]", said(numbers));
		DefNumber ra = ((List<DefNumber>) numbers[9]).get(0);
		assertEquals("RA %010.6m 0.0 24.0", ra.label + " " + ra.format + " " + ra.min + " " + ra.max);
		// step 0:0:1 is 1/3600 as a number.
		assertEquals(1 / 3600.0, ra.step, 1e-12);
		peer.send("<defSwitchVector device='Cam' name='CONNECTION' label='Conn' group='Main' state='Busy' perm='wo' rule='OneOfMany'>"
				+ "<defSwitch name='CONNECT' label='On'>On</defSwitch><defSwitch name='DISCONNECT' label='Off'>Off</defSwitch></defSwitchVector>");
		assertEquals("Cam, CONNECTION, Conn, Main, Busy, wo, OneOfMany, 0, null, null, [CONNECT=true, DISCONNECT=false]",
				said(hear("defSwitchVector")));
		peer.send("<defLightVector device='Cam' name='STATUS' label='Status' group='Main' state='Alert'>"
				+ "<defLight name='COOLER' label='Cooler'>Busy</defLight></defLightVector>");
		assertEquals("Cam, STATUS, Status, Main, Alert, null, null, [COOLER=Busy]", said(hear("defLightVector")));
		peer.send("<defBLOBVector device='Cam' name='CCD1' label='Image' group='Main' state='Idle' perm='ro'><defBLOB name='CCD1' label='Image'/></defBLOBVector>");
		assertEquals("Cam, CCD1, Image, Main, Idle, ro, 0, null, null, [CCD1]", said(hear("defBLOBVector")));

		peer.send("<setTextVector device='Cam' name='INFO' state='Ok' timeout='3' timestamp='" + STAMP + "' message='m'><oneText name='MODEL'>X</oneText></setTextVector>");
		assertEquals("Cam, INFO, Ok, 3, " + STAMP + ", m, {MODEL=X}", said(hear("setTextVector")));
		peer.send("<setNumberVector device='Cam' name='POS' state='Busy'><oneNumber name='RA'>-1:30</oneNumber><oneNumber name='DEC'>45.5</oneNumber></setNumberVector>");
		// -1:30 gives -1.5, so the sign covers the whole value: -(1 + 30/60).
		assertEquals("Cam, POS, Busy, 0, null, null, {RA=-1.5, DEC=45.5}", said(hear("setNumberVector")));
		peer.send("<setSwitchVector device='Cam' name='CONNECTION' state='Ok'><oneSwitch name='CONNECT'>Off</oneSwitch><oneSwitch name='DISCONNECT'>On</oneSwitch></setSwitchVector>");
		assertEquals("Cam, CONNECTION, Ok, 0, null, null, {CONNECT=false, DISCONNECT=true}", said(hear("setSwitchVector")));
		peer.send("<setLightVector device='Cam' name='STATUS' state='Ok' timeout='2'><oneLight name='COOLER'>Idle</oneLight></setLightVector>");
		assertEquals("Cam, STATUS, Ok, 2, null, null, {COOLER=Idle}", said(hear("setLightVector")));
		// The newlines inside the Base64 text are skipped when it is decoded; size 11 is the
		// length of hello world.
		peer.send("<setBLOBVector device='Cam' name='CCD1' state='Ok'><oneBLOB name='CCD1' size='11' format='.fits'>\naGVsbG8g\nd29ybGQ=\n</oneBLOB></setBLOBVector>");
		Object[] blobs = hear("setBLOBVector");
		assertEquals("Cam, CCD1, Ok, 0, null, null, {CCD1=.fits[11]}", said(blobs));
		assertEquals("hello world", new String(((Map<String, BLOB>) blobs[6]).get("CCD1").value, "US-ASCII"));

		peer.send("<delProperty device='Cam' name='POS' timestamp='" + STAMP + "' message='gone'/>");
		assertEquals("Cam, POS, " + STAMP + ", gone", said(hear("delProperty")));
		peer.send("<message device='Cam' timestamp='" + STAMP + "' message='ready'/>");
		assertEquals("Cam, " + STAMP + ", ready", said(hear("message")));
		// the timestamp format is shared by every channel's threads
		IntStream.range(0, 20000).parallel().mapToObj(i -> String.format("20%02d-05-06T07:08:%02d", i % 100, i % 60))
				.forEach(stamp -> assertEquals(stamp, said(new Object[] { CommonConstants.TIMESTAMP_FORMAT.parse(stamp, new ParsePosition(0)) })));
	}

	@Test
	public void commandsGoOutAsIndiXmlForAnnouncedDevices() throws Exception {
		Peer peer = open();
		// These are the two lines that opening writes.
		assertEquals("<getProperties version='1.7'/>", peer.next());
		assertEquals("<enableBLOB>Also</enableBLOB>", peer.next());
		// No channel has announced Cam yet, so the next line written is the broadcast without a
		// device.
		client.getProperties("Cam", null); // not announced yet: dropped
		client.getProperties(null, null);
		assertEquals("<getProperties version='1.7'/>", peer.next());

		// Any vector from Cam announces it on this channel.
		peer.send("<setTextVector device='Cam' name='INFO' state='Ok'><oneText name='MODEL'>M</oneText></setTextVector>");
		hear("setTextVector");
		client.getProperties("Cam", null);
		assertEquals("<getProperties device='Cam' version='1.7'/>", peer.next());
		client.getProperties("Cam", "A'B<");
		// In attribute values ' and < are escaped.
		assertEquals("<getProperties device='Cam' name='A&apos;B&lt;' version='1.7'/>", peer.next());
		client.enableBLOB("Cam", "CCD1", BLOBEnable.Only);
		assertEquals("<enableBLOB device='Cam' name='CCD1'>Only</enableBLOB>", peer.next());
		client.newTextVector("Cam", "INFO", Collections.singletonMap("MODEL", "a<b & \"c\">"));
		// In element text <, &, " and > are escaped.
		assertEquals("<newTextVector device='Cam' name='INFO' timestamp='T'><oneText name='MODEL'>a&lt;b &amp; &quot;c&quot;&gt;</oneText></newTextVector>",
				peer.next());
		client.newNumberVector("Cam", "POS", Collections.singletonMap("RA", 1.5));
		assertEquals("<newNumberVector device='Cam' name='POS' timestamp='T'><oneNumber name='RA'>1.5</oneNumber></newNumberVector>", peer.next());
		Map<String, Boolean> connect = new LinkedHashMap<>();
		connect.put("CONNECT", true);
		connect.put("DISCONNECT", false);
		client.newSwitchVector("Dome", "CONNECTION", connect); // never announced: dropped
		client.newSwitchVector("Cam", "CONNECTION", connect);
		assertEquals("<newSwitchVector device='Cam' name='CONNECTION' timestamp='T'><oneSwitch name='CONNECT'>On</oneSwitch>"
				+ "<oneSwitch name='DISCONNECT'>Off</oneSwitch></newSwitchVector>", peer.next());
	}

	@Test
	public void aSnooperGetsTheMatchingVectorsOfTheOtherChannels() throws Exception {
		Peer driver = open();
		Peer snooper = open();
		String pos = "<defNumberVector device='Scope' name='POS' label='Pos' group='Main' state='Ok' perm='ro' timeout='0' timestamp='" + STAMP
				+ "'><defNumber name='RA' label='RA' format='%g' min='0' max='24' step='0'>1.5</defNumber></defNumberVector>";
		// a property the snooper will not ask for announces the device
		driver.send("<setTextVector device='Scope' name='INFO' state='Ok'><oneText name='MODEL'>M</oneText></setTextVector>");
		hear("setTextVector");
		for (Peer peer : new Peer[] { driver, snooper }) {
			peer.next(); // the opening getProperties and enableBLOB
			peer.next();
		}

		// The snooper's request for Scope is passed to the driver channel that announced Scope.
		snooper.send("<getProperties device='Scope' name='POS' version='1.7'/>");
		assertEquals("<getProperties device='Scope' name='POS' version='1.7'/>", driver.next());
		driver.send(pos);
		// OTHER was not asked for, so it is not passed on, and the next snooper line is the POS
		// update.
		driver.send(pos.replace("'POS'", "'OTHER'"));
		driver.send("<setNumberVector device='Scope' name='POS' state='Busy'><oneNumber name='RA'>2:30</oneNumber></setNumberVector>"); // no timestamp: stamped now
		// Passed-on definitions are rewritten: perm comes before state, numbers print as doubles
		// (0 as 0.0), and the timestamp is set.
		assertEquals("<defNumberVector device='Scope' name='POS' label='Pos' group='Main' perm='ro' state='Ok' timeout='0' timestamp='T'>"
				+ "<defNumber name='RA' label='RA' format='%g' min='0.0' max='24.0' step='0.0'>1.5</defNumber></defNumberVector>", snooper.next());
		// 2:30 is forwarded as 2.5, with timeout 0 added.
		assertEquals("<setNumberVector device='Scope' name='POS' state='Busy' timeout='0' timestamp='T'><oneNumber name='RA'>2.5</oneNumber></setNumberVector>",
				snooper.next());
	}

	@Test
	public void closingOrEndingDropsTheChannel() throws Exception {
		Peer closed = open();
		Peer ending = open();
		closed.send("<defLightVector device='Cam' name='STATUS' label='Status' group='Main' state='Ok'><defLight name='L' label='L'>Ok</defLight></defLightVector>");
		closed.send("<setTextVector device='Dome' name='INFO' state='Ok'><oneText name='MODEL'>M</oneText></setTextVector>");
		hear("setTextVector");
		// Closing drops the channel and reports each device it announced as disconnected, in the
		// order they were announced.
		closed.close();
		assertEquals("Cam", hear("disconnected")[0]);
		assertEquals("Dome", hear("disconnected")[0]);
		assertFalse(client.getChannels().contains(closed));

		// Closing the writing end ends the channel's input; the error is heard and the channel is
		// dropped on the reader's thread, hence waitUntil.
		ending.peer.close();
		assertTrue(hear("error")[0] instanceof Exception);
		waitUntil(() -> !client.getChannels().contains(ending));

		// channels that come and go on another thread disturb no command
		Thread churn = new Thread(() -> {
			try {
				for (int i = 0; i < 100000; i++) {
					Peer peer = new Peer();
					client.addChannel(peer);
					client.removeChannel(peer);
				}
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
		churn.start();
		while (churn.isAlive()) {
			client.getProperties(null, null);
		}
	}

	@Test
	public void tracingLogsTheDriverStreamsAndTheClientCalls() throws Exception {
		String definition = "<defTextVector device='Cam' name='INFO' label='Info' group='Main' state='Idle' perm='ro'>"
				+ "<defText name='MODEL' label='Model'>M</defText></defTextVector>";
		File driver = File.createTempFile("indi_peer", ".sh");
		driver.deleteOnExit();
		// The script prints one definition and then reads its input until end of input, so the
		// process stays up for the later getProperties.
		Files.write(driver.toPath(), ("#!/bin/sh\necho \"" + definition + "\"\nwhile read -r line; do :; done\n").getBytes());
		driver.setExecutable(true);
		PrintStream out = System.out;
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		ByteArrayOutputStream traces = new ByteArrayOutputStream();
		// Stdout receives the logged streams, and stderr receives the traces of Client calls.
		System.setOut(new PrintStream(log, true));
		System.setErr(new PrintStream(traces, true));
		Local local = new Local(driver.getPath());
		try {
			// With Ch alone, the driver's stream is logged but no Client trace appears; with Cl,
			// Client calls are traced with their arguments.
			Logger.setTraceClasses(new String[] { "Ch" });
			client.addChannel(local);
			local.open();
			hear("defTextVector");
			waitUntil(() -> log.toString().contains(definition) && log.toString().contains("<enableBLOB>Also</enableBLOB>"));
			assertFalse(traces.toString(), traces.toString().contains("Client."));

			Logger.setTraceClasses(new String[] { "Cl" });
			client.getProperties("Cam", "INFO");
			assertTrue(traces.toString(), traces.toString().contains("Client.getProperties[") && traces.toString().contains("(Cam, INFO)"));
			waitUntil(() -> log.toString().contains("<getProperties device='Cam' name='INFO' version='1.7'/>"));
		} finally {
			// Clears tracing, closes the process channel and restores the real streams even when
			// an assertion failed.
			Logger.setTraceClasses(null);
			local.close();
			System.setOut(out);
			System.setErr(err);
		}
	}
}
