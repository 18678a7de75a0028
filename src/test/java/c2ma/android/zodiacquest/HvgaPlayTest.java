package c2ma.android.zodiacquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** hvga, 320x480: from the launcher to the demo's end, then BACK on the main menu ends the app. */
public class HvgaPlayTest extends SmallScreenRun
{
	public HvgaPlayTest()
	{
		super("hvga", 320, 480, 297, 60);
		locale = "ja-JP";
	}

	@Test
	public void playToTheDemosEndThenExit() throws Exception
	{
		playToDemoEnd();
		// a language the game has no pack for falls back to English
		assertEquals(0, language());
		assertTrue(device.log.toString(), device.log.toString().contains("hl=en\n"));
		device.key("back");
		assertTrue(device.log.toString(), device.log.toString().contains("finish c2ma.android.zodiacquest.hvga.J2MEProxy\n"));
	}
}
