/*
 * Runs the match-3 board of one game location: it loads sprites and level tables, builds a 10x10
 * grid whose outer ring is a border around the 8x8 play area, and each tick advances swaps,
 * matches, falls, bonus effects and the level timer before draw paints the board and HUD. update
 * drives the screen states from intro splashes through loading and play to the level-complete
 * screen. keyboardEvent, touchEvent and touchReleaseEvent select cells and arm bonuses, and update
 * carries out the resulting moves and effects. The code grid m_bField and the element grid
 * m_bFieldElements are kept in step, and matches, bombs, lightning, the amulet and bottom
 * collection all mark cells in m_bMatchMap for update to remove. createGameField must run before
 * initGameField or draw, and releaseGameField drops images and level data so the next loading
 * state reloads them.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

import c2ma.android.AndroidTools;

import errorreport.ErrorReporter;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grids are indexed [row][column], with rows and columns 1..8 playable and 0 and 9 a border of
 * ELEMENT_INVISIBLE. Cell codes are 0 WARP, 1 EMPTY, 2..7 collectables (artefact part, bomb,
 * hourglass, life, lighting, swap), 8 wall, 9 garbage and 10..14 the five matchable pieces. In
 * level data, codes of 15 or more are lock or freeze states rather than types; initGameField puts
 * a random piece under them.
 */
public class GameField {
    /**
     * Lock and freeze values are stored in GameFieldElement.m_state. checkFallItems stops a column
     * at any state of at least ELEMENT_STATE_FREEZE, so both freeze levels hold their element in
     * place, while locked elements still fall.
     */
    static final byte ELEMENT_STATE_FREEZE2 = 60;

    static final byte ELEMENT_STATE_FREEZE = 45;

    static final byte ELEMENT_STATE_LOCK2 = 30;

    static final byte ELEMENT_STATE_LOCK = 15;

    /**
     * Marks border cells and holes in the layout; nextElementSelect steps over any cell coded
     * below 1, and the getShrine methods and initGameField treat it as the end of a playable
     * stretch in a column.
     */
    static final byte ELEMENT_INVISIBLE = -1;

    /**
     * Cell code of the swap pickup; when it is removed update adds one to gameSwap and may show
     * its first-pickup hint.
     */
    static final byte ELEMENT_SWAP = 7;

    /**
     * Cell code of an artefact part; each part's element carries a number in m_artefactPart, and
     * removing a numbered element raises m_FieldArtefactPartsCollect toward m_FieldArtefactParts.
     */
    static final byte ELEMENT_ARTEFACT = 2;

    /**
     * Progress marker written between loading steps of createGameField; when a step throws, the
     * exception text is appended, so the string shows the last step reached.
     */
    static String error = "";

    /**
     * Touch-down position on the playing area, or -1 when the last touch began elsewhere;
     * touchReleaseEvent turns a drag into a swipe only when both coordinates are non-negative.
     */
    int lastTouchX = -1;

    int lastTouchY = -1;

    /**
     * Countdown set to 4 when the player confirms the level-complete screen; update decrements it
     * once per tick and calls gotoStatsScreen when it reaches 0, so the pressed button is drawn
     * highlighted for a few frames first.
     */
    int selectedContinue = 0;

    /**
     * Set when an hourglass is used; draw shows the matching highlight overlay for a single frame
     * and clears the flag itself.
     */
    boolean hourglass = false;

    /**
     * True only while releaseGameField runs; update returns at once, so no tick works on grids and
     * images that are being nulled.
     */
    boolean drop_update = false;

    /**
     * Passed to SimpleCanvas.updateData by releaseGameField and then cleared; createGameField sets
     * it only after every loading step has succeeded.
     */
    boolean update_data = false;

    /**
     * Guards the end-of-cycle screen in update: it is set when that screen's hint starts, and the
     * cycle restarts only after the hint has closed.
     */
    boolean showEndScreen = false;

    /**
     * Ticks left for the amulet logo to stay lit after a match that added energy: checkMatch sets
     * 10, update counts it down to -1, and draw keeps the logo steady while it is 0 or more.
     */
    int poseidonChargeTime = -1;

    /* level data */

    byte levels;

    byte levels_ispy;

    /**
     * Per-level row into artefactData, copied to m_FieldArtefactId when the level starts and used
     * for the build animation and part count.
     */
    byte levelArtefactId[];

    /**
     * Per-level 8x8 start layout, 64 bytes stored row by row at index (row - 1) * 8 + column - 1.
     * A first byte of -2 marks an entry that is not a board: initGameField hands it to the ispy
     * screen with the second byte as ispy location, and the getShrine methods count such markers
     * to split levels into groups.
     */
    byte levelData[][];

    /**
     * Level time limit in seconds; initGameField multiplies it by 1000 for the millisecond timer
     * and useHourglass adds half of it.
     */
    short levelTime[];

    /**
     * Amulet energy, in 1/65536 of a full charge, added per scoring run of 3 or 4 cells when
     * checkMatch grants energy; levelSun5 and levelSun6 cover runs of 5 and of 6 or more.
     */
    int levelSun4[];

    int levelSun5[];

    int levelSun6[];

    byte levelBackgroundId[];

    int levelBackgroundColor[];

    int levelCustomColor1[];

    int levelCustomColor2[];

    /**
     * Statistics of the last finished level (elapsed seconds, time bonus points and points
     * gained), filled when the level completes and reset to 0 by initGameField.
     */
    static int last_level_time = 0;

    static int last_level_timebonus = 0;

    static int last_level_score = 0;

    /**
     * Running score; initGameField reloads it from SimpleCanvas.g_points, which is written only
     * when a level completes, so a restarted level drops the points scored in the failed attempt.
     */
    static int gamePoints = 0;

    /* images */

    // m_GameFieldElemens[1] - bonuses
    // m_GameFieldElemens[2] - artefact parts
    // m_GameFieldElemens[3] - energy
    // m_GameFieldElemens[4] - field tiles
    // m_GameFieldElemens[5] - lightning
    // m_GameFieldElemens[6] - right hud
    // m_GameFieldElemens[7] - left hud
    // m_GameFieldElemens[9] - bonus icons
    // m_GameFieldElemens[10] - amulet bullet
    // m_GameFieldElemens[11] - die animation

    Image m_ScoreFont;
    /**
     * Four full-screen overlays drawn while the hourglass, lighting, swap and bomb modes show, in
     * that order of index.
     */
    Image mImageHighlight[];
    Image mImagePause[];

    short ScoreFontW, ScoreFontH;

    /**
     * Indexed as listed above; slots 0, 8 and 12 are not loaded by createGameField and are only
     * nulled on release. Slot 2, the shard sheet, is loaded per location by initGameField rather
     * than by createGameField.
     */
    Image m_GameFieldElemens[] = new Image[13];

    /**
     * Replaced in createGameField by twelve piece sheets; draw indexes it through
     * getElementIndexFromArray(ELEMENTS, ...), which yields 0..4, so this class draws only the
     * first five. Each sheet holds 36 animation frames in rows of 12 cells.
     */
    Image m_GameFieldElemens2[] = new Image[5];

    /**
     * Loaded lazily by draw on the level-complete screen from the current group's name and
     * artefact offset, and cleared whenever a level starts.
     */
    Image Artefact_Level_Complete;

    Image Star;

    /**
     * Set from SimpleCanvas.m_Back[0] when a level starts; draw paints it first on every game
     * frame.
     */
    Image LevelBackground;

    /**
     * Amulet overlays: index 0 is the logo drawn when charged or while poseidonChargeTime runs,
     * indexes 1..6 are charge stages drawn one on top of another.
     */
    Image m_Amulet[];

    /**
     * 47 rows of 13 bytes read from levels_ispy_artefact.bin, one per artefact: byte 0 is the size
     * used for both width and height of the assembled picture, byte 2 the part count, and bytes 3
     * + 2k and 4 + 2k the offset of part k. The count picks an m_BuildPos row as count - 3, so it
     * must lie in 3..5.
     */
    byte[][] artefactData;

    short hud_icons_w, hud_icons_h;

    /* game field attributes */

    int num_of_Hourglass;
    /**
     * X of the next timer glyph; draw recomputes it from m_BonusOffset[12] each frame and steps it
     * one glyph width per digit.
     */
    short time_offset;
    /**
     * Vertical lift of the floating score being drawn, derived from a sine table over the label's
     * lifetime.
     */
    int points_offset;
    /**
     * Lowered by amuletClipHeightDelta on each amulet shot and clamped at 0; update resets it when
     * the level completes.
     */
    int amuletClipHeight = 0;
    int amuletClipHeightDelta;
    /**
     * While the amulet is fully charged, cycles 1..7, one step per 100 ms collected in
     * m_amulettime; it is 0 while charging.
     */
    byte m_amuletoffset;
    short m_amulettime;
    /**
     * Two-step flag for running out of time: the first tick at zero shows a hint and sets it, and
     * a later tick after the hint has closed applies the lost life or the game over.
     */
    boolean showLost = false;
    /**
     * Stays false until the player's first swap, bonus use or bonus tap, so the level timer and
     * the idle-hint clock do not run during the opening drop; initGameField clears it.
     */
    boolean start_timer = false;
    /**
     * Makes the full-charge sound play once per charge: set when it plays, cleared by usePoseidon
     * and initGameField.
     */
    boolean amulet_sound = false;

    /**
     * Raised by the number of scoring runs on each cascade step and reset to 1 whenever a check
     * handles no scoring match.
     */
    byte gamePointsMultiplier = 1;

    int gameLives = 3;

    /**
     * Bomb stock; bomb is the armed mode in which the next selected cell explodes.
     */
    int gameBomb = 0;

    boolean bomb = false;

    int gameHourglass = 0;

    int gameSwap = 0;

    boolean swap = false;

    int gameLighting = 0;

    boolean lighting = false;

    /**
     * Set once the lightning target list has been built for the current use, so later ticks fire
     * at it instead of rebuilding it.
     */
    boolean lighting_init = false;

    /**
     * True while a lightning sequence is running; touch and swipe input are ignored then, and
     * update keeps firing bolts after the selection index is reset.
     */
    boolean using_lighting;

    /**
     * Target list shared by lightning and the amulet: each entry is a Short packing (row << 8) +
     * column, removed when a projectile is launched at it.
     */
    Vector lighing_elements = new Vector();

    /**
     * True while the amulet attack runs; it makes update build targets, fire bullets and hold
     * animation true.
     */
    boolean poseidon = false;

    /**
     * Amulet charge, where 65536 is a full charge: checkMatch adds to it and clamps it there, draw
     * shows the stage reached, and usePoseidon needs it full and zeroes it.
     */
    int poseidonEnergy = 65536;

    boolean poseidon_init = false;

    /**
     * True while a lightning bolt or amulet bullet is in flight; a new target is picked only when
     * it is false.
     */
    boolean energy_shot = false;

    /**
     * Packed (row << 8) + column of the current projectile's target, marked in m_bMatchMap on
     * arrival.
     */
    short energy_target = 0;

    /**
     * Scratch list of garbage cells found while building amulet targets; one is picked at random
     * and the list is emptied.
     */
    Vector garbage_elements = new Vector();

    /**
     * Projectile screen position in pixels, taken each tick from the 16.16 accumulators
     * m_EnergyScreenXCalc and m_EnergyScreenYCalc.
     */
    int m_EnergyScreenX;

    int m_EnergyScreenY;

    int m_EnergyScreenXCalc;

    int m_EnergyScreenYCalc;

    /**
     * Top-left pixel of the target cell; the projectile is clamped to it, and the shot ends on
     * exact arrival.
     */
    int m_EnergyScreenGroundX;

    int m_EnergyScreenGroundY;

    /**
     * Projectile velocity in 16.16 pixels per tick; it grows by the per-millisecond acceleration
     * in m_EnergyGravityVx and m_EnergyGravityVy times dt.
     */
    int m_EnergyVx;

    int m_EnergyVy;

    int m_EnergyGravityVx;

    int m_EnergyGravityVy;

    /**
     * Whether the one-minute warning hint has been shown; useHourglass clears it so the warning
     * can appear again.
     */
    boolean timeup = false;

    /**
     * Remaining level time in milliseconds; totalTime is the limit plus hourglass extensions, so
     * their difference is the time used.
     */
    int currentTime = 0;

    int totalTime = 0;

    int startTime = 0;

    /**
     * Index into available_moves of the move the next idle hint shows; it wraps to 0 at the end
     * and checkMatch resets it.
     */
    byte currentAvailableMove = 0;

    /**
     * Moves that would create a match, each an Integer packing (col1 << 24) + (row1 << 16) + (col2
     * << 8) + row2 with the left or upper cell first, so a move found from either side is stored
     * once. checkMatch rebuilds it, and an empty list after the board settles triggers a refill.
     */
    Vector available_moves = new Vector();

    /**
     * Floating score labels kept as three parallel vectors: value here, (x << 16) + y in
     * points_coords and remaining milliseconds in points_time. Entries are added and removed at
     * the same index in all three.
     */
    Vector points = new Vector();

    Vector points_coords = new Vector();

    Vector points_time = new Vector();

    final short POINTS_LIFE_TIME = 2000;

    /**
     * Where keyboard focus is: 0 the bonus column, 1 the field, 2 the pause button.
     */
    byte m_SelectionLevel = 1;

    /**
     * Keyboard bonus index 0..4 (lighting, hourglass, amulet, bomb, swap), also the m_BonusOffset
     * row the cursor moves to; it starts on the amulet. touchEvent writes a band number into it
     * using a different order.
     */
    byte m_BonusSelected = 2;

    /**
     * Cursor cell as column and row in 1..8, starting at 5, 5.
     */
    byte m_GameFieldSelectionX = 5;

    byte m_GameFieldSelectionY = 5;

    /**
     * Cursor destination in 16.16 pixels. For a cell it is (211 + col * 67) << 16 and (row * 67 -
     * 1) << 16, the cell centre: column 5 gives x 546, inside that column's 512..579.
     */
    int m_GameFieldSelectionTargetXCalc;

    int m_GameFieldSelectionTargetYCalc;

    /**
     * Current cursor position in 16.16 pixels; the constructor and initGameField snap it to the
     * target.
     */
    int m_GameFieldSelectionXCalc;

    int m_GameFieldSelectionYCalc;

    int m_GameFieldSelectionXCalcV;

    int m_GameFieldSelectionYCalcV;

    boolean initMoveCursor = false;

    /**
     * Set whenever a new cursor target is assigned; while true, keyboardEvent ignores field and
     * bonus keys, and touchReleaseEvent clears it before it injects a swipe.
     */
    boolean MoveCursor = false;

    /**
     * Height in 16.16 pixels of the artefact progress fill, eased by update toward collected * 67
     * / parts.
     */
    int m_FieldArtefactPartsView = 0;

    /**
     * True while createGameField runs for a location reached without SimpleCanvas.newLocation;
     * initGameField then rebuilds the board from SimpleCanvas.g_level and g_levelState instead of
     * levelData.
     */
    boolean creategamefield = false;

    /**
     * Previous tick's selection index and cursor cell; a change restarts the selection animation.
     */
    int last_m_ElementIndex = 0;

    int last_m_GameFieldSelectionX = -1;

    int last_m_GameFieldSelectionY = -1;

    /**
     * Text id of the level-complete caption, indexed by SimpleCanvas.g_location.
     */
    int artefact_text_id[] = {51, 52, 53, -1, 54, 55, 56, 57, -1, 58, 59, 60, 61, -1, 62, 63, 64, 65, -1, 66, 67, 68,
            69, -1, 70, 71, 72, 73, -1, 74, 75, 76, 77, -1, 78, 79, 80, 81, -1, 82, 83, 84, 85, -1, 86, 87, 88, 89, -1,
            90, 91, 92, 93, -1, 94, 95, 96, 97};

    /**
     * Ten seconds, used as hint display time, idle time before a move hint, and the pause between
     * light sweeps.
     */
    final short HINT_TIMEOUT = 10000;

    /**
     * One minute: the remaining time at which the warning hint appears, and the display time of
     * the end-of-cycle screen.
     */
    final int FINAL_TIMEOUT = 60000;

    /* hints */
    boolean amulet_hint = false;

    /**
     * Each hint flag is true once its tutorial hint has been shown; createGameField loads them
     * from SimpleCanvas.g_hints[0..17] and initGameField writes them back in the same order.
     */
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
     * True after a bonus is armed from the bonus column; arrow keys then move the cursor instead
     * of making moves until the bonus is spent, and the light sweep is stopped.
     */
    boolean bonus_cursor = false;

    byte bonus_cursor_offset = 0;

    /**
     * HUD anchor points for a 1024-wide layout: rows 0..4 are the lighting, hourglass, amulet,
     * bomb and swap icons, 5 the lives icon, 6 the artefact progress, 7..11 the count labels for
     * lighting, hourglass, bomb, swap and lives, and 12 the timer. draw rescales the y values in
     * place once.
     */
    short m_BonusOffset[][] = {{70, 362}, {70, 270}, {905, 505},

            {70, 550}, {70, 455}, {85, 51}, {100, 110}, {140, 360}, {140, 270},

            {140, 550}, {140, 455}, {905 + 5, 365}, {905 + 5, 280}};
    /**
     * Every anchor is 6, which has neither the Graphics.TOP nor the Graphics.BOTTOM bit, so draw
     * scales each y by AppHeight / 600.
     */
    int m_BonusOffsetAnchor[] = {6, 6,
            6,
            6, 6, 6, 6, 6, 6,
            6,
            6, 6, 6};
    /**
     * Set after the one-time rescale of m_BonusOffset; the table is changed in place, so running
     * the rescale again would scale it twice.
     */
    boolean resize = false;
    boolean resize_timer_position = false;

    /**
     * Rescaled once in draw; TIME_Y is then overwritten every frame from m_BonusOffset[12].
     */
    short TIME_X = 200;

    short TIME_Y = 542;

    /**
     * True once createGameField has run; the INIT state then only calls initGameField.
     * releaseGameField clears it, so the next INIT reloads everything.
     */
    boolean init = false;

    final byte GAME_FIELD_STATE_GAMEINTRO = 0;

    final byte GAME_FIELD_STATE_LOCATIONINTRO = 1;

    final byte GAME_FIELD_STATE_LOCATIONMAP = 2;

    final byte GAME_FIELD_STATE_INIT = 3;

    final byte GAME_FIELD_STATE_GAME = 4;

    final byte GAME_FIELD_STATE_LEVEL_COMPLETE = 5;

    final byte GAME_FIELD_STATE_LEVEL_STATISTIC = 6;

    /**
     * Driven by update: GAMEINTRO, LOCATIONINTRO, LOCATIONMAP, INIT, GAME, then LEVEL_COMPLETE,
     * with intro states skipped when SimpleCanvas.g_skipintro is set.
     */
    byte m_CurrentState = GAME_FIELD_STATE_GAMEINTRO;

    /**
     * draw paints nothing unless it is set; initGameField sets it, and splashes and
     * releaseGameField clear it.
     */
    boolean redraw = false;

    /* game constants */

    final int MAX_HORIZONTAL_ELEMENTS = 8;

    final int MAX_VERTICAL_ELEMENTS = 8;

    /**
     * Array size 10: the 8 playable cells plus a border cell on each side, so neighbour checks at
     * rows or columns 1 and 8 stay inside the arrays.
     */
    final int FIELD_VERTICAL_ELEMENTS = MAX_VERTICAL_ELEMENTS + 2;

    final int FIELD_HORIZONTAL_ELEMENTS = MAX_HORIZONTAL_ELEMENTS + 2;

    /**
     * Screen position of the top-left playable cell; cell (c, r) starts at (244 + (c - 1) * 67, 32
     * + (r - 1) * 67), so the field covers x 244..780 and y 32..568.
     */
    final int GAME_FIELD_OFFSET_X = 244;

    final int GAME_FIELD_OFFSET_Y = 32;

    final static byte GAME_FIELD_CELL_W = 67;

    final static byte GAME_FIELD_CELL_H = 67;

    /**
     * Length of the selection animation; the frames are laid out 12 per row
     * (ELEMENT_ANIMATION_SIZE) in three rows.
     */
    final byte GAME_FIELD_ELEMENT_FRAMES = 36;

    final short GAME_FIELD_ANIMATION_TIME = 5;

    /**
     * Cell code 0, a hole in the layout: it ends a playable stretch when initGameField records
     * column bottoms, the cursor skips it, and makeMove refuses it.
     */
    final byte ELEMENT_WARP = 0;

    /**
     * Cell code 1, a hole left by a removed element, which checkFallItems fills from above or with
     * new elements.
     */
    final byte ELEMENT_EMPTY = 1;

    final byte ELEMENT_BOMB = 3;

    final byte ELEMENT_TIME = 4;

    final byte ELEMENT_LIFE = 5;

    final byte ELEMENT_LIGHT = 6;

    /**
     * Walls and garbage sit below code 10, so checkMatch never counts them in a run, and makeMove
     * refuses them unless lighting or bomb is armed.
     */
    final byte ELEMENT_WALL = 8;

    /**
     * Spawned by checkFallItems up to maxTrash per level and removed when it reaches its column's
     * bottom row or is hit by the amulet.
     */
    final byte ELEMENT_GARBAGE = 9;

    /**
     * Codes 10..14 are the matchable pieces; checkMatch treats any code of 10 or more as a piece.
     */
    final byte ELEMENT_TYPE1 = 10;

    final byte ELEMENT_TYPE2 = 11;

    final byte ELEMENT_TYPE3 = 12;

