/*
 * Runs one Player through start, stop, playing to its end, and close, using Robolectric's shadow
 * MediaPlayer and its main looper.
 */
package javax.microedition.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import c2ma.android.HostRunner;
import c2ma.android.J2MEProxy;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(HostRunner.class)
public class PlayerTest
{
	@Test
	public void soundIsStartedBeforeStartReturnsAndLeavesStartedAtItsEnd() throws Exception
	{
		J2MEProxy proxy = Robolectric.buildActivity(c2ma.android.zodiacquest.hvga.J2MEProxy.class).create().get();
		byte[] wav = { 'R', 'I', 'F', 'F', 1, 2, 3 };
		// The player is expected to cache the stream as a file named by its CRC plus ".wav"; the
		// shadow plays only sources registered here, in this case 100 ms long with no preparation
		// delay.
		File cached = proxy.getFileStreamPath(J2MEProxy.calcCrc(wav) + ".wav");
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cached.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(100, 0));

		Player player = Manager.createPlayer(new ByteArrayInputStream(wav), "audio/x-wav");
		player.start();
		assertEquals(Player.STARTED, player.getState());
		player.stop();
		assertEquals(Player.PREFETCHED, player.getState());
		player.start();
		assertEquals(Player.STARTED, player.getState());
		// Idling 200 ms runs past the 100 ms clip, so the completion callback must put the player
		// back in PREFETCHED.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(Player.PREFETCHED, player.getState());
		// a closed player stays closed: each start is refused
		player.close();
		assertThrows(MediaException.class, player::start);
		assertEquals(Player.CLOSED, player.getState());
	}
}
