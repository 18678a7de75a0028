/*
 * Keeps a fixed-size array of HFont objects behind a lazily created single instance and forwards
 * drawing, measuring and wrapping to the font at a given index. createFont must fill a slot before
 * any other call uses that index, or the array lookup finds a null entry. The width-limited
 * drawString slides text that is wider than its box back and forth over time, clipping to the box
 * and then restoring the previous clip.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontManager 
{
	public static final byte ALIGN_LEFT   = 36;
	public static final byte ALIGN_CENTER = 33;
	public static final byte ALIGN_RIGHT  = 40;

	HFont [] mFonts;
	static FontManager instance = null;

	private FontManager(int size)
	{
		mFonts = new HFont[size];
	}

	/**
	 * The size only counts on the first call; later calls return the same instance whatever size
	 * they pass.
	 */
	public static FontManager getInstance(int size)
	{
		if(instance == null)
		{
			instance = new FontManager(size);
		}

		return instance;
	}

	public void createFont(int index, Image image, byte[]metrics, byte firstChar, byte lastChar)
	{
		mFonts[index] = new HFont("/main_font");
		mFonts[index].setCharSpacing(-1);
	}

	public void drawString(Graphics g, int fontIndex, String str, int x, int y, int align)
	{
		mFonts[fontIndex].drawString(g, str, x, y, align);
	}    

	public void drawString(Graphics g, int fontIndex, String str, int x, int y, int w, int align)
	{
		int sw = mFonts[fontIndex].stringWidth(str);

        if (sw > w) {

            int clipX = g.getClipX();
            int clipY = g.getClipY();
            int clipW = g.getClipWidth();
            int clipH = g.getClipHeight();

            // Scroll distance is the overflow plus a tenth of the text width, and it takes at
            // least one second; e.g. sw 150 and w 100 give 15 + 50 = 65 pixels over 6500 ms.
            int tmp   = sw / 10;
            int nScrollChars = tmp + (sw - w);
            int nScrollTime = nScrollChars < 10 ? 1000 : 100 * nScrollChars;

            // Triangle wave over twice the scroll time: it falls from nScrollTime to 0, then rises
            // back.
            int scroll = (int)Math.abs((System.currentTimeMillis() % (nScrollTime * 2)) - nScrollTime);

            int sx = x;

            // bit 1: horizontal center, bit 8: right
            if ((align & 1) != 0) {
                sx = x - (w >> 1);
                scroll -= nScrollTime / 2;
            } else if ((align & 8) != 0) {
                sx = x - w;
            } else {
                scroll = -scroll;
            }

            // Scales the time value down to pixels; for left alignment in the example above, the
            // offset swings between -65 and 0.
            scroll = (scroll * nScrollChars) / nScrollTime;

            // Only the horizontal extent is narrowed to the box; the caller's vertical clip is
            // kept.
            g.setClip(sx, clipY, w, clipH);
            mFonts[fontIndex].drawString(g, str, x + scroll, y, align);
            g.setClip(clipX, clipY, clipW, clipH);

        } else {
            drawString(g, fontIndex, str, x, y, align);
        }
    }

	public int getFontHeight(int fontIndex)
	{
		return mFonts[fontIndex].getHeight();
	}

	public void setFontImage(int fontIndex, Image image)
	{
	}

	public int getStringWidth(String str, int fontIndex)
	{
		return mFonts[fontIndex].stringWidth(str);
	}

	public Vector wrapText(int fontIndex, String in, int width)
	{
		// The font's byte form keeps its characters from offset 4, so each line copied out below
		// is rebuilt with the same 4-byte gap before toString.
		byte[] text = mFonts[fontIndex].getFromString(in);
		mFonts[fontIndex].doLinebreaks(text, width);

		// characters start at offset 4 of the byte buffers
		int ii = 4;
		int start = 4;       
		Vector v = new Vector();    
		while (ii < text.length)
		{
			byte  c = 0;
			if(ii < text.length)
			{
				 c = text[ii];
			}
			// Each byte 10 or 13 ends a line, so a CR LF pair, or two breaks in a row, also adds
			// an empty string.
			if (c == 10 || c == 13)
			{
				if (ii > start)
				{
					byte[] line = new byte[ii - start + 4];
					for (int k = 0; k < ii - start; k++)
					{
						line[k + 4] = text[start + k];
					}
					String s = mFonts[fontIndex].toString(line);
					v.addElement(s);
				} 
				else
				{
					v.addElement("");
				}
				start = ii + 1;
			}
			ii++;
		}

		// Adds any text after the last break; text that ends with a break gets no trailing entry.
		if (start != ii)
		{
			if (ii > start)
			{
				byte[] line = new byte[ii - start + 4];
				for (int k = 0; k < ii - start; k++)
				{
					line[k + 4] = text[start + k];
				}
				String s = mFonts[fontIndex].toString(line);
				v.addElement(s);
			}
		}

		return v;
	}
}
