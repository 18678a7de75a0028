package c2ma.android.zodiacquest;

import org.junit.Test;

/** wvga, 480x854: settings, the pause menu, lives. */
public class WvgaPauseTest extends WvgaRun
{
	@Test
	public void pauseSettingsAndLives() throws Exception
	{
		pauseSettingsAndLoseALife();
	}
}
