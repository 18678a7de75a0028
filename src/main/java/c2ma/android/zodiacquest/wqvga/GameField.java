/*
 * Runs one match-three board: it loads level tables and images, builds an 8x8 play area inside
 * 10x10 arrays whose border ring holds ELEMENT_INVISIBLE, and then drives each frame through
 * update, draw and the key and touch handlers. Input picks one or two cells through makeMove.
 * update animates the swap and commits it into m_bFieldElements and m_bField, and checkMatch marks
 * runs in m_bMatchMap, scores them and lists possible moves for the idle hint. Marked cells are
 * killed over several frames and checkFallItems drops pieces into the gaps and refills the top,
 * until all artefact parts are collected or the clock runs out. Lives, bonus stocks, points and
 * amulet energy are copied in from SimpleCanvas when a level starts and written back when it ends,
 * and shot, cursor and sweep positions are kept in 16.16 fixed point.
 */
package c2ma.android.zodiacquest.wqvga;

import c2ma.android.AndroidTools;

import errorreport.ErrorReporter;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameField {

    /**
     * Vertical lift in pixels of the score popup being drawn; draw recomputes it for each popup
     * from how much of that popup's life has passed.
     */
    int points_offset;
    /**
     * Holds the value of gameHourglass while removeMatch runs with the live counter set to zero,
     * so it can be put back afterwards.
     */
    int num_of_Hourglass;

    /**
     * Load-stage marker: createGameField sets it to a step number before each load and appends the
     * exception text when a step throws, so after a failure its value names the last step that was
     * reached.
     */
    static String error = "";
    /**
     * Screen point of the last press that landed inside the board, or -1 when the press was
     * elsewhere; touchReleaseEvent compares it with the release point to turn a drag into an arrow
     * move.
     */
    int lastTouchX = -1, lastTouchY = -1;
    /**
     * Statistics of the level just finished: seconds used, points from the leftover-time bonus and
     * points earned during the level, filled in when the last artefact part is collected.
     */
    static int last_level_time = 0;
    static int last_level_timebonus = 0;
    static int last_level_score = 0;
    /**
     * Running score; initGameField loads it from SimpleCanvas.g_points, and the level end and
     * level-complete state write it back.
     */
    static int gamePoints = 0;
    /**
     * Frames left before gotoStatsScreen runs once Continue has been chosen on the level-complete
     * screen; a key or a press on the button sets it to 4 and update counts it down.
     */
    int selectedContinue = 0;
    /**
     * Makes draw show the hourglass highlight for a single frame; draw clears it right after
     * drawing it.
     */
    boolean hourglass = false;

    /**
     * Set while releaseGameField runs so that update skips its whole body until the release has
     * finished.
     */
    boolean drop_update = false;
    /**
     * Passed to SimpleCanvas.updateData on release; createGameField sets it only after every
     * resource has loaded.
     */
    boolean update_data = false;
    /**
     * Guards the end-of-game hint shown once g_location passes the last level, so it is started
     * once and the wrap to the next cycle happens only after it has closed.
     */
    boolean showEndScreen = false;

    /**
     * Number of update calls during which the amulet logo is drawn solid after a match added
     * energy; checkMatch sets 10, update decrements it, and -1 means idle.
     */
    int poseidonChargeTime = -1;
    /**
     * Values of m_ElementIndex and the cursor cell from the previous frame; update compares them
     * to restart the selection animation when a first pick is made or the cursor moves to another
     * cell.
     */
    int last_m_ElementIndex = 0;
    int last_m_GameFieldSelectionX = -1;
    int last_m_GameFieldSelectionY = -1;

    /**
     * Remaining level time in milliseconds; it only counts down once start_timer is set, and the
     * timer digits in draw are derived from it.
     */
    int currentTime = 0;

    /**
     * The playable board is 8 by 8 cells and the 10 by 10 arrays add a one-cell ring around it, so
     * indices 1..8 are play cells and rows or columns 0 and 9 hold ELEMENT_INVISIBLE. That ring
     * lets neighbour checks at y-1, y+1, x-1 and x+1 run on edge cells without separate bounds
     * tests.
     */
    final int MAX_HORIZONTAL_ELEMENTS = 8;
    final int MAX_VERTICAL_ELEMENTS = 8;
    final int FIELD_VERTICAL_ELEMENTS = 10;
    final int FIELD_HORIZONTAL_ELEMENTS = 10;

    /**
     * Per-level tables read from /levels.bin in createGameField and indexed by
     * SimpleCanvas.g_location; levelTime is in seconds and is multiplied by 1000 wherever it sets
     * the clock.
     */
    short[] levelTime;
    int[] levelSun4, levelSun5, levelSun6;
    byte[] levelBackgroundId;
    int[] levelBackgroundColor, levelCustomColor1, levelCustomColor2;

    /**
     * Horizontal pen position while draw lays out the five timer glyphs from left to right.
     */
    short time_offset;
    /**
     * Lowered by amuletClipHeightDelta for every Poseidon shot and never allowed below zero.
     */
    int amuletClipHeight = 0;
    Image[] mImageHighlight;
    Image[] mImagePause;
    Image[] m_Amulet;
    Image LevelBackground;
    Image Star;
    /**
     * Header counts from /levels.bin; levels sizes every per-level table below.
     */
    byte levels, levels_ispy;
    /**
     * levelData holds 64 bytes per level, an 8x8 layout stored row by row. A first byte of -2
     * marks an entry that is not a board; initGameField, gotoStatsScreen and the shrine helpers
     * all test for it.
     */
    byte[] levelArtefactId;
    byte[][] levelData;
    /**
     * 47 rows of 13 bytes from /levels_ispy_artefact.bin, indexed by m_FieldArtefactId: byte 0 is
     * read as the build area size, byte 2 as the part count, and bytes 3+2i and 4+2i as the target
     * offset of part i.
     */
    byte[][] artefactData;
    /**
     * Timer position; the first draw in GAME state rescales it once, and after that draw takes
     * TIME_Y from m_BonusOffset[12] on every frame.
     */
    short TIME_X = 200, TIME_Y = 542;

    /**
     * Level-complete picture, loaded lazily by draw on the first frame of that screen and dropped
     * again whenever a level starts.
     */
    Image Artefact_Level_Complete;
    /**
     * True while a lighting bonus is firing its beams; touch input on the board is ignored
     * meanwhile.
     */
    boolean using_lighting;
    /**
     * True when createGameField runs for a location already in progress (SimpleCanvas.newLocation
     * was false); initGameField then keeps the saved artefact counts and may restore the saved
     * board.
     */
    boolean creategamefield = false;

    /**
     * Cell (x, y) with x and y from 1 to 8 has its top-left corner at ((x-1)*30, (y-1)*30 + 80);
     * cell (1,1) is at (0,80) and cell (8,8) at (210,290), so the board covers screen rows 80 to
     * 319 and columns 0 to 239.
     */
    final int GAME_FIELD_OFFSET_X = 0;
    final int GAME_FIELD_OFFSET_Y = 80;
    final static byte GAME_FIELD_CELL_W = 30;
    final static byte GAME_FIELD_CELL_H = 30;

    /**
     * Score font sheet of 13 equal glyphs side by side; ScoreFontW is the width of a single glyph.
     */
    Image m_ScoreFont;
    short ScoreFontW, ScoreFontH;
    /**
     * Size of one of the five icons on the HUD bonus sheet.
     */
    short hud_icons_w, hud_icons_h;
    /**
     * Amount taken off amuletClipHeight per Poseidon shot: the height divided by the number of
     * targets, worked out when the target list is built.
     */
    int amuletClipHeightDelta;
    /**
     * m_amuletoffset cycles 1..7, one step per 100 ms collected in m_amulettime, while the amulet
     * is full, and is 0 otherwise.
     */
    byte m_amuletoffset;
    short m_amulettime;

    // energy shot (amulet / lighting)
    int m_EnergyScreenX;
    /**
     * Energy shot state shared by lighting and Poseidon: the current pixel position, the same
     * position in 16.16 (the Calc fields), the target cell's top-left corner (the Ground fields),
     * the velocity in 16.16 per frame and the acceleration added per millisecond.
     */
    int m_EnergyScreenY;
    int m_EnergyScreenXCalc;
    int m_EnergyScreenYCalc;
    int m_EnergyScreenGroundX;
    int m_EnergyScreenGroundY;
    int m_EnergyVx;
    int m_EnergyVy;
    int m_EnergyGravityVx;
    int m_EnergyGravityVy;

    /**
     * Both in milliseconds: HINT_TIMEOUT is the idle time before the move hint appears, how long
     * the trail is shown and the display time passed with most hints; FINAL_TIMEOUT is the display
     * time of the end-of-game hint.
     */
    final short HINT_TIMEOUT = 10000;
    final int FINAL_TIMEOUT = 60000;
    /**
     * Tutorial hint flags, true once that hint has been shown; createGameField loads them from
     * SimpleCanvas.g_hints[0..17] in this order and initGameField writes them back in the same
     * order.
     */
    boolean amulet_hint = false,
            amulet_chargehint = false,
            match3_hint = false,
            match3success_hint = false,
            bomb_hint = false,
            swap_hint = false,
            hour_hint = false,
            light_hint = false,
            life_hint = false,
            // bonuses
            bomb_get_hint = false,
            swap_get_hint = false,
            hour_get_hint = false,
            light_get_hint = false,
            life_get_hint = false,
            freeze_hint = false,
            lock_hint = false,
            freeze2x_hint = false,
            lock2x_hint = false;

    /**
     * bonus_cursor is true while an armed bonus waits for its target cell, which makes arrow keys
     * move the cursor instead of swapping; bonus_cursor_offset records which bonus was armed.
     */
    boolean bonus_cursor = false;
    byte bonus_cursor_offset = 0;

    /**
     * HUD anchor points, one x,y pair per slot. From their use: 0 lighting icon, 1 hourglass icon,
     * 2 the amulet, 3 bomb icon, 4 swap icon, 5 lives icon, 6 the artefact gauge, 7 to 11 the
     * counts beside icons 0, 1, 3, 4 and 5, and 12 the timer. Slots 0 to 4 are also where the
     * keyboard cursor goes for m_BonusSelected.
     */
    short[][] m_BonusOffset = {
        {73, 307},
        {31, 302},
        {119, 22},
        {208, 302},
        {166, 307},
        {223, 24},
        {120, 304},
        {78, 312},
        {39, 307},
        {189, 307},
        {150, 312},
        {67, 18},
        {153, 18},
    };

    /**
     * Which edge each m_BonusOffset y is measured from; draw moves BOTTOM entries once so they
     * keep their distance from the bottom of the screen.
     */
    int[] m_BonusOffsetAnchor = {
        (Graphics.BOTTOM | Graphics.LEFT),
        (Graphics.BOTTOM | Graphics.LEFT),
        (Graphics.TOP | Graphics.LEFT),
        (Graphics.BOTTOM | Graphics.LEFT),
        (Graphics.BOTTOM | Graphics.LEFT),
        (Graphics.TOP | Graphics.LEFT),
        (Graphics.BOTTOM | Graphics.LEFT),
        (Graphics.BOTTOM | Graphics.LEFT),
        (Graphics.BOTTOM | Graphics.LEFT),
        (Graphics.BOTTOM | Graphics.LEFT),
        (Graphics.BOTTOM | Graphics.LEFT),
        (Graphics.TOP | Graphics.LEFT),
        (Graphics.TOP | Graphics.LEFT),
    };

    /**
     * One-time flags set after draw has rescaled m_BonusOffset and the timer position; the rescale
     * works in place, so applying it twice would shift the values again.
     */
    boolean resize = false;
    boolean resize_timer_position = false;
    /**
     * Text id shown under the picture on the level-complete screen, indexed by
     * SimpleCanvas.g_location.
     */
    int[] artefact_text_id = {51, 52, 53, -1, 54, 55, 56, 57, -1, 58, 59, 60, 61, -1, 62, 63, 64, 65, -1, 66, 67, 68, 69, -1,
    70, 71, 72, 73, -1, 74, 75, 76, 77, -1, 78, 79, 80, 81, -1, 82, 83, 84, 85, -1, 86, 87, 88, 89, -1,
    90, 91, 92, 93, -1, 94, 95, 96, 97};

    //
    boolean init = false;
    /**
     * States walked by update: intro and map splash screens first, then INIT loads or resets the
     * board, GAME runs play and LEVEL_COMPLETE shows the artefact being assembled. draw paints
     * nothing while redraw is false, which the splash steps use.
     */
    final byte GAME_FIELD_STATE_GAMEINTRO = 0;
    final byte GAME_FIELD_STATE_LOCATIONINTRO = 1;
    final byte GAME_FIELD_STATE_LOCATIONMAP = 2;
    final byte GAME_FIELD_STATE_INIT = 3;
    final byte GAME_FIELD_STATE_GAME = 4;
    final byte GAME_FIELD_STATE_LEVEL_COMPLETE = 5;
    final byte GAME_FIELD_STATE_LEVEL_STATISTIC = 6;
    byte m_CurrentState = GAME_FIELD_STATE_GAMEINTRO;
    //
    boolean redraw = false;
    /**
     * The selection animation has 36 frames laid out 12 per row (ELEMENT_ANIMATION_SIZE), so frame
     * n is taken from column n % 12 and row n / 12 of a chip sheet; frame 14, for example, is
     * column 2 of row 1.
     */
    final byte GAME_FIELD_ELEMENT_FRAMES = 36;
    final short GAME_FIELD_ANIMATION_TIME = 5;
    //field elements
    final byte ELEMENT_WARP = 0;
    final byte ELEMENT_EMPTY = 1; // empty cell, used by the falling mechanics
    /**
     * Cell codes in m_bField: values below ELEMENT_EMPTY (warp, invisible) are holes the cursor
     * skips; ARTEFACT through SWAP are items that are collected when they sit at the bottom of
     * their column; WALL and GARBAGE cannot be picked; TYPE1..TYPE5 are the matchable chips.
     */
    final static byte ELEMENT_ARTEFACT = 2;
    final byte ELEMENT_BOMB = 3;
    final byte ELEMENT_TIME = 4;
    final byte ELEMENT_LIFE = 5;
    final byte ELEMENT_LIGHT = 6;
    final static byte ELEMENT_SWAP = 7;
    final byte ELEMENT_WALL = 8;
    final byte ELEMENT_GARBAGE = 9;
    final byte ELEMENT_TYPE1 = 10;
    final byte ELEMENT_TYPE2 = 11;
    final byte ELEMENT_TYPE3 = 12;
    final byte ELEMENT_TYPE4 = 13;
    final byte ELEMENT_TYPE5 = 14;
    /**
     * Values 15 and up are not cell types: in level data they mark a chip carrying that lock or
     * freeze state, which ends up in GameFieldElement.m_state. States at or above
     * ELEMENT_STATE_FREEZE stop a piece from falling, and any state above zero keeps a cell from
     * being picked or listed as a move.
     */
    final static byte ELEMENT_STATE_LOCK = 15;
    final static byte ELEMENT_STATE_LOCK2 = 30;
    final static byte ELEMENT_STATE_FREEZE = 45;
    final static byte ELEMENT_STATE_FREEZE2 = 60;

    /**
     * Marks the border ring around the play area.
     */
    final static byte ELEMENT_INVISIBLE = -1;
    //artefact
    byte m_FieldArtefactId = 0;
    /**
     * Artefact of this level: its id into artefactData, its row in the shards sheet (the number of
     * entries since the last marker), the parts placed on the board and the parts collected;
     * m_FieldArtefactPartsView is the drawn fill height in 16.16 pixels easing toward
     * collected*30/parts.
     */
    byte m_FieldArtefactIdOffset = 0;
    byte m_FieldArtefactParts = 0;
    byte m_FieldArtefactPartsCollect = 0;
    int m_FieldArtefactPartsView = 0;

    /**
     * Cell codes indexed [y][x] with y growing downward; kept in step with
     * m_bFieldElements[y][x].m_type after swaps, landings and kills.
     */
    byte[][] m_bField = new byte[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
    /**
     * Per column, the row just above the lowest warp or border cell that follows a piece, scanning
     * downward; update collects items sitting in that row, and -1 marks a column without one.
     */
    byte[] m_FeildBottoms = new byte[FIELD_HORIZONTAL_ELEMENTS];
    /**
     * One element object per cell holding screen position, animation and state; draw, calcMatch
     * and most loops read every slot, so all 100 must be filled while a board exists.
     */
    GameFieldElement[][] m_bFieldElements = new GameFieldElement[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
    //
    boolean[][] m_bMatchMap = new boolean[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
    /**
     * m_bMatchPosMap holds each marked cell's area number while calcMatch runs; m_bMatchMap above
     * marks cells to remove, set by checkMatch for runs and by bombs, beams, shots and bottom
     * collection, and cleared by update as cells die.
     */
    byte[][] m_bMatchPosMap = new byte[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
    /**
     * Garbage limits: maxTrash is 0 while SimpleCanvas.g_cycle is 0 and otherwise 3 plus 2 per
     * cycle after the first, capped at 12; trashOnField counts garbage that refills have placed in
     * this level.
     */
    byte maxTrashOnField = 3;
    byte trashOnField;
    byte maxTrash;
    byte addTrash = 2;
    byte absoluteMaxTrashOnField = 12;
    //
    boolean m_matchmap_update = false;
    /**
     * Picked cells as x0, y0, x1, y1; m_ElementIndex is the next free slot, so 2 means one cell is
     * picked and 4 means two. m_ElementMoved steps through 0 idle, 1 start the swap animation, 2
     * animating, 3 committed and checked.
     */
    byte[] m_MoveElement = new byte[4];
    byte m_ElementMoved = 0;
    /**
     * Set while a swap that made no run is being moved back, so the reverse swap is not reversed
     * again.
     */
    boolean m_backMove = false;
    int m_ElementIndex = 0;
    /**
     * True while anything on the board is still moving; most input and state steps wait until it
     * is false.
     */
    boolean animation = false;
    boolean game_over = false;
    //
    boolean light_line = false;
    /**
     * Light sweep across the chips: one x per row in 16.16, starting left of the board and moving
     * right by light_line_speed per millisecond, so a 30 ms frame moves it 629130 units, about 9.6
     * pixels; light_line_delay counts the pause between sweeps.
     */
    int[] light_line_coord = new int[FIELD_VERTICAL_ELEMENTS];
    int light_line_speed = 20971;
    int light_line_delay = 0;
    //
    final byte NO_REFILL = 0;
    /**
     * Two-stage refill used when no move is left: DROP_REFILL drops every piece, then
     * CREATE_REFILL re-rolls chip types once the drop animation has ended.
     */
    final byte DROP_REFILL = 1;
    final byte CREATE_REFILL = 2;
    byte refillstate = NO_REFILL;
    //for used cursor
    byte m_SelectAnimation = 0;
    /**
     * Frame index of the selection animation, derived every frame from m_SelectedAnimationTime at
     * 40 ms per frame.
     */
    short m_SelectedAnimationTime = 0;
    //animation of show all posible moves
    boolean m_SelectionShow = false;
    /**
     * Idle move hint: once m_SelectionShowIdleTime reaches HINT_TIMEOUT a trail of 20 points runs
     * clockwise round the rectangle covering a suggested pair; after it has been shown for
     * HINT_TIMEOUT m_SelectionHide lets the trail run out.
     */
    boolean m_SelectionHide = false;
    short m_SelectionShowTime = 0;
    short m_SelectionShowIdleTime = 0;
    /**
     * Trail points as x,y pairs, head first.
     */
    short m_SelectionCoordinates[] = new short[40];
    /**
     * Hint rectangle as left, top, right and bottom in pixels.
     */
    short m_SelectionRect[] = new short[4];
    /**
     * Distance the trail head still has to travel, spent in steps of 4 pixels.
     */
    short m_SelectionLen = 0;
    //
    GameFieldElement m_SwapElement;
    //
    Image m_GameFieldElemens[] = new Image[13];
    /**
     * Image slots of m_GameFieldElemens by use: 1 bonus and state icons, 2 artefact shards, 3
     * lighting beam, 4 floor tiles, 5 light sweep, 6 and 7 top and bottom HUD, 9 HUD bonus icons,
     * 10 amulet shot, 11 chip death frames. m_GameFieldElemens2 holds the chip sheets and is
     * replaced by a 12-entry array when loading.
     */
    Image m_GameFieldElemens2[] = new Image[5];

    final int buildRadius = 40;
    /**
     * Per artefact part during the level-complete build: [0],[1] position in 16.16, [2],[3] target
     * in pixels, [4],[5] step added on the next frame, and [6],[7] the target in 16.16 once
     * buildDelay exceeds buildDelayMax, 0 before that.
     */
    int[][] m_BuildArtefact = new int[5][8];

    /**
     * Milliseconds spent on the level-complete screen, and the wait before parts head for their
     * targets.
     */
    int buildDelay = 0;
    int buildDelayMax = 1000;

    /**
     * Start points of the parts in 16.16 as x,y pairs, one row each for artefacts of 3, 4 and 5
     * parts; update uses row parts-3.
     */
    int[][] m_BuildPos =
    {
        { //3 parts
         10485760, 13107200, 6553600, 15377440, 6553600, 10836960
        },

        { //4 parts
         6010680, 11253560, 9717960, 11253560, 9717960, 14960840, 6010680, 14960840
        },

        { //5 parts
         10485760, 13107200, 8674400, 15720320, 5743520, 14648040, 5743520, 11566360, 8674400, 10617680
        }
    };

    /**
     * The position of a chip code in this array picks its sheet in m_GameFieldElemens2.
     */
    final byte[] ELEMENTS =
    {
        ELEMENT_TYPE1,
        ELEMENT_TYPE2,
        ELEMENT_TYPE3,
        ELEMENT_TYPE4,
        ELEMENT_TYPE5
    };
    final byte ELEMENT_ANIMATION_SIZE = 12;

    /**
     * The position of a code in this array is its frame column in the bonus sheet, used both for
     * bonus pieces and for lock and freeze overlays.
     */
    final byte[] BONUSES =
    {
        ELEMENT_STATE_LOCK,
        ELEMENT_STATE_LOCK2,
        ELEMENT_STATE_FREEZE,
        ELEMENT_STATE_FREEZE2,
        //
        ELEMENT_LIGHT,
        ELEMENT_BOMB,
        ELEMENT_SWAP,
        ELEMENT_TIME,
        ELEMENT_LIFE,
        ELEMENT_GARBAGE,
        ELEMENT_WALL
    };
    /**
     * Extra delay in milliseconds per piece, so pieces in one column start falling one after
     * another.
     */
    final byte GAME_FILED_ELEMENT_FALLING_DOWN_DELAY = 20;

    /**
     * Set once the time-up hint has been started, so the following frames wait for it to close
     * before taking a life.
     */
    boolean showLost = false;
    /**
     * The clock and the hint idle counter only run after the first move, swap or bonus use sets
     * this.
     */
    boolean start_timer = false;
    /**
     * Set once the amulet-full sound has played, so later charging matches while full play the
     * ordinary sound.
     */
    boolean amulet_sound = false;
    /**
     * Grows by the number of runs scored in a check and falls back to 1 when a check finds none.
     */
    byte gamePointsMultiplier = 1;
    /**
     * Lives and bonus stocks, loaded from SimpleCanvas in initGameField and saved back in the
     * level-complete state; the boolean beside each bonus is true while that bonus is armed.
     */
    int gameLives = 3;
    int gameBomb = 0;
    boolean bomb = false;
    int gameHourglass = 0;
    int gameSwap = 0;
    boolean swap = false;
    int gameLighting = 0;
    boolean lighting = false;
    boolean lighting_init = false;
    /**
     * Targets of the current lighting or Poseidon use, each a Short packed as (y << 8) + x; cell
     * (3,5) is stored as 1283.
     */
    Vector lighing_elements = new Vector();
    boolean poseidon = false;
    /**
     * Amulet charge in 16.16 where 0x00010000 is full; checkMatch adds to it and clamps it at
     * full, and using Poseidon empties it.
     */
    int poseidonEnergy = 0x00010000;
    /**
     * poseidon_init is set once the target list is built; energy_shot is true while a shot is in
     * flight toward energy_target.
     */
    boolean poseidon_init = false;
    boolean energy_shot = false;
    short energy_target = 0;

    /**
     * Scratch list of garbage cells while Poseidon picks one of them at random.
     */
    Vector garbage_elements = new Vector();

    boolean timeup = false;
    /**
     * totalTime is the level's full time in milliseconds plus any hourglass additions, used to
     * work out the seconds spent.
     */
    int totalTime = 0, startTime = 0;
    // AI
    byte currentAvailableMove = 0;
    /**
     * Possible moves found by checkMatch, each an Integer packed as (x0 << 24) + (y0 << 16) + (x1
     * << 8) + y1 for the two cells to swap; currentAvailableMove is the one the hint shows next,
     * cycling through the list.
     */
    Vector available_moves = new Vector();

    /**
     * Score popups kept as three parallel lists: the value, the position packed as (x << 16) + y,
     * and the remaining life in milliseconds; update removes entries whose life has run out.
     */
    Vector points = new Vector();
    Vector points_coords = new Vector();
    Vector points_time = new Vector();
    final short POINTS_LIFE_TIME = 2000;

    /**
     * m_SelectionLevel selects what keys act on: 0 the bonus bar, 1 the board, 2 the spot beside
     * the lower HUD handled in keyboardEvent; m_BonusSelected is the bar slot 0..4.
     */
    byte m_SelectionLevel = 1;
    byte m_BonusSelected = 2;
    /**
     * Keyboard cursor cell, 1..8 each way; the Target fields are where the drawn cursor should
     * glide to and the Calc fields where it is, all in 16.16. For cell (5,5) the targets are (5*30
     * - 15) << 16 = 135 << 16 and (5*30 + 80 - 45) << 16 = 185 << 16.
     */
    byte m_GameFieldSelectionX = 5;
    byte m_GameFieldSelectionY = 5;
    int m_GameFieldSelectionTargetXCalc = (((m_GameFieldSelectionX * GAME_FIELD_CELL_W) - (GAME_FIELD_CELL_W/2)) << 16);
    int m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H*3/2) << 16);
    int m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;
    int m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;
    int m_GameFieldSelectionXCalcV;
    int m_GameFieldSelectionYCalcV;

    /**
     * MoveCursor is true while the cursor glides to a new target; key handlers clear it and set it
     * again to start a fresh glide, and fire and pause keys are ignored while it is set.
     */
    boolean initMoveCursor = false;
    boolean MoveCursor = false;

    //for calculate match quickly
    Vector matchCalcPos;
    // cells already visited by calcMatch
    boolean[][] calculatedMatches = new boolean[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
    //////////////////
    // CONSTRUCTOR /////////////////////////////////////////////////////////////
    public GameField ()
    {
    }


    //////////////
    // PROTECTED /////////////////////////////////////////////////////////////
    void addAvailableMove (byte element, byte last_x, byte last_y, byte x, byte y)
    {
        // Checks whether a chip of type element could be swapped into cell (x,y) to complete a
        // pair lying on the side of (last_x,last_y): each other neighbour of (x,y) that holds
        // element and has no state is listed as a swap with (x,y). The target cell itself must
        // hold a piece (code at least ELEMENT_ARTEFACT) with no state and be neither garbage nor
        // wall.
        if ((m_bField[y][x] < ELEMENT_ARTEFACT) || (m_bFieldElements[y][x].m_state>0) || (m_bField[y][x]==ELEMENT_GARBAGE) || (m_bField[y][x]==ELEMENT_WALL)) return;
        // Each listed move puts the left or upper cell first, and contains() stops the same move
        // being listed twice; swapping (3,4) with (4,4) is stored as (3 << 24) + (4 << 16) + (4 <<
        // 8) + 4 = 50594820.
        if (x > 0)
        {
            if (x - 1 != last_x && m_bField[y][x - 1] == element && (m_bFieldElements[y][x-1].m_state==0) && m_bField[y][x-1]!=ELEMENT_GARBAGE && m_bField[y][x-1] != ELEMENT_WALL && !available_moves.contains (new Integer ( ((x-1) << 24) + (y << 16) + (x << 8)  + y ) ) )
            {
                available_moves.addElement (new Integer ( ((x-1) << 24) + (y << 16) + (x << 8)  + y ) );
            }
        }
        // x < 8 keeps x+1 inside the 10-wide array.
        if (x < MAX_HORIZONTAL_ELEMENTS)
        {
            if (x + 1 != last_x && m_bField[y][x + 1] == element && (m_bFieldElements[y][x+1].m_state==0) && m_bField[y][x+1]!=ELEMENT_GARBAGE && m_bField[y][x+1] != ELEMENT_WALL && !available_moves.contains (new Integer ( (x << 24) + (y << 16) + ((x+1) << 8)  + y ) ))
            {
                available_moves.addElement (new Integer ( (x << 24) + (y << 16) + ((x+1) << 8)  + y ) );
            }
        }
        // Vertical neighbours are handled the same way, again with the upper cell first in the
        // packed value.
        if (y > 0)
        {
            if (y - 1 != last_y && m_bField[y-1][x] == element && (m_bFieldElements[y-1][x].m_state==0) && m_bField[y-1][x]!=ELEMENT_GARBAGE && m_bField[y - 1][x] != ELEMENT_WALL && !available_moves.contains (new Integer ( (x << 24) + ((y-1) << 16) + (x << 8)  + y ) ))
            {
                available_moves.addElement (new Integer ( (x << 24) + ((y-1) << 16) + (x << 8)  + y ) );
            }
        }
        // y < 8 keeps y+1 inside the 10-high array.
        if (y < MAX_VERTICAL_ELEMENTS)
        {
            if (y + 1 != last_y && m_bField[y + 1][x] == element && (m_bFieldElements[y+1][x].m_state==0) && m_bField[y+1][x]!=ELEMENT_GARBAGE && m_bField[y+1][x] != ELEMENT_WALL && !available_moves.contains (new Integer ( (x << 24) + (y << 16) + (x << 8)  + (y+1) ) ))
            {
                available_moves.addElement (new Integer ( (x << 24) + (y << 16) + (x << 8)  + (y+1) ) );
            }
        }
    }
    /**
     * Groups the cells marked in m_bMatchMap into connected areas of one chip type and sets
     * gotoPoseidon on every stateless cell of an area larger than three, which draw paints again
     * above the HUD. Two runs of three that cross at a shared cell form one area of five, so all
     * five are flagged, while a lone run of three is not.
     */
    void calcMatch ()
    {
        // One Integer per area, its cell count; the list lives only for this call and is dropped
        // at the end.
        matchCalcPos = new Vector();

        // -1 means the cell belongs to no area yet.
        for (int y=0;y<FIELD_VERTICAL_ELEMENTS;y++)
        {
            for (int x=0;x<FIELD_HORIZONTAL_ELEMENTS;x++)
            {
                m_bMatchPosMap[y][x] = -1;
            }
        }

        for (int y=0;y<FIELD_VERTICAL_ELEMENTS;y++)
        {
            for (int x=0;x<FIELD_HORIZONTAL_ELEMENTS;x++)
            {
                // The visited table is cleared before every start cell, so each start explores its
                // area afresh; cells that already have an area keep it and are not counted again.
                for (int py=0;py<FIELD_VERTICAL_ELEMENTS;py++)
                {
                    for (int px=0;px<FIELD_HORIZONTAL_ELEMENTS;px++)
                    {
                        calculatedMatches[py][px] = false;
                    }
                }
                // Starting with pos -1 lets the recursive call open a new area when this cell has
                // none.
                calcMatch (y,x,-1, -1, -1, m_bFieldElements[y][x].m_type);
            }
        }

        for (int y=0;y<FIELD_VERTICAL_ELEMENTS;y++)
        {
            for (int x=0;x<FIELD_HORIZONTAL_ELEMENTS;x++)
            {
                // The area size is looked up through the cell's area number; the state test leaves
                // locked or frozen cells unflagged.
                if (((m_bMatchPosMap[y][x]>=0) && (((Integer)matchCalcPos.elementAt(m_bMatchPosMap[y][x])).intValue()>3)) && m_bFieldElements[y][x].m_state==0)
                {
                    m_bFieldElements[y][x].gotoPoseidon = true;
                }
            }
        }

        matchCalcPos = null;
    }

    /**
     * Depth-first step of the grouping: it stops at a cell of another type, an unmarked cell or
     * one already visited in this pass. Otherwise the cell joins area pos (a new area when pos is
     * -1) and is counted, or keeps the area it already has, and the four neighbours are visited
     * with that number; recursion is bounded by the 100 cells.
     */
    void calcMatch (int y, int x, int y0, int x0, int pos, int type)
    {
        if (
            (type != m_bFieldElements[y][x].m_type)
            || (!m_bMatchMap[y][x])
            || (calculatedMatches[y][x])
        ) return;

        // Marking the cell visited before recursing stops the fill from bouncing between two
        // neighbours forever.
        calculatedMatches[y][x] = true;

        if (m_bMatchPosMap[y][x]<0)
        {
            if (pos<0)
            {
                // A new area starts at count 0 and is counted up just below.
                matchCalcPos.addElement (new Integer (0));
                pos = matchCalcPos.size()-1;
            }
            m_bMatchPosMap[y][x] = (byte)pos;
            matchCalcPos.setElementAt (
                new Integer (((Integer)matchCalcPos.elementAt(pos)).intValue()+1)
                , pos);
        }
        else
            pos = m_bMatchPosMap[y][x];

        // The bounds tests keep neighbour indices inside the 10x10 arrays.
        if (pos>=0)
        {
            if ((y-1<m_bMatchPosMap.length) && (x<m_bMatchPosMap[y].length) && (y-1>=0) && (x>=0)) calcMatch (y-1,x,y,x,pos,type);
            if ((y<m_bMatchPosMap.length) && (x-1<m_bMatchPosMap[y].length) && (y>=0) && (x-1>=0)) calcMatch (y,x-1,y,x,pos,type);
            if ((y+1<m_bMatchPosMap.length) && (x<m_bMatchPosMap[y].length) && (y+1>=0) && (x>=0)) calcMatch (y+1,x,y,x,pos,type);
            if ((y<m_bMatchPosMap.length) && (x+1<m_bMatchPosMap[y].length) && (y>=0) && (x+1>=0)) calcMatch (y,x+1,y,x,pos,type);
        }
    }

    /**
     * Makes pieces fall into empty cells column by column and fills the gaps left at the top with
     * new pieces. It returns true when anything moved or was created, which update stores in
     * m_matchmap_update so that matches are checked once the pieces land.
     */
    boolean checkFallItems ()
    {
        boolean ret = false;
        // Only play columns 1..8 are handled; each column is scanned from the bottom border (y =
        // 9) up to row 1.
        for (int x=1; x<=MAX_HORIZONTAL_ELEMENTS; x++)
        {
            // fall is a queue of rows free to receive a piece: s_m_index is where the next free
            // row is written and s_r_index the next one to be filled, so s_m_index - s_r_index
            // free rows are pending below the current cell.
            byte[] fall = new byte[FIELD_VERTICAL_ELEMENTS-2];
            int s_r_index  = 0;
            byte s_m_index = 0;
            short falldowntime = 0;
            for(int y=FIELD_VERTICAL_ELEMENTS - 1; y>0; y--)
            {
                // An empty cell joins the queue; further down, so does the row a piece has just
                // left.
                if(m_bField[y][x] == ELEMENT_EMPTY)// Scan all empty cells
                {
                    fall[s_m_index] = (byte) y;
                    s_m_index++;
                }
                // Warp and border cells (below ELEMENT_EMPTY) match neither this test nor the
                // empty test, so they neither block nor fill the queue: a piece above such a hole
                // can drop into empty rows below it.
                if((m_bField[y][x] > ELEMENT_EMPTY) && ( s_m_index - s_r_index > 0)) // visible element above an empty cell
                {
                    // A frozen piece stays put and blocks the column: the pending rows below it
                    // are replaced by fresh empty elements and the queue is reset, so pieces above
                    // it can only fill gaps above it.
                    if( m_bFieldElements[y][x].m_state >= ELEMENT_STATE_FREEZE)//if frozen
                    {
                        for(; s_r_index < s_m_index; s_r_index++)
                        {
                            int y_r = fall[s_r_index];

                            m_bFieldElements[y_r][x] = null;
                            m_bFieldElements[y_r][x] = new GameFieldElement();
                            m_bField[y_r][x] = ELEMENT_EMPTY;
                            m_bFieldElements[y_r][x].setElement(m_bField[y_r][x], x, y_r, (byte) 0);
                        }
                        s_r_index = s_m_index = 0;
                    }
                    else
                    {
                        // Otherwise the piece moves to the lowest pending row: the element object
                        // is moved into that slot and told to fall the row difference, and its old
                        // row joins the queue. m_bField is not written here; update copies the
                        // type into m_bField once the element reports m_falldown.
                        final int y_r = fall[s_r_index];
                        final int x_r = m_bFieldElements[y][x].m_fieldX;
                        m_bFieldElements[y_r][x_r] = null;
                        m_bFieldElements[y_r][x_r] = m_bFieldElements[y][x];
                        m_bFieldElements[y_r][x_r].fall(fall[s_r_index] - m_bFieldElements[y][x].m_fieldY);
                        m_bFieldElements[y_r][x_r].m_fallingDelay = falldowntime;
                        fall[s_m_index] = (byte) y;
                        s_m_index++;
                        ret = true;
                        // Each moved piece starts 20 ms after the one below it.
                        falldowntime += GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;
                        s_r_index = (byte) (s_r_index + 1);
                    }
                }
            }

            // Rows still pending at the top get new pieces: top is their number, and each new
            // piece is placed top rows above its slot and falls top rows, so they enter from above
            // the board.
            if (  s_m_index - s_r_index > 0 )
            {
                //refill
                final int top =( s_m_index - s_r_index );
                int y = 0;

                // The delay first jumps by top*20 and then drops 20 per new piece, so the lowest
                // new piece waits longest; after two moved pieces (40 ms) and three gaps the new
                // pieces wait 100, 80 and 60 ms from the lowest up.
                falldowntime = (short)( falldowntime + top * GAME_FILED_ELEMENT_FALLING_DOWN_DELAY);
                for(; s_r_index < s_m_index; s_r_index++)
                {
                    int y_r = fall[s_r_index];
                    m_bFieldElements[y_r][x] = null;
                    m_bFieldElements[y_r][x] = new GameFieldElement();
                    // Garbage is placed when SimpleCanvas.rnd(50) returns 0 while fewer than
                    // maxTrash have been placed this level; otherwise one of the five chip types
                    // is chosen at random.
                    if ((maxTrash>trashOnField) && (SimpleCanvas.rnd(50)==0))
                    {
                        m_bFieldElements[y_r][x].setElement(ELEMENT_GARBAGE, x, y_r-top, (byte) 0);
                        trashOnField++;
                    }
                    else
                        m_bFieldElements[y_r][x].setElement((byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1), x, y_r-top, (byte) 0);
                    m_bFieldElements[y_r][x].fall(top);
                    m_bFieldElements[y_r][x].m_fallingDelay = falldowntime;
                    falldowntime = (short)( falldowntime -  GAME_FILED_ELEMENT_FALLING_DOWN_DELAY);
                    y++;
                }
                ret = true;
            }
        }
        return ret;
    }
    /**
     * Scans the play area once: marks every straight run of three or more equal chips in
     * m_bMatchMap, records run lengths for scoring with a popup for each, and lists the swaps that
     * would form a new run in available_moves. With getPoints true and a run found it adds score
     * and amulet energy and plays a sound; with getPoints false, as removeMatch uses it, the
     * popups are discarded. Returns whether any run was found.
     */
    boolean checkMatch (boolean getPoints)
    {

        // The move list is rebuilt from scratch, so it reflects the board as of this check.
        currentAvailableMove = 0;
        available_moves.removeAllElements();

        // Only play cells are cleared; the border is never marked by this scan.
        for (int y=1; y <= MAX_VERTICAL_ELEMENTS; y++)
        {
            for (int x=1; x <= MAX_HORIZONTAL_ELEMENTS; x++)
            {
                m_bMatchMap[y][x] = false;
            }
        }

        // number of matches per match length
        byte[] horizontation = new byte[MAX_HORIZONTAL_ELEMENTS + 1];
        // running vertical match length per column
        byte[] vertication = new byte[MAX_HORIZONTAL_ELEMENTS];
        boolean ret = false;
        byte type2 = 0;

        for(int y=1; y <= MAX_VERTICAL_ELEMENTS; y++)
        {
            int counter_horisont = 0;

            for(int x=1; x <= MAX_HORIZONTAL_ELEMENTS; x++)
            {
                // Only chips take part in runs; other cells are never marked by this scan.
                byte type3 = m_bField[y][x];

                if (type3 >= ELEMENT_TYPE1)
                {

                    // A cell whose upper and lower neighbours match it is the middle of a vertical
                    // run; with y in 1..8 the border ring keeps y-1 and y+1 valid. vertication
                    // counts consecutive middles in this column, so a run of n cells gives n-2
                    // middles.
                    if (( m_bField[ y - 1 ][x] == type3) && (m_bField[ y + 1 ][x] == type3))
                    {
                        // All three cells are marked; cells shared by overlapping runs are simply
                        // marked again.
                        m_bMatchMap[y][x] = true;
                        m_bMatchMap[y - 1][x] = true;
                        m_bMatchMap[y + 1][x] = true;
                        vertication[x - 1]++;
                        type2 = vertication[x - 1];
                        ret = true;
                    }
                    // AI
                    else
                    {
                        // the next is the same so check up and down
                        if (y < MAX_VERTICAL_ELEMENTS)
                        {
                            // Near-runs: when the cell above matches, a matching chip beside the
                            // cell below could be swapped in; when the cell below matches, the
                            // same holds for the cell above.
                            if (m_bField[y-1][x] == type3)
                                addAvailableMove (type3, (byte)x, (byte)y, (byte)x, (byte)(y+1));
                        }

                        if (y > 0)
                        {
                            if (m_bField[y+1][x] == type3)
                                addAvailableMove (type3, (byte)x, (byte)y, (byte)x, (byte)(y-1));
                        }

                        // the next next is the same so check right and left
                        if ((y > 0) && (y < MAX_VERTICAL_ELEMENTS))
                        {
                            // Gap pattern: the cells above and below hold the same chip and this
                            // stateless cell does not, so a chip of that type to the left or right
                            // can be swapped into the gap.
                            if ((m_bField[y-1][x] == m_bField[y+1][x]) && (m_bField[y+1][x] >= ELEMENT_TYPE1) && (m_bFieldElements[y][x].m_state==0))
                            {
                                final byte next = m_bField[y+1][x];
                                // left
                                if ((x > 0) && (m_bField[y][x-1] == next) && (m_bFieldElements[y][x-1].m_state==0) && (!available_moves.contains (new Integer ( ((x-1) << 24) + (y << 16) + (x << 8)  + y ) )) )
                                    available_moves.addElement (new Integer ( ((x-1) << 24) + (y << 16) + (x << 8)  + y ) );

                                // right
                                if ((x < MAX_HORIZONTAL_ELEMENTS) && (m_bField[y][x+1] == next) && (m_bFieldElements[y][x+1].m_state==0) && (!available_moves.contains (new Integer ( ((x) << 24) + (y << 16) + ((x+1) << 8)  + y ) )) )
                                    available_moves.addElement (new Integer ( ((x) << 24) + (y << 16) + ((x+1) << 8)  + y ) );
                            }
                        }

                        // When this cell is not a middle, a vertical run counted in the rows above
                        // ends here with n = middles + 2 cells. Its popup is worth n*(5n-10)
                        // points and sits at the run's centre: a run in rows 2 to 4 puts it at y =
                        // 4*30 + 80 - 3*30/2 = 155, the middle of screen rows 110 to 200, with x
                        // at the column's left edge.
                        if ((vertication[x - 1] > 0))
                        {
                            int p_by = (y * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - (vertication[x - 1] + 2)  * GAME_FIELD_CELL_H / 2);
                            points.addElement (new Integer ( (vertication[x - 1] + 2) * ((vertication[x - 1] + 2) * 5 - 10) ));
                            points_coords.addElement (new Integer ( p_by + ((( x * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X - ( GAME_FIELD_CELL_W ))) << 16) ));
                            points_time.addElement (new Integer (POINTS_LIFE_TIME));
                        }
                        // Run lengths are tallied in horizontation by length; index 2 collects
                        // cells that ended no run and is not scored.
                        horizontation[vertication[x - 1] + 2]++;
                        vertication[x - 1] = 0;
                    }


                    // Same tests along the row: counter_horisont counts consecutive middles of a
                    // horizontal run.
                    if (( m_bField[y][x - 1] == type3) && (m_bField[y][x + 1] == type3))
                    {
                        m_bMatchMap[y][x] = true;
                        m_bMatchMap[y][x - 1] = true;
                        m_bMatchMap[y][x + 1] = true;
                        ret = true;
                        counter_horisont++;
                    }
                    // AI
                    else
                    {
                        // Near-runs in the row: a pair with this cell lets a matching chip beside
                        // the cell beyond the pair be swapped in.
                        if (x < MAX_HORIZONTAL_ELEMENTS)
                        {
                            if (m_bField[y][x-1] == type3)
                                addAvailableMove (type3, (byte)x, (byte)y, (byte)(x+1), (byte)y);
                        }

                        if (x > 0)
                        {
                            if (m_bField[y][x+1] == type3)
                                addAvailableMove (type3, (byte)x, (byte)y, (byte)(x-1), (byte)y);
                        }

                        // the next next is the same so check up and down
                        if ((x > 0) && (x < MAX_HORIZONTAL_ELEMENTS))
                        {
                            // Gap pattern in the row: left and right hold the same chip, so one
                            // above or below can be swapped into this cell.
                            if ((m_bField[y][x-1] == m_bField[y][x+1]) && (m_bField[y][x+1] >= ELEMENT_TYPE1) && (m_bFieldElements[y][x].m_state==0))
                            {
                                final byte next = m_bField[y][x+1];
                                // up
                                if ((y > 0) && (m_bField[y-1][x] == next) && (m_bFieldElements[y-1][x].m_state==0) && (!available_moves.contains (new Integer ( ((x) << 24) + ((y-1) << 16) + (x << 8)  + y ) )) )
                                    available_moves.addElement (new Integer ( ((x) << 24) + ((y-1) << 16) + (x << 8)  + y ) );

                                // down
                                if ((y < MAX_VERTICAL_ELEMENTS) && (m_bField[y+1][x] == next) && (m_bFieldElements[y+1][x].m_state==0) && (!available_moves.contains (new Integer ( ((x) << 24) + ((y) << 16) + (x << 8)  + (y+1) ) )) )
                                    available_moves.addElement (new Integer ( ((x) << 24) + ((y) << 16) + (x << 8)  + (y+1) ) );
                            }
                        }

                        // A horizontal run ends here; its popup sits at the run's centre, x = 4*30
                        // - 3*30/2 = 75 for a run in columns 2 to 4, and at the centre of the row.
                        // It is worth 15 for three cells, 40 for four and 75 for five.
                        if ((counter_horisont > 0))
                        {
                            int p_bx = ((x * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X - (counter_horisont + 2)  * GAME_FIELD_CELL_W / 2));
                            points.addElement (new Integer ( (counter_horisont + 2) * ((counter_horisont + 2) * 5 - 10) ));
                            points_coords.addElement (new Integer ( (y * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H / 2) + (p_bx << 16) ));
                            points_time.addElement (new Integer (POINTS_LIFE_TIME));
                        }
                        horizontation[counter_horisont + 2]++;
                        counter_horisont = 0;
                    }
                }
            }
        }

        // Scoring: each run of length c adds c*(5c-10) points, so one run of three gives 15, two
        // runs of three 30 and one run of four 40. Only a total above 15 for one length charges
        // the amulet, so a single run of three earns no energy; the charge per run comes from the
        // level's levelSun4, levelSun5 or levelSun6 entry, with runs of three and four both using
        // levelSun4.
        if (ret && getPoints)
        {
            // calcMatch reads the marks just set in m_bMatchMap, so it has to run before anything
            // clears them.
            calcMatch ();
            boolean getPoseidonEnergy = false;
            // Lengths 3 to 7 are scored; horizontation[c] holds how many runs of length c this
            // scan found.
            for (byte c =3; c<MAX_HORIZONTAL_ELEMENTS; c++)
            {
                int points = (5*c-10) * (c) * (horizontation[c]);
                System.out.println(c);
                gamePoints += points;
                // gamePointsMultiplier grows by the number of runs of this length.
                gamePointsMultiplier += horizontation[c];
                System.out.println(points);
                if (points>15)
                {
                    getPoseidonEnergy = true;
                    switch (c)
                    {
                    case 3:
                        poseidonEnergy += levelSun4[SimpleCanvas.g_location]*horizontation[c];
                        break;
                    case 4:
                        poseidonEnergy += levelSun4[SimpleCanvas.g_location]*horizontation[c];
                        break;
                    case 5:
                        poseidonEnergy += levelSun5[SimpleCanvas.g_location]*horizontation[c];
                        break;
                    default:
                        poseidonEnergy += levelSun6[SimpleCanvas.g_location]*horizontation[c];
                        break;
                    }
                }
            }

            // draw shows the amulet logo solid for the next 10 update calls.
            if (getPoseidonEnergy)
                poseidonChargeTime = 10;

            // separate sound effects here
            if ((getPoseidonEnergy&&poseidonEnergy<0x00010000) || (getPoseidonEnergy&&poseidonEnergy>=0x00010000&&amulet_sound))
                SimpleCanvas.playSfx(7);
            else if (getPoseidonEnergy&&poseidonEnergy>=0x00010000&&(!amulet_sound))
            {
                // The first time energy reaches full, sound 0 plays and amulet_sound is set;
                // energy gained below full, or while full after that, plays sound 7, and a scoring
                // check without energy plays sound 5.
                SimpleCanvas.playSfx(0);
                amulet_sound = true;
            }
            else
                SimpleCanvas.playSfx(5);
        }
        else
        {
            // A check without scoring drops every popup, including those this scan just queued.
            if (!getPoints)
            {
                points.removeAllElements ();
                points_coords.removeAllElements ();
                points_time.removeAllElements ();
            }
            gamePointsMultiplier = 1;
        }
        // Energy is clamped at full, so a level with large levelSun values cannot bank more than
        // one use.
        if (poseidonEnergy>0x00010000)
            poseidonEnergy = 0x00010000;

        m_matchmap_update = false;

        return ret;
    }
    /**
     * Loads everything a run of levels needs and then builds the first board through
     * initGameField; an exception at any step is reported and leaves error holding the stage
     * reached plus the exception text. SimpleCanvas.loadingUpdate is called between steps to
     * advance the loading display.
     */
    void createGameField ()
    {

        // The targets stored in GameFieldElement for pieces flying to the amulet and to the
        // artefact gauge are the top-left corners of a cell centred on HUD slots 2 and 6: the slot
        // centre minus half a cell each way.
        try
        {
            //amulet
            GameFieldElement.poseidonXY[0] = m_BonusOffset[2][0]-GameField.GAME_FIELD_CELL_W/2;
            GameFieldElement.poseidonXY[1] = m_BonusOffset[2][1]-GameField.GAME_FIELD_CELL_H/2;
            // artefact
            GameFieldElement.artefactXY[0] = m_BonusOffset[6][0]-GameField.GAME_FIELD_CELL_W/2;
            GameFieldElement.artefactXY[1] = m_BonusOffset[6][1]-GameField.GAME_FIELD_CELL_H/2;

            showEndScreen = false;
            error ="1";
            // creategamefield is true when this is not a new location; initGameField, called
            // further down, reads it before it is cleared at the end of the load.
            creategamefield = !SimpleCanvas.newLocation;
            SimpleCanvas.newLocation = false;
            error ="2";
            GameFieldElement.setGameField (GAME_FIELD_OFFSET_X, GAME_FIELD_OFFSET_Y, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
            SimpleCanvas.loadingUpdate ();
            error ="3";
            error ="4";
            m_GameFieldElemens[1] = Image.createImage ("/bonus.png");
            SimpleCanvas.loadingUpdate ();
            error ="5";
            m_GameFieldElemens[3] = Image.createImage ("/energy.png");
            SimpleCanvas.loadingUpdate ();
            error ="6";
            m_GameFieldElemens[10] = Image.createImage ("/bullet.png");
            SimpleCanvas.loadingUpdate ();
            error ="7";
            m_GameFieldElemens[11] = Image.createImage ("/chips_die.png");
            SimpleCanvas.loadingUpdate ();
            error ="8";
            String [] g_start = {
                "/chips_aquarius.png",
                "/chips_aries.png",
                "/chips_cancer.png",
                "/chips_capricorn.png",
                "/chips_gemini.png",
                "/chips_leo.png",
                "/chips_libra.png",
                "/chips_pisces.png",
                "/chips_sagittarius.png",
                "/chips_scorpio.png",
                "/chips_taurus.png",
                "/chips_virgo.png"
            };

            // The chip sheet array is reallocated to the length of this list.
            m_GameFieldElemens2 = new Image [g_start.length];
            for ( int t=0; t<m_GameFieldElemens2.length; t++)
            {
                // error tracks which chip sheet was last loaded.
                m_GameFieldElemens2[t] = Image.createImage (g_start[t]);
                SimpleCanvas.loadingUpdate ();
                error =(t+8)+"" ;
            }
            SimpleCanvas.loadingUpdate ();

            // Four highlight overlays, one per armed or used bonus, and one pause button image.
            mImageHighlight = new Image[4];
            for(int h = 0; h < mImageHighlight.length; h++)
            {
                mImageHighlight[h] = Image.createImage("/hud_highlight"+(h+1)+".png");
            }
            mImagePause = new Image[1];
            for(int h = 0; h < mImagePause.length; h++)
            {
                mImagePause[h] = Image.createImage("/hud_pause"+(h+1)+".png");
            }

            m_GameFieldElemens[4] = Image.createImage ("/chips_back.png");
            SimpleCanvas.loadingUpdate ();
            m_GameFieldElemens[5] = Image.createImage ("/chips_light.png");
            SimpleCanvas.loadingUpdate ();
            m_GameFieldElemens[6] = Image.createImage ("/HUD_top.png");
            SimpleCanvas.loadingUpdate ();
            m_GameFieldElemens[7] = Image.createImage ("/HUD_bottom.png");
            SimpleCanvas.loadingUpdate ();
            m_GameFieldElemens[9] = Image.createImage ("/hud_bonus.png");
            SimpleCanvas.loadingUpdate ();
            // The HUD bonus sheet is split into five icons of a fifth of its width. The score font
            // has 13 glyphs: digits 0-9, glyph 10 as the clock separator and glyph 11 as the popup
            // prefix.
            hud_icons_w = (short)(m_GameFieldElemens[9].getWidth()/5);
            hud_icons_h = (short)m_GameFieldElemens[9].getHeight();
            m_ScoreFont = Image.createImage ("/score_font.png");
            ScoreFontW = (short)(m_ScoreFont.getWidth()/13);
            ScoreFontH = (short)m_ScoreFont.getHeight();
            SimpleCanvas.loadingUpdate ();

            String [] g_amulet = {
                "/zodiacwheel_logo_overlay.png",
                "/zodiacwheel_overlay1.png",
                "/zodiacwheel_overlay2.png",
                "/zodiacwheel_overlay3.png",
                "/zodiacwheel_overlay4.png",
                "/zodiacwheel_overlay5.png",
                "/zodiacwheel_overlay6.png"};
            // Slot 0 is the logo overlay and slots 1 to 6 the charge segments that draw fills in.
            m_Amulet = new Image [g_amulet.length];
            for (int j=0;j<g_amulet.length;j++)
            {
                m_Amulet[j] = Image.createImage (g_amulet[j]);
            }
            poseidonChargeTime = -1;
            SimpleCanvas.loadingUpdate ();
            SimpleCanvas.loadingUpdate ();

            // Layout of /levels.bin: two header bytes (level count and a second count), then per
            // level a byte artefact id, 64 layout bytes, a short time in seconds, three ints of
            // amulet charge (levelSun4, 5 and 6), a byte background id and three ints of colours.
            final DataInputStream din = new DataInputStream(ResourceManager.getStream("/levels.bin"));
            levels = din.readByte();
            levels_ispy = din.readByte();

            levelArtefactId = new byte[levels];
            levelData = new byte[levels][64];
            levelTime = new short[levels];
            levelSun4 = new int[levels];
            levelSun5 = new int[levels];
            levelSun6 = new int[levels];
            levelBackgroundId = new byte[levels];
            levelBackgroundColor = new int[levels];
            levelCustomColor1 = new int[levels];
            levelCustomColor2 = new int[levels];
            SimpleCanvas.loadingUpdate ();
            // Fields are read in file order; a readByte, readShort or readInt past the end throws
            // EOFException, which the catch reports.
            for(int c = 0; c < levels; c++)
            {
                levelArtefactId[c] = din.readByte();
                din.read(levelData[c]);
                levelTime[c] = din.readShort();
                levelSun4[c] = din.readInt();
                levelSun5[c] = din.readInt();
                levelSun6[c] = din.readInt();
                levelBackgroundId[c] = din.readByte();
                levelBackgroundColor[c] = din.readInt();
                levelCustomColor1[c] = din.readInt();
                levelCustomColor2[c] = din.readInt();
            }
            SimpleCanvas.loadingUpdate ();

            // Level-specific images are cleared here and loaded when the level starts.
            m_GameFieldElemens[2] = null;
            Artefact_Level_Complete = null;
            LevelBackground = null;

            SimpleCanvas.loadingUpdate ();

            amulet_hint = SimpleCanvas.g_hints[0];
            amulet_chargehint = SimpleCanvas.g_hints[1];
            match3_hint = SimpleCanvas.g_hints[2];
            match3success_hint = SimpleCanvas.g_hints[3];
            bomb_hint = SimpleCanvas.g_hints[4];
            swap_hint = SimpleCanvas.g_hints[5];
            hour_hint = SimpleCanvas.g_hints[6];
            light_hint = SimpleCanvas.g_hints[7];
            life_hint = SimpleCanvas.g_hints[8];
            // bonuses
            bomb_get_hint = SimpleCanvas.g_hints[9];
            swap_get_hint = SimpleCanvas.g_hints[10];
            hour_get_hint = SimpleCanvas.g_hints[11];
            light_get_hint = SimpleCanvas.g_hints[12];
            life_get_hint = SimpleCanvas.g_hints[13];
            freeze_hint = SimpleCanvas.g_hints[14];
            lock_hint = SimpleCanvas.g_hints[15];
            freeze2x_hint = SimpleCanvas.g_hints[16];
            lock2x_hint = SimpleCanvas.g_hints[17];

            // Builds the board from the tables just read; it needs levelData and creategamefield
            // as set above.
            initGameField ();
            SimpleCanvas.loadingUpdate ();

            // Light sweep start points per row: row t begins t cells left of the board plus a
            // jitter of SimpleCanvas.rnd(30) - 15 pixels, so lower rows trail and the sweep
            // crosses the board diagonally.
            for (int t=1;t<=MAX_HORIZONTAL_ELEMENTS;t++)
               light_line_coord[t] = -((t*GAME_FIELD_CELL_W)<<16)+(((SimpleCanvas.rnd(GAME_FIELD_CELL_W)-GAME_FIELD_CELL_W/2)<<16));

            din.close();

            DataInputStream s_artefact = new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));

            // No header is read here: the size 47 x 13 is fixed in code.
            artefactData = new byte[47][13];
            for (int x=0;x<47;x++)
                for (int y=0;y<13;y++)
                {
                    artefactData[x][y] = s_artefact.readByte();
                }
            s_artefact.close();

            // Reached only when every step succeeded, so a failed load leaves g_newGame as it was
            // and update_data false.
            SimpleCanvas.g_newGame=false;
            creategamefield = false;
            update_data = true;
        }
        catch (Exception e)
        {
            ErrorReporter.report(e);
            error = error + e.toString();
        }
    }

    /**
     * Paints one frame. On the first call it adapts HUD positions to the screen height; while
     * redraw is set it draws the board, HUD, shots, hint trail, amulet, timer, artefact gauge and
     * popups in GAME state, or the assembled artefact and a Continue button in LEVEL_COMPLETE
     * state.
     */
    void draw (Graphics g)
    {

        if(!resize)
        {
            // Rescales in place, once: the x*240/240 and y*240/240 factors leave values unchanged,
            // BOTTOM entries become AppHeight - 320 + y so they keep their distance from the
            // bottom of a 320-pixel layout, and TOP entries stay. With AppHeight 400, slot 0 at y
            // 307 moves to 387.
            for(int i = 0; i < m_BonusOffset.length; i++)
            {
                m_BonusOffset[i][0] = (short)(m_BonusOffset[i][0]*240/240);

                if((m_BonusOffsetAnchor[i] & Graphics.BOTTOM) != 0)
                {
                    m_BonusOffset[i][1] = (short)(m_BonusOffset[i][1]*240/240);

                    int K = 320*240/240;
                    m_BonusOffset[i][1] = (short)(SimpleCanvas.AppHeight -  K + m_BonusOffset[i][1]);
                }
                else if((m_BonusOffsetAnchor[i] & Graphics.TOP) != 0)
                {
                    m_BonusOffset[i][1] = (short)(m_BonusOffset[i][1]*240/240);
                }
                else
                    m_BonusOffset[i][1] = (short)(m_BonusOffset[i][1]*SimpleCanvas.AppHeight/320);
            }

            resize = true;
        }

        if (redraw)
        {

            if (m_CurrentState == GAME_FIELD_STATE_GAME)
            {
                g.setColor (0x000000);
                g.drawImage (LevelBackground, 0, 0, 0);
                // Clip to the 240 by 240 board from y 80 while pieces are drawn, so pieces
                // entering from above the board stay hidden.
                g.setClip (0, GAME_FIELD_OFFSET_Y, MAX_HORIZONTAL_ELEMENTS*GAME_FIELD_CELL_W, MAX_VERTICAL_ELEMENTS*GAME_FIELD_CELL_H);
                int drawPre = 0;

                // Sweep path: tiles and pieces are drawn together cell by cell, rows from the
                // bottom up, and the light image is overlaid on chips and empty cells it crosses.
                if (light_line)
                {
                    for(int y=MAX_VERTICAL_ELEMENTS; y>0; y--)
                    {
                        for(int x=1; x < 9; x++)
                        {
                            // drawPre flips for every cell and once more after each row; with 8
                            // cells per row the extra flip starts the next row on the other shade,
                            // giving a checkerboard of tile frames 0 and 1.
                            if (drawPre==0) drawPre = 1;
                            else drawPre = 0;
                            int m_ScreenX = m_bFieldElements[y][x].m_ScreenX;
                            int m_ScreenY = m_bFieldElements[y][x].m_ScreenY;
                            byte m_type = m_bFieldElements[y][x].m_type;
                            byte m_state = m_bFieldElements[y][x].m_state;
                            if ((m_type >= ELEMENT_TYPE1))
                            {
                                int i = getElementIndexFromArray(ELEMENTS, m_type);
                                // Picked cells get the animated frame when exactly one cell is
                                // picked or the element is moving; the tile under them is drawn at
                                // the cell while the chip follows its element's screen position.
                                if ( ( y == m_MoveElement[1] && m_MoveElement[0] == x) || ( y == m_MoveElement[3] && m_MoveElement[2] == x) )
                                {
                                    byte m_SelectAnimation = (m_ElementIndex == 2) ? this.m_SelectAnimation : 0;
                                    if (this.m_bFieldElements[y][x].m_move) m_SelectAnimation = this.m_SelectAnimation;
                                    byte offset_X =  (byte)(m_SelectAnimation % ELEMENT_ANIMATION_SIZE);
                                    byte offset_Y =  (byte)(m_SelectAnimation / ELEMENT_ANIMATION_SIZE);
                                    g.drawRegion(m_GameFieldElemens[4], drawPre * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, ( (x-1) * GAME_FIELD_CELL_W  + GAME_FIELD_OFFSET_X  ), ((y-1) * GAME_FIELD_CELL_H   + GAME_FIELD_OFFSET_Y ), Graphics.TOP | Graphics.LEFT);
                                    g.drawRegion(m_GameFieldElemens2[i], offset_X * GAME_FIELD_CELL_W, offset_Y * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX, m_ScreenY, Graphics.TOP | Graphics.LEFT);
                                }
                                else if (m_bFieldElements[y][x].m_die && !m_bFieldElements[y][x].m_dead)
                                {
                                    // A dying chip shows death frame die_frame; each frame comes
                                    // in two shades, so the sheet column is die_frame*2 + drawPre.
                                    g.drawRegion(m_GameFieldElemens[11], (m_bFieldElements[y][x].die_frame*2+drawPre) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, ( (x-1) * GAME_FIELD_CELL_W  + GAME_FIELD_OFFSET_X  ), ((y-1) * GAME_FIELD_CELL_H   + GAME_FIELD_OFFSET_Y ), Graphics.TOP | Graphics.LEFT);
                                }
                                else
                                {
                                    g.drawRegion(m_GameFieldElemens[4], drawPre * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, ( (x-1) * GAME_FIELD_CELL_W  + GAME_FIELD_OFFSET_X  ), ((y-1) * GAME_FIELD_CELL_H   + GAME_FIELD_OFFSET_Y ), Graphics.TOP | Graphics.LEFT);
                                    g.drawRegion(m_GameFieldElemens2[i], 0, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX, m_ScreenY, Graphics.TOP | Graphics.LEFT);

                                    // The light image overlaps this cell when one of three overlap
                                    // tests on its left edge and width passes; the clip limits the
                                    // overlay to the cell and the full-screen clip is restored
                                    // afterwards.
                                    if ( ((light_line_coord[y]>>16)+GAME_FIELD_OFFSET_X>=m_ScreenX && (light_line_coord[y]>>16)+GAME_FIELD_OFFSET_X<=m_ScreenX+GAME_FIELD_CELL_W) || ((light_line_coord[y]>>16) + GAME_FIELD_OFFSET_X + m_GameFieldElemens[5].getWidth() >=m_ScreenX && (light_line_coord[y]>>16) + GAME_FIELD_OFFSET_X + GAME_FIELD_CELL_W<=m_ScreenX+GAME_FIELD_CELL_W) || ((light_line_coord[y]>>16) + GAME_FIELD_OFFSET_X<=m_ScreenX && (light_line_coord[y]>>16) + GAME_FIELD_OFFSET_X + m_GameFieldElemens[5].getWidth() >=m_ScreenX+GAME_FIELD_CELL_W))
                                    {
                                        g.setClip (m_ScreenX,m_ScreenY, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
                                        g.drawImage (m_GameFieldElemens[5], (light_line_coord[y]>>16) + GAME_FIELD_OFFSET_X, m_ScreenY, 0);
                                        g.setClip (0,0, 240, SimpleCanvas.AppHeight);
                                    }
                                }
                            }
                            else if ((m_type > ELEMENT_ARTEFACT))
                            {
                                int i = getElementIndexFromArray(BONUSES, m_type);
                                // Tile frames 2 and 3 mark a resting bonus or artefact; while it
                                // falls or moves the plain frames 0 and 1 are used.
                                byte empty = 0;
                                if (
                                    !m_bFieldElements[y][x].m_falling
                                    &&
                                    !m_bFieldElements[y][x].m_move
                                    &&
                                    !m_bFieldElements[y][x].m_falldown
                                ) empty = 2;

                                g.drawRegion(m_GameFieldElemens[4], (empty + drawPre) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, ((x-1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X), (y-1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.TOP | Graphics.LEFT);
                                g.drawRegion(m_GameFieldElemens[1], i * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX, m_ScreenY, Graphics.TOP | Graphics.LEFT);
                            }
                            else if (m_type == ELEMENT_ARTEFACT)
                            {
                                byte empty = 0;
                                if (
                                    !m_bFieldElements[y][x].m_falling
                                    &&
                                    !m_bFieldElements[y][x].m_move
                                ) empty = 2;

                                g.drawRegion(m_GameFieldElemens[4], (empty + drawPre) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, ((x-1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X), (y-1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.TOP | Graphics.LEFT);
                                // Artefact pieces use their part number as column and
                                // m_FieldArtefactIdOffset as row in the shards sheet.
                                g.drawRegion(m_GameFieldElemens[2], m_bFieldElements[y][x].m_artefactPart * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX, m_ScreenY, Graphics.TOP | Graphics.LEFT);

                            }
                            else if (m_type == ELEMENT_EMPTY)
                            {
                                g.drawRegion(m_GameFieldElemens[4], (drawPre) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, ((x-1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X), (y-1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.TOP | Graphics.LEFT);

                                if ( ((light_line_coord[y]>>16)+GAME_FIELD_OFFSET_X>=m_ScreenX && (light_line_coord[y]>>16)+GAME_FIELD_OFFSET_X<=m_ScreenX+GAME_FIELD_CELL_W) || ((light_line_coord[y]>>16) + GAME_FIELD_OFFSET_X + m_GameFieldElemens[5].getWidth() >=m_ScreenX && (light_line_coord[y]>>16) + GAME_FIELD_OFFSET_X + GAME_FIELD_CELL_W<=m_ScreenX+GAME_FIELD_CELL_W) || ((light_line_coord[y]>>16) + GAME_FIELD_OFFSET_X<=m_ScreenX && (light_line_coord[y]>>16) + GAME_FIELD_OFFSET_X + m_GameFieldElemens[5].getWidth() >=m_ScreenX+GAME_FIELD_CELL_W))
                                {
                                    g.setClip (m_ScreenX,m_ScreenY, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
                                    g.drawImage (m_GameFieldElemens[5], (light_line_coord[y]>>16) + GAME_FIELD_OFFSET_X, m_ScreenY, 0);
                                    g.setClip (0,0, 240, SimpleCanvas.AppHeight);
                                }
                            }
                            // A lock or freeze state is drawn as an overlay using the same BONUSES
                            // frame lookup as bonus pieces.
                            if ((m_state > 0))
                            {
                                int i = getElementIndexFromArray(BONUSES, m_state);
                                g.drawRegion(m_GameFieldElemens[1], i * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX, m_ScreenY, Graphics.TOP | Graphics.LEFT);
                            }
                            if (m_bField[y][x] == ELEMENT_WARP)
                            {

                            }
                        }

                        if (drawPre==0) drawPre = 1;
                        else drawPre = 0;
                    }
                }
                // new drawing
                else
                {
                    // draw tiles
                    for(int x=1; x <= MAX_HORIZONTAL_ELEMENTS; x++)
                    {
                        // Normal path in two passes, all tiles first and then all pieces, so a
                        // piece moving into a neighbouring cell is never covered by that cell's
                        // tile.
                        for(int y=MAX_VERTICAL_ELEMENTS; y>0; y--)
                        {
                            if (drawPre==0) drawPre = 1;
                            else drawPre = 0;
                            //artefact and bonuses
                            if ((m_bField[y][x] >= ELEMENT_ARTEFACT) && (m_bField[y][x] <= ELEMENT_SWAP))
                            {
                                byte empty = 0;
                                if (
                                    !m_bFieldElements[y][x].m_falling
                                    &&
                                    !m_bFieldElements[y][x].m_move
                                    &&
                                    !m_bFieldElements[y][x].m_falldown
                                ) empty = 2;

                                g.drawRegion(m_GameFieldElemens[4], (empty + drawPre) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, ((x-1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X), (y-1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.TOP | Graphics.LEFT);
                            }
                            else if ((m_bField[y][x] > 0))
                            {
                                // Under a dying chip the first four death frames replace the tile;
                                // from frame 4 on the plain tile shows again.
                                if (
                                    (!m_bFieldElements[y][x].m_die)
                                    &&
                                    (!m_bFieldElements[y][x].m_dead)
                                )
                                    g.drawRegion(m_GameFieldElemens[4], drawPre * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, ( (x-1) * GAME_FIELD_CELL_W  + GAME_FIELD_OFFSET_X  ), ((y-1) * GAME_FIELD_CELL_H   + GAME_FIELD_OFFSET_Y ), Graphics.TOP | Graphics.LEFT);
                                else if (m_bFieldElements[y][x].die_frame>=4)
                                    g.drawRegion(m_GameFieldElemens[4], drawPre * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, ( (x-1) * GAME_FIELD_CELL_W  + GAME_FIELD_OFFSET_X  ), ((y-1) * GAME_FIELD_CELL_H   + GAME_FIELD_OFFSET_Y ), Graphics.TOP | Graphics.LEFT);
                                else
                                    g.drawRegion(m_GameFieldElemens[11], (m_bFieldElements[y][x].die_frame*2+drawPre) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, ( (x-1) * GAME_FIELD_CELL_W  + GAME_FIELD_OFFSET_X  ), ((y-1) * GAME_FIELD_CELL_H   + GAME_FIELD_OFFSET_Y ), Graphics.TOP | Graphics.LEFT);
                            }

                            if (m_bField[y][x] == ELEMENT_WARP)
                            {

                            }
                        }

                        if (drawPre==0) drawPre = 1;
                        else drawPre = 0;
                    }

                    // draw objects!
                    for(int x=1; x <= MAX_HORIZONTAL_ELEMENTS; x++)
                    {
                        for(int y=MAX_VERTICAL_ELEMENTS; y>0; y--)
                        {
                            int m_ScreenX = m_bFieldElements[y][x].m_ScreenX;
                            int m_ScreenY = m_bFieldElements[y][x].m_ScreenY;
                            byte m_type = m_bFieldElements[y][x].m_type;
                            byte m_state = m_bFieldElements[y][x].m_state;
                            if ((m_type >= ELEMENT_TYPE1))
                            {
                                int i = getElementIndexFromArray(ELEMENTS, m_type);
                                // Only the first pick and moving pieces animate; all other chips
                                // show frame 0.
                                byte m_SelectAnimation = 0;
                                if ( m_ElementIndex == 2 && y == m_MoveElement[1] && m_MoveElement[0] == x )
                                    m_SelectAnimation = this.m_SelectAnimation;
                                else if (this.m_bFieldElements[y][x].m_move) m_SelectAnimation = this.m_SelectAnimation;

                                byte offset_X =  (byte)(m_SelectAnimation % ELEMENT_ANIMATION_SIZE);
                                byte offset_Y =  (byte)(m_SelectAnimation / ELEMENT_ANIMATION_SIZE);
                                if(!m_bFieldElements[y][x].m_die && (!m_bFieldElements[y][x].m_dead))
                                    g.drawRegion(m_GameFieldElemens2[i], offset_X * GAME_FIELD_CELL_W, offset_Y * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX, m_ScreenY, Graphics.TOP | Graphics.LEFT);
                            }
                            else if ((m_type > ELEMENT_ARTEFACT))
                            {
                                int offsetX =0, offsetY=0;
                                // A first pick that is a bonus or artefact is drawn with a fresh
                                // random offset every frame, so it shakes.
                                if ( m_ElementIndex == 2 && y == m_MoveElement[1] && m_MoveElement[0] == x )
                                {
                                    offsetX = SimpleCanvas.rnd(5) - 1;
                                    offsetY = SimpleCanvas.rnd(5) - 1;
                                }
                                int i = getElementIndexFromArray(BONUSES, m_type);
                                g.drawRegion(m_GameFieldElemens[1], i * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX + offsetX, m_ScreenY + offsetY, Graphics.TOP | Graphics.LEFT);
                            }
                            else if (m_type == ELEMENT_ARTEFACT)
                            {
                                int offsetX =0, offsetY=0;
                                if ( m_ElementIndex == 2 && y == m_MoveElement[1] && m_MoveElement[0] == x )
                                {
                                    offsetX = SimpleCanvas.rnd(5) - 1;
                                    offsetY = SimpleCanvas.rnd(5) - 1;
                                }
                                g.drawRegion(m_GameFieldElemens[2], m_bFieldElements[y][x].m_artefactPart * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX + offsetX, m_ScreenY + offsetY, Graphics.TOP | Graphics.LEFT);
                            }

                            if ((m_state > 0))
                            {
                                int i = getElementIndexFromArray(BONUSES, m_state);
                                g.drawRegion(m_GameFieldElemens[1], i * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX, m_ScreenY, Graphics.TOP | Graphics.LEFT);
                            }
                        }
                    }
                }
                g.setClip (0,0, 240, SimpleCanvas.AppHeight);

                g.drawImage (m_GameFieldElemens[6], 0, 0, 0);
                // The lower HUD image is placed flush with the bottom of the screen.
                g.drawImage (m_GameFieldElemens[7], 0, SimpleCanvas.AppHeight-m_GameFieldElemens[7].getHeight(), 0);

                // Shots: Poseidon draws a flickering bullet centred on the shot position; lighting
                // draws a column of beam cells from the board top down to the shot's row, (y -
                // 80)/30 + 1 cells long, 3 cells when the shot is at y 140.
                if (energy_shot)
                {
                    if (poseidon)
                    {
                        byte m = (byte)SimpleCanvas.rnd (2);
                        g.drawRegion(m_GameFieldElemens[10], m * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_EnergyScreenX, m_EnergyScreenY, Graphics.VCENTER | Graphics.HCENTER);
                    }
                    else if (lighting&&using_lighting)
                    {
                        int linesdel = ((m_EnergyScreenY-GAME_FIELD_OFFSET_Y)/GAME_FIELD_CELL_H) +1;
                        byte m = (byte)SimpleCanvas.rnd (2);
                        for (int i=0;i<linesdel;i++)
                        {
                            g.drawRegion(m_GameFieldElemens[3],
                                         0,
                                         m * GAME_FIELD_CELL_H,
                                         GAME_FIELD_CELL_W,
                                         GAME_FIELD_CELL_H,
                                         0,
                                         (m_EnergyScreenX),
                                         (GAME_FIELD_CELL_H*i + GAME_FIELD_OFFSET_Y),
                                         Graphics.TOP | Graphics.LEFT);
                            m = (byte)SimpleCanvas.rnd (2);
                        }
                    }
                }

                if (m_SelectionShow)
                {
                    // Trail of 20 points, each a 3x3 square; the green channel rises from 128 at
                    // the head to 255 at point 10 and falls to 140 at the tail.
                    for (int k=0; k<20;k++)
                    {
                        //draw green fading trail
                        int green = k <=10 ? k*127/10+128 : 255-(k-10)*128/10;
                        g.setColor (green << 8);
                        g.fillRect (m_SelectionCoordinates[k*2]-1,
                                    m_SelectionCoordinates[k*2+1]-1,
                                    3,
                                    3);
                    }
                }


                // The hourglass highlight shows for one frame per use; the other three stay while
                // their bonus is armed.
                if (hourglass)
                {
                    g.drawImage (mImageHighlight[0], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
                    hourglass = false;
                }
                if (lighting)
                {
                    g.drawImage (mImageHighlight[1], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (swap)
                {
                    g.drawImage (mImageHighlight[2], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                if (bomb)
                {
                    g.drawImage (mImageHighlight[3], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
                }
                //pause
                g.drawImage (mImagePause[0], 0, 0, Graphics.TOP | Graphics.LEFT);
                // bonuses in HUD
                if (gameLighting>0)
                {
                    // Each stock above 0 shows its icon from the five-icon sheet (0 lighting, 1
                    // hourglass, 2 bomb, 3 swap, 4 lives) and its count; counts above 9 draw only
                    // the prefix glyph, because drawScore stops after it when justPoint is set.
                    g.drawRegion(m_GameFieldElemens[9], 0,0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[0][0], m_BonusOffset[0][1]-0, Graphics.VCENTER | Graphics.HCENTER);
                    drawScore ( g, m_BonusOffset[7][0], m_BonusOffset[7][1] - 0, gameLighting, gameLighting > 9, gameLighting > 9);
                }
                if (gameHourglass>0)
                {
                    g.drawRegion(m_GameFieldElemens[9], hud_icons_w,0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[1][0], m_BonusOffset[1][1]-0, Graphics.VCENTER | Graphics.HCENTER);
                    drawScore ( g, m_BonusOffset[8][0], m_BonusOffset[8][1] - 0, gameHourglass, gameHourglass > 9, gameHourglass > 9);
                }
                if (gameBomb>0)
                {
                    g.drawRegion(m_GameFieldElemens[9], hud_icons_w*2,0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[3][0], m_BonusOffset[3][1]-0, Graphics.VCENTER | Graphics.HCENTER);
                    drawScore ( g, m_BonusOffset[9][0], m_BonusOffset[9][1] - 0, gameBomb, gameBomb > 9, gameBomb > 9);
                }
                if (gameSwap>0)
                {
                    g.drawRegion(m_GameFieldElemens[9], hud_icons_w*3,0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[4][0], m_BonusOffset[4][1]-0, Graphics.VCENTER | Graphics.HCENTER);
                    drawScore ( g, m_BonusOffset[10][0], m_BonusOffset[10][1] - 0, gameSwap, gameSwap > 9, gameSwap > 9);
                }
                if (gameLives>0)
                {
                    g.drawRegion(m_GameFieldElemens[9], hud_icons_w*4,0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[5][0], m_BonusOffset[5][1]-0, Graphics.VCENTER | Graphics.HCENTER);
                    drawScore ( g, m_BonusOffset[11][0], m_BonusOffset[11][1], gameLives, gameLives > 9, gameLives > 9);
                }
                //amulet
                int animation_step = (65536) / (m_Amulet.length-1);
                // The six segment images each stand for 65536/6 = 10922 of energy: offset is the
                // number of full segments, and the segment at offset fades in with alpha
                // proportional to the remainder. At full energy offset becomes 7 and all six are
                // drawn solid; at 0x8000 three are solid and the fourth starts almost transparent.
                int offset =(poseidonEnergy % (65536))/animation_step;
                if (poseidonEnergy>=(65536))
                    offset = m_Amulet.length;
                else if ((poseidonEnergy>0)&&(offset<1))
                {
                }
                for (int i=0;i<offset+1;i++)
                {
                    if (i+1<m_Amulet.length)
                    {
                        if (i==offset)
                        {
                            // partially charged segment fades in
                            int alpha = poseidonEnergy % animation_step * 255 / animation_step;
                            // The multiply filter with alpha in the top byte fades the segment; it
                            // is removed after every draw so later images are unaffected.
                            AndroidTools.setPorterDuffColorFilter(g, 0xffffff | (alpha << 24), AndroidTools.PorterDuff_MULTIPLY);
                        }
                        g.drawImage (m_Amulet[i+1], 0, 0, 0);
                        AndroidTools.removeColorFilter(g);
                    }
                }

                // The logo overlay blinks every 100 ms while the amulet is full or Poseidon runs,
                // and stays solid while poseidonChargeTime counts down after a charging match.
                if ((((poseidonEnergy>=(0x00010000))||(poseidonChargeTime>=0) || poseidon)&&((System.currentTimeMillis() % 200) > 100 || (poseidonChargeTime>=0))))
                    g.drawImage (m_Amulet[0], 0, 0, 0);
                //time indicator

                if(!resize_timer_position)
                {
                    TIME_X = (short)(TIME_X*240/360);
                    TIME_Y = (short)(TIME_Y*SimpleCanvas.AppHeight/640);
                    resize_timer_position = true;
                }

                // The timer is drawn as minutes and seconds from currentTime: 125000 ms gives
                // digits 0 and 2, the separator, then 0 and 5.
                time_offset = m_BonusOffset[12][0];
                TIME_Y = m_BonusOffset[12][1];

                g.drawRegion(m_ScoreFont, (((currentTime/600000)) * ScoreFontW), 0, ScoreFontW, ScoreFontH, 0, time_offset , TIME_Y + 0, Graphics.VCENTER | Graphics.LEFT);
                time_offset += ScoreFontW;
                g.drawRegion(m_ScoreFont, (((currentTime/60000)%10) * ScoreFontW), 0, ScoreFontW, ScoreFontH, 0, time_offset  , TIME_Y + 0, Graphics.VCENTER | Graphics.LEFT);
                time_offset += ScoreFontW;
                g.drawRegion(m_ScoreFont, (10 * ScoreFontW), 0, ScoreFontW, ScoreFontH, 0, time_offset  , TIME_Y + 0, Graphics.VCENTER | Graphics.LEFT);
                time_offset += ScoreFontW;
                g.drawRegion(m_ScoreFont, ((((currentTime%60000)/10000)) * ScoreFontW), 0, ScoreFontW, ScoreFontH, 0, time_offset  , TIME_Y + 0, Graphics.VCENTER | Graphics.LEFT);
                time_offset += ScoreFontW;
                g.drawRegion(m_ScoreFont, (((currentTime%60000)/1000)%10 * ScoreFontW), 0, ScoreFontW, ScoreFontH, 0, time_offset  , TIME_Y + 0, Graphics.VCENTER | Graphics.LEFT);
                time_offset += ScoreFontW;

                //zodiac

                g.drawRegion(m_GameFieldElemens[2], 6 * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_BonusOffset[6][0] , m_BonusOffset[6][1] , Graphics.VCENTER | Graphics.HCENTER);

                // Gauge: frame 6 of the shards row is drawn whole above, then frame 0 over it
                // clipped to the bottom m_FieldArtefactPartsView >> 16 pixels, so the artefact
                // fills from the bottom as parts are collected; with 2 of 4 parts the fill settles
                // at 15 of 30 pixels.
                g.setClip(m_BonusOffset[6][0]-GAME_FIELD_CELL_W/2,m_BonusOffset[6][1]+GAME_FIELD_CELL_H/2-(m_FieldArtefactPartsView>>16), GAME_FIELD_CELL_W, m_FieldArtefactPartsView>>16);

                g.drawRegion(m_GameFieldElemens[2], 0 * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_BonusOffset[6][0] , m_BonusOffset[6][1] , Graphics.VCENTER | Graphics.HCENTER);
                g.setClip (0,0, 240, SimpleCanvas.AppHeight);

                // elements flying to the amulet or artefact, then points
                try
                {
                    // Pieces flagged to fly to the amulet or the artefact are drawn again after
                    // the HUD so they stay visible over it; the outer catch skips the rest of this
                    // overlay if an element access throws.
                    for (int x=1; x < 9; x++)
                    {
                        for(int y=8; y>0; y--)
                        {
                            if (m_bFieldElements[y][x].gotoPoseidon||m_bFieldElements[y][x].gotoArtefact)
                            {
                                int m_ScreenX = m_bFieldElements[y][x].m_ScreenX;
                                int m_ScreenY = m_bFieldElements[y][x].m_ScreenY;
                                byte m_type = m_bFieldElements[y][x].m_type;
                                byte m_SelectAnimation = this.m_SelectAnimation;

                                byte offset_X =  (byte)(m_SelectAnimation % ELEMENT_ANIMATION_SIZE);
                                byte offset_Y =  (byte)(m_SelectAnimation / ELEMENT_ANIMATION_SIZE);
                                if ((m_type >= ELEMENT_TYPE1))
                                {
                                    int i = getElementIndexFromArray(ELEMENTS, m_type);
                                    g.drawRegion(m_GameFieldElemens2[i], offset_X * GAME_FIELD_CELL_W, offset_Y * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX, m_ScreenY, Graphics.TOP | Graphics.LEFT);
                                }
                                else if (m_type == ELEMENT_ARTEFACT)
                                {
                                    int offsetX =0, offsetY = 0;
                                    offsetX = SimpleCanvas.rnd(5) - 1;
                                    offsetY = SimpleCanvas.rnd(5) - 1;
                                    g.drawRegion(m_GameFieldElemens[2], m_bFieldElements[y][x].m_artefactPart * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX + offsetX, m_ScreenY + offsetY, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }

                    //points
                    try
                    {
                        for (int x=0;x<points.size();x++)
                        {
                            try
                            {
                                // Popup lift: the share of its 2000 ms life already used indexes
                                // Shrine.sinTable, and the entry times 60 shifted right by 10 bits
                                // is how many pixels the popup has risen; an index past the table
                                // falls back to 0.
                                points_offset = (POINTS_LIFE_TIME-((Integer)points_time.elementAt(x)).intValue())*Shrine.sinTable.length/POINTS_LIFE_TIME;
                                points_offset = (Shrine.sinTable[points_offset]*60+0)>>10;
                            }
                            catch (Exception e)
                            {
                                points_offset = 0;
                            }

                            // x is the upper 16 bits of the packed position and y the lower 16,
                            // raised by the lift.
                            drawScore (g,
                                       ((Integer)points_coords.elementAt(x)).intValue()>>16,
                                       (((Integer)points_coords.elementAt(x)).intValue()&0xFFFF) - points_offset,
                                       ((Integer)points.elementAt(x)).intValue(),
                                       true,
                                       false);
                        }
                    }
                    catch (Exception e1) {}
                }
                catch(Exception e)
                {
                }
            }
            // The level-complete picture is drawn only when the next entry is a board; before a
            // marker entry update moves on straight away.
            if ((m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE) && levelData[SimpleCanvas.g_location + 1][0] != -2)
            {
                LevelBackground = null;

                // Background and picture are shifted by small random offsets each frame, so the
                // screen shakes.
                int xoffset = SimpleCanvas.rnd(5)-2;
                int yoffset = SimpleCanvas.rnd(5)-2;

                g.drawImage (SimpleCanvas.m_Back[3], xoffset, yoffset, 0);

                SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);

                final int parts = artefactData[m_FieldArtefactId][2];
                xoffset = SimpleCanvas.rnd(5)-2;
                yoffset = SimpleCanvas.rnd(5)-2;
                try
                {
                    if(Artefact_Level_Complete==null)
                    {
                        // The picture name combines the shrine name with a letter counted from 'a'
                        // by the level's position since the last marker.
                        int  shrine = getShrineNum()+1;

                        String Bad_arg = "/shrine/stat_"+  (Shrine.names[shrine] + "_"+ (char)(97+m_FieldArtefactIdOffset) + ".png") ;

                        System.out.println("===="+Bad_arg) ;
                        Artefact_Level_Complete = Image.createImage (Bad_arg);
                    }
                }
                catch (Exception e)
                {
                }

                // 240 + xoffset >> 1 means (240 + xoffset) / 2, because + binds tighter than >>.
                g.drawRegion(
                    Artefact_Level_Complete,
                    0,
                    0,
                    Artefact_Level_Complete.getWidth(),
                    Artefact_Level_Complete.getHeight(),
                    0,
                    240 + xoffset >>1,
                    ((SimpleCanvas.AppHeight + yoffset) >>1)-0,
                    Graphics.VCENTER | Graphics.HCENTER);

                // The text is centred at x 120 and placed halfway into the space above the
                // picture.
                GameMenu.drawText (g, 120, (((SimpleCanvas.AppHeight>>1) - (Artefact_Level_Complete.getHeight() >> 1)))/2, artefact_text_id[SimpleCanvas.g_location],
                        1,
                        33,
                        true,
                        192,
                        FontManager.instance.getFontHeight(1)>>1);

                String text;
                try{
                    // Continue label from text entry 168, with a fixed fallback if the lookup
                    // throws.
                    text = ResourceManager.getStringData(168, SimpleCanvas.m_Texts);
                }catch (Exception e) {
                    ErrorReporter.report(e);
                    text = "Continue";
                }

                // The button spans x 40 to 200 and one button height, starting two button heights
                // above the bottom, the same rectangle touchEvent tests; it is drawn highlighted
                // while selectedContinue counts down.
                GameMenu.drawButton (g,
                                     40,
                                     (short)(SimpleCanvas.AppHeight-SimpleMidlet.BUTTON_HEIGHT*2),
                                     160,
                                     SimpleMidlet.BUTTON_HEIGHT,
                                     selectedContinue > 0,
                                     SimpleCanvas.m_ButtonImage,
                                     SimpleCanvas.m_ButtonElementWidth,
                                     SimpleCanvas.m_ButtonElementHeight,
                                     true,
                                     text,
                                     true);
            }
        }
    }


    /**
     * Shorthand for the uncentred form.
     */
    void drawScore (Graphics g, int x, int y, int number, boolean point, boolean justPoint)
    {
        drawScore(g, x, y, number, point, justPoint,false);
    }

    /**
     * Draws number with score-font glyphs left to right from x, vertically centred on y; point
     * draws glyph 11 first and justPoint stops after it. A hundreds glyph is drawn when number
     * exceeds 100 and a tens glyph when the rest exceeds 10, then the units, so 245 draws 2, 4 and
     * 5.
     */
    void drawScore (Graphics g, int x, int y, int number, boolean point, boolean justPoint , boolean centered)
    {
        // Centering moves x left by half a glyph for each glyph to be drawn, using the same
        // thresholds as the digits below.
        if(centered)
        {
            if(point)
                x -= (ScoreFontW/2);
            if(number > 100)
                x -= (ScoreFontW/2);
            if(number > 10)
                x -= (ScoreFontW/2);

            x -= (ScoreFontW/2);// this for center
        }
        if (point)
        {
            g.drawRegion(m_ScoreFont, (11 * ScoreFontW), 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.VCENTER | Graphics.LEFT);
            x += ScoreFontW;
            if (justPoint) return;
        }

        if (number>100)
        {
            g.drawRegion(m_ScoreFont, ((number/100) * ScoreFontW), 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.VCENTER | Graphics.LEFT);
            x += ScoreFontW;
            number = number % 100;
        }
        if (number>10)
        {
            g.drawRegion(m_ScoreFont, ((number/10)  * ScoreFontW), 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.VCENTER | Graphics.LEFT);
            x += ScoreFontW;
        }
        g.drawRegion(m_ScoreFont, ((number%10)  * ScoreFontW), 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.VCENTER | Graphics.LEFT);
    }


    /**
     * Linear search returning the first index that holds element, or array.length when it is
     * absent.
     */
    int getElementIndexFromArray (final byte[] array, final byte element)
    {
        int val = 0;
        boolean found = false;
        final int len = array.length;

        while(val < len && !found)
        {
            if(array[val] == element)
                found = true;
            else
                val++;
        }

        return val;
    }
    /**
     * Screen x to cell column counting from 1: x 0..29 is column 1 and 30..59 column 2.
     */
    int getElementX (int touch_x)
    {
        return 1+((touch_x - GAME_FIELD_OFFSET_X)/GAME_FIELD_CELL_W);
    }
    /**
     * Screen y to cell row counting from 1: y 80..109 is row 1.
     */
    int getElementY (int touch_y)
    {
        return 1+((touch_y - GAME_FIELD_OFFSET_Y)/GAME_FIELD_CELL_H);
    }
    /**
     * Number of marker entries (first byte -2) before g_location minus one, never below 0, and 0
     * when the level data is not loaded.
     */
    int getShrine()
    {
        if(levelData==null) return 0;
        int flag = 0;
        for(int c = 0; c < SimpleCanvas.g_location; c++)
            if(levelData[c][0] == -2)flag++;
        return (flag > 0) ? flag-1 : 0;
    }
    /**
     * Finds the first entry after the last marker before g_location and counts the entries from
     * there to the next marker, or returns 3 when no later marker exists; with markers at 4 and 9
     * and g_location 6 it returns 9 - 5 = 4.
     */
    int getShrineLevels()
    {
        int m_Levels_offset = 0;
        for(int c = 0; c < SimpleCanvas.g_location; c++)
            if(levelData[c][0] == -2)m_Levels_offset= c+1;
        for(int c = m_Levels_offset; c < levelData.length; c++)
            if(levelData[c][0] == -2)return c-m_Levels_offset;
        return 3;
    }


    /**
     * Like getShrine but without the clamp: -1 when no marker precedes g_location or the level
     * data is missing; callers add 1 to index Shrine.names.
     */
    int getShrineNum()
    {
        if(levelData==null) return -1;
        int num = 0;
        for(int c = 0; c < SimpleCanvas.g_location; c++)
            if(levelData[c][0] == -2)num++;
        return num-1;
    }
    /**
     * Position of g_location within its group, counted from 0 after the last marker before it;
     * with a marker at 4 and g_location 6 it returns 1.
     */
    int getShrineSubLevel()
    {
        int r = 0;
        for (int i=0;i<SimpleCanvas.g_location;i++)
        {
            if (levelData[i][0]==-2)r = i+1;
        }
        return SimpleCanvas.g_location-r;
    }
    /**
     * Leaves a finished level: calls showStats, advances g_location and reloads the artefact
     * counts from SimpleCanvas. In the demo build the game ends once g_location passes 1;
     * otherwise, if the new entry is a marker, it steps past it and hands over to the shrine
     * screen with the current shrine number.
     */
    void gotoStatsScreen ()
    {
        SimpleCanvas.instance.showStats ();
        SimpleCanvas.g_location++;
        m_FieldArtefactParts = SimpleCanvas.g_artefactParts;
        m_FieldArtefactPartsCollect = SimpleCanvas.g_artefactPartsCollect;
        m_CurrentState = GAME_FIELD_STATE_LOCATIONMAP;
        if ((SimpleMidlet.gDemoVersion)&&(SimpleCanvas.g_location>1))
        {
            SimpleCanvas.instance.menu.resetGame(true);
            SimpleCanvas.currentState = 0;
            if (SimpleCanvas.mg_link!=null)
            {
                // The menu state and hint text differ with whether SimpleCanvas.mg_link is set.
                SimpleCanvas.instance.menu.m_bCurrentState = 15;
                SimpleCanvas.initHint ((short)240, SimpleCanvas.AppHeight, (short)200, 999999999, (byte)1);
            }
            else
            {
                SimpleCanvas.instance.menu.m_bCurrentState = 16;
                SimpleCanvas.initHint ((short)240, SimpleCanvas.AppHeight, (short)202, 999999999, (byte)1);
            }
            SimpleCanvas.instance.menu.redraw = true;
            SimpleCanvas.instance.menu.menuLayoutItem = 0;
            releaseGameField ();
        }
        else if (levelData[SimpleCanvas.g_location][0] == -2)
        {
            System.out.println("go to SHRINEE!!!!!!!!!!");
            // g_location is stepped past the marker entry before the shrine screen takes over.
            SimpleCanvas.g_location++;
            SimpleCanvas.currentState = 3;
            SimpleCanvas.instance.shrine.init (getShrineNum());
        }
    }
    /**
     * Starts the level at SimpleCanvas.g_location. A marker entry switches to the ISPY flow
     * instead, taking the ISPY location from the entry's second byte, releasing the board and
     * going back to LOCATIONINTRO. Otherwise it loads counters from SimpleCanvas, builds m_bField
     * and m_bFieldElements from the saved board or the level layout, removes ready-made runs and
     * sets the clock; every piece starts 8 rows above its cell and falls in.
     */
    void initGameField ()
    {
        start_timer = false;
        amulet_sound = false;

        Artefact_Level_Complete = null;
        LevelBackground = null;

        if(levelData[SimpleCanvas.g_location][0] == -2)
        {
            //should goto ISPY
            SimpleCanvas.g_ispy = 1;
            SimpleCanvas.ispy_location = levelData[SimpleCanvas.g_location][1];

            SimpleCanvas.currentState = 2;
            releaseGameField ();
            m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
            m_GameFieldElemens[2] = null;
        }
        else
        {
            // Counters start from the values SimpleCanvas holds for this run.
            gamePoints = SimpleCanvas.g_points;
            gameLives = SimpleCanvas.g_lives;
            gameBomb = SimpleCanvas.g_bomb;
            // In god mode there is at least one bomb and one lighting charge at level start.
            if (SimpleCanvas.godMode&&gameBomb<1)
                gameBomb++;
            bomb = false;
            gameHourglass = SimpleCanvas.g_hourglass;
            gameSwap = SimpleCanvas.g_swap;
            swap = false;
            gameLighting = SimpleCanvas.g_light;
            if (SimpleCanvas.godMode&&gameLighting<1)
                gameLighting++;
            lighting = false;
            lighting_init = false;
            poseidonEnergy = SimpleCanvas.g_amuletEnergy;
            amuletClipHeight = 0;
            poseidon = false;
            poseidon_init = false;

            // Hint flags go back to SimpleCanvas, keeping it in step with hints shown during the
            // previous level.
            SimpleCanvas.g_hints[0] = amulet_hint;
            SimpleCanvas.g_hints[1] = amulet_chargehint;
            SimpleCanvas.g_hints[2] = match3_hint;
            SimpleCanvas.g_hints[3] = match3success_hint;
            SimpleCanvas.g_hints[4] = bomb_hint;
            SimpleCanvas.g_hints[5] = swap_hint;
            SimpleCanvas.g_hints[6] = hour_hint;
            SimpleCanvas.g_hints[7] = light_hint;
            SimpleCanvas.g_hints[8] = life_hint;
            // bonuses
            SimpleCanvas.g_hints[9] = bomb_get_hint;
            SimpleCanvas.g_hints[10] = swap_get_hint;
            SimpleCanvas.g_hints[11] = hour_get_hint;
            SimpleCanvas.g_hints[12] = light_get_hint;
            SimpleCanvas.g_hints[13] = life_get_hint;
            SimpleCanvas.g_hints[14] = freeze_hint;
            SimpleCanvas.g_hints[15] = lock_hint;
            SimpleCanvas.g_hints[16] = freeze2x_hint;
            SimpleCanvas.g_hints[17] = lock2x_hint;

            try
            {
                // Shards sheet for the current shrine; if loading throws, slot 2 stays null.
                int   shrine = getShrineNum()+1;
                String Bad_arg = "/" + Shrine.names[shrine] + "-shards.png" ;
                m_GameFieldElemens[2] =Image.createImage (Bad_arg);
            }
            catch (Exception e)
            {
            }

            // Popups left from the previous level are dropped.
            points.removeAllElements();
            points_coords.removeAllElements();
            points_time.removeAllElements();

            last_level_time = 0;
            last_level_timebonus = 0;
            last_level_score = 0;
            m_amulettime = 0;
            m_amuletoffset = 0;
            showLost = false;

            // Continuing a location keeps the saved artefact counts; a new location starts from
            // zero and the placement loop below adds the parts it finds.
            if (creategamefield)
            {
                m_FieldArtefactParts = SimpleCanvas.g_artefactParts;
                m_FieldArtefactPartsCollect = SimpleCanvas.g_artefactPartsCollect;
            }
            else
            {
                m_FieldArtefactParts = 0;
                m_FieldArtefactPartsCollect = 0;
            }
            m_FieldArtefactPartsView = 0;

            // Re-enables the one-minute warning.
            timeup = false;

            m_FieldArtefactId = levelArtefactId[SimpleCanvas.g_location];
            m_FieldArtefactIdOffset = 0;
            // m_FieldArtefactIdOffset counts entries since the last marker: with a marker at 4 and
            // g_location 7 it ends at 2, so the third row of the shards sheet is used.
            for(int c = 0; c < SimpleCanvas.g_location; c++)
            {
                m_FieldArtefactIdOffset = (levelData[c][0] == -2) ? 0 : (byte)(m_FieldArtefactIdOffset + 1);
            }

            try
            {
                // The board background is the first of SimpleCanvas.m_Back.
                if (LevelBackground==null)
                    LevelBackground = SimpleCanvas.m_Back[0];
            }
            catch (Exception e) {}

            trashOnField = 0;
            // Garbage cap for this cycle: cycle 1 allows 3, cycle 3 allows 7, and from cycle 6 on
            // the cap of 12 applies.
            if (SimpleCanvas.g_cycle>0)
            {
                maxTrash = (byte)(maxTrashOnField+addTrash*(SimpleCanvas.g_cycle-1));
                if (maxTrash>absoluteMaxTrashOnField) maxTrash = absoluteMaxTrashOnField;
            }
            else maxTrash = 0;

            // restore the saved board or build a new one from the level data
            final boolean restore = !SimpleCanvas.g_newGame && creategamefield;

            // Built column by column; first_ground records whether a cell with a piece has been
            // seen since the last hole, so m_FeildBottoms[x] ends as the row above the lowest hole
            // under a piece: row 8 for a column of pieces without warps, and -1 for the two border
            // columns.
            for(int x = 0; x < FIELD_HORIZONTAL_ELEMENTS; x++)
            {
                boolean first_ground = true;
                for(int y = 0; y < FIELD_VERTICAL_ELEMENTS; y++)
                {
                    if(m_bFieldElements[y][x] != null)
                        m_bFieldElements[y][x] = null;

                    // Border ring cells become ELEMENT_INVISIBLE; play cells come from the saved
                    // board at index y*10 + x when restoring, or from the 8x8 layout at index
                    // (x-1) + (y-1)*8, so cell (3,2) reads saved index 23 or layout index 10.
                    if( (y != 0) && (x != 0) && (y != FIELD_VERTICAL_ELEMENTS - 1) && (x != FIELD_HORIZONTAL_ELEMENTS - 1) )
                    {
                        if (restore)
                        {
                            m_bField[y][x] = SimpleCanvas.g_level[y * FIELD_HORIZONTAL_ELEMENTS + x];
                            if (m_bField[y][x] > ELEMENT_EMPTY) first_ground = true;
                        }
                        else
                        {
                            m_bField[y][x] = levelData[SimpleCanvas.g_location][(x-1)+((y-1)*MAX_HORIZONTAL_ELEMENTS)];
                        }
                    }
                    else
                        m_bField[y][x] = ELEMENT_INVISIBLE;

                    m_bFieldElements[y][x] = new GameFieldElement ();
                    // An empty layout cell becomes a random chip on a new board; a saved empty
                    // cell stays empty.
                    if(m_bField[y][x] == ELEMENT_EMPTY)
                    {
                        if (restore)
                        {
                            m_bFieldElements[y][x].setElement(m_bField[y][x], x, (y - 8), (byte) 0);
                            first_ground = true;
                        }
                        else
                        {
                            m_bField[y][x] =  (byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1);
                            m_bFieldElements[y][x].setElement(m_bField[y][x], x, (y - 8), (byte) 0);
                            first_ground = true;
                        }
                    }
                    else if(m_bField[y][x] >= ELEMENT_STATE_LOCK) //if the level has lock
                    {
                        // Codes from ELEMENT_STATE_LOCK up are states: the cell gets a random chip
                        // carrying that state.
                        byte state = m_bField[y][x];
                        m_bField[y][x] = (byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1);
                        m_bFieldElements[y][x].setElement(m_bField[y][x], x, (y - 8), state);
                        first_ground = true;
                    }
                    else
                    {
                        // Each warp or border cell met after a piece sets the column bottom to the
                        // row above it.
                        if ( (m_bField[y][x]==ELEMENT_WARP) && first_ground)
                        {
                            m_FeildBottoms[x] = (byte)(y-1);
                            first_ground = false;
                        }
                        if (m_bField[y][x]==ELEMENT_INVISIBLE && first_ground)
                        {
                            m_FeildBottoms[x] = (byte)(y-1);
                            first_ground = false;
                        }

                        // A restored cell gets back its artefact part number or its state from
                        // g_levelState; a fresh artefact is numbered by incrementing
                        // m_FieldArtefactParts, which is also its column in the shards sheet.
                        if (restore)
                        {
                            m_bFieldElements[y][x].setElement(m_bField[y][x], x, (y - 8), (byte) 0);
                            if (m_bField[y][x] == ELEMENT_ARTEFACT)
                            {
                                m_bFieldElements[y][x].m_artefactPart = SimpleCanvas.g_levelState[y * FIELD_HORIZONTAL_ELEMENTS + x];
                            }
                            else
                            {
                                m_bFieldElements[y][x].m_state  = SimpleCanvas.g_levelState[y * FIELD_HORIZONTAL_ELEMENTS + x];
                            }
                        }
                        else
                        {
                            m_bFieldElements[y][x].setElement(m_bField[y][x], x, (y - 8), (byte) 0);
                            if (m_bField[y][x] == ELEMENT_ARTEFACT)
                            {
                                m_FieldArtefactParts++;
                                m_bFieldElements[y][x].m_artefactPart = m_FieldArtefactParts;
                            }
                        }
                    }

                    // Every piece was placed 8 rows up and falls into place, column x waiting
                    // x*250 ms, so columns drop from left to right.
                    m_bFieldElements[y][x].fall(8);
                    m_bFieldElements[y][x].m_fallingDelay = ((short)(x*250));
                }
            }
            // Artefact totals go back to SimpleCanvas so they stay with the location.
            SimpleCanvas.g_artefactParts = m_FieldArtefactParts;
            SimpleCanvas.g_artefactPartsCollect = m_FieldArtefactPartsCollect;

            // Cursor back to cell (5,5) with target and current position equal, so it does not
            // glide.
            m_GameFieldSelectionX = 5;
            m_GameFieldSelectionY = 5;
            m_GameFieldSelectionTargetXCalc = (((m_GameFieldSelectionX * GAME_FIELD_CELL_W) - (GAME_FIELD_CELL_W/2)) << 16);
            m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H*3/2) << 16);
            m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;
            m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;

            // Removes any runs the random fill created, without scoring them.
            removeMatch ();

            // Level time is stored in seconds and the clock runs in milliseconds.
            startTime = levelTime[SimpleCanvas.g_location]*1000;
            if (restore)
            {
                currentTime = SimpleCanvas.g_levelTime;
                totalTime = SimpleCanvas.g_levelTimeTotal;
            }
            else
            {
                currentTime = levelTime[SimpleCanvas.g_location]*1000;
                totalTime = levelTime[SimpleCanvas.g_location]*1000;
            }
            // Forces a match check once the drop-in animation has finished.
            m_matchmap_update = true;
            animation = true;
            SimpleCanvas.stopAll ();
            SimpleCanvas.updateData (true);

            m_SelectionShowTime = 0;
            m_SelectionShow = false;
            m_SelectionHide = false;

            redraw = true;
        }
    }
    /**
     * Returns false as soon as any existing element reports isNotActive(), true otherwise;
     * usePoseidon requires true.
     */
    boolean isActive ()
    {
        for(int x = 0; x < FIELD_HORIZONTAL_ELEMENTS; x++)
        {
            for(int y = 0; y < FIELD_VERTICAL_ELEMENTS; y++)
            {
                if (
                    (m_bFieldElements[y][x] != null) && (m_bFieldElements[y][x].isNotActive())
                )
                {
                    return false;
                }
            }
        }
        return true;
    }
    // game actions: 1 up, 2 left, 5 right, 6 down, 8 fire; key codes 48..56 are the digits 0..8
    void keyboardEvent (int keyCode, int gameAction)
    {
        // On the level-complete screen any key starts the short countdown to the statistics
        // screen.
        if (m_CurrentState==GAME_FIELD_STATE_LEVEL_COMPLETE)
        {
            selectedContinue = 4;
        }
        else if (m_CurrentState==GAME_FIELD_STATE_GAME)
        {
            // The left soft key moves keyboard focus to the bonus bar, the right soft key pauses
            // unless the cursor is gliding, and key code 48 fires the amulet.
            if (keyCode==SimpleCanvas.SOFTKEY_LEFT)
                m_SelectionLevel = 0;

            if (keyCode==SimpleCanvas.SOFTKEY_RIGHT)
            {
                if (MoveCursor) return;
                SimpleCanvas.instance.pauseApp();
            }

            if (keyCode==48)
                usePoseidon ();

            // Play keys are ignored once every artefact part is collected and while the cursor
            // glides.
            if ( (m_FieldArtefactPartsCollect != m_FieldArtefactParts) && (!MoveCursor) )
            {

                if (m_SelectionLevel==0) //Using items
                {
                    // Bonus bar: down returns focus to the board cursor cell, left and right cycle
                    // m_BonusSelected through 0..4, and fire arms the selected bonus (0 lighting,
                    // 1 hourglass, 2 amulet, 3 bomb, 4 swap).
                    if ((6 == gameAction)||(56 == keyCode))
                    {
                        // down: back to the field
                        m_SelectionLevel = 1;
                        initMoveCursor = false;
                        MoveCursor = false;
                        m_GameFieldSelectionTargetXCalc = (((m_GameFieldSelectionX * GAME_FIELD_CELL_W) - (GAME_FIELD_CELL_W/2)) << 16);
                        m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H*3/2) << 16);
                        MoveCursor = true;
                    }
                    else
                    {
                        //select left item
                        if ((2 == gameAction)||(52 == keyCode))
                        {
                            // Wraps: left from 0 goes to 4, right from 4 goes to 0.
                            m_BonusSelected = (m_BonusSelected - 1<0)?4:(byte)( m_BonusSelected - 1 );
                        }
                        //select right item
                        if ((5 == gameAction)||(54 == keyCode))
                        {
                            m_BonusSelected = (m_BonusSelected +1<5)?(byte)( m_BonusSelected + 1 ):0;
                        }

                        boolean enable_move;
                        if((8 == gameAction)||(53 == keyCode))
                        {
                            if (MoveCursor) return;
                            switch (m_BonusSelected)
                            {
                            case 0:
                                enable_move = useLighting ();
                                bonus_cursor_offset = 4;
                                break;
                            case 1:
                                enable_move = useHourglass ();
                                break;
                            case 2:
                                enable_move = usePoseidon ();
                                break;
                            case 3:
                                enable_move = useBomb ();
                                bonus_cursor_offset = 5;
                                break;
                            case 4:
                                enable_move = useSwap ();
                                bonus_cursor_offset = 6;
                                break;
                            default:
                                enable_move = false;
                                break;
                            }
                            // A bonus that now waits for a target moves focus to board cell (5,5)
                            // and starts the clock; otherwise the cursor stays on the bar slot.
                            // useHourglass returns false in every case, so after an hourglass the
                            // cursor stays on the bar.
                            bonus_cursor = enable_move;
                            if (enable_move)
                            {
                                m_SelectionLevel = 1;
                                m_GameFieldSelectionX = 5;
                                m_GameFieldSelectionY = 5;
                                start_timer = true;
                            }
                        }
                        else
                            enable_move = false;

                        initMoveCursor = false;
                        MoveCursor = false;

                        // The cursor glides to the bar slot position, or to the board cell when a
                        // bonus was armed.
                        if (!enable_move)
                        {
                            m_GameFieldSelectionTargetXCalc = (m_BonusOffset[m_BonusSelected][0]) << 16;
                            m_GameFieldSelectionTargetYCalc = (m_BonusOffset[m_BonusSelected][1]) << 16;
                        }
                        else
                        {
                            m_GameFieldSelectionTargetXCalc = (((m_GameFieldSelectionX * GAME_FIELD_CELL_W) - (GAME_FIELD_CELL_W/2)) << 16);
                            m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H*3/2) << 16);
                        }
                        MoveCursor = true;
                    }
                }
                else if (m_SelectionLevel==1) //Select element on field
                {
                    //up
                    if ((1 == gameAction)||(50 == keyCode))
                    {
                        // Board: with one cell picked and no bonus armed, an arrow swaps the
                        // picked cell with its neighbour in that direction; otherwise it moves the
                        // cursor to the next usable cell. The row and column limits keep the
                        // neighbour inside 1..8.
                        if ( (m_ElementIndex==2) && (m_GameFieldSelectionY > 1) && (!bonus_cursor))
                        {
                            makeMove (m_GameFieldSelectionX, (byte)(m_GameFieldSelectionY - 1), swap);
                        }
                        else
                            nextElementSelect(1);
                    }
                    //down
                    if ((6 == gameAction)||(56 == keyCode))
                    {
                        if ( (m_ElementIndex==2) && (m_GameFieldSelectionY < MAX_VERTICAL_ELEMENTS) && (!bonus_cursor)){
                            makeMove (m_GameFieldSelectionX, (byte)(m_GameFieldSelectionY + 1), swap);
                        }
                        else
                            nextElementSelect(3);
                    }
                    //left
                    if ((2 == gameAction)||(52 == keyCode))
                    {
                        if ( (m_ElementIndex==2) && (m_GameFieldSelectionX > 1) && (!bonus_cursor))
                        {
                            makeMove ((byte)(m_GameFieldSelectionX - 1), m_GameFieldSelectionY, swap);
                        }
                        else
                            nextElementSelect(0);
                    }
                    //right
                    if ((5 == gameAction)||(54 == keyCode))
                    {
                        if ( (m_ElementIndex==2) && (m_GameFieldSelectionX < MAX_HORIZONTAL_ELEMENTS) && (!bonus_cursor)){
                            makeMove ((byte)(m_GameFieldSelectionX + 1), m_GameFieldSelectionY, swap);
                        }
                        else
                            nextElementSelect(2);
                    }

                    //Select Element on Field make Move or Swap
                    if ((8 == gameAction)||(53 == keyCode))
                    {
                        // Fire picks the cursor cell, or completes a swap or a bonus target.
                        if (MoveCursor) return;
                        makeMove (m_GameFieldSelectionX, m_GameFieldSelectionY, swap);
                    }

                    // Every board key re-aims the cursor at its current cell.
                    initMoveCursor = false;
                    MoveCursor = false;
                    m_GameFieldSelectionTargetXCalc = (((m_GameFieldSelectionX * GAME_FIELD_CELL_W) - (GAME_FIELD_CELL_W/2)) << 16);
                    m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H*3/2) << 16);
                    MoveCursor = true;
                }
                else if (m_SelectionLevel==2)
                {
                    //up
                    if ((1 == gameAction)||(50 == keyCode))
                    {
                        // Level 2: up returns to the board, fire pauses, and any other key keeps
                        // the cursor at the spot beside the lower HUD.
                        m_SelectionLevel = 1;
                        initMoveCursor = false;
                        MoveCursor = false;
                        m_GameFieldSelectionTargetXCalc = (((m_GameFieldSelectionX * GAME_FIELD_CELL_W) - (GAME_FIELD_CELL_W/2)) << 16);
                        m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H*3/2) << 16);
                        MoveCursor = true;
                    }
                    else
                    {
                        if ((8 == gameAction)||(53 == keyCode))
                        {
                            if (MoveCursor) return;

                            SimpleCanvas.instance.pauseApp();
                        }

                        initMoveCursor = false;
                        initMoveCursor = false;
                        MoveCursor = false;
                        // That spot is x 240 and y at the screen bottom, each minus half the lower
                        // HUD height.
                        m_GameFieldSelectionTargetXCalc = ((240 - (m_GameFieldElemens[7].getHeight()>>1)) << 16);
                        m_GameFieldSelectionTargetYCalc = ((SimpleCanvas.AppHeight - (m_GameFieldElemens[7].getHeight()>>1)) << 16);
                        MoveCursor = true;
                    }
                }
            }
        }
    }

    /**
     * Handles a pick of the cell given by the parameters, which shadow the cursor fields. A cell
     * is accepted when nothing animates, it has no state and it is not garbage, wall, warp or
     * empty, or regardless of these when lighting or bomb is armed; lighting still refuses warps
     * and swap mode needs a chip. Picking the first cell again cancels it; a second pick starts a
     * swap when the cells share an edge or swap mode is on, and otherwise becomes the new first
     * pick.
     */
    void makeMove (byte m_GameFieldSelectionX, byte m_GameFieldSelectionY, boolean swap)
    {

        if (
            (
                (
                    (
                        (!animation)
                        &&
                        (m_bFieldElements[m_GameFieldSelectionY][m_GameFieldSelectionX].m_state<=0)
                        &&
                        (m_bFieldElements[m_GameFieldSelectionY][m_GameFieldSelectionX].m_type != ELEMENT_GARBAGE)
                        &&
                        (m_bFieldElements[m_GameFieldSelectionY][m_GameFieldSelectionX].m_type != ELEMENT_WALL)
                        &&
                        (m_bFieldElements[m_GameFieldSelectionY][m_GameFieldSelectionX].m_type != ELEMENT_WARP)
                        &&
                        (m_bFieldElements[m_GameFieldSelectionY][m_GameFieldSelectionX].m_type != ELEMENT_EMPTY)
                    )
                    ||
                    (lighting)
                    ||
                    (bomb)
                )
                &&
                (
                    (!lighting)
                    ||
                    (m_bFieldElements[m_GameFieldSelectionY][m_GameFieldSelectionX].m_type != ELEMENT_WARP)
                )
                &&
                (
                    (!swap)
                    ||
                    (m_bFieldElements[m_GameFieldSelectionY][m_GameFieldSelectionX].m_type >= ELEMENT_TYPE1)
                )
            )
            && (m_ElementIndex <= 3)
        )
        {
            // Only the first slot is compared, so picking the first cell again clears the
            // selection.
            if ((m_MoveElement[0] == m_GameFieldSelectionX) && (m_MoveElement[1] == m_GameFieldSelectionY))
            {
                //clear old
                m_ElementMoved = 0;
                m_ElementIndex = 0;
                m_SelectAnimation = 0;
                m_SelectedAnimationTime = 0;
                m_MoveElement[0] = -1;
                m_MoveElement[1] = -1;
            }
            else
            {
                // Writes x then y into the next two slots of m_MoveElement.
                m_MoveElement[m_ElementIndex++] = m_GameFieldSelectionX;
                m_MoveElement[m_ElementIndex++] = m_GameFieldSelectionY;
                if (m_ElementIndex == 2 && !bomb && !lighting)
                {
                }
                this.m_GameFieldSelectionX = m_GameFieldSelectionX;
                this.m_GameFieldSelectionY = m_GameFieldSelectionY;

                // The cursor is re-aimed at the picked cell.
                m_GameFieldSelectionTargetXCalc = (this.m_GameFieldSelectionX * GAME_FIELD_CELL_W) << 16;
                m_GameFieldSelectionTargetYCalc = (this.m_GameFieldSelectionY * GAME_FIELD_CELL_H) << 16;

                if (m_ElementIndex == 4)
                {
                    // A completed pair resets the idle counter of the move hint.
                    m_SelectionShowIdleTime = 0;

                    // Cells share an edge when their Manhattan distance is 1: (3,4) and (4,4)
                    // qualify, (3,4) and (4,5) do not.
                    if (
                        ((Math.abs (m_MoveElement[0] - m_MoveElement[2])) + (Math.abs (m_MoveElement[1] - m_MoveElement[3])) == 1)
                        || swap
                    )
                    {
                        // m_ElementMoved = 1 makes update start the swap animation on its next
                        // call, and using the swap bonus ends its targeting mode; sound 9 marks an
                        // accepted swap and sound 6 a refused pair.
                        if (swap) bonus_cursor = false;
                        m_ElementMoved = 1;
                        m_SelectAnimation = 0;
                        m_SelectedAnimationTime = 0;
                        start_timer = true;
                        SimpleCanvas.playSfx(9);
                    }
                    else
                    {
                        // The distant pick becomes the only picked cell, so index 2 again means
                        // one cell is picked.
                        if (!swap)
                        {
                            m_ElementIndex = 0;
                            m_MoveElement[m_ElementIndex++] = m_GameFieldSelectionX;
                            m_MoveElement[m_ElementIndex++] = m_GameFieldSelectionY;
                        }

                        SimpleCanvas.playSfx(6);
                        m_ElementIndex = 2;
                    }
                }
            }
        }
    }
    // 0 left, 1 up, 2 right, 3 down
    void nextElementSelect( int type)
    {

        // Moves the cursor one step in direction type, skipping holes (codes below ELEMENT_EMPTY):
        // left and right wrap round through the border columns, up past row 1 moves focus to the
        // bonus bar, and down stops without moving at the bottom border.
        short cellX = (short)m_GameFieldSelectionX;
        short cellY = (short)m_GameFieldSelectionY;

        if (type==0)
        {
            cellX = (short)(cellX - 1);
            // Left from column 1 reaches border column 0, wraps to 9, skips it too and lands on
            // column 8.
            while (m_bField[cellY][cellX] < ELEMENT_EMPTY)
            {
                cellX = cellX > 0 ? (short)(cellX - 1) : (short)(FIELD_HORIZONTAL_ELEMENTS - 1);
            }
            m_GameFieldSelectionX = (byte)cellX;
            m_GameFieldSelectionY = (byte)cellY;
        }
        if (type==1)
        {
            cellY = (short)(cellY - 1);
            while (m_bField[cellY][cellX] < ELEMENT_EMPTY)
            {
                if (cellY > 0)
                {
                    cellY = (short)(cellY - 1);
                    continue;
                }
                // top reached: move the cursor to the bonus bar
                m_SelectionLevel = 0;
                initMoveCursor = false;
                MoveCursor = false;
                m_GameFieldSelectionTargetXCalc = (m_BonusOffset[m_BonusSelected][0]) << 16;
                m_GameFieldSelectionTargetYCalc = (m_BonusOffset[m_BonusSelected][1]) << 16;
                MoveCursor = true;
                return;
            }
            m_GameFieldSelectionX = (byte)cellX;
            m_GameFieldSelectionY = (byte)cellY;
        }
        if (type==2)
        {
            cellX = (short)(cellX + 1);
            // Right from column 8 passes border column 9, wraps to 0 and lands on column 1.
            while (m_bField[cellY][cellX] < ELEMENT_EMPTY)
            {
                cellX = cellX < FIELD_HORIZONTAL_ELEMENTS - 1 ? (short)(cellX + 1) : 0;
            }
            m_GameFieldSelectionX = (byte)cellX;
            m_GameFieldSelectionY = (byte)cellY;
        }
        if (type==3)
        {
            // Down stops at row 9, the bottom border, and leaves the cursor where it was.
            for(cellY = (short)(cellY + 1); m_bField[cellY][cellX] < ELEMENT_EMPTY; cellY = (short)(cellY + 1))
            {
                if (cellY >= FIELD_VERTICAL_ELEMENTS - 1)
                    return;
            }
            m_GameFieldSelectionX = (byte)cellX;
            m_GameFieldSelectionY = (byte)cellY;
        }
    }

    /**
     * Second half of a refill when no move is left: every cell keeps its code except chips, which
     * get a new random type, all pieces are lifted 8 rows and dropped again column by column, and
     * ready-made runs are removed.
     */
    void refillElementsCreate ()
    {
        for( int x = 0; x < MAX_HORIZONTAL_ELEMENTS + 2; x++)
        {
            for( int y = 0; y < MAX_VERTICAL_ELEMENTS + 2; y++)
            {
                // The part number and state are read before setElement and put back, the state
                // through setElement and the part after it.
                final byte aper = m_bFieldElements[y][x].m_artefactPart;
                final byte s = m_bFieldElements[y][x].m_state;
                if (
                    (m_bField[y][x] >= ELEMENT_TYPE1)
                    &&
                    (m_bField[y][x] <= ELEMENT_TYPE5)
                )
                {
                    // Only chips TYPE1..TYPE5 are re-rolled.
                    m_bField[y][x] = (byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1);
                }
                // y - 8 places the element 8 rows above its cell before fall(8, false) brings it
                // back down.
                m_bFieldElements[y][x].setElement(m_bField[y][x], x, y - 8, s);
                m_bFieldElements[y][x].fall(8, false);
                m_bFieldElements[y][x].m_fallingDelay = ((short)(x*250));
                m_bFieldElements[y][x].m_artefactPart = aper;
            }
        }
        removeMatch ();
        SimpleCanvas.playSfx(8);
    }
    /**
     * First half of a refill: every element, border ring included, is told to fall 8 rows with a
     * per-column delay of 200 plus SimpleCanvas.rnd(50) ms; cell codes stay as they are until
     * refillElementsCreate runs.
     */
    void refillElementsDrop ()
    {
        for( int x = 0; x < MAX_HORIZONTAL_ELEMENTS+2; x++)
        {
            int angle = SimpleCanvas.rnd(50)+200;
            for( int y = 0; y < MAX_VERTICAL_ELEMENTS+2; y++)
            {
                m_bFieldElements[y][x].fall(8, false);
                m_bFieldElements[y][x].m_fallingDelay = ((short)(angle));
            }
        }
    }
    /**
     * Frees images, level tables, element objects and target lists, saves progress through
     * SimpleCanvas.updateData and returns to GAMEINTRO. Because init is cleared and levelData
     * dropped, the next INIT state reloads everything through createGameField.
     */
    void releaseGameField ()
    {

        drop_update = true;
        redraw = false;
        init = false;
        light_line = false;
        m_ScoreFont = null;
        mImageHighlight=null;
        mImagePause=null;
        for (int a=0;a<m_GameFieldElemens2.length;a++)
        {
            m_GameFieldElemens2[a]=null;
        }
        m_GameFieldElemens[0]=null;
        m_GameFieldElemens[1]=null;
        m_GameFieldElemens[2]=null;
        m_GameFieldElemens[3]=null;
        m_GameFieldElemens[4]=null;
        m_GameFieldElemens[5]=null;
        m_GameFieldElemens[6]=null;
        m_GameFieldElemens[7]=null;
        m_GameFieldElemens[8]=null;
        m_GameFieldElemens[9]=null;
        m_GameFieldElemens[10]=null;
        m_GameFieldElemens[11]=null;
        m_GameFieldElemens[12]=null;
        Artefact_Level_Complete = null;
        Star = null;
        LevelBackground = null;

        levelArtefactId = null;
        levelData = null;
        levelTime = null;
        levelSun4 = null;
        levelSun5 = null;
        levelSun6 = null;
        levelBackgroundId = null;
        levelBackgroundColor = null;
        levelCustomColor1 = null;
        levelCustomColor2 = null;
        m_Amulet=null;

        garbage_elements.removeAllElements();
        lighing_elements.removeAllElements();
        available_moves.removeAllElements();

        // With no lives left outside ISPY the game restarts: g_newGame is set and g_location goes
        // back to the map offset of the current ISPY location.
        SimpleCanvas.g_newGame = ((gameLives<=0)&&(SimpleCanvas.g_ispy!=1));
        if (SimpleCanvas.g_newGame)
        {
            //return to intro ispy
            SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location];
        }

        // update_data is consumed here and reset, so a later release without a new load passes
        // false.
        SimpleCanvas.updateData (update_data);
        update_data = false;

        for(int x = 0; x < MAX_HORIZONTAL_ELEMENTS + 2; x++)
        {
            for(int y = 0; y < MAX_VERTICAL_ELEMENTS + 2; y++)
            {
                m_bFieldElements[y][x] = null;
            }
        }

        artefactData = null;
        try
        {
            // Requests garbage collection and waits 500 ms.
            c2ma.android.J2MEProxy.gc();
            Thread.sleep(500);
        }
        catch (Exception e)
        {}

        m_CurrentState = GAME_FIELD_STATE_GAMEINTRO;
        drop_update = false;
        System.out.println("Release gamefield!!");
    }
    /**
     * Rewrites the middle cell of each run found by checkMatch(false) to a different type, so a
     * new board does not start with runs and no points are given; in these loops x walks rows and
     * y columns.
     */
    void removeMatch ()
    {
        num_of_Hourglass = gameHourglass;
        gameHourglass = 0;
        if (checkMatch (false))
        {
            byte type = ELEMENT_TYPE5;
            byte type1 = 0;
            byte type2 = 0;
            byte type3 = 0;

            for(int x=1; x <= MAX_VERTICAL_ELEMENTS; x++)
            {
                for(int y=1; y <= MAX_HORIZONTAL_ELEMENTS; y++)
                {
                    if (m_bMatchMap[x][y])
                    {

                        // A middle of a vertical run takes a type differing from itself and its
                        // left and right neighbours, and a middle of a horizontal run one
                        // differing from itself and the cells above and below. At most three types
                        // are excluded, so the loop stops at ELEMENT_TYPE4 at the latest.
                        if ( (m_bMatchMap[x - 1][y]) && (m_bMatchMap[x + 1][y]) )
                        {
                            type3 = m_bFieldElements[x][y].m_type;
                            type2 = m_bFieldElements[x][y - 1].m_type;
                            type1 = m_bFieldElements[x][y + 1].m_type;
                            type = ELEMENT_TYPE1;

                        }
                        else if ( (m_bMatchMap[x][y - 1]) && (m_bMatchMap[x][y + 1]) )
                        {
                            type3 = m_bFieldElements[x][y].m_type;
                            type2 = m_bFieldElements[x - 1][y].m_type;
                            type1 = m_bFieldElements[x + 1][y].m_type;
                            type = ELEMENT_TYPE1;
                        }

                        if (type==ELEMENT_TYPE1)
                        {
                            // pick a type that differs from the matching neighbours
                            while ( (type3 == type) || (type2 == type) || (type1 == type) ) type++;
                            m_bFieldElements[x][y].m_type = type;
                            m_bField[x][y] = type;
                            // Clearing the mark means the next cell along the run no longer sees a
                            // marked neighbour on this side, so a run of five is broken at its
                            // second and fourth cells.
                            m_bMatchMap[x][y] = false;
                            type = ELEMENT_TYPE5;
                        }
                    }
                }
            }

            for(int x=1; x <= MAX_VERTICAL_ELEMENTS; x++)
            {
                for(int y=1; y <= MAX_HORIZONTAL_ELEMENTS; y++)
                {
                    m_bMatchMap[x][y] = false;
                }
            }

        }
        gameHourglass = num_of_Hourglass;
    }

    /**
     * Handles a press. On the level-complete screen a press on the Continue button starts the
     * countdown. During play, with the level unfinished and no lighting firing, the bottom bar is
     * split into five equal slots (0 hourglass, 1 lighting, 3 swap, 4 bomb, 2 nothing), the middle
     * third of the top bar fires the amulet, its right end pauses, and a press on the board picks
     * that cell and remembers the point for a swipe.
     */
    void touchEvent (int x, int y)
    {
        // The saved press is cleared first, so a press outside the board leaves no swipe for the
        // release.
        lastTouchX = -1;
        lastTouchY = -1;
        if (m_CurrentState==GAME_FIELD_STATE_LEVEL_COMPLETE)
        {
            if ((x>40)&&(y>(short)(SimpleCanvas.AppHeight-SimpleMidlet.BUTTON_HEIGHT*2))&&(x<200)&&(y<(short)(SimpleCanvas.AppHeight-SimpleMidlet.BUTTON_HEIGHT*2)+SimpleMidlet.BUTTON_HEIGHT))
            {
                selectedContinue = 4;
            }
        }
        else if ((m_CurrentState==GAME_FIELD_STATE_GAME) && ( m_FieldArtefactPartsCollect != m_FieldArtefactParts) && (!using_lighting))
        {
            // The bottom bar is the area covered by the lower HUD image.
            if (y > SimpleCanvas.AppHeight - m_GameFieldElemens[7].getHeight()){//bonus bar
                // x * 5 / 240 picks the slot: x 130 gives 650 / 240 = 2, the slot without an
                // action.
                m_BonusSelected = (byte) ((x * 5) / 240);
                switch(m_BonusSelected){
                    case 0://Hourglass
                        useHourglass ();
                        break;
                    case 1://Lighting
                        useLighting ();bonus_cursor_offset = 4;
                        break;
                    case 3://Swap
                        useSwap ();bonus_cursor_offset = 6;
                        break;
                    case 4://Bomb
                        useBomb ();bonus_cursor_offset = 5;
                        break;
                    default:
                        break;
                }
                // Any press on the bar starts the clock, even on the empty slot.
                start_timer = true;
            }
            // The top bar spans the height of the upper HUD image; the amulet takes x between a
            // third and two thirds of the screen width.
            if (y < m_GameFieldElemens[6].getHeight() &&
                    x > SimpleCanvas.AppWidth / 3 &&
                    x < SimpleCanvas.AppWidth * 2 / 3) //Poseidon
                usePoseidon ();
            // The pause area starts at 205/240 of the screen width.
            if (y < m_GameFieldElemens[6].getHeight() &&
                    x > SimpleCanvas.AppWidth * 205 / 240)//Pause
                SimpleCanvas.instance.pauseApp();
            // The board test uses the 240 by 240 area from y 80, and the cell is computed as in
            // getElementX and getElementY.
            if ((x>0)&&(x<(MAX_HORIZONTAL_ELEMENTS)*GAME_FIELD_CELL_W)&&(y>GAME_FIELD_OFFSET_Y)&&(y<GAME_FIELD_OFFSET_Y+(MAX_VERTICAL_ELEMENTS)*GAME_FIELD_CELL_H))
            {
                lastTouchX = x;
                lastTouchY = y;
                makeMove (
                    (byte)( (x - GAME_FIELD_OFFSET_X)/GAME_FIELD_CELL_W + 1),
                    (byte)( (y - GAME_FIELD_OFFSET_Y)/GAME_FIELD_CELL_H + 1),
                    swap);
            }
        }
    }
    /**
     * Turns a press-and-drag into an arrow key: the cell distance between press and release
     * decides, the larger axis wins and ties go horizontal, and the arrow goes through
     * keyboardEvent. With focus on the board, pressing (3,4) picks it and releasing over (4,4)
     * sends right, which swaps the two.
     */
    void touchReleaseEvent (int x, int y)
    {
        if ((lastTouchX >= 0)&&(!using_lighting)&&(m_CurrentState==GAME_FIELD_STATE_GAME)&&( m_FieldArtefactPartsCollect != m_FieldArtefactParts))
        {
            int last_x = getElementX(lastTouchX);
            int current_x = getElementX(x);
            int last_y = getElementY(lastTouchY);
            int current_y = getElementY(y);
            if ( Math.abs(last_x - current_x) >= Math.abs(last_y - current_y)  )
            {
                //swipe left
                if (last_x > current_x )
                {
                    // MoveCursor is cleared first because keyboardEvent ignores board keys while
                    // it is set.
                    MoveCursor = false;
                    keyboardEvent (0, 2);
                }
                //swipe right
                else if (current_x > last_x)
                {
                    MoveCursor = false;
                    keyboardEvent (0, 5);
                }
            }
            //swipe up
            else if (last_y > current_y)
            {
                MoveCursor = false;
                keyboardEvent (0, 1);
            }
            //swipe down
            else if (current_y > last_y)
            {
                MoveCursor = false;
                keyboardEvent (0, 6);
            }
        }
    }
    /**
     * Advances one frame by time milliseconds; nothing runs while drop_update is set. Outside GAME
     * it steps the intro states and the level-complete build. In GAME it ages popups, runs the
     * idle move hint, the amulet and gauge, refills, the light sweep, armed bonuses and shots, the
     * swap, kills and collection of marked cells, falling, level end, the clock and life loss, and
     * tutorial hints.
     */
    void update (long time)
    {
        if (!drop_update){
        if (poseidonChargeTime>=0)
            poseidonChargeTime--;

        // Past the last level (g_location above 58) the final hint is shown once; after it closes
        // play wraps to location 0 and the next cycle, which raises the garbage cap.
        if (SimpleCanvas.g_location>58)
        {
            if ((!SimpleCanvas.showSplash)&&(!showEndScreen))
            {
                SimpleCanvas.initHint ((short)240, SimpleCanvas.AppHeight, (short)50, FINAL_TIMEOUT, (byte)0);
                showEndScreen = true;
                return;
            }
            if (!showEndScreen || SimpleCanvas.showHint)
                return;
            SimpleCanvas.g_location = 0;
            SimpleCanvas.ispy_location = 0;
            SimpleCanvas.g_cycle++;
            showEndScreen = false;
        }

        if (m_CurrentState==GAME_FIELD_STATE_GAMEINTRO)
        {

            System.out.println("GAME_FIELD_STATE_GAMEINTRO");

            // GAMEINTRO: a new game without skip shows the intro splash, or goes straight to
            // LOCATIONINTRO when coming from ISPY; otherwise it goes to INIT.
            if ((!SimpleCanvas.g_skipintro)&&(SimpleCanvas.g_newGame))
            {
                if (SimpleCanvas.g_ispy==1)
                {
                    m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
                    SimpleCanvas.g_ispy = 0;

                }
                else
                {
                    redraw = false;
                    SimpleCanvas.initSplash ((byte)1, (byte)0, (byte)0);
                    m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
                }
            }
            else m_CurrentState = GAME_FIELD_STATE_INIT;
        }
        else if (m_CurrentState==GAME_FIELD_STATE_LOCATIONINTRO)
        {
            System.out.println("SimpleCanvas.ispy_location= "+(int)SimpleCanvas.ispy_location);
            System.out.println("SimpleCanvas.g_skipintro= "+SimpleCanvas.g_skipintro);

            // LOCATIONINTRO and LOCATIONMAP each start one splash screen and move on; with skip
            // they go straight to INIT.
            if (SimpleCanvas.g_skipintro)
                m_CurrentState = GAME_FIELD_STATE_INIT;
            else
            {
                redraw = false;
                SimpleCanvas.initSplash ((byte)2, (byte)(SimpleCanvas.ispy_location+1), SimpleCanvas.ispy_location);
                m_CurrentState = GAME_FIELD_STATE_LOCATIONMAP;
            }
        }
        else if (m_CurrentState==GAME_FIELD_STATE_LOCATIONMAP)
        {
            System.out.println("GAME_FIELD_STATE_LOCATIONMAP");

            if (SimpleCanvas.g_skipintro)
                m_CurrentState = GAME_FIELD_STATE_INIT;
            else
            {
                redraw = false;
                SimpleCanvas.initSplash ((byte)4, (byte)-1, (byte)0);
                m_CurrentState = GAME_FIELD_STATE_INIT;
            }
        }
        else if (m_CurrentState==GAME_FIELD_STATE_INIT)
        {
            System.out.println("GAME_FIELD_STATE_INIT");
            try
            {
                // The first INIT loads everything, createGameField also building the board; later
                // INITs only rebuild the board with initGameField.
                if (!init)
                {
                    //draw loading
                    SimpleCanvas.initLoading ((byte)20);
                    //
                    createGameField ();
                    SimpleCanvas.loadingUpdate ();
                    init = true;
                    SimpleCanvas.stopAll ();
                    m_CurrentState = GAME_FIELD_STATE_GAME;
                }
                else
                {
                    m_CurrentState = GAME_FIELD_STATE_GAME;
                    initGameField ();
                }
            }
            catch (Exception e){System.out.println("tutaj");}
        }
        else if (m_CurrentState==GAME_FIELD_STATE_GAME)
        {

            //points count down
            if (points.size()>0)
            {
                // Popups lose time each frame and are removed once it goes negative; x-- keeps the
                // index on the entry that slid into the removed slot.
                for (int x=0;x<points.size();x++)
                {
                    //dec
                    int p = (int)(((Integer)points_time.elementAt(x)).intValue()-(time));
                    if (p<0){
                        points.removeElementAt(x);
                        points_coords.removeElementAt(x);
                        points_time.removeElementAt(x);
                        x--;
                        }
                    else
                    points_time.setElementAt (new Integer (p), x);
                }
            }

            //ai enable
            if ((available_moves.size()>0) && !m_SelectionShow && !animation && (m_SelectionShowIdleTime >= HINT_TIMEOUT))
            {
                // Takes the next listed move, cycling round the list; its two cells give a
                // rectangle from the first cell's top-left to the second cell's bottom-right, x 60
                // to 120 and y 170 to 200 for (3,4) and (4,4), and all 20 trail points start at
                // its top-left corner.
                int elem = ((Integer)available_moves.elementAt (currentAvailableMove)).intValue();
                if (currentAvailableMove+1<available_moves.size())
                    currentAvailableMove++;
                else
                    currentAvailableMove = 0;
                // The four bytes are unpacked with shifts and 0xff masks; x0 needs no mask as the
                // top byte.
                m_SelectionRect[0] = (short)( ((elem >> 24) - 1)*GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X);
                m_SelectionRect[1] = (short)( ((elem >> 16&0xff) - 1)*GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y);
                m_SelectionRect[2] = (short)( ((elem >> 8&0xff) - 1)*GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X + GAME_FIELD_CELL_W);
                m_SelectionRect[3] = (short)( ((elem&0xff) - 1)*GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y + GAME_FIELD_CELL_H);

                for (int x=0;x<20;x++)
                {
                    m_SelectionCoordinates[x*2] = m_SelectionRect[0];
                    m_SelectionCoordinates[x*2+1] = m_SelectionRect[1];
                }

                m_SelectionShowTime = 0;
                m_SelectionShow = true;
                m_SelectionHide = false;
            }
            else if (m_SelectionShow)
            {
                // The trail stops at once when the board starts moving or the idle counter is
                // reset by play; after HINT_TIMEOUT of showing it is let run out and ends when the
                // tail has caught up with the head. The idle counter below only grows while the
                // clock runs and nothing animates.
                if (animation||(m_SelectionShowIdleTime < HINT_TIMEOUT))
                    m_SelectionShow = false;

                if (m_SelectionShowTime > HINT_TIMEOUT)
                {
                    if (
                        (m_SelectionCoordinates[0] == m_SelectionCoordinates[(20-1)*2])
                        &&
                        (m_SelectionCoordinates[1] == m_SelectionCoordinates[(20-1)*2+1])
                    ){
                        m_SelectionShow = false;
                        m_SelectionHide = false;
                    }
                    else
                        m_SelectionHide = true;
                }
                else if (start_timer)
                    m_SelectionShowTime += time;
            }
            //hint counter
            if (start_timer&&!animation)
                m_SelectionShowIdleTime += time;
            else
                m_SelectionShowIdleTime = 0;

            // The head advances 180 pixels per second in 4-pixel steps, clockwise along the top,
            // right, bottom and left edges, and the other points shift one place behind it. A step
            // that passes a corner carries its remainder on: a head at x 118 with the right edge
            // at 120 moves to 120 and then 2 pixels down.
            if (m_SelectionShow)
            {
                m_SelectionLen += (int)(180L*time)/1000;
                int offs = 4;
                while (m_SelectionLen>4 )
                {
                    m_SelectionLen -= 4;
                    //
                    for (int x = 19;x>=1;x--)
                    {
                        m_SelectionCoordinates[x*2] = m_SelectionCoordinates[(x-1)*2];
                        m_SelectionCoordinates[x*2+1] = m_SelectionCoordinates[(x-1)*2+1];
                    }
                    // While hiding only the shift runs, so the tail closes up on the head.
                    if (m_SelectionHide)
                    {
                        break;
                    }
                    //top edge
                    if (m_SelectionCoordinates[1] == m_SelectionRect[1])
                    {
                        if (m_SelectionCoordinates[0] + offs < m_SelectionRect[2])
                            m_SelectionCoordinates[0] += offs;
                        else
                        {
                            offs -= ( (m_SelectionRect[2]) - (m_SelectionCoordinates[0]));
                            m_SelectionCoordinates[0] = m_SelectionRect[2];
                        }
                    }
                    //Right
                    if (m_SelectionCoordinates[0] == m_SelectionRect[2])
                    {
                        if (m_SelectionCoordinates[1] + offs < m_SelectionRect[3])
                            m_SelectionCoordinates[1] += offs;
                        else
                        {
                            offs -= ( (m_SelectionRect[3]) - (m_SelectionCoordinates[1]));
                            m_SelectionCoordinates[1] = m_SelectionRect[3];
                        }
                    }
                    //bottom edge
                    if (m_SelectionCoordinates[1] == m_SelectionRect[3])
                    {
                        if (m_SelectionCoordinates[0] - offs > m_SelectionRect[0])
                            m_SelectionCoordinates[0] -= offs;
                        else
                        {
                            offs -= ((m_SelectionCoordinates[0] - m_SelectionRect[0]));
                            m_SelectionCoordinates[0] = m_SelectionRect[0];
                        }
                    }
                    //Left
                    if (m_SelectionCoordinates[0] == m_SelectionRect[0])
                    {
                        if (m_SelectionCoordinates[1] - offs > m_SelectionRect[1])
                            m_SelectionCoordinates[1] -= offs;
                        else
                        {
                            offs -= ((m_SelectionCoordinates[1] - m_SelectionRect[1]));
                            m_SelectionCoordinates[1] = m_SelectionRect[1];
                        }
                    }
                }
            }

            // Full amulet: a one-time hint in the first two locations, and m_amuletoffset cycling
            // 1..7 every 100 ms; while charging, a one-time hint in the first cycle.
            if (poseidonEnergy>=0x00010000)
            {
                if (!SimpleCanvas.showHint&&!animation
                    &&(!amulet_hint&&SimpleCanvas.g_location<2))
                {
                    SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)131, HINT_TIMEOUT, (byte)0);
                    amulet_hint = true;
                }

                if (m_amulettime>=100)
                {
                    m_amulettime -= 100;
                    m_amuletoffset = (m_amuletoffset < 7) ? (byte)(m_amuletoffset+1) : 1;
                }
                else m_amulettime += time;
            }
            else
            {
                if (!SimpleCanvas.showHint&&!animation
                    &&poseidonEnergy>0&&(!amulet_chargehint&&SimpleCanvas.g_location>=0&&SimpleCanvas.g_cycle==0))
                {
                    SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)132, HINT_TIMEOUT, (byte)0);
                    amulet_chargehint = true;
                }
                m_amuletoffset = 0;
            }

            // The gauge eases toward collected*30/parts pixels, gaining that target's height per
            // 3000 ms and clamped to it; 2 of 4 parts gives a 15-pixel target reached 3 s after
            // starting from zero.
            if ((m_FieldArtefactPartsView>>16)<(m_FieldArtefactPartsCollect*30)/((m_FieldArtefactParts > 0) ? m_FieldArtefactParts : 1))
            {
                m_FieldArtefactPartsView += (((m_FieldArtefactPartsCollect*30)/((m_FieldArtefactParts > 0) ? m_FieldArtefactParts : 1))<<16)*(time)/3000L;
                if ((m_FieldArtefactPartsView>>16)>((m_FieldArtefactPartsCollect*30)/((m_FieldArtefactParts > 0) ? m_FieldArtefactParts : 1)))
                    m_FieldArtefactPartsView = ((m_FieldArtefactPartsCollect*30)/((m_FieldArtefactParts > 0) ? m_FieldArtefactParts : 1))<<16;
            }

            //Refill elements on board
            if (refillstate==DROP_REFILL)
            {
                // Drop stage of a refill: clears the selection and the sweep and drops every
                // piece; the create stage follows once the drop has finished and no hint is
                // showing.
                m_ElementIndex = 0;
                m_SelectedAnimationTime = 0;
                light_line = false;
                refillstate = CREATE_REFILL;
                refillElementsDrop();
            }

            //light bar
            if (light_line)
            {
                // The sweep ends when row 8, the last to start, has moved past x 240.
                for (int x=1;x<=MAX_HORIZONTAL_ELEMENTS;x++)
                    light_line_coord[x] += light_line_speed*time;
                if ((light_line_coord[8]>>16)>240)
                {
                    light_line = false;
                }
            }
            else
            {
                // Between sweeps light_line_delay counts up to 10000 ms; the new start points put
                // the rows 30 px apart plus a jitter of SimpleCanvas.rnd(40) - 20 px.
                if (light_line_delay<10000)
                    light_line_delay += time;
                else
                {
                    for (int x=1;x<=MAX_HORIZONTAL_ELEMENTS;x++)
                        light_line_coord[x] = -((x*GAME_FIELD_CELL_W)<<16)+(((SimpleCanvas.rnd(40)-20)<<16));
                    light_line = true;
                    light_line_delay = 0;
                }
            }
            //animation of select element
            m_SelectedAnimationTime += time;
            // 40 ms per frame over 36 frames; the animation restarts at frame 0 on a first pick or
            // when the cursor moves.
            m_SelectAnimation = ((byte)((m_SelectedAnimationTime / 40) % GAME_FIELD_ELEMENT_FRAMES));
            if (  (m_ElementIndex == 2 && last_m_ElementIndex ==0) || m_SelectedAnimationTime < 0  || last_m_GameFieldSelectionX != m_GameFieldSelectionX  || last_m_GameFieldSelectionY != m_GameFieldSelectionY  )
            {
                m_SelectAnimation = 0;
                m_SelectedAnimationTime = 0;
            }

            last_m_ElementIndex = m_ElementIndex;
            last_m_GameFieldSelectionX = m_GameFieldSelectionX;
            last_m_GameFieldSelectionY = m_GameFieldSelectionY;

            // animation is rebuilt every frame from the steps below: armed bonuses and any element
            // still animating set it.
            animation = false;
            // Bomb: once its target is picked, the chips in the 3x3 block around it are marked,
            // and one bomb is spent unless god mode keeps the last one.
            if ( m_ElementIndex == 2 && bomb)
            {
                bonus_cursor = false;
                animation = true;
                // The block starts one row and one column before the target; targets lie in 1..8,
                // so it stays inside the 10x10 arrays.
                int y = m_MoveElement[1] - 1;
                for (int m_y=0; m_y < 3;m_y++)
                {
                    int x = m_MoveElement[0] - 1;
                    for (int m_x=0; m_x < 3;m_x++)
                    {
                        if (
                            (m_bFieldElements[y][x].m_type >= ELEMENT_TYPE1)
                            &&
                            (m_bFieldElements[y][x].m_type <= ELEMENT_TYPE5)
                        )
                            m_bMatchMap[y][x] = true;
                        x++;
                    }
                    y++;
                }
                if (!SimpleCanvas.godMode||gameBomb>1)
                    gameBomb--;
                m_ElementIndex = 0;
                bomb = false;
            }
            // using_lighting keeps a lighting run going after its pick is cleared, until the
            // target list is empty.
            if (!lighting) using_lighting=false;
            // Lighting: on the first frame every cell holding the picked cell's code is listed;
            // then one beam at a time drops from the board top onto a random listed cell and marks
            // it, and when the list is empty one charge is spent (kept in god mode).
            if ( ((m_ElementIndex == 2)&&(lighting))||using_lighting)
            {
                bonus_cursor = false;
                animation = true;

                if (!lighting_init)
                {
                    byte t = m_bField[m_MoveElement[1]][m_MoveElement[0]];
                    // The whole grid is scanned, border columns included.
                    for (int y=9; y>0; y--)
                    {
                        for (int x=0; x<10; x++)
                        {
                           if (m_bField[y][x]==t)
                               lighing_elements.addElement (new Short ((short)((y<<8)+x)));
                        }
                    }
                    lighting_init = true;
                    using_lighting = true;
                }
                else
                {
                    if (!energy_shot)
                    {
                        if (lighing_elements.size()==0)
                        {
                            lighting_init = false;
                            lighting = false;
                            m_ElementIndex = 0;
                            gameLighting--;
                            if (SimpleCanvas.godMode)
                                gameLighting++;

                            using_lighting = false;
                        }
                        else
                        {
                            // Targets are taken in random order, each one once.
                            int r = SimpleCanvas.rnd(lighing_elements.size());
                            energy_target = ((Short)lighing_elements.elementAt (r)).shortValue();
                            lighing_elements.removeElementAt (r);
                            // The beam starts at the board top above the target column and
                            // accelerates straight down, with acceleration of the distance times
                            // 65536 / 10 per millisecond. For a target 90 px down and 30 ms frames
                            // the first frame only sets the speed to 270 px per frame, and the
                            // second passes the target and is clamped onto it.
                            m_EnergyScreenGroundY = ((energy_target >> 8)-1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y;
                            m_EnergyScreenGroundX = (((energy_target)&0x00FF)-1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X;

                            m_EnergyScreenY = GAME_FIELD_OFFSET_Y;
                            m_EnergyScreenX = m_EnergyScreenGroundX;
                            m_EnergyScreenYCalc = m_EnergyScreenY << 16;
                            m_EnergyScreenXCalc = m_EnergyScreenX << 16;

                            m_EnergyGravityVy = ((int)(m_EnergyScreenGroundY - m_EnergyScreenY)*0x00010000) / 10;
                            m_EnergyGravityVx = ((int)(m_EnergyScreenGroundX - m_EnergyScreenX)*0x00010000) / 10;

                            energy_shot = true;
                        }
                    }
                    else
                    {
                        // Arrival is exact because the position is clamped onto the target in the
                        // direction of travel; the cell is then marked for removal.
                        if (
                            (m_EnergyScreenY == m_EnergyScreenGroundY)
                            &&
                            (m_EnergyScreenX == m_EnergyScreenGroundX)
                        )
                        {
                            //target acquired
                            m_EnergyVy = 0;
                            m_EnergyVx = 0;
                            energy_shot = false;
                            m_bMatchMap[energy_target >> 8][energy_target&0x00FF] = true;
                        }
                        else
                        {
                            // The position advances by the old velocity before acceleration times
                            // time is added, so the first frame of a shot does not move.
                            m_EnergyScreenYCalc += m_EnergyVy;
                            m_EnergyScreenXCalc += m_EnergyVx;
                            m_EnergyVy += m_EnergyGravityVy*(time);
                            m_EnergyVx += m_EnergyGravityVx*(time);
                            m_EnergyScreenY = m_EnergyScreenYCalc >> 16;
                            m_EnergyScreenX = m_EnergyScreenXCalc >> 16;

                            //check over limits!
                            if (m_EnergyGravityVx<0)
                                m_EnergyScreenX = (m_EnergyScreenX < m_EnergyScreenGroundX)?m_EnergyScreenGroundX:m_EnergyScreenX;
                            else if (m_EnergyGravityVx>0)
                                m_EnergyScreenX = (m_EnergyScreenX > m_EnergyScreenGroundX)?m_EnergyScreenGroundX:m_EnergyScreenX;
                            // Clamping against the target in the direction of travel lands the
                            // shot exactly on the target pixel, which the arrival test needs.
                            if (m_EnergyGravityVy<0)
                                m_EnergyScreenY = (m_EnergyScreenY < m_EnergyScreenGroundY)?m_EnergyScreenGroundY:m_EnergyScreenY;
                            else if (m_EnergyGravityVy>0)
                                m_EnergyScreenY = (m_EnergyScreenY > m_EnergyScreenGroundY)?m_EnergyScreenGroundY:m_EnergyScreenY;
                        }
                    }
                }
            }
            // Amulet (Poseidon): the first frame builds a target list, then one shot at a time
            // flies from (120,40) to a random target and marks it; when the list runs out the
            // energy is set to 0 and the mode ends.
            if (poseidon)
            {
                bonus_cursor = false;
                animation = true;

                if (!poseidon_init)
                {
                    // targets: cells above artefacts/bonuses, one random garbage cell and 14 random chips
                    short l = -1;
                    // For each artefact or bonus, l is the chip or garbage cell scanned last
                    // before it. That is the nearest such cell below it in the same column.
                    for (int x=0; x<10; x++)
                    {
                        l = -1;
                        for (int y=9; y>0; y--)
                        {
                           // Adding the cell below an item means its removal lets the item drop
                           // toward its collection row; contains keeps each target listed once.
                           if ((m_bField[y][x]>=ELEMENT_ARTEFACT)&&(m_bField[y][x]<=ELEMENT_SWAP)&&l>=0&&(!lighing_elements.contains (new Short (l)) ))
                               lighing_elements.addElement (new Short (l));
                           else if ((m_bField[y][x]>=ELEMENT_GARBAGE)&&(m_bField[y][x]<=ELEMENT_TYPE5))
                           {
                               l = (short)((y<<8)+x);
                           }
                           if (m_bField[y][x]==ELEMENT_GARBAGE)
                               garbage_elements.addElement (new Short ((short)((y<<8)+x)));
                        }
                    }
                    // One garbage cell, chosen at random, joins the targets, and the scratch list
                    // is emptied.
                    if (garbage_elements.size()>0)
                    {
                        int r = SimpleCanvas.rnd(garbage_elements.size());
                        lighing_elements.addElement (garbage_elements.elementAt(r));
                        garbage_elements.removeAllElements();
                    }
                    // Then up to 14 more distinct chip cells are picked at random.
                    int elements = 0;
                    // Counting free chips first caps the random picking at what exists, so the
                    // loop below ends: with 9 free chips only 9 are picked.
                    for (int cy=1; cy<=MAX_VERTICAL_ELEMENTS; cy++)
                        for (int cx=1; cx<=MAX_HORIZONTAL_ELEMENTS; cx++)
                            if ((m_bField[cy][cx]>=ELEMENT_TYPE1)&&(m_bField[cy][cx]<=ELEMENT_TYPE5)&&(!lighing_elements.contains (new Short ((short)((cy<<8)+cx)) )))
                                elements++;
                    if (elements>14) elements = 14;
                    while (elements>0)
                    {
                        int ex = SimpleCanvas.rnd(MAX_HORIZONTAL_ELEMENTS)+1;
                        int ey = SimpleCanvas.rnd(MAX_VERTICAL_ELEMENTS)+1;
                        if (
                            ( (m_bField[ey][ex]>=ELEMENT_TYPE1)
                            &&(m_bField[ey][ex]<=(ELEMENT_TYPE5)) )
                            &&
                            (!lighing_elements.contains (new Short ((short)((ey<<8)+ex)) ))
                        )
                        {
                            elements--;
                            lighing_elements.addElement (new Short ((short)(ex+(ey<<8)) ));
                        }
                    }

                    // Each shot lowers amuletClipHeight by an equal share, so it runs down as the
                    // shots are fired.
                    if (lighing_elements.size()>0)
                        amuletClipHeightDelta = (amuletClipHeight)/((lighing_elements.size()));

                    poseidon_init = true;
                }
                else
                {
                    if (!energy_shot)
                    {
                        if (lighing_elements.size()==0)
                        {
                            // List used up: the energy is emptied and the mode ends.
                            poseidonEnergy = 0x00000000;
                            poseidon_init = false;
                            poseidon = false;
                            m_ElementIndex = 0;
                        }
                        else
                        {
                            int r = SimpleCanvas.rnd(lighing_elements.size());
                            energy_target = ((Short)lighing_elements.elementAt (r)).shortValue();
                            lighing_elements.removeElementAt (r);
                            // Shots leave from the point (120, 40) above the board.
                            m_EnergyScreenY = 40;
                            m_EnergyScreenX = 120;
                            m_EnergyScreenYCalc = m_EnergyScreenY << 16;
                            m_EnergyScreenXCalc = m_EnergyScreenX << 16;
                            m_EnergyScreenGroundY = ((energy_target >> 8)-1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y;
                            m_EnergyScreenGroundX = (((energy_target)&0x00FF)-1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X;
                            // Acceleration is the distance / 500 in 16.16, fifty times smaller
                            // than for a lighting beam, so these shots take longer to land.
                            m_EnergyGravityVy = ((int)(m_EnergyScreenGroundY - m_EnergyScreenY)*0x00010000) / 500;
                            m_EnergyGravityVx = ((int)(m_EnergyScreenGroundX - m_EnergyScreenX)*0x00010000) / 500;

                            energy_shot = true;

                            amuletClipHeight -= amuletClipHeightDelta;
                            if (amuletClipHeight<0)
                                amuletClipHeight = 0;
                        }
                        // Sound 1 plays on every frame that launches a shot, and also on the frame
                        // the list runs out.
                        SimpleCanvas.playSfx (1);
                    }
                    else
                    {
                        if (
                            (m_EnergyScreenY == m_EnergyScreenGroundY)
                            &&
                            (m_EnergyScreenX == m_EnergyScreenGroundX)
                        )
                        {
                            //target acquired
                            m_EnergyVy = 0;
                            m_EnergyVx = 0;
                            energy_shot = false;
                            m_bMatchMap[energy_target >> 8][energy_target&0x00FF] = true;
                        }
                        else
                        {
                            m_EnergyScreenYCalc += m_EnergyVy;
                            m_EnergyScreenXCalc += m_EnergyVx;
                            m_EnergyVy += m_EnergyGravityVy*(time);
                            m_EnergyVx += m_EnergyGravityVx*(time);
                            m_EnergyScreenY = m_EnergyScreenYCalc >> 16;
                            m_EnergyScreenX = m_EnergyScreenXCalc >> 16;

                            //check over limits!
                            if (m_EnergyGravityVx<0)
                                m_EnergyScreenX = (m_EnergyScreenX < m_EnergyScreenGroundX)?m_EnergyScreenGroundX:m_EnergyScreenX;
                            else if (m_EnergyGravityVx>0)
                                m_EnergyScreenX = (m_EnergyScreenX > m_EnergyScreenGroundX)?m_EnergyScreenGroundX:m_EnergyScreenX;
                            if (m_EnergyGravityVy<0)
                                m_EnergyScreenY = (m_EnergyScreenY < m_EnergyScreenGroundY)?m_EnergyScreenGroundY:m_EnergyScreenY;
                            else if (m_EnergyGravityVy>0)
                                m_EnergyScreenY = (m_EnergyScreenY > m_EnergyScreenGroundY)?m_EnergyScreenGroundY:m_EnergyScreenY;
                        }
                    }
                }

            }

            //Move elements on board
            if (m_ElementMoved==1)
            {
                // Both elements start moving toward each other's cell; the array slots are only
                // exchanged after the animation ends.
                m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]].move (m_MoveElement[2], m_MoveElement[3]);
                m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]].move (m_MoveElement[0], m_MoveElement[1]);
                m_ElementMoved = 2;
            }

            // Marked cells: a surviving element loses its mark and its survive flag once; a dead
            // one adds its bonus to the stock with a first-time hint, becomes empty and counts an
            // artefact part; any other starts its death through die().
            for(int y=9; y>0; y--)
            {
                for(int x=0; x<10; x++)
                {
                    if (m_bMatchMap[y][x])
                    {
                        if (m_bFieldElements[y][x].m_survive)
                        {
                            m_bMatchMap[y][x] = false;
                            m_bFieldElements[y][x].m_survive = false;
                        }
                        else if (m_bFieldElements[y][x].m_dead)
                        {
                            switch (m_bField[y][x]){
                            case ELEMENT_BOMB:
                                gameBomb++;
                                if (!SimpleCanvas.showHint&&!bomb_get_hint)
                                {
                                    SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)179, HINT_TIMEOUT, (byte)0);
                                    bomb_get_hint = true;
                                }
                                break;
                            case ELEMENT_TIME:
                                gameHourglass++;
                                if (!SimpleCanvas.showHint&&!hour_get_hint)
                                {
                                    SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)181, HINT_TIMEOUT, (byte)0);
                                    hour_get_hint = true;
                                }
                                break;
                            case ELEMENT_LIFE:
                                gameLives++;
                                break;
                            case ELEMENT_LIGHT:
                                gameLighting++;
                                if (!SimpleCanvas.showHint&&!light_get_hint)
                                {
                                    SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)180, HINT_TIMEOUT, (byte)0);
                                    light_get_hint = true;
                                }
                                break;
                            case ELEMENT_SWAP:
                                gameSwap++;
                                if (!SimpleCanvas.showHint&&!swap_get_hint)
                                {
                                    SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)178, HINT_TIMEOUT, (byte)0);
                                    swap_get_hint = true;
                                }
                                break;
                            default:
                                break;
                            }
                            m_bField[y][x] = ELEMENT_EMPTY;
                            m_bFieldElements[y][x].m_type = ELEMENT_EMPTY;
                            m_bFieldElements[y][x].m_dead = false;

                            m_bMatchMap[y][x] = false;
                            // m_artefactPart above 0 marks an artefact piece, and each one removed
                            // counts as collected.
                            if (m_bFieldElements[y][x].m_artefactPart>0)
                                m_FieldArtefactPartsCollect++;
                        }
                        else
                        {
                            m_bFieldElements[y][x].die();
                        }
                        // jesusMode completes the artefact as soon as any marked cell is
                        // processed.
                        if (SimpleCanvas.jesusMode)
                            m_FieldArtefactPartsCollect = m_FieldArtefactParts;
                    }
                    // A landed element's type is copied into m_bField here, which is how falls
                    // from checkFallItems reach the grid.
                    if (m_bFieldElements[y][x].m_falldown)
                    {
                        m_bFieldElements[y][x].m_falldown = false;
                        m_bField[y][x] = m_bFieldElements[y][x].m_type;
                    }
                    // animation ends up true when any element is still animating.
                    animation = m_bFieldElements[y][x].update(time) || animation;
                }
            }

            //creating of new elements on the board
            if ((!SimpleCanvas.showHint&&!animation)&&(refillstate==CREATE_REFILL))
            {
                // Create stage of a refill, once everything is still and no hint shows: hint 102
                // is started and all chips are re-rolled and dropped again.
                SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)102, HINT_TIMEOUT, (byte)0);
                refillElementsCreate();
                animation = true;
                refillstate = NO_REFILL;
            }

            // The sweep is stopped while pieces move or a bonus waits for a target, and restarts
            // after the usual delay.
            if (light_line&&(animation||bonus_cursor))
            {
                light_line = false;
                light_line_delay = 0;
            }

            // Swap animation finished: the two element objects trade slots, their codes are copied
            // into m_bField and a match check is requested.
            if ( (!animation) && (m_ElementMoved == 2) )
            {
                // commit the swap
                m_SwapElement = m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]];
                m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]] = m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]];
                m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]] = m_SwapElement;

                m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]].m_move = false;
                m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]].m_move = false;
                m_bField[m_MoveElement[1]][m_MoveElement[0]] = m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]].m_type;
                m_bField[m_MoveElement[3]][m_MoveElement[2]] = m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]].m_type;

                m_matchmap_update = true;
                m_ElementMoved = 3;
            }

            if ( !animation && m_matchmap_update )
            {
                // checkMatch returns true when runs were found, which keeps animation set so the
                // later steps wait for the kills.
                animation = checkMatch (true);
            }

            if (m_ElementMoved == 3)
            {
                // No run after a normal swap: the cursor returns to the first cell, the two cells
                // are exchanged in m_MoveElement and the swap is played backward. m_backMove keeps
                // the reverse from being reversed again, and a swap bonus never moves back.
                if ( !animation && !m_backMove && !swap )
                {
                    //back move
                    m_GameFieldSelectionX = m_MoveElement[0];
                    m_GameFieldSelectionY = m_MoveElement[1];
                    initMoveCursor = false;
                    MoveCursor = false;
                    m_GameFieldSelectionTargetXCalc = (((m_GameFieldSelectionX * GAME_FIELD_CELL_W) - (GAME_FIELD_CELL_W/2)) << 16);
                    m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H*3/2) << 16);
                    MoveCursor = true;
                    m_ElementMoved = 1;

                    byte t = m_MoveElement[0];
                    m_MoveElement[0] = m_MoveElement[2];
                    m_MoveElement[2] = t;
                    t = m_MoveElement[1];
                    m_MoveElement[1] = m_MoveElement[3];
                    m_MoveElement[3] = t;

                    m_backMove = true;
                }
                else
                {
                    //clear old
                    m_ElementMoved = 0;
                    // Otherwise the move is over; a swap bonus is used up here whether or not it
                    // made a run.
                    m_ElementIndex = 0;
                    m_MoveElement[0] = 0;
                    m_MoveElement[1] = 0;
                    m_MoveElement[2] = 0;
                    m_MoveElement[3] = 0;
                    m_backMove = false;

                    if (swap)
                       gameSwap--;
                    swap = false;
                }
            }
            // Bottom collection: in each column the item in its bottom row is marked if it is an
            // artefact, a bonus or garbage, and sound 4 (with an artefact) or 3 plays.
            if ( !animation && !m_backMove)
            {
                // artefacts, bonuses and garbage that reached the bottom are collected
                boolean hasTrash = false;
                boolean hasArtefact = false;
                for (int f = 1; f <= MAX_HORIZONTAL_ELEMENTS; f++)
                {
                    // -1 marks a column without a bottom row.
                    if (m_FeildBottoms[f]!=-1)
                    {
                        byte item = m_bField[m_FeildBottoms[f]][f];
                        if (((item >= ELEMENT_ARTEFACT) && (item <= ELEMENT_SWAP)) || (item==ELEMENT_GARBAGE))
                        {
                            m_bMatchMap[m_FeildBottoms[f]][f] = true;
                            if (item == ELEMENT_ARTEFACT)
                            {
                                hasArtefact = true;
                                hasTrash = true;
                            }
                            else
                            {
                                hasTrash = true;
                            }
                        }
                    }
                }
                if (hasArtefact) SimpleCanvas.playSfx (4);
                else if (hasTrash) SimpleCanvas.playSfx (3);
            }

            // Falling only runs while everything is still, and a true result requests another
            // match check after landing.
            if (!animation)
                m_matchmap_update = checkFallItems();
            // All parts collected and the board settled: the level is won.
            if ((!animation && !m_matchmap_update)&&(m_FieldArtefactPartsCollect == m_FieldArtefactParts))
            {

                //the level is over
                if (currentTime>0)
                {
                    last_level_time = (totalTime-currentTime)/1000;
                    last_level_timebonus = 0;
                    while(currentTime>0)
                    {
                        currentTime-=30*1000;
                        gamePoints += 50*3;
                        last_level_timebonus += 50*3;
                        if (currentTime<0) currentTime = 0;
                    }
                    last_level_score = gamePoints-SimpleCanvas.g_points;
                    SimpleCanvas.g_points = gamePoints;
                }

                try
                {
                    Thread.sleep(1000);
                }
                catch (Exception e){}
                m_CurrentState = GAME_FIELD_STATE_LEVEL_COMPLETE;
                selectedContinue = 0;

                final byte width = artefactData[m_FieldArtefactId][0];
                final byte height = artefactData[m_FieldArtefactId][0];
                final byte parts = artefactData[m_FieldArtefactId][2];
                final int centX = ((240-width)>>1);
                final int centY = ((SimpleCanvas.AppHeight-height)>>1);
                buildDelay = 0;
                final short part_id=(short)(parts-3);
                for (int x=0;x<parts;x++)
                {
                    m_BuildArtefact[x][0] = (m_BuildPos[part_id][x*2])-((30/2)<<16);
                    m_BuildArtefact[x][1] = (m_BuildPos[part_id][x*2+1])-((30/2)<<16);
                    m_BuildArtefact[x][2] = artefactData[m_FieldArtefactId][x*2+3]+centX;
                    m_BuildArtefact[x][3] = artefactData[m_FieldArtefactId][x*2+4]+centY;
                    m_BuildArtefact[x][4] = 0;
                    m_BuildArtefact[x][5] = 0;
                    m_BuildArtefact[x][6] = 0;
                    m_BuildArtefact[x][7] = 0;
                }
                return;
            }
            if (!animation)
            {
                if (available_moves.size()==0)
                {
                    refillstate = DROP_REFILL;
                }
            }

            //count down the level
            if (start_timer)
            {
                currentTime = (currentTime-(time) < 0) ? 0 : (int)( currentTime-(time) );
                if (currentTime<=60000&&!timeup)
                {
                    SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)36, HINT_TIMEOUT, (byte)0);
                    timeup = true;
                }
            }
            if (currentTime==0)
            {
                if (gameLives>1)
                {
                    if (!showLost)
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (Exception e){}
                        SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)39, HINT_TIMEOUT, (byte)0);
                        showLost = true;
                    }
                    else if (showLost&&(!SimpleCanvas.showHint))
                    {
                        SimpleCanvas.g_lives--;
                        initGameField();
                        showLost = false;
                    }
                }
                else
                {
                    gameLives = 0;
                    if (!showLost)
                    {
                        try
                        {
                            Thread.sleep(1000);
                        }
                        catch (Exception e){}
                        SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)44, HINT_TIMEOUT, (byte)0);
                        showLost = true;
                    }
                    else if (showLost&&(!SimpleCanvas.showHint))
                    {
                        SimpleCanvas.currentState = 0;
                        game_over = true;
                        releaseGameField ();
                        showLost = false;
                    }
                }

            }

            if (!SimpleCanvas.showHint&&!animation&&!bomb_hint&&SimpleCanvas.g_location==2&&SimpleCanvas.g_cycle==0)
            {
                SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)177, HINT_TIMEOUT, (byte)0);
                bomb_hint = true;
            }
            if (!SimpleCanvas.showHint&&!animation&&!swap_hint&&SimpleCanvas.g_location==11&&SimpleCanvas.g_cycle==0)
            {
                SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)176, HINT_TIMEOUT, (byte)0);
                swap_hint = true;
            }
            if (!SimpleCanvas.showHint&&!animation&&!hour_hint&&SimpleCanvas.g_location==4&&SimpleCanvas.g_cycle==0)
            {
                SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)175, HINT_TIMEOUT, (byte)0);
                hour_hint = true;
            }
            if (!SimpleCanvas.showHint&&!animation&&!light_hint&&SimpleCanvas.g_location==9&&SimpleCanvas.g_cycle==0)
            {
                SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)174, HINT_TIMEOUT, (byte)0);
                light_hint = true;
            }
            if (!SimpleCanvas.showHint&&!animation&&!life_hint&&SimpleCanvas.g_location==6&&SimpleCanvas.g_cycle==0)
            {
                SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)173, HINT_TIMEOUT, (byte)0);
                life_hint = true;
            }
            //lock bonuses
            if (!SimpleCanvas.showHint&&!animation&&!lock_hint&&SimpleCanvas.g_location==4&&SimpleCanvas.g_cycle==0)
            {
                SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)133, HINT_TIMEOUT, (byte)0);
                lock_hint = true;
            }
            if (!SimpleCanvas.showHint&&!animation&&!freeze_hint&&SimpleCanvas.g_location==5&&SimpleCanvas.g_cycle==0)
            {
                SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)135, HINT_TIMEOUT, (byte)0);
                freeze_hint = true;
            }
            if (!SimpleCanvas.showHint&&!animation&&!lock2x_hint&&SimpleCanvas.g_location==12&&SimpleCanvas.g_cycle==0)
            {
                SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)134, HINT_TIMEOUT, (byte)0);
                lock2x_hint = true;
            }
            if (!SimpleCanvas.showHint&&!animation&&!freeze2x_hint&&SimpleCanvas.g_location==27&&SimpleCanvas.g_cycle==0)
            {
                SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)136, HINT_TIMEOUT, (byte)0);
                freeze2x_hint = true;
            }

            if (!SimpleCanvas.showHint&&!animation&&!match3success_hint&&SimpleCanvas.g_location==0&&SimpleCanvas.g_cycle==0&&gamePoints>0)
            {
                SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)129, HINT_TIMEOUT, (byte)0);
                match3success_hint = true;
            }
            if (!SimpleCanvas.showHint&&!animation&&!match3_hint&&SimpleCanvas.g_location==0&&SimpleCanvas.g_cycle==0)
            {
                SimpleCanvas.initHint ((short)192, (short)(SimpleCanvas.AppHeight/3), (short)128, HINT_TIMEOUT, (byte)0);
                match3_hint = true;
            }

            //save game params
            SimpleCanvas.g_levelTime = currentTime;

            if (SimpleCanvas.lastm_id!=131072)
                SimpleCanvas.playMusic (131072);
        }
        if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE)
        {
            SimpleCanvas.setMusic(11, true);

            SimpleCanvas.showHint = false;

            SimpleCanvas.g_points = gamePoints;
            SimpleCanvas.g_lives = (byte)gameLives;
            SimpleCanvas.g_bomb = (byte)gameBomb;
            SimpleCanvas.g_hourglass = (byte)gameHourglass;
            SimpleCanvas.g_swap = (byte)gameSwap;
            SimpleCanvas.g_light = (byte)gameLighting;
            SimpleCanvas.g_amuletEnergy = 0;
            amuletClipHeight = 0;
            poseidonEnergy = 0x00000000;
            poseidon = false;
            poseidon_init = false;


            buildDelay += time;
            final byte parts = artefactData[m_FieldArtefactId][2];
            for (int x=0;x<parts;x++)
            {
                if (buildDelay>buildDelayMax)
                {
                    m_BuildArtefact[x][6] = m_BuildArtefact[x][2]<<16;
                    m_BuildArtefact[x][7] = m_BuildArtefact[x][3]<<16;
                }
                m_BuildArtefact[x][0] += m_BuildArtefact[x][4];
                m_BuildArtefact[x][1] += m_BuildArtefact[x][5];
                m_BuildArtefact[x][4] = ((int)(time))*m_BuildArtefact[x][6];
                m_BuildArtefact[x][5] = ((int)(time))*m_BuildArtefact[x][7];
                // check for min - max Vx
                if (m_BuildArtefact[x][6]<0)
                    m_BuildArtefact[x][0] = (m_BuildArtefact[x][0] < m_BuildArtefact[x][2]<<16)?m_BuildArtefact[x][2]<<16:m_BuildArtefact[x][0];
                else if (m_BuildArtefact[x][6]>0)
                    m_BuildArtefact[x][0] = (m_BuildArtefact[x][0] > m_BuildArtefact[x][2]<<16)?m_BuildArtefact[x][2]<<16:m_BuildArtefact[x][0];
                if (m_BuildArtefact[x][7]<0)
                    m_BuildArtefact[x][1] = (m_BuildArtefact[x][1] < m_BuildArtefact[x][3]<<16)?m_BuildArtefact[x][3]<<16:m_BuildArtefact[x][1];
                else if (m_BuildArtefact[x][7]>0)
                    m_BuildArtefact[x][1] = (m_BuildArtefact[x][1] > m_BuildArtefact[x][3]<<16)?m_BuildArtefact[x][3]<<16:m_BuildArtefact[x][1];
            }

            if (SimpleCanvas.lastm_id!=131072)
                SimpleCanvas.playMusic (131072);

            if (levelData[SimpleCanvas.g_location+1][0] == -2)
                gotoStatsScreen ();

            if (selectedContinue>0){
                selectedContinue--;
                if (selectedContinue<=0)
                    gotoStatsScreen ();
            }
        }
        }
    }
    boolean useSwap (){
        if ((!animation)&&(gameSwap>=1))
        {
           lighting = false;
           bomb = false;
           swap = !swap;
           return swap;
        }
        return false;
    }
    boolean usePoseidon (){
        if ((!animation)&&(poseidonEnergy>=0x00010000) && isActive() )
        {
           poseidon = true;
           amulet_sound = false;
           poseidonEnergy = 0x00000000;
           return poseidon;
        }
        return false;
    }
    boolean useLighting (){
        if ((!animation)&&(gameLighting>=1))
        {
           swap = false;
           bomb = false;
           lighting = !lighting;
           return lighting;
        }
        return false;
    }
    boolean useHourglass (){
        if ((!animation)&&(gameHourglass>=1))
        {
            lighting = false;
            bomb = false;
            swap = false;
            currentTime+=levelTime[SimpleCanvas.g_location]*500;
            totalTime+=levelTime[SimpleCanvas.g_location]*500;
            gameHourglass--;
            SimpleCanvas.playSfx (2);
            hourglass = true;
            timeup = false;
        }
        return false;
    }
    boolean useBomb (){
        if ((!animation)&&(gameBomb>=1))
        {
            swap = false;
            lighting = false;
            bomb = !bomb;
            return bomb;
        }
        return false;
    }
}
