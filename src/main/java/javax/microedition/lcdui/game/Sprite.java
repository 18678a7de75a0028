package javax.microedition.lcdui.game;

/**
 * MIDP Sprite: only its transform constant is used.
 */
public class Sprite
{
	public static final int TRANS_NONE = 0;
}
