/*
 * Starts the application. The constructor reads the demo flag and settings, sizes the buttons,
 * creates the canvas, shows it, starts its thread and stores the screen size in SimpleCanvas
 * statics. Pause, start and destroy callbacks are passed on to the canvas. updateMGState chooses a
 * per-language link from application properties and keeps it only if C2M-BuySetup contains "exit"
 * or "menu". performMG opens that link, which destroyApp does on exit.
 */
package c2ma.android.zodiacquest.wxga.landscape;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class SimpleMidlet extends MIDlet {
	static final int[] MEDIA_FILES = new int[] { 0, 1, 2, 3, 4, 5, 7, 6, 8,
			9, 65536, 131072, 196608, 196609, 196610, 262144, 327680, 393216,
			458752, 458753, 458754, 458755, 458756, 524288, 524289, 524290,
			524291, 524292, 524293, 524294 };
	/**
	 * Equals the number of entries, 30.
	 */
	static final byte MEDIA_CACHE_SIZE = (byte) (MEDIA_FILES.length);

	static boolean loadmedia = false;
	static boolean loadmp3 = false;

	static final byte MEDIA_CHANNELS = 1;
	static SimpleCanvas sc = null;
	static boolean gDemoVersion = true;

	public SimpleMidlet() {
		gDemoVersion = isDemoVersion();

		Boxal.readBoxalInf();
		try {
			Image img = Image.createImage("/button.png");
			int ht = img.getHeight();
			// Button height is half the image height, e.g. 120 gives 60; if loading fails it stays
			// 1.
			ht >>= 1;
			BUTTON_HEIGHT = (byte) ht;
		} catch (Exception ex) {

		}

		sc = new SimpleCanvas(this);
		Display.getDisplay(this).setCurrent(sc);
		new Thread(sc).start();
		SimpleCanvas.AppHeight = (short) sc.getHeight();
		SimpleCanvas.AppWidth = (short) sc.getWidth();
		System.out.println(" ----------- Correct App height! - "
				+ SimpleCanvas.AppHeight);

		// Any non-empty value for this property turns god mode on.
		if (getAppProperty("CoA_god") != null
				&& !getAppProperty("CoA_god").equals(new String("")))
			SimpleCanvas.godMode = true;
	}

	@Override
	protected void destroyApp(boolean arg0) throws MIDletStateChangeException {
		if (sc != null) {
			// With exit buying enabled, the link is opened and the code waits one second before
			// the canvas shuts down.
			if (SimpleCanvas.mg_exit) {
				performMG();
				try {
					Thread.sleep(1000);
				} catch (Exception ex) {
				}
			}
			sc.destroyApp(arg0);
		}

	}

	/**
	 * s2 is returned only when getAppProperty throws; a missing property still yields null.
	 */
	String getProperty(String s1, String s2) {
		String s;
		try {
			s = getAppProperty(s1);
		} catch (Exception exception) {
			s = s2;
		}
		return s;
	}

	/**
	 * Demo unless the property is present, non-empty and its trimmed hashCode matches the fixed
	 * constant.
	 */
	public boolean isDemoVersion() {
		String s = getProperty("C2M-Demo", null);
		return (s == null || s.length() == 0)
				|| s.trim().hashCode() != -1657742682;
	}

	@Override
	protected void pauseApp() {
		if (sc != null) {
			sc.midlet_pause = true;
			sc.pauseApp();
		}

	}

	void performMG() {
		if (SimpleCanvas.mg_link != null
				&& (SimpleCanvas.mg_exit || SimpleCanvas.mg_menu))
			try {
				platformRequest(SimpleCanvas.mg_link);
			} catch (Exception ex) {
				ErrorReporter.report(ex);
			}
	}

	@Override
	protected void startApp() throws MIDletStateChangeException {
		if (sc != null) {
			sc.midlet_pause = false;
			sc.startApp();
		}

	}

	public static byte BUTTON_HEIGHT = 1;

	void updateMGState() {
		// An out-of-range language index leaves the link and both flags unchanged.
		if (SimpleCanvas.currentLangpack < 0
				|| SimpleCanvas.currentLangpack >= SimpleCanvas.lanpacks.length)
			return;
		SimpleCanvas.mg_link = null;
		if (getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]) != null
				&& !getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack])
						.equals(new String("")))
			SimpleCanvas.mg_link = getAppProperty(SimpleCanvas.url_lanpacks[SimpleCanvas.currentLangpack]);
		SimpleCanvas.mg_exit = false;
		SimpleCanvas.mg_menu = false;
		if (getAppProperty("C2M-BuySetup") != null
				&& !getAppProperty("C2M-BuySetup").equals(new String(""))) {
			SimpleCanvas.mg_exit = getAppProperty("C2M-BuySetup").indexOf(
					"exit") >= 0;
			SimpleCanvas.mg_menu = getAppProperty("C2M-BuySetup").indexOf(
					"menu") >= 0;
		}
		// The link is dropped when neither exit nor menu mode is set, so performMG then does
		// nothing.
		if (!SimpleCanvas.mg_exit && !SimpleCanvas.mg_menu)
			SimpleCanvas.mg_link = null;
	}

}
