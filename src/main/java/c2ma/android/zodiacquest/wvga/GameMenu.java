/*
 * Runs the game's front-end menus as a state machine. `m_bCurrentState` selects a row in both
 * `menuLayouts` (item kind, current text index, text count and a design-space box) and
 * `menuTextId` (string ids). `draw`, `keyboardEvent`, `touchEvent` and `processTrigger` all read
 * that same row. Key input only moves `menuLayoutItem`, while a touch is recorded and later fired
 * from `draw` through `processSelectedItem`; `processAction` then applies the choice by changing
 * state, writing `SimpleCanvas` globals, saving, or handing control back to the game through
 * `SimpleCanvas.currentState`. `update` runs every tick to drive the splash and loading phases and
 * music, and to send the pending `performRequest`. `createMenu` must run before `draw`, because it
 * loads the images, texts and fonts and scales the layout once to the screen height.
 */
package c2ma.android.zodiacquest.wvga;

import errorreport.ErrorReporter;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {
	/**
	 * Each state value is also a row index into `menuLayouts` and `menuTextId`, so the order of
	 * these constants must match the row order of both tables. -1 has no row and appears only
	 * briefly in `processAction`, just before the app is destroyed.
	 */
	final byte MENU_STATE_EXIT_GAME = -1;
	final byte MENU_STATE_SPLASH = 0;
	final byte MENU_STATE_LANGUAGE_SELECT = 1;
	final byte MENU_STATE_SOUND_REQUEST = 2;
	final byte MENU_STATE_MAIN_MENU = 3;
	final byte MENU_STATE_MAIN_MENU_OPTION = 4;
	final byte MENU_STATE_MAIN_MENU_HELP = 5;
	final byte MENU_STATE_MAIN_MENU_EXIT = 6;
	final byte MENU_STATE_MAIN_MENU_START_CONTINUE = 7;
	final byte MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM = 8;
	final byte MENU_STATE_MAIN_MENU_PAUSE = 9;
	final byte MENU_STATE_MAIN_MENU_STATS = 10;
	final byte MENU_STATE_MAIN_MENU_ABOUT = 11;
	final byte MENU_STATE_MAIN_MENU_NEW_SETTINGS = 12;
	final byte MENU_STATE_LOAD_GAME = 13;
	final byte MENU_STATE_LOAD_MENU = 14;
	/**
	 * These two are static, unlike the other states, so they can be read as
	 * `GameMenu.MENU_STATE_DEMO` without an instance.
	 */
	static final byte MENU_STATE_DEMO = 15;
	static final byte MENU_STATE_DEMO_BUY_LATER = 16;

	/**
	 * Set by the pause menu's restart item when its time check asks for confirmation. While set,
	 * the exit screen shows text 124, and `processAction` treats that screen's item 0 as
	 * confirming the restart. It is cleared whichever answer is given.
	 */
	static boolean restartRequest = false;
	/**
	 * Chosen together with `restartRequest`. When true, a confirmed restart resets the whole saved
	 * run; otherwise it only removes one life from the field's count.
	 */
	static boolean noLives = false;

	/**
	 * Reloaded on every `createMenu` and dropped by `releaseMenu`, unlike the tile images, which
	 * stay loaded once created.
	 */
	static Image m_LogoImage = null;
	/**
	 * Index 0 is the repeating tile that `drawMenu` fills each column with; index 1 is drawn once
	 * per column at the column's start offset, on top of the fill.
	 */
	static Image [] m_TilesImage = new Image[2];

	/**
	 * Loaded once in `createMenu`. Its width is split into 12 equal cells, and half of one cell is
	 * used as the label indent on the statistics screen.
	 */
	Image m_StatisticsImage = null;
	byte m_StatisticsImageW;
	byte m_StatisticsImageH;

	/**
	 * Vertical scroll offset of the help and about text. `drawHelpText` keeps it at 0 or below,
	 * and entering either screen resets it to 0.
	 */
	int scrollHelpY = 0;

	/**
	 * One-shot guard so the statistics sizes and text rows are scaled to the screen height only on
	 * the first statistics frame.
	 */
	boolean resize_stats = false;
	boolean resize_options = false;
	/**
	 * Guards the y scaling in `createMenu`. `createMenu` runs on every return to the menu, and the
	 * scaling writes into the shared table, so a second pass would shrink the buttons again.
	 */
	boolean resize = false;
	/**
	 * False means menu music still has to be started. `update` starts it and sets this;
	 * `createMenu`, `releaseMenu` and a changed sound type in `processTrigger` clear it.
	 */
	boolean startMusic = false;
	/**
	 * Index of the focused item in the current state's layout row. Key navigation, softkeys,
	 * `back` and `menu` set it, and `processAction` reads it to decide what the selection means.
	 */
	byte menuLayoutItem = 0;

	/**
	 * Item touched but not yet processed; -1 means no touch is pending. While pending, `draw`
	 * highlights it as pressed.
	 */
	byte selectedLayoutItem = -1;
	/**
	 * Touch x position, kept so `processSelectedItem` can tell whether a trigger was hit in its
	 * left, middle or right part.
	 */
	int selectedLayoutItemX;
	/**
	 * Frames left before the pending touch fires. `touchEvent` sets it to 3, and
	 * `processSelectedItem` counts it down once per drawn frame.
	 */
	byte selectedLayoutItemCounter;

	/**
	 * A softkey does not act at once. It sets these flags and pre-focuses an item, `update` adds
	 * elapsed time to `softkeyTime`, and `draw` sends a FIRE once the total passes 500. That FIRE
	 * passes through `keyboardEvent` again, which clears the flags, so it fires only once.
	 */
	boolean softkeyPressed = false;
	boolean showSoftkeyAction = false;
	int softkeyTime = 0;

	/**
	 * `draw` overwrites this with `AppHeight` on every frame before passing it to `drawMenu`, so
	 * the initial 530 is never what gets drawn.
	 */
	short MAIN_MENU_OFFSET = 530;

	/**
	 * One row per state; each entry is {kind, current text index, text count, x, y, width, height}
	 * on a 480x800 design. Kind 0 is a plain button. A nonzero kind is drawn as a trigger whose
	 * text index cycles between 0 and count-1; kind 1 also acts on FIRE or a middle tap, while
	 * kind 2 only cycles. `createMenu` scales y once by AppHeight/800: for example, 412 on a
	 * 640-high screen becomes 412*640/800 = 329. Index 1 is mutable state, for example the chosen
	 * sound type on the options row.
	 */
	int [][][]menuLayouts =
	{
		//type (0 button, otherwise trigger), text index, text count, x, y, width, height
		{
			/*MENU_STATE_SPLASH*/
			{0, 0, 0, 0, 0, 480, 800}, 
		},
		{
			/*MENU_STATE_LANGUAGE_SELECT*/
		{0, 0, 0, 50, 100, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 50, 200, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 50, 300, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 50, 400, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 50, 500, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 50, 600, 380, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_SOUND_REQUEST*/
		{0, 0, 0, 130, 400-SimpleMidlet.BUTTON_HEIGHT-12, 220, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 130, 400+12, 220, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_MAIN_MENU*/
		{0, 0, 6, 20, 800-(SimpleMidlet.BUTTON_HEIGHT+25)*3, 440, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 6, 20, 800-(SimpleMidlet.BUTTON_HEIGHT+25)*2, 440, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 6, 20, 800-(SimpleMidlet.BUTTON_HEIGHT+25), 440, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_MAIN_MENU_OPTION*/
		{2, 0, (short)SimpleCanvas.g_soundtypes.length, 20, 200, 440, SimpleMidlet.BUTTON_HEIGHT},
		{2, 0, 2, 20, 450, 440, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 240, 800-SimpleMidlet.BUTTON_HEIGHT, 220, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_MAIN_MENU_HELP*/
		{0, 0, 0, 240, 800-SimpleMidlet.BUTTON_HEIGHT, 220, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_MAIN_MENU_EXIT*/
		{0, 0, 0, 20, 800-SimpleMidlet.BUTTON_HEIGHT-17, 220, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 240, 800-SimpleMidlet.BUTTON_HEIGHT-17, 220, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_MAIN_MENU_START_CONTINUE*/
		{0, 0, 0, 50, 290, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 50, 407, 380, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM*/
		{0, 0, 0, 130, 400-SimpleMidlet.BUTTON_HEIGHT-12, 220, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 130, 400+12, 220, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_MAIN_MENU_PAUSE*/
		{0, 0, 0, 50, 170, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 50, 290, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 50, 407, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 50, 522, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 50, 640, 380, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_MAIN_MENU_STATS*/
		{0, 0, 0, 20, 800-SimpleMidlet.BUTTON_HEIGHT, 220, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_MAIN_MENU_ABOUT*/
		{0, 0, 0, 240, 800-SimpleMidlet.BUTTON_HEIGHT, 220, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_MAIN_MENU_NEW_SETTINGS*/
		{0, 0, 0, 50, 170, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 50, 290, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 50, 407, 380, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 240, 800-SimpleMidlet.BUTTON_HEIGHT, 220, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_LOAD_GAME*/
		{0, 0, 0, 240, 800-SimpleMidlet.BUTTON_HEIGHT-17, 220, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_LOAD_MENU*/
		{0, 0, 0, 240, 800-SimpleMidlet.BUTTON_HEIGHT-17, 220, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_DEMO*/
		{0, 0, 0, 130, 650, 220, SimpleMidlet.BUTTON_HEIGHT},
		{0, 0, 0, 130, SimpleMidlet.BUTTON_HEIGHT * 15 / 10 + 650, 220, SimpleMidlet.BUTTON_HEIGHT},
		},
		{
			/*MENU_STATE_DEMO_BUY_LATER*/
		{0, 0, 0, 130, 800-SimpleMidlet.BUTTON_HEIGHT-17, 220, SimpleMidlet.BUTTON_HEIGHT},
		},
	};

	/**
	 * String ids per state and item. `draw` shows entry `menuLayouts[state][item][1]` of the
	 * item's list, so a list must hold at least "text count" ids. Only as many rows as the layout
	 * row has items are ever read. The main menu's first item cycles through 6 ids, and its third
	 * id is picked once, when the instance is built, from `gDemoVersion`.
	 */
	int[][][]menuTextId =
	{
		{
			/*MENU_STATE_SPLASH*/
			new int[] {},
		},
		{
			/*MENU_STATE_LANGUAGE_SELECT*/
		new int[] {0},
		new int[] {1},
		new int[] {2},
		new int[] {3},
		new int[] {4},
		new int[] {5},
		new int[] {161},
		},
		{
			/*MENU_STATE_SOUND_REQUEST*/
		new int[] {141},
		new int[] {142},
		},
		{
			/*MENU_STATE_MAIN_MENU*/
		new int[] {162, 165, 151, 186, 169, 166},
		new int[] {165},
		new int[] {SimpleMidlet.gDemoVersion ? 201 : 169},
		},
		{
			/*MENU_STATE_MAIN_MENU_OPTION*/
		new int[] {148, 145, 146},
		new int[] {148, 147},
		new int[] {160},
		},
		{
			/*MENU_STATE_MAIN_MENU_HELP*/
		new int[] {160}
		},
		{
			/*MENU_STATE_MAIN_MENU_EXIT*/
		new int[] {141},
		new int[] {142},
		},
		{
			/*MENU_STATE_MAIN_MENU_START_CONTINUE*/
		new int[] {168},
		new int[] {167},
		new int[] {168, 167},
		new int[] {161},
		new int[] {160},
		},
		{
			/*MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM*/
		new int[] {161},
		new int[] {160},
		},
		{
			/*MENU_STATE_MAIN_MENU_PAUSE*/
		new int[] {163},
		new int[] {164},
		new int[] {151},
		new int[] {165},
		new int[] {171},
		},
		{
			/*MENU_STATE_MAIN_MENU_STATS*/
		new int[] {161}
		},
		{
			/*MENU_STATE_MAIN_MENU_ABOUT*/
		new int[] {160},
		},
		{
			/*MENU_STATE_MAIN_MENU_NEW_SETTINGS*/
		new int[] {165},
		new int[] {151},
		new int[] {186},
		new int[] {160},
		},
		{
			/*MENU_STATE_LOAD_GAME*/
		new int[] {160},
		},
		{
			/*MENU_STATE_LOAD_MENU*/
		new int[] {160},
		},
		{
			/*MENU_STATE_DEMO*/
		new int[] {141},
		new int[] {142},
		},
		{
			/*MENU_STATE_DEMO_BUY_LATER*/
		new int[] {161},
		},
	};

	/**
	 * While false, `draw` returns at once. It is cleared whenever control passes to the game or to
	 * a reload, and set again after `createMenu` has run in `update`.
	 */
	boolean redraw = false;

	/**
	 * Starts at 0, the splash state, which `update` handles in two passes.
	 */
	byte m_bCurrentState = 0;
	/**
	 * False on the first splash pass, which starts the splash; the second pass, seen with this
	 * set, picks the language and builds the menu.
	 */
	boolean showIntro = false;

	/**
	 * Alias of `SimpleCanvas.m_Back[0]`, set in `createMenu` and released by `releaseMenu`.
	 */
	Image m_BackgroundImage = null;

	public GameMenu() {
	}

	/**
	 * Draws a horizontally stretched three-slice button. The image has three columns of
	 * `elementWidth` (left cap, middle, right cap) and, when pressed art is used, a second row at
	 * `elementHeight`. The middle slice is repeated under a clip between the caps; with w = 440
	 * and a 20-px element, the span is 400 and count = 400/20 + 1 = 21 tiles, the last one
	 * clipped. Pressed art and font 1 are used only when activated and authorised; `dim` forces
	 * font 1 without pressed art. The text is centred and limited to 90% of w.
	 */
	static void drawButton(Graphics g, int x, int y, int w, int h, boolean activated, Image buttonImage, int elementWidth, int elementHeight, boolean authorised, String text, boolean dim)
	{
		int count = (w - (elementWidth << 1)) / elementWidth + 1;
		// The clip keeps the repeated middle tiles from overdrawing the caps, since the last tile
		// usually runs past the span.
		g.setClip(x+elementWidth, 0, w - (elementWidth << 1), SimpleCanvas.AppHeight);

		int offset = 0;
		if (activated && authorised)
			offset = elementHeight;

		for (int i = 0; i < count; i++)
		{
			g.drawRegion(buttonImage, elementWidth, offset, elementWidth, elementHeight, 0,
							x + elementWidth * (i + 1), y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
		}

		// Resets the clip to the full 480-wide screen before the caps are drawn. Later drawing in
		// the frame also relies on this full clip.
		g.setClip(0, 0, 480, SimpleCanvas.AppHeight);

		g.drawRegion(buttonImage, 0, offset, elementWidth, elementHeight, 0,
						x, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);

		g.drawRegion(buttonImage, elementWidth << 1, offset, elementWidth, elementHeight, 0,
						x + w - elementWidth, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);

		// The y is the box centre plus half a font height with a BOTTOM anchor, which centres one
		// text line vertically in the box.
		FontManager.instance.drawString(g, ((activated && authorised) || dim) ? 1 : 0, text, x + w / 2, y + h / 2 + (FontManager.instance.getFontHeight((activated && authorised) ? 1 : 0) >> 1),
				w * 9 / 10, Graphics.HCENTER | Graphics.BOTTOM);
	}

	/**
	 * Fills columns across the 480-px width with tile 0 from `yoffset` down to `AppHeight`, then
	 * puts tile 1 at `yoffset` in each column. The tiles must already be loaded by `createMenu`.
	 */
	static void drawMenu(Graphics g, int yoffset)
	{
		for (int x = 0; x < 480; x += m_TilesImage[0].getWidth())
		{
			int y = yoffset;
			for ( ; y < SimpleCanvas.AppHeight; y += m_TilesImage[0].getHeight())
				g.drawImage(m_TilesImage[0], x, y, 0);

			g.drawImage(m_TilesImage[1], x, yoffset, 0);
		}
	}

	/**
	 * Looks up string `id` in `SimpleCanvas.m_Texts`, wraps it to `width` when `multiline` is set,
	 * and draws the lines downward from y, one font height apart. If the lookup or wrap throws,
	 * the exception is swallowed and nothing is drawn. In demo builds, id 169 is drawn as 201. Id
	 * 187 takes its own path, which puts the app's version property on a first line before the
	 * text.
	 */
	static void drawText(Graphics g, int x, int y, int id, int font, int anchor, boolean multiline, int width, int maxheight)
	{
		Vector text = new Vector();
        if(id == 169 && SimpleMidlet.gDemoVersion)
			id = 201;
        if(id != 187)
        {
	        try
	        {
				if (multiline)
					text = FontManager.instance.wrapText(font, ResourceManager.getStringData(id, SimpleCanvas.m_Texts), width);
				else
					text.addElement(ResourceManager.getStringData(id, SimpleCanvas.m_Texts));
			}
			catch(Exception e) {}

			int htext = 0;
			for (int i = 0; i < text.size(); i++, htext += FontManager.instance.getFontHeight(font))
				FontManager.instance.drawString(g, font, (String) text.elementAt(i), x, y + htext, anchor);
		}
		else if(id == 187)
		{
			  String s = null;
			  try
			  {
			      s = ResourceManager.getStringData(187, SimpleCanvas.m_Texts);
			      s += "\n";
				  String version = "";
				  version = SimpleCanvas.midlet_instance.getProperty("MIDlet-Version", "");
				  // The version string comes first, then the text, then a trailing newline; if the
				  // property is missing, the first line is empty.
				  s = version + "\n" + s;
			  }
			  catch(Exception e) {ErrorReporter.report(e);}
			  
			  try
			  {
				  if (multiline)
				  {
					  // Wrapping width for this text is capped at 432 px, whatever the caller
					  // passes.
					  if(width > 432)
						  width = 432;
					  text = FontManager.instance.wrapText(font, s, width);
				  }
				  else
				  {
					  text.addElement(s);
				  }
		  
			   }
			   catch(Exception e) {}
		
			  int htext = 0;
			  for (int i = 0; i < text.size(); i++, htext += FontManager.instance.getFontHeight(font))
			   FontManager.instance.drawString(g, font, (String) text.elementAt(i), x, y + htext, anchor);
		}		
	}

    /**
     * Same line layout as the id-based overload, but for a ready-made string; the statistics
     * screen uses it for its numbers.
     */
    static void drawText(Graphics g, int x, int y, String id, int font, int anchor, boolean multiline, int width, int maxheight)
    {
        Vector text = new Vector();
    	  
        try
        {
			if (multiline)
				text = FontManager.instance.wrapText(font, id, width);
			else
				text.addElement(id);
		}
		catch(Exception e) {}

		int htext = 0;
		for (int i = 0; i < text.size(); i++, htext += FontManager.instance.getFontHeight(font))
			FontManager.instance.drawString(g, font, (String) text.elementAt(i), x, y + htext, anchor);
    }

	/**
	 * Tiles the 480-px width in columns of `m_Back[0]` width. Style 0 draws `m_Back[0]` as a
	 * header, then `m_Back[1]` tiles, and uses `m_Back[2]` as the last tile once the remaining
	 * height is at most one tile. Style 1 fills from the top with `m_Back[3]`; any other value
	 * uses `m_Back[1]` with no header. Example with a 200-high header and 100-high tiles on an
	 * 800-high screen: tiles go at 200 through 600, then `m_Back[2]` at 700.
	 */
	static void fillBackground(Graphics g, byte state)
	{		
		int by = 1;
		if (state == 1)
			by = 3;

		int y;
		for (int x = 0; x < 480; x += SimpleCanvas.m_Back[0].getWidth())
		{
			if (state == 0)
			{
				g.drawImage(SimpleCanvas.m_Back[0], x, 0, 0);
				y = SimpleCanvas.m_Back[0].getHeight();
			}
			else y = 0;
			while (y < SimpleCanvas.AppHeight) {
				g.drawImage(SimpleCanvas.m_Back[by], x, y, 0);
				y += SimpleCanvas.m_Back[by].getHeight();
				if (state == 0 && SimpleCanvas.AppHeight - y <= SimpleCanvas.m_Back[by].getHeight())
				{
					g.drawImage(SimpleCanvas.m_Back[2], x, y, 0);
					y += SimpleCanvas.m_Back[by].getHeight();
				}
			}
		}
	}
	
	/**
	 * Only style 0 draws anything: a single `m_Back[1]` anchored to the bottom-left corner.
	 */
	static void fillBackground2(Graphics g, byte state)
	{		
		if (state == 0)
			g.drawImage(SimpleCanvas.m_Back[1], 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT);		
	}

	/**
	 * Moves focus forward with wrap-around; with 3 items, item 2 goes to 0.
	 */
	void NextElement() {
		int mnuLength = menuLayouts[m_bCurrentState].length;
		menuLayoutItem = (byte)((menuLayoutItem + 1 < mnuLength) ? (byte)(menuLayoutItem + 1) : 0);
	}

	/**
	 * Moves focus backward with wrap-around; item 0 goes to the last index.
	 */
	void PrevElement()
	{
		int mnuLength = menuLayouts[m_bCurrentState].length;
		menuLayoutItem = (byte)((menuLayoutItem - 1 >= 0) ? (byte)(menuLayoutItem - 1) : (byte)(mnuLength - 1));
	}

	/**
	 * Handles the platform back key. Most states set the index of their return or resume item and
	 * reuse `processAction`, so back behaves like tapping that item, click sound included. From
	 * the main menu it closes the app. The two new-game screens jump straight to the main menu
	 * without the sound. States not listed ignore back.
	 */
	void back()
	{
		switch (m_bCurrentState)
		{
			case MENU_STATE_MAIN_MENU:
				SimpleCanvas.instance.destroyApp(true);
			break;
			case MENU_STATE_MAIN_MENU_OPTION:
				menuLayoutItem = 2;
				processAction();
			break;
			case MENU_STATE_MAIN_MENU_HELP:
				menuLayoutItem = 0;
				processAction();
			break;
			case MENU_STATE_MAIN_MENU_START_CONTINUE:
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				menuLayoutItem = 0;
			break;
			case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				menuLayoutItem = 0;
			break;
			case MENU_STATE_MAIN_MENU_PAUSE:
				menuLayoutItem = 0;
				processAction();
			break;
			case MENU_STATE_MAIN_MENU_ABOUT:
				menuLayoutItem = 0;
				processAction();
			break;
			case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
				menuLayoutItem = 3;
				processAction();
			break;
			case MENU_STATE_DEMO:
				menuLayoutItem = 1;
				processAction();
			break;
			case MENU_STATE_DEMO_BUY_LATER:
				menuLayoutItem = 0;
				processAction();
			break;
		}
	}

	/**
	 * Loads or refreshes everything the menu draws with, calling `loadingUpdate` between steps so
	 * the loading screen started by `update` advances. Images and fonts are created only when
	 * still null or not yet loaded, except the logo, which is reloaded every time. Each load is
	 * wrapped so a failed resource is reported and the rest continue.
	 */
	void createMenu()
	{
		SimpleCanvas.loadingUpdate();

		// scale the y positions of the 800 px high layout to the screen height
		if(!resize)
		{
			for (int i = 0; i < menuLayouts.length; i++)
				for (int j = 0; j < menuLayouts[i].length; j++)
					menuLayouts[i][j][4] = menuLayouts[i][j][4] * SimpleCanvas.AppHeight / 800;
			resize = true;
		}

		try
		{
			SimpleCanvas.midlet_instance.updateMGState();
			SimpleCanvas.loadingUpdate();
			if (SimpleCanvas.m_Texts == null)
				SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
			SimpleCanvas.loadingUpdate();
			if (SimpleCanvas.m_ButtonArrowImage == null)
			{
				SimpleCanvas.m_ButtonArrowImage = Image.createImage("/arrows.png");
				// The arrow sheet is a 2x2 grid: the left and right arrow columns, with the normal
				// row above the active row, as `drawTrigger` reads it.
				SimpleCanvas.m_ButtonArrowWidth = (short)(SimpleCanvas.m_ButtonArrowImage.getWidth() >> 1);
				SimpleCanvas.m_ButtonArrowHeight = (short)(SimpleCanvas.m_ButtonArrowImage.getHeight() >> 1);
			}
			SimpleCanvas.loadingUpdate();
			if (SimpleCanvas.m_HeaderImage == null)
			{
				SimpleCanvas.m_HeaderImage = Image.createImage("/header.png");
				// The header sheet has three slices in one row, so `drawButton` is only given it
				// with `authorised` false, and the pressed row is never read.
				SimpleCanvas.m_HeaderElementWidth = (short)(SimpleCanvas.m_HeaderImage.getWidth() / 3);
				SimpleCanvas.m_HeaderElementHeight = (short)(SimpleCanvas.m_HeaderImage.getHeight());
			}
			SimpleCanvas.loadingUpdate();
			if (m_StatisticsImage == null)
			{
				m_StatisticsImage = Image.createImage("/table.png");
				m_StatisticsImageW = (byte)(m_StatisticsImage.getWidth() / 12);
				m_StatisticsImageH = (byte)(m_StatisticsImage.getHeight());
			}
			SimpleCanvas.loadingUpdate();
			if (m_TilesImage[0] == null)
				m_TilesImage[0] = Image.createImage("/menu_tile_1.png");
			SimpleCanvas.loadingUpdate();
			if (m_TilesImage[1] == null)
				m_TilesImage[1] = Image.createImage("/menu_tile_2.png");

			SimpleCanvas.loadingUpdate();
			m_BackgroundImage = SimpleCanvas.m_Back[0];
			SimpleCanvas.loadingUpdate();
			m_LogoImage = Image.createImage("/main_menu_logo.png");
			SimpleCanvas.loadingUpdate();
		}
		catch (Exception e) {ErrorReporter.report(e);}

		// Seeds the sound trigger's index from the saved sound type, so the options screen opens
		// showing the current setting.
		menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1] = SimpleCanvas.g_soundtype;

		SimpleCanvas.loadingUpdate();

		try
		{
			if (!SimpleMidlet.loadmedia)
			{
				ResourceManager.setResourcePackagePrefix("font");
				// Creates fonts 1 to `FONT_NUMBER`-1 from descriptor pairs (image at i*2, data at
				// i*2+1), all with overlay and height entry 1; font 0 is not created here.
				// `loadmedia` keeps this to once per run.
				for (int i = 1; i < SimpleCanvas.FONT_NUMBER; i ++)
					FontManager.getInstance(SimpleCanvas.FONT_NUMBER).createFont(i,
						ResourceManager.getImageData(SimpleCanvas.FONT_DESCRIPTIOR[i * 2]),
						ResourceManager.getBinaryData(SimpleCanvas.FONT_DESCRIPTIOR[i * 2 + 1]),
						SimpleCanvas.FONT_OVERLAY[1], SimpleCanvas.FONT_HEIGHT[1]);
				SimpleCanvas.loadingUpdate();

				ResourceManager.setResourcePackagePrefix("sound");
				// This loop only paces `loadingUpdate` calls over the media cache size. For a size
				// of 9, step is 4, and a single update happens, at i = 5.
				byte step = (byte)(SimpleMidlet.MEDIA_CACHE_SIZE / 3 + 1);
				byte count = 0;
				for (int i = 0; i < SimpleMidlet.MEDIA_CACHE_SIZE; i++)
				{
					if (count > step || i == SimpleMidlet.MEDIA_CACHE_SIZE)
					{
						SimpleCanvas.loadingUpdate();
						count = 0;
					}
					else count++;
				}
				SimpleMidlet.loadmedia = true;
				SimpleCanvas.loadingUpdate();
			}
			else
			{
				// Keeps the loading progress moving when fonts and media were already loaded on an
				// earlier pass.
				SimpleCanvas.loadingUpdate();
				SimpleCanvas.loadingUpdate();
				SimpleCanvas.loadingUpdate();
				SimpleCanvas.loadingUpdate();
			}
		}
		catch (Exception e) {}

		// Makes the next `update` in a menu state start menu music again.
		startMusic = false;
	}

	final short LANGUAGE_TEXT_Y = (short)200;
	final short SOUND_TEXT_Y = (short)200;
	short OPTION_TEXT1_Y = (short)187;
	short OPTION_TEXT2_Y = (short)437;
	short OPTION_TEXT3_Y = (short)410;

	short HELP_TEXT_GAP = (short)10;

	/**
	 * Design rows for a 640-high screen; the first statistics frame scales them by AppHeight/640.
	 * For example, 218 on an 800-high screen becomes 272.
	 */
	short STATS_TEXT1_Y = (short)218;
	short STATS_TEXT2_Y = (short)290;
	short STATS_TEXT3_Y = (short)365;
	short STATS_TEXT4_Y = (short)435;

	final short STATS_HEADER_TEXT_Y = 10;
	final short HELP_HEADER_TEXT_Y = 10;

	short HELP_TEXT_Y = (short)200;

	final short CONTINUE_TEXT_Y = (short)200;

	/**
	 * Renders one frame: state-specific background and text, then each layout item, the frame, a
	 * held-softkey FIRE, and finally any pending touch. Touch actions therefore run from here,
	 * after the frame is drawn. Items are highlighted by the touched item `selectedLayoutItem`,
	 * not by the key focus.
	 */
	void draw(Graphics g)
	{
		if (!redraw)
			return;

		// Makes `drawMenu` start at the bottom edge, so its fill loop adds no tiles.
		MAIN_MENU_OFFSET = SimpleCanvas.AppHeight;

		int bkHeight;
		int bkWidth = 0;

		switch (m_bCurrentState)
		{
			case MENU_STATE_LANGUAGE_SELECT:
				fillBackground(g,(byte)0);
			break;
			case MENU_STATE_SOUND_REQUEST:
				fillBackground(g,(byte)0);
				drawText(g, 240, SOUND_TEXT_Y, 140, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 384, FontManager.instance.getFontHeight(1) >> 1);
			break;
			case MENU_STATE_MAIN_MENU:
				// Shift binds looser than minus, so this is (AppHeight - imageHeight)/2, centring
				// the background vertically: an 854-high screen with an 800-high image gives 27.
				bkHeight = SimpleCanvas.AppHeight - m_BackgroundImage.getHeight() >> 1;
				g.drawImage(m_BackgroundImage, bkWidth, bkHeight, 0);
				// Parsed as (bkHeight + logoHeight)/4, because shift binds looser than plus; with
				// bkHeight 27 and a 200-high logo, the logo top is at 56.
				g.drawImage(m_LogoImage, 240 - (m_LogoImage.getWidth() / 2), bkHeight + m_LogoImage.getHeight() >> 2, 0);
				drawMenu(g, MAIN_MENU_OFFSET);
				if (SimpleMidlet.gDemoVersion)
				{
					// Blinks text 203: shown for 1000 ms of every 1500 ms cycle.
					if (System.currentTimeMillis() % 1500 < 1000)
					{
						drawText(g, 0, FontManager.instance.getFontHeight(1), 203, 1, Graphics.BOTTOM | Graphics.LEFT, true, 1000, FontManager.instance.getFontHeight(1));
					}
				}
			break;
			case MENU_STATE_MAIN_MENU_OPTION:
				fillBackground(g,(byte)1);
				drawText(g, 96, OPTION_TEXT1_Y, 144, 1, Graphics.BOTTOM | Graphics.LEFT, true, 384, FontManager.instance.getFontHeight(1) >> 1);
				drawText(g, 96, OPTION_TEXT2_Y, 101, 1, Graphics.BOTTOM | Graphics.LEFT, true, 384, FontManager.instance.getFontHeight(1) >> 1);
			break;
			case MENU_STATE_MAIN_MENU_HELP:
				fillBackground(g,(byte)1);
				drawHelpText(g, 154, 152);
			break;
			case MENU_STATE_MAIN_MENU_EXIT:
				fillBackground(g,(byte)1);
				if (restartRequest)
					drawText(g, 240, 200, 124, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 384, FontManager.instance.getFontHeight(1) >> 1);
				else
				{
					// The text id depends on whether a game is paused behind the menu.
					drawText(g, 240, 200, !SimpleCanvas.paused ? 40 : 182, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 384, FontManager.instance.getFontHeight(1) >> 1);
				}
			break;
			case MENU_STATE_MAIN_MENU_START_CONTINUE:
				fillBackground(g,(byte)1);
				drawText(g, 240, CONTINUE_TEXT_Y, 172, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 384, FontManager.instance.getFontHeight(1) >> 1);
			break;
			case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
				fillBackground(g,(byte)1);
				drawText(g, 240, 200, 121, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 384, FontManager.instance.getFontHeight(1) >> 1);
			break;
			case MENU_STATE_MAIN_MENU_PAUSE:
				fillBackground(g,(byte)1);
			break;
			case MENU_STATE_MAIN_MENU_STATS:
				int align;
				fillBackground(g,(byte)1);

				// Scales the statistics frame once: width by 480/360 and vertical sizes by
				// AppHeight/640. With the default width of 340, the width becomes 453 and the gap
				// becomes (480 - 453*9/10) >> 1 = 36; shift binds looser than minus, so the gap
				// centres 90% of the frame.
				if(!resize_stats)
				{
					STATISTIC_WIDTH = (short)(STATISTIC_WIDTH * 480 / 360);
					STATISTIC_HEIGHT = (short)(STATISTIC_HEIGHT * SimpleCanvas.AppHeight / 640);
					STATISTIC_OFFSET = (short)(STATISTIC_OFFSET * SimpleCanvas.AppHeight / 640);
					STATISTIC_LINE_GAP = (short)(STATISTIC_LINE_GAP * SimpleCanvas.AppHeight / 640);
					STATISTIC_GAP = (short)(480 - STATISTIC_WIDTH * 9 / 10 >> 1);

					STATS_TEXT1_Y = (short)(STATS_TEXT1_Y * SimpleCanvas.AppHeight / 640);
					STATS_TEXT2_Y = (short)(STATS_TEXT2_Y * SimpleCanvas.AppHeight / 640);
					STATS_TEXT3_Y = (short)(STATS_TEXT3_Y * SimpleCanvas.AppHeight / 640);
					STATS_TEXT4_Y = (short)(STATS_TEXT4_Y * SimpleCanvas.AppHeight / 640);

					resize_stats = true;
				}

				SimpleCanvas.instance.drawHintFrame(g, STATISTIC_WIDTH, STATISTIC_HEIGHT);
				try
				{
					drawButton(g, 80, 10, 320, SimpleMidlet.BUTTON_HEIGHT, 
							false, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight,
							false, ResourceManager.getStringData(38, SimpleCanvas.m_Texts), true);
				}
				catch (Exception e) {}

				align = Graphics.LEFT | Graphics.BOTTOM;

				int lheight = FontManager.instance.getFontHeight(1) >> 1;
				System.out.println("+++++++++lineheight = " + lheight);
				// Labels start at the gap plus half a table cell, and wrap within the space left
				// before `STATISTIC_LINE_GAP`, where the value column begins.
				drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT1_Y,
						116, 1, align, true, STATISTIC_LINE_GAP - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), lheight);
				drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT2_Y,
						117, 1, align, true, STATISTIC_LINE_GAP - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), lheight);
				drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT3_Y,
						118, 1, align, true, STATISTIC_LINE_GAP - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), lheight);
				drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT4_Y,
						119, 1, align, true, STATISTIC_LINE_GAP - (STATISTIC_GAP + (m_StatisticsImageW >> 1)), lheight);

				// Values are centred between `STATISTIC_LINE_GAP` and the right gap. The level
				// time prints as minutes:seconds with the seconds zero-padded, so 125 shows as
				// 2:05.
				drawText(g, STATISTIC_LINE_GAP + (480 - STATISTIC_LINE_GAP - STATISTIC_GAP >> 1),
							STATS_TEXT1_Y, "" + (GameField.last_level_time / 60) + ":" +
							((GameField.last_level_time % 60) > 9 ? (GameField.last_level_time % 60) + "" : "0" + (GameField.last_level_time % 60)),
							1, Graphics.HCENTER | Graphics.BOTTOM, true, 384, lheight);
				drawText(g, STATISTIC_LINE_GAP + (480 - STATISTIC_LINE_GAP - STATISTIC_GAP >> 1),
							STATS_TEXT2_Y, "" + GameField.last_level_timebonus,
							1, Graphics.HCENTER | Graphics.BOTTOM, true, 384, lheight);
				drawText(g, STATISTIC_LINE_GAP + (480 - STATISTIC_LINE_GAP - STATISTIC_GAP >> 1),
							STATS_TEXT3_Y, "" + GameField.last_level_score,
							1, Graphics.HCENTER | Graphics.BOTTOM, true, 384, lheight);
				drawText(g, STATISTIC_LINE_GAP + (480 - STATISTIC_LINE_GAP - STATISTIC_GAP >> 1),
							STATS_TEXT4_Y, "" + SimpleCanvas.g_points,
							1, Graphics.HCENTER | Graphics.BOTTOM, true, 384, lheight);
			break;
			case MENU_STATE_MAIN_MENU_ABOUT:
				fillBackground(g,(byte)1);
				drawHelpText(g, 187, 186);
			break;
			case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
				fillBackground(g,(byte)1);
			break;
			case MENU_STATE_DEMO:
				fillBackground(g,(byte)1);
				SimpleCanvas.showHint = true;
			break;
			case MENU_STATE_DEMO_BUY_LATER:
				fillBackground(g,(byte)1);
				SimpleCanvas.showHint = true;
			break;
		}

		// Draws every item of the current row. Kind 0 draws a button, and other kinds draw a
		// trigger showing its currently selected text. Option-screen triggers pass `mbox` false
		// and so use the header art, which never shows pressed art. An exception while drawing an
		// item is printed and stops the remaining items.
		int mnuLength = menuLayouts[m_bCurrentState].length;
		for(int i = 0; i < mnuLength; i++)
		{
			try
			{
				if (menuLayouts[m_bCurrentState][i][0] == 0)
				{
					// The main menu's third button is left out when no `mg_link` is set; it is the
					// last item, so the break only skips it.
					if (m_bCurrentState == MENU_STATE_MAIN_MENU && i == 2 && SimpleCanvas.mg_link == null)
						break;

					drawButton(g, menuLayouts[m_bCurrentState][i][3], menuLayouts[m_bCurrentState][i][4],
									menuLayouts[m_bCurrentState][i][5], menuLayouts[m_bCurrentState][i][6],
									selectedLayoutItem == i, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth,
									SimpleCanvas.m_ButtonElementHeight, true, ResourceManager.getStringData(menuTextId[m_bCurrentState][i][menuLayouts[m_bCurrentState][i][1]], SimpleCanvas.m_Texts), false);
				}
				else
				{
					drawTrigger(g, menuLayouts[m_bCurrentState][i][3], menuLayouts[m_bCurrentState][i][4],
									menuLayouts[m_bCurrentState][i][5], menuLayouts[m_bCurrentState][i][6],
									selectedLayoutItem == i, m_bCurrentState != MENU_STATE_MAIN_MENU_OPTION,
									ResourceManager.getStringData(menuTextId[m_bCurrentState][i][menuLayouts[m_bCurrentState][i][1]], SimpleCanvas.m_Texts),
									(short)menuLayouts[m_bCurrentState][i][0]);
				}
			}
			catch (Exception e)
			{
				System.out.println(e);
				break;
			}
		}

		SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);

		// A softkey held past 500 ms fires its pre-focused item, as if FIRE had been pressed.
		if(showSoftkeyAction && softkeyPressed && softkeyTime > 500)
			keyboardEvent(0, Canvas.FIRE);

		// Runs after drawing, so a touched item is shown pressed before it fires.
		processSelectedItem();
	}

	/**
	 * Draws scrollable body text below a header button, clipped to the area between the header and
	 * the bottom button. Each frame, `dragSpeedY` is added to `scrollHelpY`, which is clamped at 0
	 * at the top. Once the scroll passes the text overflow (text height minus visible height plus
	 * one line), further upward drag is cancelled. The speed then decays by 0.9 per frame and
	 * snaps to 0 inside (-1, 1). A negative header id skips the header.
	 */
	void drawHelpText(Graphics g, int idTxt, int idHeaderTxt)
	{
		HELP_TEXT_GAP = 10;

		// The text area starts 15 px below the header height; a 60-px header gives y = 75.
		HELP_TEXT_Y = (short) (SimpleCanvas.m_HeaderElementHeight + 10 + 5);

		// Visible height, measured on the 800-px design: the bottom button's top, less 5, minus
		// the text top.
		int height = (800 - SimpleMidlet.BUTTON_HEIGHT - 5) - HELP_TEXT_Y;

		int theight = SimpleCanvas.getTextHeight(idTxt, 480 - (HELP_TEXT_GAP << 1), 0);
		int hlpHeight = theight - height + FontManager.getInstance(0).getFontHeight(0);
		
		if (scrollHelpY < - hlpHeight && SimpleCanvas.dragSpeedY < 0)
			SimpleCanvas.dragSpeedY = 0;
		scrollHelpY += SimpleCanvas.dragSpeedY;
		if (scrollHelpY > 0)
			scrollHelpY = 0;
		if(SimpleCanvas.dragSpeedY <1 && SimpleCanvas.dragSpeedY > -1)
			SimpleCanvas.dragSpeedY = 0;
		SimpleCanvas.dragSpeedY*=0.9f;
		
		g.setClip(0, HELP_TEXT_Y, 480, height);

		try
		{
			int y = HELP_TEXT_Y + scrollHelpY;
			drawText(g, 240, FontManager.getInstance(0).getFontHeight(0) + y, idTxt, 0, Graphics.HCENTER | Graphics.BOTTOM, true, 480 - (HELP_TEXT_GAP << 1), FontManager.instance.getFontHeight(0) / 3);
		}
		catch(Exception e) 
		{
			System.out.println("error in text");
		}

		// Restores the full-screen clip so the header and later drawing are not cut off.
		g.setClip(0, 0, 480, SimpleCanvas.AppHeight);

		if (idHeaderTxt >= 0)
		{
			try
			{
				drawButton(g, 80, 10, 320, SimpleCanvas.m_HeaderElementHeight,
								false, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight,
								false, ResourceManager.getStringData(idHeaderTxt, SimpleCanvas.m_Texts), true);
			}
			catch (Exception e) {}
		}
	}

	/**
	 * Draws a left/right selector. Unless `value` (the item kind) is 3, the body is a button inset
	 * by one arrow width on each side: with the button art and press highlight when `mbox` is set,
	 * otherwise with the header art and no highlight. The two arrows go at the ends, taken from
	 * the left and right columns of the arrow sheet, using the lower row when active.
	 */
	void drawTrigger(Graphics g, int x, int y, int w, int h, boolean active, boolean mbox, String text, short value)
	{
		if (value != 3)
		{
			if (mbox)
			{
				drawButton(g, x + SimpleCanvas.m_ButtonArrowWidth, y, w - (SimpleCanvas.m_ButtonArrowWidth << 1), h,
								active, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight,
								true, text, false);
			}
			else
			{
				drawButton(g, x + SimpleCanvas.m_ButtonArrowWidth, y, w - (SimpleCanvas.m_ButtonArrowWidth << 1), h,
								active, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight,
								false, text, false);
			}
		}

		int offset;
		if (active)
			offset = SimpleCanvas.m_ButtonArrowHeight;
		else
			offset = 0;

		g.drawRegion(SimpleCanvas.m_ButtonArrowImage, 0, offset, SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight, 0,
										x, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);

		g.drawRegion(SimpleCanvas.m_ButtonArrowImage, SimpleCanvas.m_ButtonArrowWidth, offset, SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight, 0,
										x + w - SimpleCanvas.m_ButtonArrowWidth, y + (h >> 1), Graphics.LEFT | Graphics.VCENTER);
	}

	/**
	 * `key` is a raw key code and `uniCode` a Canvas game action, and either form triggers the
	 * same navigation. Every call first clears the softkey flags, so only a softkey press leaves
	 * them set. A softkey pre-focuses the state's confirm or return item, and `draw` fires it
	 * later. LEFT and RIGHT cycle a focused trigger's value, or move focus when the focused item
	 * is a button. FIRE acts only on kinds 0 and 1.
	 */
	void keyboardEvent(int key, int uniCode) {

		softkeyPressed = false;
		showSoftkeyAction = false;
		if (key == SimpleCanvas.SOFTKEY_LEFT)
		{
			softkeyTime = 0;
			softkeyPressed = true;
			switch(m_bCurrentState)
			{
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
				case MENU_STATE_MAIN_MENU_OPTION:
					menuLayoutItem = 2;
					showSoftkeyAction = true;
				break;
				case MENU_STATE_MAIN_MENU_EXIT:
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
				case MENU_STATE_MAIN_MENU_STATS:
					menuLayoutItem = 0;
					showSoftkeyAction = true;
				break;
			}
		}
		if (key == SimpleCanvas.SOFTKEY_RIGHT)
		{
			softkeyTime = 0;
			softkeyPressed = true;
			switch(m_bCurrentState)
			{
				case MENU_STATE_SOUND_REQUEST:
					menuLayoutItem = 1;
					showSoftkeyAction = true;
				break;
				case MENU_STATE_MAIN_MENU:
					menuLayoutItem = 0;
					// Sets the main menu's first item to its last text index; with a count of 6,
					// that is index 5.
					menuLayouts[MENU_STATE_MAIN_MENU][menuLayoutItem][1] = (short)(menuLayouts[MENU_STATE_MAIN_MENU][menuLayoutItem][2] - 1);
					showSoftkeyAction = true;
				break;
				case MENU_STATE_MAIN_MENU_OPTION:
					menuLayoutItem = 2;
					showSoftkeyAction = true;
				break;
				case MENU_STATE_MAIN_MENU_HELP:
					menuLayoutItem = 0;
					showSoftkeyAction = true;
				break;
				case MENU_STATE_MAIN_MENU_EXIT:
					menuLayoutItem = 1;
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
				case MENU_STATE_MAIN_MENU_ABOUT:
					menuLayoutItem = 0;
					showSoftkeyAction = true;
				break;
			}
		}

		if (Canvas.DOWN == uniCode
			|| Canvas.KEY_NUM8 == key)
		{
			NextElement();
		}

		if (Canvas.LEFT == uniCode
			|| Canvas.KEY_NUM4 == key)
		{
			if (menuLayouts[m_bCurrentState][menuLayoutItem][0] > 0)
			{
				processTrigger(true);
			}
			else
				PrevElement();
		}

		if (Canvas.RIGHT == uniCode
			|| Canvas.KEY_NUM6 == key)
		{
			if (menuLayouts[m_bCurrentState][menuLayoutItem][0] > 0)
			{
				processTrigger(false);
			}
			else NextElement();
		}

		if (Canvas.UP == uniCode
			|| Canvas.KEY_NUM2 == key)
		{
			PrevElement();
		}

		if ((Canvas.FIRE == uniCode
			|| Canvas.KEY_NUM5 == key)
			&& (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0
				|| menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1))
		{
			processAction();
		}
	}

	/**
	 * Handles the menu key: from the main menu it opens item 1 (the settings screen), and from the
	 * pause screen it resumes via item 0.
	 */
	void menu() {
		switch(m_bCurrentState)
		{
			case MENU_STATE_MAIN_MENU:
				menuLayoutItem = 1;
				processAction();
			break;
			case MENU_STATE_MAIN_MENU_PAUSE:
				menuLayoutItem = 0;
				processAction();
			break;
		}
	}

	/**
	 * Applies the choice at `menuLayoutItem` for the current state. Every state except the
	 * first-run language and sound screens plays click sound 4 first. Many branches also reset
	 * `menuLayoutItem` for the next screen, so callers must set the index before calling, not
	 * after.
	 */
	void processAction() {
		if(m_bCurrentState != MENU_STATE_LANGUAGE_SELECT && m_bCurrentState != MENU_STATE_SOUND_REQUEST)
			SimpleCanvas.playSound(4);

		switch(m_bCurrentState)
		{
			case MENU_STATE_LANGUAGE_SELECT:
				// The focused row index is used directly as the language pack index. The old texts
				// are released and collected before the new pack is loaded, and the choice is
				// saved.
				SimpleCanvas.currentLangpack = menuLayoutItem;

				try
				{
					SimpleCanvas.m_Texts = null;
					c2ma.android.J2MEProxy.gc();
					SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
					SimpleCanvas.SaveData();
				}
				catch (Exception e) {ErrorReporter.report(e);}

				m_bCurrentState = MENU_STATE_SOUND_REQUEST;
				menuLayoutItem = 0;
			break;
			case MENU_STATE_SOUND_REQUEST:
				if (menuLayoutItem == 0)
				{
					SimpleCanvas.g_enablesound = true;
					// Turning sound on keeps an existing nonzero sound type, and falls back to 1
					// when the type is 0.
					SimpleCanvas.g_soundtype = SimpleCanvas.g_soundtype > 0 ? SimpleCanvas.g_soundtype : 1;
				}
				if (menuLayoutItem == 1)
				{
					SimpleCanvas.g_enablesound = false;
					SimpleCanvas.g_soundtype = 0;
				}
				// Keeps the options trigger in step with the choice just made.
				menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1] = SimpleCanvas.g_soundtype;
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				menuLayoutItem = 0;
			break;
			case MENU_STATE_MAIN_MENU:
				if (menuLayoutItem == 0)
				{
					// The continue-or-new prompt appears only when a saved run exists outside the
					// demo. Otherwise a fresh run starts at once, and the game state is 1 or 2
					// depending on `g_ispy`.
					if (!SimpleCanvas.g_newGame && !SimpleMidlet.gDemoVersion)
					{
						m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
						menuLayoutItem = 0;
					}
					else
					{
						resetGame(false);
						SimpleCanvas.currentState = SimpleCanvas.g_ispy == 0 ? (byte)1 : (byte)2;
						releaseMenu();
					}
				}
				if (menuLayoutItem == 1)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
					menuLayoutItem = 0;
				}
				if (menuLayoutItem == 2)
				{
					// Only flags the request; `update` sends it on its next tick.
					performRequest = true;
				}
			break;
			case MENU_STATE_MAIN_MENU_OPTION:
				// On this screen only the return item acts here; trigger changes were already
				// applied by `processTrigger`. The trigger indexes are copied back into the
				// globals, with hint index 0 meaning hints are skipped, and then saved.
				if (menuLayoutItem == 2)
				{
					if (SimpleCanvas.paused)
					{
						m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
						menuLayoutItem = 3;
					}
					else
					{
						m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
						menuLayoutItem = 0;
					}

					SimpleCanvas.g_soundtype = (byte)menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1];
					SimpleCanvas.g_skiphints = menuLayouts[MENU_STATE_MAIN_MENU_OPTION][1][1] == 0;

					SimpleCanvas.midlet_instance.updateMGState();

					SimpleCanvas.SaveData();
				}
			break;
			case MENU_STATE_MAIN_MENU_HELP:
				if (menuLayoutItem == 0)
				{
					if (SimpleCanvas.paused)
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
			case MENU_STATE_MAIN_MENU_EXIT:
				// Three paths. Paused with a restart pending: confirm or cancel the restart.
				// Paused without one: item 0 quits to the menu and item 1 goes back to pause with
				// focus on its quit item. Not paused: item 1 returns to the main menu and item 0
				// exits the app.
				if (SimpleCanvas.paused)
				{
					if (restartRequest)
					{
						if (menuLayoutItem == 0)
						{
							if (noLives)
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
								// A full reset restarts from the map offset of the current
								// location index, moved on by one when that index is above 0. Past
								// 53 it wraps both the location and the index to 0.
								SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location];
								if (SimpleCanvas.ispy_location > 0)
								{
									SimpleCanvas.g_location++;
									if (SimpleCanvas.g_location > 53)
									{
										SimpleCanvas.g_location = 0;
										SimpleCanvas.ispy_location = 0;
									}
								}
							}
							else
							{
								SimpleCanvas.g_lives = (byte) (SimpleCanvas.instance.field.gameLives - 1);
							}

							// Only game state 1 needs its field rebuilt before resuming.
							if (SimpleCanvas.previousState == 1)
								SimpleCanvas.instance.field.initGameField();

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
							m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
							menuLayoutItem = 1;
						}

						restartRequest = false;
					}
					else
					{
						m_bCurrentState = menuLayoutItem == 1 ? MENU_STATE_MAIN_MENU_PAUSE : MENU_STATE_LOAD_MENU;
						if (MENU_STATE_LOAD_MENU == m_bCurrentState)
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
					// -1 marks exit; the check below then stops drawing and destroys the app.
					m_bCurrentState = menuLayoutItem == 1 ? MENU_STATE_MAIN_MENU : -1;
					menuLayoutItem = 0;
				}

				if(m_bCurrentState == -1)
				{
					redraw = false;
					try
					{
						SimpleCanvas.midlet_instance.destroyApp(false);
					}
					catch (Exception ex) {}
				}
			break;
			case MENU_STATE_MAIN_MENU_START_CONTINUE:
				// Item 1 is handled first and leaves the focus at 1, so the item 0 branch below
				// cannot also run on the same call.
				if (menuLayoutItem == 1)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM;
					menuLayoutItem = 1;
				}
				if (menuLayoutItem == 0)
				{
					SimpleCanvas.currentState = SimpleCanvas.g_ispy == 0 ? (byte)1 : (byte)2;
					if (SimpleCanvas.g_ispy == 1)
						GameISpy.continue_game = true;
					releaseMenu();
				}
			break;
			case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
				// `releaseMenu` sets the state to `LOAD_MENU`, so `LOAD_GAME` must be assigned
				// after it. The reset matches `resetGame(false)`.
				if (menuLayoutItem == 0)
				{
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

					if (SimpleCanvas.g_hints_update)
					{
						SimpleCanvas.g_hints_update = false;
						for (int i = 0; i < 20; i++)
							SimpleCanvas.g_hints[i] = false;
					}

					SimpleCanvas.currentState = 1;
					m_bCurrentState = MENU_STATE_LOAD_GAME;
				}
				if (menuLayoutItem == 1)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
					menuLayoutItem = 0;
				}
			break;
			// Pause items: 0 resume, 1 restart, 2 help, 3 options, 4 quit to menu. Resume, restart
			// and quit leave through `LOAD_MENU` with `redraw` off, so the menu is rebuilt on the
			// next return.
			case MENU_STATE_MAIN_MENU_PAUSE:
				if(menuLayoutItem == 1)
				{
					if(SimpleCanvas.previousState == 1)
					{
						// Restart asks for confirmation when half of `startTime` is greater than
						// `currentTime`; with a `startTime` of 120, any `currentTime` below 60
						// asks. Otherwise the field restarts at once with amulet energy cleared.
						if (SimpleCanvas.instance.field.startTime >> 1 > SimpleCanvas.instance.field.currentTime)
						{
							restartRequest = true;
							noLives = SimpleCanvas.instance.field.gameLives < 2;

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
				}
				else if (menuLayoutItem == 3)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
					// Snapshot of language, sound type and hint setting, taken whenever the
					// options screen is entered.
					tempLangpack = SimpleCanvas.currentLangpack;
					tempSoundType = SimpleCanvas.g_soundtype;
					tempShowHint = SimpleCanvas.g_skiphints;
					menuLayoutItem = 0;
				}
				else if (menuLayoutItem == 2)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
					menuLayoutItem = 0;
					// Resets the return item's text index before the help screen opens.
					menuLayouts[m_bCurrentState][0][1] = 0;
					scrollHelpY = 0;
				}
				else if (menuLayoutItem == 0)
				{
					SimpleCanvas.currentState = SimpleCanvas.previousState;
					m_bCurrentState = MENU_STATE_LOAD_MENU;
					redraw = false;
					SimpleCanvas.paused = false;
					SimpleCanvas.playMusic(131072);
					menuLayoutItem = 0;
				}
				else if (menuLayoutItem == 4)
				{
					m_bCurrentState = MENU_STATE_LOAD_MENU;
					SimpleCanvas.instance.field.releaseGameField();
					SimpleCanvas.paused = false;
					menuLayoutItem = 0;
				}
			break;
			// Any action returns to the game state that opened the statistics screen.
			case MENU_STATE_MAIN_MENU_STATS:
				SimpleCanvas.currentState = SimpleCanvas.previousState;
				m_bCurrentState = MENU_STATE_LOAD_MENU;
				menuLayoutItem = 0;
				redraw = false;
			break;
			case MENU_STATE_MAIN_MENU_ABOUT:
				if (menuLayoutItem == 0)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
					menuLayoutItem = 0;
				}
			break;
			case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
				scrollHelpY = 0;
				if (menuLayoutItem == 0)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
					tempLangpack = SimpleCanvas.currentLangpack;
					tempSoundType = SimpleCanvas.g_soundtype;
					tempShowHint = SimpleCanvas.g_skiphints;
					menuLayoutItem = 0;
				}
				if (menuLayoutItem == 1)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
					menuLayoutItem = 0;
					menuLayouts[m_bCurrentState][0][1] = 0;
					scrollHelpY = 0;
				}
				if (menuLayoutItem == 2)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU_ABOUT;
					menuLayoutItem = 0;
					scrollHelpY = 0;
				}
				if (menuLayoutItem == 3)
				{
					m_bCurrentState = MENU_STATE_MAIN_MENU;
					menuLayoutItem = 0;
				}
			break;
			case MENU_STATE_DEMO:
				// Item 0 also queues the request, and both items rebuild the menu.
				SimpleCanvas.showHint = false;
				if (menuLayoutItem == 0)
				{
					performRequest = true;
					m_bCurrentState = MENU_STATE_LOAD_MENU;
					menuLayoutItem = 0;
				}
				else if (menuLayoutItem == 1)
				{
					m_bCurrentState = MENU_STATE_LOAD_MENU;
					menuLayoutItem = 0;
				}
			break;
			case MENU_STATE_DEMO_BUY_LATER:
				SimpleCanvas.showHint = false;
				if (menuLayoutItem == 0)
				{
					m_bCurrentState = MENU_STATE_LOAD_MENU;
					menuLayoutItem = 0;
				}
			break;
		}
	}

	/**
	 * Set by an action and consumed by the next `update`, which calls `performMG` and clears it.
	 */
	boolean performRequest = false;

	/**
	 * Sizes on a 360x640 design, scaled once on the first statistics frame. The initial gap is
	 * (480 - 340*9/10) >> 1 = 87 until that frame recomputes it.
	 */
	short STATISTIC_HEIGHT = 300;
	short STATISTIC_WIDTH = 340;
	short STATISTIC_OFFSET = 180;
	short STATISTIC_GAP = (short)(480 - STATISTIC_WIDTH * 9 / 10 >> 1);
	short STATISTIC_LINE_GAP = 200;

	byte tempLangpack;
	byte tempSoundType;
	boolean tempShowHint;

	/**
	 * Fires a pending touch once its frame countdown runs out. Because of the post-decrement, a
	 * counter of 3 returns on three calls and proceeds on the fourth. The touched item becomes the
	 * focus so `processAction` reads it. On a trigger, the left quarter steps the value back and
	 * the right quarter steps it forward; a 440-wide item uses x < 110 and x > 330. The middle
	 * acts only for kind 1.
	 */
	void processSelectedItem()
	{
		if (selectedLayoutItem < 0)
			return;
		if (selectedLayoutItemCounter-- > 0)
			return;

		menuLayoutItem = selectedLayoutItem;
		byte itemID = menuLayoutItem;
		int posX = selectedLayoutItemX;
		selectedLayoutItem = -1;

		if (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0)
		{
			processAction();
		}
		else if (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1)
		{
			int x = posX - menuLayouts[m_bCurrentState][itemID][3];
			if (x < (menuLayouts[m_bCurrentState][itemID][5] >> 2))
			{
				processTrigger(true);
			}
			else if (x > (menuLayouts[m_bCurrentState][itemID][5] >> 2) * 3)
			{
				processTrigger(false);
			}
			else
			{
				processAction();
			}
		}
		else
		{
			int x = posX - menuLayouts[m_bCurrentState][itemID][3];
			if (x < (menuLayouts[m_bCurrentState][itemID][5] >> 2))
			{
				processTrigger(true);
			}
			else if (x > (menuLayouts[m_bCurrentState][itemID][5] >> 2) * 3)
			{
				processTrigger(false);
			}
		}
	}

	/**
	 * Steps the focused trigger's text index by one with wrap-around; with a count of 3, back from
	 * 0 gives 2 and forward from 2 gives 0. An entry showing id 169 is skipped by one further step
	 * while `mg_menu` is off. Afterwards, the options row is read back into the sound and hint
	 * globals, whichever state's trigger changed.
	 */
	void processTrigger(boolean leftTrigger)
	{
		if (leftTrigger)
		{
			menuLayouts[m_bCurrentState][menuLayoutItem][1] = (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1 >= 0
					? (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1)
					: (short) (menuLayouts[m_bCurrentState][menuLayoutItem][2] - 1));
			if(!SimpleCanvas.mg_menu
					&& menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]] == 169)
				 menuLayouts[m_bCurrentState][menuLayoutItem][1] = (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1 >= 0
						 ? (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1)
						 : (short) (menuLayouts[m_bCurrentState][menuLayoutItem][2] - 1));
		}
		else
		{
			menuLayouts[m_bCurrentState][menuLayoutItem][1] = (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1 < menuLayouts[m_bCurrentState][menuLayoutItem][2]
					? (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) : 0);
			if(!SimpleCanvas.mg_menu
					&& menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]] == 169)
				 menuLayouts[m_bCurrentState][menuLayoutItem][1] = (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1 < menuLayouts[m_bCurrentState][menuLayoutItem][2]
						 ? (short) (menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) : 0);
		}

		// A new sound type stops all audio first. When not paused, `startMusic` ends up false, so
		// `update` restarts menu music with the new type.
		if (SimpleCanvas.g_soundtype != menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1])
		{
			SimpleCanvas.stopAll();
			SimpleCanvas.g_soundtype = (byte)menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1];
			startMusic = SimpleCanvas.paused;
			SimpleCanvas.g_enablesound = true;
		}

		SimpleCanvas.g_skiphints = menuLayouts[MENU_STATE_MAIN_MENU_OPTION][1][1] != 1;
	}

	/**
	 * Leaves the menu: stops drawing, drops the background and logo, and sets `LOAD_MENU` so the
	 * next menu tick reloads everything. It then collects garbage and sleeps 500 ms on the calling
	 * thread.
	 */
	void releaseMenu()
	{
		redraw = false;
		startMusic = false;

		m_BackgroundImage = null;
		m_LogoImage = null;

		m_bCurrentState = MENU_STATE_LOAD_MENU;
		try
		{
			c2ma.android.J2MEProxy.gc();
			Thread.sleep(500);
		}
		catch (Exception e) {}
	}

	/**
	 * Clears the saved run back to a new game with 3 lives. Hint flags are cleared only when
	 * `g_hints_update` is set, and that flag is cleared at the same time.
	 */
	void resetGame(boolean save)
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

		if (SimpleCanvas.g_hints_update)
		{
			SimpleCanvas.g_hints_update = false;
			for (int i = 0; i < 20; i++)
				SimpleCanvas.g_hints[i] = false;
		}

		if (save)
		{
			SimpleCanvas.SaveData();
		}
	}

	/**
	 * Hit-tests the touch against the current row's scaled boxes, with edges counted as inside;
	 * the first match wins. It only records the touch, and `draw` processes it three frames later.
	 */
	void touchEvent(int x, int y)
	{
		int mnuLength = menuLayouts[m_bCurrentState].length;

		for (int i = 0; i < mnuLength; i++)
			if (x >= menuLayouts[m_bCurrentState][i][3] && y >= menuLayouts[m_bCurrentState][i][4] &&
				x <= menuLayouts[m_bCurrentState][i][3] + menuLayouts[m_bCurrentState][i][5] &&
				y <= menuLayouts[m_bCurrentState][i][4] + menuLayouts[m_bCurrentState][i][6])
			{
				selectedLayoutItem = (byte)i;
				selectedLayoutItemX = x;
				selectedLayoutItemCounter = 3;//frames to wait before the touched item is processed
				break;
			}
	}

	/**
	 * Called each tick; adds its argument to the softkey timer, resets the music choice to -1,
	 * then lets the current state pick music or move on. A queued `performRequest` is sent after
	 * the state work.
	 */
	void update(long currTimeStamp)
	{
		softkeyTime += currTimeStamp;

		SimpleCanvas.setMusic(-1, true);
		switch (m_bCurrentState)
		{
			case MENU_STATE_SPLASH:
				{
					// First pass only starts the splash; drawing stays off until the second pass
					// has built the menu.
					if (!showIntro)
					{
						redraw = false;
						SimpleCanvas.initSplash((byte) 0, (byte) -1, (byte)0);
						showIntro = true;
					}
					else
					{
						SimpleCanvas.initLoading((byte)15);												//loading

						m_bCurrentState = MENU_STATE_MAIN_MENU;
						String langpack = "en-GB";
						try
						{
							langpack = SimpleCanvas.midlet_instance.getAppProperty("microedition.locale");
						}
						catch(Exception ex) {}
						System.out.println("!!!!!!!!LANG" + langpack);
						// Keeps the first two letters of the locale in lower case, so "de-DE"
						// gives "de". The last language pack name starting with that code wins,
						// and pack 0 is used when none match.
						langpack = langpack.substring(0, 2).toLowerCase();

						SimpleCanvas.currentLangpack = 0;
						for (byte i = 0; i < SimpleCanvas.lanpacks.length; i++)
						{
							if (SimpleCanvas.lanpacks[i].indexOf(langpack) == 0)
								SimpleCanvas.currentLangpack = i;
						}

						try
						{
							System.out.println("SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack]" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack] + "," +
								"num=" + SimpleCanvas.currentLangpack);
							SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
						}
						catch (Exception e) {ErrorReporter.report(e);}

						createMenu();

						SimpleCanvas.loadingUpdate();
						redraw = true;
					}
				}
			break;
			case MENU_STATE_MAIN_MENU:
			case MENU_STATE_MAIN_MENU_OPTION:
			case MENU_STATE_MAIN_MENU_HELP:
			case MENU_STATE_MAIN_MENU_START_CONTINUE:
			case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
			case MENU_STATE_MAIN_MENU_ABOUT:
			case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
			case MENU_STATE_DEMO:
			case MENU_STATE_DEMO_BUY_LATER:
				SimpleCanvas.setMusic(10, true);

				// Starts menu music once per entry, and never while a game is paused behind the
				// menu.
				if (!startMusic && !SimpleCanvas.paused)
				{
					SimpleCanvas.playSound(131072);
					startMusic = true;
				}
			break;
			case MENU_STATE_MAIN_MENU_PAUSE:
				SimpleCanvas.stopAll();
			break;
			case MENU_STATE_MAIN_MENU_STATS:
				SimpleCanvas.setMusic(11, true);
			break;
			// Rebuilds the menu after a return from the game or a release, then shows the main
			// menu.
			case MENU_STATE_LOAD_MENU:
				SimpleCanvas.initLoading((byte)15);

				createMenu();

				SimpleCanvas.loadingUpdate();
				m_bCurrentState = MENU_STATE_MAIN_MENU;
				redraw = true;
			break;
		}
		if(performRequest)
		{
			SimpleCanvas.midlet_instance.performMG();
			performRequest = false;
		}
	}
}
