/*
 * Implements the game's single full-screen canvas. The constructor loads fonts, map coordinates,
 * frame and button images and the saved record, and stores itself in the static instance field
 * that the static helpers rely on. run() ticks about every 10 ms and passes the elapsed
 * milliseconds to one of two things: the splash sequence, or the menu, field, ispy or shrine
 * object for the current state. It also switches music and requests repaints. paint() draws into
 * an off-screen buffer, choosing loading bar, then splash, then the current state, and adds the
 * frame and hint overlays on top. Touches are routed with the same priority. LoadData, SaveData
 * and updateData keep the g_ fields in step with the game objects and a stored record, and the
 * field order must match between reading and writing.
 */
package c2ma.android.zodiacquest.installer;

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

// SimpleCanvas

public class SimpleCanvas extends Canvas implements Runnable, ResourceID {
    /**
     * CANVAS_W is the logical drawing width used for clipping and centring. The _BASE sizes are
     * the reference space the effect coordinates are written in; initSplash scales them by
     * CANVAS_W/CANVAS_W_BASE and AppHeight/CANVAS_H_BASE.
     */
    static final short CANVAS_H = 800;
    static final short CANVAS_H_BASE = 640;
    static final short CANVAS_W = 480;
    static final short CANVAS_W_BASE = 360;
    /**
     * Set from the height of frameTop in the constructor. drawFrame draws frameTop only when it is
     * called with exactly this value.
     */
    static int TOP_FRAME_HEIGHT;
    static Image frameTop;
    /**
     * Last touch y. pointerDragged turns the change into dragSpeedY, so a drag from y 300 to y 312
     * gives 12.
     */
    static int touchY;
    static float dragSpeedY;
    private static Runtime runtime;
    static String mg_link;
    static boolean mg_exit;
    static boolean mg_menu = false;
    static short m_ButtonElementHeight;
    static short m_ButtonArrowWidth;
    static short m_ButtonElementWidth;
    static short m_ButtonArrowHeight;
    static short m_HeaderElementHeight;
    static short m_HeaderElementWidth;
    final static byte SPLASHFONT = 0;
    static final short SPLASHTEXTOFFSETY = 510;
    /**
     * setMusic writes the requested track into mNewMusicToPlay. run() notices when it differs from
     * mMusicToPlay, stops all audio and adopts it; -1 means no track.
     */
    static int mMusicToPlay = -1;
    static int mNewMusicToPlay = -1;
    /**
     * Countdown in ticks for the Start button. pointerPressed sets it to 4, updateSplash
     * decrements it once per tick, and the progress page ends when it reaches 0; drawSplash draws
     * the button pressed while it is above 0.
     */
    static byte selectedProgress = 0;
    static boolean helpArrowMoved = false;
    /**
     * Checked by updateNotice code in GameField and friends; this class never reads it.
     */
    static boolean can_update_hints = false;
    /**
     * Gate for SaveData. updateData clears it first and sets it again only when board or ispy data
     * was captured, so a failed capture never overwrites the stored record.
     */
    static boolean updateSuccess = true;
    static int SOFTKEY_LEFT = -6;
    static int SOFTKEY_RIGHT = -7;
    /**
     * Parallel arrays indexed by currentLangpack.
     */
    static final String[] lanpacks = {"en", "fr", "it", "de", "es", "pt"};
    static final String[] url_lanpacks = {"C2M-URL-en-GB", "C2M-URL-fr-FR", "C2M-URL-it-IT", "C2M-URL-de-DE", "C2M-URL-es-ES", "C2M-URL-pt-PT"};
    /**
     * First byte of the saved record; it stays -1 until LoadData reads a stored value.
     */
    static byte currentLangpack = -1;
    /**
     * Assigned in the constructor. The static helpers dereference it, so they may only run after a
     * SimpleCanvas has been built.
     */
    static SimpleCanvas instance = null;
    static SimpleMidlet midlet_instance = null;
    /**
     * Holds one of the STATE_ constants. previousState keeps the state that pauseApp or showStats
     * left when they switched to the menu.
     */
    static byte currentState = 0; //0-menu //1-game //2-ispy //3-shrine //4-demo
    static byte previousState = currentState;
    static boolean paused = false;
    static boolean hide = false;
    static byte gHelpPage = 0;
    /**
     * Resource ids for the font: entry 0 supplies the image data and entry 1 the binary data
     * passed to createFont.
     */
    final static byte[] FONT_DESCRIPTIOR = {0, 1, 2, 3};
    /**
     * Two entries per font, so 4 >> 1 gives 2 font slots.
     */
    final static byte FONT_NUMBER = (byte) (FONT_DESCRIPTIOR.length >> 1);
    /**
     * Per-font line height and overlay; the constructor creates only font 0, with the values at
     * index 0.
     */
    final static byte[] FONT_HEIGHT = {16, 16};
    final static byte[] FONT_OVERLAY = {0, 0};
    static int hintTextHeight;
    /**
     * Loop condition for run(); it becomes false once the menu state is -1, and the loop then
     * stops.
     */
    static boolean work = true;
    /**
     * Text table handed to every ResourceManager.getStringData lookup.
     */
    static String[][] m_Texts = null;
    static final byte[] MAP_OFFSETS = {0, 4, 9, 14, 19, 24, 29, 34, 39, 44, 49, 54, 9};
    /**
     * One row per map level, three shorts each, read from /levels_map.bin. The progress splash
     * uses columns 1 and 2 as the x and y of the location marker.
     */
    short[][] MAP_LEVELS = new short[59][3];

    /**
     * Read after setFullScreenMode in the constructor, so they hold the full-screen size.
     */
    static public short AppHeight;
    static public short AppWidth;

    final static byte STATE_MENU = 0;
    final static byte STATE_GAME = 1;
    final static byte STATE_ISPY = 2;
    final static byte STATE_SHRINE = 3;
    final static byte STATE_DEMO = 4;

    static byte currentOrder = 0;
    /**
     * The row chosen by currentOrder gives the order in which the seven particle slots are drawn.
     */
    static byte[][] EFFECT_ORDER = new byte[][]{{5, 4, 0, 2, 6, 1, 3},
                                                {5, 4, 0, 2, 6, 1, 3}};

    /**
     * Start coordinates as (x, y) pairs, one row per target_id: 0 crystal lost, 1 crystal
     * locations, 2 crystal get, 3 progress marker. Row 3 is overwritten with MAP_LEVELS values
     * each time the progress page starts. Its y values of -120 in row 2 start those particles
     * above the screen.
     */
    static int[][] EFFECT = new int[][]{{195, 352, 113, 401, 58, 354, 185, 412, 136, 347, 96, 276, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397},
                                        {240, 400, 240,  400, 240,  400,  240,  400, 240,  400, 240,  400,  240,  400, 240,  400, 240,  400,  240,  400, 240,  400, 240,  400},
                                        {195, -120, 113, -120, 58, -120,  185, -120, 136, - 120, 96, -120, 247, -120, 247, -120, 247, -120, 247, -120, 247, -120, 247, -120},
                                        {0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0}};

    /**
     * Makes the coordinate scaling in initSplash happen once. Without it, every splash would scale
     * the already scaled tables again.
     */
    static boolean resize = false;
    /**
     * End coordinates matching EFFECT row by row and pair by pair. A particle is complete when its
     * fixed-point position equals its pair here.
     */
    static short[][] EFFECT_TARGETS = new short[][]{{113, -120, 195, -120, 185, -120, 58, -120, 96, -120, 247, -120, 136, -120, 136, -120, 136, -120, 136, -120, 136, -120, 136, -120},
                                        {67, 330, 125, 224, 272, 228, 316, 295, 306, 380, 240, 442, 80, 470, 80, 470, 80, 470, 80, 470, 80, 470, 80, 470},
                                        {195, 352, 113, 401, 58, 354, 185, 412, 136, 347, 96, 271, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397},
                                        {0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0, 0,  0}};

    final static short MAP_CANVAS_H = 854;
    /**
     * String ids for the progress label, indexed by shrine number plus one.
     */
    final static int[] MAP_COUNTRY_TEXT = {104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115};
    final static short LOADING_TEXT_X = 240;
    /**
     * Recomputed in drawLoading on every frame; the value here is only its first setting.
     */
    static int LOADING_TEXT_Y = 580;
    /**
     * Index equals the matching fx or music constant below. Entries 0 to 9 are effects and 10 to
     * 12 are music.
     */
    public static final String[] SOUND_NAMES = {
            "/sound/fxAmuletCharged.mp3", "/sound/fxAmuletZap.mp3",
            "/sound/fxExtraTime.mp3", "/sound/fxPowerUpWon.mp3",
            "/sound/fxShardWon.mp3", "/sound/fxTileDisappear.mp3",
            "/sound/fxTilesFall.mp3", "/sound/fxTilesFlyToAmulet.mp3",
            "/sound/fxTilesReshuffle.mp3", "/sound/fxTilesSwap.mp3",
            "/music_main.mp3", "/music_map.mp3", "/music_game.mp3" };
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
    public static final int music_menu = 10;
    public static final int music_map = 11;
    public static final int music_game = 12;

    public static final int SOUND_MAX = SOUND_NAMES.length;
    /**
     * Parallel to SOUND_NAMES and passed to Boxal.initSound with it: true for the ten effects,
     * false for the three music tracks.
     */
    public static final boolean[] SOUND_TYPE = {
            true, true, true, true, true, true, true, true, true, true, false, false, false};

