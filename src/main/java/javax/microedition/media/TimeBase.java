package javax.microedition.media;

/**
 * MIDP TimeBase: a Player's clock. No player here offers one.
 */
public interface TimeBase
{
}
