/*
 * Runs a one-time data download before the game starts. onCreate reads the index name and calls
 * check, which finishes at once when the data is already complete, shows an Exit/Retry error, or
 * asks the user to confirm the download. On Yes, download runs fetchAll on its own thread and
 * returns to the UI thread to finish with RESULT_OK or to offer a retry. Every setting and every
 * text comes from the starting Intent's string extras, read each time through text.
 */
package c2ma.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;

import errorreport.ErrorReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity started for result by AppInstaller and ApkDownloader. It fetches the "indexFile" from
 * "serverUrl", then every name the index lists (one a line) and every name in "files"
 * (comma-separated), into <external storage>/<serverPath>/<name>. The index is written last, so
 * its presence marks the data as complete and a broken download is fetched again. Success returns
 * RESULT_OK with action "Downloaded"; No or Exit returns RESULT_CANCELED.
 */
public class Downloader
extends Activity
{
	/**
	 * Set by check before any download can start, so save always resolves names against it.
	 */
	private File dir;
	/**
	 * Used both as the first remote path fetched and as the local file whose presence means the
	 * data is complete.
	 */
	private String indexFile;
	/**
	 * Shown and dismissed on the UI thread; the worker thread reaches it only through
	 * runOnUiThread.
	 */
	private ProgressDialog progress;

	public void onCreate( Bundle aBundle )
	{
		super.onCreate( aBundle );
		indexFile = text( "indexFile" );
		check();
	}

	private String text( String aKey )
	{
		// Null when the Intent carries no such extra.
		return getIntent().getStringExtra( aKey );
	}

	private void check()
	{
		dir = new File( Environment.getExternalStorageDirectory(), text( "serverPath" ) );
		String state = Environment.getExternalStorageState();
		NetworkInfo net = ( (ConnectivityManager)getSystemService( 
				Context.CONNECTIVITY_SERVICE ) ).getActiveNetworkInfo();
		// MEDIA_MOUNTED_READ_ONLY is a different state from MEDIA_MOUNTED, so it is tested first;
		// otherwise a read-only card would be reported as no card.
		if ( Environment.MEDIA_MOUNTED_READ_ONLY.equals( state ) )
		{
			showError( text( "STR_ERROR_READ_ONLY" ), false );
		}
		else if ( !Environment.MEDIA_MOUNTED.equals( state ) )
		{
			showError( text( "STR_NO_CARD" ), false );
		}
		else if ( new File( dir, indexFile ).exists() )
		{
			finishWith( RESULT_OK );
		}
		else if ( net == null || !net.isConnected() )
		{
			showError( text( "STR_NO_INTERNET_CONNECTION" ), false );
		}
		else
		{
			// Not cancelable, so only Yes or No closes the dialog and the activity never sits
			// without a way on.
			new AlertDialog.Builder( this ).setCancelable( false )
				.setMessage( AppInstaller.convertString( "{SIZE}", text( "dataSize" ), 
						text( "STR_WELCOME" ) ) )
				.setPositiveButton( text( "STR_YES" ), new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface aDialog, int aWhich )
					{
						download();
					}
				} )
				.setNegativeButton( text( "STR_NO" ), new DialogInterface.OnClickListener()
				{
					public void onClick( DialogInterface aDialog, int aWhich )
					{
						finishWith( RESULT_CANCELED );
					}
				} )
				.show();
		}
	}

	/**
	 * Retry checks again, or with aDownload set starts the download again; Exit cancels.
	 */
	private void showError( String aMessage, final boolean aDownload )
	{
		new AlertDialog.Builder( this ).setCancelable( false ).setMessage( aMessage )
			.setPositiveButton( text( "STR_RETRY" ), new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface aDialog, int aWhich )
				{
					if ( aDownload )
					{
						download();
					}
					else
					{
						// Retry without aDownload runs every check again, so inserting a card or
						// connecting lets the flow move on.
						check();
					}
				}
			} )
			.setNegativeButton( text( "STR_EXIT" ), new DialogInterface.OnClickListener()
			{
				public void onClick( DialogInterface aDialog, int aWhich )
				{
					finishWith( RESULT_CANCELED );
				}
			} )
			.show();
	}

	private void finishWith( int aResult )
	{
		// Only success carries a result Intent; a cancel returns null data.
		setResult( aResult, aResult == RESULT_OK ? new Intent( "Downloaded" ) : null );
		finish();
	}

	private void download()
	{
		// Indeterminate and not cancelable, so the user waits until the worker thread reports
		// back.
		progress = ProgressDialog.show( this, text( "STR_DOWNLOAD_TITLE" ), 
				text( "STR_DOWNLOAD_MESSAGE" ), true, false );
		// Network I/O stays off the UI thread; the dismiss, finish and dialog calls go back to it
		// through runOnUiThread.
		new Thread()
		{
			public void run()
			{
				final boolean ok = fetchAll();
				runOnUiThread( new Runnable()
				{
					public void run()
					{
						progress.dismiss();
						if ( ok )
						{
							finishWith( RESULT_OK );
						}
						else
						{
							// aDownload is true here, so Retry downloads again at once without
							// rerunning check.
							showError( text( "STR_NO_INTERNET_CONNECTION" ), true );
						}
					}
				} );
			}
		}.start();
	}

	private boolean fetchAll()
	{
		try
		{
			// The index bytes stay in memory and are only written after every listed file has been
			// saved.
			byte[] index = fetch( indexFile );
			// A CRLF index leaves a trailing '\r' on each name, and trim removes it. For example,
			// "a.dat\r\n\r\nb.dat\n" fetches a.dat and b.dat and skips the blank line.
			ArrayList<String> names = new ArrayList<String>( Arrays.asList( 
					new String( index, "UTF-8" ).split( "\n" ) ) );
			String files = text( "files" );
			if ( files != null )
			{
				// The names are trimmed later, so "x.dat, y.dat" fetches "x.dat" and "y.dat".
				names.addAll( Arrays.asList( files.split( "," ) ) );
			}
			for ( String name : names )
			{
				if ( name.trim().length() > 0 )
				{
					save( name.trim(), fetch( name.trim() ) );
				}
			}
			save( indexFile, index );
			return true;
		}
		catch ( Exception e )
		{
			// Any failure, such as a non-200 reply, ends the loop. Files saved so far stay, but no
			// index is written, so the next check downloads everything again.
			ErrorReporter.report( e );
			return false;
		}
	}

	/**
	 * serverUrl ends with '/', so a leading '/' of aName is dropped.
	 */
	private byte[] fetch( String aName ) throws IOException
	{
		// Only one leading slash is removed: "//a" becomes "/a".
		String url = text( "serverUrl" ) + ( aName.startsWith( "/" ) ? aName.substring( 1 ) : aName );
		HttpURLConnection con = (HttpURLConnection)new URL( url ).openConnection();
		try
		{
			byte[] data = con.getResponseCode() == HttpURLConnection.HTTP_OK ? 
					VideoViewer.toByteArray( con.getInputStream(), 0 ) : null;
			if ( data == null )
			{
				// The message holds the URL and the HTTP status, for example a 404.
				throw new IOException( url + ": " + con.getResponseCode() );
			}
			return data;
		}
		finally
		{
			// Runs on success and on a throw, so no connection is left open.
			con.disconnect();
		}
	}

	private void save( String aName, byte[] aData ) throws IOException
	{
		File file = new File( dir, aName );
		// Makes folders for names that contain paths, such as "img/a.png" under dir.
		file.getParentFile().mkdirs();
		// Truncates and replaces any earlier copy of the file.
		FileOutputStream out = new FileOutputStream( file );
		try
		{
			out.write( aData );
		}
		finally
		{
			out.close();
		}
	}
}
