package c2ma.android.media;

import android.util.Log;

import javax.microedition.media.control.VolumeControl;

/**
 * <code>VolumeControl</code> implementation that forwards the audio volume to a <code>SoundProxy</code>.
 * 
 */
public class VolumeProxy implements VolumeControl {
	/**
	 * Player Volume Level
	 */
	private int level = 100;

	/**
	 * Volume Muted
	 */
	private boolean muted;

	// ---------------------------------------- PRIVATE
	// ---------------------------------------- //

	/**
	 * Sound Proxy Reference
	 */
	private SoundProxy proxy;

	// ---------------------------------------- CONSTRUCTOR
	// ---------------------------------------- //

	/**
	 * Creates a new instance of <code>VolumeProxy</code>
	 */
	public VolumeProxy(SoundProxy proxy) {
		this.proxy = proxy;
	}

	// ---------------------------------------- PRIVATE
	// ---------------------------------------- //

	/**
	 * Returns the level (0-100) as a scalar value.
	 * 
	 * @param level
	 * @return value
	 */
	private float getScalar(int level) {
		// Maps 0-100 to 0.0-1.0, e.g. 75 becomes 0.75.
		return (float) level / 100;
	}

	// ---------------------------------------- PUBLIC
	// ---------------------------------------- //

	/**
	 * Gets the current audio volume level.
	 * 
	 * @return level
	 */
	@Override
	public int getLevel() {
		return level;
	}

	/**
	 * Gets the current mute state.
	 * 
	 * @return true/false
	 */
	@Override
	public boolean isMuted() {
		return muted;
	}

	/**
	 * Sets the audio volume level.
	 * 
	 * @param level
	 * @return level
	 */
	@Override
	public int setLevel(int level) {
		// The raw argument is stored before clamping, so getLevel returns it as given, while the
		// proxy and the return value use the clamped 0-100 level.
		this.level = level;
		if (level > 100)
			level = 100;
		if (level <= 0)
			level = 0;
		float value = getScalar(level);
		try {
			// Errors from the proxy are dropped; the clamped level is still returned.
			proxy.setVolume(value);
		} catch (Exception e) {
		}
		return level;
	}

	/**
	 * Sets the current mute state.
	 * 
	 * @param state
	 */
	@Override
	public void setMute(boolean state) {
		Log.v("VolumeProxy.setMute()", "state: "+state);
		this.muted = state;
		// Unmuting re-sends the stored level; muting sends 0 and leaves level unchanged.
		if (!this.muted) {
			float value = getScalar(level);
			proxy.setVolume(value);
		} else {
			proxy.setVolume(0);
		}
	}
}
