/*
 * Runs the game's one full-screen canvas. A Runnable loop sleeps about 10 ms per tick and measures
 * the elapsed milliseconds. It passes them either to the splash sequencer or to the object for the
 * current state (menu, game field, i-spy or shrine), then settles which music track should play
 * and asks for a repaint. paint renders the loading bar, the splash page or the state's own screen
 * into an off-screen buffer, then overlays the frame and any hint box. Most state is static and is
 * shared with the other game classes through the instance field, which the constructor sets first.
 * Player progress goes into the record "CoA Storage" through updateData and SaveData, and LoadData
 * reads it back field by field in the same order.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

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
 * The constructor stores itself in instance, so the static helpers below reach field, menu, ispy
 * and the particle arrays through that reference; calling them before construction would fail.
 */
public class SimpleCanvas extends Canvas implements Runnable, ResourceID
{
	/*
	 * Byte sizes of fixed arrays
	 */
	static final int MAX_LEVELS				= 59;
	/**
	 * Matches the thirteen entries of SOUND_NAMES and SOUND_TYPE and sizes gSounds.
	 */
	public static final int SOUND_MAX = 13;
	/**
	 * Counts milliseconds of music time.
	 */
	static public int mMusicTime=0;
	/**
	 * Track the run loop is playing; -1 means none. The loop compares it with mNewMusicToPlay on
	 * each tick.
	 */
	static int mMusicToPlay = -1;
	/**
	 * Requested track, written by setMusic and cleared to -1 by pauseApp and by the run loop while
	 * hidden or paused; a change makes the loop stop all sound and adopt the new id.
	 */
	static int mNewMusicToPlay = -1;
	static private Runtime runtime;
	/**
	 * Set to 4 when the progress screen's start button is tapped; updateSplash counts it down once
	 * per tick and leaves the screen when it reaches zero, so the button is drawn pressed for
	 * those ticks.
	 */
	static byte selectedProgress = 0;	
	static boolean helpArrowMoved = false;
	static boolean can_update_hints = false;
	/**
	 * Cleared by updateData when no valid state could be captured; SaveData then returns early, so
	 * the stored record keeps its older contents.
	 */
	static boolean updateSuccess=true;
	
	/**
	 * Read from the canvas after full-screen mode is set; heights use AppHeight, while most widths
	 * use the fixed CANVAS_W.
	 */
	static public short AppHeight, AppWidth;

	static int SOFTKEY_LEFT = -6;
	static int SOFTKEY_RIGHT = -7;

	// Gameplay view Elements defines 
	static byte g_artefactParts = 0;
	static byte g_artefactPartsCollect = 0;
	static int  g_levelTime = 0;
	static int  g_levelTimeTotal = 0;
		
	static byte splashTextIndex;
	/**
	 * Wrapped lines shared by the splash pages and the hint box; whichever was set up last owns
	 * it.
	 */
	static Vector splashText;
	static short splashTextHeight;
	/**
	 * Scroll speed and offset are 16.16 fixed point: pixels shifted left by 16, with the speed in
	 * such units per millisecond.
	 */
	static int splashTextScrollSpeed;	
	static int splashTextScrollOffset;		
	/**
	 * Y distance between the last two drag events, reset to zero on each press.
	 */
	static float dragSpeedY;
	static int touchY;
	
	/**
	 * Target layout size in pixels; the splash and frame code draws against this width regardless
	 * of the device width.
	 */
	final static short CANVAS_W = 1024;
	final static short CANVAS_H = 600;	
	/**
	 * Base layout that the EFFECT and EFFECT_TARGETS coordinates are written for; initSplash
	 * scales them, e.g. x 195 becomes 195*1024/360 = 554.
	 */
	final static short CANVAS_W_BASE = 360;
	final static short CANVAS_H_BASE = 640;
	final static short MAP_CANVAS_H = 600;
	/**
	 * Horizontal centre, 1024 >> 1 = 512.
	 */
	final static short LOADING_TEXT_X = CANVAS_W>>1;

	final static short SPLASHTEXTOFFSETY = 510;	
	
	/*
	 * Global resources - storage for resources used for meny different game
	 * states, that shouldn't be flushed everytime state changes.
	 */
	static final byte SPLASHFONT = 0;
	/**
	 * Holds two stacked halves: drawLoading draws the lower half as the empty track and the upper
	 * half, clipped to the progress, as the fill.
	 */
	static Image loadingbar;
	// storage for headers in menu, ispy
	static Image m_HeaderImage = null;
	static short m_HeaderElementWidth, m_HeaderElementHeight;
	// storage for buttons in menu, ispy etc.
	static Image m_ButtonImage = null, m_ButtonArrowImage = null;
	/**
	 * Set in the constructor to a third of the button image width and half of its height.
	 */
	static short m_ButtonElementWidth, m_ButtonElementHeight;
	static short m_ButtonArrowWidth, m_ButtonArrowHeight;
	/**
	 * Each border image is a 3x3 grid of tiles; elementWidth and elementHeight for the same index
	 * are one tile, a third of the image.
	 */
	static Image hintBorder[] = new Image[2];
	static Image frameTop;
	/**
	 * Height of frameTop, passed by every drawFrame call here as the start row.
	 */
	static int TOP_FRAME_HEIGHT;
	static short elementWidth[] = new short[2], elementHeight[] = new short[2];
	/**
	 * Text ids of the map countries; drawSplash indexes it with the shrine number plus one.
	 */
	static final int[] MAP_COUNTRY_TEXT = { 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115 };

	static String mg_link;
	static boolean mg_exit;
	static boolean mg_menu;

	/**
	 * Language codes; url_lanpacks below is parallel, entry for entry, and currentLangpack indexes
	 * both, with -1 for none chosen.
	 */
	static final String[] lanpacks =
	{ "en", "fr", "it", "de", "es", "pt" };
	static final String[] url_lanpacks =
	{ "C2M-URL-en-GB", "C2M-URL-fr-FR", "C2M-URL-it-IT", "C2M-URL-de-DE", "C2M-URL-es-ES",
			"C2M-URL-pt-PT" };
	/**
	 * Saved as the first byte of the record.
	 */
	static byte currentLangpack = -1;

	/**
	 * Set by the constructor; every static method that touches per-canvas fields goes through it.
	 */
	static SimpleCanvas instance = null;
	static SimpleMidlet midlet_instance = null;

	/**
	 * Seeded from the clock in the constructor and replaced by each rnd() call.
	 */
	static int prevRnd;

	/**
	 * State ids chosen by currentState; paint, run and the pointer handlers switch on them.
	 */
	static final byte STATE_MENU = 0;
	static final byte STATE_GAME = 1;
	static final byte STATE_ISPY = 2;
	static final byte STATE_SHRINE = 3;
	static final byte STATE_DEMO = 4;
	static byte currentState = STATE_MENU;
	/**
	 * Set by pauseApp and showStats to the game or i-spy state they leave for the menu.
	 */
	static byte previousState = STATE_MENU; 
	static boolean paused = false;
	/**
	 * Set by hideNotify and destroyApp and cleared by showNotify; isShown returns its negation,
	 * and the run loop stops sound while it is set.
	 */
	static boolean hide = false;

	static byte gHelpPage = 0;

	
	/* Deafult font descriptors sizes and offsets*/
	final static byte[] FONT_DESCRIPTIOR =
	{ 0, 1, 2, 3 };
	/**
	 * Four descriptor bytes taken in pairs give 4 >> 1 = 2 fonts.
	 */
	final static byte FONT_NUMBER = (byte)(FONT_DESCRIPTIOR.length >> 1);
	final static byte[] FONT_HEIGHT = {16,16};
	final static byte[] FONT_OVERLAY = {0,0};

	/**
	 * While set, the run loop stops sound and skips starting music.
	 */
	boolean midlet_pause = false;
	/**
	 * Set at the end of the constructor, even when loading failed; the run loop repaints only once
	 * it is true.
	 */
	boolean init = false;
	/**
	 * Keeps the run loop going; the loop clears it once menu.m_bCurrentState becomes -1.
	 */
	static boolean work = true;
	
	
	/**
	 * Text table passed to ResourceManager.getStringData with a text id.
	 */
	static String[][] m_Texts = null;

	static final byte [] MAP_OFFSETS ={0,4,9,14,19,24,29,34,39,44,49,54,9};
	/**
	 * Sound ids are indexes into SOUND_NAMES, SOUND_TYPE and gSounds: 0 to 9 are effects, 10 to 12
	 * music tracks.
	 */
	public static final int fxAmuletCharged 		= 0;
	public static final int fxAmuletZap	 			= 1;
	public static final int fxExtraTime 			= 2;
	public static final int fxPowerUpWon 			= 3;
	public static final int fxShardWon 				= 4;
	public static final int fxTileDisappear 		= 5;
	public static final int fxTilesFall 			= 6;
	public static final int fxTilesFlyToAmulet 		= 7;
	public static final int fxTilesReshuffle 		= 8;
	public static final int fxTilesSwap 			= 9;
	public static final int music_menu 	= 10;
	public static final int music_map 	= 11;
	public static final int music_game 	= 12;
	
	/**
	 * Splash page effects, read from splashGameIntroEffect and switched on in drawSplash and
	 * updateSplash.
	 */
	final static byte SPLASH_EFFECT_NONE               = 0; 
	final static byte SPLASH_EFFECT_STATIC_FADE        = 1; 
	final static byte SPLASH_EFFECT_CRYSTAL_LOST       = 2;  
	final static byte SPLASH_EFFECT_CRYSTAL_LOCATIONS  = 3;  
	final static byte SPLASH_EFFECT_GET_AMULET         = 4;	
	final static byte SPLASH_EFFECT_CRYSTAL_GET        = 5; 
	final static byte SPLASH_EFFECT_SHOW_CRYSTAL       = 6; 
	final static byte SPLASH_EFFECT_SHOW_ISPY_BACK     = 7; 
	final static byte SPLASH_EFFECT_SHOW_PROGRESS      = 8;  //gameIntro	
	final static byte SPLASH_EFFECT_AMULET             = 9;	
	final static byte SPLASH_EFFECT_NO_FRAME           = 10;	
	
