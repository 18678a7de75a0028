/*
 * Runs a find-the-spot mini game: a large scene image scrolls so that the current target spot is
 * centred, and a strip of four cells across the top offers artefact pieces, one of which belongs
 * to that spot. update() drives everything: on the first call it loads the level through
 * createGameISpy, and afterwards it advances the cursor, the mark and frame animations, the flying
 * piece and the scene pan each frame. Key and touch input feed moveNext(), which checks the chosen
 * cell, starts the flight, finishes it on landing, picks the next target, and then calls
 * fillCells() and move(). draw() only reads the shared fields. Moving positions are kept as 16.16
 * fixed-point "Calc" values, and the drawn pixel positions are those values shifted right by 16.
 */
package c2ma.android.zodiacquest.qhd;

import errorreport.ErrorReporter;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class GameISpy {
/**
 * When set before createGameISpy, the completion flags come from SimpleCanvas.g_ispylevel instead
 * of the level file; both load paths clear it again.
 */
static boolean continue_game=false;
/**
 * Display time handed to SimpleCanvas.initHint for both hints, in the same units as the update
 * delta.
 */
final short HINT_TIMEOUT = 10000;
/**
 * True once the matching hint has been shown; the value is loaded from and saved to
 * SimpleCanvas.g_hints[18] and [19], so each hint appears once across sessions.
 */
boolean hint1 = false;
boolean hint2 = false;

/**
 * Values of m_CurrentState: INIT makes the next update load the level, GAME runs it, and
 * GAME_COMPLETE is never assigned here.
 */
final byte GAME_ISPY_STATE_INIT=0;
final byte GAME_ISPY_STATE_GAME=1;
final byte GAME_ISPY_STATE_GAME_COMPLETE=2;
byte m_CurrentState;

Image pause;
/**
 * draw() does nothing until loading has finished, and again after completion hands control back.
 */
boolean redraw=false;
/**
 * MoveCursor asks update to ease the cursor toward its target, and initMoveCursor records whether
 * the step velocity for that move has been computed yet.
 */
boolean MoveCursor=false;
boolean initMoveCursor=false;

/**
 * Placeholders only, because createGameISpy replaces both from the pause image and frame sizes.
 */
short PAUSE_X = 280;
short PAUSE_Y = 580;

public GameISpy()
{
	m_CurrentState=GAME_ISPY_STATE_INIT;	
}

/**
 * Inset of the four select-frame corners, stepped by m_SelectFrameMul every 100 ms so that it
 * swings between -3 and 3.
 */
byte m_SelectFrameOffset = 0;
byte m_SelectFrameMul =-1;
short m_SelectFrameTime=0;
Image m_SelectFrame;
/**
 * Half the select-frame image size, so each of its four quadrants is one corner piece.
 */
byte m_SelectFrameW;
byte m_SelectFrameH;

/**
 * Three shorts per entry: the artefact id (-1 once found), then x and y of the spot in scene
 * pixels, scaled by 540/360 when loaded.
 */
short levelData[]=new short[12*3];//map offset
boolean levelComplete[]=new boolean[12];
/**
 * Scene-relative top-left corners of the match marks, filled in the order pieces are placed; only
 * the first TotalMarks rows are drawn.
 */
short levelCompleteMarks[][]=new short[12][2];

short TotalMarks=0;
Image m_MarkFrame;
byte  m_MarkFrameW;
byte m_MarkFrameH;
/**
 * Column, from 0 to 8, of the nine-frame mark strip that is shared by all marks.
 */
byte MarkFrame=0;
short MarkFrameTime=0;
/**
 * Counts up to 1000 between plays of the mark animation; MarkFrameTime then steps a frame every
 * 100 ms.
 */
short MarkFrameTimeDelay=0;


Image m_ArtefactImage;
/**
 * Id of entry 0; an id minus this value gives the row of that piece in the artefact image.
 */
short artefactImageOffset;
Image m_BackgroundImage;
/**
 * The whole artefact table is read, but only row 0 is used here: [0][0] is the piece width and
 * [0][1] is its height.
 */
byte artefactData[][]=new byte[47][13];
byte artefactW,artefactH;
short artefactCellW,artefactCellH;
/**
 * Size of one piece cell in the artefact image, used as the source rectangle in draw().
 */
byte artefactPieceW=67;
byte artefactPieceH=67;
byte artefactCellNum=4;

Image m_Back;//фон для cell
/**
 * Index of the top cell chosen by keys or touch, from 0 to artefactCellNum-1.
 */
byte artefactCellSelected=0;
/**
 * Index of the current target entry in levelData; moveNext() only steps it through entries 0 to 6.
 */
byte currentSelected=0;
/**
 * Artefact id shown in each top cell, or -1 for an empty cell.
 */
byte artefactCell[];
//offset для target, расположение
int m_ScreenBackgroundX;
int m_ScreenBackgroundY;
/**
 * 16.16 copies of the scene position, where the sub-pixel motion accumulates.
 */
int m_ScreenBackgroundXCalc;
int m_ScreenBackgroundYCalc;
/**
 * Scene position that move() aims for, clamped so that the image keeps covering the viewport.
 */
int m_ScreenBackgroundGroundX;
int m_ScreenBackgroundGroundY;
/**
 * Per-frame 16.16 step of the scene; it grows by gravity times delta, so the pan speeds up.
 */
int m_BackgroundVx;
int m_BackgroundVy;
int m_BackgroundGravityVx;
int m_BackgroundGravityVy;
/**
 * Drawn position of the flying piece while artefactAnimation is set, with its 16.16 copies, step,
 * rate and landing point below.
 */
int m_ScreenArtefactX;
int m_ScreenArtefactY;
int m_ScreenArtefactXCalc;
int m_ScreenArtefactYCalc;
int m_ArtefactVx;
int m_ArtefactVy;
int m_ArtefactGravityVx;
int m_ArtefactGravityVy;
int m_ScreenArtefactGroundX;
int m_ScreenArtefactGroundY;
//offset для cell
int m_CursorX;
int m_CursorY;
/**
 * 16.16 cursor goal; update() moves m_CursorX/Y toward it at the step stored in m_CursorXV/YV.
 */
int m_CursorTargetX;
int m_CursorTargetY;
int m_CursorXV;
int m_CursorYV;

/**
 * The scene area below the cell strip: 540 wide, and the app height minus the strip height.
 */
int m_ViewportW=0;
int m_ViewportH=0;
/**
 * True while the scene pans toward a new target; the select frame is hidden during the pan.
 */
boolean m_move=false;

boolean artefactAnimation=false;
boolean complete=false;
/**
 * Milliseconds counted after all targets are found, before control returns to the map.
 */
int completeTimeOut=0;

void createGameISpy(int level)
{
try
{	
	// The field state is saved before release and restored when it was 1, so releasing the field
	// does not lose that state.
	byte currentState=SimpleCanvas.instance.field.m_CurrentState;
	SimpleCanvas.instance.field.releaseGameField();
	if(currentState==1)
		SimpleCanvas.instance.field.m_CurrentState=currentState;
	
	SimpleCanvas.loadingUpdate();
	DataInputStream is = new DataInputStream(ResourceManager.getStream("/levels_ispy.bin"));
	// Skips level*35 bytes to reach this level's entries.
	is.skip(level*35);
	//marks
	TotalMarks=0;	
	m_Back = Image.createImage("/artefact_back.png");
	SimpleCanvas.loadingUpdate();
	artefactCellH=(short)m_Back.getHeight();
	
	for (int i = 0; i < 12; i++)
	{		
		// Each entry reads a signed id byte and two shorts; the shorts are scaled by 540/360, so
		// 120 becomes 180.
		levelData[i*3]=is.readByte();
			levelData[i*3+1]=(short) (540*is.readShort()/360);
			levelData[i*3+2]=(short)(540*is.readShort()/360);			
			if(i==0)artefactImageOffset=levelData[0];
			
			if(levelData[i*3]>=0)levelComplete[i]=false;
			else levelComplete[i]=true;
			// Restored completions become marks at their spot, moved down by the strip height, and
			// their ids are set to -1 so that no target loop picks them.
			if(continue_game)
			{				
				levelComplete[i]=SimpleCanvas.g_ispylevel[i];		
				if(levelComplete[i])
				{
					levelCompleteMarks[TotalMarks][0]=levelData[i*3+1];
					levelCompleteMarks[TotalMarks][1]=(short)(levelData[i*3+2]+artefactCellH);
					levelData[i*3]=-1;
					TotalMarks++;
				}				
			}
	}
	currentSelected=0;
	// Starts on the first entry not yet complete.
	while(levelComplete[currentSelected]==true)
		currentSelected++;
	
	is.close();
	SimpleCanvas.loadingUpdate();
	is = new DataInputStream(ResourceManager.getStream("/levels_ispy_artefact.bin"));
	
	for(int i=0;i<artefactData.length;i++)
	for (int j=0;j<artefactData[i].length;j++)		
	{
		artefactData[i][j]=is.readByte();
	}
	is.close();	
	SimpleCanvas.loadingUpdate();	
	artefactH=artefactData[0][1];
	artefactW=artefactData[0][0];
	
	artefactCell=new byte[artefactCellNum];
	// 540/4 gives 135-pixel cells.
	artefactCellW = (short)(540/artefactCellNum);
	
	SimpleCanvas.loadingUpdate();	
	m_ViewportW=540;
	// The strip takes artefactCellH at the top, and the scene uses the rest.
	m_ViewportH = SimpleCanvas.AppHeight-artefactCellH;
	
	
	m_BackgroundImage=Image.createImage("/ispy_"+level+".png");
	SimpleCanvas.loadingUpdate();	
	m_ArtefactImage=Image.createImage("/artefact_"+level+".png");	
	SimpleCanvas.loadingUpdate();	
	m_SelectFrame=Image.createImage("/ispy_frame.png");	
	SimpleCanvas.loadingUpdate();	
	m_SelectFrameW=(byte) (m_SelectFrame.getWidth()>>1);
	m_SelectFrameH=(byte) (m_SelectFrame.getHeight()>>1);
	
	
	m_MarkFrame=Image.createImage("/artefact_match.png");
	SimpleCanvas.loadingUpdate();	
	// The mark image holds nine equal frames side by side.
	m_MarkFrameW= (byte) (m_MarkFrame.getWidth()/9);
	m_MarkFrameH= (byte)m_MarkFrame.getHeight();
	// Restored marks are centred once the artefact and mark sizes are known.
	for(int z=0;z<TotalMarks;z++)
	{
		levelCompleteMarks[z][0]+=(artefactW-m_MarkFrameW)/2;
		levelCompleteMarks[z][1]+=(artefactH-m_MarkFrameH)/2;
	}
	
	SimpleCanvas.loadingUpdate();	
	// Centres the scene in the viewport; an 810-wide image in a 540 viewport starts at -135.
	m_ScreenBackgroundX = (m_ViewportW-m_BackgroundImage.getWidth())>>1;
	m_ScreenBackgroundY = (m_ViewportH-m_BackgroundImage.getHeight())>>1;
																
			
	m_ScreenBackgroundYCalc=m_ScreenBackgroundY<<16;
	m_ScreenBackgroundXCalc=m_ScreenBackgroundX<<16;
	
	
	pause=Image.createImage("/pause_button.png");
	
	// Places the pause button in the bottom-right corner, inside the frame borders given by
	// g_frame[5] and g_frame[4].
	PAUSE_Y= (short) (SimpleCanvas.AppHeight-pause.getHeight()-SimpleCanvas.g_frame[5].getHeight());
	PAUSE_X=(short)(540-pause.getWidth()-SimpleCanvas.g_frame[4].getWidth());
	artefactCellSelected=0;
	
	fillCells();
	SimpleCanvas.loadingUpdate();	
		
	SimpleCanvas.loadingUpdate();
	move();
	
	SimpleCanvas.loadingUpdate();	
	// Shifting left by 15 equals half the size in 16.16, which puts the cursor at the centre of
	// the first cell.
	m_CursorTargetX=(m_Back.getWidth())<<15;
	m_CursorTargetY=(m_Back.getHeight())<<15;
	m_CursorX=m_CursorTargetX ;
	m_CursorY=m_CursorTargetY;
	
	continue_game=false;
	completeTimeOut=0;

	hint1 = SimpleCanvas.g_hints[18];
	hint2 = SimpleCanvas.g_hints[19];
	

}
catch (Exception e) 
{
	ErrorReporter.report(e);
}
redraw=true;

}

void draw(Graphics g)
{
if(redraw==false)
	return ;

g.drawImage(m_BackgroundImage, m_ScreenBackgroundX, m_ScreenBackgroundY+artefactCellH, 0);										

for(int z=0;z<TotalMarks;z++)
{
	// Every mark uses the same animation column, so all of them flash together.
	g.drawRegion(m_MarkFrame,
		m_MarkFrameW*MarkFrame,0, m_MarkFrameW, m_MarkFrameH,
		Sprite.TRANS_NONE,
		m_ScreenBackgroundX+levelCompleteMarks[z][0], m_ScreenBackgroundY+levelCompleteMarks[z][1], 0);
}

// Four corner quadrants bracket the target's artefactW by artefactH box, each moved inward by the
// pulsing offset.
if(!m_move)
{
	//offset target
	g.drawRegion(m_SelectFrame,
			0,0, m_SelectFrameW, m_SelectFrameH,
			Sprite.TRANS_NONE,
			(m_ScreenBackgroundX+levelData[currentSelected*3+1])+this.m_SelectFrameOffset,
			((m_ScreenBackgroundY+levelData[currentSelected*3+2])+this.m_SelectFrameOffset)+artefactCellH, 0);
	g.drawRegion(m_SelectFrame,
			m_SelectFrameW,0, m_SelectFrameW, m_SelectFrameH,
			Sprite.TRANS_NONE,
			-this.m_SelectFrameOffset+(m_ScreenBackgroundX+levelData[currentSelected*3+1])-m_SelectFrameW+artefactW,
			(this.m_SelectFrameOffset+(m_ScreenBackgroundY+levelData[currentSelected*3+2]))+artefactCellH, 0);
	
	
	g.drawRegion(m_SelectFrame,
			0,m_SelectFrameH, m_SelectFrameW, m_SelectFrameH,
			Sprite.TRANS_NONE,
			(m_ScreenBackgroundX+levelData[currentSelected*3+1])+this.m_SelectFrameOffset,
			((m_ScreenBackgroundY+levelData[currentSelected*3+2]+artefactH)-m_SelectFrameH-this.m_SelectFrameOffset)+artefactCellH, 0);
	g.drawRegion(m_SelectFrame,
			m_SelectFrameW,m_SelectFrameH, m_SelectFrameW, m_SelectFrameH,
			Sprite.TRANS_NONE,
			-this.m_SelectFrameOffset+(m_ScreenBackgroundX+levelData[currentSelected*3+1])-m_SelectFrameW+artefactW,
			(-this.m_SelectFrameOffset+((m_ScreenBackgroundY+levelData[currentSelected*3+2]+artefactH)-m_SelectFrameH))+artefactCellH, 0);
}
// Cell backgrounds and the strip frame are drawn before the pieces so that the pieces sit on top.
for(int i=0;i<artefactCellNum;i++)
g.drawImage(m_Back, i*artefactCellW, 0, 0);

SimpleCanvas.drawFrame(g,artefactCellH);
for(int i=0;i<artefactCellNum;i++)
{
	if(artefactCell[i]>-1)
	{
		// Centres the piece in its cell horizontally and in the strip vertically; for a 135-wide
		// cell and a 67-wide piece that gives x = 135*i + 34.
		int x = artefactCellW*i+((artefactCellW-artefactW)>>1);
		int y=artefactCellH-artefactH;
		y=y>>1;
		// The selected cell's piece follows the flight position instead, so it appears to leave
		// the strip.
		if(artefactAnimation && i==artefactCellSelected)
		{
			x=m_ScreenArtefactX;
			y=m_ScreenArtefactY;
		}
		for(int j=0;j<1;j++)
		
		g.drawRegion(m_ArtefactImage, 
			j*artefactPieceW,artefactPieceH*(artefactCell[i]-artefactImageOffset), artefactPieceW, artefactPieceH, 
						Sprite.TRANS_NONE, x+0,y, 0);
	}
		
		
}

g.drawImage(pause, PAUSE_X, PAUSE_Y, 0);

}

void fillCells(){
// The correct piece goes into a random cell, and the other cells take decoy ids.
byte my=(byte) levelData[currentSelected*3];
byte rand=0;
int y=0;
while(y<12)
{
	if(levelComplete[y]==false) rand++;
	y++;
}

int currentposCell=(byte) SimpleCanvas.rnd(artefactCellNum);
artefactCell[currentposCell]=my;
int currentActive=0;	
for(int i=0;i<artefactCellNum;i++)
{		
	if(i!=currentposCell)
	{
		byte next=(byte) (currentActive);
		// Decoys come from entries 0 to 6, skipping completed entries and any with the target's
		// id; currentActive moves past each one used, so a decoy appears only once, and a cell
		// becomes empty when the entries run out.
		while(next<7&&(levelComplete[next]||levelData[next*3]==my))
		{
			next++;
		}
		
		if(next==7)artefactCell[i]=-1;
		else 
		{								
				artefactCell[i]=(byte) (levelData[next*3]);
			currentActive=(byte) (next+1);					
		}
	}						
}
}

void keyboardEvent(int type,int keycode)
{
// Input is ignored while a piece flies and after completion.
if(artefactAnimation||complete)return ;
	if(Canvas.LEFT==keycode || '4' == type)
	{
		// Left and right wrap around, so left from cell 0 selects cell 3.
		artefactCellSelected= (byte)((artefactCellSelected-1 < 0?(byte)(artefactCellNum -1):(byte)(artefactCellSelected-1)));//artefactCellSelected-1
	}
	if(Canvas.RIGHT==keycode || '6'==type)
	{
		artefactCellSelected= (byte)((artefactCellSelected+1 < artefactCellNum?(byte)(artefactCellSelected+1):(byte)0));	//artefactCellSelected+1
	}
	if(Canvas.FIRE==keycode || '5' == type) moveNext();
	if(type==SimpleCanvas.SOFTKEY_RIGHT) SimpleCanvas.instance.pauseApp();
	initMoveCursor=false;
	MoveCursor=false;
	// Aims the cursor at the centre of the selected cell; for cell 2 with 135-wide cells that is
	// (270+67)<<16.
	m_CursorTargetX=((artefactCellSelected*m_Back.getWidth()+(m_Back.getWidth()/2))<<16);
	MoveCursor=true;
}

void move()
{
// Resyncs the 16.16 values with the pixel position so the pan starts from the drawn spot.
m_ScreenBackgroundYCalc=m_ScreenBackgroundY<<16;
m_ScreenBackgroundXCalc=m_ScreenBackgroundX<<16;
m_move=true;
// Aims to centre the target, then clamps so that no edge of the scene enters the viewport: with a
// 540 viewport and an 810 image, target x 700 gives 270-700 = -430, which is clamped to -270.
m_ScreenBackgroundGroundX = m_ViewportW/2-levelData[currentSelected*3+1];
m_ScreenBackgroundGroundY = m_ViewportH/2-levelData[currentSelected*3+2];
if(m_ScreenBackgroundGroundX>0)
	m_ScreenBackgroundGroundX=0;
if(m_ScreenBackgroundGroundX+m_BackgroundImage.getWidth()<m_ViewportW)
	m_ScreenBackgroundGroundX=	m_ViewportW-m_BackgroundImage.getWidth();
if(m_ScreenBackgroundGroundY>0)
	m_ScreenBackgroundGroundY=0;
if(m_ScreenBackgroundGroundY+m_BackgroundImage.getHeight()<m_ViewportH)
	m_ScreenBackgroundGroundY=m_ViewportH-m_BackgroundImage.getHeight();
	
int distance = m_ScreenBackgroundGroundX-m_ScreenBackgroundX; 
int distanceY = m_ScreenBackgroundGroundY-m_ScreenBackgroundY;
// distance*65536/1000 is a 16.16 acceleration per unit of delta, and the velocity starts at zero,
// so the pan begins slowly.
m_BackgroundGravityVy=distanceY*65536/1000;
m_BackgroundGravityVx=distance*65536/1000;
m_BackgroundVy=0;
m_BackgroundVx=0;
}

void moveNext()
{
	// Correct cell, first call: the piece starts flying from its cell to the target spot on
	// screen, and the mark position is stored now, though TotalMarks grows only on landing.
	if(artefactCell[artefactCellSelected]==levelData[currentSelected*3]&&!artefactAnimation)
	{
		SimpleCanvas.playSound(458753);
		m_ScreenArtefactX = artefactCellW*artefactCellSelected+((artefactCellW-artefactW)>>1);
		m_ScreenArtefactY=artefactCellH-artefactH;
		m_ScreenArtefactY=m_ScreenArtefactY>>1;
		m_ScreenArtefactYCalc=m_ScreenArtefactY<<16;
		m_ScreenArtefactXCalc=m_ScreenArtefactX<<16;
		m_ArtefactVy=0;
		m_ArtefactVx=0;
		m_ScreenArtefactGroundY=m_ScreenBackgroundY+levelData[currentSelected*3+2]+artefactCellH;
		m_ScreenArtefactGroundX=m_ScreenBackgroundX+levelData[currentSelected*3+1];
				
		int distanceY = m_ScreenArtefactGroundY-m_ScreenArtefactY; 
		int distanceX = m_ScreenArtefactGroundX-m_ScreenArtefactX; 
								
		
		// The flight rate is distance*65536/2000; update() sets the step to delta times this
		// value, so a 400-pixel flight moves about 4 pixels per 20 ms frame.
		m_ArtefactGravityVy=distanceY*65536/2000;
		m_ArtefactGravityVx=distanceX*65536/2000;
		artefactAnimation=true;
		levelCompleteMarks[TotalMarks][0]=(short)((levelData[currentSelected*3+1]+(artefactW-m_MarkFrameW)/2));
		levelCompleteMarks[TotalMarks][1]=(short)(levelData[currentSelected*3+2]+artefactCellH+(artefactH-m_MarkFrameH)/2);
	}
	else
	{
		// Second call, made by update() when the piece lands: this marks the entry found, empties
		// the cell and counts the mark.
		if(artefactCell[artefactCellSelected]==levelData[currentSelected*3]&&artefactAnimation)
		{
			SimpleCanvas.playSound(524294);
			artefactAnimation=false;
			levelData[currentSelected*3]=-1;
			levelComplete[currentSelected]=true;
			artefactCell[artefactCellSelected]=-1;
			TotalMarks++;
		}
		
		// Wrong picks also reach here, so the target moves on even without a match; the index
		// wraps from 6 to 0.
		currentSelected=(byte) ((currentSelected<6?currentSelected+1:0));		
		
		//If complete
		int i=0;
		// Skips found entries, stopping after 12 steps; if the entry reached after those steps is
		// still found, the level is complete.
		while(levelData[currentSelected*3]==-1 && i<12)
		{
		   currentSelected=(byte) ((currentSelected<6?currentSelected+1:0));	
		   i++;
		}
		
		
		if(i==12&&levelData[currentSelected*3]==-1)
			complete=true;
		else
		{
		fillCells();
		move();
		}
	}
}

void releaseGameISpy()
{
m_MarkFrame=null;	
m_SelectFrame=null;
m_BackgroundImage=null;
m_ArtefactImage=null;
pause=null;
// Sets the state back to INIT, so the next update reloads a level.
m_CurrentState=0;
complete=false;
SimpleCanvas.updateData(false);
for(int i=0;i<12;i++)
	levelComplete[i]=false;
try 
{
	// Requests garbage collection and waits 500 ms, and any exception from this is ignored.
	c2ma.android.J2MEProxy.gc();
	Thread.sleep(500);
}catch (Exception e) {}
}

void restart(int level)
{
	try
	{
		
		// Reloads the level data the same way as createGameISpy but keeps the loaded images, does
		// not restore saved completion, and clears all marks.
		DataInputStream is = new DataInputStream(ResourceManager.getStream("/levels_ispy.bin"));
		is.skip((level*35));
		//marks
		TotalMarks=0;
		
		for (int i = 0; i < 12; i++)
		{					
			levelData[i*3]=is.readByte();
				levelData[i*3+1]=(short)(540*is.readShort()/360);
				levelData[i*3+2]=(short)(540*is.readShort()/360);			
				if(i==0)artefactImageOffset=levelData[0];
				
				if(levelData[i*3]>=0)levelComplete[i]=false;
				else levelComplete[i]=true;			
		}				
		
		currentSelected=0;
		while(levelComplete[currentSelected]==true)
			currentSelected++;
		
		is.close();
													
			
		fillCells();
		move();	
		m_CursorTargetX=(m_Back.getWidth())<<15;
		m_CursorTargetY=(m_Back.getHeight())<<15;
		m_CursorX=m_CursorTargetX ;
		m_CursorY=m_CursorTargetY;
		
		continue_game=false;
		completeTimeOut=0;
	}
	catch (Exception e) 
	{
		
	}
}

void touchEvent(int __x,int __y)
{
try
{
if(artefactAnimation||complete)return ;	
if(__y<artefactCellH)
{
	// A touch in the strip picks the cell by x; x = 300 gives cell 2, and the pick is acted on at
	// once.
	artefactCellSelected=(byte)(__x/artefactCellW);
	moveNext();
}

// The pause hit area is twice the button's size, measured from the bottom-right corner.
if(__y>SimpleCanvas.AppHeight-(pause.getHeight()<<1) &&
	 __x>540-(pause.getWidth()<<1))
	SimpleCanvas.instance.pauseApp();

}
catch (Exception e) 
{
	ErrorReporter.report(e);
}
}
 boolean update(long delta) {
		
		if(m_CurrentState==GAME_ISPY_STATE_INIT)
		{
			// The first update performs the whole load, showing loading progress, and then
			// switches to GAME.
			SimpleCanvas.initLoading((byte)13);
			createGameISpy(SimpleCanvas.ispy_location);
			SimpleCanvas.loadingUpdate();	
			
			m_CurrentState=GAME_ISPY_STATE_GAME;
			
		}
		if(m_CurrentState==GAME_ISPY_STATE_GAME)
		{
		if(MoveCursor)
		{
		if(initMoveCursor==false)
		{
			// The step is computed once per move as a hundredth of the gap, so the cursor needs
			// about 100 ms of delta to arrive; the clamps stop any overshoot.
			m_CursorYV=(m_CursorTargetY-m_CursorY)/100;
			m_CursorXV=(m_CursorTargetX-m_CursorX)/100;
			initMoveCursor=true;
		}
		else
		{
		m_CursorY+=m_CursorYV*delta;
		m_CursorX+=m_CursorXV*delta;
		if(m_CursorXV<0) m_CursorX = m_CursorX<m_CursorTargetX?m_CursorTargetX:m_CursorX;
		else if(m_CursorXV>0)m_CursorX = m_CursorX>m_CursorTargetX?m_CursorTargetX:m_CursorX;
		if(m_CursorYV<0)m_CursorY = m_CursorY<m_CursorTargetY?m_CursorTargetY:m_CursorY;
		else if(m_CursorYV>0)m_CursorY = m_CursorY>m_CursorTargetY?m_CursorTargetY:m_CursorY;		
		if((m_CursorTargetX==m_CursorX)&&(m_CursorTargetY==m_CursorY))
		{
		initMoveCursor=false;MoveCursor=false;}
		}
		}
		 
		
			
		if(MarkFrameTimeDelay>1000)
			{
			if(MarkFrameTime>100)
			{
				MarkFrameTime=0;
				// After frame 8 the animation resets and waits another 1000 ms.
				if((MarkFrame+1)>8)
				{
					MarkFrameTime=0;
					MarkFrameTimeDelay=0;
					MarkFrame=0;
				}
				else MarkFrame++;
			}
			else MarkFrameTime+=(short)delta;
			}
			else MarkFrameTimeDelay+=(short)delta;
						
			if(m_SelectFrameTime>100)
		{
			// Subtracting 100 keeps any leftover time. The direction reverses once the offset
			// passes 2 or -2, so the offset runs 0, -1, -2, -3, -2, and so on.
			m_SelectFrameTime-=100;
			if(m_SelectFrameMul<0&&m_SelectFrameOffset<-2)
			{
				m_SelectFrameMul=1;								
			}
			else
				if(m_SelectFrameMul>0&&m_SelectFrameOffset>2)
				{
					m_SelectFrameMul=(byte)-1;
				}		
			m_SelectFrameOffset+=m_SelectFrameMul;	
		}
			 m_SelectFrameTime+=delta;
		if(artefactAnimation)
		{
		// Each frame adds the previous step and then sets a new one from delta, so the flight
		// speed stays steady rather than speeding up.
		m_ScreenArtefactYCalc += m_ArtefactVy;
		m_ScreenArtefactXCalc += m_ArtefactVx;											
		m_ArtefactVy = (int)delta*m_ArtefactGravityVy;
		m_ArtefactVx = (int)delta*m_ArtefactGravityVx;
		
		m_ScreenArtefactX=m_ScreenArtefactXCalc>>16;
		m_ScreenArtefactY=m_ScreenArtefactYCalc>>16;	
		if(m_ArtefactGravityVx<0)m_ScreenArtefactX = m_ScreenArtefactX<m_ScreenArtefactGroundX?m_ScreenArtefactGroundX:m_ScreenArtefactX;
		else if(m_ArtefactGravityVx>0)m_ScreenArtefactX = m_ScreenArtefactX>m_ScreenArtefactGroundX?m_ScreenArtefactGroundX:m_ScreenArtefactX;
		if(m_ArtefactGravityVy<0)m_ScreenArtefactY = m_ScreenArtefactY<m_ScreenArtefactGroundY?m_ScreenArtefactGroundY:m_ScreenArtefactY;
		else if(m_ArtefactGravityVy>0)m_ScreenArtefactY = m_ScreenArtefactY>m_ScreenArtefactGroundY?m_ScreenArtefactGroundY:m_ScreenArtefactY;
			
		// On landing, moveNext() is called again to finish the placement.
		if(m_ScreenArtefactY==m_ScreenArtefactGroundY && m_ScreenArtefactX==m_ScreenArtefactGroundX)
		{
			moveNext();
		}
		}
		
		if(complete)
		{
			// After 1500 ms, control passes to the splash, both location counters advance, and the
			// game releases itself; the method returns false while complete is set.
			if(completeTimeOut>1500)
			{
				redraw=false;
				SimpleCanvas.initSplash((byte)3, (byte)-1,SimpleCanvas.ispy_location);	
				SimpleCanvas.g_location++;
				SimpleCanvas.ispy_location++;
				releaseGameISpy();
				SimpleCanvas.g_ispy=0;
				SimpleCanvas.newLocation=true;
				SimpleCanvas.currentState=1;
			}
			else
			{
				completeTimeOut+=delta;
			}
			return false;
		}
		if(m_move)
		{
		// The pan continues until both axes reach the target; the clamps snap to the target once
		// it is passed.
		if((complete==false&&(m_ScreenBackgroundY!=m_ScreenBackgroundGroundY))||
			(m_ScreenBackgroundX!=m_ScreenBackgroundGroundX))
			{
				m_ScreenBackgroundYCalc+=m_BackgroundVy;
				m_ScreenBackgroundXCalc+=m_BackgroundVx;												
				m_BackgroundVy+=m_BackgroundGravityVy*delta;
				m_BackgroundVx+=m_BackgroundGravityVx*delta;
								
				m_ScreenBackgroundY=m_ScreenBackgroundYCalc>>16;
				m_ScreenBackgroundX=m_ScreenBackgroundXCalc>>16;
						
				if(m_BackgroundVx<0)m_ScreenBackgroundX = m_ScreenBackgroundX<m_ScreenBackgroundGroundX?m_ScreenBackgroundGroundX:m_ScreenBackgroundX;
				else if(m_BackgroundVx>0)m_ScreenBackgroundX = m_ScreenBackgroundX>m_ScreenBackgroundGroundX?m_ScreenBackgroundGroundX:m_ScreenBackgroundX;
				if(m_BackgroundVy<0)m_ScreenBackgroundY = m_ScreenBackgroundY<m_ScreenBackgroundGroundY?m_ScreenBackgroundGroundY:m_ScreenBackgroundY;
				else if(m_BackgroundVy>0)m_ScreenBackgroundY = m_ScreenBackgroundY>m_ScreenBackgroundGroundY?m_ScreenBackgroundGroundY:m_ScreenBackgroundY;
			}
			else
			m_move=false;
		}
		// Both checks wait while another hint is shown, so the two hints are shown one after the
		// other.
		if(!SimpleCanvas.showHint && !hint1)
		{
			SimpleCanvas.initHint((short)432, (short)(SimpleCanvas.AppHeight/3), (short)125, HINT_TIMEOUT, (byte)0);
			hint1 = true;
			SimpleCanvas.g_hints[18] = hint1;
		}
		if(!SimpleCanvas.showHint && !hint2)
		{
			SimpleCanvas.initHint((short)432, (short)(SimpleCanvas.AppHeight/3), (short)126, HINT_TIMEOUT, (byte)0);
			hint2 = true;
			SimpleCanvas.g_hints[19] = hint2;
		}
		if(SimpleCanvas.lastm_id!=131072) SimpleCanvas.playMusic(131072);

	}
		// True while the scene is still panning.
		return m_move;
	}

}
