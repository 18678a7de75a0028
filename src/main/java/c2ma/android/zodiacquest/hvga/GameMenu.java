/*
 * Runs the game's menu screens as a state machine in which m_bCurrentState selects both the
 * drawing branch in draw and a row of the menuLayouts and menuTextId tables. Each row item is
 * either a plain button or a trigger that cycles through values. The host calls update each tick
 * for music, splash and loading transitions and deferred performMG requests, and calls draw each
 * frame. After painting, draw also replays pending soft-key presses and runs processSelectedItem
 * for touches that touchEvent recorded. Key, touch, back and menu input all end in processAction
 * or processTrigger, which change state and write settings and game fields on SimpleCanvas. Most
 * paths that hand control to the game set MENU_STATE_LOAD_MENU, so the next update rebuilds
 * resources with createMenu before the main menu shows again.
 */
package c2ma.android.zodiacquest.hvga;

import errorreport.ErrorReporter;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Layout, focus and scroll state live in instance fields, while the logo and tile images are
 * static so the static drawing helpers can reach them.
 */
public class GameMenu {
    /**
     * State codes: each non-negative value is also a row index into menuLayouts and menuTextId, so
     * the order of those rows must match these numbers. MENU_STATE_EXIT_GAME (-1) has no row and
     * is only used by processAction just before the midlet is destroyed.
     */
    final byte MENU_STATE_EXIT_GAME = -1;
    final byte MENU_STATE_SPLASH = 0;
    final byte MENU_STATE_LANGUAGE_SELECT = 1;
    final byte MENU_STATE_SOUND_REQUEST = 2;
    final byte MENU_STATE_MAIN_MENU = 3;
    final byte MENU_STATE_MAIN_MENU_OPTION = 4;
    final byte MENU_STATE_MAIN_MENU_HELP = 5;
    final byte MENU_STATE_MAIN_MENU_EXIT = 6;
    final byte MENU_STATE_MAIN_MENU_START_CONTINUE = 7;
    final byte MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM = 8;
    final byte MENU_STATE_MAIN_MENU_PAUSE = 9;
    final byte MENU_STATE_MAIN_MENU_STATS = 10;
    final byte MENU_STATE_MAIN_MENU_ABOUT = 11;
    final byte MENU_STATE_MAIN_MENU_NEW_SETTINGS = 12;
    final byte MENU_STATE_LOAD_GAME = 13;
    final byte MENU_STATE_LOAD_MENU = 14;
    static final byte MENU_STATE_DEMO = 15;
    static final byte MENU_STATE_DEMO_BUY_LATER = 16;
    /**
     * Fixed y positions in the 480-high layout; unlike the menuLayouts y values and the STATS_*
     * fields, these are not rescaled to AppHeight.
     */
    final short LANGUAGE_TEXT_Y = 200;
    final short SOUND_TEXT_Y = 200;
    final short STATS_HEADER_TEXT_Y = 5;
    final short HELP_HEADER_TEXT_Y = 10;
    final short CONTINUE_TEXT_Y = 50;
    /**
     * Shared between the pause and exit screens: restartRequest makes MENU_STATE_MAIN_MENU_EXIT
     * act as a restart confirmation instead of a quit prompt, and noLives makes the confirmed
     * restart reset the whole run instead of taking one life.
     */
    static boolean restartRequest = false;
    static boolean noLives = false;
    /**
     * Released by releaseMenu and reloaded unconditionally by createMenu on every rebuild, unlike
     * the other images, which createMenu loads only while they are null.
     */
    static Image m_LogoImage = null;
    /**
     * Slot 0 is the tile drawMenu repeats over the menu area, slot 1 the strip drawn across its
     * top row; nothing here releases them once created.
     */
    static Image[] m_TilesImage = new Image[2];
    // each item: trigger type, current value, value count, x, y, width, height
    int[][][] menuLayouts = new int[][][]{{{0, 0, 0, 0, 0, 320, 480}},
            {{0, 0, 0, 33, 60, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 33, 120, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 33, 180, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 33, 240, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 33, 300, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 33, 360, 253, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 86, 240 - SimpleMidlet.BUTTON_HEIGHT - 7, 146, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 86, 247, 146, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 6, 13, 480 - (SimpleMidlet.BUTTON_HEIGHT + 15) * 3, 294, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 6, 13, 480 - (SimpleMidlet.BUTTON_HEIGHT + 15) * 2, 294, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 6, 13, 480 - SimpleMidlet.BUTTON_HEIGHT - 15, 294, SimpleMidlet.BUTTON_HEIGHT}},
            {{2, 0, (short) SimpleCanvas.g_soundtypes.length, 13, 120, 294, SimpleMidlet.BUTTON_HEIGHT},
            {2, 0, 2, 13, 270, 294, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 160, 480 - SimpleMidlet.BUTTON_HEIGHT, 146, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 160, 480 - SimpleMidlet.BUTTON_HEIGHT, 146, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 13, 480 - SimpleMidlet.BUTTON_HEIGHT - 10, 146, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 160, 480 - SimpleMidlet.BUTTON_HEIGHT - 10, 146, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 33, 324, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 33, 394, 253, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 86, 324, 146, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 86, 394, 146, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 33, 102, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 33, 174, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 33, 244, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 33, 313, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 33, 384, 253, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 13, 480 - SimpleMidlet.BUTTON_HEIGHT, 146, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 160, 480 - SimpleMidlet.BUTTON_HEIGHT, 146, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 33, 102, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 33, 174, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 33, 244, 253, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 160, 480 - SimpleMidlet.BUTTON_HEIGHT, 146, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 160, 480 - SimpleMidlet.BUTTON_HEIGHT - 10, 146, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 160, 480 - SimpleMidlet.BUTTON_HEIGHT - 10, 146, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 86, 390, 146, SimpleMidlet.BUTTON_HEIGHT},
            {0, 0, 0, 86, SimpleMidlet.BUTTON_HEIGHT * 15 / 10 + 390, 146, SimpleMidlet.BUTTON_HEIGHT}},
            {{0, 0, 0, 86, 480 - SimpleMidlet.BUTTON_HEIGHT - 10, 146, SimpleMidlet.BUTTON_HEIGHT}}};
    /**
     * Text IDs per [state][item][current value]: item i is labelled
     * menuTextId[state][i][menuLayouts[state][i][1]], so a trigger needs one ID for each value it
     * can take. The third main-menu button reads 201 instead of 169 in the demo build, and
     * processTrigger steps past any value whose ID is 169 while SimpleCanvas.mg_menu is false.
     */
    int[][][] menuTextId = new int[][][]{{{}}, {{0}, {1}, {2}, {3}, {4}, {5}, {161}}, {{141}, {142}},
            {{162, 165, 151, 186, 169, 166}, {165}, {SimpleMidlet.gDemoVersion ? 201 : 169}},
            {{148, 145, 146}, {148, 147}, {160}}, {{160}}, {{141}, {142}}, {{168}, {167}, {168, 167}, {161}, {160}},
            {{161}, {160}}, {{163}, {164}, {151}, {165}, {171}}, {{161}}, {{160}}, {{165}, {151}, {186}, {160}},
            {{160}}, {{160}}, {{141}, {142}}, {{161}}};
    /**
     * Vertical scroll of the help and about text in pixels: 0 is the top position, and the value
     * only goes negative as the text moves up. It is reset whenever help or about is entered.
     */
    int scrollHelpY = 0;
    /**
     * Baselines for the option screen labels drawn by draw.
     */
    short OPTION_TEXT1_Y = 112;
    short OPTION_TEXT2_Y = 262;
    short OPTION_TEXT3_Y = 410;
    /**
     * Side margin of the help text and the gap below its header; drawHelpText reassigns both on
     * every call, so only the values set there matter.
     */
    short HELP_TEXT_GAP = 10;
    short HELP_TEXT_Y = 100;
    /**
     * Item hit by the last touch, or -1 when no touch is pending; draw highlights it and
     * processSelectedItem fires it once selectedLayoutItemCounter runs out.
     */
    byte selectedLayoutItem = -1;
    /**
     * Frames left before a touched item fires. touchEvent sets 3 and processSelectedItem tests
     * with a post-decrement (3, 2, 1, 0), so the action runs on the fourth draw after the touch.
     */
    byte selectedLayoutItemCounter;
    /**
     * Touch x is kept so processSelectedItem can tell whether a trigger was hit on its left
     * quarter, its right quarter or its middle.
     */
    int selectedLayoutItemX;
    /**
     * Focused item index within the current state's menuLayouts row; key handlers move it and
     * processAction reads it. State changes set it to an index valid for the new row, because rows
     * differ in length.
     */
    byte menuLayoutItem = 0;
    /**
     * Gate for draw. It is cleared when control passes to the game or to loading, so the menu
     * stops painting and firing touches, and set again by update after createMenu finishes.
     */
    boolean redraw;
    /**
     * Current menu state, one of the MENU_STATE_* codes. It indexes menuLayouts and menuTextId
     * directly, so any value draw or input sees must have a row in both.
     */
    byte m_bCurrentState;
    /**
     * False until the splash has been started, so MENU_STATE_SPLASH spends one update starting the
     * splash and a later update loading the menu.
     */
    boolean showIntro;
    /**
     * Points at SimpleCanvas.m_Back[0] while the menu is built; releaseMenu drops the reference.
     */
    Image m_BackgroundImage;
    /**
     * Request for SimpleCanvas.midlet_instance.performMG(), set by processAction and consumed at
     * the end of the next update call.
     */
    boolean performRequest;
    
