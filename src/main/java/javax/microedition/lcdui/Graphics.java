/*
 * Sends MIDP drawing calls to an Android canvas. Only one clip is active at a time, because every
 * setClip restores the canvas to its save count from construction before clipping again.
 * Rectangles and text use the fill paint with the current colour and font size. Images go through
 * drawRegion, which scales them by the shared static factors and places them by the anchor bits.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Rect;

import javax.microedition.lcdui.game.Sprite;

/**
 * MIDP Graphics that draws on an android.graphics.Canvas.
 */
public class Graphics
{
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;
	public static final int BASELINE = 64;

	/**
	 * Static and shared by every Graphics; the default of 1 draws images at their own size.
	 */
	private static float imageScaleW = 1, imageScaleH = 1;

	private final android.graphics.Canvas canvas;
	private final int width, height;
	/**
	 * The canvas state before any clip of this Graphics, which setClip restores to.
	 */
	private final int saveCount;
	/** Draws the images; a colour filter set on it changes what they look like. */
	private final Paint paint = new Paint();
	/** Draws the rectangles and text in the current colour. */
	private final Paint fill = new Paint();
	/**
	 * Size 0 is not SIZE_SMALL, so the default text size is 16.
	 */
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, 0);
	private int clipX, clipY, clipWidth, clipHeight;

	public Graphics(Bitmap bitmap)
	{
		this(new android.graphics.Canvas(bitmap), bitmap.getWidth(), bitmap.getHeight());
	}

	public Graphics(android.graphics.Canvas canvas, int width, int height)
	{
		this.canvas = canvas;
		this.width = width;
		this.height = height;
		saveCount = canvas.getSaveCount();
		fill.setColor(0xFF000000);
		_resetClip();
	}

	/**
	 * Scales the size that every image and region is drawn at.
	 */
	public static void setImageScale(float kw, float kh)
	{
		imageScaleW = kw;
		imageScaleH = kh;
	}

	public Paint getPaint()
	{
		return paint;
	}

	public void _resetClip()
	{
		setClip(0, 0, width, height);
	}

	public void setClip(int x, int y, int w, int h)
	{
		// The previous clip is dropped, not intersected.
		canvas.restoreToCount(saveCount);
		// Saving before clipping lets the next restoreToCount undo this clip.
		canvas.save();
		canvas.clipRect(x, y, x + w, y + h);
		clipX = x;
		clipY = y;
		clipWidth = w;
		clipHeight = h;
	}

	public int getClipX()
	{
		return clipX;
	}

	public int getClipY()
	{
		return clipY;
	}

	public int getClipWidth()
	{
		return clipWidth;
	}

	public int getClipHeight()
	{
		return clipHeight;
	}

	public void setColor(int rgb)
	{
		// The alpha is forced to opaque, so 0x00FF00 becomes 0xFF00FF00.
		fill.setColor(0xFF000000 | rgb);
	}

	public Font getFont()
	{
		return font;
	}

	public void setFont(Font font)
	{
		this.font = font;
	}

	public void fillRect(int x, int y, int w, int h)
	{
		// A zero or negative width or height draws nothing.
		if (w > 0 && h > 0)
			canvas.drawRect(x, y, x + w, y + h, fill);
	}

	public void drawImage(Image img, int x, int y, int anchor)
	{
		drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), Sprite.TRANS_NONE, x, y, anchor);
	}

	/**
	 * Only TRANS_NONE is drawn: the game mirrors and rotates nothing.
	 */
	public void drawRegion(Image src, int x_src, int y_src, int w, int h, int transform, int x_dest, int y_dest, int anchor)
	{
		if (transform != Sprite.TRANS_NONE)
			throw new IllegalArgumentException("transform " + transform);
		// Truncates the scaled size: a width of 10 at scale 1.5 gives 15, and at 0.33 gives 3.
		int dw = (int) (w * imageScaleW), dh = (int) (h * imageScaleH);
		int x = alignX(x_dest, dw, anchor), y = alignY(y_dest, dh, anchor);
		// The source rectangle is in unscaled bitmap pixels, and only the destination is scaled.
		canvas.drawBitmap(src._getBitmap(), new Rect(x_src, y_src, x_src + w, y_src + h), new Rect(x, y, x + dw, y + dh), paint);
	}

	public void drawString(String str, int x, int y, int anchor)
	{
		fill.setTextSize(font.textSize);
		// Paint's ascent is negative, so with TOP, y - ascent moves the baseline down below y.
		// VCENTER text is placed as TOP.
		float base = (anchor & BASELINE) != 0 ? y : (anchor & BOTTOM) != 0 ? y - fill.descent() : y - fill.ascent();
		canvas.drawText(str, alignX(x, (int) fill.measureText(str), anchor), base, fill);
	}

	private static int alignX(int x, int w, int anchor)
	{
		// HCENTER wins over RIGHT. For example, x 100 and width 40 give 80 with HCENTER, 60 with
		// RIGHT, and 100 otherwise.
		return (anchor & HCENTER) != 0 ? x - w / 2 : (anchor & RIGHT) != 0 ? x - w : x;
	}

	private static int alignY(int y, int h, int anchor)
	{
		return (anchor & VCENTER) != 0 ? y - h / 2 : (anchor & BOTTOM) != 0 ? y - h : y;
	}
}
