/*
 * Starts the application as a MIDlet. The constructor decides demo mode from a descriptor
 * property, reads the button height, creates the canvas, makes it current, runs it on its own
 * thread and records its size. Pause and start calls set the canvas's midlet_pause flag and
 * forward to the canvas. updateMGState derives a link and two flags from descriptor properties for
 * the current language pack. performMG opens that link through the platform, which destroyApp does
 * when the exit flag is set, before tearing down the canvas.
 */
package c2ma.android.zodiacquest.hvga;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * @see SimpleCanvas
 */

public class SimpleMidlet extends MIDlet {

	final static byte MEDIA_CHANNELS = 1;
	final static int MEDIA_FILES[] =
	{
		0,
		1,
		2,
		3,
		4,
		5,
		7,
		6,
		8,
		9,
			
		0x10000,	
		0x20000,	
		0x30000,	
		0x30001,	
		0x30002,	
		0x40000,	
		0x50000,	
		0x60000,	
		0x70000,	
		0x70001,	
		0x70002,	
		0x70003,	
		0x70004,	
		0x80000,	
		0x80001,	
		0x80002,	
		0x80003,	
		0x80004,	
		0x80005,	
		0x80006		
		};
	/**
	 * Equal to the number of entries in MEDIA_FILES, which is 30.
	 */
	final static byte MEDIA_CACHE_SIZE = (byte)MEDIA_FILES.length;
	static boolean loadmedia = false;
	static boolean loadmp3 = false;

	static SimpleCanvas canvas = null;
	
	static boolean gDemoVersion = true;

	public static byte BUTTON_HEIGHT = 1;

	public SimpleMidlet() {
		gDemoVersion = isDemoVersion();
		Boxal.readBoxalInf();
		try{
			// Half the button image's height. If the image fails to load, the exception is
			// swallowed and the value stays 1; a half-height above 127 wraps when cast to byte.
			BUTTON_HEIGHT = (byte) (Image.createImage("/button.png").getHeight()/2);
		}
		catch (Exception e) {
			
		}
		
		canvas = new SimpleCanvas(this);
		Display.getDisplay(this).setCurrent(canvas);
		new Thread(canvas).start();
		SimpleCanvas.AppHeight = (short)canvas.getHeight();
		SimpleCanvas.AppWidth = (short)canvas.getWidth();
		System.out.println(" ----------- Correct App height! - " + SimpleCanvas.AppHeight);
		// Any non-empty CoA_god property turns on god mode.
		if (getAppProperty("CoA_god")!=null && !getAppProperty("CoA_god").equals(new String("")))
			SimpleCanvas.godMode = true;
		
	}

	// Called by the system to destroy the MIDlet.
	protected void destroyApp(boolean conditional)
	throws MIDletStateChangeException
	{
		if( canvas != null )
		{
			// With the exit flag set, the link is opened and the app waits one second before the
			// canvas is destroyed.
			if (SimpleCanvas.mg_exit) {
				performMG();
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					
				}
			}
			canvas.destroyApp(conditional);
		}
	}	
	
	//--------------------------------------------------------------------------------------------
	String getProperty( String link, String def){
		// getAppProperty returns null for an absent key, so def is returned only when the call
		// throws.
		String ret = null;
		try{
			ret = getAppProperty( link );
		}
		catch (Exception e) {
			ret = def;
		}
		return ret; 
	}	
	
	public boolean isDemoVersion()
	{
		// Demo unless the property is present and its trimmed value's hash equals the fixed
		// constant below; an absent or empty value always means demo.
		String result = getProperty( "C2M-Demo", null );
		
		if (result == null || result.length() == 0)
			return true;

		if (result.trim().hashCode() != -1657742682)
				
			return true;
		return false;
	}	
	
	
	protected void pauseApp() 
	{ 
		if( canvas != null )
		{
			// The flag is set before the canvas's own pauseApp runs, and startApp clears it the
			// same way.
			canvas.midlet_pause = true;
			canvas.pauseApp();
		}
	}


	void performMG() {
		
				
		// Does nothing without a link, or when neither the exit flag nor the menu flag is set.
		if (SimpleCanvas.mg_link != null && (SimpleCanvas.mg_exit || SimpleCanvas.mg_menu )) {
			try {
				this.platformRequest(SimpleCanvas.mg_link);

			} catch (Exception e) {
				ErrorReporter.report(e);
			}
		}
	}

	// Called by the system to start the MIDlet.
	protected void startApp()
	throws MIDletStateChangeException
	{
		if( canvas != null )
		{
			canvas.midlet_pause = false;
			canvas.startApp();
		}
	}

	void updateMGState() {
		// For an index outside lanpacks the whole update is skipped, leaving the previous link and
		// flags untouched.
		if (SimpleCanvas.currentLangpack>-1 && SimpleCanvas.currentLangpack<SimpleCanvas.lanpacks.length)
		{
			
			SimpleCanvas.mg_link = null;
			
			// The link comes from the property named by this pack's entry in url_lanpacks; an
			// absent or empty property leaves it null.
			if (getAppProperty(SimpleCanvas.url_lanpacks[ SimpleCanvas.currentLangpack])!=null && !getAppProperty(SimpleCanvas.url_lanpacks[ SimpleCanvas.currentLangpack]).equals(new String(""))) {
				SimpleCanvas.mg_link = getAppProperty(SimpleCanvas.url_lanpacks[ SimpleCanvas.currentLangpack]);

			}
			SimpleCanvas.mg_exit = false;
			SimpleCanvas.mg_menu = false;
			if (getAppProperty("C2M-BuySetup")!=null && !getAppProperty("C2M-BuySetup").equals(new String("")))
				{
				// The flags come from substring matches, so a value containing both words sets
				// both flags.
				SimpleCanvas.mg_exit = getAppProperty("C2M-BuySetup").indexOf("exit") >= 0;
				SimpleCanvas.mg_menu = getAppProperty("C2M-BuySetup").indexOf("menu") >= 0;
			}
			// With neither flag set the link is cleared, so performMG will not open it.
			if (!SimpleCanvas.mg_exit && !SimpleCanvas.mg_menu ) {
				SimpleCanvas.mg_link=null;
			}

		}
	
	}

}
