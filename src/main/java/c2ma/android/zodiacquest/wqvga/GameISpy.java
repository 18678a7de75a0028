/*
 * Runs one hidden-object scene: a large background scrolls so a target spot sits in view, and the
 * player picks the matching artefact from a four-cell strip at the top of the screen.
 * createGameISpy loads the level table and images, fillCells deals the target and other artefacts
 * into the strip, and move sets up the scroll toward the current target. Key and touch input go to
 * moveNext, which either launches the picked artefact toward its spot or advances to the next
 * target. update drives every animation each tick, calls moveNext again when the artefact lands,
 * and hands control back to SimpleCanvas when the scene completes.
 */
package c2ma.android.zodiacquest.wqvga;

import errorreport.ErrorReporter;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import c2ma.android.J2MEProxy;

public class GameISpy{
	Image m_BackgroundImage;
	Image m_ArtefactImage;
	Image pause;
	boolean hint1 = false;
	boolean hint2 = false;
	final short HINT_TIMEOUT = 10000;
	final byte GAME_ISPY_STATE_INIT = 0;
	final byte GAME_ISPY_STATE_GAME = 1;
	final byte GAME_ISPY_STATE_GAME_COMPLETE = 2;
	/**
	 * update loads the scene while this is INIT, then runs the game; releaseGameISpy puts it back
	 * to INIT so the next update reloads.
	 */
	byte m_CurrentState = GAME_ISPY_STATE_INIT;
	boolean redraw = false;
	/**
	 * When set before loading, createGameISpy restores found artefacts from
	 * SimpleCanvas.g_ispylevel; both loaders clear it afterwards.
	 */
	static boolean continue_game = false;
	boolean MoveCursor = false;
	boolean initMoveCursor = false;
	short PAUSE_X = 280;
	short PAUSE_Y = 580;
	int m_CursorTargetX;
	int m_CursorTargetY;
	int m_CursorX;
	int m_CursorY;
	int m_CursorXV;
	int m_CursorYV;
	byte m_SelectFrameW;
	byte m_SelectFrameH;
	/**
	 * Pulses between -3 and 3 in update to inset the four corner pieces of the selection frame.
	 */
	byte m_SelectFrameOffset = 0;
	byte m_SelectFrameMul = -1;
	short m_SelectFrameTime = 0;
	Image m_SelectFrame;
	/**
	 * Twelve triples of artefact id, x and y; positions are in background pixels and an id of -1
	 * marks an artefact already found.
	 */
	short[] levelData = new short[36];
	boolean[] levelComplete = new boolean[12];
	/**
	 * Top-left positions of the found-artefact marks, relative to the background origin;
	 * TotalMarks counts the valid rows.
	 */
	short[][] levelCompleteMarks = new short[12][2];
	short TotalMarks = 0;
	byte MarkFrame = 0;
	short MarkFrameTime = 0;
	short MarkFrameTimeDelay = 0;
	byte m_MarkFrameW;
	byte m_MarkFrameH;
	Image m_MarkFrame;
	byte[][] artefactData = new byte[47][13];
	byte artefactPieceW = 30;
	byte artefactPieceH = 30;
	byte artefactCellNum = 4;
	byte artefactCellSelected = 0;
	byte currentSelected = 0;
	/**
	 * Artefact id shown in each strip cell, or -1 when the cell is empty.
	 */
	byte artefactCell[];
	byte artefactW;
	byte artefactH;
	int m_ViewportW = 0;
	int m_ViewportH = 0;
	boolean m_move = false;
	int m_BackgroundVx;
	int m_BackgroundVy;
	int m_BackgroundGravityVx;
	int m_BackgroundGravityVy;
	int m_ArtefactVx;
	int m_ArtefactVy;
	int m_ArtefactGravityVx;
	int m_ArtefactGravityVy;
	/**
	 * Each Screen and Calc pair holds the same position, the Calc form in 16.16 fixed point so
	 * sub-pixel velocities accumulate; Ground is where each animation stops.
	 */
	int m_ScreenArtefactX;
	int m_ScreenArtefactY;
	int m_ScreenArtefactXCalc;
	int m_ScreenArtefactYCalc;
	int m_ScreenBackgroundX;
	int m_ScreenBackgroundY;
	int m_ScreenBackgroundYCalc;
	int m_ScreenBackgroundXCalc;
	int m_ScreenBackgroundGroundX;
	int m_ScreenBackgroundGroundY;
	int m_ScreenArtefactGroundX;
	int m_ScreenArtefactGroundY;
	boolean artefactAnimation = false;
	short artefactCellW;
	short artefactCellH;
	Image m_Back;
	boolean complete = false;
	int completeTimeOut = 0;
	/**
	 * Id of the first level entry, subtracted from an artefact id to get its row in the artefact
	 * image.
	 */
	short artefactImageOffset;

