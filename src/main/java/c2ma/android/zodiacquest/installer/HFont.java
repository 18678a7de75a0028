/*
 * Renders text with a bitmap font whose glyphs are cut from one PNG atlas and whose metrics come
 * from a binary stream parsed by readBin. Text is held as byte strings of four metadata bytes (the
 * width last wrapped for and the line count) followed by one byte per character: bytes below 0x80
 * are ASCII, and higher bytes select extra glyphs or composite characters listed in extend_map.
 * getFromString and getFromRes build these strings, doLinebreaks writes CR bytes so they fit a
 * width, and drawText aligns, clips and draws them glyph by glyph, packing height, width and
 * scroll flags into its int result. generateColors can derive recoloured copies of the atlas by
 * rewriting the PNG palette, and setCurrentColor picks one. The clip fields are filled at the
 * start of each drawText call and put back before it returns.
 */
package c2ma.android.zodiacquest.installer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import c2ma.android.J2MEProxy;

/**
 * Per-instance state is the font's metrics, its atlas or shaded atlases, and the clip saved by the
 * current drawText call; only the resource stream and its first resource number are static and
 * shared by all instances.
 */
public class HFont {

    /**
     * Negative colour codes understood by decodeColour; any other negative value is taken as RGB
     * in its low 24 bits. COLOUR_WHITE and COLOUR_NO_CHANGE share -1, so decodeColour treats both
     * as white.
     */
    static final int COLOUR_WHITE = -1;
    static final int COLOUR_NO_CHANGE = -1;
    static final int COLOUR_RED = -2;
    static final int COLOUR_GREEN = -3;
    static final int COLOUR_BLUE = -4;
    static final int COLOUR_YELLOW = -5;
    static final int COLOUR_MAGENTA = -6;
    static final int COLOUR_CYAN = -7;
    static final int COLOUR_LIGHT_GREY = -8;
    static final int COLOUR_MID_GREY = -9;
    static final int COLOUR_BLACK = -12;
    static final int COLOUR_DARK_GREY = -11;
    static final int COLOUR_MID_GREY_INVERSE = -10;
    /**
     * The _INVERSE codes also get SHADING_INVERT_FLAG from decodeColour, which makes applyColour
     * invert each channel.
     */
    static final int COLOUR_BLACK_INVERSE = -14;
    static final int COLOUR_DARK_GREY_INVERSE = -13;
    /**
     * Starting register for the PNG chunk CRC in recolourPalette; the same value is XORed into the
     * finished result.
     */
    protected static final long png_crc_reset = 0xFFFFFFFFL;

    public static final boolean HFONT_COLORS = false;
    public static final boolean HFONT_DEBUG = false;
    public static final boolean HFONT_DEBUG_FULL = false;

    public static final int HFONT_HEIGHT = 0x000002FF;
    /**
     * Flag to indicate whether there is more text above the displayed portion
     * of the rendered text
     */
    public static final int HFONT_CANSCROLLUP = 0x00200000;
    /**
     * Flag to indicate whether there is more text below the displayed portion
     * of the rendered text
     */
    public static final int HFONT_CANSCROLLDOWN = 0x00400000;
    /**
     * Indexes into a byte string's header: bytes 0 and 1 hold the width doLinebreaks last wrapped
     * for (the high byte masked with 0x7F when read) and byte 2 the line count it found. META is
     * the header length, and every body index is offset by it.
     */
    private static final int META_WIDE_HI = 0x00000000;
    private static final int META_WIDE_LO = 0x00000001;
    private static final int META_LINES = 0x00000002;
    public static final int META = 4;
    /**
     * Bit 24, above the three RGB bytes; decodeColour adds it for the _INVERSE codes and
     * applyColour tests it.
     */
    static final int SHADING_INVERT_FLAG = 0x01000000;
    static final int FLAG_HOMAGE_NO_RT_DEPACK = -1;
    /**
     * Byte values tested in text bodies; CR is also what doLinebreaks writes at wrap points.
     */
    public static final byte bCR = (byte) 0x0D;
    public static final byte bLF = (byte) 0x0A;
    public static final byte bSPACE = (byte) 0x20;
    public static final byte bXTEND = (byte) 0x80;

    // PNG chunk types
    static final int PNG_IEND = 1229278788;
    /**
     * Each chunk type is its four ASCII letters read as one big-endian int, which is what
     * DataInputStream.readInt returns for the type field; for example 'I', 'E', 'N', 'D' give
     * 0x49454E44.
     */
    static final int PNG_PLTE = 1347179589;
    static final int PNG_foNt = 1718570612;
    static final int PNG_tRNS = 1951551059;

    /**
     * Running CRC register for recolourPalette; it is reset on each call, so only the last
     * computed CRC remains.
     */
    protected long png_crc;
    private static long[] png_laCRC = new long[256];

    static {
        // Builds the 256-entry CRC-32 table used by PNG with the reflected polynomial 0xedb88320:
        // each byte value is shifted right eight times, XORing in the polynomial whenever the bit
        // shifted out is 1.
        int ci, cj;
        long lc;

        // Make the table for a fast CRC.
        for (ci = 0; ci < 256; ci++) {
            lc = (long) ci;
            for (cj = 0; cj < 8; cj++) {
                if ((lc & 1L) != 0) {
                    lc = 0xedb88320L ^ (lc >> 1);
                } else {
                    lc >>= 1;
                }
            }
            png_laCRC[ci] = lc;
        }
    }

    /**
     * Atlas that drawGlyph cuts regions from; when shades were generated it is one of fntImage,
     * swapped by setCurrentColor.
     */
    private Image glyphs;
    /**
     * Per-glyph metrics indexed by glyph number: printable ASCII from 0 (space) to glyphs_std - 1,
     * then the glyphs_extra extra glyphs. xpos and ypos are read as unsigned atlas coordinates
     * from 0 to 255, offsets is added to the line top, and gwidth holds chars_extend more entries
     * from glyphs_all on with each composite's width.
     */
    private byte[] xpos, ypos, heights, gwidth, offsets;
    private int glyphs_std, glyphs_extra, glyphs_all;
    /**
     * Two chars per composite character: at the even index its two-byte UTF-8 form, such as
     * 0xC3A9, and at the next odd index the two glyph codes it is drawn from, high byte first.
     * Composite k has the text code 0x80 + glyphs_extra + k.
     */
    private char[] extend_map = null;
    private int chars_extend;
    /**
     * Font-defined spacing from the metric header; extra_horiz and extra_vert are caller-set
     * additions on top of it.
     */
    private int char_spacing;
    private int line_spacing;
    private int color = 0xFFFFFF;
    /**
     * The Graphics clip saved by saveClip at the start of drawText, with its right and bottom
     * edges; mergeClip intersects against it and restoreClip puts it back.
     */
    private int clipX, clipY, clipW, clipH, clipR, clipB;
    private int numShades = 0;
    private int curShade = 0;
    /**
     * Original atlas at index 0 plus one recoloured atlas per newCols pair, built by
     * generateColors.
     */
    private Image[] fntImage = null;
    /**
     * Advance width per unsigned text byte, including char_spacing but not extra_horiz, so every
     * layout loop adds extra_horiz per character itself.
     */
    private byte[] cwidth;
    private int extra_horiz, extra_vert;
    private static final int INTERLINESPACE = 0;
    private byte[][] rectdata;
    /**
     * ARGB value computed by applyColour from a decoded colour and an alpha.
     */
    int rectColour = 0xFFFFFF;
    private byte[] rects;
    /**
     * Resource stream shared by all instances and read by getFromRes; first_res is subtracted from
     * every resource number before it indexes the table.
     */
    private static DataInputStream stream = null;
    private static int first_res = 0;
    /**
     * Top three bits of the third header byte, set by readBin; applyColour changes rectColour only
     * when this isn't TYPE_OF_FONT_HOMAGE.
     */
    int typeOfFont = -1;
    static final int TYPE_OF_FONT_HOMAGE = 1;
    static final int TYPE_OF_FONT_PACKED = 2;
    static final int TYPE_OF_FONT_STRIPPED = 3;
    static final int TYPE_OF_FONT_RECTS = 4;
    private static final boolean HF_HOMAGE = false;
    private static final boolean HF_PACKED = true;
    private static final boolean HF_STRIPS = false;
    private static final boolean HF_RECTS = false;
    private static final boolean nbspBeforePunctuation = true;
    /**
     * Characters that doLinebreaks keeps on the same line as the word before them when a space
     * separates them.
     */
    private static final String nbspPunctuationMarks = "!?;:@/-";
    private Image[] glyphStrips;
    private int numStrips;
    static final int DEFAULT_HOMAGE_BUFFERSIZE = 32;
    private static final int BYTEMASK = 0x000000FF;
    private static final int CHARMASK = 0x0000FFFF;
    private static final boolean noColourLookup = false;

