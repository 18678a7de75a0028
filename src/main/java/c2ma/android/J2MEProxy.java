package c2ma.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import errorreport.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Locale;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Activity that hosts the variant's MIDlet: it owns the CanvasView the game draws on, turns
 * touches and keys into canvas events, passes the life cycle on to the MIDlet and the canvas and
 * serves the game's resources. Each variant starts its own empty subclass, and the MIDlet is the
 * SimpleMidlet of that subclass's package.
 */
public class J2MEProxy extends Activity
{
	public static J2MEProxy instance;
	public static CanvasView canvasView;
	public boolean bOnLayoutDone;

	// "<variant package>." of the running subclass, the prefix of its app.* settings
	private static String prefix;
	private MIDlet midlet;
	private int appWidth, appHeight;
	private Handler handler;
	private AndroidTools.VideoListener videoListener;
	private boolean uiTouch;
	private static final int VIDEO_REQUEST = 2;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		prefix = getClass().getPackage().getName() + ".";
		appWidth = Integer.parseInt(getProperty(prefix + "app.width"));
		appHeight = Integer.parseInt(getProperty(prefix + "app.height"));
		handler = new Handler();
		canvasView = new CanvasView(this, true, true);
		setContentView(canvasView);
	}

	public int appWidth()
	{
		return appWidth;
	}

	public int appHeight()
	{
		return appHeight;
	}

	/**
	 * Creates the SimpleMidlet of this activity's package and starts it. The MIDlet's constructor
	 * makes the canvas and sets it current.
	 */
	public void createMidlet()
	{
		try
		{
			midlet = (MIDlet) Class.forName(getClass().getPackage().getName() + ".SimpleMidlet").newInstance();
			midlet._startApp();
		}
		catch (Exception e)
		{
			ErrorReporter.report(e);
		}
	}

	/**
	 * The app keeps its logical size; the back buffer is rebuilt and stretched to the new view.
	 */
	public void updateScreenSize()
	{
		canvasView.resize(canvasView.getWidth(), canvasView.getHeight());
	}

	public javax.microedition.lcdui.Canvas getDisplayCanvas()
	{
		return Display.getDisplay(midlet).getCurrent();
	}

	/**
	 * In a debuggable build, the app size and the free memory are written in the top left corner
	 * of the view.
	 */
	public void drawDebugInfo(Canvas canvas)
	{
		if ((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0)
			return;
		Paint paint = new Paint();
		paint.setColor(Color.YELLOW);
		Runtime rt = Runtime.getRuntime();
		canvas.drawText(appWidth + "x" + appHeight + " free " + (rt.freeMemory() >> 10) + "K", 2, 12, paint);
	}

	/**
	 * Ads are drawn only while an ad service is active (AdManager.get() != null); the stand-in
	 * in stubs/ has none, so nothing is drawn.
	 */
	public void drawAds(Canvas canvas)
	{
	}

	public void drawUI(Canvas canvas)
	{
		if (UIManager.get() != null)
			UIManager.get().draw(canvas);
	}

	/**
	 * A key code, e.g. a UIManager button's, reaches the canvas as a key press.
	 */
	public void forwardKey(int keyCode)
	{
		javax.microedition.lcdui.Canvas c = getDisplayCanvas();
		if (c != null)
			c._keyPressed(keyCode);
	}

	public void postDelay(Runnable r, int ms)
	{
		handler.postDelayed(r, ms);
	}

	/**
	 * Like getFileStreamPath, but the name may hold folders: they are made under the files dir.
	 */
	public File getFileStreamPathWrap(String name)
	{
		File f = new File(getFilesDir(), name);
		f.getParentFile().mkdirs();
		return f;
	}

	public void downloadApk()
	{
		startActivity(makeIntent("ApkDownloader"));
	}

	public void backLight()
	{
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		});
	}

	/**
	 * Plays the file through the variant's VideoViewer. The listener hears the start now and the
	 * end when the viewer returns.
	 */
	public void playVideo(String path, AndroidTools.VideoListener listener, int scale)
	{
		videoListener = listener;
		Intent intent = makeIntent("VideoViewer");
		intent.putExtra("filename", path);
		startActivityForResult(intent, VIDEO_REQUEST);
		if (listener != null)
			listener.onVideoStart();
	}

	/**
	 * Finishes the running VideoViewer, which then returns to this activity as at its end.
	 */
	public void stopVideo()
	{
		if (VideoViewer.instance != null)
			VideoViewer.instance.finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == VIDEO_REQUEST && videoListener != null)
		{
			AndroidTools.VideoListener l = videoListener;
			videoListener = null;
			l.onVideoEnd();
		}
	}

	private Intent makeIntent(String name)
	{
		Intent intent = new Intent();
		intent.setClassName(this, getClass().getPackage().getName() + "." + name);
		return intent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		int vx = (int) event.getX(), vy = (int) event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			uiTouch = UIManager.get() != null && UIManager.get().isVisible() && UIManager.get().touch(vx, vy);
		// a touch that the overlay took, down to its release, is not the canvas's
		if (uiTouch)
			return true;
		javax.microedition.lcdui.Canvas c = getDisplayCanvas();
		if (c == null || canvasView.getWidth() == 0 || canvasView.getHeight() == 0)
			return true;
		// view pixels back to app pixels
		int x = vx * appWidth / canvasView.getWidth();
		int y = vy * appHeight / canvasView.getHeight();
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
			c.pointerPressed(x, y);
			break;
		case MotionEvent.ACTION_MOVE:
			c.pointerDragged(x, y);
			break;
		case MotionEvent.ACTION_UP:
			c.pointerReleased(x, y);
			break;
		}
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// BACK is the game's -11 key, MENU its left soft key (-6)
		int code = keyCode == KeyEvent.KEYCODE_BACK ? -11 : keyCode == KeyEvent.KEYCODE_MENU ? -6 : 0;
		if (code == 0)
			return super.onKeyDown(keyCode, event);
		forwardKey(code);
		return true;
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		javax.microedition.lcdui.Canvas c = getDisplayCanvas();
		if (c != null)
			c.hideNotify();
		if (midlet != null)
			midlet._pauseApp();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		javax.microedition.lcdui.Canvas c = getDisplayCanvas();
		if (c != null)
			c.showNotify();
		if (midlet != null)
			midlet._startApp();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (midlet != null)
			midlet._destroyApp(true);
		canvasView.stop();
	}

	public static void gc()
	{
		System.gc();
	}

	/**
	 * A string resource of the app under the key, '-' read as '_'. "microedition.locale" is the
	 * device locale, e.g. "en-GB". Null for a missing key.
	 */
	public static String getProperty(String key)
	{
		if ("microedition.locale".equals(key))
		{
			Locale l = Locale.getDefault();
			return l.getCountry().length() == 0 ? l.getLanguage() : l.getLanguage() + "-" + l.getCountry();
		}
		Resources r = instance.getResources();
		int id = r.getIdentifier(key.replace('-', '_'), "string", instance.getPackageName());
		return id == 0 ? null : r.getString(id);
	}

	/**
	 * Opens the raw resource named "f" + hex CRC of the path, else that name + ".dat" in
	 * serverPath on external storage. Null, never a throw, when neither exists.
	 */
	public static InputStream getStream(String resource)
	{
		if (resource == null)
			return null;
		if (!resource.startsWith("/"))
			resource = "/" + resource;
		String nm = "f" + Integer.toHexString(calcCrc(resource.getBytes()));
		try
		{
			Resources r = instance.getResources();
			int id = r.getIdentifier(nm, "raw", instance.getPackageName());
			if (id != 0)
				return r.openRawResource(id);
			File f = new File(Environment.getExternalStorageDirectory(), getProperty(prefix + "app.serverPath") + "/" + nm + ".dat");
			if (f.exists())
				return new FileInputStream(f);
		}
		catch (Exception e)
		{
			ErrorReporter.report(e);
		}
		Log.w("J2MEProxy.getStream", "[" + resource + "] does not exist!");
		return null;
	}

	public static int calcCrc(byte[] buf)
	{
		return VideoViewer.calcCrc(buf);
	}

	public static byte[] toByteArray(InputStream stream, int bufferSize)
	{
		return VideoViewer.toByteArray(stream, bufferSize);
	}

	public static byte[] toByteArray(String resource)
	{
		InputStream is = getStream(resource);
		return is == null ? null : toByteArray(is, 0);
	}
}
