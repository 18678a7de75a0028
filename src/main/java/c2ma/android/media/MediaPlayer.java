/*
 * Implements the J2ME player lifecycle on top of six hooks that subclasses provide. The public
 * transition methods all go through setState, which records the new state and runs the hooks
 * needed to get there from the old one. close, start and stop then tell the registered listeners.
 * An END_OF_MEDIA event with a loop count of 1 sends the player back to PREFETCHED.
 */
package c2ma.android.media;

import errorreport.ErrorReporter;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.TimeBase;

public abstract class MediaPlayer implements Player
{
	private List<PlayerListener> listeners = new ArrayList<PlayerListener>();
	protected String mimeType;
	private int state = 100;
	protected int loops = 1;

	protected abstract void _close();

	protected abstract void _deallocate();

	protected abstract void _prefetch();

	protected abstract void _realise();

	protected abstract void _start();

	protected abstract void _stop();

	/**
	 * Repeating the current state does nothing, even for CLOSED; leaving CLOSED throws. The state
	 * is stored before the hooks run, so a hook that throws leaves the new state in place and
	 * surfaces as a MediaException with its message. Example: UNREALIZED to STARTED runs _realise,
	 * _prefetch and _start in that order.
	 */
	private final void setState(int newState) throws MediaException
	{
		int lastState = state;
		if (newState == lastState)
			return;
		if (lastState == CLOSED)
			throw new MediaException("Player is closed");
		state = newState;
		try
		{
			switch (newState)
			{
				case UNREALIZED:
					switch (lastState)
					{
						case REALIZED:
							_deallocate();
							return;
						case PREFETCHED:
							_deallocate();
							return;
						case STARTED:
							_stop();
							_deallocate();
							return;
					}

					return;
				case REALIZED:
					switch (lastState)
					{
						case UNREALIZED:
							_realise();
							return;
						case PREFETCHED:
							_deallocate();
							return;
						case STARTED:
							_stop();
							_deallocate();
							return;
					}
					break;
				case PREFETCHED:
					switch (lastState)
					{
						case UNREALIZED:
							_realise();
							_prefetch();
							return;
						case REALIZED:
							_prefetch();
							return;
						case STARTED:
							_stop();
							return;
					}
					return;
				case STARTED:
					switch (lastState)
					{
						case UNREALIZED:
							_realise();
							_prefetch();
							_start();
							return;
						case REALIZED:
							_prefetch();
							_start();
							return;
						case PREFETCHED:
							_start();
							return;
					}
					break;
				// Closing runs only _close, whatever the previous state.
				case CLOSED:
					_close();
					break;
			}
		}
		catch (Exception ex)
		{
			throw new MediaException(ex.getMessage());
		}
	}

	public void addPlayerListener(PlayerListener playerListener)
	{
		listeners.add(playerListener);
	}

	/**
	 * Closing twice sends CLOSED to listeners twice, since the second setState returns early
	 * without throwing.
	 */
	public final void close()
	{
		try
		{
			setState(Player.CLOSED);
			sendEvent(PlayerListener.CLOSED);
		}
		catch (MediaException e)
		{
			ErrorReporter.report(e);
		}
	}

	/**
	 * From STARTED or REALIZED this drops to UNREALIZED, running _stop and _deallocate as needed;
	 * only PREFETCHED stops at REALIZED. Errors are reported, not thrown.
	 */
	public final void deallocate()
	{
		try
		{
			if (state == PREFETCHED)
				setState(REALIZED);
			else
				setState(UNREALIZED);
		}
		catch (MediaException e)
		{
			ErrorReporter.report(e);
		}
	}

	public String getContentType()
	{
		return mimeType;
	}

	public Control getControl(String controlType)
	{
		return null;
	}

	public Control[] getControls()
	{
		return new Control[0];
	}

	public long getDuration()
	{
		return -1;
	}

	public long getMediaTime()
	{
		return -1;
	}

	public int getState()
	{
		return state;
	}

	public TimeBase getTimeBase()
	{
		return null;
	}

	public final void prefetch() throws MediaException
	{
		setState(PREFETCHED);
	}

	public final void realize() throws MediaException
	{
		setState(REALIZED);
	}

	public void removePlayerListener(PlayerListener playerListener)
	{
		listeners.remove(playerListener);
	}

	/**
	 * Listeners hear the event before any state change. The == test matches only the END_OF_MEDIA
	 * constant itself, not an equal string.
	 */
	protected void sendEvent(String e)
	{
		for (PlayerListener pl : listeners)
			pl.playerUpdate(this, e, null);
		System.out.println("send event=" + e);
		if (e == PlayerListener.END_OF_MEDIA)
		{
			if (loops == 1)
			{
				try
				{
					setState(PREFETCHED);
				}
				catch (Exception e1)
				{
					ErrorReporter.report(e1);
				}
			}
		}
	}

	/**
	 * Any nonzero count is stored, negatives included; SoundProxy treats -1 as endless.
	 */
	public void setLoopCount(int count)
	{
		if (count == 0)
			throw new IllegalArgumentException("Cannot loop 0 times");
		this.loops = count;
	}

	public long setMediaTime(long now) throws MediaException
	{
		throw new MediaException("Cannot set media time");
	}

	public void setTimeBase(TimeBase master) throws MediaException
	{
		throw new MediaException("Cannot set timebase");
	}

	public final void start() throws MediaException
	{
		setState(STARTED);
		sendEvent(PlayerListener.STARTED);
	}

	public final void stop() throws MediaException
	{
		setState(PREFETCHED);
		sendEvent(PlayerListener.STOPPED);
	}
}