    /**
     * Snapshots of language, sound type and hint setting, taken when the options screen opens from
     * the settings or pause menu.
     */
    byte tempLangpack;
    byte tempSoundType;
    boolean tempShowHint;
    
    /**
     * Statistic row baselines designed for a 640-high screen; draw rescales them once to
     * AppHeight, for example 185 * 480 / 640 = 138.
     */
    short STATS_TEXT1_Y = 185;
    short STATS_TEXT2_Y = 275;
    short STATS_TEXT3_Y = 365;
    short STATS_TEXT4_Y = 455;
    
    /**
     * Statistics frame size and spacing, rescaled once in draw: the width by 320/360 (340 becomes
     * 302) and the other values by AppHeight/640.
     */
    short STATISTIC_HEIGHT = 380;
    short STATISTIC_WIDTH = 340;
    short STATISTIC_OFFSET = 180;
    
    /**
     * Side margin that centres 90% of the frame width on the 320-wide screen: initially (320 -
     * 306) >> 1 = 7, and 24 after draw shrinks the width to 302.
     */
    short STATISTIC_GAP = (short)((320 - (STATISTIC_WIDTH*9/10))>>1);
    short STATISTIC_LINE_GAP = 200;
    
    /**
     * Loaded by createMenu; one twelfth of its width is the cell width that offsets the statistics
     * text from the frame edge.
     */
    Image m_StatisticsImage = null;
    byte m_StatisticsImageW;
    byte m_StatisticsImageH;
    
    /**
     * Set once the statistics sizes have been rescaled, so later draws do not shrink them again.
     */
    boolean resize_stats = false;
    boolean resize_options = false;
    
    /**
     * Does nothing; resources are loaded by createMenu when update reaches the splash or load
     * state.
     */
    public GameMenu() {
    }

	/**
	 * Set after createMenu has scaled every layout y by AppHeight / 480; without it each menu
	 * rebuild would scale the coordinates again.
	 */
	boolean resize = false;
	
    /**
     * True once the menu music has been started. update starts the music when this is false and
     * play is not paused. processTrigger sets it to SimpleCanvas.paused, so a sound-type change
     * restarts the music only outside pause.
     */
    boolean startMusic = false;

    /**
     * Scales the layouts once, then loads each shared resource that is still null, calling
     * SimpleCanvas.loadingUpdate after every step to advance the loading bar. A failure is
     * reported and skips the rest of that try block, so later images may stay null.
     */
    void createMenu() {
		SimpleCanvas.loadingUpdate();
		
		if (!resize) {
			for (int i = 0; i < menuLayouts.length; i++) {
				for (int j = 0; j< menuLayouts[i].length; j++) {
					// Only y (index 4) is scaled, while x and widths stay in 320-wide units; for
					// example, y 240 on a 640-high screen becomes 240 * 640 / 480 = 320.
					menuLayouts[i][j][4] = menuLayouts[i][j][4] * SimpleCanvas.AppHeight / 480;
				}
			}
			resize = true;
		}
        try {
            SimpleCanvas.midlet_instance.updateMGState();
            SimpleCanvas.loadingUpdate();

            // The text pack is loaded here only if none is present; update and the language screen
            // load it themselves.
            if (SimpleCanvas.m_Texts == null) {
                SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
            }
            SimpleCanvas.loadingUpdate();

            if (SimpleCanvas.m_ButtonArrowImage == null) {
                SimpleCanvas.m_ButtonArrowImage = Image.createImage("/arrows.png");
                // arrows.png is read as a 2x2 grid, with left and right arrows side by side,
                // normal on the top row and selected on the bottom, so each cell is half the
                // image's width and height.
                SimpleCanvas.m_ButtonArrowWidth = (short) (SimpleCanvas.m_ButtonArrowImage.getWidth() >> 1);
                SimpleCanvas.m_ButtonArrowHeight = (short) (SimpleCanvas.m_ButtonArrowImage.getHeight() >> 1);
            }

            SimpleCanvas.loadingUpdate();

            if (SimpleCanvas.m_HeaderImage == null) {
                SimpleCanvas.m_HeaderImage = Image.createImage("/header.png");
                // header.png is read as three equal slices side by side (left cap, repeated
                // middle, right cap), the strip layout drawButton expects.
                SimpleCanvas.m_HeaderElementWidth = (short) (SimpleCanvas.m_HeaderImage.getWidth() / 3);
                SimpleCanvas.m_HeaderElementHeight = (short) (SimpleCanvas.m_HeaderImage.getHeight());
            }
            SimpleCanvas.loadingUpdate();

            if (m_StatisticsImage == null) {
                m_StatisticsImage = Image.createImage("/table.png");
                // The statistics image is treated as twelve cells across; one cell's width sets
                // the inset of the statistics labels and values.
                m_StatisticsImageW = (byte) (m_StatisticsImage.getWidth() / 12);
                m_StatisticsImageH = (byte) m_StatisticsImage.getHeight();
            }
            SimpleCanvas.loadingUpdate();

            if (m_TilesImage[0] == null) {
                m_TilesImage[0] = Image.createImage("/menu_tile_1.png");
            }
            SimpleCanvas.loadingUpdate();

            if (m_TilesImage[1] == null) {
                m_TilesImage[1] = Image.createImage("/menu_tile_2.png");
            }
            SimpleCanvas.loadingUpdate();

            m_BackgroundImage = SimpleCanvas.m_Back[0];
            SimpleCanvas.loadingUpdate();

            // Reloaded on every call because releaseMenu discards it.
            m_LogoImage = Image.createImage("/main_menu_logo.png");
            SimpleCanvas.loadingUpdate();
        } catch (Exception e) {
            ErrorReporter.report(e);
        }

        // Syncs the options screen's sound trigger with the active sound type, so that screen
        // opens on the current value.
        menuLayouts[4][0][1] = SimpleCanvas.g_soundtype;

        SimpleCanvas.loadingUpdate();

        try {
            // Fonts and the media pass run only while SimpleMidlet.loadmedia is false, and the
            // flag is set once they are done.
            if(!SimpleMidlet.loadmedia) {
                ResourceManager.setResourcePackagePrefix("font");
                // Font 0 is not created here. Fonts 1 to FONT_NUMBER-1 are built from the image
                // and binary pair at FONT_DESCRIPTIOR indices i*2 and i*2+1.
                for (int i = 1; i < SimpleCanvas.FONT_NUMBER; i++) {
                    FontManager.getInstance(SimpleCanvas.FONT_NUMBER).createFont(i, ResourceManager.getImageData(SimpleCanvas.FONT_DESCRIPTIOR[i * 2]), ResourceManager.getBinaryData(SimpleCanvas.FONT_DESCRIPTIOR[i * 2 + 1]), SimpleCanvas.FONT_OVERLAY[1], SimpleCanvas.FONT_HEIGHT[1]);
                }
                SimpleCanvas.loadingUpdate();
                ResourceManager.setResourcePackagePrefix("sound");

                byte num = 0;
                // The loop that follows loads nothing; it only spaces out progress steps, calling
                // loadingUpdate whenever num passes mod. With a cache size of 9, mod is 4 and the
                // update lands on the sixth pass.
                byte mod = (byte) (SimpleMidlet.MEDIA_CACHE_SIZE / 3 + 1);

                for (int i = 0; i < SimpleMidlet.MEDIA_CACHE_SIZE; i++, num = (byte) num) {
                    if (num > mod || i == SimpleMidlet.MEDIA_CACHE_SIZE) {
                        num = 0;
                        SimpleCanvas.loadingUpdate();
                    } else {
                        num++;
                    }
                }
                SimpleMidlet.loadmedia = true;
                SimpleCanvas.loadingUpdate();
            } else {
                // Four steps without loading; with no failures, this path makes fifteen
                // loadingUpdate calls in createMenu, matching the 15 that update passes to
                // initLoading.
                SimpleCanvas.loadingUpdate();
                SimpleCanvas.loadingUpdate();
                SimpleCanvas.loadingUpdate();
                SimpleCanvas.loadingUpdate();
            }
        } catch (Exception e) {
        }
        // Cleared so update starts the menu music again after a rebuild.
        startMusic = false;
    }

