/*
 * Runs the game's one full-screen canvas. The run() loop sleeps about 10 ms per tick and passes
 * the elapsed time to the splash sequence, or else to the menu, match-three field, I-Spy or shrine
 * object chosen by currentState. paint() draws the same choice into an off-screen backbuffer and
 * copies it to the screen. Nearly all state is static and reaches the per-instance screen objects
 * through instance, which the constructor sets before LoadData reads it. Progress lives in the g_*
 * fields: updateData copies it from the screens, SaveData writes it to the record store, and
 * LoadData reads it back in the same field order.
 */
package c2ma.android.zodiacquest.hvga;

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
 * Only one canvas is expected. Static methods such as LoadData, drawSplash and updateSplash read
 * per-instance members (menu, field, EFFECTS_VELOCITY, target_id) through the static instance
 * field, so they must not run before the constructor has stored itself.
 */
public class SimpleCanvas extends Canvas implements Runnable, ResourceID
{
    /**
     * Seed and last value of rnd(). The constructor seeds it from the clock and every rnd() call
     * replaces it with the new value.
     */
    static int  prevRnd;
    /**
     * updateData copies these from the field's currentTime and totalTime. They are the last two
     * ints of the fixed part of the save record.
     */
    static int  g_levelTime;
    static int  g_levelTimeTotal;
    /**
     * Height of the wrapped hint text at 1.5 line spacing plus one extra line, set by initHint.
     * drawHint compares it with hintHeight to choose between scrolling the text and centring it.
     */
    static int  hintTextHeight;

    /**
     * Vertical movement in pixels between the last two drag events. pointerPressed resets it to
     * zero.
     */
    static float dragSpeedY;
    static int   touchY;

    /**
     * mNewMusicToPlay is the requested index into gSounds and mMusicToPlay the track the run loop
     * is playing; -1 means none. setMusic only changes the request. When the two differ, the run
     * loop stops all sound before adopting the request, so a new track never overlaps the old one.
     */
    static int mMusicToPlay    = -1, mNewMusicToPlay = -1;
    /**
     * Tick countdown for the progress-screen button. pointerPressed sets it to 4, drawSplash
     * passes selectedProgress > 0 to drawButton, and updateSplash ends the splash step when it
     * reaches zero, so the pressed button shows for a few frames first.
     */
    static byte selectedProgress = 0;
    static boolean    helpArrowMoved      = false;

    public static int mMusicTime  = 0;
    static boolean can_update_hints = false;
    /**
     * Set by updateData only when it captured a usable snapshot. SaveData writes nothing while it
     * is false, so a failed capture never replaces the stored progress.
     */
    static boolean updateSuccess = true;

    // SOFTKEYS

    static int SOFTKEY_LEFT  = -6;
    static int SOFTKEY_RIGHT = -7;

    /**
     * lanpacks and url_lanpacks are parallel, indexed by currentLangpack.
     */
    static final String[] lanpacks = {"en", "fr", "it", "de", "es" ,"pt"};
    static final String[] url_lanpacks = {"C2M-URL-en-GB","C2M-URL-fr-FR","C2M-URL-it-IT","C2M-URL-de-DE","C2M-URL-es-ES","C2M-URL-pt-PT"};
    /**
     * -1 until a language is chosen. It is saved and restored as the first byte of the save
     * record.
     */
    static byte currentLangpack = -1;

    /**
     * Set by the constructor; every static method that touches screen objects goes through it.
     */
    static SimpleCanvas       instance        = null;
    static SimpleMidlet       midlet_instance = null;

    /**
     * One of the STATE_ constants. It picks which screen object receives update, draw and touch
     * calls. previousState keeps the screen that pauseApp or showStats left when they switch to
     * the menu.
     */
    static byte         currentState    = 0;
    static byte         previousState   = 0;

    final static byte   STATE_MENU      = 0;
    final static byte   STATE_GAME      = 1;
    final static byte   STATE_ISPY      = 2;
    final static byte   STATE_SHRINE    = 3;
    final static byte   STATE_DEMO      = 4;

    /**
     * paused is set by pauseApp. hide follows hideNotify and showNotify, and isShown() returns its
     * inverse. While either is set, the run loop stops all sound every tick.
     */
    static boolean paused = false;
    static boolean hide   = false;
    static byte gHelpPage = 0;

    /**
     * Font settings
     */
    static final byte   SPLASHFONT       = 0;
    /**
     * Read in pairs: entry 0 is passed as image data and entry 1 as binary data for font 0.
     * FONT_NUMBER is half the length, so these 4 entries describe 2 fonts; the constructor builds
     * only the first.
     */
    final static byte[] FONT_DESCRIPTIOR = { SPLASHFONT , 1, 2, 3 };
    // number of fonts (descriptors read in pairs)
    static final byte   FONT_NUMBER      = (byte) (FONT_DESCRIPTIOR.length >> 1);
    /**
     * Real display size, read once after full-screen mode is switched on. Heights scale with
     * AppHeight, but drawing always assumes the fixed 320-pixel CANVAS_W width.
     */
    public static short AppHeight;
    public static short AppWidth;
    static final short CANVAS_W = 320;
    static final short CANVAS_H = 480;

    /**
     * Reference size for the EFFECT and EFFECT_TARGETS coordinates. initSplash scales x by 320/360
     * and y by AppHeight/640.
     */
    static final short CANVAS_W_BASE = 360;
    static final short CANVAS_H_BASE = 640;

    final static short MAP_CANVAS_H = 480;

    private static Runtime 	runtime;
    /**
     * Per-font overlay and height passed to createFont. Only index 0 is used.
     */
    static final byte[] FONT_HEIGHT      = { 16, 16 };
    static final byte[] FONT_OVERLAY     = { 0, 0 };

    /**
     * Sound ids
     */
    public final static int fxAmuletCharged             = 0;
    public final static int fxAmuletZap                 = 1;
    public final static int fxExtraTime                 = 2;
    public final static int fxPowerUpWon                = 3;
    public final static int fxShardWon                  = 4;
    public final static int fxTileDisappear             = 5;
    public final static int fxTilesFall                 = 6;
    public final static int fxTilesFlyToAmulet          = 7;
    public final static int fxTilesReshuffle            = 8;
    public final static int fxTilesSwap                 = 9;
    public final static int music_menu                  = 10;
    public final static int music_map                   = 11;
    public final static int music_game                  = 12;
    /**
     * Number of sound ids 0..12. gSounds has this length, and SOUND_NAMES and SOUND_TYPE list one
     * entry per id in the same order.
     */
    public final static int SOUND_MAX                   = 13;

    /**
     * Controlling variables
     */
    static boolean work = true;
    static boolean mg_exit;
    static boolean mg_menu;
    static String  mg_link;

    /**
     * Resource instances
     */
    static String[][] m_Texts = null;

    /**
     * Game content
     */
	short[][] MAP_LEVELS = new short[MAX_LEVELS][3];

    /**
     * Listed in sequence order; the shown code does not index this table.
     */
    static final byte[] MAP_OFFSETS         = { 0, 4, 9, 14, 19, 24, 29, 34, 39, 44, 49, 54, 9 };

    /**
     * Row of EFFECT_ORDER used to draw particles. updateSplash resets it to 0 for every step and
     * sets 1 for the crystal-lost effect.
     */
    static byte     currentOrder    = 0;
    /**
     * Each row gives the 7 particle slots in drawing order. A slot number selects both its
     * splashEffects image and its 7-int block in EFFECTS_VELOCITY.
     */
    static byte     EFFECT_ORDER[][] =
                                        {
                                            { 5, 4, 0, 2, 6, 1, 3 },
                                            { 5, 4, 0, 2, 6, 1, 3 },
                                        };

    /**
     * Values of splashEffect. drawSplash and updateSplash also test some of them through the
     * literals 3, 8 and 10.
     */
    final static byte SPLASH_EFFECT_NONE         = 0;
    final static byte SPLASH_EFFECT_STATIC_FADE  = 1;
    final static byte SPLASH_EFFECT_CRYSTAL_LOST = 2;
    final static byte SPLASH_EFFECT_CRYSTAL_LOCATIONS = 3;
    final static byte SPLASH_EFFECT_GET_AMULET   = 4;
    final static byte SPLASH_EFFECT_CRYSTAL_GET  = 5;
    final static byte SPLASH_EFFECT_SHOW_CRYSTAL = 6;
    final static byte SPLASH_EFFECT_SHOW_ISPY_BACK = 7;
    final static byte SPLASH_EFFECT_SHOW_PROGRESS = 8;
    final static byte SPLASH_EFFECT_AMULET = 9;
    final static byte SPLASH_EFFECT_NO_FRAME = 10;

	/**
	 * Number of map entries read from levels_map.bin, three shorts each.
	 */
	final static int MAX_LEVELS = 59;

    /**
     * Particle start points per animation row, chosen by target_id 0..3, as x,y pairs for up to 12
     * particles. initSplash scales only the first 7 pairs. updateSplash overwrites pair 0 of row 3
     * with the previous map location for the progress screen.
     */
    static int EFFECT[][] = {
            {  195,352 ,   113 ,401 ,  58  ,   354 , 185   ,   412 , 136  ,   347 , 96, 276 ,  247, 397, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397 },
            {  160,240,   160, 240,   160, 240,   160, 240,   160, 240,   160, 240,   160, 240,160, 240,160, 240,160, 240,160, 240,160, 240,  },
            { 195,-120 ,   113 ,-120,   58  ,   -120 , 185   ,   -120, 136  ,   -120 , 96, -120 ,   247, -120, 247, -120, 247, -120, 247, -120, 247, -120, 247, -120 },
            { 0,0 ,   0,0,   0  ,   0 , 0   ,   0, 0  ,   0 , 0, 0 ,   0, 0, 0, 0, 0, 0,   0,0 , 0,0 , 0,0  },
    };

    /**
     * Makes the coordinate scaling in initSplash happen only once; otherwise every splash would
     * shrink the tables again.
     */
    static boolean resize = false;

    /**
     * Particle end points, laid out like EFFECT. A particle is complete when its 16.16 position
     * equals the pair shifted left by 16. Pair 0 of row 3 receives the current map location.
     */
    static short[][] EFFECT_TARGETS = {
            { 113,-120, 195,-120, 185,-120, 58,-120,  96, -120, 247, -120 ,  136, -120, 136, -120, 136, -120, 136, -120, 136, -120, 136, -120  },
            { 67, 330,  125, 224, 272, 228, 316, 295, 306, 380, 240, 442, 80, 470, 80, 470, 80, 470, 80, 470, 80, 470, 80, 470 },
            { 195,352 ,   113 ,401 ,  58  ,   354 , 185   ,   412 , 136  ,   347 , 96, 271 ,  247, 397, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397 },
            { 0,0 ,   0,0,   0  ,   0 , 0   ,   0, 0  ,   0 , 0, 0 ,   0, 0, 0, 0, 0, 0,   0,0 , 0,0 , 0,0  },
    };
	
    /**
     * Map data
     */
    static final int[] MAP_COUNTRY_TEXT   = { 104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115 };

    /**
     * GAme Hint layers
     */
    static boolean    showHint            = false;
    /**
     * When initHint opened the hint. pointerPressed closes the hint only for taps more than 500 ms
     * later, so a tap in that window leaves it open.
     */
    static long       hintTime            = 0;
    /**
     * Box size set by initHint. Each is at least two border cells, so the corners never overlap.
     */
    static short      hintWidth           = 230;
    static short      hintHeight          = 160;
    /**
     * Selects the border image and cell size in hintBorder, elementWidth and elementHeight.
     * initHint sets it from its frame argument.
     */
    static byte       currentHintFrame    = 1;

    /**
     * Size of one cell of the 3 x 3 hint border image, a third of its width and height, per frame
     * index.
     */
    static short[]    elementWidth        = new short[2];
    static short[]    elementHeight       = new short[2];
    static Image[]    hintBorder          = new Image[2];

    /**
     * When set, the next run-loop tick resets the clock and skips updates. The time spent in pause
     * is then not passed to update as one large step.
     */
    static boolean    update_timer          = false;

    /*
     * Splash creen data
     */
    static Image    splash              = null;
    static Image    mapImage            = null;

