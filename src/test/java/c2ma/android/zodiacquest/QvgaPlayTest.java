package c2ma.android.zodiacquest;

import org.junit.Test;

/** qvga, 240x320: from the launcher to the demo's end. */
public class QvgaPlayTest extends SmallScreenRun
{
	public QvgaPlayTest()
	{
		super("qvga", 240, 320, 222, 30);
	}

	@Test
	public void playToTheDemosEnd() throws Exception
	{
		playToDemoEnd();
	}
}
