/*
 * Draws, measures and wraps text through HFont objects held in a fixed-size table indexed by tag,
 * behind one shared instance. Callers get the instance, fill slots with createFont, then pass the
 * tag to the other methods; a tag whose slot was never filled is null and throws. Text wider than
 * a given box scrolls back and forth inside a temporary clip.
 */
package c2ma.android.zodiacquest.qhd;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontManager {
    static FontManager instance = null;

    HFont[] mFonts;

    public static final byte ALIGN_CENTER = 33, ALIGN_LEFT = 36, ALIGN_RIGHT = 40;

    private FontManager(int fonts) {
        mFonts = new HFont[fonts];
    }

    /**
     * The slot count matters only on the first call; later calls return the existing instance
     * whatever count they pass.
     */
    public static FontManager getInstance(int fonts) {
        if (instance == null)
            return instance = new FontManager(fonts);

        return instance;
    }

    /**
     * Loads the /main_font resource into the slot with character spacing -1; the image, data and
     * range arguments are not read.
     */
    public void createFont(int tag, Image img, byte[] data, byte start, byte end) {
        mFonts[tag] = new HFont("/main_font");
        mFonts[tag].setCharSpacing(-1);
    }

    public void setFontImage(int tag, Image font) {
    }

    public void drawString(Graphics g, int tag, String str, int x, int y, int anchor) {
        mFonts[tag].drawString(g, str, x, y, anchor);
    }

    public void drawString(Graphics g, int tag, String str, int x, int y, int equWidth, int anchor) {
        int width = mFonts[tag].stringWidth(str);
        if (width > equWidth) {
            int cx = g.getClipX(), cy = g.getClipY();
            int cw = g.getClipWidth(), ch = g.getClipHeight();
            // Scroll range is the overflow plus a tenth of the width, e.g. width 120 in a 100 px
            // box gives 20+12=32 px and a 3200 ms sweep; ranges under 10 px sweep in 1000 ms.
            int MAX_WORD_OFFSET = (width - equWidth) + (width / 10);
            int FRAME_TIME = MAX_WORD_OFFSET < 10 ? 10 * 100 : MAX_WORD_OFFSET * 100;
            // Ping-pong scroll offset for text wider than the available width
            int word_offset = (int) Math.abs((System.currentTimeMillis() % (FRAME_TIME << 1)) - FRAME_TIME);
            int xClip = x;

            // In that example centred text swings from -16 to +16 px, right-anchored text from 0
            // to +32, and any other anchor from 0 to -32, after the scaling below.
            if ((anchor & Graphics.HCENTER) != 0) {
                xClip = xClip - (equWidth >> 1);
                word_offset = word_offset - (FRAME_TIME / 2);

            } else if ((anchor & Graphics.RIGHT) != 0) {
                xClip = xClip - equWidth;
            } else {
                xClip = x;
                word_offset = 0 - word_offset;
            }

            word_offset = (word_offset * MAX_WORD_OFFSET) / FRAME_TIME;
            // The clip spans only the box horizontally, keeps the earlier vertical clip, and is
            // put back right after drawing.
            g.setClip(xClip, cy, equWidth, ch);
            mFonts[tag].drawString(g, str, x + word_offset, y, anchor);

            g.setClip(cx, cy, cw, ch);

        } else {
            drawString(g, tag, str, x, y, anchor);
        }
    }

    public int getFontHeight(int tag) {
        return mFonts[tag].getHeight();
    }

    public int getStringWidth(String str, int tag) {
        return mFonts[tag].stringWidth(str);
    }

    /**
     * Each line is rebuilt behind an empty 4-byte header for HFont.toString. A break directly
     * after another, as in CR then LF, adds an empty string, so a, CR, LF, b gives a, empty, b;
     * text after the last break forms a final line, and a trailing break adds nothing.
     */
    public Vector wrapText(int tag, String str, int width) {
        byte[] text = mFonts[tag].getFromString(str);
        mFonts[tag].doLinebreaks(text, width);

        Vector out = new Vector();
        int paraBegin = 4;
        int i = 4;
        // Text data starts after a 4-byte header; split on newline (10) and carriage return (13)
        for (; i < text.length; i++) {
            if ((text[i] == 10) || (text[i] == 13)) {
                if (i > paraBegin) {
                    byte[] line = new byte[4 + (i - paraBegin)];
                    for (int j = 0; j < i - paraBegin; j++)
                        line[j + 4] = text[paraBegin + j];
                    out.addElement((String) mFonts[tag].toString(line));
                } else {
                    out.addElement("");
                }
                paraBegin = i + 1;
            }
        }
        if (paraBegin != i) {
            byte[] line = new byte[4 + (i - paraBegin)];
            for (int j = 0; j < i - paraBegin; j++)
                line[j + 4] = text[paraBegin + j];
            out.addElement((String) mFonts[tag].toString(line));
        }
        return out;
    }
}