    final byte ELEMENT_TYPE4 = 13;

    final byte ELEMENT_TYPE5 = 14;

    /**
     * Row of artefactData for the current level.
     */
    byte m_FieldArtefactId = 0;

    /**
     * Sprite row in the shard and stat images: the number of levels since the last -2 marker
     * before this location.
     */
    byte m_FieldArtefactIdOffset = 0;

    /**
     * Number of artefact parts on the board; the level completes when m_FieldArtefactPartsCollect
     * equals it.
     */
    byte m_FieldArtefactParts = 0;

    byte m_FieldArtefactPartsCollect = 0;

    /**
     * Cell codes indexed [row][column]; they mirror each element's m_type and are resynced after
     * swaps, falls and removals.
     */
    byte m_bField[][] = new byte[FIELD_HORIZONTAL_ELEMENTS][FIELD_VERTICAL_ELEMENTS];

    /**
     * Per column, the row whose collectable or garbage is taken when the board is still; -1 means
     * the column has none.
     */
    byte m_FeildBottoms[] = new byte[FIELD_VERTICAL_ELEMENTS];

    GameFieldElement m_bFieldElements[][] = new GameFieldElement[FIELD_HORIZONTAL_ELEMENTS][FIELD_VERTICAL_ELEMENTS];

    /**
     * Cells marked for removal. Matches, bombs, lightning, the amulet and bottom collection all
     * mark here, and the removal loop in update consumes the marks.
     */
    boolean m_bMatchMap[][] = new boolean[FIELD_HORIZONTAL_ELEMENTS][FIELD_VERTICAL_ELEMENTS];

    /**
     * Group index of each matched cell during calcMatch, -1 while unassigned.
     */
    byte m_bMatchPosMap[][] = new byte[FIELD_HORIZONTAL_ELEMENTS][FIELD_VERTICAL_ELEMENTS];

    /**
     * Garbage limits: maxTrash = maxTrashOnField + addTrash * (cycle - 1), capped at
     * absoluteMaxTrashOnField and 0 in the first cycle; trashOnField counts garbage spawned since
     * the level began.
     */
    byte maxTrashOnField = 3;

    byte maxTrash;

    byte trashOnField;

    byte addTrash = 2;

    byte absoluteMaxTrashOnField = 12;

    /**
     * Sizes of the match groups found by calcMatch, one Integer per group; it exists only during
     * that call.
     */
    Vector matchCalcPos;

    /**
     * Requests a checkMatch once nothing animates: set after a swap, at level start and whenever
     * checkFallItems drops something, so cascades are checked again.
     */
    boolean m_matchmap_update = false;

    /**
     * Selected cells as column and row of the first, then of the second; reset to -1 or 0 when
     * cleared.
     */
    byte m_MoveElement[] = new byte[4];

    /**
     * Swap phase: 0 idle, 1 start the swap animation, 2 animating, 3 exchanged and waiting on the
     * match result.
     */
    byte m_ElementMoved = 0;

    /**
     * True while a swap that made no match is animated back, so it is not reversed a second time.
     */
    boolean m_backMove = false;

    GameFieldElement m_SwapElement;

    // 0 - no element selected, 2 - one element selected, 4 - two elements selected
    int m_ElementIndex = 0;

    /**
     * Recomputed every game tick: true while any element animates or a bonus effect runs. Bonus
     * use, hints, match checks, falls and completion wait for it to be false.
     */
    boolean animation = false;

    boolean game_over = false;

    /**
     * True while the decorative light sweep crosses the rows; draw then uses its single-pass
     * renderer so the sweep can be clipped to each cell.
     */
    boolean light_line = false;

    /**
     * Per-row x of the sweep image in 16.16 pixels relative to the field's left edge; each row
     * starts one cell further left than the one above, so the sweep crosses the field diagonally.
     */
    int light_line_coord[] = new int[FIELD_VERTICAL_ELEMENTS];

    /**
     * Sweep speed in 16.16 pixels per millisecond.
     */
    int light_line_speed = 46836;

    int light_line_delay = 0;

    /**
     * Refill phases: DROP_REFILL drops the old board away, CREATE_REFILL waits for that drop to
     * finish and then fills a new board.
     */
    final byte NO_REFILL = 0;

    final byte DROP_REFILL = 1;

    final byte CREATE_REFILL = 2;

    byte refillstate = NO_REFILL;

    /**
     * Current selection frame 0..35, taken from m_SelectedAnimationTime / 40.
     */
    byte m_SelectAnimation = 0;

    short m_SelectedAnimationTime = 0;

    /**
     * The idle move hint is visible; m_SelectionHide makes its trail collapse before the hint
     * ends.
     */
    boolean m_SelectionShow = false;

    boolean m_SelectionHide = false;

    /**
     * How long the hint has shown; m_SelectionShowIdleTime counts idle play time and must reach
     * HINT_TIMEOUT before a hint starts.
     */
    short m_SelectionShowTime = 0;

    short m_SelectionShowIdleTime = 0;

    /**
     * Twenty x, y points of the hint trail, head first.
     */
    short m_SelectionCoordinates[] = new short[40];

    /**
     * Hint rectangle as left, top, right and bottom pixels around the two cells of the move.
     */
    short m_SelectionRect[] = new short[4];

    /**
     * Pixels of trail travel not yet spent in 4-pixel steps.
     */
    short m_SelectionLen = 0;

    /* calculations tables */

    boolean[][] calculatedMatches;

    /**
     * Per part of the level-complete animation: [0], [1] position, [2], [3] target in pixels, [4],
     * [5] last step, [6], [7] velocity, which becomes the 16.16 target once buildDelay passes
     * buildDelayMax.
     */
    int[][] m_BuildArtefact = new int[5][8];

    final int buildRadius = 60;

    int buildDelay = 0;

    int buildDelayMax = 1000;

    /**
     * Start positions of the parts, one row per part count 3, 4 and 5 (rows of 6, 8 and 10 values,
     * two per part), chosen with count - 3.
     */
    int[][] m_BuildPos = {

            {37486592, 19660800, 31588352, 23066160, 31588352, 16255440},

            {30773972, 16880340, 36334892, 16880340, 36334892, 22441260, 30773972, 22441260},

            {37486592, 19660800, 34769552, 23580480, 30373232, 21972060, 30373232, 17349540, 34769552, 15926520}};

    /* settings */

    final byte[] ELEMENTS = {ELEMENT_TYPE1, ELEMENT_TYPE2, ELEMENT_TYPE3, ELEMENT_TYPE4, ELEMENT_TYPE5};

    /**
     * Frames per row in a piece sheet: frame n is at column n % 12, row n / 12.
     */
    final byte ELEMENT_ANIMATION_SIZE = 12;

    /**
     * Column order of the bonus sprite strip: the four lock and freeze overlays come first, then
     * bonus and obstacle cells. getElementIndexFromArray(BONUSES, code) gives the column;
     * ELEMENT_BOMB, for example, gives 5.
     */
    final byte BONUSES[] = {ELEMENT_STATE_LOCK, ELEMENT_STATE_LOCK2, ELEMENT_STATE_FREEZE,

            ELEMENT_STATE_FREEZE2,

            ELEMENT_LIGHT, ELEMENT_BOMB, ELEMENT_SWAP, ELEMENT_TIME, ELEMENT_LIFE, ELEMENT_GARBAGE, ELEMENT_WALL};

    /**
     * Stagger in milliseconds between elements falling in one column.
     */
    final byte GAME_FILED_ELEMENT_FALLING_DOWN_DELAY = 20;

