/*
 * Runs the game's menu screens as a state machine keyed by m_bCurrentState, which indexes two
 * parallel tables: menuLayouts holds each screen's button and switch rectangles, and menuTextId
 * holds the string ids each entry can show. update(dt) handles music, loading and the
 * splash-to-menu step, and draw(g) paints the current screen and its items. Key and touch input
 * only choose menuLayoutItem, and processAction then acts on that item for the current state,
 * moving between screens and writing shared SimpleCanvas globals such as sound type, lives and
 * location. Touches and softkeys are deferred: touchEvent records a hit that draw fires a few
 * frames later through processSelectedItem, and softkeys fire from draw after 500 ms. createMenu
 * loads images and texts, and releaseMenu drops them and parks the state at MENU_STATE_LOAD_MENU
 * so the next update reloads them.
 */
package c2ma.android.zodiacquest.qvga;

import errorreport.ErrorReporter;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Per-screen state lives in instance fields, while the tile and logo images and the restart flags
 * are static so the static drawing helpers and static checks can reach them.
 */
public class GameMenu
{
	
	/**
	 * State ids double as row indexes into menuLayouts and menuTextId, so a new state needs a row
	 * at the same position in both tables. The value -1 has no row and is only set just before the
	 * app is destroyed, with redraw cleared.
	 */
	final byte MENU_STATE_EXIT_GAME=-1;
	final byte MENU_STATE_SPLASH=0;
	final byte MENU_STATE_LANGUAGE_SELECT=1;
	final byte MENU_STATE_SOUND_REQUEST=2;
	final byte MENU_STATE_MAIN_MENU=3;
	
	final byte MENU_STATE_MAIN_MENU_OPTION=4;
	final byte MENU_STATE_MAIN_MENU_HELP=5;
	final byte MENU_STATE_MAIN_MENU_EXIT=6;
	
	final byte MENU_STATE_MAIN_MENU_START_CONTINUE=7;
	final byte MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM=8;
	final byte MENU_STATE_MAIN_MENU_PAUSE=9;
	final byte MENU_STATE_MAIN_MENU_STATS=10;
	final byte MENU_STATE_MAIN_MENU_ABOUT=11;
	
	final byte MENU_STATE_MAIN_MENU_NEW_SETTINGS=12;
	
	final byte MENU_STATE_LOAD_GAME=13;
	final byte MENU_STATE_LOAD_MENU=14;
	
	static final byte MENU_STATE_DEMO=15;
	static final byte MENU_STATE_DEMO_BUY_LATER=16;

	/**
	 * Scroll offset of the help and about text in pixels. drawHelpText never lets it rise above 0,
	 * and it is reset to 0 each time help or about is opened.
	 */
	int scrollHelpY = 0;	
	/**
	 * Item index hit by the last touch, or -1 when no touch is pending. draw highlights this item,
	 * and processSelectedItem fires it once selectedLayoutItemCounter runs out.
	 */
	byte selectedLayoutItem = -1;
	/**
	 * Touch x of that hit, kept so a switch can tell a press on its left quarter, middle or right
	 * quarter.
	 */
	int selectedLayoutItemX;
	
	/**
	 * Snapshots of the language, hint and sound settings, taken whenever the options screen is
	 * opened from pause or settings.
	 */
	byte tempLangpack;
	boolean tempShowHint;
	byte tempSoundType;
	
	/**
	 * Loaded in createMenu. Only half of one twelfth of its width is read, as the horizontal inset
	 * of the statistics rows.
	 */
	Image m_StatisticsImage = null;
	byte m_StatisticsImageW;
	byte m_StatisticsImageH;
	
	/**
	 * resize_stats guards the one-time scaling of the statistics metrics in draw.
	 */
	boolean resize_stats = false;
	boolean resize_options = false;
	/**
	 * Guards the one-time scaling of every menuLayouts y value in createMenu, so a later
	 * createMenu does not scale the values again.
	 */
	boolean resize = false;
	/**
	 * While false, the update cases for the menu screens play the menu music once, provided the
	 * game is not paused. createMenu and releaseMenu clear it so the music restarts on the next
	 * menu.
	 */
	boolean startMusic = false;
	/**
	 * Index of the focused item within menuLayouts[m_bCurrentState]. Keys and softkeys move it,
	 * processAction acts on it, and most transitions set it to the item that should be focused on
	 * the next screen.
	 */
	byte menuLayoutItem = 0;
	/**
	 * Frames left before a touched item fires. processSelectedItem post-decrements it, so a value
	 * of 3 fires on the fourth draw.
	 */
	byte selectedLayoutItemCounter;
	/**
	 * A softkey press sets softkeyPressed and zeros softkeyTime. update adds dt to softkeyTime,
	 * and draw sends select once it passes 500 while showSoftkeyAction is set. keyboardEvent
	 * clears both flags, so the action fires once.
	 */
	boolean softkeyPressed = false;
	boolean showSoftkeyAction = false;
	int softkeyTime = 0;
	
	/**
	 * draw overwrites this with AppHeight before each use, so the main menu tiles always start at
	 * the bottom edge.
	 */
	short  MAIN_MENU_OFFSET = 530;
	
	// 0 - type (0 - button, 1 and 2 - switch)
	// 1 - selected
	// 2 - option count
	// 3 - x
	// 4 - y
	// 5 - width
	// 6 - height
	
	int[][][] menuLayouts = {{{0,0,0,0,0,240,320}},
		{{0,0,0,25,40,190,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,25,80,190,SimpleMidlet.BUTTON_HEIGHT},
		{0,0,0,25,120,190,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,25,160,190,SimpleMidlet.BUTTON_HEIGHT},
		{0,0,0,25,200,190,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,25,240,190,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,0,65,160-SimpleMidlet.BUTTON_HEIGHT-5,110,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,65,165,110,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,6,10,320-(SimpleMidlet.BUTTON_HEIGHT+10)*3,220,SimpleMidlet.BUTTON_HEIGHT}, {0,0,6,10,320-(SimpleMidlet.BUTTON_HEIGHT+10)*2,220,SimpleMidlet.BUTTON_HEIGHT},
		{0,0,6,10,320-SimpleMidlet.BUTTON_HEIGHT-10,220,SimpleMidlet.BUTTON_HEIGHT}},
		{{2,0,SimpleCanvas.g_soundtypes.length,10,80,220,SimpleMidlet.BUTTON_HEIGHT},{2,0,2,10,180,220,SimpleMidlet.BUTTON_HEIGHT}, {0,0,0,120,320-SimpleMidlet.BUTTON_HEIGHT,110,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,0,120,320-SimpleMidlet.BUTTON_HEIGHT,110,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,0,10,320-SimpleMidlet.BUTTON_HEIGHT-7,110,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,120,320-SimpleMidlet.BUTTON_HEIGHT-7,110,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,0,25,216,190,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,25,263,190,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,0,65,216,110,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,65,263,110,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,0,25,68,190,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,25,116,190,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,25,163,190,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,25,209,190,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,25,256,190,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,0,10,320-SimpleMidlet.BUTTON_HEIGHT,110,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,0,120,320-SimpleMidlet.BUTTON_HEIGHT,110,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,0,25,68,190,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,25,116,190,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,25,163,190,SimpleMidlet.BUTTON_HEIGHT},
		{0,0,0,120,320-SimpleMidlet.BUTTON_HEIGHT,110,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,0,120,320-SimpleMidlet.BUTTON_HEIGHT-7,110,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,0,120,320-SimpleMidlet.BUTTON_HEIGHT-7,110,SimpleMidlet.BUTTON_HEIGHT}},		
		{{0,0,0,65,260,110,SimpleMidlet.BUTTON_HEIGHT},{0,0,0,65,260+SimpleMidlet.BUTTON_HEIGHT*15/10,110,SimpleMidlet.BUTTON_HEIGHT}},
		{{0,0,0,65,320-SimpleMidlet.BUTTON_HEIGHT-7,110,SimpleMidlet.BUTTON_HEIGHT}}};
	
	/**
	 * Parallel to menuLayouts: menuTextId[state][item] lists the string ids an item can show, and
	 * column 1 of that item's layout picks one. For example, the options sound switch with
	 * selected 1 shows id 145, the second entry of {148,145,146}. Layout y values are written for
	 * a 320-pixel-high screen and are scaled once by createMenu. In demo builds the main menu's
	 * third button shows id 201 instead of 169.
	 */
	int[][][] menuTextId = {{new int[0]}, {{0},{1},{2},{3},{4},{5},{161}},
			{{141},{142}},
			{{162,165,151,186,169,166},{165},{SimpleMidlet.gDemoVersion ? 201 : 169}},
			{{148,145,146}, {148,147}, {160}},
			{{160}},
			{{141},{142}},
			{{168},{167},{168,167},{161},{160}},
			{{161},{160}},
			{{163},{164},{151},{165},{171}},
			{{161}},
			{{160}},
			{{165},{151},{186},{160}}
			,{{160}}
			,{{160}}
			,{{141},{142}}
			,{{161}}
			};
	
