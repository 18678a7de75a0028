package c2ma.android.zodiacquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;

import c2ma.android.Device;
import c2ma.android.HostRunner;

import dataserver.DataServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/**
 * A player's runs through one of the small-screen variants (hvga, qvga, wqvga) on the Device. Menu taps go to the
 * middle of the rectangles the game's own layouts hold; the game's state is read where a picture can't tell.
 * Each subclass is one test class, and starts one game.
 */
@RunWith(HostRunner.class)
public abstract class SmallScreenRun
{
	static final int MAIN_MENU = 3, OPTIONS = 4, HELP = 5, PAUSE = 9, STATS = 10, ABOUT = 11, SETTINGS = 12, DEMO = 15;
	static final int LEVEL = 4, LEVEL_COMPLETE = 5;
	static final String VIEW = "view android.intent.action.VIEW market://";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	final String variant;
	final int width, height, pauseX, pauseY;
	String locale = "en-GB";
	Device device;

	/** pauseX, pauseY: the HUD's pause button. */
	SmallScreenRun(String variant, int width, int height, int pauseX, int pauseY)
	{
		this.variant = variant;
		this.width = width;
		this.height = height;
		this.pauseX = pauseX;
		this.pauseY = pauseY;
	}

	/** The launcher downloads the data, then two levels are won, by tap-tap and by drag, up to the demo's end. */
	void playToDemoEnd() throws Exception
	{
		DataServer server = DataServer.start(Device.PORT, new File("data"));
		try
		{
			device = new Device(width, height, locale, folder.newFolder());
			device.launch("c2ma.android.zodiacquest.installer.ApkInstaller");
			assertTrue(device.log.toString(), device.log.toString().contains("start " + game("Downloader") + "\n"));
			// the Downloader's question: Yes
			AlertDialog ask = (AlertDialog) device.dialog();
			View yes = ask.getButton(DialogInterface.BUTTON_POSITIVE), window = ask.getWindow().getDecorView();
			int[] at = new int[2];
			yes.getLocationInWindow(at);
			device.tap((width - window.getWidth()) / 2 + at[0] + yes.getWidth() / 2, (height - window.getHeight()) / 2 + at[1] + yes.getHeight() / 2);
			waitFor("the download", () -> device.log.toString().contains("start " + game("J2MEProxy") + "\n"), 60000);
		}
		finally
		{
			server.stop();
		}
		waitForMenu(MAIN_MENU, 10000);
		assertEquals(true, get(type("SimpleMidlet"), "gDemoVersion"));

		// Options' hints show Off, and Back makes it so
		tapItem(MAIN_MENU, 1);
		waitForMenu(SETTINGS, 3000);
		tapItem(SETTINGS, 0);
		waitForMenu(OPTIONS, 3000);
		tapItem(OPTIONS, 2);
		waitForMenu(SETTINGS, 3000);
		tapItem(SETTINGS, 3);
		waitForMenu(MAIN_MENU, 3000);
		startLevel();
		device.waitMs(1000);
		assertFalse("a hint with hints off", (boolean) get(type("SimpleCanvas"), "showHint"));
		int[] a = cell(4, 8), b = cell(5, 8);
		device.tap(a[0], a[1]);
		device.tap(b[0], b[1]);
		waitFor("the first level's end", () -> fieldState() == LEVEL_COMPLETE, 10000);
		assertNotEquals(0, get(type("SimpleCanvas"), "g_points"));
		device.waitMs(500);
		tapButton();
		waitForMenu(STATS, 5000);
		tapItem(STATS, 0);
		toLevel();
		assertEquals((byte) 1, get(type("SimpleCanvas"), "g_location"));
		// the bomb, hourglass, lightning and swap tiles came down with the shard; the hourglass adds half the time
		for (String p : new String[] { "g_bomb", "g_hourglass", "g_light", "g_swap" })
			assertEquals(p, (byte) 1, get(type("SimpleCanvas"), p));
		device.tap(width / 10, height - 5);
		waitFor("the hourglass", () -> (int) get(field(), "gameHourglass") == 0, 3000);
		assertTrue((int) get(field(), "currentTime") > 180000);
		// the bomb, armed at the bar's right end, clears the chips around the next one tapped
		device.tap(width * 9 / 10, height - 5);
		int[] c = cell(2, 2);
		device.tap(c[0], c[1]);
		waitFor("the bomb", () -> (int) get(field(), "gameBomb") == 0 && !(boolean) get(field(), "bomb"), 3000);
		// at rest for ten looks in a row: a fall can end in another match
		int[] still = { 0 };
		waitFor("the board at rest", () -> (still[0] = inLevel() ? still[0] + 1 : 0) >= 10, 5000);
		assertTrue("the lives icon", livesIconShown(device.frame(), field()));
		rowOfEight();

		device.drag(b[0], b[1], a[0], a[1]);
		waitFor("the second level's end", () -> fieldState() == LEVEL_COMPLETE, 10000);
		device.waitMs(500);
		tapButton();
		waitForMenu(DEMO, 5000);
		tapItem(DEMO, 0);
		waitForMenu(MAIN_MENU, 10000);
		assertTrue(device.log.toString(), device.log.toString().contains(VIEW));
		assertEquals(true, get(type("SimpleMidlet"), "gDemoVersion"));
	}

