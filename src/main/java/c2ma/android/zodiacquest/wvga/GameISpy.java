/*
 * Runs a location's matching screen. A scrollable background holds twelve artefact slots, and a
 * strip of four cells at the top offers candidate artefacts. The player picks the cell that
 * matches the highlighted slot, and a correct pick flies into place and leaves an animated mark.
 * update drives the flow: the first call loads the level, and later calls animate the cursor,
 * marks, selection corners, artefact flight and background scroll. keyboardEvent and touchEvent
 * feed moveNext, which calls fillCells and move to set up each new target. Motion uses 16.16
 * fixed-point positions, and draw paints only while redraw is set.
 */
package c2ma.android.zodiacquest.wvga;

import errorreport.ErrorReporter;

import java.io.DataInputStream;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameISpy {

	/**
	 * Whether each of the two tutorial hints has been shown. They are read from
	 * SimpleCanvas.g_hints[18] and [19] at load and written back when shown.
	 */
	boolean hint1 = false;
	boolean hint2 = false;
	final short HINT_TIMEOUT = 10000;

	final byte GAME_ISPY_STATE_INIT = 0;
	final byte GAME_ISPY_STATE_GAME = 1;
	final byte GAME_ISPY_STATE_GAME_COMPLETE = 2;

	/**
	 * When true at load, slot completion comes from SimpleCanvas.g_ispylevel instead of the level
	 * file. Both createGameISpy and restart clear it.
	 */
	static boolean continue_game = false;

	Image m_Back;

	int m_CursorX;
	int m_CursorY;
	int m_CursorTargetX;
	int m_CursorTargetY;
	int m_CursorXV;
	int m_CursorYV;

	int m_ScreenBackgroundX;
	int m_ScreenBackgroundY;
	int	m_ScreenBackgroundGroundX;
	int	m_ScreenBackgroundGroundY;
	/**
	 * The Calc fields hold positions in 16.16 fixed point (value << 16) so fractional
	 * per-millisecond motion can accumulate. The plain fields are their integer parts, which draw
	 * uses.
	 */
	int	m_ScreenBackgroundXCalc;
	int	m_ScreenBackgroundYCalc;
	int	m_BackgroundVx;
	int	m_BackgroundVy;
	/**
	 * Per-millisecond acceleration in 16.16 units, set by move(). update adds it times elapsed to
	 * the velocity on each frame.
	 */
	int	m_BackgroundGravityVx;
	int	m_BackgroundGravityVy;
	
	int	m_ScreenArtefactX;
	int	m_ScreenArtefactY;
	int	m_ScreenArtefactXCalc;
	int	m_ScreenArtefactYCalc;
	int	m_ScreenArtefactGroundX;
	int	m_ScreenArtefactGroundY;
	int	m_ArtefactVx;
	int	m_ArtefactVy;
	int	m_ArtefactGravityVx;
	int	m_ArtefactGravityVy;	
	
	Image m_BackgroundImage;

	Image m_ArtefactImage;

	/**
	 * Type of the first slot read from the level file, used as the base row when picking an
	 * artefact from the sprite sheet.
	 */
	short  artefactImageOffset;
	
	byte artefactW;
	byte artefactH;
	
	/**
	 * Artefact type shown in each top-strip cell, or -1 for an empty cell.
	 */
	byte artefactCell[];
	short artefactCellW;
	short artefactCellH;
	
	/**
	 * Mark sheet with nine frames side by side; m_MarkFrameW is the width of one frame.
	 */
	Image m_MarkFrame;
	byte m_MarkFrameW;
	byte m_MarkFrameH;
	
	/**
	 * Selection frame image whose four quadrants are the four corners; W and H hold half its size.
	 */
	Image m_SelectFrame;
	byte m_SelectFrameW;
	byte m_SelectFrameH;
	
	Image pause;
	
	byte m_CurrentState = GAME_ISPY_STATE_INIT;
	
	boolean redraw = false;
	
	boolean MoveCursor = false;
	
	boolean initMoveCursor = false;
	
	short PAUSE_X = 280;
	short PAUSE_Y = 580;
	
	/**
	 * Pulse inset of the selection corners, stepped by m_SelectFrameMul every 100 ms.
	 */
	byte m_SelectFrameOffset = 0;
	byte m_SelectFrameMul = -1;
	short m_SelectFrameTime = 0;
	
	/**
	 * Twelve slots of three entries each: artefact type, then x and y on the background image in
	 * screen pixels. A type of -1 marks a found slot.
	 */
	short levelData[] = new short[36];
	boolean levelComplete[] = new boolean[12];
	/**
	 * Top-left of each found slot's mark relative to the background, filled in order of discovery;
	 * TotalMarks counts the valid rows.
	 */
	short levelCompleteMarks[][] = new short[12][2];
	
	short TotalMarks = 0;
	
	byte MarkFrame = 0;
	short MarkFrameTime = 0;
	short MarkFrameTimeDelay = 0;
	
	/**
	 * Raw bytes from levels_ispy_artefact.bin. Only row 0 is read, and it gives the artefact width
	 * and height.
	 */
	byte artefactData[][] = new byte[47][13];
	
	byte artefactPieceW = 60;
	byte artefactPieceH = 60;
	
	byte artefactCellNum = 4;
	byte artefactCellSelected = 0;
	
	/**
	 * Index of the slot the player must currently match.
	 */
	byte currentSelected = 0; 
	
	int m_ViewportW = 0;
	int m_ViewportH = 0;
	
	boolean m_move = false;
	
	boolean artefactAnimation = false;
	
	/**
	 * Set when every slot is found. update then waits until completeTimeOut passes 1500 ms before
	 * leaving the game.
	 */
	boolean complete = false;
	int completeTimeOut = 0;
	
	public GameISpy()
	{
		
	}
	
	/**
	 * Loads the level for a location. It releases the main field, keeping its state when that was
	 * 1, then reads slot data, images and sizes, places the background and pause button, fills the
	 * cells and starts the first scroll. An exception is reported and stops loading, but redraw is
	 * still set.
	 */
	void createGameISpy(int location)
	{
		
		try{

		byte m_State = SimpleCanvas.instance.field.m_CurrentState;
		SimpleCanvas.instance.field.releaseGameField();
		if (m_State == 1)
			SimpleCanvas.instance.field.m_CurrentState = m_State;
		
		SimpleCanvas.loadingUpdate();
			
		DataInputStream din = new DataInputStream(ResourceManager.getStream("/levels_ispy.bin"));
		// Skips location*35 bytes; each of the 12 slot records read below is one byte type
		// followed by two shorts.
		din.skip(location*35);
			
		this.TotalMarks = 0;
			
		this.m_Back = Image.createImage("/artefact_back.png");
		SimpleCanvas.loadingUpdate();
			
		this.artefactCellH = (short)this.m_Back.getHeight();
			
		int i = 0;
			
		for(i = 0; i < 12; i++)
		{
			this.levelData[i * 3] = din.readByte();
			// Coordinates are scaled by 480/360; for example, 90 becomes 120.
			this.levelData[i * 3 + 1] = (short)(din.readShort()*480/360); // x
			this.levelData[i * 3 + 2] = (short)(din.readShort()*480/360); // y	
			
			if (i == 0)
				this.artefactImageOffset = this.levelData[0];
				
			// A negative type in the file marks a slot as already done.
			if (this.levelData[i * 3] >= 0)
				this.levelComplete[i] = false;
			else
				this.levelComplete[i] = true;
			
			// On continue, stored completion overrides the file: found slots get type -1 and are
			// counted in TotalMarks.
			if (this.continue_game == true)
			{
				this.levelComplete[i] = SimpleCanvas.g_ispylevel[i];
					
				if (this.levelComplete[i] == true)
				{
					this.levelCompleteMarks[this.TotalMarks][0] = (short)(this.levelData[i * 3 + 1] + (this.artefactW - this.m_MarkFrameW)/2);
					this.levelCompleteMarks[this.TotalMarks][1] = (short)(this.levelData[i * 3 + 2] + this.artefactCellH + (this.artefactH - this.m_MarkFrameH)/2);
					this.levelData[i * 3] = -1;
					this.TotalMarks++;
				}
			}
				
		}

		// Picks the first unfound slot. The scan has no bound, so at least one slot must be
		// unfound.
		this.currentSelected = 0;
		while (this.levelComplete[this.currentSelected])
		{
			this.currentSelected++;
		}
		
		din.close();
			
		SimpleCanvas.loadingUpdate();

		DataInputStream din1 = new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));
			
		for(int a1 = 0; a1 < 47; a1++)
		{
			for(int a2 = 0; a2 < 13; a2++)
			{
				this.artefactData[a1][a2] = din1.readByte();
			}				
		}

		din1.close();
		SimpleCanvas.loadingUpdate();

		this.artefactH = this.artefactData[0][1];
		this.artefactW = this.artefactData[0][0];
			
		this.artefactCell = new byte[this.artefactCellNum];
		// Four cells across 480 pixels gives 120-pixel cells.
		this.artefactCellW = (byte)(480 / this.artefactCellNum);
			
		SimpleCanvas.loadingUpdate();

		this.m_ViewportW = 480;
		// The viewport height leaves out the artefact strip, whose height is the cell back's
		// height.
		this.m_ViewportH = SimpleCanvas.AppHeight - this.artefactCellH;
			
		this.m_BackgroundImage = Image.createImage("/ispy_"+location+".png");
		SimpleCanvas.loadingUpdate();

		this.m_ArtefactImage = Image.createImage("/artefact_"+location+".png");
		SimpleCanvas.loadingUpdate();

		this.m_SelectFrame = Image.createImage("/ispy_frame.png");
			
		SimpleCanvas.loadingUpdate();
			
		this.m_SelectFrameW = (byte)(this.m_SelectFrame.getWidth() >> 1);
		this.m_SelectFrameH = (byte)(this.m_SelectFrame.getHeight() >> 1);
			
		this.m_MarkFrame = Image.createImage("/artefact_match.png");
		SimpleCanvas.loadingUpdate();

		this.m_MarkFrameW = (byte)(this.m_MarkFrame.getWidth() / 9);
		this.m_MarkFrameH = (byte)this.m_MarkFrame.getHeight();
		
		// Mark positions are recomputed here because the first pass ran before artefactW and
		// m_MarkFrameW were set from this level's files.
		if (this.continue_game == true)
		{
			short mk = 0;
			for(i = 0; i < 12; i++)
			{
				if (this.levelComplete[i] == true)
				{
					this.levelCompleteMarks[mk][0] = (short)(this.levelData[i * 3 + 1] + (this.artefactW - this.m_MarkFrameW)/2);
					this.levelCompleteMarks[mk][1] = (short)(this.levelData[i * 3 + 2] + this.artefactCellH + (this.artefactH - this.m_MarkFrameH)/2);
					mk++;
				}
			}
		}
			
		SimpleCanvas.loadingUpdate();
			
		// Centres the background in the viewport as a starting point, then seeds the 16.16
		// positions from it.
		this.m_ScreenBackgroundX = ((this.m_ViewportW - this.m_BackgroundImage.getWidth()) >> 1);
		this.m_ScreenBackgroundY = ((this.m_ViewportH - this.m_BackgroundImage.getHeight()) >> 1);
		this.m_ScreenBackgroundYCalc = (this.m_ScreenBackgroundY << 16);
		this.m_ScreenBackgroundXCalc = (this.m_ScreenBackgroundX << 16);

		this.pause = Image.createImage("/pause_button.png");
			
		// Puts the pause button in the bottom-right corner, inset by the height of g_frame[5] and
		// the width of g_frame[4].
		this.PAUSE_Y = (short)(SimpleCanvas.AppHeight - this.pause.getHeight() - SimpleCanvas.g_frame[5].getHeight());
		this.PAUSE_X = (short)(480 - this.pause.getWidth() - SimpleCanvas.g_frame[4].getWidth());

		this.artefactCellSelected = 0;
		this.fillCells();
			
		SimpleCanvas.loadingUpdate();
			
		SimpleCanvas.loadingUpdate();
		
		move();
		
		SimpleCanvas.loadingUpdate();
			
		// Shifting by 15 gives half the size in 16.16. For example, a width of 120 gives 60<<16,
		// so the cursor starts at the centre of the first cell back.
		this.m_CursorTargetX = (this.m_Back.getWidth() << 15);
		this.m_CursorTargetY = (this.m_Back.getHeight() << 15);
			
		this.m_CursorX = this.m_CursorTargetX;
		this.m_CursorY = this.m_CursorTargetY;

		this.continue_game = false;
		this.completeTimeOut = 0;
		
		hint1 = SimpleCanvas.g_hints[18];
		hint2 = SimpleCanvas.g_hints[19];
				
		} catch (Exception e) {
			ErrorReporter.report(e);
		} 
		
		redraw = true;
	}
		
	/**
	 * Paints in this order: background, found marks, selection corners, cell backs, frame,
	 * artefacts, pause button. Later images cover earlier ones, so the order matters.
	 */
	void draw( Graphics g ) 
	{
		if (redraw)
		{
			// The background is shifted down by artefactCellH because the strip occupies the top
			// of the screen.
			g.drawImage(
					this.m_BackgroundImage, 
					this.m_ScreenBackgroundX, this.m_ScreenBackgroundY + this.artefactCellH, 0
			);
				
			for(int i = 0; i < this.TotalMarks; i++)
			{
				g.drawRegion(
						this.m_MarkFrame, 
						(this.MarkFrame * this.m_MarkFrameW), 0, this.m_MarkFrameW, this.m_MarkFrameH, 
						Sprite.TRANS_NONE, this.m_ScreenBackgroundX + this.levelCompleteMarks[i][0], 
						this.m_ScreenBackgroundY + this.levelCompleteMarks[i][1], 0
				);
			}
				
			// Selection corners are hidden while the background scrolls, and each corner is moved
			// in or out by m_SelectFrameOffset.
			if (m_move == false)
			{
				g.drawRegion(
						this.m_SelectFrame, 
						0, 0, this.m_SelectFrameW, this.m_SelectFrameH, 
						Sprite.TRANS_NONE, this.m_ScreenBackgroundX + this.levelData[this.currentSelected * 3 + 1] + this.m_SelectFrameOffset, 
						this.m_ScreenBackgroundY + this.levelData[this.currentSelected * 3 + 2] + this.m_SelectFrameOffset + this.artefactCellH, 0
				);
					
				g.drawRegion(
						this.m_SelectFrame, 
						this.m_SelectFrameW, 0, this.m_SelectFrameW, this.m_SelectFrameH, 
						Sprite.TRANS_NONE, this.m_ScreenBackgroundX + this.levelData[this.currentSelected * 3 + 1] + this.artefactW - this.m_SelectFrameW - this.m_SelectFrameOffset, 
						this.m_ScreenBackgroundY + this.levelData[this.currentSelected * 3 + 2] + this.m_SelectFrameOffset + this.artefactCellH, 0
				);
					
				g.drawRegion(
						this.m_SelectFrame, 
						0, this.m_SelectFrameH, this.m_SelectFrameW, this.m_SelectFrameH, 
						Sprite.TRANS_NONE, this.m_ScreenBackgroundX + this.levelData[this.currentSelected * 3 + 1] + this.m_SelectFrameOffset, 
						this.m_ScreenBackgroundY + this.levelData[this.currentSelected * 3 + 2] + this.artefactH - this.m_SelectFrameH - this.m_SelectFrameOffset + this.artefactCellH, 0
				);
					
				g.drawRegion(
						this.m_SelectFrame, 
						this.m_SelectFrameW, this.m_SelectFrameH, this.m_SelectFrameW, this.m_SelectFrameH, 
						Sprite.TRANS_NONE, this.m_ScreenBackgroundX + this.levelData[this.currentSelected * 3 + 1] + this.artefactW - this.m_SelectFrameW - this.m_SelectFrameOffset, 
						this.m_ScreenBackgroundY + this.levelData[this.currentSelected * 3 + 2] + this.artefactH - this.m_SelectFrameH - this.m_SelectFrameOffset + this.artefactCellH, 0
				);	
			}
				
			for(int i = 0; i < this.artefactCellNum; i++)
			{
				g.drawImage(m_Back, this.artefactCellW * i, 0, 0);
			}
			SimpleCanvas.drawFrame(g, this.artefactCellH);
				
			for(int i = 0; i < this.artefactCellNum; i++)
			{
				// Cells set to -1 stay empty.
				if (this.artefactCell[i] > -1)
				{
					int x = this.artefactCellW * i + ((this.artefactCellW - this.artefactW) >> 1);
					int y = (this.artefactCellH - this.artefactH) >> 1;
						
					// The artefact in flight is drawn at its animated position instead of in its
					// cell.
					if (this.artefactAnimation == true && i == this.artefactCellSelected)
					{
						x = this.m_ScreenArtefactX;
						y = this.m_ScreenArtefactY;
					}
						
					for(int p = 0; p < 1; p++)
					{
						// The sheet row is the artefact type minus artefactImageOffset. For
						// example, type 7 with offset 5 takes row 2, which starts 120 pixels down
						// with 60-pixel pieces.
						g.drawRegion(
								this.m_ArtefactImage, 
								(p * this.artefactPieceW),
								(this.artefactCell[i] - this.artefactImageOffset)*this.artefactPieceH, this.artefactPieceW, this.artefactPieceH, 
								Sprite.TRANS_NONE, 
								x,
								y, 0
						);
					}
				}
			}
				
			g.drawImage(this.pause, this.PAUSE_X, this.PAUSE_Y, 0);
			
		}
		
	}
		
	/**
	 * Puts the target's type into a cell chosen by SimpleCanvas.rnd. The other cells are filled
	 * left to right with the types of unfound slots among the first seven, skipping the target's
	 * type. When those run out, the remaining cells get -1.
	 */
	void fillCells()
	{
		byte artefact = (byte)this.levelData[this.currentSelected * 3];

		byte availableItems = 12;
		
		for(int i = 0; i < 12; i++)
		{
			if (this.levelComplete[i] != false)
				availableItems--;
		}
			
		byte myCell = (byte)SimpleCanvas.rnd(this.artefactCellNum);
			
		this.artefactCell[myCell] = artefact;
			
		byte i = 0;
			
		for(int ii = 0; ii < artefactCellNum; ii++)
		{				
			if (ii != myCell)
			{
				// Example: target type 4 placed in cell 1, slots 0 and 2 found, slot 1 of type 4.
				// Cell 0 gets slot 3's type, cell 2 gets slot 4's and cell 3 gets slot 5's.
				while (i < 7 && (this.levelComplete[i] || this.levelData[i * 3] == artefact))
					i++;
					
				if (i == 7)
					this.artefactCell[ii] = -1;
				else
				{
					this.artefactCell[ii] = (byte)this.levelData[i * 3];
					i++;
				}
			}
		}
	}
		
	/**
	 * Ignored while an artefact flies or once the game is complete. Left and right wrap around the
	 * four cells, so LEFT from cell 0 selects cell 3. Fire calls moveNext, and the right soft key
	 * pauses.
	 */
	void keyboardEvent(int keyCode, int gameAction)
	{
		if (artefactAnimation || complete) return;
		
		if (Canvas.LEFT == gameAction || Canvas.KEY_NUM4==keyCode)
		{
			this.artefactCellSelected = (byte)(this.artefactCellSelected - 1 < 0 ? this.artefactCellNum - 1 : this.artefactCellSelected - 1);
		}
			
		if (Canvas.RIGHT == gameAction || Canvas.KEY_NUM6==keyCode)
		{
			this.artefactCellSelected = (byte)(this.artefactCellSelected + 1 < this.artefactCellNum ? this.artefactCellSelected + 1 : 0);
		}
			
		if (Canvas.FIRE == gameAction || Canvas.KEY_NUM5==keyCode)
			moveNext();
		
		if (keyCode == SimpleCanvas.SOFTKEY_RIGHT)	
			SimpleCanvas.instance.pauseApp();
				
		// Every key press restarts the cursor glide towards the centre of the selected cell; for
		// example, cell 2 with 120-pixel backs aims at 300<<16. update computes the velocity on
		// its next frame.
		this.initMoveCursor = false;
		this.MoveCursor = false;
		this.m_CursorTargetX = (((this.artefactCellSelected * this.m_Back.getWidth()) + (this.m_Back.getWidth()/2)) << 16);
		this.MoveCursor = true;
	}

	/**
	 * Starts a scroll that brings the current slot to the viewport centre. The target offset is
	 * clamped so a larger image never shows its edge. For example, a 480 viewport and slot x 100
	 * give 140, which is clamped to 0.
	 */
	void move()
	{
		
		this.m_ScreenBackgroundYCalc = (this.m_ScreenBackgroundY << 16);
		this.m_ScreenBackgroundXCalc = (this.m_ScreenBackgroundX << 16);
		
		this.m_move = true;
		
		this.m_ScreenBackgroundGroundX = this.m_ViewportW / 2 - this.levelData[this.currentSelected * 3 + 1];
		this.m_ScreenBackgroundGroundY = this.m_ViewportH / 2 - this.levelData[this.currentSelected * 3 + 2];
		
		if (this.m_ScreenBackgroundGroundX > 0)
			this.m_ScreenBackgroundGroundX = 0;
		
		if (this.m_ScreenBackgroundGroundX + this.m_BackgroundImage.getWidth() < this.m_ViewportW)
			this.m_ScreenBackgroundGroundX = this.m_ViewportW - this.m_BackgroundImage.getWidth();
		
		if (this.m_ScreenBackgroundGroundY > 0)
			this.m_ScreenBackgroundGroundY = 0;
				
		if (this.m_ScreenBackgroundGroundY + this.m_BackgroundImage.getHeight() < this.m_ViewportH)
			this.m_ScreenBackgroundGroundY = this.m_ViewportH - this.m_BackgroundImage.getHeight();
		
		int sxv = (int)(this.m_ScreenBackgroundGroundX - this.m_ScreenBackgroundX);
		int syv = (int)(this.m_ScreenBackgroundGroundY - this.m_ScreenBackgroundY);
		
		// Acceleration is the distance in 16.16 divided by 1000. With velocity reset to 0, update
		// accelerates from rest and clamps on reaching the target.
		this.m_BackgroundGravityVy = (int)(((syv << 16) / (1000)));
		this.m_BackgroundGravityVx = ((sxv << 16) / (1000));
		
		this.m_BackgroundVy = 0;
		this.m_BackgroundVx = 0;
	}
		
	/**
	 * If the selected cell holds the target's type and nothing is flying, starts the artefact's
	 * flight to the slot and stores the mark at row TotalMarks. If it matches during a flight,
	 * which update triggers on arrival, the slot is recorded as found. Any call that does not
	 * start a flight then advances the target, so a wrong pick also moves on.
	 */
	void moveNext()
	{
		if (this.artefactCell[this.artefactCellSelected] == this.levelData[this.currentSelected * 3] && this.artefactAnimation == false)
		{	
			SimpleCanvas.playSound(458753);
			
			this.m_ScreenArtefactX = this.artefactCellW * this.artefactCellSelected + ((this.artefactCellW - this.artefactW) >> 1);
			this.m_ScreenArtefactY =(this.artefactCellH - this.artefactH) >> 1;
			
			this.m_ScreenArtefactYCalc = (this.m_ScreenArtefactY << 16);
			this.m_ScreenArtefactXCalc = (this.m_ScreenArtefactX << 16);
			
			this.m_ArtefactVy = 0;
			this.m_ArtefactVx = 0;
			
			// The flight target is the slot's screen position: the background offset plus the slot
			// position, shifted down by the strip height.
			this.m_ScreenArtefactGroundY = this.m_ScreenBackgroundY + this.levelData[this.currentSelected * 3 + 2] + ((this.artefactCellH));
			this.m_ScreenArtefactGroundX = this.m_ScreenBackgroundX + this.levelData[this.currentSelected * 3 + 1];

			// Dividing by 2000 makes the flight last about two seconds at the constant
			// per-millisecond speed that update derives from it.
			this.m_ArtefactGravityVy = (((this.m_ScreenArtefactGroundY - this.m_ScreenArtefactY) << 16) / (2000));
			this.m_ArtefactGravityVx = (((this.m_ScreenArtefactGroundX - this.m_ScreenArtefactX) << 16) / (2000));
			
			this.artefactAnimation = true;
			
			this.levelCompleteMarks[this.TotalMarks][0] = (short)(this.levelData[this.currentSelected * 3 + 1] + (this.artefactW - this.m_MarkFrameW)/2);
			this.levelCompleteMarks[this.TotalMarks][1] = (short)(this.levelData[this.currentSelected * 3 + 2] + this.artefactCellH + (this.artefactH - this.m_MarkFrameH)/2);
		}
		else
		{
			if (this.artefactCell[this.artefactCellSelected] == this.levelData[this.currentSelected * 3] && this.artefactAnimation)
			{
				SimpleCanvas.playSound(524294);	
				
				this.artefactAnimation = false;
					
				this.levelData[this.currentSelected * 3] = -1;
					
				this.levelComplete[this.currentSelected] = true;
					
				this.artefactCell[this.artefactCellSelected] = -1;
				this.TotalMarks++;
			}

			// Steps only through slots 0 to 6, wrapping from 6 to 0, and skips found slots of type
			// -1. If no unfound slot turns up after 12 extra steps, the game is complete.
			this.currentSelected = (byte)(this.currentSelected < 6 ? this.currentSelected + 1 : 0);
				
			byte a = 0;
			while (a < 12 && this.levelData[this.currentSelected * 3] == -1)
			{
				this.currentSelected = (byte)(this.currentSelected < 6 ? this.currentSelected + 1 : 0);
				a++;
			}
				
			if (a == 12 && this.levelData[this.currentSelected * 3] == -1)
				this.complete = true;
			else
			{
				fillCells();
				move();
			}
		}
			
	}
	
	/**
	 * Drops the images and returns to INIT so the next update reloads. Then clears completion,
	 * calls SimpleCanvas.updateData(false), requests garbage collection and sleeps 500 ms,
	 * ignoring any exception.
	 */
	void releaseGameISpy()
	{	
		this.m_MarkFrame = null;
		this.m_SelectFrame = null;
		this.m_BackgroundImage = null;
		this.m_ArtefactImage = null;
		this.pause = null;
		
		m_CurrentState = GAME_ISPY_STATE_INIT;
		
		this.complete = false;

		SimpleCanvas.updateData(false);
		
		for(int i = 0; i < 12; i++)
			levelComplete[i] = false;
		
		try{
			
			c2ma.android.J2MEProxy.gc();
		
		Thread.sleep(500);
		
		} catch(Exception ex){} 
	}
	
	/**
	 * Reloads slot data for the location without reloading images. Resets the mark count and
	 * cursor, refills the cells and restarts the scroll; exceptions are swallowed.
	 */
	void restart(int location)
	{	
		try{
			
			DataInputStream din = new DataInputStream(ResourceManager.getStream("/levels_ispy.bin"));
			din.skip(location*35);
			
			this.TotalMarks = 0;
			
			for(int i = 0; i < 12; i++)
			{
				this.levelData[i * 3] = din.readByte();
				this.levelData[i * 3 + 1] = (short)(din.readShort()*480/360); // x
				this.levelData[i * 3 + 2] = (short)(din.readShort()*480/360); // y		
					
				if (i == 0)
					this.artefactImageOffset = this.levelData[0];
					
				if (this.levelData[i * 3] >= 0)
					this.levelComplete[i] = false;
				else
					this.levelComplete[i] = true;
			}

			this.currentSelected = 0;
			while (this.levelComplete[this.currentSelected])
			{
				this.currentSelected++;
			}
			
			din.close();
			
			this.fillCells();
			
			this.move();
			
			this.m_CursorTargetX = (this.m_Back.getWidth() << 15);
			this.m_CursorTargetY = (this.m_Back.getHeight() << 15);
			this.m_CursorX = this.m_CursorTargetX;
			this.m_CursorY = this.m_CursorTargetY;

			this.continue_game = false;
			this.completeTimeOut = 0;

			} catch(Exception ex) {} 
	}
	
	/**
	 * Ignored during a flight or after completion. A tap in the top strip selects cell x/120
	 * (x=250 picks cell 2) and calls moveNext. A tap in a bottom-right area twice the pause
	 * button's size pauses.
	 */
	void touchEvent(int x,int y)
	{
		try{
		if (this.artefactAnimation || complete)
			return;
		
		if (y < this.artefactCellH)
		{
			this.artefactCellSelected = (byte)(x / this.artefactCellW);
			
			this.moveNext();
		}
		
		if (y > SimpleCanvas.AppHeight - (pause.getHeight()<<1)) if (x > 480 - (pause.getWidth()<<1)) 
			SimpleCanvas.instance.pauseApp();
		
		} catch(Exception ex){
			ErrorReporter.report(ex);
		} 
	}

	/**
	 * Per-frame step with elapsed milliseconds. The first call loads the level; later calls
	 * advance the animations, flight, completion, scroll, hints and music. Returns true while the
	 * background is scrolling.
	 */
	boolean update( long elapsed )    
	{
		if (m_CurrentState == GAME_ISPY_STATE_INIT)
		{	
			SimpleCanvas.initLoading((byte)13);
			
			createGameISpy(SimpleCanvas.ispy_location);
			
			SimpleCanvas.loadingUpdate();
	
			m_CurrentState = GAME_ISPY_STATE_GAME;
		}
		
		if (m_CurrentState == GAME_ISPY_STATE_GAME)
		{
		
			if (this.MoveCursor == true)
			{
				if (this.initMoveCursor == false)
				{
					// Velocity is the distance divided by 100, so the glide takes about 100 ms.
					// The first frame only sets it; each later frame moves and clamps at the
					// target.
					this.m_CursorYV = ((m_CursorTargetY - m_CursorY)/100);
					this.m_CursorXV = ((m_CursorTargetX - m_CursorX)/100);
					
					this.initMoveCursor = true;
				}
				else
				{
					this.m_CursorY = (int)(this.m_CursorY + (this.m_CursorYV * elapsed));
					this.m_CursorX = (int)(this.m_CursorX + (this.m_CursorXV * elapsed));
					
					if (this.m_CursorXV < 0)
						this.m_CursorX = (this.m_CursorX < this.m_CursorTargetX ? this.m_CursorTargetX : this.m_CursorX);
					else if (this.m_CursorXV > 0)
						this.m_CursorX = (this.m_CursorX > this.m_CursorTargetX ? this.m_CursorTargetX : this.m_CursorX);
					
					if (this.m_CursorYV < 0)
						this.m_CursorY = (this.m_CursorY < this.m_CursorTargetY ? this.m_CursorTargetY : this.m_CursorY);
					else if (this.m_CursorYV > 0)
						this.m_CursorY = (this.m_CursorY > this.m_CursorTargetY ? this.m_CursorTargetY : this.m_CursorY);
					
					if (this.m_CursorTargetX == this.m_CursorX && this.m_CursorTargetY == this.m_CursorY)
					{
						this.initMoveCursor = false;
						this.MoveCursor = false;
					}
				}	
			}
		
			// Mark animation: waits over 1000 ms, then steps through frames 0 to 8 every 100 ms,
			// and restarts the wait after frame 8.
			if (this.MarkFrameTimeDelay > 1000)
			{
				if (this.MarkFrameTime > 100)
				{
					this.MarkFrameTime = 0;
						
					if (this.MarkFrame + 1 > 8)
					{
						this.MarkFrameTime = 0;
						this.MarkFrameTimeDelay = 0;
						this.MarkFrame = 0;							
					}
					else
						this.MarkFrame++;
				}
				else
					this.MarkFrameTime += elapsed;
			}
			else
				this.MarkFrameTimeDelay += elapsed;
			
			// Every 100 ms the offset steps by one and reverses past ±2, so it swings between -3
			// and 3. Subtracting 100 keeps the leftover time.
			if (this.m_SelectFrameTime > 100)
			{
				this.m_SelectFrameTime -= 100;
				if (this.m_SelectFrameMul < 0 && this.m_SelectFrameOffset < -2)
					this.m_SelectFrameMul = 1;
				else if (this.m_SelectFrameMul > 0 && this.m_SelectFrameOffset > 2)
					this.m_SelectFrameMul = -1;
					
				this.m_SelectFrameOffset += this.m_SelectFrameMul;
			}
			this.m_SelectFrameTime += elapsed;
			
			if (this.artefactAnimation)
			{
				// The position adds the previous velocity before the new one is set from this
				// frame's elapsed. This keeps speed constant, and the first frame does not move.
				this.m_ScreenArtefactYCalc += this.m_ArtefactVy;
				this.m_ScreenArtefactXCalc += this.m_ArtefactVx;
				
				this.m_ArtefactVy = (int)elapsed * this.m_ArtefactGravityVy;
				this.m_ArtefactVx = (int)elapsed * this.m_ArtefactGravityVx;
				
				this.m_ScreenArtefactX = (int)(this.m_ScreenArtefactXCalc >> 16);
				this.m_ScreenArtefactY = (int)(this.m_ScreenArtefactYCalc >> 16);

				// Clamps each axis by direction so the artefact stops exactly on the slot;
				// reaching it calls moveNext to record the find.
				if (this.m_ArtefactGravityVx < 0)
					this.m_ScreenArtefactX = (this.m_ScreenArtefactX < this.m_ScreenArtefactGroundX ? this.m_ScreenArtefactGroundX : this.m_ScreenArtefactX);
				else if (this.m_ArtefactGravityVx > 0)
					this.m_ScreenArtefactX = (this.m_ScreenArtefactX > this.m_ScreenArtefactGroundX ? this.m_ScreenArtefactGroundX : this.m_ScreenArtefactX);
				
				if (this.m_ArtefactGravityVy < 0)
					this.m_ScreenArtefactY = (this.m_ScreenArtefactY < this.m_ScreenArtefactGroundY ? this.m_ScreenArtefactGroundY : this.m_ScreenArtefactY);
				else if (this.m_ArtefactGravityVy > 0)
					this.m_ScreenArtefactY = (this.m_ScreenArtefactY > this.m_ScreenArtefactGroundY ? this.m_ScreenArtefactGroundY : this.m_ScreenArtefactY);
				
				if (this.m_ScreenArtefactY == this.m_ScreenArtefactGroundY && this.m_ScreenArtefactX == this.m_ScreenArtefactGroundX)
					moveNext();
				
			}
		
			if (complete)
			{
				// After 1500 ms, shows splash 3, advances both location counters, releases
				// resources and sets SimpleCanvas state 1. False is returned while complete.
				if (this.completeTimeOut > 1500)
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
					this.completeTimeOut += elapsed;
				
				return false;
			}
		
			if (m_move)
			{
				if (
					(this.complete == false && this.m_ScreenBackgroundY != this.m_ScreenBackgroundGroundY) || 
					(this.m_ScreenBackgroundX != this.m_ScreenBackgroundGroundX)
					)
				{
					// Same scheme as the flight, except velocity accumulates, so the scroll speeds
					// up until it is clamped at the target.
					this.m_ScreenBackgroundYCalc += this.m_BackgroundVy;
					this.m_ScreenBackgroundXCalc += this.m_BackgroundVx;

					this.m_BackgroundVy = (int)(this.m_BackgroundVy + (this.m_BackgroundGravityVy * (long)elapsed));
					this.m_BackgroundVx = (int)(this.m_BackgroundVx + (this.m_BackgroundGravityVx * (long)elapsed));

					this.m_ScreenBackgroundY = (int)(this.m_ScreenBackgroundYCalc >> 16);
					this.m_ScreenBackgroundX = (int)(this.m_ScreenBackgroundXCalc >> 16);
	
					if (this.m_BackgroundVx < 0)
						this.m_ScreenBackgroundX = (this.m_ScreenBackgroundX < this.m_ScreenBackgroundGroundX ? this.m_ScreenBackgroundGroundX : this.m_ScreenBackgroundX);
					else if (this.m_BackgroundVx > 0)
						this.m_ScreenBackgroundX = (this.m_ScreenBackgroundX > this.m_ScreenBackgroundGroundX ? this.m_ScreenBackgroundGroundX : this.m_ScreenBackgroundX);
	
					if (this.m_BackgroundVy < 0)
						this.m_ScreenBackgroundY = (this.m_ScreenBackgroundY < this.m_ScreenBackgroundGroundY ? this.m_ScreenBackgroundGroundY : this.m_ScreenBackgroundY);
					else if (this.m_BackgroundVy > 0)
						this.m_ScreenBackgroundY = (this.m_ScreenBackgroundY > this.m_ScreenBackgroundGroundY ? this.m_ScreenBackgroundGroundY : this.m_ScreenBackgroundY);
				}
				else
					m_move = false;
			}
			
			// Hints 125 and 126 are each shown once when no hint is active, and their flags are
			// saved to g_hints.
			if (!SimpleCanvas.showHint && !hint1)
			{
				SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight/3), (short)125, HINT_TIMEOUT, (byte)0);
				hint1 = true;
				SimpleCanvas.g_hints[18] = hint1;
			}
			
			if (!SimpleCanvas.showHint && !hint2)
			{
				SimpleCanvas.initHint((short)384, (short)(SimpleCanvas.AppHeight/3), (short)126, HINT_TIMEOUT, (byte)0);
				hint2 = true;
				SimpleCanvas.g_hints[19] = hint2;
			}
			
			// Restarts music 131072 only when a different id was played last.
			if (SimpleCanvas.lastm_id != 131072)
				SimpleCanvas.playMusic(131072);
			
		}
		
		return m_move;
	}
}
