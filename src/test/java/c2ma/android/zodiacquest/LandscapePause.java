package c2ma.android.zodiacquest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import org.junit.Test;

/**
 * Settings (sound, hints, help, about), the side panels' power-ups, amulet and pause, the pause
 * menu from the HUD, the keys and the activity's pause, and time running out until the game is
 * over; the pause menu's Quit last.
 */
public abstract class LandscapePause extends Landscape
{
	LandscapePause(String variant, int width, int height, int boardX, int boardY, int cell)
	{
		super(variant, width, height, boardX, boardY, cell);
	}

	boolean musicPlays() throws Exception
	{
		int[] sounds = (int[]) get(canvasClass(), "gSounds");
		return (Boolean) cls("Boxal").getMethod("isPlaying", int.class).invoke(null, sounds[10]);
	}

	boolean inPlay() throws Exception
	{
		return num(canvasClass(), "currentState") == 1 && !flag(canvasClass(), "paused") && fieldState() == 4;
	}

	void pausedBy(Step pause) throws Exception
	{
		pause.run();
		waitFor("the pause menu", 5000, () -> menuState() == 9 && flag(canvasClass(), "paused"));
	}

	/** Lets the level's last second run out and closes the hints: a life is lost, or the game. */
	void runOutOfTime(Check then) throws Exception
	{
		set(board(), "currentTime", 1000);
		set(board(), "start_timer", true);
		waitFor("time runs out", 10000, () -> {
			if (flag(canvasClass(), "showHint"))
			{
				device.waitMs(600);
				tap(RIGHT_PANEL);
			}
			return then.ok();
		});
	}

