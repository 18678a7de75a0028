/*
 * Runs the game's single full-screen canvas, which loads fonts, map positions, images and saved
 * progress at construction and then serves as both the update loop and the renderer. run() wakes
 * about every 10 ms and passes the elapsed milliseconds either to the splash sequence
 * (updateSplash) or to the object for currentState (menu, field, ispy, shrine). It also reconciles
 * the requested and playing music and asks for a repaint. paint() draws into an offscreen
 * backbuffer in priority order: loading bar, then splash, then the current state, then the
 * optional frame and hint overlay. Most state is static and reached through the static instance
 * field, so the constructor must run before any static helper. Progress is kept in the g_ fields,
 * filled from the live game by updateData and written by SaveData in a byte order that LoadData
 * reads back field for field.
 */
package c2ma.android.zodiacquest.qvga;

import errorreport.ErrorReporter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;

/**
 * One instance is expected: the constructor stores itself in instance, and the static methods
 * reach per-instance data (menu, field, ispy, effect arrays) only through that field.
 */
public class SimpleCanvas extends Canvas implements Runnable, ResourceID {

   /**
    * Set once from the canvas size after full-screen mode is on; vertical layout uses AppHeight,
    * while most horizontal drawing uses the fixed CANVAS_W of 240 instead of AppWidth.
    */
   public static short AppHeight;
   public static short AppWidth;
   static short m_ButtonElementWidth;
   static short m_ButtonElementHeight;
   static short m_ButtonArrowWidth;
   static short m_ButtonArrowHeight;
   static short m_HeaderElementWidth;
   static short m_HeaderElementHeight;
   static boolean mg_exit;
   static boolean mg_menu;
   static String mg_link;
   int error_offset;
   static boolean can_update_hints = false;
   static int SOFTKEY_LEFT = -6;
   static int SOFTKEY_RIGHT = -7;
   /**
    * Parallel arrays indexed by currentLangpack; entry i of url_lanpacks belongs to the language
    * code at entry i of lanpacks.
    */
   static final String lanpacks[] =
   {
      "en", "fr", "it", "de", "es", "pt"
   };
   static final String url_lanpacks[] =
   {
      "C2M-URL-en-GB", "C2M-URL-fr-FR", "C2M-URL-it-IT", "C2M-URL-de-DE", "C2M-URL-es-ES", "C2M-URL-pt-PT"
   };
   /**
    * Starts at -1 and is replaced by the saved byte in LoadData; SaveData writes it back
    * unchanged.
    */
   static byte currentLangpack = -1;
   static SimpleCanvas instance = null;
   static SimpleMidlet midlet_instance = null;
   /**
    * Selects which of menu, field, ispy or shrine paint(), run() and pointerPressed() dispatch to;
    * pauseApp and showStats copy it into previousState before switching to STATE_MENU.
    */
   static byte currentState = 0;
   static byte previousState = 0;
   /**
    * Set by pauseApp; while true, run() keeps music stopped.
    */
   static boolean paused = false;
   /**
    * Set by hideNotify and destroyApp and cleared by showNotify; isShown() returns its negation,
    * and run() uses that to stop updates and music.
    */
   static boolean hide = false;
   static byte gHelpPage = 0;
   boolean midlet_pause = false;
   static final byte STATE_MENU = 0;
   static final byte STATE_GAME = 1;
   static final byte STATE_ISPY = 2;
   static final byte STATE_SHRINE = 3;
   static final byte STATE_DEMO = 4;
   /**
    * Resource ids taken in pairs per font, image first and binary second; FONT_NUMBER is 4 >> 1 =
    * 2, and only the first pair is turned into a font by the constructor.
    */
   final static byte FONT_DESCRIPTIOR[] = new byte[]
   {
      0, 1, 2, 3
   };
   final static byte FONT_NUMBER = (byte) (FONT_DESCRIPTIOR.length >> 1);
   /**
    * Per-font height and overlay values; the constructor reads only index 0.
    */
   final static byte FONT_HEIGHT[] = new byte[]
   {
      16, 16
   };
   final static byte FONT_OVERLAY[] = new byte[]
   {
      0, 0
   };
   /**
    * Becomes true at the end of the constructor even if loading failed; run() requests repaints
    * only after that.
    */
   boolean init = false;
   /**
    * Loop condition of run(); run() recomputes it on each tick as menu.m_bCurrentState != -1, so a
    * menu state of -1 ends the loop.
    */
   static boolean work = true;
   static String m_Texts[][] = null;
   /**
    * The four state objects are created together with the canvas, before the constructor body
    * runs.
    */
   GameField field = new GameField();
   GameISpy ispy = new GameISpy();
   GameMenu menu = new GameMenu();
   Shrine shrine = new Shrine();
   //
   public static final int SOUND_MAX = 13;
   /**
    * Splash effect ids, stored in splashEffect; drawSplash also compares several of them as
    * literal numbers (4, 6, 7, 8, 9), so renumbering must update those comparisons as well.
    */
   static final byte SPLASH_EFFECT_NONE = 0;
   static final byte SPLASH_EFFECT_STATIC_FADE = 1;
   static final byte SPLASH_EFFECT_CRYSTAL_LOST = 2;
   static final byte SPLASH_EFFECT_CRYSTAL_LOCATIONS = 3;
   static final byte SPLASH_EFFECT_GET_AMULET = 4;
   static final byte SPLASH_EFFECT_CRYSTAL_GET = 5;
   static final byte SPLASH_EFFECT_SHOW_CRYSTAL = 6;
   static final byte SPLASH_EFFECT_SHOW_ISPY_BACK = 7;
   static final byte SPLASH_EFFECT_SHOW_PROGRESS = 8;
   static final byte SPLASH_EFFECT_AMULET = 9;
   static final byte SPLASH_EFFECT_NO_FRAME = 10;
   public static int mMusicTime;
   /**
    * Index into gSounds of the track run() is playing, or -1 for none; setMusic only writes
    * mNewMusicToPlay, and run() copies it here on the next tick after stopping playback.
    */
   static int mMusicToPlay = -1;
   static int mNewMusicToPlay = -1;
   //
   static final short CANVAS_W_BASE = (short) 360;
   static final short CANVAS_H_BASE = (short) 640;
   /**
    * Logical drawing width: the backbuffer is created this wide, and drawing centres on half of
    * it.
    */
   static final short CANVAS_W = (short) 240;
   static final short CANVAS_H = (short) 320;
   /**
    * drawLoading places the loading text at AppHeight*320/640, which is mid-screen; on a 320-pixel
    * screen that is y 160.
    */
   static final short MAP_CANVAS_H = (short) 320;
   /**
    * Horizontal centre of the 240-pixel canvas, used for both the loading text and the bar.
    */
   static final short LOADING_TEXT_X = (short) 120;
   /**
    * Countdown for the Start button on the progress splash: a tap sets it to 4, updateSplash
    * subtracts one per tick and ends the splash when it reaches 0, and drawSplash shows the button
    * pressed while it is above 0.
    */
   static byte selectedProgress = 0;
   //
   public static final int fxAmuletCharged = 0;
   public static final int fxAmuletZap = 1;
   public static final int fxExtraTime = 2;
   public static final int fxPowerUpWon = 3;
   public static final int fxShardWon = 4;
   public static final int fxTileDisappear = 5;
   public static final int fxTilesFall = 6;
   public static final int fxTilesFlyToAmulet = 7;
   public static final int fxTilesReshuffle = 8;
   public static final int fxTilesSwap = 9;
   public static final int music_menu = 10;
   public static final int music_map = 11;
   public static final int music_game = 12;
   //
   static int touchY;
   static float dragSpeedY;
   //
   static byte g_artefactParts;
   static byte g_artefactPartsCollect;
   static int g_levelTime;
   static int g_levelTimeTotal;
   static boolean helpArrowMoved = false;
   // draw
   Image backbuffer = null;
   Graphics graphics = null;
   /**
    * Last exception text captured by the catch blocks of paint() and run(), prefixed with step.
    */
   String error = "";
   String step = "";

   /**
    * Order matters: instance must be set before LoadData, which reads instance.menu and
    * instance.field. Any exception in the try skips every later load step without a report, and
    * init still becomes true.
    */
   public SimpleCanvas(SimpleMidlet midlet) {
      loadSounds();
      midlet_instance = midlet;
      instance = this;
      setFullScreenMode(true);
      AppHeight = (short) getHeight();
      AppWidth = (short) getWidth();
      // Seeds the rnd() generator from the clock, truncated to int.
      prevRnd = (int) System.currentTimeMillis();
      try {
         // The prefix is set before the font image and binary are requested from ResourceManager.
         ResourceManager.setResourcePackagePrefix("font");
         FontManager.getInstance(FONT_NUMBER).createFont(0, ResourceManager.getImageData(
                 FONT_DESCRIPTIOR[0]), ResourceManager.getBinaryData(FONT_DESCRIPTIOR[1]), FONT_OVERLAY[0], FONT_HEIGHT[0]);
         // Reads MAX_LEVELS records of three shorts each, so 59 * 3 * 2 = 354 bytes; columns 1 and
         // 2 later become the marker start and target of the progress splash.
         DataInputStream d = new DataInputStream(ResourceManager.getStream("/levels_map.bin"));
         for (int i = 0; i < MAX_LEVELS; i++) {
            MAP_LEVELS[i][0] = d.readShort();
            MAP_LEVELS[i][1] = d.readShort();
            MAP_LEVELS[i][2] = d.readShort();
         }
         d.close();
         //
         hintBorder[0] = Image.createImage("/hintframe.png");
         elementWidth[0] = (short) (hintBorder[0].getWidth() / 3);
         elementHeight[0] = (short) (hintBorder[0].getHeight() / 3);
         hintBorder[1] = Image.createImage("/hintframe.png");
         elementWidth[1] = (short) (hintBorder[1].getWidth() / 3);
         elementHeight[1] = (short) (hintBorder[1].getHeight() / 3);
         //
         m_ButtonImage = Image.createImage("/button.png");
         m_ButtonElementWidth = (short) (m_ButtonImage.getWidth() / 3);
         m_ButtonElementHeight = (short) (m_ButtonImage.getHeight() >> 1);
         // Each of the eight frame pieces is a 1 by 1 image created here, so drawFrame's tiling
         // loops advance one pixel per step with these sizes.
         for (int i = 0; i < 8; i++)
            g_frame[i] = Image.createImage(1, 1);
         System.out.println("---- load bg -----");
         System.out.println("---- AppHeight -----");
         System.out.println(" = " + AppHeight);
         // Slot 0 is the background and slot 1 the splash; drawLoading and loadingUpdate compare
         // slot 1 with slot 0 to tell whether the first loading screen is over, and slots 2 and 3
         // share the background.
         m_Back[0] = Image.createImage("/background.png");
         m_Back[1] = Image.createImage("/splash.png");
         for (int i = 2; i < 4; i++)
            m_Back[i] = m_Back[0];
         //
         loadingbar = Image.createImage("/progressbar.png");
         frameTop = Image.createImage("/frame_top.png");

         // drawFrame draws frameTop only when its y argument equals this height.
         TOP_FRAME_HEIGHT = frameTop.getHeight();
         // Runs last because it writes into menu option layouts and field hint flags that must
         // already exist.
         LoadData();
      } catch (Exception e) {
      }
      init = true;
   }

