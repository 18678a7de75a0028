/*
 * Entry point of the MIDlet: the constructor decides demo mode, measures the button image, creates
 * the SimpleCanvas, shows it and starts it on its own thread, then copies the canvas size into
 * SimpleCanvas.AppWidth and AppHeight. The lifecycle callbacks forward pause, resume and destroy
 * to the canvas. updateMGState reads application properties into SimpleCanvas.mg_link, mg_exit and
 * mg_menu. performMG then opens that link with platformRequest, and destroyApp calls it on exit
 * when mg_exit is set.
 */
package c2ma.android.zodiacquest.qhd;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SimpleMidlet extends MIDlet
{

    static final int[] MEDIA_FILES = { 0, 1, 2, 3, 4,
    	5, 7, 6, 8, 9,
    	65536, 131072, 196608, 196609, 196610,
    	262144, 327680, 393216, 458752, 458753,
    	458754, 458755, 458756, 524288, 524289,
    	524290, 524291, 524292, 524293, 524294 };    
    /**
     * Equals the 30 entries of MEDIA_FILES.
     */
    static final byte MEDIA_CACHE_SIZE = (byte) MEDIA_FILES.length;
    static final byte MEDIA_CHANNELS = 1;
    static boolean loadmedia = false;
    static boolean loadmp3 = false;
        
    static SimpleCanvas sc = null;
    
    public static byte BUTTON_HEIGHT = 1;
    
	public SimpleMidlet()
	{
		// Overwrites the static default of true.
		gDemoVersion = isDemoVersion();
		Boxal.readBoxalInf();
		
		try {
			// Half the button image's height; if loading fails, BUTTON_HEIGHT keeps its default of
			// 1.
			BUTTON_HEIGHT = (byte) (Image.createImage("/button.png").getHeight() >> 1);
		} catch(Exception e) {
			
		}

		
		sc = new SimpleCanvas( this );
		Display.getDisplay(this).setCurrent(sc);
		// The canvas thread is started here, and the size fields below are filled only after it
		// has started.
		new Thread(sc).start();
        
        SimpleCanvas.AppHeight = (short) sc.getHeight();
        SimpleCanvas.AppWidth = (short) sc.getWidth();
        System.out.println(" ----------- Correct App height! - " + SimpleCanvas.AppHeight);

        // Check if Cheat MIDP Property is set - and activate Cheat Modification
        if (getAppProperty("CoA_god") != null && !getAppProperty("CoA_god").equals(new String(""))) {
        	SimpleCanvas.godMode = true;
        }
	}
	protected void destroyApp(boolean flag)
	throws MIDletStateChangeException
	{
		if(sc != null) {
			
			if (SimpleCanvas.mg_exit) {
				performMG();

				// Gives the platform request one second before the canvas is shut down.
				try {Thread.sleep(1000);} catch (Exception e) {}
			}
			sc.destroyApp(flag);
		}
	}

	String getProperty(String propName, final String defaultValue){
		String propValue = defaultValue;
		try
        {
			propValue = getAppProperty(propName);
        }
        catch (Exception e)
        {
        	// The default applies only when getAppProperty throws; a missing property still comes
        	// back as null.
        	propValue = defaultValue;
        }
		return propValue;
	}
	
	public static boolean gDemoVersion = true;
	
	public boolean isDemoVersion(){
		final String DEMO_VERSION_TAG = "C2M-Demo";
		String demoVersion = getProperty(DEMO_VERSION_TAG, null);
		
        // Demo unless the property is present and non-empty and its trimmed hash equals the fixed
        // constant.
        return (demoVersion == null) || (demoVersion.length() == 0) || (demoVersion.trim().hashCode() != -1657742682);
	}
	
	protected void pauseApp()
	{
		if(sc != null) {
			// Sets the flag before delegating to the canvas; startApp clears it the same way.
			sc.midlet_pause = true;
			sc.pauseApp();
		}
	}
	
	void performMG() {
		if (SimpleCanvas.mg_link != null) {
			if (SimpleCanvas.mg_exit || SimpleCanvas.mg_menu) {
				try {
					platformRequest(SimpleCanvas.mg_link);
				} catch (Exception e) {
					ErrorReporter.report(e);
				}
			}
		}
	}
	
	protected void startApp()
	throws MIDletStateChangeException
	{
		if( sc != null ){
			sc.midlet_pause = false;
			sc.startApp();
		}
	}
	
	void updateMGState() {
		// Runs only for an in-range language pack index; otherwise the previous link and flags
		// stay as they were.
		if ((SimpleCanvas.currentLangpack > -1) && (SimpleCanvas.currentLangpack < SimpleCanvas.lanpacks.length)) {
			
			SimpleCanvas.mg_link = null;
			if	(getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]) != null &&
		        !getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]).equals(new String(""))
			) {
				SimpleCanvas.mg_link = getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]);
			}
			
			SimpleCanvas.mg_exit = false;
			SimpleCanvas.mg_menu = false;
			
			// Extract MIDlet properties
			if	(getAppProperty("C2M-BuySetup") != null &&
		        !getAppProperty("C2M-BuySetup").equals(new String("")))
			{
				// Substring checks, so a value such as exit,menu sets both flags.
				SimpleCanvas.mg_exit = getAppProperty("C2M-BuySetup").indexOf("exit") >= 0;
				SimpleCanvas.mg_menu = getAppProperty("C2M-BuySetup").indexOf("menu") >= 0;
			}
			
			if (!SimpleCanvas.mg_exit && !SimpleCanvas.mg_menu) {
				// A link with neither flag set is dropped, so performMG never opens it.
				SimpleCanvas.mg_link = null;
			}
		}
	}
}
