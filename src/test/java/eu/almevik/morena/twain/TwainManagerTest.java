package eu.almevik.morena.twain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.almevik.morena.Configuration;
import eu.almevik.morena.Version;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * TwainManager against the surrogate stand-in, which refuses the made-up test licence.
 */
public class TwainManagerTest {

	/** What TwainManager wrote to the surrogate, as its trace of each command tells. */
	static final List<String> sent = new CopyOnWriteArrayList<>();

	private static File surrogate;

	/**
	 * Puts the stand-in where TwainManager starts its surrogate, beside a temp folder of the build,
	 * and records the commands written. Runs before anything reads TMP_DIR.
	 */
	static void placeSurrogate() throws Exception {
		useBuildTemp();
		// The name TwainManager launches as its surrogate; the script is copied over it.
		surrogate = new File(Version.TMP_DIR + "\\Morena7TwainApplication.exe");
		Files.copy(new File("stubs/twain/twain_surrogate.sh").toPath(), surrogate.toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		assertTrue(surrogate.setExecutable(true));
		// ALL lets the "->" trace records through to the handler.
		Configuration.setLogLevel(Level.ALL);
		Logger.getLogger("morena").addHandler(new Handler() {
			public void publish(LogRecord record) {
				if (record.getMessage().startsWith("->")) {
					// The "->" prefix is cut off, leaving the command as written.
					sent.add(record.getMessage().substring(2));
				}
			}
			public void flush() {
			}
			public void close() {
			}
		});
	}

	/** Points java.io.tmpdir, and so TMP_DIR, at a folder of the build. */
	static void useBuildTemp() {
		File tmp = new File("target/twain-tmp").getAbsoluteFile();
		tmp.mkdirs();
		System.setProperty("java.io.tmpdir", tmp.getPath());
	}

	/** Tells whether the surrogate TwainManager started last has ended. */
	static boolean surrogateEnded() throws Exception {
		Field field = TwainManager.class.getDeclaredField("twainProcess");
		field.setAccessible(true);
		// Reads the static process field and returns true if it ended within 5 s.
		return ((Process) field.get(null)).waitFor(5, TimeUnit.SECONDS);
	}

	@AfterClass
	public static void removeSurrogate() {
		surrogate.delete();
	}

	@Test
	public void refusedLicenceLeavesTwainUnavailable() throws Exception {
		placeSurrogate();
		TwainManager twain = TwainManager.INSTANCE;
		assertFalse(twain.available());
		// the licence went out, and after the refusal not its signature but the exit command
		assertEquals(Arrays.asList("test licence, made up for the tests: no key exists\n\n", "99\n"), sent);
		assertTrue(surrogateEnded());
		// A second call also stays false, and the surrogate is still found ended.
		assertFalse(twain.available());
		assertTrue(surrogateEnded());
	}
}
