/*
 * Keeps one lazily created table of HFont slots and routes drawing, measuring and wrapping to the
 * font in a given slot, which createFont must fill before that id is used. Strings wider than
 * their space are clipped and slid back and forth over time, so redrawing each frame shows a
 * marquee.
 */
package c2ma.android.zodiacquest.installer;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FontManager {

  HFont[] mFonts;

  static FontManager instance = null;

  private FontManager(int numMaxFonts) {
    mFonts = new HFont[numMaxFonts];
  }

  /**
   * The size passed on the first call fixes the slot count; later calls return the same instance
   * and ignore their argument.
   */
  public static FontManager getInstance(int numMaxFonts) {
    if (instance == null) {
      instance = new FontManager(numMaxFonts);
    }
    return instance;
  }

  public void setFontImage(int id, Image image) {
  }

  /**
   * Only id is used: the slot gets an HFont loaded from "/main_font" with char spacing -1.
   */
  public void createFont(int id, Image image, byte[] map, byte charWidth,
                         byte charHeight) {
    mFonts[id] = new HFont("/main_font");
    mFonts[id].setCharSpacing(-1);

  }

  public void drawString(Graphics g, int id, String string, int x, int y,
                         int anchor) {
    mFonts[id].drawString(g, string, x, y, anchor);
  }

  public void drawString(Graphics g, int id, String string, int x, int y,
                         int space, int pos) {
    int stringNeededSpace = mFonts[id].stringWidth(string);
    if (stringNeededSpace > space) {
      int og_clX = g.getClipX();
      int og_clY = g.getClipY();
      int og_clWidth = g.getClipWidth();
      int og_clHeight = g.getClipHeight();

      // For a 150-wide string in 100 of space, overflow is 15 + 50 = 65 and delay 6500 ms; below
      // 10 the delay stays 1000.
      int overflow = stringNeededSpace / 10 + (stringNeededSpace - space);
      int delay;
      if (overflow < 10) {
        delay = 1000;
      } else {
        delay = overflow * 100;
      }

      // scroll position oscillates back and forth over a period of 2 * delay
      long l = System.currentTimeMillis();
      int lm1 = (int) Math.abs(l % (delay << 1) - delay);
      int xx;

      if ((pos & Graphics.HCENTER) != 0) {
        xx = x - (space >> 1);
        lm1 -= delay / 2;
      } else if ((pos & Graphics.RIGHT) != 0) {
        xx = x - space;
      } else {
        lm1 = -lm1;
        xx = x;
      }

      // lm1 is a triangle wave over 0..delay, so lm spans 0..overflow for right anchors,
      // 0..-overflow for left, and about plus or minus overflow/2 when centered.
      int lm = overflow * lm1 / delay;

      // Only the horizontal clip narrows to the space box, and the caller's clip is restored
      // afterwards.
      g.setClip(xx, og_clY, space, og_clHeight);
      mFonts[id].drawString(g, string, x + lm, y, pos);
      g.setClip(og_clX, og_clY, og_clWidth, og_clHeight);

    } else {
      this.drawString(g, id, string, x, y, pos);
    }
  }

  public int getFontHeight(int id) {
    return mFonts[id].getHeight();
  }

  public int getStringWidth(String text, int id) {
    return mFonts[id].stringWidth(text);
  }

  public static final byte ALIGN_CENTER = Graphics.BOTTOM
      | Graphics.HCENTER;
  public static final byte ALIGN_RIGHT = Graphics.BOTTOM | Graphics.RIGHT;
  public static final byte ALIGN_LEFT = Graphics.BOTTOM | Graphics.LEFT;

  public Vector wrapText(int id, String text, int bounds) {

    byte[] prestring = mFonts[id].getFromString(text);
    mFonts[id].doLinebreaks(prestring, bounds);

    Vector l = new Vector();

    // Scanning starts at 4, skipping the first four bytes, and each line copy keeps four leading
    // zero bytes before toString.
    int k = 4;
    int t = 4;
    for (; t < prestring.length; t++) {
      // line feed or carriage return ends a line
      if (prestring[t] == 10 || prestring[t] == 13) {
        // Back-to-back breaks such as CR LF produce an empty line between them.
        if (t > k) {
          byte nt[] = new byte[t - k + 4];
          for (int i = 0; i < t - k; i++) {
            nt[i + 4] = prestring[i + k];
          }
          l.addElement(mFonts[id].toString(nt));
        } else {
          l.addElement("");
        }

        k = t + 1;
      }
    }
    // Text after the last break becomes the final line; a trailing break adds no empty line.
    if (k != t) {
      byte nt[] = new byte[t - k + 4];
      for (int i = 0; i < t - k; i++) {
        nt[i + 4] = prestring[i + k];
      }
      l.addElement(mFonts[id].toString(nt));
    }

    return l;

  }

}
