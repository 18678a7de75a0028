package c2ma.android.zodiacquest;

import org.junit.Test;

/** wvga, 480x854: from the launcher to the demo's end. */
public class WvgaPlayTest extends WvgaRun
{
	@Test
	public void playToTheDemosEnd() throws Exception
	{
		playToDemoEnd();
	}
}
