package javax.microedition.media;

import android.media.AudioManager;
import android.media.ToneGenerator;

import c2ma.android.media.CameraProxy;
import c2ma.android.media.SoundProxy;

import java.io.IOException;
import java.io.InputStream;

/**
 * MIDP Manager: makes the Android players and plays tones.
 */
public class Manager
{
	private static ToneGenerator tone;

	public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException
	{
		return new SoundProxy(stream, type);
	}

	/**
	 * A "capture://" locator gives the camera; any other is a sound resource path.
	 */
	public static Player createPlayer(String locator, String type) throws IOException, MediaException
	{
		if (locator.startsWith("capture://"))
			return new CameraProxy();
		return new SoundProxy(locator, type);
	}

	/**
	 * Android's tone generator has no free pitch: every note is one beep, for the given time and
	 * volume (0-100). A new tone cuts the one before.
	 */
	public static synchronized void playTone(int note, int duration, int volume) throws MediaException
	{
		if (tone != null)
			tone.release();
		tone = new ToneGenerator(AudioManager.STREAM_MUSIC, volume);
		tone.startTone(ToneGenerator.TONE_PROP_BEEP, duration);
	}
}