    /**
     * showSplash routes input, updates and drawing to the splash. splashInit is false while
     * updateSplash is loading a step, and drawSplash draws nothing but the white fill until it is
     * true.
     */
    static boolean    splashInit          = false;
    static boolean    showSplash          = false;
	/**
	 * Row of splashData, splashGameIntroEffect and splashDataTime for the running sequence.
	 * splashId is the next step within that row and advances each time a step is loaded.
	 */
	static byte	splashPrefixId = -1;
    static byte     splashId            = 0;
    /**
     * Argument from initSplash. Depending on the effect it is an image number (ispy_N, effect_N+2)
     * or the count of crystals already collected. The crystal-lost and crystal-locations cases
     * reset it to -1.
     */
    static byte     splashEffectId      = -1;
    static byte     splashEffect        = SPLASH_EFFECT_NO_FRAME;
	/**
	 * Delayed one-shot sound: updateSplash counts splashSounddelay down by elapsed time, and once
	 * it is negative calls playSound and playMusic and clears splashSound.
	 */
	static boolean	splashSound			= false;
	static int	splashSoundid			= -1;
	static int	splashSounddelay		= -1;
	/**
	 * Row of INTRO_TEXT for the caption; -1 shows no caption.
	 */
	static byte splashTextIndex;

    /**
     * Wrapped caption or hint lines. The scroll offset and speed are 16.16 fixed point, so offset
     * >> 16 is the number of pixels scrolled.
     */
    static Vector   splashText;
    static short    splashTextHeight;
    static int      splashTextScrollOffset;
    static int      splashTextScrollSpeed;
    static final short SPLASHTEXTOFFSETY = 510;

	/**
	 * Image path for each step, by sequence. A path containing background.png reuses the loaded
	 * m_Back[0] instead of loading the file again.
	 */
	static String splashData[][] = {
	{ "/365_logo.png" },
	{ "/background.png" },
	{ "/ispy_0.png", "/pergament.png" },
	{ "/pergament.png", "/altar.png" },
	{ "/background.png" },
	};

    /**
     * Splash effect for each step, parallel with splashData.
     */
    static final byte[][] splashGameIntroEffect = {
        { SPLASH_EFFECT_NO_FRAME },
        { SPLASH_EFFECT_NONE },
        { SPLASH_EFFECT_SHOW_ISPY_BACK, SPLASH_EFFECT_SHOW_CRYSTAL },
        { SPLASH_EFFECT_SHOW_CRYSTAL, SPLASH_EFFECT_CRYSTAL_GET },
        { SPLASH_EFFECT_SHOW_PROGRESS },
        };

    /**
     * Step durations in milliseconds, indexed like splashData. updateSplash copies the current one
     * into splashTimeMax.
     */
    static final int[][] splashDataTime = {
        { 3000 },
        { 20000, 20000, 20000, 20000, 20000, 20000 },
        { 10000, 10000 },
        { 5000, 5000 },
        { 10000000 },
    };

	/**
	 * Up to 7 overlay and particle images. Their content depends on the effect loaded by
	 * updateSplash.
	 */
	static Image[] splashEffects = new Image[7];
    /**
     * splashTime counts milliseconds into the current step; the step ends once it reaches
     * splashTimeMax.
     */
    static int      splashTime          = 0;
    static int      splashTimeMax       = 0;
    /**
     * Time of the last tap that skipped a splash step. Taps within the following 1000 ms are
     * ignored.
     */
    static long      splashLastPress          = 0;

    /*
     * Field data
     */

    static boolean g_newGame = true;
    /**
     * Saved progress. updateData mirrors it from the field, SaveData writes it and LoadData
     * restores it.
     */
    static int     g_points		  = 0;
    /**
     * updateData copies I-Spy results only when this is 1.
     */
    static byte    g_ispy		  = 0;
    /**
     * LoadData counts 0 or fewer lives as no game in progress. SaveData forces 0 when g_newGame is
     * set, so the next load starts a new game.
     */
    static byte    g_lives        = 3;
    static byte    g_bomb         = 0;
    static byte    g_light        = 0;
    static byte    g_swap         = 0;
    static byte    g_hourglass    = 0;
    static int     g_amuletEnergy = 0;
    static byte    g_location     = 0;  //current location
    static byte    g_cycle     = 0;
    /**
     * Board snapshot in row-major 10 x 10 order, index = y*10 + x; cell x=3, y=2 is index 23.
     * g_levelState holds each cell's state plus its artefact part at the same index.
     */
    static byte    g_level[]      = null;
    static byte    g_levelState[] = null;
    /**
     * Written as a short ahead of both board arrays. LoadData sizes the two arrays from it.
     */
    static short   g_level_size   = 0;
    static byte    ispy_location  = 0;
    static byte    g_artefactParts = 0;
    static byte    g_artefactPartsCollect = 0;

    static boolean g_skipintro   = false;
    static boolean g_skiphints   = false;
    static boolean g_enablesound = true;

    // game field hint flags 0-17, I-Spy hint flags 18-19
    static boolean[] g_hints     = new boolean[20];
    static boolean   g_hints_update = true;
	
    /**
     * One completion flag per I-Spy level, 12 in all. They are saved after the board and restored
     * in the same order.
     */
    static boolean g_ispylevel[] = new boolean[12];

    /**
     * Mirrors the sound option menuLayouts[4][0][1]. Loaded into the menu by LoadData and read
     * back from it by SaveData.
     */
    static byte g_soundtype = 1;
    static int	g_soundid = -1;
                            static final byte[] g_soundtypes = { 0, 1};

    /**
     * When jesusMode is set, LoadData places the player at location 50 whatever was saved.
     * newLocation selects which sound id the progress screen queues.
     */
    static boolean godMode = false;
    static boolean jesusMode = false;
	static boolean newLocation = false;

    /**
     * When set, paint() draws the frame over every screen.
     */
    static boolean g_drawFrame = false;
    /**
     * Frame pieces as drawFrame uses them: 0 and 1 top corners, 2 top edge, 3 and 4 left and right
     * edges, 5 and 7 bottom corners, 6 bottom edge. The constructor fills each slot with a 1 x 1
     * image.
     */
    static Image[] g_frame = new Image[8];

    /**
     * Button image split into 3 columns and 2 rows of cells. The element sizes below are one cell.
     */
    static Image m_ButtonImage                      = null;

    static short m_ButtonArrowHeight;
    static short m_ButtonArrowWidth;
    static short m_ButtonElementHeight;
    static short m_ButtonElementWidth;
    static short m_HeaderElementHeight;
    static short m_HeaderElementWidth;
    static Image m_ButtonArrowImage                 = null;
    static Image m_HeaderImage                      = null;
    /**
     * Slots 0, 2 and 3 share the background image. Slot 1 holds the splash image until the first
     * loading finishes, when loadingUpdate points it at slot 0. drawLoading tests that equality to
     * decide whether to show its caption.
     */
    static Image[]    m_Back                        = new Image[4];
    /**
     * Re-entry guard. paint() returns at once while it is set, and the run loop requests a repaint
     * only when it is clear.
     */
    static boolean    paint                         = false;

    static int        lasts_id                      = -1;
    static int        lastm_id                      = -1;
    
    /**
     * Sounds
     */
	
    public final static String[] SOUND_NAMES = 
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
	
    /** SFX / music layout **/
    
	public final static boolean SOUND_TYPE[] = 
	{
		true, // fxAmuletCharged
		true, // fxAmuletZap
		true, // fxExtraTime
		true, // fxPowerUpWon
		true, // fxShardWon
		true, // fxTileDisappear
		true, // fxTilesFall
		true, // fxTilesFlyToAmulet
		true, // fxTilesReshuffle
		true, // fxTilesSwap
		false,
		false,
		false
	};

    /**
     * Maps each sound id to the id passed to Boxal. loadSounds fills it with the ids 0..12 in
     * order.
     */
    public final static int[] gSounds = new int[SOUND_MAX];

    /**
     * Top y of the progress-screen button. drawSplash recomputes it as AppHeight minus two button
     * heights, and pointerPressed tests taps against it.
     */
    static short PROGRESS_OFFSET = 530;

    /*
     * Loading data
     */
    static byte  loadingStep                        = 0;
    /**
     * Loading progress is loadingStep out of loadingStepMax. While loadingProcess is set, paint()
     * shows only the loading screen.
     */
    static byte  loadingStepMax                     = 0;
    static boolean     loadingProcess               = false;
    /**
     * Centre y of the loading bar, recomputed on each drawLoading call.
     */
    static int    LOADING_TEXT_Y	                 = 580;
    static final short LOADING_TEXT_X = 160;
    static boolean   resize_loadingbar            = false;
    /**
     * Two stacked halves: the top half is the filled bar and the bottom half the empty bar.
     */
    static Image  loadingbar;
    static Image  frameTop;
    /**
     * drawFrame draws frame_top.png only when it is given this value as y.
     */
    static int    TOP_FRAME_HEIGHT;
    
	int         error_offset      	  		= 0;
    /**
     * Text of the last exception caught by paint() or run(), prefixed "pn" or "up" and the current
     * step string.
     */
    String	    error                           = "", step = "";
    /**
     * While true, the run loop stops all sound every tick and never starts music.
     */
    boolean     midlet_pause        		  	= false;
    /**
     * Set at the end of the constructor, whether or not the resource loading threw. The run loop
     * repaints only once it is set.
     */
    boolean     init				  			= false;

	/**
	 * The four screen objects. currentState chooses which one runs; STATE_DEMO also draws the
	 * shrine.
	 */
	GameField   field 							= new GameField();
	GameISpy    ispy    						= new GameISpy();
    GameMenu    menu                            = new GameMenu();
    Shrine      shrine                          = new Shrine();

    /**
     * Shake timer for the amulet splash. updateSplash raises update_effect when update_effect_time
     * passes max minus offset, and drawSplash clears it after shifting the image by a small random
     * amount. The offset grows by half each time and is capped at max, so shakes come closer
     * together: with max 1500 and offset 10 the thresholds are 1490, 1485, 1478 ms.
     */
    boolean     update_effect                   = false;
    short         update_effect_time                = 0;
    short         update_effect_time_max            = 100;
    short         update_effect_offset                = 0;

    /**
     * Number of particles drawn. updateSplash sets it to 7 for every step.
     */
    byte          partices_count              = 0;

    /**
     * Row of EFFECT and EFFECT_TARGETS for the particle animation; -1 means no particles are moved
     * or drawn.
     */
    byte          target_id                   = -1;
    /**
     * Per particle, true once it sits on its target. Particles marked true at setup start on the
     * target with zero rate and stay there. Entry 0 decides isProgressFinished.
     */
    boolean       EFFECTS_TARGET_COMPLETE[]   = new boolean[12];
    // 7 values per particle: delay, y, y step, y rate, x, x step, x rate (16.16 fixed point)
    int           EFFECTS_VELOCITY[]          = new int[49];

	/*
	* Text data
	*/

	final int INTRO_TEXT[][] = {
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
		{ 34, 35 }
	};

	final int HINT_TEXT[] = {};
    /*
     * Graphics data & handle
     */
    Image backbuffer                                = null;
    /**
     * Graphics of backbuffer. Every screen draws into it, and paint() copies the whole buffer to
     * the display with one drawImage.
     */
    Graphics graphics                               = null;