	// menu tile images
	static Image[] m_TilesImage = new Image[2];
	
	/**
	 * Gates draw. It is false during splash and loading and after releaseMenu, and update sets it
	 * true once the menu has been built.
	 */
	boolean redraw = false;
	
	/**
	 * Starts at the splash state, so the first update shows the splash screen.
	 */
	byte m_bCurrentState = 0;
	
	/**
	 * Makes the splash state run in two updates: the first starts the splash, and the second loads
	 * the menu.
	 */
	boolean showIntro = false;
	
	/**
	 * Only a reference to SimpleCanvas.m_Back[0], taken in createMenu. releaseMenu drops this
	 * reference and does not free the shared image.
	 */
	Image m_BackgroundImage = null;
	static Image m_LogoImage = null;
	
	/**
	 * Set by the pause menu's restart item when confirmation is needed. The exit screen then shows
	 * the restart text, and processAction decides between a full reset (noLives) and losing one
	 * life.
	 */
	static boolean restartRequest = false;
	static boolean noLives = false;
	
	/**
	 * Consumed at the end of update, which calls performMG once and clears it. It is set from the
	 * main menu's third item and from the demo screen.
	 */
	boolean performRequest = false;

	final short LANGUAGE_TEXT_Y = 200;
	final short SOUND_TEXT_Y = 200;
	short OPTION_TEXT1_Y = 75;
	short OPTION_TEXT2_Y = 175;
	short OPTION_TEXT3_Y = 410;
	
	short HELP_TEXT_GAP = 10;
	
	final short STATS_HEADER_TEXT_Y = 5;
	/**
	 * Statistics row positions on a 640-pixel base, scaled to AppHeight once in draw. For example,
	 * 185 becomes 115 when AppHeight is 400.
	 */
	short STATS_TEXT1_Y = 185;
	short STATS_TEXT2_Y = 275;
	short STATS_TEXT3_Y = 365;
	short STATS_TEXT4_Y = 455;

	final short HELP_HEADER_TEXT_Y = 10;
	short HELP_TEXT_Y = 100;

	final short CONTINUE_TEXT_Y = 50;
	
	
	/**
	 * Base values for the statistics frame, scaled once in draw: the width by 240/360, and the
	 * height, offset and line gap by AppHeight/640. For example, 340 becomes 226.
	 */
	short STATISTIC_HEIGHT = 380;
	short STATISTIC_WIDTH = 340;
	
	short STATISTIC_OFFSET = 180;
	
	/**
	 * Horizontal margin that centres 90% of the frame width in the 240-pixel screen. From the
	 * unscaled width this gives (240-306)>>1 = -33, so draw recomputes it after scaling, giving
	 * (240-203)>>1 = 18.
	 */
	short STATISTIC_GAP = (short) ((240 - (STATISTIC_WIDTH * 9 / 10))>>1);
	
	short STATISTIC_LINE_GAP = 200;

	

	
	/**
	 * Does nothing. Resources are loaded by createMenu, which update runs from the splash and
	 * LOAD_MENU states.
	 */
	public GameMenu()
	{
	}
	
	/**
	 * Draws a three-slice button from a strip holding left, middle and right pieces, each
	 * elementWidth wide. The middle piece is repeated under a clip so it never covers the end
	 * caps. The label is centred in the button and limited to 90% of its width.
	 */
	static void drawButton(Graphics g,int x,int y,int width,int height,boolean selected, Image img, int elementWidth, int elementHeight, boolean arrows, String buttonText, boolean isBold)
	{
		// Count of middle tiles, rounded up by the increment below. For example, width 190 with
		// 20-pixel pieces gives (190-40)/20+1 = 8 tiles covering 160 pixels, and the clip trims
		// them to the 150 pixels between the caps.
		int temp = (width - (elementWidth<<1))/elementWidth;
		
		temp+=1;
		
		g.setClip(x+elementWidth, 0, width-(elementWidth<<1), SimpleCanvas.AppHeight);
		int offsetY = 0;
		
		// The second row of the strip is the highlighted look, used only when the button is
		// selected and highlighting is allowed.
		if(selected && arrows)
			offsetY = elementHeight;
		
		for(int i=0;i<temp;i++)
		{
			g.drawRegion(img, elementWidth, offsetY, elementWidth, elementHeight, 0, x+elementWidth*(i+1), y+(height>>1), Graphics.VCENTER | Graphics.LEFT);
		}
		
		// Resets the clip to the full 240-pixel screen so the end caps and the label are not cut
		// off.
		g.setClip(0, 0, 240, SimpleCanvas.AppHeight);
		
		g.drawRegion(img, 0, offsetY, elementWidth, elementHeight, 0, x, y+(height>>1), Graphics.VCENTER | Graphics.LEFT);
		g.drawRegion(img, elementWidth<<1, offsetY, elementWidth, elementHeight, 0, x+width-elementWidth, y+(height>>1), Graphics.VCENTER | Graphics.LEFT);
		
		// Uses font 1 when the button is highlighted or bold, and font 0 otherwise. With a BOTTOM
		// anchor, adding half the font height to the centre line vertically centres a single line.
		FontManager.instance.drawString(g, (selected && arrows) || isBold ? 1 : 0, buttonText, x+(width/2), y+(height/2)+(FontManager.instance.getFontHeight((selected && arrows) ? 1 : 0)>>1),
				(width*9/10), Graphics.BOTTOM | Graphics.HCENTER);
	}
	
	/**
	 * Fills each 240-pixel-wide column with m_TilesImage[0] from y down to AppHeight, then draws
	 * m_TilesImage[1] once at y on top. When y is at or below AppHeight, only that row of
	 * m_TilesImage[1] is drawn.
	 */
	static void drawMenu(Graphics g,int y)
	{
		int xSize = 0;
		while(xSize < 240)
		{
			int ySize = y;
			while(ySize < SimpleCanvas.AppHeight)
			{
				g.drawImage(m_TilesImage[0], xSize, ySize, Graphics.TOP | Graphics.LEFT);
				ySize += m_TilesImage[0].getHeight();
			}
			g.drawImage(m_TilesImage[1], xSize, y, Graphics.TOP | Graphics.LEFT);
			xSize += m_TilesImage[0].getWidth();
		}
	}
	
	/**
	 * Draws a string looked up by id, wrapping it to maxWidth when autoWrap is set and stepping
	 * each line down by the font height. Any failure in lookup or wrapping leaves the line list
	 * empty, so nothing is drawn.
	 */
	static void drawText(Graphics g, int x, int y, int Text_id, int FontId, int anchor, boolean autoWrap, int maxWidth, int line_gap)
	{
		Vector m_Lines = new Vector();
		
		// In demo builds, id 169 is always swapped for 201, wherever the text is drawn.
		if((Text_id == 169) && (SimpleMidlet.gDemoVersion))
			Text_id = 201;
		
		// Id 187 takes a separate path that puts the MIDlet-Version property on its own first line
		// above the text.
		if(Text_id != 187)
		{
			try
			{
				if(autoWrap)
					m_Lines = FontManager.instance.wrapText(FontId, ResourceManager.getStringData(Text_id, SimpleCanvas.m_Texts), maxWidth);
				else
					m_Lines.addElement(ResourceManager.getStringData(Text_id, SimpleCanvas.m_Texts));
			}
			catch(Exception e)
			{}
			
			int ySize = 0;
			
			for(int i=0;i<m_Lines.size();i++)
			{
				FontManager.instance.drawString(g, FontId, (String)m_Lines.elementAt(i), x, (y+ySize), anchor);
				
				ySize+=FontManager.instance.getFontHeight(FontId);
			}
		}
		else
			if(Text_id == 187)
			{
				String s = null;
				
				try
				{
					s = ResourceManager.getStringData(187, SimpleCanvas.m_Texts) + "\n";
					s = SimpleCanvas.midlet_instance.getProperty("MIDlet-Version","") + "\n" + s;
				}
				catch (Exception e)
				{
					ErrorReporter.report(e);
				}
				
				try
				{
					// The 187 text is wrapped to at most 216 pixels even when a wider maxWidth is
					// passed.
					if(autoWrap)
						m_Lines = FontManager.instance.wrapText(FontId, s, maxWidth > 216 ? 216 : maxWidth);
					else
						m_Lines.addElement(s);
				}
				catch(Exception Ex)
				{}
				
				int ySize = 0;
				
				for(int i=0;i<m_Lines.size();i++)
				{
					FontManager.instance.drawString(g, FontId, (String)m_Lines.elementAt(i), x, (y+ySize), anchor);
					
					ySize+=FontManager.instance.getFontHeight(FontId);
				}
			}
	}
	
	/**
	 * Same line loop as the id overload, but for a ready-made string such as the statistics
	 * values.
	 */
	static void drawText(Graphics g, int x, int y, String s, int FontId, int anchor, boolean autoWrap, int maxWidth, int line_gap)
	{
		Vector m_Lines = new Vector();
		
		try
		{
			if(autoWrap)
				m_Lines = FontManager.instance.wrapText(FontId, s, maxWidth);
			else
				m_Lines.addElement(s);
		}
		catch(Exception e)
		{}
		
		int ySize = 0;
		
		for(int i=0;i<m_Lines.size();i++)
		{
			FontManager.instance.drawString(g, FontId, (String)m_Lines.elementAt(i), x, (y+ySize), anchor);
			
			ySize+=FontManager.instance.getFontHeight(FontId);
		}
	}
	
