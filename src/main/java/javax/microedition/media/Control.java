package javax.microedition.media;

/**
 * MIDP Control: what a Player's getControl hands out.
 */
public interface Control
{
}
