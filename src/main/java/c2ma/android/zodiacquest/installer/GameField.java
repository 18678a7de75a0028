/*
 * Runs a match-three board: createGameField loads sprite sheets and the level tables,
 * initGameField fills a 10x10 grid whose outer ring is a -1 border, and update(delta) steps
 * m_CurrentState from intro splashes (0 to 2) through loading (3) and play (4) to level complete
 * (5). m_bField holds cell codes and m_bFieldElements the animated objects, with m_bMatchMap
 * marking cells to destroy. Key and touch handlers only pick cells or arm tools. update animates
 * swaps, scores runs through checkMatch, removes marked cells and refills through checkFallItems
 * until the board settles. draw renders from the same state, and releaseGameField drops the data,
 * so loading must run again.
 */
package c2ma.android.zodiacquest.installer;

import c2ma.android.AndroidTools;

import errorreport.ErrorReporter;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameField
{

	/**
	 * Field initializers run before this body, so the target cursor position (cell 5,5 in 16.16
	 * fixed point) is already set; copying it makes the cursor start at rest on its target.
	 */
	public GameField()
	{
		m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;
		m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;
	}

	// Moves are packed as (x1 << 24) + (y1 << 16) + (x2 << 8) + y2.
	void addAvailableMove(byte type, byte originX, byte originY, byte x, byte y)
	{
		// Called by checkMatch when two like chips already line up next to (x, y). If that target
		// cell is movable (code 2 or more, not wall 8 or garbage 9, state not positive), each
		// neighbour holding `type` with state 0 would complete a run by swapping into it, so that
		// swap is added once. A left or right neighbour is skipped when its column equals originX,
		// and an upper or lower one when its row equals originY. The left or upper cell always
		// goes first, e.g. (3,5) with (4,5) packs as (3<<24)+(5<<16)+(4<<8)+5.
		if (m_bField[y][x] >= 2 && m_bFieldElements[y][x].m_state <= 0 && m_bField[y][x] != 9 && m_bField[y][x] != 8)
		{
			if (x > 0 && x - 1 != originX && m_bField[y][x - 1] == type && m_bFieldElements[y][x - 1].m_state == 0 && m_bField[y][x - 1] != 9 && m_bField[y][x - 1] != 8 && !available_moves.contains(new Integer((x - 1 << 24) + (y << 16) + (x << 8) + y)))
				available_moves.addElement(new Integer((x - 1 << 24) + (y << 16) + (x << 8) + y));
			if (x < 8 && x + 1 != originX && m_bField[y][x + 1] == type && m_bFieldElements[y][x + 1].m_state == 0 && m_bField[y][x + 1] != 9 && m_bField[y][x + 1] != 8 && !available_moves.contains(new Integer((x << 24) + (y << 16) + (x + 1 << 8) + y)))
				available_moves.addElement(new Integer((x << 24) + (y << 16) + (x + 1 << 8) + y));
			if (y > 0 && y - 1 != originY && m_bField[y - 1][x] == type && m_bFieldElements[y - 1][x].m_state == 0 && m_bField[y - 1][x] != 9 && m_bField[y - 1][x] != 8 && !available_moves.contains(new Integer((x << 24) + (y - 1 << 16) + (x << 8) + y)))
				available_moves.addElement(new Integer((x << 24) + (y - 1 << 16) + (x << 8) + y));
			if (y < 8 && y + 1 != originY && m_bField[y + 1][x] == type && m_bFieldElements[y + 1][x].m_state == 0 && m_bField[y + 1][x] != 9 && m_bField[y + 1][x] != 8 && !available_moves.contains(new Integer((x << 24) + (y << 16) + (x << 8) + (y + 1))))
				available_moves.addElement(new Integer((x << 24) + (y << 16) + (x << 8) + (y + 1)));
		}
	}

	void calcMatch()
	{
		// Groups the cells marked in m_bMatchMap into connected same-type regions. matchCalcPos
		// holds one counter per region and m_bMatchPosMap maps each cell to its region index, with
		// -1 for none; the vector lives only for this call.
		matchCalcPos = new Vector();
		for (int row = 0; row < 10; row++)
		{
			for (int col = 0; col < 10; col++)
				m_bMatchPosMap[row][col] = -1;
		}
		for (int row = 0; row < 10; row++)
		{
			for (int col = 0; col < 10; col++)
			{
				// The visited flags are cleared before every start cell, but a cell already given
				// a region keeps it, so each cell adds to matchCalcPos only once.
				for (int i = 0; i < 10; i++)
				{
					for (int j = 0; j < 10; j++)
						calculatedMatches[i][j] = false;
				}
				calcMatch(row, col, -1, -1, -1, m_bFieldElements[row][col].m_type);
			}
		}
		// Elements of groups larger than three fly to the amulet
		for (int row = 0; row < 10; row++)
		{
			for (int col = 0; col < 10; col++)
			{
				// E.g. an L of three horizontal and three vertical cells sharing a corner is one
				// region of 5, so all five cells with state 0 are flagged; a lone run of three
				// stays at the limit and is not flagged.
				if (m_bMatchPosMap[row][col] >= 0 && ((Integer) matchCalcPos.elementAt(m_bMatchPosMap[row][col])).intValue() > 3 && m_bFieldElements[row][col].m_state == 0)
					m_bFieldElements[row][col].gotoPoseidon = true;
			}
		}
		matchCalcPos = null;
	}

	void calcMatch(int row, int col, int fromRow, int fromCol, int group, int type)
	{
		// Flood fill: a cell joins only when it has the start type, is marked for removal and was
		// not visited in this pass. With no region passed in, a new counter starting at 0 is
		// appended and its index becomes the region; each newly assigned cell adds 1 to its
		// region's counter, stored as a byte index in m_bMatchPosMap.
		if (type == m_bFieldElements[row][col].m_type && m_bMatchMap[row][col] && !calculatedMatches[row][col])
		{
			calculatedMatches[row][col] = true;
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
				// A cell that already belongs to a region passes that region on to its neighbours
				// instead of counting again.
				group = m_bMatchPosMap[row][col];
			}
			if (group >= 0)
			{
				// Explores up, left, down and right in that order; the checks keep indexes inside
				// the 10x10 map, and recursion depth grows with the region size.
				if (row - 1 < m_bMatchPosMap.length && col < m_bMatchPosMap[row].length && row - 1 >= 0 && col >= 0)
					calcMatch(row - 1, col, row, col, group, type);
				if (row < m_bMatchPosMap.length && col - 1 < m_bMatchPosMap[row].length && row >= 0 && col - 1 >= 0)
					calcMatch(row, col - 1, row, col, group, type);
				if (row + 1 < m_bMatchPosMap.length && col < m_bMatchPosMap[row].length && row + 1 >= 0 && col >= 0)
					calcMatch(row + 1, col, row, col, group, type);
				if (row < m_bMatchPosMap.length && col + 1 < m_bMatchPosMap[row].length && row >= 0 && col + 1 >= 0)
					calcMatch(row, col + 1, row, col, group, type);
			}
		}
	}

	boolean checkFallItems()
	{
		boolean fell = false;
		// Compacts columns 1 to 8 downward and tops them up. Per column, emptyRows lists gap rows
		// in bottom-up order and filled counts how many are taken, so emptyRows[filled] is the
		// lowest free gap. Returns true when any element moved or was spawned; update stores that
		// in m_matchmap_update so matches are checked again after the fall.
		for (int col = 1; col < 9; col++)
		{
			byte[] emptyRows = new byte[8];
			byte emptyCount = 0;
			int filled = 0;
			short delay = 0;
			// Scanning from row 9 upward finds the lowest gap first; row 0 is never visited.
			for (int row = 9; row > 0; row--)
			{
				if (m_bField[row][col] == 1)
				{
					emptyRows[emptyCount] = (byte) row;
					emptyCount++;
				}
				if (m_bField[row][col] > 1 && emptyCount - filled > 0)
				{
					if (m_bFieldElements[row][col].m_state >= 45)
					{
						// Frozen elements do not fall, the gaps below them stay empty
						for (; filled < emptyCount; filled++)
						{
							byte target = emptyRows[filled];
							m_bFieldElements[target][col] = null;
							m_bFieldElements[target][col] = new GameFieldElement();
							m_bField[target][col] = 1;
							m_bFieldElements[target][col].setElement(m_bField[target][col], col, target, (byte) 0);
						}
						// The counters are reset after that loop, so gaps found above this cell
						// start a new list and can only be filled from above it.
						emptyCount = 0;
						filled = 0;
					}
					else
					{
						// The element object itself is moved into the gap, not copied; its fall
						// length is the gap row minus its current row, e.g. from row 3 to a gap at
						// row 6 it falls 3. Each later element in the column waits 20 ms more, and
						// the row it left is appended as a new gap for the elements above.
						byte target = emptyRows[filled];
						int fieldX = m_bFieldElements[row][col].m_fieldX;
						m_bFieldElements[target][fieldX] = null;
						// m_bField is not written here; update copies the element's type into
						// m_bField when the element reports m_falldown.
						m_bFieldElements[target][fieldX] = m_bFieldElements[row][col];
						m_bFieldElements[target][fieldX].fall(emptyRows[filled] - m_bFieldElements[row][col].m_fieldY);
						m_bFieldElements[target][fieldX].m_fallingDelay = delay;
						emptyRows[emptyCount] = (byte) row;
						emptyCount++;
						fell = true;
						delay += 20;
						filled = (byte) (filled + 1);
					}
				}
			}
			// Gaps still open after the scan get new elements placed dropCount rows above their
			// gap and falling dropCount rows, so they enter from above the board.
			if (emptyCount - filled > 0)
			{
				int dropCount = emptyCount - filled;
				// Delays count down from the last moved element's delay plus 20 ms per new
				// element, the lowest gap getting the longest: e.g. delay 40 and three new
				// elements give 100, 80 and 60 ms from bottom to top.
				short newDelay = (short) (delay + dropCount * 20);
				int created = 0;
				for (; filled < emptyCount; filled++)
				{
					byte target = emptyRows[filled];
					m_bFieldElements[target][col] = null;
					m_bFieldElements[target][col] = new GameFieldElement();
					// While fewer garbage cells than maxTrash were spawned this level, rnd(50) ==
					// 0 makes the new cell garbage (9) instead of a chip type rnd(5) + 10;
					// trashOnField is reset only by initGameField.
					if (maxTrash > trashOnField && SimpleCanvas.rnd(50) == 0)
					{
						m_bFieldElements[target][col].setElement((byte) 9, col, target - dropCount, (byte) 0);
						trashOnField++;
					}
					else
					{
						m_bFieldElements[target][col].setElement((byte) (SimpleCanvas.rnd(5) + 10), col, target - dropCount, (byte) 0);
					}
					m_bFieldElements[target][col].fall(dropCount);
					m_bFieldElements[target][col].m_fallingDelay = newDelay;
					newDelay -= 20;
					created++;
				}
				fell = true;
			}
		}
		return fell;
	}

	boolean checkMatch(boolean countScore)
	{
		// Rescans the inner 8x8 board: marks every vertical or horizontal run of three or more
		// like chips (codes 10 and up) in m_bMatchMap, rebuilds available_moves with swaps that
		// would make a run, and queues a score popup per finished run. Score and amulet charge are
		// applied only when countScore is true; removeMatch passes false to find runs on a fresh
		// board without scoring them.
		currentAvailableMove = 0;
		available_moves.removeAllElements();
		for (int row = 1; row < 9; row++)
		{
			for (int col = 1; col < 9; col++)
				m_bMatchMap[row][col] = false;
		}
		// matchSizes counts finished runs by length (index = length; index 2 counts chips that
		// ended no run). verticalRuns holds, per column, how many consecutive run centres were
		// seen as the row loop advances; a run of n cells has n - 2 centres.
		byte[] matchSizes = new byte[9];
		byte[] verticalRuns = new byte[8];
		boolean matched = false;
		byte lastRun = 0;
		for (int row = 1; row < 9; row++)
		{
			// Horizontal runs are counted per row, so this restarts each row; vertical counters
			// persist because rows are the outer loop.
			int horizontalRun = 0;
			for (int col = 1; col < 9; col++)
			{
				byte type = m_bField[row][col];
				if (type >= 10)
				{
					// A chip whose upper and lower neighbours match it is a run centre, and all
					// three cells are marked.
					if (m_bField[row - 1][col] == type && m_bField[row + 1][col] == type)
					{
						m_bMatchMap[row][col] = true;
						m_bMatchMap[row - 1][col] = true;
						m_bMatchMap[row + 1][col] = true;
						verticalRuns[col - 1]++;
						lastRun = verticalRuns[col - 1];
						matched = true;
					}
					else
					{
						// Not a centre: a like chip above or below forms a pair, so
						// addAvailableMove looks beside the cell past the pair for a like chip
						// that would complete it.
						if (row < 8 && m_bField[row - 1][col] == type)
							addAvailableMove(type, (byte) col, (byte) row, (byte) col, (byte) (row + 1));
						if (row > 0 && m_bField[row + 1][col] == type)
							addAvailableMove(type, (byte) col, (byte) row, (byte) col, (byte) (row - 1));
						// The chips above and below match each other but not this cell, so a chip
						// of their type beside this cell could be swapped in to make a vertical
						// three.
						if (row > 0 && row < 8 && m_bField[row - 1][col] == m_bField[row + 1][col] && m_bField[row + 1][col] >= 10 && m_bFieldElements[row][col].m_state == 0)
						{
							byte neighbourType = m_bField[row + 1][col];
							if (col > 0 && m_bField[row][col - 1] == neighbourType && m_bFieldElements[row][col - 1].m_state == 0 && !available_moves.contains(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row)))
								available_moves.addElement(new Integer((col - 1 << 24) + (row << 16) + (col << 8) + row));
							if (col < 8 && m_bField[row][col + 1] == neighbourType && m_bFieldElements[row][col + 1].m_state == 0 && !available_moves.contains(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row)))
								available_moves.addElement(new Integer((col << 24) + (row << 16) + (col + 1 << 8) + row));
						}
						if (verticalRuns[col - 1] > 0)
						{
							// A run is flushed one row below its last centre, so this y is the
							// run's middle: centre row r (cells r - 1 to r + 1) is flushed at row
							// r + 1, giving offset + (r + 1) * 60 - 90 = offset + r * 60 - 30. x
							// is the column's left edge. The popup value for length L is L * (5L -
							// 10), e.g. 15 for 3 and 40 for 4.
							int y = GAME_FIELD_OFFSET_Y + row * 60 - (verticalRuns[col - 1] + 2) * 60 / 2;
							points.addElement(new Integer((verticalRuns[col - 1] + 2) * ((verticalRuns[col - 1] + 2) * 5 - 10)));
							// Score position is packed as (x << 16) + y
							points_coords.addElement(new Integer(y + (col * 60 + 0 - 60 << 16)));
							points_time.addElement(new Integer(2000));
						}
						// Increments even when no run ended (index 2); only lengths 3 to 7 are
						// scored below.
						matchSizes[verticalRuns[col - 1] + 2]++;
						verticalRuns[col - 1] = 0;
					}
					// Same test across the row: matching left and right neighbours make this cell
					// a horizontal run centre.
					if (m_bField[row][col - 1] == type && m_bField[row][col + 1] == type)
					{
						m_bMatchMap[row][col] = true;
						m_bMatchMap[row][col - 1] = true;
						m_bMatchMap[row][col + 1] = true;
						matched = true;
						horizontalRun++;
					}
					else
					{
						if (col < 8 && m_bField[row][col - 1] == type)
							addAvailableMove(type, (byte) col, (byte) row, (byte) (col + 1), (byte) row);
						if (col > 0 && m_bField[row][col + 1] == type)
							addAvailableMove(type, (byte) col, (byte) row, (byte) (col - 1), (byte) row);
						if (col > 0 && col < 8 && m_bField[row][col - 1] == m_bField[row][col + 1] && m_bField[row][col + 1] >= 10 && m_bFieldElements[row][col].m_state == 0)
						{
							byte neighbourType = m_bField[row][col + 1];
							if (row > 0 && m_bField[row - 1][col] == neighbourType && m_bFieldElements[row - 1][col].m_state == 0 && !available_moves.contains(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row)))
								available_moves.addElement(new Integer((col << 24) + (row - 1 << 16) + (col << 8) + row));
							if (row < 8 && m_bField[row + 1][col] == neighbourType && m_bFieldElements[row + 1][col].m_state == 0 && !available_moves.contains(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1))))
								available_moves.addElement(new Integer((col << 24) + (row << 16) + (col << 8) + (row + 1)));
						}
						if (horizontalRun > 0)
						{
							// y is the row's middle and x the run's middle: a run centred on
							// column c is flushed at column c + 1, so x = (c + 1) * 60 - 90 = c *
							// 60 - 30.
							int y = GAME_FIELD_OFFSET_Y + row * 60 - 30;
							int x = col * 60 + 0 - (horizontalRun + 2) * 60 / 2;
							points.addElement(new Integer((horizontalRun + 2) * ((horizontalRun + 2) * 5 - 10)));
							points_coords.addElement(new Integer(y + (x << 16)));
							points_time.addElement(new Integer(2000));
						}
						matchSizes[horizontalRun + 2]++;
						horizontalRun = 0;
					}
				}
			}
		}
		if (matched && countScore)
		{
			calcMatch();
			int charged = 0;
			// Each run of length L scores (5L - 10) * L, e.g. two runs of 4 add 10 * 4 * 2 = 80
			// points; gamePointsMultiplier grows by the number of runs.
			for (int size = 3; size < 8; size++)
			{
				int score = (size * 5 - 10) * size * matchSizes[size];
				System.out.println(size);
				gamePoints += score;
				gamePointsMultiplier += matchSizes[size];
				System.out.println(score);
				// Charge is added only when a length's total exceeds 15, so a single run of three
				// (15) adds none while two runs of three (30) do. Lengths 3 and 4 use levelSun4, 5
				// uses levelSun5 and longer runs levelSun6, each once per run, from the current
				// level's entry.
				if (score > 15)
				{
					switch (size)
					{
					case 3:
						poseidonEnergy += levelSun4[SimpleCanvas.g_location] * matchSizes[size];
						charged = 1;
						break;
					case 4:
						poseidonEnergy += levelSun4[SimpleCanvas.g_location] * matchSizes[size];
						charged = 1;
						break;
					case 5:
						poseidonEnergy += levelSun5[SimpleCanvas.g_location] * matchSizes[size];
						charged = 1;
						break;
					default:
						poseidonEnergy += levelSun6[SimpleCanvas.g_location] * matchSizes[size];
						charged = 1;
						break;
					}
				}
			}
			// poseidonChargeTime is decremented once per update call; while it is 0 or more draw
			// shows the amulet logo steadily.
			if (charged != 0)
				poseidonChargeTime = 10;
			// Sound 7 for a charge that leaves the amulet below full or that was already announced
			// as full, sound 0 once when it first becomes full (amulet_sound set), sound 5 for a
			// scored match that added no charge.
			if (charged != 0 && poseidonEnergy < 65536 || charged != 0 && poseidonEnergy >= 65536 && amulet_sound)
			{
				SimpleCanvas.playSfx(7);
			}
			else if (charged != 0 && poseidonEnergy >= 65536 && !amulet_sound)
			{
				SimpleCanvas.playSfx(0);
				amulet_sound = true;
			}
			else
			{
				SimpleCanvas.playSfx(5);
			}
		}
		else
		{
			// With countScore false the popups queued above belong to runs that are not scored, so
			// they are dropped; in both cases the multiplier returns to 1.
			if (!countScore)
			{
				points.removeAllElements();
				points_coords.removeAllElements();
				points_time.removeAllElements();
			}
			gamePointsMultiplier = 1;
		}
		// Caps the charge at one full amulet, so overshoot from a big match is lost.
		if (poseidonEnergy > 65536)
			poseidonEnergy = 65536;
		// Clearing the request means update will not rescan until a swap or a fall sets it again.
		m_matchmap_update = false;
		return matched;
	}

	void createGameField()
	{
		try
		{
			// The amulet and artefact icon positions from m_BonusOffset, moved back half a cell,
			// are stored in GameFieldElement.poseidonXY and artefactXY.
			GameFieldElement.poseidonXY[0] = m_BonusOffset[2][0] - 30;
			GameFieldElement.poseidonXY[1] = m_BonusOffset[2][1] - 30;
			GameFieldElement.artefactXY[0] = m_BonusOffset[6][0] - 30;
			GameFieldElement.artefactXY[1] = m_BonusOffset[6][1] - 30;
			showEndScreen = false;
			// error holds the last step label reached, so when loading throws, the catch leaves
			// that label followed by the exception text.
			error = "1";
			// creategamefield is true when no new location was requested; together with g_newGame
			// being false it makes initGameField restore the saved board, time and artefact counts
			// instead of building from levelData. SimpleCanvas.newLocation is consumed here.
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
			String[] chipFiles = {"/chips_aquarius.png", "/chips_aries.png", "/chips_cancer.png", "/chips_capricorn.png",
					"/chips_gemini.png", "/chips_leo.png", "/chips_libra.png", "/chips_pisces.png",
					"/chips_sagittarius.png", "/chips_scorpio.png", "/chips_taurus.png", "/chips_virgo.png"};
			m_GameFieldElemens2 = new Image[chipFiles.length];
			// Only the first six of the twelve chip sheets are loaded; draw picks a sheet by the
			// chip's position in ELEMENTS, which has five types.
			for (int i = 0; i < 6; i++)
			{
				m_GameFieldElemens2[i] = Image.createImage(chipFiles[i]);
				SimpleCanvas.loadingUpdate();
				error = "" + (i + 8);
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
			m_GameFieldElemens[6] = Image.createImage("/HUD_top.png");
			SimpleCanvas.loadingUpdate();
			m_GameFieldElemens[7] = Image.createImage("/HUD_bottom.png");
			SimpleCanvas.loadingUpdate();
			m_GameFieldElemens[9] = Image.createImage("/hud_bonus.png");
			SimpleCanvas.loadingUpdate();
			// hud_bonus.png holds equal-width icons side by side; the width is the sheet width
			// over 5
			hud_icons_w = (short) (m_GameFieldElemens[9].getWidth() / 5);
			hud_icons_h = (short) m_GameFieldElemens[9].getHeight();
			m_ScoreFont = Image.createImage("/score_font.png");
			// The score font holds 13 equal glyphs: digits 0 to 9, glyph 10 drawn between minutes
			// and seconds, and glyph 11 used as the prefix in drawScore.
			ScoreFontW = (short) (m_ScoreFont.getWidth() / 13);
			ScoreFontH = (short) m_ScoreFont.getHeight();
			SimpleCanvas.loadingUpdate();
			String[] amuletFiles = {"/zodiacwheel_logo_overlay.png", "/zodiacwheel_overlay1.png", "/zodiacwheel_overlay2.png",
					"/zodiacwheel_overlay3.png", "/zodiacwheel_overlay4.png", "/zodiacwheel_overlay5.png",
					"/zodiacwheel_overlay6.png"};
			// Slot 0 is the logo overlay and slots 1 to 6 are drawn progressively as the amulet
			// charges.
			m_Amulet = new Image[amuletFiles.length];
			for (int i = 0; i < amuletFiles.length; i++)
				m_Amulet[i] = Image.createImage(amuletFiles[i]);
			poseidonChargeTime = -1;
			SimpleCanvas.loadingUpdate();
			SimpleCanvas.loadingUpdate();
			// levels.bin: a level count byte, a byte kept in levels_ispy, then per level an
			// artefact id byte, 64 layout bytes (8x8, row by row), a time in seconds as a short,
			// three ints of amulet charge, a background id byte and three colour ints. A layout
			// whose first byte is -2 marks a shrine entry rather than a board.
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
			for (int i = 0; i < levels; i++)
			{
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
			// The shard sheet depends on the shrine, so initGameField loads it; the level-complete
			// image and background are also left for later.
			m_GameFieldElemens[2] = null;
			Artefact_Level_Complete = null;
			LevelBackground = null;
			SimpleCanvas.loadingUpdate();
			// The shown-once hint flags are copied from SimpleCanvas.g_hints here and written back
			// by every initGameField, so they outlive releasing this object's data.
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
			// Each sweep row starts left of the screen, one cell further per row plus a jitter of
			// rnd(60) - 30 px, in 16.16 fixed point; only rows 1 to 8 are used.
			for (int i = 1; i < 9; i++)
				light_line_coord[i] = -(i * 60 << 16) + (SimpleCanvas.rnd(60) - 30 << 16);
			stream.close();
			// Artefact table of 47 rows of 13 bytes: byte 0 gives the picture size, byte 2 the
			// part count and bytes 3 onward an x,y offset per part; 13 bytes leave room for five
			// pairs, matching the five rows of m_BuildArtefact.
			DataInputStream artefactStream = new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));
			artefactData = new byte[47][13];
			for (int i = 0; i < 47; i++)
			{
				for (int j = 0; j < 13; j++)
					artefactData[i][j] = artefactStream.readByte();
			}
			artefactStream.close();
			// update_data makes the next releaseGameField pass true to SimpleCanvas.updateData.
			SimpleCanvas.g_newGame = false;
			creategamefield = false;
			update_data = true;
		}
		catch (Exception e)
		{
			// A failure stops loading at that step; the exception is reported and appended to
			// error, and update still sets init and enters play afterwards.
			ErrorReporter.report(e);
			error = error + e.toString();
		}
	}

	void draw(Graphics graphics)
	{
		// mDrawFrame counts calls. resize makes the in-place rescale of m_BonusOffset run once per
		// object; a second pass would scale the already scaled values again.
		mDrawFrame++;
		if (!resize)
		{
			// Scale the HUD layout from 360x640; BOTTOM anchored items stay relative to the screen bottom
			for (int i = 0; i < m_BonusOffset.length; i++)
			{
				m_BonusOffset[i][0] = (short) (m_BonusOffset[i][0] * 480 / 360);
				if ((m_BonusOffsetAnchor[i] & 0x20) != 0)
				{
					m_BonusOffset[i][1] = (short) (m_BonusOffset[i][1] * 480 / 360);
					int scaledHeight = 640 * 480 / 360;
					// Bottom-anchored entries (bit 0x20, Graphics.BOTTOM) keep their distance from
					// the bottom of the 853 px tall scaled layout: e.g. y 574 scales to 765 and on
					// an 800 px screen becomes 800 - 853 + 765 = 712. Top-anchored entries (0x10)
					// are only scaled.
					m_BonusOffset[i][1] = (short) (SimpleCanvas.AppHeight - scaledHeight + m_BonusOffset[i][1]);
				}
				else if ((m_BonusOffsetAnchor[i] & 0x10) != 0)
				{
					m_BonusOffset[i][1] = (short) (m_BonusOffset[i][1] * 480 / 360);
				}
				else
				{
					m_BonusOffset[i][1] = (short) (m_BonusOffset[i][1] * SimpleCanvas.AppHeight / 640);
				}
			}
			resize = true;
		}
		if (redraw)
		{
			// Play screen: the board is clipped to the 480x480 square at GAME_FIELD_OFFSET_Y with
			// 60 px cells, so column c, row r has its back at ((c - 1) * 60, offset + (r - 1) *
			// 60). Chips are drawn at the element's own screen position, which differs while it
			// moves.
			if (m_CurrentState == 4)
			{
				graphics.setColor(0);
				graphics.drawImage(LevelBackground, 0, 0, 0);
				graphics.setClip(0, GAME_FIELD_OFFSET_Y, 480, 480);
				int checker = 0;
				// While the light sweep runs each cell is drawn in one go (back, chip, sweep) row
				// by row from the bottom; otherwise all backs are drawn first and all chips after,
				// so a moving chip is never covered by a later back.
				if (light_line)
				{
					for (int row = 8; row > 0; row--)
					{
						for (int col = 1; col < 9; col++)
						{
							// checker alternates the two back shades per cell; the extra flip at
							// the end of each row makes rows of eight start on opposite shades,
							// giving a checkerboard.
							if (checker == 0)
								checker = 1;
							else
								checker = 0;
							int screenX = m_bFieldElements[row][col].m_ScreenX;
							int screenY = m_bFieldElements[row][col].m_ScreenY;
							byte type = m_bFieldElements[row][col].m_type;
							byte state = m_bFieldElements[row][col].m_state;
							if (type >= 10)
							{
								int index = getElementIndexFromArray(ELEMENTS, type);
								if (row == m_MoveElement[1] && m_MoveElement[0] == col || row == m_MoveElement[3] && m_MoveElement[2] == col)
								{
									byte frame;
									if (m_ElementIndex == 2)
										frame = m_SelectAnimation;
									else
										frame = 0;
									if (m_bFieldElements[row][col].m_move)
										frame = m_SelectAnimation;
									// Chip sheets have 12 frames of 60 px per row and
									// m_SelectAnimation runs 0 to 35, e.g. frame 14 is column 2 of
									// row 1. Cells of the chosen pair animate once the first cell
									// is picked or while they move.
									byte frameX = (byte) (frame % 12);
									byte frameY = (byte) (frame / 12);
									graphics.drawRegion(m_GameFieldElemens[4], checker * 60, 0, 60, 60, 0, (col - 1) * 60 + 0, (row - 1) * 60 + GAME_FIELD_OFFSET_Y, 20);
									graphics.drawRegion(m_GameFieldElemens2[index], frameX * 60, frameY * 60, 60, 60, 0, screenX, screenY, 20);
								}
								else if (m_bFieldElements[row][col].m_die && !m_bFieldElements[row][col].m_dead)
								{
									graphics.drawRegion(m_GameFieldElemens[11], (m_bFieldElements[row][col].die_frame * 2 + checker) * 60, 0, 60, 60, 0, (col - 1) * 60 + 0, (row - 1) * 60 + GAME_FIELD_OFFSET_Y, 20);
								}
								else
								{
									graphics.drawRegion(m_GameFieldElemens[4], checker * 60, 0, 60, 60, 0, (col - 1) * 60 + 0, (row - 1) * 60 + GAME_FIELD_OFFSET_Y, 20);
									graphics.drawRegion(m_GameFieldElemens2[index], 0, 0, 60, 60, 0, screenX, screenY, 20);
									// The sweep image is drawn clipped to the cell when its x
									// range overlaps the cell; the clip is then reset to the whole
									// screen.
									if ((light_line_coord[row] >> 16) + 0 >= screenX && (light_line_coord[row] >> 16) + 0 <= screenX + 60
											|| (light_line_coord[row] >> 16) + 0 + m_GameFieldElemens[5].getWidth() >= screenX && (light_line_coord[row] >> 16) + 0 + 60 <= screenX + 60
											|| (light_line_coord[row] >> 16) + 0 <= screenX && (light_line_coord[row] >> 16) + 0 + m_GameFieldElemens[5].getWidth() >= screenX + 60)
									{
										graphics.setClip(screenX, screenY, 60, 60);
										graphics.drawImage(m_GameFieldElemens[5], (light_line_coord[row] >> 16) + 0, screenY, 0);
										graphics.setClip(0, 0, 480, SimpleCanvas.AppHeight);
									}
								}
							}
							else if (type > 2)
							{
								// Codes 3 to 9 index the bonus sheet by their position in BONUSES;
								// back frames 2 and 3 are used while such a cell is at rest.
								int index = getElementIndexFromArray(BONUSES, type);
								int lit = 0;
								if (!m_bFieldElements[row][col].m_falling && !m_bFieldElements[row][col].m_move && !m_bFieldElements[row][col].m_falldown)
									lit = 2;
								graphics.drawRegion(m_GameFieldElemens[4], (lit + checker) * 60, 0, 60, 60, 0, (col - 1) * 60 + 0, (row - 1) * 60 + GAME_FIELD_OFFSET_Y, 20);
								graphics.drawRegion(m_GameFieldElemens[1], index * 60, 0, 60, 60, 0, screenX + 0, screenY + 0, 20);
							}
							else if (type == 2)
							{
								int lit = 0;
								if (!m_bFieldElements[row][col].m_falling && !m_bFieldElements[row][col].m_move)
									lit = 2;
								graphics.drawRegion(m_GameFieldElemens[4], (lit + checker) * 60, 0, 60, 60, 0, (col - 1) * 60 + 0, (row - 1) * 60 + GAME_FIELD_OFFSET_Y, 20);
								// Shard sheet: the column is the shard's part number and the row
								// is m_FieldArtefactIdOffset, the level's place within its shrine.
								graphics.drawRegion(m_GameFieldElemens[2], m_bFieldElements[row][col].m_artefactPart * 60, m_FieldArtefactIdOffset * 60, 60, 60, 0, screenX + 0, screenY + 0, 20);
							}
							else if (type == 1)
							{
								graphics.drawRegion(m_GameFieldElemens[4], checker * 60, 0, 60, 60, 0, (col - 1) * 60 + 0, (row - 1) * 60 + GAME_FIELD_OFFSET_Y, 20);
								if ((light_line_coord[row] >> 16) + 0 >= screenX && (light_line_coord[row] >> 16) + 0 <= screenX + 60
										|| (light_line_coord[row] >> 16) + 0 + m_GameFieldElemens[5].getWidth() >= screenX && (light_line_coord[row] >> 16) + 0 + 60 <= screenX + 60
										|| (light_line_coord[row] >> 16) + 0 <= screenX && (light_line_coord[row] >> 16) + 0 + m_GameFieldElemens[5].getWidth() >= screenX + 60)
								{
									graphics.setClip(screenX, screenY, 60, 60);
									graphics.drawImage(m_GameFieldElemens[5], (light_line_coord[row] >> 16) + 0, screenY, 0);
									graphics.setClip(0, 0, 480, SimpleCanvas.AppHeight);
								}
							}
							// A positive state draws its lock or freeze icon over the cell, found
							// by the state's position in BONUSES: 15, 30, 45 and 60 give icons 0
							// to 3.
							if (state > 0)
							{
								int index = getElementIndexFromArray(BONUSES, state);
								graphics.drawRegion(m_GameFieldElemens[1], index * 60, 0, 60, 60, 0, screenX, screenY, 20);
							}
							if (m_bField[row][col] == 0) {}
						}
						if (checker == 0)
							checker = 1;
						else
							checker = 0;
					}
				}
				else
				{
					for (int col = 1; col < 9; col++)
					{
						for (int row = 8; row > 0; row--)
						{
							if (checker == 0)
								checker = 1;
							else
								checker = 0;
							// Back pass: bonus and shard cells (2 to 7) get the lit frames when
							// still; other visible cells show the death frames of sheet 11 while
							// die_frame is 0 to 3 and a plain back otherwise.
							if (m_bField[row][col] >= 2 && m_bField[row][col] <= 7)
							{
								int lit = 0;
								if (!m_bFieldElements[row][col].m_falling && !m_bFieldElements[row][col].m_move && !m_bFieldElements[row][col].m_falldown)
									lit = 2;
								graphics.drawRegion(m_GameFieldElemens[4], (lit + checker) * 60, 0, 60, 60, 0, (col - 1) * 60 + 0, (row - 1) * 60 + GAME_FIELD_OFFSET_Y, 20);
							}
							else if (m_bField[row][col] > 0)
							{
								if (!m_bFieldElements[row][col].m_die && !m_bFieldElements[row][col].m_dead)
								{
									graphics.drawRegion(m_GameFieldElemens[4], checker * 60, 0, 60, 60, 0, (col - 1) * 60 + 0, (row - 1) * 60 + GAME_FIELD_OFFSET_Y, 20);
								}
								else if (m_bFieldElements[row][col].die_frame >= 4)
								{
									graphics.drawRegion(m_GameFieldElemens[4], checker * 60, 0, 60, 60, 0, (col - 1) * 60 + 0, (row - 1) * 60 + GAME_FIELD_OFFSET_Y, 20);
								}
								else
								{
									graphics.drawRegion(m_GameFieldElemens[11], (m_bFieldElements[row][col].die_frame * 2 + checker) * 60, 0, 60, 60, 0, (col - 1) * 60 + 0, (row - 1) * 60 + GAME_FIELD_OFFSET_Y, 20);
								}
							}
							if (m_bField[row][col] == 0) {}
						}
						if (checker == 0)
							checker = 1;
						else
							checker = 0;
					}
					for (int col = 1; col < 9; col++)
					{
						for (int row = 8; row > 0; row--)
						{
							int screenX = m_bFieldElements[row][col].m_ScreenX;
							int screenY = m_bFieldElements[row][col].m_ScreenY;
							byte type = m_bFieldElements[row][col].m_type;
							byte state = m_bFieldElements[row][col].m_state;
							if (type >= 10)
							{
								int index = getElementIndexFromArray(ELEMENTS, type);
								byte frame = 0;
								// Chip pass: the first picked chip and any moving chip animate;
								// dying or dead chips are skipped because the back pass drew their
								// death frames.
								if (m_ElementIndex == 2 && row == m_MoveElement[1] && m_MoveElement[0] == col)
									frame = m_SelectAnimation;
								else if (m_bFieldElements[row][col].m_move)
									frame = m_SelectAnimation;
								byte frameX = (byte) (frame % 12);
								byte frameY = (byte) (frame / 12);
								if (!m_bFieldElements[row][col].m_die && !m_bFieldElements[row][col].m_dead)
									graphics.drawRegion(m_GameFieldElemens2[index], frameX * 60, frameY * 60, 60, 60, 0, screenX, screenY, 20);
							}
							else if (type > 2)
							{
								int shakeX;
								int shakeY;
								// A picked bonus or shard shakes by rnd(5) - 1 px each frame
								// instead of animating.
								if (m_ElementIndex == 2 && row == m_MoveElement[1] && m_MoveElement[0] == col)
								{
									shakeX = SimpleCanvas.rnd(5) - 1;
									shakeY = SimpleCanvas.rnd(5) - 1;
								}
								else
								{
									shakeX = 0;
									shakeY = 0;
								}
								int index = getElementIndexFromArray(BONUSES, type);
								graphics.drawRegion(m_GameFieldElemens[1], index * 60, 0, 60, 60, 0, screenX + shakeX, screenY + shakeY, 20);
							}
							else if (type == 2)
							{
								int shakeX;
								int shakeY;
								if (m_ElementIndex == 2 && row == m_MoveElement[1] && m_MoveElement[0] == col)
								{
									shakeX = SimpleCanvas.rnd(5) - 1;
									shakeY = SimpleCanvas.rnd(5) - 1;
								}
								else
								{
									shakeX = 0;
									shakeY = 0;
								}
								graphics.drawRegion(m_GameFieldElemens[2], m_bFieldElements[row][col].m_artefactPart * 60, m_FieldArtefactIdOffset * 60, 60, 60, 0, screenX + shakeX, screenY + shakeY, 20);
							}
							if (state > 0)
							{
								int index = getElementIndexFromArray(BONUSES, state);
								graphics.drawRegion(m_GameFieldElemens[1], index * 60, 0, 60, 60, 0, screenX, screenY, 20);
							}
						}
					}
				}
				graphics.setClip(0, 0, 480, SimpleCanvas.AppHeight);
				// HUD bars go over the board; the bottom bar is aligned to the screen bottom.
				graphics.drawImage(m_GameFieldElemens[6], 0, 0, 0);
				graphics.drawImage(m_GameFieldElemens[7], 0, SimpleCanvas.AppHeight - m_GameFieldElemens[7].getHeight(), 0);
				if (energy_shot)
				{
					// During an amulet shot the bullet flickers between two random frames, centred
					// on the shot position (anchor 3, HCENTER | VCENTER).
					if (poseidon)
					{
						byte frame = (byte) SimpleCanvas.rnd(2);
						graphics.drawRegion(m_GameFieldElemens[10], frame * 60, 0, 60, 60, 0, m_EnergyScreenX, m_EnergyScreenY, 3);
					}
					else if (lighting && using_lighting)
					{
						// A lighting bolt is a column of beam tiles from the board top down to its
						// head: e.g. a head 130 px below the board top gives 130 / 60 + 1 = 3
						// tiles.
						int rows = (m_EnergyScreenY - GAME_FIELD_OFFSET_Y) / 60 + 1;
						byte frame = (byte) SimpleCanvas.rnd(2);
						for (int i = 0; i < rows; i++)
						{
							graphics.drawRegion(m_GameFieldElemens[3], 0, frame * 60, 60, 60, 0, m_EnergyScreenX, i * 60 + GAME_FIELD_OFFSET_Y, 20);
							frame = (byte) SimpleCanvas.rnd(2);
						}
					}
				}
				if (m_SelectionShow)
				{
					for (int i = 0; i < 20; i++)
					{
						// The 20 trail dots vary in green: index 0 is 128, rising to 255 at index
						// 10 and falling to 140 at index 19, shifted into the green byte.
						graphics.setColor((i <= 10 ? i * 127 / 10 + 128 : 255 - (i - 10) * 128 / 10) << 8);
						graphics.fillRect(m_SelectionCoordinates[i * 2] - 1, m_SelectionCoordinates[i * 2 + 1] - 1, 3, 3);
					}
				}
				if (hourglass)
				{
					// Anchor 36 is BOTTOM | LEFT, so highlights sit on the bottom-left corner; the
					// hourglass highlight is cleared after one draw, the others stay while their
					// tool is armed.
					graphics.drawImage(mImageHighlight[0], 0, SimpleCanvas.AppHeight, 36);
					hourglass = false;
				}
				if (lighting)
					graphics.drawImage(mImageHighlight[1], 0, SimpleCanvas.AppHeight, 36);
				if (swap)
					graphics.drawImage(mImageHighlight[2], 0, SimpleCanvas.AppHeight, 36);
				if (bomb)
					graphics.drawImage(mImageHighlight[3], 0, SimpleCanvas.AppHeight, 36);
				graphics.drawImage(mImagePause[0], 0, SimpleCanvas.AppHeight, 36);
				if (gameLighting > 0)
				{
					// Icon slices 0 to 4 of the HUD sheet are lighting, hourglass, bomb, swap and
					// lives at m_BonusOffset 0, 1, 3, 4 and 5, with counts at 7 to 11. Passing
					// value > 9 as both prefix flags draws only glyph 11 for counts above nine.
					graphics.drawRegion(m_GameFieldElemens[9], 0, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[0][0], m_BonusOffset[0][1] - 0, 3);
					drawScore(graphics, m_BonusOffset[7][0], m_BonusOffset[7][1] - 0, gameLighting, gameLighting > 9, gameLighting > 9);
				}
				if (gameHourglass > 0)
				{
					graphics.drawRegion(m_GameFieldElemens[9], hud_icons_w, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[1][0], m_BonusOffset[1][1] - 0, 3);
					drawScore(graphics, m_BonusOffset[8][0], m_BonusOffset[8][1] - 0, gameHourglass, gameHourglass > 9, gameHourglass > 9);
				}
				if (gameBomb > 0)
				{
					graphics.drawRegion(m_GameFieldElemens[9], hud_icons_w * 2, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[3][0], m_BonusOffset[3][1] - 0, 3);
					drawScore(graphics, m_BonusOffset[9][0], m_BonusOffset[9][1] - 0, gameBomb, gameBomb > 9, gameBomb > 9);
				}
				if (gameSwap > 0)
				{
					graphics.drawRegion(m_GameFieldElemens[9], hud_icons_w * 3, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[4][0], m_BonusOffset[4][1] - 0, 3);
					drawScore(graphics, m_BonusOffset[10][0], m_BonusOffset[10][1] - 0, gameSwap, gameSwap > 9, gameSwap > 9);
				}
				if (gameLives > 0)
				{
					graphics.drawRegion(m_GameFieldElemens[9], hud_icons_w * 4, 0, hud_icons_w, hud_icons_h, 0, m_BonusOffset[5][0], m_BonusOffset[5][1] - 0, 3);
					drawScore(graphics, m_BonusOffset[11][0], m_BonusOffset[11][1], gameLives, gameLives > 9, gameLives > 9);
				}
				// Energy is 16.16 fixed point, 65536 means a fully charged amulet
				int stageEnergy = 65536 / (m_Amulet.length - 1);
				// Six overlay stages split the charge, 65536 / 6 = 10922 each: e.g. 30000 gives
				// stage 2, so overlays 1 and 2 are drawn fully and overlay 3 faded. A full amulet
				// sets stage to 7, drawing all six fully.
				int stage = poseidonEnergy % 65536 / stageEnergy;
				if (poseidonEnergy >= 65536)
					stage = m_Amulet.length;
				else if (poseidonEnergy > 0 && stage < 1) {}
				for (int i = 0; i < stage + 1; i++)
				{
					if (i + 1 < m_Amulet.length)
					{
						// The stage in progress is drawn with alpha equal to its fraction: 30000 %
						// 10922 = 8156 gives 8156 * 255 / 10922 = 190.
						if (i == stage)
							AndroidTools.setPorterDuffColorFilter(graphics, 0xffffff | (poseidonEnergy % stageEnergy * 255 / stageEnergy) << 24, AndroidTools.PorterDuff_MULTIPLY);
						graphics.drawImage(m_Amulet[i + 1], 0, 0, 0);
						AndroidTools.removeColorFilter(graphics);
					}
				}
				// The logo blinks (on in the second 100 ms of every 200 ms) while the amulet is
				// full or firing, and stays on while poseidonChargeTime runs.
				if ((poseidonEnergy >= 65536 || poseidonChargeTime >= 0 || poseidon) && (System.currentTimeMillis() % 200L > 100L || poseidonChargeTime >= 0))
					graphics.drawImage(m_Amulet[0], 0, 0, 0);
				// TIME_X and TIME_Y are scaled once, but the start x and TIME_Y are then taken
				// from m_BonusOffset[12] every frame.
				if (!resize_timer_position)
				{
					TIME_X = (short) (TIME_X * 480 / 360);
					TIME_Y = (short) (TIME_Y * SimpleCanvas.AppHeight / 640);
					resize_timer_position = true;
				}
				time_offset = m_BonusOffset[12][0];
				TIME_Y = m_BonusOffset[12][1];
				// currentTime is in milliseconds and drawn as MM:SS with anchor 6 (VCENTER |
				// LEFT): e.g. 754000 ms gives 1, 2, glyph 10, 3, 4.
				graphics.drawRegion(m_ScoreFont, currentTime / 600000 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, 6);
				time_offset += ScoreFontW;
				graphics.drawRegion(m_ScoreFont, currentTime / 60000 % 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, 6);
				time_offset += ScoreFontW;
				graphics.drawRegion(m_ScoreFont, ScoreFontW * 10, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, 6);
				time_offset += ScoreFontW;
				graphics.drawRegion(m_ScoreFont, currentTime % 60000 / 10000 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, 6);
				time_offset += ScoreFontW;
				graphics.drawRegion(m_ScoreFont, currentTime % 60000 / 1000 % 10 * ScoreFontW, 0, ScoreFontW, ScoreFontH, 0, time_offset, TIME_Y + 0, 6);
				time_offset += ScoreFontW;
				// Artefact icon: column 6 of the shard sheet is the base, then column 0 is drawn
				// clipped to the bottom (m_FieldArtefactPartsView >> 16) px, so it fills upward as
				// parts are collected.
				graphics.drawRegion(m_GameFieldElemens[2], 360, m_FieldArtefactIdOffset * 60, 60, 60, 0, m_BonusOffset[6][0], m_BonusOffset[6][1], 3);
				graphics.setClip(m_BonusOffset[6][0] - 30, m_BonusOffset[6][1] + 30 - (m_FieldArtefactPartsView >> 16), 60, m_FieldArtefactPartsView >> 16);
				graphics.drawRegion(m_GameFieldElemens[2], 0, m_FieldArtefactIdOffset * 60, 60, 60, 0, m_BonusOffset[6][0], m_BonusOffset[6][1], 3);
				graphics.setClip(0, 0, 480, SimpleCanvas.AppHeight);
				try
				{
					// Cells flying to the amulet or the artefact icon are drawn again after the
					// HUD so they pass over it.
					for (int col = 1; col < 9; col++)
					{
						for (int row = 8; row > 0; row--)
						{
							if (m_bFieldElements[row][col].gotoPoseidon || m_bFieldElements[row][col].gotoArtefact)
							{
								int screenX = m_bFieldElements[row][col].m_ScreenX;
								int screenY = m_bFieldElements[row][col].m_ScreenY;
								byte type = m_bFieldElements[row][col].m_type;
								byte frame = m_SelectAnimation;
								byte frameX = (byte) (frame % 12);
								byte frameY = (byte) (frame / 12);
								if (type >= 10)
								{
									int index = getElementIndexFromArray(ELEMENTS, type);
									graphics.drawRegion(m_GameFieldElemens2[index], frameX * 60, frameY * 60, 60, 60, 0, screenX, screenY, 20);
								}
								else if (type == 2)
								{
									int shakeX = SimpleCanvas.rnd(5) - 1;
									int shakeY = SimpleCanvas.rnd(5) - 1;
									graphics.drawRegion(m_GameFieldElemens[2], m_bFieldElements[row][col].m_artefactPart * 60, m_FieldArtefactIdOffset * 60, 60, 60, 0, screenX + shakeX, screenY + shakeY, 20);
								}
							}
						}
					}
					for (int i = 0; i < points.size(); i++)
					{
						try
						{
							// Popups rise along Shrine.sinTable over their 2000 ms life: the age
							// picks the entry and sin * 120 >> 10 sets the lift, so an entry of
							// 1024 lifts 120 px. An index past the table, as when the age reaches
							// 2000 ms, gives no lift.
							int length = Shrine.sinTable.length;
							points_offset = (2000 - ((Integer) points_time.elementAt(i)).intValue()) * length / 2000;
							points_offset = Shrine.sinTable[points_offset] * 120 >> 10;
						}
						catch (Exception e)
						{
							points_offset = 0;
						}
						drawScore(graphics, ((Integer) points_coords.elementAt(i)).intValue() >> 16, (((Integer) points_coords.elementAt(i)).intValue() & 0xffff) - points_offset, ((Integer) points.elementAt(i)).intValue(), true, false);
					}
				}
				catch (Exception e)
				{
				}
			}
			// Level complete screen, drawn only when the next level is not a shrine entry; in that
			// case update goes straight to the stats screen. Background and artefact jitter by
			// rnd(5) - 2 px each frame.
			if (m_CurrentState == 5 && levelData[SimpleCanvas.g_location + 1][0] != -2)
			{
				LevelBackground = null;
				int shakeX = SimpleCanvas.rnd(5) - 2;
				int shakeY = SimpleCanvas.rnd(5) - 2;
				graphics.drawImage(SimpleCanvas.m_Back[3], shakeX, shakeY, 0);
				SimpleCanvas.drawFrame(graphics, SimpleCanvas.TOP_FRAME_HEIGHT);
				byte partCount = artefactData[m_FieldArtefactId][2];
				int artefactX = SimpleCanvas.rnd(5) - 2;
				int artefactY = SimpleCanvas.rnd(5) - 2;
				try
				{
					if (Artefact_Level_Complete == null)
					{
						// The image name joins the shrine name and a letter from 'a' for the
						// level's place in the shrine, e.g. offset 2 gives 'c'; it is loaded once
						// and kept until initGameField clears it.
						char letter = (char) (m_FieldArtefactIdOffset + 97);
						int shrine = getShrineNum() + 1;
						String path = "/shrine/stat_" + Shrine.names[shrine] + "_" + letter + ".png";
						System.out.println("====" + path);
						Artefact_Level_Complete = Image.createImage(path);
					}
				}
				catch (Exception e)
				{
				}
				Image image = Artefact_Level_Complete;
				int width = Artefact_Level_Complete.getWidth();
				int height = Artefact_Level_Complete.getHeight();
				artefactX += 480;
				// artefactX holds 480 plus jitter, so x >> 1 centres the image horizontally; the
				// same halving centres it vertically.
				graphics.drawRegion(image, 0, 0, width, height, 0, artefactX >> 1, (artefactY + SimpleCanvas.AppHeight >> 1) - 0, 3);
				// The caption id comes from artefact_text_id by location, placed halfway between
				// the screen top and the image top.
				GameMenu.drawText(graphics, 240, ((SimpleCanvas.AppHeight >> 1) - (Artefact_Level_Complete.getHeight() >> 1)) / 2, artefact_text_id[SimpleCanvas.g_location], 1, 33, true, 384, FontManager.instance.getFontHeight(1) >> 1);
				String continueText;
				try
				{
					continueText = ResourceManager.getStringData(168, SimpleCanvas.m_Texts);
				}
				catch (Exception e)
				{
					ErrorReporter.report(e);
					continueText = "Continue";
				}
				// The button is highlighted while selectedContinue counts down after a key or tap;
				// text 168 falls back to a fixed word when it cannot be read.
				GameMenu.drawButton(graphics, 80, (short) (SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2), 320, SimpleMidlet.BUTTON_HEIGHT, selectedContinue > 0, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, continueText, true);
			}
		}
	}

	void drawScore(Graphics graphics, int x, int y, int value, boolean showPrefix, boolean prefixOnly)
	{
		drawScore(graphics, x, y, value, showPrefix, prefixOnly, false);
	}

	void drawScore(Graphics graphics, int x, int y, int value, boolean showPrefix, boolean prefixOnly, boolean centered)
	{
		// centered moves x left by half a glyph for each glyph that will be drawn: prefix,
		// hundreds, tens and units.
		if (centered)
		{
			if (showPrefix)
				x -= ScoreFontW / 2;
			if (value > 100)
				x -= ScoreFontW / 2;
			if (value > 10)
				x -= ScoreFontW / 2;
			x -= ScoreFontW / 2;
		}
		// With prefixOnly, glyph 11 is drawn alone and the value is not drawn.
		if (showPrefix)
		{
			graphics.drawRegion(m_ScoreFont, ScoreFontW * 11, 0, ScoreFontW, ScoreFontH, 0, x, y, 6);
			x += ScoreFontW;
			if (prefixOnly)
				return;
		}
		// Digits go left to right: e.g. 475 draws 4, then 7 from 75 / 10, then 5. The hundreds and
		// tens digits appear only for values above 100 and above 10, the same tests used for
		// centring.
		if (value > 100)
		{
			graphics.drawRegion(m_ScoreFont, ScoreFontW * (value / 100), 0, ScoreFontW, ScoreFontH, 0, x, y, 6);
			x += ScoreFontW;
			value %= 100;
		}
		if (value > 10)
		{
			graphics.drawRegion(m_ScoreFont, ScoreFontW * (value / 10), 0, ScoreFontW, ScoreFontH, 0, x, y, 6);
			x += ScoreFontW;
		}
		graphics.drawRegion(m_ScoreFont, ScoreFontW * (value % 10), 0, ScoreFontW, ScoreFontH, 0, x, y, 6);
	}

	int getElementIndexFromArray(byte[] array, byte value)
	{
		// Linear search for the first index holding value; returns array.length when absent, e.g.
		// code 2 in BONUSES gives 11.
		boolean found = false;
		int length = array.length;
		int index = 0;
		while (index < length && !found)
		{
			if (array[index] == value)
			{
				found = true;
				continue;
			}
			index++;
		}
		return index;
	}

	int getElementX(int x)
	{
		// Screen x to board column, counting from 1 because column 0 is the border: x 130 gives 1
		// + 130 / 60 = 3.
		return 1 + (x - 0) / 60;
	}

	int getElementY(int y)
	{
		// Same for rows, measured from the board top at GAME_FIELD_OFFSET_Y.
		return 1 + (y - GAME_FIELD_OFFSET_Y) / 60;
	}

	int getShrine()
	{
		// Counts shrine markers (first layout byte -2) before the current location and returns one
		// less, but never below 0; also 0 when the level tables are released.
		if (levelData == null)
			return 0;
		int count = 0;
		for (int i = 0; i < SimpleCanvas.g_location; i++)
		{
			if (levelData[i][0] == -2)
				count++;
		}
		if (count > 0)
			return count - 1;
		return 0;
	}

	/**
	 * Finds the level after the last marker before the location, then the distance to the next
	 * marker: markers at 0 and 5 with location 3 give 5 - 1 = 4. With no later marker it returns
	 * 3.
	 */
	int getShrineLevels()
	{
		int start = 0;
		for (int i = 0; i < SimpleCanvas.g_location; i++)
		{
			if (levelData[i][0] == -2)
				start = i + 1;
		}
		for (int i = start; i < levelData.length; i++)
		{
			if (levelData[i][0] == -2)
				return i - start;
		}
		return 3;
	}

	int getShrineNum()
	{
		// Like getShrine without the floor: -1 before the first marker or when levelData is
		// released; initGameField and draw add 1 before indexing Shrine.names.
		if (levelData == null)
			return -1;
		int count = 0;
		for (int i = 0; i < SimpleCanvas.g_location; i++)
		{
			if (levelData[i][0] == -2)
				count++;
		}
		return count - 1;
	}

	int getShrineSubLevel()
	{
		// Position of the current level after the last marker before it, e.g. a marker at 0 and
		// location 3 give 2.
		int start = 0;
		for (int i = 0; i < SimpleCanvas.g_location; i++)
		{
			if (levelData[i][0] == -2)
				start = i + 1;
		}
		return SimpleCanvas.g_location - start;
	}

	void gotoStatsScreen()
	{
		// Shows stats, advances the location and copies the artefact counts that initGameField
		// published to SimpleCanvas; the increment comes before the marker check below, which
		// looks at the new location.
		SimpleCanvas.instance.showStats();
		SimpleCanvas.g_location++;
		m_FieldArtefactParts = SimpleCanvas.g_artefactParts;
		m_FieldArtefactPartsCollect = SimpleCanvas.g_artefactPartsCollect;
		m_CurrentState = 2;
		// Demo builds stop after the second location: the game goes back to the menu with a hint
		// chosen by whether mg_link is set, and the board data is released.
		if (SimpleMidlet.gDemoVersion && SimpleCanvas.g_location > 1)
		{
			SimpleCanvas.instance.menu.resetGame(true);
			SimpleCanvas.currentState = 0;
			if (SimpleCanvas.mg_link != null)
			{
				SimpleCanvas.instance.menu.m_bCurrentState = 15;
				SimpleCanvas.initHint((short) 480, SimpleCanvas.AppHeight, (short) 200, 999999999, (byte) 1);
			}
			else
			{
				SimpleCanvas.instance.menu.m_bCurrentState = 16;
				SimpleCanvas.initHint((short) 480, SimpleCanvas.AppHeight, (short) 202, 999999999, (byte) 1);
			}
			SimpleCanvas.instance.menu.redraw = true;
			SimpleCanvas.instance.menu.menuLayoutItem = 0;
			releaseGameField();
		}
		else if (levelData[SimpleCanvas.g_location][0] == -2)
		{
			// When the new location is a shrine entry, the marker is skipped and the shrine screen
			// starts for the current shrine number.
			System.out.println("go to SHRINEE!!!!!!!!!!");
			SimpleCanvas.g_location++;
			SimpleCanvas.currentState = 3;
			SimpleCanvas.instance.shrine.init(getShrineNum());
		}
	}

	void initGameField()
	{
		// Prepares the level at SimpleCanvas.g_location; createGameField must have loaded
		// levelData and levelTime first. Also called by update to restart a level after losing a
		// life.
		start_timer = false;
		amulet_sound = false;
		Artefact_Level_Complete = null;
		LevelBackground = null;
		// A shrine entry has no board: g_ispy is set before releaseGameField so the release does
		// not start a new game, layout byte 1 becomes ispy_location, and m_CurrentState is set
		// after the release because release resets it to 0.
		if (levelData[SimpleCanvas.g_location][0] == -2)
		{
			SimpleCanvas.g_ispy = 1;
			SimpleCanvas.ispy_location = levelData[SimpleCanvas.g_location][1];
			SimpleCanvas.currentState = 2;
			releaseGameField();
			m_CurrentState = 1;
			m_GameFieldElemens[2] = null;
			return;
		}
		// Counters start from the values SimpleCanvas carries between levels; armed tools are
		// cleared.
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
		// Writes the shown-once hint flags back to SimpleCanvas.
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
			// Shard sheet per shrine: getShrineNum() + 1 indexes Shrine.names; a failed load
			// leaves the slot empty.
			int shrine = getShrineNum() + 1;
			m_GameFieldElemens[2] = Image.createImage("/" + Shrine.names[shrine] + "-shards.png");
		}
		catch (Exception e)
		{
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
		// Restoring a saved level keeps the artefact totals from SimpleCanvas; a fresh level
		// starts at 0 and counts shards as they are placed below.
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
		timeup = false;
		m_FieldArtefactId = levelArtefactId[SimpleCanvas.g_location];
		m_FieldArtefactIdOffset = 0;
		// Artefact row within the shrine sheet: levels since the last shrine entry
		for (int i = 0; i < SimpleCanvas.g_location; i++)
		{
			// E.g. a marker only at 0 and location 3: i = 0 resets to 0, i = 1 and 2 add one each,
			// so the offset is 2.
			if (levelData[i][0] == -2)
				m_FieldArtefactIdOffset = 0;
			else
				m_FieldArtefactIdOffset = (byte) (m_FieldArtefactIdOffset + 1);
		}
		try
		{
			if (LevelBackground == null)
				LevelBackground = SimpleCanvas.m_Back[0];
		}
		catch (Exception e)
		{
		}
		trashOnField = 0;
		// Garbage cap: none on the first pass through the game, then 3 + 2 * (cycle - 1) up to 12;
		// e.g. cycle 3 allows 7.
		if (SimpleCanvas.g_cycle > 0)
		{
			maxTrash = (byte) (maxTrashOnField + addTrash * (SimpleCanvas.g_cycle - 1));
			if (maxTrash > absoluteMaxTrashOnField)
				maxTrash = absoluteMaxTrashOnField;
		}
		else
		{
			maxTrash = 0;
		}
		// Builds the grid column by column; every cell, border included, receives a new
		// GameFieldElement, so all 100 slots hold an element after the loop.
		for (int col = 0; col < 10; col++)
		{
			boolean findBottom = true;
			for (int row = 0; row < 10; row++)
			{
				if (m_bFieldElements[row][col] != null)
					m_bFieldElements[row][col] = null;
				if (row != 0 && col != 0 && row != 9 && col != 9)
				{
					// Restoring reads the saved 10x10 board at row * 10 + col; a fresh level reads
					// the 8x8 layout, e.g. row 2, col 3 is byte (2 - 1) * 8 + 2 = 10.
					if (!SimpleCanvas.g_newGame && creategamefield)
					{
						m_bField[row][col] = SimpleCanvas.g_level[row * 10 + col];
						if (m_bField[row][col] > 1)
							findBottom = true;
					}
					else
					{
						m_bField[row][col] = levelData[SimpleCanvas.g_location][col - 1 + (row - 1) * 8];
					}
				}
				else
				{
					m_bField[row][col] = -1;
				}
				m_bFieldElements[row][col] = new GameFieldElement();
				// Empty cells (1) stay empty when restoring; in a fresh level they get a random
				// chip.
				if (m_bField[row][col] == 1)
				{
					if (!SimpleCanvas.g_newGame && creategamefield)
					{
						m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - 8, (byte) 0);
						findBottom = true;
					}
					else
					{
						m_bField[row][col] = (byte) (SimpleCanvas.rnd(5) + 10);
						m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - 8, (byte) 0);
						findBottom = true;
					}
				}
				else if (m_bField[row][col] >= 15)
				{
					// Values from 15 up are lock and freeze states over a random element
					byte state = m_bField[row][col];
					m_bField[row][col] = (byte) (SimpleCanvas.rnd(5) + 10);
					m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - 8, state);
					findBottom = true;
				}
				else
				{
					// findBottom is raised by cells that receive an element (and, when restoring,
					// by any saved code above 1); the next warp (0) or border (-1) then stores the
					// row above it as the column's bottom. Row 0 always stores -1 first and the
					// last store wins, so columns 0 and 9 keep -1.
					if (m_bField[row][col] == 0 && findBottom)
					{
						m_FeildBottoms[col] = (byte) (row - 1);
						findBottom = false;
					}
					if (m_bField[row][col] == -1 && findBottom)
					{
						m_FeildBottoms[col] = (byte) (row - 1);
						findBottom = false;
					}
					if (!SimpleCanvas.g_newGame && creategamefield)
					{
						m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - 8, (byte) 0);
						// A saved shard keeps its part number from g_levelState; any other cell
						// takes its saved lock or freeze state from it.
						if (m_bField[row][col] == 2)
							m_bFieldElements[row][col].m_artefactPart = SimpleCanvas.g_levelState[row * 10 + col];
						else
							m_bFieldElements[row][col].m_state = SimpleCanvas.g_levelState[row * 10 + col];
					}
					else
					{
						m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - 8, (byte) 0);
						if (m_bField[row][col] == 2)
						{
							// Fresh shards are numbered 1, 2, ... in column-major order, and the
							// running count becomes the level's part total.
							m_FieldArtefactParts++;
							m_bFieldElements[row][col].m_artefactPart = m_FieldArtefactParts;
						}
					}
				}
				// Every element drops 8 rows from above the board, columns staggered by 250 ms, so
				// column 4 starts after 1000 ms.
				m_bFieldElements[row][col].fall(8);
				m_bFieldElements[row][col].m_fallingDelay = (short) (col * 250);
			}
		}
		SimpleCanvas.g_artefactParts = m_FieldArtefactParts;
		SimpleCanvas.g_artefactPartsCollect = m_FieldArtefactPartsCollect;
		m_GameFieldSelectionX = 5;
		m_GameFieldSelectionY = 5;
		// Cursor on cell (5, 5): centre x 5 * 60 - 30 = 270 and the matching y, in 16.16; current
		// equals target so the cursor does not glide.
		m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
		m_GameFieldSelectionTargetYCalc = GAME_FIELD_OFFSET_Y - 30 + m_GameFieldSelectionY * 60 << 16;
		m_GameFieldSelectionXCalc = m_GameFieldSelectionTargetXCalc;
		m_GameFieldSelectionYCalc = m_GameFieldSelectionTargetYCalc;
		// Ready-made runs in the new layout are broken up before play, without scoring.
		removeMatch();
		// Level times are stored in seconds; restoring keeps the saved remaining and total
		// milliseconds instead.
		startTime = levelTime[SimpleCanvas.g_location] * 1000;
		if (!SimpleCanvas.g_newGame && creategamefield)
		{
			currentTime = SimpleCanvas.g_levelTime;
			totalTime = SimpleCanvas.g_levelTimeTotal;
		}
		else
		{
			currentTime = levelTime[SimpleCanvas.g_location] * 1000;
			totalTime = levelTime[SimpleCanvas.g_location] * 1000;
		}
		// Both flags make update wait for the opening drop to finish and then run checkMatch once.
		m_matchmap_update = true;
		animation = true;
		SimpleCanvas.stopAll();
		SimpleCanvas.updateData(true);
		m_SelectionShowTime = 0;
		m_SelectionShow = false;
		m_SelectionHide = false;
		redraw = true;
	}

	boolean isActive()
	{
		// Returns false as soon as any element reports isNotActive(); usePoseidon fires only when
		// this is true.
		for (int col = 0; col < 10; col++)
		{
			for (int row = 0; row < 10; row++)
			{
				if (m_bFieldElements[row][col] != null && m_bFieldElements[row][col].isNotActive())
					return false;
			}
		}
		return true;
	}

	void keyboardEvent(int key, int action)
	{
		// On the level complete screen any key starts the Continue countdown of 4 update calls.
		if (m_CurrentState == 5)
		{
			selectedContinue = 4;
		}
		else if (m_CurrentState == 4)
		{
			// The left soft key sends the cursor to the bonus bar; the right soft key pauses
			// unless the cursor is still gliding.
			if (key == SimpleCanvas.SOFTKEY_LEFT)
				m_SelectionLevel = 0;
			if (key == SimpleCanvas.SOFTKEY_RIGHT)
			{
				if (MoveCursor)
					return;
				SimpleCanvas.instance.pauseApp();
			}
			if (key == 48)
				usePoseidon();
			// Board input stops once every shard is collected and while MoveCursor is set;
			// touchReleaseEvent clears MoveCursor so its synthetic presses pass this gate.
			if (m_FieldArtefactPartsCollect != m_FieldArtefactParts && !MoveCursor)
			{
				if (m_SelectionLevel == 0)
				{
					// Bonus bar (level 0): game action 6 or key '8' returns to the board; left and
					// right cycle m_BonusSelected through 0 to 4 with wrap, e.g. left from 0 gives
					// 4.
					if (6 != action && 56 != key)
					{
						if (2 == action || 52 == key)
							m_BonusSelected = m_BonusSelected - 1 < 0 ? (byte) 4 : (byte) (m_BonusSelected - 1);
						if (5 == action || 54 == key)
							m_BonusSelected = m_BonusSelected + 1 < 5 ? (byte) (m_BonusSelected + 1) : (byte) 0;
						boolean used;
						if (8 != action && 53 != key)
						{
							used = false;
						}
						else
						{
							if (MoveCursor)
								return;
							// Fire uses the slot in this order: 0 lighting, 1 hourglass, 2 amulet,
							// 3 bomb, 4 swap. An armed tool moves the cursor to cell (5, 5) on the
							// board and starts the timer.
							switch (m_BonusSelected)
							{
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
							// bonus_cursor stays set while a tool is armed, which makes direction
							// keys on the board move the cursor instead of swapping.
							bonus_cursor = used;
							if (used)
							{
								m_SelectionLevel = 1;
								m_GameFieldSelectionX = 5;
								m_GameFieldSelectionY = 5;
								start_timer = true;
							}
						}
						// The cursor target is set in 16.16 screen coordinates: the slot's HUD
						// position when nothing was armed, else the centre of the board cell.
						initMoveCursor = false;
						MoveCursor = false;
						if (!used)
						{
							m_GameFieldSelectionTargetXCalc = m_BonusOffset[m_BonusSelected][0] << 16;
							m_GameFieldSelectionTargetYCalc = m_BonusOffset[m_BonusSelected][1] << 16;
						}
						else
						{
							m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
							m_GameFieldSelectionTargetYCalc = GAME_FIELD_OFFSET_Y - 30 + m_GameFieldSelectionY * 60 << 16;
						}
						MoveCursor = true;
					}
					else
					{
						m_SelectionLevel = 1;
						initMoveCursor = false;
						MoveCursor = false;
						m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
						m_GameFieldSelectionTargetYCalc = GAME_FIELD_OFFSET_Y - 30 + m_GameFieldSelectionY * 60 << 16;
						MoveCursor = true;
					}
				}
				else if (m_SelectionLevel == 1)
				{
					// Board (level 1): with a first chip picked and no tool armed, a direction
					// swaps it with that neighbour through makeMove; otherwise the cursor moves.
					// Up, down, left and right (actions 1, 6, 2, 5 or keys '2', '8', '4', '6') map
					// to nextElementSelect directions 1, 3, 0 and 2.
					if (1 == action || 50 == key)
					{
						if (m_ElementIndex == 2 && m_GameFieldSelectionY > 1 && !bonus_cursor)
							makeMove(m_GameFieldSelectionX, (byte) (m_GameFieldSelectionY - 1), swap);
						else
							nextElementSelect(1);
					}
					if (6 == action || 56 == key)
					{
						if (m_ElementIndex == 2 && m_GameFieldSelectionY < 8 && !bonus_cursor)
							makeMove(m_GameFieldSelectionX, (byte) (m_GameFieldSelectionY + 1), swap);
						else
							nextElementSelect(3);
					}
					if (2 == action || 52 == key)
					{
						if (m_ElementIndex == 2 && m_GameFieldSelectionX > 1 && !bonus_cursor)
							makeMove((byte) (m_GameFieldSelectionX - 1), m_GameFieldSelectionY, swap);
						else
							nextElementSelect(0);
					}
					if (5 == action || 54 == key)
					{
						if (m_ElementIndex == 2 && m_GameFieldSelectionX < 8 && !bonus_cursor)
							makeMove((byte) (m_GameFieldSelectionX + 1), m_GameFieldSelectionY, swap);
						else
							nextElementSelect(2);
					}
					// Fire (action 8 or key '5') picks the cursor cell, ignored while the cursor
					// glides.
					if (action == 8 || key == 53)
					{
						if (MoveCursor)
							return;
						makeMove(m_GameFieldSelectionX, m_GameFieldSelectionY, swap);
					}
					initMoveCursor = false;
					MoveCursor = false;
					m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
					m_GameFieldSelectionTargetYCalc = GAME_FIELD_OFFSET_Y - 30 + m_GameFieldSelectionY * 60 << 16;
					MoveCursor = true;
				}
				else if (m_SelectionLevel == 2)
				{
					// Level 2 parks the cursor half the bottom bar's height in from the
					// bottom-right corner, where fire pauses; up returns to the board.
					if (1 != action && 50 != key)
					{
						if (action == 8 || key == 53)
						{
							if (MoveCursor)
								return;
							SimpleCanvas.instance.pauseApp();
						}
						initMoveCursor = false;
						initMoveCursor = false;
						MoveCursor = false;
						m_GameFieldSelectionTargetXCalc = 480 - (m_GameFieldElemens[7].getHeight() >> 1) << 16;
						m_GameFieldSelectionTargetYCalc = SimpleCanvas.AppHeight - (m_GameFieldElemens[7].getHeight() >> 1) << 16;
						MoveCursor = true;
					}
					else
					{
						m_SelectionLevel = 1;
						initMoveCursor = false;
						MoveCursor = false;
						m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
						m_GameFieldSelectionTargetYCalc = GAME_FIELD_OFFSET_Y - 30 + m_GameFieldSelectionY * 60 << 16;
						MoveCursor = true;
					}
				}
			}
		}
	}

	void makeMove(byte x, byte y, boolean swapMove)
	{
		// A cell can be picked when nothing animates, it is not locked or frozen and is not
		// garbage, wall, warp or empty; with lighting or bomb armed any cell passes except a warp
		// under lighting. The swap tool only accepts chips, and at most two cells are stored.
		if ((!animation && m_bFieldElements[y][x].m_state <= 0 && m_bFieldElements[y][x].m_type != 9 && m_bFieldElements[y][x].m_type != 8 && m_bFieldElements[y][x].m_type != 0 && m_bFieldElements[y][x].m_type != 1 || lighting || bomb)
				&& (!lighting || m_bFieldElements[y][x].m_type != 0)
				&& (!swapMove || m_bFieldElements[y][x].m_type >= 10)
				&& m_ElementIndex <= 3)
		{
			// Picking the first chosen cell again clears the selection.
			if (m_MoveElement[0] == x && m_MoveElement[1] == y)
			{
				m_ElementMoved = 0;
				m_ElementIndex = 0;
				m_SelectAnimation = 0;
				m_SelectedAnimationTime = 0;
				m_MoveElement[0] = -1;
				m_MoveElement[1] = -1;
			}
			else
			{
				// Coordinates are appended as x, y, so m_ElementIndex is 2 after the first pick
				// and 4 after the second; with bomb or lighting armed, update acts as soon as it
				// is 2.
				m_MoveElement[m_ElementIndex++] = x;
				m_MoveElement[m_ElementIndex++] = y;
				if (m_ElementIndex == 2 && !bomb && !lighting) {}
				m_GameFieldSelectionX = x;
				m_GameFieldSelectionY = y;
				m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 << 16;
				m_GameFieldSelectionTargetYCalc = m_GameFieldSelectionY * 60 << 16;
				if (m_ElementIndex == 4)
				{
					m_SelectionShowIdleTime = 0;
					// A second pick not next to the first (Manhattan distance other than 1)
					// becomes the new first pick and plays sound 6, e.g. (3,5) then (5,5). The
					// swap tool skips the adjacency test, so any two chips can trade places.
					if (Math.abs(m_MoveElement[0] - m_MoveElement[2]) + Math.abs(m_MoveElement[1] - m_MoveElement[3]) != 1 && !swapMove)
					{
						// Not adjacent: the second element becomes the new selection
						if (!swapMove)
						{
							m_ElementIndex = 0;
							m_MoveElement[m_ElementIndex++] = x;
							m_MoveElement[m_ElementIndex++] = y;
						}
						SimpleCanvas.playSfx(6);
						m_ElementIndex = 2;
					}
					else
					{
						// A valid pair hands over to update: m_ElementMoved 1 starts both move
						// animations on the next frame, and the timer starts.
						if (swapMove)
							bonus_cursor = false;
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

	void nextElementSelect(int direction)
	{
		// Moves the cursor one cell (0 left, 1 up, 2 right, 3 down), skipping warp and border
		// cells (code below 1). Left and right wrap around the row: e.g. left from column 1 tries
		// 0 and then 9, both border, and lands on 8.
		int x = m_GameFieldSelectionX;
		int y = m_GameFieldSelectionY;
		if (direction == 0)
		{
			x--;
			while (m_bField[y][x] < 1)
			{
				if (x > 0)
					x--;
				else
					x = 9;
			}
			m_GameFieldSelectionX = (byte) x;
			m_GameFieldSelectionY = (byte) y;
		}
		if (direction == 1)
		{
			y--;
			while (m_bField[y][x] < 1)
			{
				if (y > 0)
				{
					y--;
					continue;
				}
				// Leaving the top of the field moves the cursor to the bonus bar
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
		if (direction == 2)
		{
			x++;
			while (m_bField[y][x] < 1)
			{
				if (x < 9)
					x++;
				else
					x = 0;
			}
			m_GameFieldSelectionX = (byte) x;
			m_GameFieldSelectionY = (byte) y;
		}
		if (direction == 3)
		{
			// Down stops without moving when no visible cell is found before row 9.
			y++;
			for (; m_bField[y][x] < 1; y++)
			{
				if (y >= 9)
					return;
			}
			m_GameFieldSelectionX = (byte) x;
			m_GameFieldSelectionY = (byte) y;
		}
	}

	void refillElementsCreate()
	{
		// Reshuffle after no moves remain: every chip gets a new random type, each element is
		// reset at its cell keeping its state and shard number, and all drop in again with the 250
		// ms column stagger. removeMatch then breaks up runs the shuffle produced.
		for (int col = 0; col < 10; col++)
		{
			for (int row = 0; row < 10; row++)
			{
				byte artefactPart = m_bFieldElements[row][col].m_artefactPart;
				byte state = m_bFieldElements[row][col].m_state;
				if (m_bField[row][col] >= 10 && m_bField[row][col] <= 14)
					m_bField[row][col] = (byte) (SimpleCanvas.rnd(5) + 10);
				m_bFieldElements[row][col].setElement(m_bField[row][col], col, row - 8, state);
				m_bFieldElements[row][col].fall(8, false);
				m_bFieldElements[row][col].m_fallingDelay = (short) (col * 250);
				m_bFieldElements[row][col].m_artefactPart = artefactPart;
			}
		}
		removeMatch();
		SimpleCanvas.playSfx(8);
	}

	void refillElementsDrop()
	{
		// First refill step: every element falls 8 rows, each column waiting 200 plus rnd(50) ms,
		// so the board empties before refillElementsCreate repopulates it.
		for (int col = 0; col < 10; col++)
		{
			int delay = SimpleCanvas.rnd(50) + 200;
			for (int row = 0; row < 10; row++)
			{
				m_bFieldElements[row][col].fall(8, false);
				m_bFieldElements[row][col].m_fallingDelay = (short) delay;
			}
		}
	}

	void releaseGameField()
	{
		// drop_update stops update while data is released. Images, level tables and elements are
		// nulled, so createGameField must run again; clearing init makes update state 3 do that.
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
		// A new game starts only when no lives remain and g_ispy is not 1; the location is then
		// reset to MAP_OFFSETS[ispy_location].
		SimpleCanvas.g_newGame = gameLives <= 0 && SimpleCanvas.g_ispy != 1;
		if (SimpleCanvas.g_newGame)
			SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location];
		// update_data is true only after createGameField, so only the first release after a load
		// passes true to updateData.
		SimpleCanvas.updateData(update_data);
		update_data = false;
		for (int col = 0; col < 10; col++)
		{
			for (int row = 0; row < 10; row++)
				m_bFieldElements[row][col] = null;
		}
		artefactData = null;
		try
		{
			// Requests garbage collection and then sleeps 500 ms on the calling thread.
			c2ma.android.J2MEProxy.gc();
			Thread.sleep(500L);
		}
		catch (Exception e)
		{
		}
		m_CurrentState = 0;
		drop_update = false;
		System.out.println("Release gamefield!!");
	}

	void removeMatch()
	{
		// gameHourglass is held at 0 during this check and restored afterwards.
		num_of_Hourglass = gameHourglass;
		gameHourglass = 0;
		if (checkMatch(false))
		{
			// Replace the middle of each ready-made match with a type differing from its neighbours
			int newType = 14;
			byte next = 0;
			byte previous = 0;
			byte current = 0;
			for (int row = 1; row < 9; row++)
			{
				for (int col = 1; col < 9; col++)
				{
					if (m_bMatchMap[row][col])
					{
						// A marked cell whose upper and lower neighbours are marked is a vertical
						// centre and is compared with its left and right neighbours; a horizontal
						// centre is compared with the cells above and below.
						if (m_bMatchMap[row - 1][col] && m_bMatchMap[row + 1][col])
						{
							current = m_bFieldElements[row][col].m_type;
							previous = m_bFieldElements[row][col - 1].m_type;
							next = m_bFieldElements[row][col + 1].m_type;
							newType = 10;
						}
						else if (m_bMatchMap[row][col - 1] && m_bMatchMap[row][col + 1])
						{
							current = m_bFieldElements[row][col].m_type;
							previous = m_bFieldElements[row - 1][col].m_type;
							next = m_bFieldElements[row + 1][col].m_type;
							newType = 10;
						}
						if (newType == 10)
						{
							// Takes the lowest chip type from 10 that differs from the cell and
							// both compared neighbours, so the result stays within 10 to 13: e.g.
							// 10 with neighbours 11 and 13 gives 12. Clearing the mark keeps the
							// next cell of the run from counting this one as marked.
							while (current == newType || previous == newType || next == newType)
								newType = (byte) (newType + 1);
							m_bFieldElements[row][col].m_type = (byte) newType;
							m_bField[row][col] = (byte) newType;
							m_bMatchMap[row][col] = false;
							newType = 14;
						}
					}
				}
			}
			// All marks are cleared so update does not destroy the cells checkMatch(false) marked.
			for (int row = 1; row < 9; row++)
			{
				for (int col = 1; col < 9; col++)
					m_bMatchMap[row][col] = false;
			}
		}
		gameHourglass = num_of_Hourglass;
	}

	void touchEvent(int touchX, int touchY)
	{
		// Each press clears the stored touch; only a press on the board stores it again below.
		lastTouchX = -1;
		lastTouchY = -1;
		if (m_CurrentState == 5)
		{
			// Level complete: a tap inside the Continue button (x 80 to 400, one button high, two
			// button heights above the bottom) starts the countdown.
			if (touchX > 80 && touchY > (short) (SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2) && touchX < 400 && touchY < (short) (SimpleCanvas.AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2) + SimpleMidlet.BUTTON_HEIGHT)
				selectedContinue = 4;
		}
		else if (m_CurrentState == 4 && m_FieldArtefactPartsCollect != m_FieldArtefactParts && !using_lighting)
		{
			if (touchY > SimpleCanvas.AppHeight - m_GameFieldElemens[7].getHeight())
			{
				// The bottom bar splits into five 96 px slots by touchX * 5 / 480: 0 hourglass, 1
				// lighting, 2 pause, 3 swap, 4 bomb, e.g. x 300 gives slot 3. This order differs
				// from the keyboard slots.
				m_BonusSelected = (byte) (touchX * 5 / 480);
				switch (m_BonusSelected)
				{
				case 0:
					useHourglass();
					break;
				case 1:
					useLighting();
					bonus_cursor_offset = 4;
					break;
				case 2:
					SimpleCanvas.instance.pauseApp();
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
			// A tap on the middle third of the top bar fires the amulet.
			if (touchY < m_GameFieldElemens[6].getHeight() && touchX > SimpleCanvas.AppWidth / 3 && touchX < SimpleCanvas.AppWidth * 2 / 3)
				usePoseidon();
			// A board tap picks the cell under the finger and keeps the point for drag detection
			// on release.
			if (touchX > 0 && touchX < 480 && touchY > GAME_FIELD_OFFSET_Y && touchY < GAME_FIELD_OFFSET_Y + 480)
			{
				lastTouchX = touchX;
				lastTouchY = touchY;
				makeMove((byte) ((touchX - 0) / 60 + 1), (byte) ((touchY - GAME_FIELD_OFFSET_Y) / 60 + 1), swap);
			}
		}
	}

	void touchReleaseEvent(int releaseX, int releaseY)
	{
		// After a press outside the field lastTouchX is -1 and the release does nothing
		if (lastTouchX >= 0 && !using_lighting && m_CurrentState == 4 && m_FieldArtefactPartsCollect != m_FieldArtefactParts)
		{
			// A drag is read in cells: the larger axis change wins, horizontal on a tie, and a
			// release in the same cell does nothing. The synthetic key moves only one cell from
			// the selection, so dragging from column 3 to column 6 still swaps with column 4.
			int startCol = getElementX(lastTouchX);
			int endCol = getElementX(releaseX);
			int startRow = getElementY(lastTouchY);
			int endRow = getElementY(releaseY);
			// A drag is turned into the matching cursor key
			if (Math.abs(startCol - endCol) >= Math.abs(startRow - endRow))
			{
				if (startCol > endCol)
				{
					// MoveCursor is cleared so keyboardEvent's gate lets the synthetic action 2
					// (left) through.
					MoveCursor = false;
					keyboardEvent(0, 2);
				}
				else if (endCol > startCol)
				{
					MoveCursor = false;
					keyboardEvent(0, 5);
				}
			}
			else if (startRow > endRow)
			{
				MoveCursor = false;
				keyboardEvent(0, 1);
			}
			else if (endRow > startRow)
			{
				MoveCursor = false;
				keyboardEvent(0, 6);
			}
		}
	}

	void update(long delta)
	{
		// One frame of game logic with delta in milliseconds; skipped entirely while
		// releaseGameField runs.
		if (!drop_update)
		{
			if (poseidonChargeTime >= 0)
				poseidonChargeTime--;
			// Past location 58 the end hint (id 50) shows once; after it closes play loops back to
			// location 0 with g_cycle raised, which raises the garbage cap.
			if (SimpleCanvas.g_location > 58)
			{
				if (!SimpleCanvas.showSplash && !showEndScreen)
				{
					SimpleCanvas.initHint((short) 480, SimpleCanvas.AppHeight, (short) 50, 60000, (byte) 0);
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
			// States 0 to 2 queue the game intro, location intro and map splashes in turn, each
			// skipped with g_skipintro; state 0 goes straight to 3 when continuing a game, and
			// g_ispy at 1 skips the game intro.
			if (m_CurrentState == 0)
			{
				System.out.println("GAME_FIELD_STATE_GAMEINTRO");
				if (!SimpleCanvas.g_skipintro && SimpleCanvas.g_newGame)
				{
					if (SimpleCanvas.g_ispy == 1)
					{
						m_CurrentState = 1;
						SimpleCanvas.g_ispy = 0;
					}
					else
					{
						redraw = false;
						SimpleCanvas.initSplash((byte) 1, (byte) 0, (byte) 0);
						m_CurrentState = 1;
					}
				}
				else
				{
					m_CurrentState = 3;
				}
			}
			else if (m_CurrentState == 1)
			{
				System.out.println("SimpleCanvas.ispy_location= " + (int) SimpleCanvas.ispy_location);
				System.out.println("SimpleCanvas.g_skipintro= " + SimpleCanvas.g_skipintro);
				if (SimpleCanvas.g_skipintro)
				{
					m_CurrentState = 3;
				}
				else
				{
					redraw = false;
					SimpleCanvas.initSplash((byte) 2, (byte) (SimpleCanvas.ispy_location + 1), SimpleCanvas.ispy_location);
					m_CurrentState = 2;
				}
			}
			else if (m_CurrentState == 2)
			{
				System.out.println("GAME_FIELD_STATE_LOCATIONMAP");
				if (SimpleCanvas.g_skipintro)
				{
					m_CurrentState = 3;
				}
				else
				{
					redraw = false;
					SimpleCanvas.initSplash((byte) 4, (byte) -1, (byte) 0);
					m_CurrentState = 3;
				}
			}
			else if (m_CurrentState == 3)
			{
				System.out.println("GAME_FIELD_STATE_INIT");
				try
				{
					// The first entry loads everything through createGameField; later entries,
					// after a won level, only rebuild the board.
					if (!init)
					{
						SimpleCanvas.initLoading((byte) 20);
						createGameField();
						SimpleCanvas.loadingUpdate();
						init = true;
						SimpleCanvas.stopAll();
						m_CurrentState = 4;
					}
					else
					{
						m_CurrentState = 4;
						initGameField();
					}
				}
				catch (Exception e)
				{
					System.out.println("tutaj");
				}
			}
			else if (m_CurrentState == 4)
			{
				// Popups age by delta and are removed from all three parallel vectors together; i
				// steps back so the entry shifted into this index is not skipped.
				if (points.size() > 0)
				{
					for (int i = 0; i < points.size(); i++)
					{
						int remaining = (int) (((Integer) points_time.elementAt(i)).intValue() - delta);
						if (remaining < 0)
						{
							points.removeElementAt(i);
							points_coords.removeElementAt(i);
							points_time.removeElementAt(i);
							i--;
						}
						else
						{
							points_time.setElementAt(new Integer(remaining), i);
						}
					}
				}
				// After 10 s of idle play the next available move is hinted, cycling through the
				// list on each showing.
				if (available_moves.size() > 0 && !m_SelectionShow && !animation && m_SelectionShowIdleTime >= 10000)
				{
					// Show a hint around the next available move
					int move = ((Integer) available_moves.elementAt(currentAvailableMove)).intValue();
					if (currentAvailableMove + 1 < available_moves.size())
						currentAvailableMove = (byte) (currentAvailableMove + 1);
					else
						currentAvailableMove = 0;
					// Unpacks the move into a pixel rectangle around both cells: e.g. (3,5) with
					// (4,5) gives left 120, top offset + 240, right 240, bottom offset + 300. All
					// 20 trail dots start on the top-left corner.
					m_SelectionRect[0] = (short) (((move >> 24) - 1) * 60 + 0);
					m_SelectionRect[1] = (short) (GAME_FIELD_OFFSET_Y + ((move >> 16 & 0xff) - 1) * 60);
					m_SelectionRect[2] = (short) (((move >> 8 & 0xff) - 1) * 60 + 60);
					m_SelectionRect[3] = (short) (((move & 0xff) - 1) * 60 + (GAME_FIELD_OFFSET_Y + 60));
					for (int i = 0; i < 20; i++)
					{
						m_SelectionCoordinates[i * 2] = m_SelectionRect[0];
						m_SelectionCoordinates[i * 2 + 1] = m_SelectionRect[1];
					}
					m_SelectionShowTime = 0;
					m_SelectionShow = true;
					m_SelectionHide = false;
				}
				else if (m_SelectionShow)
				{
					// The hint is dropped when play resumes; after 10 s of shown time the head
					// stops and the tail catches up, and it hides once the last dot (entries 38,
					// 39) reaches the head.
					if (animation || m_SelectionShowIdleTime < 10000)
						m_SelectionShow = false;
					if (m_SelectionShowTime > 10000)
					{
						if (m_SelectionCoordinates[0] == m_SelectionCoordinates[38] && m_SelectionCoordinates[1] == m_SelectionCoordinates[39])
						{
							m_SelectionShow = false;
							m_SelectionHide = false;
						}
						else
						{
							m_SelectionHide = true;
						}
					}
					else if (start_timer)
					{
						m_SelectionShowTime = (short) (m_SelectionShowTime + delta);
					}
				}
				// Idle time counts only while the timer runs and nothing animates; any animation
				// resets it.
				if (start_timer && !animation)
					m_SelectionShowIdleTime = (short) (m_SelectionShowIdleTime + delta);
				else
					m_SelectionShowIdleTime = 0;
				if (m_SelectionShow)
				{
					// Move the hint trail clockwise along the rectangle
					m_SelectionLen = (short) ((int) (360L * delta) / 1000 + m_SelectionLen);
					int step = 4;
					while (m_SelectionLen > 4)
					{
						m_SelectionLen -= 4;
						for (int i = 19; i >= 1; i--)
						{
							m_SelectionCoordinates[i * 2] = m_SelectionCoordinates[(i - 1) * 2];
							m_SelectionCoordinates[i * 2 + 1] = m_SelectionCoordinates[(i - 1) * 2 + 1];
						}
						if (m_SelectionHide)
							break;
						if (m_SelectionCoordinates[1] == m_SelectionRect[1])
						{
							// At a corner the unused part of the step carries into the next edge,
							// which is why the four edge tests run one after another in the same
							// step.
							if (m_SelectionCoordinates[0] + step < m_SelectionRect[2])
							{
								m_SelectionCoordinates[0] += step;
							}
							else
							{
								step -= m_SelectionRect[2] - m_SelectionCoordinates[0];
								m_SelectionCoordinates[0] = m_SelectionRect[2];
							}
						}
						if (m_SelectionCoordinates[0] == m_SelectionRect[2])
						{
							if (m_SelectionCoordinates[1] + step < m_SelectionRect[3])
							{
								m_SelectionCoordinates[1] += step;
							}
							else
							{
								step -= m_SelectionRect[3] - m_SelectionCoordinates[1];
								m_SelectionCoordinates[1] = m_SelectionRect[3];
							}
						}
						if (m_SelectionCoordinates[1] == m_SelectionRect[3])
						{
							if (m_SelectionCoordinates[0] - step > m_SelectionRect[0])
							{
								m_SelectionCoordinates[0] -= step;
							}
							else
							{
								step -= m_SelectionCoordinates[0] - m_SelectionRect[0];
								m_SelectionCoordinates[0] = m_SelectionRect[0];
							}
						}
						if (m_SelectionCoordinates[0] == m_SelectionRect[0])
						{
							if (m_SelectionCoordinates[1] - step > m_SelectionRect[1])
							{
								m_SelectionCoordinates[1] -= step;
							}
							else
							{
								step -= m_SelectionCoordinates[1] - m_SelectionRect[1];
								m_SelectionCoordinates[1] = m_SelectionRect[1];
							}
						}
					}
				}
				// With a full amulet, hint 131 shows once on locations 0 and 1 and m_amuletoffset
				// cycles 1 to 7 every 100 ms; otherwise it stays 0 and the charge hint shows once
				// on the first cycle.
				if (poseidonEnergy >= 65536)
				{
					if (!SimpleCanvas.showHint && !animation && !amulet_hint && SimpleCanvas.g_location < 2)
					{
						SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 131, 10000, (byte) 0);
						amulet_hint = true;
					}
					if (m_amulettime >= 100)
					{
						m_amulettime -= 100;
						if (m_amuletoffset < 7)
							m_amuletoffset = (byte) (m_amuletoffset + 1);
						else
							m_amuletoffset = 1;
					}
					else
					{
						m_amulettime = (short) (m_amulettime + delta);
					}
				}
				else
				{
					if (!SimpleCanvas.showHint && !animation && poseidonEnergy > 0 && !amulet_chargehint && SimpleCanvas.g_location >= 0 && SimpleCanvas.g_cycle == 0)
					{
						SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 132, 10000, (byte) 0);
						amulet_chargehint = true;
					}
					m_amuletoffset = 0;
				}
				// The icon's revealed height moves toward collected * 60 / parts px, growing by
				// target / 3000 px per ms so a full reveal from zero takes 3 s. parts is floored
				// to 1 so a level without shards does not divide by zero.
				byte parts = m_FieldArtefactParts;
				if (parts <= 0)
					parts = 1;
				if (m_FieldArtefactPartsView >> 16 < m_FieldArtefactPartsCollect * 60 / parts)
				{
					m_FieldArtefactPartsView = (int) (m_FieldArtefactPartsView + (m_FieldArtefactPartsCollect * 60 / parts << 16) * delta / 3000L);
					if (m_FieldArtefactPartsView >> 16 > m_FieldArtefactPartsCollect * 60 / parts)
						m_FieldArtefactPartsView = m_FieldArtefactPartsCollect * 60 / parts << 16;
				}
				// Refill sequence: state 1, set when no moves remain, clears the selection and
				// drops the board; state 2 waits for the drop and is finished below.
				if (refillstate == 1)
				{
					m_ElementIndex = 0;
					m_SelectedAnimationTime = 0;
					light_line = false;
					refillstate = 2;
					refillElementsDrop();
				}
				// The sweep moves each row by light_line_speed * delta in 16.16 and ends when row
				// 8 passes x 480; after 10 s without a sweep a new one starts with fresh jitter of
				// rnd(40) - 20 px.
				if (light_line)
				{
					for (int i = 1; i < 9; i++)
						light_line_coord[i] = (int) (light_line_coord[i] + light_line_speed * delta);
					if (light_line_coord[8] >> 16 > 480)
						light_line = false;
				}
				else if (light_line_delay < 10000)
				{
					light_line_delay = (int) (light_line_delay + delta);
				}
				else
				{
					for (int i = 1; i < 9; i++)
						light_line_coord[i] = -(i * 60 << 16) + (SimpleCanvas.rnd(40) - 20 << 16);
					light_line = true;
					light_line_delay = 0;
				}
				// Selection animation: one frame per 40 ms over 36 frames. It restarts when a
				// first chip is newly picked, when the short timer wraps negative or when the
				// cursor cell changes.
				m_SelectedAnimationTime = (short) (m_SelectedAnimationTime + delta);
				m_SelectAnimation = (byte) (m_SelectedAnimationTime / 40 % 36);
				if (m_ElementIndex == 2 && last_m_ElementIndex == 0 || m_SelectedAnimationTime < 0 || last_m_GameFieldSelectionX != m_GameFieldSelectionX || last_m_GameFieldSelectionY != m_GameFieldSelectionY)
				{
					m_SelectAnimation = 0;
					m_SelectedAnimationTime = 0;
				}
				last_m_ElementIndex = m_ElementIndex;
				last_m_GameFieldSelectionX = m_GameFieldSelectionX;
				last_m_GameFieldSelectionY = m_GameFieldSelectionY;
				// animation is rebuilt each frame from the active effects and every element's
				// update; while it is true, swaps, match checks and falls wait.
				animation = false;
				if (m_ElementIndex == 2 && bomb)
				{
					// The bomb destroys the 3x3 block around the selected element
					bonus_cursor = false;
					animation = true;
					// The block spans one row and column each side of the picked cell; only chips
					// (10 to 14) are marked, bonuses and garbage inside are left.
					int row = m_MoveElement[1] - 1;
					for (int i = 0; i < 3; i++)
					{
						int col = m_MoveElement[0] - 1;
						for (int j = 0; j < 3; j++)
						{
							if (m_bFieldElements[row][col].m_type >= 10 && m_bFieldElements[row][col].m_type <= 14)
								m_bMatchMap[row][col] = true;
							col++;
						}
						row++;
					}
					// godMode keeps one bomb in stock.
					if (!SimpleCanvas.godMode || gameBomb > 1)
						gameBomb--;
					m_ElementIndex = 0;
					bomb = false;
				}
				if (!lighting)
					using_lighting = false;
				// Lighting destroys every cell with the picked cell's code, one bolt at a time;
				// using_lighting keeps the sequence running once the target list is built.
				if (m_ElementIndex == 2 && lighting || using_lighting)
				{
					bonus_cursor = false;
					animation = true;
					if (!lighting_init)
					{
						// Targets are packed as (row << 8) + col, bottom row first; the code is
						// read from m_bField.
						byte targetType = m_bField[m_MoveElement[1]][m_MoveElement[0]];
						for (int row = 9; row > 0; row--)
						{
							for (int col = 0; col < 10; col++)
							{
								if (m_bField[row][col] == targetType)
									lighing_elements.addElement(new Short((short) ((row << 8) + col)));
							}
						}
						lighting_init = true;
						using_lighting = true;
					}
					else if (!energy_shot)
					{
						if (lighing_elements.size() == 0)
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
							// Each bolt takes a random remaining target and falls straight down
							// its column from the board top.
							int index = SimpleCanvas.rnd(lighing_elements.size());
							energy_target = ((Short) lighing_elements.elementAt(index)).shortValue();
							lighing_elements.removeElementAt(index);
							m_EnergyScreenGroundY = GAME_FIELD_OFFSET_Y + ((energy_target >> 8) - 1) * 60;
							m_EnergyScreenGroundX = ((energy_target & 0xff) - 1) * 60 + 0;
							m_EnergyScreenY = GAME_FIELD_OFFSET_Y;
							m_EnergyScreenX = m_EnergyScreenGroundX;
							m_EnergyScreenYCalc = m_EnergyScreenY << 16;
							m_EnergyScreenXCalc = m_EnergyScreenX << 16;
							// Velocity grows by gravity * delta each frame and the position by the
							// previous velocity, all in 16.16. With divisor 10, one frame of 10 ms
							// or more gives enough speed to cover the whole distance, and the
							// clamp below stops the bolt on its target.
							m_EnergyGravityVy = (m_EnergyScreenGroundY - m_EnergyScreenY) * 65536 / 10;
							m_EnergyGravityVx = (m_EnergyScreenGroundX - m_EnergyScreenX) * 65536 / 10;
							energy_shot = true;
						}
					}
					else if (m_EnergyScreenY == m_EnergyScreenGroundY && m_EnergyScreenX == m_EnergyScreenGroundX)
					{
						m_EnergyVy = 0;
						m_EnergyVx = 0;
						energy_shot = false;
						// Arrival marks the target for removal; the next frame launches the next
						// bolt.
						m_bMatchMap[energy_target >> 8][energy_target & 0xff] = true;
					}
					else
					{
						// The clamps follow the sign of gravity on each axis, so a shot stops
						// exactly on the target and the equality test above can succeed.
						m_EnergyScreenYCalc += m_EnergyVy;
						m_EnergyScreenXCalc += m_EnergyVx;
						m_EnergyVy = (int) (m_EnergyVy + m_EnergyGravityVy * delta);
						m_EnergyVx = (int) (m_EnergyVx + m_EnergyGravityVx * delta);
						m_EnergyScreenY = m_EnergyScreenYCalc >> 16;
						m_EnergyScreenX = m_EnergyScreenXCalc >> 16;
						if (m_EnergyGravityVx < 0)
							m_EnergyScreenX = m_EnergyScreenX < m_EnergyScreenGroundX ? m_EnergyScreenGroundX : m_EnergyScreenX;
						else if (m_EnergyGravityVx > 0)
							m_EnergyScreenX = m_EnergyScreenX > m_EnergyScreenGroundX ? m_EnergyScreenGroundX : m_EnergyScreenX;
						if (m_EnergyGravityVy < 0)
							m_EnergyScreenY = m_EnergyScreenY < m_EnergyScreenGroundY ? m_EnergyScreenGroundY : m_EnergyScreenY;
						else if (m_EnergyGravityVy > 0)
							m_EnergyScreenY = m_EnergyScreenY > m_EnergyScreenGroundY ? m_EnergyScreenGroundY : m_EnergyScreenY;
					}
				}
				// Amulet attack: the same launch, flight and arrival steps as lighting, but every
				// shot starts near the top middle of the screen and the charge is cleared when the
				// list runs out.
				if (poseidon)
				{
					bonus_cursor = false;
					animation = true;
					if (!poseidon_init)
					{
						// Targets: elements resting on bonuses, one random garbage element and 14 random elements
						short lastElement = -1;
						for (int col = 0; col < 10; col++)
						{
							lastElement = -1;
							for (int row = 9; row > 0; row--)
							{
								// Marks the last garbage or regular cell visited before each bonus
								// or artefact cell in the same column
								if (m_bField[row][col] >= 2 && m_bField[row][col] <= 7 && lastElement >= 0 && !lighing_elements.contains(new Short(lastElement)))
									lighing_elements.addElement(new Short(lastElement));
								else if (m_bField[row][col] >= 9 && m_bField[row][col] <= 14)
									lastElement = (short) ((row << 8) + col);
								if (m_bField[row][col] == 9)
									garbage_elements.addElement(new Short((short) ((row << 8) + col)));
							}
						}
						// One garbage cell is picked at random and added; the garbage list is
						// emptied afterwards.
						if (garbage_elements.size() > 0)
						{
							int index = SimpleCanvas.rnd(garbage_elements.size());
							lighing_elements.addElement(garbage_elements.elementAt(index));
							garbage_elements.removeAllElements();
						}
						int added = 0;
						// Random cells are drawn until 14 chips not already listed are found, so
						// the loop needs at least 14 such chips on the board to end.
						while (added < 14)
						{
							int col = SimpleCanvas.rnd(8) + 1;
							int row = SimpleCanvas.rnd(8) + 1;
							if (m_bField[row][col] >= 10 && m_bField[row][col] <= 14 && !lighing_elements.contains(new Short((short) ((row << 8) + col))))
							{
								added++;
								lighing_elements.addElement(new Short((short) (col + (row << 8))));
							}
						}
						if (lighing_elements.size() > 0)
							amuletClipHeightDelta = amuletClipHeight / lighing_elements.size();
						poseidon_init = true;
					}
					else if (!energy_shot)
					{
						if (lighing_elements.size() == 0)
						{
							poseidonEnergy = 0;
							poseidon_init = false;
							poseidon = false;
							m_ElementIndex = 0;
						}
						else
						{
							int index = SimpleCanvas.rnd(lighing_elements.size());
							energy_target = ((Short) lighing_elements.elementAt(index)).shortValue();
							lighing_elements.removeElementAt(index);
							// Shots start at x 240 and half the board offset in y; divisor 500
							// makes them accelerate far more slowly than bolts, e.g. a 20 ms frame
							// first gives 4% of the distance per frame.
							m_EnergyScreenY = GAME_FIELD_OFFSET_Y >> 1;
							m_EnergyScreenX = 240;
							m_EnergyScreenYCalc = m_EnergyScreenY << 16;
							m_EnergyScreenXCalc = m_EnergyScreenX << 16;
							m_EnergyScreenGroundY = GAME_FIELD_OFFSET_Y + ((energy_target >> 8) - 1) * 60;
							m_EnergyScreenGroundX = ((energy_target & 0xff) - 1) * 60 + 0;
							m_EnergyGravityVy = (m_EnergyScreenGroundY - m_EnergyScreenY) * 65536 / 500;
							m_EnergyGravityVx = (m_EnergyScreenGroundX - m_EnergyScreenX) * 65536 / 500;
							energy_shot = true;
							amuletClipHeight -= amuletClipHeightDelta;
							amuletClipHeight = amuletClipHeight < 0 ? 0 : amuletClipHeight;
						}
						// Sound 1 plays on each launch and once more when the list runs out.
						SimpleCanvas.playSfx(1);
					}
					else if (m_EnergyScreenY == m_EnergyScreenGroundY && m_EnergyScreenX == m_EnergyScreenGroundX)
					{
						m_EnergyVy = 0;
						m_EnergyVx = 0;
						energy_shot = false;
						m_bMatchMap[energy_target >> 8][energy_target & 0xff] = true;
					}
					else
					{
						m_EnergyScreenYCalc += m_EnergyVy;
						m_EnergyScreenXCalc += m_EnergyVx;
						m_EnergyVy = (int) (m_EnergyVy + m_EnergyGravityVy * delta);
						m_EnergyVx = (int) (m_EnergyVx + m_EnergyGravityVx * delta);
						m_EnergyScreenY = m_EnergyScreenYCalc >> 16;
						m_EnergyScreenX = m_EnergyScreenXCalc >> 16;
						if (m_EnergyGravityVx < 0)
							m_EnergyScreenX = m_EnergyScreenX < m_EnergyScreenGroundX ? m_EnergyScreenGroundX : m_EnergyScreenX;
						else if (m_EnergyGravityVx > 0)
							m_EnergyScreenX = m_EnergyScreenX > m_EnergyScreenGroundX ? m_EnergyScreenGroundX : m_EnergyScreenX;
						if (m_EnergyGravityVy < 0)
							m_EnergyScreenY = m_EnergyScreenY < m_EnergyScreenGroundY ? m_EnergyScreenGroundY : m_EnergyScreenY;
						else if (m_EnergyGravityVy > 0)
							m_EnergyScreenY = m_EnergyScreenY > m_EnergyScreenGroundY ? m_EnergyScreenGroundY : m_EnergyScreenY;
					}
				}
				// Swap step 1 to 2: both elements start moving to each other's cell; the grid
				// arrays are only swapped when the animation ends.
				if (m_ElementMoved == 1)
				{
					m_bFieldElements[m_MoveElement[1]][m_MoveElement[0]].move(m_MoveElement[2], m_MoveElement[3]);
					m_bFieldElements[m_MoveElement[3]][m_MoveElement[2]].move(m_MoveElement[0], m_MoveElement[1]);
					m_ElementMoved = 2;
				}
				// Marked cells are handled over several frames: the first visit calls die(); once
				// the element reports m_dead the cell pays out, becomes empty (1) and, if it held
				// a shard, counts it as collected. A surviving element just loses the mark.
				for (int row = 9; row > 0; row--)
				{
					for (int col = 0; col < 10; col++)
					{
						if (m_bMatchMap[row][col])
						{
							if (m_bFieldElements[row][col].m_survive)
							{
								m_bMatchMap[row][col] = false;
								m_bFieldElements[row][col].m_survive = false;
							}
							else if (m_bFieldElements[row][col].m_dead)
							{
								// Rewards by code: 3 bomb, 4 hourglass, 5 life, 6 lighting, 7
								// swap, each with a one-time hint except lives.
								switch (m_bField[row][col])
								{
								case 3:
									gameBomb++;
									if (!SimpleCanvas.showHint && !bomb_get_hint)
									{
										SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 179, 10000, (byte) 0);
										bomb_get_hint = true;
									}
									break;
								case 4:
									gameHourglass++;
									if (!SimpleCanvas.showHint && !hour_get_hint)
									{
										SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 181, 10000, (byte) 0);
										hour_get_hint = true;
									}
									break;
								case 5:
									gameLives++;
									break;
								case 6:
									gameLighting++;
									if (!SimpleCanvas.showHint && !light_get_hint)
									{
										SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 180, 10000, (byte) 0);
										light_get_hint = true;
									}
									break;
								case 7:
									gameSwap++;
									if (!SimpleCanvas.showHint && !swap_get_hint)
									{
										SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 178, 10000, (byte) 0);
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
								if (m_bFieldElements[row][col].m_artefactPart > 0)
									m_FieldArtefactPartsCollect++;
							}
							else
							{
								m_bFieldElements[row][col].die();
							}
							// jesusMode counts the artefact complete as soon as any marked cell is
							// processed.
							if (SimpleCanvas.jesusMode)
								m_FieldArtefactPartsCollect = m_FieldArtefactParts;
						}
						// A landed element copies its type into m_bField, which checkFallItems
						// leaves untouched for moved elements.
						if (m_bFieldElements[row][col].m_falldown)
						{
							m_bFieldElements[row][col].m_falldown = false;
							m_bField[row][col] = m_bFieldElements[row][col].m_type;
						}
						animation = m_bFieldElements[row][col].update(delta) || animation;
					}
				}
				// Refill state 2 ends once the drop is over and no hint is shown: hint 102,
				// reshuffle, back to state 0.
				if (!SimpleCanvas.showHint && !animation && refillstate == 2)
				{
					SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 102, 10000, (byte) 0);
					refillElementsCreate();
					animation = true;
					refillstate = 0;
				}
				// Any animation or armed tool cuts the sweep short.
				if (light_line && (animation || bonus_cursor))
				{
					light_line = false;
					light_line_delay = 0;
				}
				// Swap step 2 to 3: the element objects trade places in m_bFieldElements, their
				// types are copied into m_bField and a match check is requested.
				if (!animation && m_ElementMoved == 2)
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
				// A check that finds runs leaves animation true, so removal runs before anything
				// else moves.
				if (!animation && m_matchmap_update)
					animation = checkMatch(true);
				if (m_ElementMoved == 3)
				{
					// No run after the swap: the cursor returns to the first cell and step 1 runs
					// again with the coordinates reversed to swap back; m_backMove stops the
					// reverse swap from being reversed again. The swap tool never reverts.
					if (!animation && !m_backMove && !swap)
					{
						// No match: swap the elements back
						m_GameFieldSelectionX = m_MoveElement[0];
						m_GameFieldSelectionY = m_MoveElement[1];
						initMoveCursor = false;
						MoveCursor = false;
						m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
						m_GameFieldSelectionTargetYCalc = GAME_FIELD_OFFSET_Y - 30 + m_GameFieldSelectionY * 60 << 16;
						MoveCursor = true;
						m_ElementMoved = 1;
						byte tempX = m_MoveElement[0];
						m_MoveElement[0] = m_MoveElement[2];
						m_MoveElement[2] = tempX;
						byte tempY = m_MoveElement[1];
						m_MoveElement[1] = m_MoveElement[3];
						m_MoveElement[3] = tempY;
						m_backMove = true;
					}
					else
					{
						// The move is over, kept or reverted: the selection is cleared and an
						// armed swap tool uses up one charge.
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
				if (!animation && !m_backMove)
				{
					// Bonuses and artefact parts that reach the bottom of a column are collected
					boolean artefactCollected = false;
					boolean bonusCollected = false;
					for (int col = 1; col < 9; col++)
					{
						// Garbage is collected here too; the bottom cell is only marked, and the
						// removal pass pays it out over the following frames. A shard's sound
						// takes precedence over a bonus's.
						if (m_FeildBottoms[col] != -1)
						{
							byte type = m_bField[m_FeildBottoms[col]][col];
							if (type >= 2 && type <= 7 || type == 9)
							{
								m_bMatchMap[m_FeildBottoms[col]][col] = true;
								if (type == 2)
								{
									artefactCollected = true;
									bonusCollected = true;
								}
								else
								{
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
				// Falls start only when nothing animates; a true result asks for a new match
				// check, which gives cascades.
				if (!animation)
					m_matchmap_update = checkFallItems();
				// The level is won when the board has settled and every shard is collected.
				if (!animation && !m_matchmap_update && m_FieldArtefactPartsCollect == m_FieldArtefactParts)
				{
					if (currentTime > 0)
					{
						last_level_time = (totalTime - currentTime) / 1000;
						last_level_timebonus = 0;
						// Remaining time pays 150 points per started 30 s: e.g. 75 s left gives
						// three steps and 450 points. last_level_time is the elapsed time in
						// seconds and last_level_score what this level added.
						while (currentTime > 0)
						{
							currentTime -= 30000;
							gamePoints += 150;
							last_level_timebonus += 150;
							currentTime = currentTime < 0 ? 0 : currentTime;
						}
						last_level_score = gamePoints - SimpleCanvas.g_points;
						SimpleCanvas.g_points = gamePoints;
					}
					try
					{
						// Blocks the update thread for 1 s before switching to the level complete
						// screen.
						Thread.sleep(1000L);
					}
					catch (Exception e)
					{
					}
					m_CurrentState = 5;
					selectedContinue = 0;
					// Build animation setup: width and height both come from byte 0 of the
					// artefact row and centre the picture; each part starts at the layout position
					// for its count and heads for its stored offset.
					byte width = artefactData[m_FieldArtefactId][0];
					byte height = artefactData[m_FieldArtefactId][0];
					byte partCount = artefactData[m_FieldArtefactId][2];
					int left = 480 - width >> 1;
					int top = SimpleCanvas.AppHeight - height >> 1;
					buildDelay = 0;
					// Rows of m_BuildPos hold 3, 4 and 5 positions, so part counts 3 to 5 select
					// rows 0 to 2.
					short layout = (short) (partCount - 3);
					// Columns: [0..1] position, [2..3] target, [4..5] step, [6..7] speed
					for (int i = 0; i < partCount; i++)
					{
						m_BuildArtefact[i][0] = m_BuildPos[layout][i * 2] - 1966080;
						m_BuildArtefact[i][1] = m_BuildPos[layout][i * 2 + 1] - 1966080;
						m_BuildArtefact[i][2] = artefactData[m_FieldArtefactId][i * 2 + 3] + left;
						m_BuildArtefact[i][3] = artefactData[m_FieldArtefactId][i * 2 + 4] + top;
						m_BuildArtefact[i][4] = 0;
						m_BuildArtefact[i][5] = 0;
						m_BuildArtefact[i][6] = 0;
						m_BuildArtefact[i][7] = 0;
					}
					return;
				}
				// An idle board with no hintable move starts the drop-and-reshuffle sequence.
				if (!animation && available_moves.size() == 0)
					refillstate = 1;
				if (start_timer)
				{
					// The clock runs only after the first action and never goes below 0; hint 36
					// shows once when a minute or less remains.
					currentTime = currentTime - delta < 0L ? 0 : (int) (currentTime - delta);
					if (currentTime <= 60000 && !timeup)
					{
						SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 36, 10000, (byte) 0);
						timeup = true;
					}
				}
				if (currentTime == 0)
				{
					// Time out with lives to spare: after a 1 s pause hint 39 shows, and once it
					// closes a life is taken from SimpleCanvas and the level restarts, reloading
					// lives from there. On the last life hint 44 leads to game over and release.
					if (gameLives > 1)
					{
						if (!showLost)
						{
							try
							{
								Thread.sleep(1000L);
							}
							catch (Exception e)
							{
							}
							SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 39, 10000, (byte) 0);
							showLost = true;
						}
						else if (showLost && !SimpleCanvas.showHint)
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
								Thread.sleep(1000L);
							}
							catch (Exception e)
							{
							}
							SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 44, 10000, (byte) 0);
							showLost = true;
						}
						else if (showLost && !SimpleCanvas.showHint)
						{
							SimpleCanvas.currentState = 0;
							game_over = true;
							releaseGameField();
							showLost = false;
						}
					}
				}
				// Tutorial hints on the first cycle, each shown once at a fixed location when no
				// hint is up and nothing animates.
				if (!SimpleCanvas.showHint && !animation && !bomb_hint && SimpleCanvas.g_location == 2 && SimpleCanvas.g_cycle == 0)
				{
					SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 177, 10000, (byte) 0);
					bomb_hint = true;
				}
				if (!SimpleCanvas.showHint && !animation && !swap_hint && SimpleCanvas.g_location == 11 && SimpleCanvas.g_cycle == 0)
				{
					SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 176, 10000, (byte) 0);
					swap_hint = true;
				}
				if (!SimpleCanvas.showHint && !animation && !hour_hint && SimpleCanvas.g_location == 4 && SimpleCanvas.g_cycle == 0)
				{
					SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 175, 10000, (byte) 0);
					hour_hint = true;
				}
				if (!SimpleCanvas.showHint && !animation && !light_hint && SimpleCanvas.g_location == 9 && SimpleCanvas.g_cycle == 0)
				{
					SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 174, 10000, (byte) 0);
					light_hint = true;
				}
				if (!SimpleCanvas.showHint && !animation && !life_hint && SimpleCanvas.g_location == 6 && SimpleCanvas.g_cycle == 0)
				{
					SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 173, 10000, (byte) 0);
					life_hint = true;
				}
				if (!SimpleCanvas.showHint && !animation && !lock_hint && SimpleCanvas.g_location == 4 && SimpleCanvas.g_cycle == 0)
				{
					SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 133, 10000, (byte) 0);
					lock_hint = true;
				}
				if (!SimpleCanvas.showHint && !animation && !freeze_hint && SimpleCanvas.g_location == 5 && SimpleCanvas.g_cycle == 0)
				{
					SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 135, 10000, (byte) 0);
					freeze_hint = true;
				}
				if (!SimpleCanvas.showHint && !animation && !lock2x_hint && SimpleCanvas.g_location == 12 && SimpleCanvas.g_cycle == 0)
				{
					SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 134, 10000, (byte) 0);
					lock2x_hint = true;
				}
				if (!SimpleCanvas.showHint && !animation && !freeze2x_hint && SimpleCanvas.g_location == 27 && SimpleCanvas.g_cycle == 0)
				{
					SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 136, 10000, (byte) 0);
					freeze2x_hint = true;
				}
				if (!SimpleCanvas.showHint && !animation && !match3success_hint && SimpleCanvas.g_location == 0 && SimpleCanvas.g_cycle == 0 && gamePoints > 0)
				{
					SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 129, 10000, (byte) 0);
					match3success_hint = true;
				}
				if (!SimpleCanvas.showHint && !animation && !match3_hint && SimpleCanvas.g_location == 0 && SimpleCanvas.g_cycle == 0)
				{
					SimpleCanvas.initHint((short) 384, (short) (SimpleCanvas.AppHeight / 3), (short) 128, 10000, (byte) 0);
					match3_hint = true;
				}
				// The remaining time is saved every frame, so restoring a saved level resumes with
				// it.
				SimpleCanvas.g_levelTime = currentTime;
				if (SimpleCanvas.lastm_id != 131072)
					SimpleCanvas.playMusic(131072);
			}
			if (m_CurrentState == 5)
			{
				// Level complete: counters are copied to SimpleCanvas for the next level and the
				// amulet is emptied.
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
				byte partCount = artefactData[m_FieldArtefactId][2];
				for (int i = 0; i < partCount; i++)
				{
					// After buildDelayMax ms the speed columns receive the target in 16.16, so the
					// next step overshoots and the clamps pin each part on its target; before that
					// the speed is 0 and parts stay at their start.
					if (buildDelay > buildDelayMax)
					{
						m_BuildArtefact[i][6] = m_BuildArtefact[i][2] << 16;
						m_BuildArtefact[i][7] = m_BuildArtefact[i][3] << 16;
					}
					m_BuildArtefact[i][0] += m_BuildArtefact[i][4];
					m_BuildArtefact[i][1] += m_BuildArtefact[i][5];
					m_BuildArtefact[i][4] = (int) delta * m_BuildArtefact[i][6];
					m_BuildArtefact[i][5] = (int) delta * m_BuildArtefact[i][7];
					if (m_BuildArtefact[i][6] < 0)
						m_BuildArtefact[i][0] = m_BuildArtefact[i][0] < m_BuildArtefact[i][2] << 16 ? m_BuildArtefact[i][2] << 16 : m_BuildArtefact[i][0];
					else if (m_BuildArtefact[i][6] > 0)
						m_BuildArtefact[i][0] = m_BuildArtefact[i][0] > m_BuildArtefact[i][2] << 16 ? m_BuildArtefact[i][2] << 16 : m_BuildArtefact[i][0];
					if (m_BuildArtefact[i][7] < 0)
						m_BuildArtefact[i][1] = m_BuildArtefact[i][1] < m_BuildArtefact[i][3] << 16 ? m_BuildArtefact[i][3] << 16 : m_BuildArtefact[i][1];
					else if (m_BuildArtefact[i][7] > 0)
						m_BuildArtefact[i][1] = m_BuildArtefact[i][1] > m_BuildArtefact[i][3] << 16 ? m_BuildArtefact[i][3] << 16 : m_BuildArtefact[i][1];
				}
				if (SimpleCanvas.lastm_id != 131072)
					SimpleCanvas.playMusic(131072);
				// When the next level is a shrine entry the stats follow at once; otherwise they
				// wait for the Continue countdown of 4 update calls.
				if (levelData[SimpleCanvas.g_location + 1][0] == -2)
					gotoStatsScreen();
				if (selectedContinue > 0)
				{
					selectedContinue--;
					if (selectedContinue <= 0)
						gotoStatsScreen();
				}
			}
		}
	}

	boolean useBomb()
	{
		boolean result;
		// Bomb, lighting and swap toggle their own flag, clear the other two and return the new
		// armed state; stock is spent only when update actually uses the tool.
		if (!animation && gameBomb >= 1)
		{
			swap = false;
			lighting = false;
			bomb = !bomb;
			result = bomb;
		}
		else
		{
			result = false;
		}
		return result;
	}

	boolean useHourglass()
	{
		// Adds half the level time to both clocks at once, e.g. a 120 s level gives 60000 ms, and
		// spends one hourglass. Always returns false, so the keyboard cursor stays on the bonus
		// bar.
		if (!animation && gameHourglass >= 1)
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

	boolean useLighting()
	{
		boolean result;
		if (!animation && gameLighting >= 1)
		{
			swap = false;
			bomb = false;
			lighting = !lighting;
			result = lighting;
		}
		else
		{
			result = false;
		}
		return result;
	}

	boolean usePoseidon()
	{
		boolean result;
		// Firing needs no animation, a full charge and isActive(); the charge is spent at once and
		// amulet_sound is cleared so the next full charge plays its sound again.
		if (!animation && poseidonEnergy >= 65536 && isActive())
		{
			poseidon = true;
			amulet_sound = false;
			poseidonEnergy = 0;
			result = poseidon;
		}
		else
		{
			result = false;
		}
		return result;
	}

	boolean useSwap()
	{
		boolean result;
		if (!animation && gameSwap >= 1)
		{
			lighting = false;
			bomb = false;
			swap = !swap;
			result = swap;
		}
		else
		{
			result = false;
		}
		return result;
	}

	static final byte ELEMENT_ARTEFACT = 2;
	static final byte ELEMENT_INVISIBLE = -1;
	/**
	 * Element states: lock 15 and 30, freeze 45 and 60; checkFallItems keeps anything at 45 or
	 * above in place.
	 */
	static final byte ELEMENT_STATE_FREEZE = 45;
	static final byte ELEMENT_STATE_FREEZE2 = 60;
	static final byte ELEMENT_STATE_LOCK = 15;
	static final byte ELEMENT_STATE_LOCK2 = 30;
	static final byte ELEMENT_SWAP = 7;
	static final byte GAME_FIELD_CELL_H = 60;
	static final byte GAME_FIELD_CELL_W = 60;
	/**
	 * Progress label of createGameField, extended with the exception text on failure.
	 */
	static String error = "";
	/**
	 * Results of the last won level: seconds used, time bonus and points gained.
	 */
	static int last_level_time = 0;
	static int last_level_timebonus = 0;
	static int last_level_score = 0;
	static int gamePoints = 0;
	Image Artefact_Level_Complete;
	Image LevelBackground;
	short ScoreFontH;
	short ScoreFontW;
	Image Star;
	int amuletClipHeightDelta;
	/**
	 * Per artefact: byte 0 size, byte 2 part count, then x,y offsets of each part.
	 */
	byte[][] artefactData;
	short hud_icons_h;
	short hud_icons_w;
	byte[] levelArtefactId;
	int[] levelBackgroundColor;
	byte[] levelBackgroundId;
	int[] levelCustomColor1;
	int[] levelCustomColor2;
	/**
	 * One 64-byte 8x8 layout per level; a first byte of -2 marks a shrine entry and byte 1 then
	 * gives ispy_location.
	 */
	byte[][] levelData;
	/**
	 * Amulet charge per run for each level, used by checkMatch for lengths 3 and 4, 5, and 6 and
	 * 7.
	 */
	int[] levelSun4;
	int[] levelSun5;
	int[] levelSun6;
	/**
	 * Level time limits in seconds.
	 */
	short[] levelTime;
	byte levels;
	byte levels_ispy;
	int mDrawFrame;
	Image[] mImageHighlight;
	Image[] mImagePause;
	Image[] m_Amulet;
	/**
	 * Shot flight: Ground is the target pixel, Calc the 16.16 position, V the velocity and Gravity
	 * the per-ms acceleration.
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
	Vector matchCalcPos;
	byte maxTrash;
	int num_of_Hourglass;
	int points_offset;
	short time_offset;
	byte trashOnField;
	boolean using_lighting;
	/**
	 * Board point of the last press, -1 when the press was outside the board.
	 */
	int lastTouchX = -1;
	int lastTouchY = -1;
	/**
	 * Update calls left before Continue leads to the stats screen; 0 means not pressed.
	 */
	int selectedContinue = 0;
	boolean hourglass = false;
	boolean drop_update = false;
	boolean update_data = false;
	boolean showEndScreen = false;
	/**
	 * Update calls left of the steady amulet logo after a charge; -1 when idle.
	 */
	int poseidonChargeTime = -1;
	int last_m_ElementIndex = 0;
	int last_m_GameFieldSelectionX = -1;
	int last_m_GameFieldSelectionY = -1;
	/**
	 * Caption ids indexed by location, with -1 at every fifth index from 3.
	 */
	int[] artefact_text_id = {51, 52, 53, -1, 54, 55, 56, 57, -1, 58, 59, 60, 61, -1, 62, 63, 64, 65, -1, 66, 67, 68,
			69, -1, 70, 71, 72, 73, -1, 74, 75, 76, 77, -1, 78, 79, 80, 81, -1, 82, 83, 84, 85, -1, 86, 87, 88, 89, -1,
			90, 91, 92, 93, -1, 94, 95, 96, 97};
	/**
	 * True while a saved board is to be restored rather than built from levelData.
	 */
	boolean creategamefield = false;
	final short HINT_TIMEOUT = 10000;
	final int FINAL_TIMEOUT = 60000;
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
	boolean bonus_cursor = false;
	byte bonus_cursor_offset = 0;
	/**
	 * HUD positions in 360x640 design units, rescaled in place by the first draw: 0 lighting, 1
	 * hourglass, 2 amulet, 3 bomb, 4 swap, 5 lives, 6 artefact icon, 7 to 11 the counters of 0, 1,
	 * 3, 4 and 5, 12 the timer.
	 */
	short[][] m_BonusOffset = {{100, 574}, {30, 570}, {180, 70}, {330, 570}, {260, 574}, {85, 51}, {180, 576},
			{120, 584}, {55, 570}, {290, 570}, {225, 584}, {77, 51}, {242, 51}};
	/**
	 * Graphics anchors per HUD entry: 36 is BOTTOM | LEFT and 20 is TOP | LEFT; draw tests only
	 * the BOTTOM and TOP bits.
	 */
	int[] m_BonusOffsetAnchor = {36, 36, 20, 36, 36, 20, 36, 36, 36, 36, 36, 20, 20};
	boolean resize = false;
	boolean resize_timer_position = false;
	short TIME_X = 200;
	short TIME_Y = 542;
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
	 * Screen state per the GAME_FIELD_STATE_ constants, advanced by update and the navigation
	 * methods.
	 */
	byte m_CurrentState = 0;
	boolean redraw = false;
	final int MAX_HORIZONTAL_ELEMENTS = 8;
	final int MAX_VERTICAL_ELEMENTS = 8;
	final int FIELD_VERTICAL_ELEMENTS = MAX_VERTICAL_ELEMENTS + 2;
	final int FIELD_HORIZONTAL_ELEMENTS = MAX_HORIZONTAL_ELEMENTS + 2;
	final int GAME_FIELD_OFFSET_X = 0;
	/**
	 * Board top with the 480 px square centred vertically: AppHeight 800 gives (800 - 480) >> 1 =
	 * 160, since the shift binds after the subtraction.
	 */
	int GAME_FIELD_OFFSET_Y = SimpleCanvas.AppHeight - 480 >> 1;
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
	byte m_FieldArtefactId = 0;
	byte m_FieldArtefactIdOffset = 0;
	byte m_FieldArtefactParts = 0;
	byte m_FieldArtefactPartsCollect = 0;
	int m_FieldArtefactPartsView = 0;
	/**
	 * Cell codes per the ELEMENT_ constants (-1 border, 0 warp, 1 empty, 2 shard, 3 to 7 bonuses,
	 * 8 wall, 9 garbage, 10 to 14 chips), indexed [row][col] with the outer ring set to -1.
	 */
	byte[][] m_bField = new byte[10][10];
	/**
	 * Per column, the row whose bonus, shard or garbage is collected when the board settles; -1
	 * for none.
	 */
	byte[] m_FeildBottoms = new byte[10];
	/**
	 * Element objects in step with m_bField; while falling, an element can sit in two slots until
	 * checkFallItems refills the old one.
	 */
	GameFieldElement[][] m_bFieldElements = new GameFieldElement[10][10];
	/**
	 * Cells to destroy, set by checkMatch, the tools and bottom collection, and cleared as cells
	 * die.
	 */
	boolean[][] m_bMatchMap = new boolean[10][10];
	/**
	 * Region index per cell from calcMatch, -1 for none.
	 */
	byte[][] m_bMatchPosMap = new byte[10][10];
	byte maxTrashOnField = 3;
	byte addTrash = 2;
	byte absoluteMaxTrashOnField = 12;
	boolean m_matchmap_update = false;
	/**
	 * Picked pair as x1, y1, x2, y2; m_ElementIndex counts the bytes filled.
	 */
	byte[] m_MoveElement = new byte[4];
	/**
	 * Swap progress: 0 none, 1 start animations, 2 animating, 3 check the result.
	 */
	byte m_ElementMoved = 0;
	boolean m_backMove = false;
	int m_ElementIndex = 0;
	boolean animation = false;
	boolean game_over = false;
	boolean light_line = false;
	/**
	 * Sweep x per row in 16.16; rows 1 to 8 are used.
	 */
	int[] light_line_coord = new int[10];
	/**
	 * Added per ms in 16.16, about 0.64 px per ms.
	 */
	int light_line_speed = 41943;
	int light_line_delay = 0;
	final byte NO_REFILL = 0;
	final byte DROP_REFILL = 1;
	final byte CREATE_REFILL = 2;
	/**
	 * 0 none, 1 drop requested, 2 waiting to reshuffle, as in NO_, DROP_ and CREATE_REFILL.
	 */
	byte refillstate = 0;
	byte m_SelectAnimation = 0;
	short m_SelectedAnimationTime = 0;
	boolean m_SelectionShow = false;
	boolean m_SelectionHide = false;
	short m_SelectionShowTime = 0;
	short m_SelectionShowIdleTime = 0;
	/**
	 * Hint trail as 20 x,y pairs, head first.
	 */
	short[] m_SelectionCoordinates = new short[40];
	/**
	 * Hint rectangle: left, top, right, bottom in pixels.
	 */
	short[] m_SelectionRect = new short[4];
	short m_SelectionLen = 0;
	/**
	 * Image slots: 1 bonuses, 2 shards, 3 beam, 4 cell backs, 5 sweep, 6 and 7 HUD bars, 9 HUD
	 * icons, 10 bullet, 11 death frames.
	 */
	Image[] m_GameFieldElemens = new Image[13];
	/**
	 * Chip sheets by ELEMENTS index; createGameField replaces this array.
	 */
	Image[] m_GameFieldElemens2 = new Image[5];
	int[][] m_BuildArtefact = new int[5][8];
	final int buildRadius = 80;
	int buildDelay = 0;
	int buildDelayMax = 1000;
	/**
	 * Start positions in 16.16 for 3-, 4- and 5-part artefacts, as x,y pairs.
	 */
	int[][] m_BuildPos = {{20971520, 26214400, 13107200, 30754880, 13107200, 21673920},
			{12021360, 22507120, 19435920, 22507120, 19435920, 29921680, 12021360, 29921680},
			{20971520, 26214400, 17348800, 31440640, 11487040, 29296080, 11487040, 23132720, 17348800, 21235360}};
	final byte[] ELEMENTS = {
		ELEMENT_TYPE1, ELEMENT_TYPE2, ELEMENT_TYPE3, ELEMENT_TYPE4, ELEMENT_TYPE5
	};
	final byte ELEMENT_ANIMATION_SIZE = 12;
	/**
	 * Frame order of the bonus sheet: a code's index here is its frame.
	 */
	final byte[] BONUSES = {
		ELEMENT_STATE_LOCK, ELEMENT_STATE_LOCK2, ELEMENT_STATE_FREEZE, ELEMENT_STATE_FREEZE2, ELEMENT_LIGHT, ELEMENT_BOMB, ELEMENT_SWAP, ELEMENT_TIME, ELEMENT_LIFE, ELEMENT_GARBAGE, ELEMENT_WALL
	};
	final byte GAME_FILED_ELEMENT_FALLING_DOWN_DELAY = 20;
	boolean showLost = false;
	boolean start_timer = false;
	boolean amulet_sound = false;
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
	Vector lighing_elements = new Vector();
	boolean poseidon = false;
	/**
	 * Amulet charge in 16.16, 65536 meaning full; initGameField loads it from SimpleCanvas.
	 */
	int poseidonEnergy = 65536;
	boolean poseidon_init = false;
	boolean energy_shot = false;
	short energy_target = 0;
	Vector garbage_elements = new Vector();
	boolean timeup = false;
	int currentTime = 0;
	int totalTime = 0;
	int startTime = 0;
	byte currentAvailableMove = 0;
	/**
	 * Hintable swaps rebuilt by every checkMatch; currentAvailableMove is the next one to show.
	 */
	Vector available_moves = new Vector();
	/**
	 * Score popups in three parallel vectors: value, position as packed by checkMatch, and
	 * remaining ms from 2000.
	 */
	Vector points = new Vector();
	Vector points_coords = new Vector();
	Vector points_time = new Vector();
	final short POINTS_LIFE_TIME = 2000;
	/**
	 * Cursor level: 0 bonus bar, 1 board, 2 bottom corner.
	 */
	byte m_SelectionLevel = 1;
	byte m_BonusSelected = 2;
	byte m_GameFieldSelectionX = 5;
	byte m_GameFieldSelectionY = 5;
	/**
	 * Cursor target in 16.16 at the cell centre: (5 * 60 - 30) << 16, since the shift binds after
	 * the arithmetic.
	 */
	int m_GameFieldSelectionTargetXCalc = m_GameFieldSelectionX * 60 - 30 << 16;
	int m_GameFieldSelectionTargetYCalc = GAME_FIELD_OFFSET_Y - 30 + m_GameFieldSelectionY * 60 << 16;
	int m_GameFieldSelectionXCalc;
	int m_GameFieldSelectionYCalc;
	boolean initMoveCursor = false;
	boolean MoveCursor = false;
	/**
	 * Visited flags of one calcMatch flood fill.
	 */
	boolean[][] calculatedMatches = new boolean[10][10];
}
