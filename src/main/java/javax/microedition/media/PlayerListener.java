/*
 * Declares the callback through which a player reports an event, named by these constants, along
 * with that event's data.
 */
package javax.microedition.media;

/**
 * MIDP PlayerListener: receives a Player's events.
 */
public interface PlayerListener
{
	public static final String CLOSED = "closed";
	public static final String END_OF_MEDIA = "endOfMedia";
	public static final String STARTED = "started";
	public static final String STOPPED = "stopped";

	public void playerUpdate(Player player, String event, Object eventData);
}
