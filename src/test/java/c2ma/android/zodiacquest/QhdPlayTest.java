package c2ma.android.zodiacquest;

import org.junit.Test;

/** qhd, 540x960: from the launcher to the demo's end. */
public class QhdPlayTest extends SmallScreenRun
{
	public QhdPlayTest()
	{
		super("qhd", 540, 960, 270, 860);
	}

	@Test
	public void playToTheDemosEnd() throws Exception
	{
		playToDemoEnd();
	}
}
