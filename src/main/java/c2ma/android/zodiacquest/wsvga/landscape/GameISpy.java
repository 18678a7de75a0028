/*
 * Runs one I-spy round: createGameISpy reads twelve target records for a location, loads the
 * artefact sprite sheet and frame images, then fillCells deals the current target plus decoys into
 * the cells of the top strip, and move scrolls the background so that target is centred.
 * keyboardEvent and touchEvent pick a cell and call moveNext. On a correct pick moveNext launches
 * the artefact toward its spot; on a miss or after landing it advances currentSelected to the next
 * unfinished target. update drives all timed motion in 16.16 fixed point, animates the marks and
 * the selection frame, and after the last target hands control back to SimpleCanvas. draw renders
 * nothing until redraw is set at the end of loading.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

import errorreport.ErrorReporter;

import java.io.DataInputStream;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameISpy {
	
	 //Hints
    boolean hint1=false;
    boolean hint2=false;
	/**
	 * Hint display duration passed to SimpleCanvas.initHint, in the same time units that update
	 * receives.
	 */
	final short HINT_TIMEOUT = 10000;
	//Game state
	final byte GAME_ISPY_STATE_INIT = 0;
	final byte GAME_ISPY_STATE_GAME = 1;
	final byte GAME_ISPY_STATE_GAME_COMPLETE = 2;

	/**
	 * Starts in INIT so the first update call performs the loading and then switches to GAME.
	 */
	byte m_CurrentState=GAME_ISPY_STATE_INIT;
	/**
	 * When true at creation, completion flags are restored from SimpleCanvas.g_ispylevel; it is
	 * cleared again once loading finishes.
	 */
	static boolean continue_game=false;
	/**
	 * draw does nothing while false; it is set after creation and cleared when the finished round
	 * hands off.
	 */
	boolean redraw=false;
	//////////////////
	//Back cursor position
	int m_CursorTargetY;
	/**
	 * Cursor target and position are 16.16 fixed point, so a value of 128<<16 means pixel 128.
	 */
	int m_CursorTargetX;

	int m_CursorY;
	int m_CursorX;

	int m_CursorYV;
	int m_CursorXV;
	boolean MoveCursor=false;
	boolean initMoveCursor=false;
	 short PAUSE_X=280;
	 short PAUSE_Y=580;
	
	///////////////////	
	Image m_BackgroundImage;

	Image m_ArtefactImage;

	/**
	 * Pulse offset for the selection corners; update moves it one step per 100 time units and
	 * keeps it between -3 and 3.
	 */
	byte m_SelectFrameOffset=0;
	byte m_SelectFrameMul=-1;
	short m_SelectFrameTime=0;
	Image m_SelectFrame;
	byte m_SelectFrameW;
	byte m_SelectFrameH;
	
	/**
	 * Twelve triples of [artefact id, x, y]; x and y are background coordinates, and an id of -1
	 * marks a target already found.
	 */
	short [] levelData=new short[12*3];
	boolean [] levelComplete=new boolean[12];
	/**
	 * Screen anchors of the animated match marks, filled in order, so only the first TotalMarks
	 * rows are drawn.
	 */
	short[][] levelCompleteMarks=new short[12][2];
	
	Image m_MarkFrame;
	short TotalMarks=0;
	byte m_MarkFrameW;
	byte m_MarkFrameH;
	byte MarkFrame=0;
	short MarkFrameTime=0;
	short MarkFrameTimeDelay=0;
	
	Image pause;
	short artefactImageOffset;
	
	/**
	 * Table of 47 rows of 13 bytes; only row 0, columns 0 and 1, are used here, as the artefact
	 * width and height.
	 */
	byte [][] artefactData=new byte[47][13];
	byte artefactPieceW=67;
	byte artefactPieceH=67;
	byte artefactW;//Width
	byte artefactH;//Height
	
	byte artefactCellNum=4;
	byte artefactCellSelected=0;
	byte currentSelected=0;
	//Cells
	byte[] artefactCell;
	short artefactCellW;
	short artefactCellH;
	Image m_Back;
	//Screen position
	int m_ScreenArtefactX;
	int m_ScreenArtefactXCalc;
	int m_ScreenArtefactY;
	int m_ScreenArtefactYCalc;
	int m_ScreenArtefactGroundX;
	int m_ScreenArtefactGroundY;
	int m_ArtefactGravityVx;
	int m_ArtefactGravityVy;
	int m_ArtefactVx;
	int m_ArtefactVy;
	
	
	int m_ViewportW=0;
	int m_ViewportH=0;
	boolean m_move=false;
	int m_ScreenBackgroundXCalc;
	int m_ScreenBackgroundX;
	int m_ScreenBackgroundGroundX;
	int m_ScreenBackgroundYCalc;
	int m_ScreenBackgroundY;
	int m_ScreenBackgroundGroundY;
	int m_BackgroundVy;
	int m_BackgroundVx;
	int m_BackgroundGravityVy;
	int m_BackgroundGravityVx;
	boolean artefactAnimation=false;
	
	boolean complete=false;
	int completeTimeOut=0;
	
	
	
	/**
	 * Called from update in INIT state and reports any failure to ErrorReporter. It keeps the
	 * field's state when it was 1 across releaseGameField, reads level records, optionally
	 * restores progress, loads images, and positions the viewport, background and cursor. Each
	 * loadingUpdate call advances the loading bar that update opened with 13 steps.
	 */
	void createGameISpy(int ispy_location)
	{
		try
		{			
			byte backup_state=SimpleCanvas.instance.field.m_CurrentState;
			SimpleCanvas.instance.field.releaseGameField();
			if(backup_state==1)
				SimpleCanvas.instance.field.m_CurrentState=backup_state;			
			SimpleCanvas.loadingUpdate();
			DataInputStream dis=new DataInputStream(ResourceManager.getStream("/levels_ispy.bin"));
			// Skips 35 bytes per location index before reading 12 records of 5 bytes each (one id
			// byte and two shorts).
			dis.skip(35*ispy_location);
			TotalMarks=0;
			m_Back=Image.createImage("/artefact_back.png");
			SimpleCanvas.loadingUpdate();
			artefactCellH=(short) m_Back.getHeight();
			for(int i=0;i<12;i++)
			{
				levelData[i*3]=(short) dis.readByte();
				//positions are scaled from 360 to 1024 units
				levelData[i*3+1]=(short) (1024*dis.readShort()/360);
				// Example: a stored x of 180 becomes 1024*180/360 = 512.
				levelData[i*3+2]=(short) (1024*dis.readShort()/360);
				
				if(i==0)
					artefactImageOffset=levelData[0];
				
				if(levelData[i*3]>=0)
					levelComplete[i]=false;
				else
					levelComplete[i]=true;
				
				if(continue_game)
				{
					levelComplete[i]=SimpleCanvas.g_ispylevel[i];
					if(levelComplete[i])
					{
						levelCompleteMarks[TotalMarks][0]=(short) (levelData[i*3+1]);
						// The mark sits below the cell strip, so the strip height is added to y;
						// the centring inside the artefact is added after the frame sizes are
						// known.
						levelCompleteMarks[TotalMarks][1]=(short) (levelData[i*3+2]+artefactCellH);
						// Clearing the id keeps restored targets out of fillCells and moveNext.
						levelData[i*3]=-1;
						TotalMarks++;
					}
				}
			}
			
			currentSelected=0;
			// Moves to the first unfinished target.
			while(levelComplete[currentSelected])
			{
				currentSelected++;
			}			
			dis.close();
			SimpleCanvas.loadingUpdate();
			DataInputStream dis1=new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));
			for(int i=0;i<47;i++)
			{
				for(int j=0;j<13;j++)
				artefactData[i][j]=(byte) dis1.readByte();
			}
			dis1.close();
			SimpleCanvas.loadingUpdate();
			artefactH=artefactData[0][1];
			artefactW=artefactData[0][0];
			
			artefactCell=new byte[artefactCellNum];
			// The 1024-pixel strip is split evenly, giving 256-pixel cells with four cells.
			artefactCellW=(short) (1024/artefactCellNum);
			SimpleCanvas.loadingUpdate();
			//Init viewport
			m_ViewportW=1024;
			// The background area is the screen minus the cell strip at the top.
			m_ViewportH=SimpleCanvas.AppHeight-(artefactCellH);
			
			m_BackgroundImage=Image.createImage("/ispy_"+ispy_location+".png"); 
			SimpleCanvas.loadingUpdate();
			m_ArtefactImage=Image.createImage("/artefact_"+ispy_location+".png");
			SimpleCanvas.loadingUpdate();
			m_SelectFrame=Image.createImage("/ispy_frame.png");
			SimpleCanvas.loadingUpdate();
			// The select frame image holds four corner pieces, so each piece is half its width and
			// half its height.
			m_SelectFrameW=(byte) (m_SelectFrame.getWidth()>>1);
			m_SelectFrameH=(byte) (m_SelectFrame.getHeight()>>1);
			m_MarkFrame=Image.createImage("/artefact_match.png");
			SimpleCanvas.loadingUpdate();
			// The match image is a horizontal strip of 9 frames.
			m_MarkFrameW=(byte) (m_MarkFrame.getWidth()/9);
			m_MarkFrameH=(byte) (m_MarkFrame.getHeight());
			for(int k=0;k<TotalMarks;k++)
			{
				// Centres each restored mark inside its artefact now that the mark size is known.
				levelCompleteMarks[k][0]+=(artefactW-m_MarkFrameW)/2;
				levelCompleteMarks[k][1]+=(artefactH-m_MarkFrameH)/2;
			}
			SimpleCanvas.loadingUpdate();
			
			// Centres the background in the viewport; e.g. a 1400-wide image gives (1024-1400)>>1
			// = -188.
			m_ScreenBackgroundX=(m_ViewportW-m_BackgroundImage.getWidth())>>1;
			m_ScreenBackgroundY=(m_ViewportH-m_BackgroundImage.getHeight())>>1;
			
			m_ScreenBackgroundYCalc=m_ScreenBackgroundY<<(16);
			m_ScreenBackgroundXCalc=m_ScreenBackgroundX<<(16);
			
			pause=Image.createImage("/pause_button.png");
			PAUSE_Y=(short) (SimpleCanvas.AppHeight-pause.getHeight()-SimpleCanvas.g_frame[5].getHeight());
			PAUSE_X=(short) (1024-pause.getWidth()-SimpleCanvas.g_frame[4].getWidth());
			
			artefactCellSelected=0;			
			fillCells();
			SimpleCanvas.loadingUpdate();			
	
			SimpleCanvas.loadingUpdate();
			//Init position first artefact
	
			move();
			SimpleCanvas.loadingUpdate();
			// Shifting by 15 gives half the cell size already in 16.16 form, putting the cursor at
			// the centre of the first cell.
			m_CursorTargetX=m_Back.getWidth()<<(15);
			m_CursorTargetY=m_Back.getHeight()<<(15);
			
			m_CursorX=m_CursorTargetX;
			m_CursorY=m_CursorTargetY;
			
				continue_game=false;
				completeTimeOut=0;
						
			hint1=SimpleCanvas.g_hints[18];
			hint2=SimpleCanvas.g_hints[19];
		}
		catch(Exception e)
		{
			ErrorReporter.report(e);
		}
		redraw=true;
	}
	
	/**
	 * Draws, in order: background below the strip, match marks, selection corners (only while the
	 * background is not scrolling), cell backgrounds, the frame, artefacts in cells, and the pause
	 * button.
	 */
	void draw(Graphics g)
	{
		
		if(redraw)
		{
			g.drawImage(m_BackgroundImage, m_ScreenBackgroundX, m_ScreenBackgroundY+artefactCellH, 0);
			for(int i=0;i<TotalMarks;i++)
				g.drawRegion(m_MarkFrame, m_MarkFrameW*(MarkFrame),0, m_MarkFrameW, m_MarkFrameH, 0, m_ScreenBackgroundX+levelCompleteMarks[i][0], m_ScreenBackgroundY+levelCompleteMarks[i][1], 0);
			//Draw Rect select artefact
			if(!m_move)
			{
			//Top left
				g.drawRegion(m_SelectFrame,0,0, m_SelectFrameW, m_SelectFrameH, 0, m_ScreenBackgroundX+levelData[currentSelected*3+1]+m_SelectFrameOffset, (m_ScreenBackgroundY+levelData[currentSelected*3+2])+m_SelectFrameOffset+artefactCellH, 0);
				// Each corner piece is pulled inward or outward by the pulse offset; right and
				// bottom corners are placed at the artefact size minus the piece size.
				g.drawRegion(m_SelectFrame,m_SelectFrameW,0, m_SelectFrameW, m_SelectFrameH, 0, (m_ScreenBackgroundX+levelData[currentSelected*3+1]+artefactW-m_SelectFrameW)-m_SelectFrameOffset, (m_ScreenBackgroundY+levelData[currentSelected*3+2])+m_SelectFrameOffset+artefactCellH, 0);
				g.drawRegion(m_SelectFrame,0,m_SelectFrameH, m_SelectFrameW, m_SelectFrameH, 0, m_ScreenBackgroundX+levelData[currentSelected*3+1]+m_SelectFrameOffset, (m_ScreenBackgroundY+levelData[currentSelected*3+2]+artefactH-m_SelectFrameH)-m_SelectFrameOffset+artefactCellH, 0);
				g.drawRegion(m_SelectFrame,m_SelectFrameW,m_SelectFrameH, m_SelectFrameW, m_SelectFrameH, 0, (m_ScreenBackgroundX+levelData[currentSelected*3+1]+artefactW-m_SelectFrameW)-m_SelectFrameOffset, (m_ScreenBackgroundY+levelData[currentSelected*3+2]+artefactH-m_SelectFrameH)-m_SelectFrameOffset+artefactCellH, 0);
			}
			for(int i=0;i<artefactCellNum;i++)
			{
				g.drawImage(m_Back, i*artefactCellW, 0, 0);
				
			}
			SimpleCanvas.drawFrame(g, artefactCellH);
			for(int i=0;i<artefactCellNum;i++)
			{
				if(artefactCell[i]>-1)
				{
				
					int x=i*artefactCellW+((artefactCellW-artefactW)>>1);
					int y=(artefactCellH-artefactH)>>1;
					
					// The artefact in flight is drawn at its animated screen position instead of
					// its cell.
					if(artefactAnimation&& i==artefactCellSelected)
					{
						x=m_ScreenArtefactX;
						y=m_ScreenArtefactY;
					}
					
					for(int j=0;j<1;j++)
					{
						// The sprite row is the artefact id minus the base id, with 67x67 pieces.
						g.drawRegion(m_ArtefactImage, j*artefactPieceW, artefactPieceH*(artefactCell[i]-artefactImageOffset), artefactPieceW, artefactPieceH, 0, x, y, 0);
					}
				}
			}
			g.drawImage(pause, PAUSE_X, PAUSE_Y, 0);		
		}
	}
	
	/**
	 * Puts the current target's id in a random cell. It fills each other cell with the next id
	 * from entries 0 to 6 that is unfinished and differs from the target, or -1 when that range
	 * runs out. Example: with target id 3 in cell 2 and entries 0 and 1 finished, cells 0, 1 and 3
	 * get the ids of entries 2, 4 and 5 when entry 3 holds id 3.
	 */
	void fillCells()
	{
		byte artID=(byte) levelData[currentSelected*3];
		
		int il=0;
		for(int i=0;i<12;i++)
		{
			if(!levelComplete[i])
				il++;
		}
		byte r = (byte) SimpleCanvas.rnd(artefactCellNum);
		artefactCell[r]=artID;
		int iArt=0;
		for(int i=0;i<artefactCellNum;i++)
		{
			if(i!=r)
			{
	
				// Only entries 0 to 6 are scanned, the same range that moveNext cycles through.
				while((iArt<7)&&
						(levelComplete[iArt]||
						levelData[iArt*3]==artID
						))
				{
					iArt++;
				}
				
				if(iArt==7)
				{
					artefactCell[i]=-1;
				}
				else
				{
					artefactCell[i]=(byte) levelData[iArt*3];
					iArt++;
				}
			}
		}
	}
	
	/**
	 * Ignored while an artefact is flying or the round is finished. Canvas game actions LEFT (2),
	 * RIGHT (5) and FIRE (8), or the number keys '4', '6' and '5', move the selection with
	 * wraparound or confirm it.
	 */
	void keyboardEvent(int key,int act)
	{
		
		if(!artefactAnimation&&!complete)
		{
		if(2==act||52==key)
		{
			artefactCellSelected=((artefactCellSelected-1)< 0)?(byte)(artefactCellNum-1):(byte)(artefactCellSelected-1);
		}
			if(5==act||54==key)
			{
				artefactCellSelected=((artefactCellSelected+1)< artefactCellNum)?(byte)(artefactCellSelected+1):(byte)(0);
			}
			if(8==act||53==key)
			{
				moveNext();			
			}
			if(key==SimpleCanvas.SOFTKEY_RIGHT)
				SimpleCanvas.instance.pauseApp();
			
		initMoveCursor=false;
		MoveCursor=false;
		// Sets the cursor target to the centre of the selected cell in 16.16 form and restarts the
		// cursor easing in update.
		m_CursorTargetX=((artefactCellSelected*m_Back.getWidth())+(m_Back.getWidth()/2))<<(16);
		MoveCursor=true;
		}
	}
	
	/**
	 * Picks a background offset that centres the current target in the viewport, clamped so the
	 * image still covers the viewport. It then sets per-ms acceleration to distance/1000 in 16.16.
	 * Example: viewport 1024, target x 900, image 1400 wide gives 512-900 = -388, and since
	 * -388+1400 is below 1024 it is clamped to -376.
	 */
	void move()
	{
		// Resyncs the fixed-point accumulators with the current integer position before a new
		// scroll starts.
		m_ScreenBackgroundYCalc=m_ScreenBackgroundY<<(16);
		m_ScreenBackgroundXCalc=m_ScreenBackgroundX<<(16);
		m_move=true;
		m_ScreenBackgroundGroundX=m_ViewportW/2-levelData[currentSelected*3+1];
		m_ScreenBackgroundGroundY=m_ViewportH/2-levelData[currentSelected*3+2];
		
		if(m_ScreenBackgroundGroundX>0)
			m_ScreenBackgroundGroundX=0;
		
		if(m_ScreenBackgroundGroundX+m_BackgroundImage.getWidth()<m_ViewportW)
			m_ScreenBackgroundGroundX=m_ViewportW-m_BackgroundImage.getWidth();
		
		if(m_ScreenBackgroundGroundY>0)
			m_ScreenBackgroundGroundY=0;
		
		if(m_ScreenBackgroundGroundY+m_BackgroundImage.getHeight()<m_ViewportH)
			m_ScreenBackgroundGroundY=m_ViewportH-m_BackgroundImage.getHeight();
			
		int GravityVx=m_ScreenBackgroundGroundX-m_ScreenBackgroundX;
		m_BackgroundGravityVy=((m_ScreenBackgroundGroundY-m_ScreenBackgroundY)<<(16))/1000;
		m_BackgroundGravityVx=(GravityVx<<(16))/1000;
		m_BackgroundVy=0;
		m_BackgroundVx=0;

	}
	
	/**
	 * Has three outcomes. A correct pick with no flight launches the artefact from its cell toward
	 * its screen target, with velocity distance/2000 per time unit in 16.16. A call while flying
	 * with the same cell, which update makes on landing, marks the target done. Any other call
	 * counts as a miss. The last two outcomes then advance to the next unfinished target.
	 */
	void moveNext()
	{
		if((artefactCell[artefactCellSelected]==levelData[currentSelected*3])&&(!artefactAnimation))
		{
			SimpleCanvas.playSound(458753);
			m_ScreenArtefactX=(artefactCellSelected*artefactCellW)+((artefactCellW-artefactW)>>1);
			m_ScreenArtefactY=(artefactCellH-artefactH)>>1;
			
			m_ScreenArtefactYCalc=m_ScreenArtefactY<<(16);
			m_ScreenArtefactXCalc=m_ScreenArtefactX<<(16);
			
			m_ArtefactVy=0;
			m_ArtefactVx=0;
			
			m_ScreenArtefactGroundY=m_ScreenBackgroundY+(levelData[currentSelected*3+2])+artefactCellH;		
			m_ScreenArtefactGroundX=m_ScreenBackgroundX+levelData[currentSelected*3+1];
			
			m_ArtefactGravityVy=((m_ScreenArtefactGroundY-m_ScreenArtefactY)<<(16))/(2000);
			m_ArtefactGravityVx=((m_ScreenArtefactGroundX-m_ScreenArtefactX)<<(16))/(2000);
			
			artefactAnimation=true;
			// The mark anchor is prepared now but is counted in TotalMarks only after landing.
			levelCompleteMarks[TotalMarks][0]=(short) (levelData[currentSelected*3+1]+(artefactW-m_MarkFrameW)/2);
			levelCompleteMarks[TotalMarks][1]=(short) (levelData[currentSelected*3+2]+artefactCellH+(artefactH-m_MarkFrameH)/2);
		}
		else
		{
			if(artefactCell[artefactCellSelected]==levelData[currentSelected*3]&&(artefactAnimation))
			{
				SimpleCanvas.playSound(524294);
				artefactAnimation=false;
				levelData[currentSelected*3]=-1;
				levelComplete[currentSelected]=true;
				artefactCell[artefactCellSelected]=-1;
				TotalMarks++;
			}
			// Cycles currentSelected through 0 to 6 and wraps after 6.
			currentSelected=(currentSelected<6)?++currentSelected:0;
			int i=0;
			// Skips finished targets, giving up after 12 steps; if the last one checked is still
			// finished the round is complete.
			while((i<12)&&(levelData[currentSelected*3]==-1))
			{
				currentSelected=(currentSelected<6)?++currentSelected:0;
				i++;
			}
			if((i==12)&&(levelData[currentSelected*3]==-1))
				complete=true;
			else
			{
				fillCells();
				move();
			}
		}
	}
	
	/**
	 * Drops image references, resets state and completion flags, then requests garbage collection
	 * and waits 500 ms.
	 */
	void releaseGameISpy()
	{
		m_MarkFrame=null;
		m_SelectFrame=null;
		m_BackgroundImage=null;		
		m_ArtefactImage=null;
		pause=null;
		m_CurrentState = GAME_ISPY_STATE_INIT;
		complete=false;
		SimpleCanvas.updateData(false);
		for(int i=0;i<12;i++)
			levelComplete[i]=false;

		try {
			  c2ma.android.J2MEProxy.gc();
			  Thread.sleep(500);
			} catch (Exception ex) {};
	}	
	
	/**
	 * Reloads the same location's level records without reloading images or restoring saved
	 * progress, then redeals the cells and rescrolls. Errors are swallowed.
	 */
	void restart(int ispy_location)
	{
		try
		{
			DataInputStream dis=new DataInputStream(ResourceManager.getStream("/levels_ispy.bin"));
			dis.skip(35*ispy_location);
			TotalMarks=0;
			for(int i=0;i<12;i++)
			{
				levelData[i*3]=(short) dis.readByte();
				levelData[i*3+1]=(short) (1024*dis.readShort()/360);
				levelData[i*3+2]=(short) (1024*dis.readShort()/360);
				
				if(i==0)
					artefactImageOffset=levelData[0];
				
				if(levelData[i*3]>=0)
					levelComplete[i]=false;
				else
					levelComplete[i]=true;
			}

			currentSelected=0;
			while(levelComplete[currentSelected])
			{
				currentSelected++;
			}
			dis.close();
			
			fillCells();
			move();
			m_CursorTargetX=m_Back.getWidth()<<(15);
			m_CursorTargetY=m_Back.getHeight()<<(15);
			
			m_CursorX=m_CursorTargetX;
			m_CursorY=m_CursorTargetY;
			continue_game=false;
			completeTimeOut=0;
			
		}
		catch(Exception e){}
	}
	
	/**
	 * A tap in the top strip selects the cell under it (x/artefactCellW) and confirms at once. A
	 * tap in the bottom-right area twice the pause button's size opens pause.
	 */
	void touchEvent(int x,int y)
	{
	
		try{
		if(!artefactAnimation&&!complete)
		{
		
		if(y<artefactCellH)
		{
			artefactCellSelected=(byte) (x/artefactCellW);
			moveNext();
		}	
		
		if(y>SimpleCanvas.AppHeight-(pause.getHeight()<<1)&&
				x>1024-(pause.getWidth()<<1))
		{
			SimpleCanvas.instance.pauseApp();
		}		
		}	
	}
		catch(Exception e)
		{
			ErrorReporter.report(e);
		}
	}
	
	/**
	 * Advances the round by time units. It returns true while the background is still scrolling;
	 * during the completion countdown it returns false.
	 */
	boolean update(long time)
	{	
		if( m_CurrentState == GAME_ISPY_STATE_INIT )
		{			
			SimpleCanvas.initLoading((byte)13);
			createGameISpy(SimpleCanvas.ispy_location);
			SimpleCanvas.loadingUpdate();
			m_CurrentState = GAME_ISPY_STATE_GAME;
		}
		
		if( m_CurrentState == GAME_ISPY_STATE_GAME )
		{
			if(MoveCursor)
			{
				if(!initMoveCursor)
				{
					// The cursor covers its distance in about 100 time units at constant speed,
					// and is clamped so it never overshoots.
					m_CursorYV=((m_CursorTargetY-m_CursorY)/100);
					m_CursorXV=((m_CursorTargetX-m_CursorX)/100);
					initMoveCursor=true;
				}
				else
				{
					m_CursorY+=(m_CursorYV*time);
					m_CursorX+=(m_CursorXV*time);
					
					if(m_CursorXV<0)
						m_CursorX=(m_CursorX<m_CursorTargetX)?m_CursorTargetX:m_CursorX;
					else
						if(m_CursorXV>0)
							m_CursorX=(m_CursorX>m_CursorTargetX)?m_CursorTargetX:m_CursorX;
					
					if(m_CursorYV<0)
						m_CursorY=(m_CursorY<m_CursorTargetY)?m_CursorTargetY:m_CursorY;
					else
						if(m_CursorYV>0)
							m_CursorY=(m_CursorY>m_CursorTargetY)?m_CursorTargetY:m_CursorY;
									
					if((m_CursorTargetX==m_CursorX)&&(m_CursorTargetY==m_CursorY))
					{
						initMoveCursor=false;
						MoveCursor=false;
					}
				}
			}
			//MarkFrame
			if(MarkFrameTimeDelay>1000)
			{
				if(MarkFrameTime>100)
				{
					MarkFrameTime=0;
					if(MarkFrame+1>8)
					{
						MarkFrameTime=0;
						MarkFrameTimeDelay=0;
						MarkFrame=0;
					}
					else
						MarkFrame++;
				}
				else
					MarkFrameTime+=time;
			}
			else
				MarkFrameTimeDelay+=time;
			
			if(m_SelectFrameTime>100)
			{
				m_SelectFrameTime-=100;
				// Reverses the pulse at -3 and 3: starting from 0 it goes -1, -2, -3, then back up
				// to 3.
				if((m_SelectFrameMul<0)&&(m_SelectFrameOffset<-2))
				{
					m_SelectFrameMul=1;
				}
				else
					if((m_SelectFrameMul>0)&&(m_SelectFrameOffset>2))
						m_SelectFrameMul=-1;
				
				m_SelectFrameOffset+=m_SelectFrameMul;
			}
			
			m_SelectFrameTime+=time;
			if(artefactAnimation)
			{
				//fall down
				m_ScreenArtefactYCalc+=m_ArtefactVy;
				m_ScreenArtefactXCalc+=m_ArtefactVx;
				
				// Velocity is recomputed from this frame's time, not accumulated, so the flight is
				// linear and takes about 2000 units.
				m_ArtefactVy=(int)time*m_ArtefactGravityVy;
				m_ArtefactVx=(int)time*m_ArtefactGravityVx;
				
				m_ScreenArtefactX=m_ScreenArtefactXCalc>>(16);
				m_ScreenArtefactY=m_ScreenArtefactYCalc>>(16);
				
				if(m_ArtefactGravityVx<0)
					m_ScreenArtefactX=(m_ScreenArtefactX<m_ScreenArtefactGroundX)?m_ScreenArtefactGroundX:m_ScreenArtefactX;
				else
					if(m_ArtefactGravityVx>0)
						m_ScreenArtefactX=(m_ScreenArtefactX>m_ScreenArtefactGroundX)?m_ScreenArtefactGroundX:m_ScreenArtefactX;
				
				
				if(m_ArtefactGravityVy<0)
					m_ScreenArtefactY=(m_ScreenArtefactY<m_ScreenArtefactGroundY)?m_ScreenArtefactGroundY:m_ScreenArtefactY;
				else
					if(m_ArtefactGravityVy>0)
						m_ScreenArtefactY=(m_ScreenArtefactY>m_ScreenArtefactGroundY)?m_ScreenArtefactGroundY:m_ScreenArtefactY;
			
				// Landing on both axes calls moveNext while artefactAnimation is still true, which
				// takes the completion branch.
				if((m_ScreenArtefactY==m_ScreenArtefactGroundY)&&(m_ScreenArtefactX==m_ScreenArtefactGroundX))
				{
					moveNext();				
				}
			}
			
			if(complete)
			{
				// After more than 1500 units the round shows a splash, advances to the next
				// location, releases its resources and sets SimpleCanvas to state 1.
				if(completeTimeOut>1500)
				{
					redraw=false;
					SimpleCanvas.initSplash((byte) 3, (byte)-1, SimpleCanvas.ispy_location);
					SimpleCanvas.g_location++;
					SimpleCanvas.ispy_location++;
					releaseGameISpy();		
					SimpleCanvas.g_ispy=0;					

					SimpleCanvas.newLocation = true;
					SimpleCanvas.currentState = 1;					
				}
				else
					completeTimeOut+=time;
				return false;
			}
			//Move background
			
			if(m_move)
			{
				if(((!complete&&m_ScreenBackgroundY!=m_ScreenBackgroundGroundY))||(m_ScreenBackgroundX!=m_ScreenBackgroundGroundX))
				{
					m_ScreenBackgroundYCalc+=m_BackgroundVy;
					m_ScreenBackgroundXCalc+=m_BackgroundVx;
					
					// Velocity accumulates acceleration, so the scroll speeds up until it is
					// clamped at the target.
					m_BackgroundVy=(int) (m_BackgroundVy+(m_BackgroundGravityVy*time));
					m_BackgroundVx=(int) (m_BackgroundVx+(m_BackgroundGravityVx*time));
					
					m_ScreenBackgroundY=m_ScreenBackgroundYCalc>>(16);
					m_ScreenBackgroundX=m_ScreenBackgroundXCalc>>(16);
	
					if(m_BackgroundVx<0)
						m_ScreenBackgroundX=(m_ScreenBackgroundX<m_ScreenBackgroundGroundX)?m_ScreenBackgroundGroundX:m_ScreenBackgroundX;
					else
						if(m_BackgroundVx>0)
							m_ScreenBackgroundX=(m_ScreenBackgroundX>m_ScreenBackgroundGroundX)?m_ScreenBackgroundGroundX:m_ScreenBackgroundX;
	
					
					if(m_BackgroundVy<0)
						m_ScreenBackgroundY=(m_ScreenBackgroundY<m_ScreenBackgroundGroundY)?m_ScreenBackgroundGroundY:m_ScreenBackgroundY;
					else
						if(m_BackgroundVy>0)
							m_ScreenBackgroundY=(m_ScreenBackgroundY>m_ScreenBackgroundGroundY)?m_ScreenBackgroundGroundY:m_ScreenBackgroundY;
				}
				else
				{	
					m_move=false;				
				}
			}
			// Each hint is shown once, only when no other hint is showing, and the flag is saved
			// in g_hints so it is not repeated.
			if(!SimpleCanvas.showHint&& !hint1)
			{
				SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight/3), (short) 125, HINT_TIMEOUT, (byte) 0);
				hint1=true;
				SimpleCanvas.g_hints[18]=hint1;
			}
			if(!SimpleCanvas.showHint&& !hint2)
			{
				SimpleCanvas.initHint((short) 819, (short) (SimpleCanvas.AppHeight/3), (short) 126, HINT_TIMEOUT, (byte) 0);
				hint2=true;
				SimpleCanvas.g_hints[19]=hint2;
			}
			// Restarts the round's music only when another track is playing.
			if(SimpleCanvas.lastm_id!=131072)
				SimpleCanvas.playMusic(131072);
		}
		
		return m_move;
	}
}
