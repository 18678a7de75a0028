/*
 * Runs one level of a timed match-three board: an 8x8 play area inside a 10x10 grid whose outer
 * ring is border, held both as type codes in m_bField and as animated GameFieldElement objects in
 * m_bFieldElements. update(deltaTime) steps a state machine from intro splashes through
 * createGameField and initGameField into play, then each frame advances swaps, flagged
 * destructions, falls, refills, bonus shots and the timer, and ends the level once every artefact
 * part is collected. Key and touch handlers pick cells through makeMove and arm bonuses through
 * the use methods; update carries out the results on later calls. draw paints from the same
 * fields, and releaseGameField frees resources and hands state back to SimpleCanvas.
 */
package c2ma.android.zodiacquest.hvga;

import c2ma.android.AndroidTools;

import errorreport.ErrorReporter;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Grids are indexed [row][column]; rows and columns 1 to 8 are playable and index 0 and 9 hold
 * border cells of type -1, which lets neighbour checks read one cell past the play area without
 * bounds tests.
 */
public class GameField {

	/**
	 * Type codes kept in m_bField. Range tests elsewhere rely on their order: below
	 * ELEMENT_ARTEFACT are border (-1), warp (0) and empty (1), ELEMENT_ARTEFACT to ELEMENT_SWAP
	 * are artefact parts and collectable bonuses, 8 and 9 are wall and garbage, and ELEMENT_TYPE1
	 * to ELEMENT_TYPE5 are the five chip kinds.
	 */
	static final byte ELEMENT_ARTEFACT = 2;
	static final byte ELEMENT_INVISIBLE = -1;
	/**
	 * State values held in GameFieldElement.m_state rather than as cell types. A layout byte of 15
	 * or more becomes a random chip carrying that state; any state above 0 blocks normal selection
	 * and move detection, and a state of ELEMENT_STATE_FREEZE or more also keeps the element from
	 * falling in checkFallItems.
	 */
	static final byte ELEMENT_STATE_FREEZE = 45;
	static final byte ELEMENT_STATE_FREEZE2 = 60;
	static final byte ELEMENT_STATE_LOCK = 15;
	static final byte ELEMENT_STATE_LOCK2 = 30;
	static final byte ELEMENT_SWAP = 7;
	/** Cell height */
	static final byte GAME_FIELD_CELL_H = 40;
	/** Cell width */
	static final byte GAME_FIELD_CELL_W = 40;

	/**
	 * Progress marker for createGameField: each loading step overwrites it, so after a failure it
	 * names the last step reached, followed by the exception text appended in the catch block.
	 */
	static String error = "";

	/**
	 * Results of the last finished level: seconds used, points from the time bonus and points
	 * gained; initGameField zeroes them and the completion branch of update fills them.
	 */
	static int last_level_time = 0;
	static int last_level_timebonus = 0;
	static int last_level_score = 0;
	/**
	 * Running score, static so every instance shares it; initGameField starts it from
	 * SimpleCanvas.g_points and level completion writes it back.
	 */
	static int gamePoints = 0;

	Image Artefact_Level_Complete;
	Image Star;
	Image LevelBackground;

	/**
	 * Width of one glyph in score_font.png, a strip of 13 equal glyphs; the height is the whole
	 * image height.
	 */
	short ScoreFontW;
	short ScoreFontH;

	/**
	 * Size of one icon in hud_bonus.png, a strip of five icons; the bonus counters in draw take
	 * icon n at x = n * hud_icons_w.
	 */
	short hud_icons_w;
	short hud_icons_h;

	/**
	 * Entry count and second header byte of levels.bin; levels sizes every per-level array below.
	 */
	byte levels;
	byte levels_ispy;

	/**
	 * Per-level tables read from levels.bin and indexed by SimpleCanvas.g_location. A levelData
	 * entry whose first byte is -2 is not a playable layout: initGameField sets
	 * SimpleCanvas.g_ispy and passes its second byte as SimpleCanvas.ispy_location, and the
	 * getShrine methods count such entries.
	 */
	byte[] levelArtefactId;
	/**
	 * Each layout holds 64 bytes, row after row with 8 cells per row; initGameField reads cell
	 * (row r, column c) at (c - 1) + (r - 1) * 8.
	 */
	byte[][] levelData;
	/**
	 * Level time in seconds; multiplied by 1000 for the millisecond timer and by 500 for the
	 * hourglass bonus.
	 */
	short[] levelTime;
	/**
	 * Amulet energy added per counted run in checkMatch: levelSun4 for runs of 3 and 4, levelSun5
	 * for 5, levelSun6 for 6 and 7.
	 */
	int[] levelSun4;
	int[] levelSun5;
	int[] levelSun6;
	byte[] levelBackgroundId;
	int[] levelBackgroundColor;
	int[] levelCustomColor1;
	int[] levelCustomColor2;

	/**
	 * One row of 13 bytes per artefact id from levels_ispy_artefact.bin: byte 0 is read as both
	 * width and height, byte 2 as the number of parts, and from byte 3 on come x, y offset pairs
	 * of each part for the build animation on level completion.
	 */
	byte[][] artefactData;

	/**
	 * Frames left of the steady amulet glow after energy was gained; checkMatch sets 10, update
	 * counts down once per call, and draw keeps the overlay lit while it is 0 or more.
	 */
	int poseidonChargeTime = -1;
	/**
	 * Values from the previous update call; a change of picked count or cursor cell restarts the
	 * chip selection animation.
	 */
	int last_m_ElementIndex = 0;
	int last_m_GameFieldSelectionX = -1;
	int last_m_GameFieldSelectionY = -1;
	/**
	 * Visited flags for one flood fill in calcMatch; cleared before each start cell.
	 */
	boolean[][] calculatedMatches;

	Image m_ScoreFont;

	Image[] mImageHighlight;
	Image[] mImagePause;
	Image[] m_Amulet;

	/**
	 * Reduced by amuletClipHeightDelta at every amulet shot and clamped at 0; the delta is the
	 * start height divided by the number of queued shots.
	 */
	int amuletClipHeight = 0;
	int amuletClipHeightDelta;

	/**
	 * Pixel where the current touch started on the board, -1 when it began elsewhere;
	 * touchReleaseEvent turns the drag from here into a direction key.
	 */
	int lastTouchX = -1;
	int lastTouchY = -1;
	/**
	 * Countdown of update calls after Continue is chosen on the level complete screen; keys and
	 * the button tap set 4, and at 0 update calls gotoStatsScreen.
	 */
	int selectedContinue = 0;
	/**
	 * Set by useHourglass and cleared by the next draw, so the hourglass highlight shows for one
	 * frame.
	 */
	boolean hourglass = false;
	/**
	 * While true update returns at once; releaseGameField holds it for the duration of the
	 * release, while the arrays update reads are being cleared.
	 */
	boolean drop_update = false;
	boolean update_data = false;
	boolean showEndScreen = false;
	/**
	 * True while a lightning sequence runs; update clears it whenever lighting is off, and it
	 * blocks touch input.
	 */
	boolean using_lighting;

	/**
	 * Text id per location shown on the level complete screen, indexed by SimpleCanvas.g_location.
	 */
	int[] artefact_text_id = { 51, 52, 53, -1, 54, 55, 56, 57, -1, 58, 59, 60, 61, -1, 62, 63, 64, 65, -1, 66, 67, 68,
			69, -1, 70, 71, 72, 73, -1, 74, 75, 76, 77, -1, 78, 79, 80, 81, -1, 82, 83, 84, 85, -1, 86, 87, 88, 89, -1,
			90, 91, 92, 93, -1, 94, 95, 96, 97 };

	/**
	 * True when createGameField runs for a location being continued (SimpleCanvas.newLocation was
	 * false); initGameField then restores artefact counts and, for a saved game, the board.
	 * createGameField sets it back to false once loading ends, so later rebuilds start fresh.
	 */
	boolean creategamefield = false;

	/**
	 * Display time in milliseconds passed to SimpleCanvas.initHint for in-game hints.
	 */
	final short HINT_TIMEOUT = 10000;
	final int FINAL_TIMEOUT = 60000;

	/**
	 * Flags of hints already shown, so each appears once; createGameField loads them from
	 * SimpleCanvas.g_hints[0] to [17] in this order and initGameField stores them back.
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
	 * True while a bonus picked from the bonus bar waits for its target cell; direction keys then
	 * move the cursor instead of making a move. Cleared when the bomb or lightning fires or the
	 * swap move starts.
	 */
	boolean bonus_cursor = false;
	byte bonus_cursor_offset = 0;

	/** HUD positions laid out for a 360x640 screen, scaled on the first draw */
	short[][] m_BonusOffset = new short[][] {
			new short[] { 100, 640 - 36 },
			new short[] { 30, 640 - 40 },
			new short[] { 180, 46 },
			new short[] { 330, 640 - 40 },
			new short[] { 260, 640 - 36 },
			new short[] { 85, 640 - 613 },
			new short[] { 180, 640 - 34 },
			new short[] { 120, 640 - 26 },
			new short[] { 55, 640 - 40 },
			new short[] { 290, 640 - 40 },
			new short[] { 225, 640 - 26 },
			new short[] { 77, 640 - 613 },
			new short[] { 242, 640 - 613 } };
	/**
	 * Anchor of each m_BonusOffset entry. On its first call draw rescales the 360x640 layout to
	 * width 320: x and TOP-anchored y are scaled by 320/360, while BOTTOM-anchored y is scaled and
	 * then shifted to keep its scaled distance from SimpleCanvas.AppHeight. Every entry here is
	 * TOP or BOTTOM.
	 */
	int[] m_BonusOffsetAnchor = new int[] { Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT,
			Graphics.TOP | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT,
			Graphics.TOP | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT,
			Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT, Graphics.BOTTOM | Graphics.LEFT,
			Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.LEFT };

	/**
	 * Set after that rescale; m_BonusOffset is rewritten in place, so a second pass would shrink
	 * it again.
	 */
	boolean resize = false;
	/**
	 * TIME_X and TIME_Y are scaled once on the first game draw; TIME_Y is then overwritten on
	 * every draw from m_BonusOffset[12].
	 */
	boolean resize_timer_position = false;
	short TIME_X = 200;
	short TIME_Y = 542;

	/**
	 * True once createGameField has run; later passes through GAME_FIELD_STATE_INIT only call
	 * initGameField.
	 */
	boolean init = false;

	/**
	 * Flow in update: GAMEINTRO, LOCATIONINTRO and LOCATIONMAP show splash screens unless intros
	 * are skipped, INIT loads or resets the board, GAME runs play, and LEVEL_COMPLETE shows the
	 * artefact until gotoStatsScreen moves on.
	 */
	final byte GAME_FIELD_STATE_GAMEINTRO = 0;
	final byte GAME_FIELD_STATE_LOCATIONINTRO = 1;
	final byte GAME_FIELD_STATE_LOCATIONMAP = 2;
	final byte GAME_FIELD_STATE_INIT = 3;
	final byte GAME_FIELD_STATE_GAME = 4;
	final byte GAME_FIELD_STATE_LEVEL_COMPLETE = 5;
	final byte GAME_FIELD_STATE_LEVEL_STATISTIC = 6;

	byte m_CurrentState = GAME_FIELD_STATE_GAMEINTRO;

	/**
	 * draw paints the board and the level complete screen only while true; initGameField sets it,
	 * and each splash and releaseGameField clear it.
	 */
	boolean redraw = false;

	/**
	 * Playable cells per side; array dimensions add one border cell at each end.
	 */
	final int MAX_HORIZONTAL_ELEMENTS = 8;
	final int MAX_VERTICAL_ELEMENTS = 8;
	/** Field size including the border */
	final int FIELD_VERTICAL_ELEMENTS = 10;
	final int FIELD_HORIZONTAL_ELEMENTS = 10;

	/**
	 * Pixel position of the play area: the top-left of cell (row r, column c) is ((c - 1) * 40, (r
	 * - 1) * 40 + 80).
	 */
	final int GAME_FIELD_OFFSET_X = 0;
	final int GAME_FIELD_OFFSET_Y = 80;

	/**
	 * Frames in one chip animation cycle; update shows frame (elapsed ms / 40) % 36, so a cycle
	 * takes 1440 ms.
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
	 * m_FieldArtefactId picks the artefactData row; m_FieldArtefactIdOffset is the level's
	 * position after the last -2 entry and picks the row of the shard sheet and the letter of the
	 * completion image.
	 */
	byte m_FieldArtefactId = 0;
	byte m_FieldArtefactIdOffset = 0;
	/** Number of artefact parts in the level */
	byte m_FieldArtefactParts = 0;
	/** Number of collected artefact parts */
	byte m_FieldArtefactPartsCollect = 0;
	/** Drawn fill of the artefact icon (16.16) */
	int m_FieldArtefactPartsView = 0;

