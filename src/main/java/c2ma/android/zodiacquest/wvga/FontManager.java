package c2ma.android.zodiacquest.wvga;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Font manager class
 * Handles drawing of scrolled and multiline text
 */

public class FontManager {
	/** Align to the bottom centre */
	public static final byte ALIGN_CENTER = 33;
	/** Align to the bottom left corner */
	public static final byte ALIGN_LEFT = 36;
	/** Align to bottom right corner */
	public static final byte ALIGN_RIGHT = 40;
	/** Fonts list */
	HFont[] mFonts;
	
	/**
	 * Singleton
	 */
	static FontManager instance = null;
	private FontManager(int num) {
		mFonts = new HFont[num];
	}
	
	/**
	 * num only sizes the array on the first call; later calls return the existing instance and
	 * ignore num.
	 */
	public static FontManager getInstance(int num) {
		if (instance == null) {
			instance = new FontManager(num);
		}
		return instance;
	}
	
	/**
	 * Every index gets the same "/main_font" with spacing -1; image, cols and the align bytes are
	 * ignored.
	 */
	public void createFont(int index, Image image, byte[] cols, byte alignX, byte alignY) {
		mFonts[index] = new HFont("/main_font");
		mFonts[index].setCharSpacing(-1);
	}
	
	/** Draw string using font index */
	public void drawString(Graphics g, int fontIndex, String str, int x,
			int y, int anchor) {
		mFonts[fontIndex].drawString(g, str, x, y, anchor);
	}

	/** Draw String with clipping, if it's width exceed specified clip width then it will scroll */
	public void drawString(Graphics g, int fontIndex, String str, int x,
			int y, int clipWidth, int anchor) {
		int strWidth = mFonts[fontIndex].stringWidth(str);
		if (strWidth > clipWidth) {
			int oldX = g.getClipX();
			int oldY = g.getClipY();
			int oldWidth = g.getClipWidth();
			int oldHeight = g.getClipHeight();
			// Adds 10% so the scroll runs past the text end. Example: width 200, clip 150 gives
			// 220, dx 70, scrollStep 7000 ms.
			strWidth += strWidth / 10;
			int dx = strWidth - clipWidth; 
			int scrollStep;
			// A small overflow still gets a one second swing.
			if (dx < 10) {
				scrollStep = 1000;
			} else {
				scrollStep = dx * 100;
			}
			
			// Time within one full back-and-forth cycle of 2 * scrollStep ms.
			int xOfs = (int) (System.currentTimeMillis() % (scrollStep << 1));
			//back and forth offset in range 0..scrollStep
			xOfs = (int) Math.abs(xOfs - scrollStep);
			//offset of the string
			if ((anchor & Graphics.HCENTER) != 0) {
				g.setClip(x - (clipWidth >> 1), oldY, clipWidth, oldHeight);
				// Centred text swings from -scrollStep/2 to +scrollStep/2 around x.
				xOfs -= scrollStep / 2;
			} else if ((anchor & Graphics.RIGHT) != 0) {
				g.setClip(x - clipWidth, oldY, clipWidth, oldHeight);
			} else {
				g.setClip(x, oldY, clipWidth, oldHeight);
				xOfs = -xOfs;
			}
			// xOfs * dx / scrollStep maps the time offset onto 0..dx pixels.
			xOfs *= dx;
			mFonts[fontIndex].drawString(g, str, x + (xOfs / scrollStep), 
					y, anchor);
			
			// Restores the caller's clip, which the scrolling draw narrowed.
			g.setClip(oldX, oldY, oldWidth, oldHeight);
		} else {
			drawString(g, fontIndex, str, x, y, anchor);
		}
	}

	/** Get height of the font */
	public int getFontHeight(int fontIndex) {
		return mFonts[fontIndex].getHeight();
	}

	/** Get string width using specific font */
	public int getStringWidth(String text, int fontIndex) {
		return mFonts[fontIndex].stringWidth(text);
	}
	
	/** Does nothing */
	public void setFontImage(int i, Image im) {
	}
	
	/**
	 * Wrap text (wide text will be cut to multiple lines if needed).
	 * @param fontIdx - Index of used font
	 * @param str - String
	 * @param maxWidth - Maximal line width
	 * @return List of lines
	 */
	public Vector wrapText(int fontIdx, String str, int maxWidth) {
		int i;
		int lastBreak;
		byte[] chars = mFonts[fontIdx].getFromString(str);
		
		mFonts[fontIdx].doLinebreaks(chars, maxWidth);
		Vector strings = new Vector();
		// character data starts after a 4 byte header; lines end at 10 or 13
		for (i = 4, lastBreak = 4; i < chars.length; i++) {
			if (chars[i] == 10 || chars[i] == 13) {
				// Two breaks in a row give an empty line.
				if (i > lastBreak) {
					// The first 4 bytes of each line buffer are left zero as the header.
					byte[] lineChars = new byte[(i - lastBreak) + 4];
					for (int j = 0; j < i - lastBreak; j++) {
						lineChars[j + 4] = chars[j + lastBreak];
					}
					strings.addElement(mFonts[fontIdx].toString(lineChars));
				} else {
					strings.addElement("");
				}
				lastBreak = i + 1;
			}
		}
		// Text after the last break becomes the final line; text ending in a break adds none.
		if (lastBreak != i) {
			byte[] lineChars = new byte[(i - lastBreak) + 4];
			for (int j = 0; j < i - lastBreak; j++) {
				lineChars[j + 4] = chars[j + lastBreak];
			}
			strings.addElement(mFonts[fontIdx].toString(lineChars));
		}
		return strings;
	}
}
