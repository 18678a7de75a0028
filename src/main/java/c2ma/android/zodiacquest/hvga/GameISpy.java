/*
 * Runs a hidden-object round: a strip of four cells at the top offers item pictures, and the
 * player must pick the one that matches the item framed on a scrolling background. update drives
 * it as a state machine. The first call loads the level through createGameISpy, and later calls
 * animate the cursor, the mark sprites, the pulsing frame, the flying item and the background pan,
 * then hand control back to SimpleCanvas once the round is complete. keyboardEvent and touchEvent
 * feed choices into moveNext, which either launches the fly animation or advances to another
 * target, refilling the cells with fillCells and re-centering the view with move. draw paints the
 * current state from shared screen offsets, which are mirrored in 16.16 fixed point while moving.
 */
package c2ma.android.zodiacquest.hvga;

import errorreport.ErrorReporter;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameISpy
{

    Image                   m_BackgroundImage;
    Image                   m_ArtefactImage;
    Image                   m_SelectFrame;
    Image                   m_MarkFrame;
    Image					m_Back;
    /**
     * Screen offsets of the background; the Calc twins hold the same values scaled by 65536 so
     * fractional motion accumulates between frames.
     */
    int						m_ScreenBackgroundX, m_ScreenBackgroundY, m_ScreenBackgroundXCalc, m_ScreenBackgroundYCalc;
    int                     m_ScreenArtefactX, m_ScreenArtefactY, m_ScreenArtefactYCalc, m_ScreenArtefactXCalc;
    /**
     * Landing point for the flying item and pan target for the background, both in screen pixels.
     */
    int                     m_ScreenArtefactGroundY, m_ScreenArtefactGroundX;
    int                     m_ScreenBackgroundGroundY, m_ScreenBackgroundGroundX;
    /**
     * Per-frame velocity and per-millisecond rate for the two animations, in 16.16 fixed point.
     */
    int                     m_ArtefactVx, m_ArtefactVy, m_ArtefactGravityVx, m_ArtefactGravityVy;
    int                     m_BackgroundVx, m_BackgroundVy, m_BackgroundGravityVx, m_BackgroundGravityVy;
    
    boolean hint1 = false, hint2 = false;
    final short HINT_TIMEOUT = 10000;
    
    final byte GAME_ISPY_STATE_INIT = 0;
    final byte GAME_ISPY_STATE_GAME = 1;
    final byte GAME_ISPY_STATE_GAME_COMPLETE = 2;
    /**
     * INIT makes the next update load the level; releaseGameISpy resets to it.
     */
    byte m_CurrentState = GAME_ISPY_STATE_INIT;
    /**
     * draw paints nothing until createGameISpy sets this, and the completion timeout clears it
     * before leaving the round.
     */
    boolean redraw = false;
    
    boolean MoveCursor = false;
    boolean initMoveCursor = false;
    int m_CursorTargetX, m_CursorTargetY, m_CursorXV, m_CursorYV, m_CursorY, m_CursorX;
    
    short PAUSE_X = 280;
    short PAUSE_Y = 580;
    Image pause;
    short artefactImageOffset;
    
    /**
     * Offset that makes the selection corners pulse; update steps it by the sign held in
     * m_SelectFrameMul every 100 ms.
     */
    byte m_SelectFrameOffset=0, m_SelectFrameMul=-1;
    short m_SelectFrameTime=0;
    byte m_SelectFrameW, m_SelectFrameH;
    /**
     * When set, the next load restores found items from SimpleCanvas.g_ispylevel; createGameISpy
     * clears it afterwards.
     */
    static boolean continue_game=false;
    
    /**
     * Twelve entries of (item id, x, y); x and y are background pixels, and a negative id marks an
     * entry that is found or has no item.
     */
    short levelData[] = new short[12*3];
    
    boolean levelComplete[] = new boolean[12];
    /**
     * Positions of found-item marks in background coordinates, with the strip height already added
     * to y; TotalMarks counts the rows in use.
     */
    short levelCompleteMarks[][] = new short[12][2];
    short TotalMarks = 0;
    byte MarkFrame=0; //9 кадров
    short MarkFrameTime=0, MarkFrameTimeDelay=0;
    byte m_MarkFrameW, m_MarkFrameH;
    
    /**
     * Read in full at load, but only the first row's first two bytes are used, as item width and
     * height.
     */
    byte artefactData[][] = new byte[47][13];
    byte artefactW, artefactH;
    /**
     * Item id shown in each strip cell, or -1 for an empty cell.
     */
    byte artefactCell[];
    short artefactCellW;
    short artefactCellH;
    byte artefactPieceW = 40;
    byte artefactPieceH = 40;
    byte artefactCellNum = 4;
    byte artefactCellSelected = 0;
    
    byte currentSelected = 0;
    int m_ViewportH=0;
    int m_ViewportW=0;
    boolean m_move = false;
    boolean artefactAnimation=false;
    boolean complete=false;
    int completeTimeOut=0;
    
    public GameISpy() {
    }
    void createGameISpy(int location) {
    	try {
	        // The field's state is saved before releaseGameField and put back only when it was 1,
	        // so the release does not lose that state.
	        byte state = SimpleCanvas.instance.field.m_CurrentState;
	        SimpleCanvas.instance.field.releaseGameField();
	        if(state  == 1)
	              SimpleCanvas.instance.field.m_CurrentState = state;
	        SimpleCanvas.loadingUpdate();
	        DataInputStream input = new DataInputStream(ResourceManager.getStream("/levels_ispy.bin"));
	        input.skip(location*35); //level (c) 35 байт
	        TotalMarks = 0;
	        m_Back = Image.createImage("/artefact_back.png");
	        SimpleCanvas.loadingUpdate();
        	artefactCellH = (short) m_Back.getHeight(); 
	        for(int i=0;i<12;i++) {
	        	levelData[i*3+0] = (short) input.readByte();
	        	// Coordinates are scaled by 320/360, so 360 becomes 320 and 180 becomes 160.
	        	levelData[i*3+1] = (short) (input.readShort() * 320 / 360);
	        	levelData[i*3+2] = (short) (input.readShort() * 320 / 360);
	        	if(i == 0) {
	        		// The first entry's id is the base used to pick rows from the item picture
	        		// sheet in draw.
	        		artefactImageOffset = levelData[i*3+0];
	        	}
	            // A negative id means the slot has no item, so it counts as already done.
	            if(levelData[i*3+0] >=0 )
	                levelComplete[i] = false;
	            else
	                levelComplete[i] = true;
	            // When continuing, the saved flag replaces the one derived from the id; each saved
	            // find gets a mark at its spot and its id is set to -1 so later scans skip it.
	            if(continue_game) {
	            	levelComplete[i] = SimpleCanvas.g_ispylevel[i];
	            	if(levelComplete[i]) {
	                    levelCompleteMarks[TotalMarks][0] = (short) (levelData[i*3+1]);
	                    levelCompleteMarks[TotalMarks][1] = (short) (levelData[i*3+2] + artefactCellH);
	                    levelData[i*3+0] = -1;
	                    TotalMarks++;
	            	} 
	            }
	        } 
	        //now select first ispy
	        currentSelected = 0;
	        // Start on the first entry that is not yet done.
	        while(levelComplete[currentSelected])
	            currentSelected++;
	        input.close();
	        SimpleCanvas.loadingUpdate();
	        //Reading artefact data
	        input = new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));
	        for(int i=0;i<47;i++)
	            for(int j=0;j<13;j++)
	                artefactData[i][j] = input.readByte();
	        input.close();
	        SimpleCanvas.loadingUpdate();
	        artefactH = artefactData[0][0+1];
	        artefactW = artefactData[0][0+0];
	        artefactCell = new byte[artefactCellNum];
	        // Four cells across 320 pixels give 80-pixel cells.
	        artefactCellW = (byte) (320 / artefactCellNum);
	        SimpleCanvas.loadingUpdate();
	        m_ViewportW = 320;
	        // The artefact strip at the top takes artefactCellH pixels. The background
	        // viewport gets the remaining height.
	        m_ViewportH = SimpleCanvas.AppHeight - artefactCellH;
	        m_BackgroundImage = Image.createImage("/ispy_"+location+".png");
	        SimpleCanvas.loadingUpdate();
	        m_ArtefactImage = Image.createImage("/artefact_"+location+".png");
	        SimpleCanvas.loadingUpdate();
	        m_SelectFrame = Image.createImage("/ispy_frame.png");
	        SimpleCanvas.loadingUpdate();
	        // The frame image holds four corner pieces in a 2x2 grid, so each piece is half its
	        // width and half its height.
	        m_SelectFrameW = (byte) (m_SelectFrame.getWidth() >> 1);
	        m_SelectFrameH = (byte) (m_SelectFrame.getHeight() / 2);
	        m_MarkFrame = Image.createImage("/artefact_match.png");
	        SimpleCanvas.loadingUpdate();
	        // The mark image is a strip of nine frames side by side.
	        m_MarkFrameW = (byte) (m_MarkFrame.getWidth() / 9);
	        m_MarkFrameH = (byte) m_MarkFrame.getHeight();
	        // Restored marks sit at the item's top-left; this centres them on the item, e.g. a
	        // 40-wide item and a 20-wide mark shift the mark 10 pixels right.
	        for(int i=0;i<TotalMarks;i++) {
	            levelCompleteMarks[i][0] += (artefactW - m_MarkFrameW)/2;
	            levelCompleteMarks[i][1] += (artefactH - m_MarkFrameH)/2;
	        }
	        SimpleCanvas.loadingUpdate();
	        // Centre the background in the viewport at first; an image larger than the viewport
	        // gets a negative offset.
	        m_ScreenBackgroundX =  (m_ViewportW - m_BackgroundImage.getWidth()) >> 1;
	        m_ScreenBackgroundY =  (m_ViewportH - m_BackgroundImage.getHeight()) >> 1;
	        m_ScreenBackgroundYCalc = m_ScreenBackgroundY * 65536;
	        m_ScreenBackgroundXCalc = m_ScreenBackgroundX * 65536;
	        pause = Image.createImage("/pause_button.png");
	        // Place the pause button in the bottom-right corner, inside the screen frame pieces.
	        PAUSE_Y = (short) (SimpleCanvas.AppHeight - pause.getHeight() - SimpleCanvas.g_frame[5].getHeight());
	        PAUSE_X = (short) (320 - pause.getWidth() - SimpleCanvas.g_frame[4].getWidth() );
	
	        artefactCellSelected=0;
	        fillCells();
	        SimpleCanvas.loadingUpdate();
	        SimpleCanvas.loadingUpdate();
	        // Begin panning toward the first target so it ends up centred.
	        move();
	        SimpleCanvas.loadingUpdate();
	        // Shifting by 15 instead of 16 gives half the width in 16.16 fixed point, i.e. the
	        // centre of the first cell.
	        m_CursorTargetX = m_Back.getWidth() << 15;
	        m_CursorTargetY = m_Back.getHeight() << 15;
	        m_CursorX = m_CursorTargetX;
	        m_CursorY = m_CursorTargetY;
	        continue_game = false;
	        completeTimeOut = 0;
	        // Hints already shown in earlier sessions are not shown again.
	        hint1 = SimpleCanvas.g_hints[18];
	        hint2 = SimpleCanvas.g_hints[19];
    	}
    	catch (Exception ex){
    		// A load failure is reported, but redraw is still set below.
    		ErrorReporter.report(ex);
    	}
        redraw = true;
    }

    void draw(Graphics g) {
    	
    	if (!redraw) return;
        // The background sits below the item strip, so artefactCellH is added to its y.
        g.drawImage( m_BackgroundImage, m_ScreenBackgroundX, m_ScreenBackgroundY+ artefactCellH, 0);
        // Mark y already includes the strip height, so only the background offset is added;
        // MarkFrame picks one of the nine frames.
        for(byte i=0;i<TotalMarks;i++)
            g.drawRegion(m_MarkFrame,
            		m_MarkFrameW * MarkFrame, 0, m_MarkFrameW, m_MarkFrameH, 
            		0, levelCompleteMarks[i][0] + m_ScreenBackgroundX, levelCompleteMarks[i][1] + m_ScreenBackgroundY, 0);
        // The selection frame is hidden while the background pans, because the target's screen
        // position is still changing.
        if(!m_move)
        {
        	// Four corners are drawn around the target's box; a positive pulse offset pulls each
        	// one inward, the right and bottom pieces being placed from the item's width and
        	// height.
        	g.drawRegion(m_SelectFrame, 0, 0, m_SelectFrameW, m_SelectFrameH, 0, 
        			m_ScreenBackgroundX + levelData[currentSelected*3+1]  + m_SelectFrameOffset,
        			m_ScreenBackgroundY + levelData[currentSelected*3+2]  + m_SelectFrameOffset + artefactCellH, 0);
        	g.drawRegion(m_SelectFrame, m_SelectFrameW, 0, m_SelectFrameW, m_SelectFrameH, 0, 
        			m_ScreenBackgroundX + levelData[currentSelected*3+1] + artefactW - m_SelectFrameW - m_SelectFrameOffset ,
        			m_ScreenBackgroundY + levelData[currentSelected*3+2] + m_SelectFrameOffset + artefactCellH, 0);
        	g.drawRegion(m_SelectFrame, 0, m_SelectFrameH, m_SelectFrameW, m_SelectFrameH, 0, 
        			m_ScreenBackgroundX + levelData[currentSelected*3+1] + m_SelectFrameOffset, 
        			m_ScreenBackgroundY + levelData[currentSelected*3+2] + artefactH - m_SelectFrameH - m_SelectFrameOffset + artefactCellH, 0);
        	g.drawRegion(m_SelectFrame, m_SelectFrameW, m_SelectFrameH, m_SelectFrameW, m_SelectFrameH, 0, 
        			m_ScreenBackgroundX + levelData[currentSelected*3+1] + artefactW - m_SelectFrameW - m_SelectFrameOffset,
        			m_ScreenBackgroundY + levelData[currentSelected*3+2] + artefactH - m_SelectFrameH - m_SelectFrameOffset + artefactCellH, 0);            
        }
        // Cell backgrounds first, then the screen frame, then item pictures on top.
        for( int cell =0;  cell < artefactCellNum; cell ++){
            g.drawImage(  m_Back,  artefactCellW * cell,0,0);
 
        }
     	SimpleCanvas.drawFrame(g, artefactCellH);
        for( byte cell =0;  cell < artefactCellNum; cell ++)//Draw Artefact Cells
            if(artefactCell[cell] > -1)
            {
                // Items are centred in their cell; e.g. cell 2 with 80-wide cells and a 40-wide
                // item gives x = 160 + (80 - 40 >> 1) = 180.
                int artX = ( artefactCellW * cell) + (artefactCellW - artefactW >> 1);
                int artY = ( artefactCellH - artefactH >> 1 );
                // While the chosen item flies, it is drawn at the animated position instead of in
                // its cell.
                if(artefactAnimation && cell == artefactCellSelected){
                    artX = m_ScreenArtefactX;
                    artY = m_ScreenArtefactY;
                }
                for( byte sprite =0;  sprite < 1 ;sprite ++){
                      // The picture sheet has one 40x40 row per item id, counted from
                      // artefactImageOffset.
                      g.drawRegion( m_ArtefactImage, sprite * artefactPieceW /*x*/
                                                          , (artefactCell[cell] - artefactImageOffset) * artefactPieceH /*y*/
                                                          , artefactPieceW /*W*/
                                                          , artefactPieceH /*H*/
                                                          , 0, artX + (sprite * artefactPieceW), artY, 0);
                }

            }
        g.drawImage( pause, PAUSE_X, PAUSE_Y, 0);
    }
    
    /**
     * Fills the four strip cells: the current target's id goes into a random cell, and the other
     * cells take, in order, the next entries among indices 0 to 6 that are not done and do not
     * share the target's id. The scan resumes after the last entry taken; once it reaches 7, the
     * remaining cells are set to -1. For example, with target id 4 at index 2, a random cell of 1,
     * and entries 0 to 6 undone with distinct ids, cells 0, 2 and 3 get the ids of entries 0, 1
     * and 3.
     */
    void fillCells() {
        //Select random location
    	int found = 0;
    	for(int i= 0; i < 12; i++) {
    		if(!levelComplete[i])
    			found++;
    	}
        byte i = (byte)levelData[currentSelected*3];
        int next = 0;
        byte nextj;
        byte nextArtId ;
        byte artId = (byte)levelData[currentSelected*3];
        byte newpos = (byte)SimpleCanvas.rnd(artefactCellNum);
        artefactCell[newpos] = i;
        i=0;
        while(i<artefactCellNum)
        {
            if(i==newpos) {
                i++;
                continue;
            }
            nextj=(byte)next;
            nextArtId = artId;     
            //check for what we want
            while(nextj<7 && (levelComplete[nextj] ||  levelData[nextj*3] == nextArtId)) {
                nextj++;
            }
            if(nextj == 7)
                artefactCell[i] = -1;
            else {
                artefactCell[i] =(byte) levelData[nextj*3];
                nextArtId = (byte) levelData[nextj*3];
                next=nextj;
                next++;
            }
            
            i++;
        }
        
    }
    
    void keyboardEvent(int key,int type){
    	if(artefactAnimation || complete)
    		return;
        // 2, 5 and 8 match the MIDP Canvas values of LEFT, RIGHT and FIRE, and 52, 54 and 53 the
        // keypad keys 4, 6 and 5; left and right wrap around the four cells.
        if( 2 == type ||   52 == key){
        	artefactCellSelected = artefactCellSelected - 1 < 0 ?  (byte) (artefactCellNum-1) : (byte) (artefactCellSelected - 1);
        } 
        if( 5 == type ||   54 == key){
        	artefactCellSelected = artefactCellSelected + 1 < artefactCellNum  ? (byte) (artefactCellSelected + 1) : (byte) (0)  ;
        }
        if( 8 == type ||   53 == key){
            moveNext();
        }
        if (key == SimpleCanvas.SOFTKEY_RIGHT)
			SimpleCanvas.instance.pauseApp();
        
        initMoveCursor = false;
        MoveCursor = false;
        // Aim the cursor at the centre of the selected cell in 16.16 fixed point, e.g. cell 2 with
        // 80-wide cells gives (160 + 40) << 16; clearing initMoveCursor above makes update
        // recompute its speed.
        m_CursorTargetX = (artefactCellSelected*m_Back.getWidth()+(m_Back.getWidth()/2))<<16;
        MoveCursor = true;
    }
    
    /**
     * Sets up a pan that brings the current target to the viewport centre, clamped so the
     * background edge is not pulled inside the viewport. E.g. with a 320-wide viewport and an
     * 800-wide image, an item at x 500 gives 160 - 500 = -340, while one at x 700 gives -540,
     * clamped to 320 - 800 = -480. The rate is the distance over 1000 in 16.16 per millisecond,
     * starting from rest.
     */
    void move() {
        // Resync the fixed-point positions with the integer ones so leftovers from the last pan do
        // not carry over.
        m_ScreenBackgroundYCalc = m_ScreenBackgroundY * 65536;
        m_ScreenBackgroundXCalc = m_ScreenBackgroundX*65536;
        m_move = true;
        m_ScreenBackgroundGroundX = m_ViewportW/2 - levelData[currentSelected*3+1];
        m_ScreenBackgroundGroundY = m_ViewportH/2 - levelData[currentSelected*3+2];
        if (m_ScreenBackgroundGroundX > 0)
            m_ScreenBackgroundGroundX = 0;
        if(m_ScreenBackgroundGroundX+ m_BackgroundImage.getWidth() < m_ViewportW) 
                m_ScreenBackgroundGroundX  = m_ViewportW - m_BackgroundImage.getWidth();
        if (m_ScreenBackgroundGroundY > 0 )
            m_ScreenBackgroundGroundY = 0;
        if(m_ScreenBackgroundGroundY+ m_BackgroundImage.getHeight() < m_ViewportH)
            m_ScreenBackgroundGroundY  = m_ViewportH - m_BackgroundImage.getHeight();
        m_BackgroundGravityVy = (m_ScreenBackgroundGroundY-m_ScreenBackgroundY)* 65536/1000;
        m_BackgroundGravityVx = (m_ScreenBackgroundGroundX-m_ScreenBackgroundX)* 65536/1000;
        m_BackgroundVy = 0;
        m_BackgroundVx = 0;    
    }

    /**
     * Handles a choice in the selected cell and also the end of the flight: a match while idle
     * starts the item flying to its spot, a match while flying finalizes it, and anything else
     * falls through to choosing another target.
     */
    void moveNext() {
            if(artefactCell[artefactCellSelected] == levelData[currentSelected*3] && !artefactAnimation)
            {
            	SimpleCanvas.playSound(458753);
                m_ScreenArtefactX = ( artefactCellW * artefactCellSelected) + (artefactCellW- artefactW >> 1);
                m_ScreenArtefactY = ( artefactCellH - artefactH >> 1 );
                m_ScreenArtefactYCalc = m_ScreenArtefactY * 65536;
                m_ScreenArtefactXCalc = m_ScreenArtefactX * 65536;
                m_ArtefactVy = 0;
                m_ArtefactVx = 0;
                // The landing point is the target's spot on screen: background offset plus item
                // position, below the strip.
                m_ScreenArtefactGroundY = m_ScreenBackgroundY + levelData[currentSelected*3+2] + artefactCellH;
                m_ScreenArtefactGroundX = m_ScreenBackgroundX + levelData[currentSelected*3+1];
                // Dividing by 2000 makes the flight last about two seconds at a steady frame time,
                // since update sets the velocity to this rate times dt.
                m_ArtefactGravityVy = (m_ScreenArtefactGroundY-m_ScreenArtefactY)* 65536/2000;
                m_ArtefactGravityVx = (m_ScreenArtefactGroundX-m_ScreenArtefactX)* 65536/2000;
                artefactAnimation = true;
                //Add mark
                levelCompleteMarks[TotalMarks][0] = (short) (levelData[currentSelected*3+1] + ((artefactW - m_MarkFrameW)/2));
                levelCompleteMarks[TotalMarks][1] = (short) (levelData[currentSelected*3+2] + artefactCellH + ((artefactH - m_MarkFrameH)/2));
            }
            else {
                // Reached from update when the flying item lands: the entry and the cell are
                // cleared and the mark is counted.
                if(artefactCell[artefactCellSelected] == levelData[currentSelected*3] && artefactAnimation){
                	SimpleCanvas.playSound(524294);
                    artefactAnimation = false;
                    levelData[currentSelected*3] = -1;
                    levelComplete[currentSelected] = true;
                    artefactCell[artefactCellSelected] = -1;
                    TotalMarks++;
                }
                //Select the next object that is not found yet
                if(currentSelected  < 6)
                    currentSelected++;
                else
                    currentSelected = 0;
                // A wrong pick also reaches here and moves on to another target. Entries 0 to 6
                // are walked cyclically, skipping ids of -1, for up to 12 steps; if none is left
                // the round is complete.
                int i=0;
                while( i < 12)
                {
                    if(levelData[currentSelected*3] != -1)
                        break;
                    if(currentSelected  <6)
                        currentSelected++;
                    else
                        currentSelected = 0;
                    i++;
                }
                // Twelve steps without finding a live id mean every entry 0 to 6 is done.
                if(i==12 && levelData[currentSelected*3] == -1)
                	complete = true;
                else {
	                // Otherwise refill the cells around the new target and pan to it.
	                fillCells();
	                move();
                }
            }
        
    }
        
     /**
      * Drops image references and resets to INIT so the next update reloads the round. Completion
      * flags are cleared, so a later load starts fresh unless continue_game restores them. The
      * collection call and 500 ms sleep give the runtime time to free memory, and any exception
      * from them is ignored.
      */
     void releaseGameISpy() {
         m_MarkFrame = null;
         m_SelectFrame= null;
         m_BackgroundImage= null;
         m_ArtefactImage= null;
         pause = null;
         m_CurrentState = 0;
         complete = false;
         SimpleCanvas.updateData(false);
         for(int i=0; i < 12; i++)
        	 levelComplete[i] = false;
        try {
            c2ma.android.J2MEProxy.gc();
            Thread.sleep(500);
        } catch (Exception e) {
        	
        }     
    }
    /**
     * Re-reads the level layout and resets progress, including TotalMarks, without reloading
     * images, so it depends on createGameISpy having run first; saved progress is not restored and
     * any exception is caught and ignored.
     */
    void restart(int location) {
       try {
    	    DataInputStream input = new DataInputStream(ResourceManager.getStream("/levels_ispy.bin"));
            input.skip(location*35); //level (c) 35 байт
            TotalMarks = 0;
            for(int i=0;i<12;i++) {
                	levelData[i*3+0] = (short) input.readByte();
                	levelData[i*3+1] = (short) (input.readShort() * 320 / 360);
                	levelData[i*3+2] = (short) (input.readShort() * 320 / 360);
		        	if(i == 0) {
		        		artefactImageOffset = levelData[i*3+0];
		        	}
                if(levelData[i*3+0] >=0 )
                    levelComplete[i] = false;
                else
                {
                    levelComplete[i] = true;
                }
        	} 
               
            currentSelected = 0;
            while(levelComplete[currentSelected])
               currentSelected++;
             input.close(); 
            fillCells();
            move();
            m_CursorTargetX = m_Back.getWidth() << 15 ;
            m_CursorTargetY = m_Back.getHeight() << 15;
            m_CursorX = m_CursorTargetX;
            m_CursorY = m_CursorTargetY;
            continue_game = false;
            completeTimeOut = 0;
         
       } catch (Exception ex) { 
       }  
       
    }
     
    /**
     * Taps are ignored during the flight and after completion.
     */
    void touchEvent(int x, int y){
    	try{
    		if(artefactAnimation || complete){
    			return;
    		}
	        // A tap in the strip picks the cell under it and acts on it at once; with 80-pixel
	        // cells, x 170 gives cell 2.
	        if(y < artefactCellH) {
	        	artefactCellSelected =  (byte) (x / artefactCellW );
	        	moveNext();
	        	}
           // A bottom-right area twice the pause button's size in each direction opens the pause
           // menu.
           if ((y >(SimpleCanvas.AppHeight - (pause.getHeight()<<1)))&&(x >(320 - (pause.getWidth()<<1)))) 
	           SimpleCanvas.instance.pauseApp();
           }
		    catch (Exception ex){
			ErrorReporter.report(ex);}
   }
   /**
    * Advances the round by dt milliseconds and returns whether the background is still panning.
    */
   boolean update(long dt) {
	   if(m_CurrentState == GAME_ISPY_STATE_INIT) {
		   // Shows a loading screen that createGameISpy advances step by step.
		   SimpleCanvas.initLoading((byte) 13);
		   createGameISpy(SimpleCanvas.ispy_location);
	        SimpleCanvas.loadingUpdate();
		   m_CurrentState = GAME_ISPY_STATE_GAME;
	   }
	   if(m_CurrentState == GAME_ISPY_STATE_GAME) {	  
	        if(MoveCursor)
	        {
	            if(!initMoveCursor)
	            {
	                // Speed is one hundredth of the distance per millisecond, so the cursor
	                // arrives in about 100 ms; the clamps below stop it overshooting.
	                m_CursorYV = (m_CursorTargetY - m_CursorY) / 100;
	                m_CursorXV = (m_CursorTargetX - m_CursorX) / 100;
	                initMoveCursor = true;
	            }else
	            {
	                m_CursorY += m_CursorYV * dt;
	                m_CursorX += m_CursorXV * dt;
	                if(m_CursorXV < 0 )
	                    m_CursorX = m_CursorX < m_CursorTargetX ? m_CursorTargetX : m_CursorX;
	                else if(m_CursorXV > 0)
	                    m_CursorX = m_CursorX > m_CursorTargetX ? m_CursorTargetX : m_CursorX;
	                if(m_CursorYV < 0)
	                    m_CursorY = m_CursorY < m_CursorTargetY ? m_CursorTargetY : m_CursorY;
	                else if(m_CursorYV > 0)
	                    m_CursorY = m_CursorY > m_CursorTargetY ? m_CursorTargetY : m_CursorY;
	                if(m_CursorTargetX == m_CursorX && m_CursorTargetY == m_CursorY)
	                {
	                    initMoveCursor = false;
	                    MoveCursor = false;
	                }
	            }
	        }
	        // Marks wait 1000 ms, then play their nine frames about 100 ms apart, then reset and
	        // wait again.
	        if(MarkFrameTimeDelay > 1000)
	        {
	            if(MarkFrameTime > 100)
	            {
	                MarkFrameTime = 0;
	                if(MarkFrame+1 > 8)
	                {
	                    MarkFrameTime = 0;
	                    MarkFrameTimeDelay = 0;
	                    MarkFrame = 0;
	                }
	                else
	                    MarkFrame++;
	            }
	            else
	                MarkFrameTime += dt;
	        }
	        else
	            MarkFrameTimeDelay += dt;       
	
	        // Every 100 ms the offset steps by one and turns around past ±2, so it swings between
	        // -3 and 3.
	        if(m_SelectFrameTime > 100 )
	        {
	            // Subtracting instead of zeroing keeps the leftover time.
	            m_SelectFrameTime -= 100;
	
	            if(m_SelectFrameMul < 0 && m_SelectFrameOffset < -2)
	            {
	                m_SelectFrameMul = 1;
	            }
	            else if(m_SelectFrameMul > 0 && m_SelectFrameOffset > 2) {
	                m_SelectFrameMul = -1;
	            }
	            m_SelectFrameOffset += m_SelectFrameMul;
	        }
	        m_SelectFrameTime += dt;
	
	        
	        if(artefactAnimation)
	        {
	            // Position advances by the last frame's velocity before the new velocity is set
	            // from dt, so speed follows the frame time instead of building up.
	            m_ScreenArtefactYCalc += m_ArtefactVy;
	            m_ScreenArtefactXCalc += m_ArtefactVx;
	            
	     
	            m_ArtefactVy = m_ArtefactGravityVy * (int)dt;
	            m_ArtefactVx = m_ArtefactGravityVx * (int)dt;
	            m_ScreenArtefactX = m_ScreenArtefactXCalc >> 16;
	            m_ScreenArtefactY = m_ScreenArtefactYCalc >> 16;
	            // Clamp to the landing point on each axis of motion; once both match, moveNext
	            // counts the find.
	            if(m_ArtefactGravityVx < 0 )
	                m_ScreenArtefactX = m_ScreenArtefactX < m_ScreenArtefactGroundX ? m_ScreenArtefactGroundX : m_ScreenArtefactX;
	            else if(m_ArtefactGravityVx > 0)
	                m_ScreenArtefactX = m_ScreenArtefactX > m_ScreenArtefactGroundX ? m_ScreenArtefactGroundX : m_ScreenArtefactX;
	            if(m_ArtefactGravityVy < 0)
	                m_ScreenArtefactY = m_ScreenArtefactY < m_ScreenArtefactGroundY ? m_ScreenArtefactGroundY : m_ScreenArtefactY;
	            else if(m_ArtefactGravityVy > 0)
	                m_ScreenArtefactY = m_ScreenArtefactY > m_ScreenArtefactGroundY ? m_ScreenArtefactGroundY : m_ScreenArtefactY;
	            if (m_ScreenArtefactY == m_ScreenArtefactGroundY && m_ScreenArtefactX == m_ScreenArtefactGroundX) {
	            	moveNext();
	        	}
	        }
	        if(complete) {
		        // Hold the finished screen for 1500 ms, then show the splash, advance to the next
		        // location and release this round.
		        if (completeTimeOut > 1500) {
		            redraw = false;
		            SimpleCanvas.initSplash((byte)3,(byte)-1, SimpleCanvas.ispy_location);
		            SimpleCanvas.g_location++;
		            SimpleCanvas.ispy_location++;
		            releaseGameISpy();
		            SimpleCanvas.g_ispy = 0;
		            SimpleCanvas.newLocation = true;
		        	SimpleCanvas.currentState = 1;
		        }
		        else
		       	 completeTimeOut += dt;
		        // Returning here skips the pan and the hints once the round is complete.
		        return false;
	        }
	        if (m_move) {
		        // Unlike the flight, the pan accelerates, since the velocity grows by the rate
		        // times dt each frame; it stops, bringing back the selection frame, when both axes
		        // reach the target.
		        if ((!complete && m_ScreenBackgroundY != m_ScreenBackgroundGroundY) || m_ScreenBackgroundX != m_ScreenBackgroundGroundX) {
		            m_ScreenBackgroundYCalc += m_BackgroundVy;
		            m_ScreenBackgroundXCalc += m_BackgroundVx;
		     
		            m_BackgroundVy += m_BackgroundGravityVy * dt;
		            m_BackgroundVx += m_BackgroundGravityVx * dt;
		            m_ScreenBackgroundY = m_ScreenBackgroundYCalc >> 16;
		            m_ScreenBackgroundX = m_ScreenBackgroundXCalc >> 16;
		            if(m_BackgroundVx < 0)
		                m_ScreenBackgroundX = m_ScreenBackgroundX < m_ScreenBackgroundGroundX ? m_ScreenBackgroundGroundX : m_ScreenBackgroundX;
		            else if(m_BackgroundVx > 0)
		                m_ScreenBackgroundX = m_ScreenBackgroundX > m_ScreenBackgroundGroundX ? m_ScreenBackgroundGroundX : m_ScreenBackgroundX;
		            if(m_BackgroundVy < 0)
		                m_ScreenBackgroundY = m_ScreenBackgroundY < m_ScreenBackgroundGroundY ? m_ScreenBackgroundGroundY : m_ScreenBackgroundY;
		            else if(m_BackgroundVy > 0)
		                m_ScreenBackgroundY = m_ScreenBackgroundY > m_ScreenBackgroundGroundY ? m_ScreenBackgroundGroundY : m_ScreenBackgroundY;
		      
		        }
		        else
		        	m_move = false;
	        } 
            // Hints 125 and 126 are shown once each, the second only after the first has closed,
            // and the shown flags are stored in g_hints.
            if(!SimpleCanvas.showHint && !hint1){
				SimpleCanvas.initHint((short) 256, 
						(short) (SimpleCanvas.AppHeight/3),  (short) 125, HINT_TIMEOUT,(byte)0);
				hint1 = true;
				SimpleCanvas.g_hints[18] = hint1;
			}
            if(!SimpleCanvas.showHint && !hint2){
				SimpleCanvas.initHint((short) 256, 
						(short) (SimpleCanvas.AppHeight/3),  (short) 126, HINT_TIMEOUT,(byte)0);
				hint2 = true;
				SimpleCanvas.g_hints[19] = hint2;
			}
		  	// Restart this round's music if another track is current.
		  	if(SimpleCanvas.lastm_id!= 131072){
		  		SimpleCanvas.playMusic(131072);
		  	}
	   }
	   return m_move;
   }
}
