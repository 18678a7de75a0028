/*
 * Runs a J2ME full-screen game canvas. The constructor loads the font, map positions, images and
 * saved progress, and then run() loops on a 10 ms sleep. Each pass advances either the splash
 * timeline or the active screen object (menu, field, ispy or shrine) by the elapsed milliseconds,
 * then requests a repaint. paint() draws into an off-screen buffer in priority order: loading bar,
 * then splash, then the current state's screen, with the frame and hint box on top. Progress lives
 * in static g_ fields, which updateData copies from the screen objects and which SaveData and
 * LoadData serialize in one fixed order to the "CoA Storage" record.
 */
package c2ma.android.zodiacquest.wqvga;

import errorreport.ErrorReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

/**
 * Also serves as the Runnable whose run() is the game loop. The single instance is kept in the
 * static instance field, and most static methods reach the screens through it, so they depend on
 * the constructor having set it.
 */
public class SimpleCanvas extends Canvas implements Runnable, ResourceID {

	private static Runtime runtime;

	// game states
	static final byte STATE_MENU = 0;
	static final byte STATE_GAME = 1;
	static final byte STATE_ISPY = 2;
	static final byte STATE_SHRINE = 3;
	/**
	 * STATE_DEMO is painted with the shrine screen, but run() has no update branch for it and
	 * pointerPressed routes no touches to it.
	 */
	static final byte STATE_DEMO = 4;

	// music

	public static int mMusicTime = 0;
	/**
	 * run() compares mMusicToPlay with mNewMusicToPlay on every tick. When they differ it stops
	 * all audio and adopts the new value, so requesting music only means writing mNewMusicToPlay;
	 * -1 means no music.
	 */
	static int mMusicToPlay = -1;
	static int mNewMusicToPlay = -1;
	/**
	 * The three music ids are indexes into SOUND_NAMES and gSounds, matching their last three
	 * entries.
	 */
	public final static int music_menu = 10;
	public final static int music_map = 11;
	public final static int music_game = 12;

	//

	static byte selectedProgress = 0;

	static boolean helpArrowMoved = false;

	static boolean can_update_hints = false;

	/**
	 * Gates SaveData. updateData clears it first and sets it again only when it captured board or
	 * ispy data, so a save after an updateData that captured nothing writes nothing.
	 */
	static boolean updateSuccess = true;

	public static short AppWidth, AppHeight;

	static int SOFTKEY_LEFT = -6;
	static int SOFTKEY_RIGHT = -7;
	/**
	 * lanpacks and url_lanpacks are parallel arrays; the same language position indexes both.
	 */
	static final String lanpacks[] = { "en", "fr", "it", "de", "es", "pt" };
	final static String url_lanpacks[] = { "C2M-URL-en-GB", "C2M-URL-fr-FR", "C2M-URL-it-IT", "C2M-URL-de-DE", "C2M-URL-es-ES", "C2M-URL-pt-PT" };

	/**
	 * Stays -1 until LoadData reads a stored value; SaveData writes it back as the first byte of
	 * the record.
	 */
	static byte currentLangpack = -1;

	static SimpleCanvas instance = null;

	static SimpleMidlet midlet_instance = null;

	static byte currentState = STATE_MENU;

	static byte previousState = STATE_MENU;

	static boolean paused = false;
	static boolean hide = false;

	static byte gHelpPage = 0;

	// font -----------------------------------------------------------------

	static final byte SPLASHFONT = 0;

	/**
	 * Holds pairs of resource ids, one pair per font: entry 2n is the font's image data and entry
	 * 2n+1 its binary data, which the constructor reads through SPLASHFONT << 1 and (SPLASHFONT <<
	 * 1) + 1.
	 */
	final static byte[] FONT_DESCRIPTIOR = { /*SPLASHFONT*/
	0, 1,/*GAMEPLAY*/
	2, 3 };

	/**
	 * Two entries per font, so the four ids give FONT_NUMBER = 2.
	 */
	final static byte FONT_NUMBER = (byte) (FONT_DESCRIPTIOR.length >> 1);

	final static byte[] FONT_HEIGHT = { 16, 16 };

	final static byte[] FONT_OVERLAY = { 0, 0 };

	boolean midlet_pause = false;

	boolean init = false;

	static boolean work = true;

	/**
	 * The screen objects exist from construction on, because LoadData writes saved hint flags and
	 * menu options straight into field, ispy and menu.
	 */
	GameField field = new GameField();

	GameISpy ispy = new GameISpy();

	GameMenu menu = new GameMenu();

	Shrine shrine = new Shrine();

	boolean update_effect = false;

	short update_effect_time = 0;

	short update_effect_time_max = 100;

	short update_effect_offset = 0;

	byte partices_count = 0;

	byte target_id = -1;

	/**
	 * Per-particle arrival flags. updateSplash sets them when a particle reaches its target,
	 * initSplash-era setup presets some, and isProgressFinished reads entry 0.
	 */
	boolean EFFECTS_TARGET_COMPLETE[] = new boolean[12];

	// per particle: delay, y pos, y speed, y acceleration, x pos, x speed, x acceleration
	int EFFECTS_VELOCITY[] = new int[49];

	/**
	 * Rows are chosen by splashTextIndex and columns by splashId; each value is a string id looked
	 * up in m_Texts for the text shown under that splash page.
	 */
	final int INTRO_TEXT[][] = { { 6, 7 }, { 12, 13 }, { 14, 15 }, { 16, 17 }, { 18, 19 }, { 20, 21 }, { 22, 23 }, { 24, 25 }, { 26, 27 }, { 28, 29 }, { 30, 31 }, { 32, 33 }, { 34, 35 } };

	final int HINT_TEXT[] = new int[0];

	/**
	 * The string table passed to every ResourceManager.getStringData call in this class.
	 */
	static String m_Texts[][] = null;

	/* canvas dimensions */
	static final short CANVAS_W = 240;
	/**
	 * All drawing uses the fixed width CANVAS_W with the real AppHeight. The effect tables are
	 * authored for the 360x640 base size and rescaled by initSplash.
	 */
	static final short CANVAS_H = 400;
	static final short CANVAS_W_BASE = 360;
	static final short CANVAS_H_BASE = 640;

	static final short LOADING_TEXT_X = CANVAS_W / 2;
	/**
	 * Set by the constructor from the height of frame_top.png; drawFrame compares its argument
	 * against it to decide whether to draw that top image.
	 */
	static int TOP_FRAME_HEIGHT;

	static final short MAP_CANVAS_H = CANVAS_H;
	/**
	 * The number of three-short records the constructor reads from levels_map.bin.
	 */
	static final int MAX_LEVELS = 59;

	/**
	 * One row per map level; columns 1 and 2 serve as the x and y of the progress marker on the
	 * map splash.
	 */
	short MAP_LEVELS[][] = new short[MAX_LEVELS][3];

	//SPLASH IN SCREEN
	static final short SPLASHTEXTOFFSETY = 510;

	static final byte[] MAP_OFFSETS = { 0, 4, 9, 14, 19, 24, 29, 34, 39, 44, 49, 54, 9 };

	static byte currentOrder = 0;

	/**
	 * The particle drawing order. currentOrder picks the row, and each value k selects both image
	 * splashEffects[k] and the velocity block starting at k * 7. Both rows currently hold the same
	 * order.
	 */
	static byte EFFECT_ORDER[][] = { { 5, 4, 0, 2, 6, 1, 3 }, 
			                      { 5, 4, 0, 2, 6, 1, 3}

	               };

	/**
	 * Start positions as x,y pairs, up to 12 particles per row, with the row chosen by target_id.
	 * Rows other than 1 get 10 added to every y before scaling, and row 3 is overwritten from
	 * MAP_LEVELS for the progress marker.
	 */
	static int EFFECT[][] = { 			           
				                  { 195, 352, 113, 401, 58, 354, 185, 412, 136, 347,96, 276, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397 },
				                  { 120, 200, 120, 200, 120, 200, 120, 200, 120, 200,120, 200, 120, 200, 120, 200, 120, 200, 120, 200, 120, 200, 120, 200 },
				                  { 195, -120, 113, -120, 58, -120, 185, -120, 136, -120,96, -120, 247, -120, 247, -120, 247, -120, 247, -120, 247, -120, 247, -120 }, 
				                  { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }                 
		                      };

	/**
	 * Set once initSplash has scaled the effect tables in place; scaling a second time would
	 * shrink the coordinates again.
	 */
	static boolean resize = false;

	/**
	 * End positions in the same layout as EFFECT. Row 0 is used by crystal-lost, row 1 by
	 * crystal-locations, row 2 by crystal-get and row 3 by the progress splash.
	 */
	static short EFFECT_TARGETS[][] = {
				                        { 113, -120, 195, -120, 185, -120, 58, -120, 96, -120, 247, -120, 136, -120, 136, -120, 136, -120, 136, -120, 136, -120, 136, -120 },
				                        { 67, 330, 125, 224, 272, 228, 316, 295, 306, 380, 240, 442, 80, 470, 80, 470, 80, 470, 80, 470, 80, 470, 80, 470 },
				                        { 195, 352, 113, 401, 58, 354, 185, 412, 136, 347,96, 271, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397 },
				                        { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 },
		                         };
									
	/**
	 * String ids indexed by shrine number + 1 for the location name on the progress splash; index
	 * 0 is the fallback name.
	 */
	static final int MAP_COUNTRY_TEXT[] = { 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115 };

	//---------------------------------- HINT --------------------------------

	static boolean showHint = false;

	static long hintTime = 0;

	static short hintWidth = 230;

	static short hintHeight = 160;

	/**
	 * The height of the wrapped hint text at 1.5 line spacing. drawHint scrolls the text only when
	 * this exceeds hintHeight.
	 */
	static int hintTextHeight;

	/**
	 * Indexes hintBorder, elementWidth and elementHeight; initHint sets it from its type argument,
	 * so that argument must be 0 or 1.
	 */
	static byte currentHintFrame = 1;

	/**
	 * Each border image is a 3x3 grid of equal tiles, and these hold one tile's size for each
	 * frame type.
	 */
	static short elementWidth[] = new short[2];

	static short elementHeight[] = new short[2];

	static Image hintBorder[] = new Image[2];

	static boolean update_timer = false;

	static Image splash = null;

	static Image mapImage = null;

	// ---------------------------------- SPLASH  -------------------------------------
	static boolean splashInit = false;

	static boolean showSplash = false;

	/**
	 * Selects the row in splashData, splashGameIntroEffect and splashDataTime, and so picks which
	 * splash sequence plays.
	 */
	static byte splashPrefixId = -1;

