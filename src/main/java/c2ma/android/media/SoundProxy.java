/*
 * Plays J2ME sounds with android.media.MediaPlayer by caching the sound bytes in a file and
 * handing its path to the Android player. _realise resets the player and sets that path, _prefetch
 * prepares it, _start and _stop start and pause it, and _close releases it. onCompletion sends
 * END_OF_MEDIA through the base class and restarts the sound while loops remain.
 */
package c2ma.android.media;

import android.util.Log;

import c2ma.android.J2MEProxy;

import errorreport.ErrorReporter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.PlayerListener;

public class SoundProxy extends MediaPlayer implements android.media.MediaPlayer.OnCompletionListener, android.media.MediaPlayer.OnPreparedListener
{
    private android.media.MediaPlayer mp;
    private File dataFile;
    private String name;

    /**
     * Names the cache file after the decimal value J2MEProxy.calcCrc returns for the bytes, plus
     * an extension chosen from the MIME type; a value such as -42 gives -42.wav. A file already
     * present under that name is reused rather than rewritten, and an unknown MIME type throws
     * before anything is written.
     */
    public SoundProxy(InputStream is, String mimeType) throws IOException, MediaException {
        byte []data = J2MEProxy.toByteArray(is, 0x1000);
        int k = J2MEProxy.calcCrc(data);
        String ext = null;
        if (mimeType.equals("audio/x-mid") || mimeType.equals("audio/x-midi") || mimeType.equals("audio/midi"))
            ext = ".midi";
        else if (mimeType.equals("audio/x-wav"))
            ext = ".wav";
        else if (mimeType.equals("audio/mpeg"))
            ext = ".mp3";
        else if (mimeType.equals("audio/ogg"))
            ext = ".ogg";
        if (ext == null) {
            System.out.println("SoundProxy Unknow mime type ");
            throw new MediaException("Unknow mime type " + mimeType);
        }
        name = k + ext;
        dataFile = J2MEProxy.instance.getFileStreamPath(name);
        if (!dataFile.exists())
            cacheSoundFile(dataFile, data);
        mp = new android.media.MediaPlayer();
        mp.setVolume(1.0f, 1.0f);
    }

    public SoundProxy(String sound, String type) throws IOException {
        // Drops the first character of the path, so /snd/a.mp3 becomes snd/a.mp3.
        name = sound.substring(1);
        dataFile = J2MEProxy.instance.getFileStreamPathWrap(name);
        System.out.println("loading sound: " + sound);
        if (!dataFile.exists()) {
            System.out.println("caching sound: " + sound);
            byte[] videoData = J2MEProxy.toByteArray(sound);
            cacheSoundFile(dataFile, videoData);
        }
        mp = new android.media.MediaPlayer();
        mp.setVolume(1.0f, 1.0f);
    }

    /**
     * The finally block closes the file even when the write fails. With null or empty data nothing
     * is written and dataFile becomes null, so _realise later sets no data source.
     */
    private void cacheSoundFile(File dataFile, byte[] videoData) throws IOException
    {
        if ( videoData != null && videoData.length != 0 )
        {
            Log.i("SoundProxy.cacheSoundFile()", "Caching " + name);
            FileOutputStream fos = new FileOutputStream(dataFile);
            try {
                fos.write(videoData);
            } finally {
                fos.close();
            }
            dataFile.deleteOnExit();
        }
        else
        {
            Log.w("SoundProxy()", "Audio file is 0 length " + videoData);
            this.dataFile = null;
        }
    }

    @Override
    public void onPrepared(android.media.MediaPlayer mediaPlayer)
    {
    }

    @Override
    protected void _close()
    {
        if (mp != null)
        {
                System.out.println("sound closed " + dataFile);
                mp.release();
                mp = null;
        }
    }

    @Override
    protected void _deallocate()
    {
        if (mp != null)
        {
                System.out.println("sound deallocate " + dataFile);
                // frees the decoder and keeps the data source, so a later prefetch prepares again
                _realise();
        }
    }

    @Override
    protected void _prefetch()
    {
        // prepare is synchronous, so a successful prefetch leaves the player ready to start;
        // failures are swallowed.
        try
        {
                System.out.println("sound prefetch " + dataFile);
                mp.prepare();
        }
        catch (Exception ex)
        {
        }
    }

    @Override
    protected void _realise()
    {
        try
        {
                if (dataFile != null)
                {
                        // reset returns the Android player to its idle state, where setDataSource
                        // is allowed, so realizing again after a prepare works.
                        mp.reset();
                        mp.setOnCompletionListener(this);
                        mp.setOnPreparedListener(this);
                        String filePath = dataFile.getAbsolutePath();
                        mp.setDataSource(filePath);
                }
        }
        catch (Exception ex)
        {
            ErrorReporter.report(ex);
        }
    }

    @Override
    protected void _start()
    {
        if (mp != null)
        {
                System.out.println("sound start " + dataFile);
                mp.start();
        }
    }

    @Override
    protected void _stop()
    {
        if (mp != null)
        {
                System.out.println("sound stop " + dataFile);
                // pause keeps the position, so a later _start resumes rather than restarts.
                mp.pause();
        }
    }

    public void setVolume(float volume) {
        System.out.println("sound volume " + volume + " :" + dataFile);
        mp.setVolume(volume, volume);
    }

    /**
     * Matching by suffix accepts both VolumeControl and its fully qualified name; each call sends
     * a volumeChanged event and returns a new VolumeProxy, or null once the player is released.
     */
    @Override
    public Control getControl(String controlType)
    {
        if (mp == null)
        {
                return null;
        }
        if (controlType.endsWith("VolumeControl"))
        {
                sendEvent("volumeChanged");
                return new VolumeProxy(this);
        }
        return super.getControl(controlType);
    }

    @Override
    public void onCompletion(android.media.MediaPlayer mediaPlayer)
    {
        System.out.println("ONCOMPLETION1" + "\t" + loops);
        // END_OF_MEDIA is sent before looping is decided. With loops 3, the sound plays three
        // times: loops becomes 2, then 1, and the third completion rewinds the player.
        sendEvent(PlayerListener.END_OF_MEDIA);
        // a loop count of -1 repeats forever
        if (loops > 1 || loops == -1)
        {
            if (loops != -1)
            {
                        loops--;
            }
            // Replays from the start; exceptions from seeking or starting are ignored.
            try
            {
                    mediaPlayer.seekTo(0);
                    mediaPlayer.start();
            }
            catch (Exception ex)
            {
            }
        }
        else
        {
            System.out.println("ONCOMPLETION" + loops);
            // rewound, so the next start plays the sound again from its beginning
            mediaPlayer.seekTo(0);
        }
    }
}
