/*
 * Acts as the game's single full-screen canvas: the constructor loads sounds, the font, level map
 * coordinates and shared images, then restores saved progress; run() then ticks roughly every 10
 * ms until menu state -1. Each tick hands the elapsed milliseconds to the splash sequence or to
 * whichever screen currentState selects (menu, board, ispy, shrine), settles which music track
 * should play and asks for a repaint. paint() draws into a 480-pixel-wide back buffer in a fixed
 * priority: loading bar, then splash, then the active screen, with the frame and any hint on top.
 * Most state is static and reached by the other screens through instance. Progress persists via
 * updateData, which copies live board and ispy state into the g_ statics, and SaveData, whose
 * write order LoadData must mirror exactly.
 */
package c2ma.android.zodiacquest.wvga;

import errorreport.ErrorReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.MediaException;

/**
 * Input callbacks, the Runnable loop and paint share the static flags below without locking, so
 * each reads whatever the other last wrote.
 */
public class SimpleCanvas extends Canvas implements Runnable, ResourceID {
	/**
	 * The order matters: instance must be set before LoadData, which reaches menu and field
	 * through it; those fields already exist because field initializers run before this body.
	 * Full-screen mode is set before reading the size so AppHeight covers the whole display. Any
	 * exception in the try silently skips every later load step, yet init still becomes true.
	 */
	public SimpleCanvas(SimpleMidlet midlet_instance) {
		loadSounds();
		SimpleCanvas.midlet_instance = midlet_instance;
		instance = this;
		setFullScreenMode(true);
		AppHeight = (short) (getHeight());
		AppWidth = (short) (getWidth());

		// Seeds rnd() from the clock; the long is truncated to its low 32 bits.
		prevRnd = (int) System.currentTimeMillis();

		try {
			// The prefix is set before the font resources are fetched below.
			ResourceManager.setResourcePackagePrefix("font");

			// FONT_NUMBER is 4 >> 1 = 2; descriptor entries 0 and 1 give the image and binary
			// resource ids for font 0.
			FontManager.getInstance(FONT_NUMBER).createFont(0,
					ResourceManager.getImageData(FONT_DESCRIPTIOR[0]),
					ResourceManager.getBinaryData(FONT_DESCRIPTIOR[1]),
					FONT_OVERLAY[0], FONT_HEIGHT[0]);

			// levels_map.bin holds MAX_LEVELS records of three shorts, 59 * 3 * 2 = 354 bytes; a
			// shorter file throws EOFException and skips the rest of the constructor.
			DataInputStream map_stream = new DataInputStream(
					ResourceManager.getStream("/levels_map.bin"));

			for (int i = 0; i < MAX_LEVELS; i++) {
				MAP_LEVELS[i][0] = map_stream.readShort();
				MAP_LEVELS[i][1] = map_stream.readShort();
				MAP_LEVELS[i][2] = map_stream.readShort();
			}
			map_stream.close();

			int[] buttonFrame = { 84, 46 };

			// The hint frame is a 3 x 3 nine-slice sheet, so a 90 x 60 image gives 30 x 20 tiles;
			// both slots load the same file, so either currentHintFrame value draws the same
			// border.
			hintBorder[0] = Image.createImage("/hintframe.png");
			elementWidth[0] = (short) (hintBorder[0].getWidth() / 3);
			elementHeight[0] = (short) (hintBorder[0].getHeight() / 3);

			hintBorder[1] = Image.createImage("/hintframe.png");
			elementWidth[1] = (short) (hintBorder[1].getWidth() / 3);
			elementHeight[1] = (short) (hintBorder[1].getHeight() / 3);

			// The button sheet is cut into three columns and two rows; GameMenu.drawButton
			// receives the piece size.
			m_ButtonImage = Image.createImage("/button.png");
			m_ButtonElementWidth = (short) (m_ButtonImage.getWidth() / 3);
			m_ButtonElementHeight = (short) (m_ButtonImage.getHeight() >> 1);

			// Placeholder 1 x 1 pieces keep g_frame[7] non-null, which is the condition drawFrame
			// checks before tiling.
			for (int i = 0; i < 8; i++) {
				g_frame[i] = Image.createImage(1, 1);
			}

			System.out.println("---- load bg -----");
			System.out.println("---- AppHeight -----");
			System.out.println(" = " + AppHeight);
			// Screens taller than 800 pixels get the 854-pixel background and splash.
			if (AppHeight > 800) {
				m_Back[0] = Image.createImage("/background_854.png");
				m_Back[1] = Image.createImage("/splash_854.png");
			} else {
				m_Back[0] = Image.createImage("/background.png");
				m_Back[1] = Image.createImage("/splash.png");
			}
			// Slots 2 and 3 alias the background; slot 1 is later replaced by slot 0 in
			// loadingUpdate, and drawLoading tests that identity.
			for (int i = 2; i < 4; i++) {
				m_Back[i] = m_Back[0];
			}
			loadingbar = Image.createImage("/progressbar.png");

			frameTop = Image.createImage("/frame_top.png");
			// drawFrame only draws frameTop when its offset equals this height.
			TOP_FRAME_HEIGHT = frameTop.getHeight();

			// Restores saved settings and progress; it needs menu and field, which exist at this
			// point.
			LoadData();

		} catch (Exception ex) {
		}

		// Set even if loading failed; run() only repaints once init is true.
		init = true;
	}

