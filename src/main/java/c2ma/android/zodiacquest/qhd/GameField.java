package c2ma.android.zodiacquest.qhd;

import c2ma.android.AndroidTools;

import errorreport.ErrorReporter;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds both the rule state and the drawing state of the board; every method works on the shared
 * fields below, and the static fields (gamePoints, error and the last_level_* results) are shared
 * by all instances.
 */
public class GameField
{
  /**
   * Cell size in pixels; the same value is the tile size in every sprite sheet, so source
   * rectangles are cut at column*67 and row*67. Cell (c, r), counting the border as 0, has its
   * top-left at ((c-1)*67+2, (r-1)*67+212).
   */
  static final byte GAME_FIELD_CELL_W = 67;
  static final byte GAME_FIELD_CELL_H = 67;
  /**
   * Element codes are ordered on purpose: range tests rely on 2..7 being the artefact and the
   * bonuses, 9..14 garbage plus chips, and any code of ELEMENT_TYPE1 or more being a regular chip.
   */
  static final byte ELEMENT_ARTEFACT = 2;
  static final byte ELEMENT_SWAP = 7;
  /**
   * Type code of the border cells around the playable area; nextElementSelect skips it and the
   * fall scan ignores it because it is below 1.
   */
  static final byte ELEMENT_INVISIBLE = -1;
  /**
   * Progress marker for createGameField: it is set to a step number before each load, and the
   * exception text is appended when loading fails.
   */
  static String error = "";
  /**
   * Filled at level end: seconds used, points from the time bonus, and points gained in the level
   * compared with the saved SimpleCanvas.g_points.
   */
  static int last_level_time = 0;
  static int last_level_timebonus = 0;
  static int last_level_score = 0;
  /**
   * Cell state codes. A level cell value of ELEMENT_STATE_LOCK or more is read as a state placed
   * over a random chip; makeMove and addAvailableMove refuse cells with a positive state, and
   * checkFallItems lets nothing fall past a state of ELEMENT_STATE_FREEZE or more.
   */
  static final byte ELEMENT_STATE_LOCK = 15;
  static final byte ELEMENT_STATE_LOCK2 = 30;
  static final byte ELEMENT_STATE_FREEZE = 45;
  static final byte ELEMENT_STATE_FREEZE2 = 60;
  /**
   * Size of each connected match group, indexed by the group number stored in m_bMatchPosMap; it
   * only exists while calcMatch() runs.
   */
  Vector matchCalcPos;
  /**
   * Last press inside the field, kept so touchReleaseEvent can turn a drag into a direction; -1
   * means there is no press to track.
   */
  int lastTouchX = -1;
  int lastTouchY = -1;
  /**
   * Number of level records in /levels.bin; it sizes every per-level array below.
   */
  byte levels;
  byte levels_ispy;
  byte[] levelArtefactId;
  /**
   * Sixty-four cells per level, row by row, at x-1 + (y-1)*8. A first byte of -2 marks an entry
   * that is not a board: its second byte becomes SimpleCanvas.ispy_location, and the getShrine*
   * methods count these markers.
   */
  byte[][] levelData;
  /**
   * Per artefact id, 13 bytes: index 0 serves as both width and height of the finished picture,
   * index 2 is the piece count, and from index 3 there is one x, y pair per piece.
   */
  byte[][] artefactData;
  /**
   * Level duration in seconds; it is multiplied by 1000 for currentTime.
   */
  short[] levelTime;
  /**
   * Amulet energy added per qualifying match run, indexed by location: levelSun4 for runs of 3 or
   * 4, levelSun5 for runs of 5, levelSun6 for longer runs.
   */
  int[] levelSun4;
  int[] levelSun5;
  int[] levelSun6;
  byte[] levelBackgroundId;
  int[] levelBackgroundColor;
  int[] levelCustomColor1;
  int[] levelCustomColor2;
  /**
   * Digit strip cut into 13 glyphs of ScoreFontW each: 0 to 9 are digits, 10 is the time separator
   * and 11 the prefix drawn when hudCoin is set.
   */
  Image m_ScoreFont;
  Image LevelBackground;
  Image Artefact_Level_Complete;
  Image Star;
  short ScoreFontW;
  short ScoreFontH;
  short hud_icons_w;
  short hud_icons_h;
  /**
   * Frames left before leaving the level-complete screen once Continue is chosen; input sets it to
   * 4 and update counts it down to gotoStatsScreen.
   */
  int selectedContinue = 0;
  /**
   * Set by useHourglass and cleared by draw after one frame of the hourglass highlight.
   */
  boolean hourglass = false;
  Image[] m_Amulet;
  Image[] mImagePause;
  Image[] mImageHighlight;

