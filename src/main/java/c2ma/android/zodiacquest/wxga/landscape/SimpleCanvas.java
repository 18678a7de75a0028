/*
 * Runs the game's single full-screen canvas. The constructor loads sounds, fonts, the map level
 * table, frame and button images and the saved game, and run() then sleeps 10 ms per pass,
 * advances either the splash sequence or the object for currentState, and requests a repaint.
 * paint() draws into an off-screen buffer in a fixed priority (loading bar, else splash, else the
 * state's screen, then the frame and any hint) and copies it to the screen. Nearly all state is
 * static and reached by the other game classes through instance, so instance must be set before
 * LoadData and the drawing helpers run. The splash and the hint share splashText and its scroll
 * fields, and SaveData and LoadData keep settings, progress and the 10x10 field grid in one
 * record-store entry across runs.
 */
package c2ma.android.zodiacquest.wxga.landscape;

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

public class SimpleCanvas extends Canvas implements Runnable, ResourceID {

    public static final int SOUND_MAX = 13;
    static final int MAX_LEVELS = 59;
    static boolean mg_exit = false;
    static boolean mg_menu = false;
    static String mg_link;
    private static Runtime runtime;
    /**
     * Design coordinates for the effect tables are given on this 360 by 640 grid; initSplash
     * rescales them to CANVAS_W by AppHeight, so an x of 67 becomes 67*1280/360 = 238.
     */
    static final short CANVAS_W_BASE = 360, CANVAS_H_BASE = 640;
    /**
     * Drawing assumes a fixed 1280-pixel width, while the height comes from the device as
     * AppHeight; LOADING_TEXT_X is the horizontal centre, 640, used for all centred text.
     */
    static final short CANVAS_W = 1280, CANVAS_H = 752, LOADING_TEXT_X = CANVAS_W / 2, MAP_CANVAS_H = CANVAS_H;
    static int g_levelTime;
    static int mMusicToPlay = -1, mNewMusicToPlay = -1;
    public static int mMusicTime;
    static byte g_artefactPartsCollect;
    static int g_levelTimeTotal;
    static byte selectedProgress = 0;
    static boolean helpArrowMoved = false;
    static byte g_artefactParts;
    static boolean can_update_hints = false;
    static boolean updateSuccess = true;
    static int prevRnd;

    //key codes
    static int SOFTKEY_LEFT = -6;
    static int SOFTKEY_RIGHT = -7;

    /**
     * Same index as url_lanpacks and as the language byte kept in currentLangpack.
     */
    static final String[] lanpacks = new String[]{
        "en", "fr", "it", "de", "es", "pt"
    };
    static final String[] url_lanpacks = new String[]{
        "C2M-URL-en-GB", "C2M-URL-fr-FR", "C2M-URL-it-IT", "C2M-URL-de-DE", "C2M-URL-es-ES", "C2M-URL-pt-PT"
    };

    /**
     * Stays -1 until LoadData reads a saved language byte; SaveData writes the value back as it
     * is.
     */
    static byte currentLangpack = -1;

    //Game states
    static final byte
            STATE_MENU = 0,
            STATE_GAME = 1,
            STATE_ISPY = 2,
            STATE_SHRINE = 3,
            STATE_DEMO = 4;

    public static short AppHeight, AppWidth;
    static SimpleCanvas instance = null;
    static SimpleMidlet midlet_instance = null;
    static byte currentState = STATE_MENU, previousState = STATE_MENU;
    boolean midlet_pause = false;
    static boolean paused = false;
    static boolean hide = false;

    static byte gHelpPage = 0;
    static byte splashTextIndex;

    //text fots
    static final byte
            SPLASHFONT = 0;

    //font descriptors
    static final byte[] FONT_DESCRIPTIOR = {
        0, 1,
        2, 3
    };
    /**
     * Each font takes two entries in FONT_DESCRIPTIOR, an image resource id and a binary data id,
     * so four entries give 4 >> 1 = 2 fonts.
     */
    static final byte FONT_NUMBER = (byte) (FONT_DESCRIPTIOR.length >> 1);
    static final byte[] FONT_HEIGHT = {
        16, 16
    };

    static final byte[] FONT_OVERLAY = {
        0, 0
    };

    //Splash/intro effect values
    static final byte
            SPLASH_EFFECT_NONE = 0,
            SPLASH_EFFECT_STATIC_FADE = 1,
            SPLASH_EFFECT_CRYSTAL_LOST = 2,
            SPLASH_EFFECT_CRYSTAL_LOCATIONS = 3,
            SPLASH_EFFECT_GET_AMULET = 4,
            SPLASH_EFFECT_CRYSTAL_GET = 5,
            SPLASH_EFFECT_SHOW_CRYSTAL = 6,
            SPLASH_EFFECT_SHOW_ISPY_BACK = 7,
            SPLASH_EFFECT_SHOW_PROGRESS = 8,
            SPLASH_EFFECT_AMULET = 9,
            SPLASH_EFFECT_NO_FRAME = 10;

    GameField field;
    GameISpy ispy = new GameISpy();
    GameMenu menu = new GameMenu();
    Shrine shrine = new Shrine();
    static String[][] m_Texts = null;

    //buttons
    static short m_ButtonElementWidth, m_ButtonElementHeight, m_ButtonArrowWidth, m_ButtonArrowHeight;
    //header
    static short m_HeaderElementWidth, m_HeaderElementHeight;
    /**
     * Text ids indexed by shrine number plus one when drawSplash builds the location caption on
     * the map screen.
     */
    final static int[] MAP_COUNTRY_TEXT = {
        104, 105, 106, 107,
        108, 109, 110, 111,
        112, 113, 114, 115
    };

    static final byte[] MAP_OFFSETS = {0, 4, 9, 14, 19, 24, 29, 34, 39, 44, 49, 54, 9};

    /**
     * The position in this array equals the sound id constant below, and SOUND_MAX is its length,
     * 13.
     */
    public static final String SOUND_NAMES[] = {
        "/sound/fxAmuletCharged.mp3", "/sound/fxAmuletZap.mp3", "/sound/fxExtraTime.mp3", "/sound/fxPowerUpWon.mp3",
        "/sound/fxShardWon.mp3", "/sound/fxTileDisappear.mp3", "/sound/fxTilesFall.mp3", "/sound/fxTilesFlyToAmulet.mp3",
        "/sound/fxTilesReshuffle.mp3", "/sound/fxTilesSwap.mp3", "/music_main.mp3", "/music_map.mp3", "/music_game.mp3"
    };
    /**
     * True for the ten fx entries and false for the three music tracks; passed together with the
     * names to Boxal.initSound.
     */
    public static final boolean SOUND_TYPE[] = {
        true, true, true, true,
        true, true, true, true,
        true, true, false, false,
        false
    };

    // sounds ids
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

    /**
     * Filled by loadSounds with the ids in declaration order, so gSounds[i] equals i; the music
     * code in run() plays gSounds[mMusicToPlay].
     */
    public static final int gSounds[] = new int[SOUND_MAX];

    static Image loadingbar;
    static short PROGRESS_OFFSET = 530;

    /**
     * loadingStep runs from 0 up to loadingStepMax while loadingProcess is true, and drawLoading
     * fills loadingStep/loadingStepMax of the bar.
     */
    static byte loadingStep = 0, loadingStepMax = 0;
    static boolean loadingProcess = false;
    static int LOADING_TEXT_Y = 580;
    static boolean resize_loadingbar = false;


    static Vector splashText;
    static int hintTextHeight;

    /**
     * Both are 16.16 fixed point: the speed is pixels per millisecond times 65536, the offset is
     * the scrolled distance in pixels times 65536, and drawing shifts right by 16 to get whole
     * pixels.
     */
    static int splashTextScrollSpeed;
    static int splashTextScrollOffset;
    static short splashTextHeight;
    static Image frameTop;
    static int TOP_FRAME_HEIGHT;

    boolean init = false;
    /**
     * Current hint box size in pixels, set by initHint and never smaller than two frame cells in
     * either direction.
     */
    static short hintWidth = 230, hintHeight = 160;
    static byte currentHintFrame = 1;
    static short[] elementWidth = new short[2];
    static short[] elementHeight = new short[2];
    /**
     * Two 3x3 nine-slice frames loaded from the same file; frame 0 is the one the skip-hints
     * setting suppresses. elementWidth and elementHeight hold one cell's size per frame.
     */
    static Image[] hintBorder = new Image[2];
    /**
     * Set by pauseApp so the next run() pass resets its timestamp and skips one update, which
     * keeps the paused interval out of the delta time.
     */
    static boolean update_timer = false;

    /**
     * Pixel distance of the last drag step, not a rate; pointerPressed resets it to 0.
     */
    static float dragSpeedY;
    static int touchY;

    // splash effect timing
    boolean update_effect = false;
    /**
     * Accumulates splash time; each time it passes update_effect_time_max minus
     * update_effect_offset, update_effect is raised for one jitter of the amulet splash.
     */
    short update_effect_time = 0;
    short update_effect_time_max = 100;
    short update_effect_offset = 0;
    byte partices_count = 0;

    // map level positions: {id, x, y}
    short[][] MAP_LEVELS = new short[MAX_LEVELS][3];
    /**
     * Row of EFFECT and EFFECT_TARGETS that drives the current splash's particles, or -1 when no
     * particle effect runs; isProgressFinished also depends on it.
     */
    byte target_id = -1;
    /**
     * One flag per particle, true once its x and y reach the target; particles flagged when an
     * entry loads start on the target with zero acceleration.
     */
    boolean[] EFFECTS_TARGET_COMPLETE = new boolean[12];
    // per particle: timer, y, velocity y, acceleration y, x, velocity x, acceleration x
    int[] EFFECTS_VELOCITY = new int[49];
    /**
     * Text ids per splashTextIndex, with one column per splashId within a splash sequence.
     */
    final int[][] INTRO_TEXT = {
        {6, 7}, {12, 13}, {14, 15}, {16, 17}, {18, 19}, {20, 21}, {22, 23}, {24, 25}, {26, 27},
        {28, 29}, {30, 31}, {32, 33}, {34, 35}
    };
    final int[] HINT_TEXT = new int[0];