	/**
	 * Tiles the m_Back images across the 240-pixel width in columns as wide as m_Back[0]. Type 0
	 * draws m_Back[0] as a top strip, fills with m_Back[1] and closes with m_Back[2]. Type 1 fills
	 * the whole height with m_Back[3], and any other type fills it with m_Back[1].
	 */
	static void fillBackground(Graphics gr, byte type)
	{
		int start;
		int nn = 1;
		if(type == 1)
			nn = 3;
		for(int x=0;x<240;x+=SimpleCanvas.m_Back[0].getWidth())
		{
			start=0;
			if(type == 0)
			{
				gr.drawImage(SimpleCanvas.m_Back[0], x, 0, Graphics.TOP | Graphics.LEFT);
				start=SimpleCanvas.m_Back[0].getHeight();
			}
			
			for(int y=start;y<SimpleCanvas.AppHeight;)
			{
				gr.drawImage(SimpleCanvas.m_Back[nn], x, y, Graphics.TOP | Graphics.LEFT);
				y+=SimpleCanvas.m_Back[nn].getHeight();
				// Once the space left is no taller than one fill tile, m_Back[2] is drawn as the
				// bottom piece and y jumps past it to end the column.
				if(type == 0 && (SimpleCanvas.AppHeight - y)<=SimpleCanvas.m_Back[nn].getHeight())
				{
					gr.drawImage(SimpleCanvas.m_Back[2], x, y, Graphics.TOP | Graphics.LEFT);
					y+=SimpleCanvas.m_Back[nn].getHeight();
				}
			}
		}
	}
	
	/**
	 * Only type 0 draws anything: m_Back[1], anchored to the bottom edge.
	 */
	static void fillBackground2(Graphics gr, byte type)
	{
		if(type == 0)
		{
			gr.drawImage(SimpleCanvas.m_Back[1], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);
		}
	}
	
	/**
	 * Wraps forward through the current screen's items. For example, with 3 items, item 2 goes to
	 * 0.
	 */
	void NextElement()
	{
		int count = menuLayouts[m_bCurrentState].length;
		menuLayoutItem = (byte)(menuLayoutItem + 1 < count ? menuLayoutItem + 1 : 0);
	}
	
	/**
	 * Wraps backward through the current screen's items. For example, with 3 items, item 0 goes to
	 * 2.
	 */
	void PrevElement()
	{
		int count = menuLayouts[m_bCurrentState].length;
		menuLayoutItem = (byte)(menuLayoutItem - 1 >= 0 ? menuLayoutItem - 1 : count - 1);
	}
	
	/**
	 * Maps the back key onto each screen's own return item, so leaving a screen runs the same
	 * processAction path, including saving, as pressing that item. States not listed here, such as
	 * statistics, ignore back.
	 */
	void back()
	{
		switch(m_bCurrentState)
		{
			case MENU_STATE_EXIT_GAME:
			{
				break;
			}
			
			// Back on the main menu quits the application.
			case MENU_STATE_MAIN_MENU:
			{
				SimpleCanvas.instance.destroyApp(true);
				break;
			}
	
			case MENU_STATE_MAIN_MENU_HELP:
			{
				menuLayoutItem = 0;
				processAction();
				break;
			}
			
			// Item 2 is the options screen's confirm button, so back also commits the switches and
			// saves.
			case MENU_STATE_MAIN_MENU_OPTION:
			{
				menuLayoutItem = 2;
				processAction();
				break;
			}
				
			case MENU_STATE_MAIN_MENU_ABOUT:
			{
				menuLayoutItem = 0;
				processAction();
				break;
			}
				
			case MENU_STATE_MAIN_MENU_EXIT:
			{
				break;
			}
					
			case MENU_STATE_MAIN_MENU_PAUSE:
			{
				menuLayoutItem = 0;
				processAction();
				break;
			}
						
			// These two confirmation screens return straight to the main menu without going
			// through processAction.
			case MENU_STATE_MAIN_MENU_START_CONTINUE:
			{
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				menuLayoutItem = 0;
				break;
			}
							
			case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
			{
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				menuLayoutItem = 0;
				break;
			}
									
			// Item 3 of the settings screen returns to the main menu.
			case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
			{
				menuLayoutItem = 3;
				processAction();
				break;
			}
										
			// Item 1 on the demo screen returns to the menu without setting performRequest.
			case MENU_STATE_DEMO:
			{
				menuLayoutItem = 1;
				processAction();
				break;
			}
			
			
			case MENU_STATE_DEMO_BUY_LATER:
			{
				menuLayoutItem = 0;
				processAction();
				break;
			}	
		}
	}
	
	/**
	 * Loads the menu assets, with loadingUpdate ticks between steps to advance the loading bar.
	 * Most images load only when still null, but the logo is created on every call because
	 * releaseMenu drops it. The font and media branch runs once per MIDlet through
	 * SimpleMidlet.loadmedia.
	 */
	void createMenu()
	{
		SimpleCanvas.loadingUpdate();
		// Scales every layout y from the 320 base to the real height. For example, y 240 becomes
		// 300 when AppHeight is 400. The resize flag stops a second call from scaling the values
		// again.
		if(!resize)
		{		
			for(int i=0;i<menuLayouts.length;i++)
				for(int j=0;j<menuLayouts[i].length;j++)
					menuLayouts[i][j][4] = (menuLayouts[i][j][4] * SimpleCanvas.AppHeight / 320);
			
			resize = true;
		}
		try
		{
			SimpleCanvas.midlet_instance.updateMGState();
			
			SimpleCanvas.loadingUpdate();
			
			// The splash path loads texts before this call, so this branch only fills in when
			// nothing is loaded yet.
			if(SimpleCanvas.m_Texts == null)
	  			SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
			
			SimpleCanvas.loadingUpdate();
			if(SimpleCanvas.m_ButtonArrowImage == null)
			{
				SimpleCanvas.m_ButtonArrowImage = Image.createImage("/arrows.png");
				// The arrow image is treated as a 2x2 grid: left and right arrows across, normal
				// and selected rows down.
				SimpleCanvas.m_ButtonArrowWidth = (short)(SimpleCanvas.m_ButtonArrowImage.getWidth()>>1);
				SimpleCanvas.m_ButtonArrowHeight = (short)(SimpleCanvas.m_ButtonArrowImage.getHeight()>>1);
			}
			
			SimpleCanvas.loadingUpdate();
			if(SimpleCanvas.m_HeaderImage == null)
			{
				SimpleCanvas.m_HeaderImage = Image.createImage("/header.png");
				// The header strip holds three equal pieces, the left cap, middle and right cap
				// used by drawButton.
				SimpleCanvas.m_HeaderElementWidth = (short) (SimpleCanvas.m_HeaderImage.getWidth()/3);
				SimpleCanvas.m_HeaderElementHeight = (short) (SimpleCanvas.m_HeaderImage.getHeight());
			}
			
			SimpleCanvas.loadingUpdate();
			if(m_StatisticsImage == null)
			{
				m_StatisticsImage = Image.createImage("/table.png");
				m_StatisticsImageW = (byte)(m_StatisticsImage.getWidth()/12);
				m_StatisticsImageH = (byte)(m_StatisticsImage.getHeight());
			}
			
			SimpleCanvas.loadingUpdate();
			if(m_TilesImage[0] == null)
				m_TilesImage[0] = Image.createImage("/menu_tile_1.png");
			
			SimpleCanvas.loadingUpdate();
			if(m_TilesImage[1] == null)
				m_TilesImage[1] = Image.createImage("/menu_tile_2.png");
			
			SimpleCanvas.loadingUpdate();
			m_BackgroundImage = SimpleCanvas.m_Back[0];
			
			SimpleCanvas.loadingUpdate();
			
			m_LogoImage = Image.createImage("/main_menu_logo.png");
			
			SimpleCanvas.loadingUpdate();
		}
		catch(Exception e)
		{
			ErrorReporter.report(e);
		}
		
		// Syncs the options sound switch with the current sound type so the options screen opens
		// on the stored value.
		menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1] = SimpleCanvas.g_soundtype;
		
		SimpleCanvas.loadingUpdate();
		