    /* sounds mapped */
    public static final int[] gSounds = new int[SOUND_MAX];

    /**
     * Top y of the Start button on the progress page. drawSplash recomputes it and pointerPressed
     * hit-tests against it.
     */
    static short PROGRESS_OFFSET = 530;
    /**
     * Loading bar progress: drawLoading fills loadingStep/loadingStepMax of the bar width, and
     * loadingUpdate advances the step.
     */
    static byte loadingStep = 0;
    static byte loadingStepMax = 0;
    /**
     * While true, paint shows only the loading bar and touches are ignored.
     */
    static boolean loadingProcess = false;

    /**
     * Index matches hintBorder. Each frame image is cut into a 3x3 grid, so a 90x90 image gives
     * 30x30 cells.
     */
    static short[] elementWidth = new short[2];
    static short[] elementHeight = new short[2];
    static Image[] hintBorder = new Image[2];

    static final int MAX_LEVELS = 59;

    static int g_levelTime;
    static int g_levelTimeTotal;
    /**
     * State of rnd(); the constructor seeds it from the clock.
     */
    static int prevRnd;

    /**
     * Values for splashEffect. They choose how drawSplash layers the page and which images and
     * particles updateSplash prepares.
     */
    final static byte SPLASH_EFFECT_NONE = 0;
    final static byte SPLASH_EFFECT_STATIC_FADE = 1;
    final static byte SPLASH_EFFECT_CRYSTAL_LOST = 2;
    final static byte SPLASH_EFFECT_CRYSTAL_LOCATIONS = 3;
    final static byte SPLASH_EFFECT_GET_AMULET = 4;
    final static byte SPLASH_EFFECT_CRYSTAL_GET = 5;
    final static byte SPLASH_EFFECT_SHOW_CRYSTAL = 6;
    final static byte SPLASH_EFFECT_SHOW_ISPY_BACK = 7;
    final static byte SPLASH_EFFECT_SHOW_PROGRESS = 8;
    final static byte SPLASH_EFFECT_AMULET = 9;
    final static byte SPLASH_EFFECT_NO_FRAME = 10;

    /**
     * When set, run() resets its time base for one tick, so time spent paused is not passed to the
     * next update.
     */
    static boolean update_timer = false;
    static Image loadingbar;
    static Image splash = null;
    static Image mapImage = null;
    static boolean splashInit = false;
    static boolean showSplash = false;
    /**
     * Splash group: the row used in splashData, splashDataTime, splashGameIntroEffect and
     * INTRO_TEXT.
     */
    static byte splashPrefixId = -1;
    /**
     * Page within the group. updateSplash increments it as each page is loaded.
     */
    static byte splashId = 0;
    /**
     * Parameter of the current page: the ispy image number for SHOW_ISPY_BACK, or the crystal
     * number for SHOW_CRYSTAL and CRYSTAL_GET.
     */
    static byte splashEffectId = -1;
    static byte splashEffect = SPLASH_EFFECT_NO_FRAME;
    /**
     * Wrapped lines of the current splash or hint text. initHint overwrites it, so a hint replaces
     * any splash text.
     */
    static Vector splashText = null;
    static short splashTextHeight = 0;
    /**
     * Scroll position in 16.16 fixed point. It starts one font height below zero and grows by
     * splashTextScrollSpeed per elapsed millisecond.
     */
    static int splashTextScrollOffset = 0;
    static int splashTextScrollSpeed = 0;
    static byte splashTextIndex = 0;
    /**
     * Delayed one-shot sound. updateSplash counts splashSounddelay down and plays splashSoundid
     * once the delay is below zero.
     */
    static boolean splashSound = false;
    static int splashSoundid = -1;
    static int splashSounddelay = -1;
    /**
     * Image paths per group and page, indexed by splashPrefixId and splashId.
     */
    static String[][] splashData = new String[][]{/*0*/ {"/365_logo.png"},

            /*1*/
            {"/background.png"},

            /*2*/
            {"/ispy_0.png", "/pergament.png"},

            /*3*/
            {"/pergament.png", "/altar.png"},

            /*4*/
            {"/background.png"},
    };
        /**
         * Effect per group and page. When a group has no entry for a page, loading that page
         * throws and the sequence ends.
         */
        static final byte[][] splashGameIntroEffect = new byte[][]{{SPLASH_EFFECT_NO_FRAME},
                                                                   {SPLASH_EFFECT_NONE},
                                                                   {SPLASH_EFFECT_SHOW_ISPY_BACK, SPLASH_EFFECT_SHOW_CRYSTAL},
                                                                   {SPLASH_EFFECT_SHOW_CRYSTAL, SPLASH_EFFECT_CRYSTAL_GET},
                                                                   {SPLASH_EFFECT_SHOW_PROGRESS}};

    /**
     * Page durations in milliseconds per group and page. The very large value for group 4 keeps
     * the progress page up until the Start button ends it.
     */
    static final int[][] splashDataTime = new int[][]{{3000},
            {20000, 20000, 20000, 20000, 20000, 20000},
            {10000, 10000},
            {5000, 5000},
            {10000000}};
    /**
     * Seven overlay or particle image slots, reused by every effect.
     */
    static Image[] splashEffects = new Image[7];
    static int splashTime = 0;
    static int splashTimeMax = 0;
    /**
     * Time of the last accepted splash tap. pointerPressed ignores taps within 1000 ms of it.
     */
    static long splashLastPress = 0;

    // PUBLIC VARIABLES
    static boolean g_newGame = true;
    /**
     * The g_ fields mirror the game as saved. updateData copies them from the field and ispy
     * objects, SaveData writes them, and LoadData reads them back in the same order.
     */
    static int g_points = 0;
    static byte g_ispy = 0;
    static byte g_lives = 3;
    static byte g_bomb = 0;
    static byte g_light = 0;
    static byte g_swap = 0;
    static byte g_hourglass = 0;
    static int g_amuletEnergy = 0;
    static byte g_artefactParts;
    static byte g_artefactPartsCollect = 0;
    static byte g_location = 0;
    static byte g_cycle = 0;
    /**
     * 10x10 board in row-major order: index i is row i/10 and column i%10, so index 23 is row 2,
     * column 3.
     */
    static byte[] g_level = null;
    static byte[] g_levelState = null;
    static short g_level_size = 0;
    static byte ispy_location = 0;

    static boolean g_skipintro = false;
    static boolean g_skiphints = false;
    static boolean g_enablesound = true;
    /**
     * Flags 0 to 17 mirror the field's hint flags and 18 to 19 the ispy hints, in the order
     * LoadData and updateData copy them.
     */
    static boolean[] g_hints = new boolean[20];
    static boolean g_hints_update = true;
    /**
     * One completion flag per ispy level, saved and loaded as twelve booleans.
     */
    static boolean[] g_ispylevel = new boolean[12];

    /**
     * Mirrors menuLayouts[4][0][1]. A value of 0 makes playSfx and run() skip playing sounds and
     * music.
     */
    static byte g_soundtype = 1;
    static int g_soundid = -1;
    static final byte[] g_soundtypes = new byte[]{0, 1};

    static boolean godMode = false;
    /**
     * When set, LoadData replaces the loaded location with 50.
     */
    static boolean jesusMode = false;
    /**
     * Chooses between the two sound ids played when the progress page opens.
     */
    static boolean newLocation = false;

    /**
     * True while paint() is drawing. A nested paint returns at once, and run() does not request a
     * repaint meanwhile.
     */
    static boolean paint = false;

