/*
 * Starts the game as a MIDlet. The constructor sets the demo flag, reads Boxal data and measures
 * the button image, then creates the canvas, shows it and starts its thread. It also records the
 * screen size and turns on god mode from an app property. The lifecycle callbacks set the canvas
 * pause flag before forwarding. updateMGState chooses a language-specific link and whether it
 * opens on exit or from the menu, and destroyApp follows that link on exit.
 */
package c2ma.android.zodiacquest.wvga;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SimpleMidlet extends MIDlet
{
  static final byte MEDIA_CHANNELS = 1;
  static final int[] MEDIA_FILES =
  {
      0x00000, 0x00001, 0x00002, 0x00003, 0x00004, 0x00005, 0x00007, 0x00006,
      0x00008, 0x00009, 0x10000, 0x20000, 0x30000, 0x30001, 0x30002, 0x40000,
      0x50000,
      0x60000, 0x70000, 0x70001, 0x70002, 0x70003, 0x70004,
      0x80000,
      0x80001, 0x80002, 0x80003, 0x80004, 0x80005, 0x80006
  };
  
  /**
   * One cache slot per MEDIA_FILES entry, 30 here.
   */
  static final byte MEDIA_CACHE_SIZE = ((byte) (MEDIA_FILES.length));
  static boolean loadmedia = false;
  static boolean loadmp3 = false;
  static SimpleCanvas simpleCanvas = null;
  static boolean gDemoVersion = true;
  static public byte BUTTON_HEIGHT = 1 ;
  
  public SimpleMidlet()
  {      
      gDemoVersion = isDemoVersion();
      
      Boxal.readBoxalInf();
      
      try
      {
    	// Half the button image height; if loading fails the value stays 1. Halved heights of 256
    	// or more wrap in the byte cast.
    	BUTTON_HEIGHT = (byte) (Image.createImage("/button.png").getHeight() / 2);  
      }
      catch(Exception e)
      {
    	  
      }
      
      simpleCanvas = new SimpleCanvas(this);
      Display.getDisplay(this).setCurrent(simpleCanvas);
      // The canvas is both the current display and a Runnable, so its loop runs on its own thread.
      new Thread(simpleCanvas).start();
      
      // Stored as shorts in static fields, which Shrine and other screens read for layout.
      SimpleCanvas.AppHeight = (short) simpleCanvas.getHeight();
      SimpleCanvas.AppWidth = (short) simpleCanvas.getWidth();
      System.out.println(" ----------- Correct App height! - " + SimpleCanvas.AppHeight); 
      
      // god mode is switched on by a non-empty CoA_god app property
      if (getAppProperty("CoA_god") != null &&
  			!getAppProperty("CoA_god").equals(new String("")))
    	  SimpleCanvas.godMode = true;
  		
    }

  @Override
  protected void destroyApp(boolean unconditional) 
                    throws MIDletStateChangeException 
  {
    if (simpleCanvas != null)
    {
    	// When the exit flag is set, the purchase link is requested before the canvas is torn
    	// down.
    	if (SimpleCanvas.mg_exit)
    	{
    		performMG();
    		
            try
            {
            	// Waits one second after the platform request before destroying the canvas.
            	Thread.sleep(1000); 
            }
            catch (Exception ex) {}
            
    	}
    	
      simpleCanvas.destroyApp(unconditional);
    }
  }

  /**
   * def is returned only if getAppProperty throws; an absent key yields whatever getAppProperty
   * returns.
   */
  String getProperty(String key, String def)
    {
           String p = null;
           try 
           {
               p = getAppProperty(key);
           } catch (Exception e) {
               p = def;
           }
           return p;
    }
    
    public boolean isDemoVersion()
    {
        String jad_c2m_demo = getProperty("C2M-Demo", null);
        // demo unless C2M-Demo holds the value with the expected hash
        return (jad_c2m_demo == null || jad_c2m_demo.length()==0) || 
            (jad_c2m_demo.trim().hashCode()!=-1657742682);  
    }

  @Override
  protected void pauseApp() 
  {
    if (simpleCanvas != null)
    {
      // The pause flag is set before the canvas is told to pause; startApp clears it the same way.
      simpleCanvas.midlet_pause = true;
      simpleCanvas.pauseApp();
    }
  }

  void performMG()
  {
  	// Opens nothing unless a link is set and at least one of the exit or menu flags allows it;
  	// request failures are only reported.
  	if (SimpleCanvas.mg_link != null &&
  		(SimpleCanvas.mg_exit || 
  		SimpleCanvas.mg_menu)) 
  	{
		try
		{
			platformRequest(SimpleCanvas.mg_link);
		}
		catch (Exception ex) {
			ErrorReporter.report(ex);
		}
  	}
  }
  
  @Override
  protected void startApp() throws MIDletStateChangeException 
  {
    if (simpleCanvas != null)
    {
      simpleCanvas.midlet_pause = false;      
      simpleCanvas.startApp();
    }
  }


  void updateMGState()
  {
	// With an out-of-range language index, every mg_ field keeps its earlier value.
	if (SimpleCanvas.currentLangpack > -1 &&
        SimpleCanvas.currentLangpack < SimpleCanvas.lanpacks.length)
	{
	    // Verify the existence of language redirect link
	    // in the app properties
	    
		SimpleCanvas.mg_link = null;
		
		if (getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]) != null &&
			!getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]).equals(new String("")))
			SimpleCanvas.mg_link = getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]);
		
	    // Verify the existence of additional application
	    // control parameters in the app properties
		
		SimpleCanvas.mg_exit = false;
		SimpleCanvas.mg_menu = false;
		
	  	// The flags are matched by substring, so a value such as "menu,exit" sets both.
	  	if (getAppProperty("C2M-BuySetup") != null &&
	  		!getAppProperty("C2M-BuySetup").equals(new String("")))
	  	{
	  		SimpleCanvas.mg_exit = (
	  		getAppProperty("C2M-BuySetup").indexOf("exit") >= 0 ); 
	  		SimpleCanvas.mg_menu = (
	  		getAppProperty("C2M-BuySetup").indexOf("menu") >= 0 ); 
	  	}
	  	
	  	// With neither flag set, the link is cleared so performMG never opens it.
	  	if (!SimpleCanvas.mg_exit && !SimpleCanvas.mg_menu)
	  		SimpleCanvas.mg_link = null;
	}
	}
}