    /**
     * Places the cursor on the centre of cell (5, 5) in 16.16 pixels and allocates the visited
     * table used by calcMatch.
     */
    public GameField() {
        m_GameFieldSelectionTargetXCalc = (211 + m_GameFieldSelectionX * GAME_FIELD_CELL_W) << 16;

        m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H) - 1) << 16;

        m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;

        m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;

        calculatedMatches = new boolean[MAX_HORIZONTAL_ELEMENTS + 2][MAX_VERTICAL_ELEMENTS + 2];
    }

    /**
     * Records each way to complete a match by moving a piece of type into cell (col, row). The
     * target must be an unlocked cell of code 2 or more other than garbage or wall; each neighbour
     * holding type with state 0 yields a move that swaps it in, except neighbours on the pair's
     * own side, found by comparing with fromCol or fromRow. Moves are stored left or upper cell
     * first, and contains keeps duplicates out.
     */
    void addAvailableMove(byte type, byte fromCol, byte fromRow, byte col, byte row) {
        if (m_bField[row][col] >= ELEMENT_ARTEFACT && m_bFieldElements[row][col].m_state <= 0 && m_bField[row][col] != ELEMENT_GARBAGE && m_bField[row][col] != ELEMENT_WALL) {
            // Example: a vertical pair of 10 in column 3, rows 2 and 3, calls this with target (3,
            // 4); a 10 at (2, 4) adds (2 << 24) + (4 << 16) + (3 << 8) + 4.
            if (col > 0 && col - 1 != fromCol && m_bField[row][col - 1] == type && m_bFieldElements[row][col - 1].m_state == 0 && m_bField[row][col - 1] != ELEMENT_GARBAGE && m_bField[row][col - 1] != ELEMENT_WALL && !available_moves.contains(new Integer(((col - 1) << 24) + (row << 16) + (col << 8) + row)))
                available_moves.addElement(new Integer(((col - 1) << 24) + (row << 16) + (col << 8) + row));
            if (col < MAX_HORIZONTAL_ELEMENTS && col + 1 != fromCol && m_bField[row][col + 1] == type && m_bFieldElements[row][col + 1].m_state == 0 && m_bField[row][col + 1] != ELEMENT_GARBAGE && m_bField[row][col + 1] != ELEMENT_WALL && !available_moves.contains(new Integer(((col) << 24) + (row << 16) + ((col + 1) << 8) + row)))
                available_moves.addElement(new Integer(((col) << 24) + (row << 16) + ((col + 1) << 8) + row));
            if (row > 0 && row - 1 != fromRow && m_bField[row - 1][col] == type && m_bFieldElements[row - 1][col].m_state == 0 && m_bField[row - 1][col] != ELEMENT_GARBAGE && m_bField[row - 1][col] != ELEMENT_WALL && !available_moves.contains(new Integer(((col) << 24) + ((row - 1) << 16) + (col << 8) + row)))
                available_moves.addElement(new Integer(((col) << 24) + ((row - 1) << 16) + (col << 8) + row));
            if (row < MAX_VERTICAL_ELEMENTS && row + 1 != fromRow && m_bField[row + 1][col] == type && m_bFieldElements[row + 1][col].m_state == 0 && m_bField[row + 1][col] != ELEMENT_GARBAGE && m_bField[row + 1][col] != ELEMENT_WALL && !available_moves.contains(new Integer(((col) << 24) + (row << 16) + (col << 8) + (row + 1))))
                available_moves.addElement(new Integer(((col) << 24) + (row << 16) + (col << 8) + (row + 1)));
        }
    }

    /**
     * Groups matched cells of one type that touch edge to edge, then flags each unlocked cell in a
     * group larger than 3 with gotoPoseidon. Group ids go into m_bMatchPosMap and sizes into
     * matchCalcPos. The visited table is cleared before each start cell, so a cell already grouped
     * rejoins its group instead of starting another. An L of three across and three down sharing a
     * corner is one group of 5.
     */
    void calcMatch() {
        matchCalcPos = new Vector();
        for (int i = 0; i < MAX_HORIZONTAL_ELEMENTS + 2; i++)
            for (int j = 0; j < MAX_VERTICAL_ELEMENTS + 2; j++)
                m_bMatchPosMap[i][j] = -1;

        for (int i = 0; i < MAX_HORIZONTAL_ELEMENTS + 2; i++)
            for (int j = 0; j < MAX_VERTICAL_ELEMENTS + 2; j++) {
                for (int i2 = 0; i2 < MAX_HORIZONTAL_ELEMENTS + 2; i2++)
                    for (int j2 = 0; j2 < MAX_VERTICAL_ELEMENTS + 2; j2++)
                        calculatedMatches[i2][j2] = false;
                calcMatch(i, j, -1, -1, -1, m_bFieldElements[i][j].m_type);
            }
        for (int i = 0; i < MAX_HORIZONTAL_ELEMENTS + 2; i++)
            for (int j = 0; j < MAX_VERTICAL_ELEMENTS + 2; j++) {
                // Size above 3 means groups of four or more; locked or frozen cells, with a state
                // other than 0, are not sent.
                if (m_bMatchPosMap[i][j] >= 0 && ((Integer) matchCalcPos.elementAt(m_bMatchPosMap[i][j])).intValue() > 3 && m_bFieldElements[i][j].m_state == 0)
                    m_bFieldElements[i][j].gotoPoseidon = true;
            }

        matchCalcPos = null;
    }

    /**
     * Flood-fill step: if (i, j) is matched, of the same type and not yet visited, it joins group
     * posMatch, or a new group when posMatch is -1, and the fill continues to its four neighbours.
     * The bounds checks keep the neighbours inside the 10x10 arrays.
     */
    void calcMatch(int i, int j, int i2, int j2, int posMatch, int type) {

        if (type == m_bFieldElements[i][j].m_type && m_bMatchMap[i][j] && !calculatedMatches[i][j]) {

            calculatedMatches[i][j] = true;

            if (m_bMatchPosMap[i][j] < 0) {
                if (posMatch < 0) {
                    // A new group starts at size 0 and is counted up just below.
                    matchCalcPos.addElement(new Integer(0));

                    posMatch = matchCalcPos.size() - 1;
                }

                m_bMatchPosMap[i][j] = (byte) posMatch;
                // The vector holds Integers, so the size is replaced by a new object rather than
                // incremented.
                matchCalcPos.setElementAt(new Integer(((Integer) matchCalcPos.elementAt(posMatch)).intValue() + 1), posMatch);
            } else
                posMatch = m_bMatchPosMap[i][j];

            if (posMatch >= 0) {
                if (i - 1 < m_bMatchPosMap.length && j < m_bMatchPosMap[i].length && i - 1 >= 0 && j >= 0) {
                    calcMatch(i - 1, j, i, j, posMatch, type);
                }
                if (i < m_bMatchPosMap.length && j - 1 < m_bMatchPosMap[i].length && i >= 0 && j - 1 >= 0) {
                    calcMatch(i, j - 1, i, j, posMatch, type);
                }
                if (i + 1 < m_bMatchPosMap.length && j < m_bMatchPosMap[i].length && i + 1 >= 0 && j >= 0) {
                    calcMatch(i + 1, j, i, j, posMatch, type);
                }
                if (i < m_bMatchPosMap.length && j + 1 < m_bMatchPosMap[i].length && i >= 0 && j + 1 >= 0) {
                    calcMatch(i, j + 1, i, j, posMatch, type);
                }
            }
        }
    }

    /* =========================================================================================== */

    boolean checkFallItems() {
        // Lets elements fall into holes column by column and spawns new ones above the field,
        // returning true if anything moved. Each column is scanned from the bottom: empty rows
        // queue in free[], the next movable element above takes the lowest queued row, and its own
        // row is queued in turn.
        boolean falldown = false;
        for (int j = 1; j < MAX_HORIZONTAL_ELEMENTS + 1; j++) {
            // Queue of free rows, bottom first; ptr is where the next free row is written and
            // freePos the next row to fill.
            byte free[] = new byte[MAX_VERTICAL_ELEMENTS];
            byte ptr = 0;
            int freePos = 0;
            // Each element that moves waits 20 ms longer than the one below it, so a column
            // settles from the bottom up.
            int delay = 0;
            int dropped = 0;
            for (int i = MAX_VERTICAL_ELEMENTS + 1; i > 0; i--) {

                // Code 1 is ELEMENT_EMPTY.
                if (m_bField[i][j] == 1)
                    free[ptr++] = (byte) i;

                if (m_bField[i][j] > 1) {
                    if (ptr - freePos > 0) {
                        // A frozen element does not fall and acts as a floor: the holes queued
                        // below it are reset to fresh empty elements and dropped from the queue,
                        // so nothing above passes through it.
                        if (m_bFieldElements[i][j].m_state >= ELEMENT_STATE_FREEZE) {
                            while (freePos < ptr) {
                                m_bFieldElements[free[freePos]][j] = null;
                                m_bFieldElements[free[freePos]][j] = new GameFieldElement();
                                m_bField[free[freePos]][j] = ELEMENT_EMPTY;
                                m_bFieldElements[free[freePos]][j].setElement(m_bField[free[freePos]][j], j, free[freePos], (byte) 0);
                                freePos++;
                            }
                            ptr = 0;
                            freePos = 0;
                        } else {
                            // Moves the element object into the lowest queued hole and has it
                            // animate the distance; its old row then becomes a hole for what lies
                            // above. m_bField for these cells is written later by update from the
                            // element's type when its m_falldown flag is set.
                            m_bFieldElements[free[freePos]][m_bFieldElements[i][j].m_fieldX] = null;
                            m_bFieldElements[free[freePos]][m_bFieldElements[i][j].m_fieldX] = m_bFieldElements[i][j];
                            m_bFieldElements[free[freePos]][m_bFieldElements[i][j].m_fieldX].fall(free[freePos] - m_bFieldElements[i][j].m_fieldY);
                            m_bFieldElements[free[freePos]][m_bFieldElements[i][j].m_fieldX].m_fallingDelay = (short) delay;
                            free[ptr++] = (byte) i;
                            falldown = true;
                            delay += GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;

                            freePos++;
                        }
                    }
                }

            }
            // Holes left at the top get new elements spawned count rows above the field, each
            // falling count rows, with newDelay starting at delay + 20 * count and dropping 20 per
            // row upward. Example: holes at rows 2 and 1 with nothing else moving give count 2;
            // row 2's element starts at row 0 with delay 40, row 1's at row -1 with delay 20.
            if (ptr - freePos > 0) {
                int count = ptr - freePos;
                short newDelay = (short) (delay + GAME_FILED_ELEMENT_FALLING_DOWN_DELAY * count);

                while (freePos < ptr) {
                    m_bFieldElements[free[freePos]][j] = null;
                    m_bFieldElements[free[freePos]][j] = new GameFieldElement();

                    // Garbage is spawned when rnd(50) returns 0 while fewer than maxTrash pieces
                    // have been spawned this level; maxTrash is 0 in the first cycle.
                    if (maxTrash > trashOnField && SimpleCanvas.rnd(50) == 0) {//put garbage
                        m_bFieldElements[free[freePos]][j].setElement(ELEMENT_GARBAGE, j, free[freePos] - count, (byte) 0);
                        trashOnField++;
                    } else
                        m_bFieldElements[free[freePos]][j].setElement((byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1), j, free[freePos] - count, (byte) 0);

                    m_bFieldElements[free[freePos]][j].fall(count);
                    m_bFieldElements[free[freePos]][j].m_fallingDelay = newDelay;
                    newDelay -= GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;

                    freePos++;
                    dropped++;
                }
                falldown = true;

            }

        }
        return falldown;
    }//checkFallItems

    /*================================================================================================*/

    boolean checkMatch(boolean active) {
        // Finds every run of three or more like pieces, rebuilds available_moves and, when active,
        // scores the runs and feeds the amulet; returns true if any run exists. Rows are scanned
        // top to bottom and columns left to right. A cell whose two vertical or two horizontal
        // neighbours match it is a run centre, so a run of L cells has L - 2 centres; vmatch per
        // column and hmatch per row count them and are closed at the first cell that is not one.
        currentAvailableMove = 0;
        available_moves.removeAllElements();
        for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++)
            for (int j = 1; j < MAX_VERTICAL_ELEMENTS + 1; j++)
                m_bMatchMap[i][j] = false;

        // match[L] counts runs of length L (centres + 2); match[2] collects the cells that closed
        // no run and is not scored.
        byte match[] = new byte[9];
        byte vmatch[] = new byte[8];
        boolean m = false;
        byte addScore = 0;
        byte hmatch = 0;
        for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++) {
            hmatch = 0;
            for (int j = 1; j < MAX_VERTICAL_ELEMENTS + 1; j++) {
                if (m_bField[i][j] >= 10) {

                    // Vertical run centre: the three cells are marked, and a longer run marks all
                    // its cells through successive centres.
                    if (m_bField[i - 1][j] == m_bField[i][j] && m_bField[i + 1][j] == m_bField[i][j]) {
                        m_bMatchMap[i][j] = true;
                        m_bMatchMap[i - 1][j] = true;
                        m_bMatchMap[i + 1][j] = true;
                        vmatch[j - 1]++;
                        addScore = vmatch[j - 1];
                        m = true;
                    } else {

                        // Not a centre: look for a pair that one move would complete. A pair above
                        // this cell needs a piece at row i + 1, a pair below needs one at row i -
                        // 1.
                        if (i < MAX_HORIZONTAL_ELEMENTS && m_bField[i - 1][j] == m_bField[i][j])
                            addAvailableMove(m_bField[i][j], (byte) j, (byte) i, (byte) j, (byte) (i + 1));
                        if (i > 0 && m_bField[i + 1][j] == m_bField[i][j])
                            addAvailableMove(m_bField[i][j], (byte) j, (byte) i, (byte) j, (byte) (i - 1));

                        //special case
                        if (i > 0 && i < MAX_HORIZONTAL_ELEMENTS && m_bField[i - 1][j] == m_bField[i + 1][j] && m_bField[i + 1][j] >= ELEMENT_TYPE1 && m_bFieldElements[i][j].m_state == 0) {
                            // Gap pattern: like pieces above and below an unlocked cell, so a
                            // matching piece beside the cell fills the gap with a sideways swap.
                            byte type = m_bField[i + 1][j];
                            if (j > 0 && m_bField[i][j - 1] == type && m_bFieldElements[i][j - 1].m_state == 0 && !available_moves.contains(new Integer(((j - 1) << 24) + (i << 16) + (j << 8) + i)))
                                available_moves.addElement(new Integer(((j - 1) << 24) + (i << 16) + (j << 8) + i));
                            if (j < MAX_HORIZONTAL_ELEMENTS && m_bField[i][j + 1] == type && m_bFieldElements[i][j + 1].m_state == 0 && !available_moves.contains(new Integer(((j) << 24) + (i << 16) + ((j + 1) << 8) + i)))
                                available_moves.addElement(new Integer(((j) << 24) + (i << 16) + ((j + 1) << 8) + i));
                        }

                        // The vertical run in this column ended at this cell: queue a floating
                        // score of L * (5L - 10), 15 for three cells and 40 for four. The
                        // coordinates pack (x << 16) + y, with x the column's left edge and y the
                        // middle of the run.
                        if (vmatch[j - 1] > 0) {
                            int y = i * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - (vmatch[j - 1] + 2) * GAME_FIELD_CELL_H / 2;
                            points.addElement(new Integer((vmatch[j - 1] + 2) * ((vmatch[j - 1] + 2) * 5 - 10)));
                            points_coords.addElement(new Integer(y + ((j * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X - GAME_FIELD_CELL_W) << 16)));
                            points_time.addElement(new Integer(POINTS_LIFE_TIME));
                        }
                        match[vmatch[j - 1] + 2]++;
                        vmatch[j - 1] = 0;
                    }

                    // Horizontal run centre, counted in hmatch along the row.
                    if (m_bField[i][j - 1] == m_bField[i][j] && m_bField[i][j + 1] == m_bField[i][j]) {
                        m_bMatchMap[i][j] = true;
                        m_bMatchMap[i][j - 1] = true;
                        m_bMatchMap[i][j + 1] = true;
                        m = true;
                        hmatch++;
                    } else {
                        // Horizontal pair: a pair to the left needs a piece at column j + 1, a
                        // pair to the right one at column j - 1.
                        if (j < MAX_HORIZONTAL_ELEMENTS && m_bField[i][j - 1] == m_bField[i][j])
                            addAvailableMove(m_bField[i][j], (byte) j, (byte) i, (byte) (j + 1), (byte) i);
                        if (j > 0 && m_bField[i][j + 1] == m_bField[i][j])
                            addAvailableMove(m_bField[i][j], (byte) j, (byte) i, (byte) (j - 1), (byte) i);

                        //special case
                        if (j > 0 && j < MAX_HORIZONTAL_ELEMENTS && m_bField[i][j - 1] == m_bField[i][j + 1] && m_bField[i][j + 1] >= ELEMENT_TYPE1 && m_bFieldElements[i][j].m_state == 0) {
                            // Horizontal gap pattern: like pieces left and right of an unlocked
                            // cell, filled by a vertical swap from above or below.
                            byte type = m_bField[i][j + 1];
                            if (i > 0 && m_bField[i - 1][j] == type && m_bFieldElements[i - 1][j].m_state == 0 && !available_moves.contains(new Integer((j << 24) + ((i - 1) << 16) + (j << 8) + i)))
                                available_moves.addElement(new Integer((j << 24) + ((i - 1) << 16) + (j << 8) + i));
                            if (i < MAX_HORIZONTAL_ELEMENTS && m_bField[i + 1][j] == type && m_bFieldElements[i + 1][j].m_state == 0 && !available_moves.contains(new Integer(((j) << 24) + (i << 16) + (j << 8) + (i + 1))))
                                available_moves.addElement(new Integer(((j) << 24) + (i << 16) + (j << 8) + (i + 1)));
                        }

                        // The horizontal run ended here; the label is centred on the run
                        // horizontally and on the row vertically.
                        if (hmatch > 0) {
                            int x = j * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X - (((2 + hmatch) * GAME_FIELD_CELL_W) >> 1);
                            points.addElement(new Integer((hmatch + 2) * ((hmatch + 2) * 5 - 10)));
                            points_coords.addElement(new Integer((i * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_W / 2) + (x << 16)));
                            points_time.addElement(new Integer(POINTS_LIFE_TIME));
                        }
                        match[hmatch + 2]++;
                        hmatch = 0;
                    }//else
                }//if
            }//for
        }//for

        // Only a real move scores; removeMatch checks a freshly built board with active false.
        if (m && active) {

            calcMatch();
            //addScore
            boolean anySpecialGot = false;
            // Scores match[L] runs of each length L from 3 to 7 at L * (5L - 10) each and adds
            // their count to the multiplier. A total above 15 means a run of 4 or more, or at
            // least two runs of 3, and adds amulet energy. Example: one run of 4 and one of 3
            // score 40 + 15 = 55 and add levelSun4 once, from the run of 4 only.
            for (int i = 3; i < MAX_HORIZONTAL_ELEMENTS; i++) {

                int score = ((i * 5) - 10) * i * match[i];
                System.out.println(i);

                gamePoints += score;
                gamePointsMultiplier += match[i];
                System.out.println(score);
                if (score > 15) {
                    switch (i) {
                        case 3:
                            poseidonEnergy += levelSun4[SimpleCanvas.g_location] * match[i];
                            anySpecialGot = true;
                            break;
                        case 4:
                            poseidonEnergy += levelSun4[SimpleCanvas.g_location] * match[i];
                            anySpecialGot = true;
                            break;
                        case 5:
                            poseidonEnergy += levelSun5[SimpleCanvas.g_location] * match[i];
                            anySpecialGot = true;
                            break;
                        default:
                            poseidonEnergy += levelSun6[SimpleCanvas.g_location] * match[i];
                            anySpecialGot = true;
                            break;
                    }
                }
            }
            // Keeps the amulet logo lit for the next 10 ticks.
            if (anySpecialGot)
                poseidonChargeTime = 10;

            // Sound choice: 7 for an energy gain while charging or after the full-charge sound has
            // played, 0 the first time the charge is full, and 5 for matches that added no energy.
            if ((anySpecialGot && poseidonEnergy < 65536) || (anySpecialGot && poseidonEnergy >= 65536 && amulet_sound))
                SimpleCanvas.playSfx(7);
            else if (anySpecialGot && poseidonEnergy >= 65536 && !amulet_sound) {
                SimpleCanvas.playSfx(0);
                amulet_sound = true;
            } else
                SimpleCanvas.playSfx(5);

        }//if matched
        else {
            // With active false the floating scores queued during the scan are discarded; the
            // multiplier resets whenever no scoring match was handled.
            if (!active) {
                points.removeAllElements();
                points_coords.removeAllElements();
                points_time.removeAllElements();
            }
            gamePointsMultiplier = 1;
        }

        // Energy saturates at a full charge, so extra gains past it are lost.
        if (poseidonEnergy > 65536) {
            poseidonEnergy = 65536;
        }

        m_matchmap_update = false;

        return m;
    }//checkMatch

    /**
     * Loads everything a location needs, in order: the amulet and artefact anchors for flying
     * elements, sprites, the level table from levels.bin, hint flags, the board through
     * initGameField and the artefact table. SimpleCanvas.loadingUpdate is called between steps. An
     * exception is reported and leaves the remaining steps undone, including setting update_data.
     */
    void createGameField() {
        try {
            // Elements flagged gotoPoseidon or gotoArtefact use these points: the top-left of a
            // cell centred on m_BonusOffset[2] (amulet) and m_BonusOffset[6] (artefact progress).
            GameFieldElement.poseidonXY[0] = m_BonusOffset[2][0] - GAME_FIELD_CELL_W / 2;
            GameFieldElement.poseidonXY[1] = m_BonusOffset[2][1] - GAME_FIELD_CELL_H / 2;
            GameFieldElement.artefactXY[0] = m_BonusOffset[6][0] - GAME_FIELD_CELL_W / 2;
            GameFieldElement.artefactXY[1] = m_BonusOffset[6][1] - GAME_FIELD_CELL_H / 2;
            showEndScreen = false;

            error = "1";
            // A location reached without SimpleCanvas.newLocation set is restored from saved state
            // by initGameField.
            creategamefield = !SimpleCanvas.newLocation;
            SimpleCanvas.newLocation = false;
            error = "2";
            GameFieldElement.setGameField(GAME_FIELD_OFFSET_X, GAME_FIELD_OFFSET_Y, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);

            SimpleCanvas.loadingUpdate();

            error = "3";

            error = "4";
            m_GameFieldElemens[1] = Image.createImage("/bonus.png");
            SimpleCanvas.loadingUpdate();
            error = "5";
            m_GameFieldElemens[3] = Image.createImage("/energy.png");
            SimpleCanvas.loadingUpdate();
            error = "6";
            m_GameFieldElemens[10] = Image.createImage("/bullet.png");
            SimpleCanvas.loadingUpdate();
            error = "7";
            m_GameFieldElemens[11] = Image.createImage("/chips_die.png");
            SimpleCanvas.loadingUpdate();
            error = "8";
            String gf[] = {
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
                    "/chips_virgo.png"};
            m_GameFieldElemens2 = new Image[gf.length];
            for (int i = 0; i < m_GameFieldElemens2.length; i++) {
                m_GameFieldElemens2[i] = Image.createImage(gf[i]);
                SimpleCanvas.loadingUpdate();
                error = (i + 8) + "";
            }

            SimpleCanvas.loadingUpdate();

            mImageHighlight = new Image[4];
            for (int i = 0; i < mImageHighlight.length; i++)
                mImageHighlight[i] = Image.createImage("/hud_highlight" + (i + 1) + ".png");
            mImagePause = new Image[1];
            for (int i = 0; i < mImagePause.length; i++)
                mImagePause[i] = Image.createImage("/hud_pause" + (i + 1) + ".png");

            m_GameFieldElemens[4] = Image.createImage("/chips_back.png");
            SimpleCanvas.loadingUpdate();
            m_GameFieldElemens[5] = Image.createImage("/chips_light.png");
            SimpleCanvas.loadingUpdate();
            m_GameFieldElemens[6] = Image.createImage("/HUD_right.png");
            SimpleCanvas.loadingUpdate();
            m_GameFieldElemens[7] = Image.createImage("/HUD_left.png");
            SimpleCanvas.loadingUpdate();

            m_GameFieldElemens[9] = Image.createImage("/hud_bonus.png");
            SimpleCanvas.loadingUpdate();

            // hud_bonus.png is read as a strip of five equal icons a fifth of its width wide, and
            // draw picks icon k at k * hud_icons_w.
            hud_icons_w = (short) (m_GameFieldElemens[9].getWidth() / 5);

            hud_icons_h = (short) m_GameFieldElemens[9].getHeight();

            m_ScoreFont = Image.createImage("/score_font.png");

            // The score font is a strip of 13 equal glyphs: digits 0..9, glyph 10 drawn between
            // minutes and seconds, and glyph 11 drawn as drawScore's icon.
            ScoreFontW = (short) (m_ScoreFont.getWidth() / 13);

            ScoreFontH = (short) m_ScoreFont.getHeight();

            SimpleCanvas.loadingUpdate();

            String gfh[] = {
                    "/zodiacwheel_logo_overlay.png",
                    "/zodiacwheel_overlay1.png",
                    "/zodiacwheel_overlay2.png",
                    "/zodiacwheel_overlay3.png",
                    "/zodiacwheel_overlay4.png",
                    "/zodiacwheel_overlay5.png",
                    "/zodiacwheel_overlay6.png"};
            m_Amulet = new Image[gfh.length];
            for (int i = 0; i < gfh.length; i++) {
                m_Amulet[i] = Image.createImage(gfh[i]);
            }
            poseidonChargeTime = -1;
            SimpleCanvas.loadingUpdate();

            SimpleCanvas.loadingUpdate();

            // levels.bin holds a byte level count and a second header byte, then per level the
            // artefact id byte, 64 layout bytes, the time as a short, three ints of amulet energy,
            // a background id byte and three colour ints, read big-endian as DataInputStream does.
            DataInputStream dataStream = new DataInputStream(ResourceManager.getStream("/levels.bin"));
            levels = dataStream.readByte();
            levels_ispy = dataStream.readByte();
            levelArtefactId = new byte[levels];
            // 100 - 36 = 64 bytes: the 8x8 playable area without the border ring.
            levelData = new byte[levels][FIELD_HORIZONTAL_ELEMENTS * FIELD_VERTICAL_ELEMENTS - 36];
            levelTime = new short[levels];

            levelSun4 = new int[levels];
            levelSun5 = new int[levels];
            levelSun6 = new int[levels];

            levelBackgroundId = new byte[levels];
            levelBackgroundColor = new int[levels];
            levelCustomColor1 = new int[levels];
            levelCustomColor2 = new int[levels];

            SimpleCanvas.loadingUpdate();
            for (int k = 0; k < levels; k++) {
                levelArtefactId[k] = dataStream.readByte();
                dataStream.read(levelData[k]);
                levelTime[k] = dataStream.readShort();

                levelSun4[k] = dataStream.readInt();
                levelSun5[k] = dataStream.readInt();
                levelSun6[k] = dataStream.readInt();

                levelBackgroundId[k] = dataStream.readByte();
                levelBackgroundColor[k] = dataStream.readInt();
                levelCustomColor1[k] = dataStream.readInt();
                levelCustomColor2[k] = dataStream.readInt();
            }
            SimpleCanvas.loadingUpdate();

            m_GameFieldElemens[2] = null;
            Artefact_Level_Complete = null;
            LevelBackground = null;

            SimpleCanvas.loadingUpdate();

            amulet_hint = SimpleCanvas.g_hints[0];
            amulet_chargehint = SimpleCanvas.g_hints[1];
            match3_hint = SimpleCanvas.g_hints[2];
            match3success_hint = SimpleCanvas.g_hints[3];
            bomb_hint = SimpleCanvas.g_hints[4];
            swap_hint = SimpleCanvas.g_hints[5];
            hour_hint = SimpleCanvas.g_hints[6];
            light_hint = SimpleCanvas.g_hints[7];
            life_hint = SimpleCanvas.g_hints[8];

            bomb_get_hint = SimpleCanvas.g_hints[9];
            swap_get_hint = SimpleCanvas.g_hints[10];
            hour_get_hint = SimpleCanvas.g_hints[11];
            light_get_hint = SimpleCanvas.g_hints[12];
            life_get_hint = SimpleCanvas.g_hints[13];

            freeze_hint = SimpleCanvas.g_hints[14];
            lock_hint = SimpleCanvas.g_hints[15];
            freeze2x_hint = SimpleCanvas.g_hints[16];
            lock2x_hint = SimpleCanvas.g_hints[17];

            // Needs levelData loaded above; builds the board for SimpleCanvas.g_location.
            initGameField();
            SimpleCanvas.loadingUpdate();
            // Staggers the first sweep: row i starts i cells left of the field plus up to half a
            // cell of random shift, so rows enter one after another.
            for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++)
                light_line_coord[i] = -(i * GAME_FIELD_CELL_W << 16) + ((SimpleCanvas.rnd(GAME_FIELD_CELL_W) - (GAME_FIELD_CELL_W >> 1)) << 16);

            dataStream.close();

            DataInputStream dataStream2 = new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));
            // Fixed table of 47 artefacts, 13 bytes each.
            artefactData = new byte[47][13];
            for (int i = 0; i < 47; i++) {
                for (int j = 0; j < 13; j++) {
                    artefactData[i][j] = dataStream2.readByte();
                }
            }
            dataStream2.close();

            // Loading finished: later level starts build a fresh board, and release will save
            // data.
            SimpleCanvas.g_newGame = false;
            creategamefield = false;
            update_data = true;
        } catch (Exception e) {
            ErrorReporter.report(e);
            error += e.toString();
        }
    }//createGameField

    /*========================================================================================================*/

    void draw(Graphics g) {
        // Rescales HUD anchors once, then, only while redraw is set, paints the game screen or the
        // level-complete screen. The game screen is painted in layers: background, the field
        // clipped to its 536x536 area, side HUDs, projectiles, hint trail, mode highlights, bonus
        // counts, amulet, timer, artefact progress, flying elements and floating scores, each
        // later layer lying on top.
        if (!resize) {
            for (int i = 0; i < m_BonusOffset.length; i++) {
                // Multiplying by 1024 / 1024 leaves x unchanged; only y is adapted to the screen
                // height.
                m_BonusOffset[i][0] = (short) (m_BonusOffset[i][0] * 1024 / 1024);

                // With every anchor 6, neither the TOP nor the BOTTOM branch runs and each y
                // becomes y * AppHeight / 600; on a 768-pixel-high screen, 362 becomes 463.
                if ((m_BonusOffsetAnchor[i] & Graphics.BOTTOM) != 0) {
                    m_BonusOffset[i][1] = (short) (m_BonusOffset[i][1] * 1024 / 1024);
                    int SCREEN_HEIGHT = 600 * 1024 / 1024;
                    m_BonusOffset[i][1] = (short) (SimpleCanvas.AppHeight - SCREEN_HEIGHT + m_BonusOffset[i][1]);
                } else if ((m_BonusOffsetAnchor[i] & Graphics.TOP) != 0)
                    m_BonusOffset[i][1] = (short) (m_BonusOffset[i][1] * 1024 / 1024);
                else
                    m_BonusOffset[i][1] = (short) (m_BonusOffset[i][1] * SimpleCanvas.AppHeight / 600);
            }
            resize = true;
        }
        if (redraw) {

            if (m_CurrentState == GAME_FIELD_STATE_GAME) {

                /* background */
                g.setColor(0x000000);

                g.drawImage(LevelBackground, 0, 0, 0);

                // Clip to the 8 cells of 67 pixels starting at (244, 32).
                g.setClip(GAME_FIELD_OFFSET_X, GAME_FIELD_OFFSET_Y, MAX_HORIZONTAL_ELEMENTS * GAME_FIELD_CELL_W
                        , MAX_VERTICAL_ELEMENTS * GAME_FIELD_CELL_H);
                // Alternates 0 and 1 per cell and flips again per line, giving a checkerboard of
                // the two background tiles; with 8 cells per line the extra flip offsets the next
                // line.
                int tid = 0;

                /* elements */

                int elemX, elemY;
                byte elementType = 0;
                // Single pass per cell: tile, element and sweep overlay together, so the sweep can
                // be clipped to each cell. Rows are drawn from the bottom up.
                if (light_line)// renderer with the light line
                {

                    for (int i = MAX_VERTICAL_ELEMENTS; i > 0; i--) {
                        for (int j = 1; j < MAX_HORIZONTAL_ELEMENTS + 1; j++) {

                            if (tid == 0)
                                tid = 1;
                            else
                                tid = 0;

                            elemX = m_bFieldElements[i][j].m_ScreenX;
                            elemY = m_bFieldElements[i][j].m_ScreenY;

                            elementType = m_bFieldElements[i][j].m_type;
                            byte elementState = m_bFieldElements[i][j].m_state;

                            if (elementType >= ELEMENT_TYPE1) {
                                int element = getElementIndexFromArray(ELEMENTS, elementType);

                                // Selected cells draw their tile and the piece at the current
                                // selection frame.
                                if ((i == m_MoveElement[1] && m_MoveElement[0] == j) || (i == m_MoveElement[3] && m_MoveElement[2] == j)) {

                                    byte an = 0;
                                    if (m_ElementIndex == 2)
                                        an = m_SelectAnimation;
                                    if (m_bFieldElements[i][j].m_move)
                                        an = m_SelectAnimation;

                                    int x2 = (an % ELEMENT_ANIMATION_SIZE);
                                    int y2 = (an / ELEMENT_ANIMATION_SIZE);
                                    g.drawRegion(m_GameFieldElemens[4], tid * GAME_FIELD_CELL_W, 0
                                            , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                            , (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.LEFT | Graphics.TOP);
                                    g.drawRegion(m_GameFieldElemens2[element], x2 * GAME_FIELD_CELL_W, y2 * GAME_FIELD_CELL_H
                                            , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                            , elemX, elemY, Graphics.LEFT | Graphics.TOP);

                                } else {
                                    // A dying piece shows frame die_frame of the die sheet in the
                                    // tile's checker variant, column die_frame * 2 + tid, in place
                                    // of tile and piece.
                                    if (m_bFieldElements[i][j].m_die == true && m_bFieldElements[i][j].m_dead == false) {
                                        g.drawRegion(m_GameFieldElemens[11], (m_bFieldElements[i][j].die_frame * 2 + tid) * GAME_FIELD_CELL_W, 0
                                                , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                                , (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.LEFT | Graphics.TOP);
                                    } else {
                                        g.drawRegion(m_GameFieldElemens[4], tid * GAME_FIELD_CELL_W, 0
                                                , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                                , (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.LEFT | Graphics.TOP);
                                        g.drawRegion(m_GameFieldElemens2[element], 0, 0
                                                , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                                , elemX, elemY, Graphics.LEFT | Graphics.TOP);

                                        // The sweep image is drawn over this cell only when it
                                        // overlaps the cell, clipped to the cell, after which the
                                        // full-screen clip is restored.
                                        if ((light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X >= elemX && (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X <= elemX + GAME_FIELD_CELL_W
                                                || (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X + m_GameFieldElemens[5].getWidth() >= elemX && (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X + GAME_FIELD_CELL_W <= elemX + GAME_FIELD_CELL_W
                                                || (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X <= elemX && (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X + m_GameFieldElemens[5].getWidth() >= elemX + GAME_FIELD_CELL_W) {
                                            g.setClip(elemX, elemY, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
                                            g.drawImage(m_GameFieldElemens[5], (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X, elemY, 0);
                                            g.setClip(0, 0, 1024, SimpleCanvas.AppHeight);
                                        }

                                    }
                                }
                            } else if (elementType > 2) {
                                // Collectable and obstacle cells, codes 3..9: the tile uses column
                                // state + tid, with state 2 once the element is at rest, and the
                                // sprite comes from its BONUSES column.
                                int an = getElementIndexFromArray(BONUSES, elementType);
                                int state = 0;
                                if (m_bFieldElements[i][j].m_falling == false
                                        && m_bFieldElements[i][j].m_move == false
                                        && m_bFieldElements[i][j].m_falldown == false)

                                    state = 2;

                                g.drawRegion(m_GameFieldElemens[4], (state + tid) * GAME_FIELD_CELL_W, 0
                                        , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                        , (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.LEFT | Graphics.TOP);

                                g.drawRegion(m_GameFieldElemens[1], an * GAME_FIELD_CELL_W, 0
                                        , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                        , elemX + 0, elemY + 0, Graphics.LEFT | Graphics.TOP);
                            } else if (elementType == 2) {
                                int state = 0;
                                if (m_bFieldElements[i][j].m_falling == false
                                        && m_bFieldElements[i][j].m_move == false)

                                    state = 2;

                                g.drawRegion(m_GameFieldElemens[4], (state + tid) * GAME_FIELD_CELL_W, 0
                                        , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                        , (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.LEFT | Graphics.TOP);
                                // Artefact parts come from the shard sheet: column m_artefactPart,
                                // row m_FieldArtefactIdOffset.
                                g.drawRegion(m_GameFieldElemens[2], m_bFieldElements[i][j].m_artefactPart * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H
                                        , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                        , elemX + 0, elemY + 0, Graphics.LEFT | Graphics.TOP);
                            } else if (elementType == 1) {
                                g.drawRegion(m_GameFieldElemens[4], tid * GAME_FIELD_CELL_W, 0
                                        , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                        , (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.LEFT | Graphics.TOP);

                                if ((light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X >= elemX && (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X <= elemX + GAME_FIELD_CELL_W
                                        || (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X + m_GameFieldElemens[5].getWidth() >= elemX && (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X + GAME_FIELD_CELL_W <= elemX + GAME_FIELD_CELL_W
                                        || (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X <= elemX && (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X + m_GameFieldElemens[5].getWidth() >= elemX + GAME_FIELD_CELL_W) {
                                    g.setClip(elemX, elemY, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
                                    g.drawImage(m_GameFieldElemens[5], (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X, elemY, 0);
                                    g.setClip(0, 0, 1024, SimpleCanvas.AppHeight);
                                }
                            }
                            // Lock or freeze overlay: m_state is looked up in BONUSES, whose first
                            // four columns are those states.
                            if (elementState > 0) {
                                int tt = getElementIndexFromArray(BONUSES, elementState);
                                g.drawRegion(m_GameFieldElemens[1], tt * GAME_FIELD_CELL_W, 0
                                        , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                        , elemX, elemY, Graphics.LEFT | Graphics.TOP);
                            }

                        }//for

                        if (tid == 0)
                            tid = 1;
                        else
                            tid = 0;
                    }

                } else {

                    // Two passes: every background tile first, then every element, so an element
                    // moving across cells is not covered by tiles drawn after it.
                    for (int j = 1; j < MAX_HORIZONTAL_ELEMENTS + 1; j++) {
                        for (int i = MAX_VERTICAL_ELEMENTS; i > 0; i--) {

                            if (tid == 0)
                                tid = 1;
                            else
                                tid = 0;

                            // This pass reads m_bField, the settled code of the cell, rather than
                            // the element's type.
                            elementType = m_bField[i][j];
                            if (elementType >= 2 && elementType <= 7) {
                                int state = 0;
                                if (m_bFieldElements[i][j].m_falling == false
                                        && m_bFieldElements[i][j].m_move == false
                                        && m_bFieldElements[i][j].m_falldown == false)

                                    state = 2;

                                g.drawRegion(m_GameFieldElemens[4], (state + tid) * GAME_FIELD_CELL_W, 0
                                        , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                        , (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.LEFT | Graphics.TOP);

                            } else if (elementType > 0) {

                                if (m_bFieldElements[i][j].m_die == false && m_bFieldElements[i][j].m_dead == false) {
                                    g.drawRegion(m_GameFieldElemens[4], tid * GAME_FIELD_CELL_W, 0
                                            , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                            , (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.LEFT | Graphics.TOP);
                                } else {
                                    // The tile stays hidden behind die frames 0..3 and shows again
                                    // from frame 4.
                                    if (m_bFieldElements[i][j].die_frame >= 4) {
                                        g.drawRegion(m_GameFieldElemens[4], tid * GAME_FIELD_CELL_W, 0
                                                , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                                , (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.LEFT | Graphics.TOP);
                                    } else {
                                        g.drawRegion(m_GameFieldElemens[11], (m_bFieldElements[i][j].die_frame * 2 + tid) * GAME_FIELD_CELL_W, 0
                                                , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                                , (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.LEFT | Graphics.TOP);
                                    }
                                }
                            }

                        }//for

                        if (tid == 0)
                            tid = 1;
                        else
                            tid = 0;
                    }
                    for (int j = 1; j < MAX_HORIZONTAL_ELEMENTS + 1; j++) {
                        for (int i = MAX_VERTICAL_ELEMENTS; i > 0; i--) {

                            elemX = m_bFieldElements[i][j].m_ScreenX;
                            elemY = m_bFieldElements[i][j].m_ScreenY;
                            elementType = m_bFieldElements[i][j].m_type;
                            byte elementState = m_bFieldElements[i][j].m_state;

                            if (elementType >= ELEMENT_TYPE1) {
                                int element = getElementIndexFromArray(ELEMENTS, elementType);
                                byte an = 0;
                                // Only the first selected cell animates while waiting for a
                                // second; moving elements animate as well.
                                if (m_ElementIndex == 2 && i == m_MoveElement[1] && m_MoveElement[0] == j) {
                                    an = m_SelectAnimation;
                                } else if (m_bFieldElements[i][j].m_move)
                                    an = m_SelectAnimation;

                                int x2 = (an % ELEMENT_ANIMATION_SIZE);
                                int y2 = (an / ELEMENT_ANIMATION_SIZE);

                                if (m_bFieldElements[i][j].m_die == false && m_bFieldElements[i][j].m_dead == false) {
                                    g.drawRegion(m_GameFieldElemens2[element], x2 * GAME_FIELD_CELL_W, y2 * GAME_FIELD_CELL_H
                                            , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                            , elemX, elemY, Graphics.LEFT | Graphics.TOP);
                                }
                            } else if (elementType > 2) {
                                int tx = 0;
                                int ty = 0;
                                // A selected bonus is drawn with a few pixels of random shake.
                                if (m_ElementIndex == 2 && i == m_MoveElement[1] && m_MoveElement[0] == j) {
                                    tx = SimpleCanvas.rnd(5) - 1;
                                    ty = SimpleCanvas.rnd(5) - 1;
                                }
                                int an = getElementIndexFromArray(BONUSES, elementType);

                                g.drawRegion(m_GameFieldElemens[1], an * GAME_FIELD_CELL_W, 0
                                        , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                        , elemX + tx, elemY + ty, Graphics.LEFT | Graphics.TOP);

                            } else if (elementType == 2) {
                                int tx = 0;
                                int ty = 0;

                                if (m_ElementIndex == 2 && i == m_MoveElement[1] && m_MoveElement[0] == j) {
                                    tx = SimpleCanvas.rnd(5) - 1;
                                    ty = SimpleCanvas.rnd(5) - 1;
                                }
                                g.drawRegion(m_GameFieldElemens[2], m_bFieldElements[i][j].m_artefactPart * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H
                                        , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                        , elemX + tx, elemY + ty, Graphics.LEFT | Graphics.TOP);
                            }
                            if (elementState > 0) {
                                int tt = getElementIndexFromArray(BONUSES, elementState);
                                g.drawRegion(m_GameFieldElemens[1], tt * GAME_FIELD_CELL_W, 0
                                        , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                        , elemX, elemY, Graphics.LEFT | Graphics.TOP);
                            }

                        }//for
                    }

                }

                g.setClip(0, 0, 1024, SimpleCanvas.AppHeight);
                g.drawImage(m_GameFieldElemens[6], SimpleCanvas.AppWidth, 0, Graphics.RIGHT | Graphics.TOP);
                g.drawImage(m_GameFieldElemens[7], 0, 0, 0);

                // The amulet bullet flickers between two frames; a lightning bolt is a column of
                // energy frames from the top of the field down to the bolt's row.
                if (energy_shot) {
                    if (poseidon) {
                        byte value = (byte) (SimpleCanvas.rnd(2));
                        g.drawRegion(m_GameFieldElemens[10], value * GAME_FIELD_CELL_W, 0
                                , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                , m_EnergyScreenX, m_EnergyScreenY, Graphics.HCENTER | Graphics.VCENTER);
                    } else if (lighting) {
                        if (using_lighting) {
                            // Number of cells from the field top to the bolt: (y - 32) / 67 + 1.
                            int offset = (m_EnergyScreenY - GAME_FIELD_OFFSET_Y) / GAME_FIELD_CELL_H + 1;
                            byte value = (byte) (SimpleCanvas.rnd(2));
                            for (int i = 0; i < offset; i++) {
                                g.drawRegion(m_GameFieldElemens[3], 0, value * GAME_FIELD_CELL_H
                                        , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                        , m_EnergyScreenX, i * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.LEFT | Graphics.TOP);
                                value = (byte) (SimpleCanvas.rnd(2));
                            }
                        }
                    }

                }//energy_shot

                // Hint trail of 20 dots in green only: brightness rises from 128 to 255 over the
                // first 11 and falls to 140 by the last. The value shifted left 8 lands in the
                // green byte, so dot 0 is 0x008000.
                if (m_SelectionShow) {
                    for (int i = 0; i < 20; i++) {
                        if (i <= 10)
                            g.setColor((127 * i / 10 + 128) << 8);
                        else
                            g.setColor((255 - (128 * (i - 10) / 10)) << 8);

                        g.fillRect(m_SelectionCoordinates[i * 2] - 1, m_SelectionCoordinates[i * 2 + 1] - 1, 3, 3);
                    }
                }

                // The hourglass highlight lasts one frame because the flag is cleared here.
                if (hourglass) {
                    g.drawImage(mImageHighlight[0], 0, 0, Graphics.LEFT | Graphics.TOP);
                    hourglass = false;
                }
                if (lighting) {
                    g.drawImage(mImageHighlight[1], 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                if (swap) {
                    g.drawImage(mImageHighlight[2], 0, 0, Graphics.LEFT | Graphics.TOP);
                }
                if (bomb) {
                    g.drawImage(mImageHighlight[3], 0, 0, Graphics.LEFT | Graphics.TOP);
                }

                g.drawImage(mImagePause[0], SimpleCanvas.AppWidth, 0, Graphics.RIGHT | Graphics.TOP);

                // Each bonus icon is cell k of the HUD icon strip (0 lighting, 1 hourglass, 2
                // bomb, 3 swap, 4 lives); counts above 9 pass icon and operator true, so drawScore
                // shows glyph 11 alone instead of the number.
                if (gameLighting > 0) {
                    g.drawRegion(m_GameFieldElemens[9], 0, 0, hud_icons_w, hud_icons_h
                            , 0, m_BonusOffset[0][0], m_BonusOffset[0][1], Graphics.HCENTER | Graphics.VCENTER);
                    drawScore(g, m_BonusOffset[7][0], m_BonusOffset[7][1], gameLighting, gameLighting > 9, gameLighting > 9);
                }
                if (gameHourglass > 0) {
                    g.drawRegion(m_GameFieldElemens[9], hud_icons_w, 0, hud_icons_w, hud_icons_h
                            , 0, m_BonusOffset[1][0], m_BonusOffset[1][1], Graphics.HCENTER | Graphics.VCENTER);
                    drawScore(g, m_BonusOffset[8][0], m_BonusOffset[8][1], gameHourglass, gameHourglass > 9, gameHourglass > 9);
                }
                if (gameBomb > 0) {
                    g.drawRegion(m_GameFieldElemens[9], hud_icons_w * 2, 0, hud_icons_w, hud_icons_h
                            , 0, m_BonusOffset[3][0], m_BonusOffset[3][1], Graphics.HCENTER | Graphics.VCENTER);
                    drawScore(g, m_BonusOffset[9][0], m_BonusOffset[9][1], gameBomb, gameBomb > 9, gameBomb > 9);
                }
                if (gameSwap > 0) {
                    g.drawRegion(m_GameFieldElemens[9], hud_icons_w * 3, 0, hud_icons_w, hud_icons_h
                            , 0, m_BonusOffset[4][0], m_BonusOffset[4][1], Graphics.HCENTER | Graphics.VCENTER);
                    drawScore(g, m_BonusOffset[10][0], m_BonusOffset[10][1], gameSwap, gameSwap > 9, gameSwap > 9);
                }
                if (gameLives > 0) {
                    g.drawRegion(m_GameFieldElemens[9], hud_icons_w * 4, 0, hud_icons_w, hud_icons_h
                            , 0, m_BonusOffset[5][0], m_BonusOffset[5][1], Graphics.HCENTER | Graphics.VCENTER);
                    drawScore(g, m_BonusOffset[11][0], m_BonusOffset[11][1], gameLives, gameLives > 9, gameLives > 9);

                }
                // amulet charge overlays, the last one fades in
                int amuletstep = 65536 / (m_Amulet.length - 1);
                // amuletstep is a sixth of a full charge (10922) and amuletlevel the number of
                // completed stages. Example: energy 30000 gives level 2, so stages 1 and 2 draw
                // fully and stage 3 with alpha 8156 * 255 / 10922 = 190. A full charge sets the
                // level past the last stage, so all six draw opaque.
                int amuletlevel = poseidonEnergy % 65536 / amuletstep;
                if (poseidonEnergy >= 65536)
                    amuletlevel = m_Amulet.length;
                for (int i = 0; i < amuletlevel + 1; i++) {
                    if (i + 1 < m_Amulet.length) {
                        if (i == amuletlevel) {
                            // Multiplying by white with that alpha fades only the partly filled
                            // stage; the filter is removed after each image.
                            AndroidTools.setPorterDuffColorFilter(g, 0xffffff | (poseidonEnergy % amuletstep * 255 / amuletstep) << 24, AndroidTools.PorterDuff_MULTIPLY);
                        }
                        g.drawImage(m_Amulet[i + 1], SimpleCanvas.AppWidth, 0, Graphics.RIGHT | Graphics.TOP);
                        AndroidTools.removeColorFilter(g);
                    }
                }
                // The logo blinks when charged or firing, lit for 100 ms of every 200, and stays
                // lit while poseidonChargeTime runs.
                if ((poseidonEnergy >= 65536 || poseidonChargeTime >= 0 || poseidon) && ((System.currentTimeMillis() % 200) > 100 || poseidonChargeTime >= 0)) {
                    g.drawImage(m_Amulet[0], SimpleCanvas.AppWidth, 0, Graphics.RIGHT | Graphics.TOP);
                }
                // One-time rescale; TIME_Y is replaced from m_BonusOffset just below.
                if (!resize_timer_position) {
                    TIME_X = (short) ((TIME_X * 1024) / 360);
                    TIME_Y = (short) ((TIME_Y * SimpleCanvas.AppHeight) / 640);
                    resize_timer_position = true;
                }

                // Five glyphs centred on m_BonusOffset[12]: minute tens, minute units, glyph 10,
                // second tens, second units. Example: 125000 ms shows 0, 2, glyph 10, 0, 5.
                time_offset = (short) (m_BonusOffset[12][0] - ScoreFontW * 25 / 10);
                TIME_Y = m_BonusOffset[12][1];
                g.drawRegion(m_ScoreFont, (currentTime / 600000) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
                time_offset += ScoreFontW;
                g.drawRegion(m_ScoreFont, (currentTime / 60000) % 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
                time_offset += ScoreFontW;
                g.drawRegion(m_ScoreFont, 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
                time_offset += ScoreFontW;
                g.drawRegion(m_ScoreFont, (currentTime % 60000) / 10000 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
                time_offset += ScoreFontW;
                g.drawRegion(m_ScoreFont, (currentTime % 60000) / 1000 % 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
                time_offset += ScoreFontW;

                // artefact progress
                g.drawRegion(m_GameFieldElemens[2], 6 * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H
                        , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                        , m_BonusOffset[6][0], m_BonusOffset[6][1], Graphics.HCENTER | Graphics.VCENTER);

                // Fills from the bottom: the clip keeps only the lowest m_FieldArtefactPartsView
                // >> 16 pixels of the column 0 image over the column 6 one. With 3 of 6 parts
                // collected it settles at 33 pixels.
                g.setClip(m_BonusOffset[6][0] - GAME_FIELD_CELL_W / 2, m_BonusOffset[6][1] + GAME_FIELD_CELL_H / 2 - (m_FieldArtefactPartsView >> 16), GAME_FIELD_CELL_W, (m_FieldArtefactPartsView >> 16));

                g.drawRegion(m_GameFieldElemens[2], 0 * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_BonusOffset[6][0], m_BonusOffset[6][1], Graphics.HCENTER | Graphics.VCENTER);

                g.setClip(0, 0, 1024, SimpleCanvas.AppHeight);

                // Flying elements are drawn again after the HUD so they stay visible while
                // crossing it.
                try {
                    // elements flying to the amulet or to the artefact
                    for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++) {
                        for (int j = MAX_VERTICAL_ELEMENTS; j > 0; j--) {
                            if (m_bFieldElements[j][i].gotoPoseidon || m_bFieldElements[j][i].gotoArtefact) {
                                int elemX2 = m_bFieldElements[j][i].m_ScreenX;
                                int elemY2 = m_bFieldElements[j][i].m_ScreenY;
                                byte elemType2 = m_bFieldElements[j][i].m_type;
                                byte an2 = m_SelectAnimation;
                                int x3 = (an2 % ELEMENT_ANIMATION_SIZE);
                                int y3 = (an2 / ELEMENT_ANIMATION_SIZE);
                                if (elemType2 >= ELEMENT_TYPE1) {
                                    int element2 = getElementIndexFromArray(ELEMENTS, elemType2);
                                    g.drawRegion(m_GameFieldElemens2[element2], x3 * GAME_FIELD_CELL_W, y3 * GAME_FIELD_CELL_H
                                            , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                            , elemX2, elemY2, Graphics.LEFT | Graphics.TOP);
                                } else if (elemType2 == 2) {
                                    int tx = SimpleCanvas.rnd(5) - 1;
                                    int ty = SimpleCanvas.rnd(5) - 1;
                                    g.drawRegion(m_GameFieldElemens[2], m_bFieldElements[j][i].m_artefactPart * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H
                                            , GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0
                                            , elemX2 + tx, elemY2 + ty, Graphics.LEFT | Graphics.TOP);
                                }
                            }
                        }
                    }

                    //points
                    for (int i = 0; i < points.size(); i++) {
                        try {
                            // The lift follows the sine table over the label's life: the index
                            // runs from 0 to the table length as remaining time falls from 2000 to
                            // 0, and at the last step the index equals the length, so the catch
                            // gives no lift. The table value is scaled by 134 / 1024.
                            points_offset = ((POINTS_LIFE_TIME - ((Integer) points_time.elementAt(i)).intValue()) * Shrine.sinTable.length) / POINTS_LIFE_TIME;
                            points_offset = (Shrine.sinTable[points_offset] * 134) >> 10;
                        } catch (Exception e) {
                            points_offset = 0;
                        }

                        // x comes from the high 16 bits and y from the low ones.
                        drawScore(g, ((Integer) points_coords.elementAt(i)).intValue() >> 16, (((Integer) points_coords.elementAt(i)).intValue() & 0xffff) - points_offset, ((Integer) points.elementAt(i)).intValue(), true, false);
                    }
                } catch (Exception e) {
                }
            } else {

                // Shown only when the next entry is a board; when it is a -2 marker, update moves
                // on through gotoStatsScreen without this screen.
                if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE && levelData[SimpleCanvas.g_location + 1][0] != -2) {

                    LevelBackground = null;

                    // Background shakes by up to 2 pixels each frame.
                    int posX = SimpleCanvas.rnd(5) - 2;
                    int posY = SimpleCanvas.rnd(5) - 2;
                    g.drawImage(SimpleCanvas.m_Back[3], posX, posY, 0);
                    SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);

                    byte cid = artefactData[m_FieldArtefactId][2];

                    posX = SimpleCanvas.rnd(5) - 2;
                    posY = (SimpleCanvas.rnd(5)) - 2;

                    try {
                        if (Artefact_Level_Complete == null) {
                            // 'a' plus the offset picks the stat image for the level's place in
                            // its group, so offset 1 gives suffix b.
                            char v = (char) (m_FieldArtefactIdOffset + 97);
                            int nShr = getShrineNum() + 1;
                            String nam = "/shrine/stat_" + Shrine.names[nShr] + "_" + v + ".png";
                            System.out.println("====" + nam);
                            Artefact_Level_Complete = Image.createImage(nam);

                        }
                    } catch (Exception e) {

                    }

                    g.drawRegion(Artefact_Level_Complete, 0, 0
                            , Artefact_Level_Complete.getWidth(), Artefact_Level_Complete.getHeight(), 0
                            , (posX + 1024) >> 1, ((posY + SimpleCanvas.AppHeight) >> 1) - 0, Graphics.HCENTER | Graphics.VCENTER);
                    // Caption centred at x 512, half the 1024-pixel layout, halfway between the
                    // top and the image.
                    GameMenu.drawText(g, 512, ((SimpleCanvas.AppHeight >> 1) - (Artefact_Level_Complete.getHeight() >> 1)) / 2, artefact_text_id[SimpleCanvas.g_location], 1, Graphics.HCENTER | Graphics.BOTTOM, true, 819, FontManager.instance.getFontHeight(1) >> 1);
                    String continueText;
                    try {
                        // Falls back to a fixed label when the text resource fails.
                        continueText = ResourceManager.getStringData(168, SimpleCanvas.m_Texts);
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                        continueText = "Continue";
                    }
                    GameMenu.drawButton(g, 170, (short) (SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2), 682, SimpleMidlet.BUTTON_HEIGHT, selectedContinue > 0, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, continueText, true);
                }
            }
        }//redraw
    }//draw

    /*=========================*/

    void drawScore(Graphics g, int x, int y, int value, boolean icon, boolean operator) {
        // Centred variant.
        drawScore(g, x, y, value, icon, operator, true);
    }

    /**
     * Draws value in score-font glyphs, optionally preceded by glyph 11. With drawCenter set, x
     * moves left half a glyph per glyph drawn so the text centres on x. A hundreds digit is drawn
     * only above 100 and a tens digit only above 10; with icon and operator both set only glyph 11
     * is drawn. Example: 256 draws 2, 5, 6 after shifting 1.5 glyphs left.
     */
    void drawScore(Graphics g, int x, int y, int value, boolean icon, boolean operator, boolean drawCenter) {
        if (drawCenter) {
            if (icon)
                x -= ScoreFontW / 2;

            if (value > 100)
                x -= ScoreFontW / 2;

            if (value > 10)
                x -= ScoreFontW / 2;
            x -= ScoreFontW / 2;

        }
        if (icon) {
            g.drawRegion(m_ScoreFont, ScoreFontW * 11, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.LEFT | Graphics.VCENTER);
            x += ScoreFontW;
            if (operator)
                return;
        }
        if (value > 100) {
            g.drawRegion(m_ScoreFont, (value / 100) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.LEFT | Graphics.VCENTER);
            x += ScoreFontW;
            value %= 100;
        }

        if (value > 10) {
            g.drawRegion(m_ScoreFont, (value / 10) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.LEFT | Graphics.VCENTER);
            x += ScoreFontW;
        }
        g.drawRegion(m_ScoreFont, (value % 10) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.LEFT | Graphics.VCENTER);
    }

    /**
     * Linear search for e in r; returns r.length when e is absent.
     */
    int getElementIndexFromArray(byte r[], byte e) {
        int i = 0;

        boolean found = false;

        int size = r.length;

        while (i < size && found == false) {
            if (r[i] == e) {
                found = true;
            } else
                i++;
        }

        return i;
    }

    /**
     * Screen x to 1-based column: x 512 gives (512 - 244) / 67 + 1 = 5. Integer division truncates
     * toward zero, so points up to 66 pixels left of the field also give column 1.
     */
    int getElementX(int x) {
        return (x - GAME_FIELD_OFFSET_X) / GAME_FIELD_CELL_W + 1;
    }

    /**
     * Screen y to 1-based row, truncating the same way as getElementX.
     */
    int getElementY(int y) {
        return (y - GAME_FIELD_OFFSET_Y) / GAME_FIELD_CELL_H + 1;
    }

    /**
     * Counts -2 markers before the current location and returns count - 1, or 0 when there is none
     * or levelData has been released.
     */
    int getShrine() {
        if (levelData == null)
            return 0;
        int count = 0;
        for (int i = 0; i < SimpleCanvas.g_location; i++) {
            if (levelData[i][0] == -2)
                count++;
        }
        return count > 0 ? count - 1 : 0;
    }

    /**
     * Number of entries in the group holding the current location, from the entry after the last
     * marker before it up to the next marker; 3 when no later marker exists.
     */
    int getShrineLevels() {
        int start = 0;
        for (int i = 0; i < SimpleCanvas.g_location; i++) {
            if (levelData[i][0] == -2)
                start = i + 1;
        }
        for (int i = start; i < levelData.length; i++) {
            if (levelData[i][0] == -2)
                return i - start;
        }
        return 3;
    }

    /**
     * Like getShrine but returns -1 when no marker precedes the location or levelData is null;
     * callers add 1 before indexing Shrine.names.
     */
    int getShrineNum() {
        if (levelData == null)
            return -1;
        int count = 0;
        for (int i = 0; i < SimpleCanvas.g_location; i++) {
            if (levelData[i][0] == -2)
                count++;
        }
        return count - 1;
    }

    /**
     * Position of the current location inside its group, counting from 0 after the last marker: a
     * marker at 4 and location 6 give 1.
     */
    int getShrineSubLevel() {
        int start = 0;
        for (int i = 0; i < SimpleCanvas.g_location; i++) {
            if (levelData[i][0] == -2)
                start = i + 1;
        }
        return SimpleCanvas.g_location - start;
    }

    /**
     * Leaves a finished level: shows stats, moves to the next location and sets the state to
     * LOCATIONMAP. In the demo build, once the location passes 1 it returns to the menu and
     * releases the field; otherwise, if the new location is a -2 marker, it is skipped and the
     * shrine screen starts with the group number.
     */
    void gotoStatsScreen() {
        SimpleCanvas.instance.showStats();
        SimpleCanvas.g_location++;
        m_FieldArtefactParts = SimpleCanvas.g_artefactParts;

        m_FieldArtefactPartsCollect = SimpleCanvas.g_artefactPartsCollect;
        m_CurrentState = GAME_FIELD_STATE_LOCATIONMAP;
        if (SimpleMidlet.gDemoVersion && SimpleCanvas.g_location > 1) {
            SimpleCanvas.instance.menu.resetGame(true);
            SimpleCanvas.currentState = 0;
            if (SimpleCanvas.mg_link != null) {
                SimpleCanvas.instance.menu.m_bCurrentState = 15;
                SimpleCanvas.initHint((short) 1024, SimpleCanvas.AppHeight, (short) 200, 999999999, (byte) 1);
            } else {
                SimpleCanvas.instance.menu.m_bCurrentState = 16;
                SimpleCanvas.initHint((short) 1024, SimpleCanvas.AppHeight, (short) 202, 999999999, (byte) 1);
            }
            SimpleCanvas.instance.menu.redraw = true;
            SimpleCanvas.instance.menu.menuLayoutItem = 0;
            releaseGameField();
        } else if (levelData[SimpleCanvas.g_location][0] == -2) {

            System.out.println("go to SHRINEE!!!!!!!!!!");
            SimpleCanvas.g_location++;
            SimpleCanvas.currentState = 3;
            SimpleCanvas.instance.shrine.init(getShrineNum());
        }
    }

    /**
     * Starts the level at SimpleCanvas.g_location. A -2 marker hands over to the ispy screen
     * instead. Otherwise it restores counters from SimpleCanvas, loads the shard sheet, builds
     * both grids from saved state or levelData, drops every element in from 8 rows above, removes
     * ready-made runs and resets the timer.
     */
    void initGameField() {
        start_timer = false;
        amulet_sound = false;

        //erase images
        Artefact_Level_Complete = null;
        LevelBackground = null;

        // A marker entry switches to ispy mode and releases the field.
        if (levelData[SimpleCanvas.g_location][0] == -2) {
            SimpleCanvas.g_ispy = 1;

            SimpleCanvas.ispy_location = levelData[SimpleCanvas.g_location][1];
            SimpleCanvas.currentState = 2;
            releaseGameField();
            m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;

            m_GameFieldElemens[2] = null;
        } else {

            // Counters come from the saved globals, so a retried level starts with what the player
            // had on entering it.
            gamePoints = SimpleCanvas.g_points;
            gameLives = SimpleCanvas.g_lives;
            gameBomb = SimpleCanvas.g_bomb;
            // godMode guarantees at least one bomb and one lighting charge.
            if (SimpleCanvas.godMode && gameBomb < 1)
                gameBomb++;
            bomb = false;

            gameHourglass = SimpleCanvas.g_hourglass;
            gameSwap = SimpleCanvas.g_swap;
            swap = false;

            gameLighting = SimpleCanvas.g_light;
            if (SimpleCanvas.godMode && gameLighting < 1)
                gameLighting++;
            lighting = false;
            lighting_init = false;

            poseidonEnergy = SimpleCanvas.g_amuletEnergy;

            amuletClipHeight = 0;
            poseidon = false;
            poseidon_init = false;

            // Hint flags go back to the globals so they are saved.
            SimpleCanvas.g_hints[0] = amulet_hint;
            SimpleCanvas.g_hints[1] = amulet_chargehint;
            SimpleCanvas.g_hints[2] = match3_hint;
            SimpleCanvas.g_hints[3] = match3success_hint;
            SimpleCanvas.g_hints[4] = bomb_hint;
            SimpleCanvas.g_hints[5] = swap_hint;
            SimpleCanvas.g_hints[6] = hour_hint;
            SimpleCanvas.g_hints[7] = light_hint;
            SimpleCanvas.g_hints[8] = life_hint;

            SimpleCanvas.g_hints[9] = bomb_get_hint;
            SimpleCanvas.g_hints[10] = swap_get_hint;
            SimpleCanvas.g_hints[11] = hour_get_hint;
            SimpleCanvas.g_hints[12] = light_get_hint;
            SimpleCanvas.g_hints[13] = life_get_hint;

            SimpleCanvas.g_hints[14] = freeze_hint;
            SimpleCanvas.g_hints[15] = lock_hint;
            SimpleCanvas.g_hints[16] = freeze2x_hint;
            SimpleCanvas.g_hints[17] = lock2x_hint;

            try {
                // Shard sheet of the current group: Shrine.names indexed by group number + 1, so
                // index 0 is used before the first marker. A failed load is ignored.
                int nShr = getShrineNum() + 1;
                String nam = "/" + Shrine.names[nShr] + "-shards.png";
                m_GameFieldElemens[2] = Image.createImage(nam);
            } catch (Exception e) {

            }

            points.removeAllElements();
            points_coords.removeAllElements();
            points_time.removeAllElements();

            last_level_time = 0;
            last_level_timebonus = 0;
            last_level_score = 0;
            m_amulettime = 0;
            m_amuletoffset = 0;
            showLost = false;

            // A restored level keeps the saved part counts; a fresh one counts parts while the
            // grid is built below.
            if (creategamefield) {

                m_FieldArtefactParts = SimpleCanvas.g_artefactParts;

                m_FieldArtefactPartsCollect = SimpleCanvas.g_artefactPartsCollect;
            } else {
                m_FieldArtefactParts = 0;
                m_FieldArtefactPartsCollect = 0;
            }
            m_FieldArtefactPartsView = 0;
            timeup = false;
            m_FieldArtefactId = levelArtefactId[SimpleCanvas.g_location];

            // Counts entries since the last marker before this location: a marker at 4 and
            // location 6 give 1.
            m_FieldArtefactIdOffset = 0;
            for (int i = 0; i < SimpleCanvas.g_location; i++) {
                m_FieldArtefactIdOffset = (byte) ((levelData[i][0] == -2) ? 0 : (m_FieldArtefactIdOffset + 1));
            }

            try {
                if (LevelBackground == null)
                    LevelBackground = SimpleCanvas.m_Back[0];
            } catch (Exception e) {
            }
            trashOnField = 0;
            if (SimpleCanvas.g_cycle > 0) {
                // Cycle 3 allows 3 + 2 * 2 = 7 garbage pieces; from cycle 6 the cap of 12 applies.
                maxTrash = (byte) (maxTrashOnField + addTrash * (SimpleCanvas.g_cycle - 1));
                if (maxTrash > absoluteMaxTrashOnField)
                    maxTrash = absoluteMaxTrashOnField;
            } else {
                maxTrash = 0;
            }
            // i walks columns and j rows from the top; the outer ring becomes ELEMENT_INVISIBLE.
            for (int i = 0; i < FIELD_VERTICAL_ELEMENTS; i++) {
                // bot is set again by empty and locked or frozen cells (and by saved cells above
                // 1), and the next WARP or INVISIBLE cell then records the row above it; the top
                // border records -1 first. The last record is the column's bottom, 8 for a column
                // of empty cells with no holes.
                boolean bot = true;
                for (int j = 0; j < FIELD_HORIZONTAL_ELEMENTS; j++) {

                    if (m_bFieldElements[j][i] != null)
                        m_bFieldElements[j][i] = null;

                    if (j == 0 || i == 0 || j == FIELD_HORIZONTAL_ELEMENTS - 1 || i == FIELD_VERTICAL_ELEMENTS - 1)

                        m_bField[j][i] = ELEMENT_INVISIBLE;

                    else {
                        if (SimpleCanvas.g_newGame == false && creategamefield == true) {
                            // Saved layout is stored row by row at row * 10 + column, border
                            // included.
                            m_bField[j][i] = SimpleCanvas.g_level[j * FIELD_VERTICAL_ELEMENTS + i];
                            if (m_bField[j][i] > 1) {
                                bot = true;
                            }
                        } else {
                            // Level data skips the border: index (row - 1) * 8 + column - 1.
                            m_bField[j][i] = levelData[SimpleCanvas.g_location][i - 1 + (j - 1) * (FIELD_VERTICAL_ELEMENTS - 2)];
                        }
                    }

                    m_bFieldElements[j][i] = new GameFieldElement();

                    // In a fresh level an empty cell becomes a random piece; in a restored one it
                    // stays empty for checkFallItems.
                    if (m_bField[j][i] == ELEMENT_EMPTY) {
                        if (SimpleCanvas.g_newGame == false && creategamefield == true) {
                            m_bFieldElements[j][i].setElement(m_bField[j][i], i, j - MAX_VERTICAL_ELEMENTS, (byte) 0);
                            bot = true;
                        } else {
                            m_bField[j][i] = (byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1);
                            m_bFieldElements[j][i].setElement(m_bField[j][i], i, j - MAX_VERTICAL_ELEMENTS, (byte) 0);
                            bot = true;
                        }

                    } else if (m_bField[j][i] >= ELEMENT_STATE_LOCK) {
                        // a locked or frozen cell holds a random element
                        byte st = m_bField[j][i];
                        m_bField[j][i] = (byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1);
                        m_bFieldElements[j][i].setElement(m_bField[j][i], i, j - MAX_VERTICAL_ELEMENTS, st);
                        bot = true;
                    } else {

                        if (m_bField[j][i] == 0 && bot) {
                            m_FeildBottoms[i] = (byte) (j - 1);
                            bot = false;
                        }
                        if (m_bField[j][i] == -1 && bot) {
                            m_FeildBottoms[i] = (byte) (j - 1);
                            bot = false;
                        }

                        if (SimpleCanvas.g_newGame == false && creategamefield == true) {
                            m_bFieldElements[j][i].setElement(m_bField[j][i], i, j - MAX_VERTICAL_ELEMENTS, (byte) 0);
                            if (m_bField[j][i] == ELEMENT_ARTEFACT) {
                                // A restored element gets its artefact part number or its lock and
                                // freeze state back from g_levelState.
                                m_bFieldElements[j][i].m_artefactPart = SimpleCanvas.g_levelState[j * FIELD_VERTICAL_ELEMENTS + i];
                            } else
                                m_bFieldElements[j][i].m_state = SimpleCanvas.g_levelState[j * FIELD_VERTICAL_ELEMENTS + i];
                        } else {
                            m_bFieldElements[j][i].setElement(m_bField[j][i], i, j - MAX_VERTICAL_ELEMENTS, (byte) 0);

                            if (m_bField[j][i] == ELEMENT_ARTEFACT) {
                                // Parts are numbered 1, 2, ... in scan order, column by column
                                // from the left; draw uses the number as the shard sheet column.
                                m_FieldArtefactParts++;
                                m_bFieldElements[j][i].m_artefactPart = m_FieldArtefactParts;
                            }

                        }
                    }
                    // Every element, border included, starts 8 rows up and falls in; column c
                    // waits 250 * c ms, so columns land from left to right.
                    m_bFieldElements[j][i].fall(FIELD_VERTICAL_ELEMENTS - 2);
                    m_bFieldElements[j][i].m_fallingDelay = (short) (250 * i);

                }
            }
            // Publish the part counts so a later restore starts from them.
            SimpleCanvas.g_artefactParts = m_FieldArtefactParts;

            SimpleCanvas.g_artefactPartsCollect = m_FieldArtefactPartsCollect;

            m_GameFieldSelectionX = 5;

            m_GameFieldSelectionY = 5;

            m_GameFieldSelectionTargetXCalc = (211 + m_GameFieldSelectionX * GAME_FIELD_CELL_W) << 16;

            m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H) - 1) << 16;

            m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;

            m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;

            // Breaks runs in the new layout before play starts.
            removeMatch();

            startTime = (levelTime[SimpleCanvas.g_location]) * 1000;

            // A restored level continues its saved timer; a fresh one starts at the full limit.
            if (SimpleCanvas.g_newGame == false && creategamefield == true) {
                currentTime = SimpleCanvas.g_levelTime;
                totalTime = SimpleCanvas.g_levelTimeTotal;
            } else {
                currentTime = (levelTime[SimpleCanvas.g_location]) * 1000;
                totalTime = (levelTime[SimpleCanvas.g_location]) * 1000;
            }

            m_matchmap_update = true;

            animation = true;

            SimpleCanvas.stopAll();

            SimpleCanvas.updateData(true);

            m_SelectionShowTime = 0;
            m_SelectionShow = false;
            m_SelectionHide = false;

            redraw = true;

        }//else
    }//initGameField

    /**
     * True when no element reports isNotActive; usePoseidon needs it.
     */
    boolean isActive() {
        for (int i = 0; i < FIELD_VERTICAL_ELEMENTS; i++)
            for (int j = 0; j < FIELD_HORIZONTAL_ELEMENTS; j++)
                if (m_bFieldElements[j][i] != null && m_bFieldElements[j][i].isNotActive())
                    return false;

        return true;
    }

    /*========================================================================================*/

    void keyboardEvent(int keyCode, int gameAction) {

        // Handles MIDP key codes (48..57 for 0..9) and game actions (1 up, 6 down, 2 left, 5
        // right, 8 fire). On the level-complete screen any key starts the continue countdown.
        // During play keys act on the focus in m_SelectionLevel; field and bonus keys are ignored
        // once the level is won or while the cursor is moving.
        if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE) {
            selectedContinue = 4;
        } else

        if (m_CurrentState == GAME_FIELD_STATE_GAME) {
            if (keyCode == SimpleCanvas.SOFTKEY_LEFT) {
                m_SelectionLevel = 0;
            }
            if (keyCode == SimpleCanvas.SOFTKEY_RIGHT) {
                if (MoveCursor)
                    return;
                SimpleCanvas.instance.pauseApp();
            }
            // Key 0 fires the amulet whatever the focus.
            if (keyCode == 48) {
                usePoseidon();
            }

            if (m_FieldArtefactPartsCollect != m_FieldArtefactParts && !MoveCursor) {
                if (m_SelectionLevel == 0)//cursor navigation on the bonuses
                {
                    // Down from the bonus column returns focus to the cursor cell on the field.
                    if (gameAction == 6 || keyCode == 56) {
                        m_SelectionLevel = 1;
                        initMoveCursor = false;
                        MoveCursor = false;
                        m_GameFieldSelectionTargetXCalc = (211 + m_GameFieldSelectionX * GAME_FIELD_CELL_W) << 16;
                        m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H) - 1) << 16;
                        MoveCursor = true;

                        return;
                    }
                    boolean used = false;
                    if (gameAction == 2 || keyCode == 52)//previous bonus
                    {
                        // Cycles 0..4 with wrap-around: left from 0 gives 4.
                        m_BonusSelected = (byte) (m_BonusSelected - 1 < 0 ? 4 : m_BonusSelected - 1);
                    }
                    if (gameAction == 5 || keyCode == 54)//next bonus
                    {
                        m_BonusSelected = (byte) (m_BonusSelected + 1 < 5 ? m_BonusSelected + 1 : 0);
                    }
                    // A bonus use that returns true moves focus back to the field with the cursor
                    // at (5, 5) and starts the timer; otherwise the cursor goes to the selected
                    // bonus icon.
                    if (gameAction == 8 || keyCode == 53) {
                        if (MoveCursor)
                            return;
                        switch (m_BonusSelected) {
                            case 0:
                                used = useLighting();
                                bonus_cursor_offset = 4;
                                break;
                            case 1:
                                used = useHourglass();
                                break;
                            case 2:
                                used = usePoseidon();
                                break;
                            case 3:
                                used = useBomb();
                                bonus_cursor_offset = 5;
                                break;
                            case 4:
                                used = useSwap();
                                bonus_cursor_offset = 6;
                                break;
                        }
                        bonus_cursor = used;
                        if (used) {
                            m_SelectionLevel = 1;
                            m_GameFieldSelectionX = 5;
                            m_GameFieldSelectionY = 5;
                            start_timer = true;
                        }
                    }
                    initMoveCursor = false;
                    MoveCursor = false;
                    if (used == false) {
                        m_GameFieldSelectionTargetXCalc = (m_BonusOffset[m_BonusSelected][0]) << 16;
                        m_GameFieldSelectionTargetYCalc = (m_BonusOffset[m_BonusSelected][1]) << 16;
                    } else {
                        m_GameFieldSelectionTargetXCalc = (211 + m_GameFieldSelectionX * GAME_FIELD_CELL_W) << 16;
                        m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H) - 1) << 16;
                    }
                    MoveCursor = true;

                    return;
                } else if (m_SelectionLevel == 1)//cursor navigation on the field
                {
                    if (gameAction == 1 || keyCode == 50)//up
                    {
                        // With one cell selected, an arrow makes a move toward that neighbour
                        // instead of moving the cursor, unless a bonus armed from the bonus column
                        // is waiting.
                        if (m_ElementIndex == 2 && m_GameFieldSelectionY > 1 && !bonus_cursor)
                            makeMove(m_GameFieldSelectionX, (byte) (m_GameFieldSelectionY - 1), swap);
                        else
                            nextElementSelect(1);
                    }
                    if (gameAction == 6 || keyCode == 56)//down
                    {
                        if (m_ElementIndex == 2 && m_GameFieldSelectionY < MAX_VERTICAL_ELEMENTS && !bonus_cursor)
                            makeMove(m_GameFieldSelectionX, (byte) (m_GameFieldSelectionY + 1), swap);
                        else
                            nextElementSelect(3);
                    }
                    if (gameAction == 2 || keyCode == 52)//left
                    {
                        if (m_ElementIndex == 2 && m_GameFieldSelectionX > 1 && !bonus_cursor)
                            makeMove((byte) (m_GameFieldSelectionX - 1), m_GameFieldSelectionY, swap);
                        else
                            nextElementSelect(0);
                    }
                    if (gameAction == 5 || keyCode == 54)//right
                    {
                        if (m_ElementIndex == 2 && m_GameFieldSelectionX < MAX_HORIZONTAL_ELEMENTS && !bonus_cursor)
                            makeMove((byte) (m_GameFieldSelectionX + 1), m_GameFieldSelectionY, swap);
                        else
                            nextElementSelect(2);
                    }

                    // Fire selects the cursor cell, or completes a move when it is the second
                    // cell.
                    if (gameAction == 8 || keyCode == 53)//fire
                    {
                        if (MoveCursor)
                            return;
                        makeMove(m_GameFieldSelectionX, m_GameFieldSelectionY, swap);

                    }//fire pressed
                    initMoveCursor = false;
                    MoveCursor = false;
                    m_GameFieldSelectionTargetXCalc = (211 + m_GameFieldSelectionX * GAME_FIELD_CELL_W) << 16;
                    m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H) - 1) << 16;
                    MoveCursor = true;

                    return;
                } else if (m_SelectionLevel == 2)//the pause button
                {
                    // Up from the pause button returns focus to the field.
                    if (1 == gameAction || 50 == keyCode)//up
                    {
                        m_SelectionLevel = 1;
                        initMoveCursor = false;
                        MoveCursor = false;
                        m_GameFieldSelectionTargetXCalc = (211 + m_GameFieldSelectionX * GAME_FIELD_CELL_W) << 16;
                        m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H) - 1) << 16;
                        MoveCursor = true;

                        return;
                    }

                    if (gameAction == 8 || keyCode == 53)//fire
                    {
                        if (MoveCursor)
                            return;
                        SimpleCanvas.instance.pauseApp();
                    }
                    initMoveCursor = false;
                    initMoveCursor = false;
                    MoveCursor = false;
                    // The cursor goes to the lower right corner, inset by half the left HUD
                    // image's height.
                    m_GameFieldSelectionTargetXCalc = (1024 - (m_GameFieldElemens[7].getHeight() >> 1)) << 16;
                    m_GameFieldSelectionTargetYCalc = (SimpleCanvas.AppHeight - (m_GameFieldElemens[7].getHeight() >> 1)) << 16;
                    MoveCursor = true;

                    return;
                }
            }

        }
    }

    /**
     * Adds cell (x, y) to the selection or acts on it. The cell is accepted when nothing animates
     * and it is unlocked and not garbage, wall, WARP or EMPTY, or whenever lighting or bomb is
     * armed; armed lighting still refuses WARP and armed swap accepts only pieces. Picking the
     * first cell again clears the selection. A second cell next to the first, or any second cell
     * in swap mode, starts the swap; otherwise the second cell becomes the new first selection.
     */
    void makeMove(byte gameFieldSelectionX, byte gameFieldSelectionY, boolean swap) {
        if ((
                (animation == false && (m_bFieldElements[gameFieldSelectionY][gameFieldSelectionX].m_state <= 0) && (m_bFieldElements[gameFieldSelectionY][gameFieldSelectionX].m_type != ELEMENT_GARBAGE) && (m_bFieldElements[gameFieldSelectionY][gameFieldSelectionX].m_type != ELEMENT_WALL) && ((m_bFieldElements[gameFieldSelectionY][gameFieldSelectionX].m_type != 0) && (m_bFieldElements[gameFieldSelectionY][gameFieldSelectionX].m_type != 1)))
                        || lighting || bomb) && ((!lighting) || (m_bFieldElements[gameFieldSelectionY][gameFieldSelectionX].m_type != 0))
                && ((!swap) || (m_bFieldElements[gameFieldSelectionY][gameFieldSelectionX].m_type >= 10))
                && m_ElementIndex <= 3
        ) {
            if ((m_MoveElement[0] == gameFieldSelectionX && m_MoveElement[1] == gameFieldSelectionY)) {
                m_ElementMoved = 0;
                m_ElementIndex = 0;
                m_SelectAnimation = 0;
                m_SelectedAnimationTime = 0;
                m_MoveElement[0] = -1;
                m_MoveElement[1] = -1;

            } else {
                // m_ElementIndex advances by 2 per cell: 2 after one selection, 4 after two.
                m_MoveElement[m_ElementIndex++] = gameFieldSelectionX;
                m_MoveElement[m_ElementIndex++] = gameFieldSelectionY;

                m_GameFieldSelectionX = gameFieldSelectionX;
                m_GameFieldSelectionY = gameFieldSelectionY;
                m_GameFieldSelectionTargetXCalc = (m_GameFieldSelectionX * GAME_FIELD_CELL_W) << 16;
                m_GameFieldSelectionTargetYCalc = (m_GameFieldSelectionY * GAME_FIELD_CELL_H) << 16;
                if (m_ElementIndex == 4) {
                    m_SelectionShowIdleTime = 0;
                    // Adjacent means Manhattan distance 1: (3, 4) and (4, 4) qualify, (3, 4) and
                    // (4, 5) do not.
                    if ((Math.abs(m_MoveElement[0] - m_MoveElement[2]) + Math.abs(m_MoveElement[1] - m_MoveElement[3])) == 1 || swap == true) {
                        if (swap == true) {
                            bonus_cursor = false;
                        }
                        m_ElementMoved = 1;
                        m_SelectAnimation = 0;
                        m_SelectedAnimationTime = 0;
                        start_timer = true;
                        SimpleCanvas.playSfx(9);
                    } else {
                        if (swap == false) {
                            m_ElementIndex = 0;
                            m_MoveElement[m_ElementIndex++] = gameFieldSelectionX;
                            m_MoveElement[m_ElementIndex++] = gameFieldSelectionY;
                        }
                        SimpleCanvas.playSfx(6);
                        m_ElementIndex = 2;
                    }
                }
            }
        }
    }

    /**
     * Moves the cursor one cell in direction dir (0 left, 1 up, 2 right, 3 down), skipping cells
     * coded below 1. Left and right wrap through the border: left from column 1 passes columns 0
     * and 9 and lands on 8. Up past the top row moves focus to the bonus column; down past the
     * bottom leaves the cursor where it was.
     */
    void nextElementSelect(int dir) {

        int gameFieldSelectionX = (short) m_GameFieldSelectionX;

        int gameFieldSelectionY = (short) m_GameFieldSelectionY;

        if (dir == 0) {
            gameFieldSelectionX = (short) (gameFieldSelectionX - 1);
            while (m_bField[gameFieldSelectionY][gameFieldSelectionX] < 1) {
                if (gameFieldSelectionX > 0)
                    gameFieldSelectionX = (short) (gameFieldSelectionX - 1);
                else
                    gameFieldSelectionX = 9;
            }
            m_GameFieldSelectionX = (byte) gameFieldSelectionX;
            m_GameFieldSelectionY = (byte) gameFieldSelectionY;
        }
        if (dir == 1) {
            gameFieldSelectionY = (short) (gameFieldSelectionY - 1);

            while (m_bField[gameFieldSelectionY][gameFieldSelectionX] < 1) {
                if (gameFieldSelectionY > 0)
                    gameFieldSelectionY = (short) (gameFieldSelectionY - 1);
                else {
                    // leaving the field at the top moves the cursor to the bonuses
                    m_SelectionLevel = 0;
                    initMoveCursor = false;
                    MoveCursor = false;
                    m_GameFieldSelectionTargetXCalc = (m_BonusOffset[m_BonusSelected][0]) << 16;
                    m_GameFieldSelectionTargetYCalc = (m_BonusOffset[m_BonusSelected][1]) << 16;
                    MoveCursor = true;

                    return;
                }
            }
            m_GameFieldSelectionX = (byte) gameFieldSelectionX;
            m_GameFieldSelectionY = (byte) gameFieldSelectionY;
        }
        if (dir == 2) {
            gameFieldSelectionX++;
            while (m_bField[gameFieldSelectionY][gameFieldSelectionX] < 1) {
                if (gameFieldSelectionX < MAX_HORIZONTAL_ELEMENTS + 1)
                    gameFieldSelectionX++;
                else
                    gameFieldSelectionX = 0;
            }
            m_GameFieldSelectionX = (byte) gameFieldSelectionX;
            m_GameFieldSelectionY = (byte) gameFieldSelectionY;
        }
        if (dir == 3) {
            gameFieldSelectionY++;
            while (m_bField[gameFieldSelectionY][gameFieldSelectionX] < 1) {
                if (gameFieldSelectionY < MAX_VERTICAL_ELEMENTS + 1)
                    gameFieldSelectionY++;
                else
                    return;
            }
            m_GameFieldSelectionX = (byte) gameFieldSelectionX;
            m_GameFieldSelectionY = (byte) gameFieldSelectionY;
        }
    }

    /**
     * Builds a new board in place after the old one has dropped away: pieces get new random types
     * while other codes, states and artefact part numbers are kept, the part number being saved
     * and restored around setElement. Every element restarts 8 rows up and falls with a 250 ms
     * stagger per column, and removeMatch then breaks ready-made runs.
     */
    void refillElementsCreate() {
        for (int i = 0; i < MAX_VERTICAL_ELEMENTS + 2; i++) {
            for (int j = 0; j < MAX_HORIZONTAL_ELEMENTS + 2; j++) {
                byte artPart = m_bFieldElements[j][i].m_artefactPart;
                byte state = m_bFieldElements[j][i].m_state;
                if (m_bField[j][i] >= ELEMENT_TYPE1 && m_bField[j][i] <= ELEMENT_TYPE5) {
                    m_bField[j][i] = (byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1);
                }
                m_bFieldElements[j][i].setElement(m_bField[j][i], i, j - MAX_VERTICAL_ELEMENTS, state);
                m_bFieldElements[j][i].fall(FIELD_VERTICAL_ELEMENTS - 2, false);
                m_bFieldElements[j][i].m_fallingDelay = (short) (250 * i);
                m_bFieldElements[j][i].m_artefactPart = artPart;
            }
        }
        removeMatch();
        SimpleCanvas.playSfx(8);
    }

    /**
     * Sends every element down 8 rows, with one delay of 200 + rnd(50) ms per column, so the old
     * board drops out before refillElementsCreate runs.
     */
    void refillElementsDrop() {
        for (int i = 0; i < MAX_VERTICAL_ELEMENTS + 2; i++) {

            int delay = SimpleCanvas.rnd(50) + 200;
            for (int j = 0; j < MAX_HORIZONTAL_ELEMENTS + 2; j++) {
                m_bFieldElements[j][i].fall(FIELD_VERTICAL_ELEMENTS - 2, false);
                m_bFieldElements[j][i].m_fallingDelay = (short) (delay);
            }
        }
    }

    /**
     * Frees what createGameField loaded and leaves the state at GAMEINTRO. drop_update keeps
     * update out while the grids are nulled, and clearing init sends the next INIT state through
     * createGameField, which reloads levelData and images.
     */
    void releaseGameField() {
        drop_update = true;
        redraw = false;
        init = false;
        light_line = false;
        m_ScoreFont = null;
        mImageHighlight = null;
        mImagePause = null;
        for (int i = 0; i < m_GameFieldElemens2.length; i++) {
            m_GameFieldElemens2[i] = null;
        }
        m_GameFieldElemens[0] = null;
        m_GameFieldElemens[1] = null;
        m_GameFieldElemens[2] = null;
        m_GameFieldElemens[3] = null;
        m_GameFieldElemens[4] = null;
        m_GameFieldElemens[5] = null;
        m_GameFieldElemens[6] = null;
        m_GameFieldElemens[7] = null;
        m_GameFieldElemens[8] = null;
        m_GameFieldElemens[9] = null;
        m_GameFieldElemens[10] = null;
        m_GameFieldElemens[11] = null;
        m_GameFieldElemens[12] = null;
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
        //NULL to save memory
        m_Amulet = null;

        garbage_elements.removeAllElements();
        lighing_elements.removeAllElements();
        available_moves.removeAllElements();

        // With no lives left outside ispy mode this becomes a new game that restarts at the map
        // entry of the current ispy location.
        SimpleCanvas.g_newGame = gameLives <= 0 && SimpleCanvas.g_ispy != 1;
        if (SimpleCanvas.g_newGame)
            SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location];

        // update_data is true only after a completed load.
        SimpleCanvas.updateData(update_data);
        update_data = false;

        for (int i = 0; i < FIELD_VERTICAL_ELEMENTS; i++)
            for (int j = 0; j < FIELD_HORIZONTAL_ELEMENTS; j++) {
                m_bFieldElements[j][i] = null;
            }

        artefactData = null;
        try {
            // Collects the released images before play continues.
            c2ma.android.J2MEProxy.gc();
            Thread.sleep(500);
        } catch (Exception e) {

        }

        m_CurrentState = GAME_FIELD_STATE_GAMEINTRO;
        drop_update = false;
        System.out.println("Release gamefield!!");
    }

    /**
     * Breaks runs present on a freshly built board without scoring them. checkMatch(false) marks
     * the runs; each marked cell that is a run centre changes to the lowest piece code from 10
     * that differs from itself and its two neighbours across the run. gameHourglass is set to 0
     * during the check and restored afterwards.
     */
    void removeMatch() {

        num_of_Hourglass = gameHourglass;
        gameHourglass = 0;
        if (checkMatch(false)) {

            byte prev = 0;
            byte prev2 = 0;
            byte prev3 = 0;
            int newelem = 14;
            for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++) {

                for (int j = 1; j < MAX_VERTICAL_ELEMENTS + 1; j++) {

                    if (m_bMatchMap[i][j] == true) {
                        // Vertical centre: its cells above and below are marked, so the new type
                        // must also differ from the left and right neighbours to avoid making a
                        // horizontal run.
                        if (m_bMatchMap[i - 1][j] == true && m_bMatchMap[i + 1][j] == true) {
                            prev = m_bFieldElements[i][j].m_type;
                            prev2 = m_bFieldElements[i][j - 1].m_type;
                            prev3 = m_bFieldElements[i][j + 1].m_type;
                            newelem = ELEMENT_TYPE1;
                        } else if (m_bMatchMap[i][j - 1] == true && m_bMatchMap[i][j + 1] == true) {
                            prev = m_bFieldElements[i][j].m_type;
                            prev2 = m_bFieldElements[i - 1][j].m_type;
                            prev3 = m_bFieldElements[i + 1][j].m_type;
                            newelem = ELEMENT_TYPE1;
                        }

                        // With at most three codes to avoid, the result is at most 13. Example: a
                        // vertical centre of 10 with neighbours 11 and 10 becomes 12.
                        if (newelem == ELEMENT_TYPE1) {
                            // pick an element type that breaks the initial match
                            for (; prev == newelem || prev2 == newelem || prev3 == newelem; newelem++)
                                ;
                            m_bFieldElements[i][j].m_type = (byte) newelem;
                            m_bField[i][j] = (byte) newelem;

                            // Unmarking the changed cell stops the rest of that run from being
                            // seen as a centre.
                            m_bMatchMap[i][j] = false;
                            newelem = 14;
                        }
                    }

                }
            }

            // Clears every mark so the rebuilt board starts with nothing to remove.
            for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++)

                for (int j = 1; j < MAX_VERTICAL_ELEMENTS + 1; j++)
                    m_bMatchMap[i][j] = false;

        }
        gameHourglass = num_of_Hourglass;

    }

    /*============================*/

    void touchEvent(int x, int y) {
        // Clears the swipe origin, then handles a touch. On the level-complete screen the continue
        // button area starts the continue countdown. During play, when the level is not won and no
        // lightning runs, the left HUD picks bonuses, the right HUD pauses or fires the amulet,
        // and the field selects a cell and records the swipe origin.
        lastTouchX = -1;
        lastTouchY = -1;
        if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE) {

            if (x > 170 && y > (short) (SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2)
                    && x < 852 && y < (short) (SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2) + SimpleMidlet.BUTTON_HEIGHT) {
                selectedContinue = 4;
            }

        } else

        if (m_CurrentState == GAME_FIELD_STATE_GAME && m_FieldArtefactPartsCollect != m_FieldArtefactParts && !using_lighting) {
            if (x < m_GameFieldElemens[7].getWidth()) {
                // Bonus bands start 215/600 down the left HUD and split the rest into four equal
                // bands: 0 hourglass, 1 lighting, 2 swap, 3 bomb. Example: a 600-pixel HUD gives
                // bands of 96 pixels, so y 400 selects band 1.
                int offset = ((m_GameFieldElemens[7].getHeight()) * 215) / 600;
                int bonusY = y - offset;
                if (bonusY > 0) {
                    m_BonusSelected = (byte) (bonusY / ((m_GameFieldElemens[7].getHeight() - offset) / 4));
                    switch (m_BonusSelected) {
                        case 0:
                            useHourglass();
                            break;
                        case 1:
                            useLighting();
                            bonus_cursor_offset = 4;
                            break;
                        case 2:
                            useSwap();
                            bonus_cursor_offset = 6;
                            break;
                        case 3:
                            useBomb();
                            bonus_cursor_offset = 5;
                            break;
                    }
                    // Any tap below the band start starts the timer, whether or not the bonus
                    // could be used.
                    start_timer = true;

                }
            }
            if (x > SimpleCanvas.AppWidth - m_GameFieldElemens[6].getWidth()) {
                // The top 160/600 of the right HUD pauses; the part below 400/600 fires the
                // amulet.
                if (y < ((m_GameFieldElemens[6].getHeight() * 160) / 600))
                    SimpleCanvas.instance.pauseApp();
                if (y > ((m_GameFieldElemens[6].getHeight() * 400) / 600))
                    usePoseidon();
            }

            // The bounds 244..780 by 32..568 are the 8x8 cells.
            if (x > 244 && x < 780 && y > 32 && y < 568) {
                lastTouchX = x;
                lastTouchY = y;
                makeMove((byte) ((x - GAME_FIELD_OFFSET_X) / GAME_FIELD_CELL_W + 1), (byte) ((y - GAME_FIELD_OFFSET_Y) / GAME_FIELD_CELL_H + 1), swap);
            }

        }
    }

    /**
     * Turns a drag that began on the field into a key press: the larger of the column and row
     * distances between press and release picks left, right, up or down, ties going horizontal,
     * and the direction goes through keyboardEvent as a game action. MoveCursor is cleared first
     * so keyboardEvent does not drop it; with the pressed cell selected, the arrow makes a move
     * toward the neighbour. No change of cell sends no key.
     */
    void touchReleaseEvent(int x, int y) {
        // a swipe counts only when the touch started on the field
        if (lastTouchX >= 0 && lastTouchY >= 0 && using_lighting == false && m_CurrentState == GAME_FIELD_STATE_GAME && m_FieldArtefactPartsCollect != m_FieldArtefactParts) {
            int gameFieldSelectionX = getElementX(lastTouchX);
            int gameFieldSelectionX2 = getElementX(x);
            int gameFieldSelectionY = getElementY(lastTouchY);
            int gameFieldSelectionY2 = getElementY(y);
            if (Math.abs(gameFieldSelectionX - gameFieldSelectionX2) >= Math.abs(gameFieldSelectionY - gameFieldSelectionY2)) {
                if (gameFieldSelectionX > gameFieldSelectionX2) {
                    MoveCursor = false;
                    keyboardEvent(0, 2);
                } else if (gameFieldSelectionX2 > gameFieldSelectionX) {
                    MoveCursor = false;
                    keyboardEvent(0, 5);
                }
            } else {
                if (gameFieldSelectionY > gameFieldSelectionY2) {
                    MoveCursor = false;
                    keyboardEvent(0, 1);
                } else if (gameFieldSelectionY2 > gameFieldSelectionY) {
                    MoveCursor = false;
                    keyboardEvent(0, 6);
                }
            }
        }
    }

    /*==============================================================================================*/

    void update(long dt) {
        // Advances one tick of dt milliseconds. Outside play it walks the intro states and loads
        // the field. In GAME it runs floating scores, the move hint, amulet and artefact displays,
        // refills, the light sweep, bonus effects, swap phases, removal and element animation,
        // match checks, bottom collection, falling, level completion, the timer and tutorial
        // hints, in that order. LEVEL_COMPLETE saves progress and animates the artefact build.
        if (drop_update)
            return;

        if (poseidonChargeTime >= 0)
            poseidonChargeTime--;

        // all locations finished: show the end screen and start a new cycle
        if (SimpleCanvas.g_location > 58) {
            // The first pass starts the end screen; later passes return until its hint closes,
            // then location and ispy location go back to 0 and the cycle count rises, which raises
            // the garbage limit.
            if (!SimpleCanvas.showSplash && !showEndScreen) {
                SimpleCanvas.initHint((short) 1024, SimpleCanvas.AppHeight, (short) 50, FINAL_TIMEOUT, (byte) 0);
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

        // Each intro state starts its splash, clears redraw so draw paints nothing under it, and
        // moves on; g_skipintro goes straight to INIT.
        if (m_CurrentState == GAME_FIELD_STATE_GAMEINTRO) {
            System.out.println("GAME_FIELD_STATE_GAMEINTRO");
            if (!SimpleCanvas.g_skipintro && SimpleCanvas.g_newGame) {
                if (SimpleCanvas.g_ispy == 1) {
                    m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
                    SimpleCanvas.g_ispy = 0;
                } else {
                    redraw = false;
                    SimpleCanvas.initSplash((byte) 1, (byte) 0, (byte) 0);
                    m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
                }
            } else {
                m_CurrentState = GAME_FIELD_STATE_INIT;
            }
        } else if (m_CurrentState == GAME_FIELD_STATE_LOCATIONINTRO) {
            System.out.println("SimpleCanvas.ispy_location= " + (int) SimpleCanvas.ispy_location);
            System.out.println("SimpleCanvas.g_skipintro= " + SimpleCanvas.g_skipintro);
            if (SimpleCanvas.g_skipintro) {
                m_CurrentState = GAME_FIELD_STATE_INIT;
            } else {
                redraw = false;
                SimpleCanvas.initSplash((byte) 2, (byte) (SimpleCanvas.ispy_location + 1), SimpleCanvas.ispy_location);
                m_CurrentState = GAME_FIELD_STATE_LOCATIONMAP;
            }
        } else if (m_CurrentState == GAME_FIELD_STATE_LOCATIONMAP) {
            System.out.println("GAME_FIELD_STATE_LOCATIONMAP");
            if (SimpleCanvas.g_skipintro) {
                m_CurrentState = GAME_FIELD_STATE_INIT;
            } else {
                redraw = false;
                SimpleCanvas.initSplash((byte) 4, (byte) -1, (byte) 0);
                m_CurrentState = GAME_FIELD_STATE_INIT;
            }
        } else if (m_CurrentState == GAME_FIELD_STATE_INIT) {
            System.out.println("GAME_FIELD_STATE_INIT");
            try {
                // The first INIT loads everything; later ones only rebuild the board for the
                // current location.
                if (!init) {
                    SimpleCanvas.initLoading((byte) 20);
                    createGameField();
                    SimpleCanvas.loadingUpdate();
                    init = true;
                    SimpleCanvas.stopAll();
                    m_CurrentState = GAME_FIELD_STATE_GAME;
                } else {
                    m_CurrentState = GAME_FIELD_STATE_GAME;
                    initGameField();
                }
            } catch (Exception e) {
                System.out.println("tutaj");
            }
        } else if (m_CurrentState == GAME_FIELD_STATE_GAME) {
            // floating points
            if (points.size() > 0) {
                // Counts each label down by dt and removes it from all three vectors once below
                // zero; i-- revisits the index that now holds the next label.
                for (int i = 0; i < points.size(); i++) {
                    int time = (int) (((Integer) points_time.elementAt(i)).intValue() - dt);
                    if (time < 0) {
                        points.removeElementAt(i);
                        points_coords.removeElementAt(i);
                        points_time.removeElementAt(i);
                        i--;
                    } else {
                        points_time.setElementAt(new Integer(time), i);
                    }
                }
            }

            // hint showing an available move
            if (available_moves.size() > 0 && !m_SelectionShow && !animation && m_SelectionShowIdleTime >= HINT_TIMEOUT) {
                // After HINT_TIMEOUT of idle play the next stored move is shown, cycling through
                // the list. The rectangle runs from the first cell's top-left to the second cell's
                // bottom-right, 311 and 99 being the field offsets plus one cell.
                int move = ((Integer) available_moves.elementAt(currentAvailableMove)).intValue();
                if (currentAvailableMove + 1 < available_moves.size())
                    currentAvailableMove = (byte) (currentAvailableMove + 1);
                else
                    currentAvailableMove = 0;
                m_SelectionRect[0] = (short) (((move >> 24) - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X);
                m_SelectionRect[1] = (short) (((move >> 16 & 0xff) - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y);
                m_SelectionRect[2] = (short) (((move >> 8 & 0xff) - 1) * GAME_FIELD_CELL_W + 311);
                m_SelectionRect[3] = (short) (((move & 0xff) - 1) * GAME_FIELD_CELL_H + 99);
                for (int i = 0; i < 20; i++) {
                    m_SelectionCoordinates[i * 2] = m_SelectionRect[0];
                    m_SelectionCoordinates[i * 2 + 1] = m_SelectionRect[1];
                }
                m_SelectionShowTime = 0;
                m_SelectionShow = true;
                m_SelectionHide = false;
            } else if (m_SelectionShow) {
                // Animation hides the hint at once; after showing for HINT_TIMEOUT it starts
                // hiding, and ends once the last trail dot has reached the head.
                if (animation || m_SelectionShowIdleTime < HINT_TIMEOUT)
                    m_SelectionShow = false;
                if (m_SelectionShowTime > HINT_TIMEOUT) {
                    if (m_SelectionCoordinates[0] == m_SelectionCoordinates[38] && m_SelectionCoordinates[1] == m_SelectionCoordinates[39]) {
                        m_SelectionShow = false;
                        m_SelectionHide = false;
                    } else {
                        m_SelectionHide = true;
                    }
                } else if (start_timer) {
                    m_SelectionShowTime = (short) (m_SelectionShowTime + dt);
                }
            }
            // Idle time grows only while the timer runs and nothing animates.
            if (start_timer && !animation)
                m_SelectionShowIdleTime = (short) (m_SelectionShowIdleTime + dt);
            else
                m_SelectionShowIdleTime = 0;

            // move the hint trail around the rectangle
            if (m_SelectionShow) {
                // The trail travels 402 pixels per second in 4-pixel steps, carrying the
                // remainder: dt 33 adds 13, giving three steps and leaving 1. Each step moves
                // every dot to its predecessor's place, then moves the head clockwise around the
                // rectangle, carrying leftover length around corners.
                m_SelectionLen = (short) ((int) (402L * dt) / 1000 + m_SelectionLen);
                int step = 4;
                while (m_SelectionLen > 4) {
                    m_SelectionLen -= 4;
                    for (int i = 19; i >= 1; i--) {
                        m_SelectionCoordinates[i * 2] = m_SelectionCoordinates[(i - 1) * 2];
                        m_SelectionCoordinates[i * 2 + 1] = m_SelectionCoordinates[(i - 1) * 2 + 1];
                    }
                    // While hiding the head stays put and the dots catch up with it.
                    if (m_SelectionHide)
                        break;
                    if (m_SelectionCoordinates[1] == m_SelectionRect[1]) {
                        if (m_SelectionCoordinates[0] + step < m_SelectionRect[2]) {
                            m_SelectionCoordinates[0] += step;
                        } else {
                            step -= m_SelectionRect[2] - m_SelectionCoordinates[0];
                            m_SelectionCoordinates[0] = m_SelectionRect[2];
                        }
                    }
                    if (m_SelectionCoordinates[0] == m_SelectionRect[2]) {
                        if (m_SelectionCoordinates[1] + step < m_SelectionRect[3]) {
                            m_SelectionCoordinates[1] += step;
                        } else {
                            step -= m_SelectionRect[3] - m_SelectionCoordinates[1];
                            m_SelectionCoordinates[1] = m_SelectionRect[3];
                        }
                    }
                    if (m_SelectionCoordinates[1] == m_SelectionRect[3]) {
                        if (m_SelectionCoordinates[0] - step > m_SelectionRect[0]) {
                            m_SelectionCoordinates[0] -= step;
                        } else {
                            step -= m_SelectionCoordinates[0] - m_SelectionRect[0];
                            m_SelectionCoordinates[0] = m_SelectionRect[0];
                        }
                    }
                    if (m_SelectionCoordinates[0] == m_SelectionRect[0]) {
                        if (m_SelectionCoordinates[1] - step > m_SelectionRect[1]) {
                            m_SelectionCoordinates[1] -= step;
                        } else {
                            step -= m_SelectionCoordinates[1] - m_SelectionRect[1];
                            m_SelectionCoordinates[1] = m_SelectionRect[1];
                        }
                    }
                }
            }

            // amulet
            if (poseidonEnergy >= 65536) {
                // Charged amulet: a one-time hint in the first two locations, then the frame
                // counter.
                if (!SimpleCanvas.showHint && !animation && !amulet_hint && SimpleCanvas.g_location < 2) {
                    SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 131, HINT_TIMEOUT, (byte) 0);
                    amulet_hint = true;
                }
                if (m_amulettime >= 100) {
                    m_amulettime -= 100;
                    if (m_amuletoffset < 7)
                        m_amuletoffset = (byte) (m_amuletoffset + 1);
                    else
                        m_amuletoffset = 1;
                } else {
                    m_amulettime = (short) (m_amulettime + dt);
                }
            } else {
                if (!SimpleCanvas.showHint && !animation && poseidonEnergy > 0 && !amulet_chargehint && SimpleCanvas.g_location >= 0 && SimpleCanvas.g_cycle == 0) {
                    SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 132, HINT_TIMEOUT, (byte) 0);
                    amulet_chargehint = true;
                }
                m_amuletoffset = 0;
            }

            // artefact progress bar
            byte parts = m_FieldArtefactParts;
            // Avoids dividing by zero on a board without parts.
            if (parts <= 0)
                parts = 1;
            // Grows toward collected * 67 / parts at a rate that would cover that height in 3000
            // ms, then clamps: 2 of 4 parts aim at 33 pixels.
            if (m_FieldArtefactPartsView >> 16 < m_FieldArtefactPartsCollect * GAME_FIELD_CELL_H / parts) {
                m_FieldArtefactPartsView = (int) (m_FieldArtefactPartsView + (m_FieldArtefactPartsCollect * GAME_FIELD_CELL_H / parts << 16) * dt / 3000L);
                if (m_FieldArtefactPartsView >> 16 > m_FieldArtefactPartsCollect * GAME_FIELD_CELL_H / parts)
                    m_FieldArtefactPartsView = m_FieldArtefactPartsCollect * GAME_FIELD_CELL_H / parts << 16;
            }

            // No moves left: clear the selection, drop the board, and wait in CREATE_REFILL until
            // the drop has finished.
            if (refillstate == DROP_REFILL) {
                m_ElementIndex = 0;
                m_SelectedAnimationTime = 0;
                light_line = false;
                refillstate = CREATE_REFILL;
                refillElementsDrop();
            }

            // light line
            if (light_line) {
                // Each row moves by speed * dt; the sweep ends once row 8, which starts furthest
                // left, passes 536 pixels, the field width.
                for (int i = 1; i < MAX_VERTICAL_ELEMENTS + 1; i++)
                    light_line_coord[i] = (int) (light_line_coord[i] + light_line_speed * dt);
                if (light_line_coord[8] >> 16 > 536)
                    light_line = false;
            } else if (light_line_delay < HINT_TIMEOUT) {
                light_line_delay = (int) (light_line_delay + dt);
            } else {
                // After HINT_TIMEOUT without a sweep, rows restart staggered one cell per row with
                // up to 20 pixels of random shift.
                for (int i = 1; i < MAX_VERTICAL_ELEMENTS + 1; i++)
                    light_line_coord[i] = -(i * GAME_FIELD_CELL_W << 16) + (SimpleCanvas.rnd(40) - 20 << 16);
                light_line = true;
                light_line_delay = 0;
            }

            m_SelectedAnimationTime = (short) (m_SelectedAnimationTime + dt);
            // The frame advances every 40 ms over 36 frames and restarts on a new first selection,
            // a cursor move, or when the short timer wraps negative.
            m_SelectAnimation = (byte) (m_SelectedAnimationTime / 40 % GAME_FIELD_ELEMENT_FRAMES);
            if (m_ElementIndex == 2 && last_m_ElementIndex == 0 || m_SelectedAnimationTime < 0
                    || last_m_GameFieldSelectionX != m_GameFieldSelectionX
                    || last_m_GameFieldSelectionY != m_GameFieldSelectionY) {
                m_SelectAnimation = 0;
                m_SelectedAnimationTime = 0;
            }
            last_m_ElementIndex = m_ElementIndex;
            last_m_GameFieldSelectionX = m_GameFieldSelectionX;
            last_m_GameFieldSelectionY = m_GameFieldSelectionY;
            // Recomputed below from the effects and the element updates.
            animation = false;

            // bomb destroys the 3x3 area around the selected element
            if (m_ElementIndex == 2 && bomb) {
                bonus_cursor = false;
                animation = true;
                // Covers rows and columns from one before to one after the selection; selections
                // lie in 1..8, so the border keeps the area inside the arrays. Only pieces are
                // marked.
                int row = m_MoveElement[1] - 1;
                for (int r = 0; r < 3; r++) {
                    int col = m_MoveElement[0] - 1;
                    for (int c = 0; c < 3; c++) {
                        if (m_bFieldElements[row][col].m_type >= ELEMENT_TYPE1 && m_bFieldElements[row][col].m_type <= ELEMENT_TYPE5)
                            m_bMatchMap[row][col] = true;
                        col++;
                    }
                    row++;
                }
                // godMode keeps the last bomb.
                if (!SimpleCanvas.godMode || gameBomb > 1)
                    gameBomb--;
                m_ElementIndex = 0;
                bomb = false;
            }
            if (!lighting)
                using_lighting = false;

            // lightning destroys all elements of the selected type
            if (m_ElementIndex == 2 && lighting || using_lighting) {
                // Runs while a cell is selected with lighting armed, and keeps running through
                // using_lighting after the selection is reset. It builds the target list, then
                // fires a bolt at one target at a time and marks it on arrival, and finally spends
                // one charge.
                bonus_cursor = false;
                animation = true;
                if (!lighting_init) {
                    byte type = m_bField[m_MoveElement[1]][m_MoveElement[0]];
                    // Collects every cell whose code equals the selected one, border rows and
                    // columns included, packed as (row << 8) + column.
                    for (int i = 9; i > 0; i--) {
                        for (int j = 0; j < 10; j++) {
                            if (m_bField[i][j] == type)
                                lighing_elements.addElement(new Short((short) ((i << 8) + j)));
                        }
                    }
                    lighting_init = true;
                    using_lighting = true;
                } else if (!energy_shot) {
                    if (lighing_elements.size() == 0) {
                        lighting_init = false;
                        lighting = false;
                        m_ElementIndex = 0;
                        gameLighting--;
                        if (SimpleCanvas.godMode)
                            gameLighting++;
                        using_lighting = false;
                    } else {
                        int idx = SimpleCanvas.rnd(lighing_elements.size());
                        energy_target = ((Short) lighing_elements.elementAt(idx)).shortValue();
                        lighing_elements.removeElementAt(idx);
                        // The bolt starts at the field's top edge in the target column and
                        // accelerates straight down at distance * 65536 / 10 per millisecond.
                        // Example: a target in row 5 lies 268 pixels down; at dt 16 the first
                        // moving tick only sets the speed, the second overshoots and is clamped
                        // onto the cell, and the next tick marks it.
                        m_EnergyScreenGroundY = ((energy_target >> 8) - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y;
                        m_EnergyScreenGroundX = ((energy_target & 0xff) - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X;
                        m_EnergyScreenY = GAME_FIELD_OFFSET_Y;
                        m_EnergyScreenX = m_EnergyScreenGroundX;
                        m_EnergyScreenYCalc = m_EnergyScreenY << 16;
                        m_EnergyScreenXCalc = m_EnergyScreenX << 16;
                        m_EnergyGravityVy = (m_EnergyScreenGroundY - m_EnergyScreenY) * 65536 / 10;
                        m_EnergyGravityVx = (m_EnergyScreenGroundX - m_EnergyScreenX) * 65536 / 10;
                        energy_shot = true;
                    }
                } else if (m_EnergyScreenY == m_EnergyScreenGroundY && m_EnergyScreenX == m_EnergyScreenGroundX) {
                    m_EnergyVy = 0;
                    m_EnergyVx = 0;
                    energy_shot = false;
                    m_bMatchMap[energy_target >> 8][energy_target & 0xff] = true;
                } else {
                    m_EnergyScreenYCalc += m_EnergyVy;
                    m_EnergyScreenXCalc += m_EnergyVx;
                    m_EnergyVy = (int) (m_EnergyVy + m_EnergyGravityVy * dt);
                    m_EnergyVx = (int) (m_EnergyVx + m_EnergyGravityVx * dt);
                    m_EnergyScreenY = m_EnergyScreenYCalc >> 16;
                    m_EnergyScreenX = m_EnergyScreenXCalc >> 16;
                    // Clamps in the direction of travel so the projectile stops on the target
                    // pixel instead of passing it.
                    if (m_EnergyGravityVx < 0) {
                        m_EnergyScreenX = m_EnergyScreenX < m_EnergyScreenGroundX ? m_EnergyScreenGroundX : m_EnergyScreenX;
                    } else if (m_EnergyGravityVx > 0) {
                        m_EnergyScreenX = m_EnergyScreenX > m_EnergyScreenGroundX ? m_EnergyScreenGroundX : m_EnergyScreenX;
                    }
                    if (m_EnergyGravityVy < 0) {
                        m_EnergyScreenY = m_EnergyScreenY < m_EnergyScreenGroundY ? m_EnergyScreenGroundY : m_EnergyScreenY;
                    } else if (m_EnergyGravityVy > 0) {
                        m_EnergyScreenY = m_EnergyScreenY > m_EnergyScreenGroundY ? m_EnergyScreenGroundY : m_EnergyScreenY;
                    }
                }
            }

            // amulet shoots at bonuses, garbage and random elements
            if (poseidon) {
                bonus_cursor = false;
                animation = true;
                // Builds the target list. First, for each bonus or artefact cell, it adds the last
                // garbage or plain piece passed in its column's bottom-up scan. Then it adds one
                // random garbage cell, then 14 distinct random plain cells picked with rnd(8) + 1.
                // That loop runs until 14 such cells are found.
                if (!poseidon_init) {
                    short last = -1;
                    for (int i = 0; i < 10; i++) {
                        last = -1;
                        for (int j = 9; j > 0; j--) {
                            if (m_bField[j][i] >= 2 && m_bField[j][i] <= 7 && last >= 0
                                    && !lighing_elements.contains(new Short(last))) {
                                lighing_elements.addElement(new Short(last));
                            } else if (m_bField[j][i] >= ELEMENT_GARBAGE && m_bField[j][i] <= ELEMENT_TYPE5) {
                                last = (short) ((j << 8) + i);
                            }
                            if (m_bField[j][i] == ELEMENT_GARBAGE)
                                garbage_elements.addElement(new Short((short) ((j << 8) + i)));
                        }
                    }
                    if (garbage_elements.size() > 0) {
                        int idx = SimpleCanvas.rnd(garbage_elements.size());
                        lighing_elements.addElement(garbage_elements.elementAt(idx));
                        garbage_elements.removeAllElements();
                    }
                    int count = 0;
                    while (count < 14) {
                        int col = SimpleCanvas.rnd(8) + 1;
                        int row = SimpleCanvas.rnd(8) + 1;
                        if (m_bField[row][col] >= ELEMENT_TYPE1 && m_bField[row][col] <= ELEMENT_TYPE5
                                && !lighing_elements.contains(new Short((short) ((row << 8) + col)))) {
                            count++;
                            lighing_elements.addElement(new Short((short) (col + (row << 8))));
                        }
                    }
                    // amuletClipHeight is shared out evenly across the shots.
                    if (lighing_elements.size() > 0)
                        amuletClipHeightDelta = amuletClipHeight / lighing_elements.size();
                    poseidon_init = true;
                } else if (!energy_shot) {
                    // All targets hit: the charge is spent and the attack ends.
                    if (lighing_elements.size() == 0) {
                        poseidonEnergy = 0;
                        poseidon_init = false;
                        poseidon = false;
                        m_ElementIndex = 0;
                    } else {
                        int idx = SimpleCanvas.rnd(lighing_elements.size());
                        energy_target = ((Short) lighing_elements.elementAt(idx)).shortValue();
                        lighing_elements.removeElementAt(idx);
                        // Each bullet starts on the right HUD, 120/244 of its width in from the
                        // right edge and 505/600 of its height down, and accelerates at distance *
                        // 65536 / 500 per millisecond, 50 times less than a lightning bolt.
                        m_EnergyScreenX = SimpleCanvas.AppWidth - m_GameFieldElemens[6].getWidth() * 120 / 244;
                        m_EnergyScreenY = m_GameFieldElemens[6].getHeight() * 505 / 600;
                        m_EnergyScreenYCalc = m_EnergyScreenY << 16;
                        m_EnergyScreenXCalc = m_EnergyScreenX << 16;
                        m_EnergyScreenGroundY = ((energy_target >> 8) - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y;
                        m_EnergyScreenGroundX = ((energy_target & 0xff) - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X;
                        m_EnergyGravityVy = (m_EnergyScreenGroundY - m_EnergyScreenY) * 65536 / 500;
                        m_EnergyGravityVx = (m_EnergyScreenGroundX - m_EnergyScreenX) * 65536 / 500;
                        energy_shot = true;
                        amuletClipHeight -= amuletClipHeightDelta;
                        amuletClipHeight = amuletClipHeight < 0 ? 0 : amuletClipHeight;
                    }
                    SimpleCanvas.playSfx(1);
                } else if (m_EnergyScreenY == m_EnergyScreenGroundY && m_EnergyScreenX == m_EnergyScreenGroundX) {
                    m_EnergyVy = 0;
                    m_EnergyVx = 0;
                    energy_shot = false;
                    m_bMatchMap[energy_target >> 8][energy_target & 0xff] = true;
                } else {
                    m_EnergyScreenYCalc += m_EnergyVy;
                    m_EnergyScreenXCalc += m_EnergyVx;
                    m_EnergyVy = (int) (m_EnergyVy + m_EnergyGravityVy * dt);
                    m_EnergyVx = (int) (m_EnergyVx + m_EnergyGravityVx * dt);
                    m_EnergyScreenY = m_EnergyScreenYCalc >> 16;
                    m_EnergyScreenX = m_EnergyScreenXCalc >> 16;
                    if (m_EnergyGravityVx < 0) {
                        m_EnergyScreenX = m_EnergyScreenX < m_EnergyScreenGroundX ? m_EnergyScreenGroundX : m_EnergyScreenX;
                    } else if (m_EnergyGravityVx > 0) {
                        m_EnergyScreenX = m_EnergyScreenX > m_EnergyScreenGroundX ? m_EnergyScreenGroundX : m_EnergyScreenX;
                    }
                    if (m_EnergyGravityVy < 0) {
                        m_EnergyScreenY = m_EnergyScreenY < m_EnergyScreenGroundY ? m_EnergyScreenGroundY : m_EnergyScreenY;
                    } else if (m_EnergyGravityVy > 0) {
                        m_EnergyScreenY = m_EnergyScreenY > m_EnergyScreenGroundY ? m_EnergyScreenGroundY : m_EnergyScreenY;
                    }
                }
            }

            // Both elements start moving toward each other's cell; the grids are exchanged only
            // when the animation has ended.
            if (m_ElementMoved == 1) {
                m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]].move(m_MoveElement[2], m_MoveElement[3]);
                m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]].move(m_MoveElement[0], m_MoveElement[1]);
                m_ElementMoved = 2;
            }

            // Walks rows 9..1 and columns 0..9. A marked cell is removed over several ticks: the
            // first starts its death, and once the element reports m_dead its bonus is awarded,
            // the cell becomes EMPTY for checkFallItems, and a numbered artefact part counts as
            // collected. An element with m_survive keeps its cell and loses the flag instead.
            for (int i = 9; i > 0; i--) {
                for (int j = 0; j < 10; j++) {
                    if (m_bMatchMap[i][j]) {
                        if (m_bFieldElements[i][j].m_survive) {
                            m_bMatchMap[i][j] = false;
                            m_bFieldElements[i][j].m_survive = false;
                        } else if (m_bFieldElements[i][j].m_dead) {
                            switch (m_bField[i][j]) {
                                case 3:
                                    gameBomb++;
                                    if (!SimpleCanvas.showHint && !bomb_get_hint) {
                                        SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 179, HINT_TIMEOUT, (byte) 0);
                                        bomb_get_hint = true;
                                    }
                                    break;
                                case 4:
                                    gameHourglass++;
                                    if (!SimpleCanvas.showHint && !hour_get_hint) {
                                        SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 181, HINT_TIMEOUT, (byte) 0);
                                        hour_get_hint = true;
                                    }
                                    break;
                                case 5:
                                    gameLives++;
                                    break;
                                case 6:
                                    gameLighting++;
                                    if (!SimpleCanvas.showHint && !light_get_hint) {
                                        SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 180, HINT_TIMEOUT, (byte) 0);
                                        light_get_hint = true;
                                    }
                                    break;
                                case 7:
                                    gameSwap++;
                                    if (!SimpleCanvas.showHint && !swap_get_hint) {
                                        SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 178, HINT_TIMEOUT, (byte) 0);
                                        swap_get_hint = true;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            m_bField[i][j] = ELEMENT_EMPTY;
                            m_bFieldElements[i][j].m_type = ELEMENT_EMPTY;
                            m_bFieldElements[i][j].m_dead = false;
                            m_bMatchMap[i][j] = false;
                            if (m_bFieldElements[i][j].m_artefactPart > 0)
                                m_FieldArtefactPartsCollect++;
                        } else {
                            m_bFieldElements[i][j].die();
                        }
                        // jesusMode completes the artefact as soon as anything is removed.
                        if (SimpleCanvas.jesusMode)
                            m_FieldArtefactPartsCollect = m_FieldArtefactParts;
                    }
                    if (m_bFieldElements[i][j].m_falldown) {
                        m_bFieldElements[i][j].m_falldown = false;
                        m_bField[i][j] = m_bFieldElements[i][j].m_type;
                    }
                    // update(dt) comes first in the or, so every element is updated even after an
                    // earlier one has reported animation.
                    animation = m_bFieldElements[i][j].update(dt) || animation;
                }
            }

            // Once the drop has finished the new board is built, with hint 102 shown.
            if (!SimpleCanvas.showHint && !animation && refillstate == CREATE_REFILL) {
                SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 102, HINT_TIMEOUT, (byte) 0);
                refillElementsCreate();
                animation = true;
                refillstate = NO_REFILL;
            }
            // The sweep stops while anything animates or a bonus is waiting.
            if (light_line && (animation || bonus_cursor)) {
                light_line = false;
                light_line_delay = 0;
            }

            // swap finished, exchange the elements in the field
            if (!animation && m_ElementMoved == 2) {
                // Swap animation done: exchange the element objects and the codes in m_bField,
                // then request a match check, which runs just below in the same tick.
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
            if (!animation && m_matchmap_update)
                animation = checkMatch(true);

            if (m_ElementMoved == 3) {
                // No match and no swap bonus: reverse the pair and animate it back once, with the
                // cursor returning to the first cell; m_backMove prevents a second reversal.
                if (!animation && !m_backMove && !swap) {
                    // no match, swap the elements back
                    m_GameFieldSelectionX = m_MoveElement[0];
                    m_GameFieldSelectionY = m_MoveElement[1];
                    initMoveCursor = false;
                    MoveCursor = false;
                    m_GameFieldSelectionTargetXCalc = (211 + m_GameFieldSelectionX * GAME_FIELD_CELL_W) << 16;
                    m_GameFieldSelectionTargetYCalc = ((m_GameFieldSelectionY * GAME_FIELD_CELL_H) - 1) << 16;
                    MoveCursor = true;
                    m_ElementMoved = 1;
                    byte tmp = m_MoveElement[0];
                    m_MoveElement[0] = m_MoveElement[2];
                    m_MoveElement[2] = tmp;
                    tmp = m_MoveElement[1];
                    m_MoveElement[1] = m_MoveElement[3];
                    m_MoveElement[3] = tmp;
                    m_backMove = true;
                } else {
                    // After a match, a swap bonus or the return trip the selection is cleared, and
                    // a swap bonus use is spent here.
                    m_ElementMoved = 0;
                    m_ElementIndex = 0;
                    m_MoveElement[3] = 0;
                    m_MoveElement[2] = 0;
                    m_MoveElement[1] = 0;
                    m_MoveElement[0] = 0;
                    m_backMove = false;
                    if (swap)
                        gameSwap--;
                    swap = false;
                }
            }

            // bonuses and artefacts reaching the bottom are collected
            if (!animation && !m_backMove) {
                // Runs only when the board is still and no swap-back is pending. Garbage on a
                // bottom row is taken too; the marks are consumed by the removal loop on later
                // ticks, with sound 4 when an artefact part is among them and 3 otherwise.
                boolean artefactCollected = false;
                boolean bonusCollected = false;
                for (int j = 1; j < MAX_HORIZONTAL_ELEMENTS + 1; j++) {
                    if (m_FeildBottoms[j] != -1) {
                        byte type = m_bField[m_FeildBottoms[j]][j];
                        if (type >= 2 && type <= 7 || type == ELEMENT_GARBAGE) {
                            m_bMatchMap[m_FeildBottoms[j]][j] = true;
                            if (type == ELEMENT_ARTEFACT) {
                                artefactCollected = true;
                                bonusCollected = true;
                            } else {
                                bonusCollected = true;
                            }
                        }
                    }
                }
                if (artefactCollected)
                    SimpleCanvas.playSfx(4);
                else if (bonusCollected)
                    SimpleCanvas.playSfx(3);
            }
            // Falling and matching alternate: a fall sets m_matchmap_update, so the next still
            // tick checks again, which chains cascades.
            if (!animation)
                m_matchmap_update = checkFallItems();

            // level complete
            if (!animation && !m_matchmap_update && m_FieldArtefactPartsCollect == m_FieldArtefactParts) {
                // Level won: 150 points per started 30 s of remaining time, so 65000 ms left gives
                // three passes and 450 points. last_level_time holds the seconds used.
                if (currentTime > 0) {
                    last_level_time = (totalTime - currentTime) / 1000;
                    last_level_timebonus = 0;
                    while (currentTime > 0) {
                        currentTime -= 30000;
                        gamePoints += 150;
                        last_level_timebonus += 150;
                        currentTime = currentTime < 0 ? 0 : currentTime;
                    }
                    last_level_score = gamePoints - SimpleCanvas.g_points;
                    SimpleCanvas.g_points = gamePoints;
                }
                try {
                    // Blocks the tick for a second before switching to the complete screen.
                    Thread.sleep(1000L);
                } catch (Exception e) {
                }
                m_CurrentState = GAME_FIELD_STATE_LEVEL_COMPLETE;
                selectedContinue = 0;
                // cw and ch both come from byte 0; x and y centre that square, since 1024 - cw >>
                // 1 is (1024 - cw) / 2 by operator precedence.
                byte cw = artefactData[m_FieldArtefactId][0];
                byte ch = artefactData[m_FieldArtefactId][0];
                byte cid = artefactData[m_FieldArtefactId][2];
                int x = 1024 - cw >> 1;
                int y = SimpleCanvas.AppHeight - ch >> 1;
                buildDelay = 0;
                // Part count 3, 4 or 5 selects the m_BuildPos row; start positions are those
                // values minus a fixed offset, and targets are the part offsets from artefactData
                // plus the centred origin.
                short shape = (short) (cid - 3);
                for (int k = 0; k < cid; k++) {
                    m_BuildArtefact[k][0] = m_BuildPos[shape][k * 2] - 2195456;
                    m_BuildArtefact[k][1] = m_BuildPos[shape][k * 2 + 1] - 2195456;
                    m_BuildArtefact[k][2] = artefactData[m_FieldArtefactId][k * 2 + 3] + x;
                    m_BuildArtefact[k][3] = artefactData[m_FieldArtefactId][k * 2 + 4] + y;
                    m_BuildArtefact[k][4] = 0;
                    m_BuildArtefact[k][5] = 0;
                    m_BuildArtefact[k][6] = 0;
                    m_BuildArtefact[k][7] = 0;
                }
                return;
            }

            // A still board with no possible move starts the drop-and-rebuild refill.
            if (!animation && available_moves.size() == 0)
                refillstate = DROP_REFILL;

            // The timer counts down only after the first action and stops at 0.
            if (start_timer) {
                currentTime = currentTime - dt < 0L ? 0 : (int) (currentTime - dt);
                // Warning hint once when a minute or less is left.
                if (currentTime <= FINAL_TIMEOUT && !timeup) {
                    SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 36, HINT_TIMEOUT, (byte) 0);
                    timeup = true;
                }
            }

            // time is up
            if (currentTime == 0) {
                // More than one life: hint 39 now, and once it closes a life is taken from the
                // saved count and the level restarts. Otherwise hint 44, then game over and
                // release.
                if (gameLives > 1) {
                    if (!showLost) {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }
                        SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 39, HINT_TIMEOUT, (byte) 0);
                        showLost = true;
                    } else if (showLost && !SimpleCanvas.showHint) {
                        // Works through the saved count because initGameField reloads gameLives
                        // from SimpleCanvas.g_lives.
                        SimpleCanvas.g_lives--;
                        initGameField();
                        showLost = false;
                    }
                } else {
                    gameLives = 0;
                    if (!showLost) {
                        try {
                            Thread.sleep(1000L);
                        } catch (Exception e) {
                        }
                        SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 44, HINT_TIMEOUT, (byte) 0);
                        showLost = true;
                    } else if (showLost && !SimpleCanvas.showHint) {
                        SimpleCanvas.currentState = 0;
                        game_over = true;
                        releaseGameField();
                        showLost = false;
                    }
                }
            }

            // tutorial hints
            if (!SimpleCanvas.showHint && !animation && !bomb_hint && SimpleCanvas.g_location == 2 && SimpleCanvas.g_cycle == 0) {
                // Tutorial hints appear in the first cycle at fixed locations; each also requires
                // showHint to be false, nothing animating, and its flag still clear.
                SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 177, HINT_TIMEOUT, (byte) 0);
                bomb_hint = true;
            }
            if (!SimpleCanvas.showHint && !animation && !swap_hint && SimpleCanvas.g_location == 11 && SimpleCanvas.g_cycle == 0) {
                SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 176, HINT_TIMEOUT, (byte) 0);
                swap_hint = true;
            }
            if (!SimpleCanvas.showHint && !animation && !hour_hint && SimpleCanvas.g_location == 4 && SimpleCanvas.g_cycle == 0) {
                SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 175, HINT_TIMEOUT, (byte) 0);
                hour_hint = true;
            }
            if (!SimpleCanvas.showHint && !animation && !light_hint && SimpleCanvas.g_location == 9 && SimpleCanvas.g_cycle == 0) {
                SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 174, HINT_TIMEOUT, (byte) 0);
                light_hint = true;
            }
            if (!SimpleCanvas.showHint && !animation && !life_hint && SimpleCanvas.g_location == 6 && SimpleCanvas.g_cycle == 0) {
                SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 173, HINT_TIMEOUT, (byte) 0);
                life_hint = true;
            }
            if (!SimpleCanvas.showHint && !animation && !lock_hint && SimpleCanvas.g_location == 4 && SimpleCanvas.g_cycle == 0) {
                SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 133, HINT_TIMEOUT, (byte) 0);
                lock_hint = true;
            }
            if (!SimpleCanvas.showHint && !animation && !freeze_hint && SimpleCanvas.g_location == 5 && SimpleCanvas.g_cycle == 0) {
                SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 135, HINT_TIMEOUT, (byte) 0);
                freeze_hint = true;
            }
            if (!SimpleCanvas.showHint && !animation && !lock2x_hint && SimpleCanvas.g_location == 12 && SimpleCanvas.g_cycle == 0) {
                SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 134, HINT_TIMEOUT, (byte) 0);
                lock2x_hint = true;
            }
            if (!SimpleCanvas.showHint && !animation && !freeze2x_hint && SimpleCanvas.g_location == 27 && SimpleCanvas.g_cycle == 0) {
                SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 136, HINT_TIMEOUT, (byte) 0);
                freeze2x_hint = true;
            }
            // Shown in the first location once something has been scored.
            if (!SimpleCanvas.showHint && !animation && !match3success_hint && SimpleCanvas.g_location == 0 && SimpleCanvas.g_cycle == 0 && gamePoints > 0) {
                SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 129, HINT_TIMEOUT, (byte) 0);
                match3success_hint = true;
            }
            if (!SimpleCanvas.showHint && !animation && !match3_hint && SimpleCanvas.g_location == 0 && SimpleCanvas.g_cycle == 0) {
                SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight / 3), (short) 128, HINT_TIMEOUT, (byte) 0);
                match3_hint = true;
            }
            // Saves the remaining time so a restored level continues from it.
            SimpleCanvas.g_levelTime = currentTime;
            if (SimpleCanvas.lastm_id != 131072)
                SimpleCanvas.playMusic(131072);
        }

        // Every tick of the complete screen copies counters to the saved state and empties the
        // amulet, then animates the artefact parts.
        if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE) {
            SimpleCanvas.setMusic(11, true);
            SimpleCanvas.showHint = false;
            SimpleCanvas.g_points = gamePoints;
            SimpleCanvas.g_lives = (byte) gameLives;
            SimpleCanvas.g_bomb = (byte) gameBomb;
            SimpleCanvas.g_hourglass = (byte) gameHourglass;
            SimpleCanvas.g_swap = (byte) gameSwap;
            SimpleCanvas.g_light = (byte) gameLighting;
            SimpleCanvas.g_amuletEnergy = 0;
            amuletClipHeight = 0;
            poseidonEnergy = 0;
            poseidon = false;
            poseidon_init = false;
            buildDelay = (int) (buildDelay + dt);
            byte cid = artefactData[m_FieldArtefactId][2];
            for (int i = 0; i < cid; i++) {
                // Until buildDelay exceeds buildDelayMax, [6] and [7] are 0 and parts stay at
                // their start; after that they hold the target in 16.16, the step becomes dt times
                // that, and the clamps stop each part on its target.
                if (buildDelay > buildDelayMax) {
                    m_BuildArtefact[i][6] = m_BuildArtefact[i][2] << 16;
                    m_BuildArtefact[i][7] = m_BuildArtefact[i][3] << 16;
                }
                m_BuildArtefact[i][0] += m_BuildArtefact[i][4];
                m_BuildArtefact[i][1] += m_BuildArtefact[i][5];
                m_BuildArtefact[i][4] = (int) dt * m_BuildArtefact[i][6];
                m_BuildArtefact[i][5] = (int) dt * m_BuildArtefact[i][7];
                if (m_BuildArtefact[i][6] < 0) {
                    m_BuildArtefact[i][0] = m_BuildArtefact[i][0] < m_BuildArtefact[i][2] << 16 ? m_BuildArtefact[i][2] << 16 : m_BuildArtefact[i][0];
                } else if (m_BuildArtefact[i][6] > 0) {
                    m_BuildArtefact[i][0] = m_BuildArtefact[i][0] > m_BuildArtefact[i][2] << 16 ? m_BuildArtefact[i][2] << 16 : m_BuildArtefact[i][0];
                }
                if (m_BuildArtefact[i][7] < 0) {
                    m_BuildArtefact[i][1] = m_BuildArtefact[i][1] < m_BuildArtefact[i][3] << 16 ? m_BuildArtefact[i][3] << 16 : m_BuildArtefact[i][1];
                } else if (m_BuildArtefact[i][7] > 0) {
                    m_BuildArtefact[i][1] = m_BuildArtefact[i][1] > m_BuildArtefact[i][3] << 16 ? m_BuildArtefact[i][3] << 16 : m_BuildArtefact[i][1];
                }
            }
            if (SimpleCanvas.lastm_id != 131072)
                SimpleCanvas.playMusic(131072);
            // Next entry is a marker: no continue screen, go straight on.
            if (levelData[SimpleCanvas.g_location + 1][0] == -2)
                gotoStatsScreen();
            // Counts down the continue press and leaves when it reaches 0.
            if (selectedContinue > 0) {
                selectedContinue--;
                if (selectedContinue <= 0)
                    gotoStatsScreen();
            }
        }
    }

    /**
     * Adds half the level's time limit to both the remaining and the total time, e.g. 60000 ms for
     * a 120-second level, disarms the other bonuses and flags the one-frame highlight; nothing
     * happens while animating or with no hourglass left.
     */
    boolean useHourglass() {
        if (animation == false && gameHourglass >= 1) {
            lighting = false;
            bomb = false;
            swap = false;
            currentTime += (levelTime[SimpleCanvas.g_location]) * 500;
            totalTime += (levelTime[SimpleCanvas.g_location]) * 500;
            gameHourglass--;
            SimpleCanvas.playSfx(2);
            hourglass = true;
            timeup = false;
        }
        return false;
    }

    /**
     * Toggles lighting mode when a charge is available and nothing animates, disarming bomb and
     * swap; returns the new mode, so a second use disarms it.
     */
    boolean useLighting() {
        if (animation == false && gameLighting >= 1) {
            swap = false;
            bomb = false;
            lighting = !lighting;
            return lighting;
        }
        return false;
    }

    /**
     * Toggles bomb mode the same way, disarming swap and lighting; the bomb is spent only when a
     * cell is then selected.
     */
    boolean useBomb() {
        if (animation == false && gameBomb >= 1) {
            swap = false;
            lighting = false;
            bomb = !bomb;
            return bomb;
        }
        return false;
    }

    /**
     * Fires the amulet when fully charged, nothing animates and isActive holds; the charge empties
     * at once and update runs the attack.
     */
    boolean usePoseidon() {
        if (animation == false && poseidonEnergy >= 65536 && isActive()) {
            poseidon = true;
            amulet_sound = false;
            poseidonEnergy = 0;
            return poseidon;
        }
        return false;
    }

    /**
     * Toggles swap mode: while it is on, any two pieces can be exchanged and the exchange stands
     * without a match, costing one swap when it completes.
     */
    boolean useSwap() {
        if (animation == false && gameSwap >= 1) {
            lighting = false;
            bomb = false;
            swap = !swap;
            return swap;
        }
        return false;
    }
}
