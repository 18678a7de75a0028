package c2ma.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import dataserver.DataServer;

/**
 * The host's part of a device, run in Robolectric: a screen of a given size and locale, the
 * launcher, every activity the app starts (results handed back), the main looper, and a screen
 * that is drawn each frame, since Robolectric's SurfaceHolder hands out no canvas.
 *
 * Start program: mvn -q test-compile exec:exec -Dexec.args="320x480 en-GB [--activity CLASS] [--no-server]"
 * reads commands from standard input: tap X Y, drag X1 Y1 X2 Y2, key back|menu, wait MS,
 * shot FILE.png, quit. Tests drive the same methods.
 */
public class Device
{
	public static final int PORT = 18080;
	static final int FRAME_MS = 33;

	private final int width, height;
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	private final List<ShadowActivity.IntentForResult> startedBy = new ArrayList<>();
	private final java.util.Set<ActivityController<? extends Activity>> paused = new java.util.HashSet<>();
	private Bitmap screen;
	public final StringBuilder log = new StringBuilder();

	/** Sets up the screen and the locale; storage is the external storage folder. */
	public Device(int width, int height, String locale, File storage)
	{
		this.width = width;
		this.height = height;
		String[] l = locale.split("[-_]");
		Locale.setDefault(l.length > 1 ? new Locale(l[0], l[1]) : new Locale(l[0]));
		RuntimeEnvironment.setQualifiers(l[0] + (l.length > 1 ? "-r" + l[1] : "") + "-w" + width + "dp-h" + height
				+ "dp-" + (width > height ? "land" : "port") + "-mdpi");
		storage.mkdirs();
		ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		ShadowLog.stream = System.out;
		// the device's media player plays every sound file, for half a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
	}

	/** Starts the launcher, or the named activity. */
	public void launch(String className) throws Exception
	{
		start(new Intent().setClassName(RuntimeEnvironment.getApplication(), className), null);
		settle();
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent, ShadowActivity.IntentForResult from) throws Exception
	{
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		print("start " + cls.getName());
		stack.add(Robolectric.buildActivity(cls, intent));
		startedBy.add(from);
		stack.get(stack.size() - 1).setup();
	}

