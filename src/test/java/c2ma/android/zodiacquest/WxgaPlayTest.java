package c2ma.android.zodiacquest;

/** wxga.landscape: the demo from the launcher to its end. */
public class WxgaPlayTest extends LandscapePlay
{
	public WxgaPlayTest()
	{
		super("wxga.landscape", 1280, 752, 280, 16, 90);
	}
}
