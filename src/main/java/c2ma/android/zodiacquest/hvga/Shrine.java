/*
 * Shows the shrine screen for one zodiac sign. init loads the sign's top image, statue and wheel,
 * and paints the overlays of all earlier signs onto a mutable copy of the wheel, then enters the
 * update state. Each update call moves a falling, bouncing statue in fixed time steps until it
 * settles. It then switches to a blink state that flashes the current sign's overlay, and then to
 * a full state that also draws text and, after five seconds, releases the images and leaves the
 * screen. draw layers the images according to the same state, and a touch in any of these three
 * states leaves at once.
 */
package c2ma.android.zodiacquest.hvga;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Shrine {
	static final String dir = "/shrine/";
	static final String top = "_top";
	/**
	 * Milliseconds the full state lasts before update leaves the screen.
	 */
	final static long DISPLAY_TIME = 5000;
	final static long STATUE_TIME = 3000;
	
	/**
	 * Indexed directly by the number passed to init; overlays with indexes 0 up to that number are
	 * loaded for the wheel.
	 */
	static final String[] names = new String[] { "capricorn", "aquarius", "pisces",
    "aries", "taurus", "gemini", "cancer", "leo", "virgo", "libra", "scorpio", "sagittarius" };

	long timeToDisplay = DISPLAY_TIME;
	long timeToStatue = 0;
	/**
	 * Milliseconds since the last setState; the blink and full thresholds are measured against it.
	 */
	long stateTime = 0;

	int statueY = 0;
	/**
	 * Ground hits left before the statue rests; init sets it to 3.
	 */
	int statueYCount = 1;
	/**
	 * Added to statuePosY on every 50 ms step and grows by 8 each step; it is set negative on a
	 * bounce.
	 */
	long velocity = 0;
	/**
	 * Fixed-point fall progress: 0 is the top of the screen and 4096 is the resting point, scaled
	 * to goalY in update.
	 */
	long statuePosY = 0;
	/**
	 * Elapsed time not yet consumed by 50 ms physics steps.
	 */
	long timeAccum = 0;

	Image topImage;
	Image bottomImage;
	Image statueImage;
	Image overlayImage;
	Image mapTopImage;
	
	
	public int shrineNum;
	int currentState = STATE_INIT;

	public static final int STATE_INIT = 0;
	public static final int STATE_RELEASED = 1;
	public static final int STATE_UPDATE = 2;
	public static final int STATE_BLINK = 3;
	public static final int STATE_FULL = 4;

	/**
	 * Returns null instead of throwing when the resource cannot be loaded, after reporting the
	 * exception; drawImage then skips the null image.
	 */
	public static Image loadImage(String path) {
		Image img = null;
		try {
			img = Image.createImage(path);
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
		return img;
	}

	public static Image loadTopImage(int num) {
		return loadImage(dir + names[num] + top + ".png");
	}

	void init(int num) {
		setState(STATE_INIT);

		shrineNum = num - 1;
		
		// The loading bar is sized from num because one loadingUpdate follows each of the num+1
		// overlay loads below, on top of the fixed steps.
		SimpleCanvas.initLoading((byte) (num + 3));

		mapTopImage = loadImage("/map_top.png");	
		topImage = loadTopImage(num);
		
		SimpleCanvas.loadingUpdate();
		
		statueImage = loadImage("/shrine/" + "stat_" + names[num] + ".png");
		
		SimpleCanvas.loadingUpdate();
		
		bottomImage = loadImage(dir + "zodiac_wheel" + ".png");
		
		// Images loaded from resources are immutable, so the wheel is copied into a new mutable
		// image of the same size; only a mutable image gives the Graphics that the overlay loop
		// paints with.
		Image img = Image.createImage(bottomImage.getWidth(),bottomImage.getHeight());
		Graphics g = img.getGraphics();
		
		g.drawImage(bottomImage, 0, 0,0);
		
		
		bottomImage = img;
		
		c2ma.android.J2MEProxy.gc();
		
		SimpleCanvas.loadingUpdate();

		// draw overlay
		for (int i = 0; i <= num; i++) {
			// Dropping the previous overlay and collecting before each load lets the old overlay
			// be freed before the next one is read.
			overlayImage = null;
			c2ma.android.J2MEProxy.gc();

			// On the last pass, where i equals num, this field is left holding the current sign's
			// overlay; it is not painted into the wheel but flashed by draw.
			overlayImage = loadImage("/shrine/" + names[i] + "_overlay" + ".png");
			if ((bottomImage != null) && (overlayImage != null)) // only constellations before the current one are drawn into the wheel
				if(i != num)
					bottomImage.getGraphics().drawImage(overlayImage, 0, 0, 0);
			
			SimpleCanvas.loadingUpdate();
		}

		timeToStatue = -500;
		timeToDisplay = DISPLAY_TIME;

		statueY = 0;
		statuePosY = 0;

		// Three ground hits: the first two bounce and the third ends the fall (see update).
		statueYCount = 3;

		timeAccum = 0;
		velocity = 0;

		// Entered only after every image is loaded, so the update and draw cases that use them run
		// from here on.
		setState(STATE_UPDATE);
	}

	void release() {
		setState(STATE_RELEASED);

		// Dropping every image reference lets the images be collected; in the RELEASED state, draw
		// and update match no case and touches are ignored.
		topImage = null;
		bottomImage = null;
		statueImage = null;
		overlayImage = null;
		mapTopImage = null;
	}

	void nextScreen() {
		// release runs first so the images are freed before the canvas moves to another screen.
		release();
		SimpleCanvas.currentState = 1;
	}
	
	//sin amplitude = 1024
	public static  int[] sinTable = new int [] {0, 6, 12, 18, 25, 31, 37, 43, 50, 56
		, 62, 69, 75, 81, 87, 94, 100, 106, 112, 119
		, 125, 131, 137, 144, 150, 156, 162, 168, 175, 181
		, 187, 193, 199, 205, 212, 218, 224, 230, 236, 242
		, 248, 254, 260, 267, 273, 279, 285, 291, 297, 303
		, 309, 315, 321, 327, 333, 339, 344, 350, 356, 362
		, 368, 374, 380, 386, 391, 397, 403, 409, 414, 420
		, 426, 432, 437, 443, 449, 454, 460, 466, 471, 477
		, 482, 488, 493, 499, 504, 510, 515, 521, 526, 531
		, 537, 542, 547, 553, 558, 563, 568, 574, 579, 584
		, 589, 594, 599, 604, 609, 615, 620, 625, 629, 634
		, 639, 644, 649, 654, 659, 664, 668, 673, 678, 683
		, 687, 692, 696, 701, 706, 710, 715, 719, 724, 728
		, 732, 737, 741, 745, 750, 754, 758, 762, 767, 771
		, 775, 779, 783, 787, 791, 795, 799, 803, 807, 811
		, 814, 818, 822, 826, 829, 833, 837, 840, 844, 847
		, 851, 854, 858, 861, 865, 868, 871, 875, 878, 881
		, 884, 887, 890, 894, 897, 900, 903, 906, 908, 911
		, 914, 917, 920, 922, 925, 928, 930, 933, 936, 938
		, 941, 943, 946, 948, 950, 953, 955, 957, 959, 962
		, 964, 966, 968, 970, 972, 974, 976, 978, 979, 981
		, 983, 985, 986, 988, 990, 991, 993, 994, 996, 997
		, 999, 1000, 1001, 1003, 1004, 1005, 1006, 1007, 1008, 1009
		, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017, 1017, 1018
		, 1019, 1019, 1020, 1020, 1021, 1021, 1022, 1022, 1022, 1023
		, 1023, 1023, 1023, 1023, 1023, 1023};


	/**
	 * Only the update, blink and full states draw anything; any exception is reported and ends
	 * just this frame.
	 */
	void draw(Graphics g) {
		try {
			switch (currentState) {
			case STATE_BLINK:
				// The map strip is tiled across the full width, bottom-anchored at the top edge of
				// the top image, which itself sits on the wheel. A null mapTopImage makes getWidth
				// throw, and the catch reports it.
				for (int x = 0; x < SimpleCanvas.AppWidth; x += mapTopImage
						.getWidth()) {
					drawImage(g, mapTopImage, x, SimpleCanvas.AppHeight
							- bottomImage.getHeight() - topImage.getHeight(),
							Graphics.LEFT | Graphics.BOTTOM);
				}
				drawImage(g, topImage, 0, SimpleCanvas.AppHeight
						- bottomImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);

				// The wheel's bottom edge is aligned with the bottom of the screen.
				drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight,
						Graphics.LEFT | Graphics.BOTTOM);

				// BLINK EFFECTS
				if ((stateTime > 200 && stateTime < 300)
						|| (stateTime > 600 && stateTime < 700)
						|| (stateTime > 800 && stateTime < 900)) {
					// The overlay is drawn only in three 100 ms windows (200 to 300, 600 to 700
					// and 800 to 900 ms after entering blink), which gives three flashes before
					// the full state at 1200 ms.
					drawImage(g, overlayImage, 0, SimpleCanvas.AppHeight,
							Graphics.LEFT | Graphics.BOTTOM);
				}

				// Anchored by its bottom edge, so statueY is where the statue's base stands.
				drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY,
						Graphics.HCENTER | Graphics.BOTTOM);

				break;
			case STATE_FULL:
				for (int x = 0; x < SimpleCanvas.AppWidth; x += mapTopImage
						.getWidth()) {
					drawImage(g, mapTopImage, x, SimpleCanvas.AppHeight
							- bottomImage.getHeight() - topImage.getHeight(),
							Graphics.LEFT | Graphics.BOTTOM);
				}
				drawImage(g, topImage, 0, SimpleCanvas.AppHeight
						- bottomImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);

				drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight,
						Graphics.LEFT | Graphics.BOTTOM);

				drawImage(g, overlayImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);

				drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM);

				// The text's y is one third of the top image's height, and its third argument
				// grows with shrineNum.
				GameMenu.drawText(g, 160, topImage.getHeight()/3, 188+shrineNum+1, 1,
						Graphics.HCENTER | Graphics.BOTTOM, true, 256, FontManager.instance.getFontHeight(1)>>1);
				break;

			case STATE_UPDATE:
				for (int x = 0; x < SimpleCanvas.AppWidth; x += mapTopImage
						.getWidth()) {
					drawImage(g, mapTopImage, x, SimpleCanvas.AppHeight
							- bottomImage.getHeight() - topImage.getHeight(),
							Graphics.LEFT | Graphics.BOTTOM);
				}
				drawImage(g, topImage, 0, SimpleCanvas.AppHeight
						- bottomImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);

				drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight,
						Graphics.LEFT | Graphics.BOTTOM);

				drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY,
						Graphics.HCENTER | Graphics.BOTTOM);

				break;
			}
		} catch (Exception e) {
			ErrorReporter.report(e);
		}
	}

	void drawImage(Graphics g, Image im, int x, int y, int t) {
		if (im != null) {
			g.drawImage(im, x, y, t);
		}
	}

	void update(long time) {
		try {
			// Added before the switch, so the thresholds below include this frame's time.
			stateTime += time;

			switch (currentState) {
			case STATE_UPDATE: {
				// Resting line for the statue's base, one third of the way down the wheel, since
				// the wheel's top lies at AppHeight minus its height; with a 300-pixel wheel,
				// goalY is AppHeight - 200.
				int goalY = SimpleCanvas.AppHeight - 2* bottomImage.getHeight()/3;
				
				// statue falls and bounces in fixed 50 ms steps
				timeAccum += time;
				// The test is strictly greater, so exactly 50 ms left over waits for the next
				// call. From rest, progress after step k is 4k(k-1), so the first hit (4224 >=
				// 4096) comes on step 33, about 1650 ms.
				while (timeAccum > 50) {
					timeAccum -= 50;
					statuePosY += velocity;
					velocity += 8;
					if (statuePosY >= 4096) {
						statueYCount--;
						if (statueYCount > 0) {
							// Bounce speed shrinks with the hits left: after the first hit (count
							// 2) velocity is -96, and after the second it is -48.
							velocity = -8 * statueYCount * 6;
						} else {
							statueYCount = 0;
							setState(STATE_BLINK);
						}
						// Clamped to the resting point so that overshoot from the last step never
						// sets the statue below goalY.
						statuePosY = 4096;
					}

				}
				// Maps progress 0..4096 linearly to 0..goalY pixels; for example, progress 2048
				// with goalY 280 gives 140.
				statueY = (int) (statuePosY* goalY / 4096);
				
				if (statueY > goalY) {
					statueY = goalY;
				}
				break;
			}
			case STATE_BLINK:
				// After 1200 ms of blinking, the overlay stays on for good in the full state.
				if (stateTime > 1200) {
					setState(STATE_FULL);
				}
				break;
			case STATE_FULL:
				if (stateTime > DISPLAY_TIME) {
					nextScreen();
				}
				break;
			}

		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}
	}

	void touchEvent(int x, int y) {
		// Acts in the update, blink and full states (2 to 4); touches during init or after release
		// do nothing.
		if (currentState >= STATE_UPDATE) {
			nextScreen();
		}
	}

	void setState(int state) {
		// Every state change restarts stateTime, which blink and full time themselves against.
		currentState = state;
		stateTime = 0;
	}

}
