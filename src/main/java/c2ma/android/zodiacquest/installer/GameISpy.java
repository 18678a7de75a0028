/*
 * Runs a find-the-object minigame. A scrollable background holds twelve item records, and a strip
 * of four cells across the top offers the wanted item among decoys. update() drives it: in the
 * init state it calls createGameISpy() to load records, images and saved progress. After that,
 * each frame advances the cursor, mark, selection-frame, flight and scroll animations.
 * keyboardEvent() and touchEvent() send picks to moveNext(), which either starts a flight or moves
 * to the next item, refilling cells with fillCells() and retargeting the scroll with move().
 * draw() paints only after loading has set redraw.
 */
package c2ma.android.zodiacquest.installer;

import errorreport.ErrorReporter;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameISpy {

	/**
	 * Item id shown in each top-strip cell; -1 leaves the cell empty and draw() skips it.
	 */
	byte[] artefactCell;
	byte artefactCellNum;
	byte artefactCellSelected;
	short artefactCellH;
	short artefactCellW;
	boolean hint1 = false;
	boolean hint2 = false;
	/**
	 * Rows read from levels_ispy_artefact.bin; only the first two bytes of row 0 are used here, as
	 * the item width and height.
	 */
	byte[][] artefactData;
	boolean artefactAnimation ;
	/**
	 * Per-millisecond step for the flying item in 16.16 fixed point, set in moveNext() so that the
	 * flight spans about 2000 ms.
	 */
	int m_ArtefactGravityVx ;
	int m_ArtefactGravityVy ;
	Image m_ArtefactImage;
	int m_ArtefactVx ;
	int m_ArtefactVy ;
	byte artefactPieceH;
	byte artefactPieceW;
	byte artefactW;
	byte artefactH;
	/**
	 * Background acceleration in 16.16 per millisecond, set in move() from the distance to the
	 * scroll target divided by 1000.
	 */
	int m_BackgroundGravityVx ;
	int m_BackgroundGravityVy ;
	Image m_BackgroundImage;
	int m_BackgroundVx ;
	int m_BackgroundVy ;
	/**
	 * Id of the first level record; subtracting it from an item id gives that item's row in
	 * m_ArtefactImage.
	 */
	short artefactImageOffset;
	byte currentSelected;
	final short HINT_TIMEOUT = 10000;

	int m_ViewportW;
	int m_ViewportH;

	int m_ScreenBackgroundX;
	int m_ScreenBackgroundXCalc ;
	int m_ScreenBackgroundY;
	int m_ScreenBackgroundYCalc ;

	int m_ScreenBackgroundGroundX ;
	int m_ScreenBackgroundGroundY ;
	
	/**
	 * Screen position the flying item heads for: its spot on the background, shifted down by the
	 * strip height.
	 */
	int
	m_ScreenArtefactGroundX,
	m_ScreenArtefactGroundY;
	int m_ScreenArtefactX;
	int m_ScreenArtefactXCalc ;
	int m_ScreenArtefactY;
	int m_ScreenArtefactYCalc ;

	/**
	 * Three shorts per record: item id (set to -1 once found), then x and y on the background
	 * image after scaling to 480 wide.
	 */
	short[] levelData;
	/**
	 * Mark positions relative to the background's top-left, filled in finding order; draw() uses
	 * only the first TotalMarks rows.
	 */
	short[][] levelCompleteMarks;
	short TotalMarks;
	boolean[] levelComplete;
	byte m_MarkFrameW;
	byte m_MarkFrameH;
	short MarkFrameTime;
	short MarkFrameTimeDelay;
	/**
	 * Current mark animation frame, 0 to 8, picking one of the nine equal-width frames of
	 * m_MarkFrame.
	 */
	byte MarkFrame;
	boolean m_move;
	Image m_Back;
	Image m_MarkFrame;

	Image pause;
	final byte GAME_ISPY_STATE_INIT = 0;
	final byte GAME_ISPY_STATE_GAME = 1;
	final byte GAME_ISPY_STATE_GAME_COMPLETE = 2;
	byte m_CurrentState = GAME_ISPY_STATE_INIT;
	boolean redraw = false;

	boolean MoveCursor = false;
	boolean initMoveCursor = false;
	int m_CursorX;
	int m_CursorY;
	int m_CursorXV;
	int m_CursorYV;
	int m_CursorTargetX;
	int m_CursorTargetY;
	short PAUSE_X = 280;
	short PAUSE_Y = 580;
	Image m_SelectFrame;
	byte m_SelectFrameW;
	byte m_SelectFrameH;
	/**
	 * Inward shift of the selection corners in pixels; update() swings it between -3 and 3, one
	 * step per 100 ms.
	 */
	byte m_SelectFrameOffset = 0;
	/**
	 * Direction, +1 or -1, in which m_SelectFrameOffset is moving.
	 */
	byte m_SelectFrameMul = -1;
	short m_SelectFrameTime = 0;

	boolean complete;

	public GameISpy() {
		levelData = new short[12 * 3];
		levelComplete = new boolean[12];
		levelCompleteMarks = new short[12][2];
		TotalMarks = 0;
		MarkFrame = 0;
		MarkFrameTime = 0;
		MarkFrameTimeDelay = 0;
		artefactData = new byte[47][13];
		artefactPieceW = 60;
		artefactPieceH = 60;
		artefactCellNum = 4;
		artefactCellSelected = 0;
		currentSelected = 0;
		m_ViewportW = 0;
		m_ViewportH = 0;
		m_move = false;
		artefactAnimation = false;
		complete = false;
	}

	/**
	 * Loads one location: item records, saved progress, item sizes, images, and the starting
	 * scroll and cursor. Exceptions go to ErrorReporter, and redraw is set even then.
	 */
	void createGameISpy(final int location) {
		try {
			// The field's state is read before releaseGameField() and written back only when it
			// was 1.
			byte continuesCookie = SimpleCanvas.instance.field
					.m_CurrentState;
			SimpleCanvas.instance.field
					.releaseGameField();
			if (continuesCookie == 1) {
				SimpleCanvas.instance.field
						.m_CurrentState = continuesCookie;
			}
			SimpleCanvas.loadingUpdate();
			DataInputStream dataStream = new DataInputStream(
					ResourceManager.getStream("/levels_ispy.bin"));
			dataStream.skip(location * 35);
			TotalMarks = 0;
			m_Back = Image.createImage("/artefact_back.png");
			SimpleCanvas.loadingUpdate();
			artefactCellH = (short) m_Back.getHeight();
			for (int i = 0; i < 12; ++i) {
				// Coordinates are stored for a 360 pixel wide screen and scaled to 480.
				levelData[(i * 3)] = dataStream.readByte();
				levelData[(i * 3) + 1] = (short) (dataStream.readShort() * 480 / 360);
				levelData[(i * 3) + 2] = (short) (dataStream.readShort() * 480 / 360);
				if (i == 0) {
					artefactImageOffset = levelData[0];
				}
				// A negative id in the file marks a record that starts out found.
				if (levelData[(i * 3)] >= 0) {
					levelComplete[i] = false;
				} else {
					levelComplete[i] = true;
				}
				// When a saved game is resumed, completed flags come from g_ispylevel. Their marks
				// are rebuilt once the sizes are loaded, because moveNext() never ran for them.
				if (continue_game) {
					levelComplete[i] = SimpleCanvas.g_ispylevel[i];
					if (levelComplete[i]) {
						levelCompleteMarks[TotalMarks][0] = (short) (levelData[(i * 3) + 1]
						+ (artefactW - m_MarkFrameW) / 2
						);
						levelCompleteMarks[TotalMarks][1] = (short) (levelData[(i * 3) + 2]
						+ artefactCellH
						+ (artefactH - m_MarkFrameH) / 2
						);
						levelData[(i * 3)] = -1;
						++TotalMarks;
					}
				}
			}
			currentSelected = 0;
			// Stops at the first record not yet found, so at least one of the twelve must remain.
			while (levelComplete[currentSelected]) {
				++currentSelected;
			}
			dataStream.close();
			SimpleCanvas.loadingUpdate();
			dataStream = new DataInputStream(ResourceManager
					.getStream("/levels_ispy_artefact.bin"));
			for (int j = 0; j < 47; ++j) {
				for (int i = 0; i < 13; ++i) {
					artefactData[j][i] = dataStream.readByte();
				}
			}
			dataStream.close();
			SimpleCanvas.loadingUpdate();
			artefactH = artefactData[0][1];
			artefactW = artefactData[0][0];
			artefactCell = new byte[artefactCellNum];
			// Four cells across 480 pixels gives 120 each, which still fits the byte cast.
			artefactCellW = (byte) (480 / artefactCellNum);
			SimpleCanvas.loadingUpdate();
			m_ViewportW = 480;
			// The background viewport is the screen minus the artefact strip, whose height is the
			// cell back image's height.
			m_ViewportH = (SimpleCanvas.AppHeight - artefactCellH);
			m_BackgroundImage = Image.createImage("/ispy_" + location + ".png");
			SimpleCanvas.loadingUpdate();
			m_ArtefactImage = Image.createImage("/artefact_" + location + ".png");
			SimpleCanvas.loadingUpdate();
			m_SelectFrame = Image.createImage("/ispy_frame.png");
			SimpleCanvas.loadingUpdate();
			// The frame image holds four corner pieces in a 2x2 grid, so each piece is half its
			// width and height.
			m_SelectFrameW = (byte) (m_SelectFrame.getWidth() >> 1);
			m_SelectFrameH = (byte) (m_SelectFrame.getHeight() >> 1);
			m_MarkFrame = Image.createImage("/artefact_match.png");
			SimpleCanvas.loadingUpdate();
			// The mark sheet holds nine frames side by side.
			m_MarkFrameW = (byte) (m_MarkFrame.getWidth() / 9);
			m_MarkFrameH = (byte) m_MarkFrame.getHeight();
			// Now that item and mark sizes are known, each mark is centred on its item. The y
			// includes artefactCellH because marks are drawn against the background's unshifted y.
			if (continue_game) {
				int m = 0;
				for (int i = 0; i < 12; ++i) {
					if (SimpleCanvas.g_ispylevel[i]) {
						levelCompleteMarks[m][0] = (short) (levelData[(i * 3) + 1]
						+ (artefactW - m_MarkFrameW) / 2
						);
						levelCompleteMarks[m][1] = (short) (levelData[(i * 3) + 2]
						+ artefactCellH
						+ (artefactH - m_MarkFrameH) / 2
						);
						++m;
					}
				}
			}
			SimpleCanvas.loadingUpdate();
			// The background starts centred in the viewport; move() then sets where it should
			// scroll.
			m_ScreenBackgroundX = (m_ViewportW - m_BackgroundImage.getWidth()) >> 1;
			m_ScreenBackgroundY = (m_ViewportH - m_BackgroundImage.getHeight()) >> 1;
			m_ScreenBackgroundYCalc = m_ScreenBackgroundY << 16;
			m_ScreenBackgroundXCalc = m_ScreenBackgroundX << 16;
			pause = Image.createImage("/pause_button.png");
			// Puts the pause button in the bottom-right corner, inset by the frame border images.
			PAUSE_Y = (short) (SimpleCanvas.AppHeight - pause.getHeight() - SimpleCanvas.g_frame[5]
					.getHeight());
			PAUSE_X = (short) (480 - pause.getWidth() - SimpleCanvas.g_frame[4].getWidth());
			artefactCellSelected = 0;
			fillCells();
			SimpleCanvas.loadingUpdate();
			SimpleCanvas.loadingUpdate();
			move();
			SimpleCanvas.loadingUpdate();
			// Shifting by 15 gives half the size in 16.16. A 120 pixel wide back image gives 60 <<
			// 16, so the cursor starts at the first cell's centre.
			m_CursorTargetX = m_Back.getWidth() << 15;
			m_CursorTargetY = m_Back.getHeight() << 15;
			m_CursorX = m_CursorTargetX;
			m_CursorY = m_CursorTargetY;
			// Cleared so that a later load does not reapply the saved flags.
			continue_game = false;
			completeTimeOut = 0;
			// These flags decide whether update() still has to show hints 125 and 126.
			hint1 = SimpleCanvas.g_hints[18];
			hint2 = SimpleCanvas.g_hints[19];
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
		redraw = true;
	}

	/**
	 * Paints nothing until loading has set redraw. The background sits below the item strip, so
	 * every y on it has artefactCellH added.
	 */
	void draw(final Graphics g) {
		if (redraw) {
			g.drawImage(m_BackgroundImage, m_ScreenBackgroundX, m_ScreenBackgroundY + artefactCellH,
					0);
			for (int i = 0; i < TotalMarks; ++i) {
				g.drawRegion(m_MarkFrame,
						MarkFrame * m_MarkFrameW,
						0,
						m_MarkFrameW,
						m_MarkFrameH,
						Sprite.TRANS_NONE, m_ScreenBackgroundX
								+ levelCompleteMarks[i][0],
						m_ScreenBackgroundY + levelCompleteMarks[i][1],
						0);
			}
			// The four corner pieces appear only once scrolling stops. Each sits at one corner of
			// the wanted item's box, moved inward by m_SelectFrameOffset so that the frame pulses.
			if (!m_move) {
				g.drawRegion(m_SelectFrame,
						0,
						0,
						m_SelectFrameW,
						m_SelectFrameH,
						Sprite.TRANS_NONE,
						m_ScreenBackgroundX + levelData[(currentSelected * 3) + 1] + m_SelectFrameOffset,
						m_ScreenBackgroundY + levelData[(currentSelected * 3) + 2] + m_SelectFrameOffset + artefactCellH,
						0);
				g.drawRegion(m_SelectFrame,
						m_SelectFrameW,
						0,
						m_SelectFrameW,
						m_SelectFrameH,
						Sprite.TRANS_NONE,
						m_ScreenBackgroundX + levelData[(currentSelected * 3) + 1] + artefactW - m_SelectFrameW - m_SelectFrameOffset,
						m_ScreenBackgroundY + levelData[(currentSelected * 3) + 2] + m_SelectFrameOffset + artefactCellH,
						0);
				g.drawRegion(m_SelectFrame,
						0,
						m_SelectFrameH,
						m_SelectFrameW,
						m_SelectFrameH,
						Sprite.TRANS_NONE,
						m_ScreenBackgroundX + levelData[(currentSelected * 3) + 1] + m_SelectFrameOffset,
						m_ScreenBackgroundY + levelData[(currentSelected * 3) + 2] + artefactH - m_SelectFrameH - m_SelectFrameOffset
								+ artefactCellH,
						0);
				g.drawRegion(m_SelectFrame,
						m_SelectFrameW,
						m_SelectFrameH,
						m_SelectFrameW,
						m_SelectFrameH,
						Sprite.TRANS_NONE,
						m_ScreenBackgroundX + levelData[(currentSelected * 3) + 1] + artefactW - m_SelectFrameW - m_SelectFrameOffset,
						m_ScreenBackgroundY + levelData[(currentSelected * 3) + 2] + artefactH - m_SelectFrameH - m_SelectFrameOffset
								+ artefactCellH,
						0);
			}
			for (int i = 0; i < artefactCellNum; ++i) {
				g.drawImage(m_Back, artefactCellW * i, 0,
						0);
			}
			// The frame goes after the cell backs and before the items, so items lie on top of it.
			SimpleCanvas.drawFrame(g, artefactCellH);
			for (int i = 0; i < artefactCellNum; ++i) {
				if (artefactCell[i] > -1) {
					// Centres the item in its cell; with 120 wide cells and 60 wide items, cell 2
					// starts at x 270.
					int x = (artefactCellW * i) + ((artefactCellW - artefactW) >> 1);
					int y = (artefactCellH - artefactH) >> 1;
					// The flying item is drawn at its animated position instead of in its cell.
					if (artefactAnimation && i == artefactCellSelected) {
						x = m_ScreenArtefactX;
						y = m_ScreenArtefactY;
					}
					for (int j = 0; j < 1; ++j) {
						// Items are stacked vertically in the sheet, one piece high; id 5 with
						// offset 3 reads the row at y 120.
						g.drawRegion(m_ArtefactImage,
								j * artefactPieceW,
								(artefactCell[i] - artefactImageOffset)
										* artefactPieceH,
								artefactPieceW,
								artefactPieceH,
								Sprite.TRANS_NONE,
								x,
								y, 0);
					}
				}
			}
			g.drawImage(pause, PAUSE_X, PAUSE_Y, 0);
		}
	}

	/**
	 * Puts the wanted item in a random cell and fills the others with unfound items in record
	 * order, each used at most once. Only records 0 to 6 serve as decoys, and once they run out
	 * the remaining cells get -1. With record 2 wanted and record 0 found, the other cells get the
	 * ids of records 1, 3 and 4.
	 */
	void fillCells() {
		final byte level = (byte) levelData[(currentSelected * 3)];
		int availableLevks = 0;
		for (int i = 0; i < 12; ++i) {
			if (!levelComplete[i]) {
				++availableLevks;
			}
		}
		// The wanted artefact goes into a random cell, the others get decoys.
		final byte i = (byte) SimpleCanvas.rnd(artefactCellNum);
		artefactCell[i] = level;
		byte j = 0;
		for (int c = 0; c < artefactCellNum; ++c) {
			if (c == i) {
				continue;
			}
			while (j < 7 && (levelComplete[j] || levelData[j * 3] == level)) {
				j = (byte) (j + 1);
			}
			if (j == 7) {
				artefactCell[c] = (byte) -1;
			} else {
				artefactCell[c] = (byte) levelData[j * 3];
				j = (byte) (j + 1);
			}
		}
	}

	/**
	 * Ignored while an item flies or the game is complete. Left and right wrap: left from cell 0
	 * gives cell 3, and right from cell 3 gives cell 0. Fire or 5 picks the selected cell through
	 * moveNext(), and the cursor target becomes that cell's centre in 16.16.
	 */
	void keyboardEvent(final int keyCode, final int keyState) {
		if (!artefactAnimation && !complete) {
			if (Canvas.LEFT == keyState || Canvas.KEY_NUM4 == keyCode) {
				artefactCellSelected -= ((artefactCellSelected - 1 < 0) ? -(artefactCellNum - 1)
						: 1);
			}
			if (Canvas.RIGHT == keyState || Canvas.KEY_NUM6 == keyCode) {
				artefactCellSelected += ((artefactCellSelected + 1 < artefactCellNum) ? 1
						: -artefactCellSelected);
			}
			if (Canvas.FIRE == keyState || Canvas.KEY_NUM5 == keyCode) {
				moveNext();
			}
			if (SimpleCanvas.SOFTKEY_RIGHT == keyCode) {
				SimpleCanvas.instance
						.pauseApp();
			}
			// Clearing initMoveCursor makes update() recompute the cursor speed for the new
			// target.
			MoveCursor = initMoveCursor = false;
			m_CursorTargetX = (artefactCellSelected * m_Back.getWidth() + m_Back
					.getWidth() / 2) << 16;
			MoveCursor = true;
		}
	}

	/**
	 * Sets a scroll target that centres the wanted item in the viewport, clamped so that the image
	 * still covers it. With a 480 wide viewport and a 960 wide image, an item at x 100 gives 140,
	 * clamped to 0. One at x 900 gives -660, clamped to -480.
	 */
	void move() {
		// Positions and velocities use 16.16 fixed point.
		m_ScreenBackgroundYCalc = m_ScreenBackgroundY << 16;
		m_ScreenBackgroundXCalc = m_ScreenBackgroundX << 16;

		m_move = true;
		m_ScreenBackgroundGroundX = (m_ViewportW / 2)
				- levelData[(currentSelected * 3) + 1];

		m_ScreenBackgroundGroundY = (m_ViewportH / 2)
				- levelData[(currentSelected * 3) + 2];

		if (m_ScreenBackgroundGroundX > 0)
			m_ScreenBackgroundGroundX = 0;
		if (m_ScreenBackgroundGroundX + m_BackgroundImage.getWidth() < m_ViewportW)
			m_ScreenBackgroundGroundX = m_ViewportW
					- m_BackgroundImage.getWidth();
		if (m_ScreenBackgroundGroundY > 0)
			m_ScreenBackgroundGroundY = 0;
		if (m_ScreenBackgroundGroundY + m_BackgroundImage.getHeight() < m_ViewportH)
			m_ScreenBackgroundGroundY = m_ViewportH
					- m_BackgroundImage.getHeight();

		// The acceleration is the remaining distance over 1000 in 16.16, and speed starts from
		// zero; update() adds the acceleration every frame.
		int vecY = (m_ScreenBackgroundGroundX - m_ScreenBackgroundX);
		m_BackgroundGravityVy = ((m_ScreenBackgroundGroundY - m_ScreenBackgroundY) * 65536 / 1000);

		m_BackgroundGravityVx = (vecY * 65536 / 1000);
		m_BackgroundVy = 0;
		m_BackgroundVx = 0;
	}

	/**
	 * Handles a pick and the end of a flight. A right pick while nothing flies starts the flight
	 * and stores the mark at slot TotalMarks, which draw() ignores until TotalMarks grows. Every
	 * other call moves on to the next item: a landed flight first marks its record found, and a
	 * wrong pick simply skips ahead.
	 */
	void moveNext() {
		if (artefactCell[artefactCellSelected] == levelData[(currentSelected * 3)]
				&& !artefactAnimation) {
			SimpleCanvas.playSound(458753);
			m_ScreenArtefactX = (artefactCellW * artefactCellSelected) + ((artefactCellW - artefactW) >> 1);
			m_ScreenArtefactY = (artefactCellH - artefactH) >> 1;
			m_ScreenArtefactYCalc = m_ScreenArtefactY << 16;
			m_ScreenArtefactXCalc = m_ScreenArtefactX << 16;
			m_ArtefactVy = 0;
			m_ArtefactVx = 0;
			m_ScreenArtefactGroundY = m_ScreenBackgroundY + levelData[(currentSelected * 3) + 2] + artefactCellH;
			m_ScreenArtefactGroundX = (m_ScreenBackgroundX + levelData[(currentSelected * 3) + 1]);
			// Dividing by 2000 makes the flight take about 2000 ms whatever the distance. A 200
			// pixel drop gives 6553, about 2 pixels in a 20 ms frame.
			m_ArtefactGravityVy = ((m_ScreenArtefactGroundY - m_ScreenArtefactY) * 65536 / 2000);
			m_ArtefactGravityVx = ((m_ScreenArtefactGroundX - m_ScreenArtefactX) * 65536 / 2000);
			artefactAnimation = true;
			levelCompleteMarks[TotalMarks][0] = (short)
			(levelData[(currentSelected * 3) + 1]
			+ (artefactW - m_MarkFrameW) / 2
			);
			levelCompleteMarks[TotalMarks][1] = (short)
			(levelData[(currentSelected * 3) + 2]
			+ artefactCellH
					+ (artefactH - m_MarkFrameH) / 2
					);
		} else {
			if (artefactCell[artefactCellSelected] == levelData[(currentSelected * 3)]
					&& artefactAnimation) {
				SimpleCanvas.playSound(524294);
				artefactAnimation = false;
				levelData[(currentSelected * 3)] = -1;
				levelComplete[currentSelected] = true;
				artefactCell[artefactCellSelected] = -1;
				++TotalMarks;
			}
			// Only records 0 to 6 are cycled, and found records (id -1) are skipped.
			currentSelected = (byte) ((currentSelected < 6) ? currentSelected + 1
					: 0);
			int locks = 0;
			while (locks < 12 && levelData[(currentSelected * 3)] == -1) {
				currentSelected = (byte) ((currentSelected < 6) ? currentSelected + 1
						: 0);
				++locks;
			}
			// Twelve steps visit all seven cycled records, so a -1 here means every one has been
			// found.
			if (locks == 12 && levelData[(currentSelected * 3)] == -1) {
				complete = true;
			} else {
				fillCells();
				move();
			}
		}
	}

	/**
	 * Drops the images and returns to the init state, so the next update() reloads. Then clears
	 * the found flags before a garbage collection and a 500 ms pause.
	 */
	void releaseGameISpy() {
		m_MarkFrame = null;
		m_SelectFrame = null;
		m_BackgroundImage = null;
		m_ArtefactImage = null;
		pause = null;
		m_CurrentState = GAME_ISPY_STATE_INIT;
		complete = false;
		SimpleCanvas.updateData(false);

		for (int i = 0; i < 12; ++i) {
			levelComplete[i] = false;
		}
		try {
			c2ma.android.J2MEProxy.gc();
			Thread.sleep(500L);
		} catch (final Exception ignored) {

		}
	}

	/**
	 * Reloads a location's item records and resets selection, cells, scroll and cursor without
	 * reloading images, so createGameISpy() must have loaded m_Back first. Saved progress is not
	 * applied, and exceptions are discarded.
	 */
	void restart(final int location) {
		try {
			DataInputStream dataStream = new DataInputStream(ResourceManager
					.getStream("/levels_ispy.bin"));
			dataStream.skip(location * 35);
			TotalMarks = 0;
			for (int i = 0; i < 12; ++i) {
				levelData[(i * 3)] = dataStream.readByte();
				// As in createGameISpy(), these coordinates are scaled from 360 to 480.
				levelData[(i * 3) + 1] = (short) (dataStream.readShort() * 480 / 360);
				levelData[(i * 3) + 2] = (short) (dataStream.readShort() * 480 / 360);
				if (i == 0) {
					artefactImageOffset = levelData[0];
				}
				if (levelData[(i * 3)] >= 0) {
					levelComplete[i] = false;
				} else {
					levelComplete[i] = true;
				}
			}
			currentSelected = 0;
			while (levelComplete[currentSelected]) {
				++currentSelected;
			}
			dataStream.close();
			fillCells();
			move();
			m_CursorTargetX = m_Back.getWidth() << 15;
			m_CursorTargetY = m_Back.getHeight() << 15;
			m_CursorX = m_CursorTargetX;
			m_CursorY = m_CursorTargetY;
			continue_game = false;
			completeTimeOut = 0;
		} catch (final Exception ignored) {
		}
	}

	/**
	 * A tap in the item strip picks the cell under it; x 250 with 120 wide cells picks cell 2. A
	 * tap in the bottom-right area, twice the pause button's size, pauses; the two checks are
	 * independent.
	 */
	void touchEvent(final int x, final int y) {
		try {
			if (!artefactAnimation && !complete) {
				if (y < artefactCellH) {
					artefactCellSelected = (byte) (x / artefactCellW);
					moveNext();
				}
				if (y > SimpleCanvas.AppHeight - (pause.getHeight() << 1) && x > 480 - (pause.getWidth() << 1)) {
					SimpleCanvas.instance.pauseApp();
				}
			}
		} catch (final Exception e) {
			ErrorReporter.report(e);
		}
	}

	/**
	 * When true, the next createGameISpy() takes found flags from SimpleCanvas.g_ispylevel and
	 * then clears this.
	 */
	static boolean continue_game = false;

	/**
	 * Milliseconds since completion; after 1500, update() leaves for the next location.
	 */
	int completeTimeOut = 0;

	/**
	 * Advances one frame of frameTime milliseconds and returns whether the background is still
	 * scrolling. On completion it hands control back to SimpleCanvas.
	 */
	boolean update(final long frameTime) {

		if (m_CurrentState == GAME_ISPY_STATE_INIT) {
			SimpleCanvas.initLoading((byte) 13);
			createGameISpy(SimpleCanvas.ispy_location);
			SimpleCanvas.loadingUpdate();
			m_CurrentState = GAME_ISPY_STATE_GAME;
		}

		if (m_CurrentState == GAME_ISPY_STATE_GAME) {
			if (MoveCursor) {
				if (!initMoveCursor) {
					// The speed is a hundredth of the distance per millisecond, so the cursor
					// arrives in about 100 ms; the clamps below stop it on the target.
					m_CursorYV = (m_CursorTargetY - m_CursorY) / 100;
					m_CursorXV = (m_CursorTargetX - m_CursorX) / 100;
					initMoveCursor = true;
				} else {
					m_CursorY += m_CursorYV * frameTime;
					m_CursorX += m_CursorXV * frameTime;
					if (m_CursorXV < 0) {
						m_CursorX = ((m_CursorX < m_CursorTargetX) ? m_CursorTargetX
								: m_CursorX);
					} else if (m_CursorXV > 0) {
						m_CursorX = ((m_CursorX > m_CursorTargetX) ? m_CursorTargetX
								: m_CursorX);
					}
					if (m_CursorYV < 0) {
						m_CursorY = ((m_CursorY < m_CursorTargetY) ? m_CursorTargetY
								: m_CursorY);
					} else if (m_CursorYV > 0) {
						m_CursorY = ((m_CursorY > m_CursorTargetY) ? m_CursorTargetY
								: m_CursorY);
					}
					if (m_CursorTargetX == m_CursorX
							&& m_CursorTargetY == m_CursorY) {
						MoveCursor = initMoveCursor = false;
					}
				}
			}


			// Waits over 1000 ms, then steps the mark frame every 100-odd ms through 0 to 8 and
			// restarts the wait, so marks sparkle roughly every two seconds.
			if (MarkFrameTimeDelay > 1000) {
				if (MarkFrameTime > 100) {
					MarkFrameTime = 0;
					if (MarkFrame + 1 > 8) {
						MarkFrameTime = 0;
						MarkFrameTimeDelay = 0;
						MarkFrame = 0;
					} else {
						++MarkFrame;
					}
				} else {
					MarkFrameTime += frameTime;
				}
			} else {
				MarkFrameTimeDelay += frameTime;
			}
			// Starting at 0 and moving down, the offset reaches -3, turns, climbs to 3 and turns
			// again.
			if (m_SelectFrameTime > 100) {
				m_SelectFrameTime -= 100;
				if (m_SelectFrameMul < 0 && m_SelectFrameOffset < -2) {
					m_SelectFrameMul = 1;
				} else if (m_SelectFrameMul > 0 && m_SelectFrameOffset > 2) {
					m_SelectFrameMul = -1;
				}
				m_SelectFrameOffset += m_SelectFrameMul;
			}
			m_SelectFrameTime += frameTime;
			if (artefactAnimation) {
				m_ScreenArtefactYCalc += m_ArtefactVy;
				m_ScreenArtefactXCalc += m_ArtefactVx;
				// Unlike the background speed, this one is not accumulated: it is the per-ms step
				// times this frame's length, applied on the next frame.
				m_ArtefactVy = (int) (frameTime * m_ArtefactGravityVy);
				m_ArtefactVx = (int) (frameTime * m_ArtefactGravityVx);
				m_ScreenArtefactX = m_ScreenArtefactXCalc >> 16;
				m_ScreenArtefactY = m_ScreenArtefactYCalc >> 16;
				// Clamping by the step's sign stops the item exactly on its target, which the
				// equality check below needs. An axis with no distance keeps its start value,
				// which already equals the target.
				if (m_ArtefactGravityVx < 0) {
					m_ScreenArtefactX = (m_ScreenArtefactX < m_ScreenArtefactGroundX ?
							m_ScreenArtefactGroundX : m_ScreenArtefactX);
				} else if (m_ArtefactGravityVx > 0) {
					m_ScreenArtefactX = (m_ScreenArtefactX > m_ScreenArtefactGroundX ?
							m_ScreenArtefactGroundX : m_ScreenArtefactX);
				}

				if (m_ArtefactGravityVy < 0) {
					m_ScreenArtefactY = (m_ScreenArtefactY < m_ScreenArtefactGroundY ?
							m_ScreenArtefactGroundY : m_ScreenArtefactY);
				} else if (m_ArtefactGravityVy > 0) {
					m_ScreenArtefactY = (m_ScreenArtefactY > m_ScreenArtefactGroundY ?
							m_ScreenArtefactGroundY : m_ScreenArtefactY);
				}
				
				if (m_ScreenArtefactY == m_ScreenArtefactGroundY
						&& m_ScreenArtefactX == m_ScreenArtefactGroundX) {
					// Landing calls moveNext() again, which now takes the found branch.
					moveNext();
				}
			}

			// While complete, the rest of the frame is skipped and false is returned.
			if (complete) {
				if (completeTimeOut > 1500) {
					redraw = false;
					SimpleCanvas.initSplash((byte) 3, (byte) -1,
							SimpleCanvas.ispy_location);
					// Both location counters advance before the release, so the next load uses the
					// following location.
					SimpleCanvas.g_location++;
					SimpleCanvas.ispy_location++;
					releaseGameISpy();

					SimpleCanvas.g_ispy = 0;
					SimpleCanvas.newLocation = true;
					SimpleCanvas.currentState = 1;
				} else {
					completeTimeOut += frameTime;
				}
				return false;
			}

			if (m_move) {
				// The speed grows by the acceleration each frame until the clamps stop the
				// background on its target; then m_move is cleared.
				if ((!complete && m_ScreenBackgroundY != m_ScreenBackgroundGroundY)
						|| m_ScreenBackgroundX != m_ScreenBackgroundGroundX) {
					m_ScreenBackgroundYCalc += m_BackgroundVy;
					m_ScreenBackgroundXCalc += m_BackgroundVx;
					m_BackgroundVy += (int) (m_BackgroundGravityVy * frameTime);
					m_BackgroundVx += (int) (m_BackgroundGravityVx * frameTime);
					m_ScreenBackgroundY = m_ScreenBackgroundYCalc >> 16;
					m_ScreenBackgroundX = m_ScreenBackgroundXCalc >> 16;
					if (m_BackgroundVx < 0) {
						m_ScreenBackgroundX = (m_ScreenBackgroundX < m_ScreenBackgroundGroundX ?
								m_ScreenBackgroundGroundX : m_ScreenBackgroundX);
					} else if (m_BackgroundVx > 0) {
						m_ScreenBackgroundX = (m_ScreenBackgroundX > m_ScreenBackgroundGroundX ?
								m_ScreenBackgroundGroundX : m_ScreenBackgroundX);
					}

					if (m_BackgroundVy < 0) {
						m_ScreenBackgroundY = (m_ScreenBackgroundY < m_ScreenBackgroundGroundY ?
								m_ScreenBackgroundGroundY : m_ScreenBackgroundY);
					} else if (m_BackgroundVy > 0) {
						m_ScreenBackgroundY = (m_ScreenBackgroundY > m_ScreenBackgroundGroundY ?
								m_ScreenBackgroundGroundY : m_ScreenBackgroundY);
					}

				} else {
					m_move = false;
				}
			}
			// Each hint appears once, only while no other hint is up, and its flag is stored in
			// g_hints so that it is not shown again.
			if (!SimpleCanvas.showHint && !hint1) {
				SimpleCanvas.initHint((short) 384,
						(short) (SimpleCanvas.AppHeight / 3),
						(short) 125,
						HINT_TIMEOUT, (byte) 0);
				hint1 = true;
				SimpleCanvas.g_hints[18] = hint1;
			}

			if (!SimpleCanvas.showHint && !hint2) {
				SimpleCanvas.initHint((short) 384,
						(short) (SimpleCanvas.AppHeight / 3),
						(short) 126,
						HINT_TIMEOUT, (byte) 0);
				hint2 = true;
				SimpleCanvas.g_hints[19] = hint2;
			}

			// Starts this track only when a different one was last played.
			if (SimpleCanvas.lastm_id != 131072) {
				SimpleCanvas.playMusic(131072);
			}
		}
		return m_move;
	}
}
