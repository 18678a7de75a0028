/*
 * Runs the game's front-end menus as a small state machine. m_bCurrentState selects one row of
 * menuLayouts, which holds item geometry and trigger state, and the matching row of menuTextId,
 * which holds string ids; drawing, input and actions all index by that same value. Input comes in
 * through keyboardEvent, touchEvent, back and menu, which move the focused item menuLayoutItem,
 * cycle trigger variants through processTrigger, or call processAction. processAction switches
 * state and writes settings and progress held in SimpleCanvas. Touches are deferred: touchEvent
 * records a hit, and draw acts on it through processSelectedItem a few frames later. update plays
 * music, rebuilds the menu through createMenu in the splash and LOAD_MENU states, and issues any
 * pending performMG request; draw renders only while redraw is set.
 */
package c2ma.android.zodiacquest.qhd;

import c2ma.android.J2MEProxy;

import errorreport.ErrorReporter;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu
{

    /**
     * Not a table row: when processAction reaches this state it ends the application through
     * destroyApp instead of drawing anything.
     */
    final byte MENU_STATE_EXIT_GAME = -1;

    /**
     * Each state value is also the first index into menuLayouts and menuTextId, so a new state
     * needs a row at the same position in both tables.
     */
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

    final static byte MENU_STATE_DEMO = 15;

    final static byte MENU_STATE_DEMO_BUY_LATER = 16;

    /**
     * Set by the pause menu when a level restart needs confirmation. It makes the exit screen show
     * the restart prompt and makes processAction treat its two buttons as confirm or decline. It
     * is cleared once the player answers.
     */
    static boolean restartRequest = false;

    /**
     * True when the restart was requested with fewer than two lives left; confirming then resets
     * all progress instead of taking one life.
     */
    static boolean noLives = false;

    /**
     * Recreated on every createMenu call and set to null by releaseMenu.
     */
    static Image m_LogoImage = null;

    /**
     * Two tiles for drawMenu: index 0 fills each column and index 1 is drawn once at the column's
     * starting y.
     */
    static Image[] m_TilesImage = new Image[2];

    /**
     * Height and one-twelfth width of table.png, set in createMenu; half of that width offsets the
     * statistics labels from the frame gap.
     */
    byte m_StatisticsImageH;

    byte m_StatisticsImageW;

    Image m_StatisticsImage = null;

    /**
     * Guards the one-time scaling of the statistics layout in draw; without it, every frame would
     * scale the already scaled values again.
     */
    boolean resize_stats = false;

    boolean resize_options = false;

    /**
     * Set once createMenu has scaled every item's y to the screen height, because that scaling
     * writes back into menuLayouts.
     */
    boolean resize = false;

    /**
     * True once menu music has been started; update starts it only while this is false and the
     * game is not paused.
     */
    boolean startMusic = false;

    /**
     * Vertical scroll of the help and about text, held at 0 or below; more negative values move
     * the text further up.
     */
    int scrollHelpY = 0;

    /**
     * Item hit by the last touch, or -1 when none is pending; while it is set, draw shows that
     * item highlighted.
     */
    byte selectedLayoutItem = -1;

    /**
     * Frames left before processSelectedItem acts on the touched item.
     */
    byte selectedLayoutItemCounter;

    /**
     * Screen x of that touch, used to split trigger items into left quarter, middle and right
     * quarter.
     */
    int selectedLayoutItemX;

    /**
     * Copies of the language, sound type and hint setting, taken each time the options screen is
     * opened.
     */
    byte tempLangpack;

    boolean tempShowHint;

    byte tempSoundType;

    /**
     * Overwritten with the screen height at the start of every draw, then passed to drawMenu.
     */
    short MAIN_MENU_OFFSET = 530;

    // //////////////////////////////////////

    // 0 - type
    // 1 - selected item
    // 2 - avaliable items

    // 3 - area X
    // 4 - area Y
    // 5 - area width
    // 6 - area height

    byte menuLayoutItem = 0;

    /**
     * Set by a soft key that preselects an item; together with showSoftkeyAction it lets draw fire
     * that item once softkeyTime exceeds 500.
     */
    boolean softkeyPressed = false;

    boolean showSoftkeyAction = false;

    /**
     * Accumulates the timeStamp values passed to update and is reset to 0 on each soft key press.
     */
    int softkeyTime = 0;

    /**
     * Per state, one row per item: type (0 for a button, non-zero for a trigger), current variant,
     * variant count, then x, y, width and height in a 540-wide layout. createMenu scales the y
     * column to the screen once, and processTrigger and processAction write column 1 at run time,
     * so this table holds live state as well as geometry.
     */
    int menuLayouts[][][] =
    {
    // splash
        {
        { 0, 0, 0, 0, 0, 540, 960 }, },
        // language_select
        {
        { 0, 0, 0, 56, 20 + 100, 427, SimpleMidlet.BUTTON_HEIGHT, }, //
            { 0, 0, 0, 56, 20 + 220, 427, SimpleMidlet.BUTTON_HEIGHT, }, //
            { 0, 0, 0, 56, 20 + 340, 427, SimpleMidlet.BUTTON_HEIGHT, }, //
            { 0, 0, 0, 56, 20 + 460, 427, SimpleMidlet.BUTTON_HEIGHT, }, //
            { 0, 0, 0, 56, 20 + 580, 427, SimpleMidlet.BUTTON_HEIGHT, }, //
            { 0, 0, 0, 56, 20 + 700, 427, SimpleMidlet.BUTTON_HEIGHT, }, //
        }, // 
        // sound_request
        {
        { 0, 0, 0, 146, 480 - SimpleMidlet.BUTTON_HEIGHT - 15, 247, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 146, 495, 247, SimpleMidlet.BUTTON_HEIGHT }, //
        }, // 
        // main_menu
        {
        { 0, 0, 6, 22, 960 - (SimpleMidlet.BUTTON_HEIGHT + 30) * 3, 495, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 6, 22, 960 - (SimpleMidlet.BUTTON_HEIGHT + 30) * 2, 495, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 6, 22, 960 - SimpleMidlet.BUTTON_HEIGHT - 30, 495, SimpleMidlet.BUTTON_HEIGHT },
        }, // 
        // main_menu_option
        {
        { 2, 0, (short) SimpleCanvas.g_soundtypes.length, 22, 240, 495, SimpleMidlet.BUTTON_HEIGHT },
            { 2, 0, 2, 22, 540, 495, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 270, 960 - SimpleMidlet.BUTTON_HEIGHT, 247, SimpleMidlet.BUTTON_HEIGHT },
        }, // 
        // main_menu_help
        {
        { 0, 0, 0, 270, 960 - SimpleMidlet.BUTTON_HEIGHT, 247, SimpleMidlet.BUTTON_HEIGHT }, }, // 
        // main_menu_exit
        {
        { 0, 0, 0, 22, 960 - SimpleMidlet.BUTTON_HEIGHT - 21, 247, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 270, 960 - SimpleMidlet.BUTTON_HEIGHT - 21, 247, SimpleMidlet.BUTTON_HEIGHT }, // 
        }, // 
        // main_menu_start_continue
        {
        { 0, 0, 0, 56, 348, 427, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 56, 489, 427, SimpleMidlet.BUTTON_HEIGHT }, // 
        }, // 
        // main_menu_start_newgame_confirm
        {
        { 0, 0, 0, 146, 480 - SimpleMidlet.BUTTON_HEIGHT - 15, 247, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 146, 495, 247, SimpleMidlet.BUTTON_HEIGHT }, // 
        }, // 
        // main_menu_pause
        {
        { 0, 0, 0, 56, 204, 427, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 56, 348, 427, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 56, 489, 427, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 56, 627, 427, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 56, 768, 427, SimpleMidlet.BUTTON_HEIGHT }, // 
        }, // 
        // main_menu_stats
        {
        { 0, 0, 0, 22, 960 - SimpleMidlet.BUTTON_HEIGHT, 247, SimpleMidlet.BUTTON_HEIGHT }, }, // 
        // main_menu_about
        {
        { 0, 0, 0, 270, 960 - SimpleMidlet.BUTTON_HEIGHT, 247, SimpleMidlet.BUTTON_HEIGHT }, }, // 
        // main_menu_new_settings
        {
        { 0, 0, 0, 56, 204, 427, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 56, 348, 427, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 56, 489, 427, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 270, 960 - SimpleMidlet.BUTTON_HEIGHT, 247, SimpleMidlet.BUTTON_HEIGHT }, }, // 
        // load_game
        {
        { 0, 0, 0, 270, 960 - SimpleMidlet.BUTTON_HEIGHT - 21, 247, SimpleMidlet.BUTTON_HEIGHT }, }, // 
        // load_menu
        {
        { 0, 0, 0, 270, 960 - SimpleMidlet.BUTTON_HEIGHT - 21, 247, SimpleMidlet.BUTTON_HEIGHT }, }, // 
        // demo_version_buy_now
        {
        { 0, 0, 0, 146, 780, 247, SimpleMidlet.BUTTON_HEIGHT },
            { 0, 0, 0, 146, SimpleMidlet.BUTTON_HEIGHT * 15 / 10 + 780, 247, SimpleMidlet.BUTTON_HEIGHT }, }, // 
        // demo_version_buy_later
        {
        { 0, 0, 0, 146, 960 - SimpleMidlet.BUTTON_HEIGHT - 21, 247, SimpleMidlet.BUTTON_HEIGHT }, }, // 
        // 

    };

    /**
     * String ids per state and item. The innermost index is the item's current variant from
     * menuLayouts column 1, so a trigger, or a button whose variant changes, needs one id per
     * variant. The demo flag fixes the third main menu label when the object is constructed.
     */
    int menuTextId[][][] =
    {
        // splash
        {
        {} },
        // language_select
        {
        { 0 },
            { 1 },
            { 2 },
            { 3 },
            { 4 },
            { 5 },
            { 161 }
        }, // 
        // sound_request
        {
        { 141 },
            { 142 }
        }, // 
        // main_menu
        {
        { 162, 165, 151, 186, 169, 166 },
            { 165 },
            { SimpleMidlet.gDemoVersion ? 201 : 169 },
            }, // 
        // main_menu_option
        {
        { 148, 145, 146 },
            { 148, 147 },
            { 160 },
        }, // 
        // main_menu_help
        {
        { 160 },
        }, // 
        // main_menu_exit
        {
        { 141 },
            { 142 }
        }, // 
        // main_menu_start_continue
        {
        { 168 },
            { 167 },
            { 168, 167 },
            { 161 },
            { 160 }
        }, // 
        // main_menu_start_newgame_confirm
        {
        { 161 },
            { 160 },
        }, // 
        // main_menu_pause
        {
        { 163 },
            { 164 },
            { 151 },
            { 165 },
            { 171 },
        }, // 
        // main_menu_stats
        {
        { 161 },
        }, // 
        // main_menu_about
        {
        { 160 },
        }, // 
        // main_menu_new_settings
        {
        { 165 },
            { 151 },
            { 186 },
            { 160 },
        }, // 
        // load_game
        {
        { 160 },
        }, // 
        // load_menu
        {
        { 160 },
        }, // 
        // demo_version_buy_now
        {
        { 141 },
            { 142 },
        }, // 
        // demo_version_buy_later
        {
        { 161 },
        }, // 
        // 
    };

    /**
     * draw returns at once while this is false. It is cleared when control passes back to the game
     * and set again once the menu has been rebuilt.
     */
    boolean redraw = false;

    byte m_bCurrentState;

    /**
     * Splits the splash state across two updates: the first starts the splash and the second loads
     * the menu.
     */
    boolean showIntro = false;

    /**
     * Refers to SimpleCanvas.m_Back[0] after createMenu; the main menu draws it centred
     * vertically.
     */
    Image m_BackgroundImage = null;

    /**
     * Set by actions that need performMG; update issues the call after its state switch and then
     * clears the flag.
     */
    boolean performRequest = false;

    final short LANGUAGE_TEXT_Y = 200, SOUND_TEXT_Y = 200;

    /**
     * Base text positions for the options and statistics screens. The STATS_TEXT values assume a
     * 640-high layout and are scaled once in draw.
     */
    short OPTION_TEXT1_Y = 225, OPTION_TEXT2_Y = 525, OPTION_TEXT3_Y = 410,
        HELP_TEXT_GAP = 10, STATS_TEXT1_Y = 218, STATS_TEXT2_Y = 290,
        STATS_TEXT3_Y = 365, STATS_TEXT4_Y = 435;

    final short STATS_HEADER_TEXT_Y = 10, HELP_HEADER_TEXT_Y = 10;

    short HELP_TEXT_Y = 200;

    final short CONTINUE_TEXT_Y = 200;

    /**
     * Statistics frame geometry: the width assumes a 360-wide layout and the heights a 640-high
     * one until draw scales them. STATISTIC_GAP centres 90% of the frame width in 540, so a width
     * of 340 gives (540 - 306) >> 1 = 117.
     */
    short STATISTIC_HEIGHT = 300, STATISTIC_WIDTH = 340, STATISTIC_OFFSET = 180, STATISTIC_GAP = (short) ((540 - STATISTIC_WIDTH * 9 / 10) >> 1), STATISTIC_LINE_GAP = 0xC8;

    public GameMenu()
    {
    }

    // //////////////////////////////////////
    static void drawButton(final Graphics g, final int x, final int y,
        final int w, final int h, final boolean selected,
        Image ButtonElementImage, int ButtonElementWidth,
        int ButtonElementHeight, boolean hello_sapper,

        final String sp, boolean force)
    {
        // Draws a stretchable button from an image of three equal element columns: left cap,
        // repeated middle, right cap. hw is the width of both caps together and mw is the space
        // left between them.
        final int hw = (ButtonElementWidth << 1);
        final int mw = w - hw;
        // One extra tile covers the remainder of the division, and the clip below hides the
        // overrun. For example, element width 20 and w 247 give mw 207 and 11 tiles covering 220
        // pixels.
        final int count = (mw / ButtonElementWidth) + 1;
        // The clip spans the full screen height, so it only cuts horizontal overrun into the right
        // cap.
        g.setClip(x + ButtonElementWidth, 0, w - hw, SimpleCanvas.AppHeight);
        // The image's second row, starting at ButtonElementHeight, is the highlighted look; it is
        // used only when the caller allows highlighting.
        final int type = (selected && hello_sapper) ? ButtonElementHeight : 0;
        for (int i = 0; i < count; i++)
        {
            // Anchor 6 is LEFT | VCENTER, so every piece is centred on the vertical middle of the
            // h-high box.
            g.drawRegion(ButtonElementImage, ButtonElementWidth, type,
                ButtonElementWidth, ButtonElementHeight, 0, x
                    + (i + 1) * ButtonElementWidth, y + (h >> 1), 6);
        }
        // Restores the full-width clip before the caps are drawn outside the middle strip.
        g.setClip(0, 0, 540, SimpleCanvas.AppHeight);
        g.drawRegion(ButtonElementImage, 0, type, ButtonElementWidth,
            ButtonElementHeight, 0, x, y + (h >> 1), 6);
        g.drawRegion(ButtonElementImage, (ButtonElementWidth << 1), type,
            ButtonElementWidth, ButtonElementHeight, 0, x + w
                - ButtonElementWidth, y + (h >> 1), 6);

        // Anchor 33 is BOTTOM | HCENTER. Putting the text's bottom half a font height below the
        // box centre centres the line vertically. Font 1 is used when the button is highlighted or
        // forced, and the text is limited to 90% of the button width.
        FontManager.instance.drawString(g, selected && hello_sapper || force ? 1
            : 0, sp, x + w / 2, h / 2 + y
            + (FontManager.instance.getFontHeight(
                selected && hello_sapper ? 1 : 0) >> 1), (w * 9) / 10, 33);
    }

    /**
     * Fills 540 pixels of columns with tile 0 from y = offset down to the screen bottom, then
     * draws tile 1 once at the top of each column over the first tile.
     */
    static void drawMenu(Graphics g, int offset)
    {
        int dX = 0, dY;
        while (dX < 540)
        {
            dY = offset;
            while (dY < SimpleCanvas.AppHeight)
            {
                g.drawImage(m_TilesImage[0], dX, dY, 0);
                dY += m_TilesImage[0].getHeight();
            }
            g.drawImage(m_TilesImage[1], dX, offset, 0);
            dX += m_TilesImage[0].getWidth();
        }
    }

    /**
     * Draws a string resource as one line, or wrapped to width w, with one line per font height
     * from y downward. If loading or wrapping throws, the vector stays empty and nothing is drawn.
     */
    static void drawText(final Graphics g, final int x, final int y,
        final int id, final int fontId, final int flag, final boolean wrap,
        final int w, int h_shift)
    {
        Vector textVector = new Vector();
        // The incoming h_shift is replaced with 0, so line spacing here is the font height alone.
        h_shift = 0;
        // In the demo build, id 169 is drawn as id 201 through a recursive call with the same
        // other arguments.
        if (id == 169 && SimpleMidlet.gDemoVersion)
        {
            drawText(g, x, y, 201, fontId, flag, wrap, w, h_shift);
            return;
        }
        // Id 187 is assembled at run time; every other id is read directly from the loaded string
        // pack.
        if (id != 187)
        {
            try
            {
                if (wrap)
                {
                    textVector = FontManager.instance
                        .wrapText(fontId, ResourceManager.getStringData(id,
                            SimpleCanvas.m_Texts), w);

                }
                else
                {
                    textVector.addElement(ResourceManager.getStringData(id,
                        SimpleCanvas.m_Texts));
                }
            }
            catch (Exception exc)
            {}

            int dY = 0;
            for (int i = 0; i < textVector.size(); i++)
            {
                FontManager.instance.drawString(g, fontId,
                    (String) textVector.elementAt(i), x, y + dY,

                    flag);
                dY += (FontManager.instance
                    .getFontHeight(fontId) + h_shift);
            }
        }
        else if (id == 187)
        {
            String text = null;
            try
            {
                // Builds the version property, a newline, the string and a trailing newline. If
                // the property read throws, text keeps the string without the version line and the
                // error is reported.
                text = ResourceManager.getStringData(187,
                    SimpleCanvas.m_Texts) + "\n";
                text = SimpleCanvas.midlet_instance.getProperty(
                    "MIDlet-Version", "") + "\n" + text;
            }
            catch (Exception exc)
            {
                ErrorReporter.report(exc);
            }
            try
            {
                if (wrap)
                {
                    // Only for this text, the wrap width is capped at 486.
                    int width;
                    if (w > 486)
                        width = 486;
                    else
                        width = w;

                    textVector = FontManager.instance.wrapText(
                        fontId, text, width);

                }
                else
                {
                    textVector.addElement(text);
                }
            }
            catch (Exception exc)
            {}

            int dY = 0;
            for (int i = 0; i < textVector.size(); i++)
            {
                FontManager.instance.drawString(g, fontId,
                    (String) textVector.elementAt(i), x, y + dY,

                    flag);
                dY += (FontManager.instance
                    .getFontHeight(fontId) + h_shift);
            }

        }

    }

    /**
     * Same line layout as the id-based overload, but for an already built string such as the
     * formatted statistics values; h_shift is also zeroed here.
     */
    static void drawText(final Graphics g, final int x, final int y,
        final String sp, final int fontId, final int flag,
        final boolean wrap, final int w, int h_shift)
    {
        Vector textVector = new Vector();
        try
        {
            if (wrap)
            {
                textVector = FontManager.instance.wrapText(
                    fontId, sp, w);

            }
            else
            {
                textVector.addElement(sp);
            }
        }
        catch (Exception exc)
        {}

        int dY = 0;
        h_shift = 0;
        for (int i = 0; i < textVector.size(); i++)
        {
            FontManager.instance.drawString(g, fontId,
                (String) textVector.elementAt(i), x, y + dY,

                flag);
            dY += (FontManager.instance
                .getFontHeight(fontId) + h_shift);
        }
    }

    /**
     * Fills the screen column by column, each column as wide as m_Back[0]. Style 0 draws m_Back[0]
     * as a header, tiles m_Back[1] below it and closes with m_Back[2]. Style 1 tiles m_Back[3]
     * from the top, and any other style tiles m_Back[1] from the top.
     */
    static void fillBackground(final Graphics g, final byte style)
    {
        int dX = 0, dY;
        int index = 1;
        if (style == 1)
        {
            index = 3;
        }
        while (dX < 540)
        {
            if (style == 0)
            {
                g.drawImage(SimpleCanvas.m_Back[0], dX, 0, 0);
                dY = SimpleCanvas.m_Back[0].getHeight();
            }
            else
            {
                dY = 0;
            }
            while (dY < SimpleCanvas.AppHeight)
            {
                g
                    .drawImage(SimpleCanvas.m_Back[index], dX, dY, 0);
                dY += SimpleCanvas.m_Back[index].getHeight();
                // Once at most one tile height is left, m_Back[2] finishes the column. For
                // example, with height 960, a 200-high header and 100-high tiles, tiles land at
                // 200 through 800, dY reaches 900 with 60 left, so m_Back[2] is drawn at 900 and
                // the loop ends.
                if (style == 0
                    && (SimpleCanvas.AppHeight - dY <= SimpleCanvas.m_Back[index]
                        .getHeight()))
                {
                    g.drawImage(SimpleCanvas.m_Back[2], dX, dY, 0);
                    // Advances by the tile height rather than m_Back[2]'s height, which pushes dY
                    // past the screen and ends the column.
                    dY += SimpleCanvas.m_Back[index].getHeight();
                }
            }
            dX += SimpleCanvas.m_Back[0].getWidth();
        }
    }

    /**
     * Only style 0 draws anything: m_Back[1], anchored to the screen's bottom-left corner.
     */
    static void fillBackground2(Graphics g, byte style)
    {
        if (style == 0)
        {
            g.drawImage(SimpleCanvas.m_Back[1], 0, SimpleCanvas.AppHeight,
                Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Moves focus to the next item of the current state, wrapping from the last item to 0; with
     * three items, 2 goes to 0.
     */
    void NextElement()
    {
        int _maxItem = menuLayouts[m_bCurrentState].length;

        menuLayoutItem = (byte) (menuLayoutItem + 1 < _maxItem ? menuLayoutItem + 1
            : 0);
    }

    /**
     * Moves focus back, wrapping from 0 to the last item; with three items, 0 goes to 2.
     */
    void PrevElement()
    {
        int _maxItem = menuLayouts[m_bCurrentState].length;

        menuLayoutItem = (byte) (menuLayoutItem - 1 >= 0 ? menuLayoutItem - 1
            : _maxItem - 1);
    }

    /**
     * Back key handling. For most states it focuses the item whose action leaves the screen and
     * runs processAction, so back takes the same path as a press, click sound included. States not
     * listed ignore the key.
     */
    void back()
    {
        switch (m_bCurrentState)
        {
            case MENU_STATE_DEMO:
                menuLayoutItem = 1;
                processAction();
                break;
            case MENU_STATE_DEMO_BUY_LATER:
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

            // confirm newgame
            case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
                // @back
                m_bCurrentState = MENU_STATE_MAIN_MENU;
                // These two states return to the main menu directly, without processAction and its
                // sound.
                menuLayoutItem = 0;
                break;

            case MENU_STATE_MAIN_MENU_START_CONTINUE:
                // @back
                m_bCurrentState = MENU_STATE_MAIN_MENU;
                menuLayoutItem = 0;
                break;

            case MENU_STATE_MAIN_MENU_HELP:
                menuLayoutItem = 0;
                processAction();
                break;

            case MENU_STATE_MAIN_MENU_OPTION:
                menuLayoutItem = 2;
                processAction();
                break;

            case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
                menuLayoutItem = 3;
                processAction();
                break;

            case MENU_STATE_MAIN_MENU:
                // Back on the main menu ends the application.
                SimpleCanvas.instance.destroyApp(true);
                break;

        }

    }

    /**
     * Prepares everything menu drawing needs and advances the loading indicator between steps.
     * Most images load only while still null, so a call after releaseMenu reloads little besides
     * the logo. An exception in the image and string block is reported, and the rest of that block
     * is skipped.
     */
    void createMenu()
    {
        SimpleCanvas.loadingUpdate();
        if (!resize)
        {
            for (int i = 0; i < menuLayouts.length; i++)
            {
                for (int j = 0; j < menuLayouts[i].length; j++)
                {
                    // Scales each item's y from a 960-high design to the screen; with AppHeight
                    // 854, y 120 becomes 120 * 854 / 960 = 106. x, width and height are not
                    // scaled, and touchEvent hit-tests against these scaled values.
                    menuLayouts[i][j][4] = menuLayouts[i][j][4]
                        * SimpleCanvas.AppHeight / 960;
                }
            }
            resize = true;
        }

        try
        {
            SimpleCanvas.midlet_instance.updateMGState();
            // load strings
            SimpleCanvas.loadingUpdate();
            // Strings are loaded from the pack named after the current language only when none are
            // loaded yet.
            if (SimpleCanvas.m_Texts == null)
            {
                SimpleCanvas.m_Texts = ResourceManager
                    .loadFullStringPack("CoA_MTF_"
                        + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack],
                        "UTF-8");
            }
            SimpleCanvas.loadingUpdate();
            if (SimpleCanvas.m_ButtonArrowImage == null)
            {
                SimpleCanvas.m_ButtonArrowImage = Image
                    .createImage("/arrows.png");
                // The arrows image is a two-by-two grid: left and right arrow columns, normal and
                // highlighted rows.
                SimpleCanvas.m_ButtonArrowWidth = (short) (SimpleCanvas.m_ButtonArrowImage
                    .getWidth() >> 1);
                SimpleCanvas.m_ButtonArrowHeight = (short) (SimpleCanvas.m_ButtonArrowImage
                    .getHeight() >> 1);
            }
            // loading buttons and header
            SimpleCanvas.loadingUpdate();
            if (SimpleCanvas.m_HeaderImage == null)
            {
                SimpleCanvas.m_HeaderImage = Image
                    .createImage("/header.png");
                // header.png is split into three element columns for drawButton.
                SimpleCanvas.m_HeaderElementWidth = (short) (SimpleCanvas.m_HeaderImage
                    .getWidth() / 3);
                SimpleCanvas.m_HeaderElementHeight = (short) SimpleCanvas.m_HeaderImage
                    .getHeight();
            }

            SimpleCanvas.loadingUpdate();
            if (m_StatisticsImage == null)
            {
                m_StatisticsImage = Image.createImage("/table.png");
                // table.png holds twelve equal columns.
                m_StatisticsImageW = (byte) (m_StatisticsImage.getWidth() / 12);
                m_StatisticsImageH = (byte) m_StatisticsImage.getHeight();
            }
            SimpleCanvas.loadingUpdate();
            if (m_TilesImage[0] == null)
            {
                m_TilesImage[0] = Image
                    .createImage("/menu_tile_1.png");
            }
            SimpleCanvas.loadingUpdate();
            if (m_TilesImage[1] == null)
            {
                m_TilesImage[1] = Image
                    .createImage("/menu_tile_2.png");
            }
            SimpleCanvas.loadingUpdate();

            m_BackgroundImage = SimpleCanvas.m_Back[0];

            SimpleCanvas.loadingUpdate();
            // The logo is created on every call because releaseMenu drops it.
            m_LogoImage = Image
                .createImage("/main_menu_logo.png");

            SimpleCanvas.loadingUpdate();
        }
        catch (Exception exc)
        {
            ErrorReporter.report(exc);
        }

        // Keeps the sound trigger on the options screen in step with the current sound type.
        menuLayouts[4][0][1] = SimpleCanvas.g_soundtype;

        SimpleCanvas.loadingUpdate();

        try
        {
            // Font and sound setup run only while loadmedia is false, which is set to true
            // afterwards.
            if (!SimpleMidlet.loadmedia)
            {
                ResourceManager.setResourcePackagePrefix("font");
                // Font slots 1 to FONT_NUMBER - 1 are built from the image and binary resources
                // named at positions 2i and 2i + 1 of FONT_DESCRIPTIOR; slot 0 is not touched
                // here.
                for (int i = 1; i < SimpleCanvas.FONT_NUMBER; i++)
                {
                    FontManager.getInstance(
                        SimpleCanvas.FONT_NUMBER).createFont(
                        i,
                        ResourceManager.getImageData(SimpleCanvas.FONT_DESCRIPTIOR[i * 2]),
                        ResourceManager
                            .getBinaryData(SimpleCanvas.FONT_DESCRIPTIOR[(i * 2) + 1]),
                        SimpleCanvas.FONT_OVERLAY[1],
                        SimpleCanvas.FONT_HEIGHT[1]);
                }
                SimpleCanvas.loadingUpdate();

                ResourceManager.setResourcePackagePrefix("sound");
                // Advances the loading indicator once every t + 2 iterations over MEDIA_CACHE_SIZE
                // steps. With a size of 9, t is 4, and only iteration 5 advances it.
                byte s = 0;
                byte t = (byte) (SimpleMidlet.MEDIA_CACHE_SIZE / 3 + 1);
                for (int i = 0; i < SimpleMidlet.MEDIA_CACHE_SIZE; i++)
                {
                    if (s > t || i == SimpleMidlet.MEDIA_CACHE_SIZE)
                    {
                        SimpleCanvas.loadingUpdate();
                        s = 0;
                    }
                    else
                    {
                        s++;
                    }
                }
                SimpleMidlet.loadmedia = true;
                SimpleCanvas.loadingUpdate();
            }
            else
            {
                // Later calls skip font and sound setup but still advance the indicator four
                // times.
                SimpleCanvas.loadingUpdate();
                SimpleCanvas.loadingUpdate();
                SimpleCanvas.loadingUpdate();
                SimpleCanvas.loadingUpdate();
            }
        }
        catch (Exception exc)
        {

        }
        // Clearing startMusic lets the next update in a music state start the menu music again.
        startMusic = false;
    }

    /**
     * Renders the current state: a state-specific background and texts, then every item of its
     * layout row, then the frame. It also fires an armed soft key action and any pending touch, so
     * those actions run from inside the draw pass.
     */
    void draw(Graphics g)
    {
        // [0] - text id
        // [1] - attribut id
        // [2] - max attribut id

        if (!redraw)
        {
            return;
        }

        MAIN_MENU_OFFSET = (short) SimpleCanvas.AppHeight;

        switch (m_bCurrentState)
        {
            case MENU_STATE_LANGUAGE_SELECT:
                fillBackground(g, (byte) 0);
                
                break;

            case MENU_STATE_SOUND_REQUEST:
                fillBackground(g, (byte) 0);

                // Draw text------ Request title
                drawText(g, 270, SOUND_TEXT_Y, 140, 1, 33,
                    true, 432, FontManager.instance.getFontHeight(1) >> 1);

                break;

            case MENU_STATE_MAIN_MENU_EXIT:
                fillBackground(g, (byte) 1);

                // Draw text------ Exit title
                if (restartRequest)
                {
                    // The restart confirmation has its own prompt; otherwise the prompt depends on
                    // whether the game is paused.
                    drawText(g, 270, 200, 124,
                        1, 33, true, 432,
                        FontManager.instance.getFontHeight(1) >> 1);
                }
                else
                {
                    drawText(g, 270, 200,
                        SimpleCanvas.paused ? 182 : 40,
                        1, 33, true, 432,
                        FontManager.instance.getFontHeight(1) >> 1);
                }
                break;

            case MENU_STATE_MAIN_MENU:
            {
                // Centres the background vertically. The logo is centred on x 270, half of the 540
                // width, at a y of a quarter of (background top + logo height).
                int dY = (SimpleCanvas.AppHeight - m_BackgroundImage
                    .getHeight()) >> 1;
                int dX = 0;

                // Background
                g.drawImage(m_BackgroundImage, dX, dY, 0);

                g.drawImage(m_LogoImage, (240 + 30)
                    - m_LogoImage.getWidth() / 2, (dY + m_LogoImage
                    .getHeight()) >> 2, 0);

                // Tiles
                drawMenu(g, MAIN_MENU_OFFSET);
                // In the demo build the notice blinks: it is drawn during 1000 of every 1500
                // milliseconds.
                if (SimpleMidlet.gDemoVersion
                    && (System.currentTimeMillis() % 1500 < 1000))
                    drawText(g, 0, FontManager.instance.getFontHeight(1), 203,
                        1, Graphics.BOTTOM | Graphics.LEFT,
                        true, 1000, FontManager.instance.getFontHeight(1));
            }
                break;

            case MENU_STATE_MAIN_MENU_PAUSE:
                fillBackground(g, (byte) 1);
                break;

            case MENU_STATE_DEMO_BUY_LATER:
            case MENU_STATE_DEMO:
                fillBackground(g, (byte) 1);
                // Both demo states set showHint on every frame; processAction clears it when an
                // item is chosen.
                SimpleCanvas.showHint = true;
                break;

            case MENU_STATE_MAIN_MENU_OPTION:
                fillBackground(g, (byte) 1);

                drawText(g, 108, OPTION_TEXT1_Y, 144,
                    1, Graphics.BOTTOM | Graphics.LEFT, true,
                    432, FontManager.instance.getFontHeight(1) >> 1);

                drawText(g, 108, OPTION_TEXT2_Y, 101,
                    1, Graphics.BOTTOM | Graphics.LEFT, true,
                    432, FontManager.instance.getFontHeight(1) >> 1);
                break;

            case MENU_STATE_MAIN_MENU_HELP:
                fillBackground(g, (byte) 1);
                // Draw text------ Help title
                drawHelpText(g, 154, 152);
                break;

            case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
                fillBackground(g, (byte) 1);
                break;

            case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
                fillBackground(g, (byte) 1);

                // Draw text------ Request title
                drawText(g, 270, CONTINUE_TEXT_Y, 121,
                    1, 33, true, 432,
                    FontManager.instance.getFontHeight(1) >> 1);
                break;

            case MENU_STATE_MAIN_MENU_START_CONTINUE:
                fillBackground(g, (byte) 1);

                // Draw text------ Request title
                drawText(g, 270, CONTINUE_TEXT_Y, 172,
                    1, 33, true, 432,
                    FontManager.instance.getFontHeight(1) >> 1);
                break;

            case MENU_STATE_MAIN_MENU_ABOUT:
                fillBackground(g, (byte) 1);

                drawHelpText(g, 187, 186);
                break;

            case MENU_STATE_MAIN_MENU_STATS:
                fillBackground(g, (byte) 1);

                // scale the statistics layout to the screen height once
                if (!resize_stats)
                {
                    // Runs once. The width goes from a 360-wide to a 540-wide layout, and heights
                    // and y values go from 640 high to the screen height. For example, width 340
                    // becomes 510, the gap becomes (540 - 459) >> 1 = 40, and with AppHeight 960
                    // STATS_TEXT1_Y 218 becomes 327.
                    STATISTIC_WIDTH = (short) (STATISTIC_WIDTH * 540 / 360);
                    STATISTIC_HEIGHT = (short) (STATISTIC_HEIGHT
                        * SimpleCanvas.AppHeight / 640);
                    STATISTIC_OFFSET = (short) (STATISTIC_OFFSET
                        * SimpleCanvas.AppHeight / 640);
                    STATISTIC_LINE_GAP = (short) (STATISTIC_LINE_GAP
                        * SimpleCanvas.AppHeight / 640);
                    STATISTIC_GAP = (short) ((540 - STATISTIC_WIDTH * 9 / 10) >> 1);

                    STATS_TEXT1_Y = (short) (STATS_TEXT1_Y
                        * SimpleCanvas.AppHeight / 640);
                    STATS_TEXT2_Y = (short) (STATS_TEXT2_Y
                        * SimpleCanvas.AppHeight / 640);
                    STATS_TEXT3_Y = (short) (STATS_TEXT3_Y
                        * SimpleCanvas.AppHeight / 640);
                    STATS_TEXT4_Y = (short) (STATS_TEXT4_Y
                        * SimpleCanvas.AppHeight / 640);

                    resize_stats = true;

                }

                SimpleCanvas.instance.drawHintFrame(g, STATISTIC_WIDTH,
                    STATISTIC_HEIGHT);

                try
                {
                    // The header is drawn as a header-image button with the highlight font forced
                    // on.
                    drawButton(g, 90, STATS_HEADER_TEXT_Y, 360,
                        SimpleMidlet.BUTTON_HEIGHT, false,
                        SimpleCanvas.m_HeaderImage,
                        SimpleCanvas.m_HeaderElementWidth,
                        SimpleCanvas.m_HeaderElementHeight, false,
                        ResourceManager.getStringData(38,
                            SimpleCanvas.m_Texts), true);

                }
                catch (Exception exc)
                {}

                // Labels start half a table column to the right of the frame gap and wrap to the
                // space left of STATISTIC_LINE_GAP. The line height is passed as a shift, but
                // drawText sets that argument to 0.
                int _this_lineHeights = (FontManager.instance
                    .getFontHeight(1) >> 1);
                System.out
                    .println("+++++++++lineheight = " + _this_lineHeights);
                // Draw text------ Stats

                drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1),
                    STATS_TEXT1_Y, 116, 1, Graphics.BOTTOM
                        | Graphics.LEFT, true, STATISTIC_LINE_GAP
                        - (STATISTIC_GAP + (m_StatisticsImageW >> 1)),
                    _this_lineHeights);

                drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1),
                    STATS_TEXT2_Y, 117, 1, Graphics.BOTTOM
                        | Graphics.LEFT, true, STATISTIC_LINE_GAP
                        - (STATISTIC_GAP + (m_StatisticsImageW >> 1)),
                    _this_lineHeights);

                drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1),
                    STATS_TEXT3_Y, 118, 1, Graphics.BOTTOM
                        | Graphics.LEFT, true, STATISTIC_LINE_GAP
                        - (STATISTIC_GAP + (m_StatisticsImageW >> 1)),
                    _this_lineHeights);

                // Values after the last label are centred (anchor 33) in the space between
                // STATISTIC_LINE_GAP and the right gap. The level time is shown as minutes:seconds
                // with two-digit seconds, so 125 becomes 2:05 and 130 becomes 2:10.
                drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1),
                    STATS_TEXT4_Y, 119, 1, Graphics.BOTTOM
                        | Graphics.LEFT, true, STATISTIC_LINE_GAP
                        - (STATISTIC_GAP + (m_StatisticsImageW >> 1)),
                    _this_lineHeights);

                // Draw stats - level time

                drawText(g, STATISTIC_LINE_GAP
                    + ((540 - STATISTIC_LINE_GAP - STATISTIC_GAP) >> 1),
                    STATS_TEXT1_Y, "" + GameField.last_level_time / 60 + ":"
                        + (GameField.last_level_time % 60 > 9 ? "" + GameField.last_level_time
                            % 60
                            : "0" + GameField.last_level_time % 60),
                    1, 33, true, 432, _this_lineHeights);

                // Draw stats - level time bonus

                drawText(g, STATISTIC_LINE_GAP
                    + ((540 - STATISTIC_LINE_GAP - STATISTIC_GAP) >> 1),
                    STATS_TEXT2_Y, "" + GameField.last_level_timebonus,
                    1, 33, true, 432, _this_lineHeights);

                // Draw stats - level score

                drawText(g, STATISTIC_LINE_GAP
                    + ((540 - STATISTIC_LINE_GAP - STATISTIC_GAP) >> 1),
                    STATS_TEXT3_Y, "" + GameField.last_level_score,
                    1, 33, true, 432, _this_lineHeights);

                // Draw stats - total points

                drawText(g, STATISTIC_LINE_GAP
                    + ((540 - STATISTIC_LINE_GAP - STATISTIC_GAP) >> 1),
                    STATS_TEXT4_Y, "" + SimpleCanvas.g_points,
                    1, 33, true, 432, _this_lineHeights);

                break;
        }

        // Menu
        for (int i = 0, n = menuLayouts[m_bCurrentState].length; i < n; i++)
        {
            try
            {
                // Button
                if (menuLayouts[m_bCurrentState][i][0] == 0)
                {

                    // The third main menu button is skipped when mg_link is null; the break also
                    // stops any buttons after it for this frame.
                    if (m_bCurrentState == 3 && i == 2)
                    {
                        if (SimpleCanvas.mg_link == null)
                        {
                            break;
                        }
                    }
                    // The label id comes from the item's current variant, so a button whose
                    // variant was changed shows the matching string.
                    drawButton(
                        g,
                        menuLayouts[m_bCurrentState][i][3],
                        menuLayouts[m_bCurrentState][i][4],
                        menuLayouts[m_bCurrentState][i][5],
                        menuLayouts[m_bCurrentState][i][6],
                        selectedLayoutItem == i,
                        SimpleCanvas.m_ButtonImage,
                        SimpleCanvas.m_ButtonElementWidth,
                        SimpleCanvas.m_ButtonElementHeight,
                        true,
                        ResourceManager
                            .getStringData(
                                menuTextId[m_bCurrentState][i][menuLayouts[m_bCurrentState][i][1]],
                                SimpleCanvas.m_Texts), false);

                }
                else
                { // Button-Trigger
                    // Triggers on the options screen are drawn without decor, meaning the header
                    // image with no highlight row; on other screens they use the button image.
                    drawTrigger(
                        g,
                        menuLayouts[m_bCurrentState][i][3],
                        menuLayouts[m_bCurrentState][i][4],
                        menuLayouts[m_bCurrentState][i][5],
                        menuLayouts[m_bCurrentState][i][6],
                        selectedLayoutItem == i,
                        m_bCurrentState != MENU_STATE_MAIN_MENU_OPTION,
                        ResourceManager
                            .getStringData(
                                menuTextId[m_bCurrentState][i][menuLayouts[m_bCurrentState][i][1]],
                                SimpleCanvas.m_Texts),
                        (short) menuLayouts[m_bCurrentState][i][0]);
                }
            }
            catch (Exception exc)
            {
                // Any exception stops drawing the remaining items for this frame.
                System.out.println(exc);
                break;
            }
        }
        // //////////////////////////////////////
        SimpleCanvas.drawFrame(g, (short) SimpleCanvas.TOP_FRAME_HEIGHT);
        // ///////////////////////////////////////////
        if (showSoftkeyAction && softkeyPressed && softkeyTime >500)
        {
            // An armed soft key becomes a FIRE press once softkeyTime exceeds 500. keyboardEvent
            // clears both flags first, so the action fires only once.
            keyboardEvent(0, Canvas.FIRE);
        }

        // Handled last, so a pending touch is acted on after its item was drawn highlighted.
        processSelectedItem();

    }

    // /scrollHelpY
    void drawHelpText(final Graphics g, int sid, int tid)
    {
        // Help and about text scroll inside a clip that runs from below the header to above the
        // bottom button, driven by SimpleCanvas.dragSpeedY with friction.
        HELP_TEXT_GAP = 10;
        HELP_TEXT_Y = (short) (SimpleCanvas.m_HeaderElementHeight + 10 + 5);
        final int clip_x = 0;
        final int clip_y = HELP_TEXT_Y;
        final int clip_w = 540;
        final int clip_h = 960 - SimpleMidlet.BUTTON_HEIGHT
            - 5 - clip_y;
        // bottom_y is how far the wrapped text overruns the clip, plus one font line. For example,
        // text 1200 high in an 800 clip with a 30-high font gives 430, so upward drag stops once
        // scrollHelpY is below -430; it can overshoot by one step first.
        int bottom_y = (SimpleCanvas.getTextHeight(sid, 540
            - (HELP_TEXT_GAP << 1), 0) - clip_h)
            + FontManager.getInstance(0).getFontHeight(0);
        if (scrollHelpY < -bottom_y && SimpleCanvas.dragSpeedY < 0)
        {
            SimpleCanvas.dragSpeedY = 0;
        }
        scrollHelpY += SimpleCanvas.dragSpeedY;
        // The text never scrolls below its starting position.
        if (scrollHelpY > 0)
        {
            scrollHelpY = 0;
        }
        // Speeds between -1 and 1 snap to 0; each frame then keeps 90% of the speed, so a flick
        // slows to a stop.
        if (SimpleCanvas.dragSpeedY < 1.0F
            && SimpleCanvas.dragSpeedY > -1.0F)
        {
            SimpleCanvas.dragSpeedY = 0;
        }

        SimpleCanvas.dragSpeedY *= 0.9F;

        g.setClip(clip_x, clip_y, clip_w, clip_h);
        // draw text
        try
        {
            // The first line sits one font height below the clip top, shifted by the scroll,
            // centred at x 270 and wrapped to the clip width minus both margins.
            drawText(g, 270, FontManager.getInstance(0).getFontHeight(0)
                + HELP_TEXT_Y + scrollHelpY, sid,
                0, 33, true, clip_w - (HELP_TEXT_GAP << 1),
                FontManager.instance.getFontHeight(0) / 3);
        }
        catch (Exception exc)
        {
            System.out.println("error in text");
        }
        // Restores the full clip so the header and buttons drawn next are not cut.
        g.setClip(0, 0, 540, SimpleCanvas.AppHeight);
        // draw header
        if (tid >= 0)
            try
            {
                drawButton(g, 90, 10, 360,
                    SimpleCanvas.m_HeaderElementHeight, false,
                    SimpleCanvas.m_HeaderImage,
                    SimpleCanvas.m_HeaderElementWidth,
                    SimpleCanvas.m_HeaderElementHeight, false,
                    ResourceManager.getStringData(tid,
                        SimpleCanvas.m_Texts), true);
            }
            catch (Exception exc)
            {}
    }

    /**
     * Draws a selector. The button body is inset by one arrow width on each side, and no body is
     * drawn when typeT is 3. A left and a right arrow then go at the outer edges.
     */
    void drawTrigger(Graphics g, int x, int y, int width, int height,
        boolean selected, boolean decor, String sp, short typeT)
    {
        switch (typeT)
        {
            case 3:
                break;
            default:
                // With decor, the body uses the button image and can highlight; without it, the
                // body uses the header image and never highlights.
                if (decor)
                {
                    drawButton(
                        g,
                        x + SimpleCanvas.m_ButtonArrowWidth,
                        y,
                        width - (SimpleCanvas.m_ButtonArrowWidth << 1),
                        height,
                        selected,
                        SimpleCanvas.m_ButtonImage,
                        SimpleCanvas.m_ButtonElementWidth,
                        SimpleCanvas.m_ButtonElementHeight,
                        true, sp, false);
                }
                else
                {
                    drawButton(g,
                        x + SimpleCanvas.m_ButtonArrowWidth, y,
                        width - (SimpleCanvas.m_ButtonArrowWidth << 1),
                        height, selected,
                        SimpleCanvas.m_HeaderImage,
                        SimpleCanvas.m_HeaderElementWidth,
                        SimpleCanvas.m_HeaderElementHeight,
                        false, sp, false);
                }
                break;
        }

        // Arrow row 0 is the normal look; the row one arrow height down is the highlighted look.
        int tY = 0;

        if (selected)
        {
            tY = SimpleCanvas.m_ButtonArrowHeight;
        }

        g.drawRegion(SimpleCanvas.m_ButtonArrowImage, 0, tY,
            SimpleCanvas.m_ButtonArrowWidth,
            SimpleCanvas.m_ButtonArrowHeight, 0, x, y + (height >> 1), 6);
        g.drawRegion(SimpleCanvas.m_ButtonArrowImage,
            SimpleCanvas.m_ButtonArrowWidth, tY,
            SimpleCanvas.m_ButtonArrowWidth,
            SimpleCanvas.m_ButtonArrowHeight, 0, x + width
                - SimpleCanvas.m_ButtonArrowWidth, y + (height >> 1), 6);
    }

    /**
     * Handles one key: keyCode is matched against soft keys and number keys, and keyState against
     * game actions. Soft keys only focus an item and arm the delayed action. Arrows move focus or
     * cycle a trigger, and FIRE runs the focused item.
     */
    void keyboardEvent(int keyCode, int keyState)
    {

        // Any key, including the FIRE that draw sends, disarms a pending soft key action.
        softkeyPressed = false;
        showSoftkeyAction = false;
        if (keyCode == SimpleCanvas.SOFTKEY_LEFT)
        {
            softkeyTime = 0;
            softkeyPressed = true;
            switch (m_bCurrentState)
            {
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

        if (keyCode == SimpleCanvas.SOFTKEY_RIGHT)
        {
            softkeyTime = 0;
            softkeyPressed = true;
            switch (m_bCurrentState)
            {
                case MENU_STATE_SOUND_REQUEST:
                    menuLayoutItem = 1;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU:
                    menuLayoutItem = 0;
                    // The right soft key on the main menu sets the first item's variant to its
                    // last one (count minus one), so that item shows the last of its labels before
                    // the delayed action runs it.
                    menuLayouts[3][menuLayoutItem][1] = (short) (menuLayouts[3][menuLayoutItem][2] - 1);
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_OPTION:
                    // Back
                    menuLayoutItem = 2;
                    showSoftkeyAction = true;
                    break;
                case MENU_STATE_MAIN_MENU_HELP:
                    // Back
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
                    // Back
                    menuLayoutItem = 0;
                    showSoftkeyAction = true;
                    break;
            }
        }

        if (Canvas.DOWN == keyState || Canvas.KEY_NUM8 == keyCode)
        {
            NextElement();
        }

        if (Canvas.LEFT == keyState || Canvas.KEY_NUM4 == keyCode)
        {
            // On a trigger, left and right cycle its variant instead of moving focus.
            if (menuLayouts[m_bCurrentState][menuLayoutItem][0] > 0)
            {
                // show previous trigger variant
                processTrigger(true);
            }
            else
            {
                PrevElement();
            }
        }

        if (Canvas.RIGHT == keyState || Canvas.KEY_NUM6 == keyCode)
        {
            if (menuLayouts[m_bCurrentState][menuLayoutItem][0] > 0)
            {
                // show next trigger variant
                processTrigger(false);
            }
            else
            {
                NextElement();
            }
        }

        if (Canvas.UP == keyState || Canvas.KEY_NUM2 == keyCode)
        {
            PrevElement();
        }

        if (Canvas.FIRE == keyState || Canvas.KEY_NUM5 == keyCode)
        {
            // FIRE acts only on buttons and type 1 triggers; other trigger types change only
            // through left, right or touch.
            if (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0
                || menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1)
            {
                processAction();
            }
        }
    }

    /**
     * Menu key: from pause it resumes the game, and from the main menu it opens settings, both
     * through the matching item's action.
     */
    void menu()
    {
        switch (m_bCurrentState)
        {
            case MENU_STATE_MAIN_MENU_PAUSE:
                menuLayoutItem = 0;
                processAction();
                break;
            case MENU_STATE_MAIN_MENU:
                menuLayoutItem = 1;
                processAction();
                break;

        }
    }

    /**
     * Performs the focused item of the current state: it switches state, resets focus, and updates
     * settings or progress in SimpleCanvas. Branches that hand control back to the game set
     * LOAD_MENU with redraw cleared, so update rebuilds the menu the next time it runs.
     */
    void processAction()
    {
        // No click is played on the language and sound screens.
        if (m_bCurrentState != MENU_STATE_LANGUAGE_SELECT
            && m_bCurrentState != MENU_STATE_SOUND_REQUEST)
        {
            SimpleCanvas.playSound(4);
        }
        // ////////////////////////////////////////
        switch (m_bCurrentState)
        {
            case MENU_STATE_LANGUAGE_SELECT:
                // The item index is used directly as the language pack index, so the language
                // layout must list packs in lanpacks order.
                SimpleCanvas.currentLangpack = menuLayoutItem;
                try
                {
                    // The old strings are released and collected before the new pack is loaded. On
                    // failure the error is reported and the flow still moves on to the sound
                    // question.
                    SimpleCanvas.m_Texts = null;
                    J2MEProxy.gc();
                    SimpleCanvas.m_Texts = ResourceManager
                        .loadFullStringPack("CoA_MTF_"
                            + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack],
                            "UTF-8");
                    SimpleCanvas.SaveData();
                }
                catch (Exception exc)
                {
                    ErrorReporter.report(exc);
                }

                m_bCurrentState = MENU_STATE_SOUND_REQUEST;
                menuLayoutItem = 0;
                break;

            case MENU_STATE_SOUND_REQUEST:
                if (menuLayoutItem == 0)
                {
                    SimpleCanvas.g_enablesound = true;

                    // Yes keeps a sound type chosen earlier and picks 1 when none was set.
                    SimpleCanvas.g_soundtype = (byte) (SimpleCanvas.g_soundtype > 0 ? SimpleCanvas.g_soundtype
                        : 1);
                }

                if (menuLayoutItem == 1)
                {
                    SimpleCanvas.g_enablesound = false;
                    SimpleCanvas.g_soundtype = 0;
                }

                // Keeps the options sound trigger in step with the answer.
                menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1] = SimpleCanvas.g_soundtype;

                m_bCurrentState = MENU_STATE_MAIN_MENU;
                menuLayoutItem = 0;
                break;

            case MENU_STATE_MAIN_MENU:
                if (menuLayoutItem == 0)
                {
                    // With no saved game, or in the demo build, the first item starts a new game
                    // at once; otherwise the player chooses between continue and new game.
                    if (SimpleCanvas.g_newGame || SimpleMidlet.gDemoVersion)
                    {
                        // New game
                        resetGame(false);

                        // Game state 1 is entered when g_ispy is 0 and state 2 otherwise;
                        // continuing a game makes the same choice.
                        SimpleCanvas.currentState = SimpleCanvas.g_ispy == 0 ? (byte) 1
                            : (byte) 2;
                        releaseMenu();

                    }
                    else
                    {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
                        menuLayoutItem = 0;
                    }
                }
                if (menuLayoutItem == 1)
                {
                    // setup
                    m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                    menuLayoutItem = 0;

                }

                if (menuLayoutItem == 2)
                {
                    // The request is issued later by update, after this action returns.
                    performRequest = true;
                }
                break;

            case MENU_STATE_DEMO_BUY_LATER:
                SimpleCanvas.showHint = false;
                if (menuLayoutItem == 0)
                {
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    menuLayoutItem = 0;
                }
                break;

            case MENU_STATE_DEMO:
                SimpleCanvas.showHint = false;
                // Item 0 also sets performRequest; both items go to LOAD_MENU.
                if (menuLayoutItem == 0)
                {
                    performRequest = true;
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    menuLayoutItem = 0;
                }
                else if (menuLayoutItem == 1)
                {
                    // buy later
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    menuLayoutItem = 0;
                }
                break;

            case MENU_STATE_MAIN_MENU_EXIT:
                // The exit screen has three uses: confirming a level restart, leaving a paused
                // game, or quitting from the main menu.
                if (SimpleCanvas.paused)
                {
                    if (restartRequest)
                    {
                        if (menuLayoutItem == 0)
                        {
                            if (noLives)
                            {
                                // Out of lives: progress is reset as for a new game, except the
                                // location is the map offset of the current ispy location. When
                                // that location is above 0, one is added, and both wrap to 0 past
                                // 53.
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
                                if (SimpleCanvas.ispy_location > 0)
                                {
                                    SimpleCanvas.g_location++;
                                    if (SimpleCanvas.g_location > 53)
                                    {
                                        SimpleCanvas.g_location = 0;
                                        SimpleCanvas.ispy_location = 0;
                                    }
                                }
                            }
                            else
                            {
                                // Otherwise the restart costs one life.
                                SimpleCanvas.g_lives = (byte) (SimpleCanvas.instance.field.gameLives - 1);
                            }

                            // Only game state 1 has its field rebuilt here.
                            if (SimpleCanvas.previousState == 1)
                            {
                                SimpleCanvas.instance.field.initGameField();
                            }

                            SimpleCanvas.currentState = SimpleCanvas.previousState;
                            m_bCurrentState = MENU_STATE_LOAD_MENU;
                            redraw = false;
                            SimpleCanvas.paused = false;
                            SimpleCanvas
                                .playMusic(131072);
                            menuLayoutItem = 0;
                            noLives = false;
                        }
                        else
                        {
                            // Declining returns to the pause menu with the restart item focused.
                            m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
                            menuLayoutItem = 1;
                        }
                        restartRequest = false;
                    }
                    else
                    {

                        // Item 1 returns to pause with the last item focused. Item 0 abandons the
                        // game, releasing the field and going back through LOAD_MENU.
                        m_bCurrentState = menuLayoutItem == 1 ? (byte) MENU_STATE_MAIN_MENU_PAUSE
                            : (byte) MENU_STATE_LOAD_MENU;
                        if (MENU_STATE_LOAD_MENU == m_bCurrentState)
                        {
                            SimpleCanvas.instance.field.releaseGameField();
                            SimpleCanvas.paused = false;
                            menuLayoutItem = 0;
                        }
                        else
                        {
                            menuLayoutItem = 4;
                        }
                    }
                }
                else
                {
                    // From the main menu, item 1 cancels and item 0 selects the exit state, which
                    // is handled just below.
                    m_bCurrentState = menuLayoutItem == 1 ? (byte) MENU_STATE_MAIN_MENU
                        : (byte) MENU_STATE_EXIT_GAME;
                    menuLayoutItem = 0;
                }
                // Drawing is stopped before the application is destroyed; an exception from
                // destroyApp is ignored.
                if (m_bCurrentState == MENU_STATE_EXIT_GAME)
                {
                    redraw = false;
                    try
                    {
                        SimpleCanvas.midlet_instance.destroyApp(false);
                    }
                    catch (Exception e)
                    {
                    }
                }

                break;

            case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
                // Confirmed new game: the menu is released first, then progress is reset exactly
                // as resetGame does, without saving. The state is set to LOAD_GAME, replacing the
                // LOAD_MENU that releaseMenu set.
                if (menuLayoutItem == 0)
                {
                    // new game
                    releaseMenu();
                    // init game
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

                    if (SimpleCanvas.g_hints_update)
                    {
                        SimpleCanvas.g_hints_update = false;
                        for (int i = 0; i < 20; i++)
                        {
                            SimpleCanvas.g_hints[i] = false;
                        }
                    }

                    SimpleCanvas.currentState = 1;
                    m_bCurrentState = MENU_STATE_LOAD_GAME;
                }
                if (menuLayoutItem == 1)
                {
                    // No
                    m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
                    menuLayoutItem = 0;
                }
                break;

            case MENU_STATE_MAIN_MENU_START_CONTINUE:
                // New game asks for confirmation with item 1 focused. Item 0 resumes the saved
                // game and flags GameISpy to continue when g_ispy is 1.
                if (menuLayoutItem == 1)
                {
                    // new game
                    m_bCurrentState = MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM;
                    menuLayoutItem = 1;
                }
                if (menuLayoutItem == 0)
                {
                    // Continue game
                    SimpleCanvas.currentState = SimpleCanvas.g_ispy == 0 ? (byte) 1
                        : (byte) 2;
                    if (SimpleCanvas.g_ispy == 1)
                    {
                        GameISpy.continue_game = true;
                    }

                    releaseMenu();
                }
                break;

            case MENU_STATE_MAIN_MENU_OPTION:
                // Only the save item acts here, since triggers change through processTrigger. The
                // sound type becomes the sound trigger's variant, and hints are skipped when the
                // hint trigger's variant is 0; the settings are then saved.
                if (menuLayoutItem == 2)
                {
                    // save changes
                    if (SimpleCanvas.paused)
                    {
                        // Returns to where options was opened from: pause with options focused, or
                        // settings.
                        m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
                        menuLayoutItem = 3;
                    }
                    else
                    {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                        menuLayoutItem = 0;
                    }
                    SimpleCanvas.g_soundtype = (byte) menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1];
                    SimpleCanvas.g_skiphints = (menuLayouts[MENU_STATE_MAIN_MENU_OPTION][1][1] == 0);
                    SimpleCanvas.midlet_instance.updateMGState();
                    SimpleCanvas.SaveData();
                }
                break;

            case MENU_STATE_MAIN_MENU_HELP:
                if (menuLayoutItem == 0)
                {
                    // Like options, help returns to pause with help focused, or to settings.
                    if (SimpleCanvas.paused)
                    {
                        m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
                        menuLayoutItem = 2;
                    }
                    else
                    {
                        // Back
                        m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                        menuLayoutItem = 0;
                    }
                }
                break;

            case MENU_STATE_MAIN_MENU_ABOUT:
                if (menuLayoutItem == 0)
                {
                    // Back
                    m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                    menuLayoutItem = 0;
                }
                break;

            case MENU_STATE_MAIN_MENU_STATS:
                // Statistics close straight back to the game state that was active before.
                SimpleCanvas.currentState = SimpleCanvas.previousState;
                m_bCurrentState = MENU_STATE_LOAD_MENU;
                menuLayoutItem = 0;
                redraw = false;
                break;

            case MENU_STATE_MAIN_MENU_PAUSE:
                if (menuLayoutItem == 1)
                {
                    // restart the current level
                    if (SimpleCanvas.previousState == 1)
                    {
                        // A restart needs confirmation only while half the start time is still
                        // above the current time. For example, start 120 and current 50 give 60 >
                        // 50, so the player is asked; otherwise the level is rebuilt at once with
                        // amulet energy cleared.
                        if (SimpleCanvas.instance.field.startTime >> 1 > SimpleCanvas.instance.field.currentTime)
                        {
                            restartRequest = true;
                            // With fewer than two lives left, confirming will reset the whole
                            // game.
                            noLives = SimpleCanvas.instance.field.gameLives < 2;

                            m_bCurrentState = MENU_STATE_MAIN_MENU_EXIT;
                        }
                        else
                        {
                            noLives = false;
                            restartRequest = false;
                            SimpleCanvas.g_amuletEnergy = 0;
                            SimpleCanvas.instance.field.initGameField();
                            SimpleCanvas.currentState = SimpleCanvas.previousState;
                            m_bCurrentState = MENU_STATE_LOAD_MENU;
                            redraw = false;
                            SimpleCanvas.paused = false;
                            SimpleCanvas
                                .playMusic(131072);
                            menuLayoutItem = 0;
                        }
                    }
                    if (SimpleCanvas.previousState == 2)
                    {
                        // For game state 2 the restart is immediate, at the current ispy location.
                        SimpleCanvas.instance.ispy
                            .restart(SimpleCanvas.ispy_location);
                        SimpleCanvas.currentState = SimpleCanvas.previousState;

                        m_bCurrentState = MENU_STATE_LOAD_MENU;
                        redraw = false;
                        SimpleCanvas.paused = false;
                        SimpleCanvas
                            .playMusic(131072);
                        menuLayoutItem = 0;
                    }

                }
                else if (menuLayoutItem == 3)
                {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
                    tempLangpack = SimpleCanvas.currentLangpack;
                    tempSoundType = SimpleCanvas.g_soundtype;
                    tempShowHint = SimpleCanvas.g_skiphints;
                    menuLayoutItem = 0;
                }
                else if (menuLayoutItem == 2)
                {
                    // Help
                    m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
                    menuLayoutItem = 0;
                    // Help opens at its first variant and at the top of its scroll.
                    menuLayouts[m_bCurrentState][0][1] = 0;
                    scrollHelpY = 0;
                }
                else if (menuLayoutItem == 0)
                {
                    // Back
                    SimpleCanvas.currentState = SimpleCanvas.previousState;
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    redraw = false;
                    SimpleCanvas.paused = false;
                    SimpleCanvas
                        .playMusic(131072);
                    menuLayoutItem = 0;
                }
                else if (menuLayoutItem == 4)
                {
                    // Item 4 ends the running game and rebuilds the menu through LOAD_MENU.
                    m_bCurrentState = MENU_STATE_LOAD_MENU;
                    SimpleCanvas.instance.field.releaseGameField();
                    SimpleCanvas.paused = false;
                    menuLayoutItem = 0;
                }
                break;

            case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
                // The scroll is reset on any settings choice.
                scrollHelpY = 0;
                if (menuLayoutItem == 0)
                {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
                    tempLangpack = SimpleCanvas.currentLangpack;
                    tempSoundType = SimpleCanvas.g_soundtype;
                    tempShowHint = SimpleCanvas.g_skiphints;
                    menuLayoutItem = 0;
                }
                if (menuLayoutItem == 1)
                {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
                    menuLayoutItem = 0;
                    menuLayouts[m_bCurrentState][0][1] = 0;
                    scrollHelpY = 0;
                }
                if (menuLayoutItem == 2)
                {
                    m_bCurrentState = MENU_STATE_MAIN_MENU_ABOUT;
                    menuLayoutItem = 0;
                    scrollHelpY = 0;
                }
                if (menuLayoutItem == 3)
                {
                    // back  
                    m_bCurrentState = MENU_STATE_MAIN_MENU;
                    menuLayoutItem = 0;
                }
                break;

        }
    }

    /**
     * Acts on a touched item once its countdown ends. With the counter at 3, the first three calls
     * only count down and the fourth acts, so the highlight shows for three frames. A button runs
     * its action; a trigger uses the touch position inside the item.
     */
    void processSelectedItem()
    {
        if (selectedLayoutItem >= 0)
        {
            if (selectedLayoutItemCounter-- > 0)
            {
                return;
            }

            menuLayoutItem = selectedLayoutItem;
            byte menuItem = menuLayoutItem;
            int tx = selectedLayoutItemX;
            selectedLayoutItem = -1;

            if (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0)
            {

                processAction();
            }
            else if (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1)
            {
                // Trigger touches are split into quarters of the item width: the left quarter
                // steps back, past three quarters steps forward, and a type 1 trigger runs its
                // action in between. For example, with x 22 and width 495, 495 >> 2 = 123, so a
                // touch at 100 (tx 78) steps back and one at 400 (tx 378 > 369) steps forward.
                tx -= menuLayouts[m_bCurrentState][menuItem][3];
                if (tx < menuLayouts[m_bCurrentState][menuItem][5] >> 2)
                {
                    // show previous trigger variant
                    processTrigger(true);
                }
                else if (tx > (menuLayouts[m_bCurrentState][menuItem][5] >> 2)
                    * 3)
                {
                    // show next trigger variant
                    processTrigger(false);
                }
                else
                {
                    processAction();
                }
            }
            else
            {
                // Other trigger types do nothing for a touch in the middle half.
                tx -= menuLayouts[m_bCurrentState][menuItem][3];
                if (tx < menuLayouts[m_bCurrentState][menuItem][5] >> 2)
                {
                    // show previous trigger variant
                    processTrigger(true);
                }
                else if (tx > (menuLayouts[m_bCurrentState][menuItem][5] >> 2)
                    * 3)
                {
                    // show next trigger variant
                    processTrigger(false);
                }

            }
        }
    }

    /**
     * Steps the focused trigger's variant back or forward with wraparound, taking one more step
     * when the new variant's label is 169 and mg_menu is off. It then applies the option screen's
     * triggers to the live settings at once.
     */
    void processTrigger(boolean previous)
    {
        if (previous)
        {
            // With three variants, stepping back from 0 gives 2.
            menuLayouts[m_bCurrentState][menuLayoutItem][1] = (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1 >= 0 ? menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1
                : menuLayouts[m_bCurrentState][menuLayoutItem][2] - 1);
            if (!SimpleCanvas.mg_menu
                && menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]] == 169)
            {
                menuLayouts[m_bCurrentState][menuLayoutItem][1] = (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1 >= 0 ? menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1
                    : menuLayouts[m_bCurrentState][menuLayoutItem][2] - 1);
            }
        }
        else
        {
            menuLayouts[m_bCurrentState][menuLayoutItem][1] = (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1 < menuLayouts[m_bCurrentState][menuLayoutItem][2] ? menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1
                : 0);
            if (!SimpleCanvas.mg_menu
                && menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]] == 169)
            {
                menuLayouts[m_bCurrentState][menuLayoutItem][1] = (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1 < menuLayouts[m_bCurrentState][menuLayoutItem][2] ? menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1
                    : 0);
            }
        }
        // Always reads the options row, whatever the current state. A changed sound type stops all
        // sound and enables sound. startMusic takes the paused flag, so update restarts menu music
        // only when the game is not paused.
        if (SimpleCanvas.g_soundtype != menuLayouts[4][0][1])
        {
            SimpleCanvas.stopAll();
            SimpleCanvas.g_soundtype = (byte) menuLayouts[4][0][1];
            startMusic = SimpleCanvas.paused;
            SimpleCanvas.g_enablesound = true;
        }
        // Hints are skipped unless the hint trigger shows variant 1; for a two-variant trigger
        // this matches the save rule in processAction.
        SimpleCanvas.g_skiphints = (menuLayouts[4][1][1] != 1);
    }

    /**
     * Hands the menu back to the game: stops drawing, drops the menu-only images, and sets
     * LOAD_MENU so the next update rebuilds them. It then runs garbage collection and sleeps 500
     * milliseconds, ignoring any interruption.
     */
    void releaseMenu()
    {
        redraw = false;
        startMusic = false;
        m_BackgroundImage = null;
        m_LogoImage = null;
        m_bCurrentState = MENU_STATE_LOAD_MENU;

        try
        {
            J2MEProxy.gc();
            Thread.sleep(500);
        }
        catch (Exception exc)
        {}
    }

    /**
     * Resets all progress for a new game. The twenty hint flags are cleared only when
     * g_hints_update is set, and that flag is cleared with them; data is saved only when asked.
     */
    void resetGame(boolean saveData)
    {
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

        if (SimpleCanvas.g_hints_update)
        {
            SimpleCanvas.g_hints_update = false;
            for (int i = 0; i < 20; i++)
            {
                SimpleCanvas.g_hints[i] = false;
            }
        }

        if (saveData)
        {
            SimpleCanvas.SaveData();
        }
    }

    /**
     * Hit-tests the current state's items against the scaled y, with inclusive bounds; the first
     * hit wins. For example, a language item at x 56 with width 427 accepts x from 56 to 483. The
     * hit is only recorded, and processSelectedItem acts on it after the countdown.
     */
    void touchEvent(int x, int y)
    {
        int i = 0;
        // Menu
        for (int _maxItem = menuLayouts[m_bCurrentState].length; i < _maxItem; i++)
        {
            boolean testX = x >= menuLayouts[m_bCurrentState][i][3]
                && x <= menuLayouts[m_bCurrentState][i][3]
                    + menuLayouts[m_bCurrentState][i][5];
            boolean testY = y >= menuLayouts[m_bCurrentState][i][4]
                && y <= menuLayouts[m_bCurrentState][i][4]
                    + menuLayouts[m_bCurrentState][i][6];

            if (testX && testY)
            {
                selectedLayoutItem = (byte) i;
                selectedLayoutItemX = x;
                selectedLayoutItemCounter = 3;
                break;
            }
        }
    }

    /**
     * Per-tick logic: accumulates softkeyTime, manages music for the current state, runs the
     * loading steps of the splash and LOAD_MENU states, and finally issues any pending performMG
     * request.
     */
    void update(long timeStamp)
    {
        softkeyTime += timeStamp;
        SimpleCanvas.setMusic(-1, true);

        switch (m_bCurrentState)
        {
            case MENU_STATE_SPLASH:
                // The first call shows the splash with redraw off; the next call loads the menu.
                if (!showIntro)
                {

                    redraw = false;

                    SimpleCanvas.initSplash((byte) 0, (byte) -1,
                        (byte) 0);
                    showIntro = true;

                }
                else
                {

                    SimpleCanvas.initLoading((byte) 15);

                    m_bCurrentState = MENU_STATE_MAIN_MENU;
                    // The default is kept only if reading the locale throws. The first two letters
                    // are lowercased and matched against the start of each lanpacks entry; the
                    // last match wins, and pack 0 is used when none match. For example, "de-DE" is
                    // matched as "de".
                    String langString = "en-GB";
                    try
                    {
                        langString = SimpleCanvas.midlet_instance.getAppProperty("microedition.locale");
                    }
                    catch (Exception exc)
                    {}
                    System.out.println("!!!!!!!!LANG" + langString);

                    langString = langString.substring(0, 2).toLowerCase();
                    SimpleCanvas.currentLangpack = 0;
                    byte l = 0;
                    while (l < SimpleCanvas.lanpacks.length)
                    {
                        if (SimpleCanvas.lanpacks[l].indexOf(langString) == 0)
                            SimpleCanvas.currentLangpack = l;
                        l++;
                    }
                    try
                    {
                        System.out
                            .println("SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack]"
                                + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack]
                                + ",num=" + SimpleCanvas.currentLangpack);
                        SimpleCanvas.m_Texts = ResourceManager
                            .loadFullStringPack("CoA_MTF_"
                                + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack],
                                "UTF-8");
                    }
                    catch (Exception exc)
                    {
                        ErrorReporter.report(exc);
                    }
                    createMenu();
                    SimpleCanvas.loadingUpdate();
                    redraw = true;

                }

                break;
            case MENU_STATE_MAIN_MENU_HELP:
            case MENU_STATE_MAIN_MENU_OPTION:
            case MENU_STATE_MAIN_MENU:
            case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
            case MENU_STATE_MAIN_MENU_ABOUT:
            case MENU_STATE_MAIN_MENU_START_CONTINUE:
            case MENU_STATE_DEMO:
            case MENU_STATE_DEMO_BUY_LATER:
            case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
                // Music starts once per menu visit; it is skipped while paused or once already
                // started.
                SimpleCanvas
                    .setMusic(10, true);
                if (startMusic || SimpleCanvas.paused)
                {}
                else
                {
                    SimpleCanvas
                        .playSound(131072);
                    startMusic = true;
                }
                break;
            case MENU_STATE_MAIN_MENU_PAUSE:
                // The pause menu stops all sound on each update.
                SimpleCanvas.stopAll();
                break;

            case MENU_STATE_MAIN_MENU_STATS:
                SimpleCanvas.setMusic(11, true);
                break;

            case MENU_STATE_LOAD_MENU:
                // Rebuilds the menu after releaseMenu or after control returns from the game, then
                // shows the main menu with drawing enabled.
                SimpleCanvas.initLoading((byte) 15);
                createMenu();
                SimpleCanvas.loadingUpdate();
                m_bCurrentState = MENU_STATE_MAIN_MENU;
                redraw = true;
                break;

        }

        // Runs after the state switch, so a request set by an earlier action is issued once here
        // and then cleared.
        if (performRequest)
        {
            SimpleCanvas.midlet_instance.performMG();
            performRequest = false;
        }
    }
}