	/**
	 * Reads the record in exactly the field order SaveData writes; the demo build never reads. Any
	 * failure, such as a missing or short record, jumps to the catch, and fields already read keep
	 * their new values.
	 */
	static void LoadData() {
		if (!SimpleMidlet.gDemoVersion) {
			try {
				byte[] data = ResourceManager.readRMS("CoA Storage");
				DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data));
				currentLangpack = stream.readByte();
				g_skipintro = stream.readBoolean();
				g_skiphints = stream.readBoolean();
				g_soundtype = stream.readByte();
				// Mirrors the loaded settings into the options menu: entry [4][0] holds the sound
				// type, entry [4][1] is 0 when hints are skipped and 1 when shown, the inverse
				// that SaveData reads back.
				instance.menu.menuLayouts[4][0][1] = g_soundtype;
				instance.menu.menuLayouts[4][1][1] = g_skiphints ? 0 : 1;
				g_points = stream.readInt();
				g_ispy = stream.readByte();
				g_lives = stream.readByte();
				g_bomb = stream.readByte();
				g_light = stream.readByte();
				g_swap = stream.readByte();
				g_hourglass = stream.readByte();
				g_amuletEnergy = stream.readInt();
				g_location = stream.readByte();
				// With jesusMode on, the stored location is replaced by 50.
				if (jesusMode) {
					g_location = 50;
				}
				g_cycle = stream.readByte();
				// The board length is stored first, then two arrays of exactly that many bytes,
				// cell types and cell states.
				g_level_size = stream.readShort();
				g_level = new byte[g_level_size];
				g_levelState = new byte[g_level_size];
				stream.read(g_level);
				stream.read(g_levelState);
				ispy_location = stream.readByte();
				g_artefactParts = stream.readByte();
				g_artefactPartsCollect = stream.readByte();
				g_levelTime = stream.readInt();
				g_levelTimeTotal = stream.readInt();
				// A save with no lives, no board or no artefact parts counts as a new game, for
				// example lives 0 after SaveData zeroed them.
				g_newGame = g_lives <= 0 || g_level_size == 0 || g_artefactParts <= 0;
				// Twelve ispy completion flags then twenty hint flags close the record, matching
				// SaveData's loops.
				for (int i = 0; i < 12; i++) {
					g_ispylevel[i] = stream.readBoolean();
				}
				for (int i = 0; i < 20; i++) {
					g_hints[i] = stream.readBoolean();
				}

				// restore hints
				instance.field.amulet_hint = g_hints[0];
				// Hint slots 0 to 17 belong to the board and 18 and 19 to ispy; updateData fills
				// the same indices in the same order.
				instance.field.amulet_chargehint = g_hints[1];
				instance.field.match3_hint = g_hints[2];
				instance.field.match3success_hint = g_hints[3];
				instance.field.bomb_hint = g_hints[4];
				instance.field.swap_hint = g_hints[5];
				instance.field.hour_hint = g_hints[6];
				instance.field.light_hint = g_hints[7];
				instance.field.life_hint = g_hints[8];
				instance.field.bomb_get_hint = g_hints[9];
				instance.field.swap_get_hint = g_hints[10];
				instance.field.hour_get_hint = g_hints[11];
				instance.field.light_get_hint = g_hints[12];
				instance.field.life_get_hint = g_hints[13];
				instance.field.freeze_hint = g_hints[14];
				instance.field.lock_hint = g_hints[15];
				instance.field.freeze2x_hint = g_hints[16];
				instance.field.lock2x_hint = g_hints[17];
				instance.ispy.hint1 = g_hints[18];
				instance.ispy.hint2 = g_hints[19];
				System.out.println(g_hints[18]);
				System.out.println(g_hints[19]);
			} catch (Throwable e) {
				// On a failed read, hints fall back to being shown, and the menu toggle is set to
				// match.
				g_skiphints = false;
				instance.menu.menuLayouts[4][1][1] = 1;
			}
		}
	}

	/**
	 * Writes only outside the demo and when the last updateData succeeded; updateSuccess starts
	 * true, so a call before any updateData also writes.
	 */
	static void SaveData() {
		if (!SimpleMidlet.gDemoVersion && updateSuccess) {
			try {
				// A new game is stored with zero lives so the next LoadData again sets g_newGame.
				if (g_newGame) {
					g_lives = 0;
				}
				// Menu option values are read back into the statics first, so the record holds the
				// current settings.
				g_soundtype = (byte) instance.menu.menuLayouts[4][0][1];
				g_skiphints = instance.menu.menuLayouts[4][1][1] == 0;
				ByteArrayOutputStream buffer = new ByteArrayOutputStream();
				DataOutputStream stream = new DataOutputStream(buffer);
				stream.writeByte(currentLangpack);
				stream.writeBoolean(g_skipintro);
				stream.writeBoolean(g_skiphints);
				stream.writeByte(g_soundtype);
				stream.writeInt(g_points);
				stream.writeByte(g_ispy);
				stream.writeByte(g_lives);
				stream.writeByte(g_bomb);
				stream.writeByte(g_light);
				stream.writeByte(g_swap);
				stream.writeByte(g_hourglass);
				stream.writeInt(g_amuletEnergy);
				stream.writeByte(g_location);
				stream.writeByte(g_cycle);
				stream.writeShort(g_level_size);
				// Missing arrays become zero-filled arrays of g_level_size, so the byte count
				// written always matches the stored size; a size of 0 writes nothing.
				if (g_level == null) {
					g_level = new byte[g_level_size];
				}
				if (g_levelState == null) {
					g_levelState = new byte[g_level_size];
				}
				stream.write(g_level);
				stream.write(g_levelState);
				stream.writeByte(ispy_location);
				stream.writeByte(g_artefactParts);
				stream.writeByte(g_artefactPartsCollect);
				stream.writeInt(g_levelTime);
				stream.writeInt(g_levelTimeTotal);
				for (int i = 0; i < 12; i++) {
					stream.writeBoolean(g_ispylevel[i]);
				}
				for (int i = 0; i < 20; i++) {
					stream.writeBoolean(g_hints[i]);
				}
				// The whole record is replaced with the new buffer.
				ResourceManager.writeRMS("CoA Storage", buffer.toByteArray());
			} catch (Throwable e) {
				ErrorReporter.report(e);
			}
		}
	}

	/**
	 * Key -6 equals SOFTKEY_LEFT; both handled codes save and pause during play, and in the menu
	 * one goes back while the other opens the menu; other states ignore them.
	 */
	protected void keyPressed(int keyCode) {
		if (keyCode == -11) {

			if (currentState == STATE_GAME) {
				updateData(true);
				pauseApp();
			} else if (currentState == STATE_MENU) {
				menu.back();
			}

		}
		if (keyCode == -6) {
			if (currentState == STATE_GAME) {
				updateData(true);
				pauseApp();
			} else if (currentState == STATE_MENU) {
				menu.menu();
			}
		}
	}

	/**
	 * Only game and ispy can open stats; previousState remembers where to return, and menu screen
	 * 10 starts at its first item with a forced redraw.
	 */
	public void showStats() {
		if (currentState == STATE_GAME || currentState == STATE_ISPY) {
			previousState = currentState;
			currentState = STATE_MENU;
			menu.menuLayoutItem = 0;

			menu.m_bCurrentState = 10;
			menu.redraw = true;
		}
	}

	/**
	 * touchY is stored and the drag speed cleared so pointerDragged measures from this press.
	 */
	public void pointerPressed(int x, int y) {

		touchY = y;
		dragSpeedY = 0;
		// Any tap dismisses a hint, but only after it has shown for 500 ms and not in menu states
		// 15 and 16; its release finds no board press.
		if (showHint && System.currentTimeMillis() - hintTime > 500
				&& menu.m_bCurrentState != 15
				&& menu.m_bCurrentState != 16) {
			showHint = false;
			field.lastTouchX = -1;

		} else if (showSplash) {
			// Only splash sequences with a positive prefix react to taps, and presses within 1000
			// ms of the last accepted one are ignored.
			if (splashPrefixId > 0) {
				if (System.currentTimeMillis() - splashLastPress > 1000) {
					// A tap ends the current page by pushing splashTime past its maximum, so the
					// next updateSplash loads the following page.
					if (splashEffect != SPLASH_EFFECT_SHOW_PROGRESS) {
						splashInit = false;
						splashTime = splashTimeMax + 1;
						splashLastPress = System.currentTimeMillis();
					} else {
						// On the progress splash only a tap inside the button box counts, x 81 to
						// 399 and y within one button height below PROGRESS_OFFSET, and only after
						// the marker has arrived.
						if (x > 80
								&& x < 400
								&& y > PROGRESS_OFFSET
								&& y < PROGRESS_OFFSET
										+ SimpleMidlet.BUTTON_HEIGHT
								&& isProgressFinished()) {
							// updateSplash counts this down by one per tick, so the button shows
							// pressed for four ticks before the page advances.
							selectedProgress = 2 * 2;
						}
					}
				}
			}

		} else if (!loadingProcess) {
			// Touches are dropped while loading; STATE_DEMO has no touch handler.
			switch (currentState) {
			case STATE_MENU:
				menu.touchEvent(x, y);
				break;
			case STATE_GAME:
				field.touchEvent(x, y);
				break;
			case STATE_ISPY:
				ispy.touchEvent(x, y);
				break;
			case STATE_SHRINE:
				shrine.touchEvent(x, y);
				break;
			}
		}
	}

	/**
	 * Speed is pixels moved since the previous press or drag event; moving from y 300 to 288 gives
	 * -12.
	 */
	public void pointerDragged(int x, int y) {

		dragSpeedY = (y - touchY);

		touchY = y;
	}

	/**
	 * Only the game board receives releases, and not during a splash or loading.
	 */
	public void pointerReleased(int x, int y) {

		touchY = y;
		if (!showSplash && !loadingProcess) {
			switch (currentState) {
			case STATE_GAME:
				field.touchReleaseEvent(x, y);
				break;
			}
		}
	}

	/**
	 * The paint flag blocks re-entry and also stops run() requesting another repaint while a frame
	 * is drawn.
	 */
	protected void paint(Graphics g) {
		if (!paint) {
			paint = true;

			// The back buffer is created lazily at the fixed 480 width and the device height.
			if (backbuffer == null) {
				backbuffer = Image.createImage(CANVAS_W, AppHeight);
				graphics = backbuffer.getGraphics();
			}

			try {
				// Loading takes priority over a splash, which takes priority over the current
				// screen.
				if (loadingProcess) {
					drawLoading(graphics);
				} else if (showSplash) {
					drawSplash(graphics);
				} else {
					switch (currentState) {
					case STATE_GAME:
						field.draw(graphics);
						break;
					case STATE_ISPY:
						ispy.draw(graphics);
						break;
					case STATE_MENU:
						menu.draw(graphics);
						break;
					case STATE_SHRINE:
						shrine.draw(graphics);

						break;
					// The demo state draws the shrine screen.
					case STATE_DEMO:
						shrine.draw(graphics);

						break;
					}
				}
				// The frame and then any hint are drawn over whatever screen was painted.
				if (g_drawFrame) {
					drawFrame(graphics, TOP_FRAME_HEIGHT);
				}

				if (showHint) {
					drawHint(graphics);
				}
			} catch (Exception ex) {
				// A drawing failure is recorded with the step text; the partly drawn buffer is
				// still shown and paint is cleared below.
				error = "pn " + step + ex.toString();
			}

			if (backbuffer != null) {
				g.drawImage(backbuffer, 0, 0, 0);
			}

			paint = false;
		}

	}

	/**
	 * Each pass sleeps 10 ms, so a normal tick's elapsed time is about 10 ms measured from the end
	 * of the previous pass.
	 */
	public void run() {
		long lastUpdate = System.currentTimeMillis();
		boolean skip = false;
		while (work) {
			try {
				Thread.sleep(10);

				// The hint text scrolls using real elapsed time, computed before lastUpdate is
				// reset below.
				if (showHint) {
					splashTextScrollOffset += splashTextScrollSpeed
							* (System.currentTimeMillis() - lastUpdate);
				}

				// A tick is skipped after pauseApp sets update_timer or while the canvas is
				// hidden; lastUpdate is reset so no time builds up. While a hint is shown skip
				// keeps its previous value, but lastUpdate is reset, so screens update with about
				// 0 ms elapsed and game time stands still.
				if (!update_timer && !showHint && isShown()) {
					skip = false;
				} else {
					lastUpdate = System.currentTimeMillis();
					update_timer = false;
					if (!showHint) {
						skip = true;
					}
				}

				// The splash runs instead of the current screen; game and shrine re-request their
				// music every tick.
				if (showSplash && !skip) {
					updateSplash(System.currentTimeMillis() - lastUpdate);
				} else if (!skip) {
					switch (currentState) {
					case STATE_GAME:
						setMusic(SimpleCanvas.music_game, true);
						field.update(System.currentTimeMillis() - lastUpdate);
						break;
					case STATE_ISPY:
						ispy.update(System.currentTimeMillis() - lastUpdate);
						break;
					case STATE_MENU:
						menu.update(System.currentTimeMillis() - lastUpdate);
						break;
					case STATE_SHRINE:
						setMusic(SimpleCanvas.music_map, true);
						shrine.update(System.currentTimeMillis() - lastUpdate);
						break;
					}
				}

				// Hidden or paused means no track: the request is cleared and all audio stopped.
				if (hide || midlet_pause || paused) {
					mNewMusicToPlay = -1;
					stopAll();
				}
				// A changed request stops the old track before it is adopted.
				if (mMusicToPlay != mNewMusicToPlay) {
					stopAll();
					mMusicToPlay = mNewMusicToPlay;

				}
				// The chosen track restarts whenever it is not playing and the sound option is
				// non-zero, which keeps looping music going.
				if (mMusicToPlay > -1 && !paused && !hide && !midlet_pause) {

					if (SimpleCanvas.instance.menu.menuLayouts[4][0][1] != 0
							&& !Boxal.isPlaying(gSounds[mMusicToPlay])) {
						System.out.println("start music play!!");
						stopAll();
						if (!paused) {

							Boxal.play(gSounds[mMusicToPlay], 1);
						}
					}

				}

				lastUpdate = System.currentTimeMillis();
				// The loop ends once the menu reaches state -1; that pass skips the repaint
				// because work is already false.
				work = menu.m_bCurrentState != -1;
			} catch (Exception ex) {
				// Errors are recorded and reported, and paint is cleared so drawing can resume on
				// the next pass.
				error = "up " + step + ex.toString();
				ErrorReporter.report(ex);
				paint = false;
			}

			// Repaints are requested only after construction and only when no paint is in
			// progress.
			if (init && work && !paint) {

				repaint();
			}
		}
	}

	/**
	 * Clearing hide lets run() tick normally and lets music start again if paused is also false.
	 */
	public void showNotify() {
		System.out.println("+++++++++showNotify()");
		hide = false;

	}

	/**
	 * pauseApp runs first, while hide is still false.
	 */
	public void hideNotify() {
		System.out.println("+++++++++hideNotify()");
		pauseApp();
		hide = true;

	}

	/**
	 * Visibility comes only from the show and hide notifications.
	 */
	public boolean isShown() {
		return !hide;
	}

	public void startApp() {

	}

	/**
	 * Audio always stops here. Only during board play in field state 4 or in ispy does paused stay
	 * set: the next tick is skipped, any hint closes and, unless a splash is up, the pause menu
	 * (screen 9) opens with previousState remembered. Elsewhere paused goes back to its old value,
	 * so the call only silences sound.
	 */
	public void pauseApp() {

		boolean old_paused = paused;
		paused = true;

		mNewMusicToPlay = -1;
		stopAll();
		menu.startMusic = false;
		splashSound = true;
		if ((currentState == STATE_GAME && field.m_CurrentState == 4)
				|| currentState == STATE_ISPY) {
			field.m_ElementIndex = 0;

			paused = true;
			update_timer = true;
			showHint = false;

			if (!showSplash) {
				previousState = currentState;
				currentState = STATE_MENU;
				menu.m_bCurrentState = 9;
				menu.redraw = true;
				menu.menuLayoutItem = 0;

			}
		} else {
			paused = old_paused;
		}

	}

	/**
	 * hide is set before the midlet is notified, so run() stops music on its next pass.
	 */
	public void destroyApp(boolean unconditional) {
		hide = true;
		midlet_instance.notifyDestroyed();

	}

	/**
	 * Six entries, matched by index with lanpacks.
	 */
	static final String[] url_lanpacks = { "C2M-URL-en-GB", "C2M-URL-fr-FR",
			"C2M-URL-it-IT", "C2M-URL-de-DE", "C2M-URL-es-ES", "C2M-URL-pt-PT" };
	static final String[] lanpacks = { "en", "fr", "it", "de", "es", "pt" };

	int error_offset;
	static byte currentLangpack = -1; // -1 no init

	public static short AppHeight;

	public static short AppWidth;
	static SimpleCanvas instance = null;
	static SimpleMidlet midlet_instance = null;
	/**
	 * All drawing uses a fixed 480-pixel width while height follows the device; the 360 x 640 base
	 * values are the space the effect tables are written in, scaled in initSplash.
	 */
	static final short CANVAS_W = 480;
	static final short CANVAS_H = 800;

	static final short MAP_CANVAS_H = 854;

	static final short CANVAS_W_BASE = 360;
	static final short CANVAS_H_BASE = 640;
	/**
	 * Number of three-short records read from levels_map.bin into MAP_LEVELS.
	 */
	static final int MAX_LEVELS = 59;
	/**
	 * mMusicToPlay is the track run() is playing, mNewMusicToPlay the one requested by setMusic;
	 * -1 means none.
	 */
	static int mMusicToPlay = -1;
	static int mNewMusicToPlay = -1;

	/**
	 * currentState picks which screen updates, draws and gets touches; previousState holds the
	 * screen to return to after pause or stats.
	 */
	static byte currentState = 0;
	static byte previousState = 0;
	static final byte STATE_GAME = 1;
	static final byte STATE_ISPY = 2;
	static final byte STATE_SHRINE = 3;

	static final byte STATE_DEMO = 4;
	static final byte STATE_MENU = 0;
	static boolean paused = false;
	static boolean hide = false;

	boolean midlet_pause = false;

	static byte gHelpPage = 0;

	/**
	 * Two resource ids per font, so the font count is length / 2.
	 */
	final static byte FONT_DESCRIPTIOR[] = { 0, 1, 2, 3 };

	final static byte FONT_NUMBER = (byte) (FONT_DESCRIPTIOR.length >> 1);

	static final byte FONT_HEIGHT[] = { 16, 16 };

	final static byte FONT_OVERLAY[] = { 0, 0 };

	/**
	 * Matches the thirteen SOUND_NAMES entries: effects 0 to 9, then the three music ids.
	 */
	public static final int SOUND_MAX = 13;

	public static final int fxAmuletCharged = 0;
	public static final int fxAmuletZap = 1;
	public static final int fxExtraTime = 2;
	public static final int fxPowerUpWon = 3;
	public static final int fxShardWon = 4;
	public static final int fxTileDisappear = 5;
	public static final int fxTilesFall = 6;
	public static final int fxTilesFlyToAmulet = 7;
	public static final int fxTilesReshuffle = 8;
	public static final int fxTilesSwap = 9;

	boolean init = false;

	static boolean work = true;

	static String[][] m_Texts = null;

	static final byte MAP_OFFSETS[] = { 0, 4, 9, 14, 19, 24, 29, 34, 39, 44,
			49, 54, 9 };

	/**
	 * Created during instance construction, before the constructor body, so LoadData can use them.
	 */
	GameField field = new GameField();;
	GameISpy ispy = new GameISpy();

	GameMenu menu = new GameMenu();
	Shrine shrine = new Shrine();
	static Image frameTop;
	static int TOP_FRAME_HEIGHT;
	static int touchY;
	static float dragSpeedY;

	static boolean mg_exit;
	static String mg_link;
	static boolean mg_menu;

	static int SOFTKEY_LEFT = -6;
	static int SOFTKEY_RIGHT = -7;

	/**
	 * Shake timer for the amulet splash: update_effect is raised each time update_effect_time
	 * passes update_effect_time_max minus update_effect_offset.
	 */
	boolean update_effect = false;
	short update_effect_time = 0;
	short update_effect_time_max = 100;
	short update_effect_offset = 0;

	static byte splashTextIndex;

	byte partices_count = 0;
	/**
	 * Per level, three shorts from levels_map.bin; entries 1 and 2 serve as the x and y of the map
	 * marker on the progress splash.
	 */
	short MAP_LEVELS[][] = new short[MAX_LEVELS][3];
	/**
	 * Row of EFFECT and EFFECT_TARGETS used by the current particles; -1 means no particles.
	 */
	byte target_id = -1;
	/**
	 * Per particle, true once it has reached its target or started there; at most seven are used.
	 */
	boolean[] EFFECTS_TARGET_COMPLETE = new boolean[12];
	// seven values per particle: delay, y, y speed, y acceleration, x, x speed, x acceleration
	int[] EFFECTS_VELOCITY = new int[49];
	/**
	 * EFFECTS_VELOCITY positions and speeds are 16.16 fixed point, so a value >> 16 is whole
	 * pixels.
	 */
	final int[] HINT_TEXT = new int[0];
	Image backbuffer = null;
	Graphics graphics = null;
	/**
	 * Last caught exception text, prefixed pn for paint or up for update, then step.
	 */
	String error = "";
	String step = "";

	static boolean[] g_ispylevel = new boolean[12];
	/**
	 * Splash effect kinds, chosen per page from splashGameIntroEffect.
	 */
	static final byte SPLASH_EFFECT_NONE = 0;
	static final byte SPLASH_EFFECT_STATIC_FADE = 1;
	static final byte SPLASH_EFFECT_CRYSTAL_LOST = 2;
	static final byte SPLASH_EFFECT_CRYSTAL_LOCATIONS = 3;
	static final byte SPLASH_EFFECT_GET_AMULET = 4;
	static final byte SPLASH_EFFECT_CRYSTAL_GET = 5;
	static final byte SPLASH_EFFECT_SHOW_CRYSTAL = 6;
	static final byte SPLASH_EFFECT_SHOW_ISPY_BACK = 7;
	static final byte SPLASH_EFFECT_SHOW_PROGRESS = 8;
	static final byte SPLASH_EFFECT_AMULET = 9;
	static final byte SPLASH_EFFECT_NO_FRAME = 10;
	static final byte SPLASHFONT = 0;
	static final short SPLASHTEXTOFFSETY = 510;
	/**
	 * Recomputed in drawSplash as AppHeight minus two button heights, and used for both drawing
	 * and hit-testing the progress button.
	 */
	static short PROGRESS_OFFSET = 530;
	/**
	 * Selects a row of EFFECT_ORDER, the order particles are drawn in; both rows are equal.
	 */
	static byte currentOrder = 0;
	static byte[][] EFFECT_ORDER = { { 5, 4, 0, 2, 6, 1, 3 },
			{ 5, 4, 0, 2, 6, 1, 3 } };

	/**
	 * Particle start positions as x, y pairs, one row per target_id; initSplash scales the first
	 * seven pairs of rows 0, 2 and 3 to the screen once, adding 10 to each y first, and the
	 * progress splash overwrites row 3's first pair with map coordinates.
	 */
	static int EFFECT[][] = {
			{ 195, 352, 113, 401, 58, 354, 185, 412, 136, 347, 96, 276,
					247, 397, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397 },
			{
					240,
					400,
					240,
					400,
					240,
					400,
					240,
					400,
					240,
					400,
					240,
					400,

					240, 400, 240, 400, 240, 400, 240, 400, 240, 400, 240, 400 },

			{ 195, -120, 113, -120, 58, -120, 185, -120, 136, -120, 96,
					-120,

					247, -120, 247, -120, 247, -120, 247, -120, 247, -120, 247,
					-120 },
			{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,

					0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 } };

	/**
	 * Guards the one-time scaling in initSplash.
	 */
	static boolean resize = false;
	/**
	 * Particle end positions, x, y pairs per target_id; every row's first seven pairs are scaled
	 * once, without the +10.
	 */
	static short EFFECT_TARGETS[][] = {
			{ 113, -120, 195, -120, 185, -120,

			58, -120, 96, -120, 247, -120,

			136, -120, 136, -120, 136, -120, 136, -120,

			136, -120, 136, -120, },

			{ 67, 330, 125, 224, 272, 228,

			316, 295, 306, 380, 240, 442, 80, 470, 80, 470, 80, 470, 80, 470,

			80, 470, 80, 470, },

			{ 195, 352, 113, 401, 58, 354,

			185, 412, 136, 347, 96, 271, 247, 397, 247, 397, 247, 397, 247,
					397,

					247, 397, 247, 397, },

			{ 0, 0, 0, 0, 0, 0,

			0, 0, 0, 0, 0, 0,

			0, 0, 0, 0, 0, 0,

			0, 0, 0, 0, 0, 0 } };

	/**
	 * Indices into gSounds and SOUND_NAMES for the three looped tracks.
	 */
	public static final int music_menu = 10;
	public static final int music_map = 11;
	public static final int music_game = 12;

	/**
	 * String ids indexed by the field's shrine number + 1 on the progress splash.
	 */
	static final int[] MAP_COUNTRY_TEXT = new int[] { 104, 105, 106, 107, 108,
			109, 110, 111, 112, 113, 114, 115 };

	public static final String SOUND_NAMES[] = { "/sound/fxAmuletCharged.mp3",
			"/sound/fxAmuletZap.mp3", "/sound/fxExtraTime.mp3",
			"/sound/fxPowerUpWon.mp3", "/sound/fxShardWon.mp3",
			"/sound/fxTileDisappear.mp3", "/sound/fxTilesFall.mp3",
			"/sound/fxTilesFlyToAmulet.mp3", "/sound/fxTilesReshuffle.mp3",
			"/sound/fxTilesSwap.mp3", "/music_main.mp3", "/music_map.mp3",
			"/music_game.mp3" };

	/**
	 * Passed to Boxal.initSound with the names: true for the ten effects, false for the three
	 * music files.
	 */
	public static final boolean SOUND_TYPE[] = { true, true, true, true, true,
			true, true, true, true, true, false, false, false };

	/**
	 * Countdown started by a progress button tap; reaching zero ends that splash page.
	 */
	static byte selectedProgress = 0;
	static boolean helpArrowMoved = false;
	static boolean can_update_hints = false;
	static boolean showHint = false;
	/**
	 * When the hint opened; taps within 500 ms of this do not close it.
	 */
	static long hintTime = 0;

	static short hintWidth = 230;
	static short hintHeight = 160;
	/**
	 * Which hintBorder and tile size the hint uses.
	 */
	static byte currentHintFrame = 1;

	static short elementWidth[] = new short[2];
	static short elementHeight[] = new short[2];

	static Image[] hintBorder = new Image[2];

	/**
	 * Set by pauseApp so run() skips one tick with its time reset.
	 */
	static boolean update_timer = false;
	static Image loadingbar;
	static final short LOADING_TEXT_X = 240;
	/**
	 * Recomputed in drawLoading each frame.
	 */
	static int LOADING_TEXT_Y = 580;

	static boolean resize_loadingbar = false;

	static Vector splashText;
	static Image splash = null;
	static Image mapImage = null;
	static boolean splashInit = false;
	/**
	 * Row in the splash tables, set by initSplash; splashId is the page in that row, advanced as
	 * each page loads.
	 */
	static byte splashPrefixId = -1;
	static byte splashId = 0;
	static byte splashEffectId = -1;
	static byte splashEffect = SPLASH_EFFECT_NO_FRAME;
	static boolean splashSound = false;
	static int splashSoundid = -1;
	/**
	 * Milliseconds before the splash sound fires; a negative value triggers it.
	 */
	static int splashSounddelay = -1;

	static int splashTime = 0;

	static int splashTimeMax = 0;
	static short splashTextHeight;
	static int hintTextHeight;
	/**
	 * 16.16 fixed point: speed in pixels per ms, offset in pixels scrolled.
	 */
	static int splashTextScrollSpeed;
	static int splashTextScrollOffset;
	/**
	 * Time of the last accepted splash tap, used for the 1000 ms debounce.
	 */
	static long splashLastPress = 0;

	/**
	 * Persisted progress: SaveData writes and LoadData reads these in one fixed order.
	 */
	static boolean g_newGame = true;

	static int g_points = 0;
	static byte g_ispy = 0;
	static byte g_lives = 3;
	static byte g_bomb = 0;
	static byte g_light = 0;
	static byte g_swap = 0;
	static byte g_hourglass = 0;
	static int g_amuletEnergy = 0;

	static byte g_artefactParts;
	static byte g_artefactPartsCollect;

	static byte g_location = 0;
	static byte g_cycle = 0;

	/**
	 * Board cells, row-major with ten per row, so cell i is at y = i / 10 and x = i % 10.
	 */
	static byte[] g_level = null;
	static byte[] g_levelState = null;
	static short g_level_size = 0;
	static byte ispy_location = 0;

	static boolean g_skipintro = false;
	static boolean g_skiphints = false;
	static boolean g_enablesound = true;

	static boolean[] g_hints = new boolean[20];
	static boolean g_hints_update = true;

	static int g_levelTime = 0;
	static int g_levelTimeTotal = 0;

	static byte g_soundtype = 1;
	static int g_soundid = -1;
	static final byte g_soundtypes[] = { 0, 1 };

	/**
	 * Decides whether a save is worth writing. With save set, board values are copied and succeed
	 * only when the board grid exists and artefact parts are at least 1; an ispy session with
	 * g_ispy 1 then copies its flags and succeeds regardless. With save false the board part is
	 * skipped and only the ispy branch can succeed.
	 */
	static void updateData(boolean save) {

		updateSuccess = false;

		if (instance.field != null && save) {

			g_points = GameField.gamePoints;
			g_lives = (byte) instance.field.gameLives;
			g_bomb = (byte) instance.field.gameBomb;
			g_hourglass = (byte) instance.field.gameHourglass;
			g_swap = (byte) instance.field.gameSwap;
			g_light = (byte) instance.field.gameLighting;
			g_amuletEnergy = instance.field.poseidonEnergy;
			g_artefactParts = instance.field.m_FieldArtefactParts;
			g_artefactPartsCollect = instance.field.m_FieldArtefactPartsCollect;
			g_levelTime = instance.field.currentTime;
			g_levelTimeTotal = instance.field.totalTime;

			// The board is always stored as 10 x 10 = 100 cells; arrays of another length are
			// replaced.
			g_level_size = (short) (10 * 10);

			if (g_level == null || g_level.length != g_level_size) {
				g_level = new byte[g_level_size];
			}

			if (g_levelState == null || g_levelState.length != g_level_size) {
				g_levelState = new byte[g_level_size];
			}
			System.out.println("clean ispy level:" + g_ispylevel.length);
			// Ispy flags are cleared here and only refilled by the ispy branch below, so a board
			// save outside ispy stores them as false.
			for (int i = 0; i < 12; i++) {
				g_ispylevel[i] = false;
			}

			// save hints

			g_hints[0] = instance.field.amulet_hint;
			g_hints[1] = instance.field.amulet_chargehint;
			g_hints[2] = instance.field.match3_hint;
			g_hints[3] = instance.field.match3success_hint;
			g_hints[4] = instance.field.bomb_hint;
			g_hints[5] = instance.field.swap_hint;
			g_hints[6] = instance.field.hour_hint;
			g_hints[7] = instance.field.light_hint;
			g_hints[8] = instance.field.life_hint;
			g_hints[9] = instance.field.bomb_get_hint;
			g_hints[10] = instance.field.swap_get_hint;
			g_hints[11] = instance.field.hour_get_hint;
			g_hints[12] = instance.field.light_get_hint;
			g_hints[13] = instance.field.life_get_hint;
			g_hints[14] = instance.field.freeze_hint;
			g_hints[15] = instance.field.lock_hint;
			g_hints[16] = instance.field.freeze2x_hint;
			g_hints[17] = instance.field.lock2x_hint;

			// The board is only encoded once its grid has been built.
			if (instance.field.m_bFieldElements != null
					&& instance.field.m_bFieldElements[0][0] != null) {
				for (int i = 0; i < g_level_size; i++) {
					int y = i / 10;
					int x = i % 10;

					g_level[i] = instance.field.m_bFieldElements[y][x].m_type;
					// State and artefact part are added into one byte; for example state 1 and
					// part 4 store 5, and nothing here splits them again.
					g_levelState[i] = (byte) (instance.field.m_bFieldElements[y][x].m_state + instance.field.m_bFieldElements[y][x].m_artefactPart);

				}

				updateSuccess = true;
			}

			// A board with no artefact parts left is not saved.
			if (g_artefactParts < 1) {
				updateSuccess = false;
			}
		}

		if (instance.ispy != null
				&& g_ispy == 1) {
			System.out.println("SimpleCanvas.instance.ispy.levelComplete.length= "
					+ instance.ispy.levelComplete.length);
			for (int i = 0; i < 12; i++) {
				g_ispylevel[i] = instance.ispy.levelComplete[i];
			}
			g_hints[18] = instance.ispy.hint1;
			g_hints[19] = instance.ispy.hint2;
			updateSuccess = true;
		}

		// SaveData checks updateSuccess again before writing.
		if (updateSuccess) {
			SaveData();
		}
	}

	static boolean godMode = false;
	static boolean jesusMode = false;
	static boolean updateSuccess = true;

	/**
	 * Picks between the two sound requests on the progress splash.
	 */
	static boolean newLocation = false;

	/**
	 * While loadingProcess is set, paint shows the loading bar and touches are ignored;
	 * loadingUpdate advances the step and clears it.
	 */
	static void initLoading(byte stepMax) {
		loadingStep = 0;
		loadingStepMax = stepMax;
		loadingProcess = true;
		stopAll();
	}

	/**
	 * Resets every splash field; with splashTime and splashTimeMax both 0 the next updateSplash
	 * loads page 0 of row id. The first call also scales the effect tables from the 360 x 640
	 * base, using AppHeight as it is then: x 67 becomes 67 * 480 / 360 = 89, and at height 800 y
	 * 330 becomes 330 * 800 / 640 = 412.
	 */
	static void initSplash(byte id, byte textId, byte post_id) {
		splashId = 0;
		splashPrefixId = id;
		showSplash = true;
		splashInit = false;
		splashTime = 0;
		splashTimeMax = 0;
		splashText = null;
		splashTextIndex = textId;
		splashEffectId = post_id;

		splashSound = false;
		splashSoundid = -1;
		splashSounddelay = -1;

		if (!resize) {
			System.out.println("resize");

			for (int i = 0; i < EFFECT_TARGETS.length; i++) {
				{
					// Only the first seven pairs of each row are scaled, one per particle.
					for (int index = 0; index < 14; index += 2) {
						EFFECT_TARGETS[i][0 + index] = (short) (EFFECT_TARGETS[i][0 + index]
								* CANVAS_W / CANVAS_W_BASE);
						EFFECT_TARGETS[i][1 + index] = (short) (EFFECT_TARGETS[i][1 + index]
								* AppHeight / CANVAS_H_BASE);

						// EFFECT row 1 keeps its values unscaled.
						if (i != 1) {
							EFFECT[i][1 + index] = (short) (EFFECT[i][1 + index] + 10);
							EFFECT[i][0 + index] = (short) (EFFECT[i][0 + index]
									* CANVAS_W / CANVAS_W_BASE);
							EFFECT[i][1 + index] = (short) (EFFECT[i][1 + index]
									* AppHeight / CANVAS_H_BASE);
						}
					}
				}

			}

			resize = true;
		}
	}

	/**
	 * True when no particles run, otherwise when particle 0 has arrived; the progress button needs
	 * this.
	 */
	static boolean isProgressFinished() {
		return instance.target_id > -1 ? instance.EFFECTS_TARGET_COMPLETE[0] : true;
	}

	/**
	 * Only records the request; run() switches tracks on its next tick.
	 */
	static void setMusic(int music, boolean loop) {
		mNewMusicToPlay = music;

	}

	static void stopAll() {
		Boxal.stopAll();
	}

	/**
	 * Effects play only when the menu sound option is non-zero.
	 */
	static void playSfx(int id) {

		if (SimpleCanvas.instance.menu.menuLayouts[4][0][1] != 0)
			Boxal.play(id, 1);

	}

	/**
	 * While the page is active, splash non-null and splashTime below splashTimeMax, this advances
	 * particles, timers, scrolling and the delayed sound; otherwise it loads the next page. Splash
	 * row 1 requests the menu music and the progress page the map music.
	 */
	static void updateSplash(long timeStep) throws MediaException {
		if (splashPrefixId == 1) {
			setMusic(SimpleCanvas.music_menu, true);
		}
		if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
			setMusic(SimpleCanvas.music_map, true);

			// A count of 4 becomes 3, 2, 1, 0; at 0 the page is forced to end as a tap would.
			if (selectedProgress > 0) {

				selectedProgress--;
				if (selectedProgress <= 0) {
					splashInit = false;
					splashTime = splashTimeMax + 1;
					splashLastPress = System.currentTimeMillis();

				}

			}
		}
		if (splash != null && splashTime < splashTimeMax) {

			if (SimpleCanvas.instance.target_id > -1) {

				int index2 = 0;
				// For a crystal win only particles up to the one being won move, splashEffectId +
				// 1 of them.
				int partices = SimpleCanvas.instance.partices_count;

				if (splashEffect == SPLASH_EFFECT_CRYSTAL_GET) {
					partices = splashEffectId + 1;

				}

				for (int index = 0; index < partices; index++) {

					// Each particle holds seven slots: delay, y, y speed, y step, x, x speed, x
					// step. A particle waits while its delay is above zero.
					if (SimpleCanvas.instance.EFFECTS_VELOCITY[index2] <= 0) {

						// skip the delay slot
						index2++;

						// In this assignment the left index is taken before index2 grows, so the
						// value added is the next slot: y += y speed, then y speed += y step * ms.
						SimpleCanvas.instance.EFFECTS_VELOCITY[index2++] += SimpleCanvas.instance.EFFECTS_VELOCITY[index2];

						SimpleCanvas.instance.EFFECTS_VELOCITY[index2++] += (SimpleCanvas.instance.EFFECTS_VELOCITY[index2] * timeStep);
						index2++;
						// The clamp direction follows the sign of the step, so y never passes its
						// target; a zero step, which an already-placed particle has, skips
						// clamping.
						if (SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 1] < 0) {
							SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3] = SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3] < (EFFECT_TARGETS[SimpleCanvas.instance.target_id][index
									* 2 + 1] << 16) ? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][index
									* 2 + 1] << 16)
									: SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3];
						} else if (SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 1] > 0) {
							SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3] = SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3] > (EFFECT_TARGETS[SimpleCanvas.instance.target_id][index
									* 2 + 1] << 16) ? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][index
									* 2 + 1] << 16)
									: SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3];
						}

						SimpleCanvas.instance.EFFECTS_VELOCITY[index2++] += SimpleCanvas.instance.EFFECTS_VELOCITY[index2];

						SimpleCanvas.instance.EFFECTS_VELOCITY[index2++] += (SimpleCanvas.instance.EFFECTS_VELOCITY[index2] * timeStep);
						index2++;
						if (SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 1] < 0) {
							SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3] = SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3] < (EFFECT_TARGETS[SimpleCanvas.instance.target_id][index
									* 2] << 16) ? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][index
									* 2] << 16)
									: SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3];

						} else if (SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 1] > 0) {
							SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3] = SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3] > (EFFECT_TARGETS[SimpleCanvas.instance.target_id][index
									* 2] << 16) ? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][index
									* 2] << 16)
									: SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3];

						}
						// Arrival needs both coordinates exactly on target, which the clamps
						// guarantee once passed.
						if (SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 3] == (EFFECT_TARGETS[SimpleCanvas.instance.target_id][index
								* 2] << 16)
								&& SimpleCanvas.instance.EFFECTS_VELOCITY[index2 - 6] == (EFFECT_TARGETS[SimpleCanvas.instance.target_id][index
										* 2 + 1] << 16)) {
							SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[index] = true;
						}
					} else {
						// The delay counts down in ms; with offset 2000 the third particle waits
						// 6000 ms, then the seven slots are skipped.
						SimpleCanvas.instance.EFFECTS_VELOCITY[index2] -= timeStep;
						index2 += 3 * 2 + 1;
					}
				}

			}

			splashTime += timeStep;

			SimpleCanvas.instance.update_effect_time += timeStep;

			// Each trigger shortens the next interval: with max 1500 and offset 10 the gaps are
			// 1490, 1485, 1478, 1467 ms as offset grows 10, 15, 22, 33, capped at 1500, when it
			// fires every tick. With offset 0 the gap stays 1500.
			if (SimpleCanvas.instance.update_effect_time > SimpleCanvas.instance.update_effect_time_max
					- SimpleCanvas.instance.update_effect_offset) {
				SimpleCanvas.instance.update_effect = true;
				SimpleCanvas.instance.update_effect_time -= SimpleCanvas.instance.update_effect_time_max
						- SimpleCanvas.instance.update_effect_offset;
				SimpleCanvas.instance.update_effect_offset += SimpleCanvas.instance.update_effect_offset / 2;

				SimpleCanvas.instance.update_effect_offset = SimpleCanvas.instance.update_effect_offset < SimpleCanvas.instance.update_effect_time_max ? SimpleCanvas.instance.update_effect_offset
						: SimpleCanvas.instance.update_effect_time_max;
			}
			splashTextScrollOffset += splashTextScrollSpeed * timeStep;
			if (splashSound) {
				// The delay is reduced first, so a delay of 0 goes negative and plays on the next
				// tick; the sound fires once.
				if (splashSounddelay < 0) {
					playSound(splashSoundid);
					playMusic(5 << 16);
					splashSound = false;
				} else {
					splashSounddelay -= timeStep;
				}
			}

		}

		else {

			// Loads the page at splashId. When splashId passes the end of its table row, the array
			// index exception lands in the catch, which clears showSplash and ends the sequence; a
			// missing image does the same.
			try {

				System.out.println("splash init :" + splashTextIndex
						+ " splashId=" + splashId);
				splashInit = false;
				splashTime = 0;
				splashTimeMax = splashDataTime[splashPrefixId][splashId];

				// Text wraps to the canvas width less two side frame pieces; an index of -1 means
				// no text.
				if (splashTextIndex > -1) {
					splashText = FontManager.getInstance(SPLASHFONT).wrapText(
							SPLASHFONT,
							ResourceManager.getStringData(
									SimpleCanvas.instance.INTRO_TEXT[splashTextIndex][splashId],
									m_Texts), CANVAS_W - (g_frame[3].getWidth() << 1));
				} else {
					splashText = null;
				}

				if (splashText != null) {
					// Scroll speed moves the text its own height, lines + 1 font heights, over the
					// page time: 5 lines at font height 16 give 96 pixels, and over 10000 ms 96 *
					// 65536 / 10000 = 629 per ms.
					splashTextHeight = (short) ((splashText.size() + 1) * FontManager
							.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT));
					splashTextScrollSpeed = splashTextHeight * (1 << 16)
							/ splashTimeMax;
				}
				// Scrolling starts one line below the origin; the unary minus binds before the
				// shift.
				splashTextScrollOffset = -FontManager.getInstance(SPLASHFONT)
						.getFontHeight(SPLASHFONT) << 16;

				splashEffect = splashGameIntroEffect[splashPrefixId][splashId];

				// Every branch advances splashId so the next load uses the next page;
				// splashTimeMax above was read with the old value.
				if (splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK) {
					splash = Image.createImage("/ispy_" + splashEffectId
							+ ".png");
					splashId++;
				} else if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
					splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
				} else {
					splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
				}

				// Defaults for effects without particles: seven particles, none active, 5000 ms
				// travel and a 1500 ms shake interval.
				boolean generate_effect = false;
				int duration_max = 5000;

				SimpleCanvas.instance.partices_count = 6 + 1;

				SimpleCanvas.instance.target_id = -1;
				int offset = 0;
				SimpleCanvas.instance.update_effect = false;
				SimpleCanvas.instance.update_effect_offset = 0;
				SimpleCanvas.instance.update_effect_time_max = 3 * 500;

				currentOrder = 0;

				switch (splashEffect) {

				case SPLASH_EFFECT_STATIC_FADE:

					splashEffects[0] = null;
					splashEffects[0] = Image.createImage("/effect_0.png");

					break;
				// splashEffectId of -1 makes every particle start unplaced; images effect_2 to
				// effect_8 fill the seven slots, and particles leave 2000 ms apart.
				case SPLASH_EFFECT_CRYSTAL_LOST:

					splashEffectId = -1;

					for (int index = 0; index < splashEffects.length; index++) {
						SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[index] = index <= splashEffectId;
						splashEffects[index] = null;
						splashEffects[index] = Image.createImage("/effect_"
								+ (index + 2) + ".png");

					}

					generate_effect = true;

					SimpleCanvas.instance.target_id = 0;
					offset = 2000;

					currentOrder = 1;

					break;
				// As for a lost crystal but on row 1, 1500 ms apart; drawSplash hides particles
				// still waiting on this page.
				case SPLASH_EFFECT_CRYSTAL_LOCATIONS:
					splashEffectId = -1;

					for (int index = 0; index < splashEffects.length; index++) {
						SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[index] = index <= splashEffectId;
						splashEffects[index] = null;
						splashEffects[index] = Image.createImage("/effect_"
								+ (index + 2) + ".png");

					}

					generate_effect = true;

					SimpleCanvas.instance.target_id = 1;

					offset = 1500;

					break;
				// A starting offset of 10 makes the shake interval shrink over the page.
				case SPLASH_EFFECT_GET_AMULET:

					splashEffects[0] = Image.createImage("/effect_1.png");
					SimpleCanvas.instance.update_effect_offset = 10;
					break;

				// Crystals before splashEffectId start in place; only the one being won flies in,
				// 250 ms per index late, with the swap sound after 250 ms.
				case SPLASH_EFFECT_CRYSTAL_GET:

					for (int index = 0; index < splashEffects.length; index++) {
						SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[index] = index < splashEffectId;
						splashEffects[index] = null;
						splashEffects[index] = Image.createImage("/effect_"
								+ (index + 2) + ".png");

					}

					generate_effect = true;

					SimpleCanvas.instance.target_id = 2;

					offset = 250;

					splashSound = true;
					splashSoundid = fxTilesSwap;
					splashSounddelay = 250;

					break;

				case SPLASH_EFFECT_SHOW_CRYSTAL:

					splashEffects[0] = null;
					splashEffects[0] = Image.createImage("/effect_"
							+ (splashEffectId + 2) + ".png");

					splashSound = true;
					splashSoundid = 458754;
					splashSounddelay = 0;
					break;

				case SPLASH_EFFECT_AMULET:

					splashEffects[0] = Image.createImage("/altar_amulet.png");

					break;

				case SPLASH_EFFECT_NONE:
				case SPLASH_EFFECT_NO_FRAME:
				case SPLASH_EFFECT_SHOW_ISPY_BACK:
					break;

				// Particle 0 alone moves, from the previous level's map point to the current one
				// over 10000 ms; particles 1 to 6 are marked done.
				case SPLASH_EFFECT_SHOW_PROGRESS:
					// progress
					splashEffects[0] = null;
					splashEffects[0] = Image.createImage("/effect_11.png");

					splashEffects[1] = null;
					splashEffects[1] = Image
							.createImage("/neffect_9.png");

					splashEffects[2] = null;
					splashEffects[2] = Image
							.createImage("/neffect_10.png");

					for (int i = 3; i < 7; i++) {
						splashEffects[i] = null;
					}

					SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[0] = false;
					for (int i = 1; i < 7; i++) {
						SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] = true;
					}

					generate_effect = true;

					SimpleCanvas.instance.target_id = 3;

					offset = 250;
					duration_max = 10000;

					selectedProgress = 0;

					SimpleCanvas.instance.partices_count = 7;

					byte last_location = 0;

					// Location 0 wraps back to the last level only after a completed cycle;
					// otherwise start and target are level 0, and the marker counts as arrived at
					// its first move.
					if (g_location > 0) {
						last_location = (byte) (g_location - 1);
					} else if (g_cycle > 0) {
						last_location = (byte) (SimpleCanvas.instance.MAP_LEVELS.length - 1);
					}

					// These writes happen after the one-time scaling, so map coordinates are used
					// as canvas pixels.
					SimpleCanvas.instance.EFFECT[SimpleCanvas.instance.target_id][0] = SimpleCanvas.instance.MAP_LEVELS[last_location][1];
					SimpleCanvas.instance.EFFECT[SimpleCanvas.instance.target_id][1] = SimpleCanvas.instance.MAP_LEVELS[last_location][2];
					SimpleCanvas.instance.EFFECT_TARGETS[SimpleCanvas.instance.target_id][0] = SimpleCanvas.instance.MAP_LEVELS[g_location][1];
					SimpleCanvas.instance.EFFECT_TARGETS[SimpleCanvas.instance.target_id][1] = SimpleCanvas.instance.MAP_LEVELS[g_location][2];

					splash = Shrine.loadTopImage(SimpleCanvas.instance.field.getShrineNum() + 1);

					mapImage = Image.createImage("/map_top.png");

					splashSound = true;
					splashSoundid = newLocation ? 458753 : 458752;
					splashSounddelay = 250;

					break;
				}

				// Placed particles start on target with no motion; others start at the EFFECT
				// point with step (target - start) * 65536 / duration. For 100 pixels over 5000 ms
				// that is 1310 per ms. Delays are (index + 1) * offset.
				if (generate_effect) {
					int index2 = 0;
					for (int index = 0; index < SimpleCanvas.instance.partices_count; index++) {
						SimpleCanvas.instance.EFFECTS_VELOCITY[index2++] = (index + 1)
								* (offset);

						SimpleCanvas.instance.EFFECTS_VELOCITY[index2++] = (SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[index] ? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][index
								* 2 + 1] << 16)
								: (EFFECT[SimpleCanvas.instance.target_id][index * 2 + 1] << 16));

						SimpleCanvas.instance.EFFECTS_VELOCITY[index2++] = 0;

						SimpleCanvas.instance.EFFECTS_VELOCITY[index2++] = (SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[index] ? 0
								: ((EFFECT_TARGETS[SimpleCanvas.instance.target_id][index * 2 + 1] - EFFECT[SimpleCanvas.instance.target_id][index * 2 + 1]) * (1 << 16) / duration_max));

						SimpleCanvas.instance.EFFECTS_VELOCITY[index2++] = (SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[index] ? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][index
								* 2] << 16)
								: EFFECT[SimpleCanvas.instance.target_id][index * 2] << 16);

						SimpleCanvas.instance.EFFECTS_VELOCITY[index2++] = 0;

						SimpleCanvas.instance.EFFECTS_VELOCITY[index2++] = (SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[index] ? 0
								: ((EFFECT_TARGETS[SimpleCanvas.instance.target_id][index * 2] - EFFECT[SimpleCanvas.instance.target_id][index * 2]) * (1 << 16) / duration_max));

					}
				}
				// drawSplash draws page content only once this is true.
				splashInit = true;
			} catch (Exception ex) {
				// Any load failure ends the splash sequence.
				showSplash = false;
				splashInit = false;
				mapImage = null;

			}

			splashTime = 0;
		}
	}

	private static Runtime runtime;

	/**
	 * Multiplies by 125 modulo 2796203, with int wrap on the first product from the clock seed;
	 * later products stay below 2^31. Java's % keeps the sign, so abs is taken, and results run
	 * from -1 to 2796201.
	 */
	public static int rnd() {
		return Math.abs(prevRnd = prevRnd * 125 % 2796203) - 1;

	}

	/**
	 * Bounds below 1 become 1, where the result is always 0; rnd(5) gives -1 to 4.
	 */
	public static int rnd(int i) {

		i = i < 1 ? 1 : i;
		return rnd() % i;
	}

	static int prevRnd;

	/**
	 * String ids for splash text, indexed by splashTextIndex then page.
	 */
	final int[][] INTRO_TEXT = {
			{ 6, 7 },
			{ 12, 13 },
			{ 14, 15 },
			{ 16, 17 },
			{ 18, 19 },
			{ 20, 21 },
			{ 22, 23 },
			{ 24, 25 },
			{ 26, 27 },
			{ 28, 29 },
			{ 30, 31 },
			{ 32, 33 },
			{ 34, 35 },

	};

	/**
	 * Effect per splash row and page; the rows have one or two pages.
	 */
	final static byte splashGameIntroEffect[][] = {
			{ SPLASH_EFFECT_NO_FRAME,
			}, { SPLASH_EFFECT_NONE }, { SPLASH_EFFECT_SHOW_ISPY_BACK,
					SPLASH_EFFECT_SHOW_CRYSTAL, },
			{ SPLASH_EFFECT_SHOW_CRYSTAL, SPLASH_EFFECT_CRYSTAL_GET, },
			{ SPLASH_EFFECT_SHOW_PROGRESS } };

	/**
	 * Page length in ms per row and page; the progress page's very long time means it normally
	 * ends by tapping the button.
	 */
	final static int splashDataTime[][] = {
			{ 3000, }, { 20000, 20000, 20000, 20000, 20000,
					20000 }, { 10000, 10000 }, { 5000, 5000 },
			{ 10000000, } };


	/**
	 * Image per row and page; entries naming background.png reuse m_Back[0].
	 */
	static String splashData[][] = {
			{ "/365_logo.png", }, { "/background.png", }, { "/ispy_0.png",
					"/pergament.png" }, { "/pergament.png", "/altar.png" },
			{ "/background.png", } };

	static Image[] splashEffects = new Image[7];

	static byte loadingStep = 0;
	static byte loadingStepMax = 0;
	static boolean loadingProcess = false;
	static boolean showSplash = false;

	public static int mMusicTime;

	static void playMusic(int music) {
	}

	static void playSound(int sound) {
	}

	/**
	 * The id table is the identity 0 to 12, so every slot gets its name and type, and gSounds[i]
	 * equals i; run() looks music up through gSounds.
	 */
	static void loadSounds() {

		final byte[] LOCAL_SOUND_ID = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12 };

		byte[] gSound_Id = LOCAL_SOUND_ID;
		String[] soundNames = new String[gSound_Id.length];
		boolean[] soundTypes = new boolean[gSound_Id.length];

		for (int i = 0; i < gSound_Id.length; i++) {
			gSounds[i] = gSound_Id[i];
			if (gSound_Id[i] == i) {
				soundNames[i] = SOUND_NAMES[i];
				soundTypes[i] = SOUND_TYPE[i];
			}
		}
		Boxal.initSound(soundNames, soundTypes);

	}

	public static final int gSounds[] = new int[SOUND_MAX];

	/**
	 * Each call advances one step, capped at the maximum; the call after it is reached repaints,
	 * waits 500 ms with the full bar shown, switches m_Back[1] to the background so later loading
	 * screens show text, and ends loading. With a maximum of 3, the fourth call finishes.
	 */
	static void loadingUpdate() {

		stopAll();

		if (loadingStep == loadingStepMax) {

			{
				instance.repaint();
				try {
					Thread.sleep(500);
				} catch (Exception ex) {
				}

				m_Back[1] = m_Back[0];
				loadingProcess = false;
			}

		} else {
			loadingStep = (byte) (loadingStep + 1 < loadingStepMax ? loadingStep + 1
					: loadingStepMax);
		}

		instance.repaint();

	}

	static boolean g_drawFrame = false;
	static Image[] g_frame = new Image[8];
	static Image m_ButtonImage = null;
	static Image m_ButtonArrowImage = null;
	static Image m_HeaderImage = null;
	static short m_ButtonArrowWidth = 0;
	static short m_ButtonArrowHeight = 0;
	static short m_HeaderElementWidth = 0;
	static short m_HeaderElementHeight = 0;
	static short m_ButtonElementWidth = 0;
	static short m_ButtonElementHeight = 0;
	static Image[] m_Back = new Image[4];
	static boolean paint = false;
	static int lasts_id = -1;
	static int lastm_id = -1;

	/**
	 * The bar sits centered near the bottom unless m_Back[1] has become the background, in which
	 * case a text line sits at 320 / 640 of the height with the bar one font line below it.
	 */
	static void drawLoading(Graphics g) {

		GameMenu.fillBackground2(g, (byte) 0);
		LOADING_TEXT_Y = AppHeight - (loadingbar.getHeight() >> 1);

		try {

			if (m_Back[1] == m_Back[0]) {
				LOADING_TEXT_Y = AppHeight * 320 / CANVAS_H_BASE;
				FontManager.instance
						.drawString(
								g,
								SPLASHFONT,
								ResourceManager.getStringData(45,
										m_Texts),
								LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.BOTTOM | Graphics.HCENTER);

				LOADING_TEXT_Y += FontManager.instance
						.getFontHeight(SPLASHFONT);
			}

			// The lower half of the bar image is the empty track, drawn at full width.
			g.drawRegion(loadingbar, 0, loadingbar.getHeight() >> 1,
					loadingbar.getWidth(), loadingbar.getHeight() >> 1, 0,
					LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.HCENTER
							| Graphics.VCENTER);

			// The upper half is the fill, clipped to step * width / max: 2 of 5 steps on a
			// 300-pixel bar show 120 pixels. A zero maximum throws, which the catch reports.
			g.setClip(LOADING_TEXT_X - (loadingbar.getWidth() >> 1),
					LOADING_TEXT_Y - (loadingbar.getHeight() >> 2), loadingStep
							* loadingbar.getWidth() / loadingStepMax,
					loadingbar.getHeight() >> 1);
			g.drawRegion(loadingbar, 0, 0, loadingbar.getWidth(),
					loadingbar.getHeight() >> 1, 0, LOADING_TEXT_X,
					LOADING_TEXT_Y, Graphics.HCENTER | Graphics.VCENTER);

			g.setClip(0, 0, CANVAS_W, AppHeight);

		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}

	}

	/**
	 * Starts a thread that loops on SimpleCanvas.work and ends once it turns false.
	 */
	static void updateMedia() {

		new Thread(new Runnable() {

			public void run() {
				while (SimpleCanvas.work) {
				}

			}

		}).start();

	}

	/**
	 * Frameless pages are cleared to white first; nothing else draws until the page has loaded.
	 */
	static void drawSplash(Graphics g) {
		if (splashEffect == SPLASH_EFFECT_NO_FRAME) {
			g.setColor(0xffffff);
			g.fillRect(0, 0, CANVAS_W, AppHeight);
		}

		if (splashInit) {
			byte splash_shake_x = 0;
			byte splash_shake_y = 0;

			// When the shake timer fires, the image jumps by rnd(5) - 2 on each axis, -3 to 2
			// pixels, for one frame.
			if (splashEffect == SPLASH_EFFECT_GET_AMULET && instance.update_effect) {

				splash_shake_x = (byte) (rnd(5) - 2);
				splash_shake_y = (byte) (rnd(5) - 2);
				instance.update_effect = false;
			}
			int x = splash_shake_x;
			int y = splash_shake_y;
			// The ispy backdrop is shifted down half the top frame height.
			if (splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK) {
				y = (byte) (frameTop.getHeight() >> 1);
			}
			// On the amulet page the splash image disappears for the last fifth of the page time.
			if (splashEffect != SPLASH_EFFECT_GET_AMULET
					|| splashTime <= splashTimeMax - splashTimeMax / 5) {
				if (splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL) {

					int w = (short) splash.getWidth();
					int h = (short) splash.getHeight();
					// Tiles cover the canvas with one extra column and row: a 100-pixel-wide image
					// needs 480 / 100 + 1 = 5 columns.
					byte xi = (byte) ((CANVAS_W / w) + 1);
					byte yi = (byte) ((AppHeight / h) + 1);
					for (byte j = 0; j < yi; j++)
						for (byte i = 0; i < xi; i++) {

							g.drawImage(splash, i * w, j * h, 0);
						}
				} else if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {

					// draw map background
					for (int yi = AppHeight - splash.getHeight(); yi > 0; yi -= mapImage
							.getHeight()) {

						for (int xi = 0; xi < AppWidth; xi += mapImage
								.getWidth()) {
							g.drawImage(mapImage, xi, yi, Graphics.BOTTOM
									| Graphics.LEFT);
						}
					}

					g.drawImage(splash, 0, AppHeight, Graphics.BOTTOM
							| Graphics.LEFT);
				} else {
					g.drawImage(splash, x + (CANVAS_W >> 1),
							y + (AppHeight >> 1), Graphics.VCENTER
									| Graphics.HCENTER);
				}
			}

			// The tiled effect starts 100 ms before the splash image goes, so they overlap
			// briefly: with 5000 ms, the image shows until 4000 and the effect from just after
			// 3900.
			if (splashEffect == SPLASH_EFFECT_GET_AMULET
					&& splashTime > (splashTimeMax - (splashTimeMax / 5)) - 100) {

				int w = (short) splashEffects[0].getWidth();
				int h = (short) splashEffects[0].getHeight();
				byte xi = (byte) ((CANVAS_W / w) + 1);
				byte yi = (byte) ((AppHeight / h) + 1);
				for (byte j = 0; j < yi; j++)
					for (byte i = 0; i < xi; i++) {

						g.drawImage(splashEffects[0], i * w, j * h, 0);
					}
			}

			if (splashEffect == SPLASH_EFFECT_STATIC_FADE && splashEffects[0] != null) {
				int w = (short) splashEffects[0].getWidth();
				int h = (short) splashEffects[0].getHeight();
				byte xi = (byte) ((CANVAS_W / w) + 1);
				byte yi = (byte) ((AppHeight / h) + 1);

				for (byte j = 0; j < yi; j++)
					for (byte i = 0; i < xi; i++) {

						g.drawImage(splashEffects[0], i * w, j * h, 0);
					}
			}

			if ((splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL || splashEffect == SPLASH_EFFECT_AMULET)
					&& splashEffects[0] != null) {

				g.drawImage(splashEffects[0], (CANVAS_W >> 1), AppHeight >> 1,
						Graphics.VCENTER | Graphics.HCENTER);
			}

			if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {

				byte shrine_level = (byte) instance.MAP_LEVELS.length;
				byte power_element_width = (byte) (splashEffects[2].getWidth() >> 3);
				byte power_element_height = (byte) (splashEffects[2].getHeight());
				byte water_element_width = (byte) (splashEffects[1].getWidth() >> 3);
				byte water_element_height = (byte) splashEffects[1].getHeight();

				int currentMapCountry = instance.field.getShrineNum() + 1;

				// Recomputed each frame so pointerPressed hit-tests the same rectangle the button
				// is drawn in.
				PROGRESS_OFFSET = (short) (AppHeight - (SimpleMidlet.BUTTON_HEIGHT << 1));

				String text;
				try {

					// Title is the country name plus sub-level / total; a failure falls back to
					// the first name with 1/3, then to a fixed word.
					text = ResourceManager.getStringData(
							MAP_COUNTRY_TEXT[currentMapCountry],
							m_Texts)
							+ " "
							+ (instance.field.getShrineSubLevel() + 1)
							+ "/"
							+ instance.field.getShrineLevels();
				} catch (Exception ex) {
					try {
						text = ResourceManager.getStringData(
								MAP_COUNTRY_TEXT[0],
								m_Texts)
								+ " 1/3";
					} catch (Exception ex2) {
						text = "NOTHING";
					}
				}

				String progrress_string;
				try {
					GameMenu
							.drawText(
									g,
									CANVAS_W >> 1,
									AppHeight / 6,
									text,
									SPLASHFONT,
									Graphics.BOTTOM | Graphics.HCENTER,
									true,
									456,
									FontManager.instance
											.getFontHeight(SPLASHFONT) >> 1);

					progrress_string = ResourceManager.getStringData(
							162, m_Texts);
				} catch (Exception ex) {
					ErrorReporter.report(ex);
					progrress_string = "Start";
				}

				// The button appears only after the marker arrives and shows pressed while the
				// countdown runs.
				if (SimpleCanvas.isProgressFinished())
					GameMenu.drawButton(g, 80, PROGRESS_OFFSET,
							320, SimpleMidlet.BUTTON_HEIGHT,
							selectedProgress > 0,
							SimpleCanvas.m_ButtonImage,
							SimpleCanvas.m_ButtonElementWidth,
							SimpleCanvas.m_ButtonElementHeight, true,
							progrress_string, true);
			}

			if (instance.target_id > -1) {

				int y_off = 0;
				if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
					y_off = AppHeight - splash.getHeight();
				}
				for (int index = 0; index < SimpleCanvas.instance.partices_count; index++) {

					// In && binds tighter than ||. A particle is skipped when its image is
					// missing, when it is still waiting on the locations page, on the progress
					// page when its image is not slot 0, so only the marker draws, or on that page
					// once finished for the first 101 ms of every 600, which makes it blink.
					if (splashEffects[EFFECT_ORDER[currentOrder][index]] == null
							|| SimpleCanvas.instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][index]
									* ((3 * 2) + 1)] > 0
							&& splashEffect == SPLASH_EFFECT_CRYSTAL_LOCATIONS
							|| (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect && splashEffects[EFFECT_ORDER[currentOrder][index]] != splashEffects[0])
							|| (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect
									&& isProgressFinished() && System.currentTimeMillis() % 600 <= 100)) {
						continue;
					}

					// Particle p's y is slot p * 7 + 1 and x slot p * 7 + 4, shifted from 16.16 to
					// pixels; progress particles are offset to the shrine image's top.
					g.drawImage(splashEffects[EFFECT_ORDER[currentOrder][index]],
							SimpleCanvas.instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][index]
									* ((3 * 2) + 1) + 3 + 1] >> 16,
							(SimpleCanvas.instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][index]
									* ((3 * 2) + 1) + 1] >> 16) + y_off, Graphics.VCENTER
									| Graphics.HCENTER);
				}
			}

			// Text is clipped to the lower 90% of the screen: at height 800 the clip starts at y
			// 80 and is 720 high.
			g.setClip(0, AppHeight - (AppHeight * 90 / 100), CANVAS_W,
					(AppHeight * 90 / 100));

			if (splashText != null) {
				int line_y = AppHeight
						- (splashTextScrollOffset >> 16);

				// Text taller than that area scrolls up from the bottom; shorter text stays fixed
				// with its last line at the bottom.
				boolean scorll = (splashTextHeight > ((AppHeight * 90 / 100)));
				if (!scorll) {
					line_y = (int) (AppHeight - (splashTextHeight));
				}
				for (int index = 0; index < splashText.size(); index++) {

					FontManager.getInstance(SPLASHFONT).drawString(g, SPLASHFONT,
							(String) splashText.elementAt(index), CANVAS_W >> 1,
							line_y, Graphics.BOTTOM | Graphics.HCENTER);
					line_y += FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT);

				}
			}

			g.setClip(0, 0, CANVAS_W, AppHeight);
			if (SPLASH_EFFECT_NO_FRAME != splashEffect) {
				drawFrame(g, TOP_FRAME_HEIGHT);
			}
		}
	}

	/**
	 * The offset is kept only for the ispy backdrop, so the frame's position depends on the last
	 * splash effect even on other screens. From their placement, pieces 0, 1, 5 and 7 are corners,
	 * 2 and 6 the top and bottom edges, 3 and 4 the left and right edges; edges are tiled under
	 * clips that leave the corners free, then the corners go on top.
	 */
	static void drawFrame(Graphics g, int offset) {
		if (splashEffect != SPLASH_EFFECT_SHOW_ISPY_BACK) {
			offset = 0;
		}

		if (offset == TOP_FRAME_HEIGHT) {
			g.drawImage(frameTop, 0, 0, 0);
		}
		if (g_frame[7] != null) {
			g.setClip(g_frame[0].getWidth(), offset, CANVAS_W
					- (g_frame[0].getWidth() << 1), AppHeight);

			for (int index = 0; index < CANVAS_W; index += g_frame[2]
					.getWidth()) {
				g.drawImage(g_frame[2], index, offset, 0);
				g.drawImage(g_frame[6], index, AppHeight, Graphics.BOTTOM
						| Graphics.LEFT);
			}
			g.setClip(0, g_frame[0].getHeight(), CANVAS_W, AppHeight
					- g_frame[0].getHeight() - g_frame[6].getHeight());

			for (int index = offset; index < AppHeight; index += g_frame[3]
					.getHeight()) {
				g.drawImage(g_frame[3], 0, index, 0);
				g.drawImage(g_frame[4], CANVAS_W, index, Graphics.TOP
						| Graphics.RIGHT);
			}
			g.setClip(0, 0, CANVAS_W, AppHeight);

			g.drawImage(g_frame[0], 0, offset, 0);
			g.drawImage(g_frame[1], CANVAS_W, offset, Graphics.TOP
					| Graphics.RIGHT);
			g.drawImage(g_frame[5], 0, AppHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(g_frame[7], CANVAS_W, AppHeight, Graphics.BOTTOM
					| Graphics.RIGHT);
		}
	}

	/**
	 * Height is wrapped line count times font height, for example 4 lines at 16 give 64; any
	 * failure gives 0. The frame argument is used as the font index.
	 */
	static int getTextHeight(int id, int width, int frame) {
		int result = 0;
		try {
			result = FontManager.getInstance(SPLASHFONT).wrapText(frame,
					ResourceManager.getStringData(id, m_Texts), width).size()
					* FontManager.getInstance(SPLASHFONT).getFontHeight(frame);
		} catch (Exception e) {
		}

		return result;

	}

	/**
	 * Returns null if the image cannot load; updateSplash then sees no active page and loads the
	 * next one on the following tick.
	 */
	static Image createSplashDataImage(String name) {
		Image image = null;
		try {

			if (name.indexOf("background.png") >= 0) {
				image = m_Back[0];

			} else {
				image = Image.createImage(name);
			}

		} catch (Exception e) {
		}

		return image;
	}

	/**
	 * Only frame 0 hints obey the skip option. The height argument is replaced by 80% of the
	 * screen, then by the text height if smaller: 4 lines at font height 16 give 5 * (16 + 8) =
	 * 120. Both sizes are raised to at least two border tiles. A failure still opens the hint with
	 * whatever text and sizes remain.
	 */
	static void initHint(short width, short height, short txtID, int time,
			byte frame) {

		if (g_skiphints && frame == 0) {
			return;
		}

		currentHintFrame = frame;

		try {

			height = (short) (AppHeight * 80 / 100);

			splashText = FontManager.getInstance(SPLASHFONT).wrapText(SPLASHFONT,

			ResourceManager.getStringData(txtID, m_Texts),
					width - elementWidth[currentHintFrame]);
			hintTextHeight = (splashText.size() + 1)
					* (FontManager.getInstance(SPLASHFONT)
							.getFontHeight(SPLASHFONT) + (FontManager
							.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) >> 1));

			height = (short) Math.min(hintTextHeight, height);

		} catch (Exception e) {
			System.out.println("dupa");
		}

		hintHeight = (short) (height < (elementHeight[currentHintFrame] << 1) ? elementHeight[currentHintFrame] << 1
				: height);
		hintWidth = (short) (width < (elementWidth[currentHintFrame] << 1) ? (elementWidth[currentHintFrame] << 1)
				: width);

		try {

			splashTimeMax = time;
			splashText = FontManager.getInstance(SPLASHFONT).wrapText(SPLASHFONT,
					ResourceManager.getStringData(txtID, m_Texts),
					width - elementWidth[currentHintFrame]);

			// The scroll distance is the box height plus the text, covered in time ms; a time of 0
			// throws and leaves the previous speed.
			splashTextHeight = (short) (height + ((splashText.size() + 1) * FontManager
					.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT)));
			splashTextScrollSpeed = splashTextHeight * (1 << 16) / splashTimeMax;
			splashTextScrollOffset = -FontManager.getInstance(SPLASHFONT)
					.getFontHeight(SPLASHFONT) << 16;

		} catch (Exception e) {

		}

		showHint = true;
		hintTime = System.currentTimeMillis();

	}

	/**
	 * The box is centered, and text is clipped half a border tile inside it.
	 */
	void drawHint(Graphics g) {

		short hintX = 0;
		short hintY = (short) (((AppHeight - hintHeight) >> 1));
		hintX = (short) ((CANVAS_W - hintWidth) >> 1);
		short width = (short) (hintWidth - (elementWidth[currentHintFrame] << 1));
		short height = (short) (hintHeight - (elementHeight[currentHintFrame] << 1));

		drawHintFrame(g, hintWidth, hintHeight);

		if (splashText != null) {
			int textSpaceY = 0;
			g.setClip(hintX + (elementWidth[currentHintFrame] >> 1), (elementHeight[currentHintFrame] >> 1)
					+ hintY, hintWidth - elementWidth[currentHintFrame],
					hintHeight - elementHeight[currentHintFrame]);

			// Overflowing text scrolls up from the box bottom; otherwise it starts two font
			// heights plus half the spare space below the top. Lines are 1.5 font heights apart,
			// matching hintTextHeight.
			boolean scorll = hintTextHeight > hintHeight;

			int line_y = hintHeight
					+ hintY
					- (elementHeight[currentHintFrame] >> 1)
					- (splashTextScrollOffset >> 16);

			if (!scorll) {

				textSpaceY = (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) << 1)
						+ ((hintHeight - hintTextHeight) >> 1);

				line_y = hintY + textSpaceY;
			}
			for (int index = 0; index < splashText.size(); index++) {

				FontManager.getInstance(SPLASHFONT).drawString(g, SPLASHFONT,
						(String) splashText.elementAt(index), CANVAS_W >> 1, line_y,
						Graphics.BOTTOM | Graphics.HCENTER);
				line_y += FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT)
						+ (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) >> 1);

			}

			// After scrolling its whole distance the text restarts one line below, so long hints
			// loop.
			if ((splashTextScrollOffset >> 16) > splashTextHeight) {
				splashTextScrollOffset = -FontManager.getInstance(SPLASHFONT)
						.getFontHeight(SPLASHFONT) << 16;
			}

		}

		g.setClip(0, 0, CANVAS_W, AppHeight);

	}

	/**
	 * Draws a nine-slice box from the 3 x 3 sheet: centre tile, top and bottom edges, left and
	 * right edges, then corners. Clips stop the repeated tiles spilling past the inner area: a
	 * width of 230 with 30-pixel tiles leaves 170 inside, filled by six tiles with the last cut
	 * off at 170.
	 */
	void drawHintFrame(Graphics g, short width, short height) {
		short hintX = 0;
		short hintY = (short) ((AppHeight - height) >> 1);
		hintX = (short) ((CANVAS_W - width) >> 1);
		short tWidth = (short) (width - (elementWidth[currentHintFrame] << 1));
		short tHeight = (short) (height - (elementHeight[currentHintFrame] << 1));

		g.setClip(elementWidth[currentHintFrame] + hintX, hintY, tWidth, height);
		for (int x = 0; x < tWidth; x += elementWidth[currentHintFrame]) {
			for (int y = 0; y < tHeight; y += elementHeight[currentHintFrame]) {
				g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame],
						elementHeight[currentHintFrame],
						elementWidth[currentHintFrame],
						elementHeight[currentHintFrame], Sprite.TRANS_NONE,
						x + elementWidth[currentHintFrame] + hintX, y
								+ hintY + elementHeight[currentHintFrame],
						Graphics.TOP | Graphics.LEFT);

			}

			// top-bottom border
			g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], 0,
					elementWidth[currentHintFrame],
					elementHeight[currentHintFrame], Sprite.TRANS_NONE, x
							+ elementWidth[currentHintFrame] + hintX, hintY,
					Graphics.TOP | Graphics.LEFT);
			g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame],
					(elementHeight[currentHintFrame] << 1),
					elementWidth[currentHintFrame],
					elementHeight[currentHintFrame], Sprite.TRANS_NONE, x
							+ elementWidth[currentHintFrame] + hintX, hintY
							+ height, Graphics.BOTTOM | Graphics.LEFT);
		}

		g.setClip(hintX, elementHeight[currentHintFrame] + hintY, width, tHeight);
		// left-right border
		for (int y = 0; y < tHeight; y += elementHeight[currentHintFrame]) {
			g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame],
					elementWidth[currentHintFrame],
					elementHeight[currentHintFrame], Sprite.TRANS_NONE,
					hintX, y + elementHeight[currentHintFrame] + hintY,
					Graphics.TOP | Graphics.LEFT);
			g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1,
					elementHeight[currentHintFrame],
					elementWidth[currentHintFrame],
					elementHeight[currentHintFrame], Sprite.TRANS_NONE,
					hintX + width, y
							+ elementHeight[currentHintFrame] + hintY,
					Graphics.TOP | Graphics.RIGHT);

		}

		g.setClip(0, 0, CANVAS_W, AppHeight);
		// four corners
		g.drawRegion(hintBorder[currentHintFrame], 0, 0, elementWidth[currentHintFrame],
				elementHeight[currentHintFrame], Sprite.TRANS_NONE, hintX,
				hintY, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1,
				0, elementWidth[currentHintFrame],
				elementHeight[currentHintFrame], Sprite.TRANS_NONE, hintX
						+ width, hintY, Graphics.TOP | Graphics.RIGHT);
		g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame] << 1,
				elementWidth[currentHintFrame],
				elementHeight[currentHintFrame], Sprite.TRANS_NONE, hintX,
				hintY + height, Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1,
				elementHeight[currentHintFrame] << 1,
				elementWidth[currentHintFrame],
				elementHeight[currentHintFrame], Sprite.TRANS_NONE, hintX
						+ width, hintY + height, Graphics.BOTTOM | Graphics.RIGHT);
	}
}
