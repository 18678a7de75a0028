package c2ma.android.zodiacquest;

/** wsvga.landscape: the demo from the launcher to its end. */
public class WsvgaPlayTest extends LandscapePlay
{
	public WsvgaPlayTest()
	{
		super("wsvga.landscape", 1024, 600, 244, 32, 67);
	}
}
