/*
 * A single full-screen canvas ties the game together: it holds the shared game state in static
 * fields, owns one menu, field, I-spy and shrine object, and drives them from its own thread.
 * run() wakes every 10 ms and measures the elapsed time. It then advances either the current
 * splash (updateSplash) or the object for currentState, switches music, and asks for a repaint.
 * paint() draws into an offscreen backbuffer: the loading bar, the splash, or the current state,
 * then the frame and hint overlays. Progress is kept in the record store "CoA Storage": updateData
 * copies state out of the field and I-spy objects, and SaveData and LoadData write and read the
 * same fields in the same order. The constructor must run before any static method, because those
 * methods reach the live objects through instance.
 */
package c2ma.android.zodiacquest.qhd;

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
 * Both the Canvas that receives paint and pointer events and the Runnable whose run() is the game
 * loop; the constructor stores the one object in the static instance field.
 */
public class SimpleCanvas extends Canvas implements Runnable, ResourceID {
    public static final int SOUND_MAX = 13;
    /**
     * Per-sound flag passed to Boxal.initSound, at the same index as SOUND_NAMES: true for the ten
     * effect files, false for the three music files.
     */
    public static final boolean[] SOUND_TYPE = new boolean[]{true, true, true, true, true, true, true, true, true, true, false, false, false};
    static final int MAX_LEVELS = 59;
    public static short AppHeight;
    public static short AppWidth;
    /**
     * Maps a sound index to the id given to Boxal; loadSounds fills it with the identity, so
     * gSounds[i] == i.
     */
    public static final int gSounds[] = new int[SOUND_MAX];
    public static int mMusicTime = 0;
    static final short CANVAS_W_BASE = 360;
    static final short CANVAS_H_BASE = 640;
    /**
     * The canvas is 1.5 times CANVAS_W_BASE (360 * 1.5 = 540); initSplash rescales x coordinates
     * from the 360-wide base space to this width.
     */
    static final short CANVAS_W = 540;
    /**
     * Half of CANVAS_W, used as the horizontal centre for centred text, splash images and the
     * loading bar.
     */
    static final short LOADING_TEXT_X = 270;
    /**
     * 1.5 times CANVAS_H_BASE (640 * 1.5 = 960); vertical scaling in initSplash uses the real
     * AppHeight instead.
     */
    static final short CANVAS_H = 960;
    static final short MAP_CANVAS_H = 960;
    static final byte SPLASHFONT = 0;
    static final short SPLASHTEXTOFFSETY = 510;
    /**
     * Values of currentState, dispatched in paint, run and pointerPressed; STATE_DEMO is only
     * drawn (with the shrine) and gets no update or touch handling.
     */
    static final byte STATE_MENU = 0;
    static final byte STATE_GAME = 1;
    static final byte STATE_ISPY = 2;
    static final byte STATE_SHRINE = 3;
    static final byte STATE_DEMO = 4;
    /**
     * Splash effect ids, chosen for each splash step from splashGameIntroEffect and switched on in
     * updateSplash and drawSplash.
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
    static int TOP_FRAME_HEIGHT;
    /**
     * mMusicToPlay is the track the run loop is playing or will start; mNewMusicToPlay is the one
     * requested through setMusic, and -1 means silence.
     */
    static int mMusicToPlay = -1;
    static int mNewMusicToPlay = -1;
    static byte selectedProgress = 0;
    static boolean helpArrowMoved = false;
    static boolean can_update_hints = false;
    static boolean updateSuccess = true;
    static int SOFTKEY_LEFT = -6;
    static int SOFTKEY_RIGHT = -7;
    static final String[] lanpacks = {"en", "fr", "it", "de", "es", "pt"};
    static final String[] url_lanpacks = {"C2M-URL-en-GB", "C2M-URL-fr-FR", "C2M-URL-it-IT", "C2M-URL-de-DE",
            "C2M-URL-es-ES", "C2M-URL-pt-PT"};
    /**
     * Stays -1 until LoadData reads a stored value; SaveData writes it back unchanged.
     */
    static byte currentLangpack = -1;
    /**
     * Set in the constructor; every static method that touches menu, field, ispy or the particle
     * arrays dereferences it.
     */
    static SimpleCanvas instance = null;
    static SimpleMidlet midlet_instance = null;
    static byte currentState = STATE_MENU;
    static byte previousState = STATE_MENU;
    static boolean paused = false;
    static boolean hide = false;
    static byte gHelpPage = 0;
    final static byte[] FONT_DESCRIPTIOR = {0, 1, 2, 3};
    /**
     * Each font uses two descriptor entries (image data and binary data), so 4 entries >> 1 gives
     * 2 fonts.
     */
    final static byte FONT_NUMBER = (byte) (FONT_DESCRIPTIOR.length >> 1);
    /**
     * Indexed by font id; the constructor uses entry SPLASHFONT (0) when it creates the splash
     * font.
     */
    final static byte[] FONT_HEIGHT = {16, 16};
    final static byte[] FONT_OVERLAY = {0, 0};
    static boolean work = true;
    static String[][] m_Texts = null;
    final static byte[] MAP_OFFSETS = {0, 4, 9, 14, 19, 24, 29, 34, 39, 44, 49, 54, 9};
    static byte currentOrder = 0;
    /**
     * Each row is a drawing order over the seven particle slots; drawSplash maps loop index i to
     * slot EFFECT_ORDER[currentOrder][i], which selects both the image and the EFFECTS_VELOCITY
     * block. currentOrder is 1 only for the crystal-lost effect.
     */
    static byte[][] EFFECT_ORDER = {{5, 4, 0, 2, 6, 1, 3}, {5, 4, 0, 2, 6, 1, 3}};
    /**
     * Start positions of the particles, one row per target_id (0 crystal lost, 1 crystal
     * locations, 2 crystal get, 3 progress), as x,y pairs. initSplash scales only the first seven
     * pairs; row 3 is overwritten with map coordinates before each progress splash.
     */
    static int[][] EFFECT = {
            {195, 352, 113, 401, 58, 354, 185, 412, 136, 347, 96, 276, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397},
            {270, 480, 270, 480, 270, 480, 270, 480, 270, 480, 270, 480, 270, 480, 270, 480, 270, 480, 270, 480, 270, 480, 270, 480},
            {195, -120, 113, -120, 58, -120, 185, -120, 136, -120, 96, -120, 247, -120, 247, -120, 247, -120, 247, -120, 247, -120, 247, -120},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * Guards the one-time scaling in initSplash; the arrays are scaled in place, so a second pass
     * would scale them again.
     */
    static boolean resize = false;
    /**
     * End positions, indexed like EFFECT; a particle counts as complete once both of its
     * coordinates equal the pair here.
     */
    static short[][] EFFECT_TARGETS = {
            {113, -120, 195, -120, 185, -120, 58, -120, 96, -120, 247, -120, 136, -120, 136, -120, 136, -120, 136, -120, 136, -120, 136, -120},
            {67, 330, 125, 224, 272, 228, 316, 295, 306, 380, 240, 442, 80, 470, 80, 470, 80, 470, 80, 470, 80, 470, 80, 470},
            {195, 352, 113, 401, 58, 354, 185, 412, 136, 347, 96, 271, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397},
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}};
    /**
     * String ids of location names; drawSplash indexes it with getShrineNum() + 1 and falls back
     * to entry 0 if that fails.
     */
    final static int[] MAP_COUNTRY_TEXT =
            {104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115};
    static boolean showHint = false;
    static long hintTime = 0;
    /**
     * Default hint box size; initHint recomputes both values before every hint.
     */
    static short hintWidth = 230;
    static short hintHeight = 160;
    /**
     * Selects which hintBorder image and cell size are used (0 or 1, from initHint's border
     * argument).
     */
    static byte currentHintFrame = 1;
    /**
     * Each hint frame image is cut into a 3 x 3 grid; these hold one cell's size, for example 30 x
     * 20 for a 90 x 60 image.
     */
    static short[] elementWidth = new short[2];
    static short[] elementHeight = new short[2];
    static Image[] hintBorder = new Image[2];
    /**
     * Set by pauseApp; the next run iteration resets its timer and skips one update, so the paused
     * time is not passed on as elapsed time.
     */
    static boolean update_timer = false;
    static Image splash = null;
    static Image mapImage = null;
    static boolean splashInit = false;
    static boolean showSplash = false;
    /**
     * splashPrefixId selects the splash sequence (the row of splashData, splashGameIntroEffect and
     * splashDataTime) and splashId the step within it.
     */
    static byte splashPrefixId = -1;
    static byte splashId = 0;
    /**
     * Extra argument for the sequence: the I-spy picture number, or the number of crystals already
     * held in the crystal effects.
     */
    static byte splashEffectId = -1;
    static byte splashEffect = SPLASH_EFFECT_NO_FRAME;
    /**
     * When true, a splash sound is due once splashSounddelay (in ms) has counted below zero.
     */
    static boolean splashSound = false;
    static int splashSoundid = -1;
    static int splashSounddelay = -1;
    /**
     * Image paths for each step of each sequence, taken in order as splashId advances; a path
     * containing "background.png" reuses the already loaded m_Back[0].
     */
    static String[][] splashData = {
            {"/365_logo.png"},
            {"/background.png"},
            {"/ispy_0.png", "/pergament.png"},
            {"/pergament.png", "/altar.png"},
            {"/background.png"},
    };
    /**
     * The effect for each step, laid out like splashData.
     */
    final static byte[][] splashGameIntroEffect = {
            {SPLASH_EFFECT_NO_FRAME},
            {SPLASH_EFFECT_NONE},
            {SPLASH_EFFECT_SHOW_ISPY_BACK, SPLASH_EFFECT_SHOW_CRYSTAL},
            {SPLASH_EFFECT_SHOW_CRYSTAL, SPLASH_EFFECT_CRYSTAL_GET},
            {SPLASH_EFFECT_SHOW_PROGRESS},
    };
    /**
     * Duration in milliseconds of each step, looked up with the same prefix and splashId. The
     * sequence ends when splashId runs past its row, because the lookup in updateSplash then
     * throws.
     */
    final static int[][] splashDataTime = {
            {3000},
            {20000, 20000, 20000, 20000, 20000, 20000},
            {10000, 10000},
            {2500 * 2, 2500 * 2},
            {10000000},
    };
    /**
     * Images for the current effect: slot 0 for single overlays, or one image per particle
     * (effect_2 to effect_8) for the crystal effects.
     */
    static Image[] splashEffects = new Image[7];
    /**
     * splashTime counts the ms spent in the current step, and the step ends when it reaches
     * splashTimeMax; splashLastPress rate-limits skipping by touch to once per 1000 ms.
     */
    static int splashTime = 0;
    static int splashTimeMax = 0;
    static long splashLastPress = 0;
    //////////////////////////////////////////////////////////// static data
    static boolean g_newGame = true;
    static int g_points = 0;
    static byte g_ispy = 0;
    static byte g_lives = 3;
    static byte g_bomb = 0;
    static byte g_light = 0;
    static byte g_swap = 0;
    static byte g_hourglass = 0;
    static int g_amuletEnergy = 0;
    static byte g_location = 0;
    static byte g_cycle = 0;
    /**
     * One byte per field cell: the element type in g_level and artefact part plus state in
     * g_levelState, g_level_size entries each (100 once updateData has run).
     */
    static byte[] g_level = null;
    static byte[] g_levelState = null;
    static short g_level_size = 0;
    static byte ispy_location = 0;
    static boolean g_skipintro = false;
    static boolean g_skiphints = false;
    static boolean g_enablesound = true;
    /**
     * Hint-already-seen flags: entries 0-17 mirror the field's hint booleans, 18-19 the I-spy
     * ones.
     */
    static boolean g_hints[] = new boolean[20];
    static boolean g_hints_update = true;
    /**
     * Completion flag for each of the 12 I-spy levels.
     */
    static boolean g_ispylevel[] = new boolean[12];
    static byte g_soundtype = 1;
    static int g_soundid = -1;
    static final byte g_soundtypes[] = {0, 1};
    static byte g_artefactParts;
    static byte g_artefactPartsCollect;
    static int g_levelTime;
    static int g_levelTimeTotal;
    static boolean godMode = false;
    static boolean jesusMode = false;
    static boolean newLocation = false;
    static boolean g_drawFrame = false;
    /**
     * Eight frame pieces as drawFrame uses them: 0 and 1 top corners, 2 top edge, 3 left edge, 4
     * right edge, 5 and 7 bottom corners, 6 bottom edge.
     */
    static Image[] g_frame = new Image[8];

