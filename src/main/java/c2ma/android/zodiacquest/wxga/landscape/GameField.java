/*
 * Runs one match-three level on an 8x8 board held in 10x10 arrays whose outer ring is the border
 * code -1. m_bField keeps each cell's type code and m_bFieldElements keeps the animated element
 * for the same [row][column], and the two must be kept in step. update(tdelta) drives a state
 * machine from the intro splashes through loading into play: createGameField reads the images and
 * level tables once, initGameField builds the board, and in play update runs swaps, bonus effects,
 * removal of cells flagged in m_bMatchMap, gravity through checkFallItems and scoring through
 * checkMatch, most of them only while no element is animating. Key and touch handlers feed cell
 * picks into makeMove, and draw paints the board, the HUD and the level-complete screen from the
 * same fields. Score, lives, bonus counts and hint flags are copied to and from static
 * SimpleCanvas fields, and releaseGameField drops the loaded data so that the next INIT state
 * loads it all again.
 */
package c2ma.android.zodiacquest.wxga.landscape;

import c2ma.android.AndroidTools;

import errorreport.ErrorReporter;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameField {
    /**
     * Type codes kept in m_bField and in each element's m_type: 2 is an artefact part and 7 a swap
     * bonus. The other codes are the final byte constants further down, with 10 to 14 as the five
     * plain kinds that form lines.
     */
    static final byte ELEMENT_ARTEFACT = 2;
    /**
     * Code of the border cells: initGameField writes it all round the edge, and nextElementSelect
     * skips it, along with 0, while moving the cursor.
     */
    static final byte ELEMENT_INVISIBLE = -1;
    /**
     * 15, 30, 45 and 60 are overlay codes held in an element's m_state rather than in its type.
     * checkFallItems treats 45 and up as blocking the column, and a cell with a positive state
     * cannot be picked unless a bomb or lighting is armed, nor be used in a hint move.
     */
    static final byte ELEMENT_STATE_FREEZE = 45;
    static final byte ELEMENT_STATE_FREEZE2 = 60;
    static final byte ELEMENT_STATE_LOCK = 15;
    static final byte ELEMENT_STATE_LOCK2 = 30;
    static final byte ELEMENT_SWAP = 7;
    /**
     * Each cell is 90 pixels square, so the eight playable columns span 720 pixels from x = 280
     * and the eight rows span 720 pixels from GAME_FIELD_OFFSET_Y.
     */
    static final byte GAME_FIELD_CELL_H = 90;
    static final byte GAME_FIELD_CELL_W = 90;
    /**
     * createGameField sets this to the number of the last loading step it reached, and appends the
     * exception text if loading fails.
     */
    static String error = "";
    /**
     * Filled when a level completes: seconds used, points from leftover time, and points earned
     * during the level.
     */
    static int last_level_score = 0;
    static int last_level_time = 0;
    static int last_level_timebonus = 0;
    /**
     * Running score, static so it outlives a single field; initGameField loads it from
     * SimpleCanvas.g_points and level completion writes it back.
     */
    static int gamePoints = 0;
    Image Artefact_Level_Complete;
    Image LevelBackground;
    short ScoreFontH;
    short ScoreFontW;
    Image Star;
    int amuletClipHeightDelta;
    byte[][] artefactData;
    short hud_icons_h;
    short hud_icons_w;
    byte[] levelArtefactId;
    int[] levelBackgroundColor;
    byte[] levelBackgroundId;
    int[] levelCustomColor1;
    int[] levelCustomColor2;
    /**
     * One 64-byte layout per level in row order: the cell at row r and column c, both 1 to 8, is
     * byte (c - 1) + (r - 1) * 8. A first byte of -2 marks an entry that is not a board level;
     * initGameField hands such entries off, and the getShrine helpers count them.
     */
    byte[][] levelData;
    /**
     * Per-level amounts of amulet energy, on the same scale as poseidonEnergy, that checkMatch
     * adds for scoring runs of 3 or 4, of 5, and of 6 or more.
     */
    int[] levelSun4;
    int[] levelSun5;
    int[] levelSun6;
    /**
     * Level time in seconds; it is multiplied by 1000 wherever it becomes currentTime or
     * totalTime.
     */
    short[] levelTime;
    byte levels;
    byte levels_ispy;
    int mDrawFrame;
    Image[] mImageHighlight;
    Image[] mImagePause;
    Image[] m_Amulet;
    /**
     * Shot physics: the Calc positions and the velocities are 16.16 fixed point, ScreenX and
     * ScreenY are the whole pixels drawn, GroundX and GroundY are the target cell's top-left
     * corner, and Gravity is the increase in velocity per millisecond.
     */
    int m_EnergyGravityVx;
    int m_EnergyGravityVy;
    int m_EnergyScreenGroundX;
    int m_EnergyScreenGroundY;
    int m_EnergyScreenX;
    int m_EnergyScreenXCalc;
    int m_EnergyScreenY;
    int m_EnergyScreenYCalc;
    int m_EnergyVx;
    int m_EnergyVy;
    int m_GameFieldSelectionXCalcV;
    int m_GameFieldSelectionYCalcV;
    Image m_ScoreFont;
    GameFieldElement m_SwapElement;
    byte m_amuletoffset;
    short m_amulettime;
    /**
     * Size of each connected group found by calcMatch, indexed by the group ids stored in
     * m_bMatchPosMap; it is non-null only while calcMatch runs.
     */
    Vector matchCalcPos;
    /**
     * Cap on the garbage cells (code 9) that checkFallItems may spawn this level, and the number
     * spawned so far; initGameField resets the count and sets the cap from the cycle number.
     */
    byte maxTrash;
    int num_of_Hourglass;
    int points_offset;
    short time_offset;
    byte trashOnField;
    boolean using_lighting;
    int lastTouchX = -1;
    int lastTouchY = -1;
    int selectedContinue = 0;
    boolean hourglass = false;
    boolean drop_update = false;
    boolean update_data = false;
    boolean showEndScreen = false;
    /**
     * -1 when idle. checkMatch sets it to 10 when energy is gained and update counts it down once
     * per call; while it is 0 or more, draw shows the amulet logo overlay steadily instead of
     * blinking.
     */
    int poseidonChargeTime = -1;
    /**
     * Values from the previous update, compared so that the selection animation restarts when a
     * first cell is picked or the cursor moves.
     */
    int last_m_ElementIndex = 0;
    int last_m_GameFieldSelectionX = -1;
    int last_m_GameFieldSelectionY = -1;
    /**
     * Text ids for the level-complete screen, looked up by SimpleCanvas.g_location in draw;
     * entries of -1 sit at every fifth position.
     */
    int[] artefact_text_id = {51, 52, 53, -1, 54, 55, 56, 57, -1, 58, 59, 60, 61, -1, 62, 63, 64, 65, -1, 66, 67, 68, 69, -1, 70, 71, 72, 73, -1, 74, 75, 76, 77, -1, 78, 79, 80, 81, -1, 82, 83, 84, 85, -1, 86, 87, 88, 89, -1, 90, 91, 92, 93, -1, 94, 95, 96, 97};
    /**
     * True only during createGameField, and only when the player is not entering a new location.
     * initGameField then restores the board, artefact counts and times from the saved SimpleCanvas
     * state unless g_newGame is set; createGameField clears the flag again, so later rebuilds use
     * level data.
     */
    boolean creategamefield = false;
    final short HINT_TIMEOUT = 10000;
    final int FINAL_TIMEOUT = 60000;
    /**
     * Each flag is true once its hint has been shown. createGameField loads the eighteen flags
     * from SimpleCanvas.g_hints indexes 0 to 17 in this order, and initGameField writes them back
     * in the same order.
     */
    boolean amulet_hint = false;
    boolean amulet_chargehint = false;
    boolean match3_hint = false;
    boolean match3success_hint = false;
    boolean bomb_hint = false;
    boolean swap_hint = false;
    boolean hour_hint = false;
    boolean light_hint = false;
    boolean life_hint = false;
    boolean bomb_get_hint = false;
    boolean swap_get_hint = false;
    boolean hour_get_hint = false;
    boolean light_get_hint = false;
    boolean life_get_hint = false;
    boolean freeze_hint = false;
    boolean lock_hint = false;
    boolean freeze2x_hint = false;
    boolean lock2x_hint = false;
    /**
     * Set when a bonus is armed from the keyboard. While it is set, arrow keys move the cursor
     * instead of completing a two-cell move; it is cleared when the bomb, lighting, amulet or swap
     * takes effect.
     */
    boolean bonus_cursor = false;
    byte bonus_cursor_offset = 0;
    /**
     * HUD anchor points authored for a 1024x600 layout and rescaled in place by the first draw.
     * Indexes 0, 1, 3, 4 and 5 are the lighting, hourglass, bomb, swap and lives icons, 7 to 11
     * their counters in the same order, 2 the amulet, 6 the artefact icon and 12 the timer.
     * Keyboard bonus selection uses indexes 0 to 4 as cursor targets.
     */
    short[][] m_BonusOffset = {new short[]{70, 362}, new short[]{70, 270}, new short[]{905, 505}, new short[]{70, 550}, new short[]{70, 455}, new short[]{85, 51}, new short[]{100, 110}, new short[]{140, 360}, new short[]{140, 270}, new short[]{140, 550}, new short[]{140, 455}, new short[]{910, 365}, new short[]{910, 280}};
    /**
     * Scaling flags for the m_BonusOffset rows in draw: bit 32 keeps a point at the same distance
     * from the bottom edge, bit 16 scales y like x, and otherwise y scales with the screen height.
     * Every entry is 36, which has bit 32 set.
     */
    int[] m_BonusOffsetAnchor = {36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36, 36};
    boolean resize = false;
    boolean resize_timer_position = false;
    /**
     * Timer position, rescaled once by draw; the timer's drawn y comes from m_BonusOffset[12]
     * instead.
     */
    short TIME_X = 200;
    short TIME_Y = 542;
    /**
     * initGameField zeroes it, and each amulet shot lowers it by amuletClipHeightDelta, never
     * below 0.
     */
    int amuletClipHeight = 0;
    boolean init = false;
    final byte GAME_FIELD_STATE_GAMEINTRO = 0;
    final byte GAME_FIELD_STATE_LOCATIONINTRO = 1;
    final byte GAME_FIELD_STATE_LOCATIONMAP = 2;
    final byte GAME_FIELD_STATE_INIT = 3;
    final byte GAME_FIELD_STATE_GAME = 4;
    final byte GAME_FIELD_STATE_LEVEL_COMPLETE = 5;
    final byte GAME_FIELD_STATE_LEVEL_STATISTIC = 6;
    /**
     * Holds the GAME_FIELD_STATE_* values: 0 intro, 1 location intro, 2 map, 3 init, 4 play, 5
     * complete.
     */
    byte m_CurrentState = GAME_FIELD_STATE_GAMEINTRO;
    /**
     * draw paints nothing until initGameField sets this; the splash states and releaseGameField
     * clear it.
     */
    boolean redraw = false;
    final int MAX_HORIZONTAL_ELEMENTS = 8;
    final int MAX_VERTICAL_ELEMENTS = 8;
    final int FIELD_VERTICAL_ELEMENTS = 10;
    final int FIELD_HORIZONTAL_ELEMENTS = 10;
    final int GAME_FIELD_OFFSET_X = 280;
    /**
     * Centres the 720-pixel board vertically, e.g. (800 - 720) >> 1 = 40 on a screen 800 pixels
     * high. Field initialisers run in order, so the selection targets below already see this
     * value.
     */
    int GAME_FIELD_OFFSET_Y = (SimpleCanvas.AppHeight - 720) >> 1;
    /**
     * Number of frames in the animation of a selected or moving element; update loops
     * m_SelectAnimation through 0 to 35.
     */
    final byte GAME_FIELD_ELEMENT_FRAMES = 36;
    final short GAME_FIELD_ANIMATION_TIME = 5;
    final byte ELEMENT_WARP = 0;
    final byte ELEMENT_EMPTY = 1;
    final byte ELEMENT_BOMB = 3;
    final byte ELEMENT_TIME = 4;
    final byte ELEMENT_LIFE = 5;
    final byte ELEMENT_LIGHT = 6;
    final byte ELEMENT_WALL = 8;
    final byte ELEMENT_GARBAGE = 9;
    final byte ELEMENT_TYPE1 = 10;
    final byte ELEMENT_TYPE2 = 11;
    final byte ELEMENT_TYPE3 = 12;
    final byte ELEMENT_TYPE4 = 13;
    final byte ELEMENT_TYPE5 = 14;
    /**
     * m_FieldArtefactId picks the record in artefactData, and m_FieldArtefactIdOffset picks the
     * row of the shard image (the number of levels since the last -2 entry). Parts and
     * PartsCollect count the artefact parts placed and removed, and PartsView is the fill height
     * of the artefact icon in 16.16 pixels.
     */
    byte m_FieldArtefactId = 0;
    byte m_FieldArtefactIdOffset = 0;
    byte m_FieldArtefactParts = 0;
    byte m_FieldArtefactPartsCollect = 0;
    int m_FieldArtefactPartsView = 0;
    /**
     * Indexed [row][column] from 0 to 9, with the play area at 1 to 8.
     */
    byte[][] m_bField = new byte[10][10];
    /**
     * For each column, the row where artefact parts, bonuses and garbage are collected, or -1 for
     * a column without one; filled by initGameField.
     */
    byte[] m_FeildBottoms = new byte[10];
    GameFieldElement[][] m_bFieldElements = new GameFieldElement[10][10];
    /**
     * Cells to remove, set by checkMatch, bombs, shots and bottom collection. update consumes the
     * flags over several calls, first starting an element's dying animation and later emptying the
     * cell.
     */
    boolean[][] m_bMatchMap = new boolean[10][10];
    /**
     * Group id of each matched cell during calcMatch, or -1 for none.
     */
    byte[][] m_bMatchPosMap = new byte[10][10];
    /**
     * maxTrash = maxTrashOnField + addTrash * (g_cycle - 1), capped at absoluteMaxTrashOnField:
     * cycle 1 allows 3, cycle 3 allows 7, and cycle 6 would give 13, which is capped to 12.
     */
    byte maxTrashOnField = 3;
    byte addTrash = 2;
    byte absoluteMaxTrashOnField = 12;
    boolean m_matchmap_update = false;
    /**
     * Picked cells as x1, y1, x2, y2 (column, then row); m_ElementIndex counts the bytes filled,
     * so 2 means one cell is picked and 4 means two are.
     */
    byte[] m_MoveElement = new byte[4];
    /**
     * Swap stage driven by update: 1 starts both move animations, 2 waits for them, 3 checks the
     * result once the cells are exchanged, and 0 is idle.
     */
    byte m_ElementMoved = 0;
    /**
     * True while a swap that made no match is animated back, so that the return trip ends the move
     * instead of reversing it again.
     */
    boolean m_backMove = false;
    int m_ElementIndex = 0;
    boolean animation = false;
    boolean game_over = false;
    boolean light_line = false;
    /**
     * Per-row x position of the light sweep, 16.16 fixed point relative to the board's left edge.
     * Lower rows start further left, so the sweep runs diagonally.
     */
    int[] light_line_coord = new int[10];
    /**
     * Added to each row's position per millisecond: 62914 / 65536 is about 0.96 pixels per
     * millisecond.
     */
    int light_line_speed = 62914;
    int light_line_delay = 0;
    /**
     * Refill stages: update moves from NO_REFILL to DROP_REFILL when no moves remain, DROP_REFILL
     * drops every element and moves on to CREATE_REFILL, and CREATE_REFILL rebuilds the board once
     * the drop animation ends.
     */
    final byte NO_REFILL = 0;
    final byte DROP_REFILL = 1;
    final byte CREATE_REFILL = 2;
    byte refillstate = NO_REFILL;
    /**
     * Frame index 0 to 35 for selected or moving elements, derived from m_SelectedAnimationTime in
     * milliseconds.
     */
    byte m_SelectAnimation = 0;
    short m_SelectedAnimationTime = 0;
    /**
     * Hint outline state: Show draws it and Hide lets its trail collapse. ShowTime is how long it
     * has been shown and ShowIdleTime how long the player has been idle, both in milliseconds.
     */
    boolean m_SelectionShow = false;
    boolean m_SelectionHide = false;
    short m_SelectionShowTime = 0;
    short m_SelectionShowIdleTime = 0;
    /**
     * The outline trail as twenty x, y points, head first; draw shades them from bright to darker
     * green along the trail.
     */
    short[] m_SelectionCoordinates = new short[40];
    /**
     * Outline rectangle as left, top, right and bottom in pixels, enclosing both cells of the
     * hinted move.
     */
    short[] m_SelectionRect = new short[4];
    /**
     * Pixels the outline head still has to travel; update spends them in steps of 4 and keeps the
     * remainder.
     */
    short m_SelectionLen = 0;
    /**
     * Image slots: 1 bonus and state strip, 2 artefact shards, 3 lighting energy, 4 cell
     * backgrounds, 5 light sweep, 6 and 7 right and left HUD, 9 HUD bonus icons, 10 amulet shot,
     * 11 dying cell. Slots 0, 8 and 12 are only ever cleared.
     */
    Image[] m_GameFieldElemens = new Image[13];
    /**
     * Sprite sheets of the plain elements. createGameField replaces this array with one of twelve
     * slots and loads the first six, while draw indexes it by a type's position in ELEMENTS, 0 to
     * 4.
     */
    Image[] m_GameFieldElemens2 = new Image[5];
    /**
     * Per artefact part during the completion animation: 0 and 1 are x and y in 16.16, 2 and 3 the
     * target x and y in pixels, 4 and 5 the step added on the next update, and 6 and 7 the
     * velocity.
     */
    int[][] m_BuildArtefact = new int[5][8];
    final int buildRadius = 75;
    int buildDelay = 0;
    /**
     * Milliseconds on the completion screen before the parts start moving toward their targets.
     */
    int buildDelayMax = 1000;
    /**
     * Start positions in 16.16 fixed point for artefacts of 3, 4 and 5 parts, one x, y pair per
     * part; a row is chosen by the part count minus 3.
     */
    int[][] m_BuildPos = {new int[]{46858240, 24641536, 39485440, 28898236, 39485440, 20384836}, new int[]{38467465, 21165961, 45418615, 21165961, 45418615, 28117111, 38467465, 28117111}, new int[]{46858240, 24641536, 43461940, 29541136, 37966540, 27530611, 37966540, 21752461, 43461940, 19973686}};
    /**
     * A type's position in this array selects its sprite sheet in m_GameFieldElemens2, e.g. type
     * 12 uses sheet 2.
     */
    final byte[] ELEMENTS = {10, 11, 12, 13, 14};
    final byte ELEMENT_ANIMATION_SIZE = 12;
    /**
     * A code's position here selects its 90-pixel frame in the bonus strip: state codes 15 to 60
     * use frames 0 to 3, followed by the bonus codes 6, 3, 7, 4 and 5, garbage 9 and wall 8.
     */
    final byte[] BONUSES = {15, 30, 45, 60, 6, 3, 7, 4, 5, 9, 8};
    /**
     * Stagger between the elements falling in one column, stored in m_fallingDelay.
     */
    final byte GAME_FILED_ELEMENT_FALLING_DOWN_DELAY = 20;
    boolean showLost = false;
    boolean start_timer = false;
    boolean amulet_sound = false;
    /**
     * Starts at 1; checkMatch adds one per scoring run and resets it to 1 when a check scores
     * nothing.
     */
    byte gamePointsMultiplier = 1;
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
     * Queue of target cells, each packed as (row << 8) + column in a Short. Lighting and the
     * amulet fill it, and it is emptied one random shot at a time.
     */
    Vector lighing_elements = new Vector();
    boolean poseidon = false;
    /**
     * Amulet charge, where 65536 is full; checkMatch clamps it there, and the amulet can fire only
     * at full charge.
     */
    int poseidonEnergy = 65536;
    boolean poseidon_init = false;
    boolean energy_shot = false;
    /**
     * Cell of the current shot, packed as (row << 8) + column.
     */
    short energy_target = 0;
    Vector garbage_elements = new Vector();
    boolean timeup = false;
    /**
     * Milliseconds left, milliseconds granted in total, and the level's base time.
     */
    int currentTime = 0;
    int totalTime = 0;
    int startTime = 0;
    /**
     * Index into available_moves of the next hint to show; checkMatch resets it together with the
     * list.
     */
    byte currentAvailableMove = 0;
    /**
     * Possible moves found by checkMatch, each packed as described at addAvailableMove.
     */
    Vector available_moves = new Vector();
    /**
     * Floating score labels as three parallel vectors: the value, the position packed as (x << 16)
     * + y, and the milliseconds left out of POINTS_LIFE_TIME. Entries are added and removed
     * together so the indexes stay aligned.
     */
    Vector points = new Vector();
    Vector points_coords = new Vector();
    Vector points_time = new Vector();
    final short POINTS_LIFE_TIME = 2000;
    /**
     * Cursor area: 0 the bonus column, 1 the board, 2 the right-hand panel.
     */
    byte m_SelectionLevel = 1;
    /**
     * Bonus under the keyboard cursor: 0 lighting, 1 hourglass, 2 amulet, 3 bomb, 4 swap.
     */
    byte m_BonusSelected = 2;
    byte m_GameFieldSelectionX = 5;
    byte m_GameFieldSelectionY = 5;
    /**
     * Cursor target at a cell's centre in 16.16 pixels: column 5 gives (5 * 90 + 235) << 16, i.e.
     * 685, the cell's left edge 640 plus half a cell. The Calc pair is the cursor's current
     * position and starts on its target.
     */
    int m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 90 + 235 << 16;
    int m_GameFieldSelectionTargetYCalc = this.GAME_FIELD_OFFSET_Y - 45 + m_GameFieldSelectionY * 90 << 16;
    int m_GameFieldSelectionXCalc = this.m_GameFieldSelectionTargetXCalc;
    int m_GameFieldSelectionYCalc = this.m_GameFieldSelectionTargetYCalc;
    /**
     * MoveCursor is true while the cursor glides to its target. The input handlers clear it and
     * set it again with new targets to restart the glide, and they ignore FIRE and pause while it
     * is set.
     */
    boolean initMoveCursor = false;
    boolean MoveCursor = false;
    /**
     * Cells already visited in the current calcMatch flood fill.
     */
    boolean[][] calculatedMatches = new boolean[10][10];

    // Moves are packed as (x1 << 24) + (y1 << 16) + (x2 << 8) + y2.
    void addAvailableMove(byte elementType, byte excludeX, byte excludeY, byte x, byte y) {
        // The target (x, y) must hold a movable piece: a code of 2 or more that is neither wall
        // nor garbage and carries no lock or freeze state. Callers pass the cell just beyond a
        // pair of elementType, so swapping an adjacent elementType into it completes a line of
        // three; the exclude values stop the pair's own cell from counting as that neighbour.
        if (this.m_bField[y][x] >= 2 && this.m_bFieldElements[y][x].m_state <= 0 && this.m_bField[y][x] != 9 && this.m_bField[y][x] != 8) {
            // Left neighbour, packed with the left cell first; the contains check skips a move
            // already listed. Example: target (4, 6) with a match at (3, 6) packs (3 << 24) + (6
            // << 16) + (4 << 8) + 6.
            if (x > 0 && x - 1 != excludeX && this.m_bField[y][x - 1] == elementType && this.m_bFieldElements[y][x - 1].m_state == 0 && this.m_bField[y][x - 1] != 9 && this.m_bField[y][x - 1] != 8 && !this.available_moves.contains(new Integer((x - 1 << 24) + (y << 16) + (x << 8) + y))) {
                this.available_moves.addElement(new Integer((x - 1 << 24) + (y << 16) + (x << 8) + y));
            }
            // Right neighbour, packed target first, since the target has the lower column; every
            // packed move lists the upper or left cell first.
            if (x < 8 && x + 1 != excludeX && this.m_bField[y][x + 1] == elementType && this.m_bFieldElements[y][x + 1].m_state == 0 && this.m_bField[y][x + 1] != 9 && this.m_bField[y][x + 1] != 8 && !this.available_moves.contains(new Integer((x << 24) + (y << 16) + (x + 1 << 8) + y))) {
                this.available_moves.addElement(new Integer((x << 24) + (y << 16) + (x + 1 << 8) + y));
            }
            // Upper neighbour, packed with the upper cell first.
            if (y > 0 && y - 1 != excludeY && this.m_bField[y - 1][x] == elementType && this.m_bFieldElements[y - 1][x].m_state == 0 && this.m_bField[y - 1][x] != 9 && this.m_bField[y - 1][x] != 8 && !this.available_moves.contains(new Integer((x << 24) + (y - 1 << 16) + (x << 8) + y))) {
                this.available_moves.addElement(new Integer((x << 24) + (y - 1 << 16) + (x << 8) + y));
            }
            // Lower neighbour; x < 8 and y < 8 keep neighbours inside the play area.
            if (y < 8 && y + 1 != excludeY && this.m_bField[y + 1][x] == elementType && this.m_bFieldElements[y + 1][x].m_state == 0 && this.m_bField[y + 1][x] != 9 && this.m_bField[y + 1][x] != 8 && !this.available_moves.contains(new Integer((x << 24) + (y << 16) + (x << 8) + (y + 1)))) {
                this.available_moves.addElement(new Integer((x << 24) + (y << 16) + (x << 8) + (y + 1)));
            }
        }
    }

    /**
     * Finds connected groups of same-type cells among those flagged in m_bMatchMap and marks every
     * element of a group larger than three with gotoPoseidon, for instance an L of five cells
     * joined from two runs of three. It runs only when checkMatch awards points.
     */
    void calcMatch() {
        this.matchCalcPos = new Vector();
        // -1 means no group yet; the group ids written later index matchCalcPos.
        for (int p = 0; p < 10; p++) {
            for (int q = 0; q < 10; q++) {
                this.m_bMatchPosMap[p][q] = -1;
            }
        }
        for (int p2 = 0; p2 < 10; p2++) {
            for (int q2 = 0; q2 < 10; q2++) {
                // The visited map is cleared before each start cell, so a cell already in a group
                // is reached again but joins its stored group instead of starting a new one.
                for (int e = 0; e < 10; e++) {
                    for (int f = 0; f < 10; f++) {
                        this.calculatedMatches[e][f] = false;
                    }
                }
                // Starting with group -1 lets the recursive call open a group only if the start
                // cell is itself flagged.
                calcMatch(p2, q2, -1, -1, -1, this.m_bFieldElements[p2][q2].m_type);
            }
        }
        for (int p3 = 0; p3 < 10; p3++) {
            for (int q3 = 0; q3 < 10; q3++) {
                // Only elements without a lock or freeze state are sent off; groups of exactly
                // three stay.
                if (this.m_bMatchPosMap[p3][q3] >= 0 && ((Integer) this.matchCalcPos.elementAt(this.m_bMatchPosMap[p3][q3])).intValue() > 3 && this.m_bFieldElements[p3][q3].m_state == 0) {
                    this.m_bFieldElements[p3][q3].gotoPoseidon = true;
                }
            }
        }
        // Dropped so the vector exists only during the calculation.
        this.matchCalcPos = null;
    }

    void calcMatch(int sx, int sy, int px, int py, int group_id, int element_type) {
        // Continues only into an unvisited, flagged cell of the same type; the first index is the
        // row. Unflagged cells end the walk, so a group never extends beyond matched cells.
        if (element_type == this.m_bFieldElements[sx][sy].m_type && this.m_bMatchMap[sx][sy] && !this.calculatedMatches[sx][sy]) {
            this.calculatedMatches[sx][sy] = true;
            // A cell that already has a group passes that id on, so a later start cell joins the
            // earlier group instead of counting its cells twice.
            if (this.m_bMatchPosMap[sx][sy] >= 0) {
                group_id = this.m_bMatchPosMap[sx][sy];
            } else {
                if (group_id < 0) {
                    // A new group starts at size 0, and the cell is counted just below.
                    this.matchCalcPos.addElement(new Integer(0));
                    group_id = this.matchCalcPos.size() - 1;
                }
                this.m_bMatchPosMap[sx][sy] = (byte) group_id;
                this.matchCalcPos.setElementAt(new Integer(((Integer) this.matchCalcPos.elementAt(group_id)).intValue() + 1), group_id);
            }
            if (group_id >= 0) {
                // Each neighbour is visited only when both of its indexes lie within the 10x10
                // map.
                if (sx - 1 < this.m_bMatchPosMap.length && sy < this.m_bMatchPosMap[sx].length && sx - 1 >= 0 && sy >= 0) {
                    calcMatch(sx - 1, sy, sx, sy, group_id, element_type);
                }
                if (sx < this.m_bMatchPosMap.length && sy - 1 < this.m_bMatchPosMap[sx].length && sx >= 0 && sy - 1 >= 0) {
                    calcMatch(sx, sy - 1, sx, sy, group_id, element_type);
                }
                if (sx + 1 < this.m_bMatchPosMap.length && sy < this.m_bMatchPosMap[sx].length && sx + 1 >= 0 && sy >= 0) {
                    calcMatch(sx + 1, sy, sx, sy, group_id, element_type);
                }
                if (sx < this.m_bMatchPosMap.length && sy + 1 < this.m_bMatchPosMap[sx].length && sx >= 0 && sy + 1 >= 0) {
                    calcMatch(sx, sy + 1, sx, sy, group_id, element_type);
                }
            }
        }
    }

    /**
     * Applies gravity column by column and returns true if any element moved or was created. For
     * each column 1 to 8 it scans rows 9 up to 1, queues empty cells (code 1) in row, and moves
     * each element it meets into the oldest queued hole, which then queues the cell the element
     * left. h counts the holes queued and b the next hole to fill, so h - b holes remain open.
     */
    boolean checkFallItems() {
        boolean moved = false;
        for (int i = 1; i < 9; i++) {
            byte[] row = new byte[8];
            byte h = 0;
            int b = 0;
            short row_delay = 0;
            for (int j = 9; j > 0; j--) {
                // Example: empty row 8, type 12 at row 7, type 11 at row 6. Row 8 is queued; the
                // 12 falls into 8 and queues 7; the 11 falls into 7 and queues 6; after the scan
                // one new element is made for row 6, starting one row higher at 5.
                if (this.m_bField[j][i] == 1) {
                    row[h] = (byte) j;
                    h++;
                }
                // Only cells coded above 1 move, and a 0 or -1 cell in between does not stop an
                // element above it from filling a hole below it.
                if (this.m_bField[j][i] > 1 && h - b > 0) {
                    if (this.m_bFieldElements[j][i].m_state >= 45) {
                        // frozen elements block the column: the empty cells above stay empty
                        for (; b < h; b++) {
                            byte hole = row[b];
                            this.m_bFieldElements[hole][i] = null;
                            this.m_bFieldElements[hole][i] = new GameFieldElement();
                            this.m_bField[hole][i] = 1;
                            this.m_bFieldElements[hole][i].setElement(this.m_bField[hole][i], i, hole, (byte) 0);
                        }
                        // Resetting both counters starts a new queue above the frozen element.
                        h = 0;
                        b = 0;
                    } else {
                        byte hole = row[b];
                        // The element keeps its own column from m_fieldX. Its old slot is now
                        // queued as a hole and is overwritten later in this scan; m_bField is not
                        // changed here, since update copies the type once the element reports
                        // m_falldown.
                        int bx = this.m_bFieldElements[j][i].m_fieldX;
                        this.m_bFieldElements[hole][bx] = null;
                        this.m_bFieldElements[hole][bx] = this.m_bFieldElements[j][i];
                        this.m_bFieldElements[hole][bx].fall(row[b] - this.m_bFieldElements[j][i].m_fieldY);
                        // Each further element in the column starts 20 later than the one below
                        // it, so the column falls from the bottom up.
                        this.m_bFieldElements[hole][bx].m_fallingDelay = row_delay;
                        row[h] = (byte) j;
                        h++;
                        moved = true;
                        row_delay += GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;
                        b = (byte) (b + 1);
                    }
                }
            }
            // Holes still open are filled from above: each new element is placed fallDistance rows
            // above its hole and falls that many rows. The delays count down from row_delay plus
            // fallDistance steps, so the lowest new element starts last.
            if (h - b > 0) {
                int fallDistance = h - b;
                short row_delay2 = (short) (row_delay + fallDistance * GAME_FILED_ELEMENT_FALLING_DOWN_DELAY);
                int k = 0;
                for (; b < h; b++) {
                    byte hole = row[b];
                    this.m_bFieldElements[hole][i] = null;
                    this.m_bFieldElements[hole][i] = new GameFieldElement();
                    // A new cell becomes garbage when rnd(50) returns 0 while fewer than maxTrash
                    // garbage cells have been spawned this level, and is a plain type from rnd(5)
                    // + 10 otherwise. maxTrash is 0 on cycle 0, so no garbage appears then.
                    if (this.maxTrash > this.trashOnField && SimpleCanvas.rnd(50) == 0) {
                        this.m_bFieldElements[hole][i].setElement((byte) 9, i, hole - fallDistance, (byte) 0);
                        this.trashOnField++;
                    } else {
                        this.m_bFieldElements[hole][i].setElement((byte) (SimpleCanvas.rnd(5) + 10), i, hole - fallDistance, (byte) 0);
                    }
                    this.m_bFieldElements[hole][i].fall(fallDistance);
                    this.m_bFieldElements[hole][i].m_fallingDelay = row_delay2;
                    row_delay2 -= GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;
                    k++;
                }
                moved = true;
            }
        }
        return moved;
    }

    /**
     * Rebuilds m_bMatchMap and the list of hint moves from m_bField and returns whether any line
     * of three or more exists. With get_points it also scores the runs, charges the amulet, marks
     * groups through calcMatch and plays a sound; without it the score labels are cleared and
     * nothing is scored.
     */
    boolean checkMatch(boolean get_points) {
        this.currentAvailableMove = (byte) 0;
        this.available_moves.removeAllElements();
        for (int y = 1; y < 9; y++) {
            for (int x = 1; x < 9; x++) {
                this.m_bMatchMap[y][x] = false;
            }
        }
        // row_match[n] counts finished runs of length n. row_xp[c] counts how many cells of column
        // c so far are the middle of a vertical three, and row_yy does the same for the current
        // row; a run of n cells has n - 2 such middles.
        byte[] row_match = new byte[9];
        byte[] row_xp = new byte[8];
        boolean match = false;
        byte row_yx = 0;
        for (int y2 = 1; y2 < 9; y2++) {
            int row_yy = 0;
            for (int x2 = 1; x2 < 9; x2++) {
                byte et = this.m_bField[y2][x2];
                // Only plain types 10 to 14 form or extend lines, and a run is closed only at a
                // plain cell, since the counters are flushed in the else branches below.
                if (et >= 10) {
                    // Middle of a vertical three: all three cells are flagged and the column's run
                    // grows.
                    if (this.m_bField[y2 - 1][x2] == et && this.m_bField[y2 + 1][x2] == et) {
                        this.m_bMatchMap[y2][x2] = true;
                        this.m_bMatchMap[y2 - 1][x2] = true;
                        this.m_bMatchMap[y2 + 1][x2] = true;
                        row_xp[x2 - 1]++;
                        row_yx = row_xp[x2 - 1];
                        match = true;
                    } else {
                        // Two in a column: the cell beyond the pair is offered to addAvailableMove
                        // as a target.
                        if (y2 < 8 && this.m_bField[y2 - 1][x2] == et) {
                            addAvailableMove(et, (byte) x2, (byte) y2, (byte) x2, (byte) (y2 + 1));
                        }
                        if (y2 > 0 && this.m_bField[y2 + 1][x2] == et) {
                            addAvailableMove(et, (byte) x2, (byte) y2, (byte) x2, (byte) (y2 - 1));
                        }
                        // Gap pattern: the same plain type above and below a cell without state,
                        // so a matching piece beside that cell could be swapped in to finish the
                        // column.
                        if (y2 > 0 && y2 < 8 && this.m_bField[y2 - 1][x2] == this.m_bField[y2 + 1][x2] && this.m_bField[y2 + 1][x2] >= 10 && this.m_bFieldElements[y2][x2].m_state == 0) {
                            byte pairType = this.m_bField[y2 + 1][x2];
                            if (x2 > 0 && this.m_bField[y2][x2 - 1] == pairType && this.m_bFieldElements[y2][x2 - 1].m_state == 0 && !this.available_moves.contains(new Integer((x2 - 1 << 24) + (y2 << 16) + (x2 << 8) + y2))) {
                                this.available_moves.addElement(new Integer((x2 - 1 << 24) + (y2 << 16) + (x2 << 8) + y2));
                            }
                            if (x2 < 8 && this.m_bField[y2][x2 + 1] == pairType && this.m_bFieldElements[y2][x2 + 1].m_state == 0 && !this.available_moves.contains(new Integer((x2 << 24) + (y2 << 16) + (x2 + 1 << 8) + y2))) {
                                this.available_moves.addElement(new Integer((x2 << 24) + (y2 << 16) + (x2 + 1 << 8) + y2));
                            }
                        }
                        // The vertical run in this column just ended. A run of n = row_xp + 2
                        // cells scores n * (5n - 10): 15 for three, 40 for four and 75 for five.
                        // The label goes at the column's left edge, n * 45 pixels above the cell
                        // that ended the run.
                        if (row_xp[x2 - 1] > 0) {
                            int row_score_y = this.GAME_FIELD_OFFSET_Y + y2 * 90 - (row_xp[x2 - 1] + 2) * 90 / 2;
                            this.points.addElement(new Integer((row_xp[x2 - 1] + 2) * ((row_xp[x2 - 1] + 2) * 5 - 10)));
                            // Position packed as (x << 16) + y, for draw to unpack.
                            this.points_coords.addElement(new Integer(row_score_y + (x2 * 90 + 280 - 90 << 16)));
                            this.points_time.addElement(new Integer(POINTS_LIFE_TIME));
                        }
                        // row_match[2] also grows for every cell that ends no run, but scoring
                        // reads only lengths 3 and up.
                        row_match[row_xp[x2 - 1] + 2]++;
                        row_xp[x2 - 1] = 0;
                    }
                    // The horizontal check mirrors the vertical one; row_yy is reset for each row,
                    // so a horizontal run never continues onto the next row.
                    if (this.m_bField[y2][x2 - 1] == et && this.m_bField[y2][x2 + 1] == et) {
                        this.m_bMatchMap[y2][x2] = true;
                        this.m_bMatchMap[y2][x2 - 1] = true;
                        this.m_bMatchMap[y2][x2 + 1] = true;
                        match = true;
                        row_yy++;
                    } else {
                        if (x2 < 8 && this.m_bField[y2][x2 - 1] == et) {
                            addAvailableMove(et, (byte) x2, (byte) y2, (byte) (x2 + 1), (byte) y2);
                        }
                        if (x2 > 0 && this.m_bField[y2][x2 + 1] == et) {
                            addAvailableMove(et, (byte) x2, (byte) y2, (byte) (x2 - 1), (byte) y2);
                        }
                        if (x2 > 0 && x2 < 8 && this.m_bField[y2][x2 - 1] == this.m_bField[y2][x2 + 1] && this.m_bField[y2][x2 + 1] >= 10 && this.m_bFieldElements[y2][x2].m_state == 0) {
                            byte pairType = this.m_bField[y2][x2 + 1];
                            if (y2 > 0 && this.m_bField[y2 - 1][x2] == pairType && this.m_bFieldElements[y2 - 1][x2].m_state == 0 && !this.available_moves.contains(new Integer((x2 << 24) + (y2 - 1 << 16) + (x2 << 8) + y2))) {
                                this.available_moves.addElement(new Integer((x2 << 24) + (y2 - 1 << 16) + (x2 << 8) + y2));
                            }
                            if (y2 < 8 && this.m_bField[y2 + 1][x2] == pairType && this.m_bFieldElements[y2 + 1][x2].m_state == 0 && !this.available_moves.contains(new Integer((x2 << 24) + (y2 << 16) + (x2 << 8) + (y2 + 1)))) {
                                this.available_moves.addElement(new Integer((x2 << 24) + (y2 << 16) + (x2 << 8) + (y2 + 1)));
                            }
                        }
                        // Horizontal label, placed at the middle height of the row.
                        if (row_yy > 0) {
                            int row_score_y2 = this.GAME_FIELD_OFFSET_Y + y2 * 90 - 45;
                            int row_score_x = x2 * 90 + 280 - (row_yy + 2) * 90 / 2;
                            this.points.addElement(new Integer((row_yy + 2) * ((row_yy + 2) * 5 - 10)));
                            this.points_coords.addElement(new Integer(row_score_y2 + (row_score_x << 16)));
                            this.points_time.addElement(new Integer(POINTS_LIFE_TIME));
                        }
                        row_match[row_yy + 2]++;
                        row_yy = 0;
                    }
                }
            }
        }
        // Without points, or without a match, the multiplier returns to 1; the floating labels are
        // dropped only in the first case.
        if (!get_points || !match) {
            if (!get_points) {
                this.points.removeAllElements();
                this.points_coords.removeAllElements();
                this.points_time.removeAllElements();
            }
            this.gamePointsMultiplier = (byte) 1;
        } else {
            calcMatch();
            boolean poseidon_boost = false;
            // runScore sums all runs of one length, e.g. two runs of three give 30. Energy is
            // added only when runScore exceeds 15, so a single run of three never charges the
            // amulet but two of them in one check do. Lengths 3 and 4 both use levelSun4, 5 uses
            // levelSun5, and 6 or 7 use levelSun6.
            for (int i2 = 3; i2 < 8; i2++) {
                int runScore = (i2 * 5 - 10) * i2 * row_match[i2];
                System.out.println(i2);
                gamePoints += runScore;
                this.gamePointsMultiplier += row_match[i2];
                System.out.println(runScore);
                if (runScore > 15) {
                    if (i2 == 3) {
                        this.poseidonEnergy += this.levelSun4[SimpleCanvas.g_location] * row_match[i2];
                        poseidon_boost = true;
                    } else if (i2 == 4) {
                        this.poseidonEnergy += this.levelSun4[SimpleCanvas.g_location] * row_match[i2];
                        poseidon_boost = true;
                    } else if (i2 == 5) {
                        this.poseidonEnergy += this.levelSun5[SimpleCanvas.g_location] * row_match[i2];
                        poseidon_boost = true;
                    } else {
                        this.poseidonEnergy += this.levelSun6[SimpleCanvas.g_location] * row_match[i2];
                        poseidon_boost = true;
                    }
                }
            }
            if (poseidon_boost) {
                this.poseidonChargeTime = 10;
            }
            // Sound 7 plays for a charge that leaves the amulet short of full, or after the full
            // sound has already played; sound 0 plays once when it first fills; sound 5 plays for
            // a match that charged nothing.
            if ((poseidon_boost && this.poseidonEnergy < 65536) || (poseidon_boost && this.poseidonEnergy >= 65536 && this.amulet_sound)) {
                SimpleCanvas.playSfx(7);
            } else if (poseidon_boost && this.poseidonEnergy >= 65536 && !this.amulet_sound) {
                SimpleCanvas.playSfx(0);
                this.amulet_sound = true;
            } else {
                SimpleCanvas.playSfx(5);
            }
        }
        // Clamp, so the amulet never holds more than one full charge.
        if (this.poseidonEnergy > 65536) {
            this.poseidonEnergy = 65536;
        }
        // Clearing the request flag stops update from checking again until a swap or a fall sets
        // it.
        this.m_matchmap_update = false;
        return match;
    }

    /**
     * Loads every image and table a level needs, then builds the first board.
     * SimpleCanvas.newLocation and g_newGame must describe how play was entered; an exception is
     * reported and ends loading at the step it reached.
     */
    void createGameField() {
        try {
            // Flying elements aim 45 pixels up and left of the amulet and artefact icon points,
            // the top-left corner of a 90-pixel sprite centred there.
            GameFieldElement.poseidonXY[0] = this.m_BonusOffset[2][0] - 45;
            GameFieldElement.poseidonXY[1] = this.m_BonusOffset[2][1] - 45;
            GameFieldElement.artefactXY[0] = this.m_BonusOffset[6][0] - 45;
            GameFieldElement.artefactXY[1] = this.m_BonusOffset[6][1] - 45;
            this.showEndScreen = false;
            error = "1";
            // Restoring saved state is allowed only when not entering a new location; the flag is
            // cleared again at the end of this method.
            this.creategamefield = !SimpleCanvas.newLocation;
            SimpleCanvas.newLocation = false;
            error = "2";
            GameFieldElement.setGameField(GAME_FIELD_OFFSET_X, this.GAME_FIELD_OFFSET_Y, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
            SimpleCanvas.loadingUpdate();
            error = "3";
            error = "4";
            this.m_GameFieldElemens[1] = Image.createImage("/bonus.png");
            SimpleCanvas.loadingUpdate();
            error = "5";
            this.m_GameFieldElemens[3] = Image.createImage("/energy.png");
            SimpleCanvas.loadingUpdate();
            error = "6";
            this.m_GameFieldElemens[10] = Image.createImage("/bullet.png");
            SimpleCanvas.loadingUpdate();
            error = "7";
            this.m_GameFieldElemens[11] = Image.createImage("/chips_die.png");
            SimpleCanvas.loadingUpdate();
            error = "8";
            // The array gets twelve slots, and the loop below fills only the first six.
            String[] chipNames = {"/chips_aquarius.png", "/chips_aries.png", "/chips_cancer.png", "/chips_capricorn.png", "/chips_gemini.png", "/chips_leo.png", "/chips_libra.png", "/chips_pisces.png", "/chips_sagittarius.png", "/chips_scorpio.png", "/chips_taurus.png", "/chips_virgo.png"};
            this.m_GameFieldElemens2 = new Image[chipNames.length];
            for (int i = 0; i < 6; i++) {
                this.m_GameFieldElemens2[i] = Image.createImage(chipNames[i]);
                SimpleCanvas.loadingUpdate();
                error = "" + (i + 8);
            }
            SimpleCanvas.loadingUpdate();
            this.mImageHighlight = new Image[4];
            for (int i = 0; i < this.mImageHighlight.length; i++) {
                this.mImageHighlight[i] = Image.createImage("/hud_highlight" + (i + 1) + ".png");
            }
            this.mImagePause = new Image[1];
            for (int i2 = 0; i2 < this.mImagePause.length; i2++) {
                this.mImagePause[i2] = Image.createImage("/hud_pause" + (i2 + 1) + ".png");
            }
            this.m_GameFieldElemens[4] = Image.createImage("/chips_back.png");
            SimpleCanvas.loadingUpdate();
            this.m_GameFieldElemens[5] = Image.createImage("/chips_light.png");
            SimpleCanvas.loadingUpdate();
            this.m_GameFieldElemens[6] = Image.createImage("/HUD_right.png");
            SimpleCanvas.loadingUpdate();
            this.m_GameFieldElemens[7] = Image.createImage("/HUD_left.png");
            SimpleCanvas.loadingUpdate();
            this.m_GameFieldElemens[9] = Image.createImage("/hud_bonus.png");
            SimpleCanvas.loadingUpdate();
            // hud_bonus.png is read as a strip of five equal icons, each a fifth of the image width.
            // Draw picks icon k at x = k * hud_icons_w.
            this.hud_icons_w = (short) (this.m_GameFieldElemens[9].getWidth() / 5);
            this.hud_icons_h = (short) this.m_GameFieldElemens[9].getHeight();
            this.m_ScoreFont = Image.createImage("/score_font.png");
            // score_font.png is a strip of 13 glyphs: the digits 0 to 9, then glyph 10, drawn
            // between minutes and seconds, and glyph 11, drawScore's lead glyph.
            this.ScoreFontW = (short) (this.m_ScoreFont.getWidth() / 13);
            this.ScoreFontH = (short) this.m_ScoreFont.getHeight();
            SimpleCanvas.loadingUpdate();
            String[] amuletNames = {"/zodiacwheel_logo_overlay.png", "/zodiacwheel_overlay1.png", "/zodiacwheel_overlay2.png", "/zodiacwheel_overlay3.png", "/zodiacwheel_overlay4.png", "/zodiacwheel_overlay5.png", "/zodiacwheel_overlay6.png"};
            this.m_Amulet = new Image[amuletNames.length];
            for (int i3 = 0; i3 < amuletNames.length; i3++) {
                this.m_Amulet[i3] = Image.createImage(amuletNames[i3]);
            }
            this.poseidonChargeTime = -1;
            SimpleCanvas.loadingUpdate();
            SimpleCanvas.loadingUpdate();
            // levels.bin holds a level count and a second count byte, then per level one artefact
            // id byte, 64 layout bytes, a short time in seconds, three ints of amulet energy, a
            // background id byte and three colour ints, all read big-endian by DataInputStream.
            DataInputStream inputStream = new DataInputStream(ResourceManager.getStream("/levels.bin"));
            this.levels = inputStream.readByte();
            this.levels_ispy = inputStream.readByte();
            this.levelArtefactId = new byte[this.levels];
            this.levelData = new byte[this.levels][64];
            this.levelTime = new short[this.levels];
            this.levelSun4 = new int[this.levels];
            this.levelSun5 = new int[this.levels];
            this.levelSun6 = new int[this.levels];
            this.levelBackgroundId = new byte[this.levels];
            this.levelBackgroundColor = new int[this.levels];
            this.levelCustomColor1 = new int[this.levels];
            this.levelCustomColor2 = new int[this.levels];
            SimpleCanvas.loadingUpdate();
            for (int i4 = 0; i4 < this.levels; i4++) {
                this.levelArtefactId[i4] = inputStream.readByte();
                inputStream.read(this.levelData[i4]);
                this.levelTime[i4] = inputStream.readShort();
                this.levelSun4[i4] = inputStream.readInt();
                this.levelSun5[i4] = inputStream.readInt();
                this.levelSun6[i4] = inputStream.readInt();
                this.levelBackgroundId[i4] = inputStream.readByte();
                this.levelBackgroundColor[i4] = inputStream.readInt();
                this.levelCustomColor1[i4] = inputStream.readInt();
                this.levelCustomColor2[i4] = inputStream.readInt();
            }
            SimpleCanvas.loadingUpdate();
            this.m_GameFieldElemens[2] = null;
            this.Artefact_Level_Complete = null;
            this.LevelBackground = null;
            SimpleCanvas.loadingUpdate();
            // The hint flags must be loaded before initGameField, which copies them back into
            // g_hints.
            this.amulet_hint = SimpleCanvas.g_hints[0];
            this.amulet_chargehint = SimpleCanvas.g_hints[1];
            this.match3_hint = SimpleCanvas.g_hints[2];
            this.match3success_hint = SimpleCanvas.g_hints[3];
            this.bomb_hint = SimpleCanvas.g_hints[4];
            this.swap_hint = SimpleCanvas.g_hints[5];
            this.hour_hint = SimpleCanvas.g_hints[6];
            this.light_hint = SimpleCanvas.g_hints[7];
            this.life_hint = SimpleCanvas.g_hints[8];
            this.bomb_get_hint = SimpleCanvas.g_hints[9];
            this.swap_get_hint = SimpleCanvas.g_hints[10];
            this.hour_get_hint = SimpleCanvas.g_hints[11];
            this.light_get_hint = SimpleCanvas.g_hints[12];
            this.life_get_hint = SimpleCanvas.g_hints[13];
            this.freeze_hint = SimpleCanvas.g_hints[14];
            this.lock_hint = SimpleCanvas.g_hints[15];
            this.freeze2x_hint = SimpleCanvas.g_hints[16];
            this.lock2x_hint = SimpleCanvas.g_hints[17];
            initGameField();
            SimpleCanvas.loadingUpdate();
            // Row i's sweep starts i cells left of the board, with a random jitter of up to half a
            // cell, in 16.16 pixels.
            for (int i5 = 1; i5 < 9; i5++) {
                this.light_line_coord[i5] = (-((i5 * 90) << 16)) + ((SimpleCanvas.rnd(90) - 45) << 16);
            }
            inputStream.close();
            // 47 records of 13 bytes. The completion code reads byte 0 as the part size, byte 2 as
            // the part count and, from byte 3, one x, y offset pair per part, which leaves room
            // for five pairs.
            DataInputStream artefactStream = new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));
            this.artefactData = new byte[47][13];
            for (int i6 = 0; i6 < this.artefactData.length; i6++) {
                for (int j = 0; j < this.artefactData[i6].length; j++) {
                    this.artefactData[i6][j] = artefactStream.readByte();
                }
            }
            artefactStream.close();
            // Loading is done: the next rebuild uses level data rather than saved state, and
            // update_data makes releaseGameField pass true to SimpleCanvas.updateData.
            SimpleCanvas.g_newGame = false;
            this.creategamefield = false;
            this.update_data = true;
        } catch (Exception e) {
            ErrorReporter.report(e);
            error += e.toString();
        }
    }

    /**
     * Paints one frame from the current state: the board, effects and HUD while playing, or the
     * artefact screen after a level. The first call also rescales m_BonusOffset in place, and the
     * one-frame hourglass highlight is cleared once it has been drawn.
     */
    void draw(Graphics g) {
        this.mDrawFrame++;
        if (!this.resize) {
            for (int i = 0; i < this.m_BonusOffset.length; i++) {
                // Scales a layout x from 1024 to 1280 pixels. With bit 32, y is scaled the same
                // way and then measured from the bottom: the 600-line layout becomes 750 lines, so
                // y = 362 ends at AppHeight - 750 + 452, e.g. 502 on an 800-pixel screen.
                this.m_BonusOffset[i][0] = (short) (this.m_BonusOffset[i][0] * 1280 / 1024);
                if ((this.m_BonusOffsetAnchor[i] & 32) != 0) {
                    this.m_BonusOffset[i][1] = (short) (this.m_BonusOffset[i][1] * 1280 / 1024);
                    int scaledHeight = 600 * 1280 / 1024;
                    this.m_BonusOffset[i][1] = (short) (SimpleCanvas.AppHeight - scaledHeight + this.m_BonusOffset[i][1]);
                } else if ((this.m_BonusOffsetAnchor[i] & 16) != 0) {
                    this.m_BonusOffset[i][1] = (short) (this.m_BonusOffset[i][1] * 1280 / 1024);
                } else {
                    this.m_BonusOffset[i][1] = (short) (this.m_BonusOffset[i][1] * SimpleCanvas.AppHeight / 600);
                }
            }
            // Scaling happens once; a second pass would scale the points again.
            this.resize = true;
        }
        if (this.redraw) {
            if (this.m_CurrentState == GAME_FIELD_STATE_GAME) {
                g.setColor(0);
                g.drawImage(this.LevelBackground, 0, 0, 0);
                // Clips to the 720x720 board, so elements falling in from above stay hidden until
                // they enter it.
                g.setClip(280, this.GAME_FIELD_OFFSET_Y, 720, 720);
                int p = 0;
                // While the light sweep runs, each cell's background and piece are drawn together,
                // row by row, so the sweep can be laid over plain and empty cells; otherwise
                // backgrounds and pieces are drawn in two passes.
                if (this.light_line) {
                    for (int i2 = 8; i2 > 0; i2--) {
                        for (int j2 = 1; j2 < 9; j2++) {
                            // p alternates for each cell and again after each line of eight, so
                            // neighbouring lines start on opposite shades and the backgrounds form
                            // a checkerboard.
                            if (p == 0) {
                                p = 1;
                            } else {
                                p = 0;
                            }
                            int rx = this.m_bFieldElements[i2][j2].m_ScreenX;
                            int ry = this.m_bFieldElements[i2][j2].m_ScreenY;
                            byte b_type = this.m_bFieldElements[i2][j2].m_type;
                            byte b_state = this.m_bFieldElements[i2][j2].m_state;
                            if (b_type >= 10) {
                                int et_id = getElementIndexFromArray(this.ELEMENTS, b_type);
                                // A picked or moving cell plays the selection animation. Frames
                                // sit 12 across and 3 down, so frame 14 is column 2 of row 1.
                                if ((i2 == this.m_MoveElement[1] && this.m_MoveElement[0] == j2) || (i2 == this.m_MoveElement[3] && this.m_MoveElement[2] == j2)) {
                                    byte et_anim = 0;
                                    if (this.m_ElementIndex == 2) {
                                        et_anim = this.m_SelectAnimation;
                                    }
                                    if (this.m_bFieldElements[i2][j2].m_move) {
                                        et_anim = this.m_SelectAnimation;
                                    }
                                    byte frame_x = (byte) (et_anim % ELEMENT_ANIMATION_SIZE);
                                    byte frame_y = (byte) (et_anim / ELEMENT_ANIMATION_SIZE);
                                    g.drawRegion(this.m_GameFieldElemens[4], p * 90, 0, 90, 90, 0, ((j2 - 1) * 90) + 280, ((i2 - 1) * 90) + this.GAME_FIELD_OFFSET_Y, 20);
                                    g.drawRegion(this.m_GameFieldElemens2[et_id], frame_x * 90, frame_y * 90, 90, 90, 0, rx, ry, 20);
                                } else if (this.m_bFieldElements[i2][j2].m_die && !this.m_bFieldElements[i2][j2].m_dead) {
                                    // Dying cells use the dying strip, with two frames per step
                                    // for the two checker shades.
                                    g.drawRegion(this.m_GameFieldElemens[11], (this.m_bFieldElements[i2][j2].die_frame * 2 + p) * 90, 0, 90, 90, 0, ((j2 - 1) * 90) + 280, ((i2 - 1) * 90) + this.GAME_FIELD_OFFSET_Y, 20);
                                } else {
                                    g.drawRegion(this.m_GameFieldElemens[4], p * 90, 0, 90, 90, 0, ((j2 - 1) * 90) + 280, ((i2 - 1) * 90) + this.GAME_FIELD_OFFSET_Y, 20);
                                    g.drawRegion(this.m_GameFieldElemens2[et_id], 0, 0, 90, 90, 0, rx, ry, 20);
                                    // Sweep x in pixels; when it overlaps the cell, the sweep
                                    // image is drawn clipped to that cell, and the clip is then
                                    // reset to the whole screen.
                                    int lineX = (this.light_line_coord[i2] >> 16) + 280;
                                    if ((lineX >= rx && lineX <= rx + 90) || (lineX + this.m_GameFieldElemens[5].getWidth() >= rx && lineX + 90 <= rx + 90) || (lineX <= rx && lineX + this.m_GameFieldElemens[5].getWidth() >= rx + 90)) {
                                        g.setClip(rx, ry, 90, 90);
                                        g.drawImage(this.m_GameFieldElemens[5], lineX, ry, 0);
                                        g.setClip(0, 0, 1280, SimpleCanvas.AppHeight);
                                    }
                                }
                            } else if (b_type > 2) {
                                int et_id2 = getElementIndexFromArray(this.BONUSES, b_type);
                                int b_shift = 0;
                                if (!this.m_bFieldElements[i2][j2].m_falling && !this.m_bFieldElements[i2][j2].m_move && !this.m_bFieldElements[i2][j2].m_falldown) {
                                    // Resting bonuses get background frames 2 and 3; moving or
                                    // falling ones get 0 and 1.
                                    b_shift = 2;
                                }
                                g.drawRegion(this.m_GameFieldElemens[4], (b_shift + p) * 90, 0, 90, 90, 0, ((j2 - 1) * 90) + 280, ((i2 - 1) * 90) + this.GAME_FIELD_OFFSET_Y, 20);
                                g.drawRegion(this.m_GameFieldElemens[1], et_id2 * 90, 0, 90, 90, 0, rx + 0, ry + 0, 20);
                            } else if (b_type == 2) {
                                int b_shift2 = 0;
                                if (!this.m_bFieldElements[i2][j2].m_falling && !this.m_bFieldElements[i2][j2].m_move) {
                                    b_shift2 = 2;
                                }
                                g.drawRegion(this.m_GameFieldElemens[4], (b_shift2 + p) * 90, 0, 90, 90, 0, ((j2 - 1) * 90) + 280, ((i2 - 1) * 90) + this.GAME_FIELD_OFFSET_Y, 20);
                                // Artefact parts: the column comes from the part number and the
                                // row from the level's position since the last -2 entry.
                                g.drawRegion(this.m_GameFieldElemens[2], this.m_bFieldElements[i2][j2].m_artefactPart * 90, this.m_FieldArtefactIdOffset * 90, 90, 90, 0, rx + 0, ry + 0, 20);
                            } else if (b_type == 1) {
                                g.drawRegion(this.m_GameFieldElemens[4], p * 90, 0, 90, 90, 0, ((j2 - 1) * 90) + 280, ((i2 - 1) * 90) + this.GAME_FIELD_OFFSET_Y, 20);
                                int lineX = (this.light_line_coord[i2] >> 16) + 280;
                                if ((lineX >= rx && lineX <= rx + 90) || (lineX + this.m_GameFieldElemens[5].getWidth() >= rx && lineX + 90 <= rx + 90) || (lineX <= rx && lineX + this.m_GameFieldElemens[5].getWidth() >= rx + 90)) {
                                    g.setClip(rx, ry, 90, 90);
                                    g.drawImage(this.m_GameFieldElemens[5], lineX, ry, 0);
                                    g.setClip(0, 0, 1280, SimpleCanvas.AppHeight);
                                }
                            }
                            // A lock or freeze state is drawn over the piece, using BONUSES
                            // positions 0 to 3.
                            if (b_state > 0) {
                                int bb_id = getElementIndexFromArray(this.BONUSES, b_state);
                                g.drawRegion(this.m_GameFieldElemens[1], bb_id * 90, 0, 90, 90, 0, rx, ry, 20);
                            }
                            if (this.m_bField[i2][j2] == 0) {
                            }
                        }
                        if (p == 0) {
                            p = 1;
                        } else {
                            p = 0;
                        }
                    }
                } else {
                    // Backgrounds come first, column by column from the bottom row up, so the
                    // pieces drawn in the next pass overlap every background.
                    for (int j3 = 1; j3 < 9; j3++) {
                        for (int i3 = 8; i3 > 0; i3--) {
                            if (p == 0) {
                                p = 1;
                            } else {
                                p = 0;
                            }
                            // Cells coded 2 to 7 get the bonus background frames; dying plain
                            // cells show the dying strip until die_frame reaches 4.
                            if (this.m_bField[i3][j3] >= 2 && this.m_bField[i3][j3] <= 7) {
                                int b_shift3 = 0;
                                if (!this.m_bFieldElements[i3][j3].m_falling && !this.m_bFieldElements[i3][j3].m_move && !this.m_bFieldElements[i3][j3].m_falldown) {
                                    b_shift3 = 2;
                                }
                                g.drawRegion(this.m_GameFieldElemens[4], (b_shift3 + p) * 90, 0, 90, 90, 0, ((j3 - 1) * 90) + 280, ((i3 - 1) * 90) + this.GAME_FIELD_OFFSET_Y, 20);
                            } else if (this.m_bField[i3][j3] > 0) {
                                if (this.m_bFieldElements[i3][j3].m_die || this.m_bFieldElements[i3][j3].m_dead) {
                                    if (this.m_bFieldElements[i3][j3].die_frame < 4) {
                                        g.drawRegion(this.m_GameFieldElemens[11], (this.m_bFieldElements[i3][j3].die_frame * 2 + p) * 90, 0, 90, 90, 0, ((j3 - 1) * 90) + 280, ((i3 - 1) * 90) + this.GAME_FIELD_OFFSET_Y, 20);
                                    } else {
                                        g.drawRegion(this.m_GameFieldElemens[4], p * 90, 0, 90, 90, 0, ((j3 - 1) * 90) + 280, ((i3 - 1) * 90) + this.GAME_FIELD_OFFSET_Y, 20);
                                    }
                                } else {
                                    g.drawRegion(this.m_GameFieldElemens[4], p * 90, 0, 90, 90, 0, ((j3 - 1) * 90) + 280, ((i3 - 1) * 90) + this.GAME_FIELD_OFFSET_Y, 20);
                                }
                            }
                            if (this.m_bField[i3][j3] == 0) {
                            }
                        }
                        if (p == 0) {
                            p = 1;
                        } else {
                            p = 0;
                        }
                    }
                    // Pieces are drawn at their animated screen positions, which may lie between
                    // cells or above the board while falling.
                    for (int j4 = 1; j4 < 9; j4++) {
                        for (int i4 = 8; i4 > 0; i4--) {
                            int rx2 = this.m_bFieldElements[i4][j4].m_ScreenX;
                            int ry2 = this.m_bFieldElements[i4][j4].m_ScreenY;
                            byte b_type2 = this.m_bFieldElements[i4][j4].m_type;
                            byte b_state2 = this.m_bFieldElements[i4][j4].m_state;
                            if (b_type2 >= 10) {
                                int et_id3 = getElementIndexFromArray(this.ELEMENTS, b_type2);
                                byte et_anim2 = 0;
                                if (this.m_ElementIndex == 2 && i4 == this.m_MoveElement[1] && this.m_MoveElement[0] == j4) {
                                    et_anim2 = this.m_SelectAnimation;
                                } else if (this.m_bFieldElements[i4][j4].m_move) {
                                    et_anim2 = this.m_SelectAnimation;
                                }
                                byte frame_x2 = (byte) (et_anim2 % ELEMENT_ANIMATION_SIZE);
                                byte frame_y2 = (byte) (et_anim2 / ELEMENT_ANIMATION_SIZE);
                                if (!this.m_bFieldElements[i4][j4].m_die && !this.m_bFieldElements[i4][j4].m_dead) {
                                    g.drawRegion(this.m_GameFieldElemens2[et_id3], frame_x2 * 90, frame_y2 * 90, 90, 90, 0, rx2, ry2, 20);
                                }
                            } else if (b_type2 > 2) {
                                // the selected bonus shakes
                                int rx_s;
                                int ry_s;
                                if (this.m_ElementIndex == 2 && i4 == this.m_MoveElement[1] && this.m_MoveElement[0] == j4) {
                                    rx_s = SimpleCanvas.rnd(5) - 1;
                                    ry_s = SimpleCanvas.rnd(5) - 1;
                                } else {
                                    rx_s = 0;
                                    ry_s = 0;
                                }
                                int bb_id2 = getElementIndexFromArray(this.BONUSES, b_type2);
                                g.drawRegion(this.m_GameFieldElemens[1], bb_id2 * 90, 0, 90, 90, 0, rx2 + rx_s, ry2 + ry_s, 20);
                            } else if (b_type2 == 2) {
                                int rx_s2;
                                int ry_s2;
                                if (this.m_ElementIndex == 2 && i4 == this.m_MoveElement[1] && this.m_MoveElement[0] == j4) {
                                    rx_s2 = SimpleCanvas.rnd(5) - 1;
                                    ry_s2 = SimpleCanvas.rnd(5) - 1;
                                } else {
                                    rx_s2 = 0;
                                    ry_s2 = 0;
                                }
                                g.drawRegion(this.m_GameFieldElemens[2], this.m_bFieldElements[i4][j4].m_artefactPart * 90, this.m_FieldArtefactIdOffset * 90, 90, 90, 0, rx2 + rx_s2, ry2 + ry_s2, 20);
                            }
                            if (b_state2 > 0) {
                                int bb_id3 = getElementIndexFromArray(this.BONUSES, b_state2);
                                g.drawRegion(this.m_GameFieldElemens[1], bb_id3 * 90, 0, 90, 90, 0, rx2, ry2, 20);
                            }
                        }
                    }
                }
                // The HUD is drawn after the board clip is lifted. In the MIDP Graphics constants,
                // anchor 24 is TOP|RIGHT, 40 BOTTOM|RIGHT, 20 TOP|LEFT, and 3 centres on both
                // axes.
                g.setClip(0, 0, 1280, SimpleCanvas.AppHeight);
                g.drawImage(this.m_GameFieldElemens[6], SimpleCanvas.AppWidth, SimpleCanvas.AppHeight - 752, 24);
                g.drawImage(this.m_GameFieldElemens[7], 0, SimpleCanvas.AppHeight - 752, 0);
                // The amulet shot is one bullet frame centred on its position. A lighting shot is
                // drawn as a column of energy frames from the board's top edge down to its current
                // y, e.g. y at offset + 200 gives 200 / 90 + 1 = 3 tiles.
                if (this.energy_shot) {
                    if (this.poseidon) {
                        byte frame_x5 = (byte) SimpleCanvas.rnd(2);
                        g.drawRegion(this.m_GameFieldElemens[10], frame_x5 * 90, 0, 90, 90, 0, this.m_EnergyScreenX, this.m_EnergyScreenY, 3);
                    } else if (this.lighting && this.using_lighting) {
                        int roll_count = ((this.m_EnergyScreenY - this.GAME_FIELD_OFFSET_Y) / 90) + 1;
                        byte frame_y5 = (byte) SimpleCanvas.rnd(2);
                        for (int r = 0; r < roll_count; r++) {
                            g.drawRegion(this.m_GameFieldElemens[3], 0, frame_y5 * 90, 90, 90, 0, this.m_EnergyScreenX, (r * 90) + this.GAME_FIELD_OFFSET_Y, 20);
                            frame_y5 = (byte) SimpleCanvas.rnd(2);
                        }
                    }
                }
                // The trail uses only the green channel: points 0 to 10 ramp from 128 to 255 and
                // the rest fall back to 140, drawn as 3x3 dots.
                if (this.m_SelectionShow) {
                    for (int i7 = 0; i7 < 20; i7++) {
                        int c = (i7 <= 10 ? ((i7 * 127) / 10) + 128 : 255 - (((i7 - 10) * 128) / 10)) << 8;
                        g.setColor(c);
                        g.fillRect(this.m_SelectionCoordinates[i7 * 2] - 1, this.m_SelectionCoordinates[(i7 * 2) + 1] - 1, 3, 3);
                    }
                }
                // The hourglass highlight shows for a single frame after useHourglass; the other
                // highlights stay while their bonus is armed.
                if (this.hourglass) {
                    g.drawImage(this.mImageHighlight[0], 0, 0, 20);
                    this.hourglass = false;
                }
                if (this.lighting) {
                    g.drawImage(this.mImageHighlight[1], 0, 0, 20);
                }
                if (this.swap) {
                    g.drawImage(this.mImageHighlight[2], 0, 0, 20);
                }
                if (this.bomb) {
                    g.drawImage(this.mImageHighlight[3], 0, 0, 20);
                }
                g.drawImage(this.mImagePause[0], SimpleCanvas.AppWidth, SimpleCanvas.AppHeight - 752, 24);
                // Icons come from the five-icon HUD strip. For counts above 9 drawScore is asked
                // for the lead glyph only, so no digits are drawn.
                if (this.gameLighting > 0) {
                    g.drawRegion(this.m_GameFieldElemens[9], 0, 0, this.hud_icons_w, this.hud_icons_h, 0, this.m_BonusOffset[0][0], this.m_BonusOffset[0][1] - 0, 3);
                    drawScore(g, this.m_BonusOffset[7][0], this.m_BonusOffset[7][1] - 0, this.gameLighting, this.gameLighting > 9, this.gameLighting > 9);
                }
                if (this.gameHourglass > 0) {
                    g.drawRegion(this.m_GameFieldElemens[9], this.hud_icons_w, 0, this.hud_icons_w, this.hud_icons_h, 0, this.m_BonusOffset[1][0], this.m_BonusOffset[1][1] - 0, 3);
                    drawScore(g, this.m_BonusOffset[8][0], this.m_BonusOffset[8][1] - 0, this.gameHourglass, this.gameHourglass > 9, this.gameHourglass > 9);
                }
                if (this.gameBomb > 0) {
                    g.drawRegion(this.m_GameFieldElemens[9], this.hud_icons_w * 2, 0, this.hud_icons_w, this.hud_icons_h, 0, this.m_BonusOffset[3][0], this.m_BonusOffset[3][1] - 0, 3);
                    drawScore(g, this.m_BonusOffset[9][0], this.m_BonusOffset[9][1] - 0, this.gameBomb, this.gameBomb > 9, this.gameBomb > 9);
                }
                if (this.gameSwap > 0) {
                    g.drawRegion(this.m_GameFieldElemens[9], this.hud_icons_w * 3, 0, this.hud_icons_w, this.hud_icons_h, 0, this.m_BonusOffset[4][0], this.m_BonusOffset[4][1] - 0, 3);
                    drawScore(g, this.m_BonusOffset[10][0], this.m_BonusOffset[10][1] - 0, this.gameSwap, this.gameSwap > 9, this.gameSwap > 9);
                }
                if (this.gameLives > 0) {
                    g.drawRegion(this.m_GameFieldElemens[9], this.hud_icons_w * 4, 0, this.hud_icons_w, this.hud_icons_h, 0, this.m_BonusOffset[5][0], this.m_BonusOffset[5][1] - 0, 3);
                    drawScore(g, this.m_BonusOffset[11][0], this.m_BonusOffset[11][1], this.gameLives, this.gameLives > 9, this.gameLives > 9);
                }
                // The ring has six charge overlays after the logo, so each holds da = 65536 / 6 =
                // 10922 of energy. Example: energy 30000 gives am_l = 2, so overlays 1 and 2 draw
                // fully and overlay 3 draws at alpha (30000 % 10922) * 255 / 10922 = 190. At full
                // charge am_l becomes 7 and all six overlays draw without fading.
                int da = 65536 / (this.m_Amulet.length - 1);
                int am_l = (this.poseidonEnergy % 65536) / da;
                if (this.poseidonEnergy >= 65536) {
                    am_l = this.m_Amulet.length;
                } else if (this.poseidonEnergy > 0 && am_l < 1) {
                }
                for (int i8 = 0; i8 < am_l + 1; i8++) {
                    if (i8 + 1 < this.m_Amulet.length) {
                        if (i8 == am_l) {
                            // the segment being charged fades in with the remaining energy
                            int alpha = this.poseidonEnergy % da * 255 / da;
                            AndroidTools.setPorterDuffColorFilter(g, (alpha << 24) | 16777215, AndroidTools.PorterDuff_MULTIPLY);
                        }
                        g.drawImage(this.m_Amulet[i8 + 1], SimpleCanvas.AppWidth, SimpleCanvas.AppHeight, 40);
                        AndroidTools.removeColorFilter(g);
                    }
                }
                // The logo blinks every 100 ms when the amulet is full or firing, and holds steady
                // while poseidonChargeTime counts down.
                if ((this.poseidonEnergy >= 65536 || this.poseidonChargeTime >= 0 || this.poseidon) && (System.currentTimeMillis() % 200L > 100L || this.poseidonChargeTime >= 0)) {
                    g.drawImage(this.m_Amulet[0], SimpleCanvas.AppWidth, SimpleCanvas.AppHeight, 40);
                }
                if (!this.resize_timer_position) {
                    this.TIME_X = (short) ((this.TIME_X * 1280) / 360);
                    this.TIME_Y = (short) ((this.TIME_Y * SimpleCanvas.AppHeight) / 640);
                    this.resize_timer_position = true;
                }
                // Five glyphs, starting two and a half glyph widths left of the anchor: tens of
                // minutes, minutes, separator, tens of seconds, seconds. Example: 125000 ms reads
                // 0, 2, separator, 0, 5.
                this.time_offset = (short) (this.m_BonusOffset[12][0] - ((this.ScoreFontW * 25) / 10));
                this.TIME_Y = this.m_BonusOffset[12][1];
                g.drawRegion(this.m_ScoreFont, (this.currentTime / 600000) * this.ScoreFontW, 0, this.ScoreFontW, this.ScoreFontH, 0, this.time_offset, this.TIME_Y + 0, 6);
                this.time_offset = (short) (this.time_offset + this.ScoreFontW);
                g.drawRegion(this.m_ScoreFont, ((this.currentTime / 60000) % 10) * this.ScoreFontW, 0, this.ScoreFontW, this.ScoreFontH, 0, this.time_offset, this.TIME_Y + 0, 6);
                this.time_offset = (short) (this.time_offset + this.ScoreFontW);
                g.drawRegion(this.m_ScoreFont, this.ScoreFontW * 10, 0, this.ScoreFontW, this.ScoreFontH, 0, this.time_offset, this.TIME_Y + 0, 6);
                this.time_offset = (short) (this.time_offset + this.ScoreFontW);
                g.drawRegion(this.m_ScoreFont, ((this.currentTime % 60000) / 10000) * this.ScoreFontW, 0, this.ScoreFontW, this.ScoreFontH, 0, this.time_offset, this.TIME_Y + 0, 6);
                this.time_offset = (short) (this.time_offset + this.ScoreFontW);
                g.drawRegion(this.m_ScoreFont, ((this.currentTime % 60000) / 1000) % 10 * this.ScoreFontW, 0, this.ScoreFontW, this.ScoreFontH, 0, this.time_offset, this.TIME_Y + 0, 6);
                this.time_offset = (short) (this.time_offset + this.ScoreFontW);
                // Artefact icon: frame 6 of the shard row as the base, then frame 0 clipped to its
                // lowest PartsView pixels, so the icon fills from the bottom as parts are
                // collected.
                g.drawRegion(this.m_GameFieldElemens[2], 540, this.m_FieldArtefactIdOffset * 90, 90, 90, 0, this.m_BonusOffset[6][0], this.m_BonusOffset[6][1], 3);
                g.setClip(this.m_BonusOffset[6][0] - 45, (this.m_BonusOffset[6][1] + 45) - (this.m_FieldArtefactPartsView >> 16), 90, this.m_FieldArtefactPartsView >> 16);
                g.drawRegion(this.m_GameFieldElemens[2], 0, this.m_FieldArtefactIdOffset * 90, 90, 90, 0, this.m_BonusOffset[6][0], this.m_BonusOffset[6][1], 3);
                g.setClip(0, 0, 1280, SimpleCanvas.AppHeight);
                // Elements flying to the amulet or to the artefact icon are drawn again last, so
                // they pass over the HUD.
                try {
                    for (int i9 = 1; i9 < 9; i9++) {
                        for (int j7 = 8; j7 > 0; j7--) {
                            if (this.m_bFieldElements[j7][i9].gotoPoseidon || this.m_bFieldElements[j7][i9].gotoArtefact) {
                                int rx5 = this.m_bFieldElements[j7][i9].m_ScreenX;
                                int ry5 = this.m_bFieldElements[j7][i9].m_ScreenY;
                                byte b_type5 = this.m_bFieldElements[j7][i9].m_type;
                                byte et_anim5 = this.m_SelectAnimation;
                                byte frame_x6 = (byte) (et_anim5 % ELEMENT_ANIMATION_SIZE);
                                byte frame_y6 = (byte) (et_anim5 / ELEMENT_ANIMATION_SIZE);
                                if (b_type5 >= 10) {
                                    int et_id6 = getElementIndexFromArray(this.ELEMENTS, b_type5);
                                    g.drawRegion(this.m_GameFieldElemens2[et_id6], frame_x6 * 90, frame_y6 * 90, 90, 90, 0, rx5, ry5, 20);
                                } else if (b_type5 == 2) {
                                    int rx_s5 = SimpleCanvas.rnd(5) - 1;
                                    int ry_s5 = SimpleCanvas.rnd(5) - 1;
                                    g.drawRegion(this.m_GameFieldElemens[2], this.m_bFieldElements[j7][i9].m_artefactPart * 90, this.m_FieldArtefactIdOffset * 90, 90, 90, 0, rx5 + rx_s5, ry5 + ry_s5, 20);
                                }
                            }
                        }
                    }
                    for (int p5 = 0; p5 < this.points.size(); p5++) {
                        try {
                            // A label rises along the sine table as its time runs out: the elapsed
                            // share of 2000 ms picks the index, and (value * 180) >> 10 is the
                            // lift in pixels. When the time reaches 0 the index equals the table
                            // length, the lookup throws, and the lift drops to 0.
                            this.points_offset = ((POINTS_LIFE_TIME - ((Integer) this.points_time.elementAt(p5)).intValue()) * Shrine.sinTable.length) / POINTS_LIFE_TIME;
                            this.points_offset = (Shrine.sinTable[this.points_offset] * 180) >> 10;
                        } catch (Exception e2) {
                            this.points_offset = 0;
                        }
                        drawScore(g, ((Integer) this.points_coords.elementAt(p5)).intValue() >> 16, (((Integer) this.points_coords.elementAt(p5)).intValue() & 0xffff) - this.points_offset, ((Integer) this.points.elementAt(p5)).intValue(), true, false);
                    }
                } catch (Exception e) {
                }
            }
            // The completion screen is drawn only when the next entry is a board level; otherwise
            // update moves on at once.
            if (this.m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE && this.levelData[SimpleCanvas.g_location + 1][0] != -2) {
                this.LevelBackground = null;
                int xs = SimpleCanvas.rnd(5) - 2;
                int ys = SimpleCanvas.rnd(5) - 2;
                g.drawImage(SimpleCanvas.m_Back[3], xs, ys, 0);
                SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);
                byte b_part = this.artefactData[this.m_FieldArtefactId][2];
                int f_x = SimpleCanvas.rnd(5) - 2;
                int f_y = SimpleCanvas.rnd(5) - 2;
                try {
                    if (this.Artefact_Level_Complete == null) {
                        // 'a' plus the shard row gives the file's letter, e.g. row 2 selects c. A
                        // failed load is ignored and leaves the image null.
                        char path_file = (char) (this.m_FieldArtefactIdOffset + 97);
                        String path = "/shrine/stat_" + Shrine.names[getShrineNum() + 1] + "_" + path_file + ".png";
                        System.out.println("====" + path);
                        this.Artefact_Level_Complete = Image.createImage(path);
                    }
                } catch (Exception e3) {
                }
                g.drawRegion(this.Artefact_Level_Complete, 0, 0, this.Artefact_Level_Complete.getWidth(), this.Artefact_Level_Complete.getHeight(), 0, (f_x + 1280) >> 1, ((f_y + SimpleCanvas.AppHeight) >> 1) - 0, 3);
                GameMenu.drawText(g, 640, ((SimpleCanvas.AppHeight >> 1) - (this.Artefact_Level_Complete.getHeight() >> 1)) / 2, this.artefact_text_id[SimpleCanvas.g_location], 1, 33, true, 1024, FontManager.instance.getFontHeight(1) >> 1);
                String label;
                try {
                    label = ResourceManager.getStringData(168, SimpleCanvas.m_Texts);
                } catch (Exception e4) {
                    ErrorReporter.report(e4);
                    label = "Continue";
                }
                // The Continue button spans x 213 to 1066 and is one button high, ending one
                // button height above the bottom; touchEvent tests the same box.
                GameMenu.drawButton(g, 213, (short) (SimpleCanvas.AppHeight - (SimpleMidlet.BUTTON_HEIGHT * 2)), 853, SimpleMidlet.BUTTON_HEIGHT, this.selectedContinue > 0, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, label, true);
            }
        }
    }

    void drawScore(Graphics gFX, int x, int y, int amount, boolean lead, boolean signOnly) {
        // Centres on x by default.
        drawScore(gFX, x, y, amount, lead, signOnly, true);
    }

    /**
     * Draws amount in score_font glyphs: an optional lead glyph 11, a hundreds digit when amount
     * is over 100, a tens digit when the remainder is over 10, then the ones digit. Centring moves
     * x left half a glyph per glyph drawn; 175 draws 1, 7 and 5 starting one and a half glyphs
     * left of x. With lead and signOnly set, only the lead glyph is drawn.
     */
    void drawScore(Graphics gFX, int x, int y, int amount, boolean lead, boolean signOnly, boolean centerOnX) {
        int amount2;
        if (centerOnX) {
            if (lead) {
                x -= this.ScoreFontW / 2;
            }
            if (amount > 100) {
                x -= this.ScoreFontW / 2;
            }
            if (amount > 10) {
                x -= this.ScoreFontW / 2;
            }
            x -= this.ScoreFontW / 2;
        }
        if (lead) {
            gFX.drawRegion(this.m_ScoreFont, this.ScoreFontW * 11, 0, this.ScoreFontW, this.ScoreFontH, 0, x, y, 6);
            x += this.ScoreFontW;
            if (signOnly) {
                return;
            }
        }
        if (amount <= 100) {
            amount2 = amount;
        } else {
            gFX.drawRegion(this.m_ScoreFont, (amount / 100) * this.ScoreFontW, 0, this.ScoreFontW, this.ScoreFontH, 0, x, y, 6);
            x += this.ScoreFontW;
            amount2 = amount % 100;
        }
        if (amount2 > 10) {
            gFX.drawRegion(this.m_ScoreFont, (amount2 / 10) * this.ScoreFontW, 0, this.ScoreFontW, this.ScoreFontH, 0, x, y, 6);
            x += this.ScoreFontW;
        }
        gFX.drawRegion(this.m_ScoreFont, (amount2 % 10) * this.ScoreFontW, 0, this.ScoreFontW, this.ScoreFontH, 0, x, y, 6);
    }

    /**
     * Linear search returning the first index that holds el, or ar.length when el is absent.
     */
    int getElementIndexFromArray(byte[] ar, byte el) {
        boolean look = false;
        int i = 0;
        int s = ar.length;
        while (i < s && !look) {
            if (ar[i] == el) {
                look = true;
            } else {
                i++;
            }
        }
        return i;
    }

    /**
     * Maps a screen x to a 1-based column, e.g. 460 gives (180 / 90) + 1 = 3. Division truncates
     * toward zero, so points up to 89 pixels left of the board still give 1.
     */
    int getElementX(int px) {
        return ((px - 280) / 90) + 1;
    }

    /**
     * The same mapping for y, measured from the board's top edge.
     */
    int getElementY(int py) {
        return ((py - this.GAME_FIELD_OFFSET_Y) / 90) + 1;
    }

    /**
     * Counts the -2 entries before the current location and returns one less, never below 0;
     * returns 0 when the level table is not loaded.
     */
    int getShrine() {
        if (this.levelData == null) {
            return 0;
        }
        int s = 0;
        for (int i = 0; i < SimpleCanvas.g_location; i++) {
            if (this.levelData[i][0] == -2) {
                s++;
            }
        }
        if (s > 0) {
            return s - 1;
        }
        return 0;
    }

    /**
     * Length of the current group of levels: the distance from the entry after the last -2 before
     * g_location to the next -2 entry. Example: -2 entries at 4 and 9 with g_location 6 give 9 - 5
     * = 4. Returns 3 when no -2 entry follows.
     */
    int getShrineLevels() {
        int levels = 0;
        for (int i = 0; i < SimpleCanvas.g_location; i++) {
            if (this.levelData[i][0] == -2) {
                levels = i + 1;
            }
        }
        for (int i2 = levels; i2 < this.levelData.length; i2++) {
            if (this.levelData[i2][0] == -2) {
                return i2 - levels;
            }
        }
        return 3;
    }

    /**
     * Like getShrine but without the floor, so it is -1 before the first -2 entry and when the
     * table is not loaded; callers add 1 to index Shrine.names.
     */
    int getShrineNum() {
        if (this.levelData == null) {
            return -1;
        }
        int s = 0;
        for (int i = 0; i < SimpleCanvas.g_location; i++) {
            if (this.levelData[i][0] == -2) {
                s++;
            }
        }
        return s - 1;
    }

    /**
     * Position of g_location within its group; with -2 at 4 and g_location 6 it is 1.
     */
    int getShrineSubLevel() {
        int levels = 0;
        for (int i = 0; i < SimpleCanvas.g_location; i++) {
            if (this.levelData[i][0] == -2) {
                levels = i + 1;
            }
        }
        return SimpleCanvas.g_location - levels;
    }

    /**
     * Leaves a finished level: shows the stats, advances g_location, carries the artefact counts
     * over and returns to the map state. In the demo, finishing past the second location resets
     * the game and opens a menu screen instead; otherwise, when the new location is a -2 entry,
     * that entry is skipped and the canvas switches to state 3 with the group's number.
     */
    void gotoStatsScreen() {
        SimpleCanvas.instance.showStats();
        SimpleCanvas.g_location++;
        this.m_FieldArtefactParts = SimpleCanvas.g_artefactParts;
        this.m_FieldArtefactPartsCollect = SimpleCanvas.g_artefactPartsCollect;
        this.m_CurrentState = (byte) 2;
        // The demo test runs after the increment, so it triggers once g_location reaches 2.
        if (SimpleMidlet.gDemoVersion && SimpleCanvas.g_location > 1) {
            SimpleCanvas.instance.menu.resetGame(true);
            SimpleCanvas.currentState = 0;
            if (SimpleCanvas.mg_link != null) {
                SimpleCanvas.instance.menu.m_bCurrentState = 15;
                SimpleCanvas.initHint((short) 1280, SimpleCanvas.AppHeight, (short) 200, 999999999, (byte) 1);
            } else {
                SimpleCanvas.instance.menu.m_bCurrentState = 16;
                SimpleCanvas.initHint((short) 1280, SimpleCanvas.AppHeight, (short) 202, 999999999, (byte) 1);
            }
            SimpleCanvas.instance.menu.redraw = true;
            SimpleCanvas.instance.menu.menuLayoutItem = 0;
            releaseGameField();
        } else if (this.levelData[SimpleCanvas.g_location][0] == -2) {
            System.out.println("go to SHRINEE!!!!!!!!!!");
            // Steps past the -2 entry before switching, so the next board starts at the entry
            // after it.
            SimpleCanvas.g_location++;
            SimpleCanvas.currentState = 3;
            SimpleCanvas.instance.shrine.init(getShrineNum());
        }
    }

    /**
     * Builds the board for SimpleCanvas.g_location. A -2 entry is handed to the canvas as a
     * location screen and the field is released. Otherwise the counters come from SimpleCanvas,
     * the hint flags go back to it, and the board is built from level data or, while
     * creategamefield holds and g_newGame is false, from the saved g_level and g_levelState
     * arrays; starting matches are then removed and the timer is set.
     */
    void initGameField() {
        this.start_timer = false;
        this.amulet_sound = false;
        this.Artefact_Level_Complete = null;
        this.LevelBackground = null;
        if (this.levelData[SimpleCanvas.g_location][0] == -2) {
            SimpleCanvas.g_ispy = (byte) 1;
            // The entry's second byte gives the location to show.
            SimpleCanvas.ispy_location = this.levelData[SimpleCanvas.g_location][1];
            SimpleCanvas.currentState = 2;
            releaseGameField();
            this.m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
            this.m_GameFieldElemens[2] = null;
            return;
        }
        gamePoints = SimpleCanvas.g_points;
        this.gameLives = SimpleCanvas.g_lives;
        this.gameBomb = SimpleCanvas.g_bomb;
        // godMode guarantees at least one bomb and, below, one lighting.
        if (SimpleCanvas.godMode && this.gameBomb < 1) {
            this.gameBomb++;
        }
        this.bomb = false;
        this.gameHourglass = SimpleCanvas.g_hourglass;
        this.gameSwap = SimpleCanvas.g_swap;
        this.swap = false;
        this.gameLighting = SimpleCanvas.g_light;
        if (SimpleCanvas.godMode && this.gameLighting < 1) {
            this.gameLighting++;
        }
        this.lighting = false;
        this.lighting_init = false;
        this.poseidonEnergy = SimpleCanvas.g_amuletEnergy;
        this.amuletClipHeight = 0;
        this.poseidon = false;
        this.poseidon_init = false;
        SimpleCanvas.g_hints[0] = this.amulet_hint;
        SimpleCanvas.g_hints[1] = this.amulet_chargehint;
        SimpleCanvas.g_hints[2] = this.match3_hint;
        SimpleCanvas.g_hints[3] = this.match3success_hint;
        SimpleCanvas.g_hints[4] = this.bomb_hint;
        SimpleCanvas.g_hints[5] = this.swap_hint;
        SimpleCanvas.g_hints[6] = this.hour_hint;
        SimpleCanvas.g_hints[7] = this.light_hint;
        SimpleCanvas.g_hints[8] = this.life_hint;
        SimpleCanvas.g_hints[9] = this.bomb_get_hint;
        SimpleCanvas.g_hints[10] = this.swap_get_hint;
        SimpleCanvas.g_hints[11] = this.hour_get_hint;
        SimpleCanvas.g_hints[12] = this.light_get_hint;
        SimpleCanvas.g_hints[13] = this.life_get_hint;
        SimpleCanvas.g_hints[14] = this.freeze_hint;
        SimpleCanvas.g_hints[15] = this.lock_hint;
        SimpleCanvas.g_hints[16] = this.freeze2x_hint;
        SimpleCanvas.g_hints[17] = this.lock2x_hint;
        try {
            // A missing shard image is ignored and leaves slot 2 null.
            this.m_GameFieldElemens[2] = Image.createImage("/" + Shrine.names[getShrineNum() + 1] + "-shards.png");
        } catch (Exception e) {
        }
        this.points.removeAllElements();
        this.points_coords.removeAllElements();
        this.points_time.removeAllElements();
        last_level_time = 0;
        last_level_timebonus = 0;
        last_level_score = 0;
        this.m_amulettime = (short) 0;
        this.m_amuletoffset = (byte) 0;
        this.showLost = false;
        if (this.creategamefield) {
            this.m_FieldArtefactParts = SimpleCanvas.g_artefactParts;
            this.m_FieldArtefactPartsCollect = SimpleCanvas.g_artefactPartsCollect;
        } else {
            this.m_FieldArtefactParts = 0;
            this.m_FieldArtefactPartsCollect = 0;
        }
        this.m_FieldArtefactPartsView = 0;
        this.timeup = false;
        this.m_FieldArtefactId = this.levelArtefactId[SimpleCanvas.g_location];
        this.m_FieldArtefactIdOffset = 0;
        // Counts the levels since the last -2 entry before this one: with -2 at index 4 and
        // g_location 7 the count restarts at index 4 and ends at 2, picking shard row 2.
        for (int i = 0; i < SimpleCanvas.g_location; i++) {
            if (this.levelData[i][0] == -2) {
                this.m_FieldArtefactIdOffset = 0;
            } else {
                this.m_FieldArtefactIdOffset = (byte) (this.m_FieldArtefactIdOffset + 1);
            }
        }
        try {
            if (this.LevelBackground == null) {
                this.LevelBackground = SimpleCanvas.m_Back[0];
            }
        } catch (Exception e2) {
        }
        this.trashOnField = (byte) 0;
        // Garbage is off on cycle 0 and the cap rises by addTrash with each cycle after the first.
        if (SimpleCanvas.g_cycle > 0) {
            this.maxTrash = (byte) (this.maxTrashOnField + (this.addTrash * (SimpleCanvas.g_cycle - 1)));
            if (this.maxTrash > this.absoluteMaxTrashOnField) {
                this.maxTrash = this.absoluteMaxTrashOnField;
            }
        } else {
            this.maxTrash = (byte) 0;
        }
        for (int j = 0; j < 10; j++) {
            boolean highElement = true;
            for (int i2 = 0; i2 < 10; i2++) {
                if (this.m_bFieldElements[i2][j] != null) {
                    this.m_bFieldElements[i2][j] = null;
                }
                // The border ring becomes -1. Inside, a cell reads level byte (j - 1) + (i2 - 1) *
                // 8 or saved byte i2 * 10 + j; the outer loop walks columns and the inner loop
                // walks rows from the top down.
                if (i2 == 0 || j == 0 || i2 == 9 || j == 9) {
                    this.m_bField[i2][j] = -1;
                } else if (SimpleCanvas.g_newGame || !this.creategamefield) {
                    this.m_bField[i2][j] = this.levelData[SimpleCanvas.g_location][(j - 1) + ((i2 - 1) * 8)];
                } else {
                    this.m_bField[i2][j] = SimpleCanvas.g_level[(i2 * 10) + j];
                    if (this.m_bField[i2][j] > 1) {
                        highElement = true;
                    }
                }
                this.m_bFieldElements[i2][j] = new GameFieldElement();
                // Code 1 in a fresh layout means a random plain type; on a saved board it stays an
                // empty cell.
                if (this.m_bField[i2][j] == 1) {
                    if (SimpleCanvas.g_newGame || !this.creategamefield) {
                        this.m_bField[i2][j] = (byte) (SimpleCanvas.rnd(5) + 10);
                        this.m_bFieldElements[i2][j].setElement(this.m_bField[i2][j], j, i2 - 8, (byte) 0);
                        highElement = true;
                    } else {
                        this.m_bFieldElements[i2][j].setElement(this.m_bField[i2][j], j, i2 - 8, (byte) 0);
                        highElement = true;
                    }
                } else if (this.m_bField[i2][j] >= 15) {
                    byte tBState = this.m_bField[i2][j];
                    this.m_bField[i2][j] = (byte) (SimpleCanvas.rnd(5) + 10);
                    this.m_bFieldElements[i2][j].setElement(this.m_bField[i2][j], j, i2 - 8, tBState);
                    highElement = true;
                } else {
                    // The first 0 or -1 met while highElement is set marks the row above it as the
                    // column's collection row. The border at row 0 does this first with -1, and
                    // only cells coded 1 or 15 and up, or any code above 1 on a saved board, arm
                    // the flag again.
                    if (this.m_bField[i2][j] == 0 && highElement) {
                        this.m_FeildBottoms[j] = (byte) (i2 - 1);
                        highElement = false;
                    }
                    if (this.m_bField[i2][j] == -1 && highElement) {
                        this.m_FeildBottoms[j] = (byte) (i2 - 1);
                        highElement = false;
                    }
                    if (SimpleCanvas.g_newGame || !this.creategamefield) {
                        this.m_bFieldElements[i2][j].setElement(this.m_bField[i2][j], j, i2 - 8, (byte) 0);
                        // On a fresh layout artefact parts are numbered 1, 2, ... in scan order; a
                        // saved board reads part numbers, or other cells' states, from
                        // g_levelState.
                        if (this.m_bField[i2][j] == 2) {
                            this.m_FieldArtefactParts = (byte) (this.m_FieldArtefactParts + 1);
                            this.m_bFieldElements[i2][j].m_artefactPart = this.m_FieldArtefactParts;
                        }
                    } else {
                        this.m_bFieldElements[i2][j].setElement(this.m_bField[i2][j], j, i2 - 8, (byte) 0);
                        if (this.m_bField[i2][j] == 2) {
                            this.m_bFieldElements[i2][j].m_artefactPart = SimpleCanvas.g_levelState[(i2 * 10) + j];
                        } else {
                            this.m_bFieldElements[i2][j].m_state = SimpleCanvas.g_levelState[(i2 * 10) + j];
                        }
                    }
                }
                // Every element starts eight rows up and drops in, each column 250 later than the
                // one to its left.
                this.m_bFieldElements[i2][j].fall(8);
                this.m_bFieldElements[i2][j].m_fallingDelay = (short) (j * 250);
            }
        }
        // The part counts go back to SimpleCanvas so that a saved game keeps them.
        SimpleCanvas.g_artefactParts = this.m_FieldArtefactParts;
        SimpleCanvas.g_artefactPartsCollect = this.m_FieldArtefactPartsCollect;
        this.m_GameFieldSelectionX = 5;
        this.m_GameFieldSelectionY = 5;
        this.m_GameFieldSelectionTargetXCalc = this.m_GameFieldSelectionX * 90 + 235 << 16;
        this.m_GameFieldSelectionTargetYCalc = this.GAME_FIELD_OFFSET_Y - 45 + this.m_GameFieldSelectionY * 90 << 16;
        this.m_GameFieldSelectionXCalc = this.m_GameFieldSelectionTargetXCalc;
        this.m_GameFieldSelectionYCalc = this.m_GameFieldSelectionTargetYCalc;
        // Breaks up any lines the random fill created before play starts.
        removeMatch();
        this.startTime = this.levelTime[SimpleCanvas.g_location] * 1000;
        if (SimpleCanvas.g_newGame || !this.creategamefield) {
            this.currentTime = this.levelTime[SimpleCanvas.g_location] * 1000;
            this.totalTime = this.levelTime[SimpleCanvas.g_location] * 1000;
        } else {
            // A restored game resumes its saved times.
            this.currentTime = SimpleCanvas.g_levelTime;
            this.totalTime = SimpleCanvas.g_levelTimeTotal;
        }
        // Both flags make update wait for the drop-in to finish and then run a match check.
        this.m_matchmap_update = true;
        this.animation = true;
        SimpleCanvas.stopAll();
        SimpleCanvas.updateData(true);
        this.m_SelectionShowTime = (short) 0;
        this.m_SelectionShow = false;
        this.m_SelectionHide = false;
        this.redraw = true;
    }

    /**
     * Returns false as soon as any element's isNotActive reports true; usePoseidon requires true.
     */
    boolean isActive() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (this.m_bFieldElements[j][i] != null && this.m_bFieldElements[j][i].isNotActive()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Key codes 48 to 56 are the digit keys '0' to '8', and game actions 1, 2, 5, 6 and 8 are UP,
     * LEFT, RIGHT, DOWN and FIRE in MIDP. What each key does depends on m_SelectionLevel, the area
     * the cursor is in.
     */
    void keyboardEvent(int keyCode, int gameAction) {
        if (this.m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE) {
            // On the completion screen any key starts a four-call countdown in update to the stats
            // screen.
            this.selectedContinue = 4;
            return;
        }
        if (this.m_CurrentState != GAME_FIELD_STATE_GAME) {
            return;
        }
        if (keyCode == SimpleCanvas.SOFTKEY_LEFT) {
            this.m_SelectionLevel = (byte) 0;
        }
        if (keyCode == SimpleCanvas.SOFTKEY_RIGHT) {
            if (this.MoveCursor) {
                return;
            }
            SimpleCanvas.instance.pauseApp();
        }
        if (keyCode == 48) {
            usePoseidon();
        }
        // Once every artefact part is collected the level is ending, and while the cursor glides
        // only the keys handled above work.
        if (this.m_FieldArtefactPartsCollect == this.m_FieldArtefactParts || this.MoveCursor) {
            return;
        }
        if (this.m_SelectionLevel == 0) {
            // Bonus column: DOWN goes back to the board, LEFT and RIGHT cycle through the five
            // bonuses with wraparound, and FIRE uses the selected one.
            if (6 == gameAction || 56 == keyCode) {
                this.m_SelectionLevel = (byte) 1;
                this.initMoveCursor = false;
                this.MoveCursor = false;
                this.m_GameFieldSelectionTargetXCalc = this.m_GameFieldSelectionX * 90 + 235 << 16;
                this.m_GameFieldSelectionTargetYCalc = this.GAME_FIELD_OFFSET_Y - 45 + this.m_GameFieldSelectionY * 90 << 16;
                this.MoveCursor = true;
                return;
            }
            if (2 == gameAction || 52 == keyCode) {
                this.m_BonusSelected = this.m_BonusSelected - 1 < 0 ? (byte) 4 : (byte) (this.m_BonusSelected - 1);
            }
            if (5 == gameAction || 54 == keyCode) {
                this.m_BonusSelected = this.m_BonusSelected + 1 < 5 ? (byte) (this.m_BonusSelected + 1) : (byte) 0;
            }
            boolean actionUse = false;
            if (8 == gameAction || 53 == keyCode) {
                if (this.MoveCursor) {
                    return;
                }
                switch (this.m_BonusSelected) {
                    case 0:
                        actionUse = useLighting();
                        this.bonus_cursor_offset = (byte) 4;
                        break;
                    case 1:
                        actionUse = useHourglass();
                        break;
                    case 2:
                        actionUse = usePoseidon();
                        break;
                    case 3:
                        actionUse = useBomb();
                        this.bonus_cursor_offset = (byte) 5;
                        break;
                    case 4:
                        actionUse = useSwap();
                        this.bonus_cursor_offset = (byte) 6;
                        break;
                    default:
                        actionUse = false;
                        break;
                }
                // An armed bonus puts the cursor on the centre cell of the board and starts the
                // level timer; otherwise the cursor returns to the bonus icon.
                this.bonus_cursor = actionUse;
                if (actionUse) {
                    this.m_SelectionLevel = (byte) 1;
                    this.m_GameFieldSelectionX = (byte) 5;
                    this.m_GameFieldSelectionY = (byte) 5;
                    this.start_timer = true;
                }
            }
            // Clearing MoveCursor and setting it again after the new targets restarts the glide.
            this.initMoveCursor = false;
            this.MoveCursor = false;
            if (!actionUse) {
                this.m_GameFieldSelectionTargetXCalc = this.m_BonusOffset[this.m_BonusSelected][0] << 16;
                this.m_GameFieldSelectionTargetYCalc = this.m_BonusOffset[this.m_BonusSelected][1] << 16;
            } else {
                this.m_GameFieldSelectionTargetXCalc = this.m_GameFieldSelectionX * 90 + 235 << 16;
                this.m_GameFieldSelectionTargetYCalc = this.GAME_FIELD_OFFSET_Y - 45 + this.m_GameFieldSelectionY * 90 << 16;
            }
            this.MoveCursor = true;
        } else if (this.m_SelectionLevel == 1) {
            // On the board, with one cell already picked and no bonus armed, an arrow picks the
            // neighbour in that direction and makeMove completes the swap; otherwise the arrow
            // only moves the cursor. Rows and columns 1 and 8 are the limits.
            if (1 == gameAction || 50 == keyCode) {
                if (this.m_ElementIndex == 2 && this.m_GameFieldSelectionY > 1 && !this.bonus_cursor) {
                    makeMove(this.m_GameFieldSelectionX, (byte) (this.m_GameFieldSelectionY - 1), this.swap);
                } else {
                    nextElementSelect(1);
                }
            }
            if (6 == gameAction || 56 == keyCode) {
                if (this.m_ElementIndex == 2 && this.m_GameFieldSelectionY < 8 && !this.bonus_cursor) {
                    makeMove(this.m_GameFieldSelectionX, (byte) (this.m_GameFieldSelectionY + 1), this.swap);
                } else {
                    nextElementSelect(3);
                }
            }
            if (2 == gameAction || 52 == keyCode) {
                if (this.m_ElementIndex == 2 && this.m_GameFieldSelectionX > 1 && !this.bonus_cursor) {
                    makeMove((byte) (this.m_GameFieldSelectionX - 1), this.m_GameFieldSelectionY, this.swap);
                } else {
                    nextElementSelect(0);
                }
            }
            if (5 == gameAction || 54 == keyCode) {
                if (this.m_ElementIndex == 2 && this.m_GameFieldSelectionX < 8 && !this.bonus_cursor) {
                    makeMove((byte) (this.m_GameFieldSelectionX + 1), this.m_GameFieldSelectionY, this.swap);
                } else {
                    nextElementSelect(2);
                }
            }
            // FIRE picks the cell under the cursor, unless the cursor is still gliding.
            if (gameAction == 8 || keyCode == 53) {
                if (this.MoveCursor) {
                    return;
                } else {
                    makeMove(this.m_GameFieldSelectionX, this.m_GameFieldSelectionY, this.swap);
                }
            }
            this.initMoveCursor = false;
            this.MoveCursor = false;
            this.m_GameFieldSelectionTargetXCalc = this.m_GameFieldSelectionX * 90 + 235 << 16;
            this.m_GameFieldSelectionTargetYCalc = this.GAME_FIELD_OFFSET_Y - 45 + this.m_GameFieldSelectionY * 90 << 16;
            this.MoveCursor = true;
        } else if (this.m_SelectionLevel == 2) {
            // Right panel: UP returns to the board and FIRE pauses.
            if (1 == gameAction || 50 == keyCode) {
                this.m_SelectionLevel = (byte) 1;
                this.initMoveCursor = false;
                this.MoveCursor = false;
                this.m_GameFieldSelectionTargetXCalc = this.m_GameFieldSelectionX * 90 + 235 << 16;
                this.m_GameFieldSelectionTargetYCalc = this.GAME_FIELD_OFFSET_Y - 45 + this.m_GameFieldSelectionY * 90 << 16;
                this.MoveCursor = true;
                return;
            }
            if (gameAction == 8 || keyCode == 53) {
                if (this.MoveCursor) {
                    return;
                }
                SimpleCanvas.instance.pauseApp();
            }
            this.initMoveCursor = false;
            this.initMoveCursor = false;
            this.MoveCursor = false;
            this.m_GameFieldSelectionTargetXCalc = 1280 - (this.m_GameFieldElemens[7].getHeight() >> 1) << 16;
            this.m_GameFieldSelectionTargetYCalc = SimpleCanvas.AppHeight - (this.m_GameFieldElemens[7].getHeight() >> 1) << 16;
            this.MoveCursor = true;
        }
    }

    /**
     * Records a picked cell at column x, row y. An ordinary pick needs no animation, no lock or
     * freeze state and a type other than warp, empty, wall or garbage; an armed bomb or lighting
     * skips those checks (lighting still refuses warp cells), and an armed swap accepts only plain
     * types. Picking the same cell again cancels; a second pick next to the first, or any second
     * pick with swap armed, sets m_ElementMoved to 1 for update to animate.
     */
    void makeMove(byte x, byte y, boolean swap) {
        if (((!this.animation && this.m_bFieldElements[y][x].m_state <= 0 && this.m_bFieldElements[y][x].m_type != 9 && this.m_bFieldElements[y][x].m_type != 8 && this.m_bFieldElements[y][x].m_type != 0 && this.m_bFieldElements[y][x].m_type != 1) || this.lighting || this.bomb)
                && (!this.lighting || this.m_bFieldElements[y][x].m_type != 0)
                && (!swap || this.m_bFieldElements[y][x].m_type >= 10)
                && this.m_ElementIndex <= 3) {
            if (this.m_MoveElement[0] == x && this.m_MoveElement[1] == y) {
                // selecting the same element again cancels the selection
                this.m_ElementMoved = (byte) 0;
                this.m_ElementIndex = 0;
                this.m_SelectAnimation = (byte) 0;
                this.m_SelectedAnimationTime = (short) 0;
                this.m_MoveElement[0] = -1;
                this.m_MoveElement[1] = -1;
                return;
            }
            // Stores the column, then the row, and advances the index by two.
            this.m_MoveElement[this.m_ElementIndex++] = x;
            this.m_MoveElement[this.m_ElementIndex++] = y;
            if (this.m_ElementIndex == 2 && !this.bomb && !this.lighting) {
            }
            this.m_GameFieldSelectionX = x;
            this.m_GameFieldSelectionY = y;
            this.m_GameFieldSelectionTargetXCalc = this.m_GameFieldSelectionX * 90 << 16;
            this.m_GameFieldSelectionTargetYCalc = this.m_GameFieldSelectionY * 90 << 16;
            if (this.m_ElementIndex == 4) {
                this.m_SelectionShowIdleTime = (short) 0;
                // Adjacent means the column and row differences add up to 1, so diagonal
                // neighbours do not count.
                if (Math.abs(this.m_MoveElement[0] - this.m_MoveElement[2]) + Math.abs(this.m_MoveElement[1] - this.m_MoveElement[3]) == 1 || swap) {
                    if (swap) {
                        this.bonus_cursor = false;
                    }
                    this.m_ElementMoved = (byte) 1;
                    this.m_SelectAnimation = (byte) 0;
                    this.m_SelectedAnimationTime = (short) 0;
                    this.start_timer = true;
                    SimpleCanvas.playSfx(9);
                    return;
                }
                // not adjacent: the second element becomes the new first selection
                if (!swap) {
                    this.m_ElementIndex = 0;
                    this.m_MoveElement[this.m_ElementIndex++] = x;
                    this.m_MoveElement[this.m_ElementIndex++] = y;
                }
                // Index 2 keeps the cell just picked as the only selection.
                SimpleCanvas.playSfx(6);
                this.m_ElementIndex = 2;
            }
        }
    }

    /**
     * Moves the cursor one playable cell in a direction (0 left, 1 up, 2 right, 3 down), skipping
     * cells coded 0 or -1. Left and right wrap round the row: going left from column 1, the border
     * at 0 sends the search to 9 and then on to 8. Going up past the top moves the cursor to the
     * bonus column, and going down past the bottom leaves it where it was.
     */
    void nextElementSelect(int direction) {
        int newX = this.m_GameFieldSelectionX;
        int newY = this.m_GameFieldSelectionY;
        if (direction == 0) {
            newX--;
            while (this.m_bField[newY][newX] < 1) {
                if (newX > 0) {
                    newX--;
                } else {
                    newX = 9;
                }
            }
            this.m_GameFieldSelectionX = (byte) newX;
            this.m_GameFieldSelectionY = (byte) newY;
        }
        if (direction == 1) {
            int newY2 = newY - 1;
            while (this.m_bField[newY2][newX] < 1) {
                if (newY2 > 0) {
                    newY2--;
                } else {
                    this.m_SelectionLevel = (byte) 0;
                    this.initMoveCursor = false;
                    this.MoveCursor = false;
                    this.m_GameFieldSelectionTargetXCalc = this.m_BonusOffset[this.m_BonusSelected][0] << 16;
                    this.m_GameFieldSelectionTargetYCalc = this.m_BonusOffset[this.m_BonusSelected][1] << 16;
                    this.MoveCursor = true;
                    return;
                }
            }
            this.m_GameFieldSelectionX = (byte) newX;
            this.m_GameFieldSelectionY = (byte) newY2;
        }
        if (direction == 2) {
            int newX2 = newX + 1;
            while (this.m_bField[newY][newX2] < 1) {
                if (newX2 < 9) {
                    newX2++;
                } else {
                    newX2 = 0;
                }
            }
            this.m_GameFieldSelectionX = (byte) newX2;
            this.m_GameFieldSelectionY = (byte) newY;
        }
        if (direction == 3) {
            int newY3 = newY + 1;
            while (this.m_bField[newY3][newX] < 1) {
                if (newY3 < 9) {
                    newY3++;
                } else {
                    return;
                }
            }
            this.m_GameFieldSelectionX = (byte) newX;
            this.m_GameFieldSelectionY = (byte) newY3;
        }
    }

    /**
     * Rebuilds the whole board after a drop refill: every plain cell gets a new random type, each
     * element keeps its state and artefact part number and starts eight rows up, the columns drop
     * 250 apart, and starting matches are then removed.
     */
    void refillElementsCreate() {
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                // The part number and state are read before setElement, and the part number is
                // written back after it.
                byte m_artefactPart = this.m_bFieldElements[j][i].m_artefactPart;
                byte m_state = this.m_bFieldElements[j][i].m_state;
                if (this.m_bField[j][i] >= 10 && this.m_bField[j][i] <= 14) {
                    this.m_bField[j][i] = (byte) (SimpleCanvas.rnd(5) + 10);
                }
                this.m_bFieldElements[j][i].setElement(this.m_bField[j][i], i, j - 8, m_state);
                this.m_bFieldElements[j][i].fall(8, false);
                this.m_bFieldElements[j][i].m_fallingDelay = (short) (i * 250);
                this.m_bFieldElements[j][i].m_artefactPart = m_artefactPart;
            }
        }
        removeMatch();
        SimpleCanvas.playSfx(8);
    }

    /**
     * Makes every element, the border included, fall by eight rows, each column after a random
     * delay of 200 plus rnd(50). update waits for this animation to end before
     * refillElementsCreate rebuilds the board.
     */
    void refillElementsDrop() {
        for (int i = 0; i < 10; i++) {
            int x_offset = SimpleCanvas.rnd(50) + 200;
            for (int j = 0; j < 10; j++) {
                this.m_bFieldElements[j][i].fall(8, false);
                this.m_bFieldElements[j][i].m_fallingDelay = (short) x_offset;
            }
        }
    }

    /**
     * Frees the level's images and tables and returns to GAMEINTRO, so the next INIT state loads
     * everything again through createGameField. drop_update stops update from running while this
     * is in progress.
     */
    void releaseGameField() {
        this.drop_update = true;
        this.redraw = false;
        this.init = false;
        this.light_line = false;
        this.m_ScoreFont = null;
        this.mImageHighlight = null;
        this.mImagePause = null;
        for (int i = 0; i < this.m_GameFieldElemens2.length; i++) {
            this.m_GameFieldElemens2[i] = null;
        }
        this.m_GameFieldElemens[0] = null;
        this.m_GameFieldElemens[1] = null;
        this.m_GameFieldElemens[2] = null;
        this.m_GameFieldElemens[3] = null;
        this.m_GameFieldElemens[4] = null;
        this.m_GameFieldElemens[5] = null;
        this.m_GameFieldElemens[6] = null;
        this.m_GameFieldElemens[7] = null;
        this.m_GameFieldElemens[8] = null;
        this.m_GameFieldElemens[9] = null;
        this.m_GameFieldElemens[10] = null;
        this.m_GameFieldElemens[11] = null;
        this.m_GameFieldElemens[12] = null;
        this.Artefact_Level_Complete = null;
        this.Star = null;
        this.LevelBackground = null;
        this.levelArtefactId = null;
        this.levelData = null;
        this.levelTime = null;
        this.levelSun4 = null;
        this.levelSun5 = null;
        this.levelSun6 = null;
        this.levelBackgroundId = null;
        this.levelBackgroundColor = null;
        this.levelCustomColor1 = null;
        this.levelCustomColor2 = null;
        this.m_Amulet = null;
        this.garbage_elements.removeAllElements();
        this.lighing_elements.removeAllElements();
        this.available_moves.removeAllElements();
        // Running out of lives while g_ispy is not 1 means a new game, which starts at the current
        // location's map offset.
        SimpleCanvas.g_newGame = this.gameLives <= 0 && SimpleCanvas.g_ispy != 1;
        if (SimpleCanvas.g_newGame) {
            SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location];
        }
        // update_data is true after a full load, so the first release after loading passes true.
        SimpleCanvas.updateData(this.update_data);
        this.update_data = false;
        for (int i2 = 0; i2 < 10; i2++) {
            for (int j = 0; j < 10; j++) {
                this.m_bFieldElements[j][i2] = null;
            }
        }
        this.artefactData = null;
        try {
            // Asks for a garbage collection and pauses half a second after the images are dropped.
            c2ma.android.J2MEProxy.gc();
            Thread.sleep(500L);
        } catch (Exception e) {
        }
        this.m_CurrentState = GAME_FIELD_STATE_GAMEINTRO;
        this.drop_update = false;
        System.out.println("Release gamefield!!");
    }

    // Replaces matched elements of the start layout by a type that differs from its neighbours.
    void removeMatch() {
        // The hourglass count is parked during the check and put back afterwards.
        this.num_of_Hourglass = this.gameHourglass;
        this.gameHourglass = 0;
        if (checkMatch(false)) {
            int et_new = 14;
            byte id1 = 0;
            byte id2 = 0;
            byte current = 0;
            for (int x = 1; x < 9; x++) {
                for (int y = 1; y < 9; y++) {
                    if (this.m_bMatchMap[x][y]) {
                        // x is the row index here: a cell whose upper and lower neighbours are
                        // also flagged lies inside a vertical run, and its left and right
                        // neighbours are the types to avoid. In the horizontal case the roles
                        // swap.
                        if (this.m_bMatchMap[x - 1][y] && this.m_bMatchMap[x + 1][y]) {
                            current = this.m_bFieldElements[x][y].m_type;
                            id1 = this.m_bFieldElements[x][y - 1].m_type;
                            id2 = this.m_bFieldElements[x][y + 1].m_type;
                            et_new = 10;
                        } else if (this.m_bMatchMap[x][y - 1] && this.m_bMatchMap[x][y + 1]) {
                            current = this.m_bFieldElements[x][y].m_type;
                            id1 = this.m_bFieldElements[x - 1][y].m_type;
                            id2 = this.m_bFieldElements[x + 1][y].m_type;
                            et_new = 10;
                        }
                        if (et_new == 10) {
                            // Picks the lowest code from 10 up that differs from the cell and from
                            // both neighbours; a cell of 12 between neighbours 10 and 11 becomes
                            // 13. With three codes excluded the result is at most 13.
                            while (current == et_new || id1 == et_new || id2 == et_new) {
                                et_new++;
                            }
                            this.m_bFieldElements[x][y].m_type = (byte) et_new;
                            this.m_bField[x][y] = (byte) et_new;
                            this.m_bMatchMap[x][y] = false;
                            et_new = 14;
                        }
                    }
                }
            }
            // The map is cleared so that update does not remove cells from the new board.
            for (int x2 = 1; x2 < 9; x2++) {
                for (int y2 = 1; y2 < 9; y2++) {
                    this.m_bMatchMap[x2][y2] = false;
                }
            }
        }
        this.gameHourglass = this.num_of_Hourglass;
    }

    /**
     * On the completion screen only the Continue button counts. In play, presses are ignored while
     * the level is ending or lighting shots are running; the left HUD picks bonuses, the right HUD
     * pauses or fires the amulet, and a press on the board picks that cell and is remembered for
     * touchReleaseEvent.
     */
    void touchEvent(int x, int y) {
        this.lastTouchX = -1;
        this.lastTouchY = -1;
        if (this.m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE) {
            if (x > 213 && y > ((short) (SimpleCanvas.AppHeight - (SimpleMidlet.BUTTON_HEIGHT * 2))) && x < 1066 && y < ((short) (SimpleCanvas.AppHeight - (SimpleMidlet.BUTTON_HEIGHT * 2))) + SimpleMidlet.BUTTON_HEIGHT) {
                this.selectedContinue = 4;
            }
            return;
        }
        if (this.m_CurrentState != GAME_FIELD_STATE_GAME || this.m_FieldArtefactPartsCollect == this.m_FieldArtefactParts || this.using_lighting) {
            return;
        }
        if (x < this.m_GameFieldElemens[7].getWidth()) {
            // The top 215/600 of the left HUD's height holds no bonus, and the rest is split into
            // four equal bands for hourglass, lighting, swap and bomb. A 600-pixel image gives a
            // top of 215 and bands of 96, so y = 400 falls in band 1, lighting; bands past the
            // fourth select nothing.
            int top = (this.m_GameFieldElemens[7].getHeight() * 215) / 600;
            int side = y - top;
            if (side > 0) {
                this.m_BonusSelected = (byte) (side / ((this.m_GameFieldElemens[7].getHeight() - top) / 4));
                switch (this.m_BonusSelected) {
                    case 0:
                        useHourglass();
                        break;
                    case 1:
                        useLighting();
                        this.bonus_cursor_offset = (byte) 4;
                        break;
                    case 2:
                        useSwap();
                        this.bonus_cursor_offset = (byte) 6;
                        break;
                    case 3:
                        useBomb();
                        this.bonus_cursor_offset = (byte) 5;
                        break;
                    default:
                        break;
                }
                this.start_timer = true;
            }
        }
        if (x > SimpleCanvas.AppWidth - this.m_GameFieldElemens[6].getWidth()) {
            // Right HUD: the top 160/600 of its height pauses, and everything below 400/600 fires
            // the amulet.
            if (y < (this.m_GameFieldElemens[6].getHeight() * 160) / 600) {
                SimpleCanvas.instance.pauseApp();
            }
            if (y > (this.m_GameFieldElemens[6].getHeight() * 400) / 600) {
                usePoseidon();
            }
        }
        if (x > 280 && x < 1000 && y > this.GAME_FIELD_OFFSET_Y && y < this.GAME_FIELD_OFFSET_Y + 720) {
            this.lastTouchX = x;
            this.lastTouchY = y;
            // Column and row are 1-based; the bounds test keeps both within 1 to 8.
            makeMove((byte) (((x - 280) / 90) + 1), (byte) (((y - this.GAME_FIELD_OFFSET_Y) / 90) + 1), this.swap);
        }
    }

    /**
     * Turns a drag from the touched cell into one direction key. The larger of the column and row
     * change wins, ties go horizontal, and a release in the same cell, or after a press off the
     * board, does nothing.
     */
    void touchReleaseEvent(int x, int y) {
        if (this.lastTouchX < 0 || this.using_lighting || this.m_CurrentState != GAME_FIELD_STATE_GAME || this.m_FieldArtefactPartsCollect == this.m_FieldArtefactParts) {
            return;
        }
        int ex = getElementX(this.lastTouchX);
        int ox = getElementX(x);
        int ey = getElementY(this.lastTouchY);
        int oy = getElementY(y);
        if (Math.abs(ex - ox) >= Math.abs(ey - oy)) {
            if (ex > ox) {
                // Clearing MoveCursor first matters because keyboardEvent ignores direction keys
                // while the cursor glides. Actions 2 and 5 are LEFT and RIGHT, so with one cell
                // picked the swap goes to that neighbour.
                this.MoveCursor = false;
                keyboardEvent(0, 2);
                return;
            } else if (ox > ex) {
                this.MoveCursor = false;
                keyboardEvent(0, 5);
                return;
            } else {
                return;
            }
        }
        // Actions 1 and 6 are UP and DOWN.
        if (ey > oy) {
            this.MoveCursor = false;
            keyboardEvent(0, 1);
        } else if (oy > ey) {
            this.MoveCursor = false;
            keyboardEvent(0, 6);
        }
    }

    /**
     * Advances one frame by tdelta milliseconds. Before play it walks through the intro states and
     * loading. In play it runs, in order, label aging, the hint outline, the amulet and artefact
     * displays, refills, the light sweep, bonus effects, the swap stage, cell removal with element
     * animation, match checks, bottom collection, gravity, level completion, the timer and the
     * hints; most of the later steps run only while nothing animates.
     */
    void update(long tdelta) {
        if (!this.drop_update) {
            if (this.poseidonChargeTime >= 0) {
                this.poseidonChargeTime--;
            }
            // Past the last location: show the end hint once, wait for it to close, then restart
            // at location 0 on the next cycle, which raises the garbage cap.
            if (SimpleCanvas.g_location > 58) {
                if (!SimpleCanvas.showSplash && !this.showEndScreen) {
                    SimpleCanvas.initHint((short) 1280, SimpleCanvas.AppHeight, (short) 50, 60000, (byte) 0);
                    this.showEndScreen = true;
                    return;
                } else if (!this.showEndScreen || SimpleCanvas.showHint) {
                    return;
                } else {
                    SimpleCanvas.g_location = 0;
                    SimpleCanvas.ispy_location = 0;
                    SimpleCanvas.g_cycle++;
                    this.showEndScreen = false;
                }
            }
            if (this.m_CurrentState == GAME_FIELD_STATE_GAMEINTRO) {
                System.out.println("GAME_FIELD_STATE_GAMEINTRO");
                // Continuing a game or skipping the intro goes straight to INIT; otherwise the
                // splashes are shown, each clearing redraw, with LOCATIONINTRO and LOCATIONMAP
                // following in turn.
                if (SimpleCanvas.g_skipintro || !SimpleCanvas.g_newGame) {
                    this.m_CurrentState = GAME_FIELD_STATE_INIT;
                } else if (SimpleCanvas.g_ispy == 1) {
                    this.m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
                    SimpleCanvas.g_ispy = (byte) 0;
                } else {
                    this.redraw = false;
                    SimpleCanvas.initSplash((byte) 1, (byte) 0, (byte) 0);
                    this.m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
                }
            } else if (this.m_CurrentState == GAME_FIELD_STATE_LOCATIONINTRO) {
                System.out.println("SimpleCanvas.ispy_location= " + ((int) SimpleCanvas.ispy_location));
                System.out.println("SimpleCanvas.g_skipintro= " + SimpleCanvas.g_skipintro);
                if (SimpleCanvas.g_skipintro) {
                    this.m_CurrentState = GAME_FIELD_STATE_INIT;
                } else {
                    this.redraw = false;
                    SimpleCanvas.initSplash((byte) 2, (byte) (SimpleCanvas.ispy_location + 1), (byte) SimpleCanvas.ispy_location);
                    this.m_CurrentState = GAME_FIELD_STATE_LOCATIONMAP;
                }
            } else if (this.m_CurrentState == GAME_FIELD_STATE_LOCATIONMAP) {
                System.out.println("GAME_FIELD_STATE_LOCATIONMAP");
                if (SimpleCanvas.g_skipintro) {
                    this.m_CurrentState = GAME_FIELD_STATE_INIT;
                } else {
                    this.redraw = false;
                    SimpleCanvas.initSplash((byte) 4, (byte) -1, (byte) 0);
                    this.m_CurrentState = GAME_FIELD_STATE_INIT;
                }
            } else if (this.m_CurrentState == GAME_FIELD_STATE_INIT) {
                System.out.println("GAME_FIELD_STATE_INIT");
                try {
                    // The first INIT after loading or a release loads everything; later INIT
                    // passes only rebuild the board.
                    if (!this.init) {
                        SimpleCanvas.initLoading((byte) 20);
                        createGameField();
                        SimpleCanvas.loadingUpdate();
                        this.init = true;
                        SimpleCanvas.stopAll();
                        this.m_CurrentState = GAME_FIELD_STATE_GAME;
                    } else {
                        this.m_CurrentState = GAME_FIELD_STATE_GAME;
                        initGameField();
                    }
                } catch (Exception e) {
                    System.out.println("tutaj");
                }
            } else if (this.m_CurrentState == GAME_FIELD_STATE_GAME) {
                if (this.points.size() > 0) {
                    // Labels age by tdelta; the index steps back after a removal so the entry
                    // shifted into its place is not skipped.
                    for (int i = 0; i < this.points.size(); i++) {
                        int pdelta = (int) (((Integer) this.points_time.elementAt(i)).intValue() - tdelta);
                        if (pdelta < 0) {
                            this.points.removeElementAt(i);
                            this.points_coords.removeElementAt(i);
                            this.points_time.removeElementAt(i);
                            i--;
                        } else {
                            this.points_time.setElementAt(new Integer(pdelta), i);
                        }
                    }
                }
                if (this.available_moves.size() > 0 && !this.m_SelectionShow && !this.animation && this.m_SelectionShowIdleTime >= 10000) {
                    // show the next possible move as a running outline
                    int move = ((Integer) this.available_moves.elementAt(this.currentAvailableMove)).intValue();
                    byte id = this.currentAvailableMove + 1 < this.available_moves.size() ? (byte) (this.currentAvailableMove + 1) : 0;
                    this.currentAvailableMove = id;
                    // Left is the first cell's left edge and right, 370 + (x2 - 1) * 90, is the
                    // second cell's right edge, and top and bottom follow the same way. Example:
                    // cells (3, 4) and (4, 4) give left 460, right 640, top offset + 270 and
                    // bottom offset + 360. The whole trail starts at the top-left corner.
                    this.m_SelectionRect[0] = (short) ((((move >> 24) - 1) * 90) + 280);
                    this.m_SelectionRect[1] = (short) (this.GAME_FIELD_OFFSET_Y + ((((move >> 16) & 255) - 1) * 90));
                    this.m_SelectionRect[2] = (short) ((((move >> 8) & 255) - 1) * 90 + 370);
                    this.m_SelectionRect[3] = (short) ((((move & 255) - 1) * 90) + (this.GAME_FIELD_OFFSET_Y + 90));
                    for (int i2 = 0; i2 < 20; i2++) {
                        this.m_SelectionCoordinates[i2 * 2] = this.m_SelectionRect[0];
                        this.m_SelectionCoordinates[(i2 * 2) + 1] = this.m_SelectionRect[1];
                    }
                    this.m_SelectionShowTime = (short) 0;
                    this.m_SelectionShow = true;
                    this.m_SelectionHide = false;
                } else if (this.m_SelectionShow) {
                    // The outline stops when the board animates or the player acts. After 10
                    // seconds on screen its head stops so the trail shrinks, and it ends once the
                    // first and last points meet.
                    if (this.animation || this.m_SelectionShowIdleTime < 10000) {
                        this.m_SelectionShow = false;
                    }
                    if (this.m_SelectionShowTime > 10000) {
                        if (this.m_SelectionCoordinates[0] == this.m_SelectionCoordinates[38] && this.m_SelectionCoordinates[1] == this.m_SelectionCoordinates[39]) {
                            this.m_SelectionShow = false;
                            this.m_SelectionHide = false;
                        } else {
                            this.m_SelectionHide = true;
                        }
                    } else if (this.start_timer) {
                        this.m_SelectionShowTime = (short) (this.m_SelectionShowTime + tdelta);
                    }
                }
                // Idle time counts only once the timer has started and only while nothing
                // animates.
                if (!this.start_timer || this.animation) {
                    this.m_SelectionShowIdleTime = (short) 0;
                } else {
                    this.m_SelectionShowIdleTime = (short) (this.m_SelectionShowIdleTime + tdelta);
                }
                if (this.m_SelectionShow) {
                    // The head advances 540 px/s in 4 px steps, clockwise: right along the top,
                    // down the right side, left along the bottom, up the left side. step carries
                    // what is left of a step round a corner. Each step first shifts the trail by
                    // one point.
                    this.m_SelectionLen = (short) ((int) (540L * tdelta) / 1000 + this.m_SelectionLen);
                    int step = 4;
                    // Example: a tdelta of 33 adds 540 * 33 / 1000 = 17 pixels, which makes four
                    // 4-pixel steps and leaves 1.
                    while (this.m_SelectionLen > 4) {
                        this.m_SelectionLen = (short) (this.m_SelectionLen - 4);
                        for (int j = 19; j >= 1; j--) {
                            this.m_SelectionCoordinates[j * 2] = this.m_SelectionCoordinates[(j - 1) * 2];
                            this.m_SelectionCoordinates[(j * 2) + 1] = this.m_SelectionCoordinates[((j - 1) * 2) + 1];
                        }
                        if (this.m_SelectionHide) {
                            break;
                        }
                        if (this.m_SelectionCoordinates[1] == this.m_SelectionRect[1]) {
                            if (this.m_SelectionCoordinates[0] + step < this.m_SelectionRect[2]) {
                                this.m_SelectionCoordinates[0] += step;
                            } else {
                                step -= this.m_SelectionRect[2] - this.m_SelectionCoordinates[0];
                                this.m_SelectionCoordinates[0] = this.m_SelectionRect[2];
                            }
                        }
                        if (this.m_SelectionCoordinates[0] == this.m_SelectionRect[2]) {
                            if (this.m_SelectionCoordinates[1] + step < this.m_SelectionRect[3]) {
                                this.m_SelectionCoordinates[1] += step;
                            } else {
                                step -= this.m_SelectionRect[3] - this.m_SelectionCoordinates[1];
                                this.m_SelectionCoordinates[1] = this.m_SelectionRect[3];
                            }
                        }
                        if (this.m_SelectionCoordinates[1] == this.m_SelectionRect[3]) {
                            if (this.m_SelectionCoordinates[0] - step > this.m_SelectionRect[0]) {
                                this.m_SelectionCoordinates[0] -= step;
                            } else {
                                step -= this.m_SelectionCoordinates[0] - this.m_SelectionRect[0];
                                this.m_SelectionCoordinates[0] = this.m_SelectionRect[0];
                            }
                        }
                        if (this.m_SelectionCoordinates[0] == this.m_SelectionRect[0]) {
                            if (this.m_SelectionCoordinates[1] - step > this.m_SelectionRect[1]) {
                                this.m_SelectionCoordinates[1] -= step;
                            } else {
                                step -= this.m_SelectionCoordinates[1] - this.m_SelectionRect[1];
                                this.m_SelectionCoordinates[1] = this.m_SelectionRect[1];
                            }
                        }
                    }
                }
                // Full amulet: a one-time hint on the first two locations, and m_amuletoffset
                // cycles through 1 to 7 every 100 ms.
                if (this.poseidonEnergy >= 65536) {
                    if (!SimpleCanvas.showHint && !this.animation && !this.amulet_hint && SimpleCanvas.g_location < 2) {
                        SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 131, HINT_TIMEOUT, (byte) 0);
                        this.amulet_hint = true;
                    }
                    if (this.m_amulettime >= 100) {
                        this.m_amulettime = (short) (this.m_amulettime - 100);
                        byte tbyte = this.m_amuletoffset;
                        if (tbyte < 7) {
                            tbyte = (byte) (tbyte + 1);
                        } else {
                            tbyte = 1;
                        }
                        this.m_amuletoffset = tbyte;
                    } else {
                        this.m_amulettime = (short) (this.m_amulettime + tdelta);
                    }
                } else {
                    // Charging amulet: a one-time hint during the first cycle, and the offset
                    // rests at 0.
                    if (!SimpleCanvas.showHint && !this.animation && this.poseidonEnergy > 0 && !this.amulet_chargehint && SimpleCanvas.g_location >= 0 && SimpleCanvas.g_cycle == 0) {
                        SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 132, HINT_TIMEOUT, (byte) 0);
                        this.amulet_chargehint = true;
                    }
                    this.m_amuletoffset = (byte) 0;
                }
                // The icon fill grows toward collected * 90 / parts pixels at a rate that covers
                // the full target in 3 seconds. Example: 1 of 4 parts gives 22 pixels, and a 30 ms
                // frame adds 22 * 65536 * 30 / 3000 = 14417, about 0.22 pixels.
                int de = this.m_FieldArtefactParts;
                if (de <= 0) {
                    de = 1;
                }
                if (this.m_FieldArtefactPartsView >> 16 < (this.m_FieldArtefactPartsCollect * 90) / de) {
                    this.m_FieldArtefactPartsView = (int) (this.m_FieldArtefactPartsView + (((this.m_FieldArtefactPartsCollect * 90) / de) << 16) * tdelta / 3000L);
                    if (this.m_FieldArtefactPartsView >> 16 > (this.m_FieldArtefactPartsCollect * 90) / de) {
                        this.m_FieldArtefactPartsView = ((this.m_FieldArtefactPartsCollect * 90) / de) << 16;
                    }
                }
                // Refill: clears any pick and stops the sweep, then drops the board; CREATE_REFILL
                // waits further down for the drop to finish.
                if (this.refillstate == DROP_REFILL) {
                    this.m_ElementIndex = 0;
                    this.m_SelectedAnimationTime = (short) 0;
                    this.light_line = false;
                    this.refillstate = CREATE_REFILL;
                    refillElementsDrop();
                }
                if (this.light_line) {
                    for (int i4 = 1; i4 < 9; i4++) {
                        // At 16 ms per frame each row moves about 15 pixels.
                        this.light_line_coord[i4] += this.light_line_speed * tdelta;
                    }
                    // The sweep ends when row 8, the last to start, passes 720 pixels; a new one
                    // starts after 10 seconds.
                    if (this.light_line_coord[8] >> 16 > 720) {
                        this.light_line = false;
                    }
                } else if (this.light_line_delay < 10000) {
                    this.light_line_delay = (int) (this.light_line_delay + tdelta);
                } else {
                    for (int i5 = 1; i5 < 9; i5++) {
                        this.light_line_coord[i5] = (-((i5 * 90) << 16)) + ((SimpleCanvas.rnd(40) - 20) << 16);
                    }
                    this.light_line = true;
                    this.light_line_delay = 0;
                }
                // 25 frames per second over 36 frames. The time is a short, so after 32767 ms it
                // wraps negative and is restarted; a new first pick or a cursor move restarts it
                // too.
                this.m_SelectedAnimationTime = (short) (this.m_SelectedAnimationTime + tdelta);
                this.m_SelectAnimation = (byte) ((this.m_SelectedAnimationTime / 40) % GAME_FIELD_ELEMENT_FRAMES);
                if ((this.m_ElementIndex == 2 && this.last_m_ElementIndex == 0) || this.m_SelectedAnimationTime < 0 || this.last_m_GameFieldSelectionX != this.m_GameFieldSelectionX || this.last_m_GameFieldSelectionY != this.m_GameFieldSelectionY) {
                    this.m_SelectAnimation = (byte) 0;
                    this.m_SelectedAnimationTime = (short) 0;
                }
                this.last_m_ElementIndex = this.m_ElementIndex;
                this.last_m_GameFieldSelectionX = this.m_GameFieldSelectionX;
                this.last_m_GameFieldSelectionY = this.m_GameFieldSelectionY;
                // Recomputed on every call: the effects below and each element's update set it
                // while anything is still moving.
                this.animation = false;
                // Bomb: flags the plain cells in the 3x3 block around the picked cell, where
                // m_MoveElement[1] is the row. The count drops unless godMode is on with a single
                // bomb left.
                if (this.m_ElementIndex == 2 && this.bomb) {
                    this.bonus_cursor = false;
                    this.animation = true;
                    int px = this.m_MoveElement[1] - 1;
                    for (int i6 = 0; i6 < 3; i6++) {
                        int py = this.m_MoveElement[0] - 1;
                        for (int j2 = 0; j2 < 3; j2++) {
                            if (this.m_bFieldElements[px][py].m_type >= 10 && this.m_bFieldElements[px][py].m_type <= 14) {
                                this.m_bMatchMap[px][py] = true;
                            }
                            py++;
                        }
                        px++;
                    }
                    if (!SimpleCanvas.godMode || this.gameBomb > 1) {
                        this.gameBomb--;
                    }
                    this.m_ElementIndex = 0;
                    this.bomb = false;
                }
                if (!this.lighting) {
                    this.using_lighting = false;
                }
                // Lighting: the first pass queues every cell with the picked cell's code, scanning
                // rows 9 to 1. Later passes fire one shot at a time at a random queued cell and
                // flag it on arrival; when the queue is empty one lighting is used up, and godMode
                // refunds it.
                if ((this.m_ElementIndex == 2 && this.lighting) || this.using_lighting) {
                    this.bonus_cursor = false;
                    this.animation = true;
                    if (!this.lighting_init) {
                        byte et_type = this.m_bField[this.m_MoveElement[1]][this.m_MoveElement[0]];
                        for (int i7 = 9; i7 > 0; i7--) {
                            for (int j3 = 0; j3 < 10; j3++) {
                                if (this.m_bField[i7][j3] == et_type) {
                                    this.lighing_elements.addElement(new Short((short) ((i7 << 8) + j3)));
                                }
                            }
                        }
                        this.lighting_init = true;
                        this.using_lighting = true;
                    } else if (!this.energy_shot) {
                        if (this.lighing_elements.size() == 0) {
                            this.lighting_init = false;
                            this.lighting = false;
                            this.m_ElementIndex = 0;
                            this.gameLighting--;
                            if (SimpleCanvas.godMode) {
                                this.gameLighting++;
                            }
                            this.using_lighting = false;
                        } else {
                            int pick = SimpleCanvas.rnd(this.lighing_elements.size());
                            this.energy_target = ((Short) this.lighing_elements.elementAt(pick)).shortValue();
                            this.lighing_elements.removeElementAt(pick);
                            // Shots fall straight down from the board's top edge in the target's
                            // column, so Vx stays 0. The pull is a tenth of the distance per
                            // millisecond, in 16.16.
                            this.m_EnergyScreenGroundY = this.GAME_FIELD_OFFSET_Y + (((this.energy_target >> 8) - 1) * 90);
                            this.m_EnergyScreenGroundX = (((this.energy_target & 0xff) - 1) * 90) + 280;
                            this.m_EnergyScreenY = this.GAME_FIELD_OFFSET_Y;
                            this.m_EnergyScreenX = this.m_EnergyScreenGroundX;
                            this.m_EnergyScreenYCalc = this.m_EnergyScreenY << 16;
                            this.m_EnergyScreenXCalc = this.m_EnergyScreenX << 16;
                            this.m_EnergyGravityVy = ((this.m_EnergyScreenGroundY - this.m_EnergyScreenY) << 16) / 10;
                            this.m_EnergyGravityVx = ((this.m_EnergyScreenGroundX - this.m_EnergyScreenX) << 16) / 10;
                            this.energy_shot = true;
                        }
                    } else if (this.m_EnergyScreenY == this.m_EnergyScreenGroundY && this.m_EnergyScreenX == this.m_EnergyScreenGroundX) {
                        this.m_EnergyVy = 0;
                        this.m_EnergyVx = 0;
                        this.energy_shot = false;
                        this.m_bMatchMap[this.energy_target >> 8][this.energy_target & 0xff] = true;
                    } else {
                        // The position moves by the old velocity, then the velocity grows by pull
                        // * tdelta. Clamping to the target stops any overshoot, so the arrival
                        // test above can match exactly.
                        this.m_EnergyScreenYCalc += this.m_EnergyVy;
                        this.m_EnergyScreenXCalc += this.m_EnergyVx;
                        this.m_EnergyVy = (int) (this.m_EnergyVy + (this.m_EnergyGravityVy * tdelta));
                        this.m_EnergyVx = (int) (this.m_EnergyVx + (this.m_EnergyGravityVx * tdelta));
                        this.m_EnergyScreenY = this.m_EnergyScreenYCalc >> 16;
                        this.m_EnergyScreenX = this.m_EnergyScreenXCalc >> 16;
                        if (this.m_EnergyGravityVx < 0) {
                            this.m_EnergyScreenX = this.m_EnergyScreenX < this.m_EnergyScreenGroundX ? this.m_EnergyScreenGroundX : this.m_EnergyScreenX;
                        } else if (this.m_EnergyGravityVx > 0) {
                            this.m_EnergyScreenX = this.m_EnergyScreenX > this.m_EnergyScreenGroundX ? this.m_EnergyScreenGroundX : this.m_EnergyScreenX;
                        }
                        if (this.m_EnergyGravityVy < 0) {
                            this.m_EnergyScreenY = this.m_EnergyScreenY < this.m_EnergyScreenGroundY ? this.m_EnergyScreenGroundY : this.m_EnergyScreenY;
                        } else if (this.m_EnergyGravityVy > 0) {
                            this.m_EnergyScreenY = this.m_EnergyScreenY > this.m_EnergyScreenGroundY ? this.m_EnergyScreenGroundY : this.m_EnergyScreenY;
                        }
                    }
                }
                // Amulet: the first pass queues targets; then shots fly one at a time from a point
                // on the right HUD with a pull of 1/500 of the distance per millisecond, each
                // flagging its cell on arrival. The energy is emptied when the queue runs out.
                if (this.poseidon) {
                    this.bonus_cursor = false;
                    this.animation = true;
                    if (!this.poseidon_init) {
                        // targets: the element above each bonus, one random garbage element and 14 random elements
                        short e_target = -1;
                        for (int i8 = 0; i8 < 10; i8++) {
                            e_target = -1;
                            for (int j4 = 9; j4 > 0; j4--) {
                                // Scanning each column bottom-up, e_target is the last cell coded
                                // 9..14 met lower down, so each bonus or artefact part targets
                                // that cell.
                                if (this.m_bField[j4][i8] >= 2 && this.m_bField[j4][i8] <= 7 && e_target >= 0 && !this.lighing_elements.contains(new Short(e_target))) {
                                    this.lighing_elements.addElement(new Short(e_target));
                                } else if (this.m_bField[j4][i8] >= 9 && this.m_bField[j4][i8] <= 14) {
                                    e_target = (short) ((j4 << 8) + i8);
                                }
                                if (this.m_bField[j4][i8] == 9) {
                                    this.garbage_elements.addElement(new Short((short) ((j4 << 8) + i8)));
                                }
                            }
                        }
                        // One random garbage cell joins the targets.
                        if (this.garbage_elements.size() > 0) {
                            int pick = SimpleCanvas.rnd(this.garbage_elements.size());
                            this.lighing_elements.addElement(this.garbage_elements.elementAt(pick));
                            this.garbage_elements.removeAllElements();
                        }
                        int inaccurate_count = 0;
                        // Keeps drawing random cells at row and column rnd(8) + 1 until 14
                        // distinct plain elements are queued.
                        while (inaccurate_count < 14) {
                            int rx = SimpleCanvas.rnd(8) + 1;
                            int ry = SimpleCanvas.rnd(8) + 1;
                            if (this.m_bField[ry][rx] >= 10 && this.m_bField[ry][rx] <= 14 && !this.lighing_elements.contains(new Short((short) ((ry << 8) + rx)))) {
                                inaccurate_count++;
                                this.lighing_elements.addElement(new Short((short) (rx + (ry << 8))));
                            }
                        }
                        if (this.lighing_elements.size() > 0) {
                            // Spreads amuletClipHeight over the queued shots.
                            this.amuletClipHeightDelta = this.amuletClipHeight / this.lighing_elements.size();
                        }
                        this.poseidon_init = true;
                    } else if (!this.energy_shot) {
                        if (this.lighing_elements.size() == 0) {
                            this.poseidonEnergy = 0;
                            this.poseidon_init = false;
                            this.poseidon = false;
                            this.m_ElementIndex = 0;
                        } else {
                            int pick = SimpleCanvas.rnd(this.lighing_elements.size());
                            this.energy_target = ((Short) this.lighing_elements.elementAt(pick)).shortValue();
                            this.lighing_elements.removeElementAt(pick);
                            // Launch point: 120/244 of the right HUD's width in from the screen's
                            // right edge, and 505/600 of its height down.
                            this.m_EnergyScreenX = SimpleCanvas.AppWidth - ((this.m_GameFieldElemens[6].getWidth() * 120) / 244);
                            this.m_EnergyScreenY = (this.m_GameFieldElemens[6].getHeight() * 505) / 600;
                            this.m_EnergyScreenYCalc = this.m_EnergyScreenY << 16;
                            this.m_EnergyScreenXCalc = this.m_EnergyScreenX << 16;
                            this.m_EnergyScreenGroundY = this.GAME_FIELD_OFFSET_Y + (((this.energy_target >> 8) - 1) * 90);
                            this.m_EnergyScreenGroundX = (((this.energy_target & 0xff) - 1) * 90) + 280;
                            this.m_EnergyGravityVy = ((this.m_EnergyScreenGroundY - this.m_EnergyScreenY) << 16) / 500;
                            this.m_EnergyGravityVx = ((this.m_EnergyScreenGroundX - this.m_EnergyScreenX) << 16) / 500;
                            this.energy_shot = true;
                            this.amuletClipHeight -= this.amuletClipHeightDelta;
                            this.amuletClipHeight = this.amuletClipHeight < 0 ? 0 : this.amuletClipHeight;
                        }
                        // Sound 1 plays at each launch and once more when the queue empties.
                        SimpleCanvas.playSfx(1);
                    } else if (this.m_EnergyScreenY == this.m_EnergyScreenGroundY && this.m_EnergyScreenX == this.m_EnergyScreenGroundX) {
                        this.m_EnergyVy = 0;
                        this.m_EnergyVx = 0;
                        this.energy_shot = false;
                        this.m_bMatchMap[this.energy_target >> 8][this.energy_target & 0xff] = true;
                    } else {
                        this.m_EnergyScreenYCalc += this.m_EnergyVy;
                        this.m_EnergyScreenXCalc += this.m_EnergyVx;
                        this.m_EnergyVy = (int) (this.m_EnergyVy + (this.m_EnergyGravityVy * tdelta));
                        this.m_EnergyVx = (int) (this.m_EnergyVx + (this.m_EnergyGravityVx * tdelta));
                        this.m_EnergyScreenY = this.m_EnergyScreenYCalc >> 16;
                        this.m_EnergyScreenX = this.m_EnergyScreenXCalc >> 16;
                        if (this.m_EnergyGravityVx < 0) {
                            this.m_EnergyScreenX = this.m_EnergyScreenX < this.m_EnergyScreenGroundX ? this.m_EnergyScreenGroundX : this.m_EnergyScreenX;
                        } else if (this.m_EnergyGravityVx > 0) {
                            this.m_EnergyScreenX = this.m_EnergyScreenX > this.m_EnergyScreenGroundX ? this.m_EnergyScreenGroundX : this.m_EnergyScreenX;
                        }
                        if (this.m_EnergyGravityVy < 0) {
                            this.m_EnergyScreenY = this.m_EnergyScreenY < this.m_EnergyScreenGroundY ? this.m_EnergyScreenGroundY : this.m_EnergyScreenY;
                        } else if (this.m_EnergyGravityVy > 0) {
                            this.m_EnergyScreenY = this.m_EnergyScreenY > this.m_EnergyScreenGroundY ? this.m_EnergyScreenGroundY : this.m_EnergyScreenY;
                        }
                    }
                }
                // Stage 1: both elements start moving toward each other's cells; stage 2 waits for
                // the animations.
                if (this.m_ElementMoved == 1) {
                    this.m_bFieldElements[this.m_MoveElement[1]][this.m_MoveElement[0]].move(this.m_MoveElement[2], this.m_MoveElement[3]);
                    this.m_bFieldElements[this.m_MoveElement[3]][this.m_MoveElement[2]].move(this.m_MoveElement[0], this.m_MoveElement[1]);
                    this.m_ElementMoved = (byte) 2;
                }
                // Removal runs over rows 9 to 1 and all columns. A flagged cell with m_survive
                // loses the flag and the survive mark instead; a flagged dead cell is emptied and
                // pays out its bonus; any other flagged cell starts dying, so its removal finishes
                // on a later call once the element reports m_dead.
                for (int i9 = 9; i9 > 0; i9--) {
                    for (int j5 = 0; j5 < 10; j5++) {
                        if (this.m_bMatchMap[i9][j5]) {
                            if (this.m_bFieldElements[i9][j5].m_survive) {
                                this.m_bMatchMap[i9][j5] = false;
                                this.m_bFieldElements[i9][j5].m_survive = false;
                            } else if (this.m_bFieldElements[i9][j5].m_dead) {
                                // Codes 3 to 7 add a bomb, hourglass, life, lighting or swap, with
                                // a one-time hint for all but the life.
                                switch (this.m_bField[i9][j5]) {
                                    case 3:
                                        this.gameBomb++;
                                        if (!SimpleCanvas.showHint && !this.bomb_get_hint) {
                                            SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 179, HINT_TIMEOUT, (byte) 0);
                                            this.bomb_get_hint = true;
                                        }
                                        break;
                                    case 4:
                                        this.gameHourglass++;
                                        if (!SimpleCanvas.showHint && !this.hour_get_hint) {
                                            SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 181, HINT_TIMEOUT, (byte) 0);
                                            this.hour_get_hint = true;
                                        }
                                        break;
                                    case 5:
                                        this.gameLives++;
                                        break;
                                    case 6:
                                        this.gameLighting++;
                                        if (!SimpleCanvas.showHint && !this.light_get_hint) {
                                            SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 180, HINT_TIMEOUT, (byte) 0);
                                            this.light_get_hint = true;
                                        }
                                        break;
                                    case 7:
                                        this.gameSwap++;
                                        if (!SimpleCanvas.showHint && !this.swap_get_hint) {
                                            SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 178, HINT_TIMEOUT, (byte) 0);
                                            this.swap_get_hint = true;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                this.m_bField[i9][j5] = 1;
                                this.m_bFieldElements[i9][j5].m_type = 1;
                                this.m_bFieldElements[i9][j5].m_dead = false;
                                this.m_bMatchMap[i9][j5] = false;
                                // An emptied cell that carries a part number counts as a collected
                                // artefact part.
                                if (this.m_bFieldElements[i9][j5].m_artefactPart > 0) {
                                    this.m_FieldArtefactPartsCollect = (byte) (this.m_FieldArtefactPartsCollect + 1);
                                }
                            } else {
                                this.m_bFieldElements[i9][j5].die();
                            }
                            if (SimpleCanvas.jesusMode) {
                                this.m_FieldArtefactPartsCollect = this.m_FieldArtefactParts;
                            }
                        }
                        // A landed element writes its type back to m_bField, which checkFallItems
                        // left unchanged.
                        if (this.m_bFieldElements[i9][j5].m_falldown) {
                            this.m_bFieldElements[i9][j5].m_falldown = false;
                            this.m_bField[i9][j5] = this.m_bFieldElements[i9][j5].m_type;
                        }
                        this.animation = this.m_bFieldElements[i9][j5].update(tdelta) || this.animation;
                    }
                }
                // Rebuilds after a drop refill once everything has settled and no hint is open.
                if (!SimpleCanvas.showHint && !this.animation && this.refillstate == CREATE_REFILL) {
                    SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 102, HINT_TIMEOUT, (byte) 0);
                    refillElementsCreate();
                    this.animation = true;
                    this.refillstate = NO_REFILL;
                }
                if (this.light_line && (this.animation || this.bonus_cursor)) {
                    this.light_line = false;
                    this.light_line_delay = 0;
                }
                // Stage 2 done: the two element objects swap slots, m_bField takes their types,
                // and a match check is requested; stage 3 handles the result.
                if (!this.animation && this.m_ElementMoved == 2) {
                    this.m_SwapElement = this.m_bFieldElements[this.m_MoveElement[1]][this.m_MoveElement[0]];
                    this.m_bFieldElements[this.m_MoveElement[1]][this.m_MoveElement[0]] = this.m_bFieldElements[this.m_MoveElement[3]][this.m_MoveElement[2]];
                    this.m_bFieldElements[this.m_MoveElement[3]][this.m_MoveElement[2]] = this.m_SwapElement;
                    this.m_bFieldElements[this.m_MoveElement[1]][this.m_MoveElement[0]].m_move = false;
                    this.m_bFieldElements[this.m_MoveElement[3]][this.m_MoveElement[2]].m_move = false;
                    this.m_bField[this.m_MoveElement[1]][this.m_MoveElement[0]] = this.m_bFieldElements[this.m_MoveElement[1]][this.m_MoveElement[0]].m_type;
                    this.m_bField[this.m_MoveElement[3]][this.m_MoveElement[2]] = this.m_bFieldElements[this.m_MoveElement[3]][this.m_MoveElement[2]].m_type;
                    this.m_matchmap_update = true;
                    this.m_ElementMoved = (byte) 3;
                }
                // A match keeps animation true, so the later steps wait while the matched cells
                // die.
                if (!this.animation && this.m_matchmap_update) {
                    this.animation = checkMatch(true);
                }
                if (this.m_ElementMoved == 3) {
                    if (!this.animation && !this.m_backMove && !this.swap) {
                        // no match: swap the elements back
                        this.m_GameFieldSelectionX = this.m_MoveElement[0];
                        this.m_GameFieldSelectionY = this.m_MoveElement[1];
                        this.initMoveCursor = false;
                        this.MoveCursor = false;
                        this.m_GameFieldSelectionTargetXCalc = this.m_GameFieldSelectionX * 90 + 235 << 16;
                        this.m_GameFieldSelectionTargetYCalc = this.GAME_FIELD_OFFSET_Y - 45 + this.m_GameFieldSelectionY * 90 << 16;
                        this.MoveCursor = true;
                        // Swapping the stored coordinates and returning to stage 1 animates the
                        // pieces back; m_backMove makes the return trip end in the else branch.
                        this.m_ElementMoved = (byte) 1;
                        byte tm = this.m_MoveElement[0];
                        this.m_MoveElement[0] = this.m_MoveElement[2];
                        this.m_MoveElement[2] = tm;
                        byte tm2 = this.m_MoveElement[1];
                        this.m_MoveElement[1] = this.m_MoveElement[3];
                        this.m_MoveElement[3] = tm2;
                        this.m_backMove = true;
                    } else {
                        // The move is over: the pick is cleared, and a used swap bonus is counted
                        // off.
                        this.m_ElementMoved = (byte) 0;
                        this.m_ElementIndex = 0;
                        this.m_MoveElement[3] = 0;
                        this.m_MoveElement[2] = 0;
                        this.m_MoveElement[1] = 0;
                        this.m_MoveElement[0] = 0;
                        this.m_backMove = false;
                        if (this.swap) {
                            this.gameSwap--;
                        }
                        this.swap = false;
                    }
                }
                if (!this.animation && !this.m_backMove) {
                    // bonuses, artefact parts and garbage reaching the bottom of a column are collected
                    boolean artefact = false;
                    boolean collected = false;
                    for (int i10 = 1; i10 < 9; i10++) {
                        // -1 means the column has no collection row.
                        if (this.m_FeildBottoms[i10] != -1) {
                            byte tby = this.m_bField[this.m_FeildBottoms[i10]][i10];
                            if ((tby >= 2 && tby <= 7) || tby == 9) {
                                this.m_bMatchMap[this.m_FeildBottoms[i10]][i10] = true;
                                if (tby == 2) {
                                    artefact = true;
                                    collected = true;
                                } else {
                                    collected = true;
                                }
                            }
                        }
                    }
                    if (artefact) {
                        SimpleCanvas.playSfx(4);
                    } else if (collected) {
                        SimpleCanvas.playSfx(3);
                    }
                }
                // The fall result becomes the match request, so once the falls end the next idle
                // call checks for new lines.
                if (!this.animation) {
                    this.m_matchmap_update = checkFallItems();
                }
                if (!this.animation && !this.m_matchmap_update && this.m_FieldArtefactPartsCollect == this.m_FieldArtefactParts) {
                    // level complete: convert the remaining time into points
                    if (this.currentTime > 0) {
                        // Seconds spent, then 150 points for each started 30 seconds left: 70000
                        // ms takes three passes for 450 points.
                        last_level_time = (this.totalTime - this.currentTime) / 1000;
                        last_level_timebonus = 0;
                        while (this.currentTime > 0) {
                            this.currentTime -= 30000;
                            gamePoints += 150;
                            last_level_timebonus += 150;
                            this.currentTime = this.currentTime < 0 ? 0 : this.currentTime;
                        }
                        last_level_score = gamePoints - SimpleCanvas.g_points;
                        SimpleCanvas.g_points = gamePoints;
                    }
                    // Blocks the calling thread for a second before the completion screen.
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception e) {
                    }
                    this.m_CurrentState = GAME_FIELD_STATE_LEVEL_COMPLETE;
                    this.selectedContinue = 0;
                    byte part_w = this.artefactData[this.m_FieldArtefactId][0];
                    byte part_h = this.artefactData[this.m_FieldArtefactId][0];
                    byte b_part = this.artefactData[this.m_FieldArtefactId][2];
                    // Part targets are centred on the screen: origin = (1280 - size) >> 1, since
                    // the subtraction binds before the shift.
                    int origin_x = 1280 - part_w >> 1;
                    int origin_y = SimpleCanvas.AppHeight - part_h >> 1;
                    this.buildDelay = 0;
                    short layout = (short) (b_part - 3);
                    for (int i11 = 0; i11 < b_part; i11++) {
                        // start positions are 16.16 fixed point, shifted by half a cell
                        this.m_BuildArtefact[i11][0] = this.m_BuildPos[layout][i11 * 2] - 2949120;
                        this.m_BuildArtefact[i11][1] = this.m_BuildPos[layout][i11 * 2 + 1] - 2949120;
                        this.m_BuildArtefact[i11][2] = this.artefactData[this.m_FieldArtefactId][i11 * 2 + 3] + origin_x;
                        this.m_BuildArtefact[i11][3] = this.artefactData[this.m_FieldArtefactId][i11 * 2 + 4] + origin_y;
                        this.m_BuildArtefact[i11][4] = 0;
                        this.m_BuildArtefact[i11][5] = 0;
                        this.m_BuildArtefact[i11][6] = 0;
                        this.m_BuildArtefact[i11][7] = 0;
                    }
                    return;
                }
                // With no hint moves left once the board settles, a refill starts.
                if (!this.animation && this.available_moves.size() == 0) {
                    this.refillstate = DROP_REFILL;
                }
                // The clock runs only after the first swap or bonus use and never goes below 0; a
                // hint warns once at one minute left.
                if (this.start_timer) {
                    this.currentTime = this.currentTime - tdelta < 0L ? 0 : (int) (this.currentTime - tdelta);
                    if (this.currentTime <= 60000 && !this.timeup) {
                        SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 36, HINT_TIMEOUT, (byte) 0);
                        this.timeup = true;
                    }
                }
                // Out of time with lives to spare: a hint, then once it closes a life is taken
                // from SimpleCanvas.g_lives and the board is rebuilt, which reloads gameLives from
                // it. On the last life: a hint, then the canvas returns to state 0 and the field
                // is released.
                if (this.currentTime == 0) {
                    if (this.gameLives > 1) {
                        if (!this.showLost) {
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception e2) {
                            }
                            SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 39, HINT_TIMEOUT, (byte) 0);
                            this.showLost = true;
                        } else if (this.showLost && !SimpleCanvas.showHint) {
                            SimpleCanvas.g_lives = (byte) (SimpleCanvas.g_lives - 1);
                            initGameField();
                            this.showLost = false;
                        }
                    } else {
                        this.gameLives = 0;
                        if (!this.showLost) {
                            try {
                                Thread.sleep(1000L);
                            } catch (Exception e3) {
                            }
                            SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 44, HINT_TIMEOUT, (byte) 0);
                            this.showLost = true;
                        } else if (this.showLost && !SimpleCanvas.showHint) {
                            SimpleCanvas.currentState = 0;
                            this.game_over = true;
                            releaseGameField();
                            this.showLost = false;
                        }
                    }
                }
                // Tutorial hints: each shows once, only in the first cycle, at a fixed location,
                // while nothing animates and no hint is open.
                if (!SimpleCanvas.showHint && !this.animation && !this.bomb_hint && SimpleCanvas.g_location == 2 && SimpleCanvas.g_cycle == 0) {
                    SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 177, HINT_TIMEOUT, (byte) 0);
                    this.bomb_hint = true;
                }
                if (!SimpleCanvas.showHint && !this.animation && !this.swap_hint && SimpleCanvas.g_location == 11 && SimpleCanvas.g_cycle == 0) {
                    SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 176, HINT_TIMEOUT, (byte) 0);
                    this.swap_hint = true;
                }
                if (!SimpleCanvas.showHint && !this.animation && !this.hour_hint && SimpleCanvas.g_location == 4 && SimpleCanvas.g_cycle == 0) {
                    SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 175, HINT_TIMEOUT, (byte) 0);
                    this.hour_hint = true;
                }
                if (!SimpleCanvas.showHint && !this.animation && !this.light_hint && SimpleCanvas.g_location == 9 && SimpleCanvas.g_cycle == 0) {
                    SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 174, HINT_TIMEOUT, (byte) 0);
                    this.light_hint = true;
                }
                if (!SimpleCanvas.showHint && !this.animation && !this.life_hint && SimpleCanvas.g_location == 6 && SimpleCanvas.g_cycle == 0) {
                    SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 173, HINT_TIMEOUT, (byte) 0);
                    this.life_hint = true;
                }
                if (!SimpleCanvas.showHint && !this.animation && !this.lock_hint && SimpleCanvas.g_location == 4 && SimpleCanvas.g_cycle == 0) {
                    SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 133, HINT_TIMEOUT, (byte) 0);
                    this.lock_hint = true;
                }
                if (!SimpleCanvas.showHint && !this.animation && !this.freeze_hint && SimpleCanvas.g_location == 5 && SimpleCanvas.g_cycle == 0) {
                    SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 135, HINT_TIMEOUT, (byte) 0);
                    this.freeze_hint = true;
                }
                if (!SimpleCanvas.showHint && !this.animation && !this.lock2x_hint && SimpleCanvas.g_location == 12 && SimpleCanvas.g_cycle == 0) {
                    SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 134, HINT_TIMEOUT, (byte) 0);
                    this.lock2x_hint = true;
                }
                if (!SimpleCanvas.showHint && !this.animation && !this.freeze2x_hint && SimpleCanvas.g_location == 27 && SimpleCanvas.g_cycle == 0) {
                    SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 136, HINT_TIMEOUT, (byte) 0);
                    this.freeze2x_hint = true;
                }
                if (!SimpleCanvas.showHint && !this.animation && !this.match3success_hint && SimpleCanvas.g_location == 0 && SimpleCanvas.g_cycle == 0 && gamePoints > 0) {
                    SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 129, HINT_TIMEOUT, (byte) 0);
                    this.match3success_hint = true;
                }
                if (!SimpleCanvas.showHint && !this.animation && !this.match3_hint && SimpleCanvas.g_location == 0 && SimpleCanvas.g_cycle == 0) {
                    SimpleCanvas.initHint((short) 1024, (short) (SimpleCanvas.AppHeight / 3), (short) 128, HINT_TIMEOUT, (byte) 0);
                    this.match3_hint = true;
                }
                // Saved so that a resumed game restores the time.
                SimpleCanvas.g_levelTime = this.currentTime;
                if (SimpleCanvas.lastm_id != 131072) {
                    SimpleCanvas.playMusic(131072);
                }
            }
            // Completion screen: the counters are copied to SimpleCanvas on every call and the
            // amulet is emptied. The parts stay still until buildDelay passes buildDelayMax; then
            // each part takes its target as velocity and is clamped once it reaches the target.
            if (this.m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE) {
                SimpleCanvas.setMusic(11, true);
                SimpleCanvas.showHint = false;
                SimpleCanvas.g_points = gamePoints;
                SimpleCanvas.g_lives = (byte) this.gameLives;
                SimpleCanvas.g_bomb = (byte) this.gameBomb;
                SimpleCanvas.g_hourglass = (byte) this.gameHourglass;
                SimpleCanvas.g_swap = (byte) this.gameSwap;
                SimpleCanvas.g_light = (byte) this.gameLighting;
                SimpleCanvas.g_amuletEnergy = 0;
                this.amuletClipHeight = 0;
                this.poseidonEnergy = 0;
                this.poseidon = false;
                this.poseidon_init = false;
                this.buildDelay = (int) (this.buildDelay + tdelta);
                byte b_part = this.artefactData[this.m_FieldArtefactId][2];
                for (int i11 = 0; i11 < b_part; i11++) {
                    if (this.buildDelay > this.buildDelayMax) {
                        this.m_BuildArtefact[i11][6] = this.m_BuildArtefact[i11][2] << 16;
                        this.m_BuildArtefact[i11][7] = this.m_BuildArtefact[i11][3] << 16;
                    }
                    this.m_BuildArtefact[i11][0] += this.m_BuildArtefact[i11][4];
                    this.m_BuildArtefact[i11][1] += this.m_BuildArtefact[i11][5];
                    this.m_BuildArtefact[i11][4] = this.m_BuildArtefact[i11][6] * ((int) tdelta);
                    this.m_BuildArtefact[i11][5] = this.m_BuildArtefact[i11][7] * ((int) tdelta);
                    if (this.m_BuildArtefact[i11][6] < 0) {
                        this.m_BuildArtefact[i11][0] = this.m_BuildArtefact[i11][0] < this.m_BuildArtefact[i11][2] << 16 ? this.m_BuildArtefact[i11][2] << 16 : this.m_BuildArtefact[i11][0];
                    } else if (this.m_BuildArtefact[i11][6] > 0) {
                        this.m_BuildArtefact[i11][0] = this.m_BuildArtefact[i11][0] > this.m_BuildArtefact[i11][2] << 16 ? this.m_BuildArtefact[i11][2] << 16 : this.m_BuildArtefact[i11][0];
                    }
                    if (this.m_BuildArtefact[i11][7] < 0) {
                        this.m_BuildArtefact[i11][1] = this.m_BuildArtefact[i11][1] < this.m_BuildArtefact[i11][3] << 16 ? this.m_BuildArtefact[i11][3] << 16 : this.m_BuildArtefact[i11][1];
                    } else if (this.m_BuildArtefact[i11][7] > 0) {
                        this.m_BuildArtefact[i11][1] = this.m_BuildArtefact[i11][1] > this.m_BuildArtefact[i11][3] << 16 ? this.m_BuildArtefact[i11][3] << 16 : this.m_BuildArtefact[i11][1];
                    }
                }
                if (SimpleCanvas.lastm_id != 131072) {
                    SimpleCanvas.playMusic(131072);
                }
                // When the next entry is a -2 entry the stats screen comes at once; otherwise it
                // waits for Continue, which starts a four-call countdown.
                if (this.levelData[SimpleCanvas.g_location + 1][0] == -2) {
                    gotoStatsScreen();
                }
                if (this.selectedContinue > 0) {
                    this.selectedContinue--;
                    if (this.selectedContinue <= 0) {
                        gotoStatsScreen();
                    }
                }
            }
        }
    }

    /**
     * Toggles the bomb and clears swap and lighting; returns whether the bomb is now armed, and
     * does nothing during animation or with no bombs. The count drops when update detonates it.
     */
    boolean useBomb() {
        boolean active = false;
        if (!this.animation && this.gameBomb >= 1) {
            this.swap = false;
            this.lighting = false;
            this.bomb = !this.bomb;
            active = this.bomb;
        }
        return active;
    }

    /**
     * Adds half the level's base time to the clock and to the total, so a 120-second level gains
     * 60000 ms, and uses up one hourglass. It returns false on both paths, so keyboardEvent keeps
     * the cursor on the bonus column.
     */
    boolean useHourglass() {
        if (!this.animation && this.gameHourglass >= 1) {
            this.lighting = false;
            this.bomb = false;
            this.swap = false;
            this.currentTime += this.levelTime[SimpleCanvas.g_location] * 500;
            this.totalTime += this.levelTime[SimpleCanvas.g_location] * 500;
            this.gameHourglass--;
            SimpleCanvas.playSfx(2);
            this.hourglass = true;
            this.timeup = false;
            return false;
        }
        return false;
    }

    /**
     * Toggles lighting the same way as useBomb; the count drops once the last shot has landed.
     */
    boolean useLighting() {
        boolean active = false;
        if (!this.animation && this.gameLighting >= 1) {
            this.swap = false;
            this.bomb = false;
            this.lighting = !this.lighting;
            active = this.lighting;
        }
        return active;
    }

    /**
     * Fires the amulet only at full charge, with the board idle and isActive true; the energy is
     * emptied at once and update fires the shots.
     */
    boolean usePoseidon() {
        boolean active = false;
        if (!this.animation && this.poseidonEnergy >= 65536 && isActive()) {
            this.poseidon = true;
            this.amulet_sound = false;
            this.poseidonEnergy = 0;
            active = this.poseidon;
        }
        return active;
    }

    /**
     * Toggles swap the same way as useBomb; the count drops in update when the swap move ends.
     */
    boolean useSwap() {
        boolean active = false;
        if (!this.animation && this.gameSwap >= 1) {
            this.lighting = false;
            this.bomb = false;
            this.swap = !this.swap;
            active = this.swap;
        }
        return active;
    }
}
