package c2ma.android.zodiacquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.os.Environment;

import c2ma.android.Device;
import c2ma.android.HostRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;

/**
 * A landscape variant, whose HUD lies in side panels, as a player drives it from the start
 * program's device. Places are given in wsvga's 1024x600 screen pixels and scaled to the variant's
 * screen, except the board's cells; the game's state is read from the variant's own classes.
 */
@RunWith(HostRunner.class)
public abstract class Landscape
{
	// main menu, the settings menu, the Options screen and the Back button of each menu screen
	static final int[] START = { 500, 433 }, SETTINGS = { 500, 496 }, BUY = { 500, 559 };
	static final int[] OPTIONS = { 500, 160 }, HELP = { 500, 250 }, ABOUT = { 500, 338 }, BACK = { 740, 565 };
	static final int[] SOUND_OFF = { 100, 183 }, SOUND_ON = { 960, 183 }, HINTS_ON = { 960, 370 };
	// splash pages, the map's and the level-complete screen's button, stats OK, the demo end's Yes
	static final int[] PAGE = { 500, 532 }, OK = { 270, 565 }, DEMO_YES = { 500, 509 };
	// pause menu
	static final int[] RESUME = { 500, 160 }, RESTART = { 500, 250 }, PAUSE_HELP = { 500, 338 }, PAUSE_SETTINGS = { 500, 424 },
			QUIT = { 500, 513 };
	// HUD: the right panel's pause and amulet and a place between them, the left panel's four slots
	static final int[] HUD_PAUSE = { 900, 80 }, AMULET = { 900, 550 }, RIGHT_PANEL = { 900, 300 };
	static final int[] HOURGLASS = { 120, 260 }, LIGHTNING = { 120, 360 }, SWAP = { 120, 455 }, BOMB = { 120, 550 };
	// the data download dialog's Yes, which is not scaled
	static final int[] DOWNLOAD_YES = { 386, 327 };

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	final String variant;
	final int width, height, boardX, boardY, cell;
	Device device;

	Landscape(String variant, int width, int height, int boardX, int boardY, int cell)
	{
		this.variant = variant;
		this.width = width;
		this.height = height;
		this.boardX = boardX;
		this.boardY = boardY;
		this.cell = cell;
	}

	String activity(String name)
	{
		return "c2ma.android.zodiacquest." + variant + "." + name;
	}

	void newDevice() throws Exception
	{
		device = new Device(width, height, "en-GB", folder.newFolder());
	}

	/** Puts the variant's data where the Downloader leaves it. */
	void installData() throws Exception
	{
		File to = new File(Environment.getExternalStorageDirectory(), "zodiacquest");
		to.mkdirs();
		for (File f : new File("data", variant).listFiles())
			if (f.getName().endsWith(".dat"))
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
	}

	void tap(int[] at) throws Exception
	{
		device.tap(at[0] * width / 1024, at[1] * height / 600);
	}

	/** Taps the board's cell in column c, row r (1..8). */
	void tapCell(int c, int r) throws Exception
	{
		device.tap(boardX + (c - 1) * cell + cell / 2, boardY + (r - 1) * cell + cell / 2);
	}

	void dragCells(int c1, int r1, int c2, int r2) throws Exception
	{
		device.drag(boardX + (c1 - 1) * cell + cell / 2, boardY + (r1 - 1) * cell + cell / 2, boardX + (c2 - 1) * cell + cell / 2,
				boardY + (r2 - 1) * cell + cell / 2);
	}

	interface Check
	{
		boolean ok() throws Exception;
	}

	interface Step
	{
		void run() throws Exception;
	}

	/** Runs the device until the check holds, failing after ms. */
	void waitFor(String what, int ms, Check check) throws Exception
	{
		for (long end = System.currentTimeMillis() + ms; !check.ok();)
		{
			if (System.currentTimeMillis() > end)
				fail(what + ": menu state " + menuState() + ", field state " + fieldState() + "\n" + device.log);
			device.waitMs(100);
		}
	}

	/** Taps a menu button and waits for the menu state it leads to. */
	void choose(int[] at, int state) throws Exception
	{
		tap(at);
		waitFor("menu state " + state, 5000, () -> menuState() == state && !flag(canvasClass(), "loadingProcess"));
	}

	/** Closes each hint that shows, until the board has been still for three looks in a row. */
	void settle() throws Exception
	{
		int[] still = { 0 };
		waitFor("the board settles", 10000, () -> {
			if (flag(canvasClass(), "showHint"))
			{
				device.waitMs(600);
				tap(RIGHT_PANEL);
			}
			boolean now = !flag(canvasClass(), "showHint") && !flag(board(), "animation") && !flag(board(), "using_lighting");
			still[0] = now ? still[0] + 1 : 0;
			return still[0] >= 3;
		});
	}

	/** Eight chips alike in the top row, as after a fall: the match of eight clears them, with no error. */
	void rowOfEight() throws Exception
	{
		int errors = ShadowLog.getLogsForTag("ErrorReporter").size();
		byte[][] chips = SmallScreenRun.eightAlikeInTopRow(board());
		waitFor("the row of eight cleared", 3000, () -> SmallScreenRun.topRowCleared(chips));
		settle();
		assertEquals("errors reported", errors, ShadowLog.getLogsForTag("ErrorReporter").size());
	}

	/** Repeats a tap until it takes: the board takes none while something on it moves. */
	void retry(Step tap, Check taken) throws Exception
	{
		waitFor("the tap takes", 3000, () -> {
			tap.run();
			return taken.ok();
		});
	}

	/** From a new game's intro: skips its pages and starts the level from the map. */
	void startLevel() throws Exception
	{
		waitFor("the map closes", 30000, () -> {
			tap(PAGE);
			device.waitMs(1000);
			return fieldState() >= 3 && !flag(canvasClass(), "showSplash");
		});
		waitFor("the board is in play", 20000, () -> fieldState() == 4 && !flag(canvasClass(), "loadingProcess"));
	}

	Class<?> cls(String name) throws Exception
	{
		return Class.forName(activity(name));
	}

	Class<?> canvasClass() throws Exception
	{
		return cls("SimpleCanvas");
	}

	Object canvas() throws Exception
	{
		return get(canvasClass(), "instance");
	}

	Object board() throws Exception
	{
		return get(canvas(), "field");
	}

	int menuState() throws Exception
	{
		return num(get(canvas(), "menu"), "m_bCurrentState");
	}

	int fieldState() throws Exception
	{
		return num(board(), "m_CurrentState");
	}

	/** A field of an object, or a static field of a class. */
	static Object get(Object of, String name) throws Exception
	{
		return field(of, name).get(of instanceof Class ? null : of);
	}

	static void set(Object of, String name, Object value) throws Exception
	{
		field(of, name).set(of instanceof Class ? null : of, value);
	}

	static int num(Object of, String name) throws Exception
	{
		return ((Number) get(of, name)).intValue();
	}

	static boolean flag(Object of, String name) throws Exception
	{
		return (Boolean) get(of, name);
	}

	private static Field field(Object of, String name) throws Exception
	{
		Field f = (of instanceof Class ? (Class<?>) of : of.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}
}
