/*
 * Runs one hidden-object scene: a scrolling background picture, with a strip of four artefact
 * cells drawn across the top of the screen. createGameISpy loads the level table, artefact table
 * and images; fillCells then places the current target among decoys, and move sets up a scroll
 * that centres that target. Key and touch input reach moveNext, which either launches the picked
 * artefact toward its spot or advances to the next target. update must be called every frame with
 * the elapsed time: it drives loading, the cursor, the frame pulsing, the flight and scroll
 * animations, and the end of the scene once every target is found. draw paints the state held in
 * the shared fields.
 */
package c2ma.android.zodiacquest.qvga;

import errorreport.ErrorReporter;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameISpy {

	/**
	 * Display time passed to SimpleCanvas.initHint; 10000 still fits in a short.
	 */
	final short HINT_TIMEOUT		= (short)10000;
	final byte GAME_ISPY_STATE_INIT	= 0;
	final byte GAME_ISPY_STATE_GAME	= GAME_ISPY_STATE_INIT + 1;
	final byte GAME_ISPY_STATE_GAME_COMPLETE	= GAME_ISPY_STATE_GAME + 1;
	
	
	/**
	 * update loads the scene and moves from INIT to GAME; releaseGameISpy puts it back to INIT, so
	 * the next update reloads.
	 */
	byte 	m_CurrentState = GAME_ISPY_STATE_INIT;
	Image m_BackgroundImage, m_ArtefactImage;
	Image pause;
	
	/**
	 * Mirror SimpleCanvas.g_hints[18] and [19]; once true, the matching hint is never started
	 * again by this class.
	 */
	boolean hint1=false;
	boolean hint2=false;
	
	// velocities and gravities are 16.16 fixed point
	int m_BackgroundGravityVx, m_ArtefactGravityVx, m_BackgroundVx, m_ArtefactVx;	
	int m_BackgroundGravityVy, m_ArtefactGravityVy, m_BackgroundVy, m_ArtefactVy;
	/**
	 * Pixel positions of the background and of the flying artefact; the Calc fields hold the same
	 * positions in 16.16, and the Ground fields are the targets where motion is clamped.
	 */
	int m_ScreenBackgroundX, m_ScreenBackgroundY, 
		m_ScreenBackgroundXCalc, m_ScreenBackgroundYCalc,
		m_ScreenBackgroundGroundX,m_ScreenBackgroundGroundY, 
		
		
	m_ScreenArtefactX,m_ScreenArtefactY, 
		m_ScreenArtefactXCalc, m_ScreenArtefactYCalc, 
		m_ScreenArtefactGroundX, m_ScreenArtefactGroundY;
	Image m_MarkFrame, m_SelectFrame, m_Back;
	/**
	 * redraw gates all painting in draw; MoveCursor starts a cursor glide, and initMoveCursor
	 * records whether its velocity has been computed yet.
	 */
	boolean redraw = false, MoveCursor = false, initMoveCursor = false;
	/**
	 * Cursor position, velocity and target, all in 16.16.
	 */
	int m_CursorY, m_CursorX, m_CursorYV, m_CursorXV, m_CursorTargetX, m_CursorTargetY;
	short PAUSE_X = 280;
	short PAUSE_Y = 580;
	
	/**
	 * The corner offset oscillates between about -3 and 3, stepping by m_SelectFrameMul every 100
	 * units of time, which makes the selection frame pulse.
	 */
	byte m_SelectFrameOffset = 0, m_SelectFrameMul = -1;
	/**
	 * Half the frame image size, because the image holds four corner pieces in a 2x2 grid.
	 */
	byte m_SelectFrameW, m_SelectFrameH;
	short m_SelectFrameTime = 0;
	// three entries per artefact: id, x, y
	short[] levelData = new short[36];
	/**
	 * Each sprite is a 30x30 tile, one row per artefact id; artefactW and artefactH come from the
	 * artefact table instead.
	 */
	byte artefactPieceW = 30,artefactPieceH = 30, 
		artefactH,artefactW;
	short artefactCellW, artefactCellH;
	/**
	 * Id shown in each top cell, or -1 for an empty cell.
	 */
	byte[] artefactCell;
	/**
	 * True for entries already found, or with a negative id in the table.
	 */
	boolean[] levelComplete = new boolean[12];
	/**
	 * Top-left of each found mark in background coordinates; only the first TotalMarks rows are in
	 * use.
	 */
	short[][] levelCompleteMarks = new short[12][2];
	/**
	 * Id of entry 0; it is subtracted from every id to get the sprite row.
	 */
	short artefactImageOffset;
	short TotalMarks=0;
	byte m_MarkFrameW, m_MarkFrameH;
	/**
	 * Current frame (0 to 8) of the nine-frame match animation, shared by all marks.
	 */
	byte MarkFrame=0;
	short MarkFrameTime=0;
	short MarkFrameTimeDelay=0;
	
	/**
	 * Raw artefact table; only row 0 (width, height) is read in this class.
	 */
	byte[][] artefactData = new byte[47][13];
	/**
	 * currentSelected indexes the entry being sought in levelData; artefactCellSelected is the
	 * highlighted top cell.
	 */
	byte artefactCellNum = 4, artefactCellSelected = 0, currentSelected = 0;
	int m_ViewportW = 0, m_ViewportH = 0;
	/**
	 * True while the background scrolls toward a new target; the selection frame is hidden
	 * meanwhile.
	 */
	boolean m_move=false;
	boolean artefactAnimation=false;
	/**
	 * Static so it can be set before the scene exists; when true, createGameISpy restores found
	 * entries from SimpleCanvas.g_ispylevel, and it is cleared again after loading.
	 */
	static boolean continue_game=false;
	boolean complete = false;
	int completeTimeOut = 0;
	/**
	 * Loads scene num, calling SimpleCanvas.loadingUpdate between steps to advance the loading
	 * bar; any exception is reported, and redraw is still set.
	 */
	void createGameISpy(int num){
		try{
		// If the field's state was 1 before releaseGameField, that value is put back afterwards;
		// otherwise the value left after release is kept.
		byte lastState = SimpleCanvas.instance.field.m_CurrentState;
		SimpleCanvas.instance.field.releaseGameField();
		SimpleCanvas.instance.field.m_CurrentState = (lastState==1) ? lastState:SimpleCanvas.instance.field.m_CurrentState;
		SimpleCanvas.loadingUpdate();
		InputStream is = ResourceManager.getStream( "/levels_ispy.bin" );
		DataInputStream dis = new DataInputStream( is );

		// The record is located at 35 bytes per num; the loop then reads 12 entries, each a byte
		// id and two shorts.
		dis.skip( 35*(num) );
		TotalMarks = 0;
		m_Back = Image.createImage( "/artefact_back.png" );
		
		SimpleCanvas.loadingUpdate();
		artefactCellH = (short)m_Back.getHeight();

		for(int i=0;i<12;i++){
			levelData[3*i] = (short)dis.readByte();
			
			// Coordinates are scaled from a 360-wide layout to 240 pixels; for example, 180
			// becomes 120.
			levelData[3*i+1] =(short) (dis.readShort()*240/360);
			
				levelData[3*i+2] =(short) (dis.readShort()*240/360);
					
			if (i==0)
				artefactImageOffset = levelData[0];
			
			// A negative id marks an unused slot, which counts as already found.
			if (levelData[3*i]>=0)
				levelComplete[i] = false;
			else
				levelComplete[i] = true;
			if (continue_game){
				levelComplete[i] = SimpleCanvas.g_ispylevel[i];
				if (levelComplete[i]){
					levelCompleteMarks[TotalMarks][0] = (short)(levelData[3*i+1]);
					// Restored marks get the strip height added to y here; the centring offsets
					// are added once the mark image size is known.
					levelCompleteMarks[TotalMarks][1] = (short)(levelData[3*i+2]+artefactCellH);
					levelData[3*i] = -1;
					TotalMarks++;
					}
				}
		}
		
			
		
		
		
		currentSelected = 0;
		
		
		// There must be at least one unfound entry; otherwise the index runs off the array and the
		// exception is reported.
		while (levelComplete[currentSelected]){
			currentSelected++;
		}

		dis.close();
		


		SimpleCanvas.loadingUpdate();
		is = ResourceManager.getStream( "/levels_ispy_artefact.bin" );
		dis = new DataInputStream( is );

		for(int i=0;i<47;i++){
			for(int j=0;j<13;j++)
				artefactData[i][j] = dis.readByte();
		}

		dis.close();
		
		SimpleCanvas.loadingUpdate();
		artefactH = artefactData[0][1];
		artefactW = artefactData[0][0];

		artefactCell = new byte[artefactCellNum];

		// 240 / 4 gives 60-pixel cells.
		artefactCellW = (byte)(240/artefactCellNum);

		SimpleCanvas.loadingUpdate();
		m_ViewportW = 240;
		// The strip is as tall as artefact_back.png, and the background viewport is the rest of
		// the screen.
		m_ViewportH = SimpleCanvas.AppHeight - artefactCellH;

		m_BackgroundImage = Image.createImage( "/ispy_"+(num)+".png" );
		SimpleCanvas.loadingUpdate();
		
		m_ArtefactImage = Image.createImage( "/artefact_"+(num)+".png" );
		SimpleCanvas.loadingUpdate();
		m_SelectFrame = Image.createImage( "/ispy_frame.png" );
		SimpleCanvas.loadingUpdate();
		m_SelectFrameW = (byte)(m_SelectFrame.getWidth()>>1);
		m_SelectFrameH = (byte)(m_SelectFrame.getHeight()>>1);
		
		m_MarkFrame = Image.createImage( "/artefact_match.png" );
		SimpleCanvas.loadingUpdate();
		// The match image is a strip of nine equal frames.
		m_MarkFrameW = (byte)(m_MarkFrame.getWidth()/9);
		m_MarkFrameH = (byte)(m_MarkFrame.getHeight());
		for(int j=0;j<TotalMarks;j++){
			// Centres each restored mark over its artefact box; for example, an artefact 30 wide
			// and a mark 20 wide adds 5.
			levelCompleteMarks[j][0] += (artefactW-m_MarkFrameW)/2;
			levelCompleteMarks[j][1] += (artefactH-m_MarkFrameH)/2;
		}
		
		SimpleCanvas.loadingUpdate();
		
	
		// Centres the background in the viewport; the result is negative when the image is larger
		// than the viewport.
		m_ScreenBackgroundX = (m_ViewportW - m_BackgroundImage.getWidth()) >> 1;
		m_ScreenBackgroundY = (m_ViewportH - m_BackgroundImage.getHeight()) >> 1;
		
		
		m_ScreenBackgroundYCalc = m_ScreenBackgroundY << 16;
		m_ScreenBackgroundXCalc = m_ScreenBackgroundX << 16;
		
		pause =  Image.createImage( "/pause_button.png" );
		// Places the pause button just inside the bottom and right border pieces.
		PAUSE_Y = (short)(SimpleCanvas.AppHeight-pause.getHeight()-SimpleCanvas.g_frame[5].getHeight());
		PAUSE_X = (short)(240-pause.getWidth()-SimpleCanvas.g_frame[4].getWidth());
		
		artefactCellSelected = 0;
		
		
		fillCells();
		
		SimpleCanvas.loadingUpdate();
		SimpleCanvas.loadingUpdate();
		move();
		SimpleCanvas.loadingUpdate();

		// Shifting by 15 gives half the pixel size in 16.16, which puts the cursor at the centre
		// of the first cell.
		m_CursorTargetX = m_Back.getWidth() << 15;
		m_CursorTargetY = (m_Back.getHeight() << 15);
		m_CursorX = m_CursorTargetX;
		m_CursorY = m_CursorTargetY;
		
		continue_game=false;
		completeTimeOut = 0;
		
		hint1=SimpleCanvas.g_hints[18];
		hint2=SimpleCanvas.g_hints[19];
		}catch(Exception err){
			ErrorReporter.report(err);
			}
			redraw = true;
		
		}
	
	  void draw(Graphics g){
    	if(redraw){   		
    		g.drawImage( m_BackgroundImage, m_ScreenBackgroundX, m_ScreenBackgroundY + artefactCellH, 0 );
    		for(int j=0;j<TotalMarks;j++)
    			g.drawRegion(m_MarkFrame,
    	    			MarkFrame*m_MarkFrameW, 0, m_MarkFrameW , m_MarkFrameH,
    	    			0, 
    	    			m_ScreenBackgroundX + levelCompleteMarks[j][0], m_ScreenBackgroundY + levelCompleteMarks[j][1], 0);
    		// The four corner pieces sit on the corners of the target's box, pulled inward by
    		// m_SelectFrameOffset; they are drawn only after the scroll has finished.
    		if (!m_move)
    			g.drawRegion(
    	    			m_SelectFrame,
    	    			0, 0, m_SelectFrameW , m_SelectFrameH,
    	    			0, m_ScreenBackgroundX + levelData[3*currentSelected+1] + m_SelectFrameOffset, m_ScreenBackgroundY + levelData[3*currentSelected+2] + m_SelectFrameOffset + artefactCellH,
    	    			0);

    		if (!m_move)
    			g.drawRegion(
    	    			m_SelectFrame,
    	    			m_SelectFrameW, 0, m_SelectFrameW , m_SelectFrameH,
    	    			0, m_ScreenBackgroundX + levelData[3*currentSelected+1]+ artefactW - m_SelectFrameW - m_SelectFrameOffset, m_ScreenBackgroundY + levelData[3*currentSelected+2] + m_SelectFrameOffset + artefactCellH,
    	    			0);
    		if (!m_move)
    			g.drawRegion(
    	    			m_SelectFrame,
    	    			0, m_SelectFrameH, m_SelectFrameW , m_SelectFrameH,
    	    			0, m_ScreenBackgroundX + levelData[3*currentSelected+1] + m_SelectFrameOffset, m_ScreenBackgroundY + levelData[3*currentSelected+2] + artefactH - m_SelectFrameH - m_SelectFrameOffset + artefactCellH,
    	    			0);
    		if (!m_move)
    			g.drawRegion(
    	    			m_SelectFrame,
    	    			m_SelectFrameW, m_SelectFrameH, m_SelectFrameW , m_SelectFrameH,
    	    			0, m_ScreenBackgroundX + levelData[3*currentSelected+1] + artefactW - m_SelectFrameW - m_SelectFrameOffset, m_ScreenBackgroundY + levelData[3*currentSelected+2] + artefactH - m_SelectFrameH - m_SelectFrameOffset + artefactCellH,
    	    			0);

    		// The strip is painted after the picture, so it covers any part of the picture above
    		// the viewport.
    		for(int i = 0; i < artefactCellNum; i++){
        		g.drawImage( m_Back, i*artefactCellW, 0, 0 );
        	}
    		
    		SimpleCanvas.drawFrame(g,artefactCellH);
    		
    		for(int i = 0; i < artefactCellNum; i++){
    			if( artefactCell[i] > -1 ){
    				int x = i*artefactCellW + ((artefactCellW-artefactW)>>1);
    				int y = (artefactCellH-artefactH)>>1;
    				// The artefact in flight is drawn at its animated position instead of its
    				// cell, after the strip, so it appears on top.
    				if ((artefactAnimation)&&(i==artefactCellSelected)){
    					x=m_ScreenArtefactX;
    					y=m_ScreenArtefactY;
    				}
    				// The loop runs once, using the first column of the sprite row.
    				for(int j = 0;j<1;j+=1)
	        		g.drawRegion(
	    					m_ArtefactImage,
	    					j*artefactPieceW, (artefactCell[i]-artefactImageOffset)*artefactPieceH, artefactPieceW , artefactPieceH,
	    					0, x, y,
	    					0);
	        	
	        	}
        	}
    		
    		g.drawImage( pause, PAUSE_X, PAUSE_Y, 0 );
    		
    		
    	}
    }

	/**
	 * Rebuilds the strip: the current target goes into a random cell, and decoys fill the rest.
	 */
	void fillCells(){
		
			byte artefactUnique = (byte)levelData[3*currentSelected];
			int positionInQuest=0;
		for( int i = 0; i < 12; i++ ){
			if (!levelComplete[i])
				positionInQuest++;
		}
			byte randomposition= (byte)SimpleCanvas.rnd(artefactCellNum);
		
		
		artefactCell[randomposition] = (byte)artefactUnique;
		
		
		 
				
		// fill the other cells with artefacts that are still to be found
		int currentPos=0;
		for( int i = 0; i < artefactCellNum; i++ ){
			if( i != randomposition ){
			// Decoys come only from entries 0 to 6; found entries and copies of the target id are
			// skipped, and once candidates run out the cell gets -1. For example, with the target
			// at entry 2 and entries 0 and 1 found, the other cells get entries 3, 4 and 5.
			while( currentPos < 7 && (levelComplete[currentPos] || levelData[3*currentPos] == artefactUnique) ){
				currentPos++;
				
				
			}

			if( currentPos == 7 )
				artefactCell[i] = (byte)-1;
			else{
					
			
				artefactCell[i] = (byte)levelData[3*currentPos];
				
				currentPos++;
			}
		
		}}
		
		
		
		
	}
	
    /**
     * Ignored while an artefact is flying or the scene is complete; anotherCode 2, 5 or 8, or the
     * digits 4, 6 and 5, move left, move right or pick.
     */
    void keyboardEvent( int key, int anotherCode ){
    	if ((!artefactAnimation)&&(!complete)){
    		if( 2 == anotherCode || '4' == key ){
    			// Selection wraps, so left from cell 0 goes to cell 3.
    			artefactCellSelected = artefactCellSelected-1 < 0 ? (byte)(artefactCellNum-1) : (byte)(artefactCellSelected-1);
    		}
    		
    		if( 5 == anotherCode || '6' == key ){
    			artefactCellSelected = artefactCellSelected+1 < artefactCellNum ? (byte)(artefactCellSelected+1) : 0;
    		}
    		
    		if( 8 == anotherCode || '5' == key ){
    			moveNext();
    		}
    		if( key == SimpleCanvas.SOFTKEY_RIGHT ){
    			SimpleCanvas.instance.pauseApp();
    		}
    		
    		initMoveCursor = false;
    		MoveCursor = false;
			// The target is the centre of the selected cell in 16.16; for example, cell 2 with a
			// 60-pixel back gives (120+30)<<16.
			m_CursorTargetX = (artefactCellSelected*m_Back.getWidth() + (m_Back.getWidth()/2)) << 16;
			MoveCursor = true;
    	}
		
    }

	/**
	 * Sets a scroll target that centres the current entry in the viewport, clamped so the picture
	 * still covers it. For example, viewport 240, entry x 300 and image width 360 give
	 * 120-300=-180, and since -180+360 is less than 240, the target becomes -120.
	 */
	void move(){
			m_ScreenBackgroundYCalc = m_ScreenBackgroundY << 16;
			m_ScreenBackgroundXCalc = m_ScreenBackgroundX << 16;
			m_move=true;
			m_ScreenBackgroundGroundX = (m_ViewportW/2)-levelData[3*currentSelected+1];
			m_ScreenBackgroundGroundY = (m_ViewportH/2)-levelData[3*currentSelected+2];

			if( m_ScreenBackgroundGroundX > 0 )
				m_ScreenBackgroundGroundX = 0;

			if( m_ScreenBackgroundGroundX + m_BackgroundImage.getWidth() < m_ViewportW )
				m_ScreenBackgroundGroundX = m_ViewportW - m_BackgroundImage.getWidth();

			if( m_ScreenBackgroundGroundY > 0 )
				m_ScreenBackgroundGroundY = 0;

			if( m_ScreenBackgroundGroundY + m_BackgroundImage.getHeight() < m_ViewportH )
				m_ScreenBackgroundGroundY = m_ViewportH - m_BackgroundImage.getHeight();
		
			int ScreenDiffX = m_ScreenBackgroundGroundX - m_ScreenBackgroundX;
			// Acceleration is the distance in 16.16 divided by 1000; update adds time times this
			// to the velocity each frame.
			m_BackgroundGravityVy = ( ( ( m_ScreenBackgroundGroundY - m_ScreenBackgroundY ) << 16 ) ) / 1000;		
			m_BackgroundGravityVx = ( ( ( ScreenDiffX ) << 16 ) ) / 1000;
			m_BackgroundVy = 0;
			m_BackgroundVx = 0;
	}
	
	/**
	 * A correct pick starts the flight; the call update makes on landing commits the find; any
	 * other call, including a wrong pick, moves on to the next unfound entry.
	 */
	void moveNext(){
		
		if (  (artefactCell[artefactCellSelected]==levelData[3*currentSelected]) && (!artefactAnimation) )
		{
			SimpleCanvas.playSound(458753);
			m_ScreenArtefactX =  artefactCellSelected*artefactCellW + ((artefactCellW-artefactW)>>1);
			m_ScreenArtefactY = (artefactCellH-artefactH)>>1;;
			m_ScreenArtefactYCalc = m_ScreenArtefactY << 16;
			m_ScreenArtefactXCalc = m_ScreenArtefactX << 16;
			m_ArtefactVy = 0;
			m_ArtefactVx = 0;
			m_ScreenArtefactGroundY =  m_ScreenBackgroundY+levelData[3*currentSelected+2] + artefactCellH;
			m_ScreenArtefactGroundX =  m_ScreenBackgroundX+levelData[3*currentSelected+1];
			// Flight speed is the distance over 2000 per unit of time; for example, 100 px at 16
			// units per frame moves 0.8 px per frame, arriving after about 2000 units.
			m_ArtefactGravityVy = ( ( ( m_ScreenArtefactGroundY - m_ScreenArtefactY ) << 16 ) ) / 2000;
			m_ArtefactGravityVx = ( ( ( m_ScreenArtefactGroundX- m_ScreenArtefactX ) << 16 ) ) / 2000;
			artefactAnimation = true;
			// The mark position is stored now, but becomes visible only when TotalMarks is
			// incremented on landing.
			levelCompleteMarks[TotalMarks][0] = (short)(levelData[3*currentSelected+1]+(artefactW-m_MarkFrameW)/2);
			levelCompleteMarks[TotalMarks][1] = (short)(levelData[3*currentSelected+2]+artefactCellH+(artefactH-m_MarkFrameH)/2);
		}
		else{
			if ((artefactCell[artefactCellSelected]==levelData[3*currentSelected])&&(artefactAnimation==true)){
				SimpleCanvas.playSound(524294);
				artefactAnimation = false;
				levelData[3*currentSelected] = -1;
				levelComplete[currentSelected] = true;
				artefactCell[artefactCellSelected] = -1;
				TotalMarks++;
				}
			// Steps cyclically through entries 0 to 6.
			currentSelected = currentSelected < 6 ? (byte)(currentSelected+1) : 0;
		int pos=0;
		// Up to 12 more steps skip found entries; if the index still lands on a found one, the
		// scene is complete.
		while (pos<12&&levelData[3*currentSelected]==-1)
		{
			currentSelected = currentSelected < 6 ? (byte)(currentSelected+1) : 0;
			pos++;
		}
		
			if (pos==12&&levelData[3*currentSelected]==-1){
			
			complete=true;
			
			}else{
				fillCells();
				move();
				}
		}
				
		
	}
    /**
     * Drops the scene images, resets the state to INIT and clears progress, so the next update
     * reloads from scratch.
     */
    void releaseGameISpy(){
    	m_MarkFrame = m_SelectFrame = m_BackgroundImage = m_ArtefactImage = pause = null;
    	m_CurrentState = GAME_ISPY_STATE_INIT;
    	complete=false;   	
    	SimpleCanvas.updateData(false);
    	for(int i=0;i<12;i++)
        	levelComplete[i]=false;
    	try{
		// Requests collection, then sleeps 500 ms; any exception is ignored.
		c2ma.android.J2MEProxy.gc();
		Thread.sleep(500);
	}catch(Exception err){
	}
    }
    
    /**
     * Re-reads level num without reloading images, so m_Back must already be loaded; TotalMarks
     * drops to 0, hiding all marks, and errors are silently ignored.
     */
    void restart(int num){
    	try{
		InputStream is = ResourceManager.getStream( "/levels_ispy.bin" );
		DataInputStream dis = new DataInputStream( is );


		dis.skip( 35*(num) );
		TotalMarks = 0;
		for(int i=0;i<12;i++){
			levelData[i*3] = (short)dis.readByte();
			levelData[i*3+1] = (short) (dis.readShort()*240/360);
			levelData[i*3+2] = (short) (dis.readShort()*240/360);
			if (i==0)
				artefactImageOffset = levelData[0];
			
			if (levelData[i*3]>=0)
				levelComplete[i] = false;
			else { levelComplete[i] = true;}
		}
		currentSelected = 0;
		while (levelComplete[currentSelected]){
			currentSelected++;
		}
		dis.close();
		
		fillCells();
		move();
		m_CursorTargetX = m_Back.getWidth() << 15;
		m_CursorTargetY = (m_Back.getHeight() << 15);
		m_CursorX = m_CursorTargetX;
		m_CursorY = m_CursorTargetY;
		continue_game=false;
		completeTimeOut = 0;
		}catch(Exception err){
			}
		
	}
    
    void touchEvent( int x, int y ){
    	try{
    		
    	if ((!artefactAnimation)&&(!complete)){
    		if(y < artefactCellH){
    		// Cells are 60 wide, so for example x=130 selects cell 2.
    		artefactCellSelected = (byte)(x/artefactCellW);
    		
    			moveNext();
            }
    		
    		// The pause hit area is a bottom-right rectangle twice the button's size.
    		if (y>SimpleCanvas.AppHeight-(pause.getHeight()<<1)&&(x>240-(pause.getWidth()<<1))){
        		SimpleCanvas.instance.pauseApp();
        	}
    		
			
    	}
    	}catch(Exception err){
    		ErrorReporter.report(err);
        }
    }
    
   
    /**
     * Advances the scene by time; returns true while the background is scrolling, and false while
     * the scene is complete.
     */
    boolean update( long time ){
    	if( m_CurrentState == GAME_ISPY_STATE_INIT ){
    		SimpleCanvas.initLoading( (byte)13 );
    		createGameISpy( SimpleCanvas.ispy_location );
    		SimpleCanvas.loadingUpdate();
			m_CurrentState = GAME_ISPY_STATE_GAME;
		}
    	
    	if( m_CurrentState == GAME_ISPY_STATE_GAME ){
			if(MoveCursor){
				if(!initMoveCursor){
					// The cursor moves 1/100 of the distance per unit of time, so it arrives after
					// about 100 units.
					m_CursorYV =  (m_CursorTargetY - m_CursorY)/100;
					m_CursorXV =  (m_CursorTargetX - m_CursorX)/100;
					initMoveCursor = true;
				}
				else{
					
					m_CursorY += m_CursorYV*time;
					m_CursorX += (int)(m_CursorXV*time);
					
					// Clamping on each axis by the sign of the velocity snaps an overshoot back to
					// the target, so the equality check below can end the glide.
					if( m_CursorXV < 0 )
						m_CursorX = m_CursorX < m_CursorTargetX ? (int)m_CursorTargetX :m_CursorX;
					else
						if( m_CursorXV > 0 )
							m_CursorX = m_CursorX > m_CursorTargetX ? (int)m_CursorTargetX : m_CursorX;
							
					if( m_CursorYV < 0 )
						m_CursorY = m_CursorY < m_CursorTargetY ? (int)m_CursorTargetY : m_CursorY;
					else
						if( m_CursorYV > 0 )
							m_CursorY = m_CursorY > m_CursorTargetY ? (int)m_CursorTargetY : m_CursorY;
					
					
					if( m_CursorTargetX == m_CursorX && m_CursorTargetY == m_CursorY ){
						initMoveCursor = false;
						MoveCursor = false;
					}
				}
			}
			
			// Waits until more than 1000 has accumulated, then advances a frame every 100, and
			// after frame 8 restarts the wait.
			if( MarkFrameTimeDelay > 1000 ){
			if( MarkFrameTime > 100 ){
				MarkFrameTime = 0;
				if( MarkFrame+1 > 8 ){
					MarkFrameTime = 0;
					MarkFrameTimeDelay = 0;
					MarkFrame = 0;
				}
				else{
					MarkFrame++;					
				}
			}
			else
			MarkFrameTime+=time;
			}
			else
				MarkFrameTimeDelay+=time;	
			if( m_SelectFrameTime > 100 ){
				m_SelectFrameTime -= 100;
				if( m_SelectFrameMul < 0 && m_SelectFrameOffset < -2 )
					m_SelectFrameMul = 1;
				else
					if( m_SelectFrameMul > 0 && m_SelectFrameOffset > 2 )
						m_SelectFrameMul = -1;
				m_SelectFrameOffset += m_SelectFrameMul;
			}
			m_SelectFrameTime += time;
			
			// Position moves by the previous frame's velocity; the velocity is then reset to time
			// times gravity, not accumulated, so the speed is constant per unit of time.
			if (artefactAnimation){
				m_ScreenArtefactYCalc += m_ArtefactVy;
				m_ScreenArtefactXCalc += m_ArtefactVx;
				m_ArtefactVy = (int)(time*m_ArtefactGravityVy);
				m_ArtefactVx = (int)(time*m_ArtefactGravityVx);
				m_ScreenArtefactY = m_ScreenArtefactYCalc >> 16;
				m_ScreenArtefactX = m_ScreenArtefactXCalc >> 16;
				if( m_ArtefactGravityVx < 0 )
					m_ScreenArtefactX = m_ScreenArtefactX <  m_ScreenArtefactGroundX? m_ScreenArtefactGroundX :m_ScreenArtefactX;
				else
					if( m_ArtefactGravityVx > 0 )
						m_ScreenArtefactX = m_ScreenArtefactX > m_ScreenArtefactGroundX ? m_ScreenArtefactGroundX : m_ScreenArtefactX;
					
				if( m_ArtefactGravityVy < 0 )
					m_ScreenArtefactY = m_ScreenArtefactY < m_ScreenArtefactGroundY ? m_ScreenArtefactGroundY : m_ScreenArtefactY;
				else
					if( m_ArtefactGravityVy > 0 )
						m_ScreenArtefactY = m_ScreenArtefactY > m_ScreenArtefactGroundY ? m_ScreenArtefactGroundY : m_ScreenArtefactY;
				
				// On landing, moveNext commits the find and selects the next target.
				if ((m_ScreenArtefactY==m_ScreenArtefactGroundY)&&(m_ScreenArtefactX==m_ScreenArtefactGroundX))
				{
					moveNext();
				}
			}

			
	    	// Once complete, after more than 1500 units it shows the splash, advances both
	    	// location counters and releases the scene.
	    	if (complete){
	    		if (completeTimeOut>1500){
	    			
		    		redraw=false;
		    		SimpleCanvas.initSplash((byte)3, (byte)-1,SimpleCanvas.ispy_location);
		    		SimpleCanvas.g_location++;
		    		SimpleCanvas.ispy_location++;
		    		releaseGameISpy();
		    		SimpleCanvas.g_ispy = 0;
		    		SimpleCanvas.newLocation = true;
		    		SimpleCanvas.currentState = 1;
	    		}else{
	    			completeTimeOut+=time;
	    		}
	    		return false;
	    	}
			if( m_move ){

				// This groups as (!complete && Y differs) || X differs; velocity accumulates, so
				// the scroll accelerates and is clamped at the target on each axis.
				if ((!complete)&&(m_ScreenBackgroundY!=m_ScreenBackgroundGroundY)||(m_ScreenBackgroundX!=m_ScreenBackgroundGroundX)){
					m_ScreenBackgroundYCalc += m_BackgroundVy;
					m_ScreenBackgroundXCalc += m_BackgroundVx;
					m_BackgroundVy = (int) (m_BackgroundVy+((int)time*m_BackgroundGravityVy));
					m_BackgroundVx = (int) (m_BackgroundVx+((int)time*m_BackgroundGravityVx));
					m_ScreenBackgroundY = m_ScreenBackgroundYCalc >> 16;
					m_ScreenBackgroundX = m_ScreenBackgroundXCalc >> 16;
					if( m_BackgroundVx < 0 )
						m_ScreenBackgroundX = m_ScreenBackgroundX < m_ScreenBackgroundGroundX ? m_ScreenBackgroundGroundX :m_ScreenBackgroundX;
					else
						if( m_BackgroundVx > 0 )
							m_ScreenBackgroundX = m_ScreenBackgroundX > m_ScreenBackgroundGroundX ? m_ScreenBackgroundGroundX : m_ScreenBackgroundX;
						
					if( m_BackgroundVy < 0 )
						m_ScreenBackgroundY = m_ScreenBackgroundY < m_ScreenBackgroundGroundY ? m_ScreenBackgroundGroundY : m_ScreenBackgroundY;
					else
						if( m_BackgroundVy > 0 )
							m_ScreenBackgroundY = m_ScreenBackgroundY > m_ScreenBackgroundGroundY ? m_ScreenBackgroundGroundY : m_ScreenBackgroundY;
					}
					else
						m_move = false;
				}
			// A hint starts only when none is showing, so hint 126 waits until 125 has closed.
			if (hint1==false){
    			if (!SimpleCanvas.showHint){
    				SimpleCanvas.initHint((short)192, (short)(SimpleCanvas.AppHeight/3), (short)125, HINT_TIMEOUT, (byte)0);
    				hint1=true;
    				SimpleCanvas.g_hints[18] = hint1;
    			}
    		}
			if (hint2==false){
    			if (!SimpleCanvas.showHint){
    				SimpleCanvas.initHint((short)192, (short)(SimpleCanvas.AppHeight/3), (short)126, HINT_TIMEOUT, (byte)0);
    				hint2=true;
    				SimpleCanvas.g_hints[19] = hint2;
    			}
    		}
			// Restarts track 131072 whenever a different track was the last one played.
			if (SimpleCanvas.lastm_id!=131072 )
    			SimpleCanvas.playMusic(131072);
    		}
    	
    	return m_move;
    }
    
}
