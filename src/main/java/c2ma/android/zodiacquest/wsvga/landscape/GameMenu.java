/*
 * Runs the front-end menus as a state machine keyed by m_bCurrentState, whose byte value also
 * indexes the per-state blocks of menuLayouts (item geometry and trigger state) and menuTextId
 * (string IDs per item). update() does the per-frame logic: splash and locale detection, menu
 * music, and rebuilding the menu from the loading state. draw() paints the background, the items
 * and the frame whenever redraw is set. Key, touch, back and menu input all end in processAction
 * or processTrigger, which move between states and write the chosen settings into static fields of
 * SimpleCanvas. createMenu loads the shared images, texts, fonts and media and scales layout y
 * values once from a 600-pixel design height; releaseMenu drops the large images and queues a
 * reload.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

import c2ma.android.J2MEProxy;

import errorreport.ErrorReporter;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {
	
	/**
	 * State IDs double as the first index into menuLayouts and menuTextId, so values 0 to 16 must
	 * match the order of the blocks in both arrays; MENU_STATE_EXIT_GAME (-1) has no block and is
	 * only tested in processAction right after being assigned.
	 */
	final byte MENU_STATE_SPLASH					=0;
	final byte MENU_STATE_LANGUAGE_SELECT			=1;
	final byte MENU_STATE_SOUND_REQUEST				=2;
	final byte MENU_STATE_MAIN_MENU					=3;
	final byte MENU_STATE_MAIN_MENU_OPTION			=4;
	final byte MENU_STATE_MAIN_MENU_HELP			=5;
	final byte MENU_STATE_MAIN_MENU_EXIT			=6;
	final byte MENU_STATE_MAIN_MENU_START_CONTINUE	=7;
	final byte MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM=8;
	final byte MENU_STATE_MAIN_MENU_PAUSE			=9;
	final byte MENU_STATE_MAIN_MENU_STATS			=10;
	final byte MENU_STATE_MAIN_MENU_ABOUT			=11;
	final byte MENU_STATE_MAIN_MENU_NEW_SETTINGS	=12;
	/**
	 * The two demo states are numbered 15 and 16, after the load states 13 and 14, which is why
	 * their layout and text blocks come last in the arrays.
	 */
	static final byte MENU_STATE_DEMO						=15;
	static final byte MENU_STATE_DEMO_BUY_LATER			=16;
	final byte MENU_STATE_LOAD_GAME					=13;
	final byte MENU_STATE_LOAD_MENU					=14;
	final byte MENU_STATE_EXIT_GAME					=-1;
	
	/**
	 * The table image is read as twelve equal cells: createMenu stores one cell width and the full
	 * height, both cast to byte.
	 */
	Image m_StatisticsImage = null;
	byte m_StatisticsImageW;
	byte m_StatisticsImageH;
	/**
	 * Static logo and menu tiles used by drawMenu: index 0 is the tile repeated down each column
	 * and index 1 is drawn once over the top of each column.
	 */
	static Image m_LogoImage = null;
	static Image [] m_TilesImage = new Image[2];
	/**
	 * Set by the pause-menu restart path and read by the exit screen, which then shows a restart
	 * confirmation; noLives chooses a full progress reset over losing one life.
	 */
	static boolean restartRequest = false;
	static boolean noLives = false;
	/**
	 * One-time guards: resize_stats protects the statistics layout fields and resize protects
	 * menuLayouts y values, because both are scaled in place and a second pass would shrink them
	 * again.
	 */
	boolean resize_stats = false;
	boolean resize_options = false;
	boolean resize = false;
	/**
	 * Whether menu music has been started; createMenu and releaseMenu clear it, and update starts
	 * the music and sets it when the game is not paused.
	 */
	boolean startMusic = false;
	
	/**
	 * Focused item index within menuLayouts[m_bCurrentState]; every state change resets it,
	 * because it indexes the layout rows directly and must stay below that state's item count.
	 */
	byte menuLayoutItem = 0;
	/**
	 * Softkey auto-fire: keyboardEvent sets both flags when a softkey maps to an item, update adds
	 * elapsed milliseconds to softkeyTime, and draw sends one FIRE once more than 500 ms have
	 * passed.
	 */
	boolean softkeyPressed = false;
	boolean showSoftkeyAction = false;
	int softkeyTime = 0;
	/**
	 * Pending touch selection: -1 means none; the counter is the number of frames to wait before
	 * acting and the x coordinate picks the trigger zone in processSelectedItem.
	 */
	byte selectedLayoutItem = -1;
	byte selectedLayoutItemCounter;
	int selectedLayoutItemX;
	/**
	 * Vertical scroll offset of help and about text, kept at or below zero by drawHelpText;
	 * processAction resets it to zero when those screens open.
	 */
	int scrollHelpY = 0;
	
	/**
	 * Each item row is read by position: 0 type, 1 current state, 2 state count, 3 x, 4 y, 5
	 * width, 6 height. Index 1 changes at run time, and y is in 600-high design units until
	 * createMenu scales it by AppHeight. Main menu item 0 is a button but carries six states, so
	 * its label can be switched by writing index 1, as the right softkey does.
	 */
	int[][][] menuLayouts = {
			// ID - MENU_STATE_SPLASH
			{
				new int []{ //splash
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						0, // X
						0, // Y
						1024, // width
						600 // height
				}
			},
			// ID -MENU_STATE_LANGUAGE_SELECT
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						75, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						150, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						225, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						300, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						375, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						450, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
				
			},
			// ID -MENU_STATE_SOUND_REQUEST
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						277, // X
						300-SimpleMidlet.BUTTON_HEIGHT-9, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						277, // X
						309, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_MAIN_MENU
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						6, //No of states in trigger
						42, // X
						600-(SimpleMidlet.BUTTON_HEIGHT+18)*3, // Y
						939, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						6, //No of states in trigger
						42, // X
						600-(SimpleMidlet.BUTTON_HEIGHT+18)*2, // Y
						939, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						6, //No of states in trigger
						42, // X
						600-SimpleMidlet.BUTTON_HEIGHT-18, // Y
						939, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_MAIN_MENU_OPTION
			{
				new int []{ //trigger 
						2, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state
						(short)SimpleCanvas.g_soundtypes.length, //No of states in trigger
						42, // X
						150, // Y
						939, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //trigger 
						2, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state
						2, //No of states in trigger
						42, // X
						337, // Y
						939, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						512, // X
						600-SimpleMidlet.BUTTON_HEIGHT, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_MAIN_MENU_HELP
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						512, // X
						600-SimpleMidlet.BUTTON_HEIGHT, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_MAIN_MENU_EXIT
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						42, // X
						600-SimpleMidlet.BUTTON_HEIGHT-13, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						512, // X
						600-SimpleMidlet.BUTTON_HEIGHT-13, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_MAIN_MENU_START_CONTINUE
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						405, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						493, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						277, // X
						405, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						277, // X
						493, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_MAIN_MENU_PAUSE
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						127, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						217, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						305, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						391, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						480, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_MAIN_MENU_STATS
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						42, // X
						600-SimpleMidlet.BUTTON_HEIGHT, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_MAIN_MENU_ABOUT
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						512, // X
						600-SimpleMidlet.BUTTON_HEIGHT, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_MAIN_MENU_NEW_SETTINGS
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						127, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						217, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						106, // X
						305, // Y
						810, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						512, // X
						600-SimpleMidlet.BUTTON_HEIGHT, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_LOAD_GAME
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						512, // X
						600-SimpleMidlet.BUTTON_HEIGHT-13, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_LOAD_MENU
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						512, // X
						600-SimpleMidlet.BUTTON_HEIGHT-13, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_DEMO
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						277, // X
						487, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				},
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						277, // X
						487+SimpleMidlet.BUTTON_HEIGHT*15/10, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			},
			// ID -MENU_STATE_DEMO_BUY_LATER
			{
				new int []{ //button 
						0, // type ( 0 - button ; 1 - trigger ; 2 - trigger without action )
						0, //current state of trigger
						0, //No of states in trigger
						277, // X
						600-SimpleMidlet.BUTTON_HEIGHT-13, // Y
						469, // width
						SimpleMidlet.BUTTON_HEIGHT// height
				}
			}
			};
	
	/**
	 * The label drawn for an item is menuTextId[state][item][menuLayouts[state][item][1]], so each
	 * list needs an entry for every reachable trigger state. Rows beyond a state's layout item
	 * count, as in language select and start/continue, are never read by draw, because draw loops
	 * over the layout length. The third main menu entry picks its ID from gDemoVersion when the
	 * object is built.
	 */
	int[][][] menuTextId = {
			// ID - MENU_STATE_SPLASH
			{
				{}
			},
			// ID -MENU_STATE_LANGUAGE_SELECT
			{
				{0},
				{1},
				{2},
				{3},
				{4},
				{5},
				{161}
			},
			// ID -MENU_STATE_SOUND_REQUEST
			{
				{141},
				{142}
			},
			// ID -MENU_STATE_MAIN_MENU
			{
				 {162,165,151,186,169,166},
				 {165},
				 
				 {
					SimpleMidlet.gDemoVersion ?
					 201
					 :
					 169
				 }
			},
			// ID -MENU_STATE_MAIN_MENU_OPTION
			{
				 {
					148
					,145,146
				 },
				 {
					148
					,147
				 },
				 {
					 160
				 }
			},
			// ID -MENU_STATE_MAIN_MENU_HELP
			{
				{
				 160
				}
			},
			// ID -MENU_STATE_MAIN_MENU_EXIT
			{
				 {141},
				 {142}
			},
			// ID -MENU_STATE_MAIN_MENU_START_CONTINUE
			{
				 {168},
				 {167},
				 {168,167},
				 {161},
				 {160}
			},
			// ID -MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM
			{
				{161},
				{160}
			},
			// ID -MENU_STATE_MAIN_MENU_PAUSE
			{
				{163},
				{164},
				{151},
				{165},
				{171}
			},
			// ID -MENU_STATE_MAIN_MENU_STATS
			{
				{161}
				
			},
			// ID -MENU_STATE_MAIN_MENU_ABOUT
			{
				{160}
			},
			// ID -MENU_STATE_MAIN_MENU_NEW_SETTINGS
			{
				{165},
				{151},
				{186},
				{160}
			},
			// ID -MENU_STATE_LOAD_GAME
			{
				 {160}
			},
			// ID -MENU_STATE_LOAD_MENU
			{
				 
				 {160}
			},
			// ID -MENU_STATE_DEMO
			{
				{141},
				{142}
			},
			// ID -MENU_STATE_DEMO_BUY_LATER
			{
				{161}
			}
	};
	
	/**
	 * draw paints nothing while this is false; it is cleared when leaving for the game or
	 * reloading, and set again once createMenu has finished.
	 */
	boolean redraw = false;
	/**
	 * Starting at the splash state makes the first two update calls run the intro and then the
	 * locale-based text loading.
	 */
	byte m_bCurrentState = MENU_STATE_SPLASH;
	boolean showIntro = false;
	Image m_BackgroundImage = null;
	/**
	 * Set by the main menu's third item and the demo purchase item; update consumes it at the end
	 * of the frame by calling performMG and then clears it.
	 */
	boolean performRequest = false;
	/**
	 * Snapshot of language, sound type and hint setting taken whenever the options screen is
	 * opened from settings or from pause.
	 */
	byte tempLangpack;
	byte tempSoundType;
	boolean tempShowHint;
	
	final short LANGUAGE_TEXT_Y = 200;
	final short SOUND_TEXT_Y = 200;
	/**
	 * Text y positions for the option, help and statistics screens; the four STATS_TEXT values use
	 * a 640-high design and are scaled once in draw.
	 */
	short OPTION_TEXT1_Y = 140;
	short OPTION_TEXT2_Y = 328;
	short OPTION_TEXT3_Y = 410;
	short HELP_TEXT_GAP = 10;
	final short STATS_HEADER_TEXT_Y = 5;
	short STATS_TEXT1_Y = 185;
	short STATS_TEXT2_Y = 275;
	short STATS_TEXT3_Y = 365;
	short STATS_TEXT4_Y = 455;
	final short HELP_HEADER_TEXT_Y = 10;
	short HELP_TEXT_Y = 100;
	final short CONTINUE_TEXT_Y = 50;
	/**
	 * draw sets this to AppHeight at the start of every painted frame before passing it to
	 * drawMenu.
	 */
	short MAIN_MENU_OFFSET=530;
	short STATISTIC_HEIGHT = 380;
	short STATISTIC_WIDTH = 340;
	short STATISTIC_OFFSET = 180;
	/**
	 * Left margin that centres 90% of the table width: (1024 - 340*9/10) >> 1 = (1024 - 306) >> 1
	 * = 359 at start, and 77 after draw widens the table to 967.
	 */
	short STATISTIC_GAP = (short)((1024 - STATISTIC_WIDTH*9/10)>>1);
	short STATISTIC_LINE_GAP = 200;
	
	/**
	 * Draws a three-slice button from a sheet laid out as left cap, middle and right cap in
	 * columns of buttonElementWidth. The row comes from startY, so the second row is the
	 * highlighted look, used only when enabled and smallText are both true. The label uses font 1
	 * when highlighted or forced bright, otherwise font 0, and is limited to 90% of the button
	 * width.
	 */
	static void drawButton(Graphics g,int x,int y,int width,int height,boolean enabled,Image buttonElement,int buttonElementWidth,int buttonElementHeight,boolean smallText,String text,boolean forceBright)
	{
		int position = y;
		
		// Number of middle tiles. For example width 810 with 30-pixel slices gives (810-60)/30+1 =
		// 26 tiles starting at x+30, one more than fits; the clip on the next line cuts the
		// overshoot.
		int CalcWidth = (width - (buttonElementWidth<<1)) / buttonElementWidth + 1 ;
		// The clip limits middle tiles to the space between the caps so the last partial tile
		// cannot cover the right cap.
		g.setClip(x + buttonElementWidth, 0, width - (buttonElementWidth<<1), SimpleCanvas.AppHeight);

		int startY = 0;
		if(enabled && smallText)
		{
			startY = buttonElementHeight;
		}
		for(int i=0 ; i < CalcWidth ;i++)
		{
			g.drawRegion(buttonElement, buttonElementWidth, startY, buttonElementWidth, buttonElementHeight, 0, x+(i+1)*buttonElementWidth, position + (height>>1), Graphics.LEFT | Graphics.VCENTER);
		}
		// The clip is reset to the full 1024-wide screen before the caps and label are drawn, and
		// callers expect it to stay that way afterwards.
		g.setClip(0, 0, 1024, SimpleCanvas.AppHeight);

		// Caps are drawn after the middle so they sit on top; all three slices are vertically
		// centred on the button's mid line.
		g.drawRegion(buttonElement, 0, startY, buttonElementWidth, buttonElementHeight, 0, x, position + (height>>1), Graphics.LEFT | Graphics.VCENTER);

		g.drawRegion(buttonElement, buttonElementWidth<<1, startY, buttonElementWidth, buttonElementHeight, 0, x+width-buttonElementWidth, position + (height>>1), Graphics.LEFT | Graphics.VCENTER);
		
		// The label y is the button centre plus half the font height, and the same highlight test
		// chooses the font.
		FontManager.instance.drawString(g,(enabled && smallText)||(forceBright)?1:0, text, x+width/2,  position + height/2 + (FontManager.instance.getFontHeight((enabled && smallText)?1:0)>>1), width * 9/10 , 33);
	}
	
	/**
	 * Fills the screen from y down to AppHeight, column by column, with tile 0, then draws tile 1
	 * at y in each column so it overlays the first row. Columns step by tile 0's width, so tile 1
	 * is assumed to share that width.
	 */
	static void drawMenu(Graphics g,int y)
	{
		for(int x = 0;x < 1024;x+=m_TilesImage[0].getWidth())
		{
			for(int i = y;i < SimpleCanvas.AppHeight;i+=m_TilesImage[0].getHeight())
			{
				g.drawImage(m_TilesImage[0], x, i, 0);
			}
			g.drawImage(m_TilesImage[1], x, y, 0);
		}
	}
	
	/**
	 * Looks up a string by ID and draws it as one line, or word-wrapped to textWidth when
	 * bScrollable is set, moving down one font height per line. A failure while fetching or
	 * wrapping leaves the Vector empty, so nothing is drawn.
	 */
	static void drawText(Graphics g,int x,int y,int StringID,int font,int align,boolean bScrollable,int textWidth,int yOffset)
	{
		Vector wrappedText= new Vector();
		
		// In demo builds ID 169 is replaced by 201, the same swap menuTextId makes for the main
		// menu's third entry.
		if(StringID == 169 && SimpleMidlet.gDemoVersion)
		{
			StringID = 201;
		}
		
		// ID 187 takes its own branch, which puts the application version line in front of the
		// string before wrapping.
		if(StringID!=187)
		{
			try {
				if (bScrollable) {
					wrappedText = FontManager.instance.wrapText(font,ResourceManager.getStringData(StringID,SimpleCanvas.m_Texts), textWidth);
				}else{
					wrappedText.addElement(ResourceManager.getStringData(StringID,SimpleCanvas.m_Texts));
				}
			} catch (Exception e) {
			}
			int tempY=0;
			for (int i = 0; i < wrappedText.size(); i++) {
				FontManager.instance.drawString(g, font, (String) wrappedText.elementAt(i), x,
						y + tempY, align);
				tempY += FontManager.instance.getFontHeight(font);
			}
		}else if (StringID == 187) {
			String s = null;
			try {
				s = ResourceManager.getStringData(187,
						SimpleCanvas.m_Texts) + "\n";
				// The version comes from the midlet's "MIDlet-Version" property with an empty
				// default, followed by a newline, so it becomes the first wrapped line.
				s = SimpleCanvas.midlet_instance.getProperty("MIDlet-Version", "") + "\n" + s;
			} catch (Exception e) {
				ErrorReporter.report(e);
			}
				try {
					if (bScrollable) {
						int linelen = textWidth;
						// The wrap width for this text is capped at 921 pixels no matter how wide
						// a textWidth the caller passes.
						if (linelen > 921) {
							linelen = 921;
						}
						wrappedText = FontManager.instance.wrapText(font,s, linelen);
					} else {
						wrappedText.addElement(s);
					}
				} catch (Exception e) {
				}
				int tempY = 0;
				for (int i = 0; i < wrappedText.size(); i++) {
					FontManager.instance.drawString(g, font, (String)wrappedText.elementAt(i),
							x, y + tempY, align);
					tempY += FontManager.instance.getFontHeight(font);
				}
		}
	}
	
	/**
	 * Same layout as the ID overload but takes ready text, which the statistics screen uses for
	 * its computed values; no ID substitution is done.
	 */
	static void drawText(Graphics g,int x,int y,String StringData,int font,int align,boolean bScrollable,int textWidth,int yOffset)
	{
		Vector wrappedText= new Vector();
		
		
		try {
			if (bScrollable) {
				wrappedText = FontManager.instance.wrapText(font,StringData, textWidth);
			}else{
				wrappedText.addElement(StringData);
			}
		} catch (Exception e) {
		}
		int tempY=0;
		for (int i = 0; i < wrappedText.size(); i++) {
			FontManager.instance.drawString(g, font, (String) wrappedText.elementAt(i), x,
					y + tempY, align);
			tempY += FontManager.instance.getFontHeight(font);
		}
	}
	
	/**
	 * BackID 0 draws m_Back[0] at the top of each column, tiles m_Back[1] below it and ends the
	 * column with m_Back[2]; BackID 1 tiles m_Back[3] from the top. Any other ID tiles m_Back[1]
	 * from the top with no header or bottom piece. Column width always comes from m_Back[0].
	 */
	static void fillBackground(Graphics g,byte BackID) {
		int pos;
		byte pos2 = 1;
		if(BackID == 1) {
			pos2 = 3;
		}
		for(int x = 0;x < 1024;x+=SimpleCanvas.m_Back[0].getWidth()) {
			pos = 0;
			if(BackID == 0) {
				g.drawImage(SimpleCanvas.m_Back[0], x, 0, 0);
				pos = SimpleCanvas.m_Back[0].getHeight();
			}
			for(int y = pos;y < SimpleCanvas.AppHeight;) {
				g.drawImage(SimpleCanvas.m_Back[pos2], x, y, 0);
				y+=SimpleCanvas.m_Back[pos2].getHeight();
				// With AppHeight 600 and 100-pixel pieces: header 0–100, tiles at 100 to 400, then
				// at y=500 the remaining 100 is at most one tile, so m_Back[2] goes at 500 and y
				// reaches 600, which ends the loop.
				if ((BackID == 0) && (SimpleCanvas.AppHeight - y <= SimpleCanvas.m_Back[pos2].getHeight())) {
					g.drawImage(SimpleCanvas.m_Back[2], x, y, 0);
					y+=SimpleCanvas.m_Back[pos2].getHeight();
				}
			}
		}

	}
	
	/**
	 * Only BackID 0 draws anything: m_Back[1] anchored to the bottom-left corner of the screen.
	 */
	static void fillBackground2(Graphics g,byte BackID) {
		if(BackID == 0) {
			g.drawImage(SimpleCanvas.m_Back[1], 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	/**
	 * Moves focus forward with wrap-around; with three items, index 2 goes back to 0.
	 */
	void NextElement()
	{
		int size = menuLayouts[m_bCurrentState].length;
		menuLayoutItem = ((menuLayoutItem + 1) < size) ? (byte)(menuLayoutItem + 1) : 0;
	}
	
	/**
	 * Moves focus back with wrap-around; index 0 goes to size-1.
	 */
	void PrevElement()
	{
		int size = menuLayouts[m_bCurrentState].length;
		menuLayoutItem = ((menuLayoutItem - 1) >= 0) ? (byte)(menuLayoutItem - 1) : (byte)(size - 1);
	}
	
	/**
	 * Maps the back key per state. Most states set the index of their own return button and run
	 * processAction, so back does the same as pressing that button, including its click sound and
	 * settings save. The confirm and continue screens jump straight to the main menu, and states
	 * with no case ignore the key.
	 */
	void back()
	{
		switch(m_bCurrentState)
		{
			case MENU_STATE_MAIN_MENU:
			{
				// Back on the main menu shuts down the application.
				SimpleCanvas.instance.destroyApp(true);
			}break;
			case MENU_STATE_MAIN_MENU_OPTION:
			{
				// Item 2 of the options screen is its return button, so back also commits and
				// saves the trigger values.
				menuLayoutItem = 2;
				processAction();
			}break;
			case MENU_STATE_MAIN_MENU_HELP:
			{
				menuLayoutItem = 0;
				processAction();
			}break;
			case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
			{
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				menuLayoutItem = 0;
			}break;
			case MENU_STATE_DEMO:
			{
				menuLayoutItem = 1;
				processAction();
			}break;
			case MENU_STATE_DEMO_BUY_LATER:
			{
				menuLayoutItem = 0;
				processAction();
			}break;
			case MENU_STATE_MAIN_MENU_ABOUT:
			{
				menuLayoutItem = 0;
				processAction();
			}break;
			case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
			{
				menuLayoutItem = 3;
				processAction();
			}break;
			case MENU_STATE_MAIN_MENU_START_CONTINUE:
			{
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				menuLayoutItem = 0;
			}break;
			case MENU_STATE_MAIN_MENU_PAUSE:
			{
				menuLayoutItem = 0;
				processAction();
			}break;
		}
	}
	
	public GameMenu()
	{
	}
	
	/**
	 * Loads the shared menu resources, skipping those already present, and calls loadingUpdate
	 * after each step so the loading bar moves. It runs on startup and from the LOAD_MENU state,
	 * so only the logo and background reference are set on every call. A failure in the image
	 * block is reported and the remaining loads in that block are skipped.
	 */
	@SuppressWarnings("deprecation")
	void createMenu()
	{
		SimpleCanvas.loadingUpdate();
		// Scales every layout y from the 600-pixel design height by integer division, for example
		// 300 with AppHeight 480 becomes 240. menuLayouts lives as long as the object and
		// createMenu runs again on each reload, so the resize flag keeps this to a single pass.
		if(!resize)
		{
			for(int d1=0;d1<menuLayouts.length;d1++)
				for(int d2=0;d2<menuLayouts[d1].length;d2++)
					menuLayouts[d1][d2][4]=menuLayouts[d1][d2][4]*SimpleCanvas.AppHeight/600;
			resize = true;
		}
		int langpack;
		
		try{
			SimpleCanvas.midlet_instance.updateMGState();
			SimpleCanvas.loadingUpdate();
			// Texts are loaded here only if no pack is held yet; the splash and language-select
			// paths load them on their own.
			if(SimpleCanvas.m_Texts == null)
			{
				langpack = SimpleCanvas.currentLangpack;
				SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_"+SimpleCanvas.lanpacks[langpack], "UTF-8");
			}
	
			SimpleCanvas.loadingUpdate();
			if (SimpleCanvas.m_ButtonArrowImage == null) {
				// The arrow sheet is a 2x2 grid: columns are the left and right arrows, rows the
				// normal and highlighted looks that drawTrigger picks.
				SimpleCanvas.m_ButtonArrowImage = Image
						.createImage("/arrows.png");
				SimpleCanvas.m_ButtonArrowWidth = (short) (SimpleCanvas.m_ButtonArrowImage
						.getWidth() >> 1);
				SimpleCanvas.m_ButtonArrowHeight = (short) (SimpleCanvas.m_ButtonArrowImage
						.getHeight() >> 1);
			}
			SimpleCanvas.loadingUpdate();
			if(SimpleCanvas.m_HeaderImage == null)
			{
				// The header sheet holds three equal slices across (left, middle, right) for
				// drawButton.
				SimpleCanvas.m_HeaderImage = Image.createImage("/header.png");
				SimpleCanvas.m_HeaderElementWidth = (short) (SimpleCanvas.m_HeaderImage
						.getWidth() / 3);
				SimpleCanvas.m_HeaderElementHeight = (short) (SimpleCanvas.m_HeaderImage
						.getHeight());
			}

			SimpleCanvas.loadingUpdate();
			if (m_StatisticsImage == null)
			{
				// Created once and kept between reloads, unlike the logo and background reference
				// below.
				m_StatisticsImage = Image.createImage("/table.png");
				m_StatisticsImageW = (byte) (m_StatisticsImage.getWidth() / 12);
				m_StatisticsImageH = (byte)m_StatisticsImage.getHeight();
			}
			SimpleCanvas.loadingUpdate();
			if(m_TilesImage[0] == null)
			{
				m_TilesImage[0] = Image.createImage("/menu_tile_1.png");
			}
			SimpleCanvas.loadingUpdate();
			if(m_TilesImage[1] == null)
			{
				m_TilesImage[1] = Image.createImage("/menu_tile_2.png");
			}
			SimpleCanvas.loadingUpdate();
			// The menu background refers to the shared m_Back[0]; releaseMenu clears only this
			// reference.
			m_BackgroundImage = SimpleCanvas.m_Back[0];
			SimpleCanvas.loadingUpdate();
			// The logo is created again on every call because releaseMenu sets it to null.
			m_LogoImage = Image.createImage("/main_menu_logo.png");
			SimpleCanvas.loadingUpdate();
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
		
		// Block 4 is the options screen; its sound trigger is synced to the current sound type
		// before it can be shown.
		menuLayouts[4][0][1] = SimpleCanvas.g_soundtype;
		
		SimpleCanvas.loadingUpdate();
		byte step,counter;
		try {
			// Fonts and media are set up once per run, guarded by SimpleMidlet.loadmedia. The else
			// branch makes four loadingUpdate calls so the bar still moves when this work is
			// skipped. An exception here is swallowed and leaves loadmedia false, so the next
			// createMenu tries again.
			if(!SimpleMidlet.loadmedia)
			{
				step = counter = 0;
				ResourceManager.setResourcePackagePrefix("font");
				// Fonts 1 to FONT_NUMBER-1 are built from descriptor pairs, image at i*2 and
				// binary data at i*2+1, all using overlay and height entry 1; this loop does not
				// create font 0.
				for(int i = 1; i < SimpleCanvas.FONT_NUMBER; ++i)
				{
					FontManager.getInstance(SimpleCanvas.FONT_NUMBER).createFont(i, ResourceManager.getImageData(SimpleCanvas.FONT_DESCRIPTIOR[i*2]), ResourceManager .getBinaryData(SimpleCanvas.FONT_DESCRIPTIOR[i*2+1]), SimpleCanvas.FONT_OVERLAY[1], SimpleCanvas.FONT_HEIGHT[1]);
					
				}
				
				SimpleCanvas.loadingUpdate();
				
				ResourceManager.setResourcePackagePrefix("sound");
				// step is a third of the cache size plus one. With 9 slots step is 4: the counter
				// climbs 1 to 5 over slots 0–4, slot 5 triggers one update and reset, and slots
				// 6–8 count again, giving one bar step.
				step = (byte)(SimpleMidlet.MEDIA_CACHE_SIZE / 3 + 1);
				counter = 0;
				
				// advances the loading bar once per group of cached media slots
				for(int i = 0; i < SimpleMidlet.MEDIA_CACHE_SIZE; ++i)
				{
					if((counter <= step) && i != SimpleMidlet.MEDIA_CACHE_SIZE )
					{
						counter++;
					}
					else
					{
						SimpleCanvas.loadingUpdate();
						counter = 0;
					}
				}
				// Marks fonts and media as done so later menu reloads take the short branch.
				SimpleMidlet.loadmedia = true;
				
				SimpleCanvas.loadingUpdate();
			
			}else{
				SimpleCanvas.loadingUpdate();
				SimpleCanvas.loadingUpdate();
				SimpleCanvas.loadingUpdate();
				SimpleCanvas.loadingUpdate();
			}
		} catch (Exception e) {
		}
		
		// Clearing this makes update start the menu music again after a reload.
		startMusic = false;
	}

	
	
	/**
	 * Paints the screen for the current state only while redraw is set. It draws the state's
	 * background and fixed text, then every layout item as a button or trigger, then the frame. It
	 * ends with the softkey auto-fire check and any pending touch action, so input that changes
	 * state takes effect after this frame is drawn.
	 */
	void draw(Graphics g)
	{
		if(redraw)
		{
			// MAIN_MENU_OFFSET is reset to the full app height on every frame before the main menu
			// case uses it.
			MAIN_MENU_OFFSET=SimpleCanvas.AppHeight;
			switch(m_bCurrentState)
			{
				case MENU_STATE_LANGUAGE_SELECT:
				{
					fillBackground(g,(byte)0);
				}break;
				case MENU_STATE_SOUND_REQUEST:
				{
					fillBackground(g,(byte)0);
					drawText(g,512,LANGUAGE_TEXT_Y,140,1,33,true,819,FontManager.instance.getFontHeight(1)>>1);
				}break;	
				case MENU_STATE_MAIN_MENU:
				{
					// The background is centred vertically, and the logo is centred across 1024
					// pixels at y = (y + logo height) / 4.
					int y = ((SimpleCanvas.AppHeight - m_BackgroundImage.getHeight())>>1);
					g.drawImage(m_BackgroundImage, 0, y, 0);
					
					g.drawImage(m_LogoImage, 512-(m_LogoImage.getWidth()/2), (y + m_LogoImage.getHeight()) >> 2, 0);
					
					drawMenu(g, MAIN_MENU_OFFSET);
					// In demo builds the banner blinks: it shows while the millisecond clock mod
					// 1500 is under 1000, so 1 s on and 0.5 s off in each 1.5 s.
					if(SimpleMidlet.gDemoVersion && System.currentTimeMillis()%1500<1000)
						drawText(g,0,FontManager.instance.getFontHeight(1),203,1,36,true,1000,FontManager.instance.getFontHeight(1));
				}break;
				case MENU_STATE_MAIN_MENU_OPTION:
				{
					fillBackground(g, (byte)1);
					drawText(g,150+54,OPTION_TEXT1_Y,144,1,36,true,819,FontManager.instance.getFontHeight(1)>>1);
					drawText(g,150+54,OPTION_TEXT2_Y,101,1,36,true,819,FontManager.instance.getFontHeight(1)>>1);
				}break;
				case MENU_STATE_MAIN_MENU_HELP:
				{
					fillBackground(g, (byte)1);
					drawHelpText(g,154,152);
				}break;
				case MENU_STATE_DEMO_BUY_LATER:
				{
					fillBackground(g, (byte)1);
					SimpleCanvas.showHint=true;
				}break;
				case MENU_STATE_MAIN_MENU_EXIT:
				{
					fillBackground(g, (byte)1);
					// Three texts share this screen: the restart confirmation when restartRequest
					// is set, otherwise one text while paused and another at the top level.
					if(restartRequest){
						drawText(g,512,LANGUAGE_TEXT_Y,124,1,33,true,819,FontManager.instance.getFontHeight(1)>>1);
					}else{
						drawText(g,512,LANGUAGE_TEXT_Y,SimpleCanvas.paused?182:40,1,33,true,819,FontManager.instance.getFontHeight(1)>>1);
					}
				}break;
				case MENU_STATE_MAIN_MENU_ABOUT:
				{
					fillBackground(g, (byte)1);
					drawHelpText(g,187,186);
				}break;
				case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
				{
					fillBackground(g, (byte)1);
				}break;
				case MENU_STATE_MAIN_MENU_START_CONTINUE:
				{
					//new or continue??
					fillBackground(g, (byte)1);
					drawText(g,512,CONTINUE_TEXT_Y,172,1,33,true,819,FontManager.instance.getFontHeight(1)>>1);
				}break;
				case MENU_STATE_DEMO:
				{
					//get full version
					fillBackground(g, (byte)1);
					SimpleCanvas.showHint=true;
				}break;
				case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
				{
					fillBackground(g, (byte)1);
					drawText(g,512,CONTINUE_TEXT_Y,121,1,33,true,819,FontManager.instance.getFontHeight(1)>>1);
				}break;
				case MENU_STATE_MAIN_MENU_PAUSE:
				{
					fillBackground(g, (byte)1);
				}break;
				case MENU_STATE_MAIN_MENU_STATS:
				{
					fillBackground(g, (byte)1);
					// One-time scaling of the statistics layout, since these fields are changed in
					// place. The width is scaled by 1024/360 (340 becomes 967), the y values by
					// AppHeight/640, and the margin is recomputed from the new width, giving 77.
					if(!resize_stats)
					{
						STATISTIC_WIDTH = (short) (STATISTIC_WIDTH * 1024 / 360);

						STATISTIC_HEIGHT=(short)(STATISTIC_HEIGHT*SimpleCanvas.AppHeight/640);
						STATISTIC_OFFSET=(short)(STATISTIC_OFFSET*SimpleCanvas.AppHeight/640);
						STATISTIC_LINE_GAP=(short)(STATISTIC_LINE_GAP*SimpleCanvas.AppHeight/640);
						STATISTIC_GAP=(short)((1024 - STATISTIC_WIDTH*9/10)>>1);
						STATS_TEXT1_Y=(short)(STATS_TEXT1_Y*SimpleCanvas.AppHeight/640);
						STATS_TEXT2_Y=(short)(STATS_TEXT2_Y*SimpleCanvas.AppHeight/640);
						STATS_TEXT3_Y=(short)(STATS_TEXT3_Y*SimpleCanvas.AppHeight/640);
						STATS_TEXT4_Y=(short)(STATS_TEXT4_Y*SimpleCanvas.AppHeight/640);
						resize_stats = true;
					}
					
					SimpleCanvas.instance.drawHintFrame(g, STATISTIC_WIDTH, STATISTIC_HEIGHT);
					try{
						drawButton(g, 170, STATS_HEADER_TEXT_Y, 682, SimpleMidlet.BUTTON_HEIGHT, false, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight, false, ResourceManager.getStringData(38,SimpleCanvas.m_Texts), true);
					}catch (Exception e) {
					}

					int lineheight = FontManager.instance.getFontHeight(1)>>1;
					System.out.println("+++++++++lineheight = "+lineheight);
					// Labels start half a table cell inside the left margin; the value column
					// below sits at the mirrored position from the right edge.
					drawText(g,STATISTIC_GAP + (m_StatisticsImageW >> 1),STATS_TEXT1_Y,116,1,36,true,682-(STATISTIC_GAP + (m_StatisticsImageW >> 1)),lineheight);
					drawText(g,STATISTIC_GAP + (m_StatisticsImageW >> 1),STATS_TEXT2_Y,117,1,36,true,682-(STATISTIC_GAP + (m_StatisticsImageW >> 1)),lineheight);
					drawText(g,STATISTIC_GAP + (m_StatisticsImageW >> 1),STATS_TEXT3_Y,118,1,36,true,682-(STATISTIC_GAP + (m_StatisticsImageW >> 1)),lineheight);
					drawText(g,STATISTIC_GAP + (m_StatisticsImageW >> 1),STATS_TEXT4_Y,119,1,36,true,682-(STATISTIC_GAP + (m_StatisticsImageW >> 1)),lineheight);
					
					// The level time is printed as minutes and zero-padded remainder, for example
					// 125 becomes 2:05 and 600 becomes 10:00.
					drawText(g,(1024 - STATISTIC_GAP) - (m_StatisticsImageW >> 1),STATS_TEXT1_Y,""+GameField.last_level_time/60+":"+(GameField.last_level_time%60>9?""+GameField.last_level_time%60:("0"+GameField.last_level_time%60)),1,40,true,512-(STATISTIC_GAP + (m_StatisticsImageW >> 1)),lineheight);
					drawText(g,(1024 - STATISTIC_GAP) - (m_StatisticsImageW >> 1),STATS_TEXT2_Y,""+GameField.last_level_timebonus,1,40,true,512-(STATISTIC_GAP + (m_StatisticsImageW >> 1)),lineheight);
					drawText(g,(1024 - STATISTIC_GAP) - (m_StatisticsImageW >> 1),STATS_TEXT3_Y,""+GameField.last_level_score,1,40,true,512-(STATISTIC_GAP + (m_StatisticsImageW >> 1)),lineheight);
					drawText(g,(1024 - STATISTIC_GAP) - (m_StatisticsImageW >> 1),STATS_TEXT4_Y,""+SimpleCanvas.g_points,1,40,true,512-(STATISTIC_GAP + (m_StatisticsImageW >> 1)),lineheight);
				}break;

			}

			// Every layout item of the state is drawn; the highlight follows selectedLayoutItem,
			// the pending touch, not menuLayoutItem, the keyboard focus.
			int size = menuLayouts[m_bCurrentState].length;
			for (int p = 0; p < size; ++p) {
				try {
					if (menuLayouts[m_bCurrentState][p][0] == 0) {
						// The main menu's third button is skipped when mg_link is null; break is
						// enough because it is the last item.
						if ((m_bCurrentState == MENU_STATE_MAIN_MENU)
								&& (p == 2) && (SimpleCanvas.mg_link == null)) {
							break;
						}
						drawButton(g, menuLayouts[m_bCurrentState][p][3],
								menuLayouts[m_bCurrentState][p][4],
								menuLayouts[m_bCurrentState][p][5],
								menuLayouts[m_bCurrentState][p][6],
								(selectedLayoutItem == p),
								SimpleCanvas.m_ButtonImage,
								SimpleCanvas.m_ButtonElementWidth,
								SimpleCanvas.m_ButtonElementHeight,
								true,
								ResourceManager
										.getStringData(
												menuTextId[m_bCurrentState][p][menuLayouts[m_bCurrentState][p][1]],
												SimpleCanvas.m_Texts), false);
					} else {
						// Triggers are drawn with header-style slices on the options screen and
						// button style elsewhere; the item type is passed as drawTrigger's state
						// argument.
						drawTrigger(g, menuLayouts[m_bCurrentState][p][3],
								menuLayouts[m_bCurrentState][p][4],
								menuLayouts[m_bCurrentState][p][5],
								menuLayouts[m_bCurrentState][p][6],
								(selectedLayoutItem == p),
								(m_bCurrentState != MENU_STATE_MAIN_MENU_OPTION),
								ResourceManager
										.getStringData(
												menuTextId[m_bCurrentState][p][menuLayouts[m_bCurrentState][p][1]],
												SimpleCanvas.m_Texts),
								(short) menuLayouts[m_bCurrentState][p][0]);
					}
				} catch (Exception e) {
					// A failed lookup or draw for one item is printed and stops the loop, so later
					// items are not drawn in this frame.
					System.out.println(e);
					break;
				}
			}
			SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);
		
			// After a softkey mapped to an item, a FIRE is sent once more than 500 ms have built
			// up in softkeyTime. keyboardEvent clears both flags first, so it fires only once.
			if (showSoftkeyAction) {
				if ((softkeyPressed) && (softkeyTime > 500)) {
					keyboardEvent(0, Canvas.FIRE);
				}
			}
			// Touch actions run here, after the highlighted frame, which lets the press show for a
			// few frames before the state changes.
			processSelectedItem();
		}
	}
	
	/**
	 * Draws a text block that scrolls under drag with inertia, clipped between the header and the
	 * bottom button, then draws the title in a header slice over the top.
	 */
	void drawHelpText(Graphics g , int textID,int titleID)
	{
		HELP_TEXT_GAP = 10;
		// The text area starts 15 pixels below the header: a 10-pixel gap plus 5.
		HELP_TEXT_Y = ((short) (SimpleCanvas.m_HeaderElementHeight+HELP_TEXT_GAP+5));
		int offset = (HELP_TEXT_Y);
		// roomY is the visible text height, worked out in 600-high design units from the area top
		// down to 5 pixels above the bottom button.
		int roomY = (600-SimpleMidlet.BUTTON_HEIGHT-5-offset);
		// height is how far the text can scroll: full wrapped height minus the visible room plus
		// one font height of slack; scrollHelpY is allowed down to about -height.
		int height = SimpleCanvas.getTextHeight(textID, 1024-(HELP_TEXT_GAP<<1), 0)-roomY+FontManager.getInstance(0).getFontHeight(0);
		
		// Once past the end, only upward drag speed is cancelled, so the user can still drag back
		// down.
		if (scrollHelpY < -height) {
			if (SimpleCanvas.dragSpeedY < 0f) {
				SimpleCanvas.dragSpeedY = 0;
			}
		}
		scrollHelpY += SimpleCanvas.dragSpeedY;
		// Keeps the text from being pulled below its starting position.
		if (scrollHelpY > 0) {
			scrollHelpY = 0;
		}
		// Speeds between -1 and 1 snap to zero, then speed drops by 10% each frame; for example 20
		// becomes 18, then 16.2, and stops after a few dozen frames.
		if ((SimpleCanvas.dragSpeedY < 1f) & (SimpleCanvas.dragSpeedY > -1f)) {
			SimpleCanvas.dragSpeedY = 0;
		}
		SimpleCanvas.dragSpeedY *= 0.9f;
		
		// Clipping to the text area keeps scrolled lines from drawing over the header or button;
		// the full-screen clip is restored right after.
		g.setClip(0, offset, 1024, roomY);
		try {
			drawText(g,512,offset+scrollHelpY+FontManager.getInstance(0).getFontHeight(0),textID,0,33,true,1024-(HELP_TEXT_GAP<<1),FontManager.instance.getFontHeight(0)/3);
		} catch (Exception e) {
			System.out.println("error in text");
		}
		g.setClip(0, 0, 1024, SimpleCanvas.AppHeight);
		
		
		// The title is drawn only for a non-negative titleID; both callers pass a real string ID.
		if(titleID>=0)
		{
			try{
					drawButton(g, 170, HELP_HEADER_TEXT_Y, 682, SimpleCanvas.m_HeaderElementHeight, false, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight, false, ResourceManager.getStringData(titleID,SimpleCanvas.m_Texts), true);
			}catch (Exception e) {
			}
		}
	}
	
	/**
	 * Draws a trigger as a body narrowed by one arrow width on each side, with left and right
	 * arrows at the outer edges. When enabled is true the arrows use the sheet's highlighted row.
	 */
	void drawTrigger(Graphics g, int x,int y,int width,int height,boolean enabled, boolean button,String text,short state)
	{
		// A state value of 3 draws only the arrows; the layout types 1 and 2 both draw a body.
		if(state!=3)
		{
			if(button)
			{
				drawButton(g, x+SimpleCanvas.m_ButtonArrowWidth, y, width-(SimpleCanvas.m_ButtonArrowWidth<<1), height, enabled, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, text, false);
			}else{
				drawButton(g, x+SimpleCanvas.m_ButtonArrowWidth, y, width-(SimpleCanvas.m_ButtonArrowWidth<<1), height, enabled, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight, false, text, false);
			}
		}
		
		int offset = 0;
		if(enabled)
		{
			offset = SimpleCanvas.m_ButtonArrowHeight;
		}
		g.drawRegion(SimpleCanvas.m_ButtonArrowImage, 0, offset, SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight, 0, x, y+(height>>1), Graphics.LEFT | Graphics.VCENTER);
		g.drawRegion(SimpleCanvas.m_ButtonArrowImage, SimpleCanvas.m_ButtonArrowWidth, offset, SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight, 0, x+width-SimpleCanvas.m_ButtonArrowWidth, y+(height>>1), Graphics.LEFT | Graphics.VCENTER);
	}
	
	
	
	/**
	 * Turns a key into menu actions. Softkeys only pick an item and arm the auto-fire that draw
	 * sends later; directions move focus or cycle triggers; FIRE runs the focused item. The checks
	 * are separate ifs, so an event that matches more than one branch runs each of them.
	 */
	void keyboardEvent(int code,int type)
	{
		// Clearing these first means the FIRE that draw sends disarms the auto-fire before it
		// runs, so it does not repeat.
		softkeyPressed = false;
		showSoftkeyAction = false;
		// The left softkey picks each state's left-hand item; states with no case here arm
		// nothing.
		if (code == SimpleCanvas.SOFTKEY_LEFT) {
			softkeyTime = 0;
			softkeyPressed = true;
			switch (m_bCurrentState) {
			case MENU_STATE_MAIN_MENU_OPTION:
				menuLayoutItem = 2;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_LANGUAGE_SELECT:
				menuLayoutItem = 1;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_SOUND_REQUEST:
				menuLayoutItem = 0;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_MAIN_MENU:
				menuLayoutItem = 0;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_MAIN_MENU_EXIT:
				menuLayoutItem = 0;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_MAIN_MENU_STATS:
				menuLayoutItem = 0;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_MAIN_MENU_START_CONTINUE:
				menuLayoutItem = 1;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
				menuLayoutItem = 0;
				showSoftkeyAction = true;
				break;
			}
		}
		// The right softkey picks the return or cancel item of each state that has one.
		if (code == SimpleCanvas.SOFTKEY_RIGHT) {
			softkeyTime = 0;
			softkeyPressed = true;
			switch (m_bCurrentState) {
			case MENU_STATE_MAIN_MENU_HELP:
				menuLayoutItem = 0;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_MAIN_MENU_OPTION:
				menuLayoutItem = 2;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_MAIN_MENU_ABOUT:
				menuLayoutItem = 0;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_SOUND_REQUEST:
				menuLayoutItem = 1;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_MAIN_MENU:
				menuLayoutItem = 0;
				// On the main menu the right softkey also sets item 0's label state to its last
				// value, 6-1 = 5.
				menuLayouts[MENU_STATE_MAIN_MENU][menuLayoutItem][1] = 
					(short)(menuLayouts[MENU_STATE_MAIN_MENU][menuLayoutItem][2] - 1);
				showSoftkeyAction = true;
				break;
			case MENU_STATE_MAIN_MENU_START_CONTINUE:
				menuLayoutItem = 0;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
				menuLayoutItem = 1;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_MAIN_MENU_PAUSE:
				menuLayoutItem = 0;
				showSoftkeyAction = true;
				break;
			case MENU_STATE_MAIN_MENU_EXIT:
				menuLayoutItem = 1;
				showSoftkeyAction = true;
				break;
			}
		}
		if( (Canvas.DOWN == type) || (Canvas.KEY_NUM8 == code))
		{
			NextElement();
	
		} //next
		if((Canvas.LEFT == type) || (Canvas.KEY_NUM4 == code))
		{
			// Left and right cycle the trigger when the focused item is a trigger (type above 0);
			// on buttons they move focus.
			if(menuLayouts[m_bCurrentState][menuLayoutItem][0] > 0)
				processTrigger(true);
			else
				PrevElement();
	
		}//prev
		if( (Canvas.RIGHT == type) || (Canvas.KEY_NUM6 == code))
		{
			if(menuLayouts[m_bCurrentState][menuLayoutItem][0] > 0)
				processTrigger(false);
			else
				NextElement();
	
		} //next
		if((Canvas.UP == type) || (Canvas.KEY_NUM2 == code))
		{
			PrevElement();
		}//prev
		// FIRE runs only on buttons (type 0) and triggers of type 1; type 2 triggers can only be
		// cycled.
		if( ((Canvas.FIRE == type) || (Canvas.KEY_NUM5 == code)) && ((menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0) || (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1)) )
		{
			processAction();
		}//process menuItem
	}
	
	/**
	 * Handles the menu key: the main menu opens settings through item 1 and the pause screen
	 * resumes through item 0; other states ignore it.
	 */
	void menu()
	{
		switch(m_bCurrentState)
		{
			case MENU_STATE_MAIN_MENU:
			{
				menuLayoutItem = 1;
				processAction();
			}break;
			case MENU_STATE_MAIN_MENU_PAUSE:
			{
				menuLayoutItem = 0;
				processAction();
			}break;
		}
	}

	/**
	 * Runs the focused item of the current state, changing state, writing settings into
	 * SimpleCanvas and saving where needed. Every branch that changes state also resets
	 * menuLayoutItem to a valid index of the new state.
	 */
	void processAction() {
		// The click sound is skipped on the language and sound prompts.
		if ((m_bCurrentState != MENU_STATE_LANGUAGE_SELECT)
				&& (m_bCurrentState != MENU_STATE_SOUND_REQUEST)) {
			SimpleCanvas.playSound(4);
		}

		switch (m_bCurrentState) {
		// Language select: the focused row index is used directly as the language pack index, the
		// old texts are released and a gc is requested before the new pack loads, then the choice
		// is saved.
		case MENU_STATE_LANGUAGE_SELECT: {
			// select language
			SimpleCanvas.currentLangpack = menuLayoutItem;
			try {
				SimpleCanvas.m_Texts = null;
				J2MEProxy.gc();
				SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack(
						"CoA_MTF_"
								+ SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
				SimpleCanvas.SaveData();
			} catch (Exception e) {
				ErrorReporter.report(e);
			}
			m_bCurrentState = MENU_STATE_SOUND_REQUEST;
			menuLayoutItem = 0;
		}
			break;

		case MENU_STATE_SOUND_REQUEST: {
			// Choosing sound on keeps an existing non-zero sound type or falls back to type 1;
			// choosing off forces type 0.
			if (menuLayoutItem == 0) {
				SimpleCanvas.g_enablesound = true;
				SimpleCanvas.g_soundtype = (SimpleCanvas.g_soundtype > 0 ? SimpleCanvas.g_soundtype
						: 1);
			}
			if (menuLayoutItem == 1) {
				SimpleCanvas.g_enablesound = false;
				SimpleCanvas.g_soundtype = 0;
			}
			// The options sound trigger is synced so the options screen later shows the choice
			// made here.
			menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1] = SimpleCanvas.g_soundtype;
			m_bCurrentState = MENU_STATE_MAIN_MENU;
			menuLayoutItem = 0;
		}
			break;
		case MENU_STATE_MAIN_MENU: {
			if (menuLayoutItem == 0) {
				// A new game, or any start in a demo build, begins at once. resetGame clears
				// g_ispy, so the ternary below always picks game state 1 here.
				if (SimpleCanvas.g_newGame || SimpleMidlet.gDemoVersion) {
					resetGame(false);
					SimpleCanvas.currentState = ((byte) (SimpleCanvas.g_ispy == 0 ? 1
							: 2));
					releaseMenu();
				} else {
					m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
					menuLayoutItem = 0;
				}
			}
			if (menuLayoutItem == 1) {
				m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
				menuLayoutItem = 0;
			}
			// The third main menu item only raises performRequest; update acts on it at the end of
			// the frame.
			if (menuLayoutItem == 2) {
				performRequest = true;
			}
		}
			break;
		// Only the return item (2) does anything here; the triggers already applied their values
		// in processTrigger.
		case MENU_STATE_MAIN_MENU_OPTION: {
			if (menuLayoutItem == 2) {
				if (SimpleCanvas.paused) {
					m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
					menuLayoutItem = 3;
				} else {
					m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
					menuLayoutItem = 0;
				}
				// The trigger states are committed and saved. Focus returns to the pause screen's
				// options item (3) when paused, or to the settings list.
				SimpleCanvas.g_soundtype = ((byte) menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1]);
				// Hints are skipped when the hint trigger is at state 0, the same result
				// processTrigger gets with its != 1 test on this two-state trigger.
				SimpleCanvas.g_skiphints = (menuLayouts[MENU_STATE_MAIN_MENU_OPTION][1][1] == 0);
				SimpleCanvas.midlet_instance.updateMGState();
				SimpleCanvas.SaveData();
			}
		}
			break;
		case MENU_STATE_MAIN_MENU_HELP: {
			if (menuLayoutItem == 0) {
				if (SimpleCanvas.paused) {
					m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
					menuLayoutItem = 2;
				} else {
					m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
					menuLayoutItem = 0;
				}
			}
		}
			break;
		case MENU_STATE_MAIN_MENU_ABOUT: {
			if (menuLayoutItem == 0) {
				m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
				menuLayoutItem = 0;
			}
		}
			break;
		// Exit screen, three cases: a paused restart confirmation, quitting a paused game to the
		// menu, or leaving the application from the main menu.
		case MENU_STATE_MAIN_MENU_EXIT: {
			if (SimpleCanvas.paused) {
				if (restartRequest) {
					if (menuLayoutItem == 0) {
						// With no lives left, a confirmed restart resets all progress and puts the
						// player at the location for the current ispy_location.
						if (noLives) {
							SimpleCanvas.g_newGame = true;
							SimpleCanvas.g_points = 0;
							SimpleCanvas.g_lives = 3;
							SimpleCanvas.g_bomb = 0;
							SimpleCanvas.g_hourglass = 0;
							SimpleCanvas.g_swap = 0;
							SimpleCanvas.g_light = 0;
							SimpleCanvas.g_amuletEnergy = 0;
							SimpleCanvas.g_artefactParts = 0;
							SimpleCanvas.g_artefactPartsCollect = 0;
							SimpleCanvas.g_ispy = 0;
							SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[0+SimpleCanvas.ispy_location];
							// With a non-zero ispy_location the start location moves on by one;
							// past 53 both location and ispy_location go back to 0.
							if(SimpleCanvas.ispy_location>0)
							{
								SimpleCanvas.g_location++;
								if(SimpleCanvas.g_location>53)
								{
									SimpleCanvas.g_location = 0;
									SimpleCanvas.ispy_location=0;
								}
							}
						} else {
							// Otherwise the restart costs one life, taken from the field's current
							// life count.
							SimpleCanvas.g_lives = (byte) (SimpleCanvas.instance.field.gameLives - 1);
						}
						// Previous state 1 is the game field, which is set up again before control
						// returns to it; LOAD_MENU with redraw off means the menu is rebuilt the
						// next time it runs.
						if (SimpleCanvas.previousState == 1) {
							SimpleCanvas.instance.field.initGameField();
						}
						SimpleCanvas.currentState = SimpleCanvas.previousState;
						m_bCurrentState = MENU_STATE_LOAD_MENU;
						redraw = false;
						SimpleCanvas.paused = false;
						SimpleCanvas.playMusic(131072);
						menuLayoutItem = 0;
						noLives = false;
					} else {
						m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
						menuLayoutItem = 1;
					}
					restartRequest = false;
				} else {
					// Paused, no restart: item 1 goes back to pause with focus on item 4, and item
					// 0 releases the game field and reloads the main menu.
					m_bCurrentState = (menuLayoutItem == 1 ? MENU_STATE_MAIN_MENU_PAUSE
							: MENU_STATE_LOAD_MENU);
					if (MENU_STATE_LOAD_MENU == m_bCurrentState) {
						SimpleCanvas.instance.field.releaseGameField();
						SimpleCanvas.paused = false;
						menuLayoutItem = 0;
					} else {
						menuLayoutItem = 4;
					}
				}
			} else {
				// Not paused: item 1 goes back to the main menu and item 0 picks the exit
				// pseudo-state, which the check below turns into a shutdown.
				m_bCurrentState = (menuLayoutItem == 1 ? MENU_STATE_MAIN_MENU
						: MENU_STATE_EXIT_GAME);
				menuLayoutItem = 0;
			}
			// redraw is cleared first so draw never indexes the layout arrays with the -1 state
			// during shutdown.
			if (m_bCurrentState == MENU_STATE_EXIT_GAME) {
				redraw = false;
				try {
					SimpleCanvas.midlet_instance.destroyApp(false);
				} catch (Exception e) {
				}
			}
		}
			break;
		case MENU_STATE_MAIN_MENU_START_CONTINUE: {
			// Item 1 is checked first and moves to the confirm screen with focus on its item 1;
			// because menuLayoutItem becomes 1, the item 0 test below cannot also fire.
			if (menuLayoutItem == 1) {
				m_bCurrentState = MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM;
				menuLayoutItem = 1;
			}
			if (menuLayoutItem == 0) {
				SimpleCanvas.currentState = ((byte) (SimpleCanvas.g_ispy == 0 ? 1
						: 2));
				if (SimpleCanvas.g_ispy == 1) {
					GameISpy.continue_game = true;
				}
				releaseMenu();
			}
		}
			break;
		// Confirming a new game does the same reset as resetGame(false) and ends in the load-game
		// state, not the LOAD_MENU that releaseMenu sets.
		case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM: {
			if (menuLayoutItem == 0) {
				releaseMenu();
				SimpleCanvas.g_newGame = true;
				SimpleCanvas.g_points = 0;
				SimpleCanvas.g_lives = 3;
				SimpleCanvas.g_bomb = 0;
				SimpleCanvas.g_hourglass = 0;
				SimpleCanvas.g_swap = 0;
				SimpleCanvas.g_light = 0;
				SimpleCanvas.g_amuletEnergy = 0;
				SimpleCanvas.g_artefactParts = 0;
				SimpleCanvas.g_artefactPartsCollect = 0;
				SimpleCanvas.g_ispy = 0;
				SimpleCanvas.g_location = 0;
				SimpleCanvas.g_cycle = 0;
				SimpleCanvas.ispy_location = 0;

				if (SimpleCanvas.g_hints_update) {
					SimpleCanvas.g_hints_update = false;
					for (int i = 0; i < 20; i++) {
						SimpleCanvas.g_hints[i] = false;
					}
				}
				SimpleCanvas.currentState = 1;
				m_bCurrentState = MENU_STATE_LOAD_GAME;
			}
			if (menuLayoutItem == 1) {
				m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
				menuLayoutItem = 0;
			}
		}
			break;
		// Settings list: items 0–3 open options (taking the settings snapshot), help, about, and
		// go back to the main menu.
		case MENU_STATE_MAIN_MENU_NEW_SETTINGS: {
			scrollHelpY = 0;
			if (menuLayoutItem == 0) {
				m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
				tempLangpack = SimpleCanvas.currentLangpack;
				tempSoundType = SimpleCanvas.g_soundtype;
				tempShowHint = SimpleCanvas.g_skiphints;
				menuLayoutItem = 0;
			}
			if (menuLayoutItem == 1) {
				m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
				menuLayoutItem = 0;
				menuLayouts[MENU_STATE_MAIN_MENU_HELP][0][1] = 0;
				scrollHelpY = 0;
			}
			if (menuLayoutItem == 2) {
				m_bCurrentState = MENU_STATE_MAIN_MENU_ABOUT;
				menuLayoutItem = 0;
				scrollHelpY = 0;
			}
			if (menuLayoutItem == 3) {
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				menuLayoutItem = 0;
			}
		}
			break;
		// Pause screen: 3 options, 2 help, 0 resume, 4 quit to the main menu and release the
		// field, 1 restart.
		case MENU_STATE_MAIN_MENU_PAUSE: {
			if (menuLayoutItem == 3) {
				m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
				tempLangpack = SimpleCanvas.currentLangpack;
				tempSoundType = SimpleCanvas.g_soundtype;
				tempShowHint = SimpleCanvas.g_skiphints;
				menuLayoutItem = 0;
			} else if (menuLayoutItem == 2) {
				m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
				menuLayoutItem = 0;
				menuLayouts[MENU_STATE_MAIN_MENU_HELP][0][1] = 0;
				scrollHelpY = 0;
			} else if (menuLayoutItem == 0) {
				SimpleCanvas.currentState = SimpleCanvas.previousState;
				m_bCurrentState = MENU_STATE_LOAD_MENU;
				redraw = false;
				SimpleCanvas.paused = false;
				SimpleCanvas.playMusic(131072);
				menuLayoutItem = 0;
			} else if (menuLayoutItem == 4) {
				// Quitting to the menu releases the game field first; the menu rebuilds on its
				// next update through LOAD_MENU.
				m_bCurrentState = MENU_STATE_LOAD_MENU;
				SimpleCanvas.instance.field.releaseGameField();
				SimpleCanvas.paused = false;
				menuLayoutItem = 0;
			} else if (menuLayoutItem == 1) {
				if (SimpleCanvas.previousState == 1) {
					// In the field game a restart asks for confirmation when half of startTime is
					// greater than currentTime, for example 120 and 50 gives 60 > 50; otherwise it
					// restarts at once without using a life and clears amulet energy.
					if ((SimpleCanvas.instance.field.startTime >> 1) > SimpleCanvas.instance.field.currentTime) {
						restartRequest = true;
						noLives = (SimpleCanvas.instance.field.gameLives < 2);
						m_bCurrentState = MENU_STATE_MAIN_MENU_EXIT;
					} else {
						noLives = false;
						restartRequest = false;
						SimpleCanvas.g_amuletEnergy = 0;
						SimpleCanvas.instance.field.initGameField();
						SimpleCanvas.currentState = SimpleCanvas.previousState;
						m_bCurrentState = MENU_STATE_LOAD_MENU;
						redraw = false;
						SimpleCanvas.paused = false;
						SimpleCanvas.playMusic(131072);
						menuLayoutItem = 0;
					}
				}
				// In game state 2 the restart goes to ispy.restart for the current location, with
				// no confirmation.
				if (SimpleCanvas.previousState == 2) {
					SimpleCanvas.instance.ispy.restart(SimpleCanvas.ispy_location);
					SimpleCanvas.currentState = SimpleCanvas.previousState;
					m_bCurrentState = MENU_STATE_LOAD_MENU;
					redraw = false;
					SimpleCanvas.paused = false;
					SimpleCanvas.playMusic(131072);
					menuLayoutItem = 0;
				}
			}
		}
			break;
		// Any item on the statistics screen returns to the previous game state and queues a menu
		// reload.
		case MENU_STATE_MAIN_MENU_STATS: {
			SimpleCanvas.currentState = SimpleCanvas.previousState;
			m_bCurrentState = MENU_STATE_LOAD_MENU;
			menuLayoutItem = 0;
			redraw = false;
		}
			break;
		// Both demo items hide the hint and reload the menu; item 0 also raises performRequest.
		case MENU_STATE_DEMO: {
			SimpleCanvas.showHint = false;
			if (menuLayoutItem == 0) {
				performRequest = true;
				
				m_bCurrentState = MENU_STATE_LOAD_MENU;
				menuLayoutItem = 0;

			} else if (menuLayoutItem == 1) {
				m_bCurrentState = MENU_STATE_LOAD_MENU;
				menuLayoutItem = 0;
				 
			}
		}
			break;
		// On the buy-later screen only item 0 reloads the menu, and the hint is hidden either way.
		case MENU_STATE_DEMO_BUY_LATER: {
			SimpleCanvas.showHint = false;
			if (menuLayoutItem == 0) {
				m_bCurrentState = MENU_STATE_LOAD_MENU;
				menuLayoutItem = 0;
			}
		}
			break;
		}
	}

	/**
	 * Acts on a pending touch once its highlight countdown runs out. The counter is checked before
	 * it is decremented, so the value 3 from touchEvent fires on the fourth draw (3, 2, 1, then
	 * 0). Buttons act, type 1 triggers act in their middle half, and both trigger types cycle from
	 * their outer quarters.
	 */
	void processSelectedItem() {
		if (selectedLayoutItem >= 0) {
			if (selectedLayoutItemCounter-- <= 0) {
				menuLayoutItem = selectedLayoutItem;
				byte tempMenuItem = menuLayoutItem;
				int x = selectedLayoutItemX;
				// The pending selection is cleared before acting so a state change cannot leave an
				// index that is stale in the new state.
				selectedLayoutItem = -1;
				if (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0) {
					processAction();
				} else if (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1) {
					// x is made relative to the item. With width 939 each quarter is 234: x 100
					// cycles back, x 800 (over 702) cycles forward, and x 500 runs the item.
					x -= menuLayouts[m_bCurrentState][tempMenuItem][3];
					if (x < (menuLayouts[m_bCurrentState][tempMenuItem][5] >> 2)) {
						processTrigger(true);
					} else if (x > (menuLayouts[m_bCurrentState][tempMenuItem][5] >> 2) * 3) {
						processTrigger(false);
					} else {
						processAction();
					}
				} else {
					// Type 2 triggers respond only in their outer quarters; a tap in the middle
					// does nothing.
					x -= menuLayouts[m_bCurrentState][tempMenuItem][3];
					if (x < (menuLayouts[m_bCurrentState][tempMenuItem][5] >> 2)) {
						processTrigger(true);
					} else if (x > (menuLayouts[m_bCurrentState][tempMenuItem][5] >> 2) * 3) {
						processTrigger(false);
					}
				}
			}
		}
	}
	
	/**
	 * Steps the focused trigger's state back or forward, wrapping within 0 to count-1; with three
	 * states, back from 0 gives 2. It then copies the options triggers into the global sound and
	 * hint settings, whatever state is current.
	 */
	void processTrigger(boolean left)
	{
		if(left){
			menuLayouts[m_bCurrentState][menuLayoutItem][1] = (((menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1) >= 0) ? (short)(menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1) : (short)(menuLayouts[m_bCurrentState][menuLayoutItem][2] - 1));
			// When mg_menu is false, any state whose label ID is 169 is skipped by moving one more
			// step in the same direction.
			if(!SimpleCanvas.mg_menu)
			{
				if(menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]]==169)
					menuLayouts[m_bCurrentState][menuLayoutItem][1] = (((menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1) >= 0) ? (short)(menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1) : (short)(menuLayouts[m_bCurrentState][menuLayoutItem][2] - 1));
			}
		}else{
			menuLayouts[m_bCurrentState][menuLayoutItem][1] = ((menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) < menuLayouts[m_bCurrentState][menuLayoutItem][2]) ? (short)(menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) : 0;
			if(!SimpleCanvas.mg_menu)
			{
				if(menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]]==169)
					menuLayouts[m_bCurrentState][menuLayoutItem][1] = ((menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) < menuLayouts[m_bCurrentState][menuLayoutItem][2]) ? (short)(menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) : 0;
			}
		}
		// Changing the sound type stops all sound and re-enables sound. startMusic takes the
		// paused flag, so update restarts menu music only when not paused.
		if(SimpleCanvas.g_soundtype!=menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1])
		{
			SimpleCanvas.stopAll();
			SimpleCanvas.g_soundtype = ((byte) menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1]);
			startMusic = SimpleCanvas.paused;
			SimpleCanvas.g_enablesound = true;
		}
		// The hint setting is refreshed on every trigger change, so it follows the options hint
		// trigger at once.
		SimpleCanvas.g_skiphints = (menuLayouts[MENU_STATE_MAIN_MENU_OPTION][1][1] != 1);
	}
	
	/**
	 * Leaves the menu: stops painting, drops the logo and background reference, and sets LOAD_MENU
	 * so the next menu update rebuilds it. It requests garbage collection and then blocks the
	 * caller for 500 ms.
	 */
	void releaseMenu()
	{
		redraw = false;
		startMusic = false;
		m_BackgroundImage = null;
		m_LogoImage = null;
		m_bCurrentState = MENU_STATE_LOAD_MENU;
		try {
			J2MEProxy.gc();
			Thread.sleep(500);
		} catch (Exception e) {
		}
	}
	
	/**
	 * Resets score, lives, items, location and mode for a new game. Hint flags (the first 20) are
	 * cleared only when g_hints_update is set, and the state is saved only when flushData is true.
	 */
	void resetGame(boolean flushData)
	{
		SimpleCanvas.g_newGame = true;
		SimpleCanvas.g_points = 0;
		SimpleCanvas.g_lives = 3;
		SimpleCanvas.g_bomb = 0;
		SimpleCanvas.g_hourglass = 0;
		SimpleCanvas.g_swap = 0;
		SimpleCanvas.g_light = 0;
		SimpleCanvas.g_amuletEnergy = 0;
		SimpleCanvas.g_artefactParts = 0;
		SimpleCanvas.g_artefactPartsCollect = 0;
		SimpleCanvas.g_ispy = 0;
		SimpleCanvas.g_location = 0;
		SimpleCanvas.g_cycle = 0;
		SimpleCanvas.ispy_location = 0;
		
		// g_hints_update is cleared as the hints are cleared, so the hint reset runs once until it
		// is set again.
		if(SimpleCanvas.g_hints_update){
			SimpleCanvas.g_hints_update = false;
			for(int i=0;i<20;i++)
				SimpleCanvas.g_hints[i] = false;
		}
		if(flushData)
		{
		
			SimpleCanvas.SaveData();
		}
	}
	
	/**
	 * Hit-tests the current state's items, edges included, and makes the first match the pending
	 * selection with a three-frame countdown; the action runs later from draw. x is compared with
	 * 1024-wide design values and y with the scaled layout. A touch that hits nothing leaves any
	 * earlier pending selection as it was.
	 */
	void touchEvent(int x, int y) {
		int selectedMenuItem = menuLayouts[m_bCurrentState].length;

			for (int i = 0; i < selectedMenuItem; i++) {
				if (x >= menuLayouts[m_bCurrentState][i][3]
						&& y >= menuLayouts[m_bCurrentState][i][4]
						&& x <= menuLayouts[m_bCurrentState][i][3]
								+ menuLayouts[m_bCurrentState][i][5]
						&& y <= menuLayouts[m_bCurrentState][i][4]
								+ menuLayouts[m_bCurrentState][i][6]) {
					// Storing the touch x lets processSelectedItem tell a trigger's left, middle
					// and right zones apart.
					selectedLayoutItem = (byte) i;
					selectedLayoutItemX = x;
					selectedLayoutItemCounter = 3;
					break;
				}
			}
	}
	
	/**
	 * Per-frame logic: adds the elapsed time to the softkey timer, resets the music choice to -1
	 * and lets the current state choose music. It drives the splash and menu reloads and ends by
	 * running any pending performRequest.
	 */
	void update(long deltaMS)
	{
		softkeyTime += deltaMS;
		SimpleCanvas.setMusic(-1, true);
		switch(m_bCurrentState)
		{
			case MENU_STATE_SPLASH:
			{
				// The first splash frame starts the intro with redraw off; the next frame loads
				// everything and goes straight to the main menu, bypassing the language and sound
				// prompts.
				if(!showIntro)
				{
					redraw = false;
					SimpleCanvas.initSplash((byte)0, (byte)-1, (byte)0);
					showIntro = true;
				}else{
					SimpleCanvas.initLoading((byte)15);
					m_bCurrentState = MENU_STATE_MAIN_MENU;
					String lang = "en-GB";
					try {
						lang = SimpleCanvas.midlet_instance.getAppProperty("microedition.locale");
					} catch (Exception e) {
					}
					System.out.println("!!!!!!!!LANG"+lang);
					// A missing locale falls back to "en-GB".
					if (lang == null) {
						lang = "en-GB";
					}
					byte actual = 0;
					// Only the lower-cased first two letters are used, for example "de-DE" becomes
					// "de".
					lang = lang.substring(0, 2).toLowerCase();
					SimpleCanvas.currentLangpack = 0;
					// The loop does not stop at a match, so the last pack name starting with the
					// code wins; with no match pack 0 is kept.
					for(actual = 0;actual < SimpleCanvas.lanpacks.length;actual++)
					{
						if(SimpleCanvas.lanpacks[actual].indexOf(lang) == 0)
						{
							SimpleCanvas.currentLangpack = actual;
						}
					}
					try{
						System.out.println("SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack]"+SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack]+",num="+SimpleCanvas.currentLangpack);
						SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_"+SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
					}catch (Exception e) {
						ErrorReporter.report(e);
					}
					// Texts are loaded just above, so createMenu skips its own text load, and
					// redraw turns on only after everything is loaded.
					createMenu();
					SimpleCanvas.loadingUpdate();

					
					redraw = true;
				}
			}break;
			
			// For these menu states music 10 is selected every frame, and the extra sound call
			// runs once per startMusic cycle when the game is not paused.
			case MENU_STATE_DEMO:
			case MENU_STATE_DEMO_BUY_LATER:
			case MENU_STATE_MAIN_MENU:
			case MENU_STATE_MAIN_MENU_OPTION:
			case MENU_STATE_MAIN_MENU_HELP:
			case MENU_STATE_MAIN_MENU_START_CONTINUE:
			case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
			case MENU_STATE_MAIN_MENU_ABOUT:
			case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
			{
				SimpleCanvas.setMusic(10, true);
				if(!startMusic && !SimpleCanvas.paused)
				{
					SimpleCanvas.playSound(131072);
					startMusic = true;
				}
			}break;
			
			// The pause screen stops all sound on every frame.
			case MENU_STATE_MAIN_MENU_PAUSE:
			{
				SimpleCanvas.stopAll();
			}break;
			case MENU_STATE_MAIN_MENU_STATS:
			{
				//sound for gamestats 
				SimpleCanvas.setMusic(11, true);
				
			}break;
			
			// Reload state: shows the loading bar, rebuilds resources through createMenu and
			// returns to the main menu with painting on.
			case MENU_STATE_LOAD_MENU:
			{
				SimpleCanvas.initLoading((byte)15);
				createMenu();
				SimpleCanvas.loadingUpdate();
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				redraw = true;
			}break;
		}
		
		// Runs after the state switch, so a request raised by processAction in this frame's draw
		// is handled on the next update call.
		if (performRequest) {
			SimpleCanvas.midlet_instance.performMG();
			performRequest = false;
		}
	}
}
