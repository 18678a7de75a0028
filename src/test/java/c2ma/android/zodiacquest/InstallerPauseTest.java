package c2ma.android.zodiacquest;

import org.junit.Test;

/** installer, 480x800 (the launcher's choice for a screen no other range fits): settings, the pause menu, lives. */
public class InstallerPauseTest extends SmallScreenRun
{
	public InstallerPauseTest()
	{
		super("installer", 480, 800, 240, 720);
	}

	@Test
	public void pauseSettingsAndLives() throws Exception
	{
		pauseSettingsAndLoseALife();
	}
}