	/**
	 * Type code per cell, read by match, fall and move logic. Kept in step with the elements'
	 * m_type at fixed points: after a swap, when an element reports m_falldown, and when a
	 * destroyed element is cleared.
	 */
	byte m_bField[][] = new byte[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
	/** Bottom row of each column */
	byte m_FeildBottoms[] = new byte[FIELD_HORIZONTAL_ELEMENTS];
	/**
	 * Animated element per cell, non-null in every cell after initGameField. Falls and swaps move
	 * the same object to another cell rather than copying it.
	 */
	GameFieldElement[][] m_bFieldElements = new GameFieldElement[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
	/**
	 * Cells to destroy, set by checkMatch, bombs, lightning and amulet hits and bottom-row
	 * collection. update calls die() on a flagged element and, once it reports m_dead, clears the
	 * cell to empty and collects its bonus; an element with m_survive only loses that flag.
	 */
	boolean[][] m_bMatchMap = new boolean[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
	/**
	 * Group index of each matched cell, -1 elsewhere; meaningful only during calcMatch().
	 */
	byte[][] m_bMatchPosMap = new byte[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
	/**
	 * Size of each match group, indexed like m_bMatchPosMap; exists only inside calcMatch().
	 */
	Vector matchCalcPos;

	/**
	 * Garbage limits: maxTrash is set per level as maxTrashOnField + addTrash * (cycle - 1),
	 * capped at absoluteMaxTrashOnField, so cycle 1 allows 3, cycle 2 allows 5 and cycle 6 is
	 * capped at 12, while cycle 0 allows none. trashOnField counts garbage created by refills in
	 * checkFallItems.
	 */
	byte maxTrash;
	byte trashOnField;
	byte maxTrashOnField = 3;
	byte addTrash = 2;
	byte absoluteMaxTrashOnField = 12;

	/**
	 * Request to run checkMatch once no element animates; set after a swap, at level start and
	 * whenever checkFallItems moved something.
	 */
	boolean m_matchmap_update = false;

	/**
	 * Picked cells as x1, y1, x2, y2; m_ElementIndex counts filled entries, 2 after the first pick
	 * and 4 after the second.
	 */
	byte[] m_MoveElement = new byte[4];

	/**
	 * Move progress: 1 start the swap animation, 2 animating, 3 swapped in the grids and waiting
	 * for the match result, 0 idle.
	 */
	byte m_ElementMoved = 0;
	/**
	 * True while the current move is the automatic reverse of a swap that made no match; it stops
	 * a second reverse and holds back bottom-row collection.
	 */
	boolean m_backMove = false;

	int m_ElementIndex = 0;

	/**
	 * Recomputed on every game update: true while any element animates or a bonus sequence or
	 * refill runs. Picks, bonus use and the hint trail wait for it to be false.
	 */
	boolean animation = false;

	boolean game_over = false;

	/**
	 * Shine sweep across the board: light_line_coord[row] is each row's line x in 16.16, moved by
	 * light_line_speed per millisecond (0x6D3A is about 0.43 pixel); a new sweep starts once
	 * light_line_delay reaches 10000 ms.
	 */
	boolean light_line = false;
	int light_line_coord[] = new int[10];
	int light_line_speed = 0x6D3A;
	int light_line_delay = 0;

	/**
	 * Refill when no move is left: DROP_REFILL drops every element off the board on the next
	 * update and switches to CREATE_REFILL, which refillElementsCreate completes once nothing
	 * animates.
	 */
	final byte NO_REFILL = 0;
	final byte DROP_REFILL = 1;
	final byte CREATE_REFILL = 2;
	byte refillstate = NO_REFILL;

	/**
	 * Current chip animation frame and the milliseconds it is derived from.
	 */
	byte m_SelectAnimation = 0;
	short m_SelectedAnimationTime = 0;

	/** Hint frame running around an available move */
	boolean m_SelectionShow = false;
	/**
	 * Once set, the trail head stops moving, so the tail catches up and the trail ends when its
	 * first and last points coincide.
	 */
	boolean m_SelectionHide = false;
	/**
	 * m_SelectionShowTime is how long the trail has run; m_SelectionShowIdleTime counts
	 * milliseconds without animation since the timer started and triggers the trail at 10000.
	 */
	short m_SelectionShowTime = 0;
	short m_SelectionShowIdleTime = 0;
	/**
	 * 20 trail points as x, y pairs; index 0 is the head, and each step shifts the others one
	 * place back.
	 */
	short m_SelectionCoordinates[] = new short[4 * 10];
	/**
	 * Left, top, right and bottom pixel edges around the two cells of the shown move.
	 */
	short m_SelectionRect[] = new short[4];
	/**
	 * Distance owed to the trail in pixels; grows by 240 per second and is spent in 4 pixel steps.
	 */
	short m_SelectionLen = 0;

	/**
	 * Slot use: 1 bonus sheet, 2 shard sheet for the current level, 3 lightning tile, 4 cell
	 * backgrounds, 5 shine line, 6 and 7 top and bottom HUD, 9 bonus icons, 10 amulet bullet, 11
	 * die frames. m_GameFieldElemens2 holds chip sheets indexed by a chip's position in ELEMENTS.
	 */
	Image m_GameFieldElemens[] = new Image[13];
	Image m_GameFieldElemens2[] = new Image[5];

	/**
	 * Per artefact part: 0 and 1 position in 16.16, 2 and 3 target in pixels, 4 and 5 step added
	 * per frame, 6 and 7 velocity. m_BuildPos has one row of 16.16 start points for 3, 4 and 5
	 * parts, chosen by part count minus 3.
	 */
	int m_BuildArtefact[][] = new int[5][8];
	final int buildRadius = 48;
	/**
	 * Milliseconds since level completion; parts stay at their start until it passes
	 * buildDelayMax.
	 */
	int buildDelay = 0;
	int buildDelayMax = 1000;
	int m_BuildPos[][] = { { 13631488, 15728640, 8912896, 18452928, 8912896, 13004352 },
			{ 8261392, 13504272, 12710128, 13504272, 12710128, 17953008, 8261392, 17953008 },
			{ 13631488, 15728640, 11457856, 18864384, 7940800, 17577648, 7940800, 13879632, 11457856, 12741216 } };

	/**
	 * Projectile of the lightning and amulet shots: screen position in pixels and 16.16, target
	 * cell corner, velocity and acceleration per millisecond.
	 */
	int m_EnergyScreenX;
	int m_EnergyScreenY;
	int m_EnergyScreenGroundY;
	int m_EnergyScreenGroundX;
	int m_EnergyScreenXCalc;
	int m_EnergyScreenYCalc;
	int m_EnergyVx;
	int m_EnergyVy;
	int m_EnergyGravityVx;
	int m_EnergyGravityVy;
	int m_GameFieldSelectionXCalcV;
	int m_GameFieldSelectionYCalcV;

	/**
	 * Chip types in sheet order; getElementIndexFromArray on it picks a chip's image.
	 */
	final byte[] ELEMENTS = { ELEMENT_TYPE1, ELEMENT_TYPE2, ELEMENT_TYPE3, ELEMENT_TYPE4, ELEMENT_TYPE5 };
	/**
	 * Frames per row in a chip sheet: frame f is drawn from column f % 12 and row f / 12.
	 */
	final byte ELEMENT_ANIMATION_SIZE = 12;
	/**
	 * Column order of bonus.png: the index of a bonus type, or of a lock or freeze state, picks
	 * its 40 pixel column.
	 */
	final byte[] BONUSES = { ELEMENT_STATE_LOCK, ELEMENT_STATE_LOCK2, ELEMENT_STATE_FREEZE, ELEMENT_STATE_FREEZE2,
			ELEMENT_LIGHT, ELEMENT_BOMB, ELEMENT_SWAP, ELEMENT_TIME, ELEMENT_LIFE, ELEMENT_GARBAGE, ELEMENT_WALL };
	/**
	 * Delay in milliseconds between successive elements falling in one column.
	 */
	final byte GAME_FILED_ELEMENT_FALLING_DOWN_DELAY = 20;

	/**
	 * showLost: the lost-level hint is up and update waits for it to close. start_timer: the level
	 * timer and hint idle time run only after the first swap or bonus use. amulet_sound: the
	 * full-charge sound has already played.
	 */
	boolean showLost = false;
	boolean start_timer = false;
	boolean amulet_sound = false;

	/**
	 * Raised by the number of runs counted in a scored check and reset to 1 by any check that adds
	 * no points.
	 */
	byte gamePointsMultiplier = 1;

	int gameLives = 3;

	/**
	 * Bonus counts and armed flags; the use methods clear the others when arming, so at most one
	 * of bomb, swap and lighting is armed through them.
	 */
	int gameBomb = 0;
	boolean bomb = false;

	int gameHourglass = 0;
	int num_of_Hourglass;

	int gameSwap = 0;
	boolean swap = false;

	int gameLighting = 0;
	boolean lighting = false;
	boolean lighting_init = false;
	/**
	 * Queue of target cells packed as (row << 8) + column; shared by the lightning and amulet
	 * sequences, which each take a random entry per shot.
	 */
	Vector lighing_elements = new Vector();

	boolean poseidon = false;
	/**
	 * Amulet charge in 16.16, where 65536 is full. checkMatch adds to it and caps it; usePoseidon
	 * needs it full.
	 */
	int poseidonEnergy = 256 * 256;
	boolean poseidon_init = false;
	/**
	 * energy_shot: a projectile is in flight toward energy_target, a cell packed as (row << 8) +
	 * column.
	 */
	boolean energy_shot = false;
	short energy_target = 0;
	/**
	 * Scratch list of garbage cells while the amulet targets are chosen.
	 */
	Vector garbage_elements = new Vector();

	/**
	 * timeup: the one-minute warning was shown. currentTime is the time left in ms; totalTime is
	 * all time granted, including hourglass additions.
	 */
	boolean timeup = false;
	int currentTime = 0;
	int totalTime = 0;
	int startTime = 0;

	/**
	 * available_moves holds swaps that would make a run, each packed as (x1 << 24) + (y1 << 16) +
	 * (x2 << 8) + y2 with the top or left cell first, so one swap is stored once.
	 * currentAvailableMove walks it round-robin for the hint trail.
	 */
	byte currentAvailableMove = 0;
	Vector available_moves = new Vector();
	/**
	 * Floating score popups as parallel vectors: points, position packed as (x << 16) + y, and
	 * remaining life in ms starting at POINTS_LIFE_TIME.
	 */
	Vector points = new Vector();
	Vector points_coords = new Vector();
	Vector points_time = new Vector();
	int points_offset;
	final short POINTS_LIFE_TIME = 2000;

	/**
	 * X of the next timer glyph while draw lays out the time.
	 */
	short time_offset;

	/**
	 * Amulet frame cycling 1 to 7 every 100 ms while the amulet is full, 0 otherwise; m_amulettime
	 * holds the milliseconds toward the next step.
	 */
	byte m_amuletoffset;
	short m_amulettime;

	/**
	 * Where the cursor is: 0 bonus bar, 1 board, 2 pause button area.
	 */
	byte m_SelectionLevel = 1;
	/**
	 * Bonus bar slot for keys: 0 lighting, 1 hourglass, 2 amulet, 3 bomb, 4 swap. touchEvent
	 * overwrites it with x * 5 / 320 and uses its own mapping.
	 */
	byte m_BonusSelected = 2;
	/**
	 * Cursor cell, starting at (5, 5). The target is the cell centre in 16.16: column 5 gives (5 *
	 * 40 - 20) << 16, x 180, and row 5 gives 5 * 40 + 80 - 20, y 260.
	 */
	byte m_GameFieldSelectionX = 5;
	byte m_GameFieldSelectionY = 5;
	int m_GameFieldSelectionTargetXCalc = (m_GameFieldSelectionX * GAME_FIELD_CELL_W - GAME_FIELD_CELL_W / 2) << 16;
	int m_GameFieldSelectionTargetYCalc = (m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H / 2) << 16;

	/** Cursor position on screen */
	int m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;
	int m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;

	/**
	 * MoveCursor is set after every new cursor target; while it is true keyboardEvent ignores
	 * navigation, FIRE and the pause key, and touchReleaseEvent clears it before sending its key.
	 */
	boolean initMoveCursor = false;
	boolean MoveCursor = false;

	/**
	 * Holds one element while the two moved elements trade cells.
	 */
	GameFieldElement m_SwapElement;

	/**
	 * Only allocates the visited flags; the board is built later, when update reaches the INIT
	 * state.
	 */
	public GameField() {
		calculatedMatches = new boolean[FIELD_VERTICAL_ELEMENTS][FIELD_HORIZONTAL_ELEMENTS];
	}

	/**
	 * Records swaps that would complete a run of el_type at (spos_x, spos_y), the cell just past a
	 * pair whose end next to it is (from_x, from_y). The target must hold a state-0 element that
	 * is not garbage or wall; each of its other three neighbours of that type, state 0 and not
	 * garbage or wall, yields the swap of that neighbour into the target. Example: a type 11 pair
	 * in column 3, rows 4 and 5, target (3, 6), with type 11 at (2, 6), records (2 << 24) + (6 <<
	 * 16) + (3 << 8) + 6.
	 */
	void addAvailableMove(byte el_type, byte from_x, byte from_y, byte spos_x, byte spos_y) {
		if (m_bField[spos_y][spos_x] < ELEMENT_ARTEFACT || m_bFieldElements[spos_y][spos_x].m_state > 0 || m_bField[spos_y][spos_x] == ELEMENT_GARBAGE || m_bField[spos_y][spos_x] == ELEMENT_WALL)
			return;

		// The neighbour on the pair's side is excluded; each key lists the upper or left cell
		// first, the same order checkMatch uses, so contains() finds one swap whichever pattern
		// found it.
		if (spos_x > 0)
			if (spos_x - 1 != from_x)
				if (m_bField[spos_y][spos_x - 1] == el_type && m_bFieldElements[spos_y][spos_x - 1].m_state == 0 && m_bField[spos_y][spos_x - 1] != ELEMENT_GARBAGE
						&& m_bField[spos_y][spos_x - 1] != ELEMENT_WALL && !available_moves.contains(new Integer((spos_x - 1 << 24) + (spos_y << 16) + (spos_x << 8) + spos_y)))
					available_moves.addElement(new Integer((spos_x - 1 << 24) + (spos_y << 16) + (spos_x << 8) + spos_y));
		if (spos_x < 8)
			if (spos_x + 1 != from_x)
				if (m_bField[spos_y][spos_x + 1] == el_type && m_bFieldElements[spos_y][spos_x + 1].m_state == 0 && m_bField[spos_y][spos_x + 1] != ELEMENT_GARBAGE
						&& m_bField[spos_y][spos_x + 1] != ELEMENT_WALL && !available_moves.contains(new Integer((spos_x << 24) + (spos_y << 16) + (spos_x + 1 << 8) + spos_y)))
					available_moves.addElement(new Integer((spos_x << 24) + (spos_y << 16) + (spos_x + 1 << 8) + spos_y));
		if (spos_y > 0)
			if (spos_y - 1 != from_y)
				if (m_bField[spos_y - 1][spos_x] == el_type && m_bFieldElements[spos_y - 1][spos_x].m_state == 0 && m_bField[spos_y - 1][spos_x] != ELEMENT_GARBAGE
						&& m_bField[spos_y - 1][spos_x] != ELEMENT_WALL && !available_moves.contains(new Integer((spos_x << 24) + (spos_y - 1 << 16) + (spos_x << 8) + spos_y)))
					available_moves.addElement(new Integer((spos_x << 24) + (spos_y - 1 << 16) + (spos_x << 8) + spos_y));
		if (spos_y < 8)
			if (spos_y + 1 != from_y)
				if (m_bField[spos_y + 1][spos_x] == el_type && m_bFieldElements[spos_y + 1][spos_x].m_state == 0 && m_bField[spos_y + 1][spos_x] != ELEMENT_GARBAGE
						&& m_bField[spos_y + 1][spos_x] != ELEMENT_WALL && !available_moves.contains(new Integer((spos_x << 24) + (spos_y << 16) + (spos_x << 8) + (spos_y + 1))))
					available_moves.addElement(new Integer((spos_x << 24) + (spos_y << 16) + (spos_x << 8) + (spos_y + 1)));
	}

	/**
	 * Splits the cells flagged in m_bMatchMap into groups of touching cells of one type and marks
	 * every state-0 element of a group larger than 3 with gotoPoseidon. Groups follow 4-neighbour
	 * contact, so an L or T of five same-type cells counts as one group of 5 although checkMatch
	 * saw two runs. Needs m_bMatchMap and the element types from checkMatch first.
	 */
	void calcMatch() {
		matchCalcPos = new Vector();
		for (int i = 0; i < m_bMatchPosMap.length; i++)
			for (int j = 0; j < m_bMatchPosMap[i].length; j++)
				m_bMatchPosMap[i][j] = -1;

		// Every cell is a start point; unflagged cells return at once inside the recursive
		// calcMatch, and flagged cells reached earlier keep their group.
		for (int i = 0; i < m_bMatchPosMap.length; i++) {
			for (int j = 0; j < m_bMatchPosMap[i].length; j++) {
				// The visited flags are cleared per start cell so a fill may pass through cells
				// that already belong to a group.
				for (int k = 0; k < calculatedMatches.length; k++)
					for (int k2 = 0; k2 < calculatedMatches[k].length; k2++)
						calculatedMatches[k][k2] = false;
				calcMatch(i, j, -1, -1, -1, m_bFieldElements[i][j].m_type);
			}
		}
		// Elements of groups bigger than 3 fly to the amulet
		for (int i = 0; i < m_bMatchPosMap.length; i++)
			for (int j = 0; j < m_bMatchPosMap[i].length; j++)
				if (m_bMatchPosMap[i][j] >= 0) {
					// Only elements with state 0 fly; locked or frozen ones stay.
					if (((Integer) matchCalcPos.elementAt(m_bMatchPosMap[i][j])).intValue() > 3 && m_bFieldElements[i][j].m_state == 0)
						m_bFieldElements[i][j].gotoPoseidon = true;
				}
		matchCalcPos = null;
	}

	/**
	 * Flood fill step: stops on a different type, an unflagged cell or one visited in this fill. A
	 * cell without a group joins groups, or opens a new group of size 0 when groups is -1, and
	 * adds one to that group's size; a grouped cell passes its own group on, so no cell is counted
	 * twice. Example: a vertical run at column 2, rows 3 to 5: the start at (3, 2) opens group 0
	 * and reaches (4, 2) and (5, 2), size 3; later starts find the group already set.
	 */
	void calcMatch(int el_y, int el_x, int from_y, int from_x, int groups, int type) {
		if (type != m_bFieldElements[el_y][el_x].m_type || !m_bMatchMap[el_y][el_x] || calculatedMatches[el_y][el_x])
			return;
		calculatedMatches[el_y][el_x] = true;

		if (m_bMatchPosMap[el_y][el_x] < 0) {
			if (groups < 0) {
				matchCalcPos.addElement(new Integer(0));
				groups = matchCalcPos.size() - 1;
			}
			m_bMatchPosMap[el_y][el_x] = (byte) groups;
			matchCalcPos.setElementAt(new Integer(((Integer) matchCalcPos.elementAt(groups)).intValue() + 1), groups);
		} else {
			groups = m_bMatchPosMap[el_y][el_x];
		}

		// groups is never negative here; the calls visit up, left, down and right, and each bound
		// test only matters for the coordinate that changes.
		if (groups >= 0) {
			if (el_y - 1 < m_bMatchPosMap.length && el_x < m_bMatchPosMap[el_y].length && el_y - 1 >= 0
					&& el_x >= 0)
				calcMatch(el_y - 1, el_x, el_y, el_x, groups, type);
			if (el_y < m_bMatchPosMap.length && el_x - 1 < m_bMatchPosMap[el_y].length && el_y >= 0
					&& el_x - 1 >= 0)
				calcMatch(el_y, el_x - 1, el_y, el_x, groups, type);
			if (el_y + 1 < m_bMatchPosMap.length && el_x < m_bMatchPosMap[el_y].length && el_y + 1 >= 0
					&& el_x >= 0)
				calcMatch(el_y + 1, el_x, el_y, el_x, groups, type);
			if (el_y < m_bMatchPosMap.length && el_x + 1 < m_bMatchPosMap[el_y].length && el_y >= 0
					&& el_x + 1 >= 0)
				calcMatch(el_y, el_x + 1, el_y, el_x, groups, type);
		}
	}

	/**
	 * Lets elements drop into empty cells column by column and refills what is left from above the
	 * board, returning true when anything moved or was created. Apart from the frozen case,
	 * m_bField of moved cells is not rewritten here; update copies an element's m_type into
	 * m_bField when it reports m_falldown, and stores the result in m_matchmap_update so matches
	 * are checked after landing.
	 */
	boolean checkFallItems() {
		boolean moved = false;

		for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++) {
			// del lists hole rows in the order found, lowest first; j is the next hole to fill and
			// dcnt the number listed.
			byte[] del = new byte[MAX_VERTICAL_ELEMENTS];
			byte dcnt = 0;
			int j = 0;
			short fallDelay = 0;
			// Scan from row 9, the border, up to row 1, so holes are seen before the elements
			// above them. Cells below ELEMENT_EMPTY, warp and border, are neither holes nor
			// movers, so an element above a warp can drop into a hole below it.
			for (int i2 = MAX_VERTICAL_ELEMENTS + 1; i2 > 0; i2--) {
				if (m_bField[i2][i] == ELEMENT_EMPTY) {
					del[dcnt] = (byte) i2;
					dcnt++;
				}
				// Any type above ELEMENT_EMPTY, including bonuses, walls and garbage, moves when
				// an unfilled hole lies below it.
				if (m_bField[i2][i] > ELEMENT_EMPTY && dcnt - j > 0) {
					if (m_bFieldElements[i2][i].m_state >= ELEMENT_STATE_FREEZE) {
						// Frozen elements do not fall, the holes above stay empty
						for (; j < dcnt; j++) {
							byte row = del[j];
							m_bFieldElements[row][i] = null;
							m_bFieldElements[row][i] = new GameFieldElement();
							m_bField[row][i] = ELEMENT_EMPTY;
							m_bFieldElements[row][i].setElement(m_bField[row][i], i, row, (byte) 0);
						}
						dcnt = 0;
						j = 0;
					} else {
						// The element drops into the lowest unfilled hole by del[j] - m_fieldY
						// rows, each later mover in the column starting 20 ms after the previous
						// one; its old row is appended as a new hole.
						byte row = del[j];
						int fieldX = m_bFieldElements[i2][i].m_fieldX;
						m_bFieldElements[row][fieldX] = null;
						m_bFieldElements[row][fieldX] = m_bFieldElements[i2][i];
						m_bFieldElements[row][fieldX].fall(del[j] - m_bFieldElements[i2][i].m_fieldY);
						m_bFieldElements[row][fieldX].m_fallingDelay = fallDelay;
						del[dcnt] = (byte) i2;
						dcnt++;
						moved = true;
						fallDelay += GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;
						j++;
					}
				}
			}
			// Remaining holes are filled by new elements placed count rows higher, above the
			// board, each falling count rows into its hole.
			if (dcnt - j > 0) {
				int count = dcnt - j;
				// The lowest hole gets the longest delay. Example: 2 holes after fallDelay = 40 get
				// delays 80 and 60.
				short delay = (short) (fallDelay + count * GAME_FILED_ELEMENT_FALLING_DOWN_DELAY);
				for (; j < dcnt; j++) {
					byte row = del[j];
					m_bFieldElements[row][i] = null;
					m_bFieldElements[row][i] = new GameFieldElement();
					// While the level's garbage cap is not reached, a new element becomes garbage
					// instead of a random chip when SimpleCanvas.rnd(50) returns 0.
					if (maxTrash > trashOnField && SimpleCanvas.rnd(50) == 0) {
						m_bFieldElements[row][i].setElement(ELEMENT_GARBAGE, i, row - count, (byte) 0);
						trashOnField++;
					} else {
						m_bFieldElements[row][i].setElement((byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1), i, row - count, (byte) 0);
					}
					m_bFieldElements[row][i].fall(count);
					m_bFieldElements[row][i].m_fallingDelay = delay;
					delay -= GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;
				}
				moved = true;
			}
		}

		return moved;
	}

	/**
	 * Scans the board once for runs of three or more chips, marking them in m_bMatchMap,
	 * rebuilding available_moves and queuing score popups, and returns whether any run exists.
	 * With addpoints it also scores the runs, groups them through calcMatch, charges the amulet
	 * and plays a sound; without it the queued popups are discarded.
	 */
	boolean checkMatch(boolean addpoints) {
		currentAvailableMove = 0;
		available_moves.removeAllElements();

		for (int i2 = 1; i2 < MAX_VERTICAL_ELEMENTS + 1; i2++) {
			for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++) {
				m_bMatchMap[i2][i] = false;
			}
		}

		/** Number of matches by length */
		byte[] points_count = new byte[9];
		/** Current vertical run of each column */
		byte[] column_run = new byte[8];
		// A run is counted through its middle cells: column_run and row_run count cells whose two
		// neighbours along the line share their type, so a run of 4 has 2 middle cells and is
		// recorded as length 2 + 2 when the scan reaches the run's last cell.
		boolean bHaveMatch = false;
		byte tmp = 0;

		for (int i2 = 1; i2 < MAX_VERTICAL_ELEMENTS + 1; i2++) {
			int row_run = 0;
			for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++) {
				// Only chip types reach the checks below.
				byte el_type = m_bField[i2][i];
				if (el_type < ELEMENT_TYPE1)
					continue;

				if (m_bField[i2 - 1][i] == el_type && m_bField[i2 + 1][i] == el_type) {
					m_bMatchMap[i2][i] = true;
					m_bMatchMap[i2 - 1][i] = true;
					m_bMatchMap[i2 + 1][i] = true;
					column_run[i - 1]++;
					tmp = column_run[i - 1];
					bHaveMatch = true;
				} else {
					// Pair with the cell above: a chip moved into the cell below would complete
					// three.
					if (i2 < MAX_VERTICAL_ELEMENTS && m_bField[i2 - 1][i] == el_type) {
						addAvailableMove(el_type, (byte) i, (byte) i2, (byte) i, (byte) (i2 + 1));
					}
					// Pair with the cell below: the cell above is the target.
					if (i2 > 0 && m_bField[i2 + 1][i] == el_type) {
						addAvailableMove(el_type, (byte) i, (byte) i2, (byte) i, (byte) (i2 - 1));
					}
					// Gap pattern: equal chips above and below a state-0 middle; a same-type chip
					// beside the middle can be swapped into it.
					if (i2 > 0 && i2 < MAX_VERTICAL_ELEMENTS && m_bField[i2 - 1][i] == m_bField[i2 + 1][i] && m_bField[i2 + 1][i] >= ELEMENT_TYPE1
							&& m_bFieldElements[i2][i].m_state == 0) {
						byte pairType = m_bField[i2 + 1][i];
						if (i > 0 && m_bField[i2][i - 1] == pairType && m_bFieldElements[i2][i - 1].m_state == 0
								&& !available_moves.contains(new Integer((i - 1 << 24) + (i2 << 16) + (i << 8) + i2)))
							available_moves.addElement(new Integer((i - 1 << 24) + (i2 << 16) + (i << 8) + i2));
						if (i < MAX_HORIZONTAL_ELEMENTS && m_bField[i2][i + 1] == pairType && m_bFieldElements[i2][i + 1].m_state == 0
								&& !available_moves.contains(new Integer((i << 24) + (i2 << 16) + (i + 1 << 8) + i2)))
							available_moves.addElement(new Integer((i << 24) + (i2 << 16) + (i + 1 << 8) + i2));
					}

					// A vertical run ended at this cell. Its score is L * (5L - 10) with L =
					// column_run + 2: 15 for 3, 40 for 4, 75 for 5. The popup goes at the run's
					// vertical centre and the column's left edge.
					if (column_run[i - 1] > 0) {
						int pointXOffset = (i2 * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y) - (column_run[i - 1] + 2) * GAME_FIELD_CELL_H / 2;
						points.addElement(new Integer((column_run[i - 1] + 2) * ((column_run[i - 1] + 2) * 5 - 10)));
						points_coords.addElement(new Integer(pointXOffset + ((i * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X - GAME_FIELD_CELL_W) << 16)));
						points_time.addElement(new Integer(POINTS_LIFE_TIME));
					}
					// Non-runs land in points_count[2], which scoring ignores; the array allows
					// runs up to length 8.
					points_count[column_run[i - 1] + 2]++;
					column_run[i - 1] = 0;
				}

				if (m_bField[i2][i - 1] == el_type && m_bField[i2][i + 1] == el_type) {
					m_bMatchMap[i2][i] = true;
					m_bMatchMap[i2][i - 1] = true;
					m_bMatchMap[i2][i + 1] = true;
					bHaveMatch = true;
					row_run++;
				} else {
					if (i < MAX_HORIZONTAL_ELEMENTS && m_bField[i2][i - 1] == el_type) {
						addAvailableMove(el_type, (byte) i, (byte) i2, (byte) (i + 1), (byte) i2);
					}
					if (i > 0 && m_bField[i2][i + 1] == el_type) {
						addAvailableMove(el_type, (byte) i, (byte) i2, (byte) (i - 1), (byte) i2);
					}
					if (i > 0 && i < MAX_HORIZONTAL_ELEMENTS && m_bField[i2][i - 1] == m_bField[i2][i + 1] && m_bField[i2][i + 1] >= ELEMENT_TYPE1
							&& m_bFieldElements[i2][i].m_state == 0) {
						byte pairType = m_bField[i2][i + 1];
						if (i2 > 0 && m_bField[i2 - 1][i] == pairType && m_bFieldElements[i2 - 1][i].m_state == 0
								&& !available_moves.contains(new Integer((i << 24) + ((i2 - 1) << 16) + (i << 8) + i2)))
							available_moves.addElement(new Integer((i << 24) + ((i2 - 1) << 16) + (i << 8) + i2));
						if (i2 < MAX_VERTICAL_ELEMENTS && m_bField[i2 + 1][i] == pairType && m_bFieldElements[i2 + 1][i].m_state == 0
								&& !available_moves.contains(new Integer((i << 24) + (i2 << 16) + (i << 8) + (i2 + 1))))
							available_moves.addElement(new Integer((i << 24) + (i2 << 16) + (i << 8) + (i2 + 1)));
					}

					// Horizontal run end, scored the same way; the popup goes at the run's
					// horizontal centre and the row's vertical centre.
					if (row_run > 0) {
						int pointXOffset = (i * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X) - (row_run + 2) * GAME_FIELD_CELL_W / 2;
						points.addElement(new Integer((row_run + 2) * ((row_run + 2) * 5 - 10)));
						points_coords.addElement(new Integer(i2 * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H / 2 + (pointXOffset << 16)));
						points_time.addElement(new Integer(POINTS_LIFE_TIME));
					}
					points_count[row_run + 2]++;
					row_run = 0;
				}
			}
		}

		// Scoring: each run of length 3 to 7 adds L * (5L - 10) points and raises the multiplier.
		// Energy is added only when a length's total exceeds 15, which means two or more runs of 3
		// in this check or any longer run: levelSun4 for 3 and 4, levelSun5 for 5, levelSun6 for 6
		// and 7, times the run count.
		if (bHaveMatch && addpoints) {
			calcMatch();
			int points_sun = 0;

			for (int i = 3; i < 8; i++) {
				int cnt = (i * 5 - 10) * i * points_count[i];
				System.out.println(i);
				gamePoints += cnt;
				gamePointsMultiplier += points_count[i];
				System.out.println(cnt);
				if (cnt > 15) {
					switch (i) {
					case 3:
						poseidonEnergy += levelSun4[SimpleCanvas.g_location] * points_count[i];
						points_sun = 1;
						break;
					case 4:
						poseidonEnergy += levelSun4[SimpleCanvas.g_location] * points_count[i];
						points_sun = 1;
						break;
					case 5:
						poseidonEnergy += levelSun5[SimpleCanvas.g_location] * points_count[i];
						points_sun = 1;
						break;
					default:
						poseidonEnergy += levelSun6[SimpleCanvas.g_location] * points_count[i];
						points_sun = 1;
						break;
					}
				}
			}

			// Any energy gained restarts the 10-frame glow.
			if (points_sun != 0) {
				poseidonChargeTime = 10;
			}

			// Sound 7 while charging or once full was already announced, sound 0 the first time
			// the charge is full (amulet_sound then stays set until usePoseidon or a new level),
			// sound 5 for a match that charged nothing.
			if ((points_sun != 0) && (poseidonEnergy < 256 * 256) || (points_sun != 0) && (poseidonEnergy >= 256 * 256) && amulet_sound)
				SimpleCanvas.playSfx(7);
			else if ((points_sun != 0) && (poseidonEnergy >= 256 * 256) && !amulet_sound) {
				SimpleCanvas.playSfx(0);
				amulet_sound = true;
			} else {
				SimpleCanvas.playSfx(5);
			}
		} else {
			if (!addpoints) {
				points.removeAllElements();
				points_coords.removeAllElements();
				points_time.removeAllElements();
			}

			gamePointsMultiplier = 1;
		}

		// Cap at full; also applied when nothing was scored.
		if (poseidonEnergy > 256 * 256)
			poseidonEnergy = 256 * 256;

		m_matchmap_update = false;
		return bHaveMatch;
	}

	/**
	 * Loads every image and level table for play, then builds the board through initGameField.
	 * Each step calls SimpleCanvas.loadingUpdate to advance the loading screen. Any exception is
	 * reported and appended to error, leaving the remaining steps undone.
	 */
	void createGameField() {
		try {
			// Fly targets for matched elements and artefact parts: the top-left corners of the
			// amulet slot (m_BonusOffset[2]) and the artefact icon (m_BonusOffset[6]), half a cell
			// up and left of their centres.
			GameFieldElement.poseidonXY[0] = m_BonusOffset[2][0] - GAME_FIELD_CELL_W / 2;
			GameFieldElement.poseidonXY[1] = m_BonusOffset[2][1] - GAME_FIELD_CELL_H / 2;
			GameFieldElement.artefactXY[0] = m_BonusOffset[6][0] - GAME_FIELD_CELL_W / 2;
			GameFieldElement.artefactXY[1] = m_BonusOffset[6][1] - GAME_FIELD_CELL_H / 2;

			showEndScreen = false;

			error = "1";
			// A location continued rather than newly entered restores its saved progress in
			// initGameField.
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
			// Twelve chip sheets; draw takes the one at a chip's position in ELEMENTS.
			String[] tam = {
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
			m_GameFieldElemens2 = new Image[tam.length];
			for (int i = 0 ; i < m_GameFieldElemens2.length ; i ++)
			{
				m_GameFieldElemens2[i] =  Image.createImage(tam[i]);

				SimpleCanvas.loadingUpdate();
				error = "" + (i + 8);
			}

			SimpleCanvas.loadingUpdate();

			mImageHighlight = new Image[4];
			for (int i = 0 ; i < mImageHighlight.length ; i ++)
			{
				mImageHighlight[i] =  Image.createImage("/hud_highlight" + (i+1) + ".png");
			}
			mImagePause = new Image[1];
			for (int i = 0 ; i < mImagePause.length ; i ++)
			{
				mImagePause[i] =  Image.createImage("/hud_pause" + (i+1) + ".png");
			}

			m_GameFieldElemens[4] = Image.createImage("/chips_back.png");
			SimpleCanvas.loadingUpdate();

			m_GameFieldElemens[5] = Image.createImage("/chips_light.png");
			SimpleCanvas.loadingUpdate();

			m_GameFieldElemens[6] = Image.createImage("/HUD_top.png");
			SimpleCanvas.loadingUpdate();

			m_GameFieldElemens[7] = Image.createImage("/HUD_bottom.png");
			SimpleCanvas.loadingUpdate();

			m_GameFieldElemens[9] = Image.createImage("/hud_bonus.png");
			SimpleCanvas.loadingUpdate();

			// The HUD bonus strip is split into five icons of a fifth of its width.
			hud_icons_w = (short) (m_GameFieldElemens[9].getWidth() / 5);
			hud_icons_h = (short) (m_GameFieldElemens[9].getHeight());

			m_ScoreFont = Image.createImage("/score_font.png");
			// score_font.png holds 13 glyphs side by side: digits 0 to 9 at their own index, glyph
			// 10 drawn between minutes and seconds of the timer, glyph 11 drawn by drawScore as a
			// prefix.
			ScoreFontW = (short) (m_ScoreFont.getWidth() / 13);
			ScoreFontH = (short) (m_ScoreFont.getHeight());
			SimpleCanvas.loadingUpdate();

			// Amulet images: entry 0 is the overlay drawn when full or firing, entries 1 to 6 the
			// segments lit as energy grows.
			tam = new String[7];
			tam[0] = "/zodiacwheel_logo_overlay.png";
			tam[1] = "/zodiacwheel_overlay1.png";
			tam[2] = "/zodiacwheel_overlay2.png";
			tam[3] = "/zodiacwheel_overlay3.png";
			tam[4] = "/zodiacwheel_overlay4.png";
			tam[5] = "/zodiacwheel_overlay5.png";
			tam[6] = "/zodiacwheel_overlay6.png";

			m_Amulet = new Image[tam.length];
			for (int i = 0 ; i < tam.length ; i ++)
			{
				m_Amulet[i] = Image.createImage(tam[i]);
			}

			poseidonChargeTime = -1;

			SimpleCanvas.loadingUpdate();

			SimpleCanvas.loadingUpdate();

			// levels.bin, read big-endian through DataInputStream: two header bytes, then per
			// level an artefact id byte, 64 layout bytes, a short time in seconds, three int
			// energy values, a background id byte and three int colours.
			DataInputStream dstream = new DataInputStream(ResourceManager.getStream("/levels.bin"));
			levels = dstream.readByte();
			levels_ispy = dstream.readByte();
			levelArtefactId = new byte[levels];
			levelData = new byte[levels][MAX_VERTICAL_ELEMENTS * MAX_HORIZONTAL_ELEMENTS];
			levelTime = new short[levels];
			levelSun4 = new int[levels];
			levelSun5 = new int[levels];
			levelSun6 = new int[levels];
			levelBackgroundId = new byte[levels];
			levelBackgroundColor = new int[levels];
			levelCustomColor1 = new int[levels];
			levelCustomColor2 = new int[levels];
			SimpleCanvas.loadingUpdate();
			for (int i = 0; i < levels; i++) {
				levelArtefactId[i] = dstream.readByte();

				dstream.read(levelData[i]);
				levelTime[i] = dstream.readShort();
				levelSun4[i] = dstream.readInt();
				levelSun5[i] = dstream.readInt();
				levelSun6[i] = dstream.readInt();
				levelBackgroundId[i] = dstream.readByte();
				levelBackgroundColor[i] = dstream.readInt();
				levelCustomColor1[i] = dstream.readInt();
				levelCustomColor2[i] = dstream.readInt();
			}
			SimpleCanvas.loadingUpdate();

			// Per-level images are dropped here; initGameField and draw load them for the current
			// level.
			m_GameFieldElemens[2] = null;
			Artefact_Level_Complete = null;
			LevelBackground = null;
			SimpleCanvas.loadingUpdate();

			/** Restore the shown hints */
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

			// initGameField needs the level tables and hint flags loaded above.
			initGameField();

			SimpleCanvas.loadingUpdate();

			// Staggered sweep start: row i begins 40 * i pixels left of the board plus
			// SimpleCanvas.rnd(40) - 20 pixels, in 16.16, so lower rows enter later.
			for (int i = 1; i < 8 + 1; i++) {
				light_line_coord[i] = -(GAME_FIELD_CELL_W * i << 16) + ((SimpleCanvas.rnd(GAME_FIELD_CELL_W) - GAME_FIELD_CELL_W / 2) << 16);
			}

			dstream.close();

			DataInputStream dstream1 = new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));
			// 47 artefacts of 13 bytes each.
			artefactData = new byte[47][13];
			for (int i=0 ; i < 47 ; i++) {
				for (int j=0 ; j < 13 ; j++) {
					artefactData[i][j] = dstream1.readByte();
				}
			}
			dstream1.close();
			// From here the game counts as started; releaseGameField sets g_newGame again only
			// once all lives are lost while SimpleCanvas.g_ispy is not 1.
			SimpleCanvas.g_newGame = false;

			creategamefield = false;
			update_data = true;

		} catch (Exception ex) {
			ErrorReporter.report(ex);
			error += ex.toString();
		}
	}

