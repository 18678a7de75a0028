package c2ma.android.zodiacquest;

import org.junit.Test;

/** wqvga, 240x400: from the launcher to the demo's end. */
public class WqvgaPlayTest extends SmallScreenRun
{
	public WqvgaPlayTest()
	{
		super("wqvga", 240, 400, 222, 60);
	}

	@Test
	public void playToTheDemosEnd() throws Exception
	{
		playToDemoEnd();
	}
}