	public GameISpy() {
	}

	/**
	 * Loads a location's level table, saved progress and images, then selects the first unfound
	 * artefact and starts the scroll toward it. An exception is reported and stops loading, but
	 * redraw is still set at the end.
	 */
	void createGameISpy(int location) {
		DataInputStream input;
		try {
			// The field's state is read before releaseGameField and written back only when it was
			// 1, so that state survives the release.
			byte ms = SimpleCanvas.instance.field.m_CurrentState;
			SimpleCanvas.instance.field.releaseGameField();
			if (ms == 1)
				SimpleCanvas.instance.field.m_CurrentState = ms;
			SimpleCanvas.loadingUpdate();
			input = new DataInputStream(ResourceManager.getStream("/levels_ispy.bin"));
			input.skip(35 * location);

			TotalMarks = 0;


			m_Back = Image.createImage("/artefact_back.png");
			SimpleCanvas.loadingUpdate();
			artefactCellH = (short) m_Back.getHeight();

			for (int i = 0; i < 12; i++) {
				levelData[(i * 3)] = input.readByte();
				// positions are stored for a 360 wide screen, scaled to 240
				levelData[(i * 3) + 1] = (short) (input.readShort() * 240 / 360);
				levelData[(i * 3) + 2] = (short) (input.readShort() * 240 / 360);
				if (i == 0) {
					// The first entry's id is the base for image rows, so its artefact is the top
					// row of the artefact image.
					artefactImageOffset = levelData[0];
				}
				// A negative id in the file marks an entry as already complete, so it never
				// becomes a target or fills a cell.
				if (levelData[(i * 3)] >= 0)
					levelComplete[i] = false;
				else
					levelComplete[i] = true;

				// The assignment inside the next condition copies the saved flag into
				// levelComplete; a saved find gets a mark and its id set to -1 so later searches
				// skip it.
				if (continue_game)
					if (levelComplete[i] = SimpleCanvas.g_ispylevel[i]) {
						// Stores the artefact spot; the centring offset is added once the sizes are
						// loaded. The y adds artefactCellH because the
						// background is drawn below the cell strip.
						levelCompleteMarks[TotalMarks][0] = levelData[(i * 3) + 1];
						levelCompleteMarks[TotalMarks][1] = (short) (levelData[(i * 3) + 2] + artefactCellH);
						levelData[(i * 3)] = -1;
						TotalMarks++;
					}
			}
			currentSelected = 0;
			while (levelComplete[currentSelected])
				currentSelected++;
			input.close();
			SimpleCanvas.loadingUpdate();
			input = new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));
			for (int i = 0; i < 47; i++) {
				for (int j = 0; j < 13; j++)
					artefactData[i][j] = input.readByte();
			}
			input.close();
			SimpleCanvas.loadingUpdate();
			artefactH = artefactData[0][1];
			artefactW = artefactData[0][0];

