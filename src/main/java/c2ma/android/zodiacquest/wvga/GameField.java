package c2ma.android.zodiacquest.wvga;

import c2ma.android.AndroidTools;

import errorreport.ErrorReporter;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Player score (gamePoints) and the last_level_* results are static, so they outlive an instance
 * and are shared by every GameField. Everything else is per instance, and releaseGameField frees
 * most of it.
 */
public class GameField
{
  /**
   * Loading progress marker: createGameField overwrites it before each loading step and appends
   * the exception text on failure, so after an error it names the last step reached.
   */
  static String error = "";
  /**
   * Level-complete artefact picture, loaded lazily by draw in state 5 and set to null by
   * createGameField, initGameField and releaseGameField, so that the next level loads its own
   * picture.
   */
  Image Artefact_Level_Complete;
  Image Star;
  /**
   * Running x position while draw lays out the timer digits left to right; reset each frame from
   * m_BonusOffset[12][0] and advanced by one glyph width per digit.
   */
  short time_offset;

  /**
   * Only sets constants and defaults; images, level tables and board elements stay empty until
   * createGameField runs, so play state 4 must not be drawn or updated before that.
   */
  public GameField()
  {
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
    // HUD anchor points for a 360x640 layout, scaled once by draw. Entries 0, 1, 3, 4 and 5 place
    // the lighting, hourglass, bomb, swap and lives icons, and 7 to 11 their counters. Entry 2
    // gives the amulet flight target, 6 the artefact meter and 12 the timer. keyboardEvent also
    // moves the cursor to entry m_BonusSelected (0 to 4) while the bonus bar has focus.
    m_BonusOffset = (new short[][] { {
        100, 574
    }, {
        30, 570
    }, {
        180, 70
    }, {
        330, 570
    }, {
        260, 574
    }, {
        85, 51
    }, {
        180, 576
    }, {
        120, 584
    }, {
        55, 570
    }, {
        290, 570
    }, {
        225, 584
    }, {
        77, 51
    }, {
        242, 51
    }
    });
    // Anchor flags per m_BonusOffset entry, read only by the one-time scaling in draw: 36 has the
    // Graphics.BOTTOM bit and 20 the Graphics.TOP bit, and that bit chooses how the y value is
    // scaled.
    m_BonusOffsetAnchor = (new int[] { 0x24, 36, 20, 36, 36, 20, 36, 36, 36, 36, 36,
                                       20, 20
    });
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
    // The field arrays are 10x10. Rows and columns 0 and 9 are a border that initGameField sets to
    // ELEMENT_INVISIBLE, and indices 1 to 8 are the play area, so the neighbour checks in
    // checkMatch can read one cell past any playable cell without a bounds test.
    FIELD_VERTICAL_ELEMENTS = 10;
    FIELD_HORIZONTAL_ELEMENTS = 10;
    GAME_FIELD_OFFSET_X = 0;
    // Top-left corner of the board in pixels; the cell at column c and row r is drawn at ((c - 1)
    // * 60, 160 + (r - 1) * 60).
    GAME_FIELD_OFFSET_Y = 160;
    // Number of selection animation frames; update steps m_SelectAnimation through 0 to 35 at one
    // frame per 40 ms.
    GAME_FIELD_ELEMENT_FRAMES = 36;
    GAME_FIELD_ANIMATION_TIME = 5;
    // Cell codes in m_bField: 0 (ELEMENT_WARP) gets no tile and ends a column in initGameField, 1
    // is empty, 2 an artefact shard, 3 to 7 the bomb, time, life, lighting and swap pickups, 8
    // wall, 9 garbage, and 10 to 14 the five matchable chips. Many tests rely on this order, for
    // example type >= ELEMENT_TYPE1 for chips and 2 to 7 for collectable items.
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
    // m_FieldArtefactId indexes artefactData, m_FieldArtefactIdOffset picks the row in the shard
    // sheet, m_FieldArtefactParts counts the shards on the board and m_FieldArtefactPartsCollect
    // the ones collected; the level is won when the last two are equal.
    m_FieldArtefactId = 0;
    m_FieldArtefactIdOffset = 0;
    m_FieldArtefactParts = 0;
    m_FieldArtefactPartsCollect = 0;
    // Height of the artefact meter in 16.16 fixed-point pixels, grown by update toward its target.
    m_FieldArtefactPartsView = 0;
    // m_bField holds the cell codes that matching reads, while m_bFieldElements holds the drawn
    // objects. A falling piece moves in m_bFieldElements first, and its code reaches m_bField only
    // when the element reports m_falldown in update.
    m_bField = new byte[10][10];
    // Per column, the row in which a landing bonus, shard or garbage piece is collected; -1 marks
    // a column without one, and update skips it.
    m_FeildBottoms = new byte[10];
    m_bFieldElements = new GameFieldElement[10][10];
    // m_bMatchMap marks cells to remove. m_bMatchPosMap gives each matched cell its group index in
    // matchCalcPos, or -1.
    m_bMatchMap = new boolean[10][10];
    m_bMatchPosMap = new byte[10][10];
    // Garbage limit per level: initGameField sets maxTrash to 3 + 2 * (g_cycle - 1), capped at 12,
    // and to 0 in cycle 0. Example: cycle 3 gives 3 + 4 = 7.
    maxTrashOnField = 3;
    addTrash = 2;
    absoluteMaxTrashOnField = 12;
    m_matchmap_update = false;
    // The selected pair as x1, y1, x2, y2; m_ElementIndex is the number of entries filled so far
    // (0, 2 or 4).
    m_MoveElement = new byte[4];
    // Swap progress: 1 start the swap animation, 2 animating, 3 swapped and waiting for the match
    // result, 0 idle.
    m_ElementMoved = 0;
    m_backMove = false;
    m_ElementIndex = 0;
    animation = false;
    game_over = false;
    light_line = false;
    // Per-row x position of the light sweep in 16.16 fixed point, used for rows 1 to 8.
    light_line_coord = new int[10];
    // Added to each light_line_coord entry once per elapsed millisecond of the frame, so with 16
    // fraction bits the sweep moves 41943 / 65536, about 0.64 px, per ms.
    light_line_speed = 41943;
    light_line_delay = 0;
    // Refill sequence used when no moves remain: DROP_REFILL drops the whole board out,
    // CREATE_REFILL deals new chips once nothing animates, and NO_REFILL is idle.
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
    // Hint trail of 20 points stored as x, y pairs; index 0 is the head.
    m_SelectionCoordinates = new short[40];
    // Hint rectangle as left, top, right and bottom in pixels, spanning both cells of the
    // suggested move.
    m_SelectionRect = new short[4];
    m_SelectionLen = 0;
    // Image slots: 1 bonus strip, 2 shard sheet, 3 lighting bolt, 4 cell backgrounds, 5 light
    // sweep, 6 top HUD, 7 bottom HUD, 9 HUD bonus icons, 10 amulet bullet, 11 chip death frames.
    m_GameFieldElemens = new Image[13];
    // Chip images. createGameField replaces the array with twelve images, and draw picks one by
    // the position of a chip code in ELEMENTS.
    m_GameFieldElemens2 = new Image[5];
    // Per artefact part: [0] and [1] are the current 16.16 position, [2] and [3] the target pixel,
    // [4] and [5] the last step, and [6] and [7] the velocity. Five rows cover the largest part
    // count.
    m_BuildArtefact = new int[5][8];
    buildRadius = 80;
    buildDelay = 0;
    buildDelayMax = 1000;
    // Start positions of the artefact parts in 16.16, one row per part count: row 0 holds 3 pairs,
    // row 1 holds 4 and row 2 holds 5, chosen by partCount - 3 in update.
    m_BuildPos = (new int[][] { new int[] {
        20971520, 26214400, 13107200, 30754880, 13107200, 21673920
    }, new int[] {
        12021360, 22507120, 19435920, 22507120, 19435920, 29921680, 12021360, 29921680
    },
        new int[] {
        20971520, 26214400, 17348800, 31440640, 11487040, 29296080, 11487040, 23132720, 17348800, 21235360
    }
    });
    // Maps a chip code to its image: the position of the code here is the index into
    // m_GameFieldElemens2.
    ELEMENTS = (new byte[] {
        ELEMENT_TYPE1, ELEMENT_TYPE2, ELEMENT_TYPE3, ELEMENT_TYPE4, ELEMENT_TYPE5
    });
    ELEMENT_ANIMATION_SIZE = 12;
    // Column order of the bonus strip image. getElementIndexFromArray turns a lock or freeze state
    // or a pickup code into its column; for example ELEMENT_BOMB gives 5.
    BONUSES = (new byte[] {
        ELEMENT_STATE_LOCK, ELEMENT_STATE_LOCK2, ELEMENT_STATE_FREEZE, ELEMENT_STATE_FREEZE2, ELEMENT_LIGHT, ELEMENT_BOMB, ELEMENT_SWAP,
        ELEMENT_TIME, ELEMENT_LIFE, ELEMENT_GARBAGE, ELEMENT_WALL
    });
    // Milliseconds between the starts of consecutive falls in one column, used by checkFallItems
    // to stagger pieces.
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
    // Amulet charge in 16.16 fixed point: 0x10000 is full, which usePoseidon requires and
    // checkMatch caps at.
    poseidonEnergy = 0x10000;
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
    // Cursor target in 16.16: x * 60 - 30 and y * 60 + 130 are the pixel centre of cell (x, y).
    // Example: cell (5, 5) centres at (270, 430).
    m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
    m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 60 + 130 << 16;
    m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;
    m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;
    initMoveCursor = false;
    MoveCursor = false;
    calculatedMatches = new boolean[10][10];
  }

  // move ids pack x1 << 24 | y1 << 16 | x2 << 8 | y2
  void addAvailableMove(byte type, byte fromX, byte fromY, byte x, byte y)
  {
    // Records each swap that would bring a same-type chip into (x, y), a cell next to a pair of
    // that type found by checkMatch. (fromX, fromY) is the pair cell beside (x, y), and the
    // neighbour on that side is skipped because it belongs to the pair. Nothing is added if (x, y)
    // is a hole, empty, border, locked, frozen, garbage or wall cell.
    if(m_bField[y][x] < 2 || m_bFieldElements[y][x].m_state > 0 || m_bField[y][x] == ELEMENT_GARBAGE || m_bField[y][x] == ELEMENT_WALL)
    {
      return;
    }
    // Each move is stored with the left or upper cell first. contains() compares Integer values,
    // so a swap found from two different pairs is stored once. Example: a chip at (3, 4) that can
    // move right into (4, 4) is stored as 3 << 24 | 4 << 16 | 4 << 8 | 4.
    if(x > 0 && x - 1 != fromX && m_bField[y][x - 1] == type && m_bFieldElements[y][x - 1].m_state == 0 && m_bField[y][x - 1] != ELEMENT_GARBAGE && m_bField[y][x - 1] != ELEMENT_WALL && !available_moves.contains(new Integer((byte)(x - 1) << 24 | y << 16 | x << 8 | y)))
    {
      available_moves.addElement(new Integer((byte)(x - 1) << 24 | y << 16 | x << 8 | y));
    }
    if(x < 8 && x + 1 != fromX && m_bField[y][x + 1] == type && m_bFieldElements[y][x + 1].m_state == 0 && m_bField[y][x + 1] != ELEMENT_GARBAGE && m_bField[y][x + 1] != ELEMENT_WALL && !available_moves.contains(new Integer(x << 24 | y << 16 | (byte)(x + 1) << 8 | y)))
    {
      available_moves.addElement(new Integer(x << 24 | y << 16 | (byte)(x + 1) << 8 | y));
    }
    if(y > 0 && y - 1 != fromY && m_bField[y - 1][x] == type && m_bFieldElements[y - 1][x].m_state == 0 && m_bField[y - 1][x] != ELEMENT_GARBAGE && m_bField[y - 1][x] != ELEMENT_WALL && !available_moves.contains(new Integer(x << 24 | (byte)(y - 1) << 16 | x << 8 | y)))
    {
      available_moves.addElement(new Integer(x << 24 | (byte)(y - 1) << 16 | x << 8 | y));
    }
    if(y < 8 && y + 1 != fromY && m_bField[y + 1][x] == type && m_bFieldElements[y + 1][x].m_state == 0 && m_bField[y + 1][x] != ELEMENT_GARBAGE && m_bField[y + 1][x] != ELEMENT_WALL && !available_moves.contains(new Integer(x << 24 | y << 16 | x << 8 | (byte)(y + 1))))
    {
      available_moves.addElement(new Integer(x << 24 | y << 16 | x << 8 | (byte)(y + 1)));
    }
  }

  /**
   * Groups matched cells into connected areas of one chip type, and flags each unlocked cell of an
   * area larger than three to fly to the amulet (gotoPoseidon). Example: a line of four matched
   * chips forms one group of 4, so all four fly; a lone line of three does not.
   */
  void calcMatch()
  {
    // Group sizes, indexed by the group number stored in m_bMatchPosMap; rebuilt on each call and
    // dropped at the end.
    matchCalcPos = new Vector();
    for(int i = 0; i < 10; i++)
    {
      for(int j = 0; j < 10; j++)
      {
        m_bMatchPosMap[i][j] = -1;
      }

    }

    for(int row = 0; row < 10; row++)
    {
      for(int col = 0; col < 10; col++)
      {
        // Visited marks are cleared before every start cell, so a new search can enter cells an
        // earlier search touched; cells already in a group keep that group and are not counted
        // again.
        for(int i = 0; i < 10; i++)
        {
          for(int j = 0; j < 10; j++)
          {
            calculatedMatches[i][j] = false;
          }

        }

        calcMatch(row, col, -1, -1, -1, m_bFieldElements[row][col].m_type);
      }

    }

    for(int row = 0; row < 10; row++)
    {
      for(int col = 0; col < 10; col++)
      {
        // A board of 64 cells gives at most 64 groups, so the byte group index in m_bMatchPosMap
        // always fits.
        if(m_bMatchPosMap[row][col] >= 0 && ((Integer)matchCalcPos.elementAt(m_bMatchPosMap[row][col])).intValue() > 3 && m_bFieldElements[row][col].m_state == 0)
        {
          m_bFieldElements[row][col].gotoPoseidon = true;
        }
      }

    }

    matchCalcPos = null;
  }

  // flood fill over matched cells of one type, counting the size of each group
  void calcMatch(int row, int col, int fromRow, int fromCol, int group, int type)
  {
    // Stops at a cell of another type, a cell not marked in m_bMatchMap, or a cell already visited
    // in this search.
    if(type != m_bFieldElements[row][col].m_type || !m_bMatchMap[row][col] || calculatedMatches[row][col])
    {
      return;
    }
    calculatedMatches[row][col] = true;
    // A cell gets a group only the first time it is reached. A fresh search (group < 0) opens a
    // new counter at 0, and each newly grouped cell adds one to its group's counter; reaching an
    // already grouped cell adopts that group instead.
    if(m_bMatchPosMap[row][col] < 0)
    {
      if(group < 0)
      {
        matchCalcPos.addElement(new Integer(0));
        group = matchCalcPos.size() - 1;
      }
      m_bMatchPosMap[row][col] = (byte)group;
      matchCalcPos.setElementAt(new Integer(((Integer)matchCalcPos.elementAt(group)).intValue() + 1), group);
    } else
    {
      group = m_bMatchPosMap[row][col];
    }
    if(group < 0)
    {
      return;
    }
    // The four recursive calls visit up, left, down and right; the bounds tests keep row and
    // column within 0 to 9.
    if(row - 1 < m_bMatchPosMap.length && col < m_bMatchPosMap[row].length && row - 1 >= 0 && col >= 0)
    {
      calcMatch(row - 1, col, row, col, group, type);
    }
    if(row < m_bMatchPosMap.length && col - 1 < m_bMatchPosMap[row].length && row >= 0 && col - 1 >= 0)
    {
      calcMatch(row, col - 1, row, col, group, type);
    }
    if(row + 1 < m_bMatchPosMap.length && col < m_bMatchPosMap[row].length && row + 1 >= 0 && col >= 0)
    {
      calcMatch(row + 1, col, row, col, group, type);
    }
    if(row < m_bMatchPosMap.length && col + 1 < m_bMatchPosMap[row].length && row >= 0 && col + 1 >= 0)
    {
      calcMatch(row, col + 1, row, col, group, type);
    }
  }

  /**
   * Lets pieces drop into empty cells and refills each column from above by moving
   * GameFieldElement objects and starting their fall animation. Returns true if anything moved;
   * update stores that in m_matchmap_update, so the new layout is checked for matches.
   */
  boolean checkFallItems()
  {
    boolean moved = false;
    for(int col = 1; col < MAX_HORIZONTAL_ELEMENTS + 1; col++)
    {
      // Empty rows of this column, in the order found while scanning bottom-up; rows vacated by
      // falling pieces are appended as well. Each of rows 1 to 8 enters at most once, so eight
      // slots are enough.
      byte emptyRows[] = new byte[8];
      byte emptyCount = 0;
      // filled counts the emptyRows entries already taken by a falling piece, so emptyCount -
      // filled is the number of gaps still open below the current row.
      byte filled = 0;
      short delay = 0;
      for(int row = MAX_VERTICAL_ELEMENTS + 1; row > 0; row--)
      {
        if(m_bField[row][col] == ELEMENT_EMPTY)
        {
          emptyRows[emptyCount] = (byte)row;
          emptyCount++;
        }
        if(m_bField[row][col] > 1 && emptyCount - filled > 0)
        {
          // A frozen piece (state at least ELEMENT_STATE_FREEZE) does not fall and holds up
          // everything above it: the gaps below it get fresh empty elements and the counts
          // restart, so pieces above it fill only gaps above it.
          if(m_bFieldElements[row][col].m_state >= ELEMENT_STATE_FREEZE)
          {
            for(byte n = filled; n < emptyCount; n++)
            {
              m_bFieldElements[emptyRows[n]][col] = null;
              m_bFieldElements[emptyRows[n]][col] = new GameFieldElement();
              m_bField[emptyRows[n]][col] = ELEMENT_EMPTY;
              m_bFieldElements[emptyRows[n]][col].setElement(m_bField[emptyRows[n]][col], col, emptyRows[n], (byte)0);
            }

            emptyCount = 0;
            filled = 0;
          } else
          {
            // The lowest open gap takes the piece: the element reference is copied to the gap row,
            // its fall covers the row difference, and its old row becomes a gap for pieces further
            // up. m_bField is not changed here; update copies the code once the element sets
            // m_falldown.
            byte targetRow = emptyRows[filled];
            int fieldX = m_bFieldElements[row][col].m_fieldX;
            m_bFieldElements[targetRow][fieldX] = null;
            m_bFieldElements[targetRow][fieldX] = m_bFieldElements[row][col];
            m_bFieldElements[targetRow][fieldX].fall(emptyRows[filled] - m_bFieldElements[row][col].m_fieldY);
            m_bFieldElements[targetRow][fieldX].m_fallingDelay = delay;
            emptyRows[emptyCount] = (byte)row;
            emptyCount++;
            moved = true;
            // Each further piece in the column starts 20 ms later than the previous one.
            delay += GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;
            filled++;
          }
        }
      }

      // Gaps left at the top get new random chips, or garbage while the level's limit allows it
      // and rnd(50) returns 0. Each new element is placed at targetRow - missing and told to fall
      // missing rows. Example: two gaps left after two pieces fell gives a delay of 40 + 40 = 80
      // ms for the first new piece and 60 ms for the next.
      if(emptyCount - filled > 0)
      {
        int missing = emptyCount - filled;
        delay += missing * GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;
        int created = 0;
        for(byte n = filled; n < emptyCount; n++)
        {
          byte targetRow = emptyRows[n];
          m_bFieldElements[targetRow][col] = null;
          m_bFieldElements[targetRow][col] = new GameFieldElement();
          if(maxTrash > trashOnField && SimpleCanvas.rnd(50) == 0)
          {
            m_bFieldElements[targetRow][col].setElement(ELEMENT_GARBAGE, col, targetRow - missing, (byte)0);
            trashOnField++;
          } else
          {
            m_bFieldElements[targetRow][col].setElement((byte)(SimpleCanvas.rnd(5) + ELEMENT_TYPE1), col, targetRow - missing, (byte)0);
          }
          m_bFieldElements[targetRow][col].fall(missing);
          m_bFieldElements[targetRow][col].m_fallingDelay = delay;
          delay -= GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;
          created++;
        }

        moved = true;
      }
    }

    return moved;
  }