	/**
	 * Row of EFFECT_ORDER in use: 0 by default, 1 for the crystal-lost page.
	 */
	static byte currentOrder = 0;
	/**
	 * For drawing position p, the entry gives the particle slot, which picks both the image in
	 * splashEffects and the seven-int block in EFFECTS_VELOCITY; each row names the seven slots 0
	 * to 6 once.
	 */
	static byte [][] EFFECT_ORDER = {
		{5, 4, 0, 2, 6,1,3},{5, 4, 0, 2, 6,1,3},
	};
	/**
	 * Start points per target_id row as x, y pairs. Rows 0 and 2 are base-layout values that
	 * initSplash scales. Row 1 is already the canvas centre and is not scaled. Row 3 gets its
	 * first pair from MAP_LEVELS on the progress screen.
	 */
	static int EFFECT[][] = {
		{  195,  352
	        , 113,  401
	        , 58,   354
	        , 185,  412
	        , 136,  347
	        , 96,   276
	        , 247,  397
	        ,247,  397
	        ,247,  397
	        ,247,  397
	        ,247,  397
	        ,247,  397},
		{  CANVAS_W>>1,  CANVAS_H>>1
        ,  CANVAS_W>>1,  CANVAS_H>>1
        ,  CANVAS_W>>1,  CANVAS_H>>1
		,  CANVAS_W>>1,  CANVAS_H>>1
		,  CANVAS_W>>1,  CANVAS_H>>1
		,  CANVAS_W>>1,  CANVAS_H>>1
		,  CANVAS_W>>1,  CANVAS_H>>1
		,  CANVAS_W>>1,  CANVAS_H>>1
		,  CANVAS_W>>1,  CANVAS_H>>1
		,  CANVAS_W>>1,  CANVAS_H>>1
		,  CANVAS_W>>1,  CANVAS_H>>1
  		,  CANVAS_W>>1,  CANVAS_H>>1 },
  		{ 195, -120
  		, 113, -120
  		,  58, -120
  		, 185, -120
  		, 136, -120
  		,  96, -120
  		,  247, -120
  		,  247, -120
  		,  247, -120
  		,  247, -120
  		,  247, -120
  		,  247, -120},
		{  0,  0    
        ,  0,  0    
        ,  0,  0    
        ,  0,  0    
        ,  0,  0    
        ,  0,  0  
        ,  0,  0
		,  0,  0
		,  0,  0
		,  0,  0
		,  0,  0
		,  0,  0},
		
	};
	/**
	 * Keeps the base-to-canvas scaling in initSplash to a single pass, since it rewrites the
	 * arrays in place.
	 */
	static boolean resize = false;	
	/**
	 * End points per target_id row, paired with EFFECT by index; initSplash scales all rows, and
	 * the progress screen then overwrites row 3's first pair with map coordinates.
	 */
	static short [][] EFFECT_TARGETS =
	{
		{ 113,	 -120
        , 195,   -120
        , 185,	 -120
        , 58,	 -120
        , 96,	 -120
        , 247,   -120
        , 136,	 -120
        , 136,	 -120
        , 136,	 -120
        , 136,	 -120
        , 136,	 -120
        , 136,	 -120
         },
        {  67, 	330
        ,  125, 224
        ,  272, 228
        ,  316, 295
        ,  306, 380
        ,  240, 442
        ,  80, 	470
        ,  80, 	470
        ,  80, 	470
        ,  80, 	470
        ,  80, 	470
        ,  80, 	470
         },
        {  195,  352
        ,  113,  401
        ,  58,   354
        ,  185,  412
        ,  136,  347
        ,  96,   271
        ,  247,  397
        ,  247,  397
        ,  247,  397
        ,  247,  397
        ,  247,  397
        ,  247,  397},
	    {  0,  0    
        ,  0,  0    
        ,  0,  0    
        ,  0,  0    
        ,  0,  0    
        ,  0,  0
        ,  0,  0 
		,  0,  0
		,  0,  0
		,  0,  0
		,  0,  0
		,  0,  0},
	};
	
	//////////////////////////////////////
	
	//HINTS PROPERTIES
			
	static boolean showHint = false;
	/**
	 * Time the hint appeared; pointerPressed ignores dismissing taps within 500 ms of it.
	 */
	static long hintTime = 0;
	/**
	 * Text ids for splash pages, indexed as [splashTextIndex][splashId].
	 */
	final int[][] INTRO_TEXT = {
	{6,7},
	{12,13},
	{14,15},
	{16,17},	
	{18,19},	
	
	{20,21},		
	{22,23},	
	{24,25},	
	{26,27},	
	{28,29},		
	
	{30,31},	
	{32,33},	
	{34,35}
	
	};
	final int[] HINT_TEXT = {};		
	/**
	 * Current hint box size, recomputed by initHint and clamped to at least two border tiles each
	 * way.
	 */
	static short hintWidth = 230, hintHeight = 160;
	/**
	 * Index into hintBorder, elementWidth and elementHeight for the open hint.
	 */
	static byte currentHintFrame = 1;
	/**
	 * Height the wrapped hint text needs, (lines + 1) times one and a half font heights; drawHint
	 * scrolls when it exceeds hintHeight.
	 */
	static int hintTextHeight;
	
	/**
	 * Set by pauseApp so the next tick restarts the clock and skips its update, instead of seeing
	 * the whole pause as elapsed time.
	 */
	static boolean update_timer = false;
		
	/**
	 * Image paths per splash sequence (splashPrefixId), one per page (splashId); paths containing
	 * "background.png" reuse m_Back[0] instead of loading.
	 */
	static String[][] splashData =       {{"/365_logo.png"},{"/background.png"},{ "/ispy_0.png","/pergament.png"}			     
		                                	,{"/pergament.png","/altar.png"},{"/background.png"},
		                                 };
	/**
	 * Effect of each page, indexed like splashData.
	 */
	final static byte[][] splashGameIntroEffect =  {{SPLASH_EFFECT_NO_FRAME},{SPLASH_EFFECT_NONE},{SPLASH_EFFECT_SHOW_ISPY_BACK,SPLASH_EFFECT_SHOW_CRYSTAL},{SPLASH_EFFECT_SHOW_CRYSTAL,SPLASH_EFFECT_CRYSTAL_GET},
		                                 {SPLASH_EFFECT_SHOW_PROGRESS}
		                                 };
	/**
	 * Page durations in milliseconds, indexed like splashData; the last sequence's huge value
	 * keeps the progress screen up until its button is pressed.
	 */
	final static int[][] splashDataTime =  {{3000},{20000,20000,20000,20000,20000,20000},{10000,10000},{5000,5000},{10000000}};
	static Image splash = null;
	/**
	 * Map strip tiled above the top image on the progress screen, loaded in updateSplash.
	 */
	static Image mapImage = null;
	/**
	 * False until updateSplash has loaded the current page; drawSplash draws only the background
	 * until then.
	 */
	static boolean splashInit = false;
	
	/**
	 * Top of the progress screen's start button, recomputed in drawSplash as AppHeight minus two
	 * button heights and hit-tested in pointerPressed.
	 */
	static short PROGRESS_OFFSET = 530;
	
	/**
	 * Seven particle or overlay images; single-image effects use slot 0 only.
	 */
	static Image[] splashEffects = new Image[7];
	static boolean showSplash = false;
	/**
	 * Sequence row chosen by initSplash; 0 cannot be skipped by tapping, and 1 sets the menu
	 * music.
	 */
	static byte splashPrefixId = -1;	
	/**
	 * Index of the next page to load; updateSplash advances it after loading a page.
	 */
	static byte splashId = 0;
	/**
	 * Extra value from initSplash: the number in the i-spy image name, the crystal image number,
	 * or the count of crystals already placed.
	 */
	static byte splashEffectId = -1;	
	
	
	/**
	 * Milliseconds into the current page and its length; the page ends once splashTime reaches
	 * splashTimeMax.
	 */
	static int splashTime = 0;
	static int splashTimeMax = 0;
	
	/**
	 * Current page's effect, copied from splashGameIntroEffect when the page loads.
	 */
	static byte splashEffect = SPLASH_EFFECT_NO_FRAME;
	static boolean splashSound = false;
	static int splashSoundid = -1;
	/**
	 * Milliseconds until the page sound plays; counts down by gametime and fires once it goes
	 * negative.
	 */
	static int splashSounddelay = -1;
	/**
	 * Time of the last accepted skip; further skips within 1000 ms are ignored.
	 */
	static long splashLastPress = 0;
	
	//field data
	static boolean g_newGame = true; //if starting new game - > not contunie
	
	/**
	 * Saved progress copied from the game objects by updateData and restored by LoadData.
	 */
	static int g_points = 0;
	static byte g_ispy = 0;
	static byte g_lives = 3;
	static byte g_bomb =  0;
	static byte g_light =  0;
	static byte g_swap =  0;
	static byte g_hourglass =  0;
	static int g_amuletEnergy = 0;
	static byte g_location = 0;//zodiacs id
	static byte g_cycle = 0;//number how many time we go around the world
	/**
	 * Board contents as a row-major 10x10 grid; updateData fills index y*10 + x.
	 */
	static byte[] g_level = null;
	static byte[] g_levelState = null;	
	/**
	 * Element count written before both board arrays; LoadData sizes them from it.
	 */
	static short g_level_size = 0;//m*n size
		
	//isp data
	static byte ispy_location = 0;

	
	static boolean g_skipintro = false;
	static boolean g_skiphints = false;	
	static boolean g_enablesound =true;
	
	//hints
	static boolean g_hints[] = new boolean[20]; // access hints initiations
	static boolean g_hints_update = true;
	/**
	 * Completion flags of the twelve i-spy levels.
	 */
	static boolean[] g_ispylevel = new boolean[12];
		
	/**
	 * Sound option stored with the progress, mirrored in menu.menuLayouts[4][0][1].
	 */
	static byte g_soundtype = 1;
	static int g_soundid = -1;
	final static byte[] g_soundtypes =
	{ 0, 1, };
	
	static boolean godMode = false;
	/**
	 * When set, LoadData replaces the saved location with 50.
	 */
	static boolean jesusMode = false;
	/**
	 * Chooses which of two sound ids the progress screen queues.
	 */
	static boolean newLocation = false;

	/**
	 * When set, paint draws the frame over whatever screen is shown.
	 */
	static boolean g_drawFrame = false;
	/**
	 * Frame pieces as used by drawFrame: 0 and 1 top corners, 2 top edge, 3 and 4 left and right
	 * edges, 5 bottom-left, 6 bottom edge, 7 bottom-right.
	 */
	static Image[] g_frame = new Image[8];

	/**
	 * 0 is the background, 1 the splash image, 2 and 3 share 0; loadingUpdate later sets 1 to 0,
	 * which changes the loading screen layout.
	 */
	static Image[] m_Back = new Image[4];

	/**
	 * Progress of the loading bar, 0 to loadingStepMax.
	 */
	static byte loadingStep = 0;
	static byte loadingStepMax = 0;
	/**
	 * While set, paint shows only the loading bar and pointer presses are not passed to the
	 * states.
	 */
	static boolean loadingProcess = false;
	static int  LOADING_TEXT_Y = 580;
	static boolean resize_loadingbar = false;

	/**
	 * Maps sound ids to the indexes given to Boxal; loadSounds fills it.
	 */
	public static int gSounds[] = new int[SOUND_MAX];

	/**
	 * Set during paint; the run loop skips repaint requests while it is set, and its catch clears
	 * it.
	 */
	static boolean paint=false;
	static int lasts_id =-1;
	static int lastm_id =-1;

	/**
	 * Resource paths, one per sound id.
	 */
	public static final String[] SOUND_NAMES = 
	{
		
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
		"/music_game.mp3"
		
	};
	/**
	 * True for the ten effects, false for the three music tracks; passed to Boxal.initSound with
	 * the names.
	 */
	public static final boolean[] SOUND_TYPE = 
	{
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
		false};