  /**
   * While true update does nothing; releaseGameField sets it for the time it frees the board.
   */
  boolean drop_update = false;
  /**
   * Passed to SimpleCanvas.updateData by releaseGameField and cleared after; createGameField sets
   * it at the end of loading.
   */
  boolean update_data = false;
  boolean showEndScreen = false;
  /**
   * True when the board is rebuilt for the same location instead of a new one; with
   * SimpleCanvas.g_newGame false it makes initGameField restore the saved cells, artefact counts
   * and time.
   */
  boolean creategamefield = false;
  /**
   * Frames left of the charge flash: checkMatch sets it to 10 when a match adds energy, update
   * counts it down, and draw shows the amulet logo steadily while it is 0 or more.
   */
  int poseidonChargeTime = -1;
  /**
   * Values from the previous update, compared to restart the selection animation when a first cell
   * is selected or the cursor cell changes.
   */
  int last_m_ElementIndex = 0;
  int last_m_GameFieldSelectionX = -1;
  int last_m_GameFieldSelectionY = -1;
  /**
   * Text id shown on the level-complete screen, indexed by SimpleCanvas.g_location.
   */
  int[] artefact_text_id =
  {
    51, 52, 53, -1,
    54, 55, 56, 57, -1,
    58, 59, 60, 61, -1,
    62, 63, 64, 65, -1,
    66, 67, 68, 69, -1,
    70, 71, 72, 73, -1,
    74, 75, 76, 77, -1,
    78, 79, 80, 81, -1,
    82, 83, 84, 85, -1,
    86, 87, 88, 89, -1,
    90, 91, 92, 93, -1,
    94, 95, 96, 97
  };
  /**
   * Milliseconds used as the idle time before a move hint, the time a hint trail runs, the pause
   * between light sweeps and the duration passed to initHint.
   */
  final short HINT_TIMEOUT = 10000;
  /**
   * Hint duration for the end-of-game screen shown after the last location.
   */
  final int FINAL_TIMEOUT = 60000;
  /**
   * Tutorial hint flags, true once shown. createGameField loads them from SimpleCanvas.g_hints and
   * initGameField writes them back in the same index order, 0 to 17.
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
   * True while a bonus chosen with the HUD keys waits for a target; arrow keys then move the
   * cursor instead of swapping, and the light sweep is stopped.
   */
  boolean bonus_cursor = false;
  byte bonus_cursor_offset = 0;
  // hud positions, scaled to the screen on the first draw
  short[][] m_BonusOffset =
  {
    // lighting icon
    {
      100, 574
    },
    // hourglass icon
    {
      30, 570
    },
    // amulet
    {
      180, 70
    },
    // bomb icon
    {
      330, 570
    },
    // swap icon
    {
      260, 574
    },
    // lives icon
    {
      85, 51
    },
    // artefact icon
    {
      180, 576
    },
    // lighting count
    {
      120, 584
    },
    // hourglass count
    {
      55, 570
    },
    // bomb count
    {
      290, 570
    },
    // swap count
    {
      225, 584
    },
    // lives count
    {
      77, 51
    },
    // timer
    {
      242, 51
    }
  };
  /**
   * Anchor per m_BonusOffset entry, in the same order. draw reads only the TOP and BOTTOM bits, to
   * choose how each y is scaled; the icons themselves are drawn centred.
   */
  int[] m_BonusOffsetAnchor =
  {
    Graphics.BOTTOM | Graphics.LEFT, // lighting icon
    Graphics.BOTTOM | Graphics.LEFT, // hourglass icon
    Graphics.TOP | Graphics.LEFT, // amulet
    Graphics.BOTTOM | Graphics.LEFT, // bomb icon
    Graphics.BOTTOM | Graphics.LEFT, // swap icon
    Graphics.TOP | Graphics.LEFT, // lives icon
    Graphics.BOTTOM | Graphics.LEFT, // artefact icon
    Graphics.BOTTOM | Graphics.LEFT, // lighting count
    Graphics.BOTTOM | Graphics.LEFT, // hourglass count
    Graphics.BOTTOM | Graphics.LEFT, // bomb count
    Graphics.BOTTOM | Graphics.LEFT, // swap count
    Graphics.TOP | Graphics.LEFT, // lives count
    Graphics.TOP | Graphics.LEFT, // timer
  };
  /**
   * Set once draw has scaled m_BonusOffset. The scaling overwrites the table, so running it a
   * second time would scale every position again.
   */
  boolean resize = false;
  boolean resize_timer_position = false;
  /**
   * Timer position; TIME_Y is overwritten on every draw with the scaled timer entry of
   * m_BonusOffset.
   */
  short TIME_X = 200;
  short TIME_Y = 542;
  /**
   * Running x while the five timer glyphs are drawn side by side.
   */
  short time_offset;
  /**
   * Current upward shift of a floating score, taken from Shrine.sinTable.
   */
  int points_offset;
  /**
   * Reduced by amuletClipHeightDelta on each amulet shot and clamped at 0; the delta is the height
   * divided by the number of queued targets.
   */
  int amuletClipHeight = 0;
  int amuletClipHeightDelta;
  /**
   * True once createGameField has run; the INIT state then only calls initGameField.
   * releaseGameField clears it, which forces a full reload.
   */
  boolean init = false;
  /**
   * Values of m_CurrentState; update walks GAMEINTRO, LOCATIONINTRO, LOCATIONMAP, INIT, GAME and
   * LEVEL_COMPLETE, jumping to INIT when intros are skipped.
   */
  final byte GAME_FIELD_STATE_GAMEINTRO = 0;
  final byte GAME_FIELD_STATE_LOCATIONINTRO = 1;
  final byte GAME_FIELD_STATE_LOCATIONMAP = 2;
  final byte GAME_FIELD_STATE_INIT = 3;
  final byte GAME_FIELD_STATE_GAME = 4;
  final byte GAME_FIELD_STATE_LEVEL_COMPLETE = 5;
  final byte GAME_FIELD_STATE_LEVEL_STATISTIC = 6;
  byte m_CurrentState = 0;
  /**
   * draw paints nothing while false; initGameField sets it, while splash starts and
   * releaseGameField clear it.
   */
  boolean redraw = false;
  /**
   * Playable size 8 by 8; the arrays add one border cell on each side, giving 10 by 10 with
   * playable indices 1 to 8.
   */
  final int MAX_HORIZONTAL_ELEMENTS = 8;
  final int MAX_VERTICAL_ELEMENTS = 8;
  final int FIELD_VERTICAL_ELEMENTS = MAX_HORIZONTAL_ELEMENTS + 2;
  final int FIELD_HORIZONTAL_ELEMENTS = MAX_VERTICAL_ELEMENTS + 2;
  /**
   * Pixel position of the top-left playable cell; touch handling, the hint rectangle and
   * projectile targets all map cells with (index-1)*67 plus these offsets.
   */
  final int GAME_FIELD_OFFSET_X = 2;
  final int GAME_FIELD_OFFSET_Y = 212;
  /**
   * Frames of the chip selection animation; each lasts 40 ms in update, and frame f is cut from
   * column f % 12, row f / 12 of the chip sheet.
   */
  final byte GAME_FIELD_ELEMENT_FRAMES = 36;
  final short GAME_FIELD_ANIMATION_TIME = 5;
  // game field elements
  final byte ELEMENT_WARP = 0;
  /**
   * A hole left by a removed element; checkFallItems fills it from above or with a new element.
   */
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
  // artefact pieces
  byte m_FieldArtefactId = 0;
  /**
   * Row of the shards sheet for this level: the number of levels since the last -2 marker, so the
   * first level after a marker uses row 0. It also gives the letter of the stat image on the
   * level-complete screen.
   */
  byte m_FieldArtefactIdOffset = 0;
  /**
   * Artefact cells placed on the board and how many have been removed; the level ends when the two
   * are equal, and input is ignored from then on.
   */
  byte m_FieldArtefactParts = 0;
  byte m_FieldArtefactPartsCollect = 0;
  /**
   * Height of the HUD artefact fill in 16.16 fixed point, grown by update toward
   * collected*67/parts pixels.
   */
  int m_FieldArtefactPartsView = 0;
  /**
   * Type code of each cell indexed [row][column]; the element objects in m_bFieldElements mirror
   * it and must hold the same type once animations settle.
   */
  byte[][] m_bField = new byte[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
  /**
   * Per column, the row just above the first warp or border cell met after a filled cell while
   * initGameField scans down; update collects bonuses and garbage sitting there. Border columns
   * keep -1 and are skipped.
   */
  byte[] m_FeildBottoms = new byte[FIELD_HORIZONTAL_ELEMENTS];
  /**
   * Animated object per cell. initGameField fills every cell, border included, and later code only
   * replaces entries until releaseGameField clears them, so most loops read them without null
   * checks.
   */
  GameFieldElement[][] m_bFieldElements = new GameFieldElement[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
  /**
   * Cells marked for removal by checkMatch, the bomb, lighting and amulet shots and the bottom
   * collection; update starts each marked element's death and clears the mark once it is dead.
   */
  boolean[][] m_bMatchMap = new boolean[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
  /**
   * Group number per cell from calcMatch, -1 when the cell is in no group.
   */
  byte[][] m_bMatchPosMap = new byte[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
  /**
   * Garbage limit per board: 0 in cycle 0, otherwise 3 + 2 * (cycle - 1) capped at 12, so cycle 3
   * allows 7. trashOnField counts garbage created by refills since the board was built.
   */
  byte maxTrashOnField = 3;
  byte maxTrash;
  byte trashOnField;
  byte addTrash = 2; // extra trash per cycle
  byte absoluteMaxTrashOnField = 12; // 12 is max
  /**
   * Request to run checkMatch once nothing animates; set after a swap, after a board build and
   * whenever checkFallItems moves anything.
   */
  boolean m_matchmap_update = false;
  /**
   * x1, y1, x2, y2 of the selected cells; m_ElementIndex is the number of filled slots, so 2 means
   * one cell selected and 4 a pair.
   */
  byte[] m_MoveElement = new byte[4];
  byte m_ElementMoved = 0; // 0-no move, 1-start move, 2-moving, 3-move done
  /**
   * True while the pair is swapped back because the first swap made no match; update then ends the
   * move without a second undo.
   */
  boolean m_backMove = false;
  int m_ElementIndex = 0;
  /**
   * Recomputed every update: true while any element animates, a bomb, lighting or amulet run is
   * active, or a match was just found. Bonuses, moves and hints wait for it to be false.
   */
  boolean animation = false;
  boolean game_over = false;
  /**
   * Light sweep across the rows: one x per row in 16.16 fixed point, advanced by light_line_speed
   * per millisecond, about 0.71 pixels, and restarted after a pause of HINT_TIMEOUT.
   */
  boolean light_line = false;
  int[] light_line_coord = new int[FIELD_HORIZONTAL_ELEMENTS];
  int light_line_speed = 46836;
  int light_line_delay = 0;
  /**
   * Refill when no moves are left: DROP_REFILL lets every element fall off, then CREATE_REFILL
   * builds a new set once those animations end.
   */
  final byte NO_REFILL = 0;
  final byte DROP_REFILL = 1;
  final byte CREATE_REFILL = 2;
  byte refillstate = NO_REFILL;
  /**
   * Current selection animation frame and the milliseconds it is derived from; the time is a
   * short, so update restarts it when it wraps negative.
   */
  byte m_SelectAnimation = 0;
  short m_SelectedAnimationTime = 0;
  /**
   * Move hint trail: 20 points stored as x, y pairs that chase each other around m_SelectionRect
   * (left, top, right, bottom), with m_SelectionLen holding distance not yet spent.
   */
  boolean m_SelectionShow = false;
  boolean m_SelectionHide = false;
  short m_SelectionShowTime = 0;
  short m_SelectionShowIdleTime = 0;
  short[] m_SelectionCoordinates = new short[20 * 2];
  short[] m_SelectionRect = new short[2 * 2];
  short m_SelectionLen = 0;
  /**
   * Image slots: 1 bonus tiles, 2 artefact shards, 3 lighting energy, 4 cell backgrounds, 5 light
   * sweep, 6 and 7 HUD top and bottom, 9 HUD icons, 10 amulet bullet, 11 dying cell;
   * createGameField loads them and releaseGameField clears every slot.
   */
  Image[] m_GameFieldElemens = new Image[13];
  /**
   * Chip sheets; createGameField replaces this array with one image per sign, and drawing indexes
   * it with a chip's position in ELEMENTS.
   */
  Image m_GameFieldElemens2[] = new Image[5];
  /**
   * Per artefact piece on the level-complete screen: x and y in 16.16 fixed point, target x and y
   * in pixels, velocity and acceleration for x and y.
   */
  int[][] m_BuildArtefact = new int[5][8];
  final int buildRadius = 96;
  /**
   * Milliseconds spent on the level-complete screen; pieces only start to move once it passes
   * buildDelayMax.
   */
  int buildDelay = 0;
  int buildDelayMax = 1000;
  /**
   * Start positions of the pieces in 16.16 fixed point, one row per piece count 3, 4 and 5, as x,
   * y pairs; 23986176 is 366 pixels. update subtracts 2195456, which is 33.5 pixels, from each
   * value.
   */
  int[][] m_BuildPos =
  {
    {
      23986176, 31457280, 14548992, 36905856, 14548992, 26008704
    },
    {
      13245984, 27008544, 22143456, 27008544, 22143456, 35906016, 13245984, 35906016
    },
    {
      23986176, 31457280, 19638912, 37728768, 12604800, 35155296, 12604800, 27759264, 19638912, 25482432
    }
  };
  /**
   * Regular chip codes; a chip's index here selects its sheet in m_GameFieldElemens2.
   */
  final byte[] ELEMENTS =
  {
    ELEMENT_TYPE1,
    ELEMENT_TYPE2,
    ELEMENT_TYPE3,
    ELEMENT_TYPE4,
    ELEMENT_TYPE5
  };
  /**
   * Frames per row in a chip sheet.
   */
  final byte ELEMENT_ANIMATION_SIZE = 12;
  /**
   * Column order in the bonus sheet. The four state codes come first, so both a cell state and a
   * bonus code find their tile through getElementIndexFromArray.
   */
  final byte[] BONUSES =
  {
    ELEMENT_STATE_LOCK,
    ELEMENT_STATE_LOCK2,
    ELEMENT_STATE_FREEZE,
    ELEMENT_STATE_FREEZE2,
    ELEMENT_LIGHT,
    ELEMENT_BOMB,
    ELEMENT_SWAP,
    ELEMENT_TIME,
    ELEMENT_LIFE,
    ELEMENT_GARBAGE,
    ELEMENT_WALL
  };
  /**
   * Milliseconds between the start times of neighbouring falling elements in one column.
   */
  final byte GAME_FILED_ELEMENT_FALLING_DOWN_DELAY = 20;
  /**
   * True once the time-out hint is shown; the life is taken or the game ends only after that hint
   * closes.
   */
  boolean showLost = false;
  /**
   * Set by the first move or bonus; the level timer, the idle counter and the hint trail clock
   * only run after it.
   */
  boolean start_timer = false;
  /**
   * True once the full-charge sound has played, so further charging plays the normal charge sound
   * instead.
   */
  boolean amulet_sound = false;
  // hud related info
  byte gamePointsMultiplier = 1;
  /**
   * Score shared through the class; initGameField loads it from SimpleCanvas.g_points.
   */
  static int gamePoints = 0;
  /**
   * HUD counts; initGameField loads them from SimpleCanvas, collected bonuses raise them and the
   * level-complete state writes them back.
   */
  int gameLives = 3;
  int gameBomb = 0;
  /**
   * bomb, swap and lighting are true while that bonus is armed and waits for a target; arming one
   * through its use method disarms the others.
   */
  boolean bomb = false;
  int gameHourglass = 0;
  int num_of_Hourglass;
  int gameSwap = 0;
  boolean swap = false;
  int gameLighting = 0;
  boolean lighting = false;
  boolean lighting_init = false;
  /**
   * Queue of target cells packed as (row << 8) + column, shared by the lighting and amulet runs;
   * each shot removes one entry chosen at random.
   */
  Vector lighing_elements = new Vector();
  boolean poseidon = false;
  /**
   * Amulet charge; 65536 is full, which usePoseidon needs, and checkMatch caps it there.
   */
  int poseidonEnergy = 65536;
  boolean poseidon_init = false;
  /**
   * True while a lighting or amulet projectile flies toward energy_target, which is packed like
   * the queue entries.
   */
  boolean energy_shot = false;
  short energy_target = 0;
  /**
   * Garbage cells found while building the amulet queue; one of them is queued and the list is
   * cleared.
   */
  Vector garbage_elements = new Vector();
  /**
   * Set when the one-minute warning has been shown; useHourglass clears it so the warning can come
   * again.
   */
  boolean timeup = false;
  /**
   * Milliseconds: time left, level total including hourglass additions, and the level's base time.
   */
  int currentTime = 0;
  int totalTime = 0;
  int startTime = 0;
  /**
   * Possible swaps found by checkMatch, each packed as (x1 << 24) + (y1 << 16) + (x2 << 8) + y2
   * with the left or upper cell first; currentAvailableMove is the next one shown as a hint.
   */
  byte currentAvailableMove = 0;
  Vector available_moves = new Vector();
  /**
   * Floating score popups: value, packed position and remaining milliseconds, kept in step by
   * index.
   */
  Vector points = new Vector();
  Vector points_coords = new Vector(); // x << 16 | y
  Vector points_time = new Vector();
  final short POINTS_LIFE_TIME = 2000;
  byte m_SelectionLevel = 1; // 0-hud, 1-game field, 2-bottom bar
  /**
   * HUD slot under the key cursor: 0 lighting, 1 hourglass, 2 amulet, 3 bomb, 4 swap, matching the
   * first five m_BonusOffset entries.
   */
  byte m_BonusSelected = 2;
  /**
   * Cursor cell, starting at column and row 5.
   */
  byte m_GameFieldSelectionX = MAX_VERTICAL_ELEMENTS / 2 + 1;
  byte m_GameFieldSelectionY = MAX_HORIZONTAL_ELEMENTS / 2 + 1;
  /**
   * Cursor target and current position in 16.16 fixed point at the cell centre; for column 5 that
   * is (4*67 + 2 + 34) << 16, pixel 304.
   */
  int m_GameFieldSelectionTargetXCalc = ( (m_GameFieldSelectionX - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X + 34) << 16;
  int m_GameFieldSelectionTargetYCalc = ( (m_GameFieldSelectionY - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y + 34) << 16;
  int m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;
  int m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;
  boolean initMoveCursor = false;
  /**
   * True while the cursor glides to its target; fire and several keys are ignored until it
   * arrives.
   */
  boolean MoveCursor = false;
  /**
   * Projectile velocity and per-millisecond acceleration in 16.16 fixed point, its position in
   * fixed point and in pixels, and the top-left pixel of the target cell.
   */
  int m_EnergyVx;
  int m_EnergyVy;
  int m_EnergyGravityVx;
  int m_EnergyGravityVy;
  int m_EnergyScreenXCalc;
  int m_EnergyScreenYCalc;
  int m_EnergyScreenX;
  int m_EnergyScreenY;
  int m_EnergyScreenGroundX;
  int m_EnergyScreenGroundY;
  /**
   * Animation step 1 to 7, advanced every 100 ms while the amulet is full and 0 otherwise.
   */
  byte m_amuletoffset;
  short m_amulettime;
  /**
   * True while a lighting run is in progress; touches are ignored during it.
   */
  boolean using_lighting;
  /**
   * Temporary for exchanging the two element references after a swap.
   */
  GameFieldElement m_SwapElement;
  /**
   * Visited flags for one flood fill in calcMatch; cleared before each start cell.
   */
  boolean[][] calculatedMatches = new boolean[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];

  public GameField()
  {
  }

  /**
   * Given a cell (col, row) that would complete a line if it held type, records a swap of it with
   * each free neighbour of that type. The exclude test compares one axis only, which is enough
   * because the target always sits in line with the pair: it drops exactly the neighbour on the
   * pair's side. Example: pair at (3,4),(3,5), target (3,6) with exclude (3,5) skips the upper
   * neighbour and checks left, right and below.
   */
  void addAvailableMove(byte type, byte excludeCol, byte excludeRow, byte col, byte row)
  {
    // The target itself must be a movable cell: a chip, bonus or artefact with no positive state,
    // and neither garbage nor wall; codes below 2 (warp, empty, border) fail the first test.
    if (m_bField[row][col] >= ELEMENT_ARTEFACT && (m_bFieldElements[row][col].m_state <= 0 && (m_bField[row][col] != ELEMENT_GARBAGE && m_bField[row][col] != ELEMENT_WALL)))
    {
      // Border neighbours hold -1 and never equal a chip type, so only the lower bound needs
      // checking here.
      if (col > 0 && col - 1 != excludeCol)
      {
        if (m_bField[row][col - 1] == type && m_bFieldElements[row][col - 1].m_state == 0 && (m_bField[row][col - 1] != ELEMENT_GARBAGE && m_bField[row][col - 1] != ELEMENT_WALL))
        {
          // The list is a Vector of Integer, so contains compares values and the same swap found
          // from two patterns is stored once.
          if (!available_moves.contains(new Integer( (col - 1 << 24) + (row << 16) + (col << 8) + row)))
          {
            available_moves.addElement(new Integer( (col - 1 << 24) + (row << 16) + (col << 8) + row));
          }
        }
      }
      // col never exceeds 8 here, so col + 1 reaches at most the right border, whose -1 never
      // matches.
      if (col < MAX_HORIZONTAL_ELEMENTS && col + 1 != excludeCol)
      {
        if (m_bField[row][col + 1] == type && m_bFieldElements[row][col + 1].m_state == 0 && (m_bField[row][col + 1] != ELEMENT_GARBAGE && m_bField[row][col + 1] != ELEMENT_WALL))
        {
          if (!available_moves.contains(new Integer( (col << 24) + (row << 16) + (col + 1 << 8) + row)))
          {
            available_moves.addElement(new Integer( (col << 24) + (row << 16) + (col + 1 << 8) + row));
          }
        }
      }
      // Vertical neighbours use the same packing with the upper cell first, e.g. (3,3)-(3,4)
      // becomes (3 << 24) + (3 << 16) + (3 << 8) + 4.
      if (row > 0 && row - 1 != excludeRow)
      {
        if (m_bField[row - 1][col] == type && m_bFieldElements[row - 1][col].m_state == 0 && (m_bField[row - 1][col] != ELEMENT_GARBAGE && m_bField[row - 1][col] != ELEMENT_WALL))
        {
          if (!available_moves.contains(new Integer( (col << 24) + (row - 1 << 16) + (col << 8) + row)))
          {
            available_moves.addElement(new Integer( (col << 24) + (row - 1 << 16) + (col << 8) + row));
          }
        }
      }
      if (row < MAX_VERTICAL_ELEMENTS && row + 1 != excludeRow)
      {
        if (m_bField[row + 1][col] == type && m_bFieldElements[row + 1][col].m_state == 0 && (m_bField[row + 1][col] != ELEMENT_GARBAGE && m_bField[row + 1][col] != ELEMENT_WALL))
        {
          if (!available_moves.contains(new Integer( (col << 24) + (row << 16) + (col << 8) + (row + 1))))
          {
            available_moves.addElement(new Integer( (col << 24) + (row << 16) + (col << 8) + (row + 1)));
          }
        }
      }
    }
  }

  /**
   * Splits the cells marked in m_bMatchMap into connected groups of one type and counts each
   * group, so that groups of more than three cells fly to the amulet instead of just vanishing.
   */
  void calcMatch()
  {
    // Fresh counter list per call; the slot index is the group number written into m_bMatchPosMap.
    matchCalcPos = new Vector();
    // Group labels start empty so groups from an earlier call cannot leak in.
    for (int i = 0; i < FIELD_VERTICAL_ELEMENTS; i++)
    {
      for (int j = 0; j < FIELD_HORIZONTAL_ELEMENTS; j++)
      {
        m_bMatchPosMap[i][j] = -1;
      }
    }
    for (int i = 0; i < FIELD_VERTICAL_ELEMENTS; i++)
    {
      for (int j = 0; j < FIELD_HORIZONTAL_ELEMENTS; j++)
      {
        // Visited flags are cleared for every start cell; cells already labelled keep their label,
        // so a second visit does not count them twice.
        for (int k = 0; k < FIELD_VERTICAL_ELEMENTS; k++)
        {
          for (int m = 0; m < FIELD_HORIZONTAL_ELEMENTS; m++)
          {
            calculatedMatches[k][m] = false;
          }
        }
        // Every cell starts a fill with its own type; unmarked cells fail the first test at once
        // and do nothing.
        calcMatch(i, j, -1, -1, -1, m_bFieldElements[i][j].m_type);
      }
    }
    for (int i = 0; i < FIELD_VERTICAL_ELEMENTS; i++)
    {
      for (int j = 0; j < FIELD_HORIZONTAL_ELEMENTS; j++)
      {
        // Example: a row of four matched chips forms one group of size 4, so all four get
        // gotoPoseidon; a plain line of three does not.
        if (m_bMatchPosMap[i][j] >= 0)
        {
          // groups bigger than 3 fly to the amulet
          if (((Integer) matchCalcPos.elementAt( (int) m_bMatchPosMap[i][j])).intValue() > 3 && m_bFieldElements[i][j].m_state == 0)
          {
            m_bFieldElements[i][j].gotoPoseidon = true;
          }
        }
      }
    }
    // Released so only the per-cell labels in m_bMatchPosMap remain.
    matchCalcPos = null;
  }

  /**
   * Recursive flood fill: a marked, unvisited cell of the same type joins the group passed in, or
   * opens a new one when group is -1, then visits its four neighbours. Recursion depth is at most
   * the 64 playable cells.
   */
  void calcMatch(int row, int col, int parentRow, int parentCol, int group, int type)
  {
    // Visited cells return at once, which stops the fill from looping between neighbours.
    if (type == m_bFieldElements[row][col].m_type && m_bMatchMap[row][col] && !calculatedMatches[row][col])
    {
      calculatedMatches[row][col] = true;
      // A new cell raises its group's count by one; an already labelled cell passes its own label
      // on instead.
      if (m_bMatchPosMap[row][col] < 0)
      {
        if (group < 0)
        {
          matchCalcPos.addElement(new Integer(0));
          group = matchCalcPos.size() - 1;
        }
        m_bMatchPosMap[row][col] = (byte) group;
        matchCalcPos.setElementAt(new Integer(((Integer) matchCalcPos.elementAt(group)).intValue() + 1), group);
      }
      else
      {
        group = m_bMatchPosMap[row][col];
      }
      if (group >= 0)
      {
        // Bounds checks keep the fill inside the 10 by 10 arrays; the border cells are never
        // marked, so the fill stops there in practice.
        if (row - 1 < m_bMatchPosMap.length && col < m_bMatchPosMap[row].length && row - 1 >= 0 && col >= 0)
        {
          calcMatch(row - 1, col, row, col, group, type);
        }
        if (row < m_bMatchPosMap.length && col - 1 < m_bMatchPosMap[row].length && row >= 0 && col - 1 >= 0)
        {
          calcMatch(row, col - 1, row, col, group, type);
        }
        if (row + 1 < m_bMatchPosMap.length && col < m_bMatchPosMap[row].length && row + 1 >= 0 && col >= 0)
        {
          calcMatch(row + 1, col, row, col, group, type);
        }
        if (row < m_bMatchPosMap.length && col + 1 < m_bMatchPosMap[row].length && row >= 0 && col + 1 >= 0)
        {
          calcMatch(row, col + 1, row, col, group, type);
        }
      }
    }
  }

  /**
   * Closes the holes in every playable column by moving elements down and creating new ones above,
   * and returns true when anything moved or was created, which update stores as a request for
   * checkMatch. Only the element grid is changed for moved elements; m_bField is written for holes
   * that get a new empty element.
   */
  boolean checkFallItems()
  {
    boolean ret = false;
    // Each column keeps a bottom-up queue of hole rows: elements holds their rows in order and
    // lowest is the next hole to fill.
    for (int x = 1; x < FIELD_HORIZONTAL_ELEMENTS - 1; x++) // skip borders
    {
      // Eight slots are enough because a column has eight playable rows.
      byte[] elements = new byte[MAX_VERTICAL_ELEMENTS];
      byte element_count = 0;
      int lowest = 0;
      short time_offset = 0;
      // Scans from the bottom border upward; y = 9 is the border, which is neither empty nor above
      // empty, so it changes nothing.
      for (int y = FIELD_VERTICAL_ELEMENTS - 1; y > 0; y--) // skip borders
      {
        // A hole joins the queue.
        if (m_bField[y][x] == ELEMENT_EMPTY)
        {
          elements[element_count] = (byte) (y);
          element_count++;
        }
        // Any non-empty cell (chip, bonus, artefact, garbage or wall) above an open hole is a
        // candidate to fall.
        if (m_bField[y][x] > ELEMENT_EMPTY)
        {
          if (element_count - lowest > 0) // calc falling elements
          {
            // A frozen element does not fall and nothing falls past it: the holes below it get
            // fresh empty elements and the queue starts over above it.
            if (m_bFieldElements[y][x].m_state >= ELEMENT_STATE_FREEZE)
            {
              // frozen element blocks the fall: the holes below it stay empty
              for (; lowest < element_count; lowest++)
              {
                byte row = elements[lowest];
                m_bFieldElements[row][x] = null;
                m_bFieldElements[row][x] = new GameFieldElement();
                m_bField[row][x] = ELEMENT_EMPTY;
                m_bFieldElements[row][x].setElement(m_bField[row][x], x, row, (byte) 0);
              }
              lowest = 0;
              element_count = 0;
            }
            else
            {
              // The element moves to the lowest open hole and its own row joins the queue, so the
              // next element above can fall into it.
              byte row = elements[lowest];
              int colum = m_bFieldElements[y][x].m_fieldX;
              m_bFieldElements[row][colum] = null;
              // The old slot briefly still refers to the same object; it is always in the queue
              // now and is overwritten by a later fall or by a new element.
              m_bFieldElements[row][colum] = m_bFieldElements[y][x]; // copy fallen element to new lowest position
              // Fall distance is the hole row minus the element's current row, e.g. from row 3 to
              // row 6 is 3 rows.
              m_bFieldElements[row][colum].fall(elements[lowest] - m_bFieldElements[y][x].m_fieldY);
              m_bFieldElements[row][colum].m_fallingDelay = time_offset;
              elements[element_count] = (byte) (y);
              element_count++;
              ret = true; // move done
              // Each further element in the column starts 20 ms later than the one below it.
              time_offset += GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;
              lowest++;
            }
          }
        }
      }
      // Holes left at the top of the column are filled with new elements placed above the field.
      if (element_count - lowest > 0)
      {
        // create new elements for the remaining holes and let them fall in
        int empty_elements = element_count - lowest;
        // New elements start after the moved ones: the offset first jumps past all of them and
        // then falls by 20 per element, so the lowest new element starts last. Example: after two
        // moved elements the offset is 40; with 3 holes left the new ones start at 100, 80 and 60
        // ms.
        time_offset += GAME_FILED_ELEMENT_FALLING_DOWN_DELAY * (empty_elements);
        int new_element = 0;
        for (; lowest < element_count; lowest++)
        {
          byte row = elements[lowest];
          m_bFieldElements[row][x] = null;
          m_bFieldElements[row][x] = new GameFieldElement();
          // Garbage appears with a 1 in 50 roll while the board is below its garbage limit, which
          // is 0 in cycle 0.
          if (maxTrash > trashOnField && SimpleCanvas.rnd(50) == 0)
          {
            // Start row is the hole row minus the number of new elements, so all new elements
            // begin above the field and fall the same distance into place.
            m_bFieldElements[row][x].setElement(ELEMENT_GARBAGE, x, row - empty_elements, (byte) 0);
            trashOnField++;
          }
          else
          {
            m_bFieldElements[row][x].setElement( (byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1), x, row - empty_elements, (byte) 0);
          }
          m_bFieldElements[row][x].fall(empty_elements);
          m_bFieldElements[row][x].m_fallingDelay = time_offset;
          time_offset -= GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;

          new_element++;

          ret = true; // move done
        }
      }

    }
    // True means update sets m_matchmap_update, so checkMatch runs once the falls end.
    return ret;
  }

  /**
   * Scans the playable cells for vertical and horizontal lines of three or more equal chips, marks
   * them in m_bMatchMap, fills available_moves with swaps that would make a line and, when
   * addpoints is true and a line exists, adds score, amulet energy and sound. Returns whether any
   * line was found; update uses it as its animation flag.
   */
  boolean checkMatch(boolean addpoints)
  {
    currentAvailableMove = 0;
    // The move list is rebuilt from scratch on every scan, so it always describes the current
    // board.
    available_moves.removeAllElements();
    int x = 0;
    int y = 0;
    // Only playable cells are cleared; border marks are never set because border cells hold -1.
    for (y = 1; y < FIELD_VERTICAL_ELEMENTS - 1; y++) // skip borders
    {
      for (x = 1; x < FIELD_HORIZONTAL_ELEMENTS - 1; x++) // skip borders
      {
        m_bMatchMap[y][x] = false;
      }
    }
    // match[L] counts finished runs of length L; index 2 collects every chip that ended no run and
    // is never scored. Nine slots cover runs up to 8.
    byte[] match = new byte[MAX_HORIZONTAL_ELEMENTS + 1];
    // vertical run length per column
    byte[] line = new byte[MAX_HORIZONTAL_ELEMENTS];
    boolean ret = false;
    byte prev_count = 0;

    for (y = 1; y < FIELD_VERTICAL_ELEMENTS - 1; y++)
    {
      int row_count = 0;
      for (x = 1; x < FIELD_HORIZONTAL_ELEMENTS - 1; x++)
      {
        // Only regular chips take part in lines; bonuses, artefact, garbage and walls never match.
        byte type = m_bField[y][x];
        if (type >= ELEMENT_TYPE1)
        {
          // column match
          if (m_bField[y - 1][x] == type && m_bField[y + 1][x] == type)
          {
            // A chip with the same type directly above and below is the middle of a vertical run,
            // so all three cells are marked.
            m_bMatchMap[y][x] = true;
            m_bMatchMap[y - 1][x] = true;
            m_bMatchMap[y + 1][x] = true;
            // line counts middle cells of the column's current run; a run of length L has L - 2
            // middles.
            line[x - 1]++;
            prev_count = line[x - 1];
            ret = true;
          }
          else
          {
            // add movement options
            if (y < FIELD_VERTICAL_ELEMENTS - 2 && m_bField[y - 1][x] == type)
            {
              // Two equal chips stacked (above and this one): the cell below the pair could
              // complete a line.
              addAvailableMove(type, (byte) x, (byte) y, (byte) x, (byte) (y + 1));
            }
            if (y > 0 && m_bField[y + 1][x] == type)
            {
              addAvailableMove(type, (byte) x, (byte) y, (byte) x, (byte) (y - 1));
            }
            // same type above and below: a neighbour can be swapped into the middle
            if (y > 0 && y < FIELD_VERTICAL_ELEMENTS - 2 && m_bField[y - 1][x] == m_bField[y + 1][x] && m_bField[y + 1][x] >= ELEMENT_TYPE1
                && m_bFieldElements[y][x].m_state == 0)
            {
              // Above and below are equal to each other but not to this chip: swapping a side
              // neighbour of that type into this cell would complete a vertical line.
              byte other = m_bField[y + 1][x];
              if (x > 0 && m_bField[y][x - 1] == other && m_bFieldElements[y][x - 1].m_state == 0
                  && !available_moves.contains(new Integer( (x - 1 << 24) + (y << 16) + (x << 8) + y)))
              {
                available_moves.addElement(new Integer( (x - 1 << 24) + (y << 16) + (x << 8) + y));
              }
              if (x < MAX_HORIZONTAL_ELEMENTS && m_bField[y][x + 1] == other && m_bFieldElements[y][x + 1].m_state == 0
                  && !available_moves.contains(new Integer( (x << 24) + (y << 16) + (x + 1 << 8) + y)))
              {
                available_moves.addElement(new Integer( (x << 24) + (y << 16) + (x + 1 << 8) + y));
              }
            }
            // The run ended at this cell, which is its bottom end, so a popup is placed at the
            // run's vertical middle and its left column edge.
            if (line[x - 1] > 0)
            {
              // Example: rows 3 to 5 in one column end at y = 5, giving 5*67 + 212 - 3*67/2 = 447,
              // the middle of the run's pixels 346 to 547.
              int coordY = y * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - (line[x - 1] + 2) * GAME_FIELD_CELL_H / 2;
              // Popup value L * (5L - 10): 15 for 3, 40 for 4, 75 for 5; the same formula scores
              // the run below.
              points.addElement(new Integer( (line[x - 1] + 2) * ( (line[x - 1] + 2) * 5 - 10)));
              // Packed as x << 16 plus y, the layout draw and points_coords use.
              points_coords.addElement(new Integer(coordY + (x * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X - GAME_FIELD_CELL_W << 16)));
              points_time.addElement(new Integer(POINTS_LIFE_TIME));
            }
            // Recorded for every chip that is not a middle; a non-run chip adds to match[2], which
            // is ignored.
            match[line[x - 1] + 2]++;
            line[x - 1] = 0;
          }

          // row match
          if (m_bField[y][x - 1] == type && m_bField[y][x + 1] == type)
          {
            // Horizontal middle; row_count counts middles in the current row run and is reset at
            // the start of every row.
            m_bMatchMap[y][x] = true;
            m_bMatchMap[y][x - 1] = true;
            m_bMatchMap[y][x + 1] = true;
            ret = true;
            row_count++;
          }
          else
          {
            // add movement options
            if (x < FIELD_HORIZONTAL_ELEMENTS - 2 && m_bField[y][x - 1] == type)
            {
              // Two equal chips side by side (left and this one): the cell to the right could
              // complete a line.
              addAvailableMove(type, (byte) x, (byte) y, (byte) (x + 1), (byte) y);
            }
            if (x > 0 && m_bField[y][x + 1] == type)
            {
              addAvailableMove(type, (byte) x, (byte) y, (byte) (x - 1), (byte) y);
            }
            // same type left and right: a neighbour can be swapped into the middle
            if (x > 0 && x < FIELD_HORIZONTAL_ELEMENTS - 2 && m_bField[y][x - 1] == m_bField[y][x + 1] && m_bField[y][x + 1] >= ELEMENT_TYPE1
                && m_bFieldElements[y][x].m_state == 0)
            {
              // Left and right are equal to each other but not to this chip: an upper or lower
              // neighbour of that type could be swapped in.
              byte other = m_bField[y][x + 1];
              if (y > 0 && m_bField[y - 1][x] == other && m_bFieldElements[y - 1][x].m_state == 0
                  && !available_moves.contains(new Integer( (x << 24) + (y - 1 << 16) + (x << 8) + y)))
              {
                available_moves.addElement(new Integer( (x << 24) + (y - 1 << 16) + (x << 8) + y));
              }
              if (y < MAX_VERTICAL_ELEMENTS && m_bField[y + 1][x] == other && m_bFieldElements[y + 1][x].m_state == 0
                  && !available_moves.contains(new Integer( (x << 24) + (y << 16) + (x << 8) + (y + 1))))
              {
                available_moves.addElement(new Integer( (x << 24) + (y << 16) + (x << 8) + (y + 1)));
              }
            }
            if (row_count > 0)
            {
              // The run ends at this cell, its right end, so the popup sits at the run's
              // horizontal middle and the row's vertical centre, y*67 + 212 - 33.
              int coordX = x * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X - (row_count + 2) * GAME_FIELD_CELL_W / 2;
              points.addElement(new Integer( (row_count + 2) * ( (row_count + 2) * 5 - 10)));
              points_coords.addElement(new Integer(y * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - 33 + (coordX << 16)));
              points_time.addElement(new Integer(POINTS_LIFE_TIME));
            }
            match[row_count + 2]++;
            row_count = 0;
          }
        }
      }
    }
    // Scoring only when lines exist and the caller asks for it; removeMatch scans with addpoints
    // false to find lines without scoring them.
    if (ret && addpoints)
    {
      // Group sizes must be known before the elements die, so groups over three get gotoPoseidon
      // now.
      calcMatch();
      boolean sunEnergyCharge = false;
      for (int c = 3; c < 8; c++)
      {
        // Example: two runs of 3 give (15 - 10) * 3 * 2 = 30 points; one run of 4 gives 40.
        int result = (c * 5 - 10) * c * match[c];
        System.out.println(c);
        gamePoints += result;
        gamePointsMultiplier += match[c];
        System.out.println(result);
        // sun energy
        if (result > 15)
        {
          // A single run of 3 scores exactly 15 and adds no energy; two runs of 3, or any longer
          // run, charge the amulet.
          switch (c)
          {
            // Runs of 3 and 4 share levelSun4, runs of 6 and 7 use levelSun6.
            case 3:
            case 4:
              poseidonEnergy += (levelSun4[SimpleCanvas.g_location]) * match[c];
              sunEnergyCharge = true;
              break;
            case 5:
              poseidonEnergy += (levelSun5[SimpleCanvas.g_location]) * match[c];
              sunEnergyCharge = true;
              break;
            default:
              poseidonEnergy += (levelSun6[SimpleCanvas.g_location]) * match[c];
              sunEnergyCharge = true;
              break;
          }
        }
      }
      if (sunEnergyCharge)
      {
        poseidonChargeTime = 10;
      }
      // Charging plays the charge sound unless this charge is the one that first fills the amulet,
      // which plays the full sound once through amulet_sound; a match that adds no energy plays
      // the plain match sound.
      if ( (sunEnergyCharge && poseidonEnergy < 65536) || (sunEnergyCharge && poseidonEnergy >= 65536 && amulet_sound))
      {
        SimpleCanvas.playSfx(7); // amulet charging
      }
      else
      if (sunEnergyCharge && poseidonEnergy >= 65536 && amulet_sound == false)
      {
        SimpleCanvas.playSfx(0); // amulet fully charged
        amulet_sound = true;
      }
      else
      {
        SimpleCanvas.playSfx(5);
      }
    }
    else
    {
      // The scan added popups for lines it found; a scan without scoring removes them so none
      // appear.
      if (addpoints == false)
      {
        points.removeAllElements();
        points_coords.removeAllElements();
        points_time.removeAllElements();
      }
      gamePointsMultiplier = 1;
    }
    // The cap comes after the sound choice, which needs to see whether this match reached full
    // charge.
    if (poseidonEnergy > 65536)
    {
      poseidonEnergy = 65536;
    }
    // The request is served; update sets it again after the next swap or fall.
    m_matchmap_update = false;
    return ret;
  }

  /**
   * Loads every image and the level tables once per session, restores the hint flags, builds the
   * first board with initGameField and seeds the light sweep. Any exception is reported and
   * appended to error, leaving the fields that were already loaded in place.
   */
  void createGameField()
  {
    try
    {
      // Fly targets for elements heading to the amulet and to the artefact icon: the icon centre
      // minus half a cell, since elements are drawn by their top-left corner.
      GameFieldElement.poseidonXY[0] = m_BonusOffset[2][0] - GAME_FIELD_CELL_W / 2;
      GameFieldElement.poseidonXY[1] = m_BonusOffset[2][1] - GAME_FIELD_CELL_H / 2;
      GameFieldElement.artefactXY[0] = m_BonusOffset[6][0] - GAME_FIELD_CELL_W / 2;
      GameFieldElement.artefactXY[1] = m_BonusOffset[6][1] - GAME_FIELD_CELL_H / 2;
      showEndScreen = false;
      error = "1";
      // Read before it is cleared: coming back to a location that is not new makes initGameField
      // restore the saved board.
      creategamefield = !SimpleCanvas.newLocation;
      SimpleCanvas.newLocation = false;

      error = "2";
      // game elements
      GameFieldElement.setGameField(GAME_FIELD_OFFSET_X, GAME_FIELD_OFFSET_Y, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
      SimpleCanvas.loadingUpdate();
      error = "3";
      error = "4";
      // Each load is followed by loadingUpdate so the loading screen advances step by step.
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
      String[] s =
        {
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
      // The chip array is replaced with one image per sign; draw reaches them only through indices
      // from ELEMENTS.
      m_GameFieldElemens2 = new Image[s.length];
      for (int i = 0; i < m_GameFieldElemens2.length; i++)
      {
        m_GameFieldElemens2[i] = Image.createImage(s[i]);
        SimpleCanvas.loadingUpdate();
        error = "" + (i + 8);
      }
      SimpleCanvas.loadingUpdate();
      mImageHighlight = new Image[4];
      for (int i = 0; i < mImageHighlight.length; i++)
      {
        mImageHighlight[i] = Image.createImage("/hud_highlight" + (i + 1) + ".png");
      }
      mImagePause = new Image[1];
      for (int i = 0; i < mImagePause.length; i++)
      {
        mImagePause[i] = Image.createImage("/hud_pause" + (i + 1) + ".png");
      }
      m_GameFieldElemens[4] = Image.createImage("/chips_back.png");
      SimpleCanvas.loadingUpdate();
      m_GameFieldElemens[5] = Image.createImage("/chips_light.png");
      SimpleCanvas.loadingUpdate();
      // hud
      m_GameFieldElemens[6] = Image.createImage("/HUD_top.png");
      SimpleCanvas.loadingUpdate();
      m_GameFieldElemens[7] = Image.createImage("/HUD_bottom.png");
      SimpleCanvas.loadingUpdate();
      m_GameFieldElemens[9] = Image.createImage("/hud_bonus.png");
      SimpleCanvas.loadingUpdate();
      // hud_bonus.png is cut into five cells a fifth of its width.
      hud_icons_w = (short) (m_GameFieldElemens[9].getWidth() / 5);
      // hud_bonus.png holds five icons side by side; draw cuts them at multiples of hud_icons_w.
      hud_icons_h = (short) (m_GameFieldElemens[9].getHeight());
      m_ScoreFont = Image.createImage("/score_font.png");
      // Thirteen glyphs side by side in score_font.png.
      ScoreFontW = (short) (m_ScoreFont.getWidth() / 13);
      ScoreFontH = (short) (m_ScoreFont.getHeight());
      SimpleCanvas.loadingUpdate();
      // amulet overlays
      String[] s2 =
        {
        "/zodiacwheel_logo_overlay.png",
        "/zodiacwheel_overlay1.png",
        "/zodiacwheel_overlay2.png",
        "/zodiacwheel_overlay3.png",
        "/zodiacwheel_overlay4.png",
        "/zodiacwheel_overlay5.png",
        "/zodiacwheel_overlay6.png"
      };
      // Slot 0 is the logo overlay, slots 1 to 6 are the charge steps drawn in order.
      m_Amulet = new Image[s2.length];
      for (int i = 0; i < s2.length; i++)
      {
        m_Amulet[i] = Image.createImage(s2[i]);
      }
      poseidonChargeTime = -1;
      SimpleCanvas.loadingUpdate();
      SimpleCanvas.loadingUpdate();
      // Level file layout, big-endian: level count, ispy count, then per level an artefact id
      // byte, 64 cell bytes, a short time in seconds, three int energy values, a background id
      // byte and three int colours.
      DataInputStream str = new DataInputStream(ResourceManager.getStream("/levels.bin"));
      levels = str.readByte();
      levels_ispy = str.readByte();
      levelArtefactId = new byte[levels];
      levelData = new byte[levels][MAX_HORIZONTAL_ELEMENTS * MAX_VERTICAL_ELEMENTS];
      levelTime = new short[levels];
      levelSun4 = new int[levels];
      levelSun5 = new int[levels];
      levelSun6 = new int[levels];
      levelBackgroundId = new byte[levels];
      levelBackgroundColor = new int[levels];
      levelCustomColor1 = new int[levels];
      levelCustomColor2 = new int[levels];
      SimpleCanvas.loadingUpdate();
      for (int n = 0; n < levels; n++)
      {
        levelArtefactId[n] = str.readByte();
        str.read(levelData[n]);
        levelTime[n] = str.readShort();
        levelSun4[n] = str.readInt();
        levelSun5[n] = str.readInt();
        levelSun6[n] = str.readInt();
        levelBackgroundId[n] = str.readByte();
        levelBackgroundColor[n] = str.readInt();
        levelCustomColor1[n] = str.readInt();
        levelCustomColor2[n] = str.readInt();
      }
      SimpleCanvas.loadingUpdate();

      // per-level images are loaded later
      m_GameFieldElemens[2] = null;
      Artefact_Level_Complete = null;
      LevelBackground = null;
      SimpleCanvas.loadingUpdate();

      // Hint flags must be loaded before initGameField, which writes them back into
      // SimpleCanvas.g_hints.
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

      initGameField();
      SimpleCanvas.loadingUpdate();
      // generate some light effect on the field
      for (int i = 1; i < FIELD_HORIZONTAL_ELEMENTS - 1; i++)
      {
        // Row i starts i cells left of the field plus a random shift around zero, so the rows
        // cross the board one after another.
        light_line_coord[i] = (-( (i * GameField.GAME_FIELD_CELL_W) << 16)) + ( (SimpleCanvas.rnd(GAME_FIELD_CELL_W) - (GAME_FIELD_CELL_W / 2) << 16));
      }
      str.close();
      // Fixed size: 47 artefact records of 13 bytes.
      DataInputStream str2 = new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));
      artefactData = new byte[47][13];
      for (int i = 0; i < 47; i++)
      {
        for (int n = 0; n < 13; n++)
        {
          artefactData[i][n] = str2.readByte();
        }
      }
      str2.close();
      // After a successful load the session is no longer a new game, and the next board built is
      // not treated as a restore.
      SimpleCanvas.g_newGame = (false);
      creategamefield = false;
      update_data = true;
    }
    catch(Exception e)
    {
      ErrorReporter.report(e);
      error += e.toString();
    }
  }

  /**
   * Paints the game state or the level-complete screen, using the images, grids and timers that
   * update and the input methods keep current; nothing is drawn while redraw is false.
   */
  void draw(final Graphics g)
  {
    // scale the hud positions to the screen resolution
    if (resize == false)
    {
      // Positions in m_BonusOffset are given for a 360-wide layout; x becomes x*540/360.
      for (int i = 0; i < m_BonusOffset.length; i++)
      {
        m_BonusOffset[i][0] = (short) (m_BonusOffset[i][0] * 540 / 360);
        if ( (m_BonusOffsetAnchor[i] & Graphics.BOTTOM) != 0)
        {
          // keep the distance to the bottom edge
          m_BonusOffset[i][1] = (short) (m_BonusOffset[i][1] * 540 / 360);
          // A BOTTOM entry is measured from the bottom of a 960-pixel-high scaled bar. Example:
          // the lighting icon (100, 574) becomes (150, AppHeight - 960 + 861), i.e. 99 pixels
          // above the screen bottom.
          int bar_height = 640 * 540 / 360;
          m_BonusOffset[i][1] = (short) (SimpleCanvas.AppHeight - bar_height + m_BonusOffset[i][1]);
        }
        else
        if ( (m_BonusOffsetAnchor[i] & Graphics.TOP) != 0)
        {
          // TOP entries scale with the width factor, keeping their distance from the top edge.
          m_BonusOffset[i][1] = (short) (m_BonusOffset[i][1] * 540 / 360);
        }
        else
        {
          // Entries with neither bit scale with the real screen height; none of the entries above
          // fall in this case.
          m_BonusOffset[i][1] = (short) (m_BonusOffset[i][1] * SimpleCanvas.AppHeight / 640);
        }
      }
      resize = true;
    }
    if (redraw)
    {
      if (m_CurrentState == GAME_FIELD_STATE_GAME)
      {
        g.setColor(0);
        g.drawImage(LevelBackground, 0, 0, 0);
        // Clip to the 8 by 8 field, 536 pixels square, so elements falling in from above are
        // hidden until they enter it.
        g.setClip(GAME_FIELD_OFFSET_X, GAME_FIELD_OFFSET_Y, GAME_FIELD_CELL_W * 8, GAME_FIELD_CELL_H * 8);

        // draw game field
        int halfStep = 0;
        // While a light sweep runs, each cell is drawn completely in one pass so the sweep can be
        // laid over its chip.
        if (light_line == true)
        {
          for (int i = MAX_HORIZONTAL_ELEMENTS; i > 0; i--)
          {
            for (int j = 1; j < FIELD_HORIZONTAL_ELEMENTS - 1; j++)
            {
              // halfStep flips for every cell and once more after each row; eight flips per row
              // cancel out, so the extra flip gives a checkerboard of two background tiles.
              halfStep = (halfStep == 0) ? 1 : 0;
              int img_x = m_bFieldElements[i][j].m_ScreenX;
              int img_y = m_bFieldElements[i][j].m_ScreenY;
              byte chips_id = m_bFieldElements[i][j].m_type;
              byte state = m_bFieldElements[i][j].m_state;
              if (chips_id >= ELEMENT_TYPE1)
              {
                // Chip's index in ELEMENTS picks its sheet.
                int element_id = getElementIndexFromArray(ELEMENTS, chips_id);
                // selected elements
                if ( (i == m_MoveElement[1] &&
                      m_MoveElement[0] == j) ||
                    (i ==
                     m_MoveElement[3] &&
                     m_MoveElement[2] ==
                     j))
                {
                  // Only the first selected cell with one cell chosen, or a moving element,
                  // animates; other selected cells show frame 0.
                  byte selectAnimation = 0;
                  if (m_ElementIndex == 2)
                  {
                    selectAnimation = m_SelectAnimation;
                  }
                  if (m_bFieldElements[i][j].m_move)
                  {
                    selectAnimation = m_SelectAnimation;
                  }
                  // Frame number to sheet cell, e.g. frame 27 is column 3, row 2.
                  byte removex = (byte) (selectAnimation % ELEMENT_ANIMATION_SIZE);
                  byte removey = (byte) (selectAnimation / ELEMENT_ANIMATION_SIZE);

                  int chips_back_x = halfStep * GAME_FIELD_CELL_W;
                  int chips_back_y = 0;

                  g.drawRegion(m_GameFieldElemens[4],
                               chips_back_x, chips_back_y, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H,
                               0,
                               (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X,
                               (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y,
                               Graphics.TOP | Graphics.LEFT);

                  g.drawRegion(m_GameFieldElemens2[element_id],
                               removex * GAME_FIELD_CELL_W, removey * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H,
                               0, img_x, img_y,
                               Graphics.TOP | Graphics.LEFT);
                }
                else
                {
                  // A dying chip shows the dying sheet instead of its image; each die_frame has a
                  // light and a dark tile.
                  if (m_bFieldElements[i][j].m_die && !m_bFieldElements[i][j].m_dead)
                  {
                    g.drawRegion(m_GameFieldElemens[11],
                                 (m_bFieldElements[i][j].die_frame * 2 + halfStep) * GAME_FIELD_CELL_W,
                                 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0,
                                 (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X,
                                 (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y,
                                 Graphics.TOP | Graphics.LEFT);
                  }
                  else
                  {
                    g.drawRegion(m_GameFieldElemens[4],
                                 halfStep * GAME_FIELD_CELL_W,
                                 0, GAME_FIELD_CELL_W,
                                 GAME_FIELD_CELL_H, 0,
                                 (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X,
                                 (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y,
                                 Graphics.TOP | Graphics.LEFT);
                    g.drawRegion(m_GameFieldElemens2[element_id],
                                 0, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H,
                                 0, img_x, img_y,
                                 Graphics.TOP | Graphics.LEFT);

                    // light line crossing this cell
                    int divOffX = ( (light_line_coord[i] >> 16) + GAME_FIELD_OFFSET_X);
                    int divLigI = m_GameFieldElemens[5].getWidth();
                    int divTayI = GAME_FIELD_CELL_W;
                    // The light image is drawn over the chip only when it overlaps this cell,
                    // clipped to the cell, and the clip is then opened to the full screen.
                    if ( (divOffX >= img_x && divOffX <= img_x + GAME_FIELD_CELL_W) ||
                        (divOffX + divLigI >= img_x && divOffX + divTayI <= img_x + GAME_FIELD_CELL_W) ||
                        ( (divOffX <= img_x && divOffX + divLigI >= img_x + GAME_FIELD_CELL_W)))
                    {
                      g.setClip(img_x, img_y, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
                      g.drawImage(m_GameFieldElemens[5], GAME_FIELD_OFFSET_X + (light_line_coord[i] >> 16), img_y, 0);
                      g.setClip(0, 0, 540, SimpleCanvas.AppHeight);
                    }
                  }
                }
              }
              else if (chips_id > ELEMENT_ARTEFACT)
              {
                // Bonus code to tile column through BONUSES.
                int bonus_id = getElementIndexFromArray(BONUSES, chips_id);
                int offset = 0;
                // Bonus tiles at rest use background tiles 2 and 3 instead of 0 and 1.
                if (!m_bFieldElements[i][j].m_falling && !m_bFieldElements[i][j].m_move && !m_bFieldElements[i][j].m_falldown)
                {
                  offset = 2;
                }
                g.drawRegion(m_GameFieldElemens[4], (offset + halfStep) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H,
                             0, (j - 1) *
                             GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) *
                             GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.TOP | Graphics.LEFT);
                g.drawRegion(m_GameFieldElemens[1],
                             bonus_id * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0,
                             img_x + 0, img_y + 0, Graphics.TOP | Graphics.LEFT);

              }
              else if (chips_id == ELEMENT_ARTEFACT)
              {
                int offset = 0;
                if (!m_bFieldElements[i][j].m_falling && !m_bFieldElements[i][j].m_move)
                {
                  offset = 2;
                }
                g.drawRegion(m_GameFieldElemens[4], (offset + halfStep) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H,
                             0, (j - 1) *
                             GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) *
                             GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.TOP | Graphics.LEFT);
                // Artefact tile: column is the part number, row the level's offset in the shards
                // sheet.
                g.drawRegion(m_GameFieldElemens[2],
                             m_bFieldElements[i][j].m_artefactPart * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H,
                             GAME_FIELD_CELL_W,
                             GAME_FIELD_CELL_H, 0, img_x + 0, img_y + 0,
                             Graphics.TOP | Graphics.LEFT);
              }
              else if (chips_id == ELEMENT_EMPTY)
              {
                g.drawRegion(m_GameFieldElemens[4], halfStep * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H,
                             0, (j - 1) *
                             GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) *
                             GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.TOP | Graphics.LEFT);

                // light line crossing this cell
                int divExtra = 2;
                // The 2-pixel shift equals GAME_FIELD_OFFSET_X, matching the sweep position used
                // for chips.
                int divOffX = ( (light_line_coord[i] >> 16) + divExtra);
                int divLigI = m_GameFieldElemens[5].getWidth();
                int divTayI = GAME_FIELD_CELL_W;
                if ( (divOffX >= img_x && divOffX <= img_x + GAME_FIELD_CELL_W) ||
                    (divOffX + divLigI >= img_x && divOffX + divTayI <= img_x + GAME_FIELD_CELL_W) ||
                    (divOffX <= img_x && divOffX + divLigI >= img_x + GAME_FIELD_CELL_W))
                {
                  g.setClip(img_x, img_y, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
                  g.drawImage(m_GameFieldElemens[5], (light_line_coord[i] >> 16) + divExtra, img_y, 0);
                  g.setClip(0, 0, 540, SimpleCanvas.AppHeight);
                }
              }
              // A state value finds its overlay in the first four columns of the bonus sheet.
              if (state > 0)
              {
                int state_id = getElementIndexFromArray(BONUSES, state);
                g.drawRegion(m_GameFieldElemens[1], (state_id) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H,
                             0, img_x, img_y, Graphics.TOP | Graphics.LEFT);
              }
              if (m_bField[i][j] == 0)
              {
              }
            }
            if (halfStep == 0)
            {
              halfStep = 1;
            }
            else
            {
              halfStep = 0;
            }
          }
        }
        else
        {
          // draw game field backgrounds from left to right
          for (int j = 1; j < FIELD_HORIZONTAL_ELEMENTS - 1; j++)
          {
            // Without a sweep, all backgrounds are drawn first and all elements after, so an
            // element moving over a neighbouring cell is never covered by that cell's background.
            for (int i = MAX_HORIZONTAL_ELEMENTS; i > 0; i--)
            {
              halfStep = (halfStep == 0) ? 1 : 0;

              // Codes 2 to 7 are the artefact and bonuses, which use the resting background tiles
              // when not moving.
              if (m_bField[i][j] >= ELEMENT_ARTEFACT && m_bField[i][j] <= 7)
              {

                int offset = 0;
                if (!m_bFieldElements[i][j].m_falling && !m_bFieldElements[i][j].m_move && !m_bFieldElements[i][j].m_falldown)
                {
                  offset = 2;
                }
                g.drawRegion(m_GameFieldElemens[4], (offset + halfStep) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H,
                             0, (j - 1) *
                             GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X, (i - 1) *
                             GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.TOP | Graphics.LEFT);
              }
              else if (m_bField[i][j] > 0)
              {
                // Dying cells step through the dying sheet; from die_frame 4 on the plain
                // background shows.
                if (m_bFieldElements[i][j].m_die || m_bFieldElements[i][j].m_dead)
                {
                  if (m_bFieldElements[i][j].die_frame >= 4)
                  {
                    g.drawRegion(m_GameFieldElemens[4],
                                 (halfStep) * GAME_FIELD_CELL_W,
                             0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0,
                             (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X,
                             (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y,
                             Graphics.TOP | Graphics.LEFT);
                  }
                  else
                  {
                    g.drawRegion(m_GameFieldElemens[11],
                                 (m_bFieldElements[i][j].die_frame * 2 + halfStep) * GAME_FIELD_CELL_W,
                                 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0,
                                 (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X,
                                 (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y,
                                 Graphics.TOP | Graphics.LEFT);

                  }
                }
                else
                {
                  g.drawRegion(m_GameFieldElemens[4],
                               halfStep *
                           GAME_FIELD_CELL_W,
                           0, GAME_FIELD_CELL_W,
                           GAME_FIELD_CELL_H, 0,
                           (j - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X,
                           (i - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y,
                           Graphics.TOP | Graphics.LEFT);
                }
              }

              if (m_bField[i][j] == 0)
              {
              }
            }
            if (halfStep == 0)
            {
              halfStep = 1;
            }
            else
            {
              halfStep = 0;
            }
          }

          // draw the elements
          for (int j = 1; j < FIELD_HORIZONTAL_ELEMENTS - 1; j++)
          {
            for (int i = MAX_HORIZONTAL_ELEMENTS; i > 0; i--)
            {
              int img_x = m_bFieldElements[i][j].m_ScreenX;
              int img_y = m_bFieldElements[i][j].m_ScreenY;
              byte chips_id = m_bFieldElements[i][j].m_type;
              byte state = m_bFieldElements[i][j].m_state;

              // Dying chips are skipped here; their background pass already draws them.
              if (chips_id >= ELEMENT_TYPE1)
              {

                int element_id = getElementIndexFromArray(ELEMENTS, chips_id);
                byte selectAnimation = 0;

                // The first selected cell animates while it waits for a partner; moving elements
                // animate during the swap.
                if (m_ElementIndex == 2 && i == m_MoveElement[1] && m_MoveElement[0] == j)
                {
                  selectAnimation = m_SelectAnimation;
                }
                else if (m_bFieldElements[i][j].m_move)
                {
                  selectAnimation = m_SelectAnimation;
                }

                byte removex = (byte) (selectAnimation % ELEMENT_ANIMATION_SIZE);
                byte removey = (byte) (selectAnimation / ELEMENT_ANIMATION_SIZE);
                if (!m_bFieldElements[i][j].m_die && !m_bFieldElements[i][j].m_dead)
                {
                  g.drawRegion(m_GameFieldElemens2[element_id],
                               removex * GAME_FIELD_CELL_W,
                               removey * GAME_FIELD_CELL_H,

                      GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0,
                      img_x,
                      img_y,
                      Graphics.TOP | Graphics.LEFT);
                }
              }
              else if (chips_id > ELEMENT_ARTEFACT)
              {
                int xoffset = 0;
                int yoffset = 0;
                // shake the selected element
                if (m_ElementIndex == 2 && i == m_MoveElement[1] && m_MoveElement[0] == j)
                {
                  // The selected bonus or artefact shakes by a few random pixels each frame.
                  xoffset = SimpleCanvas.rnd(5) - 1;
                  yoffset = SimpleCanvas.rnd(5) - 1;
                }
                int bonus_id = getElementIndexFromArray(BONUSES, chips_id);
                g.drawRegion(m_GameFieldElemens[1],
                             bonus_id * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0,
                             img_x + xoffset, img_y + yoffset, Graphics.TOP | Graphics.LEFT);

              }
              else if (chips_id == ELEMENT_ARTEFACT)
              {
                int xoffset = 0;
                int yoffset = 0;
                if (m_ElementIndex == 2 && i == m_MoveElement[1] && m_MoveElement[0] == j)
                {
                  xoffset = SimpleCanvas.rnd(5) - 1;
                  yoffset = SimpleCanvas.rnd(5) - 1;
                }
                g.drawRegion(m_GameFieldElemens[2],
                             m_bFieldElements[i][j].m_artefactPart * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset *
                             GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, img_x + xoffset,
                             img_y + yoffset, Graphics.TOP | Graphics.LEFT);

              }
              if (state > 0)
              {
                int state_id = getElementIndexFromArray(BONUSES, state);
                g.drawRegion(m_GameFieldElemens[1], (state_id) * GAME_FIELD_CELL_W,
                             0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0,
                             img_x, img_y, Graphics.TOP | Graphics.LEFT);
              }
            }

          }
        }

        // The HUD is drawn over the whole screen, so the field clip is lifted first.
        g.setClip(0, 0, 540, SimpleCanvas.AppHeight);

        g.drawImage(m_GameFieldElemens[6], 0, 0, 0);
        g.drawImage(m_GameFieldElemens[7], 0, SimpleCanvas.AppHeight - m_GameFieldElemens[7].getHeight(), 0);

        // energy effect drawing
        if (energy_shot)
        {
          if (poseidon)
          {
            // The bullet alternates at random between two frames, centred on the projectile.
            byte removey = (byte) (SimpleCanvas.rnd(2));
            g.drawRegion(m_GameFieldElemens[10], removey * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_EnergyScreenX, m_EnergyScreenY, Graphics.HCENTER | Graphics.VCENTER);
          }
          else
          if (lighting && using_lighting)
          {
            // The lighting bolt is a column of energy tiles from the field top to the projectile.
            // Example: a projectile at y = 346 gives (346 - 212) / 67 + 1 = 3 tiles.
            int lightColumns = (m_EnergyScreenY - GAME_FIELD_OFFSET_Y) / GAME_FIELD_CELL_H + 1;
            byte removey = (byte) (SimpleCanvas.rnd(2));
            for (int ci = 0; ci < lightColumns; ci++)
            {
              g.drawRegion(m_GameFieldElemens[3], 0, removey * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_EnergyScreenX, GAME_FIELD_OFFSET_Y + ci * GAME_FIELD_CELL_H, Graphics.LEFT | Graphics.TOP);
              removey = (byte) (SimpleCanvas.rnd(2));
            }
          }
        }

        // available move hint
        if (m_SelectionShow)
        {
          int color;
          // Twenty trail dots, brightest in the middle of the trail.
          int select_cnt = 20;
          for (int i = 0; i < select_cnt; i++)
          {
            if (i <= select_cnt / 2)
            {
              // Green level ramps from 128 at the head up to 255 at dot 10, then down to 140 at
              // dot 19; shifting by 8 puts it in the green channel.
              color = (i * 127) / (select_cnt / 2) + 128;
            }
            else
            {
              color = 255 - ( (i - select_cnt / 2) * 128) / (select_cnt / 2);
            }
            color = color << 8;
            g.setColor(color);
            // Each dot is a 3 by 3 square centred on its point.
            g.fillRect(m_SelectionCoordinates[i * 2] - 1, m_SelectionCoordinates[i * 2 + 1] - 1, 3, 3);
          }
        }
        if (hourglass)
        {
          g.drawImage(mImageHighlight[0], 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
          // The hourglass highlight lasts one frame, unlike the armed-bonus highlights below.
          hourglass = false;
        }
        if (lighting)
        {
          g.drawImage(mImageHighlight[1], 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (swap)
        {
          g.drawImage(mImageHighlight[2], 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
        if (bomb)
        {
          g.drawImage(mImageHighlight[3], 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
        }
        // pause button
        g.drawImage(mImagePause[0], 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);

        if (gameLighting > 0)
        {
          // Icons appear only while their count is above 0.
          g.drawRegion(m_GameFieldElemens[9], 0, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[0][0], m_BonusOffset[0][1] - 0, Graphics.HCENTER | Graphics.VCENTER);
          // Above 9 only the coin glyph is shown, because forceXI returns after it; otherwise the
          // digits follow without a prefix.
          drawScore(g, m_BonusOffset[7][0], m_BonusOffset[7][1] - 0, gameLighting, gameLighting > 9, gameLighting > 9);
        }
        if (gameHourglass > 0)
        {
          g.drawRegion(m_GameFieldElemens[9], hud_icons_w, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[1][0], m_BonusOffset[1][1] - 0, Graphics.HCENTER | Graphics.VCENTER);
          drawScore(g, m_BonusOffset[8][0], m_BonusOffset[8][1] - 0, gameHourglass, gameHourglass > 9, gameHourglass > 9);
        }
        if (gameBomb > 0)
        {
          g.drawRegion(m_GameFieldElemens[9], hud_icons_w * 2, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[3][0], m_BonusOffset[3][1] - 0, Graphics.HCENTER | Graphics.VCENTER);
          drawScore(g, m_BonusOffset[9][0], m_BonusOffset[9][1] - 0, gameBomb, gameBomb > 9, gameBomb > 9);
        }
        if (gameSwap > 0)
        {
          g.drawRegion(m_GameFieldElemens[9], hud_icons_w * 3, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[4][0], m_BonusOffset[4][1] - 0, Graphics.HCENTER | Graphics.VCENTER);
          drawScore(g, m_BonusOffset[10][0], m_BonusOffset[10][1] - 0, gameSwap, gameSwap > 9, gameSwap > 9);
        }
        if (gameLives > 0)
        {
          g.drawRegion(m_GameFieldElemens[9], hud_icons_w * 4, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[5][0], m_BonusOffset[5][1] - 0, Graphics.HCENTER | Graphics.VCENTER);
          drawScore(g, m_BonusOffset[11][0], m_BonusOffset[11][1], gameLives, gameLives > 9, gameLives > 9);
        }
        // amulet charge overlays, the last one fading in
        int a_step = 65536 / (m_Amulet.length - 1);
        // With seven amulet images the step is 65536 / 6 = 10922, and a_val is the number of full
        // charge steps.
        int a_val = (poseidonEnergy % 65536) / a_step;
        if (poseidonEnergy >= 65536)
        {
          // Full charge sets a_val past the last overlay so all six are drawn without the fade.
          a_val = m_Amulet.length;
        }
        else
        if (poseidonEnergy > 0 && a_val < 1)
        {
          a_val = 0;
        }
        int a_index = 0;
        // Overlays 1 to a_val + 1 are drawn; the last one fades in. Example: energy 30000 gives
        // a_val 2, overlays 1 and 2 solid and overlay 3 with alpha 8156 * 255 / 10922 = 190.
        while (a_index < a_val + 1)
        {
          if (a_index + 1 < m_Amulet.length)
          {
            if (a_index == a_val)
            {
              // Alpha from the progress inside the current step, put in the top byte and combined
              // with white for a multiply filter.
              int color = (int) ( ( (long) ( (poseidonEnergy % a_step) * 255 / a_step)) << 24);
              AndroidTools.setPorterDuffColorFilter(g, ( (0xffffff | color)), AndroidTools.PorterDuff_MULTIPLY);
            }
            g.drawImage(m_Amulet[a_index + 1], 0, 0, 0);
            // The filter is removed after every overlay so it never affects later drawing.
            AndroidTools.removeColorFilter(g);
          }
          a_index++;
        }
        // blinking amulet logo when charged or in use
        if (poseidonEnergy >= 65536 || poseidonChargeTime >= 0 || poseidon)
        {
          // Blinks 100 ms on, 100 ms off, but stays lit while the charge flash runs.
          if ( (System.currentTimeMillis() % 200) > 100 || poseidonChargeTime >= 0)
          {
            g.drawImage(m_Amulet[0], 0, 0, 0);
          }
        }
        if (resize_timer_position == false)
        {
          TIME_X = (short) (TIME_X * 540 / 360);
          TIME_Y = (short) (TIME_Y * SimpleCanvas.AppHeight / 640);
          resize_timer_position = true;
        }
        // The timer position comes from the scaled HUD table on every frame.
        time_offset = m_BonusOffset[12][0];
        TIME_Y = m_BonusOffset[12][1];
        // draw time as mm:ss
        g.drawRegion(m_ScoreFont, (currentTime / 600000) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
        // Digits are minutes tens, minutes units, separator glyph 10, seconds tens and seconds
        // units. Example: 125000 ms shows 02:05.
        time_offset += ScoreFontW;
        g.drawRegion(m_ScoreFont, ( (currentTime / 60000) % 10) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
        time_offset += ScoreFontW;
        g.drawRegion(m_ScoreFont, 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
        time_offset += ScoreFontW;
        g.drawRegion(m_ScoreFont, ( ( (currentTime % 60000) / 10000)) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
        time_offset += ScoreFontW;
        g.drawRegion(m_ScoreFont, ( ( ( (currentTime % 60000) / 1000) % 10)) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
        time_offset += ScoreFontW;

        // draw artefact: empty frame, then the collected part clipped from the bottom
        g.drawRegion(m_GameFieldElemens[2],
                     6 * GAME_FIELD_CELL_W,
                     m_FieldArtefactIdOffset * GAME_FIELD_CELL_H,
                     GAME_FIELD_CELL_W,
                     GAME_FIELD_CELL_H,
                     0,
                     m_BonusOffset[6][0], m_BonusOffset[6][1],
                     Graphics.HCENTER | Graphics.VCENTER);

        // The clip keeps the bottom fill-height pixels of the icon, so the completed artefact
        // rises from the bottom as parts are collected. Example: 2 of 4 parts fill 33 pixels.
        g.setClip(m_BonusOffset[6][0] - GAME_FIELD_CELL_W / 2,
                  (m_BonusOffset[6][1] + GAME_FIELD_CELL_H / 2) - (m_FieldArtefactPartsView >> 16),
                  GAME_FIELD_CELL_W,
                  (m_FieldArtefactPartsView >> 16));

        // Column 0 of the shards row is the complete artefact, column 6 the empty frame drawn
        // above.
        g.drawRegion(m_GameFieldElemens[2],
                     0,
                     m_FieldArtefactIdOffset * GAME_FIELD_CELL_H,
                     GAME_FIELD_CELL_W,
                     GAME_FIELD_CELL_H,
                     0,
                     m_BonusOffset[6][0], m_BonusOffset[6][1],
                     Graphics.HCENTER | Graphics.VCENTER);
        g.setClip(0, 0, 540, SimpleCanvas.AppHeight); // reset clip

        try
        {
          // elements flying to the amulet or the artefact
          for (int j = 1; j < FIELD_HORIZONTAL_ELEMENTS - 1; j++)
          {
            for (int i = MAX_HORIZONTAL_ELEMENTS; i > 0; i--)
            {
              // Elements flying to the amulet or the artefact icon are drawn after the HUD so they
              // stay visible over it.
              if (m_bFieldElements[i][j].gotoPoseidon || m_bFieldElements[i][j].gotoArtefact)
              {
                int img_x = m_bFieldElements[i][j].m_ScreenX;
                int img_y = m_bFieldElements[i][j].m_ScreenY;
                byte chips_id = m_bFieldElements[i][j].m_type;
                byte anim_idx = m_SelectAnimation;
                byte removex = (byte) (anim_idx % ELEMENT_ANIMATION_SIZE);
                byte removey = (byte) (anim_idx / ELEMENT_ANIMATION_SIZE);
                if (chips_id >= ELEMENT_TYPE1)
                {
                  int element_id = getElementIndexFromArray(ELEMENTS, chips_id);
                  g.drawRegion(m_GameFieldElemens2[element_id],
                               removex * GAME_FIELD_CELL_W, removey * GAME_FIELD_CELL_H,
                               GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, img_x, img_y,
                               Graphics.TOP | Graphics.LEFT);
                }
                else if (chips_id == ELEMENT_ARTEFACT)
                {
                  int randomOffsetX = SimpleCanvas.rnd(5) - 1;
                  int randomOffsetY = SimpleCanvas.rnd(5) - 1;
                  g.drawRegion(m_GameFieldElemens[2],
                               m_bFieldElements[i][j].m_artefactPart * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset *
                               GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, img_x + randomOffsetX,
                               img_y + randomOffsetY, Graphics.TOP | Graphics.LEFT);
                }
              }
            }
          }
          // floating points
          for (int i = 0; i < points.size(); i++)
          {
            try
            {
              // Age fraction of the popup mapped onto the sine table; the popup rises with the
              // sine, and any failed lookup falls back to no rise.
              int anim_factor = (POINTS_LIFE_TIME - ( (Integer) points_time.elementAt(i)).intValue()) * Shrine.sinTable.length / POINTS_LIFE_TIME;
              points_offset = (Shrine.sinTable[anim_factor] * 134) >> 10;
            }
            catch(Exception e)
            {
              points_offset = 0;
            }
            // Unpack x from the high 16 bits and y from the low 16; popups always show the coin
            // prefix and then their digits.
            drawScore(g, ( (Integer) points_coords.elementAt(i)).intValue() >> 16, (( (Integer) points_coords.elementAt(i)).intValue() & 0xffff) - points_offset, ( (Integer) points.elementAt(i)).intValue(), true, false);
          }
        }
        catch(Exception e)
        {
        }
      }

      // level complete screen
      if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE && levelData[SimpleCanvas.g_location + 1][0] != -2)
      {
        // The background image of the level is no longer needed on this screen.
        LevelBackground = null;
        // The whole screen shakes by up to two pixels each frame.
        int offsetX = SimpleCanvas.rnd(5) - 2;
        int offsetY = SimpleCanvas.rnd(5) - 2;
        g.drawImage(SimpleCanvas.m_Back[3], offsetX, offsetY, 0);

        SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);

        int piecesCount = artefactData[m_FieldArtefactId][2];
        offsetX = SimpleCanvas.rnd(5) - 2;
        offsetY = SimpleCanvas.rnd(5) - 2;
        try
        {
          // The stat image is loaded on first use and kept until the next board or release; a
          // failed load is ignored.
          if (Artefact_Level_Complete == null)
          {
            // The sun colour letter follows the level's offset since the last marker, 'a' for the
            // first level of a shrine group.
            char sunColor = (char) ('a' + m_FieldArtefactIdOffset);
            int shrineNumber = getShrineNum() + 1;
            String path = "/shrine/stat_" + Shrine.names[shrineNumber] + "_" + sunColor + ".png";
            System.out.println("====" + path);
            Artefact_Level_Complete = Image.createImage(path);
          }
        }
        catch(Exception e)
        {
        }

        g.drawRegion(Artefact_Level_Complete,
                     0, 0, Artefact_Level_Complete.getWidth(),
                     Artefact_Level_Complete.getHeight(), 0,
                     (540 + offsetX) >> 1, ( (SimpleCanvas.AppHeight + offsetY) >> 1) - 0, Graphics.VCENTER |
                     Graphics.HCENTER);
        // draw level text
        int w = 270;
        // The text sits halfway between the screen top and the top of the centred picture.
        int h = ( (SimpleCanvas.AppHeight >> 1) - (Artefact_Level_Complete.getHeight() >> 1)) / 2;
        int y = FontManager.instance.getFontHeight(1);
        int y2 = y >> 1;
        GameMenu.drawText(g, w, h, artefact_text_id[SimpleCanvas.g_location], 1, Graphics.BOTTOM | Graphics.HCENTER, true, 432, y2);
        String textBt = "";
        try
        {
          // Text id 168 holds the button label; English is the fallback when it cannot be read.
          textBt = ResourceManager.getStringData(168, SimpleCanvas.m_Texts);
        }
        catch(Exception e)
        {
          ErrorReporter.report(e);
          textBt = "Continue";
        }
        // draw continue button
        short BW = (short) (360);
        short BH = (short) (SimpleMidlet.BUTTON_HEIGHT);
        short BX = (short) (90);
        // The button sits two button heights above the bottom, 90 to 450 wide, the same box
        // touchEvent tests.
        short BY = (short) (SimpleCanvas.AppHeight - 2 * BH);
        GameMenu.drawButton(g, BX, BY, BW, BH, selectedContinue > 0, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, textBt, true);
      }
    }
  }

  void drawScore(Graphics g, int x, int y, int number, boolean hudCoin, boolean forceXI)
  {
    drawScore(g, x, y, number, hudCoin, forceXI, false);
  }

  /**
   * Draws up to three digits left-aligned at x and vertically centred at y, optionally with the
   * coin glyph first. With center set, x moves left by half a glyph for each glyph drawn, so the
   * number centres on x.
   */
  void drawScore(Graphics g, int x, int y, int number, boolean hudCoin, boolean forceXI, boolean center)
  {
    if (center)
    {
      if (hudCoin)
      {
        x -= ScoreFontW / 2;
      }
      if (number > 100)
      {
        x -= ScoreFontW / 2;
      }
      if (number > 10)
      {
        x -= ScoreFontW / 2;
      }
      x -= ScoreFontW / 2;
    }

    // With forceXI the coin glyph alone stands for the number.
    if (hudCoin)
    {
      g.drawRegion(m_ScoreFont, 11 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.LEFT | Graphics.VCENTER);
      x += ScoreFontW;
      if (forceXI)
      {
        return;
      }
    }
    // Hundreds are drawn when the number is above 100, then only the remainder is handled.
    // Example: 347 draws 3, then 47 draws 4 and 7.
    if (number > 100)
    {
      g.drawRegion(m_ScoreFont, (number / 100) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.LEFT | Graphics.VCENTER);
      x += ScoreFontW;
      number %= 100;
    }
    if (number > 10)
    {
      g.drawRegion(m_ScoreFont, (number / 10) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.LEFT | Graphics.VCENTER);
      x += ScoreFontW;
    }
    // Units are always drawn, so a single digit shows on its own.
    g.drawRegion(m_ScoreFont, (number % 10) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.LEFT | Graphics.VCENTER);
  }

  // returns the index of chip_id, or the array length when it is missing
  int getElementIndexFromArray(byte[] chips, byte chip_id)
  {
    boolean found = false;
    int chip_idx = 0;
    int chips_allocated = chips.length;
    // Linear scan; callers use the result directly as a sheet column.
    while (chip_idx < chips_allocated && found == false)
    {
      if (chips[chip_idx] == chip_id)
      {
        found = true;
      }
      else
      {
        chip_idx++;
      }
    }
    return chip_idx;
  }

  /**
   * Pixel x to column index with the border counted as 0; x = 140 gives (138 / 67) + 1 = 3.
   */
  int getElementX(int x)
  {
    return ( (x - GAME_FIELD_OFFSET_X) / GAME_FIELD_CELL_W) + 1;
  }

  int getElementY(int y)
  {
    return ( (y - GAME_FIELD_OFFSET_Y) / GAME_FIELD_CELL_H) + 1;
  }

  /**
   * Index of the shrine group the current location belongs to, counted from markers before it: 0
   * while fewer than two markers precede it. Example: markers at 3 and 8 and location 10 give 2
   * markers, so 1.
   */
  int getShrine()
  {
    if (levelData == null)
    {
      return 0;
    }
    else
    {
      int res = 0;
      for (int i = 0; i < SimpleCanvas.g_location; i++)
      {
        if (levelData[i][0] == -2)
        {
          res++;
        }
      }
      return ( (res > 0) ? (res - 1) : 0);
    }
  }

  /**
   * Number of levels in the current group: from the level after the last marker before the
   * location to the next marker, or 3 when no marker follows. Example: markers at 3 and 8 and
   * location 5 give 8 - 4 = 4.
   */
  int getShrineLevels()
  {
    int start = 0;
    for (int i = 0; i < SimpleCanvas.g_location; i++)
    {
      if (levelData[i][0] == -2)
      {
        start = i + 1;
      }
    }
    for (int i = start; i < levelData.length; i++)
    {
      if (levelData[i][0] == -2)
      {
        return i - start;
      }
    }

    return 3;
  }

  /**
   * Like getShrine but returns markers - 1 without the floor, so -1 before the first marker or
   * when no levels are loaded; callers add 1 to index Shrine.names.
   */
  int getShrineNum()
  {
    if (levelData == null)
    {
      return -1;
    }
    else
    {
      int res = 0;
      for (int i = 0; i < SimpleCanvas.g_location; i++)
      {
        if (levelData[i][0] == -2)
        {
          res++;
        }
      }
      return ( (res - 1));
    }
  }

  /**
   * Position of the current level inside its group; with the last marker at 3, location 6 gives 2.
   */
  int getShrineSubLevel()
  {
    int start = 0;
    for (int i = 0; i < SimpleCanvas.g_location; i++)
    {
      if (levelData[i][0] == -2)
      {
        start = i + 1;
      }
    }
    return SimpleCanvas.g_location - start;
  }

  /**
   * Leaves the finished level: shows the stats, advances the location, keeps the artefact counts
   * and returns the board to the map splash, from which update rebuilds it for the next location.
   */
  void gotoStatsScreen()
  {
    // Stats are shown before the location moves on.
    SimpleCanvas.instance.showStats();
    SimpleCanvas.g_location++;

    m_FieldArtefactParts = SimpleCanvas.g_artefactParts;
    m_FieldArtefactPartsCollect = SimpleCanvas.g_artefactPartsCollect;

    // update next shows the map splash and then reaches INIT, which only calls initGameField
    // because init is still set.
    m_CurrentState = GAME_FIELD_STATE_LOCATIONMAP;

    // In the demo the game stops after the second location, resets the menu and frees the board.
    if (SimpleMidlet.gDemoVersion && SimpleCanvas.g_location > 1)
    {
      SimpleCanvas.instance.menu.resetGame(true);
      SimpleCanvas.currentState = 0;
      if (SimpleCanvas.mg_link != null)
      {
        SimpleCanvas.instance.menu.m_bCurrentState = 15;
        SimpleCanvas.initHint( (short) 540, SimpleCanvas.AppHeight, (short) 200, 999999999, (byte) 1);
      }
      else
      {
        SimpleCanvas.instance.menu.m_bCurrentState = 16;
        SimpleCanvas.initHint( (short) 540, SimpleCanvas.AppHeight, (short) 202, 999999999, (byte) 1);
      }
      SimpleCanvas.instance.menu.redraw = true;
      SimpleCanvas.instance.menu.menuLayoutItem = 0;
      releaseGameField();
    }
    else
    if (levelData[SimpleCanvas.g_location][0] == -2)
    {
      // The next entry is a shrine marker: it is skipped and control passes to the shrine screen
      // for the group just finished.
      System.out.println("go to SHRINEE!!!!!!!!!!");
      SimpleCanvas.g_location++;
      SimpleCanvas.currentState = 3;
      SimpleCanvas.instance.shrine.init(getShrineNum());
    }
  }

  /**
   * Builds the board for SimpleCanvas.g_location: loads the HUD counts, the artefact sheet and
   * counts, the garbage limit and the cells (from level data, or from the saved board when
   * restoring), removes starting matches and sets the time. Needs levelData, levelTime and the
   * images from createGameField; a marker entry instead starts the ispy location.
   */
  void initGameField()
  {
    start_timer = false;
    amulet_sound = false;

    Artefact_Level_Complete = null;
    LevelBackground = null;

    // A marker entry holds no board: the game switches to its ispy location and frees everything.
    if (levelData[SimpleCanvas.g_location][0] == -2)
    {
      SimpleCanvas.g_ispy = 1;
      SimpleCanvas.ispy_location = levelData[SimpleCanvas.g_location][1];
      SimpleCanvas.currentState = 2;
      // g_ispy is set first, so releaseGameField does not treat this as a new game; the state is
      // set afterwards because releaseGameField resets it to GAMEINTRO. init is cleared, so INIT
      // later reloads everything.
      releaseGameField();
      m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
      m_GameFieldElemens[2] = null;
    }
    else
    {
      gamePoints = SimpleCanvas.g_points;
      gameLives = SimpleCanvas.g_lives;
      gameBomb = SimpleCanvas.g_bomb;
      // In god mode at least one bomb and one lighting are always available.
      if (SimpleCanvas.godMode && gameBomb < 1)
      {
        gameBomb++;
      }

      bomb = false;
      gameHourglass = SimpleCanvas.g_hourglass;
      gameSwap = SimpleCanvas.g_swap;
      swap = false;
      gameLighting = SimpleCanvas.g_light;
      if (SimpleCanvas.godMode && gameLighting < 1)
      {
        gameLighting++;
      }

      lighting = false;
      lighting_init = false;
      poseidonEnergy = SimpleCanvas.g_amuletEnergy;
      amuletClipHeight = 0;
      poseidon = false;
      poseidon_init = false;

      // hints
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

      try
      {
        int shrineNumber=getShrineNum()+1;
        // Shards sheet for the current shrine group; a failed load is ignored.
        m_GameFieldElemens[2]=Image.createImage("/"+Shrine.names[shrineNumber]+"-shards.png");
      }
      catch(Exception err)
      {
      }

      points.removeAllElements();
      points_coords.removeAllElements();
      points_time.removeAllElements();
      // Results of the previous level are cleared before this one can set them.
      last_level_time = last_level_timebonus = last_level_score = 0;
      m_amulettime = m_amuletoffset = 0;
      showLost = false;
      // A restored board keeps the saved artefact counts; a new board counts its parts again while
      // its cells are read below.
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
      m_FieldArtefactPartsView = 0; // collected artefact fill shown in the hud
      timeup = false;

      m_FieldArtefactId = levelArtefactId[SimpleCanvas.g_location];
      m_FieldArtefactIdOffset = 0;
      // Counts levels since the last marker: a marker resets the offset to 0, any other level adds
      // one.
      for (int n = 0; n < SimpleCanvas.g_location; n++)
      {
        m_FieldArtefactIdOffset = (byte) ( (levelData[n][0] == -2) ? 0 : m_FieldArtefactIdOffset + 1);
      }
      try
      {
        if (LevelBackground == null)
        {
          LevelBackground = SimpleCanvas.m_Back[0];
        }
      }
      catch(Exception err)
      {
      }

      trashOnField = 0;
      // Garbage is only allowed from cycle 1 on.
      if (SimpleCanvas.g_cycle > 0)
      {
        maxTrash = (byte) (maxTrashOnField + addTrash * (SimpleCanvas.g_cycle - 1));
        if (maxTrash > absoluteMaxTrashOnField)
        {
          maxTrash = absoluteMaxTrashOnField;
        }
      }
      else
      {
        maxTrash = 0;
      }

      // Saved cells and time are used only when returning to the same location in a running game.
      boolean restore = !SimpleCanvas.g_newGame && creategamefield;
      for (int x = 0; x < FIELD_HORIZONTAL_ELEMENTS; x++)
      {
        // last is true after a filled cell, so the next warp or border cell below records that
        // column's bottom once.
        boolean last = true;
        for (int y = 0; y < FIELD_VERTICAL_ELEMENTS; y++)
        {
          if (m_bFieldElements[y][x] != null)
          {
            m_bFieldElements[y][x] = null;
          }
          // Outer ring of the 10 by 10 arrays is always border.
          if ( (y == 0) || (x == 0) || (y == FIELD_VERTICAL_ELEMENTS - 1) || (x == FIELD_HORIZONTAL_ELEMENTS - 1))
          {
            m_bField[y][x] = ELEMENT_INVISIBLE;
          }
          else
          {
            if (restore)
            {
              // Saved boards are stored 10 cells per row, border included.
              m_bField[y][x] = SimpleCanvas.g_level[y * 10 + x];
              if (m_bField[y][x] > ELEMENT_EMPTY)
              {
                last = true;
              }
            }
            else
            {
              // Level data has no border, so cell (x, y) is at x-1 + (y-1)*8.
              m_bField[y][x] = levelData[SimpleCanvas.g_location][x - 1 + (y - 1) * MAX_HORIZONTAL_ELEMENTS];
            }
          }
          // create and initialize game field elements
          m_bFieldElements[y][x] = new GameFieldElement();
          // An empty cell in level data becomes a random chip on a new board, while a restored
          // board keeps it empty for checkFallItems to fill.
          if (m_bField[y][x] == ELEMENT_EMPTY)
          {
            if (restore)
            {
              // Every element starts 8 rows above its cell and falls in; see the fall set after
              // this block.
              m_bFieldElements[y][x].setElement(m_bField[y][x], x, y - MAX_VERTICAL_ELEMENTS, (byte) 0);
              last = true;
            }
            else
            {
              m_bField[y][x] = (byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1); // set new element type
              m_bFieldElements[y][x].setElement(m_bField[y][x], x, y - MAX_VERTICAL_ELEMENTS, (byte) 0);
              last = true;
            }
          }
          else
          {
            // Values from ELEMENT_STATE_LOCK up are states, placed on a random chip.
            if (m_bField[y][x] >= ELEMENT_STATE_LOCK)
            {
              // the level value is a state; put a random element under it
              byte state = m_bField[y][x];
              m_bField[y][x] = (byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1); // set new element type
              m_bFieldElements[y][x].setElement(m_bField[y][x], x, y - MAX_VERTICAL_ELEMENTS, state);
              last = true;
            }
            else
            {
              // A warp or border after a filled cell ends the column; its bottom is the cell just
              // above.
              if (m_bField[y][x] == ELEMENT_WARP && last == true)
              {
                m_FeildBottoms[x] = (byte) (y - 1);
                last = false;
              }
              if (m_bField[y][x] == -1 && last == true)
              {
                m_FeildBottoms[x] = (byte) (y - 1);
                last = false;
              }

              if (restore)
              {
                m_bFieldElements[y][x].setElement(m_bField[y][x], x, y - MAX_VERTICAL_ELEMENTS, (byte) 0);
                if (m_bField[y][x] == ELEMENT_ARTEFACT)
                {
                  // A restored artefact keeps its part number; other cells get their saved state.
                  m_bFieldElements[y][x].m_artefactPart = SimpleCanvas.g_levelState[y * 10 + x];
                }
                else
                {
                  m_bFieldElements[y][x].m_state = SimpleCanvas.g_levelState[y * 10 + x];
                }
              }
              else
              {
                m_bFieldElements[y][x].setElement(m_bField[y][x], x, y - MAX_VERTICAL_ELEMENTS, (byte) 0);
                if (m_bField[y][x] == ELEMENT_ARTEFACT)
                {
                  // Parts are numbered 1, 2, 3 in scan order, column by column from the top; a
                  // part number above 0 marks an artefact.
                  m_FieldArtefactParts++;
                  m_bFieldElements[y][x].m_artefactPart = m_FieldArtefactParts;
                }
              }
            }
          }
          // Columns fall one after another, 250 ms apart: column 3 starts after 750 ms.
          m_bFieldElements[y][x].fall(MAX_VERTICAL_ELEMENTS);
          m_bFieldElements[y][x].m_fallingDelay = (short) (x * 250);
        }
      }
      // Counts are written back at once so a later restore sees them.
      SimpleCanvas.g_artefactParts = m_FieldArtefactParts;
      SimpleCanvas.g_artefactPartsCollect = m_FieldArtefactPartsCollect;

      // reset game field cursor
      m_GameFieldSelectionX = MAX_VERTICAL_ELEMENTS / 2 + 1;
      m_GameFieldSelectionY = MAX_HORIZONTAL_ELEMENTS / 2 + 1;
      m_GameFieldSelectionTargetXCalc = ( (m_GameFieldSelectionX - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X + 34) << 16;
      m_GameFieldSelectionTargetYCalc = ( (m_GameFieldSelectionY - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y + 34) << 16;

      m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;
      m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;

      // A board read from data or rolled at random may already contain lines; they are broken
      // before play so no free points appear.
      removeMatch();

      // reset level time
      startTime = levelTime[SimpleCanvas.g_location] * 1000;
      // A restored game keeps its remaining and total time; otherwise both start at the full level
      // time.
      if (SimpleCanvas.g_newGame == false && creategamefield == true)
      {
        currentTime = SimpleCanvas.g_levelTime;
        totalTime = SimpleCanvas.g_levelTimeTotal;
      }
      else
      {
        currentTime = levelTime[SimpleCanvas.g_location] * 1000;
        totalTime = levelTime[SimpleCanvas.g_location] * 1000;
      }

      // The first update after the build runs checkMatch once the falls end, which also fills the
      // move list for hints and refills.
      m_matchmap_update = true;
      animation = true;

      SimpleCanvas.stopAll();
      SimpleCanvas.updateData(true);
      m_SelectionShowTime = 0;
      m_SelectionShow = false;
      m_SelectionHide = false;
      // Drawing resumes with the new board.
      redraw = true;
    }
  }

  /**
   * Returns false as soon as any element's isNotActive() is true; usePoseidon refuses to fire in
   * that case.
   */
  boolean isActive()
  {
    for (int x = 0; x < FIELD_HORIZONTAL_ELEMENTS; x++)
    {
      for (int y = 0; y < FIELD_VERTICAL_ELEMENTS; y++)
      {
        if (m_bFieldElements[y][x] != null)
        {
          if (m_bFieldElements[y][x].isNotActive())
          {
            return false;
          }
        }
      }
    }
    return true;
  }

  /**
   * Key input. On the level-complete screen any key starts the Continue countdown; in play the
   * cursor works on three levels: the HUD bonuses, the field and the bottom bar. After each
   * handled key the cursor target is recalculated and MoveCursor starts the glide.
   */
  void keyboardEvent(int code, int action)
  {
    if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE)
    {
      // update counts this down and leaves the screen when it reaches 0.
      selectedContinue = 4;
    }
    else
    if (m_CurrentState == GAME_FIELD_STATE_GAME)
    {
      // Left soft key jumps to the HUD row.
      if (code == SimpleCanvas.SOFTKEY_LEFT)
      {
        m_SelectionLevel = 0;
      }
      if (code == SimpleCanvas.SOFTKEY_RIGHT)
      {
        // Pause is refused while the cursor glides.
        if (MoveCursor)
        {
          return;
        }
        SimpleCanvas.instance.pauseApp();
      }
      // Key 0 fires the amulet directly.
      if (code == '0')
      {
        usePoseidon();
      }
      // All cursor keys are ignored once the artefact is complete or while the cursor glides.
      if (m_FieldArtefactPartsCollect != m_FieldArtefactParts && !MoveCursor)
      {
        if (m_SelectionLevel == 0) // hud
        {
          // Down leaves the HUD and returns to the field cell that was selected.
          if (Canvas.DOWN == action || '8' == code)
          {
            // back to the game field
            m_SelectionLevel = 1;
            initMoveCursor = false;
            MoveCursor = false;
            m_GameFieldSelectionTargetXCalc = ( (m_GameFieldSelectionX - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X + 34) << 16;
            m_GameFieldSelectionTargetYCalc = ( (m_GameFieldSelectionY - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y + 34) << 16;
            MoveCursor = true;
          }
          else
          {
            if (Canvas.LEFT == action || '4' == code)
            {
              // Left and right cycle through the five slots with wrap-around: 0 moves to 4 and 4
              // to 0.
              m_BonusSelected = (byte) (m_BonusSelected - 1 < 0 ? 4 : m_BonusSelected - 1);
            }
            if (Canvas.RIGHT == action || '6' == code)
            {
              m_BonusSelected = (byte) ( (m_BonusSelected + 1 < 5) ? m_BonusSelected + 1 : 0);
            }
            boolean inGame = false;
            if (Canvas.FIRE == action || '5' == code)
            {
              // activate bonus
              if (MoveCursor) return;
              // Slot numbers follow m_BonusSelected: lighting, hourglass, amulet, bomb, swap.
              switch(m_BonusSelected)
              {
              case 0:inGame = useLighting(); bonus_cursor_offset = 4; break;
              case 1:inGame = useHourglass(); break;
              case 2:inGame = usePoseidon(); break;
              case 3:inGame = useBomb(); bonus_cursor_offset = 5; break;
              case 4:inGame = useSwap(); bonus_cursor_offset = 6; break;
              default:inGame = false; break;
              }
              // bonus_cursor takes the result, so a bonus that waits for a target sends the cursor
              // back to the field centre with arrow swaps disabled.
              if ( (this.bonus_cursor = inGame) == true)
              {
                m_SelectionLevel = 1;
                m_GameFieldSelectionX = MAX_VERTICAL_ELEMENTS / 2 + 1;
                m_GameFieldSelectionY = MAX_HORIZONTAL_ELEMENTS / 2 + 1;
                // Using a bonus starts the level timer.
                start_timer = true;
              }
            }

            initMoveCursor = false;
            MoveCursor = false;
            // Without an armed bonus the cursor goes to the slot's HUD position; with one it goes
            // to the field cell.
            if ( !inGame)
            {
              m_GameFieldSelectionTargetXCalc = m_BonusOffset[m_BonusSelected][0] << 16;
              m_GameFieldSelectionTargetYCalc = m_BonusOffset[m_BonusSelected][1] << 16;
            }
            else
            {
              m_GameFieldSelectionTargetXCalc = ( (m_GameFieldSelectionX - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X + 34) << 16;
              m_GameFieldSelectionTargetYCalc = ( (m_GameFieldSelectionY - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y + 34) << 16;
            }
            MoveCursor = true;
          }
        }
        else if (m_SelectionLevel == 1) // game
        {
          if (Canvas.UP == action || '2' == code)
          {
            // With one cell selected and no bonus armed, an arrow tries a swap with the neighbour
            // in that direction; the row and column limits keep the neighbour inside the field.
            if (m_ElementIndex == 2 && m_GameFieldSelectionY > 1 && !bonus_cursor)
            {
              makeMove(m_GameFieldSelectionX, (byte) (m_GameFieldSelectionY - 1), swap);
            }
            else
            {
              // Otherwise the arrow moves the cursor, which may leave the field for the HUD.
              nextElementSelect(1);
            }
          }
          if (Canvas.DOWN == action || '8' == code)
          {
            if (m_ElementIndex == 2 && m_GameFieldSelectionY < MAX_VERTICAL_ELEMENTS && !bonus_cursor)
            {
              makeMove(m_GameFieldSelectionX, (byte) (m_GameFieldSelectionY + 1), swap);
            }
            else
            {
              nextElementSelect(3);
            }
          }
          if (Canvas.LEFT == action || '4' == code)
          {
            if (m_ElementIndex == 2 && m_GameFieldSelectionX > 1 && !bonus_cursor)
            {
              makeMove( (byte) (m_GameFieldSelectionX - 1), m_GameFieldSelectionY, swap);
            }
            else
            {
              nextElementSelect(0);
            }
          }
          if (Canvas.RIGHT == action || '6' == code)
          {
            if (m_ElementIndex == 2 && m_GameFieldSelectionX < MAX_HORIZONTAL_ELEMENTS && !bonus_cursor)
            {
              makeMove( (byte) (m_GameFieldSelectionX + 1), m_GameFieldSelectionY, swap);
            }
            else
            {
              nextElementSelect(2);
            }
          }
          if (action == Canvas.FIRE || code == '5')
          {
            // Fire is ignored while the cursor glides, so it always acts on the cell the cursor
            // shows.
            if (MoveCursor) return;
            makeMove(m_GameFieldSelectionX, m_GameFieldSelectionY, swap);
          }

          initMoveCursor = false;
          MoveCursor = false;
          // The cursor target always follows the selected cell's centre.
          m_GameFieldSelectionTargetXCalc = ( (m_GameFieldSelectionX - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X + 34) << 16;
          m_GameFieldSelectionTargetYCalc = ( (m_GameFieldSelectionY - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y + 34) << 16;
          MoveCursor = true;
        }
        else if (m_SelectionLevel == 2) // bottom bar
        {
          if (Canvas.UP == action || '2' == code)
          {
            m_SelectionLevel = 1;
            initMoveCursor = false;
            MoveCursor = false;
            m_GameFieldSelectionTargetXCalc = ( (m_GameFieldSelectionX - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X + 34) << 16;
            m_GameFieldSelectionTargetYCalc = ( (m_GameFieldSelectionY - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y + 34) << 16;
            MoveCursor = true;
          }
          else
          {
            if (action == Canvas.FIRE || code == '5')
            {
              if (MoveCursor) return;
              SimpleCanvas.instance.pauseApp();
            }
            initMoveCursor = false;

            initMoveCursor = false;
            MoveCursor = false;
            // Bottom-bar cursor target, half the bar height from the right and bottom edges.
            m_GameFieldSelectionTargetXCalc = ( (540 - (m_GameFieldElemens[7].getHeight() >> 1)) << 16);
            m_GameFieldSelectionTargetYCalc = ( (SimpleCanvas.AppHeight - (m_GameFieldElemens[7].getHeight() >> 1)) << 16);
            MoveCursor = true;
          }
        }
      }
    }
  }

  /**
   * Selects the cell (x, y) as the first or second cell of a move. A second cell next to the
   * first, or any second cell with the swap bonus, starts the swap that update carries out;
   * choosing the first cell again deselects it.
   */
  void makeMove(byte x, byte y, boolean swap)
  {
    // Normal selection needs an idle board and a free, movable cell; an armed lighting or bomb
    // accepts any cell, even during animation.
    if ( (animation == false && m_bFieldElements[y][x].m_state <= 0 && (m_bFieldElements[y][x].m_type != ELEMENT_GARBAGE && m_bFieldElements[y][x].m_type != ELEMENT_WALL) &&
         (m_bFieldElements[y][x].m_type != ELEMENT_WARP && m_bFieldElements[y][x].m_type != ELEMENT_EMPTY)) || lighting || bomb
        )
    {
      // Lighting cannot target a warp, and the swap bonus only moves regular chips.
      if (lighting && m_bFieldElements[y][x].m_type == ELEMENT_WARP)
      {
        return;
      }
      if (swap && m_bFieldElements[y][x].m_type < ELEMENT_TYPE1)
      {
        return;
      }
      // A pair is already waiting for its swap, so further picks are ignored.
      if (m_ElementIndex > 3)
      {
        return;
      }

      if ( (m_MoveElement[0] == x) && (m_MoveElement[1] == y))
      {
        // deselect
        m_ElementMoved = 0;
        // All selection state returns to nothing selected.
        m_ElementIndex = 0;
        m_SelectAnimation = 0;
        m_SelectedAnimationTime = 0;
        m_MoveElement[0] = -1;
        m_MoveElement[1] = -1;
        return;
      }

      // The cell's column and row fill the next two slots, 0-1 for the first cell or 2-3 for the
      // second.
      m_MoveElement[m_ElementIndex++] = x; // update horizontal selection
      m_MoveElement[m_ElementIndex++] = y; // update vertical selection

      if (m_ElementIndex == 2)
      {
        if (bomb == false && lighting == false)
        {
        }
      }

      m_GameFieldSelectionX = x;
      m_GameFieldSelectionY = y;
      // This target uses the cell's right and bottom edges, not the centre used elsewhere.
      m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * GAME_FIELD_CELL_W << 16;
      m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * GAME_FIELD_CELL_H << 16;

      if (m_ElementIndex == 4)
      {
        m_SelectionShowIdleTime = 0;
        // Neighbours differ by exactly 1 in one coordinate: (3,4) and (4,4) swap, while (3,4) and
        // (5,4) do not.
        if (Math.abs(m_MoveElement[0] - m_MoveElement[2]) + Math.abs(m_MoveElement[1] - m_MoveElement[3]) == 1 || swap)
        {
          if (swap)
          {
            this.bonus_cursor = false;
          }
          // update starts the two move animations on its next call.
          m_ElementMoved = 1; // do move
          m_SelectAnimation = 0;
          m_SelectedAnimationTime = 0;
          start_timer = true;
          SimpleCanvas.playSfx(9);
        }
        else
        {
          // not a neighbour: the new element becomes the selection
          if (swap == false)
          {
            // A cell that is not a neighbour becomes the new first cell.
            m_ElementIndex = 0;
            m_MoveElement[m_ElementIndex++] = x; // update horizontal selection
            m_MoveElement[m_ElementIndex++] = y; // update vertical selection
          }
          SimpleCanvas.playSfx(6); // select
          // One cell stays selected in every case on this path.
          m_ElementIndex = 2;
        }
      }
    }
  }

  /**
   * Moves the field cursor one step in direction 0 left, 1 up, 2 right or 3 down, skipping cells
   * whose code is below 1 (warp and border). Left and right wrap around the row, up past the top
   * moves to the HUD, and down at the bottom leaves the cursor where it was.
   */
  void nextElementSelect(int direction)
  {
    int x = (short) m_GameFieldSelectionX;
    int y = (short) m_GameFieldSelectionY;

    if (direction == 0) // LEFT
    {
      x = (short) (x - 1);
      // Example: moving left from column 1 meets the border at 0, wraps to 9, also border, and
      // stops at column 8 when it holds a cell.
      while (m_bField[y][x] < 1)
      {
        if (x > 0)
        {
          x = (short) (x - 1);
        }
        else
        {
          x = FIELD_HORIZONTAL_ELEMENTS - 1;
        }
      }
      m_GameFieldSelectionX = (byte) x;
      m_GameFieldSelectionY = (byte) y;
    }

    if (direction == 1) // UP
    {
      y = (short) (y - 1);
      while (m_bField[y][x] < 1)
      {
        if (y > 0)
        {
          y = (short) (y - 1);
        }
        else
        {
          // leaving the field at the top selects the hud
          m_SelectionLevel = 0;
          // The cursor heads for the currently chosen HUD slot.
          initMoveCursor = false;
          MoveCursor = false;
          m_GameFieldSelectionTargetXCalc = m_BonusOffset[m_BonusSelected][0] << 16;
          m_GameFieldSelectionTargetYCalc = m_BonusOffset[m_BonusSelected][1] << 16;
          MoveCursor = true;
          return;
        }
      }
      m_GameFieldSelectionX = (byte) x;
      m_GameFieldSelectionY = (byte) y;
    }

    if (direction == 2) // RIGHT
    {
      x = (short) (x + 1);
      while (m_bField[y][x] < 1)
      {
        if (x < FIELD_HORIZONTAL_ELEMENTS - 1)
        {
          x = (short) (x + 1);
        }
        else
        {
          // From the right border the scan restarts at column 0, which is border, and moves on to
          // column 1.
          x = 0;
        }
      }
      m_GameFieldSelectionX = (byte) x;
      m_GameFieldSelectionY = (byte) y;
    }

    if (direction == 3) // DOWN
    {
      y = (short) (y + 1);
      while (m_bField[y][x] < 1)
      {
        if (y < FIELD_VERTICAL_ELEMENTS - 1)
        {
          y = (short) (y + 1);
        }
        else
        {
          // Returns before any assignment, so the cursor does not move.
          return;
        }
      }
      m_GameFieldSelectionX = (byte) x;
      m_GameFieldSelectionY = (byte) y;
    }
  }

  /**
   * Second half of a refill: gives every regular chip a new random type and drops the whole board
   * in from 8 rows above, column by column. Bonuses, artefact parts, garbage, walls and every
   * cell's state stay as they were.
   */
  void refillElementsCreate()
  {
    for (int x = 0; x < FIELD_HORIZONTAL_ELEMENTS; x++)
    {
      for (int y = 0; y < FIELD_VERTICAL_ELEMENTS; y++)
      {
        // The part number is read before setElement and written back after it, so artefact cells
        // keep their numbering through the refill.
        byte artefactPart = m_bFieldElements[y][x].m_artefactPart;
        byte state = m_bFieldElements[y][x].m_state;
        if( (m_bField[y][x]>=ELEMENT_TYPE1 && m_bField[y][x]<=ELEMENT_TYPE5))
        {
          m_bField[y][x] = (byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1); // set new element type

        }
        m_bFieldElements[y][x].setElement(m_bField[y][x], x, y - MAX_VERTICAL_ELEMENTS, state);
        m_bFieldElements[y][x].fall(MAX_VERTICAL_ELEMENTS, false);
        // Same 250 ms stagger per column as the first build.
        m_bFieldElements[y][x].m_fallingDelay = (short) (x * 250);
        m_bFieldElements[y][x].m_artefactPart = artefactPart;
      }
    }
    // The rerolled board could contain lines; they are broken before the new elements land.
    removeMatch();
    SimpleCanvas.playSfx(8); // refill sfx
  }

  /**
   * First half of a refill: every element falls 8 rows, out of the field, each column after a
   * random 200 to 250 ms delay. The next update that finds the board idle calls
   * refillElementsCreate.
   */
  void refillElementsDrop()
  {
    for (int x = 0; x < FIELD_HORIZONTAL_ELEMENTS; x++)
    {
      int delay = 200 + SimpleCanvas.rnd(50);
      for (int y = 0; y < FIELD_VERTICAL_ELEMENTS; y++)
      {
        m_bFieldElements[y][x].fall(MAX_VERTICAL_ELEMENTS, false);
        m_bFieldElements[y][x].m_fallingDelay = (short) (delay);
      }
    }
  }

  /**
   * Frees the images, the level tables and the element objects, saves progress through
   * SimpleCanvas.updateData and puts the state back to GAMEINTRO, so the next start goes through
   * createGameField again.
   */
  void releaseGameField()
  {

    // update is suspended while the board is torn down and released again at the end.
    drop_update = true;
    redraw = false;
    // Clearing init makes the next INIT state run createGameField, which reloads everything freed
    // here.
    init = false;
    light_line = false;
    m_ScoreFont = null;
    mImageHighlight = null;
    mImagePause = null;
    for (int i = 0; i < m_GameFieldElemens2.length; i++)
    {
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
    m_Amulet = null;
    // The queues are cleared so a later board does not inherit targets from this one.
    garbage_elements.removeAllElements();
    lighing_elements.removeAllElements();
    available_moves.removeAllElements();
    // The run counts as a new game only when all lives are lost outside an ispy location; it then
    // restarts at the first level of the current map section.
    SimpleCanvas.g_newGame = (gameLives <= 0 && SimpleCanvas.g_ispy != 1);
    if (SimpleCanvas.g_newGame)
    {
      SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location];
    }
    // Saves progress and clears the request flag so it is honoured only once.
    SimpleCanvas.updateData(update_data);
    update_data = false;
    for (int i = 0; i < FIELD_HORIZONTAL_ELEMENTS; i++)
    {
      for (int k = 0; k < FIELD_VERTICAL_ELEMENTS; k++)
      {
        m_bFieldElements[k][i] = null;
      }
    }
    artefactData = null;
    try
    {
      // Collects garbage and waits half a second after freeing the images.
      c2ma.android.J2MEProxy.gc();
      Thread.sleep(500);
    }
    catch(Exception e)
    {
    }

    // The next update starts the intro chain again.
    m_CurrentState = GAME_FIELD_STATE_GAMEINTRO;
    drop_update = false;
    System.out.println("Release gamefield!!");

  }

  // replaces matches present at level start with a non-matching type
  void removeMatch()
  {
    // gameHourglass is parked in num_of_Hourglass while checkMatch runs and restored at the end.
    num_of_Hourglass = gameHourglass;
    gameHourglass = 0;
    // Scans without scoring; a found line also clears the popups the scan created.
    if (checkMatch(false))
    {
      // color doubles as a flag: it is set to ELEMENT_TYPE1 only when a middle cell is found, and
      // put back to ELEMENT_TYPE5 after each change.
      byte color = ELEMENT_TYPE5;
      int middleType = 0;
      int beforeType = 0;
      int afterType = 0;
      for (int i = 1; i < FIELD_VERTICAL_ELEMENTS - 1; i++)
      {
        for (int j = 1; j < FIELD_HORIZONTAL_ELEMENTS - 1; j++)
        {
          // Only middle cells of a run are changed, which breaks the line while keeping most of
          // the board.
          if (m_bMatchMap[i][j])
          {
            // For a vertical middle the replacement must also differ from the left and right
            // neighbours, so no horizontal line is formed in its place.
            if (m_bMatchMap[i - 1][j] && m_bMatchMap[i + 1][j])
            {
              // The cell's mark is cleared after the change, so the next cell below no longer sees
              // a marked cell above. Example: a vertical run in rows 1 to 5 is changed at rows 2
              // and 4 only.
              middleType = m_bFieldElements[i][j].m_type;
              beforeType = m_bFieldElements[i][j - 1].m_type;
              afterType = m_bFieldElements[i][j + 1].m_type;
              color = ELEMENT_TYPE1;
            }
            else if (m_bMatchMap[i][j - 1] && m_bMatchMap[i][j + 1])
            {
              middleType = m_bFieldElements[i][j].m_type;
              beforeType = m_bFieldElements[i - 1][j].m_type;
              afterType = m_bFieldElements[i + 1][j].m_type;
              color = ELEMENT_TYPE1;
            }
            if (color == ELEMENT_TYPE1)
            {
              // Three types are excluded and four candidates exist from ELEMENT_TYPE1 up, so the
              // result is always between ELEMENT_TYPE1 and ELEMENT_TYPE1 + 3. Example: middle 12,
              // left 10, right 11 gives 13.
              while (middleType == color || beforeType == color || afterType == color)
              {
                color++;
              }
              // Both grids are updated so they stay in step.
              m_bFieldElements[i][j].m_type = color;
              m_bField[i][j] = color;
              m_bMatchMap[i][j] = false;
              color = ELEMENT_TYPE5;
            }
          }
        }
      }
      // All marks are cleared after the pass, so the broken lines are not removed by update.
      for (int i = 1; i < FIELD_VERTICAL_ELEMENTS - 1; i++)
      {
        for (int j = 1; j < FIELD_HORIZONTAL_ELEMENTS - 1; j++)
        {
          m_bMatchMap[i][j] = false;
        }
      }
    }
    gameHourglass = num_of_Hourglass;
  }

  /**
   * Touch input: the Continue button on the level-complete screen; in play the bottom bar, the
   * amulet area and field cells. A touch inside the field is also remembered for
   * touchReleaseEvent.
   */
  void touchEvent(int fingerX, int fingerY)
  {
    // A press outside the field leaves nothing for touchReleaseEvent to act on.
    lastTouchX = -1;
    lastTouchY = -1;
    if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE)
    {
      // Same box as the drawn Continue button, x 90 to 450 and one button high.
      if (fingerX > 90 && fingerY > (short) (SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2) && fingerX < 450 &&
          fingerY < (short) (SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2) + SimpleMidlet.BUTTON_HEIGHT)
      {
        selectedContinue = 4;
      }
    }
    else
    if (m_CurrentState == GAME_FIELD_STATE_GAME && m_FieldArtefactPartsCollect != m_FieldArtefactParts && !using_lighting)
    {
      // The bottom bar is split into five 108-pixel slots: hourglass, lighting, pause, swap, bomb.
      // Example: x = 300 gives 300 * 5 / 540 = 2, pause.
      if (fingerY > (SimpleCanvas.AppHeight - m_GameFieldElemens[7].getHeight())) // bonus bar
      {
        m_BonusSelected = (byte) ( (fingerX * 5) / 540);
        switch(m_BonusSelected)
        {
        case 0: useHourglass(); break;
        case 1: useLighting(); bonus_cursor_offset = 4; break;
        case 2: SimpleCanvas.instance.pauseApp(); break;
        case 3: useSwap(); bonus_cursor_offset = 6; break;
        case 4: useBomb(); bonus_cursor_offset = 5; break;
        default: break;
        }
        start_timer = true;
      }
      // The amulet area is above the top HUD image, in the middle third of the screen width.
      if (fingerY < m_GameFieldElemens[6].getHeight()
          && (fingerX > SimpleCanvas.AppWidth / 3) && fingerX < (SimpleCanvas.AppWidth * 2 / 3)) // top amulet overlay
      {
        usePoseidon();
      }

      // The field covers x 2 to 538 and y 212 to 748.
      if (fingerX > GAME_FIELD_OFFSET_X && fingerX < (540 - GAME_FIELD_OFFSET_X) &&
          fingerY > GAME_FIELD_OFFSET_Y && fingerY < GAME_FIELD_OFFSET_Y + (MAX_VERTICAL_ELEMENTS) * GAME_FIELD_CELL_H) // touch inside the game field
      {
        lastTouchX = fingerX;
        lastTouchY = fingerY;
        // Pixel to cell with the border counted as 0; a touch at (140, 300) selects column 3, row
        // 2.
        makeMove( (byte) ( (fingerX - GAME_FIELD_OFFSET_X) / GAME_FIELD_CELL_W + 1),
                 (byte) ( (fingerY - GAME_FIELD_OFFSET_Y) / GAME_FIELD_CELL_H + 1), swap);
      }
    }
  }

  // turns a drag into a cursor key press
  void touchReleaseEvent(int fingerX, int fingerY)
  {
    // Compares the cells under press and release and sends the matching arrow key through
    // keyboardEvent, which then swaps with the neighbour or moves the cursor. Releases inside the
    // same cell do nothing.
    if (lastTouchX >= 0 && !using_lighting && m_CurrentState == GAME_FIELD_STATE_GAME && m_FieldArtefactPartsCollect != m_FieldArtefactParts)
    {
      // Both points are converted to cells with the same formulas, so only cell changes count.
      int lastElementX = getElementX(lastTouchX);
      int releaseElementX = getElementX(fingerX);
      int lastElementY = getElementY(lastTouchY);
      int releaseElementY = getElementY(fingerY);


      // The longer axis wins; equal distances count as horizontal.
      if (Math.abs(lastElementX - releaseElementX) >= Math.abs(lastElementY - releaseElementY))
      {
        if (lastElementX > releaseElementX)
        {
          // The glide flag is cleared so keyboardEvent does not ignore the synthetic key.
          MoveCursor = false;
          keyboardEvent(0, Canvas.LEFT);
        }
        else if (releaseElementX > lastElementX)
        {
          MoveCursor = false;
          keyboardEvent(0, Canvas.RIGHT);
        }
      }
      else
      {
        if (lastElementY > releaseElementY)
        {
          MoveCursor = false;
          keyboardEvent(0, Canvas.UP);
        }
        else if (releaseElementY > lastElementY)
        {
          MoveCursor = false;
          keyboardEvent(0, Canvas.DOWN);
        }
      }
    }
  }

  /**
   * One frame of the game, delta in milliseconds. Outside play it advances the intro and
   * level-complete states; in play it ages popups and hints, runs armed bonuses, moves and their
   * undo, kills marked elements and collects bonuses, refills and checks matches, ends the level
   * or the time, and shows tutorial hints.
   */
  void update(long delta)
  {
    if (drop_update == false)
    {
      // Counts down the charge flash started by checkMatch.
      if (poseidonChargeTime >= 0)
      {
        poseidonChargeTime--;
      }
      // Past the last location the end screen is shown once, and after its hint closes the game
      // restarts at location 0 in the next cycle, which raises the garbage limit.
      if (SimpleCanvas.g_location > 58)
      {
        // end of the game: show the final screen, then start the next cycle
        if (SimpleCanvas.showSplash == false && showEndScreen == false)
        {
          SimpleCanvas.initHint( (short) 540, SimpleCanvas.AppHeight, (short) 50, FINAL_TIMEOUT, (byte) 0);
          showEndScreen = true;
          return;
        }
        // Nothing else runs while the end hint is showing.
        if (!showEndScreen || SimpleCanvas.showHint)
        {
          return;
        }
        SimpleCanvas.g_location = 0;
        SimpleCanvas.ispy_location = 0;
        SimpleCanvas.g_cycle++;
        showEndScreen = false;
      }
      if (m_CurrentState == GAME_FIELD_STATE_GAMEINTRO)
      {
        System.out.println("GAME_FIELD_STATE_GAMEINTRO");
        // A new game without skipped intros starts with a splash, or goes directly to the location
        // intro in an ispy location.
        if (SimpleCanvas.g_skipintro == false && SimpleCanvas.g_newGame)
        {
          if (SimpleCanvas.g_ispy == 1)
          {
            m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
            SimpleCanvas.g_ispy = 0;
          }
          else
          {
            redraw = false;
            SimpleCanvas.initSplash((byte) 1, (byte) 0, (byte) 0);
            m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
          }
        }
        else
        {
          // Otherwise the intro splashes are skipped and the board is built at once.
          m_CurrentState = GAME_FIELD_STATE_INIT;
        }
      }
      else
      if (m_CurrentState == GAME_FIELD_STATE_LOCATIONINTRO)
      {
        System.out.println("SimpleCanvas.ispy_location= "+SimpleCanvas.ispy_location);
        System.out.println("SimpleCanvas.g_skipintro= "+SimpleCanvas.g_skipintro);
        // Skipping intros goes straight to building; otherwise the location splash for
        // ispy_location is shown first.
        if (SimpleCanvas.g_skipintro)
        {
          m_CurrentState = GAME_FIELD_STATE_INIT;
        }
        else
        {

          redraw = false;
          SimpleCanvas.initSplash((byte) 2, (byte) (SimpleCanvas.ispy_location + 1), SimpleCanvas.ispy_location);
          m_CurrentState = GAME_FIELD_STATE_LOCATIONMAP;
        }
      }
      else
      if (m_CurrentState == GAME_FIELD_STATE_LOCATIONMAP)
      {
        System.out.println("GAME_FIELD_STATE_LOCATIONMAP");
        // The map splash is the last step before the board is built.
        if (SimpleCanvas.g_skipintro)
        {
          m_CurrentState = GAME_FIELD_STATE_INIT;
        }
        else
        {
          redraw = false;
          SimpleCanvas.initSplash((byte) 4, (byte) -1, (byte) 0);
          m_CurrentState = GAME_FIELD_STATE_INIT;
        }
      }
      else
      if (m_CurrentState == GAME_FIELD_STATE_INIT)
      {
        System.out.println("GAME_FIELD_STATE_INIT");
        try
        {
          // The first build loads everything through createGameField, which calls initGameField
          // itself; later entries only rebuild the board.
          if (init == false)
          {
            SimpleCanvas.initLoading((byte) 20);
            createGameField();
            SimpleCanvas.loadingUpdate();
            init = true;
            SimpleCanvas.stopAll();
            m_CurrentState = GAME_FIELD_STATE_GAME;
          }
          else
          {
            m_CurrentState = GAME_FIELD_STATE_GAME;
            initGameField();
          }

        }
        catch(Exception err)
        {
          System.out.println("tutaj");
        }
      }
      else
      if (m_CurrentState == GAME_FIELD_STATE_GAME)
      {
        // age and remove floating points
        if (points.size() > 0)
        {
          // Popups whose time has run out are removed; stepping i back keeps the next entry from
          // being skipped.
          for (int i = 0; i < points.size(); i++)
          {
            int timeleft = (int) ( ( (Integer) points_time.elementAt(i)).intValue() - delta);
            if (timeleft < 0)
            {
              points.removeElementAt(i);
              points_coords.removeElementAt(i);
              points_time.removeElementAt(i);
              i--;
            }
            else
            {
              points_time.setElementAt(new Integer(timeleft), i);
            }
          }
        }
        // display an available move after the idle timeout
        if (available_moves.size() > 0 && !m_SelectionShow && !animation)
        {
          // After HINT_TIMEOUT of idle play the next stored move is shown, and the index wraps to
          // the first move after the last.
          if (m_SelectionShowIdleTime >= HINT_TIMEOUT)
          {
            int move = ( (Integer) available_moves.elementAt(currentAvailableMove)).intValue();
            byte next = 0;
            if (currentAvailableMove + 1 < available_moves.size())
            {
              next = (byte) ( (currentAvailableMove + 1));
            }
            currentAvailableMove = next;
            // Rectangle from the first cell's top-left to the second cell's bottom-right. Example:
            // move (3,5)-(4,5) gives x 136 to 270 and y 480 to 547.
            m_SelectionRect[0] = (short) ( ( (move >> 24) - 1) * GameField.GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X);
            m_SelectionRect[1] = (short) ( ( (move >> 16 & 0xff) - 1) * GameField.GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y);
            m_SelectionRect[2] = (short) ( ( (move >> 8 & 0xff) - 1) * GameField.GAME_FIELD_CELL_W + GameField.GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X);
            m_SelectionRect[3] = (short) ( ( (move & 0xff) - 1) * GameField.GAME_FIELD_CELL_H + GameField.GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y);
            // All 20 trail points start at the top-left corner.
            for (int i = 0; i < 20; i++)
            {
              m_SelectionCoordinates[i * 2] = m_SelectionRect[0];
              m_SelectionCoordinates[i * 2 + 1] = m_SelectionRect[1];
            }
            m_SelectionShowTime = 0;
            m_SelectionShow = true;
            m_SelectionHide = false;
          }
        }
        else if (m_SelectionShow)
        {
          // Any animation or new player action hides the hint.
          if (animation || m_SelectionShowIdleTime < HINT_TIMEOUT)
          {
            m_SelectionShow = false;
          }
          // After HINT_TIMEOUT of showing, the trail stops growing; it is switched off once the
          // tail has caught up with the head.
          if (m_SelectionShowTime > HINT_TIMEOUT)
          {
            if ( (m_SelectionCoordinates[0] == m_SelectionCoordinates[2 * 19]) && (m_SelectionCoordinates[1] == m_SelectionCoordinates[
                2 * 19 + 1]))
            {
              m_SelectionShow = false;
              m_SelectionHide = false;
            }
            else
            {
              m_SelectionHide = true;
            }
          }
          else
          {
            if (start_timer)
            {
              m_SelectionShowTime += delta;
            }
          }
        }

        // The idle clock only runs between moves, once the timer has started.
        if (start_timer && !animation)
        {
          m_SelectionShowIdleTime += delta;
        }
        else
        {
          m_SelectionShowIdleTime = 0;
        }

        // move the hint trail around the rectangle
        if (m_SelectionShow)
        {
          // The trail advances at 402 pixels per second in 4-pixel steps; with delta 16 that is 6
          // pixels, one step with 2 left over.
          m_SelectionLen += (int) (402L * delta) / 1000;
          int step = 4;
          while (m_SelectionLen > 4)
          {
            m_SelectionLen -= 4;
            // Each step shifts every point one slot back, so the trail follows its head.
            for (int i = 19; i >= 1; i--)
            {
              m_SelectionCoordinates[i * 2] = m_SelectionCoordinates[ (i - 1) * 2];
              m_SelectionCoordinates[i * 2 + 1] = m_SelectionCoordinates[ (i - 1) * 2 + 1];
            }
            // In hide mode the head stays still, so after 19 steps every point sits on it.
            if (m_SelectionHide)
            {
              break;
            }
            // The head moves clockwise: along the top to the right, down the right side, left
            // along the bottom and up the left side; what remains of the step after a corner
            // carries on along the next edge.
            if (m_SelectionCoordinates[1] == m_SelectionRect[1]) // top
            {
              if (m_SelectionCoordinates[0] + step < m_SelectionRect[2])
              {
                m_SelectionCoordinates[0] = (short) (m_SelectionCoordinates[0] + step);
              }
              else
              {
                step = step - (m_SelectionRect[2] - m_SelectionCoordinates[0]);
                m_SelectionCoordinates[0] = m_SelectionRect[2];
              }
            }
            if (m_SelectionCoordinates[0] == m_SelectionRect[2]) // right
            {
              if (m_SelectionCoordinates[1] + step < m_SelectionRect[3])
              {
                m_SelectionCoordinates[1] = (short) (m_SelectionCoordinates[1] + step);
              }
              else
              {
                step = step - (m_SelectionRect[3] - m_SelectionCoordinates[1]);
                m_SelectionCoordinates[1] = m_SelectionRect[3];
              }
            }
            if (m_SelectionCoordinates[1] == m_SelectionRect[3]) // bottom
            {
              if (m_SelectionCoordinates[0] - step > m_SelectionRect[0])
              {
                m_SelectionCoordinates[0] = (short) (m_SelectionCoordinates[0] - step);
              }
              else
              {
                step = step - (m_SelectionCoordinates[0] - m_SelectionRect[0]);
                m_SelectionCoordinates[0] = m_SelectionRect[0];
              }
            }
            if (m_SelectionCoordinates[0] == m_SelectionRect[0]) // left
            {
              if (m_SelectionCoordinates[1] - step > m_SelectionRect[1])
              {
                m_SelectionCoordinates[1] = (short) (m_SelectionCoordinates[1] - step);
              }
              else
              {
                step = step - (m_SelectionCoordinates[1] - m_SelectionRect[1]);
                m_SelectionCoordinates[1] = m_SelectionRect[1];
              }
            }
          }
        }

        // With a full amulet a one-time hint appears on the first two locations, and the glow
        // steps through 1 to 7 every 100 ms.
        if (poseidonEnergy >= 65536)
        {
          if (SimpleCanvas.showHint == false && !animation && amulet_hint == false && SimpleCanvas.g_location < 2)
          {
            SimpleCanvas.initHint( (short) 432, (short) (SimpleCanvas.AppHeight / 3), (short) 131, HINT_TIMEOUT, (byte) 0);
            amulet_hint = true;
          }
          if (m_amulettime < 100)
          {
            m_amulettime += delta;
          }
          else
          {
            m_amulettime -= 100;
            m_amuletoffset = (byte) ( (m_amuletoffset < 7) ? m_amuletoffset + 1 : 1);
          }
        }
        else
        {
          // A charge hint appears once when the amulet first holds some energy in cycle 0.
          if (SimpleCanvas.showHint == false && !animation && poseidonEnergy > 0 && amulet_chargehint == false && SimpleCanvas.g_location >= 0 &&
              SimpleCanvas.g_cycle == 0)
          {
            SimpleCanvas.initHint( (short) 432, (short) (SimpleCanvas.AppHeight / 3), (short) 132, HINT_TIMEOUT, (byte) 0);
            amulet_chargehint = true;
          }
          m_amuletoffset = 0;
        }

        // grow the hud artefact fill towards the collected share
        if ( (m_FieldArtefactPartsView >> 16) < (m_FieldArtefactPartsCollect *
                                                 GAME_FIELD_CELL_H) / (m_FieldArtefactParts > 0 ? m_FieldArtefactParts : 1))
        {
          // The fill grows by its whole target over 3000 ms and is clamped at the target. Example:
          // a 33-pixel target grows by 33 * 65536 * 30 / 3000 in a 30 ms frame, about a third of a
          // pixel.
          m_FieldArtefactPartsView += ( (m_FieldArtefactPartsCollect * GAME_FIELD_CELL_H) / (m_FieldArtefactParts > 0 ? m_FieldArtefactParts : 1) << 16) *
                                      delta / 3000;
          if ( (m_FieldArtefactPartsView >> 16) > (m_FieldArtefactPartsCollect * GAME_FIELD_CELL_H) / (m_FieldArtefactParts > 0 ?
              m_FieldArtefactParts : 1))
          {
            m_FieldArtefactPartsView = ( (m_FieldArtefactPartsCollect * GAME_FIELD_CELL_H) / (m_FieldArtefactParts > 0 ? m_FieldArtefactParts : 1)) <<
                                       16;
          }
        }

        // Starts the drop: the selection is cleared and every element falls off;
        // refillElementsCreate runs later, once nothing animates.
        if (refillstate == DROP_REFILL)
        {
          m_ElementIndex = 0;
          m_SelectedAnimationTime = 0;
          light_line = false;
          refillstate = CREATE_REFILL;
          refillElementsDrop();
        }

        if (light_line)
        {
          for (int i = 1; i < FIELD_HORIZONTAL_ELEMENTS - 1; i++)
          {
            light_line_coord[i] += ( (light_line_speed * delta));
          }
          // Row 8 starts furthest left, so when it passes the field's 536-pixel width every row
          // has crossed; at about 0.71 pixels per ms a sweep takes roughly 1.5 s.
          if ( (light_line_coord[8] >> 16) > MAX_HORIZONTAL_ELEMENTS * GAME_FIELD_CELL_W)
          {
            light_line = false;
          }

        }
        else
        {
          // Between sweeps the rows wait HINT_TIMEOUT, then start again left of the field with a
          // random shift of up to 20 pixels.
          if (light_line_delay < HINT_TIMEOUT)
          {
            light_line_delay += delta;
          }
          else
          {
            for (int i = 1; i < FIELD_HORIZONTAL_ELEMENTS - 1; i++)
            {
              light_line_coord[i] = (-( (i * GAME_FIELD_CELL_W) << 16)) + ( (SimpleCanvas.rnd(40) - 20) << 16);
            }
            light_line = true;
            light_line_delay = 0;
          }
        }


        m_SelectedAnimationTime += delta;
        // 40 ms per frame over 36 frames, a cycle of 1.44 s.
        m_SelectAnimation = (byte) ( (m_SelectedAnimationTime / 40) % GAME_FIELD_ELEMENT_FRAMES);

        // reset animation
        if ( (m_ElementIndex == 2 && last_m_ElementIndex == 0) || ( (m_SelectedAnimationTime < 0)) || (last_m_GameFieldSelectionX !=
            m_GameFieldSelectionX) || (last_m_GameFieldSelectionY != m_GameFieldSelectionY))
        {
          // Restarts the animation when a cell is first selected, when the short time wraps
          // negative after about 32.7 s, or when the cursor changes cell.
          m_SelectAnimation = 0;
          m_SelectedAnimationTime = 0;
        }
        last_m_ElementIndex = m_ElementIndex;
        last_m_GameFieldSelectionX = m_GameFieldSelectionX;
        last_m_GameFieldSelectionY = m_GameFieldSelectionY;
        // The flag is rebuilt from scratch below: active bonuses, element animations and new
        // matches each set it.
        animation=false;
        // The bomb fires as soon as one cell is selected and marks the regular chips in the 3 by 3
        // block centred on it; bonuses, artefact, walls and garbage in the block survive.
        if(m_ElementIndex==2 && bomb)
        {
          // the bomb clears the 3x3 area around the selected element
          this.bonus_cursor = false;
          animation=true;
          int startY=m_MoveElement[1]-1;
          for(int k=0;k<3;k++)
          {
            int startX=m_MoveElement[0]-1;
            for(int i=0;i<3;i++)
            {
              if(m_bFieldElements[startY][startX].m_type>=ELEMENT_TYPE1 && m_bFieldElements[startY][startX].m_type<=ELEMENT_TYPE5)
              {
                m_bMatchMap[startY][startX]=true;
              }
              startX++;
            }
            startY++;
          }
          // In god mode the last bomb is never used up.
          if (!SimpleCanvas.godMode || gameBomb > 1)
          {
            gameBomb--;
          }
          m_ElementIndex=0;
          bomb=false;
        }

        // A lighting run only continues while lighting stays armed.
        if(!lighting)
        	using_lighting =false;

        // Lighting fires on the selected cell's type and keeps running over several frames through
        // using_lighting.
        if ((m_ElementIndex==2 && lighting) || using_lighting)
        {
          // the lighting hits every element of the selected type, one at a time
          this.bonus_cursor = false;
          animation=true;
          if(!lighting_init)
          {
            // Queues every cell of the selected cell's type, including the selected cell itself.
            byte color=m_bField[m_MoveElement[1]][m_MoveElement[0]];
            for(int y=FIELD_VERTICAL_ELEMENTS-1;y>0;y--)
            {
              for(int x=0;x<FIELD_HORIZONTAL_ELEMENTS;x++)
              {
                if(m_bField[y][x]==color)
                  lighing_elements.addElement(new Short((short)((y<<8)+x)));
              }
            }
            lighting_init=true;
            using_lighting=true;
          }
          else
          if(!energy_shot)
          {
            // Shots are fired one at a time; when the queue is empty the run ends and one lighting
            // is used up, refunded in god mode.
            if(lighing_elements.size()==0)
            {
              lighting=lighting_init=false;
              m_ElementIndex=0;
              gameLighting--;
              if(SimpleCanvas.godMode)
                gameLighting++;
              using_lighting=false;
            }
            else
            {
              // Targets are hit in random order.
              int ind=SimpleCanvas.rnd(lighing_elements.size());
              energy_target=( (Short)lighing_elements.elementAt(ind)).shortValue();
              lighing_elements.removeElementAt(ind);
              m_EnergyScreenGroundY=((energy_target>>8)-1)*GAME_FIELD_CELL_H+GAME_FIELD_OFFSET_Y;
              m_EnergyScreenGroundX=((energy_target&0xff)-1)*GAME_FIELD_CELL_W+GAME_FIELD_OFFSET_X;
              // The shot starts at the field top above its target column, so only y changes during
              // flight.
              m_EnergyScreenYCalc=m_EnergyScreenY=GAME_FIELD_OFFSET_Y;
              m_EnergyScreenXCalc=m_EnergyScreenX=m_EnergyScreenGroundX;
              m_EnergyScreenYCalc<<=16;
              m_EnergyScreenXCalc<<=16;
              // Acceleration is one tenth of the distance per millisecond in fixed point, so the
              // shot lands within a few frames. Example: 200 pixels down with delta 16 passes the
              // target on the second frame and is clamped to it.
              m_EnergyGravityVy=(m_EnergyScreenGroundY-m_EnergyScreenY)*65536/10;
              m_EnergyGravityVx=(m_EnergyScreenGroundX-m_EnergyScreenX)*65536/10;
              energy_shot=true;
            }
          }
          else // update energy dynamic shot
          {
            // On arrival the target is marked for removal and the next shot may start.
            if(m_EnergyScreenY==m_EnergyScreenGroundY && m_EnergyScreenX==m_EnergyScreenGroundX) // set hit state
            {
              m_EnergyVx=m_EnergyVy=0;
              energy_shot=false;
              m_bMatchMap[energy_target>>8][energy_target&0xff]=true;
            }
            else
            {
              // Position moves by the old velocity before the velocity grows by acceleration times
              // delta.
              m_EnergyScreenYCalc+=m_EnergyVy;
              m_EnergyScreenXCalc+=m_EnergyVx;
              m_EnergyVy+=m_EnergyGravityVy*delta;
              m_EnergyVx+=m_EnergyGravityVx*delta;
              m_EnergyScreenY=m_EnergyScreenYCalc>>16;
              m_EnergyScreenX=m_EnergyScreenXCalc>>16;
              // The clamps stop the projectile at the target on the side it travels toward, so the
              // exact-equality test above is eventually met.
              if(m_EnergyGravityVx<0)
              {
            m_EnergyScreenX=(m_EnergyScreenX<m_EnergyScreenGroundX)?m_EnergyScreenGroundX:m_EnergyScreenX;
              }
              else if(m_EnergyGravityVx>0)
              {
              m_EnergyScreenX=(m_EnergyScreenX>m_EnergyScreenGroundX)?m_EnergyScreenGroundX:m_EnergyScreenX;
              }
              if(m_EnergyGravityVy<0)
              {
                m_EnergyScreenY=(m_EnergyScreenY<m_EnergyScreenGroundY)?m_EnergyScreenGroundY:m_EnergyScreenY;
              }
              else if(m_EnergyGravityVy>0)
              {
                m_EnergyScreenY=(m_EnergyScreenY>m_EnergyScreenGroundY)?m_EnergyScreenGroundY:m_EnergyScreenY;
              }
            }
          }
        }

        if(poseidon)
        {
          // the amulet shoots at bonuses, one garbage element and random elements
          this.bonus_cursor = false;
          // The amulet keeps the board busy until its last shot lands.
          animation=true;
          // Queue building: per column, scanning up from the bottom, the last chip or garbage cell
          // seen below is queued when a bonus or artefact sits above it, so removing it brings the
          // bonus down; one random garbage cell and fourteen random chips follow.
          if(!poseidon_init)
          {
            short last_t=-1;
            for(int x=0;x<FIELD_HORIZONTAL_ELEMENTS;x++)
            {
            last_t=-1;
            // last_t is reset per column, so targets never come from another column.
            for(int y=FIELD_VERTICAL_ELEMENTS-1;y>0;y--)
            {
                if((m_bField[y][x]>=ELEMENT_ARTEFACT && m_bField[y][x]<=ELEMENT_SWAP) && last_t>=0
                    && lighing_elements.contains(new Short((short)(last_t)))==false)
                {
                  lighing_elements.addElement(new Short((short)(last_t)));
                }
                else if(m_bField[y][x]>=ELEMENT_GARBAGE && m_bField[y][x]<=ELEMENT_TYPE5)
                {
                  last_t=(short)((y<<8)+x);
                }

              // Every garbage cell is a candidate; only one of them is queued.
              if(m_bField[y][x]==ELEMENT_GARBAGE)
  			  {
            	  garbage_elements.addElement(new Short((short)((y<<8)+x)));
			  }
            }
            }
            if(garbage_elements.size() > 0)
            {
            	int elem = SimpleCanvas.rnd(garbage_elements.size());
            	lighing_elements.addElement(garbage_elements.elementAt(elem));
            	garbage_elements.removeAllElements();
			}
            int i=0;
            // This loop runs until it has found 14 distinct regular cells not already queued among
            // the positions rnd(8) + 1 can give, so the field must hold that many there.
            while(i<14)
            {
              int a=SimpleCanvas.rnd(8)+1;
              int b=SimpleCanvas.rnd(8)+1;
              // Duplicate picks and non-chip cells are rejected and rolled again.
              if((m_bField[b][a]>=ELEMENT_TYPE1 && m_bField[b][a]<=ELEMENT_TYPE5) && lighing_elements.contains(new Short((short)((b<<8)+a))) == false)
              {
                i++;
                lighing_elements.addElement(new Short((short)(a+(b<<8))));
              }
            }
            if(lighing_elements.size() > 0)
            {
              // Each shot shrinks the amulet height by an equal share.
              amuletClipHeightDelta=amuletClipHeight/lighing_elements.size();
            }
            poseidon_init=true;
          }
          else
          if(!energy_shot)
          {

            // When every target has been shot the amulet is emptied and the run ends.
            if(lighing_elements.size()==0)
            {
              poseidonEnergy=0;
              poseidon_init=false;
              poseidon=false;
              m_ElementIndex=0;
            }
            else
            {
              int ind=SimpleCanvas.rnd(lighing_elements.size());
              energy_target=( (Short)lighing_elements.elementAt(ind)).shortValue();
              lighing_elements.removeElementAt(ind);

              // Amulet shots start at (270, 106), the middle of the screen width.
              m_EnergyScreenYCalc=m_EnergyScreenY=106;
              m_EnergyScreenXCalc=m_EnergyScreenX=270;
              m_EnergyScreenYCalc<<=16;
              m_EnergyScreenXCalc<<=16;

              m_EnergyScreenGroundY=((energy_target>>8)-1)*GAME_FIELD_CELL_H+GAME_FIELD_OFFSET_Y;
              m_EnergyScreenGroundX=((energy_target&0xff)-1)*GAME_FIELD_CELL_W+GAME_FIELD_OFFSET_X;

              // One five-hundredth of the distance per millisecond in fixed point gives a much
              // slower arc than the lighting bolt.
              m_EnergyGravityVy=(m_EnergyScreenGroundY-m_EnergyScreenY)*65536/500;
              m_EnergyGravityVx=(m_EnergyScreenGroundX-m_EnergyScreenX)*65536/500;
              energy_shot=true;
              amuletClipHeight-=amuletClipHeightDelta;
              amuletClipHeight=(amuletClipHeight<0)?0:amuletClipHeight;
            }
            // The shot sound plays on every frame that starts a shot or finds the queue empty.
            SimpleCanvas.playSfx(1);
          }
          else // update energy dynamic shot
          {
            if(m_EnergyScreenY==m_EnergyScreenGroundY && m_EnergyScreenX==m_EnergyScreenGroundX) // set hit state
            {
              m_EnergyVx=m_EnergyVy=0;
              energy_shot=false;
              m_bMatchMap[energy_target>>8][energy_target&0xff]=true;
            }
            else
            {
              m_EnergyScreenYCalc+=m_EnergyVy;
              m_EnergyScreenXCalc+=m_EnergyVx;
              m_EnergyVy+=m_EnergyGravityVy*delta;
              m_EnergyVx+=m_EnergyGravityVx*delta;
              m_EnergyScreenY=m_EnergyScreenYCalc>>16;
              m_EnergyScreenX=m_EnergyScreenXCalc>>16;
              if(m_EnergyGravityVx<0)
              {
                m_EnergyScreenX=(m_EnergyScreenX<m_EnergyScreenGroundX)?m_EnergyScreenGroundX:m_EnergyScreenX;
              }
              else if(m_EnergyGravityVx>0)
              {
                m_EnergyScreenX=(m_EnergyScreenX>m_EnergyScreenGroundX)?m_EnergyScreenGroundX:m_EnergyScreenX;
              }
              if(m_EnergyGravityVy<0)
              {
                m_EnergyScreenY=(m_EnergyScreenY<m_EnergyScreenGroundY)?m_EnergyScreenGroundY:m_EnergyScreenY;
              }
              else if(m_EnergyGravityVy>0)
              {
                m_EnergyScreenY=(m_EnergyScreenY>m_EnergyScreenGroundY)?m_EnergyScreenGroundY:m_EnergyScreenY;
              }
            }
          }
        }

        // A pair selected in makeMove starts both move animations toward each other's cell; the
        // grids are only swapped once the animations end.
        if (m_ElementMoved == 1)
        {
          m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]].move(m_MoveElement[2], m_MoveElement[3]);
          m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]].move(m_MoveElement[0], m_MoveElement[1]);
          m_ElementMoved = 2; // do move
        }
        // Rows are scanned bottom-up over all columns, border included.
        for (int i = FIELD_VERTICAL_ELEMENTS - 1; i > 0; i--)
        {
          for (int j = 0; j < FIELD_HORIZONTAL_ELEMENTS; j++)
          {
            // A marked element either survives, is dead and gets collected, or starts to die; it
            // takes several updates to go from mark to empty cell.
            if (m_bMatchMap[i][j] == true) // dead or alive
            {
              // A surviving element keeps its place and loses the mark.
              if (m_bFieldElements[i][j].m_survive == true)
              {
                m_bMatchMap[i][j] = false;
                m_bFieldElements[i][j].m_survive = false;
              }
              else
              if (m_bFieldElements[i][j].m_dead == true)
              {
                // collect the bonus of the removed element
                switch(m_bField[i][j])
                {
                // A removed bonus raises its HUD count, and its first collection shows a hint
                // once.
                case ELEMENT_BOMB:
                  gameBomb++;
                  if(SimpleCanvas.showHint == false && bomb_get_hint == false)
                  {
                    SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)179,HINT_TIMEOUT,(byte)0);
                    bomb_get_hint=true;
                  }
                  break;
                case ELEMENT_TIME:
                  gameHourglass++;
                  if(SimpleCanvas.showHint == false && hour_get_hint == false)
                  {
                    SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)181,HINT_TIMEOUT,(byte)0);
                    hour_get_hint=true;
                  }
                  break;
                case ELEMENT_LIFE:
                  gameLives++;
                  break;
                case ELEMENT_LIGHT:
                  gameLighting++;
                  if(SimpleCanvas.showHint == false && light_get_hint == false)
                  {
                    SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)180,HINT_TIMEOUT,(byte)0);
                    light_get_hint=true;
                  }
                  break;
                case ELEMENT_SWAP:
                  gameSwap++;
                  if(SimpleCanvas.showHint == false && swap_get_hint == false)
                  {
                    SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)178,HINT_TIMEOUT,(byte)0);
                    swap_get_hint=true;
                  }
                  break;
                default:
                  break;
                }
                // return to original state
                m_bField[i][j] = ELEMENT_EMPTY;
                // The dead element stays in its slot as an empty cell, so checkFallItems can fill
                // it.
                m_bFieldElements[i][j].m_type = ELEMENT_EMPTY;
                m_bFieldElements[i][j].m_dead = false;
                m_bMatchMap[i][j] = false;

                // Removing an artefact part counts toward the level goal.
                if(m_bFieldElements[i][j].m_artefactPart>0)
                  m_FieldArtefactPartsCollect++;
              }
              else
              {
                m_bFieldElements[i][j].die();
              }
              // In jesus mode any removal completes the artefact.
              if(SimpleCanvas.jesusMode)
            	  m_FieldArtefactPartsCollect = m_FieldArtefactParts;
            }
            // An element that finished falling copies its type into m_bField, bringing the two
            // grids back in step.
            if (m_bFieldElements[i][j].m_falldown == true)
            {
              m_bFieldElements[i][j].m_falldown = false;
              m_bField[i][j] = m_bFieldElements[i][j].m_type;
            }

            // update(delta) is called first so every element advances even after animation is
            // already true.
            animation = m_bFieldElements[i][j].update(delta) || animation;
          }
        }
        // The second refill step waits until the drop animation has finished.
        if (SimpleCanvas.showHint == false && animation == false && (refillstate == CREATE_REFILL))
        {
        	SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)102,HINT_TIMEOUT,(byte)0);
        	refillElementsCreate();
        	animation = true;
        	refillstate = NO_REFILL;
        }
        // The light sweep stops while anything moves or a bonus waits for a target.
        if(light_line && (animation || bonus_cursor))
        {
        	light_line = false;
        	light_line_delay = 0;
        }
        // The swap animation has ended, so the element references and the type grid exchange their
        // two cells.
        if (animation == false && m_ElementMoved == 2)
        {
          m_SwapElement = m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]];
          m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]] = m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]];
          m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]] = m_SwapElement;
          m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]].m_move = false;
          m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]].m_move = false;
          m_bField[m_MoveElement[1]][m_MoveElement[0]] = m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]].m_type;
          m_bField[m_MoveElement[3]][m_MoveElement[2]] = m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]].m_type;
          // time to do match test
          m_matchmap_update = true;
          // update then waits for checkMatch to decide whether the move stands.
          m_ElementMoved = 3; // move done
        }

        if (!animation && m_matchmap_update == true)
        {
          // A found line keeps the board animating while its cells die.
          animation = checkMatch(true);
        }

        if(m_ElementMoved==3)
        {
          // The move stands if it made a line, if it was already the undo, or if it used the swap
          // bonus, which swaps without needing a match and is used up here.
          if(animation || m_backMove || swap)
          {
            m_ElementMoved = 0;
            m_ElementIndex = 0;
            m_MoveElement[3] = m_MoveElement[2] = m_MoveElement[1] = m_MoveElement[0] = 0;
            m_backMove=false;
            if(swap)
            {
              gameSwap--;
              swap=false;
            }
          }
          else
          {
            // no match: swap the elements back
            m_GameFieldSelectionX = m_MoveElement[0];
            // The cursor returns to the first cell of the failed move.
            m_GameFieldSelectionY = m_MoveElement[1];
            initMoveCursor=false;
            MoveCursor=false;
            m_GameFieldSelectionTargetXCalc = ( (m_GameFieldSelectionX - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X + 34) << 16;
            m_GameFieldSelectionTargetYCalc = ( (m_GameFieldSelectionY - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y + 34) << 16;
            MoveCursor=true;
            // The coordinates are exchanged and the move restarts, so the two elements animate
            // back to their cells.
            m_ElementMoved=1;
            byte temp=m_MoveElement[0];
            m_MoveElement[0]=m_MoveElement[2];
            m_MoveElement[2]=temp;
            temp=m_MoveElement[1];
            m_MoveElement[1]=m_MoveElement[3];
            m_MoveElement[3]=temp;
            m_backMove=true;
          }
        }

        // bonuses, artefact parts and garbage at the bottom of a column are collected
        if (!animation && m_backMove==false)
        {
          // A bonus, the artefact or garbage resting on a column's bottom row is marked for
          // removal and collected; the artefact sound wins over the garbage sound.
          boolean shootGarbage = false;
          boolean shootArtefact =false;
          for (int i = 1; i < FIELD_HORIZONTAL_ELEMENTS - 1; i++)
          {
            // Border columns hold -1 and are skipped.
            if(m_FeildBottoms[i]!=-1)
            {
              byte index = m_bField[m_FeildBottoms[i]][i];
              if(((index>=ELEMENT_ARTEFACT && index<=ELEMENT_SWAP) || index==ELEMENT_GARBAGE))
              {
                m_bMatchMap[m_FeildBottoms[i]][i] = true;
                if(index == ELEMENT_ARTEFACT)
                {
                	shootGarbage = true;
                	shootArtefact = true;
                }
                else
                {
                	shootGarbage = true;
                }
              }
            }
          }
          if(shootArtefact)
          {
            SimpleCanvas.playSfx(4);
          }
          else
          if(shootGarbage)
          {
          	SimpleCanvas.playSfx(3);
          }
        }

        if (!animation)
        {
          // Only an idle board refills; a fall requests another match check.
          m_matchmap_update=checkFallItems();
        }

        // The level ends once nothing animates, no refill is pending and every artefact part is
        // collected.
        if (!animation && !m_matchmap_update && m_FieldArtefactPartsCollect == m_FieldArtefactParts) // level complete here
        {
          // remaining time gives bonus points
          if (currentTime > 0)
          {
            // Time used in seconds, before the remaining time is converted into points.
            last_level_time = (totalTime - currentTime) / 1000;
            last_level_timebonus = 0;
            // 150 points per started 30 seconds left. Example: 75000 ms gives three steps, 450
            // points.
            while (currentTime > 0)
            {
              currentTime -= 30000;
              gamePoints += 150;
              last_level_timebonus += 150;
              currentTime = currentTime < 0 ? 0 : currentTime;
            }
            // The score is saved only inside this branch, when time was left.
            last_level_score = gamePoints - SimpleCanvas.g_points;
            SimpleCanvas.g_points = gamePoints;
          }

          try
          {
            // Blocks the calling thread for a second before the level-complete screen.
            Thread.sleep(1000);
          }
          catch(Exception e)
          {}
          m_CurrentState = GAME_FIELD_STATE_LEVEL_COMPLETE;
          selectedContinue = 0;
          byte artefact_w = artefactData[m_FieldArtefactId][0];
          byte artefact_h = artefactData[m_FieldArtefactId][0];
          byte piecesCount = artefactData[m_FieldArtefactId][2];
          // Centring offsets for the finished picture, whose width doubles as its height.
          int offsetX = (540 - artefact_w) >> 1;
          int offsetY = (SimpleCanvas.AppHeight - artefact_h) >> 1;
          // start and end positions of the flying artefact pieces
          buildDelay = 0;

          // Piece counts 3, 4 and 5 map to rows 0, 1 and 2 of m_BuildPos.
          short shifted_offset = (short) (piecesCount - 3);
          for (int i = 0; i < piecesCount; i++)
          {
            // Start positions move 33.5 pixels up and left; targets are the piece offsets inside
            // the picture plus the centring offsets.
            m_BuildArtefact[i][0] = m_BuildPos[shifted_offset][i * 2] - 2195456;
            m_BuildArtefact[i][1] = m_BuildPos[shifted_offset][i * 2 + 1] - 2195456;
            m_BuildArtefact[i][2] = (artefactData[m_FieldArtefactId][i * 2 + 3] + offsetX);
            m_BuildArtefact[i][3] = (artefactData[m_FieldArtefactId][i * 2 + 4] + offsetY);
            // Pieces wait until buildDelay passes buildDelayMax.
            m_BuildArtefact[i][4] = 0; // velocity on X-Y
            m_BuildArtefact[i][5] = 0;
            m_BuildArtefact[i][6] = 0; // acceleration on X-Y
            m_BuildArtefact[i][7] = 0;
          }

          // The rest of the frame is skipped; the next update runs the level-complete state.
          return;
        }
        else if (!animation && available_moves.size() == 0) // no moves left
        {
          // No move is possible: the board drops and is rebuilt on the following updates.
          refillstate = DROP_REFILL;
        }

        // calc timer
        if (start_timer)
        {
          // The timer starts only after the first action and stops at 0.
          currentTime -= delta;
          currentTime = currentTime < 0 ? 0 : currentTime;
          // A warning appears once when a minute or less is left.
          if (currentTime <= 60000 && !timeup)
          {
            SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)36,HINT_TIMEOUT,(byte)0);
            timeup = true;
          }
        }
        // Time out. With more than one life the lost hint is shown, and after it closes a life is
        // taken and the level rebuilt; initGameField reloads gameLives from the reduced
        // SimpleCanvas.g_lives.
        if (currentTime == 0)
        {
          if (gameLives > 1)
          {
            if (!showLost)
            {
              try
              {
                // Each time-out path pauses the thread for a second before its hint.
                Thread.sleep(1000);
              }
              catch(Exception e)
              {}
              SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)39,HINT_TIMEOUT,(byte)0);
              showLost = true;
            }
            else
            if (showLost && SimpleCanvas.showHint == false)
            {
              SimpleCanvas.g_lives--;

              initGameField();
              showLost = false;
            }
          }
          else
          {
            // The last life is lost: after the game over hint closes, the board is released and
            // control returns to SimpleCanvas state 0.
            gameLives = 0;
            if (!showLost)
            {
              try
              {
                Thread.sleep(1000);
              }
              catch(Exception e)
              {}
              SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)44,HINT_TIMEOUT,(byte)0);
              showLost = true;
            }
            else
            if (showLost && SimpleCanvas.showHint == false)
            {
              SimpleCanvas.currentState = 0;
              game_over = true;
              releaseGameField();
              showLost = false;
            }
          }
        }

        // Tutorial hints, each shown once on its location in cycle 0 while no hint is showing and
        // nothing animates.
        if(SimpleCanvas.showHint == false && animation == false && bomb_hint==false && SimpleCanvas.g_location==2 && SimpleCanvas.g_cycle == 0)
        {
        	SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)177,HINT_TIMEOUT,(byte)0);
            bomb_hint=true;
        }

        if(SimpleCanvas.showHint == false && animation == false && swap_hint==false && SimpleCanvas.g_location==11 && SimpleCanvas.g_cycle == 0)
        {
        	SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)176,HINT_TIMEOUT,(byte)0);
            swap_hint=true;
        }

        if(SimpleCanvas.showHint == false && animation == false && hour_hint==false && SimpleCanvas.g_location==4 && SimpleCanvas.g_cycle == 0)
        {
        	SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)175,HINT_TIMEOUT,(byte)0);
            hour_hint=true;
        }

        if(SimpleCanvas.showHint == false && animation == false && light_hint==false && SimpleCanvas.g_location==9 && SimpleCanvas.g_cycle == 0)
        {
        	SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)174,HINT_TIMEOUT,(byte)0);
            light_hint=true;
        }

        if(SimpleCanvas.showHint == false && animation == false && life_hint==false && SimpleCanvas.g_location==6 && SimpleCanvas.g_cycle == 0)
        {
        	SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)173,HINT_TIMEOUT,(byte)0);
            life_hint=true;
        }

        if(SimpleCanvas.showHint == false && animation == false && lock_hint==false && SimpleCanvas.g_location==4 && SimpleCanvas.g_cycle == 0)
        {
        	SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)133,HINT_TIMEOUT,(byte)0);
            lock_hint=true;
        }

        if(SimpleCanvas.showHint == false && animation == false && freeze_hint==false && SimpleCanvas.g_location==5 && SimpleCanvas.g_cycle == 0)
        {
        	SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)135,HINT_TIMEOUT,(byte)0);
            freeze_hint=true;
        }

        if(SimpleCanvas.showHint == false && animation == false && lock2x_hint==false && SimpleCanvas.g_location==12 && SimpleCanvas.g_cycle == 0)
        {
        	SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)134,HINT_TIMEOUT,(byte)0);
            lock2x_hint=true;
        }

        if(SimpleCanvas.showHint == false && animation == false && freeze2x_hint==false && SimpleCanvas.g_location==27 && SimpleCanvas.g_cycle == 0)
        {
        	SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)136,HINT_TIMEOUT,(byte)0);
            freeze2x_hint=true;
        }

        // The success hint on the first location waits for the first points.
        if(SimpleCanvas.showHint == false && animation == false && match3success_hint==false && SimpleCanvas.g_location==0 && SimpleCanvas.g_cycle == 0 && GameField.gamePoints > 0)
        {
        	SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)129,HINT_TIMEOUT,(byte)0);
            match3success_hint=true;
        }

        if(SimpleCanvas.showHint == false && animation == false && match3_hint==false && SimpleCanvas.g_location==0 && SimpleCanvas.g_cycle == 0)
        {
            SimpleCanvas.initHint((short)432,(short)(SimpleCanvas.AppHeight / 3),(short)128,HINT_TIMEOUT,(byte)0);

            match3_hint=true;
        }

        // Remaining time is saved every frame so a restore resumes from it.
        SimpleCanvas.g_levelTime = currentTime;
        if(SimpleCanvas.lastm_id != 131072)
        	SimpleCanvas.playMusic(131072);
      }
      else if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE)
      {
        // Every frame on this screen saves the HUD counts and empties the amulet, which does not
        // carry over to the next level.
        SimpleCanvas.setMusic(11,true);
        SimpleCanvas.showHint = false;  // reset hints

        // save hud state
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
        // Time on this screen drives the piece animation.
        buildDelay += delta;
        int piecesCount = artefactData[m_FieldArtefactId][2];
        for (int i = 0; i < piecesCount; i++)
        {
          // After buildDelayMax the acceleration is set to the target position in fixed point, so
          // pieces start moving; before that they stay put.
          if (buildDelay > buildDelayMax)
          {
            m_BuildArtefact[i][6] =m_BuildArtefact[i][2]<<16;
            m_BuildArtefact[i][7] =m_BuildArtefact[i][3]<<16;
          }
          // move the piece and stop it at its target position
          m_BuildArtefact[i][0] += m_BuildArtefact[i][4];
          m_BuildArtefact[i][1] += m_BuildArtefact[i][5];
          // Velocity is recomputed each frame as delta times the acceleration, and the position
          // uses the previous frame's value.
          m_BuildArtefact[i][4] =( (int)delta)* m_BuildArtefact[i][6];
          m_BuildArtefact[i][5] =( (int)delta)*m_BuildArtefact[i][7];
          // The clamp works on the side the acceleration points to, stopping the piece at its
          // target.
          if(m_BuildArtefact[i][6]<0)
            m_BuildArtefact[i][0] = ( (m_BuildArtefact[i][0] < m_BuildArtefact[i][2]<<16) ? m_BuildArtefact[i][2]<<16 : m_BuildArtefact[i][0]);
          else if(m_BuildArtefact[i][6]>0)
            m_BuildArtefact[i][0] = ( (m_BuildArtefact[i][0] > m_BuildArtefact[i][2]<<16) ? m_BuildArtefact[i][2]<<16 : m_BuildArtefact[i][0]);

          if(m_BuildArtefact[i][7]<0)
            m_BuildArtefact[i][1] = ( (m_BuildArtefact[i][1] < m_BuildArtefact[i][3]<<16) ? m_BuildArtefact[i][3]<<16 : m_BuildArtefact[i][1]);
          else if(m_BuildArtefact[i][7]>0)
            m_BuildArtefact[i][1] = ( (m_BuildArtefact[i][1] > m_BuildArtefact[i][3]<<16) ? m_BuildArtefact[i][3]<<16 : m_BuildArtefact[i][1]);
        }
        if(SimpleCanvas.lastm_id != 131072)
        	SimpleCanvas.playMusic(131072);

        // the next level is a shrine: skip the statistic screen
        if (levelData[SimpleCanvas.g_location + 1][0] == -2)
        {
          // A marker as the next level means no level-complete screen is drawn, and the game moves
          // on at once.
          gotoStatsScreen();
        }
        // Continue counts down a few frames before leaving.
        if (selectedContinue > 0)
        {
          selectedContinue--;
          if (selectedContinue <= 0)
          {
            gotoStatsScreen();
          }
        }
      }
    }
  }

  /**
   * Arms or disarms the bomb when one is left and the board is idle; arming clears swap and
   * lighting. Returns the new armed state, so the key handler knows whether a target is awaited.
   */
  boolean useBomb()
  {
    if (animation || gameBomb < 1)
    {
      return false;
    }
    swap = lighting = false;
    bomb = !bomb;
    return bomb;
  }

  /**
   * Adds half the level time at once and consumes one hourglass; level time 120 s adds 60000 ms.
   * Returns false because nothing waits for a target.
   */
  boolean useHourglass()
  {
    if (animation || gameHourglass < 1)
    {
      return false;
    }
    lighting = bomb = swap = false;
    // The total grows too, so the time used at level end stays correct.
    currentTime += levelTime[SimpleCanvas.g_location] * 500;
    totalTime += levelTime[SimpleCanvas.g_location] * 500;
    gameHourglass--;
    SimpleCanvas.playSfx(2);
    hourglass = true;
    timeup = false;
    // false keeps the key handler from sending the cursor to the field.
    return false;
  }

  /**
   * Arms or disarms lighting when one is left and the board is idle; arming clears swap and bomb.
   * The charge is used up only when the run ends in update.
   */
  boolean useLighting()
  {
    if (animation || gameLighting < 1)
    {
      return false;
    }
    swap = bomb = false;
    lighting = !lighting;
    return lighting;
  }

  /**
   * Fires the amulet when it is full and the board is idle, emptying it at once; the targets are
   * chosen and shot in update.
   */
  boolean usePoseidon()
  {
    if (animation || poseidonEnergy < 65536 || isActive() == false)
    {
      return false;
    }
    poseidon = true;
    amulet_sound=false;
    poseidonEnergy = 0;
    return poseidon;
  }

  /**
   * Arms or disarms the swap bonus when one is left and the board is idle; arming clears lighting
   * and bomb. It lets makeMove swap any two chips, and update uses it up after the swap.
   */
  boolean useSwap()
  {
    if (animation || gameSwap < 1)
    {
      return false;
    }
    lighting = bomb = false;
    swap = !swap;
    return swap;
  }
}