			artefactCell = new byte[artefactCellNum];
			artefactCellW = (short) (240 / artefactCellNum);
			SimpleCanvas.loadingUpdate();
			m_ViewportW = 240;
			m_ViewportH = SimpleCanvas.AppHeight - artefactCellH;
			m_BackgroundImage = Image.createImage("/ispy_" + location + ".png");
			SimpleCanvas.loadingUpdate();
			m_ArtefactImage = Image.createImage("/artefact_" + location + ".png");
			SimpleCanvas.loadingUpdate();
			m_SelectFrame = Image.createImage("/ispy_frame.png");
			SimpleCanvas.loadingUpdate();
			// The selection frame image holds four corners in a 2 by 2 grid, so each piece is half
			// its width and height.
			m_SelectFrameW = (byte) (m_SelectFrame.getWidth() >> 1);
			m_SelectFrameH = (byte) (m_SelectFrame.getHeight() >> 1);
			m_MarkFrame = Image.createImage("/artefact_match.png");
			SimpleCanvas.loadingUpdate();
			// The match image is a strip of nine frames side by side.
			m_MarkFrameW = (byte) (m_MarkFrame.getWidth() / 9);
			m_MarkFrameH = (byte) m_MarkFrame.getHeight();
			// Centres each restored mark on its artefact box once both sizes are known; a 30 pixel
			// artefact and a 20 pixel mark add 5 to x.
			for (int k = 0; k < TotalMarks; k++) {
				levelCompleteMarks[k][0] += (artefactW - (m_MarkFrameW)) / 2;
				levelCompleteMarks[k][1] += (artefactH - (m_MarkFrameH)) / 2;
			}
			SimpleCanvas.loadingUpdate();
			// Subtraction binds tighter than the shift, so this centres the image: a 480 wide
			// background in a 240 view starts at -120.
			m_ScreenBackgroundX = m_ViewportW - m_BackgroundImage.getWidth() >> 1;
			m_ScreenBackgroundY = m_ViewportH - m_BackgroundImage.getHeight() >> 1;
			m_ScreenBackgroundYCalc = m_ScreenBackgroundY << 16;
			m_ScreenBackgroundXCalc = m_ScreenBackgroundX << 16;

			pause = Image.createImage("/pause_button.png");
			PAUSE_Y = (short) (SimpleCanvas.AppHeight - pause.getHeight() - SimpleCanvas.g_frame[5].getHeight());
			PAUSE_X = (short) (240 - pause.getWidth() - SimpleCanvas.g_frame[4].getWidth());

			artefactCellSelected = 0;
			// fillCells and move both index levelData by currentSelected, so they must follow the
			// loop that picks it.
			fillCells();
			SimpleCanvas.loadingUpdate();

			SimpleCanvas.loadingUpdate();
			move();
			SimpleCanvas.loadingUpdate();

			// Shifting by 15 instead of 16 gives half the cell size in 16.16 fixed point, placing
			// the cursor on the first cell's centre.
			m_CursorTargetX = m_Back.getWidth() << 15;
			m_CursorTargetY = m_Back.getHeight() << 15;