    /**
     * Paints the current state only while redraw is set, then draws the state's items from the
     * layout table and the top frame. Afterwards it replays a pending soft-key action and a
     * pending touch. Input side effects therefore happen on the paint path, so a state whose
     * redraw is false neither paints nor fires touches.
     */
    void draw(Graphics g) {
        if (!redraw) {
            return;
        }

        MAIN_MENU_OFFSET = (short) SimpleCanvas.AppHeight;

        switch (m_bCurrentState) {
            case MENU_STATE_LANGUAGE_SELECT:
                fillBackground(g, (byte) 0);
                break;
            case MENU_STATE_SOUND_REQUEST:
                fillBackground(g, (byte) 0);
                drawText(g, 160, SOUND_TEXT_Y, 140, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 256, FontManager.instance.getFontHeight(1) >> 1);
                break;
            case MENU_STATE_MAIN_MENU:
                // Centres the background vertically; for example, a 400-high image on a 480 screen
                // is drawn at y 40.
                int offsetY = (SimpleCanvas.AppHeight - m_BackgroundImage.getHeight()) >> 1;
                g.drawImage(m_BackgroundImage, 0, offsetY, 0);
                // The logo is centred horizontally on the 320-wide screen, and its y is a quarter
                // of the background offset plus its own height.
                g.drawImage(m_LogoImage, 160 - m_LogoImage.getWidth() / 2, (offsetY + m_LogoImage.getHeight()) >> 2, 0);
                drawMenu(g, MAIN_MENU_OFFSET);
                // Blinks the demo notice: it is shown for the first 1000 ms of each 1500 ms cycle.
                if (SimpleMidlet.gDemoVersion && (System.currentTimeMillis() % 1500) < 1000) {
                    drawText(g, 0, FontManager.instance.getFontHeight(1), 203, 1, Graphics.LEFT | Graphics.BOTTOM, true, 1000, FontManager.instance.getFontHeight(1));
                }
                break;
            case MENU_STATE_MAIN_MENU_OPTION:
                fillBackground(g, (byte) 1);
                drawText(g, 64, OPTION_TEXT1_Y, 144, 1, Graphics.LEFT | Graphics.BOTTOM, true, 256, FontManager.instance.getFontHeight(1) >> 1);
                drawText(g, 64, OPTION_TEXT2_Y, 101, 1, Graphics.LEFT | Graphics.BOTTOM, true, 256, FontManager.instance.getFontHeight(1) >> 1);
                break;
            case MENU_STATE_MAIN_MENU_HELP:
                fillBackground(g, (byte) 1);
                drawHelpText(g, 154, 152);
                break;
            case MENU_STATE_MAIN_MENU_EXIT:
                fillBackground(g, (byte) 1);
                if (!restartRequest) {
                    drawText(g, 160, 200, SimpleCanvas.paused ? 182 : 40, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 256, FontManager.instance.getFontHeight(1) >> 1);
                } else {
                    drawText(g, 160, 200, 124, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 256, FontManager.instance.getFontHeight(1) >> 1);
                }
                break;
            case MENU_STATE_MAIN_MENU_START_CONTINUE:
                fillBackground(g, (byte) 1);
                drawText(g, 160, CONTINUE_TEXT_Y, 172, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 256, FontManager.instance.getFontHeight(1) >> 1);
                break;
            case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
                fillBackground(g, (byte) 1);
                drawText(g, 160, CONTINUE_TEXT_Y, 121, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 256, FontManager.instance.getFontHeight(1) >> 1);
                break;
            case MENU_STATE_MAIN_MENU_PAUSE:
                fillBackground(g, (byte) 1);
                break;
            case MENU_STATE_MAIN_MENU_STATS:
                fillBackground(g, (byte) 1);
                // Runs only on the first statistics draw because it overwrites the fields in
                // place; if AppHeight changes later, the first scaling stays.
                if (!resize_stats) {
	                STATISTIC_WIDTH = (short)(STATISTIC_WIDTH * 320 / 360);
	    			STATISTIC_HEIGHT = (short)(STATISTIC_HEIGHT * SimpleCanvas.AppHeight / 640);
	    			STATISTIC_OFFSET = (short)(STATISTIC_OFFSET * SimpleCanvas.AppHeight / 640);
	    			STATISTIC_LINE_GAP = (short)(STATISTIC_LINE_GAP * SimpleCanvas.AppHeight / 640);
	    			STATISTIC_GAP = (short) ((320 - (STATISTIC_WIDTH*9/10)) >> 1);
	    			STATS_TEXT1_Y = (short)(STATS_TEXT1_Y * SimpleCanvas.AppHeight / 640);
	    	       	STATS_TEXT2_Y = (short)(STATS_TEXT2_Y * SimpleCanvas.AppHeight / 640);
	    	       	STATS_TEXT3_Y = (short)(STATS_TEXT3_Y * SimpleCanvas.AppHeight / 640);
	    	       	STATS_TEXT4_Y = (short)(STATS_TEXT4_Y * SimpleCanvas.AppHeight / 640);
					resize_stats = true;
				}
         		SimpleCanvas.instance.drawHintFrame(g, STATISTIC_WIDTH, STATISTIC_HEIGHT);
         		
         		try {
					// draw header
					drawButton(g, 53, STATS_HEADER_TEXT_Y,
							213, SimpleMidlet.BUTTON_HEIGHT, false, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth,
							SimpleCanvas.m_HeaderElementHeight, false, ResourceManager.getStringData(38, SimpleCanvas.m_Texts), true);
				} catch (Exception e) {
				}
         		
				int lineheight = FontManager.instance.getFontHeight(1)>>1;
				System.out.println("+++++++++lineheight = "+lineheight);
				// Labels start half a cell inside the left margin and values end half a cell
				// inside the right margin; values may use the width between that right edge and
				// the screen centre.
				int valueWidth = 160 - (STATISTIC_GAP + (m_StatisticsImageW >> 1));
				drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT1_Y,	116	, 1, Graphics.LEFT | Graphics.BOTTOM, true, 213 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), lineheight);
				drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT2_Y,	117	, 1, Graphics.LEFT | Graphics.BOTTOM, true, 213 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), lineheight);
				drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT3_Y,	118	, 1, Graphics.LEFT | Graphics.BOTTOM, true, 213 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), lineheight);
		   	    drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT4_Y, 119		, 1, Graphics.LEFT | Graphics.BOTTOM, true, 213 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), lineheight);
					// Shows the level time as minutes:seconds with two-digit seconds; for example,
					// 125 becomes 2:05.
					drawText(g, (320-STATISTIC_GAP) - (m_StatisticsImageW >> 1), STATS_TEXT1_Y, (("")+GameField.last_level_time/60+":"+(GameField.last_level_time%60 > 9 ? ""+(GameField.last_level_time%60) : "0"+(GameField.last_level_time%60))), 1, Graphics.RIGHT | Graphics.BOTTOM, true, valueWidth, lineheight);
					drawText(g, (320-STATISTIC_GAP) - (m_StatisticsImageW >> 1), STATS_TEXT2_Y, (("")+GameField.last_level_timebonus), 1, Graphics.RIGHT | Graphics.BOTTOM, true, valueWidth, lineheight);
					drawText(g, (320-STATISTIC_GAP) - (m_StatisticsImageW >> 1), STATS_TEXT3_Y, (("")+GameField.last_level_score), 1, Graphics.RIGHT | Graphics.BOTTOM, true, valueWidth, lineheight);
		   	    drawText(g, (320-STATISTIC_GAP) - (m_StatisticsImageW >> 1), STATS_TEXT4_Y, (("")+SimpleCanvas.g_points), 1, Graphics.RIGHT | Graphics.BOTTOM, true, valueWidth, lineheight);
                break;
            case MENU_STATE_MAIN_MENU_ABOUT:
                fillBackground(g, (byte) 1);
                drawHelpText(g, 187, 186);
                break;
            case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
                fillBackground(g, (byte) 1);
                break;
            case MENU_STATE_DEMO:
                fillBackground(g, (byte) 1);
                SimpleCanvas.showHint = true;
                break;
            case MENU_STATE_DEMO_BUY_LATER:
                fillBackground(g, (byte) 1);
                SimpleCanvas.showHint = true;
                break;
        }
        // Items with trigger type 0 are plain buttons, and any other type is drawn as a trigger
        // with arrows. The first exception stops drawing the rest of the row.
        for (int i = 0, n = menuLayouts[m_bCurrentState].length; i < n; i++) {
			try {
	            if (menuLayouts[m_bCurrentState][i][0] == 0) {
	            	// The third main-menu button is hidden when SimpleCanvas.mg_link is null.
	            	if (m_bCurrentState == MENU_STATE_MAIN_MENU && i == 2 && SimpleCanvas.mg_link == null) {
	                    break;
	                }
	                drawButton(g, menuLayouts[m_bCurrentState][i][3], menuLayouts[m_bCurrentState][i][4], menuLayouts[m_bCurrentState][i][5], menuLayouts[m_bCurrentState][i][6],
	                        selectedLayoutItem == i, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true,
	                        ResourceManager.getStringData(menuTextId[m_bCurrentState][i][menuLayouts[m_bCurrentState][i][1]], SimpleCanvas.m_Texts), false);
	            } else {
	                // Triggers on the options screen use the header image and never show a
	                // selected look; triggers elsewhere use the button image.
	                drawTrigger(g, menuLayouts[m_bCurrentState][i][3], menuLayouts[m_bCurrentState][i][4], menuLayouts[m_bCurrentState][i][5], menuLayouts[m_bCurrentState][i][6],
	                        selectedLayoutItem == i, m_bCurrentState != MENU_STATE_MAIN_MENU_OPTION,
	                        ResourceManager.getStringData(menuTextId[m_bCurrentState][i][menuLayouts[m_bCurrentState][i][1]], SimpleCanvas.m_Texts),
	                        (short) menuLayouts[m_bCurrentState][i][0]);
	            }
			} catch (Exception e) {
	            System.out.println( e);
	            break;
	        }
        }
        SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);
        // A soft key only preselects an item. Once more than 500 ms of update time has passed, the
        // press is replayed as game action 8 (Canvas.FIRE), which runs processAction.
        // keyboardEvent clears both flags first, so the replay fires once.
        if (showSoftkeyAction && softkeyPressed && softkeyTime > 500) {
            keyboardEvent(0, 8);
        }
        // Runs after the items are drawn, so a touched item is painted highlighted on the frame
        // its action fires.
        processSelectedItem();
    }
    short MAIN_MENU_OFFSET = 530;

    /**
     * Draws scrollable text below the header inside a clipped viewport that ends above the bottom
     * button, applying the drag speed from SimpleCanvas with friction. A negative headerText draws
     * no header.
     */
    void drawHelpText(Graphics g, int textId, int headerText) {
    	HELP_TEXT_GAP = 10;
    	HELP_TEXT_Y = (short)(SimpleCanvas.m_HeaderElementHeight + HELP_TEXT_GAP + 5);
    	
        short Y = HELP_TEXT_Y;
        // Viewport height, in 480-layout units, from the text top down to 5 px above the bottom
        // button row.
        int MIN_HEIGHT = 480 - SimpleMidlet.BUTTON_HEIGHT - 5 - Y;
        // How far the text may scroll up: its wrapped height at the 300-px width, minus the
        // viewport, plus one line of slack.
        int maxTextHeight = SimpleCanvas.getTextHeight(textId, (320 - (HELP_TEXT_GAP << 1)), 0) - MIN_HEIGHT + FontManager.getInstance(0).getFontHeight(0);

        // Stops upward dragging once the text has passed its bottom limit; a downward drag is
        // still applied.
        if (scrollHelpY < -maxTextHeight && SimpleCanvas.dragSpeedY < 0) {
            SimpleCanvas.dragSpeedY = 0;
        }

    	scrollHelpY += SimpleCanvas.dragSpeedY;

        // Top limit: the text never scrolls below its start position.
        if (scrollHelpY > 0) {
            scrollHelpY = 0;
        }
        // Friction: speed snaps to 0 inside (-1, 1) and otherwise is scaled by 0.9 on every call.
        if (SimpleCanvas.dragSpeedY < 1 && SimpleCanvas.dragSpeedY > -1) {
            SimpleCanvas.dragSpeedY = 0;
        }
        SimpleCanvas.dragSpeedY *= 0.9f;

        // The clip keeps scrolled text out of the header and button areas; the full-screen clip is
        // restored right after so that later drawing is not cut.
        g.setClip(0, Y, 320, MIN_HEIGHT);
        try {
            drawText(g, 160, FontManager.getInstance(0).getFontHeight(0) + (Y + scrollHelpY), textId, 0, Graphics.HCENTER | Graphics.BOTTOM, true, (320 - (HELP_TEXT_GAP << 1)), FontManager.instance.getFontHeight(0) / 3);
        } catch (Exception e) {
            System.out.println( "error in text");
        }

        g.setClip(0, 0, 320, SimpleCanvas.AppHeight);

        if (headerText >= 0) {
            try {
                drawButton(g, 53, HELP_HEADER_TEXT_Y, 213,
                        SimpleCanvas.m_HeaderElementHeight, false, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight, false,
                        ResourceManager.getStringData(headerText, SimpleCanvas.m_Texts), true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws a three-part button from a strip of element-wide slices (left cap, middle, right cap);
     * when Selected and selectable, the second image row is used. The text is centred, bold when
     * selected or forced, and limited to 90% of the width.
     */
    static void drawButton(Graphics g, int X, int Y, int w, int h, boolean Selected, 
			Image buttonImage, int buttonElementWidth, int buttonElementHeight, boolean selectable, String text, boolean forceBold) {
        // Enough middle tiles to cover the gap between the caps, plus one; for example, w 253 with
        // 20-wide elements gives (253 - 40) / 20 + 1 = 11 tiles for a 213-px gap.
        int slices = (w - (buttonElementWidth << 1)) / buttonElementWidth + 1;
        
        // The clip confines the middle tiles to the gap, so the overshooting last tile cannot
        // cover the right cap; the caps are drawn after the clip is reset.
        g.setClip(X + buttonElementWidth, 0, w - (buttonElementWidth << 1), SimpleCanvas.AppHeight);
        
        int imageOffsetY = 0;
        if (Selected && selectable) {
        	imageOffsetY = buttonElementHeight;
        }
        
        for (int i = 0; i < slices; i++) {
        	g.drawRegion(buttonImage, buttonElementWidth, imageOffsetY, buttonElementWidth, buttonElementHeight, 0, X + (i + 1) * buttonElementWidth, Y + (h >> 1), Graphics.VCENTER | Graphics.LEFT);
        }

        g.setClip(0, 0, 320, SimpleCanvas.AppHeight);
        g.drawRegion(buttonImage, 0, imageOffsetY, buttonElementWidth, buttonElementHeight, 0, X, Y + (h >> 1), Graphics.VCENTER | Graphics.LEFT);
        g.drawRegion(buttonImage, buttonElementWidth << 1, imageOffsetY, buttonElementWidth, buttonElementHeight, 0, X + w - buttonElementWidth, Y + (h >> 1), Graphics.VCENTER | Graphics.LEFT);
        // Anchoring the text's bottom at Y + h/2 plus half a font height puts the text's vertical
        // centre on the button's centre.
        FontManager.instance.drawString(g, (Selected && selectable) || forceBold ? 1 : 0, text, X + w / 2, h / 2 + Y + (FontManager.instance.getFontHeight((Selected && selectable) ? 1 : 0) >> 1), w*9/10, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Covers the screen width from Y downward with tile 0, then lays tile 1 along row Y in each
     * column so it overlays the first tile row.
     */
    static void drawMenu(Graphics g, int Y) {
        for (int i = 0; i < 320; i += m_TilesImage[0].getWidth()) {
            for (int j = Y; j < SimpleCanvas.AppHeight; j += m_TilesImage[0].getHeight()) {
            	g.drawImage(m_TilesImage[0], i, j, 0);
            }
            g.drawImage(m_TilesImage[1], i, Y, 0);
        }
    }

    /**
     * Draws a text ID as lines stacked by font height from y, wrapped to width when wrap is set.
     * ID 169 becomes 201 in the demo build. ID 187 gets the MIDlet-Version property prepended on
     * its own line, with the wrap width capped at 288. When wrapping throws, the vector stays
     * empty and nothing is drawn.
     */
    static void drawText(Graphics g, int x, int y, int textID, int fontNumber, int anchor, boolean wrap, int width, int shift) {
        Vector text = new Vector();
        if (textID == 169 && SimpleMidlet.gDemoVersion) {
            textID = 201;
        }
        if (textID == 187) {
            String tmp = null;
            try {
                tmp = ResourceManager.getStringData(187, SimpleCanvas.m_Texts) + "\n";
                tmp = SimpleCanvas.midlet_instance.getProperty("MIDlet-Version", "") + "\n" + tmp;
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
            try {
                if (wrap) {
                    width = width > 288 ? 288 : width;
                    text = FontManager.instance.wrapText(fontNumber, tmp, width);
                } else {
                    text.addElement(tmp);
                }
            } catch (Exception e) {
            }
            int Y = 0;

            for (int i = 0; i < text.size(); i++) {
                FontManager.instance.drawString(g, fontNumber, (String) text.elementAt(i), x, y + Y, anchor);
                Y += FontManager.instance.getFontHeight(fontNumber);
            }
        } else {
            try {
                if (wrap) {
                    text = FontManager.instance.wrapText(fontNumber, ResourceManager.getStringData(textID, SimpleCanvas.m_Texts), width);
                } else {
                    text.addElement(ResourceManager.getStringData(textID, SimpleCanvas.m_Texts));
                }
            } catch (Exception e) {
            }
            int Y = 0;

            for (int i = 0; i < text.size(); i++) {
                FontManager.instance.drawString(g, fontNumber, (String) text.elementAt(i), x, y + Y, anchor);
                Y += FontManager.instance.getFontHeight(fontNumber);
            }
        }
    }

    /**
     * Same line layout as the ID version, but for a literal string such as the computed statistics
     * values.
     */
    static void drawText(Graphics g, int x, int y, String textID, int fontNumber, int anchor, boolean wrap, int width, int shift) {
        Vector text = new Vector();
        try {
            if (wrap) {
                text = FontManager.instance.wrapText(fontNumber, textID, width);
            } else {
                text.addElement(textID);
            }
        } catch (Exception e) {
        }
        int Y = 0;

        for (int i = 0; i < text.size(); i++) {
            FontManager.instance.drawString(g, fontNumber, (String) text.elementAt(i), x, y + Y, anchor);
            Y += FontManager.instance.getFontHeight(fontNumber);
        }
    }

    /**
     * Tiles the screen in columns as wide as m_Back[0]. Type 0 draws m_Back[0] as a top band,
     * fills with m_Back[1], and closes with m_Back[2] once the remaining height fits one tile.
     * Type 1 fills the whole height with m_Back[3].
     */
    static void fillBackground(Graphics g, byte type) {
        int tile = 1;
        if (type == 1) {
            tile = 3;
        }
        for (int x = 0; x < 320; x += SimpleCanvas.m_Back[0].getWidth()) {
            int y;
            if (type == 0) {
                g.drawImage(SimpleCanvas.m_Back[0], x, 0, 0);
                y = SimpleCanvas.m_Back[0].getHeight();
            } else {
                y = 0;
            }
            while (y < SimpleCanvas.AppHeight) {
                g.drawImage(SimpleCanvas.m_Back[tile], x, y, 0);
                y += SimpleCanvas.m_Back[tile].getHeight();
                // Example, type 0 with 100-high images on a 480 screen: tiles at 100, 200 and 300,
                // then at y 400 only 80 px remain, so m_Back[2] is drawn there and y jumps past
                // the bottom.
                if (type == 0 && SimpleCanvas.AppHeight - y <= SimpleCanvas.m_Back[tile].getHeight()) {
                    g.drawImage(SimpleCanvas.m_Back[2], x, y, 0);
                    y += SimpleCanvas.m_Back[tile].getHeight();
                }
            }
        }
    }

    /**
     * Type 0 draws m_Back[1] anchored to the bottom-left corner; other types draw nothing.
     */
    static void fillBackground2(Graphics g, byte type) {
        if (type == 0) {
            g.drawImage(SimpleCanvas.m_Back[1], 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Moves focus down, wrapping from the last item back to 0.
     */
    void NextElement() {
        int length = menuLayouts[m_bCurrentState].length;
        menuLayoutItem = menuLayoutItem + 1 < length ? (byte) (menuLayoutItem + 1) : (byte) 0;
    }

    /**
     * Moves focus up, wrapping from 0 to the last item; for example, with three items 0 becomes 2.
     */
    void PrevElement() {
        int length = menuLayouts[m_bCurrentState].length;
        menuLayoutItem = menuLayoutItem - 1 >= 0 ? (byte) (menuLayoutItem - 1) : (byte) (length - 1);
    }

    /**
     * Draws a value selector: a button inset by one arrow width on each side (skipped for trigger
     * type 3), with left and right arrows in the freed space. The arrows use the lower, selected
     * row of the arrow image when Selected.
     */
    void drawTrigger(Graphics g, int X, int Y, int w, int h, boolean Selected, boolean menuItem, String text, short trigger) {
        if (trigger != 3) {
            if (menuItem) {
                drawButton(g, X + SimpleCanvas.m_ButtonArrowWidth, Y, w - (SimpleCanvas.m_ButtonArrowWidth << 1), h, Selected, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, text, false);
            } else {
                drawButton(g, X + SimpleCanvas.m_ButtonArrowWidth, Y, w - (SimpleCanvas.m_ButtonArrowWidth << 1), h, Selected, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight, false, text, false);
            }
        }
        
        short imageY = 0;
        if (Selected) {
            imageY = SimpleCanvas.m_ButtonArrowHeight;
        }

        g.drawRegion(SimpleCanvas.m_ButtonArrowImage, 0, imageY, SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight, 0,
                X, Y + (h >> 1), Graphics.VCENTER | Graphics.LEFT);
        g.drawRegion(SimpleCanvas.m_ButtonArrowImage, SimpleCanvas.m_ButtonArrowWidth, imageY, SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight, 0,
                X + w - SimpleCanvas.m_ButtonArrowWidth, Y + (h >> 1), Graphics.VCENTER | Graphics.LEFT);
    }
    /**
     * Soft-key state: a press records which item to act on, and draw replays it as FIRE once
     * softkeyTime, which update grows, exceeds 500 ms.
     */
    boolean softkeyPressed = false;
    boolean showSoftkeyAction = false;
    int softkeyTime = 0;

    /**
     * Handles a key press by key code or game action. Any key first cancels a pending soft-key
     * action; soft keys then pick the state's default item and arm the delayed action.
     */
    void keyboardEvent(int keyCode, int gameAction) {
        softkeyPressed = false;
        showSoftkeyAction = false;

        if (keyCode == SimpleCanvas.SOFTKEY_LEFT) {
            softkeyTime = 0;
            softkeyPressed = true;

            switch (m_bCurrentState) {
                case MENU_STATE_LANGUAGE_SELECT:
                    menuLayoutItem = 1;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_SOUND_REQUEST:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_OPTION:
                    menuLayoutItem = 2;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_EXIT:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_START_CONTINUE:
                    menuLayoutItem = 1;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_STATS:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
            }
        }

        if (keyCode == SimpleCanvas.SOFTKEY_RIGHT) {
            softkeyTime = 0;
            softkeyPressed = true;

            switch (m_bCurrentState) {

                case MENU_STATE_SOUND_REQUEST:
                    menuLayoutItem = 1;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU:
                    menuLayoutItem = 0;
                    // The right soft key on the main menu sets the first button to its last text
                    // value; a value count of 6 gives value 5.
                    menuLayouts[MENU_STATE_MAIN_MENU][menuLayoutItem][1] = (short) (menuLayouts[MENU_STATE_MAIN_MENU][menuLayoutItem][2] - 1);
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_OPTION:
                    menuLayoutItem = 2;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_HELP:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_EXIT:
                    menuLayoutItem = 1;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_START_CONTINUE:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
                    menuLayoutItem = 1;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_PAUSE:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_ABOUT:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
            }
        }
        if (Canvas.DOWN == gameAction || Canvas.KEY_NUM8 == keyCode) {
            NextElement();
        }
        if (Canvas.LEFT == gameAction || Canvas.KEY_NUM4 == keyCode) {
            // On triggers, left and right change the value; on buttons they move focus instead.
            if (menuLayouts[m_bCurrentState][menuLayoutItem][0] > 0) {
                processTrigger(true);
            } else {
                PrevElement();
            }
        }
        if (Canvas.RIGHT == gameAction || Canvas.KEY_NUM6 == keyCode) {
            if (menuLayouts[m_bCurrentState][menuLayoutItem][0] > 0) {
                processTrigger(false);
            } else {
                NextElement();
            }
        }
        if (Canvas.UP == gameAction || Canvas.KEY_NUM2 == keyCode) {
            PrevElement();
        }
        if (Canvas.FIRE == gameAction || Canvas.KEY_NUM5 == keyCode) {
            // FIRE acts on buttons (type 0) and type 1 triggers; type 2 triggers, used on the
            // options screen, only react to left and right.
            if (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0 || menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1) {
                processAction();
            }
        }

    }
    
    /**
     * Hit-tests the touch against the current row, edges included, and records only the first item
     * hit. The action itself waits for processSelectedItem, and meanwhile draw shows the item as
     * selected.
     */
    void touchEvent(int x, int y) {
		final int length = menuLayouts[m_bCurrentState].length;
		
		for (int i = 0; i < length; i++) {
			if (x >= menuLayouts[m_bCurrentState][i][3] && y >= menuLayouts[m_bCurrentState][i][4] &&
					x <= menuLayouts[m_bCurrentState][i][3] + menuLayouts[m_bCurrentState][i][5] && y <= menuLayouts[m_bCurrentState][i][4] + menuLayouts[m_bCurrentState][i][6]) {
				selectedLayoutItem = (byte)i;
				selectedLayoutItemX = x;
				selectedLayoutItemCounter = 3;
				break;
			}
		}
	}

    /**
     * Back key: quits the application from the main menu and returns straight to the main menu
     * from the two start prompts. Elsewhere it focuses the screen's return item and runs it
     * through processAction, which also plays the click; states without a case ignore it.
     */
    void back() {
        switch (m_bCurrentState) {
            case MENU_STATE_MAIN_MENU:
                SimpleCanvas.instance.destroyApp(true);
                break;
            case MENU_STATE_MAIN_MENU_OPTION:
                menuLayoutItem = 2;
                processAction();
                break;
            case MENU_STATE_MAIN_MENU_HELP:
                menuLayoutItem = 0;
                processAction();
                break;
            case MENU_STATE_MAIN_MENU_START_CONTINUE:
                m_bCurrentState = MENU_STATE_MAIN_MENU;
                menuLayoutItem = 0;
                break;
            case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
                m_bCurrentState = MENU_STATE_MAIN_MENU;
                menuLayoutItem = 0;
                break;
            case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
                menuLayoutItem = 3;
                processAction();
                break;
            case MENU_STATE_MAIN_MENU_ABOUT:
                menuLayoutItem = 0;
                processAction();
                break;
            case MENU_STATE_MAIN_MENU_PAUSE:
                menuLayoutItem = 0;
                processAction();
                break;
            case MENU_STATE_DEMO:
                menuLayoutItem = 1;
                processAction();
                break;
            case MENU_STATE_DEMO_BUY_LATER:
                menuLayoutItem = 0;
                processAction();
                break;
        }
    }

    /**
     * Menu key: opens settings from the main menu and resumes play from the pause screen; other
     * states ignore it.
     */
    void menu() {
        switch (m_bCurrentState) {
            case MENU_STATE_MAIN_MENU:
                menuLayoutItem = 1;
                processAction();
                break;
            case MENU_STATE_MAIN_MENU_PAUSE:
                menuLayoutItem = 0;
                processAction();
                break;
        }
    }

    /**
     * Performs the focused item's action for the current state: it moves between states, applies
     * and saves settings, or hands control to the game. Most hand-over paths clear redraw and set
     * MENU_STATE_LOAD_MENU, so the next update rebuilds the menu before it is shown.
     */
    void processAction() {
        if (m_bCurrentState != MENU_STATE_LANGUAGE_SELECT && m_bCurrentState != MENU_STATE_SOUND_REQUEST) {
            SimpleCanvas.playSound(4);
        }

        switch (m_bCurrentState) {
            case MENU_STATE_LANGUAGE_SELECT:
                // The focused item index is used as the language pack index, so the language rows
                // must follow the order of SimpleCanvas.lanpacks.
                SimpleCanvas.currentLangpack = menuLayoutItem;
                try {
                    // The old pack is dropped and garbage collection requested before the new one
                    // loads; the choice is then saved.
                    SimpleCanvas.m_Texts = null;
                    c2ma.android.J2MEProxy.gc();
                    SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
                    SimpleCanvas.SaveData();
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
                m_bCurrentState = MENU_STATE_SOUND_REQUEST;
                menuLayoutItem = 0;
                break;
            case MENU_STATE_SOUND_REQUEST:
                if (menuLayoutItem == 0) {
                    SimpleCanvas.g_enablesound = true;
                    // Turning sound on keeps any sound type already chosen and falls back to type
                    // 1 when it was 0.
                    SimpleCanvas.g_soundtype = SimpleCanvas.g_soundtype > 0 ? SimpleCanvas.g_soundtype : 1;
                }
                if (menuLayoutItem == 1) {
                    SimpleCanvas.g_enablesound = false;
                    SimpleCanvas.g_soundtype = 0;
                }
                // Mirrors the choice into the options trigger so that screen opens on it.
                menuLayouts[SimpleCanvas.instance.menu.MENU_STATE_MAIN_MENU_OPTION][0][1] = SimpleCanvas.g_soundtype;
                m_bCurrentState = MENU_STATE_MAIN_MENU;
                menuLayoutItem = 0;
                break;
            case MENU_STATE_MAIN_MENU:
                if (menuLayoutItem == 0) {
                    if (SimpleCanvas.g_newGame || SimpleMidlet.gDemoVersion) {
                        resetGame(false);
                        // resetGame has just set g_ispy to 0, so this path always enters game
                        // state 1.
                        SimpleCanvas.currentState = SimpleCanvas.g_ispy == 0 ? (byte) 1 : (byte) 2;
                        releaseMenu();
                    } else {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
                        menuLayoutItem = 0;
                    }
                }
                if (menuLayoutItem == 1) {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                    menuLayoutItem = 0;
                }
                if (menuLayoutItem == 2) {
                    // Handled at the end of the next update call, not here.
                    performRequest = true;
                }
                break;
            case MENU_STATE_MAIN_MENU_OPTION:
                if (menuLayoutItem == 2) {
                    // Options can be reached from pause or from settings; the paused flag decides
                    // where back returns, with focus on the options entry (item 3 on pause).
                    if(SimpleCanvas.paused) {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
                        menuLayoutItem = 3;
                    } else {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                        menuLayoutItem = 0;
                    }
                	// Leaving options commits the trigger values: the sound type from item 0, and
                	// hints skipped when item 1 holds 0. The settings are then saved.
                	SimpleCanvas.g_soundtype = (byte) menuLayouts[SimpleCanvas.instance.menu.MENU_STATE_MAIN_MENU_OPTION][0][1];
		    	    SimpleCanvas.g_skiphints = menuLayouts[SimpleCanvas.instance.menu.MENU_STATE_MAIN_MENU_OPTION][1][1] == 0;
		    	    SimpleCanvas.midlet_instance.updateMGState();
		    	    SimpleCanvas.SaveData();
                }
                break;
            case MENU_STATE_MAIN_MENU_HELP:
                if (menuLayoutItem == 0) {
                    if(SimpleCanvas.paused) {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
                        menuLayoutItem = 2;
                        
                    } else {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                        menuLayoutItem = 0;
                    }
                }
                break;
            case MENU_STATE_MAIN_MENU_EXIT:
                // Three cases: a restart confirmation raised from pause, a quit-to-menu prompt
                // from pause, and an exit-application prompt outside play.
                if (SimpleCanvas.paused) {
                    if (restartRequest) {
                        if (menuLayoutItem == 0) {
                            // Out of lives: the whole run resets. The start location comes from
                            // MAP_OFFSETS[ispy_location], moved one further when ispy_location is
                            // positive, and both wrap back to 0 past 53.
                            if (noLives) {
                                SimpleCanvas.g_newGame = true; //new Game
                                SimpleCanvas.g_points = 0;//current game points
                                SimpleCanvas.g_lives = 3;//current game lives
                                SimpleCanvas.g_bomb = 0;
                                SimpleCanvas.g_hourglass = 0;
                                SimpleCanvas.g_swap = 0;
                                SimpleCanvas.g_light = 0;
                                SimpleCanvas.g_amuletEnergy = 0;
                                SimpleCanvas.g_artefactParts = 0;
                                SimpleCanvas.g_artefactPartsCollect = 0;
                                SimpleCanvas.g_ispy = 0;
                                SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location]; //current location
                                if (SimpleCanvas.ispy_location > 0) {
                                    SimpleCanvas.g_location += 1;
                                    if (SimpleCanvas.g_location > 53) {
                                        SimpleCanvas.g_location = 0;
                                        SimpleCanvas.ispy_location = 0;
                                    }
                                }
                            } else {
                                // Otherwise the restart costs one life, counted from the field's
                                // own life counter.
                                SimpleCanvas.g_lives = (byte)(SimpleCanvas.instance.field.gameLives - 1);
                            }
                            // Only game state 1 rebuilds its field here.
                            if (SimpleCanvas.previousState == 1) {
                                SimpleCanvas.instance.field.initGameField();
                            }
                            SimpleCanvas.currentState = SimpleCanvas.previousState;
                            m_bCurrentState = MENU_STATE_LOAD_MENU;
                            redraw = false;
                            SimpleCanvas.paused = false;
                            SimpleCanvas.playMusic(131072);
                            menuLayoutItem = 0;
                            noLives = false;
                        } else {
                            m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
                            menuLayoutItem = 1;
                        }
                        restartRequest = false;
                    } else {
                        // Item 1 declines and returns to pause with focus on item 4; item 0 quits
                        // to the menu and releases the game field.
                        m_bCurrentState = menuLayoutItem == 1 ? MENU_STATE_MAIN_MENU_PAUSE : MENU_STATE_LOAD_MENU;
                        if (MENU_STATE_LOAD_MENU == m_bCurrentState) {
                            SimpleCanvas.instance.field.releaseGameField();
                            SimpleCanvas.paused = false;
                            menuLayoutItem = 0;
                        } else {
                            menuLayoutItem = 4;
                        }
                    }
                } else {
                    // Outside pause, item 1 returns to the main menu and item 0 exits. redraw is
                    // cleared for the exit state, which keeps draw from indexing the layout table
                    // with -1.
                    m_bCurrentState = menuLayoutItem == 1 ? MENU_STATE_MAIN_MENU : MENU_STATE_EXIT_GAME;
                    menuLayoutItem = 0;
                }
                if (m_bCurrentState == MENU_STATE_EXIT_GAME) {
                    redraw = false;
                    try {
                        SimpleCanvas.midlet_instance.destroyApp(false);
                    } catch (Exception e) {
                    }
                }
                break;
            case MENU_STATE_MAIN_MENU_START_CONTINUE:
                // Item 1 opens the new-game confirmation with focus on its item 1, which leads
                // back here.
                if (menuLayoutItem == 1) {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM;
                    menuLayoutItem = 1;
                }
                // Item 0 resumes the saved game in state 1 or 2 according to g_ispy, setting
                // GameISpy.continue_game when g_ispy is 1.
                if (menuLayoutItem == 0) {
                    SimpleCanvas.currentState = SimpleCanvas.g_ispy == 0 ? (byte) 1 : (byte) 2;
                    if (SimpleCanvas.g_ispy == 1) {
                        GameISpy.continue_game = true;
                    }
                    releaseMenu();
                }
                break;
            case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
                if (menuLayoutItem == 0) {
                    // releaseMenu sets MENU_STATE_LOAD_MENU, which is replaced below by
                    // MENU_STATE_LOAD_GAME.
                    releaseMenu();

                    SimpleCanvas.g_newGame = true; //new Game
                    SimpleCanvas.g_points = 0;//current game points
                    SimpleCanvas.g_lives = 3;//current game lives
                    SimpleCanvas.g_bomb = 0;
                    SimpleCanvas.g_hourglass = 0;
                    SimpleCanvas.g_swap = 0;
                    SimpleCanvas.g_light = 0;
                    SimpleCanvas.g_amuletEnergy = 0;
                    SimpleCanvas.g_artefactParts = 0;
                    SimpleCanvas.g_artefactPartsCollect = 0;
                    SimpleCanvas.g_ispy = 0;
                    SimpleCanvas.g_location = 0; //current location
                    SimpleCanvas.g_cycle = 0;
                    SimpleCanvas.ispy_location = 0;
                    
                    // The 20 hint flags are cleared only when g_hints_update is set, and that flag
                    // is cleared together with them.
                    if (SimpleCanvas.g_hints_update) {
                    	SimpleCanvas.g_hints_update = false;
                    	for (int i1 = 0; i1 < 20; ++i1) {
                    		SimpleCanvas.g_hints[i1] = false;
                    	}
                    }
                    
                    SimpleCanvas.currentState = 1;

                    m_bCurrentState = MENU_STATE_LOAD_GAME;
                }
                if (menuLayoutItem == 1) {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
                    menuLayoutItem = 0;
                }
                break;
            case MENU_STATE_MAIN_MENU_STATS:
            	// The stats screen has a single action: return to the game state it was opened
            	// from, and rebuild the menu on the next update.
            	SimpleCanvas.currentState = SimpleCanvas.previousState;
            	m_bCurrentState = MENU_STATE_LOAD_MENU;
            	menuLayoutItem = 0;
            	redraw = false;
            	break;
            case MENU_STATE_MAIN_MENU_ABOUT:
                if (menuLayoutItem == 0) {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                    menuLayoutItem = 0;
                }
                break;
            case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
            	// Any action on settings restarts the help and about scroll at the top.
            	scrollHelpY = 0;
                if (menuLayoutItem == 0) {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
                    tempLangpack = SimpleCanvas.currentLangpack;
                    tempSoundType = SimpleCanvas.g_soundtype;
                    tempShowHint = SimpleCanvas.g_skiphints;
                    menuLayoutItem = 0;
                }
                if (menuLayoutItem == 1) {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
                    menuLayoutItem = 0;
                    // Resets the help row's value so its button shows its first text.
                    menuLayouts[MENU_STATE_MAIN_MENU_HELP][0][1] = 0;
                    scrollHelpY = 0;
                }
                if (menuLayoutItem == 2) {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_ABOUT;
                    menuLayoutItem = 0;
                    scrollHelpY = 0;
                }
                if (menuLayoutItem == 3) {
                    m_bCurrentState = MENU_STATE_MAIN_MENU;
                    menuLayoutItem = 0;
                }
                break;
            case MENU_STATE_MAIN_MENU_PAUSE:
                if (menuLayoutItem == 1) {
                    if (SimpleCanvas.previousState == 1) {
                        // The restart asks for confirmation only while the field's currentTime is
                        // below half its startTime; for example, with startTime 120, currentTime
                        // 50 asks and 70 restarts at once. Fewer than two lives marks the
                        // confirmed restart as a full reset.
                        if ((SimpleCanvas.instance.field.startTime >> 1) > SimpleCanvas.instance.field.currentTime) {
                            restartRequest = true;
                            noLives = SimpleCanvas.instance.field.gameLives < 2;
                            m_bCurrentState = MENU_STATE_MAIN_MENU_EXIT;
                        } else {
                            noLives = false;
                            restartRequest = false;
                            SimpleCanvas.g_amuletEnergy = 0;
                            // An immediate restart rebuilds the field without costing a life and
                            // clears the amulet energy.
                            SimpleCanvas.instance.field.initGameField();
                            SimpleCanvas.currentState = SimpleCanvas.previousState;
                            m_bCurrentState = MENU_STATE_LOAD_MENU;
                            redraw = false;
                            SimpleCanvas.paused = false;
                            SimpleCanvas.playMusic(131072);
                            menuLayoutItem = 0;
                        }
                    }
                    // For game state 2, the restart is handed to ispy.restart at the saved
                    // location.
                    if (SimpleCanvas.previousState == 2) {
                        SimpleCanvas.instance.ispy.restart(SimpleCanvas.ispy_location);
                        SimpleCanvas.currentState = SimpleCanvas.previousState;
                        m_bCurrentState = MENU_STATE_LOAD_MENU;
                        redraw = false;
                        SimpleCanvas.paused = false;
                        SimpleCanvas.playMusic(131072);
                        menuLayoutItem = 0;
                    }
                    break;
                }
                // Each branch here ends with break because it sets menuLayoutItem to a value
                // tested later. For example, item 3 sets 0, which would otherwise fall into the
                // branch that resumes play.
                if (menuLayoutItem == 3) {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
                    tempLangpack = SimpleCanvas.currentLangpack;
                    tempSoundType = SimpleCanvas.g_soundtype;
                    tempShowHint = SimpleCanvas.g_skiphints;
                    menuLayoutItem = 0;
                    break;
                }
                if (menuLayoutItem == 2) {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
                    menuLayoutItem = 0;
                    menuLayouts[MENU_STATE_MAIN_MENU_HELP][0][1] = 0;
                    scrollHelpY = 0;
                    break;
                }
                if (menuLayoutItem == 0) {
                    SimpleCanvas.currentState = SimpleCanvas.previousState;
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    redraw = false;
                    SimpleCanvas.paused = false;
                    SimpleCanvas.playMusic(131072);
                    menuLayoutItem = 0;
                    break;
                }
                // Quits to the main menu: the game field is released and the menu is rebuilt on
                // the next update.
                if (menuLayoutItem == 4) {
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    SimpleCanvas.instance.field.releaseGameField();
                    SimpleCanvas.paused = false;
                    menuLayoutItem = 0;
                }
                break;
            case MENU_STATE_DEMO:
                // Leaving either demo screen hides the hint that draw turned on for it.
                SimpleCanvas.showHint = false;
                if (menuLayoutItem == 0) {
                    // Item 0 also asks update to call performMG.
                    performRequest = true;
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    menuLayoutItem = 0;
                    break;
                }
                if (menuLayoutItem == 1) {
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    menuLayoutItem = 0;
                }
                break;
            case MENU_STATE_DEMO_BUY_LATER:
                SimpleCanvas.showHint = false;
                if (menuLayoutItem == 0) {
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    menuLayoutItem = 0;
                    break;
                }
                break;
        }
    }

    /**
     * Runs once per draw while a touch is pending; after the countdown it focuses the touched item
     * and acts by the touch x. Buttons act. On triggers, the left quarter steps back and the right
     * quarter steps forward; on a 294-wide trigger, offsets below 73 step back and above 219 step
     * forward. A touch in the middle acts on type 1 triggers and does nothing on other types.
     */
    void processSelectedItem() {
        if (selectedLayoutItem >= 0) {
            if (selectedLayoutItemCounter-- <= 0) {
                menuLayoutItem = selectedLayoutItem;
                byte tmp = menuLayoutItem;
                int tmpx = selectedLayoutItemX;
                // Cleared before acting, so the touch fires only once.
                selectedLayoutItem = -1;
                if (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0) {
                    processAction();
                } else if (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1) {
                    int len = tmpx - menuLayouts[m_bCurrentState][tmp][3];
                    if (len < (menuLayouts[m_bCurrentState][tmp][5] >> 2)) {
                        processTrigger(true);
                    } else if (len > ((menuLayouts[m_bCurrentState][tmp][5] >> 2) * 3)) {
                        processTrigger(false);
                    } else {
                        processAction();
                    }
                } else {
                    int len = tmpx - menuLayouts[m_bCurrentState][tmp][3];
                    if (len < (menuLayouts[m_bCurrentState][tmp][5] >> 2)) {
                        processTrigger(true);
                    } else if (len > ((menuLayouts[m_bCurrentState][tmp][5] >> 2) * 3)) {
                        processTrigger(false);
                    }
                }
            }
        }
    }

    /**
     * Steps the focused trigger's value back or forward with wraparound; with 3 values, 0 goes
     * back to 2 and 2 goes forward to 0. While SimpleCanvas.mg_menu is false, a value whose text
     * ID is 169 is stepped past once more. The options row is then applied at once.
     */
    void processTrigger(boolean left) {
        if (left) {
            menuLayouts[m_bCurrentState][menuLayoutItem][1] = (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1 >= 0 ? menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1 : (short) (menuLayouts[m_bCurrentState][menuLayoutItem][2] - 1));
            if (!SimpleCanvas.mg_menu && menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]] == 169) {
                menuLayouts[m_bCurrentState][menuLayoutItem][1] = (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1 >= 0 ? menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1 : (short) (menuLayouts[m_bCurrentState][menuLayoutItem][2] - 1));
            }
        } else {
            menuLayouts[m_bCurrentState][menuLayoutItem][1] = (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1 < menuLayouts[m_bCurrentState][menuLayoutItem][2] ? menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1 : 0);
            if (!SimpleCanvas.mg_menu && menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]] == 169) {
                menuLayouts[m_bCurrentState][menuLayoutItem][1] = (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1 < menuLayouts[m_bCurrentState][menuLayoutItem][2] ? menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1 : 0);
            }
        }

        // Reads the options row whatever the current state. A changed sound type stops all sound
        // and becomes active, and startMusic takes the paused flag so update restarts the music
        // only outside pause.
        if (SimpleCanvas.g_soundtype != menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1]) {
            SimpleCanvas.stopAll();
            SimpleCanvas.g_soundtype = (byte) menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1];
            startMusic = SimpleCanvas.paused;
            SimpleCanvas.g_enablesound = true;
        }
        
        // Hints are skipped unless the hint trigger holds 1.
        SimpleCanvas.g_skiphints = menuLayouts[MENU_STATE_MAIN_MENU_OPTION][1][1] != 1;
    }

    /**
     * Hands the menu over: it stops painting, drops the background and logo references, and marks
     * the menu for a rebuild by the next update. The 500 ms sleep blocks the calling thread after
     * the garbage collection request.
     */
    void releaseMenu() {
        redraw = false;
        startMusic = false;
        m_BackgroundImage = null;
        m_LogoImage = null;
        m_bCurrentState = MENU_STATE_LOAD_MENU;
        try {
            c2ma.android.J2MEProxy.gc();
            Thread.sleep(500L);
        } catch (Exception e) {
        }
    }

    /**
     * Sets the run's score, lives, items, cycle and location to new-game values; it saves only
     * when saveGame is true.
     */
    void resetGame(boolean saveGame) {
        SimpleCanvas.g_newGame = true; //new Game
        SimpleCanvas.g_points = 0;//current game points
        SimpleCanvas.g_lives = 3;//current game lives
        SimpleCanvas.g_bomb = 0;
        SimpleCanvas.g_hourglass = 0;
        SimpleCanvas.g_swap = 0;
        SimpleCanvas.g_light = 0;
        SimpleCanvas.g_amuletEnergy = 0;
        SimpleCanvas.g_artefactParts = 0;
        SimpleCanvas.g_artefactPartsCollect = 0;
        SimpleCanvas.g_ispy = 0;
        SimpleCanvas.g_location = 0; //current location
        SimpleCanvas.g_cycle = 0;
        SimpleCanvas.ispy_location = 0;
        if (SimpleCanvas.g_hints_update) {
        	SimpleCanvas.g_hints_update = false;
        	for (int i1 = 0; i1 < 20; ++i1) {
        		SimpleCanvas.g_hints[i1] = false;
        	}
        }

        if (saveGame) {
            SimpleCanvas.SaveData();
        }
    }

    /**
     * Called each tick: accumulates softkeyTime for the delayed soft-key action, sets music for
     * the state, advances the splash and loading states, and runs a pending performMG request
     * last.
     */
    void update(long elapsedTime) {
        softkeyTime += elapsedTime;
        
        // Music is set to -1 first; states without a music call below keep that value.
        SimpleCanvas.setMusic(-1, true);
        
    	switch (m_bCurrentState) {
            case MENU_STATE_SPLASH:
                // The first call starts the splash with redraw off; the next call loads the menu.
                if (!showIntro) {
                    redraw = false;
                    SimpleCanvas.initSplash((byte) 0, (byte) -1, (byte) 0);
                    showIntro = true;
                } else {
                    SimpleCanvas.initLoading((byte) 15);
                    // The state is switched before loading, so the menu opens on the main screen
                    // once painting resumes.
                    m_bCurrentState = MENU_STATE_MAIN_MENU;
                    String lang = "en-GB";
                    try {
                        // The language comes from the first two letters of the locale,
                        // lower-cased, so de-DE gives de. Pack 0 is used when none matches, and
                        // when several packs start with the code the last one wins.
                        lang = SimpleCanvas.midlet_instance.getAppProperty("microedition.locale");
                    } catch (Exception e) {
                    }
                    if (lang == null) {
                        lang = "en-GB";
                    }
                    System.out.println("!!!!!!!!LANG"+lang);
                    lang = lang.substring(0, 2).toLowerCase();
                    SimpleCanvas.currentLangpack = 0;
                    
                    for (byte i = 0; i < SimpleCanvas.lanpacks.length; i++, i = (byte) i) {
                        if (SimpleCanvas.lanpacks[i].indexOf(lang) == 0) {
                            SimpleCanvas.currentLangpack = i;
                        }
                    }
                    try {
                        System.out.println("SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack]" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack] + ",num="+SimpleCanvas.currentLangpack);
                        SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                    createMenu();
                    // little loading progress bar update
                    SimpleCanvas.loadingUpdate();
                    // Painting resumes only after the resources are loaded.
                    redraw = true;
                }
                break;
            case MENU_STATE_LOAD_MENU: {
            	// Rebuild after a return from the game or a release: missing resources are
            	// reloaded, then the main menu is shown.
            	SimpleCanvas.initLoading((byte)15);
            	createMenu();
                SimpleCanvas.loadingUpdate();
                m_bCurrentState = MENU_STATE_MAIN_MENU;
                redraw = true;
            	break;
            }
            case MENU_STATE_MAIN_MENU:
            case MENU_STATE_MAIN_MENU_OPTION:
            case MENU_STATE_MAIN_MENU_HELP:
            case MENU_STATE_MAIN_MENU_ABOUT:
            case MENU_STATE_MAIN_MENU_START_CONTINUE:
            case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
            case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
            case MENU_STATE_DEMO:
            case MENU_STATE_DEMO_BUY_LATER:
                SimpleCanvas.setMusic(10, true);
                // Menu music starts once per menu visit; releaseMenu and createMenu clear
                // startMusic, so the music starts again after a rebuild.
                if (!startMusic && !SimpleCanvas.paused) {
                    SimpleCanvas.playSound(131072);
                    startMusic = true;
                }
                break;
            case MENU_STATE_MAIN_MENU_STATS:
                SimpleCanvas.setMusic(11, true);
                
            	break;
            case MENU_STATE_MAIN_MENU_PAUSE:
                // The pause screen stops all sound on every tick while it is shown.
                SimpleCanvas.stopAll();
                break;
        }
        // performMG runs here, after processAction has returned, and only once per request.
        if (performRequest) {
            SimpleCanvas.midlet_instance.performMG();
            performRequest = false;
        }
    }
}
