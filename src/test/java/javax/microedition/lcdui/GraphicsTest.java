/*
 * Checks the MIDP Graphics layer as it draws onto a 20x20 ARGB bitmap: anchor flags that place
 * images and regions, a restored clip replacing the current one, clip reset, and a colour filter
 * on the paint. JUnit builds a new instance for each test method, so each test starts with a fresh
 * transparent screen and its own Graphics.
 */
package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import c2ma.android.AndroidTools;
import c2ma.android.HostRunner;

import javax.microedition.lcdui.game.Sprite;

import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(HostRunner.class)
public class GraphicsTest
{
	private final Bitmap screen = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
	private final Graphics g = new Graphics(screen);

	/**
	 * Builds an immutable Image over a bitmap filled with one ARGB colour, so pixel checks can
	 * tell drawn areas from the transparent screen.
	 */
	private static Image solid(int w, int h, int argb)
	{
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(argb);
		return new Image(b);
	}

	@Test
	public void anchorsPlaceImagesAndRegions()
	{
		Image red = solid(4, 4, Color.RED);
		g.drawImage(red, 1, 1, 0);
		// HCENTER|VCENTER puts the image's middle on (10,10), so the 4x4 square covers 8..11 on
		// both axes and 7 and 12 stay empty.
		g.drawImage(red, 10, 10, Graphics.HCENTER | Graphics.VCENTER);
		// RIGHT|BOTTOM makes (20,20) the outer corner, so the square covers 16..19, the last four
		// pixels of the screen.
		g.drawImage(red, 20, 20, Graphics.RIGHT | Graphics.BOTTOM);
		assertEquals(0, screen.getPixel(0, 0));
		assertEquals(Color.RED, screen.getPixel(1, 1));
		assertEquals(Color.RED, screen.getPixel(4, 4));
		assertEquals(0, screen.getPixel(5, 5));
		assertEquals(0, screen.getPixel(7, 7));
		assertEquals(Color.RED, screen.getPixel(8, 8));
		assertEquals(Color.RED, screen.getPixel(11, 11));
		assertEquals(0, screen.getPixel(12, 12));
		assertEquals(0, screen.getPixel(15, 15));
		assertEquals(Color.RED, screen.getPixel(16, 16));
		assertEquals(Color.RED, screen.getPixel(19, 19));

		// the right half of a red|blue strip, right-aligned at the top edge
		Image strip = Image.createImage(8, 4);
		Graphics sg = strip.getGraphics();
		sg.setColor(0xFF0000);
		sg.fillRect(0, 0, 4, 4);
		sg.setColor(0x0000FF);
		sg.fillRect(4, 0, 4, 4);
		// The source rectangle starts at x=4, which is the blue half, and TOP|RIGHT ends it at
		// x=20, so it lands on 16..19 and pixel 15 stays empty.
		g.drawRegion(strip, 4, 0, 4, 4, Sprite.TRANS_NONE, 20, 0, Graphics.TOP | Graphics.RIGHT);
		assertEquals(0, screen.getPixel(15, 0));
		assertEquals(Color.BLUE, screen.getPixel(16, 0));
		assertEquals(Color.BLUE, screen.getPixel(19, 3));
	}

	@Test
	public void restoredClipReplacesTheClipAndResetOpensTheSurface()
	{
		g.setClip(10, 10, 5, 5);
		// The first clip is saved here so it can be set again after a smaller clip has replaced
		// it.
		int x = g.getClipX(), y = g.getClipY(), w = g.getClipWidth(), h = g.getClipHeight();
		g.setClip(0, 0, 5, 5);
		// restored as the font code does: the new clip is not cut by the old one
		g.setClip(x, y, w, h);
		g.setColor(0x00FF00);
		g.fillRect(0, 0, 20, 20);
		// Pixel (2,2) lies inside the 0,0,5,5 clip, so it staying empty shows that clip was
		// replaced rather than merged with the restored one.
		assertEquals(0, screen.getPixel(2, 2));
		assertEquals(0, screen.getPixel(9, 10));
		assertEquals(Color.GREEN, screen.getPixel(10, 10));
		assertEquals(Color.GREEN, screen.getPixel(14, 14));
		assertEquals(0, screen.getPixel(15, 15));

		// After the reset the full 20x20 surface takes drawing again, corners included.
		g._resetClip();
		g.fillRect(0, 0, 20, 20);
		assertEquals(Color.GREEN, screen.getPixel(0, 0));
		assertEquals(Color.GREEN, screen.getPixel(19, 19));
	}

	@Test
	public void colourFilterOnThePaintChangesDrawnImages()
	{
		screen.eraseColor(Color.BLACK);
		Image white = solid(2, 2, Color.WHITE);
		// The filter colour has alpha 0x80, so white drawn onto black comes out at about half
		// intensity; the test accepts a red channel from 0x61 to 0x9F rather than one exact value.
		AndroidTools.setPorterDuffColorFilter(g, 0x80FFFFFF, AndroidTools.PorterDuff_MULTIPLY);
		g.drawImage(white, 0, 0, 0);
		// Once the filter is removed, the second image must keep its full white.
		AndroidTools.removeColorFilter(g);
		g.drawImage(white, 10, 0, 0);
		int half = Color.red(screen.getPixel(0, 0));
		assertTrue("half-charged segment: " + half, half > 0x60 && half < 0xA0);
		assertEquals(Color.WHITE, screen.getPixel(10, 0));
	}
}