    /**
     * Reads the metrics and then the PNG from the same stream, so the atlas must follow the metric
     * data directly.
     */
    public HFont(InputStream hfbin) {
        this(hfbin, null);
    }

    /**
     * newCols, when given, holds {oldColour, newColour} pairs, and generateColors builds one
     * shaded atlas per pair. Any exception is swallowed, leaving whatever fields were set before
     * it.
     */
    public HFont(InputStream hfbin, int[][] newCols) {
        try {
            readBin(hfbin);
            if (newCols == null) {
                glyphs = Image.createImage(hfbin);
            } else {
                generateColors(hfbin, newCols);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads file + ".hf" metrics and the file + ".png" atlas; if createImage throws, the message
     * goes only to debugout, whose body is empty, and glyphs keeps its null value.
     */
    public HFont(String file) {
        readBin(file);
        try {
            glyphs = Image.createImage(file + ".png");
        } catch (Exception e) {
            debugout("createImage " + file + " Exception " + e);
        }
        debugout("Loading Font: " + file);
    }

    /**
     * The image number, colour, buffer size and shared buffer forms all end in setupHFont.
     */
    public HFont(String file, int imageNumber) {
        setupHFont(file, imageNumber, -1, DEFAULT_HOMAGE_BUFFERSIZE, null);
    }

    public HFont(String file, int imageNumber, int colour) {
        setupHFont(file, imageNumber, colour, DEFAULT_HOMAGE_BUFFERSIZE, null);
    }

    public HFont(String file, int imageNumber, int colour, int bufferSize) {
        setupHFont(file, imageNumber, colour, bufferSize, null);
    }

    public HFont(String file, int imageNumber, int colour, int bufferSize, HFont sharedBuffer) {
        setupHFont(file, imageNumber, colour, bufferSize, sharedBuffer);
    }

    public HFont(String file, int imageNumber, int bufferSize, HFont sharedBuffer) {
        setupHFont(file, imageNumber, 0, bufferSize, sharedBuffer);
    }

    /**
     * legacy passes a buffer size of -1 instead of DEFAULT_HOMAGE_BUFFERSIZE.
     */
    public HFont(String file, int imageNumber, int colour, boolean legacy) {
        // Simple Font fetcher
        if (legacy) {
            setupHFont(file, imageNumber, colour, -1, null);
        } else {
            setupHFont(file, imageNumber, colour, DEFAULT_HOMAGE_BUFFERSIZE, null);
        }
    }

    /**
     * Reads file + ".hf", then opens file + ".png" once and either decodes it directly or, with
     * newCols, hands it to generateColors; the PNG stream is closed in finally whatever happens.
     */
    public HFont(String file, int[][] newCols) {
        readBin(file);
        InputStream hfpng = null;
        try {
            hfpng = J2MEProxy.getStream(file + ".png");
            if (newCols == null) {
                glyphs = Image.createImage(hfpng);
            } else {
                generateColors(hfpng, newCols);
            }
        } catch (Exception e) {
            debugout("createImage " + file + " Exception " + e);
        } finally {
            if (hfpng != null) {
                try {
                    hfpng.close();
                } catch (IOException ioe) {
                }
            }
        }
        debugout("Loading Font: " + file);
    }

    /**
     * Converts ch to a text code the way getFromString does, then scans str from offset, forward
     * to the end or backward down to index META. It returns the array index found, or 3 (META - 1)
     * when nothing matches, so the public wrappers that subtract META report -1. A non-ASCII ch
     * with no extend_map entry becomes 0.
     */
    private int _indexOf(byte[] str, int ch, int offset, boolean fw) {
        int i = 0;
        int step = (fw) ? 1 : -1;
        if (((ch & 0x0000FFFF) >= 0x80)) {
            // Maps the UTF-16 value to its two-byte UTF-8 form to compare with extend_map; for
            // example 0xE9 gives 0x300 | 0x29 | 0xC080 = 0xC3A9.
            ch = ((ch << 2) & 0x1F00 | ch & 0x3F | 0xC080);
            for (i = 0; i < chars_extend << 1; i += 2) {
                if (ch == extend_map[i]) {
                    // Casting to byte and back to int keeps the code sign-extended, so it compares
                    // equal with the sign-extended str[offset].
                    ch = (byte) ((i >> 1) - 0x80 + glyphs_extra);
                    break;
                }
            }
            if (i >= chars_extend << 1) {
                ch = 0x00;
            }
        } else {
            ch = ch & 0x7F;
        }
        // Backward scans stop before index 3, so the last byte checked is META, the first body
        // byte.
        int end = (fw) ? str.length : 0x03;
        if (fw && offset < end || !fw && offset > end) {
            while (offset != end) {
                if (ch == str[offset]) {
                    return (offset);
                }
                offset = offset + step;
            }
        }
        return (0x03);
    }

    private static void debugout(String str) {
    }

    /**
     * Draws glyph i with its top at y plus the glyph's vertical offset and returns its width
     * without any spacing; drawText adds char_spacing and extra_horiz to advance the pen.
     */
    private int drawGlyph(Graphics g, int i, int x, int y) {
        int w = gwidth[i];
        int h = heights[i];
        y += offsets[i];
        int fx = xpos[i] & 0xFF;
        int fy = ypos[i] & 0xFF;

        g.drawRegion(glyphs, fx, fy, w, h, Sprite.TRANS_NONE, x, y,
            Graphics.LEFT | Graphics.TOP);
        return (w);
    }

    /**
     * Draws a META-prefixed byte string in the box at x, y of width w and height h, each one
     * ignored when not positive, after first skipping vecScroll pixels of lines. Alignment follows
     * the Graphics anchor flags. The result packs the drawn height in the low 10 bits (h when cut
     * off at the bottom), the widest measured line from bit 10, and the HFONT_CANSCROLLUP and
     * HFONT_CANSCROLLDOWN flags; a string with no body returns 0.
     */
    private final int drawText(Graphics g, byte[] str, int x, int y, int w, int h,
                               int vecScroll, int flags, boolean real) {

        int length = str.length;
        int deltaY = line_spacing + extra_vert;
        int stringWidth;

        if (META >= (length)) {
            stringWidth = 0;
        } else {
            // Zero flags default to top-left anchoring.
            if (flags == 0) {
                flags = Graphics.TOP | Graphics.LEFT;
            }

            if ((flags & Graphics.BASELINE) != 0) {
                // BASELINE lifts the text by three quarters of its height: a 20-pixel block moves
                // up 5 + 10 = 15 pixels.
                y -= (getHeight(str) >> 2) + (getHeight(str) >> 1);
            } else if ((flags & Graphics.BOTTOM) != 0) {
                y -= getHeight(str);
            } else if ((flags & Graphics.VCENTER) != 0) {
                y -= getHeight(str) >> 1;
            }

            // y stays the top of the text box, lineY is the top of the current line
            int lineY = y - vecScroll;

            int result;
            int c;
            int penX;

            // The clip must be saved before mergeClip, because mergeClip intersects with the saved
            // rectangle. The saved clip is put back before returning.
            saveClip(g);
            // With a positive width the box left comes from the anchor and the clip is narrowed to
            // the box, running clipH pixels down from y when no height is given. Without a width
            // the saved clip's width stands in for the box width, and the clip is narrowed only
            // when a height is given.
            if (w > 0) {
                if ((flags & Graphics.RIGHT) != 0) {
                    penX = x - w;
                } else if ((flags & Graphics.HCENTER) != 0) {
                    penX = x - (w >> 1);
                } else {
                    penX = x;
                }
                if (h > 0) {
                    mergeClip(g, penX, y, w, h);
                } else {
                    mergeClip(g, penX, y, w, clipH);
                }
            } else {
                if ((flags & Graphics.RIGHT) != 0) {
                    penX = x - clipW;
                } else if ((flags & Graphics.HCENTER) != 0) {
                    penX = x - (clipW >> 1);
                } else {
                    penX = x;
                }
                if (h > 0) {
                    mergeClip(g, penX, y, clipW, h);
                }
            }

            int maxStringWidth = 0;
            int thisLineWidth;
            int i;
            // Nothing fits when the first line's top is within line_spacing of the box bottom or
            // below it, so only the scroll-up flag is returned.
            if (h > 0) {
                if (lineY >= y + h - (deltaY - extra_vert)) {
                    restoreClip(g);
                    return HFONT_CANSCROLLUP;
                }
                result = 0;
                i = META;

                // skip the lines scrolled above the box
                while (lineY <= y - deltaY) {
                    result |= HFONT_CANSCROLLUP;
                    do {
                        c = str[i++] & 0xFF;
                    } while ((i < length)
                        && c != bCR && c != bLF);
                    if (i >= length) {
                        restoreClip(g);
                        return HFONT_CANSCROLLUP;
                    }
                    lineY += deltaY;
                }

                // A line that starts partly above the box still counts as scrolled.
                if (lineY < y) {
                    result |= HFONT_CANSCROLLUP;
                }
            } else {
                result = 0;
                i = META;
            }

            // the first line needs justifying before anything is drawn
            boolean just = (flags & (Graphics.HCENTER | Graphics.RIGHT)) != 0;

            // Bytes at or above space are drawn, CR and LF end the line, and other control bytes,
            // including the 0 that getFromString writes for unmapped characters, are skipped
            // without moving the pen.
            while (i < length) {
                c = str[i] & 0xFF;
                if (!just && c >= bSPACE) {
                    // Space draws nothing and advances by glyph 0's width, since ASCII code c maps
                    // to glyph c - 32.
                    if (c == bSPACE) {
                        penX += gwidth[0] + (char_spacing + extra_horiz);
                    } else if (c < 0x80) {
                        penX += drawGlyph(g, c - 32, penX, lineY) + (char_spacing + extra_horiz);
                    } else {
                        c -= 0x80;
                        // Codes from 0x80 up to 0x80 + glyphs_extra - 1 are extra glyphs, stored
                        // after the glyphs_std ASCII glyphs.
                        if (c < glyphs_extra) {
                            penX += drawGlyph(g, c + glyphs_std, penX, lineY) + (char_spacing + extra_horiz);
                        } else {
                            c -= glyphs_extra;
                            int b;
                            int s;

                            // composite character: draw both parts centred in its width
                            for (s = 8; s >= 0; s -= 8) {
                                // The high byte of the pair is drawn first, then the low byte, and
                                // bytes below 0x20 draw nothing. ASCII parts map to glyph b - 0x20
                                // and extended parts to glyphs_std + (b - 0x80).
                                b = extend_map[(c << 1) + 1] >> s & 0xFF;
                                if (b >= 0x20) {
                                    if (b < 0x80) {
                                        b -= 0x20;
                                    } else {
                                        b -= (0x80 - glyphs_std);
                                    }
                                    if (b < glyphs_all) {
                                        // Centring example: in a composite 8 pixels wide, a
                                        // 4-pixel accent is drawn (8 - 4) >> 1 = 2 pixels right of
                                        // the pen.
                                        drawGlyph(g, b, ((gwidth[glyphs_all + c] - gwidth[b]) >> 1) + penX, lineY);
                                    }
                                }
                            }

                            // The pen advances by the composite's stored width, not by either
                            // part's width.
                            penX += gwidth[glyphs_all + c] + (char_spacing + extra_horiz);
                        }
                    }
                } else if (just || c == bLF || c == bCR) {

                    // For anchors other than LEFT, the line starting here is measured from cwidth
                    // up to the next CR or LF, and the pen is placed so that line ends at x
                    // (RIGHT) or is centred on x (HCENTER). When entered on a break byte, that
                    // byte's own width counts as 0.
                    if ((flags & Graphics.LEFT) == 0) {
                        int n = i;
                        if (c < bSPACE) {
                            thisLineWidth = 0;
                        } else {
                            thisLineWidth = cwidth[str[i] & 0xFF] + extra_horiz;
                        }

                        while (++n < length && str[n] != bLF && str[n] != bCR) {
                            thisLineWidth += cwidth[str[n] & 0xFF] + extra_horiz;
                        }
                        // Every cwidth includes the spacing after its character, so one spacing
                        // comes off the end: three glyphs 6 pixels wide with char_spacing 1
                        // measure 3 * 7 - 1 = 20.
                        thisLineWidth -= (char_spacing + extra_horiz);

                        if (thisLineWidth > maxStringWidth) {
                            maxStringWidth = thisLineWidth;
                        }

                        // Justify this line, please.
                        if ((flags & Graphics.RIGHT) != 0) {
                            penX = x - thisLineWidth;
                        } else if ((flags & Graphics.HCENTER) != 0) {
                            penX = x - (thisLineWidth >> 1);
                        } else {
                            penX = x;
                        }
                    } else {
                        // Left-anchored lines are measured after drawing, from how far the pen
                        // moved, so this width keeps the trailing spacing.
                        thisLineWidth = penX - x;
                        if (thisLineWidth > maxStringWidth) {
                            maxStringWidth = thisLineWidth;
                        }
                        penX = x;
                    }

                    if (just) {
                        // the current character still has to be drawn
                        just = false;
                        continue;
                    }
                    lineY += deltaY;
                    // Drawing stops at the first line that starts at or past the box bottom. The
                    // result then carries h and the widest line measured so far.
                    if ((h > 0) && lineY >= y + h) {
                        restoreClip(g);
                        return HFONT_CANSCROLLDOWN | result | h | (maxStringWidth << 10);
                    }
                }

                i++;
            }

            // The last line has no break byte after it, so a left-anchored final line is measured
            // here.
            restoreClip(g);
            if ((flags & Graphics.LEFT) != 0) {
                thisLineWidth = penX - x;
                if (thisLineWidth > maxStringWidth) {
                    maxStringWidth = thisLineWidth;
                }
            }

            // Height runs from y to the bottom of the current line: two lines with deltaY 12 and
            // no scroll leave lineY = y + 12 and report 24. When that passes a given box height,
            // the box height is reported with the scroll-down flag.
            if ((h > 0) && (lineY + deltaY) > (y + h)) {
                result |= HFONT_CANSCROLLDOWN | h;
            } else {
                result |= (lineY + deltaY - y);
            }

            // drawString recovers the width with a 0x7FF mask after shifting by 10, so it is read
            // back only up to 2047, and the height must stay within the low 10 bits to keep clear
            // of it.
            result |= (((maxStringWidth)) << 10);
            stringWidth = result;
        }

        return (stringWidth);
    }

    /**
     * Copies the PNG from hfpng chunk by chunk into memory, stopping after IEND, and records where
     * the PLTE chunk starts plus a copy of its palette. It decodes the untouched copy as shade 0,
     * then for each {oldColour, newColour} pair rewrites the palette and its CRC in the buffer and
     * decodes it again as the next shade. Each rewrite starts from the saved original palette, so
     * shades don't build on each other. Shade 0 is selected at the end.
     */
    private void generateColors(InputStream hfpng, int[][] newCols) throws Exception {

        int i, chunkLength, chunkType;
        byte[] chunkData;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        DataInputStream dis = new DataInputStream(hfpng);
        byte[] palette = null;
        int palLen = 0, palPos = 0;
        boolean done = false;

        // write 8-byte header

        for (i = 0; i < 8; i++) {
            // The 8-byte PNG signature is copied without being checked.
            dos.writeByte(dis.readByte());
        }

        // now copy the rest of the original PNG, one chunk at a time,
        // and adjusting the colours of the PLTE chunk

        while (!done) {
            boolean copy = true;
            // Each chunk is a 4-byte length, a 4-byte type, the data bytes and a 4-byte CRC.
            chunkLength = dis.readInt();
            chunkType = dis.readInt();

            switch (chunkType) {
                case PNG_IEND:
                    // end of PNG, so exit after copying this one
                    done = true;
                    break;
                case PNG_PLTE:
                    // store the palette details for next time
                    palPos = baos.size();
                    palLen = chunkLength;
                    dos.writeInt(palLen);
                    dos.writeInt(chunkType);
                    palette = new byte[palLen];
                    dis.read(palette, 0, palLen);
                    dos.write(palette, 0, palLen);
                    dos.writeInt(dis.readInt());
                    copy = false;
                    break;
            }

            if (copy) {
                // simply copy bytes verbatim (including CRC)
                dos.writeInt(chunkLength);
                dos.writeInt(chunkType);
                chunkData = new byte[chunkLength];
                dis.read(chunkData, 0, chunkLength);
                dos.write(chunkData, 0, chunkLength);
                dos.writeInt(dis.readInt());
            }
        }

        chunkData = baos.toByteArray();

        numShades = newCols.length + 1;
        fntImage = new Image[numShades];
        fntImage[0] = Image.createImage(chunkData, 0, chunkData.length);

        for (i = 0; i < numShades - 1; i++) {
            recolourPalette(chunkData, palette, palPos, palLen, newCols[i][0], newCols[i][1]);
            fntImage[i + 1] = Image.createImage(chunkData, 0, chunkData.length);
        }

        setCurrentColor(0);

    }

    /**
     * Intersects the rectangle with the clip saved by saveClip and sets it on g only when the
     * result has positive width and height, returning whether it did. With a saved clip of 0, 0,
     * 100, 100 the box 80, 10, 50, 20 becomes 80, 10, 20, 20; an empty result leaves g's clip as
     * it was.
     */
    private boolean mergeClip(Graphics g, int x, int y, int w, int h) {

        int nx = x + w;
        int ny = y + h;
        boolean justify = false;

        if (x < clipX) {
            x = clipX;
        }
        if (y < clipY) {
            y = clipY;
        }
        if (nx > clipR) {
            nx = clipR;
        }
        if (ny > clipB) {
            ny = clipB;
        }
        nx -= x;
        ny -= y;

        if (nx <= 0 || ny <= 0) {

            justify = false;
        } else {

            justify = true;

            g.setClip(x, y, nx, ny);
        }

        return (justify);
    }

    /**
     * Parses the metric header: two skipped bytes, a byte whose top three bits give typeOfFont,
     * then char_spacing, line_spacing, glyphs_std, glyphs_extra and chars_extend as single
     * unsigned bytes, then four bytes per composite, then five per-glyph tables of glyphs_all
     * bytes each. The stream is left just past the offsets table, where the InputStream
     * constructors expect the PNG to begin.
     */
    private void readBin(InputStream bin) throws Exception {

        int i, j, glyphs_all_copy;
        int image;

        byte[] extremainder;

        bin.read();
        debugout("HFONT - readBin1");
        bin.read();
        typeOfFont = (bin.read() & 0xFF) >> 5;
        char_spacing = bin.read();
        line_spacing = bin.read();
        glyphs_std = bin.read();
        glyphs_extra = bin.read();
        glyphs_all = glyphs_std + glyphs_extra;
        chars_extend = bin.read();
        extend_map = new char[chars_extend << 1];
        debugout("HFONT - readBin2");

        // Composite records are read whole before the glyph tables but decoded after them, because
        // decoding needs the glyph widths.
        extremainder = new byte[chars_extend << 2];
        bin.read(extremainder);
        debugout("HFONT - readBin3");

        xpos = new byte[glyphs_all];
        bin.read(xpos, 0, glyphs_all);
        ypos = new byte[glyphs_all];
        bin.read(ypos, 0, glyphs_all);
        heights = new byte[glyphs_all];
        bin.read(heights, 0, glyphs_all);
        gwidth = new byte[glyphs_all + chars_extend];
        // Only glyphs_all widths come from the stream; the chars_extend composite widths after
        // them are computed below.
        bin.read(gwidth, 0, glyphs_all);
        offsets = new byte[glyphs_all];
        bin.read(offsets, 0, glyphs_all);
        debugout("HFONT - readBin4");

        debugout("HFONT - readBin5");
        glyphs_all_copy = glyphs_all;
        j = 0;

        // each extended char: its code, then the two glyphs it is built from
        for (i = 0; i < chars_extend << 1; i++) {
            // Each record is two big-endian 16-bit values; i advances twice per record, so
            // extend_map[i] gets the UTF-8 form and the next slot the glyph pair.
            image = ((extremainder[j++] & BYTEMASK) << 8
                | (extremainder[j++] & BYTEMASK));

            extend_map[i++] = (char) (image & CHARMASK);

            image = ((extremainder[j++] & BYTEMASK) << 8
                | (extremainder[j++] & BYTEMASK));

            extend_map[i] = (char) (image & CHARMASK);

            // A composite's width is the wider of its two parts as getWidth reports them, with
            // char_spacing taken off again so it is stored like a plain glyph width. A part naming
            // this or a later composite reads a width not yet filled in, which is 0.
            gwidth[glyphs_all_copy] = (byte) ((Math.max(getWidth((byte) (image >> 8)), getWidth((byte) image)) - char_spacing) & BYTEMASK);

            glyphs_all_copy++;
        }
        debugout("HFONT - readBin6");
        debugout("HFONT - readBin7");
        cwidth = new byte[256];
        // cwidth is indexed by the unsigned text byte and already includes char_spacing. It must
        // be filled after the composite widths, because codes from 0x80 + glyphs_extra up read
        // gwidth entries from glyphs_all on. The loop writes up to index 127 + glyphs_extra +
        // chars_extend, so those two counts together must stay at most 128 to fit the 256 entries.
        for (i = ' '; i < 128 + glyphs_extra + chars_extend; i++) {
            cwidth[i] = (byte) (getWidth((byte) i) & BYTEMASK);
        }
    }

    /**
     * Opens file + ".hf" through J2MEProxy, parses it and closes it in finally; an exception goes
     * only to debugout and leaves the fields it had not yet reached unset.
     */
    private void readBin(String file) {
        InputStream bin = null;
        try {
            bin = J2MEProxy.getStream(file + ".hf");
            readBin(bin);
        } catch (Exception e) {
            debugout("!" + e.toString());
        } finally {
            if (bin != null) {
                try {
                    bin.close();
                } catch (IOException ioe) {
                }
            }
        }
    }

    /**
     * Tints palette entries from index 1 up, using each original entry's red byte as intensity:
     * channel = old + ((new - old) * intensity >> 8). Old 0x000000, new 0xFF0000 and intensity 128
     * give red 0 + (255 * 128 >> 8) = 127, green 0 and blue 0. Results overwrite the PLTE data in
     * chunkData, and the chunk CRC is then recomputed.
     */
    private void recolourPalette(byte[] chunkData, byte[] palette, int palPos, int palLen, int oldCol, int newCol) {

        int j, fromrgb[] = new int[3], rgbdiff[] = new int[3], intensity;

        fromrgb[0] = (oldCol >> 16) & 0xFF;
        fromrgb[1] = (oldCol >> 8) & 0xFF;
        fromrgb[2] = oldCol & 0xFF;
        rgbdiff[0] = ((newCol >> 16) & 0xFF) - fromrgb[0];
        rgbdiff[1] = ((newCol >> 8) & 0xFF) - fromrgb[1];
        rgbdiff[2] = (newCol & 0xFF) - fromrgb[2];

        for (j = 1; j < (palLen / 3); j++) {
            // 0 (transparent) entry doesn't get touched
            intensity = palette[j * 3];
            // Java bytes are signed; adding 256 gives the unsigned value from 0 to 255.
            if (intensity < 0) {
                intensity += 256;
            }
            for (int k = 0; k < 3; k++) {
                // >>8 divides by 256
                chunkData[palPos + 8 + (j * 3) + k]
                    = (byte) (fromrgb[k] + ((rgbdiff[k] * intensity) >> 8));
            }
        }

        // recompute the CRC of the PLTE chunk
        png_crc = png_crc_reset;

        // The PNG CRC covers the chunk type and data but not the length, hence the start at palPos
        // + 4; it is stored big-endian right after the data.
        for (j = palPos + 4; j < palPos + 8 + palLen; j++) {
            png_crc = png_laCRC[(int) ((png_crc ^ (chunkData[j])) & 0xff)] ^ (png_crc >> 8);
        }
        png_crc ^= 0xFFFFFFFFL;
        chunkData[palPos + palLen + 8] = (byte) (png_crc >> 24);
        chunkData[palPos + palLen + 9] = (byte) (png_crc >> 16);
        chunkData[palPos + palLen + 10] = (byte) (png_crc >> 8);
        chunkData[palPos + palLen + 11] = (byte) png_crc;

    }

    private void restoreClip(Graphics g) {
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Caches the clip with its right and bottom edges, so mergeClip can compare edges without
     * recomputing them.
     */
    private void saveClip(Graphics g) {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipW = g.getClipWidth();
        clipH = g.getClipHeight();
        clipR = clipX + clipW;
        clipB = clipY + clipH;
    }

    /**
     * Sets the resource stream and first resource number used by every instance; getFromRes
     * returns null until a stream is set.
     */
    public static void setInputStream(DataInputStream stream, int first_res) {
        HFont.stream = stream;
        HFont.first_res = first_res;
    }

    /**
     * Loads metrics from hfile + ".hf" through readBin.
     */
    void setupHFont(String hfile, int imageNum, int usingParentBuffer, int bufferSize, HFont sharedBuffer) {
        debugout("setupHFont(String file, int imageNum, int colour,int bufferSize,HFont sharedBuffer)");

        if (hfile == null) {
            debugout("(file==null)");
        } else {
            debugout("file=" + hfile);
        }
        debugout("imageNum=" + imageNum);
        debugout("colour=" + usingParentBuffer);
        debugout("bufferSize=" + bufferSize);
        if (sharedBuffer == null) {
            debugout("(sharedBuffer==null)");
        } else {
            debugout("sharedBuffer!=null");
        }

        readBin(hfile);
        debugout("done readBin");
    }

    /**
     * Width of the first line of str only, since getWidth stops at the first CR or LF.
     */
    public int stringWidth(String str) {
        return getWidth(getFromString(str));
    }

    /**
     * Returns the body from character offset to the end.
     */
    public byte[] substring(byte[] str, int offset) {
        return (substring(str, offset, str.length - (META + offset)));
    }

    /**
     * Returns len characters from body index start under a fresh 0xFF header, with len clamped to
     * what remains. len 0 returns an empty array with no header at all, and a request for the
     * whole body returns str itself.
     */
    public byte[] substring(byte[] str, int start, int len) {
        byte[] rv;
        if (len == 0) {
            rv = new byte[0];
        } else {
            if (start == 0 && len == str.length - META) {
                rv = str;
            } else {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(len + META);
                for (int i = 0; i < META; i++) {
                    // write(-1) stores 0xFF; an all-0xFF header reads as wrap width 32767 in
                    // doLinebreaks, so wrapping to any other width lays the text out again.
                    baos.write(-1);
                }

                baos.write(str, start + META, ((len) > (str.length - (start + META))) ? str.length - (start + META) : len);
                rv = baos.toByteArray();
            }
        }
        return (rv);
    }

    /**
     * Maps one char to its text code as getFromString does; a character with no glyph or
     * extend_map entry gives 0.
     */
    byte toByte(char ch) {
        if (ch >= 0x80) {
            ch = (char) ((ch << 2) & 0x1F00 | ch & 0x3F | 0xC080);
            for (int i = 0; i < chars_extend << 1; i += 2) {
                if (ch == extend_map[i]) {
                    ch = (char) ((i >> 1) - 0x80 + glyphs_extra);
                    return ((byte) ch);
                }
            }
        } else if (ch < glyphs_std + 0x20) {
            return ((byte) (ch & 0x7F));
        }
        return (0);
    }

    /**
     * Decodes the whole body back to a String.
     */
    public String toString(byte[] str) {
        return toString(str, META, str.length - META);
    }

    /**
     * Codes below 0x80 become the same ASCII char. Higher bytes are read as composite codes,
     * looked up in extend_map and turned from two-byte UTF-8 back into UTF-16, so 0xC3A9 gives
     * 0xC0 | 0x29 = 0xE9.
     */
    private String toString(byte[] buff, int start, int chars) {
        char[] res = new char[chars];
        for (int i = 0; i < chars; i++) {
            if ((buff[(start + i)] & 0xFF) < 0x80) {
                res[i] = (char) (buff[(start + i)] & 0x7F);
            } else {
                // XOR with 0xFFFFFF80 turns the sign-extended byte back into its offset from 0x80:
                // the code 0x8C gives 12, and subtracting glyphs_extra gives the pair number.
                res[i] = extend_map[(((buff[(start + i)]) ^ 0xFFFFFF80) - glyphs_extra) << 1];
                res[i] = (char) ((res[i] & 0x1F00) >> 2 | res[i] & 0x3F);
            }
        }
        return new String(res);
    }

    /**
     * Single-colour form with full alpha.
     */
    void applyColour(int newCol) {
        applyColour(newCol, newCol, 0xFF, false); // ignore palette for now
    }

    void applyColour(int newCol, int paletteColour) {
        applyColour(newCol, paletteColour, 0xFF, false); // ignore palette for now
    }

    /**
     * Decodes newCol and, unless the font is TYPE_OF_FONT_HOMAGE, stores it as rectColour with
     * alpha in the top byte, inverting each channel when SHADING_INVERT_FLAG is set.
     * COLOUR_BLACK_INVERSE decodes to 0xFFFFFF plus the flag, so with alpha 0xFF rectColour
     * becomes 0xFF000000.
     */
    void applyColour(int newCol, int paletteColour, int alpha, boolean shade) {
        newCol = decodeColour(newCol);
        paletteColour = decodeColour(paletteColour);

        if (typeOfFont != TYPE_OF_FONT_HOMAGE) {
            boolean revShade = ((newCol) & (0x1000000)) > 0;
            int dim1 = (newCol >> 16) & 0xFF;
            int dim2 = (newCol >> 8) & 0xFF;
            int dim3 = (newCol) & 0xFF;

            if (revShade) {
                dim1 = 255 - dim1;
                dim2 = 255 - dim2;
                dim3 = 255 - dim3;
            }

            rectColour = (dim3) + (dim2 << 8) + (dim1 << 16) + (alpha << 24);
        }
    }

    /**
     * Return the char at a given point in the string
     *
     * @param string     string
     * @param charOffset position to look at
     * @return character found
     */
    public char charAt(byte[] string, int charOffset) {

        char p;

        if ((charOffset + META < string.length)) {
            p = (char) (string[(charOffset + META)] & 0xFFFF);

            // After the 0xFFFF mask a byte at or above 0x80 gives a value at or above 0xFF80, so
            // such bytes take the composite lookup.
            if (p >= 0x80) {
                p = extend_map[(((string[(charOffset + META)]) ^ 0xFFFFFF80) - glyphs_extra) << 1];
                p = (char) (p & 0x3F | (p & 0x1F00) >> 2);
            }
        } else {
            // Offsets past the end of the body give 0.
            p = 0x00;
        }

        return (p);
    }

    /**
     * Width of one char including char_spacing and extra_horiz; an unmapped char becomes code 0,
     * whose width is 0.
     */
    int charWidth(char ch) {
        return (getWidth(toByte(ch)) + extra_horiz);
    }

    /**
     * Joins the two bodies under a fresh 0xFF header; both inputs must carry the META-byte header.
     */
    public byte[] concat(byte[] prefix, byte[] suffix) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream((prefix.length + suffix.length) - META);
        for (int i = 0; i < META; i++) {
            baos.write(0xFF);
        }

        baos.write(prefix, META, prefix.length - META);
        baos.write(suffix, META, suffix.length - META);

        return (baos.toByteArray());
    }

    /**
     * Non-negative values pass through unchanged. Negative values that match a COLOUR_ code become
     * fixed RGB values, with SHADING_INVERT_FLAG added for the _INVERSE codes; any other negative
     * value keeps its low 24 bits, so 0xFF123456 becomes 0x123456.
     */
    int decodeColour(int col) {
        if (col < 0) {
            // Cases that don't set red keep 0xFF, so COLOUR_YELLOW becomes 0xFFF020.
            int red = 0xFF;
            int grn = (col >> 8) & 0xFF;
            int blu = col & 0xFF;
            boolean rev = false;

            switch (col) {
                case COLOUR_BLACK_INVERSE:
                    grn = blu = 0xFF;
                    rev = true;
                    break;
                case COLOUR_DARK_GREY_INVERSE:
                    red = grn = blu = 0xB0;
                    rev = true;
                    break;
                case COLOUR_BLACK:
                    red = grn = blu = 0x0;
                    break;
                case COLOUR_DARK_GREY:
                    red = grn = blu = 0x50;
                    break;
                case COLOUR_MID_GREY_INVERSE:
                    red = grn = blu = 0x80;
                    rev = true;
                    break;
                case COLOUR_MID_GREY:
                    red = grn = blu = 0x80;
                    break;
                case COLOUR_LIGHT_GREY:
                    red = grn = blu = 0xB0;
                    break;
                case COLOUR_CYAN:
                    blu = 0xFF;
                    grn = 0xFF;
                    red = 0x20;
                    break;
                case COLOUR_MAGENTA:
                    blu = 0xFF;
                    grn = 0x20;
                    break;
                case COLOUR_YELLOW:
                    blu = 0x20;
                    grn = 0xF0;
                    break;
                case COLOUR_BLUE:
                    grn = 0x40;
                    blu = 0xFF;
                    red = 0x40;
                    break;
                case COLOUR_GREEN:
                    blu = 0x30;
                    grn = 0xFF;
                    red = 0x30;
                    break;
                case COLOUR_RED:
                    blu = 0x30;
                    grn = 0x30;
                    break;
                case COLOUR_WHITE:
                    blu = 0xFF;
                    grn = 0xFF;
                    break;
                default:
                    red = (col >> 16) & 0xFF;
                    break;
            }

            col = (blu) + ((grn) << 8) + ((red) << 16);
            if (rev) {
                col += SHADING_INVERT_FLAG;
            }
        }

        return (col);
    }

    /**
     * Lays out a string to a fixed width in pixels
     *
     * @param text  String to be treated
     * @param width Width to be used (will try to get nearest match)
     * @return number of lines; the carriage returns are inserted into text
     */
    public int doLinebreaks(byte[] text, int width) { // Splits text into lines, inserting \r's
        // Check for text & that there's enough for metadata
        int lines = 0x00;
        // A null string, or one with no body, gives 0 lines and is left untouched.
        if ((text != null) && (text.length > META)) {
            int length = text.length;

            // A stored width equal to the request means the CRs from that layout are still in
            // place, so the cached line count is returned.
            int oldwidth = ((text[META_WIDE_HI] & 0x7F) << 8) + (text[META_WIDE_LO] & 0xFF);
            if (oldwidth == width) {
                // already laid out for this width
                lines = text[META_LINES] & 0xFF;
            } else {
                int n = META;
                int i;

                // Earlier wrap CRs are turned back into spaces before wrapping again; a stored
                // width of 0, as getFromString leaves it, skips this and leaves any CR in the body
                // as it is.
                if (oldwidth != 0) { // run through string changing CRs into spaces
                    do {
                        if (text[n] == bCR) {
                            text[n] = bSPACE;
                        }
                    } while (++n < length);
                }
                n = META;

                // lastprop is the index where the last line ended (a CR written, an LF found or a
                // forced cut), starting just before the body; spaceIndex is the latest space the
                // line may break at.
                int lastprop = META - 1;
                int spaceIndex = 0;
                while (n < length) { // This will keep looping round until there is no more
                    // text
                    i = 0;
                    // Adds character widths until the line reaches width, meets an LF or ends; a
                    // space is recorded as a break point only if the next character isn't in
                    // nbspPunctuationMarks, so "word !" stays together.
                    while ((i < width) && (n < length) && (int) text[n] != 0x0A) {
                        i += cwidth[text[n] & 0xFF] + extra_horiz;

                        if ((int) text[n] == 0x20) {
                            // A space that itself reaches the width becomes the break unless
                            // punctuation follows it, in which case the space is passed over and
                            // an earlier space is used.
                            if (i >= width) {
                                // Fix for silly chars at start of line
                                if (!(((n + 1) < length) && (nbspPunctuationMarks.indexOf(text[n + 1]) != -1))) {
                                    spaceIndex = n;
                                    break;
                                } else {
                                    n++;
                                }
                            } else if (++n < length) {
                                // Try and keep punctuation spaces up with the previous word
                                if (!(nbspBeforePunctuation && (nbspPunctuationMarks.indexOf(text[n]) != -1))) {
                                    spaceIndex = n - 1;
                                }
                            }
                        } else {
                            n++;
                        }
                    }

                    // With cwidth 6, width 50 and body "aaaa bbbb cccc" at indices 4 to 17, the
                    // first pass overflows in the b's and the space at 8 becomes CR, the second
                    // overflows in the c's and the space at 13 becomes CR, and the third ends
                    // below width, giving 3 lines.
                    if (i >= width) {
                        if (spaceIndex > lastprop) {
                            text[spaceIndex] = 0x0D;
                            lastprop = spaceIndex;    // INSERTING a CR!
                        } else {
                            // No space since the last break: no CR is written, and the next pass
                            // starts at the byte after n.
                            debugout("Word is too long: '" + toString(text, lastprop + 1, Math.min(n, length - 1) - lastprop) + "'");
                            lastprop = n;
                        }
                    } else {
                        lastprop = n;
                    }

                    n = lastprop + 1;
                    lines++;
                } // Saving the details

                // The width is kept in 15 usable bits and the line count modulo 256, so widths
                // above 32767 or more than 255 lines don't read back as written.
                text[META_WIDE_HI] = (byte) ((width >> 8) & 0xFF);
                text[META_WIDE_LO] = (byte) (width & 0xFF);
                text[META_LINES] = (byte) (lines & 0xFF);
            }
        }
        return (lines);
    }

    /**
     * Draws text with no box or scroll and returns only the widest line's width, taken from bits
     * 10 to 20 of drawText's result.
     */
    public int drawString(Graphics g, String str, int x, int y, int flags) {

        byte[] buff = getFromString(str);
        int scroll = 0;
        int rv = drawText(g, buff, x, y, -1, -1, scroll, flags);
        rv = rv >> 10 & 0x7FF;
        return (rv);
    }

    public int drawString(Graphics g, String str, int x, int y, int flags, boolean rects) {
        return (drawString(g, str, x, y, flags));
    }

    /**
     * Wraps str to width with doLinebreaks and draws it in a box that wide with no height limit,
     * returning drawText's whole packed result rather than just the width; a null or empty str
     * returns 0.
     */
    public int drawStringWrapped(Graphics g, String str, int x, int y, int width, int flags) {

        int rv = 0;

        if ((str != null) && (str.length() != 0)) {
            byte[] buff = getFromString(str);
            int scroll = 0;
            doLinebreaks(buff, width);
            rv = drawText(g, buff, x, y, width, -1, scroll, flags);
        }
        return (rv);

    }

    public int drawStringWrapped(Graphics g, String str, int x, int y, int width, int flags, boolean rects) {
        return (drawStringWrapped(g, str, x, y, width, flags));
    }

    public int drawText(Graphics g, byte[] str, int x, int y, int w, int h,
                        int scroll, int flags) {
        return (drawText(g, str, x, y, w, h, scroll, flags, false));
    }

    /**
     * Loads resource text through getFromRes and draws it unwrapped, returning its width, or 0
     * when the resource can't be loaded.
     */
    public int drawTxtRes(Graphics g, int resource, int x, int y, int flags) {
        int rv = 0;
        byte[] buff = getFromRes(resource);

        if ((buff != null) && (buff.length >= META)) {
            int scroll = 0;
            rv = drawText(g, buff, x, y, -1, -1, scroll, flags);
            rv = rv >> 10 & 0x7FF;
        }

        return (rv);
    }

    /**
     * Wrapped form of drawTxtRes; like drawStringWrapped it returns the whole packed result.
     */
    public int drawTxtResWrapped(Graphics g, int resource, int x, int y, int width, int flags) {
        int rv = 0;
        byte[] buff = getFromRes(resource);
        if ((buff != null) && (buff.length >= META)) {
            int scroll = 0;
            doLinebreaks(buff, width);
            rv = drawText(g, buff, x, y, width, -1, scroll, flags);
        }
        return (rv);
    }

    /**
     * Loads one resource with no merge text.
     */
    public byte[] getFromRes(int resource) {
        byte[] rv = null;
        int res = 0;

        if (res == 0) {
            rv = getFromRes(new int[]{resource}, (byte[][]) null);
        }
        return (rv);
    }

    /**
     * Converts each merge String to a byte string first; a null entry stays null and the byte form
     * skips it.
     */
    public byte[] getFromRes(int[] resources, String[] mergeText) {
        byte[][] mergeBytes = new byte[mergeText.length][];
        for (int i = 0; i < mergeText.length; i++) {
            mergeBytes[i] = getFromString(mergeText[i]);
        }
        return (getFromRes(resources, mergeBytes));
    }

    /**
     * Reads each resource from the shared stream and appends the body of mergeText[i] after
     * resource i. It returns one byte string with zeroed metadata, or null on a read error or when
     * no stream is set. The stream must reset to the start of the index table. first_res is
     * subtracted from each resource number.
     */
    public byte[] getFromRes(int[] resources, byte[][] mergeText) {
        byte[] rv = null;
        if (stream == null) {
            return (rv);
        }

        int[] size = new int[resources.length];
        int[] offset = new int[resources.length];
        int length = META;
        if ((mergeText != null) && (mergeText.length > 0)) {
            for (int i = 0; i < mergeText.length && i < resources.length; i++)
                if (mergeText[i] != null) {
                    // Each merge body adds its length minus the header.
                    length += (mergeText[i].length - 4);
                }
        }

        int pos = META;
        boolean[] raw = null;
        try {
            for (int i = 0; i < resources.length; i++) {
                // Index entry res lies at byte res * 4 and holds a distance from the end of that
                // entry; two bytes past that distance come a 16-bit length and then the text. For
                // res 3 and an entry of 100, the length is read at 12 + 4 + 102 = 118 and the text
                // starts at 120, the value offset[i] ends up holding.
                int res = resources[i] - first_res;
                stream.reset();
                stream.skip(res << 2);
                offset[i] = stream.readInt() + 2;
                stream.skip(offset[i]);
                size[i] = stream.readChar();
                length += size[i];
                offset[i] += (res << 2) + 2 + 4;
            }

            rv = new byte[length];
            raw = new boolean[length];

            for (int i = 0; i < resources.length; i++) {
                stream.reset();
                stream.skip(offset[i]);
                int n = 0;
                // read may return fewer bytes than asked, so it loops until the whole resource is
                // in place.
                while (n < size[i]) {
                    n += stream.read(rv, n + (pos), size[i] - n);
                }
                pos += (n);
                if ((mergeText != null) && (i < mergeText.length) && (mergeText[i] != null)
                    && (mergeText[i].length > 0)) {
                    // Merge bytes are marked raw so the UTF-8 pass below copies them as they are,
                    // since getFromString already turned them into glyph codes.
                    System.arraycopy(mergeText[i], META, rv, pos, mergeText[i].length - (META));
                    for (int k = pos; k < pos + mergeText[i].length - META; k++) {
                        raw[k] = true;
                    }
                    pos += (mergeText[i].length - (META));
                }
            }
        } catch (IOException e) {
        }

        // A short total, from a failed read or an IOException part way, gives null.
        if ((pos < length) || (rv == null)) {
            rv = null;
        } else {
            int i, xx = META, yy;
            // in-place translation of two-byte UTF-8 style chars into extended glyph codes
            for (i = META; i < length; i++) {
                if (raw[i] || (rv[i] & 0x80) == 0) {
                    rv[xx++] = rv[i];
                } else {
                    // Outside mergeText, a byte with the top bit set starts a two-byte UTF-8 pair.
                    // The pair is looked up in extend_map and written back as one composite byte,
                    // and pairs with no entry are dropped. xx never passes i, so writing in place
                    // never overwrites unread bytes.
                    int c = (((rv[i++] << 8) & 0xFF00) | (rv[i] & 0xFF));

                    for (yy = 0; yy < chars_extend << 1; yy += 2) {
                        if (c == extend_map[yy]) {
                            rv[xx++] = (byte) ((yy >> 1) - 0x80 + glyphs_extra);
                            break;
                        }
                    }

                }
            }
            // backspace over rubbish we won't need before finishing
            if (xx < length) {
                byte[] rv2 = new byte[xx];
                System.arraycopy(rv, 0, rv2, 0, xx);
                rv = rv2;
            }
        }
        return (rv);
    }

    /**
     * Encodes str under a zeroed header: characters below 0x20 + glyphs_std keep their value
     * (control characters included), non-ASCII characters become their composite code when
     * extend_map lists them, and anything else stays 0, which drawing skips and measuring counts
     * as width 0. A null str returns null.
     */
    public byte[] getFromString(String str) {
        // get string as byte[]
        char[] cBuff;
        byte[] rv;
        int i;
        int length = str == null ? 0 : str.length();
        cBuff = new char[length];
        rv = new byte[length + META];
        if (str == null) {
            rv = null;
        } else {
            str.getChars(0, length, cBuff, 0);
            for (i = 0; i < length; i++) {
                // non-ASCII chars are looked up in their two-byte UTF-8 form
                if (cBuff[i] >= 0x80) {
                    cBuff[i] = (char) (((cBuff[i]) << 2) & 0x1F00 |
                        (cBuff[i]) & 0x3F | 0xC080);

                    for (int j = 0; j < chars_extend << 1; j += 2) {
                        if (cBuff[i] == extend_map[j]) {
                            rv[META + i] = (byte) ((j >> 1) - 0x80 + glyphs_extra);
                            break;
                        }
                    }
                } else if (cBuff[i] < glyphs_std + ' ') {
                    rv[META + i] = (byte) (cBuff[i] & 0x7F);
                }
            }
        }
        return (rv);
    }

    /**
     * One line's advance: the font's line spacing plus the caller's extra.
     */
    public int getHeight() {
        return (line_spacing + extra_vert);
    }

    /**
     * Height str takes when wrapped to width.
     */
    public int getHeight(String str, int width) {
        byte[] buff = getFromString(str);
        doLinebreaks(buff, width);
        return (getHeight(buff));
    }

    /**
     * Counts one line plus one per CR or LF byte, so a CR LF pair counts as two, and drops one
     * extra_vert because no gap is needed below the last line. With line_spacing 10, extra_vert 2
     * and two breaks: 3 * 12 - 2 = 34. A string with no body gives 0.
     */
    public int getHeight(byte[] str) {
        int height = 0x00;int height2 = 0x00;

        int length = str.length;
        height += (line_spacing + extra_vert);

        if (META >= (length)) {
            height2 = 0;
        } else {
            for (int i = META; i < length; i++) {
                if ((str[i] == bLF) || (str[i] == bCR)) {

                    height += (line_spacing + extra_vert);

                }
            }

            height2 = height - (0x00 + extra_vert);
        }

        return (height2);
    }

    /**
     * Returns only the caller-set extra spacing, not line_spacing.
     */
    public int getLineSpacing() {
        return (extra_vert);
    }

    /**
     * Width of one text code including char_spacing. Codes 0x00 to 0x1F give 0, ASCII codes index
     * gwidth at ch - 32 (0 past glyphs_std), and codes from 0x80 index gwidth at glyphs_std + (ch
     * - 0x80), which covers the extra glyphs and then the composite widths stored from glyphs_all
     * on.
     */
    int getWidth(byte ch) {
        if (!(ch >= 0 && ch < 0x20)) {
            if ((ch & 0x80) == 0) {
                return (ch - '\u0020' >= glyphs_std) ? 0x00 : gwidth[ch - '\u0020'] + char_spacing;
            } else {
                return (gwidth[(ch ^ 0xFFFFFF80) + glyphs_std] + char_spacing);
            }
        } else {
            return (0x00);
        }
    }

    /**
     * Width up to the first CR or LF, with extra_horiz added per character and the trailing
     * spacing removed; a string with no body gives 0.
     */
    public int getWidth(byte[] str) {
        int length = str.length;
        int stringWidth;
        int tempStringWidth;
        int i;

        if (META >= (length)) {
            stringWidth = 0;
        } else {
            tempStringWidth = 0;
            for (i = META; (i < length); i++) {
                if ((str[i] == bLF) || (str[i] == bCR)) {
                    break;
                }
                tempStringWidth += cwidth[str[i] & 0xFF] + extra_horiz;
            }
            stringWidth = tempStringWidth - (char_spacing + extra_horiz);
        }

        return (stringWidth);
    }

    /**
     * Body index of the first ch, or -1.
     */
    public int indexOf(byte[] str, int ch) {
        return (_indexOf(str, ch, META, true) - META);
    }

    public int indexOf(byte[] str, int ch, int start) {
        return (_indexOf(str, ch, start + META, true) - META);
    }

    /**
     * Searches backward from the last byte.
     */
    public int lastIndexOf(byte[] src, int ch) {
        return (_indexOf(src, ch, src.length - 01, false) - META);
    }

    /**
     * start is a body index; the search runs backward from there to the first body byte.
     */
    public int lastIndexOf(byte[] src, int ch, int start) {
        return (_indexOf(src, ch, start + META, false) - META);
    }

    public int length(byte[] str) {
        return (str.length - META);
    }

    int lineHeight() {
        return (line_spacing + extra_vert);

    }

    /**
     * Replaces every ch in the body with oc, in place, and returns str; a non-ASCII oc with no
     * extend_map entry changes nothing. 0xFF serves as the not-found marker, so a target code of
     * 0xFF is treated as unmapped too. When oc maps, the header is set to 0xFF so the next
     * doLinebreaks lays the text out again.
     */
    public byte[] replace(final byte[] str, char ch, char oc) {
        byte src;

        if ((oc & 0x0000FFFF) >= 0x80) {
            oc = (char) ((oc << 2) & 0x1F00 | oc & 0x3F | 0xC080);
            src = (byte) 0xFF;
            for (int i = 0; i < chars_extend << 1; i += 2) {
                if (oc == extend_map[i]) {
                    src = (byte) ((i >> 1) - 0x80 + glyphs_extra);
                    break;
                }
            }
        } else {
            src = (byte) (oc & 0x7F);
        }

        if (src != (byte) 0xFF) {
            int i = META;

            // _indexOf returns 3 once no match is left, which ends the loop; i++ resumes the
            // search after the byte just written.
            while ((i = _indexOf(str, ch, i, true)) >= META) {
                str[i++] = src;
            }
            for (i = 0; i < META; i++) {
                str[i] = (byte) 0xFF;
            }
        }

        return (str);

    }

    public byte[] replaceX(byte[] str, String oContents, String contents) {
        return (replaceX(str, getFromString(oContents), getFromString(contents)));
    }

    /**
     * Builds a new string under a 0xFF header, writing contents' body in place of each
     * non-overlapping match of oContents' body, left to right. If nothing matched, str itself is
     * returned; a null or empty str or pattern also returns str.
     */
    public byte[] replaceX(final byte[] str, final byte[] oContents, final byte[] contents) {
        byte[] output = null;
        if ((str == null) || (oContents == null) || (str.length == 0) ||
            (oContents.length == 0)) {
            output = str; // no-op
        } else {
            int k = 0;
            ByteArrayOutputStream bos = new ByteArrayOutputStream(str.length);
            int i;
            for (i = 0; i < META; i++) {
                bos.write(0xFF);
            }
            boolean result = false;
            int matchLength = oContents.length - META;
            while (i < str.length) {
                // After a full match i jumps past it and matching resumes at once, so "aa" in the
                // body "aaaa" is replaced twice.
                while ((i + k < str.length) && (str[i + k] == oContents[k + META])) {
                    if (++k == matchLength) {
                        result = true;
                        bos.write(contents, META, contents.length - META);
                        i += k;
                        k = 0;
                    }
                }
                // On a partial match only the byte at i is copied, and matching restarts one byte
                // later.
                k = 0;
                if (i < str.length) {
                    bos.write(str[i]);
                }
                i++;
            }
            if (result) {
                output = bos.toByteArray();
            } else {
                output = str;
            }
        }
        return (output);
    }

    /**
     * Writes c's code at body offset in place, ignoring offsets past the end and non-ASCII chars
     * without an extend_map entry; after a write the header is set to 0xFF so the layout is
     * redone.
     */
    public byte[] setCharAt(byte[] text, int offset, int c) {

        byte src;

        if ((META + offset < text.length)) {
            if ((c & 0x0000FFFF) >= 0x80) {
                c = (char) ((c << 2) & 0x1F00 | c & 0x3F | 0xC080);
                src = (byte) 0xFF;
                for (int i = 0; i < chars_extend << 1; i += 2) {
                    if (c == extend_map[i]) {
                        src = (byte) ((i >> 1) - 0x80 + glyphs_extra);
                        break;
                    }
                }
            } else {
                src = (byte) (c & 0x7F);
            }

            if (src != (byte) 0xFF) {
                text[META + offset] = src;
                for (int i = 0; i < META; i++) {
                    text[i] = (byte) 0xFF;
                }
            }
        }
        return (text);
    }

    /**
     * Extra pixels after every character on top of the font's char_spacing; cwidth doesn't include
     * it, so it is added at each use.
     */
    public void setCharSpacing(int charSpacing) {
        extra_horiz = charSpacing;
    }

    public void setColor(int col) {
        color = col;
    }

    /**
     * Selects the atlas drawGlyph uses; out-of-range values select shade 0, and nothing changes
     * when no shades were generated.
     */
    public void setCurrentColor(int shade) {
        if (fntImage != null) {
            if (shade >= 0 && shade < fntImage.length) {
                curShade = shade;
            } else {
                curShade = 0; // fail gracefully for now
            }
            glyphs = fntImage[curShade];
        }
    }

    /**
     * Sets the extra gap between lines and returns the resulting line height.
     */
    public int setLineSpacing(int lineSpacing) {
        extra_vert = lineSpacing;
        return (line_spacing + extra_vert);
    }

}