			m_CursorX = m_CursorTargetX;
			m_CursorY = m_CursorTargetY;
			continue_game = false;
			completeTimeOut = 0;
			hint1 = SimpleCanvas.g_hints[18];
			hint2 = SimpleCanvas.g_hints[19];
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
		redraw = true;
	}

	/**
	 * Paints nothing until createGameISpy sets redraw; update clears it when the scene ends.
	 */
	void draw(Graphics g) {
		if (redraw) {
			// The background is shifted down by the strip height so levelData y offsets land below
			// the strip.
			g.drawImage(m_BackgroundImage, m_ScreenBackgroundX, m_ScreenBackgroundY + artefactCellH, 0);
			for (int i = 0; i < TotalMarks; i++) {
				g.drawRegion(m_MarkFrame,
						m_MarkFrameW * MarkFrame, 0, m_MarkFrameW, m_MarkFrameH,
						Sprite.TRANS_NONE,
						m_ScreenBackgroundX + levelCompleteMarks[i][0],
						m_ScreenBackgroundY + levelCompleteMarks[i][1],
						0);
			}

			if (!m_move) {
				// Top-left corner piece, pushed inward by the pulsing offset; the other three
				// mirror it from the right and bottom edges of the artefact box.
				g.drawRegion(
						m_SelectFrame, 0, 0, m_SelectFrameW, m_SelectFrameH, Sprite.TRANS_NONE, m_ScreenBackgroundX + levelData[(currentSelected * 3) + 1] + m_SelectFrameOffset, m_ScreenBackgroundY + levelData[(currentSelected * 3) + 2] + m_SelectFrameOffset + artefactCellH,
						0);
				g.drawRegion(

						m_SelectFrame, m_SelectFrameW, 0, m_SelectFrameW, m_SelectFrameH, Sprite.TRANS_NONE, m_ScreenBackgroundX + levelData[(currentSelected * 3) + 1] + artefactW - m_SelectFrameW - m_SelectFrameOffset, m_ScreenBackgroundY + levelData[(currentSelected * 3) + 2] + m_SelectFrameOffset + artefactCellH,
						0);
				g.drawRegion(

						m_SelectFrame, 0, m_SelectFrameH, m_SelectFrameW, m_SelectFrameH, Sprite.TRANS_NONE, m_ScreenBackgroundX + levelData[(currentSelected * 3) + 1] + m_SelectFrameOffset, m_ScreenBackgroundY + levelData[(currentSelected * 3) + 2] + artefactH - m_SelectFrameH - m_SelectFrameOffset + artefactCellH,
						0);
				g.drawRegion(

						m_SelectFrame, m_SelectFrameW, m_SelectFrameH, m_SelectFrameW, m_SelectFrameH, Sprite.TRANS_NONE, m_ScreenBackgroundX + levelData[(currentSelected * 3) + 1] + artefactW - m_SelectFrameW - m_SelectFrameOffset, m_ScreenBackgroundY + levelData[(currentSelected * 3) + 2] + artefactH - m_SelectFrameH - m_SelectFrameOffset + artefactCellH,
						0);
			}


			for (int i = 0; i < artefactCellNum; i++)
				g.drawImage(m_Back, artefactCellW * i, 0, 0);

			SimpleCanvas.drawFrame(g, artefactCellH);
			for (int i = 0; i < artefactCellNum; i++) {
				if (artefactCell[i] > -1) {
					// Centres the artefact in its cell; with 60 pixel cells and a 30 pixel
					// artefact, cell 1 draws at x = 60 + 15 = 75.
					int x = artefactCellW * i + (artefactCellW - artefactW >> 1);
					int y = artefactCellH - artefactH >> 1;
					// These loops run once each; j only sets the source column, which stays 0.
					for (int j = 0; j < 1; j++)
						if (artefactAnimation && i == artefactCellSelected) {
							x = m_ScreenArtefactX;
							y = m_ScreenArtefactY;
						}
					for (int j = 0; j < 1; j++) {
						// The source row is the id minus artefactImageOffset, times the 30 pixel
						// piece height.
						g.drawRegion(m_ArtefactImage,
								artefactPieceW * j, artefactPieceH * (artefactCell[i] - artefactImageOffset), artefactPieceW,
								artefactPieceH, Sprite.TRANS_NONE, x, y, 0);
					}
				}
			}

			g.drawImage(pause, PAUSE_X, PAUSE_Y, 0);
		}
	}

	/**
	 * Puts the current target in a random cell and gives the other cells the first unfound,
	 * non-target ids from entries 0 to 6, or -1 once those run out. With the target in cell 2 and
	 * entries 0 and 1 found, cells 0, 1 and 3 take entries 2, 3 and 4, passing over any entry with
	 * the target's id.
	 */
	void fillCells() {
		int i = 0;
		int c = 0;
		byte a = (byte) levelData[currentSelected * 3];
		byte b;
		for (i = 0; i < 12; i++)
			if (!levelComplete[i])
				c++;

		byte pos = (byte) SimpleCanvas.rnd(artefactCellNum);
		artefactCell[pos] = a;
		b = 0;
		// b only moves forward across cells, so each entry fills at most one cell.
		for (i = 0; i < artefactCellNum; i++) {
			if (i != pos) {
				// skip found artefacts and the one already placed
				while (b < 7 && (levelComplete[b] || levelData[b * 3] == a))
					b++;
				if (b == 7)
					artefactCell[i] = -1;
				else {
					artefactCell[i] = (byte) levelData[b * 3];
					b++;
				}
			}
		}
	}

	/**
	 * Left or 4 and right or 6 step the selected cell with wrap-around, fire or 5 submits it, and
	 * the right softkey pauses; all keys are ignored during a flight or after completion.
	 */
	void keyboardEvent(int key, int ga) {
		if (!artefactAnimation && !complete) {
			if (2 == ga || 52 == key)
				artefactCellSelected = (byte) (artefactCellSelected - 1 < 0 ? artefactCellNum - 1 : artefactCellSelected - 1);
			if (5 == ga || 54 == key)
				artefactCellSelected = (byte) (artefactCellSelected + 1 < artefactCellNum ? artefactCellSelected + 1 : 0);
			if (8 == ga || 53 == key)
				moveNext();
			if (key == SimpleCanvas.SOFTKEY_RIGHT) {
				SimpleCanvas.instance.pauseApp();
			}
			// Clearing initMoveCursor makes update recompute the cursor velocity toward the new
			// cell's centre.
			initMoveCursor = false;
			MoveCursor = false;
			m_CursorTargetX = (m_Back.getWidth() * artefactCellSelected + m_Back.getWidth() / 2) << 16;
			MoveCursor = true;
		}
	}

	/**
	 * Sets the goal that brings the current target to the middle of the view, clamped so the
	 * background still covers it. For a 480 wide image in a 240 view, a target at x 60 gives 120 -
	 * 60 = 60, clamped to 0; at x 400 it gives -280, clamped to -240.
	 */
	void move() {
		// Resyncs the fixed-point positions with the drawn ones so the scroll starts from where
		// the background is now.
		m_ScreenBackgroundYCalc = m_ScreenBackgroundY << 16;
		m_ScreenBackgroundXCalc = m_ScreenBackgroundX << 16;
		m_move = true;
		m_ScreenBackgroundGroundX = m_ViewportW / 2 - levelData[currentSelected * 3 + 1];
		m_ScreenBackgroundGroundY = m_ViewportH / 2 - levelData[currentSelected * 3 + 2];
		if (m_ScreenBackgroundGroundX > 0)
			m_ScreenBackgroundGroundX = 0;
		if (m_ScreenBackgroundGroundX + m_BackgroundImage.getWidth() < m_ViewportW)
			m_ScreenBackgroundGroundX = m_ViewportW - m_BackgroundImage.getWidth();
		if (m_ScreenBackgroundGroundY > 0)
			m_ScreenBackgroundGroundY = 0;
		if (m_ScreenBackgroundGroundY + m_BackgroundImage.getHeight() < m_ViewportH)
			m_ScreenBackgroundGroundY = m_ViewportH - m_BackgroundImage.getHeight();
		int vx = m_ScreenBackgroundGroundX - m_ScreenBackgroundX;
		// Acceleration is the distance in 16.16 divided by 1000; update adds update times it to
		// the velocity each tick.
		m_BackgroundGravityVy = (m_ScreenBackgroundGroundY - m_ScreenBackgroundY) * 65536 / 1000;
		m_BackgroundGravityVx = (vx * 65536) / 1000;
		m_BackgroundVy = m_BackgroundVx = 0;
	}

	/**
	 * Handles both a pick and the end of a flight. A correct pick with no flight running starts
	 * the flight; the landing call from update marks the entry found. Every other call, a wrong
	 * pick included, moves to the next unfound target or sets complete.
	 */
	void moveNext() {
		if (artefactCell[artefactCellSelected] == levelData[currentSelected * 3] && !artefactAnimation) {
			SimpleCanvas.playSound(458753);
			m_ScreenArtefactX = artefactCellW * artefactCellSelected + (artefactCellW - artefactW >> 1);
			m_ScreenArtefactY = artefactCellH - artefactH >> 1;
			m_ScreenArtefactYCalc = m_ScreenArtefactY << 16;
			m_ScreenArtefactXCalc = m_ScreenArtefactX << 16;
			m_ArtefactVx = m_ArtefactVy = 0;
			m_ScreenArtefactGroundY = m_ScreenBackgroundY + levelData[currentSelected * 3 + 2] + artefactCellH;
			m_ScreenArtefactGroundX = m_ScreenBackgroundX + levelData[currentSelected * 3 + 1];
			// Speed is the distance in 16.16 divided by 2000 per millisecond, so the flight takes
			// about two seconds at any distance; 200 pixels gives 6553.
			m_ArtefactGravityVy = (m_ScreenArtefactGroundY - m_ScreenArtefactY) * 65536 / 2000;
			m_ArtefactGravityVx = (m_ScreenArtefactGroundX - m_ScreenArtefactX) * 65536 / 2000;
			artefactAnimation = true;
			// The mark is stored at row TotalMarks now but only counted when the flight lands.
			levelCompleteMarks[TotalMarks][0] = (short) (levelData[currentSelected * 3 + 1] + (artefactW - (m_MarkFrameW)) / 2);
			levelCompleteMarks[TotalMarks][1] = (short) (levelData[currentSelected * 3 + 2] + artefactCellH + (artefactH - (m_MarkFrameH)) / 2);
		} else {
			if (artefactCell[artefactCellSelected] == levelData[currentSelected * 3] && artefactAnimation) {
				SimpleCanvas.playSound(524294);
				artefactAnimation = false;
				// An id of -1 drops the entry from the target search below and from fillCells.
				levelData[currentSelected * 3] = -1;
				levelComplete[currentSelected] = true;
				artefactCell[artefactCellSelected] = -1;
				TotalMarks++;
			}
			// Targets cycle through entries 0 to 6, the same range fillCells draws from.
			currentSelected = (byte) (currentSelected < 6 ? currentSelected + 1 : 0);
			int j = 0;
			// If the loop ends still on a found entry, nothing is left and the scene completes.
			for (j = 0; j < 12; j++) {
				if (levelData[currentSelected * 3] == -1)
					currentSelected = (byte) (currentSelected < 6 ? currentSelected + 1 : 0);
				else
					break;
			}
			if (j == 12 && levelData[currentSelected * 3] == -1)
				complete = true;
			else {
				fillCells();
				move();
			}
		}
	}

	/**
	 * Drops the scene images and progress flags and returns to INIT so the next update reloads;
	 * m_Back stays loaded. A collection and a half-second sleep follow, exceptions ignored.
	 */
	void releaseGameISpy() {
		m_MarkFrame = null;
		m_SelectFrame = null;
		m_BackgroundImage = null;
		m_ArtefactImage = null;
		pause = null;
		m_CurrentState = 0;
		complete = false;
		SimpleCanvas.updateData(false);
		for (int i = 0; i < 12; i++)
			levelComplete[i] = false;
		try {
			J2MEProxy.gc();
			Thread.sleep(500);
		} catch (Exception e) {
		}
	}

	/**
	 * Reloads only the level table and restarts from the first unfound artefact, reusing the
	 * loaded images; saved progress is not applied and exceptions are dropped silently.
	 */
	void restart(int location) {
		DataInputStream input;
		try {
			input = new DataInputStream(ResourceManager.getStream("/levels_ispy.bin"));
			input.skip(35 * location);

			TotalMarks = 0;

			for (int i = 0; i < 12; i++) {
				levelData[(i * 3)] = input.readByte();
				levelData[(i * 3) + 1] = (short) (input.readShort() * 240 / 360);
				levelData[(i * 3) + 2] = (short) (input.readShort() * 240 / 360);
				if (i == 0) {
					artefactImageOffset = levelData[0];
				}
				if (levelData[(i * 3)] >= 0)
					levelComplete[i] = false;
				else
					levelComplete[i] = true;
			}
			currentSelected = 0;
			while (levelComplete[currentSelected])
				currentSelected++;
			input.close();
			fillCells();
			move();
			m_CursorTargetX = m_Back.getWidth() << 15;
			m_CursorTargetY = m_Back.getHeight() << 15;
			m_CursorX = m_CursorTargetX;
			m_CursorY = m_CursorTargetY;
			continue_game = false;
			completeTimeOut = 0;
		} catch (Exception e) {
		}
	}

	/**
	 * A touch in the top strip picks the cell under x and submits it at once; a touch within twice
	 * the pause button's size of the bottom right corner pauses.
	 */
	void touchEvent(int x, int y) {
		try {
			if (!artefactAnimation && !complete) {
				if (y < artefactCellH) {
					artefactCellSelected = (byte) (x / artefactCellW);
					moveNext();
				}
				if (y > SimpleCanvas.AppHeight - (pause.getHeight() << 1) && x > 240 - (pause.getWidth() << 1)) {
					SimpleCanvas.instance.pauseApp();
				}
			}
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	/**
	 * Advances the scene by update milliseconds and returns true while the background is still
	 * scrolling.
	 */
	boolean update(long update) {
		if (m_CurrentState == GAME_ISPY_STATE_INIT) {
			SimpleCanvas.initLoading((byte) 13);
			createGameISpy(SimpleCanvas.ispy_location);
			SimpleCanvas.loadingUpdate();
			m_CurrentState = GAME_ISPY_STATE_GAME;
		}
		if (m_CurrentState == GAME_ISPY_STATE_GAME) {
			if (MoveCursor) {
				if (!initMoveCursor) {
					// The cursor covers one hundredth of the remaining distance per millisecond,
					// arriving in about 100 ms; the clamps below stop it on the target.
					m_CursorYV = (m_CursorTargetY - m_CursorY) / 100;
					m_CursorXV = (m_CursorTargetX - m_CursorX) / 100;
					initMoveCursor = true;
				} else {
					//vo4itena prez vreme za da se izvsi bavno
					m_CursorY += m_CursorYV * update;
					m_CursorX += m_CursorXV * update;
					if (m_CursorXV < 0)
						m_CursorX = (m_CursorX < m_CursorTargetX) ? m_CursorTargetX
								: m_CursorX;
					else if (m_CursorXV > 0)
						m_CursorX = (m_CursorX > m_CursorTargetX) ? m_CursorTargetX
								: m_CursorX;
					if (m_CursorYV < 0)
						m_CursorY = (m_CursorY < m_CursorTargetY) ? m_CursorTargetY
								: m_CursorY;
					else if (m_CursorYV > 0)
						m_CursorY = (m_CursorY > m_CursorTargetY) ? m_CursorTargetY
								: m_CursorY;
					if (m_CursorTargetX == m_CursorX && m_CursorTargetY == m_CursorY) {
						initMoveCursor = false;
						MoveCursor = false;
					}
				}
			}
			// After more than a second of waiting, the mark steps through its nine frames about
			// every 100 ms, then waits again from frame 0.
			if (MarkFrameTimeDelay > 1000) {
				if (MarkFrameTime > 100) {
					MarkFrameTime = 0;
					if (MarkFrame + 1 > 8) {
						MarkFrameTime = 0;
						MarkFrameTimeDelay = 0;
						MarkFrame = 0;
					} else
						MarkFrame++;
				} else
					MarkFrameTime += (short) update;
			} else
				MarkFrameTimeDelay += (short) update;

			// Every 100 ms the offset moves by one, reversing past -2 and 2, so it cycles between
			// -3 and 3.
			if (m_SelectFrameTime > 100) {
				m_SelectFrameTime -= 100;
				if (m_SelectFrameMul < 0 && m_SelectFrameOffset < -2)
					m_SelectFrameMul = 1;
				else if (m_SelectFrameMul > 0 && m_SelectFrameOffset > 2)
					m_SelectFrameMul = -1;
				m_SelectFrameOffset += m_SelectFrameMul;
			}
			m_SelectFrameTime += update;
			if (artefactAnimation) {
				// Position moves by the previous tick's velocity before the new one is set, so a
				// flight's first tick does not move.
				m_ScreenArtefactYCalc += m_ArtefactVy;
				m_ScreenArtefactXCalc += m_ArtefactVx;
				// Velocity is recomputed each tick, not accumulated, so the flight speed stays
				// constant.
				m_ArtefactVy = (((int) update) * m_ArtefactGravityVy);
				m_ArtefactVx = (((int) update) * m_ArtefactGravityVx);
				m_ScreenArtefactX = (m_ScreenArtefactXCalc >> 16);
				m_ScreenArtefactY = (m_ScreenArtefactYCalc >> 16);
				// Clamping each axis to its goal lets the equality test below succeed.
				if (m_ArtefactGravityVx < 0)
					m_ScreenArtefactX = (m_ScreenArtefactX < m_ScreenArtefactGroundX) ? m_ScreenArtefactGroundX
							: m_ScreenArtefactX;
				else if (m_ArtefactGravityVx > 0)
					m_ScreenArtefactX = (m_ScreenArtefactX > m_ScreenArtefactGroundX) ? m_ScreenArtefactGroundX
							: m_ScreenArtefactX;
				if (m_ArtefactGravityVy < 0)
					m_ScreenArtefactY = (m_ScreenArtefactY < m_ScreenArtefactGroundY) ? m_ScreenArtefactGroundY
							: m_ScreenArtefactY;
				else if (m_ArtefactGravityVy > 0)
					m_ScreenArtefactY = (m_ScreenArtefactY > m_ScreenArtefactGroundY) ? m_ScreenArtefactGroundY
							: m_ScreenArtefactY;
				// Landing calls moveNext with artefactAnimation still true, which records the
				// find.
				if (m_ScreenArtefactY == m_ScreenArtefactGroundY && m_ScreenArtefactX == m_ScreenArtefactGroundX)
					moveNext();
			}
			// Waits 1500 ms, then shows the location splash, advances both location counters,
			// releases the scene and sets the canvas state to 1; the return skips scrolling and
			// hints.
			if (complete) {
				if (completeTimeOut > 1500) {
					redraw = false;
					SimpleCanvas.initSplash((byte) 3, (byte) -1, SimpleCanvas.ispy_location);
					SimpleCanvas.g_location++;
					SimpleCanvas.ispy_location++;
					releaseGameISpy();
					SimpleCanvas.g_ispy = 0;
					SimpleCanvas.newLocation = true;
					SimpleCanvas.currentState = 1;
				} else
					completeTimeOut = (int) (completeTimeOut + update);
				return false;
			}
			if (m_move) {
				if ((!complete && m_ScreenBackgroundY != m_ScreenBackgroundGroundY) || m_ScreenBackgroundX != m_ScreenBackgroundGroundX) {
					m_ScreenBackgroundYCalc += m_BackgroundVy;
					m_ScreenBackgroundXCalc += m_BackgroundVx;
					// Here the velocity grows each tick, so the scroll accelerates until the
					// clamps stop it.
					m_BackgroundVy += (update * m_BackgroundGravityVy);
					m_BackgroundVx += (update * m_BackgroundGravityVx);
					m_ScreenBackgroundY = m_ScreenBackgroundYCalc >> 16;
					m_ScreenBackgroundX = m_ScreenBackgroundXCalc >> 16;
					if (m_BackgroundVx < 0)
						m_ScreenBackgroundX = (m_ScreenBackgroundX < m_ScreenBackgroundGroundX) ? m_ScreenBackgroundGroundX
								: m_ScreenBackgroundX;
					else if (m_BackgroundVx > 0)
						m_ScreenBackgroundX = (m_ScreenBackgroundX > m_ScreenBackgroundGroundX) ? m_ScreenBackgroundGroundX
								: m_ScreenBackgroundX;
					if (m_BackgroundVy < 0)
						m_ScreenBackgroundY = (m_ScreenBackgroundY < m_ScreenBackgroundGroundY) ? m_ScreenBackgroundGroundY
								: m_ScreenBackgroundY;
					else if (m_BackgroundVy > 0)
						m_ScreenBackgroundY = (m_ScreenBackgroundY > m_ScreenBackgroundGroundY) ? m_ScreenBackgroundGroundY
								: m_ScreenBackgroundY;
				} else
					m_move = false;
			}
			// Each hint shows once, the second only after the first has gone; the flags are saved
			// to SimpleCanvas.g_hints.
			if (!SimpleCanvas.showHint && !hint1) {
				SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 125, HINT_TIMEOUT, (byte) 0);
				hint1 = true;
				SimpleCanvas.g_hints[18] = hint1;
			}
			if (!SimpleCanvas.showHint && !hint2) {
				SimpleCanvas.initHint((short) 192, (short) (SimpleCanvas.AppHeight / 3), (short) 126, HINT_TIMEOUT, (byte) 0);
				hint2 = true;
				SimpleCanvas.g_hints[19] = hint2;
			}
			if (SimpleCanvas.lastm_id != 131072)
				SimpleCanvas.playMusic(131072);
		}
		return m_move;
	}
}
