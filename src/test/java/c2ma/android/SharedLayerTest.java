/*
 * Exercises the shared Android layer through the hvga J2MEProxy: the UIManager overlay, video and
 * APK downloads through the variant's activities, J2ME players for sound and camera, datagrams,
 * and drawing tools. Each test creates a J2MEProxy without laying it out and makes a key-logging
 * Screen the current canvas. Activities the proxy starts are only recorded, so tests build them
 * from the captured intents and feed results back with receiveResult. tearDown clears the current
 * canvas and closes UIManager, because those statics outlive the activity.
 */
package c2ma.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.VideoView;

import c2ma.android.zodiacquest.installer.R;

import java.io.File;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.io.Datagram;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

/**
 * The shared Android layer's own jobs, each called the way its code is meant to be called, on a
 * running J2MEProxy of the hvga variant whose current canvas logs the keys it gets.
 */
@RunWith(HostRunner.class)
public class SharedLayerTest
{
	/**
	 * Created only, so no game runs; its canvasView still draws the overlay.
	 */
	private J2MEProxy proxy;
	/**
	 * Receives whatever key codes the overlay buttons send.
	 */
	private final Screen screen = new Screen();
	/**
	 * Listener events in the order they arrive.
	 */
	private final List<String> heard = new ArrayList<String>();

	/**
	 * A canvas that paints nothing and logs every key it is pressed with.
	 */
	static class Screen extends javax.microedition.lcdui.Canvas
	{
		final List<Integer> keys = new ArrayList<Integer>();

		protected void paint(Graphics g)
		{
		}

		protected void keyPressed(int keyCode)
		{
			keys.add(keyCode);
		}
	}

	@Before
	public void setUp()
	{
		proxy = Robolectric.buildActivity(c2ma.android.zodiacquest.hvga.J2MEProxy.class).create().get();
		// Makes the logging screen the canvas the overlay's keys go to.
		Display.getDisplay(null).setCurrent(screen);
	}

	@After
	public void tearDown()
	{
		Display.getDisplay(null).setCurrent(null);
		// Resets shared static state so the next test starts from scratch.
		UIManager.close();
	}