    /**
     * SimpleCanvas constructor
     *
     * @param midlet_instance - Main application object
     */
    public SimpleCanvas( SimpleMidlet midlet_instance )
    {
        // loadSounds runs before instance is set and uses only static tables.
        loadSounds();

		SimpleCanvas.midlet_instance = midlet_instance;
		instance = this;
		setFullScreenMode( true );
		// Read after full-screen mode is switched on, so the sizes cover the whole display.
		AppHeight = (short)getHeight();
		AppWidth = (short)getWidth();
        // Seeds rnd() from the clock, so random sequences differ between runs.
        prevRnd = (int) System.currentTimeMillis();
		try
		{
			ResourceManager.setResourcePackagePrefix( "font" );

			// Builds font 0 from descriptor entries 0 and 1. FontManager.getInstance is given the
			// font count, and later calls use getInstance(0) and FontManager.instance to reach the
			// same manager.
			FontManager.getInstance( FONT_NUMBER ).createFont( 0, ResourceManager.getImageData( FONT_DESCRIPTIOR[ 0 ] ), 
													ResourceManager.getBinaryData( FONT_DESCRIPTIOR[ 1 ] ), 
													FONT_OVERLAY[ 0 ], 
													FONT_HEIGHT[ 0 ] );

			// MAX_LEVELS records of three big-endian shorts. updateSplash uses entries 1 and 2 as
			// the map x and y of each location.
			DataInputStream stream = new DataInputStream( ResourceManager.getStream( "/levels_map.bin" ) );

			for( int i = 0; i < MAX_LEVELS; i++ )
			{
				MAP_LEVELS[ i ][ 0 ] = (short)stream.readShort();
				MAP_LEVELS[ i ][ 1 ] = (short)stream.readShort();
				MAP_LEVELS[ i ][ 2 ] = (short)stream.readShort();
			}
			stream.close();
			// Both hint frame slots load the same image, and each cell is a third of it.
			hintBorder[ 0 ] = Image.createImage( "/hintframe.png" );
			elementWidth[ 0 ] = (short) (hintBorder[ 0 ].getWidth() / 3);
			elementHeight[ 0 ] = (short) (hintBorder[ 0 ].getHeight()/ 3);

			hintBorder[ 1 ] = Image.createImage( "/hintframe.png" );
			elementWidth[ 1 ] = (short) (hintBorder[ 1 ].getWidth() / 3);
			elementHeight[ 1 ] = (short) (hintBorder[ 1 ].getHeight() / 3);
            m_ButtonImage = Image.createImage( "/button.png" );
            m_ButtonElementWidth = (short) (m_ButtonImage.getWidth() / 3);
            // 3 columns by 2 rows of button cells.
            m_ButtonElementHeight = (short) (m_ButtonImage.getHeight() >> 1);
            // Every slot is filled, so the g_frame[7] null test in drawFrame passes and the frame
            // is drawn.
            for( int i = 0; i < g_frame.length; i++ )
                    g_frame[ i ] = Image.createImage( 1, 1 );
            System.out.println("---- load bg -----");
            System.out.println("---- AppHeight -----");
            System.out.println(" = "+AppHeight);
            m_Back[ 0 ] = Image.createImage( "/background.png" );
            m_Back[ 1 ] = Image.createImage( "/splash.png" );
            // Slots 2 and 3 share the background object with slot 0.
            m_Back[ 2 ] = m_Back[ 0 ];
            m_Back[ 3 ] = m_Back[ 0 ];
loadingbar = Image.createImage("/progressbar.png");
    	frameTop = Image.createImage("/frame_top.png");
TOP_FRAME_HEIGHT = frameTop.getHeight();

// LoadData needs instance (set above) and menu (built by the field initialiser), so it must stay
// after both.
LoadData();

        } catch( Exception e ) {
        }

		init = true;
    }

    /**
     * Restores progress from the record store in exactly the field order SaveData writes. It then
     * pushes the sound and hint options into the settings menu and the hint flags into the field
     * and I-Spy objects. The demo version skips it. If any read throws, fields read so far keep
     * their new values and hints are switched on.
     */
    static void LoadData()
    {
			if(!SimpleMidlet.gDemoVersion)
			{
	    try
	    {
		byte SaveData[] = ResourceManager.readRMS("CoA Storage");
		DataInputStream is = new DataInputStream( new ByteArrayInputStream( SaveData ) );	

		// The first byte of the record is the language pack index.
		currentLangpack  = (byte) is.readByte();
		
		g_skipintro   = is.readBoolean();
		g_skiphints   = is.readBoolean();

		g_soundtype  	= (byte)is.readByte(); 
                
		// settings menu: sound option and hint option
		instance.menu.menuLayouts[ 4 ][ 0 ][ 1 ] = g_soundtype;
		// Menu value 0 means hints are skipped. SaveData reverses the same mapping.
		instance.menu.menuLayouts[ 4 ][ 1 ][ 1 ] = g_skiphints ? 0 : 1;

		g_points  	= is.readInt();    
		g_ispy  	= (byte)is.readByte(); 
		g_lives  	= (byte)is.readByte(); 
		g_bomb  	= (byte)is.readByte(); 
		g_light  	= (byte)is.readByte(); 
		g_swap  	= (byte)is.readByte(); 
		g_hourglass  	= (byte)is.readByte();
		g_amuletEnergy  = is.readInt();
        g_location  	= (byte)is.readByte();

        // Overrides the saved location right after it is read.
        if(jesusMode)
        {
            g_location  	= 50;
        }

        g_cycle		= (byte)is.readByte();
        g_level_size	= (short)is.readShort();
        // Both arrays take the saved size and are filled by the two reads below. A saved size of 0
        // gives empty arrays.
        g_level = new byte[g_level_size];
        g_levelState = new byte[g_level_size];
		is.read(g_level);
		is.read(g_levelState);
		ispy_location  	= is.readByte(); 

        g_artefactParts = is.readByte();
        g_artefactPartsCollect = is.readByte();
        g_levelTime  = is.readInt();
        g_levelTimeTotal  = is.readInt();

        // The record counts as finished or empty when lives are 0 or fewer, the board size is 0,
        // or no artefact parts remain. For example 3 lives, size 100 and 0 parts still starts a
        // new game.
        g_newGame = g_lives <= 0 || g_level_size == 0 || g_artefactParts <= 0;

        // 12 I-Spy flags then 20 hint flags are read. The counts come from the array lengths, so
        // changing either length shifts every later field in existing saves.
        for( int i = 0; i < g_ispylevel.length; i++ )
        {
            g_ispylevel[ i ] = is.readBoolean();
        }
        for( int i = 0; i < g_hints.length; i++ )
        {
            g_hints[ i ] = is.readBoolean();
        }
        // Flags 0 to 17 belong to the game field and 18 and 19 to I-Spy, in the same order
        // updateData collects them.
        instance.field.amulet_hint = g_hints[0];
        instance.field.amulet_chargehint = g_hints[1];
        instance.field.match3_hint = g_hints[2];
        instance.field.match3success_hint = g_hints[3];
        instance.field.bomb_hint = g_hints[4];;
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

        instance.ispy.hint1 = g_hints[18];;
        instance.ispy.hint2 = g_hints[19];

        System.out.println(g_hints[18]);
        System.out.println(g_hints[19]);

	    } catch (Throwable e) {
            // Fallback after any read failure: hints on, and the settings menu shows the hint
            // option as enabled.
            g_skiphints = false;
            instance.menu.menuLayouts[ 4 ][ 1 ][ 1 ] = 1;
	    }
			}
    }


    /**
     * Serialises progress in the order LoadData expects. It writes only outside the demo version
     * and only when the last updateData succeeded. Any exception is passed to ErrorReporter and
     * nothing is stored.
     */
    static void SaveData()
    {
        if(!SimpleMidlet.gDemoVersion && updateSuccess)
        {
	    try
	    {
		// A new game is stored with 0 lives, so LoadData sets g_newGame again.
		if(g_newGame)
        {
            g_lives = 0;
        }
		// Menu settings win over the fields: sound type and hint skipping are taken from
		// menuLayouts[4] just before writing.
		g_soundtype = (byte) instance.menu.menuLayouts[ 4 ][ 0 ][ 1 ];
		g_skiphints = instance.menu.menuLayouts[ 4 ][ 1 ][ 1 ] == 0;
        ByteArrayOutputStream new_bm_out = new ByteArrayOutputStream();
        DataOutputStream os_new = new DataOutputStream( new_bm_out );

        os_new.writeByte(currentLangpack);
		os_new.writeBoolean(g_skipintro);
        os_new.writeBoolean(g_skiphints);
		os_new.writeByte(g_soundtype);
        os_new.writeInt(g_points);
        os_new.writeByte(g_ispy);
        os_new.writeByte(g_lives);
        os_new.writeByte(g_bomb);
        os_new.writeByte(g_light);
        os_new.writeByte(g_swap);
        os_new.writeByte(g_hourglass);
        os_new.writeInt(g_amuletEnergy);

		os_new.writeByte(g_location);
        os_new.writeByte(g_cycle);

        os_new.writeShort(g_level_size);

        // Missing board arrays are replaced with zero bytes of g_level_size. The number of bytes
        // written then matches the size short written just above.
        if(g_level == null)
        {
            g_level = new byte[g_level_size];
        }

        if(g_levelState == null)
        {
            g_levelState = new byte[g_level_size];
        }
                        
        os_new.write(g_level);
        os_new.write(g_levelState);

		os_new.writeByte(ispy_location); 

        os_new.writeByte(g_artefactParts);
        os_new.writeByte(g_artefactPartsCollect);

        os_new.writeInt(g_levelTime);
        os_new.writeInt(g_levelTimeTotal);
                        
		for(int i=0;i<g_ispylevel.length;i++)
	    	{
				os_new.writeBoolean(g_ispylevel[i]);
	    	}
		for(int i=0;i<g_hints.length;i++)
	    	{
				os_new.writeBoolean(g_hints[i]);
	    	}
                        // The whole record is built in memory first and written with one writeRMS
                        // call.
                        ResourceManager.writeRMS("CoA Storage", new_bm_out.toByteArray());

	    } catch (Throwable e) {
                ErrorReporter.report( e );
	    }
            }
    }
	/**
	 * Loads a splash image by path, reusing m_Back[0] for any path containing background.png.
	 * Returns null if loading throws.
	 */
	static Image createSplashDataImage( String name )
	{
		Image img = null;
		try
		{
			if( name.indexOf( "background.png" ) >= 0 )
			{
				img = m_Back[ 0 ];
			} else {
				img = Image.createImage( name );
			}
        }
        catch(Exception ex){}

		return img;
	}

    /**
     * Draws the eight-piece frame around the 320-pixel canvas. Edges are tiled under clips that
     * keep them between the corners, and the corners go last. y is the top of the frame, but it
     * becomes 0 unless the I-Spy background effect is active, so frame_top.png, drawn only when y
     * equals its height, appears only in that case.
     */
    static void drawFrame( Graphics g, int y )
    {
            if( splashEffect != SPLASH_EFFECT_SHOW_ISPY_BACK ) y = 0;
            if( y == TOP_FRAME_HEIGHT ) {
g.drawImage(frameTop,0,0,0);
            }

        if( g_frame[ 7 ] != null )
        {
            // Clips the top and bottom edge tiles to the span between the corners, using piece 0's
            // width for both sides.
            g.setClip( 
                        g_frame[ 0 ].getWidth(),
                        y,
                        CANVAS_W - ( g_frame[ 0 ].getWidth() << 1 ), 
                        SimpleCanvas.AppHeight );

            for( int x = 0; x < CANVAS_W; x += g_frame[ 2 ].getWidth() )
            {
                g.drawImage( g_frame[ 2 ], x, y, 0 );
                g.drawImage( g_frame[ 6 ], x, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM );
            }

            // Clips the side tiles vertically between piece 0's height at the top and piece 6's
            // height at the bottom.
            g.setClip( 
                        0,
                        g_frame[ 0 ].getHeight(),
                        CANVAS_W,
                        SimpleCanvas.AppHeight - g_frame[ 0 ].getHeight() - g_frame[ 6 ].getHeight() );
            // Side edges are tiled from y down to the bottom of the screen.
            for( int _y = y; _y < SimpleCanvas.AppHeight; _y += g_frame[ 3 ].getHeight() )
            {
                g.drawImage( g_frame[ 3 ], 0, _y, 0 );
                g.drawImage( g_frame[ 4 ], CANVAS_W, _y, Graphics.RIGHT | Graphics.TOP );
            }
            
            g.setClip( 
                        0,
                        0,
                        CANVAS_W,
                        SimpleCanvas.AppHeight );
            
            // Corners are drawn after the full clip is restored so they cover the edge tile ends.
            g.drawImage( g_frame[ 0 ], 0, y, 0 );
            g.drawImage( g_frame[ 1 ], CANVAS_W, y, Graphics.TOP | Graphics.RIGHT );
            g.drawImage( g_frame[ 5 ], 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM );
            g.drawImage( g_frame[ 7 ], CANVAS_W, SimpleCanvas.AppHeight, Graphics.RIGHT | Graphics.BOTTOM );
        }

    }

