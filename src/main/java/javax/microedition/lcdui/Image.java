/*
 * Wraps an Android Bitmap for the MIDP image calls. The named form opens the resource through
 * J2MEProxy.getStream and decodes it. The stream and byte forms decode their input directly. The
 * sized form makes an empty ARGB_8888 bitmap that getGraphics can draw into.
 */
package javax.microedition.lcdui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import c2ma.android.J2MEProxy;

import java.io.IOException;
import java.io.InputStream;

/**
 * MIDP Image over an android Bitmap. Mutable images start transparent.
 */
public class Image
{
	private final Bitmap bitmap;

	public Image(Bitmap bitmap)
	{
		this.bitmap = bitmap;
	}

	public Bitmap _getBitmap()
	{
		return bitmap;
	}

	public static Image createImage(String name) throws IOException
	{
		InputStream is = J2MEProxy.getStream(name);
		// getStream returns null rather than throwing, so a missing resource becomes an
		// IOException here.
		if (is == null)
			throw new IOException("missing image " + name);
		try
		{
			return createImage(is);
		}
		finally
		{
			// Closed even when decoding fails.
			is.close();
		}
	}

	public static Image createImage(InputStream is) throws IOException
	{
		Bitmap bitmap = BitmapFactory.decodeStream(is);
		// decodeStream returns null for data it cannot decode.
		if (bitmap == null)
			throw new IOException("cannot decode image");
		return new Image(bitmap);
	}

	public static Image createImage(byte[] data, int offset, int length)
	{
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
		if (bitmap == null)
			throw new IllegalArgumentException("cannot decode image");
		return new Image(bitmap);
	}

	public static Image createImage(int width, int height)
	{
		// Decoded bitmaps are immutable, so this is the only form that getGraphics can draw into.
		return new Image(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
	}

	/**
	 * Throws IllegalStateException for an immutable image, as android.graphics.Canvas does.
	 */
	public Graphics getGraphics()
	{
		return new Graphics(bitmap);
	}

	public int getWidth()
	{
		return bitmap.getWidth();
	}

	public int getHeight()
	{
		return bitmap.getHeight();
	}
}