		try 
		{
			if(!SimpleMidlet.loadmedia)
			{
				ResourceManager.setResourcePackagePrefix("font");
				// Creates fonts 1 up to FONT_NUMBER-1 from descriptor pairs (image, metrics), each
				// with overlay and height entry 1.
				for(int i=1;i<SimpleCanvas.FONT_NUMBER;i++)
				{
					FontManager.getInstance(SimpleCanvas.FONT_NUMBER).createFont( i, ResourceManager.getImageData(SimpleCanvas.FONT_DESCRIPTIOR[i*2]), ResourceManager.getBinaryData(SimpleCanvas.FONT_DESCRIPTIOR[i*2+1]), SimpleCanvas.FONT_OVERLAY[1] , SimpleCanvas.FONT_HEIGHT[1]);
				}
				SimpleCanvas.loadingUpdate();
				
				ResourceManager.setResourcePackagePrefix("sound");
				
				// advance the loading bar about every third of the media cache
				byte max = (byte)(SimpleMidlet.MEDIA_CACHE_SIZE/3 + 1);
				byte counter = 0;
				for(int i=0;i<SimpleMidlet.MEDIA_CACHE_SIZE;i++)
				{
					if(counter > max || i == SimpleMidlet.MEDIA_CACHE_SIZE)
					{
						counter = 0;
						SimpleCanvas.loadingUpdate();
						continue;
					}
					
					counter++;
				}
				// Set after the first pass so later calls take the branch below.
				SimpleMidlet.loadmedia = true;
				SimpleCanvas.loadingUpdate();
			}
			else
				if(SimpleMidlet.loadmedia)
				{
					// Without the loading work, the bar is advanced four steps in its place.
					SimpleCanvas.loadingUpdate();
					SimpleCanvas.loadingUpdate();
					SimpleCanvas.loadingUpdate();
					SimpleCanvas.loadingUpdate();
				}
		} 
		catch (Exception e) {}
		