	/** Options, Help and About; the pause menu from the HUD, the keys and the activity's pause; quit; a life lost, then the last one. */
	void pauseSettingsAndLoseALife() throws Exception
	{
		device = new Device(width, height, locale, folder.newFolder());
		File to = new File(Environment.getExternalStorageDirectory(), "zodiacquest");
		to.mkdirs();
		for (File f : new File("data", variant).listFiles())
			if (f.getName().endsWith(".dat"))
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
		device.launch(game("J2MEProxy"));
		waitForMenu(MAIN_MENU, 15000);
		// the main menu's third button opens the buy link
		tapItem(MAIN_MENU, 2);
		waitFor("the link", () -> device.log.toString().contains(VIEW), 3000);

		tapItem(MAIN_MENU, 1);
		waitForMenu(SETTINGS, 3000);
		tapItem(SETTINGS, 0);
		waitForMenu(OPTIONS, 3000);
		waitFor("the menu's music", () -> music(10), 3000);
		tapTrigger(OPTIONS, 0);
		device.waitMs(1500);
		assertFalse("music with sound off", music(10));
		tapTrigger(OPTIONS, 0);
		waitFor("the music again", () -> music(10), 3000);
		// the demo starts with hints off: turn them on
		tapTrigger(OPTIONS, 1);
		tapItem(OPTIONS, 2);
		waitForMenu(SETTINGS, 3000);
		assertEquals(false, get(type("SimpleCanvas"), "g_skiphints"));
		tapItem(SETTINGS, 1);
		waitForMenu(HELP, 3000);
		device.drag(width / 2, height * 2 / 3, width / 2, height / 3);
		tapItem(HELP, 0);
		waitForMenu(SETTINGS, 3000);
		tapItem(SETTINGS, 2);
		waitForMenu(ABOUT, 3000);
		tapItem(ABOUT, 0);
		waitForMenu(SETTINGS, 3000);
		tapItem(SETTINGS, 3);
		waitForMenu(MAIN_MENU, 3000);

		startLevel();
		// the first level's hints show, and a tap closes each
		assertTrue("a hint", (boolean) get(type("SimpleCanvas"), "showHint"));
		closeHints();
		// a chip selected above one it would match with: a tap on the bottom bar makes no move
		int[] a = cell(3, 3);
		device.tap(a[0], a[1]);
		device.waitMs(1000);
		device.tap(width / 2, height - 5);
		device.waitMs(1000);
		assertEquals(0, get(field(), "gamePoints"));

		device.tap(pauseX, pauseY);
		waitForMenu(PAUSE, 3000);
		resume();
		device.key("back");
		waitForMenu(PAUSE, 3000);
		tapItem(PAUSE, 2);
		waitForMenu(HELP, 3000);
		tapItem(HELP, 0);
		waitForMenu(PAUSE, 3000);
		tapItem(PAUSE, 3);
		waitForMenu(OPTIONS, 3000);
		tapItem(OPTIONS, 2);
		waitForMenu(PAUSE, 3000);
		resume();
		device.key("menu");
		waitForMenu(PAUSE, 3000);
		// with more than half the time left, Restart costs no life
		tapItem(PAUSE, 1);
		waitFor("the level again", () -> inLevel(), 15000);
		assertEquals((byte) 3, get(type("SimpleCanvas"), "g_lives"));
		device.pauseAndResume();
		waitForMenu(PAUSE, 3000);
		tapItem(PAUSE, 4);
		waitForMenu(MAIN_MENU, 10000);

		startLevel();
		closeHints();
		int full = (int) get(field(), "currentTime"), points = (int) get(type("SimpleCanvas"), "g_points");
		// a chip selected, a minute left: the hint that time is short; the tap that closes it, right of the
		// chip, makes no move
		a = cell(4, 8);
		device.tap(a[0], a[1]);
		set(field(), "currentTime", 61000);
		set(field(), "start_timer", true);
		waitFor("the hint that time is short", () -> (boolean) get(type("SimpleCanvas"), "showHint"), 3000);
		closeHints();
		device.waitMs(1000);
		assertEquals(points, get(type("SimpleCanvas"), "g_points"));
		// the clock runs out: a life is lost, and the level starts again
		set(field(), "currentTime", 1000);
		closeHintsUntil("the level's restart", () -> (byte) get(type("SimpleCanvas"), "g_lives") == 2 && inLevel());
		assertEquals(full, get(field(), "currentTime"));
		set(type("SimpleCanvas"), "g_lives", (byte) 1);
		set(field(), "gameLives", 1);
		set(field(), "currentTime", 1000);
		set(field(), "start_timer", true);
		closeHintsUntil("game over", () -> (byte) get(get(canvas(), "menu"), "m_bCurrentState") == MAIN_MENU && !busy());
		assertEquals((byte) 0, get(type("SimpleCanvas"), "currentState"));
	}

