/*
 * Runs the shrine screen. It builds a zodiac wheel with the overlays of all earlier shrines
 * stamped onto it, drops a statue that bounces onto the wheel, blinks the current overlay, then
 * shows the full scene with text before leaving. init must run first: it loads every image and
 * moves to STATE_UPDATE. After that, update advances the state machine by elapsed milliseconds,
 * and draw renders whichever state is current. nextScreen, reached by timeout or touch, drops all
 * images through release and sets SimpleCanvas.currentState to 1.
 */
package c2ma.android.zodiacquest.wvga;

import errorreport.ErrorReporter;

import c2ma.android.J2MEProxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Shrine 
{	
	/**
	 * touchEvent relies on this numeric order: INIT and RELEASED sit below UPDATE, so touches are
	 * ignored until loading ends and after release.
	 */
	public static final int STATE_INIT = 0;
	public static final int STATE_RELEASED = 1;
	public static final int STATE_UPDATE = 2;
	public static final int STATE_BLINK = 3;
	public static final int STATE_FULL = 4;
	
	Image bottomImage;
	Image overlayImage;
	Image topImage;
	Image mapTopImage;
	Image statueImage;
	
	long timeToDisplay = 5000;
	long timeToStatue = 0;
	long stateTime = 0;
	/**
	 * statuePosY is a fixed-point fall position from 0 to 4096, scaled to the pixel value statueY
	 * in update; velocity is added to it once per 50 ms step.
	 */
	int statueY = 0;
	/**
	 * Bounces left before the statue settles; init sets it to 3.
	 */
	int statueYCount = 1;
	long velocity = 0;
	long statuePosY = 0;
	long timeAccum = 0;
	
	static final long STATUE_TIME = 3000;
	static final long DISPLAY_TIME = 5000;
	
	static final String dir = "/shrine/";
	static final String top = "_top";
	/**
	 * The index order matters: init uses one index to pick the top, statue and overlay files, and
	 * stamps the overlays of every lower index onto the wheel.
	 */
	static final String [] names = new String[]
	{ "capricorn",	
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
		"sagittarius",
		
		
	};
	
	public static int [] sinTable = 
	{ 0, 6, 12, 18, 25, 31, 37, 43, 50, 56, 62, 69, 75, 81, 87, 94, 100, 106, 112, 119,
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
		1022, 1022, 1023, 1023, 1023, 1023, 1023, 1023, 1023
	};
	
	/**
	 * Reports any load failure and returns null; the drawImage wrapper skips null images, so a
	 * missing file leaves a gap on screen.
	 */
	public static Image loadImage(String fileName) 
	{
		Image res = null;
		try
		{
			res = Image.createImage(fileName);
		} catch (Exception e) {
			
			ErrorReporter.report(e);
		}
		return res;
	}
	
	/**
	 * For example, id 0 gives "/shrine/capricorn_top.png".
	 */
	public static Image loadTopImage(int id)
	{
		return loadImage(dir + names[id] + top + ".png");
	}
	
	int currentState = 0;
	public int shrineNum;
	
	/**
	 * Resetting stateTime makes the blink and full-screen timers count from the moment the state
	 * changes.
	 */
	void setState(int gstate)
	{
		currentState = gstate;
		stateTime = 0;
	}
	
	void touchEvent(int x, int y)
	{
		if(currentState <STATE_UPDATE)return;
		nextScreen();
	}
	

	
	/**
	 * Expects shrine to be a valid index into names. shrineNum keeps the value one lower, and draw
	 * uses it to pick the text.
	 */
	void init(int shrine)
	{
		setState(STATE_INIT);
		shrineNum = shrine - 1;
		
		SimpleCanvas.initLoading((byte)(shrine + 3));
		mapTopImage = loadImage("/map_top.png");
		topImage = loadTopImage(shrine);
		SimpleCanvas.loadingUpdate();
		statueImage = loadImage( "/shrine/stat_" + names[shrine] + ".png");
		SimpleCanvas.loadingUpdate();
		
		bottomImage = loadImage( dir + "zodiac_wheel" + ".png");
		// mutable copy so the overlays of earlier shrines can be drawn onto the wheel
		Image bb = Image.createImage(bottomImage.getWidth(), bottomImage.getHeight());
		
		bb.getGraphics().drawImage(bottomImage, 0, 0, 0);
		bottomImage = bb;
		J2MEProxy.gc();
		SimpleCanvas.loadingUpdate();
		for(int i = 0;i<=shrine;i++)
		{
			// The previous overlay is dropped and collected before each load, so only one overlay
			// bitmap is held at a time.
			overlayImage = null;
			J2MEProxy.gc();
			overlayImage = loadImage( dir + names[i] + "_overlay.png");
			// The overlay at i == shrine is not stamped. It stays in overlayImage after the loop,
			// so update and draw can blink it and then show it on its own.
			if(bottomImage !=null && overlayImage != null && i != shrine)bottomImage.getGraphics().drawImage(overlayImage, 0, 0, 0);
			
			SimpleCanvas.loadingUpdate();
		}
		timeToStatue = -500;
		timeToDisplay = DISPLAY_TIME;
		statueY = 0;
		statuePosY = 0;
		statueYCount = 3;
		timeAccum = 0;
		velocity =0;
		
		setState(STATE_UPDATE);
	}
	
	void update(long delta)
	{
		try{
		stateTime += delta;
		switch(currentState)
		{		
		
			case STATE_UPDATE:
			{
				// Lowest bottom edge for the statue. For example, an AppHeight of 800 with a
				// 480-pixel wheel gives 800 - 320 = 480.
				int sTopLimit = SimpleCanvas.AppHeight - bottomImage.getHeight()*2/3;
				
				
				timeAccum += delta;
				// statue falls in 50 ms steps and bounces until statueYCount runs out
				while(timeAccum > 50)
				{
					timeAccum -= 50;
					 
					statuePosY += velocity ;
				
					// Constant gravity starting from rest: after n steps the position is 4n(n-1),
					// so the first landing at 4096 takes 33 steps, about 1.65 s.
					velocity += 8;
					if(statuePosY >= 4096)
					{
						
						statueYCount--;
						if(statueYCount > 0)
						{
							// Each landing rebounds more weakly: count 2 gives velocity -96 and
							// count 1 gives -48; count 0 ends the fall.
							velocity = -8 * statueYCount * 6;
						}
						else
						{
							statueYCount = 0;
							setState(STATE_BLINK);
						}						
						// Clamping to the floor keeps the next bounce starting exactly at 4096.
						statuePosY = (4096 );
					}
				}
				
				// For example, with sTopLimit 480 a position of 2048 maps to statueY 240.
				statueY =(int)( (statuePosY*sTopLimit) / 4096);
				
				if(statueY > sTopLimit)statueY = sTopLimit;
				
				
				
			}
			
			
			break;
			case STATE_BLINK:
			
				// The blink phase lasts 1200 ms, which covers every flash window used in draw.
				if(stateTime > 1200)setState(STATE_FULL);
			break;
			case STATE_FULL:
				// The finished scene stays for DISPLAY_TIME (5 s) unless a touch skips it earlier.
				if(stateTime > DISPLAY_TIME){
				nextScreen();}
			break;
		}
	}catch(Exception e)
	{
		ErrorReporter.report(e);
	}
		
	}
	
	
	void drawImage(Graphics g, Image image, int x, int y, int flags)
	{
		if(image != null)g.drawImage(image, x, y, flags);
	}
	
	void draw(Graphics gg)
	{
		try
		{
			switch(currentState)
			{
			case STATE_UPDATE:
				// Layers are anchored at the bottom, stacking upward: the wheel at the screen
				// bottom, the top image above it, and mapTopImage tiled across the full width
				// above that.
				for(int i = 0;i < SimpleCanvas.AppWidth;i+=mapTopImage.getWidth())
							drawImage(gg, mapTopImage, i, SimpleCanvas.AppHeight - bottomImage.getHeight() - topImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
					
					drawImage(gg, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
					
					drawImage(gg, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM|Graphics.LEFT);
					drawImage(gg, statueImage, SimpleCanvas.AppWidth>>1, statueY, Graphics.BOTTOM|Graphics.HCENTER);
				
			break;
			case STATE_BLINK:
				for(int i = 0;i < SimpleCanvas.AppWidth;i+=mapTopImage.getWidth())
				drawImage(gg, mapTopImage, i, SimpleCanvas.AppHeight - bottomImage.getHeight() - topImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
		
				drawImage(gg, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
		
				drawImage(gg, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM|Graphics.LEFT);
				// The current overlay flashes three times, at 200–300, 600–700 and 800–900 ms into
				// the blink.
				if(	stateTime > 200 && stateTime < 300 || stateTime > 600 && stateTime < 700|| stateTime > 800 && stateTime < 900)
					drawImage(gg, overlayImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM|Graphics.LEFT);
				drawImage(gg, statueImage, SimpleCanvas.AppWidth>>1, statueY, Graphics.BOTTOM|Graphics.HCENTER);
				
			break;
			case STATE_FULL:
				
				for(int i = 0;i < SimpleCanvas.AppWidth;i+=mapTopImage.getWidth())
					drawImage(gg, mapTopImage, i, SimpleCanvas.AppHeight - bottomImage.getHeight() - topImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
			
					drawImage(gg, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight(), Graphics.BOTTOM|Graphics.LEFT);
					
					drawImage(gg, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM|Graphics.LEFT);

					drawImage(gg, overlayImage, 0, SimpleCanvas.AppHeight, Graphics.BOTTOM|Graphics.LEFT);
					drawImage(gg, statueImage, SimpleCanvas.AppWidth>>1, statueY, Graphics.BOTTOM|Graphics.HCENTER);
			
					// The text argument grows by one with each shrine number (shrineNum + 189).
					GameMenu.drawText(gg, 
							240, topImage.getHeight()/3, 
							shrineNum + 188 + 1, 
							1, Graphics.BOTTOM|Graphics.HCENTER, true, 
							384,
							FontManager.instance.getFontHeight(1) >> 1);
				
				break;
			default:
				break;
			}
		}
		catch(Exception e)
		{
			ErrorReporter.report(e);
		}
	}
	
	void nextScreen()
	{
		release();
		SimpleCanvas.currentState = 1;
	}
	
	/**
	 * After release, update has no case for STATE_RELEASED and draw falls to default, so both do
	 * nothing.
	 */
	void release()
	{
		setState(STATE_RELEASED);
		topImage = null;
		bottomImage = null;
		statueImage = null;
		overlayImage = null;
		mapTopImage = null;
	}
}
