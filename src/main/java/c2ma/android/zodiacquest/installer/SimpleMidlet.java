/*
 * Starts the app as a MIDlet: the constructor reads launch properties, creates the SimpleCanvas,
 * shows it and starts its thread, then copies the canvas size into SimpleCanvas statics. Platform
 * lifecycle calls are forwarded to that canvas. An external link read from the app properties is
 * chosen per language pack and may be opened on exit.
 */
package c2ma.android.zodiacquest.installer;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SimpleMidlet extends MIDlet 
{
	static final byte MEDIA_CHANNELS = 1;                          // number of simultaneous sounds
	static final int MEDIA_FILES[] = 
	{
		0, 1, 2, 3, 4, 5, 7, 6, 8, 9, 65536, 131072, 196608, 196609, 196610, 262144,
		327680, 393216, 458752, 458753, 458754, 458755, 458756, 524288, 524289, 524290, 524291, 524292, 524293,
		524294
    };
	
	/**
	 * Equals the entry count, 30, so the table must stay under 128 entries to fit in a byte.
	 */
	static final byte MEDIA_CACHE_SIZE  = (byte)MEDIA_FILES.length;
	
	static boolean loadmedia = false;
	static boolean loadmp3 = false;
	
	static SimpleCanvas sc = null;
	
    public SimpleMidlet () 
	{		
		gDemoVersion = isDemoVersion();
		Boxal.readBoxalInf();
		
		// Half the button image height; if the image fails to load, the value stays 1.
		try {BUTTON_HEIGHT = (byte)(Image.createImage("/button.png").getHeight() / 2);} catch (Exception e) {}
		
		sc = new SimpleCanvas(this);
		Display.getDisplay(this).setCurrent(sc);
	    new Thread(sc).start();
	    
		// Stored as shorts in SimpleCanvas statics that screens such as Shrine use for layout.
		SimpleCanvas.AppHeight = (short)sc.getHeight();
		SimpleCanvas.AppWidth = (short)sc.getWidth();
		
		System.out.println(" ----------- Correct App height! - "+ SimpleCanvas.AppHeight);
		// Any non-empty CoA_god property turns on godMode.
		if(getAppProperty ("CoA_god") != null && !getAppProperty ("CoA_god").equals(new String(""))) SimpleCanvas.godMode = true;
	}
	
    @Override
    protected void destroyApp (boolean unconditional) throws MIDletStateChangeException 
    {
    	if(sc != null)
    	{
    		// When exit is configured, the link is opened and the app waits one second before the
    		// canvas shuts down.
    		if(SimpleCanvas.mg_exit) 
    		{
    			performMG();
    			
    			try{Thread.sleep(1000);}catch(Exception e){};
    		}
    		sc.destroyApp (unconditional);
    	}
    }
    
	static boolean gDemoVersion = true;
	static public byte BUTTON_HEIGHT = 1;
	
	String getProperty(String property, String defaultProperty)
	{
		String property2 = defaultProperty;
		// defaultProperty is returned only when getAppProperty throws; a missing property yields
		// null.
		try {property2 = getAppProperty(property);} catch (Exception e) {}
		
		return property2;
	}
	
    public boolean isDemoVersion() 
    {
		String demo = getProperty("C2M-Demo",null);
    	// Demo unless C2M-Demo is present and non-empty and its trimmed hash equals the fixed
    	// value.
    	return (demo == null || demo.length() == 0 || demo.trim().hashCode() != -1657742682);
	}
    
    @Override
    protected void pauseApp() 
	{
		if(sc != null)
		{
			sc.midlet_pause = true;
			sc.pauseApp();
		}
    }
    
    void performMG()
    {
    	// Opens the link only when one is set and the exit or menu flag allows it; platformRequest
    	// failures are reported.
    	if(SimpleCanvas.mg_link != null && (SimpleCanvas.mg_exit || SimpleCanvas.mg_menu))
		{
			try
			{
				platformRequest(SimpleCanvas.mg_link);
			}
			catch(Exception e)
			{
				ErrorReporter.report(e);
			}
		}
    }

    @Override
    protected void startApp() throws MIDletStateChangeException 
	{
		if(sc != null)
		{
			sc.midlet_pause = false;
			sc.startApp();
		}
    }
    
    void updateMGState()
    {
    	// Does nothing unless currentLangpack indexes lanpacks, so the earlier link and flags
    	// stay.
    	if(SimpleCanvas.currentLangpack > -1 && SimpleCanvas.currentLangpack < SimpleCanvas.lanpacks.length)
        {
            SimpleCanvas.mg_link = null;
            // The link comes from the property named by url_lanpacks for the current pack; an
            // empty value counts as unset.
            if(getAppProperty (SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]) != null && 
               !getAppProperty (SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]).equals(new String("")))
            	SimpleCanvas.mg_link = getAppProperty (SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]);
            
            SimpleCanvas.mg_exit = false;
            SimpleCanvas.mg_menu = false;
            if(getAppProperty ("C2M-BuySetup") != null && !getAppProperty ("C2M-BuySetup").equals(new String("")))
            {
            	// Substring tests: a value of menu sets only mg_menu, and one containing both
            	// words sets both.
            	SimpleCanvas.mg_exit = getAppProperty ("C2M-BuySetup").indexOf("exit") >= 0;
            	SimpleCanvas.mg_menu = getAppProperty ("C2M-BuySetup").indexOf("menu") >= 0;
            }
            // A link with neither flag set is dropped.
            if(!SimpleCanvas.mg_exit && !SimpleCanvas.mg_menu) SimpleCanvas.mg_link = null;
        }
    }
}