	int error_offset = 0;
	/**
	 * One object per state, each with its own update, draw and touch handlers, chosen by
	 * currentState.
	 */
	GameField field = new GameField();
	GameISpy ispy = new GameISpy();
	GameMenu menu = new GameMenu();
	Shrine shrine = new Shrine();
	/**
	 * Pulse flag: updateSplash sets it when update_effect_time passes update_effect_time_max -
	 * update_effect_offset, and drawSplash clears it after one shaken frame.
	 */
	boolean update_effect = false;
	short update_effect_time = 0;
	short update_effect_time_max = 100;
	/**
	 * Grows by half on each pulse, so the interval shrinks: with max 1500 and offset 10, pulses
	 * come after 1490, 1485 and 1478 ms, and so on; the offset is capped at the maximum.
	 */
	short update_effect_offset = 0;
	/**
	 * Number of particles, set to 7 for each page.
	 */
	byte partices_count = 0;
	/**
	 * 59 rows of three shorts from /levels_map.bin; columns 1 and 2 are the x and y of a map
	 * point.
	 */
	short[][] MAP_LEVELS = new short[MAX_LEVELS][3];
	/**
	 * Row of EFFECT and EFFECT_TARGETS the particles use; -1 turns particles off.
	 */
	byte target_id = -1;
	/**
	 * Per-particle arrival flags; updateSplash sets them when a particle reaches its target, and
	 * isProgressFinished reads slot 0.
	 */
	boolean[] EFFECTS_TARGET_COMPLETE = new boolean[12];
	// per particle: delay, y, y speed, y acceleration, x, x speed, x acceleration (16.16 fixed point)
	int[] EFFECTS_VELOCITY = new int[49];
	/**
	 * Off-screen image of CANVAS_W by AppHeight, created on the first paint and copied to the
	 * screen at the end of every paint.
	 */
	Image backbuffer = null;
	Graphics graphics = null;
	/**
	 * paint and run store the last exception's text in error, prefixed with step.
	 */
	String error = "", step = "";

	/**
	 * Builds the sound tables and gives them to Boxal.
	 */
	static void loadSounds()
	{
		byte indexesOfSounds[] =
			{
				0, 
				1, 
				2, 
				3, 
				4, 
				5, 
				6, 
				7, 
				8, 
				9,
				10,
				11,
				12
			};
		String gSoundReal[] = new String[indexesOfSounds.length];
		boolean gSoundTypeReal[] = new boolean[indexesOfSounds.length];

		// A slot gets a file only when its mapped index equals its position; with this identity
		// table, every one does and gSounds[d] becomes d.
		for (int d = 0; d < indexesOfSounds.length; d++)
		{
			gSounds[d] = indexesOfSounds[d];
			if (indexesOfSounds[d] == d)
			{
				gSoundReal[d] = SOUND_NAMES[d];
				gSoundTypeReal[d] = SOUND_TYPE[d];
			}
		}
		
		Boxal.initSound(gSoundReal,gSoundTypeReal);
	}
	
	/**
	 * Draws the frame border over the screen from row ystart down to AppHeight.
	 */
	static void drawFrame(Graphics g, int ystart)
	{
		// Outside the i-spy backdrop page the frame starts at the top, so frameTop is drawn only
		// while ystart keeps the TOP_FRAME_HEIGHT the callers pass.
		if (splashEffect != SPLASH_EFFECT_SHOW_ISPY_BACK)
			ystart = 0;
		if (ystart == TOP_FRAME_HEIGHT)
		{
			g.drawImage(frameTop, 0, 0, 0);
		}

		// Edges are tiled first inside clips that leave out the corners, and the corners are drawn
		// last over them; anchor 36 is BOTTOM|LEFT (32+4) and 40 is BOTTOM|RIGHT (32+8).
		if (g_frame[7] != null)
		{
			// The clip keeps the top and bottom edge tiles between the left and right corner
			// widths.
			g.setClip(g_frame[0].getWidth(), ystart, CANVAS_W - (g_frame[0].getWidth() << 1), AppHeight);
			for (int k = 0; k < CANVAS_W; k = k + g_frame[2].getWidth())
			{
				g.drawImage(g_frame[2], k, ystart, 0);
				g.drawImage(g_frame[6], k, AppHeight, 36);//bottom
			}

			// Keeps the side tiles between the top corner height and the bottom edge height.
			g.setClip(0, g_frame[0].getHeight(), CANVAS_W, AppHeight
					- g_frame[0].getHeight() - g_frame[6].getHeight());
			for (int kk = ystart; kk < AppHeight; kk = kk + g_frame[3].getHeight())
			{
				g.drawImage(g_frame[3], 0, kk, 0);
				g.drawImage(g_frame[4], CANVAS_W, kk, Graphics.TOP | Graphics.RIGHT);
			}

			g.setClip(0, 0, CANVAS_W, AppHeight);
			g.drawImage(g_frame[0], 0, ystart, 0);
			g.drawImage(g_frame[1], CANVAS_W, ystart, Graphics.TOP | Graphics.RIGHT);
			g.drawImage(g_frame[5], 0, AppHeight, 36);//bottom left
			g.drawImage(g_frame[7], CANVAS_W, AppHeight, 40);//bottom right		
		}

	}

	/**
	 * Wraps the text to width and multiplies the line count by the font height, e.g. three lines
	 * of a 16 px font give 48; any exception gives 0.
	 */
	static int getTextHeight(int text_ID,int width,int font)
	{
		int height = 0;
		try
		{
			height = FontManager.getInstance(0).wrapText(font,
						ResourceManager.getStringData(text_ID, m_Texts),
							width).size()*FontManager.getInstance(0).getFontHeight(font);
		}
		catch(Exception e)		
		{
			height = 0;
		}
		return height;
	}	
	/**
	 * Opens a hint box unless hints are switched off, though a non-zero id shows it anyway; the
	 * height argument is ignored and recomputed from the text.
	 */
	static void initHint(short width,short height, short text_ID,int time_ms,byte id)
	{
		if(g_skiphints ==false || id !=0)
		{
			currentHintFrame = id;			
			try
			{
				// The box may grow to 80 percent of the screen height, e.g. 480 on a 600-pixel
				// screen.
				height = (short)(AppHeight*80/100);
				splashText = FontManager.getInstance(0).wrapText(0,ResourceManager.getStringData(text_ID, m_Texts),width-elementWidth[currentHintFrame]);  
				// Four lines at a 16 px font give (4 + 1) * (16 + 8) = 120, so the box height is
				// min(120, 480) = 120.
				hintTextHeight = (splashText.size()+1) * (FontManager.getInstance(0).getFontHeight(0)+(FontManager.getInstance(0).getFontHeight(0)>>1));
				height = (short)Math.min(hintTextHeight,height);
			}
			catch(Exception e)
			{
				System.out.println("dupa");
			}
			// A box smaller than two border tiles is widened to that, so the corner tiles never
			// overlap.
			hintHeight = height<(elementHeight[currentHintFrame] << 1) ? (short)(elementHeight[currentHintFrame] << 1):height; 
			hintWidth = width<(elementWidth[currentHintFrame] << 1) ? (short)(elementWidth[currentHintFrame] << 1):width; 
			
			
			try{					
					// The text is wrapped again here to set the scroll values that drawHint and
					// the run loop use.
					splashTimeMax = time_ms;					
					splashText = FontManager.getInstance(0).wrapText(0,ResourceManager.getStringData(text_ID, m_Texts),width-elementWidth[currentHintFrame]);
					splashTextHeight = (short)(height+(splashText.size()+1) * FontManager.getInstance(0).getFontHeight(0));					
					// The offset crosses the whole scroll height in time_ms; a zero time throws,
					// and the empty catch leaves the speed and offset unchanged.
					splashTextScrollSpeed = (splashTextHeight<<16) / splashTimeMax;					
					// Scrolling starts one line below the start row.
					splashTextScrollOffset = -FontManager.getInstance(0).getFontHeight(0)<<16;					
			}catch(Exception e)
			{
				
			}	
			// The run loop reads showHint to freeze game time and to scroll the text;
			// pointerPressed clears it.
			showHint = true;			
			hintTime = System.currentTimeMillis();
		}

	}	
	/**
	 * Starts a loading phase of max steps; loadingUpdate advances it and ends it.
	 */
	static void initLoading(byte max)
	{	
		loadingStep = 0;
		loadingStepMax = max;
		loadingProcess = true;
		// Sound is stopped for the whole load; loadingUpdate stops it again at each step.
		stopAll();				
	}
	
	/**
	 * Draws the background, an optional loading text and the two-layer bar.
	 */
	static void drawLoading(Graphics g)
	{	
		GameMenu.fillBackground2(g, (byte) 0);	
		// By default the bar sits centred half its height above the bottom edge.
		LOADING_TEXT_Y = AppHeight-(loadingbar.getHeight()>>1); 
		try 
		{
			// After the first loading finishes, m_Back[1] equals m_Back[0]; later loadings show
			// the text at mid-screen, scaled from row 320 of the base height, with the bar one
			// line below.
			if(m_Back[1] == m_Back[0])
			{
				LOADING_TEXT_Y = (AppHeight*320/CANVAS_H_BASE);
				FontManager.instance.drawString(g, 0, ResourceManager.getStringData(45, m_Texts), (CANVAS_W>>1), (LOADING_TEXT_Y),
						Graphics.BOTTOM | Graphics.HCENTER);
				LOADING_TEXT_Y +=FontManager.instance.getFontHeight(0);
			}

			// Anchor 3 is HCENTER|VCENTER, so the lower half, the empty track, is centred on the
			// row.
			g.drawRegion(loadingbar, 0,loadingbar.getHeight()>>1, loadingbar.getWidth(),loadingbar.getHeight()>>1,0, (CANVAS_W>>1), LOADING_TEXT_Y, 3);
			// The fill width is proportional, e.g. a 400 px bar at step 3 of 8 shows 150 px; a
			// zero maximum throws and is reported.
			g.setClip((CANVAS_W>>1)-(loadingbar.getWidth()>>1), LOADING_TEXT_Y-(loadingbar.getHeight()>>2), loadingbar.getWidth()*loadingStep/loadingStepMax,loadingbar.getHeight()>>1);
			g.drawRegion(loadingbar, 0,0, loadingbar.getWidth(),loadingbar.getHeight()>>1,0, (CANVAS_W>>1), LOADING_TEXT_Y, 3);
			g.setClip(0, 0, CANVAS_W, AppHeight);
		}
		
		catch(Exception e)
		{
			ErrorReporter.report(e);
		}
	}	
	
	/**
	 * Advances the bar by one step, or ends loading when the last step is already shown, so a
	 * phase of max steps needs max + 1 calls.
	 */
	static void loadingUpdate()
	{
			stopAll();
			// The sleep keeps the full bar on screen for half a second before the state's own
			// screen replaces it.
			if(loadingStep == loadingStepMax)
			{
				instance.repaint();
				// From here on drawLoading sees m_Back[1] == m_Back[0] and uses the mid-screen
				// layout.
				try{Thread.sleep(500);}catch(Exception e){};
				m_Back[1] =  m_Back[0];		
				loadingProcess = false;
			}else
			{
				// Steps up by one without passing the maximum: with max 3, the steps go 0 to 1, 1
				// to 2, then 2 to 3.
				loadingStep = loadingStep+1< loadingStepMax ? ++loadingStep :loadingStepMax;
			}
			
			instance.repaint();
			
		}	
	
	/**
	 * With no particles in use it reports done; otherwise particle 0's arrival flag decides, which
	 * the progress screen uses to show its start button.
	 */
	static boolean isProgressFinished()
	{
		return instance.target_id>-1 ? instance.EFFECTS_TARGET_COMPLETE[0]:true;
	}
	
