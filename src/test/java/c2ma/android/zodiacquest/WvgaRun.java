package c2ma.android.zodiacquest;

/**
 * wvga's canvas is 480x800, drawn on a 480x854 screen: the game's own coordinates (layouts, cells, the Continue
 * button) are stretched to the screen's before they are tapped.
 */
abstract class WvgaRun extends SmallScreenRun
{
	WvgaRun()
	{
		super("wvga", 480, 854, 240, 770);
	}

	static int screenY(int y)
	{
		return y * 854 / 800;
	}

	@Override
	int[] cell(int c, int r)
	{
		int[] at = super.cell(c, r);
		return new int[] { at[0], screenY(at[1]) };
	}

	@Override
	void tapItem(int state, int item) throws Exception
	{
		int[] r = ((int[][][]) get(get(canvas(), "menu"), "menuLayouts"))[state][item];
		device.tap(r[3] + r[5] / 2, screenY(r[4] + r[6] / 2));
	}

	@Override
	void tapTrigger(int state, int item) throws Exception
	{
		int[] r = ((int[][][]) get(get(canvas(), "menu"), "menuLayouts"))[state][item];
		device.tap(r[3] + r[5] * 7 / 8, screenY(r[4] + r[6] / 2));
		device.waitMs(300);
	}

	@Override
	void tapButton() throws Exception
	{
		device.tap(width / 2, screenY(800 - 3 * (byte) get(type("SimpleMidlet"), "BUTTON_HEIGHT") / 2));
	}
}
