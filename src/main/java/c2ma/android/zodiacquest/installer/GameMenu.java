/*
 * Runs the game's menu screens as a state machine keyed by m_bCurrentState. Its values 0 to 16
 * also index the menuLayouts and menuTextId tables. Keys, softkeys and touches pick an item in the
 * current state's layout. processAction then moves to another state, changes shared game values
 * held as statics on SimpleCanvas, or hands control back to the game by setting
 * SimpleCanvas.currentState. Touches and softkeys do not act at once: draw calls
 * processSelectedItem each frame and fires an armed softkey after 500 ms, while update plays
 * per-state music and, in states 0 and 14, loads resources through createMenu before showing state
 * 3.
 */
package c2ma.android.zodiacquest.installer;

import errorreport.ErrorReporter;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameMenu
{
  /**
   * Static, unlike the other state values. The code below compares m_bCurrentState with literal
   * numbers, so each literal stands for the state constant of the same value.
   */
  static final byte MENU_STATE_DEMO = 15;
  static final byte MENU_STATE_DEMO_BUY_LATER = 16;

  /**
   * The only negative state. processAction sets it just before destroyApp and clears redraw, so
   * draw returns before indexing the layout tables with it.
   */
  final byte MENU_STATE_EXIT_GAME = -1;
  final byte MENU_STATE_SPLASH = 0;
  /**
   * Vertical scroll of the help and about text, in pixels. drawHelpText keeps it at or below zero,
   * and it is reset to 0 whenever those screens are entered.
   */
  int scrollHelpY = 0;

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
   * Index of the item hit by the last touch, or -1 when none is pending. draw shows it pressed
   * until processSelectedItem fires it.
   */
  byte selectedLayoutItem = -1;
  /**
   * Touch x stored with selectedLayoutItem, used to split a trigger into left, middle and right
   * zones.
   */
  int selectedLayoutItemX;
  /**
   * Number of processSelectedItem calls left before the pending touch fires; touchEvent sets it to
   * 3.
   */
  byte selectedLayoutItemCounter;
  /**
   * Set by the pause screen when a restart needs confirming. It makes state 6 draw and act as a
   * restart confirmation instead of its usual prompt.
   */
  static boolean restartRequest = false;
  /**
   * Set together with restartRequest when gameLives is below 2. A confirmed restart then resets
   * the whole run instead of taking one life.
   */
  static boolean noLives = false;
  /**
   * Top y passed to drawMenu; draw overwrites it with AppHeight on every frame.
   */
  short MAIN_MENU_OFFSET = 530;

  Image m_StatisticsImage = null;
  /**
   * One twelfth of table.png's width, set in createMenu. The statistics screen indents its labels
   * by half of it.
   */
  byte m_StatisticsImageW;
  byte m_StatisticsImageH;

  /**
   * Loaded again by every createMenu call and dropped by releaseMenu.
   */
  static Image m_LogoImage = null;
  /**
   * Index 0 fills the area below the menu offset and index 1 is drawn once per column at the
   * offset. Both are loaded once and kept.
   */
  static Image[] m_TilesImage = new Image[2];

  /**
   * draw does nothing while this is false. It is set when a menu is built and cleared when control
   * passes back to the game.
   */
  boolean redraw;
  /**
   * Guards the one-time scaling of the statistics layout in draw.
   */
  boolean resize_stats = false;
  boolean resize_options = false;
  /**
   * Guards createMenu's one-time scaling of the y values in menuLayouts.
   */
  boolean resize = false;
  /**
   * True once update has started menu music. createMenu and releaseMenu clear it so a later update
   * starts the music again, and processTrigger sets it from the paused flag.
   */
  boolean startMusic = false;

  /**
   * Current menu state. It indexes menuLayouts and menuTextId, so every value that is drawn or
   * handles input must lie between 0 and 16.
   */
  byte m_bCurrentState;
  /**
   * Focused item within the current state's layout. processAction reads it to pick its branch, so
   * callers set it first.
   */
  byte menuLayoutItem = 0;
  /**
   * Snapshots of the settings, taken when the options screen is opened.
   */
  byte tempLangpack;
  byte tempSoundType;
  boolean tempShowHint;
  /**
   * A softkey press picks an item and arms showSoftkeyAction. softkeyTime is advanced by update,
   * and draw fires the item once it passes 500 ms.
   */
  boolean softkeyPressed = false;
  boolean showSoftkeyAction = false;
  int softkeyTime = 0;

  // Per menu state, one row per item: { type (0 = button, otherwise trigger), selected option, option count, x, y, width, height }
  int[][][] menuLayouts = new int[][][] {
    {
      {
        0,
        0,
        0,
        0,
        0,
        480,
        800
      }
    }, {
        {
          0,
          0,
          0,
          50,
          100,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          50,
          200,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          50,
          300,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          50,
          400,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          50,
          500,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          50,
          600,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          130,
          400 - SimpleMidlet.BUTTON_HEIGHT - 12,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          130,
          412,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          6,
          20,
          800 - (SimpleMidlet.BUTTON_HEIGHT + 25) * 3,
          440,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          6,
          20,
          800 - (SimpleMidlet.BUTTON_HEIGHT + 25) * 2,
          440,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          6,
          20,
          800 - SimpleMidlet.BUTTON_HEIGHT - 25,
          440,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          2,
          0,
          (short)SimpleCanvas.g_soundtypes.length,
          20,
          200,
          440,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          2,
          0,
          2,
          20,
          450,
          440,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          240,
          800 - SimpleMidlet.BUTTON_HEIGHT,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          240,
          800 - SimpleMidlet.BUTTON_HEIGHT,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          20,
          800 - SimpleMidlet.BUTTON_HEIGHT - 17,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          240,
          800 - SimpleMidlet.BUTTON_HEIGHT - 17,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          50,
          290,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          50,
          407,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          130,
          400 - SimpleMidlet.BUTTON_HEIGHT - 12,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          130,
          412,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          50,
          170,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          50,
          290,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          50,
          407,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          50,
          522,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          50,
          640,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          20,
          800 - SimpleMidlet.BUTTON_HEIGHT,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          240,
          800 - SimpleMidlet.BUTTON_HEIGHT,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          50,
          170,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          50,
          290,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          50,
          407,
          380,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          240,
          800 - SimpleMidlet.BUTTON_HEIGHT,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          240,
          800 - SimpleMidlet.BUTTON_HEIGHT - 17,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          240,
          800 - SimpleMidlet.BUTTON_HEIGHT - 17,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          130,
          650,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }, {
          0,
          0,
          0,
          130,
          650 + SimpleMidlet.BUTTON_HEIGHT * 15 / 10,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }, {
        {
          0,
          0,
          0,
          130,
          800 - SimpleMidlet.BUTTON_HEIGHT - 17,
          220,
          SimpleMidlet.BUTTON_HEIGHT
        }
      }
  };

  /**
   * Text ids per state and per item, indexed by the item's selected option in field 1 of
   * menuLayouts. An item with several ids is a trigger whose option picks the label, so each
   * option index read while drawing must stay below that item's id count. State 3 item 2 takes its
   * id from the demo flag when the instance is created.
   */
  int[][][] menuTextId = new int[][][] {
    {
      new int[] {
      }
    }, {
      {
        0
      }, {
        1
      }, {
        2
      }, {
        3
      }, {
        4
      }, {
        5
      }, {
        161
      }
    }, {
      {
        141
      }, {
        142
      }
    }, {
      {
        162, 165, 151, 186, 169, 166
      }, {
        165
      }, {
        SimpleMidlet.gDemoVersion ? 201 : 169
      }
    }, {
      {
        148, 145, 146
      }, {
        148, 147
      }, {
        160
      }
    }, {
      {
        160
      }
    }, {
      {
        141
      }, {
        142
      }
    }, {
      {
        168
      }, {
        167
      }, {
        168 , 167
      }, {
        161
      }, {
        160
      }
    }, {
      {
        161
      }, {
        160
      }
    }, {
      {
        163
      }, {
        164
      }, {
        151
      }, {
        165
      }, {
        171
      }
    }, {
      {
        161
      }
    }, {
      {
        160
      }
    }, {
      {
        165
      }, {
        151
      }, {
        186
      }, {
        160
      }
    }, {
      {
        160
      }
    }, {
      {
        160
      }
    }, {
      {
        141
      }, {
        142
      }
    }, {
      {
        161
      }
    }
  };

  /**
   * False until the splash has been started. State 0 shows the splash on its first update and
   * loads the menu on the next.
   */
  boolean showIntro = false;
  Image m_BackgroundImage = null;
  /**
   * Set by actions that need performMG. update calls performMG once at its end and clears the
   * flag.
   */
  boolean performRequest = false;


  final short LANGUAGE_TEXT_Y = 200;
  final short SOUND_TEXT_Y = 200;
  /**
   * The options screen draws its captions at these fixed y values.
   */
  short OPTION_TEXT1_Y = 187;
  short OPTION_TEXT2_Y = 437;
  short OPTION_TEXT3_Y = 410;
  short HELP_TEXT_GAP = 10;
  /**
   * Scaled once by AppHeight / 640 in the statistics case of draw.
   */
  short STATS_TEXT1_Y = 218;
  short STATS_TEXT2_Y = 290;
  short STATS_TEXT3_Y = 365;
  short STATS_TEXT4_Y = 435;
  final short STATS_HEADER_TEXT_Y = 10;
  final short HELP_HEADER_TEXT_Y = 10;
  short HELP_TEXT_Y = 200;
  final short CONTINUE_TEXT_Y = 200;
  /**
   * Size and column positions of the statistics frame, laid out for a 480 by 640 design. draw
   * scales them once.
   */
  short STATISTIC_HEIGHT = 300;
  short STATISTIC_WIDTH = 340;
  short STATISTIC_OFFSET = 180;
  /**
   * Left margin that centres 90% of STATISTIC_WIDTH within 480 px. The shift binds after the
   * subtraction, so a width of 340 gives (480 - 306) >> 1 = 87. draw recomputes it after scaling
   * the width.
   */
  short STATISTIC_GAP = (short)(480 - STATISTIC_WIDTH * 9 / 10 >> 1);
  short STATISTIC_LINE_GAP = 200;

  /**
   * Moves focus to the next item of the current state and wraps past the end, so with three items,
   * item 2 goes to 0.
   */
  void NextElement()
  {
    int length = this.menuLayouts[this.m_bCurrentState].length;
    this.menuLayoutItem = (this.menuLayoutItem + 1 < length ? (byte)(this.menuLayoutItem + 1) : 0);
  }

  /**
   * Moves focus back and wraps from item 0 to the last item, length - 1.
   */
  void PrevElement() {
    int length = this.menuLayouts[this.m_bCurrentState].length;
    this.menuLayoutItem = (this.menuLayoutItem - 1 >= 0 ? (byte)(this.menuLayoutItem - 1) : (byte)(length - 1));
  }

  /**
   * Back action for each state. State 3 ends the application, and states 7 and 8 go straight to
   * state 3. Other listed states set the item whose processAction branch leaves the screen and run
   * it; unlisted states ignore the action.
   */
  void back()
  {
    switch (this.m_bCurrentState) {
    case 3:
      SimpleCanvas.instance.destroyApp(true);

      break;
    case 8:
      this.m_bCurrentState = 3;
      this.menuLayoutItem = 0;

      break;
    case 7:
      this.m_bCurrentState = 3;
      this.menuLayoutItem = 0;

      break;
    case 5:
      this.menuLayoutItem = 0;
      processAction();

      break;
    case 4:
      // Item 2 is the only options item that processAction handles. It commits the sound and hint
      // choices and saves them.
      this.menuLayoutItem = 2;
      processAction();

      break;
    case 9:
      this.menuLayoutItem = 0;
      processAction();

      break;
    case 12:
      // Item 3 of state 12 returns to the main menu.
      this.menuLayoutItem = 3;
      processAction();

      break;
    case 15:
      this.menuLayoutItem = 1;
      processAction();

      break;
    case 16:
      this.menuLayoutItem = 0;
      processAction();

      break;
    case 11:
      this.menuLayoutItem = 0;
      processAction();

      break;
    default:
      break;
    }
  }

  /**
   * Loads or reuses the menu resources, calling loadingUpdate between steps to advance the loading
   * display. Fonts are loaded only while SimpleMidlet.loadmedia is false.
   */
  void createMenu()
  {
    SimpleCanvas.loadingUpdate();

    // menuLayouts holds y values for an 800 px high design, and they are scaled once to the real
    // height. For example, y 500 with AppHeight 640 becomes 500 * 640 / 800 = 400. The flag stops
    // a second call from scaling them again; x values, widths and heights stay unscaled.
    if (!this.resize) {
      for (int i = 0; i < this.menuLayouts.length; i++) {
        for (int j = 0; j < this.menuLayouts[i].length; j++) {
          this.menuLayouts[i][j][4] = (this.menuLayouts[i][j][4] * SimpleCanvas.AppHeight / 800);
        }
      }
      this.resize = true;
    }

    try
    {
    	SimpleCanvas.midlet_instance.updateMGState();
      SimpleCanvas.loadingUpdate();
      // The texts and the arrow, header, table and tile images are kept across calls and loaded
      // only when missing. The logo is loaded on each call because releaseMenu drops it.
      if (SimpleCanvas.m_Texts == null)
      {
        SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
      }
      SimpleCanvas.loadingUpdate();
      if (SimpleCanvas.m_ButtonArrowImage == null)
      {
        SimpleCanvas.m_ButtonArrowImage = Image.createImage("/arrows.png");

        // arrows.png is read as a 2 by 2 grid. drawTrigger takes the left and right arrows from
        // its two columns and the normal or active look from its two rows, so one cell is half of
        // each dimension.
        SimpleCanvas.m_ButtonArrowWidth = (short)(SimpleCanvas.m_ButtonArrowImage.getWidth() >> 1);
        SimpleCanvas.m_ButtonArrowHeight = (short)(SimpleCanvas.m_ButtonArrowImage.getHeight() >> 1);
      }

      SimpleCanvas.loadingUpdate();
      if (SimpleCanvas.m_HeaderImage == null)
      {
        SimpleCanvas.m_HeaderImage = Image.createImage("/header.png");

        // header.png holds three equal cells, which drawButton uses as left cap, repeated middle
        // and right cap.
        SimpleCanvas.m_HeaderElementWidth = (short)(SimpleCanvas.m_HeaderImage.getWidth() / 3);
        SimpleCanvas.m_HeaderElementHeight = (short)SimpleCanvas.m_HeaderImage.getHeight();
      }

      SimpleCanvas.loadingUpdate();
      if (this.m_StatisticsImage == null)
      {
        this.m_StatisticsImage = Image.createImage("/table.png");
        this.m_StatisticsImageW = (byte)(this.m_StatisticsImage.getWidth() / 12);
        this.m_StatisticsImageH = (byte)this.m_StatisticsImage.getHeight();
      }

      SimpleCanvas.loadingUpdate();
      if (m_TilesImage[0] == null)
        m_TilesImage[0] = Image.createImage("/menu_tile_1.png");
      SimpleCanvas.loadingUpdate();
      if (m_TilesImage[1] == null)
        m_TilesImage[1] = Image.createImage("/menu_tile_2.png");
      SimpleCanvas.loadingUpdate();

      // The menu background reuses the canvas's first background image instead of loading its own.
      this.m_BackgroundImage = SimpleCanvas.m_Back[0];
      SimpleCanvas.loadingUpdate();

      m_LogoImage = Image.createImage("/main_menu_logo.png");
      SimpleCanvas.loadingUpdate();
    }
    catch (Exception ex)
    {
      // On any failure the error is reported and the rest of this block is skipped, leaving the
      // later images as they were.
      ErrorReporter.report(ex);
    }

    // Mirrors the current sound type into the first trigger of the options screen so that it shows
    // the active choice.
    this.menuLayouts[4][0][1] = SimpleCanvas.g_soundtype;

    SimpleCanvas.loadingUpdate();
    try
    {
      // Fonts are created only while loadmedia is false; after that this call just advances the
      // loading display four times.
      if (!SimpleMidlet.loadmedia)
      {
        ResourceManager.setResourcePackagePrefix("font");
        // Font 0 is not created here. Each font i takes image data from descriptor entry 2i and
        // binary data from entry 2i + 1, while overlay and height come from entry 1 for every
        // font.
        for (int i = 1; i < SimpleCanvas.FONT_NUMBER; i++)
        {
          FontManager.getInstance(SimpleCanvas.FONT_NUMBER).createFont(i, ResourceManager.getImageData(SimpleCanvas.FONT_DESCRIPTIOR[(i * 2)]), ResourceManager.getBinaryData(SimpleCanvas.FONT_DESCRIPTIOR[(i * 2 + 1)]), SimpleCanvas.FONT_OVERLAY[1], SimpleCanvas.FONT_HEIGHT[1]);
        }
        SimpleCanvas.loadingUpdate();
        ResourceManager.setResourcePackagePrefix("sound");

        // Advances the loading display once every mod + 2 iterations. With MEDIA_CACHE_SIZE 9, mod
        // is 4 and counter climbs to 5, so only i = 5 calls loadingUpdate.
        byte mod = (byte)(SimpleMidlet.MEDIA_CACHE_SIZE / 3 + 1);
        byte counter = 0;
        for (int i = 0; i < SimpleMidlet.MEDIA_CACHE_SIZE; i++)
        {
          if ((counter <= mod) && (i != SimpleMidlet.MEDIA_CACHE_SIZE))
          {
            counter = (byte)(counter + 1); continue;
          }
          counter = 0;
          SimpleCanvas.loadingUpdate();
        }

        // Marks fonts as loaded for the rest of the run. It is reached only if nothing above
        // threw, because failures here are silently ignored.
        SimpleMidlet.loadmedia = true;
        SimpleCanvas.loadingUpdate();
      }
      else
      {
        SimpleCanvas.loadingUpdate();
        SimpleCanvas.loadingUpdate();
        SimpleCanvas.loadingUpdate();
        SimpleCanvas.loadingUpdate();
      }

    }
    catch (Exception ex)
    {
    }

    // Lets the next update start the menu music again.
    this.startMusic = false;
  }

  /**
   * Paints the current state: a background and texts for that state, then each layout item as a
   * button or trigger, then the frame. It also drives input timing by firing an armed softkey and
   * a pending touch, so it must run every frame for those to act.
   */
  void draw(Graphics g)
  {
    if (!this.redraw)
    {
      return;
    }
    // drawMenu below starts at this y, which is the full app height on every frame.
    this.MAIN_MENU_OFFSET = SimpleCanvas.AppHeight;

    switch (this.m_bCurrentState)
    {
    case 2:
      fillBackground(g, (byte)0);
      drawText(g, 240, 200, 140, 1, 33, true, 384, FontManager.instance.getFontHeight(1) >> 1);
      break;
    case 3:
    {
      // The top gap is half the height the background does not cover. The logo's y is a quarter of
      // gap plus logo height, because >> binds after +. With AppHeight 800, a 600 px background
      // and a 120 px logo, y is (100 + 120) >> 2 = 55, and the logo is centred on x 240.
      int MAX_IMAGE_HEIGHT = SimpleCanvas.AppHeight - this.m_BackgroundImage.getHeight();

      int TOP_SPACE_HEIGHT = MAX_IMAGE_HEIGHT >> 1;

      int dy = TOP_SPACE_HEIGHT + m_LogoImage.getHeight() >> 2;

      g.drawImage(this.m_BackgroundImage, 0, 0, 0);
      g.drawImage(m_LogoImage, 240 - m_LogoImage.getWidth() / 2, dy, 0);

      drawMenu(g, this.MAIN_MENU_OFFSET);
      // In the demo build a line blinks: it shows while the time modulo 1500 ms is under 1000, so
      // it is on for 1 s and off for 0.5 s.
      if ((SimpleMidlet.gDemoVersion) && (System.currentTimeMillis() % 1500L < 1000L))
        drawText(g, 0, FontManager.instance.getFontHeight(1), 203, 1, 36, true, 1000, FontManager.instance.getFontHeight(1));
    }
    // State 3 falls through to here after its own drawing; states 0, 13 and 14 draw nothing before
    // the items.
    case 0:
    case 13:
    case 14:
      break;
    case 4:
      fillBackground(g, (byte)1);
      drawText(g, 96, OPTION_TEXT1_Y, 144, 1, 36, true, 384, FontManager.instance.getFontHeight(1) >> 1);
      drawText(g, 96, OPTION_TEXT2_Y, 101, 1, 36, true, 384, FontManager.instance.getFontHeight(1) >> 1);
      break;
    case 5:
      fillBackground(g, (byte)1);
      drawHelpText(g, 154, 152);
      break;
    case 6:
      fillBackground(g, (byte)1);
      // With restartRequest set this screen asks to confirm a restart. Otherwise its text depends
      // on whether the game is paused.
      if (restartRequest)
        drawText(g, 240, 200, 124, 1, 33, true, 384, FontManager.instance.getFontHeight(1) >> 1);
      else
        drawText(g, 240, 200, SimpleCanvas.paused ? 182 : 40, 1, 33, true, 384, FontManager.instance.getFontHeight(1) >> 1);
      break;
    case 1:
      fillBackground(g, (byte)0);
      break;
    case 7:
      fillBackground(g, (byte)1);
      drawText(g, 240, 200, 172, 1, 33, true, 384, FontManager.instance.getFontHeight(1) >> 1);
      break;
    case 8:
      fillBackground(g, (byte)1);
      drawText(g, 240, 200, 121, 1, 33, true, 384, FontManager.instance.getFontHeight(1) >> 1);
      break;
    case 9:
      fillBackground(g, (byte)1);
      break;
    case 10:
    {
      fillBackground(g, (byte)1);

      // Scales the statistics layout once: width by 480 / 360 and the y values by AppHeight / 640.
      // A width of 340 becomes 453, and the margin becomes (480 - 407) >> 1 = 36.
      if (!this.resize_stats)
      {
        STATISTIC_WIDTH = ((short)(STATISTIC_WIDTH * 480 / 360));
        STATISTIC_HEIGHT = ((short)(STATISTIC_HEIGHT * SimpleCanvas.AppHeight / 640));
        STATISTIC_OFFSET = ((short)(STATISTIC_OFFSET * SimpleCanvas.AppHeight / 640));

        STATISTIC_LINE_GAP = ((short)(STATISTIC_LINE_GAP * SimpleCanvas.AppHeight / 640));
        STATISTIC_GAP = ((short)(480 - STATISTIC_WIDTH * 9 / 10 >> 1));

        STATS_TEXT1_Y = ((short)(STATS_TEXT1_Y * SimpleCanvas.AppHeight / 640));
        STATS_TEXT2_Y = ((short)(STATS_TEXT2_Y * SimpleCanvas.AppHeight / 640));
        STATS_TEXT3_Y = ((short)(STATS_TEXT3_Y * SimpleCanvas.AppHeight / 640));
        STATS_TEXT4_Y = ((short)(STATS_TEXT4_Y * SimpleCanvas.AppHeight / 640));

        this.resize_stats = true;
      }

      SimpleCanvas.instance.drawHintFrame(g, STATISTIC_WIDTH, STATISTIC_HEIGHT);

      try
      {
        drawButton(g, 80, 10, 320, SimpleMidlet.BUTTON_HEIGHT, false, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight, false, ResourceManager.getStringData(38, SimpleCanvas.m_Texts), true);
      } catch (Exception e) {
      }
      // Half a font height, passed as the gap argument of each statistics text.
      int lineheight = FontManager.instance.getFontHeight(1) >> 1;
      System.out.println("+++++++++lineheight = " + lineheight);

      // Labels are indented by the margin plus half a table cell and wrapped to the space left of
      // STATISTIC_LINE_GAP.
      drawText(g, STATISTIC_GAP + (this.m_StatisticsImageW >> 1), STATS_TEXT1_Y, 116, 1, 36, true, STATISTIC_LINE_GAP - (STATISTIC_GAP + (this.m_StatisticsImageW >> 1)), lineheight);
      drawText(g, STATISTIC_GAP + (this.m_StatisticsImageW >> 1), STATS_TEXT2_Y, 117, 1, 36, true, STATISTIC_LINE_GAP - (STATISTIC_GAP + (this.m_StatisticsImageW >> 1)), lineheight);
      drawText(g, STATISTIC_GAP + (this.m_StatisticsImageW >> 1), STATS_TEXT3_Y, 118, 1, 36, true, STATISTIC_LINE_GAP - (STATISTIC_GAP + (this.m_StatisticsImageW >> 1)), lineheight);
      drawText(g, STATISTIC_GAP + (this.m_StatisticsImageW >> 1), STATS_TEXT4_Y, 119, 1, 36, true, STATISTIC_LINE_GAP - (STATISTIC_GAP + (this.m_StatisticsImageW >> 1)), lineheight);

      // Values are centred in the column between STATISTIC_LINE_GAP and the right margin. The time
      // is shown as minutes and two-digit seconds, so 125 becomes 2:05 and 60 becomes 1:00.
      drawText(g, STATISTIC_LINE_GAP + (480 - STATISTIC_LINE_GAP - STATISTIC_GAP >> 1), STATS_TEXT1_Y, "" + GameField.last_level_time / 60 + ":" + ((GameField.last_level_time % 60 > 9) ? new StringBuilder().append("").append(GameField.last_level_time % 60).toString() : new StringBuilder().append("0").append(GameField.last_level_time % 60).toString()), 1, 33, true, 384, lineheight);
      drawText(g, STATISTIC_LINE_GAP + (480 - STATISTIC_LINE_GAP - STATISTIC_GAP >> 1), STATS_TEXT2_Y, "" + GameField.last_level_timebonus, 1, 33, true, 384, lineheight);
      drawText(g, STATISTIC_LINE_GAP + (480 - STATISTIC_LINE_GAP - STATISTIC_GAP >> 1), STATS_TEXT3_Y, "" + GameField.last_level_score, 1, 33, true, 384, lineheight);
      drawText(g, STATISTIC_LINE_GAP + (480 - STATISTIC_LINE_GAP - STATISTIC_GAP >> 1), STATS_TEXT4_Y, "" + SimpleCanvas.g_points, 1, 33, true, 384, lineheight);
      break;
    }
    case 11:
      fillBackground(g, (byte)1);
      drawHelpText(g, 187, 186);
      break;
    case 12:
      fillBackground(g, (byte)1);
      break;
    case 15:
      fillBackground(g, (byte)1);
      // Hint display is on while these states show; processAction turns it off when the state is
      // left.
      SimpleCanvas.showHint = true;
      break;
    case 16:
      fillBackground(g, (byte)1);
      SimpleCanvas.showHint = true;
    }

    // Each item's label is menuTextId[state][item][selected option]. Type 0 items are drawn as
    // buttons and the rest as triggers; triggers in state 4 use the header look and all others the
    // button look.
    int length = this.menuLayouts[this.m_bCurrentState].length;
    try {
      for (int i = 0; i < length; i++)
      {
        if (this.menuLayouts[this.m_bCurrentState][i][0] == 0)
        {
          // When SimpleCanvas.mg_link is null, the main menu's third button and any after it are
          // not drawn.
          if ((this.m_bCurrentState == 3) && (i == 2) && (SimpleCanvas.mg_link == null)) {
            break;
          }
          drawButton(g, this.menuLayouts[this.m_bCurrentState][i][3], this.menuLayouts[this.m_bCurrentState][i][4], this.menuLayouts[this.m_bCurrentState][i][5], this.menuLayouts[this.m_bCurrentState][i][6], this.selectedLayoutItem == i, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, ResourceManager.getStringData(this.menuTextId[this.m_bCurrentState][i][this.menuLayouts[this.m_bCurrentState][i][1]], SimpleCanvas.m_Texts), false);
        }
        else
        {
          drawTrigger(g, this.menuLayouts[this.m_bCurrentState][i][3], this.menuLayouts[this.m_bCurrentState][i][4], this.menuLayouts[this.m_bCurrentState][i][5], this.menuLayouts[this.m_bCurrentState][i][6], this.selectedLayoutItem == i, this.m_bCurrentState != 4, ResourceManager.getStringData(this.menuTextId[this.m_bCurrentState][i][this.menuLayouts[this.m_bCurrentState][i][1]], SimpleCanvas.m_Texts), (short)this.menuLayouts[this.m_bCurrentState][i][0]);
        }
      }
    }
    catch (Exception ex) {
      // A failure here is only printed; the frame and the input handling below still run.
      System.out.println(ex);
    }

    SimpleCanvas.drawFrame(g, SimpleCanvas.TOP_FRAME_HEIGHT);

    // A softkey-chosen item fires through the key 8 path of keyboardEvent once more than 500 ms of
    // update time have passed since the press.
    if ((this.showSoftkeyAction) && (this.softkeyPressed) && (this.softkeyTime > 500)) {
      keyboardEvent(0, 8);
    }
    // Counts down any touched item, which was drawn pressed above, and fires it when due.
    processSelectedItem();
  }

  /**
   * Draws scrolling text between the header and the bottom button row, with a header caption. It
   * also applies drag momentum: scrollHelpY moves by dragSpeedY each frame, the speed loses 10%
   * per frame and drops to zero below 1 px per frame.
   */
  void drawHelpText(Graphics g, int text_id, int caption_id)
  {
    HELP_TEXT_GAP = 10;
    HELP_TEXT_Y = (short)(SimpleCanvas.m_HeaderElementHeight + 10 + 5);
    short textRegionY0 = HELP_TEXT_Y;
    int textRegionHeight = 800 - SimpleMidlet.BUTTON_HEIGHT - 5 - textRegionY0;

    // textHeight is how far the wrapped text overflows the region, plus one line. With a region of
    // 600, text of 1000 and a line of 20 it is 420, so upward scrolling stops near -420. The limit
    // is checked before moving, so one frame's step can pass it.
    int textHeight = SimpleCanvas.getTextHeight(text_id, 480 - (HELP_TEXT_GAP << 1), 0) - textRegionHeight + FontManager.getInstance(0).getFontHeight(0);
    if ((this.scrollHelpY < -textHeight) && (SimpleCanvas.dragSpeedY < 0.0F))
    {
      SimpleCanvas.dragSpeedY = 0.0F;
    }

    this.scrollHelpY = ((int)(this.scrollHelpY + SimpleCanvas.dragSpeedY));

    // The text never scrolls below its start position.
    if (this.scrollHelpY > 0)
    {
      this.scrollHelpY = 0;
    }

    if ((SimpleCanvas.dragSpeedY < 1.0F) && (SimpleCanvas.dragSpeedY > -1.0F))
    {
      SimpleCanvas.dragSpeedY = 0.0F;
    }

    SimpleCanvas.dragSpeedY *= 0.9F;

    // Clips to the text region so scrolled lines cannot paint over the header or buttons; the clip
    // is set back to full screen afterwards.
    g.setClip(0, textRegionY0, 480, textRegionHeight);
    try
    {
      int y = HELP_TEXT_Y + this.scrollHelpY;
      drawText(g, 240, y + FontManager.getInstance(0).getFontHeight(0), text_id, 0, 33, true, 480 - (HELP_TEXT_GAP << 1), FontManager.instance.getFontHeight(0) / 3);
    }
    catch (Exception e) {
      System.out.println("error in text");
    }
    g.setClip(0, 0, 480, SimpleCanvas.AppHeight);
    try
    {
      // A negative caption_id skips the caption.
      if (caption_id >= 0)
        drawButton(g, 80, 10, 320, SimpleCanvas.m_HeaderElementHeight, false, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight, false, ResourceManager.getStringData(caption_id, SimpleCanvas.m_Texts), true);
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Draws an option selector. Unless trigger_type is 3, a button body narrowed by one arrow width
   * on each side is drawn first, then the left and right arrows from arrows.png, using the second
   * row of cells when active. Anchor 6 is Graphics VCENTER | LEFT, so the arrows are centred
   * vertically on the item.
   */
  void drawTrigger(Graphics g, int x, int y, int width, int height, boolean active, boolean mainmenu, String text, short trigger_type)
  {
    if (trigger_type != 3)
    {
      // mainmenu selects the button image with its active row; otherwise the header image is used,
      // which never shows an active look.
      if (mainmenu)
        drawButton(g, x + SimpleCanvas.m_ButtonArrowWidth, y, width - (SimpleCanvas.m_ButtonArrowWidth << 1), height, active, SimpleCanvas.m_ButtonImage, SimpleCanvas.m_ButtonElementWidth, SimpleCanvas.m_ButtonElementHeight, true, text, false);
      else {
        drawButton(g, x + SimpleCanvas.m_ButtonArrowWidth, y, width - (SimpleCanvas.m_ButtonArrowWidth << 1), height, active, SimpleCanvas.m_HeaderImage, SimpleCanvas.m_HeaderElementWidth, SimpleCanvas.m_HeaderElementHeight, false, text, false);
      }

    }

    int prev_btn_t = active ? SimpleCanvas.m_ButtonArrowHeight : 0;

    g.drawRegion(SimpleCanvas.m_ButtonArrowImage, 0, prev_btn_t, SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight, 0, x, y + (height >> 1), 6);

    int next_btn_t = active ? SimpleCanvas.m_ButtonArrowHeight : 0;

    g.drawRegion(SimpleCanvas.m_ButtonArrowImage, SimpleCanvas.m_ButtonArrowWidth, next_btn_t, SimpleCanvas.m_ButtonArrowWidth, SimpleCanvas.m_ButtonArrowHeight, 0, x + width - SimpleCanvas.m_ButtonArrowWidth, y + (height >> 1), 6);
  }

  /**
   * Handles one key event. A softkey picks an item for the state and arms it for draw to fire
   * later, and key codes then move focus, step a trigger's option or activate the focused item.
   * Both checks run on the same call, so one event can do both.
   */
  void keyboardEvent(int soft_key, int key)
  {
    // Each event disarms any pending softkey action; only a softkey press below arms it again.
    this.softkeyPressed = false;
    this.showSoftkeyAction = false;
    if (soft_key == SimpleCanvas.SOFTKEY_LEFT)
    {
      this.softkeyTime = 0;
      this.softkeyPressed = true;
      switch (this.m_bCurrentState)
      {
      case 1:
        this.menuLayoutItem = 1;
        this.showSoftkeyAction = true;
        break;
      case 3:
        this.menuLayoutItem = 0;
        this.showSoftkeyAction = true;
        break;
      case 7:
        this.menuLayoutItem = 1;
        this.showSoftkeyAction = true;
        break;
      case 8:
        this.menuLayoutItem = 0;
        this.showSoftkeyAction = true;
        break;
      case 4:
        this.menuLayoutItem = 2;
        this.showSoftkeyAction = true;
        break;
      case 6:
        this.menuLayoutItem = 0;
        this.showSoftkeyAction = true;
        break;
      case 10:
        this.menuLayoutItem = 0;
        this.showSoftkeyAction = true;
        break;
      case 2:
        this.menuLayoutItem = 0;
        this.showSoftkeyAction = true;
        break;
      default:
        break;
      }
    }if (soft_key == SimpleCanvas.SOFTKEY_RIGHT)
    {
      this.softkeyTime = 0;
      this.softkeyPressed = true;
      switch (this.m_bCurrentState) {
      case 7:
        this.menuLayoutItem = 0;
        this.showSoftkeyAction = true;
        break;
      case 2:
        this.menuLayoutItem = 1;
        this.showSoftkeyAction = true;
        break;
      case 3:
        this.menuLayoutItem = 0;
        // The right softkey on the main menu sets item 0's option to its last value, count - 1 =
        // 5.
        this.menuLayouts[3][this.menuLayoutItem][1] = (short)(this.menuLayouts[3][this.menuLayoutItem][2] - 1);
        this.showSoftkeyAction = true;
        break;
      case 5:
        this.menuLayoutItem = 0;
        this.showSoftkeyAction = true;
        break;
      case 4:
        this.menuLayoutItem = 2;
        this.showSoftkeyAction = true;
        break;
      case 6:
        this.menuLayoutItem = 1;
        this.showSoftkeyAction = true;
        break;
      case 8:
        this.menuLayoutItem = 1;
        this.showSoftkeyAction = true;
        break;
      case 11:
        this.menuLayoutItem = 0;
        this.showSoftkeyAction = true;
        break;
      case 9:
        this.menuLayoutItem = 0;
        this.showSoftkeyAction = true;
        break;
      }

    }

    // Key 6 or softkey code 56 moves focus forward; key 1 or code 50 moves it back.
    if ((6 == key) || (56 == soft_key))
    {
      NextElement();
    }

    // On a trigger item, whose type is above 0, keys 2/52 and 5/54 step its option back or
    // forward; on a button they move focus instead.
    if ((2 == key) || (52 == soft_key))
    {
      if (this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][0] > 0)
        processTrigger(true);
      else {
        PrevElement();
      }
    }
    if ((5 == key) || (54 == soft_key))
    {
      if (this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][0] > 0)
        processTrigger(false);
      else {
        NextElement();
      }
    }
    if ((1 == key) || (50 == soft_key))
    {
      PrevElement();
    }
    // Activation runs only for items of type 0 and 1; type 2 triggers change only by stepping.
    if ((8 == key) || (53 == soft_key))
    {
      if ((this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][0] == 0) || (this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][0] == 1))

        processAction();
    }
  }

  /**
   * Menu key: on the main menu it runs item 1, which opens state 12, and on state 9 it runs item
   * 0. Other states ignore it.
   */
  void menu()
  {
    switch (this.m_bCurrentState) {
    case 3:
      this.menuLayoutItem = 1;
      processAction();

      return;
    case 9:
      this.menuLayoutItem = 0;
      processAction();

      return;
    }
  }

  /**
   * Carries out the focused item of the current state. Most branches set a new state and focus,
   * some change shared values on SimpleCanvas and save them, and those that leave the menu set
   * SimpleCanvas.currentState. Several branches test menuLayoutItem again after changing it, so
   * the order of the ifs matters.
   */
  void processAction()
  {
    // Every action plays sound 4, except on the language and sound request screens.
    if ((this.m_bCurrentState != 1) && (this.m_bCurrentState != 2))
      SimpleCanvas.playSound(4);
    switch (this.m_bCurrentState)
    {
    case 1:
      // The focused item index is used as the language index into SimpleCanvas.lanpacks.
      SimpleCanvas.currentLangpack = this.menuLayoutItem;

      try {
        // The old pack is dropped and gc requested before the new one loads, so both need not be
        // held at once.
        SimpleCanvas.m_Texts = null;
        c2ma.android.J2MEProxy.gc();
        SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");

        SimpleCanvas.SaveData();
      } catch (Exception ex) {
        ErrorReporter.report(ex);
      }

      this.m_bCurrentState = 2;
      this.menuLayoutItem = 0;

      break;
    case 2:
      if (this.menuLayoutItem == 0)
      {
        SimpleCanvas.g_enablesound = true;
        // Enabling sound keeps a nonzero sound type and uses 1 when none was set.
        SimpleCanvas.g_soundtype = (byte)(SimpleCanvas.g_soundtype > 0 ? SimpleCanvas.g_soundtype : 1);
      }
      if (this.menuLayoutItem == 1)
      {
        SimpleCanvas.g_enablesound = false;
        SimpleCanvas.g_soundtype = 0;
      }

      // Keeps the options screen trigger in step with this choice.
      this.menuLayouts[4][0][1] = SimpleCanvas.g_soundtype;

      this.m_bCurrentState = 3;
      this.menuLayoutItem = 0;

      break;
    case 3:
      if (this.menuLayoutItem == 0)
      {
        // Resets the run without saving and enters game state 1. resetGame clears g_ispy first, so
        // the check picks state 1 here.
        if (SimpleCanvas.g_newGame || SimpleMidlet.gDemoVersion)
        {
          resetGame(false);
          SimpleCanvas.currentState = (byte)(SimpleCanvas.g_ispy == 0 ? 1 : 2);

          releaseMenu();
        }
        else
        {
          // Otherwise the continue screen, state 7, asks how to go on.
          this.m_bCurrentState = 7;
          this.menuLayoutItem = 0;
        }
      }
      if (this.menuLayoutItem == 1)
      {
        this.m_bCurrentState = 12;
        this.menuLayoutItem = 0;
      }

      // Item 2 only sets performRequest; update calls performMG at its end.
      if (this.menuLayoutItem != 2)
        break;
      this.performRequest = true;
      break;
    case 5:
      if (this.menuLayoutItem == 0)
      {
        // Returns to the screen help was opened from: the pause screen with item 2 focused, or
        // state 12.
        if (SimpleCanvas.paused)
        {
          this.m_bCurrentState = 9;
          this.menuLayoutItem = 2;
        }
        else
        {
          this.m_bCurrentState = 12;
          this.menuLayoutItem = 0;
        }
      }
      break;
    case 4:
      // Only item 2 commits; the triggers have already applied their values through
      // processTrigger.
      if (this.menuLayoutItem != 2) break;
      if (SimpleCanvas.paused)
      {
        this.m_bCurrentState = 9;
        this.menuLayoutItem = 3;
      }
      else
      {
        this.m_bCurrentState = 12;
        this.menuLayoutItem = 0;
      }

      // Copies the trigger options back into the settings; option 0 of the second trigger makes
      // g_skiphints true.
      SimpleCanvas.g_soundtype = (byte)this.menuLayouts[4][0][1];
      SimpleCanvas.g_skiphints = (this.menuLayouts[4][1][1] == 0);

      SimpleCanvas.midlet_instance.updateMGState();

      SimpleCanvas.SaveData();
      break;
    case 6:
      // While paused, this screen confirms either a restart or leaving the game. When not paused
      // it leads to state 3 or ends the application.
      if (SimpleCanvas.paused)
      {
        if (restartRequest)
        {
          if (this.menuLayoutItem == 0)
          {
            // With no lives left the whole run is reset. g_location restarts at
            // MAP_OFFSETS[ispy_location], one further when ispy_location is above 0, and both wrap
            // to 0 past 53.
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
              SimpleCanvas.g_location = SimpleCanvas.MAP_OFFSETS[SimpleCanvas.ispy_location];

              if (SimpleCanvas.ispy_location > 0)
              {
                SimpleCanvas.g_location += 1;
                if (SimpleCanvas.g_location > 53)
                {
                  SimpleCanvas.g_location = 0;
                  SimpleCanvas.ispy_location = 0;
                }
              }
            }
            else
            {
              // Otherwise the restart costs one life.
              SimpleCanvas.g_lives = (byte)(SimpleCanvas.instance.field.gameLives - 1);
            }

            // Only game state 1 has a field to rebuild. Control then returns to the previous game
            // state with music restarted.
            if (SimpleCanvas.previousState == 1)
            {
              SimpleCanvas.instance.field.initGameField();
            }

            SimpleCanvas.currentState = SimpleCanvas.previousState;
            // Parks the menu in state 14 with drawing off while the game runs.
            this.m_bCurrentState = 14;
            this.redraw = false;
            SimpleCanvas.paused = false;
            SimpleCanvas.playMusic(131072);
            this.menuLayoutItem = 0;

            noLives = false;
          }
          else
          {
            // Declining returns to the pause screen with the restart item focused.
            this.m_bCurrentState = 9;
            this.menuLayoutItem = 1;
          }
          restartRequest = false;
        }
        else
        {
          // Item 1 declines and returns to pause with item 4 focused. Item 0 releases the game
          // field and unpauses, leaving state 14, whose update rebuilds and shows the main menu.
          this.m_bCurrentState = (byte)(this.menuLayoutItem == 1 ? 9 : 14);

          if (14 == this.m_bCurrentState)
          {
            SimpleCanvas.instance.field.releaseGameField();
            SimpleCanvas.paused = false;

            this.menuLayoutItem = 0;
          }
          else
          {
            this.menuLayoutItem = 4;
          }
        }
      }
      else
      {
        // Outside a paused game, item 1 returns to the main menu and item 0 sets -1, which ends
        // the application below.
        this.m_bCurrentState = (byte)(this.menuLayoutItem == 1 ? 3 : -1);
        this.menuLayoutItem = 0;
      }
      if (this.m_bCurrentState != -1)
        break;
      this.redraw = false;
      try
      {
        // Failures of destroyApp are ignored.
        SimpleCanvas.midlet_instance.destroyApp(false);
      }
      catch (Exception ex)
      {
      }break;
    case 7:
      // Item 1 opens the new-game confirmation with item 1 focused; the check after it then sees 1
      // and stops.
      if (this.menuLayoutItem == 1)
      {
        this.m_bCurrentState = 8;
        this.menuLayoutItem = 1;
      }
      if (this.menuLayoutItem != 0) break;
      // Item 0 continues the saved run in game state 1, or in state 2 with GameISpy told to
      // continue when g_ispy is 1.
      SimpleCanvas.currentState = (byte)(SimpleCanvas.g_ispy == 0 ? 1 : 2);
      if (SimpleCanvas.g_ispy == 1)
      {
        GameISpy.continue_game = true;
      }
      releaseMenu();
      break;
    case 8:
      // Confirmed: the menu is released, progress gets the same resets as resetGame(false), and
      // the game enters state 1. State 13 overrides the 14 that releaseMenu set.
      if (this.menuLayoutItem == 0)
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
          {
            SimpleCanvas.g_hints[i] = false;
          }
        }

        SimpleCanvas.currentState = 1;
        this.m_bCurrentState = 13;
      }
      if (this.menuLayoutItem != 1) break;
      this.m_bCurrentState = 7;
      this.menuLayoutItem = 0;
      break;
    case 9:
      if (this.menuLayoutItem == 1)
      {
        if (SimpleCanvas.previousState == 1)
        {
          // A restart asks for confirmation while startTime >> 1 is above currentTime; for example
          // 120 and 50 gives 60 > 50. Otherwise the field restarts at once with amulet energy
          // cleared.
          if (SimpleCanvas.instance.field.startTime >> 1 > SimpleCanvas.instance.field.currentTime)
          {
            restartRequest = true;
            noLives = SimpleCanvas.instance.field.gameLives < 2;
            this.m_bCurrentState = 6;
          }
          else
          {
            noLives = false;
            restartRequest = false;

            SimpleCanvas.g_amuletEnergy = 0;

            SimpleCanvas.instance.field.initGameField();
            SimpleCanvas.currentState = SimpleCanvas.previousState;

            this.m_bCurrentState = 14;
            this.redraw = false;
            SimpleCanvas.paused = false;
            SimpleCanvas.playMusic(131072);

            this.menuLayoutItem = 0;
          }
        }

        // Previous state 2 restarts through ispy at the current ispy_location, without
        // confirmation.
        if (SimpleCanvas.previousState == 2)
        {
          SimpleCanvas.instance.ispy.restart(SimpleCanvas.ispy_location);

          SimpleCanvas.currentState = SimpleCanvas.previousState;
          this.m_bCurrentState = 14;
          this.redraw = false;
          SimpleCanvas.paused = false;
          SimpleCanvas.playMusic(131072);

          this.menuLayoutItem = 0;
        }
      }
      else if (this.menuLayoutItem == 3)
      {
        this.m_bCurrentState = 4;

        // Snapshots the settings when options opens from pause; state 12 does the same.
        this.tempLangpack = SimpleCanvas.currentLangpack;
        this.tempSoundType = SimpleCanvas.g_soundtype;
        this.tempShowHint = SimpleCanvas.g_skiphints;

        this.menuLayoutItem = 0;
      }
      else if (this.menuLayoutItem == 2)
      {
        this.m_bCurrentState = 5;
        this.menuLayoutItem = 0;
        // Resets the help trigger option and the scroll so help opens at the top.
        this.menuLayouts[this.m_bCurrentState][0][1] = 0;

        this.scrollHelpY = 0;
      }
      else
      {
        if (this.menuLayoutItem == 0)
        {
          // Item 0 resumes the game unchanged.
          SimpleCanvas.currentState = SimpleCanvas.previousState;
          this.m_bCurrentState = 14;
          this.redraw = false;
          SimpleCanvas.paused = false;
          SimpleCanvas.playMusic(131072);

          this.menuLayoutItem = 0;
        }
        // Item 4 abandons the game: it releases the field and goes to state 14, which rebuilds the
        // main menu.
        if (this.menuLayoutItem != 4) break;
        this.m_bCurrentState = 14;
        SimpleCanvas.instance.field.releaseGameField();
        SimpleCanvas.paused = false;
        this.menuLayoutItem = 0;
      }
      break;
    case 10:
      // Any action on the statistics screen returns to the game.
      SimpleCanvas.currentState = SimpleCanvas.previousState;
      this.m_bCurrentState = 14;
      this.menuLayoutItem = 0;
      this.redraw = false;
      break;
    case 11:
      if (this.menuLayoutItem != 0) break;
      this.m_bCurrentState = 12;
      this.menuLayoutItem = 0;
      break;
    case 12:
      // Every screen entered from here starts its text unscrolled.
      this.scrollHelpY = 0;
      if (this.menuLayoutItem == 0)
      {
        this.m_bCurrentState = 4;

        this.tempLangpack = SimpleCanvas.currentLangpack;
        this.tempSoundType = SimpleCanvas.g_soundtype;
        this.tempShowHint = SimpleCanvas.g_skiphints;

        this.menuLayoutItem = 0;
      }
      if (this.menuLayoutItem == 1)
      {
        this.m_bCurrentState = 5;
        this.menuLayoutItem = 0;
        this.menuLayouts[this.m_bCurrentState][0][1] = 0;

        this.scrollHelpY = 0;
      }
      if (this.menuLayoutItem == 2)
      {
        this.m_bCurrentState = 11;
        this.menuLayoutItem = 0;
        this.scrollHelpY = 0;
      }
      if (this.menuLayoutItem != 3) break;
      this.m_bCurrentState = 3;
      this.menuLayoutItem = 0;
      break;
    case 15:
      SimpleCanvas.showHint = false;
      if (this.menuLayoutItem == 0)
      {
        // Item 0 also requests performMG; both items leave through state 14.
        this.performRequest = true;
        this.m_bCurrentState = 14;
        this.menuLayoutItem = 0;
      }
      else if (this.menuLayoutItem == 1)
      {
        this.m_bCurrentState = 14;
        this.menuLayoutItem = 0;
      }
      break;
    case 16:
      SimpleCanvas.showHint = false;
      // Only item 0 leaves; the cases for states 13 and 14 below are empty.
      if (this.menuLayoutItem != 0) break;
      this.m_bCurrentState = 14;
      this.menuLayoutItem = 0;
    case 13:
    case 14:
    }
  }

  /**
   * Fires a touched item after a delay. With the counter at 3 it returns on three calls (3, 2, 1)
   * and acts on the fourth, leaving the counter at -1. The item then takes focus: a button acts, a
   * type 1 trigger steps back in its left quarter, forward in its right quarter and acts in
   * between, and other triggers only step.
   */
  void processSelectedItem()
  {
    if (this.selectedLayoutItem >= 0)
    {
      if (this.selectedLayoutItemCounter-- > 0)
      {
        return;
      }

      this.menuLayoutItem = this.selectedLayoutItem; this.selectedLayoutItem = -1;
      if (this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][0] == 0)
      {
        processAction();
      }
      else if (this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][0] == 1)
      {
        // Example: x 20 and width 440 give a quarter of 110. A touch at x 100 is d 80 and steps
        // back, x 400 is d 380 > 330 and steps forward, and x 200 falls in the middle.
        int d = this.selectedLayoutItemX - this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][3];

        if (d < this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][5] >> 2)
        {
          processTrigger(true);
        }
        else if (d > (this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][5] >> 2) * 3)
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
        int d = this.selectedLayoutItemX - this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][3];

        if (d < this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][5] >> 2)
        {
          processTrigger(true);
        }
        else if (d > (this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][5] >> 2) * 3)
        {
          processTrigger(false);
        }
      }
    }
  }

  /**
   * Steps the focused trigger's option with wraparound, then copies the options screen's triggers
   * into the sound and hint settings. That copy runs in every state.
   */
  void processTrigger(boolean prev)
  {
    if (prev)
    {
      // Stepping back from 0 wraps to count - 1, for example to 5 of 6.
      this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1] = (short)(this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1] - 1 >= 0 ? this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1] - 1 : this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][2] - 1);

      // Unless mg_menu is set, an option labelled with text id 169 is passed by one more step in
      // the same direction.
      if (!SimpleCanvas.mg_menu)
      {
        if (this.menuTextId[this.m_bCurrentState][this.menuLayoutItem][this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1]] == 169)
        {
          this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1] = (short)(this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1] - 1 >= 0 ? this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1] - 1 : this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][2] - 1);
        }
      }
    }
    else
    {
      this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1] = (short)(this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1] + 1 < this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][2] ? this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1] + 1 : 0);
      if (!SimpleCanvas.mg_menu)
      {
        if (this.menuTextId[this.m_bCurrentState][this.menuLayoutItem][this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1]] == 169)
        {
          this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1] = (short)(this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1] + 1 < this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][2] ? this.menuLayouts[this.m_bCurrentState][this.menuLayoutItem][1] + 1 : 0);
        }

      }

    }

    // A changed sound type stops all sound, takes the new type and turns sound on. startMusic
    // follows paused, so update starts menu music again only when the game is not paused.
    if (SimpleCanvas.g_soundtype != this.menuLayouts[4][0][1])
    {
      SimpleCanvas.stopAll();
      SimpleCanvas.g_soundtype = (byte)this.menuLayouts[4][0][1];

      this.startMusic = SimpleCanvas.paused;

      SimpleCanvas.g_enablesound = true;
    }
    // Option 1 of the hints trigger clears g_skiphints; any other value sets it.
    SimpleCanvas.g_skiphints = (this.menuLayouts[4][1][1] != 1);
  }

  /**
   * Stops menu drawing, drops the background and logo references and parks the menu in state 14.
   * It then requests gc and blocks the calling thread for 500 ms, ignoring exceptions from either.
   */
  void releaseMenu()
  {
    this.redraw = false;
    this.startMusic = false;
    this.m_BackgroundImage = null;
    m_LogoImage = null;
    this.m_bCurrentState = 14;
    try {
      c2ma.android.J2MEProxy.gc();
      try {
        Thread.sleep(500L);
      }
      catch (Exception ex) {
      }
    }
    catch (Exception ex)
    {
    }
  }

  /**
   * Resets run progress on SimpleCanvas for a new game: 3 lives and zero points, items, artefacts,
   * location and cycle. The 20 hint flags are cleared only when g_hints_update is set, and data is
   * saved only when saveData is true.
   */
  void resetGame(boolean saveData)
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
      {
        SimpleCanvas.g_hints[i] = false;
      }
    }

    if (saveData)
    {
      SimpleCanvas.SaveData();
    }
  }

  /**
   * Hit-tests a touch against the current state's items with edges included, so an item spans x to
   * x + width and y to y + height. The first hit becomes pending with a delay of 3; a miss changes
   * nothing. The y values compared are the ones scaled by createMenu.
   */
  void touchEvent(int x, int y)
  {
    int length = this.menuLayouts[this.m_bCurrentState].length;

    for (int i = 0; i < length; i++)
    {
      if ((x < this.menuLayouts[this.m_bCurrentState][i][3]) || (y < this.menuLayouts[this.m_bCurrentState][i][4])) {
        continue;
      }
      if ((x > this.menuLayouts[this.m_bCurrentState][i][3] + this.menuLayouts[this.m_bCurrentState][i][5]) || (y > this.menuLayouts[this.m_bCurrentState][i][4] + this.menuLayouts[this.m_bCurrentState][i][6]))
      {
        continue;
      }

      this.selectedLayoutItem = (byte)i; this.selectedLayoutItemX = x;
      this.selectedLayoutItemCounter = 3;

      break;
    }
  }

  /**
   * Per-frame logic: adds dt to softkeyTime, picks music for the state, and loads the menu in
   * states 0 and 14. A pending performRequest is served at the end, whatever the state.
   */
  void update(long dt)
  {
    this.softkeyTime = ((int)(this.softkeyTime + dt));

    SimpleCanvas.setMusic(-1, true);

    switch (this.m_bCurrentState)
    {
    case 3:
    case 4:
    case 5:
    case 7:
    case 8:
    case 11:
    case 12:
    case 15:
    case 16:
      SimpleCanvas.setMusic(10, true);
      // playSound(131072) runs once until startMusic is cleared by createMenu, releaseMenu or
      // processTrigger.
      if ((!this.startMusic) && (!SimpleCanvas.paused))
      {
        SimpleCanvas.playSound(131072);
        this.startMusic = true;
      }
      break;
    case 9:
      SimpleCanvas.stopAll();
      break;
    case 10:
      SimpleCanvas.setMusic(11, true);
      break;
    case 14:
      // State 14 rebuilds the menu resources behind the loading display and then shows the main
      // menu.
      SimpleCanvas.initLoading((byte)15);

      createMenu();
      SimpleCanvas.loadingUpdate();
      this.m_bCurrentState = 3;

      this.redraw = true;
      break;
    case 0:
      // The first update starts the splash with drawing off; the next one loads the language and
      // the menu.
      if (!this.showIntro)
      {
        this.redraw = false;
        SimpleCanvas.initSplash((byte)0, (byte)-1, (byte)0);

        this.showIntro = true;
      }
      else
      {
        SimpleCanvas.initLoading((byte)15);

        this.m_bCurrentState = 3;

        // Locale used when getAppProperty throws; only its first two letters are compared.
        String lang_pack_locale = "en-GB";
        try {
          lang_pack_locale = SimpleCanvas.midlet_instance.getAppProperty("microedition.locale");
        }
        catch (Exception ex)
        {
        }
        System.out.println("!!!!!!!!LANG" + lang_pack_locale);
        String local_code = lang_pack_locale.substring(0, 2).toLowerCase();
        SimpleCanvas.currentLangpack = 0;
        // Picks the last language pack whose name starts with the locale's language code, so de-DE
        // gives de. With no match, pack 0 stays selected.
        byte i = 0; for (byte sz = (byte)SimpleCanvas.lanpacks.length; i < sz; i = (byte)(i + 1))
        {
          if (SimpleCanvas.lanpacks[i].indexOf(local_code) != 0)
          {
            continue;
          }
          SimpleCanvas.currentLangpack = i;
        }

        try {
          System.out.println("SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack]" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack] + ",num=" + SimpleCanvas.currentLangpack);
          SimpleCanvas.m_Texts = ResourceManager.loadFullStringPack("CoA_MTF_" + SimpleCanvas.lanpacks[SimpleCanvas.currentLangpack], "UTF-8");
        } catch (Exception ex) {
          ErrorReporter.report(ex);
        }
        createMenu();
        SimpleCanvas.loadingUpdate();

        this.redraw = true;
      }
      break;
    default:
      break;
    }if (this.performRequest)
    {
      SimpleCanvas.midlet_instance.performMG();
      this.performRequest = false;
    }
  }

  /**
   * Draws a three-part button from cells elem_w wide: left cap, repeated middle and right cap. The
   * middle count is (width - 2 * elem_w) / elem_w + 1, so width 380 with elem_w 40 gives 8 tiles
   * covering 320 px, which the clip trims to the 300 px middle. The clip is reset to full screen
   * afterwards, and the text is centred within 90% of the width.
   */
  static void drawButton(Graphics g, int x, int y, int width, int height, boolean active, Image buttons, int elem_w, int elem_h, boolean button_look, String text, boolean header_text)
  {
    int mid_elems_num = (width - (elem_w << 1)) / elem_w + 1;
    g.setClip(x + elem_w, 0, width - (elem_w << 1), SimpleCanvas.AppHeight);
    // The second row of cells is used only when the item is active and has the button look.
    int tile_y = ((active) && (button_look) ? elem_h : 0);

    for (int i = 0; i < mid_elems_num; i++)
    {
      // Anchor 6 is Graphics VCENTER | LEFT, so cells are centred on the vertical middle of the
      // button.
      g.drawRegion(buttons, elem_w, tile_y, elem_w, elem_h, 0, x + (i + 1) * elem_w, y + (height >> 1), 6);
    }

    g.setClip(0, 0, 480, SimpleCanvas.AppHeight);

    g.drawRegion(buttons, 0, tile_y, elem_w, elem_h, 0, x, y + (height >> 1), 6);

    g.drawRegion(buttons, elem_w << 1, tile_y, elem_w, elem_h, 0, x + width - elem_w, y + (height >> 1), 6);

    FontManager.instance.drawString(g, ((active) && (button_look)) || (header_text) ? 1 : 0, text, x + width / 2, height / 2 + y + (FontManager.instance.getFontHeight((active) && (button_look) ? 1 : 0) >> 1), width * 9 / 10, 33);
  }

  /**
   * Tiles the area from y to the bottom with tile 0 in columns across 480 px, then draws tile 1 at
   * y at the top of each column.
   */
  static void drawMenu(Graphics g, int y)
  {
    for (int tx = 0; tx < 480; tx += m_TilesImage[0].getWidth())
    {
      for (int ty = y; ty < SimpleCanvas.AppHeight; ty += m_TilesImage[0].getHeight())
      {
        g.drawImage(m_TilesImage[0], tx, ty, 0);
      }

      g.drawImage(m_TilesImage[1], tx, y, 0);
    }
  }

  /**
   * Draws a text by id, wrapped to region_w when warp is set, with lines stacked one font height
   * apart from y. Demo builds show id 201 in place of 169. A failed lookup or wrap leaves the list
   * empty, so nothing is drawn.
   */
  static void drawText(Graphics g, int x, int y, int text_id, int font_id, int anchor, boolean warp, int region_w, int gap)
  {
    Vector l = new Vector();

    if ((text_id == 169) && (SimpleMidlet.gDemoVersion))
      text_id = 201;
    if (text_id != 187) {
      try
      {
        if (warp)
          l = FontManager.instance.wrapText(font_id, ResourceManager.getStringData(text_id, SimpleCanvas.m_Texts), region_w);
        else
          l.addElement(ResourceManager.getStringData(text_id, SimpleCanvas.m_Texts));
      }
      catch (Exception e) {
      }
      int dy = 0;
      for (int i = 0; i < l.size(); i++)
      {
        FontManager.instance.drawString(g, font_id, (String)l.elementAt(i), x, y + dy, anchor);
        dy += FontManager.instance.getFontHeight(font_id) + 0;
      }
    }
    else if (text_id == 187)
    {
      // The about text is prefixed with the application version
      String temp = null;
      try {
        temp = ResourceManager.getStringData(187, SimpleCanvas.m_Texts) + "\n";
        temp = SimpleCanvas.midlet_instance.getProperty("MIDlet-Version", "") + "\n" + temp;
      }
      catch (Exception e) {
        ErrorReporter.report(e);
      }
      try {
        if (warp) {
          // Wrapping width for this text is capped at 432.
          region_w = region_w > 432 ? 432 : region_w;
          l = FontManager.instance.wrapText(font_id, temp, region_w);
        } else {
          l.addElement(temp);
        }
      } catch (Exception e) {
      }
      int dy = 0;
      for (int i = 0; i < l.size(); i++)
      {
        FontManager.instance.drawString(g, font_id, (String)l.elementAt(i), x, y + dy, anchor);
        dy += FontManager.instance.getFontHeight(font_id) + 0;
      }
    }
  }

  /**
   * Lays out a given string the same way as the id version, with no id substitution.
   */
  static void drawText(Graphics g, int x, int y, String text, int font_id, int anchor, boolean warp, int region_w, int gap)
  {
    Vector l = new Vector();
    try
    {
      if (warp)
        l = FontManager.instance.wrapText(font_id, text, region_w);
      else
        l.addElement(text);
    }
    catch (Exception e) {
    }
    int dy = 0;
    for (int i = 0; i < l.size(); i++)
    {
      FontManager.instance.drawString(g, font_id, (String)l.elementAt(i), x, y + dy, anchor);
      dy += FontManager.instance.getFontHeight(font_id) + 0;
    }
  }

  /**
   * Tiles the background in columns as wide as m_Back[0]. Mode 1 fills from the top with
   * m_Back[3]. Mode 0 draws m_Back[0] at the top and m_Back[1] downward, and once the space left
   * is at most one tile it adds m_Back[2], stepping by m_Back[1]'s height.
   */
  static void fillBackground(Graphics g, byte orange_txt)
  {
    int background_id = 1;
    if (orange_txt == 1)
      background_id = 3;
    for (int x = 0; x < 480; x += SimpleCanvas.m_Back[0].getWidth())
    {
      int start_H = 0;

      if (orange_txt == 0)
      {
        g.drawImage(SimpleCanvas.m_Back[0], x, 0, 0);
        start_H += SimpleCanvas.m_Back[0].getHeight();
      }

      for (int y = start_H; y < SimpleCanvas.AppHeight; )
      {
        g.drawImage(SimpleCanvas.m_Back[background_id], x, y, 0);
        y += SimpleCanvas.m_Back[background_id].getHeight();

        if ((orange_txt == 0) && 
          (SimpleCanvas.AppHeight - y <= SimpleCanvas.m_Back[background_id].getHeight()))
        {
          g.drawImage(SimpleCanvas.m_Back[2], x, y, 0);
          y += SimpleCanvas.m_Back[background_id].getHeight();
        }
      }
    }
  }

  /**
   * Draws m_Back[1] once at the origin with anchor 20, Graphics TOP | LEFT, and only in mode 0.
   */
  static void fillBackground2(Graphics g, byte orange_txt)
  {
    if (orange_txt == 0)
      g.drawImage(SimpleCanvas.m_Back[1], 0, 0, 20);
  }
}