  /**
   * Rebuilds m_bMatchMap, available_moves and, when scoring, the score popups in one pass over the
   * inner 8x8 cells, and returns whether any line of three or more exists. With scoring it also
   * adds points and amulet charge and plays a sound; without scoring, as removeMatch calls it, it
   * clears the popups.
   */
  boolean checkMatch(boolean scoring)
  {
    currentAvailableMove = 0;
    available_moves.removeAllElements();
    for(int i = 1; i < MAX_VERTICAL_ELEMENTS + 1; i++)
    {
      for(int j = 1; j < MAX_HORIZONTAL_ELEMENTS + 1; j++)
      {
        m_bMatchMap[i][j] = false;
      }

    }

    // columnRuns counts, per column, how many consecutive cells were the middle of a vertical
    // triple; a line of length L has L - 2 middles. matchCounts[L] counts the lines of length L
    // closed in this pass.
    byte columnRuns[] = new byte[8];
    byte matchCounts[] = new byte[9];
    boolean matched = false;
    byte lastRun = 0;
    for(int row = 1; row < MAX_VERTICAL_ELEMENTS + 1; row++)
    {
      int rowRun = 0;
      for(int col = 1; col < MAX_HORIZONTAL_ELEMENTS + 1; col++)
      {
        byte type = m_bField[row][col];
        if(type < ELEMENT_TYPE1)
        {
          continue;
        }
        // A cell with the same chip above and below is the middle of a vertical triple, so all
        // three cells are marked.
        if(m_bField[row - 1][col] == type && m_bField[row + 1][col] == type)
        {
          m_bMatchMap[row][col] = true;
          m_bMatchMap[row - 1][col] = true;
          m_bMatchMap[row + 1][col] = true;
          columnRuns[col - 1]++;
          lastRun = columnRuns[col - 1];
          matched = true;
        } else
        {
          // Not a vertical middle, so look for possible moves instead: a pair with the cell above
          // lets a chip move into the cell below, and a pair with the cell below lets one move
          // into the cell above.
          if(row < 8 && m_bField[row - 1][col] == type)
          {
            addAvailableMove(type, (byte)col, (byte)row, (byte)col, (byte)(row + 1));
          }
          if(row > 0 && m_bField[row + 1][col] == type)
          {
            addAvailableMove(type, (byte)col, (byte)row, (byte)col, (byte)(row - 1));
          }
          // Gap pattern: equal chips above and below an unlocked cell, so a same-type chip to its
          // left or right can swap into it and complete a line.
          if(row > 0 && row < 8 && m_bField[row - 1][col] == m_bField[row + 1][col] && m_bField[row + 1][col] >= ELEMENT_TYPE1 && m_bFieldElements[row][col].m_state == 0)
          {
            byte pairType = m_bField[row + 1][col];
            if(col > 0 && m_bField[row][col - 1] == pairType && m_bFieldElements[row][col - 1].m_state == 0 && !available_moves.contains(new Integer((byte)(col - 1) << 24 | row << 16 | col << 8 | row)))
            {
              available_moves.addElement(new Integer((byte)(col - 1) << 24 | row << 16 | col << 8 | row));
            }
            if(col < 8 && m_bField[row][col + 1] == pairType && m_bFieldElements[row][col + 1].m_state == 0 && !available_moves.contains(new Integer(col << 24 | row << 16 | (byte)(col + 1) << 8 | row)))
            {
              available_moves.addElement(new Integer(col << 24 | row << 16 | (byte)(col + 1) << 8 | row));
            }
          }
          // A vertical line ended at this cell. Its popup shows L * (5L - 10) points, at the
          // line's vertical middle and the column's left edge, packed as (x << 16) + y. Example: L
          // = 4 ending at row 4 of column 2 shows 40 at x = 60, y = 240 + 160 - 120 = 280.
          if(columnRuns[col - 1] > 0)
          {
            int y = row * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - ((columnRuns[col - 1] + 2) * GAME_FIELD_CELL_H) / 2;
            points.addElement(new Integer((columnRuns[col - 1] + 2) * ((columnRuns[col - 1] + 2) * 5 - 10)));
            points_coords.addElement(new Integer(y + (col * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X - GAME_FIELD_CELL_W << 16)));
            points_time.addElement(new Integer(2000));
          }
          // Cells outside any line land in matchCounts[2], which the scoring loop does not read.
          matchCounts[columnRuns[col - 1] + 2]++;
          columnRuns[col - 1] = 0;
        }
        // Horizontal middles are counted in rowRun, and continue skips the move search and the
        // popup until the line ends at a cell that is not a middle.
        if(m_bField[row][col - 1] == type && m_bField[row][col + 1] == type)
        {
          m_bMatchMap[row][col] = true;
          m_bMatchMap[row][col - 1] = true;
          m_bMatchMap[row][col + 1] = true;
          matched = true;
          rowRun++;
          continue;
        }
        if(col < 8 && m_bField[row][col - 1] == type)
        {
          addAvailableMove(type, (byte)col, (byte)row, (byte)(col + 1), (byte)row);
        }
        if(col > 0 && m_bField[row][col + 1] == type)
        {
          addAvailableMove(type, (byte)col, (byte)row, (byte)(col - 1), (byte)row);
        }
        if(col > 0 && col < 8 && m_bField[row][col - 1] == m_bField[row][col + 1] && m_bField[row][col + 1] >= ELEMENT_TYPE1 && m_bFieldElements[row][col].m_state == 0)
        {
          byte pairType = m_bField[row][col + 1];
          if(row > 0 && m_bField[row - 1][col] == pairType && m_bFieldElements[row - 1][col].m_state == 0 && !available_moves.contains(new Integer(col << 24 | (byte)(row - 1) << 16 | col << 8 | row)))
          {
            available_moves.addElement(new Integer(col << 24 | (byte)(row - 1) << 16 | col << 8 | row));
          }
          if(row < 8 && m_bField[row + 1][col] == pairType && m_bFieldElements[row + 1][col].m_state == 0 && !available_moves.contains(new Integer(col << 24 | row << 16 | col << 8 | (byte)(row + 1))))
          {
            available_moves.addElement(new Integer(col << 24 | row << 16 | col << 8 | (byte)(row + 1)));
          }
        }
        // A horizontal line ended here; its popup sits at the line's horizontal middle on the
        // row's centre line, packed as (x << 16) + y.
        if(rowRun > 0)
        {
          int x = col * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X - ((rowRun + 2) * GAME_FIELD_CELL_W) / 2;
          points.addElement(new Integer((rowRun + 2) * ((rowRun + 2) * 5 - 10)));
          points_coords.addElement(new Integer(row * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y - GAME_FIELD_CELL_H / 2 + (x << 16)));
          points_time.addElement(new Integer(2000));
        }
        matchCounts[rowRun + 2]++;
        rowRun = 0;
      }

    }

    // Each closed line of length L earns L * (5L - 10) points. A total above 15 for one length
    // charges the amulet by a per-level value times the line count: levelSun4 for lengths 3 and 4,
    // levelSun5 for 5 and levelSun6 for longer ones. So a lone line of three (15 points) gives no
    // charge, while two lines of three (30 points) add 2 * levelSun4.
    if(matched && scoring)
    {
      calcMatch();
      boolean charged = false;
      for(int length = 3; length < 8; length++)
      {
        int bonus = (length * 5 - 10) * length * matchCounts[length];
        System.out.println(length);
        gamePoints += bonus;
        gamePointsMultiplier += matchCounts[length];
        System.out.println(bonus);
        if(bonus <= 15)
        {
          continue;
        }
        switch(length)
        {
        case 3: // '\003'
          poseidonEnergy += levelSun4[SimpleCanvas.g_location] * matchCounts[length];
          charged = true;
          break;

        case 4: // '\004'
          poseidonEnergy += levelSun4[SimpleCanvas.g_location] * matchCounts[length];
          charged = true;
          break;

        case 5: // '\005'
          poseidonEnergy += levelSun5[SimpleCanvas.g_location] * matchCounts[length];
          charged = true;
          break;

        default:
          poseidonEnergy += levelSun6[SimpleCanvas.g_location] * matchCounts[length];
          charged = true;
          break;
        }
      }

      // poseidonChargeTime counts down by one per update, and draw keeps the amulet logo lit while
      // it is non-negative.
      if(charged)
      {
        poseidonChargeTime = 10;
      }
      // Sound choice: a charging sound while the amulet is not full or after the full sound has
      // already played; the full sound once, on the charge that fills it (amulet_sound remembers
      // this until usePoseidon or initGameField resets it); otherwise a plain match sound.
      if(charged && poseidonEnergy < 0x10000 || charged && poseidonEnergy >= 0x10000 && amulet_sound)
      {
        SimpleCanvas.playSfx(7);
      } else
      if(charged && poseidonEnergy >= 0x10000 && !amulet_sound)
      {
        SimpleCanvas.playSfx(0);
        amulet_sound = true;
      } else
      {
        SimpleCanvas.playSfx(5);
      }
    } else
    {
      // Also reached when there is a match but scoring is off; the multiplier returns to 1
      // whenever no scored match happened.
      if(!scoring)
      {
        points.removeAllElements();
        points_coords.removeAllElements();
        points_time.removeAllElements();
      }
      gamePointsMultiplier = 1;
    }
    // The cap applies after adding, so charge beyond full from a large match is lost.
    if(poseidonEnergy > 65536){
    	poseidonEnergy = 65536;
    }
    // Clearing the request means update checks again only after a swap, a fall or a refill sets
    // it.
    m_matchmap_update = false;
    return matched;
  }

