/*
 * Runs the shrine scene that plays after a shrine is reached. `init` loads and composes the images
 * and then enters the animated states. `update` advances a timed state machine: a falling,
 * bouncing statue, then a blinking overlay, then a full display with text. After that it releases
 * the images and hands control back by setting `SimpleCanvas.currentState`. `draw` paints the
 * layers for the current state, and `touchEvent` lets the player skip once animation has begun.
 */
package c2ma.android.zodiacquest.wqvga;

import c2ma.android.J2MEProxy;
import errorreport.ErrorReporter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Shrine {
	/**
	 * How long, in milliseconds, the full state stays on screen before `update` moves on by
	 * itself.
	 */
	final static long DISPLAY_TIME = 5000;
	final static long STATUE_TIME = 3000;
	
	final static String dir = "/shrine/";
	final static String top = "_top";
	public int shrineNum;
	/**
	 * Indexed by the `holyState` passed to `init`, so valid indices run from 0 to 11.
	 */
	final static String[] names = {"capricorn","aquarius","pisces","aries","taurus","gemini","cancer","leo","virgo","libra","scorpio","sagittarius"};
	
	Image topImage,bottomImage,statueImage,mapTopImage, overlayImage;
	
	/**
	 * Returns null after reporting any load failure, so callers must accept missing images;
	 * `drawImage` skips nulls for this reason.
	 */
	public static Image loadImage(String name) {
		Image image = null;
		try {
			image = Image.createImage(name);
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
		return image;
	}
	
	/**
	 * Builds a path such as "/shrine/capricorn_top.png" for index 0.
	 */
	public static Image loadTopImage(int index) {
		return loadImage(dir + names[index] + top + ".png");
	}
	
	long timeToDisplay = DISPLAY_TIME;
	long timeToStatue = 0;
	/**
	 * Milliseconds spent in the current state, reset by `setState`; the blink windows and state
	 * timeouts are measured from it.
	 */
	long stateTime = 0;
	int statueY = 0;
	int statueYCount = 1;
	long velocity = 0;
	long statuePosY = 0;
	long timeAccum = 0;
	
	/**
	 * Every state paints the tiled map strip, the top image and the wheel, bottom-anchored, in
	 * that order, so later layers cover earlier ones. A null `mapTopImage` or `bottomImage` throws
	 * here, and the report-and-catch abandons the frame.
	 */
	void draw(Graphics g) {
		try {
			switch (this.currentState) {
				case STATE_UPDATE:
					// Tiles the map strip across the full width, stacked directly above the top
					// image.
					for (int x = 0; x < SimpleCanvas.AppWidth; x+= this.mapTopImage.getWidth()) {
						this.drawImage(g, this.mapTopImage, x, SimpleCanvas.AppHeight - this.bottomImage.getHeight() - this.topImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
					}
					
					this.drawImage(g, this.topImage, 0, SimpleCanvas.AppHeight - this.bottomImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
					this.drawImage(g, this.bottomImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM|Graphics.LEFT);
					this.drawImage(g, this.statueImage, SimpleCanvas.AppWidth >> 1, this.statueY, Graphics.HCENTER|Graphics.BOTTOM);
					break;
				case STATE_BLINK:
					for (int x = 0; x < SimpleCanvas.AppWidth; x+= this.mapTopImage.getWidth()) {
						this.drawImage(g, this.mapTopImage, x, SimpleCanvas.AppHeight - this.bottomImage.getHeight() - this.topImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
					}
					
					this.drawImage(g, this.topImage, 0, SimpleCanvas.AppHeight - this.bottomImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
					this.drawImage(g, this.bottomImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM|Graphics.LEFT);
					// The overlay flashes on three times during the 1200 ms blink state: 200–300,
					// 600–700 and 800–900 ms.
					if ((this.stateTime > 200 && this.stateTime < 300) ||
							(this.stateTime > 600 && this.stateTime < 700) ||
							(this.stateTime > 800 && this.stateTime < 900)) {
						this.drawImage(g, this.overlayImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM|Graphics.LEFT);
					}
					this.drawImage(g, this.statueImage, SimpleCanvas.AppWidth >> 1, this.statueY, Graphics.HCENTER|Graphics.BOTTOM);
					break;
				case STATE_FULL:
					for (int x = 0; x < SimpleCanvas.AppWidth; x+= this.mapTopImage.getWidth()) {
						this.drawImage(g, this.mapTopImage, x, SimpleCanvas.AppHeight - this.bottomImage.getHeight() - this.topImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
					}
					
					this.drawImage(g, this.topImage, 0, SimpleCanvas.AppHeight - this.bottomImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
					this.drawImage(g, this.bottomImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM|Graphics.LEFT);
					this.drawImage(g, this.overlayImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM|Graphics.LEFT);
					this.drawImage(g, this.statueImage, SimpleCanvas.AppWidth >> 1, this.statueY, Graphics.HCENTER|Graphics.BOTTOM);
					// The text id is offset by `shrineNum`, so each shrine shows its own string.
					GameMenu.drawText(g, 120, this.topImage.getHeight() / 3, this.shrineNum + 188 + 1, 1, Graphics.BOTTOM|Graphics.HCENTER, true, 192, FontManager.instance.getFontHeight(1) >> 1);
					break;
			}
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}
	
	void drawImage(Graphics g, Image i, int x, int y, int anc) {
		if (null != i) g.drawImage(i, x, y, anc);
	}
	
	/**
	 * `holyState` is an index into `names`, while `shrineNum` stores it one lower.
	 */
	void init(int holyState) {
		setState(STATE_INIT);

		shrineNum = holyState - 1;
		// The loading bar then advances through each `loadingUpdate` call below.
		SimpleCanvas.initLoading((byte)(holyState + 3));
		mapTopImage = loadImage("/map_top.png");
		topImage = loadTopImage(holyState);
		SimpleCanvas.loadingUpdate();		
		statueImage = loadImage("/shrine/" + "stat_" + names[holyState] + ".png");  
		SimpleCanvas.loadingUpdate();
		bottomImage = loadImage(dir + "zodiac_wheel" + ".png");  
		// copy into a mutable image so the overlays can be drawn onto it
		Image temp = Image.createImage(bottomImage.getWidth(), bottomImage.getHeight());
		Graphics g = temp.getGraphics();
		g.drawImage(bottomImage, 0, 0, 0);
		bottomImage = temp;
		temp = null;
		J2MEProxy.gc(); 
		SimpleCanvas.loadingUpdate();
		
		// Overlays for every earlier sign are burned into the wheel permanently. The current
		// sign's overlay is loaded last and left in `overlayImage`, so `draw` can blink it on
		// separately.
		for (int i = 0; i <= holyState; i++) {
			overlayImage = null;
			// Drops the previous overlay and collects before loading the next, so only one overlay
			// is held at a time.
			J2MEProxy.gc();
			overlayImage = loadImage(dir + names[i] + "_overlay.png"); 
			if (null != bottomImage && null != overlayImage && i != holyState) {
				g = bottomImage.getGraphics();
				g.drawImage(overlayImage, 0, 0, 0);
			}
			SimpleCanvas.loadingUpdate();
		}
		

		// Starts the fall from the top with no speed. `statueYCount` of 3 gives two bounces before
		// the third landing ends the animation.
		timeToStatue = -500;
		timeToDisplay = DISPLAY_TIME;
		statueY = 0;
		statuePosY = 0;
		statueYCount = 3;
		timeAccum = 0;
		velocity = 0;
		
		setState(STATE_UPDATE);
	}
	
	void nextScreen() {
		release();
		SimpleCanvas.currentState = 1;
	}
	
	/**
	 * After this the state is 1, below `STATE_UPDATE`, so further touches are ignored.
	 */
	void release() {
		setState(STATE_RELEASED);
		topImage = null;
		bottomImage = null;
		statueImage = null;
		overlayImage = null;
		mapTopImage = null;
	}
	
	int currentState = STATE_INIT;
	public static final int STATE_INIT = 0;
	public static final int STATE_RELEASED = 1;
	public static final int STATE_UPDATE = 2;
	public static final int STATE_BLINK = 3;
	public static final int STATE_FULL = 4;
	public static int[] sinTable = {0, 6, 12, 18, 25, 31, 37, 43, 50, 56, 62, 69, 75, 81, 87, 94, 100, 106, 112, 119,
			125, 131, 137, 144, 150, 156, 162, 168, 175, 181, 187, 193, 199, 205, 212, 218, 224, 230, 236, 242, 248,
			254, 260, 267, 273, 279, 285, 291, 297, 303, 309, 315, 321, 327, 333, 339, 344, 350, 356, 362, 368, 374,
			380, 386, 391, 397, 403, 409, 414, 420, 426, 432, 437, 443, 449, 454, 460, 466, 471, 477, 482, 488, 493,
			499, 504, 510, 515, 521, 526, 531, 537, 542, 547, 553, 558, 563, 568, 574, 579, 584, 589, 594, 599, 604,
			609, 615, 620, 625, 629, 634, 639, 644, 649, 654, 659, 664, 668, 673, 678, 683, 687, 692, 696, 701, 706,
			710, 715, 719, 724, 728, 732, 737, 741, 745, 750, 754, 758, 762, 767, 771, 775, 779, 783, 787, 791, 795,
			799, 803, 807, 811, 814, 818, 822, 826, 829, 833, 837, 840, 844, 847, 851, 854, 858, 861, 865, 868, 871,
			875, 878, 881, 884, 887, 890, 894, 897, 900, 903, 906, 908, 911, 914, 917, 920, 922, 925, 928, 930, 933,
			936, 938, 941, 943, 946, 948, 950, 953, 955, 957, 959, 962, 964, 966, 968, 970, 972, 974, 976, 978, 979,
			981, 983, 985, 986, 988, 990, 991, 993, 994, 996, 997, 999, 1000, 1001, 1003, 1004, 1005, 1006, 1007, 1008,
			1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017, 1017, 1018, 1019, 1019, 1020, 1020, 1021, 1021, 1022,
			1022, 1022, 1023, 1023, 1023, 1023, 1023, 1023, 1023};

	void setState(int state) {
		currentState = state;
		stateTime = 0;
	}
	
	void touchEvent(int x, int y) {
		// Skipping works only in the update, blink and full states; touches during init or after
		// release do nothing.
		if (currentState >= STATE_UPDATE) nextScreen();
	}
	
	void update(long timeElapsed) {
		try {
			stateTime += timeElapsed;
			
			switch (currentState) {
				case STATE_UPDATE:
					// The statue lands with its bottom two thirds of the wheel height above the
					// screen bottom. For example, a height of 400 and a wheel of 240 give `maxY`
					// 240.
					int maxY = (SimpleCanvas.AppHeight - ((bottomImage.getHeight() << 1) / 3));
					timeAccum += timeElapsed;
					// statuePosY is a fixed-point fraction of maxY (4096 = fully landed); bounces a few times
					while (timeAccum > 50) {
						timeAccum -= 50;
						statuePosY += velocity;
						velocity += 8;
						if (statuePosY >= (4 << 10)) {
							if (--statueYCount > 0) {
								// Bounces back with less speed each time: -96 after the first
								// landing, -48 after the second.
								velocity = -8 * statueYCount * 6;
							} else {
								statueYCount = 0;
								setState(STATE_BLINK);
							}
							// Clamps to the ground so overshoot never pushes the statue below
							// `maxY`.
							statuePosY = (4 << 10);
						}
					}
					
					// Scales the 0–4096 fixed-point position to pixels, for example 2048 becomes
					// `maxY / 2`.
					statueY = (int)(statuePosY * maxY / (4 << 10));
					if (statueY > maxY) statueY = maxY;
					break;
				case STATE_BLINK:
					if (stateTime > 1200) setState(STATE_FULL);
					break;
				case STATE_FULL:
					if (stateTime > DISPLAY_TIME) nextScreen();
					break;
			}
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
		
	}

}
