/*
 * Checks the hvga Downloader against a local DataServer that serves a temporary folder on port
 * 18080. Robolectric only records the activities an activity starts, so each test builds the
 * installer and takes the intent it started for a result. It then builds the Downloader from that
 * intent, presses its dialog buttons and hands the Downloader's result back to the installer by
 * hand. Downloaded files are looked for in the zodiacquest folder of external storage.
 */
package c2ma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import dataserver.DataServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File root;
	private DataServer server;
	private Activity installer;
	private Activity downloader;
	private Intent request;

	@Before
	public void setUp() throws Exception
	{
		// External storage has to report itself mounted before any activity is built.
		ShadowEnvironment.setExternalStorageState( Environment.MEDIA_MOUNTED );
		root = folder.getRoot();
		// The index names the data files one per line; the server's hvga folder holds the
		// variant's files.
		write( new File( root, "hvga/index.dat" ), "fa.dat\nfb.dat\n" );
		write( new File( root, "hvga/fa.dat" ), "A" );
		write( new File( root, "hvga/fb.dat" ), "BB" );
		// Every test but the network ones needs the server running before the installer starts the
		// Downloader.
		server = DataServer.start( 18080, root );
	}

	@After
	public void tearDown()
	{
		// The failed-download test stops this server and starts a new one, so this field holds the
		// one running at the end.
		server.stop();
	}

	private static void write( File aFile, String aText ) throws Exception
	{
		aFile.getParentFile().mkdirs();
		Files.write( aFile.toPath(), aText.getBytes() );
	}

	private static String read( String aPath ) throws Exception
	{
		// Paths are relative to external storage, where the Downloader writes; bytes are decoded
		// with the platform charset.
		return new String( Files.readAllBytes( new File( 
				Environment.getExternalStorageDirectory(), aPath ).toPath() ) );
	}

	/** Presses a button of the dialog on top, then runs the main looper until no download runs. */
	private static void press( int aWhich ) throws Exception
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton( aWhich ).performClick();
		shadowOf( Looper.getMainLooper() ).idle();
		// A ProgressDialog showing on top means a download is still running; the loop polls at
		// most 200 times at 25 ms, about five seconds, then returns either way.
		for ( int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(); i++ )
		{
			Thread.sleep( 25 );
			// The download's completion is posted to the main looper, so it only takes effect when
			// the looper idles.
			shadowOf( Looper.getMainLooper() ).idle();
		}
	}

	/** hvga.AppInstaller starts the Downloader; the Downloader is built from that request. */
	private void startFromInstaller()
	{
		installer = Robolectric.buildActivity( 
				c2ma.android.zodiacquest.hvga.AppInstaller.class ).setup().get();
		// The Downloader must get the installer's own intent so that the extras it carries reach
		// it.
		request = shadowOf( installer ).getNextStartedActivityForResult().intent;
		downloader = Robolectric.buildActivity( 
				c2ma.android.zodiacquest.hvga.Downloader.class, request ).setup().get();
	}

	private void returnResult()
	{
		// Delivers what the Downloader set as its result to the installer, as a finishing activity
		// would.
		shadowOf( installer ).receiveResult( request, shadowOf( downloader ).getResultCode(), 
				shadowOf( downloader ).getResultIntent() );
	}

	@Test
	public void yesDownloadsIndexedFilesAndInstallerStartsTheGame() throws Exception
	{
		startFromInstaller();
		// The confirmation dialog's message states the download size.
		assertTrue( shadowOf( ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString()
				.contains( "2 MB" ) );
		press( DialogInterface.BUTTON_POSITIVE );

		assertEquals( "A", read( "zodiacquest/fa.dat" ) );
		assertEquals( "BB", read( "zodiacquest/fb.dat" ) );
		// The index itself is copied last; the failed-download test shows it is absent while the
		// data is incomplete.
		assertEquals( "fa.dat\nfb.dat\n", read( "zodiacquest/index.dat" ) );
		assertEquals( Activity.RESULT_OK, shadowOf( downloader ).getResultCode() );
		assertEquals( "Downloaded", shadowOf( downloader ).getResultIntent().getAction() );
		returnResult();
		// After a positive result the installer starts the game activity and finishes.
		assertEquals( c2ma.android.zodiacquest.hvga.J2MEProxy.class.getName(), 
				shadowOf( installer ).getNextStartedActivity().getComponent().getClassName() );
		assertTrue( installer.isFinishing() );
	}

	@Test
	public void completeDataFinishesWithoutAsking() throws Exception
	{
		// An index that is already present in storage, even an empty one, counts as complete data.
		write( new File( Environment.getExternalStorageDirectory(), "zodiacquest/index.dat" ), "" );
		startFromInstaller();

		assertNull( ShadowAlertDialog.getLatestAlertDialog() );
		assertTrue( downloader.isFinishing() );
		assertEquals( "Downloaded", shadowOf( downloader ).getResultIntent().getAction() );
	}

	@Test
	public void failedDownloadOffersRetryAndKeepsNoIndex() throws Exception
	{
		// With no server, the download fails after the user accepts.
		server.stop();
		startFromInstaller();
		press( DialogInterface.BUTTON_POSITIVE );

		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		// A failed download shows the same message as having no network.
		assertEquals( "No internet connection. Connect and retry.", 
				shadowOf( error ).getMessage().toString() );
		assertFalse( downloader.isFinishing() );
		assertFalse( new File( Environment.getExternalStorageDirectory(), 
				"zodiacquest/index.dat" ).exists() );

		// Restarted on the same port and folder, so pressing the error dialog's positive button
		// retries and succeeds.
		server = DataServer.start( 18080, root );
		press( DialogInterface.BUTTON_POSITIVE );
		assertEquals( "BB", read( "zodiacquest/fb.dat" ) );
		assertEquals( Activity.RESULT_OK, shadowOf( downloader ).getResultCode() );
	}

	@Test
	public void noNetworkThenExitCancelsAndInstallerFinishes() throws Exception
	{
		// No active network: the Downloader shows the error before asking anything.
		shadowOf( (ConnectivityManager)RuntimeEnvironment.getApplication().getSystemService( 
				Context.CONNECTIVITY_SERVICE ) ).setActiveNetworkInfo( null );
		startFromInstaller();
		assertEquals( "No internet connection. Connect and retry.", shadowOf( 
				ShadowAlertDialog.getLatestAlertDialog() ).getMessage().toString() );
		// The negative button gives up and cancels.
		press( DialogInterface.BUTTON_NEGATIVE );

		assertEquals( Activity.RESULT_CANCELED, shadowOf( downloader ).getResultCode() );
		returnResult();
		// The last activity the installer started is still the Downloader: no game.
		assertEquals( c2ma.android.zodiacquest.hvga.Downloader.class.getName(), 
				shadowOf( installer ).getNextStartedActivity().getComponent().getClassName() );
		assertTrue( installer.isFinishing() );
	}

	@Test
	public void apkDownloaderOpensDownloadedApkAndTellsListener() throws Exception
	{
		// An empty apk.dat serves as the config file; file.apk is what gets downloaded.
		write( new File( root, "apk/file.apk" ), "APK" );
		write( new File( root, "apk/apk.dat" ), "" );
		// One-element array, because the anonymous listener can only capture an effectively final
		// variable.
		final boolean[] success = new boolean[1];
		// ApkDownloader reads these statics; the URL points at the apk folder of the same server.
		AndroidTools.sStrServerUrl = "http://127.0.0.1:18080/apk/";
		AndroidTools.sStrDirectory = "zodiacquest";
		AndroidTools.sStrFile = "file.apk";
		AndroidTools.sStrConfigFile = "/apk.dat";
		AndroidTools.setApkDownloaderListener( new AndroidTools.ApkDownloaderListener()
		{
			public void onSuccess()
			{
				success[0] = true;
			}

			public void onFail()
			{
			}
		} );
		installer = Robolectric.buildActivity( 
				c2ma.android.zodiacquest.hvga.ApkDownloader.class ).setup().get();
		request = shadowOf( installer ).getNextStartedActivityForResult().intent;
		downloader = Robolectric.buildActivity( 
				c2ma.android.zodiacquest.hvga.Downloader.class, request ).setup().get();
		press( DialogInterface.BUTTON_POSITIVE );
		returnResult();

		File file = new File( Environment.getExternalStorageDirectory(), "zodiacquest/file.apk" );
		assertEquals( "APK", read( "zodiacquest/file.apk" ) );
		// Once it has the result, ApkDownloader opens the downloaded file by its file URI.
		assertEquals( Uri.fromFile( file ), shadowOf( installer ).getNextStartedActivity().getData() );
		assertTrue( success[0] );
	}
}