  /**
   * Loads all images, the level table and the artefact data, then calls initGameField for the
   * current location; update calls it from state 3 only while init is false. An exception is
   * reported and skips whatever loading remained.
   */
  void createGameField()
  {
    try
    {

      // Flight targets for flying pieces: the top-left of a cell centred on HUD point 2 for the
      // amulet and on point 6 for the artefact meter.
      GameFieldElement.poseidonXY[0] = m_BonusOffset[2][0] - GAME_FIELD_CELL_W / 2;
      GameFieldElement.poseidonXY[1] = m_BonusOffset[2][1] - GAME_FIELD_CELL_H / 2;
      GameFieldElement.artefactXY[0] = m_BonusOffset[6][0] - GAME_FIELD_CELL_W / 2;
      GameFieldElement.artefactXY[1] = m_BonusOffset[6][1] - GAME_FIELD_CELL_H / 2;
      showEndScreen = false;
      error = "1";
      // creategamefield is true when continuing at the same location, which makes initGameField
      // restore the saved board instead of the level data unless g_newGame is set; it is cleared
      // again at the end.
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
      String chipNames[] = { "/chips_aquarius.png", "/chips_aries.png", "/chips_cancer.png", "/chips_capricorn.png", "/chips_gemini.png", "/chips_leo.png", "/chips_libra.png", "/chips_pisces.png", "/chips_sagittarius.png", "/chips_scorpio.png", "/chips_taurus.png", "/chips_virgo.png" };

      m_GameFieldElemens2 = new Image[chipNames.length];
      // Chip images load in the listed order, so ELEMENTS maps chip codes 10 to 14 onto the first
      // five names; the progress marker records i + 8.
      for(int i = 0; i < m_GameFieldElemens2.length; i++) 
      {
          m_GameFieldElemens2[i] = Image.createImage(chipNames[i]);
          SimpleCanvas.loadingUpdate();
          error = i + ELEMENT_TYPE1 - 2 + "";
      }
      SimpleCanvas.loadingUpdate();
      mImageHighlight = new Image[4];
      for(int i = 0; i < mImageHighlight.length; i++)
      {
        // Loads hud_highlight1.png to hud_highlight4.png; draw shows them for the hourglass,
        // lighting, swap and bomb modes in that order.
        mImageHighlight[i] = Image.createImage((new StringBuilder()).append("/hud_highlight").append(i + 1).append(".png").toString());
      }

      mImagePause = new Image[1];
      for(int i = 0; i < mImagePause.length; i++)
      {
        mImagePause[i] = Image.createImage((new StringBuilder()).append("/hud_pause").append(i + 1).append(".png").toString());
      }

      m_GameFieldElemens[4] = Image.createImage((new StringBuilder()).append("/chips_back").append(".png").toString());
      SimpleCanvas.loadingUpdate();
      m_GameFieldElemens[5] = Image.createImage((new StringBuilder()).append("/chips_light").append(".png").toString());
      SimpleCanvas.loadingUpdate();
      m_GameFieldElemens[6] = Image.createImage((new StringBuilder()).append("/HUD_top").append(".png").toString());
      SimpleCanvas.loadingUpdate();
      m_GameFieldElemens[7] = Image.createImage((new StringBuilder()).append("/HUD_bottom").append(".png").toString());
      SimpleCanvas.loadingUpdate();
      m_GameFieldElemens[9] = Image.createImage((new StringBuilder()).append("/hud_bonus").append(".png").toString());
      SimpleCanvas.loadingUpdate();
      // Each of the five hud_bonus icons is a fifth of the strip width. score_font.png holds 13
      // glyphs: digits 0-9, glyph 10 drawn between minutes and seconds, and glyph 11 drawn as the
      // prefix by drawScore.
      hud_icons_w = (short)(m_GameFieldElemens[9].getWidth() / 5);
      hud_icons_h = (short)m_GameFieldElemens[9].getHeight();
      m_ScoreFont = Image.createImage((new StringBuilder()).append("/score_font").append(".png").toString());
      ScoreFontW = (short)(m_ScoreFont.getWidth() / 13);
      ScoreFontH = (short)m_ScoreFont.getHeight();
      SimpleCanvas.loadingUpdate();
      // Overlay 0 is the amulet logo shown when charged; overlays 1 to 6 each show one sixth of
      // the charge.
      String amuletNames[] = { "/zodiacwheel_logo_overlay.png", "/zodiacwheel_overlay1.png", "/zodiacwheel_overlay2.png", "/zodiacwheel_overlay3.png", "/zodiacwheel_overlay4.png", "/zodiacwheel_overlay5.png", "/zodiacwheel_overlay6.png" };
      m_Amulet = new Image[amuletNames.length];
      for(int i = 0; i < amuletNames.length; i++)
      {
        m_Amulet[i] = Image.createImage(amuletNames[i]);
      }

      // -1 stops the logo flash that a charging match starts.
      poseidonChargeTime = -1;
      SimpleCanvas.loadingUpdate();
      SimpleCanvas.loadingUpdate();
      // levels.bin is read big-endian: a byte level count, a byte stored as levels_ispy, then per
      // level the artefact id, 64 cell codes (8x8, row-major), the time in seconds, three int
      // charge values, a background id and three int colours.
      DataInputStream levelStream = new DataInputStream(ResourceManager.getStream("/levels.bin"));
      levels = levelStream.readByte();
      levels_ispy = levelStream.readByte();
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
      for(short level = 0; level < levels; level = (short)(level + 1))
      {
        // A level whose first cell code is -2 is a shrine marker, which initGameField and
        // gotoStatsScreen treat as an entry point instead of a board.
        levelArtefactId[level] = levelStream.readByte();
        levelStream.read(levelData[level]);
        levelTime[level] = levelStream.readShort();
        levelSun4[level] = levelStream.readInt();
        levelSun5[level] = levelStream.readInt();
        levelSun6[level] = levelStream.readInt();
        levelBackgroundId[level] = levelStream.readByte();
        levelBackgroundColor[level] = levelStream.readInt();
        levelCustomColor1[level] = levelStream.readInt();
        levelCustomColor2[level] = levelStream.readInt();
      }

      SimpleCanvas.loadingUpdate();
      m_GameFieldElemens[2] = null;
      Artefact_Level_Complete = null;
      LevelBackground = null;
      SimpleCanvas.loadingUpdate();
      // Hint flags are read from g_hints before initGameField, because initGameField writes these
      // fields back into g_hints; reversing the order would overwrite the saved flags with false.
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
      // Starts each row's light sweep one cell further left than the row above, plus a random
      // offset, in 16.16. Example: row 3 starts about 180 px left of the board.
      for(int i = 1; i < 9; i++)
      {
        light_line_coord[i] = -(i * GAME_FIELD_CELL_W << 16) + (SimpleCanvas.rnd(GAME_FIELD_CELL_W) - GAME_FIELD_CELL_W / 2 << 16);
      }
      levelStream.close();
      // Artefact records, 47 entries of 13 bytes: update uses byte 0 as the size, byte 2 as the
      // part count, and bytes 3 + 2i and 4 + 2i as the offset of part i.
      DataInputStream artefactStream = new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));
      artefactData = new byte[47][13];
      for(int i = 0; i < 47; i++)
      {
        for(int j = 0; j < 13; j++)
        {
          artefactData[i][j] = artefactStream.readByte();
        }

      }
      artefactStream.close();
      // update_data makes the next releaseGameField pass true to SimpleCanvas.updateData.
      SimpleCanvas.g_newGame = false;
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
   * Until redraw is set it only scales the HUD points on the first call. State 4 draws the board,
   * HUD, effects and popups; state 5 draws the artefact screen unless the next level entry is a
   * shrine marker.
   */
  void draw(Graphics g)
  {
    if(!resize)
    {
      // One-time conversion of m_BonusOffset to this screen: x is scaled from 360 to 480 wide,
      // BOTTOM entries scale y the same way and then shift by AppHeight - 853 to keep their
      // distance from the bottom, TOP entries only scale, and the rest scale by AppHeight / 640.
      // Example with AppHeight 800: (100, 574) becomes (133, 765 - 53) = (133, 712). The resize
      // flag keeps the points from being scaled twice.
      for(int i = 0; i < m_BonusOffset.length; i++)
      {
        m_BonusOffset[i][0] = (short)(m_BonusOffset[i][0] * 480 / 360);
        if((m_BonusOffsetAnchor[i] & Graphics.BOTTOM) != 0)
        {
          m_BonusOffset[i][1] = (short)(m_BonusOffset[i][1] * 480 / 360);
          m_BonusOffset[i][1] += SimpleCanvas.AppHeight - 640 * 480 / 360;
        } else
        if((m_BonusOffsetAnchor[i] & Graphics.TOP) != 0)
        {
          m_BonusOffset[i][1] = (short)(m_BonusOffset[i][1] * 480 / 360);
        } else
        {
          m_BonusOffset[i][1] = (short)(m_BonusOffset[i][1] * SimpleCanvas.AppHeight / 640);
        }
      }

      resize = true;
    }
    if(!redraw)
    {
      return;
    }
    if(m_CurrentState == 4)
    {
      g.setColor(0);
      g.drawImage(LevelBackground, 0, 0, 0);
      // Clips to the 480x480 board so that pieces still above the board are hidden.
      g.setClip(GAME_FIELD_OFFSET_X, GAME_FIELD_OFFSET_Y, 480, 480);
      // alternates between the two background tiles of the checkerboard
      int tile = 0;
      // While the light sweep runs, each cell draws its background, piece and sweep in one pass.
      // Otherwise every background is drawn before any piece, so a piece whose screen position
      // lies over a neighbouring cell is not covered by that cell's tile.
      if(light_line)
      {
        for(int row = MAX_VERTICAL_ELEMENTS; row > 0; row--)
        {
          for(int col = 1; col < MAX_HORIZONTAL_ELEMENTS + 1; col++)
          {
            // tile flips on each cell and once more at the end of each row; eight flips per row
            // bring it back, so the extra flip shifts the next row and gives a checkerboard.
            if(tile == 0)
            {
              tile = 1;
            } else
            {
              tile = 0;
            }
            int screenX = m_bFieldElements[row][col].m_ScreenX;
            int screenY = m_bFieldElements[row][col].m_ScreenY;
            byte type = m_bFieldElements[row][col].m_type;
            byte state = m_bFieldElements[row][col].m_state;
            if(type >= ELEMENT_TYPE1)
            {
              int index = getElementIndexFromArray(ELEMENTS, type);
              // The selected cells show the selection animation: the first one only while it is
              // the only selection, either one while its element is moving. Frames are laid out 12
              // per row, so frame 14 is column 2 of row 1.
              if(row == m_MoveElement[1] && m_MoveElement[0] == col || row == m_MoveElement[3] && m_MoveElement[2] == col)
              {
                byte frame;
                if(m_ElementIndex == 2)
                {
                  frame = m_SelectAnimation;
                } else
                {
                  frame = 0;
                }
                if(m_bFieldElements[row][col].m_move)
                {
                  frame = m_SelectAnimation;
                }
                byte frameX = (byte)(frame % ELEMENT_ANIMATION_SIZE);
                byte frameY = (byte)(frame / ELEMENT_ANIMATION_SIZE);
                g.drawRegion(m_GameFieldElemens[4], tile * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, GAME_FIELD_OFFSET_X + ((col - 1) * 60), GAME_FIELD_OFFSET_Y + ((row - 1) * 60), Graphics.TOP | Graphics.LEFT);
                g.drawRegion(m_GameFieldElemens2[index], frameX * GAME_FIELD_CELL_W, frameY * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, screenX, screenY, Graphics.TOP | Graphics.LEFT);
              } else
              if(m_bFieldElements[row][col].m_die && !m_bFieldElements[row][col].m_dead)
              {
                g.drawRegion(m_GameFieldElemens[11], (m_bFieldElements[row][col].die_frame * 2 + tile) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, GAME_FIELD_OFFSET_X + ((col - 1) * GAME_FIELD_CELL_W), GAME_FIELD_OFFSET_Y + ((row - 1) * GAME_FIELD_CELL_H), Graphics.TOP | Graphics.LEFT);
              } else
              {
                g.drawRegion(m_GameFieldElemens[4], tile * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, GAME_FIELD_OFFSET_X + ((col - 1) * GAME_FIELD_CELL_W), GAME_FIELD_OFFSET_Y + ((row - 1) * GAME_FIELD_CELL_H), Graphics.TOP | Graphics.LEFT);
                g.drawRegion(m_GameFieldElemens2[index], 0, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, screenX, screenY, Graphics.TOP | Graphics.LEFT);
    	  
                // The sweep image is drawn clipped to the cell when its span overlaps the cell
                // horizontally, and the clip is reset afterwards.
                if(GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16) >= screenX && 
                		GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16) <= screenX + GAME_FIELD_CELL_W || 
                		GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16) + m_GameFieldElemens[5].getWidth() >= screenX && 
                		GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16) + GAME_FIELD_CELL_W <= screenX + GAME_FIELD_CELL_W || 
                		GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16) <= screenX && 
                		GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16) + m_GameFieldElemens[5].getWidth() >= screenX + GAME_FIELD_CELL_W)
                {
                  g.setClip(screenX, screenY, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
                  g.drawImage(m_GameFieldElemens[5], GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16), screenY, 0);
                  g.setClip(0, 0, 480, SimpleCanvas.AppHeight);
                }
              }
            } else
            if(type > 2)
            {
              int index = getElementIndexFromArray(BONUSES, type);
              // Bonus and shard backgrounds use frames 2 and 3 of the background strip while the
              // piece rests, and frames 0 and 1 while it falls or moves.
              int backFrame = 0;
              if(!m_bFieldElements[row][col].m_falling && !m_bFieldElements[row][col].m_move && !m_bFieldElements[row][col].m_falldown)
              {
                backFrame = 2;
              }
              g.drawRegion(m_GameFieldElemens[4], (backFrame + tile) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, GAME_FIELD_OFFSET_X + ((col - 1) * GAME_FIELD_CELL_W), GAME_FIELD_OFFSET_Y + ((row - 1) * GAME_FIELD_CELL_H), Graphics.TOP | Graphics.LEFT);
              g.drawRegion(m_GameFieldElemens[1], index * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, screenX + 0, screenY + 0, Graphics.TOP | Graphics.LEFT);
            } else
            if(type == 2)
            {
              int backFrame = 0;
              if(!m_bFieldElements[row][col].m_falling && !m_bFieldElements[row][col].m_move)
              {
                backFrame = 2;
              }
              g.drawRegion(m_GameFieldElemens[4], (backFrame + tile) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, GAME_FIELD_OFFSET_X + ((col - 1) * GAME_FIELD_CELL_W), GAME_FIELD_OFFSET_Y + ((row - 1) * GAME_FIELD_CELL_H), Graphics.TOP | Graphics.LEFT);
              // The shard's column in the sheet is its part number, and the row is
              // m_FieldArtefactIdOffset.
              g.drawRegion(m_GameFieldElemens[2], m_bFieldElements[row][col].m_artefactPart * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, screenX + 0, screenY + 0, Graphics.TOP | Graphics.LEFT);
            } else
            if(type == 1)
            {
              g.drawRegion(m_GameFieldElemens[4], tile * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, GAME_FIELD_OFFSET_X + ((col - 1) * GAME_FIELD_CELL_W), GAME_FIELD_OFFSET_Y + ((row - 1) * GAME_FIELD_CELL_H), Graphics.TOP | Graphics.LEFT);
              if(GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16) >= screenX && GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16) <= screenX + GAME_FIELD_CELL_W || GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16) + m_GameFieldElemens[5].getWidth() >= screenX && GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16) + GAME_FIELD_CELL_W <= screenX + GAME_FIELD_CELL_W || GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16) <= screenX && GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16) + m_GameFieldElemens[5].getWidth() >= screenX + GAME_FIELD_CELL_W)
              {
                g.setClip(screenX, screenY, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H);
                g.drawImage(m_GameFieldElemens[5], GAME_FIELD_OFFSET_X + (light_line_coord[row] >> 16), screenY, 0);
                g.setClip(0, 0, 480, SimpleCanvas.AppHeight);
              }
            }
            // A lock or freeze state draws its icon from the bonus strip over the piece.
            if(state > 0)
            {
              int index = getElementIndexFromArray(BONUSES, state);
              g.drawRegion(m_GameFieldElemens[1], index * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
            if(m_bField[row][col] == ELEMENT_WARP) { }
          }

          if(tile == 0)
          {
            tile = 1;
          } else
          {
            tile = 0;
          }
        }

      } else
      {
        for(int col = 1; col < MAX_HORIZONTAL_ELEMENTS + 1; col++)
        {
          for(int row = MAX_VERTICAL_ELEMENTS; row > 0; row--)
          {
            if(tile == 0)
            {
              tile = 1;
            } else
            {
              tile = 0;
            }
            // First pass: codes 2 to 7 get the resting background. Other positive codes get the
            // plain tile or, while their element is dying, a death frame (two shades per frame)
            // for the first four frames. Codes 0 and -1 get no tile.
            if(m_bField[row][col] >= 2 && m_bField[row][col] <= 7)
            {
              int backFrame = 0;
              if(!m_bFieldElements[row][col].m_falling && !m_bFieldElements[row][col].m_move && !m_bFieldElements[row][col].m_falldown)
              {
                backFrame = 2;
              }
              g.drawRegion(m_GameFieldElemens[4], (backFrame + tile) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, GAME_FIELD_OFFSET_X + ((col - 1) * GAME_FIELD_CELL_W), GAME_FIELD_OFFSET_Y + ((row - 1) * GAME_FIELD_CELL_H), Graphics.TOP | Graphics.LEFT);
            } else
            if(m_bField[row][col] > 0)
            {
              if(!m_bFieldElements[row][col].m_die && !m_bFieldElements[row][col].m_dead)
              {
                g.drawRegion(m_GameFieldElemens[4], tile * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, GAME_FIELD_OFFSET_X + ((col - 1) * GAME_FIELD_CELL_W), GAME_FIELD_OFFSET_Y + ((row - 1) * GAME_FIELD_CELL_H), Graphics.TOP | Graphics.LEFT);
              } else
              if(m_bFieldElements[row][col].die_frame < 4)
              {
                g.drawRegion(m_GameFieldElemens[11], (m_bFieldElements[row][col].die_frame * 2 + tile) * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, GAME_FIELD_OFFSET_X + ((col - 1) * GAME_FIELD_CELL_W), GAME_FIELD_OFFSET_Y + ((row - 1) * GAME_FIELD_CELL_H), Graphics.TOP | Graphics.LEFT);
              } else
              {
                g.drawRegion(m_GameFieldElemens[4], tile * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, GAME_FIELD_OFFSET_X + ((col - 1) * GAME_FIELD_CELL_W), GAME_FIELD_OFFSET_Y + ((row - 1) * GAME_FIELD_CELL_H), Graphics.TOP | Graphics.LEFT);
              }
            }
            if(m_bField[row][col] == ELEMENT_WARP) { }
          }

          if(tile == 0)
          {
            tile = 1;
          } else
          {
            tile = 0;
          }
        }

        // Second pass draws the pieces; dying or dead chips are skipped because the first pass
        // already drew their death frames.
        for(int col = 1; col < MAX_HORIZONTAL_ELEMENTS + 1; col++)
        {
          for(int row = MAX_VERTICAL_ELEMENTS; row > 0; row--)
          {
            int screenX = m_bFieldElements[row][col].m_ScreenX;
            int screenY = m_bFieldElements[row][col].m_ScreenY;
            byte type = m_bFieldElements[row][col].m_type;
            byte state = m_bFieldElements[row][col].m_state;
            if(type >= ELEMENT_TYPE1)
            {
              int index = getElementIndexFromArray(ELEMENTS, type);
              byte frame = 0;
              if(m_ElementIndex == 2 && row == m_MoveElement[1] && m_MoveElement[0] == col)
              {
                frame = m_SelectAnimation;
              } else
              if(m_bFieldElements[row][col].m_move)
              {
                frame = m_SelectAnimation;
              }
              byte frameX = (byte)(frame % ELEMENT_ANIMATION_SIZE);
              byte frameY = (byte)(frame / ELEMENT_ANIMATION_SIZE);
              if(!m_bFieldElements[row][col].m_die && !m_bFieldElements[row][col].m_dead)
              {
                g.drawRegion(m_GameFieldElemens2[index], frameX * GAME_FIELD_CELL_W, frameY * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, screenX, screenY, Graphics.TOP | Graphics.LEFT);
              }
            } else
            if(type > 2)
            {
              int shakeX = 0;
              int shakeY = 0;
              // A selected bonus or shard is drawn at a new random offset each frame, so it
              // jitters.
              if(m_ElementIndex == 2 && row == m_MoveElement[1] && m_MoveElement[0] == col)
              {
                shakeX = SimpleCanvas.rnd(5) - 1;
                shakeY = SimpleCanvas.rnd(5) - 1;
              }
              int index = getElementIndexFromArray(BONUSES, type);
              g.drawRegion(m_GameFieldElemens[1], index * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, screenX + shakeX, screenY + shakeY, Graphics.TOP | Graphics.LEFT);
            } else
            if(type == 2)
            {
              int shakeX = 0;
              int shakeY = 0;
              if(m_ElementIndex == 2 && row == m_MoveElement[1] && m_MoveElement[0] == col)
              {
                shakeX = SimpleCanvas.rnd(5) - 1;
                shakeY = SimpleCanvas.rnd(5) - 1;
              }
              g.drawRegion(m_GameFieldElemens[2], m_bFieldElements[row][col].m_artefactPart * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, screenX + shakeX, screenY + shakeY, Graphics.TOP | Graphics.LEFT);
            }
            if(state > 0)
            {
              int index = getElementIndexFromArray(BONUSES, state);
              g.drawRegion(m_GameFieldElemens[1], index * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, screenX, screenY, Graphics.TOP | Graphics.LEFT);
            }
          }

        }

      }
      // The HUD is drawn after the board, with the clip back at full screen.
      g.setClip(0, 0, 480, SimpleCanvas.AppHeight);
      g.drawImage(m_GameFieldElemens[6], 0, 0, 0);
      g.drawImage(m_GameFieldElemens[7], 0, SimpleCanvas.AppHeight - m_GameFieldElemens[7].getHeight(), 0);
      // An amulet shot is one bullet centred on the shot position. A lighting bolt is a column of
      // 60 px segments from the board top down to its current y, each with a random frame.
      // Example: y = 340 gives (340 - 160) / 60 + 1 = 4 segments.
      if(energy_shot)
      {
        if(poseidon)
        {
          byte frame = (byte)SimpleCanvas.rnd(2);
          g.drawRegion(m_GameFieldElemens[10], frame * GAME_FIELD_CELL_W, 0, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_EnergyScreenX, m_EnergyScreenY, 3);
        } else
        if(lighting && using_lighting)
        {
          int segments = (m_EnergyScreenY - GAME_FIELD_OFFSET_Y) / GAME_FIELD_CELL_H + 1;
          byte frame = (byte)SimpleCanvas.rnd(2);
          for(int i = 0; i < segments; i++)
          {
            g.drawRegion(m_GameFieldElemens[3], 0, frame * GAME_FIELD_CELL_W, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_EnergyScreenX, i * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y, Graphics.TOP | Graphics.LEFT);
            frame = (byte)SimpleCanvas.rnd(2);
          }

        }
      }
      // Trail dots are green only: 128 rising to 255 at dot 10, then falling to 140 at dot 19; the
      // shift by 8 puts the value into the green byte.
      if(m_SelectionShow)
      {
        for(int i = 0; i < 20; i++)
        {
          int color = 0;
          if(i <= 10)
          {
            color = i * 127 / 10;
            color += 128;
          } else
          {
            color = 255 - ((i - 10) * 128) / 10;
          }
          color <<= 8;
          
          g.setColor(color);

          g.fillRect(m_SelectionCoordinates[i * 2] - 1, m_SelectionCoordinates[i * 2 + 1] - 1, 3, 3);
          
        }

      }
      // The hourglass highlight lasts one frame: useHourglass sets the flag and drawing it clears
      // the flag.
      if(hourglass)
      {
        g.drawImage(mImageHighlight[0], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
        hourglass = false;
      }
      if(lighting)
      {
        g.drawImage(mImageHighlight[1], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
      }
      if(swap)
      {
        g.drawImage(mImageHighlight[2], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
      }
      if(bomb)
      {
        g.drawImage(mImageHighlight[3], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
      }
      g.drawImage(mImagePause[0], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
      // Each bonus icon is drawn only while its count is positive. Counts above 9 pass prefix and
      // prefixOnly as true, so drawScore draws glyph 11 alone.
      if(gameLighting > 0)
      {
        g.drawRegion(m_GameFieldElemens[9], 0, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[0][0], m_BonusOffset[0][1] - 0, Graphics.HCENTER | Graphics.VCENTER);
        drawScore(g, m_BonusOffset[7][0], m_BonusOffset[7][1] - 0, gameLighting, gameLighting > 9, gameLighting > 9);
      }
      if(gameHourglass > 0)
      {
        g.drawRegion(m_GameFieldElemens[9], hud_icons_w, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[1][0], m_BonusOffset[1][1] - 0, Graphics.HCENTER | Graphics.VCENTER);
        drawScore(g, m_BonusOffset[8][0], m_BonusOffset[8][1] - 0, gameHourglass, gameHourglass > 9, gameHourglass > 9);
      }
      if(gameBomb > 0)
      {
        g.drawRegion(m_GameFieldElemens[9], hud_icons_w * 2, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[3][0], m_BonusOffset[3][1] - 0, Graphics.HCENTER | Graphics.VCENTER);
        drawScore(g, m_BonusOffset[9][0], m_BonusOffset[9][1] - 0, gameBomb, gameBomb > 9, gameBomb > 9);
      }
      if(gameSwap > 0)
      {
        g.drawRegion(m_GameFieldElemens[9], hud_icons_w * 3, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[4][0], m_BonusOffset[4][1] - 0, Graphics.HCENTER | Graphics.VCENTER);
        drawScore(g, m_BonusOffset[10][0], m_BonusOffset[10][1] - 0, gameSwap, gameSwap > 9, gameSwap > 9);
      }
      if(gameLives > 0)
      {
        g.drawRegion(m_GameFieldElemens[9], hud_icons_w * 4, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[5][0], m_BonusOffset[5][1] - 0, Graphics.HCENTER | Graphics.VCENTER);
        drawScore(g, m_BonusOffset[11][0], m_BonusOffset[11][1], gameLives, gameLives > 9, gameLives > 9);
      }
      // Six charge overlays split full charge into steps of 10922. Example: energy 30000 gives
      // level 2, so overlays 1 and 2 draw fully and overlay 3 draws at alpha (30000 - 21844) * 255
      // / 10922 = 190. At full charge the level is 7, and all six overlays draw fully.
      int energyStep = 0x10000 / (m_Amulet.length - 1);
      int amuletLevel = poseidonEnergy % 65536 / energyStep;
      if(poseidonEnergy >= 65536)
      {
        amuletLevel = m_Amulet.length;
      } else
      if(poseidonEnergy > 0 && amuletLevel < 1)
      {
        amuletLevel = 0;
      }
      for(int i = 0; i < amuletLevel + 1; i++)
      {
        if(i + 1 >= m_Amulet.length)
        {
          continue;
        }
        if(i == amuletLevel)
        {
          // the overlay being charged fades in with the remaining energy
          int color = 0xffffff | (int)((long)(poseidonEnergy % energyStep * 255 / energyStep) << 24);
          AndroidTools.setPorterDuffColorFilter(g, color, AndroidTools.PorterDuff_MULTIPLY);
        }
        g.drawImage(m_Amulet[i + 1], 0, 0, 0);
        // The filter is removed after every overlay, so only the overlay being charged is faded.
        AndroidTools.removeColorFilter(g);
      }

      // The logo blinks 100 ms on and 100 ms off while the amulet is full or firing, and stays lit
      // while poseidonChargeTime runs.
      if((poseidonEnergy >= 65536 || poseidonChargeTime >= 0 || poseidon) && (System.currentTimeMillis() % 200L > 100L || poseidonChargeTime >= 0))
      {
        g.drawImage(m_Amulet[0], 0, 0, 0);
      }
      // TIME_X and TIME_Y are scaled only once, but TIME_Y is then replaced every frame by HUD
      // point 12.
      if(!resize_timer_position)
      {
        TIME_X = (short)(TIME_X * 480 / 360);
        TIME_Y = (short)(TIME_Y * SimpleCanvas.AppHeight / 640);
        resize_timer_position = true;
      }
      time_offset = m_BonusOffset[12][0];
      TIME_Y = m_BonusOffset[12][1];
      // The timer shows m m : s s from currentTime in ms, with glyph 10 as the separator. Example:
      // 754000 ms gives 1, 2, separator, 3, 4, that is 12:34.
      g.drawRegion(m_ScoreFont, (currentTime / 600000) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
      time_offset += ScoreFontW;
      g.drawRegion(m_ScoreFont, (currentTime / 60000 % 10) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
      time_offset += ScoreFontW;
      g.drawRegion(m_ScoreFont, 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
      time_offset += ScoreFontW;
      g.drawRegion(m_ScoreFont, (currentTime % 60000 / 10000) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
      time_offset += ScoreFontW;
      g.drawRegion(m_ScoreFont, (currentTime % 60000 / 1000) % 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, Graphics.LEFT | Graphics.VCENTER);
      time_offset += ScoreFontW;
      // Artefact meter: shard column 6 is drawn whole, then column 0 is drawn through a clip that
      // rises from the bottom by the meter height in pixels.
      g.drawRegion(m_GameFieldElemens[2], GAME_FIELD_CELL_W * 6, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_BonusOffset[6][0], m_BonusOffset[6][1], Graphics.HCENTER | Graphics.VCENTER);
      g.setClip(m_BonusOffset[6][0] - GAME_FIELD_CELL_W / 2, (m_BonusOffset[6][1] + GAME_FIELD_CELL_H / 2) - (m_FieldArtefactPartsView >> 16), GAME_FIELD_CELL_W, m_FieldArtefactPartsView >> 16);
      g.drawRegion(m_GameFieldElemens[2], 0, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, m_BonusOffset[6][0], m_BonusOffset[6][1], Graphics.HCENTER | Graphics.VCENTER);
      g.setClip(0, 0, 480, SimpleCanvas.AppHeight);
      try
      {
        // Pieces flying to the amulet or the meter are drawn again on top of the HUD, so they stay
        // visible outside the board clip.
        for(int col = 1; col < MAX_HORIZONTAL_ELEMENTS + 1; col++)
        {
          for(int row = MAX_VERTICAL_ELEMENTS; row > 0; row--)
          {
            if(m_bFieldElements[row][col].gotoPoseidon || m_bFieldElements[row][col].gotoArtefact)
            {
              int screenX = m_bFieldElements[row][col].m_ScreenX;
              int screenY = m_bFieldElements[row][col].m_ScreenY;
              byte type = m_bFieldElements[row][col].m_type;
              byte frame = m_SelectAnimation;
              byte frameX = (byte)(frame % ELEMENT_ANIMATION_SIZE);
              byte frameY = (byte)(frame / ELEMENT_ANIMATION_SIZE);
              if(type >= ELEMENT_TYPE1)
              {
                int index = getElementIndexFromArray(ELEMENTS, type);
                g.drawRegion(m_GameFieldElemens2[index], frameX * GAME_FIELD_CELL_W, frameY * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, screenX, screenY, Graphics.TOP | Graphics.LEFT);
                continue;
              }
              if(type == 2)
              {
                int shakeX = 0;
                int shakeY = 0;
                shakeX = SimpleCanvas.rnd(5) - 1;
                shakeY = SimpleCanvas.rnd(5) - 1;
                g.drawRegion(m_GameFieldElemens[2], m_bFieldElements[row][col].m_artefactPart * GAME_FIELD_CELL_W, m_FieldArtefactIdOffset * GAME_FIELD_CELL_H, GAME_FIELD_CELL_W, GAME_FIELD_CELL_H, 0, screenX + shakeX, screenY + shakeY, Graphics.TOP | Graphics.LEFT);
              }
            }
          }

        }

        // floating score popups rise along a sine curve
        try
        {
          // Each popup's rise reads the sine table at an index proportional to elapsed time over
          // its 2000 ms life, then multiplies by 120 and shifts right by 10 bits; an index past
          // the end of the table is caught and gives 0.
          for(int i = 0; i < points.size(); i++)
          {
            try
            {
              int length = Shrine.sinTable.length;
              points_offset = (2000 - ((Integer)points_time.elementAt(i)).intValue()) * length / 2000;
              points_offset = Shrine.sinTable[points_offset] * 120 >> 10;
            }
            catch(Exception e)
            {
              points_offset = 0;
            }
            // Popups draw glyph 11 before the number; x sits in the high half of the packed
            // coordinate and y in the low half.
            drawScore(g, ((Integer)points_coords.elementAt(i)).intValue() >> 16, (((Integer)points_coords.elementAt(i)).intValue() & 0xffff) - points_offset, ((Integer)points.elementAt(i)).intValue(), true, false);
          }
        }
        catch(Exception e)
        { }
      }
      catch(Exception e)
      { }
    }
    // The artefact screen is not drawn when the next level entry is a shrine marker, because
    // update then leaves state 5 at once.
    if(m_CurrentState == 5 && levelData[ SimpleCanvas.g_location + 1][0] != -2)
    {
      LevelBackground = null;
      int shakeX = SimpleCanvas.rnd(5) - 2;
      int shakeY = SimpleCanvas.rnd(5) - 2;
      g.drawImage(SimpleCanvas.m_Back[3], shakeX, shakeY, 0);
      SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);
      byte artefactPartCount = artefactData[m_FieldArtefactId][2];
      int artefactX = SimpleCanvas.rnd(5) - 2;
      int artefactY = SimpleCanvas.rnd(5) - 2;
      try
      {
        // The picture name joins the current shrine name with a letter counted from 'a' by
        // m_FieldArtefactIdOffset, so offset 2 gives _c. A failed load is ignored.
        if(Artefact_Level_Complete == null)
        {
          char c = (char)(97 + m_FieldArtefactIdOffset);
          String path = "/shrine/stat_" + Shrine.names[getShrineNum() + 1] + "_" + c + ".png";
          System.out.println("====" + path);
          Artefact_Level_Complete = Image.createImage(path);
        }
      }
      catch(Exception e)
      { }
      // The picture is centred with jitter: x is (480 + random offset) / 2, and y works the same
      // way with AppHeight.
      g.drawRegion(Artefact_Level_Complete, 0, 0, Artefact_Level_Complete.getWidth(), Artefact_Level_Complete.getHeight(), 0, (artefactX += 480) >> 1, (artefactY + SimpleCanvas.AppHeight >> 1) - 0, Graphics.VCENTER | Graphics.HCENTER);
      GameMenu.drawText(g, 240, ((SimpleCanvas.AppHeight >> 1) - (Artefact_Level_Complete.getHeight() >> 1)) / 2, artefact_text_id[SimpleCanvas.g_location], 1, 33, true, 384, FontManager.instance.getFontHeight(1) >> 1);
      String label;
      try
      {
        label = ResourceManager.getStringData(168, SimpleCanvas.m_Texts);
      }
      catch(Exception e)
      {
    	  ErrorReporter.report(e);
        label = "Continue";
      }
      // The button spans x 80 to 400 in a row BUTTON_HEIGHT tall that starts 2 * BUTTON_HEIGHT
      // above the bottom, the same area touchEvent tests.
      GameMenu.drawButton(g, 80, (short)(SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2), 240 + 80, SimpleMidlet.BUTTON_HEIGHT, selectedContinue > 0, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, label, true);
      return;
    } else
    {
      return;
    }
  }

  /**
   * Draws left-aligned at x, without centring.
   */
  void drawScore(Graphics g, int x, int y, int value, boolean prefix, boolean prefixOnly)
  {
    drawScore(g, x, y, value, prefix, prefixOnly, false);
  }

  /**
   * Draws a value in the score font, optionally after glyph 11. A value above 100 draws its
   * hundreds digit and keeps the remainder, a value above 10 draws a tens digit, and the units
   * digit is always drawn. Example: 250 draws 2, 5, 0 and 47 draws 4, 7.
   */
  void drawScore(Graphics g, int x, int y, int value, boolean prefix, boolean prefixOnly, boolean centered)
  {
    // Centring moves x left by half a glyph for each glyph that will be drawn.
    if(centered)
    {
      if(prefix)
      {
        x -= ScoreFontW / 2;
      }
      if(value > 100)
      {
        x -= ScoreFontW / 2;
      }
      if(value > 10)
      {
        x -= ScoreFontW / 2;
      }
      x -= ScoreFontW / 2;
    }
    if(prefix)
    {
      g.drawRegion(m_ScoreFont, 11 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.LEFT | Graphics.VCENTER);
      x += ScoreFontW;
      if(prefixOnly)
      {
        return;
      }
    }
    if(value > 100)
    {
      g.drawRegion(m_ScoreFont, (value / 100) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.LEFT | Graphics.VCENTER);
      x += ScoreFontW;
      value %= 100;
    }
    if(value > 10)
    {
      g.drawRegion(m_ScoreFont, (value / 10) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.LEFT | Graphics.VCENTER);
      x += ScoreFontW;
    }
    g.drawRegion(m_ScoreFont, (value % 10) * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, x, y, Graphics.LEFT | Graphics.VCENTER);
  }

  /**
   * Linear search: returns the first index that holds value, or array.length when the value is
   * absent, and callers use the result directly as an image column.
   */
  int getElementIndexFromArray(byte array[], byte value)
  {
    boolean found = false;
    int length = array.length;
    int index = 0;
    do
    {
      if(index >= length || found)
      {
        break;
      }
      if(array[index] == value)
      {
        found = true;
      } else
      {
        index++;
      }
    } while(true);
    return index;
  }

  /**
   * Converts pixel x to a 1-based board column. Integer division truncates toward zero, so up to
   * 59 px left of the board also gives 1. Example: x = 130 gives 3.
   */
  int getElementX(int x)
  {
    return 1 + (x - GAME_FIELD_OFFSET_X) / GAME_FIELD_CELL_W;
  }

  /**
   * Converts pixel y to a 1-based board row. Example: y = 400 gives 1 + 240 / 60 = 5.
   */
  int getElementY(int y)
  {
    return 1 + (y - GAME_FIELD_OFFSET_Y) / GAME_FIELD_CELL_H;
  }

  /**
   * Counts the shrine markers (-2 in a level's first cell) before g_location and subtracts one,
   * never going below 0; returns 0 when no levels are loaded.
   */
  int getShrine()
  {
    if(levelData == null)
    {
      return 0;
    }
    int count = 0;
    for(int i = 0; i < SimpleCanvas.g_location; i++)
    {
      if(levelData[i][0] == -2)
      {
        count++;
      }
    }

    return count <= 0 ? 0 : count - 1;
  }

  /**
   * Number of level entries between the last marker before g_location and the next marker, or 3 if
   * no marker follows. Example: markers at 0 and 13 with g_location 5 give 13 - 1 = 12.
   */
  int getShrineLevels()
  {
    int start = 0;
    for(int i = 0; i < SimpleCanvas.g_location; i++)
    {
      if(levelData[i][0] == -2)
      {
        start = i + 1;
      }
    }

    for(int i = start; i < levelData.length; i++)
    {
      if(levelData[i][0] == -2)
      {
        return i - start;
      }
    }

    return 3;
  }

  /**
   * Like getShrine but not clamped: returns -1 without level data or before the first marker, and
   * callers add 1 to index Shrine.names. Example: markers at 0 and 13 with g_location 20 give 1.
   */
  int getShrineNum()
  {
    if(levelData == null)
    {
      return -1;
    }
    int count = 0;
    for(int i = 0; i < SimpleCanvas.g_location; i++)
    {
      if(levelData[i][0] == -2)
      {
        count++;
      }
    }

    return count - 1;
  }

  /**
   * Position of g_location after the last marker before it; with a marker at 0, g_location 5 gives
   * 4.
   */
  int getShrineSubLevel()
  {
    int start = 0;
    for(int i = 0; i < SimpleCanvas.g_location; i++)
    {
      if(levelData[i][0] == -2)
      {
        start = i + 1;
      }
    }

    return SimpleCanvas.g_location - start;
  }

  /**
   * Ends a level: shows the statistics, advances g_location, carries the artefact counters over
   * and sets state 2. In the demo build, play stops after location 1 and returns to the menu. If
   * the new location is a shrine marker, it is stepped over and the canvas enters the shrine for
   * the current shrine number.
   */
  void gotoStatsScreen()
  {
    SimpleCanvas.instance.showStats();
    SimpleCanvas.g_location++;
    m_FieldArtefactParts = SimpleCanvas.g_artefactParts;
    m_FieldArtefactPartsCollect = SimpleCanvas.g_artefactPartsCollect;
    m_CurrentState = 2;
    // Which menu state and hint follow depends on whether mg_link is set.
    if(SimpleMidlet.gDemoVersion && SimpleCanvas.g_location > 1)
    {
      SimpleCanvas.instance.menu.resetGame(true);
      SimpleCanvas.currentState = 0;
      if(SimpleCanvas.mg_link != null)
      {
        SimpleCanvas.instance.menu.m_bCurrentState = 15;
        SimpleCanvas.initHint((short)480, SimpleCanvas.AppHeight, (short)200, 0x3b9ac9ff, (byte)1);
      } else
      {
        SimpleCanvas.instance.menu.m_bCurrentState = 16;
        SimpleCanvas.initHint((short)480, SimpleCanvas.AppHeight, (short)202, 0x3b9ac9ff, (byte)1);
      }
      SimpleCanvas.instance.menu.redraw = true;
      SimpleCanvas.instance.menu.menuLayoutItem = 0;
      releaseGameField();
    } else
    if(levelData[ SimpleCanvas.g_location][0] == -2)
    {
      System.out.println("go to SHRINEE!!!!!!!!!!");
      // The new g_location was checked after the increment, so this marker is the level that would
      // have been played next, and it is stepped over before the shrine starts.
      SimpleCanvas.g_location++;
      SimpleCanvas.currentState = 3;
      SimpleCanvas.instance.shrine.init(getShrineNum());
    }
  }

  /**
   * Prepares the board for SimpleCanvas.g_location, from the level table or, when continuing, from
   * the saved board, and restores counters from SimpleCanvas. A shrine marker entry instead
   * releases the field and hands control to the canvas.
   */
  void initGameField()
  {
    start_timer = false;
    amulet_sound = false;
    Artefact_Level_Complete = null;
    LevelBackground = null;
    if(this.levelData[ SimpleCanvas.g_location][0] == -2)
    {
      SimpleCanvas.g_ispy = 1;
      SimpleCanvas.ispy_location = this.levelData[SimpleCanvas.g_location][1];
      SimpleCanvas.currentState = 2;
      // releaseGameField sets m_CurrentState to 0, so the state is assigned after it.
      releaseGameField();
      m_CurrentState = 1;
      m_GameFieldElemens[2] = null;
    } else
    {
      gamePoints = SimpleCanvas.g_points;
      gameLives = SimpleCanvas.g_lives;
      gameBomb = SimpleCanvas.g_bomb;
      // godMode ensures at least one bomb and one lighting at the start of a level.
      if(SimpleCanvas.godMode && gameBomb < 1)
      {
        gameBomb++;
      }
      bomb = false;
      gameHourglass = SimpleCanvas.g_hourglass;
      gameSwap = SimpleCanvas.g_swap;
      swap = false;
      gameLighting = SimpleCanvas.g_light;
      if(SimpleCanvas.godMode && gameLighting < 1)
      {
        gameLighting++;
      }
      lighting = false;
      lighting_init = false;
      poseidonEnergy = SimpleCanvas.g_amuletEnergy;
      amuletClipHeight = 0;
      poseidon = false;
      poseidon_init = false;
      // Hint flags are written back so the canvas keeps them across levels.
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
        // Shard sheet for the current shrine; a failed load is ignored.
        m_GameFieldElemens[2] = Image.createImage(new StringBuilder().append("/").append(Shrine.names[getShrineNum() + 1]).append("-shards.png").toString());
      }
      catch(Exception e)
      { }
      points.removeAllElements();
      points_coords.removeAllElements();
      points_time.removeAllElements();
      last_level_time = 0;
      last_level_timebonus = 0;
      last_level_score = 0;
      m_amulettime = 0;
      m_amuletoffset = 0;
      showLost = false;
      // When continuing, the saved part counts are kept; on a fresh board they start at 0 and the
      // cell scan below counts the shards.
      if(creategamefield)
      {
        m_FieldArtefactParts = SimpleCanvas.g_artefactParts;
        m_FieldArtefactPartsCollect = SimpleCanvas.g_artefactPartsCollect;
      } else
      {
        m_FieldArtefactParts = 0;
        m_FieldArtefactPartsCollect = 0;
      }
      m_FieldArtefactPartsView = 0;
      timeup = false;
      m_FieldArtefactId = levelArtefactId[ SimpleCanvas.g_location];
      m_FieldArtefactIdOffset = 0;
      // Counts the levels since the last marker before g_location, used as the row in the shard
      // sheet. Example: a marker at 0 and g_location 5 give 4.
      for(int i = 0; i < SimpleCanvas.g_location;)
      {
        m_FieldArtefactIdOffset = this.levelData[i++][0] != -2 ? (byte)(m_FieldArtefactIdOffset + 1) : 0;
      }

      try
      {
        if(LevelBackground == null)
        {
          LevelBackground = SimpleCanvas.m_Back[0];
        }
      }
      catch(Exception e)
      { }
      trashOnField = 0;
      // No garbage spawns in cycle 0.
      if(SimpleCanvas.g_cycle > 0)
      {
        maxTrash = (byte)(maxTrashOnField + addTrash * (SimpleCanvas.g_cycle - 1));
        if(maxTrash > absoluteMaxTrashOnField)
        {
          maxTrash = absoluteMaxTrashOnField;
        }
      } else
      {
        maxTrash = 0;
      }
      for(int col = 0; col < 10; col++)
      {
        boolean findBottom = true;
        for(int row = 0; row < 10; row++)
        {
          if(m_bFieldElements[row][col] != null)
          {
            m_bFieldElements[row][col] = null;
          }
          // Border cells are -1, so neighbour checks never match them.
          if(row == 0 || col == 0 || row == 9 || col == 9)
          {
            m_bField[row][col] = ELEMENT_INVISIBLE;
          } else
          if(SimpleCanvas.g_newGame || !creategamefield)
          {
            // Level cells are row-major 8x8, so cell (col, row) is entry (col - 1) + (row - 1) *
            // 8; the saved board uses row * 10 + col.
            m_bField[row][col] = this.levelData[ SimpleCanvas.g_location][(col - 1) + ((row - 1) * 8)];
          } else
          {
            m_bField[row][col] = SimpleCanvas.g_level[row * 10 + col];
            if(m_bField[row][col] > 1)
            {
              findBottom = true;
            }
          }
          m_bFieldElements[row][col] = new GameFieldElement();
          // Empty cells of a fresh level become random chips; a restored board keeps them empty so
          // that checkFallItems refills them.
          if(m_bField[row][col] == ELEMENT_EMPTY)
          {
            if(SimpleCanvas.g_newGame || !creategamefield)
            {
              m_bField[row][col] = (byte)(SimpleCanvas.rnd(5) + ELEMENT_TYPE1);
              m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - FIELD_VERTICAL_ELEMENTS + 2, (byte)0);
              findBottom = true;
            } else
            {
              m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - FIELD_VERTICAL_ELEMENTS + 2, (byte)0);
              findBottom = true;
            }
          } else
          if(m_bField[row][col] >= ELEMENT_STATE_LOCK)
          {
            // Codes from ELEMENT_STATE_LOCK up are lock or freeze states: the cell gets a random
            // chip that carries the state.
            byte state = m_bField[row][col];
            m_bField[row][col] = (byte)(SimpleCanvas.rnd(5) + ELEMENT_TYPE1);
            m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - FIELD_VERTICAL_ELEMENTS + 2, state);
            findBottom = true;
          } else
          {
            // m_FeildBottoms[col] records the row above a hole or border cell, but only while
            // findBottom is armed. Row 0 is a border, so each column first records -1; only cells
            // that re-arm findBottom let a later hole, or border row 9, set a real bottom.
            // Example: a column of random chips gets bottom 8.
            if(m_bField[row][col] == 0 && findBottom)
            {
              m_FeildBottoms[col] = (byte)(row - 1);
              findBottom = false;
            }
            if(m_bField[row][col] == -1 && findBottom)
            {
              m_FeildBottoms[col] = (byte)(row - 1);
              findBottom = false;
            }
            if(SimpleCanvas.g_newGame || !creategamefield)
            {
              m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - FIELD_VERTICAL_ELEMENTS + 2, (byte)0);
              // Shards on a fresh board are numbered 1, 2, ... in scan order, column by column
              // from the top.
              if(m_bField[row][col] == 2)
              {
                m_FieldArtefactParts++;
                m_bFieldElements[row][col].m_artefactPart = m_FieldArtefactParts;
              }
            } else
            {
              m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - FIELD_VERTICAL_ELEMENTS + 2, (byte)0);
              if(m_bField[row][col] == 2)
              {
                // A restored board takes the shard number or the lock state from the saved state
                // array.
                m_bFieldElements[row][col].m_artefactPart = SimpleCanvas.g_levelState[(row * 10) + col];
              } else
              {
                m_bFieldElements[row][col].m_state = SimpleCanvas.g_levelState[(row * 10) + col];
              }
            }
          }
          // Each element is placed at row - 8 and told to fall 8 rows, and each column starts 250
          // ms after the one before, so column 4 starts after 1000 ms.
          m_bFieldElements[row][col].fall(FIELD_VERTICAL_ELEMENTS - 2);
          m_bFieldElements[row][col].m_fallingDelay = (short)(col * 250);
        }

      }

      SimpleCanvas.g_artefactParts = m_FieldArtefactParts;
      SimpleCanvas.g_artefactPartsCollect = m_FieldArtefactPartsCollect;
      m_GameFieldSelectionX = 5;
      m_GameFieldSelectionY = 5;
      m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
      m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 60 + 130 << 16;
      m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;
      m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;
      // Removes ready-made lines so the level does not start with free matches.
      removeMatch();
      // Level time is stored in seconds and used in milliseconds.
      startTime = levelTime[SimpleCanvas.g_location] * 1000;
      if(SimpleCanvas.g_newGame || !creategamefield)
      {
        currentTime = levelTime[SimpleCanvas.g_location] * 1000;
        totalTime = levelTime[SimpleCanvas.g_location] * 1000;
      } else
      {
        currentTime = SimpleCanvas.g_levelTime;
        totalTime = SimpleCanvas.g_levelTimeTotal;
      }
      // m_matchmap_update and animation make update wait for the drop-in and then check the board.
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
   * Returns false as soon as any existing element reports isNotActive(); usePoseidon requires
   * true.
   */
  boolean isActive()
  {
    for(int i = 0; i < 10; i++)
    {
      for(int j = 0; j < 10; j++)
      {
        GameFieldElement element = m_bFieldElements[j][i];
        if(element != null && element.isNotActive())
        {
          return false;
        }
      }

    }

    return true;
  }

  /**
   * Handles key and game-action input. In state 5 any key starts the continue countdown. In state
   * 4, m_SelectionLevel decides what keys do: 0 moves along the bonus bar, 1 moves or selects on
   * the board, 2 handles the pause corner. Key codes 48 to 56 are the number keys 0 to 8, and
   * actions 1, 2, 5, 6 and 8 are the MIDP UP, LEFT, RIGHT, DOWN and FIRE actions.
   */
  void keyboardEvent(int keyCode, int action)
  {
    if(m_CurrentState == 5)
    {
      // update decrements selectedContinue by one per call and calls gotoStatsScreen when it
      // reaches 0.
      selectedContinue = 4;
    } else
    if(m_CurrentState == 4)
    {
      if(keyCode == SimpleCanvas.SOFTKEY_LEFT)
      {
        m_SelectionLevel = 0;
      }
      if(keyCode == SimpleCanvas.SOFTKEY_RIGHT)
      {
        if(MoveCursor)
        {
          return;
        }
        SimpleCanvas.instance.pauseApp();
      }
      if(keyCode == 48)
      {
        usePoseidon();
      }
      // No further input is handled once all shards are collected or while MoveCursor is set.
      if(m_FieldArtefactPartsCollect == m_FieldArtefactParts || MoveCursor)
      {
        return;
      }
      if(m_SelectionLevel == 0)
      {
        if(6 == action || 56 == keyCode)
        {
          m_SelectionLevel = 1;
          initMoveCursor = false;
          MoveCursor = false;
          m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
          m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 60 + 130 << 16;
          MoveCursor = true;
        } else
        {
          if(2 == action || 52 == keyCode)
          {
            // Left and right cycle the bonus selection over 0 to 4, wrapping at both ends.
            m_BonusSelected = (byte)(m_BonusSelected - 1 >= 0 ? m_BonusSelected - 1 : 4);
          }
          if(5 == action || 54 == keyCode)
          {
            m_BonusSelected = (byte)(m_BonusSelected + 1 >= 5 ? 0 : m_BonusSelected + 1);
          }
          boolean used = false;
          if(8 == action || 53 == keyCode)
          {
            if(MoveCursor)
            {
              return;
            }
            // Fire activates the selected bonus: 0 lighting, 1 hourglass, 2 amulet, 3 bomb, 4
            // swap. On success, focus moves to cell (5, 5) and the level clock starts.
            switch(m_BonusSelected)
            {
            case 0: // '\0'
              used = useLighting();
              bonus_cursor_offset = 4;
              break;

            case 1: // '\001'
              // useHourglass always returns false, so focus stays on the bonus bar after using it.
              used = useHourglass();
              break;

            case 2: // '\002'
              used = usePoseidon();
              break;

            case 3: // '\003'
              used = useBomb();
              bonus_cursor_offset = 5;
              break;

            case 4: // '\004'
              used = useSwap();
              bonus_cursor_offset = 6;
              break;
            }
            bonus_cursor = used;
            if(used)
            {
              m_SelectionLevel = 1;
              m_GameFieldSelectionX = 5;
              m_GameFieldSelectionY = 5;
              start_timer = true;
            }
          }
          initMoveCursor = false;
          MoveCursor = false;
          // The cursor moves to the selected icon when nothing was activated, and to the board
          // cell otherwise.
          if(!used)
          {
            m_GameFieldSelectionTargetXCalc = m_BonusOffset[m_BonusSelected][0] << 16;
            m_GameFieldSelectionTargetYCalc = m_BonusOffset[m_BonusSelected][1] << 16;
          } else
          {
            m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
            m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 60 + 130 << 16;
          }
          MoveCursor = true;
        }
      } else
      if(m_SelectionLevel == 1)
      {
        if(1 == action || 50 == keyCode)
        {
          // With one cell selected and no bonus cursor, a direction key picks the neighbour as the
          // second cell; at the board edge, or otherwise, the cursor just moves. Direction codes
          // for nextElementSelect are 0 left, 1 up, 2 right and 3 down.
          if(m_ElementIndex == 2 && m_GameFieldSelectionY > 1 && !bonus_cursor)
          {
            makeMove(m_GameFieldSelectionX, (byte)(m_GameFieldSelectionY - 1), swap);
          } else
          {
            nextElementSelect(1);
          }
        }
        if(6 == action || 56 == keyCode)
        {
          if(m_ElementIndex == 2 && m_GameFieldSelectionY < 8 && !bonus_cursor)
          {
            makeMove(m_GameFieldSelectionX, (byte)(m_GameFieldSelectionY + 1), swap);
          } else
          {
            nextElementSelect(3);
          }
        }
        if(2 == action || 52 == keyCode)
        {
          if(m_ElementIndex == 2 && m_GameFieldSelectionX > 1 && !bonus_cursor)
          {
            makeMove((byte)(m_GameFieldSelectionX - 1), m_GameFieldSelectionY, swap);
          } else
          {
            nextElementSelect(0);
          }
        }
        if(5 == action || 54 == keyCode)
        {
          if(m_ElementIndex == 2 && m_GameFieldSelectionX < 8 && !bonus_cursor)
          {
            makeMove((byte)(m_GameFieldSelectionX + 1), m_GameFieldSelectionY, swap);
          } else
          {
            nextElementSelect(2);
          }
        }
        if(action == 8 || keyCode == 53)
        {
          if(MoveCursor)
          {
            return;
          }
          // Fire adds the current cell to the pair, as its first or second cell.
          makeMove(m_GameFieldSelectionX, m_GameFieldSelectionY, swap);
        }
        initMoveCursor = false;
        MoveCursor = false;
        m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
        m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 60 + 130 << 16;
        MoveCursor = true;
      } else
      if(m_SelectionLevel == 2)
      {
        if(1 == action || 50 == keyCode)
        {
          m_SelectionLevel = 1;
          initMoveCursor = false;
          MoveCursor = false;
          m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
          m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 60 + 130 << 16;
          MoveCursor = true;
        } else
        {
          if(action == 8 || keyCode == 53)
          {
            if(MoveCursor)
            {
              return;
            }
            SimpleCanvas.instance.pauseApp();
          }
          initMoveCursor = false;
          initMoveCursor = false;
          MoveCursor = false;
          // The pause-corner target is half the bottom HUD height in from the bottom-right corner.
          m_GameFieldSelectionTargetXCalc = 480 - (m_GameFieldElemens[7].getHeight() >> 1) << 16;
          m_GameFieldSelectionTargetYCalc = SimpleCanvas.AppHeight - (m_GameFieldElemens[7].getHeight() >> 1) << 16;
          MoveCursor = true;
        }
      }
    }
  }

  /**
   * Adds cell (x, y) to the pair in m_MoveElement. Once two cells are held, the swap starts if
   * they are orthogonal neighbours, or at any distance in swap mode; otherwise the new cell
   * becomes the only selection.
   */
  void makeMove(byte x, byte y, boolean swapMode)
  {
    // Refused while animating or on a locked, frozen, garbage, wall, hole or empty cell, except in
    // lighting or bomb mode. Lighting still refuses holes, swap mode refuses anything but chips,
    // and nothing is added once four entries exist.
    if((animation || m_bFieldElements[y][x].m_state > 0 || m_bFieldElements[y][x].m_type == ELEMENT_GARBAGE || m_bFieldElements[y][x].m_type == ELEMENT_WALL || m_bFieldElements[y][x].m_type == 0 || m_bFieldElements[y][x].m_type == 1) && !lighting && !bomb || lighting && m_bFieldElements[y][x].m_type == 0 || swapMode && m_bFieldElements[y][x].m_type < ELEMENT_TYPE1 || m_ElementIndex > 3)
    {
      return;
    }
    // Selecting the first cell again clears the selection.
    if(m_MoveElement[0] == x && m_MoveElement[1] == y)
    {
      m_ElementMoved = 0;
      m_ElementIndex = 0;
      m_SelectAnimation = 0;
      m_SelectedAnimationTime = 0;
      m_MoveElement[0] = -1;
      m_MoveElement[1] = -1;
      return;
    }
    m_MoveElement[m_ElementIndex++] = x;
    m_MoveElement[m_ElementIndex++] = y;
    if(m_ElementIndex == 2 && !bomb && !lighting)
    {
    }
    m_GameFieldSelectionX = x;
    m_GameFieldSelectionY = y;
    m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * GAME_FIELD_CELL_W << 16;
    m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * GAME_FIELD_CELL_H << 16;
    if(m_ElementIndex == 4)
    {
      m_SelectionShowIdleTime = 0;
      // Adjacency is a Manhattan distance of 1: (3, 4) and (4, 4) swap, but (3, 4) and (4, 5) do
      // not.
      if(Math.abs(m_MoveElement[0] - m_MoveElement[2]) + Math.abs(m_MoveElement[1] - m_MoveElement[3]) != 1 && !swapMode)
      {
        if(!swapMode)
        {
          m_ElementIndex = 0;
          m_MoveElement[m_ElementIndex++] = x;
          m_MoveElement[m_ElementIndex++] = y;
        }
        SimpleCanvas.playSfx(6);
        m_ElementIndex = 2;
      } else
      {
        if(swapMode)
        {
          bonus_cursor = false;
        }
        // update picks up m_ElementMoved = 1 and animates the swap; start_timer starts the level
        // clock on the first move.
        m_ElementMoved = 1;
        m_SelectAnimation = 0;
        m_SelectedAnimationTime = 0;
        start_timer = true;
        SimpleCanvas.playSfx(9);
      }
    }
  }

  /**
   * Moves the cursor in a direction to the next cell with a code of at least 1, skipping holes and
   * borders. Left and right wrap around the row, so a row holding the cursor's own playable cell
   * ends the search at worst back on it. Moving up past the top gives focus to the bonus bar, and
   * moving down stops at the bottom without moving.
   */
  void nextElementSelect(int direction)
  {
    short x = (short)m_GameFieldSelectionX;
    short y = (short)m_GameFieldSelectionY;
    if(direction == 0)
    {
      for(x -= 1; m_bField[y][x] < 1; x = (short)(x <= 0 ? 9 : x - 1)) { }
      m_GameFieldSelectionX = (byte)x;
      m_GameFieldSelectionY = (byte)y;
    }
    if(direction == 1)
    {
      for(y -= 1; m_bField[y][x] < 1; y = (short)(y <= 0 ? 0 : y - 1))
      {
        if(y <= 0)
        {
          m_SelectionLevel = 0;
          initMoveCursor = false;
          MoveCursor = false;
          m_GameFieldSelectionTargetXCalc = m_BonusOffset[m_BonusSelected][0] << 16;
          m_GameFieldSelectionTargetYCalc = m_BonusOffset[m_BonusSelected][1] << 16;
          MoveCursor = true;
          return;
        }
      }

      m_GameFieldSelectionX = (byte)x;
      m_GameFieldSelectionY = (byte)y;
    }
    if(direction == 2)
    {
      x++;
      while(m_bField[y][x] < 1) 
      {
          x = (short)(x >= 9 ? 0 : x + 1);
      }
      m_GameFieldSelectionX = (byte)x;
      m_GameFieldSelectionY = (byte)y;
    }
    if(direction == 3)
    {
      y++;
      while(m_bField[y][x] < 1) 
      {
        if(y >= 9)
        {
          return;
        }
        y++;
      }

      m_GameFieldSelectionX = (byte)x;
      m_GameFieldSelectionY = (byte)y;
    }
  }

  /**
   * Deals a new board when no moves remain: every chip gets a random type, while pickups, shards,
   * walls and states stay. All elements drop in again, column by column 250 ms apart, and
   * ready-made lines are then removed.
   */
  void refillElementsCreate()
  {
    for(int col = 0; col < 10; col++)
    {
      for(int row = 0; row < 10; row++)
      {
        byte artefactPart = m_bFieldElements[row][col].m_artefactPart;
        byte state = m_bFieldElements[row][col].m_state;
        if(m_bField[row][col] >= ELEMENT_TYPE1 && m_bField[row][col] <= ELEMENT_TYPE5)
        {
          m_bField[row][col] = (byte)(SimpleCanvas.rnd(5) + ELEMENT_TYPE1);
        }
        m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - FIELD_VERTICAL_ELEMENTS + 2, state);
        m_bFieldElements[row][col].fall(8, false);
        m_bFieldElements[row][col].m_fallingDelay = (short)(col * 250);
        m_bFieldElements[row][col].m_artefactPart = artefactPart;
      }

    }

    removeMatch();
    SimpleCanvas.playSfx(8);
  }

  /**
   * Starts the board's drop before a new deal: every element falls eight rows, each column after a
   * delay of 200 ms plus rnd(50).
   */
  void refillElementsDrop()
  {
    for(int col = 0; col < 10; col++)
    {
      int delay = SimpleCanvas.rnd(50) + 200;
      for(int row = 0; row < 10; row++)
      {
        m_bFieldElements[row][col].fall(8, false);
        m_bFieldElements[row][col].m_fallingDelay = (short)delay;
      }

    }

  }

  /**
   * Frees images, level tables and elements; drop_update keeps update idle meanwhile. A new game
   * is flagged when no lives remain, unless g_ispy is 1, and g_location then returns to the start
   * of the map. The state goes to 0, so the next update starts from the intro.
   */
  void releaseGameField()
  {
    drop_update = true;
    redraw = false;
    init = false;
    light_line = false;
    m_ScoreFont = null;
    mImageHighlight = null;
    mImagePause = null;
    for(int i = 0; i < m_GameFieldElemens2.length; i++)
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
    garbage_elements.removeAllElements();
    lighing_elements.removeAllElements();
    available_moves.removeAllElements();
    // initGameField sets g_ispy to 1 before releasing the field at a shrine marker, which keeps
    // that release from flagging a new game.
    SimpleCanvas.g_newGame = gameLives <= 0 && SimpleCanvas.g_ispy != 1;
    if(SimpleCanvas.g_newGame)
    {
      SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location];
    }
    // Passes update_data, which is true only after createGameField has finished, then clears it.
    SimpleCanvas.updateData(update_data);
    update_data = false;
    for(int i = 0; i < 10; i++)
    {
      for(int j = 0; j < 10; j++)
      {
        m_bFieldElements[j][i] = null;
      }

    }

    artefactData = null;
    try
    {
			// Requests garbage collection and waits 500 ms, blocking the calling thread.
			c2ma.android.J2MEProxy.gc();
			Thread.sleep(500);
    }
    catch(Exception e)
    { }
    m_CurrentState = 0;
    drop_update = false;
    System.out.println("Release gamefield!!");
  }

  // replaces pieces of initial matches with a type not used by their neighbours
  void removeMatch()
  {
    // gameHourglass is zeroed during the check and restored afterwards.
    num_of_Hourglass = gameHourglass;
    gameHourglass = 0;
    // checkMatch(false) marks lines without scoring and clears the popups.
    if(checkMatch(false))
    {
      byte candidate = ELEMENT_TYPE5;
      byte nextType = 0;
      byte prevType = 0;
      byte ownType = 0;
      for(int row = 1; row < 9; row++)
      {
        for(int col = 1; col < 9; col++)
        {
          if(!m_bMatchMap[row][col])
          {
            continue;
          }
          // For the middle of a vertical line, the replacement must differ from the cell itself
          // and from its left and right neighbours; for a horizontal middle, from itself and the
          // cells above and below. ELEMENT_TYPE5 in candidate means no middle was found.
          if(m_bMatchMap[row - 1][col] && m_bMatchMap[row + 1][col])
          {
            ownType = m_bFieldElements[row][col].m_type;
            prevType = m_bFieldElements[row][col - 1].m_type;
            nextType = m_bFieldElements[row][col + 1].m_type;
            candidate = ELEMENT_TYPE1;
          } else
          if(m_bMatchMap[row][col - 1] && m_bMatchMap[row][col + 1])
          {
            ownType = m_bFieldElements[row][col].m_type;
            prevType = m_bFieldElements[row - 1][col].m_type;
            nextType = m_bFieldElements[row + 1][col].m_type;
            candidate = ELEMENT_TYPE1;
          }
          if(candidate != ELEMENT_TYPE1)
          {
            continue;
          }
          // Takes the lowest chip code not excluded; with at most three exclusions the result is
          // at most ELEMENT_TYPE4. Example: own type 10 with neighbours 11 and 12 gives 13.
          for(; ownType == candidate || prevType == candidate || nextType == candidate; candidate++) { }
          m_bFieldElements[row][col].m_type = candidate;
          m_bField[row][col] = candidate;
          m_bMatchMap[row][col] = false;
          candidate = ELEMENT_TYPE5;
        }

      }

      for(int row = 1; row < 9; row++)
      {
        for(int col = 1; col < 9; col++)
        {
          m_bMatchMap[row][col] = false;
        }

      }

    }
    gameHourglass = num_of_Hourglass;
  }

  /**
   * Touch press: in state 5 it checks the continue button; in state 4, while shards remain and no
   * lighting runs, it checks the bottom HUD strip, the middle of the top HUD and the board.
   */
  void touchEvent(int x, int y)
  {
    lastTouchX = -1;
    lastTouchY = -1;
    if(m_CurrentState == 5)
    {
      if(x > 80 && y > (short)(SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2) && x < 400 && y < (short)(SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2) + SimpleMidlet.BUTTON_HEIGHT)
      {
        selectedContinue = 4;
      }
    } else
    if(m_CurrentState == 4 && m_FieldArtefactPartsCollect != m_FieldArtefactParts)
    {
      if(!using_lighting)
      {
        if(y > SimpleCanvas.AppHeight - m_GameFieldElemens[7].getHeight())
        {
          // The strip is split into fifths of 480 px: 0 hourglass, 1 lighting, 2 pause, 3 swap, 4
          // bomb. Example: x = 300 gives 3, swap.
          m_BonusSelected = (byte)(x * 5 / 480);
          switch(m_BonusSelected)
          {
          default:
            break;

          case 0: // '\0'
            useHourglass();
            break;

          case 1: // '\001'
            useLighting();
            bonus_cursor_offset = 4;
            break;

          case 2: // '\002'
            SimpleCanvas.instance.pauseApp();
            break;

          case 3: // '\003'
            useSwap();
            bonus_cursor_offset = 6;
            break;

          case 4: // '\004'
            useBomb();
            bonus_cursor_offset = 5;
            break;
          }
          start_timer = true;
        }
        if(y < m_GameFieldElemens[6].getHeight() && x > SimpleCanvas.AppWidth / 3 && x < (SimpleCanvas.AppWidth * 2) / 3)
        {
          usePoseidon();
        }
        // A board touch selects the cell under it and remembers the point, so touchReleaseEvent
        // can turn a drag into a direction.
        if(x > GAME_FIELD_OFFSET_X && x < GAME_FIELD_OFFSET_X + MAX_VERTICAL_ELEMENTS * GAME_FIELD_CELL_W && y > GAME_FIELD_OFFSET_Y && y < GAME_FIELD_OFFSET_Y + MAX_HORIZONTAL_ELEMENTS * GAME_FIELD_CELL_H)
        {
          lastTouchX = x;
          lastTouchY = y;
          makeMove((byte)((x - GAME_FIELD_OFFSET_X) / GAME_FIELD_CELL_W + 1), (byte)((y - GAME_FIELD_OFFSET_Y) / GAME_FIELD_CELL_H + 1), swap);
        }
      }
    }
  }

  /**
   * Turns a drag from the press cell to the release cell into a direction key along the longer
   * axis; equal cells do nothing. MoveCursor is cleared first so keyboardEvent accepts the key.
   * Example: from (3, 4) to (5, 4) sends right.
   */
  void touchReleaseEvent(int x, int y)
  {
    if(lastTouchX >= 0 && !using_lighting && m_CurrentState == 4 && m_FieldArtefactPartsCollect != m_FieldArtefactParts)
    {
      int startX = getElementX(lastTouchX);
      int endX = getElementX(x);
      int startY = getElementY(lastTouchY);
      int endY = getElementY(y);
      if(Math.abs(startX - endX) >= Math.abs(startY - endY))
      {
        if(startX > endX)
        {
          MoveCursor = false;
          keyboardEvent(0, 2);
        } else
        if(endX > startX)
        {
          MoveCursor = false;
          keyboardEvent(0, 5);
        }
      } else
      if(startY > endY)
      {
        MoveCursor = false;
        keyboardEvent(0, 1);
      } else
      if(endY > startY)
      {
        MoveCursor = false;
        keyboardEvent(0, 6);
      }
    }
  }

  /**
   * Advances one frame of delta ms. States 0 to 2 show the intro, location and map splashes as
   * needed, state 3 loads everything the first time and afterwards resets the level, state 4 runs
   * play and state 5 the artefact screen. Nothing runs while drop_update is set.
   */
  void update(long delta)
  {
    if(!drop_update){
    if(poseidonChargeTime >= 0)
    {
      poseidonChargeTime--;
    }
    // Past location 58, the end-screen hint is shown once; when it closes, play restarts at
    // location 0 in the next cycle.
    if(SimpleCanvas.g_location > 58)
    {
      if(!SimpleCanvas.showSplash && !showEndScreen)
      {
        SimpleCanvas.initHint((short)480, SimpleCanvas.AppHeight, (short)50, 60000, (byte)0);
        showEndScreen = true;
        return;
      } else
      if(showEndScreen && !SimpleCanvas.showHint)
      {
        SimpleCanvas.g_location = 0;
        SimpleCanvas.ispy_location = 0;
        SimpleCanvas.g_cycle++;
        showEndScreen = false;
      } else
      {
        return;
      }
    }
    if(m_CurrentState == 0)
    {
      System.out.println("GAME_FIELD_STATE_GAMEINTRO");
      // A skipped intro, or a continued game, goes straight to loading.
      if(SimpleCanvas.g_skipintro || !SimpleCanvas.g_newGame)
      {
        m_CurrentState = 3;
      } else
      if(SimpleCanvas.g_ispy == 1)
      {
        m_CurrentState = 1;
        SimpleCanvas.g_ispy = 0;
      } else
      {
        redraw = false;
        SimpleCanvas.initSplash((byte)1, (byte)0, (byte)0);
        m_CurrentState = 1;
      }
    } else
    if(m_CurrentState == 1)
    {
      System.out.println((new StringBuilder()).append("SimpleCanvas.ispy_location= ").append(SimpleCanvas.ispy_location).toString());
      System.out.println((new StringBuilder()).append("SimpleCanvas.g_skipintro= ").append(SimpleCanvas.g_skipintro).toString());
      if(SimpleCanvas.g_skipintro)
      {
        m_CurrentState = 3;
      } else
      {
        redraw = false;
        SimpleCanvas.initSplash((byte)2, (byte)(SimpleCanvas.ispy_location + 1), SimpleCanvas.ispy_location);
        m_CurrentState = 2;
      }
    } else
    if(m_CurrentState == 2)
    {
      System.out.println("GAME_FIELD_STATE_LOCATIONMAP");
      if(SimpleCanvas.g_skipintro)
      {
        m_CurrentState = 3;
      } else
      {
        redraw = false;
        SimpleCanvas.initSplash((byte)4, (byte)-1, (byte)0);
        m_CurrentState = 3;
      }
    } else
    if(m_CurrentState == 3)
    {
      System.out.println("GAME_FIELD_STATE_INIT");
      try
      {
        // createGameField itself calls initGameField, so the first entry needs no second call.
        if(!init)
        {
          SimpleCanvas.initLoading((byte)20);
          createGameField();
          SimpleCanvas.loadingUpdate();
          init = true;
          SimpleCanvas.stopAll();
          m_CurrentState = 4;
        } else
        {
          m_CurrentState = 4;
          initGameField();
        }
      }
      catch(Exception e)
      {
        System.out.println("tutaj");
      }
    } else
    if(m_CurrentState == 4)
    {
      if(points.size() > 0)
      {
        for(int i = 0; i < points.size(); i++)
        {
          // Popups age by delta and are removed when their time runs out; i steps back after a
          // removal so the next entry is not skipped.
          int timeLeft = (int)(((Integer)points_time.elementAt(i)).intValue() - delta);
          if(timeLeft < 0)
          {
            points.removeElementAt(i);
            points_coords.removeElementAt(i);
            points_time.removeElementAt(i);
            i--;
          } else
          {
            points_time.setElementAt(new Integer(timeLeft), i);
          }
        }

      }
      // After 10 s without a move or animation, the trail shows the next available move, cycling
      // through the list.
      if(available_moves.size() > 0 && !m_SelectionShow && !animation && m_SelectionShowIdleTime >= 10000)
      {
        int move = ((Integer)available_moves.elementAt(currentAvailableMove)).intValue();
        currentAvailableMove = (byte)(currentAvailableMove + 1 < available_moves.size() ? currentAvailableMove + 1 : 0);
        // The rectangle spans from the top-left of the first cell to the bottom-right of the
        // second, and all trail points start at its top-left corner.
        m_SelectionRect[0] = (short)(((move >> 24) - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X);
        m_SelectionRect[1] = (short)((((move >> 16) & 0xff) - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y);
        m_SelectionRect[2] = (short)((((move >> 8) & 0xff) - 1) * GAME_FIELD_CELL_W + GAME_FIELD_CELL_W);
        m_SelectionRect[3] = (short)(((move & 0xff) - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y + GAME_FIELD_CELL_H);
        for(int i = 0; i < 20; i++)
        {
          m_SelectionCoordinates[i * 2] = m_SelectionRect[0];
          m_SelectionCoordinates[i * 2 + 1] = m_SelectionRect[1];
        }

        m_SelectionShowTime = 0;
        m_SelectionShow = true;
        m_SelectionHide = false;
      } else
      if(m_SelectionShow)
      {
        if(animation || m_SelectionShowIdleTime < 10000)
        {
          m_SelectionShow = false;
        }
        // After 10 s on screen, the head stops and the tail catches up; the trail disappears when
        // its first and last points meet.
        if(m_SelectionShowTime > 10000)
        {
          if(m_SelectionCoordinates[0] == m_SelectionCoordinates[38] && m_SelectionCoordinates[1] == m_SelectionCoordinates[39])
          {
            m_SelectionShow = false;
            m_SelectionHide = false;
          } else
          {
            m_SelectionHide = true;
          }
        } else
        {
          if(start_timer)
          {
            m_SelectionShowTime = (short)(int)((long)m_SelectionShowTime + delta);
          }
        }
      }
      // Idle time grows only while the clock runs and nothing animates; any animation resets it.
      if(start_timer && !animation)
      {
        m_SelectionShowIdleTime = (short)(int)((long)m_SelectionShowIdleTime + delta);
      } else
      {
        m_SelectionShowIdleTime = 0;
      }
      // the hint trail runs clockwise around the rectangle of the suggested move
      if(m_SelectionShow)
      {
        // The head moves 360 px per second in 4 px steps, and each step shifts all points one
        // place back. Example: 50 ms adds 18, which gives four steps (16 px) and leaves 2.
        m_SelectionLen = (short)((int)(360L * delta) / 1000 + m_SelectionLen);
        int step = 4;
        while(m_SelectionLen > 4)
        {
          m_SelectionLen -= 4;
          for(int i = 19; i >= 1; i--)
          {
            m_SelectionCoordinates[i * 2] = m_SelectionCoordinates[(i - 1) * 2];
            m_SelectionCoordinates[i * 2 + 1] = m_SelectionCoordinates[(i - 1) * 2 + 1];
          }

          if(m_SelectionHide)
          {
            break;
          }
          // The head runs clockwise: right along the top, down the right side, left along the
          // bottom, up the left side; a step that passes a corner spends its rest on the next
          // side.
          if(m_SelectionCoordinates[1] == m_SelectionRect[1])
          {
            if(m_SelectionCoordinates[0] + step < m_SelectionRect[2])
            {
              m_SelectionCoordinates[0] += step;
            } else
            {
              step -= m_SelectionRect[2] - m_SelectionCoordinates[0];
              m_SelectionCoordinates[0] = m_SelectionRect[2];
            }
          }
          if(m_SelectionCoordinates[0] == m_SelectionRect[2])
          {
            if(m_SelectionCoordinates[1] + step < m_SelectionRect[3])
            {
              m_SelectionCoordinates[1] += step;
            } else
            {
              step -= m_SelectionRect[3] - m_SelectionCoordinates[1];
              m_SelectionCoordinates[1] = m_SelectionRect[3];
            }
          }
          if(m_SelectionCoordinates[1] == m_SelectionRect[3])
          {
            if(m_SelectionCoordinates[0] - step > m_SelectionRect[0])
            {
              m_SelectionCoordinates[0] -= step;
            } else
            {
              step -= m_SelectionCoordinates[0] - m_SelectionRect[0];
              m_SelectionCoordinates[0] = m_SelectionRect[0];
            }
          }
          if(m_SelectionCoordinates[0] != m_SelectionRect[0])
          {
            continue;
          }
          if(m_SelectionCoordinates[1] - step > m_SelectionRect[1])
          {
            m_SelectionCoordinates[1] -= step;
            continue;
          }
          step -= m_SelectionCoordinates[1] - m_SelectionRect[1];
          m_SelectionCoordinates[1] = m_SelectionRect[1];
        }

      }
      // At full charge, the first levels show a one-time hint, and m_amuletoffset cycles 1 to 7,
      // one step per 100 ms.
      if(poseidonEnergy >= 0x10000)
      {
        if(!SimpleCanvas.showHint && !animation && !amulet_hint && SimpleCanvas.g_location < 2)
        {
          SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)131, 10000, (byte)0);
          amulet_hint = true;
        }
        if(m_amulettime >= 100)
        {
          m_amulettime -= 100;
          m_amuletoffset = (byte)(m_amuletoffset >= 7 ? 1 : m_amuletoffset + 1);
        } else
        {
          m_amulettime = (short)(int)((long)m_amulettime + delta);
        }
      } else
      {
        // While charging in the first cycle, a one-time hint explains the amulet.
        if(!SimpleCanvas.showHint && !animation && poseidonEnergy > 0 && !amulet_chargehint && SimpleCanvas.g_location >= 0 && SimpleCanvas.g_cycle == 0)
        {
          SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)132, 10000, (byte)0);
          amulet_chargehint = true;
        }
        m_amuletoffset = 0;
      }
      // The artefact meter grows toward collect * 60 / parts pixels at a rate that covers that
      // amount in 3 s. Example: 2 of 4 parts gives 30 px. parts is taken as at least 1.
      byte parts = m_FieldArtefactParts;
      if(parts <= 0)
      {
        parts = 1;
      }
      if((m_FieldArtefactPartsView >> 16) < (m_FieldArtefactPartsCollect * GAME_FIELD_CELL_W) / parts)
      {
        m_FieldArtefactPartsView = (int)(m_FieldArtefactPartsView + ((m_FieldArtefactPartsCollect * GAME_FIELD_CELL_W) / parts << 16) * delta / 3000L);
        if((m_FieldArtefactPartsView >> 16) > (m_FieldArtefactPartsCollect * GAME_FIELD_CELL_W) / parts)
        {
          m_FieldArtefactPartsView = ((m_FieldArtefactPartsCollect * GAME_FIELD_CELL_W) / parts) << 16;
        }
      }
      // Drop phase of a refill: clears the selection and the sweep, drops the board, and leaves
      // CREATE_REFILL to run once it has landed.
      if(refillstate == DROP_REFILL)
      {
        m_ElementIndex = 0;
        m_SelectedAnimationTime = 0;
        light_line = false;
        refillstate = CREATE_REFILL;
        refillElementsDrop();
      }
      // The sweep moves all rows together and ends when row 8 passes the board's right edge at
      // 480; it restarts after 10 s with new staggered positions.
      if(light_line)
      {
        for(int i = 1; i < 9; i++)
        {
          light_line_coord[i] += light_line_speed * delta;
        }

        if((light_line_coord[8] >> 16) > GAME_FIELD_OFFSET_X + MAX_HORIZONTAL_ELEMENTS * GAME_FIELD_CELL_W)
        {
          light_line = false;
        }
      } else
      if(light_line_delay < 10000)
      {
        light_line_delay += delta;
      } else
      {
        for(int i = 1; i < 9; i++)
        {
          light_line_coord[i] = -(i * GAME_FIELD_CELL_W << 16) + (SimpleCanvas.rnd(40) - 20 << 16);
        }

        light_line = true;
        light_line_delay = 0;
      }
      // Selection animation at 40 ms per frame. It restarts when a first cell has just been
      // selected, when the cursor moves, or when the short counter wraps negative after about 32.8
      // s.
      m_SelectedAnimationTime += delta;
      m_SelectAnimation = (byte)((m_SelectedAnimationTime / 40) % GAME_FIELD_ELEMENT_FRAMES);
      if(m_ElementIndex == 2 && last_m_ElementIndex == 0 || m_SelectedAnimationTime < 0 || last_m_GameFieldSelectionX != m_GameFieldSelectionX || last_m_GameFieldSelectionY != m_GameFieldSelectionY)
      {
        m_SelectAnimation = 0;
        m_SelectedAnimationTime = 0;
      }
      last_m_ElementIndex = m_ElementIndex;
      last_m_GameFieldSelectionX = m_GameFieldSelectionX;
      last_m_GameFieldSelectionY = m_GameFieldSelectionY;
      // animation is recomputed each frame from the bonus effects and from every element's update.
      animation = false;
      // Bomb: once a cell is chosen, the chips in the 3x3 block around it are marked. A bomb is
      // spent unless godMode is on and only one remains.
      if(m_ElementIndex == 2 && bomb)
      {
        bonus_cursor = false;
        animation = true;
        int row = m_MoveElement[1] - 1;
        for(int i = 0; i < 3; i++)
        {
          int col = m_MoveElement[0] - 1;
          for(int j = 0; j < 3; j++)
          {
            if(m_bFieldElements[row][col].m_type >= ELEMENT_TYPE1 && m_bFieldElements[row][col].m_type <= ELEMENT_TYPE5)
            {
              m_bMatchMap[row][col] = true;
            }
            col++;
          }

          row++;
        }

        if(!SimpleCanvas.godMode || gameBomb > 1)
        {
          gameBomb--;
        }
        m_ElementIndex = 0;
        bomb = false;
      }
      if(!lighting)
      {
        using_lighting = false;
      }
      // Lighting: first collects every cell with the chosen cell's code as row << 8 | col, then
      // fires at them one at a time in random order. Each bolt starts at the board top above its
      // target and speeds up toward it, and a landed bolt marks its cell. When the list is empty,
      // one lighting is spent (refunded in godMode).
      if(m_ElementIndex == 2 && lighting || using_lighting)
      {
        bonus_cursor = false;
        animation = true;
        if(!lighting_init)
        {
          byte targetType = m_bField[m_MoveElement[1]][m_MoveElement[0]];
          for(int row = MAX_VERTICAL_ELEMENTS + 1; row > 0; row--)
          {
            for(int col = 0; col < FIELD_HORIZONTAL_ELEMENTS; col++)
            {
              if(m_bField[row][col] == targetType)
              {
                lighing_elements.addElement(new Short((short)((row << 8) + col)));
              }
            }

          }

          lighting_init = true;
          using_lighting = true;
        } else
        if(!energy_shot)
        {
          if(lighing_elements.size() == 0)
          {
            lighting_init = false;
            lighting = false;
            m_ElementIndex = 0;
            gameLighting--;
            if(SimpleCanvas.godMode)
            {
              gameLighting++;
            }
            using_lighting = false;
          } else
          {
            int index = SimpleCanvas.rnd(lighing_elements.size());
            energy_target = ((Short)lighing_elements.elementAt(index)).shortValue();
            lighing_elements.removeElementAt(index);
            m_EnergyScreenGroundY = ((energy_target >> 8) - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y;
            m_EnergyScreenGroundX = ((energy_target & 0xff) - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X;
            m_EnergyScreenY = GAME_FIELD_OFFSET_Y;
            m_EnergyScreenX = m_EnergyScreenGroundX;
            m_EnergyScreenYCalc = m_EnergyScreenY << 16;
            m_EnergyScreenXCalc = m_EnergyScreenX << 16;
            // The acceleration added per ms is the distance times 65536 divided by 10, and
            // positions are clamped so they never pass the target.
            m_EnergyGravityVy = ((m_EnergyScreenGroundY - m_EnergyScreenY) * 0x10000) / 10;
            m_EnergyGravityVx = ((m_EnergyScreenGroundX - m_EnergyScreenX) * 0x10000) / 10;
            energy_shot = true;
          }
        } else
        {
          // Landing is an exact match with the target position, which the clamps produce once the
          // bolt reaches it.
          if(m_EnergyScreenY == m_EnergyScreenGroundY && m_EnergyScreenX == m_EnergyScreenGroundX)
          {
            m_EnergyVy = 0;
            m_EnergyVx = 0;
            energy_shot = false;
            m_bMatchMap[energy_target >> 8][energy_target & 0xff] = true;
          } else
          {
            m_EnergyScreenYCalc += m_EnergyVy;
            m_EnergyScreenXCalc += m_EnergyVx;
            m_EnergyVy += m_EnergyGravityVy * delta;
            m_EnergyVx += m_EnergyGravityVx * delta;
            m_EnergyScreenY = m_EnergyScreenYCalc >> 16;
            m_EnergyScreenX = m_EnergyScreenXCalc >> 16;
            if(m_EnergyGravityVx < 0)
            {
              m_EnergyScreenX = m_EnergyScreenX >= m_EnergyScreenGroundX ? m_EnergyScreenX : m_EnergyScreenGroundX;
            } else
            if(m_EnergyGravityVx > 0)
            {
              m_EnergyScreenX = m_EnergyScreenX <= m_EnergyScreenGroundX ? m_EnergyScreenX : m_EnergyScreenGroundX;
            }
            if(m_EnergyGravityVy < 0)
            {
              m_EnergyScreenY = m_EnergyScreenY >= m_EnergyScreenGroundY ? m_EnergyScreenY : m_EnergyScreenGroundY;
            } else
            if(m_EnergyGravityVy > 0)
            {
              m_EnergyScreenY = m_EnergyScreenY <= m_EnergyScreenGroundY ? m_EnergyScreenY : m_EnergyScreenGroundY;
            }
          }
        }
      }
      // Amulet: targets are gathered once, then shot at one at a time from (240, 80), with an
      // acceleration of the distance divided by 500; when the list is empty, the charge is zeroed
      // and the effect ends.
      if(poseidon)
      {
        bonus_cursor = false;
        animation = true;
        if(!poseidon_init)
        {
          // targets: the piece resting on each bonus, one random garbage piece and 14 random pieces
          short above = -1;
          // Scanning each column upward, above holds the nearest garbage or chip cell below the
          // current cell (larger row number), so each bonus or shard adds the cell it sits on.
          for(int col = 0; col < FIELD_HORIZONTAL_ELEMENTS; col++)
          {
            above = -1;
            for(int row = MAX_VERTICAL_ELEMENTS + 1; row > 0; row--)
            {
              if(m_bField[row][col] >= 2 && m_bField[row][col] <= 7)
              {
                if(above >= 0 && !lighing_elements.contains(new Short(above)))
                {
                  lighing_elements.addElement(new Short(above));
                }
              } else
              if(m_bField[row][col] >= ELEMENT_GARBAGE && m_bField[row][col] <= ELEMENT_TYPE5)
              {
                above = (short)((row << 8) + col);
              }
              if(m_bField[row][col] == ELEMENT_GARBAGE)
              {
                garbage_elements.addElement(new Short((short)((row << 8) + col)));
              }
            }

          }

          if(garbage_elements.size() > 0)
          {
            int index = SimpleCanvas.rnd(garbage_elements.size());
            lighing_elements.addElement(garbage_elements.elementAt(index));
            garbage_elements.removeAllElements();
          }
          // Fourteen more distinct chip cells are picked at random.
          int picked = 0;
          do
          {
            if(picked >= 14)
            {
              break;
            }
            int col = SimpleCanvas.rnd(MAX_HORIZONTAL_ELEMENTS) + 1;
            int row = SimpleCanvas.rnd(MAX_VERTICAL_ELEMENTS) + 1;
            if(m_bField[row][col] >= ELEMENT_TYPE1 && m_bField[row][col] <= ELEMENT_TYPE5 && !lighing_elements.contains(new Short((short)((row << 8) + col))))
            {
              picked++;
              lighing_elements.addElement(new Short((short)(col + (row << 8))));
            }
          } while(true);
          if(lighing_elements.size() > 0)
          {
            // amuletClipHeightDelta splits amuletClipHeight evenly over the shots.
            amuletClipHeightDelta = amuletClipHeight / lighing_elements.size();
          }
          poseidon_init = true;
        } else
        if(!energy_shot)
        {
          if(lighing_elements.size() == 0)
          {
            poseidonEnergy = 0;
            poseidon_init = false;
            poseidon = false;
            m_ElementIndex = 0;
          } else
          {
            int index = SimpleCanvas.rnd(lighing_elements.size());
            energy_target = ((Short)lighing_elements.elementAt(index)).shortValue();
            lighing_elements.removeElementAt(index);
            m_EnergyScreenY = 80;
            m_EnergyScreenX = 240;
            m_EnergyScreenYCalc = m_EnergyScreenY << 16;
            m_EnergyScreenXCalc = m_EnergyScreenX << 16;
            m_EnergyScreenGroundY = ((energy_target >> 8) - 1) * GAME_FIELD_CELL_H + GAME_FIELD_OFFSET_Y;
            m_EnergyScreenGroundX = ((energy_target & 0xff) - 1) * GAME_FIELD_CELL_W + GAME_FIELD_OFFSET_X;
            m_EnergyGravityVy = ((m_EnergyScreenGroundY - m_EnergyScreenY) * 0x10000) / 500;
            m_EnergyGravityVx = ((m_EnergyScreenGroundX - m_EnergyScreenX) * 0x10000) / 500;
            energy_shot = true;
            amuletClipHeight -= amuletClipHeightDelta;
            amuletClipHeight = amuletClipHeight >= 0 ? amuletClipHeight : 0;
          }
          SimpleCanvas.playSfx(1);
        } else
        {
          if(m_EnergyScreenY == m_EnergyScreenGroundY && m_EnergyScreenX == m_EnergyScreenGroundX)
          {
            m_EnergyVy = 0;
            m_EnergyVx = 0;
            energy_shot = false;
            m_bMatchMap[energy_target >> 8][energy_target & 0xff] = true;
          } else
          {
            m_EnergyScreenYCalc += m_EnergyVy;
            m_EnergyScreenXCalc += m_EnergyVx;
            m_EnergyVy = (int)((long)m_EnergyVy + m_EnergyGravityVy * delta);
            m_EnergyVx = (int)((long)m_EnergyVx + m_EnergyGravityVx * delta);
            m_EnergyScreenY = m_EnergyScreenYCalc >> 16;
            m_EnergyScreenX = m_EnergyScreenXCalc >> 16;
            if(m_EnergyGravityVx < 0)
            {
              m_EnergyScreenX = m_EnergyScreenX >= m_EnergyScreenGroundX ? m_EnergyScreenX : m_EnergyScreenGroundX;
            } else
            if(m_EnergyGravityVx > 0)
            {
              m_EnergyScreenX = m_EnergyScreenX <= m_EnergyScreenGroundX ? m_EnergyScreenX : m_EnergyScreenGroundX;
            }
            if(m_EnergyGravityVy < 0)
            {
              m_EnergyScreenY = m_EnergyScreenY >= m_EnergyScreenGroundY ? m_EnergyScreenY : m_EnergyScreenGroundY;
            } else
            if(m_EnergyGravityVy > 0)
            {
              m_EnergyScreenY = m_EnergyScreenY <= m_EnergyScreenGroundY ? m_EnergyScreenY : m_EnergyScreenGroundY;
            }
          }
        }
      }
      // Swap step 1: both elements start moving to each other's cell.
      if(m_ElementMoved == 1)
      {
        m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]].move(m_MoveElement[2], m_MoveElement[3]);
        m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]].move(m_MoveElement[0], m_MoveElement[1]);
        m_ElementMoved = 2;
      }
      // Processes marked cells: a surviving element absorbs one hit, a dead one leaves an empty
      // cell and pays out its pickup, and any other starts dying.
      for(int row = MAX_VERTICAL_ELEMENTS + 1; row > 0; row--)
      {
        for(int col = 0; col < FIELD_HORIZONTAL_ELEMENTS; col++)
        {
          if(m_bMatchMap[row][col])
          {
            if(m_bFieldElements[row][col].m_survive)
            {
              m_bMatchMap[row][col] = false;
              m_bFieldElements[row][col].m_survive = false;
            } else
            if(m_bFieldElements[row][col].m_dead)
            {
              // Pickup codes 3 to 7 add a bomb, hourglass, life, lighting or swap; the first
              // pickup of four of these kinds shows a one-time hint.
              switch(m_bField[row][col])
              {
              case 3: // '\003'
                gameBomb++;
                if(!SimpleCanvas.showHint && !bomb_get_hint)
                {
                  SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)179, 10000, (byte)0);
                  bomb_get_hint = true;
                }
                break;

              case 4: // '\004'
                gameHourglass++;
                if(!SimpleCanvas.showHint && !hour_get_hint)
                {
                  SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)181, 10000, (byte)0);
                  hour_get_hint = true;
                }
                break;

              case 5: // '\005'
                gameLives++;
                break;

              case 6: // '\006'
                gameLighting++;
                if(!SimpleCanvas.showHint && !light_get_hint)
                {
                  SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)180, 10000, (byte)0);
                  light_get_hint = true;
                }
                break;

              case 7: // '\007'
                gameSwap++;
                if(!SimpleCanvas.showHint && !swap_get_hint)
                {
                  SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)178, 10000, (byte)0);
                  swap_get_hint = true;
                }
                break;
              }
              m_bField[row][col] = ELEMENT_EMPTY;
              m_bFieldElements[row][col].m_type = ELEMENT_EMPTY;
              m_bFieldElements[row][col].m_dead = false;
              m_bMatchMap[row][col] = false;
              // A shard that is removed counts as collected.
              if(m_bFieldElements[row][col].m_artefactPart > 0)
              {
                m_FieldArtefactPartsCollect++;
              }
            } else
            {
              m_bFieldElements[row][col].die();
            }
            if(SimpleCanvas.jesusMode)
            {
              m_FieldArtefactPartsCollect = m_FieldArtefactParts;
            }
          }
          // A landed element's code is copied into m_bField here, which brings the two grids back
          // in step after a fall.
          if(m_bFieldElements[row][col].m_falldown)
          {
            m_bFieldElements[row][col].m_falldown = false;
            m_bField[row][col] = m_bFieldElements[row][col].m_type;
          }
          animation = m_bFieldElements[row][col].update(delta) || animation;
        }

      }

      // Deal phase of a refill: once the drop has landed and no hint is open, the new board is
      // dealt.
      if(!SimpleCanvas.showHint && !animation && refillstate == CREATE_REFILL)
      {
        SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)102, 10000, (byte)0);
        refillElementsCreate();
        animation = true;
        refillstate = NO_REFILL;
      }
      if(light_line && (animation || bonus_cursor))
      {
        light_line = false;
        light_line_delay = 0;
      }
      // Swap step 2: after the animation, the element references and codes are exchanged and a
      // match check is requested.
      if(!animation && m_ElementMoved == 2)
      {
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
      if(!animation && m_matchmap_update)
      {
        animation = checkMatch(true);
      }
      // The match check just made in this frame decides whether the swap stays.
      if(m_ElementMoved == 3)
      {
        // a swap without a match is moved back
        if(!animation && !m_backMove && !swap)
        {
          m_GameFieldSelectionX = m_MoveElement[0];
          m_GameFieldSelectionY = m_MoveElement[1];
          initMoveCursor = false;
          MoveCursor = false;
          m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
          m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 60 + 130 << 16;
          MoveCursor = true;
          m_ElementMoved = 1;
          // The coordinates are exchanged so the same swap animation runs in reverse.
          byte firstX = m_MoveElement[0];
          m_MoveElement[0] = m_MoveElement[2];
          m_MoveElement[2] = firstX;
          byte firstY = m_MoveElement[1];
          m_MoveElement[1] = m_MoveElement[3];
          m_MoveElement[3] = firstY;
          m_backMove = true;
        } else
        {
          // A match, a finished reversal or swap mode ends the move; swap mode spends one swap
          // even without a match.
          m_ElementMoved = 0;
          m_ElementIndex = 0;
          m_MoveElement[3] = 0;
          m_MoveElement[2] = 0;
          m_MoveElement[1] = 0;
          m_MoveElement[0] = 0;
          m_backMove = false;
          if(swap)
          {
            gameSwap--;
          }
          swap = false;
        }
      }
      // bonuses, artefacts and garbage that reached the bottom are collected
      if(!animation && !m_backMove)
      {
        boolean artefactCollected = false;
        boolean bonusCollected = false;
        for(int col = 1; col < 9; col++)
        {
          if(m_FeildBottoms[col] == -1)
          {
            continue;
          }
          // Collected items are marked like matches, so they die and pay out over the next frames.
          byte type = m_bField[m_FeildBottoms[col]][col];
          if(type >= 2 && type <= 7 || type == ELEMENT_GARBAGE)
          {
            m_bMatchMap[m_FeildBottoms[col]][col] = true;
            if(type == ELEMENT_ARTEFACT)
            {
              artefactCollected = true;
              bonusCollected = true;
            } else
            {
              bonusCollected = true;
            }
          }
        }

        if(artefactCollected)
        {
          SimpleCanvas.playSfx(4);
        } else
        if(bonusCollected)
        {
          SimpleCanvas.playSfx(3);
        }
      }
      // Falls run only when nothing animates, and their result requests the next match check.
      if(!animation)
      {
        m_matchmap_update = checkFallItems();
      }
      // Level won: last_level_time is the time used in seconds, and the remaining time pays 150
      // points per started 30 s. Example: 75 s left loops three times for 450 points.
      if(!animation && !m_matchmap_update && m_FieldArtefactPartsCollect == m_FieldArtefactParts)
      {
        if(currentTime > 0)
        {
          last_level_time = (totalTime - currentTime) / 1000;
          last_level_timebonus = 0;
          for(; currentTime > 0; currentTime = currentTime >= 0 ? currentTime : 0)
          {
            currentTime -= 30000;
            gamePoints += 150;
            last_level_timebonus += 150;
          }

          last_level_score = gamePoints - SimpleCanvas.g_points;
          SimpleCanvas.g_points = gamePoints;
        }
        try
        {
          // Sleeps one second on the calling thread before the artefact screen.
          Thread.sleep(1000L);
        }
        catch(Exception e)
        { }
        m_CurrentState = GAME_FIELD_STATE_LEVEL_COMPLETE;
        selectedContinue = 0;
        // Artefact assembly: start points come from m_BuildPos for the part count, shifted up and
        // left by 30 px (30 << 16). Targets are each part's offset from the record plus an origin
        // that centres the artefact size, and byte 0 serves for both axes. The part count must be
        // 3 to 5 to index m_BuildPos.
        byte sizeX = artefactData[m_FieldArtefactId][0];
        byte sizeY = artefactData[m_FieldArtefactId][0];
        byte partCount = artefactData[m_FieldArtefactId][2];
        int originX = (480 - sizeX) >> 1;
        int originY = (SimpleCanvas.AppHeight - sizeY) >> 1;
        buildDelay = 0;
        short shape = (short)(partCount - 3);
        for(int i = 0; i < partCount; i++)
        {
          m_BuildArtefact[i][0] = m_BuildPos[shape][i * 2] - 1966080;
          m_BuildArtefact[i][1] = m_BuildPos[shape][i * 2 + 1] - 1966080;
          m_BuildArtefact[i][2] = artefactData[m_FieldArtefactId][i * 2 + 3] + originX;
          m_BuildArtefact[i][3] = artefactData[m_FieldArtefactId][i * 2 + 4] + originY;
          m_BuildArtefact[i][4] = 0;
          m_BuildArtefact[i][5] = 0;
          m_BuildArtefact[i][6] = 0;
          m_BuildArtefact[i][7] = 0;
        }

        // Returning skips the rest of the frame, including the clock.
        return;
      }
      // No available moves once the board has settled starts a refill.
      if(!animation && available_moves.size() == 0)
      {
        refillstate = DROP_REFILL;
      }
      // The clock runs only after the first move or bonus and never goes below 0; at 60 s left a
      // one-time warning appears.
      if(start_timer)
      {
        currentTime = currentTime - delta < 0L ? 0 : (int)(currentTime - delta);
        if(currentTime <= 60000 && !timeup)
        {
          SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)36, 10000, (byte)0);
          timeup = true;
        }
      }
      // Out of time: with a spare life, a hint and then a restart of the level with one life
      // fewer; on the last life, a hint and then game over, back to canvas state 0 through
      // releaseGameField.
      if(currentTime == 0)
      {
        if(gameLives > 1)
        {
          if(!showLost)
          {
            try
            {
              Thread.sleep(1000L);
            }
            catch(Exception e)
            { }
            SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)39, 10000, (byte)0);
            showLost = true;
          } else
          if(showLost && !SimpleCanvas.showHint)
          {
            SimpleCanvas.g_lives--;
            initGameField();
            showLost = false;
          }
        } else
        {
          gameLives = 0;
          if(!showLost)
          {
            try
            {
              Thread.sleep(1000L);
            }
            catch(Exception e)
            { }
            SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)44, 10000, (byte)0);
            showLost = true;
          } else
          if(showLost && !SimpleCanvas.showHint)
          {
            SimpleCanvas.currentState = 0;
            game_over = true;
            releaseGameField();
            showLost = false;
          }
        }
      }
      // Tutorial hints, each shown once and only in the first cycle, at fixed locations while
      // nothing animates and no hint is open.
      if(!SimpleCanvas.showHint && !animation && !bomb_hint && SimpleCanvas.g_location == 2 && SimpleCanvas.g_cycle == 0)
      {
        SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)177, 10000, (byte)0);
        bomb_hint = true;
      }
      if(!SimpleCanvas.showHint && !animation && !swap_hint && SimpleCanvas.g_location == 11 && SimpleCanvas.g_cycle == 0)
      {
        SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)176, 10000, (byte)0);
        swap_hint = true;
      }
      if(!SimpleCanvas.showHint && !animation && !hour_hint && SimpleCanvas.g_location == 4 && SimpleCanvas.g_cycle == 0)
      {
        SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)175, 10000, (byte)0);
        hour_hint = true;
      }
      if(!SimpleCanvas.showHint && !animation && !light_hint && SimpleCanvas.g_location == 9 && SimpleCanvas.g_cycle == 0)
      {
        SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)174, 10000, (byte)0);
        light_hint = true;
      }
      if(!SimpleCanvas.showHint && !animation && !life_hint && SimpleCanvas.g_location == 6 && SimpleCanvas.g_cycle == 0)
      {
        SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)173, 10000, (byte)0);
        life_hint = true;
      }
      if(!SimpleCanvas.showHint && !animation && !lock_hint && SimpleCanvas.g_location == 4 && SimpleCanvas.g_cycle == 0)
      {
        SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)133, 10000, (byte)0);
        lock_hint = true;
      }
      if(!SimpleCanvas.showHint && !animation && !freeze_hint && SimpleCanvas.g_location == 5 && SimpleCanvas.g_cycle == 0)
      {
        SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)135, 10000, (byte)0);
        freeze_hint = true;
      }
      if(!SimpleCanvas.showHint && !animation && !lock2x_hint && SimpleCanvas.g_location == 12 && SimpleCanvas.g_cycle == 0)
      {
        SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)134, 10000, (byte)0);
        lock2x_hint = true;
      }
      if(!SimpleCanvas.showHint && !animation && !freeze2x_hint && SimpleCanvas.g_location == 27 && SimpleCanvas.g_cycle == 0)
      {
        SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)136, 10000, (byte)0);
        freeze2x_hint = true;
      }
      if(!SimpleCanvas.showHint && !animation && !match3success_hint && SimpleCanvas.g_location == 0 && SimpleCanvas.g_cycle == 0 && gamePoints > 0)
      {
        SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)129, 10000, (byte)0);
        match3success_hint = true;
      }
      if(!SimpleCanvas.showHint && !animation && !match3_hint && SimpleCanvas.g_location == 0 && SimpleCanvas.g_cycle == 0)
      {
        SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight / 3), (short)128, 10000, (byte)0);
        match3_hint = true;
      }
      // The remaining time is saved every frame, so a continued game resumes with it.
      SimpleCanvas.g_levelTime = currentTime;
      if(SimpleCanvas.lastm_id != 0x20000)
      {
        SimpleCanvas.playMusic(0x20000);
      }
    }
    // Artefact screen: pushes the counters to SimpleCanvas, empties the amulet and animates the
    // parts.
    if(m_CurrentState == 5)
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
      poseidonEnergy = 0;
      poseidon = false;
      poseidon_init = false;
      buildDelay += delta;
      byte partCount = artefactData[m_FieldArtefactId][2];
      for(int i = 0; i < partCount; i++)
      {
        // Parts hold still for buildDelayMax ms; after that their velocity becomes target << 16,
        // and each step, applied one frame later, is delta times that velocity, which the clamps
        // limit to the target.
        if(buildDelay > buildDelayMax)
        {
          m_BuildArtefact[i][6] = m_BuildArtefact[i][2] << 16;
          m_BuildArtefact[i][7] = m_BuildArtefact[i][3] << 16;
        }
        m_BuildArtefact[i][0] = m_BuildArtefact[i][0] + m_BuildArtefact[i][4];
        m_BuildArtefact[i][1] = m_BuildArtefact[i][1] + m_BuildArtefact[i][5];
        m_BuildArtefact[i][4] = (int)delta * m_BuildArtefact[i][6];
        m_BuildArtefact[i][5] = (int)delta * m_BuildArtefact[i][7];
        if(m_BuildArtefact[i][6] < 0)
        {
          m_BuildArtefact[i][0] = m_BuildArtefact[i][0] >= m_BuildArtefact[i][2] << 16 ? m_BuildArtefact[i][0] : m_BuildArtefact[i][2] << 16;
        } else
        if(m_BuildArtefact[i][6] > 0)
        {
          m_BuildArtefact[i][0] = m_BuildArtefact[i][0] <= m_BuildArtefact[i][2] << 16 ? m_BuildArtefact[i][0] : m_BuildArtefact[i][2] << 16;
        }
        if(m_BuildArtefact[i][7] < 0)
        {
          m_BuildArtefact[i][1] = m_BuildArtefact[i][1] >= m_BuildArtefact[i][3] << 16 ? m_BuildArtefact[i][1] : m_BuildArtefact[i][3] << 16;
        } else
        if(m_BuildArtefact[i][7] > 0)
        {
          m_BuildArtefact[i][1] = m_BuildArtefact[i][1] <= m_BuildArtefact[i][3] << 16 ? m_BuildArtefact[i][1] : m_BuildArtefact[i][3] << 16;
        }
      }

      if(SimpleCanvas.lastm_id != 0x20000)
      {
        SimpleCanvas.playMusic(0x20000);
      }
      // Before a shrine marker, the stats screen follows at once.
      if(levelData[ SimpleCanvas.g_location + 1][0] == -2)
      {
        gotoStatsScreen();
      }
      // After a continue input, four updates pass before the stats screen.
      if(selectedContinue > 0)
      {
        selectedContinue--;
        if(selectedContinue <= 0)
        {
          gotoStatsScreen();
        }
      }
    }}
  }

  /**
   * Toggles bomb mode when idle and a bomb remains, turning swap and lighting off; returns the new
   * mode. The bomb is spent in update when a cell is chosen.
   */
  boolean useBomb()
  {
    boolean result = false;
    if(!animation && gameBomb >= 1)
    {
      swap = false;
      lighting = false;
      bomb = !bomb;
      result = bomb;
    }
    return result;
  }

  /**
   * Adds half the level time to both the clock and the total, so a 120 s level gains 60 s, and
   * re-arms the 60 s warning. Always returns false.
   */
  boolean useHourglass()
  {
    if(!animation && gameHourglass >= 1)
    {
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
   * Toggles lighting mode when idle and a charge remains; the charge is spent in update after
   * every target is hit.
   */
  boolean useLighting()
  {
    boolean result = false;
    if(!animation && gameLighting >= 1)
    {
      swap = false;
      bomb = false;
      lighting = !lighting;
      result = lighting;
    }
    return result;
  }

  /**
   * Fires the amulet when idle, fully charged and isActive(); the charge is cleared at once, and
   * update runs the effect.
   */
  boolean usePoseidon()
  {
    boolean result = false;
    if(!animation && poseidonEnergy >= 0x10000 && isActive())
    {
      poseidon = true;
      amulet_sound = false;
      poseidonEnergy = 0;
      result = poseidon;
    }
    return result;
  }

  /**
   * Toggles swap mode, which lets any two chips swap; the swap is spent in update when the move
   * ends.
   */
  boolean useSwap()
  {
    boolean result = false;
    if(!animation && gameSwap >= 1)
    {
      lighting = false;
      bomb = false;
      swap = !swap;
      result = swap;
    }
    return result;
  }

  final short HINT_TIMEOUT;
  final int FINAL_TIMEOUT;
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
  boolean bonus_cursor;
  byte bonus_cursor_offset;
  short m_BonusOffset[][];
  int m_BonusOffsetAnchor[];
  boolean resize;
  boolean resize_timer_position;
  short TIME_X;
  short TIME_Y;
  int amuletClipHeight;
  int amuletClipHeightDelta;
  boolean init;
  final byte GAME_FIELD_STATE_GAMEINTRO;
  final byte GAME_FIELD_STATE_LOCATIONINTRO;
  final byte GAME_FIELD_STATE_LOCATIONMAP;
  final byte GAME_FIELD_STATE_INIT;
  final byte GAME_FIELD_STATE_GAME;
  final byte GAME_FIELD_STATE_LEVEL_COMPLETE;
  final byte GAME_FIELD_STATE_LEVEL_STATISTIC;
  /**
   * 0 to 5 as in the GAME_FIELD_STATE_* values; update and the input handlers compare against
   * literals.
   */
  byte m_CurrentState;
  boolean redraw;
  final int MAX_HORIZONTAL_ELEMENTS;
  final int MAX_VERTICAL_ELEMENTS;
  final int FIELD_VERTICAL_ELEMENTS;
  final int FIELD_HORIZONTAL_ELEMENTS;
  final int GAME_FIELD_OFFSET_X;
  final int GAME_FIELD_OFFSET_Y;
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
  byte m_FieldArtefactId;
  byte m_FieldArtefactIdOffset;
  byte m_FieldArtefactParts;
  byte m_FieldArtefactPartsCollect;
  int m_FieldArtefactPartsView;
  byte m_bField[][];
  byte m_FeildBottoms[];
  GameFieldElement m_bFieldElements[][];
  boolean m_bMatchMap[][];
  byte m_bMatchPosMap[][];
  byte maxTrashOnField;
  byte addTrash;
  byte absoluteMaxTrashOnField;
  byte maxTrash;
  byte trashOnField;
  /**
   * Set when the board changed; update calls checkMatch(true) once nothing animates.
   */
  boolean m_matchmap_update;
  byte m_MoveElement[];
  byte m_ElementMoved;
  boolean m_backMove;
  int m_ElementIndex;
  GameFieldElement m_SwapElement;
  boolean animation;
  boolean game_over;
  boolean light_line;
  int light_line_coord[];
  int light_line_speed;
  int light_line_delay;
  final byte NO_REFILL;
  final byte DROP_REFILL;
  final byte CREATE_REFILL;
  byte refillstate;
  byte m_SelectAnimation;
  short m_SelectedAnimationTime;
  boolean m_SelectionShow;
  boolean m_SelectionHide;
  short m_SelectionShowTime;
  /**
   * Milliseconds since the last activity; at 10000 the hint trail appears.
   */
  short m_SelectionShowIdleTime;
  short m_SelectionCoordinates[];
  short m_SelectionRect[];
  short m_SelectionLen;
  Image m_GameFieldElemens[];
  Image m_GameFieldElemens2[];
  Image m_Amulet[];
  Image mImageHighlight[];
  Image mImagePause[];
  Image m_ScoreFont;
  short hud_icons_w;
  short hud_icons_h;
  short ScoreFontW;
  short ScoreFontH;
  int m_EnergyScreenXCalc;
  int m_EnergyScreenYCalc;
  int m_EnergyGravityVx;
  int m_EnergyGravityVy;
  int m_EnergyScreenGroundX;
  int m_EnergyScreenGroundY;
  int m_EnergyScreenX;
  int m_EnergyScreenY;
  int m_EnergyVx;
  int m_EnergyVy;
  byte m_amuletoffset;
  short m_amulettime;
  int m_BuildArtefact[][];
  final int buildRadius;
  int buildDelay;
  int buildDelayMax;
  int m_BuildPos[][];
  final byte ELEMENTS[];
  final byte ELEMENT_ANIMATION_SIZE;
  final byte BONUSES[];
  final byte GAME_FILED_ELEMENT_FALLING_DOWN_DELAY;
  boolean showLost;
  boolean start_timer;
  boolean amulet_sound;
  /**
   * Raised by the number of lines scored in a check and reset to 1 by a check without scored
   * lines.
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
  boolean using_lighting;
  /**
   * Targets of the current lighting or amulet effect, packed as row << 8 | col and removed as they
   * are shot.
   */
  Vector lighing_elements;
  boolean poseidon;
  int poseidonEnergy;
  boolean poseidon_init;
  boolean energy_shot;
  short energy_target;
  Vector garbage_elements;
  boolean timeup;
  boolean hourglass = false;
  int currentTime;
  int totalTime;
  int startTime;
  /**
   * -1 means the last press was not on the board, so touchReleaseEvent ignores the release.
   */
  int lastTouchX = -1;
  int lastTouchY = -1;
  int points_offset;
  /**
   * Results of the last won level in seconds and points; static, so they outlive the instance.
   */
  static int last_level_time = 0;
  static int last_level_timebonus = 0;
  static int last_level_score = 0;
  static int gamePoints = 0;
  int selectedContinue = 0;
  /**
   * Input focus: 0 bonus bar, 1 board, 2 pause corner.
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
  int m_GameFieldSelectionXCalcV;
  int m_GameFieldSelectionYCalcV;
  boolean initMoveCursor;
  boolean MoveCursor;
  byte levels;
  byte levels_ispy;
  byte levelArtefactId[];
  /**
   * 64 cell codes per level. A first byte of -2 marks a shrine entry, whose second byte
   * initGameField passes to SimpleCanvas.ispy_location.
   */
  byte levelData[][];
  short levelTime[];
  int levelSun4[];
  int levelSun5[];
  int levelSun6[];
  byte levelBackgroundId[];
  int levelBackgroundColor[];
  int levelCustomColor1[];
  int levelCustomColor2[];
  Image LevelBackground;
  byte artefactData[][];
  /**
   * True while createGameField runs for a continued location; initGameField then restores the
   * saved board.
   */
  boolean creategamefield = false;
  int num_of_Hourglass;
  /**
   * Lock and freeze states kept in GameFieldElement.m_state. checkFallItems holds any state of at
   * least ELEMENT_STATE_FREEZE in place, and initGameField reads level codes from
   * ELEMENT_STATE_LOCK up as states.
   */
  static final byte ELEMENT_STATE_FREEZE = 45;
  static final byte ELEMENT_STATE_FREEZE2 = 60;
  static final byte ELEMENT_STATE_LOCK = 15;
  static final byte ELEMENT_STATE_LOCK2 = 30;
  static final byte ELEMENT_SWAP = 7;
  static final byte ELEMENT_ARTEFACT = 2;
  static final byte ELEMENT_INVISIBLE = -1;
  /**
   * Cell size in pixels; several drawing and cursor expressions use the literal 60 as well.
   */
  static final byte GAME_FIELD_CELL_H = 60;
  static final byte GAME_FIELD_CELL_W = 60;
  /**
   * Text id per g_location, read by draw for the artefact screen.
   */
  int artefact_text_id[] = {
    51, 52, 53, -1, 54, 55, 56, 57, 
    -1, 58, 59, 60, 61, -1, 62, 63, 64, 65, 
    -1, 66, 67, 68, 69, -1, 70, 71, 72, 73, 
    -1, 74, 75, 76, 77, -1, 78, 79, 80, 81, 
    -1, 82, 83, 84, 85, -1, 86, 87, 88, 89, 
    -1, 90, 91, 92, 93, -1, 94, 95, 96, 97
  };
  /**
   * Set by releaseGameField while it runs, so that update does nothing.
   */
  boolean drop_update = false;
  final short POINTS_LIFE_TIME;
  /**
   * Score popups in three parallel vectors: the value, the packed coordinate (x << 16) + y, and
   * the remaining lifetime in ms, starting at 2000.
   */
  Vector points;
  Vector points_time;
  Vector points_coords;
  /**
   * Swaps found by checkMatch, packed as x1 << 24 | y1 << 16 | x2 << 8 | y2; currentAvailableMove
   * is the next one to show.
   */
  Vector available_moves;
  byte currentAvailableMove;
  boolean update_data = false;
  boolean showEndScreen = false;
  /**
   * -1 when idle; set to 10 by a charging match and counted down by update.
   */
  int poseidonChargeTime = -1;
  /**
   * Values from the previous update, compared to restart the selection animation when they change.
   */
  int last_m_ElementIndex = 0;
  int last_m_GameFieldSelectionX = -1;
  int last_m_GameFieldSelectionY = -1;
  /**
   * Group sizes, alive only during calcMatch.
   */
  Vector matchCalcPos;
  /**
   * Visited marks for one flood-fill search in calcMatch.
   */
  boolean calculatedMatches[][];

}
