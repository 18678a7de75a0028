package c2ma.android.zodiacquest.wqvga;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontManager {

	public final static byte 	ALIGN_LEFT   	=36;
	public final static byte 	ALIGN_RIGHT		=40;
	public final static byte 	ALIGN_CENTER  	=33; // 0x21
	
	HFont			mFonts[];
	
	private FontManager(int numFonts){
		mFonts = new HFont[numFonts];
	}

	static FontManager instance = null;
	/**
	 * numFonts only sizes the font array on the first call; later calls return the existing
	 * instance whatever they pass.
	 */
	public static FontManager getInstance(int numFonts){
		if (instance==null){
			instance = new FontManager(numFonts);
			return instance;
		}
		else{
			return instance;
		}
	}
	
	/**
	 * Every slot loads the same "/main_font" resource; the image, details and char range arguments
	 * are not read here.
	 */
	public void createFont(int pos, Image fontImg, byte[] fontDetails, byte minChar, byte maxChar) {
		mFonts[pos] = new HFont("/main_font");
		mFonts[pos].setCharSpacing(-1);
	}
	
	public void setFontImage(int pos, Image fontImg) {
	}
	
	public void drawString(Graphics g, int pos, String str, int x, int y, int width) {
		mFonts[pos].drawString(g, str, x, y, width);
	}
	
	public void drawString(Graphics g, int pos, String str, int x, int y, int width, int style) {
		int textWidth = mFonts[pos].stringWidth(str);
		if (textWidth > width){
			int cx, cy, cw, ch;
			cx = g.getClipX();
			cy = g.getClipY();
			cw = g.getClipWidth();
			ch = g.getClipHeight();

			// Text wider than the box scrolls back and forth. Example: textWidth 200, width 150
			// gives dv 50, max_dv 70, delay 7000 ms, and elapsed is a triangle wave from 0 to 7000
			// over 14 s.
			int dv = textWidth - width;
			int max_dv = dv + textWidth/10;
			// Short overshoots under 10 px still use a 1000 ms half period.
			int delay = (max_dv >= 10 ? (int)(max_dv*100) : 1000);
			int elapsed = (int)(Math.abs(System.currentTimeMillis()%(2*delay)-delay));
			int offset = 0;
			int clipLeft;
			// scroll the text back and forth inside the clip area
			if ((style & Graphics.HCENTER) != 0) {
				clipLeft = x - (width>>1);
				// Centred text is shifted by half a period so the offset swings around the centre
				// rather than starting at one end.
				elapsed -= delay/2;
			} else if ((style & Graphics.RIGHT) != 0) {
				clipLeft = x - width;
			} else {
				elapsed = -elapsed;
				clipLeft = x;
			}
			offset = max_dv*elapsed/delay;
			// Only the horizontal clip is narrowed; the caller's clip is restored afterwards.
			g.setClip(clipLeft, cy, width, ch);
			mFonts[pos].drawString(g, str, x+offset, y, style);
			g.setClip(cx, cy, cw, ch);
		}
		else
			drawString(g, pos, str, x, y, style);
	}
	
	public int getFontHeight(int pos) {
		return mFonts[pos].getHeight();
	}

	public int getStringWidth(String str, int pos) {
		return mFonts[pos].stringWidth(str);
	}

	/**
	 * Splits at each '\n' or '\r'. An empty line yields "", so "\r\n" gives an extra empty entry.
	 */
	public Vector wrapText(int pos, String str, int line_length) {
		byte[] tempdata = mFonts[pos].getFromString(str);
		
		mFonts[pos].doLinebreaks(tempdata,line_length);
		
		int line_start=4; // text data starts after the first 4 bytes
		int i;
		Vector out = new Vector();
		
		// scan the text for line breaks
		for(i=4;(i<tempdata.length);i++) 
		{
			//new line found
			if((tempdata[i]=='\n')||(tempdata[i]=='\r')) 
			{
				//there is a string in this line
				if (i>line_start) 
				{
					//convert data from line to string
					byte[] temp = new byte[i-line_start+4];
					// Each line is copied after 4 leading zero bytes, the header size the font's
					// buffers use.
					for(int j=0;j<i-line_start;j++)
						temp[j+4] = tempdata[j+line_start];
					

					// push that string in string vector
					out.addElement(mFonts[pos].toString(temp));
				}
				else // no string in this line
				{
					out.addElement("");
				}
				
				line_start = i+1;
			}
		}
		
		// if there's some remaining string to add
		if (line_start!=i) {
			// push that string in string vector
			byte[] temp = new byte[i-line_start+4];
			// Text after the last break becomes the final line; a trailing break adds no empty
			// line.
			for(int j=0;j<i-line_start;j++)
				temp[j+4] = tempdata[j+line_start];
			out.addElement(mFonts[pos].toString(temp));
		}
		
		return out;
	}
	
}
