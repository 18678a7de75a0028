package c2ma.android.zodiacquest;

import org.junit.Test;

/** qhd, 540x960: settings, the pause menu, lives. */
public class QhdPauseTest extends SmallScreenRun
{
	public QhdPauseTest()
	{
		super("qhd", 540, 960, 270, 860);
	}

	@Test
	public void pauseSettingsAndLives() throws Exception
	{
		pauseSettingsAndLoseALife();
	}
}