		// Lets update start the menu music again on the next menu frame.
		startMusic = false;
	}
	
	/**
	 * Paints the current screen's background and texts, then every item of its layout row, then
	 * the frame. It then fires a pending softkey after 500 ms and advances a pending touch, so
	 * touch and softkey actions run from here and not from the input handlers.
	 */
	void draw(Graphics g)
	{
		// While redraw is off (splash, loading, or after leaving the menu), nothing is drawn and
		// pending touches are not processed.
		if(!redraw)
			return;
		
		MAIN_MENU_OFFSET = (short) SimpleCanvas.AppHeight;
		
		switch(m_bCurrentState)
		{
			case MENU_STATE_LANGUAGE_SELECT:
			{
					fillBackground(g, (byte)0);
				break;
			}
				
			case MENU_STATE_SOUND_REQUEST:
			{
					fillBackground(g, (byte)0);
					drawText(g, (240>>1), SOUND_TEXT_Y, 140,  1, Graphics.BOTTOM | Graphics.HCENTER, true, (240-48),FontManager.instance.getFontHeight(1)>>1);
					
				break;
			}
				
			case MENU_STATE_MAIN_MENU:
			{
				// Centres the background vertically. For example, AppHeight 400 and a 320-high
				// image give tempY 40. The logo top is then (tempY + logo height)/4, which is 30
				// for an 80-high logo.
				final int tempY = (SimpleCanvas.AppHeight - m_BackgroundImage.getHeight())>>1;
				g.drawImage(m_BackgroundImage, 0, tempY, Graphics.TOP | Graphics.LEFT);
				g.drawImage(m_LogoImage, (240>>1) - (m_LogoImage.getWidth()>>1), ((tempY + m_LogoImage.getHeight())>>2), Graphics.TOP | Graphics.LEFT);
				
				drawMenu(g, MAIN_MENU_OFFSET);
				
				// Blinks the demo notice: it is visible for 1000 ms of every 1500.
				if(SimpleMidlet.gDemoVersion && (System.currentTimeMillis()%1500) < 1000)
				{
					drawText(g, 0, FontManager.instance.getFontHeight(1), 203, 1, Graphics.BOTTOM | Graphics.LEFT, true, 1000, FontManager.instance.getFontHeight(1));
				}
				
				break;
			}
			
			case MENU_STATE_MAIN_MENU_OPTION:
			{
					fillBackground(g, (byte)1);
					drawText(g, 48, OPTION_TEXT1_Y, 144, 1, Graphics.BOTTOM | Graphics.LEFT, true, (240-48),FontManager.instance.getFontHeight(1)>>1);
					drawText(g, 48, OPTION_TEXT2_Y, 101, 1, Graphics.BOTTOM | Graphics.LEFT, true, (240-48),FontManager.instance.getFontHeight(1)>>1);
					
				break;
			}
			
			case MENU_STATE_MAIN_MENU_HELP:
			{
					fillBackground(g, (byte)1);
				drawHelpText(g, 154, 152);
				
				
				break;
			}
			
			case MENU_STATE_MAIN_MENU_EXIT:
			{
					fillBackground(g, (byte)1);
				
				// Restart confirmation uses text 124. Otherwise text 182 is shown when leaving a
				// paused game and text 40 when quitting from the menu.
				if(restartRequest)
					drawText(g, (240>>1), 200, 124, 1, Graphics.BOTTOM | Graphics.HCENTER, true, (240-48),FontManager.instance.getFontHeight(1)>>1);
				else
					drawText(g, (240>>1), 200, (SimpleCanvas.paused?182:40), 1, Graphics.BOTTOM | Graphics.HCENTER, true, (240-48),FontManager.instance.getFontHeight(1)>>1);
				break;
			}
			
			case MENU_STATE_MAIN_MENU_START_CONTINUE:
			{
					fillBackground(g, (byte)1);
				drawText(g, (240>>1), CONTINUE_TEXT_Y, (172), 1, Graphics.BOTTOM | Graphics.HCENTER, true, (240-48),FontManager.instance.getFontHeight(1)>>1);
				
				break;
			}
			
			case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
			{
					fillBackground(g, (byte)1);
					drawText(g, (240>>1), CONTINUE_TEXT_Y, 121, 1, Graphics.BOTTOM | Graphics.HCENTER, true, (240-48),FontManager.instance.getFontHeight(1)>>1);
					
				break;
			}
			
			case MENU_STATE_MAIN_MENU_PAUSE:
			{
				fillBackground(g, (byte)1);
				break;
			}
			
			case MENU_STATE_MAIN_MENU_STATS:
			{
				fillBackground(g, (byte)1);
				// Scales the statistics metrics once on the first statistics frame, then
				// recomputes the margin from the scaled width.
				if(!resize_stats)
				{	
					STATISTIC_WIDTH = (short)(STATISTIC_WIDTH * 240 / 360);
					
					STATISTIC_HEIGHT = (short)(STATISTIC_HEIGHT * SimpleCanvas.AppHeight / 640);
					STATISTIC_OFFSET = (short)(STATISTIC_OFFSET * SimpleCanvas.AppHeight / 640);
					STATISTIC_LINE_GAP = (short)(STATISTIC_LINE_GAP * SimpleCanvas.AppHeight / 640);
					STATISTIC_GAP = (short) ((240 - (STATISTIC_WIDTH * 9 / 10))>>1); 
					STATS_TEXT1_Y = (short) (STATS_TEXT1_Y * SimpleCanvas.AppHeight / 640);
					STATS_TEXT2_Y = (short) (STATS_TEXT2_Y * SimpleCanvas.AppHeight / 640);
					STATS_TEXT3_Y = (short) (STATS_TEXT3_Y * SimpleCanvas.AppHeight / 640);
					STATS_TEXT4_Y = (short) (STATS_TEXT4_Y * SimpleCanvas.AppHeight / 640);
						
							
					resize_stats = true;
				}
				
				SimpleCanvas.instance.drawHintFrame(g, STATISTIC_WIDTH, STATISTIC_HEIGHT);
				
				try
				{
				
					drawButton(g, 40, 5, 160, SimpleMidlet.BUTTON_HEIGHT, false, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth,
					SimpleCanvas.m_HeaderElementHeight, false, ResourceManager.getStringData(38, SimpleCanvas.m_Texts), true);
				}
				catch(Exception e)
				{}
				
				
				
				
				// Half a font-1 height, passed as the line gap for the statistics rows.
				final int temp = (FontManager.instance.getFontHeight(1)>>1);
				System.out.println("+++++++++lineheight = "+temp);
				// Width left for a value between the screen centre (120) and the inset.
				final int valueWidth = 120 - (STATISTIC_GAP + (m_StatisticsImageW >> 1));
					
				drawText(g, (STATISTIC_GAP + (m_StatisticsImageW >> 1)), STATS_TEXT1_Y, 116, 1, Graphics.BOTTOM | Graphics.LEFT, true, 160 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), temp);
				drawText(g, (STATISTIC_GAP + (m_StatisticsImageW >> 1)), STATS_TEXT2_Y, 117, 1, Graphics.BOTTOM | Graphics.LEFT, true, 160 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), temp);
				drawText(g, (STATISTIC_GAP + (m_StatisticsImageW >> 1)), STATS_TEXT3_Y, 118, 1, Graphics.BOTTOM | Graphics.LEFT, true, 160 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), temp);
				drawText(g, (STATISTIC_GAP + (m_StatisticsImageW >> 1)), STATS_TEXT4_Y, 119, 1, Graphics.BOTTOM | Graphics.LEFT, true, 160 - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), temp);
				
				
				// Formats the level time as minutes:seconds with seconds zero-padded. For example,
				// 125 gives "2:05" and 70 gives "1:10".
				drawText(g, (240 - (STATISTIC_GAP + (m_StatisticsImageW >> 1))), STATS_TEXT1_Y, (new String("") + (GameField.last_level_time/60) + ":") + ((GameField.last_level_time%60 > 9) ? "" + (GameField.last_level_time%60) : "0"+(GameField.last_level_time%60)), 1, Graphics.BOTTOM | Graphics.RIGHT, true, valueWidth, temp);
				drawText(g, (240 - (STATISTIC_GAP + (m_StatisticsImageW >> 1))), STATS_TEXT2_Y, "" + (GameField.last_level_timebonus) ,  1, Graphics.BOTTOM | Graphics.RIGHT, true, valueWidth, temp);
				drawText(g, (240 - (STATISTIC_GAP + (m_StatisticsImageW >> 1))), STATS_TEXT3_Y, "" + (GameField.last_level_score), 1, Graphics.BOTTOM | Graphics.RIGHT, true, valueWidth, temp);
				drawText(g, (240 - (STATISTIC_GAP + (m_StatisticsImageW >> 1))), STATS_TEXT4_Y, "" + (SimpleCanvas.g_points), 1, Graphics.BOTTOM | Graphics.RIGHT, true, valueWidth, temp);
				
					
				break;
			}
			
			case MENU_STATE_MAIN_MENU_ABOUT:
			{
					fillBackground(g, (byte)1);
					drawHelpText(g, 187, 186);
				
				break;
			}
			
			case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
			{
					fillBackground(g, (byte)1);
				
				break;
			}
			
			case MENU_STATE_DEMO:
			{
				fillBackground(g, (byte)1);
				SimpleCanvas.showHint = true;
				break;
			}
			
			case MENU_STATE_DEMO_BUY_LATER:
			{
				fillBackground(g, (byte)1);
				SimpleCanvas.showHint = true;
				break;
			}
		}
			
		// Type 0 entries are buttons, and types 1 and 2 are switches drawn with arrows. The label
		// shown is the text id picked by the entry's selected column.
		for(int i = 0;i<menuLayouts[m_bCurrentState].length;i++)
		{
			try
			{
				if(menuLayouts[m_bCurrentState][i][0] == 0)
				{
					// The main menu's third button is not drawn when SimpleCanvas.mg_link is null.
					if(!(m_bCurrentState == 3 && i == 2 && SimpleCanvas.mg_link == null))
					drawButton(g, menuLayouts[m_bCurrentState][i][3], menuLayouts[m_bCurrentState][i][4], menuLayouts[m_bCurrentState][i][5], menuLayouts[m_bCurrentState][i][6], selectedLayoutItem == i , SimpleCanvas.m_ButtonImage,
							SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, ResourceManager.getStringData(menuTextId[m_bCurrentState][i][menuLayouts[m_bCurrentState][i][1]], SimpleCanvas.m_Texts), false) ;
				}						 
				else
				{
					// On the options screen (state 4), switches pass false for the button flag, so
					// they use the header strip without a highlight row.
					drawTrigger(g, menuLayouts[m_bCurrentState][i][3], menuLayouts[m_bCurrentState][i][4], menuLayouts[m_bCurrentState][i][5], menuLayouts[m_bCurrentState][i][6], selectedLayoutItem == i , m_bCurrentState != 4, ResourceManager.getStringData(menuTextId[m_bCurrentState][i][menuLayouts[m_bCurrentState][i][1]], SimpleCanvas.m_Texts), (short)menuLayouts[m_bCurrentState][i][0]);
				}
			}
			catch(Exception e)
			{
				System.out.println(e);
				break;
			}
		}
		
		SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);
		
		if(showSoftkeyAction)
		{
			if(softkeyPressed && softkeyTime>500)
				keyboardEvent(0, 8);
		}
		
		// Runs after painting, so a touched item shows its highlight for a frame before acting.
		processSelectedItem();
	}
	
	/**
	 * Draws scrollable text in a viewport between the header and the bottom button, with a header
	 * drawn on top. scrollHelpY moves by the shared drag speed, which decays each frame.
	 */
	void drawHelpText(Graphics g, int textId, int textHeadId)
	{
		HELP_TEXT_GAP = 10;

		// The text area starts 10 pixels from the top, below the header and a 5-pixel gap.
		HELP_TEXT_Y = (short) (10 + SimpleCanvas.m_HeaderElementHeight + 5);
		
		final short topHeight = HELP_TEXT_Y;
		final int bottomHeight = SimpleMidlet.BUTTON_HEIGHT + 5;
		// The viewport height is computed from a 320-pixel screen, leaving room for the bottom
		// button and a 5-pixel gap.
		final int viewHeight = 320 - bottomHeight - topHeight;
		
		
		final int textHeight = SimpleCanvas.getTextHeight(textId,  (240-(HELP_TEXT_GAP*2)), 0);
		
		// Lowest useful scroll, negated: the text height beyond the viewport plus one line. For
		// example, text 500, view 220 and font 20 give maxPos 300, so scrolling stops near -300.
		final int maxPos = textHeight - viewHeight + FontManager.getInstance(0).getFontHeight(0);
		
		// Upward drag is stopped only once the text is already past the limit. A fast drag can
		// overshoot by one frame's speed.
		if(scrollHelpY < -maxPos && SimpleCanvas.dragSpeedY < 0)
			SimpleCanvas.dragSpeedY = 0;
		
		scrollHelpY+=SimpleCanvas.dragSpeedY;
		
		// Scrolling is never allowed above the top.
		if(scrollHelpY > 0)
			scrollHelpY = 0;
		
		// Inertia: the speed shrinks by 10% each frame and snaps to 0 once it is under 1 in size.
		if(SimpleCanvas.dragSpeedY < 1 && SimpleCanvas.dragSpeedY > -1)
			SimpleCanvas.dragSpeedY = 0;
		else
			SimpleCanvas.dragSpeedY*=0.9f;
		
		// The clip keeps scrolled lines from drawing over the header and the bottom button.
		g.setClip(0, topHeight, 240, viewHeight);
			
		try
		{
			final int textY = HELP_TEXT_Y + scrollHelpY;
			// With a BOTTOM anchor, adding one font height puts the top of the first line at the
			// top of the viewport when unscrolled.
			drawText(g, (240>>1), textY + (FontManager.getInstance(0).getFontHeight(0)), textId, 0, Graphics.BOTTOM | Graphics.HCENTER, true, (240-(HELP_TEXT_GAP*2)),FontManager.instance.getFontHeight(0)/3);
		}
		catch (Exception e) {
			System.out.println("error in text");
		}
		
		g.setClip(0, 0, 240, SimpleCanvas.AppHeight);
		
		// A negative textHeadId skips the header.
		if(textHeadId>=0)
		try
		{
			drawButton(g, 40, 10, 160, SimpleCanvas.m_HeaderElementHeight, false, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth,
					SimpleCanvas.m_HeaderElementHeight, false, ResourceManager.getStringData(textHeadId, SimpleCanvas.m_Texts), true);
		}
		catch(Exception e)
		{}		
	}
	
	/**
	 * Draws a switch: the button body narrowed by one arrow width on each side, plus left and
	 * right arrows taken from the arrow grid. Type 3 draws only the arrows.
	 */
	void drawTrigger(Graphics g,int x,int y,int width,int height,boolean selected,boolean drawButton, String text, short type)
	{	
			
		if(type != 3)
		{
			// The normal button strip gets the highlight row. The header strip is drawn without a
			// highlight.
			if(drawButton == true)
				drawButton(g, x+SimpleCanvas.m_ButtonArrowWidth, y, width-(SimpleCanvas.m_ButtonArrowWidth<<1), height, selected , SimpleCanvas.m_ButtonImage,
						SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, text, false) ;
			else
				drawButton(g, x+SimpleCanvas.m_ButtonArrowWidth, y, width-(SimpleCanvas.m_ButtonArrowWidth<<1), height, selected , SimpleCanvas.m_HeaderImage,
						SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight, false, text, false) ;
		}
		
		// The left arrow comes from column 0 and the right arrow from column arrowWidth. The row
		// (selected or not) is the same for both.
		g.drawRegion(SimpleCanvas.m_ButtonArrowImage, 0, (selected == true ? SimpleCanvas.m_ButtonArrowHeight : 0), SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight, Sprite.TRANS_NONE, x, y+(height>>1), Graphics.VCENTER | Graphics.LEFT);
		g.drawRegion(SimpleCanvas.m_ButtonArrowImage, SimpleCanvas.m_ButtonArrowWidth , (selected == true ? SimpleCanvas.m_ButtonArrowHeight : 0), SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight, Sprite.TRANS_NONE, x+width-SimpleCanvas.m_ButtonArrowWidth, y+(height>>1), Graphics.VCENTER | Graphics.LEFT);
	}
	
	/**
	 * Handles softkeys through keyChar, and navigation through the MIDP game-action codes (1 up, 2
	 * left, 5 right, 6 down, 8 fire) or the keypad digits 2, 4, 6, 8 and 5. Softkeys only
	 * preselect an item, and draw fires it after 500 ms.
	 */
	void keyboardEvent(int keyChar, int keyCode)
	{
		// Any key cancels a pending softkey action before the new key is read.
		softkeyPressed = false;
		
		showSoftkeyAction = false;
		
		// The left softkey focuses each screen's confirm or enter item. Screens not listed ignore
		// it.
		if(keyChar == SimpleCanvas.SOFTKEY_LEFT)
		{
			softkeyTime = 0;
			softkeyPressed = true;
			
			switch(m_bCurrentState)
			{
				case MENU_STATE_LANGUAGE_SELECT:
				{
					menuLayoutItem = 1;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_SOUND_REQUEST:
				{
					menuLayoutItem = 0;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU:
				{
					menuLayoutItem = 0;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU_OPTION:
				{
					menuLayoutItem = 2;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU_STATS:
				{
					menuLayoutItem = 0;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU_START_CONTINUE:
				{
					menuLayoutItem = 1;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
				{
					menuLayoutItem = 0;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU_EXIT:
				{
					menuLayoutItem = 0;
					showSoftkeyAction = true;
					break;
				}
			}
		}
		
		if(keyChar == SimpleCanvas.SOFTKEY_RIGHT)
		{
			softkeyTime = 0;
			softkeyPressed = true;
			
			switch(m_bCurrentState)
			{
				case MENU_STATE_SOUND_REQUEST:
				{
					menuLayoutItem = 1;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU:
				{
					menuLayoutItem = 0;
					// The right softkey on the main menu also sets item 0's selected column to its
					// last option, changing the text it shows.
					menuLayouts[MENU_STATE_MAIN_MENU][menuLayoutItem][1] = (short) (menuLayouts[MENU_STATE_MAIN_MENU][menuLayoutItem][2] - 1);
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU_OPTION:
				{
					menuLayoutItem = 2;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU_HELP:
				{
					menuLayoutItem = 0;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU_START_CONTINUE:
				{
					menuLayoutItem = 0;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
				{
					menuLayoutItem = 1;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU_PAUSE:
				{
					menuLayoutItem = 0;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU_ABOUT:
				{
					menuLayoutItem = 0;
					showSoftkeyAction = true;
					break;
				}
				case MENU_STATE_MAIN_MENU_EXIT:
				{
					menuLayoutItem = 1;
					showSoftkeyAction = true;
					break;
				}
			}
		}
		
		// Down, or keypad 8, moves to the next item.
		if(6 == keyCode || 56 == keyChar)
		{
			NextElement();
		}
		
		
		// Left, or keypad 4, cycles a switch backwards, and on a button moves to the previous
		// item. Right, below, mirrors this.
		if(2 == keyCode || 52 == keyChar)
		{
			if(menuLayouts[m_bCurrentState][menuLayoutItem][0]>0)
				processTrigger(true);
			else PrevElement();
		}
		
		
		if(5 == keyCode || 54 == keyChar)
		{
			if(menuLayouts[m_bCurrentState][menuLayoutItem][0]>0)
				processTrigger(false);
			else NextElement();
		}
		
		if(1 == keyCode || 50 == keyChar)
		{
			PrevElement();
		}
		
		// Fire, or keypad 5, acts only on buttons and type 1 switches. Type 2 switches change only
		// with left and right.
		if((8 == keyCode || 53 == keyChar) && (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0 || menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1))
		{
			processAction();
		}
	}
	
	/**
	 * Menu key: opens settings from the main menu and resumes play from pause.
	 */
	void menu(){
		switch(m_bCurrentState)
		{
			case MENU_STATE_MAIN_MENU:
			{
				menuLayoutItem = 1;
				processAction();
				
				break;
			}
			
			case MENU_STATE_MAIN_MENU_PAUSE:
			{
				menuLayoutItem = 0;
				processAction();
				break;
			}
		}		
	}
	
	/**
	 * Performs the focused item's action for the current state: switching screens, starting,
	 * resuming or restarting games, and saving settings. Most branches also choose the item to
	 * focus on the next screen.
	 */
	void processAction()
	{
		// The click sound is skipped on the language and sound screens, before sound has been
		// chosen.
		if(m_bCurrentState != MENU_STATE_LANGUAGE_SELECT && m_bCurrentState != MENU_STATE_SOUND_REQUEST)
			SimpleCanvas.playSound(4);
		
		switch (m_bCurrentState)
		{
			case MENU_STATE_LANGUAGE_SELECT:
			{			
				// On this screen the focused item index is the language index into lanpacks.
				SimpleCanvas.currentLangpack = menuLayoutItem;
			try
			{
				
					SimpleCanvas.m_Texts = null;
					c2ma.android.J2MEProxy.gc();
					SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
					SimpleCanvas.SaveData();
				}catch(final Exception Ex)
				{
					ErrorReporter.report(Ex);
				}
				m_bCurrentState = MENU_STATE_SOUND_REQUEST;
				menuLayoutItem = 0;
				
				break;
		}
			
			case MENU_STATE_SOUND_REQUEST:
			{
				if(menuLayoutItem == 0)
				{
					SimpleCanvas.g_enablesound = true;
					
					// Turning sound on keeps an existing non-zero sound type, and falls back to
					// type 1 when it was 0.
					SimpleCanvas.g_soundtype = (byte) ((SimpleCanvas.g_soundtype > 0) ? SimpleCanvas.g_soundtype : 1);
				}
				
				if(menuLayoutItem == 1)
				{
					SimpleCanvas.g_enablesound = false;
					
					SimpleCanvas.g_soundtype = 0;
				}
				
				// Keeps the options switch in step with the choice.
				menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1] = SimpleCanvas.g_soundtype;

				
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				menuLayoutItem = 0;
				break;
			}
			
			case MENU_STATE_MAIN_MENU:
			{
				
				
				if(menuLayoutItem == 0)
				{
					
					// A saved game, with g_newGame false, in a full build asks whether to
					// continue. Otherwise a fresh game starts at once.
					if(!SimpleCanvas.g_newGame && !SimpleMidlet.gDemoVersion)
					{
						m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
						menuLayoutItem = 0;
					}
					else
					{
						resetGame(false);
						
						// currentState 1 is used when g_ispy is 0, and 2 otherwise.
						SimpleCanvas.currentState = SimpleCanvas.g_ispy == 0 ? (byte)1 : (byte)2;
						releaseMenu();
					}
				}

				
				// Every branch above resets menuLayoutItem to 0, so these later checks for items 1
				// and 2 cannot fire in the same call.
				if(menuLayoutItem == 1)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
					menuLayoutItem = 0;
				}
				
				if(menuLayoutItem == 2)
				{					
					performRequest = true;
				}
				
				break;
			}
			
			case MENU_STATE_MAIN_MENU_START_CONTINUE:
			{
				// Item 1 is checked first. It sets the item to 1, not 0, so the item 0 check below
				// does not also fire.
				if(menuLayoutItem == 1)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM;
					menuLayoutItem = 1;	
				}
				
				if(menuLayoutItem == 0)
				{
					SimpleCanvas.currentState = SimpleCanvas.g_ispy == 0 ? (byte)1 : (byte)2;
					if(SimpleCanvas.g_ispy == 1)
					{
						GameISpy.continue_game = true;
					}
					releaseMenu();
				}
				break;
			}
					
					
			case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
			{
				if(menuLayoutItem == 0)
				{
					// releaseMenu sets LOAD_MENU, which is then replaced by LOAD_GAME after the
					// stats reset.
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
					
					if(SimpleCanvas.g_hints_update) {
					SimpleCanvas.g_hints_update = false;
					for(int i=0;i<20;i++) 
						SimpleCanvas.g_hints[i] = false;
					}
					SimpleCanvas.currentState = 1;
					m_bCurrentState = MENU_STATE_LOAD_GAME;
					
				}	
							
				if(menuLayoutItem == 1)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
					menuLayoutItem = 0;					
				}
				break;
			}
			
			
			case MENU_STATE_MAIN_MENU_PAUSE:
			{
				// Pause items: 0 resume, 1 restart, 2 help, 3 options, 4 quit to menu.
				if(menuLayoutItem == 4)
				{
					m_bCurrentState = MENU_STATE_LOAD_MENU;
					
					SimpleCanvas.instance.field.releaseGameField();
					SimpleCanvas.paused = false;
					menuLayoutItem = 0;
					break;
				}
				if(menuLayoutItem == 1)
				{
					if(SimpleCanvas.previousState == 1)
					{	
						// >> binds tighter than >, so confirmation is asked when currentTime is
						// below half of startTime. The player then loses a life, or everything
						// when fewer than 2 lives remain.
						if(SimpleCanvas.instance.field.startTime>>1 > SimpleCanvas.instance.field.currentTime)
						{
							restartRequest = true;
							noLives = SimpleCanvas.instance.field.gameLives < 2? true: false;
							
							m_bCurrentState = MENU_STATE_MAIN_MENU_EXIT;
						}
						else
						{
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
					if(SimpleCanvas.previousState == 2)
					{	
						SimpleCanvas.instance.ispy.restart(SimpleCanvas.ispy_location);
						SimpleCanvas.currentState = SimpleCanvas.previousState;
						m_bCurrentState = MENU_STATE_LOAD_MENU;
						redraw = false;
						SimpleCanvas.paused = false;
						SimpleCanvas.playMusic(131072);
						menuLayoutItem = 0;
					}
					break;
				}
				if(menuLayoutItem == 3)
				{
					//show options
					m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
					// Snapshots the current settings before the options screen can change them
					// live.
					tempLangpack = SimpleCanvas.currentLangpack;
					tempSoundType = (byte) SimpleCanvas.g_soundtype;
					tempShowHint = SimpleCanvas.g_skiphints;
					menuLayoutItem = (byte) (0);
					break;
				}
					
				if(menuLayoutItem == 2)
				{
					//Show help
					m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
					menuLayoutItem = 0;
					// Resets the help screen's button selection.
					menuLayouts[m_bCurrentState][0][1] = 0;
					scrollHelpY = 0;
					break;
				}
				
				if(menuLayoutItem == 0)
				{
					SimpleCanvas.currentState = SimpleCanvas.previousState;
					m_bCurrentState = MENU_STATE_LOAD_MENU;
					redraw = false;
					SimpleCanvas.paused = false;
					SimpleCanvas.playMusic(131072);
					menuLayoutItem = 0;
					break;
				}
				
				break;
			}
			
			case MENU_STATE_DEMO:
			{
				SimpleCanvas.showHint = false;
				
				// Item 0 sets performRequest, which update uses to call performMG. Both items
				// return to the menu.
				if(menuLayoutItem == 0)
				{
					performRequest = true;
					m_bCurrentState = MENU_STATE_LOAD_MENU;
					menuLayoutItem = 0;
					break;
				}
				
				if(menuLayoutItem == 1)
				{
					m_bCurrentState = MENU_STATE_LOAD_MENU;
					menuLayoutItem = 0;
				}
				
				break;
			}
			
			case MENU_STATE_DEMO_BUY_LATER:
			{
				SimpleCanvas.showHint = false;
				if(menuLayoutItem == 0)
				{
					m_bCurrentState = MENU_STATE_LOAD_MENU;
					menuLayoutItem = 0;
				}
				break;
			}
			
			case MENU_STATE_MAIN_MENU_EXIT:
			{
				// The exit screen serves three flows: restart confirmation from pause, quitting a
				// paused game, and leaving the app from the menu.
				if(SimpleCanvas.paused)
				{
					if(restartRequest)
					{
						if(menuLayoutItem == 0)
						{
							// With no lives left, all progress is reset. The location restarts at
							// the map offset for the current ispy_location, one past it when that
							// index is above 0.
							if(noLives)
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
								SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location];
								
								if(SimpleCanvas.ispy_location >0) { 
									// Past location 53, both the location and ispy_location wrap
									// to 0. For example, an offset of 53 with ispy_location 1
									// gives 54, which wraps.
									SimpleCanvas.g_location++;  								
									if(SimpleCanvas.g_location > 53) {
										SimpleCanvas.g_location = 0;
										SimpleCanvas.ispy_location =0;
									}
								}
							}
							else
							{
								// Otherwise the restart costs one of the field's current lives.
								SimpleCanvas.g_lives = (byte)(SimpleCanvas.instance.field.gameLives - 1);
							}
							
							if(SimpleCanvas.previousState == 1)
							{
								SimpleCanvas.instance.field.initGameField();
							}

							
							SimpleCanvas.currentState = SimpleCanvas.previousState;
							m_bCurrentState = MENU_STATE_LOAD_MENU;
							redraw = false;
							SimpleCanvas.paused = false;
					       	
							SimpleCanvas.playMusic(131072);
							menuLayoutItem = 0;
							noLives = false;
						}
						else
						{
							// Declining returns to pause with restart focused.
							m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
							menuLayoutItem = 1;
						}
						// Cleared on both answers so the exit screen's next use starts without the
						// restart text.
						restartRequest = false;
					}
					else
					{
						// In a paused game, item 1 returns to pause with quit focused, and item 0
						// drops the field and goes back to the menu.
						m_bCurrentState = (byte)(menuLayoutItem == 1 ? MENU_STATE_MAIN_MENU_PAUSE : MENU_STATE_LOAD_MENU);
						if(MENU_STATE_LOAD_MENU == m_bCurrentState)
						{
							SimpleCanvas.instance.field.releaseGameField();
							SimpleCanvas.paused = false;
							menuLayoutItem = 0;
						}
						else
						{
							menuLayoutItem = 4;
						}
					}
				}
				else
				{
					// From the menu, item 1 returns to the main menu, and item 0 selects
					// EXIT_GAME, handled just below.
					m_bCurrentState = (byte)(menuLayoutItem == 1 ? MENU_STATE_MAIN_MENU : MENU_STATE_EXIT_GAME);
					menuLayoutItem = 0;
				}
				
				if(m_bCurrentState == MENU_STATE_EXIT_GAME)
				{
					redraw = false;
					try
					{
						SimpleCanvas.midlet_instance.destroyApp(false);
					}
					catch(Exception Ex)
					{}
				}
				
				break;
			}
			
			case MENU_STATE_MAIN_MENU_HELP:
			{
					if(menuLayoutItem == 0)
					{
						// Help opened from pause returns to pause with help focused; otherwise it
						// returns to settings.
						if(SimpleCanvas.paused)
						{
							m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
							menuLayoutItem = 2;
						}
						else
						{
							m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
							menuLayoutItem = 0;
						}
					}
				break;
			}
								
			case MENU_STATE_MAIN_MENU_OPTION:
			{
				if(menuLayoutItem == 2)
				{
					
					if(SimpleCanvas.paused)
					{
						m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
						menuLayoutItem = (byte) (3);
					}
					else
					{
						m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;	
						menuLayoutItem = 0;
					}
					
					
					// Commits the switches: the sound type comes from switch 0, and hints are
					// skipped when switch 1 is on option 0. Both are then saved.
					SimpleCanvas.g_soundtype = (byte)(int)menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1];
					SimpleCanvas.g_skiphints = menuLayouts[MENU_STATE_MAIN_MENU_OPTION][1][1]==0?true:false;
					SimpleCanvas.midlet_instance.updateMGState();
					SimpleCanvas.SaveData();
				}
				break;
			}
			
			case MENU_STATE_MAIN_MENU_STATS:
			{
				// Any action on the statistics screen returns to the previous game state through a
				// menu reload.
				SimpleCanvas.currentState = SimpleCanvas.previousState;
				m_bCurrentState = MENU_STATE_LOAD_MENU;
				menuLayoutItem = 0;
				redraw = false;
				
				break;
			}
			
			case MENU_STATE_MAIN_MENU_ABOUT:
			{
				if(menuLayoutItem == 0)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
					menuLayoutItem = 0;
				}
				
				break;
			}
			
			case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
			{
				// Every branch resets menuLayoutItem to 0, so at most one of these checks fires.
				scrollHelpY = 0;
				if(menuLayoutItem == 0)
				{
					//show options
					m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
					tempLangpack = SimpleCanvas.currentLangpack;
					tempSoundType = (byte) SimpleCanvas.g_soundtype;
					tempShowHint = SimpleCanvas.g_skiphints;
					menuLayoutItem = 0;
				}
				
				if(menuLayoutItem == 1)
				{
					//Show help
					m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
					menuLayoutItem = 0;
					menuLayouts[m_bCurrentState][0][1] = 0;
					scrollHelpY = 0;
				}
				
				if(menuLayoutItem == 2)
				{
					//Show about
					m_bCurrentState = MENU_STATE_MAIN_MENU_ABOUT;
					menuLayoutItem = 0;
					scrollHelpY = 0;
				}
				
				if(menuLayoutItem == 3)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU;
					menuLayoutItem = 0;
				}
				
				break;
			}
		}
	}
	
	
	/**
	 * Fires a touched item once its frame counter runs out. Buttons act directly. Switches cycle
	 * back on a touch in their left quarter and forward on a touch in their right quarter, and a
	 * type 1 switch acts on a middle touch.
	 */
	void processSelectedItem()
	{
		if(selectedLayoutItem>=0)
		{
			if(selectedLayoutItemCounter -- <= 0)
			{
				menuLayoutItem = selectedLayoutItem;
				// The item and x are copied before selectedLayoutItem is cleared, so the action
				// below cannot run twice.
				byte selLayoutItem = menuLayoutItem;
				int touchX = selectedLayoutItemX;
				
				selectedLayoutItem = -1;
				
				if(menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0)
				{
					processAction();
				}
				else
				{
					if(menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1)
					{
						int multiplier = touchX - menuLayouts[m_bCurrentState][selLayoutItem][3];
						
						// For example, width 220 at x 10 gives a quarter of 55. A touch at x 50
						// (offset 40) cycles back, x 200 (offset 190, above 165) cycles forward,
						// and x 100 counts as the middle.
						if(multiplier < (menuLayouts[m_bCurrentState][selLayoutItem][5]>>2))
							processTrigger(true);
						else if(multiplier > ((menuLayouts[m_bCurrentState][selLayoutItem][5]>>2)*3))
							processTrigger(false);
						else
							processAction();
					}
					else
					{
						// Type 2 switches ignore middle touches.
						int multiplier = touchX - menuLayouts[m_bCurrentState][selLayoutItem][3];
						
						if(multiplier < (menuLayouts[m_bCurrentState][selLayoutItem][5]>>2))
							processTrigger(true);
						else if(multiplier > ((menuLayouts[m_bCurrentState][selLayoutItem][5]>>2)*3))
							processTrigger(false);
					}
				}
			}
		}			
	}
	
	
	/**
	 * Moves the focused switch one option back (true) or forward (false), wrapping at the ends. It
	 * then applies the options switches to the live sound type and hint setting, whatever screen
	 * the switch is on.
	 */
	void processTrigger(boolean direction)
	{
		if(direction == true)
		{
			menuLayouts[m_bCurrentState][menuLayoutItem][1] = (menuLayouts[m_bCurrentState][menuLayoutItem][1]-1 >= 0 ? (short)(menuLayouts[m_bCurrentState][menuLayoutItem][1]-1) :
															 				(short)(menuLayouts[m_bCurrentState][menuLayoutItem][2]-1));
			// Without mg_menu, an option showing text id 169 is skipped by stepping once more.
			if(!SimpleCanvas.mg_menu && menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]] == 169)
			{
				menuLayouts[m_bCurrentState][menuLayoutItem][1] = (menuLayouts[m_bCurrentState][menuLayoutItem][1]-1 >= 0 ? (short)(menuLayouts[m_bCurrentState][menuLayoutItem][1]-1) :
																 				(short)(menuLayouts[m_bCurrentState][menuLayoutItem][2]-1));
			}
		}
		else
		{
			menuLayouts[m_bCurrentState][menuLayoutItem][1] = (menuLayouts[m_bCurrentState][menuLayoutItem][1]+1 < menuLayouts[m_bCurrentState][menuLayoutItem][2] ? (short)(menuLayouts[m_bCurrentState][menuLayoutItem][1]+1) : 0);
			if(!SimpleCanvas.mg_menu && menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]] == 169)
			{
				menuLayouts[m_bCurrentState][menuLayoutItem][1] = (menuLayouts[m_bCurrentState][menuLayoutItem][1]+1 < menuLayouts[m_bCurrentState][menuLayoutItem][2] ? (short)(menuLayouts[m_bCurrentState][menuLayoutItem][1]+1) : 0);
			}
		}
		
		// A changed sound type stops all sound and is adopted at once. startMusic takes the paused
		// flag, so update restarts the menu music only when the game is not paused.
		if(SimpleCanvas.g_soundtype != menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1])
		{
			SimpleCanvas.stopAll();
			
			SimpleCanvas.g_soundtype = (byte)(int) menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1];
			
			startMusic = SimpleCanvas.paused;
			
			SimpleCanvas.g_enablesound = true;
		}
		
		// Hints are skipped unless switch 1 is on option 1.
		SimpleCanvas.g_skiphints = menuLayouts[MENU_STATE_MAIN_MENU_OPTION][1][1]==1?false:true;
	}
	
	/**
	 * Leaves the menu: stops drawing, drops the background and logo references, and parks the
	 * state at LOAD_MENU so the next menu entry rebuilds everything through update. It then
	 * requests garbage collection and blocks the calling thread for 500 ms.
	 */
	void releaseMenu()
	{
		redraw = false;
		startMusic = false;
		
		//Release menu data
		
		m_BackgroundImage = null;
		
		m_LogoImage = null;
		
		m_bCurrentState = MENU_STATE_LOAD_MENU;
		
		
		try
		{
			c2ma.android.J2MEProxy.gc();
			Thread.sleep(500);
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Resets all progress globals to a new game with 3 lives, and saves only when write is set.
	 */
	void resetGame(boolean write) {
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
		
		// Hint flags are cleared only when g_hints_update is set, and that flag is cleared with
		// them.
		if(SimpleCanvas.g_hints_update) {
		SimpleCanvas.g_hints_update = false;
		for(int i=0;i<20;i++) 
			SimpleCanvas.g_hints[i] = false;
		}
		
		if(write) SimpleCanvas.SaveData();
	}
	
	/**
	 * Hit-tests the touch against the current screen's item rectangles, edges included, and
	 * records the first match in table order. Nothing acts here; the action waits for
	 * processSelectedItem during draw.
	 */
	void touchEvent(int touchX, int touchY)
	{
		int count = menuLayouts[m_bCurrentState].length;
		
		for(int i=0;i<count;i++)
		{
			if((touchX >= menuLayouts[m_bCurrentState][i][3] && touchY >= menuLayouts[m_bCurrentState][i][4] &&
				touchX <= menuLayouts[m_bCurrentState][i][3]+menuLayouts[m_bCurrentState][i][5] &&
				touchY <= menuLayouts[m_bCurrentState][i][4]+menuLayouts[m_bCurrentState][i][6]))
			{
				selectedLayoutItem = (byte)i;
				selectedLayoutItemX = touchX;
				// Gives three frames of highlight before the action fires.
				selectedLayoutItemCounter = 3;
				break;
			}
		}
	}

	
	/**
	 * Advances menu timing, music and loading for the current state. It also runs a pending
	 * performMG request at the end of every call, whatever the state.
	 */
	void update(long dt)
	{
		
		softkeyTime+=dt;
		
		// Music is first reset with id -1, and the states below then choose 10 for menus, 11 for
		// statistics, or none.
		SimpleCanvas.setMusic(-1, true);
		
		switch (m_bCurrentState)
		{
			case MENU_STATE_SPLASH:
			{
				// The first splash update starts the splash and returns. The next one builds the
				// menu and goes straight to the main menu.
				if(!showIntro)
				{
					redraw = false;
					SimpleCanvas.initSplash((byte)0, (byte)-1, (byte)0);
					
					showIntro = true;
					
					break;
				}
				else
				{					
						SimpleCanvas.initLoading((byte)15);
				}
					
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				
				String lang = "en-GB";
				
				try
				{
					lang = SimpleCanvas.midlet_instance.getAppProperty("microedition.locale");
				} 
				catch (Exception e) {
				}
				
				if(lang == null)
					lang = "en-GB";
				
				System.out.println("!!!!!!!!LANG"+lang);
				
				// Uses the first two letters of the locale, lowercased. For example, "de-DE" gives
				// "de", which matches any lanpacks entry starting with "de". The last match wins,
				// and language 0 is used when none matches.
				lang = lang.substring(0, 2).toLowerCase();
				SimpleCanvas.currentLangpack = 0;
				
				for(byte j=0;j<SimpleCanvas.lanpacks.length;j++)
				{
					if(SimpleCanvas.lanpacks[j].indexOf(lang) == 0)
					{
						SimpleCanvas.currentLangpack = j;
					}
				}
				
				try
				{
					System.out.println("SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack]"+SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack]+",num="+SimpleCanvas.currentLangpack);
					
	  			SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");	
				}
				catch(final Exception Ex)
				{
					ErrorReporter.report(Ex);
				}
				
				// Texts are already loaded above, so createMenu skips its own text load.
				createMenu();
				SimpleCanvas.loadingUpdate();
				redraw = true;
				
				break;
			}

			case MENU_STATE_MAIN_MENU_PAUSE:
			{
				// While pause is shown, all sound is stopped on every update.
				SimpleCanvas.stopAll();
				break;
			}
			
			case MENU_STATE_MAIN_MENU:
			case MENU_STATE_MAIN_MENU_OPTION:
			case MENU_STATE_MAIN_MENU_HELP:
			case MENU_STATE_MAIN_MENU_START_CONTINUE:
			case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
			case MENU_STATE_MAIN_MENU_ABOUT:
			{							
				SimpleCanvas.setMusic(10, true);
				// Starts the menu music once, and not while the game is paused.
				if(!startMusic && !SimpleCanvas.paused)
				{
					SimpleCanvas.playSound(131072);
					startMusic = true;
				}
				
				break;
			}
			
			case MENU_STATE_LOAD_MENU:
			{
				// Rebuilds the menu after releaseMenu or a return from a game, then shows the main
				// menu.
				SimpleCanvas.initLoading((byte)15);
				createMenu();
				SimpleCanvas.loadingUpdate();
				
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				redraw = true;
				break;
			}
			
			case MENU_STATE_MAIN_MENU_STATS:
			{
				SimpleCanvas.setMusic(11, true);
				
				break;
			}
			
			case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
			case MENU_STATE_DEMO_BUY_LATER:
			case MENU_STATE_DEMO:
			{					
				SimpleCanvas.setMusic(10, true);
				if(!startMusic && !SimpleCanvas.paused)
				{
					SimpleCanvas.playSound(131072);
					startMusic = true;
				}
				
				break;
			}
			
		}
		
		// A request from the main menu or demo screen is run once here and cleared.
		if(performRequest)
		{
			SimpleCanvas.midlet_instance.performMG();
			performRequest = false;
		}
	}
}
