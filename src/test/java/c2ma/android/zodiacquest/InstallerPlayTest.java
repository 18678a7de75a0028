package c2ma.android.zodiacquest;

import org.junit.Test;

/** installer, 480x800 (the launcher's choice for a screen no other range fits): from the launcher to the demo's end. */
public class InstallerPlayTest extends SmallScreenRun
{
	public InstallerPlayTest()
	{
		super("installer", 480, 800, 240, 720);
	}

	@Test
	public void playToTheDemosEnd() throws Exception
	{
		playToDemoEnd();
	}
}
