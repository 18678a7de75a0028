/*
 * Application entry point. The constructor reads the demo flag and button size, creates the
 * canvas, shows it and starts its thread, then records the screen size and god mode from
 * application properties. Lifecycle calls are forwarded to the canvas. updateMGState chooses a
 * link and the exit and menu flags, which performMG and destroyApp use to open it.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SimpleMidlet extends MIDlet{
  static final byte MEDIA_CHANNELS   = 1;

  static final int MEDIA_FILES [] = {
    0, 1, 2, 3, 4, 5, 7, 6, 8, 9, 65536, 131072, 196608, 196609, 196610, 262144,
	327680, 393216, 458752, 458753, 458754, 458755, 458756, 524288, 524289, 524290, 524291, 524292, 524293,
	524294
};
  /**
   * The cast to byte matches the array length only while it stays below 128.
   */
  static final byte MEDIA_CACHE_SIZE = (byte)MEDIA_FILES.length;


  static boolean   loadmedia         = false;
  static boolean   loadmp3           = false;
  static SimpleCanvas sc = null;
  static boolean gDemoVersion = true;
  public static byte BUTTON_HEIGHT = 1;
  public SimpleMidlet(){
	gDemoVersion = isDemoVersion();
	
	Boxal.readBoxalInf();
	
	try
	{
		// Half the height of the button image; if loading fails, the default of 1 remains.
		BUTTON_HEIGHT = (byte)(Image.createImage("/button.png").getHeight() / 2);
	}
	catch(Exception e)
	{	
	}
	
	sc = new SimpleCanvas(this);
    Display.getDisplay(this).setCurrent(sc);
    new Thread(sc).start();

	SimpleCanvas.AppHeight = (short) sc.getHeight();
	SimpleCanvas.AppWidth = (short) sc.getWidth();

	System.out.println(" ----------- Correct App height! - " + SimpleCanvas.AppHeight );

    // Any non-empty CoA_god property turns on god mode.
    if (getAppProperty ("CoA_god") != null && !getAppProperty ("CoA_god").equals (new String("")))
    {
        SimpleCanvas.godMode = true;
    }

  }

  @Override
  protected void destroyApp(boolean unconditional) throws MIDletStateChangeException{
    if(sc != null) {
	  // When the exit flag is set, the link is opened first and the app waits one second before
	  // the canvas shuts down.
	  if( SimpleCanvas.mg_exit ) {
		    performMG();
		    
		    try {
		      Thread.sleep( 1000 );
		    } catch( Exception e ) {
		    	
		    }
	  }
      sc.destroyApp(unconditional);
    }
  }

  String getProperty(String key, String def_value)
  {
	  String res;
	  try
	  {
		// def_value is used only if the lookup throws, so a missing property still yields null.
		res = getAppProperty(key);
	  }
	  catch (Exception e)
	  {
		res = def_value;
	  }
	  return res;
  }

  public boolean isDemoVersion()
  {
	  String demo = getProperty("C2M-Demo", null);
	  // It counts as the full version only when the trimmed property's hash equals a fixed value;
	  // a missing or empty property means demo.
	  return (demo == null || demo.length() == 0 || demo.trim().hashCode() != -1657742682);
  }
  @Override
  protected void pauseApp(){
    if(sc != null) {
      sc.midlet_pause = true;
  	  sc.pauseApp();
    }
  }

  void performMG()
  {
	  // Opens the link only when one is set and the exit or menu flag allows it.
	  if( SimpleCanvas.mg_link != null ) {
		  if( SimpleCanvas.mg_exit || SimpleCanvas.mg_menu) {
			  try {
				  platformRequest(SimpleCanvas.mg_link);
			  } catch(Exception e) {
				  ErrorReporter.report(e);
			  }
		  }
	  }
	  
  }
  
  @Override
  protected void startApp() throws MIDletStateChangeException{
    if(sc != null) {
      sc.midlet_pause = false;
  	  sc.startApp();
    }
  }
  
  void updateMGState() {
	  // Does nothing unless the current language pack index is in range; the link comes from the
	  // property named by that pack's url_lanpacks entry.
	  if( SimpleCanvas.currentLangpack > -1 && SimpleCanvas.currentLangpack < SimpleCanvas.lanpacks.length ) {
		  SimpleCanvas.mg_link = null;
		  
		  if ( getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]) != null && 
				  !getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]).equals(new String("")))
		  {
			  SimpleCanvas.mg_link = getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]);
		  }
		  
		  SimpleCanvas.mg_exit = false;
		  SimpleCanvas.mg_menu = false;
		  
		  if ( getAppProperty ("C2M-BuySetup") != null && 
				  !getAppProperty ("C2M-BuySetup").equals(new String("") ) )
		  {
			  // The flags are substring matches, so a value containing both words sets both.
			  SimpleCanvas.mg_exit = getAppProperty ("C2M-BuySetup").indexOf("exit") >= 0;
			  SimpleCanvas.mg_menu = getAppProperty ("C2M-BuySetup").indexOf("menu") >= 0;
		  }
		  
		  // A link with neither flag set is discarded so performMG won't open it.
		  if( !SimpleCanvas.mg_exit && !SimpleCanvas.mg_menu ) {
			  SimpleCanvas.mg_link = null;
		  }
	  }
  }
}