    // methods
    public SimpleCanvas(SimpleMidlet midlet) {

        // Uses only static tables, so it can run before instance is set.
        loadSounds();

        // instance must be set before LoadData, which reads instance.menu and instance.field.
        midlet_instance = midlet;
        instance = this;

        // Full-screen mode is set before the size is read, so AppHeight and AppWidth cover the
        // whole display.
        setFullScreenMode(true);

        AppHeight = (short) getHeight();
        AppWidth = (short) getWidth();

        /* Here is just initialization */
        field = new GameField();

        // Only the low 32 bits of the clock are kept as the seed.
        prevRnd = (int) System.currentTimeMillis();

        // Everything below shares one try. A failing step skips all later ones without notice, yet
        // init still becomes true.
        try {
            ResourceManager.setResourcePackagePrefix("font");
            FontManager.getInstance(FONT_NUMBER).createFont(0, ResourceManager.getImageData(FONT_DESCRIPTIOR[0]), ResourceManager.getBinaryData(FONT_DESCRIPTIOR[1]), FONT_OVERLAY[0], FONT_HEIGHT[0]);
            // Reads 59 rows of three big-endian shorts, 354 bytes in all. A shorter file throws
            // EOFException and the rest of the loading is skipped.
            DataInputStream dis_levels = new DataInputStream(ResourceManager.getStream("/levels_map.bin"));
            for (int i = 0; i < MAX_LEVELS; i++) {

                MAP_LEVELS[i][0] = (short) dis_levels.readShort();
                MAP_LEVELS[i][1] = (short) dis_levels.readShort();
                MAP_LEVELS[i][2] = (short) dis_levels.readShort();
            }
            dis_levels.close();

            // Both frame slots load the same image, so the two hint styles look identical.
            hintBorder[0] = Image.createImage("/hintframe.png");
            elementWidth[0] = (short) (hintBorder[0].getWidth() / 3);
            elementHeight[0] = (short) (hintBorder[0].getHeight() / 3);
            hintBorder[1] = Image.createImage("/hintframe.png");
            elementWidth[1] = (short) (hintBorder[1].getWidth() / 3);
            elementHeight[1] = (short) (hintBorder[1].getHeight() / 3);

            // The button image is cut into three columns and two rows.
            m_ButtonImage = Image.createImage("/button.png");
            m_ButtonElementWidth = (short) (m_ButtonImage.getWidth() / 3);
            m_ButtonElementHeight = (short) (m_ButtonImage.getHeight() >> 1);

            // Each frame slot gets a 1x1 image, so drawFrame's null check passes and its tiling
            // loops step one pixel at a time.
            for (int i = 0; i < g_frame.length; i++) {
                g_frame[i] = Image.createImage(1, 1);
            }

            System.out.println("---- load bg -----");
            System.out.println("---- AppHeight -----");
            System.out.println(" = " + AppHeight);
            // m_Back[0] is the plain background and m_Back[1] the loading splash. drawLoading
            // tests whether they are the same object to decide whether a splash exists.
            m_Back[0] = Image.createImage("/background.png");
            m_Back[1] = Image.createImage("/splash.png");
            // The remaining slots alias the plain background rather than loading it again.
            for (int i = 2; i < m_Back.length; i++) {
                m_Back[i] = m_Back[0];
            }
            loadingbar = Image.createImage("/progressbar.png");
            frameTop = Image.createImage("/frame_top.png");
            TOP_FRAME_HEIGHT = frameTop.getHeight();


            // Runs last so it can overwrite menu settings and field hint flags that the objects
            // set up earlier.
            LoadData();

        } catch (Exception ex) {
        }

        // run() repaints only once this is true.
        init = true;
    } // constructor

    /**
     * Restores the settings and progress written by SaveData by reading each field in the same
     * order. The demo version never reads.
     */
    static void LoadData() {
        if (!SimpleMidlet.gDemoVersion) {
            try {

                // If no record is stored, the exception from this call or the first read lands in
                // the catch below.
                byte[] buf = ResourceManager.readRMS("CoA Storage");
                ByteArrayInputStream bais = new ByteArrayInputStream(buf);
                DataInputStream dis = new DataInputStream(bais);

                // The four settings come first. Sound type and skip-hints are pushed into menu
                // layout 4 at once, with skip-hints stored inverted: true becomes 0.
                currentLangpack = dis.readByte();
                g_skipintro = dis.readBoolean();
                g_skiphints = dis.readBoolean();
                g_soundtype = dis.readByte();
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
                // Applied after reading, so the fields that follow still come from the right
                // positions.
                if (jesusMode) {
                    g_location = 50;
                }
                g_cycle = dis.readByte();
                // The size is read first so both arrays are allocated to match it before their
                // bytes are read.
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
                // A save counts as finished when it has no lives, no board or no artefact parts;
                // for example, saving with g_lives 0 loads back as a new game.
                g_newGame = g_lives <= 0 || g_level_size == 0 || g_artefactParts <= 0;

                // The ispy flags come before the hint flags, the same order SaveData writes them.
                for (int i = 0; i < g_ispylevel.length; i++) {
                    g_ispylevel[i] = dis.readBoolean();
                }

                for (int i = 0; i < g_hints.length; i++) {
                    g_hints[i] = dis.readBoolean();
                }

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

                // Hints 18 and 19 belong to the ispy object, not the field.
                instance.ispy.hint1 = g_hints[18];
                instance.ispy.hint2 = g_hints[19];
                System.out.println(g_hints[18]);
                System.out.println(g_hints[19]);
            } catch (Throwable t) {

                // Fields read before the failure keep their loaded values. Only the skip-hints
                // setting is reset, and 1 in the menu row maps back to showing hints.
                g_skiphints = false;
                instance.menu.menuLayouts[4][1][1] = 1;
            }
        }
    }

    /**
     * Writes the g_ fields as one record. Any change to the field order here must be made in
     * LoadData as well.
     */
    static void SaveData() {
        if (!SimpleMidlet.gDemoVersion) {
            try {
                // Does nothing unless updateData captured data successfully.
                if (updateSuccess) {
                    // Storing 0 lives makes LoadData treat the record as a new game.
                    if (g_newGame) {
                        g_lives = 0;
                    }
                    // Settings are taken from the menu, so the values written are what the player
                    // last chose.
                    g_soundtype = (byte) instance.menu.menuLayouts[4][0][1];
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
                    // A null array is replaced by zeros of g_level_size length, so the byte count
                    // written matches the size written just before it.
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

                    for (int i = 0; i < g_ispylevel.length; i++) {
                        dos.writeBoolean(g_ispylevel[i]);

                    }

                    for (int i = 0; i < g_hints.length; i++) {
                        dos.writeBoolean(g_hints[i]);

                    }

                    ResourceManager.writeRMS("CoA Storage", baos.toByteArray());
                }
            } catch (Throwable t) {
                // Save errors are reported and not passed to the caller.
                ErrorReporter.report(t);
            }
        }
    }

    /**
     * step and error are diagnostic strings filled by the catch blocks in run() and paint().
     */
    String step = "";
    String error = "";
    Image backbuffer = null;
    Graphics graphics = null;

    /**
     * Any path containing background.png reuses the already loaded m_Back[0]. Other paths are
     * loaded from resources, and null is returned if loading fails.
     */
    static Image createSplashDataImage(String name) {
        Image c = null;
        try {
            if (name.indexOf("background.png") >= 0) {
                c = m_Back[0];
            } else {
                c = Image.createImage(name);
            }
        } catch (Exception er) {
        }
        return c;
    }

    /**
     * Draws the border from the eight g_frame images with its top edge at v. By position, slots 0
     * and 1 are the top corners, 2 is the top edge, 3 and 4 are the side edges, 5 and 7 are the
     * bottom corners, and 6 is the bottom edge.
     */
    static void drawFrame(Graphics g, int v) {
        // Only the ispy-back splash keeps the requested offset; every other caller gets a frame
        // starting at y 0.
        if (splashEffect != SPLASH_EFFECT_SHOW_ISPY_BACK) {
            v = 0;
        }
        // With the offset forced to 0, frameTop is drawn only when its height is itself 0.
        if (v == TOP_FRAME_HEIGHT) {
            g.drawImage(frameTop, 0, 0, 0);
        }

        if (g_frame[7] != null) {

            // The clip leaves out the corner columns, so the edge tiles that run across stop where
            // the corners begin.
            g.setClip(g_frame[0].getWidth(), v, CANVAS_W - (g_frame[0].getWidth() << 1), AppHeight);

            for (int x = 0; x < CANVAS_W; x += g_frame[2].getWidth()) {
                g.drawImage(g_frame[2], x, v, 0);
                g.drawImage(g_frame[6], x, AppHeight, g.BOTTOM | g.LEFT);

            }

            // The clip leaves out the top and bottom corner heights before the side edges are
            // tiled down.
            g.setClip(0, g_frame[0].getHeight(), CANVAS_W, AppHeight - g_frame[0].getHeight() - g_frame[6].getHeight());

            for (int y = v; y < AppHeight; y += g_frame[3].getHeight()) {
                g.drawImage(g_frame[3], 0, y, 0);
                g.drawImage(g_frame[4], CANVAS_W, y, g.TOP | g.RIGHT);
            }

            // Corners are drawn last with the full clip, covering the ends of the edge tiles.
            g.setClip(0, 0, CANVAS_W, AppHeight);

            g.drawImage(g_frame[0], 0, v, 0);
            g.drawImage(g_frame[1], CANVAS_W, v, g.TOP | g.RIGHT);


            g.drawImage(g_frame[5], 0, AppHeight, g.BOTTOM | g.LEFT);
            g.drawImage(g_frame[7], CANVAS_W, AppHeight, g.BOTTOM | g.RIGHT);
        }
    }

    /**
     * The bar image stacks two halves: the lower half is the empty track and the upper half is the
     * fill. initLoading must be given a non-zero step count, since loadingStepMax is the divisor.
     */
    static void drawLoading(Graphics g) {
        GameMenu.fillBackground2(g, (byte) 0);

        // By default the bar centre sits half a bar height above the bottom.
        LOADING_TEXT_Y = AppHeight - (loadingbar.getHeight() >> 1);
        try {
            if (m_Back[1] == m_Back[0]) {    //no background splash

                // With no splash, the loading text goes at half the screen height
                // (AppHeight*320/640) and the bar one font height below it.
                LOADING_TEXT_Y = AppHeight * 320 / 640;

                FontManager.instance.drawString(g, (byte) 0, ResourceManager.getStringData(45, m_Texts), LOADING_TEXT_X, LOADING_TEXT_Y, g.HCENTER | g.TOP);
                LOADING_TEXT_Y += FontManager.instance.getFontHeight(0);
            }
            g.drawRegion(loadingbar, 0, loadingbar.getHeight() >> 1, loadingbar.getWidth(), loadingbar.getHeight() >> 1, Sprite.TRANS_NONE, LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.HCENTER | Graphics.VCENTER);
            // The clip starts at the left of the bar and a quarter bar height above its centre.
            // Its width is loadingStep/loadingStepMax of the bar, so step 2 of 5 on a 300 px bar
            // shows 120 px of fill.
            g.setClip(LOADING_TEXT_X - (loadingbar.getWidth() >> 1), LOADING_TEXT_Y - (loadingbar.getHeight() >> 2), (int) loadingStep * loadingbar.getWidth() / loadingStepMax, loadingbar.getHeight() >> 1);
            g.drawRegion(loadingbar, 0, 0, loadingbar.getWidth(), loadingbar.getHeight() >> 1, Sprite.TRANS_NONE, LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.HCENTER | Graphics.VCENTER);
            g.setClip(0, 0, CANVAS_W, AppHeight);
        } catch (Exception ex) {
            ErrorReporter.report(ex);
        }
    }

