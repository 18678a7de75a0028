/*
 * Renders bitmap text from a glyph atlas image, using per-glyph metrics read from a ".hf" binary.
 * Text is handled as byte arrays that start with a META-byte header, which caches the width last
 * used for wrapping and the line count. In the body, bytes below 128 are ASCII glyph codes, and
 * higher bytes index extra or composed glyphs through extend_map. Strings and stored text
 * resources are converted into that form, and doLinebreaks turns spaces into CR breaks for a given
 * width. drawText then walks the bytes, draws each glyph with drawRegion, and returns the used
 * width, height and scroll flags packed into one int. Tinted copies of the atlas can be made by
 * rewriting its PNG palette, and setCurrentColor selects which copy drawing uses.
 */
package c2ma.android.zodiacquest.qvga;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import c2ma.android.J2MEProxy;

public class HFont {
	/**
	 * Negative codes that decodeColour maps to fixed RGB values; COLOUR_NO_CHANGE shares the value
	 * -1 with white and decodes the same way.
	 */
	static final int COLOUR_WHITE        = -1;
	static final int COLOUR_RED          = -2;
	static final int COLOUR_GREEN        = -3;
	static final int COLOUR_BLUE         = -4;
	static final int COLOUR_YELLOW       = -5;
	static final int COLOUR_MAGENTA      = -6;
	static final int COLOUR_CYAN         = -7;
	static final int COLOUR_LIGHT_GREY   = -8;
	static final int COLOUR_MID_GREY     = -9;
	static final int COLOUR_MID_GREY_INVERSE = -10;
	static final int COLOUR_DARK_GREY    = -11;
	static final int COLOUR_BLACK        = -12;
	static final int COLOUR_DARK_GREY_INVERSE = -13;
	static final int COLOUR_BLACK_INVERSE    = -14;
	static final int COLOUR_NO_CHANGE    = -1;
	
	 /**
	  * Scroll bits in the int returned by drawText; the width sits from bit 10 upward and the
	  * height or box height in the low bits.
	  */
	 public static final int HFONT_CANSCROLLDOWN = 0x00400000;
	 public static final int HFONT_CANSCROLLUP = 0x00200000;
	 public static final int HFONT_HEIGHT = 0x000002ff;
	 public static final boolean HFONT_COLORS = false;
	 public static final boolean HFONT_DEBUG = false;
	 public static final boolean HFONT_DEBUG_FULL = false;
	 /**
	  * PNG chunk type tags, each four ASCII bytes read as one big-endian int, compared against the
	  * type word of each chunk in generateColors.
	  */
	 final static int PNG_PLTE = 0x504c5445;
	 final static int PNG_IEND = 0x49454e44;
	 final static int PNG_tRNS = 0x74524e53;
	 final static int PNG_foNt = 0x666f4e74;
	 /**
	  * Atlas images built by generateColors: index 0 keeps the file's own palette, and index i+1
	  * uses the palette made from colors[i].
	  */
	 private Image fntImage[] = null;
	 /**
	  * Every text array starts with META header bytes: the wrap width split over the first two and
	  * the line count in the third, as written by doLinebreaks; the glyph codes follow.
	  */
	 public static final int META = 4;
	 private static final int META_WIDE_HI = 0;
	 private static final int META_WIDE_LO = 1;
	 private static final int META_LINES = 2;
	 /**
	  * Two chars per composed character: at the even index its two-byte UTF-8 form, at the odd
	  * index the two glyph bytes it is drawn from, first part in the high byte.
	  */
	 private char extend_map[] = null;
	 protected long png_crc;
	 protected final static long png_crc_reset = 0xFFFFFFFFL;
	 private int color = 0xFFFFFF;
	 private int numShades = 0;
	 private int curShade = 0;
	 
	
	 private static final boolean HF_PACKED = true;
	
	 private static final boolean HF_STRIPS = false;
	
	 private static final boolean HF_RECTS = false;
	
	 private static final boolean HF_HOMAGE = false;
	
	 static final int TYPE_OF_FONT_HOMAGE   = 1;
	 static final int TYPE_OF_FONT_PACKED   = 2;
	 static final int TYPE_OF_FONT_STRIPPED = 3;
	 static final int TYPE_OF_FONT_RECTS    = 4;
	 
	
	 static final int FLAG_HOMAGE_NO_RT_DEPACK = -1;
	
	 static final int DEFAULT_HOMAGE_BUFFERSIZE = 32;
	
	 /**
	  * Clip saved by saveClip at the start of drawText, with its right and bottom edges, then used
	  * by mergeClip and restoreClip; each draw overwrites it.
	  */
	 private int clipX, clipY, clipW, clipH, clipR, clipB;
	 private static final int BYTEMASK = 0xFF;
	 private static final int CHARMASK = 0xFFFF;
	 /**
	  * XOR with this clears the top bit, so an extended code byte 128..255 becomes 0..127.
	  */
	 public static final byte bXTEND = -128;
	 public static final byte bCR = 13;
	 public static final byte bLF = 10;
	 public static final byte bSPACE = 32;
	
	 /**
	  * Advance for each unsigned byte code, char_spacing included; filled by readBin and used for
	  * measuring and wrapping.
	  */
	 private byte cwidth[];
	 private byte rects[];
	 /**
	  * doLinebreaks will not break at a space that is followed by one of these.
	  */
	 private static final String nbspPunctuationMarks = "!?;:@/-";
	
	 private static final boolean nbspBeforePunctuation = true;
	
	 /**
	  * Extra pixels per line and per character, set through setLineSpacing and setCharSpacing and
	  * added to every advance.
	  */
	 private int extra_vert;
	 private int extra_horiz;
	
	 private static final boolean noColourLookup = false;
	
	 private int line_spacing;
	 private int char_spacing;
	 /**
	  * glyphs_std glyphs serve codes from 32 upward, glyphs_extra glyphs serve codes from 128, and
	  * the chars_extend composed characters take the codes after those.
	  */
	 private int glyphs_std;
	 private int glyphs_extra;
	 private int glyphs_all;
	 private int chars_extend;
	 private byte [] heights;
	
	 /**
	  * Per-glyph tables: signed vertical offset, unsigned atlas x and y, and width; gwidth has
	  * chars_extend more slots holding composed widths.
	  */
	 private byte [] offsets;
	 private byte [] xpos;
	 private byte [] ypos;
	 private byte [] gwidth;
	 private byte [][] rectdata;
	 private Image glyphs;
	
	 private int numStrips;
	 private Image[] glyphStrips;
	 /**
	  * Static, so shared by every instance: the text resource stream given to setInputStream, and
	  * the id that maps to its first table slot.
	  */
	 private static DataInputStream stream = null;
	 private static int first_res=0;
	

	 /**
	  * ARGB colour written by applyColour; homage-type fonts leave it unchanged.
	  */
	 int rectColour = 0xFFFFFF;
	 /**
	  * Top three bits of the header's third byte; stays -1 until readBin runs.
	  */
	 int typeOfFont = -1;
	 
