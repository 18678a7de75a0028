package c2ma.android.zodiacquest;

/** wsvga.landscape: settings, power-ups, the pause menu and lost lives. */
public class WsvgaPauseTest extends LandscapePause
{
	public WsvgaPauseTest()
	{
		super("wsvga.landscape", 1024, 600, 244, 32, 67);
	}
}
