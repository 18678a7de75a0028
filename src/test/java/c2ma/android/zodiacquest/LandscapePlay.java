package c2ma.android.zodiacquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import c2ma.android.Device;

import dataserver.DataServer;

import java.io.File;

import org.junit.Test;

/**
 * The demo played from the launcher: download, main menu, two levels won by a swap (by tap-tap,
 * then by drag), the stats, the demo's end and its buy link, which the main menu offers too.
 */
public abstract class LandscapePlay extends Landscape
{
	LandscapePlay(String variant, int width, int height, int boardX, int boardY, int cell)
	{
		super(variant, width, height, boardX, boardY, cell);
	}

	@Test
	public void fromTheLauncherThroughTwoLevelsToTheDemoEnd() throws Exception
	{
		DataServer server = DataServer.start(Device.PORT, new File("data"));
		try
		{
			newDevice();
			device.launch("c2ma.android.zodiacquest.installer.ApkInstaller");
			device.tap(DOWNLOAD_YES[0] + (width - 1024) / 2, DOWNLOAD_YES[1] + (height - 600) / 2);
			waitFor("the game starts", 30000, () -> device.log.indexOf("start " + activity("J2MEProxy")) >= 0);
			device.waitMs(300);
			assertEquals("the logo on white", Color.WHITE, device.frame().getPixel(2, 2));
			waitFor("the main menu", 10000, () -> menuState() == 3 && !flag(canvasClass(), "loadingProcess"));
			Bitmap menu = device.frame();
			assertNotEquals("the Start button shows", menu.getPixel(width / 2, 200 * height / 600), menu.getPixel(width / 2 - 100, START[1] * height / 600));

			// the demo's hints start at Off, and Options' Back makes that so: play needs no taps on hints
			choose(SETTINGS, 12);
			choose(OPTIONS, 4);
			choose(BACK, 12);
			choose(BACK, 3);
			tap(START);
			startLevel();
			settle();
			Class<?> canvas = canvasClass();
			assertTrue("hints off", flag(canvas, "g_skiphints"));

			// level 1: the shard above the bottom row's fourth chip comes down once columns 4 and 5 swap there
			Object board = board();
			retry(() -> tapCell(4, 8), () -> num(board, "m_ElementIndex") == 2);
			retry(() -> tapCell(5, 8), () -> num(board, "m_ElementIndex") != 2);
			waitFor("level 1 complete", 8000, () -> fieldState() == 5);
			assertTrue("the match scored", num(canvas, "g_points") > 0);
			tap(PAGE);
			waitFor("the stats", 5000, () -> menuState() == 10);
			tap(OK);
			startLevel();
			assertEquals("level 2", 1, num(canvas, "g_location"));
			settle();
			// the bomb, hourglass, lightning and swap tiles came down with the shard; the hourglass adds half the time
			for (String p : new String[] { "g_bomb", "g_hourglass", "g_light", "g_swap" })
				assertEquals(p, 1, num(canvas, p));
			Object second = board();
			retry(() -> tap(HOURGLASS), () -> num(second, "gameHourglass") == 0);
			assertTrue(num(second, "currentTime") > 180000);
			settle();
			assertTrue("the lives icon", SmallScreenRun.livesIconShown(device.frame(), second));
			rowOfEight();

			dragCells(4, 8, 5, 8);
			waitFor("level 2 complete", 8000, () -> fieldState() == 5);
			tap(PAGE);
			waitFor("the demo's end asks to buy", 8000, () -> menuState() == 15);

			String link = "view android.intent.action.VIEW market://";
			tap(DEMO_YES);
			waitFor("the buy link opens", 5000, () -> device.log.indexOf(link) >= 0);
			waitFor("the main menu", 8000, () -> menuState() == 3 && !flag(canvasClass(), "loadingProcess"));
			tap(BUY);
			waitFor("the main menu's buy link opens", 5000, () -> device.log.lastIndexOf(link) > device.log.indexOf(link));
			assertTrue("still a demo", flag(cls("SimpleMidlet"), "gDemoVersion"));
			assertEquals(activity("J2MEProxy"), device.top().getClass().getName());
		}
		finally
		{
			server.stop();
		}
	}
}