    static Image m_ButtonImage = null;
    static Image m_ButtonArrowImage = null;
    static Image m_HeaderImage = null;
    /**
     * 0 is the background, 1 the splash picture, and 2-3 point to the background. loadingUpdate
     * later points 1 at the background too, which drawLoading checks.
     */
    static Image[] m_Back = new Image[4];
    static int lasts_id = -1;
    static int lastm_id = -1;

    /**
     * Wrapped lines of the current splash or hint text; shown in drawSplash and drawHint.
     */
    static Vector splashText;
    static short splashTextHeight;
    /**
     * Scroll position in 16.16 fixed point (pixels << 16); splashTextScrollSpeed is added per
     * elapsed millisecond.
     */
    static int splashTextScrollOffset;
    static int splashTextScrollSpeed;
    static byte splashTextIndex;
    static Image frameTop;
    /**
     * dragSpeedY is the vertical movement since the last pointer event, and touchY the last
     * pointer y.
     */
    static float dragSpeedY;
    static int touchY;
    static boolean mg_exit;
    static boolean mg_menu;
    /**
     * State of the generator in rnd(), seeded from the clock in the constructor.
     */
    static int prevRnd;
    static short m_HeaderElementWidth;
    static short m_HeaderElementHeight;
    static short m_ButtonElementWidth;
    static short m_ButtonElementHeight;
    static String mg_link;
    static short m_ButtonArrowWidth;
    static short m_ButtonArrowHeight;
    static int hintTextHeight;
    private static Runtime runtime;
    int error_offset;
    boolean midlet_pause = false;
    boolean init = false;
    GameField field = new GameField();
    GameISpy ispy = new GameISpy();
    GameMenu menu = new GameMenu();
    Shrine shrine = new Shrine();
    /**
     * update_effect is raised by updateSplash at growing rates and cleared by drawSplash when it
     * shakes the amulet image; the time, max and offset fields set that rate.
     */
    boolean update_effect = false;
    short update_effect_time = 0;
    short update_effect_time_max = 100;
    short update_effect_offset = 0;
    /**
     * Number of particles moved and drawn, 7 unless the crystal-get effect limits movement.
     */
    byte partices_count = 0;
    /**
     * Read from /levels_map.bin, three shorts per level; columns 1 and 2 are the x,y of the map
     * marker for the progress splash.
     */
    short MAP_LEVELS[][] = new short[MAX_LEVELS][3];
    /**
     * Row of EFFECT and EFFECT_TARGETS used by the particles; -1 means the current step has no
     * particles.
     */
    byte target_id = -1;
    /**
     * Per-particle arrival flag; particles only use the first seven entries.
     */
    boolean[] EFFECTS_TARGET_COMPLETE = new boolean[12];
    /**
     * Seven ints per particle for up to seven particles (7 * 7 = 49): delay ms, y, y speed, y
     * acceleration, x, x speed, x acceleration. Positions and speeds are 16.16 fixed point.
     */
    int[] EFFECTS_VELOCITY = new int[49];
    //////////////////////////////////////////////////////////////////////////SOUND/////////////
    public static final int music_menu = SOUND_MAX - 3;
    public static final int music_map = SOUND_MAX - 2;
    public static final int music_game = SOUND_MAX - 1;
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