    /**
     * Draws the loading screen: background, optional caption, the empty half of loadingbar, then
     * the filled half clipped to loadingStep/loadingStepMax of its width. With a 200-pixel bar at
     * step 3 of 6, the clip starts at 160 - 100 = 60 and is 100 pixels wide. loadingStepMax must
     * not be 0; the division would throw and the catch would report it.
     */
    static void drawLoading( Graphics g )
    {    
            GameMenu.fillBackground2(g, (byte)0);
        // By default the bar's centre sits half a bar height above the bottom of the screen.
        LOADING_TEXT_Y = SimpleCanvas.AppHeight - ( SimpleCanvas.loadingbar.getHeight() >> 1 );
            try {
                // True only after a first loading has finished and replaced the splash image.
                // Later loads show caption 45 at AppHeight*320/640, half the height (240 on a 480
                // screen), with the bar one font line below it.
                if(m_Back[ 1 ] == m_Back[ 0 ])
            {
                LOADING_TEXT_Y = SimpleCanvas.AppHeight * CANVAS_W / CANVAS_H_BASE;
                    FontManager.instance.drawString( g, 0, ResourceManager.getStringData( 45, m_Texts ), SimpleCanvas.LOADING_TEXT_X, SimpleCanvas.LOADING_TEXT_Y , 33);
                LOADING_TEXT_Y += FontManager.instance.getFontHeight( 0 );
            }
            g.drawRegion(SimpleCanvas.loadingbar, 0, SimpleCanvas.loadingbar.getHeight() >> 1, SimpleCanvas.loadingbar.getWidth(), SimpleCanvas.loadingbar.getHeight() >> 1, 0, SimpleCanvas.LOADING_TEXT_X, SimpleCanvas.LOADING_TEXT_Y, Graphics.VCENTER | Graphics.HCENTER);
            g.setClip(SimpleCanvas.LOADING_TEXT_X - ( SimpleCanvas.loadingbar.getWidth() >> 1 ), SimpleCanvas.LOADING_TEXT_Y - ( SimpleCanvas.loadingbar.getHeight() >> 2 ), SimpleCanvas.loadingStep * SimpleCanvas.loadingbar.getWidth() / SimpleCanvas.loadingStepMax, SimpleCanvas.loadingbar.getHeight() >> 1);
            g.drawRegion(SimpleCanvas.loadingbar, 0, 0, SimpleCanvas.loadingbar.getWidth(), SimpleCanvas.loadingbar.getHeight() >> 1, 0, SimpleCanvas.LOADING_TEXT_X, SimpleCanvas.LOADING_TEXT_Y, Graphics.VCENTER | Graphics.HCENTER);
            g.setClip(0, 0, CANVAS_W, SimpleCanvas.AppHeight);
            } catch (Exception ex) {ErrorReporter.report(ex);} 
    }

    /**
     * Renders the current splash step in layers. A white fill comes first for the no-frame effect.
     * Once updateSplash has loaded the step, it draws the splash image in its effect's layout, the
     * effect overlays, the progress caption and button, the particles, the caption clipped to the
     * lower 90% of the screen, and finally the frame unless the effect is SPLASH_EFFECT_NO_FRAME.
     */
    static void drawSplash( Graphics g )
    {
        if(splashEffect == SPLASH_EFFECT_NO_FRAME)
        {
                g.setColor(0xffffff);
                g.fillRect(0,0,CANVAS_W,AppHeight);
        }

                if( splashInit ) {
                    byte ox = 0,
                    oy = 0;

                    if( splashEffect == SPLASH_EFFECT_GET_AMULET )
                    {
                        if( instance.update_effect )
                        {
                            // The shake offset applies only to frames where updateSplash raised
                            // update_effect, and the flag is cleared so the next frame is drawn
                            // unshifted.
                            ox = (byte)( rnd( 5 ) - 2 );
                            oy = (byte)( rnd( 5 ) - 2 );
                            instance.update_effect = false;
                        }
                    }
					if( SPLASH_EFFECT_SHOW_ISPY_BACK == splashEffect )
					{
						// The I-Spy background is centred half the top frame's height lower, below
						// the frame_top image.
						oy = (byte)(frameTop.getHeight() >> 1);
					}
                    // The amulet image is drawn only during the first four fifths of the step.
                    // With 5000 ms it disappears after 4000 ms, and the overlay below starts 100
                    // ms earlier at 3900 ms, so the two overlap briefly.
                    if( splashEffect != SPLASH_EFFECT_GET_AMULET ||  ( splashTime <= splashTimeMax - splashTimeMax / 5 )  )
                    {
                        if( splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL )
                        {
                            // Tiles the image over the screen: 320 / w + 1 columns, so a 100-pixel
                            // tile gives 4 columns covering 400 pixels and no gap at the right
                            // edge.
                            short w = (short)splash.getWidth();
                            short h = (short)splash.getHeight();
                            byte cx = (byte)( CANVAS_W / w + 1 );
                            byte cy = (byte)( AppHeight / h + 1 );
                            int mx,my;
                            for( my = 0; my < cy; my++ )
                            {
                                for( mx = 0; mx < cx; mx++ )
                                {
                                    g.drawImage( splash, w * mx, h * my, 0 );
                                }
                            }
                        } 
                        else if( splashEffect == SPLASH_EFFECT_SHOW_PROGRESS )
                        {
                            int mx,my;
                            // Progress screen: map tiles are stacked upward from the top of the
                            // bottom-anchored shrine image until they pass the top of the screen.
                            // The shrine image goes last at the bottom.
                            for( my = AppHeight - splash.getHeight(); my > 0; my -= mapImage.getHeight() )
                            {
                                for( mx = 0; mx < AppWidth; mx += mapImage.getWidth() )
                                {
                                    g.drawImage( mapImage, mx, my, Graphics.LEFT | Graphics.BOTTOM );
                                }
                            }
                            g.drawImage( splash, 0, AppHeight, Graphics.LEFT | Graphics.BOTTOM );
                        } else {

                             // 160 is the centre of the 320-pixel canvas.
                             g.drawImage( splash, ox + 160, oy + ( SimpleCanvas.AppHeight >> 1 ), Graphics.HCENTER | Graphics.VCENTER );
                        }
                    }
                    if( splashEffect == SPLASH_EFFECT_GET_AMULET )
                    {
                        if( splashTime > splashTimeMax - splashTimeMax / 5 - 100 )
                        {
                            short w = (short)splashEffects[ 0 ].getWidth();
                            short h = (short)splashEffects[ 0 ].getHeight();
                            byte cx = (byte)( CANVAS_W / w + 1 );
                            byte cy = (byte)( AppHeight / h + 1 );
                            int mx,my;
                            for( my = 0; my < cy; my++ )
                            {
                                for( mx = 0; mx < cx; mx++ )
                                {
                                    g.drawImage( splashEffects[ 0 ], w * mx, h * my, 0 );
                                }
                            }
                        }
                    }

                    if( splashEffect == SPLASH_EFFECT_STATIC_FADE )
                    {
                        if( splashEffects[ 0 ] != null )
                        { 
                            short w = (short)splashEffects[ 0 ].getWidth();
                            short h = (short)splashEffects[ 0 ].getHeight();
                            byte cx = (byte)( CANVAS_W / w + 1 );
                            byte cy = (byte)( AppHeight / h + 1 );
                            int mx,my;
                            for( my = 0; my < cy; my++ )
                            {
                                for( mx = 0; mx < cx; mx++ )
                                {
                                    g.drawImage( splashEffects[ 0 ], w * mx, h * my, 0 );
                                }
                            }
                        }
                    }

                    if( splashEffect == SPLASH_EFFECT_AMULET || splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL )
                    {
                        if( splashEffects[ 0 ] != null )
                        {
                            g.drawImage( splashEffects[ 0 ], 
                                            ( 160 ) ,
                                            ( AppHeight >> 1 ),
                                            Graphics.HCENTER | Graphics.VCENTER );
                        }
                    }

                    // 8 is SPLASH_EFFECT_SHOW_PROGRESS.
                    if( 8 == splashEffect )
                    {
                        int len = instance.MAP_LEVELS.length;
                        byte w = (byte)(splashEffects[ 2 ].getWidth() >> 3);
                        byte h = (byte)(splashEffects[ 2 ].getHeight());
                        
                        byte w1 = (byte)(splashEffects[ 1 ].getWidth() >> 3);
                        byte h1 = (byte)(splashEffects[ 1 ].getHeight());

                        int country = instance.field.getShrineNum() + 1;
                        PROGRESS_OFFSET = (short)( AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2 );
                        // Caption is the country name and sub-level, e.g. "<country> 2/3". If the
                        // lookup throws, for instance when getShrineNum() + 1 is beyond the 12
                        // entries of MAP_COUNTRY_TEXT, the first country with "1/3" is shown
                        // instead.
                        String totalLevelsText = "NOTHING";
                        try
                        {
                            totalLevelsText = ResourceManager.getStringData( MAP_COUNTRY_TEXT[ instance.field.getShrineNum() + 1 ], m_Texts ) + " " + (instance.field.getShrineSubLevel() + 1) + "/" + instance.field.getShrineLevels();
                        }
                        catch( Exception ex )
                        {
                            try
                            {
                                totalLevelsText = ResourceManager.getStringData( MAP_COUNTRY_TEXT[ 0 ], m_Texts ) + " 1/3";
                            }
                            catch( Exception ex1 )
                            {

                            }
                        }
                        String buttonText;
                        try
                        {
                            GameMenu.drawText( g, CANVAS_W >> 1, ( AppHeight / 6), totalLevelsText, 0, Graphics.BOTTOM | Graphics.HCENTER, true, 304, FontManager.instance.getFontHeight( 0 ) >> 1 );
                            buttonText = ResourceManager.getStringData( 162, m_Texts );
                        }
                        catch( Exception ex )
                        {
                            ErrorReporter.report(ex);
                            // Used when the localized text or the caption drawing throws.
                            buttonText = "Start";
                        }

                        // The start button appears only after the map marker has reached the
                        // current location.
                        if( isProgressFinished() )
                        {
                            GameMenu.drawButton( g,  53, PROGRESS_OFFSET, 213, SimpleMidlet.BUTTON_HEIGHT, selectedProgress > 0, m_ButtonImage, m_ButtonElementWidth, m_ButtonElementHeight, true, buttonText, true );
                        }
                    }

                    // Draws each particle in EFFECT_ORDER at the 16.16 position in its 7-int block
                    // (y at +1, x at +4) shifted down to pixels. Crystal-location particles
                    // (effect 3) appear only once their delay has run out. On the progress screen
                    // only particles using image 0 are drawn, and once the marker has arrived it
                    // blinks, hidden for about the first 100 ms of every 600.
                    if( instance.target_id > -1 )
                    {   
                        int oy1 = 0;
                        if( 8 == splashEffect )
                        {
                            // Progress-screen particle y values are taken relative to the top of
                            // the bottom-anchored shrine image.
                            oy1 = AppHeight - splash.getHeight();
                        }
                        for( int p = 0; p < instance.partices_count; p++ )
                        {
                            if( splashEffects[ EFFECT_ORDER[ currentOrder ][ p ] ]  != null  && 
                                ( instance.EFFECTS_VELOCITY[ EFFECT_ORDER[ currentOrder ][ p ]  * 7 ] <= 0 || splashEffect != 3 ) &&
                                ( 8 != splashEffect || splashEffects[ EFFECT_ORDER[ currentOrder ][ p ] ]   == splashEffects[ 0 ] ) &&
                                ( 8 != splashEffect || ( !isProgressFinished() || System.currentTimeMillis() % 600 > 100)  ) ) 
                            {
                                g.drawImage( 
                                            splashEffects[ EFFECT_ORDER[ currentOrder ][ p ] ], 
                                            instance.EFFECTS_VELOCITY[ EFFECT_ORDER[ currentOrder ][ p ]  * 7 + 4 ] >> 16,
                                            ( instance.EFFECTS_VELOCITY[ EFFECT_ORDER[ currentOrder ][ p ] * 7 + 1 ] >> 16 ) + oy1,
                                            Graphics.HCENTER | Graphics.VCENTER 
                                );
                            }
                        }
                    }
			// Captions are clipped to the lower 90% of the screen.
			int clipH = ( AppHeight * 90 ) / 100;
			g.setClip( 0, AppHeight - clipH, CANVAS_W, clipH );
                    if( splashText != null )
                    {
                        // Captions taller than the clip scroll up from the bottom as the offset
                        // grows. Shorter ones are pinned: with AppHeight 480 and 3 lines of 16
                        // pixels, splashTextHeight is 64 and the lines end at y 416, 432 and 448.
                        int y = AppHeight - ( splashTextScrollOffset >> 16 );
                        boolean overflow = splashTextHeight > ( AppHeight * 90 ) / 100;
                        if( !overflow )
                        {
                            y = AppHeight - splashTextHeight;
                        }

                        for( int t = 0; t < splashText.size(); t++ )
                        {
                            FontManager.getInstance( 0 ).drawString( g, 0, ( String )splashText.elementAt( t ), 160,  y, Graphics.BOTTOM | Graphics.HCENTER );
                            y += FontManager.getInstance( 0 ).getFontHeight( 0 );
                        }
                    }

                    g.setClip( 0, 0, CANVAS_W, SimpleCanvas.AppHeight );
                    // 10 is SPLASH_EFFECT_NO_FRAME, the only effect drawn without the frame.
                    if(10 != splashEffect)
                    {
                            drawFrame(g, TOP_FRAME_HEIGHT);
                    }
                }
    }

