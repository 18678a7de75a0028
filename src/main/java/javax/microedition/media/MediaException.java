package javax.microedition.media;

/**
 * MIDP: a Player or Manager cannot do what was asked.
 */
public class MediaException extends Exception
{
	public MediaException(String reason)
	{
		super(reason);
	}
}