    static boolean godMode = false;
    static boolean jesusMode = false;
    static boolean newLocation = false;
    static boolean g_drawFrame = false;
    /**
     * Eight frame pieces: 0, 1, 5 and 7 are the top-left, top-right, bottom-left and bottom-right
     * corners, 2 and 6 tile the top and bottom edges, 3 and 4 tile the left and right edges.
     */
    static Image[] g_frame = new Image[8];
    static Image m_ButtonImage = null;
    static Image m_ButtonArrowImage = null;
    static Image m_HeaderImage = null;
    /**
     * Slot 0 is the background and slot 1 the first loading image; slots 2 and 3 alias slot 0, and
     * loadingUpdate makes slot 1 alias it too once a loading pass ends.
     */
    static Image[] m_Back = new Image[4];

    /**
     * Loads sounds first, captures the screen size once, then loads every image, the level map and
     * the save inside one try; an exception there stops the remaining loads, yet init is still set
     * afterwards.
     */
    public SimpleCanvas(SimpleMidlet midletInstance) {
        super();
        loadSounds();

        midlet_instance = midletInstance;
        // instance must be assigned before LoadData runs below, since LoadData writes through
        // instance.menu and instance.field.
        instance = this;

        setFullScreenMode(true);

        // Read once here; later layout in this class uses these stored values.
        AppHeight = (short) getHeight();

        AppWidth = (short) getWidth();

        field = new GameField();

        // Seeds rnd() with the low 32 bits of the clock.
        prevRnd = (int) System.currentTimeMillis();

        try {
            //Resource Mamager Stuff
            ResourceManager.setResourcePackagePrefix("font");

            // Font SPLASHFONT is built from descriptor entries 0 and 1 with height 16 and overlay
            // 0.
            FontManager.getInstance(FONT_NUMBER).createFont(SPLASHFONT, ResourceManager.getImageData(FONT_DESCRIPTIOR[0]), ResourceManager.getBinaryData(FONT_DESCRIPTIOR[1]), FONT_OVERLAY[0], FONT_HEIGHT[0]);
            // Reads 59 records of three big-endian shorts, 354 bytes in all, into MAP_LEVELS; the
            // x and y columns later place the map marker.
            DataInputStream readIn = new DataInputStream(ResourceManager.getStream("/levels_map.bin"));
            for (int i = 0; i < MAX_LEVELS; i++) {
                MAP_LEVELS[i][0] = readIn.readShort();
                MAP_LEVELS[i][1] = readIn.readShort();
                MAP_LEVELS[i][2] = readIn.readShort();
            }
            readIn.close();

            hintBorder[0] = Image.createImage("/hintframe.png");
            // Each frame image is a 3x3 grid of cells, so a 90x90 image gives 30x30 cells.
            elementWidth[0] = (short) (hintBorder[0].getWidth() / 3);
            elementHeight[0] = (short) (hintBorder[0].getHeight() / 3);
            hintBorder[1] = Image.createImage("/hintframe.png");
            elementWidth[1] = (short) (hintBorder[1].getWidth() / 3);
            elementHeight[1] = (short) (hintBorder[1].getHeight() / 3);

            m_ButtonImage = Image.createImage("/button.png");
            // The button sheet is three columns wide and two rows high.
            m_ButtonElementWidth = (short) (m_ButtonImage.getWidth() / 3);
            m_ButtonElementHeight = (short) (m_ButtonImage.getHeight() >> 1);

            // Each frame piece is a 1x1 image, so drawFrame's tiling loops advance one pixel per
            // tile.
            for (int i = 0; i < 8; i++) {
                g_frame[i] = Image.createImage(1, 1);
            }

            System.out.println("---- load bg -----");
            System.out.println("---- AppHeight -----");
            System.out.println(" = " + AppHeight);
            m_Back[0] = Image.createImage("/background.png");
            m_Back[1] = Image.createImage("/splash.png");

            // Slots 2 and 3 share the background image object instead of loading it again.
            for (int i = 2; i < 4; i++) {
                m_Back[i] = m_Back[0];
            }
            loadingbar = Image.createImage("/progressbar.png");
            frameTop = Image.createImage("/frame_top.png");
            TOP_FRAME_HEIGHT = frameTop.getHeight();

            // Runs last, so the menu, field and ispy objects already exist when the saved settings
            // and hint flags are pushed into them.
            LoadData();

        } catch (Exception ex) {
        }

        /* Mark the app as initialised (so that repaint()s work) */
        init = true;
    }

