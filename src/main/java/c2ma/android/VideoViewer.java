/*
 * Plays one video in a full-screen activity and closes the activity when playback ends or fails.
 * onCreate records this activity in the static instance and derives the package prefix. It then
 * reads the "filename" extra and hands the external-storage path from getFileName to a VideoView,
 * whose completion and error callbacks both end in finish(). Resource paths map to stored names
 * made of "f" plus the hex CRC of the slash-prefixed path, and getStream uses the same mapping to
 * open a raw resource or, failing that, the matching .dat file.
 */
package c2ma.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.VideoView;

import c2ma.android.zodiacquest.installer.R;

import errorreport.ErrorReporter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class VideoViewer extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener
{
	/**
	 * Set in onCreate and cleared in onDestroy; the static getString reads resources through it.
	 */
	static VideoViewer instance;
	private String name;
	private VideoView video;
	private static String packageName;
	static String prefix;
	/**
	 * Guards onCreate so setup and playback start run at most once for this activity object.
	 */
	private boolean played;
	
	/**
	 * Writes through openFileOutput under the current name; dataFile is only marked for deletion
	 * when the VM exits. Null or empty data just logs.
	 */
	private void cacheVideoFile(File dataFile, byte[] videoData) throws IOException
    {
        // Write this data to the cache and create a File object linked to it.
        if ( videoData != null && videoData.length != 0 )
        {
            System.out.println("VideoProxy.cacheVideoFile() :: Caching " + name);
            FileOutputStream fos = openFileOutput(name, Context.MODE_WORLD_READABLE);
            fos.write(videoData);
            fos.close();
            dataFile.deleteOnExit();
        }
        else
        {
        	System.out.println("VideoProxy() :: Video file is 0 length " + videoData);
        }
    }

	// CRC-32 with the reflected polynomial 0xEDB88320
	public static int calcCrc(byte buf[])
	{
		int poly;
		// Starting from all ones and inverting at the end gives the standard CRC-32, e.g.
		// 0xCBF43926 for the ASCII bytes 123456789.
		int crc = 0xFFFFFFFF;
		for (int i = 0; i < buf.length; i++)
		{
			// Masking with 0xff drops the byte's sign extension; the eight shift steps then
			// compute the table entry for this low byte instead of looking it up.
			poly = (buf[i] ^ crc) & 0xff;
			for (int j = 0; j < 8; j++)
			{
				if ((poly & 1) == 1)
					poly = ((poly >>> 1) ^ 0xedb88320);
				else
					poly = (poly >>> 1);
			}
			crc = ((crc >>> 8) ^ poly);
		}
		return ~crc;
	}

	public static String getString(String name)
	{
		// Resource names cannot contain '-', so a key like a-b is looked up as a_b; an unknown
		// name gives id 0 and thus null.
		name = name.replace('-', '_');
		Resources r = instance.getResources();
		int id = r.getIdentifier(name, "string", packageName);
		if (id == 0)
			return null;
		return r.getString(id);
	}

	/**
	 * Reads to end of stream and always closes it; any exception, including the one a null stream
	 * raises, gives null. A bufferSize of 0 or less means 4096, and exactly 1 reads one byte per
	 * call.
	 */
	public static byte[] toByteArray(InputStream stream, int bufferSize)
	{
		try

		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			if (bufferSize <= 0)
				bufferSize = 1024 * 4;
			int count;
			if (bufferSize != 1)
			{
				byte[] data = new byte[bufferSize];
				while ((count = stream.read(data, 0, data.length)) > 0)
				{
					out.write(data, 0, count);
				}
			}
			else
			{
				int b = -1;
				while ((b = stream.read()) != -1)
				{
					out.write(b);
				}
			}
			byte[] ret = out.toByteArray();
			out.close();
			return ret;
		}
		catch (Exception ex)
		{
		}
		finally
		{
			try
			{
				stream.close();
			}
			catch (Exception ex1)
			{
			}
		}
		return null;
	}
	
	/**
	 * Builds the path without checking that the file exists. The slash is added before the CRC is
	 * taken, so intro.3gp and /intro.3gp give the same f<hex>.dat name; toHexString prints the CRC
	 * unsigned, without leading zeros.
	 */
	public String getFileName(String resource)
    {
        if (resource == null)
        {
            return null;
        }

        if (!resource.startsWith("/"))
        {
            resource = "/" + resource;
        }

        Resources r = getResources();
        String nm = resource;
        int start = resource.lastIndexOf("/");
        int end = resource.lastIndexOf(".");
        if (end < 0)
        {
            end = resource.length();
        }
        nm = resource.substring(start + 1, end);

        // the stored file is named after the CRC of the full resource path
        nm = "f" + Integer.toHexString(calcCrc(resource.getBytes()));
        
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + VideoViewer.getString(prefix + "app.serverPath" ) + "/" + nm + ".dat";
        
        return path;
    }

	/**
	 * Tries a raw resource named f<hex> first, then the .dat file getFileName would build, but
	 * only when the serverPath string exists; whichever opens is wrapped with a 32 KB buffer.
	 * Otherwise returns null, and open failures are reported.
	 */
	public InputStream getStream(String resource)
	{
		if (resource == null)
			return null;
		if (!resource.startsWith("/"))
			resource = "/" + resource;
		Resources r = getResources();
        String nm = resource;
        int start = resource.lastIndexOf("/");
        int end = resource.lastIndexOf(".");
        if (end < 0)
        	end = resource.length();
        nm = resource.substring(start + 1, end);

        int id = 0;
        if (id == 0)
        {
            // raw resources are named after the CRC of the full resource path
            nm = "f" + Integer.toHexString(calcCrc(resource.getBytes()));
            id = r.getIdentifier(nm, "raw", packageName);
        }
		if (id == 0)
		{
			Log.w("Class.getResourceAsStream()","[" + resource + "] does not exist!");
		    if (VideoViewer.getString(prefix + "app.serverPath" ) != null)
		    {
		    	try
		        {
		    	                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + VideoViewer.getString(prefix + "app.serverPath" ) + "/" + nm + ".dat";
		                                System.out.println("get from sd " + path);
		    	    FileInputStream fis = new FileInputStream(path);
		    	    return new LocalStream(fis, 1024 * 32);
		        }
		        catch (Exception ex)
		        {
		            ErrorReporter.report(ex);
		            return null;
		        }
		    }
			return null;
		}
		System.out.println("Class.getResourceAsStream()  [" + resource + "] " + nm);
		return new LocalStream(r.openRawResource(id), 1024 * 32);
	}

	/**
	 * Every override delegates unchanged; the unsynchronized read(byte[]) inherits a version that
	 * calls the synchronized three-argument read.
	 */
	private static class LocalStream extends BufferedInputStream
	{
		public LocalStream(InputStream in)
		{
			super(in);
		}

		public LocalStream(InputStream in, int size)
		{
			super(in, size);
		}

		@Override
		public synchronized int available() throws IOException
		{
			return super.available();
		}

		@Override
		public synchronized void close() throws IOException
		{
			super.close();
		}

		@Override
		public synchronized void mark(int readlimit)
		{
			super.mark(readlimit);
		}

		@Override
		public synchronized int read() throws IOException
		{
			return super.read();
		}

		@Override
		public int read(byte[] buffer) throws IOException
		{
			return super.read(buffer);
		}

		@Override
		public synchronized int read(byte[] buffer, int offset, int length) throws IOException
		{
			return super.read(buffer, offset, length);
		}

		@Override
		public synchronized void reset() throws IOException
		{
			super.reset();
		}

		@Override
		public synchronized long skip(long byteCount) throws IOException
		{
			return super.skip(byteCount);
		}
	}
	
	public byte[] toByteArray(String resource)
	{
		return toByteArray(getStream(resource), 0);
	}

	/**
	 * Ending the activity is the only reaction to playback finishing; onError and failed setup
	 * route here too.
	 */
	@Override
	public void onCompletion(MediaPlayer mp)
	{
		System.out.println("onCompletion");
		finish();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		instance = null;
		played = false;
	}

	/**
	 * Returning true tells VideoView the error is handled, so it shows no error dialog of its own.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra)
	{
		System.out.println("onError");
		onCompletion(null);
		return true;
	}
	
	

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		Log.i("bla", " memoryInfo.availMem " + memoryInfo.availMem + "\n");
		Log.i("bla", " memoryInfo.lowMemory " + memoryInfo.lowMemory + "\n");
		Log.i("bla", " memoryInfo.threshold " + memoryInfo.threshold + "\n");

		// Set before the guard so getString works when getFileName runs below.
		instance = this;
		if(!played)
		{
			played=true;
			setContentView(R.layout.videoviewer);
			// packageName and prefix must be set before getFileName, which looks up the serverPath
			// string through them.
			packageName = getPackageName();
			prefix = packageName + '.';
			Intent i = getIntent();
			name = i.getStringExtra("filename");
			try
			{
				video = (VideoView) findViewById(R.id.surface_view);
				video.setOnCompletionListener(this);
				video.setOnErrorListener(this);
				String file = getFileName(name);
				video.setVideoPath(file);
				video.requestFocus();
				System.out.println("Video starting");
				video.start();
			}
			catch (Exception e)
			{
				onCompletion(null);
			}
		}
	}
}
