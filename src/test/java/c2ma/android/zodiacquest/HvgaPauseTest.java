package c2ma.android.zodiacquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** hvga, 320x480: settings, the pause menu, lives; the French pack from the device's locale. */
public class HvgaPauseTest extends SmallScreenRun
{
	public HvgaPauseTest()
	{
		super("hvga", 320, 480, 297, 60);
		locale = "fr-FR";
	}

	@Test
	public void pauseSettingsAndLives() throws Exception
	{
		pauseSettingsAndLoseALife();
		assertEquals(1, language());
		assertTrue(device.log.toString(), device.log.toString().contains("hl=fr\n"));
	}
}
