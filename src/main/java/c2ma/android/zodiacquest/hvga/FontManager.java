/*
 * Keeps a fixed table of HFont objects indexed by font id and sends all text measuring, drawing
 * and wrapping through it. Call getInstance first, and call createFont for an index before any
 * draw, size or wrap call uses it. Text that fits is drawn plainly; wider text scrolls with time
 * inside a clip. wrapText splits line-broken font bytes into strings.
 */
package c2ma.android.zodiacquest.hvga;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontManager {
    /**
     * Shared instance; only the first getInstance call's fontCount sizes the table.
     */
    static FontManager instance = null;
    HFont[] mFonts = null;

    /**
     * Each horizontal anchor is paired with Graphics.BOTTOM (32).
     */
    public static final byte ALIGN_LEFT = 4 | 32;
    public static final byte ALIGN_RIGHT = 8 | 32;
    public static final byte ALIGN_CENTER = 1 | 32;

    private FontManager(int fontCount) {
        mFonts = new HFont[fontCount];
    }

    /**
     * Later calls return the existing instance and ignore fontCount.
     */
    public static FontManager getInstance(int fontCount) {
        if (instance == null) {
            instance = new FontManager(fontCount);
        }
        return instance;

    }

    public void setFontImage(int index, Image im) {

    }

    /**
     * Only index is used: every slot loads the same "/main_font" resource with spacing -1.
     */
    public void createFont(int index, Image im, byte[] imgData, byte fontType, byte attrs) {
        mFonts[index] = new HFont("/main_font");
        mFonts[index].setCharSpacing(-1);
    }

    // strings wider than screenWidth scroll back and forth inside a clip
    public void drawString(Graphics g, int fontId, String string, int x, int y, int screenWidth, int align) {
        if (mFonts[fontId].stringWidth(string) <= screenWidth) {
            drawString(g, fontId, string, x, y, align);
            return;
        } else {
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();

            int strW = mFonts[fontId].stringWidth(string);
            // Scroll distance is the overflow plus a tenth of the width. The period in ms is 100
            // times that, or 1000 when under 10.
            int period = (strW - screenWidth + strW / 10);
            if (period < 10) {
                period = 1000;

            } else {
                period *= 100;
            }

            // Triangle wave over time: it runs 0 up to period and back to 0 every 2*period ms.
            int ping = (int) Math.abs(System.currentTimeMillis() % (period << 1) - period);
            int nx = 0;
            // For centered text, the wave is shifted by half a period so it swings both ways. For
            // left-aligned text it is negated so the text moves left.
            if ((align & Graphics.HCENTER) != 0) {
                nx = x - (screenWidth >> 1);
                ping -= (period >> 1);
            } else if ((align & Graphics.RIGHT) != 0) {
                nx = x - screenWidth;
            } else {
                nx = x;
                ping = -ping;
            }
            // Example: strW 300 and screenWidth 200 give a distance of 130 and a period of 13000.
            // Left-aligned text then has dx from -130 to 0.
            int dx = (ping * (strW - screenWidth + strW / 10)) / period;
            // The clip is narrowed to the visible window, keeping the old vertical clip, and is
            // restored after drawing.
            g.setClip(nx, oldClipY, screenWidth, oldClipH);
            mFonts[fontId].drawString(g, string, x + dx, y, align);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    public void drawString(Graphics g, int fontId, String string, int x, int y, int align) {
        mFonts[fontId].drawString(g, string, x, y, align);
    }

    public int getFontHeight(int fontId) {
        return mFonts[fontId].getHeight();
    }

    public int getStringWidth(String string, int fontId) {
        return mFonts[fontId].stringWidth(string);
    }

    // text bytes start at offset 4
    public Vector wrapText(int fid, String mission, int status_w) {
        // Line breaks are inserted for width status_w, then the buffer is cut at each '\n' or
        // '\r'.
        byte[] msg = mFonts[fid].getFromString(mission);
        mFonts[fid].doLinebreaks(msg, status_w);
        int count = 0;

        HFont font = mFonts[fid];
        Vector strings = new Vector();
        int start = 4;
        int end = 4;
        while (end < msg.length) {
            if ((msg[end] == '\n') || (msg[end] == '\r')) {
                if ((end - start) > 0) {
                    // Four leading zero bytes keep the same header layout that toString expects.
                    // "\r\n" yields an extra empty line.
                    byte[] next = new byte[end - start + 4];
                    for (count = 0; count < (end - start); count++) {
                        next[count + 4] = msg[start + count];
                    }
                    strings.addElement(font.toString(next));
                } else {
                    strings.addElement("");
                }
                start = end + 1;
            }
            end++;
        }
        // Example: "ab\ncd" gives "ab" in the loop and "cd" here. A trailing newline adds no empty
        // string.
        if (start != end) {
            byte[] next = new byte[end - start + 4];
            for (count = 0; count < (end - start); count++) {
                next[count + 4] = msg[start + count];
            }
            strings.addElement(font.toString(next));
        }

        return strings;
    }
}