   /**
    * Reads the RMS record in exactly the order SaveData writes it; the demo version skips loading.
    * A missing or short record throws into the catch, which turns hints back on, while fields read
    * before the failure keep their loaded values.
    */
   static void LoadData() {

      if (SimpleMidlet.gDemoVersion) return;
      try {
         byte[] buffer = ResourceManager.readRMS("CoA Storage");
         DataInputStream d = new DataInputStream(new ByteArrayInputStream(buffer));
         currentLangpack = d.readByte();
         g_skipintro = d.readBoolean();
         g_skiphints = d.readBoolean();
         g_soundtype = d.readByte();
         // options menu: [0] sound, [1] hints
         instance.menu.menuLayouts[4][0][1] = g_soundtype;
         instance.menu.menuLayouts[4][1][1] = (g_skiphints ? 0 : 1);
         g_points = d.readInt();
         g_ispy = d.readByte();
         g_lives = d.readByte();
         g_bomb = d.readByte();
         g_light = d.readByte();
         g_swap = d.readByte();
         g_hourglass = d.readByte();
         g_amuletEnergy = d.readInt();
         g_location = d.readByte();
         // With jesusMode the saved location is replaced by 50, while g_cycle and the rest still
         // come from the record.
         if (jesusMode) {
            g_location = 50;
         }
         g_cycle = d.readByte();
         g_level_size = d.readShort();
         // Board arrays are sized from the stored size, so a saved size of 0 yields empty arrays
         // and no board bytes are read.
         g_level = new byte[g_level_size];
         g_levelState = new byte[g_level_size];
         d.read(g_level);
         d.read(g_levelState);
         ispy_location = d.readByte();
         //artefact
         g_artefactParts = d.readByte();
         g_artefactPartsCollect = d.readByte();
         g_levelTime = d.readInt();
         g_levelTimeTotal = d.readInt();
         // A game counts as new when no lives remain, the board is empty or no artefact parts are
         // left.
         g_newGame = (g_lives <= 0 || g_level_size == 0 || g_artefactParts <= 0);
         // 12 iSpy flags follow, then 20 hint flags, one byte each, in the same order as SaveData.
         for (int i = 0; i < g_ispylevel.length; i++) {
            g_ispylevel[i] = d.readBoolean();
         }
         for (int i = 0; i < g_hints.length; i++) {
            g_hints[i] = d.readBoolean();
         }

         // Hint slots 0 to 17 belong to the field and slots 18 and 19 to iSpy, the same mapping
         // updateData uses in reverse.
         instance.field.amulet_hint = g_hints[0]; // amulet
         instance.field.amulet_chargehint = g_hints[1]; // amulet charge
         instance.field.match3_hint = g_hints[2]; // match 3
         instance.field.match3success_hint = g_hints[3]; // match success
         instance.field.bomb_hint = g_hints[4]; // bomb use 
         instance.field.swap_hint = g_hints[5]; // swap use
         instance.field.hour_hint = g_hints[6]; // hour use
         instance.field.light_hint = g_hints[7]; // light use
         instance.field.life_hint = g_hints[8];
         instance.field.bomb_get_hint = g_hints[9]; // bomb get
         instance.field.swap_get_hint = g_hints[10]; // swap get
         instance.field.hour_get_hint = g_hints[11]; // hour get
         instance.field.light_get_hint = g_hints[12]; // light get
         instance.field.life_get_hint = g_hints[13];
         instance.field.freeze_hint = g_hints[14];
         instance.field.lock_hint = g_hints[15];
         instance.field.freeze2x_hint = g_hints[16];
         instance.field.lock2x_hint = g_hints[17];


         instance.ispy.hint1 = g_hints[18];
         instance.ispy.hint2 = g_hints[19];
         System.out.println(g_hints[18]);
         System.out.println(g_hints[19]);

      } catch (Throwable e) {
         g_skiphints = false;
         instance.menu.menuLayouts[4][1][1] = 1;
      }
   }

   /**
    * Saves only if the last updateData reported success; updateSuccess starts true, so a save
    * before any update is allowed. The sound and hint options are read back from the options menu
    * first, so the record matches what the menu shows.
    */
   static void SaveData() {
      if (!updateSuccess) return;
      if (SimpleMidlet.gDemoVersion) return;
      try {
         // A new game is stored with 0 lives, so the next LoadData also sees g_newGame.
         if (g_newGame) g_lives = 0;
         g_soundtype = (byte) instance.menu.menuLayouts[4][0][1];
         g_skiphints = instance.menu.menuLayouts[4][1][1] == 0;

         ByteArrayOutputStream b = new ByteArrayOutputStream();
         DataOutputStream d = new DataOutputStream(b);
         d.writeByte(currentLangpack);
         d.writeBoolean(g_skipintro);
         d.writeBoolean(g_skiphints);
         d.writeByte(g_soundtype);
         d.writeInt(g_points);
         d.writeByte(g_ispy);
         d.writeByte(g_lives);
         d.writeByte(g_bomb);
         d.writeByte(g_light);
         d.writeByte(g_swap);
         d.writeByte(g_hourglass);
         d.writeInt(g_amuletEnergy);
         d.writeByte(g_location);
         d.writeByte(g_cycle);
         d.writeShort(g_level_size);
         // Null arrays are replaced by zeroed arrays of g_level_size, so the byte count written
         // always matches the size written just before.
         if (g_level == null) g_level = new byte[g_level_size];
         if (g_levelState == null) g_levelState = new byte[g_level_size];
         d.write(g_level);
         d.write(g_levelState);
         d.writeByte(ispy_location);
         //artefact
         d.writeByte(g_artefactParts);
         d.writeByte(g_artefactPartsCollect);
         d.writeInt(g_levelTime);
         d.writeInt(g_levelTimeTotal);
         for (int i = 0; i < g_ispylevel.length; i++) {
            d.writeBoolean(g_ispylevel[i]);
         }
         for (int i = 0; i < g_hints.length; i++) {
            d.writeBoolean(g_hints[i]);
         }


         // The whole record is replaced in one write from the buffered bytes.
         ResourceManager.writeRMS("CoA Storage", b.toByteArray());
      } catch (Throwable e) {
         ErrorReporter.report(e);
      }
   }

   private static Runtime runtime;

   /**
    * Any path containing background.png reuses the already loaded m_Back[0]; other paths are
    * loaded fresh, and a load failure returns null.
    */
   static Image createSplashDataImage(String file) {

      Image image = null;
      try {
         image = (file.indexOf("background.png") >= 0) ? m_Back[0] : Image.createImage(file);
      } catch (Exception e) {
      }
      return image;
   }

   static void drawFrame(Graphics graphics, int y) {
      // y is kept only in the iSpy-background effect. Otherwise the frame starts at the top,
      // and the top image below is skipped unless TOP_FRAME_HEIGHT is 0.
      if (splashEffect != SPLASH_EFFECT_SHOW_ISPY_BACK) y = 0;
      if (y == TOP_FRAME_HEIGHT) graphics.drawImage(frameTop, 0, 0, 0);
      // Piece layout follows from the anchors: 0, 1, 5 and 7 are the corners (anchors 0 =
      // TOP|LEFT, 24 = TOP|RIGHT, 36 = BOTTOM|LEFT, 40 = BOTTOM|RIGHT), 2 and 6 tile the top and
      // bottom edges, and 3 and 4 tile the left and right edges.
      if (g_frame[7] != null) {
         // The clip leaves out one corner width on each side, so the top and bottom edge tiles
         // never draw over the corners.
         graphics.setClip(g_frame[0].getWidth(), y, 240 - (g_frame[0].getWidth() << 1), AppHeight);
         for (int i = 0; i < CANVAS_W; i += g_frame[2].getWidth()) {
            graphics.drawImage(g_frame[2], i, y, 0);
            graphics.drawImage(g_frame[6], i, AppHeight, 36);
         }
         // The vertical edges are clipped between the bottom of the top corner and the top of the
         // bottom corner.
         graphics.setClip(0, g_frame[0].getHeight(), 240, AppHeight - g_frame[0].getHeight() - g_frame[6].getHeight());
         for (int i = y; i < AppHeight; i += g_frame[3].getHeight()) {
            graphics.drawImage(g_frame[3], 0, i, 0);
            graphics.drawImage(g_frame[4], 240, i, 24);
         }
         // The clip is reset to the whole canvas width before the corners are drawn over the edge
         // ends.
         graphics.setClip(0, 0, 240, AppHeight);
         graphics.drawImage(g_frame[0], 0, y, 0);
         graphics.drawImage(g_frame[1], 240, y, 24);
         graphics.drawImage(g_frame[5], 0, AppHeight, 36);
         graphics.drawImage(g_frame[7], 240, AppHeight, 40);
      }

   }