    // Quick RMS read/write routines for saving game progress
    static void LoadData() {

        // Demo builds never read the store and keep the field defaults.
        if (SimpleMidlet.gDemoVersion) {
            return;
        }

        try {
            // Field order must match SaveData byte for byte: the record is 65 fixed bytes plus two
            // bytes per level cell, so a 100-cell field gives 265 bytes. A missing or short record
            // throws and lands in the catch.
            byte[] data = ResourceManager.readRMS("CoA Storage");
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(data));

            currentLangpack = is.readByte();                    // language
            g_skipintro = is.readBoolean();                     // skip intro

            g_skiphints = is.readBoolean();
            g_soundtype = is.readByte();

            // Menu layout 4 holds the settings: slot [0][1] is the sound setting, where 0 stops
            // both playSfx and the music loop, and slot [1][1] is 0 when hints are skipped and 1
            // when they are shown.
            instance.menu.menuLayouts[4][0][1] = g_soundtype;
            instance.menu.menuLayouts[4][1][1] = g_skiphints ? 0 : 1;
            g_points = is.readInt();                            // points
            g_ispy = is.readByte();                             // ispy

            g_lives = is.readByte();                              // lives
            g_bomb = is.readByte();
            g_light = is.readByte();
            g_swap = is.readByte();
            g_hourglass = is.readByte();
            g_amuletEnergy = is.readInt();                      // amuletEnergy

            g_location = is.readByte();                         // location
            // With jesusMode set, the stored location is replaced by 50 on every load.
            if (jesusMode) {
                g_location = 50;
            }
            g_cycle = is.readByte();
            g_level_size = is.readShort();                                // level size
            // Both arrays are sized from the stored short, so SaveData later writes exactly that
            // many bytes of each.
            g_level = new byte[g_level_size];                   // array
            g_levelState = new byte[g_level_size];
            is.read(g_level);                                   // read level serialized
            is.read(g_levelState);
            ispy_location = is.readByte();
            g_artefactParts = is.readByte();
            g_artefactPartsCollect = is.readByte();
            g_levelTime = is.readInt();
            g_levelTimeTotal = is.readInt();
            // We need extra lives and artefact parts, otherwise new game
            g_newGame = (g_lives <= 0) || (g_level_size == 0) || (g_artefactParts <= 0);

            // Twelve ispy completion flags and then twenty hint flags, matching the two loops in
            // SaveData.
            for (int i = 0; i < 12; i++) {
                g_ispylevel[i] = is.readBoolean();
            }

            for (int i = 0; i < 20; i++) {
                g_hints[i] = is.readBoolean();
            }
            // Flags 0 to 17 go to the game field and 18 and 19 to the ispy screen; updateData
            // copies them back in the same order.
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

        } catch (Throwable t) {
            // Any failure, a first run with no record included, turns hints on in both the flag
            // and the menu slot; values read before the failure are kept.
            g_skiphints = false;
            instance.menu.menuLayouts[4][1][1] = 1;
        }
    }

    /**
     * Writes nothing in demo builds or after a failed updateData; otherwise serialises the same
     * fields LoadData reads, in the same order.
     */
    static void SaveData() {
        if (SimpleMidlet.gDemoVersion) {
            return;
        }
        // updateSuccess stays false after an updateData that could not capture the field, and this
        // blocks every save until a later updateData succeeds.
        if (!updateSuccess) {
            return;
        }

        try {
            // Storing zero lives makes LoadData's new-game test true again on the next start.
            if (g_newGame) {
                g_lives = 0;
            }
            // The menu setting slots are the source of truth and are copied into the flags before
            // writing.
            g_soundtype = (byte) instance.menu.menuLayouts[4][0][1];
            g_skiphints = instance.menu.menuLayouts[4][1][1] == 0;

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(baos);

            os.writeByte(currentLangpack);                    // language
            os.writeBoolean(g_skipintro);                     // skip intro
            os.writeBoolean(g_skiphints);
            os.writeByte(g_soundtype);

            os.writeInt(g_points);                            // points
            os.writeByte(g_ispy);                             // ispy

            os.writeByte(g_lives);
            os.writeByte(g_bomb);
            os.writeByte(g_light);
            os.writeByte(g_swap);
            os.writeByte(g_hourglass);
            os.writeInt(g_amuletEnergy);

            os.writeByte(g_location);     // location
            os.writeByte(g_cycle);                 //new cycle

            os.writeShort(g_level_size);                      // level size
            // Ensures the two array writes below have arrays to emit; with a size of 0 they write
            // no bytes.
            if (g_level == null) {
                g_level = new byte[g_level_size];
            }
            if (g_levelState == null) {
                g_levelState = new byte[g_level_size];
            }


            os.write(g_level);                                // write level serialized
            os.write(g_levelState);
            os.writeByte(ispy_location);
            os.writeByte(g_artefactParts);
            os.writeByte(g_artefactPartsCollect);

            os.writeInt(g_levelTime);
            os.writeInt(g_levelTimeTotal);

            for (int i = 0; i < 12; i++) {
                os.writeBoolean(g_ispylevel[i]);
            }

            for (int i = 0; i < 20; i++) {
                os.writeBoolean(g_hints[i]);
            }

            // Any exception is reported instead of thrown, so callers carry on.
            ResourceManager.writeRMS("CoA Storage", baos.toByteArray());
        } catch (Throwable t) {
            ErrorReporter.report(t);
        }
    }

    static final short SPLASHTEXTOFFSETY = 510;

    /**
     * Returns the shared background object for any path containing background.png and null when
     * loading fails; a null splash makes the next updateSplash move straight on to the following
     * entry.
     */
    static Image createSplashDataImage(String data) {
        Image ret = null;
        try {
            if (data.indexOf("background.png") >= 0) {
                return m_Back[0];
            }
            ret = Image.createImage(data);
        } catch (Exception e) {
        }
        return ret;
    }

    static byte currentOrder = 0;
    /**
     * Draw order of the seven particles; the row is chosen by currentOrder, which the crystal-lost
     * effect sets to 1.
     */
    static byte[][] EFFECT_ORDER = {
        {5, 4, 0, 2, 6, 1, 3},
        {5, 4, 0, 2, 6, 1, 3}
    };

    /**
     * Start positions per target_id (0 crystal lost, 1 crystal locations, 2 crystal get, 3 map
     * progress) as twelve x,y pairs on the 360x640 grid; only the first seven pairs are used, and
     * row 1 is left unscaled by initSplash.
     */
    static int[][] EFFECT = {
        {195, 352, 113, 401, 58, 354, 185, 412, 136, 347, 96, 276, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397},
        {640, 376, 640, 376, 640, 376, 640, 376, 640, 376, 640, 376, 640, 376, 640, 376, 640, 376, 640, 376, 640, 376, 640, 376},
        {195, -120, 113, -120, 58, -120, 185, -120, 136, -120, 96, -120, 247, -120, 247, -120, 247, -120, 247, -120, 247, -120, 247, -120},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * End positions laid out like EFFECT; all four rows are rescaled once by initSplash, and row
     * 3's first pair is overwritten with map coordinates for the progress marker.
     */
    static short[][] EFFECT_TARGETS = {
        {113, -120, 195, -120, 185, -120, 58, -120, 96, -120, 247, -120, 136, -120, 136, -120, 136, -120, 136, -120, 136, -120, 136, -120},
        {67, 330, 125, 224, 272, 228, 316, 295, 306, 380, 240, 442, 80, 470, 80, 470, 80, 470, 80, 470, 80, 470, 80, 470},
        {195, 352, 113, 401, 58, 354, 185, 412, 136, 347, 96, 271, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397, 247, 397},
        {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}
    };

    /**
     * Tiles the edges inside clips that leave out the corners, then draws the four corners on top
     * with the full clip, so edge tiles never cover the corners.
     */
    static void drawFrame(Graphics g, int offset) {
        // Only the ispy-background splash gets a frame pushed down by offset; every other caller
        // gets one that starts at y 0.
        if (splashEffect != SPLASH_EFFECT_SHOW_ISPY_BACK) {
            offset = 0;
        }

        // Because offset was zeroed above, frameTop appears only on the ispy-background splash,
        // unless TOP_FRAME_HEIGHT is itself 0.
        if (offset == TOP_FRAME_HEIGHT) {
            g.drawImage(frameTop, 0, 0, Graphics.LEFT | Graphics.TOP);
        }

        if (g_frame[7] != null) {
            // The clip spans the width between the left and right corner pieces, so the top and
            // bottom edge tiles stop short of them.
            g.setClip(g_frame[0].getWidth(), offset, CANVAS_W - (g_frame[0].getWidth() << 1), AppHeight);

            for (int loop = 0; loop < CANVAS_W; loop += g_frame[2].getWidth()) {
                g.drawImage(g_frame[2], loop, offset, Graphics.LEFT | Graphics.TOP);
                g.drawImage(g_frame[6], loop, AppHeight, Graphics.LEFT | Graphics.BOTTOM);
            }

            // The clip spans the height between the top and bottom corner pieces for the side edge
            // tiles.
            g.setClip(0, g_frame[0].getHeight(), CANVAS_W, AppHeight - g_frame[0].getHeight() - g_frame[6].getHeight());

            for (int loop = offset; loop < AppHeight; loop += g_frame[3].getHeight()) {
                g.drawImage(g_frame[3], 0, loop, Graphics.LEFT | Graphics.TOP);
                g.drawImage(g_frame[4], CANVAS_W, loop, Graphics.RIGHT | Graphics.TOP);
            }

            // The full clip is restored so the corners, and everything drawn later, are not cut.
            g.setClip(0, 0, CANVAS_W, AppHeight);
            g.drawImage(g_frame[0], 0, offset, Graphics.LEFT | Graphics.TOP);
            g.drawImage(g_frame[1], CANVAS_W, offset, Graphics.RIGHT | Graphics.TOP);
            g.drawImage(g_frame[5], 0, AppHeight, Graphics.LEFT | Graphics.BOTTOM);
            g.drawImage(g_frame[7], CANVAS_W, AppHeight, Graphics.RIGHT | Graphics.BOTTOM);
        }
    }

    /**
     * Callers must have run initLoading with a nonzero step count; a loadingStepMax of zero makes
     * the clip-width division throw, which the catch reports.
     */
    static void drawLoading(Graphics g) {
        GameMenu.fillBackground2(g, (byte) 0);
        // By default the bar is centred half the image height above the bottom edge.
        LOADING_TEXT_Y = AppHeight - (loadingbar.getHeight() >> 1);
        try {
            // Once a loading pass has finished, m_Back[1] aliases m_Back[0]; from then on text 45
            // is drawn at mid-height and the bar moves one font height below it.
            if (m_Back[1] == m_Back[0]) {
                LOADING_TEXT_Y = AppHeight * 320 / 640;
                FontManager.instance.drawString(g, 0, ResourceManager.getStringData(45, m_Texts), LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.HCENTER | Graphics.BOTTOM);
                LOADING_TEXT_Y = LOADING_TEXT_Y + FontManager.instance.getFontHeight(0);
            }

            // The bar image holds two halves stacked: the lower half is drawn whole as the track,
            // then the upper half is drawn through a clip as the fill.
            g.drawRegion(loadingbar, 0, loadingbar.getHeight() >> 1, loadingbar.getWidth(), loadingbar.getHeight() >> 1, 0, LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.VCENTER | Graphics.HCENTER);
            // Fill width is loadingStep*width/loadingStepMax, so a 400-pixel bar at step 1 of 4
            // shows its left 100 pixels.
            g.setClip(LOADING_TEXT_X - (loadingbar.getWidth() >> 1), LOADING_TEXT_Y - (loadingbar.getHeight() >> 2), loadingStep * loadingbar.getWidth() / loadingStepMax, loadingbar.getHeight() >> 1);
            g.drawRegion(loadingbar, 0, 0, loadingbar.getWidth(), loadingbar.getHeight() >> 1, 0, LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.VCENTER | Graphics.HCENTER);
            g.setClip(0, 0, CANVAS_W, AppHeight);
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Draws nothing but the optional white fill until updateSplash has loaded the current entry
     * and set splashInit.
     */
    static void drawSplash(Graphics g) {
        if (splashEffect == SPLASH_EFFECT_NO_FRAME) {
            g.setColor(0xffffff);
            g.fillRect(0, 0, CANVAS_W, AppHeight);
        }

        if (splashInit) {

            byte splashOffsetX = 0, splashOffsetY = 0;


            // Effect 4 is SPLASH_EFFECT_GET_AMULET: on each update_effect pulse the picture shifts
            // by rnd(5)-2 on each axis for a single frame, since the flag is cleared here.
            if (splashEffect == 4) {
                if (instance.update_effect) {
                    splashOffsetX = (byte) (SimpleCanvas.rnd(5) - 2);
                    splashOffsetY = (byte) (SimpleCanvas.rnd(5) - 2);
                    instance.update_effect = false;
                }
            }

            if (splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK) {
                splashOffsetY = (byte) (frameTop.getHeight() >> 1);
            }

            // On the amulet splash the picture disappears for the last fifth of splashTimeMax, for
            // example after 4000 of 5000 ms.
            if ((splashEffect != 4) || (splashTime <= splashTimeMax - (splashTimeMax / 5))) {

                if (splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL) {
                    short wi = (short) splash.getWidth();
                    short heig = (short) splash.getHeight();

                    // One extra tile per axis covers the remainder: a 300-pixel tile gives
                    // 1280/300+1 = 5 columns, 1500 pixels.
                    byte wloop = (byte) (CANVAS_W / wi + 1);
                    byte hloop = (byte) (AppHeight / heig + 1);
                    for (int h = 0; h < hloop; h++) {
                        for (int w = 0; w < wloop; w++) {
                            g.drawImage(splash, w * wi, h * heig, Graphics.TOP | Graphics.LEFT);
                        }
                    }

                } else if (splashEffect == SPLASH_EFFECT_SHOW_PROGRESS) {
                    // The map strip is tiled upward from the top of the bottom-anchored picture
                    // until it passes the top edge.
                    int h = AppHeight - splash.getHeight();
                    while (h > 0) {
                        for (int w = 0; w < AppWidth; w += mapImage.getWidth()) {
                            g.drawImage(mapImage, w, h, Graphics.BOTTOM | Graphics.LEFT);
                        }
                        h -= mapImage.getHeight();
                    }
                    g.drawImage(splash, 0, AppHeight, Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    g.drawImage(splash, CANVAS_W / 2 + splashOffsetX, AppHeight / 2 + splashOffsetY, Graphics.VCENTER | Graphics.HCENTER);
                }
            }



            // The overlay starts 100 ms before the picture vanishes, at 3900 of 5000 ms, so the
            // two overlap briefly.
            if ((splashEffect == 4) && (splashTime > splashTimeMax - (splashTimeMax / 5) - 100)) {
                short wi = (short) splashEffects[0].getWidth();
                short heig = (short) splashEffects[0].getHeight();

                byte wloop = (byte) (CANVAS_W / wi + 1);
                byte hloop = (byte) (AppHeight / heig + 1);


                for (int h = 0; h < hloop; h++) {
                    for (int w = 0; w < wloop; w++) {
                        g.drawImage(splashEffects[0], w * wi, h * heig, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }


            // The static fade covers the whole screen with effect_0 tiles drawn over the picture.
            if ((splashEffect == 1) && (splashEffects[0] != null)) {
                short wi = (short) splashEffects[0].getWidth();
                short heig = (short) splashEffects[0].getHeight();

                byte wloop = (byte) (CANVAS_W / wi + 1);
                byte hloop = (byte) (AppHeight / heig + 1);


                for (int h = 0; h < hloop; h++) {
                    for (int w = 0; w < wloop; w++) {
                        g.drawImage(splashEffects[0], w * wi, h * heig, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }

            // The crystal or amulet image is centred over the picture.
            if (((splashEffect == SPLASH_EFFECT_SHOW_CRYSTAL) || (splashEffect == SPLASH_EFFECT_AMULET)) && (splashEffects[0] != null)) {
                g.drawImage(splashEffects[0], CANVAS_W / 2, AppHeight / 2, Graphics.VCENTER | Graphics.HCENTER);
            }

            // Map screen: draws the location caption and, once the marker has arrived, the start
            // button; a selectedProgress above 0 draws it pressed.
            if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
                byte locCount = (byte) instance.MAP_LEVELS.length;
                byte awidth = (byte) (splashEffects[2].getWidth() >> 3);
                byte aheight = (byte) (splashEffects[2].getHeight());
                byte pwidth = (byte) (splashEffects[1].getWidth() >> 3);
                byte pheight = (byte) (splashEffects[1].getHeight());

                int shrine_num = instance.field.getShrineNum() + 1;
                // The button row sits two button heights above the bottom, and pointerPressed
                // tests taps against the same PROGRESS_OFFSET.
                PROGRESS_OFFSET = (short) (AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2);

                String progressBarText = null;
                try {
                    // The caption is the shrine's name followed by sub-level plus one and the
                    // level count, so sub-level 1 of 3 shows the name and 2/3.
                    progressBarText = ResourceManager.getStringData(MAP_COUNTRY_TEXT[instance.field.getShrineNum() + 1], m_Texts) + " " + (instance.field.getShrineSubLevel() + 1) + "/" + instance.field.getShrineLevels();
                } catch (Exception e) {
                    // If the shrine index falls outside MAP_COUNTRY_TEXT or the lookup fails, the
                    // first name with 1/3 is used, and a literal if even that fails.
                    try {
                        progressBarText = ResourceManager.getStringData(MAP_COUNTRY_TEXT[0], m_Texts) + " 1/3";
                    } catch( Exception ex ){
                        progressBarText = "NOTHING";
                    }
                }
                String textButton;
                try {
                    GameMenu.drawText(g, LOADING_TEXT_X, AppHeight / 6, progressBarText, 0, Graphics.HCENTER | Graphics.BOTTOM, true, (CANVAS_W - 64), (FontManager.instance.getFontHeight(0) >> 1));
                    textButton = ResourceManager.getStringData(162, m_Texts);
                } catch (Exception e) {
                     ErrorReporter.report(e);
                     textButton = "Start";
                }

                // Button x 213 plus width 853 ends at 1066, matching the hit box in
                // pointerPressed.
                if ( isProgressFinished() ){
                    GameMenu.drawButton(g, 213, PROGRESS_OFFSET, 853, SimpleMidlet.BUTTON_HEIGHT, (selectedProgress > 0), m_ButtonImage, m_ButtonElementWidth, m_ButtonElementHeight, true, textButton, true);
                }

            }

            //////////////////////////////////
            //splashing target effects
            if (instance.target_id > -1) {

                int effectOffsetY = 0;

                // On the map the marker's y is measured from the picture's top, because the
                // picture is anchored at the bottom.
                if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
                    effectOffsetY = AppHeight - splash.getHeight();
                }
                // Particles are drawn in EFFECT_ORDER sequence; the index taken from that row
                // picks both the image and the particle's seven-int block in EFFECTS_VELOCITY.
                for (int i = 0; i < instance.partices_count; i++) {
                    if (splashEffects[EFFECT_ORDER[currentOrder][i]] == null) {
                        continue;
                    }
                    // On the crystal-locations splash (effect 3), particles still counting down
                    // their start delay are hidden.
                    if ((instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][i] * 7] > 0) && (splashEffect == 3)) {
                        continue;
                    }
                    // On the map only particles whose image is splashEffects[0], the marker, are
                    // drawn.
                    if ((SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) && (splashEffects[EFFECT_ORDER[currentOrder][i]] != splashEffects[0])) {
                        continue;
                    }
                    boolean canPaint = true;
                    // blink the marker once the progress is finished
                    if ((SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) && isProgressFinished() && (System.currentTimeMillis() % 600  <= 100 )) {
                        canPaint = false;
                    }
                    if( canPaint ){
                    // Positions are 16.16 fixed point; shifting right by 16 gives pixels, and the
                    // image is centred on them.
                    g.drawImage(splashEffects[EFFECT_ORDER[currentOrder][i]], (instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][i] * 7 + 4] >> 16),
                            (effectOffsetY + (instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][i] * 7 + 1] >> 16)), Graphics.VCENTER | Graphics.HCENTER);
                    }
                }
            }
            //splashing target effects end
            //////////////////////////////////


            int textFieldHeight = AppHeight * 90 / 100;

            // Text is clipped to the lower 90 percent of the screen, 676 of 752 pixels for
            // example.
            g.setClip(0, AppHeight - textFieldHeight, CANVAS_W, textFieldHeight);

            if (splashText != null) {
                // Text taller than that area scrolls up with splashTextScrollOffset; shorter text
                // stays put, its last line ending two font heights above the bottom.
                int hPos = AppHeight - (splashTextScrollOffset >> 16);
                if ((splashTextHeight > (AppHeight * 90 / 100)) == false) {
                    hPos = AppHeight - splashTextHeight;
                }
                for (int i = 0; i < splashText.size(); i++) {
                    FontManager.getInstance(SPLASHFONT).drawString(g, 0, (String) splashText.elementAt(i), LOADING_TEXT_X, hPos, Graphics.HCENTER | Graphics.BOTTOM);
                    hPos = hPos + FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT);
                }
            }

            g.setClip(0, 0, CANVAS_W, AppHeight);

            // Every splash but SPLASH_EFFECT_NO_FRAME gets the frame.
            if (SPLASH_EFFECT_NO_FRAME != splashEffect) {
                drawFrame(g, TOP_FRAME_HEIGHT);
            }
        }
    }

    /**
     * Height is the wrapped line count times the font height, so 3 lines at 16 give 48; returns 0
     * if the text id or font lookup fails.
     */
    static int getTextHeight(int textId, int w, int font) {
        int ret = 0;
        try {
            Vector splashTextHint = FontManager.getInstance(SPLASHFONT).wrapText(font, ResourceManager.getStringData(textId, m_Texts), w);
            ret = splashTextHint.size() * FontManager.getInstance(SPLASHFONT).getFontHeight(font);
        } catch (Exception ex) {
        }

        return ret;
    }


    static boolean showHint = false;
    static long hintTime = 0L;

    /**
     * Sizes the box to the wrapped text, capped at 80 percent of the screen height, and loads the
     * text into the shared splash text fields, so a hint overwrites splashText, splashTimeMax and
     * the scroll values while it is shown.
     */
    static void initHint(short wishHintWidth, short wishHintHeight, short textId, int timeMax, byte hintFrameNum) {
         // Only frame-0 hints obey the skip-hints setting; frame-1 hints always show.
         if (g_skiphints && hintFrameNum == 0) {
                    return;
                }
        currentHintFrame = hintFrameNum;

        try {

            // The caller's height is replaced by the 80 percent cap, 601 pixels on a 752-pixel
            // screen.
            wishHintHeight = (short) (AppHeight * 80 / 100);

            Vector splashTextHint = FontManager.getInstance(SPLASHFONT).wrapText(SPLASHFONT, ResourceManager.getStringData(textId, m_Texts), wishHintWidth - elementWidth[currentHintFrame]);
            // Each line takes one and a half font heights, plus one spare line: 3 lines at 16 give
            // 4*24 = 96.
            hintTextHeight = (splashTextHint.size() + 1) * (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) + (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) >> 1));
            wishHintHeight = (short) Math.min(hintTextHeight, wishHintHeight);


        } catch (Exception ex) {
            System.out.println("dupa");
        }
        // The box is at least two cells in each direction, so opposite corners never overlap.
        hintHeight = wishHintHeight < (elementHeight[currentHintFrame] << 1) ? (short) (elementHeight[currentHintFrame] << 1) : wishHintHeight;
        hintWidth = wishHintWidth < (elementWidth[currentHintFrame] << 1) ? (short) (elementWidth[currentHintFrame] << 1) : wishHintWidth;

        try {
            splashTimeMax = timeMax;
            splashText = FontManager.getInstance(SPLASHFONT).wrapText(SPLASHFONT, ResourceManager.getStringData(textId, m_Texts), wishHintWidth - elementWidth[currentHintFrame]);
            // The scroll distance is the box height plus one font height per line plus one; the
            // speed below spreads it over timeMax, so one pass takes about timeMax ms.
            splashTextHeight = (short) (wishHintHeight + ((splashText.size() + 1) * (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT))));
            splashTextScrollSpeed = (splashTextHeight * 65536) / splashTimeMax;
            splashTextScrollOffset = -(FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) << 16);

        } catch (Exception ex) {
        }

        // hintTime lets pointerPressed ignore closing taps for the first 500 ms.
        showHint = true;
        hintTime = System.currentTimeMillis();
    }

    /**
     * Arms the bar at step 0; the caller then calls loadingUpdate once per finished step and once
     * more to close it.
     */
    static void initLoading(byte maxStep) {
        loadingStep = 0;
        loadingStepMax = maxStep;
        loadingProcess = true;
        stopAll();
    }

    /**
     * Each call advances one step, capped at the maximum; the call made at the maximum shows the
     * full bar for 500 ms and ends loading. With maxStep 3, calls one to three reach step 3 and
     * the fourth finishes.
     */
    static void loadingUpdate() {
        stopAll();
        if (loadingStep == loadingStepMax) {
            instance.repaint();
            try {
                Thread.sleep(500);
            } catch (Exception e) {
            }
            // From here m_Back[1] is the background object, which the check in drawLoading
            // detects.
            m_Back[1] = m_Back[0];
            loadingProcess = false;
        } else {
            loadingStep = (loadingStep + 1) < loadingStepMax ? (byte) (loadingStep + 1) : loadingStepMax;
        }
        instance.repaint();
    }
    /**
     * Rows are splash sequences chosen by splashPrefixId; each entry is one image, and
     * splashGameIntroEffect and splashDataTime give that entry's effect and its length in
     * milliseconds.
     */
    static String[][] splashData = {{"/365_logo.png"}, {"/background.png"}, {"/ispy_0.png", "/pergament.png"}, {"/pergament.png", "/altar.png"}, {"/background.png"}};
    final static byte[][] splashGameIntroEffect = {{SPLASH_EFFECT_NO_FRAME}, {SPLASH_EFFECT_NONE}, {SPLASH_EFFECT_SHOW_ISPY_BACK, SPLASH_EFFECT_SHOW_CRYSTAL}, {SPLASH_EFFECT_SHOW_CRYSTAL, SPLASH_EFFECT_CRYSTAL_GET}, {SPLASH_EFFECT_SHOW_PROGRESS}};
    /**
     * A sequence ends at the first splashId that any of the three rows lacks; row 4's ten million
     * ms, about 2.8 hours, leaves the map screen open until its button ends it.
     */
    final static int[][] splashDataTime = {{3000}, {20000, 20000, 20000, 20000, 20000, 20000}, {10000, 10000}, {5000, 5000}, {10000000}};

    /**
     * -1 before the first initSplash; pointerPressed lets a tap skip entries of any sequence
     * except 0.
     */
    static byte splashPrefixId = -1;
    static byte splashId = 0;
    static byte splashEffectId = -1;
    static byte splashEffect = SPLASH_EFFECT_NO_FRAME;
    static Image splash = null;
    static Image mapImage = null;
    static Image[] splashEffects = new Image[7];

    /**
     * Resets the sequence so the next updateSplash finds splashTime not below splashTimeMax and
     * loads entry 0.
     */
    static void initSplash(byte id, byte textId, byte effectId) {
        splashId = 0;
        splashPrefixId = id;
        showSplash = true;
        splashInit = false;
        splashTime = 0;
        splashTimeMax = 0;
        splashText = null;
        splashTextIndex = textId;
        splashEffectId = effectId;
        splashSound = false;
        splashSoundid = -1;
        splashSounddelay = -1;

        // scale the effect positions from the base layout to the screen once
        if( !resize ){
            System.out.println("resize");

            // Only the first seven x,y pairs, one per particle, are scaled; the rest stay on the
            // base grid. Rows of EFFECT other than 1 are first moved down 10 base pixels.
            for( int i = 0 ; i < EFFECT_TARGETS.length ; i ++ ){
                for( int j = 0 ; j < 14 ; j += 2 ){
                    // Target x 67 becomes 67*1280/360 = 238, and on a 752-pixel screen y 330
                    // becomes 330*752/640 = 387.
                    EFFECT_TARGETS[i][j] = (short)(EFFECT_TARGETS[i][j] * CANVAS_W / CANVAS_W_BASE);
                    EFFECT_TARGETS[i][j + 1] = (short)(EFFECT_TARGETS[i][j + 1] * AppHeight/CANVAS_H_BASE);

                    if( i != 1 ){
                        EFFECT[i][j + 1] = (short) (EFFECT[i][j + 1] + 10);
                        EFFECT[i][j] = (short) (EFFECT[i][j] * CANVAS_W / CANVAS_W_BASE);
                        EFFECT[i][j + 1] = (short) (EFFECT[i][j + 1] * AppHeight / CANVAS_H_BASE);
                    }
                }
            }
            // The flag keeps later initSplash calls from scaling the tables a second time.
            resize = true;
        }
    }

    static boolean resize = false;


    /**
     * Milliseconds into the current entry; a tap or the map button ends an entry early by pushing
     * this past splashTimeMax.
     */
    static int splashTime = 0;
    static int splashTimeMax = 0;
    static long splashLastPress = 0;
    static boolean splashInit = false;
    static boolean showSplash = false;
    /**
     * True when LoadData found no lives, no field cells or no artefact parts; SaveData then stores
     * zero lives so it stays true on the next load.
     */
    static boolean g_newGame = true;

    static int g_points = 0;
    static byte g_ispy = 0;
    static byte g_lives = 3;
    static byte g_bomb = 0;
    static byte g_light = 0;
    static byte g_swap = 0;
    static byte g_hourglass = 0;
    static int g_amuletEnergy = 0;          //poseidonEnergy
    static byte g_location = 0;         //location
    static byte g_cycle = 0;            //new cycle
    static byte g_level[] = null;    //level
    static byte g_levelState[] = null;    //level
    static short g_level_size = 0;
    static byte ispy_location = 0;

    static boolean g_skipintro = false; //skip intro
    static boolean g_skiphints = false; //start with hints
    static boolean g_enablesound = true; //enable sound

    /**
     * Twenty saved hint flags: 0 to 17 mirror the game field's hint fields, 18 and 19 the ispy
     * screen's.
     */
    static boolean g_hints[] = new boolean[20];      //hints
    static boolean g_hints_update = true;
    static boolean g_ispylevel[] = new boolean[12];                                                                         //ispylevels

    static byte g_soundtype = 1;            //sound/music type

    static int g_soundid = -1;

    static final byte g_soundtypes[] = {0, 1};

    /**
     * Method which starts new sound effect
     * @param id sound to start playing
     */
    static void playSfx(int id) {
        // Plays only while the sound setting slot is nonzero.
        if (instance.menu.menuLayouts[4][0][1] != 0) {

            Boxal.play(id, 1);
        }
    }

    /**
     * Load all music/sfx to run game
     */
    static void loadSounds() {
        // Lists the ids in array order, so each position holds its own id.
        byte[] data = {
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
            music_game
        };

        String[] snames = new String[data.length];
        boolean[] stypes = new boolean[data.length];

        for (int i = 0; i < data.length; i++) {
            gSounds[i] = data[i];
            // A name and type are kept only where an id matches its position; with this list all
            // thirteen match, so every slot is filled.
            if (data[i] == (byte) i) {
                snames[i] = SOUND_NAMES[i];
                stypes[i] = SOUND_TYPE[i];
            }
        }
        Boxal.initSound(snames, stypes);
    }

    static int lasts_id = -1;
    static int lastm_id = -1;

    static void playMusic(int id) {

    }

    static void playSound(int soundid) {
    }

    /**
     * Multiplies the seed by 125 modulo 2796203, where the sign follows the overflowed product,
     * and returns its absolute value minus one, so results lie in -1..2796201; a seed of 1 returns
     * 124 and becomes 125.
     */
    public static int rnd() {
        return Math.abs(prevRnd = prevRnd * 125 % 2796203) - 1;
    }

    /**
     * Results lie in -1..max-1, with -1 only when rnd() returned -1; a max of 1 or less always
     * gives 0.
     */
    public static int rnd(int max) {
        int range = max >= 1 ? max : 1;
        return rnd() % range;
    }

    static void stopAll() {
        Boxal.stopAll();
    }

    /**
     * Copies the field's counters, hint flags and 10x10 grid into the save fields and, on success,
     * calls SaveData. With freeLevel false the field part is skipped, and updateSuccess stays
     * false unless the ispy branch sets it.
     */
    static void updateData(boolean freeLevel) {
        updateSuccess = false;
        if ((instance.field != null) && freeLevel) {
            g_points = GameField.gamePoints;                            // points
            g_lives = (byte) instance.field.gameLives; // lives
            g_bomb = (byte) instance.field.gameBomb;
            g_hourglass = (byte) instance.field.gameHourglass;
            g_swap = (byte) instance.field.gameSwap;
            g_light = (byte) instance.field.gameLighting;

            g_amuletEnergy = instance.field.poseidonEnergy;
            g_artefactParts = instance.field.m_FieldArtefactParts;
            g_artefactPartsCollect = instance.field.m_FieldArtefactPartsCollect;
            g_levelTime = instance.field.currentTime;
            g_levelTimeTotal = instance.field.totalTime;

            // The field is always stored as 100 cells, and arrays of any other size are replaced.
            g_level_size = (short) (10 * 10);
            if (g_level == null || g_level.length != g_level_size) {
                g_level = new byte[g_level_size];
            }
            if (g_levelState == null || g_levelState.length != g_level_size) {
                g_levelState = new byte[g_level_size];
            }

            System.out.println("clean ispy level:" + g_ispylevel.length);
            // Ispy flags are cleared here and refilled below only while g_ispy is 1.
            for (int i = 0; i < 12; i++) {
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


            // The capture counts as a success only once the grid exists.
            if ((instance.field.m_bFieldElements != null) && (instance.field.m_bFieldElements[0][0] != null)) {
                for (int i = 0; i < g_level_size; i++) {
                    // Cell i maps to row i/10 and column i%10, so i 37 is [3][7]; the state byte
                    // stores m_state plus m_artefactPart.
                    g_level[i] = instance.field.m_bFieldElements[i / 10][i % 10].m_type;
                    g_levelState[i] = (byte) (instance.field.m_bFieldElements[i / 10][i % 10].m_state + instance.field.m_bFieldElements[i / 10][i % 10].m_artefactPart);
                }
                updateSuccess = true;
            }
            // A field with no artefact parts is not saved.
            if( g_artefactParts < 1 ){
               updateSuccess = false;
            }
            
        }
        // With g_ispy 1 the save goes ahead even when the field capture failed.
        if ((instance.ispy != null) && (g_ispy == 1)) {

            System.out.println("SimpleCanvas.instance.ispy.levelComplete.length= " + instance.ispy.levelComplete.length);

            for (int i = 0; i < 12; i++) {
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
     * Only records the request; run() switches tracks on its next pass.
     */
    static void setMusic(int music, boolean force) {
        mNewMusicToPlay = music;
    }

    static boolean splashSound = false;
    static int splashSoundid = -1, splashSounddelay = -1;

    /**
     * True when no particle effect is running; on the map screen it turns true once the marker,
     * particle 0, reaches its target.
     */
    static boolean isProgressFinished(){
         return (instance.target_id > -1) ? instance.EFFECTS_TARGET_COMPLETE[0] : true;
    }

    /**
     * Advances the current entry by deltaTime ms, or, once it has run out or has no image, loads
     * the next entry of splashPrefixId's row with its text, effect images and particle start
     * values.
     */
    static void updateSplash(long deltaTime) throws MediaException {

        // Sequence 1 and the map screen request their tracks on every pass; setMusic only changes
        // the request.
        if (splashPrefixId == 1) {
            setMusic(music_menu, true);/*menu music*/
        }

        if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
            setMusic(music_map, true);/*map music*/
            // After a button tap the count runs down over four passes while the button is drawn
            // pressed, then the entry ends by pushing splashTime past its limit.
            if( selectedProgress > 0 ){
                selectedProgress--;

                if( selectedProgress <= 0 ){
                    splashInit = false;
                    splashTime = splashTimeMax + 1;
                    splashLastPress = System.currentTimeMillis();
                }
            }
        }
        if ((splash != null) && (splashTime < splashTimeMax)) {
            ///////////////
            //splashing target effects            
            if (instance.target_id > -1) {                
                // All seven particles update, except on the crystal-get splash, where only the
                // first splashEffectId+1 do; with splashEffectId 3, particles 0 to 3 update and 0
                // to 2 already sit on their targets.
                int jj = instance.partices_count;
                if (splashEffect == 5) {
                    jj = splashEffectId + 1;
                }
                for (int i = 0, j = 0; i < jj; i++) {
                    
                    // A particle waits while its first int, the start delay, is positive; j steps
                    // by 7 per particle on both paths.
                    if (instance.EFFECTS_VELOCITY[j] > 0) {
                        instance.EFFECTS_VELOCITY[j] = (int)(instance.EFFECTS_VELOCITY[j] - deltaTime);
                        j += 7;
                        continue;
                    }

                    // Position adds velocity before velocity adds acceleration times deltaTime, so
                    // a particle starting at rest speeds up toward its target. A 100-pixel gap
                    // over time 5000 gives an acceleration of 100*65536/5000 = 1310, and at 10 ms
                    // per pass the gap closes in about 33 passes.
                    instance.EFFECTS_VELOCITY[j + 1] += instance.EFFECTS_VELOCITY[j + 2];
                    instance.EFFECTS_VELOCITY[j + 2] += instance.EFFECTS_VELOCITY[j + 3] * deltaTime;

                    // The sign of the acceleration gives the direction, and the coordinate is
                    // clamped at the target instead of passing it; zero acceleration leaves it
                    // unclamped.
                    if (instance.EFFECTS_VELOCITY[j + 3] < 0) {
                        instance.EFFECTS_VELOCITY[j + 1] = (instance.EFFECTS_VELOCITY[j + 1] < (EFFECT_TARGETS[instance.target_id][(i * 2) + 1] << 16)) ? (EFFECT_TARGETS[instance.target_id][(i * 2) + 1] << 16) : instance.EFFECTS_VELOCITY[j + 1];
                    } else if (instance.EFFECTS_VELOCITY[j + 3] > 0) {
                        instance.EFFECTS_VELOCITY[j + 1] = (instance.EFFECTS_VELOCITY[j + 1] > (EFFECT_TARGETS[instance.target_id][(i * 2) + 1] << 16)) ? (EFFECT_TARGETS[instance.target_id][(i * 2) + 1] << 16) : instance.EFFECTS_VELOCITY[j + 1];
                    }

                    instance.EFFECTS_VELOCITY[j + 4] += instance.EFFECTS_VELOCITY[j + 5];
                    instance.EFFECTS_VELOCITY[j + 5] += (instance.EFFECTS_VELOCITY[j + 6] * deltaTime);

                    if (instance.EFFECTS_VELOCITY[j + 6] < 0) {
                        instance.EFFECTS_VELOCITY[j + 4] = (instance.EFFECTS_VELOCITY[j + 4] < (EFFECT_TARGETS[instance.target_id][(i * 2)] << 16)) ? (EFFECT_TARGETS[instance.target_id][(i * 2)] << 16) : instance.EFFECTS_VELOCITY[j + 4];
                    } else if (instance.EFFECTS_VELOCITY[j + 6] > 0) {
                        instance.EFFECTS_VELOCITY[j + 4] = (instance.EFFECTS_VELOCITY[j + 4] > (EFFECT_TARGETS[instance.target_id][(i * 2)] << 16)) ? (EFFECT_TARGETS[instance.target_id][(i * 2)] << 16) : instance.EFFECTS_VELOCITY[j + 4];
                    }

                    // Exact equality holds after clamping, so a particle counts as arrived once
                    // both axes were clamped or started on the target.
                    if ((instance.EFFECTS_VELOCITY[j + 4] == (EFFECT_TARGETS[instance.target_id][(i * 2)] << 16)) && (instance.EFFECTS_VELOCITY[j + 1] == (EFFECT_TARGETS[instance.target_id][(i * 2) + 1] << 16))) {
                        instance.EFFECTS_TARGET_COMPLETE[i] = true;
                    }
                    j += 7;
                }
            }
            //splashing target effects end
            ///////////////////////////////

            splashTime += deltaTime;


            // Jitter pulses come every update_effect_time_max minus update_effect_offset ms, and
            // the offset grows by half at each pulse up to the maximum. On the amulet splash, 1500
            // and 10 give gaps of 1490, 1485, 1478 ms and so on, shrinking to zero; with an offset
            // of 0 they stay at 1500.
            instance.update_effect_time += deltaTime;
            if (instance.update_effect_time > instance.update_effect_time_max - instance.update_effect_offset) {
                instance.update_effect = true;
                instance.update_effect_time -= (instance.update_effect_time_max - instance.update_effect_offset);
                instance.update_effect_offset += instance.update_effect_offset / 2;
                instance.update_effect_offset = instance.update_effect_offset < instance.update_effect_time_max ? instance.update_effect_offset : instance.update_effect_time_max;
            }

            // The scroll offset grows by the speed times the elapsed milliseconds.
            splashTextScrollOffset += (splashTextScrollSpeed * deltaTime);

            if (splashSound) {
                if (splashSounddelay < 0) {
                    playSound(splashSoundid);
                    playMusic(327680);
                    splashSound = false;
                } else {
                    splashSounddelay -= deltaTime;
                }
            }

        } else {
            try {
                System.out.println("splash init :" + splashTextIndex + " splashId=" + splashId);
                splashInit = false;
                splashTime = 0;
                // Indexing past the end of a row throws, and the catch below ends the splash by
                // clearing showSplash.
                splashTimeMax = splashDataTime[splashPrefixId][splashId];
                // A splashTextIndex of -1 means the entry has no text.
                if (splashTextIndex > -1) {
                    splashText = FontManager.getInstance(SPLASHFONT).wrapText(SPLASHFONT, ResourceManager.getStringData(instance.INTRO_TEXT[splashTextIndex][splashId], m_Texts), CANVAS_W - (g_frame[3].getWidth() << 1));
                } else {
                    splashText = null;
                }

                if (splashText != null) {
                    // 4 lines at height 16 give 80 pixels; over 10000 ms the speed is
                    // 80*65536/10000 = 524 per ms.
                    splashTextHeight = (short) ((splashText.size() + 1) * (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT)));
                    splashTextScrollSpeed = (splashTextHeight * 65536) / splashTimeMax;
                }
                splashTextScrollOffset = -(FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) << 16);

                splashEffect = splashGameIntroEffect[splashPrefixId][splashId];

                // The ispy background is chosen by splashEffectId instead of splashData, but
                // splashId still advances so the next entry is read from the tables.
                if (splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK) {
                    splash = Image.createImage("/ispy_" + splashEffectId + ".png");
                    splashId++;
                } else if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
                    splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
                } else {
                    splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
                }
                int tframe = 0;
                int type = 0, time = 5000;
                // Defaults for every entry; only the particle effects below set target_id, and
                // only the amulet effect sets a nonzero jitter offset.
                instance.partices_count = 7;
                instance.target_id = -1;
                instance.update_effect = false;
                instance.update_effect_offset = 0;
                instance.update_effect_time_max = 1500;

                currentOrder = 0;

                switch (splashEffect) {
                    case SPLASH_EFFECT_NONE:
                        break;
                    case SPLASH_EFFECT_STATIC_FADE:
                        splashEffects[0] = null;
                        splashEffects[0] = Image.createImage("/effect_" + 0 + ".png");

                        type = 0;
                        time = 5000;
                        break;
                    case SPLASH_EFFECT_CRYSTAL_LOST:
                        // Effects 2 and 3 set splashEffectId to -1 so that no particle starts on
                        // its target, then load one image per particle; particles are released
                        // 2000 and 1500 ms apart respectively.
                        splashEffectId = -1;
                        for (int i = 0; i < splashEffects.length; i++) {
                            instance.EFFECTS_TARGET_COMPLETE[i] = (i <= splashEffectId);
                            splashEffects[i] = null;
                            splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
                        }
                        instance.target_id = 0;
                        tframe = 2000;
                        currentOrder = 1;
                        type = 1;
                        time = 5000;
                        break;
                    case SPLASH_EFFECT_CRYSTAL_LOCATIONS:
                        splashEffectId = -1;
                        for (int i = 0; i < splashEffects.length; i++) {
                            instance.EFFECTS_TARGET_COMPLETE[i] = (i <= splashEffectId);
                            splashEffects[i] = null;
                            splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
                        }
                        instance.target_id = 1;
                        tframe = 1500;
                        type = 1;
                        time = 5000;
                        break;
                    case SPLASH_EFFECT_GET_AMULET:
                        splashEffects[0] = Image.createImage("/effect_" + (0 + 1) + ".png");
                        instance.update_effect_offset = 10;
                        type = 0;
                        time = 5000;

                        break;
                    case SPLASH_EFFECT_CRYSTAL_GET:
                        // Particles below splashEffectId start on their targets, and particle
                        // splashEffectId flies in after (splashEffectId+1)*250 ms, 1000 ms for id
                        // 3.
                        for (int i = 0; i < splashEffects.length; i++) {
                            instance.EFFECTS_TARGET_COMPLETE[i] = (i < splashEffectId);
                            splashEffects[i] = null;
                            splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
                        }
                        instance.target_id = 2;
                        tframe = 250;
                        splashSound = true;
                        splashSoundid = 9;
                        splashSounddelay = 250;

                        type = 1;
                        time = 5000;
                        break;
                    case SPLASH_EFFECT_SHOW_CRYSTAL:
                        splashEffects[0] = null;
                        splashEffects[0] = Image.createImage("/effect_" + (splashEffectId + 2) + ".png");

                        splashSound = true;
                        splashSoundid = 458754;
                        splashSounddelay = 0;

                        type = 0;
                        time = 5000;
                        break;
                    case SPLASH_EFFECT_AMULET:
                        splashEffects[0] = Image.createImage("/altar_amulet.png");

                        type = 0;
                        time = 5000;
                        break;
                    case SPLASH_EFFECT_SHOW_ISPY_BACK:
                    case SPLASH_EFFECT_NO_FRAME:
                        break;
                    case SPLASH_EFFECT_SHOW_PROGRESS:
                        // Map screen: image 0 is the marker and the only particle that moves,
                        // since particles 1 to 6 start flagged as arrived.
                        byte location = 0;
                        splashEffects[0] = null;
                        splashEffects[0] = Image.createImage("/effect_" + (11) + ".png");
                        splashEffects[1] = null;
                        splashEffects[1] = Image.createImage("/neffect_9.png");
                        splashEffects[2] = null;
                        splashEffects[2] = Image.createImage("/neffect_10.png");

                        splashEffects[3] = null;
                        splashEffects[4] = null;
                        splashEffects[5] = null;
                        splashEffects[6] = null;
                        instance.EFFECTS_TARGET_COMPLETE[0] = false;
                        for (int i = 0; i < (instance.partices_count - 1); i++) {
                            instance.EFFECTS_TARGET_COMPLETE[i + 1] = true;
                        }

                        type = 1;
                        instance.target_id = 3;
                        tframe = 250;
                        time = 10000;
                        selectedProgress = 0;

                        instance.partices_count = 7;

                        // move the marker from the previous location to the current one
                        location = (byte) (g_location > 0 ? (g_location - 1) : (g_cycle > 0 ? (instance.MAP_LEVELS.length - 1) : 0));
                        // For g_location 0 on a later cycle the marker starts at the last map
                        // level, index 58; on the first cycle it starts where it ends. Coordinates
                        // come unscaled from MAP_LEVELS.
                        EFFECT[instance.target_id][0] = instance.MAP_LEVELS[location][1];
                        EFFECT[instance.target_id][1] = instance.MAP_LEVELS[location][2];

                        EFFECT_TARGETS[instance.target_id][0] = instance.MAP_LEVELS[g_location][1];
                        EFFECT_TARGETS[instance.target_id][1] = instance.MAP_LEVELS[g_location][2];

                        // The picture comes from Shrine.loadTopImage for shrine number plus one,
                        // and map_top tiles the space above it.
                        splash = Shrine.loadTopImage(instance.field.getShrineNum() + 1);
                        mapImage = Image.createImage("/map_top.png");
                        splashSound = true;
                        splashSoundid = newLocation ? 458753 : 458752;
                        splashSounddelay = 250;
                        break;
                }
                // Start delays are (i+1)*tframe. Arrived particles sit on the target with zero
                // acceleration; the rest start at EFFECT with zero velocity and an acceleration of
                // (target-start)*65536/time on each axis.
                if (type != 0) {
                    for (int i = 0, j = 0; i < instance.partices_count; i++) {
                        instance.EFFECTS_VELOCITY[j++] = ((i + 1) * tframe);
                        instance.EFFECTS_VELOCITY[j++] = instance.EFFECTS_TARGET_COMPLETE[i] ? EFFECT_TARGETS[instance.target_id][(i * 2) + 1] << 16 : EFFECT[instance.target_id][(i * 2) + 1] << 16;
                        instance.EFFECTS_VELOCITY[j++] = 0;
                        instance.EFFECTS_VELOCITY[j++] = (int) (instance.EFFECTS_TARGET_COMPLETE[i] ? 0 : (((EFFECT_TARGETS[instance.target_id][(i * 2) + 1] - EFFECT[instance.target_id][(i * 2) + 1]) * 65536) / time));
                        instance.EFFECTS_VELOCITY[j++] = instance.EFFECTS_TARGET_COMPLETE[i] ? EFFECT_TARGETS[instance.target_id][(i * 2)] << 16 : EFFECT[instance.target_id][(i * 2)] << 16;
                        instance.EFFECTS_VELOCITY[j++] = 0;
                        instance.EFFECTS_VELOCITY[j++] = (int) (instance.EFFECTS_TARGET_COMPLETE[i] ? 0 : (((EFFECT_TARGETS[instance.target_id][(i * 2)] - EFFECT[instance.target_id][(i * 2)]) * 65536) / time));
                    }
                }

                splashInit = true;
            } catch (Exception e) {
                // Any failure, running off the end of the sequence included, ends the splash;
                // splashInit false keeps drawSplash from drawing a half-loaded entry.
                showSplash = false;
                splashInit = false;
                mapImage = null;
            }
            splashTime = 0;
        }
    }


    int error_offset;

    /**
     * Guards paint against re-entry and lets run() skip repaint requests while a frame is being
     * drawn.
     */
    static boolean paint = false;

    /**
     * Repaints the canvas
     * @param g The graphics to draw to
     */
    protected void paint(Graphics g) {
        
        
        if (paint) {
            return;
        }
        paint = true;



        // The buffer is created on the first paint, with width CANVAS_W and the height read at
        // construction.
        if (backbuffer == null) {
            backbuffer = Image.createImage(CANVAS_W, AppHeight);
            graphics = backbuffer.getGraphics();
        }
        try {
            // One base layer is drawn: loading takes precedence over the splash, and the splash
            // over the current state; the demo state uses the shrine screen.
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
                }
            }
            // The frame and any hint are drawn over whichever base layer was chosen.
            if (g_drawFrame) {
                drawFrame(graphics, TOP_FRAME_HEIGHT);
            }

            if (showHint) {

                drawHint(graphics);
            }
        } catch (Exception e) {
            // The error text keeps step and the exception, and the buffer is still copied to the
            // screen below.
            error = "pn " + step + e.toString();
        }
        if (backbuffer != null) {
            g.drawImage(backbuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        paint = false;
    }
    /**
     * Holds the graphics backbuffer
     */
    Image backbuffer = null;
    /**
     * Holds the backbuffer graphics outside of paint calls
     */
    Graphics graphics = null;
    /**
     * Holds info about the last error
     */
    String error = "";
    String step = "";

    /**
     * Reports the hide flag that showNotify and hideNotify maintain; run() skips updates while it
     * is false.
     */
    public boolean isShown() {
        return !hide;
    }

    public void showNotify() {
        System.out.println("+++++++++showNotify()");
        hide = false;
    }

    /**
     * pauseApp runs before hide is set.
     */
    public void hideNotify() {
        System.out.println("+++++++++hideNotify()");
        pauseApp();
        hide = true;
    }

    // Save all current game data and change state to honour Pause key
    protected void keyPressed(int KeyCode) {
        // Key -11 saves and pauses during play and calls menu.back() in the menu; -6, the
        // SOFTKEY_LEFT value, saves and pauses during play and calls menu.menu() in the menu.
        // Other keys are ignored here.
        if (KeyCode == -11) {
            if (currentState == STATE_GAME) {
                updateData(true);
                pauseApp();
            } else if (currentState == STATE_MENU) {
                menu.back();
            }
        }
        if (KeyCode == -6) {
            if (currentState == STATE_GAME) {
                updateData(true);
                pauseApp();
            } else if (currentState == STATE_MENU) {
                menu.menu();
            }
        }
    }

    /**
     * Stops all sound and clears the music request. The pause only holds during field state 4 or
     * on the ispy screen, where the screen is kept in previousState and menu state 9 is shown
     * unless a splash is up; elsewhere paused returns to its value before the call.
     */
    public void pauseApp() {
        boolean pausePrevState = paused;
        paused = true;
        mNewMusicToPlay = -1;
        stopAll();

        menu.startMusic = false;
        splashSound = true;

        if (((currentState == STATE_GAME) && (field.m_CurrentState == 4)) || (currentState == STATE_ISPY)) {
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
            paused = pausePrevState;
        }
    }

    public void startApp() {
    }

    /**
     * Thread to handle our game logic and tell the graphics to render
     */
    public void run() {
        // Main game thread, handles updating and rendering things
        boolean skipUpdate = false;
        // timeStamp marks the end of the previous pass, so each update receives the milliseconds
        // since then, about 10 plus the pass's own work.
        long timeStamp = System.currentTimeMillis();
        while (work) {
            try {
                Thread.sleep(10);


                // The hint scrolls by the time since the last pass times its speed, before
                // timeStamp is reset below.
                if( showHint ){
                    splashTextScrollOffset += ((System.currentTimeMillis() - timeStamp)*splashTextScrollSpeed);
                }

                // A pending update_timer, a hint or a hidden canvas resets timeStamp, so the delta
                // passed on is near zero; update_timer and hiding also skip the update, while a
                // hint keeps the previous skip decision.
                if (!update_timer && !showHint && isShown()) {
                    skipUpdate = false;
                } else {
                    timeStamp = System.currentTimeMillis();
                    update_timer = false;
                    if (!showHint) {
                        skipUpdate = true;
                    }
                }
                // The splash takes the place of the state update; the menu, field, ispy and shrine
                // screens each get the same delta.
                if (showSplash && !skipUpdate) {
                    updateSplash(System.currentTimeMillis() - timeStamp);
                } else if (!skipUpdate) {
                    switch (currentState) {
                        case STATE_MENU:
                            menu.update(System.currentTimeMillis() - timeStamp);
                            break;
                        case STATE_GAME:
                            setMusic(music_game, true);/*game music*/
                            field.update(System.currentTimeMillis() - timeStamp);
                            break;
                        case STATE_ISPY:
                            ispy.update(System.currentTimeMillis() - timeStamp);
                            break;
                        case STATE_SHRINE:
                            setMusic(music_map, true);/*map  music*/
                            shrine.update(System.currentTimeMillis() - timeStamp);
                            break;
                    }
                }

                // While hidden or paused, the music request is cleared on every pass.
                if (hide || midlet_pause || paused) {
                    mNewMusicToPlay = -1;
                    stopAll();
                }

                // A changed request stops everything once before switching.
                if (mMusicToPlay != mNewMusicToPlay) {

                    stopAll();


                    mMusicToPlay = mNewMusicToPlay;
                }

                // The current track is started again whenever it is not playing and the sound
                // setting is nonzero, so music repeats after it ends.
                if (mMusicToPlay > -1 && !paused && !hide && !midlet_pause) {
                    if ((instance.menu.menuLayouts[4][0][1] != 0) && (!Boxal.isPlaying(gSounds[mMusicToPlay]))) {
                        System.out.println("start music play!!");
                        stopAll();
                        if (!paused){
                             Boxal.play(gSounds[mMusicToPlay], 1);
                        }
                    }
                }

                timeStamp = System.currentTimeMillis();
                // The loop ends once the menu enters state -1.
                work = menu.m_bCurrentState != -1;
            } catch (Exception e) {
                error = "up " + step + e.toString();
                ErrorReporter.report(e);
                // Clearing paint after a failure lets the repaint requests below resume.
                paint = false;
            }
            // repaint is requested only after the constructor has finished and while no paint is
            // in progress.
            if (init && work && !paint) {
                repaint();
            }
        }//while (work)
    }

    /**
     * Switches to menu state 10 only from the field or ispy screen, keeping that screen in
     * previousState.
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

    static boolean work = true;

    public void destroyApp(boolean unconditional) {
        hide = true;
        midlet_instance.notifyDestroyed();
    }

    /**
     * Centres the box on the screen, draws the frame, then draws the text clipped half a cell
     * inside the border; lines are one and a half font heights apart, as initHint measured them.
     */
    void drawHint(Graphics g) {

        short yoffset = (short) (AppHeight - hintHeight >> 1);
        short xoffset = (short) (CANVAS_W - hintWidth >> 1);
        short internalWidth = (short) (hintWidth - (elementWidth[currentHintFrame] << 1));
        short internalHeight = (short) (hintHeight - (elementHeight[currentHintFrame] << 1));

        drawHintFrame(g, (short) (hintWidth), (short) (hintHeight));

        if (splashText != null) {
            g.setClip(xoffset + (elementWidth[currentHintFrame] >> 1), (elementHeight[currentHintFrame] >> 1) + yoffset, (hintWidth - elementWidth[currentHintFrame]), (hintHeight - elementHeight[currentHintFrame]));

            // Scrolling is needed only when the text exceeded the 80 percent cap; otherwise the
            // block is centred, its first line two font heights below the box top plus half the
            // spare height.
            boolean scroll = (hintTextHeight > hintHeight ? true : false);
            int hPos = scroll ? (hintHeight + yoffset - (elementHeight[currentHintFrame] >> 1) - (splashTextScrollOffset >> 16)) : (yoffset + (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) << 1) + ((hintHeight - hintTextHeight) >> 1));


            for (int i = 0; i < splashText.size(); i++) {
                FontManager.getInstance(SPLASHFONT).drawString(g, 0, (String) splashText.elementAt(i), LOADING_TEXT_X, hPos, Graphics.HCENTER | Graphics.BOTTOM);
                hPos = hPos + FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) + (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) >> 1);
            }

            // Once the offset passes splashTextHeight it wraps back to one font height below zero,
            // so the text loops.
            if (splashTextScrollOffset >> 16 > splashTextHeight) {
                splashTextScrollOffset = -(FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) << 16);
            }
        }
        g.setClip(0, 0, CANVAS_W, AppHeight);
    }

    /**
     * Nine-slice drawing: the middle cell fills the inside, edge cells repeat along the sides
     * inside clips, and the four corners go on last with the full clip. The parameters hide the
     * static fields of the same names. With 30-pixel cells, a 300-pixel width leaves 240 inner
     * pixels, eight middle columns.
     */
    void drawHintFrame(Graphics g, short hintWidth, short hintHeight) {
        short yoffset = (short) (AppHeight - hintHeight >> 1);
        short xoffset = (short) (CANVAS_W - hintWidth >> 1);
        short internalWidth = (short) (hintWidth - (elementWidth[currentHintFrame] << 1));
        short internalHeight = (short) (hintHeight - (elementHeight[currentHintFrame] << 1));

        // The clip keeps the top and bottom edge tiles between the corners and cuts the last tile
        // if it runs over.
        g.setClip(elementWidth[currentHintFrame] + xoffset, yoffset, internalWidth, hintHeight);



        for (int i = 0; i < internalWidth; i += elementWidth[currentHintFrame]) {
            for (int j = 0; j < internalHeight; j += elementHeight[currentHintFrame]) {

                g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, elementWidth[currentHintFrame] + xoffset + i, elementHeight[currentHintFrame] + yoffset + j, Graphics.TOP | Graphics.LEFT);

            }
            g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, elementWidth[currentHintFrame] + xoffset + i, yoffset, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame] << 1, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, elementWidth[currentHintFrame] + xoffset + i, yoffset + hintHeight, Graphics.BOTTOM | Graphics.LEFT);

        }

        // The clip keeps the side tiles between the corner rows.
        g.setClip(xoffset, elementHeight[currentHintFrame] + yoffset, hintWidth, internalHeight);

        for (int i = 0; i < internalHeight; i += elementHeight[currentHintFrame]) {
            g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, xoffset, elementHeight[currentHintFrame] + yoffset + i, Graphics.TOP | Graphics.LEFT);
            g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1, elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, xoffset + hintWidth, elementHeight[currentHintFrame] + yoffset + i, Graphics.TOP | Graphics.RIGHT);
        }

        g.setClip(0, 0, CANVAS_W, AppHeight);

        g.drawRegion(hintBorder[currentHintFrame], 0, 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, xoffset, yoffset, Graphics.TOP | Graphics.LEFT);
        g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1, 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, xoffset + hintWidth, yoffset, Graphics.TOP | Graphics.RIGHT);
        g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame] << 1, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, xoffset, yoffset + hintHeight, Graphics.BOTTOM | Graphics.LEFT);
        g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] << 1, elementHeight[currentHintFrame] << 1, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, xoffset + hintWidth, yoffset + hintHeight, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /**
     * touchY keeps the last y so the next drag step can be measured from it.
     */
    public void pointerDragged(int x, int y) {
        dragSpeedY = y - touchY;
        touchY = y;
    }

    /**
     * Releases reach only the game field, and none during a splash or loading.
     */
    public void pointerReleased(int x, int y) {
        touchY = y;
        if (showSplash || loadingProcess) {
            return;
        }

        switch (currentState) {
            case STATE_GAME:
                field.touchReleaseEvent(x, y);
                break;
        }
    }

    /**
     * Taps go first to an open hint, then to the splash, then to the current screen; a splash or
     * loading screen consumes every tap.
     */
    public void pointerPressed(int x, int y) {
        dragSpeedY = 0.0f;
        touchY = y;
        
        // A hint closes only after it has been visible for 500 ms, and never while the menu is in
        // state 15 or 16. A closing tap is consumed and goes no further, its release neither.
        if (showHint && ((System.currentTimeMillis() - hintTime) > 500) && (menu.m_bCurrentState != 15) && (menu.m_bCurrentState != 16)) {
            showHint = false;
            field.lastTouchX = -1;
            return;
        }

        if (showSplash) {

            // Sequence 0 cannot be skipped, and taps within 1000 ms of the last accepted one are
            // ignored. Other splash entries end at once; the map screen reacts only to its button,
            // and only once the marker has arrived.
            if (splashPrefixId > 0 && ((System.currentTimeMillis() - splashLastPress) > 1000)) {
                if (SPLASH_EFFECT_SHOW_PROGRESS != splashEffect) {
                    splashInit = false;
                    splashTime = splashTimeMax + 1;
                    splashLastPress = System.currentTimeMillis();
                } else {
                    if( x > 213  && x < 1066 && y > PROGRESS_OFFSET && y < PROGRESS_OFFSET + SimpleMidlet.BUTTON_HEIGHT ){
                         if( isProgressFinished() ){
                            selectedProgress = 4;
                       }                           
                    }                           
                }
            }
            return;
        }
        if (loadingProcess) {
            return;
        }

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