    /**
     * Returns the number of wrapped lines of string id times the font height, e.g. 5 lines at 16
     * pixels gives 80. Returns 0 if the lookup or wrapping throws.
     */
    static int getTextHeight( int id, int width, int font )
    {
        int textHeight = 0;
        try { 
            textHeight =  FontManager.getInstance( 0 ).wrapText( font, ResourceManager.getStringData( id, m_Texts ), width ).size() * FontManager.getInstance( 0 ).getFontHeight( font );
        } catch( Exception ex ){}

        return textHeight;
    }

    /**
     * Opens a hint box of width w, at least two border cells wide. Its height is the wrapped text
     * at 1.5 line spacing plus one line, capped at 80% of the screen; the caller's h is used only
     * if the text lookup throws. For example, 3 lines in a 16-pixel font give (3+1)*(16+8) = 96,
     * under the 384 cap of a 480 screen. When hints are skipped it returns at once for frame 0
     * only.
     */
    static void initHint( short w, short h, short id, int timeMax, byte frame )
    {
        if(g_skiphints && frame == 0) return;

        currentHintFrame = frame;
        try
        {
            h = (short)( ( AppHeight * 80 ) / 100 );
            // Text is wrapped to the box width minus one border cell, half a cell on each side.
            splashText = FontManager.getInstance( 0 ).wrapText( 0, ResourceManager.getStringData( id, m_Texts ), w - elementWidth[ currentHintFrame ] );
            hintTextHeight =  ( splashText.size() + 1 ) * ( FontManager.getInstance( 0 ).getFontHeight( 0 ) + ( FontManager.getInstance( 0 ).getFontHeight( 0 ) >> 1 ) );                    

            h = (short)Math.min( hintTextHeight, h );  
        }
        catch(Exception ex)
        {
            System.out.println("dupa");
        }
        // Both sizes are raised to at least two border cells so the corner pieces never overlap.
        hintHeight = h < ( elementHeight[ currentHintFrame ] << 1 ) ? (short)( elementHeight[ currentHintFrame ] << 1 ) : h;
        hintWidth = w < ( elementWidth[ currentHintFrame ] << 1 ) ? (short)( elementWidth[ currentHintFrame ] << 1 ) : w;
        try { 
            splashTimeMax = timeMax;
            splashText = FontManager.getInstance( 0 ).wrapText( 0, ResourceManager.getStringData( id, m_Texts ), w - elementWidth[ currentHintFrame ] );
            // Scroll distance is the box height plus the text block. For 3 lines of 16 pixels in a
            // 96-pixel box that is 160, and with timeMax 8000 the speed is 160*65536/8000 = 1310
            // per ms in 16.16. A timeMax of 0 throws here and skips the rest of the scroll setup,
            // but the hint still opens.
            splashTextHeight = (short)( h + ( splashText.size() + 1 ) * FontManager.getInstance( 0 ).getFontHeight( 0 ) );
            splashTextScrollSpeed = ( (splashTextHeight * 65536)  / splashTimeMax );
            // Scrolling starts one line below the start position so the first line moves into
            // view.
            splashTextScrollOffset = -( FontManager.getInstance( 0 ).getFontHeight( 0 ) << 16 );

        } catch( Exception ex ){}

        showHint = true;
        hintTime = System.currentTimeMillis();
    }
    

    /**
     * Resets the bar to step 0 of nSteps and silences all sound for the duration of loading.
     */
    static void initLoading( byte nSteps )
    {
        loadingStep = 0;
        loadingStepMax = nSteps;
        loadingProcess = true;
	stopAll();
    }

    /**
     * Arms splash sequence id with caption row textIndex and effect argument effect. Because
     * splashTimeMax is 0, the next updateSplash call loads step 0 instead of advancing time.
     */
    static void initSplash( byte id, byte textIndex, byte effect )
    {
        splashId = 0;
	    splashPrefixId = id;
        showSplash = true;
        splashInit = false;
        splashTime = 0;
        splashTimeMax = 0;
        splashText = null;
        splashTextIndex = textIndex;
        splashEffectId = effect;
	    splashSound = false;
	    splashSoundid = -1;
	    splashSounddelay = -1;

        // scale the first 7 particle positions to the screen once
        if(!resize) {
            System.out.println( "resize" );
            // Scales the first 7 pairs of every row: x 195 becomes 195*320/360 = 173, and y 352 on
            // a 480-pixel screen becomes 264. EFFECT rows other than 1 first get 10 added to y, so
            // (352+10)*480/640 = 271. EFFECT_TARGETS rows get no such addition.
            for( int i = 0; i < 4; i++ ) {
                        for( int j = 0; j < 14; j+=2 )
                        {
                            EFFECT_TARGETS[ i ][j] = (short)((EFFECT_TARGETS[ i ][ j ] * CANVAS_W) / CANVAS_W_BASE);
                            EFFECT_TARGETS[ i ][j + 1] = (short)((EFFECT_TARGETS[ i ][ j + 1] * SimpleCanvas.AppHeight) / CANVAS_H_BASE);
                    
if(i != 1)
{
                            EFFECT[ i ][j + 1] += 10;
                            EFFECT[ i ][j] = (short)((EFFECT[ i ][j] * SimpleCanvas.CANVAS_W) / CANVAS_W_BASE);
                            EFFECT[ i ][j + 1] = (short)((EFFECT[ i ][j+1] * SimpleCanvas.AppHeight) / CANVAS_H_BASE);
}
                        }
}
                resize = true;
        }
    }

    /**
     * True when no particle animation is running; otherwise true once particle 0 has reached its
     * target.
     */
    static boolean isProgressFinished()
    {
        return instance.target_id > -1 ? instance.EFFECTS_TARGET_COMPLETE[ 0 ] : true;
    }

    /**
     * Fills gSounds and builds parallel path and flag arrays for Boxal.initSound. A slot receives
     * its SOUND_NAMES path and SOUND_TYPE flag only where the id equals its position, which every
     * entry of this list satisfies because the ids run 0..12 in order.
     */
    static void loadSounds()
    {
        byte[] types = 
	{			 
	 fxAmuletCharged,
         fxAmuletZap,
         fxExtraTime,
         fxPowerUpWon,
         fxShardWon,
         fxTileDisappear,
         fxTilesFall,
         fxTilesFlyToAmulet,
         fxTilesReshuffle, 
	 fxTilesSwap,
	 music_menu,
	 music_map,
	 music_game,	 
	};

		String paths[] = new String[ types.length ];
		boolean musics[] = new boolean[ types.length ];

		for( int i = 0; i < types.length; i++ )
		{
			gSounds[ i ] = types[ i ];

			if( types[ i ] == i )
			{
				paths[ i ] = SOUND_NAMES[ i ];
				musics[ i ] = SOUND_TYPE[ i ];
			}
		}

        Boxal.initSound( paths, musics );
    }

    /**
     * Advances the bar one step per call, stopping at loadingStepMax. The call after that
     * repaints, waits 500 ms so the full bar stays visible, ends loading, and makes m_Back[1] the
     * background. With 3 steps the calls give 1, 2, 3 and the fourth call finishes. The sleep
     * blocks the calling thread.
     */
    static void loadingUpdate()
    {
	stopAll();
        if( loadingStep == loadingStepMax ) 
        {
	    instance.repaint();


	    try
	    {
		Thread.sleep( 500 );
	    }
	    catch(Exception e){}

            m_Back[ 1 ] = m_Back[ 0 ];
            loadingProcess = false;
        } else {
            loadingStep = ( loadingStep + 1 < loadingStepMax ) ? (byte)( loadingStep + 1 ) : loadingStepMax;
        }

	instance.repaint();
    }

    static void playMusic( int id )
    {
    }

    /**
     * Plays effect id once, and only while the settings sound option is nonzero.
     */
    static void playSfx( int id )
    {
        if( instance.menu.menuLayouts[ 4 ][ 0 ][ 1 ] != 0 )
        {
	        Boxal.play( id, 1 );
        }
    }

    static void playSound( int id )
    {
    }

    /**
     * Multiplies the seed by 125 modulo 2796203, stores the result as the new seed, and returns
     * its absolute value minus 1. A seed of 1000 gives 125000 and returns 124999. The remainder
     * keeps the sign of the product, hence the Math.abs.
     */
    public static int rnd()
    {
        return Math.abs( prevRnd = ( prevRnd * 125 ) % 2796203  ) - 1;
    }

    public static int rnd( int v )
    {
        // Reduces rnd() modulo v, using 1 when v is below 1. For example 124999 % 5 = 4.
        return rnd() % ( v >= 1 ? v : 1 );
    }

    /**
     * Only records the request. The run loop starts the track on a later tick.
     */
    static void setMusic(int music, boolean repeat) {
		
		mNewMusicToPlay = music;
	}


    static void stopAll()
    {
	Boxal.stopAll();
    }

    /**
     * Copies the live game into the g_* save fields, then saves if the copy succeeded. With isSave
     * it copies counters, timers, hint flags and the 10 x 10 board from the field and clears the
     * I-Spy flags. That counts as success only when the board exists and artefact parts remain.
     * Separately, when g_ispy is 1 it copies the 12 I-Spy results and both I-Spy hints, which is
     * also a success.
     */
    static void updateData( boolean isSave )
    {
        // Starts false, so a call with nothing to copy saves nothing.
        updateSuccess = false;
        if( instance.field != null && isSave )
        {
                g_points = GameField.gamePoints;
                g_lives = (byte) instance.field.gameLives;

                g_bomb = (byte) instance.field.gameBomb;
                g_hourglass = (byte) instance.field.gameHourglass;

                g_swap =  (byte) instance.field.gameSwap;
                g_light = (byte) instance.field.gameLighting;

                g_amuletEnergy = instance.field.poseidonEnergy;
                g_artefactParts = instance.field.m_FieldArtefactParts;
                g_artefactPartsCollect = instance.field.m_FieldArtefactPartsCollect;

                g_levelTime = instance.field.currentTime;
                g_levelTimeTotal = instance.field.totalTime;
                            
                // the game field is 10 x 10
                g_level_size = (short)(10 * 10);
                        
                // Arrays are replaced only when missing or of a different size. A loaded 100-byte
                // board is reused.
                if( g_level == null || g_level.length != g_level_size )
                {
                    g_level = new byte[ g_level_size ];
                }

                if( g_levelState == null || g_levelState.length != g_level_size )
                {
                    g_levelState = new byte[ g_level_size ];
                }
                System.out.println("clean ispy level:"+g_ispylevel.length);
                // A field save resets all I-Spy completion flags; the I-Spy branch below can set
                // them again.
                for( int i = 0; i < g_ispylevel.length; i++ )
                {
                        g_ispylevel[ i ] = false;
                }

                        g_hints[ 0 ] = instance.field.amulet_hint;
                        g_hints[ 1 ] = instance.field.amulet_chargehint;
                        g_hints[ 2 ] = instance.field.match3_hint;
                        g_hints[ 3 ] = instance.field.match3success_hint;
                        g_hints[ 4 ] = instance.field.bomb_hint;;
                        g_hints[ 5 ] = instance.field.swap_hint;
                        g_hints[ 6 ] = instance.field.hour_hint;
                        g_hints[ 7 ] = instance.field.light_hint;
                        g_hints[ 8 ] = instance.field.life_hint;
                        g_hints[ 9 ] = instance.field.bomb_get_hint;
                        g_hints[ 10 ] = instance.field.swap_get_hint;
                        g_hints[ 11 ] = instance.field.hour_get_hint;
                        g_hints[ 12 ] = instance.field.light_get_hint;
                        g_hints[ 13 ] = instance.field.life_get_hint;
                        g_hints[ 14 ] = instance.field.freeze_hint;
                        g_hints[ 15 ] = instance.field.lock_hint;
                        g_hints[ 16 ] = instance.field.freeze2x_hint;
                        g_hints[ 17 ] = instance.field.lock2x_hint;

                // Cell i is read from row i / 10, column i % 10, so i = 47 is row 4, column 7.
                // State and artefact part are added into one byte.
                if( instance.field.m_bFieldElements != null && instance.field.m_bFieldElements[ 0 ][ 0 ] != null ) {
                
                    for( int i = 0; i < g_level_size; i++ )
                    {
                            int y = i / 10;
                            int x = i % 10;
                
                            g_level[ i ] = (byte)instance.field.m_bFieldElements[ y ][ x ].m_type;
                            g_levelState[ i ] = (byte)( instance.field.m_bFieldElements[ y ][ x ].m_state + instance.field.m_bFieldElements[ y ][ x ].m_artefactPart );
                    }
                    updateSuccess = true;
}

                // A board with no artefact parts left is not saved.
                if( g_artefactParts < 1 ) {
                    updateSuccess = false;
}
            }

            // Runs regardless of isSave, so I-Spy progress is saved on either call.
            if(instance.ispy != null && g_ispy == 1)
            {
System.out.println("SimpleCanvas.instance.ispy.levelComplete.length= "+SimpleCanvas.instance.ispy.levelComplete.length);
                        for( int i = 0; i < 12; i++ )
                        {
                                g_ispylevel[ i ] = SimpleCanvas.instance.ispy.levelComplete[ i ];
                        }
                        g_hints[ 18 ] = instance.ispy.hint1;
                        g_hints[ 19 ] = instance.ispy.hint2;
                        updateSuccess = true;
            }
                            		
	// SaveData checks updateSuccess and the demo flag itself as well.
	if(updateSuccess) {
			SimpleCanvas.SaveData();
		}
    }

