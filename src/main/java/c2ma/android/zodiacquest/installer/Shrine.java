/*
 * Runs the shrine screen. init loads the map strip, the shrine top, the statue and a mutable copy
 * of the zodiac wheel, paints the overlays of earlier shrines onto that wheel, and starts a drop
 * animation. update moves a state machine by elapsed milliseconds: the statue drops and bounces,
 * the current overlay blinks, then the full view is held. draw renders whatever the current state
 * needs from the same image fields. A touch or the full view's timeout calls nextScreen, which
 * frees the images and hands control back to SimpleCanvas; init must run first, because update and
 * draw read image sizes.
 */
package c2ma.android.zodiacquest.installer;

import errorreport.ErrorReporter;

import c2ma.android.J2MEProxy;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class Shrine 
{
	/**
	 * Milliseconds the full view stays up before update leaves the screen by itself.
	 */
	static final long DISPLAY_TIME = 5000;
	
	public static final int STATE_INIT = 0;
	public static final int STATE_RELEASED = 1;
	public static final int STATE_UPDATE = 2;
	public static final int STATE_BLINK = 3;
	public static final int STATE_FULL = 4;
	
	public int shrineNum;
	
    static final long STATUE_TIME = 3000;
	
	Image topImage;
	Image bottomImage;
    Image statueImage;
    Image overlayImage;
	Image mapTopImage;
	
	long timeToDisplay = DISPLAY_TIME; 
	
	long timeToStatue = 0;
	long stateTime = 0;
	
	/**
	 * Bottom edge in pixels of the drawn statue, recomputed from statuePosY on every update.
	 */
	int statueY = 0;
	int statueYCount = 1;
	/**
	 * statuePosY lives in a fixed range from 0 to 4096 that update scales to pixels; velocity is
	 * added once per 50 ms step, and timeAccum holds the leftover milliseconds below one step.
	 */
	long velocity = 0, statuePosY = 0, timeAccum = 0;
	int currentState = STATE_INIT;
	
	static final String dir = "/shrine/";
	static final String top = "_top";
	
	/**
	 * Indexed by shrine number to build image paths, so a num outside 0 to 11 makes init throw.
	 */
	static final String[] names = 
	{
		"capricorn", "aquarius", "pisces", "aries", "taurus", "gemini",
		"cancer", "leo", "virgo", "libra", "scorpio", "sagittarius"
	};
	
	/**
	 * Returns null after reporting the exception when the resource cannot be created, so callers
	 * must cope with a missing image.
	 */
	public static Image loadImage(String name)
	{
		Image image = null;
		try
		{
			image = Image.createImage(name);
		}
		catch(Exception e)
		{
			ErrorReporter.report(e);
		}
		
		return image;
	}
	
	public static Image loadTopImage(int type)
	{
		// For type 0 this builds /shrine/capricorn_top.png.
		return loadImage(dir + names[type] + top + ".png");
	}
	
	void draw(Graphics g)
	{
		try
		{
			// INIT and RELEASED have no case, so nothing is drawn before loading finishes or after
			// release.
			switch(currentState)
			{
			// Layers go back to front: the map strip tiled across the width, the shrine top
			// sitting on the wheel, the wheel at the screen bottom, and the statue last so it
			// overlaps them.
			case STATE_UPDATE:
				//top
				for(int i = 0;i < SimpleCanvas.AppWidth;i += mapTopImage.getWidth())
                    drawImage(g, mapTopImage, i, SimpleCanvas.AppHeight - bottomImage.getHeight() - topImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
                
				drawImage(g, topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
				
				//bottom
	            drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
				
                drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM);
				break;

			case STATE_BLINK:
				//top
				for(int i = 0;i < SimpleCanvas.AppWidth;i += mapTopImage.getWidth())
	                drawImage(g, mapTopImage, i, SimpleCanvas.AppHeight - bottomImage.getHeight() - topImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
				
                drawImage(g,topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM); 		
                
				//bottom
	            drawImage(g, bottomImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
                
	            // The overlay flashes three times and shows only while stateTime is strictly
	            // inside 200 to 300, 600 to 700 or 800 to 900 ms.
	            if(stateTime > 200 && stateTime < 300 || 
                   stateTime > 600 && stateTime < 700 || 
                   stateTime > 800 && stateTime < 900)
                    drawImage(g, overlayImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);

                drawImage(g, statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM);
	            break;
	            
			case STATE_FULL:
				//top
				for(int i = 0;i < SimpleCanvas.AppWidth;i += mapTopImage.getWidth())
	                drawImage(g,mapTopImage, i, SimpleCanvas.AppHeight - bottomImage.getHeight() - topImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);
				
                drawImage(g,topImage, 0, SimpleCanvas.AppHeight - bottomImage.getHeight(), Graphics.LEFT | Graphics.BOTTOM);

				//bottom
				drawImage(g,bottomImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
                // Once blinking ends, the current shrine's overlay stays on.
                drawImage(g,overlayImage, 0, SimpleCanvas.AppHeight, Graphics.LEFT | Graphics.BOTTOM);
                drawImage(g,statueImage, SimpleCanvas.AppWidth >> 1, statueY, Graphics.HCENTER | Graphics.BOTTOM);
				
				// The text argument shifts by one per shrine number; the other values are passed
				// as they stand.
				GameMenu.drawText(g, 240, topImage.getHeight() / 3, shrineNum + 188 + 1, 
						          1, 33, true,
				                  384, 
				                  FontManager.instance.getFontHeight(1) >> 1); 
				break;
			}
		}
		catch(Exception e)
		{
			// Any exception, such as a size read on an image that did not load, is reported and
			// ends this frame's drawing.
			ErrorReporter.report(e);
		}
	}
	
	/**
	 * Skips null images, which loadImage returns on failure.
	 */
	void drawImage(Graphics g, Image image, int x, int y, int anchor)
	{
		if(image != null)
			g.drawImage(image, x, y, anchor);
	}
	
	/**
	 * num picks the names entry for every image, while shrineNum keeps num minus one for the drawn
	 * text.
	 */
	void init(int num)
	{
		setState(STATE_INIT);
		
		shrineNum = num - 1;
		
		SimpleCanvas.initLoading((byte)(3 + num));
		
		mapTopImage = loadImage("/map_top.png");
		
		topImage = loadTopImage(num);
		
		SimpleCanvas.loadingUpdate();

		statueImage = loadImage("/shrine/stat_" + names[num] + ".png");
		
		SimpleCanvas.loadingUpdate();

		bottomImage = loadImage(dir + "zodiac_wheel" + ".png");	
		
		//reset mutable image
		Image tmp = Image.createImage(bottomImage.getWidth(), bottomImage.getHeight());
		// Images decoded from PNG are immutable in MIDP and give no Graphics, so the wheel is
		// copied into a blank mutable image that overlays can be painted onto.
		tmp.getGraphics().drawImage(bottomImage,0,0, 0);
		bottomImage = tmp;
        J2MEProxy.gc();
		SimpleCanvas.loadingUpdate();
		
		// paint the overlays of all previous shrines onto the wheel, keep the current one separate
		for(int i = 0;i <= num;i++)
		{
			// Clearing the previous overlay and collecting before each load keeps only one overlay
			// in memory at a time.
			overlayImage = null;
			J2MEProxy.gc();
			String str = "/shrine/" + names[i] + "_overlay.png";
			overlayImage = loadImage (str);
			
			// With num 2, overlays 0 and 1 are baked into the wheel, and overlay 2 stays in
			// overlayImage for the blink.
			if(bottomImage != null && overlayImage != null && i != num)
				bottomImage.getGraphics().drawImage(overlayImage, 0, 0, 0);
			
			SimpleCanvas.loadingUpdate();
		}
	
		timeToStatue = -500;
        timeToDisplay = DISPLAY_TIME;
		
		statueY = 0;
		statuePosY = 0;
        // Three ground contacts: two bounces and a final landing, as counted in update.
        statueYCount = 3;
		timeAccum = 0;
		velocity = 0;
		
		setState(STATE_UPDATE);
	}
	
	void nextScreen()
	{
		release();
		SimpleCanvas.currentState = 1;
	}
	
	void release()
	{
		// RELEASED keeps update and draw idle, and because it is below UPDATE, touchEvent ignores
		// further touches.
		setState(STATE_RELEASED);
		topImage = bottomImage = statueImage = null;
		overlayImage = null;
		mapTopImage = null;
	}
	
	void setState(int newState)
	{
		this.currentState = newState;
		// Each state measures its own time from zero, which the BLINK and FULL timeouts rely on.
		this.stateTime = 0;
	}
	
	void touchEvent(int x, int y)
	{
		// Touches in UPDATE, BLINK or FULL skip to the next screen; INIT and RELEASED ignore them.
		if(currentState >= STATE_UPDATE) nextScreen();
	}
	
	void update(long dt)
	{
		try
		{
			stateTime += dt;	
			switch(currentState)
			{
			case STATE_UPDATE:
                // Landing height: the statue rests with its bottom a third of the way down the
                // wheel; for AppHeight 480 and a 300 pixel wheel, h is 280.
                int h = SimpleCanvas.AppHeight - (bottomImage.getHeight() * 2 / 3);
                
                timeAccum += dt;
                
                // Physics runs in fixed 50 ms steps whatever the frame rate; a dt of 130 runs two
                // steps and keeps 30, and exactly 50 waits for the next call.
                while(timeAccum > 50)
                {
                	timeAccum -= 50;
                	
                	statuePosY += velocity;
                	// Gravity adds 8 per step, so from rest the drop first reaches 4096 after 33
                	// steps, about 1.65 s, since 4 * 33 * 32 = 4224.
                	velocity += 8;
                	
                    if(statuePosY >= 4096)
                    {
                    	// Each contact uses one count; starting from 3, the upward velocity is -96
                    	// after the first contact and -48 after the second, and the third contact
                    	// moves to BLINK.
                    	if(--statueYCount > 0)
                    	{
                    		velocity = -8 * statueYCount * 6;
                    	}
                    	else
                    	{
                    		statueYCount = 0;
                    		setState(STATE_BLINK);
                    	}
                    	
                        // Clamped to the ground so that every bounce starts exactly there.
                        statuePosY = 4096;
                    }
                }
                
                // Scales the range from 0 to 4096 into pixels from 0 to h; halfway, 2048 with h
                // 280, gives 140.
                statueY = (int)(statuePosY * h / 4096);
                
                if(statueY > h) statueY = h;
				break;
				
			case STATE_BLINK:
				// Blinking lasts 1200 ms, 300 ms past the last flash.
				if(stateTime > 1200)
					setState(STATE_FULL);
				break;
				
			case STATE_FULL:
				// Leaves after DISPLAY_TIME unless a touch already did.
				if(stateTime > DISPLAY_TIME)
					nextScreen();
				break;
			}
		}
		catch(Exception e)
		{
			ErrorReporter.report(e);
		}
	}
	
    /* fixed-point sine lookup table: 256 entries covering a quarter period, scaled by 1024 */
    public static int[] sinTable =
    {
      0,    6,   12,   18,   25,   31,   37,   43,   50,   56,   62,   69,   75,   81,   87,   94,
    100,  106,  112,  119,  125,  131,  137,  144,  150,  156,  162,  168,  175,  181,  187,  193,
    199,  205,  212,  218,  224,  230,  236,  242,  248,  254,  260,  267,  273,  279,  285,  291,
    297,  303,  309,  315,  321,  327,  333,  339,  344,  350,  356,  362,  368,  374,  380,  386,
    391,  397,  403,  409,  414,  420,  426,  432,  437,  443,  449,  454,  460,  466,  471,  477,
    482,  488,  493,  499,  504,  510,  515,  521,  526,  531,  537,  542,  547,  553,  558,  563,
    568,  574,  579,  584,  589,  594,  599,  604,  609,  615,  620,  625,  629,  634,  639,  644,
    649,  654,  659,  664,  668,  673,  678,  683,  687,  692,  696,  701,  706,  710,  715,  719,
    724,  728,  732,  737,  741,  745,  750,  754,  758,  762,  767,  771,  775,  779,  783,  787,
    791,  795,  799,  803,  807,  811,  814,  818,  822,  826,  829,  833,  837,  840,  844,  847,
    851,  854,  858,  861,  865,  868,  871,  875,  878,  881,  884,  887,  890,  894,  897,  900,
    903,  906,  908,  911,  914,  917,  920,  922,  925,  928,  930,  933,  936,  938,  941,  943,
    946,  948,  950,  953,  955,  957,  959,  962,  964,  966,  968,  970,  972,  974,  976,  978, 
    979,  981,  983,  985,  986,  988,  990,  991,  993,  994,  996,  997,  999, 1000, 1001, 1003, 
    1004, 1005, 1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016, 1017, 1017, 1018,
    1019, 1019, 1020, 1020, 1021, 1021, 1022, 1022, 1022, 1023, 1023, 1023, 1023, 1023, 1023, 1023    
    };
}