	/**
	 * The column within the current sequence row. It is advanced after each page is set up, so it
	 * always points at the next page.
	 */
	static byte splashId = 0;

	/**
	 * The caller's parameter for the effect. It chooses the ispy background "/ispy_N.png" and the
	 * crystal image "/effect_(N+2).png", and crystal-get animates N+1 particles. The crystal-lost
	 * and crystal-locations setups reset it to -1.
	 */
	static byte splashEffectId = -1;

	static byte splashEffect = 10;

	/**
	 * A pending splash sound: updateSplash counts splashSounddelay down by the elapsed time and
	 * fires the sound once the delay has gone negative.
	 */
	static boolean splashSound = false;
	static int splashSoundid = -1;
	static int splashSounddelay = -1;
	// 

	static final byte SPLASH_EFFECT_NONE = 0;
	static final byte SPLASH_EFFECT_STATIC_FADE = 1;
	static final byte SPLASH_EFFECT_CRYSTAL_LOST = 2;
	static final byte SPLASH_EFFECT_CRYSTAL_LOCATIONS = 3;
	static final byte SPLASH_EFFECT_GET_AMULET = 4;
	//
	static final byte SPLASH_EFFECT_CRYSTAL_GET = 5;
	static final byte SPLASH_EFFECT_SHOW_CRYSTAL = 6;
	//
	static final byte SPLASH_EFFECT_SHOW_ISPY_BACK = 7;
	static final byte SPLASH_EFFECT_SHOW_PROGRESS = 8;
	static final byte SPLASH_EFFECT_AMULET = 9;
	static final byte SPLASH_EFFECT_NO_FRAME = 10;

	/**
	 * The row in INTRO_TEXT; -1 means the splash shows no text.
	 */
	static byte splashTextIndex;

	// ---------------------------------- SPLASH DATA  -------------------------------------

	static String splashData[][] =
	{ 
	{ "/365_logo.png" }, 
	{ "/background.png" }, 
	{ "/ispy_0.png", "/pergament.png" },
	{ "/pergament.png", "/altar.png" }, 
	{ "/background.png" } 
	};

	/**
	 * The effect for each page, indexed [splashPrefixId][splashId] like splashData.
	 */
	final static byte[][] splashGameIntroEffect =
	{ 
		{ SPLASH_EFFECT_NO_FRAME },
		{ SPLASH_EFFECT_NONE },
		{ SPLASH_EFFECT_SHOW_ISPY_BACK, SPLASH_EFFECT_SHOW_CRYSTAL },
		{ SPLASH_EFFECT_SHOW_CRYSTAL, SPLASH_EFFECT_CRYSTAL_GET },
		{ SPLASH_EFFECT_SHOW_PROGRESS } 
	};

	/**
	 * Each page's duration in ms. The progress row lasts 10,000,000 ms (about 2.8 hours), so that
	 * page in practice ends through the Start button countdown, not the timer.
	 */
	final static int[][] splashDataTime =
	{
		{ 3000 }, 
		{ 20000 , 20000 , 20000 , 20000 , 20000 , 20000  }, 
		{ 10000, 10000 }, 
		{ 5000, 5000 }, 
		{ 10000000 } 
	};

	/**
	 * Particle and overlay images for the current page; the number of slots (7) matches the
	 * particle count set up by updateSplash.
	 */
	static Image splashEffects[] = new Image[7];

	/**
	 * Milliseconds spent on the current page and its duration. Setting splashTime above
	 * splashTimeMax makes the next updateSplash tick load the next page.
	 */
	static int splashTime = 0, splashTimeMax = 0;

	/**
	 * Debounces splash taps: pointerPressed ignores taps within 1000 ms of the last accepted one.
	 */
	static long splashLastPress = 0;

	//SPLASH TEXT
	static Vector splashText;
	/**
	 * The scroll distance in 16.16 fixed point, so >> 16 gives pixels. It starts one line height
	 * negative so the first line enters from below.
	 */
	static int splashTextScrollOffset = 0;
	static float dragSpeedY = 0;
	static int touchY;
	/**
	 * The scroll rate in 16.16 fixed-point pixels per millisecond.
	 */
	static int splashTextScrollSpeed = 0;
	static short splashTextHeight = 0;

	// ---------------------------------- GAME DATA -------------------------------------
	static boolean g_newGame = true;

	static int g_points = 0;

	static byte g_ispy = 0;

	/**
	 * SaveData writes 0 here whenever g_newGame is set, so LoadData reads that record back as a
	 * new game.
	 */
	static byte g_lives = 3;

	static byte g_bomb = 0;

	static byte g_light = 0;

	static byte g_swap = 0;

	static byte g_hourglass = 0;

	static int g_amuletEnergy = 0;

	static byte g_location = 0;

	static byte g_cycle = 0;

	/**
	 * The board's tile types, row-major over a 10x10 field: entry i is row i / 10, column i % 10.
	 */
	static byte[] g_level = null;

	/**
	 * For each cell, the element's state plus its artefact part, summed into one byte by
	 * updateData.
	 */
	static byte g_levelState[] = null;

	/**
	 * Written before the two board arrays in the record; LoadData sizes both arrays from it.
	 */
	static short g_level_size = 0;

	static byte g_artefactParts;

	static byte g_artefactPartsCollect;

	static byte ispy_location = 0;

	static boolean g_skipintro = false;

	static boolean g_skiphints = false;

	static boolean g_enablesound = true;

	/**
	 * Twenty hint flags: entries 0 to 17 mirror hint fields of the game field and entries 18 to 19
	 * those of the ispy screen, in the order LoadData and updateData use.
	 */
	static boolean g_hints[] = new boolean[20];
	static boolean g_hints_update = true;

	/**
	 * One completion flag per ispy level, copied from ispy.levelComplete when g_ispy is 1.
	 */
	static boolean g_ispylevel[] = new boolean[12];

	/**
	 * Mirrors menu option menuLayouts[4][0][1]; a non-zero value lets playSfx and run() start
	 * audio.
	 */
	static byte g_soundtype = 1;

	static int g_soundid = -1;

	final static byte[] g_soundtypes = {
			0, 1
	};

	static int g_levelTime;
	static int g_levelTimeTotal;
	
	static boolean godMode = false;
	/**
	 * When set, LoadData replaces the stored location with 50.
	 */
	static boolean jesusMode = false;
	
	/**
	 * Chooses which of two sound ids the progress splash queues.
	 */
	static boolean newLocation = false;

	// ---------------------------------- GAME DATA -------------------------------------		

	static boolean g_drawFrame = false;

	/**
	 * Frame tiles as drawFrame uses them: 0 and 1 are the top corners, 2 the top edge, 3 and 4 the
	 * left and right edges, 5 and 7 the bottom corners, 6 the bottom edge.
	 */
	static Image g_frame[] = new Image[8];

	static Image frameTop;

	static Image m_ButtonImage = null;
	static Image m_ButtonArrowImage = null;
	static Image m_HeaderImage = null;
	static short m_ButtonElementWidth;
	static short m_ButtonElementHeight;
	static short m_ButtonArrowWidth;
	static short m_ButtonArrowHeight;
	static short m_HeaderElementHeight;
	static short m_HeaderElementWidth;

	/**
	 * Slot 0 is the background and slot 1 the image shown while loading; slots 2 and 3 alias slot
	 * 0. Once loadingUpdate finishes a load, slot 1 also aliases slot 0, which drawLoading takes
	 * as its cue to draw the loading text.
	 */
	static Image m_Back[] = new Image[4];

	/**
	 * A re-entry guard for paint(); run() calls repaint only while it is false.
	 */
	static boolean paint = false;


	static int lasts_id = -1;
	static int lastm_id = -1;
    static boolean mg_exit=false; 
    static boolean mg_menu=false; 
    
    static String mg_link;

	public SimpleCanvas(SimpleMidlet midlet_instance){

		// Sound registration is static and runs before instance is set.
		loadSounds();
		SimpleCanvas.midlet_instance = midlet_instance;

		// instance must be set before LoadData, which writes into instance.menu and
		// instance.field.
		instance = this;

		// Full-screen mode is switched on before reading getHeight and getWidth, so AppHeight and
		// AppWidth reflect the full display.
		setFullScreenMode(true);

		AppHeight = (short) getHeight();
		AppWidth = (short) getWidth();

		// Seeds rnd() with the low 32 bits of the clock.
		prevRnd = (int)System.currentTimeMillis();

		// Any exception in this block ends loading silently: resources not yet loaded stay null,
		// and init is still set true below.
		try {

			ResourceManager.setResourcePackagePrefix("font");
			// Builds font 0 from resource ids FONT_DESCRIPTIOR[0] (image) and FONT_DESCRIPTIOR[1]
			// (binary), after selecting the "font" resource package prefix.
			FontManager.getInstance(FONT_NUMBER).createFont(SPLASHFONT, ResourceManager.getImageData(FONT_DESCRIPTIOR[SPLASHFONT << 1]), ResourceManager.getBinaryData(FONT_DESCRIPTIOR[(SPLASHFONT << 1) + 1]), FONT_OVERLAY[SPLASHFONT], FONT_HEIGHT[SPLASHFONT]);

			// load level map positions

			DataInputStream dis =new DataInputStream(ResourceManager.getStream("/levels_map.bin"));

			// Reads 59 records of three big-endian shorts. A shorter file throws EOFException,
			// which skips every later load in this block, including LoadData.
			for (int i = 0; i < MAX_LEVELS; i++) {

				MAP_LEVELS[i][0]=dis.readShort();
				MAP_LEVELS[i][1]=dis.readShort();
				MAP_LEVELS[i][2]=dis.readShort();

			}

			dis.close();

			// load hint image data
			hintBorder[0] = Image.createImage("/hintframe.png");
			// A 48x48 frame image, for example, gives 16x16 tiles.
			elementWidth[0] = (short) (hintBorder[0].getWidth() / 3);
			elementHeight[0] = (short) (hintBorder[0].getHeight() / 3);

			// Both frame types load the same image, so hints of type 0 and type 1 draw identical
			// borders.
			hintBorder[1] = Image.createImage("/hintframe.png");
			elementWidth[1] = (short) (hintBorder[1].getWidth() / 3);
			elementHeight[1] = (short) (hintBorder[1].getHeight() / 3);
			m_ButtonImage = Image.createImage("/button.png");

			// The button image is split into 3 columns and 2 rows.
			m_ButtonElementWidth = (short)(m_ButtonImage.getWidth() / 3);
			m_ButtonElementHeight = (short)(m_ButtonImage.getHeight() >> 1);
			/* ------------------ LOAD frames  --------------------------*/
			for (int i = 0; i < 8; i++) {
				// Each slot gets a 1x1 mutable image, so g_frame[7] is non-null and drawFrame's
				// loops tile these 1-pixel images.
				g_frame[i] = Image.createImage(1, 1);
			}

			// load backgrounds
			System.out.println("---- load bg -----");
			System.out.println("---- AppHeight -----");
			System.out.println(" = " + AppHeight);

			// Slots 2 and 3 share the slot 0 image, so no extra image memory is used.
			m_Back[0] = Image.createImage("/background.png");
			m_Back[1] = Image.createImage("/splash.png");			
			m_Back[2] = m_Back[0];
			m_Back[3] = m_Back[0];

			// The progress bar image holds the filled bar in its top half and the empty bar in its
			// bottom half, as drawLoading reads it.
			loadingbar = Image.createImage("/progressbar.png");
			frameTop = Image.createImage("/frame_top.png");
			// drawFrame draws frameTop only when passed exactly this height.
			TOP_FRAME_HEIGHT = frameTop.getHeight();
			// Runs last, because it needs instance, menu and field to exist.
			LoadData();
		} catch (Exception e) {
		}

		// run() repaints only once init is true.
		init = true;
	
	}
	
