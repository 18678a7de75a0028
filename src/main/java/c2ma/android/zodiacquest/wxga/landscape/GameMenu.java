/*
 * Runs the game's front-end menus as a state machine keyed by the byte m_bCurrentState, which
 * indexes two parallel tables: menuLayouts holds each element's kind, current value, value count
 * and rectangle, and menuTextId holds the string ids for each element value. Each tick, update
 * advances the splash and loading states and drives music. When redraw is set, draw paints the
 * background, buttons and triggers for the current state. Key and touch input move menuLayoutItem
 * and end in processAction, which switches state and writes the shared static settings on
 * SimpleCanvas. draw stays idle until update has run createMenu, which loads the texts, images and
 * fonts the drawing reads.
 */
package c2ma.android.zodiacquest.wxga.landscape;

import errorreport.ErrorReporter;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu {

   //menu state constants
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
    * The two demo states are static and are the last two rows (15 and 16) of both tables.
    */
   static final byte MENU_STATE_DEMO = 15;
   static final byte MENU_STATE_DEMO_BUY_LATER = 16;

   public GameMenu() {

   }
   
   /**
    * Shared flag set by the pause menu's restart when field.startTime / 2 is greater than
    * field.currentTime; while it is set, the exit screen shows string 124 and its first button
    * restarts the level instead of leaving.
    */
   static boolean restartRequest = false;
   /**
    * Recorded together with restartRequest as field.gameLives < 2; a confirmed restart then resets
    * all progress instead of taking one life.
    */
   static boolean noLives = false;
   Image m_StatisticsImage = null;
   static Image m_LogoImage = null;
   /**
    * Index 0 is repeated to fill the panel below posY; index 1 is drawn once per column at posY as
    * its top edge. createMenu loads both, each only while its slot is null.
    */
   static Image m_TilesImage[] = new Image[2];
   /**
    * Guards the one-time rescaling of the statistics constants in draw; without it, each frame
    * would scale the already scaled values again.
    */
   boolean resize_stats = false;
   boolean resize_options = false;
   /**
    * Guards the one-time rescaling of the layout y values in createMenu, which runs again every
    * time the menus are rebuilt.
    */
   boolean resize = false;
   /**
    * Becomes true once the menu music has been started; update starts it while this is false and
    * the game is not paused, and createMenu, releaseMenu and a sound-type change clear it.
    */
   boolean startMusic = false;
   /**
    * Width of one of the twelve equal columns of table.png and its full height, set when
    * createMenu loads that image.
    */
   byte m_StatisticsImageW;
   byte m_StatisticsImageH;
   /**
    * Index of the focused element in the current state's layout row; every state change resets it,
    * and NextElement and PrevElement wrap it.
    */
   byte menuLayoutItem = 0;
   /**
    * Element hit by the last touch, waiting for processSelectedItem to fire it; -1 means nothing
    * is pending, and while set, draw shows that element highlighted.
    */
   byte selectedLayoutItem = -1;
   /**
    * X of that touch, which processSelectedItem uses to pick a left, middle or right zone of a
    * trigger.
    */
   int selectedLayoutItemX;
   /**
    * Frames left before the pending touch fires; touchEvent sets it to 3.
    */
   byte selectedLayoutItemCounter;
   /**
    * Soft key handling: keyboardEvent focuses the target element and sets these flags, update adds
    * elapsed time to softkeyTime, and draw replays a fire action once it passes 500; that replayed
    * call clears both flags on entry.
    */
   boolean softkeyPressed = false;
   boolean showSoftkeyAction = false;
   int softkeyTime = 0;
   /**
    * Copies of language, sound type and hint setting taken whenever the options screen is entered.
    */
   byte tempLangpack;
   byte tempSoundType;
   boolean tempShowHint;

   /**
    * Draws a horizontal three-part button from an atlas split into three columns of elementW: left
    * cap, stretchable middle and right cap. The atlas has two rows of elementH, and the lower,
    * highlighted row is used only when both selected and bold are true. The label is centred with
    * at most 90% of w as its width, for example 1056 for w 1174; font 1 is used when highlighted
    * or forceBold is set, otherwise font 0.
    */
   static void drawButton(Graphics g, int x, int y, int w, int h, boolean selected, Image img, int elementW, int elementH, boolean bold, String string, boolean forceBold) {
      // Integer division floors, so the +1 adds a tile that reaches the right cap. For w = 1174
      // and elementW = 40: (1174 - 80) / 40 + 1 = 28 tiles, 1120 pixels starting at x + 40.
      int segments = ((w - (elementW << 1)) / elementW) + 1;

      // Clips the middle tiles to the span between the caps, so the last tile's overhang (1120
      // against 1094 pixels in the example) never paints over the right cap.
      g.setClip(x + elementW, 0, w - (elementW << 1), SimpleCanvas.AppHeight);
      // Row 0 is the normal look; row elementH is the highlighted look.
      int ypos = (selected && bold) ? elementH : 0;

      for(int i = 0; i < segments; i++) {
         g.drawRegion(img, // texture atlas
            elementW, ypos, // middle crop
            elementW, elementH,
            0, // no transform
            x + ((i + 1) * elementW), y + (h >> 1), // coords
            Graphics.VCENTER | Graphics.LEFT);
      }

      // Restores the full-screen clip before the caps are drawn; the caps lie outside the middle
      // clip, and later drawing relies on a full clip.
      g.setClip(0, 0, 1280, SimpleCanvas.AppHeight);
      g.drawRegion(img, // texture atlas
         0, ypos, // left crop
         elementW, elementH,
         0, // no transform
         x, y + (h >> 1), // coords
         Graphics.VCENTER | Graphics.LEFT);

      g.drawRegion(img, // texture atlas
         elementW << 1, ypos, // right crop
         elementW, elementH,
         0, // no transform
         x + w - elementW, y + (h >> 1), // coords
         Graphics.VCENTER | Graphics.LEFT);

      // The label is anchored at its bottom, half a font height below the button's vertical
      // centre, so the text sits centred on the button.
      FontManager.instance.drawString(g, (selected && bold) || forceBold ? 1 : 0, string, x + w / 2, h / 2 + y + (FontManager.instance.getFontHeight((selected && bold) ? 1 : 0) >> 1), w * 9 / 10, Graphics.HCENTER | Graphics.BOTTOM);
   }

   /**
    * Fills the screen with panel tiles in columns across 1280 pixels, from posY down to AppHeight.
    * The edge tile is drawn after each column's fill, so it covers the first fill tile.
    */
   static void drawMenu(Graphics g, int posY) {
      for(int x = 0; x < 1280; x += m_TilesImage[0].getWidth()) {
         for(int y = posY; y < SimpleCanvas.AppHeight; y += m_TilesImage[0].getHeight()) {
            g.drawImage(m_TilesImage[0], x, y, 0);
         }
         g.drawImage(m_TilesImage[1], x, posY, 0);
      }
   }

   //draws a text from the loaded string pack; the gap parameter is not applied
   static void drawText(Graphics g, int x, int y, int derivativeTextIndex, int textSize, int alignmentX, boolean wrap, int width, int gap) {

      // If fetching or wrapping throws, the exception is swallowed and tmp stays empty, so nothing
      // is drawn.
      Vector tmp = new Vector();

      // In the demo build, id 169 is swapped for 201, matching the demo choice made in the
      // main-menu row of menuTextId.
      if(derivativeTextIndex == 169 
	  && SimpleMidlet.gDemoVersion){
    	  derivativeTextIndex = 201;
      }//end if
      
      // Id 187 gets the MIDlet-Version property and a line break put in front of it. If the string
      // lookup throws, the error is reported and temp stays null.
      if(derivativeTextIndex == 187) {
         String temp = null;
         try {
            temp = ResourceManager.getStringData(187, SimpleCanvas.m_Texts) + "\n";
            String version = SimpleCanvas.midlet_instance.getProperty("MIDlet-Version", "");
            temp = version + "\n" + temp;
         } catch(Exception e) {
            ErrorReporter.report(e);
         }
         try {
            // Only this text caps its wrap width, at 1152 pixels.
            if(width > 1152){
               width = 1152;
            }
            if(wrap) {
               tmp = FontManager.instance.wrapText(textSize, temp, width);
            } else {
               tmp.addElement(temp);
            }
         } catch(Exception e) {}

         // Lines keep the same x and step down by one font height each; with a height of 30, three
         // lines land at y, y + 30 and y + 60.
         int tx = 0;
         int ty = 0;
         for(int i = 0; i < tmp.size(); i++) {
            FontManager.instance.drawString(g, textSize, (String)tmp.elementAt(i), x + tx, y + ty, alignmentX);
            ty += FontManager.instance.getFontHeight(textSize);
         }
      } else {
         try {
            if(wrap) {
               tmp = FontManager.instance.wrapText(textSize, ResourceManager.getStringData(derivativeTextIndex, SimpleCanvas.m_Texts), width);
            } else {
               tmp.addElement(ResourceManager.getStringData(derivativeTextIndex, SimpleCanvas.m_Texts));
            }
         } catch(Exception e) {}

         int tx = 0;
         int ty = 0;
         for(int i = 0; i < tmp.size(); i++) {
            FontManager.instance.drawString(g, textSize, (String)tmp.elementAt(i), x + tx, y + ty, alignmentX);
            ty += FontManager.instance.getFontHeight(textSize);
         }
      }
   }

   //draws the given text; the gap parameter is not applied
   static void drawText(Graphics g, int x, int y, String str, int textSize, int alignmentX, boolean wrap, int width, int gap) {
		// Same line layout as the id-based overload, for a literal string such as a score. A
		// wrapping failure leaves the vector empty, so nothing is drawn.
		Vector tmp = new Vector();

		try {
			if (wrap) {
				tmp = FontManager.instance.wrapText(textSize, str, width);
			} else {
				tmp.addElement(str);
			}
		} catch (Exception e) {
		}
		int tx = 0;
		int ty = 0;
		for (int i = 0; i < tmp.size(); i++) {
			FontManager.instance.drawString(g, textSize,
					(String) tmp.elementAt(i), x + tx, y + ty, alignmentX);
			ty += FontManager.instance.getFontHeight(textSize);
		}
	}
     
   //function for filling background with some image
   static void fillBackground(Graphics g, byte useImageIndex) {
	   //variable to define an id of an image to fill a background 
      int imgID = 1;
      // Index 0 draws m_Back[0] as a top strip, then repeats m_Back[1] and adds the closing tile
      // m_Back[2] once the remaining height fits in one tile. Any other index tiles m_Back[3] from
      // the top with no strip or closing tile.
      if(useImageIndex == 1)
         imgID = 3;
      int f=0;
      // Columns always step by m_Back[0]'s width, whichever image fills them.
      for (int x = 0; x < 1280; x += SimpleCanvas.m_Back[0].getWidth()) {
    	 f=0;
         if(useImageIndex == 0) {
            g.drawImage(SimpleCanvas.m_Back[0], x, 0, 0);
            f += SimpleCanvas.m_Back[0].getHeight();
         }
         while(f < SimpleCanvas.AppHeight) {
            g.drawImage(SimpleCanvas.m_Back[imgID], x, f, 0);
            f += SimpleCanvas.m_Back[imgID].getHeight();
            // Example with AppHeight 752, strip 200 and tile 100: tiles are drawn at 200, 300,
            // 400, 500 and 600; then only 52 pixels remain, so m_Back[2] goes at 700 and f becomes
            // 800, which ends the column. The step after the closing tile uses the fill tile's
            // height.
            if(useImageIndex == 0 && SimpleCanvas.AppHeight - f <= SimpleCanvas.m_Back[imgID].getHeight()) {
               g.drawImage(SimpleCanvas.m_Back[2], x, f, 0);
               f += SimpleCanvas.m_Back[imgID].getHeight();
            }
         }
      }
   }
   
   /**
    * Only index 0 draws anything, a single m_Back[1] at the origin.
    */
   static void fillBackground2(Graphics g, byte useImageIndex) {
      if(useImageIndex == 0) {
         g.drawImage(SimpleCanvas.m_Back[1], 0, 0, Graphics.TOP | Graphics.LEFT);
      }
   }
   
   /**
    * Moves focus forward in the current state's row and wraps to 0 after the last element, so with
    * three elements 2 goes to 0.
    */
   void NextElement() {
      int length = menuLayouts[m_bCurrentState].length;
      menuLayoutItem = ((menuLayoutItem + 1) < length) ? (byte)(menuLayoutItem + 1) : 0;
   }

   /**
    * Moves focus back and wraps from 0 to the last element, so with five elements 0 goes to 4.
    */
   void PrevElement() {
      int length = menuLayouts[m_bCurrentState].length;
      menuLayoutItem = ((menuLayoutItem - 1) >= 0) ? (byte)(menuLayoutItem - 1) : (byte)(length - 1);
   }

   /**
    * Handles the back key. Screens that have a return button focus that button and run
    * processAction, so back takes exactly the same path as pressing it. The main menu closes the
    * app, and states with no case here ignore the key.
    */
   void back() {
      switch(m_bCurrentState) {
         case MENU_STATE_SPLASH:
            break;
         case MENU_STATE_SOUND_REQUEST:
            break;
         case MENU_STATE_LANGUAGE_SELECT:
            break;
         case MENU_STATE_LOAD_MENU:
            break;
         case MENU_STATE_LOAD_GAME:
            break;
         case MENU_STATE_EXIT_GAME:
            break;
         case MENU_STATE_MAIN_MENU:
            SimpleCanvas.instance.destroyApp(true);
            break;
         case MENU_STATE_MAIN_MENU_OPTION:
            // Element 2 is the options screen's return button, so back also applies and saves the
            // slider settings.
            menuLayoutItem = 2;
            processAction();
            break;
         case MENU_STATE_MAIN_MENU_HELP:
            menuLayoutItem = 0;
            processAction();
            break;
         case MENU_STATE_MAIN_MENU_EXIT:
            break;
         case MENU_STATE_MAIN_MENU_START_CONTINUE:
            // Sets the state directly, so no click sound plays, unlike the processAction paths.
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
         case MENU_STATE_MAIN_MENU_STATS:
            break;
         case MENU_STATE_MAIN_MENU_ABOUT:
            menuLayoutItem = 0;
            processAction();
            break;
         case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
            // Element 3 of the settings screen returns to the main menu.
            menuLayoutItem = 3;
            processAction();
            break;
         case MENU_STATE_DEMO:
            // Element 1 of the demo screen goes back to the menus without setting performRequest.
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
    * draw does nothing while this is false. Transitions that leave the menu clear it, and update
    * sets it only after createMenu has loaded everything draw needs.
    */
   boolean redraw = false;
   /**
    * draw overwrites this with AppHeight every frame before passing it to drawMenu.
    */
   short MAIN_MENU_OFFSET = 530;
   short OPTION_TEXT1_Y = 176;
   short OPTION_TEXT2_Y = 411;
   short OPTION_TEXT3_Y = 410;
   short HELP_TEXT_GAP = 10;
   /**
    * The STATS_* and STATISTIC_* values start on a 640-high reference and are scaled once in draw
    * by AppHeight / 640; widths are scaled by 1280 / 360.
    */
   final short STATS_HEADER_TEXT_Y = 5;
   short STATS_TEXT1_Y = 185;
   short STATS_TEXT2_Y = 275;
   short STATS_TEXT3_Y = 365;
   short STATS_TEXT4_Y = 455;
   final short HELP_HEADER_TEXT_Y = 10;
   short HELP_TEXT_Y = 100;
   final short LANGUAGE_TEXT_Y = 200;
   final short SOUND_TEXT_Y = 200;
   final short CONTINUE_TEXT_Y = 50;
   short STATISTIC_HEIGHT = 380;
   short STATISTIC_WIDTH = 340;
   short STATISTIC_OFFSET = 180;
   /**
    * Left margin that centres 90% of STATISTIC_WIDTH in 1280 pixels: (1280 - 306) >> 1 = 487
    * before rescaling.
    */
   short STATISTIC_GAP = (short)((1280 - ((STATISTIC_WIDTH * 9) / 10)) >> 1);
   short STATISTIC_LINE_GAP = 200;

   /**
    * Starting in the splash state makes the first update show the intro.
    */
   byte m_bCurrentState = MENU_STATE_SPLASH;
   /**
    * The first splash tick starts the splash and sets this; the next tick leaves the splash and
    * builds the menu.
    */
   boolean showIntro = false;

   /**
    * Refers to SimpleCanvas.m_Back[0] rather than a separate load; releaseMenu clears it.
    */
   Image m_BackgroundImage = null;

   /**
    * Needs exactly one row per state, in state order. The y values are written for a 752-high
    * screen and scaled in place once by createMenu. Column 1 is the only value that changes at run
    * time, through triggers, soft keys and processAction, and it stays in place while the menu
    * object lives. For example, the main menu's first button has six values, and its value picks
    * which string it shows.
    */
   int[][][] menuLayouts = {
      //this array stores a layout information of the forms' elements:
      //type (0 button, 1 trigger, 2 slide), current value, value count, x, y, width, height
      {// MENU_STATE_SPLASH
         { 0, 0, 0, 0, 0, 1280, 752 },
      },
      {// MENU_STATE_LANGUAGE_SELECT
         { 0, 0, 0, 133, 94, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 133, 188, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 133, 282, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 133, 376, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 133, 470, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 133, 564, 1013, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_SOUND_REQUEST
    	  { 0, 0, 0, 346, 376 - SimpleMidlet.BUTTON_HEIGHT - 11, 586, SimpleMidlet.BUTTON_HEIGHT },
          { 0, 0, 0, 346, 387, 586, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_MAIN_MENU
         { 0, 0, 6, 53, 752 - (3 * (SimpleMidlet.BUTTON_HEIGHT + 23)), 1174, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 6, 53, 752 - (2 * (SimpleMidlet.BUTTON_HEIGHT + 23)), 1174, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 6, 53, 752 - SimpleMidlet.BUTTON_HEIGHT - 23, 1174, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_MAIN_MENU_OPTION
         { 2, 0, (short)SimpleCanvas.g_soundtypes.length, 53, 188, 1174, SimpleMidlet.BUTTON_HEIGHT },
         { 2, 0, 2, 53, 423, 1174, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 640, 752 - SimpleMidlet.BUTTON_HEIGHT, 586, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_MAIN_MENU_HELP
         { 0, 0, 0, 640, 752 - SimpleMidlet.BUTTON_HEIGHT, 586, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_MAIN_MENU_EXIT
    	  { 0, 0, 0, 53, 752 - SimpleMidlet.BUTTON_HEIGHT - 16, 586, SimpleMidlet.BUTTON_HEIGHT },
          { 0, 0, 0, 640, 752 - SimpleMidlet.BUTTON_HEIGHT - 16, 586, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_MAIN_MENU_START_CONTINUE
         { 0, 0, 0, 133, 507, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 133, 618, 1013, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM
         { 0, 0, 0, 346, 507, 586, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 346, 618, 586, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_MAIN_MENU_PAUSE
         { 0, 0, 0, 133, 159, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 133, 272, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 133, 383, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 133, 491, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 133, 601, 1013, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_MAIN_MENU_STATS
    	  { 0, 0, 0, 53, 752 - SimpleMidlet.BUTTON_HEIGHT, 586, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_MAIN_MENU_ABOUT
    	  { 0, 0, 0, 640, 752 - SimpleMidlet.BUTTON_HEIGHT, 586, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_MAIN_MENU_NEW_SETTINGS
         { 0, 0, 0, 133, 159, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 133, 272, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 133, 383, 1013, SimpleMidlet.BUTTON_HEIGHT },
         { 0, 0, 0, 640, 752 - SimpleMidlet.BUTTON_HEIGHT, 586, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_LOAD_GAME
         { 0, 0, 0, 640, 752 - SimpleMidlet.BUTTON_HEIGHT - 16, 586, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_LOAD_MENU
         { 0, 0, 0, 640, 752 - SimpleMidlet.BUTTON_HEIGHT - 16, 586, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_DEMO
    	  { 0, 0, 0, 346, 611, 586, SimpleMidlet.BUTTON_HEIGHT },
          { 0, 0, 0, 346, SimpleMidlet.BUTTON_HEIGHT * 15 / 10 + 611, 586, SimpleMidlet.BUTTON_HEIGHT },
      },
      {// MENU_STATE_DEMO_BUY_LATER
         { 0, 0, 0, 346, 752 - SimpleMidlet.BUTTON_HEIGHT - 16, 586, SimpleMidlet.BUTTON_HEIGHT },
      },
   };

   /**
    * Each element has a list of string ids, and the element's current value from menuLayouts
    * column 1 picks the entry to show, so a button at value 0 shows its first id. The main menu's
    * third id is fixed when the object is built, from the demo flag.
    */
   int[][][] menuTextId = {
	  //this array stores an id of already loaded string to appear at this or that 
	  //element of the current form at the current application's state 
      {// MENU_STATE_SPLASH
         {},
      },
      {// MENU_STATE_LANGUAGE_SELECT
         { 0, },
         { 1, },
         { 2, },
         { 3, },
         { 4, },
         { 5, },
         { 161, },
      },
      {// MENU_STATE_SOUND_REQUEST
         { 141, },
         { 142, },
      },
      {// MENU_STATE_MAIN_MENU
         { 162, 165, 151, 186, 169, 166 },
         { 165 },
         { SimpleMidlet.gDemoVersion ? 201 : 169 },
      },
      {// MENU_STATE_MAIN_MENU_OPTION
         { 148, 145, 146 },
         { 148, 147 },
         { 160 },
      },
      {// MENU_STATE_MAIN_MENU_HELP
         { 160, },
      },
      {// MENU_STATE_MAIN_MENU_EXIT
         { 141, },
         { 142, },
      },
      {// MENU_STATE_MAIN_MENU_START_CONTINUE
         { 168 },
         { 167 },
         { 168, 167 },
         { 161 },
         { 160 },
      },
      {// MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM
         { 161 },
         { 160 },
      },
      {// MENU_STATE_MAIN_MENU_PAUSE
         { 163 },
         { 164 },
         { 151 },
         { 165 },
         { 171 },
      },
      {// MENU_STATE_MAIN_MENU_STATS
         { 161, },
      },
      {// MENU_STATE_MAIN_MENU_ABOUT
         { 160 },
      },
      {// MENU_STATE_MAIN_MENU_NEW_SETTINGS
         { 165 },
         { 151 },
         { 186 },
         { 160 },
      },
      {// MENU_STATE_LOAD_GAME
         { 160 },
      },
      {// MENU_STATE_LOAD_MENU
         { 160, },
      },
      {// MENU_STATE_DEMO
    	  { 141, },
          { 142, },
      },
      {// MENU_STATE_DEMO_BUY_LATER
         { 161, },
      },
   };

   /**
    * Loads the menu's resources step by step and calls loadingUpdate between steps to advance the
    * loading bar. Each shared resource is loaded only while still null, but the logo is loaded on
    * every call because releaseMenu drops it. An exception in the first block is reported and
    * skips the remaining loads of that block. Fonts and sounds are handled only on the first call
    * of the run.
    */
   void createMenu() {
   	
      SimpleCanvas.loadingUpdate();
      if(!resize) {
    	 //scale the elements' y coordinates for the current screen height
         for(int i = 0; i < menuLayouts.length; i++) {
            for(int j = 0; j < menuLayouts[i].length; j++) {
               menuLayouts[i][j][4] = (menuLayouts[i][j][4] * SimpleCanvas.AppHeight) / 752;
            }
         }
         resize = true;
      }
      try {
         // Begin Load
    	 //update mini-game state
         SimpleCanvas.midlet_instance.updateMGState();
         SimpleCanvas.loadingUpdate();
  		 //load texts
         if(SimpleCanvas.m_Texts == null) {
            SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
         }
         SimpleCanvas.loadingUpdate();
         // button arrow images
         if(SimpleCanvas.m_ButtonArrowImage == null) {
            SimpleCanvas.m_ButtonArrowImage = Image.createImage("/arrows.png");
            // arrows.png is a 2 by 2 grid, with left and right arrows across and the normal and
            // selected rows down, which is how drawTrigger crops it.
            SimpleCanvas.m_ButtonArrowWidth = (short)(SimpleCanvas.m_ButtonArrowImage.getWidth() >> 1);
            SimpleCanvas.m_ButtonArrowHeight = (short)(SimpleCanvas.m_ButtonArrowImage.getHeight() >> 1);
         }
         SimpleCanvas.loadingUpdate();
         // header images
         if(SimpleCanvas.m_HeaderImage == null) {
            SimpleCanvas.m_HeaderImage = Image.createImage("/header.png");
            // header.png has three equal columns, the cap, middle and cap pieces that drawButton
            // expects.
            SimpleCanvas.m_HeaderElementWidth = (short)(SimpleCanvas.m_HeaderImage.getWidth() / 3);
            SimpleCanvas.m_HeaderElementHeight = (short)SimpleCanvas.m_HeaderImage.getHeight();
         }
         SimpleCanvas.loadingUpdate();
         // stats  
         if(m_StatisticsImage == null) {
            m_StatisticsImage = Image.createImage("/table.png");
            // table.png is cut into twelve equal columns.
            m_StatisticsImageW = (byte)(m_StatisticsImage.getWidth() / 12);
            m_StatisticsImageH = (byte)m_StatisticsImage.getHeight();
         }
         SimpleCanvas.loadingUpdate();
         //menu tiles
         if(m_TilesImage[0] == null) {
            m_TilesImage[0] = Image.createImage("/menu_tile_1.png");
         }
         SimpleCanvas.loadingUpdate();
         if(m_TilesImage[1] == null) {
            m_TilesImage[1] = Image.createImage("/menu_tile_2.png");
         }
         SimpleCanvas.loadingUpdate();
         //background image
         m_BackgroundImage = SimpleCanvas.m_Back[0];
         SimpleCanvas.loadingUpdate();
         //logo
         m_LogoImage = Image.createImage("/main_menu_logo.png");
         SimpleCanvas.loadingUpdate();
         // End Load
      } catch(Exception e) {
         ErrorReporter.report(e);
      }
      // update setting values
      menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1] = SimpleCanvas.g_soundtype;
      SimpleCanvas.loadingUpdate();
      try {
    	 // loadmedia is static, so font creation and the media pass happen once per run; later
    	 // rebuilds take the else branch, which still advances the bar four times.
    	 if(!SimpleMidlet.loadmedia) {
            // Begin Load
    		//load fonts
            ResourceManager.setResourcePackagePrefix("font");
            // Creates fonts 1 up to FONT_NUMBER - 1. Descriptor entries come in pairs, image at i
            // * 2 and binary data at i * 2 + 1, and every font takes overlay and height from index
            // 1.
            for(int i = 1; i < SimpleCanvas.FONT_NUMBER; i++) {
               FontManager.getInstance(SimpleCanvas.FONT_NUMBER).createFont(i,
                     ResourceManager.getImageData(SimpleCanvas.FONT_DESCRIPTIOR[i * 2]),
                     ResourceManager.getBinaryData(SimpleCanvas.FONT_DESCRIPTIOR[i * 2 + 1]),
                     SimpleCanvas.FONT_OVERLAY[1],
                     SimpleCanvas.FONT_HEIGHT[1]);
            }
            SimpleCanvas.loadingUpdate();
            // End Load
            // Begin PreLoad
            ResourceManager.setResourcePackagePrefix("sound");
            // The bar advances once every progbarstep1 + 1 slots. With MEDIA_CACHE_SIZE 30,
            // progbarstep1 is 11, so pbstep counts up to 12 and updates fire at i = 12 and i = 25.
            byte progbarstep1 = (byte)((SimpleMidlet.MEDIA_CACHE_SIZE / 3) + 1);
            byte pbstep = 0;
            //advance the loading bar once per progbarstep1 media slots
            for(int i = 0; i < SimpleMidlet.MEDIA_CACHE_SIZE; i++) {
               if(pbstep > progbarstep1 || i == SimpleMidlet.MEDIA_CACHE_SIZE) {
                  SimpleCanvas.loadingUpdate();
                  pbstep = 0;
               } else {
                  pbstep++;
               }
            }
            SimpleMidlet.loadmedia = true;
            SimpleCanvas.loadingUpdate();
            // End PreLoad
         }else{
             SimpleCanvas.loadingUpdate();
             SimpleCanvas.loadingUpdate();
             SimpleCanvas.loadingUpdate();
             SimpleCanvas.loadingUpdate();
        }
      } catch(Exception e) {}
      // Clearing this lets update restart the menu music once the menu is shown.
      startMusic = false;
   }

   /**
    * Paints one frame of the current menu state: first the state's background and text, then every
    * element of its layout row, then the frame overlay. It then replays a pending soft key action
    * and fires any pending touch. The whole method is skipped while redraw is false.
    */
   void draw(Graphics g) {
      if(redraw) {
         MAIN_MENU_OFFSET = (short)SimpleCanvas.AppHeight;
         switch(m_bCurrentState) {
            case MENU_STATE_EXIT_GAME:
               break;
            case MENU_STATE_SPLASH:
               break;
            case MENU_STATE_LANGUAGE_SELECT:
               fillBackground(g, (byte)0);
               break;
            case MENU_STATE_SOUND_REQUEST:
               fillBackground(g, (byte)0);
               drawText(g, 640, LANGUAGE_TEXT_Y, 140, 1, (Graphics.HCENTER | Graphics.BOTTOM), true, 1024, (FontManager.instance.getFontHeight(1) >> 1));
               break;
            case MENU_STATE_LOAD_MENU:
               break;
            case MENU_STATE_LOAD_GAME:
               break;
            case MENU_STATE_MAIN_MENU:
               // Logo y is a quarter of (half the spare height plus the logo height). With a
               // 752-high screen and background and a 200-high logo, (0 + 200) >> 2 = 50.
               int MenuLogoYPos = (SimpleCanvas.AppHeight - m_BackgroundImage.getHeight()) >> 1;
               g.drawImage(m_BackgroundImage, 0, 0, 0);
               int MenuLogoXPos = 640 - (m_LogoImage.getWidth()/2);
               int yPos = MenuLogoYPos + m_LogoImage.getHeight();
               g.drawImage(m_LogoImage, MenuLogoXPos, yPos>>2, 0);
               drawMenu(g, MAIN_MENU_OFFSET);
               if(SimpleMidlet.gDemoVersion){
                	// The demo notice blinks, showing for the first 1000 ms of every 1500 ms.
                	if(System.currentTimeMillis()%1500l<1000l){
               			drawText(g,0,FontManager.instance.getFontHeight(1),203,1,(Graphics.BOTTOM|Graphics.LEFT),true,1000,FontManager.instance.getFontHeight(1));
                	}//end if
                }//end if
               break;
            case MENU_STATE_MAIN_MENU_HELP:
               fillBackground(g, (byte)1);
               drawHelpText(g, 154, 152);
               break;
            case MENU_STATE_MAIN_MENU_EXIT:
               fillBackground(g, (byte)1);
               // A pending restart confirmation shows string 124; otherwise the text depends on
               // whether the game is paused.
               if(restartRequest){
                   drawText(g, 640, LANGUAGE_TEXT_Y, 124, 1, (Graphics.HCENTER | Graphics.BOTTOM), true, 1024, (FontManager.instance.getFontHeight(1) >> 1));
               }else{
                   drawText(g, 640, LANGUAGE_TEXT_Y, SimpleCanvas.paused ? 182 : 40, 1, (Graphics.HCENTER | Graphics.BOTTOM), true, 1024, (FontManager.instance.getFontHeight(1) >> 1));
               }//end if
               break;
            case MENU_STATE_MAIN_MENU_OPTION:
               fillBackground(g, (byte)1);
               drawText(g, 256, OPTION_TEXT1_Y, 144, 1, (Graphics.LEFT | Graphics.BOTTOM), true, 1024, (FontManager.instance.getFontHeight(1) >> 1));
               drawText(g, 256, OPTION_TEXT2_Y, 101, 1, (Graphics.LEFT | Graphics.BOTTOM), true, 1024, (FontManager.instance.getFontHeight(1) >> 1));
               break;
            case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
               fillBackground(g, (byte)1);
               break;
            case MENU_STATE_MAIN_MENU_PAUSE:
               fillBackground(g, (byte)1);
               break;
            case MENU_STATE_MAIN_MENU_STATS:
               fillBackground(g, (byte)1);
               // One-time scaling. Width becomes 340 * 1280 / 360 = 1208, and the margin becomes
               // (1280 - 1087) >> 1 = 96; the y values scale by AppHeight / 640.
               if(!resize_stats) {
                  STATISTIC_WIDTH = (short)((STATISTIC_WIDTH * 1280) / 360);
                  STATISTIC_HEIGHT = (short)((STATISTIC_HEIGHT * SimpleCanvas.AppHeight) / 640);
                  STATISTIC_OFFSET = (short)((STATISTIC_OFFSET * SimpleCanvas.AppHeight) / 640);
                  STATISTIC_LINE_GAP = (short)((STATISTIC_LINE_GAP * SimpleCanvas.AppHeight) / 640);
                  STATISTIC_GAP = (short)((1280 - ((STATISTIC_WIDTH * 9) / 10)) >> 1);
                  STATS_TEXT1_Y = (short)((STATS_TEXT1_Y * SimpleCanvas.AppHeight) / 640);
                  STATS_TEXT2_Y = (short)((STATS_TEXT2_Y * SimpleCanvas.AppHeight) / 640);
                  STATS_TEXT3_Y = (short)((STATS_TEXT3_Y * SimpleCanvas.AppHeight) / 640);
                  STATS_TEXT4_Y = (short)((STATS_TEXT4_Y * SimpleCanvas.AppHeight) / 640);
                  resize_stats = true;
               }
               SimpleCanvas.instance.drawHintFrame(g, STATISTIC_WIDTH, STATISTIC_HEIGHT);
               try {
                  // Draw header
                  drawButton(g, 213, 5, 853, SimpleMidlet.BUTTON_HEIGHT, false, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight, false, ResourceManager.getStringData(38, SimpleCanvas.m_Texts), true);
               } catch(Exception e) {
               }
               {
                  // Half a font height, passed as the gap argument to drawText.
                  int textOffset = (FontManager.instance.getFontHeight(1) >> 1);
                  System.out.println("+++++++++lineheight = "+textOffset);
                  // Labels are left-aligned from the table's left margin plus half a table column,
                  // wrapped to the remaining width of 853.
                  drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT1_Y, 116, 1, (Graphics.BOTTOM | Graphics.LEFT), true, 853-(STATISTIC_GAP + (m_StatisticsImageW >> 1)), textOffset);
                  drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT2_Y, 117, 1, (Graphics.BOTTOM | Graphics.LEFT), true, 853-(STATISTIC_GAP + (m_StatisticsImageW >> 1)), textOffset);
                  drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT3_Y, 118, 1, (Graphics.BOTTOM | Graphics.LEFT), true, 853-(STATISTIC_GAP + (m_StatisticsImageW >> 1)), textOffset);
                  drawText(g, STATISTIC_GAP + (m_StatisticsImageW >> 1), STATS_TEXT4_Y, 119, 1, (Graphics.BOTTOM | Graphics.LEFT), true, 853-(STATISTIC_GAP + (m_StatisticsImageW >> 1)), textOffset);
                  // The time is shown as minutes and zero-padded seconds, so 125 becomes 2:05 and
                  // 600 becomes 10:00.
                  drawText(g, (1280 - (STATISTIC_GAP)) - (m_StatisticsImageW >> 1), STATS_TEXT1_Y, (GameField.last_level_time / 60) + ":" + ((GameField.last_level_time % 60) > 9 ? (GameField.last_level_time % 60) + "" : "0" + (GameField.last_level_time % 60)), 1, (Graphics.RIGHT | Graphics.BOTTOM), true, 640-(STATISTIC_GAP + (m_StatisticsImageW >> 1)), textOffset);
                  drawText(g, (1280 - (STATISTIC_GAP)) - (m_StatisticsImageW >> 1), STATS_TEXT2_Y, GameField.last_level_timebonus + "", 1, (Graphics.RIGHT | Graphics.BOTTOM), true, 640-(STATISTIC_GAP + (m_StatisticsImageW >> 1)), textOffset);
                  drawText(g, (1280 - (STATISTIC_GAP)) - (m_StatisticsImageW >> 1), STATS_TEXT3_Y, GameField.last_level_score + "", 1, (Graphics.RIGHT | Graphics.BOTTOM), true, 640-(STATISTIC_GAP + (m_StatisticsImageW >> 1)), textOffset);
                  drawText(g, (1280 - (STATISTIC_GAP)) - (m_StatisticsImageW >> 1), STATS_TEXT4_Y, SimpleCanvas.g_points + "", 1, (Graphics.RIGHT | Graphics.BOTTOM), true, 640-(STATISTIC_GAP + (m_StatisticsImageW >> 1)), textOffset);
               }
               break;
            case MENU_STATE_MAIN_MENU_ABOUT:
               fillBackground(g, (byte)1);
               drawHelpText(g, 187, 186);
               break;
            case MENU_STATE_MAIN_MENU_START_CONTINUE:
               fillBackground(g, (byte)1);
               drawText(g, 640, CONTINUE_TEXT_Y, 172, 1, (Graphics.HCENTER | Graphics.BOTTOM), true, 1024, (FontManager.instance.getFontHeight(1) >> 1));
               break;
            case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
               fillBackground(g, (byte)1);
               drawText(g, 640, CONTINUE_TEXT_Y, 121, 1, (Graphics.HCENTER | Graphics.BOTTOM), true, 1024, (FontManager.instance.getFontHeight(1) >> 1));
               break;
            case MENU_STATE_DEMO:
                fillBackground(g, (byte)1);
                SimpleCanvas.showHint = true;
                break;
            case MENU_STATE_DEMO_BUY_LATER:
                  fillBackground(g, (byte)1);
                  SimpleCanvas.showHint = true;
                  break;
            default:
               break;
         }
         // Type 0 elements draw as buttons and all others as triggers; the label is the string for
         // the element's current value. An exception prints and stops the loop, so later elements
         // in the row are not drawn that frame.
         int length = menuLayouts[m_bCurrentState].length;
         for(int i = 0; i < length; i++) {
            try {
               if(menuLayouts[m_bCurrentState][i][0] == 0) {
                  // the third main menu button is hidden without a mini-game link
                  if((m_bCurrentState == 3) && (i == 2) && (SimpleCanvas.mg_link == null)){
                     break;
                  }//end if 
                  drawButton(g, menuLayouts[m_bCurrentState][i][3], menuLayouts[m_bCurrentState][i][4], menuLayouts[m_bCurrentState][i][5], menuLayouts[m_bCurrentState][i][6], (selectedLayoutItem == i), SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, ResourceManager.getStringData(menuTextId[m_bCurrentState][i][menuLayouts[m_bCurrentState][i][1]], SimpleCanvas.m_Texts), false);
               } else {
                  // On the options screen, triggers use the header atlas with no highlight;
                  // elsewhere they use the button atlas. The element type is passed as maxparam.
                  drawTrigger(g, menuLayouts[m_bCurrentState][i][3], menuLayouts[m_bCurrentState][i][4], menuLayouts[m_bCurrentState][i][5], menuLayouts[m_bCurrentState][i][6], (selectedLayoutItem == i), (m_bCurrentState == MENU_STATE_MAIN_MENU_OPTION) ? false : true, ResourceManager.getStringData(menuTextId[m_bCurrentState][i][menuLayouts[m_bCurrentState][i][1]], SimpleCanvas.m_Texts), (short)menuLayouts[m_bCurrentState][i][0]);
               }
            } catch(Exception ex) {
               System.out.println(ex);
               break;
            }
         }
         // Drawn after the elements, so the frame overlays them.
         SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);
         // Replays fire for the element a soft key focused, once more than 500 has built up in
         // softkeyTime since the press.
         if (showSoftkeyAction && softkeyPressed && softkeyTime > 500) {
        		keyboardEvent(0, 8);
         }
         // Runs after drawing, so a touched element is shown highlighted for the frames before it
         // fires.
         processSelectedItem();
      }
   }

   /**
    * Draws a scrolling text body between the header and the bottom button, with inertia.
    * SimpleCanvas.dragSpeedY is added to scrollHelpY each frame and then decays by 10%.
    * scrollHelpY is clamped at 0, the top of the text, and upward drag stops once the text has
    * moved past its overflow. The caption header is drawn last, over the top edge.
    */
   void drawHelpText(Graphics g, int derivativeTextIndex, int Caption) {
      HELP_TEXT_GAP = 10;
      HELP_TEXT_Y = (short)(SimpleCanvas.m_HeaderElementHeight + HELP_TEXT_GAP + 5);
      short miny = HELP_TEXT_Y;
      short maxy = (short)(752 - (SimpleMidlet.BUTTON_HEIGHT + 5));

      int maxh = (maxy - miny);
      // How far the text overflows the region, plus one line. With text 1200 high, a region of 600
      // and a line of 30, scrolling stops past -630.
      int mexth = SimpleCanvas.getTextHeight(derivativeTextIndex, 1280 - (HELP_TEXT_GAP << 1), 0) - maxh + FontManager.getInstance(0).getFontHeight(0);

      // Tested before the speed is applied, so the last step can go past the limit.
      if((scrollHelpY < -mexth) && (SimpleCanvas.dragSpeedY < 0)) {
         SimpleCanvas.dragSpeedY = 0;
      }

      scrollHelpY += SimpleCanvas.dragSpeedY;
      if(scrollHelpY > 0) {
         scrollHelpY = 0;
      }

      // Speeds between -1 and 1 snap to 0, so the 0.9 decay ends instead of shrinking forever.
      if((SimpleCanvas.dragSpeedY < 1) && (SimpleCanvas.dragSpeedY > -1)) {
         SimpleCanvas.dragSpeedY = 0;
      }

      // A speed of 10 goes to 9, then 8.1, and so on until it drops below 1.
      SimpleCanvas.dragSpeedY *= 0.9f;
      // The clip keeps scrolled text from drawing over the header and button; the full clip is
      // restored right after the text.
      g.setClip(0, miny, 1280, maxh);

      try {
         drawText(g, 640, scrollHelpY + HELP_TEXT_Y + FontManager.getInstance(0).getFontHeight(0), derivativeTextIndex, 0, (Graphics.HCENTER | Graphics.BOTTOM), true, 1280 - (HELP_TEXT_GAP << 1), (FontManager.instance.getFontHeight(0) / 3));
      } catch(Exception e) {
         System.out.println("error in text");
      }
      g.setClip(0, 0, 1280, SimpleCanvas.AppHeight);

      try {
         // Draw header
         if(Caption >= 0) {
            drawButton(g, 213, 10, 853, SimpleCanvas.m_HeaderElementHeight, false, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight, false, ResourceManager.getStringData(Caption, SimpleCanvas.m_Texts), true);
         }
      } catch(Exception e) {
    	  //do nothing
      }
   }

   /**
    * Draws a value selector: the body button narrowed by one arrow width on each side, with an
    * arrow at each end, in the selected row when focused. With x 53, w 1174 and arrow width 40,
    * the body spans 93 to 1187 and the right arrow sits at 1187. A maxparam of 3 skips the body
    * and draws only the arrows.
    */
   void drawTrigger(Graphics g, int x, int y, int w, int h, boolean selected, boolean button, String str, short maxparam) {
      if(maxparam != 3){
         if(button) {
            drawButton(g, x + SimpleCanvas.m_ButtonArrowWidth, y, w - (SimpleCanvas.m_ButtonArrowWidth << 1), h, selected, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, str, false);
         } else {
            drawButton(g, x + SimpleCanvas.m_ButtonArrowWidth, y, w - (SimpleCanvas.m_ButtonArrowWidth << 1), h, selected, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight, false, str, false);
         }
      }
      // arrow
      short ypos = 0;
      if(selected) {
         ypos = (short)SimpleCanvas.m_ButtonArrowHeight;
      }

      g.drawRegion(SimpleCanvas.m_ButtonArrowImage, // texture atlas
         0, ypos, // left crop
         SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight,
         0, // no transform
         x, y + (h >> 1), // coords
         Graphics.VCENTER | Graphics.LEFT);

      g.drawRegion(SimpleCanvas.m_ButtonArrowImage, // texture atlas
         SimpleCanvas.m_ButtonArrowWidth, ypos, // right crop
         SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight,
         0, // no transform
         x + w - (SimpleCanvas.m_ButtonArrowWidth), y + (h >> 1), // coords
         Graphics.VCENTER | Graphics.LEFT);
   }

   /**
    * Soft keys only move focus to the element that state's soft key stands for and arm the delayed
    * replay in draw; they do not act at once. Navigation accepts either a game action or a keypad
    * digit code (50, 52, 53, 54 and 56 are the characters 2, 4, 5, 6 and 8). Left and right change
    * a trigger's value but move focus on buttons. Fire activates buttons and triggers only.
    */
   void keyboardEvent(int key, int action) {
      softkeyPressed = false;
      showSoftkeyAction = false;
      if(key == SimpleCanvas.SOFTKEY_LEFT) {
         // SoftKey
         softkeyTime = 0;
         softkeyPressed = true;
         switch(m_bCurrentState) {
            case MENU_STATE_EXIT_GAME:
               break;
            case MENU_STATE_SPLASH:
               break;
            case MENU_STATE_LANGUAGE_SELECT:
               menuLayoutItem = 1;
               showSoftkeyAction = true;
               break;
            case MENU_STATE_SOUND_REQUEST:
               menuLayoutItem = 0;
               showSoftkeyAction = true;
               break;
            case MENU_STATE_LOAD_MENU:
               break;
            case MENU_STATE_LOAD_GAME:
               break;
            case MENU_STATE_MAIN_MENU:
               menuLayoutItem = 0;
               showSoftkeyAction = true;
               break;
            case MENU_STATE_MAIN_MENU_HELP:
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
            case MENU_STATE_MAIN_MENU_PAUSE:
               break;
            case MENU_STATE_MAIN_MENU_STATS:
               menuLayoutItem = 0;
               showSoftkeyAction = true;
               break;
            case MENU_STATE_MAIN_MENU_OPTION:
               menuLayoutItem = 2;
               showSoftkeyAction = true;
               break;
         }
      }
      if(key == SimpleCanvas.SOFTKEY_RIGHT) {
         // SoftKey
         softkeyTime = 0;
         softkeyPressed = true;
         switch(m_bCurrentState) {
            case MENU_STATE_EXIT_GAME:
               break;
            case MENU_STATE_SPLASH:
               break;
            case MENU_STATE_LANGUAGE_SELECT:
               break;
            case MENU_STATE_SOUND_REQUEST:
               menuLayoutItem = 1;
               showSoftkeyAction = true;
               break;
            case MENU_STATE_LOAD_MENU:
               break;
            case MENU_STATE_LOAD_GAME:
               break;
            case MENU_STATE_MAIN_MENU:
               menuLayoutItem = 0;
               // Sets the first main-menu element's value to its last one, 6 - 1 = 5, so that
               // button shows menuTextId[3][0][5].
               menuLayouts[MENU_STATE_MAIN_MENU][menuLayoutItem][1] = (short)(menuLayouts[MENU_STATE_MAIN_MENU][menuLayoutItem][2] - 1);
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
            case MENU_STATE_MAIN_MENU_STATS:
               break;
            case MENU_STATE_MAIN_MENU_ABOUT:
               menuLayoutItem = 0;
               showSoftkeyAction = true;
               break;
            case MENU_STATE_MAIN_MENU_OPTION:
               menuLayoutItem = 2;
               showSoftkeyAction = true;
               break;
         }
      }
      if(6 == action || 56 == key) {
         // down
         NextElement();
      }
      if(2 == action || 52 == key) {
         // left
         if(menuLayouts[m_bCurrentState][menuLayoutItem][0] > 0) {
            // triggers
            processTrigger(true);
         } else {
            // buttons
            PrevElement();
         }
      }
      if(5 == action || 54 == key) {
         // right
         if(menuLayouts[m_bCurrentState][menuLayoutItem][0] > 0) {
            // triggers
            processTrigger(false);
         } else {
            // buttons
            NextElement();
         }
      }
      if(1 == action || 50 == key) {
         // up
         PrevElement();
      }
      // Slides (type 2) ignore fire; only left and right or a touch change them.
      if(8 == action || 53 == key) {
         // fire
         if((menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0) || (menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1)) {
            // only buttons and  triggers
            processAction();
         }
      }
   }

   /**
    * The menu key opens settings from the main menu and resumes from the pause menu; the other
    * states ignore it.
    */
   void menu() {
      switch(m_bCurrentState) {
         case MENU_STATE_EXIT_GAME:
            break;
         case MENU_STATE_SPLASH:
            break;
         case MENU_STATE_LANGUAGE_SELECT:
            break;
         case MENU_STATE_MAIN_MENU:
            menuLayoutItem = 1;
            processAction();
            break;
         case MENU_STATE_MAIN_MENU_EXIT:
            break;
         case MENU_STATE_MAIN_MENU_START_CONTINUE:
            break;
         case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
            break;
         case MENU_STATE_MAIN_MENU_PAUSE:
            menuLayoutItem = 0;
            processAction();
            break;
         case MENU_STATE_MAIN_MENU_STATS:
            break;
         case MENU_STATE_MAIN_MENU_ABOUT:
            break;
         case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
            break;
         case MENU_STATE_MAIN_MENU_HELP:
            break;
         case MENU_STATE_SOUND_REQUEST:
            break;
         case MENU_STATE_LOAD_GAME:
            break;
         case MENU_STATE_MAIN_MENU_OPTION:
            break;
         case MENU_STATE_LOAD_MENU:
            break;
      }
   }

   /**
    * Carries out the focused element of the current state, usually a state change with
    * menuLayoutItem reset for the new screen, and updates the shared game and settings fields on
    * SimpleCanvas. The click sound is skipped on the language and sound screens.
    */
   void processAction() {
      if(m_bCurrentState != MENU_STATE_LANGUAGE_SELECT && m_bCurrentState != MENU_STATE_SOUND_REQUEST) {
         SimpleCanvas.playSound(4);
      }
      switch(m_bCurrentState) {
         case MENU_STATE_EXIT_GAME:
            break;
         case MENU_STATE_SPLASH:
            break;
         case MENU_STATE_LANGUAGE_SELECT:
            // The focused row is the language index. The old pack is dropped and gc is run before
            // the new one loads, then settings are saved.
            SimpleCanvas.currentLangpack = menuLayoutItem;
            try {
               //clear string data (when language choosed)
               SimpleCanvas.m_Texts=null;
               c2ma.android.J2MEProxy.gc();
               SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
               SimpleCanvas.SaveData();
            } catch(Exception e) {
               ErrorReporter.report(e);
            }
            m_bCurrentState = MENU_STATE_SOUND_REQUEST;
            menuLayoutItem = 0;
            break;
         case MENU_STATE_SOUND_REQUEST:
            if(menuLayoutItem == 0) {
               SimpleCanvas.g_enablesound = true;
               // Turning sound on keeps any non-zero sound type and otherwise uses 1; turning it
               // off sets 0. The option slider is then synced to the result.
               SimpleCanvas.g_soundtype = (SimpleCanvas.g_soundtype > 0) ? SimpleCanvas.g_soundtype : 1;
            }
            if(menuLayoutItem == 1) {
               SimpleCanvas.g_enablesound = false;
               SimpleCanvas.g_soundtype = 0;
            }
            menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1] = SimpleCanvas.g_soundtype;
            m_bCurrentState = MENU_STATE_MAIN_MENU;
            menuLayoutItem = 0;
            break;
         case MENU_STATE_LOAD_MENU:
            break;
         case MENU_STATE_LOAD_GAME:

            break;
         case MENU_STATE_MAIN_MENU:
            // start
            if(menuLayoutItem == 0) {
               // resetGame(false) always sets g_ispy to 0, so this path always enters game state
               // 1.
               if(SimpleCanvas.g_newGame || SimpleMidlet.gDemoVersion) {
                  resetGame(false);
                  SimpleCanvas.currentState = SimpleCanvas.g_ispy == 0 ? (byte)1 : (byte)2;
                  // releaseMenu also sets LOAD_MENU, so the menu rebuilds when the game hands
                  // control back.
                  releaseMenu();
               } else {
                  m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
                  menuLayoutItem = 0;
               }
            }
            // settings
            if(menuLayoutItem == 1) {
               m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
               menuLayoutItem = 0;
            }
            // mini-game request
            if(menuLayoutItem == 2) {
                  // Handled at the end of the next update, which calls performMG once.
                  performRequest = true;
            }
            break;
         case MENU_STATE_MAIN_MENU_HELP:
            if(menuLayoutItem == 0) {
               // Returns to the screen help was opened from, with focus on its help button when
               // paused.
               if(SimpleCanvas.paused) {
                  m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
                  menuLayoutItem = 2;
               } else {
                  m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                  menuLayoutItem = 0;
               }
            }
            break;
         case MENU_STATE_MAIN_MENU_OPTION:
            // return
            if(menuLayoutItem == 2) {
               // back
               if(SimpleCanvas.paused) {
                  m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
                  menuLayoutItem = 3;
               } else {
                  m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
                  menuLayoutItem = 0;
               }

               // update setting values
               SimpleCanvas.g_soundtype = (byte)menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1];
               SimpleCanvas.g_skiphints = (menuLayouts[MENU_STATE_MAIN_MENU_OPTION][1][1] == 0);
               SimpleCanvas.midlet_instance.updateMGState();
               SimpleCanvas.SaveData();
            }
            break;
         case MENU_STATE_MAIN_MENU_EXIT:
            // Exit confirmation. When paused with a restart pending, the first element restarts
            // and the second returns to pause. When paused without one, leaving releases the
            // field. When not paused, the choice is between the main menu and quitting.
            if(SimpleCanvas.paused) { //From pause menu
            	if(restartRequest){
                    if(menuLayoutItem == 0) {
                    	// With fewer than two lives, a confirmed restart wipes all progress;
                    	// otherwise it only takes one life.
                    	if(noLives){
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
	               			// The location comes from MAP_OFFSETS[ispy_location], plus 1 when
	               			// ispy_location is above 0; anything past 53 wraps to location 0 and
	               			// ispy_location 0.
	               			SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location]; 
	             			
	               			if(SimpleCanvas.ispy_location > 0){
	                    		SimpleCanvas.g_location += 1;
	                    		if(SimpleCanvas.g_location > 53){
	                    			SimpleCanvas.g_location = 0;
	                    			SimpleCanvas.ispy_location = 0;
	                    		}//end if
	               			}//end if
                    	}else{
                    		SimpleCanvas.g_lives = (byte) (SimpleCanvas.instance.field.gameLives-1);
                    	}//end else
                        // The game field is rebuilt only when returning to game state 1.
                        if(SimpleCanvas.previousState == 1){
                    	   SimpleCanvas.instance.field.initGameField();
                        }//end if
                        SimpleCanvas.currentState = SimpleCanvas.previousState;
                        m_bCurrentState = MENU_STATE_LOAD_MENU;
                        redraw = false;
                        SimpleCanvas.paused = false;
                        SimpleCanvas.playMusic(131072);
                        menuLayoutItem = 0;
                        noLives = false;
                        
                     } else {
                         // Declining the restart goes back to pause with focus on the restart
                         // element (1).
                         m_bCurrentState = MENU_STATE_MAIN_MENU_PAUSE;
                         menuLayoutItem = 1;    
                     }//end if
                     restartRequest = false;
                  }else{
                     //Calculate the destination state.
                     m_bCurrentState = (menuLayoutItem == 1) ? MENU_STATE_MAIN_MENU_PAUSE : MENU_STATE_LOAD_MENU;
                     if(MENU_STATE_LOAD_MENU == m_bCurrentState){
                    	 SimpleCanvas.instance.field.releaseGameField();
                   		 SimpleCanvas.paused = false;
                   		 menuLayoutItem = 0;
                     }else{
                    	 menuLayoutItem = 4;
                     }//end if
                  }//end if             
            } else {
               // When not paused, element 1 returns to the main menu and element 0 leads to
               // EXIT_GAME, which destroys the app just below.
               m_bCurrentState = (menuLayoutItem == 1) ? MENU_STATE_MAIN_MENU : MENU_STATE_EXIT_GAME;
               menuLayoutItem = 0;
            }
            if(m_bCurrentState == MENU_STATE_EXIT_GAME) {
               redraw = false;
               try {
                  SimpleCanvas.midlet_instance.destroyApp(false);
               } catch(Exception e) {}
            }
            break;
         case MENU_STATE_MAIN_MENU_START_CONTINUE:
            // new game
            if(menuLayoutItem == 1) {
               m_bCurrentState = MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM;
               menuLayoutItem = 1;
            }
            // continue
            if(menuLayoutItem == 0) {
           	    SimpleCanvas.currentState = (SimpleCanvas.g_ispy == 0) ? (byte)1 : (byte)2;
                if(SimpleCanvas.g_ispy == 1) {
            	    GameISpy.continue_game = true;
                }//end if
                releaseMenu();
            }
            break;
         case MENU_STATE_MAIN_MENU_START_NEWGAME_CONFIRM:
            // back
            if(menuLayoutItem == 1) {
               m_bCurrentState = MENU_STATE_MAIN_MENU_START_CONTINUE;
               menuLayoutItem = 0;
            }
            // new game
            else if(menuLayoutItem == 0) {
               // releaseMenu sets LOAD_MENU, but the state is switched to LOAD_GAME at the end of
               // this branch; update has no LOAD_GAME case, so the menu stays idle.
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
                  // The 20 hint flags are cleared only when g_hints_update is set, and that flag
                  // is cleared with them.
                  for(int i = 0; i < 20; i++) {
                     SimpleCanvas.g_hints[i] = false;
                  }
               }
               SimpleCanvas.currentState = 1;
               m_bCurrentState = MENU_STATE_LOAD_GAME;
            }
            break;
         case MENU_STATE_MAIN_MENU_PAUSE:
            // Restart in game state 1 asks for confirmation when field.startTime / 2 is greater
            // than field.currentTime, and otherwise rebuilds the field at once. In state 2 it
            // restarts the ispy game at its current location.
            if(menuLayoutItem == 1) {
               // restart
               if(SimpleCanvas.previousState == 1) {
                  if((SimpleCanvas.instance.field.startTime >> 1) > SimpleCanvas.instance.field.currentTime) {
                     restartRequest = true;
                     noLives = SimpleCanvas.instance.field.gameLives < 2;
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
               if(SimpleCanvas.previousState == 2) {
                  SimpleCanvas.instance.ispy.restart(SimpleCanvas.ispy_location);
                  SimpleCanvas.currentState = SimpleCanvas.previousState;
                  m_bCurrentState = MENU_STATE_LOAD_MENU;
                  redraw = false;
                  SimpleCanvas.paused = false;
                  SimpleCanvas.playMusic(131072);
                  menuLayoutItem = 0;
               }
            } else if(menuLayoutItem == 3) {
               m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
               tempLangpack = SimpleCanvas.currentLangpack;
               tempSoundType = SimpleCanvas.g_soundtype;
               tempShowHint = SimpleCanvas.g_skiphints;
               menuLayoutItem = 0;
            } else if(menuLayoutItem == 2) {
               // help
               m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
               menuLayoutItem = 0;
               // Resets the help element's value each time help opens from pause.
               menuLayouts[m_bCurrentState][0][1] = 0;
               scrollHelpY = 0;
            } else if(menuLayoutItem == 0) {
               // Resume hands control back to the game and restarts the music.
               SimpleCanvas.currentState = SimpleCanvas.previousState;
               m_bCurrentState = MENU_STATE_LOAD_MENU;
               redraw = false;
               SimpleCanvas.paused = false;
               SimpleCanvas.playMusic(131072);
               menuLayoutItem = 0;
            } else if(menuLayoutItem == 4) {
                //Just exiting the game.
                m_bCurrentState = MENU_STATE_LOAD_MENU;
                SimpleCanvas.instance.field.releaseGameField();
                SimpleCanvas.paused = false;
                menuLayoutItem = 0;
            }//end if
            break;
         case MENU_STATE_MAIN_MENU_STATS:
            // Any element of the stats screen returns to the previous game state.
            SimpleCanvas.currentState = SimpleCanvas.previousState;
            m_bCurrentState = MENU_STATE_LOAD_MENU;
            menuLayoutItem = 0;
            redraw = false;
            break;
         case MENU_STATE_MAIN_MENU_NEW_SETTINGS:
            // The four checks run in ascending order and each branch resets focus to 0, so only
            // the first match runs.
            scrollHelpY = 0;
            if(menuLayoutItem == 0) {
               // options
               m_bCurrentState = MENU_STATE_MAIN_MENU_OPTION;
               tempLangpack = SimpleCanvas.currentLangpack;
               tempSoundType = SimpleCanvas.g_soundtype;
               tempShowHint = SimpleCanvas.g_skiphints;
               menuLayoutItem = 0;
            }
            if(menuLayoutItem == 1) {
               // help
               m_bCurrentState = MENU_STATE_MAIN_MENU_HELP;
               menuLayoutItem = 0;
               menuLayouts[m_bCurrentState][0][1] = 0;
               scrollHelpY = 0;
            }
            if(menuLayoutItem == 2) {
               // info
               m_bCurrentState = MENU_STATE_MAIN_MENU_ABOUT;
               menuLayoutItem = 0;
               scrollHelpY = 0;
            }
            if(menuLayoutItem == 3) {
               m_bCurrentState = MENU_STATE_MAIN_MENU;
               menuLayoutItem = 0;
            }
            break;
         case MENU_STATE_MAIN_MENU_ABOUT:
            if(menuLayoutItem == 0) {
               m_bCurrentState = MENU_STATE_MAIN_MENU_NEW_SETTINGS;
               menuLayoutItem = 0;
            }
            break;         
         case MENU_STATE_DEMO:
            // Clears the hint that draw turned on for this screen.
            SimpleCanvas.showHint = false;
            if(menuLayoutItem == 0) {
               // Buy it now
               performRequest = true;
               m_bCurrentState = MENU_STATE_LOAD_MENU;
               menuLayoutItem = 0;
            } else if(menuLayoutItem == 1) {
               // Buy it later
               m_bCurrentState = MENU_STATE_LOAD_MENU;
               menuLayoutItem = 0;
            }
            break;
         case MENU_STATE_DEMO_BUY_LATER:
            //If OK (it's the only one option).
            SimpleCanvas.showHint = false;
            if(menuLayoutItem == 0)
            {
                m_bCurrentState = MENU_STATE_LOAD_MENU;
                menuLayoutItem = 0;
            }
            break;
      }
   }

   /**
    * Fires the element touchEvent recorded. The counter is tested before it is decremented, so
    * starting from 3 it fires on the fourth call. Buttons act directly. Triggers step their value
    * down in the left quarter, step it up in the right quarter and act in the middle. Slides only
    * step.
    */
   void processSelectedItem() {
      if(selectedLayoutItem < 0) {
         return;
      }
      if(selectedLayoutItemCounter-- <= 0) {
         menuLayoutItem = selectedLayoutItem;
         byte currentSel = menuLayoutItem;
         int tmpX = selectedLayoutItemX;
         selectedLayoutItem = -1;
         // --
         if(menuLayouts[m_bCurrentState][menuLayoutItem][0] == 0) {
            processAction();
         } else if(menuLayouts[m_bCurrentState][menuLayoutItem][0] == 1) {
            // Example with x 53 and w 1174, so a quarter is 293: a touch at 200 gives cx 147 and
            // steps down, 1000 gives 947, above 879, and steps up, and 600 acts.
            int cx = tmpX - menuLayouts[m_bCurrentState][currentSel][3];
            if(cx < (menuLayouts[m_bCurrentState][currentSel][5] >> 2)) {
               processTrigger(true);
            } else if(cx > ((menuLayouts[m_bCurrentState][currentSel][5] >> 2) * 3)) {
               processTrigger(false);
            } else {
               processAction();
            }
         } else {
            // slide
            int cx = tmpX - menuLayouts[m_bCurrentState][currentSel][3];
            if(cx < (menuLayouts[m_bCurrentState][currentSel][5] >> 2)) {
               processTrigger(true);
            } else if(cx > ((menuLayouts[m_bCurrentState][currentSel][5] >> 2) * 3)) {
               processTrigger(false);
            }
         }
         // --
      }
   }

   /**
    * Steps the focused element's value down or up with wraparound; with three values, 0 goes down
    * to 2. When the mini-game menu is off, a value whose label is id 169 is skipped by stepping
    * once more. Whatever screen is active, it then applies the options sliders to the global sound
    * type and hint settings.
    */
   void processTrigger(boolean sub) {
      if(sub) {
         menuLayouts[m_bCurrentState][menuLayoutItem][1] = ((menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1) >= 0) ? (short)(menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1) : (short)(menuLayouts[m_bCurrentState][menuLayoutItem][2] - 1);
         if(!SimpleCanvas.mg_menu && menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]] == 169) {
            menuLayouts[m_bCurrentState][menuLayoutItem][1] = ((menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1) >= 0) ? (short)(menuLayouts[m_bCurrentState][menuLayoutItem][1] - 1) : (short)(menuLayouts[m_bCurrentState][menuLayoutItem][2] - 1);
         }
      } else {
         menuLayouts[m_bCurrentState][menuLayoutItem][1] = (((menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) < menuLayouts[m_bCurrentState][menuLayoutItem][2])) ? (short)(menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) : 0;
         if(!SimpleCanvas.mg_menu && menuTextId[m_bCurrentState][menuLayoutItem][menuLayouts[m_bCurrentState][menuLayoutItem][1]] == 169) {
            menuLayouts[m_bCurrentState][menuLayoutItem][1] = (((menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) < menuLayouts[m_bCurrentState][menuLayoutItem][2])) ? (short)(menuLayouts[m_bCurrentState][menuLayoutItem][1] + 1) : 0;
         }
      }

      // A changed sound type stops all audio and re-enables sound. startMusic takes the paused
      // flag, so update restarts the menu music only when the game is not paused.
      if(SimpleCanvas.g_soundtype != menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1]) {
         SimpleCanvas.stopAll();
         SimpleCanvas.g_soundtype = (byte)menuLayouts[MENU_STATE_MAIN_MENU_OPTION][0][1];
         startMusic = SimpleCanvas.paused;
         SimpleCanvas.g_enablesound = true;
      }
      // A hints slider value of 1 shows hints; any other value skips them.
      SimpleCanvas.g_skiphints = (menuLayouts[MENU_STATE_MAIN_MENU_OPTION][1][1] == 1) ? false : true;
      
   }

   /**
    * Drops the menu's own image references and sets LOAD_MENU, so the next update rebuilds the
    * menu. The gc call and the 500 ms sleep block the calling thread.
    */
   void releaseMenu() {
      // releases the menu images
      redraw = false;
      startMusic = false;
      m_BackgroundImage = null;
      m_LogoImage = null;
      m_bCurrentState = MENU_STATE_LOAD_MENU;
      try {
         c2ma.android.J2MEProxy.gc();
         Thread.sleep(500);
      } catch(Exception e) {
         // --
      }
   }

   /**
    * Resets all progress fields to a new game, clears the hint flags only if g_hints_update is
    * set, and saves only when isContinue is true.
    */
   void resetGame(boolean isContinue) {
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
         for(int i = 0; i < 20; i++) {
            SimpleCanvas.g_hints[i] = false;
         }
      }
      if(isContinue) {
         SimpleCanvas.SaveData();
      }
   }

   /**
    * Selects the first element whose rectangle, edges included, contains the point, using the
    * already scaled y values. A miss leaves any pending selection unchanged.
    */
   void touchEvent(int x, int y) {
      int length = menuLayouts[m_bCurrentState].length;
      for(int i = 0; i < length; i++) {
         if(x >= menuLayouts[m_bCurrentState][i][3] && y >= menuLayouts[m_bCurrentState][i][4] && x <= menuLayouts[m_bCurrentState][i][3] + menuLayouts[m_bCurrentState][i][5] && y <= menuLayouts[m_bCurrentState][i][4] + menuLayouts[m_bCurrentState][i][6]) {
            selectedLayoutItem = (byte)i;
            this.selectedLayoutItemX = x;
            selectedLayoutItemCounter = 3;
            break;
         }
      }
   }

   /**
    * Help scroll offset, kept at 0 or below; 0 shows the top of the text.
    */
   int scrollHelpY = 0;
   /**
    * Set by menu actions and consumed at the end of update, so performMG runs after the state
    * change.
    */
   boolean performRequest = false;

   /**
    * Per-tick menu logic. The elapsed value goes into softkeyTime for the soft key replay, the
    * music is chosen per state, the splash and LOAD_MENU states build the menu, and a pending
    * mini-game request is carried out last.
    */
   void update(long m_lastTime) {
      softkeyTime += m_lastTime;
      // Music is reset each tick; the states below then pick the track they need.
      SimpleCanvas.setMusic(-1, true);
      switch(m_bCurrentState) {
         case MENU_STATE_SPLASH:
          if(!showIntro) {
               redraw = false;
               SimpleCanvas.initSplash((byte)0, (byte)-1, (byte)0);
               showIntro = true;
            } else {
               SimpleCanvas.initLoading((byte)15);
               m_bCurrentState = MENU_STATE_MAIN_MENU;
               // Falls back to en-GB when the property read throws, then compares the lowercase
               // two-letter prefix, so de-DE gives de. The last language pack that starts with the
               // prefix wins; if none does, pack 0 is used.
               String locl = "en-GB";
               try {
                  locl = SimpleCanvas.midlet_instance.getAppProperty("microedition.locale");
               } catch(Exception e) {
                  // ;
               }
               System.out.println("!!!!!!!!LANG" + locl);
               String plang = locl.substring(0, 2).toLowerCase();
               SimpleCanvas.currentLangpack = 0;
               for(byte i = 0; i < SimpleCanvas.lanpacks.length; i++) {
                  if(SimpleCanvas.lanpacks[i].indexOf(plang) == 0) {
                     SimpleCanvas.currentLangpack = i;
                  }
               }
               try
               {
            	 System.out.println("SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack]"+ SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack]+",num="+SimpleCanvas.currentLangpack);
                 SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
               }
               catch(Exception e)
               {
                 ErrorReporter.report(e);
               }
               createMenu();
               SimpleCanvas.loadingUpdate();
               redraw = true;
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
            // Starts the menu music once per menu visit, and only when not paused.
            if(!startMusic && !SimpleCanvas.paused) {
               SimpleCanvas.playSound(131072);
               startMusic = true;
            }
            break;
         case MENU_STATE_MAIN_MENU_PAUSE:
            // The pause menu silences all audio every tick.
            SimpleCanvas.stopAll();
			break;
         case MENU_STATE_MAIN_MENU_STATS:
            SimpleCanvas.setMusic(11, true);
            break;
         case MENU_STATE_SOUND_REQUEST:
         case MENU_STATE_LANGUAGE_SELECT:
         	break;
         // Rebuilds the menu after returning from the game or leaving it, then shows the main
         // menu.
         case MENU_STATE_LOAD_MENU:
            SimpleCanvas.initLoading((byte)15);
            createMenu();
            SimpleCanvas.loadingUpdate();
            m_bCurrentState = MENU_STATE_MAIN_MENU;
            redraw = true;
            break;
      }
      if(performRequest) {
         SimpleCanvas.midlet_instance.performMG();
         performRequest = false;
      }
   }
}
