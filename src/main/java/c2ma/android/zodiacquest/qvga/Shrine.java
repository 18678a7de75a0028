/*
 * Shows one zodiac shrine scene, driven by an outside loop that calls update, draw and touchEvent.
 * init(i) loads the map strip, the sign's top and statue images, and a wheel image with the
 * earlier signs' overlays painted onto it, then enters STATE_UPDATE. update drops the statue with
 * a fixed-step fall and bounce, then STATE_BLINK flashes sign i's overlay, then STATE_FULL shows
 * it steadily with a caption. After DISPLAY_TIME, or on a touch, nextScreen frees the images and
 * sets SimpleCanvas.currentState to 1. update and draw share currentState, stateTime and statueY,
 * and setState resets stateTime.
 */
package c2ma.android.zodiacquest.qvga;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Shrine {
	
	/**
	 * Indexed by the sign number passed to init, so valid values are 0 to 11; for example, index 3
	 * gives /shrine/aries_top.png and /shrine/stat_aries.png.
	 */
	static final String[] names = {"capricorn",
		"aquarius",
		"pisces",
		"aries",
		"taurus",
		"gemini",
		"cancer",
		"leo",
		"virgo",
		"libra",
		"scorpio",
		"sagittarius"};
	
	
	static final long DISPLAY_TIME = 5000L;
	static final long STATUE_TIME  = 3000L;
	
	/**
	 * touchEvent depends on this order: any value below STATE_UPDATE means the scene is not
	 * running yet.
	 */
	public static final int STATE_INIT 		= 0;
	public static final int STATE_RELEASED 	= 1;
	public static final int STATE_UPDATE 	= 2;
	public static final int STATE_BLINK 	= 3;
	public static final int STATE_FULL 		= 4;
	
	public int shrineNum;
	
	static final String dir = "/shrine/";
	static final String top = "_top";
	Image topImage;
	Image bottomImage;
	Image statueImage;
	Image overlayImage;
	Image mapTopImage;
	/**
	 * Returns null instead of throwing when the resource cannot be created, so callers and
	 * drawImage must accept null.
	 */
	public static Image loadImage(  String name ) {
		 Image image = null;
		 try {
		      image = Image.createImage(name);
    		}
		    catch (Exception e) {
		      ErrorReporter.report(e);
      		 image = null;
	    }
		
		return image;
	}
	public static Image loadTopImage( int i ) {
		return loadImage(dir + names[ i ] + top + ".png");
	}
	
	long timeToDisplay = DISPLAY_TIME;
	long timeToStatue = 0;
	long stateTime = 0;
	
	/**
	 * Each visible state paints the same back-to-front stack: the map strip tiled across the
	 * width, then the top, then the wheel on the bottom edge, then the statue centred with its
	 * bottom at statueY. A null image passed to getWidth or getHeight throws, and the catch
	 * reports it and ends the frame early.
	 */
	void draw( Graphics g ) {
		try {
		switch ( currentState ) {
		case STATE_UPDATE:
			for ( int i = 0; i < SimpleCanvas.AppWidth; i+=mapTopImage.getWidth() ) {
				drawImage( g, mapTopImage, i, SimpleCanvas.AppHeight - bottomImage.getHeight() - topImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT );
			}
						
			drawImage( g, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight() , Graphics.BOTTOM | Graphics.LEFT );
			drawImage( g, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT );
			drawImage( g, statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM );
			break;
		case STATE_BLINK:
			for ( int i = 0; i < SimpleCanvas.AppWidth; i+=mapTopImage.getWidth() ) {
				drawImage( g, mapTopImage, i, SimpleCanvas.AppHeight - bottomImage.getHeight() - topImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT );
			}
			drawImage( g, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight() , Graphics.BOTTOM | Graphics.LEFT );
			drawImage( g, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT );
			// The overlay flashes in three windows of stateTime: 200 to 300, 600 to 700 and 800 to
			// 900 ms, exclusive. update moves on to STATE_FULL after 1200 ms.
			if ( ( stateTime > 200L && stateTime < 300L ) || ( stateTime > 600L && stateTime < 700L ) || ( stateTime > 800L && stateTime < 900L ) ) {
				drawImage( g, overlayImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT );
			}
			drawImage( g, statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM );
			
			break;
		case STATE_FULL:
			for ( int i = 0; i < SimpleCanvas.AppWidth; i+=mapTopImage.getWidth() ) {
				drawImage( g, mapTopImage, i, SimpleCanvas.AppHeight - bottomImage.getHeight() - topImage.getHeight(), Graphics.BOTTOM | Graphics.LEFT );
			}
			drawImage( g, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight() , Graphics.BOTTOM | Graphics.LEFT );
			drawImage( g, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT );
			drawImage( g, overlayImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM | Graphics.LEFT );
			drawImage( g, statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM );
			// The text id is shrineNum + 189, which is the sign number plus 188; for sign 3 it is
			// 191. The baseline sits a third of the way down the top image.
			GameMenu.drawText(g, 120, topImage.getHeight() / 3, shrineNum + 188 + 1, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 192, FontManager.instance.getFontHeight( 1 ) >> 1 );
			break;
			}
		}catch( Exception e ) {
			ErrorReporter.report(e);
		}
	}
	/**
	 * Skipping null lets a failed load leave a gap instead of throwing.
	 */
	void drawImage( Graphics g, Image image, int x, int y, int anchor ) {
		if ( image != null ) {
			g.drawImage( image, x, y, anchor );
		}
	}
	
	int currentState;
	
	/**
	 * Expects i from 0 to 11, and shrineNum keeps i - 1. The wheel image must load, because
	 * getWidth is called on it outside any try.
	 */
	void init( int i ) {
		setState( STATE_INIT );
		shrineNum = i - 1;
		SimpleCanvas.initLoading( (byte) (i + 3) );
		mapTopImage = loadImage( "/map_top.png" );
		topImage = loadTopImage( i );
		SimpleCanvas.loadingUpdate();
		statueImage = loadImage( "/shrine/stat_" + names[ i ] + ".png" );
		SimpleCanvas.loadingUpdate();
		
		bottomImage = loadImage( "/shrine/" + "zodiac_wheel" + ".png" );
		// copy into a mutable image so the overlays can be drawn onto it
		Image newImage = Image.createImage( bottomImage.getWidth(), bottomImage.getHeight() );
		newImage.getGraphics().drawImage( bottomImage, 0, 0, 0 );
		bottomImage = newImage;
		c2ma.android.J2MEProxy.gc();

		SimpleCanvas.loadingUpdate();
		// Overlays of signs 0 to i - 1 are baked into the wheel. The last pass loads sign i's
		// overlay but leaves it in overlayImage, where draw flashes and then shows it. Clearing
		// the field first drops the previous overlay before the next one loads.
		for ( int k = 0; k <= i; ++k ) {
			overlayImage = null;
			c2ma.android.J2MEProxy.gc();
			overlayImage = loadImage( dir + names[ k ] + "_overlay.png" );
			if ( bottomImage != null && overlayImage != null && k != i )
			{
				bottomImage.getGraphics().drawImage( overlayImage, 0, 0, 0 );
			}
			SimpleCanvas.loadingUpdate();
		}

		// statueYCount 3 allows two bounces before the third landing ends the fall.
		timeToStatue = - 500L;
		timeToDisplay = DISPLAY_TIME;
		statueY = 0;
		statuePosY = 0;
		statueYCount = 3;
		timeAccum = 0;
		velocity = 0;
		
		setState( STATE_UPDATE );
	}
	void nextScreen() {
		release();
		SimpleCanvas.currentState = 1;
	}
	void release() {
		setState( STATE_RELEASED );
		topImage = null;
		bottomImage = null;
		statueImage = null;
		overlayImage = null;
		mapTopImage = null;
	}

	/**
	 * Every state change restarts stateTime, and the blink windows and timeouts measure from that
	 * point.
	 */
	void setState( int state ) {
		currentState = state;
		stateTime = 0;
	}
	/**
	 * Any touch while the scene is running skips straight to nextScreen, even in mid-fall.
	 */
	void touchEvent( int x, int y ) {
		if ( currentState < STATE_UPDATE ) return;
		nextScreen();
	}
	public static int[] sinTable = new int[]{
		0, 6, 12, 18, 25, 31, 37, 43, 50, 56, 62, 69, 75, 81, 87, 94, 100, 106, 112, 119, 
		125, 131, 137, 144, 150, 156, 162, 168, 175, 181, 187, 193, 199, 205, 212, 218, 224, 230, 
		236, 242, 248, 254, 260, 267, 273, 279, 285, 291, 297, 303, 309, 315, 321, 327, 333, 339, 
		344, 350, 356, 362, 368, 374, 380, 386, 391, 397, 403, 409, 414, 420, 426, 432, 437, 443, 
		449, 454, 460, 466, 471, 477, 482, 488, 493, 499, 504, 510, 515, 521, 526, 531, 537, 542, 
		547, 553, 558, 563, 568, 574, 579, 584, 589, 594, 599, 604, 609, 615, 620, 625, 629, 634, 
		639, 644, 649, 654, 659, 664, 668, 673, 678, 683, 687, 692, 696, 701, 706, 710, 715, 719, 
		724, 728, 732, 737, 741, 745, 750, 754, 758, 762, 767, 771, 775, 779, 783, 787, 791, 795, 
		799, 803, 807, 811, 814, 818, 822, 826, 829, 833, 837, 840, 844, 847, 851, 854, 858, 861, 
		865, 868, 871, 875, 878, 881, 884, 887, 890, 894, 897, 900, 903, 906, 908, 911, 914, 917, 
		920, 922, 925, 928, 930, 933, 936, 938, 941, 943, 946, 948, 950, 953, 955, 957, 959, 962, 
		964, 966, 968, 970, 972, 974, 976, 978, 979, 981, 983, 985, 986, 988, 990, 991, 993, 994, 
		996, 997, 999, 1000, 1001, 1003, 1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017, 
		1017, 1018, 1019, 1019, 1020, 1020, 1021, 1021, 1022, 1022, 1022, 1023, 1023, 1023, 1023, 1023, 1023, 1023};
	int statueY = 0;
	int statueYCount = 1;
	long velocity = 0;
	long statuePosY = 0;
	long timeAccum = 0;
	/**
	 * stateTime advances in every state. Exceptions are reported here instead of reaching the
	 * caller's loop.
	 */
	void update( long deltaMillis ) {
		try {
		stateTime += deltaMillis;
		switch ( currentState ) {
		case STATE_UPDATE:
			// Ground line in pixels: with AppHeight 320 and a 120-pixel wheel it is 320 - 80 =
			// 240.
			int maxPoint = SimpleCanvas.AppHeight - (bottomImage.getHeight() * 2/3);
			timeAccum += deltaMillis;
			// fixed 50 ms steps; the statue falls and bounces with decreasing height
			while ( timeAccum > 50L ) {
				timeAccum -= 50L;
				statuePosY += velocity;
				velocity += 8L;
				if ( statuePosY >= 4096L ) {
					if ( --statueYCount > 0 ) {
						velocity = -8L * statueYCount * 6L;
					}
					else {
						statueYCount = 0;
						setState( STATE_BLINK );
					}
					statuePosY = 4096L;
				}
			}
			// Maps the fixed-point range 0..4096 onto 0..maxPoint; for example, 2048 with maxPoint
			// 240 gives 120.
			statueY = (int) (statuePosY * maxPoint / 4096L);
			if ( statueY > maxPoint ) {
				statueY = maxPoint;
			}
			break;
		case STATE_BLINK:
			if ( stateTime > 1200L ) {
				setState( STATE_FULL );
			}
			break;
		case STATE_FULL:
			// Ends on its own 5 s after STATE_FULL begins.
			if ( stateTime > DISPLAY_TIME ) {
				nextScreen();
			}
			break;
		}
		}catch( Exception e ) {
			ErrorReporter.report(e);
		}
	}
}