    /**
     * Draws the current splash page in layers: page background by effect, full-screen overlays,
     * particles, scrolling text, then the frame. Nothing but the white fill is drawn until
     * updateSplash sets splashInit.
     */
    static void drawSplash(Graphics g) {
        // Only the frameless effect clears the screen first; the others rely on their images
        // covering it.
        if (splashEffect == SPLASH_EFFECT_NO_FRAME) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, CANVAS_W, AppHeight);
        }

        if (splashInit) {
            byte rx = 0;
            byte ry = 0;
            // Screen shake: when updateSplash raises update_effect, the page is offset by rnd(5)-2
            // on each axis, so rnd 4 gives +2. The flag is cleared, so one raise shakes one frame.
            if (splashEffect == SPLASH_EFFECT_GET_AMULET && instance.update_effect) {
                rx = (byte) (rnd(5) - 2);
                ry = (byte) (rnd(5) - 2);
                instance.update_effect = false;
            }
            int x = rx;
            int y = ry;
            // The ispy back is pushed down by half of frameTop's height, cast to a byte.
            if (splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK) {
                y = (byte) (frameTop.getHeight() >> 1);
            }

            // For GET_AMULET the base image disappears in the last fifth of the page: with
            // splashTimeMax 5000 it shows while splashTime is at most 4000.
            if (splashEffect != SPLASH_EFFECT_GET_AMULET || splashTime <= splashTimeMax - (splashTimeMax / 5)) {

                if (splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL) {
                    short spW = (short) splash.getWidth();
                    short spH = (short) splash.getHeight();

                    // Enough tiles to cover the screen: a 100 px image gives 480/100+1 = 5
                    // columns.
                    byte w = (byte) (CANVAS_W / spW + 1);
                    byte h = (byte) (AppHeight / spH + 1);

                    for (int i = 0; i < h; i++) {
                        for (int j = 0; j < w; j++) {
                            g.drawImage(splash, j * spW, i * spH, 0);
                        }
                    }
                } else if (splashEffect == SPLASH_EFFECT_SHOW_PROGRESS) {
                    // Map tiles are stacked upward from the top of the bottom-anchored shrine
                    // image, stopping once a tile's bottom edge would be at y 0 or above.
                    for (int vY = AppHeight - splash.getHeight(); vY > 0; vY -= mapImage.getHeight()) {
                        for (int vX = 0; vX < AppWidth; vX += mapImage.getWidth()) {
                            g.drawImage(mapImage, vX, vY, g.BOTTOM | g.LEFT);

                        }
                    }
                    g.drawImage(splash, 0, AppHeight, g.BOTTOM | g.LEFT);

                } else {
                    // 360*480/360/2 evaluates to 240, the horizontal centre of the 480 px canvas.
                    g.drawImage(splash, x + CANVAS_W_BASE * CANVAS_W / CANVAS_W_BASE / 2, y + (AppHeight >> 1), g.HCENTER | g.VCENTER);
                }
            }
            // The overlay starts 100 ms before the base image disappears, so the two overlap: with
            // 5000 ms it shows from 3900 ms on.
            if (splashEffect == SPLASH_EFFECT_GET_AMULET && splashTime > splashTimeMax - (splashTimeMax / 5) - 100) {

                short spW = (short) splashEffects[0].getWidth();
                short spH = (short) splashEffects[0].getHeight();

                byte w = (byte) (CANVAS_W / spW + 1);
                byte h = (byte) (AppHeight / spH + 1);

                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        g.drawImage(splashEffects[0], j * spW, i * spH, 0);
                    }
                }
            }

            if (splashEffect == SPLASH_EFFECT_STATIC_FADE && splashEffects[0] != null) {
                short spW = (short) splashEffects[0].getWidth();
                short spH = (short) splashEffects[0].getHeight();

                byte w = (byte) (CANVAS_W / spW + 1);
                byte h = (byte) (AppHeight / spH + 1);

                for (int i = 0; i < h; i++) {
                    for (int j = 0; j < w; j++) {
                        g.drawImage(splashEffects[0], j * spW, i * spH, 0);
                    }
                }
            }

            if ((splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL || splashEffect == SPLASH_EFFECT_AMULET) && splashEffects[0] != null) {
                g.drawImage(splashEffects[0], CANVAS_W / 2, AppHeight >> 1, g.HCENTER | g.VCENTER);
            }

            if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
                String lab;
                byte max = (byte) instance.MAP_LEVELS.length;

                byte img2_x = (byte) (splashEffects[2].getWidth() >> 3);
                byte img2_y = (byte) (splashEffects[2].getHeight());

                byte img1_x = (byte) (splashEffects[1].getWidth() >> 3);
                byte img1_y = (byte) (splashEffects[1].getHeight());

                int levelid = instance.field.getShrineNum() + 1;

                // The Start button sits two button heights above the bottom of the screen.
                PROGRESS_OFFSET = (short) (AppHeight - (SimpleMidlet.BUTTON_HEIGHT * 2));
                try {
                    // Label is the country text, then sub-level plus one over the level count;
                    // sub-level 0 of 3 reads as "name 1/3". Failing lookups fall back to the first
                    // country with 1/3, then to a fixed word.
                    lab = ResourceManager.getStringData(MAP_COUNTRY_TEXT[instance.field.getShrineNum() + 1], m_Texts) + " " + (instance.field.getShrineSubLevel() + 1) + "/" + instance.field.getShrineLevels();
                } catch (Exception ex) {
                    try {
                        lab = ResourceManager.getStringData(MAP_COUNTRY_TEXT[0], m_Texts) + " 1/3";
                    } catch (Exception ex2) {
                        lab = "NOTHING";
                    }
                }
                String button;
                try {
                    GameMenu.drawText(g, CANVAS_W_BASE * CANVAS_W / CANVAS_W_BASE / 2, (AppHeight) / 6, lab, (byte) 0, Graphics.HCENTER | Graphics.TOP, true, CANVAS_W - 24, FontManager.instance.getFontHeight(0) >> 1);

                    button = ResourceManager.getStringData(162, m_Texts);
                } catch (Exception ex) {
                    ErrorReporter.report(ex);
                    button = "Start";

                }

                // The Start button appears only after the marker has reached its target.
                if (isProgressFinished()) {
                    GameMenu.drawButton(g, 80, PROGRESS_OFFSET, 320, SimpleMidlet.BUTTON_HEIGHT, selectedProgress > 0, m_ButtonImage, m_ButtonElementWidth, m_ButtonElementHeight, true, button, true);
                }
            }

            if (instance.target_id > -1) {
                int offset = 0;
                if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
                    // On the progress page the marker coordinates are relative to the top of the
                    // bottom-anchored shrine image.
                    offset = AppHeight - splash.getHeight();
                }
                for (int i = 0; i < instance.partices_count; i++) {
                    // Empty slots are skipped. In the crystal-locations effect a particle is
                    // hidden until its delay, field 0 of its seven-int record, has run out.
                    if (splashEffects[EFFECT_ORDER[currentOrder][i]] == null || (instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][i] * 7] > 0 && splashEffect == SPLASH_EFFECT_CRYSTAL_LOCATIONS)) {
                        continue;
                    }
                    // blink the marker once the progress is finished
                    if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect && isProgressFinished()) {
                        // Once finished, the marker is hidden whenever the clock modulo 600 ms is
                        // at most 100, which makes it blink.
                        if ((System.currentTimeMillis() % 600) <= 100) {
                            continue;
                        }
                    }
                    // The progress page draws only particles whose image is slot 0, the marker.
                    if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect && splashEffects[EFFECT_ORDER[currentOrder][i]] != splashEffects[0]) {

                        continue;
                    }
                    // Positions are 16.16 fixed point: field 4 holds x and field 1 holds y,
                    // shifted right by 16 to get pixels.
                    g.drawImage(splashEffects[EFFECT_ORDER[currentOrder][i]], instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][i] * 7 + 4] >> 16, (instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][i] * 7 + 1] >> 16) + offset, g.HCENTER | g.VCENTER);
                }
            }


            // Text is clipped to the lower 90 percent of the screen.
            int height = AppHeight * 90 / 100;
            g.setClip(0, AppHeight - height, CANVAS_W, height);

            if (splashText != null) {
                // Text starts at the bottom and rises as the scroll offset grows. Text no taller
                // than the clip is pinned so its last line ends at the bottom.
                int offy = AppHeight - (splashTextScrollOffset >> 16);
                if (splashTextHeight <= (AppHeight * 90 / 100)) {
                    offy = AppHeight - splashTextHeight;
                }
                for (int j = 0; j < splashText.size(); j++) {

                    FontManager.getInstance((byte) SPLASHFONT).drawString(g, (byte) SPLASHFONT, (String) splashText.elementAt(j), (int) (CANVAS_W / 2), offy, Graphics.HCENTER | Graphics.TOP);
                    offy += FontManager.getInstance((byte) SPLASHFONT).getFontHeight(SPLASHFONT);
                }
            }
            g.setClip(0, 0, CANVAS_W, AppHeight);

            // Every effect except NO_FRAME gets the border, drawn at the top-frame offset.
            if (SPLASH_EFFECT_NO_FRAME != splashEffect) {
                drawFrame(g, TOP_FRAME_HEIGHT);
            }

        }
    }

    /**
     * Returns the wrapped line count times the line height of the given font, so 3 lines at 16 px
     * give 48. Any failure returns 0.
     */
    static int getTextHeight(int id, int width, int font) {
        int result = 0;

        try {
            result = FontManager.getInstance((byte) 0).wrapText(font, ResourceManager.getStringData(id, m_Texts), width).size() * FontManager.getInstance((byte) 0).getFontHeight(font);
        } catch (Exception ex) {
        }

        return result;
    }


    static void initHint(short width, short height, short id, int timeMax, byte type) {

        // Hints of type 0 are suppressed when hints are turned off; the type also selects the
        // frame slot.
        if (g_skiphints && type == 0) {
            return;
        }
        currentHintFrame = type;

        try {
            // The height argument is replaced: the box is at most 80 percent of the screen and no
            // taller than the text, whose height is (lines+1) times 1.5 font heights; 4 lines at
            // 16 px give 5*24 = 120.
            height = (short) (AppHeight * 80 / 100);
            splashText = FontManager.getInstance((byte) 0).wrapText(0, ResourceManager.getStringData(id, m_Texts), (width - elementWidth[currentHintFrame]));
            hintTextHeight = (splashText.size() + 1) * (FontManager.getInstance((byte) 0).getFontHeight(0) + (FontManager.getInstance((byte) 0).getFontHeight(0) >> 1));
            height = (short) Math.min(hintTextHeight, height);
        } catch (Exception ex) {
            System.out.println("dupa");
        }

        // The box is never smaller than two border cells in each direction, so the corners cannot
        // overlap.
        hintHeight = height < (elementHeight[currentHintFrame] << 1) ? (short) (elementHeight[currentHintFrame] << 1) : height;
        hintWidth = width < (elementWidth[currentHintFrame] << 1) ? (short) (elementWidth[currentHintFrame] << 1) : width;

        try {


            splashTimeMax = timeMax;
            splashText = FontManager.getInstance((byte) 0).wrapText(0, ResourceManager.getStringData(id, m_Texts), (width - elementWidth[currentHintFrame]));


            // Scrolling covers the box height plus all lines at the speed that finishes in timeMax
            // ms. A timeMax of 0 throws on the division, and the catch leaves the scroll values as
            // they were.
            splashTextHeight = (short) (height + (splashText.size() + 1) * FontManager.getInstance((byte) 0).getFontHeight(0));
            splashTextScrollSpeed = splashTextHeight * 65536;
            splashTextScrollSpeed /= splashTimeMax;
            splashTextScrollOffset = -FontManager.getInstance((byte) 0).getFontHeight(0) << 16;
        } catch (Exception ex) {
        }

        showHint = true;
        // Start time of the hint; pointerPressed refuses to close it for the first 500 ms.
        hintTime = System.currentTimeMillis();

    }

    /**
     * Starts a loading bar of step segments. loadingUpdate then advances it one step per call.
     */
    static void initLoading(byte step) {

        loadingStep = 0;
        loadingStepMax = step;
        loadingProcess = true;

        //stop all;
        stopAll();
    }

    /**
     * Resets splash state so the next updateSplash call, finding splashTime 0 not below
     * splashTimeMax 0, loads the group's first page.
     */
    static void initSplash(byte groupId, byte textid, byte effectid) {
        splashId = 0;
        splashPrefixId = groupId;
        showSplash = true;
        splashInit = false;
        splashTime = 0;
        splashTimeMax = 0;
        splashText = null;
        splashTextIndex = textid;
        splashEffectId = effectid;
        splashSound = false;
        splashSoundid = -1;
        splashSounddelay = -1;

        // On the first call only, the first seven (x, y) pairs of every row are scaled to the
        // screen. EFFECT row 1 is left as is, and the other EFFECT rows get 10 added to y first.
        // At 800 px high, x 195 becomes 195*480/360 = 260 and y 352 becomes 362*800/640 = 452.
        if (!resize) {
            System.out.println("resize");
            for (int i = 0; i < 4; i++) {

                for (int j = 0; j < 14; j += 2) {
                    EFFECT_TARGETS[i][j] = (short) (EFFECT_TARGETS[i][j] * CANVAS_W / CANVAS_W_BASE);
                    EFFECT_TARGETS[i][j + 1] = (short) (EFFECT_TARGETS[i][j + 1] * AppHeight / CANVAS_H_BASE);

                    if (i != 1) {
                        EFFECT[i][j + 1] = (short) (EFFECT[i][j + 1] + 10);
                        EFFECT[i][j] = (short) (EFFECT[i][j] * CANVAS_W / CANVAS_W_BASE);
                        EFFECT[i][j + 1] = (short) (EFFECT[i][j + 1] * AppHeight / CANVAS_H_BASE);
                    }
                }
            }

            resize = true;
        }

    }

    /**
     * Multiplies the state by 125 modulo 2796203, takes the absolute value and subtracts 1. A
     * state of 1 gives 125 and returns 124. The absolute value is needed because Java's % keeps
     * the sign of a negative product.
     */
    public static int rnd() {
        return ((Math.abs(prevRnd = (prevRnd * 125) % 2796203)) - 1);
    }

    /**
     * A limit below 1 is treated as 1, so rnd(0) always returns 0.
     */
    public static int rnd(int maxValue) {
        return (rnd() % (maxValue >= 1 ? maxValue : 1));
    }

    /**
     * Row of EFFECT and EFFECT_TARGETS the particles follow; -1 means the page has no particles.
     */
    byte target_id = -1;
    /**
     * Per-particle arrival flags, set by updateSplash when both coordinates reach the target.
     */
    boolean[] EFFECTS_TARGET_COMPLETE = new boolean[12];
    // per particle: delay, y, y speed, y acceleration, x, x speed, x acceleration
    int[] EFFECTS_VELOCITY = new int[7 * 7];
    /**
     * Row is splashTextIndex and column is splashId; each entry is a string id for that page's
     * text.
     */
    final int[][] INTRO_TEXT = new int[][]{{6, 7}, {12, 13}, {14, 15}, {16, 17}, {18, 19}, {20, 21}, {22, 23},
            {24, 25}, {26, 27}, {28, 29}, {30, 31}, {32, 33}, {34, 35}};
    final int[] HINT_TEXT = new int[0];


    /**
     * EFFECT COMPLETE
     */
    static boolean isProgressFinished() {
        // Without particles there is nothing to wait for, so the answer is true; otherwise it is
        // particle 0's arrival flag.
        return instance.target_id > -1 ? instance.EFFECTS_TARGET_COMPLETE[0] : true;
    }

    static Image m_ButtonImage = null;
    static Image m_ButtonArrowImage = null;
    static Image m_HeaderImage = null;
    static Image[] m_Back = new Image[4];

    /**
     * Every id equals its index, so gSounds ends up as the identity map and every filename and
     * type is copied before the lists go to Boxal.
     */
    static void loadSounds() {
        byte[] ids = new byte[]{fxAmuletCharged, fxAmuletZap, fxExtraTime, fxPowerUpWon, fxShardWon, fxTileDisappear,
                fxTilesFall, fxTilesFlyToAmulet, fxTilesReshuffle, fxTilesSwap, music_menu, music_map, music_game};

        String[] filenames = new String[ids.length];
        boolean[] types = new boolean[ids.length];

        for (int i = 0; i < ids.length; i++) {
            gSounds[i] = ids[i];

            if (ids[i] == i) {
                filenames[i] = SOUND_NAMES[i];
                types[i] = SOUND_TYPE[i];
            }
        }



        Boxal.initSound(filenames, types);
    }

    static boolean resize_loadingbar = false;

    /**
     * Each call stops audio and advances one step, clamped at the maximum. The call after the
     * maximum is reached repaints, waits 500 ms so the full bar stays visible, drops the splash
     * background and ends loading. With a maximum of 3 the fourth call finishes.
     */
    static void loadingUpdate() {
        stopAll();
        if (loadingStep == loadingStepMax) {
            instance.repaint();
            try {Thread.sleep(500);} catch(Exception e){}
            m_Back[1] = m_Back[0];
            loadingProcess = false;
        } else {
            loadingStep = (byte) (loadingStep + 1 < loadingStepMax ? loadingStep + 1 : loadingStepMax);
        }
        instance.repaint();
    }

    static void playMusic(int value) {
    }

    public static int mMusicTime = 0;

    /**
     * Plays only when the sound option in menu layout 4 is non-zero.
     */
    static void playSfx(int value) {
        if (instance.menu.menuLayouts[4][0][1] != 0) {
            Boxal.play(value, 1);
        }
    }

    /**
     * Copies field and ispy state into the g_ fields and saves them only if the capture succeeded.
     * With doSave false, only the ispy branch can trigger a save.
     */
    static void updateData(boolean doSave) {
        updateSuccess = false;
        if (instance.field != null && doSave) {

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

            // The board is always stored as 10x10, and the arrays are reallocated if their length
            // differs.
            g_level_size = (short) (10 * 10);

            if (g_level == null || g_level.length != g_level_size) {
                g_level = new byte[g_level_size];
            }

            if (g_levelState == null || g_levelState.length != g_level_size) {
                g_levelState = new byte[g_level_size];

            }

            System.out.println("clean ispy level:" + g_ispylevel.length);
            // Ispy flags are cleared here and refilled below only if ispy data is present.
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



            // Success requires a built board. The stored state byte is the element's state plus
            // its artefact part.
            if (instance.field.m_bFieldElements != null && instance.field.m_bFieldElements[0][0] != null) {
                for (int i = 0; i < g_level_size; i++) {
                    int j = i / 10;
                    int k = i % 10;

                    g_level[i] = instance.field.m_bFieldElements[j][k].m_type;
                    g_levelState[i] = (byte) (instance.field.m_bFieldElements[j][k].m_state + instance.field.m_bFieldElements[j][k].m_artefactPart);

                }
                updateSuccess = true;
            }

            // Without artefact parts the capture counts as failed, matching LoadData's new-game
            // test.
            if (g_artefactParts < 1) {
                updateSuccess = false;
            }


        }

        // An active ispy session counts as success even if the board check above failed.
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

        new Thread(new Runnable() {
            public void run() {
                while (work) {
                }
            }
        }).start();
    }

    /**
     * Advances the splash by d ms. While the page's time runs, it moves particles, the shake
     * timer, the text scroll and the delayed sound. After that it loads the next page, and an
     * exception from running off the group's tables ends the sequence.
     */
    static void updateSplash(long d) throws MediaException {

        if (splashPrefixId == 1) {
            setMusic(music_menu, true);
        }

        if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {

            setMusic(music_map, true);

            // When the Start countdown reaches 0, the page is forced to end on the next tick.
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
            if (instance.target_id > -1) {
                int pc = instance.partices_count;
                if (splashEffect == SPLASH_EFFECT_CRYSTAL_GET) {
                    // In CRYSTAL_GET only the particles up to the current crystal move.
                    pc = splashEffectId + 1;
                }
                for (int i = 0, j = 0; i < pc; i++) {
                    // A particle waits out its delay. Then its position grows by its velocity once
                    // per call, its velocity grows by acceleration times d, and the position is
                    // clamped at the target in the direction of the acceleration.
                    if (instance.EFFECTS_VELOCITY[j] <= 0) {
                        instance.EFFECTS_VELOCITY[j + 1] += instance.EFFECTS_VELOCITY[j + 2];
                        instance.EFFECTS_VELOCITY[j + 2] += instance.EFFECTS_VELOCITY[j + 3] * d;
                        if (instance.EFFECTS_VELOCITY[j + 3] < 0) {
                            instance.EFFECTS_VELOCITY[j + 1] = instance.EFFECTS_VELOCITY[j + 1] < EFFECT_TARGETS[instance.target_id][i * 2 + 1] << 16 ? EFFECT_TARGETS[instance.target_id][i * 2 + 1] << 16 : instance.EFFECTS_VELOCITY[j + 1];
                        } else if (instance.EFFECTS_VELOCITY[j + 3] > 0) {
                            instance.EFFECTS_VELOCITY[j + 1] = instance.EFFECTS_VELOCITY[j + 1] > EFFECT_TARGETS[instance.target_id][i * 2 + 1] << 16 ? EFFECT_TARGETS[instance.target_id][i * 2 + 1] << 16 : instance.EFFECTS_VELOCITY[j + 1];
                        }
                        instance.EFFECTS_VELOCITY[j + 4] += instance.EFFECTS_VELOCITY[j + 5];
                        instance.EFFECTS_VELOCITY[j + 5] += instance.EFFECTS_VELOCITY[j + 6] * d;

                        if (instance.EFFECTS_VELOCITY[j + 6] < 0) {
                            instance.EFFECTS_VELOCITY[j + 4] = instance.EFFECTS_VELOCITY[j + 4] < EFFECT_TARGETS[instance.target_id][i * 2] << 16 ? EFFECT_TARGETS[instance.target_id][i * 2] << 16 : instance.EFFECTS_VELOCITY[j + 4];
                        } else if (instance.EFFECTS_VELOCITY[j + 6] > 0) {
                            instance.EFFECTS_VELOCITY[j + 4] = instance.EFFECTS_VELOCITY[j + 4] > EFFECT_TARGETS[instance.target_id][i * 2] << 16 ? EFFECT_TARGETS[instance.target_id][i * 2] << 16 : instance.EFFECTS_VELOCITY[j + 4];
                        }
                        // Clamping makes the position land exactly on the target, so the equality
                        // test marks arrival.
                        if (instance.EFFECTS_VELOCITY[j + 4] == EFFECT_TARGETS[instance.target_id][i * 2] << 16
                                && instance.EFFECTS_VELOCITY[j + 1] == EFFECT_TARGETS[instance.target_id][i * 2 + 1] << 16) {
                            instance.EFFECTS_TARGET_COMPLETE[i] = true;
                        }
                    } else {
                        instance.EFFECTS_VELOCITY[j] -= d;
                    }
                    j += 7;
                }
            }

            splashTime += d;

            instance.update_effect_time += d;

            // Raises update_effect when the elapsed time passes max minus offset. The offset then
            // grows by half and is capped at max. With max 1500 and offset 10 the first raise
            // comes after 1490 ms, then 1485, and the interval keeps shrinking; an offset of 0
            // stays 0 and keeps 1500.
            if (instance.update_effect_time > instance.update_effect_time_max - instance.update_effect_offset) {
                instance.update_effect = true;
                instance.update_effect_time -= (instance.update_effect_time_max - instance.update_effect_offset);

                instance.update_effect_offset += instance.update_effect_offset / 2;
                instance.update_effect_offset = instance.update_effect_offset < instance.update_effect_time_max ? instance.update_effect_offset : instance.update_effect_time_max;
            }


            splashTextScrollOffset += splashTextScrollSpeed * d;


            // The delay counts down by d and the sound plays on the first call where it is
            // negative, so a delay of 0 plays one tick later.
            if (splashSound) {
                if (splashSounddelay < 0) {
                    playSound(splashSoundid);
                    playMusic(0x50000);
                    splashSound = false;
                } else {
                    splashSounddelay -= d;
                }

            }


        } else {

            try {
                System.out.println("splash init :" + splashTextIndex + " splashId=" + splashId);
                splashInit = false;
                splashTime = 0;
                // Throws once splashId passes the group's last entry, which ends the sequence in
                // the catch below.
                splashTimeMax = splashDataTime[splashPrefixId][splashId];
                String splText = null;
                if (splashTextIndex > -1) {
                    splText = ResourceManager.getStringData(instance.INTRO_TEXT[splashTextIndex][splashId], m_Texts);

                    // Text wraps to the canvas width minus the two side frame widths.
                    splashText = FontManager.getInstance((byte) 0).wrapText(0, splText, CANVAS_W - (g_frame[3].getWidth() << 1));
                } else {
                    splashText = null;
                }

                if (splashText != null) {
                    // Speed spreads the text height over the page duration: (5+1)*16 = 96 px over
                    // 10000 ms gives 96*65536/10000 = 629 per ms.
                    splashTextHeight = (short) ((splashText.size() + 1) * FontManager.getInstance((byte) 0).getFontHeight(0));
                    splashTextScrollSpeed = splashTextHeight * 65536;
                    splashTextScrollSpeed /= splashTimeMax;
                }
                splashTextScrollOffset = -FontManager.getInstance((byte) 0).getFontHeight(0) << 16;


                // The effect must be read before splashId is incremented below.
                splashEffect = splashGameIntroEffect[splashPrefixId][splashId];
                if (splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK) {
                    splash = Image.createImage("/ispy_" + splashEffectId + ".png");
                    splashId++;

                } else if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
                    splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);


                } else {
                    splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
                }

                int in_vel = 0;
                int in_delay = 0;
                int in_time = 5000;

                instance.partices_count = 7;
                instance.target_id = -1;

                instance.update_effect = false;
                instance.update_effect_offset = 0;
                instance.update_effect_time_max = 1500;

                currentOrder = 0;

                switch (splashEffect) {
                    case SPLASH_EFFECT_STATIC_FADE:

                        splashEffects[0] = null;
                        splashEffects[0] = Image.createImage("/effect_0.png");
                        in_vel = 0;
                        in_time = 5000;
                        break;
                    case SPLASH_EFFECT_CRYSTAL_LOST:
                    case SPLASH_EFFECT_CRYSTAL_LOCATIONS:
                        // With splashEffectId at -1, no particle starts complete, so all seven fly
                        // in.
                        splashEffectId = -1;

                        for (int i = 0; i < splashEffects.length; i++) {
                            instance.EFFECTS_TARGET_COMPLETE[i] = i <= splashEffectId;
                            splashEffects[i] = null;
                            splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
                        }
                        // Locations use target row 1, draw order 0 and 1500 ms spacing; lost uses
                        // row 0, order 1 and 2000 ms.
                        instance.target_id = splashEffect == SPLASH_EFFECT_CRYSTAL_LOCATIONS ? (byte) 1 : (byte) 0;
                        in_delay = splashEffect == SPLASH_EFFECT_CRYSTAL_LOCATIONS ? 1500 : 2000;
                        currentOrder = splashEffect == SPLASH_EFFECT_CRYSTAL_LOCATIONS ? (byte) 0 : (byte) 1;
                        in_vel = 1;
                        in_time = 5000;
                        break;

                    case SPLASH_EFFECT_GET_AMULET:
                        splashEffects[0] = Image.createImage("/effect_1.png");

                        instance.update_effect_offset = 10;
                        in_vel = 0;
                        in_time = 5000;
                        break;
                    case SPLASH_EFFECT_CRYSTAL_GET:
                        for (int i = 0; i < splashEffects.length; i++) {
                            // Crystals already won start at their target: crystal 3 marks
                            // particles 0 to 2 complete.
                            instance.EFFECTS_TARGET_COMPLETE[i] = i < splashEffectId;
                            splashEffects[i] = null;
                            splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
                        }
                        instance.target_id = 2;
                        in_delay = 250;

                        splashSound = true;
                        splashSoundid = fxTilesSwap;
                        splashSounddelay = 250;

                        in_vel = 1;
                        in_time = 5000;
                        break;
                    case SPLASH_EFFECT_AMULET:
                        splashEffects[0] = Image.createImage("/altar_amulet.png");
                        in_vel = 0;
                        in_time = 5000;
                        break;

                    case SPLASH_EFFECT_SHOW_CRYSTAL:
                        splashEffects[0] = null;
                        splashEffects[0] = Image.createImage("/effect_" + (splashEffectId + 2) + ".png");

                        splashSound = true;
                        splashSoundid = 0x70002;
                        splashSounddelay = 0;

                        in_vel = 0;
                        in_time = 5000;
                        break;
                    case SPLASH_EFFECT_SHOW_PROGRESS:
                        //map image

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

                        // Only particle 0, the marker, moves; the other slots start complete.
                        instance.EFFECTS_TARGET_COMPLETE[0] = false;
                        for (int i = 1; i < 7; i++) {
                            instance.EFFECTS_TARGET_COMPLETE[i] = true;
                        }

                        in_vel = 1;
                        instance.target_id = 3;
                        in_delay = 250;
                        in_time = 10000;
                        selectedProgress = 0;
                        instance.partices_count = 7;

                        byte lid = 0;
                        // The marker starts at the previous location, or at the last map level
                        // when location 0 is reached in a later cycle. Location 5 moves from 4 to
                        // 5; location 0 in cycle 1 moves from 58 to 0.
                        if (g_location > 0) {
                            lid = (byte) (g_location - 1);
                        } else if (g_cycle > 0) {
                            lid = (byte) (instance.MAP_LEVELS.length - 1);
                        }

                        //from
                        EFFECT[instance.target_id][0] = instance.MAP_LEVELS[lid][1];
                        EFFECT[instance.target_id][1] = instance.MAP_LEVELS[lid][2];

                        //to
                        EFFECT_TARGETS[instance.target_id][0] = instance.MAP_LEVELS[g_location][1];
                        EFFECT_TARGETS[instance.target_id][1] = instance.MAP_LEVELS[g_location][2];

                        // The page background is replaced with the shrine image for the current
                        // shrine.
                        splash = Shrine.loadTopImage(instance.field.getShrineNum() + 1);
                        mapImage = Image.createImage("/map_top.png");

                        splashSound = true;
                        splashSoundid = newLocation ? 0x70001 : 0x70000;
                        splashSounddelay = 250;

                        break;
                }

                // Sets up each particle's seven ints. Delay is (i+1)*in_delay, giving 250, 500 and
                // so on. Position is the start, or the target if already complete. Velocity is 0,
                // and acceleration is distance*65536/in_time; y 352 to -120 over 5000 gives -6186.
                if (in_vel != 0) {
                    for (int i = 0, j = 0; i < instance.partices_count; i++) {
                        instance.EFFECTS_VELOCITY[j++] = (i + 1) * in_delay;
                        instance.EFFECTS_VELOCITY[j++] = instance.EFFECTS_TARGET_COMPLETE[i] ? EFFECT_TARGETS[instance.target_id][i * 2 + 1] << 16 : EFFECT[instance.target_id][i * 2 + 1] << 16;
                        instance.EFFECTS_VELOCITY[j++] = 0;
                        instance.EFFECTS_VELOCITY[j++] = (instance.EFFECTS_TARGET_COMPLETE[i] ? 0 : ((EFFECT_TARGETS[instance.target_id][i * 2 + 1] - EFFECT[instance.target_id][i * 2 + 1]) * 65536) / in_time);

                        instance.EFFECTS_VELOCITY[j++] = instance.EFFECTS_TARGET_COMPLETE[i] ? EFFECT_TARGETS[instance.target_id][i * 2] << 16 : EFFECT[instance.target_id][i * 2] << 16;
                        instance.EFFECTS_VELOCITY[j++] = 0;
                        instance.EFFECTS_VELOCITY[j++] = (instance.EFFECTS_TARGET_COMPLETE[i] ? 0 : ((EFFECT_TARGETS[instance.target_id][i * 2] - EFFECT[instance.target_id][i * 2]) * 65536) / in_time);
                    }
                }

                // Set last, so drawSplash shows nothing of a page until all of it has loaded.
                splashInit = true;

            } catch (Exception ex) {
                // Any failure, including running out of pages, closes the splash.
                showSplash = false;
                splashInit = false;
                mapImage = null;

            }

            splashTime = 0;
        }

    }

    static void playSound(int id) {
    }

    static void stopAll() {
        Boxal.stopAll();
    }

    static void setMusic(int id, boolean force) {

        // Only records the request; run() stops the old track and starts this one.
        mNewMusicToPlay = id;
    }

    /**
     * Draws a nine-slice box centred on the canvas from the current hint frame image. Precedence
     * makes AppHeight - height >> 1 mean (AppHeight-height)/2, so 800 and 160 give 320.
     */
    void drawHintFrame(Graphics g, short width, short height) {
        short startY = (short) (AppHeight - height >> 1);
        short startX = (short) (CANVAS_W - width >> 1);

        short wW = (short) (width - (elementWidth[currentHintFrame] << 1));
        short wH = (short) (height - (elementHeight[currentHintFrame] << 1));

        // The clip keeps tiled centre and edge cells from spilling into the corner areas.
        g.setClip(elementWidth[currentHintFrame] + startX, startY, wW, height);
        for (int x = 0; x < wW; x += elementWidth[currentHintFrame]) {
            for (int y = 0; y < wH; y += elementHeight[currentHintFrame]) {
                g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], Sprite.TRANS_NONE, elementWidth[currentHintFrame] + startX + x, elementHeight[currentHintFrame] + startY + y, g.TOP | g.LEFT);

            }
            g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], Sprite.TRANS_NONE, elementWidth[currentHintFrame] + startX + x, startY, g.TOP | g.LEFT);
            g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame] << 1, elementWidth[currentHintFrame], elementHeight[currentHintFrame], Sprite.TRANS_NONE, elementWidth[currentHintFrame] + startX + x, startY + height, g.BOTTOM | g.LEFT);
        }

        g.setClip(startX, elementHeight[currentHintFrame] + startY, width, wH);
        for (int y = 0; y < wH; y += elementHeight[currentHintFrame]) {

            g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], Sprite.TRANS_NONE, startX, elementHeight[currentHintFrame] + startY + y, g.TOP | g.LEFT);
            g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1, elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], Sprite.TRANS_NONE, startX + width, elementHeight[currentHintFrame] + startY + y, g.TOP | g.RIGHT);
        }
        // Corners are drawn last with the full clip, over the tile ends.
        g.setClip(0, 0, CANVAS_W, AppHeight);

        g.drawRegion(hintBorder[currentHintFrame], 0, 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], Sprite.TRANS_NONE, startX, startY, g.TOP | g.LEFT);
        g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1, 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], Sprite.TRANS_NONE, startX + width, startY, g.TOP | g.RIGHT);
        g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame] << 1, elementWidth[currentHintFrame], elementHeight[currentHintFrame], Sprite.TRANS_NONE, startX, startY + height, g.BOTTOM | g.LEFT);
        g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1, elementHeight[currentHintFrame] << 1, elementWidth[currentHintFrame], elementHeight[currentHintFrame], Sprite.TRANS_NONE, startX + width, startY + height, g.BOTTOM | g.RIGHT);

    }

    /**
     * Draws the hint box and its text. Tall text scrolls upward and wraps back to the start once
     * the offset passes splashTextHeight; short text is placed near the middle.
     */
    void drawHint(Graphics g) {

        short startY = (short) (AppHeight - hintHeight >> 1);
        short startX = (short) (CANVAS_W - hintWidth >> 1);
        short wW = (short) (hintWidth - (elementWidth[currentHintFrame] << 1));
        short wH = (short) (hintHeight - (elementHeight[currentHintFrame] << 1));
        drawHintFrame(g, hintWidth, hintHeight);

        //display text

        if (splashText != null) {
            g.setClip(startX + (elementWidth[currentHintFrame] >> 1), startY + (elementHeight[currentHintFrame] >> 1), hintWidth - elementWidth[currentHintFrame], hintHeight - elementHeight[currentHintFrame]);

            int offy;
            if (hintTextHeight > (hintHeight)) {
                offy = startY - (elementHeight[currentHintFrame] >> 1) + hintHeight - (int) (splashTextScrollOffset >> 16);
            } else {
                offy = startY + (FontManager.getInstance((byte) 0).getFontHeight(0) << 1) + ((hintHeight - hintTextHeight) >> 1);
            }
            for (int j = 0; j < splashText.size(); j++) {

                FontManager.getInstance((byte) SPLASHFONT).drawString(g, (byte) SPLASHFONT, (String) splashText.elementAt(j), (int) (CANVAS_W / 2), offy, Graphics.HCENTER | Graphics.BOTTOM);
                offy += FontManager.getInstance((byte) SPLASHFONT).getFontHeight(SPLASHFONT);
                // Lines are spaced 1.5 font heights apart, the same spacing initHint uses for
                // hintTextHeight.
                offy += FontManager.getInstance((byte) SPLASHFONT).getFontHeight(SPLASHFONT) >> 1;
            }

            if ((splashTextScrollOffset >> 16) > splashTextHeight) {
                splashTextScrollOffset = -FontManager.getInstance((byte) 0).getFontHeight(0) << 16;
            }

        }
        g.setClip(0, 0, CANVAS_W, AppHeight);
    }

    /**
     * Reports visibility from the hide flag that hideNotify and showNotify maintain.
     */
    public boolean isShown() {
        return !hide;
    }

    public void hideNotify() {
        System.out.println("+++++++++hideNotify()");

        // Pauses before marking the canvas hidden.
        pauseApp();
        hide = true;
    }

    public void showNotify() {
        System.out.println("+++++++++showNotify()");

        hide = false;
    }

    protected void keyPressed(int keyCode) {
        // Both key codes save and pause during a game; in the menu one steps back and the other
        // opens the menu.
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

    static int lasts_id = -1;
    static int lastm_id = -1;

    static boolean g_drawFrame = false;
    static Image[] g_frame = new Image[8];

    /**
     * Stops audio and clears the music request. Only a game in field state 4, or an ispy game,
     * actually pauses and switches to menu state 9, and not while a splash is shown. In any other
     * state the earlier paused value is restored.
     */
    public void pauseApp() {
        boolean p = SimpleCanvas.paused;
        SimpleCanvas.paused = true;

        mNewMusicToPlay = -1;
        stopAll();

        menu.startMusic = false;
        // Sets the splash sound again, so updateSplash plays splashSoundid once its delay is below
        // zero.
        splashSound = true;

        if (currentState == STATE_GAME && (field.m_CurrentState == 4)
                || currentState == STATE_ISPY) {
            field.m_ElementIndex = 0;
            SimpleCanvas.paused = true;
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
            SimpleCanvas.paused = p;
        }
    } // pauseApp

    /**
     * Switches a running game or ispy game to menu state 10 and remembers which one to return to.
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

    public void destroyApp(boolean unconditional) {
        hide = true;
        midlet_instance.notifyDestroyed();
    } // destroyApp

    boolean midlet_pause = false;

    public void startApp() {
    } // startApp


    static boolean showHint = false;
    static long hintTime = 0;
    static short hintWidth = 230;
    static short hintHeight = 160;
    static byte currentHintFrame = 1;

    /**
     * Main loop, about every 10 ms. time is the start of the last tick, so each update receives
     * the milliseconds since then.
     */
    public void run() {
        long time = System.currentTimeMillis();
        boolean lock = false;
        while (work) {
            try {

                Thread.sleep(10);

                if (showHint) {
                    // Hint scrolling is advanced here because the branch below resets time on
                    // every tick while a hint is up, so updates get almost no elapsed time and the
                    // game stands still.
                    splashTextScrollOffset += (System.currentTimeMillis() - time) * splashTextScrollSpeed;
                }


                // A pending timer reset or a hidden canvas locks updates. While a hint is up, lock
                // keeps its previous value.
                if (!update_timer && !showHint && isShown()) {
                    lock = false;
                } else { //game paused
                    time = System.currentTimeMillis();
                    update_timer = false;
                    if (!showHint) {
                        lock = true;
                    }
                }

                if (showSplash && !lock) {
                    updateSplash(System.currentTimeMillis() - time);
                } else if (!lock) {
                    switch (currentState) {
                        case STATE_MENU:
                            menu.update(System.currentTimeMillis() - time);
                            break;
                        case STATE_GAME:
                            setMusic(music_game, true);
                            field.update(System.currentTimeMillis() - time);
                            break;
                        case STATE_ISPY:
                            ispy.update(System.currentTimeMillis() - time);
                            break;
                        case STATE_SHRINE:
                            setMusic(music_map, true);
                            shrine.update(System.currentTimeMillis() - time);
                            break;
                    }
                }


                // Audio is cut whenever the canvas is hidden or paused.
                if ((hide || (midlet_pause) || paused)) {
                    mNewMusicToPlay = -1;
                    stopAll();
                }

                if (mMusicToPlay != mNewMusicToPlay) {
                    // stop handles sound disabling
                    stopAll();
                    mMusicToPlay = mNewMusicToPlay;
                }

                // A track that has stopped is started again, so music loops while the sound option
                // is on.
                if (mMusicToPlay > -1 && !paused && !hide && !midlet_pause) {
                    if (instance.menu.menuLayouts[4][0][1] != 0) {

                        if (!Boxal.isPlaying(gSounds[mMusicToPlay])) {
                            System.out.println("start music play!!");
                            stopAll();
                            if (!paused) {
                                Boxal.play(gSounds[mMusicToPlay], 1);
                            }
                    }
                    }
                }
                    time = System.currentTimeMillis();

                    // A menu state of -1 ends the loop.
                    work = menu.m_bCurrentState != -1;



            } catch (Exception ex) {
                error = "up " + step + ex.toString();
                ErrorReporter.report(ex);
                // The flag is cleared in case an exception left it set.
                paint = false;

            }

            if (init && work && !paint) {
                repaint();
            }
        }

    } // run

    int error_offset;

    /**
     * Draws into an off-screen buffer of CANVAS_W by AppHeight, created on the first paint.
     * Exceptions are stored in error, and the buffer is still copied to the screen.
     */
    protected void paint(Graphics g) {
        if (paint) {
            return;
        }

        paint = true;

        if (backbuffer == null) {
            backbuffer = Image.createImage(CANVAS_W, AppHeight);
            graphics = backbuffer.getGraphics();

        }
        try {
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

                } // switch
            }
            if (g_drawFrame) {
                drawFrame(graphics, TOP_FRAME_HEIGHT);
            }

            if (showHint) {
                drawHint(graphics);
            }

        } catch (Exception ex) {
            error = "pn " + step + ex.toString();
        }

        if (backbuffer != null) {
            g.drawImage(backbuffer, 0, 0, 0);
        }
        paint = false;
    } //	paint

    public void pointerDragged(int x, int y) {
        // Pixel change since the last touch event, positive when moving down.
        dragSpeedY = (y - touchY);
        touchY = y;
    }

    public void pointerPressed(int x, int y) {
        dragSpeedY = 0;
        touchY = y;

        // A hint closes only after it has shown for 500 ms, and never in menu states 15 and 16;
        // the release of that tap finds no board press.
        if (showHint && (System.currentTimeMillis() - hintTime) > 500 && menu.m_bCurrentState != 15 && menu.m_bCurrentState != 16) {
            showHint = false;
            field.lastTouchX = -1;
        } else if (showSplash) {
            // Group 0 ignores taps, and further taps within 1000 ms are ignored. Other pages are
            // skipped; the progress page only reacts to its Start button after the marker arrives.
            if (splashPrefixId > 0 && System.currentTimeMillis() - splashLastPress > 1000) {
                if (splashEffect != SPLASH_EFFECT_SHOW_PROGRESS) {
                    splashInit = false;
                    splashTime = splashTimeMax + 1;

                    splashLastPress = System.currentTimeMillis();
                } else if (x > 80 && x < 400 && y > PROGRESS_OFFSET && y < (PROGRESS_OFFSET + SimpleMidlet.BUTTON_HEIGHT) && isProgressFinished()) {
                    selectedProgress = (byte) (4);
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
            } // switch
        }
    }

    public void pointerReleased(int x, int y) {

        touchY = y;

        // Only the game board uses release events.
        if (!showSplash && !loadingProcess) {
            switch (currentState) {
                case STATE_GAME:
                    field.touchReleaseEvent(x, y);
                    break;
            } // switch
        }
    }

    // vars
    boolean init = false;
    /**
     * These objects are created by field initializers, which run before the constructor body, so
     * LoadData can use them; field is created in the constructor.
     */
    GameISpy ispy = new GameISpy();
    GameField field;
    GameMenu menu = new GameMenu();
    Shrine shrine = new Shrine();
    boolean update_effect = false;
    /**
     * Shake timer state: elapsed ms, interval base and the shrinking offset used by updateSplash.
     */
    short update_effect_time = 0;
    short update_effect_time_max = 100;
    short update_effect_offset = 0;
    /**
     * Number of particles updated and drawn; updateSplash sets it to 7 for every page.
     */
    byte partices_count = 0;
} // SimpleCanvas
