/*
 * Gives game code static entry points into Android features. downloadApk stores the server URL,
 * directory, file and config names and the listener in static fields, then forwards the request to
 * J2MEProxy.instance. ApkDownloader reads those fields in onCreate, so they must be set before
 * that activity is created. Backlight and video calls also go to the proxy. Images are rotated
 * with an Android Matrix, integer indices are mapped to PorterDuff modes for a Graphics paint
 * filter, and Player creation is wrapped so it cannot throw.
 */
package c2ma.android;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import errorreport.ErrorReporter;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class AndroidTools {

	/**
	 * ApkDownloader copies this listener into its own static field in onCreate and then calls
	 * onSuccess or onFail on it.
	 */
	public static ApkDownloaderListener sApkDownloaderListener;
	public static String sStrDirectory;
    public static String sStrServerUrl;
    public static String sStrConfigFile;
    public static String sStrFile;

	public interface ApkDownloaderListener {
		public void onSuccess();
		public void onFail();
	}

	public interface VideoListener {
		public void onVideoStart();
		public void onVideoEnd();
	}

	public static void setApkDownloaderListener(ApkDownloaderListener listener) {
		sApkDownloaderListener = listener;
	}

    /**
     * All four values and the listener are stored before the proxy call, so anything that reads
     * the static fields after the call sees the new values.
     */
    public static void downloadApk(String strServerUrl, String strDirectory, String strFile, String strConfigFile, ApkDownloaderListener listener){
        sStrServerUrl = strServerUrl;
        sStrDirectory = strDirectory;
        sStrFile = strFile;
        sStrConfigFile = strConfigFile;

        setApkDownloaderListener(listener);
        J2MEProxy.instance.downloadApk();
    }

	public static void backLight(){
		J2MEProxy.instance.backLight();
	}

	public static void playVideo(final String path, final VideoListener listener, final int scale){
		J2MEProxy.instance.playVideo(path, listener, scale);
	}

	public static void stopVideo(){
		J2MEProxy.instance.stopVideo();
	}
	
	public static void setImageScale(Graphics g, float kw, float kh){
		Graphics.setImageScale(kw, kh);
	}
	
    /**
     * Rotates about the image centre, for example (50, 30) for a 101x61 image, with filtering off.
     * createBitmap sizes the result to the bounding box of the rotated image, so 90 degrees on a
     * 40x20 image gives 20x40.
     */
    public static Image rotateImage(Image image, int degree) {
    	Image rotatedImage;

    	try {
			Matrix matrix = new android.graphics.Matrix();
			int midx = image.getWidth() >> 1;
			int midy = image.getHeight() >> 1;
			matrix.postRotate(degree, midx, midy);
			Bitmap rBitmap = android.graphics.Bitmap.createBitmap(image._getBitmap(), 0, 0,
					image.getWidth(), image.getHeight(), matrix, false);
			rotatedImage = new Image(rBitmap);
		} catch (Exception e) {
			IllegalArgumentException iae = new IllegalArgumentException();
			ErrorReporter.report(iae);
			throw iae;
		}
		
	    return rotatedImage;
    }
    
	/**
	 * The order must match the PorterDuff_* indices below, for example PorterDuff_MULTIPLY = 8
	 * selects MULTIPLY at position 8. Reordering either list changes which mode an index selects.
	 */
	public static final PorterDuff.Mode[] porterDuffModes = new PorterDuff.Mode[] {
		PorterDuff.Mode.CLEAR,
		PorterDuff.Mode.DARKEN,
		PorterDuff.Mode.DST,
		PorterDuff.Mode.DST_ATOP,
		PorterDuff.Mode.DST_IN,
		PorterDuff.Mode.DST_OUT,
		PorterDuff.Mode.DST_OVER,
		PorterDuff.Mode.LIGHTEN,
		PorterDuff.Mode.MULTIPLY,
		PorterDuff.Mode.SCREEN,
		PorterDuff.Mode.SRC,
		PorterDuff.Mode.SRC_ATOP,
		PorterDuff.Mode.SRC_IN,
		PorterDuff.Mode.SRC_OUT,
		PorterDuff.Mode.SRC_OVER,
		PorterDuff.Mode.XOR
	};
	
	public static final int PorterDuff_CLEAR = 0;
	public static final int PorterDuff_DARKEN = 1;
	public static final int PorterDuff_DST = 2;
	public static final int PorterDuff_DST_ATOP = 3;
	public static final int PorterDuff_DST_IN = 4;
	public static final int PorterDuff_DST_OUT = 5; 
	public static final int PorterDuff_DST_OVER = 6; 
	public static final int PorterDuff_LIGHTEN = 7; 
	public static final int PorterDuff_MULTIPLY = 8; 
	public static final int PorterDuff_SCREEN = 9; 
	public static final int PorterDuff_SRC = 10; 
	public static final int PorterDuff_SRC_ATOP = 11;
	public static final int PorterDuff_SRC_IN = 12; 
	public static final int PorterDuff_SRC_OUT = 13; 
	public static final int PorterDuff_SRC_OVER = 14; 
	public static final int PorterDuff_XOR = 15;
	
	/**
	 * modeIndex must be 0 to 15, or the array lookup throws. The new filter replaces any filter
	 * already on the paint.
	 */
	public static void setPorterDuffColorFilter(Graphics g, int color, int modeIndex){
		g.getPaint().setColorFilter(new PorterDuffColorFilter(color, porterDuffModes[modeIndex]));
	}
	
	public static int getPorterDuffColorFilterMode(){
		return 0;
	}
	
	/**
	 * Setting a null filter makes later drawing use unfiltered colours again.
	 */
	public static void removeColorFilter(Graphics g){
		g.getPaint().setColorFilter(null);
	}
    
	public static Player createPlayer(String locator, String type){
		Player player = null;
		// Any exception is swallowed and null is returned, so callers must check for null.
		try { player = Manager.createPlayer(locator, type); } catch (Exception e) {}
		return player;
	}

}
