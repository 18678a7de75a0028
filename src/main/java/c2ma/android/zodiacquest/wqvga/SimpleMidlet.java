/*
 * Serves as the MIDlet entry point. The constructor reads the demo flag and other settings,
 * creates the `SimpleCanvas`, shows it, starts its thread and records the screen size. The start,
 * pause and destroy callbacks forward to the canvas. `updateMGState` chooses a link from
 * application properties, and `performMG` opens that link through the platform.
 */
package c2ma.android.zodiacquest.wqvga;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SimpleMidlet extends MIDlet {
	
	static final byte MEDIA_CHANNELS = 1; 
	
	static final int[] MEDIA_FILES = { 0
		,1
		,2
		,3
		,4
		,5
		,7
		,6
		,8
		,9
		,65536
		,131072
		,196608
		,196609
		,196610
		,262144
		,327680
		,393216
		,458752
		,458753
		,458754
		,458755
		,458756
		,524288
		,524289
		,524290
		,524291
		,524292
		,524293
		,524294
								};
	
	static final byte MEDIA_CACHE_SIZE = (byte)MEDIA_FILES.length;
	
	static boolean loadmedia = false;
	static boolean loadmp3 = false; 
	
	static SimpleCanvas sc = null;
	static boolean gDemoVersion = true; 
	
	/**
	 * Half the height of "/button.png"; it stays 1 if the image cannot be loaded.
	 */
	public static byte BUTTON_HEIGHT = 1;
	
	
    public SimpleMidlet()
    {
    	
    	gDemoVersion = isDemoVersion();
    	Boxal.readBoxalInf();
    	try
    	{
    		BUTTON_HEIGHT = (byte)(Image.createImage("/button.png").getHeight()/2);
    	}catch(Exception e){}
    	sc = new SimpleCanvas(this);
    	
    	Display.getDisplay(this).setCurrent(sc);
    	
    	(new Thread(sc)).start();
		
    	// The screen size is taken from the canvas once it has been made current.
    	SimpleCanvas.AppHeight = (short)sc.getHeight();
		SimpleCanvas.AppWidth = (short)sc.getWidth();
    
		System.out.println(" ----------- Correct App height! - " + SimpleCanvas.AppHeight);

        // Any non-empty "CoA_god" property turns on `godMode`.
        if(getAppProperty("CoA_god") != null && !getAppProperty("CoA_god").equals(new String("")))
        {
        	SimpleCanvas.godMode = true;
        }
    }

    protected void destroyApp(boolean parm1) throws javax.microedition.midlet.MIDletStateChangeException
    {
    	if(sc != null)
    	{
    		
    		// When the exit flag is set, the link is opened and the code waits one second before
    		// the canvas is destroyed.
    		if(sc.mg_exit)
    		{
    			performMG();
	    	    	try
	    	    	{
	    	    		Thread.sleep(1000);
	    	    	}catch(Exception e){}
    		}
    		
			sc.destroyApp(parm1);
    	}
    }

	/**
	 * `defVal` is used only when `getAppProperty` throws; a missing property still returns null.
	 */
	String getProperty(String name, String defVal)
	{
		String p;
		try{p = getAppProperty(name);}
		catch(Exception e){p = defVal;}
		
		return p;
	}
    
	public boolean isDemoVersion()
	{
		String dv = getProperty("C2M-Demo", null);

		// The demo flag is on unless the trimmed property's hash equals one fixed constant, so a
		// missing or empty property always means demo.
		boolean result = (
				dv == null || 
				(dv!=null && (dv.length()==0)) ||
				
				(dv!=null && (dv.trim().hashCode() != -1657742682)) );
		
		return result;
	} 
	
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
    	
    	// Does nothing unless a link exists and at least one of the exit or menu flags is on.
    	if(SimpleCanvas.mg_link != null && (SimpleCanvas.mg_exit || SimpleCanvas.mg_menu))
    	{
	    	try {
				platformRequest(SimpleCanvas.mg_link);
			} catch (Exception e) {
				ErrorReporter.report(e);
			}
    	}
	}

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
    	// Runs only for a valid language-pack index. The link is cleared first, so a stale link
    	// never survives.
    	if(SimpleCanvas.currentLangpack > -1 && SimpleCanvas.currentLangpack < SimpleCanvas.lanpacks.length)
		{	
			SimpleCanvas.mg_link = null;
    		
			if(getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]) != null && !getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]).equals(new String("")))
    		{
    			SimpleCanvas.mg_link = getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]);
    		}
    		
    		SimpleCanvas.mg_exit = false;
    		SimpleCanvas.mg_menu = false;
    	    				
    		if(getAppProperty("C2M-BuySetup") != null && !getAppProperty("C2M-BuySetup").equals(new String("")))
    		{
    			// Both flags can be true when the setup string contains both words.
    			SimpleCanvas.mg_exit = getAppProperty("C2M-BuySetup").indexOf("exit")>=0;
	    		SimpleCanvas.mg_menu = getAppProperty("C2M-BuySetup").indexOf("menu")>=0;
	    			
    		}
    		// A link with neither flag set is dropped, so `performMG` will not open it.
    		if(!(SimpleCanvas.mg_exit || SimpleCanvas.mg_menu))
    		{

    			SimpleCanvas.mg_link = null;
    		}
		}
    }

}