	/**
	 * Paints the board, HUD, bonus shots, hint trail and popups in GAME state and the artefact
	 * screen in LEVEL_COMPLETE state, both only while redraw is set. The first call also rescales
	 * the HUD layout.
	 */
	void draw(Graphics g) {

		if (!resize) {
			for (int i=0 ; i < m_BonusOffset.length ; i ++) {

				m_BonusOffset[i][0] = (short) ((m_BonusOffset[i][0] * 320) / 360);

				if ((m_BonusOffsetAnchor[i] & Graphics.BOTTOM) != 0) {
					m_BonusOffset[i][1] = (short) ((m_BonusOffset[i][1] * 320) / 360);

					// 640 * 320 / 360 is 568, the layout height after scaling. Example: y 604
					// scales to 536, so on a 480 pixel screen it lands at 480 - 568 + 536 = 448,
					// the same 32 pixels above the bottom as after scaling.
					int heightDelta = 640 * 320 / 360;
					m_BonusOffset[i][1] = (short) (SimpleCanvas.AppHeight - heightDelta + m_BonusOffset[i][1]);

				} else if ((m_BonusOffsetAnchor[i] & Graphics.TOP) != 0) {
					m_BonusOffset[i][1] = (short) ((m_BonusOffset[i][1] * 320) / 360);
				} else {
					m_BonusOffset[i][1] = (short) ((m_BonusOffset[i][1] * SimpleCanvas.AppHeight) / 640);
				}
			}
			resize = true;
		}
		if (redraw) {

			if (m_CurrentState == GAME_FIELD_STATE_GAME) {

			g.setColor(0x0);
			g.drawImage(LevelBackground, 0, 0, 0);
			// Clip to the 320x320 play area, so elements starting above the board stay hidden
			// until they enter it.
			g.setClip(GAME_FIELD_OFFSET_X, GAME_FIELD_OFFSET_Y, GAME_FIELD_CELL_W * MAX_HORIZONTAL_ELEMENTS,
					GAME_FIELD_CELL_H * MAX_VERTICAL_ELEMENTS);

			/** Checkerboard phase of the cell background */
			int m_FieldArtefactCellType = 0;
			// With the shine sweep running each cell is drawn in one pass, row by row from the
			// bottom; otherwise backgrounds and elements are drawn in two column-by-column passes.
			if (light_line) {
				for (int klocek_y = MAX_VERTICAL_ELEMENTS; klocek_y > 0; klocek_y--) {
					for (int i3 = 1; i3 < MAX_HORIZONTAL_ELEMENTS + 1; i3++) {
						// The background phase flips at every cell and once more after each line;
						// with 8 cells per line the extra flip makes neighbouring lines start on
						// opposite phases, giving a checkerboard.
						if (m_FieldArtefactCellType == 0)
							m_FieldArtefactCellType = 1;
						else
							m_FieldArtefactCellType = 0;

						int gpos_x = (i3 - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X;
						int gpos_y = (klocek_y - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y;

						int m_ScreenX = m_bFieldElements[klocek_y][i3].m_ScreenX;
						int m_ScreenY = m_bFieldElements[klocek_y][i3].m_ScreenY;
						byte m_Type = m_bFieldElements[klocek_y][i3].m_type;
						byte m_State = m_bFieldElements[klocek_y][i3].m_state;
						if (m_Type >= ELEMENT_TYPE1) {
							int index = getElementIndexFromArray(ELEMENTS, m_Type);

							// Picked cells draw their background under the chip, and animate while
							// only the first is picked or while the chip is moving.
							if (klocek_y == m_MoveElement[1] && m_MoveElement[0] == i3
									|| klocek_y == m_MoveElement[3] && m_MoveElement[2] == i3) {
								byte frame;
								if (m_ElementIndex == 2)
									frame = m_SelectAnimation;
								else
									frame = 0;
								if (m_bFieldElements[klocek_y][i3].m_move)
									frame = m_SelectAnimation;
								byte frameX = (byte) (frame % ELEMENT_ANIMATION_SIZE);
								byte frameY = (byte) (frame / ELEMENT_ANIMATION_SIZE);

								// Draw free slot
								g.drawRegion(m_GameFieldElemens[4], GAME_FIELD_CELL_W * m_FieldArtefactCellType, 0,
										GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, gpos_x, gpos_y,
										Graphics.LEFT | Graphics.TOP);
								// Draw chip on top
								g.drawRegion(m_GameFieldElemens2[index], GAME_FIELD_CELL_W * frameX,
										GAME_FIELD_CELL_H * frameY, GAME_FIELD_CELL_W,
										GAME_FIELD_CELL_H, 0, m_ScreenX, m_ScreenY, Graphics.LEFT | Graphics.TOP);
							} else if (m_bFieldElements[klocek_y][i3].m_die && !m_bFieldElements[klocek_y][i3].m_dead) {
								// Dying chips draw frame die_frame * 2 + phase from the die sheet,
								// which holds both background phases for each frame.
								g.drawRegion(m_GameFieldElemens[11], (m_bFieldElements[klocek_y][i3].die_frame * 2 + m_FieldArtefactCellType) * GAME_FIELD_CELL_W, 0,
										GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, gpos_x, gpos_y, Graphics.LEFT | Graphics.TOP);
							} else {
								/** Draw free slot */
								g.drawRegion(m_GameFieldElemens[4], GAME_FIELD_CELL_W * m_FieldArtefactCellType, 0,
										GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, gpos_x, gpos_y,
										Graphics.LEFT | Graphics.TOP);
								/** Draw chip */
								g.drawRegion(m_GameFieldElemens2[index], 0, 0, GAME_FIELD_CELL_W,
										GAME_FIELD_CELL_H, 0, m_ScreenX, m_ScreenY, Graphics.LEFT | Graphics.TOP);

								// Shine line over the cell
								int lineX = (light_line_coord[klocek_y] >> 16) + GAME_FIELD_OFFSET_X;
								// Draw the shine when the line overlaps this cell; the clip keeps
								// it inside the cell, then the clip is reset to the full 320-wide
								// screen.
								if (lineX >= m_ScreenX && lineX <= m_ScreenX + GAME_FIELD_CELL_W
										|| lineX + m_GameFieldElemens[5].getWidth() >= m_ScreenX
										&& lineX + GAME_FIELD_CELL_W <= m_ScreenX + GAME_FIELD_CELL_W
										|| lineX <= m_ScreenX
										&& lineX + m_GameFieldElemens[5].getWidth() >= m_ScreenX + GAME_FIELD_CELL_W) {
									g.setClip(m_ScreenX, m_ScreenY, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
									g.drawImage(m_GameFieldElemens[5], lineX, m_ScreenY, 0);
									g.setClip(0, 0, 320, SimpleCanvas.AppHeight);
								}
							}
						} else if (m_Type > ELEMENT_ARTEFACT) {
							int index = getElementIndexFromArray(BONUSES, m_Type);
							// Background columns 2 and 3 mark a resting bonus cell; a falling or
							// moving one uses the plain columns 0 and 1.
							int slot = 0;
							if (!m_bFieldElements[klocek_y][i3].m_falling &&
									!m_bFieldElements[klocek_y][i3].m_move &&
									!m_bFieldElements[klocek_y][i3].m_falldown) {
								slot = 2;
							}
							/** Draw free slot */
							g.drawRegion(m_GameFieldElemens[4], GAME_FIELD_CELL_W * (slot + m_FieldArtefactCellType), 0,
									GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, gpos_x, gpos_y,
									Graphics.LEFT | Graphics.TOP);
							/** Draw bonus */
							g.drawRegion(m_GameFieldElemens[1], GAME_FIELD_CELL_W * index, 0,
									GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX,
									m_ScreenY, Graphics.LEFT | Graphics.TOP);
						} else if (m_Type == ELEMENT_ARTEFACT) {
							int slot = 0;
							if (!m_bFieldElements[klocek_y][i3].m_falling &&
									!m_bFieldElements[klocek_y][i3].m_move)
								slot = 2;

							g.drawRegion(m_GameFieldElemens[4],
									GAME_FIELD_CELL_W * (slot + m_FieldArtefactCellType),
									0, GAME_FIELD_CELL_W,
									GAME_FIELD_CELL_H, 0, gpos_x,
									gpos_y, Graphics.LEFT | Graphics.TOP );

							/** Draw artefact */
							g.drawRegion(m_GameFieldElemens[2],
									m_bFieldElements[klocek_y][i3].m_artefactPart * GAME_FIELD_CELL_W,
									m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W,
									GAME_FIELD_CELL_H, 0, m_ScreenX,
									m_ScreenY, Graphics.LEFT | Graphics.TOP);
						} else if (m_Type == ELEMENT_EMPTY) {
							/** Draw free slot */
							g.drawRegion(m_GameFieldElemens[4], GAME_FIELD_CELL_W * m_FieldArtefactCellType, 0,
									GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, gpos_x, gpos_y,
									Graphics.LEFT | Graphics.TOP);

							// Shine line over the cell
							int lineX = (light_line_coord[klocek_y] >> 16) + GAME_FIELD_OFFSET_X;
							if (lineX >= m_ScreenX && lineX <= m_ScreenX + GAME_FIELD_CELL_W
									|| lineX + m_GameFieldElemens[5].getWidth() >= m_ScreenX
									&& lineX + GAME_FIELD_CELL_W <= m_ScreenX + GAME_FIELD_CELL_W
									|| lineX <= m_ScreenX
									&& lineX + m_GameFieldElemens[5].getWidth() >= m_ScreenX + GAME_FIELD_CELL_W) {
								g.setClip(m_ScreenX, m_ScreenY, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
								g.drawImage(m_GameFieldElemens[5], lineX, m_ScreenY, 0);
								g.setClip(0, 0, 320, SimpleCanvas.AppHeight);
							}
						}
						// A lock or freeze state draws its overlay from the bonus sheet on top of
						// the element.
						if (m_State > 0) {
							int index = getElementIndexFromArray(BONUSES, m_State);
							/** Draw bonus */
							g.drawRegion(m_GameFieldElemens[1], GAME_FIELD_CELL_W * index, 0,
									GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX,
									m_ScreenY, Graphics.LEFT | Graphics.TOP);
						}
						if (m_bField[klocek_y][i3] == ELEMENT_WARP) {
						}
					}
					/** Swap for Field Cell */
					if (m_FieldArtefactCellType == 0)
						m_FieldArtefactCellType = 1;
					else
						m_FieldArtefactCellType = 0;
				}
			} else {
				/** Cell backgrounds */
				for (int i3 = 1; i3 < MAX_HORIZONTAL_ELEMENTS + 1; i3++) {
					for (int klocek_y = MAX_VERTICAL_ELEMENTS; klocek_y > 0; klocek_y--) {
						if (m_FieldArtefactCellType == 0)
							m_FieldArtefactCellType = 1;
						else
							m_FieldArtefactCellType = 0;

						int gpos_x = (i3 - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X;
						int gpos_y = (klocek_y - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y;

						// Resting artefact and bonus cells get the marked background; other
						// non-warp cells get the plain one, or a die frame while the element dies,
						// and the plain one again from die_frame 4 on.
						if (m_bField[klocek_y][i3] >= ELEMENT_ARTEFACT && m_bField[klocek_y][i3] <= ELEMENT_SWAP) {
							int slot = 0;
							if (!m_bFieldElements[klocek_y][i3].m_falling &&
									!m_bFieldElements[klocek_y][i3].m_move &&
									!m_bFieldElements[klocek_y][i3].m_falldown) {
								slot = 2;
							}

							g.drawRegion(m_GameFieldElemens[4],
									GAME_FIELD_CELL_W * (slot + m_FieldArtefactCellType),
									0, GAME_FIELD_CELL_W,
									GAME_FIELD_CELL_H, 0, gpos_x,
									gpos_y, Graphics.LEFT | Graphics.TOP );
						} else if (m_bField[klocek_y][i3] > ELEMENT_WARP) {
							if (!m_bFieldElements[klocek_y][i3].m_die && !m_bFieldElements[klocek_y][i3].m_dead) {
								g.drawRegion(m_GameFieldElemens[4], GAME_FIELD_CELL_W * m_FieldArtefactCellType, 0,
										GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, gpos_x, gpos_y,
										Graphics.LEFT | Graphics.TOP);
							} else if (m_bFieldElements[klocek_y][i3].die_frame >= 4) {
								g.drawRegion(m_GameFieldElemens[4], GAME_FIELD_CELL_W * m_FieldArtefactCellType, 0,
										GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, gpos_x, gpos_y,
										Graphics.LEFT | Graphics.TOP);
							} else {
								g.drawRegion(m_GameFieldElemens[11], (m_bFieldElements[klocek_y][i3].die_frame * 2 + m_FieldArtefactCellType) * GAME_FIELD_CELL_W, 0,
										GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, gpos_x, gpos_y, Graphics.LEFT | Graphics.TOP);
							}
						}
						if (m_bField[klocek_y][i3] == ELEMENT_WARP) {
						}
					}
					/** Swap for Field Cell */
					if (m_FieldArtefactCellType == 0)
						m_FieldArtefactCellType = 1;
					else
						m_FieldArtefactCellType = 0;
				}

				/** Chips, bonuses and artefact parts */
				for (int i3 = 1; i3 < MAX_HORIZONTAL_ELEMENTS + 1; i3++) {
					for (int klocek_y = MAX_VERTICAL_ELEMENTS; klocek_y > 0; klocek_y--) {

						int m_ScreenX = m_bFieldElements[klocek_y][i3].m_ScreenX;
						int m_ScreenY = m_bFieldElements[klocek_y][i3].m_ScreenY;
						byte m_Type = m_bFieldElements[klocek_y][i3].m_type;
						byte m_State = m_bFieldElements[klocek_y][i3].m_state;

						// Chips not dying or dead are drawn at their animated screen position; the
						// first picked chip and any moving chip animate.
						if (m_Type >= ELEMENT_TYPE1) {
							int index = getElementIndexFromArray(ELEMENTS, m_Type);

							byte frame = 0;
							if ((m_ElementIndex == 2) && klocek_y == m_MoveElement[1] && m_MoveElement[0] == i3) {
								frame = m_SelectAnimation;
							} else if (m_bFieldElements[klocek_y][i3].m_move) {
								frame = m_SelectAnimation;
							}

							byte frameX = (byte) (frame % ELEMENT_ANIMATION_SIZE);
							byte frameY = (byte) (frame / ELEMENT_ANIMATION_SIZE);
							if (!m_bFieldElements[klocek_y][i3].m_die && !m_bFieldElements[klocek_y][i3].m_dead) {
								g.drawRegion(m_GameFieldElemens2[index], GAME_FIELD_CELL_W * frameX,
										GAME_FIELD_CELL_H * frameY, GAME_FIELD_CELL_W,
										GAME_FIELD_CELL_H, 0, m_ScreenX, m_ScreenY, Graphics.LEFT | Graphics.TOP);
							}
						} else if (m_Type > ELEMENT_ARTEFACT) {
							// A picked bonus or artefact part jitters by SimpleCanvas.rnd(5) - 1
							// pixels each frame.
							int seed_x;
							int seed_y;
							if ((m_ElementIndex == 2) && klocek_y == m_MoveElement[1] && m_MoveElement[0] == i3) {
								seed_x = SimpleCanvas.rnd(5) - 1;
								seed_y = SimpleCanvas.rnd(5) - 1;
							} else {
								seed_x = 0;
								seed_y = 0;
							}
							int index = getElementIndexFromArray(BONUSES, m_Type);
							/** Draw bonus */
							g.drawRegion(m_GameFieldElemens[1], GAME_FIELD_CELL_W * index, 0,
									GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0,
									m_ScreenX + seed_x, m_ScreenY + seed_y, Graphics.LEFT | Graphics.TOP);
						} else if (m_Type == ELEMENT_ARTEFACT) {
							int seed_x;
							int seed_y;
							if ((m_ElementIndex == 2) && klocek_y == m_MoveElement[1] && m_MoveElement[0] == i3) {
								seed_x = SimpleCanvas.rnd(5) - 1;
								seed_y = SimpleCanvas.rnd(5) - 1;
							} else {
								seed_x = 0;
								seed_y = 0;
							}

							g.drawRegion(m_GameFieldElemens[2],
									m_bFieldElements[klocek_y][i3].m_artefactPart * GAME_FIELD_CELL_W,
									m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W,
									GAME_FIELD_CELL_H, 0, m_ScreenX + seed_x,
									m_ScreenY + seed_y, Graphics.LEFT | Graphics.TOP);
						}
						if (m_State > 0) {
							int index = getElementIndexFromArray(BONUSES, m_State);
							/** Draw bonus */
							g.drawRegion(m_GameFieldElemens[1], GAME_FIELD_CELL_W * index, 0,
									GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX,
									m_ScreenY, Graphics.LEFT | Graphics.TOP);
						}
					}
				}
			}

			// From here on draw uses the whole 320-pixel-wide screen.
			g.setClip(0, 0, 320, SimpleCanvas.AppHeight);

			g.drawImage(m_GameFieldElemens[6], 0, 0, 0);
			g.drawImage(m_GameFieldElemens[7], 0, SimpleCanvas.AppHeight - m_GameFieldElemens[7].getHeight(), 0);

			// Amulet shots draw one of two bullet frames centred on the projectile; lightning
			// draws a column of tiles from the top of the board down to the projectile, (y - 80) /
			// 40 + 1 tiles.
			if (energy_shot) {
				if (poseidon) {
					int r = SimpleCanvas.rnd(2);

					g.drawRegion(m_GameFieldElemens[10], GAME_FIELD_CELL_W * r, 0, GAME_FIELD_CELL_W,
							GAME_FIELD_CELL_H, 0, m_EnergyScreenX, m_EnergyScreenY, Graphics.VCENTER | Graphics.HCENTER);

				} else {
					if (lighting && using_lighting) {
						int ly = (m_EnergyScreenY - GAME_FIELD_OFFSET_Y) / GAME_FIELD_CELL_H + 1;
						int r = SimpleCanvas.rnd(2);

						for (int i = 0; i < ly; i++) {
							g.drawRegion(m_GameFieldElemens[3], 0, GAME_FIELD_CELL_H * r, GAME_FIELD_CELL_W,
									GAME_FIELD_CELL_H, 0, m_EnergyScreenX, i * GAME_FIELD_CELL_H
									+ GAME_FIELD_OFFSET_Y, Graphics.LEFT | Graphics.TOP);
							r = SimpleCanvas.rnd(2);
						}
					}
				}
			}

			if (m_SelectionShow) {
				// Green trail fading in towards the middle and out after it
				for (int i = 0; i < 20; i++) {
					// Example values: dot 0 gets 0x80, dot 10 gets 0xFF, dot 19 gets 0xFF - 0x80 *
					// 9 / 10 = 0x8C; shifted by 8 they become shades of green.
					int alpha;
					if (i <= 10)
						alpha = 0x80 + ((0xff - 0x80) * i) / 10;
					else
						alpha = 0xff - (0x80 * (i - 10)) / 10;

					alpha <<= 8;
					g.setColor(alpha);
					g.fillRect(m_SelectionCoordinates[i * 2] - 1, m_SelectionCoordinates[i * 2 + 1] - 1, 2 + 1, 2 + 1);
				}
			}

			// Highlight of the armed bonus; the hourglass one is cleared after one frame.
			if (hourglass) {
				g.drawImage(mImageHighlight[0], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
				hourglass = false;
			}
			if (lighting)
				g.drawImage(mImageHighlight[1], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
			if (swap) {
				g.drawImage(mImageHighlight[2], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
			}
			if (bomb)
				g.drawImage(mImageHighlight[3], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);

			g.drawImage(mImagePause[0], 0, 0, Graphics.TOP | Graphics.LEFT);

			// Counters above 9 pass hun and ten as true, so drawScore shows only glyph 11 for
			// them.
			if (gameLighting > 0) {
				g.drawRegion(m_GameFieldElemens[9], 0, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[0][0], m_BonusOffset[0][1] - 0, Graphics.VCENTER | Graphics.HCENTER);
				drawScore(g, m_BonusOffset[7][0], m_BonusOffset[7][1] - 0, gameLighting, gameLighting > 9, gameLighting > 9);
			}
			if (gameHourglass > 0) {
				g.drawRegion(m_GameFieldElemens[9], hud_icons_w, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[1][0], m_BonusOffset[1][1] - 0, Graphics.VCENTER | Graphics.HCENTER);
				drawScore(g, m_BonusOffset[8][0], m_BonusOffset[8][1] - 0, gameHourglass, gameHourglass > 9, gameHourglass > 9);
			}
			if (gameBomb > 0) {
				g.drawRegion(m_GameFieldElemens[9], hud_icons_w*2, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[3][0], m_BonusOffset[3][1] - 0, Graphics.VCENTER | Graphics.HCENTER);
				drawScore(g, m_BonusOffset[9][0], m_BonusOffset[9][1] - 0, gameBomb, gameBomb > 9, gameBomb > 9);
			}
			if (gameSwap > 0) {
				g.drawRegion(m_GameFieldElemens[9], hud_icons_w*3, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[4][0], m_BonusOffset[4][1] -  0, Graphics.VCENTER | Graphics.HCENTER);
				drawScore(g, m_BonusOffset[10][0], m_BonusOffset[10][1] -  0, gameSwap, gameSwap > 9, gameSwap > 9);
			}

			if (gameLives > 0) {
				g.drawRegion(m_GameFieldElemens[9], hud_icons_w*4, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[5][0], m_BonusOffset[5][1] -  0, Graphics.VCENTER | Graphics.HCENTER);
				drawScore(g, m_BonusOffset[11][0], m_BonusOffset[11][1], gameLives, gameLives > 9, gameLives > 9);
			}

			/** Amulet segments lit according to the charged energy */
			int am_step = (256 * 256) / (m_Amulet.length-1);
			// am_step is 65536 / 6 = 10922 per segment and am_x counts full segments. Example:
			// energy 30000 gives am_x 2, so segments 1 and 2 draw fully and segment 3 with alpha
			// (30000 - 21844) * 255 / 10922 = 190; full energy sets am_x past the last segment, so
			// all six draw without a filter.
			int am_x = ((poseidonEnergy % (256 * 256)) / (am_step));

			if (poseidonEnergy >= (256 * 256))
				am_x = m_Amulet.length;
			else if (poseidonEnergy > 0 && am_x < 1) {
			}

			for (int i = 0; i < am_x + 1; i++) {
				if (i + 1 < m_Amulet.length) {
					if (i == am_x) {
						AndroidTools.setPorterDuffColorFilter(g,
								0xFFFFFF | (poseidonEnergy % am_step * 255 / am_step) << 24, AndroidTools.PorterDuff_MULTIPLY);
					}
					g.drawImage(m_Amulet[i + 1], 0, 0, 0);
					AndroidTools.removeColorFilter(g);
				}
			}
			// The overlay blinks, 100 ms on and 100 ms off, while full or firing, and stays lit
			// while the charge glow runs.
			if ((poseidonEnergy >= (256 * 256) || poseidonChargeTime >= 0 || poseidon) &&
					(System.currentTimeMillis() % 200 > 100 || poseidonChargeTime >= 0))
				g.drawImage(m_Amulet[0], 0, 0, 0);

			if (!resize_timer_position) {

				TIME_X = (short) ((TIME_X * 320) / 360);
				TIME_Y = (short) ((TIME_Y * SimpleCanvas.AppHeight) / 640);

				resize_timer_position = true;
			}
			// Timer digits follow: tens of minutes, minutes, glyph 10, tens of seconds, seconds.
			// Example: 125000 ms draws 0, 2, glyph 10, 0, 5, read as 02:05.
			time_offset = m_BonusOffset[12][0];
			TIME_Y = m_BonusOffset[12][1];

			/** Remaining time as mm:ss */
			g.drawRegion(m_ScoreFont, (currentTime / (60000 * 10)) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset,
					TIME_Y + 0, Graphics.VCENTER | Graphics.LEFT);
			time_offset += ScoreFontW;
			g.drawRegion(m_ScoreFont, (currentTime / 60000) % 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset,
					TIME_Y + 0, Graphics.VCENTER | Graphics.LEFT);
			time_offset += ScoreFontW;
			g.drawRegion(m_ScoreFont, 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.VCENTER
					| Graphics.LEFT);
			time_offset += ScoreFontW;
			g.drawRegion(m_ScoreFont, (currentTime % 60000) / 10000 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset,
					TIME_Y + 0, Graphics.VCENTER | Graphics.LEFT);
			time_offset += ScoreFontW;
			g.drawRegion(m_ScoreFont, (currentTime % 60000) / 1000 % 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset,
					TIME_Y + 0, Graphics.VCENTER | Graphics.LEFT);
			time_offset += ScoreFontW;

			/** Artefact icon, filled from the bottom as parts are collected */
			g.drawRegion(m_GameFieldElemens[2], 6 * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H,
					GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_BonusOffset[6][0], m_BonusOffset[6][1], Graphics.VCENTER | Graphics.HCENTER);

			// Column 6 of the shard row was drawn whole; column 0 is drawn over it through a clip
			// m_FieldArtefactPartsView >> 16 pixels tall, anchored at the icon's bottom edge.
			g.setClip(m_BonusOffset[6][0] - GAME_FIELD_CELL_W/2, m_BonusOffset[6][1] + GAME_FIELD_CELL_H/2 - (m_FieldArtefactPartsView >> 16), GAME_FIELD_CELL_W, (m_FieldArtefactPartsView >> 16));
			g.drawRegion(m_GameFieldElemens[2], 0, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_BonusOffset[6][0], m_BonusOffset[6][1], Graphics.VCENTER | Graphics.HCENTER);
			g.setClip(0, 0, 320, SimpleCanvas.AppHeight);

			// Flying elements are drawn after the HUD and outside the board clip, so they stay
			// visible on their way to the amulet or the artefact icon.
			try {
				/** Elements flying to the amulet or the artefact */
				for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++) {
					for (int klocek_y = MAX_VERTICAL_ELEMENTS; klocek_y > 0; klocek_y--) {
						if (m_bFieldElements[klocek_y][i].gotoPoseidon || m_bFieldElements[klocek_y][i].gotoArtefact) {
							int m_ScreenX = m_bFieldElements[klocek_y][i].m_ScreenX;
							int m_ScreenY = m_bFieldElements[klocek_y][i].m_ScreenY;
							byte m_Type = m_bFieldElements[klocek_y][i].m_type;

							byte frame = m_SelectAnimation;
							byte frameX = (byte) (frame % ELEMENT_ANIMATION_SIZE);
							byte frameY = (byte) (frame / ELEMENT_ANIMATION_SIZE);

							if (m_Type >= ELEMENT_TYPE1) {
								int index = getElementIndexFromArray(ELEMENTS, m_Type);
								g.drawRegion(m_GameFieldElemens2[index], GAME_FIELD_CELL_W * frameX,
										GAME_FIELD_CELL_H * frameY, GAME_FIELD_CELL_W,
										GAME_FIELD_CELL_H, 0, m_ScreenX, m_ScreenY, Graphics.LEFT | Graphics.TOP);
							} else if (m_Type == ELEMENT_ARTEFACT) {

								int seed_x = SimpleCanvas.rnd(5) - 1;
								int seed_y = SimpleCanvas.rnd(5) - 1;
								g.drawRegion(m_GameFieldElemens[2], m_bFieldElements[klocek_y][i].m_artefactPart
										* GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H,
										GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_ScreenX + seed_x,
										m_ScreenY + seed_y, Graphics.LEFT | Graphics.TOP);
							}
						}
					}
				}

				/** Points for destroyed elements, floating up on a sine curve */
				for (int a = 0; a < points.size(); a++) {
					try {
						// The lift follows the sine table: the elapsed share of the 2000 ms life
						// picks the index, and the value times 80 >> 10 is the lift in pixels; any
						// failure reading the table gives no lift.
						int length = Shrine.sinTable.length;
						points_offset = (POINTS_LIFE_TIME - ((Integer) points_time.elementAt(a)).intValue()) * length / POINTS_LIFE_TIME;
						points_offset = Shrine.sinTable[points_offset] * 80 >> 10;
					} catch (Exception ex) {
						points_offset = 0;
					}
					drawScore(g, (((Integer) points_coords.elementAt(a)).intValue() >> 16), (((Integer) points_coords.elementAt(a)).intValue() & 0xFFFF) - points_offset, ((Integer) points.elementAt(a)).intValue(), true, false);
				}
			} catch (Exception ex) {
			}
			}

			// Level complete screen, not drawn when the next entry is a -2 marker, since update
			// then moves on at once.
			if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE && levelData[SimpleCanvas.g_location + 1][0] != -2) {
				LevelBackground = null;
				int off_x = (SimpleCanvas.rnd(5) - 2);
				int off_y = (SimpleCanvas.rnd(5) - 2);

				g.drawImage(SimpleCanvas.m_Back[3], off_x, off_y, 0);
				SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);

				byte type = artefactData[m_FieldArtefactId][2];

				off_x = (SimpleCanvas.rnd(5) - 2);
				off_y = (SimpleCanvas.rnd(5) - 2);

				try {
					// Loaded once per level from /shrine/stat_ plus a Shrine.names entry plus a
					// letter, 'a' plus m_FieldArtefactIdOffset; load failures are ignored.
					if (Artefact_Level_Complete == null) {

						char ch = (char) (m_FieldArtefactIdOffset + 97);
						int shrine = getShrineNum() + 1;
						String spath = "/shrine/stat_" + Shrine.names[shrine] + "_" + ch + ".png";
						System.out.println("====" + spath);
						Artefact_Level_Complete = Image.createImage(spath);
					}
				} catch (Exception ex) {
				}

				g.drawRegion(
						Artefact_Level_Complete,
						0,
						0,
						Artefact_Level_Complete.getWidth(),
						Artefact_Level_Complete.getHeight(),
						0,
						(320 + off_x) >> 1,
						((off_y + SimpleCanvas.AppHeight) >> 1) - 0, Graphics.VCENTER
								| Graphics.HCENTER);

				GameMenu.drawText(g, 320 / 2, ((SimpleCanvas.AppHeight >> 1) - (Artefact_Level_Complete.getHeight() >> 1)) / 2, artefact_text_id[SimpleCanvas.g_location], 1, 0x21, true, 256,
						FontManager.instance.getFontHeight(1) >> 1);

				// The label comes from text 168, falling back to Continue; the button box matches
				// the hit test in touchEvent.
				String bt;
				try
				{
					bt = ResourceManager.getStringData(168, SimpleCanvas.m_Texts);
				}
				catch(Exception ex)
				{
					ErrorReporter.report(ex);
					bt = "Continue";
				}

				GameMenu.drawButton(g, 53, (short)(SimpleCanvas.AppHeight-SimpleMidlet.BUTTON_HEIGHT*2), 213, SimpleMidlet.BUTTON_HEIGHT, (selectedContinue>0), SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, bt, true);
			}
		}
	}

	/**
	 * Shorthand with equalPlace false.
	 */
	void drawScore(Graphics g, int x, int y, int score, boolean hun, boolean ten) {
		drawScore(g, x, y, score, hun, ten, false);
	}

	/**
	 * Draws score left to right from x with the score font, vertically centred on y. equalPlace
	 * first shifts x left by half a glyph per glyph to be drawn, centring the number. hun draws
	 * glyph 11 first and, with ten, stops after it. Hundreds show only above 100 and tens only
	 * when the rest is above 10; example 245 draws 2, 4, 5.
	 */
	void drawScore(Graphics g, int x, int y, int score, boolean hun, boolean ten, boolean equalPlace) {

		if (equalPlace) {
			if (hun)
				x -= ScoreFontW / 2;
			if (score > 100)
				x -= ScoreFontW / 2;
			if (score > 10)
				x -= ScoreFontW / 2;
			x -= ScoreFontW / 2;
		}

		if (hun) {
			g.drawRegion(m_ScoreFont, 11 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.VCENTER | Graphics.LEFT);
			x += ScoreFontW;
			if (ten)
				return;
		}

		if (score > 100) {
			g.drawRegion(m_ScoreFont, (score / 100) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.VCENTER | Graphics.LEFT);
			x += ScoreFontW;
			score = score % 100;
		}
		if (score > 10) {
			g.drawRegion(m_ScoreFont, (score / 10) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.VCENTER | Graphics.LEFT);
			x += ScoreFontW;
		}

		g.drawRegion(m_ScoreFont, (score % 10) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.VCENTER | Graphics.LEFT);
	}

	/**
	 * Linear search; returns array.length when value is absent.
	 */
	int getElementIndexFromArray(byte[] array, byte value) {
		boolean bFound = false;
		int size = array.length;
		int index = 0;
		while (index < size && !bFound) {
			if (array[index] == value) {
				bFound = true;
			} else {
				index++;
			}
		}

		return index;
	}

	/**
	 * Pixel to 1-based board column; example x 85 gives 1 + 85 / 40 = 3. Integer division
	 * truncates toward zero, so points up to 39 pixels before the board's edge still map to 1.
	 */
	int getElementX(int posx) {
		return 1 + (posx - GAME_FIELD_OFFSET_X) / GAME_FIELD_CELL_W;
	}

	int getElementY(int posy) {
		return 1 + (posy - GAME_FIELD_OFFSET_Y) / GAME_FIELD_CELL_H;
	}

	/**
	 * Count of -2 entries before the current location, minus one and never below 0.
	 */
	int getShrine() {
		if (levelData == null)
			return 0;

		int nm = 0;
		for (int i = 0; i < SimpleCanvas.g_location; i++)
			if (levelData[i][0] == -2)
				nm++;

		return nm > 0 ? nm - 1 : 0;
	}

	/**
	 * Number of entries between the last -2 entry before the current location and the next -2
	 * entry, or 3 when none follows. Example: markers at 4 and 9 with location 6 give 9 - 5 = 4.
	 */
	int getShrineLevels() {
		int nm = 0;
		for (int i = 0; i < SimpleCanvas.g_location; i++){
			if (levelData[i][0] == -2)
				nm = i+1;
		}

		for (int i = nm; i<levelData.length; i++) {
			if (levelData[i][0] == -2)
				return (i-nm);
		}
		return 3;
	}

	/**
	 * Like getShrine but returns -1 before the first marker and when levelData is not loaded;
	 * callers add 1 to index Shrine.names. Example: markers at 4 and 9 with location 6: one marker
	 * lies before it, so 0.
	 */
	int getShrineNum() {
		if (levelData == null)
			return -1;

		int nm = 0;
		for (int i = 0; i < SimpleCanvas.g_location; i++)
			if (levelData[i][0] == -2)
				nm++;

		return nm - 1;
	}

	/**
	 * Position of the current location after the last -2 entry before it; markers at 4 and 9 with
	 * location 6 give 6 - 5 = 1.
	 */
	int getShrineSubLevel() {
		int nm = 0;
		for (int i = 0; i < SimpleCanvas.g_location; i++)
			if (levelData[i][0] == -2)
				nm = i+1;

		return SimpleCanvas.g_location - nm;
	}

	/**
	 * Leaves a finished level: shows the stats, advances the location and returns to the map
	 * state. With SimpleMidlet.gDemoVersion play stops after location 1 and the menu takes over,
	 * releasing the board; a -2 entry at the new location is passed over and SimpleCanvas state 3
	 * starts with the number from getShrineNum.
	 */
	void gotoStatsScreen() {
		SimpleCanvas.instance.showStats();
		SimpleCanvas.g_location++;
		// Artefact counts come from the values initGameField stored in SimpleCanvas.
		m_FieldArtefactParts = SimpleCanvas.g_artefactParts;
		m_FieldArtefactPartsCollect = SimpleCanvas.g_artefactPartsCollect;
		m_CurrentState = GAME_FIELD_STATE_LOCATIONMAP;
		if(SimpleMidlet.gDemoVersion && SimpleCanvas.g_location > 1){
			SimpleCanvas.instance.menu.resetGame(true);
			SimpleCanvas.currentState = 0;
			if(SimpleCanvas.mg_link != null){
				SimpleCanvas.instance.menu.m_bCurrentState = 15;
				SimpleCanvas.initHint((short)320, SimpleCanvas.AppHeight, (short)200, 999999999, (byte)1);
			}
			else{
				SimpleCanvas.instance.menu.m_bCurrentState = 16;
				SimpleCanvas.initHint((short)320, SimpleCanvas.AppHeight, (short)202, 999999999, (byte)1);
			}
			SimpleCanvas.instance.menu.redraw = true;
			SimpleCanvas.instance.menu.menuLayoutItem = 0;
			releaseGameField();
		}
		else if (levelData[SimpleCanvas.g_location][0] == -2){
			System.out.println("go to SHRINEE!!!!!!!!!!");

			SimpleCanvas.g_location++;

			SimpleCanvas.currentState = 3;
			SimpleCanvas.instance.shrine.init(getShrineNum());
		}
	}

	/**
	 * Resets all per-level state and builds the board for SimpleCanvas.g_location, either from the
	 * level layout or, for a continued game, from SimpleCanvas.g_level and g_levelState. Every
	 * element starts 8 rows above its cell and falls in, column by column. Needs the tables from
	 * createGameField.
	 */
	void initGameField() {
		start_timer = false;
		amulet_sound = false;
		Artefact_Level_Complete = null;
		LevelBackground = null;

		// A -2 entry is not played here: SimpleCanvas switches to state 2 with g_ispy set and the
		// board is released. The state is set after releaseGameField, which itself resets it to
		// GAMEINTRO.
		if (levelData[SimpleCanvas.g_location][0] == -2){

			SimpleCanvas.g_ispy = 1;
			SimpleCanvas.ispy_location = levelData[SimpleCanvas.g_location][1];
			SimpleCanvas.currentState = 2;
			releaseGameField();
			m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
			m_GameFieldElemens[2] = null;
		}
		else{
			// Counters come from SimpleCanvas; with SimpleCanvas.godMode at least one bomb and one
			// lightning are kept.
			gamePoints = SimpleCanvas.g_points;

			gameLives = SimpleCanvas.g_lives;
			gameBomb = SimpleCanvas.g_bomb;

			if ((SimpleCanvas.godMode) && (gameBomb < 1))
				gameBomb++;

			bomb = false;
			gameHourglass = SimpleCanvas.g_hourglass;
			gameSwap = SimpleCanvas.g_swap;
			swap = false;
			gameLighting = SimpleCanvas.g_light;

			if ((SimpleCanvas.godMode) && (gameLighting < 1))
				gameLighting++;

			lighting = false;
			lighting_init = false;
			poseidonEnergy = SimpleCanvas.g_amuletEnergy;
			amuletClipHeight = 0;
			poseidon = false;
			poseidon_init = false;

			// Hint flags go back to SimpleCanvas.g_hints in the order createGameField reads them.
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
			// Shard sheet named from Shrine.names; a load failure leaves the slot null.
			try {
				m_GameFieldElemens[2] = Image.createImage("/" + Shrine.names[getShrineNum() + 1] + "-shards.png");
			}
			catch(Exception ex){
			}

			points.removeAllElements();
			points_coords.removeAllElements();
			points_time.removeAllElements();
			last_level_time=0;
			last_level_timebonus=0;
			last_level_score=0;
			m_amulettime = 0;
			m_amuletoffset = 0;
			showLost = false;

			/** Restore the collected artefact parts when the level is reloaded */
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
			m_FieldArtefactIdOffset = 0;
			/** Index of the level within its shrine */
			for (int i = 0; i < SimpleCanvas.g_location; i++) {
				// Example: a -2 entry at index 4 and location 7: the count restarts at index 4,
				// then rises for 5 and 6, so the offset is 2.
				if (levelData[i][0] == -2)
					m_FieldArtefactIdOffset = 0;
				else
					m_FieldArtefactIdOffset++;
			}

			try {
				if (LevelBackground == null)
					LevelBackground = SimpleCanvas.m_Back[0];
			} catch (Exception ex) {
			}

			/** No garbage in the first cycle */
			trashOnField = 0;
			if (SimpleCanvas.g_cycle > 0) {
				maxTrash = (byte) (maxTrashOnField + addTrash * (SimpleCanvas.g_cycle - 1));
				if (maxTrash > absoluteMaxTrashOnField)
					maxTrash = absoluteMaxTrashOnField;
			} else {
				maxTrash = 0;
			}

			// Columns outer, rows inner, so checkBot follows one column from top to bottom.
			for (int i3 = 0; i3 < MAX_HORIZONTAL_ELEMENTS + 2; i3++) {
				boolean checkBot = true;
				for (int i2 = 0; i2 < MAX_VERTICAL_ELEMENTS + 2; i2++) {

					if (m_bFieldElements[i2][i3] != null) {
						m_bFieldElements[i2][i3] = null;
					}

					/** The border around the field is invisible */
					if (i2 == 0 || i3 == 0 || i2 == MAX_VERTICAL_ELEMENTS + 1 || i3 == MAX_HORIZONTAL_ELEMENTS + 1)
						m_bField[i2][i3] = -1;
					else {

						// Continued saved game: cells come from SimpleCanvas.g_level, stored 10
						// per row including the border.
						if (!SimpleCanvas.g_newGame && creategamefield) {
							/** Elements saved from the interrupted game */
							m_bField[i2][i3] = SimpleCanvas.g_level[i2 * (MAX_HORIZONTAL_ELEMENTS + 2) + i3];
							if (m_bField[i2][i3] > 1)
								checkBot = true;
						} else {
							/** Default level layout */
							m_bField[i2][i3] = levelData[SimpleCanvas.g_location][(i3 - 1) + (i2 - 1) * MAX_VERTICAL_ELEMENTS];
						}

					}

					m_bFieldElements[i2][i3] = new GameFieldElement();

					/** Random chip on an empty cell */
					if (m_bField[i2][i3] == ELEMENT_EMPTY) {

						// A saved empty cell stays empty; in a fresh layout an empty cell stands
						// for a random chip.
						if (!SimpleCanvas.g_newGame && creategamefield) {
							m_bFieldElements[i2][i3].setElement(m_bField[i2][i3], i3,
									(i2 - MAX_VERTICAL_ELEMENTS), (byte) 0);
							checkBot = true;
						} else {
							m_bField[i2][i3] = (byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1);
							m_bFieldElements[i2][i3].setElement(m_bField[i2][i3], i3,
									(i2 - MAX_VERTICAL_ELEMENTS), (byte) 0);

							checkBot = true;
						}

					} else if (m_bField[i2][i3] >= ELEMENT_STATE_LOCK) {
						/** Locked or frozen random chip */
						byte bonus_state = m_bField[i2][i3];
						// A layout value of 15 or more is a state: the cell gets a random chip
						// carrying it.
						m_bField[i2][i3] = (byte) (SimpleCanvas.rnd(5) + ELEMENT_TYPE1);

						m_bFieldElements[i2][i3].setElement(m_bField[i2][i3], i3, (i2 - MAX_VERTICAL_ELEMENTS), bonus_state);
						checkBot = true;

					} else {
						// m_FeildBottoms[column] becomes the row just above a warp or invisible
						// cell met after a chip, empty or state cell; for an ordinary column that
						// ends as row 8, above the border, and for the border columns it stays -1,
						// which update passes over.
						if (m_bField[i2][i3] == ELEMENT_WARP && checkBot) {
							m_FeildBottoms[i3] = (byte) (i2 - 1);
							checkBot = false;
						}
						if (m_bField[i2][i3] == ELEMENT_INVISIBLE && checkBot) {
							m_FeildBottoms[i3] = (byte) (i2 - 1);
							checkBot = false;
						}

						if (!SimpleCanvas.g_newGame && creategamefield) {
							m_bFieldElements[i2][i3].setElement(m_bField[i2][i3], i3, (i2 - MAX_VERTICAL_ELEMENTS), (byte) 0);
							// Saved artefact parts keep their number and other cells their lock or
							// freeze state, both from g_levelState.
							if (m_bField[i2][i3] == ELEMENT_ARTEFACT)
								m_bFieldElements[i2][i3].m_artefactPart =
										SimpleCanvas.g_levelState[i2 * (MAX_HORIZONTAL_ELEMENTS + 2) + i3];
							else
								m_bFieldElements[i2][i3].m_state = SimpleCanvas.g_levelState[i2 * (MAX_HORIZONTAL_ELEMENTS + 2) + i3];

						} else {
							m_bFieldElements[i2][i3].setElement(m_bField[i2][i3], i3, (i2 - MAX_VERTICAL_ELEMENTS), (byte) 0);
							// Fresh layouts number artefact parts 1, 2, 3 in scan order.
							if (m_bField[i2][i3] == ELEMENT_ARTEFACT) {
								m_FieldArtefactParts++;
								m_bFieldElements[i2][i3].m_artefactPart = m_FieldArtefactParts;
							}
						}
					}

					// Each element starts 8 rows up and falls into place, column c waiting c * 250
					// ms, so columns drop left to right; column 3 starts after 750 ms.
					m_bFieldElements[i2][i3].fall(MAX_VERTICAL_ELEMENTS);
					m_bFieldElements[i2][i3].m_fallingDelay = (short) (i3 * 250);

				}
			}
			// Part counts are stored so gotoStatsScreen and a later reload see them.
			SimpleCanvas.g_artefactParts = m_FieldArtefactParts;
			SimpleCanvas.g_artefactPartsCollect = m_FieldArtefactPartsCollect;

			m_GameFieldSelectionX = 5;
			m_GameFieldSelectionY = 5;
			m_GameFieldSelectionTargetXCalc = (m_GameFieldSelectionX * GAME_FIELD_CELL_W - GAME_FIELD_CELL_W / 2) << 16;
			m_GameFieldSelectionTargetYCalc = (m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H / 2) << 16;

			m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;
			m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;

			/** Remove sequences created by chance */
			removeMatch();
			// Level time in ms; a continued saved game resumes its remaining and total time
			// instead.
			startTime = levelTime[SimpleCanvas.g_location] * 1000;
			if (!SimpleCanvas.g_newGame && creategamefield) {
				currentTime = SimpleCanvas.g_levelTime;
				totalTime = SimpleCanvas.g_levelTimeTotal;
			} else {
				currentTime = (levelTime[SimpleCanvas.g_location] * 1000);
				totalTime = (levelTime[SimpleCanvas.g_location] * 1000);
			}

			// A match check runs once the drop-in animation ends, which also fills
			// available_moves.
			m_matchmap_update = true;

			animation = true;

			SimpleCanvas.stopAll();
			SimpleCanvas.updateData(true);
			m_SelectionShowTime = 0;
			m_SelectionShow = false;
			m_SelectionHide = false;

			redraw = true;
		}
	}

	/**
	 * Returns false as soon as any element reports isNotActive(), true otherwise; usePoseidon
	 * needs true.
	 */
	boolean isActive() {
		for (int i3 = 0; i3 < MAX_HORIZONTAL_ELEMENTS + 2; i3++) {
			for (int i2 = 0; i2 < MAX_VERTICAL_ELEMENTS + 2; i2++) {
				if (m_bFieldElements[i2][i3] != null) {
					if (m_bFieldElements[i2][i3].isNotActive()) {
						return false;
					}
				}
			}
		}
		return true;
	}

	/**
	 * Handles a key: type carries the raw key (soft keys and number keys) and keyCode the game
	 * action. On the level complete screen any key starts the Continue countdown. In play, keys
	 * move the cursor between bonus bar, board and pause area, pick or swap cells through makeMove
	 * and fire bonuses; navigation is ignored while the cursor moves or once every artefact part
	 * is collected.
	 */
	void keyboardEvent(int type, final int keyCode) {

		if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE) {
			selectedContinue = 4;
		}
		else if (m_CurrentState == GAME_FIELD_STATE_GAME) {
			if (type == SimpleCanvas.SOFTKEY_LEFT) {
				m_SelectionLevel = 0;
			}
			if (type == SimpleCanvas.SOFTKEY_RIGHT) {
				if (MoveCursor)
					return;

				SimpleCanvas.instance.pauseApp();
			}

			// The 0 key fires the amulet whatever the cursor position.
			if (type == Canvas.KEY_NUM0) {
				usePoseidon();
			}

			if ((m_FieldArtefactPartsCollect != m_FieldArtefactParts) && !MoveCursor) {
				switch (m_SelectionLevel) {
				case 0:
					/** Cursor on the bonus bar */
					if (Canvas.DOWN == keyCode || Canvas.KEY_NUM8 == type) {
						m_SelectionLevel = 1;

						initMoveCursor = false;
						MoveCursor = false;

						m_GameFieldSelectionTargetXCalc = (m_GameFieldSelectionX * GAME_FIELD_CELL_W - GAME_FIELD_CELL_W / 2) << 16;
						m_GameFieldSelectionTargetYCalc = (m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H / 2) << 16;

						MoveCursor = true;

						break;
					}
					// Bonus slots wrap around: 0 back to 4 and 4 on to 0.
					if (Canvas.LEFT == keyCode || Canvas.KEY_NUM4 == type ) {
						m_BonusSelected--;
						if (m_BonusSelected < 0)
							m_BonusSelected = 4;
					}
					if (Canvas.RIGHT == keyCode || Canvas.KEY_NUM6 == type) {
						m_BonusSelected++;
						if (m_BonusSelected >= 5)
							m_BonusSelected = 0;
					}
					boolean res = false;
					// FIRE uses the slot's bonus; one that arms, or the amulet once it starts,
					// sends the cursor to board cell (5, 5) and starts the timer. The hourglass
					// acts at once and leaves the cursor on the bar.
					if (Canvas.FIRE == keyCode || Canvas.KEY_NUM5 == type) {
						if (MoveCursor)
							return;
						switch (m_BonusSelected) {
						case 0:
							res = useLighting();
							bonus_cursor_offset = 4;
							break;
						case 1:
							res = useHourglass();
							break;
						case 2:
							res = usePoseidon();
							break;
						case 3:
							res = useBomb();
							bonus_cursor_offset = 5;
							break;
						case 4:
							res = useSwap();
							bonus_cursor_offset = 6;
							break;
						default:
							break;
						}
						bonus_cursor = res;
						if (res){
							m_SelectionLevel = 1;
							m_GameFieldSelectionX = 5;
							m_GameFieldSelectionY = 5;
							start_timer = true;
						}

					}

					initMoveCursor = false;
					MoveCursor = false;

					// Cursor target: the selected bar slot, or the board cell when a bonus took
					// effect.
					if (!res) {
						m_GameFieldSelectionTargetXCalc = m_BonusOffset[m_BonusSelected][0] << 16;
						m_GameFieldSelectionTargetYCalc = m_BonusOffset[m_BonusSelected][1] << 16;
					}
					else {
						m_GameFieldSelectionTargetXCalc = (m_GameFieldSelectionX * GAME_FIELD_CELL_W - GAME_FIELD_CELL_W / 2) << 16;
						m_GameFieldSelectionTargetYCalc = (m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H / 2) << 16;
					}

					MoveCursor = true;
					break;

				case 1:
					/** Cursor on the game field */
					if (Canvas.UP == keyCode || Canvas.KEY_NUM2 == type ) {
						// With a cell already picked, a direction swaps it with that neighbour
						// inside rows and columns 1 to 8; with nothing picked, or while a bonus
						// waits for a target, it moves the cursor to the next selectable cell.
						if (m_ElementIndex == 2 && m_GameFieldSelectionY > 1 && !bonus_cursor) {
							makeMove(m_GameFieldSelectionX, (byte) (m_GameFieldSelectionY - 1),
									swap);
						} else {
							nextElementSelect(1);
						}
					}
					if (Canvas.DOWN == keyCode || Canvas.KEY_NUM8 == type ) {
						if (m_ElementIndex == 2 && m_GameFieldSelectionY < 8 && !bonus_cursor) {
							makeMove(m_GameFieldSelectionX, (byte) (m_GameFieldSelectionY + 1),
									swap);
						} else {
							nextElementSelect(3);
						}
					}
					if (Canvas.LEFT == keyCode || Canvas.KEY_NUM4 == type ) {
						if (m_ElementIndex == 2 && m_GameFieldSelectionX > 1 && !bonus_cursor) {
							makeMove((byte) (m_GameFieldSelectionX - 1), m_GameFieldSelectionY,
									swap);
						} else {
							nextElementSelect(0);
						}
					}
					if (Canvas.RIGHT == keyCode || Canvas.KEY_NUM6 == type ) {
						if (m_ElementIndex == 2 && m_GameFieldSelectionX < 8 && !bonus_cursor) {
							makeMove((byte) (m_GameFieldSelectionX + 1), m_GameFieldSelectionY,
									swap);
						} else {
							nextElementSelect(2);
						}
					}
					// FIRE picks or unpicks the cell under the cursor; with swap armed makeMove
					// accepts any chip pair.
					if (keyCode == Canvas.FIRE || type == Canvas.KEY_NUM5) {
						if (MoveCursor)
							return;

						makeMove(m_GameFieldSelectionX, m_GameFieldSelectionY, swap);
					}

					initMoveCursor = false;
					MoveCursor = false;

					m_GameFieldSelectionTargetXCalc = (m_GameFieldSelectionX * GAME_FIELD_CELL_W - GAME_FIELD_CELL_W / 2) << 16;
					m_GameFieldSelectionTargetYCalc = (m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H / 2) << 16;

					MoveCursor = true;
					break;
				// Pause area: UP returns to the board and FIRE pauses; the cursor aims at the
				// bottom right corner, half the bottom HUD height in from each edge.
				case 2:
					if (Canvas.UP == keyCode || Canvas.KEY_NUM2 == type ) {
						m_SelectionLevel = 1;
						initMoveCursor = false;
						MoveCursor = false;

						m_GameFieldSelectionTargetXCalc = (m_GameFieldSelectionX * GAME_FIELD_CELL_W - GAME_FIELD_CELL_W / 2) << 16;
						m_GameFieldSelectionTargetYCalc = (m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H / 2) << 16;

						MoveCursor = true;
						break;
					}
					if (keyCode == Canvas.FIRE || type == Canvas.KEY_NUM5) {
						if (MoveCursor)
							return;

						SimpleCanvas.instance.pauseApp();
					}

					initMoveCursor = false;
					initMoveCursor = false;

					MoveCursor = false;

					m_GameFieldSelectionTargetXCalc = (320 - (m_GameFieldElemens[7].getHeight() >> 1)) << 16;
					m_GameFieldSelectionTargetYCalc = (SimpleCanvas.AppHeight - (m_GameFieldElemens[7].getHeight() >> 1)) << 16;

					MoveCursor = true;

					break;
				}
			}
		}
	}

	/**
	 * Adds cell (x, y) to the selection in m_MoveElement. Picking the first cell again cancels; a
	 * second cell next to the first, or any chip with viaBonus, starts the move through
	 * m_ElementMoved = 1 and starts the timer; a second cell further away becomes the new first
	 * pick. With bomb or lighting armed, the first pick alone triggers the bonus in update.
	 */
	void makeMove(byte x, byte y, boolean viaBonus) {
		// A normal pick needs no running animation and a state-0 cell holding a chip, bonus or
		// artefact part; armed lightning or bomb accepts any cell, lightning except warp, and
		// viaBonus accepts chips only.
		if ((!animation && m_bFieldElements[y][x].m_state <= 0 && m_bFieldElements[y][x].m_type != ELEMENT_GARBAGE
				&& m_bFieldElements[y][x].m_type != ELEMENT_WALL && m_bFieldElements[y][x].m_type != ELEMENT_WARP
				&& m_bFieldElements[y][x].m_type != ELEMENT_EMPTY
				|| lighting || bomb))
			if (!lighting || m_bFieldElements[y][x].m_type != ELEMENT_WARP)
				if (!viaBonus || m_bFieldElements[y][x].m_type >= ELEMENT_TYPE1)
					if (m_ElementIndex <= 3) {
						if (m_MoveElement[0] == x && m_MoveElement[1] == y) {
							/** Selecting the same element again cancels the selection */
							m_ElementMoved = 0;
							m_ElementIndex = 0;
							m_SelectAnimation = 0;
							m_SelectedAnimationTime = 0;
							m_MoveElement[0] = -1;
							m_MoveElement[1] = -1;
						} else {
							m_MoveElement[m_ElementIndex++] = x;
							m_MoveElement[m_ElementIndex++] = y;
							if (m_ElementIndex == 2 && !bomb && !lighting) {
							}
							m_GameFieldSelectionX = x;
							m_GameFieldSelectionY = y;

							m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * GAME_FIELD_CELL_W << 16;
							m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * GAME_FIELD_CELL_H << 16;

							// Example: (3, 4) then (4, 4) differ by 1 and swap; (3, 4) then (4, 5)
							// differ by 2, so (4, 5) becomes the first pick and sound 6 plays.
							if (m_ElementIndex == 4) {
								m_SelectionShowIdleTime = 0;

								// Selected elements must be neighbours
								if (Math.abs(m_MoveElement[0] - m_MoveElement[2]) + Math.abs(m_MoveElement[1] - m_MoveElement[3]) != 1
										&& !viaBonus) {
									// The second element becomes the new first selection
									if (!viaBonus) {
										m_ElementIndex = 0;
										m_MoveElement[m_ElementIndex++] = x;
										m_MoveElement[m_ElementIndex++] = y;
									}
									SimpleCanvas.playSfx(6);
									m_ElementIndex = 2;
								} else {
									if (viaBonus)
										bonus_cursor = false;

									// update starts the swap animation on its next call; sound 9
									// confirms.
									m_ElementMoved = 1;
									m_SelectAnimation = 0;
									m_SelectedAnimationTime = 0;
									start_timer = true;
									SimpleCanvas.playSfx(9);
								}
							}
						}
					}
	}

	/**
	 * Moves the cursor one cell in direction 0 left, 1 up, 2 right or 3 down, passing over warp
	 * and border cells. Left and right wrap through the border to the far side of the row; up past
	 * row 1 moves the cursor to the bonus bar; down stops at the bottom border without moving.
	 */
	void nextElementSelect(int direction) {
		int spos_x = m_GameFieldSelectionX;
		int spos_y = m_GameFieldSelectionY;

		if (direction == 0) {
			spos_x--;
			// Example: going left from column 1 reaches border column 0, so the search jumps to
			// column 9, also border, and lands on column 8.
			while (m_bField[spos_y][spos_x] < ELEMENT_EMPTY) {
				if (spos_x > 0)
					spos_x--;
				else
					spos_x = MAX_HORIZONTAL_ELEMENTS + 1;
			}

			m_GameFieldSelectionX = (byte) spos_x;
			m_GameFieldSelectionY = (byte) spos_y;
		}
		if (direction == 1) {
			spos_y--;
			while (m_bField[spos_y][spos_x] < ELEMENT_EMPTY) {
				if (spos_y > 0) {
					spos_y--;
					continue;
				}
				/** Moving above the field goes to the bonus bar */
				m_SelectionLevel = 0;

				initMoveCursor = false;
				MoveCursor = false;

				m_GameFieldSelectionTargetXCalc = m_BonusOffset[m_BonusSelected][0] << 16;
				m_GameFieldSelectionTargetYCalc = m_BonusOffset[m_BonusSelected][1] << 16;

				MoveCursor = true;
				return;
			}

			m_GameFieldSelectionX = (byte) spos_x;
			m_GameFieldSelectionY = (byte) spos_y;
		}
		if (direction == 2) {
			spos_x++;
			while (m_bField[spos_y][spos_x] < ELEMENT_EMPTY) {
				if (spos_x < MAX_HORIZONTAL_ELEMENTS + 1)
					spos_x++;
				else
					spos_x = 0;
			}

			m_GameFieldSelectionX = (byte) spos_x;
			m_GameFieldSelectionY = (byte) spos_y;
		}
		if (direction == 3) {
			spos_y++;
			for (; m_bField[spos_y][spos_x] < ELEMENT_EMPTY; spos_y++) {
				if (spos_y >= MAX_VERTICAL_ELEMENTS + 1)
					return;
			}

			m_GameFieldSelectionX = (byte) spos_x;
			m_GameFieldSelectionY = (byte) spos_y;
		}
	}

	/**
	 * Builds a new board after a refill drop: every chip cell gets a new random chip, every
	 * element restarts 8 rows up with its state and falls in column by column, then removeMatch
	 * breaks runs made by chance. Sound 8 plays.
	 */
	void refillElementsCreate() {
		for (int i = 0; i < MAX_HORIZONTAL_ELEMENTS + 2; i++) {
			for (int j = 0; j < MAX_VERTICAL_ELEMENTS + 2; j++) {
				byte artefact_part = m_bFieldElements[j][i].m_artefactPart;
				byte bonus_state = m_bFieldElements[j][i].m_state;

				if (m_bField[j][i] >= ELEMENT_TYPE1 && m_bField[j][i] <= ELEMENT_TYPE5){
					m_bField[j][i] = (byte)(SimpleCanvas.rnd(5) + ELEMENT_TYPE1);
				}

				m_bFieldElements[j][i].setElement(m_bField[j][i], i, (j - MAX_VERTICAL_ELEMENTS),
						bonus_state);
				m_bFieldElements[j][i].fall(MAX_VERTICAL_ELEMENTS, false);
				m_bFieldElements[j][i].m_fallingDelay = (short) (i * 250);
				// The part number read before setElement is written back after it.
				m_bFieldElements[j][i].m_artefactPart = artefact_part;
			}
		}
		removeMatch();
		SimpleCanvas.playSfx(8);
	}

	/**
	 * Sends every element down 8 rows, off the board, each column after a delay of
	 * SimpleCanvas.rnd(50) + 200 ms.
	 */
	void refillElementsDrop() {
		int delay;

		for (int i = 0; i < MAX_HORIZONTAL_ELEMENTS + 2; i++) {
			delay = SimpleCanvas.rnd(50) + 200;
			for (int j = 0; j < MAX_VERTICAL_ELEMENTS + 2; j++) {
				m_bFieldElements[j][i].fall(MAX_VERTICAL_ELEMENTS, false);
				m_bFieldElements[j][i].m_fallingDelay = (short) delay;
			}
		}
	}

	/**
	 * Frees images and level tables and clears the board, saving progress through
	 * SimpleCanvas.updateData. When all lives are gone and SimpleCanvas.g_ispy is not 1 it marks a
	 * new game and moves g_location to SimpleCanvas.MAP_OFFSETS[ispy_location]. The state returns
	 * to GAMEINTRO with init cleared, so the next pass through INIT runs createGameField again.
	 */
	void releaseGameField() {
		// Holds update off until the end of this method.
		drop_update = true;
		redraw = false;

		init = false;
		light_line = false;
		m_ScoreFont = null;

		mImageHighlight = null;
		mImagePause = null;

		for (int i = 0; i < m_GameFieldElemens2.length; i++)
			m_GameFieldElemens2[i] = null;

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

		garbage_elements.removeAllElements();
		lighing_elements.removeAllElements();
		available_moves.removeAllElements();

		SimpleCanvas.g_newGame = gameLives <= 0 && SimpleCanvas.g_ispy != 1;
		if (SimpleCanvas.g_newGame)
			SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location];

		SimpleCanvas.updateData(update_data);
		update_data = false;

		for (int i3 = 0; i3 < MAX_HORIZONTAL_ELEMENTS + 2; i3++) {
			for (int i2 = 0; i2 < MAX_VERTICAL_ELEMENTS + 2; i2++) {
				m_bFieldElements[i2][i3] = null;
			}
		}

		artefactData = null;

		try {
			c2ma.android.J2MEProxy.gc();
			Thread.sleep(500);
		}
		catch (Exception ex) {}

		m_CurrentState = GAME_FIELD_STATE_GAMEINTRO;
		drop_update = false;

		System.out.println("Release gamefield!!");
	}

	/**
	 * Breaks runs on a fresh board without scoring: checkMatch(false) flags them, then each
	 * flagged cell whose two vertical, or else horizontal, neighbours are flagged turns into the
	 * lowest chip type from 10 up that differs from its own type and its two neighbours across the
	 * run. gameHourglass is parked in num_of_Hourglass meanwhile and restored at the end.
	 */
	void removeMatch() {
		num_of_Hourglass = gameHourglass;
		gameHourglass = 0;
		if (checkMatch(false)) {
			// 14 means no change pending; a middle cell sets it to 10 to start the search.
			int points_4_5_n = 14;
			byte points_4_5_5 = 0;
			byte points_4_5_1 = 0;
			byte points_different = 0;
			for (int i2 = 1; i2 < MAX_VERTICAL_ELEMENTS + 1; i2++) {
				for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++) {
					if (!m_bMatchMap[i2][i])
						continue;

					if ((m_bMatchMap[i2 - 1][i] && m_bMatchMap[i2 + 1][i])) {
						points_different = m_bFieldElements[i2][i].m_type;
						points_4_5_1 = m_bFieldElements[i2][i - 1].m_type;
						points_4_5_5 = m_bFieldElements[i2][i + 1].m_type;
						points_4_5_n = 10;
					} else if ((m_bMatchMap[i2][i - 1] && m_bMatchMap[i2][i + 1])) {
						points_different = m_bFieldElements[i2][i].m_type;
						points_4_5_1 = m_bFieldElements[i2 - 1][i].m_type;
						points_4_5_5 = m_bFieldElements[i2 + 1][i].m_type;
						points_4_5_n = 10;
					}

					// Example: a middle cell of type 11 with neighbours 10 and 12 across the run
					// tries 10, 11 and 12 and takes 13. The cell is unflagged at once, so the next
					// cell of the same run is no longer a middle and keeps its type.
					if (points_4_5_n == 10) {
						/** Pick a type differing from the element and its neighbours */
						while (points_different == points_4_5_n || points_4_5_1 == points_4_5_n || points_4_5_5 == points_4_5_n)
							points_4_5_n++;

						m_bFieldElements[i2][i].m_type = (byte) points_4_5_n;
						m_bField[i2][i] = (byte) points_4_5_n;
						m_bMatchMap[i2][i] = false;
						points_4_5_n = 14;
					}
				}
			}
			// All flags are cleared after this single pass.
			for (int i2 = 1; i2 < MAX_VERTICAL_ELEMENTS + 1; i2++) {
				for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++) {
					m_bMatchMap[i2][i] = false;
				}
			}
		}
		gameHourglass = num_of_Hourglass;
	}

	/**
	 * Handles a touch press. On the level complete screen a tap inside the Continue button starts
	 * the countdown. In play, while parts remain and no lightning runs, taps fire bonuses from the
	 * bottom HUD, the amulet from the middle third of the top HUD, pause from its right end, and
	 * pick a board cell through makeMove, remembering the point for touchReleaseEvent.
	 */
	void touchEvent(int x, int y) {

		lastTouchX = -1;
		lastTouchY = -1;

		if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE)
		{
			if (x>53 && y>(short)(SimpleCanvas.AppHeight-SimpleMidlet.BUTTON_HEIGHT*2) && x<266 && y<(short)(SimpleCanvas.AppHeight-SimpleMidlet.BUTTON_HEIGHT*2)+SimpleMidlet.BUTTON_HEIGHT)
			{
				selectedContinue = 4;
			}
		}
		else if (m_CurrentState == GAME_FIELD_STATE_GAME && m_FieldArtefactPartsCollect != m_FieldArtefactParts && !using_lighting) {
			if (y > SimpleCanvas.AppHeight - m_GameFieldElemens[7].getHeight()) {
				// Five equal slots across 320 pixels, mapped 0 hourglass, 1 lighting, 3 swap, 4
				// bomb, with slot 2 doing nothing; example x 200 gives 1000 / 320 = 3, the swap.
				// Any tap there starts the timer.
				m_BonusSelected = (byte) (x * 5 / 320);
				switch (m_BonusSelected) {
				case 0:{
					useHourglass();
					break;
				}
				case 1:{
					useLighting();
					bonus_cursor_offset = 4;
					break;
				}
				case 3:{
					useSwap();
					bonus_cursor_offset = 6;
					break;
				}
				case 4: {
					useBomb();
					bonus_cursor_offset = 5;
					break;
				}
				default:
					break;
				}
				start_timer = true;
			}
			if (y < m_GameFieldElemens[6].getHeight() && x>(SimpleCanvas.AppWidth/3)
					&& x<(SimpleCanvas.AppWidth*2/3)) {
				usePoseidon();
			}

			if (y < m_GameFieldElemens[6].getHeight() && x>(SimpleCanvas.AppWidth*205/240)) {
				SimpleCanvas.instance.pauseApp();
			}

			if (x > GAME_FIELD_OFFSET_X && x < GAME_FIELD_OFFSET_X + GAME_FIELD_CELL_W * MAX_HORIZONTAL_ELEMENTS
					&& y > GAME_FIELD_OFFSET_Y && y < GAME_FIELD_OFFSET_Y + GAME_FIELD_CELL_H * MAX_VERTICAL_ELEMENTS) {
				lastTouchX = x;
				lastTouchY = y;

				// Example: x 130, y 210 picks column 130 / 40 + 1 = 4 and row (210 - 80) / 40 + 1
				// = 4.
				makeMove((byte) ((x-GAME_FIELD_OFFSET_X) / GAME_FIELD_CELL_W + 1), (byte) ((y-GAME_FIELD_OFFSET_Y) / GAME_FIELD_CELL_H + 1),
						swap);
			}
		}
	}

	/**
	 * Turns a drag that began on the board into one direction key along its longer axis,
	 * horizontal on a tie and nothing when start and end cells match. With the start cell picked
	 * by the press, that key swaps it with its neighbour. MoveCursor is cleared first because
	 * keyboardEvent ignores keys while it is set.
	 */
	void touchReleaseEvent(int x, int y) {
		if (lastTouchX >= 0 && !using_lighting && m_CurrentState == GAME_FIELD_STATE_GAME &&
		m_FieldArtefactPartsCollect != m_FieldArtefactParts) {
				/** A drag is turned into a direction key */
				int first_x = getElementX(lastTouchX);
				int end_x = getElementX(x);
				int first_y = getElementY(lastTouchY);
				int end_y = getElementY(y);
				if (Math.abs(first_x-end_x)>=Math.abs(first_y-end_y)) {
					if (first_x > end_x)
					{
						MoveCursor = false;
						keyboardEvent(0, Canvas.LEFT);
					}
					else if (end_x > first_x)
					{
						MoveCursor = false;
						keyboardEvent(0, Canvas.RIGHT);
					}
				}
				else {
					if (first_y > end_y)
					{
						MoveCursor = false;
						keyboardEvent(0, Canvas.UP);
					}
					else if (end_y > first_y)
					{
						MoveCursor = false;
						keyboardEvent(0, Canvas.DOWN);
					}
				}
			}
	}

	/**
	 * Advances the game by deltaTime ms: end-of-cycle handling, the state machine from intro to
	 * play, one frame of play in GAME state, and in LEVEL_COMPLETE saving counters, moving
	 * artefact parts and waiting for Continue. Order inside a play frame matters: bonuses flag
	 * cells, flagged cells die, swaps finish, matches are checked, bottoms collected, columns
	 * fall, then completion or a refill is decided.
	 */
	void update(long deltaTime) {
		if (drop_update)
			return;

		// One step of the charge glow per call, so its length in time depends on the call rate.
		if (poseidonChargeTime >= 0)
			poseidonChargeTime--;

		/** After the last level the game starts a new cycle */
		if (SimpleCanvas.g_location > 58) {
			// The end hint is shown once the splash is gone; later calls return until it closes,
			// then locations reset to 0 and g_cycle grows, which raises the garbage limit.
			if (!SimpleCanvas.showSplash && !showEndScreen) {
				SimpleCanvas.initHint((short)320, SimpleCanvas.AppHeight, (short)50, 60*1000, (byte)0);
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

		if (m_CurrentState == GAME_FIELD_STATE_GAMEINTRO) {
			System.out.println("GAME_FIELD_STATE_GAMEINTRO");
			// Continued games and skipped intros go straight to loading; with g_ispy set the first
			// splash is left out and the flag cleared.
			if (SimpleCanvas.g_skipintro || !SimpleCanvas.g_newGame) {
				m_CurrentState = GAME_FIELD_STATE_INIT;
			} else {
				if (SimpleCanvas.g_ispy == 1) {
					m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
					SimpleCanvas.g_ispy = 0;
				} else {
					redraw = false;

					SimpleCanvas.initSplash((byte) 1, (byte) 0, (byte) 0);
					m_CurrentState = GAME_FIELD_STATE_LOCATIONINTRO;
				}
			}
		} else if (m_CurrentState == GAME_FIELD_STATE_LOCATIONINTRO) {
			System.out.println("SimpleCanvas.ispy_location= " + (int) SimpleCanvas.ispy_location);
			System.out.println("SimpleCanvas.g_skipintro= " + SimpleCanvas.g_skipintro);
			if (SimpleCanvas.g_skipintro) {
				m_CurrentState = GAME_FIELD_STATE_INIT;
			} else {
				redraw = false;
				SimpleCanvas.initSplash((byte) 2, (byte) (SimpleCanvas.ispy_location + 1),
						SimpleCanvas.ispy_location);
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

			// The first entry loads everything through createGameField behind a loading screen;
			// later entries only rebuild the board.
			if (!init) {

				SimpleCanvas.initLoading((byte)20);

				createGameField();

				SimpleCanvas.loadingUpdate();

				init = true;
				SimpleCanvas.stopAll();
				m_CurrentState = GAME_FIELD_STATE_GAME;

			} else {
				m_CurrentState = GAME_FIELD_STATE_GAME;

				initGameField();
			}

			} catch (Exception ex) {
				System.out.println("tutaj");
			}
		} else if (m_CurrentState == GAME_FIELD_STATE_GAME) {

			if (points.size() > 0) {
				// Popups age by deltaTime and are removed once past their life; k steps back so
				// the next entry is not missed.
				for (int k = 0; k < points.size(); k++) {

					int pt = (int) (((Integer)points_time.elementAt(k)).intValue() - deltaTime);
					if (pt < 0) {
						points.removeElementAt(k);
						points_coords.removeElementAt(k);
						points_time.removeElementAt(k);
						k--;
					}
					else
						points_time.setElementAt(new Integer(pt), k);
				}
			}

			/** After a while without a move, show an available one */
			if (available_moves.size() > 0 && !m_SelectionShow && !animation && m_SelectionShowIdleTime>=10000) {
				// Moves are shown in turn, wrapping to the first.
				int move = ((Integer) available_moves.elementAt(currentAvailableMove)).intValue();
				if (currentAvailableMove + 1 < available_moves.size())
					currentAvailableMove++;
				else
					currentAvailableMove = 0;

				// The rectangle spans both cells: example move (3, 4) to (4, 4) gives left 80, top
				// 200, right 160, bottom 240. All trail points start at its top-left corner.
				m_SelectionRect[0] = (short) ((((move >> 24)) - 1) * GAME_FIELD_CELL_W + 0);
				m_SelectionRect[1] = (short) ((((move >> 16) & 0xFF) - 1) * GAME_FIELD_CELL_H + 80);
				m_SelectionRect[2] = (short) ((((move >> 8) & 0xFF) - 1) * GAME_FIELD_CELL_W + 40);
				m_SelectionRect[3] = (short) ((((move & 0xFF) - 1)) * GAME_FIELD_CELL_H + 120);
				for (int i = 0; i < 20; i++) {
					m_SelectionCoordinates[i * 2] = m_SelectionRect[0];
					m_SelectionCoordinates[i * 2 + 1] = m_SelectionRect[1];
				}
				m_SelectionShowTime = 0;
				m_SelectionShow = true;
				m_SelectionHide = false;
			} else if (m_SelectionShow) {

				// Any animation or reset of the idle time ends the trail at once; after 10000 ms
				// shown it starts hiding and ends when head and tail meet.
				if (animation || m_SelectionShowIdleTime<10000) {
					m_SelectionShow = false;
				}

				if (m_SelectionShowTime > 10000) {
					if (m_SelectionCoordinates[0] == m_SelectionCoordinates[4 * 10 - 2]
							&& m_SelectionCoordinates[1] == m_SelectionCoordinates[4 * 10 - 1]) {
						m_SelectionShow = false;
						m_SelectionHide = false;
					} else
						m_SelectionHide = true;
				} else {

					if(start_timer==true)
					m_SelectionShowTime = (short) (int) (m_SelectionShowTime + deltaTime);
				}
			}

			// Idle time grows only after the timer started and while nothing animates.
			if(start_timer==true && animation==false)
				m_SelectionShowIdleTime = (short) (int) (m_SelectionShowIdleTime + deltaTime);
			else
				m_SelectionShowIdleTime = 0;

			if (m_SelectionShow) {
				/** Move the trail head around the rectangle */
				m_SelectionLen = (short) ((int) (240L * deltaTime) / 1000 + m_SelectionLen);
				// The head moves clockwise in steps of up to 4 pixels: right along the top, down
				// the right edge, left along the bottom, up the left edge, and a step passing a
				// corner carries its rest onto the next side. Each step first shifts the trail;
				// while hiding, the head stays put.
				int step = 4;
				while (m_SelectionLen > 4) {
					m_SelectionLen -= 4;
					for (int i = 20 - 1; i >= 1; i--) {
						m_SelectionCoordinates[i * 2] = m_SelectionCoordinates[(i - 1) * 2];
						m_SelectionCoordinates[i * 2 + 1] = m_SelectionCoordinates[(i - 1) * 2 + 1];
					}
					if (m_SelectionHide)
						break;

					if (m_SelectionCoordinates[1] == m_SelectionRect[1]) {
						if (m_SelectionCoordinates[0] + step < m_SelectionRect[2])
							m_SelectionCoordinates[0] += step;
						else {
							step -= (m_SelectionRect[2] - m_SelectionCoordinates[0]);
							m_SelectionCoordinates[0] = m_SelectionRect[2];
						}
					}
					if (m_SelectionCoordinates[0] == m_SelectionRect[2]) {
						if (m_SelectionCoordinates[1] + step < m_SelectionRect[3])
							m_SelectionCoordinates[1] += step;
						else {
							step -= (m_SelectionRect[3] - m_SelectionCoordinates[1]);
							m_SelectionCoordinates[1] = m_SelectionRect[3];
						}
					}
					if (m_SelectionCoordinates[1] == m_SelectionRect[3]) {
						if (m_SelectionCoordinates[0] - step > m_SelectionRect[0])
							m_SelectionCoordinates[0] -= step;
						else {
							step -= (m_SelectionCoordinates[0] - m_SelectionRect[0]);
							m_SelectionCoordinates[0] = m_SelectionRect[0];
						}
					}
					if (m_SelectionCoordinates[0] == m_SelectionRect[0]) {
						if (m_SelectionCoordinates[1] - step > m_SelectionRect[1])
							m_SelectionCoordinates[1] -= step;
						else {
							step -= (m_SelectionCoordinates[1] - m_SelectionRect[1]);
							m_SelectionCoordinates[1] = m_SelectionRect[1];
						}
					}
				}
			}

			if (poseidonEnergy >= (256 * 256)) {
				// Full-charge hint once, only at locations 0 and 1; charge hint once in the first
				// cycle as soon as any energy exists.
				if (!SimpleCanvas.showHint && !animation && !amulet_hint && SimpleCanvas.g_location < 2){
					SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)131, HINT_TIMEOUT, (byte)0);
					amulet_hint = true;
				}
				if (m_amulettime >= 100) {

					m_amulettime -= 100;

					m_amuletoffset = (m_amuletoffset < 7) ? (byte) (m_amuletoffset + 1) : 1;

				} else {
					m_amulettime = (short) (int) (m_amulettime + deltaTime);
				}
			}
			else {
				if (!SimpleCanvas.showHint && !animation && poseidonEnergy>0 && !amulet_chargehint && SimpleCanvas.g_location >= 0 && SimpleCanvas.g_cycle == 0){
					SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)132, HINT_TIMEOUT, (byte)0);
					amulet_chargehint = true;
				}
				m_amuletoffset = 0;
			}

			/** Animate the artefact icon fill */
			byte max = m_FieldArtefactParts > 0 ? m_FieldArtefactParts : 1;
			// The fill target is collected * 40 / parts pixels, reached in about 3000 ms from 0:
			// each call adds target * deltaTime / 3000 in 16.16 and clamps. Example: 1 of 4 parts
			// gives 10 pixels, and a 30 ms frame adds 0.1 pixel. max avoids dividing by 0 on
			// levels without parts.
			if (m_FieldArtefactPartsView >> 16 < m_FieldArtefactPartsCollect * GAME_FIELD_CELL_H / max) {
				m_FieldArtefactPartsView += (((m_FieldArtefactPartsCollect * GAME_FIELD_CELL_H / max) << 16) * deltaTime)
						/ (3000);
				if (m_FieldArtefactPartsView >> 16 > m_FieldArtefactPartsCollect * GAME_FIELD_CELL_H / max)
					m_FieldArtefactPartsView = ((m_FieldArtefactPartsCollect * GAME_FIELD_CELL_H / max) << 16);
			}

			// A refill clears the selection and stops the shine before the drop.
			if (refillstate == DROP_REFILL) {

				m_ElementIndex = 0;
				m_SelectedAnimationTime = 0;
				light_line = false;

				refillstate = CREATE_REFILL;
				refillElementsDrop();

			}

			if (light_line) {
				for (int i = 1; i < 8 + 1; i++) {
					light_line_coord[i] += light_line_speed * deltaTime;
				}

				// A sweep ends when row 8's line passes x 320.
				if ((light_line_coord[8] >> 16) > 320) {
					light_line = false;
				}
			} else {
				if (light_line_delay < 10000)
					light_line_delay += deltaTime;
				else {
					for (int i = 1; i < 8 + 1; i++) {
						light_line_coord[i] = -(GAME_FIELD_CELL_W * i << 16)
								+ ((SimpleCanvas.rnd(GAME_FIELD_CELL_W) - GAME_FIELD_CELL_W / 2) << 16);
					}
					light_line = true;
					light_line_delay = 0;
				}

			}

			m_SelectedAnimationTime = (short) (int) (m_SelectedAnimationTime + deltaTime);
			// Example: 2000 ms elapsed gives frame 2000 / 40 % 36 = 14.
			m_SelectAnimation = (byte) ((m_SelectedAnimationTime / 40) % GAME_FIELD_ELEMENT_FRAMES);

			// The animation restarts when the first cell was just picked, the short time wrapped
			// negative, or the cursor moved.
			if (m_ElementIndex == 2 && last_m_ElementIndex == 0
					|| m_SelectedAnimationTime < 0
					|| last_m_GameFieldSelectionX != m_GameFieldSelectionX
					|| last_m_GameFieldSelectionY != m_GameFieldSelectionY) {
				m_SelectAnimation = 0;
				m_SelectedAnimationTime = 0;
			}

			last_m_ElementIndex = m_ElementIndex;
			last_m_GameFieldSelectionX = m_GameFieldSelectionX;
			last_m_GameFieldSelectionY = m_GameFieldSelectionY;

			// Rebuilt below from bonus sequences and element updates.
			animation = false;

			/** Bomb destroys the chips in a 3x3 square */
			if(m_ElementIndex == 2 && bomb){
				bonus_cursor = false;
				animation = true;
				// The 3x3 loop can reach border cells, but only chips are flagged. Example: a bomb
				// at (4, 4) flags the chips in columns and rows 3 to 5.
				for (int y = m_MoveElement[1] - 1; y < m_MoveElement[1]+2; y++) {
					for (int x = m_MoveElement[0] - 1; x < m_MoveElement[0]+2; x++) {

						if (m_bFieldElements[y][x].m_type >= ELEMENT_TYPE1 && m_bFieldElements[y][x].m_type <= ELEMENT_TYPE5) {
							m_bMatchMap[y][x] = true;
						}
					}
				}
				// With SimpleCanvas.godMode the count is not lowered below 1.
				if (!SimpleCanvas.godMode || gameBomb > 1)
					gameBomb--;

				m_ElementIndex = 0;
				bomb = false;
			}
			if (!lighting)
				using_lighting = false;

			/** Lightning hits every chip of the selected type */
			if (m_ElementIndex == 2 && lighting || using_lighting) {
				// The first call queues every cell of the picked cell's type; then one shot at a
				// time falls from the top of the board onto a random queued cell and flags it on
				// arrival. With the queue empty the bonus is used up, and SimpleCanvas.godMode
				// gives it back.
				bonus_cursor = false;
				animation = true;
				if (!lighting_init) {
					byte te = m_bField[m_MoveElement[1]][m_MoveElement[0]];
					for (int el_y = 9; el_y > 0; el_y--)
					{
						for (int el_x = 0; el_x <10; el_x++) {

							if (m_bField[el_y][el_x] == te) {
								lighing_elements.addElement(new Short((short)((el_y << 8) + el_x)));
							}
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
						int rand = SimpleCanvas.rnd(lighing_elements.size());
						energy_target = ((Short)lighing_elements.elementAt(rand)).shortValue();
						lighing_elements.removeElementAt(rand);
						m_EnergyScreenGroundY = ((energy_target >> 8) - 1) * GAME_FIELD_CELL_H
								+ GAME_FIELD_OFFSET_Y;
						m_EnergyScreenGroundX = ((energy_target & 0xFF) - 1) * GAME_FIELD_CELL_W
								+ GAME_FIELD_OFFSET_X;
						m_EnergyScreenY=GAME_FIELD_OFFSET_Y;
						m_EnergyScreenX=m_EnergyScreenGroundX;
						m_EnergyScreenYCalc = m_EnergyScreenY << 16;
						m_EnergyScreenXCalc = m_EnergyScreenX << 16;
						// Acceleration per ms is the distance in 16.16 divided by 10; the x part
						// is 0 because the shot starts straight above its target at the board top.
						m_EnergyGravityVy = ((m_EnergyScreenGroundY - m_EnergyScreenY) * (0x10000)) / (10);
						m_EnergyGravityVx = ((m_EnergyScreenGroundX - m_EnergyScreenX) * (0x10000)) / (10);
						energy_shot=true;
					}
				} else {

					// On arrival the target cell is flagged, and its element dies in the flag pass
					// below.
					if (m_EnergyScreenY == m_EnergyScreenGroundY && m_EnergyScreenX == m_EnergyScreenGroundX) {
						m_EnergyVy = 0;
						m_EnergyVx = 0;
						energy_shot = false;
						m_bMatchMap[(energy_target>>8)][(energy_target & 0xFF)] = true;
					} else {
						// Position advances by velocity before velocity grows by acceleration *
						// deltaTime; the checks below stop the shot exactly on the target once it
						// passes it.
						m_EnergyScreenYCalc += m_EnergyVy;
						m_EnergyScreenXCalc += m_EnergyVx;

						m_EnergyVy += m_EnergyGravityVy * deltaTime;
						m_EnergyVx += m_EnergyGravityVx * deltaTime;
						m_EnergyScreenY = m_EnergyScreenYCalc >> 16;
						m_EnergyScreenX = m_EnergyScreenXCalc >> 16;

						/** Stop at the target */
						if (m_EnergyGravityVx < 0)
							m_EnergyScreenX = (m_EnergyScreenX < m_EnergyScreenGroundX) ? m_EnergyScreenGroundX
									: m_EnergyScreenX;
						else if (m_EnergyGravityVx > 0)
							m_EnergyScreenX = (m_EnergyScreenX > m_EnergyScreenGroundX) ? m_EnergyScreenGroundX
									: m_EnergyScreenX;

						if (m_EnergyGravityVy < 0)
							m_EnergyScreenY = (m_EnergyScreenY < m_EnergyScreenGroundY) ? m_EnergyScreenGroundY
									: m_EnergyScreenY;
						else if (m_EnergyGravityVy > 0)
							m_EnergyScreenY = (m_EnergyScreenY > m_EnergyScreenGroundY) ? m_EnergyScreenGroundY
									: m_EnergyScreenY;
					}
				}
			}

			/** Amulet shots: chips above bonuses, one garbage element and random chips */
			if (poseidon) {
				bonus_cursor = false;
				animation = true;
				// Targets for each bonus or artefact part: the last garbage, wall or chip cell met
				// before it in its column's scan (rows bottom up). Also one random
				// garbage cell and 14 distinct random chips.
				if (!poseidon_init) {
					short prevoius = -1;
					for (int el_x = 0; el_x <10; el_x++) {
						prevoius = -1;
						for (int el_y = 9; el_y > 0; el_y--)
						{
							// prevoius holds the nearest cell of type 9 to 14 below in this
							// column; a cell of type 2 to 7 above it queues that cell, so
							// destroying it opens the way down for the bonus or part.
							if (m_bField[el_y][el_x] >= 2 && m_bField[el_y][el_x] <= 7 && prevoius>=0
									&& !lighing_elements.contains(new Short(prevoius))) {
								lighing_elements.addElement(new Short(prevoius));
							} else if (m_bField[el_y][el_x] >= 9 && m_bField[el_y][el_x] <= 14) {
								prevoius=(short)((el_y << 8) + el_x);
							}
							if (m_bField[el_y][el_x] == ELEMENT_GARBAGE) {
								garbage_elements.addElement(new Short((short)((el_y << 8) + el_x)));
							}
						}
					}

					if (garbage_elements.size() > 0) {
						int num = SimpleCanvas.rnd(garbage_elements.size());
						lighing_elements.addElement(garbage_elements.elementAt(num));

						garbage_elements.removeAllElements();
					}

					// Adds 14 distinct random chip cells from rows and columns 1 to 8; the loop
					// repeats until 14 are found.
					int added = 0;
					while (added < 14) {
						int x = SimpleCanvas.rnd(8) + 1;
						int y = SimpleCanvas.rnd(8) + 1;

						if (m_bField[y][x] >= 10
								&& m_bField[y][x] <= 14
								&& !lighing_elements.contains(new Short((short)((y << 8) + x)))) {
							added++;
							lighing_elements.addElement(new Short((short)(x + (y<<8))));
						}
					}

					if (lighing_elements.size() > 0)
						amuletClipHeightDelta = amuletClipHeight / lighing_elements.size();

					poseidon_init = true;
				} else if (!energy_shot) {
					// Queue empty: the energy is spent and the sequence ends.
					if (lighing_elements.size() == 0) {
						poseidonEnergy = 0;
						poseidon_init = false;
						poseidon = false;
						m_ElementIndex = 0;
					} else {
						int rand = SimpleCanvas.rnd(lighing_elements.size());
						energy_target = ((Short)lighing_elements.elementAt(rand)).shortValue();
						lighing_elements.removeElementAt(rand);
						// Amulet shots start at (160, 40), near the top HUD, with acceleration of
						// the distance divided by 500; sound 1 plays as each shot leaves and once
						// more when the queue runs dry.
						m_EnergyScreenY=GAME_FIELD_CELL_H;
						m_EnergyScreenX=GAME_FIELD_CELL_W*4;
						m_EnergyScreenYCalc = m_EnergyScreenY << 16;
						m_EnergyScreenXCalc = m_EnergyScreenX << 16;
						m_EnergyScreenGroundY = ((energy_target >> 8) - 1) * GAME_FIELD_CELL_H
								+ GAME_FIELD_OFFSET_Y;
						m_EnergyScreenGroundX = ((energy_target & 0xFF) - 1) * GAME_FIELD_CELL_W
								+ GAME_FIELD_OFFSET_X;

						m_EnergyGravityVy = ((m_EnergyScreenGroundY - m_EnergyScreenY) * (0x10000)) / (500);
						m_EnergyGravityVx = ((m_EnergyScreenGroundX - m_EnergyScreenX) * (0x10000)) / (500);
						energy_shot=true;

						amuletClipHeight -= amuletClipHeightDelta;
						amuletClipHeight = (amuletClipHeight < 0) ? 0 : amuletClipHeight;

					}
					SimpleCanvas.playSfx(1);
				} else if (m_EnergyScreenY == m_EnergyScreenGroundY && m_EnergyScreenX == m_EnergyScreenGroundX) {
					m_EnergyVy = 0;
					m_EnergyVx = 0;
					energy_shot = false;
					m_bMatchMap[(energy_target>>8)][(energy_target & 0xFF)] = true;
				} else {

					m_EnergyScreenYCalc += m_EnergyVy;
					m_EnergyScreenXCalc += m_EnergyVx;

					m_EnergyVy += m_EnergyGravityVy * deltaTime;
					m_EnergyVx += m_EnergyGravityVx * deltaTime;
					m_EnergyScreenY = m_EnergyScreenYCalc >> 16;
					m_EnergyScreenX = m_EnergyScreenXCalc >> 16;

					/** Stop at the target */
					if (m_EnergyGravityVx < 0)
						m_EnergyScreenX = (m_EnergyScreenX < m_EnergyScreenGroundX) ? m_EnergyScreenGroundX
								: m_EnergyScreenX;
					else if (m_EnergyGravityVx > 0)
						m_EnergyScreenX = (m_EnergyScreenX > m_EnergyScreenGroundX) ? m_EnergyScreenGroundX
								: m_EnergyScreenX;

					if (m_EnergyGravityVy < 0)
						m_EnergyScreenY = (m_EnergyScreenY < m_EnergyScreenGroundY) ? m_EnergyScreenGroundY
								: m_EnergyScreenY;
					else if (m_EnergyGravityVy > 0)
						m_EnergyScreenY = (m_EnergyScreenY > m_EnergyScreenGroundY) ? m_EnergyScreenGroundY
								: m_EnergyScreenY;
				}
			}

			// Both picked elements start moving toward each other's cell; the grids are swapped
			// only when the animation ends.
			if (m_ElementMoved == 1) {

				m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]]
						.move(m_MoveElement[2], m_MoveElement[3]);
				m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]]
						.move(m_MoveElement[0], m_MoveElement[1]);
				m_ElementMoved = 2;
			}
			// Flag pass, bottom row first, over every cell including the borders.
			for (int y = MAX_VERTICAL_ELEMENTS + 1; y > 0; y--) {
				for (int x = 0; x < MAX_HORIZONTAL_ELEMENTS + 2; x++) {
					if (m_bMatchMap[y][x]) {
						// A surviving element takes one hit and loses the flag.
						if (m_bFieldElements[y][x].m_survive) {
							m_bMatchMap[y][x] = false;
							m_bFieldElements[y][x].m_survive = false;
						} else if (m_bFieldElements[y][x].m_dead) {
							/** Collect the bonus of the destroyed element */
							switch (m_bField[y][x]) {
							// Collected by cell type: bomb, hourglass, lightning and swap raise
							// their count and show their hint the first time; an extra life shows
							// none.
							case ELEMENT_BOMB:
								gameBomb++;
								if (!SimpleCanvas.showHint && !bomb_get_hint){
									SimpleCanvas.initHint((short)256,
											(short)(SimpleCanvas.AppHeight/3),
											(short)179,
											HINT_TIMEOUT, (byte)0);
									bomb_get_hint = true;
								}
								break;
							case ELEMENT_TIME:
								gameHourglass++;
								if (!SimpleCanvas.showHint && !hour_get_hint){
									SimpleCanvas.initHint((short)256,
											(short)(SimpleCanvas.AppHeight/3),
											(short)181,
											HINT_TIMEOUT, (byte)0);
									hour_get_hint = true;
								}
								break;
							case ELEMENT_LIFE:
								gameLives++;
								break;
							case ELEMENT_LIGHT:
								gameLighting++;
								if (!SimpleCanvas.showHint && !light_get_hint) {
									SimpleCanvas.initHint((short)256,
											(short)(SimpleCanvas.AppHeight/3),
											(short)180,
											HINT_TIMEOUT, (byte)0);
									light_get_hint = true;
								}
								break;
							case ELEMENT_SWAP:
								gameSwap++;
								if (!SimpleCanvas.showHint && !swap_get_hint){
									SimpleCanvas.initHint((short)256,
											(short)(SimpleCanvas.AppHeight/3),
											(short)178,
											HINT_TIMEOUT, (byte)0);
									swap_get_hint = true;
								}
								break;
							default:
								break;
							}
							// The cleared cell becomes a hole for checkFallItems, and a part
							// carried by the element counts as collected.
							m_bField[y][x] = ELEMENT_EMPTY;
							m_bFieldElements[y][x].m_type = ELEMENT_EMPTY;
							m_bFieldElements[y][x].m_dead = false;
							m_bMatchMap[y][x] = false;

							if (m_bFieldElements[y][x].m_artefactPart > 0) {
								m_FieldArtefactPartsCollect++;
							}
						} else {
							m_bFieldElements[y][x].die();
						}

						// With SimpleCanvas.jesusMode any flagged cell completes the artefact.
						if (SimpleCanvas.jesusMode)
							m_FieldArtefactPartsCollect=m_FieldArtefactParts;
					}

					// An element that finished falling writes its type into m_bField, which
					// checkFallItems did not update.
					if (m_bFieldElements[y][x].m_falldown) {
						m_bFieldElements[y][x].m_falldown = false;
						m_bField[y][x] = m_bFieldElements[y][x].m_type;
					}

					// update must run even when animation is already true, so it stands left of
					// the ||.
					animation = m_bFieldElements[y][x].update(deltaTime) || animation;
				}
			}

			// Second half of a refill: once the drop has ended, the board is rebuilt and hint 102
			// shown.
			if (!SimpleCanvas.showHint && !animation && refillstate == CREATE_REFILL) {
				SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)102, HINT_TIMEOUT, (byte)0);

				refillElementsCreate();
				animation = true;

				refillstate = NO_REFILL;
			}

			// The shine stops during any animation or while a bonus waits for its target.
			if (light_line && (animation || bonus_cursor)) {
				light_line = false;
				light_line_delay = 0;
			}

			/** Swap the moved elements once their animation is over */
			if (!animation && m_ElementMoved == 2) {
				// The two element objects trade cells now that they sit where they were drawn;
				// m_bField follows and a match check is requested.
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

			if (!animation && m_matchmap_update) {
				// A found match keeps animation true, which holds back the steps below and tells
				// the reverse logic the move counted.
				animation = checkMatch(true);
			}

			/** A move without a match is moved back, unless it was a swap bonus */
			if (m_ElementMoved == 3) {
				// No match: the coordinate pairs swap and the move restarts, so the same elements
				// slide back; m_backMove stops this from repeating when the reverse also matches
				// nothing.
				if (!animation && !m_backMove && !swap) {
					m_GameFieldSelectionX = m_MoveElement[0];
					m_GameFieldSelectionY = m_MoveElement[1];

					initMoveCursor = false;
					MoveCursor = false;

					m_GameFieldSelectionTargetXCalc = (m_GameFieldSelectionX * GAME_FIELD_CELL_W - GAME_FIELD_CELL_W / 2) << 16;
					m_GameFieldSelectionTargetYCalc = (m_GameFieldSelectionY * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H / 2) << 16;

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
					// Move finished through a match, a completed reverse or the swap bonus; the
					// swap bonus is consumed here even without a match.
					m_ElementMoved = 0;
					m_ElementIndex = 0;
					m_MoveElement[0] = m_MoveElement[1] = m_MoveElement[2] = m_MoveElement[3] = 0;
					m_backMove = false;
					if (swap)
						gameSwap--;
					swap = false;
				}
			}

			/** Bonuses and artefact parts at the bottom of a column are collected */
			if (!animation && !m_backMove) {
				boolean light = false;
				boolean bonus = false;

				// Columns with a bottom row (border columns keep -1) flag an artefact part, bonus
				// or garbage resting there; sound 4 plays if a part was among them, otherwise
				// sound 3.
				for (int i = 1; i < MAX_HORIZONTAL_ELEMENTS + 1; i++) {
					if (m_FeildBottoms[i] != -1) {
						byte bonus_type = m_bField[m_FeildBottoms[i]][i];
						if ((bonus_type >= ELEMENT_ARTEFACT && bonus_type <= ELEMENT_SWAP)
								|| bonus_type == ELEMENT_GARBAGE) {
							m_bMatchMap[m_FeildBottoms[i]][i] = true;

							if (bonus_type == ELEMENT_ARTEFACT) {
								light = true;
								bonus = true;
							} else
								bonus = true;
						}
					}
				}

				if (light)
					SimpleCanvas.playSfx(4);
				else if (bonus)
					SimpleCanvas.playSfx(3);
			}

			if (!animation) {
				// Falls run only on a still board; anything moved requests a new match check.
				m_matchmap_update = checkFallItems();
			}

			/** All artefact parts collected: level complete */
			if (!animation && !m_matchmap_update && m_FieldArtefactPartsCollect == m_FieldArtefactParts) {

				// Time bonus of 150 points per started 30 seconds left. Example: 75000 ms loops
				// three times, at 75000, 45000 and 15000, adding 450.
				if (currentTime>0) {
					last_level_time = (totalTime-currentTime)/1000;

					last_level_timebonus=0;

					/** Time bonus for each started half minute left */
					while (currentTime>0) {
						currentTime-=30000;
						gamePoints += 5 * (10 + 20);
						last_level_timebonus += 5 * (10 + 20);
						currentTime = currentTime<0 ? 0 : currentTime;
					}

					last_level_score = gamePoints - SimpleCanvas.g_points;
					SimpleCanvas.g_points = gamePoints;

				}
				try {
					// Thread.sleep holds the calling thread for 1000 ms before the completion
					// screen.
					Thread.sleep(1000);
				} catch (Exception ex) {
				}

				m_CurrentState = GAME_FIELD_STATE_LEVEL_COMPLETE;

				selectedContinue=0;

				// Build animation setup: parts start at m_BuildPos row parts - 3, moved half a
				// cell up and left, and head for their artefactData offsets around the centred
				// artefact.
				byte artefactDataW = artefactData[m_FieldArtefactId][0];
				byte artefactDataH = artefactData[m_FieldArtefactId][0];
				byte typeHack = artefactData[m_FieldArtefactId][2];
				int artX = (320 - artefactDataW) >> 1;
				int artY = (SimpleCanvas.AppHeight - artefactDataH) >> 1;
				buildDelay = 0;
				short iY = (short) (typeHack - 3);

				for (int i = 0; i < typeHack; i++) {

					m_BuildArtefact[i] [0] = (m_BuildPos[iY] [i * 2  + 0] - ((GAME_FIELD_CELL_W / 2) << 16)) ;
					m_BuildArtefact[i] [1] = (m_BuildPos[iY] [i * 2  + 1] - ((GAME_FIELD_CELL_H / 2) << 16)) ;
					m_BuildArtefact[i] [2] = (artefactData[m_FieldArtefactId][i * 2 + 0 + 3] + artX);
					m_BuildArtefact[i] [3] = (artefactData[m_FieldArtefactId][i * 2 + 1 + 3] + artY);
					m_BuildArtefact[i] [4] = 0;
					m_BuildArtefact[i] [5] = 0;
					m_BuildArtefact[i] [6] = 0;
					m_BuildArtefact[i] [7] = 0;
				}

				// The rest of this frame is not run.
				return;
			} else if (!animation && available_moves.size() == 0) {
				/** No move left: refill the field */
				refillstate = DROP_REFILL;
			}

			if (start_timer)
			{
				// The timer counts only after the first action and never below 0; the one-minute
				// hint shows until an hourglass resets timeup.
				currentTime = currentTime - deltaTime < 0L ? 0 : (int) (currentTime - deltaTime);
				if (currentTime <= 60000 && !timeup) {
					SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)36, HINT_TIMEOUT, (byte)0);
					timeup = true;
				}
			}

			// Time out. With lives to spare: hint 39, then once it closes a life is taken from
			// SimpleCanvas.g_lives and the level restarts, initGameField reloading gameLives from
			// it. On the last life: hint 44, then SimpleCanvas state 0 and the board is released.
			if (currentTime == 0) {
				if (gameLives > 1) {
					if (!showLost) {
						try {
							Thread.sleep(1000);
						} catch (Exception ex) {
						}
						SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)39, HINT_TIMEOUT, (byte)0);

						showLost = true;
					}
					else if (showLost && !SimpleCanvas.showHint) {
						SimpleCanvas.g_lives--;
						initGameField();
						showLost = false;
					}
				}
				else {
					gameLives = 0;
					if (!showLost) {
						try {
							Thread.sleep(1000);
						} catch (Exception ex) {
						}
						SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)44, HINT_TIMEOUT, (byte)0);
						showLost = true;
					}
					else if (showLost && !SimpleCanvas.showHint) {
						SimpleCanvas.currentState = 0;

						game_over = true;
						releaseGameField();
						showLost = false;
					}
				}
			}

			// One-time tutorial hints for fixed locations in the first cycle, shown only when no
			// hint is up and nothing animates.
			if (!SimpleCanvas.showHint && !animation && !bomb_hint && SimpleCanvas.g_location == 2
					&& SimpleCanvas.g_cycle == 0){
				SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)177, HINT_TIMEOUT, (byte)0);
				bomb_hint = true;
			}
			if (!SimpleCanvas.showHint && !animation && !swap_hint && SimpleCanvas.g_location == 11
					&& SimpleCanvas.g_cycle == 0){
				SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)176, HINT_TIMEOUT, (byte)0);
				swap_hint = true;
			}
			if (!SimpleCanvas.showHint && !animation && !hour_hint && SimpleCanvas.g_location == 4
					&& SimpleCanvas.g_cycle == 0)
			{
				SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)175, HINT_TIMEOUT, (byte)0);
				hour_hint = true;
			}
			if (!SimpleCanvas.showHint && !animation && !light_hint && SimpleCanvas.g_location == 9
					&& SimpleCanvas.g_cycle == 0){
				SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)174, HINT_TIMEOUT, (byte)0);
				light_hint = true;
			}
			if (!SimpleCanvas.showHint && !animation && !life_hint && SimpleCanvas.g_location == 6
					&& SimpleCanvas.g_cycle == 0){
				SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)173, HINT_TIMEOUT, (byte)0);
				life_hint = true;
			}
			if (!SimpleCanvas.showHint && !animation && !lock_hint && SimpleCanvas.g_location == 4
					&& SimpleCanvas.g_cycle == 0){
				SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)133, HINT_TIMEOUT, (byte)0);
				lock_hint = true;
			}
			if (!SimpleCanvas.showHint && !animation && !freeze_hint && SimpleCanvas.g_location == 5
					&& SimpleCanvas.g_cycle == 0){
				SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)135, HINT_TIMEOUT, (byte)0);
				freeze_hint = true;
			}
			if (!SimpleCanvas.showHint && !animation && !lock2x_hint && SimpleCanvas.g_location == 12
					&& SimpleCanvas.g_cycle == 0){
				SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)134, HINT_TIMEOUT, (byte)0);
				lock2x_hint = true;
			}
			if (!SimpleCanvas.showHint && !animation && !freeze2x_hint && SimpleCanvas.g_location == 27
					&& SimpleCanvas.g_cycle == 0){
				SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)136, HINT_TIMEOUT, (byte)0);
				freeze2x_hint = true;
			}

			if (!SimpleCanvas.showHint && !animation && !match3success_hint && SimpleCanvas.g_location == 0
					&& SimpleCanvas.g_cycle == 0 && gamePoints>0){
				SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)129, HINT_TIMEOUT, (byte)0);
				match3success_hint = true;
			}
			if (!SimpleCanvas.showHint && !animation && !match3_hint && SimpleCanvas.g_location == 0
					&& SimpleCanvas.g_cycle == 0){
				SimpleCanvas.initHint((short)256, (short)(SimpleCanvas.AppHeight/3), (short)128, HINT_TIMEOUT, (byte)0);
				match3_hint = true;
			}

			// Remaining time is mirrored into SimpleCanvas every frame; a continued game resumes
			// from it in initGameField.
			SimpleCanvas.g_levelTime = currentTime;

			// Music 131072 is restarted whenever SimpleCanvas.lastm_id differs.
			if (SimpleCanvas.lastm_id != 131072) {
				SimpleCanvas.playMusic(131072);
			}
		}

		// Counters go back to SimpleCanvas and the amulet is emptied, so the next level starts
		// uncharged.
		if (m_CurrentState == GAME_FIELD_STATE_LEVEL_COMPLETE) {

			SimpleCanvas.setMusic(11, true);
			SimpleCanvas.showHint = false;

			SimpleCanvas.g_points = gamePoints;
			SimpleCanvas.g_lives = (byte) (gameLives);
			SimpleCanvas.g_bomb = (byte) (gameBomb);
			SimpleCanvas.g_hourglass = (byte) (gameHourglass);
			SimpleCanvas.g_swap = (byte) (gameSwap);
			SimpleCanvas.g_light = (byte) (gameLighting);

			SimpleCanvas.g_amuletEnergy = 0;
			amuletClipHeight = 0;
			poseidonEnergy = 0;
			poseidon = false;
			poseidon_init = false;

			/** Artefact parts flying to their places */
			buildDelay = (int) (buildDelay + deltaTime);
			byte typeHack = artefactData[m_FieldArtefactId][2];
			for (int i = 0; i < typeHack; i++) {
				// Parts keep their start until buildDelay passes buildDelayMax; from then the
				// velocity fields hold the target in 16.16, each frame adds deltaTime times them,
				// and the checks below clamp the position on the target side.
				if (buildDelay > buildDelayMax) {
					m_BuildArtefact[i] [6] = (m_BuildArtefact[i] [2]) << 16;
					m_BuildArtefact[i] [7] = (m_BuildArtefact[i] [3]) << 16;
				}
				m_BuildArtefact[i] [0] += m_BuildArtefact[i] [4];
				m_BuildArtefact[i] [1] += m_BuildArtefact[i] [5];
				m_BuildArtefact[i] [4] = ((int) deltaTime * m_BuildArtefact[i] [6]);
				m_BuildArtefact[i] [5] = ((int) deltaTime * m_BuildArtefact[i] [7]);

				/** Stop at the target */
				if (m_BuildArtefact[i][6] < 0)
					m_BuildArtefact[i][0] = (m_BuildArtefact[i][0] < m_BuildArtefact[i][2] << 16) ? m_BuildArtefact[i][2] << 16
							: m_BuildArtefact[i][0];
				else if (m_BuildArtefact[i][6] > 0)
					m_BuildArtefact[i][0] = (m_BuildArtefact[i][0] > m_BuildArtefact[i][2] << 16) ? m_BuildArtefact[i][2] << 16
							: m_BuildArtefact[i][0];
				if (m_BuildArtefact[i][7] < 0)
					m_BuildArtefact[i][1] = (m_BuildArtefact[i][1] < m_BuildArtefact[i][3] << 16) ? m_BuildArtefact[i][3] << 16
							: m_BuildArtefact[i][1];
				else if (m_BuildArtefact[i][7] > 0)
					m_BuildArtefact[i][1] = (m_BuildArtefact[i][1] > m_BuildArtefact[i][3] << 16) ? m_BuildArtefact[i][3] << 16
							: m_BuildArtefact[i][1];
			}

			if (SimpleCanvas.lastm_id != 131072) {
				SimpleCanvas.playMusic(131072);
			}

			// With a -2 entry next the stats screen follows at once; otherwise the Continue
			// countdown decides.
			if (levelData[SimpleCanvas.g_location+1][0] == -2) {
				gotoStatsScreen();
			}

			if(selectedContinue>0){
				selectedContinue--;
				if(selectedContinue<= 0){
					gotoStatsScreen();
				}
			}
		}
	}

	/**
	 * Bonus switches: return whether the bonus is now selected
	 */
	boolean useLighting() {
		// Refused during animation or with none left; arming disarms swap and bomb. The bonus is
		// only spent when its sequence ends in update.
		if(animation || gameLighting<1)
			return false;

		swap = false;
		bomb = false;
		lighting = !lighting;
		return lighting;
	}

	/**
	 * Adds half the level time at once: a 120 second level gains 60000 ms of both remaining and
	 * total time. Disarms other bonuses, flashes the highlight, re-allows the one-minute hint and
	 * returns false, so the key handler leaves the cursor on the bar.
	 */
	boolean useHourglass() {
		if(animation || gameHourglass<1)
			return false;
		lighting=false;
		bomb=false;
		swap=false;

		currentTime += levelTime[SimpleCanvas.g_location] * 500;
		totalTime += levelTime[SimpleCanvas.g_location] * 500;
		gameHourglass--;
		SimpleCanvas.playSfx(2);
		hourglass = true;

		timeup = false;

		return false;
	}

	/**
	 * Toggles the swap bonus, letting the next two picked chips trade places at any distance;
	 * update consumes it when the move ends, even without a match.
	 */
	boolean useSwap() {
		if(animation || gameSwap<1)
			return false;

		lighting=false;
		bomb=false;

		swap = !swap;
		return swap;
	}

	/**
	 * Toggles the bomb; the next picked cell becomes the centre of a 3x3 blast in update.
	 */
	boolean useBomb() {
		if(animation || gameBomb<1)
			return false;

		swap=false;
		lighting=false;

		bomb = !bomb;
		return bomb;
	}

	/**
	 * Starts the amulet sequence only when full, idle and isActive() holds; energy drops to 0 at
	 * once, so the HUD empties while the shots fly, and the full-charge sound may play again
	 * later.
	 */
	boolean usePoseidon() {
		if(animation || poseidonEnergy < (256 * 256) || !isActive())
			return false;

		poseidon = true;
		amulet_sound = false;
		poseidonEnergy = 0;
		return poseidon;
	}

}
