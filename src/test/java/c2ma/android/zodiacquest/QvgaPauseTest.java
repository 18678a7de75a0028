package c2ma.android.zodiacquest;

import org.junit.Test;

/** qvga, 240x320: settings, the pause menu, lives. */
public class QvgaPauseTest extends SmallScreenRun
{
	public QvgaPauseTest()
	{
		super("qvga", 240, 320, 222, 30);
	}

	@Test
	public void pauseSettingsAndLives() throws Exception
	{
		pauseSettingsAndLoseALife();
	}
}