	private static final int INTERLINESPACE=0;
	/**
	 * Bit 24 marks a decoded colour whose RGB components applyColour inverts.
	 */
	static final int SHADING_INVERT_FLAG = 0x1000000;

	/**
	 * CRC-32 lookup table for the reflected polynomial used by PNG chunk CRCs, needed to rewrite
	 * the PLTE checksum after recolouring.
	 */
	private static final long png_laCRC[] = new long[256];
	static {
		  for (int i = 0; i < 256; i++) {
		    long k = (long)i;
		    for (int j = 0; j < 8; j++) {
		      if (1 ==(k & 0x01)) {
		    	  k = 0xedb88320L ^ (k >> 1);
		      } else {
		    	  k = (k >> 1);
		      }
		    }
		    png_laCRC[i] = k;
		  }
	}

	/**
	 * With no colours, the glyph image is read unchanged from the stream.
	 */
	public HFont(InputStream in) {
		this(in, (int[][]) null);
	}

	/**
	 * The glyph image is read from the same stream, straight after the .hf data. When colors is
	 * set, generateColors makes the images instead. An exception leaves the font partly set up.
	 */
	public HFont(InputStream in, int[][] colors) {
		try {
			readBin(in);
			if (colors == null) {
				glyphs = Image.createImage(in);
			} else {
				generateColors(in, colors);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Loads name.hf through J2MEProxy, then name.png by resource path; a failed image load is
	 * caught and leaves glyphs null.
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

	public HFont(String file, int imageNum) {
		setupHFont(file, imageNum, -1, DEFAULT_HOMAGE_BUFFERSIZE, null);
	}

	public HFont(String file, int imageNum, int colour) {
		setupHFont(file, imageNum, colour, DEFAULT_HOMAGE_BUFFERSIZE, null);
	}

	public HFont(String file, int imageNum, int colour, int bufferSize) {
		setupHFont(file, imageNum, colour, bufferSize, null);
	}

	public HFont(String file, int imageNum, int colour, int bufferSize, HFont sharedBuffer) {
		setupHFont(file, imageNum, colour, bufferSize, sharedBuffer);
	}

	public HFont(String file, int imageNum, int bufferSize, HFont sharedBuffer) {
		setupHFont(file, imageNum, 0, bufferSize, sharedBuffer);
	}

	public HFont(String file, int imageNum, int colour, boolean noDepack) {
		if (noDepack) {
			setupHFont(file, imageNum, colour, FLAG_HOMAGE_NO_RT_DEPACK, null);
		} else {
			setupHFont(file, imageNum, colour, DEFAULT_HOMAGE_BUFFERSIZE, null);
		}
	}

	/**
	 * Same as the single-name form, but the PNG is opened as a stream so generateColors can
	 * rewrite its palette; the stream is closed whether or not loading works.
	 */
	public HFont(String file, int[][] colors) {
		readBin(file);
		InputStream in = null;
		try {
			in = J2MEProxy.getStream(file + ".png");
			if (colors == null) {
				glyphs = Image.createImage(in);
			} else {
				generateColors(in, colors);
			}
		} catch (Exception e) {
			debugout("createImage " + file + " Exception " + e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		debugout("Loading Font: " + file);
	}
	 
	 private final int drawText(Graphics g, byte [] t, int tx, int ty,
			 int maxW, int maxH, int startY, int alignx, boolean justify) {
		 int length = t.length;
		 int realLineHeight=line_spacing+extra_vert;
		 int result;
		 if (META >= length) {
			 result = 0;
		 } else {
			 if (alignx == 0)
				 alignx = Graphics.LEFT | Graphics.TOP;
			 if ((alignx&Graphics.BASELINE)!=0) {
				 // The baseline is taken as three quarters of the block height: a height of 16
				 // moves ty up by 4 + 8 = 12.
				 ty -= ((getHeight(t)>>2)+(getHeight(t)>>1));
			 } else if ((alignx&Graphics.BOTTOM)!=0) {
				 ty -= getHeight(t);
			 } else if ((alignx&Graphics.VCENTER)!=0) {
				 ty -= (getHeight(t)>>1);
			 }
			 // Starting startY pixels above ty scrolls the text up inside the box.
			 int cury=ty-startY;

			 // The caller's clip is saved here and put back before every return below.
			 saveClip(g);
			 int curx;
			 // With a width, the box's left edge follows the anchor and the clip is narrowed to
			 // the box; without one, the saved clip width stands in for the box width and the clip
			 // is narrowed only when maxH is set.
			 if (maxW > 0) {
				 if ((alignx&Graphics.RIGHT)!=0)
					 curx = tx - maxW;
				 else if ((alignx&Graphics.HCENTER)!=0)
					 curx = tx - (maxW>>1);
				 else
					 curx = tx;
				 if (maxH > 0)
					 mergeClip(g, curx, ty, maxW, maxH);
				 else
					 mergeClip(g, curx, ty, maxW, clipH);
			 } else {
				 if ((alignx&Graphics.RIGHT)!=0)
					 curx = tx - clipW;
				 else if ((alignx&Graphics.HCENTER)!=0)
					 curx = tx - (clipW>>1);
				 else
					 curx = tx;
				 if (maxH > 0)
					 mergeClip(g, curx, ty, clipW, maxH);
			 }

			 int scrollFlags;
			 int nextcr;
			 if (maxH > 0) {
				 // Scrolled so far that the first line starts within one line_spacing of the box
				 // bottom: nothing is drawn and only scrolling up is reported.
				 if ((cury)>=(ty+maxH-(realLineHeight-extra_vert))) {
					 restoreClip(g);
					 return HFONT_CANSCROLLUP;
				 }
				 scrollFlags = 0;
				 nextcr = META;
				 // skip the lines scrolled above the top of the box
				 while (cury <= ty-realLineHeight) {
					 scrollFlags |= HFONT_CANSCROLLUP;
					 int following;
					 // Moves nextcr to the line's CR or LF, or to the last byte; the next line
					 // starts after it.
					 while (true) {
						 following = nextcr + 1;
						 int ch = t[nextcr]&BYTEMASK;
						 if (following >= length || ch == bCR || ch == bLF)
							 break;
						 nextcr = following;
					 }
					 // Every line lies above the box.
					 if (following >= length) {
						 restoreClip(g);
						 return HFONT_CANSCROLLUP;
					 }
					 cury += realLineHeight;
					 nextcr = following;
				 }
				 // A line partly hidden at the top still allows scrolling up.
				 if (cury<ty)
					 scrollFlags |= HFONT_CANSCROLLUP;
			 } else {
				 scrollFlags = 0;
				 nextcr = META;
			 }
			 int maxLineW = 0;
			 // right or centred text needs the first line measured before drawing
			 boolean alignPending = (alignx&(Graphics.RIGHT|Graphics.HCENTER))!=0;
			 while (nextcr < length) {
				 int ch = t[nextcr]&BYTEMASK;
				 // Bytes below 32 other than CR and LF fall through both branches and are skipped.
				 if (!alignPending && ch >= bSPACE) {
					 if (ch == bSPACE) {
						 // The space advance is glyph 0's width, so glyph 0 is the glyph for code
						 // 32.
						 curx += gwidth[0]+(char_spacing+extra_horiz);
					 } else if (ch < 128) {
						 curx += drawGlyph(g, ch - bSPACE, curx, cury)+(char_spacing+extra_horiz);
					 } else {
						 // With glyphs_extra 10, byte 140 gives 12, which is past the 10 extra
						 // glyphs, so it is composed character 2.
						 ch -= 128;
						 if (ch < glyphs_extra) {
							 curx += drawGlyph(g, ch + glyphs_std, curx, cury)+(char_spacing+extra_horiz);
						 } else {
							 int extIndex = ch - glyphs_extra;
							 // composed character: draw both parts centred in its width
							 for (int shift = 8; shift >= 0; shift -=8) {
								 // Shift 8 takes the first part and shift 0 the second; a part
								 // byte below 32 draws nothing.
								 int part = (extend_map[(extIndex << 1)+1] >> shift) & BYTEMASK;
								 if (part >= bSPACE) {
									 // Part bytes use the same codes as text: below 128 an ASCII
									 // glyph, from 128 an extra glyph stored after the glyphs_std
									 // standard ones.
									 if (part < 128)
										 part -= bSPACE;
									 else
										 part -= 128 - glyphs_std;
									 if (part < glyphs_all) {
										 // (a - b) >> 1 centres the part: a composed width of 8
										 // and a part width of 4 draw the part 2 pixels right of
										 // curx.
										 drawGlyph(g, part, (gwidth[glyphs_all + extIndex]-gwidth[part]>>1)+curx, cury);
									 }
								 }
							 }
							 curx += gwidth[extIndex + glyphs_all]+(char_spacing+extra_horiz);
						 }
					 }
				 } else if (alignPending || ch == bLF || ch == bCR) {
					 // For any anchor without LEFT, the line from nextcr up to the next break is
					 // measured and curx is set from it. At a CR or LF the break byte itself
					 // counts 0; at the pending first character its own width counts.
					 if ((alignx&Graphics.LEFT)==0) {
						 int lineW;
						 int tmpR;
						 if (ch < bSPACE)
							 lineW = 0;
						 else
							 lineW = cwidth[(t[nextcr])&BYTEMASK]+extra_horiz;
						 tmpR = nextcr;

						 while (++tmpR < length && (t[tmpR] != bLF)&&(t[tmpR] != bCR)) {
							 lineW += cwidth[(t[tmpR])&BYTEMASK]+extra_horiz;
						 }
						 // Drops the spacing after the last character.
						 int textW = lineW-(char_spacing+extra_horiz);

						 if (textW > maxLineW)
							 maxLineW = textW;
						 if ((alignx&Graphics.RIGHT)!=0)
							 curx = tx - textW;
						 else if ((alignx&Graphics.HCENTER)!=0)
							 curx = tx - (textW >> 1);
						 else
							 curx=tx;
					 } else {
						 // Left-aligned lines are measured by how far curx got, spacing after the
						 // last character included.
						 int lineW = curx - tx;
						 if (lineW > maxLineW)
							 maxLineW = lineW;
						 curx = tx;
					 }
					 // The first pass only placed curx; continuing without moving nextcr makes
					 // that same byte get drawn next.
					 if (alignPending) {
						 alignPending = false;
						 continue;
					 }
					 cury += realLineHeight;
					 // The next line would start at or below the box bottom.
					 if (maxH > 0 && cury >= ty + maxH) {
						 restoreClip(g);
						 return HFONT_CANSCROLLDOWN | scrollFlags | maxH | maxLineW << 10;
					 }
				 }
				 nextcr++;
			 }
			 int width;
			 // For left alignment the last line, which ended without a break, is compared here
			 // too; other alignments measured it when it started.
			 if ((alignx&Graphics.LEFT)==0 || (width = curx - tx) <= maxLineW)
				 width = maxLineW;
			 // With cury 12, line height 12 and ty 0, the height is 24; with maxH 20 the result
			 // instead reports CANSCROLLDOWN and 20.
			 result = maxH > 0 && cury + realLineHeight > ty + maxH
					 ? width << 10 | (scrollFlags | HFONT_CANSCROLLDOWN | maxH)
					 : width << 10 | (scrollFlags | cury + realLineHeight - ty);
			 restoreClip(g);
		 }
		 return result;
	 }
	
	 /**
	  * One line height per line, each CR or LF starting a new line, less the extra_vert below the
	  * last line. Line_spacing 10, extra_vert 2 and one break give 12 + 12 - 2 = 22. Header-only
	  * text gives 0.
	  */
	 public int getHeight(byte[] t) {
		 int tmpR=line_spacing+extra_vert, lineY=t.length;
		 if (META >= lineY)
			 return 0;
		 for (int curLine = META; curLine < lineY; curLine++)
			 if (t[curLine] == bLF||t[curLine] == bCR) {
				 tmpR += line_spacing+extra_vert;
			 }
		 return tmpR-(extra_vert+INTERLINESPACE);
	 }

	 public int getHeight() {
		 return line_spacing+extra_vert;
	 }

	 /**
	  * Works on a converted copy, so the height matches wrapping at maxWidth.
	  */
	 public int getHeight(String text, int maxWidth) {
		 byte[] t = getFromString(text);
		 doLinebreaks(t, maxWidth);
		 return getHeight(t);
	 }

	 /**
	  * Returns only the extra spacing set through setLineSpacing, not the font's own line_spacing.
	  */
	 public int getLineSpacing() {
		 return extra_vert;
	 }

	 /**
	  * Returns the resulting line height.
	  */
	 public int setLineSpacing(int extra_vert) {
		 this.extra_vert = extra_vert;
		 return line_spacing + extra_vert;
	 }

	 public void setCharSpacing(int extra_horiz) {
		 this.extra_horiz = extra_horiz;
	 }

	 public void setColor(int color) {
		 this.color = color;
	 }

	 private final void saveClip(Graphics g){
			clipX=g.getClipX();
			clipY=g.getClipY();
			clipW=g.getClipWidth();
			clipH=g.getClipHeight();
			clipR=clipX+clipW;
			clipB=clipY+clipH;
		
	 }

	 private final void restoreClip(Graphics g){
		 g.setClip(clipX, clipY, clipW, clipH);
	 }

	 /**
	  * Intersects the rectangle with the clip saved by saveClip, not the current clip, and applies
	  * the result. A saved clip of 0,0,240,320 with x -10 and w 100 gives x 0 and width 90.
	  * Returns false without touching the clip when the overlap is empty.
	  */
	 private final boolean mergeClip(Graphics g, int x, int y, int w, int h){
		 int testR=x+w;
		if (x<clipX)
			x=clipX;
		if (testR>clipR)
			testR=clipR;
		
		if (testR<=x)
			return false;
		
		int testB=y+h;
		if (y<clipY)
			y=clipY;
		if (testB>clipB)
			testB=clipB;
		if (testB<=y)
			return false;
		g.setClip(x, y, testR-x, testB-y);
		 
		return true;
	 }
	
	 /**
	  * Static, so it applies to every HFont. getFromRes calls reset() on this stream, so reset
	  * must return it to the offset table; first is the id stored in slot 0.
	  */
	 public static void setInputStream(DataInputStream theStream, int first){
		 stream = theStream;
		 first_res=first;
	 }

	/**
	 * The replacement is turned into a glyph code, looked up in extend_map from 128 up; an unknown
	 * character leaves source unchanged. Otherwise every occurrence of original after the header
	 * is overwritten in place. The header is then set to -1 bytes, which read as a stored width of
	 * 32767, so doLinebreaks redoes its breaks.
	 */
	public byte[] replace(byte[] source, char original, char replacement) {
		byte fnotChar;
		if ((replacement&CHARMASK)>=128){
			// two-byte UTF-8 form, as stored in extend_map
			char shortC = (char) (0xC080 | (replacement<<2)&0x1f00 | replacement&0x3f);
			fnotChar=-1;
			for (int xx0=0;xx0<(chars_extend<<1);xx0+=2){
				if (shortC == extend_map[xx0]) {
					// Map pair k gives byte k - 128 + glyphs_extra, that is unsigned 128 +
					// glyphs_extra + k, which drawText reads as composed character k.
					fnotChar=(byte) ((xx0>>1) - 128 + glyphs_extra);
					break;
				}
			}
		} else {
			fnotChar=(byte) (replacement&0x7f);
		}
		if (fnotChar!=-1) {
			// _indexOf returns META - 1 when nothing is found, which ends the loop.
			for (int xx1=_indexOf(source, original, META, true);xx1>=META;xx1=_indexOf(source, original, xx1 + 1, true)) {
				source[xx1] = fnotChar;
			}
			for (int xx1=0;xx1<META;xx1++) {
				source[xx1] = -1;
			}
		}
		return source;
	}

	public byte[] replaceX(byte[] source, String pattern, String replacement) {
		return replaceX(source, getFromString(pattern), getFromString(replacement));
	}

	/**
	 * Naive search from each body position: a full match writes the replacement body and skips
	 * past the match, and a mismatch copies one byte and moves on. A new array with a -1 header is
	 * returned only when something was replaced; otherwise source itself comes back with its
	 * header untouched.
	 */
	public byte[] replaceX(byte[] source, byte[] pattern, byte[] replacement) {
		if (source == null || source.length == 0 || pattern == null || pattern.length == 0)
			return source;
		int length = source.length;
		int patternLength = pattern.length - META;
		ByteArrayOutputStream BAOS = new ByteArrayOutputStream(length);
		int pos;
		for (pos = 0; pos < META; pos++) {
			BAOS.write(-1);
		}
		int matched = 0;
		boolean replaced = false;
		while (pos < length) {
			// After a match, pos moves past it and matching resumes at once, so back-to-back
			// matches are all replaced.
			while (pos + matched < length && source[pos + matched] == pattern[matched + META]) {
				if (++matched == patternLength) {
					replaced = true;
					BAOS.write(replacement, META, replacement.length - META);
					pos = matched + pos;
					matched = 0;
				}
			}
			matched = 0;
			if (pos < length)
				BAOS.write(source[pos]);
			pos++;
		}
		return replaced ? BAOS.toByteArray() : source;
	}

	/**
	 * loc counts characters after the header. An out-of-range location or an unknown character
	 * leaves source untouched; otherwise the header is cleared so wrapping is recomputed.
	 */
	public byte[] setCharAt(byte[] source, int loc, int ch) {
		int tmpR = loc + META;
		if (tmpR < source.length) {
			byte fnotChar;
			if ((ch&CHARMASK) >= 128) {
				char shortC = (char) (0xC080 | (ch<<2)&0x1f00 | ch&0x3f);
				fnotChar = -1;
				for (int xx0=0;xx0<(chars_extend<<1);xx0+=2){
					if (shortC == extend_map[xx0]) {
						fnotChar=(byte) ((xx0>>1) - 128 + glyphs_extra);
						break;
					}
				}
			} else {
				fnotChar = (byte) (ch&0x7f);
			}
			if (fnotChar != -1) {
				source[tmpR] = fnotChar;
				for (int xx1=0;xx1<META;xx1++) {
					source[xx1] = -1;
				}
			}
		}
		return source;
	}
	
	/**
	 * Returns the absolute array index of the first match, scanning forward to the end or backward
	 * down to META. It returns META - 1 when there is none, which the public wrappers turn into
	 * -1. An extended character missing from extend_map is searched for as byte 0.
	 */
	private int _indexOf(byte[] source, int query, int offStart, boolean fromStart) {
		byte target;
		if ((query&CHARMASK) >= 128) {
			char shortC = (char) (0xC080 | (query<<2)&0x1f00 | query&0x3f);
			target = 0;
			for (int xx0=0;xx0<(chars_extend<<1);xx0+=2){
				if (shortC == extend_map[xx0]) {
					target=(byte) ((xx0>>1) - 128 + glyphs_extra);
					break;
				}
			}
		} else {
			target = (byte) (query&0x7f);
		}
		int delIncrement = fromStart ? 1 : -1;
		int delta;
		if (fromStart)
			delta = source.length;
		else
			delta = META-1;
		if ((fromStart&&offStart<delta)||(!fromStart&&offStart>delta)) {
			while (offStart!=delta) {
				if (target==source[offStart]) {
						return offStart;
				}
				offStart+=delIncrement;
			}
		}
		return (META-1);
	}

	/**
	 * In "ab" the 'b' sits at array index 5, and this returns 1.
	 */
	public int indexOf(byte[] source, int query) {
		return _indexOf(source, query, META, true) - META;
	}

	public int indexOf(byte[] source, int query, int from) {
		return _indexOf(source, query, from + META, true) - META;
	}

	public int lastIndexOf(byte[] source, int query) {
		return _indexOf(source, query, source.length - 1, false) - META;
	}

	public int lastIndexOf(byte[] source, int query, int from) {
		return _indexOf(source, query, from + META, false) - META;
	}

	public int length(byte[] source) {
		return source.length - META;
	}

	 int lineHeight() {
		 return line_spacing+extra_vert;
	 }

	/**
	 * Extended bytes are turned back from their two-byte UTF-8 form: 0xC3A9 gives (0x300 >> 2) |
	 * 0x29 = 0xE9. An out-of-range loc gives 0.
	 */
	public char charAt(byte[] source, int loc) {
		int tmpR=loc+META;
		if (tmpR<source.length){
			char grab = (char) ((int)source[tmpR]&CHARMASK);
			if (grab>=128){
				// (b ^ bXTEND) - glyphs_extra is the composed index k, doubled to reach its code
				// slot.
				grab = extend_map[(source[tmpR]^bXTEND)-glyphs_extra<<1];
				grab = (char) (((grab&0x1F00)>>2)|grab&0x3f);
			}
			return grab;
		}
		return 0;
	}

	/**
	 * Includes both char_spacing and extra_horiz; a character without a glyph counts only
	 * extra_horiz.
	 */
	int charWidth(char c) {
		return getWidth(toByte(c)) + extra_horiz;
	}

	/**
	 * Both inputs are read from META on, and the result gets a fresh -1 header.
	 */
	public byte[] concat(byte[] first, byte[] second) {
		ByteArrayOutputStream BAOS = new ByteArrayOutputStream(first.length + second.length - META);
		for (int i = 0; i < META; i++) {
			BAOS.write(-1);
		}
		BAOS.write(first, META, first.length - META);
		BAOS.write(second, META, second.length - META);
		return BAOS.toByteArray();
	}
	
	/**
	 * Passes the number of characters left after start as the count.
	 */
	public byte[] substring(byte[] x, int start){
		 return substring(x, start, x.length-(META+start));
	}
	
	/**
	 * The third argument is a character count, cut down to what remains after start. A count of 0
	 * gives a zero-length array, and the whole range returns x itself rather than a copy.
	 */
	public byte[] substring(byte[] x, int start, int end){
		 if (end == 0) {
			 return new byte[0];
		 } else if (start == 0 && end == x.length-META)
			 return x;
		ByteArrayOutputStream BAOS = new ByteArrayOutputStream(META + end);
		for (int i = 0; i < META; i++) {
			 BAOS.write(-1);
		}
		BAOS.write(x, META + start, (end > x.length-(META+start))?x.length-(META+start):end);
		 return BAOS.toByteArray();
	}

	public String toString(byte[] source) {
		return toString(source, META, source.length - META);
	}

	private String toString(byte[] source, int start, int count) {
		char[] chars = new char[count];
		for (int i = 0; i < count; i++) {
			if ((source[start + i]&BYTEMASK) < 128) {
				chars[i] = (char) (source[start + i]&0x7f);
			} else {
				chars[i] = extend_map[(source[start + i]^bXTEND)-glyphs_extra<<1];
				chars[i] = (char) (((chars[i]&0x1F00)>>2)|chars[i]&0x3f);
			}
		}
		return new String(chars);
	}

	/**
	 * Returns 0 for characters with no glyph, including ASCII past the standard glyphs; drawText
	 * skips 0 and it measures 0 wide.
	 */
	byte toByte(char c) {
		if (c >= 128) {
			char shortC = (char) (0xC080 | (c<<2)&0x1f00 | c&0x3f);
			for (int xx0=0;xx0<(chars_extend<<1);xx0+=2){
				if (shortC == extend_map[xx0]) {
					return (byte) ((xx0>>1) - 128 + glyphs_extra);
				}
			}
		} else if (c < glyphs_std + bSPACE) {
			return (byte) (c&0x7f);
		}
		return 0;
	}

	/**
	 * Null gives null. The header starts zeroed, which doLinebreaks reads as never wrapped, and
	 * characters without a glyph stay 0.
	 */
	public byte[] getFromString(String text) {
		byte[] t;
		if (text == null) {
			t = null;
		} else {
			int length = text.length();
			char[] chars = new char[length];
			t = new byte[length + META];
			text.getChars(0, length, chars, 0);
			for (int i = 0; i < length; i++) {
				if (chars[i] >= 128) {
					chars[i] = (char) (0xC080 | (chars[i]<<2)&0x1f00 | chars[i]&0x3f);
					for (int xx0=0;xx0<(chars_extend<<1);xx0+=2){
						if (chars[i] == extend_map[xx0]) {
							t[i + META] = (byte) ((xx0>>1) - 128 + glyphs_extra);
							break;
						}
					}
				} else if (chars[i] < glyphs_std + bSPACE) {
					t[i + META] = (byte) (chars[i]&0x7f);
				}
			}
		}
		return t;
	}

	public byte[] getFromRes(int resId) {
		return getFromRes(new int[] {resId}, (byte[][]) null);
	}

	/**
	 * Each insert string is converted first, and its body is placed after the resource with the
	 * same index.
	 */
	public byte[] getFromRes(int[] resIds, String[] inserts) {
		byte[][] insertData = new byte[inserts.length][];
		for (int i = 0; i < inserts.length; i++) {
			insertData[i] = getFromString(inserts[i]);
		}
		return getFromRes(resIds, insertData);
	}

	/**
	 * Each id - first_res indexes a table of 4-byte offsets. An offset counts from the end of its
	 * own slot. After 2 skipped bytes, a 2-byte length precedes the text. The stream must reset()
	 * to the table start. Each insert follows the resource of the same index.
	 */
	public byte[] getFromRes(int[] resIds, byte[][] inserts) {
		// Returns null when no stream is set or when any read fails.
		if (stream == null)
			return null;
		int[] lengths = new int[resIds.length];
		int[] starts = new int[resIds.length];
		// Header plus all insert bodies; resource lengths are added below.
		int total = META;
		if (inserts != null && inserts.length > 0) {
			for (int i = 0; i < inserts.length && i < resIds.length; i++) {
				if (inserts[i] != null)
					total += inserts[i].length - META;
			}
		}
		byte[] data;
		boolean[] raw = null;
		int written;
		try {
			for (int i = 0; i < resIds.length; i++) {
				int id = resIds[i] - first_res;
				stream.reset();
				stream.skip(id << 2);
				// For id 1 with a stored offset of 10, the slot ends at 8, the length is read at
				// 20 and the text starts at 22.
				starts[i] = stream.readInt() + 2;
				stream.skip(starts[i]);
				lengths[i] = stream.readChar();
				starts[i] += (id << 2) + 2 + 4;
				total += lengths[i];
			}
			data = new byte[total];
			// Marks insert bytes, which are already glyph codes and must not be decoded as UTF-8.
			raw = new boolean[total];
			written = META;
			try {
				for (int i = 0; i < resIds.length; i++) {
					stream.reset();
					stream.skip(starts[i]);
					int got;
					for (got = 0; got < lengths[i]; got += stream.read(data, got + written, lengths[i] - got)) {
					}
					written += got;
					if (inserts != null && i < inserts.length && inserts[i] != null && inserts[i].length > 0) {
						System.arraycopy(inserts[i], META, data, written, inserts[i].length - META);
						for (int k = written; k < written + inserts[i].length - META; k++)
							raw[k] = true;
						written += inserts[i].length - META;
					}
				}
			} catch (IOException e) {
			}
		} catch (IOException e) {
			data = null;
			written = META;
		}
		// A failed or short read leaves written below total, and the result is null.
		if (written >= total && data != null) {
			// convert two-byte resource characters to one-byte glyph codes
			int dst = META;
			int src = META;
			while (src < total) {
				// Outside inserts, a byte with the top bit set begins a two-byte UTF-8 pair. The pair
				// becomes its extend_map code, or is dropped when no entry matches.
				if (raw[src] || (data[src] & ~0x7f) == 0) {
					data[dst] = data[src];
					dst++;
					src++;
					continue;
				}
				char shortC = (char) ((data[src] << 8 & 0xff00) | data[src + 1] & BYTEMASK);
				src += 2;
				for (int xx0=0;xx0<(chars_extend<<1);xx0+=2){
					if (shortC == extend_map[xx0]) {
						data[dst] = (byte) ((xx0>>1) - 128 + glyphs_extra);
						dst++;
						break;
					}
				}
			}
			// Pairs collapse to one byte and unmatched pairs vanish, so the array is cut to the
			// bytes kept.
			if (dst < total) {
				byte[] trimmed = new byte[dst];
				System.arraycopy(data, 0, trimmed, 0, dst);
				data = trimmed;
			}
		} else {
			data = null;
		}
		return data;
	}

	/**
	 * Greedy wrapping: characters are added until the line reaches maxWidth or an LF, and the last
	 * space seen is then turned into a CR. A header already holding maxWidth returns the stored
	 * count without work. Any other nonzero stored width first turns every CR back into a space,
	 * so CR acts as a soft break and LF as a hard one. Returns and stores the line count, kept
	 * only to 8 bits.
	 */
	public int doLinebreaks(byte[] t, int maxWidth) {
		if (t == null || t.length <= META)
			return 0;
		int length = t.length;
		int storedWidth = ((t[META_WIDE_HI] & 0x7f) << 8) + (t[META_WIDE_LO] & BYTEMASK);
		if (storedWidth == maxWidth)
			return t[META_LINES] & BYTEMASK;
		if (storedWidth != 0) {
			// breaks were made for another width: undo them
			int i = META;
			do {
				if (t[i] == bCR)
					t[i] = bSPACE;
			} while (++i < length);
		}
		int breakAt = 0;
		int lineEnd = META - 1;
		int pos = META;
		int lines = 0;
		while (pos < length) {
			int lineW = 0;
			// Reaching maxWidth exactly already ends the line: with 10-pixel advances and a width
			// of 50, "aa bb cc" breaks after "aa" and after "bb", giving three lines.
			while (lineW < maxWidth && pos < length && t[pos] != bLF) {
				lineW += cwidth[t[pos] & BYTEMASK] + extra_horiz;
				if (t[pos] == bSPACE) {
					if (lineW >= maxWidth) {
						// keep the space if punctuation follows it
						if (pos + 1 < length && nbspPunctuationMarks.indexOf(t[pos + 1]) != -1) {
							pos++;
							continue;
						}
						breakAt = pos;
						break;
					}
					// A space followed by punctuation is not a break point, so "a !" stays
					// together.
					if (++pos < length) {
						if (nbspPunctuationMarks.indexOf(t[pos]) == -1)
							breakAt = pos - 1;
						continue;
					}
				}
				pos++;
			}
			if (lineW >= maxWidth) {
				// There is a space inside this line, and it becomes the break.
				if (breakAt > lineEnd) {
					t[breakAt] = bCR;
					lineEnd = breakAt;
				} else {
					// No space to break at: no break is written for this over-long run.
					debugout("Word is too long: '" + toString(t, lineEnd + 1, pos - lineEnd - 1) + "'");
					lineEnd = pos;
				}
			} else {
				lineEnd = pos;
			}
			pos = lineEnd + 1;
			lines++;
		}
		// The width is written as two bytes but read back with the top bit dropped, so widths up
		// to 32767 are cached.
		t[META_WIDE_HI] = (byte) (maxWidth >> 8 & BYTEMASK);
		t[META_WIDE_LO] = (byte) (maxWidth & BYTEMASK);
		t[META_LINES] = (byte) (lines & BYTEMASK);
		return lines;
	}

	/**
	 * Returns only the width, the packed result shifted right by 10.
	 */
	public int drawString(Graphics g, String text, int x, int y, int anchor) {
		return drawText(g, getFromString(text), x, y, -1, -1, 0, anchor) >> 10;
	}

	public int drawString(Graphics g, String text, int x, int y, int anchor, boolean unused) {
		return drawString(g, text, x, y, anchor);
	}

	/**
	 * Null or empty text gives 0; otherwise, unlike drawString, this returns the whole packed
	 * value from drawText.
	 */
	public int drawStringWrapped(Graphics g, String text, int x, int y, int maxW, int anchor) {
		if (text == null || text.length() == 0)
			return 0;
		byte[] t = getFromString(text);
		doLinebreaks(t, maxW);
		return drawText(g, t, x, y, maxW, -1, 0, anchor);
	}

	public int drawStringWrapped(Graphics g, String text, int x, int y, int maxW, int anchor, boolean unused) {
		return drawStringWrapped(g, text, x, y, maxW, anchor);
	}

	public int drawText(Graphics g, byte[] t, int tx, int ty, int maxW, int maxH, int startY, int alignx) {
		return drawText(g, t, tx, ty, maxW, maxH, startY, alignx, false);
	}

	public int drawTxtRes(Graphics g, int resId, int x, int y, int anchor) {
		byte[] t = getFromRes(resId);
		// Returns only the width, or 0 when the resource cannot be read.
		return t != null && t.length >= META ? drawText(g, t, x, y, -1, -1, 0, anchor) >> 10 : 0;
	}

	public int drawTxtResWrapped(Graphics g, int resId, int x, int y, int maxW, int anchor) {
		byte[] t = getFromRes(resId);
		if (t == null || t.length < META)
			return 0;
		doLinebreaks(t, maxW);
		return drawText(g, t, x, y, maxW, -1, 0, anchor);
	}

	/**
	 * Only the first line is measured.
	 */
	public int stringWidth(String text) {
		return getWidth(getFromString(text));
	}
	
	/**
	 * Copies the PNG chunk by chunk (length, type, data, CRC) and keeps the PLTE data and the
	 * offset of that chunk's length field. It then builds one image from the copy and one more per
	 * colors entry, after rewriting the palette in place. The stream must be at the 8-byte PNG
	 * signature.
	 */
	private void generateColors(InputStream header,int[][] colors) throws Exception{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		DataOutputStream output = new DataOutputStream(out);
		DataInputStream input = new DataInputStream(header);
		byte[] plte=null;
		
		int plte_offset=0;
		int plte_length=0;
		
		boolean end=false;
		
		for (int i=0;i<8;i++){
			output.writeByte(input.readByte());
		}
		while(!end){
			int len			= input.readInt();
			int type 		= input.readInt();
			boolean copyChunk;
			
			switch(type){
			case PNG_IEND:
				copyChunk=true;
				end=true;
				break;
			case PNG_PLTE:
	    		plte_offset=out.size();
	    		output.writeInt(len);
	    		output.writeInt(type);
	    		plte=new byte[len];
	    		input.read(plte,0,len);
	    		output.write(plte, 0, len);
	    		output.writeInt(input.readInt());
	    		plte_length=len;
	    		copyChunk=false;
				break;
			case PNG_foNt:
				copyChunk=true;
				break;
			default:
				copyChunk=true;
				break;
			}
			if (copyChunk) {
	    		output.writeInt(len);
	    		output.writeInt(type);
	    		byte[] chunk=new byte[len];
	    		input.read(chunk, 0, len);
	    		output.write(chunk, 0, len);
	    		output.writeInt(input.readInt());
			}
		}
		
		byte[] data= out.toByteArray();
		
		numShades=colors.length+1;
		fntImage = new Image[numShades];
		// Made before any recolouring, so image 0 keeps the original palette.
		fntImage[0] = Image.createImage(data, 0, data.length);

		for (int i=0;i<numShades-1;i++) {
			// Each pass starts from the saved plte, so colours do not build on the previous pass.
			recolourPalette(data, plte, plte_offset, plte_length, colors[i][0], colors[i][1]);
			fntImage[i+1] = Image.createImage(data, 0, data.length);
		}
		setCurrentColor(0);
	}
	
	/**
	 * An out-of-range index selects 0; without shaded images this does nothing.
	 */
	public void setCurrentColor(int index){
		if (fntImage!=null){
			curShade=(index>=0&&index<fntImage.length)?index:0;
			glyphs=fntImage[curShade];
		}
	}
	void applyColour(int awayFrom){
		applyColour(awayFrom, awayFrom, 255, false);
	}
	
	void applyColour(int awayFrom, int awayTo){
		applyColour(awayFrom, awayTo, 255, false);
	}
	
	/**
	 * Only the first colour's invert flag is used. The result, with strobeAlpha in the top byte,
	 * goes to rectColour.
	 */
	void applyColour(int awayFrom, int awayTo, int strobeAlpha, boolean doStrobe) {
		awayFrom = decodeColour(awayFrom);
		awayTo = decodeColour(awayTo);
		int red = (awayFrom>> 16)&0xFF;
		int grn = (awayFrom>> 8)&0xFF;
		int blu = (awayFrom)&0xFF;
		boolean negative= (awayFrom&SHADING_INVERT_FLAG)>0;
		
		int red2 = (awayTo>> 16)&0xFF;
		int grn2 = (awayTo>> 8)&0xFF;
		int blu2 = (awayTo)&0xFF;
		if (typeOfFont!= TYPE_OF_FONT_HOMAGE) {
			if (negative){
				grn=0xFF-(grn);
				red=0xFF-(red);
				blu=0xFF-(blu);
			}
			rectColour = blu + ((grn << 8) + ((red << 16) + (strobeAlpha<<24)));
		}
	}

	/**
	 * Non-negative values pass through as RGB. Negative values -1 to -14 map to fixed colours,
	 * some flagged for inversion, and red stays 255 in the cases that don't set it. Any other
	 * negative value keeps its low 24 bits, so 0xFF336699 gives 0x336699.
	 */
	int decodeColour(int colour) {
		int red = 0xFF;
		if (colour < 0) {
			int high = (colour >> 16) & 0xFF;
			int grn = (colour >> 8) & 0xFF;
			int blu = colour & 0xFF;
			boolean invert;
			switch (colour) {
			case COLOUR_BLACK_INVERSE:
				invert = true;
				blu = 255;
				grn = 255;
				break;
			case COLOUR_DARK_GREY_INVERSE:
				invert = true;
				blu = 176;
				grn = 176;
				red = 176;
				break;
			case COLOUR_BLACK:
				invert = false;
				blu = 0;
				grn = 0;
				red = 0;
				break;
			case COLOUR_DARK_GREY:
				red = 80;
				invert = false;
				blu = 80;
				grn = 80;
				break;
			case COLOUR_MID_GREY_INVERSE:
				invert = true;
				blu = 128;
				grn = 128;
				red = 128;
				break;
			case COLOUR_MID_GREY:
				invert = false;
				blu = 128;
				grn = 128;
				red = 128;
				break;
			case COLOUR_LIGHT_GREY:
				invert = false;
				blu = 176;
				grn = 176;
				red = 176;
				break;
			case COLOUR_CYAN:
				blu = 255;
				grn = 255;
				red = 32;
				invert = false;
				break;
			case COLOUR_MAGENTA:
				blu = 255;
				grn = 32;
				invert = false;
				break;
			case COLOUR_YELLOW:
				blu = 32;
				grn = 240;
				invert = false;
				break;
			case COLOUR_BLUE:
				grn = 64;
				blu = 255;
				red = 64;
				invert = false;
				break;
			case COLOUR_GREEN:
				invert = false;
				blu = 48;
				grn = 255;
				red = 48;
				break;
			case COLOUR_RED:
				invert = false;
				blu = 48;
				grn = 48;
				break;
			case COLOUR_WHITE:
				invert = false;
				blu = 255;
				grn = 255;
				break;
			default:
				red = high;
				invert = false;
				break;
			}
			int rgb = blu + (grn << 8) + (red << 16);
			colour = invert ? SHADING_INVERT_FLAG + rgb : rgb;
		}
		return colour;
	}
	
	/**
	 * The palette argument is the whole PNG copy, and plte_start is the offset of the PLTE length
	 * field, so the type starts 4 bytes later and the entries 8 bytes later. Entry 0 is left as it
	 * is. Every other entry gets a colour between awayFrom and awayTo, set by the red byte of its
	 * original entry: from black to white, level 128 gives 255 * 128 >> 8 = 127.
	 */
	private void recolourPalette(byte[] palette, byte[] plte, int plte_start,int plte_length, int awayFrom, int awayTo) {
		int red=(awayFrom>>16)&0xFF;
		int grn=(awayFrom>>8)&0xFF;
		int blu=(awayFrom)&0xFF;

		int strobeR=((awayTo>>16)&0xFF)-red;
		int strobeG=((awayTo>>8)&0xFF)-grn;
		int strobeB=(awayTo&0xFF)-blu;
		
		int level=0;
		for (int idx=1;idx<plte_length/3;idx++){
			level=plte[idx*3];
			if (level<0)
				level=(256+level);
			palette[plte_start+8+idx*3+0] =(byte) (red+(strobeR*level>>8));
			palette[plte_start+8+idx*3+1] =(byte) (grn+(strobeG*level>>8));
			palette[plte_start+8+idx*3+2] =(byte) (blu+(strobeB*level>>8));
		}
		
		// recompute the PLTE chunk CRC over type and data
		png_crc=png_crc_reset;
		byte chr;

		  for(int f=plte_start+4;f<plte_start+8+plte_length;f++)
		  {
			  chr=palette[f];
		    png_crc = png_laCRC[(int)(png_crc ^ chr) & 0xFF] ^ (png_crc >> 8);
		  }
		  
		// Final inversion, then the CRC is stored big-endian right after the palette data, where
		// PNG expects the chunk CRC.
		png_crc^= 0xFFFFFFFFL;
		palette[plte_start+8+plte_length]=(byte) ((png_crc >> 24)&BYTEMASK);
		palette[plte_start+8+plte_length+1]=(byte) ((png_crc >> 16)&BYTEMASK);
		palette[plte_start+8+plte_length+2]=(byte) ((png_crc >> 8)&BYTEMASK);
		palette[plte_start+8+plte_length+3]=(byte) ((png_crc)&BYTEMASK);
	}

	 private static void debugout(String a){
	 }
	
	 /**
	  * Reads the metrics from name.hf through readBin; no glyph image is loaded on this path.
	  */
	 void setupHFont(String file, int imageNum, int colour,
	 		int bufferSize, HFont sharedBuffer){
	 	debugout("setupHFont(String file, int imageNum, int colour,int bufferSize,HFont sharedBuffer)");
	 	if (file==null){
	 		debugout("(file==null)");
	 	} else {
	 		debugout("file="+file);
	 	}
	 	debugout("imageNum="+imageNum);
	 	debugout("colour="+colour);
	 	debugout("bufferSize="+bufferSize);
	 	if (sharedBuffer==null){
	 		debugout("(sharedBuffer==null)");
	 	} else {
	 		debugout("sharedBuffer!=null");
	 	}
	 	readBin(file);
	 	debugout("done readBin");
	 }

	 /**
	  * Opens name.hf through J2MEProxy; any failure is caught, leaving the fields as far as
	  * readBin got.
	  */
	 private void readBin(String file) {
		 InputStream in = null;
		 try {
			 in = J2MEProxy.getStream(file + ".hf");
			 readBin(in);
		 } catch (Exception e) {
			 debugout("!" + e.toString());
		 } finally {
			 if (in != null) {
				 try {
					 in.close();
				 } catch (IOException e) {
				 }
			 }
		 }
	 }

	 /**
	  * Header layout: two skipped bytes, a type byte, then char_spacing, line_spacing, glyphs_std,
	  * glyphs_extra and chars_extend as unsigned bytes. Four bytes per composed character follow,
	  * then the xpos, ypos, heights, gwidth and offsets tables of glyphs_all bytes each. On return
	  * the stream sits right after the tables, where the stream constructors read the glyph PNG.
	  */
	 private void readBin(InputStream in) throws Exception {
		 in.read();
		 debugout("HFONT - readBin1");
		 in.read();
		 typeOfFont = (in.read() & BYTEMASK) >> 5;
		 char_spacing = in.read();
		 line_spacing = in.read();
		 glyphs_std = in.read();
		 glyphs_extra = in.read();
		 glyphs_all = glyphs_std + glyphs_extra;
		 chars_extend = in.read();
		 extend_map = new char[chars_extend << 1];
		 debugout("HFONT - readBin2");
		 byte[] extendData = new byte[chars_extend << 2];
		 in.read(extendData);
		 debugout("HFONT - readBin3");
		 xpos = new byte[glyphs_all];
		 in.read(xpos, 0, glyphs_all);
		 ypos = new byte[glyphs_all];
		 in.read(ypos, 0, glyphs_all);
		 heights = new byte[glyphs_all];
		 in.read(heights, 0, glyphs_all);
		 gwidth = new byte[glyphs_all + chars_extend];
		 in.read(gwidth, 0, glyphs_all);
		 offsets = new byte[glyphs_all];
		 in.read(offsets, 0, glyphs_all);
		 debugout("HFONT - readBin4");
		 debugout("HFONT - readBin5");
		 // each extended char: its code, then the two glyphs it is composed of
		 int glyphIndex = glyphs_all;
		 int src = 0;
		 for (int mapIndex = 0; mapIndex < chars_extend << 1; mapIndex += 2) {
			 char code = (char) ((((extendData[src] & BYTEMASK) << 8) | extendData[src + 1] & BYTEMASK) & CHARMASK);
			 byte firstPart = extendData[src + 2];
			 byte secondPart = extendData[src + 3];
			 // A composed width is its wider part's width with spacing excluded, stored past the
			 // real glyphs.
			 gwidth[glyphIndex] = (byte) (Math.max(getWidth(firstPart), getWidth(secondPart)) - char_spacing & BYTEMASK);
			 extend_map[mapIndex] = code;
			 extend_map[mapIndex + 1] = (char) ((((firstPart & BYTEMASK) << 8) | secondPart & BYTEMASK) & CHARMASK);
			 src += 4;
			 glyphIndex++;
		 }
		 debugout("HFONT - readBin6");
		 debugout("HFONT - readBin7");
		 // Filled after the composed widths, since codes from 128 + glyphs_extra read those slots:
		 // byte 140 with glyphs_extra 10 and glyphs_std 95 reads gwidth[12 + 95], which is
		 // glyphs_all + 2, composed character 2.
		 cwidth = new byte[256];
		 // Codes below 32 stay 0 wide.
		 for (int i = bSPACE; i < glyphs_extra + 128 + chars_extend; i++) {
			 cwidth[i] = (byte) (getWidth((byte) i) & BYTEMASK);
		 }
	 }
	
	 /**
	  * Draws one glyph from the atlas at y plus the glyph's offset and returns its width. The clip
	  * is left as the caller set it.
	  */
	 private int drawGlyph(Graphics g, int index, int x, int y){
		 byte w = gwidth[index];
		 byte h = heights[index];
		 // offsets are signed, so a glyph can sit above y.
		 int ry = y+offsets[index];
		 int xtmp;
		 int ytmp;
		 // Atlas coordinates are unsigned bytes, so every glyph must lie within the first 256
		 // pixels each way.
		 xtmp=(xpos[index]&0xFF);
		 ytmp=(ypos[index]&0xFF);
		 g.drawRegion(glyphs, xtmp, ytmp,
			 		w, h,
			 		0, x, ry,
			 		Graphics.LEFT|Graphics.TOP);
		 return w;
	 }

	 /**
	  * Control codes and ASCII codes without a glyph are 0 wide; other codes add char_spacing to
	  * the glyph width.
	  */
	 int getWidth(byte a) {
		 if (a >= 0 && a < bSPACE)
			 return 0;
		 if ((a & ~0x7f) == 0)
			 return (a - bSPACE >= glyphs_std) ? 0 : gwidth[a - bSPACE] + char_spacing;
		 return gwidth[(a ^ bXTEND) + glyphs_std] + char_spacing;
	 }

	 /**
	  * Measures up to the first CR or LF and drops the spacing after the last character: two
	  * 5-pixel glyphs with char_spacing 1 give 6 + 6 - 1 = 11.
	  */
	 public int getWidth(byte[] t) {
		 int length = t.length;
		 if (META >= length)
			 return 0;
		 int lineW = 0;
		 for (int i = META; i < length && t[i] != bLF && t[i] != bCR; i++) {
			 lineW += cwidth[t[i] & BYTEMASK] + extra_horiz;
		 }
		 return lineW - (char_spacing + extra_horiz);
	 }
}
