package javax.microedition.media.control;

import javax.microedition.media.Control;

/**
 * MIDP VolumeControl: a Player's volume, 0 to 100.
 */
public interface VolumeControl extends Control
{
	public int getLevel();

	public boolean isMuted();

	public int setLevel(int level);

	public void setMute(boolean mute);
}
