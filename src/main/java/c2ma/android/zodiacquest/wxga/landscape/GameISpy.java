/*
 * Runs a hidden-object minigame: a strip of four cells across the top offers item pictures, and
 * the player must pick the one matching the item outlined on a location picture below the strip.
 * createGameISpy loads level and image data, fillCells deals the cells, move pans the picture to
 * the outlined item, and moveNext judges a pick and advances play. update moves a state machine
 * from loading to play, steps the cursor, mark, outline, flying-item and pan animations each tick,
 * and on completion hands control back to SimpleCanvas. draw renders this shared state while
 * redraw is set, and the *Calc and velocity fields hold 16.16 values beside whole-pixel copies.
 */
package c2ma.android.zodiacquest.wxga.landscape;

import errorreport.ErrorReporter;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameISpy
{
	/**
	 * When set, createGameISpy restores solved items from SimpleCanvas.g_ispylevel; createGameISpy
	 * and restart both clear it afterwards, so it affects one load only.
	 */
	static boolean continue_game = false;
	/**
	 * Cell background tile; its height sets the strip height artefactCellH and its width sets the
	 * cursor target spacing.
	 */
	Image m_Back;
	// Изображения вещиц, по одной строке на вещицу
	Image m_ArtefactImage;
	// m_BackgroundImage это изображение локации,
	// по которой ищутся вещи
	Image m_BackgroundImage;
	/**
	 * Corner-frame sheet cut into four quadrants; the two fields below hold one quadrant's size.
	 */
	Image m_SelectFrame;
	byte m_SelectFrameW, m_SelectFrameH;
	/**
	 * Mark animation sheet of nine frames side by side, so one frame is a ninth of the image
	 * width.
	 */
	Image m_MarkFrame;
	byte m_MarkFrameW, m_MarkFrameH;
	// Координаты и скорости в формате 16.16
	int m_CursorX, m_CursorY;
	int m_CursorXV, m_CursorYV;
	/**
	 * Cursor target in 16.16; update glides m_CursorX and m_CursorY toward it.
	 */
	int m_CursorTargetX, m_CursorTargetY;
	/**
	 * Landing point of the flying item, in whole screen pixels.
	 */
	int m_ScreenArtefactGroundX, m_ScreenArtefactGroundY;
	int m_ScreenArtefactX, m_ScreenArtefactY;
	int m_ArtefactVx, m_ArtefactVy;
	int m_ScreenArtefactXCalc, m_ScreenArtefactYCalc;
	/**
	 * Per-millisecond step of the flying item: distance shifted by 16, divided by 2000 in
	 * moveNext.
	 */
	int m_ArtefactGravityVx, m_ArtefactGravityVy;
	/**
	 * Pan target, clamped by move so the picture still covers the viewport.
	 */
	int m_ScreenBackgroundGroundX, m_ScreenBackgroundGroundY;
	int m_ScreenBackgroundX, m_ScreenBackgroundY;
	/**
	 * Pan velocity starts at 0 and grows each tick by gravity times elapsed, so the pan
	 * accelerates.
	 */
	int m_BackgroundVx, m_BackgroundVy;
	int m_ScreenBackgroundXCalc, m_ScreenBackgroundYCalc;
	int m_BackgroundGravityVx, m_BackgroundGravityVy;
	/**
	 * Whether each intro hint was already shown; loaded from and saved to SimpleCanvas.g_hints
	 * slots 18 and 19.
	 */
	boolean hint1 = false;
	boolean hint2 = false;
	
	final short HINT_TIMEOUT = 10 * 1000;
	
	/**
	 * update loads the level in INIT and runs play in GAME.
	 */
	final byte GAME_ISPY_STATE_INIT = 0;
	final byte GAME_ISPY_STATE_GAME = 1;
	final byte GAME_ISPY_STATE_GAME_COMPLETE = 2;
	byte m_CurrentState = GAME_ISPY_STATE_INIT;

	int m_ViewportW;
	int m_ViewportH;
	
	Image pause;
	
	/**
	 * draw renders only while true; set after loading and cleared when the location finishes.
	 */
	boolean redraw = false;
	/**
	 * MoveCursor asks update to glide the cursor; initMoveCursor false makes the next tick compute
	 * a fresh velocity first.
	 */
	boolean MoveCursor = false, initMoveCursor = false;

	short PAUSE_X = 280;
	short PAUSE_Y = 580;

	/**
	 * Inward shift of the outline corners; update bounces it between -3 and 3, one step per 100
	 * ms, with m_SelectFrameMul as direction.
	 */
	byte m_SelectFrameOffset = 0;
	byte m_SelectFrameMul = -1;
	short m_SelectFrameTime = 0;

	// по 3 значения на вещицу: тип, x, y
	short levelData[] = new short[3*12];
	/**
	 * One flag per slot, true for solved slots and for unused slots (negative type in the file).
	 */
	boolean levelComplete[] = new boolean[12];
	/**
	 * Mark positions relative to the picture; only the first TotalMarks rows are drawn.
	 */
	short levelCompleteMarks[][] = new short[12][2];
	short TotalMarks = 0;
	/**
	 * Current mark frame 0..8; MarkFrameTime times one frame and MarkFrameTimeDelay times the
	 * pause between runs.
	 */
	byte MarkFrame = 0;
	short MarkFrameTime = 0;
	short MarkFrameTimeDelay = 0;

	/**
	 * Type of slot 0, subtracted from a type to get its row in m_ArtefactImage.
	 */
	short artefactImageOffset;
	
	// 47 вещиц по 13 байт, [0] - ширина, [1] - высота
	byte artefactData[][] = new byte[47][13];
	byte artefactPieceW  = 90;
	byte artefactPieceH  = 90;
	/**
	 * Item size from artefactData[0], used for every item.
	 */
	byte artefactW, artefactH;
	/**
	 * Type shown in each cell, or -1 for an empty cell.
	 */
	byte artefactCell[];
	short artefactCellW, artefactCellH;
	/**
	 * Cells in the strip; each is 1280 / 4 = 320 pixels wide.
	 */
	byte artefactCellNum = 4;
	byte artefactCellSelected = 0;
	/**
	 * Slot index of the item the player must find now.
	 */
	byte currentSelected = 0;

	/**
	 * True while the picture pans; draw hides the outline meanwhile.
	 */
	boolean m_move = false;
	boolean artefactAnimation = false;
	/**
	 * Set when no unsolved item remains; input is ignored and update counts completeTimeOut up to
	 * 1500 ms.
	 */
	boolean complete = false;
	int completeTimeOut = 0;
	
	public GameISpy()
	{
	}

	/**
	 * Loads a location; it must run before update's play state or draw. Each loadingUpdate call
	 * advances the loading bar, and on an exception the rest is skipped but redraw is still set.
	 */
	void createGameISpy(int location)
	{
		try
		{
			// releaseGameField resets the field's state, so a previous state of 1 is written back
			// afterwards.
			byte prev = SimpleCanvas.instance.field.m_CurrentState;
			SimpleCanvas.instance.field.releaseGameField();
			if (prev == 1)
			{
				SimpleCanvas.instance.field.m_CurrentState = prev;
			}

			SimpleCanvas.loadingUpdate();
			DataInputStream in =  new DataInputStream(ResourceManager.getStream("/levels_ispy.bin"));
			// Skips location * 35 bytes, then reads 12 records of one type byte and two shorts.
			in.skip(location * 35);
			
			TotalMarks = 0;
			
			m_Back = Image.createImage("/artefact_back.png");
			SimpleCanvas.loadingUpdate();
			artefactCellH = (short)m_Back.getHeight();
			
			for(int i = 0; i < 12 ; i++)
			{
				// координаты в файле заданы для ширины 360
				levelData[i * 3 + 0] = (short)in.readByte();				
				// Scales from a 360-wide layout to 1280 pixels, e.g. 90 becomes 90 * 1280 / 360 =
				// 320.
				levelData[i * 3 + 1] = (short)(in.readShort() * 1280 / 360);
				levelData[i * 3 + 2] = (short)(in.readShort() * 1280 / 360);
				if (i == 0)
				{
					artefactImageOffset = levelData[0];
				}
				if (levelData[i * 3 + 0] >= 0)
				{
					levelComplete[i] = false;
				}
				else
				{
					levelComplete[i] = true;
				}
				//load state
				if (continue_game)
				{
					levelComplete[i] = SimpleCanvas.g_ispylevel[i];
					if (levelComplete[i])
					{
						levelCompleteMarks[TotalMarks][0] = (short)(levelData[i * 3 + 1] + (artefactW - m_MarkFrameW) / 2);
						levelCompleteMarks[TotalMarks][1] = (short)(levelData[i * 3 + 2] + artefactCellH + (artefactH - m_MarkFrameH) / 2);
						// A type of -1 makes moveNext skip this slot.
						levelData[i * 3 + 0] = -1;
						TotalMarks++;
					}
				}
			}

			currentSelected = 0;
			// Starts on the first slot not yet solved.
			while(levelComplete[currentSelected])
			{
				currentSelected++;
			}

			in.close();
			SimpleCanvas.loadingUpdate();
			in =  new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));
			for(int i = 0; i < 47 ; i++)
			{
				for(int j = 0; j < 13 ; j++)
				{
					artefactData[i][j] = in.readByte();
				}
			}
			in.close();
			SimpleCanvas.loadingUpdate();

			// Only the first item's record gives the size; every item is drawn at it.
			artefactH = artefactData[0][1];
			artefactW = artefactData[0][0];

			artefactCell = new byte[artefactCellNum];

			artefactCellW = (short)(1280 / artefactCellNum);
			
			SimpleCanvas.loadingUpdate();

			m_ViewportW  = 1280;
			// The viewport is the screen minus the height of the cell strip.
			m_ViewportH = SimpleCanvas.AppHeight - artefactCellH;

			m_BackgroundImage = Image.createImage("/ispy_"+location+".png");
			SimpleCanvas.loadingUpdate();
			m_ArtefactImage = Image.createImage("/artefact_"+location+".png");
			SimpleCanvas.loadingUpdate();
			m_SelectFrame = Image.createImage("/ispy_frame.png");
			SimpleCanvas.loadingUpdate();
			m_SelectFrameW = (byte)(m_SelectFrame.getWidth() >> 1);
			m_SelectFrameH  = (byte)(m_SelectFrame.getHeight() >> 1);
			m_MarkFrame = Image.createImage("/artefact_match.png");
			SimpleCanvas.loadingUpdate();
			m_MarkFrameW = (byte)(m_MarkFrame.getWidth() / 9);
			m_MarkFrameH  = (byte)(m_MarkFrame.getHeight());
			// Saved marks are placed again now that the item and mark sizes are known.
			if (continue_game)
			{
				int m = 0;
				for(int i = 0; i < 12 ; i++)
				{
					if (levelComplete[i])
					{
						levelCompleteMarks[m][0] = (short)(levelData[i * 3 + 1] + (artefactW - m_MarkFrameW) / 2);
						levelCompleteMarks[m][1] = (short)(levelData[i * 3 + 2] + artefactCellH + (artefactH - m_MarkFrameH) / 2);
						m++;
					}
				}
			}
			SimpleCanvas.loadingUpdate();

			// Centers the picture in the viewport; a picture wider than the viewport gets a
			// negative x.
			m_ScreenBackgroundX = (m_ViewportW - m_BackgroundImage.getWidth()) >> 1;
			m_ScreenBackgroundY = (m_ViewportH - m_BackgroundImage.getHeight()) >> 1;
			m_ScreenBackgroundYCalc = m_ScreenBackgroundY << 16;
			m_ScreenBackgroundXCalc = m_ScreenBackgroundX << 16;

			pause = Image.createImage("/pause_button.png");
			// Places the pause button at the bottom right, inside the frame border images.
			PAUSE_Y = (short)(SimpleCanvas.AppHeight - pause.getHeight() - SimpleCanvas.g_frame[5].getHeight());
			PAUSE_X = (short)(1280 - pause.getWidth() - SimpleCanvas.g_frame[4].getWidth());

			artefactCellSelected = 0;
			// fillCells needs currentSelected and artefactCell, and move needs the picture and
			// viewport size, so these calls come last.
			fillCells();
			SimpleCanvas.loadingUpdate();
			SimpleCanvas.loadingUpdate();
			move();
			SimpleCanvas.loadingUpdate();
			// Shifting by 15 is half the tile size in 16.16, e.g. a 320-wide tile gives 160 << 16,
			// the first cell's center.
			m_CursorTargetX = m_Back.getWidth() << 15             ;
			m_CursorTargetY = m_Back.getHeight() << 15;
			m_CursorX = m_CursorTargetX;
			m_CursorY = m_CursorTargetY;
			continue_game = false;
			completeTimeOut = 0;
			hint1 = SimpleCanvas.g_hints[18];
			hint2 = SimpleCanvas.g_hints[19];
		}
		catch (Exception e)
		{
			ErrorReporter.report(e);
		}
		redraw = true;
	}

	/**
	 * Draws picture and marks first, then the outline unless panning, then strip tiles, frame,
	 * items and pause button, so the strip covers any picture above it.
	 */
	void draw(Graphics g)
	{
		if (redraw)
		{
			g.drawImage(m_BackgroundImage, m_ScreenBackgroundX, m_ScreenBackgroundY + artefactCellH, 0);
			for(int i = 0; i < TotalMarks; i++)
			{
				// Every mark uses the same frame MarkFrame, so they animate together.
				g.drawRegion(m_MarkFrame, m_MarkFrameW * MarkFrame, 0, m_MarkFrameW, m_MarkFrameH, 0,m_ScreenBackgroundX + levelCompleteMarks[i][0], m_ScreenBackgroundY + levelCompleteMarks[i][1], 0);
		}
			if (!m_move)
			{
				// Four corner quadrants sit at the item's corners and are pulled inward by
				// m_SelectFrameOffset; a negative offset pushes them outward.
				g.drawRegion(m_SelectFrame, 0, 0, m_SelectFrameW, m_SelectFrameH, 0, (m_ScreenBackgroundX + levelData[currentSelected*3 + 1]) + m_SelectFrameOffset, (m_ScreenBackgroundY + levelData[currentSelected*3 + 2]) + m_SelectFrameOffset + artefactCellH, 0);
				g.drawRegion(m_SelectFrame, m_SelectFrameW, 0, m_SelectFrameW, m_SelectFrameH, 0, (m_ScreenBackgroundX + levelData[currentSelected*3 + 1] + artefactW - m_SelectFrameW) - m_SelectFrameOffset, (m_ScreenBackgroundY + levelData[currentSelected*3 + 2]) + m_SelectFrameOffset + artefactCellH, 0);

				g.drawRegion(m_SelectFrame, 0, m_SelectFrameH, m_SelectFrameW, m_SelectFrameH, 0, (m_ScreenBackgroundX + levelData[currentSelected*3 + 1]) + m_SelectFrameOffset, (m_ScreenBackgroundY + levelData[currentSelected*3 + 2] + artefactH - m_SelectFrameH) - m_SelectFrameOffset + artefactCellH, 0);
				g.drawRegion(m_SelectFrame, m_SelectFrameW, m_SelectFrameH, m_SelectFrameW, m_SelectFrameH, 0, (m_ScreenBackgroundX + levelData[currentSelected*3 + 1] + artefactW - m_SelectFrameW) - m_SelectFrameOffset, (m_ScreenBackgroundY + levelData[currentSelected*3 + 2] + artefactH - m_SelectFrameH) - m_SelectFrameOffset + artefactCellH, 0);
			}
			for(int i = 0; i < artefactCellNum; i++)
			{
				g.drawImage(m_Back, i * artefactCellW, 0, 0);
			}
			SimpleCanvas.drawFrame(g, artefactCellH);
			for(int i = 0; i < artefactCellNum; i++)
			{
				if (artefactCell[i] > -1)
				{
					// Centers the item in its cell, e.g. 320-wide cells and 90-wide items put cell
					// 1's item at 320 + 115 = 435.
					int xpos = i * artefactCellW + ((artefactCellW - artefactW) >> 1);
					int ypos = (artefactCellH - artefactH) >> 1;
					if (artefactAnimation && i == artefactCellSelected)
					{
						xpos = m_ScreenArtefactX;
						ypos = m_ScreenArtefactY;
					}
					for(int k = 0; k < 1; k++)
					{
						// Sheet row is type minus artefactImageOffset, times 90.
						g.drawRegion(m_ArtefactImage, k * artefactPieceW, artefactPieceH * (artefactCell[i] - artefactImageOffset), artefactPieceW, artefactPieceH,0, xpos, ypos, 0);
					}
				}
			}
			g.drawImage(pause, PAUSE_X, PAUSE_Y, 0);
		}
	}

	/**
	 * Puts the target type into a random cell and fills the others with types of unsolved slots 0
	 * to 6, scanned in order, skipping any with the target type; when the scan runs out the rest
	 * get -1. Example: slots 0 and 1 solved, target in cell 2, so cells 0, 1 and 3 take slots 2, 3
	 * and 4 if their types differ from the target.
	 */
	void fillCells()
	{
		byte artType = (byte)levelData[currentSelected * 3];
		int cnt = 0;
		for(int i = 0; i < 12; i++)
		{
			if (!levelComplete[i])
			{
				cnt++;
			}
		}
		//Select correct cell;
		byte init = (byte)SimpleCanvas.rnd(artefactCellNum);
		artefactCell[init] = artType;
		byte offset = 0;
		for(int i = 0; i < artefactCellNum; i++)
		{
			if (i != init)
			{
				while (offset < 7 && (levelComplete[offset] || levelData[offset * 3] == artType))
				{
					offset++;
				}
				if (offset == 7)
				{
					artefactCell[i] = -1;
				}
				else
				{
					artefactCell[i] = (byte)levelData[offset * 3];
					offset++;
				}
			}
		}
	}
	
	/**
	 * Ignored while an item flies or after completion. Left and right wrap the selection, fire
	 * judges it through moveNext, right softkey pauses; every accepted key then aims the cursor at
	 * the selected cell's center.
	 */
	void keyboardEvent(int key, int game_action)
	{
		if (!artefactAnimation && !complete)
		{
			// 2 - влево, 52 - клавиша 4
			if (2 == game_action || 52 == key)
			{
				artefactCellSelected--;
				if (artefactCellSelected < 0)
				{
					artefactCellSelected = (byte)(artefactCellNum - 1);
				}
			}
			// 5 - вправо, 54 - клавиша 6
			if (5 == game_action || 54 == key)
			{
				artefactCellSelected++;
				if (artefactCellSelected >= artefactCellNum)
				{
					artefactCellSelected = 0;
				}
			}
			// 8 - огонь, 53 - клавиша 5
			if (8 == game_action || 53 == key)
			{
				moveNext();
			}
			if (key == SimpleCanvas.SOFTKEY_RIGHT)
			{
				SimpleCanvas.instance.pauseApp();
			}
			initMoveCursor = false;
			MoveCursor = false;
			// Shift binds looser than +, so the whole center is shifted: cell 2 with 320-wide
			// tiles gives (640 + 160) << 16.
			m_CursorTargetX = artefactCellSelected * m_Back.getWidth() + m_Back.getWidth() / 2 << 16;
			MoveCursor = true;
		}
	}
	
	/**
	 * Starts a pan bringing the current item toward the viewport center, clamped per axis to
	 * [viewport minus picture size, 0] so no gap shows; e.g. an item at x 200 gives 640 - 200 =
	 * 440, clamped to 0.
	 */
	void move()
	{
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

		int time = 1000;
		int vx = m_ScreenBackgroundGroundX - m_ScreenBackgroundX;
		// Acceleration is the distance in 16.16 divided by 1000; update adds it times elapsed to
		// the velocity and clamps the position at the target.
		m_BackgroundGravityVy = ((m_ScreenBackgroundGroundY - m_ScreenBackgroundY) << 16) / time;
		m_BackgroundGravityVx = (vx << 16) / time;

		m_BackgroundVy = 0;
		m_BackgroundVx = 0;
	}

	/**
	 * Called for a pick and again when the flying item lands. A correct pick with no flight starts
	 * the flight from the cell to the item and stores its mark position; a landed match marks the
	 * slot solved. After a landing or a wrong pick, play moves to the next unsolved item.
	 */
	void moveNext()
	{
		if (artefactCell[artefactCellSelected] == levelData[currentSelected * 3]  && !artefactAnimation)
		{
			SimpleCanvas.playSound(0x70001);
			m_ScreenArtefactX = artefactCellSelected * artefactCellW + ((artefactCellW - artefactW) >> 1);
			m_ScreenArtefactY = (artefactCellH - artefactH) >> 1;
			m_ScreenArtefactYCalc = m_ScreenArtefactY << 16;
			m_ScreenArtefactXCalc = m_ScreenArtefactX << 16;
			m_ArtefactVy = 0;
			m_ArtefactVx = 0;
			
			int time = 2000;
			m_ScreenArtefactGroundY = m_ScreenBackgroundY + levelData[currentSelected * 3 + 2] + artefactCellH;
			m_ScreenArtefactGroundX = m_ScreenBackgroundX + levelData[currentSelected * 3 + 1];
			
			m_ArtefactGravityVy = ((m_ScreenArtefactGroundY - m_ScreenArtefactY) << 16) / time;
			m_ArtefactGravityVx = ((m_ScreenArtefactGroundX - m_ScreenArtefactX) << 16) / time;

			artefactAnimation = true;
			
		
			// TotalMarks grows only when the flight ends, so draw shows this mark from then on.
			levelCompleteMarks[TotalMarks][0] = (short)(levelData[currentSelected * 3 + 1] + (artefactW - m_MarkFrameW) / 2);
			levelCompleteMarks[TotalMarks][1] = (short)(levelData[currentSelected * 3 + 2] + artefactCellH + (artefactH - m_MarkFrameH) / 2);
	}
		else
		{
			if (artefactCell[artefactCellSelected] == levelData[currentSelected * 3] && artefactAnimation)
			{
				SimpleCanvas.playSound(0x80006);

				
				artefactAnimation = false;

				levelData[currentSelected * 3] = -1;
				levelComplete[currentSelected] = true;
				artefactCell[artefactCellSelected] = -1;
				TotalMarks++;
				
			}
			// Cycles through slots 0 to 6 only; up to 12 more steps look for one still unsolved.
			currentSelected = currentSelected < 6 ? (byte)(currentSelected + 1) : 0;
			int cnt = 0;
			while(levelData[currentSelected * 3] == -1 && cnt < 12)
			{
				currentSelected = currentSelected < 6 ? (byte)(currentSelected + 1) : 0;
				cnt++;
			}
			// Still -1 after 12 steps means no unsolved slot among 0..6, so the location is done.
			if (cnt == 12 && levelData[currentSelected * 3] == -1)
			{
				complete = true;
			}
			else
			{
				fillCells();
				move();	
			}
		}
	}

	/**
	 * Drops images, resets to INIT so the next update reloads, clears progress flags, calls
	 * SimpleCanvas.updateData, then runs gc and sleeps 500 ms.
	 */
	void releaseGameISpy()
	{
		m_MarkFrame = null;
		m_SelectFrame = null;
		m_BackgroundImage = null;
		m_ArtefactImage = null;
		pause = null;
		m_CurrentState = GAME_ISPY_STATE_INIT;
		complete = false;
		SimpleCanvas.updateData(false);
		for(int i = 0; i < 12; i++)
		{
			levelComplete[i] = false;
		}
		try
		{
			c2ma.android.J2MEProxy.gc();
			Thread.sleep(500);
		}
		catch(Exception e)
		{
		}
	}
	
	/**
	 * Reloads a location's slot data and restarts play with the images already loaded; unlike
	 * createGameISpy it ignores saved progress and drops exceptions silently.
	 */
	void restart(int location)
	{
		try
		{
			DataInputStream in =  new DataInputStream(ResourceManager.getStream("/levels_ispy.bin"));
			in.skip(location * 35);
			
			TotalMarks = 0;
			
			for(int i = 0; i < 12 ; i++)
			{
				levelData[i * 3 + 0] = (short)in.readByte();				
				levelData[i * 3 + 1] = (short)(in.readShort() * 1280 / 360);
				levelData[i * 3 + 2] = (short)(in.readShort() * 1280 / 360);
				if (i == 0)
				{
					artefactImageOffset = levelData[0];
				}
				if (levelData[i * 3 + 0] >= 0)
				{
					levelComplete[i] = false;
				}
				else
				{
					levelComplete[i] = true;
				}
			}

			currentSelected = 0;
			while(levelComplete[currentSelected])
			{
				currentSelected++;
			}

			in.close();
			fillCells();
			move();
			m_CursorTargetX = m_Back.getWidth() << 15             ;
			m_CursorTargetY = m_Back.getHeight() << 15;
			m_CursorX = m_CursorTargetX;
			m_CursorY = m_CursorTargetY;
			continue_game = false;
			completeTimeOut = 0;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * A tap in the strip picks the cell under x, 320 pixels per cell. A tap in a bottom-right area
	 * twice the pause button's size pauses, e.g. a 64-wide button reacts for x above 1152.
	 */
	void touchEvent(int x, int y)
	{
		try {
		if (!artefactAnimation)
		{
			if (!complete)
			{
				if (y < artefactCellH)
				{
					artefactCellSelected = (byte)(x / artefactCellW);
					moveNext();
				}
				if (y > SimpleCanvas.AppHeight - (pause.getHeight() << 1) && x > 1280 - (pause.getWidth() << 1))
				{
					SimpleCanvas.instance.pauseApp();
				}
			}
		}
	}
	catch (Exception e) {
		ErrorReporter.report(e);
	}
	}

	/**
	 * Advances the minigame by elapsed milliseconds; returns false while complete, otherwise
	 * whether the picture is still panning.
	 */
	boolean update(long elapsed)
	{
		if (m_CurrentState == GAME_ISPY_STATE_INIT)
		{
			// 13 is the step count of the loading bar fed by loadingUpdate.
			SimpleCanvas.initLoading((byte) 13);
			
			createGameISpy(SimpleCanvas.ispy_location);
			SimpleCanvas.loadingUpdate();
			m_CurrentState = GAME_ISPY_STATE_GAME;
		}
		if (m_CurrentState == GAME_ISPY_STATE_GAME)
		{
			if (MoveCursor)
			{
				if (!initMoveCursor)
				{
					// Distance over 100 gives a per-millisecond step reaching the target in about
					// 100 ms; later ticks clamp at the target and stop.
					m_CursorYV = (m_CursorTargetY - m_CursorY) / 100;
					m_CursorXV = (m_CursorTargetX - m_CursorX) / 100;
					initMoveCursor = true;
				}
				else
				{
					m_CursorY += m_CursorYV * elapsed;
					m_CursorX += m_CursorXV * elapsed;

					if (m_CursorXV < 0)
					{
						m_CursorX = (m_CursorX < m_CursorTargetX) ? m_CursorTargetX : m_CursorX;
					}
					else if (m_CursorXV > 0)
					{
						m_CursorX = (m_CursorX > m_CursorTargetX) ? m_CursorTargetX : m_CursorX;
					}
					if (m_CursorYV < 0)
					{
						m_CursorY = (m_CursorY < m_CursorTargetY) ? m_CursorTargetY : m_CursorY;
					}
					else if (m_CursorYV > 0)
					{
						m_CursorY = (m_CursorY > m_CursorTargetY) ? m_CursorTargetY : m_CursorY;
					}
					if (m_CursorTargetX == m_CursorX && m_CursorTargetY == m_CursorY)
					{
						initMoveCursor = false;
						MoveCursor = false;
					}
				}
			}
			// Marks wait over 1000 ms, step through frames 0..8 about every 100 ms, then wait
			// again.
			if (MarkFrameTimeDelay > 1000)
			{
				if (MarkFrameTime > 100)
				{
					MarkFrameTime = 0;
					if (MarkFrame + 1 > 8)
					{
						MarkFrameTime = 0;
						MarkFrameTimeDelay = 0;
						MarkFrame = 0;
						
					}
					else
					{
						MarkFrame++;
					}
				}
				else
				{
					MarkFrameTime += (int)elapsed;
				}
				
			}
			else
			{
				MarkFrameTimeDelay += (int)elapsed;
			}
			if (m_SelectFrameTime > 100)
			{
				m_SelectFrameTime -= 100;
				// Direction flips once the offset passes -2 or 2, so it runs between -3 and 3.
				if (m_SelectFrameMul < 0 && m_SelectFrameOffset < -2)
				{
					m_SelectFrameMul = 1;
				}
				else if (m_SelectFrameMul > 0 && m_SelectFrameOffset > 2)
				{
					m_SelectFrameMul = -1;
				}
				m_SelectFrameOffset += m_SelectFrameMul;
			}
			m_SelectFrameTime += elapsed;
			if (artefactAnimation)
			{
				// Position uses the step from the previous tick, so the first tick after moveNext
				// adds nothing.
				m_ScreenArtefactYCalc += m_ArtefactVy;
				m_ScreenArtefactXCalc += m_ArtefactVx;
				m_ArtefactVy = (int)elapsed * m_ArtefactGravityVy;
				m_ArtefactVx = (int)elapsed * m_ArtefactGravityVx;
				m_ScreenArtefactX = m_ScreenArtefactXCalc >> 16;
				m_ScreenArtefactY = m_ScreenArtefactYCalc >> 16;
				
				if (m_ArtefactGravityVx < 0)
				{
					m_ScreenArtefactX = (m_ScreenArtefactX < m_ScreenArtefactGroundX) ? m_ScreenArtefactGroundX : m_ScreenArtefactX;
				}
				else if (m_ArtefactGravityVx > 0)
				{
					m_ScreenArtefactX = (m_ScreenArtefactX > m_ScreenArtefactGroundX) ? m_ScreenArtefactGroundX : m_ScreenArtefactX;
				}
				if (m_ArtefactGravityVy < 0)
				{
					m_ScreenArtefactY = (m_ScreenArtefactY < m_ScreenArtefactGroundY) ? m_ScreenArtefactGroundY : m_ScreenArtefactY;
				}
				else if (m_ArtefactGravityVy > 0)
				{
					m_ScreenArtefactY = (m_ScreenArtefactY > m_ScreenArtefactGroundY) ? m_ScreenArtefactGroundY : m_ScreenArtefactY;
				}
				// Landing exactly on target triggers the second moveNext, which marks the slot
				// solved.
				if (m_ScreenArtefactY == m_ScreenArtefactGroundY && m_ScreenArtefactX == m_ScreenArtefactGroundX)
					moveNext();
			}
			if (complete)
			{
				// After 1500 ms it shows the splash, advances the location counters, releases
				// resources and sets SimpleCanvas state 1.
				if (completeTimeOut > 1500)
				{
					redraw = false;
					SimpleCanvas.initSplash((byte)3, (byte)-1, SimpleCanvas.ispy_location);

					SimpleCanvas.g_location++;
					SimpleCanvas.ispy_location++;
					releaseGameISpy();
					SimpleCanvas.g_ispy = 0;
					SimpleCanvas.newLocation = true;
					SimpleCanvas.currentState = 1;
				}
				else
				{
					completeTimeOut += (int)elapsed;
				}
				return false;
			}
			if (m_move)
			{
				// Pans until both axes reach the target, then clears m_move.
				if ((!complete && m_ScreenBackgroundY != m_ScreenBackgroundGroundY) || m_ScreenBackgroundX != m_ScreenBackgroundGroundX)
				{
					m_ScreenBackgroundYCalc += m_BackgroundVy;
					m_ScreenBackgroundXCalc += m_BackgroundVx;
					m_BackgroundVy += m_BackgroundGravityVy * elapsed;
					m_BackgroundVx += m_BackgroundGravityVx * elapsed;
					m_ScreenBackgroundY = m_ScreenBackgroundYCalc >> 16;
					m_ScreenBackgroundX = m_ScreenBackgroundXCalc >> 16;
					if (m_BackgroundVx < 0)
					{
						m_ScreenBackgroundX = (m_ScreenBackgroundX < m_ScreenBackgroundGroundX) ? m_ScreenBackgroundGroundX : m_ScreenBackgroundX;
					}
					else if (m_BackgroundVx > 0)
					{
						m_ScreenBackgroundX = (m_ScreenBackgroundX > m_ScreenBackgroundGroundX) ? m_ScreenBackgroundGroundX : m_ScreenBackgroundX;
					}
					if (m_BackgroundVy < 0)
					{
						m_ScreenBackgroundY = (m_ScreenBackgroundY < m_ScreenBackgroundGroundY) ? m_ScreenBackgroundGroundY : m_ScreenBackgroundY;
					}
					else if (m_BackgroundVy > 0)
					{
						m_ScreenBackgroundY = (m_ScreenBackgroundY > m_ScreenBackgroundGroundY) ? m_ScreenBackgroundGroundY : m_ScreenBackgroundY;
					}
				}
				else
				{
					m_move = false;
				}
			}
			// Each hint shows once; the second waits until the first is gone.
			if (!SimpleCanvas.showHint && !hint1)
			{
				SimpleCanvas.initHint((short)1024, (short)(SimpleCanvas.AppHeight / 3), (short)(125), HINT_TIMEOUT, (byte)0);
				hint1 = true;
				SimpleCanvas.g_hints[18] = hint1;
			}
			if (!SimpleCanvas.showHint && !hint2)
			{
				SimpleCanvas.initHint((short)1024, (short)(SimpleCanvas.AppHeight / 3), (short)(126), HINT_TIMEOUT, (byte)0);
				hint2 = true;
				SimpleCanvas.g_hints[19] = hint2;
			}

			// Starts the music only when the last played id differs.
			if (SimpleCanvas.lastm_id != 0x20000)
			{
				SimpleCanvas.playMusic(0x20000);
			}
		}
		return m_move;
	}
}
