/*
 * Maps a MIDP font request to a text size only: SIZE_SMALL gives 12 and every other size gives 16,
 * whatever the face or style.
 */
package javax.microedition.lcdui;

/**
 * MIDP Font: the text size that Graphics.drawString uses.
 */
public class Font
{
	public static final int FACE_SYSTEM = 0;
	public static final int STYLE_PLAIN = 0;
	public static final int SIZE_SMALL = 8;

	final float textSize;

	private Font(float textSize)
	{
		this.textSize = textSize;
	}

	public static Font getFont(int face, int style, int size)
	{
		return new Font(size == SIZE_SMALL ? 12 : 16);
	}
}
