package c2ma.android.zodiacquest;

/** wxga.landscape: settings, power-ups, the pause menu and lost lives. */
public class WxgaPauseTest extends LandscapePause
{
	public WxgaPauseTest()
	{
		super("wxga.landscape", 1280, 752, 280, 16, 90);
	}
}