	private void idle(int ms)
	{
		// Advances the main looper's clock by ms and runs whatever tasks fall due, such as overlay
		// animations and media completions.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void touch(int x, int y)
	{
		// Only a press is sent: the overlay reacts on ACTION_DOWN.
		proxy.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
	}

	private Bitmap frame()
	{
		// 200x200 covers every pixel probed; a pixel left 0 means nothing was drawn there.
		Bitmap b = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
		J2MEProxy.canvasView.draw(new android.graphics.Canvas(b));
		return b;
	}

	/** The file that J2MEProxy.getStream and VideoViewer read for a path, in serverPath. */
	private static File serverFile(String path)
	{
		// The name is "f", the hex of calcCrc over the path's bytes, then ".dat", inside
		// zodiacquest.
		return new File(Environment.getExternalStorageDirectory(),
				"zodiacquest/f" + Integer.toHexString(J2MEProxy.calcCrc(path.getBytes())) + ".dat");
	}

	private Uri opened()
	{
		// Each call takes the next recorded start, so consecutive links are checked in order.
		Intent view = shadowOf(proxy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		return view.getData();
	}

	@Test
	public void overlayIsDrawnOverTheGameTickedOpenAndItsButtonsReachTheCanvasOrOpenLinks()
	{
		UIManager.useSocial();
		UIManager.useAdFree();
		UIManager.start(new UIManager.CallBacks()
		{
			public boolean isSoundOn() { return true; }
			public boolean isMusicOn() { return false; }
			public boolean isVibrateOn() { return false; }
			public boolean isHintsOn() { return false; }
		});
		// 480x800 gives a scale of 60: 28-pixel buttons, settings at (27,27), social and ad
		// free below it, the children rolling out to the right
		UIManager.load(480, 800);
		// Nothing is drawn before show().
		assertEquals(0, frame().getPixel(41, 41));
		UIManager.get().show();
		Bitmap shown = frame();
		assertNotEquals(0, shown.getPixel(41, 41));
		assertNotEquals(0, shown.getPixel(41, 69));
		// ad free is hidden until it has a URL
		assertEquals(0, shown.getPixel(41, 97));

		touch(41, 41);
		assertEquals(Arrays.asList(UIManager.KEY_SETTINGS), screen.keys);
		// The settings tap rolls its children out; a second of looper time lets that finish before
		// its first child at (69,41) is tapped.
		idle(1000);
		touch(69, 41);
		assertEquals(UIManager.KEY_HELP, (int) screen.keys.get(1));

		UIManager.get().setTwitterURL("https://twitter.com/zodiacquest");
		UIManager.get().setFaceBookURL("https://www.facebook.com/zodiacquest");
		UIManager.get().setAdFreeURL("market://details?id=c2ma.android.zodiacquest.installer");
		// Social sends KEY_SOCIAL and rolls out Twitter at (69,69) and Facebook at (97,69), each
		// opening its URL.
		touch(41, 69);
		assertEquals(UIManager.KEY_SOCIAL, (int) screen.keys.get(2));
		idle(1000);
		touch(69, 69);
		assertEquals(Uri.parse("https://twitter.com/zodiacquest"), opened());
		touch(97, 69);
		assertEquals(Uri.parse("https://www.facebook.com/zodiacquest"), opened());
		// With a URL set, ad free is drawn and opens the market link.
		assertNotEquals(0, frame().getPixel(41, 97));
		touch(41, 97);
		assertEquals(Uri.parse("market://details?id=c2ma.android.zodiacquest.installer"), opened());
	}

	@Test
	public void videoPlaysTheServerFileInTheVariantsViewerAndTheListenerHearsStartAndEnd()
	{
		AndroidTools.playVideo("/video/intro.3gp", new AndroidTools.VideoListener()
		{
			public void onVideoStart() { heard.add("start"); }
			public void onVideoEnd() { heard.add("end"); }
		}, 1);
		// The listener hears start as soon as the video is requested.
		assertEquals(Arrays.asList("start"), heard);
		Intent request = shadowOf(proxy).getNextStartedActivityForResult().intent;
		assertEquals(c2ma.android.zodiacquest.hvga.VideoViewer.class.getName(), request.getComponent().getClassName());

		// The viewer is built from the proxy's request, as the system would do.
		Activity viewer = Robolectric.buildActivity(c2ma.android.zodiacquest.hvga.VideoViewer.class, request).create().get();
		ShadowVideoView video = shadowOf((VideoView) viewer.findViewById(R.id.surface_view));
		// The viewer plays the downloaded server file for the path, not the path itself.
		assertEquals(serverFile("/video/intro.3gp").getAbsolutePath(), video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
		// Completion finishes the viewer, but the listener hears end only once the proxy gets the
		// result.
		video.getOnCompletionListener().onCompletion(null);
		assertTrue(viewer.isFinishing());
		shadowOf(proxy).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("start", "end"), heard);

		// A null listener is accepted; stopVideo finishes the viewer that is running.
		AndroidTools.playVideo("/video/intro.3gp", null, 1);
		viewer = Robolectric.buildActivity(c2ma.android.zodiacquest.hvga.VideoViewer.class, request).create().get();
		AndroidTools.stopVideo();
		assertTrue(viewer.isFinishing());
	}

	@Test
	public void apkDownloadRunsTheVariantsDownloaderAndACancelTellsTheListener()
	{
		AndroidTools.downloadApk("http://localhost:18080/apk/", "zodiacquest", "file.apk", "/apk.dat",
				new AndroidTools.ApkDownloaderListener()
				{
					public void onSuccess() { heard.add("success"); }
					public void onFail() { heard.add("fail"); }
				});
		// ApkDownloader is started plainly, not for a result.
		Intent started = shadowOf(proxy).getNextStartedActivity();
		assertEquals(c2ma.android.zodiacquest.hvga.ApkDownloader.class.getName(), started.getComponent().getClassName());
		Activity apk = Robolectric.buildActivity(c2ma.android.zodiacquest.hvga.ApkDownloader.class, started).create().get();
		// It passes the call's URL, file name and index file on to the Downloader as extras.
		Intent request = shadowOf(apk).getNextStartedActivityForResult().intent;
		assertEquals(c2ma.android.zodiacquest.hvga.Downloader.class.getName(), request.getComponent().getClassName());
		assertEquals("http://localhost:18080/apk/", request.getStringExtra("serverUrl"));
		assertEquals("file.apk", request.getStringExtra("files"));
		assertEquals("/apk.dat", request.getStringExtra("indexFile"));

		// A cancelled download tells the listener fail and finishes ApkDownloader.
		shadowOf(apk).receiveResult(request, Activity.RESULT_CANCELED, null);
		assertEquals(Arrays.asList("fail"), heard);
		assertTrue(apk.isFinishing());
	}

	@Test
	public void soundFromALocatorPlaysAgainAfterItsEndLoopsTakesItsVolumeAndRestartsAfterDeallocate() throws Exception
	{
		File data = serverFile("/sound/fx.mp3");
		data.getParentFile().mkdirs();
		Files.write(data.toPath(), new byte[] { 'I', 'D', '3', 4 });
		// The media info gives the player's path a 100 ms length; the timings below rely on it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(proxy.getFilesDir(), "sound/fx.mp3").getAbsolutePath()),
				new ShadowMediaPlayer.MediaInfo(100, 0));
		final android.media.MediaPlayer[] created = new android.media.MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener()
		{
			public void onCreate(android.media.MediaPlayer player, ShadowMediaPlayer shadow)
			{
				created[0] = player;
				// ASSERT makes any MediaPlayer call made in a wrong state fail the test.
				shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			}
		});

		Player sound = AndroidTools.createPlayer("/sound/fx.mp3", "audio/mpeg");
		sound.start();
		idle(150);
		// 150 ms is past the 100 ms end, so the player is back to PREFETCHED.
		assertEquals(Player.PREFETCHED, sound.getState());
		// Starting after the end plays again on the same MediaPlayer.
		sound.start();
		assertEquals(Player.STARTED, sound.getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(created[0]).getState());
		idle(150);

		sound.setLoopCount(2);
		// Loop count 2 plays twice, 200 ms: still STARTED at 150 ms, PREFETCHED at 250 ms.
		sound.start();
		idle(150);
		assertEquals(Player.STARTED, sound.getState());
		idle(100);
		assertEquals(Player.PREFETCHED, sound.getState());

		VolumeControl volume = (VolumeControl) sound.getControl("VolumeControl");
		// Level 40 of 100 becomes a volume of 0.4; mute sets 0 and unmuting restores 0.4.
		volume.setLevel(40);
		assertEquals(0.4f, shadowOf(created[0]).getLeftVolume(), 0.001f);
		volume.setMute(true);
		assertEquals(0f, shadowOf(created[0]).getLeftVolume(), 0.001f);
		volume.setMute(false);
		assertEquals(0.4f, shadowOf(created[0]).getRightVolume(), 0.001f);

		sound.deallocate();
		// After deallocate, start plays again on the same MediaPlayer; close ends it.
		sound.start();
		assertEquals(Player.STARTED, sound.getState());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(created[0]).getState());
		sound.close();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(created[0]).getState());
	}

	@Test
	public void cameraPlayerOpensOnRealizePreviewsOnTheCanvasHolderAndTakesASnapshot() throws Exception
	{
		Player player = Manager.createPlayer("capture://video", null);
		player.realize();
		// The camera is read from the player's cam field to check its shadow.
		Field field = player.getClass().getDeclaredField("cam");
		field.setAccessible(true);
		Camera camera = (Camera) field.get(player);
		VideoControl video = (VideoControl) player.getControl("VideoControl");
		video.initDisplayMode(1, screen);
		// The preview goes to the game canvas's surface holder.
		assertSame(J2MEProxy.canvasView.holder, shadowOf(camera).getPreviewDisplay());
		player.start();
		assertTrue(shadowOf(camera).isPreviewing());
		// Under Robolectric the snapshot comes back as an empty array.
		assertArrayEquals(new byte[0], video.getSnapshot(null));
		assertEquals(camera.getParameters().getPreviewSize().width, video.getDisplayWidth());
		player.stop();
		assertTrue(!shadowOf(camera).isPreviewing());
		// Deallocate releases the camera.
		player.deallocate();
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void datagramIsSentAndItsReplyReceivedOnLoopback() throws Exception
	{
		// Bound to a free loopback port; the thread answers one packet with "re:" before its text.
		final DatagramSocket peer = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		Thread echo = new Thread()
		{
			public void run()
			{
				try
				{
					DatagramPacket in = new DatagramPacket(new byte[64], 64);
					peer.receive(in);
					byte[] reply = ("re:" + new String(in.getData(), 0, in.getLength())).getBytes();
					peer.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
				}
				catch (Exception e)
				{
				}
			}
		};
		echo.start();
		DatagramConnect connection = new DatagramConnect("datagram://127.0.0.1:" + peer.getLocalPort(), 3, false);
		Datagram datagram = connection.newDatagram(64);
		// Offset 1 and length 4 send "ping" out of "<ping>".
		datagram.setData("<ping>".getBytes(), 1, 4);
		connection.send(datagram);
		// The reply goes into the same datagram, whose length becomes the reply's.
		connection.receive(datagram);
		assertEquals("re:ping", new String(datagram.getData(), 0, datagram.getLength()));
		// Waits at most a second so a lost reply cannot hang the test.
		echo.join(1000);
		peer.close();
	}

	@Test
	public void toolsKeepTheScreenOnRotateAndScaleImages()
	{
		AndroidTools.backLight();
		assertTrue((proxy.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);

		Bitmap strip = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
		strip.setPixel(0, 0, Color.RED);
		strip.setPixel(1, 0, Color.BLUE);
		// Rotating the 2x1 strip by 90 gives 1x2, red at the top and blue below.
		Image turned = AndroidTools.rotateImage(new Image(strip), 90);
		assertEquals(1, turned.getWidth());
		assertEquals(2, turned.getHeight());
		assertEquals(Color.RED, turned._getBitmap().getPixel(0, 0));
		assertEquals(Color.BLUE, turned._getBitmap().getPixel(0, 1));

		Bitmap target = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		Graphics g = new Graphics(target);
		Bitmap square = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		square.eraseColor(Color.RED);
		// At scale 2 the 2x2 square covers 0..3 in both axes: (3,3) is red, (4,1) and (1,4) stay
		// clear; the scale is then reset to 1.
		AndroidTools.setImageScale(g, 2, 2);
		g.drawImage(new Image(square), 0, 0, 0);
		AndroidTools.setImageScale(g, 1, 1);
		assertEquals(Color.RED, target.getPixel(3, 3));
		assertEquals(0, target.getPixel(4, 1));
		assertEquals(0, target.getPixel(1, 4));
	}

	@Test
	public void debugInfoIsDrawnInEachFrameOfADebuggableBuildOnly()
	{
		assertEquals(0, textPixels());
		// The flag is set on the live application info that each frame reads.
		proxy.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		int drawn = textPixels();
		// Cleared before asserting, so a failure does not leave the flag set.
		proxy.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		// More than 20 drawn pixels counts as text.
		assertTrue("debug text pixels: " + drawn, drawn > 20);
	}

	/**
	 * Counts non-transparent pixels in the top-left 100x16 strip of a fresh frame.
	 */
	private int textPixels()
	{
		Bitmap frame = frame();
		int drawn = 0;
		for (int x = 0; x < 100; x++)
			for (int y = 0; y < 16; y++)
				drawn += frame.getPixel(x, y) != 0 ? 1 : 0;
		return drawn;
	}
}