	/** Eight chips alike in the top row, as after a fall: the match of eight clears them, with no error. */
	void rowOfEight() throws Exception
	{
		int errors = ShadowLog.getLogsForTag("ErrorReporter").size();
		byte[][] chips = eightAlikeInTopRow(field());
		waitFor("the row of eight cleared", () -> topRowCleared(chips), 3000);
		int[] still = { 0 };
		waitFor("the board at rest", () -> (still[0] = inLevel() ? still[0] + 1 : 0) >= 10, 5000);
		assertEquals("errors reported", errors, ShadowLog.getLogsForTag("ErrorReporter").size());
	}

	/** Puts eight chips alike in a GameField's top row and has the game look for matches; gives the board's cells. */
	static byte[][] eightAlikeInTopRow(Object field)
	{
		byte[][] chips = (byte[][]) get(field, "m_bField");
		Object[][] elements = (Object[][]) get(field, "m_bFieldElements");
		for (int c = 1; c <= 8; c++)
		{
			chips[1][c] = 10;
			set(elements[1][c], "m_type", (byte) 10);
		}
		set(field, "m_matchmap_update", true);
		return chips;
	}

	/** Whether the HUD shows the lives icon, the fifth of hud_bonus.png's icons, red (data/make.py) on a screen of 16-bit colour. */
	static boolean livesIconShown(Bitmap screen, Object field)
	{
		short[] at = ((short[][]) get(field, "m_BonusOffset"))[5];
		int w = (short) get(field, "hud_icons_w") / 4, h = (short) get(field, "hud_icons_h") / 4;
		for (int x = at[0] - w; x <= at[0] + w; x++)
			for (int y = at[1] - h; y <= at[1] + h; y++)
			{
				int pixel = screen.getPixel(x, y);
				if (Color.red(pixel) > 160 && Color.green(pixel) < 64 && Color.blue(pixel) < 64)
					return true;
			}
		return false;
	}

	static boolean topRowCleared(byte[][] chips)
	{
		for (int c = 1; c <= 8; c++)
			if (chips[1][c] != 10)
				return true;
		return false;
	}

	/** The language pack in use: 0 en, 1 fr, 2 it, 3 de, 4 es, 5 pt. */
	int language()
	{
		return (byte) get(type("SimpleCanvas"), "currentLangpack");
	}

	/** Main menu's Start, then the level. */
	void startLevel() throws Exception
	{
		tapItem(MAIN_MENU, 0);
		toLevel();
	}

