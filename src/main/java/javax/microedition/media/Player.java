/*
 * Declares the MIDP player life cycle. realize, prefetch and start move a player up through
 * UNREALIZED, REALIZED, PREFETCHED and STARTED. stop, deallocate and close move it back down, and
 * close ends in CLOSED.
 */
package javax.microedition.media;

/**
 * MIDP Player, as c2ma.android.media.MediaPlayer implements it.
 */
public interface Player
{
	public static final int UNREALIZED = 100;
	public static final int REALIZED = 200;
	public static final int PREFETCHED = 300;
	public static final int STARTED = 400;
	public static final int CLOSED = 0;

	public void addPlayerListener(PlayerListener playerListener);

	public void removePlayerListener(PlayerListener playerListener);

	public void realize() throws MediaException;

	public void prefetch() throws MediaException;

	public void start() throws MediaException;

	public void stop() throws MediaException;

	public void deallocate();

	public void close();

	public int getState();

	public String getContentType();

	public Control getControl(String controlType);

	public Control[] getControls();

	public long getDuration();

	public long getMediaTime();

	public long setMediaTime(long now) throws MediaException;

	public TimeBase getTimeBase();

	public void setTimeBase(TimeBase master) throws MediaException;

	/**
	 * In MIDP a count of -1 loops without end.
	 */
	public void setLoopCount(int count);
}
