/*
 * Runs one shrine screen. init loads the images for a level, bakes the overlays of earlier signs
 * into a copy of the zodiac wheel and starts the statue drop. update then moves through a bounce
 * phase, a blink phase and a full phase, and draw paints whichever phase currentState holds. Both
 * read images that init loads, so init must run first; release drops them again. setState resets
 * stateTime, which times each phase, and a touch from the bounce phase onward leaves early.
 */
package c2ma.android.zodiacquest.wxga.landscape;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Shrine {
	/**
	 * How long the full phase lasts, in the units of update's elapsed argument, before nextScreen
	 * runs.
	 */
	static final long DISPLAY_TIME = 5000;
	static final long STATUE_TIME = 3000;

	public static final int STATE_INIT = 0;
	public static final int STATE_RELEASED = 1;
	public static final int STATE_UPDATE = 2;
	public static final int STATE_BLINK = 3;
	public static final int STATE_FULL = 4;

	/**
	 * Indexed directly by level in init, including the loop up to level, so level must stay within
	 * 0..11.
	 */
	static final String[] names = { "capricorn", "aquarius", "pisces", "aries",
			"taurus", "gemini", "cancer", "leo", "virgo", "libra", "scorpio",
			"sagittarius" };
	Image topImage;
	Image bottomImage;
	Image statueImage;
	Image overlayImage;
	Image mapTopImage;

	long timeToDisplay = DISPLAY_TIME;
	long timeToStatue = 0;
	long stateTime = 0;

	public int shrineNum;

	int statueY = 0;
	int statueYCount = 1;
	long velocity = 0;
	/**
	 * Fixed-point fall distance, where 4096 is the landing line; velocity is added to it every
	 * 50-unit step.
	 */
	long statuePosY = 0;
	long timeAccum = 0;

	static final String top = "_top";

	static final String dir = "/shrine/";

	/**
	 * Reports any load failure and returns null, which drawImage later skips.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}
		return null;
	}

	/**
	 * For example, level 0 gives "/shrine/capricorn_top.png".
	 */
	public static Image loadTopImage(int level) {
		return loadImage(dir + names[(level)] + top + ".png");
	}

	int currentState = STATE_INIT;

	/**
	 * Layers are painted back to front: tiled map strip, top image resting on the wheel, wheel at
	 * the bottom, then the statue centred with its bottom edge at statueY.
	 */
	void draw(javax.microedition.lcdui.Graphics g) {
		try {
			switch (currentState) {
			case STATE_UPDATE:
				// Tiles from x = 0 until AppWidth is reached, e.g. a 300-wide tile on a 1280-wide
				// screen lands at 0, 300, 600, 900 and 1200.
				for (int x = 0; x < SimpleCanvas.AppWidth; x += mapTopImage
						.getWidth())
					drawImage(g, mapTopImage, x, SimpleCanvas.AppHeight
							- bottomImage.getHeight() - topImage.getHeight(),
							Graphics.LEFT | Graphics.BOTTOM);
				drawImage(g, topImage, 0, SimpleCanvas.AppHeight
						- bottomImage.getHeight(), Graphics.LEFT
						| Graphics.BOTTOM);
				drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight,
						Graphics.LEFT | Graphics.BOTTOM);
				drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY,
						Graphics.HCENTER | Graphics.BOTTOM);
				break;
			case STATE_BLINK:
				for (int x = 0; x < SimpleCanvas.AppWidth; x += mapTopImage
						.getWidth())
					drawImage(g, mapTopImage, x, SimpleCanvas.AppHeight
							- bottomImage.getHeight() - topImage.getHeight(),
							Graphics.LEFT | Graphics.BOTTOM);
				drawImage(g, topImage, 0, SimpleCanvas.AppHeight
						- bottomImage.getHeight(), Graphics.LEFT
						| Graphics.BOTTOM);
				drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight,
						Graphics.LEFT | Graphics.BOTTOM);
				// The current overlay shows only in three 100-unit windows of stateTime, which
				// gives three flashes before update switches to the full phase after 1200.
				if ((stateTime > 200 && stateTime < 300)
						|| (stateTime > 600 && stateTime < 700)
						|| (stateTime > 800 && stateTime < 900))
					drawImage(g, overlayImage, 0, SimpleCanvas.AppHeight,
							Graphics.LEFT | Graphics.BOTTOM);
				drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY,
						Graphics.HCENTER | Graphics.BOTTOM);
				break;
			case STATE_FULL:
				for (int x = 0; x < SimpleCanvas.AppWidth; x += mapTopImage
						.getWidth())
					drawImage(g, mapTopImage, x, SimpleCanvas.AppHeight
							- bottomImage.getHeight() - topImage.getHeight(),
							Graphics.LEFT | Graphics.BOTTOM);
				drawImage(g, topImage, 0, SimpleCanvas.AppHeight
						- bottomImage.getHeight(), Graphics.LEFT
						| Graphics.BOTTOM);
				drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight,
						Graphics.LEFT | Graphics.BOTTOM);
				drawImage(g, overlayImage, 0, SimpleCanvas.AppHeight,
						Graphics.LEFT | Graphics.BOTTOM);
				drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY,
						Graphics.HCENTER | Graphics.BOTTOM);
				// Text id shrineNum + 188 + 1 equals level + 188, since init sets shrineNum to
				// level - 1.
				int x = 640;
				int y = topImage.getHeight() / 3;

				GameMenu.drawText(g, x, y, shrineNum + 188 + 1, 1, 33, true,
						1024, FontManager.instance.getFontHeight(1) >> 1);
				break;
			}
		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}
	}

	/**
	 * Null images are skipped so that a missing asset leaves a gap instead of stopping the frame.
	 */
	void drawImage(Graphics g, Image image, int x, int y, int flags) {
		if (image != null)
			g.drawImage(image, x, y, flags);
	}

	void init(int level) {
		setState(STATE_INIT);
		shrineNum = level - 1;

		SimpleCanvas.initLoading((byte) (level + 3));

		mapTopImage = loadImage("/map_top.png");

		topImage = loadTopImage(level);
		SimpleCanvas.loadingUpdate();
		statueImage = loadImage(dir + "stat_" + names[(level)] + ".png");
		SimpleCanvas.loadingUpdate();
		bottomImage = loadImage(dir + "zodiac_wheel" + ".png");
		// Resource images are immutable in MIDP and getGraphics on them throws, so the wheel is
		// copied into a mutable image that overlays can be drawn onto.
		Image img = Image.createImage(bottomImage.getWidth(), bottomImage
				.getHeight());
		Graphics g = img.getGraphics();
		g.drawImage(bottomImage, 0, 0, 0);
		bottomImage = img;
		c2ma.android.J2MEProxy.gc();

		SimpleCanvas.loadingUpdate();
		// bake the overlays of all earlier shrines into the wheel image
		for (int i = 0; i <= level; i++) {
			// Cleared before gc so the previous overlay can be reclaimed before the next one
			// loads.
			overlayImage = null;
			c2ma.android.J2MEProxy.gc();
			overlayImage = loadImage(dir + names[(i)] + "_overlay.png");
			// Overlays below the current level are drawn permanently into the wheel; the current
			// one stays in overlayImage for the blink. For level 2, capricorn and aquarius are
			// baked in and pisces is kept.
			if (bottomImage != null && overlayImage != null && i != level) {
				Graphics bigImage = bottomImage.getGraphics();
				bigImage.drawImage(overlayImage, 0, 0, 0);
			}
			SimpleCanvas.loadingUpdate();
		}

		timeToStatue = -500;
		timeToDisplay = DISPLAY_TIME;
		statueY = 0;
		statuePosY = 0;
		// Three gives two bounces: the first landing sets velocity -96, the second sets -48, and
		// the third switches to the blink phase.
		statueYCount = 3;
		timeAccum = 0;
		velocity = 0;

		setState(STATE_UPDATE);
	}

	/**
	 * Frees this screen's images before setting the canvas state to 1.
	 */
	void nextScreen() {
		release();
		SimpleCanvas.currentState = 1;
	}

	void release() {
		setState(STATE_RELEASED);
		topImage = null;
		bottomImage = null;
		statueImage = null;
		overlayImage = null;
		mapTopImage = null;
	}

	void setState(int state) {
		currentState = state;
		stateTime = 0;
	}

	/**
	 * Touches are ignored during init and after release.
	 */
	void touchEvent(int x, int y) {
		if (currentState >= STATE_UPDATE)
			nextScreen();
	}

	public static int[] sinTable = { 0, 6, 12, 18, 25, 31, 37, 43, 50, 56, 62,
			69, 75, 81, 87, 94, 100, 106, 112, 119, 125, 131, 137, 144, 150,
			156, 162, 168, 175, 181, 187, 193, 199, 205, 212, 218, 224, 230,
			236, 242, 248, 254, 260, 267, 273, 279, 285, 291, 297, 303, 309,
			315, 321, 327, 333, 339, 344, 350, 356, 362, 368, 374, 380, 386,
			391, 397, 403, 409, 414, 420, 426, 432, 437, 443, 449, 454, 460,
			466, 471, 477, 482, 488, 493, 499, 504, 510, 515, 521, 526, 531,
			537, 542, 547, 553, 558, 563, 568, 574, 579, 584, 589, 594, 599,
			604, 609, 615, 620, 625, 629, 634, 639, 644, 649, 654, 659, 664,
			668, 673, 678, 683, 687, 692, 696, 701, 706, 710, 715, 719, 724,
			728, 732, 737, 741, 745, 750, 754, 758, 762, 767, 771, 775, 779,
			783, 787, 791, 795, 799, 803, 807, 811, 814, 818, 822, 826, 829,
			833, 837, 840, 844, 847, 851, 854, 858, 861, 865, 868, 871, 875,
			878, 881, 884, 887, 890, 894, 897, 900, 903, 906, 908, 911, 914,
			917, 920, 922, 925, 928, 930, 933, 936, 938, 941, 943, 946, 948,
			950, 953, 955, 957, 959, 962, 964, 966, 968, 970, 972, 974, 976,
			978, 979, 981, 983, 985, 986, 988, 990, 991, 993, 994, 996, 997,
			999, 1000, 1001, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010,
			1011, 1012, 1013, 1014, 1015, 1016, 1017, 1017, 1018, 1019, 1019,
			1020, 1020, 1021, 1021, 1022, 1022, 1022, 1023, 1023, 1023, 1023,
			1023, 1023, 1023 };

	void update(long elapsed) {
		try {
			stateTime += elapsed;
			switch (currentState) {
			case STATE_UPDATE:
				// Landing line sits two thirds of the wheel's height above the screen bottom, e.g.
				// 800 - 300 * 2 / 3 = 600.
				int top = SimpleCanvas.AppHeight - bottomImage.getHeight() * 2
						/ 3;
				timeAccum += elapsed;
				// fixed 50 ms steps: statue falls and bounces on the wheel
				while (timeAccum > 50) {
					// The remainder under 50 carries into the next call, so the fall speed does
					// not depend on the frame rate.
					timeAccum -= 50;
					statuePosY += velocity;
					velocity += 8;
					// Starting from rest, velocity grows 0, 8, 16 and so on, so the position after
					// n steps is 4n(n-1): 3968 at step 32 and 4224 at step 33, where it is clamped
					// to 4096.
					if (statuePosY >= 4096) {
						statueYCount--;
						if (statueYCount > 0)
							velocity = -8 * statueYCount * 6;
						else {
							statueYCount = 0;
							setState(STATE_BLINK);
						}
						statuePosY = 4096;

					}

				}
				// Scales 0..4096 to screen rows 0..top, e.g. 2048 with top 600 gives 300.
				statueY = (int) (statuePosY * top / 4096);
				if (statueY > top) {
					statueY = top;
				}

				break;
			case STATE_BLINK:
				if (stateTime > 1200)
					setState(STATE_FULL);
				break;
			case STATE_FULL:
				// The full view holds for DISPLAY_TIME, then leaves the screen on its own.
				if (stateTime > DISPLAY_TIME)
					nextScreen();
				break;
			}
		} catch (Exception ex) {
			ErrorReporter.report(ex);
		}

	}

}
