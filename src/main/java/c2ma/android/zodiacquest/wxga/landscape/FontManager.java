/*
 * Holds one process-wide set of bitmap fonts and uses them to draw, measure and line-wrap text.
 * getInstance creates the single instance on its first call, and only that call's slot count is
 * used. createFont must fill a slot before any draw, measure or wrap call uses that index. Text
 * wider than its box is clipped to the box and scrolled back and forth over time. wrapText splits
 * text into lines at line-feed and carriage-return bytes after the font's doLinebreaks pass.
 */
package c2ma.android.zodiacquest.wxga.landscape;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontManager {

    public static final byte ALIGN_CENTER = 33;
    public static final byte ALIGN_LEFT   = 36;
    public static final byte ALIGN_RIGHT  = 40;

    HFont[] mFonts;
    static FontManager instance=null;
    private FontManager(int numFonts) {
        mFonts = new HFont[numFonts];
    }
    public static FontManager getInstance(int numFonts) {
    	if(instance==null){
    		instance=new FontManager(numFonts);
    	}
    	return instance;
    }

    public void setFontImage(int fontIdx, Image image) {

    }

    /**
     * Every slot is loaded from the "/main_font" resource with character spacing -1.
     */
    public void createFont(int fontIdx, Image image, byte[] charData, byte lineSpacing, byte charSpacing) {
        mFonts[fontIdx] = new HFont("/main_font");
        mFonts[fontIdx].setCharSpacing(-1);
    }
    
    public void drawString(Graphics g, int fontIdx, String str, int x, int y, int alignment) {
        mFonts[fontIdx].drawString(g, str, x, y, alignment);
    }
    /**
     * Strings that fit go to the plain overload; wider ones scroll inside a clip w pixels wide.
     */
    public void drawString(Graphics g, int fontIdx, String str, int x, int y, int w, int alignment) {
    	
    	int w_check=mFonts[fontIdx].stringWidth(str);
    	if( w_check>w ){
	    	
	    	int clip_x,new_x,clip_y,clip_w,clip_h;
	    	int str_w, new_w;
	    	
	    	clip_x=g.getClipX();
	    	clip_y=g.getClipY();
	    	clip_w=g.getClipWidth();
	    	clip_h=g.getClipHeight();

	    	str_w=w_check; /* str w/o clipping */
	    	// The scroll distance is the overflow plus a tenth of the string width: 200-pixel text
	    	// in a 150-pixel box scrolls 20 + 50 = 70 pixels over a 7000 ms half-period.
	    	new_w=str_w/10+(str_w-w); /* space needed to show string fully */

			int dur; /* scroll time */
			int add_x;

			/* wait a second for start and end position */
			if( new_w<10 ){
				dur=1000;
			}else{
				dur=new_w*100;
			}
			// This is a triangle wave that rises from 0 to dur and falls back over 2*dur
			// milliseconds.
			add_x=(int)Math.abs(System.currentTimeMillis()%(dur<<1)-dur);

	    	/* left edge of the clipping area */
	    	if( (alignment & Graphics.HCENTER)!=0 ){
	    		new_x=x - (w>>1);
	    		add_x=add_x-dur/2;
	    	}else if( (alignment & Graphics.RIGHT)!=0 ){
	    		new_x=x - w;
	    	}else{
	    		add_x=-add_x;
	    		new_x=x;
	    	}
			
			/* calculate deviation */
			add_x=new_w*add_x/dur;

			// Only the horizontal clip is narrowed, and the previous clip is restored after
			// drawing.
			g.setClip(new_x,clip_y,w,clip_h);
			mFonts[fontIdx].drawString(g, str, x+add_x, y, alignment);
	    	g.setClip(clip_x,clip_y,clip_w,clip_h);
    	}else{
    		drawString(g,fontIdx, str,x,y,alignment);
    	}
    }

    public int getFontHeight(int fontIdx) {
        return mFonts[fontIdx].getHeight();
    }

    public int getStringWidth(String str, int fontIdx) {
        return mFonts[fontIdx].stringWidth(str);
    }

    /**
     * Returns one String per line. A break right after another gives an empty line, and a trailing
     * break adds no final empty line.
     */
    public Vector wrapText(int fontIdx, String text, int maxWidth) {

        byte[] str = mFonts[fontIdx].getFromString(text);
        mFonts[fontIdx].doLinebreaks(str, maxWidth);

        Vector lines = new Vector();

        int lastPos = 4; // jump over size info
        int len = str.length;
        byte[] tmp;
        int i = 4;
        for (; i < len; i++) {
            // line feed or carriage return
            if (str[i] == 10 || str[i] == 13) {
                if (i > lastPos) {
                    // Each line is copied in after a blank 4-byte header slot, matching the layout
                    // that getFromString returns.
                    tmp = new byte[i - lastPos + 4];
                    for(int j=0; j<(i-lastPos); j++){
                        tmp[j+4] = str[lastPos+j];
                    }
                    lines.addElement(mFonts[fontIdx].toString(tmp));
                } else {
                    lines.addElement("");
                }
                lastPos = i+1;
            }
        }

        // the rest of the text
        if (lastPos != len) {
            tmp = new byte[i - lastPos + 4];
            for(int j=0; j<(i-lastPos); j++){
                tmp[j+4] = str[lastPos+j];
            }
            lines.addElement(mFonts[fontIdx].toString(tmp));
        }

        return lines;
    }
}