   /**
    * The bar image holds two strips: the lower half is drawn whole as the empty bar, and the upper
    * half is drawn again through a clip whose width is loadingStep/loadingStepMax of the bar, for
    * example step 3 of 6 on a 200-pixel bar shows 100 filled pixels.
    */
   static void drawLoading(Graphics g) {
      GameMenu.fillBackground2(g, (byte) 0);
      // Default position puts the half-height bar near the bottom edge; the branch below replaces
      // it once the first loading screen is over.
      LOADING_TEXT_Y = AppHeight - (loadingbar.getHeight() >> 1);
      try {
         // After loadingUpdate has made the splash slot equal the background, the loading text is
         // drawn at mid-screen and the bar is placed one font height below it.
         if (m_Back[1] == m_Back[0]) {
            LOADING_TEXT_Y = AppHeight * MAP_CANVAS_H / CANVAS_H_BASE;
            FontManager.instance.drawString(g, 0, ResourceManager.getStringData(45, m_Texts), LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.HCENTER | Graphics.BOTTOM);
            LOADING_TEXT_Y += FontManager.instance.getFontHeight(0);
         }
         g.drawRegion(loadingbar, 0, loadingbar.getHeight() >> 1, loadingbar.getWidth(), (loadingbar.getHeight() >> 1), 0, LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.HCENTER | Graphics.VCENTER);
         g.setClip(LOADING_TEXT_X - (loadingbar.getWidth() >> 1), LOADING_TEXT_Y - (loadingbar.getHeight() >> 2), loadingStep * (loadingbar.getWidth()) / loadingStepMax, (loadingbar.getHeight() >> 1));
         g.drawRegion(loadingbar, 0, 0, loadingbar.getWidth(), (loadingbar.getHeight() >> 1), 0, LOADING_TEXT_X, LOADING_TEXT_Y, Graphics.HCENTER | Graphics.VCENTER);
         g.setClip(0, 0, CANVAS_W, AppHeight);
      } catch (Exception e) {
         ErrorReporter.report(e);
      }

   }

   /**
    * splashText holds the wrapped lines of either the current splash text or the current hint,
    * since initHint and updateSplash both write it.
    */
   static byte splashTextIndex;
   static byte splashEffect = SPLASH_EFFECT_NO_FRAME;
   static final short SPLASHTEXTOFFSETY = 510;
   static final byte SPLASHFONT = 0;
   static Vector splashText;
   static short splashTextHeight;
   static int splashTextScrollOffset; // *65536
   static int splashTextScrollSpeed; // *65536

