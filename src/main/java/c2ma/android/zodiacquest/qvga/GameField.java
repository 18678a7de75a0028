/*
 * Runs one match-three level on an 8x8 play area held inside a 10x10 grid whose outer ring holds
 * -1, so neighbour checks at the edges never leave the arrays. m_bField holds each cell's type
 * code and m_bFieldElements the animated element objects; the two are synced after swaps, falls
 * and removals. update drives a state machine of intro splashes, loading, play and level
 * completion. During play a swap leads to checkMatch marking runs in m_bMatchMap, marked elements
 * dying and paying out bonuses, checkFallItems dropping and refilling columns, and a new match
 * check once everything is still. Key and touch input reach makeMove and the bonus methods, draw
 * renders the current state, and progress moves to and from SimpleCanvas statics. createGameField
 * must run before initGameField because it loads the level tables that initGameField and the
 * shrine helpers read, and releaseGameField drops them again.
 */
package c2ma.android.zodiacquest.qvga;

import c2ma.android.AndroidTools;

import errorreport.ErrorReporter;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameField {
   /**
    * Type and state codes kept in m_bField and GameFieldElement.m_state: 2 is an artefact shard, 7
    * a swap bonus and -1 the border ring. The state codes 15, 30, 45 and 60 are lock and freeze
    * overlays on a gem, and checkFallItems treats any state of 45 or more as unable to fall.
    */
   static final byte ELEMENT_ARTEFACT = 2;
   static final byte ELEMENT_INVISIBLE = -1;
   static final byte ELEMENT_STATE_FREEZE = 45;
   static final byte ELEMENT_STATE_FREEZE2 = 60;
   static final byte ELEMENT_STATE_LOCK = 15;
   static final byte ELEMENT_STATE_LOCK2 = 30;
   static final byte ELEMENT_SWAP = 7;
   /**
    * Cells are 30 pixels square, so the 8x8 play area is 240 pixels wide and tall, drawn from y
    * 40.
    */
   static final byte GAME_FIELD_CELL_H = 30;
   static final byte GAME_FIELD_CELL_W = 30;
   /**
    * Progress marker set by createGameField before each loading step; on failure the exception
    * text is appended, so the failing step can be read back.
    */
   static String error = "";
   /**
    * Results of the last completed level (elapsed seconds, time-bonus points, points gained in the
    * level), filled in by update when every artefact part is collected.
    */
   static int last_level_time = 0;
   static int last_level_timebonus = 0;
   static int last_level_score = 0;
   /**
    * Running score. initGameField reloads it from SimpleCanvas.g_points, which is only updated on
    * completion, so points from a failed attempt are dropped when the level restarts.
    */
   static int gamePoints = 0;
   Image Artefact_Level_Complete;
   Image LevelBackground;
   short ScoreFontH;
   short ScoreFontW;
   Image Star;
   /**
    * Share of amuletClipHeight removed for each amulet shot: the height divided by the number of
    * queued targets.
    */
   int amuletClipHeightDelta;
   /**
    * Records from levels_ispy_artefact.bin. Byte 0 serves as the artefact's width and height, byte
    * 2 as its piece count, and bytes 3 + 2i and 4 + 2i as the offset of piece i.
    */
   byte[][] artefactData;
   short hud_icons_h;
   short hud_icons_w;
   /**
    * Per-level tables from levels.bin, all indexed by SimpleCanvas.g_location.
    */
   byte[] levelArtefactId;
   int[] levelBackgroundColor;
   byte[] levelBackgroundId;
   int[] levelCustomColor1;
   int[] levelCustomColor2;
   /**
    * Each level's 8x8 layout, row by row. A first byte of -2 marks an entry that is not a board:
    * initGameField and gotoStatsScreen hand it to the i-spy and shrine screens, and byte 1 then
    * holds the i-spy location.
    */
   byte[][] levelData;
   /**
    * Amulet energy added per run in 16.16 (65536 is a full charge): levelSun4 for runs of three
    * and four, levelSun5 for five, levelSun6 for longer.
    */
   int[] levelSun4;
   int[] levelSun5;
   int[] levelSun6;
   /**
    * Level time in seconds; multiplied by 1000 for the millisecond timer.
    */
   short[] levelTime;
   byte levels;
   byte levels_ispy;
   Image[] mImageHighlight;
   Image[] mImagePause;
   /**
    * Slot 0 is the logo overlay that blinks when energy is full or charging; slots 1 to 6 are the
    * wheel segments drawn as poseidonEnergy rises.
    */
   Image[] m_Amulet;
   /**
    * State of the projectile fired by lighting and amulet strikes. The Calc values, velocities and
    * accelerations are 16.16 fixed point; ScreenX/Y are whole pixels and GroundX/Y the top-left of
    * the target cell.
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
   /**
    * A strip of 13 equal glyphs: digits 0 to 9, glyph 10 drawn between timer minutes and seconds,
    * and glyph 11 drawn by drawScore as a prefix.
    */
   Image m_ScoreFont;
   /**
    * Temporary holder while two elements trade grid slots.
    */
   GameFieldElement m_SwapElement;
   /**
    * Amulet animation frame, cycled 1 to 7 every 100 ms while the charge is full and 0 otherwise.
    */
   byte m_amuletoffset;
   short m_amulettime;
   /**
    * Size of each connected group found by calcMatch, indexed by the group number stored in
    * m_bMatchPosMap; it exists only while calcMatch runs.
    */
   Vector matchCalcPos;
   /**
    * Limit on garbage elements checkFallItems may spawn this level. trashOnField only rises until
    * initGameField resets it, so it counts spawns rather than garbage currently on the board.
    */
   byte maxTrash;
   /**
    * Holds gameHourglass while removeMatch runs its dry match check.
    */
   int num_of_Hourglass;
   int points_offset;
   short time_offset;
   byte trashOnField;
   /**
    * Stays set while a lighting strike sequence runs, so update keeps driving it after
    * m_ElementIndex is reset; touch input is ignored meanwhile.
    */
   boolean using_lighting;
   /**
    * Start of a touch inside the play area, or -1; touchReleaseEvent turns a drag into a direction
    * only when it is set.
    */
   int lastTouchX = -1;
   int lastTouchY = -1;
   /**
    * Countdown in update calls started by the continue input; draw shows the button pressed while
    * it is above 0.
    */
   int selectedContinue = 0;
   /**
    * Shows the hourglass highlight for one drawn frame; draw clears it.
    */
   boolean hourglass = false;
   /**
    * Set while releaseGameField runs so update does nothing.
    */
   boolean drop_update = false;
   /**
    * Passed to SimpleCanvas.updateData when the field is released, then cleared.
    */
   boolean update_data = false;
   boolean showEndScreen = false;
   /**
    * Update calls left in the amulet charge flash, or -1.
    */
   int poseidonChargeTime = -1;
   /**
    * Previous frame's selection values; a change restarts the selection animation.
    */
   int last_m_ElementIndex = 0;
   int last_m_GameFieldSelectionX = -1;
   int last_m_GameFieldSelectionY = -1;
   /**
    * Title text id for the level-complete screen, indexed by SimpleCanvas.g_location; the -1
    * entries sit at index 3 and every fifth index after it.
    */
   int[] artefact_text_id = {51, 52, 53, -1, 54, 55, 56, 57, -1, 58, 59, 60, 61, -1, 62, 63, 64, 65, -1, 66, 67, 68,
         69, -1, 70, 71, 72, 73, -1, 74, 75, 76, 77, -1, 78, 79, 80, 81, -1, 82, 83, 84, 85, -1, 86, 87, 88, 89, -1,
         90, 91, 92, 93, -1, 94, 95, 96, 97};
   /**
    * When true, initGameField rebuilds the board from the saved SimpleCanvas.g_level and
    * g_levelState instead of the layout; it is set from !SimpleCanvas.newLocation in
    * createGameField and cleared when loading ends.
    */
   boolean creategamefield = false;
   /**
    * Milliseconds; update uses the same values as literals for the idle time before a move hint
    * and the remaining time that triggers the low-time warning.
    */
   final short HINT_TIMEOUT;
   final int FINAL_TIMEOUT;
   /**
    * Whether each one-time tutorial hint has been shown; createGameField loads them from
    * SimpleCanvas.g_hints and initGameField writes them back.
    */
   boolean amulet_hint;
   boolean amulet_chargehint;
   boolean match3_hint;
   boolean match3success_hint;
   boolean bomb_hint;
   boolean swap_hint;
   boolean hour_hint;
   boolean light_hint;
   boolean life_hint;
   boolean bomb_get_hint;
   boolean swap_get_hint;
   boolean hour_get_hint;
   boolean light_get_hint;
   boolean life_get_hint;
   boolean freeze_hint;
   boolean lock_hint;
   boolean freeze2x_hint;
   boolean lock2x_hint;
   /**
    * Set while a bonus chosen from the bar waits for its target cell; direction keys then move the
    * cursor instead of choosing a swap partner.
    */
   boolean bonus_cursor;
   byte bonus_cursor_offset;
   /**
    * HUD anchor points: 0, 1, 3 and 4 the lighting, hourglass, bomb and swap icons, 5 the lives
    * icon, 2 the amulet, 6 the artefact meter, 7 to 11 the counts next to the icons, 12 the timer.
    * Entries 0 to 4 are also the keyboard cursor stops on the bonus bar.
    */
   short[][] m_BonusOffset;
   /**
    * Graphics anchor of each entry in m_BonusOffset: 36 is BOTTOM | LEFT, which draw keeps at a
    * fixed distance from the screen bottom, and 20 is TOP | LEFT.
    */
   int[] m_BonusOffsetAnchor;
   /**
    * Set once draw has adapted m_BonusOffset to the screen height.
    */
   boolean resize;
   boolean resize_timer_position;
   short TIME_X;
   short TIME_Y;
   int amuletClipHeight;
   boolean init;
   /**
    * Values of m_CurrentState; the code compares against the literals 0 to 6.
    */
   final byte GAME_FIELD_STATE_GAMEINTRO;
   final byte GAME_FIELD_STATE_LOCATIONINTRO;
   final byte GAME_FIELD_STATE_LOCATIONMAP;
   final byte GAME_FIELD_STATE_INIT;
   final byte GAME_FIELD_STATE_GAME;
   final byte GAME_FIELD_STATE_LEVEL_COMPLETE;
   final byte GAME_FIELD_STATE_LEVEL_STATISTIC;
   byte m_CurrentState;
   /**
    * draw renders nothing while this is false; splashes and release clear it and initGameField
    * sets it.
    */
   boolean redraw;
   /**
    * The playable area is 8x8 inside the 10x10 arrays, which carry a one-cell border ring.
    */
   final int MAX_HORIZONTAL_ELEMENTS;
   final int MAX_VERTICAL_ELEMENTS;
   final int FIELD_VERTICAL_ELEMENTS;
   final int FIELD_HORIZONTAL_ELEMENTS;
   final int GAME_FIELD_OFFSET_X;
   final int GAME_FIELD_OFFSET_Y;
   /**
    * Frames of a gem's animation, laid out 12 per row in its chip sheet.
    */
   final byte GAME_FIELD_ELEMENT_FRAMES;
   final short GAME_FIELD_ANIMATION_TIME;
   final byte ELEMENT_WARP;
   final byte ELEMENT_EMPTY;
   final byte ELEMENT_BOMB;
   final byte ELEMENT_TIME;
   final byte ELEMENT_LIFE;
   final byte ELEMENT_LIGHT;
   final byte ELEMENT_WALL;
   final byte ELEMENT_GARBAGE;
   final byte ELEMENT_TYPE1;
   final byte ELEMENT_TYPE2;
   final byte ELEMENT_TYPE3;
   final byte ELEMENT_TYPE4;
   final byte ELEMENT_TYPE5;
   /**
    * Index of this level's record in artefactData.
    */
   byte m_FieldArtefactId;
   /**
    * Position of the level since the last -2 marker; selects the row of the shard sheet and the
    * letter of the completion image.
    */
   byte m_FieldArtefactIdOffset;
   /**
    * Shards placed on the board, shards removed so far, and the meter height drawn for them in
    * 16.16 pixels (0 to 30).
    */
   byte m_FieldArtefactParts;
   byte m_FieldArtefactPartsCollect;
   int m_FieldArtefactPartsView;
   /**
    * Type code of each cell, indexed [row][col].
    */
   byte[][] m_bField;
   /**
    * Per column, the row whose bonus, shard or garbage element is collected when the board is
    * still; -1 disables the column.
    */
   byte[] m_FeildBottoms;
   GameFieldElement[][] m_bFieldElements;
   /**
    * Cells marked for removal by checkMatch, bombs, strikes or bottom collection; update starts
    * their die animation and clears the mark when they are dead.
    */
   boolean[][] m_bMatchMap;
   /**
    * Group number of each matched cell during calcMatch, -1 when ungrouped.
    */
   byte[][] m_bMatchPosMap;
   /**
    * Garbage tuning: base limit, increase per extra cycle and absolute cap, combined in
    * initGameField.
    */
   byte maxTrashOnField;
   byte addTrash;
   byte absoluteMaxTrashOnField;
   /**
    * Requests a match check at the next still moment; set after swaps, falls and board creation.
    */
   boolean m_matchmap_update;
   /**
    * x1, y1, x2, y2 of the picked cells; m_ElementIndex is the next free slot, so 2 means one cell
    * picked and 4 both.
    */
   byte[] m_MoveElement;
   /**
    * Swap phase: 0 idle, 1 start the move animations, 2 animating, 3 grid updated and waiting for
    * the match result.
    */
   byte m_ElementMoved;
   /**
    * Set while a swap that produced no match is being reversed.
    */
   boolean m_backMove;
   int m_ElementIndex;
   /**
    * True while anything moves; recomputed by every play update and checked by makeMove and the
    * bonus methods.
    */
   boolean animation;
   boolean game_over;
   /**
    * Sheen sweep across the board: per-row x positions in 16.16, speed in 16.16 pixels per
    * millisecond, and the pause between sweeps in milliseconds.
    */
   boolean light_line;
   int[] light_line_coord;
   int light_line_speed;
   int light_line_delay;
   /**
    * Board reshuffle when no move remains: 1 drops every element out, 2 waits for that to finish
    * and creates a new board, 0 idle.
    */
   final byte NO_REFILL;
   final byte DROP_REFILL;
   final byte CREATE_REFILL;
   byte refillstate;
   /**
    * Current gem animation frame (0 to 35) and the milliseconds it is derived from.
    */
   byte m_SelectAnimation;
   short m_SelectedAnimationTime;
   /**
    * Hint trail state: showing, fading out, milliseconds shown, idle milliseconds before the next
    * hint, and the sub-step distance not yet moved.
    */
   boolean m_SelectionShow;
   boolean m_SelectionHide;
   short m_SelectionShowTime;
   short m_SelectionShowIdleTime;
   /**
    * 20 trail points as x, y pairs; index 0 is the head.
    */
   short[] m_SelectionCoordinates;
   /**
    * Left, top, right and bottom of the hinted pair of cells in pixels.
    */
   short[] m_SelectionRect;
   short m_SelectionLen;
   /**
    * Slots used: 1 bonus and state icons, 2 shard sheet, 3 lighting beam, 4 cell backgrounds, 5
    * sheen, 6 and 7 HUD top and bottom, 9 bonus bar icons, 10 amulet projectile, 11 die animation.
    */
   Image[] m_GameFieldElemens;
   Image[] m_GameFieldElemens2;
   /**
    * Per artefact piece: current x and y (16.16), target x and y (pixels), step x and y, and rate
    * x and y.
    */
   int[][] m_BuildArtefact;
   final int buildRadius;
   int buildDelay;
   int buildDelayMax;
   /**
    * Piece start positions in 16.16 for artefacts of 3, 4 and 5 pieces, as x, y pairs.
    */
   int[][] m_BuildPos;
   /**
    * Gem codes in the order of the chip sheets: a gem's index here selects its image in
    * m_GameFieldElemens2.
    */
   final byte[] ELEMENTS;
   final byte ELEMENT_ANIMATION_SIZE;
   /**
    * Bonus and state codes in the column order of bonus.png.
    */
   final byte[] BONUSES;
   final byte GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;
   boolean showLost;
   boolean start_timer;
   boolean amulet_sound;
   /**
    * Raised by the number of runs scored in a match and reset to 1 by a check without scoring.
    */
   byte gamePointsMultiplier;
   int gameLives;
   int gameBomb;
   boolean bomb;
   int gameHourglass;
   int gameSwap;
   boolean swap;
   int gameLighting;
   boolean lighting;
   boolean lighting_init;
   /**
    * Cells still to be struck by lighting or the amulet, packed as (row << 8) + col.
    */
   Vector lighing_elements;
   boolean poseidon;
   /**
    * Amulet charge in 16.16; 65536 is full.
    */
   int poseidonEnergy;
   boolean poseidon_init;
   boolean energy_shot;
   short energy_target;
   /**
    * Garbage cells gathered while the amulet strike is set up; one of them is queued.
    */
   Vector garbage_elements;
   boolean timeup;
   /**
    * Remaining level time, the level's total time and its starting time, in milliseconds.
    */
   int currentTime;
   int totalTime;
   int startTime;
   /**
    * Index of the next entry of available_moves to hint, cycling through the list.
    */
   byte currentAvailableMove;
   Vector available_moves;
   /**
    * Score popups as three parallel lists: value, position packed as (x << 16) + y, and
    * milliseconds left.
    */
   Vector points;
   Vector points_coords;
   Vector points_time;
   final short POINTS_LIFE_TIME;
   /**
    * Where keys act: 0 the bonus bar, 1 the board, 2 the bottom-right HUD area.
    */
   byte m_SelectionLevel;
   byte m_BonusSelected;
   byte m_GameFieldSelectionX;
   byte m_GameFieldSelectionY;
   /**
    * Cursor target and current position in 16.16 pixels.
    */
   int m_GameFieldSelectionTargetXCalc;
   int m_GameFieldSelectionTargetYCalc;
   int m_GameFieldSelectionXCalc;
   int m_GameFieldSelectionYCalc;
   boolean initMoveCursor;
   boolean MoveCursor;
   /**
    * Cells visited by the current calcMatch flood.
    */
   boolean[][] calculatedMatches;

   /**
    * Sets constants and starting values only; images and level tables stay unloaded until
    * createGameField.
    */
   public GameField() {
      HINT_TIMEOUT = 10000;
      FINAL_TIMEOUT = 60000;
      amulet_hint = false;
      amulet_chargehint = false;
      match3_hint = false;
      match3success_hint = false;
      bomb_hint = false;
      swap_hint = false;
      hour_hint = false;
      light_hint = false;
      life_hint = false;
      bomb_get_hint = false;
      swap_get_hint = false;
      hour_get_hint = false;
      light_get_hint = false;
      life_get_hint = false;
      freeze_hint = false;
      lock_hint = false;
      freeze2x_hint = false;
      lock2x_hint = false;
      bonus_cursor = false;
      bonus_cursor_offset = 0;
      // Coordinates laid out for a 240x320 screen; draw moves the bottom-anchored ones to the real
      // height on its first call.
      m_BonusOffset = new short[][]{{73, 307}, {31, 302}, {119, 22}, {208, 302}, {166, 307}, {223, 24}, {120, 304},
            {78, 312}, {39, 307}, {189, 307}, {150, 312}, {67, 18}, {153, 18}};
      m_BonusOffsetAnchor = new int[]{36, 36, 20, 36, 36, 20, 36, 36, 36, 36, 36, 20, 20};
      resize = false;
      resize_timer_position = false;
      TIME_X = 200;
      TIME_Y = 542;
      amuletClipHeight = 0;
      init = false;
      GAME_FIELD_STATE_GAMEINTRO = 0;
      GAME_FIELD_STATE_LOCATIONINTRO = 1;
      GAME_FIELD_STATE_LOCATIONMAP = 2;
      GAME_FIELD_STATE_INIT = 3;
      GAME_FIELD_STATE_GAME = 4;
      GAME_FIELD_STATE_LEVEL_COMPLETE = 5;
      GAME_FIELD_STATE_LEVEL_STATISTIC = 6;
      m_CurrentState = 0;
      redraw = false;
      MAX_HORIZONTAL_ELEMENTS = 8;
      MAX_VERTICAL_ELEMENTS = 8;
      FIELD_VERTICAL_ELEMENTS = 10;
      FIELD_HORIZONTAL_ELEMENTS = 10;
      GAME_FIELD_OFFSET_X = 0;
      GAME_FIELD_OFFSET_Y = 40;
      GAME_FIELD_ELEMENT_FRAMES = 36;
      GAME_FIELD_ANIMATION_TIME = 5;
      ELEMENT_WARP = 0;
      ELEMENT_EMPTY = 1;
      ELEMENT_BOMB = 3;
      ELEMENT_TIME = 4;
      ELEMENT_LIFE = 5;
      ELEMENT_LIGHT = 6;
      ELEMENT_WALL = 8;
      ELEMENT_GARBAGE = 9;
      ELEMENT_TYPE1 = 10;
      ELEMENT_TYPE2 = 11;
      ELEMENT_TYPE3 = 12;
      ELEMENT_TYPE4 = 13;
      ELEMENT_TYPE5 = 14;
      m_FieldArtefactId = 0;
      m_FieldArtefactIdOffset = 0;
      m_FieldArtefactParts = 0;
      m_FieldArtefactPartsCollect = 0;
      m_FieldArtefactPartsView = 0;
      m_bField = new byte[10][10];
      m_FeildBottoms = new byte[10];
      m_bFieldElements = new GameFieldElement[10][10];
      m_bMatchMap = new boolean[10][10];
      m_bMatchPosMap = new byte[10][10];
      maxTrashOnField = 3;
      addTrash = 2;
      absoluteMaxTrashOnField = 12;
      m_matchmap_update = false;
      m_MoveElement = new byte[4];
      m_ElementMoved = 0;
      m_backMove = false;
      m_ElementIndex = 0;
      animation = false;
      game_over = false;
      light_line = false;
      light_line_coord = new int[10];
      // 20971 / 65536 is about 0.32 pixels per millisecond, so row 8's beam, starting near -240,
      // needs about 1.5 s to pass x 240.
      light_line_speed = 20971;
      light_line_delay = 0;
      NO_REFILL = 0;
      DROP_REFILL = 1;
      CREATE_REFILL = 2;
      refillstate = 0;
      m_SelectAnimation = 0;
      m_SelectedAnimationTime = 0;
      m_SelectionShow = false;
      m_SelectionHide = false;
      m_SelectionShowTime = 0;
      m_SelectionShowIdleTime = 0;
      m_SelectionCoordinates = new short[40];
      m_SelectionRect = new short[4];
      m_SelectionLen = 0;
      m_GameFieldElemens = new Image[13];
      m_GameFieldElemens2 = new Image[5];
      m_BuildArtefact = new int[5][8];
      buildRadius = 32;
      buildDelay = 0;
      buildDelayMax = 1000;
      // For example 9961472 is 152 << 16; each row holds one x, y pair per piece.
      m_BuildPos = new int[][]{{9961472, 10485760, 6815744, 12301952, 6815744, 8669568},
            {6381408, 9002848, 9347232, 9002848, 9347232, 11968672, 6381408, 11968672},
            {9961472, 10485760, 8512384, 12576256, 6167680, 11718432, 6167680, 9253088, 8512384, 8494144}};
      ELEMENTS = new byte[]{10, 11, 12, 13, 14};
      ELEMENT_ANIMATION_SIZE = 12;
      BONUSES = new byte[]{15, 30, 45, 60, 6, 3, 7, 4, 5, 9, 8};
      GAME_FILED_ELEMENT_FALLING_DOWN_DELAY = 20;
      showLost = false;
      start_timer = false;
      amulet_sound = false;
      gamePointsMultiplier = 1;
      gameLives = 3;
      gameBomb = 0;
      bomb = false;
      gameHourglass = 0;
      gameSwap = 0;
      swap = false;
      gameLighting = 0;
      lighting = false;
      lighting_init = false;
      lighing_elements = new Vector();
      poseidon = false;
      // Starts full; initGameField replaces it with SimpleCanvas.g_amuletEnergy.
      poseidonEnergy = 65536;
      poseidon_init = false;
      energy_shot = false;
      energy_target = 0;
      garbage_elements = new Vector();
      timeup = false;
      currentTime = 0;
      totalTime = 0;
      startTime = 0;
      currentAvailableMove = 0;
      available_moves = new Vector();
      points = new Vector();
      points_coords = new Vector();
      points_time = new Vector();
      POINTS_LIFE_TIME = 2000;
      m_SelectionLevel = 1;
      m_BonusSelected = 2;
      m_GameFieldSelectionX = 5;
      m_GameFieldSelectionY = 5;
      // Centre of cell (5, 5) in 16.16: column x spans (x - 1) * 30 to x * 30, so its centre is x
      // * 30 - 15 = 135, and row y's centre is (y - 1) * 30 + 40 + 15 = y * 30 + 25 = 175.
      m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 30 - 15 << 16;
      m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 30 + 25 << 16;
      m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;
      m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;
      initMoveCursor = false;
      MoveCursor = false;
      calculatedMatches = new boolean[10][10];
   }

   // Moves are packed as (x1 << 24) + (y1 << 16) + (x2 << 8) + y2.
   void addAvailableMove(byte type, byte fromX, byte fromY, byte x, byte y) {
      // (x, y) is the gap cell that would complete a run of type: it must hold a movable element
      // (type 2 or more, state 0 or below, not garbage 9 or wall 8), so a gap on the border ring
      // fails at once. Each unlocked neighbour of that type, except one whose column equals fromX
      // or whose row equals fromY, forms a swap and is added once. Example: 11s at (3,4) and (3,5)
      // give gap (3,6) with fromY 5; an 11 at (4,6) records (3,6)-(4,6), and the 11 at (3,5) is
      // skipped.
      if (m_bField[y][x] >= 2 && m_bFieldElements[y][x].m_state <= 0 && m_bField[y][x] != 9
            && m_bField[y][x] != 8) {
         if (x > 0 && x - 1 != fromX && m_bField[y][x - 1] == type && m_bFieldElements[y][x - 1].m_state == 0
               && m_bField[y][x - 1] != 9 && m_bField[y][x - 1] != 8
               && !available_moves.contains(new Integer((x - 1 << 24) + (y << 16) + (x << 8) + y))) {
            available_moves.addElement(new Integer((x - 1 << 24) + (y << 16) + (x << 8) + y));
         }

         // The x < 8 and y < 8 tests keep x + 1 and y + 1 inside the play area; the left and upper
         // neighbours can at most be border cells, whose -1 never equals a gem type.
         if (x < 8 && x + 1 != fromX && m_bField[y][x + 1] == type && m_bFieldElements[y][x + 1].m_state == 0
               && m_bField[y][x + 1] != 9 && m_bField[y][x + 1] != 8
               && !available_moves.contains(new Integer((x << 24) + (y << 16) + (x + 1 << 8) + y))) {
            available_moves.addElement(new Integer((x << 24) + (y << 16) + (x + 1 << 8) + y));
         }

         if (y > 0 && y - 1 != fromY && m_bField[y - 1][x] == type && m_bFieldElements[y - 1][x].m_state == 0
               && m_bField[y - 1][x] != 9 && m_bField[y - 1][x] != 8
               && !available_moves.contains(new Integer((x << 24) + (y - 1 << 16) + (x << 8) + y))) {
            available_moves.addElement(new Integer((x << 24) + (y - 1 << 16) + (x << 8) + y));
         }

         if (y < 8 && y + 1 != fromY && m_bField[y + 1][x] == type && m_bFieldElements[y + 1][x].m_state == 0
               && m_bField[y + 1][x] != 9 && m_bField[y + 1][x] != 8
               && !available_moves.contains(new Integer((x << 24) + (y << 16) + (x << 8) + (y + 1)))) {
            available_moves.addElement(new Integer((x << 24) + (y << 16) + (x << 8) + (y + 1)));
         }
      }
   }

   /**
    * Groups the cells in m_bMatchMap into connected regions of equal type and sets gotoPoseidon on
    * each unlocked cell of a region larger than 3. m_bMatchPosMap receives each cell's group and
    * matchCalcPos each group's size. Example: a run of four 12s forms one group of size 4, so all
    * four are flagged, while a run of three stays at 3 and is not; an L of five equal cells counts
    * as one group of 5.
    */
   void calcMatch() {
      matchCalcPos = new Vector();

      for (int row = 0; row < 10; row++) {
         for (int col = 0; col < 10; col++) {
            m_bMatchPosMap[row][col] = -1;
         }
      }

      for (int row = 0; row < 10; row++) {
         // The visited set is cleared before every start cell; an already grouped start cell keeps
         // its group number, so restarting from it adds nothing to the count.
         for (int col = 0; col < 10; col++) {
            for (int r = 0; r < 10; r++) {
               for (int c = 0; c < 10; c++) {
                  calculatedMatches[r][c] = false;
               }
            }

            calcMatch(row, col, -1, -1, -1, m_bFieldElements[row][col].m_type);
         }
      }

      for (int row = 0; row < 10; row++) {
         for (int col = 0; col < 10; col++) {
            // Only matched cells with state 0 are flagged, so locked or frozen elements stay in
            // place.
            if (m_bMatchPosMap[row][col] >= 0
                  && ((Integer) matchCalcPos.elementAt(m_bMatchPosMap[row][col])).intValue() > 3
                  && m_bFieldElements[row][col].m_state == 0) {
               m_bFieldElements[row][col].gotoPoseidon = true;
            }
         }
      }

      matchCalcPos = null;
   }

   /**
    * Depth-first flood from (row, col) over cells of the same type that are in m_bMatchMap and not
    * yet visited in this flood. group -1 means none yet, so the first ungrouped cell opens a new
    * counter at 0 and increments it; a cell grouped earlier passes its group on. The explicit
    * bounds checks keep the recursion inside the 10x10 arrays.
    */
   void calcMatch(int row, int col, int fromRow, int fromCol, int group, int type) {
      if (type == m_bFieldElements[row][col].m_type && m_bMatchMap[row][col] && !calculatedMatches[row][col]) {
         calculatedMatches[row][col] = true;
         if (m_bMatchPosMap[row][col] < 0) {
            if (group < 0) {
               matchCalcPos.addElement(new Integer(0));
               group = matchCalcPos.size() - 1;
            }

            m_bMatchPosMap[row][col] = (byte) group;
            matchCalcPos.setElementAt(new Integer(((Integer) matchCalcPos.elementAt(group)).intValue() + 1), group);
         } else {
            group = m_bMatchPosMap[row][col];
         }

         if (group >= 0) {
            if (row - 1 < m_bMatchPosMap.length && col < m_bMatchPosMap[row].length && row - 1 >= 0 && col >= 0) {
               calcMatch(row - 1, col, row, col, group, type);
            }

            if (row < m_bMatchPosMap.length && col - 1 < m_bMatchPosMap[row].length && row >= 0 && col - 1 >= 0) {
               calcMatch(row, col - 1, row, col, group, type);
            }

            if (row + 1 < m_bMatchPosMap.length && col < m_bMatchPosMap[row].length && row + 1 >= 0 && col >= 0) {
               calcMatch(row + 1, col, row, col, group, type);
            }

            if (row < m_bMatchPosMap.length && col + 1 < m_bMatchPosMap[row].length && row >= 0 && col + 1 >= 0) {
               calcMatch(row, col + 1, row, col, group, type);
            }
         }
      }
   }

   /**
    * Lets elements fall into empty cells (type 1) column by column and spawns new elements above
    * the field for the gaps left over. emptyRows is a queue of gap rows from the bottom up: filled
    * counts gaps already taken, and each element that falls frees its own row, which joins the
    * queue. Rows 1 to 8 enter at most once, so 8 slots suffice. Returns true when anything started
    * falling; update stores that in m_matchmap_update so the settled board is checked again.
    */
   boolean checkFallItems() {
      boolean fell = false;

      for (int col = 1; col < 9; col++) {
         byte[] emptyRows = new byte[8];
         byte emptyCount = 0;
         int filled = 0;
         short delay = 0;

         for (int row = 9; row > 0; row--) {
            if (m_bField[row][col] == 1) {
               emptyRows[emptyCount] = (byte) row;
               emptyCount++;
            }

            // A cell of type 0 neither opens a gap nor falls, so an element above it can still
            // take a gap below it.
            if (m_bField[row][col] > 1 && emptyCount - filled > 0) {
               // A state of 45 or more pins the element: the gaps waiting below it receive fresh
               // empty elements and the queue restarts, so nothing above drops past it and those
               // gaps stay empty in this pass.
               if (m_bFieldElements[row][col].m_state >= 45) {
                  for (; filled < emptyCount; filled++) {
                     byte targetRow = emptyRows[filled];
                     m_bFieldElements[targetRow][col] = null;
                     m_bFieldElements[targetRow][col] = new GameFieldElement();
                     m_bField[targetRow][col] = 1;
                     m_bFieldElements[targetRow][col].setElement(m_bField[targetRow][col], col, targetRow, (byte) 0);
                  }

                  emptyCount = 0;
                  filled = 0;
               } else {
                  // Moves the element to the lowest waiting gap; fall receives the distance in
                  // rows and successive elements wait 20 ms more, so the column drops from the
                  // bottom up. m_bField is not written here; update copies m_type back when the
                  // element reports m_falldown.
                  byte targetRow = emptyRows[filled];
                  int fieldX = m_bFieldElements[row][col].m_fieldX;
                  m_bFieldElements[targetRow][fieldX] = null;
                  m_bFieldElements[targetRow][fieldX] = m_bFieldElements[row][col];
                  m_bFieldElements[targetRow][fieldX].fall(emptyRows[filled] - m_bFieldElements[row][col].m_fieldY);
                  m_bFieldElements[targetRow][fieldX].m_fallingDelay = delay;
                  emptyRows[emptyCount] = (byte) row;
                  emptyCount++;
                  fell = true;
                  delay += 20;
                  filled = (byte) (filled + 1);
               }
            }
         }

         // New elements start missing rows above their targets and fall missing rows. Delays count
         // down from delay + missing * 20 in steps of 20: after two falling elements (delay 40)
         // with three gaps left, the new ones wait 100, 80 and 60 ms from the lowest target up.
         if (emptyCount - filled > 0) {
            int missing = emptyCount - filled;
            short newDelay = (short) (delay + missing * 20);
            int created = 0;

            for (; filled < emptyCount; filled++) {
               byte targetRow = emptyRows[filled];
               m_bFieldElements[targetRow][col] = null;
               m_bFieldElements[targetRow][col] = new GameFieldElement();
               // Garbage (type 9) appears only while fewer than maxTrash have been spawned and
               // SimpleCanvas.rnd(50) returns 0; otherwise a gem of type 10 + SimpleCanvas.rnd(5).
               if (maxTrash > trashOnField && SimpleCanvas.rnd(50) == 0) {
                  m_bFieldElements[targetRow][col].setElement((byte) 9, col, targetRow - missing, (byte) 0);
                  trashOnField++;
               } else {
                  m_bFieldElements[targetRow][col].setElement((byte) (SimpleCanvas.rnd(5) + 10), col,
                        targetRow - missing, (byte) 0);
               }

               m_bFieldElements[targetRow][col].fall(missing);
               m_bFieldElements[targetRow][col].m_fallingDelay = newDelay;
               newDelay -= 20;
               created++;
            }

            fell = true;
         }
      }

      return fell;
   }

   /**
    * Scans the play area for horizontal and vertical runs of three or more equal gems (types 10 to
    * 14), marks them in m_bMatchMap and returns whether any exist. The same pass rebuilds
    * available_moves with every swap that would create a run and adds a score popup as each run
    * ends. With scoring set it also groups matches through calcMatch, adds points and amulet
    * energy and plays a sound; without it, as removeMatch calls it, the popups are discarded.
    */
   boolean checkMatch(boolean scoring) {
      currentAvailableMove = 0;
      available_moves.removeAllElements();

      for (int row = 1; row < 9; row++) {
         for (int col = 1; col < 9; col++) {
            m_bMatchMap[row][col] = false;
         }
      }

      // matchCounts[n] counts finished runs of length n. verticalRuns[col - 1] and horizontalRun
      // count consecutive run centres, and a run of length n has n - 2 centres; a cell ending no
      // run adds to matchCounts[2], which scoring ignores.
      byte[] matchCounts = new byte[9];
      byte[] verticalRuns = new byte[8];
      boolean matched = false;
      byte lastRun = 0;

      // The last cell of every run fails the triple test because the next cell differs (at worst
      // it is the -1 ring), so every run is closed and scored inside the loop.
      for (int row = 1; row < 9; row++) {
         int horizontalRun = 0;

         for (int col = 1; col < 9; col++) {
            byte type = m_bField[row][col];
            if (type >= 10) {
               if (m_bField[row - 1][col] == type && m_bField[row + 1][col] == type) {
                  m_bMatchMap[row][col] = true;
                  m_bMatchMap[row - 1][col] = true;
                  m_bMatchMap[row + 1][col] = true;
                  verticalRuns[col - 1]++;
                  lastRun = verticalRuns[col - 1];
                  matched = true;
               } else {
                  // Two equal gems in a column: the pair above can be completed at row + 1, the
                  // pair below at row - 1; addAvailableMove looks for a matching neighbour of that
                  // gap.
                  if (row < 8 && m_bField[row - 1][col] == type) {
                     addAvailableMove(type, (byte) col, (byte) row, (byte) col, (byte) (row + 1));
                  }

                  if (row > 0 && m_bField[row + 1][col] == type) {
                     addAvailableMove(type, (byte) col, (byte) row, (byte) col, (byte) (row - 1));
                  }

                  // Split pattern: equal gems above and below an unlocked cell of another type; a
                  // neighbour of the outer type to the left or right could be swapped into the
                  // middle.
                  if (row > 0 && row < 8 && m_bField[row - 1][col] == m_bField[row + 1][col]
                        && m_bField[row + 1][col] >= 10 && m_bFieldElements[row][col].m_state == 0) {
                     byte neighbourType = m_bField[row + 1][col];
                     if (col > 0 && m_bField[row][col - 1] == neighbourType
                           && m_bFieldElements[row][col - 1].m_state == 0
                           && !available_moves.contains(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row))) {
                        available_moves.addElement(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row));
                     }

                     if (col < 8 && m_bField[row][col + 1] == neighbourType
                           && m_bFieldElements[row][col + 1].m_state == 0
                           && !available_moves.contains(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row))) {
                        available_moves.addElement(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row));
                     }
                  }

                  // Popup for the vertical run that just ended: value n * (n * 5 - 10) for length
                  // n, so 15 for three, 40 for four and 75 for five. x is the column's left edge
                  // (packed into the high 16 bits) and y the run's vertical centre, this cell's
                  // bottom edge minus half the run's height.
                  if (verticalRuns[col - 1] > 0) {
                     int pointY = row * 30 + 40 - (verticalRuns[col - 1] + 2) * 30 / 2;
                     points.addElement(new Integer((verticalRuns[col - 1] + 2) * ((verticalRuns[col - 1] + 2) * 5 - 10)));
                     points_coords.addElement(new Integer(pointY + (col * 30 + 0 - 30 << 16)));
                     points_time.addElement(new Integer(2000));
                  }

                  matchCounts[verticalRuns[col - 1] + 2]++;
                  verticalRuns[col - 1] = 0;
               }

               if (m_bField[row][col - 1] == type && m_bField[row][col + 1] == type) {
                  m_bMatchMap[row][col] = true;
                  m_bMatchMap[row][col - 1] = true;
                  m_bMatchMap[row][col + 1] = true;
                  matched = true;
                  horizontalRun++;
               } else {
                  if (col < 8 && m_bField[row][col - 1] == type) {
                     addAvailableMove(type, (byte) col, (byte) row, (byte) (col + 1), (byte) row);
                  }

                  if (col > 0 && m_bField[row][col + 1] == type) {
                     addAvailableMove(type, (byte) col, (byte) row, (byte) (col - 1), (byte) row);
                  }

                  // Same split pattern across the row: equal gems left and right of an unlocked
                  // cell, completed by a neighbour above or below.
                  if (col > 0 && col < 8 && m_bField[row][col - 1] == m_bField[row][col + 1]
                        && m_bField[row][col + 1] >= 10 && m_bFieldElements[row][col].m_state == 0) {
                     byte neighbourType = m_bField[row][col + 1];
                     if (row > 0 && m_bField[row - 1][col] == neighbourType
                           && m_bFieldElements[row - 1][col].m_state == 0
                           && !available_moves.contains(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row))) {
                        available_moves.addElement(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row));
                     }

                     if (row < 8 && m_bField[row + 1][col] == neighbourType
                           && m_bFieldElements[row + 1][col].m_state == 0
                           && !available_moves.contains(new Integer((col << 24) + (row << 16) + (col << 8)
                           + (row + 1)))) {
                        available_moves.addElement(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)));
                     }
                  }

                  // Popup for the horizontal run: x is the run's horizontal centre and y the
                  // centre of this row.
                  if (horizontalRun > 0) {
                     int pointX = col * 30 + 0 - (horizontalRun + 2) * 30 / 2;
                     points.addElement(new Integer((horizontalRun + 2) * ((horizontalRun + 2) * 5 - 10)));
                     points_coords.addElement(new Integer(row * 30 + 40 - 15 + (pointX << 16)));
                     points_time.addElement(new Integer(2000));
                  }

                  matchCounts[horizontalRun + 2]++;
                  horizontalRun = 0;
               }
            }
         }
      }

      // Each run length n scores (n * 5 - 10) * n per run: two runs of three give 30, one run of
      // four 40. Only scores above 15 charge the amulet, so a single run of three adds no energy
      // while two runs of three or any longer run do, each run adding the level's rate for its
      // length.
      if (matched && scoring) {
         calcMatch();
         int charged = 0;

         for (int length = 3; length < 8; length++) {
            int score = (length * 5 - 10) * length * matchCounts[length];
            System.out.println(length);
            gamePoints += score;
            gamePointsMultiplier += matchCounts[length];
            System.out.println(score);
            if (score > 15) {
               switch (length) {
                  case 3:
                     poseidonEnergy += levelSun4[SimpleCanvas.g_location] * matchCounts[length];
                     charged = 1;
                     break;
                  case 4:
                     poseidonEnergy += levelSun4[SimpleCanvas.g_location] * matchCounts[length];
                     charged = 1;
                     break;
                  case 5:
                     poseidonEnergy += levelSun5[SimpleCanvas.g_location] * matchCounts[length];
                     charged = 1;
                     break;
                  default:
                     poseidonEnergy += levelSun6[SimpleCanvas.g_location] * matchCounts[length];
                     charged = 1;
                     break;
               }
            }
         }

         // poseidonChargeTime counts update calls during which draw shows the amulet logo.
         if (charged != 0) {
            poseidonChargeTime = 10;
         }

         // Sound choice: sfx 7 while charging below full, or when the full-charge sound was
         // already played; sfx 0 the first time the charge reaches full, with amulet_sound set so
         // it plays once per charge; sfx 5 for a match that charged nothing.
         if (charged != 0 && poseidonEnergy < 65536 || charged != 0 && poseidonEnergy >= 65536 && amulet_sound) {
            SimpleCanvas.playSfx(7);
         } else if (charged != 0 && poseidonEnergy >= 65536 && !amulet_sound) {
            SimpleCanvas.playSfx(0);
            amulet_sound = true;
         } else {
            SimpleCanvas.playSfx(5);
         }
      } else {
         // A dry run from removeMatch must not leave popups for runs that are about to be broken
         // up.
         if (!scoring) {
            points.removeAllElements();
            points_coords.removeAllElements();
            points_time.removeAllElements();
         }

         gamePointsMultiplier = 1;
      }

      if (poseidonEnergy > 65536) {
         poseidonEnergy = 65536;
      }

      m_matchmap_update = false;
      return matched;
   }

   /**
    * Loads every image and the level tables, builds the board through initGameField and then reads
    * the artefact table, calling SimpleCanvas.loadingUpdate between steps. Any exception stops
    * loading at that step: it is passed to ErrorReporter and appended to error, and the remaining
    * steps, including initGameField, are skipped.
    */
   void createGameField() {
      try {
         // Top-left corners of a 30-pixel cell centred on the HUD anchors of the amulet (entry 2)
         // and the artefact meter (entry 6).
         GameFieldElement.poseidonXY[0] = m_BonusOffset[2][0] - 15;
         GameFieldElement.poseidonXY[1] = m_BonusOffset[2][1] - 15;
         GameFieldElement.artefactXY[0] = m_BonusOffset[6][0] - 15;
         GameFieldElement.artefactXY[1] = m_BonusOffset[6][1] - 15;
         showEndScreen = false;
         error = "1";
         // A fresh location clears creategamefield so the layout is used; otherwise initGameField
         // restores the saved board.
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
         // Chip sheets; draw picks one by a gem's index in ELEMENTS and cuts 30x30 frames from a
         // 12-column grid.
         String[] chipFiles = {"/chips_aquarius.png", "/chips_aries.png", "/chips_cancer.png", "/chips_capricorn.png",
               "/chips_gemini.png", "/chips_leo.png", "/chips_libra.png", "/chips_pisces.png",
               "/chips_sagittarius.png", "/chips_scorpio.png", "/chips_taurus.png", "/chips_virgo.png"};
         m_GameFieldElemens2 = new Image[chipFiles.length];

         for (int i = 0; i < m_GameFieldElemens2.length; i++) {
            m_GameFieldElemens2[i] = Image.createImage(chipFiles[i]);
            SimpleCanvas.loadingUpdate();
            error = "" + (i + 8);
         }

         SimpleCanvas.loadingUpdate();
         mImageHighlight = new Image[4];

         for (int i = 0; i < mImageHighlight.length; i++) {
            mImageHighlight[i] = Image.createImage("/hud_highlight" + (i + 1) + ".png");
         }

         mImagePause = new Image[1];

         for (int i = 0; i < mImagePause.length; i++) {
            mImagePause[i] = Image.createImage("/hud_pause" + (i + 1) + ".png");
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
         // The bonus strip is split into 5 equal icon columns.
         hud_icons_w = (short) (m_GameFieldElemens[9].getWidth() / 5);
         hud_icons_h = (short) m_GameFieldElemens[9].getHeight();
         m_ScoreFont = Image.createImage("/score_font.png");
         ScoreFontW = (short) (m_ScoreFont.getWidth() / 13);
         ScoreFontH = (short) m_ScoreFont.getHeight();
         SimpleCanvas.loadingUpdate();
         String[] amuletFiles = {"/zodiacwheel_logo_overlay.png", "/zodiacwheel_overlay1.png",
               "/zodiacwheel_overlay2.png", "/zodiacwheel_overlay3.png", "/zodiacwheel_overlay4.png",
               "/zodiacwheel_overlay5.png", "/zodiacwheel_overlay6.png"};
         m_Amulet = new Image[amuletFiles.length];

         for (int i = 0; i < amuletFiles.length; i++) {
            m_Amulet[i] = Image.createImage(amuletFiles[i]);
         }

         poseidonChargeTime = -1;
         SimpleCanvas.loadingUpdate();
         SimpleCanvas.loadingUpdate();
         // levels.bin holds two count bytes, then per level: the artefact id, 64 layout bytes, a
         // short time in seconds, three int energy rates, a background id byte and three int
         // colours, read big-endian by DataInputStream.
         DataInputStream stream = new DataInputStream(ResourceManager.getStream("/levels.bin"));
         levels = stream.readByte();
         levels_ispy = stream.readByte();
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
         SimpleCanvas.loadingUpdate();

         for (int i = 0; i < levels; i++) {
            levelArtefactId[i] = stream.readByte();
            stream.read(levelData[i]);
            levelTime[i] = stream.readShort();
            levelSun4[i] = stream.readInt();
            levelSun5[i] = stream.readInt();
            levelSun6[i] = stream.readInt();
            levelBackgroundId[i] = stream.readByte();
            levelBackgroundColor[i] = stream.readInt();
            levelCustomColor1[i] = stream.readInt();
            levelCustomColor2[i] = stream.readInt();
         }

         SimpleCanvas.loadingUpdate();
         // The shard sheet and the completion image are loaded per level by initGameField and
         // draw, so their references are cleared here.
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
         initGameField();
         SimpleCanvas.loadingUpdate();

         // Staggered sheen start: row i begins i * 30 pixels left of the screen plus
         // SimpleCanvas.rnd(30) - 15 pixels, in 16.16.
         for (int i = 1; i < 9; i++) {
            light_line_coord[i] = -(i * 30 << 16) + (SimpleCanvas.rnd(30) - 15 << 16);
         }

         stream.close();
         DataInputStream artefactStream = new DataInputStream(
               ResourceManager.getStream("/levels_ispy_artefact.bin"));
         // 13 bytes per record: three header bytes and up to five x, y piece offsets.
         artefactData = new byte[47][13];

         for (int i = 0; i < 47; i++) {
            for (int j = 0; j < 13; j++) {
               artefactData[i][j] = artefactStream.readByte();
            }
         }

         artefactStream.close();
         SimpleCanvas.g_newGame = false;
         creategamefield = false;
         update_data = true;
      } catch (Exception e) {
         ErrorReporter.report(e);
         error = error + e.toString();
      }
   }

   /**
    * Renders the play screen in state 4 and the level-complete screen in state 5, only while
    * redraw is set. The board is drawn inside a clip of the 240x240 play area, then the HUD,
    * active bonus highlights, counters, amulet, timer, artefact meter, elements heading to the
    * amulet or meter, and score popups on top.
    */
   void draw(Graphics graphics) {
      if (!resize) {
         // Multiplying by 240 / 240 leaves values unchanged; the effect is on y, where
         // bottom-anchored entries (bit 0x20) shift by AppHeight - 320, so on a 400-pixel screen
         // 307 becomes 387 and keeps its distance from the bottom.
         for (int i = 0; i < m_BonusOffset.length; i++) {
            m_BonusOffset[i][0] = (short) (m_BonusOffset[i][0] * 240 / 240);
            if ((m_BonusOffsetAnchor[i] & 0x20) != 0) {
               m_BonusOffset[i][1] = (short) (m_BonusOffset[i][1] * 240 / 240);
               int baseHeight = 320 * 240 / 240;
               m_BonusOffset[i][1] = (short) (SimpleCanvas.AppHeight - baseHeight + m_BonusOffset[i][1]);
            } else if ((m_BonusOffsetAnchor[i] & 0x10) != 0) {
               m_BonusOffset[i][1] = (short) (m_BonusOffset[i][1] * 240 / 240);
            } else {
               m_BonusOffset[i][1] = (short) (m_BonusOffset[i][1] * SimpleCanvas.AppHeight / 320);
            }
         }

         resize = true;
      }

      if (redraw) {
         if (m_CurrentState == 4) {
            graphics.setColor(0);
            graphics.drawImage(LevelBackground, 0, 0, 0);
            graphics.setClip(0, 40, 240, 240);
            // alternates the checkerboard cell background
            int checker = 0;
            // While the sheen runs, each cell's background and element are drawn together, bottom
            // row first. update stops the sheen whenever anything animates, so moving elements are
            // always drawn by the two-pass branch, where no later background can cover them.
            if (light_line) {
               for (int row = 8; row > 0; row--) {
                  for (int col = 1; col < 9; col++) {
                     if (checker == 0) {
                        checker = 1;
                     } else {
                        checker = 0;
                     }

                     int screenX = m_bFieldElements[row][col].m_ScreenX;
                     int screenY = m_bFieldElements[row][col].m_ScreenY;
                     byte type = m_bFieldElements[row][col].m_type;
                     byte state = m_bFieldElements[row][col].m_state;
                     if (type >= 10) {
                        int index = getElementIndexFromArray(ELEMENTS, type);
                        // Only the picked cells animate here: the first pick while it is the only
                        // one (m_ElementIndex 2), or any element that is moving.
                        if (row == m_MoveElement[1] && m_MoveElement[0] == col
                              || row == m_MoveElement[3] && m_MoveElement[2] == col) {
                           byte frame;
                           if (m_ElementIndex == 2) {
                              frame = m_SelectAnimation;
                           } else {
                              frame = 0;
                           }

                           if (m_bFieldElements[row][col].m_move) {
                              frame = m_SelectAnimation;
                           }

                           // frame 0 to 35 in a 12-column sheet: frame 26 is column 2, row 2.
                           byte frameX = (byte) (frame % 12);
                           byte frameY = (byte) (frame / 12);
                           graphics.drawRegion(m_GameFieldElemens[4], checker * 30, 0, 30, 30, 0, (col - 1) * 30 + 0,
                                 (row - 1) * 30 + 40, 20);
                           graphics.drawRegion(m_GameFieldElemens2[index], frameX * 30, frameY * 30, 30, 30, 0,
                                 screenX, screenY, 20);
                        } else if (m_bFieldElements[row][col].m_die && !m_bFieldElements[row][col].m_dead) {
                           graphics.drawRegion(m_GameFieldElemens[11],
                                 (m_bFieldElements[row][col].die_frame * 2 + checker) * 30, 0, 30, 30, 0,
                                 (col - 1) * 30 + 0, (row - 1) * 30 + 40, 20);
                        } else {
                           graphics.drawRegion(m_GameFieldElemens[4], checker * 30, 0, 30, 30, 0, (col - 1) * 30 + 0,
                                 (row - 1) * 30 + 40, 20);
                           graphics.drawRegion(m_GameFieldElemens2[index], 0, 0, 30, 30, 0, screenX, screenY, 20);
                           // The sheen is drawn where its span from its x to x plus its width
                           // overlaps the cell span from screenX to screenX + 30, clipped to the
                           // cell; x is the row's 16.16 coordinate shifted down by 16.
                           if ((light_line_coord[row] >> 16) + 0 >= screenX
                                 && (light_line_coord[row] >> 16) + 0 <= screenX + 30
                                 || (light_line_coord[row] >> 16) + 0 + m_GameFieldElemens[5].getWidth() >= screenX
                                 && (light_line_coord[row] >> 16) + 0 + 30 <= screenX + 30
                                 || (light_line_coord[row] >> 16) + 0 <= screenX
                                 && (light_line_coord[row] >> 16) + 0 + m_GameFieldElemens[5].getWidth() >= screenX + 30) {
                              graphics.setClip(screenX, screenY, 30, 30);
                              graphics.drawImage(m_GameFieldElemens[5], (light_line_coord[row] >> 16) + 0, screenY, 0);
                              graphics.setClip(0, 0, 240, SimpleCanvas.AppHeight);
                           }
                        }
                     } else if (type > 2) {
                        int index = getElementIndexFromArray(BONUSES, type);
                        int backFrame = 0;
                        if (!m_bFieldElements[row][col].m_falling && !m_bFieldElements[row][col].m_move
                              && !m_bFieldElements[row][col].m_falldown) {
                           backFrame = 2;
                        }

                        graphics.drawRegion(m_GameFieldElemens[4], (backFrame + checker) * 30, 0, 30, 30, 0,
                              (col - 1) * 30 + 0, (row - 1) * 30 + 40, 20);
                        graphics.drawRegion(m_GameFieldElemens[1], index * 30, 0, 30, 30, 0, screenX + 0,
                              screenY + 0, 20);
                     } else if (type == 2) {
                        int backFrame = 0;
                        if (!m_bFieldElements[row][col].m_falling && !m_bFieldElements[row][col].m_move) {
                           backFrame = 2;
                        }

                        graphics.drawRegion(m_GameFieldElemens[4], (backFrame + checker) * 30, 0, 30, 30, 0,
                              (col - 1) * 30 + 0, (row - 1) * 30 + 40, 20);
                        // Shard sheet: the column is the element's part number, the row
                        // m_FieldArtefactIdOffset.
                        graphics.drawRegion(m_GameFieldElemens[2], m_bFieldElements[row][col].m_artefactPart * 30,
                              m_FieldArtefactIdOffset * 30, 30, 30, 0, screenX + 0, screenY + 0, 20);
                     } else if (type == 1) {
                        graphics.drawRegion(m_GameFieldElemens[4], checker * 30, 0, 30, 30, 0, (col - 1) * 30 + 0,
                              (row - 1) * 30 + 40, 20);
                        if ((light_line_coord[row] >> 16) + 0 >= screenX
                              && (light_line_coord[row] >> 16) + 0 <= screenX + 30
                              || (light_line_coord[row] >> 16) + 0 + m_GameFieldElemens[5].getWidth() >= screenX
                              && (light_line_coord[row] >> 16) + 0 + 30 <= screenX + 30
                              || (light_line_coord[row] >> 16) + 0 <= screenX
                              && (light_line_coord[row] >> 16) + 0 + m_GameFieldElemens[5].getWidth() >= screenX + 30) {
                           graphics.setClip(screenX, screenY, 30, 30);
                           graphics.drawImage(m_GameFieldElemens[5], (light_line_coord[row] >> 16) + 0, screenY, 0);
                           graphics.setClip(0, 0, 240, SimpleCanvas.AppHeight);
                        }
                     }

                     // Lock and freeze states are drawn over the element from the first four
                     // columns of bonus.png (15, 30, 45, 60 in BONUSES).
                     if (state > 0) {
                        int index = getElementIndexFromArray(BONUSES, state);
                        graphics.drawRegion(m_GameFieldElemens[1], index * 30, 0, 30, 30, 0, screenX, screenY, 20);
                     }

                     if (m_bField[row][col] == 0) {
                     }
                  }

                  if (checker == 0) {
                     checker = 1;
                  } else {
                     checker = 0;
                  }
               }
            } else {
               // Two passes column by column: all backgrounds first, then all elements, so an
               // element falling or swapping over a neighbouring cell is not hidden by that cell's
               // background.
               for (int col = 1; col < 9; col++) {
                  for (int row = 8; row > 0; row--) {
                     if (checker == 0) {
                        checker = 1;
                     } else {
                        checker = 0;
                     }

                     if (m_bField[row][col] >= 2 && m_bField[row][col] <= 7) {
                        int backFrame = 0;
                        if (!m_bFieldElements[row][col].m_falling && !m_bFieldElements[row][col].m_move
                              && !m_bFieldElements[row][col].m_falldown) {
                           backFrame = 2;
                        }

                        graphics.drawRegion(m_GameFieldElemens[4], (backFrame + checker) * 30, 0, 30, 30, 0,
                              (col - 1) * 30 + 0, (row - 1) * 30 + 40, 20);
                     } else if (m_bField[row][col] > 0) {
                        // Cells of type 1 or 8 and above: a dying element shows the die strip
                        // until die_frame reaches 4, after which the plain background is drawn.
                        if (!m_bFieldElements[row][col].m_die && !m_bFieldElements[row][col].m_dead) {
                           graphics.drawRegion(m_GameFieldElemens[4], checker * 30, 0, 30, 30, 0, (col - 1) * 30 + 0,
                                 (row - 1) * 30 + 40, 20);
                        } else if (m_bFieldElements[row][col].die_frame >= 4) {
                           graphics.drawRegion(m_GameFieldElemens[4], checker * 30, 0, 30, 30, 0, (col - 1) * 30 + 0,
                                 (row - 1) * 30 + 40, 20);
                        } else {
                           graphics.drawRegion(m_GameFieldElemens[11],
                                 (m_bFieldElements[row][col].die_frame * 2 + checker) * 30, 0, 30, 30, 0,
                                 (col - 1) * 30 + 0, (row - 1) * 30 + 40, 20);
                        }
                     }

                     if (m_bField[row][col] == 0) {
                     }
                  }

                  if (checker == 0) {
                     checker = 1;
                  } else {
                     checker = 0;
                  }
               }

               for (int col = 1; col < 9; col++) {
                  for (int row = 8; row > 0; row--) {
                     int screenX = m_bFieldElements[row][col].m_ScreenX;
                     int screenY = m_bFieldElements[row][col].m_ScreenY;
                     byte type = m_bFieldElements[row][col].m_type;
                     byte state = m_bFieldElements[row][col].m_state;
                     if (type >= 10) {
                        int index = getElementIndexFromArray(ELEMENTS, type);
                        byte frame = 0;
                        if (m_ElementIndex == 2 && row == m_MoveElement[1] && m_MoveElement[0] == col) {
                           frame = m_SelectAnimation;
                        } else if (m_bFieldElements[row][col].m_move) {
                           frame = m_SelectAnimation;
                        }

                        byte frameX = (byte) (frame % 12);
                        byte frameY = (byte) (frame / 12);
                        if (!m_bFieldElements[row][col].m_die && !m_bFieldElements[row][col].m_dead) {
                           graphics.drawRegion(m_GameFieldElemens2[index], frameX * 30, frameY * 30, 30, 30, 0,
                                 screenX, screenY, 20);
                        }
                     } else if (type > 2) {
                        int shakeX;
                        int shakeY;
                        // A picked bonus or shard jitters by SimpleCanvas.rnd(5) - 1 pixels on
                        // each axis.
                        if (m_ElementIndex == 2 && row == m_MoveElement[1] && m_MoveElement[0] == col) {
                           shakeX = SimpleCanvas.rnd(5) - 1;
                           shakeY = SimpleCanvas.rnd(5) - 1;
                        } else {
                           shakeX = 0;
                           shakeY = 0;
                        }

                        int index = getElementIndexFromArray(BONUSES, type);
                        graphics.drawRegion(m_GameFieldElemens[1], index * 30, 0, 30, 30, 0, screenX + shakeX,
                              screenY + shakeY, 20);
                     } else if (type == 2) {
                        int shakeX;
                        int shakeY;
                        if (m_ElementIndex == 2 && row == m_MoveElement[1] && m_MoveElement[0] == col) {
                           shakeX = SimpleCanvas.rnd(5) - 1;
                           shakeY = SimpleCanvas.rnd(5) - 1;
                        } else {
                           shakeX = 0;
                           shakeY = 0;
                        }

                        graphics.drawRegion(m_GameFieldElemens[2], m_bFieldElements[row][col].m_artefactPart * 30,
                              m_FieldArtefactIdOffset * 30, 30, 30, 0, screenX + shakeX, screenY + shakeY, 20);
                     }

                     if (state > 0) {
                        int index = getElementIndexFromArray(BONUSES, state);
                        graphics.drawRegion(m_GameFieldElemens[1], index * 30, 0, 30, 30, 0, screenX, screenY, 20);
                     }
                  }
               }
            }

            graphics.setClip(0, 0, 240, SimpleCanvas.AppHeight);
            graphics.drawImage(m_GameFieldElemens[6], 0, 0, 0);
            graphics.drawImage(m_GameFieldElemens[7], 0, SimpleCanvas.AppHeight - m_GameFieldElemens[7].getHeight(), 0);
            // Amulet shots draw the projectile centred (anchor 3) with one of two random frames;
            // lighting draws a beam instead.
            if (energy_shot) {
               if (poseidon) {
                  byte frame = (byte) SimpleCanvas.rnd(2);
                  graphics.drawRegion(m_GameFieldElemens[10], frame * 30, 0, 30, 30, 0, m_EnergyScreenX,
                        m_EnergyScreenY, 3);
               } else if (lighting && using_lighting) {
                  // The beam is a column of 30-pixel segments from y 40 down to the projectile,
                  // each with a random frame: at y 130 that is (130 - 40) / 30 + 1 = 4 segments.
                  int segments = (m_EnergyScreenY - 40) / 30 + 1;
                  byte frame = (byte) SimpleCanvas.rnd(2);

                  for (int i = 0; i < segments; i++) {
                     graphics.drawRegion(m_GameFieldElemens[3], 0, frame * 30, 30, 30, 0, m_EnergyScreenX,
                           i * 30 + 40, 20);
                     frame = (byte) SimpleCanvas.rnd(2);
                  }
               }
            }

            if (m_SelectionShow) {
               // The trail's green level rises from 128 at the head to 255 at point 10 and falls
               // to 140 at the tail; shifting by 8 places it in the green byte of the RGB colour.
               for (int i = 0; i < 20; i++) {
                  graphics.setColor((i <= 10 ? i * 127 / 10 + 128 : 255 - (i - 10) * 128 / 10) << 8);
                  graphics.fillRect(m_SelectionCoordinates[i * 2] - 1, m_SelectionCoordinates[i * 2 + 1] - 1, 3, 3);
               }
            }

            if (hourglass) {
               graphics.drawImage(mImageHighlight[0], 0, SimpleCanvas.AppHeight, 36);
               hourglass = false;
            }

            if (lighting) {
               graphics.drawImage(mImageHighlight[1], 0, SimpleCanvas.AppHeight, 36);
            }

            if (swap) {
               graphics.drawImage(mImageHighlight[2], 0, SimpleCanvas.AppHeight, 36);
            }

            if (bomb) {
               graphics.drawImage(mImageHighlight[3], 0, SimpleCanvas.AppHeight, 36);
            }

            graphics.drawImage(mImagePause[0], 0, 0, 20);
            // Icons come from the 5-column hud_bonus strip (lighting, hourglass, bomb, swap,
            // lives). Since prefix and prefixOnly are both value > 9, a count above 9 is shown as
            // glyph 11 alone.
            if (gameLighting > 0) {
               graphics.drawRegion(m_GameFieldElemens[9], 0, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[0][0],
                     m_BonusOffset[0][1] - 0, 3);
               drawScore(graphics, m_BonusOffset[7][0], m_BonusOffset[7][1] - 0, gameLighting, gameLighting > 9,
                     gameLighting > 9);
            }

            if (gameHourglass > 0) {
               graphics.drawRegion(m_GameFieldElemens[9], hud_icons_w, 0, hud_icons_w, hud_icons_h, 0,
                     m_BonusOffset[1][0], m_BonusOffset[1][1] - 0, 3);
               drawScore(graphics, m_BonusOffset[8][0], m_BonusOffset[8][1] - 0, gameHourglass, gameHourglass > 9,
                     gameHourglass > 9);
            }

            if (gameBomb > 0) {
               graphics.drawRegion(m_GameFieldElemens[9], hud_icons_w * 2, 0, hud_icons_w, hud_icons_h, 0,
                     m_BonusOffset[3][0], m_BonusOffset[3][1] - 0, 3);
               drawScore(graphics, m_BonusOffset[9][0], m_BonusOffset[9][1] - 0, gameBomb, gameBomb > 9,
                     gameBomb > 9);
            }

            if (gameSwap > 0) {
               graphics.drawRegion(m_GameFieldElemens[9], hud_icons_w * 3, 0, hud_icons_w, hud_icons_h, 0,
                     m_BonusOffset[4][0], m_BonusOffset[4][1] - 0, 3);
               drawScore(graphics, m_BonusOffset[10][0], m_BonusOffset[10][1] - 0, gameSwap, gameSwap > 9,
                     gameSwap > 9);
            }

            if (gameLives > 0) {
               graphics.drawRegion(m_GameFieldElemens[9], hud_icons_w * 4, 0, hud_icons_w, hud_icons_h, 0,
                     m_BonusOffset[5][0], m_BonusOffset[5][1] - 0, 3);
               drawScore(graphics, m_BonusOffset[11][0], m_BonusOffset[11][1], gameLives, gameLives > 9,
                     gameLives > 9);
            }

            // Six segments share the charge: step 65536 / 6 = 10922. At energy 30000 the level is
            // 2, so segments 1 to 3 are drawn and the third at alpha (30000 - 21844) * 255 / 10922
            // = 190. At full charge the level is 7 and all six are drawn without a filter.
            int energyStep = 65536 / (m_Amulet.length - 1);
            int amuletLevel = poseidonEnergy % 65536 / energyStep;
            if (poseidonEnergy >= 65536) {
               amuletLevel = m_Amulet.length;
            } else if (poseidonEnergy > 0 && amuletLevel < 1) {
            }

            for (int i = 0; i < amuletLevel + 1; i++) {
               if (i + 1 < m_Amulet.length) {
                  if (i == amuletLevel) {
                     // The MULTIPLY filter's alpha byte carries the fraction of the segment
                     // currently filling.
                     AndroidTools.setPorterDuffColorFilter(graphics,
                           0xffffff | (poseidonEnergy % energyStep * 255 / energyStep) << 24, AndroidTools.PorterDuff_MULTIPLY);
                  }

                  graphics.drawImage(m_Amulet[i + 1], 0, 0, 0);
                  AndroidTools.removeColorFilter(graphics);
               }
            }

            // The logo shows in the second half of every 200 ms while the charge is full or a
            // strike runs, and steadily while poseidonChargeTime is 0 or more.
            if ((poseidonEnergy >= 65536 || poseidonChargeTime >= 0 || poseidon)
                  && (System.currentTimeMillis() % 200L > 100L || poseidonChargeTime >= 0)) {
               graphics.drawImage(m_Amulet[0], 0, 0, 0);
            }

            if (!resize_timer_position) {
               TIME_X = (short) (TIME_X * 240 / 360);
               TIME_Y = (short) (TIME_Y * SimpleCanvas.AppHeight / 640);
               resize_timer_position = true;
            }

            // Timer digits from milliseconds: 754000 ms gives 754000 / 600000 = 1, 754000 / 60000
            // % 10 = 2, glyph 10, 34000 / 10000 = 3 and 34000 / 1000 % 10 = 4.
            time_offset = m_BonusOffset[12][0];
            TIME_Y = m_BonusOffset[12][1];
            graphics.drawRegion(m_ScoreFont, currentTime / 600000 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0,
                  time_offset, TIME_Y + 0, 6);
            time_offset += ScoreFontW;
            graphics.drawRegion(m_ScoreFont, currentTime / 60000 % 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0,
                  time_offset, TIME_Y + 0, 6);
            time_offset += ScoreFontW;
            graphics.drawRegion(m_ScoreFont, ScoreFontW * 10, 0, ScoreFontW, ScoreFontH, 0, time_offset,
                  TIME_Y + 0, 6);
            time_offset += ScoreFontW;
            graphics.drawRegion(m_ScoreFont, currentTime % 60000 / 10000 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0,
                  time_offset, TIME_Y + 0, 6);
            time_offset += ScoreFontW;
            graphics.drawRegion(m_ScoreFont, currentTime % 60000 / 1000 % 10 * ScoreFontW, 0, ScoreFontW,
                  ScoreFontH, 0, time_offset, TIME_Y + 0, 6);
            time_offset += ScoreFontW;
            // Column 6 of the shard sheet is the empty meter; column 0 is drawn over it clipped to
            // the bottom m_FieldArtefactPartsView >> 16 pixels, so the meter fills upward.
            graphics.drawRegion(m_GameFieldElemens[2], 180, m_FieldArtefactIdOffset * 30, 30, 30, 0,
                  m_BonusOffset[6][0], m_BonusOffset[6][1], 3);
            graphics.setClip(m_BonusOffset[6][0] - 15, m_BonusOffset[6][1] + 15 - (m_FieldArtefactPartsView >> 16),
                  30, m_FieldArtefactPartsView >> 16);
            graphics.drawRegion(m_GameFieldElemens[2], 0, m_FieldArtefactIdOffset * 30, 30, 30, 0,
                  m_BonusOffset[6][0], m_BonusOffset[6][1], 3);
            graphics.setClip(0, 0, 240, SimpleCanvas.AppHeight);

            // a failure while drawing the flying elements also skips the score popups
            try {
               // Elements flagged to fly to the amulet or the meter are drawn again outside the
               // board clip so they stay visible when leaving the play area.
               for (int col = 1; col < 9; col++) {
                  for (int row = 8; row > 0; row--) {
                     if (m_bFieldElements[row][col].gotoPoseidon || m_bFieldElements[row][col].gotoArtefact) {
                        int screenX = m_bFieldElements[row][col].m_ScreenX;
                        int screenY = m_bFieldElements[row][col].m_ScreenY;
                        byte type = m_bFieldElements[row][col].m_type;
                        byte frame = m_SelectAnimation;
                        byte frameX = (byte) (frame % 12);
                        byte frameY = (byte) (frame / 12);
                        if (type >= 10) {
                           int index = getElementIndexFromArray(ELEMENTS, type);
                           graphics.drawRegion(m_GameFieldElemens2[index], frameX * 30, frameY * 30, 30, 30, 0,
                                 screenX, screenY, 20);
                        } else if (type == 2) {
                           int shakeX = SimpleCanvas.rnd(5) - 1;
                           int shakeY = SimpleCanvas.rnd(5) - 1;
                           graphics.drawRegion(m_GameFieldElemens[2], m_bFieldElements[row][col].m_artefactPart * 30,
                                 m_FieldArtefactIdOffset * 30, 30, 30, 0, screenX + shakeX, screenY + shakeY, 20);
                        }
                     }
                  }
               }

               try {
                  // Each popup rises along Shrine.sinTable over its 2000 ms life: the index (2000
                  // - timeLeft) * length / 2000 runs from 0 up to the table length, and the entry
                  // times 60 shifted right by 10 is subtracted from y. At timeLeft 0 the index
                  // equals the length and the catch uses 0.
                  for (int i = 0; i < points.size(); i++) {
                     try {
                        int length = Shrine.sinTable.length;
                        points_offset = (2000 - ((Integer) points_time.elementAt(i)).intValue()) * length / 2000;
                        points_offset = Shrine.sinTable[points_offset] * 60 >> 10;
                     } catch (Exception e) {
                        points_offset = 0;
                     }

                     drawScore(graphics, ((Integer) points_coords.elementAt(i)).intValue() >> 16,
                           (((Integer) points_coords.elementAt(i)).intValue() & 0xffff) - points_offset,
                           ((Integer) points.elementAt(i)).intValue(), true, false);
                  }
               } catch (Exception e) {
               }
            } catch (Exception e) {
            }
         }

         // Level-complete screen, drawn only when the next entry is not a -2 marker; in that case
         // update leaves for the stats screen at once.
         if (m_CurrentState == 5 && levelData[SimpleCanvas.g_location + 1][0] != -2) {
            LevelBackground = null;
            int backShakeX = SimpleCanvas.rnd(5) - 2;
            int backShakeY = SimpleCanvas.rnd(5) - 2;
            graphics.drawImage(SimpleCanvas.m_Back[3], backShakeX, backShakeY, 0);
            SimpleCanvas.drawFrame(graphics, SimpleCanvas.TOP_FRAME_HEIGHT);
            byte pieces = artefactData[m_FieldArtefactId][2];
            int shakeX = SimpleCanvas.rnd(5) - 2;
            int shakeY = SimpleCanvas.rnd(5) - 2;

            try {
               if (Artefact_Level_Complete == null) {
                  // The completion image is loaded once per visit; its name joins the shrine name
                  // with a letter from m_FieldArtefactIdOffset, 'a' for 0 and 'c' for 2.
                  char letter = (char) (m_FieldArtefactIdOffset + 97);
                  int shrine = getShrineNum() + 1;
                  String path = "/shrine/stat_" + Shrine.names[shrine] + "_" + letter + ".png";
                  System.out.println("====" + path);
                  Artefact_Level_Complete = Image.createImage(path);
               }
            } catch (Exception e) {
            }

            Image image = Artefact_Level_Complete;
            int width = Artefact_Level_Complete.getWidth();
            int height = Artefact_Level_Complete.getHeight();
            shakeX += 240;
            graphics.drawRegion(image, 0, 0, width, height, 0, shakeX >> 1, (shakeY + SimpleCanvas.AppHeight >> 1) - 0, 3);
            GameMenu.drawText(graphics, 120,
                  ((SimpleCanvas.AppHeight >> 1) - (Artefact_Level_Complete.getHeight() >> 1)) / 2,
                  artefact_text_id[SimpleCanvas.g_location], 1, 33, true, 192,
                  FontManager.instance.getFontHeight(1) >> 1);
            String stringData;

            try {
               stringData = ResourceManager.getStringData(168, SimpleCanvas.m_Texts);
            } catch (Exception e) {
               ErrorReporter.report(e);
               stringData = "Continue";
            }

            // The button appears pressed while the continue countdown runs.
            GameMenu.drawButton(graphics, 40, (short) (SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2),
                  160, SimpleMidlet.BUTTON_HEIGHT, selectedContinue > 0, SimpleCanvas.m_ButtonImage,
                  SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, stringData, true);
         }
      }
   }

   /**
    * Draws value left-aligned at x.
    */
   void drawScore(Graphics graphics, int x, int y, int value, boolean prefix, boolean prefixOnly) {
      drawScore(graphics, x, y, value, prefix, prefixOnly, false);
   }

   /**
    * Draws up to three digits from the glyph strip, optionally preceded by glyph 11; with
    * prefixOnly the prefix is all that is drawn. The hundreds digit appears when value exceeds 100
    * and the tens digit when the remainder exceeds 10: 75 draws 7 then 5, and 40 draws 4 then 0.
    * centered shifts x left by half a glyph for the prefix and for each digit, centring the text
    * on x.
    */
   void drawScore(Graphics graphics, int x, int y, int value, boolean prefix, boolean prefixOnly, boolean centered) {
      if (centered) {
         if (prefix) {
            x -= ScoreFontW / 2;
         }

         if (value > 100) {
            x -= ScoreFontW / 2;
         }

         x = (value > 10 ? x - ScoreFontW / 2 : x) - ScoreFontW / 2;
      }

      if (prefix) {
         // Anchor 6 is VCENTER | LEFT, so y is the vertical centre of the glyphs.
         graphics.drawRegion(m_ScoreFont, ScoreFontW * 11, 0, ScoreFontW, ScoreFontH, 0, x, y, 6);
         x = ScoreFontW + x;
         if (prefixOnly) {
            return;
         }
      }

      if (value > 100) {
         graphics.drawRegion(m_ScoreFont, value / 100 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, 6);
         x = ScoreFontW + x;
         value %= 100;
      }

      if (value > 10) {
         graphics.drawRegion(m_ScoreFont, value / 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, 6);
         x = ScoreFontW + x;
      }

      graphics.drawRegion(m_ScoreFont, value % 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, 6);
   }

   /**
    * Linear search returning the first index holding value, or array.length when none does; after
    * a hit, continue leaves through the found test without advancing index. For BONUSES, 45 gives
    * 2.
    */
   int getElementIndexFromArray(byte[] array, byte value) {
      int found = 0;
      int length = array.length;
      int index = 0;

      while (index < length && found == 0) {
         if (array[index] == value) {
            found = 1;
            continue;
         }

         index++;
      }

      return index;
   }

   /**
    * Pixel x to column: x 95 gives 1 + 95 / 30 = 4.
    */
   int getElementX(int x) {
      return 1 + (x - 0) / 30;
   }

   /**
    * Pixel y to row: y 100 gives 1 + 60 / 30 = 3. Division rounds toward zero, so y 20 above the
    * field still gives row 1 while y 10 gives 0.
    */
   int getElementY(int y) {
      return 1 + (y - 40) / 30;
   }

   /**
    * Counts -2 marker entries before the current location and returns one less, never below 0; 0
    * also when the tables are not loaded.
    */
   int getShrine() {
      int shrine;
      if (levelData == null) {
         shrine = 0;
      } else {
         int count = 0;

         for (int i = 0; i < SimpleCanvas.g_location; i++) {
            if (levelData[i][0] == -2) {
               count++;
            }
         }

         shrine = count > 0 ? count - 1 : 0;
      }

      return shrine;
   }

   /**
    * Number of levels between the last marker before the current location and the next marker, or
    * 3 when no marker follows. With markers at 3 and 8 and location 5, the stretch starts at 4 and
    * holds 4 levels.
    */
   int getShrineLevels() {
      int start = 0;

      for (int i = 0; i < SimpleCanvas.g_location; i++) {
         if (levelData[i][0] == -2) {
            start = i + 1;
         }
      }

      for (int i = start; i < levelData.length; i++) {
         if (levelData[i][0] == -2) {
            return i - start;
         }
      }

      return 3;
   }

   /**
    * Like getShrine but without the floor: -1 when no marker precedes the location or the tables
    * are absent. Callers add 1 to index Shrine.names.
    */
   int getShrineNum() {
      int shrine;
      if (levelData == null) {
         shrine = -1;
      } else {
         int count = 0;

         for (int i = 0; i < SimpleCanvas.g_location; i++) {
            if (levelData[i][0] == -2) {
               count++;
            }
         }

         shrine = count - 1;
      }

      return shrine;
   }

   /**
    * Position of the current location within its stretch: with a marker at 3 and location 5, this
    * gives 1.
    */
   int getShrineSubLevel() {
      int start = 0;

      for (int i = 0; i < SimpleCanvas.g_location; i++) {
         if (levelData[i][0] == -2) {
            start = i + 1;
         }
      }

      return SimpleCanvas.g_location - start;
   }

   /**
    * Leaves a completed level: shows the stats, advances SimpleCanvas.g_location and sets state 2.
    * In the demo build the game ends beyond the first location and the menu takes over; otherwise,
    * when the new location is a -2 marker, it skips past it and opens the shrine screen for the
    * shrine counted up to that point.
    */
   void gotoStatsScreen() {
      SimpleCanvas.instance.showStats();
      SimpleCanvas.g_location++;
      m_FieldArtefactParts = SimpleCanvas.g_artefactParts;
      m_FieldArtefactPartsCollect = SimpleCanvas.g_artefactPartsCollect;
      m_CurrentState = 2;
      if (SimpleMidlet.gDemoVersion && SimpleCanvas.g_location > 1) {
         SimpleCanvas.instance.menu.resetGame(true);
         SimpleCanvas.currentState = 0;
         if (SimpleCanvas.mg_link != null) {
            SimpleCanvas.instance.menu.m_bCurrentState = 15;
            SimpleCanvas.initHint((short) 240, SimpleCanvas.AppHeight, (short) 200, 999999999, (byte) 1);
         } else {
            SimpleCanvas.instance.menu.m_bCurrentState = 16;
            SimpleCanvas.initHint((short) 240, SimpleCanvas.AppHeight, (short) 202, 999999999, (byte) 1);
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
    * Prepares the level at SimpleCanvas.g_location and is also the restart path after time runs
    * out. A -2 marker switches to i-spy mode and releases the field instead. Otherwise it loads
    * the player's stock from SimpleCanvas, builds the board from the saved SimpleCanvas.g_level
    * and g_levelState (when continuing with creategamefield set) or from the layout, drops every
    * element in, breaks ready-made runs and sets the timer.
    */
   void initGameField() {
      start_timer = false;
      amulet_sound = false;
      Artefact_Level_Complete = null;
      LevelBackground = null;
      if (levelData[SimpleCanvas.g_location][0] == -2) {
         SimpleCanvas.g_ispy = 1;
         SimpleCanvas.ispy_location = levelData[SimpleCanvas.g_location][1];
         SimpleCanvas.currentState = 2;
         releaseGameField();
         m_CurrentState = 1;
         m_GameFieldElemens[2] = null;
      } else {
         gamePoints = SimpleCanvas.g_points;
         gameLives = SimpleCanvas.g_lives;
         gameBomb = SimpleCanvas.g_bomb;
         // In godMode the player always starts with at least one bomb and one lighting charge.
         if (SimpleCanvas.godMode && gameBomb < 1) {
            gameBomb++;
         }

         bomb = false;
         gameHourglass = SimpleCanvas.g_hourglass;
         gameSwap = SimpleCanvas.g_swap;
         swap = false;
         gameLighting = SimpleCanvas.g_light;
         if (SimpleCanvas.godMode && gameLighting < 1) {
            gameLighting++;
         }

         lighting = false;
         lighting_init = false;
         poseidonEnergy = SimpleCanvas.g_amuletEnergy;
         amuletClipHeight = 0;
         poseidon = false;
         poseidon_init = false;
         // Hint flags go back to SimpleCanvas.g_hints, the reverse of the load in createGameField.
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

         // Shard sheet for the current shrine; if loading fails the slot stays null.
         try {
            int shrine = getShrineNum() + 1;
            m_GameFieldElemens[2] = Image.createImage("/" + Shrine.names[shrine] + "-shards.png");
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
         // Continuing restores the saved shard totals; a fresh board counts its shards below.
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

         // Counts levels since the last -2 marker: with a marker at 3 and location 6, entries 0 to
         // 2 raise the offset to 3, the marker resets it and entries 4 and 5 give 2.
         for (int i = 0; i < SimpleCanvas.g_location; i++) {
            if (levelData[i][0] == -2) {
               m_FieldArtefactIdOffset = 0;
            } else {
               m_FieldArtefactIdOffset++;
            }
         }

         try {
            if (LevelBackground == null) {
               LevelBackground = SimpleCanvas.m_Back[0];
            }
         } catch (Exception e) {
         }

         // No garbage in cycle 0; cycle c allows 3 + 2 * (c - 1), so 3 in cycle 1, 7 in cycle 3,
         // and 13 in cycle 6 is capped to 12.
         trashOnField = 0;
         if (SimpleCanvas.g_cycle > 0) {
            maxTrash = (byte) (maxTrashOnField + addTrash * (SimpleCanvas.g_cycle - 1));
            if (maxTrash > absoluteMaxTrashOnField) {
               maxTrash = absoluteMaxTrashOnField;
            }
         } else {
            maxTrash = 0;
         }

         for (int col = 0; col < 10; col++) {
            boolean searchingBottom = true;

            for (int row = 0; row < 10; row++) {
               if (m_bFieldElements[row][col] != null) {
                  m_bFieldElements[row][col] = null;
               }

               // Interior cells come from the saved board (index row * 10 + col) when continuing,
               // otherwise from the 8x8 layout (col - 1 + (row - 1) * 8); the ring gets -1.
               if (row != 0 && col != 0 && row != 9 && col != 9) {
                  if (!SimpleCanvas.g_newGame && creategamefield) {
                     m_bField[row][col] = SimpleCanvas.g_level[row * 10 + col];
                     if (m_bField[row][col] > 1) {
                        searchingBottom = true;
                     }
                  } else {
                     m_bField[row][col] = levelData[SimpleCanvas.g_location][col - 1 + (row - 1) * 8];
                  }
               } else {
                  m_bField[row][col] = -1;
               }

               m_bFieldElements[row][col] = new GameFieldElement();
               // An empty layout cell becomes a random gem on a fresh board; a restored board
               // keeps it empty.
               if (m_bField[row][col] == 1) {
                  if (!SimpleCanvas.g_newGame && creategamefield) {
                     m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - 8, (byte) 0);
                     searchingBottom = true;
                  } else {
                     m_bField[row][col] = (byte) (SimpleCanvas.rnd(5) + 10);
                     m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - 8, (byte) 0);
                     searchingBottom = true;
                  }
               } else if (m_bField[row][col] >= 15) {
                  byte state = m_bField[row][col];
                  m_bField[row][col] = (byte) (SimpleCanvas.rnd(5) + 10);
                  m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - 8, state);
                  searchingBottom = true;
               } else {
                  // The column bottom is the row above a warp or ring cell reached while
                  // searchingBottom is set. The top ring cell sets it to -1 first; an empty or
                  // state cell (or any cell above 1 on a restored board) re-arms the search, so a
                  // later warp or the bottom ring overwrites it.
                  if (m_bField[row][col] == 0 && searchingBottom) {
                     m_FeildBottoms[col] = (byte) (row - 1);
                     searchingBottom = false;
                  }

                  if (m_bField[row][col] == -1 && searchingBottom) {
                     m_FeildBottoms[col] = (byte) (row - 1);
                     searchingBottom = false;
                  }

                  if (!SimpleCanvas.g_newGame && creategamefield) {
                     m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - 8, (byte) 0);
                     if (m_bField[row][col] == 2) {
                        m_bFieldElements[row][col].m_artefactPart = SimpleCanvas.g_levelState[row * 10 + col];
                     } else {
                        m_bFieldElements[row][col].m_state = SimpleCanvas.g_levelState[row * 10 + col];
                     }
                  } else {
                     m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - 8, (byte) 0);
                     // Shards on a fresh board are numbered 1, 2, ... in column-major scan order;
                     // the number selects the shard image.
                     if (m_bField[row][col] == 2) {
                        m_FieldArtefactParts++;
                        m_bFieldElements[row][col].m_artefactPart = m_FieldArtefactParts;
                     }
                  }
               }

               // Every element starts 8 rows higher and columns enter 250 ms apart, column 1 at
               // 250 ms and column 8 at 2000 ms.
               m_bFieldElements[row][col].fall(8);
               m_bFieldElements[row][col].m_fallingDelay = (short) (col * 250);
            }
         }

         SimpleCanvas.g_artefactParts = m_FieldArtefactParts;
         SimpleCanvas.g_artefactPartsCollect = m_FieldArtefactPartsCollect;
         m_GameFieldSelectionX = 5;
         m_GameFieldSelectionY = 5;
         m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 30 - 15 << 16;
         m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 30 + 25 << 16;
         m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;
         m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;
         // Layouts and random gems can contain runs of three; removeMatch breaks them before play.
         removeMatch();
         startTime = levelTime[SimpleCanvas.g_location] * 1000;
         if (!SimpleCanvas.g_newGame && creategamefield) {
            currentTime = SimpleCanvas.g_levelTime;
            totalTime = SimpleCanvas.g_levelTimeTotal;
         } else {
            currentTime = levelTime[SimpleCanvas.g_location] * 1000;
            totalTime = levelTime[SimpleCanvas.g_location] * 1000;
         }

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
    * Returns false as soon as any element's isNotActive() returns true, otherwise true;
    * usePoseidon requires true.
    */
   boolean isActive() {
      for (int col = 0; col < 10; col++) {
         for (int row = 0; row < 10; row++) {
            if (m_bFieldElements[row][col] != null && m_bFieldElements[row][col].isNotActive()) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * gameAction values are the MIDP Canvas constants (UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8) and
    * keyCodes 48 to 57 the digits 0 to 9, so 2, 4, 6, 8 and 5 mirror the directions and fire and 0
    * fires the amulet. On the complete screen any key starts the continue countdown. In play, keys
    * other than the soft keys and 0 act only until every shard is collected, on the bonus bar or
    * the board by m_SelectionLevel.
    */
   void keyboardEvent(int keyCode, int gameAction) {
      if (m_CurrentState == 5) {
         selectedContinue = 4;
      } else if (m_CurrentState == 4) {
         // Left soft key jumps to the bonus bar; right soft key pauses unless the cursor is
         // moving.
         if (keyCode == SimpleCanvas.SOFTKEY_LEFT) {
            m_SelectionLevel = 0;
         }

         if (keyCode == SimpleCanvas.SOFTKEY_RIGHT) {
            if (MoveCursor) {
               return;
            }

            SimpleCanvas.instance.pauseApp();
         }

         if (keyCode == 48) {
            usePoseidon();
         }

         if (m_FieldArtefactPartsCollect != m_FieldArtefactParts && !MoveCursor) {
            if (m_SelectionLevel == 0) {
               // Down (or 8) leaves the bar for the board at the last board position.
               if (6 != gameAction && 56 != keyCode) {
                  if (2 == gameAction || 52 == keyCode) {
                     // Left and right cycle the bar with wraparound: 0 goes to 4 and 4 to 0.
                     m_BonusSelected = m_BonusSelected - 1 < 0 ? (byte) 4 : (byte) (m_BonusSelected - 1);
                  }

                  if (5 == gameAction || 54 == keyCode) {
                     m_BonusSelected = m_BonusSelected + 1 < 5 ? (byte) (m_BonusSelected + 1) : (byte) 0;
                  }

                  boolean used;
                  if (8 != gameAction && 53 != keyCode) {
                     used = false;
                  } else {
                     if (MoveCursor) {
                        return;
                     }

                     // Bar order: 0 lighting, 1 hourglass, 2 amulet, 3 bomb, 4 swap.
                     // bonus_cursor_offset records which bonus the cursor carries.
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
                        default:
                           used = false;
                           break;
                     }

                     // A bonus that became active puts the cursor on cell (5, 5) for choosing its
                     // target and starts the timer; otherwise the cursor stays on the bar.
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
                  if (!used) {
                     m_GameFieldSelectionTargetXCalc = m_BonusOffset[m_BonusSelected][0] << 16;
                     m_GameFieldSelectionTargetYCalc = m_BonusOffset[m_BonusSelected][1] << 16;
                  } else {
                     m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 30 - 15 << 16;
                     m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 30 + 25 << 16;
                  }

                  MoveCursor = true;
               } else {
                  m_SelectionLevel = 1;
                  initMoveCursor = false;
                  MoveCursor = false;
                  m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 30 - 15 << 16;
                  m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 30 + 25 << 16;
                  MoveCursor = true;
               }
            } else if (m_SelectionLevel == 1) {
               if (1 == gameAction || 50 == keyCode) {
                  // With one cell picked and no bonus waiting, a direction picks the neighbour as
                  // the swap partner; otherwise it moves the cursor.
                  if (m_ElementIndex == 2 && m_GameFieldSelectionY > 1 && !bonus_cursor) {
                     makeMove(m_GameFieldSelectionX, (byte) (m_GameFieldSelectionY - 1), swap);
                  } else {
                     nextElementSelect(1);
                  }
               }

               if (6 == gameAction || 56 == keyCode) {
                  if (m_ElementIndex == 2 && m_GameFieldSelectionY < 8 && !bonus_cursor) {
                     makeMove(m_GameFieldSelectionX, (byte) (m_GameFieldSelectionY + 1), swap);
                  } else {
                     nextElementSelect(3);
                  }
               }

               if (2 == gameAction || 52 == keyCode) {
                  if (m_ElementIndex == 2 && m_GameFieldSelectionX > 1 && !bonus_cursor) {
                     makeMove((byte) (m_GameFieldSelectionX - 1), m_GameFieldSelectionY, swap);
                  } else {
                     nextElementSelect(0);
                  }
               }

               if (5 == gameAction || 54 == keyCode) {
                  if (m_ElementIndex == 2 && m_GameFieldSelectionX < 8 && !bonus_cursor) {
                     makeMove((byte) (m_GameFieldSelectionX + 1), m_GameFieldSelectionY, swap);
                  } else {
                     nextElementSelect(2);
                  }
               }

               if (gameAction == 8 || keyCode == 53) {
                  if (MoveCursor) {
                     return;
                  }

                  makeMove(m_GameFieldSelectionX, m_GameFieldSelectionY, swap);
               }

               // After any board key the cursor target is recomputed from the cell and MoveCursor
               // is raised; while it is set, fire and the right soft key return early.
               initMoveCursor = false;
               MoveCursor = false;
               m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 30 - 15 << 16;
               m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 30 + 25 << 16;
               MoveCursor = true;
            } else if (m_SelectionLevel == 2) {
               if (1 != gameAction && 50 != keyCode) {
                  if (gameAction == 8 || keyCode == 53) {
                     if (MoveCursor) {
                        return;
                     }

                     SimpleCanvas.instance.pauseApp();
                  }

                  initMoveCursor = false;
                  initMoveCursor = false;
                  MoveCursor = false;
                  m_GameFieldSelectionTargetXCalc = 240 - (m_GameFieldElemens[7].getHeight() >> 1) << 16;
                  m_GameFieldSelectionTargetYCalc = SimpleCanvas.AppHeight
                        - (m_GameFieldElemens[7].getHeight() >> 1) << 16;
                  MoveCursor = true;
               } else {
                  m_SelectionLevel = 1;
                  initMoveCursor = false;
                  MoveCursor = false;
                  m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 30 - 15 << 16;
                  m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 30 + 25 << 16;
                  MoveCursor = true;
               }
            }
         }
      }
   }

   /**
    * Records a pick at (x, y). A normal pick needs a still board and an unlocked element other
    * than warp (0), empty (1), wall (8) or garbage (9). With lighting any cell but a warp passes,
    * with bomb any cell, and in swap mode only gems. Picks are ignored once two cells are held
    * (m_ElementIndex above 3).
    */
   void makeMove(byte x, byte y, boolean swapMode) {
      if ((!animation && m_bFieldElements[y][x].m_state <= 0
            && m_bFieldElements[y][x].m_type != 9
            && m_bFieldElements[y][x].m_type != 8
            && m_bFieldElements[y][x].m_type != 0
            && m_bFieldElements[y][x].m_type != 1 || lighting || bomb)
            && (!lighting || m_bFieldElements[y][x].m_type != 0)
            && (!swapMode || m_bFieldElements[y][x].m_type >= 10)
            && m_ElementIndex <= 3) {
         // Picking the first cell again clears the selection.
         if (m_MoveElement[0] == x && m_MoveElement[1] == y) {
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
            m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 30 << 16;
            m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 30 << 16;
            if (m_ElementIndex == 4) {
               m_SelectionShowIdleTime = 0;
               // The second pick must be adjacent unless in swap mode: (3,4) then (3,5) gives
               // distance 1 and starts the swap, while (3,4) then (5,5) gives 3, making (5,5) the
               // new first pick with sfx 6.
               if (Math.abs(m_MoveElement[0] - m_MoveElement[2]) + Math.abs(m_MoveElement[1] - m_MoveElement[3]) != 1
                     && !swapMode) {
                  if (!swapMode) {
                     m_ElementIndex = 0;
                     m_MoveElement[m_ElementIndex++] = x;
                     m_MoveElement[m_ElementIndex++] = y;
                  }

                  SimpleCanvas.playSfx(6);
                  m_ElementIndex = 2;
               } else {
                  if (swapMode) {
                     bonus_cursor = false;
                  }

                  // Phase 1 makes update start both move animations; the timer starts with the
                  // first swap.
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
    * Moves the cursor one step in direction 0 left, 1 up, 2 right or 3 down, skipping cells below
    * 1 (the -1 ring and warps).
    */
   void nextElementSelect(int direction) {
      int x = m_GameFieldSelectionX;
      int y = m_GameFieldSelectionY;
      if (direction == 0) {
         x--;
         // Passing column 0 restarts at column 9, whose ring value keeps the loop going to column
         // 8, so the cursor wraps to the rightmost usable cell of the row.
         while (m_bField[y][x] < 1) {
            if (x > 0) {
               x--;
               continue;
            }

            x = 9;
         }

         m_GameFieldSelectionX = (byte) x;
         m_GameFieldSelectionY = (byte) y;
      }

      if (direction == 1) {
         y--;
         while (m_bField[y][x] < 1) {
            if (y > 0) {
               y--;
               continue;
            }

            // leaving the top of the field moves the cursor to the bonus bar
            m_SelectionLevel = 0;
            initMoveCursor = false;
            MoveCursor = false;
            m_GameFieldSelectionTargetXCalc = m_BonusOffset[m_BonusSelected][0] << 16;
            m_GameFieldSelectionTargetYCalc = m_BonusOffset[m_BonusSelected][1] << 16;
            MoveCursor = true;
            return;
         }

         m_GameFieldSelectionX = (byte) x;
         m_GameFieldSelectionY = (byte) y;
      }

      if (direction == 2) {
         x++;
         // Passing column 9 restarts at column 0, so the cursor wraps to the leftmost usable cell.
         while (m_bField[y][x] < 1) {
            if (x < 9) {
               x++;
               continue;
            }

            x = 0;
         }

         m_GameFieldSelectionX = (byte) x;
         m_GameFieldSelectionY = (byte) y;
      }

      if (direction == 3) {
         y++;
         // Moving down stops without change when no usable cell remains below.
         for (; m_bField[y][x] < 1; y++) {
            if (y >= 9) {
               return;
            }
         }

         m_GameFieldSelectionX = (byte) x;
         m_GameFieldSelectionY = (byte) y;
      }
   }

   /**
    * Gives every gem a random new type and drops the whole board in from 8 rows above, columns 250
    * ms apart, keeping each element's state and shard number; removeMatch then breaks any new
    * runs. Ring cells are re-set with their -1 value too.
    */
   void refillElementsCreate() {
      for (int col = 0; col < 10; col++) {
         for (int row = 0; row < 10; row++) {
            byte artefactPart = m_bFieldElements[row][col].m_artefactPart;
            byte state = m_bFieldElements[row][col].m_state;
            if (m_bField[row][col] >= 10 && m_bField[row][col] <= 14) {
               m_bField[row][col] = (byte) (SimpleCanvas.rnd(5) + 10);
            }

            m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - 8, state);
            m_bFieldElements[row][col].fall(8, false);
            m_bFieldElements[row][col].m_fallingDelay = (short) (col * 250);
            m_bFieldElements[row][col].m_artefactPart = artefactPart;
         }
      }

      removeMatch();
      SimpleCanvas.playSfx(8);
   }

   /**
    * First half of the reshuffle: every element falls 8 rows out of view after a per-column delay
    * of 200 + SimpleCanvas.rnd(50) ms.
    */
   void refillElementsDrop() {
      for (int col = 0; col < 10; col++) {
         int delay = SimpleCanvas.rnd(50) + 200;

         for (int row = 0; row < 10; row++) {
            m_bFieldElements[row][col].fall(8, false);
            m_bFieldElements[row][col].m_fallingDelay = (short) delay;
         }
      }
   }

   /**
    * Leaves the level: drops images, level tables and elements, saves progress through
    * SimpleCanvas.updateData and returns to state 0. createGameField must run again before
    * initGameField or any shrine helper reads levelData. drop_update keeps update idle until the
    * end.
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
      m_Amulet = null;
      garbage_elements.removeAllElements();
      lighing_elements.removeAllElements();
      available_moves.removeAllElements();
      // Out of lives and outside i-spy mode, the next start is a new game at
      // SimpleCanvas.MAP_OFFSETS[ispy_location].
      SimpleCanvas.g_newGame = gameLives <= 0 && SimpleCanvas.g_ispy != 1;
      if (SimpleCanvas.g_newGame) {
         SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location];
      }

      SimpleCanvas.updateData(update_data);
      update_data = false;

      for (int col = 0; col < 10; col++) {
         for (int row = 0; row < 10; row++) {
            m_bFieldElements[row][col] = null;
         }
      }

      artefactData = null;

      // Requests garbage collection and sleeps half a second before returning.
      try {
         c2ma.android.J2MEProxy.gc();
         Thread.sleep(500L);
      } catch (Exception e) {
      }

      m_CurrentState = 0;
      drop_update = false;
      System.out.println("Release gamefield!!");
   }

   /**
    * Breaks ready-made runs without scoring: checkMatch(false) marks them, then the middle cell of
    * each triple gets the first type from 10 upward that differs from its own and both cross
    * neighbours. Example: a vertical run of 10s with 11 left and 12 right of the middle cell turns
    * it into 13. At most three types are excluded, so the result stays within 10 to 13, and no
    * line of three can pass through the changed cell.
    */
   void removeMatch() {
      num_of_Hourglass = gameHourglass;
      gameHourglass = 0;
      if (checkMatch(false)) {
         int candidate = 14;
         byte nextType = 0;
         byte previousType = 0;
         byte currentType = 0;

         for (int row = 1; row < 9; row++) {
            for (int col = 1; col < 9; col++) {
               if (m_bMatchMap[row][col]) {
                  // A vertical triple compares against the left and right neighbours, a horizontal
                  // one against those above and below.
                  if (m_bMatchMap[row - 1][col] && m_bMatchMap[row + 1][col]) {
                     currentType = m_bFieldElements[row][col].m_type;
                     previousType = m_bFieldElements[row][col - 1].m_type;
                     nextType = m_bFieldElements[row][col + 1].m_type;
                     candidate = 10;
                  } else if (m_bMatchMap[row][col - 1] && m_bMatchMap[row][col + 1]) {
                     currentType = m_bFieldElements[row][col].m_type;
                     previousType = m_bFieldElements[row - 1][col].m_type;
                     nextType = m_bFieldElements[row + 1][col].m_type;
                     candidate = 10;
                  }

                  if (candidate == 10) {
                     // pick a type that differs from the cell and its cross neighbours
                     while (currentType == candidate || previousType == candidate || nextType == candidate) {
                        candidate = (byte) (candidate + 1);
                     }

                     m_bFieldElements[row][col].m_type = (byte) candidate;
                     m_bField[row][col] = (byte) candidate;
                     m_bMatchMap[row][col] = false;
                     candidate = 14;
                  }
               }
            }
         }

         for (int row = 1; row < 9; row++) {
            for (int col = 1; col < 9; col++) {
               m_bMatchMap[row][col] = false;
            }
         }
      }

      gameHourglass = num_of_Hourglass;
   }

   /**
    * Touch on the complete screen hits the continue button (x 40 to 200, one button height from
    * AppHeight - 2 * BUTTON_HEIGHT). In play, and only until every shard is collected and while no
    * strike runs, the bottom HUD selects bonuses, the top HUD's middle third fires the amulet, its
    * right edge pauses, and the play area picks a cell.
    */
   void touchEvent(int x, int y) {
      lastTouchX = -1;
      lastTouchY = -1;
      if (m_CurrentState == 5) {
         if (x > 40 && y > (short) (SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2)
               && x < 200 && y
               < (short) (SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2) + SimpleMidlet.BUTTON_HEIGHT) {
            selectedContinue = 4;
         }
      } else if (m_CurrentState == 4 && m_FieldArtefactPartsCollect != m_FieldArtefactParts && !using_lighting) {
         if (y > SimpleCanvas.AppHeight - m_GameFieldElemens[7].getHeight()) {
            // x * 5 / 240 splits the bottom HUD into five 48-pixel slots; the touch order (0
            // hourglass, 1 lighting, 3 swap, 4 bomb, 2 nothing) differs from the keyboard order of
            // m_BonusSelected.
            m_BonusSelected = (byte) (x * 5 / 240);
            switch (m_BonusSelected) {
               case 0:
                  useHourglass();
                  break;
               case 1:
                  useLighting();
                  bonus_cursor_offset = 4;
                  break;
               case 3:
                  useSwap();
                  bonus_cursor_offset = 6;
                  break;
               case 4:
                  useBomb();
                  bonus_cursor_offset = 5;
                  break;
               default:
                  break;
            }

            start_timer = true;
         }

         if (y < m_GameFieldElemens[6].getHeight() && x > SimpleCanvas.AppWidth / 3
               && x < SimpleCanvas.AppWidth * 2 / 3) {
            usePoseidon();
         }

         if (y < m_GameFieldElemens[6].getHeight() && x > SimpleCanvas.AppWidth * 205 / 240) {
            SimpleCanvas.instance.pauseApp();
         }

         // A touch at (95, 100) picks column 95 / 30 + 1 = 4 and row 60 / 30 + 1 = 3 and remembers
         // the point for a swipe.
         if (x > 0 && x < 240 && y > 40 && y < 280) {
            lastTouchX = x;
            lastTouchY = y;
            makeMove((byte) ((x - 0) / 30 + 1), (byte) ((y - 40) / 30 + 1), swap);
         }
      }
   }

   /**
    * Turns a drag that began in the play area into one direction key. The axis with the larger
    * cell difference wins and ties go horizontal; no difference sends nothing. From (95, 100) to
    * (130, 105), cells (4,3) to (5,3), sends right (gameAction 5), which with a picked cell makes
    * keyboardEvent swap with the neighbour.
    */
   void touchReleaseEvent(int x, int y) {
      if (lastTouchX >= 0 && !using_lighting && m_CurrentState == 4 && m_FieldArtefactPartsCollect != m_FieldArtefactParts) {
         int startX = getElementX(lastTouchX);
         int endX = getElementX(x);
         int startY = getElementY(lastTouchY);
         int endY = getElementY(y);
         if (Math.abs(startX - endX) >= Math.abs(startY - endY)) {
            if (startX > endX) {
               MoveCursor = false;
               keyboardEvent(0, 2);
            } else if (endX > startX) {
               MoveCursor = false;
               keyboardEvent(0, 5);
            }
         } else if (startY > endY) {
            MoveCursor = false;
            keyboardEvent(0, 1);
         } else if (endY > startY) {
            MoveCursor = false;
            keyboardEvent(0, 6);
         }
      }
   }

   /**
    * Advances the game by delta milliseconds. It does nothing while drop_update is set, runs the
    * end-of-game sequence past location 58, then steps m_CurrentState. State 4 plays one frame in
    * a fixed order: popups and hints, amulet and meter, bonus strikes, swap phases, removal and
    * element updates, then on a still board matches, falls, completion and reshuffles, and finally
    * the timer and tutorial hints. State 5 saves progress and assembles the artefact until the
    * player continues.
    */
   void update(long delta) {
      if (!drop_update) {
         if (poseidonChargeTime >= 0) {
            poseidonChargeTime--;
         }

         // After the last location an end hint shows; once it closes, play wraps to location 0
         // with g_cycle raised, which raises the garbage limit.
         if (SimpleCanvas.g_location > 58) {
            if (!SimpleCanvas.showSplash && !showEndScreen) {
               SimpleCanvas.initHint((short) 240, SimpleCanvas.AppHeight, (short) 50, 60000, (byte) 0);
               showEndScreen = true;
               return;
            }

            if (!showEndScreen || SimpleCanvas.showHint) {
               return;
            }

            SimpleCanvas.g_location = 0;
            SimpleCanvas.ispy_location = 0;
            SimpleCanvas.g_cycle++;
            showEndScreen = false;
         }

         // Intro states: 0 shows the game splash on a new game, 1 the location splash, 2 the map;
         // skipping the intro goes straight to 3.
         if (m_CurrentState == 0) {
            System.out.println("GAME_FIELD_STATE_GAMEINTRO");
            if (!SimpleCanvas.g_skipintro && SimpleCanvas.g_newGame) {
               if (SimpleCanvas.g_ispy == 1) {
                  m_CurrentState = 1;
                  SimpleCanvas.g_ispy = 0;
               } else {
                  redraw = false;
                  SimpleCanvas.initSplash((byte) 1, (byte) 0, (byte) 0);
                  m_CurrentState = 1;
               }
            } else {
               m_CurrentState = 3;
            }
         } else if (m_CurrentState == 1) {
            System.out.println("SimpleCanvas.ispy_location= " + (int) SimpleCanvas.ispy_location);
            System.out.println("SimpleCanvas.g_skipintro= " + SimpleCanvas.g_skipintro);
            if (SimpleCanvas.g_skipintro) {
               m_CurrentState = 3;
            } else {
               redraw = false;
               SimpleCanvas.initSplash((byte) 2, (byte) (SimpleCanvas.ispy_location + 1),
                     SimpleCanvas.ispy_location);
               m_CurrentState = 2;
            }
         } else if (m_CurrentState == 2) {
            System.out.println("GAME_FIELD_STATE_LOCATIONMAP");
            if (SimpleCanvas.g_skipintro) {
               m_CurrentState = 3;
            } else {
               redraw = false;
               SimpleCanvas.initSplash((byte) 4, (byte) -1, (byte) 0);
               m_CurrentState = 3;
            }
         } else if (m_CurrentState == 3) {
            System.out.println("GAME_FIELD_STATE_INIT");

            // State 3 loads everything on first entry and afterwards only rebuilds the board.
            try {
               if (!init) {
                  SimpleCanvas.initLoading((byte) 20);
                  createGameField();
                  SimpleCanvas.loadingUpdate();
                  init = true;
                  SimpleCanvas.stopAll();
                  m_CurrentState = 4;
               } else {
                  m_CurrentState = 4;
                  initGameField();
               }
            } catch (Exception e) {
               System.out.println("tutaj");
            }
         } else if (m_CurrentState == 4) {
            // Popups age by delta and are removed below 0; i is stepped back after a removal so
            // the element that moved into slot i is not skipped.
            if (points.size() > 0) {
               for (int i = 0; i < points.size(); i++) {
                  int timeLeft = (int) (((Integer) points_time.elementAt(i)).intValue() - delta);
                  if (timeLeft < 0) {
                     points.removeElementAt(i);
                     points_coords.removeElementAt(i);
                     points_time.removeElementAt(i);
                     i--;
                  } else {
                     points_time.setElementAt(new Integer(timeLeft), i);
                  }
               }
            }

            // After 10 s of idle time with moves available and nothing moving, the next available
            // move is hinted, cycling through the list.
            if (available_moves.size() > 0 && !m_SelectionShow && !animation && m_SelectionShowIdleTime >= 10000) {
               int move = (Integer) available_moves.elementAt(currentAvailableMove);
               if (currentAvailableMove + 1 < available_moves.size()) {
                  currentAvailableMove = (byte) (currentAvailableMove + 1);
               } else {
                  currentAvailableMove = 0;
               }

               // The rectangle spans both cells: move (3,4)-(4,4) gives left 60, top 130, right
               // 120, bottom 160; all trail points start at the top-left corner.
               m_SelectionRect[0] = (short) (((move >> 24) - 1) * 30 + 0);
               m_SelectionRect[1] = (short) (((move >> 16 & 0xff) - 1) * 30 + 40);
               m_SelectionRect[2] = (short) (((move >> 8 & 0xff) - 1) * 30 + 30);
               m_SelectionRect[3] = (short) (((move & 0xff) - 1) * 30 + 70);

               for (int i = 0; i < 20; i++) {
                  m_SelectionCoordinates[i * 2] = m_SelectionRect[0];
                  m_SelectionCoordinates[i * 2 + 1] = m_SelectionRect[1];
               }

               m_SelectionShowTime = 0;
               m_SelectionShow = true;
               m_SelectionHide = false;
            } else if (m_SelectionShow) {
               // Any animation or input-reset idle time cancels the hint; after 10 s shown, the
               // head stops and the trail shrinks until first and last point coincide.
               if (animation || m_SelectionShowIdleTime < 10000) {
                  m_SelectionShow = false;
               }

               if (m_SelectionShowTime > 10000) {
                  if (m_SelectionCoordinates[0] == m_SelectionCoordinates[38]
                        && m_SelectionCoordinates[1] == m_SelectionCoordinates[39]) {
                     m_SelectionShow = false;
                     m_SelectionHide = false;
                  } else {
                     m_SelectionHide = true;
                  }
               } else if (start_timer) {
                  m_SelectionShowTime = (short) (m_SelectionShowTime + delta);
               }
            }

            // Idle time counts only after the timer started and while nothing moves.
            if (start_timer && !animation) {
               m_SelectionShowIdleTime = (short) (m_SelectionShowIdleTime + delta);
            } else {
               m_SelectionShowIdleTime = 0;
            }

            if (m_SelectionShow) {
               // The head moves 180 pixels per second: a 50 ms frame adds 9 pixels, giving two
               // 4-pixel steps with 1 pixel carried over.
               m_SelectionLen = (short) ((int) (180L * delta) / 1000 + m_SelectionLen);
               // moves the hint trail clockwise around the move rectangle
               int step = 4;

               // Each 4-pixel step shifts the trail back one point and moves the head clockwise:
               // right along the top, down the right edge, left along the bottom, up the left
               // edge. At a corner the rest of step carries into the next edge test.
               while (m_SelectionLen > 4) {
                  m_SelectionLen -= 4;

                  for (int i = 19; i >= 1; i--) {
                     m_SelectionCoordinates[i * 2] = m_SelectionCoordinates[(i - 1) * 2];
                     m_SelectionCoordinates[i * 2 + 1] = m_SelectionCoordinates[(i - 1) * 2 + 1];
                  }

                  if (m_SelectionHide) {
                     break;
                  }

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
                        continue;
                     }

                     step -= m_SelectionCoordinates[1] - m_SelectionRect[1];
                     m_SelectionCoordinates[1] = m_SelectionRect[1];
                  }
               }
            }

            // One-time amulet hints: the full-charge hint on the first two locations, the charging
            // hint only in the first cycle.
            if (poseidonEnergy >= 65536) {
               if (!SimpleCanvas.showHint && !animation && !amulet_hint && SimpleCanvas.g_location < 2) {
                  SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 131, 10000,
                        (byte) 0);
                  amulet_hint = true;
               }

               if (m_amulettime >= 100) {
                  m_amulettime -= 100;
                  if (m_amuletoffset < 7) {
                     m_amuletoffset = (byte) (m_amuletoffset + 1);
                  } else {
                     m_amuletoffset = 1;
                  }
               } else {
                  m_amulettime = (short) (m_amulettime + delta);
               }
            } else {
               if (!SimpleCanvas.showHint && !animation && poseidonEnergy > 0 && !amulet_chargehint
                     && SimpleCanvas.g_location >= 0 && SimpleCanvas.g_cycle == 0) {
                  SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 132, 10000,
                        (byte) 0);
                  amulet_chargehint = true;
               }

               m_amuletoffset = 0;
            }

            // The meter grows toward collected * 30 / parts pixels at that target per 3000 ms:
            // with 2 of 4 parts the target is 15 pixels, 0.5 pixels per 100 ms. parts of 0 counts
            // as 1 to avoid dividing by zero.
            byte artefactParts = m_FieldArtefactParts;
            if (artefactParts <= 0) {
               artefactParts = 1;
            }
            if (m_FieldArtefactPartsView >> 16 < m_FieldArtefactPartsCollect * 30 / artefactParts) {

               m_FieldArtefactPartsView = (int) (m_FieldArtefactPartsView
                     + (m_FieldArtefactPartsCollect * 30 / artefactParts << 16) * delta / 3000L);
               if (m_FieldArtefactPartsView >> 16 > m_FieldArtefactPartsCollect * 30 / artefactParts) {
                  m_FieldArtefactPartsView = m_FieldArtefactPartsCollect * 30 / artefactParts << 16;
               }
            }

            // Reshuffle step 1: clears the selection, stops the sheen and drops the board out.
            if (refillstate == 1) {
               m_ElementIndex = 0;
               m_SelectedAnimationTime = 0;
               light_line = false;
               refillstate = 2;
               refillElementsDrop();
            }

            // The sheen moves right until row 8's beam passes x 240, then pauses 10 s and restarts
            // from new staggered positions.
            if (light_line) {
               for (int i = 1; i < 9; i++) {
                  light_line_coord[i] = (int) (light_line_coord[i] + light_line_speed * delta);
               }

               if (light_line_coord[8] >> 16 > 240) {
                  light_line = false;
               }
            } else if (light_line_delay < 10000) {
               light_line_delay = (int) (light_line_delay + delta);
            } else {
               for (int i = 1; i < 9; i++) {
                  light_line_coord[i] = -(i * 30 << 16) + (SimpleCanvas.rnd(40) - 20 << 16);
               }

               light_line = true;
               light_line_delay = 0;
            }

            // A new frame every 40 ms, 36 frames per 1440 ms loop. The short counter wraps
            // negative after 32767 ms, which the < 0 test treats as a restart, as does a first
            // pick or a cursor move.
            m_SelectedAnimationTime = (short) (m_SelectedAnimationTime + delta);
            m_SelectAnimation = (byte) (m_SelectedAnimationTime / 40 % 36);
            if (m_ElementIndex == 2 && last_m_ElementIndex == 0 || m_SelectedAnimationTime < 0
                  || last_m_GameFieldSelectionX != m_GameFieldSelectionX
                  || last_m_GameFieldSelectionY != m_GameFieldSelectionY) {
               m_SelectAnimation = 0;
               m_SelectedAnimationTime = 0;
            }

            last_m_ElementIndex = m_ElementIndex;
            last_m_GameFieldSelectionX = m_GameFieldSelectionX;
            last_m_GameFieldSelectionY = m_GameFieldSelectionY;
            // animation is rebuilt from scratch below, from strikes and element updates.
            animation = false;
            // Bomb: once a cell is picked, every gem in the 3x3 block around it is marked, and one
            // bomb is spent (in godMode only while more than one remains).
            if (m_ElementIndex == 2 && bomb) {
               bonus_cursor = false;
               animation = true;
               int row = m_MoveElement[1] - 1;

               for (int r = 0; r < 3; r++) {
                  int col = m_MoveElement[0] - 1;

                  for (int c = 0; c < 3; c++) {
                     if (m_bFieldElements[row][col].m_type >= 10 && m_bFieldElements[row][col].m_type <= 14) {
                        m_bMatchMap[row][col] = true;
                     }

                     col++;
                  }

                  row++;
               }

               if (!SimpleCanvas.godMode || gameBomb > 1) {
                  gameBomb--;
               }

               m_ElementIndex = 0;
               bomb = false;
            }

            if (!lighting) {
               using_lighting = false;
            }

            // Lighting: the first pass queues every cell of the picked cell's type; later passes
            // fire at them one by one, and an empty queue ends the strike and spends a charge,
            // returned in godMode.
            if (m_ElementIndex == 2 && lighting || using_lighting) {
               bonus_cursor = false;
               animation = true;
               if (!lighting_init) {
                  byte type = m_bField[m_MoveElement[1]][m_MoveElement[0]];

                  for (int row = 9; row > 0; row--) {
                     for (int col = 0; col < 10; col++) {
                        if (m_bField[row][col] == type) {
                           lighing_elements.addElement(new Short((short) ((row << 8) + col)));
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
                     if (SimpleCanvas.godMode) {
                        gameLighting++;
                     }

                     using_lighting = false;
                  } else {
                     int pick = SimpleCanvas.rnd(lighing_elements.size());
                     energy_target = (Short) lighing_elements.elementAt(pick);
                     lighing_elements.removeElementAt(pick);
                     // The strike drops straight down its column from y 40; acceleration is one
                     // tenth of the distance in 16.16, against one five-hundredth for amulet
                     // shots, so strikes arrive much sooner.
                     m_EnergyScreenGroundY = ((energy_target >> 8) - 1) * 30 + 40;
                     m_EnergyScreenGroundX = ((energy_target & 0xff) - 1) * 30 + 0;
                     m_EnergyScreenY = 40;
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
                  // Position advances by the old velocity before the velocity gains acceleration *
                  // delta; the clamps stop it exactly on the target so the equality test above can
                  // detect arrival.
                  m_EnergyScreenYCalc += m_EnergyVy;
                  m_EnergyScreenXCalc += m_EnergyVx;
                  m_EnergyVy = (int) (m_EnergyVy + m_EnergyGravityVy * delta);
                  m_EnergyVx = (int) (m_EnergyVx + m_EnergyGravityVx * delta);
                  m_EnergyScreenY = m_EnergyScreenYCalc >> 16;
                  m_EnergyScreenX = m_EnergyScreenXCalc >> 16;
                  if (m_EnergyGravityVx < 0) {
                     m_EnergyScreenX = m_EnergyScreenX < m_EnergyScreenGroundX ? m_EnergyScreenGroundX
                           : m_EnergyScreenX;
                  } else if (m_EnergyGravityVx > 0) {
                     m_EnergyScreenX = m_EnergyScreenX > m_EnergyScreenGroundX ? m_EnergyScreenGroundX
                           : m_EnergyScreenX;
                  }

                  if (m_EnergyGravityVy < 0) {
                     m_EnergyScreenY = m_EnergyScreenY < m_EnergyScreenGroundY ? m_EnergyScreenGroundY
                           : m_EnergyScreenY;
                  } else if (m_EnergyGravityVy > 0) {
                     m_EnergyScreenY = m_EnergyScreenY > m_EnergyScreenGroundY ? m_EnergyScreenGroundY
                           : m_EnergyScreenY;
                  }
               }
            }

            // Amulet strike: targets are queued once, then fired one per landing from the top HUD;
            // an empty queue resets the charge to 0 and ends the strike.
            if (poseidon) {
               bonus_cursor = false;
               animation = true;
               if (!poseidon_init) {
                  short lastGem = -1;

                  // Scanning each column upward, lastGem is the nearest cell of type 9 to 14
                  // below; each bonus or shard cell (2 to 7) queues that cell once, so destroying
                  // it lets the bonus drop.
                  for (int col = 0; col < 10; col++) {
                     lastGem = -1;
                     for (int row = 9; row > 0; row--) {
                        if (m_bField[row][col] >= 2 && m_bField[row][col] <= 7 && lastGem >= 0
                              && !lighing_elements.contains(new Short(lastGem))) {
                           lighing_elements.addElement(new Short(lastGem));
                        } else if (m_bField[row][col] >= 9 && m_bField[row][col] <= 14) {
                           lastGem = (short) ((row << 8) + col);
                        }

                        if (m_bField[row][col] == 9) {
                           garbage_elements.addElement(new Short((short) ((row << 8) + col)));
                        }
                     }
                  }

                  // Every garbage cell is gathered but only one, picked at random, is queued.
                  if (garbage_elements.size() > 0) {
                     int pick = SimpleCanvas.rnd(garbage_elements.size());
                     lighing_elements.addElement(garbage_elements.elementAt(pick));
                     garbage_elements.removeAllElements();
                  }

                  // Then 14 further distinct gem cells are drawn at random from the play area.
                  int added = 0;

                  while (added < 14) {
                     int col = SimpleCanvas.rnd(8) + 1;
                     int row = SimpleCanvas.rnd(8) + 1;
                     if (m_bField[row][col] >= 10 && m_bField[row][col] <= 14
                           && !lighing_elements.contains(new Short((short) ((row << 8) + col)))) {
                        added++;
                        lighing_elements.addElement(new Short((short) (col + (row << 8))));
                     }
                  }

                  if (lighing_elements.size() > 0) {
                     amuletClipHeightDelta = amuletClipHeight / lighing_elements.size();
                  }

                  poseidon_init = true;
               } else if (!energy_shot) {
                  if (lighing_elements.size() == 0) {
                     poseidonEnergy = 0;
                     poseidon_init = false;
                     poseidon = false;
                     m_ElementIndex = 0;
                  } else {
                     int pick = SimpleCanvas.rnd(lighing_elements.size());
                     energy_target = (Short) lighing_elements.elementAt(pick);
                     lighing_elements.removeElementAt(pick);
                     // Each shot starts at (120, 20) and accelerates toward the top-left of the
                     // target cell.
                     m_EnergyScreenY = 20;
                     m_EnergyScreenX = 120;
                     m_EnergyScreenYCalc = m_EnergyScreenY << 16;
                     m_EnergyScreenXCalc = m_EnergyScreenX << 16;
                     m_EnergyScreenGroundY = ((energy_target >> 8) - 1) * 30 + 40;
                     m_EnergyScreenGroundX = ((energy_target & 0xff) - 1) * 30 + 0;
                     m_EnergyGravityVy = (m_EnergyScreenGroundY - m_EnergyScreenY) * 65536 / 500;
                     m_EnergyGravityVx = (m_EnergyScreenGroundX - m_EnergyScreenX) * 65536 / 500;
                     energy_shot = true;
                     amuletClipHeight -= amuletClipHeightDelta;
                     amuletClipHeight = amuletClipHeight < 0 ? 0 : amuletClipHeight;
                  }

                  // sfx 1 plays on every pass of this branch, including the one that ends the
                  // strike.
                  SimpleCanvas.playSfx(1);
               } else if (m_EnergyScreenY == m_EnergyScreenGroundY && m_EnergyScreenX == m_EnergyScreenGroundX) {
                  m_EnergyVy = 0;
                  m_EnergyVx = 0;
                  energy_shot = false;
                  m_bMatchMap[energy_target >> 8][energy_target & 0xff] = true;
               } else {
                  m_EnergyScreenYCalc += m_EnergyVy;
                  m_EnergyScreenXCalc += m_EnergyVx;
                  m_EnergyVy = (int) (m_EnergyVy + m_EnergyGravityVy * delta);
                  m_EnergyVx = (int) (m_EnergyVx + m_EnergyGravityVx * delta);
                  m_EnergyScreenY = m_EnergyScreenYCalc >> 16;
                  m_EnergyScreenX = m_EnergyScreenXCalc >> 16;
                  if (m_EnergyGravityVx < 0) {
                     m_EnergyScreenX = m_EnergyScreenX < m_EnergyScreenGroundX ? m_EnergyScreenGroundX
                           : m_EnergyScreenX;
                  } else if (m_EnergyGravityVx > 0) {
                     m_EnergyScreenX = m_EnergyScreenX > m_EnergyScreenGroundX ? m_EnergyScreenGroundX
                           : m_EnergyScreenX;
                  }

                  if (m_EnergyGravityVy < 0) {
                     m_EnergyScreenY = m_EnergyScreenY < m_EnergyScreenGroundY ? m_EnergyScreenGroundY
                           : m_EnergyScreenY;
                  } else if (m_EnergyGravityVy > 0) {
                     m_EnergyScreenY = m_EnergyScreenY > m_EnergyScreenGroundY ? m_EnergyScreenGroundY
                           : m_EnergyScreenY;
                  }
               }
            }

            // Starts both elements moving toward each other's cell; the grid slots are swapped
            // only in phase 2, when the animations end.
            if (m_ElementMoved == 1) {
               m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]].move(m_MoveElement[2], m_MoveElement[3]);
               m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]].move(m_MoveElement[0], m_MoveElement[1]);
               m_ElementMoved = 2;
            }

            // Processes marks over the whole grid from the bottom row up and updates every
            // element.
            for (int row = 9; row > 0; row--) {
               for (int col = 0; col < 10; col++) {
                  if (m_bMatchMap[row][col]) {
                     // An element with m_survive absorbs one removal: the mark and the flag are
                     // cleared and the element stays.
                     if (m_bFieldElements[row][col].m_survive) {
                        m_bMatchMap[row][col] = false;
                        m_bFieldElements[row][col].m_survive = false;
                     } else if (m_bFieldElements[row][col].m_dead) {
                        switch (m_bField[row][col]) {
                           case 3:
                              gameBomb++;
                              if (!SimpleCanvas.showHint && !bomb_get_hint) {
                                 SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3),
                                       (short) 179, 10000, (byte) 0);
                                 bomb_get_hint = true;
                              }
                              break;
                           case 4:
                              gameHourglass++;
                              if (!SimpleCanvas.showHint && !hour_get_hint) {
                                 SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3),
                                       (short) 181, 10000, (byte) 0);
                                 hour_get_hint = true;
                              }
                              break;
                           case 5:
                              gameLives++;
                              break;
                           case 6:
                              gameLighting++;
                              if (!SimpleCanvas.showHint && !light_get_hint) {
                                 SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3),
                                       (short) 180, 10000, (byte) 0);
                                 light_get_hint = true;
                              }
                              break;
                           case 7:
                              gameSwap++;
                              if (!SimpleCanvas.showHint && !swap_get_hint) {
                                 SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3),
                                       (short) 178, 10000, (byte) 0);
                                 swap_get_hint = true;
                              }
                              break;
                           default:
                              break;
                        }

                        m_bField[row][col] = 1;
                        m_bFieldElements[row][col].m_type = 1;
                        m_bFieldElements[row][col].m_dead = false;
                        m_bMatchMap[row][col] = false;
                        if (m_bFieldElements[row][col].m_artefactPart > 0) {
                           m_FieldArtefactPartsCollect++;
                        }
                     } else {
                        // die() is called on every update while the cell stays marked and m_dead
                        // is not yet set.
                        m_bFieldElements[row][col].die();
                     }

                     if (SimpleCanvas.jesusMode) {
                        m_FieldArtefactPartsCollect = m_FieldArtefactParts;
                     }
                  }

                  if (m_bFieldElements[row][col].m_falldown) {
                     m_bFieldElements[row][col].m_falldown = false;
                     m_bField[row][col] = m_bFieldElements[row][col].m_type;
                  }

                  // update(delta) is evaluated before || so every element advances even after an
                  // earlier one reported animation.
                  animation = m_bFieldElements[row][col].update(delta) || animation;
               }
            }

            // Reshuffle step 2: once the drop has finished and no hint is open, a hint shows and a
            // new board falls in.
            if (!SimpleCanvas.showHint && !animation && refillstate == 2) {
               SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 102, 10000,
                     (byte) 0);
               refillElementsCreate();
               animation = true;
               refillstate = 0;
            }

            // The sheen stops during any animation or bonus targeting, which keeps draw on its
            // two-pass branch.
            if (light_line && (animation || bonus_cursor)) {
               light_line = false;
               light_line_delay = 0;
            }

            // Phase 2 to 3: the element objects trade grid slots, m_bField takes their types and a
            // match check is requested.
            if (!animation && m_ElementMoved == 2) {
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

            // The match check waits for a still board; a match sets animation so removals play
            // before anything else proceeds.
            if (!animation && m_matchmap_update) {
               animation = checkMatch(true);
            }

            if (m_ElementMoved == 3) {
               // No match from a normal swap: the coordinates are exchanged and phase 1 replays
               // the swap in reverse, with the cursor returning to the first cell. The second time
               // through, m_backMove leads to the reset below.
               if (!animation && !m_backMove && !swap) {
                  // no match: swap the two elements back
                  m_GameFieldSelectionX = m_MoveElement[0];
                  m_GameFieldSelectionY = m_MoveElement[1];
                  initMoveCursor = false;
                  MoveCursor = false;
                  m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 30 - 15 << 16;
                  m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 30 + 25 << 16;
                  MoveCursor = true;
                  m_ElementMoved = 1;
                  byte firstX = m_MoveElement[0];
                  m_MoveElement[0] = m_MoveElement[2];
                  m_MoveElement[2] = firstX;
                  byte firstY = m_MoveElement[1];
                  m_MoveElement[1] = m_MoveElement[3];
                  m_MoveElement[3] = firstY;
                  m_backMove = true;
               } else {
                  // Swap finished: picks are cleared and a swap bonus, if used, is spent.
                  m_ElementMoved = 0;
                  m_ElementIndex = 0;
                  m_MoveElement[3] = 0;
                  m_MoveElement[2] = 0;
                  m_MoveElement[1] = 0;
                  m_MoveElement[0] = 0;
                  m_backMove = false;
                  if (swap) {
                     gameSwap--;
                  }

                  swap = false;
               }
            }

            // Bottom collection: on a still board, a bonus, shard or garbage element standing in a
            // column's bottom cell is marked for removal, with sfx 4 when a shard is among them
            // and sfx 3 otherwise.
            if (!animation && !m_backMove) {
               int artefactLanded = 0;
               int bonusLanded = 0;

               for (int col = 1; col < 9; col++) {
                  if (m_FeildBottoms[col] != -1) {
                     byte type = m_bField[m_FeildBottoms[col]][col];
                     if (type >= 2 && type <= 7 || type == 9) {
                        m_bMatchMap[m_FeildBottoms[col]][col] = true;
                        if (type == 2) {
                           artefactLanded = 1;
                           bonusLanded = 1;
                        } else {
                           bonusLanded = 1;
                        }
                     }
                  }
               }

               if (artefactLanded != 0) {
                  SimpleCanvas.playSfx(4);
               } else if (bonusLanded != 0) {
                  SimpleCanvas.playSfx(3);
               }
            }

            // Falling runs only on a still board; anything that moved requests another match
            // check, which produces cascades.
            if (!animation) {
               m_matchmap_update = checkFallItems();
            }

            // The level is complete when the board is still and every shard is collected.
            // Remaining time pays 150 points per started 30 s: 75,000 ms steps to 45,000, 15,000
            // and then 0, paying 450.
            if (!animation && !m_matchmap_update && m_FieldArtefactPartsCollect == m_FieldArtefactParts) {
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
                  Thread.sleep(1000L);
               } catch (Exception e) {
               }

               m_CurrentState = 5;
               selectedContinue = 0;
               // The artefact is centred using byte 0 for width and height: a width of 100 gives
               // left (240 - 100) >> 1 = 70.
               byte artefactWidth = artefactData[m_FieldArtefactId][0];
               byte artefactHeight = artefactData[m_FieldArtefactId][0];
               byte pieces = artefactData[m_FieldArtefactId][2];
               int left = 240 - artefactWidth >> 1;
               int top = SimpleCanvas.AppHeight - artefactHeight >> 1;
               buildDelay = 0;
               short layout = (short) (pieces - 3);

               for (int i = 0; i < pieces; i++) {
                  // 983040 is 15 << 16, so each start position moves 15 pixels up and left.
                  m_BuildArtefact[i][0] = m_BuildPos[layout][i * 2] - 983040;
                  m_BuildArtefact[i][1] = m_BuildPos[layout][i * 2 + 1] - 983040;
                  m_BuildArtefact[i][2] = artefactData[m_FieldArtefactId][i * 2 + 3] + left;
                  m_BuildArtefact[i][3] = artefactData[m_FieldArtefactId][i * 2 + 4] + top;
                  m_BuildArtefact[i][4] = 0;
                  m_BuildArtefact[i][5] = 0;
                  m_BuildArtefact[i][6] = 0;
                  m_BuildArtefact[i][7] = 0;
               }

               return;
            }

            // No available move on a still board starts the reshuffle.
            if (!animation && available_moves.size() == 0) {
               refillstate = 1;
            }

            // The clock runs only after the first move or bonus; crossing 60 s left shows the
            // warning once per level.
            if (start_timer) {
               currentTime = currentTime - delta < 0L ? 0 : (int) (currentTime - delta);
               if (currentTime <= 60000 && !timeup) {
                  SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 36, 10000,
                        (byte) 0);
                  timeup = true;
               }
            }

            // Out of time: with lives to spare, a hint shows and, once it closes, a life is taken
            // and the level restarts; on the last life the game ends and the field is released.
            if (currentTime == 0) {
               if (gameLives > 1) {
                  if (!showLost) {
                     try {
                        Thread.sleep(1000L);
                     } catch (Exception e) {
                     }

                     SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 39, 10000,
                           (byte) 0);
                     showLost = true;
                  } else if (showLost && !SimpleCanvas.showHint) {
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

                     SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 44, 10000,
                           (byte) 0);
                     showLost = true;
                  } else if (showLost && !SimpleCanvas.showHint) {
                     SimpleCanvas.currentState = 0;
                     game_over = true;
                     releaseGameField();
                     showLost = false;
                  }
               }
            }

            // One-time tutorial hints tied to fixed locations in the first cycle, each shown only
            // while no hint is open and nothing moves.
            if (!SimpleCanvas.showHint && !animation && !bomb_hint && SimpleCanvas.g_location == 2
                  && SimpleCanvas.g_cycle == 0) {
               SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 177, 10000,
                     (byte) 0);
               bomb_hint = true;
            }

            if (!SimpleCanvas.showHint && !animation && !swap_hint && SimpleCanvas.g_location == 11
                  && SimpleCanvas.g_cycle == 0) {
               SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 176, 10000,
                     (byte) 0);
               swap_hint = true;
            }

            if (!SimpleCanvas.showHint && !animation && !hour_hint && SimpleCanvas.g_location == 4
                  && SimpleCanvas.g_cycle == 0) {
               SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 175, 10000,
                     (byte) 0);
               hour_hint = true;
            }

            if (!SimpleCanvas.showHint && !animation && !light_hint && SimpleCanvas.g_location == 9
                  && SimpleCanvas.g_cycle == 0) {
               SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 174, 10000,
                     (byte) 0);
               light_hint = true;
            }

            if (!SimpleCanvas.showHint && !animation && !life_hint && SimpleCanvas.g_location == 6
                  && SimpleCanvas.g_cycle == 0) {
               SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 173, 10000,
                     (byte) 0);
               life_hint = true;
            }

            if (!SimpleCanvas.showHint && !animation && !lock_hint && SimpleCanvas.g_location == 4
                  && SimpleCanvas.g_cycle == 0) {
               SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 133, 10000,
                     (byte) 0);
               lock_hint = true;
            }

            if (!SimpleCanvas.showHint && !animation && !freeze_hint && SimpleCanvas.g_location == 5
                  && SimpleCanvas.g_cycle == 0) {
               SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 135, 10000,
                     (byte) 0);
               freeze_hint = true;
            }

            if (!SimpleCanvas.showHint && !animation && !lock2x_hint && SimpleCanvas.g_location == 12
                  && SimpleCanvas.g_cycle == 0) {
               SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 134, 10000,
                     (byte) 0);
               lock2x_hint = true;
            }

            if (!SimpleCanvas.showHint && !animation && !freeze2x_hint && SimpleCanvas.g_location == 27
                  && SimpleCanvas.g_cycle == 0) {
               SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 136, 10000,
                     (byte) 0);
               freeze2x_hint = true;
            }

            if (!SimpleCanvas.showHint && !animation && !match3success_hint && SimpleCanvas.g_location == 0
                  && SimpleCanvas.g_cycle == 0 && gamePoints > 0) {
               SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 129, 10000,
                     (byte) 0);
               match3success_hint = true;
            }

            if (!SimpleCanvas.showHint && !animation && !match3_hint && SimpleCanvas.g_location == 0
                  && SimpleCanvas.g_cycle == 0) {
               SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 128, 10000,
                     (byte) 0);
               match3_hint = true;
            }

            // The remaining time is stored every frame so a saved game can resume it.
            SimpleCanvas.g_levelTime = currentTime;
            if (SimpleCanvas.lastm_id != 131072) {
               SimpleCanvas.playMusic(131072);
            }
         }

         // Level complete: stock and score move to SimpleCanvas, and the amulet charge is not
         // carried into the next level.
         if (m_CurrentState == 5) {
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
            buildDelay = (int) (buildDelay + delta);
            byte pieces = artefactData[m_FieldArtefactId][2];

            // Until buildDelay exceeds buildDelayMax (1000 ms) the rates stay 0 and pieces keep
            // their start positions; afterwards each piece's step is derived from its target and
            // the clamps stop it on the target in 16.16.
            for (int i = 0; i < pieces; i++) {
               if (buildDelay > buildDelayMax) {
                  m_BuildArtefact[i][6] = m_BuildArtefact[i][2] << 16;
                  m_BuildArtefact[i][7] = m_BuildArtefact[i][3] << 16;
               }

               m_BuildArtefact[i][0] += m_BuildArtefact[i][4];
               m_BuildArtefact[i][1] += m_BuildArtefact[i][5];
               m_BuildArtefact[i][4] = (int) delta * m_BuildArtefact[i][6];
               m_BuildArtefact[i][5] = (int) delta * m_BuildArtefact[i][7];
               if (m_BuildArtefact[i][6] < 0) {
                  m_BuildArtefact[i][0] = m_BuildArtefact[i][0] < m_BuildArtefact[i][2] << 16
                        ? m_BuildArtefact[i][2] << 16 : m_BuildArtefact[i][0];
               } else if (m_BuildArtefact[i][6] > 0) {
                  m_BuildArtefact[i][0] = m_BuildArtefact[i][0] > m_BuildArtefact[i][2] << 16
                        ? m_BuildArtefact[i][2] << 16 : m_BuildArtefact[i][0];
               }

               if (m_BuildArtefact[i][7] < 0) {
                  m_BuildArtefact[i][1] = m_BuildArtefact[i][1] < m_BuildArtefact[i][3] << 16
                        ? m_BuildArtefact[i][3] << 16 : m_BuildArtefact[i][1];
               } else if (m_BuildArtefact[i][7] > 0) {
                  m_BuildArtefact[i][1] = m_BuildArtefact[i][1] > m_BuildArtefact[i][3] << 16
                        ? m_BuildArtefact[i][3] << 16 : m_BuildArtefact[i][1];
               }
            }

            if (SimpleCanvas.lastm_id != 131072) {
               SimpleCanvas.playMusic(131072);
            }

            // When the next entry is a -2 marker, the stats screen follows at once without waiting
            // for input.
            if (levelData[SimpleCanvas.g_location + 1][0] == -2) {
               gotoStatsScreen();
            }

            // Input sets the countdown to 4, so the stats screen follows four updates later.
            if (selectedContinue > 0) {
               selectedContinue--;
               if (selectedContinue <= 0) {
                  gotoStatsScreen();
               }
            }
         }
      }
   }

   /**
    * Toggles bomb mode when nothing moves and a bomb is held, turning lighting and swap off;
    * returns the new mode. update spends the bomb once a cell is picked.
    */
   boolean useBomb() {
      boolean active;
      if (!animation && gameBomb >= 1) {
         swap = false;
         lighting = false;
         bomb = !bomb;
         active = bomb;
      } else {
         active = false;
      }

      return active;
   }

   /**
    * Adds half the level time when nothing moves and an hourglass is held: a 120 s level adds 120
    * * 500 = 60,000 ms to both currentTime and totalTime, and clears timeup so the warning can
    * return. Always returns false, so the keyboard handler leaves the cursor on the bonus bar.
    */
   boolean useHourglass() {
      if (!animation && gameHourglass >= 1) {
         lighting = false;
         bomb = false;
         swap = false;
         currentTime += levelTime[SimpleCanvas.g_location] * 500;
         totalTime += levelTime[SimpleCanvas.g_location] * 500;
         gameHourglass--;
         SimpleCanvas.playSfx(2);
         hourglass = true;
         timeup = false;
      }

      return false;
   }

   /**
    * Toggles lighting when nothing moves and a charge is held, turning bomb and swap off; the
    * charge is spent when the strike's queue runs empty.
    */
   boolean useLighting() {
      boolean active;
      if (!animation && gameLighting >= 1) {
         swap = false;
         bomb = false;
         lighting = !lighting;
         active = lighting;
      } else {
         active = false;
      }

      return active;
   }

   /**
    * Starts the amulet strike when the charge is full, nothing moves and isActive() allows it; the
    * charge drops to 0 at once and amulet_sound is re-armed.
    */
   boolean usePoseidon() {
      boolean active;
      if (!animation && poseidonEnergy >= 65536 && isActive()) {
         poseidon = true;
         amulet_sound = false;
         poseidonEnergy = 0;
         active = poseidon;
      } else {
         active = false;
      }

      return active;
   }

   /**
    * Toggles swap mode when nothing moves and a swap is held, turning lighting and bomb off; the
    * swap is spent when the exchange completes.
    */
   boolean useSwap() {
      boolean active;
      if (!animation && gameSwap >= 1) {
         lighting = false;
         bomb = false;
         swap = !swap;
         active = swap;
      } else {
         active = false;
      }

      return active;
   }
}