    public static final String SOUND_NAMES[] = new String[]{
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
    /////////////////////////////////////////////////////////////////////////// loadingbar /////////
    static short PROGRESS_OFFSET = 530;
    /**
     * loadingStep of loadingStepMax gives the filled share of the bar; loadingProcess makes paint
     * draw only the loading screen and makes pointerPressed ignore state touches.
     */
    static byte loadingStep = 0;
    static byte loadingStepMax = 0;
    static boolean loadingProcess = false;
    static Image loadingbar;
    static int LOADING_TEXT_Y = 580;
    static boolean resize_loadingbar = false;
    /**
     * String ids of the splash texts: the row is splashTextIndex, the column the current splashId.
     */
    final int[][] INTRO_TEXT =
            {
                    {6, 7},
                    {12, 13},
                    {14, 15},
                    {16, 17},
                    {18, 19},
                    {20, 21},
                    {22, 23},
                    {24, 25},
                    {26, 27},
                    {28, 29},
                    {30, 31},
                    {32, 33},
                    {34, 35},
            };
    final int[] HINT_TEXT = {};
    /**
     * Created on the first paint with size CANVAS_W x AppHeight; every frame is composed here and
     * copied to the screen in one drawImage.
     */
    Image backbuffer = null;
    Graphics graphics = null;
    String error = "";
    String step = "";

    public SimpleCanvas(SimpleMidlet midlet_instance) {
        /////set sound/////////////
        loadSounds();
        SimpleCanvas.midlet_instance = midlet_instance;
        SimpleCanvas.instance = this;
        // Full-screen mode is switched on before the size is read, so AppHeight and AppWidth cover
        // the whole display.
        this.setFullScreenMode(true);
        AppHeight = (short) getHeight();
        AppWidth = (short) getWidth();

        prevRnd = (int) System.currentTimeMillis();
        // Any exception in this block is swallowed and init still becomes true, so a failed load
        // leaves the later images and data unset.
        try {
            ResourceManager.setResourcePackagePrefix("font");
            FontManager.getInstance(FONT_NUMBER).createFont(SPLASHFONT,
                    ResourceManager.getImageData(FONT_DESCRIPTIOR[0]),
                    ResourceManager.getBinaryData(FONT_DESCRIPTIOR[1]),
                    FONT_OVERLAY[SPLASHFONT], FONT_HEIGHT[SPLASHFONT]);

            // The file must hold at least 59 * 3 shorts (354 bytes); a shorter file makes
            // readShort throw, and the rest of the loading in this block is skipped.
            DataInputStream input = new DataInputStream(ResourceManager.getStream("/levels_map.bin"));
            for (int i = 0; i < MAX_LEVELS; ++i) {
                MAP_LEVELS[i][0] = input.readShort();
                MAP_LEVELS[i][1] = input.readShort();
                MAP_LEVELS[i][2] = input.readShort();
            }
            input.close();

            int[] border_img = {83, 56};

            hintBorder[0] = Image.createImage("/hintframe.png");

            // One third of each dimension, matching the 3 x 3 layout that drawHintFrame cuts.
            elementWidth[0] = (short) (hintBorder[0].getWidth() / 3);

            elementHeight[0] = (short) (hintBorder[0].getHeight() / 3);

            hintBorder[1] = Image.createImage("/hintframe.png");

            elementWidth[1] = (short) (hintBorder[1].getWidth() / 3);

            elementHeight[1] = (short) (hintBorder[1].getHeight() / 3);

            m_ButtonImage = Image.createImage("/button.png");
            m_ButtonElementWidth = (short) (m_ButtonImage.getWidth() / 3);
            // The button image has three columns and two rows; drawButton receives one cell's
            // size.
            m_ButtonElementHeight = (short) (m_ButtonImage.getHeight() >> 1);
            // Each entry gets a 1 x 1 image, so the null test on g_frame[7] in drawFrame passes
            // and the tiled pieces stay tiny.
            for (int i = 0; i < 8; i++) {
                g_frame[i] = Image.createImage(1, 1);
            }


            System.out.println("---- load bg -----");
            System.out.println("---- AppHeight -----");
            System.out.println(" = " + AppHeight);
            m_Back[0] = Image.createImage("/background.png");

            m_Back[1] = Image.createImage("/splash.png");
            for (int i = 2; i < 4; ++i) {
                // Slots 2 and 3 share the background image object with slot 0.
                m_Back[i] = m_Back[0];
            }

            loadingbar = Image.createImage("/progressbar.png");

            frameTop = Image.createImage("/frame_top.png");
            // drawFrame compares its top argument with this height to decide whether to draw
            // frameTop.
            TOP_FRAME_HEIGHT = frameTop.getHeight();

            // Runs last because LoadData writes into instance.menu, instance.field and
            // instance.ispy, which exist only after instance is set.
            LoadData();
        } catch (Exception e) {
        }
        init = true;
    }

    /**
     * Reads the record in exactly the order SaveData writes it, so a change to one layout must be
     * made to the other. The demo version loads nothing.
     */
    static void LoadData() {
        if (!SimpleMidlet.gDemoVersion) {
            try {
                byte data[] = ResourceManager.readRMS("CoA Storage");
                DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
                currentLangpack = input.readByte();
                g_skipintro = input.readBoolean();
                g_skiphints = input.readBoolean();
                g_soundtype = input.readByte();
                // settings layout: item 0 is the sound switch, item 1 the hints switch
                instance.menu.menuLayouts[4][0][1] = g_soundtype;
                // A stored skip-hints value of true sets the hints switch to 0 (off), the same
                // mapping SaveData reads back.
                instance.menu.menuLayouts[4][1][1] = g_skiphints ? 0 : 1;

                g_points = input.readInt();
                g_ispy = input.readByte();
                g_lives = input.readByte();
                g_bomb = input.readByte();
                g_light = input.readByte();
                g_swap = input.readByte();
                g_hourglass = input.readByte();
                g_amuletEnergy = input.readInt();
                g_location = input.readByte();
                // With jesusMode set, the stored location is replaced by 50.
                if (jesusMode) g_location = 50;
                g_cycle = input.readByte();
                g_level_size = input.readShort();
                g_level = new byte[g_level_size];
                g_levelState = new byte[g_level_size];
                input.read(g_level);
                input.read(g_levelState);

                ispy_location = input.readByte();
                g_artefactParts = input.readByte();
                g_artefactPartsCollect = input.readByte();
                g_levelTime = input.readInt();
                g_levelTimeTotal = input.readInt();
                // A game counts as new when no lives are left, no level was stored or no artefact
                // parts remain; for example a record saved with lives 0 gives g_newGame true.
                g_newGame = g_lives <= 0 || g_level_size == 0 || g_artefactParts <= 0;

                for (int i = 0; i < g_ispylevel.length; i++) {
                    g_ispylevel[i] = input.readBoolean();
                }
                for (int i = 0; i < g_hints.length; i++) {
                    g_hints[i] = input.readBoolean();
                }

                // The index mapping here must match the one in updateData, which fills g_hints
                // from the same field members.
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
            } catch (Throwable ex) {
                g_skiphints = false;
                instance.menu.menuLayouts[4][1][1] = 1;
            }
        }
    }

    /**
     * Writes nothing in the demo or when the last updateData did not finish, so a half-collected
     * state never overwrites the stored game. Write failures are only reported.
     */
    static void SaveData() {
        if (!SimpleMidlet.gDemoVersion && updateSuccess) {
            try {
                // A new game is stored with lives 0, which LoadData turns back into g_newGame =
                // true.
                if (g_newGame) g_lives = 0;
                // The sound and hints settings are taken from the menu switches at save time, not
                // from the fields.
                g_soundtype = (byte) instance.menu.menuLayouts[4][0][1];
                g_skiphints = instance.menu.menuLayouts[4][1][1] == 0;
                ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
                DataOutputStream dataOutput = new DataOutputStream(byteOutput);
                dataOutput.writeByte(currentLangpack);
                dataOutput.writeBoolean(g_skipintro);
                dataOutput.writeBoolean(g_skiphints);
                dataOutput.writeByte(g_soundtype);
                dataOutput.writeInt(g_points);
                dataOutput.writeByte(g_ispy);
                dataOutput.writeByte(g_lives);
                dataOutput.writeByte(g_bomb);
                dataOutput.writeByte(g_light);
                dataOutput.writeByte(g_swap);
                dataOutput.writeByte(g_hourglass);
                dataOutput.writeInt(g_amuletEnergy);
                dataOutput.writeByte(g_location);
                dataOutput.writeByte(g_cycle);
                dataOutput.writeShort(g_level_size);
                // Missing arrays are replaced by zero-filled ones of g_level_size, so the record
                // keeps the same layout before any level has been collected.
                if (g_level == null) g_level = new byte[g_level_size];
                if (g_levelState == null) g_levelState = new byte[g_level_size];
                dataOutput.write(g_level);
                dataOutput.write(g_levelState);
                dataOutput.writeByte(ispy_location);
                dataOutput.writeByte(g_artefactParts);
                dataOutput.writeByte(g_artefactPartsCollect);
                dataOutput.writeInt(g_levelTime);
                dataOutput.writeInt(g_levelTimeTotal);

                for (int i = 0; i < g_ispylevel.length; i++) {
                    dataOutput.writeBoolean(g_ispylevel[i]);
                }
                for (int i = 0; i < g_hints.length; i++) {
                    dataOutput.writeBoolean(g_hints[i]);
                }
                ResourceManager.writeRMS("CoA Storage", byteOutput.toByteArray());
            } catch (Throwable ex) {
                ErrorReporter.report(ex);
            }
        }
    }

    /**
     * Returns null when the image cannot be loaded; updateSplash then keeps a null splash.
     */
    static Image createSplashDataImage(String text) {
        Image img = null;
        try {
            img = text.indexOf("background.png") >= 0 ? m_Back[0] : Image.createImage(text);
        } catch (Exception e) {
        }
        return img;
    }

    /**
     * Draws the border from eight tiled pieces, with its top edge at y. y equals top only for the
     * I-spy background effect and is 0 otherwise; the strip above the border is then covered by
     * frameTop.
     */
    static void drawFrame(Graphics g, int top) {
        int y = 0;
        if (splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK) y = top;
        if (y == TOP_FRAME_HEIGHT) {
            g.drawImage(frameTop, 0, 0, 0);
        }
        if (g_frame[7] == null) return;
        // Clipped between the two top corners so the tiled top and bottom edges never cover the
        // corners.
        g.setClip(g_frame[0].getWidth(), y, CANVAS_W - (g_frame[0].getWidth() << 1), AppHeight);
        for (int i = 0; i < CANVAS_W; i += g_frame[2].getWidth()) {
            g.drawImage(g_frame[2], i, y, 0);
            g.drawImage(g_frame[6], i, AppHeight, Graphics.BOTTOM | Graphics.LEFT);
        }
        // Clipped between the top and bottom corner rows for the tiled left and right edges.
        g.setClip(0, g_frame[0].getHeight(), CANVAS_W, AppHeight - g_frame[0].getHeight() - g_frame[6].getHeight());
        for (int i = y; i < AppHeight; i += g_frame[3].getHeight()) {
            g.drawImage(g_frame[3], 0, i, 0);
            g.drawImage(g_frame[4], CANVAS_W, i, Graphics.TOP | Graphics.RIGHT);
        }

        // Corners go last, on the full clip, over the ends of the tiled edges.
        g.setClip(0, 0, CANVAS_W, AppHeight);

        g.drawImage(g_frame[0], 0, y, 0);
        g.drawImage(g_frame[1], CANVAS_W, y, Graphics.TOP | Graphics.RIGHT);
        g.drawImage(g_frame[5], 0, AppHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawImage(g_frame[7], CANVAS_W, AppHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * Draws the loading screen; requires initLoading to have set a non-zero loadingStepMax, which
     * is the divisor for the fill width.
     */
    static void drawLoading(Graphics g) {
        GameMenu.fillBackground2(g, (byte) 0);
        // By default the bar is centred half its height above the bottom edge.
        LOADING_TEXT_Y = AppHeight - (loadingbar.getHeight() >> 1);

        try {
            // After the first loading finishes, m_Back[1] points to the background; then text 45
            // is drawn at mid-screen and the bar one font height below it.
            if (m_Back[1] == m_Back[0]) {
                LOADING_TEXT_Y = AppHeight * 320 / 640;
                FontManager.instance.drawString(g, SPLASHFONT,
                        ResourceManager.getStringData(45, m_Texts),
                        LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.BOTTOM | Graphics.HCENTER);
                LOADING_TEXT_Y += FontManager.instance.getFontHeight(SPLASHFONT);
            }

            // The image holds two bars stacked: the lower half is drawn full width as the empty
            // bar.
            g.drawRegion(loadingbar, 0, loadingbar.getHeight() >> 1, loadingbar.getWidth(),
                    loadingbar.getHeight() >> 1, 0, LOADING_TEXT_X, LOADING_TEXT_Y,
                    Graphics.VCENTER | Graphics.HCENTER);
            // The upper half is clipped to a width proportional to progress; for example step 3 of
            // 6 on a 300 px bar shows 150 px.
            g.setClip(LOADING_TEXT_X - (loadingbar.getWidth() >> 1), LOADING_TEXT_Y - (loadingbar.getHeight() >> 2),
                    (loadingStep * loadingbar.getWidth()) / loadingStepMax, loadingbar.getHeight() >> 1);
            g.drawRegion(loadingbar, 0, 0, loadingbar.getWidth(), loadingbar.getHeight() >> 1, 0,
                    LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.VCENTER | Graphics.HCENTER);
            g.setClip(0, 0, CANVAS_W, AppHeight);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Draws one splash frame from the state that updateSplash prepared; nothing but the optional
     * white fill is drawn until splashInit is true.
     */
    static void drawSplash(Graphics g) {
        if (splashEffect == SPLASH_EFFECT_NO_FRAME) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, CANVAS_W, AppHeight);
        }
        if (splashInit) {
            byte shiftX = 0;
            byte shiftY = 0;
            // When update_effect is due, the amulet image is shifted by rnd(5) - 2 pixels on each
            // axis, and the flag is cleared so the next shake waits for updateSplash.
            if (splashEffect == SPLASH_EFFECT_GET_AMULET && instance.update_effect) {
                shiftX = (byte) (rnd(5) - 2);
                shiftY = (byte) (rnd(5) - 2);
                instance.update_effect = false;
            }
            if (splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK) shiftY = (byte) (frameTop.getHeight() >> 1);
            // In the last fifth of a get-amulet step the image is hidden; for a 5000 ms step it
            // disappears after 4000 ms, while the overlay below starts 100 ms earlier, at 3900 ms.
            if (!(splashEffect == SPLASH_EFFECT_GET_AMULET && splashTime > splashTimeMax - splashTimeMax / 5)) {
                if (splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL) {
                    short w = (short) splash.getWidth();
                    short h = (short) splash.getHeight();
                    // One more tile than fits in each direction covers the remainder; for example
                    // a 100 px tile on 540 px gives 6 columns.
                    byte parts_width = (byte) (CANVAS_W / w + 1);
                    byte parts_height = (byte) (AppHeight / h + 1);
                    for (int ii = 0; ii < parts_height; ii++) {
                        for (int jj = 0; jj < parts_width; jj++) {
                            g.drawImage(splash, jj * w, ii * h, 0);
                        }
                    }
                } else if (splashEffect == SPLASH_EFFECT_SHOW_PROGRESS) {
                    // The map strip is tiled upward from the top of the bottom image; y_pos is
                    // each tile's bottom edge.
                    for (int y_pos = AppHeight - splash.getHeight(); y_pos > 0; y_pos -= mapImage.getHeight()) {
                        for (int x_pos = 0; x_pos < AppWidth; x_pos += mapImage.getWidth()) {
                            g.drawImage(mapImage, x_pos, y_pos, Graphics.BOTTOM | Graphics.LEFT);
                        }
                    }
                    g.drawImage(splash, 0, AppHeight, Graphics.BOTTOM | Graphics.LEFT);
                } else
                    g.drawImage(splash, LOADING_TEXT_X + shiftX, (AppHeight >> 1) + shiftY, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (splashEffect == SPLASH_EFFECT_GET_AMULET && splashTime > splashTimeMax - splashTimeMax / 5 - 100) {
                short w = (short) splashEffects[0].getWidth();
                short h = (short) splashEffects[0].getHeight();
                byte parts_width = (byte) (CANVAS_W / w + 1);
                byte parts_height = (byte) (AppHeight / h + 1);
                for (int ii = 0; ii < parts_height; ii++) {
                    for (int jj = 0; jj < parts_width; jj++) {
                        g.drawImage(splashEffects[0], jj * w, ii * h, 0);
                    }
                }
            }

            if (splashEffect == SPLASH_EFFECT_STATIC_FADE && splashEffects[0] != null) {
                short w = (short) splashEffects[0].getWidth();
                short h = (short) splashEffects[0].getHeight();
                byte parts_width = (byte) (CANVAS_W / w + 1);
                byte parts_height = (byte) (AppHeight / h + 1);
                for (int ii = 0; ii < parts_height; ii++) {
                    for (int jj = 0; jj < parts_width; jj++) {
                        g.drawImage(splashEffects[0], jj * w, ii * h, 0);
                    }
                }
            }
            if ((splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL || splashEffect == SPLASH_EFFECT_AMULET) && splashEffects[0] != null) {
                g.drawImage(splashEffects[0], LOADING_TEXT_X, AppHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
            }
            if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
                byte totalCount = (byte) instance.MAP_LEVELS.length;
                byte parts_width = (byte) (splashEffects[2].getWidth() >> 3);
                byte parts_height = (byte) splashEffects[2].getHeight();
                byte parts_width2 = (byte) (splashEffects[1].getWidth() >> 3);
                byte parts_height2 = (byte) splashEffects[1].getHeight();
                int shrineLevels = instance.field.getShrineNum() + 1;

                String st;
                // The Start button sits two button heights above the bottom; pointerPressed tests
                // against the same value.
                PROGRESS_OFFSET = (short) (AppHeight - 2 * SimpleMidlet.BUTTON_HEIGHT);

                // The caption is the location name plus sub-level/levels; if the lookup fails it
                // uses the first name with "1/3", and then "NOTHING".
                try {
                    st = ResourceManager.getStringData(MAP_COUNTRY_TEXT[instance.field.getShrineNum() + 1], m_Texts) + " "
                            + (instance.field.getShrineSubLevel() + 1)
                            + "/" + instance.field.getShrineLevels();
                } catch (Exception e) {
                    try {
                        st = ResourceManager.getStringData(MAP_COUNTRY_TEXT[0], m_Texts) + " " + 1 + "/" + 3;
                    } catch (Exception e1) {
                        st = "NOTHING";
                    }
                }
                try {
                    GameMenu.drawText(g, LOADING_TEXT_X, (AppHeight / 6), st, SPLASHFONT,
                            Graphics.BOTTOM | Graphics.HCENTER,
                            true, 513,
                            FontManager.instance.getFontHeight(SPLASHFONT) >> 1);
                    st = ResourceManager.getStringData(162, m_Texts);
                } catch (Exception e) {
                    ErrorReporter.report(e);
                    st = "Start";
                }
                // The Start button appears only once the marker has arrived, and it is drawn
                // pressed while selectedProgress is counting down.
                if (isProgressFinished()) {
                    GameMenu.drawButton(g,
                            90, PROGRESS_OFFSET,
                            360, SimpleMidlet.BUTTON_HEIGHT,
                            selectedProgress > 0, m_ButtonImage, m_ButtonElementWidth,
                            m_ButtonElementHeight, true, st, true);
                }
            }
            if (instance.target_id > -1) {
                int y_offs = 0;
                if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
                    y_offs = AppHeight - splash.getHeight();
                }
                for (int i = 0; i < instance.partices_count; ++i) {
                    // Slots set to null (for example 3 to 6 in the progress effect) are skipped.
                    if (splashEffects[EFFECT_ORDER[currentOrder][i]] == null) continue;
                    // In the crystal-locations effect a particle stays hidden until its start
                    // delay has run out.
                    if (!(instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][i] * 7] > 0 && splashEffect == SPLASH_EFFECT_CRYSTAL_LOCATIONS)) {

                        // In the progress splash only the marker image in slot 0 is drawn.
                        if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
                            if (splashEffects[EFFECT_ORDER[currentOrder][i]] != splashEffects[0]) continue;
                        }

                        // the progress marker blinks once the movement is finished
                        boolean draw_effect = !(SPLASH_EFFECT_SHOW_PROGRESS == splashEffect && isProgressFinished() && System.currentTimeMillis() % 600 <= 100);
                        // The marker is skipped whenever the clock modulo 600 is at most 100,
                        // which hides it for 101 ms of every 600.
                        if (draw_effect) {
                            // Positions are 16.16 fixed point, so >> 16 gives pixels; in the
                            // progress splash y is shifted down by y_offs, the height above the
                            // bottom image.
                            g.drawImage(splashEffects[EFFECT_ORDER[currentOrder][i]],
                                    instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][i] * 7 + 4] >> 16,
                                    (instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][i] * 7 + 1] >> 16) + y_offs,
                                    Graphics.VCENTER | Graphics.HCENTER);
                        }
                    }
                }
            }