	public Activity top()
	{
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	private void print(String s)
	{
		System.out.println("device: " + s);
		log.append(s).append('\n');
	}

	/** Starts what the activities started and hands results back from those that finished. */
	private void settle() throws Exception
	{
		for (boolean changed = true; changed;)
		{
			changed = false;
			shadowOf(Looper.getMainLooper()).idle();
			// starts first: a finishing activity may have started the next one
			ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
			if (next != null)
			{
				if (next.intent.getComponent() == null)
					print("view " + next.intent.getAction() + " " + next.intent.getData());
				else
				{
					pause(stack.get(stack.size() - 1));
					start(next.intent, next);
				}
				changed = true;
				continue;
			}
			for (int i = stack.size() - 1; i >= 0; i--)
			{
				Activity a = stack.get(i).get();
				if (!a.isFinishing())
					continue;
				print("finish " + a.getClass().getName());
				ShadowActivity.IntentForResult from = startedBy.remove(i);
				ActivityController<? extends Activity> c = stack.remove(i);
				pause(c);
				paused.remove(c);
				c.stop().destroy();
				if (from != null && from.requestCode >= 0 && i > 0)
					shadowOf(stack.get(i - 1).get()).receiveResult(from.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
				changed = true;
				// what the result made the activity below start is taken up first
				break;
			}
			if (!stack.isEmpty() && !top().isFinishing() && paused.remove(stack.get(stack.size() - 1)))
				stack.get(stack.size() - 1).resume();
		}
	}

	private void pause(ActivityController<? extends Activity> c)
	{
		if (paused.add(c))
			c.pause();
	}

	/** Runs the app for ms: the looper, the activities and a frame every FRAME_MS. */
	public void waitMs(int ms) throws Exception
	{
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;)
		{
			Thread.sleep(FRAME_MS);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
			settle();
			frame();
		}
	}

	/** Draws what the screen shows: the game's CanvasView, else the top window and its dialog. */
	public Bitmap frame()
	{
		Canvas c = new Canvas(screen);
		c.drawColor(Color.BLACK);
		Activity a = top();
		if (a instanceof J2MEProxy && J2MEProxy.canvasView != null)
			J2MEProxy.canvasView.draw(c);
		else if (a != null)
			a.getWindow().getDecorView().draw(c);
		Dialog d = dialog();
		if (d != null)
		{
			View v = d.getWindow().getDecorView();
			c.translate((width - v.getWidth()) / 2, (height - v.getHeight()) / 2);
			v.draw(c);
		}
		return screen;
	}

	public Dialog dialog()
	{
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	public void tap(int x, int y) throws Exception
	{
		Dialog d = dialog();
		if (d != null)
		{
			View v = d.getWindow().getDecorView();
			View hit = hit(v, x - (width - v.getWidth()) / 2, y - (height - v.getHeight()) / 2);
			if (hit != null)
				hit.performClick();
			waitMs(FRAME_MS * 3);
			return;
		}
		touch(MotionEvent.ACTION_DOWN, x, y);
		waitMs(FRAME_MS * 3);
		touch(MotionEvent.ACTION_UP, x, y);
		waitMs(FRAME_MS * 3);
	}

	public void drag(int x1, int y1, int x2, int y2) throws Exception
	{
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		for (int s = 1; s <= 4; s++)
		{
			waitMs(FRAME_MS);
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * s / 4, y1 + (y2 - y1) * s / 4);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		waitMs(FRAME_MS * 3);
	}

	private void touch(int action, int x, int y)
	{
		long t = SystemClock.uptimeMillis();
		Activity a = top();
		if (a != null)
			a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	/** The deepest clickable view under (x, y) in v's coordinates. */
	private static View hit(View v, int x, int y)
	{
		if (x < v.getLeft() || y < v.getTop() || x >= v.getRight() || y >= v.getBottom() || v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof ViewGroup)
		{
			ViewGroup g = (ViewGroup) v;
			for (int i = g.getChildCount() - 1; i >= 0; i--)
			{
				View h = hit(g.getChildAt(i), x - v.getLeft() + v.getScrollX(), y - v.getTop() + v.getScrollY());
				if (h != null)
					return h;
			}
		}
		return v.isClickable() ? v : null;
	}

	public void key(String name) throws Exception
	{
		int code = "menu".equals(name) ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK;
		Activity a = top();
		if (a != null)
		{
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		waitMs(FRAME_MS * 3);
	}

	public void shot(String file) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
			frame().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Finishes every activity, top first. */
	public void quit() throws Exception
	{
		while (!stack.isEmpty())
		{
			stack.get(stack.size() - 1).get().finish();
			settle();
		}
	}

	/** The app leaves the screen and comes back, as after HOME: the top activity pauses, stops, restarts and resumes. */
	public void pauseAndResume() throws Exception
	{
		ActivityController<? extends Activity> c = stack.get(stack.size() - 1);
		c.pause().stop();
		settle();
		c.restart().resume();
		settle();
	}

	/** Runs one command line; false for quit. */
	public boolean command(String line) throws Exception
	{
		String[] a = line.trim().split("\\s+");
		switch (a[0])
		{
		case "tap": tap(Integer.parseInt(a[1]), Integer.parseInt(a[2])); break;
		case "drag": drag(Integer.parseInt(a[1]), Integer.parseInt(a[2]), Integer.parseInt(a[3]), Integer.parseInt(a[4])); break;
		case "key": key(a[1]); break;
		case "pause": pauseAndResume(); break;
		case "wait": waitMs(Integer.parseInt(a[1])); break;
		case "shot": shot(a[1]); break;
		case "quit": quit(); return false;
		case "": break;
		default: print("unknown command " + line);
		}
		return true;
	}

	/** The start program: Device WxH LOCALE [--activity CLASS] [--no-server]. */
	public static void main(String[] args) throws Exception
	{
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		System.setProperty("device.args", String.join(" ", args));
		org.junit.runner.Result r = new JUnitCore().run(Request.method(Session.class, "run"));
		for (org.junit.runner.notification.Failure f : r.getFailures())
			System.out.println(f.getTrace());
		System.exit(r.wasSuccessful() ? 0 : 1);
	}

	/** The device session as the program runs it, reading commands from standard input. */
	@RunWith(HostRunner.class)
	public static class Session
	{
		@Test
		public void run() throws Exception
		{
			String[] args = System.getProperty("device.args").split(" ");
			String[] size = args[0].split("x");
			String activity = "c2ma.android.zodiacquest.installer.ApkInstaller";
			boolean server = true;
			for (int i = 2; i < args.length; i++)
			{
				if (args[i].equals("--activity"))
					activity = args[++i];
				if (args[i].equals("--no-server"))
					server = false;
			}
			DataServer data = server ? DataServer.start(PORT, new File("data")) : null;
			Device device = new Device(Integer.parseInt(size[0]), Integer.parseInt(size[1]), args.length > 1 ? args[1] : "en-GB",
					new File("target/device/" + args[0] + "/sdcard"));
			device.launch(activity);
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null && device.command(line);)
				;
			if (data != null)
				data.stop();
		}
	}
}
