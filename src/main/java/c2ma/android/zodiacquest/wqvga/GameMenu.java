/*
 * Runs the game's front-end menu as a state machine keyed by m_bCurrentState, which selects the
 * screen that update, draw, keyboardEvent, touchEvent, back, menu and processAction act on. Each
 * state owns one row of menuLayouts (item rectangles, item type and current option) and one row of
 * menuTextId (string ids per item and option), so state codes double as row indices. update runs
 * every tick to handle splash, loading and music, and draw paints the background, items and frame,
 * then lets processSelectedItem act on a pending touch. Key and touch input only move the focused
 * item or cycle a trigger's option; processAction commits the choice, switches state and writes
 * the shared settings and progress fields in SimpleCanvas. createMenu must run before the menu is
 * drawn because it loads the texts, images and fonts that the drawing code reads.
 */
package c2ma.android.zodiacquest.wqvga;

import c2ma.android.J2MEProxy;

import errorreport.ErrorReporter;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds per-instance menu state plus static drawing helpers (drawButton, drawText, fillBackground,
 * drawMenu) that take a Graphics and read shared images from SimpleCanvas.
 */
public class GameMenu {
    /**
     * State codes; codes 0 to 16 are also the row indices into menuLayouts and menuTextId, so the
     * order of rows in both arrays must match these values, while -1 is checked as a literal in
     * processAction to end the app.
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
    /**
     * The two demo states are static, so they can be read through the class without an instance.
     */
    static final byte MENU_STATE_DEMO = 15;
    static final byte MENU_STATE_DEMO_BUY_LATER = 16;
    /**
     * Loaded anew on each createMenu call and set to null by releaseMenu, so it is only valid
     * between those two calls.
     */
    static Image m_LogoImage = null;
    /**
     * Set by the pause screen when a restart needs confirming; it switches the exit screen's text
     * to the restart question and makes its confirm button restart the level instead of leaving.
     */
    static boolean restartRequest = false;
    /**
     * True when the field had fewer than 2 lives at the restart request; confirming the restart
     * then wipes all progress instead of taking a life.
     */
    static boolean noLives = false;
    /**
     * Vertical scroll of the help and about text in pixels; drawHelpText keeps it at or below 0,
     * and it is reset to 0 whenever those screens are entered.
     */
    int scrollHelpY = 0;
    /**
     * Item hit by the last touch, or -1 for none; draw highlights it, and processSelectedItem acts
     * on it after a few frames and clears it.
     */
    byte selectedLayoutItem = -1;
    /**
     * Overwritten with AppHeight at the start of every draw before drawMenu reads it.
     */
    short MAIN_MENU_OFFSET = 530;
    /**
     * Loaded in createMenu; its element width is one twelfth of the image width and its element
     * height is the full image height.
     */
    Image m_StatisticsImage = null;
    byte m_StatisticsImageW;
    byte m_StatisticsImageH;
    /**
     * Index 0 is the fill tile and index 1 the edge tile drawn by drawMenu; both are loaded lazily
     * and kept across menu reloads.
     */
    static Image[] m_TilesImage = new Image[2];
    /**
     * Guards the one-time scaling of the statistics metrics inside draw, so repeated frames do not
     * shrink them again.
     */
    boolean resize_stats = false;
    boolean resize_options = false;
    /**
     * Guards the one-time scaling of every item's y value in createMenu; the scaling edits
     * menuLayouts in place, so running it twice would compound.
     */
    boolean resize = false;
    /**
     * While false and the game is not paused, update starts menu music and sets it to true;
     * createMenu, releaseMenu and processTrigger clear it to force a restart.
     */
    boolean startMusic = false;
    /**
     * Index of the focused item in the current state's row; keys move it with wraparound, and
     * processAction and processTrigger act on the item it names.
     */
    byte menuLayoutItem = 0;
    /**
     * Frame countdown before a touched item is acted on; touchEvent sets it to 3 and
     * processSelectedItem decrements it once per draw.
     */
    byte selectedLayoutItemCounter;
    /**
     * Touch x of the pending selection, used to tell whether a trigger's left arrow, middle or
     * right arrow was hit.
     */
    int selectedLayoutItemX;
    /**
     * Copies of language, sound type and hint settings captured whenever the options screen is
     * opened.
     */
    byte tempLangpack;
    boolean tempShowHint;
    byte tempSoundType;
    /**
     * Set by a softkey press; together with showSoftkeyAction and softkeyTime it lets draw fire
     * the chosen item once the key has been held long enough.
     */
    boolean softkeyPressed = false;
    boolean showSoftkeyAction = false;
    /**
     * Milliseconds since the last softkey press, advanced in update by the elapsed time.
     */
    int softkeyTime = 0;
    // per state, per item: {type (0 = button, otherwise trigger), current option, option count, x, y, w, h}
    int[][][] menuLayouts = new int[][][]{
            {
                    {0
                    , 0
                    , 0
                    , 0
                    , 0
                    , 240
                    , 400}
            },
            {
                    {0
                    , 0
                    , 0
                    , 25
                    , 50
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}, {
                    0
                    , 0
                    , 0
                    , 25
                    , 100
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}, {
                    0
                    , 0
                    , 0
                    , 25
                    , 150
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}, {
                    0
                    , 0
                    , 0
                    , 25
                    , 200
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}, {
                    0
                    , 0
                    , 0
                    , 25
                    , 250
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}, {
                    0
                    , 0
                    , 0
                    , 25
                    , 300
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 65
                            , 200 - SimpleMidlet.BUTTON_HEIGHT - 6
                            , 110
                            , SimpleMidlet.BUTTON_HEIGHT}, {
                    0
                            , 0
                            , 0
                            , 65
                            , 206
                            , 110
                            , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 6
                            , 10
                            , 400 - (SimpleMidlet.BUTTON_HEIGHT + 12) * 3
                            , 220
                            , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 6
                    , 10
                    , 400 - (SimpleMidlet.BUTTON_HEIGHT + 12) * 2
                    , 220
                    , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 6
                    , 10
                    , 400 - SimpleMidlet.BUTTON_HEIGHT - 12
                    , 220
                    , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {2
                            , 0
                            , (short) SimpleCanvas.g_soundtypes.length
                            , 10
                            , 100
                            , 220
                            , SimpleMidlet.BUTTON_HEIGHT}, {2
                    , 0
                    , 2
                    , 10
                    , 225
                    , 220
                    , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 0
                    , 120
                    , 400 - SimpleMidlet.BUTTON_HEIGHT
                    , 110
                    , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 120
                            , 400 - SimpleMidlet.BUTTON_HEIGHT
                            , 110
                            , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 10
                            , 400 - SimpleMidlet.BUTTON_HEIGHT - 8
                            , 110
                            , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 0
                    , 120
                    , 400 - SimpleMidlet.BUTTON_HEIGHT - 8
                    , 110
                    , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 25
                            , 270
                            , 190
                            , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 0
                    , 25
                    , 328
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 65
                            , 270
                            , 110
                            , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 0
                    , 65
                    , 328
                    , 110
                    , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 25
                            , 85
                            , 190
                            , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 0
                    , 25
                    , 145
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 0
                    , 25
                    , 203
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 0
                    , 25
                    , 261
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 0
                    , 25
                    , 320
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 10
                            , 400 - SimpleMidlet.BUTTON_HEIGHT
                            , 110
                            , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 120
                            , 400 - SimpleMidlet.BUTTON_HEIGHT
                            , 110
                            , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 25
                            , 85
                            , 190
                            , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 0
                    , 25
                    , 145
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 0
                    , 25
                    , 203
                    , 190
                    , SimpleMidlet.BUTTON_HEIGHT}, {
                    0
                            , 0
                            , 0
                            , 120
                            , 400 - SimpleMidlet.BUTTON_HEIGHT
                            , 110
                            , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 120
                            , 400 - SimpleMidlet.BUTTON_HEIGHT - 8
                            , 110
                            , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 120
                            , 400 - SimpleMidlet.BUTTON_HEIGHT - 8
                            , 110
                            , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 65
                            , 325
                            , 110
                            , SimpleMidlet.BUTTON_HEIGHT}, {0
                    , 0
                    , 0
                    , 65
                    , SimpleMidlet.BUTTON_HEIGHT * 15 / 10 + 325
                    , 110
                    , SimpleMidlet.BUTTON_HEIGHT}
            },
            {
                    {0
                            , 0
                            , 0
                            , 65
                            , 400 - SimpleMidlet.BUTTON_HEIGHT - 8
                            , 110
                            , SimpleMidlet.BUTTON_HEIGHT}
            }
    };
    /**
     * String ids indexed [state][item][option]; draw looks up
     * menuTextId[state][item][menuLayouts[state][item][1]], so an item whose option index can grow
     * needs that many ids. The demo check in main menu item 2 runs once, when the object is built.
     */
    int[][][] menuTextId = new int[][][]{
            {
                    new int[0]
            },
            {
                    {0},
                            {1},
                            {2},
                            {3},
                            {4},
                            {5},
                            {161}
            },
            {
                    {141},
                            {142}
            },
            {
                    {162, 165, 151, 186, 169, 166},
                            {165},
                            {SimpleMidlet.gDemoVersion ? 201 : 169}
            },
            {
                    {148, 145, 146},
                            {148, 147},
                            {160}
            },
            {
                    {160}
            },
            {
                    {141},
                            {142}
            },
            {
                    {168},
                            {167},
                            {168, 167},
                            {161},
                            {160}
            }
            ,
            {
                    {161},
                            {160}
            }
            ,
            {
                    {163},
                            {164},
                            {151},
                            {165},
                            {171}
            }
            ,
            {
                    {161}
            }
            ,
            {
                    {160}
            }
            ,
            {
                    {165},
                            {151},
                            {186},
                            {160}
            }
            ,
            {
                    {160}
            }
            ,
            {
                    {160}
            }
            ,
            {
                    {141},
                            {142}
            }
            ,
            {
                    {161}
            }
    };
    /**
     * draw does nothing while this is false; it is cleared during loading and state hand-offs and
     * set again once the menu is ready.
     */
    boolean redraw = false;
    /**
     * Starts at MENU_STATE_SPLASH, so the first update shows the splash before anything is loaded.
     */
    byte m_bCurrentState = 0;
    /**
     * Splits the splash state into two update calls: the first starts the splash, the second loads
     * the menu.
     */
    boolean showIntro = false;
    /**
     * Refers to the shared image SimpleCanvas.m_Back[0]; releaseMenu drops this reference before
     * the game starts.
     */
    Image m_BackgroundImage = null;
    /**
     * Set by main menu item 2 and demo item 0; update calls performMG once at the end of the tick
     * and clears it.
     */
    boolean performRequest = false;
    final short LANGUAGE_TEXT_Y = 200;
    final short SOUND_TEXT_Y = 200;
    short OPTION_TEXT1_Y = 93;
    short OPTION_TEXT2_Y = 218;
    short OPTION_TEXT3_Y = 410;
    short HELP_TEXT_GAP = 10;
    final short STATS_HEADER_TEXT_Y = 5;
    /**
     * Statistics row baselines on a 640-high design; draw scales them once to AppHeight, e.g. 185
     * with AppHeight 400 gives 185*400/640 = 115.
     */
    short STATS_TEXT1_Y = 185;
    short STATS_TEXT2_Y = 275;
    short STATS_TEXT3_Y = 365;
    short STATS_TEXT4_Y = 455;
    final short HELP_HEADER_TEXT_Y = 10;
    short HELP_TEXT_Y = 100;
    final short CONTINUE_TEXT_Y = 50;
    /**
     * Statistics frame size and spacing on a 360 by 640 design, scaled once in draw before first
     * use.
     */
    short STATISTIC_HEIGHT = 380;
    short STATISTIC_WIDTH = 340;
    short STATISTIC_OFFSET = 180;
    /**
     * Left margin that centres a box of 90 percent of STATISTIC_WIDTH in 240 pixels; with the
     * unscaled 340 it is (240-306)>>1 = -33, and draw recomputes it after scaling.
     */
    short STATISTIC_GAP = (short) ((240 - (STATISTIC_WIDTH * 9 / 10)) >> 1);
    short STATISTIC_LINE_GAP = 200;

    /**
     * Draws a three-slice button: res holds left cap, middle and right cap side by side, each
     * resElementWidth wide, with the normal row at y 0 and the highlighted row at y
     * resElementHeight. The middle slice is tiled under a clip, the caps are drawn at both ends,
     * and the label is centred in the button.
     */
    static void drawButton(Graphics g, int x, int y, int w, int h, boolean selected, Image res, int resElementWidth, int resElementHeight, boolean active, String text, boolean centered) {
        int i, x_off;
        int y_off;
        // Enough middle tiles to cover the inner width, one extra to fill the remainder: w 190 and
        // element 20 give (190-40)/20+1 = 8 tiles over 160 pixels, cut back to the 150 inner
        // pixels by the clip.
        int n = (w - (resElementWidth << 1)) / resElementWidth + 1;
        // Limits tiling to the area between the caps so the last tile does not paint over the
        // right cap.
        g.setClip(x + resElementWidth, 0, w - (resElementWidth << 1), SimpleCanvas.AppHeight);

        // Only a selected button that is also active uses the highlighted row; header buttons pass
        // active false and always draw the plain row.
        if (selected && active) {
            y_off = resElementHeight;
        } else {
            y_off = 0;
        }
        for (i = 0; i < n; i++) {
            g.drawRegion(res, resElementWidth, y_off, resElementWidth, resElementHeight, 0,
                    x + (i + 1) * resElementWidth, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
        }
        // Restores a full-screen clip before the caps, because the caps sit outside the tiling
        // clip.
        g.setClip(0, 0, 240, SimpleCanvas.AppHeight);
        g.drawRegion(res, 0, y_off, resElementWidth, resElementHeight, 0,
                x, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
        g.drawRegion(res, resElementWidth << 1, y_off, resElementWidth, resElementHeight, 0,
                x + w - resElementWidth, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
        // The label is anchored HCENTER|BOTTOM at the button's centre plus half a font height,
        // which centres one line vertically, and it is limited to 90 percent of the button width.
        x_off = w / 2;
        y_off = h / 2;
        if (centered) {
            // Font 1 is used when selected and active or when centered; the height offset uses the
            // font chosen by selected and active alone.
            FontManager.instance.drawString(g, (selected && active) || centered ? 1 : 0, text,
                    x + x_off, y + y_off + (FontManager.instance.getFontHeight((selected && active) ? 1 : 0) >> 1), w * 9 / 10, Graphics.HCENTER | Graphics.BOTTOM);
        } else {
            FontManager.instance.drawString(g, (selected && active) || centered ? 1 : 0, text,
                    x + x_off, y + y_off + (FontManager.instance.getFontHeight((selected && active) ? 1 : 0) >> 1), w * 9 / 10, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    /**
     * Fills each 240-wide column from offset down to AppHeight with tile 0, then places tile 1 on
     * top at offset, stepping columns by tile 0's width.
     */
    static void drawMenu(Graphics g, int offset) {
        for (int x = 0; x < 240; x += m_TilesImage[0].getWidth()) {
            for (int y = offset; y < SimpleCanvas.AppHeight; y += m_TilesImage[0].getHeight()) {
                g.drawImage(m_TilesImage[0], x, y, 0);
            }
            g.drawImage(m_TilesImage[1], x, offset, 0);
        }
    }

    /**
     * Looks up string id in the loaded text pack and draws it as one line or wrapped to width,
     * each line dy lower by the font height. A failure while loading or wrapping is swallowed and
     * draws whatever lines were gathered. In demo builds id 169 is swapped for 201, and id 187
     * gets the MIDlet-Version property on its own line in front.
     */
    static void drawText(Graphics g, int x, int y, int id, int color, int justify, boolean multiline, int width, int textGap) {
        int dy = 0;
        Vector paragraphs = new Vector();
        String tmp = null;
        if ((id == 169) && (SimpleMidlet.gDemoVersion)) {
            id = 201;
        }
        // Any id but 187 is drawn as it is stored in the pack.
        if (id != 187) {
            try {
                if (multiline) {
                    // wrapText returns a new Vector of lines, which replaces the empty one made
                    // above.
                    paragraphs = FontManager.instance.wrapText(color, ResourceManager.getStringData(id, SimpleCanvas.m_Texts), width);
                } else {
                    paragraphs.addElement(ResourceManager.getStringData(id, SimpleCanvas.m_Texts));
                }
            } catch (Exception e) {
            }
            // Lines are stacked downwards from y because each is anchored by the caller's justify,
            // usually BOTTOM, at y plus dy.
            dy = 0;
            for (int j = 0; j < paragraphs.size(); j++) {
                FontManager.instance.drawString(g, color, (String) paragraphs.elementAt(j), x, y + dy, justify);
                dy += FontManager.instance.getFontHeight(color);
            }
        } else if (id == 187) {
            tmp = null;
            try {
                // Builds the text in two steps so the version line ends up first: the pack string
                // plus a newline, then the version and a newline in front of it.
                tmp = ResourceManager.getStringData(187, SimpleCanvas.m_Texts) + "\n";
                tmp = SimpleCanvas.midlet_instance.getProperty("MIDlet-Version", "") + "\n" + tmp;
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
            try {
                if (multiline) {
                    // Text 187 never wraps wider than 216 pixels, whatever width the caller
                    // passes.
                    if (width > 216) {
                        width = 216;
                    }
                    paragraphs = FontManager.instance.wrapText(color, tmp, width);
                } else {
                    paragraphs.addElement(tmp);
                }
            } catch (Exception e) {
            }
            dy = 0;
            for (int j = 0; j < paragraphs.size(); j++) {
                FontManager.instance.drawString(g, color, (String) paragraphs.elementAt(j), x, y + dy, justify);
                dy += FontManager.instance.getFontHeight(color);
            }
        }
    }

    /**
     * Same line layout as the id overload, but draws a literal string, which draw uses for the
     * numbers on the statistics screen.
     */
    static void drawText(Graphics g, int x, int y, String id, int color, int justify, boolean multiline, int width, int textGap) {
        int dy = 0;
        Vector paragraphs = new Vector();
        try {
            if (multiline) {
                paragraphs = FontManager.instance.wrapText(color, id, width);
            } else {
                paragraphs.addElement(id);
            }
        } catch (Exception e) {
        }
        dy = 0;
        for (int j = 0; j < paragraphs.size(); j++) {
            FontManager.instance.drawString(g, color, (String) paragraphs.elementAt(j), x, y + dy, justify);
            dy += FontManager.instance.getFontHeight(color);
        }
    }

    /**
     * Type 0 draws m_Back[0] at the top, tiles m_Back[1] below it and puts m_Back[2] at the bottom
     * once the space left is at most one tile; type 1 tiles m_Back[3] from y 0; other types tile
     * m_Back[1] from y 0 with no top or bottom piece. With AppHeight 400, a top 100 high and tiles
     * 60 high, tiles go at 100, 160, 220 and 280, then the bottom piece at 340 ends the column at
     * 400.
     */
    static void fillBackground(Graphics g, byte type) {
        int dy = 0;
        int suid = 1;
        if (type == 1) {
            suid = 3;
        }
        // Columns step by the width of m_Back[0] for every type, so all background pieces are
        // assumed to share that width.
        for (int x = 0; x < 240; x += SimpleCanvas.m_Back[0].getWidth()) {
            if (type == 0) {
                g.drawImage(SimpleCanvas.m_Back[0], x, 0, 0);
                dy = SimpleCanvas.m_Back[0].getHeight();
                dy += 0;
            } else {
                dy = 0;
            }
            while (dy < SimpleCanvas.AppHeight) {
                g.drawImage(SimpleCanvas.m_Back[suid], x, dy, 0);
                dy += SimpleCanvas.m_Back[suid].getHeight();
                if ((type == 0) &&
                        (SimpleCanvas.AppHeight - dy) <= SimpleCanvas.m_Back[suid].getHeight()) {
                    g.drawImage(SimpleCanvas.m_Back[2], x, dy, 0);
                    // Steps past the bottom piece by the tile height, which normally ends the
                    // while loop for this column.
                    dy += SimpleCanvas.m_Back[suid].getHeight();
                }
            }
        }
    }

    /**
     * Type 0 draws m_Back[1] once, anchored to the bottom-left corner; any other type draws
     * nothing.
     */
    static void fillBackground2(Graphics g, byte type) {
        if (type == 0) {
            g.drawImage(SimpleCanvas.m_Back[1], 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
    }

    /**
     * Moves focus down with wraparound; with 3 items, item 2 goes to 0.
     */
    void NextElement() {
        int itemsNum = menuLayouts[m_bCurrentState].length;
        menuLayoutItem = (byte) (((menuLayoutItem + 1) < itemsNum) ? (menuLayoutItem + 1) : 0);
    }

    /**
     * Moves focus up with wraparound; with 3 items, item 0 goes to 2.
     */
    void PrevElement() {
        int itemsNum = menuLayouts[m_bCurrentState].length;
        menuLayoutItem = (byte) (((menuLayoutItem - 1) >= 0) ? (menuLayoutItem - 1) : (itemsNum - 1));
    }

    /**
     * Back key handler; for most states it focuses the screen's leave or cancel item and calls
     * processAction, so back takes the same path as pressing that item. States not listed ignore
     * back.
     */
    void back() {
        switch (m_bCurrentState) {
            case MENU_STATE_DEMO:
                menuLayoutItem = 1;
                processAction();
                break;
            case MENU_STATE_DEMO_BUY_LATER:
                menuLayoutItem = 0;
                processAction();
                break;
            case MENU_STATE_MAIN_MENU:
                // Back on the main menu ends the application at once, without a confirmation
                // screen.
                SimpleCanvas.instance.destroyApp(true);
                break;
            case MENU_STATE_MAIN_MENU_OPTION:
                menuLayoutItem = 2;
                processAction();
                break;
            // The continue and new-game screens return straight to the main menu without calling
            // processAction, so no click sound is played.
            case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
                m_bCurrentState = MENU_STATE_MAIN_MENU;
                menuLayoutItem = 0;
                break;
            case MENU_STATE_MAIN_MENU_START_CONTINUE:
                m_bCurrentState = MENU_STATE_MAIN_MENU;
                menuLayoutItem = 0;
                break;
            case MENU_STATE_MAIN_MENU_HELP:
                menuLayoutItem = 0;
                processAction();
                break;
            case MENU_STATE_MAIN_MENU_PAUSE:
                menuLayoutItem = 0;
                processAction();
                break;
            case MENU_STATE_MAIN_MENU_ABOUT:
                menuLayoutItem = 0;
                processAction();
                break;
            case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
                menuLayoutItem = 3;
                processAction();
                break;
            default:
                break;
        }
    }

    /**
     * Prepares the menu: scales item heights once, lazily loads texts and images, loads fonts on
     * the first run only, and calls loadingUpdate between steps so the loading indicator set up by
     * initLoading advances.
     */
    void createMenu() {
        SimpleCanvas.loadingUpdate();
        // Item y values are laid out for a 400-high screen; multiplying before dividing keeps
        // precision, e.g. y 300 with AppHeight 320 gives 96000/400 = 240.
        if (!resize) {
            for (int i = 0; i < menuLayouts.length; i++) { //states

                for (int j = 0; j < menuLayouts[i].length; j++) { //rects
                    menuLayouts[i][j][4] *= SimpleCanvas.AppHeight;
                    menuLayouts[i][j][4] /= 400;
                }
            }
            resize = true;
        }

        try {
            // A failure anywhere in this block skips the loads after it and is only reported, so
            // later drawing can meet null images.
            SimpleCanvas.midlet_instance.updateMGState();
            SimpleCanvas.loadingUpdate();
            // Texts are loaded here only if nothing loaded them yet; update and the language
            // screen load them first in their paths.
            if (SimpleCanvas.m_Texts == null) {
                SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
            }
            SimpleCanvas.loadingUpdate();
            if (SimpleCanvas.m_ButtonArrowImage == null) {
                SimpleCanvas.m_ButtonArrowImage = Image.createImage("/arrows.png");
                // The arrow image is a 2 by 2 grid: left and right arrows side by side, normal row
                // on top and selected row below, as drawTrigger reads it.
                SimpleCanvas.m_ButtonArrowWidth = (short) (SimpleCanvas.m_ButtonArrowImage.getWidth() >> 1);
                SimpleCanvas.m_ButtonArrowHeight = (short) (SimpleCanvas.m_ButtonArrowImage.getHeight() >> 1);
            }
            SimpleCanvas.loadingUpdate();

            if (SimpleCanvas.m_HeaderImage == null) {
                SimpleCanvas.m_HeaderImage = Image.createImage("/header.png");
                // The header image holds three equal slices, the left cap, middle and right cap
                // that drawButton expects.
                SimpleCanvas.m_HeaderElementWidth = (short) (SimpleCanvas.m_HeaderImage.getWidth() / 3);
                SimpleCanvas.m_HeaderElementHeight = (short) (SimpleCanvas.m_HeaderImage.getHeight());
            }
            SimpleCanvas.loadingUpdate();
            if (m_StatisticsImage == null) {
                m_StatisticsImage = Image.createImage("/table.png");
                m_StatisticsImageW = (byte) (m_StatisticsImage.getWidth() / 12);
                m_StatisticsImageH = (byte) (m_StatisticsImage.getHeight());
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
            // The logo is loaded on every call, unlike the other images, because releaseMenu sets
            // it to null.
            m_LogoImage = Image.createImage("/main_menu_logo.png");
            SimpleCanvas.loadingUpdate();
        }
        catch (Exception e) {
            ErrorReporter.report(e);
        }
        // Syncs the options screen's sound trigger with the current sound type before the screen
        // can be shown.
        menuLayouts[4][0][1] = SimpleCanvas.g_soundtype;
        SimpleCanvas.loadingUpdate();
        try {
            // Fonts are created only once per run; SimpleMidlet.loadmedia records that, and later
            // calls just advance the loading indicator.
            if (!SimpleMidlet.loadmedia) {
                ResourceManager.setResourcePackagePrefix("font");

                // Font slots start at 1; FONT_DESCRIPTIOR holds pairs, the image at 2n and the
                // binary data at 2n+1, and every font uses entry 1 of FONT_OVERLAY and
                // FONT_HEIGHT.
                for (int n = 1; n < SimpleCanvas.FONT_NUMBER; n++) {
                    FontManager.getInstance(SimpleCanvas.FONT_NUMBER).createFont(
                            n,
                            ResourceManager.getImageData(SimpleCanvas.FONT_DESCRIPTIOR[n * 2]),
                            ResourceManager.getBinaryData(SimpleCanvas.FONT_DESCRIPTIOR[(n * 2) + 1]),
                            SimpleCanvas.FONT_OVERLAY[1],
                            SimpleCanvas.FONT_HEIGHT[1]
                    );
                }
                SimpleCanvas.loadingUpdate();
                ResourceManager.setResourcePackagePrefix("sound");
                // Calls loadingUpdate once every cycle_state+2 passes; with a cache size of 9,
                // cycle_state is 4 and the update comes on the sixth pass.
                byte cycle = 0;
                int n_sounds = SimpleMidlet.MEDIA_CACHE_SIZE;
                byte cycle_state = (byte) (n_sounds / 3 + 1);
                for (int k = 0; k < n_sounds; k++) {
                    if ((cycle > cycle_state) || (k == n_sounds)) {
                        cycle = 0;
                        SimpleCanvas.loadingUpdate();
                    } else {
                        cycle++;
                    }
                }
                SimpleMidlet.loadmedia = true;
                SimpleCanvas.loadingUpdate();
            } else {
                // The later-run path still advances the loading indicator a few steps without
                // loading anything.
                SimpleCanvas.loadingUpdate();
                SimpleCanvas.loadingUpdate();
                SimpleCanvas.loadingUpdate();
                SimpleCanvas.loadingUpdate();
            }
        } catch (Exception e) {
        }
        // Clearing this makes update restart the menu music on the next tick after a reload.
        startMusic = false;
    }

    /**
     * Paints the current screen only while redraw is set: a per-state background and text, then
     * every item of the state's layout, the frame on top, then the softkey hold check and the
     * pending-touch step.
     */
    void draw(Graphics g) {
        if (redraw)
        {
            MAIN_MENU_OFFSET = (short) (SimpleCanvas.AppHeight);
            switch (m_bCurrentState) {
                case MENU_STATE_SOUND_REQUEST:
                    fillBackground(g, (byte) 0);
                    drawText(g, 120, 200,
                            140, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 192, FontManager.instance.getFontHeight(1) >> 1);
                    break;
                case MENU_STATE_LANGUAGE_SELECT:
                    fillBackground(g, (byte) 0);
                    break;
                case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
                    fillBackground(g, (byte) 1);

                    break;
                case MENU_STATE_MAIN_MENU_PAUSE:
                    fillBackground(g, (byte) 1);
                    break;
                case MENU_STATE_MAIN_MENU_OPTION:
                    fillBackground(g, (byte) 1);
                    drawText(g, 48, OPTION_TEXT1_Y,
                            144, 1, Graphics.LEFT | Graphics.BOTTOM, true, 192, FontManager.instance.getFontHeight(1) >> 1);
                    drawText(g, 48, OPTION_TEXT2_Y,
                            101, 1, Graphics.LEFT | Graphics.BOTTOM, true, 192, FontManager.instance.getFontHeight(1) >> 1);
                    break;
                case MENU_STATE_MAIN_MENU_STATS:
                    // The statistics metrics are scaled on first display from a 360 by 640 design:
                    // width 340 becomes 340*240/360 = 226, and the gap becomes (240-203)>>1 = 18.
                    fillBackground(g, (byte) 1);
                    if (!resize_stats) {
                        STATISTIC_WIDTH = (short) (STATISTIC_WIDTH * 240 / 360);
                        STATISTIC_HEIGHT = (short) (STATISTIC_HEIGHT * SimpleCanvas.AppHeight / 640);
                        STATISTIC_OFFSET = (short) (STATISTIC_OFFSET * SimpleCanvas.AppHeight / 640);
                        STATISTIC_LINE_GAP = (short) (STATISTIC_LINE_GAP * SimpleCanvas.AppHeight / 640);
                        STATISTIC_GAP = (short) ((240 - (STATISTIC_WIDTH * 9 / 10)) >> 1);

                        STATS_TEXT1_Y = (short) (STATS_TEXT1_Y * SimpleCanvas.AppHeight / 640);

                        STATS_TEXT2_Y = (short) (STATS_TEXT2_Y * SimpleCanvas.AppHeight / 640);

                        STATS_TEXT3_Y = (short) (STATS_TEXT3_Y * SimpleCanvas.AppHeight / 640);

                        STATS_TEXT4_Y = (short) (STATS_TEXT4_Y * SimpleCanvas.AppHeight / 640);
                        resize_stats = true;
                    }
                    SimpleCanvas.instance.drawHintFrame(g, STATISTIC_WIDTH, STATISTIC_HEIGHT);
                    try {
                        drawButton(g, 40,
                                5
                                , 160,         //w
                                SimpleMidlet.BUTTON_HEIGHT,          //h
                                false,
                                SimpleCanvas.m_HeaderImage,
                                SimpleCanvas.m_HeaderElementWidth,
                                SimpleCanvas.m_HeaderElementHeight,
                                false,
                                ResourceManager.getStringData(38, SimpleCanvas.m_Texts),
                                true);
                    } catch (Exception e1) {
                    }

                    // Half the font height is passed as the text gap for every statistics line.
                    int lineheight = FontManager.instance.getFontHeight(1) >> 1;

                    System.out.println("+++++++++lineheight = " + lineheight);
                    // Labels sit at the left margin plus half a table element and wrap to what is
                    // left of a 160-pixel column.
                    drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT1_Y,
                            116, 1, Graphics.LEFT | Graphics.BOTTOM, true, 160 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), lineheight);
                    drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT2_Y,
                            117, 1, Graphics.LEFT | Graphics.BOTTOM, true, 160 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), lineheight);
                    drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT3_Y,
                            118, 1, Graphics.LEFT | Graphics.BOTTOM, true, 160 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), lineheight);
                    drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT4_Y,
                            119, 1, Graphics.LEFT | Graphics.BOTTOM, true, 160 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), lineheight);
                    // Shows last_level_time as minutes and two-digit seconds; 125 becomes "2:05",
                    // since seconds under 10 get a leading zero.
                    drawText(g, (240 - STATISTIC_GAP) - (m_StatisticsImageW >> 1), STATS_TEXT1_Y,
                            "" + GameField.last_level_time / 60 + ":" + (GameField.last_level_time % 60 > 9 ? "" + GameField.last_level_time % 60 : ("0" + GameField.last_level_time % 60)), 1, Graphics.RIGHT | Graphics.BOTTOM
                            , true, 120 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)),
                            lineheight);
                    drawText(g, (240 - STATISTIC_GAP) - (m_StatisticsImageW >> 1), STATS_TEXT2_Y,
                            "" + GameField.last_level_timebonus, 1, Graphics.RIGHT | Graphics.BOTTOM
                            , true, 120 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)),
                            lineheight);
                    drawText(g, (240 - STATISTIC_GAP) - (m_StatisticsImageW >> 1), STATS_TEXT3_Y,
                            "" + GameField.last_level_score, 1, Graphics.RIGHT | Graphics.BOTTOM
                            , true, 120 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)),
                            lineheight);
                    drawText(g, (240 - STATISTIC_GAP) - (m_StatisticsImageW >> 1), STATS_TEXT4_Y,
                            "" + SimpleCanvas.g_points, 1, Graphics.RIGHT | Graphics.BOTTOM
                            , true, 120 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)),
                            lineheight);
                    break;
                case MENU_STATE_MAIN_MENU_HELP:
                    fillBackground(g, (byte) 1);
                    // Help and about share one scrolling text view; about passes id 187, so
                    // drawText puts the MIDlet version in front of it.
                    drawHelpText(g, 154, 152);
                    break;
                case MENU_STATE_MAIN_MENU_ABOUT:
                    fillBackground(g, (byte) 1);
                    drawHelpText(g, 187, 186);
                    break;
                case MENU_STATE_MAIN_MENU_EXIT:
                    fillBackground(g, (byte) 1);
                    // The exit screen doubles as the restart confirmation when restartRequest is
                    // set; otherwise its text depends on whether the game is paused.
                    if (restartRequest) {
                        drawText(g, 120, 200,
                                124, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 192, FontManager.instance.getFontHeight(1) >> 1);
                    } else {
                        drawText(g, 120, 200,
                                SimpleCanvas.paused ? 182 : 40, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 192, FontManager.instance.getFontHeight(1) >> 1);
                    }
                    break;
                case MENU_STATE_MAIN_MENU_START_CONTINUE:
                    fillBackground(g, (byte) 1);
                    drawText(g, 120, CONTINUE_TEXT_Y,
                            172, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 192, FontManager.instance.getFontHeight(1) >> 1);
                    break;
                case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
                    fillBackground(g, (byte) 1);
                    drawText(g, 120, CONTINUE_TEXT_Y,
                            121, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 192, FontManager.instance.getFontHeight(1) >> 1);
                    break;
                case MENU_STATE_SPLASH:
                    break;
                case MENU_STATE_DEMO:
                    fillBackground(g, (byte) 1);
                    // Both demo screens turn SimpleCanvas.showHint on every frame; processAction
                    // turns it off when they are left.
                    SimpleCanvas.showHint = true;
                    break;
                case MENU_STATE_DEMO_BUY_LATER:
                    fillBackground(g, (byte) 1);
                    SimpleCanvas.showHint = true;
                    break;
                case MENU_STATE_MAIN_MENU:
                    // Centres the background vertically and places the logo horizontally centred
                    // at (menu_y + logo height)/4; with AppHeight 400, background 360 and logo 80,
                    // menu_y is 20 and the logo y is 25.
                    int menu_y = SimpleCanvas.AppHeight - m_BackgroundImage.getHeight();
                    menu_y >>= 1;
                    g.drawImage(m_BackgroundImage, 0, menu_y, 0);
                    g.drawImage(m_LogoImage, 120 - (m_LogoImage.getWidth() / 2), (menu_y + m_LogoImage.getHeight()) >> 2, 0);

                    drawMenu(g, MAIN_MENU_OFFSET);
                    if (SimpleMidlet.gDemoVersion) {
                        // Demo text blinks: it is drawn during the first 1000 ms of every 1500 ms.
                        if ((System.currentTimeMillis() % 1500) < 1000) {
                            drawText(g, 0, FontManager.instance.getFontHeight(1),
                                    203, 1, Graphics.BOTTOM | Graphics.LEFT, true, 1000, FontManager.instance.getFontHeight(1));
                        }
                    }
                    break;
                default:
                    break;
            }//switch
            // Type 0 items are drawn as buttons and any other type as triggers, each labelled from
            // menuTextId with the item's current option; the highlight follows the pending touch
            // in selectedLayoutItem, not keyboard focus.
            int itemsNum = menuLayouts[m_bCurrentState].length;
            for (int j = 0; j < itemsNum; j++) {
                try {
                    if (menuLayouts[m_bCurrentState][j][0] == 0) {
                        // The main menu's third item is not drawn when SimpleCanvas.mg_link is
                        // null; the break stops the loop, so no later item would be drawn either.
                        if ((m_bCurrentState == MENU_STATE_MAIN_MENU) && (j == 2) && (SimpleCanvas.mg_link == null)) {
                            break;
                        }
                        drawButton(g, menuLayouts[m_bCurrentState][j][3], menuLayouts[m_bCurrentState][j][4]
                                , menuLayouts[m_bCurrentState][j][5], menuLayouts[m_bCurrentState][j][6], selectedLayoutItem == j, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, ResourceManager.getStringData(menuTextId[m_bCurrentState][j][menuLayouts[m_bCurrentState][j][1]], SimpleCanvas.m_Texts), false);
                    } else {
                        drawTrigger(g, menuLayouts[m_bCurrentState][j][3], menuLayouts[m_bCurrentState][j][4],
                                menuLayouts[m_bCurrentState][j][5], menuLayouts[m_bCurrentState][j][6], selectedLayoutItem == j,
                                (m_bCurrentState != MENU_STATE_MAIN_MENU_OPTION) ? true : false,
                                ResourceManager.getStringData(menuTextId[m_bCurrentState][j][menuLayouts[m_bCurrentState][j][1]], SimpleCanvas.m_Texts),
                                (short) menuLayouts[m_bCurrentState][j][0]);
                    }
                } catch (Exception e) {
                    // A failure on one item, such as a missing string, stops drawing the items
                    // after it for this frame.
                    System.out.println(e);
                    break;
                }
            }
            // The frame is drawn after the items so it covers anything overlapping the top area.
            SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);
            // a held softkey fires the selected item after half a second
            if (showSoftkeyAction && softkeyPressed && softkeyTime > 500) {
                // keyboardEvent with key 0 clears both softkey flags first, so this fires once;
                // Canvas.FIRE then runs processAction on the item the softkey focused.
                keyboardEvent(0, Canvas.FIRE);
            }


            // Runs after painting, so a touched item shows highlighted for a few frames before its
            // action switches screens.
            processSelectedItem();
        }
    }

    /**
     * Draws scrollable text inside a clip below the header, with kinetic scrolling driven by
     * SimpleCanvas.dragSpeedY, then the header button on top unless headerId is negative.
     */
    void drawHelpText(Graphics g, int id, int headerId) {
        HELP_TEXT_GAP = 10;
        HELP_TEXT_Y = (short) (SimpleCanvas.m_HeaderElementHeight + HELP_TEXT_GAP + 5);
        int clipH = 400 - SimpleMidlet.BUTTON_HEIGHT - 5 - HELP_TEXT_Y;
        int view = clipH;
        int clipW = 240 - (HELP_TEXT_GAP << 1);
        int text_h = SimpleCanvas.getTextHeight(id, clipW, 0) - clipH + FontManager.getInstance(0).getFontHeight(0);
        // At the bottom limit only further upward speed is cancelled, so one frame's step can
        // still pass the limit slightly.
        if (scrollHelpY < -text_h) {
            if (SimpleCanvas.dragSpeedY < 0.f) {
                SimpleCanvas.dragSpeedY = 0.f;
            }
        }
        scrollHelpY += SimpleCanvas.dragSpeedY;
        // The top is a hard stop: the text never scrolls below its start position.
        if (scrollHelpY > 0) {
            scrollHelpY = 0;
        }

        // Speeds between -1 and 1 snap to zero, and the 0.9 decay then slows any remaining fling
        // each frame, e.g. -10 goes to -9 and then -8.1.
        if (SimpleCanvas.dragSpeedY < 1.f && SimpleCanvas.dragSpeedY > -1.f) {
            SimpleCanvas.dragSpeedY = 0.f;
        }
        SimpleCanvas.dragSpeedY *= 0.9f;
        g.setClip(0, HELP_TEXT_Y, 240, view);
        try {
            // Drawing starts one line below the clip top because drawText anchors lines by their
            // bottom edge.
            drawText(g, 120,
                    HELP_TEXT_Y + scrollHelpY +
                            FontManager.getInstance(0).getFontHeight(0),
                    id
                    , 0
                    , Graphics.HCENTER | Graphics.BOTTOM
                    , true
                    , 240 - (HELP_TEXT_GAP << 1), FontManager.instance.getFontHeight(0) / 3);
        } catch (Exception e1) {
            System.out.println("error in text");
        }
        // The full clip is restored before the header so it is not cut by the text clip.
        g.setClip(0, 0, 240, SimpleCanvas.AppHeight);
        if (headerId >= 0) {
            try {
                drawButton(g, 40,
                        10, 160,         //w
                        SimpleCanvas.m_HeaderElementHeight,          //h
                        false,
                        SimpleCanvas.m_HeaderImage,
                        SimpleCanvas.m_HeaderElementWidth,
                        SimpleCanvas.m_HeaderElementHeight,
                        false,
                        ResourceManager.getStringData(headerId,
                                SimpleCanvas.m_Texts),
                        true);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Draws a trigger as a button inset by one arrow width on each side with arrows at both ends;
     * a type of 3 draws the arrows only. The arrows use the selected row of the arrow image when
     * selected.
     */
    void drawTrigger(Graphics g, int x, int y, int w, int h, boolean selected, boolean ui, String text, short state) {
        if (state != 3) {
            // ui false gives the inactive header look used on the options screen.
            if (ui) {
                drawButton(g, x + SimpleCanvas.m_ButtonArrowWidth, y,
                        w - (SimpleCanvas.m_ButtonArrowWidth << 1), h, selected, SimpleCanvas.m_ButtonImage,
                        SimpleCanvas.m_ButtonElementWidth,
                        SimpleCanvas.m_ButtonElementHeight, true, text, false);
            } else {
                drawButton(g, x + SimpleCanvas.m_ButtonArrowWidth, y,
                        w - (SimpleCanvas.m_ButtonArrowWidth << 1), h, selected, SimpleCanvas.m_HeaderImage,
                        SimpleCanvas.m_HeaderElementWidth,
                        SimpleCanvas.m_HeaderElementHeight,
                        false, text, false);
            }
        }
        int n_y;
        if (selected) {
            n_y = SimpleCanvas.m_ButtonArrowHeight; //source y
        } else {
            n_y = 0;
        }
        g.drawRegion(SimpleCanvas.m_ButtonArrowImage, 0, n_y, SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight, 0, x, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
        g.drawRegion(SimpleCanvas.m_ButtonArrowImage, SimpleCanvas.m_ButtonArrowWidth, n_y, SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight, 0, x + w - SimpleCanvas.m_ButtonArrowWidth, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
    }

    /**
     * Key handler: softkeys focus a per-state item and arm the hold timer that draw checks, the
     * direction keys and keypad 2, 4, 6 and 8 move focus or cycle a trigger's option, and FIRE or
     * keypad 5 commits. Every call first clears the softkey flags, so any later key event disarms
     * a pending hold.
     */
    void keyboardEvent(int keyCode, int gameAction) {
        softkeyPressed = false;
        showSoftkeyAction = false;
        if (keyCode == SimpleCanvas.SOFTKEY_LEFT) {
            softkeyTime = 0;
            softkeyPressed = true;
            switch (m_bCurrentState) {
                // The left softkey focuses the positive or confirm item of each screen; states not
                // listed get no focus change and the hold stays unarmed.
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
                case MENU_STATE_MAIN_MENU_EXIT:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_STATS:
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
                case MENU_STATE_MAIN_MENU_OPTION:
                    menuLayoutItem = 2;
                    showSoftkeyAction = true;
                    break;
                default:
                    break;
            }
        }
        if (keyCode == SimpleCanvas.SOFTKEY_RIGHT) {
            softkeyTime = 0;
            softkeyPressed = true;
            switch (m_bCurrentState) {
                case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
                    break;
                case MENU_STATE_LANGUAGE_SELECT:
                    break;
                case MENU_STATE_MAIN_MENU:
                    menuLayoutItem = 0;
                    // The right softkey on the main menu sets start item 0's option to its last
                    // entry, i.e. option count minus one, changing the label drawn for it.
                    menuLayouts[MENU_STATE_MAIN_MENU][menuLayoutItem][1] = (short) (menuLayouts[MENU_STATE_MAIN_MENU][menuLayoutItem][2] - 1);
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_SOUND_REQUEST:
                    menuLayoutItem = 1;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_OPTION:
                    menuLayoutItem = 2;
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
                case MENU_STATE_MAIN_MENU_HELP:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_PAUSE:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_STATS:
                    break;
                case MENU_STATE_MAIN_MENU_ABOUT:
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
                default:
                    break;
            }
        }
        // Numbers are the MIDP Canvas constants: game actions UP 1, LEFT 2, RIGHT 5, DOWN 6 and
        // FIRE 8, and key codes 50, 52, 53, 54 and 56 for keypad 2, 4, 5, 6 and 8.
        if (6 == gameAction || 56 == keyCode) {
            NextElement();
        }
        if (2 == gameAction || 52 == keyCode) {
            // Left or right on a trigger cycles its option instead of moving focus, so a trigger's
            // value can change without leaving it.
            if (menuLayouts[m_bCurrentState][menuLayoutItem][0] > 0) {
                processTrigger(true);
            } else {
                PrevElement();
            }
        }
        if (5 == gameAction || 54 == keyCode) {
            if (menuLayouts[m_bCurrentState][menuLayoutItem][0] > 0) {
                processTrigger(false);
            } else {
                NextElement();
            }
        }
        if (1 == gameAction || 50 == keyCode) {
            PrevElement();
        }
        if ((8 == gameAction || 53 == keyCode))
        {
            // FIRE acts only on type 0 buttons and type 1 triggers; type 2 triggers such as the
            // options settings change only through left and right.
            if ((menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0) || (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1)) {
                processAction();
            }
        }
    }

    /**
     * Menu key handler: pause resumes via item 0, the main menu opens settings via item 1, and
     * other states ignore it.
     */
    void menu() {
        switch (m_bCurrentState) {
            case MENU_STATE_MAIN_MENU_PAUSE:
                menuLayoutItem = 0;
                processAction();
                break;
            case MENU_STATE_MAIN_MENU_OPTION:
                break;

            case MENU_STATE_MAIN_MENU:
                menuLayoutItem = 1;
                processAction();
                break;

            default:
                break;
        }
    }

    /**
     * Commits the focused item of the current state: it may switch m_bCurrentState, reset focus,
     * change SimpleCanvas game state, settings or progress, save data or end the app. Each branch
     * sets menuLayoutItem itself, so the next screen opens with a chosen item focused.
     */
    void processAction() {
        // No click sound on the language and sound screens, which come before the player has
        // chosen whether to have sound.
        if ((m_bCurrentState != MENU_STATE_LANGUAGE_SELECT) && (m_bCurrentState != MENU_STATE_SOUND_REQUEST)) {
            SimpleCanvas.playSound(4);
        }
        switch (m_bCurrentState) {
            case MENU_STATE_LANGUAGE_SELECT:
                // The focused item index is the language pack index; the old pack is dropped and
                // collected before the new one loads to lower peak memory, then the choice is
                // saved.
                SimpleCanvas.currentLangpack = (byte) (menuLayoutItem);
                try {
                    SimpleCanvas.m_Texts = null;
                    J2MEProxy.gc();
                    SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
                    SimpleCanvas.SaveData();
                } catch (Exception e) {
                    ErrorReporter.report(e);
                }
                m_bCurrentState = MENU_STATE_SOUND_REQUEST;
                menuLayoutItem = 0;
                break;
            case MENU_STATE_SOUND_REQUEST:
                // Turning sound on keeps an earlier non-zero sound type and otherwise picks 1;
                // turning it off forces type 0.
                if (menuLayoutItem == 0) {
                    SimpleCanvas.g_enablesound = true;
                    SimpleCanvas.g_soundtype = (byte) (SimpleCanvas.g_soundtype > 0 ? SimpleCanvas.g_soundtype : 1);
                } else if (menuLayoutItem == 1) {
                    SimpleCanvas.g_enablesound = false;
                    SimpleCanvas.g_soundtype = 0;
                }
                // Copies the choice into the options screen's sound trigger so it shows the same
                // value later.
                menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1] = SimpleCanvas.g_soundtype;
                m_bCurrentState = MENU_STATE_MAIN_MENU;
                menuLayoutItem = 0;
                break;

            case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
                scrollHelpY = 0;
                // Entering options snapshots language, sound type and hint settings into the temp
                // fields before any trigger changes them.
                if (menuLayoutItem == 0) {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
                    tempLangpack = SimpleCanvas.currentLangpack;
                    tempSoundType = SimpleCanvas.g_soundtype;
                    tempShowHint = SimpleCanvas.g_skiphints;
                    menuLayoutItem = 0;
                }
                // These checks run in sequence; each branch sets menuLayoutItem to 0, and since
                // the item 0 check comes first, no branch falls into another.
                if (menuLayoutItem == 1) {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
                    menuLayoutItem = 0;
                    // Resets the help screen button's option so its label lookup uses option 0.
                    menuLayouts[m_bCurrentState][0][1] = 0;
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

            case MENU_STATE_MAIN_MENU:
                if (menuLayoutItem == 0) { //start
                    // A new game, or any start in a demo build, resets progress and leaves the
                    // menu at once; otherwise the player chooses between continuing and a new
                    // game.
                    if (SimpleCanvas.g_newGame || SimpleMidlet.gDemoVersion) {
                        resetGame(false);
                        // g_ispy picks the game state to enter: 1 when it is 0, otherwise 2.
                        SimpleCanvas.currentState = ((SimpleCanvas.g_ispy == 0) ? (byte) 1 : (byte) 2);
                        releaseMenu();
                    } else {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
                        menuLayoutItem = 0;
                    }
                }
                if (menuLayoutItem == 1) { //settings
                    m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                    menuLayoutItem = 0;
                }
                // The third main menu item only raises performRequest; update handles it at the
                // end of the tick.
                if (menuLayoutItem == 2) {
                    performRequest = true;
                }

                break;
            case MENU_STATE_MAIN_MENU_HELP:
                if (menuLayoutItem == 0) {
                    // Help returns to the screen it was opened from: the pause menu with its help
                    // item focused, or the settings menu.
                    if (SimpleCanvas.paused) {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
                        menuLayoutItem = 2;
                    } else {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                        menuLayoutItem = 0;
                    }
                }
                break;
            case MENU_STATE_MAIN_MENU_OPTION:
                if (menuLayoutItem == 2) {
                    if (SimpleCanvas.paused) {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
                        menuLayoutItem = 3;
                    } else {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                        menuLayoutItem = 0;
                    }
                    // Options are committed only on the leave button: sound type from item 0's
                    // option, hints skipped when item 1's option is 0, then the state is pushed
                    // out and saved.
                    SimpleCanvas.g_soundtype = (byte) menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1];

                    SimpleCanvas.g_skiphints = (menuLayouts[MENU_STATE_MAIN_MENU_OPTION][1][1] == 0);
                    SimpleCanvas.midlet_instance.updateMGState();
                    SimpleCanvas.SaveData();
                }
                break;
            case MENU_STATE_MAIN_MENU_EXIT:
                // The exit screen acts three ways: confirm a level restart, leave a paused game,
                // or quit from the menu.
                if (SimpleCanvas.paused) {
                    if (restartRequest) {

                        if (menuLayoutItem == 0) {
                            // With too few lives the restart becomes a full reset; the location
                            // comes from MAP_OFFSETS for the current ispy_location, moved one on
                            // when that index is non-zero and wrapped to 0 past 53.
                            if (noLives) {
                                SimpleCanvas.g_newGame = true;
                                SimpleCanvas.g_points = 0;
                                SimpleCanvas.g_lives = 3;
                                SimpleCanvas.g_bomb = 0;
                                SimpleCanvas.g_hourglass = 0;
                                SimpleCanvas.g_swap = 0;
                                SimpleCanvas.g_light = 0;
                                SimpleCanvas.g_amuletEnergy = 0;
                                SimpleCanvas.g_artefactParts = 0;
                                SimpleCanvas.g_artefactPartsCollect = 0;
                                SimpleCanvas.g_ispy = 0;
                                SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location];
                                if (SimpleCanvas.ispy_location > 0) {
                                    SimpleCanvas.g_location++;
                                    if (SimpleCanvas.g_location > 53) {
                                        SimpleCanvas.g_location = 0;
                                        SimpleCanvas.ispy_location = 0;
                                    }
                                }
                            } else {
                                // A restart with lives left costs one life, taken from the field's
                                // current count.
                                SimpleCanvas.g_lives = (byte) (SimpleCanvas.instance.field.gameLives - 1);
                            }
                            // The game field is rebuilt only when returning to game state 1.
                            if (SimpleCanvas.previousState == 1) {
                                SimpleCanvas.instance.field.initGameField();
                            }
                            SimpleCanvas.currentState = SimpleCanvas.previousState;
                            // LOAD_MENU with redraw cleared marks the menu as left; update would
                            // rebuild it the next time it runs in that state.
                            m_bCurrentState = MENU_STATE_LOAD_MENU;
                            redraw = false;
                            SimpleCanvas.paused = false;
                            SimpleCanvas.playMusic(131072);
                            menuLayoutItem = 0;
                            noLives = false;
                        } else {
                            // Declining the restart returns to the pause menu with the restart
                            // item focused.
                            m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
                            menuLayoutItem = 1;
                        }
                        restartRequest = false;
                    } else {
                        // From a paused game, item 1 returns to pause with item 4 focused; any
                        // other item frees the game field and leaves to the menu.
                        m_bCurrentState = (menuLayoutItem == 1) ? MENU_STATE_MAIN_MENU_PAUSE : MENU_STATE_LOAD_MENU;
                        if (MENU_STATE_LOAD_MENU == m_bCurrentState) {
                            SimpleCanvas.instance.field.releaseGameField();
                            SimpleCanvas.paused = false;
                            menuLayoutItem = 0;
                        } else {

                            menuLayoutItem = 4;
                        }
                    }
                } else {
                    // Outside a paused game, item 1 returns to the main menu and any other item
                    // selects the exit code -1.
                    m_bCurrentState = (menuLayoutItem == 1) ? MENU_STATE_MAIN_MENU : -1;

                    menuLayoutItem = 0;
                }
                // Exit code -1 stops drawing and destroys the app; an exception from destroyApp is
                // ignored.
                if (m_bCurrentState == -1) {
                    redraw = false;
                    try {
                        SimpleCanvas.midlet_instance.destroyApp(false);
                    } catch (Exception e) {
                    }
                }
                break;
            case MENU_STATE_MAIN_MENU_START_CONTINUE:
                // The new game check comes before continue; it sets focus to 1, so the continue
                // check below does not also fire.
                if (menuLayoutItem == 1) //new
                {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM;
                    menuLayoutItem = 1;
                }
                if (menuLayoutItem == 0) // continue
                {
                    SimpleCanvas.currentState = ((SimpleCanvas.g_ispy == 0) ? (byte) 1 : (byte) 2);
                    // Continuing in state 2 sets GameISpy.continue_game so that game resumes
                    // instead of starting fresh.
                    if (SimpleCanvas.g_ispy == 1) {
                        GameISpy.continue_game = true;
                    }
                    releaseMenu();
                }
                break;
            case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
                // Confirming a new game frees the menu first, then clears all progress the same
                // way resetGame does, but without saving.
                if (menuLayoutItem == 0) {

                    releaseMenu();
                    SimpleCanvas.g_newGame = true;
                    SimpleCanvas.g_points = 0;
                    SimpleCanvas.g_lives = 3;
                    SimpleCanvas.g_bomb = 0;
                    SimpleCanvas.g_hourglass = 0;
                    SimpleCanvas.g_swap = 0;
                    SimpleCanvas.g_light = 0;
                    SimpleCanvas.g_amuletEnergy = 0;
                    SimpleCanvas.g_artefactParts = 0;
                    SimpleCanvas.g_artefactPartsCollect = 0;
                    SimpleCanvas.g_ispy = 0;
                    SimpleCanvas.g_location = 0;
                    SimpleCanvas.g_cycle = 0;
                    SimpleCanvas.ispy_location = 0;
                    // Hint flags are cleared only when g_hints_update is set, and that flag is
                    // reset here so the clearing happens once.
                    if (SimpleCanvas.g_hints_update) {
                        SimpleCanvas.g_hints_update = false;
                        for (int m_i = 0; m_i < 20; m_i++) {
                            SimpleCanvas.g_hints[m_i] = false;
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
            case MENU_STATE_MAIN_MENU_PAUSE:
                if (menuLayoutItem == 1) {
                    if(SimpleCanvas.previousState == 1){
                    // A restart in state 1 needs confirmation only while half the field's
                    // startTime is above its currentTime, e.g. startTime 120 and currentTime 50
                    // give 60 > 50; otherwise the level is rebuilt at once and the amulet energy
                    // cleared.
                    if ((SimpleCanvas.instance.field.startTime >> 1) > SimpleCanvas.instance.field.currentTime) {
                        restartRequest = true;
                        // Under 2 lives means confirming the restart will become a full reset in
                        // the exit handler.
                        noLives = SimpleCanvas.instance.field.gameLives < 2;
                        m_bCurrentState = MENU_STATE_MAIN_MENU_EXIT;
                    } else
                    {
                        noLives = false;
                        restartRequest = false;
                        SimpleCanvas.g_amuletEnergy = 0;
                        SimpleCanvas.instance.field.initGameField();
                        SimpleCanvas.currentState = SimpleCanvas.previousState;

                    m_bCurrentState =  MENU_STATE_LOAD_MENU ;
                    redraw=false;
                    SimpleCanvas.paused = false;
                    SimpleCanvas.playMusic(131072);
                            menuLayoutItem = 0;
                    }
                    }
                    // When the paused game was state 2, restart reinitialises the ispy object at
                    // its current location and resumes at once.
                    if(SimpleCanvas.previousState == 2){
                        SimpleCanvas.instance.ispy.restart(SimpleCanvas.ispy_location);
                        SimpleCanvas.currentState = SimpleCanvas.previousState;

                    m_bCurrentState =  MENU_STATE_LOAD_MENU ;
                    redraw=false;
                    SimpleCanvas.paused = false;
                    SimpleCanvas.playMusic(131072);
                    menuLayoutItem = 0;
                    }
                } else if (menuLayoutItem == 3) {
                    // Pause's options entry takes the same snapshot as the settings path, and
                    // leaving options returns here with item 3 focused.
                    m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
                    tempLangpack = SimpleCanvas.currentLangpack;
                    tempSoundType = SimpleCanvas.g_soundtype;
                    tempShowHint = SimpleCanvas.g_skiphints;
                    menuLayoutItem = 0;
                } else if (menuLayoutItem == 2) { //help
                    m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
                    menuLayoutItem = 0;
                    menuLayouts[m_bCurrentState][0][1] = 0;
                    scrollHelpY = 0;
                } else if (menuLayoutItem == 0) {
                    // Resume: return to the previous game state, stop drawing the menu, unpause
                    // and restart the game music.
                    SimpleCanvas.currentState = SimpleCanvas.previousState;
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    redraw = false;
                    SimpleCanvas.paused = false;
                    SimpleCanvas.playMusic(131072);
                    menuLayoutItem = 0;
                } else if (menuLayoutItem == 4) { //main menu
                    // Main menu from pause frees the game field before the menu is rebuilt.
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    SimpleCanvas.instance.field.releaseGameField();
                    SimpleCanvas.paused = false;
                    menuLayoutItem = 0;
                }
                break;
            case MENU_STATE_MAIN_MENU_STATS:
                // Any action on the statistics screen returns to the game state it was opened
                // from.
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
            // Demo screens clear the hint flag they set in draw; item 0 also raises performRequest
            // before leaving.
            case MENU_STATE_DEMO:
                SimpleCanvas.showHint = false;
                if (menuLayoutItem == 0) {
                    performRequest = true;
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    menuLayoutItem = 0;
                } else if (menuLayoutItem == 1) {
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    menuLayoutItem = 0;

                }
                break;
            case MENU_STATE_DEMO_BUY_LATER:
                SimpleCanvas.showHint = false;
                if (menuLayoutItem == 0) {
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    menuLayoutItem = 0;
                }
                break;
            default:
                break;
        }//switch
    }

    /**
     * Acts on a touch on the fourth draw after touchEvent: the counter goes 3, 2, 1, 0 and fires
     * when it is read as 0. Buttons run processAction; triggers split their width into quarters,
     * with the left quarter stepping back and the right quarter stepping forward.
     */
    void processSelectedItem() {
        if (selectedLayoutItem >= 0) {
            if (selectedLayoutItemCounter-- <= 0) {
                // Touch also moves keyboard focus, so processAction and processTrigger act on the
                // touched item.
                menuLayoutItem = selectedLayoutItem;
                byte itemNum = menuLayoutItem;
                int x = selectedLayoutItemX;
                selectedLayoutItem = -1;
                if (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0) {
                    processAction();
                } else if (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1) {
                    int click_x = x - menuLayouts[m_bCurrentState][itemNum][3];
                    // For width 220 a quarter is 55: touches before x+55 step back and touches
                    // past x+165 step forward.
                    if (click_x < (menuLayouts[m_bCurrentState][itemNum][5] >> 2)) {
                        processTrigger(true);
                    } else if (click_x > ((menuLayouts[m_bCurrentState][itemNum][5] >> 2) * 3)) {
                        processTrigger(false);
                    } else {
                        // Only type 1 triggers act on a touch in the middle half; type 2 ignores
                        // it.
                        processAction();
                    }
                } else {
                    int click_x = x - menuLayouts[m_bCurrentState][itemNum][3];
                    if (click_x < (menuLayouts[m_bCurrentState][itemNum][5] >> 2)) {
                        processTrigger(true);
                    } else if (click_x > ((menuLayouts[m_bCurrentState][itemNum][5] >> 2) * 3)) {
                        processTrigger(false);
                    }
                }
            }
        }
    }

    /**
     * Cycles the focused trigger's option with wraparound, back or forward, then applies the
     * options screen's values at once. When SimpleCanvas.mg_menu is false an option showing text
     * 169 is stepped over by one more step.
     */
    void processTrigger(boolean back) {
        if (back) {
            menuLayouts[m_bCurrentState][menuLayoutItem][1] =
                    (short) ((menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1) >= 0 ? (menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1) : (menuLayouts[m_bCurrentState][menuLayoutItem][2] - 1));
            // The skip is a single extra step, so two adjacent 169 entries would leave the second
            // one shown.
            if (!SimpleCanvas.mg_menu && menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]] == 169) {
                menuLayouts[m_bCurrentState][menuLayoutItem][1] =
                        (short) ((menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1) >= 0 ? (menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1) : (menuLayouts[m_bCurrentState][menuLayoutItem][2] - 1));
            }

        } else {
            menuLayouts[m_bCurrentState][menuLayoutItem][1] =
                    (short) ((menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) < menuLayouts[m_bCurrentState][menuLayoutItem][2] ? (menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) : 0);
            if (!SimpleCanvas.mg_menu && menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]] == 169) {
                menuLayouts[m_bCurrentState][menuLayoutItem][1] =
                        (short) ((menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) < menuLayouts[m_bCurrentState][menuLayoutItem][2] ? (menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) : 0);
            }
        }
        // Reads options screen row 4 whatever the current state is; a changed sound type stops all
        // sounds and turns sound on.
        if (SimpleCanvas.g_soundtype != menuLayouts[4][0][1]) {
            SimpleCanvas.stopAll();
            SimpleCanvas.g_soundtype = (byte) menuLayouts[4][0][1];
            // When paused, marking music as started stops update from replaying menu music over
            // the paused game.
            startMusic = SimpleCanvas.paused;
            SimpleCanvas.g_enablesound = true;
        }
        // Option 1 of the hints trigger shows hints and any other option skips them, which agrees
        // with the commit in processAction for a two-option trigger.
        SimpleCanvas.g_skiphints = (menuLayouts[4][1][1] == 1) ? false : true;
    }

    /**
     * Leaves the menu: stops drawing, drops the background and logo so they can be collected, and
     * marks the menu for rebuilding. It then collects garbage and sleeps 500 ms; an interrupt or
     * error there is ignored.
     */
    void releaseMenu() {
        redraw = false;
        startMusic = false;
        m_BackgroundImage = null;
        m_LogoImage = null;
        m_bCurrentState = MENU_STATE_LOAD_MENU;
        try {
            J2MEProxy.gc();
            Thread.sleep(500);
        } catch (Exception e1) {
        }
    }

    /**
     * Puts all progress fields back to their new-game values, clears hints only when
     * g_hints_update is set, and saves only when savegame is true.
     */
    void resetGame(boolean savegame) {
        SimpleCanvas.g_newGame = true;
        SimpleCanvas.g_points = 0;
        SimpleCanvas.g_lives = 3;
        SimpleCanvas.g_bomb = 0;
        SimpleCanvas.g_hourglass = 0;
        SimpleCanvas.g_swap = 0;
        SimpleCanvas.g_light = 0;
        SimpleCanvas.g_amuletEnergy = 0;
        SimpleCanvas.g_artefactParts = 0;
        SimpleCanvas.g_artefactPartsCollect = 0;
        SimpleCanvas.g_ispy = 0;
        SimpleCanvas.g_location = 0;
        SimpleCanvas.g_cycle = 0;
        SimpleCanvas.ispy_location = 0;

        if (SimpleCanvas.g_hints_update) {
            SimpleCanvas.g_hints_update = false;
            for (int m_i = 0; m_i < 20; m_i++) {
                SimpleCanvas.g_hints[m_i] = false;
            }
        }
        if (savegame) {
            SimpleCanvas.SaveData();
        }
    }

    /**
     * Hit-tests the touch against the current state's item rectangles, edges included; the first
     * match is stored with its x and a 3-frame delay, and nothing happens until
     * processSelectedItem runs from draw.
     */
    void touchEvent(int x, int y) {
        int itemsNum = menuLayouts[m_bCurrentState].length;
        for (int j = 0; j < itemsNum; j++) {
            if (x>=menuLayouts[m_bCurrentState][j][3] && y>=menuLayouts[m_bCurrentState][j][4] && x<=menuLayouts[m_bCurrentState][j][3]+menuLayouts[m_bCurrentState][j][5] && y<=menuLayouts[m_bCurrentState][j][4]+menuLayouts[m_bCurrentState][j][6])
            {
                selectedLayoutItem = (byte) j;
                selectedLayoutItemX = x;
                selectedLayoutItemCounter=3;
                break;
            }
        }
	}

    /**
     * Per-tick logic: advances the softkey hold timer, resets the music request, then handles
     * splash, loading and music for the current state, and finally sends any pending
     * performRequest.
     */
    void update(long elapsed) {
        softkeyTime += elapsed;
        // Music is cleared every tick, so a state that wants music must request it again on each
        // tick.
        SimpleCanvas.setMusic(-1, true);

        switch (m_bCurrentState) {
            case MENU_STATE_SPLASH:
                // First splash tick only starts the splash and clears redraw; the next tick loads
                // the menu.
                if (!showIntro) {
                    redraw = false;
                    SimpleCanvas.initSplash((byte) 0, (byte) -1, (byte) 0);
                    showIntro = true;
                } else {
                    SimpleCanvas.initLoading((byte) 15);
                    m_bCurrentState = MENU_STATE_MAIN_MENU;
                    String tempLang = "en-GB";
                    try {
                        tempLang = SimpleCanvas.midlet_instance.getAppProperty("microedition.locale");
                    } catch (Exception e) {
                    }
                    System.out.println("!!!!!!!!LANG" + tempLang);
                    // Matches the first two letters of the locale, lowercased, against the start
                    // of each pack name; the last match wins and pack 0 is the default, e.g.
                    // "de-DE" selects a pack beginning with "de".
                    String tempLangpack = tempLang.substring(0, 2);
                    tempLangpack = tempLangpack.toLowerCase();

                    SimpleCanvas.currentLangpack = 0;
                    for (byte j = 0; j < SimpleCanvas.lanpacks.length; j++) {
                        if (SimpleCanvas.lanpacks[j].indexOf(tempLangpack) == 0) {
                            SimpleCanvas.currentLangpack = j;
                        }
                    }
                    try {
                        System.out.println("SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack]" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack] + ",num=" + SimpleCanvas.currentLangpack);
                        // Texts are loaded before createMenu, so its own lazy text load is skipped
                        // on this path.
                        SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    }
                    createMenu();
                    SimpleCanvas.loadingUpdate();
                    redraw = true;
                }
                break;
            case MENU_STATE_MAIN_MENU_START_CONTINUE:
            case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
            case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
            case MENU_STATE_MAIN_MENU_OPTION:
            case MENU_STATE_MAIN_MENU_ABOUT:
            case MENU_STATE_DEMO:
            case MENU_STATE_DEMO_BUY_LATER:
            case MENU_STATE_MAIN_MENU_HELP:
            case MENU_STATE_MAIN_MENU:
                SimpleCanvas.setMusic(10, true);
                // Menu screens start the menu sound once per entry while the game is not paused;
                // startMusic blocks repeats until a reload or sound change clears it.
                if (!startMusic) {
                    if (!SimpleCanvas.paused) {
                        SimpleCanvas.playSound(131072);
                        startMusic = true;
                    }
                }
                break;
            case MENU_STATE_MAIN_MENU_STATS:
                SimpleCanvas.setMusic(11, true);
                break;

            case MENU_STATE_LOAD_MENU:
                // Rebuilds the menu after releaseMenu or a return from the game and goes straight
                // to the main menu with drawing on.
                SimpleCanvas.initLoading((byte) 15);
                createMenu();
                SimpleCanvas.loadingUpdate();
                m_bCurrentState = MENU_STATE_MAIN_MENU;
                redraw = true;
                break;
            case MENU_STATE_MAIN_MENU_PAUSE:
                // The pause screen stops every sound on every tick while it is shown.
                SimpleCanvas.stopAll();
                break;
            default:
                break;
        }// switch

        // Handled after the state switch so a request raised by processAction during this tick's
        // draw or input is sent once and then cleared.
        if (performRequest) {
            SimpleCanvas.midlet_instance.performMG();
            performRequest = false;
        }

    }

}
