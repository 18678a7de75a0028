/*
 * Plays the shrine reveal screen: init loads the map strip, the shrine's top banner, its statue
 * and the zodiac wheel, and then update runs a state machine. The statue drops and bounces, the
 * current sign's overlay blinks, and the full picture holds before the screen moves on. update
 * advances the timers and the statue physics, and draw renders from the same currentState, statueY
 * and stateTime fields, so update must run between draws for anything to move. nextScreen, reached
 * by timeout or by touch, releases every image and sets SimpleCanvas.currentState to 1.
 */
package c2ma.android.zodiacquest.qhd;

import errorreport.ErrorReporter;

import c2ma.android.J2MEProxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Shrine {

	long timeToDisplay = 5000;
	public int shrineNum;
	static final long STATUE_TIME = 3000;
	static final long DISPLAY_TIME = 5 * 1000;
	long  timeToStatue = 0;
	/**
	 * Milliseconds since the last setState; drives the blink windows and the state timeouts.
	 */
	long  stateTime = 0;
	/**
	 * Screen y of the statue's bottom edge, derived from statuePosY in update.
	 */
	int statueY = 0;
	/**
	 * Landings left; init sets it to 3, which gives two bounces before the statue settles.
	 */
	int statueYCount = 1;
	
	/**
	 * Change in statuePosY per 50 ms step; it gains 8 each step and turns negative on a bounce.
	 */
	long velocity = 0;
	long statuePosY = 0; // fixed point, 4096 is the resting position
	 
	long timeAccum = 0; // for changes every 50 ms
	
	static final String dir = "/shrine/"; // shrine data files directory
	
	/**
	 * Array of Shrine image names
	 */
	static final String names[] = 
		{"capricorn", "aquarius", "pisces", "aries", "taurus", "gemini", "cancer", 
		"leo", "virgo", "libra", "scorpio", "sagittarius"};
	static final String top = "_top";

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

	Image topImage;
	Image bottomImage;
	Image overlayImage;
	Image mapTopImage;
	Image statueImage;
	
	/*
	 * STATES:
	 * 0 - Init
	 * 1 - Released
	 * 2 - Shrine statue dropping and bouncing
	 * 3 - Shrine statue blinking
	 * 4 - resting state - shrine name and statue displayed
	 */
	
	public static final int STATE_INIT = 0;
	public static final int STATE_RELEASED = 1;
	public static final int STATE_UPDATE = 2;
	public static final int STATE_BLINK = 3;
	public static final int STATE_FULL = 4;
	
	int currentState = STATE_INIT;
	

	/**
	 * Loads an image resource.
	 * 
	 * @param fileName resource path of the image
	 * @return the image, or null if it could not be loaded
	 */
	public static Image loadImage(String fileName) {
			Image image;
			try {
				image = Image.createImage(fileName);
			} catch (Exception e) {
				// A failed load yields null, which drawImage then skips, so a missing picture is
				// simply not shown.
				image = null;
				ErrorReporter.report(e);
			}
			return image;
	}
	
	public static Image loadTopImage(int i) {
		// Builds, for example, /shrine/aries_top.png for index 3.
		return loadImage(dir + names[i] + top + ".png");
	}
	
	void draw(Graphics g){
		
	try{	
	switch(currentState){
	case STATE_UPDATE:
		// Tiles the map strip across the full width, with its bottom at the top edge of topImage,
		// which itself sits on top of the wheel.
		for(int x = 0; x < SimpleCanvas.AppWidth; x += mapTopImage.getWidth()){
			drawImage(g, mapTopImage, x, SimpleCanvas.AppHeight - bottomImage.getHeight()- topImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		}
		drawImage(g, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
		
		drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM);
		break;
	case STATE_BLINK:
		for(int x = 0; x < SimpleCanvas.AppWidth; x += mapTopImage.getWidth()){
			drawImage(g, mapTopImage, x, SimpleCanvas.AppHeight - bottomImage.getHeight()- topImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		}

		drawImage(g, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
		// The overlay flashes three times during the blink state, in the 200–300, 600–700 and
		// 800–900 ms windows of stateTime.
		if((stateTime > 200 && stateTime < 300) || 
			(stateTime > 600 && stateTime < 700) ||
			(stateTime > 800 && stateTime < 900))
			drawImage(g, overlayImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
		
		drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM);		
		break;	
	case STATE_FULL:
		for(int x = 0; x < SimpleCanvas.AppWidth; x += mapTopImage.getWidth()){
			drawImage(g, mapTopImage, x, SimpleCanvas.AppHeight - bottomImage.getHeight()- topImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		}
		
		drawImage(g, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
		drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
		drawImage(g, overlayImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
		
		drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM);
		// The text id is 188 plus the value given to init, since shrineNum is one less than that
		// value.
		GameMenu.drawText(g, 270, topImage.getHeight() / 3, 188 +  shrineNum + 1, 1, Graphics.HCENTER | Graphics.BOTTOM, true, 432, FontManager.instance.getFontHeight(1) >> 1);
		break;
	default:
		break;
	}
	
	} catch (Exception e){
		// Any exception, such as one from measuring a null image above, is reported, and the frame
		// is left partly drawn.
		ErrorReporter.report(e);
	}
	}
	
	void drawImage(Graphics g, Image img, int x, int y, int mode){
		if(img != null)
			g.drawImage(img, x, y, mode);
	}
	
	
	
	void init(int numberShrine){
		
		setState(STATE_INIT);
		
		// shrineNum is one below numberShrine, while numberShrine itself indexes names.
		shrineNum = numberShrine - 1;
		SimpleCanvas.initLoading((byte)(numberShrine + 3));
		
		mapTopImage = loadImage("/map_top.png");
		topImage = loadTopImage(numberShrine);
		SimpleCanvas.loadingUpdate();
		statueImage = loadImage("/shrine/stat_" + names[numberShrine] + ".png");
		SimpleCanvas.loadingUpdate();
		bottomImage = loadImage(dir + "zodiac_wheel" + ".png");
		// copy the wheel into a mutable image so overlays can be drawn onto it
		Image img = Image.createImage(bottomImage.getWidth(), bottomImage.getHeight());
		img.getGraphics().drawImage(bottomImage, 0, 0, 0);
		bottomImage = img;
		J2MEProxy.gc();
		SimpleCanvas.loadingUpdate();
		// overlays of earlier shrines are baked into the wheel; the current one stays separate
		for(int i = 0; i <= numberShrine; i++){
			// The previous overlay is dropped before the next is loaded; after the loop,
			// overlayImage holds the overlay of numberShrine itself, which draw shows separately.
			overlayImage = null;
			J2MEProxy.gc();
			overlayImage = loadImage(dir + names[i] + "_overlay.png");
			if(bottomImage != null && overlayImage != null && i != numberShrine)
				bottomImage.getGraphics().drawImage(overlayImage, 0, 0, 0);
			SimpleCanvas.loadingUpdate();
		}
		
		timeToStatue = -500;
		timeToDisplay = 5000;
		statueY = 0;
		statuePosY = 0;
		// Three landings: the first two bounce and the third ends the drop.
		statueYCount = 3;
		timeAccum = 0;
		velocity = 0;
		setState(STATE_UPDATE);
	}
	
	void nextScreen(){
		// release runs first, so this screen's state becomes released and its images are dropped
		// before the canvas switches to state 1.
		release();
		SimpleCanvas.currentState = 1;
	}
	
	void release(){
		setState(STATE_RELEASED);
		topImage = null;
		bottomImage = null;
		statueImage = null;
		overlayImage = null;
		mapTopImage = null;
	}
	
	void setState(int state){
		currentState = state;
		// Every state change restarts stateTime, which the blink and full timeouts count from.
		stateTime = 0;
	}
	
	void touchEvent(int x, int y){
		// A touch skips ahead from the drop, blink or full state; once released, state 1 fails
		// this test, so repeat touches are ignored.
		if(currentState >= STATE_UPDATE)
			nextScreen();
	}

	void update(long time){
		try{
			stateTime += time;
			switch(currentState){
			case STATE_INIT:			
				break;
			case STATE_UPDATE:	
				// shrine statue drops and bounces until it comes to rest
				int statueMaxY = SimpleCanvas.AppHeight - ((2 * bottomImage.getHeight()) / 3);
				timeAccum += time;
				// Physics runs in fixed 50 ms steps whatever the frame time; the remainder carries
				// over to the next update.
				while(timeAccum > 50){
					timeAccum -= 50;
					
					statuePosY = statuePosY + velocity;
					
					// Gravity: from rest, the position after n steps is 4n(n-1), so the first
					// landing at 4096 takes 33 steps, about 1.65 s.
					velocity = velocity + 8;
					
					if(statuePosY >= 4096) {
						statueYCount--;
						if (statueYCount > 0) {
							// Rebound speed shrinks with the count: 2 left gives -96, which rises
							// 624 units; 1 left gives -48, which rises 168.
							velocity = -8 * statueYCount * 6;
						} else {
							statueYCount = 0;
							setState(STATE_BLINK);
						}
						// Clamping to the rest position keeps the statue from sinking below the
						// floor.
						statuePosY = 4096;
					}
				}
				
				// Maps fixed point to pixels: statuePosY 2048 with statueMaxY 340 gives 170.
				statueY = (int) ((statuePosY * statueMaxY) / 4096);
				
				if (statueY > statueMaxY) {
					statueY = statueMaxY;	
				}
				break;
			case STATE_BLINK:							
				// Holds the blink for 1200 ms, which covers all three overlay flashes.
				if (stateTime > 1200)
					setState(STATE_FULL);
				break;
			case STATE_FULL:	
				// The full picture stays for DISPLAY_TIME, 5 s, and then leaves on its own.
				if (stateTime > DISPLAY_TIME)
					nextScreen();
				break;
				
			default:
				
				break;
			}
		
		} catch (Exception e){
			ErrorReporter.report(e);
		}
	}
}