	// RMS ---------------------------------------------------------------
	
	static void LoadData() {

		// Demo builds neither load nor save. Fields are read in exactly the order SaveData writes
		// them, so a change to one method must be mirrored in the other or every later field
		// shifts.
		if (!SimpleMidlet.gDemoVersion) {
			try {
				// A missing or unreadable record throws here and lands in the catch below.
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(ResourceManager.readRMS("CoA Storage")));

				currentLangpack = dis.readByte();
				g_skipintro = dis.readBoolean();
				g_skiphints = dis.readBoolean();
				g_soundtype = dis.readByte();
				// Menu option [4][0] holds the sound type; option [4][1] holds 0 when hints are
				// skipped and 1 when they are shown.
				instance.menu.menuLayouts[4][0][1] = g_soundtype;
				instance.menu.menuLayouts[4][1][1] = g_skiphints ? 0 : 1;

				g_points = dis.readInt();
				g_ispy = dis.readByte();
				g_lives = dis.readByte();
				g_bomb = dis.readByte();
				g_light = dis.readByte();
				g_swap = dis.readByte();
				g_hourglass = dis.readByte();
				g_amuletEnergy = dis.readInt();

				g_location = dis.readByte();
				if(jesusMode){
					g_location = 50;
				}

				g_cycle = dis.readByte();

				// Both board arrays are sized from the stored count, so a stored size of 0 gives
				// empty arrays and, below, a new game.
				g_level_size = dis.readShort();
				g_level = new byte[g_level_size];
				g_levelState = new byte[g_level_size];
				dis.read(g_level);
				dis.read(g_levelState);
				
				ispy_location = dis.readByte();

				g_artefactParts = dis.readByte();
				g_artefactPartsCollect = dis.readByte();
				g_levelTime = dis.readInt();
				g_levelTimeTotal = dis.readInt();

				// A record counts as a new game when it has no lives, no board or no artefact
				// parts. For example, a save made with g_newGame set stores 0 lives and so reloads
				// as new.
				g_newGame = g_lives <= 0 || g_level_size == 0 || g_artefactParts <= 0;

				//load ispy levels and hints

				for (int i = 0; i < g_ispylevel.length; i++) {
					// Twelve ispy flags follow the board data, then the 20 hint flags, matching
					// SaveData's order.
					g_ispylevel[i] = dis.readBoolean();
				}
				
				for (int i = 0; i < g_hints.length; i++) {
					g_hints[i] = dis.readBoolean();
				}

				// Hint flags are pushed into the screens in the same index order updateData reads
				// them back.
				instance.field.amulet_hint = g_hints[0];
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
				// Any read failure, including a missing record, turns hints back on. Fields read
				// before the failure keep their loaded values.
				g_skiphints = false;
				instance.menu.menuLayouts[4][1][1] = 1;
			}
		}
	}

	/**
	 * Writes the whole progress record, but only outside demo builds and only while updateSuccess
	 * is set.
	 */
	static void SaveData() {
		if (!SimpleMidlet.gDemoVersion && updateSuccess) {
			try {
				// A new game is stored with 0 lives so that LoadData treats it as new on the next
				// start.
				if (g_newGame)
					g_lives = 0;

				// Sound and hint options are taken back from the menu, where the player may have
				// changed them.
				g_soundtype = (byte)instance.menu.menuLayouts[4][0][1];
				g_skiphints = instance.menu.menuLayouts[4][1][1] == 0;

				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeByte(currentLangpack);
				dos.writeBoolean(g_skipintro);
				dos.writeBoolean(g_skiphints);
				dos.writeByte(g_soundtype);

				dos.writeInt(g_points);
				dos.writeByte(g_ispy);

				dos.writeByte(g_lives);

				dos.writeByte(g_bomb);
				dos.writeByte(g_light);
				dos.writeByte(g_swap);
				dos.writeByte(g_hourglass);
				dos.writeInt(g_amuletEnergy);

				dos.writeByte(g_location);
				dos.writeByte(g_cycle);

				dos.writeShort(g_level_size);

				// Null board arrays are replaced with zero-filled arrays of g_level_size, so the
				// byte count written always matches the stored size.
				if (g_level == null) {
					g_level = new byte[g_level_size];
				}

				if (g_levelState == null) {
					g_levelState = new byte[g_level_size];
				}

				dos.write(g_level);
				dos.write(g_levelState);
				dos.writeByte(ispy_location);
				dos.writeByte(g_artefactParts);
				dos.writeByte(g_artefactPartsCollect);
				dos.writeInt(g_levelTime);
				dos.writeInt(g_levelTimeTotal);

				// write ispy levels and hints

				for (int i = 0; i < g_ispylevel.length; i++) {
					dos.writeBoolean(g_ispylevel[i]);
				}
				
				for (int i = 0; i < g_hints.length; i++) {
					dos.writeBoolean(g_hints[i]);
				}

				// The record is built in memory first, so an exception before this call leaves the
				// stored record unchanged.
				ResourceManager.writeRMS("CoA Storage", baos.toByteArray());

			} catch (Throwable e) {
				// Errors go to the reporter and are not rethrown to the caller.
				ErrorReporter.report(e);
			}
		}
	}

	/**
	 * Prepares the hint box: wraps the text, sizes the box and scroll, then shows it and records
	 * when it opened.
	 */
	static void initHint(short hintw, short hinth, short textIndex, int time, byte type) {

	  // Only type 0 hints honour the skip-hints option; type 1 hints always show.
	  if(!g_skiphints||type!=0){//check hint
	   
		currentHintFrame = type;

		try {
			// The hinth argument is replaced by 80% of the screen height and then capped by the
			// text height. With AppHeight 400 the cap is 320; four lines in a 16 px font need
			// (4+1)*(16+8) = 120, so hinth becomes 120.
			hinth = (short)(AppHeight * 80 / 100);
			splashText = FontManager.getInstance(SPLASHFONT).wrapText(SPLASHFONT, ResourceManager.getStringData(textIndex, m_Texts), hintw - (elementWidth[currentHintFrame]));
			hintTextHeight = (splashText.size()+1) * (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT)+(FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT)>>1));
			hinth = (short)Math.min(hintTextHeight, hinth);
		} catch (Exception e) {
			System.out.println("dupa");
		}

		// The box is at least two tiles high and two tiles wide, enough for its corners.
		hintHeight = hinth < elementHeight[currentHintFrame] << 1 ? (short) (elementHeight[currentHintFrame] << 1) : hinth;
		hintWidth = hintw < elementWidth[currentHintFrame] << 1 ? (short) (elementWidth[currentHintFrame] << 1) : hintw;
		try {

			// time is the scroll period in ms, and splashTextScrollSpeed is divided by it.
			splashTimeMax = time;
			splashText = FontManager.getInstance(SPLASHFONT).wrapText(SPLASHFONT, ResourceManager.getStringData(textIndex, m_Texts), hintw - (elementWidth[currentHintFrame]));
			splashTextHeight = (short) (hinth + (splashText.size() + 1) * FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT));
			// In 16.16 fixed point: a height of 200 over 10000 ms gives (200 << 16) / 10000 =
			// 1310, about 0.02 px per ms.
			splashTextScrollSpeed = ((splashTextHeight) << 16) / splashTimeMax;
			// Scrolling starts one line height below the start position, so the first line slides
			// in.
			splashTextScrollOffset = -FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) << 16;

		} catch (Exception e) {
		}

		showHint = true;
		// pointerPressed ignores dismiss taps during the first 500 ms after this time.
		hintTime = System.currentTimeMillis();
      }
	}

	static short PROGRESS_OFFSET = 530;

	/**
	 * Paths containing "background.png" reuse the already loaded m_Back[0] image instead of
	 * decoding it again. A failed load returns null.
	 */
	static Image createSplashDataImage(String imgPath) {
		Image image = null;
			try {
					
				if (imgPath.indexOf("background.png") >= 0)
					image = m_Back[0];
				else {
					image = Image.createImage(imgPath);
				}
			} catch (Exception ex) {}

		return image;
	}

	// loading progress
	static void drawLoading(Graphics g) {
		// The loading bar sits at the screen bottom, half its image height up, until the first
		// load has finished.
		GameMenu.fillBackground2(g, (byte) 0);

		// loading bar
		LOADING_TEXT_Y = AppHeight - (loadingbar.getHeight() >> 1);

		try {
			// After the first completed load m_Back[1] aliases m_Back[0]; from then on the loading
			// text is drawn at mid-screen and the bar sits one line below it.
			if (m_Back[1] == m_Back[0]) {
				LOADING_TEXT_Y = AppHeight * 320 / 640;
				FontManager.instance.drawString(g, SPLASHFONT, ResourceManager.getStringData(45, m_Texts), LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.HCENTER | Graphics.BOTTOM);
				LOADING_TEXT_Y += FontManager.instance.getFontHeight(SPLASHFONT);
			}

			// The empty bar comes from the bottom half of the image.
			g.drawRegion(loadingbar, 0, loadingbar.getHeight() >> 1, loadingbar.getWidth(), loadingbar.getHeight() >> 1, 0, LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.HCENTER | Graphics.VCENTER);

			// filled part of the bar
			g.setClip(LOADING_TEXT_X - (loadingbar.getWidth() >> 1), LOADING_TEXT_Y - (loadingbar.getHeight() >> 2), loadingStep * loadingbar.getWidth() / loadingStepMax, loadingbar.getHeight() >> 1);

			// The clip set just above limits the filled top half to loadingStep/loadingStepMax of
			// the width: a 200 px bar at step 3 of 6 shows 100 px.
			g.drawRegion(loadingbar, 0, 0, loadingbar.getWidth(), loadingbar.getHeight() >> 1, 0, LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.HCENTER | Graphics.VCENTER);

			// Restores the full clip so later drawing is not cut off.
			g.setClip(0, 0, CANVAS_W, AppHeight);
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}


	/**
	 * Returns the wrapped line count times the line height. The anchor argument is passed as the
	 * font index to both wrapText and getFontHeight, and any failure returns 0.
	 */
	static int getTextHeight(int stringIndex, int selWidth, int anchor) {
		int h = 0;
		try {

			h = FontManager.getInstance(SPLASHFONT).wrapText(anchor, ResourceManager.getStringData(stringIndex, m_Texts), selWidth).size() * FontManager.getInstance(SPLASHFONT).getFontHeight(anchor);

		} catch (Exception e) {
		}
		return h;
	}

	/**
	 * Starts a loading sequence of the given number of steps and stops all audio; paint shows the
	 * bar while loadingProcess is set.
	 */
	static void initLoading(byte currentloadingStepMax) {
		loadingStep = 0;
		loadingStepMax = currentloadingStepMax;
		loadingProcess = true;
		stopAll();
	}

	static byte loadingStep = 0;
	static byte loadingStepMax = 0;
	static boolean loadingProcess = false;
	static int LOADING_TEXT_Y = 580;
	static boolean resize_loadingbar = false;
	static Image loadingbar = null;

	/**
	 * Each call advances the bar one step. The call made after the bar is full ends the load. With
	 * a maximum of 3, calls 1 to 3 raise the step to 3 and the fourth finishes.
	 */
	static void loadingUpdate() {

		stopAll();

		if (loadingStep == loadingStepMax) {
			instance.repaint();
			try {
				// The full bar stays on screen for 500 ms; the sleep blocks the calling thread.
				Thread.sleep(500);
			} catch (Exception e) {}

			// Makes m_Back[1] alias m_Back[0], so later loads draw the loading text.
			m_Back[1] = m_Back[0];
			loadingProcess = false;
		} else {
			// Clamps the step at loadingStepMax.
			loadingStep = loadingStep + 1 < loadingStepMax ? (byte) (loadingStep + 1) : loadingStepMax;
		}

		instance.repaint();
	}

	//MEDIA ---------------------------------------------------------------------------------

	final public static String[] SOUND_NAMES = {
			"/sound/fxAmuletCharged.mp3",
			"/sound/fxAmuletZap.mp3",
			"/sound/fxExtraTime.mp3",
			"/sound/fxPowerUpWon.mp3",			
			"/sound/fxShardWon.mp3",
			"/sound/fxTileDisappear.mp3",
			"/sound/fxTilesFall.mp3",
			"/sound/fxTilesFlyToAmulet.mp3", 
			"/sound/fxTilesReshuffle.mp3",
			"/sound/fxTilesSwap.mp3",
			"/music_main.mp3",
			"/music_map.mp3",
			"/music_game.mp3",
			};

	/**
	 * The number of sound slots; gSounds has one entry per name.
	 */
	final public static int SOUND_MAX = SOUND_NAMES.length;

	public final static int fxAmuletCharged = 0;

	public final static int fxAmuletZap = 1;

	public final static int fxExtraTime = 2;

	public final static int fxPowerUpWon = 3;			

	public final static int fxShardWon = 4;

	public final static int fxTileDisappear = 5;

	public final static int fxTilesFall = 6;
	
	public final static int fxTilesFlyToAmulet = 7; 
	
	public final static int fxTilesReshuffle = 8;
	
	public final static int fxTilesSwap = 9;

	/**
	 * Passed to Boxal.initSound as each entry's repeat flag: true for the ten effects, false for
	 * the three music tracks.
	 */
	final public static boolean[] SOUND_TYPE = {
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		true,
		false,
		false,
		false
	};

	/**
	 * Maps a sound slot to the id given to Boxal.play and Boxal.isPlaying.
	 */
	final public static int gSounds[] = new int[SOUND_MAX];

	/**
	 * Registers every sound with Boxal.
	 */
	static void loadSounds() {

		byte[] mGameSounds = { 
				/*GAME SOUND*/
			    (byte)fxAmuletCharged,
			    (byte)fxAmuletZap,
			    (byte)fxExtraTime,
			    (byte)fxPowerUpWon,
			    (byte)fxShardWon,
			    (byte)fxTileDisappear,
			    (byte)fxTilesFall,
			    (byte)fxTilesFlyToAmulet, 
			    (byte)fxTilesReshuffle,
			    (byte)fxTilesSwap,
			    (byte)music_menu,
			    (byte)music_map,
				(byte)music_game	
		};

		String[] mSoundsName = new String[mGameSounds.length];
		boolean[] mSoundsIsRepeat = new boolean[mGameSounds.length];

		/*Save soundId */

		for (int i = 0; i < mGameSounds.length; i++) {

			gSounds[i] = mGameSounds[i];
			// A name and repeat flag are set only where the id equals its position; here all 13
			// ids 0 to 12 match, so every slot is named.
			if(mGameSounds[i] == i){
				mSoundsName[i] = SOUND_NAMES[i];
				mSoundsIsRepeat[i] = SOUND_TYPE[i];
			}
		}

		Boxal.initSound(mSoundsName, mSoundsIsRepeat);
	}

	public void destroyApp(boolean unconditional) {
		// hide is set before notifying, so the run loop sees the canvas as hidden and stops audio.
		hide = true;
		midlet_instance.notifyDestroyed();
	}

	static int prevRnd;

	/**
	 * A multiplicative generator: prevRnd = prevRnd * 125 % 2796203, returned as its absolute
	 * value minus one. A seed of 1000 gives 125000, so the call returns 124999.
	 */
	static public int rnd() {		
		return Math.abs(prevRnd = ( (prevRnd * 125) % 2796203)) - 1;
	}

	static public int rnd(int max) {
		// A max below 1 becomes 1, so rnd(0) returns 0.
		if (max < 1) {
			max = 1;
		}

		return rnd() % max;
	}

	void drawHint(Graphics graphics) {

		// Subtraction binds tighter than >>, so this is (AppHeight - hintHeight) / 2, which
		// centres the box vertically; the next line centres it on CANVAS_W.
		short posY = (short) (AppHeight - hintHeight >> 1);
		short posx = (short) ((SimpleCanvas.CANVAS_W - hintWidth) >> 1);
		short tWidth = (short) (hintWidth - (elementWidth[currentHintFrame] << 1));
		short tHeight = (short) (hintHeight - (elementHeight[currentHintFrame] << 1));

		drawHintFrame(graphics, hintWidth, hintHeight);
		
		if(splashText!=null){
			// The text clip is inset by half a tile on every side.
			graphics.setClip(posx + (elementWidth[currentHintFrame] >> 1), (elementHeight[currentHintFrame] >> 1) + posY, hintWidth - elementWidth[currentHintFrame], hintHeight - elementHeight[currentHintFrame]);
			// Text taller than the box scrolls upward; shorter text stays fixed.
			boolean scroll = hintTextHeight > hintHeight;
			// The scroll position starts near the bottom edge and moves up as
			// splashTextScrollOffset grows.
			int scrollTextPos = (posY + hintHeight) - (elementHeight[currentHintFrame] >> 1) - (splashTextScrollOffset >> 16);
			// Fixed text is centred in the box with a top margin of two line heights.
			int fixedTextPos = posY + (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT)<<1) + ((hintHeight-hintTextHeight) >> 1);
			int defaultTextPos =  scroll? scrollTextPos: fixedTextPos;

			for (int i = 0; i < splashText.size(); i++) {
				FontManager.getInstance(SPLASHFONT).drawString(graphics, SPLASHFONT, (String) splashText.elementAt(i), LOADING_TEXT_X, defaultTextPos, Graphics.HCENTER | Graphics.BOTTOM);
				defaultTextPos = defaultTextPos + FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT)+(FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT)>>1);
			}
			//reset scroll
			if(splashTextScrollOffset >> 16 > splashTextHeight){
			   // Once the offset passes splashTextHeight, the scroll restarts one line below, so
			   // the text loops.
			   splashTextScrollOffset = -FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT)<<16;
			}
		}

		// The full clip is restored for the frame and later overlays.
		graphics.setClip(0, 0, CANVAS_W, AppHeight);

	}

	/**
	 * Draws a nine-slice box from the 3x3 tile image: centre and edges are repeated tile by tile,
	 * and the corners are drawn last.
	 */
	void drawHintFrame(Graphics g, short hintWidth, short hintHeight){

		short posY = (short) (AppHeight - hintHeight >> 1);
		short posx = (short) ((SimpleCanvas.CANVAS_W - hintWidth) >> 1);
		short tWidth = (short) (hintWidth - (elementWidth[currentHintFrame] << 1));
		short tHeight = (short) (hintHeight - (elementHeight[currentHintFrame] << 1));

		// Clips to the middle column, so a partial last tile cannot cover the right corner.
		g.setClip(posx + (elementWidth[currentHintFrame]), posY, tWidth, hintHeight);

	
		// Each column pass fills the centre tiles, then draws the top edge at posY and the bottom
		// edge anchored at posY + hintHeight.
		for (int i = 0; i < tWidth; i = i + elementWidth[currentHintFrame]) {
			for (int j = 0; j < tHeight; j = j + elementHeight[currentHintFrame]) {
				g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, posx + elementWidth[currentHintFrame] + i, posY + elementHeight[currentHintFrame] + j, Graphics.TOP | Graphics.LEFT);
			}
			g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, posx + elementWidth[currentHintFrame] + i, posY, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame] << 1, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, posx + elementWidth[currentHintFrame] + i, posY + hintHeight, Graphics.BOTTOM | Graphics.LEFT);
		}

		// Clips to the middle rows for the left and right edges.
		g.setClip(posx, elementHeight[currentHintFrame] + posY, hintWidth, tHeight);

		for (int j = 0; j < tHeight; j = j + elementHeight[currentHintFrame]) {

			g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, posx, elementHeight[currentHintFrame] + posY + j, Graphics.TOP | Graphics.LEFT);
			g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1, elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, posx + hintWidth, elementHeight[currentHintFrame] + posY + j, Graphics.TOP | Graphics.RIGHT);
		}

		// draw all 4 corners
		g.setClip(0, 0, CANVAS_W, AppHeight);

		// Corners are drawn with the full clip, after the edges.
		g.drawRegion(hintBorder[currentHintFrame], 0, 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, posx, posY, Graphics.TOP | Graphics.LEFT);
		g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1, 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, posx + hintWidth, posY, Graphics.TOP | Graphics.RIGHT);
		g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame] << 1, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, posx, posY + hintHeight, Graphics.BOTTOM | Graphics.LEFT);
		g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1, elementHeight[currentHintFrame] << 1, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, posx + hintWidth, posY + hintHeight, Graphics.BOTTOM | Graphics.RIGHT);

	}

	/**
	 * Resets the splash state. Because splashTimeMax becomes 0, the next updateSplash tick takes
	 * its setup branch and loads page 0 of the given sequence.
	 */
	static void initSplash(byte prefixId, byte index, byte effect) {
		splashId = 0;
		splashPrefixId = prefixId;
		showSplash = true;
		splashInit = false;
		splashTime = 0;
		splashTimeMax = 0;
		splashText = null;
		splashTextIndex = index;
		splashEffectId = effect;
		splashSound = false;
		splashSoundid = -1;
		splashSounddelay = -1;
		
		/* scale the effect coordinates to the screen once */
		if(!resize){
			
			// Scales only the first 7 x,y pairs (14 entries) of each row: x * 240 / 360 and y *
			// AppHeight / 640. On a 400 px screen, EFFECT_TARGETS pair (195, 352) becomes (130,
			// 220), and EFFECT pair (195, 352) first gets +10 on y, giving (130, 226). Row 1 of
			// EFFECT is left unscaled.
			System.out.println("resize");
			int effect_size = EFFECT_TARGETS.length;
			int effects_no = 14;
			for (int i = 0; i < effect_size; i++) {
				for (int j = 0; j < effects_no; j = j+2) {
					EFFECT_TARGETS[i][j] = (short) (EFFECT_TARGETS[i][j] * CANVAS_W/CANVAS_W_BASE);
					EFFECT_TARGETS[i][j+1] = (short) (EFFECT_TARGETS[i][j+1] * AppHeight/CANVAS_H_BASE);
				
					if(i!=1){
						EFFECT[i][j+1] = (short) (EFFECT[i][j+1] + 10);
						EFFECT[i][j] = (short) (EFFECT[i][j] * CANVAS_W/CANVAS_W_BASE);
						EFFECT[i][j+1] = (short) (EFFECT[i][j+1] * AppHeight/CANVAS_H_BASE);
					}
				}
			}
			resize = true;
		}

	}

	static void playMusic(int id) {
		
	}

	static void playSfx(int id) {
		
				// Effects play only while the sound menu option is non-zero.
				if(instance.menu.menuLayouts[4][0][1] != 0){
					Boxal.play(id, 1);
				}
		
	}

	static void playSound(int id) {
		
	}

	static void setMusic(int music, boolean override) {

		// Only records the request; the run loop starts the track on its next tick, and the
		// override flag is not used.
		mNewMusicToPlay = music;

	}

	static void stopAll() {
		Boxal.stopAll();
	}

	/**
	 * Copies live game state into the g_ fields and saves it when something was captured. Field
	 * data is copied only when exitField is true.
	 */
	static void updateData(boolean exitField) {

		 // Cleared first, so SaveData runs only if a block below captures data.
		 updateSuccess = false;

		if (instance.field != null && exitField) {

			g_points = GameField.gamePoints;

			g_lives = (byte) instance.field.gameLives;
			g_bomb = (byte) instance.field.gameBomb;
			g_hourglass = (byte) instance.field.gameHourglass;
			g_swap = (byte) instance.field.gameSwap;
			g_light = (byte) instance.field.gameLighting;

			g_amuletEnergy = instance.field.poseidonEnergy;
			g_artefactParts = (byte) instance.field.m_FieldArtefactParts;
			g_artefactPartsCollect = (byte) instance.field.m_FieldArtefactPartsCollect;
			
			g_levelTime = instance.field.currentTime;
			g_levelTimeTotal = instance.field.totalTime;

			//save level (10 x 10 field)
			g_level_size = (short) (10 * 10);
			
			// Arrays of the wrong length are reallocated to 100 cells.
			if ((g_level == null) || (g_level.length != g_level_size))
				g_level = new byte[g_level_size];
				
			if ((g_levelState == null) || (g_levelState.length != g_level_size))
				g_levelState = new byte[g_level_size];
				
			System.out.println("clean ispy level:" + g_ispylevel.length);

			// Ispy completion flags are cleared whenever field data is captured and refilled below
			// only when g_ispy is 1.
			for (int i = 0; i < g_ispylevel.length; i++) {
				g_ispylevel[i] = false;
			}

			//hint check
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

			//--------------------------------	

			if (instance.field.m_bFieldElements != null && instance.field.m_bFieldElements[0][0] != null) {

				// Flattens the board row-major: i = 37 reads element [3][7].
				for (int i = 0; i < g_level_size; i++) {

					g_level[i] = instance.field.m_bFieldElements[i / 10][i % 10].m_type;

					// State and artefact part are summed into one byte.
					g_levelState[i] = (byte) (instance.field.m_bFieldElements[i / 10][i % 10].m_state + instance.field.m_bFieldElements[i / 10][i % 10].m_artefactPart);
				}

				// A board was captured, so the data may be saved.
				updateSuccess = true;
			}
			if(g_artefactParts < 1){
				// With no artefact parts left the field data is not saved, unless the ispy branch
				// below sets the flag again.
				updateSuccess = false;
			}
		}

		if (instance.ispy != null) {

			// Ispy results are captured only when g_ispy is 1.
			if(g_ispy==1){
				//save ispy levels result
				System.out.println("SimpleCanvas.instance.ispy.levelComplete.length= "
						+ instance.ispy.levelComplete.length);

				for (int i = 0; i < g_ispylevel.length; i++) {
					g_ispylevel[i] = instance.ispy.levelComplete[i];
				}

				g_hints[18] = instance.ispy.hint1;
				g_hints[19] = instance.ispy.hint2;

				updateSuccess = true;
			}
		}

		if (updateSuccess){
			SaveData();
		}

	}

	static void updateMedia() {

		Thread thread_media = new Thread(new Runnable() {
			public void run() {

				while (work) {
					
				}
			}
		});

		thread_media.start();
	}

	/**
	 * Advances the splash by elapsed ms. While the page's time remains it moves the particles,
	 * text and effect timers; otherwise it loads the next page from the current sequence row.
	 */
	static void updateSplash(long elapsed) throws MediaException {
		
		// Sequence 1 requests menu music on every tick.
		if(splashPrefixId==1){
			setMusic(music_menu, true);  
		}
		
		if(SPLASH_EFFECT_SHOW_PROGRESS == splashEffect){
			setMusic(music_map, true); 
			// selectedProgress is set to 4 by a tap on the Start button and counts down one per
			// tick. When it reaches 0 the page time is pushed past its maximum, so the next tick
			// advances the page.
			if(selectedProgress>0){
				selectedProgress--;
				if(selectedProgress<=0){
					splashInit = false;
					splashTime = splashTimeMax + 1;
					splashLastPress = System.currentTimeMillis();
				}
			}
		}

		// A null splash image or an elapsed page time goes to the setup branch.
		if (splash != null && splashTime < splashTimeMax) {
			int pCount = 7;
			int index = 0;

			// move the effects

			if (SimpleCanvas.instance.target_id > -1) {

				// Crystal-get animates only splashEffectId + 1 particles; the others use
				// partices_count.
				pCount = SimpleCanvas.instance.partices_count;

				if (splashEffect == SPLASH_EFFECT_CRYSTAL_GET)
					pCount = splashEffectId + 1;

				for (int i = 0; i < pCount; i++) {

					// Each particle has 7 slots: delay, y, y speed, y acceleration, x, x speed, x
					// acceleration. Its delay counts down first, and movement starts once it
					// reaches 0 or less.
					if (SimpleCanvas.instance.EFFECTS_VELOCITY[index] <= 0) {
						// Position is advanced by speed, then speed by elapsed * acceleration, all
						// in 16.16. Going from y 226 to 220 over 5000 ms gives an acceleration of
						// (-6 << 16) / 5000 = -78.
						SimpleCanvas.instance.EFFECTS_VELOCITY[index + 1] = (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 1] + SimpleCanvas.instance.EFFECTS_VELOCITY[index + 2]);

						SimpleCanvas.instance.EFFECTS_VELOCITY[index + 2] = (int) (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 2] + elapsed * SimpleCanvas.instance.EFFECTS_VELOCITY[index + 3]);
						// The position is clamped at the target in the direction of acceleration,
						// so it stops there instead of overshooting.
						if (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 3] < 0)
							SimpleCanvas.instance.EFFECTS_VELOCITY[index + 1] = (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 1] < (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1]) << 16 ? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1]) << 16 : SimpleCanvas.instance.EFFECTS_VELOCITY[index + 1]);
						else if (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 3] > 0) {
							SimpleCanvas.instance.EFFECTS_VELOCITY[index + 1] = (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 1] > (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1]) << 16 ? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1]) << 16 : SimpleCanvas.instance.EFFECTS_VELOCITY[index + 1]);
						}

						// The x axis follows the same rules as y.
						SimpleCanvas.instance.EFFECTS_VELOCITY[index + 4] = (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 4] + SimpleCanvas.instance.EFFECTS_VELOCITY[index + 5]);

						SimpleCanvas.instance.EFFECTS_VELOCITY[index + 5] = (int) (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 5] + elapsed * SimpleCanvas.instance.EFFECTS_VELOCITY[index + 6]);

						if (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 6] < 0)

							SimpleCanvas.instance.EFFECTS_VELOCITY[index + 4] = (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 4] < (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1)]) << 16 ? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1)]) << 16 : SimpleCanvas.instance.EFFECTS_VELOCITY[index + 4]);
						else if (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 6] > 0) {
							SimpleCanvas.instance.EFFECTS_VELOCITY[index + 4] = (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 4] > (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1)]) << 16 ? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1)]) << 16 : SimpleCanvas.instance.EFFECTS_VELOCITY[index + 4]);
						}

						// A particle is complete only when both coordinates equal the target
						// exactly; the clamps guarantee this once it passes. Particles preset as
						// complete start on their target with zero acceleration.
						if (SimpleCanvas.instance.EFFECTS_VELOCITY[index + 4] == ((EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1)]) << 16) && SimpleCanvas.instance.EFFECTS_VELOCITY[index + 1] == ((EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1]) << 16)) {
							SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] = true;
						}
						index += 7;
					} else {
						// Particles still waiting only lose elapsed time from their delay.
						SimpleCanvas.instance.EFFECTS_VELOCITY[index] = (int) (SimpleCanvas.instance.EFFECTS_VELOCITY[index] - elapsed);
						index += 7;
					}
				}
			}

			splashTime += elapsed;

			// update the effect to look more randomly 
			SimpleCanvas.instance.update_effect_time += elapsed;

			// Jitter timer: it fires every (max - offset) ms, and each firing adds half the
			// offset, capped at max. With max 1500 and offset 10 the gaps are 1490, 1485, 1478 and
			// so on; an offset of 0 keeps a steady 1500.
			if (SimpleCanvas.instance.update_effect_time > (SimpleCanvas.instance.update_effect_time_max - SimpleCanvas.instance.update_effect_offset)) {
				SimpleCanvas.instance.update_effect = true;
				SimpleCanvas.instance.update_effect_time -= (SimpleCanvas.instance.update_effect_time_max - SimpleCanvas.instance.update_effect_offset);
				SimpleCanvas.instance.update_effect_offset += SimpleCanvas.instance.update_effect_offset / 2;
				SimpleCanvas.instance.update_effect_offset = SimpleCanvas.instance.update_effect_offset < SimpleCanvas.instance.update_effect_time_max ? SimpleCanvas.instance.update_effect_offset : SimpleCanvas.instance.update_effect_time_max;
			}

			// Text scrolls by speed times elapsed, both in 16.16.
			splashTextScrollOffset += splashTextScrollSpeed * elapsed; 

			if(splashSound){
				// The queued sound fires once its delay has gone negative, and then is cleared.
				if(splashSounddelay < 0){
					playSound(splashSoundid);  
					playMusic(327680);
					splashSound = false;
				}else{
					splashSounddelay -= elapsed;
				}

			}

		} else {

			try {
				System.out.println("splash init :" + splashTextIndex + " splashId=" + splashId);
				splashInit = false;
				splashTime = 0;
				// Reading past the end of the sequence row throws, and the catch below then ends
				// the splash; this is how a sequence finishes.
				splashTimeMax = splashDataTime[splashPrefixId][splashId];

				if (splashTextIndex > -1) {
					// Text wraps to the canvas width minus two left-frame tile widths.
					splashText = FontManager.getInstance(SPLASHFONT).wrapText(SPLASHFONT, ResourceManager.getStringData(instance.INTRO_TEXT[splashTextIndex][splashId], m_Texts), CANVAS_W - (g_frame[3].getWidth() << 1));
				} else {
					splashText = null;
				}

				if (splashText != null) {
					splashTextHeight = (short) ((splashText.size() + 1) * FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT));
					// The whole text scrolls past over the page's duration.
					splashTextScrollSpeed = ((splashTextHeight) << 16) / splashTimeMax;
				}

				splashTextScrollOffset = -FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) << 16;
				splashEffect = splashGameIntroEffect[splashPrefixId][splashId];

				// The ispy background is chosen by splashEffectId, and the page still advances
				// splashId.
				if (splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK) {

					splash = Image.createImage("/ispy_" + splashEffectId + ".png");
					splashId++;
				} else if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
					
					splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
				} else {
					splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
				}

				// Defaults for every page: 7 particles, no target, no jitter offset and a 1500 ms
				// jitter interval.
				boolean update_effects = false;
				SimpleCanvas.instance.partices_count = 7;
				SimpleCanvas.instance.target_id = -1;
				SimpleCanvas.instance.update_effect = false;
				SimpleCanvas.instance.update_effect_offset = 0;
				SimpleCanvas.instance.update_effect_time_max = 1500;
				currentOrder = 0;
				// Particle i waits (i + 1) * delay ms before moving, and time is the travel time
				// in ms used to derive the accelerations.
				int delay = 0;
				int time = 5000;

				switch (splashEffect) {
				case SPLASH_EFFECT_STATIC_FADE:
					// The previous image reference is dropped before the new image is decoded.
					if (splashEffects[0] != null)
						splashEffects[0] = null;

					splashEffects[0] = Image.createImage("/effect_0.png");

					break;
				case SPLASH_EFFECT_CRYSTAL_LOST:

					// With splashEffectId set to -1, the test i <= -1 leaves every flag false, so
					// all 7 particles fly from EFFECT row 0 to their targets. Images effect_2 to
					// effect_8 fill the slots, and currentOrder 1 selects the draw order.
					splashEffectId = -1;
					for (int i = 0; i < splashEffects.length; i++) {
						SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] = i <= splashEffectId;
						splashEffects[i] = null;
						splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
					}

					SimpleCanvas.instance.target_id = 0;
					delay = 2000;
					currentOrder = 1;
					update_effects = true;
					break;
				case SPLASH_EFFECT_CRYSTAL_LOCATIONS:

					// Same reset as crystal-lost, toward target row 1; drawSplash shows each
					// particle only once its delay has run out.
					splashEffectId = -1;

					for (int i = 0; i < splashEffects.length; i++) {
						SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] = i <= splashEffectId;
						splashEffects[i] = null;
						splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
					}

					SimpleCanvas.instance.target_id = 1;
					update_effects = true;
					delay = 1500;
					
					break;

				case SPLASH_EFFECT_CRYSTAL_GET:

					for (int i = 0; i < splashEffects.length; i++) {
						// Particles below splashEffectId start already placed. With splashEffectId
						// 3, particles 0 to 2 sit on their targets and particle 3 flies in, since
						// the update loop processes 4 particles.
						SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] = i < splashEffectId;
						splashEffects[i] = null;
						splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
					}

					SimpleCanvas.instance.target_id = 2;
					delay = 250;

					splashSound = true;
					splashSoundid = fxTilesSwap;
					splashSounddelay = 250;

					update_effects = true;
					
					break;

				case SPLASH_EFFECT_SHOW_CRYSTAL:

					if (splashEffects[0] != null)
						splashEffects[0] = null;

					// The crystal image is chosen by splashEffectId, and its sound is queued with
					// no delay.
					splashEffects[0] = Image.createImage("/effect_" + (splashEffectId + 2) + ".png");

					splashSound = true;
					splashSoundid = 458754;
					splashSounddelay = 0;

					break;

				case SPLASH_EFFECT_AMULET:

					splashEffects[0] = Image.createImage("/altar_amulet.png");

					break;
				case SPLASH_EFFECT_GET_AMULET:

					splashEffects[0] = Image.createImage("/effect_1.png");
					// A non-zero offset makes the shake interval shrink over time.
					SimpleCanvas.instance.update_effect_offset = 10;

					break;
				case SPLASH_EFFECT_SHOW_PROGRESS:
					// Slot 0 is the moving marker, while slots 1 and 2 hold images drawSplash
					// measures for text and counter sizes. Only particle 0 moves; particles 1 to 6
					// are marked complete.
					splashEffects[0] = null;
					splashEffects[0] = Image.createImage("/effect_11.png");
					splashEffects[1] = null;
					splashEffects[1] = Image.createImage("/neffect_9.png");
					splashEffects[2] = null;
					splashEffects[2] = Image.createImage("/neffect_10.png");
					splashEffects[3] = null;
					splashEffects[4] = null;
					splashEffects[5] = null;
					splashEffects[6] = null;
					SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[0] = false;

					for (int i = 1; i < 7; i++) {
						SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] = true;
					}
					
					update_effects = true;
					SimpleCanvas.instance.target_id = 3;
					delay = 250;
					time = 10000;
					selectedProgress = 0;

					SimpleCanvas.instance.partices_count = 7;

					
					// The marker starts at the previous level. At location 0 it starts from the
					// last map level when a cycle has been completed, and otherwise from level 0.
					// With g_location 5 it moves from MAP_LEVELS[4] to MAP_LEVELS[5].
					byte location = 0;

					if (g_location > 0) {
						location = (byte)(g_location-1);
					} else if (g_cycle > 0) {
						location = (byte)(SimpleCanvas.instance.MAP_LEVELS.length-1);
					}						
					
					// MAP_LEVELS coordinates are written directly, without the base-size scaling
					// initSplash applies to the fixed rows.
					EFFECT[SimpleCanvas.instance.target_id][0] =  SimpleCanvas.instance.MAP_LEVELS[location][1];
					EFFECT[SimpleCanvas.instance.target_id][1] =  SimpleCanvas.instance.MAP_LEVELS[location][2];
					
					EFFECT_TARGETS[SimpleCanvas.instance.target_id][0] =  SimpleCanvas.instance.MAP_LEVELS[g_location][1];
					EFFECT_TARGETS[SimpleCanvas.instance.target_id][1] =  SimpleCanvas.instance.MAP_LEVELS[g_location][2];
					
					// The shrine's top image is drawn at the screen bottom, and map_top.png is
					// tiled above it.
					splash = Shrine.loadTopImage(SimpleCanvas.instance.field.getShrineNum() + 1); 

					mapImage = Image.createImage("/map_top.png");
					
					splashSound = true;
					splashSoundid = newLocation ? 458753 : 458752;
					splashSounddelay = 250;
					
					break;
				default:
					break;
				}

				// Fills 7 slots per particle. Complete particles start at their target with zero
				// acceleration; the others start at EFFECT and get (target - start) << 16 / time
				// as acceleration.
				if (update_effects) {

					int order_index = 0;
					for (int i = 0; i < SimpleCanvas.instance.partices_count; i++) {

						//delay time
						SimpleCanvas.instance.EFFECTS_VELOCITY[order_index++] = (i + 1) * delay;
						//y pos
						SimpleCanvas.instance.EFFECTS_VELOCITY[order_index++] = (SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] ? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1]) << 16 : (EFFECT[SimpleCanvas.instance.target_id][(i << 1) + 1]) << 16);
						//y speed
						SimpleCanvas.instance.EFFECTS_VELOCITY[order_index++] = 0;
						//y acceleration 
						SimpleCanvas.instance.EFFECTS_VELOCITY[order_index++] = (SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] ? 0 : ((EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1] - EFFECT[SimpleCanvas.instance.target_id][(i << 1) + 1]) << 16) / time);
						//x pos
						SimpleCanvas.instance.EFFECTS_VELOCITY[order_index++] = (SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] ? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1)]) << 16 : (EFFECT[SimpleCanvas.instance.target_id][(i << 1)]) << 16);
						//x speed
						SimpleCanvas.instance.EFFECTS_VELOCITY[order_index++] = 0;
						//x acceleration
						SimpleCanvas.instance.EFFECTS_VELOCITY[order_index++] = (SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] ? 0 : ((EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1)] - EFFECT[SimpleCanvas.instance.target_id][(i << 1)]) << 16) / time);

					}
				}

				// Only now may drawSplash paint the page.
				splashInit = true;

			} catch (Exception e) {
				// Any setup failure, including the end of a sequence row, closes the splash and
				// releases the map image.
				showSplash = false;
				splashInit = false;
				mapImage = null;
			}

			// The new page starts from zero time.
			splashTime = 0;
		}
	}

	static boolean isProgressFinished() {

		// Without an active particle target the progress counts as finished; otherwise it is
		// finished once particle 0 has arrived.
		return SimpleCanvas.instance.target_id > -1 ? SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[0] : true;

	}

	static void drawFrame(Graphics g, int toframeheight) {

		// A top offset is kept only on the ispy background splash; elsewhere the frame starts at y
		// 0 and frameTop is not drawn.
		toframeheight = splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK ? toframeheight : 0;
		
		/* the top frame image is drawn only on the ispy background splash */
		if(toframeheight == TOP_FRAME_HEIGHT){
			g.drawImage(frameTop, 0, 0, 0);
		}
		 
		// Tiling needs the frame images; g_frame[7] stands as the check for the whole set.
		if (g_frame[7] != null) {
			// Edges are clipped between the corner columns so that edge tiles do not cover the
			// corners.
			g.setClip(g_frame[0].getWidth(), toframeheight, (CANVAS_W) - (g_frame[0].getWidth() << 1), AppHeight);

			//top/bottom frame
			for (int i = 0; i < CANVAS_W; i += g_frame[2].getWidth()) {
				g.drawImage(g_frame[2], i, toframeheight, 0);
				g.drawImage(g_frame[6], i, AppHeight, Graphics.BOTTOM | Graphics.LEFT);
			}
			// The side edges are clipped between the top corner height and the bottom edge height.
			g.setClip(0, g_frame[0].getHeight(), CANVAS_W, AppHeight - g_frame[0].getHeight() - g_frame[6].getHeight());

			//left/right frame
			for (int i = toframeheight; i < AppHeight; i += g_frame[3].getHeight()) {
				// The left edge is drawn top-left at x 0, and the right edge is anchored on the
				// right border.
				g.drawImage(g_frame[3], 0, i, 0);
				g.drawImage(g_frame[4], CANVAS_W, i, Graphics.TOP | Graphics.RIGHT);
			}

			// Corners go last, with the full clip.
			g.setClip(0, 0, CANVAS_W, AppHeight);
			//corners frame
			g.drawImage(g_frame[0], 0, toframeheight, 0);
			g.drawImage(g_frame[1], CANVAS_W, toframeheight, Graphics.TOP | Graphics.RIGHT);

			g.drawImage(g_frame[5], 0, AppHeight, Graphics.BOTTOM | Graphics.LEFT);
			g.drawImage(g_frame[7], CANVAS_W, AppHeight, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	static void drawSplash(Graphics g) {

		// The no-frame effect paints on plain white.
		if(splashEffect == SPLASH_EFFECT_NO_FRAME){
			g.setColor(0xffffff);
			g.fillRect(0, 0, CANVAS_W, AppHeight);
		}
		
		if (splashInit) {

			byte offset_x = 0;
			byte offset_y = 0;

			// On each jitter tick the amulet splash shifts by rnd(5) - 2 pixels on each axis for
			// one frame.
			if (splashEffect == SPLASH_EFFECT_GET_AMULET && instance.update_effect) {

				offset_x = (byte) (rnd(5) - 2);
				offset_y = (byte) (rnd(5) - 2);

				instance.update_effect = false;
			}

			// The ispy background is pushed down by half the top frame height.
			offset_y = splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK ? (byte) (frameTop.getHeight() >> 1) : offset_y;

			// The amulet background disappears for the last fifth of the page: with a 5000 ms
			// page, from 4000 ms on.
			if (splashEffect != SPLASH_EFFECT_GET_AMULET || !(splashTime > splashTimeMax - (splashTimeMax / 5))) {

				if (SPLASH_EFFECT_SHOW_CRYSTAL == splashEffect) {
					// The crystal page tiles its background over the whole screen, one extra
					// column and row covering the remainder.
					short xOffset = (short)splash.getWidth();
					short yOffset = (short)splash.getHeight();
					byte col = (byte)(CANVAS_W/xOffset + 1);
					byte row = (byte)(AppHeight/yOffset + 1);
					
					for (int i = 0; i < row; i++) {
						for (int j = 0; j < col; j++) {
							g.drawImage(splash, j*xOffset, i*yOffset, 0);
						}
					}
					
				} else if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
					// Map tiles are stacked upward from the top edge of the shrine image, each
					// anchored bottom-left, until the row position reaches 0.
					for (int i = (AppHeight-splash.getHeight()); i > 0; i-=mapImage.getHeight()) {
						for (int k = 0; k < AppWidth; k+=mapImage.getWidth()) {
							g.drawImage(mapImage, k, i, Graphics.BOTTOM| Graphics.LEFT);
						}
					}
					
					g.drawImage(splash, 0, AppHeight, Graphics.BOTTOM| Graphics.LEFT);
				} else {
					g.drawImage(splash, offset_x + (CANVAS_W >> 1), offset_y + (AppHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
				}
			}

			// The amulet overlay starts 100 ms before the background is hidden, at 3900 ms in the
			// 5000 ms example.
			if (splashEffect == SPLASH_EFFECT_GET_AMULET && splashTime > splashTimeMax - (splashTimeMax / 5) - 100) {

				short xOffset = (short)splashEffects[0].getWidth();
				short yOffset = (short)splashEffects[0].getHeight();
				byte col = (byte)(CANVAS_W/xOffset + 1);
				byte row = (byte)(AppHeight/yOffset + 1);
				
				for (int i = 0; i < row; i++) {
					for (int j = 0; j < col; j++) {
						g.drawImage(splashEffects[0], j*xOffset, i*yOffset, 0);
					}
				}				
			}

			if (splashEffect == SPLASH_EFFECT_STATIC_FADE && splashEffects[0] != null) {

				short xOffset = (short)splashEffects[0].getWidth();
				short yOffset = (short)splashEffects[0].getHeight();
				byte col = (byte)(CANVAS_W/xOffset + 1);
				byte row = (byte)(AppHeight/yOffset + 1);
				
				for (int i = 0; i < row; i++) {
					for (int j = 0; j < col; j++) {
						g.drawImage(splashEffects[0], j*xOffset, i*yOffset, 0);
					}
				}
			}
			// draw icon
			if (splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL || splashEffect == SPLASH_EFFECT_AMULET) {
				if (splashEffects[0] != null) {
					g.drawImage(splashEffects[0], (int)(CANVAS_W >> 1), (int)(AppHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
				}
			}

			
			
			if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
				
					final byte COLS = (byte)instance.MAP_LEVELS.length;
					final byte COUNTER_COLS = (byte)(splashEffects[2].getWidth() >> 3);
					final byte COUNTER_HEIGHT = (byte)(splashEffects[2].getHeight() );
					final byte TEXT_COLS = (byte)(splashEffects[1].getWidth() >> 3);
					final byte TEXT_HEIGHT = (byte)(splashEffects[1].getHeight() );
					boolean buttonActive = selectedProgress > 0;
					
					int location = instance.field.getShrineNum() + 1;
							
					// The Start button sits two button heights above the bottom, and
					// pointerPressed tests taps against this same offset.
					PROGRESS_OFFSET = (short)(AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2);

					String progress;
					
					try {
						// Shows "name sub/levels" for the current shrine, falling back to the
						// first name with "1/3" and then to a literal string when lookups fail.
						progress = ResourceManager.getStringData(MAP_COUNTRY_TEXT[instance.field.getShrineNum() + 1], m_Texts) + " " + (instance.field.getShrineSubLevel() + 1) + "/" + instance.field.getShrineLevels();
					} catch (Exception ex) {
						try {
							progress = ResourceManager.getStringData(MAP_COUNTRY_TEXT[0], m_Texts) + " 1/3";
						} catch (Exception ex2) {
							progress = "NOTHING";
						}
					}
					
					String text;
					
					try {
						GameMenu.drawText(g, LOADING_TEXT_X, AppHeight / 6, progress, 0, Graphics.HCENTER | Graphics.BOTTOM, true, (CANVAS_W - 12), FontManager.instance.getFontHeight(SPLASHFONT) >> 1);
						text = ResourceManager.getStringData(162, m_Texts);
					} catch (Exception ex) {
						ErrorReporter.report(ex);
						text = "Start";
					}
					
					// The button appears only after the marker has arrived and is drawn as active
					// during the tap countdown.
					if (isProgressFinished()) {
						GameMenu.drawButton(g,
								   LOADING_TEXT_X - (CANVAS_W / 3),
								   PROGRESS_OFFSET,
								   (2 * CANVAS_W / 3),
								   SimpleMidlet.BUTTON_HEIGHT,
								   buttonActive,
								   m_ButtonImage,
								   m_ButtonElementWidth,
								   m_ButtonElementHeight,
								   true,
								   text,
								   true);
					}
				}
			
			if (instance.target_id > -1) {

				int offset = 0;
				if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
					// On the progress page, marker y coordinates are measured from the top of the
					// shrine image.
					offset = AppHeight - splash.getHeight();
				}
				for (int i = 0; i < instance.partices_count; i++) {

					// once the progress is finished its marker blinks
					if(splashEffects[EFFECT_ORDER[currentOrder][i]] != null
							&& (instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][i] * 7] <= 0 || splashEffect != SPLASH_EFFECT_CRYSTAL_LOCATIONS)
							&& (SPLASH_EFFECT_SHOW_PROGRESS != splashEffect || splashEffects[EFFECT_ORDER[currentOrder][i]] == splashEffects[0])
							&& !(SPLASH_EFFECT_SHOW_PROGRESS == splashEffect && isProgressFinished() && System.currentTimeMillis()%600 <= 100)){ 
						
						// A particle is drawn when its image exists; on the locations page only
						// once its delay has ended; on the progress page only the marker in slot
						// 0. After the marker arrives it is hidden for the first 100 ms of every
						// 600 ms, which makes it blink. Positions come from slots 4 and 1 of its
						// block, shifted out of 16.16.
						g.drawImage(splashEffects[EFFECT_ORDER[currentOrder][i]], (instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][i] * 7 + 4]) >> 16, ((instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][i] * 7 + 1]) >> 16) + offset, Graphics.HCENTER | Graphics.VCENTER);
						
					}
					
				} //end effect for

			}

			// Text is clipped to the lower 90% of the screen.
			g.setClip(0, AppHeight - (AppHeight * 90 / 100), CANVAS_W, AppHeight * 90 / 100);
			//draw text on bottom of screen

			if (splashText != null) {
				// Text taller than the clip scrolls up with the offset; shorter text sits fixed at
				// the bottom. With AppHeight 400 and three 16 px lines, splashTextHeight is 64, so
				// baselines fall at 336, 352 and 368.
				int defaultOffset = AppHeight - (splashTextScrollOffset >> 16);
				int defaultOffset2 = splashTextHeight > AppHeight * 90 / 100 ? (defaultOffset) : AppHeight - splashTextHeight;
				for (int i = 0; i < splashText.size(); i++) {
					FontManager.getInstance(SPLASHFONT).drawString(g, SPLASHFONT, (String) splashText.elementAt(i), LOADING_TEXT_X, defaultOffset2, Graphics.HCENTER | Graphics.BOTTOM);
					defaultOffset2 = defaultOffset2 + FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT);
				}
			}

			g.setClip(0, 0, CANVAS_W, AppHeight);

			// Every effect except no-frame gets the border frame.
			if(splashEffect != SPLASH_EFFECT_NO_FRAME)
			drawFrame(g, TOP_FRAME_HEIGHT);
		}
	}

	int error_offset;

	public void hideNotify() {
		System.out.println("+++++++++hideNotify()");
		// The game is paused before hide is set; while hidden, run() restarts its elapsed time and
		// stops audio.
		pauseApp();
		hide = true;

	}

	/**
	 * Reports visibility from hide, which hideNotify, showNotify and destroyApp maintain; run()
	 * uses it to decide whether to skip a tick.
	 */
	public boolean isShown() {
		return !(hide);
	}

	public void showNotify() {
		System.out.println("+++++++++showNotify()");
		hide = false;
	}

	protected void keyPressed(int keyCode) {

		// end key
		if (keyCode == -11) {
			// During play, key code -11 saves progress and pauses into the menu; in the menu it
			// goes back.
			if (currentState == STATE_GAME) {

				updateData(true);
				pauseApp();

			} else if (currentState == STATE_MENU) {
				menu.back();
			}
		}

		// left soft key
		if (keyCode == -6) {
			// During play, the left soft key also saves and pauses; in the menu it calls
			// menu.menu().
			if (currentState == STATE_GAME) {

				updateData(true);
				pauseApp();

			} else if (currentState == STATE_MENU) {
				menu.menu();
			}
		}
	}

	Image backbuffer = null;
	Graphics graphics = null;

	protected void paint(Graphics g) {

		// Guards against re-entry; run() repaints only while this is false.
		if (!paint) {
			paint = true;

			// The back buffer is created on first paint at CANVAS_W by AppHeight, so all drawing
			// shares that fixed width.
			if (backbuffer == null) {
				backbuffer = Image.createImage(CANVAS_W, AppHeight);
				graphics = backbuffer.getGraphics();
			}

			try {

				// Loading takes priority over the splash, and the splash over the state screens.
				if (loadingProcess) {
					drawLoading(graphics);
				} else if (showSplash) {
					drawSplash(graphics);
				} else {
					switch (currentState) {
					case STATE_MENU:
						menu.draw(graphics);
						break;

					case STATE_GAME:
						field.draw(graphics);
						break;

					case STATE_ISPY:
						ispy.draw(graphics);
						break;
					case STATE_SHRINE:
						shrine.draw(graphics);
						break;
					case STATE_DEMO:
						shrine.draw(graphics);
						break;
					default:
						break;
					}
				}
				if (g_drawFrame)
					drawFrame(graphics, TOP_FRAME_HEIGHT);

				if (showHint)
					drawHint(graphics);

			} catch (Exception e) {
				// A paint error is kept in error rather than thrown, and the buffer is still
				// copied to the screen.
				error = "pn " + step + e.toString();
			}

			if (backbuffer != null)
				g.drawImage(backbuffer, 0, 0, 0);
			// Cleared after every paint, so run() can request the next one.
			paint = false;
		}
	}

	public void pauseApp() {
		
		// Remembers the earlier paused value for the early return below.
		final boolean tpaused = paused;
		paused = true;
		
		mNewMusicToPlay = -1;
		stopAll();
		menu.startMusic = false;
		// updateSplash will handle the splash sound again on its next running tick.
		splashSound = true;

		// The condition reduces to: continue only in game with field.m_CurrentState equal to 4, or
		// in the ispy screen. In any other state the earlier paused value is restored and nothing
		// else changes.
		if ((currentState == STATE_GAME || currentState == STATE_SHRINE) && currentState == STATE_GAME && field.m_CurrentState == 4) {} else if (currentState != STATE_ISPY) {
			paused = tpaused;
			return;
		}

		// Resets the field's element index before the pause takes effect.
		field.m_ElementIndex = 0;

		paused = true;

		// update_timer makes run() discard the time spent paused instead of passing it on as
		// elapsed.
		update_timer = true;
		showHint = false;

		if (!showSplash) {

			// Without a splash the game remembers its state and opens menu page 9 at its first
			// item.
			previousState = currentState;

			currentState = STATE_MENU;

			menu.m_bCurrentState = 9;
			menu.redraw = true;
			menu.menuLayoutItem = 0;

		}

	}

	public void startApp() {
	}

	public void run() {	
		
		long updateTime = System.currentTimeMillis();
		boolean skip = false;
		
		while (work) {
			
			try {
				
				// The 10 ms sleep sets the tick rate.
				Thread.sleep(10);

				if (showHint) {
					// The hint scroll advances here by the time since updateTime, before that time
					// is reset below.
					splashTextScrollOffset += ((System.currentTimeMillis() - updateTime) * splashTextScrollSpeed);
				}
				
				/* after a timer reset, a hint or while hidden restart the elapsed time */
				if (!update_timer && !showHint && isShown()) {
					
					// A normal tick: the screens get the time since the previous tick.
					skip = false;
					
				} else {
					
					// After a timer reset, while a hint is open or while hidden, the elapsed time
					// restarts. Without a hint the whole tick is skipped, so a long pause never
					// arrives as one large step.
					updateTime = System.currentTimeMillis();
					
					update_timer = false;

				    if(!showHint)
					skip = true;
				}
				
				// The splash replaces the state screen updates while it is shown.
				if (showSplash && !skip) {
					updateSplash(System.currentTimeMillis() - updateTime);
				} else if (!skip) {

					switch (currentState) {
					case STATE_MENU:
						menu.update(System.currentTimeMillis() - updateTime);
						break;
					case STATE_GAME:
						setMusic(music_game, true);		
						field.update(System.currentTimeMillis() - updateTime);

						break;
					case STATE_ISPY:
						ispy.update(System.currentTimeMillis() - updateTime);
						break;
					case STATE_SHRINE:						
						setMusic(music_map, true);
						shrine.update(System.currentTimeMillis() - updateTime);
						break;	
					default:
						break;
					}

				}

				// Audio is stopped on every tick while hidden or paused, and the music request is
				// dropped.
				if (hide || midlet_pause || paused) {
					mNewMusicToPlay = -1;
					stopAll();
				}
						
				// A changed music request stops the old track.
				if (mMusicToPlay != mNewMusicToPlay) {
					stopAll();
					mMusicToPlay = mNewMusicToPlay;
				}

				// The requested track is started whenever it is not already playing and sound is
				// enabled; the check repeats every tick, so a finished track starts again.
				if (mMusicToPlay > -1 && !paused && !hide && !midlet_pause && instance.menu.menuLayouts[4][0][1] != 0 && !Boxal.isPlaying(gSounds[mMusicToPlay])) {					

					System.out.println("start music play!!");

					stopAll();

					if (!paused)
						Boxal.play(gSounds[mMusicToPlay], 1);
				}

				// Each update therefore receives the time since the end of the previous tick,
				// including the sleep.
				updateTime = System.currentTimeMillis();
				
				// The loop ends once the menu state becomes -1.
				work = menu.m_bCurrentState != -1;
			
			} catch (Exception e) {
				error = "up " + step + e.toString();
				ErrorReporter.report(e);
				// Clearing paint after an error lets the repaint below go ahead.
				paint = false;
			}
				
			// A repaint is requested only after construction, while running, and when no paint is
			// in progress.
			if(init && work && paint == false)repaint();
		}

	}

	/**
	 * During play or ispy, opens menu page 10 and remembers the state to return to.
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

	String error = "";

	String step = "";

	// Touch
	public void pointerPressed(int x, int y) {
		// Each touch resets the drag speed and records the start y for pointerDragged.
		dragSpeedY = 0;
		SimpleCanvas.touchY = y;
		// A tap dismisses the hint after it has been open for 500 ms, except on menu pages 15 and
		// 16.
		if (showHint && System.currentTimeMillis() - hintTime > 500 && menu.m_bCurrentState != 15 && menu.m_bCurrentState != 16) {
			showHint = false;
			// The release of this tap finds no board press, so it makes no move.
			field.lastTouchX = -1;
		} else if (showSplash) {
			// Splash taps are accepted only in sequences after 0, and at most one per 1000 ms.
			if (splashPrefixId > 0 && System.currentTimeMillis() - splashLastPress > 1000) {
				// Other pages are skipped by pushing the page time past its maximum.
				if (splashEffect != SPLASH_EFFECT_SHOW_PROGRESS) {
					splashInit = false;
					splashTime = splashTimeMax + 1;
					splashLastPress = System.currentTimeMillis();
				} else if (x > 40 && x < 200 && y > PROGRESS_OFFSET && y < PROGRESS_OFFSET + SimpleMidlet.BUTTON_HEIGHT && isProgressFinished()) {
					// Starts the 4-tick countdown that updateSplash uses to end the progress page.
					selectedProgress = 4;
					
				}
			}
		} else if (!loadingProcess) {
			// Touches reach the state screens only when no hint, splash or loading is active.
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
	 * Only the game field receives releases, and only outside splash and loading.
	 */
	public void pointerReleased(int x, int y) {
		SimpleCanvas.touchY = y;
		if (!showSplash) {
			if (!loadingProcess) {
				switch (currentState) {
				case STATE_MENU:
					break;
				case STATE_GAME:
					field.touchReleaseEvent(x, y);
					break;
				}
			}
		}
	}

	public void pointerDragged(int x, int y) {
		// dragSpeedY holds the y change since the last pointer event.
		dragSpeedY = y - SimpleCanvas.touchY;
		SimpleCanvas.touchY = y;
	}
	
}