            // Text is clipped to the lower 90% of the screen; with AppHeight 960 the clip starts
            // at y = 96.
            int top = AppHeight - AppHeight * 90 / 100;
            g.setClip(0, top, CANVAS_W, AppHeight - top);
            if (splashText != null) {
                // Scrolling text starts at the bottom and moves up as the offset grows; text no
                // taller than 90% of the screen is fixed so its block ends at the bottom.
                int y = AppHeight - (splashTextScrollOffset >> 16);
                int checkHeight = AppHeight * 90 / 100;
                boolean scroll_text = splashTextHeight > checkHeight;
                if (!scroll_text) y = AppHeight - splashTextHeight;
                for (int i = 0; i < splashText.size(); ++i) {
                    FontManager.getInstance(SPLASHFONT).drawString(g, SPLASHFONT, (String) splashText.elementAt(i),
                            LOADING_TEXT_X, y, Graphics.BOTTOM | Graphics.HCENTER);
                    y += FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT);
                }
            }
            g.setClip(0, 0, CANVAS_W, AppHeight);
            // The border is drawn over everything except in the no-frame effect; the I-spy
            // background lowers it below frameTop.
            if (SPLASH_EFFECT_NO_FRAME != splashEffect) {
                int y = 0;
                if (splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK) y = TOP_FRAME_HEIGHT;
                drawFrame(g, y);
            }
        }
    }

    /**
     * Returns the number of wrapped lines times the font height, or 0 when the string or font call
     * fails.
     */
    static int getTextHeight(int stringID, int w, int font_id) {
        int h = 0;
        try {
            String st = ResourceManager.getStringData(stringID, m_Texts);
            Vector dataVector = FontManager.getInstance(SPLASHFONT).
                    wrapText(font_id, st, w);
            h = dataVector.size() * FontManager.getInstance(SPLASHFONT).getFontHeight(font_id);
        } catch (Exception e) {
        }
        return h;
    }

    /**
     * Prepares a framed, scrolling hint box. Hints with border 0 are skipped when hints are
     * switched off, while border 1 hints always show.
     */
    static void initHint(short w, short h, short text, int time, byte border) {
        if (g_skiphints && border == 0) return;
        currentHintFrame = border;
        try {
            // The h argument is overwritten: the box is at most 80% of the screen height.
            h = (short) (AppHeight * 80 / 100);
            splashText = FontManager.getInstance(SPLASHFONT).
                    wrapText(SPLASHFONT, ResourceManager.getStringData(text, m_Texts), w - elementWidth[currentHintFrame]);
            // The box text uses 1.5 font heights per line plus one extra line; for example 4 lines
            // in a 16 px font give 5 * (16 + 8) = 120.
            hintTextHeight = (splashText.size() + 1) * (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) +
                    (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) >> 1));
            h = (short) (Math.min(hintTextHeight, h));
        } catch (Exception ex) {
            System.out.println("dupa");
        }
        // The box is at least two frame cells high and wide, so the corners never overlap.
        hintHeight = h < (elementHeight[currentHintFrame] << 1) ? (short) (elementHeight[currentHintFrame] << 1) : h;
        hintWidth = w < (elementWidth[currentHintFrame] << 1) ? (short) (elementWidth[currentHintFrame] << 1) : w;
        try {
            splashTimeMax = time;
            splashText = FontManager.getInstance(SPLASHFONT).
                    wrapText(SPLASHFONT, ResourceManager.getStringData(text, m_Texts), w - elementWidth[currentHintFrame]);
            // Scroll distance is the box height plus one font height per line and one more,
            // covered in `time` ms; for example 200 px over 10000 ms gives 200 * 65536 / 10000 =
            // 1310 per ms in 16.16.
            splashTextHeight = (short) (h + (splashText.size() + 1) * FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT));
            splashTextScrollSpeed = (splashTextHeight * 65536) / splashTimeMax;
            // Scrolling starts one line below the bottom, so the first line scrolls in rather than
            // appearing.
            splashTextScrollOffset = -FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) << 16;
        } catch (Exception e) {
        }

        // hintTime starts the 500 ms period in pointerPressed during which a tap cannot close the
        // hint.
        showHint = true;
        hintTime = System.currentTimeMillis();
    }

    /**
     * Starts the loading screen; each later loadingUpdate call advances the bar by one of step_max
     * steps.
     */
    static void initLoading(byte step_max) {
        loadingStep = 0;
        loadingStepMax = step_max;
        loadingProcess = true;
        stopAll();
    }

    /**
     * Resets the splash state only; the first step's image, text and particles are loaded by the
     * next updateSplash, since splashTime and splashTimeMax are both 0.
     */
    static void initSplash(byte prefix, byte text_id, byte effect_id) {

        splashId = 0;
        splashPrefixId = prefix;
        showSplash = true;
        splashInit = false;
        splashTime = 0;
        splashTimeMax = 0;
        splashText = null;
        splashTextIndex = text_id;
        splashEffectId = effect_id;
        splashSound = false;
        splashSoundid = -1;
        splashSounddelay = -1;

        if (!resize) {
            System.out.println("resize");
            // scale the first seven coordinate pairs from the base canvas to the screen
            for (int i = 0; i < 4; ++i) {
                for (int j = 0; j < 14; j += 2) {
                    // For example x 113 becomes 113 * 540 / 360 = 169 (integer division), and y
                    // 330 on a 960 px screen becomes 330 * 960 / 640 = 495.
                    EFFECT_TARGETS[i][j] = (short) ((EFFECT_TARGETS[i][j] * CANVAS_W) / CANVAS_W_BASE);
                    EFFECT_TARGETS[i][j + 1] = (short) ((EFFECT_TARGETS[i][j + 1] * AppHeight) / CANVAS_H_BASE);
                    // Row 1 of EFFECT is left unscaled; the other rows are moved 10 base units
                    // down before scaling.
                    if (i != 1) {
                        EFFECT[i][j + 1] += 10;
                        EFFECT[i][j] = (short) ((EFFECT[i][j] * CANVAS_W) / CANVAS_W_BASE);
                        EFFECT[i][j + 1] = (short) ((EFFECT[i][j + 1] * AppHeight) / CANVAS_H_BASE);
                    }

                }
            }
            resize = true;
        }
    }

    /**
     * True when the current step has no particles, otherwise true once the marker (particle 0) has
     * reached its target.
     */
    static boolean isProgressFinished() {
        return (instance.target_id > -1 ? instance.EFFECTS_TARGET_COMPLETE[0] : true);

    }

    static void loadSounds() {
        byte[] soundIDs = new byte[SOUND_MAX];
        for (byte i = 0; i < SOUND_MAX; ++i) {
            soundIDs[i] = i;
        }
        String[] soundFiles = new String[soundIDs.length];
        boolean[] soundTypes = new boolean[soundIDs.length];
        for (int i = 0; i < soundIDs.length; ++i) {
            gSounds[i] = soundIDs[i];
            // Holds for every entry as soundIDs is filled above, so every name and type is passed
            // to Boxal.
            if (soundIDs[i] == i) {
                soundFiles[i] = SOUND_NAMES[i];
                soundTypes[i] = SOUND_TYPE[i];
            }
        }
        Boxal.initSound(soundFiles, soundTypes);
    }

    /**
     * Each call advances one step; the call made at the last step shows the full bar, waits 500 ms
     * and ends the loading screen.
     */
    static void loadingUpdate() {
        stopAll();
        if (loadingStep == loadingStepMax) {
            instance.repaint();
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            // Pointing slot 1 at the background switches drawLoading to its text-and-bar layout
            // for later loading screens.
            m_Back[1] = m_Back[0];
            loadingProcess = false;
        } else {
            // The step is clamped at loadingStepMax, so extra calls finish the loading instead of
            // overrunning the bar.
            loadingStep = (byte) ((loadingStep + 1) < loadingStepMax ? loadingStep + 1 : loadingStepMax);
        }
        instance.repaint();
    }

    static void playMusic(int id) {
    }

    static void playSfx(int id) {
        // Sound-switch value 0 means sound off.
        if (instance.menu.menuLayouts[4][0][1] == 0)
            return;
        Boxal.play(id, 1);
    }

    static void playSound(int id) {
    }

    public static int rnd() {
        // Multiplicative generator modulo 2796203; Java's % keeps the sign, so the state can be
        // negative and abs is taken. For example state 1000 becomes 125000 and returns 124999.
        prevRnd = (prevRnd * 125) % 2796203;
        return Math.abs(prevRnd) - 1;
    }

    public static int rnd(int max) {
        // A max below 1 is treated as 1, and any int % 1 is 0, so such calls return 0.
        int m = max >= 1 ? max : 1;
        return (rnd() % m);
    }

    /**
     * Only records the request; the run loop stops the old track and starts this one.
     */
    static void setMusic(int id, boolean loop) {
        SimpleCanvas.mNewMusicToPlay = id;
    }

    static void stopAll() {
        Boxal.stopAll();
    }

    /**
     * Copies the live game into the saved fields and saves if anything was collected. With force
     * false only the I-spy part runs; updateSuccess stays false when nothing was copied, which
     * blocks SaveData.
     */
    static void updateData(boolean force) {
        updateSuccess = false;
        if (instance.field != null && force) {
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

            // the field is 10 x 10 elements
            g_level_size = (short) (10 * 10);
            if (g_level == null || g_level.length != g_level_size) {
                g_level = new byte[g_level_size];
            }
            if (g_levelState == null || g_levelState.length != g_level_size) {
                g_levelState = new byte[g_level_size];
            }

            System.out.println("clean ispy level:" + g_ispylevel.length);
            // Saving from the field clears all I-spy completion flags; the I-spy branch below
            // fills them again when g_ispy is 1.
            for (int i = 0; i < g_ispylevel.length; i++) {
                g_ispylevel[i] = false;
            }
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
            // Cells are copied only when the grid exists; cell i is row i / 10 and column i % 10,
            // so i = 37 is row 3, column 7.
            if (instance.field.m_bFieldElements != null && instance.field.m_bFieldElements[0][0] != null) {
                for (int i = 0; i < g_level_size; i++) {
                    int h = i / 10;
                    int w = i % 10;
                    g_level[i] = instance.field.m_bFieldElements[h][w].m_type;

                    g_levelState[i] = (byte) (instance.field.m_bFieldElements[h][w].m_artefactPart +
                            instance.field.m_bFieldElements[h][w].m_state);
                }
                updateSuccess = true;
            }
            // A field without artefact parts is not saved.
            if (g_artefactParts < 1) updateSuccess = false;
        }
        // The I-spy branch marks the update as successful even when the field branch did not.
        if (instance.ispy != null && g_ispy == 1) {
            System.out.println("SimpleCanvas.instance.ispy.levelComplete.length= " + instance.ispy.levelComplete.length);
            for (int i = 0; i < g_ispylevel.length; i++) {
                g_ispylevel[i] = instance.ispy.levelComplete[i];
            }
            g_hints[18] = instance.ispy.hint1;
            g_hints[19] = instance.ispy.hint2;
            updateSuccess = true;
        }
        if (updateSuccess) {
            SaveData();
        }
    }

    static void updateMedia() {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (work) {
                }
            }
        });
        t.start();
    }

    /**
     * Called by the run loop with the elapsed ms. While a step runs it moves particles, timers and
     * text; once the step's time is used up it loads the next step from the splash tables.
     */
    static void updateSplash(long lTimeElapsed) throws MediaException {
        if (splashPrefixId == 1) {
            setMusic(music_menu, true);
        }
        if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
            setMusic(music_map, true);
            // pointerPressed sets selectedProgress to 4; after four ticks the step is forced to
            // end, so the pressed button is seen for those ticks.
            if (selectedProgress > 0) {
                --selectedProgress;
                if (selectedProgress <= 0) {
                    splashInit = false;
                    splashTime = splashTimeMax + 1;
                    splashLastPress = System.currentTimeMillis();
                }
            }
        }
        if (splash != null && splashTime < splashTimeMax) {
            if (SimpleCanvas.instance.target_id > -1) {
                int parts_count = SimpleCanvas.instance.partices_count;
                // In the crystal-get effect only the first splashEffectId + 1 particles move; the
                // others stay where initialisation put them.
                if (splashEffect == SPLASH_EFFECT_CRYSTAL_GET) parts_count = splashEffectId + 1;
                // each particle: delay, y, y speed, y acceleration, x, x speed, x acceleration
                int j = 0;
                for (int i = 0; i < parts_count; ++i) {
                    // A particle waits while its delay is positive; j steps 7 ints per particle in
                    // both branches.
                    if (SimpleCanvas.instance.EFFECTS_VELOCITY[j] > 0) {
                        SimpleCanvas.instance.EFFECTS_VELOCITY[j] -= lTimeElapsed;
                        j += 7;
                    } else {
                        // Euler steps in 16.16: the position gains the speed, and the speed gains
                        // the acceleration times the elapsed ms.
                        SimpleCanvas.instance.EFFECTS_VELOCITY[j + 1] += SimpleCanvas.instance.EFFECTS_VELOCITY[j + 2];
                        SimpleCanvas.instance.EFFECTS_VELOCITY[j + 2] += SimpleCanvas.instance.EFFECTS_VELOCITY[j + 3] * lTimeElapsed;
                        // The position is clamped at the target in the direction of acceleration,
                        // so a particle never overshoots. A particle with acceleration 0 is not
                        // clamped.
                        if (SimpleCanvas.instance.EFFECTS_VELOCITY[j + 3] < 0) {
                            SimpleCanvas.instance.EFFECTS_VELOCITY[j + 1] = SimpleCanvas.instance.EFFECTS_VELOCITY[j + 1] <
                                    (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1] << 16) ?
                                    (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1] << 16) :
                                    SimpleCanvas.instance.EFFECTS_VELOCITY[j + 1];
                        } else if (SimpleCanvas.instance.EFFECTS_VELOCITY[j + 3] > 0) {
                            SimpleCanvas.instance.EFFECTS_VELOCITY[j + 1] = SimpleCanvas.instance.EFFECTS_VELOCITY[j + 1] >
                                    (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1] << 16) ?
                                    (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1] << 16) :
                                    SimpleCanvas.instance.EFFECTS_VELOCITY[j + 1];
                        }
                        SimpleCanvas.instance.EFFECTS_VELOCITY[j + 4] += SimpleCanvas.instance.EFFECTS_VELOCITY[j + 5];
                        SimpleCanvas.instance.EFFECTS_VELOCITY[j + 5] += SimpleCanvas.instance.EFFECTS_VELOCITY[j + 6] * lTimeElapsed;
                        if (SimpleCanvas.instance.EFFECTS_VELOCITY[j + 6] < 0) {
                            SimpleCanvas.instance.EFFECTS_VELOCITY[j + 4] = SimpleCanvas.instance.EFFECTS_VELOCITY[j + 4] <
                                    (EFFECT_TARGETS[SimpleCanvas.instance.target_id][i << 1] << 16) ?
                                    (EFFECT_TARGETS[SimpleCanvas.instance.target_id][i << 1] << 16) :
                                    SimpleCanvas.instance.EFFECTS_VELOCITY[j + 4];
                        } else if (SimpleCanvas.instance.EFFECTS_VELOCITY[j + 6] > 0) {
                            SimpleCanvas.instance.EFFECTS_VELOCITY[j + 4] = SimpleCanvas.instance.EFFECTS_VELOCITY[j + 4] >
                                    (EFFECT_TARGETS[SimpleCanvas.instance.target_id][i << 1] << 16) ?
                                    (EFFECT_TARGETS[SimpleCanvas.instance.target_id][i << 1] << 16) :
                                    SimpleCanvas.instance.EFFECTS_VELOCITY[j + 4];
                        }
                        // Clamping makes an arrived coordinate exactly equal to the target, so
                        // equality on both axes marks the particle complete.
                        if (SimpleCanvas.instance.EFFECTS_VELOCITY[j + 4] == (EFFECT_TARGETS[SimpleCanvas.instance.target_id][i << 1] << 16)) {
                            if (SimpleCanvas.instance.EFFECTS_VELOCITY[j + 1] == (EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1] << 16)) {
                                SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] = true;
                            }
                        }
                        j += 7;
                    }
                }
            }
            splashTime += lTimeElapsed;
            SimpleCanvas.instance.update_effect_time += lTimeElapsed;
            // A shake is due when the accumulated time passes max minus offset, and the offset
            // then grows by half, up to max. For the amulet (max 1500, offset 10) the waits are
            // 1490, 1485 and 1478 ms, and so on; with offset 0 the wait stays 1500 ms.
            if (SimpleCanvas.instance.update_effect_time >
                    (SimpleCanvas.instance.update_effect_time_max - SimpleCanvas.instance.update_effect_offset)) {
                SimpleCanvas.instance.update_effect = true;
                SimpleCanvas.instance.update_effect_time -= SimpleCanvas.instance.update_effect_time_max -
                        SimpleCanvas.instance.update_effect_offset;
                SimpleCanvas.instance.update_effect_offset += SimpleCanvas.instance.update_effect_offset / 2;
                SimpleCanvas.instance.update_effect_offset = SimpleCanvas.instance.update_effect_offset <
                        SimpleCanvas.instance.update_effect_time_max ?
                        SimpleCanvas.instance.update_effect_offset : SimpleCanvas.instance.update_effect_time_max;
            }
            splashTextScrollOffset += splashTextScrollSpeed * lTimeElapsed;
            if (splashSound) {
                // The sound fires once, after its delay has counted below zero.
                if (splashSounddelay < 0) {
                    playSound(splashSoundid);
                    playMusic(327680);
                    splashSound = false;
                } else {
                    splashSounddelay -= lTimeElapsed;
                }
            }
        } else {
            try {
                System.out.println("splash init :" + splashTextIndex + " splashId=" + splashId);
                splashInit = false;
                splashTime = 0;
                // Throws once splashId is past the last step of the sequence; the catch below then
                // ends the splash.
                splashTimeMax = splashDataTime[splashPrefixId][splashId];

                if (splashTextIndex > -1) {
                    // Text is wrapped to the canvas width minus the left and right frame edges.
                    splashText = FontManager.getInstance(SPLASHFONT).
                            wrapText(SPLASHFONT, ResourceManager.getStringData(instance.INTRO_TEXT[splashTextIndex][splashId], m_Texts),
                                    CANVAS_W - ((g_frame[3].getWidth() << 1)));
                } else {
                    splashText = null;
                }
                if (splashText != null) {
                    splashTextHeight = (short) ((splashText.size() + 1) * FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT));
                    splashTextScrollSpeed = (splashTextHeight * 65536) / splashTimeMax;
                }
                splashTextScrollOffset = -FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) << 16;
                splashEffect = splashGameIntroEffect[splashPrefixId][splashId];
                // The I-spy background takes its picture from splashEffectId rather than from
                // splashData, but still advances splashId.
                if (splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK) // ispy game intro picture
                {

                    splash = Image.createImage("/ispy_" + splashEffectId + ".png");
                    ++splashId;
                } else if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
                    splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
                } else {
                    splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
                }
                // non-zero when the particle movement has to be set up
                short end_particels_offset = 0;
                SimpleCanvas.instance.partices_count = 7;
                SimpleCanvas.instance.target_id = -1;
                int particels_delay = 0;
                // Divisor for the particle acceleration: displacement << 16 / 5000, doubled to
                // 10000 for the slower progress marker.
                int particels_velocity = 500 * 10;
                SimpleCanvas.instance.update_effect = false;
                SimpleCanvas.instance.update_effect_offset = 0;
                SimpleCanvas.instance.update_effect_time_max = 1500;
                currentOrder = 0;
                switch (splashEffect) {
                    case SPLASH_EFFECT_STATIC_FADE:
                        splashEffects[0] = null;
                        splashEffects[0] = Image.createImage("/effect_" + 0 + ".png");
                        end_particels_offset = 0;
                        break;

                    case SPLASH_EFFECT_CRYSTAL_LOST:
                        // With splashEffectId at -1, i <= -1 is false for every slot, so all seven
                        // particles start at their start positions.
                        splashEffectId = -1;
                        for (int i = 0; i < splashEffects.length; ++i) {
                            SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] = i <= splashEffectId;
                            splashEffects[i] = null;
                            splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
                        }
                        SimpleCanvas.instance.target_id = 0;
                        particels_delay = 2000;
                        currentOrder = 1;
                        end_particels_offset = 1;
                        break;
                    case SPLASH_EFFECT_CRYSTAL_LOCATIONS:
                        splashEffectId = -1;
                        for (int i = 0; i < splashEffects.length; ++i) {
                            SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] = i <= splashEffectId;
                            splashEffects[i] = null;
                            splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
                        }
                        SimpleCanvas.instance.target_id = 1;
                        particels_delay = 1500;
                        end_particels_offset = 1;
                        break;

                    case SPLASH_EFFECT_GET_AMULET:
                        splashEffects[0] = Image.createImage("/effect_1.png");
                        SimpleCanvas.instance.update_effect_offset = 10;
                        end_particels_offset = 0;
                        break;
                    case SPLASH_EFFECT_CRYSTAL_GET:
                        for (int i = 0; i < splashEffects.length; ++i) {
                            // The first splashEffectId crystals are already in place; for example
                            // splashEffectId 3 marks particles 0-2 complete, and particle 3 moves.
                            SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] = i < splashEffectId;
                            splashEffects[i] = null;
                            splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
                        }
                        SimpleCanvas.instance.target_id = 2;
                        particels_delay = 250;
                        splashSound = true;
                        splashSoundid = 9;
                        splashSounddelay = 250;
                        end_particels_offset = 1;
                        break;
                    case SPLASH_EFFECT_SHOW_CRYSTAL:
                        splashEffects[0] = null;
                        splashEffects[0] = Image.createImage("/effect_" + (splashEffectId + 2) + ".png");
                        splashSound = true;
                        splashSoundid = 458754;
                        splashSounddelay = 0;
                        end_particels_offset = 0;
                        break;
                    case SPLASH_EFFECT_AMULET:
                        splashEffects[0] = Image.createImage("/altar_amulet.png");
                        end_particels_offset = 0;
                        break;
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
                        // Only the marker (particle 0) moves; particles 1-6 count as complete.
                        SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[0] = false;
                        for (int i = 1; i < 7; ++i) SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] = true;
                        end_particels_offset = 1;
                        SimpleCanvas.instance.target_id = 3;
                        particels_delay = 250;
                        particels_velocity *= 2;
                        selectedProgress = 0;
                        SimpleCanvas.instance.partices_count = 7;
                        // The marker starts at the previous location: g_location - 1, or for
                        // location 0 the last level if a cycle was completed and level 0
                        // otherwise.
                        byte l_id = (byte) ((g_location > 0 ? (g_location - 1) : (g_cycle > 0 ? (MAX_LEVELS - 1)
                                : 0)));

                        EFFECT[SimpleCanvas.instance.target_id][0] = SimpleCanvas.instance.MAP_LEVELS[l_id][1];
                        EFFECT[SimpleCanvas.instance.target_id][1] = SimpleCanvas.instance.MAP_LEVELS[l_id][2];
                        EFFECT_TARGETS[SimpleCanvas.instance.target_id][0] = SimpleCanvas.instance.MAP_LEVELS[g_location][1];
                        EFFECT_TARGETS[SimpleCanvas.instance.target_id][1] = SimpleCanvas.instance.MAP_LEVELS[g_location][2];
                        splash = Shrine.loadTopImage((SimpleCanvas.instance.field.getShrineNum() + 1));
                        mapImage = Image.createImage("/map_top.png");
                        splashSound = true;
                        splashSoundid = newLocation ? 458753 : 458752;
                        splashSounddelay = 250;
                        break;
                }
                // Each particle gets a staggered delay of (i + 1) * particels_delay ms (250, 500,
                // ..., 1750 for a 250 ms delay). It starts at its target if already complete,
                // otherwise at its start position, with speed 0 and acceleration set from the
                // distance to cover.
                if (end_particels_offset != 0) {
                    for (int i = 0, j = 0; i < SimpleCanvas.instance.partices_count; ++i) {
                        SimpleCanvas.instance.EFFECTS_VELOCITY[j++] = (i + 1) * particels_delay;
                        SimpleCanvas.instance.EFFECTS_VELOCITY[j++] = (SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] ?
                                EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1] :
                                EFFECT[SimpleCanvas.instance.target_id][(i << 1) + 1]) << 16;
                        SimpleCanvas.instance.EFFECTS_VELOCITY[j++] = 0;
                        SimpleCanvas.instance.EFFECTS_VELOCITY[j++] = SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] ? 0 :
                                ((EFFECT_TARGETS[SimpleCanvas.instance.target_id][(i << 1) + 1] -
                                        EFFECT[SimpleCanvas.instance.target_id][(i << 1) + 1]) << 16) / particels_velocity;

                        SimpleCanvas.instance.EFFECTS_VELOCITY[j++] = (SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] ?
                                EFFECT_TARGETS[SimpleCanvas.instance.target_id][i << 1] :
                                EFFECT[SimpleCanvas.instance.target_id][i << 1]) << 16;
                        SimpleCanvas.instance.EFFECTS_VELOCITY[j++] = 0;
                        SimpleCanvas.instance.EFFECTS_VELOCITY[j++] = SimpleCanvas.instance.EFFECTS_TARGET_COMPLETE[i] ? 0 :
                                ((EFFECT_TARGETS[SimpleCanvas.instance.target_id][i << 1] -
                                        EFFECT[SimpleCanvas.instance.target_id][i << 1]) << 16) / particels_velocity;
                    }
                }
                // Drawing of the step begins only after all of its data is in place.
                splashInit = true;
            } catch (Exception e) {

                // Reached both on load failures and when the sequence runs out of steps; either
                // way the splash is closed.
                showSplash = false;
                splashInit = false;
                mapImage = null;
            }
            splashTime = 0;
        }
    }

    /**
     * Marks the canvas hidden before asking the MIDlet to end.
     */
    public void destroyApp(boolean unconditional) {
        hide = true;
        midlet_instance.notifyDestroyed();
    }

    void drawHint(Graphics g) {
        // The box is centred on the canvas; text is clipped half a frame cell inside its border.
        short y = (short) (((AppHeight - hintHeight) >> 1));
        short x = (short) (((CANVAS_W - (hintWidth)) >> 1));
        short w = (short) (hintWidth - (elementWidth[currentHintFrame] << 1));
        short h = (short) (hintHeight - (elementHeight[currentHintFrame] << 1));
        drawHintFrame(g, hintWidth, hintHeight);
        Vector text = splashText;
        if (text != null) {
            g.setClip(x + (elementWidth[currentHintFrame] >> 1), y + (elementHeight[currentHintFrame] >> 1),
                    hintWidth - elementWidth[currentHintFrame], hintHeight - elementHeight[currentHintFrame]);
            // Text taller than the box scrolls up from the bottom; shorter text is placed near the
            // vertical centre.
            boolean scroll_text = hintTextHeight > hintHeight;
            int ty = y + hintHeight - (elementHeight[currentHintFrame] >> 1) - (splashTextScrollOffset >> 16);
            if (!scroll_text)
                ty = y + (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) << 1) + ((hintHeight - hintTextHeight) >> 1);
            for (int i = 0; i < splashText.size(); ++i) {
                FontManager.getInstance(SPLASHFONT).drawString(g, SPLASHFONT, (String) splashText.elementAt(i),
                        LOADING_TEXT_X, ty, Graphics.BOTTOM | Graphics.HCENTER);
                // Lines are 1.5 font heights apart, the same spacing initHint used for
                // hintTextHeight.
                ty += FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) +
                        (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) >> 1);
            }
            // Once the text has scrolled past its full height, scrolling restarts one line below
            // the box.
            if ((splashTextScrollOffset >> 16) > splashTextHeight) splashTextScrollOffset = -FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) << 16;
        }
        g.setClip(0, 0, CANVAS_W, AppHeight);
    }

    /**
     * Draws a nine-slice frame of size w x h centred on the canvas: the centre and edge cells are
     * tiled, then the four corners are drawn over them. Each clip cuts the last tile; for example
     * iw 170 with 30 px cells gives tiles at 0 to 150, the last one 20 px wide.
     */
    void drawHintFrame(Graphics g, short w, short h) {
        short sy = (short) (((AppHeight - h) >> 1));
        short sx = (short) (((CANVAS_W - w) >> 1));
        short iw = (short) (w - (elementWidth[currentHintFrame] << 1));
        short ih = (short) (h - (elementHeight[currentHintFrame] << 1));
        g.setClip(elementWidth[currentHintFrame] + sx, sy, iw, h);
        short y, x;
        for (x = 0; x < iw; x += elementWidth[currentHintFrame]) {
            for (y = 0; y < ih; y += elementHeight[currentHintFrame]) {
                g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame],
                        elementHeight[currentHintFrame], elementWidth[currentHintFrame],
                        elementHeight[currentHintFrame], 0,
                        x + sx + elementWidth[currentHintFrame],
                        y + sy + elementHeight[currentHintFrame], Graphics.TOP
                                | Graphics.LEFT);
            }
            g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], 0,
                    elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0,
                    x + sx + elementWidth[currentHintFrame], sy, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame],
                    elementHeight[currentHintFrame] << 1, elementWidth[currentHintFrame],
                    elementHeight[currentHintFrame], 0,
                    x + sx + elementWidth[currentHintFrame], sy + h, Graphics.BOTTOM
                            | Graphics.LEFT);
        }

        g.setClip(sx, elementHeight[currentHintFrame] + sy, w, ih);

        for (y = 0; y < ih; y += elementHeight[currentHintFrame]) {
            g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame],
                    elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0,
                    sx, y + sy + elementHeight[currentHintFrame], Graphics.TOP | Graphics.LEFT);
            g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1,
                    elementHeight[currentHintFrame], elementWidth[currentHintFrame],
                    elementHeight[currentHintFrame], 0, sx + w, y + sy + elementHeight[currentHintFrame], Graphics.TOP | Graphics.RIGHT);
        }
        g.setClip(0, 0, CANVAS_W, AppHeight);

        g.drawRegion(hintBorder[currentHintFrame], 0, 0, elementWidth[currentHintFrame],
                elementHeight[currentHintFrame], 0, sx, sy, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1, 0,
                elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, sx + w, sy,
                Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame] << 1,
                elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, sx, sy + h,
                Graphics.BOTTOM | Graphics.LEFT);
        g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1,
                elementHeight[currentHintFrame] << 1, elementWidth[currentHintFrame],
                elementHeight[currentHintFrame], 0, sx + w, sy + h, Graphics.BOTTOM | Graphics.RIGHT);
    }

    @Override
    public void hideNotify() {
        System.out.println("+++++++++hideNotify()");
        pauseApp();
        hide = true;
    }

    @Override
    public boolean isShown() {
        // Based on the flag kept by hideNotify and showNotify, so the run loop and the platform
        // see the same visibility.
        return !hide;
    }

    @Override
    protected void keyPressed(int keyCode) {
        // In a game, keys -11 and -6 save progress and pause; in the menu they call back() and
        // menu() respectively.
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
     * Shared guard against overlapping paints: paint returns at once while it is set, the run loop
     * skips repaint while it is set, and the loop's exception handler clears it.
     */
    static boolean paint = false;

    @Override
    protected void paint(Graphics g) {
        if (paint) return;
        paint = true;
        if (backbuffer == null) {
            backbuffer = Image.createImage(CANVAS_W, AppHeight);
            graphics = backbuffer.getGraphics();
        }
        try {

            // The loading screen takes priority over a splash, and a splash over the current
            // state; the frame and the hint are drawn over whichever ran.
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
                    // The demo state is drawn with the shrine view.
                    case STATE_DEMO:
                        shrine.draw(graphics);
                        break;
                }
            }
            if (g_drawFrame) drawFrame(graphics, TOP_FRAME_HEIGHT);

            if (showHint) {
                drawHint(graphics);
            }
        }
        catch (Exception e) {
            error = "pn " + step + e.toString();
        }
        if (backbuffer != null) {
            g.drawImage(backbuffer, 0, 0, 0);
        }
        paint = false;
    }

    /**
     * Stops all sound and drops the music request so the run loop does not restart it. Only a
     * running game (field state 4) or I-spy stays paused and, unless a splash is showing, switches
     * to pause menu 9. In any other state the previous paused value is restored.
     */
    public void pauseApp() {
        boolean temp = paused;
        paused = true;
        mNewMusicToPlay = -1;
        stopAll();
        menu.startMusic = false;
        splashSound = true;
        if ((currentState == STATE_GAME && field.m_CurrentState == 4) || currentState == STATE_ISPY) {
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

        } else paused = temp;
    }

    @Override
    public void pointerDragged(int x, int y) {
        // Vertical movement since the previous pointer event.
        dragSpeedY = (float) (y - touchY);
        touchY = y;

    }

    @Override
    public void pointerPressed(int x, int y) {
        dragSpeedY = 0;
        touchY = y;
        // A hint closes only after it has been up for 500 ms, so the tap that opened it does not
        // also close it, and its release finds no board press. Menu states 15 and 16 keep it open.
        if (showHint && System.currentTimeMillis() - hintTime > 500
                && menu.m_bCurrentState != 15 &&
                menu.m_bCurrentState != 16) {
            showHint = false;
            field.lastTouchX = -1;
        } else if (showSplash) {
            // Only sequences with prefix above 0 can be skipped, at most once per 1000 ms; pushing
            // splashTime past its maximum makes the next updateSplash load the next step.
            if (splashPrefixId > 0 && System.currentTimeMillis() - splashLastPress > 1000) {
                if (splashEffect != SPLASH_EFFECT_SHOW_PROGRESS) {
                    splashInit = false;
                    splashTime = splashTimeMax + 1;
                    splashLastPress = System.currentTimeMillis();
                } else if (x > 90 &&
                        x < 450 &&
                        y > PROGRESS_OFFSET &&
                        y < PROGRESS_OFFSET + SimpleMidlet.BUTTON_HEIGHT) {
                    if (isProgressFinished()) selectedProgress = 4;
                }
            }
        } else if (!loadingProcess) {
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

    @Override
    public void pointerReleased(int x, int y) {
        touchY = y;
        // Only the game field handles pointer releases.
        if (!showSplash && !loadingProcess) {
            switch (currentState) {
                case STATE_GAME:
                    field.touchReleaseEvent(x, y);
                    break;
            }
        }
    }

    @Override
    public void run() {
        long timer = System.currentTimeMillis();
        boolean pause = false;
        while (work) {
            try {
                Thread.sleep(10);

                // Hint scrolling is advanced here, since a hint can show over any state.
                if (showHint)
                    splashTextScrollOffset += (System.currentTimeMillis() - timer) * splashTextScrollSpeed;
                // When paused, hidden or showing a hint, the timer is reset and no elapsed time
                // builds up. While a hint shows, pause keeps its previous value, so an update may
                // still run, but with about 0 ms.
                if (!update_timer && !showHint && isShown()) {
                    pause = false;
                } else {
                    timer = System.currentTimeMillis();
                    update_timer = false;
                    if (!showHint) pause = true;
                }
                if (showSplash && !pause) updateSplash(System.currentTimeMillis() - timer);
                else if (!pause) {

                    switch (currentState) {
                        case STATE_MENU:
                            menu.update(System.currentTimeMillis() - timer);
                            break;
                        case STATE_GAME:
                            setMusic(music_game, true);
                            field.update(System.currentTimeMillis() - timer);
                            break;
                        case STATE_ISPY:
                            ispy.update(System.currentTimeMillis() - timer);
                            break;
                        case STATE_SHRINE:
                            setMusic(music_map, true);
                            shrine.update(System.currentTimeMillis() - timer);
                            break;
                    }
                }
                // Music is silenced whenever the canvas is hidden or paused.
                if (hide || midlet_pause || paused) {
                    mNewMusicToPlay = -1;
                    stopAll();
                }
                // A changed request stops the old track; the check below starts the new one.
                if (mMusicToPlay != mNewMusicToPlay) {
                    stopAll();
                    mMusicToPlay = mNewMusicToPlay;
                }

                // The requested track is (re)started whenever it is not playing, as long as the
                // game is not paused or hidden and the sound switch is on.
                if (mMusicToPlay > -1 && !paused && !hide && !midlet_pause &&
                        (instance.menu.menuLayouts[4][0][1] != 0)) {
                    if (!Boxal.isPlaying(gSounds[mMusicToPlay])) {

                        System.out.println("start music play!!");
                        stopAll();
                        if (!paused)
                            Boxal.play(gSounds[mMusicToPlay], 1);
                    }
                }

                timer = System.currentTimeMillis();
                work = menu.m_bCurrentState != -1;
            } catch (Exception e) {
                error = "up " + step + e.toString();
                ErrorReporter.report(e);
                paint = false;

            }
            // Repaint is requested only after construction finished and while no paint is running.
            if (init && work && !paint) this.repaint();
        }
    }

    @Override
    public void showNotify() {
        System.out.println("+++++++++showNotify()");
        hide = false;
    }

    public void showStats() {
        // Only from a game or I-spy: remembers the state and opens menu page 10.
        if (currentState == STATE_GAME ||
                currentState == STATE_ISPY) {
            previousState = currentState;
            currentState = STATE_MENU;
            menu.menuLayoutItem = 0;
            menu.m_bCurrentState = 10;
            menu.redraw = true;
        }
    }

    public void startApp() {
    }

}