	static void updateMedia()
	{
		
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				while (work)
				{
				}
			}
		});
		
		t.start();
	}

	/**
	 * Loads a splash page image; a path containing "background.png" reuses the loaded background,
	 * and a failed load gives null.
	 */
	static Image createSplashDataImage(String data)
	{
		Image tempImage = null;
		try
		{
			if(data.indexOf("background.png")>=0)
			{
				tempImage =  m_Back[0];
			}else
			{
				tempImage = Image.createImage(data);
			}
		} catch (Exception e)
		{
			tempImage = null;
		}
		
		return tempImage;
	}

	/**
	 * Draws the current splash page: its image, effect overlays, moving particles, scrolling text
	 * and frame.
	 */
	static void drawSplash(Graphics g)
	{
		
		//BACKGROUND
		if(splashEffect == SPLASH_EFFECT_NO_FRAME)
		{
			// Only the frameless page clears to white; the other pages rely on their image to
			// cover the screen.
			g.setColor(0xffffff);//white
			g.fillRect(0, 0, CANVAS_W, AppHeight);
		}
		// Until updateSplash loads the page, only that white clear is drawn.
		if(splashInit == false)
			return;

		byte add_x = 0;
		byte add_y = 0;
		// The amulet page shakes: one frame after each pulse gets a small random offset from
		// rnd(5) - 2, then the flag is cleared.
		if(splashEffect == SPLASH_EFFECT_GET_AMULET && instance.update_effect)
		{
			add_x = (byte)(rnd(5)-2);
			add_y = (byte)(rnd(5)-2);
			instance.update_effect = false;
		}
		int x = add_x;
		// The i-spy backdrop is pushed down by half of the top frame image.
		if(splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK)
		{
			add_y = (byte)(frameTop.getHeight()>>1);
		}
		
		// On the amulet page the image stops in the last fifth, e.g. after 4000 ms of 5000; the
		// overlay below starts 100 ms earlier, so the two overlap.
		if(splashEffect != SPLASH_EFFECT_GET_AMULET || splashTime <= splashTimeMax-(splashTimeMax/5))
		{
			if(splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL)
			{
				short stepX =(short)SimpleCanvas.splash.getWidth(); 
				short stepY =(short)SimpleCanvas.splash.getHeight(); 
				// Tiles needed across and down, plus one to cover the remainder: a 300 px tile
				// gives 1024/300 + 1 = 4 columns.
				byte wxcount =(byte)(CANVAS_W/stepX+1);
				byte wxcount2 =(byte)(AppHeight/stepY+1);
				
				for(int wy = 0;wy < wxcount2;wy ++)
				{
					for(int wx = 0;wx < wxcount;wx ++)
					{
						g.drawImage(SimpleCanvas.splash,wx*stepX , wy*stepY, 0);
					}
				}
			}else if(splashEffect == SPLASH_EFFECT_SHOW_PROGRESS)
			{
				// The map strip is stacked upward, bottom-anchored, from the top of the splash
				// image until it passes the screen top; the splash image is then drawn at the
				// bottom.
				for(int wy = AppHeight-SimpleCanvas.splash.getHeight();wy > 0; wy-= mapImage.getHeight())
				{
					for(int wx = 0;wx < AppWidth;wx +=mapImage.getWidth())
					{
						g.drawImage(mapImage,wx , wy, Graphics.BOTTOM|Graphics.LEFT);
					}
				}				
				g.drawImage(SimpleCanvas.splash , 0, AppHeight, Graphics.BOTTOM|Graphics.LEFT);
				
			}else
			{
				// Other pages centre the image at x 512, half of CANVAS_W, with the shake and
				// backdrop offsets added.
				g.drawImage(SimpleCanvas.splash,512+x, (AppHeight>>1)+add_y, Graphics.VCENTER | Graphics.HCENTER);
			}	
		}
		
		//  fade in 
		if(splashEffect == SPLASH_EFFECT_GET_AMULET &&  splashTime > splashTimeMax-(splashTimeMax/5)-100)
		{
			// Tiles slot 0 over the screen, as the crystal page tiles the splash image.
			short stepX =(short)splashEffects[0].getWidth(); 
			short stepY =(short)splashEffects[0].getHeight(); 
			byte wxcount =(byte)(CANVAS_W/stepX+1);
			byte wxcount2 =(byte)(AppHeight/stepY+1);
			
			for(int wy = 0;wy < wxcount2;wy ++)
			{
				for(int wx = 0;wx < wxcount;wx ++)
				{
					g.drawImage(splashEffects[0],wx*stepX , wy*stepY, 0);
				}
			}
		}
		
		//  background flash out
		if(splashEffect == SPLASH_EFFECT_STATIC_FADE && splashEffects[0]!=null)
		{
			// The static-fade page covers the screen with tiles of its slot 0 image.
			short stepX =(short)splashEffects[0].getWidth(); 
			short stepY =(short)splashEffects[0].getHeight(); 
			byte wxcount =(byte)(CANVAS_W/stepX+1);
			byte wxcount2 =(byte)(AppHeight/stepY+1);
			
			for(int wy = 0;wy < wxcount2;wy ++)
			{
				for(int wx = 0;wx < wxcount;wx ++)
				{
					g.drawImage(splashEffects[0],wx*stepX , wy*stepY, 0);
				}
			}
		}	
		//  static logo
		if((splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL  || splashEffect == SPLASH_EFFECT_AMULET) && splashEffects[0]!=null)
		{					
			// The crystal and amulet pages draw slot 0 once, centred.
			g.drawImage(splashEffects[0],512,(AppHeight>>1),Graphics.HCENTER|Graphics.VCENTER);
		}
		//  progress logo
		if(SPLASH_EFFECT_SHOW_PROGRESS == splashEffect)
		{	
			// Widths count eighths of the image width.
			byte addonCount = (byte)instance.MAP_LEVELS.length;
			byte iAmuletWidth = (byte)(splashEffects[2].getWidth()>>3);
			byte iAmuletHeight = (byte)splashEffects[2].getHeight();
			byte iShardWidth = (byte)(splashEffects[1].getWidth()>>3);
			byte iShardHeight = (byte)splashEffects[1].getHeight();
			String text =null;		
			
			// Button count from the shrine number.
			int btncount = instance.field.getShrineNum()+1;
			// Recomputed on each frame, so the tap test in pointerPressed follows the screen
			// height.
			PROGRESS_OFFSET = (short)(AppHeight-SimpleMidlet.BUTTON_HEIGHT*2);
			try
			{
				
				// Title is the country name plus "sub-level/levels"; an index past
				// MAP_COUNTRY_TEXT throws and falls back to the first country with "1/3", then to
				// "NOTHING".
				text = ResourceManager.getStringData(MAP_COUNTRY_TEXT[0+instance.field.getShrineNum()+1], m_Texts)+" "+(instance.field.getShrineSubLevel()+1)+"/"+instance.field.getShrineLevels();
			}
			catch(Exception e)
			{
				try
				{
					text = ResourceManager.getStringData(MAP_COUNTRY_TEXT[0], m_Texts)+" 1/3";
				}
				catch(Exception o)
				{
					text=  "NOTHING";
				}
			}
			try
			{
				// Title drawn centred at a sixth of the screen height; the button caption is text
				// 162, or "Start" if the lookup fails.
				GameMenu.drawText(g,CANVAS_W>>1,AppHeight/6,text, 0, Graphics.BOTTOM | Graphics.HCENTER, true, 972, FontManager.instance.getFontHeight(0)>>1);			
				text = ResourceManager.getStringData(162, m_Texts);	
			}
			catch(Exception e)
			{
				ErrorReporter.report(e);
				text = "Start";
			}
		
			// The button appears only once particle 0 has arrived, and is drawn pressed while
			// selectedProgress counts down.
			if(isProgressFinished())  
			{
				// Spans x 170 to 852 (170 + 682), the same range pointerPressed tests.
				GameMenu.drawButton(g, 170, PROGRESS_OFFSET, 682, SimpleMidlet.BUTTON_HEIGHT, selectedProgress>0?true:false, m_ButtonImage, m_ButtonElementWidth, m_ButtonElementHeight, true, text, true);
			}
		}
			
		//  particles for shard
		if(instance.target_id >-1)
		{			
			// On the progress screen particle rows are shifted down to the top of the bottom
			// image, where the map strip ends.
			int yy = 0;
			if(SPLASH_EFFECT_SHOW_PROGRESS == splashEffect)
			{
				yy = AppHeight-SimpleCanvas.splash.getHeight();
			}
			// p only sets the drawing order; the slot from EFFECT_ORDER picks both the image and
			// the position block.
			int particlecount = instance.partices_count;
			for(int p=0;p< particlecount;p++)
			{
				// Slots without an image are skipped, and on the crystal-locations page a particle
				// appears only after its delay has run out.
				if(splashEffects[EFFECT_ORDER[currentOrder][p]]!=null 
					&&(instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][p]*7]<= 0	||splashEffect != SPLASH_EFFECT_CRYSTAL_LOCATIONS))			
				{
					// The progress screen draws only the slot showing the slot 0 marker image; the
					// other slots are left out.
					if(SimpleCanvas.SPLASH_EFFECT_SHOW_PROGRESS == splashEffect &&splashEffects[EFFECT_ORDER[currentOrder][p]]!=splashEffects[0])
					{
						
					}else
					{
						boolean draw = true;
						// Once the marker has arrived it blinks, hidden for the first 100 ms of
						// each 600 ms.
						if(SimpleCanvas.SPLASH_EFFECT_SHOW_PROGRESS == splashEffect && SimpleCanvas.isProgressFinished()&& System.currentTimeMillis()%600 <= 100)
							draw=false;
						
						// Positions are 16.16 fixed point, so shifting right by 16 gives pixels: x
						// from offset 4, y from offset 1 of the block.
						if(draw)
							g.drawImage(splashEffects[EFFECT_ORDER[currentOrder][p]], (instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][p]*7+4]>>16), (instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][p]*7+1]>>16)+yy, Graphics.VCENTER | Graphics.HCENTER);
					}
				}
			
			}
			
		}
		// Text shows only in the lower 90 percent: on a 600 px screen, clip row 60 with height
		// 540.
		int maxY = (AppHeight*90)/100;
		g.setClip(0, AppHeight-maxY, CANVAS_W, maxY);
		if(splashText!=null)
		{
			// The text rises as the scroll offset grows; text that fits within 90 percent is
			// pinned so its last line ends near the bottom.
			int yText = AppHeight-(splashTextScrollOffset>>16);
			if(splashTextHeight <= (AppHeight*90)/100)
			{
				yText = AppHeight-splashTextHeight;
			}
			
			for(int k=0;k<splashText.size();k++)
			{				
				FontManager.getInstance(0).drawString(g, 0, (String)splashText.elementAt(k), CANVAS_W>>1, yText, Graphics.BOTTOM | Graphics.HCENTER);
				yText = FontManager.getInstance(0).getFontHeight(0)+yText;
			}
		}
		// The full clip is restored before the frame, so later drawing is not cut.
		g.setClip(0, 0, CANVAS_W, AppHeight);
		//FRAMES
		if(SPLASH_EFFECT_NO_FRAME != splashEffect)
			drawFrame(g,TOP_FRAME_HEIGHT);
		
	}
	
	/**
	 * Queues splash sequence i with text row j and extra value effect; nothing loads here.
	 */
	static void initSplash(byte i,byte j, byte effect)
	{		
		splashId = 0;
		splashPrefixId = i;
		showSplash = true;
		// Time and its maximum are both 0, so the first updateSplash call fails the splashTime <
		// splashTimeMax test and loads page 0.
		splashInit =	false;
		splashTime = 0;
		splashTimeMax = 0;
		splashText = null;				
		splashTextIndex = j;
		// The extra value picks the i-spy image and crystal images, or how many crystals start
		// placed.
		splashEffectId = effect;	
		splashSound = false;
		splashSoundid = -1;
		splashSounddelay = -1;
		
		
		// Scales the first seven points of each row, indexes 0 to 13, one per particle, from the
		// 360x640 base to the canvas. EFFECT rows other than 1 get 10 added to y first. EFFECT[0]
		// (195, 352) becomes (554, 339) when AppHeight is 600.
		if(resize == false)
		{
			System.out.println("resize");
			for(int k=0;k<EFFECT.length;k++){
				for(int j1=0;j1<12+2;j1+=2){
					EFFECT_TARGETS[k][j1] = (short)((EFFECT_TARGETS[k][j1]*CANVAS_W)/CANVAS_W_BASE);
					EFFECT_TARGETS[k][j1+1] = (short)((EFFECT_TARGETS[k][j1+1]*AppHeight)/CANVAS_H_BASE);	
					if(k!=1)
					{
						EFFECT[k][j1+1] = (short)(EFFECT[k][j1+1]+10);
						EFFECT[k][j1] = (short)((EFFECT[k][j1]*CANVAS_W)/CANVAS_W_BASE);
						EFFECT[k][j1+1] = (short)((EFFECT[k][j1+1]*AppHeight)/CANVAS_H_BASE);
					}
				}	
			}			
			resize = true;
		}
	}		
	
	/**
	 * Advances the running page by gametime milliseconds, or loads the next page once the current
	 * one has ended.
	 */
	static void updateSplash(long gametime) throws MediaException
    {
		// Sequence 1 asks for menu music and the progress screen for map music; setMusic only
		// records the id for the run loop.
		if(splashPrefixId==1)
		{	
			setMusic(music_menu, true);
		}		
		
		if(SPLASH_EFFECT_SHOW_PROGRESS == splashEffect )
		{
			setMusic(music_map, true);
			// count down the button press before leaving the progress screen
			if(selectedProgress>0)
			{
				// When the count reaches zero the page is forced over, so the next tick loads the
				// following page or ends the sequence.
				selectedProgress--;
				if(selectedProgress<=0)
				{
					splashInit     =	false;
					splashTime     = splashTimeMax+1;
					splashLastPress = System.currentTimeMillis();	
				}
			}
		}
		// While the page is running, particles, pulse timer, text scroll and delayed sound
		// advance.
		if(SimpleCanvas.splash!=null && splashTime<splashTimeMax)
		{
					if(SimpleCanvas.instance.target_id >-1)
					{					
						
	//////////////PARTICLE MOTION
						int particlecount = instance.partices_count;
						// On the crystal-get page only the first splashEffectId + 1 particles
						// move; the others stay where they were placed.
						if(splashEffect == SPLASH_EFFECT_CRYSTAL_GET)
						{
							particlecount = splashEffectId+1;
						}
						// Walks the seven-int blocks in order: delay, y, y speed, y acceleration,
						// x, x speed, x acceleration.
						int index = 0;
						for(int p=0;p< particlecount;p++)
						{
							// A particle moves only after its delay has counted down to zero;
							// until then the else branch subtracts gametime and skips the other
							// six ints.
							if(SimpleCanvas.instance.EFFECTS_VELOCITY[index]<= 0)
							{
								index++;
								//Y motion
								SimpleCanvas.instance.EFFECTS_VELOCITY[index] += SimpleCanvas.instance.EFFECTS_VELOCITY[index+1];
								// Position is moved by the old speed, then the speed grows by
								// acceleration times elapsed ms. A 400 px drop over 5000 ms gives
								// an acceleration of (400 << 16) / 5000 = 5242, so a 10 ms tick
								// adds 52420 to the speed.
								SimpleCanvas.instance.EFFECTS_VELOCITY[index+1] += SimpleCanvas.instance.EFFECTS_VELOCITY[index+2]*gametime;
								index+=3;
								// The sign of the acceleration gives the direction of travel, and
								// the position is clamped so it never passes the target; with zero
								// acceleration nothing moves or clamps.
								if(SimpleCanvas.instance.EFFECTS_VELOCITY[index-1] <0)
								{
									SimpleCanvas.instance.EFFECTS_VELOCITY[index-3] = SimpleCanvas.instance.EFFECTS_VELOCITY[index-3] <(EFFECT_TARGETS[SimpleCanvas.instance.target_id][p*2+1]<<16)? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][p*2+1]<<16):SimpleCanvas.instance.EFFECTS_VELOCITY[index-3];
									 
								}
								else if(SimpleCanvas.instance.EFFECTS_VELOCITY[index-1] >0)
								{
									SimpleCanvas.instance.EFFECTS_VELOCITY[index-3] = SimpleCanvas.instance.EFFECTS_VELOCITY[index-3] >(EFFECT_TARGETS[SimpleCanvas.instance.target_id][p*2+1]<<16)? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][p*2+1]<<16):SimpleCanvas.instance.EFFECTS_VELOCITY[index-3];
								}
								
								//X motion
								SimpleCanvas.instance.EFFECTS_VELOCITY[index] += SimpleCanvas.instance.EFFECTS_VELOCITY[index+1];
								SimpleCanvas.instance.EFFECTS_VELOCITY[index+1] += SimpleCanvas.instance.EFFECTS_VELOCITY[index+2]*gametime;
								index+=3;
								if(SimpleCanvas.instance.EFFECTS_VELOCITY[index-1] <0)
								{
									SimpleCanvas.instance.EFFECTS_VELOCITY[index-3] = SimpleCanvas.instance.EFFECTS_VELOCITY[index-3] <(EFFECT_TARGETS[SimpleCanvas.instance.target_id][p*2]<<16)? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][p*2]<<16):SimpleCanvas.instance.EFFECTS_VELOCITY[index-3];
									 
								}
								else if(SimpleCanvas.instance.EFFECTS_VELOCITY[index-1] >0)
								{
									SimpleCanvas.instance.EFFECTS_VELOCITY[index-3] = SimpleCanvas.instance.EFFECTS_VELOCITY[index-3] >(EFFECT_TARGETS[SimpleCanvas.instance.target_id][p*2]<<16)? (EFFECT_TARGETS[SimpleCanvas.instance.target_id][p*2]<<16):SimpleCanvas.instance.EFFECTS_VELOCITY[index-3];
								}								
								
								// A particle counts as arrived only when both coordinates equal
								// the target exactly, which the clamps guarantee once it gets
								// there.
								if(SimpleCanvas.instance.EFFECTS_VELOCITY[index-3]==(EFFECT_TARGETS[SimpleCanvas.instance.target_id][p*2]<<16) && SimpleCanvas.instance.EFFECTS_VELOCITY[index-6]==(EFFECT_TARGETS[SimpleCanvas.instance.target_id][p*2+1]<<16))
       							{
       								instance.EFFECTS_TARGET_COMPLETE[p] = true;
       							}
							}
							else
							{
								SimpleCanvas.instance.EFFECTS_VELOCITY[index++]-= gametime;
								index+=6;
							}							
						}
					}			
					// The pulse timer below runs on the same elapsed time as the page.
					splashTime+=gametime;
					instance.update_effect_time+=gametime;
					//EFFECT UPDATE
		    		if(instance.update_effect_time>instance.update_effect_time_max-instance.update_effect_offset)
					{
		    			instance.update_effect = true;
						// The excess over the interval is kept, so pulses keep their spacing when
						// ticks are uneven.
						instance.update_effect_time-=instance.update_effect_time_max-instance.update_effect_offset;
						instance.update_effect_offset+=instance.update_effect_offset/2;
						instance.update_effect_offset = instance.update_effect_offset < instance.update_effect_time_max ? instance.update_effect_offset:instance.update_effect_time_max;
					}
					// Text rises by speed times elapsed ms.
					splashTextScrollOffset+=splashTextScrollSpeed*gametime;
					//SOUND
					if(splashSound)
					{
						// A zero delay still waits one tick, since only a negative value fires;
						// the sound plays once per page.
						if(splashSounddelay<0)
						{
							playSound(splashSoundid);
							playMusic(5<<16);
							splashSound =false;
						}else
						{
							splashSounddelay-=gametime;
						}
					}
		}else
		{
			    // Loads the next page; an index past the end of any per-sequence array throws, and
			    // the catch ends the splash, which is how a sequence finishes.
			    try
			    {
			    	System.out.println("splash init :"+splashTextIndex +" splashId="+splashId );
					splashInit =	false;
					splashTime = 0;
					// The page length comes from splashDataTime before anything else.
					splashTimeMax = splashDataTime[splashPrefixId][splashId];					
					if(splashTextIndex>-1)
					{
						// Text is wrapped to the canvas width minus two frame side tiles.
						splashText = FontManager.getInstance(0).wrapText(0,ResourceManager.getStringData(SimpleCanvas.instance.INTRO_TEXT[splashTextIndex][splashId], m_Texts),CANVAS_W-(g_frame[3].getWidth()<<1));
					}
					else
					{
						splashText =null;
					}
					if(splashText!=null)
					{
						splashTextHeight = (short)((splashText.size()+1)*FontManager.getInstance(0).getFontHeight(0));
						// The text height scrolls past in exactly the page length: 5 lines of a 16
						// px font are 96 px, so over 10000 ms the speed is (96 << 16) / 10000 =
						// 629.
						splashTextScrollSpeed = (splashTextHeight<<16)/splashTimeMax;
					}			
					// Each page's text starts one line below the visible area.
					splashTextScrollOffset = -FontManager.getInstance(0).getFontHeight(0)<<16;
					splashEffect = splashGameIntroEffect[splashPrefixId][splashId];
					if(splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK)
					{
						// The i-spy backdrop image number comes from splashEffectId rather than
						// splashData, though splashId still advances.
						splash = Image.createImage("/ispy_"+splashEffectId+".png");										
						splashId++;		
					}
					else if(SPLASH_EFFECT_SHOW_PROGRESS == splashEffect)
					{	
						splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
					}
					else
					{
						splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
					}

//////////// EFFECT ANIMATION
					boolean singleMode = false;
					{
										
						// Every page starts with seven particles, none active, a 5000 ms flight
						// time, no delay and a 1500 ms pulse interval; the cases below change only
						// what differs.
						instance.partices_count = 7;					
						instance.target_id  = -1;
						int bomb_seconds = 5000;
						int delay_between = 0;
						instance.update_effect = false;
						instance.update_effect_offset = 0;
						instance.update_effect_time_max = 1500;
						// Drawing order row 0 unless the crystal-lost case picks row 1.
						currentOrder = 0;
						switch(splashEffect)
						{
							case SPLASH_EFFECT_STATIC_FADE:
								splashEffects[0] = null;
								splashEffects[0] = Image.createImage("/effect_0.png");										
								singleMode = false;
								break;
							case SPLASH_EFFECT_CRYSTAL_LOST:
								// -1 leaves no particle marked done, so all seven load images
								// effect_2 to effect_8 and fly from row 0's starts to their
								// targets, two seconds apart.
								splashEffectId = -1;
								for(int eId=0;eId<splashEffects.length;eId++)
					    		{
									instance.EFFECTS_TARGET_COMPLETE[eId] = eId<=splashEffectId?true:false;
									splashEffects[eId] = null;
									splashEffects[eId] = Image.createImage("/effect_"+(eId+2)+".png");
					    		}
								instance.target_id = 0;									
								delay_between = 2000;
								singleMode = true;
								currentOrder = 1;
								
								break;
							// Same setup, but toward row 1's targets, 1.5 seconds apart;
							// drawSplash hides each until its delay has run out.
							case SPLASH_EFFECT_CRYSTAL_LOCATIONS:
								splashEffectId = -1;
								for(int eId=0;eId<splashEffects.length;eId++)
					    		{
									instance.EFFECTS_TARGET_COMPLETE[eId] = eId<=splashEffectId?true:false;
									splashEffects[eId] = null;									
									splashEffects[eId] = Image.createImage("/effect_"+(eId+2)+".png");
					    		}
								instance.target_id = 1;								
								delay_between = 1500;
								singleMode = true;
								break;
							case SPLASH_EFFECT_GET_AMULET:
								splashEffects[0] = Image.createImage("/effect_1.png");									
								// A non-zero offset makes the pulses speed up; with an offset of
								// 0, the growth by half stays 0.
								instance.update_effect_offset = 10;//accelerate
								singleMode = false;								
								break;
							// Particles below splashEffectId start already placed on their
							// targets; the next one flies from the screen-centre row 1 start to
							// its spot, with the swap sound after 250 ms.
							case SPLASH_EFFECT_CRYSTAL_GET:
								for(int eId=0;eId<splashEffects.length;eId++)
					    		{
									// Uses < rather than <=, so the current crystal is the one
									// still in flight.
									instance.EFFECTS_TARGET_COMPLETE[eId] = eId<splashEffectId?true:false;
									splashEffects[eId] = null;
									splashEffects[eId] = Image.createImage("/effect_"+(eId+2)+".png");									
					    		}
								instance.target_id = 2;								
								delay_between = 250;
								splashSound = true;
								splashSoundid = fxTilesSwap;
								splashSounddelay = 250;
								singleMode = true;
								break;
							case SPLASH_EFFECT_SHOW_CRYSTAL:
								splashEffects[0] = null;
								splashEffects[0] = Image.createImage("/effect_"+(splashEffectId+2)+".png");										
								splashSound = true;
								splashSoundid = 458754;
								splashSounddelay =0;
								singleMode = false;								
								break;
							// The progress screen moves one marker, particle 0, from the previous
							// map point to the current one over 10 seconds; slots 1 to 6 are
							// marked done so they stay put.
							case SPLASH_EFFECT_SHOW_PROGRESS:
								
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
								instance.EFFECTS_TARGET_COMPLETE[0] = false;
								for(int eId=1;eId<7;eId++)
					    		{
									instance.EFFECTS_TARGET_COMPLETE[eId] = true;									
					    		}
								singleMode = true;
								instance.target_id = 3;								
								delay_between = 250;
								bomb_seconds = 10000;
								selectedProgress =0;
								instance.partices_count = 7;
								
								// The start is the previous location; at location 0 it is the last
								// map point after a completed cycle, else point 0. Location 5
								// flies from MAP_LEVELS[4] to MAP_LEVELS[5].
								byte location_id =  (g_location>0) ? (byte)(g_location-1):(g_cycle>0 ?(byte)(instance.MAP_LEVELS.length-1):0);//if we are on location start point image index is g_location-1
														
								// Map coordinates go straight into row 3, in canvas pixels as
								// stored, after the one-time scaling.
								EFFECT [(int)instance.target_id][0] = instance.MAP_LEVELS[location_id][1];
								EFFECT [(int)instance.target_id][1] = instance.MAP_LEVELS[location_id][2];
								
								EFFECT_TARGETS [(int)instance.target_id][0] = instance.MAP_LEVELS[g_location][1];
								EFFECT_TARGETS [(int)instance.target_id][1] = instance.MAP_LEVELS[g_location][2];
								
								// The splash image is the shrine's top image, and mapImage is the
								// strip tiled above it.
								splash = Shrine.loadTopImage(instance.field.getShrineNum()+1);										
								mapImage = Image.createImage("/map_top.png");
								splashSound = true;
								splashSoundid = newLocation ? 458753 : 458752;
								splashSounddelay = 250;								
								break;
							case SPLASH_EFFECT_AMULET:
								splashEffects[0] = Image.createImage("/altar_amulet.png");										
								singleMode = false;								
								break;
						}
						// Fills each block for moving pages: delays step by delay_between, e.g.
						// 2000, 4000 up to 14000 ms. Unfinished particles start at EFFECT with
						// acceleration toward EFFECT_TARGETS. Finished ones sit on the target with
						// zero acceleration.
						if(singleMode)
						{
							int p	= 0;						
							for(int w=0;w < instance.partices_count;w++)
							{						
								instance.EFFECTS_VELOCITY[p++] = (w+1)*delay_between;//delay									
								instance.EFFECTS_VELOCITY[p++] = !instance.EFFECTS_TARGET_COMPLETE[w] ? EFFECT[(int)instance.target_id][w*2+1]<<16:EFFECT_TARGETS[(int)instance.target_id][w*2+1]<<16; //y pos
								instance.EFFECTS_VELOCITY[p++] = 0; //y velocity
								// The acceleration is the distance in 16.16 divided by the flight
								// time.
								instance.EFFECTS_VELOCITY[p++] = !instance.EFFECTS_TARGET_COMPLETE[w] ? ((EFFECT_TARGETS[(int)instance.target_id][w*2+1]-EFFECT[(int)instance.target_id][w*2+1])<<16)/bomb_seconds :0; //y acceleration
								instance.EFFECTS_VELOCITY[p++] = !instance.EFFECTS_TARGET_COMPLETE[w] ? EFFECT[(int)instance.target_id][w*2]<<16:EFFECT_TARGETS[(int)instance.target_id][w*2]<<16; //x pos
								instance.EFFECTS_VELOCITY[p++] = 0; //x velocity
								instance.EFFECTS_VELOCITY[p++] = !instance.EFFECTS_TARGET_COMPLETE[w] ? ((EFFECT_TARGETS[(int)instance.target_id][w*2]-EFFECT[(int)instance.target_id][w*2])<<16)/bomb_seconds : 0; //x acceleration
							}						
						}				
					}	
					// Set only after every image and block is ready; drawSplash relies on it.
					splashInit =	true;
			    }catch(Exception e)
				{
			    	// Any failure or the end of the sequence hides the splash and returns control
			    	// to the current state.
			    	showSplash = false;		
			    	splashInit=false;
			    	mapImage=null;
				}
				// The next page always starts its clock at zero.
				splashTime = 0;
		}
    }
	
	/**
	 * Restores options and progress from "CoA Storage"; the demo build skips it.
	 */
	static void LoadData()
	{
		
		if(SimpleMidlet.gDemoVersion == true)		
			return;		
		
		try
		{
			
			// Fields are read in exactly the order SaveData writes them; any change must be made
			// in both.
			byte[] data = ResourceManager.readRMS("CoA Storage");
			
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
			// read data from storage
			
			currentLangpack = in.readByte();
			g_skipintro  = in.readBoolean();
			g_skiphints =  in.readBoolean();		
			g_soundtype = in.readByte();					
			// menuLayouts[4][0][1] holds the sound setting, menuLayouts[4][1][1] the hint setting (0 = off)
			instance.menu.menuLayouts[4][0][1] = g_soundtype;
			// Mirrors the stored options into the settings menu, where hints-on is 1.
			instance.menu.menuLayouts[4][1][1] = g_skiphints ? 0 : 1;	
			g_points = in.readInt();
			g_ispy = in.readByte();
			g_lives = in.readByte();
			g_bomb =  in.readByte();
			g_light =  in.readByte();
			g_swap =  in.readByte();
			g_hourglass =  in.readByte();
			g_amuletEnergy  = in.readInt();
			g_location = in.readByte();
			// The stored cycle is read next either way, so the stream stays aligned.
			if(jesusMode == true)
			{
				g_location = 50;
			}
			g_cycle = in.readByte();
			g_level_size = in.readShort();
			// Board arrays are sized from the stored count, then filled in order.
			g_level = new byte[g_level_size];
			g_levelState = new byte[g_level_size];			
			in.read(g_level);
			in.read(g_levelState);
			ispy_location = in.readByte();
			g_artefactParts = in.readByte();
			g_artefactPartsCollect = in.readByte();
			g_levelTime = in.readInt();
			g_levelTimeTotal = in.readInt();			
			// A saved game counts as resumable only with lives left, a stored board and at least
			// one artefact part; otherwise a new game starts.
			g_newGame = g_lives>0 &&g_level_size!=0&& g_artefactParts>0? false:true;	
						
			for(int k=0;k<12;k++)
			{
				g_ispylevel[k] =  in.readBoolean();
			}	
			
			for(int k=0;k<20;k++)
			{
				g_hints[k] =  in.readBoolean();
			}
			// The hint flags map to field and i-spy members in the same order updateData uses to
			// collect them.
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
		} catch (Throwable e)
		{
			// A missing or short record ends reading here; fields read before the failure keep
			// their new values, and hints are switched back on.
			g_skiphints =false;
			instance.menu.menuLayouts[4][1][1] = 1;
		}
	}
	
	/**
	 * Writes options and progress to "CoA Storage" in LoadData's order; the demo build and a
	 * failed updateData both skip the write.
	 */
	static void SaveData()
	{		
		
		if(SimpleMidlet.gDemoVersion == true)		
			return;
	
		if(updateSuccess==false)
			return;
		
		try
		{			
			// A new game is saved with zero lives, so LoadData will again treat it as new.
			if(g_newGame)
			{
				g_lives = 0;
			}									
			// Options are taken from the settings menu before writing.
			g_soundtype = (byte)instance.menu.menuLayouts[4][0][1];
			g_skiphints = instance.menu.menuLayouts[4][1][1] == 0 ? true : false;
			
			// The record is built in memory and stored in one write.
			ByteArrayOutputStream bstream = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(bstream);			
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
			stream.writeByte(g_hourglass );
			stream.writeInt(g_amuletEnergy );
			stream.writeByte(g_location);
			stream.writeByte(g_cycle);
			stream.writeShort(g_level_size);
			// Missing board arrays are written as zeros of g_level_size bytes, so the byte count
			// always matches the size written before them.
			if(g_level == null)
			{
				g_level = new byte[g_level_size];
			}
			if(g_levelState == null)
			{
				g_levelState = new byte[g_level_size];
			}
			stream.write(g_level);
			stream.write(g_levelState);
			stream.writeByte(ispy_location);
			stream.writeByte(g_artefactParts);
			stream.writeByte(g_artefactPartsCollect);
			stream.writeInt(g_levelTime);
			stream.writeInt(g_levelTimeTotal);
			// Fixed counts, 12 level flags and 20 hint flags, match LoadData's loops.
			for(int k=0;k<12;k++)
			{				
				stream.writeBoolean(g_ispylevel[k]);				
			}
			for(int k=0;k<20;k++)
			{				
				stream.writeBoolean(g_hints[k]);				
			}
			// Write errors are only reported.
			ResourceManager.writeRMS("CoA Storage", bstream.toByteArray());			
			
		} catch (Throwable e) {
			// Errors are only reported; the older record stays.
			ErrorReporter.report(e);
		}
	}

	/**
	 * Constructor. Loads the font, the map level positions and the shared
	 * images, then restores the saved data.
	 */
	public SimpleCanvas(SimpleMidlet simplemidlet_instance)
	{
		// The sound tables are built before anything else.
		loadSounds();
		SimpleCanvas.midlet_instance = simplemidlet_instance;
		// Set before loading, since LoadData reaches menu and field through instance.
		SimpleCanvas.instance = this;
		
		 // Full-screen mode comes before the size is read, so AppHeight covers the whole display.
		 this.setFullScreenMode(true);
		
		AppHeight = (short)this.getHeight();
		AppWidth = (short)this.getWidth();
			
		// Only the low 32 bits of the clock seed rnd.
		prevRnd = (int) System.currentTimeMillis();
		
	    try
		{
			// The font comes from the "font" resource package, using descriptors 0 and 1 with the
			// first height and overlay.
			ResourceManager.setResourcePackagePrefix("font");
						
			FontManager.getInstance(FONT_NUMBER).createFont(0, 
					ResourceManager.getImageData(FONT_DESCRIPTIOR[0]), 
					ResourceManager.getBinaryData(FONT_DESCRIPTIOR[1]), 
					FONT_OVERLAY[0],FONT_HEIGHT[0]);
			
			// Reads 59 rows of three shorts, 354 bytes.
			DataInputStream in1 = new DataInputStream(ResourceManager.getStream("/levels_map.bin"));
			// read data from storage
			for (int i = 0; i < MAX_LEVELS; i++)
			{
				MAP_LEVELS[i][0] = in1.readShort();
				MAP_LEVELS[i][1] = in1.readShort();
				MAP_LEVELS[i][2] = in1.readShort();
			}
			// Any failure in this block skips every later load, including LoadData, with no
			// report, and init is still set below.
			in1.close();
		
			
			hintBorder[0] = Image.createImage("/hintframe.png");
			// Each border tile is a third of the image each way.
			elementWidth[0] = (short)(hintBorder[0].getWidth()/3);
			elementHeight[0] = (short)(hintBorder[0].getHeight()/3);
			
			hintBorder[1] = Image.createImage("/hintframe.png");
			elementWidth[1] = (short)(hintBorder[1].getWidth()/3);
			elementHeight[1] = (short)(hintBorder[1].getHeight()/3);
			
			
			m_ButtonImage = Image.createImage("/button.png");
			// Buttons are three tiles across and two rows, normal and pressed, going by
			// drawButton's pressed flag.
			m_ButtonElementWidth = (short) (m_ButtonImage.getWidth() / 3);
			m_ButtonElementHeight = (short) (m_ButtonImage.getHeight() >> 1);

			// Each frame piece starts as a blank 1x1 image, so drawFrame's null check and size
			// calls work with nothing loaded.
			for(int k=0;k<g_frame.length;k++)
			{
				g_frame[k] =Image.createImage(1,1);
			}
				
			System.out.println("---- load bg -----");		
			System.out.println("---- AppHeight -----");
			System.out.println(" = "+AppHeight);
			
			// The loading screen compares m_Back[1] with m_Back[0] to pick its layout.
			m_Back[0] = Image.createImage("/background.png");
			m_Back[1] = Image.createImage("/splash.png");
			for(int k=2;k<4;k++)
			{
				m_Back[k] = m_Back[0];
			}			
			
			loadingbar = Image.createImage("/progressbar.png");
			frameTop = Image.createImage("/frame_top.png");
			// Also the ystart every drawFrame caller passes.
			TOP_FRAME_HEIGHT = frameTop.getHeight();
			
			// Saved data is loaded last, once menu and field exist.
			LoadData();
			}
		catch (Exception e)
		{
		}
		
		// The run loop starts repainting only now.
		init = true;		
	}
	
	/**
	 * Draws the hint box centred on the screen, then its text, scrolled or centred.
	 */
	void drawHint(Graphics g)
	{
		short y = (short)((AppHeight - hintHeight)>>1);
		short x = (short)((CANVAS_W - hintWidth)>>1);
		short bgw = (short)(hintWidth-(elementWidth[currentHintFrame]<<1));
		short bgh = (short)(hintHeight-(elementHeight[currentHintFrame]<<1));					
		drawHintFrame(g,hintWidth,hintHeight);
		//TEXT
		if(splashText!=null)
		{							
			// Text is clipped to the box inset by half a border tile on each side.
			g.setClip(x+(elementWidth[currentHintFrame]>>1), y+(elementHeight[currentHintFrame]>>1), hintWidth-elementWidth[currentHintFrame], hintHeight-elementHeight[currentHintFrame]);					
			
			boolean scroll = false;
			int yText = 0;
			// Text taller than the box scrolls upward from its bottom edge as the run loop grows
			// the offset.
			if(hintTextHeight > hintHeight)
			{
				scroll = true;
			}
			yText = hintHeight + y-(elementHeight[currentHintFrame]>>1)-(splashTextScrollOffset>>16);
			
			if(!scroll)
			{
				// Text that fits is centred vertically, starting two font heights down.
				yText = y+(FontManager.getInstance(0).getFontHeight(0)<<1)+((hintHeight-hintTextHeight)>>1);
			}
			
			for(int k=0;k<splashText.size();k++)
			{
				FontManager.getInstance(0).drawString(g, 0, (String)splashText.elementAt(k), CANVAS_W>>1, yText, Graphics.BOTTOM | Graphics.HCENTER);
				// Lines are one and a half font heights apart, matching hintTextHeight.
				yText = FontManager.getInstance(0).getFontHeight(0)+(FontManager.getInstance(0).getFontHeight(0)>>1)+yText;
			}
			
			// Once the offset passes the scroll height it restarts one line below, so long hints
			// loop.
			if(splashTextScrollOffset>>16 > splashTextHeight)
				splashTextScrollOffset = -FontManager.getInstance(0).getFontHeight(0)<<16;
			
		}
		
		g.setClip(0, 0, CANVAS_W, AppHeight);		
	}
	
	/**
	 * Draws a nine-tile box of w by h centred on the screen from hintBorder[currentHintFrame].
	 */
	void drawHintFrame(Graphics g, short w,short h)
	{			
		short y = (short)((AppHeight - h)>>1);
		short x = (short)((CANVAS_W - w)>>1);
		short bgw = (short)(w-(elementWidth[currentHintFrame]<<1));
		short bgh = (short)(h-(elementHeight[currentHintFrame]<<1));
		//CENTER, TOP AND BOTTOM
		g.setClip(elementWidth[currentHintFrame]+x, y, bgw, h);					
		// Centre and top and bottom edge tiles repeat across the inner width; the clip cuts the
		// last partial tile.
		for(int j=0;j< bgw;j = j+elementWidth[currentHintFrame])
		{
				for(int k=0;k< bgh;k = k+elementHeight[currentHintFrame])
				{
					g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, elementWidth[currentHintFrame]+x+j,elementHeight[currentHintFrame]+y+k, Graphics.TOP | Graphics.LEFT);
				}
				// Source tiles are picked by column and row times the tile size: column 1 is the
				// middle, row 0 the top, row 2 the bottom.
				g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, elementWidth[currentHintFrame]+x+j,y, Graphics.TOP | Graphics.LEFT);//TOP
				g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame]<<1, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0,elementWidth[currentHintFrame]+x+j,y+h, Graphics.BOTTOM | Graphics.LEFT);//BOTTOM
		}
		//COMLUMN
		g.setClip(x,elementHeight[currentHintFrame]+y, w, bgh);
		// Left and right edges repeat down the inner height, clipped to it.
		for(int k=0;k< bgh;k = k+elementHeight[currentHintFrame])
		{
				g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0,x,elementHeight[currentHintFrame]+y+k, Graphics.TOP | Graphics.LEFT);//LEFT
				g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame]<<1, elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, x+w,elementHeight[currentHintFrame]+y+k, Graphics.TOP | Graphics.RIGHT);//RIGHT			
		}
		
		// Corners are drawn last with the full clip, over the tiled edges.
		g.setClip(0, 0, CANVAS_W, AppHeight);					
		//FIRST ROW
		g.drawRegion(hintBorder[currentHintFrame], 0, 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0,x,y, Graphics.TOP | Graphics.LEFT);//TOP
		g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame]<<1, 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0,x+w,y, Graphics.TOP | Graphics.RIGHT);//TOP
		//SECOND ROW
		g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame]<<1, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0,x,y+h, Graphics.BOTTOM | Graphics.LEFT);//BOTTOM
		g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame]<<1,elementHeight[currentHintFrame]<<1, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, x+w,y+h, Graphics.BOTTOM | Graphics.RIGHT);//RIGHT				
	}
	
	/**
	 * On hiding, the game pauses and the run loop stops sound and keeps resetting its clock.
	 */
	@Override
	public void hideNotify()
	{
		System.out.println("+++++++++hideNotify()");
		pauseApp();
		hide = true;
	}
	
	/**
	 * Reports visibility from the hide flag that hideNotify and showNotify keep.
	 */
	@Override
	public boolean isShown()
	{
		return !hide;
	}

	/**
	 * Key codes -11 and -6 in the game save progress and pause; in the menu they call back() or
	 * menu().
	 */
	@Override
	protected void keyPressed(int keyCode)
	{
		// back key
		if(keyCode == -11)
		{
			if(currentState == STATE_GAME)
			{
				updateData(true);
				pauseApp();
			}
			else if(currentState == STATE_MENU)
			{
				menu.back();
			}
		}
		// left soft key
		if(keyCode == -6)
		{
			if(currentState == STATE_GAME)
			{
				updateData(true);
				pauseApp();
			}
			else if(currentState == STATE_MENU)
			{
				menu.menu();
			}
		}
	}
	
	/**
	 * Marks the canvas hidden before the MIDlet ends.
	 */
	public void destroyApp(boolean conditional)
	{
		hide = true;
		midlet_instance.notifyDestroyed();
	}

	/**
	 * Stops all sound and clears the music request. In the game with field state 4, or in i-spy,
	 * it opens menu state 9 unless a splash is showing; otherwise the previous paused flag is
	 * restored.
	 */
	public void pauseApp()
	{
		boolean prev_pause = SimpleCanvas.paused;
		SimpleCanvas.paused = true;
		mNewMusicToPlay = -1;
		stopAll();
		
		menu.startMusic = false;
		// The splash sound is queued again for when updates resume.
		splashSound = true;
		
		if ((currentState == STATE_GAME && field.m_CurrentState == 4)
				||
				 currentState == STATE_ISPY) 
		{
			field.m_ElementIndex = 0;
			SimpleCanvas.paused = true;
			update_timer = true;
			showHint =false;
			// While a splash is up, the state is kept so the splash can finish first.
			if(!showSplash)
			{
				previousState = currentState;
				
				currentState = STATE_MENU;
				menu.m_bCurrentState = 9;
				menu.redraw = true;
				menu.menuLayoutItem = 0;
						
			}
			
		}
		else
			SimpleCanvas.paused = prev_pause;
	}
	
	/**
	 * Records the vertical drag distance since the last event.
	 */
	@Override
	public void pointerDragged(int x,int y)
	{
		dragSpeedY = y-touchY;		
		touchY = y;
		
	}
	
	/**
	 * Taps go first to a hint, then to a splash, and only then, outside loading, to the current
	 * state.
	 */
	@Override
	public void pointerPressed(int x,int y)
	{	
		dragSpeedY = 0;
		touchY = y;
		// A hint is dismissed only after 500 ms, and not in menu states 15 or 16. That tap is
		// consumed, and its release finds no board press.
		if(showHint && System.currentTimeMillis()-hintTime>500 && menu.m_bCurrentState!= 15 && menu.m_bCurrentState!= 16 )//to avoid hiding immeditly
		{
			// The board's last touch is reset, so the release finds no board press.
			showHint = false;
			field.lastTouchX = -1;
		}else if(showSplash)
		{
			// The logo sequence, prefix 0, cannot be skipped, and skips come at most once a
			// second.
			if(splashPrefixId>0 && System.currentTimeMillis()-splashLastPress>1000)//skip by pressing
			{
				// Other pages end at once; the progress screen ends only through its button.
				if(splashEffect!=SPLASH_EFFECT_SHOW_PROGRESS){
					splashInit     =	false;
					splashTime     = splashTimeMax+1;
					splashLastPress 		= System.currentTimeMillis();	
				}else
				{
					// The hit box matches the drawn button: x 170 to 852, y from PROGRESS_OFFSET
					// for one button height.
					if(x > 170 && x < 852 && y > PROGRESS_OFFSET && y < PROGRESS_OFFSET+SimpleMidlet.BUTTON_HEIGHT )
					{
						if(isProgressFinished()){
							// Four ticks of pressed state before updateSplash leaves the page.
							selectedProgress = 4;
						}						
						
					}
				}
			}
		}
		else if(loadingProcess==false){
			switch (currentState)
			{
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
					
				default:
					break;
			}
		}		
			

	}
	
	/**
	 * Only the game board uses releases, and they are ignored during a splash or loading.
	 */
	@Override
	public void pointerReleased(int x,int y)
	{	
		touchY = y;
		if(!showSplash &&loadingProcess==false )
		{
			switch (currentState)
			{
				case STATE_GAME:
					field.touchReleaseEvent(x, y);
					break;
				default:
					break;
			}
		}
				

	}
	
	/**
	 * Random value in the range 0 to in-1 for a positive generator result; in below 1 is treated
	 * as 1.
	 */
	public static int rnd(int in) {
		if(in<1) {
			in = 1;
		}
		return rnd() % in;
	}

	/**
	 * Linear congruential step: the state is multiplied by 125 modulo 2796203, and its absolute
	 * value minus one is returned. From state 1000 it gives 124999, so rnd(5) is 4.
	 */
	public static int rnd() {
		return Math.abs(prevRnd = prevRnd * 125 % 2796203) - 1;
	}
	
	/**
	 * Renders into the backbuffer and copies it to the screen; a paint that starts during another
	 * paint does nothing.
	 */
	@Override
	protected void paint(Graphics g)
	{
		if(paint ==false)
		{
		
		paint = true;
	
		// The buffer is sized CANVAS_W by AppHeight on the first paint and reused afterwards.
		if (this.backbuffer == null)
		{
			this.backbuffer = Image.createImage(CANVAS_W	, AppHeight);
			this.graphics = backbuffer.getGraphics();
		}
	
		try
		{		
			// Loading overrides the splash, which overrides the state screens; the demo state
			// shares the shrine's drawing.
			if(loadingProcess)
			{
				drawLoading(this.graphics);			
			}
			else
			{
				if(showSplash)
				{
					drawSplash(this.graphics);
				}else
				{
					switch (currentState)
					{
					case STATE_MENU:				
						this.menu.draw(this.graphics);
						break;
					case STATE_GAME:
						this.field.draw(this.graphics);
						break;
					case STATE_ISPY:
						ispy.draw(this.graphics);
						break;
					case STATE_SHRINE:
						shrine.draw(this.graphics);
						break;
					case STATE_DEMO:
						shrine.draw(this.graphics);
						break;
					default:
						break;
					}
				}		
			}		
			
			// The frame and hint are drawn after the screen, so they stay on top.
			if(g_drawFrame)
			{
				drawFrame(this.graphics,TOP_FRAME_HEIGHT);
			}
			if(showHint)
			{
				drawHint(this.graphics);
			}
		} catch (Exception e)
		{
			// Errors are stored instead of thrown, and the buffer is still shown below.
			error = "pn " + step + e.toString();
		}	
		
		
		if (this.backbuffer != null)
			g.drawImage(this.backbuffer, 0, 0, 0);
		
		// Cleared so the run loop may request the next repaint.
		paint = false;	
		
		}
	}
	
	/**
	 * Stops every sound through Boxal.
	 */
	static void stopAll()
	{	
		Boxal.stopAll();		
	}
	/**
	 * Only records the wanted track; the run loop makes the change.
	 */
	static void setMusic(int id,boolean forcechange)
	{
		mNewMusicToPlay = id;
	}
	
	static void playMusic(int id)
	{
	}

	/**
	 * Effects play only when the sound option, menu.menuLayouts[4][0][1], is non-zero.
	 */
	static void playSfx(int id)
	{
		// menuLayouts[4][0][1] holds the sound setting
		if(instance.menu.menuLayouts[4][0][1] != 0)
		{
			Boxal.play(id,1);
		}
	}
	
	static void playSound(int id)
	{
	}
	
	/**
	 * Main loop: every 10 ms it updates the splash or the current state with the elapsed time,
	 * handles music, then repaints.
	 */
	public void run()
	{
		// Holds the time at the end of the last tick; each update gets now minus this.
		long gametime = System.currentTimeMillis();
		boolean deltagame = false;		
		
		while (work)
		{			
				try
				{	
					Thread.sleep(10);
					// Hint text scrolls here, since updates of the splash stop moving while the
					// hint is open.
					if(showHint)
						splashTextScrollOffset+=(System.currentTimeMillis()-gametime)*splashTextScrollSpeed;
					
					// A pending timer reset, an open hint or a hidden canvas restarts the clock.
					// Hidden or reset ticks skip their update. With a hint, updates run with
					// almost no elapsed time, so the game stands still.
					if(update_timer||showHint || isShown()==false)
					{
						gametime = System.currentTimeMillis();
						update_timer = false;				
						if(!showHint)
							deltagame = true;
					}
					else
					{									
						deltagame = false;
					}
					// Splash and state updates never run in the same tick; the shrine and game
					// states also ask for their music tracks.
					if(showSplash && !deltagame)
					{
						updateSplash(System.currentTimeMillis()-gametime );			  		
					}
					else if(!deltagame)
					{
						switch (currentState)
						{
							case STATE_MENU:		
									menu.update(System.currentTimeMillis()-gametime );	
								break;
							case STATE_SHRINE:
								setMusic(music_map,true);	
									shrine.update(System.currentTimeMillis()-gametime );
								break;
							case STATE_GAME:
								setMusic(music_game,true);
								field.update(System.currentTimeMillis()-gametime );
							break;
							case STATE_ISPY:
								ispy.update(System.currentTimeMillis()-gametime );
							default:
								break;
						}				  					
					}
					
					
					// Hidden or paused ticks silence everything and drop the music request.
					if (hide || midlet_pause || paused)
					{
						mNewMusicToPlay = -1;								
						stopAll();
					}										
					
//start/stop music
					 if (mMusicToPlay != mNewMusicToPlay)
					 {
						 // A new request stops the old track before switching.
						 stopAll();
						 mMusicToPlay = mNewMusicToPlay;
						 
					 }
					 
					 // A track that has finished is started again, so music loops while sound is
					 // on and the game is visible.
					 if (mMusicToPlay > -1 && !paused  && !hide && !midlet_pause)
					 {
						if(instance.menu.menuLayouts[4][0][1]!=0 && !Boxal.isPlaying(gSounds[mMusicToPlay]))
					 	{
					 		System.out.println("start music play!!");					 			
					 			stopAll();					 			
					 			if(paused == false){
					 				Boxal.play(gSounds[mMusicToPlay],1);
					 			}					 					
					 	}
					 }
					 
					 gametime = System.currentTimeMillis();
			  		 // The loop ends once the menu reaches state -1.
			  		 work = menu.m_bCurrentState != -1;
		
				} catch (Exception e)
				{
					// A failing tick is recorded and reported, and the loop continues.
					error = "up " + step + e.toString();
					ErrorReporter.report(e);
					// Clearing paint lets repaints resume if a paint was cut short.
					paint = false;
				}				
				
				// No repaint is asked for before the constructor finishes, or while a paint is
				// running.
				if(init && work && !paint) 
				{
					repaint();
				}
		}
	}

	/**
	 * Clears hide, so the run loop takes up updates and music again.
	 */
	@Override
	public void showNotify()
	{
		System.out.println("+++++++++showNotify()");
		hide = false;
	}
	
	/**
	 * Copies the live game into the saved fields and writes them when they form a valid state.
	 */
	static void updateData(boolean savefield)
	{		
			// Starts as failed; only a captured board or an i-spy state sets it.
			updateSuccess = false;
			if(instance.field!=null && savefield)
			{
				g_points 	= GameField.gamePoints;
				g_lives 	= (byte)instance.field.gameLives;
				g_bomb 		= (byte)instance.field.gameBomb;
				g_hourglass = (byte)instance.field.gameHourglass;
				g_swap 		= (byte)instance.field.gameSwap;
				g_light 	= (byte)instance.field.gameLighting;
				
				g_amuletEnergy = instance.field.poseidonEnergy;
				
				g_artefactParts = instance.field.m_FieldArtefactParts;
				g_artefactPartsCollect = instance.field.m_FieldArtefactPartsCollect;
				
				g_levelTime = instance.field.currentTime;
				g_levelTimeTotal = instance.field.totalTime;
				
				// The board is always 10x10, 100 bytes.
				g_level_size = (short)(10*10);	
				
				// Arrays of the wrong size are replaced with zeroed ones.
				if(g_level==null||g_level.length!=g_level_size)
				{
					g_level = new byte[g_level_size];					
				}		
				
				if(g_levelState==null||g_levelState.length!=g_level_size)
				{
					g_levelState = new byte[g_level_size];					
				}		
				
				System.out.println("clean ispy level:"+g_ispylevel.length);				
				// Saving the board clears the i-spy level flags; the i-spy block below restores
				// them only when g_ispy is 1.
				for(int k=0;k<12;k++)
				{
					g_ispylevel[k] = false;						
				}	

				// Same order as LoadData's mapping.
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
				
				
				// The board is copied only when its elements exist.
				if(instance.field.m_bFieldElements!=null&&instance.field.m_bFieldElements[0][0]!=null){
					for(int i = 0; i < g_level_size; i++)
					{
						 // Row-major: index 37 is row 3, column 7.
						 int y = i/10;
						 int x = i%10;
						 g_level[i] = instance.field.m_bFieldElements[y][x].m_type;
						 // State and artefact part are stored summed in one byte.
						 g_levelState[i] = (byte)(instance.field.m_bFieldElements[y][x].m_state+instance.field.m_bFieldElements[y][x].m_artefactPart);				
					}
					
					updateSuccess = true;
				}
				
				// A board with no artefact parts is not saved.
				if(g_artefactParts<1)
				{
					updateSuccess = false;
				}
			}		
			
			// The i-spy state makes the update valid even when the board was not captured.
			if(instance.ispy!=null&&g_ispy==1)
			{
				System.out.println("SimpleCanvas.instance.ispy.levelComplete.length= "
						+SimpleCanvas.instance.ispy.levelComplete.length);
				for(int k=0;k<12;k++)
				{
					g_ispylevel[k] =  instance.ispy.levelComplete[k];
				}
				
				g_hints[18] = instance.ispy.hint1;
				g_hints[19] = instance.ispy.hint2;
				

				updateSuccess=true;
			}
			
			// Valid data is written at once.
			if(updateSuccess)
			{
				SaveData();	
			}
	}
	
	/**
	 * Leaves the game or i-spy for menu state 10, remembering where it came from.
	 */
	public void showStats()
	{
		if (currentState == STATE_GAME || currentState == STATE_ISPY)
		{
			previousState = currentState;
			currentState = STATE_MENU;
			menu.menuLayoutItem = 0;
			menu.m_bCurrentState = 10;
			menu.redraw = true;
		}
	}

	public void startApp()
	{
	}
}
