package c2ma.android.zodiacquest;

import org.junit.Test;

/** wqvga, 240x400: settings, the pause menu, lives. */
public class WqvgaPauseTest extends SmallScreenRun
{
	public WqvgaPauseTest()
	{
		super("wqvga", 240, 400, 222, 60);
	}

	@Test
	public void pauseSettingsAndLives() throws Exception
	{
		pauseSettingsAndLoseALife();
	}
}
