/*
 * Shows a shrine screen for one zodiac sign. init loads the sign's images and paints the earlier
 * signs' overlays into a copy of the wheel. update then drops the statue with a fixed-step
 * bouncing fall, after which the overlay blinks and a full view with text follows. State moves
 * from INIT to UPDATE, BLINK and FULL, and ends in RELEASED through nextScreen, which a touch or
 * the end of DISPLAY_TIME in FULL triggers. init must run before draw and update because both read
 * the loaded images, and stateTime, reset by setState, drives both the blink timing in draw and
 * the state changes in update.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Shrine
{
	static final String dir = "/shrine/";
	static final String top = "_top";
	static final String[] names = {"capricorn", "aquarius", "pisces", "aries", "taurus", "gemini", "cancer", "leo", "virgo", "libra", "scorpio", "sagittarius"};
	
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
	
	static final long STATUE_TIME   = 3000;
	static final long DISPLAY_TIME = 5000;	
	long timeToDisplay = DISPLAY_TIME;
	long timeToStatue = 0;
	
	Image topImage;
	Image bottomImage;
	Image statueImage;
	Image overlayImage;
	Image mapTopImage;
	long stateTime = 0;
	int statueY = 0;
	int statueYCount = 1;
	long velocity = 0;
	// fixed point, 4096 is the bottom position
	long statuePosY = 0;
	long timeAccum = 0;
		
	public static final int STATE_INIT = 0;
	public static final int STATE_RELEASED = 1;
	public static final int STATE_UPDATE = 2;
	public static final int STATE_BLINK = 3;
	public static final int STATE_FULL = 4;
	public int shrineNum;
	
	int currentState		= STATE_INIT;
	
	/**
	 * Reports the error and returns null when the resource can't be created, so callers and
	 * drawImage must accept null.
	 */
	public static Image loadImage(String name) {
		Image instance;
	
		try {
			instance = Image.createImage(name);
		} catch(Exception e) {
			ErrorReporter.report(e);
			instance = null;
		}
		
		return instance;
	}
	
	/**
	 * Builds the path from the index, so 0 gives "/shrine/capricorn_top.png"; an index outside 0
	 * to 11 throws.
	 */
	public static Image loadTopImage(int shrineNum){
		return loadImage(dir + names[shrineNum] + top + ".png");
	}
	
	
	/**
	 * Layers from the bottom edge up: the wheel sits at the screen bottom, topImage rests on it,
	 * and mapTopImage is tiled across the width above both. The statue is centered with its bottom
	 * at statueY. Exceptions are reported, not thrown.
	 */
	void draw(Graphics g){
		try{
			switch(currentState){				
				case STATE_UPDATE:
					for( int i = 0; i < SimpleCanvas.AppWidth; i+= mapTopImage.getWidth())
						drawImage(g, mapTopImage, i, SimpleCanvas.AppHeight - bottomImage.getHeight() - topImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
					drawImage(g, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
					drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
					drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM);
					break;

				case STATE_BLINK:
					for( int i = 0; i < SimpleCanvas.AppWidth; i+= mapTopImage.getWidth())
						drawImage(g, mapTopImage, i, SimpleCanvas.AppHeight - bottomImage.getHeight() - topImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
					drawImage(g, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
					drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
					// stateTime counts milliseconds since BLINK began, so the overlay shows in
					// three short windows, for example at 250 ms but not at 400 ms.
					if( ( stateTime > 200 && stateTime < 300 ) || ( stateTime > 600 && stateTime < 700 ) || ( stateTime > 800 && stateTime < 900 ))
						drawImage(g, overlayImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
					drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM);
					break;

				case STATE_FULL:
					for( int i = 0; i < SimpleCanvas.AppWidth;  i+= mapTopImage.getWidth() )
						drawImage(g, mapTopImage, i, SimpleCanvas.AppHeight - bottomImage.getHeight() - topImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
					drawImage(g, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
					drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
					drawImage(g, overlayImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
					drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM);
					// The text entry is chosen from shrineNum and placed a third of the way down
					// the top image.
					GameMenu.drawText(g, 256 * 2, topImage.getHeight() / 3, shrineNum + 188 + 1, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 256*3 + 51, FontManager.instance.getFontHeight(1) >> 1);
					break;
				case STATE_INIT:
				case STATE_RELEASED:
					break;
			}
		} catch(Exception e) {
			ErrorReporter.report(e);
		}
	}
	
	/**
	 * Skips images that failed to load instead of throwing.
	 */
	void drawImage(Graphics g, Image image, int x, int y, int anchor) {
		if(image != null)
			g.drawImage(image, x, y, anchor);
	}
	
	
	
	void init(int shrineNum) {
		
		setState(STATE_INIT);
		
		// The field keeps one less than the argument, while the image paths below use the argument
		// itself.
		this.shrineNum = shrineNum - 1;
		
		SimpleCanvas.initLoading((byte) (shrineNum + 3));
		
		mapTopImage = loadImage("/map_top.png");
		
		topImage = loadTopImage(shrineNum);
		
		SimpleCanvas.loadingUpdate();
		
		statueImage = loadImage(dir + "stat_" + names[shrineNum] + ".png");
		
		SimpleCanvas.loadingUpdate();
		
		
		
		bottomImage = loadImage(dir + "zodiac_wheel" + ".png");
		
		// Copies the loaded wheel into a mutable image, because the overlays below are painted
		// into it and an image loaded from a resource can't be drawn on.
		Image limg = Image.createImage(bottomImage.getWidth(), bottomImage.getHeight()); 
		limg.getGraphics().drawImage(bottomImage, 0, 0, 0);
		bottomImage = limg;
		
		c2ma.android.J2MEProxy.gc();
		
		SimpleCanvas.loadingUpdate();
		
		// Overlays for the signs before this one are baked into the wheel, while the one for this
		// sign stays in overlayImage for the blink and full states. Each old overlay is dropped
		// and gc is requested before the next load to limit memory.
		for(int i = 0; i <= shrineNum; i++){
			overlayImage = null;
			c2ma.android.J2MEProxy.gc();
			
			overlayImage = loadImage(dir + names[i] + "_"  + "overlay" + ".png");
			
			if(bottomImage != null && overlayImage != null && i != shrineNum){
				Graphics bg = bottomImage.getGraphics();
				bg.drawImage(overlayImage, 0, 0, 0);
			}
			SimpleCanvas.loadingUpdate();
		}
		
		
		
		timeToStatue = -500;
		timeToDisplay = DISPLAY_TIME;
		statueY = 0;
		statuePosY = 0;
		// Three hits on the bottom: two bounces, then the blink state.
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
	 * Drops every image reference so the images can be reclaimed; draw paints nothing in this
	 * state.
	 */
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
	
	void touchEvent(int x, int y) {
		// Touches during INIT or RELEASED are ignored; any touch from the fall onward skips to the
		// next screen.
		if( currentState >= STATE_UPDATE ) {
			nextScreen();
		}
	}
	
	void update(long time) {
		try {
		
			stateTime += time;
			
			switch(currentState) {
			
			case STATE_UPDATE:
				// This is the lowest bottom edge for the statue: with AppHeight 600 and a
				// 300-pixel wheel it is 400.
				final int maxPosY = SimpleCanvas.AppHeight - (bottomImage.getHeight() << 1) / 3;
				
				timeAccum += time;
				
				final long physTime = 50;
				final long gravity = 8;
				
				// Physics advances in whole 50 ms steps and keeps the remainder in timeAccum. From
				// rest, the position after n steps is 4n(n-1), so the first landing takes 33
				// steps, about 1.65 s.
				while( timeAccum > physTime ) {
					timeAccum -= physTime;
					
					statuePosY += velocity;
					velocity += gravity;
					
					if( statuePosY >= 4096 ) {
						if(--statueYCount > 0) {
							// The rebound speed shrinks with the remaining count: 3 becomes 2 and
							// gives -96, then 1 gives -48.
							velocity = -gravity * statueYCount * 6;
						} else {
							statueYCount = 0;
							setState(STATE_BLINK);
						}
						statuePosY = 4096;
					}
				}
				
				// Scales the fixed-point position to pixels, so 2048 of 4096 with maxPosY 400
				// gives 200.
				statueY = (int) (statuePosY * maxPosY / 4096);
				
				if( statueY > maxPosY ) {
					statueY = maxPosY;
				}
				
			// STATE_UPDATE has no break and falls through to this one.
			case STATE_INIT:
				break;
				
			case STATE_BLINK:
				// STATE_BLINK is 3, so the blink lasts 1200 ms before the full view.
				if(stateTime > STATE_BLINK * 400)
					setState(STATE_FULL);
				break;
				
			case STATE_FULL:
				// After 5 s of full view the screen advances by itself.
				if(stateTime > DISPLAY_TIME)
					nextScreen();
				break;
				
			}
		} catch(Exception e) {
			ErrorReporter.report(e);
		}
	}
}
