package eu.almevik.morena.twain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import eu.almevik.morena.Manager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * TwainManager with no licence present: it starts the surrogate, sends it nothing but the exit
 * command and stays unavailable.
 */
public class TwainNoLicenceTest {

	@AfterClass
	public static void removeSurrogate() {
		TwainManagerTest.removeSurrogate();
	}

	@Test
	public void staysUnavailableWithoutSendingALicence() throws Exception {
		TwainManagerTest.placeSurrogate();
		Field licence = Manager.class.getDeclaredField("licenseText");
		licence.setAccessible(true);
		// The licence text is cleared before TwainManager.INSTANCE is first used, so there is no
		// licence to send.
		licence.set(null, null);

		assertFalse(TwainManager.INSTANCE.available());
		assertTrue(TwainManagerTest.surrogateEnded());
		// Only the exit command went out.
		assertEquals(Arrays.asList("99\n"), TwainManagerTest.sent);
	}
}
