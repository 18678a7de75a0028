package c2ma.android.zodiacquest.qvga;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontManager {
    
    /**
     * Every alignment anchors at the bottom edge; the MIDP flag sums fit in a byte.
     */
    public static final byte ALIGN_CENTER = Graphics.BOTTOM | Graphics.HCENTER;
    public static final byte ALIGN_LEFT = Graphics.BOTTOM | Graphics.LEFT;
    public static final byte ALIGN_RIGHT = Graphics.BOTTOM | Graphics.RIGHT;
 
    HFont mFonts[];

    //single instance
    static FontManager instance = null;
    
    
    /**
     * Init Font manager. This constructor is private because its use factory method
     * Use getInstance instead
     */
    private FontManager(int numOfFonts){
        mFonts = new HFont[numOfFonts];
    }
 
    /**
     * Factory method for FontManager
     * @param numOfFonts number of initial fonts to loaded by Font manager
     * @return instance of FontManager
     */
    public static FontManager getInstance(int numOfFonts){
        if (instance == null){
            instance = new FontManager(numOfFonts);
        }
        return instance;
    }
    
    public void setFontImage(int resourceIndex, Image image) {
    }
    
    /**
     * Creates the font at the given index from the "/main_font" resource.
     * The image and metric arguments are not used.
     * 
     * @param resourceIndex Index of resource that have this Font
     */
    public void createFont(int resourceIndex, Image fontImage,byte [] metadata, byte lineHeight, byte spaceWidth) {
        
        // resourceIndex must be below the size given to the first getInstance call.
        mFonts[resourceIndex] = new HFont("/main_font");
        mFonts[resourceIndex].setCharSpacing(-1);
    }
    
    /**
     * Splits at every LF or CR. Two breaks in a row, CR LF included, give an empty line, and a
     * trailing break adds none. Example: "ab\ncd" yields "ab" and "cd".
     */
    public Vector wrapText(final int fontIndex, final String text, final int width) {
       
       byte[] bufWrap = mFonts[fontIndex].getFromString(text);
       mFonts[fontIndex].doLinebreaks(bufWrap, width);
       
       // text bytes start after a 4 byte header
       int start = 4;
       int offset = start;
       Vector lines = new Vector();
       for (;
          offset < bufWrap.length;
          offset++) {
          if (((bufWrap[offset] == 10) || (bufWrap[offset] == 13))) {
             if (offset > start) {
                // Each line copy keeps the same 4-byte header offset as bufWrap, with the header
                // bytes left zero.
                final byte[] tmp = new byte[4 + (offset - start) ];
                for (int i = 0; i < offset - start; i++) {
                   tmp [i + 4] = bufWrap[start + i];
                }
                
                lines.addElement(mFonts[fontIndex].toString(tmp));
             } else {
                lines.addElement("");
             }
             start = offset+1;
          }
       }
            
       if (offset != start) {
          final byte[] tmp = new byte[4 + (offset - start) ];
          for (int i = 0; i < offset - start; i++) {
             tmp [i + 4] = bufWrap[start + i];
          }
          lines.addElement(mFonts[fontIndex].toString(tmp));
       }
       
       return lines;       
    }
    

    public void drawString(final Graphics g, final int resourceIndex, final String str,
                           int x, int y,  final int align) {
        
        mFonts[resourceIndex].drawString(g, str, x, y, align);
    }
    
    
    /**
     * Draws the string; when it is wider than width it is clipped
     * and scrolled back and forth over time.
     */
    public void drawString(final Graphics g, final int resourceIndex, final String str,
            final int x, final int y, final int width, final int align) {
        
       FontManager tmpFont = this;
       int stringWidth = tmpFont.getStringWidth(str,resourceIndex);
       
       if (stringWidth > width) {
                             
          int clipX = g.getClipX();
          int clipY = g.getClipY();
          int clipWidth = g.getClipWidth();
          int clipHeight = g.getClipHeight();
                    
          // Overshoot by a tenth of the string width, then sweep at 100 ms per pixel. Example:
          // width 150 in a 100 box gives deltaX 65 and a 6500 ms sweep.
          int deltaX = stringWidth - width;
                    
          int deltaRoundUp = stringWidth / 10;
          
          deltaX += deltaRoundUp;
          
          //The sequence will last at least 1000ms for short strings.
          int sequenceTime = (deltaX < 10) ? 1000 : (deltaX * 100);
          
          long time = System.currentTimeMillis();
          // Triangle wave that falls from sequenceTime to 0 and rises back over two sequence
          // times.
          int tick = (int) (Math.abs(((time % (sequenceTime << 1)) - sequenceTime)));
             
          int delta = 0;
                                    
          int newClipX = 0;
          if ((align & Graphics.HCENTER) != 0) {
             newClipX = x - (width >> 1);
             // Centered text shifts from -deltaX/2 to +deltaX/2. Right alignment sweeps 0..deltaX
             // and left alignment sweeps -deltaX..0.
             delta = ((deltaX * (tick - (sequenceTime / 2))) / sequenceTime); 
          } else if ((align & Graphics.RIGHT) != 0) {
             newClipX = x - width;
             delta = ((deltaX * tick) / sequenceTime); 
          } else { // left aligned
             newClipX = x;
             delta = ((deltaX * (-tick)) / sequenceTime); 
          }
                    
          // setClip replaces the clip rather than intersecting it; only the horizontal range is
          // set to the box.
          g.setClip(newClipX, clipY, width, clipHeight);
          
          mFonts[resourceIndex].drawString(g, str, x + delta, y, align);
          
          // Restore the caller's clip so later drawing is not cut to the box.
          g.setClip(clipX, clipY, clipWidth, clipHeight);
       } else {
          drawString(g, resourceIndex, str, x, y, align);
       }
    }
    
    public int getStringWidth(String str, int resourceIndex ) {
        
        return mFonts[resourceIndex].stringWidth(str);
    }
    
    public int getFontHeight(int fontIndex) {
       
       return mFonts[fontIndex].getHeight();
    }
}