    static void updateMedia()
    {
        new Thread( new Runnable()
        {
            public void run()
            {
                while( work )
		{
		}
            }
        }).start();
    }


    /**
     * Advances the splash by time milliseconds. While a step runs (image loaded and splashTime
     * below splashTimeMax) it moves particles, the shake timer, the caption scroll and the delayed
     * sound. Otherwise it loads the next step from splashPrefixId and splashId: duration, caption,
     * effect, image and the particle start state. If loading throws, for instance when splashId
     * has passed the sequence's last step, the splash closes.
     */
    static void updateSplash( long time )
        throws MediaException
    {
        // Sequence 1 requests menu music on every tick; the progress screen requests map music.
        if( splashPrefixId == 1 )
        {
            SimpleCanvas.setMusic( SimpleCanvas.music_menu, true );
        }

            if( SPLASH_EFFECT_SHOW_PROGRESS == splashEffect)
            {
				    SimpleCanvas.setMusic( SimpleCanvas.music_map, true );
                // When the tap countdown reaches zero, the step is forced to end by moving
                // splashTime past its maximum.
                if( selectedProgress > 0 )
                {
                    selectedProgress--;
                    if( selectedProgress <= 0 )
                    {
                        splashInit = false;
                        splashTime = splashTimeMax + 1;
                        splashLastPress  = System.currentTimeMillis();
                    }
                }
            }

        if( splash != null && splashTime < splashTimeMax )
        {
                if( SimpleCanvas.instance.target_id > -1 )
                {
                    int pcount = SimpleCanvas.instance.partices_count;
		    // The crystal-get animation updates only the splashEffectId + 1 particles up to the
		    // new crystal.
		    if( splashEffect == SPLASH_EFFECT_CRYSTAL_GET )
		    {
			pcount = splashEffectId + 1;
		    }

                        // Each particle owns 7 ints: delay, y, y step, y rate, x, x step, x rate.
                        // While the delay is positive it only counts down. After that each axis
                        // adds its step to its position, adds rate*time to the step, and is
                        // clamped at the target in the direction the rate points. With start y
                        // 100, target 300 and offset 5000, the rate is 200*65536/5000 = 2621, so
                        // at 10 ms ticks the marker arrives in about 31 ticks.
                        for( int i = 0, t_p = 0; t_p < pcount; t_p++ )
                        {
                            if( SimpleCanvas.instance.EFFECTS_VELOCITY[ i ] <= 0 )
                            {
                                i++;
                                SimpleCanvas.instance.EFFECTS_VELOCITY[ i ] += SimpleCanvas.instance.EFFECTS_VELOCITY[ i + 1 ]; // position
                                SimpleCanvas.instance.EFFECTS_VELOCITY[ i + 1 ] += SimpleCanvas.instance.EFFECTS_VELOCITY[ i + 2 ] * time; // step
                                i += 3;
                                if( SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 1 ] < 0 )
                                {
                                    SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ] = SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ] < ( ( EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t_p * 2 + 1 ] ) << 16 ) ? ( ( EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t_p * 2 + 1 ]  ) << 16 ) : SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ];
                                } else if( SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 1 ] > 0 ) {
                                    SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ] = SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ] > ( ( EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t_p * 2 + 1 ] ) << 16 ) ? ( ( EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t_p * 2 + 1 ] ) << 16 ) : SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ];
                                }

                                SimpleCanvas.instance.EFFECTS_VELOCITY[ i ] += SimpleCanvas.instance.EFFECTS_VELOCITY[ i + 1 ]; // position
                                SimpleCanvas.instance.EFFECTS_VELOCITY[ i + 1 ] += SimpleCanvas.instance.EFFECTS_VELOCITY[ i + 2 ] * time; // step
                                i += 3;
                                if( SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 1 ] < 0 )
                                {
                                    SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ] = SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ] < ( ( EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t_p * 2 ] ) << 16 ) ? ( ( EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t_p * 2 ] ) << 16 ) : SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ];
                                } else if( SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 1 ] > 0 ) {
                                    SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ] = SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ] > ( ( EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t_p * 2 ] ) << 16 ) ? ( ( EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t_p * 2 ] ) << 16 ) : SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ];
                                }
                                // The particle is complete only when both x and y sit exactly on
                                // the target. The clamps above make that happen instead of
                                // overshooting.
                                if( SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 3 ] == ( ( EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t_p * 2 ] ) << 16 ) &&
                                    SimpleCanvas.instance.EFFECTS_VELOCITY[ i - 6 ] == ( ( EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t_p * 2 + 1 ] ) << 16 ) )
                                {
                                    SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[ t_p ] = true;
                                }
                            } else {
                                // Still waiting: only the delay is reduced, and i jumps to the
                                // next 7-int block.
                                SimpleCanvas.instance.EFFECTS_VELOCITY[ i++ ] -= time; // delay
                                i += 6;
                            }
                        }
                }

                splashTime += time;
                SimpleCanvas.instance.update_effect_time += time;

                // The shake threshold is max minus offset; the excess carries over to the next
                // period.
                if( SimpleCanvas.instance.update_effect_time > SimpleCanvas.instance.update_effect_time_max - SimpleCanvas.instance.update_effect_offset )
                {
                    SimpleCanvas.instance.update_effect = true;
                    SimpleCanvas.instance.update_effect_time -= ( SimpleCanvas.instance.update_effect_time_max - SimpleCanvas.instance.update_effect_offset );
                    SimpleCanvas.instance.update_effect_offset += SimpleCanvas.instance.update_effect_offset / 2 ;
                    SimpleCanvas.instance.update_effect_offset = SimpleCanvas.instance.update_effect_offset < SimpleCanvas.instance.update_effect_time_max ? SimpleCanvas.instance.update_effect_offset : SimpleCanvas.instance.update_effect_time_max;
                }
	        // The caption scroll advances by speed times elapsed milliseconds, in 16.16.
	        splashTextScrollOffset += ( splashTextScrollSpeed * time );

		// Once the delay goes negative, the sound calls fire a single time.
		if( splashSound )
		{
			if( splashSounddelay < 0 )
			{                
                            playSound( splashSoundid );
                            playMusic( 327680 );
                            				
			    splashSound = false;
                            
			}
			else
			{
			    splashSounddelay -= time; 
			}
		}

        }
        else
        {
            try
            {
                System.out.println("splash init :" + splashTextIndex+" splashId="+splashId);
                splashInit = false;
	        splashTime = 0;
                // An index past the end of the sequence throws here, and the catch closes the
                // splash.
                splashTimeMax = splashDataTime[ splashPrefixId ][ splashId ];

                if( splashTextIndex > -1 )
                {
                    // The caption is wrapped to the width between the two side frame pieces, 320
                    // minus twice the width of g_frame[3].
                    splashText = FontManager.getInstance( 0 ).wrapText( 0, ResourceManager.getStringData( SimpleCanvas.instance.INTRO_TEXT[ splashTextIndex ][ splashId ], m_Texts ), CANVAS_W - ( g_frame[ 3 ].getWidth() << 1) );
                } else {
                    splashText = null;
                }

                if( splashText != null )
                { 
                    // Over a full step the caption scrolls by its own height. For example, 4 lines
                    // of 16 pixels make 80, and at 20000 ms the speed is 80*65536/20000 = 262 per
                    // ms in 16.16.
                    splashTextHeight = (short)( ( 1 + splashText.size() ) * FontManager.getInstance( 0 ).getFontHeight( 0 ) );
                    splashTextScrollSpeed = ( (splashTextHeight * 65536)  / splashTimeMax );
                }

                splashTextScrollOffset = -( FontManager.getInstance( 0 ).getFontHeight( 0 ) << 16 );

                // splashId is incremented after the current step's entry is used, so it always
                // names the next step.
                splashEffect = splashGameIntroEffect[ splashPrefixId ][ splashId ];
                if( splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK )
                {
                    // The I-Spy background image is chosen by splashEffectId rather than by
                    // splashData.
                    splash = Image.createImage( "/ispy_" + splashEffectId + ".png" );
                    splashId++;
                } else if( 8 == splashEffect ) {
                    splash = createSplashDataImage( splashData[ splashPrefixId ][ splashId++ ] );
                }  else {
                    splash = createSplashDataImage( splashData[ splashPrefixId ][ splashId++ ] );
                }

                int p = 0;

		// Defaults for every step: 7 particles, no animation row, no start delay and a 5000 time
		// divisor. The cases below change these as needed.
		SimpleCanvas.instance.partices_count = 7;
		SimpleCanvas.instance.target_id = -1;
                // start delay step per particle and flight duration
                int delay = 0;
                int offset = 5000;

                SimpleCanvas.instance.update_effect = false;
                SimpleCanvas.instance.update_effect_offset = 0;
                SimpleCanvas.instance.update_effect_time_max = 1500;
                
                currentOrder = 0;

		switch( splashEffect )
                {
                    // All 7 crystals fly from their positions in row 0, 2000 ms apart in drawing
                    // order 1. With splashEffectId -1, t <= -1 marks none as arrived.
                    case SPLASH_EFFECT_CRYSTAL_LOST:
                        splashEffectId = -1;

                        for( int t = 0; t < splashEffects.length; t++ )
                        {
                            SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[ t ] = t <= splashEffectId;
                            splashEffects[ t ] = null;
                            splashEffects[ t ] = Image.createImage( "/effect_" + ( t + 2 ) + ".png" );
                        }

                        SimpleCanvas.instance.target_id = 0;
                        delay = 2000;

                        currentOrder = 1;

                        p = 1;
                        offset = 5000;
                    break;

                    // Same crystal images and state as the crystal-lost case, but using row 1 with
                    // starts 1500 ms apart.
                    case SPLASH_EFFECT_CRYSTAL_LOCATIONS:
                        splashEffectId = -1;

                        for( int t = 0; t < splashEffects.length; t++ )
                        {
                            SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[ t ] = t <= splashEffectId;

                            splashEffects[ t ] = null;
                            splashEffects[ t ] = Image.createImage( "/effect_" + ( t + 2 ) + ".png" );
                        }

                        SimpleCanvas.instance.target_id = 1;
                        delay = 1500;
                        p = 1;
                        offset = 5000;
                    break;

		    // Crystals below splashEffectId start on their targets. With splashEffectId 2, slots 0
		    // and 1 rest, and slot 2 flies in after 750 ms ((2+1)*250), since updates cover
		    // splashEffectId + 1 particles.
		    case SPLASH_EFFECT_CRYSTAL_GET:
			for( int t = 0; t < splashEffects.length; t++ )
                        {
                            SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[ t ] = t < splashEffectId;

			    splashEffects[ t ] = null;
                            splashEffects[ t ] = Image.createImage( "/effect_" + ( t + 2 ) + ".png" );
                        }

		    SimpleCanvas.instance.target_id = 2;
                    delay = 250;

		    splashSound = true;
		    splashSoundid = 9;
		    splashSounddelay = 250;
                    p = 1;
                    offset = 5000;
		    break;

		    // Shows the single crystal image effect_(splashEffectId+2) with a sound queued at
		    // once.
		    case SPLASH_EFFECT_SHOW_CRYSTAL:
                        splashEffects[ 0 ] = null;
                        splashEffects[ 0 ] = Image.createImage( "/effect_" + ( splashEffectId + 2 ) + ".png" );

                        splashSound = true;
                        splashSoundid = 458754; 
                        splashSounddelay = 0;
                        p = 0;
                        offset = 5000;
                    break;

		    // A nonzero offset starts the shake timer, which then speeds up as described at
		    // update_effect.
		    case SPLASH_EFFECT_GET_AMULET:
                        splashEffects[ 0 ] = Image.createImage( "/effect_1.png" );

                        SimpleCanvas.instance.update_effect_offset = 10;
                        p = 0;
                        offset = 5000;
                    break;

		    case SPLASH_EFFECT_STATIC_FADE:
                        splashEffects[ 0 ] = null;
                        splashEffects[ 0 ] = Image.createImage( "/effect_0.png" );
                        p = 0;
                        offset = 5000;
                    break;

                    // Only slot 0, the effect_11 marker, moves; slots 1 to 6 are marked arrived.
                    // The marker flies from the previous map location to g_location, with a 10000
                    // divisor for a slower flight. Images 1 and 2 are also loaded, and slots 3 to
                    // 6 are cleared.
                    case SPLASH_EFFECT_SHOW_PROGRESS:
                        splashEffects[ 0 ] =  null;
                        splashEffects[ 0 ] = Image.createImage( "/effect_11.png" );

                        splashEffects[ 1 ] = null;
                        splashEffects[ 1 ] = Image.createImage( "/neffect_9.png" );
                        splashEffects[ 2 ] = null;
                        splashEffects[ 2 ] = Image.createImage( "/neffect_10.png" );
			splashEffects[ 3 ] = null;
			splashEffects[ 4 ] = null;
			splashEffects[ 5 ] = null;
			splashEffects[ 6 ] = null;

                        SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[ 0 ] = false;

                        for( int t = 1;t < 7; t++ )
                        {
                            SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[ t ] = true;
                        }

                        p = 1;
                        SimpleCanvas.instance.target_id = 3;
                        delay = 250;
                        offset = 10000;

                        selectedProgress = 0;
                        SimpleCanvas.instance.partices_count = 7;
			// The previous location is the one before g_location. At location 0 it is the last map
			// entry if a cycle has been completed (entry 58), otherwise location 0 itself.
			byte v_location = 0;
                      if(g_location > 0)
			{
				v_location = (byte)(g_location - 1);
			} else if(g_cycle > 0)
			{
				v_location = (byte)(SimpleCanvas.instance.MAP_LEVELS.length - 1);
			} 

                        //start position
                        EFFECT[ SimpleCanvas.instance.target_id ][ 0 ] = SimpleCanvas.instance.MAP_LEVELS[ v_location ][ 1 ];
                        EFFECT[ SimpleCanvas.instance.target_id ][ 1 ] = SimpleCanvas.instance.MAP_LEVELS[ v_location ][ 2 ];
                        //target position
                        EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ 0 ] = SimpleCanvas.instance.MAP_LEVELS[ g_location ][ 1 ];
                        EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ 1 ] = SimpleCanvas.instance.MAP_LEVELS[ g_location ][ 2 ];

                        // The shrine top image replaces the splash loaded above and anchors the
                        // map tiles and particles.
                        splash = Shrine.loadTopImage( instance.field.getShrineNum() + 1  );
                        mapImage = Image.createImage( "/map_top.png" );

                        splashSound = true;
                        splashSoundid = newLocation ? 458753 : 458752;
                        splashSounddelay = 250;
                    break;

		    case SPLASH_EFFECT_AMULET:
                        splashEffects[ 0 ] = Image.createImage( "/altar_amulet.png" );
                        p = 0;
                        offset = 5000;
                    break;

		}

                // Builds each particle's 7-int block: delay (t+1)*delay, e.g. 250, 500, 750; y and
                // x positions in 16.16; steps 0; and rates (target - start) << 16 / offset.
                // Particles already marked arrived start on their target with rate 0.
                if( p > 0 )
                {
                    for( int t = 0, a2 = 0; t < SimpleCanvas.instance.partices_count; t++ )
                    {
			SimpleCanvas.instance.EFFECTS_VELOCITY[ a2++ ] = (t + 1) * delay;

			SimpleCanvas.instance.EFFECTS_VELOCITY[ a2++ ] = SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[ t ] ? ((EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t * 2 + 1 ] ) << 16) : ( (EFFECT[ SimpleCanvas.instance.target_id ][ t * 2 + 1 ]) << 16 ); 
                        SimpleCanvas.instance.EFFECTS_VELOCITY[ a2++ ] = 0;
			SimpleCanvas.instance.EFFECTS_VELOCITY[ a2++ ] = SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[ t ] ? 0 :  ( ( (EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t * 2 + 1 ] ) - EFFECT[ SimpleCanvas.instance.target_id ][ t * 2 + 1 ] ) << 16 ) / offset;

			
                        SimpleCanvas.instance.EFFECTS_VELOCITY[ a2++ ] = SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[ t ] ? ((EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t * 2 ] ) << 16) : ( (EFFECT[ SimpleCanvas.instance.target_id ][ t * 2 ]) << 16 ); 
                        SimpleCanvas.instance.EFFECTS_VELOCITY[ a2++ ] = 0;
                        SimpleCanvas.instance.EFFECTS_VELOCITY[ a2++ ] = SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[ t ] ? 0 :  ( ( (EFFECT_TARGETS[ SimpleCanvas.instance.target_id ][ t * 2 ] ) - EFFECT[ SimpleCanvas.instance.target_id ][ t * 2 ] ) << 16 ) / offset;
		    }
                }


                splashInit = true;
             } catch( Exception ex ) {
		    // Any failure while loading a step, including running past the last step, ends the
		    // splash and drops the map image.
		    showSplash = false;
		    splashInit = false;
                    mapImage = null;
            }
            splashTime = 0;
        }
    }

    /**
     * Marks the canvas hidden and notifies the midlet that it is destroyed.
     * 
     * @param unconditional - unused
     */
    public void destroyApp( boolean unconditional )
    {
        // hide is set before notifying, so the run loop stops sound on its next tick.
        hide = true;
        midlet_instance.notifyDestroyed();
    }


    /**
     * Draws the hint box centred on the canvas, then its text clipped half a border cell inside
     * the box. Text taller than the box scrolls up from the bottom as splashTextScrollOffset
     * grows, and restarts one line below once the offset passes splashTextHeight. Shorter text is
     * centred: a 96-pixel box at y 192 with 16-pixel font and 96-pixel text puts line bottoms at
     * 224, 248 and 272.
     */
    void drawHint( Graphics g )
    {
        short x = 0, y = 0, width, height;

        y = (short)( ( AppHeight - hintHeight ) >> 1 );
        x =  (short)( ( CANVAS_W - hintWidth ) >> 1 );
        width = (short)( hintWidth - ( elementWidth[ currentHintFrame ] << 1 ) );
        height = (short)( hintHeight - ( elementHeight[ currentHintFrame ] << 1 ) );

        // The frame is drawn from the same hintWidth and hintHeight that this method uses to place
        // the text.
        drawHintFrame( g, hintWidth, hintHeight );
        
        if( splashText != null )
        {
			
            g.setClip( x + ( elementWidth[ currentHintFrame ] >> 1 ),
                       y + ( elementHeight[ currentHintFrame ] >> 1 ),
                       hintWidth - elementWidth[ currentHintFrame ],
                       hintHeight - elementHeight[ currentHintFrame ] );
			
            boolean overflow = hintTextHeight > hintHeight;
			
            int textY = hintHeight + y - ( elementHeight[ currentHintFrame ] >> 1 ) - ( splashTextScrollOffset >> 16 );
			
            if( !overflow )
            {
                textY = y + ( FontManager.getInstance( 0 ).getFontHeight( 0 ) << 1 ) + ( ( hintHeight - hintTextHeight ) >> 1 );
            }

            for( int t = 0; t < splashText.size(); t++ )
            {
                FontManager.getInstance( 0 ).drawString( g, 0, ( String )splashText.elementAt( t ), 160,  textY, Graphics.BOTTOM | Graphics.HCENTER );
                // Lines are spaced 1.5 font heights apart, matching the height initHint computed.
                textY += ( FontManager.getInstance( 0 ).getFontHeight( 0 ) + ( FontManager.getInstance( 0 ).getFontHeight( 0 ) >> 1 ) );
            }

            if( splashTextScrollOffset >> 16 > splashTextHeight )
            {
                splashTextScrollOffset = -( FontManager.getInstance( 0 ).getFontHeight( 0 ) << 16 );
            }
        }
        g.setClip(0, 0, CANVAS_W, SimpleCanvas.AppHeight);
    }

    /**
     * Nine-slice box: the hint image is cut into a 3 x 3 grid of cells. The middle cell is tiled
     * over the interior, the edge cells run along the top, bottom and sides under clips that stop
     * them at the corners, and the four corners are drawn last. The box is centred on the
     * 320-pixel canvas.
     */
    void drawHintFrame( Graphics g, short width, short height )
    {
        short x = 0, y = 0, _width, _height,_y,_x;

        y = (short)( ( AppHeight - height ) >> 1 );
        x =  (short)( ( CANVAS_W - width ) >> 1 );

        _width = (short)( width - ( elementWidth[ currentHintFrame ] << 1 ) );
        _height = (short)( height - ( elementHeight[ currentHintFrame ] << 1 ) );

        g.setClip( elementWidth[ currentHintFrame ] + x,
                   y,
                   _width,
                   height );

        // Each column tiles the interior cells, then adds one top-edge cell and one bottom-edge
        // cell.
        for( _x = 0; _x < _width; _x += elementWidth[ currentHintFrame ] )
        {
            for( _y = 0; _y < _height; _y += elementHeight[ currentHintFrame ] )
            {
	                g.drawRegion( hintBorder[ currentHintFrame ], elementWidth[ currentHintFrame ], elementHeight[ currentHintFrame ], elementWidth[ currentHintFrame ], elementHeight[ currentHintFrame ], 0, 
                    _x +  elementWidth[ currentHintFrame ] + x,
                    _y +  elementHeight[ currentHintFrame ] + y,
                    Graphics.TOP | Graphics.LEFT );
            }

	            g.drawRegion( hintBorder[ currentHintFrame ], elementWidth[ currentHintFrame ], 0, elementWidth[ currentHintFrame ], elementHeight[ currentHintFrame ], 0, 
                                _x +  elementWidth[ currentHintFrame ] + x,
                                 y,
                                Graphics.TOP | Graphics.LEFT );

	            g.drawRegion( hintBorder[ currentHintFrame ], elementWidth[ currentHintFrame ], elementHeight[ currentHintFrame ] << 1, elementWidth[ currentHintFrame ], elementHeight[ currentHintFrame ], 0, 
                    _x +  elementWidth[ currentHintFrame ] + x,
                    height + y,
                    Graphics.LEFT | Graphics.BOTTOM );
        }

        g.setClip( x, elementHeight[ currentHintFrame ] + y, width, _height );

        // Left and right edge cells are tiled down the sides between the corners.
        for( _y = 0; _y < _height; _y += elementHeight[ currentHintFrame ] )
        {
	            g.drawRegion( hintBorder[ currentHintFrame ], 0, elementHeight[ currentHintFrame ], elementWidth[ currentHintFrame ], elementHeight[ currentHintFrame ], 0, x, _y + elementHeight[ currentHintFrame ] + y, Graphics.TOP | Graphics.LEFT );
	            g.drawRegion( hintBorder[ currentHintFrame ], elementWidth[ currentHintFrame ] << 1, elementHeight[ currentHintFrame ], elementWidth[ currentHintFrame ], elementHeight[ currentHintFrame ], 0, x + width, _y + elementHeight[ currentHintFrame ] + y, Graphics.TOP | Graphics.RIGHT );
        }
        g.setClip( 0, 0, CANVAS_W, SimpleCanvas.AppHeight );
	
        // Corners are drawn with the full clip so they cover the ends of the edges.
        g.drawRegion( hintBorder[ currentHintFrame ], 0, 0, elementWidth[ currentHintFrame ], elementHeight[ currentHintFrame ], 0, x, y, Graphics.TOP | Graphics.LEFT );
        g.drawRegion( hintBorder[ currentHintFrame ], elementWidth[ currentHintFrame ] << 1, 0, elementWidth[ currentHintFrame ], elementHeight[ currentHintFrame ], 0, x + width, y, Graphics.TOP | Graphics.RIGHT );

        g.drawRegion( hintBorder[ currentHintFrame ], 0, elementHeight[ currentHintFrame ] << 1, elementWidth[ currentHintFrame ], elementHeight[ currentHintFrame ], 0, x, y + height , Graphics.LEFT | Graphics.BOTTOM );
        g.drawRegion( hintBorder[ currentHintFrame ], elementWidth[ currentHintFrame ] << 1, elementHeight[ currentHintFrame ] << 1, elementWidth[ currentHintFrame ], elementHeight[ currentHintFrame ], 0, x + width, y + height, Graphics.RIGHT | Graphics.BOTTOM );
        
    }

    /**
     * On hide event pause the game and mark the canvas as hidden.
     */
    public void hideNotify()
    {
        System.out.println("+++++++++hideNotify()");
        // pauseApp runs before hide is set, so its state checks see the canvas as still shown.
        pauseApp();
        hide = true;
    }

    /**
     * The canvas counts as shown unless it was hidden.
     */
    public boolean isShown()
    {
        return !hide;
    }

    /**
     * Handles the softkeys
     */
    protected void keyPressed( int keyCode )
    {
        // Keys -11 and -6 both save and pause while playing. In the menu, -11 calls menu.back()
        // and -6 calls menu.menu().
        if( keyCode == -11 )
        {
            if( currentState == STATE_GAME )
            {
                updateData( true );
                pauseApp();
            } else if( currentState == STATE_MENU ) {
                menu.back();
            }
        }

        if( keyCode == -6 )
        {
            if( currentState == STATE_GAME )
            {
                updateData( true );
                pauseApp();
            } else if( currentState == STATE_MENU ) {
                menu.menu();
            }
        }
    }

    /**
     * Object rendering cycle
     */
    protected void paint( Graphics g )
    {
        // Re-entry guard shared with the run loop; a second paint() call while one is running
        // returns without drawing.
        if( !paint )
        {
		paint = true;

		// The back buffer is created once at 320 x AppHeight and kept for the life of the canvas.
		if( backbuffer == null )
		{
		backbuffer = Image.createImage( CANVAS_W, AppHeight );
		graphics = backbuffer.getGraphics();
		}

		try
			{
		    // Loading takes priority over a splash, and a splash over the current screen. The
		    // frame and any hint are then drawn on top.
		    if( loadingProcess )
		    {
		        drawLoading( graphics );
		    } else if( showSplash )
		    {
                            drawSplash( graphics );
		    } else {

		        switch( currentState )
		        {
		            case STATE_MENU:
                                    menu.draw( graphics );
		                break;
		            case STATE_GAME:
		                field.draw( graphics );
		                break;
		            case STATE_ISPY:
		                ispy.draw( graphics );
		                break;
		            case STATE_SHRINE:
				shrine.draw( graphics );
				break;
				            case STATE_DEMO:
				shrine.draw( graphics );
				break;
		        }
		    }
                if(g_drawFrame)
                {
                        drawFrame(graphics, TOP_FRAME_HEIGHT);
                }
		    if( showHint )
		    {
		        drawHint( graphics );
		    }
		}
	    catch(Exception ex)
	    {	
			// The exception text is kept in error; the buffer is still copied below, so the screen
			// shows whatever was drawn.
			error = "pn " + step;
        	error += ex.toString();
	    }

		if( backbuffer != null )
		{
			g.drawImage( backbuffer, 0, 0, 0 );
		}

		paint = false;
        }
    }

    /**
     * Stops sound and, in some game and I-Spy states, switches to the pause menu.
     */
    public void pauseApp()
    {
	// Always stops sound, clears the music request, turns off menu music and sets splashSound.
	// Only during field state 4 of a game, or in I-Spy, does it stay paused, reset the timer and
	// hide any hint. In those cases, unless a splash is showing, it opens menu state 9 and
	// remembers the previous screen. Everywhere else paused returns to its earlier value.
	boolean last_paused = paused;
        paused = true;
 	mNewMusicToPlay = -1;
	stopAll();
            menu.startMusic = false;
        splashSound = true;

        if( ( currentState != STATE_GAME || field.m_CurrentState != 4 ) && currentState != STATE_ISPY )
        {
			paused = last_paused;
			return;
        }

        field.m_ElementIndex = 0;

        paused = true;
        update_timer = true;
        showHint = false;

        if( !showSplash )
        {
            previousState = currentState;
            currentState = STATE_MENU;
            menu.menuLayoutItem = 0;
            menu.m_bCurrentState = 9;
            menu.redraw = true;
        }
}


    public void pointerDragged( int x, int y )
    {
	    // Speed is the change since the last pointer event, in pixels.
	    dragSpeedY = y - touchY;
	    touchY = y;
    }

    public void pointerPressed( int x, int y )
    {
		dragSpeedY = 0.0f;

		touchY = y;

        // Taps go first to closing a hint (older than 500 ms, and not in menu states 15 or 16),
        // then to the splash, and otherwise to the current screen unless loading is in progress.
        if( showHint && ( System.currentTimeMillis() - hintTime ) > 500 && menu.m_bCurrentState != 15 && menu.m_bCurrentState != 16 )
        {
            showHint = false;
            // The release of this tap finds no board press, so it makes no move.
            field.lastTouchX = -1;
        } else if( showSplash )
        {
            // Sequence 0 cannot be skipped, and skip taps are at least 1000 ms apart. Other
            // effects end the step at once. The progress screen reacts only to taps on the
            // 213-pixel button (x 53 to 266) after the marker has arrived, starting the 4-tick
            // countdown.
            if( splashPrefixId > 0 && System.currentTimeMillis() - splashLastPress > 1000 )
            {
                if( splashEffect != SPLASH_EFFECT_SHOW_PROGRESS )
                {
                    splashInit = false;
                    splashTime = splashTimeMax + 1;
                    splashLastPress  = System.currentTimeMillis();
                } else if( x > 53 && x < ( 53 + 213 ) ) {
                    if( y > PROGRESS_OFFSET && y < ( PROGRESS_OFFSET + SimpleMidlet.BUTTON_HEIGHT ) && isProgressFinished() )
                    {
                        selectedProgress = 4;
                    }
                }
            }
        } else if( !loadingProcess )
        {
            switch( currentState )
            {
                case STATE_MENU:
                    menu.touchEvent( x, y );
                    break;
                case STATE_GAME:
                    field.touchEvent( x, y );
                    break;
                case STATE_ISPY:
                    ispy.touchEvent( x, y );
                    break;
                case STATE_SHRINE:
                    shrine.touchEvent( x, y );
                    break;
            }
        }
    }

    public void pointerReleased( int x, int y )
    {
		touchY = y;

        // Only the game field receives releases, and not while a splash or loading screen is
        // shown.
        if( !showSplash && !loadingProcess )
        {
            switch( currentState )
            {
                case STATE_GAME:
                    field.touchReleaseEvent( x, y );
                    break;
            }
        }
    }
    /**
     * Main task loop
     * 
     * @see Runnable.run
     */
    public void run()
    {
        // Game loop. Each tick sleeps 10 ms, measures the time since the previous tick and passes
        // it to updateSplash or to the current screen's update. After update_timer, or while the
        // canvas is hidden, the tick only resets the clock (t = 1). While a hint shows, the clock
        // is reset before updating, so screens receive about 0 ms and stand still while only the
        // hint text scrolls.
        long last_time = System.currentTimeMillis();
	int t = 0;
        // Main application loop
        while( work )
        {
                try
                {
                // Release the CPU for a few ms
                Thread.sleep( 10 );

		if( showHint )
		{
	                // The hint scroll uses the elapsed time measured before the clock reset below.
	                splashTextScrollOffset += ( splashTextScrollSpeed * ( System.currentTimeMillis() - last_time ) );
		}

                if( !update_timer && !showHint && isShown() )
                {
			t = 0;
                } else {
                    last_time = System.currentTimeMillis();
                    update_timer = false;
		    if( !showHint )
		    {
	                    t = 1;
		    }
                }
                if( showSplash && t == 0 )
                {
		    updateSplash( System.currentTimeMillis() - last_time );
		} else if( t == 0 )
                {
                    long time = System.currentTimeMillis() - last_time;

                    switch( currentState )
                    {
                        case STATE_MENU:
                            menu.update( time );
                            break;
                        case STATE_GAME:
                            // Game and shrine screens request their music on every tick; setMusic
                            // only records it.
                            setMusic( SimpleCanvas.music_game, true );
                            field.update( time );
			
                            break;
                        case STATE_ISPY:
                            ispy.update( time );
                            break;
			case STATE_SHRINE:
			    setMusic( SimpleCanvas.music_map, true );
			    shrine.update( time );
			    break;
                    }
                }

	        // Hidden, paused or midlet-paused clears the request, so the change check below keeps
	        // the music off.
	        if( hide || midlet_pause || paused )
	        {
	            mNewMusicToPlay = -1;
	            stopAll();
	        }

		// A changed request stops the old track before the new one becomes current.
		if( mMusicToPlay != mNewMusicToPlay )
		{
                    stopAll();   
                    mMusicToPlay = mNewMusicToPlay;
		}
		
		
		// The track starts only while the sound option is on and Boxal.isPlaying reports false, so
		// it restarts each time it ends.
		if( mMusicToPlay > -1 && !paused && !hide && !midlet_pause)
		{
		    if( instance.menu.menuLayouts[ 4 ][ 0 ][ 1 ] != 0 )
		    {
		      if( !Boxal.isPlaying( gSounds[ mMusicToPlay ]) )
		      {
						System.out.println("start music play!!");
			  stopAll();
			  
			  if( !paused )
			  {
			      Boxal.play( gSounds[ mMusicToPlay ], 1 );
			  }
		      }
		    }
		}

                last_time = System.currentTimeMillis();

                // This is a forceful means of stopping the thread.
                work = menu.m_bCurrentState != -1;
        	}catch (Exception ex )
    		{
			// On an exception the error text is stored and reported, and paint is cleared so
			// repaints are not blocked.
			error = "up " + step;
			error += ex.toString();
            ErrorReporter.report(ex) ;
        	paint = false;
    		}	
            	// Repaints only after construction has finished and while no paint() is running.
            	if( init && work && !paint )
                	    repaint();
        }
    }


    /**
     * Do on show.     */
    public void showNotify()
    {
        System.out.println("+++++++++showNotify()");
        // Clearing hide lets isShown() return true, and the run loop resumes updates and music.
        hide = false;
    }

    public void startApp() 
    {
    }

    public void showStats()
    {
        // From a game or I-Spy this opens menu state 10 and remembers the previous screen; other
        // states are left unchanged.
        if( currentState == STATE_GAME || currentState == STATE_ISPY )
        {
            previousState = currentState;
            currentState = STATE_MENU;
            menu.menuLayoutItem = 0;
            menu.m_bCurrentState = 10;
            menu.redraw = true;
        }
    }
}