	/** Every intro page and the map's Start, up to the level's board at rest. */
	void toLevel() throws Exception
	{
		for (long end = System.currentTimeMillis() + 40000; !inLevel();)
		{
			if (System.currentTimeMillis() > end)
				fail("no level");
			if ((boolean) get(type("SimpleCanvas"), "showSplash"))
				tapButton();
			device.waitMs(1100);
		}
	}

	/** The map's Start and the completed level's Continue. */
	void tapButton() throws Exception
	{
		device.tap(width / 2, height - 3 * (byte) get(type("SimpleMidlet"), "BUTTON_HEIGHT") / 2);
	}

	void resume() throws Exception
	{
		tapItem(PAUSE, 0);
		waitFor("the level", () -> inLevel(), 10000);
	}

	void closeHintsUntil(String what, BooleanSupplier done) throws Exception
	{
		for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean(); device.waitMs(100))
		{
			if (System.currentTimeMillis() > end)
				fail("waiting for " + what + "\n" + device.log);
			closeHints();
		}
	}

	void closeHints() throws Exception
	{
		while ((boolean) get(type("SimpleCanvas"), "showHint"))
		{
			device.waitMs(600);
			int[] c = cell(8, 8);
			device.tap(c[0], c[1]);
			device.waitMs(900);
		}
	}

	boolean inLevel()
	{
		return (byte) get(type("SimpleCanvas"), "currentState") == 1 && fieldState() == LEVEL && !busy()
				&& !(boolean) get(field(), "animation");
	}

	/** The centre of the board's cell at column c, row r (1..8). */
	int[] cell(int c, int r)
	{
		int w = (byte) get(field(), "GAME_FIELD_CELL_W"), h = (byte) get(field(), "GAME_FIELD_CELL_H");
		return new int[] { (int) get(field(), "GAME_FIELD_OFFSET_X") + (c - 1) * w + w / 2, (int) get(field(), "GAME_FIELD_OFFSET_Y") + (r - 1) * h + h / 2 };
	}

	void tapItem(int state, int item) throws Exception
	{
		int[] r = ((int[][][]) get(get(canvas(), "menu"), "menuLayouts"))[state][item];
		device.tap(r[3] + r[5] / 2, r[4] + r[6] / 2);
	}

	/** The right end of a value's arrows: the next value. */
	void tapTrigger(int state, int item) throws Exception
	{
		int[] r = ((int[][][]) get(get(canvas(), "menu"), "menuLayouts"))[state][item];
		device.tap(r[3] + r[5] * 7 / 8, r[4] + r[6] / 2);
		device.waitMs(300);
	}

	void waitForMenu(int state, int ms) throws Exception
	{
		waitFor("menu " + state, () -> (byte) get(get(canvas(), "menu"), "m_bCurrentState") == state && !busy(), ms);
		device.waitMs(200);
	}

	void waitFor(String what, BooleanSupplier done, int ms) throws Exception
	{
		for (long end = System.currentTimeMillis() + ms; !done.getAsBoolean(); device.waitMs(50))
			if (System.currentTimeMillis() > end)
				fail("waiting for " + what + "\n" + device.log);
	}

	boolean busy()
	{
		return (boolean) get(type("SimpleCanvas"), "showSplash") || (boolean) get(type("SimpleCanvas"), "loadingProcess");
	}

	boolean music(int sound)
	{
		try
		{
			return (boolean) type("Boxal").getMethod("isPlaying", int.class).invoke(null, sound);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	int fieldState()
	{
		return (byte) get(field(), "m_CurrentState");
	}

	Object canvas()
	{
		return get(type("SimpleCanvas"), "instance");
	}

	Object field()
	{
		return get(canvas(), "field");
	}

	String game(String name)
	{
		return "c2ma.android.zodiacquest." + variant + "." + name;
	}

	Class<?> type(String name)
	{
		try
		{
			return Class.forName(game(name));
		}
		catch (ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/** A field of an object, or a static one of a class. */
	static Object get(Object of, String name)
	{
		try
		{
			return find(of, name).get(of instanceof Class ? null : of);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	static void set(Object of, String name, Object value)
	{
		try
		{
			find(of, name).set(of instanceof Class ? null : of, value);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static Field find(Object of, String name) throws NoSuchFieldException
	{
		Field f = (of instanceof Class ? (Class<?>) of : of.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
