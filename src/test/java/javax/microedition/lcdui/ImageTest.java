/*
 * Checks how Images are created: a named resource read from a data file in external storage, a PNG
 * decoded from an offset range of a byte array, an IOException for a missing resource, and a
 * mutable image that starts transparent. Before each test, Robolectric creates the hvga proxy
 * activity, so the Image calls run with that activity in place.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import c2ma.android.HostRunner;
import c2ma.android.J2MEProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostRunner.class)
public class ImageTest
{
	@Before
	public void startProxy()
	{
		Robolectric.buildActivity(c2ma.android.zodiacquest.hvga.J2MEProxy.class).create();
	}

	/**
	 * Encodes a solid-colour bitmap as PNG bytes, giving the decoders real input of a known size.
	 */
	private static byte[] png(int w, int h, int argb)
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(argb);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}

	@Test
	public void decodesPngsFromDataFilesAndByteRanges() throws Exception
	{
		File dir = new File(Environment.getExternalStorageDirectory(), "zodiacquest");
		dir.mkdirs();
		// The data file name is "f", the hex CRC of the resource path's bytes, and ".dat";
		// createImage with that same path must find this file.
		String name = "f" + Integer.toHexString(J2MEProxy.calcCrc("/shrine/aries.png".getBytes())) + ".dat";
		Files.write(new File(dir, name).toPath(), png(3, 2, Color.BLUE));
		Image img = Image.createImage("/shrine/aries.png");
		assertEquals(3, img.getWidth());
		assertEquals(2, img.getHeight());
		assertEquals(Color.BLUE, img._getBitmap().getPixel(2, 1));

		byte[] data = png(2, 5, Color.GREEN);
		// Seven bytes of padding come before the PNG, so decoding only works if offset 7 and the
		// given length are both honoured.
		byte[] pack = new byte[data.length + 7];
		System.arraycopy(data, 0, pack, 7, data.length);
		img = Image.createImage(pack, 7, data.length);
		assertEquals(5, img.getHeight());
		assertEquals(Color.GREEN, img._getBitmap().getPixel(1, 4));
	}

	@Test(expected = IOException.class)
	public void missingImageThrowsIOException() throws Exception
	{
		Image.createImage("/missing.png");
	}

	@Test
	public void mutableImageStartsTransparentAndTakesDrawing()
	{
		Image frame = Image.createImage(2, 2);
		// Only column 0 is filled, using the default colour, and the black pixel checked below
		// shows that colour is opaque black; column 1 stays transparent, so the red screen shows
		// through at (1,1).
		frame.getGraphics().fillRect(0, 0, 1, 2);
		Bitmap screen = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		screen.eraseColor(Color.RED);
		new Graphics(screen).drawImage(frame, 0, 0, 0);
		assertEquals(Color.BLACK, screen.getPixel(0, 1));
		assertEquals(Color.RED, screen.getPixel(1, 1));
	}
}