	@Test
	public void settingsPowerUpsPauseAndLostLives() throws Exception
	{
		newDevice();
		installData();
		device.launch(activity("J2MEProxy"));
		Class<?> canvas = canvasClass();
		waitFor("the main menu", 10000, () -> menuState() == 3 && !flag(canvas, "loadingProcess"));

		choose(SETTINGS, 12);
		choose(OPTIONS, 4);
		waitFor("menu music", 3000, this::musicPlays);
		tap(SOUND_OFF);
		assertEquals("sound off", 0, num(canvas, "g_soundtype"));
		// a track that the game thread started as the sound went off plays to its end
		waitFor("the music stops", 2000, () -> !musicPlays());
		for (int i = 0; i < 10; i++, device.waitMs(100))
			assertFalse("no music with sound off", musicPlays());
		tap(SOUND_ON);
		waitFor("music with sound on", 3000, this::musicPlays);
		tap(HINTS_ON);
		assertFalse("hints on", flag(canvas, "g_skiphints"));
		choose(BACK, 12);
		choose(HELP, 5);
		choose(BACK, 12);
		choose(ABOUT, 11);
		choose(BACK, 12);
		choose(BACK, 3);

		tap(START);
		waitFor("a new game", 5000, () -> num(canvas, "currentState") == 1);
		// one of each power-up, as if collected
		for (String p : new String[] { "g_bomb", "g_light", "g_swap", "g_hourglass" })
			set(canvas, p, (byte) 1);
		startLevel();
		waitFor("with hints on, the first level's hint shows", 8000, () -> flag(canvas, "showHint"));
		// a tap in the hint's first half second reaches the board; the tap that closes it moves nothing
		Object first = board();
		tapCell(4, 8);
		device.waitMs(600);
		tapCell(5, 8);
		assertFalse("the hint closed", flag(canvas, "showHint"));
		assertEquals("the chip stays selected", 2, num(first, "m_ElementIndex"));
		retry(() -> tapCell(4, 8), () -> num(first, "m_ElementIndex") == 0);
		settle();
		// hints off from the pause menu's settings: no hint waits for a tap from here on
		pausedBy(() -> tap(HUD_PAUSE));
		choose(PAUSE_SETTINGS, 4);
		tap(HINTS_ON);
		assertTrue("hints off", flag(canvas, "g_skiphints"));
		choose(BACK, 9);
		tap(RESUME);
		waitFor("play resumes", 5000, this::inPlay);

		Object board = board();
		int time = num(board, "currentTime");
		retry(() -> tap(HOURGLASS), () -> num(board, "gameHourglass") == 0);
		assertTrue("the hourglass adds half the level's time", num(board, "currentTime") > time + 80000);
		settle();
		retry(() -> tap(BOMB), () -> flag(board, "bomb"));
		tapCell(2, 2);
		waitFor("the bomb goes off", 3000, () -> num(board, "gameBomb") == 0 && !flag(board, "bomb"));
		settle();
		retry(() -> tap(LIGHTNING), () -> flag(board, "lighting"));
		// a chip of another kind than the one under the shard, which would bring the shard down
		byte[][] chips = (byte[][]) get(board, "m_bField");
		int c = 1;
		while (chips[3][c] == chips[8][4])
			c++;
		tapCell(c, 3);
		waitFor("the lightning strikes", 5000, () -> num(board, "gameLighting") == 0 && !flag(board, "lighting"));
		settle();
		retry(() -> tap(SWAP), () -> flag(board, "swap"));
		retry(() -> tapCell(1, 1), () -> num(board, "m_ElementIndex") == 2);
		retry(() -> tapCell(3, 3), () -> num(board, "m_ElementIndex") != 2);
		waitFor("two chips far apart swap", 3000, () -> num(board, "gameSwap") == 0 && !flag(board, "swap"));
		settle();
		// a tap on the HUD leaves a selected chip selected: its release makes no move
		retry(() -> tapCell(1, 2), () -> num(board, "m_ElementIndex") == 2);
		tap(HOURGLASS);
		assertEquals("the chip stays selected", 2, num(board, "m_ElementIndex"));
		retry(() -> tapCell(1, 2), () -> num(board, "m_ElementIndex") == 0);

		pausedBy(() -> device.key("back"));
		device.key("back");
		waitFor("BACK resumes", 5000, this::inPlay);
		pausedBy(() -> device.key("menu"));
		choose(PAUSE_HELP, 5);
		choose(BACK, 9);
		tap(RESUME);
		waitFor("play resumes", 5000, this::inPlay);
		pausedBy(() -> new Instrumentation().callActivityOnPause(device.top()));
		assertTrue("hidden", flag(canvas, "hide"));
		new Instrumentation().callActivityOnResume(device.top());
		assertFalse("shown", flag(canvas, "hide"));
		// with more than half its time left the level restarts for free
		tap(RESTART);
		waitFor("the level restarts", 8000, () -> inPlay() && num(board, "currentTime") == 180000);
		pausedBy(() -> tap(HUD_PAUSE));
		choose(QUIT, 3);
		assertEquals("the main menu", 0, num(canvas, "currentState"));

		tap(START);
		startLevel();
		settle();
		// a charged amulet strikes under the shard too: the level is won
		set(board(), "poseidonEnergy", 65536);
		retry(() -> tap(AMULET), () -> num(board(), "poseidonEnergy") == 0);
		waitFor("the amulet wins the level", 8000, () -> fieldState() == 5);
		tap(PAGE);
		waitFor("the stats", 5000, () -> menuState() == 10);
		tap(OK);
		startLevel();
		settle();
		assertEquals(3, num(canvas, "g_lives"));
		runOutOfTime(() -> num(canvas, "g_lives") == 2 && inPlay() && num(board(), "currentTime") == 180000);
		runOutOfTime(() -> num(canvas, "g_lives") == 1 && inPlay() && num(board(), "currentTime") == 180000);
		runOutOfTime(() -> num(canvas, "currentState") == 0 && menuState() == 3 && !flag(canvas, "loadingProcess"));

		// Back on the question whether to start a new game: the game in progress stays
		set(canvas, "g_location", (byte) 3);
		Object menu = get(canvas(), "menu");
		set(menu, "m_bCurrentState", (byte) 8);
		int[] back = ((int[][][]) get(menu, "menuLayouts"))[8][1];
		device.tap(back[3] + back[5] / 2, back[4] + back[6] / 2);
		waitFor("Continue or New game", 5000, () -> menuState() == 7);
		assertEquals("the game in progress", 3, num(canvas, "g_location"));
	}
}