   /**
    * Draws the current splash step from the state updateSplash prepared: the base image for the
    * effect, any effect overlays, the particles, the scrolling text in the lower 90 percent of the
    * screen, and the frame. Until splashInit is set only the white fill for NO_FRAME can appear.
    */
   static void drawSplash(Graphics g) {
      if (splashEffect == SPLASH_EFFECT_NO_FRAME) {
         g.setColor(0xFFFFFF);
         g.fillRect(0, 0, CANVAS_W, AppHeight);
      }
      if (!splashInit) {
         return;
      }
      byte x = 0;
      byte y = 0;
      // GET_AMULET shakes the image: each time updateSplash raises update_effect, a new offset is
      // drawn from rnd(5) - 2, and the flag is cleared so the offset holds until the next raise.
      if (splashEffect == 4 && instance.update_effect) {
         x = (byte) (rnd(5) - 2);
         y = (byte) (rnd(5) - 2);
         instance.update_effect = false;
      }
      if (splashEffect == 7) y = (byte) (frameTop.getHeight() >> 1);
      // For GET_AMULET the base image is shown only during the first 80 percent of the step; with
      // splashTimeMax 5000 it disappears after 4000 ms.
      if (splashEffect != 4 || splashTime <= (splashTimeMax - splashTimeMax / 5)) {
         // Tiles the image over the screen: with a 64-pixel wide image, 240/64 + 1 = 4 columns
         // cover 256 pixels.
         if (splashEffect == 6) {
            int w = SimpleCanvas.splash.getWidth();
            int h = SimpleCanvas.splash.getHeight();
            byte iw = (byte) (CANVAS_W / w + 1);
            byte ih = (byte) (AppHeight / h + 1);
            for (byte j = 0; j < ih; j++) {
               for (byte i = 0; i < iw; i++) {
                  g.drawImage(SimpleCanvas.splash, i * w, j * h, 0);
               }
            }
         } else if (8 == splashEffect) {
            for (int iY = AppHeight - splash.getHeight(); iY > 0; iY -= mapImage.getHeight()) {
               for (int iX = 0; iX < AppWidth; iX += mapImage.getWidth()) {
                  g.drawImage(mapImage, iX, iY, Graphics.LEFT | Graphics.BOTTOM);
               }
            }
            g.drawImage(splash, 0, AppHeight, Graphics.LEFT | Graphics.BOTTOM);

         } else {
            g.drawImage(SimpleCanvas.splash, (x + (CANVAS_W >> 1)), y + (AppHeight >> 1), Graphics.VCENTER | Graphics.HCENTER);
         }
      }
      // The overlay appears 100 ms before the base image is hidden, so the two overlap briefly;
      // with splashTimeMax 5000 that is from 3900 ms.
      if (splashEffect == 4 && splashTime > (splashTimeMax - splashTimeMax / 5 - 100)) {
         int w = splashEffects[0].getWidth();
         int h = splashEffects[0].getHeight();
         byte iw = (byte) (CANVAS_W / w + 1);
         byte ih = (byte) (AppHeight / h + 1);
         for (byte j = 0; j < ih; j++) {
            for (byte i = 0; i < iw; i++) {
               g.drawImage(splashEffects[0], i * w, j * h, 0);
            }
         }
      }
      if (splashEffect == 1 && splashEffects[0] != null) {
         int w = splashEffects[0].getWidth();
         int h = splashEffects[0].getHeight();
         byte iw = (byte) (CANVAS_W / w + 1);
         byte ih = (byte) (AppHeight / h + 1);
         for (byte j = 0; j < ih; j++) {
            for (byte i = 0; i < iw; i++) {
               g.drawImage(splashEffects[0], i * w, j * h, 0);
            }
         }
      }
      // SHOW_CRYSTAL and AMULET draw their single overlay centred on the screen at x 120.
      if (splashEffect == 6 || splashEffect == 9) {
         if (splashEffects[0] != null) {
            g.drawImage(splashEffects[0], 120, AppHeight >> 1, Graphics.VCENTER | Graphics.HCENTER);
         }
      }
      // Progress splash: shows the location name with its sub-level count, and the Start button
      // once the marker has arrived.
      if (8 == splashEffect) {
         byte maxMapLevelNum = (byte) (instance.MAP_LEVELS.length);
         byte pwindw = (byte) (splashEffects[2].getWidth() >> 3);
         byte pwindh = (byte) (splashEffects[2].getHeight());
         byte pbarw = (byte) (splashEffects[1].getWidth() >> 3);
         byte pbarh = (byte) (splashEffects[1].getHeight());
         int newClientLvl = instance.field.getShrineNum() + 1;
         PROGRESS_OFFSET = (short) (AppHeight - SimpleMidlet.BUTTON_HEIGHT * 2);
         String localmapinfotext;
         try {
            // Text is the country name for shrine number + 1 plus "sub-level/levels"; if that
            // fails it falls back to the first country with " 1/3", and if that also fails to
            // "NOTHING".
            localmapinfotext = ResourceManager.getStringData(MAP_COUNTRY_TEXT[instance.field.getShrineNum() + 1], m_Texts) + " " + (instance.field.getShrineSubLevel() + 1) + "/" + instance.field.getShrineLevels();
         } catch (Exception e) {
            try {
               localmapinfotext = ResourceManager.getStringData(MAP_COUNTRY_TEXT[0], m_Texts) + " 1/3";
            } catch (Exception e1) {
               localmapinfotext = "NOTHING";
            }
         }
         String startText;
         try {
            GameMenu.drawText(g, 120, AppHeight / 6, localmapinfotext, SPLASHFONT, Graphics.HCENTER | Graphics.BOTTOM, true, 228, FontManager.instance.getFontHeight(SPLASHFONT) >> 1);
            startText = ResourceManager.getStringData(162, m_Texts);
         } catch (Exception e) {
            ErrorReporter.report(e);
            startText = "Start";
         }
         // The button appears only after particle 0 has reached its target, and it is drawn
         // pressed while the selectedProgress countdown runs.
         if (isProgressFinished()) {
            GameMenu.drawButton(g, (short) 40, (short) PROGRESS_OFFSET, (short) 160, (short) SimpleMidlet.BUTTON_HEIGHT,
                    selectedProgress > 0, m_ButtonImage, (short) m_ButtonElementWidth, (short) m_ButtonElementHeight, true, startText, true);
         }

      }
      // Particles are drawn in EFFECT_ORDER order at the 16.16 fixed-point x and y from
      // EFFECTS_VELOCITY slots 4 and 1. In CRYSTAL_LOCATIONS a particle appears only once its
      // start delay has run out, and on the progress splash only the particle using
      // splashEffects[0] is drawn.
      if (instance.target_id > -1) {
         int Y = 0;
         // On the progress splash, particle y is measured from the top of the location image,
         // which sits at the bottom of the screen.
         if (8 == splashEffect) Y = AppHeight - splash.getHeight();
         for (int p = 0; p < instance.partices_count; p++) {
            if (splashEffects[EFFECT_ORDER[currentOrder][p]] != null) {
               if ((instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][p] * 7] <= 0) || splashEffect != 3) {
                  if (8 != splashEffect || splashEffects[EFFECT_ORDER[currentOrder][p]] == splashEffects[0]) {

                     // blink the marker once the progress is finished
                     boolean anim = true;
                     if (8 == splashEffect && isProgressFinished()) {
                        // The finished marker is hidden for the first 100 ms of every 600 ms,
                        // which makes it blink.
                        long rboxal = (System.currentTimeMillis() % 600);
                        anim = (rboxal > 100);
                     }
                     if (anim) {

                        g.drawImage(splashEffects[EFFECT_ORDER[currentOrder][p]], (instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][p] * 7 + 4] >> 16), Y + (instance.EFFECTS_VELOCITY[EFFECT_ORDER[currentOrder][p] * 7 + 1] >> 16), Graphics.HCENTER | Graphics.VCENTER);
                     }
                  }
               }

            }
         }
      }
      // Limits the text to the lower 90 percent of the screen; with AppHeight 320 the clip starts
      // at y 32 and is 288 pixels tall.
      g.setClip(0, AppHeight - ((90 * AppHeight) / 100), 240, ((90 * AppHeight) / 100));
      if (splashText != null) {
         // The text scrolls up as the offset grows, but text no taller than the clip area is
         // pinned in place with its first line at AppHeight - splashTextHeight.
         int Y1 = AppHeight - (splashTextScrollOffset >> 16);
         if (!(splashTextHeight > (90 * AppHeight) / 100)) {
            Y1 = AppHeight - splashTextHeight;
         }

         for (int i = 0; i < splashText.size(); i++) {
            FontManager.getInstance(SPLASHFONT).drawString(g, 0, (String) splashText.elementAt(i), CANVAS_W >> 1, Y1, Graphics.HCENTER | Graphics.BOTTOM);
            Y1 = FontManager.getInstance(SPLASHFONT).getFontHeight(0) + Y1;
         }
      }

      g.setClip(0, 0, CANVAS_W, AppHeight);
      // Every effect except NO_FRAME gets the frame, drawn with TOP_FRAME_HEIGHT so the top image
      // is included.
      if (SPLASH_EFFECT_NO_FRAME != splashEffect) {
         drawFrame(g, TOP_FRAME_HEIGHT);
      }
   }

   /**
    * Resets the bar and stops all sound; loadingUpdate then advances the bar one step per call
    * until it reaches newLoadingStepMax.
    */
   static void initLoading(byte newLoadingStepMax) {
      loadingStep = 0;
      loadingStepMax = newLoadingStepMax;
      loadingProcess = true;
      stopAll();
   }
   /**
    * Image paths per splash sequence: rows are indexed by splashPrefixId and columns by splashId,
    * the same indices updateSplash uses for splashDataTime and splashGameIntroEffect.
    */
   static String splashData[][] =
   {
      {
         "/365_logo.png"
      },
      {
         "/background.png"
      },
      {
         "/ispy_0.png", "/pergament.png"
      },
      {
         "/pergament.png", "/altar.png"
      },
      {
         "/background.png"
      }
   };
   /**
    * -1 until initSplash; pointerPressed lets a tap skip a step only when this is above 0.
    */
   static byte splashPrefixId = -1;
   static byte splashId = 0;
   static Image splash = null;
   static Image mapImage = null;
   static boolean splashInit = false;
   /**
    * Particle and overlay images; each effect case in updateSplash loads the slots it uses and
    * nulls or replaces the others.
    */
   static Image splashEffects[] = new Image[7];
   //
   static byte currentOrder = 0;
   static byte[][] EFFECT_ORDER =
   {
      {
         5, 4, 0, 2, 6, 1, 3
      },
      {
         5, 4, 0, 2, 6, 1, 3
      },
   };
   /**
    * Particle start points per target_id as x,y pairs in the 360 by 640 base layout; initSplash
    * scales the first seven pairs once, and row 1 is left unscaled because it is already in screen
    * units.
    */
   static int[][] EFFECT =
   {
      /* SPLASH_EFFECT_CRYSTAL_LOST */
      {
         195, 352, 113, 401, 58, 354, 185, 412, 136, 347, 96, 276,
         247, 397,
         247, 397, 247, 397, 247, 397, 247, 397, 247, 397,
      },/* SPLASH_EFFECT_CRYSTAL_LOCATIONS */
      {
         120, 160, 120, 160, 120, 160, 120, 160, 120, 160, 120, 160,
         120, 160,
         120, 160, 120, 160, 120, 160, 120, 160, 120, 160,
      },/* SPLASH_EFFECT_CRYSTAL_GET */
      {
         195, -120, 113, -120, 58, -120, 185, -120, 136, -120, 96, -120,
         247, -120,
         247, -120, 247, -120, 247, -120, 247, -120, 247, -120,
      },/* SPLASH_EFFECT_SHOW_PROGRESS */
      {
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      },
   };

   static boolean resize = false;
   /**
    * Particle end points, laid out like EFFECT; the progress row is overwritten with map
    * coordinates every time the progress splash starts.
    */
   static short[][] EFFECT_TARGETS =
   {
      /* SPLASH_EFFECT_CRYSTAL_LOST */
      {
         113, -120, 195, -120, 185, -120, 58, -120, 96, -120, 247, -120,
         136, -120, 136, -120, 136, -120, 136, -120, 136, -120, 136, -120,
      },
      /* SPLASH_EFFECT_CRYSTAL_LOCATIONS */
      {
         67, 330, 125, 224, 272, 228, 316, 295, 306, 380, 240, 442,
         80, 470, 80, 470, 80, 470, 80, 470, 80, 470, 80, 470,
      },/* SPLASH_EFFECT_CRYSTAL_GET */
      {
         195, 352, 113, 401, 58, 354, 185, 412, 136, 347, 96, 271,
         247, 397,
         247, 397, 247, 397, 247, 397, 247, 397,
      },/* SPLASH_EFFECT_SHOW_PROGRESS */
      {
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
         0, 0,
         0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      },
   };
   /**
    * Row of EFFECT and EFFECT_TARGETS the particles use, or -1 when the current step has no
    * particles.
    */
   byte target_id = -1;
   short[][] MAP_LEVELS = new short[MAX_LEVELS][3];
   /**
    * Duration in milliseconds of each splash step, laid out like splashData.
    */
   static final int splashDataTime[][] =
   {
      {
         3000
      },
      {
         20000, 20000, 20000, 20000, 20000, 20000
      },
      {
         10000, 10000
      },
      {
         5000, 5000
      },
      {
         10000000
      }
   };
   /**
    * Milliseconds spent in the current step; once it reaches splashTimeMax, updateSplash loads the
    * next step, which is why a tap sets it to splashTimeMax + 1.
    */
   static int splashTime = 0;
   static int splashTimeMax = 0;
   /**
    * Taps within 1000 ms of the previous skip are ignored.
    */
   static long splashLastPress = 0;
   static byte loadingStep = 0;
   static byte loadingStepMax = 0;
   static boolean loadingProcess = false;
   /**
    * Recomputed by drawLoading on every draw.
    */
   static int LOADING_TEXT_Y = 580;
   static boolean resize_loadingbar = false;

   /**
    * Marks the canvas hidden first, so run() stops updates and music, then tells the midlet it is
    * destroyed.
    */
   public void destroyApp(boolean unconditional) {
      hide = true;
      midlet_instance.notifyDestroyed();
   }

   static Image frameTop, loadingbar;
   static int TOP_FRAME_HEIGHT;
   /**
    * Saved game progress: updateData copies these from the running field, SaveData writes them and
    * LoadData restores them.
    */
   static int g_points = 0;
   static byte g_ispy = 0;
   static byte g_lives = 3;
   static byte g_bomb = 0;
   static byte g_light = 0;
   static byte g_swap = 0;
   static byte g_hourglass = 0;
   static int g_amuletEnergy = 0;
   static byte g_location = 0;            // = location number
   static byte g_cycle = 0;               // = cycle number
   static byte[] g_level = null;          // one dimensional array of field
   static byte[] g_levelState = null;     // one dimensional array of field
   static short g_level_size = 0;
   static byte ispy_location = 0;
   /**
    * String ids for splash texts: the row is splashTextIndex and the column is the splashId of the
    * step being loaded, read before splashId is incremented.
    */
   final int INTRO_TEXT[][] =
   {
      {
         6, 7
      },
      {
         12, 13
      },
      {
         14, 15
      },
      {
         16, 17
      },
      {
         18, 19
      },
      {
         20, 21
      },
      {
         22, 23
      },
      {
         24, 25
      },
      {
         26, 27
      },
      {
         28, 29
      },
      {
         30, 31
      },
      {
         32, 33
      },
      {
         34, 35
      }
   };
   static boolean g_skipintro = false;
   static boolean g_skiphints = false;
   static boolean g_enablesound = true;
   final int HINT_TEXT[] =
   {};
   /**
    * File paths indexed by sound id; loadSounds hands them with SOUND_TYPE to Boxal.initSound.
    */
   public static final String[] SOUND_NAMES =
   {
      "/sound/fxAmuletCharged.mp3",
      "/sound/fxAmuletZap.mp3",
      "/sound/fxExtraTime.mp3",
      "/sound/fxPowerUpWon.mp3",
      "/sound/fxShardWon.mp3",
      "/sound/fxTileDisappear.mp3",
      "/sound/fxTilesFall.mp3",
      "/sound/fxTilesFlyToAmulet.mp3",
      "/sound/fxTilesReshuffle.mp3",
      "/sound/fxTilesSwap.mp3",
      "/music_main.mp3",
      "/music_map.mp3",
      "/music_game.mp3"
   };
   /**
    * Maps a sound id to the id passed to Boxal; loadSounds fills it with identity values 0 to 12.
    */
   public static final int[] gSounds = new int[SOUND_MAX];
   /**
    * Hint-seen flags: 0 to 17 mirror the field's hint booleans and 18 to 19 the iSpy ones.
    */
   static boolean[] g_hints = new boolean[20];
   static boolean g_hints_update = true;
   /**
    * Completion flags copied from ispy.levelComplete by updateData.
    */
   static boolean[] g_ispylevel = new boolean[12];
   /**
    * Mirrors the options sound item; playSfx and the music check in run() read the menu item
    * itself, so a value of 0 there silences both.
    */
   static byte g_soundtype = 1;
   static int g_soundid = -1;
   static final byte g_soundtypes[] =
   {
      0, 1
   };
   /**
    * Type flag per sound id handed to Boxal.initSound: true for the ten effects, false for the
    * three music tracks.
    */
   public static final boolean SOUND_TYPE[] =
   {
      true, // fxAmuletCharged = 0;
      true, // fxAmuletZap = 1;
      true, // fxExtraTime = 2;
      true, // fxPowerUpWon = 3;
      true, // fxShardWon = 4;
      true, // fxTileDisappear = 5;
      true, // fxTilesFall = 6;
      true, // fxTilesFlyToAmulet = 7;
      true, // fxTilesReshuffle = 8;
      true, // fxTilesSwap = 9;
      false, // music_menu = 10;
      false, // music_map = 11;
      false, // music_game = 12;
   };
   /**
    * Multiplies the previous value by 125 modulo 2796203 and returns its absolute value minus 1,
    * so results lie in -1 to 2796201; from a seed of 1 the first result is 125 - 1 = 124.
    */
   static public int rnd() {
      return Math.abs(prevRnd = prevRnd * 125 % 2796203) - 1;
   }
   static int prevRnd;

   /**
    * A bound below 1 is treated as 1, which always yields 0; otherwise the result lies in -1 to
    * n-1, because rnd() itself can return -1.
    */
   static public int rnd(final int n) {
      return rnd() % (n >= 1 ? n : 1);
   }

   /**
    * Every entry of snd equals its index, so each sound id gets its own path and type before the
    * lists are handed to Boxal.
    */
   static void loadSounds() {
      final byte[] snd =
      {
         0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12
      };
      String[] snd_name = new String[snd.length];
      boolean[] snd_type = new boolean[snd.length];
      for (int i = 0; i < snd.length; i++) {
         gSounds[i] = snd[i];
         if (snd[i] == i) {
            snd_name[i] = SOUND_NAMES[i];
            snd_type[i] = SOUND_TYPE[i];
         }
      }
      Boxal.initSound(snd_name, snd_type);
   }

   /**
    * Only records the request; run() stops the old track and starts this one on its next tick, and
    * repeat is not read.
    */
   static void setMusic(int musicId, boolean repeat) {
      mNewMusicToPlay = musicId;
   }

   static void stopAll() {
      Boxal.stopAll();
   }

   /**
    * Each call stops sound and advances the bar; with loadingStepMax 3 the step goes 0, 1, 2, 3
    * and the fourth call finishes. The 500 ms sleep keeps the full bar visible, then m_Back[1] is
    * set to the background so drawLoading switches layout, and loading ends.
    */
   static void loadingUpdate() {
      stopAll();
      if (loadingStep == loadingStepMax) {
         instance.repaint();
         try {
            Thread.sleep(500);
         } catch (Exception e) {
         }
         m_Back[1] = m_Back[0];
         loadingProcess = false;
      } else if (loadingStep + 1 < loadingStepMax) {
         loadingStep++;
      } else {
         loadingStep = loadingStepMax;
      }
      instance.repaint();
   }

   /**
    * Gate for SaveData, set by updateData and starting true.
    */
   static boolean updateSuccess = true;

   /**
    * Copies the running game into the g_ fields and saves if a complete state was captured. The
    * field branch succeeds only with a built board and at least one artefact part, while the iSpy
    * branch succeeds whenever g_ispy is 1, even if the field branch failed.
    */
   static void updateData(boolean returnSave) {
      updateSuccess = false;
      if (instance.field != null && returnSave) {
         g_points = GameField.gamePoints;
         g_lives = (byte) instance.field.gameLives;
         g_bomb = (byte) instance.field.gameBomb;
         g_hourglass = (byte) instance.field.gameHourglass;
         g_swap = (byte) instance.field.gameSwap;
         g_light = (byte) instance.field.gameLighting;
         g_amuletEnergy = instance.field.poseidonEnergy;
         //artefact
         g_artefactParts = instance.field.m_FieldArtefactParts;
         g_artefactPartsCollect = instance.field.m_FieldArtefactPartsCollect;
         g_levelTime = instance.field.currentTime;
         g_levelTimeTotal = instance.field.totalTime;

         // The board is always stored as 10 by 10 cells, reallocating the arrays only when their
         // length differs.
         g_level_size = (short) (10 * 10);
         if (g_level == null || g_level.length != g_level_size) {
            g_level = new byte[g_level_size];
         }
         if (g_levelState == null || g_levelState.length != g_level_size) {
            g_levelState = new byte[g_level_size];
         }


         System.out.println("clean ispy level:" + g_ispylevel.length);
         // iSpy flags are cleared here and refilled below only while g_ispy is 1.
         for (int i = 0; i < g_ispylevel.length; i++) {
            g_ispylevel[i] = false;
         }
         g_hints[0] = instance.field.amulet_hint;   // amulet
         g_hints[1] = instance.field.amulet_chargehint;   // amulet charge
         g_hints[2] = instance.field.match3_hint; // match 3
         g_hints[3] = instance.field.match3success_hint; // match success
         g_hints[4] = instance.field.bomb_hint; // bomb use 
         g_hints[5] = instance.field.swap_hint; // swap use
         g_hints[6] = instance.field.hour_hint; // hour use
         g_hints[7] = instance.field.light_hint; // light use
         g_hints[8] = instance.field.life_hint; 
         g_hints[9] = instance.field.bomb_get_hint; // bomb get
         g_hints[10] = instance.field.swap_get_hint; // swap get
         g_hints[11] = instance.field.hour_get_hint; // hour get
         g_hints[12] = instance.field.light_get_hint; // light get
         g_hints[13] = instance.field.life_get_hint;
         g_hints[14] = instance.field.freeze_hint; // freeze
         g_hints[15] = instance.field.lock_hint; // lock
         g_hints[16] = instance.field.freeze2x_hint; // freeze 2x bonus
         g_hints[17] = instance.field.lock2x_hint; // lock 2x bonus  


         if (instance.field.m_bFieldElements != null && instance.field.m_bFieldElements[0][0] != null) {
            // Row-major flattening: index 37 is row 3, column 7; each state byte is the cell's
            // artefact part plus its state.
            for (int i = 0; i < g_level_size; i++) {
               int r = i / 10;
               int c = i % 10;
               g_level[i] = instance.field.m_bFieldElements[r][c].m_type;
               g_levelState[i] = (byte) (instance.field.m_bFieldElements[r][c].m_artefactPart + instance.field.m_bFieldElements[r][c].m_state);
            }
            updateSuccess = true;
         }
         if (g_artefactParts < 1) updateSuccess = false;
      }
      if (instance.ispy != null && g_ispy == 1) {
         System.out.println("SimpleCanvas.instance.ispy.levelComplete.length= " + instance.ispy.levelComplete.length);
         for (int i = 0; i < g_ispylevel.length; i++) {
            g_ispylevel[i] = instance.ispy.levelComplete[i];
         }
         g_hints[18] = instance.ispy.hint1;
         g_hints[19] = instance.ispy.hint2;
         updateSuccess = true;
      }
      if (updateSuccess) {
         SaveData();
      }

   }

   /**
    * g_drawFrame makes paint() draw the frame over whatever state is shown, and jesusMode is read
    * by LoadData.
    */
   static boolean newLocation = false;
   static boolean g_newGame = true;
   static boolean godMode = false;
   static boolean jesusMode = false;
   static boolean g_drawFrame = false;
   static Image[] g_frame = new Image[8];

   static void playSound(int id) {
   }

   static void playMusic(int id) {
   }

   /**
    * Plays an effect only when the options sound item is non-zero.
    */
   static void playSfx(int id) {
      if (instance.menu.menuLayouts[4][0][1] != 0) {
         Boxal.play(id, 1);
      }
   }

   static Image m_ButtonImage = null;
   static Image m_ButtonArrowImage = null;
   static Image m_HeaderImage = null;
   static Image[] m_Back = new Image[4];

   /**
    * Shows a hint unless hints are skipped; a non-zero hintMode always shows it and also selects
    * frame 1 over frame 0. The hy argument is replaced by 80 percent of AppHeight and then clamped
    * to the measured text height: three lines of a 16-pixel font give 4 * (16 + 8) = 96, below the
    * 256 limit on a 320-pixel screen.
    */
   static void initHint(short hx, short hy, short msgId, int time, byte hintMode) {
      if (!g_skiphints || hintMode != 0) {
         currentHintFrame = hintMode;
         try {
            hy = (short) (AppHeight * 80 / 100);
            splashText = FontManager.getInstance(SPLASHFONT).wrapText(0, ResourceManager.getStringData(msgId, m_Texts), hx - elementWidth[currentHintFrame]);
            hintTextHeight = (splashText.size() + 1) * (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) + (FontManager.getInstance(SPLASHFONT).getFontHeight(SPLASHFONT) >> 1));
            hy = (short) (Math.min(hintTextHeight, hy));
         } catch (Exception e) {
            System.out.println("dupa");
         }
         // Width and height are raised to at least two frame cells so the corners never overlap.
         hintHeight = (short) (hy < elementHeight[currentHintFrame] << 1 ? elementHeight[currentHintFrame] << 1 : hy);
         hintWidth = (short) (hx < elementWidth[currentHintFrame] << 1 ? elementWidth[currentHintFrame] << 1 : hx);
         try {
            splashTimeMax = time;
            splashText = FontManager.getInstance(SPLASHFONT).wrapText(0, ResourceManager.getStringData(msgId, m_Texts), hx - elementWidth[currentHintFrame]);
            splashTextHeight = (short) (hy + (splashText.size() + 1) * FontManager.getInstance(SPLASHFONT).getFontHeight(0));
            // Scroll speed is chosen so the 16.16 offset covers splashTextHeight pixels over the
            // hint's time, starting one font height below the visible start.
            splashTextScrollSpeed = splashTextHeight * 65536 / splashTimeMax;
            splashTextScrollOffset = -FontManager.getInstance(SPLASHFONT).getFontHeight(0) << 16;

         } catch (Exception e) {
         }
         // hintTime lets pointerPressed ignore taps in the first 500 ms after the hint opens.
         showHint = true;
         hintTime = System.currentTimeMillis();
      }
   }

   /**
    * Height is the wrapped line count times the height of font maxSize; any failure returns 0.
    */
   static int getTextHeight(int messageId, int hintWidth, int maxSize) {
      int h = 0;
      try {
         h = FontManager.getInstance(SPLASHFONT).wrapText(maxSize, ResourceManager.getStringData(messageId, m_Texts), hintWidth).size() * FontManager.getInstance(SPLASHFONT).getFontHeight(maxSize);
      } catch (Exception e) {
      }
      return h;
   }

   /**
    * Text ids of map country names, indexed by shrine number + 1 on the progress splash.
    */
   static final int MAP_COUNTRY_TEXT[] =
   {
      104, 105, 106, 107, 108, 109, 110, 111, 112, 113, 114, 115
   };
   static final byte MAP_OFFSETS[] =
   {
      0, 4, 9, 14, 19, 24, 29, 34, 39, 44, 49, 54, 9
   };
   /**
    * splashSounddelay counts down in updateSplash, and the sound plays on the first tick after it
    * drops below 0.
    */
   static int splashSounddelay = -1;
   static int splashSoundid = -1;
   static boolean splashSound = false;
   /**
    * Top of the Start button; drawSplash recomputes it as AppHeight minus two button heights, and
    * pointerPressed tests taps against it.
    */
   static short PROGRESS_OFFSET = 530;

   /**
    * With particles active, progress counts as finished when particle 0 has reached its target;
    * without particles it always counts as finished.
    */
   static boolean isProgressFinished() {
      if (instance.target_id > -1) {
         return instance.EFFECTS_TARGET_COMPLETE[0];
      }
      return true;
   }

   /**
    * Only resets state: splashTimeMax becomes 0, so the next updateSplash takes its load branch
    * and prepares the first step of sequence prefix.
    */
   static void initSplash(byte prefix, byte textId, byte effectId) {
      splashId = 0;
      splashPrefixId = prefix;
      showSplash = true;
      splashInit = false;
      splashTime = 0;
      splashTimeMax = 0;
      splashText = null;
      splashTextIndex = textId;
      splashEffectId = effectId;
      splashSound = false;
      splashSoundid = -1;
      splashSounddelay = -1;
      // Scaling runs once, guarded by resize, because the arrays are scaled in place and a second
      // pass would shrink them again. Non-location rows are moved 10 base units down before
      // scaling: EFFECT[0] point 195,352 becomes 130,181 on a 320-pixel screen.
      if (!resize) {
         System.out.println("resize");
         // scale the first 7 points from the base layout to the screen
         for (int i = 0; i < 4; i++) {
            for (int x = 0; x < 14; x += 2) {
               EFFECT_TARGETS[i][x] = (short) (EFFECT_TARGETS[i][x] * CANVAS_W / CANVAS_W_BASE);
               EFFECT_TARGETS[i][x + 1] = (short) (EFFECT_TARGETS[i][x + 1] * AppHeight / CANVAS_H_BASE);
               if (i != 1) {
                  EFFECT[i][x + 1] = (short) (EFFECT[i][x + 1] + 10);
                  EFFECT[i][x] = (short) (EFFECT[i][x] * CANVAS_W / CANVAS_W_BASE);
                  EFFECT[i][x + 1] = (short) (EFFECT[i][x + 1] * AppHeight / CANVAS_H_BASE);
               }
            }
         }
         resize = true;
      }
   }
   static byte splashEffectId = -1;
   /**
    * Arrival flag per particle; updateSplash sets it when both coordinates reach the target, and
    * only the first seven are used.
    */
   boolean EFFECTS_TARGET_COMPLETE[] = new boolean[12];

   /**
    * Pauses first, so the pause menu is set up, then marks the canvas hidden.
    */
   public void hideNotify() {
      System.out.println("+++++++++hideNotify()");
      pauseApp();
      hide = true;
   }

   /**
    * Visibility is taken from the hide flag kept by hideNotify and showNotify; run() only advances
    * time while this returns true.
    */
   public boolean isShown() {
      return !hide;
   }

   // 7 values per particle: delay, y, y speed, y acceleration, x, x speed, x acceleration (16.16 fixed point)
   int[] EFFECTS_VELOCITY = new int[49];
   /**
    * Set by pauseApp; run() then restarts its time base so the paused period is not passed on as
    * elapsed time.
    */
   static boolean update_timer = false;

   /**
    * Draws the hint box centred on the canvas with its text clipped half a frame cell inside the
    * border. Text taller than the box scrolls up with the offset that run() advances and restarts
    * once it has moved past splashTextHeight; shorter text is placed from two font heights below
    * the box top, adjusted by half the spare height.
    */
   void drawHint(Graphics g) {


      int hx = (short) ((CANVAS_W - hintWidth) >> 1);
      int hy = (short) (((AppHeight - hintHeight) >> 1));
      int hw = (short) ((hintWidth) - (elementWidth[currentHintFrame] << 1));
      int hh = (short) ((hintHeight) - (elementHeight[currentHintFrame] << 1));
      drawHintFrame(g, hintWidth, hintHeight);
      if (splashText != null) {
         g.setClip(hx + ((elementWidth[currentHintFrame]) >> 1), hy + ((elementHeight[currentHintFrame]) >> 1), (hintWidth - elementWidth[currentHintFrame]), (hintHeight - elementHeight[currentHintFrame]));
         boolean scroll = (hintTextHeight > hintHeight);
         int off = 0;
         if (scroll) {
            off = hy + hintHeight - ((elementHeight[currentHintFrame]) >> 1) - (splashTextScrollOffset >> 16);
         } else {
            off = hy + (FontManager.getInstance(SPLASHFONT).getFontHeight(0) << 1) + ((hintHeight - hintTextHeight) >> 1);
         }
         for (int i = 0; i < splashText.size(); i++) {

            FontManager.getInstance(SPLASHFONT).drawString(g, 0, (String) splashText.elementAt(i), CANVAS_W >> 1, off, Graphics.HCENTER | Graphics.BOTTOM);
            off = (off + FontManager.getInstance(SPLASHFONT).getFontHeight(0) + (FontManager.getInstance(SPLASHFONT).getFontHeight(0) >> 1));
         }
         if (splashTextScrollOffset >> 16 > splashTextHeight) {
            splashTextScrollOffset = -FontManager.getInstance(SPLASHFONT).getFontHeight(0) << 16;
         }
      }

      g.setClip(0, 0, CANVAS_W, AppHeight);
   }

   /**
    * Nine-slice drawing: the centre cell is tiled, then the top and bottom edges, then the left
    * and right edges under their own clips, and finally the four corners unclipped on top. In the
    * first loop y steps across the width and x down the height.
    */
   void drawHintFrame(Graphics g, short hw, short hh) {
      int hx = (short) ((CANVAS_W - hw) >> 1);
      int hy = (short) (((AppHeight - hh) >> 1));
      int sw = (short) ((hw) - (elementWidth[currentHintFrame] << 1));
      int sh = (short) ((hh) - (elementHeight[currentHintFrame] << 1));

      g.setClip(hx + elementWidth[currentHintFrame], hy, sw, hh);
      for (int y = 0; y < sw; y += elementWidth[currentHintFrame]) {
         for (int x = 0; x < sh; x += elementHeight[currentHintFrame]) {
            g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, hx + elementWidth[currentHintFrame] + y, hy + elementHeight[currentHintFrame] + x, Graphics.TOP | Graphics.LEFT);
         }
         g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, hx + elementWidth[currentHintFrame] + y, hy, Graphics.TOP | Graphics.LEFT);
         g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame] * 2, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, hx + elementWidth[currentHintFrame] + y, hy + hh, Graphics.BOTTOM | Graphics.LEFT);
      }

      g.setClip(hx, hy + elementHeight[currentHintFrame], hw, sh);
      for (int x = 0; x < sh; x += elementHeight[currentHintFrame]) {
         g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, hx, hy + elementHeight[currentHintFrame] + x, Graphics.TOP | Graphics.LEFT);
         g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] * 2, elementHeight[currentHintFrame], elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, hx + hw, hy + elementHeight[currentHintFrame] + x, Graphics.TOP | Graphics.RIGHT);
      }
      g.setClip(0, 0, CANVAS_W, AppHeight);

      g.drawRegion(hintBorder[currentHintFrame], 0, 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, hx, hy, Graphics.TOP | Graphics.LEFT);
      g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] * 2, 0, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, hx + hw, hy, Graphics.TOP | Graphics.RIGHT);
      g.drawRegion(hintBorder[currentHintFrame], 0, elementHeight[currentHintFrame] * 2, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, hx, hy + hh, Graphics.BOTTOM | Graphics.LEFT);
      g.drawRegion(hintBorder[currentHintFrame], elementWidth[currentHintFrame] * 2, elementHeight[currentHintFrame] * 2, elementWidth[currentHintFrame], elementHeight[currentHintFrame], 0, hx + hw, hy + hh, Graphics.BOTTOM | Graphics.RIGHT);
   }

   /**
    * Keys -11 and -6 save the game and open the pause handling while playing; in the menu -11 goes
    * back and -6 opens the menu.
    */
   protected void keyPressed(int keyCode) {

      if (keyCode == -11) {
         if (currentState == STATE_GAME) {
            updateData(true);
            pauseApp();
         } else if (currentState == STATE_MENU) {
            menu.back();
         }
      }
      if (keyCode == -6) {
         if (currentState == STATE_GAME) {
            updateData(true);
            pauseApp();

         } else if (currentState == STATE_MENU) {
            menu.menu();
         }
      }
   }

   /**
    * Re-entry guard: paint() returns at once while set, run() skips repaint requests, and run()'s
    * catch clears it.
    */
   static boolean paint = false;

   /**
    * Draws the whole frame into the backbuffer and copies it to the screen; loading takes priority
    * over the splash, the splash over the current state, and the frame and hint are drawn on top.
    */
   protected void paint(Graphics g) {
      if (paint) {
         return;
      }
      paint = true;
      if (backbuffer == null) {
         backbuffer = Image.createImage((int) CANVAS_W, (int) AppHeight);
         graphics = backbuffer.getGraphics();
      }
      try {
         if (loadingProcess) {
            drawLoading(graphics);
         } else if (showSplash) {
            drawSplash(graphics);
         } else
            switch (currentState) {
               case STATE_MENU:
                  menu.draw(graphics);
                  break;
               case STATE_GAME:
                  field.draw(graphics);
                  break;
               case STATE_ISPY:
                  ispy.draw(graphics);
                  break;
               case STATE_SHRINE:
                  shrine.draw(graphics);
                  break;
               case STATE_DEMO:
                  shrine.draw(graphics);
                  break;
               default:
            }
         if (g_drawFrame) drawFrame(graphics, TOP_FRAME_HEIGHT);

         if (showHint) drawHint(graphics);
      } catch (Exception e) {
         // A drawing exception is recorded in error, and the backbuffer is still copied and the
         // guard cleared.
         error = "pn " + step + e.toString();
      }
      if (backbuffer != null) g.drawImage(backbuffer, 0, 0, 0);
      paint = false;
   }

   /**
    * Stops music and marks the game paused; only a game whose field state is 4, or iSpy, switches
    * to menu sub-state 9 and remembers where to return. Otherwise paused goes back to its previous
    * value.
    */
   public void pauseApp() {
      boolean wasPaused = paused;
      paused = true;
      mNewMusicToPlay = -1;
      stopAll();
      menu.startMusic = false;
      splashSound = true;
      // && binds tighter than ||, so this reads (game and field state 4) or iSpy.
      if (currentState == STATE_GAME && field.m_CurrentState == 4 || currentState == STATE_ISPY) {
         field.m_ElementIndex = 0;
         paused = true;
         update_timer = true;
         showHint = false;
         // During a splash the state stays unchanged.
         if (!showSplash) {
            previousState = currentState;
            currentState = STATE_MENU;
            menu.m_bCurrentState = 9;
            menu.redraw = true;
            menu.menuLayoutItem = 0;
         }
      } else paused = wasPaused;
   }

   public void pointerDragged(int x, int y) {
      dragSpeedY = y - touchY;
      touchY = y;
   }

   /**
    * A tap is handled in order: close an open hint, skip or press Start on a splash, ignore it
    * during loading, otherwise pass it to the current state.
    */
   public void pointerPressed(int x, int y) {
      dragSpeedY = 0;
      touchY = y;
      // The hint closes only after it has been open 500 ms and not while the menu is in sub-state
      // 15 or 16.
      if (showHint && System.currentTimeMillis() - hintTime > 500 && menu.m_bCurrentState != 15 && menu.m_bCurrentState != 16) {
         showHint = false;
         // The release of this tap finds no board press, so it makes no move.
         field.lastTouchX = -1;
         return;
      }
      if (showSplash) {
         // Splash steps can be skipped only for prefix above 0 and at most once per second; on the
         // progress splash only the Start button area, x 40 to 200 matching the button drawn at 40
         // with width 160, is live.
         if (splashPrefixId > 0 && (System.currentTimeMillis() - splashLastPress) > 1000) {
            if (splashEffect != SPLASH_EFFECT_SHOW_PROGRESS) {
               splashInit = false;
               splashTime = splashTimeMax + 1;
               splashLastPress = System.currentTimeMillis();
            } else if (x > 40 && x < 200 && y > PROGRESS_OFFSET && y < PROGRESS_OFFSET + SimpleMidlet.BUTTON_HEIGHT) {
               if (isProgressFinished()) selectedProgress = 4;
            }
         }
         return;
      }

      if (loadingProcess) {
         return;
      }
      switch (currentState) {
         case STATE_MENU:
            menu.touchEvent(x, y);
            break;
         case STATE_GAME:
            field.touchEvent(x, y);
            break;
         case STATE_ISPY:
            ispy.touchEvent(x, y);
            break;
         case STATE_SHRINE:
            shrine.touchEvent(x, y);
            break;
      }
   }

   /**
    * Only the game field receives releases.
    */
   public void pointerReleased(int x, int y) {
      touchY = y;
      if (showSplash) return;
      if (loadingProcess) return;
      switch (currentState) {
         case STATE_GAME:
            field.touchReleaseEvent(x, y);
            break;
      }
   }
   /**
    * Timer for the GET_AMULET shake: update_effect is raised each time update_effect_time exceeds
    * update_effect_time_max minus update_effect_offset.
    */
   boolean update_effect = false;
   short update_effect_time = 0;
   short update_effect_time_max = 100;
   short update_effect_offset = 0;
   /**
    * Particles animated and drawn for the current step; the load branch sets 7.
    */
   byte partices_count = 0;

   /**
    * While splashTime is below splashTimeMax it animates particles, the shake timer, text scroll
    * and the delayed sound; otherwise it loads the next step of the sequence from the splash
    * tables.
    */
   static void updateSplash(long time) throws MediaException {
      if (splashPrefixId == 1) setMusic(music_menu, true);
      if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
         setMusic(music_map, true);
         if (selectedProgress > 0) {
            selectedProgress--;
            if (selectedProgress <= 0) {
               splashInit = false;
               splashTime = splashTimeMax + 1;
               splashLastPress = System.currentTimeMillis();
            }
         }
      }
      // A null splash image also falls into the load branch.
      if (splash != null && splashTime < splashTimeMax) {
         if (instance.target_id > -1) {
            int count = instance.partices_count;
            // CRYSTAL_GET animates only particles 0 to splashEffectId.
            if (splashEffect == SPLASH_EFFECT_CRYSTAL_GET) {
               count = splashEffectId + 1;
            }
            int[] v = instance.EFFECTS_VELOCITY;
            for (int p = 0, t = 0; p < count; p++) {
               // A particle first spends its start delay, and only then starts moving.
               if (v[t] <= 0) {
                  int targetY = EFFECT_TARGETS[instance.target_id][p * 2 + 1] << 16;
                  int targetX = EFFECT_TARGETS[instance.target_id][p * 2] << 16;
                  // Position grows by speed and speed by acceleration times elapsed ms, all 16.16
                  // fixed point; a drop from y -55 to 176 over 5000 ms gives acceleration 231 *
                  // 65536 / 5000 = 3027.
                  v[t + 1] += v[t + 2];
                  v[t + 2] = (int) (v[t + 2] + v[t + 3] * time);
                  // The position is clamped at the target on the side the acceleration points to,
                  // so a particle stops there instead of passing it.
                  if (v[t + 3] < 0) {
                     v[t + 1] = (v[t + 1] < targetY ? targetY : v[t + 1]);
                  } else if (v[t + 3] > 0) {
                     v[t + 1] = (v[t + 1] > targetY ? targetY : v[t + 1]);
                  }
                  v[t + 4] += v[t + 5];
                  v[t + 5] = (int) (v[t + 6] * time + v[t + 5]);
                  if (v[t + 6] < 0) {
                     v[t + 4] = (v[t + 4] < targetX ? targetX : v[t + 4]);
                  } else if (v[t + 6] > 0) {
                     v[t + 4] = (v[t + 4] > targetX ? targetX : v[t + 4]);
                  }
                  // Arrival requires both coordinates to sit exactly on the target, which the
                  // clamps guarantee once reached.
                  if (v[t + 4] == targetX && v[t + 1] == targetY) {
                     instance.EFFECTS_TARGET_COMPLETE[p] = true;
                  }
               } else {
                  v[t] -= time;
               }
               t += 7;
            }
         }
         splashTime += time;

         instance.update_effect_time += time;
         // The interval shrinks as the offset grows by half of itself up to the maximum: starting
         // at 10 it goes 15, 22, 33 and on to 1500, so the shake speeds up; with an offset of 0
         // the interval stays at 1500 ms.
         if (instance.update_effect_time > instance.update_effect_time_max - instance.update_effect_offset) {
            instance.update_effect = true;
            instance.update_effect_time -= (instance.update_effect_time_max - instance.update_effect_offset);
            instance.update_effect_offset += (instance.update_effect_offset >> 1);
            instance.update_effect_offset = (instance.update_effect_offset < instance.update_effect_time_max ? instance.update_effect_offset : instance.update_effect_time_max);
         }

         splashTextScrollOffset += (splashTextScrollSpeed * time);
         // The pending splash sound waits out its delay before it is played once.
         if (splashSound) {
            if (splashSounddelay < 0) {
               playSound(splashSoundid);
               playMusic(327680);
               splashSound = false;
            } else {
               splashSounddelay -= time;
            }
         }
      } else {
         try {
            System.out.println("splash init :" + splashTextIndex + " splashId=" + splashId);
            // splash init
            splashInit = false;
            splashTime = 0;
            // When splashId has run past the current row, this lookup throws and the catch below
            // ends the splash; that is how a sequence finishes.
            splashTimeMax = splashDataTime[splashPrefixId][splashId];
            if (splashTextIndex > -1) {
               // Text is wrapped to the canvas width minus two left-frame piece widths.
               splashText = FontManager.getInstance(SPLASHFONT).wrapText(0, ResourceManager.getStringData(instance.INTRO_TEXT[splashTextIndex][splashId], m_Texts), CANVAS_W - (g_frame[3].getWidth() << 1));
            } else {
               splashText = null;
            }
            if (splashText != null) {
               // The text moves its full height over the step: three lines of a 16-pixel font give
               // 64 pixels, and over 20000 ms the speed is 64 * 65536 / 20000 = 209 per ms.
               splashTextHeight = (short) ((splashText.size() + 1) * FontManager.getInstance(SPLASHFONT).getFontHeight(0));
               splashTextScrollSpeed = splashTextHeight * 65536 / splashTimeMax;
            }
            splashTextScrollOffset = -FontManager.getInstance(SPLASHFONT).getFontHeight(0) << 16;
            //
            splashEffect = splashGameIntroEffect[splashPrefixId][splashId];
            if (splashEffect == SPLASH_EFFECT_SHOW_ISPY_BACK) {
               splash = Image.createImage("/ispy_" + splashEffectId + ".png");
               splashId++;
            } else if (SPLASH_EFFECT_SHOW_PROGRESS == splashEffect) {
               splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
            } else {
               splash = createSplashDataImage(splashData[splashPrefixId][splashId++]);
            }
            int mode = 0;
            // Defaults for every step: seven particles, none active, no shake offset and a 1500 ms
            // shake interval.
            instance.partices_count = 7;
            instance.target_id = -1;
            int delay = 0;
            int duration = 5000;
            instance.update_effect = false;
            instance.update_effect_offset = 0;
            instance.update_effect_time_max = 1500;
            currentOrder = 0;
            switch (splashEffect) {
               case SPLASH_EFFECT_STATIC_FADE:

                  splashEffects[0] = null;
                  splashEffects[0] = Image.createImage("/effect_" + 0 + ".png");
                  mode = 0;
                  duration = 5000;
                  break;
               case SPLASH_EFFECT_CRYSTAL_LOST:
                  splashEffectId = -1;
                  for (int i = 0; i < splashEffects.length; i++) {
                     // With splashEffectId at -1 no particle starts complete, and slots 0 to 6
                     // load effect_2 to effect_8.
                     instance.EFFECTS_TARGET_COMPLETE[i] = (i <= splashEffectId);
                     splashEffects[i] = null;
                     splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
                  }
                  instance.target_id = 0;
                  delay = 2000;
                  currentOrder = 1;
                  mode = 1;
                  duration = 5000;
                  break;
               case SPLASH_EFFECT_CRYSTAL_LOCATIONS:

                  splashEffectId = -1;
                  for (int i = 0; i < splashEffects.length; i++) {
                     instance.EFFECTS_TARGET_COMPLETE[i] = (i <= splashEffectId);
                     splashEffects[i] = null;
                     splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
                  }
                  instance.target_id = 1;
                  delay = 1500;
                  mode = 1;
                  duration = 5000;
                  break;
               case SPLASH_EFFECT_GET_AMULET:
                  splashEffects[0] = Image.createImage("/effect_" + (1) + ".png");
                  instance.update_effect_offset = 10;
                  mode = 0;
                  duration = 5000;
                  break;
               case SPLASH_EFFECT_CRYSTAL_GET:
                  for (int i = 0; i < splashEffects.length; i++) {
                     // Particles before splashEffectId count as already collected and start at
                     // their targets; only particle splashEffectId moves.
                     instance.EFFECTS_TARGET_COMPLETE[i] = (i < splashEffectId);
                     splashEffects[i] = null;
                     splashEffects[i] = Image.createImage("/effect_" + (i + 2) + ".png");
                  }
                  instance.target_id = 2;
                  delay = 250;
                  splashSound = true;
                  splashSoundid = fxTilesSwap;
                  splashSounddelay = 250;
                  mode = 1;
                  duration = 5000;
                  break;
               case SPLASH_EFFECT_SHOW_CRYSTAL:
                  splashEffects[0] = null;
                  splashEffects[0] = Image.createImage("/effect_" + (splashEffectId + 2) + ".png");
                  splashSound = true;
                  splashSoundid = 458754;
                  splashSounddelay = 0;
                  mode = 0;
                  duration = 5000;
                  break;
               case SPLASH_EFFECT_SHOW_PROGRESS:
                  splashEffects[0] = null;
                  splashEffects[0] = Image.createImage("/effect_11.png");
                  splashEffects[1] = null;
                  splashEffects[1] = Image.createImage("/neffect_9.png");
                  splashEffects[2] = null;
                  splashEffects[2] = Image.createImage("/neffect_10.png");
                  splashEffects[3] = null;
                  splashEffects[4] = null;
                  splashEffects[5] = null;
                  splashEffects[6] = null;
                  instance.EFFECTS_TARGET_COMPLETE[0] = false;
                  // Only particle 0, the marker, animates; the others are marked arrived and their
                  // images are null, so they stay idle and invisible.
                  for (int i = 1; i < 7; i++) {
                     instance.EFFECTS_TARGET_COMPLETE[i] = true;
                  }
                  mode = 1;
                  instance.target_id = 3;
                  delay = 250;
                  duration = 10000;
                  selectedProgress = 0;
                  instance.partices_count = 7;
                  // marker moves from the previous location to the current one
                  byte newClientLvl;
                  // The marker starts at the previous location; location 0 starts at the last map
                  // level in later cycles, for example 58, and in the first cycle starts and ends
                  // at level 0.
                  if (g_location > 0) {
                     newClientLvl = (byte) (g_location - 1);
                  } else {
                     if (g_cycle > 0) {
                        newClientLvl = (byte) (instance.MAP_LEVELS.length - 1);
                     } else {
                        newClientLvl = 0;
                     }
                  }
                  // The location row gets unscaled map coordinates, which drawSplash offsets by
                  // the top of the location image.
                  EFFECT[instance.target_id][0] = instance.MAP_LEVELS[newClientLvl][1];
                  EFFECT[instance.target_id][1] = instance.MAP_LEVELS[newClientLvl][2];
                  EFFECT_TARGETS[instance.target_id][0] = instance.MAP_LEVELS[g_location][1];
                  EFFECT_TARGETS[instance.target_id][1] = instance.MAP_LEVELS[g_location][2];
                  splash = Shrine.loadTopImage(instance.field.getShrineNum() + 1);
                  mapImage = Image.createImage("/map_top.png");
                  splashSound = true;
                  splashSoundid = (newLocation ? 458753 : 458752);
                  splashSounddelay = 250;
                  break;
               case SPLASH_EFFECT_AMULET:
                  splashEffects[0] = Image.createImage("/altar_amulet.png");
                  mode = 0;
                  duration = 5000;
                  break;
               default:
                  break;
            }
            // Particle starts are staggered by (p+1) times delay; with 2000 they begin at 2000,
            // 4000 and on up to 14000 ms. Acceleration is (target − start) · 65536 / duration.
            if (mode != 0) {
               int[] v = instance.EFFECTS_VELOCITY;
               for (int p = 0, i = 0; p < instance.partices_count; p++, i += 7) {
                  boolean done = instance.EFFECTS_TARGET_COMPLETE[p];
                  v[i] = (p + 1) * delay;
                  // An already-arrived particle starts on its target with zero acceleration, so it
                  // never moves.
                  v[i + 1] = (done ? EFFECT_TARGETS[instance.target_id][p * 2 + 1] : EFFECT[instance.target_id][p * 2 + 1]) << 16;
                  v[i + 2] = 0;
                  v[i + 3] = done ? 0 : (EFFECT_TARGETS[instance.target_id][p * 2 + 1] - EFFECT[instance.target_id][p * 2 + 1]) * 65536 / duration;
                  v[i + 4] = (done ? EFFECT_TARGETS[instance.target_id][p * 2] : EFFECT[instance.target_id][p * 2]) << 16;
                  v[i + 5] = 0;
                  v[i + 6] = done ? 0 : (EFFECT_TARGETS[instance.target_id][p * 2] - EFFECT[instance.target_id][p * 2]) * 65536 / duration;
               }
            }

            // Lets drawSplash draw the step just prepared.
            splashInit = true;
         } catch (Exception e) {

            // Any failure, including running past the end of a sequence, closes the splash and
            // drops the map image.
            showSplash = false;
            splashInit = false;
            mapImage = null;
         }
         splashTime = 0;
      }
   }

   /**
    * Effect of each splash step, laid out like splashData.
    */
   static final byte splashGameIntroEffect[][] =
   {
      {
         SPLASH_EFFECT_NO_FRAME
      },
      {
         SPLASH_EFFECT_NONE
      },
      {
         SPLASH_EFFECT_SHOW_ISPY_BACK, SPLASH_EFFECT_SHOW_CRYSTAL
      },
      {
         SPLASH_EFFECT_SHOW_CRYSTAL, SPLASH_EFFECT_CRYSTAL_GET
      },
      {
         SPLASH_EFFECT_SHOW_PROGRESS
      }
   };
   static boolean showSplash = false;
   /**
    * Index into hintBorder, elementWidth and elementHeight; initHint sets it from hintMode.
    */
   static byte currentHintFrame = 1;
   static short[] elementWidth = new short[2];
   static short[] elementHeight = new short[2];
   static Image[] hintBorder = new Image[2];
   public void startApp() {
   }
   static boolean showHint = false;
   static long hintTime = 0;
   /**
    * Default hint box size, replaced by each initHint call.
    */
   static short hintWidth = 230;
   static short hintHeight = 160;
   /**
    * Starts a thread whose loop has an empty body and runs until work becomes false.
    */
   static void updateMedia() {
      new Thread(new Runnable() {
         public void run() {
            while (work);
         }
      }).start();
   }
   static int lasts_id = -1;
   static int lastm_id = -1;

   /**
    * From the game or iSpy, remembers the state and opens menu sub-state 10.
    */
   public void showStats() {
      if (currentState == STATE_GAME || currentState == STATE_ISPY) {
         previousState = currentState;
         currentState = STATE_MENU;
         menu.menuLayoutItem = 0;
         menu.m_bCurrentState = 10;
         menu.redraw = true;
      }
   }

   /**
    * Game loop: sleeps 10 ms, measures the time since the previous tick, and updates either the
    * splash or the current state with it. It then manages music and asks for a repaint while the
    * canvas is initialised, still working and not painting.
    */
   public void run() {
      long time = System.currentTimeMillis();
      boolean stop = false;
      while (work) {
         try {
            Thread.sleep(10);
            // The hint text scrolls here because the branch below can hold other updates.
            if (showHint) splashTextScrollOffset += (System.currentTimeMillis() - time) * splashTextScrollSpeed;
            // When timing is reset or the canvas is hidden the time base restarts, so updates
            // receive nearly 0 ms; a visible hint freezes game time this way while keeping the
            // previous stop value.
            if (!update_timer && !showHint && isShown()) {
               stop = false;
            } else {
               time = System.currentTimeMillis();
               update_timer = false;
               // while a hint is shown the previous state is kept
               if (!showHint) stop = true;
            }
            // The splash takes priority over the current state's update.
            if (showSplash && !stop) {
               updateSplash(System.currentTimeMillis() - time);
            } else
               if (!stop)
               switch (currentState) {
                  case STATE_MENU:
                     menu.update(System.currentTimeMillis() - time);
                     break;
                  case STATE_GAME:
                     // Playing and the shrine request their music on every tick, so the track
                     // comes back after any stop.
                     setMusic(music_game, true);
                     field.update(System.currentTimeMillis() - time);
                     break;
                  case STATE_ISPY:

                     ispy.update(System.currentTimeMillis() - time);
                     break;
                  case STATE_SHRINE:
                     setMusic(music_map, true);
                     shrine.update(System.currentTimeMillis() - time);
                     break;
                  default:
                     break;
               }
            // While hidden or paused the request is cleared, so the check below does not restart
            // music.
            if (hide || midlet_pause || paused) {
               mNewMusicToPlay = -1;
               stopAll();
            }
            // A changed request stops the old track before the new one becomes current.
            if (mMusicToPlay != mNewMusicToPlay) {
               stopAll();
               mMusicToPlay = mNewMusicToPlay;
            }
            // Restarts the current track whenever it is not playing while sound is enabled and
            // nothing is paused or hidden.
            if (mMusicToPlay > -1 && !paused && !hide && !midlet_pause && (instance.menu.menuLayouts[4][0][1] != 0) && !Boxal.isPlaying(gSounds[mMusicToPlay]))
            {
               System.out.println("start music play!!");
               stopAll();
               if (!paused) {
                  Boxal.play(gSounds[mMusicToPlay], 1);
               }
            }

            // The next tick measures from the end of this one.
            time = System.currentTimeMillis();
            work = (menu.m_bCurrentState != -1);
         } catch (Exception e) {
            error = "up " + step + e.toString();
            ErrorReporter.report(e);

            // An update exception also clears the paint guard so repaints resume.
            paint = false;
         }
         if (init && work && !paint) {
            repaint();
         }
      }
   }

   /**
    * Clears hide, so run() resumes timing and updates.
    */
   public void showNotify() {
      System.out.println("+++++++++showNotify()");
      hide = false;
   }
//
   static final int MAX_LEVELS = 59;
/**
 * Computed by initHint from the line count; drawHint scrolls the hint only when this exceeds
 * hintHeight.
 */
static int hintTextHeight;}
