/*
 * Acts as the MIDlet entry point. The constructor sets the demo flag, measures the button, creates
 * the canvas, shows it and runs it on its own thread, then copies the canvas size into
 * SimpleCanvas. Lifecycle callbacks forward to that canvas. updateMGState derives a purchase link
 * and its exit or menu mode from app properties, and performMG and destroyApp act on them.
 */
package c2ma.android.zodiacquest.qvga;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SimpleMidlet extends MIDlet {
	static final byte MEDIA_CHANNELS = 1;
	static final int[] MEDIA_FILES = { 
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
		
		0x10000 | 0, 
		
		0x20000 | 0,

		0x30000 | 0,
		0x30000 | 1,
		0x30000 | 2,

		0x40000 | 0,

		0x50000 | 0,

		0x60000 | 0,

		0x70000 | 0,
		0x70000 | 1,
		0x70000 | 2,
		0x70000 | 3,
		0x70000 | 4,

		0x80000 | 0,
		0x80000 | 1,
		0x80000 | 2,
		0x80000 | 3,
		0x80000 | 4,
		0x80000 | 5,
		0x80000 | 6,

		};

	/**
	 * One slot per MEDIA_FILES entry, which is 30 here; the cast means the list must stay under
	 * 128 entries.
	 */
	static final byte MEDIA_CACHE_SIZE = (byte) MEDIA_FILES.length;

	static boolean loadmedia = false;
	static boolean loadmp3 = false;
	static SimpleCanvas sc = null;
	static boolean gDemoVersion = true;

	/**
	 * Half the height of /button.png, or 1 if the image fails to load, because the exception is
	 * ignored.
	 */
	public static byte BUTTON_HEIGHT = 1;
	
	public SimpleMidlet() {
		gDemoVersion = isDemoVersion();
		Boxal.readBoxalInf();
		
		try {
			BUTTON_HEIGHT = (byte) ( ( Image.createImage( "/button.png" ) ).getHeight() / 2 );
		}
		catch ( Exception e ) {
		}
		
		sc = new SimpleCanvas(this);
		Display.getDisplay(this).setCurrent(sc);
		new Thread(sc).start();
		SimpleCanvas.AppHeight = (short) sc.getHeight();
		SimpleCanvas.AppWidth = (short) sc.getWidth();
		System.out.println(" ----------- Correct App height! - " + SimpleCanvas.AppHeight);
		// godMode turns on only when CoA_god exists and is non-empty.
		if (getAppProperty("CoA_god") != null)
			if (!getAppProperty("CoA_god").equals(new String(""))) {
				SimpleCanvas.godMode = true;
			}
	}

	@Override
	protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
		// sc is static and null until the constructor runs, and each lifecycle callback returns
		// early in that case.
		if (sc == null)
			return;
		
		// In exit mode the link is requested first, and the app waits one second before destroying
		// the canvas.
		if ( SimpleCanvas.mg_exit ) {
			performMG();
			try { Thread.sleep( 1000L ); } catch ( Exception e ) {}
		}
		
		sc.destroyApp(arg0);
	}

	/**
	 * Falls back to defaultValue only when getAppProperty throws; under MIDP a missing key returns
	 * null.
	 */
	String getProperty( String key, String defaultValue) {
		String temp;
		try {
			temp = getAppProperty( key );
		} 
		catch (Exception e) {
			temp = defaultValue;
		}
		return temp;
	}

	public boolean isDemoVersion() {
		String coa_demo = getProperty( "C2M-Demo", null );

		// A missing or empty property means demo mode. Full mode needs the trimmed value's
		// hashCode to match the fixed constant.
		if ( coa_demo == null || coa_demo.length() == 0 )
			return true;
		else if ( ( coa_demo.trim().hashCode() != -1657742682 ) )
			return true;

		return false;
	}

	@Override
	protected void pauseApp() {
		if (sc == null)
			return;
		sc.midlet_pause = true;
		sc.pauseApp();
	}
	
	/**
	 * Opens mg_link only when it is set and exit or menu mode is on; failures are reported.
	 */
	void performMG() {
		if ( SimpleCanvas.mg_link != null  ) 
		{
			if ( SimpleCanvas.mg_exit || SimpleCanvas.mg_menu ) {
				try {
					platformRequest( SimpleCanvas.mg_link );
				}
				catch ( Exception e ) {
					ErrorReporter.report(e);
				}
			}
		}
	}

	@Override
	protected void startApp() throws MIDletStateChangeException {
		
		if (sc == null)
			return;
		sc.midlet_pause = false;
		sc.startApp();
	}
	
	void updateMGState() {
		// Runs only for a valid langpack index, which also indexes url_lanpacks; otherwise the mg
		// fields keep their values.
		if ( SimpleCanvas.currentLangpack > -1 && SimpleCanvas.currentLangpack < SimpleCanvas.lanpacks.length ) {
			SimpleCanvas.mg_link = null;
			if ( getAppProperty( SimpleCanvas.url_lanpacks[ SimpleCanvas.currentLangpack ] ) != null  ) 
			{
				if ( !getAppProperty( SimpleCanvas.url_lanpacks[ SimpleCanvas.currentLangpack ] ).equals( new String("") ) ) {
					SimpleCanvas.mg_link = getAppProperty( SimpleCanvas.url_lanpacks[ SimpleCanvas.currentLangpack ] );
				}
			}
			
			SimpleCanvas.mg_exit = false;
			SimpleCanvas.mg_menu = false;
			
			if ( getAppProperty( "C2M-BuySetup" ) != null  ) 
			{
				if ( !getAppProperty( "C2M-BuySetup" ).equals( new String("") ) )
				{
					// These are substring tests, so "menu,exit" turns on both; a link with neither
					// mode on is cleared below.
					SimpleCanvas.mg_exit = (getAppProperty( "C2M-BuySetup" ).indexOf( "exit" ) >= 0);
					SimpleCanvas.mg_menu = (getAppProperty( "C2M-BuySetup" ).indexOf( "menu" ) >= 0);
				}
			}
			if ( !SimpleCanvas.mg_exit && !SimpleCanvas.mg_menu ) {
				SimpleCanvas.mg_link = null;
			}
		}
	}
}
