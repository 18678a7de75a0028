package c2ma.android.zodiacquest.wxga.landscape;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HFont {

	public static final int HFONT_HEIGHT = 767;
	public static final boolean HFONT_COLORS = false;
	public static final boolean HFONT_DEBUG = false;
	public static final boolean HFONT_DEBUG_FULL = false;
	public static final int HFONT_CANSCROLLUP = 2097152; // 0x200000
	public static final int HFONT_CANSCROLLDOWN = 4194304; // 0x400000
	static final int TYPE_OF_FONT_HOMAGE = 1;
	static final int TYPE_OF_FONT_PACKED = 2;
	static final int TYPE_OF_FONT_STRIPPED = 3;
	static final int TYPE_OF_FONT_RECTS = 4;
	private static final boolean HF_HOMAGE = false;
	private static final boolean HF_PACKED = true;
	private static final boolean HF_RECTS = false;
	private static final boolean HF_STRIPS = false;
	static final int SHADING_INVERT_FLAG = 16777216; // 0x1000000
	static final int DEFAULT_HOMAGE_BUFFERSIZE = 32;
	static final int COLOUR_NO_CHANGE = -1;
	static final int COLOUR_RED = -2;
	static final int COLOUR_GREEN = -3;
	static final int COLOUR_BLUE = -4;
	static final int COLOUR_YELLOW = -5;
	static final int COLOUR_MAGENTA = -6;
	static final int COLOUR_CYAN = -7;
	static final int COLOUR_LIGHT_GREY = -8;
	static final int COLOUR_MID_GREY = -9;
	static final int COLOUR_MID_GREY_INVERSE = -10;
	static final int COLOUR_DARK_GREY = -11;
	static final int COLOUR_BLACK = -12;
	static final int COLOUR_DARK_GREY_INVERSE = -13;
	static final int COLOUR_BLACK_INVERSE = -14;
	static final int COLOUR_WHITE = -1;
	public static final byte bCR = 13;
	public static final byte bLF = 10;
	public static final byte bSPACE = 32;
	public static final byte bXTEND = -128;
	protected static final long png_crc_reset = 4294967295L;
	private static final int INTERLINESPACE = 0;
	public static final int META = 4;
	private static final int META_LINES = 2;
	private static final int META_WIDE_HI = 0;
	private static final int META_WIDE_LO = 1;
	private static final boolean noColourLookup = false;
	private static DataInputStream stream = null;
	private static int first_res = 0;
	private static final String nbspPunctuationMarks = "!?;:@/-";
	private static final boolean nbspBeforePunctuation = true;
	private char[] extend_map = null;
	private int color = 16777215;
	private int numShades = 0;
	private int curShade = 0;
	private Image[] glyphStrips;
	private int numStrips;
	private Image[] fntImage = null;
	private Image glyphs;
	private byte[] gwidth;
	private byte[] cwidth;
	private byte[] xpos;
	private byte[] ypos;
	private byte[] heights;
	private byte[] offsets;
	private int glyphs_std;
	private int glyphs_extra;
	private int glyphs_all;
	private int chars_extend;
	private int line_spacing;
	private int char_spacing;
	private int extra_horiz;
	private int extra_vert;
	private int clipX;
	private int clipY;
	private int clipW;
	private int clipH;
	private int clipR;
	private int clipB;
	private byte[][] rectdata;
	private byte[] rects;
	int rectColour = 16777215;
	int typeOfFont = -1;
	static final int FLAG_HOMAGE_NO_RT_DEPACK = -1;
	private static final int BYTEMASK = 255;
	private static final int CHARMASK = 65535;
	static final int PNG_IEND = 1229278788;
	static final int PNG_PLTE = 1347179589;
	static final int PNG_foNt = 1718570612;
	static final int PNG_tRNS = 1951551059;
	protected long png_crc;
	private static long[] png_laCRC = new long[256];

	static {
		for (int i = 0; i < 256; ++i) {
			long crc = i;
			for (int j = 0; j < 8; ++j) {
				if ((crc & 1L) != 0L)
					crc = 3988292384L ^ crc >> 1;
				else
					crc >>= 1;
			}
			png_laCRC[i] = crc;
		}
	}

	public HFont(InputStream binStream) {
		this(binStream, (int[][]) null);
	}

	public HFont(InputStream binStream, int[][] shading) {
		try {
			readBin(binStream);
			if (shading == null)
				glyphs = Image.createImage(binStream);
			else
				generateColors(binStream, shading);
		} catch (Exception e) {
		}
	}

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
		setupHFont(file, imageNum, -1, 32, (HFont) null);
	}

	public HFont(String file, int imageNum, int colour) {
		setupHFont(file, imageNum, colour, 32, (HFont) null);
	}

	public HFont(String file, int imageNum, int colour, int bufferSize) {
		setupHFont(file, imageNum, colour, bufferSize, (HFont) null);
	}

	public HFont(String file, int imageNum, int colour, int bufferSize,
	             HFont sharedBuffer) {
		setupHFont(file, imageNum, colour, bufferSize, sharedBuffer);
	}

	public HFont(String file, int imageNum, int bufferSize, HFont sharedBuffer) {
		setupHFont(file, imageNum, 0, bufferSize, sharedBuffer);
	}

	public HFont(String file, int imageNum, int colour, boolean doubleBuffered) {
		if (doubleBuffered)
			setupHFont(file, imageNum, colour, -1, (HFont) null);
		else
			setupHFont(file, imageNum, colour, 32, (HFont) null);
	}

	public HFont(String file, int[][] shading) {
		readBin(file);

		try {
			InputStream imageStream = c2ma.android.J2MEProxy.getStream(file + ".png");
			try {
				if (shading == null)
					glyphs = Image.createImage(imageStream);
				else
					generateColors(imageStream, shading);
			} finally {
				if (imageStream != null)
					imageStream.close();
			}
		} catch (Exception e) {
			debugout("createImage " + file + " Exception " + e);
		}

		debugout("Loading Font: " + file);
	}

	private int _indexOf(byte[] buffer, int ch, int offset, boolean search_fwd) {
		byte slicedChar = 0;
		int i = ch & '\uffff';
		if (i >= 128) {
			char ur8 = (char) (0xc080 | i << 2 & 7936 | i & 63);

			for (int found = 0; found < chars_extend << 1; found += 2) {
				if (ur8 == extend_map[found]) {
					slicedChar = (byte) (found / 2 - 128 + glyphs_extra);
					break;
				}
			}
		} else {
			slicedChar = (byte) (i & 127);
		}

		int delta = search_fwd ? 1 : -1;
		int limit;
		if (search_fwd) {
			limit = buffer.length;
		} else {
			limit = 3;
		}

		if (search_fwd && offset < limit || !search_fwd && offset > limit) {
			for (; offset != limit; offset += delta) {
				if (slicedChar == buffer[offset]) {
					return offset;
				}
			}
		}

		return 3;
	}

	private static void debugout(String mess) {
	}

	private int drawGlyph(Graphics g, int glyph, int x, int y) {
		byte width = gwidth[glyph];
		byte height = heights[glyph];
		int top = y + offsets[glyph];
		int srcX = xpos[glyph] & 255;
		int srcY = ypos[glyph] & 255;
		g.drawRegion(glyphs, srcX, srcY, width, height, 0, x, top, 20);
		return width;
	}

	private final int drawText(Graphics g, byte[] s, int x, int y, int width,
	                           int height, int offset, int anchor, boolean scrolling) {
		int length = s.length;
		int lineHeight = line_spacing + extra_vert;
		if (4 >= length)
			return 0;

		anchor = anchor != 0 ? anchor : 20;
		if ((anchor & 64) != 0) {
			y -= (getHeight(s) >> 2) + (getHeight(s) >> 1);
		} else if ((anchor & 32) != 0) {
			y -= getHeight(s);
		} else if ((anchor & 2) != 0) {
			y -= getHeight(s) >> 1;
		}

		int lineY = y - offset;
		saveClip(g);
		int penX;
		if (width > 0) {
			if ((anchor & 8) != 0) {
				penX = x - width;
			} else if ((anchor & 1) != 0) {
				penX = x - (width >> 1);
			} else {
				penX = x;
			}

			if (height > 0) {
				mergeClip(g, penX, y, width, height);
			} else {
				mergeClip(g, penX, y, width, clipH);
			}
		} else {
			if ((anchor & 8) != 0) {
				penX = x - clipW;
			} else if ((anchor & 1) != 0) {
				penX = x - (clipW >> 1);
			} else {
				penX = x;
			}

			if (height > 0) {
				mergeClip(g, penX, y, clipW, height);
			}
		}

		int flags = 0;
		int i = 4;
		if (height > 0) {
			if (lineY >= y + height - (lineHeight - extra_vert)) {
				restoreClip(g);
				return HFONT_CANSCROLLUP;
			}

			// skip the lines scrolled out above the box
			while (lineY <= y - lineHeight) {
				flags |= HFONT_CANSCROLLUP;
				int next;
				while (true) {
					next = i + 1;
					int ch = s[i] & 255;
					if (next >= length || ch == 13 || ch == 10) {
						break;
					}
					i = next;
				}

				if (next >= length) {
					restoreClip(g);
					return HFONT_CANSCROLLUP;
				}

				lineY += lineHeight;
				i = next;
			}

			if (lineY < y)
				flags |= HFONT_CANSCROLLUP;
		}

		int maxWidth = 0;
		// horizontally aligned text needs its first line measured before drawing
		boolean lineStart = (anchor & 9) != 0;
		while (i < length) {
			int ch = s[i] & 255;
			if (!lineStart && ch >= 32) {
				if (ch == 32) {
					penX += gwidth[0] + (char_spacing + extra_horiz);
				} else if (ch < 128) {
					penX += drawGlyph(g, ch - 32, penX, lineY) + (char_spacing + extra_horiz);
				} else {
					int extended = ch - 128;
					if (extended < glyphs_extra) {
						penX += drawGlyph(g, extended + glyphs_std, penX, lineY) + (char_spacing + extra_horiz);
					} else {
						int composite = extended - glyphs_extra;
						// an extended char is drawn as two overlaid glyphs
						for (int shift = 8; shift >= 0; shift -= 8) {
							int part = extend_map[(composite << 1) + 1] >> shift & 255;
							if (part >= 32) {
								if (part < 128) {
									part -= 32;
								} else {
									part -= 128 - glyphs_std;
								}

								if (part < glyphs_all) {
									drawGlyph(g, part,
											(gwidth[glyphs_all + composite] - gwidth[part] >> 1) + penX,
											lineY);
								}
							}
						}

						penX += gwidth[composite + glyphs_all] + (char_spacing + extra_horiz);
					}
				}
			} else if (lineStart || ch == 10 || ch == 13) {
				if ((anchor & 4) == 0) {
					int lineWidth;
					int scan;
					if (ch < 32) {
						lineWidth = 0;
						scan = i;
					} else {
						lineWidth = cwidth[s[i] & 255] + extra_horiz;
						scan = i;
					}

					while (++scan < length && s[scan] != 10 && s[scan] != 13) {
						lineWidth += cwidth[s[scan] & 255] + extra_horiz;
					}

					int textWidth = lineWidth - (char_spacing + extra_horiz);
					if (textWidth > maxWidth) {
						maxWidth = textWidth;
					}

					if ((anchor & 8) != 0) {
						penX = x - textWidth;
					} else if ((anchor & 1) != 0) {
						penX = x - (textWidth >> 1);
					} else {
						penX = x;
					}
				} else {
					int textWidth = penX - x;
					if (textWidth > maxWidth) {
						maxWidth = textWidth;
					}
					penX = x;
				}

				if (lineStart) {
					lineStart = false;
					continue;
				}

				lineY += lineHeight;
				if (height > 0 && lineY >= y + height) {
					restoreClip(g);
					return HFONT_CANSCROLLDOWN | flags | height | maxWidth << 10;
				}
			}

			++i;
		}

		restoreClip(g);
		int widest = maxWidth;
		if ((anchor & 4) != 0 && penX - x > widest) {
			widest = penX - x;
		}

		if (height > 0 && lineY + lineHeight > y + height)
			return widest << 10 | (flags | HFONT_CANSCROLLDOWN | height);
		return widest << 10 | (flags | lineY + lineHeight - y);
	}

	private void generateColors(InputStream binStream, int[][] shading)
			throws Exception {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bo);
		DataInputStream inFnt = new DataInputStream(binStream);

		for (int i = 0; i < 8; ++i) {
			byte m = inFnt.readByte();
			os.writeByte(m);
		}

		boolean done = false;
		byte[] Palette = null;
		int PaletteLength = 0;
		int PLTE_ofs = 0;

		while (!done) {
			int chunksize = inFnt.readInt();
			int t = inFnt.readInt();
			boolean copyit = true;
			switch (t) {
				case PNG_PLTE: // 1347179589
					copyit = false;
					PLTE_ofs = bo.size();
					os.writeInt(chunksize);
					os.writeInt(t);
					Palette = new byte[chunksize];
					inFnt.read(Palette, 0, chunksize);
					os.write(Palette, 0, chunksize);
					os.writeInt(inFnt.readInt());
					PaletteLength = chunksize;
					break;
				case PNG_IEND: // 1229278788
					copyit = true;
					done = true;
					break;
				case PNG_foNt: // 1718570612
					copyit = true;
			}

			if (copyit) {
				os.writeInt(chunksize);
				os.writeInt(t);
				byte[] data = new byte[chunksize];
				inFnt.read(data, 0, chunksize);
				os.write(data, 0, chunksize);
				os.writeInt(inFnt.readInt());
			}
		}

		byte[] data1 = bo.toByteArray();
		numShades = shading.length + 1;
		fntImage = new Image[numShades];
		fntImage[0] = Image.createImage(data1, 0, data1.length);

		for (int b = 0; b < numShades - 1; ++b) {
			recolourPalette(data1, Palette, PLTE_ofs, PaletteLength,
					shading[b][0], shading[b][1]);
			fntImage[b + 1] = Image.createImage(data1, 0, data1.length);
		}

		setCurrentColor(0);
	}

	private boolean mergeClip(Graphics g, int x, int y, int w, int h) {
		int xx = x + w;
		int yy = y + h;
		if (x < clipX) {
			x = clipX;
		}

		if (xx > clipR) {
			xx = clipR;
		}

		if (xx <= x) {
			return false;
		} else {
			if (y < clipY) {
				y = clipY;
			}

			if (yy > clipB) {
				yy = clipB;
			}

			if (yy <= y) {
				return false;
			} else {
				g.setClip(x, y, xx - x, yy - y);
				return true;
			}
		}
	}

	private void readBin(InputStream binStream) throws Exception {
		binStream.read();
		debugout("HFONT - readBin1");
		binStream.read();
		typeOfFont = (binStream.read() & 255) >> 5;
		char_spacing = binStream.read();
		line_spacing = binStream.read();
		glyphs_std = binStream.read();
		glyphs_extra = binStream.read();
		glyphs_all = glyphs_std + glyphs_extra;
		chars_extend = binStream.read();
		extend_map = new char[chars_extend << 1];
		debugout("HFONT - readBin2");
		byte[] ext = new byte[chars_extend << 2];
		binStream.read(ext);
		debugout("HFONT - readBin3");
		xpos = new byte[glyphs_all];
		binStream.read(xpos, 0, glyphs_all);
		ypos = new byte[glyphs_all];
		binStream.read(ypos, 0, glyphs_all);
		heights = new byte[glyphs_all];
		binStream.read(heights, 0, glyphs_all);
		gwidth = new byte[glyphs_all + chars_extend];
		binStream.read(gwidth, 0, glyphs_all);
		offsets = new byte[glyphs_all];
		binStream.read(offsets, 0, glyphs_all);
		debugout("HFONT - readBin4");
		debugout("HFONT - readBin5");

		// each extended char: its code followed by the two glyphs it is built of
		int glyph = glyphs_all;
		int p = 0;
		for (int m = 0; m < chars_extend << 1; m += 2) {
			char code = (char) (((ext[p] & 255) << 8 | ext[p + 1] & 255) & 65535);
			byte part1 = ext[p + 2];
			byte part2 = ext[p + 3];
			gwidth[glyph] = (byte) (Math.max(getWidth(part1), getWidth(part2)) - char_spacing & 255);
			extend_map[m] = code;
			extend_map[m + 1] = (char) (((part1 & 255) << 8 | part2 & 255) & 65535);
			p += 4;
			glyph++;
		}

		debugout("HFONT - readBin6");
		debugout("HFONT - readBin7");
		cwidth = new byte[256];
		for (int c = 32; c < glyphs_extra + 128 + chars_extend; c++) {
			cwidth[c] = (byte) (getWidth((byte) c) & 255);
		}
	}

	private void readBin(String file) {
		InputStream res = null;

		try {
			res = c2ma.android.J2MEProxy.getStream(file + ".hf");
			this.readBin(res);
		} catch (Exception e) {
			debugout("!" + e.toString());
		} finally {
			if (res != null) {
				try {
					res.close();
				} catch (IOException ignored) {
				}
			}

		}

	}

	private void recolourPalette(byte[] data, byte[] Palette, int PLTE_ofs,
	                             int PLTE_len, int colour1, int colour2) {
		int[] oco = new int[3];
		int[] dco = new int[3];
		oco[0] = colour1 >> 16 & 255;
		oco[1] = colour1 >> 8 & 255;
		oco[2] = colour1 >> 0 & 255;
		dco[0] = (colour2 >> 16 & 255) - oco[0];
		dco[1] = (colour2 >> 8 & 255) - oco[1];
		dco[2] = (colour2 >> 0 & 255) - oco[2];

		for (int br = 1; br < PLTE_len / 3; ++br) {
			int bright = Palette[br * 3];
			if (bright < 0) {
				bright += 256;
			}

			int entry = PLTE_ofs + 8 + br * 3;
			for (int c = 0; c < 3; ++c) {
				data[entry + c] = (byte) (oco[c] + (dco[c] * bright >> 8));
			}
		}

		this.png_crc = 4294967295L;

		for (int i = PLTE_ofs + 4; i < PLTE_ofs + 8 + PLTE_len; ++i) {
			byte b = data[i];
			this.png_crc = png_laCRC[(int) (this.png_crc ^ (long) b) & 255]
					^ this.png_crc >> 8;
		}

		this.png_crc ^= 4294967295L;
		data[PLTE_ofs + 8 + PLTE_len] = (byte) ((int) (this.png_crc >> 24));
		data[PLTE_ofs + 9 + PLTE_len] = (byte) ((int) (this.png_crc >> 16));
		data[PLTE_ofs + 10 + PLTE_len] = (byte) ((int) (this.png_crc >> 8));
		data[PLTE_ofs + 11 + PLTE_len] = (byte) ((int) this.png_crc);
	}

	private void restoreClip(Graphics g) {
		g.setClip(clipX, clipY, clipW, clipH);
	}

	private void saveClip(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipW = g.getClipWidth();
		clipH = g.getClipHeight();
		clipR = clipX + clipW;
		clipB = clipY + clipH;
	}

	public static void setInputStream(DataInputStream fntresstream,
	                                  int fnttotal) {
		stream = fntresstream;
		first_res = fnttotal;
	}

	private String toString(byte[] buffer, int from_ofs, int len) {
		char[] b = new char[len];

		for (int bp = 0; bp < len; ++bp) {
			if ((buffer[from_ofs + bp] & 255) < 128) {
				b[bp] = (char) (buffer[from_ofs + bp] & 127);
			} else {
				char ur8 = extend_map[(buffer[from_ofs + bp] ^ 0xffffff80)
						- glyphs_extra << 1];
				b[bp] = (char) ((ur8 & '\u1f00') >> 2 | ur8 & 63);
			}
		}

		return new String(b);
	}

	void applyColour(int newcolour) {
		applyColour(newcolour, newcolour, 255, false);
	}

	void applyColour(int newcolour, int outlinecolour) {
		applyColour(newcolour, outlinecolour, 255, false);
	}

	void applyColour(int newcolour, int outlinecolour, int alpha,
	                 boolean prepadPngData) {
		newcolour = decodeColour(newcolour);
		outlinecolour = decodeColour(outlinecolour);
		int red = newcolour >> 16 & 255;
		int green = newcolour >> 8 & 255;
		int blue = newcolour >> 0 & 255;
		boolean inverse = (newcolour & 16777216) > 0;
		int red2 = outlinecolour >> 16 & 255;
		int green2 = outlinecolour >> 8 & 255;
		int blue2 = outlinecolour >> 0 & 255;
		if (typeOfFont != TYPE_OF_FONT_HOMAGE) {
			if (inverse) {
				red = 255 - red;
				green = 255 - green;
				blue = 255 - blue;
			}

			rectColour = alpha << 24 | red << 16 | green << 8 | blue;
		}

	}

	public char charAt(byte[] buffer, int i) {
		if (i + 4 >= buffer.length) {
			return '\u0000';
		} else {
			char ch = (char) (buffer[i + 4] & '\uffff');
			if (ch >= 128) {
				char ur8 = extend_map[(buffer[i + 4] ^ 0xffffff80) - glyphs_extra << 1];
				ch = (char) ((ur8 & '\u1f00') >> 2 | ur8 & 63);
			}

			return ch;
		}
	}

	int charWidth(char ch) {
		return this.getWidth(this.toByte(ch)) + this.extra_horiz;
	}

	public byte[] concat(byte[] buffer1, byte[] buffer2) {
		ByteArrayOutputStream result = new ByteArrayOutputStream(
				buffer1.length + buffer2.length - 4);

		for (int i = 0; i < 4; ++i) {
			result.write(-1);
		}

		result.write(buffer1, 4, buffer1.length - 4);
		result.write(buffer2, 4, buffer2.length - 4);
		return result.toByteArray();
	}

	int decodeColour(int newcolour) {
		int red = 255;
		if (newcolour < 0) {
			int givenRed = newcolour >> 16 & 255;
			int green = newcolour >> 8 & 255;
			int blue = newcolour >> 0 & 255;
			boolean inverse = false;
			switch (newcolour) {
				case COLOUR_BLACK_INVERSE:
					green = 255;
					blue = 255;
					inverse = true;
					break;
				case COLOUR_DARK_GREY_INVERSE:
					red = 176;
					green = 176;
					blue = 176;
					inverse = true;
					break;
				case COLOUR_BLACK:
					red = 0;
					green = 0;
					blue = 0;
					break;
				case COLOUR_DARK_GREY:
					red = 80;
					green = 80;
					blue = 80;
					break;
				case COLOUR_MID_GREY_INVERSE:
					red = 128;
					green = 128;
					blue = 128;
					inverse = true;
					break;
				case COLOUR_MID_GREY:
					red = 128;
					green = 128;
					blue = 128;
					break;
				case COLOUR_LIGHT_GREY:
					red = 176;
					green = 176;
					blue = 176;
					break;
				case COLOUR_CYAN:
					red = 32;
					green = 255;
					blue = 255;
					break;
				case COLOUR_MAGENTA:
					green = 32;
					blue = 255;
					break;
				case COLOUR_YELLOW:
					green = 240;
					blue = 32;
					break;
				case COLOUR_BLUE:
					red = 64;
					green = 64;
					blue = 255;
					break;
				case COLOUR_GREEN:
					red = 48;
					green = 255;
					blue = 48;
					break;
				case COLOUR_RED:
					green = 48;
					blue = 48;
					break;
				case COLOUR_WHITE:
					green = 255;
					blue = 255;
					break;
				default:
					red = givenRed;
					break;
			}

			newcolour = blue + (green << 8) + (red << 16);
			if (inverse) {
				newcolour += 16777216;
			}
		}

		return newcolour;
	}

	public int doLinebreaks(byte[] buffer, int width) {
		int lines;
		if (buffer != null && buffer.length > 4) {
			int length = buffer.length;
			int last_width = ((buffer[0] & 127) << 8) + (buffer[1] & 255);
			if (last_width == width) {
				lines = buffer[2] & 255;
			} else {
				if (last_width != 0) {
					// drop the breaks set for the previous width
					int j = 4;
					do {
						if (buffer[j] == 13) {
							buffer[j] = 32;
						}
					} while (++j < length);
				}

				int last_break_char = 0;
				int line_start = 3;
				int i = 4;
				lines = 0;
				while (i < length) {
					int width_so_far = 0;
					while (width_so_far < width && i < length && buffer[i] != 10) {
						width_so_far += cwidth[buffer[i] & 255] + extra_horiz;
						if (buffer[i] == 32) {
							if (width_so_far >= width) {
								// no break on a space in front of punctuation
								if (i + 1 < length && nbspPunctuationMarks.indexOf(buffer[i + 1]) != -1) {
									i++;
									continue;
								}

								last_break_char = i;
								break;
							}

							if (++i < length) {
								if (nbspPunctuationMarks.indexOf(buffer[i]) == -1) {
									last_break_char = i - 1;
								}
								continue;
							}
						}

						i++;
					}

					if (width_so_far >= width) {
						if (last_break_char > line_start) {
							buffer[last_break_char] = 13;
							line_start = last_break_char;
						} else {
							debugout("Word is too long: '"
									+ toString(buffer, line_start + 1, Math.min(i, length) - line_start - 1) + "'");
							line_start = i;
						}
					} else {
						line_start = i;
					}

					i = line_start + 1;
					lines++;
				}

				buffer[0] = (byte) (width >> 8 & 255);
				buffer[1] = (byte) (width & 255);
				buffer[2] = (byte) (lines & 255);
			}
		} else {
			lines = 0;
		}

		return lines;
	}

	public int drawString(Graphics g, String s, int x, int y, int anchor) {
		byte[] buffer = this.getFromString(s);
		int result = this.drawText(g, buffer, x, y, -1, -1, 0, anchor);
		return result >> 10 & 0x7ff;
	}

	public int drawString(Graphics g, String s, int x, int y, int anchor,
	                      boolean prepadPngData) {
		return this.drawString(g, s, x, y, anchor);
	}

	public int drawStringWrapped(Graphics g, String s, int x, int y, int width,
	                             int anchor) {
		int result = 0;
		if (s != null && s.length() != 0) {
			byte[] buffer = this.getFromString(s);
			this.doLinebreaks(buffer, width);
			result = this.drawText(g, buffer, x, y, width, -1, 0, anchor);
			return result;
		} else {
			return result;
		}
	}

	public int drawStringWrapped(Graphics g, String s, int x, int y, int width,
	                             int anchor, boolean prepadPngData) {
		return this.drawStringWrapped(g, s, x, y, width, anchor);
	}

	public int drawText(Graphics g, byte[] buffer, int x, int y, int width,
	                    int height, int offset, int anchor) {
		return this.drawText(g, buffer, x, y, width, height, offset,
				anchor, false);
	}

	public int drawTxtRes(Graphics g, int txtres, int x, int y, int anchor) {
		byte[] buffer = this.getFromRes(txtres);
		if (buffer != null && buffer.length >= 4) {
			int result = this.drawText(g, buffer, x, y, -1, -1, 0, anchor);
			return result >> 10 & 0x7ff;
		} else {
			return 0;
		}
	}

	public int drawTxtResWrapped(Graphics g, int txtres, int x, int y,
	                             int width, int anchor) {
		int result = 0;
		byte[] buffer = this.getFromRes(txtres);
		if (buffer != null && buffer.length >= 4) {
			this.doLinebreaks(buffer, width);
			result = this.drawText(g, buffer, x, y, width, -1, 0, anchor);
			return result;
		} else {
			return result;
		}
	}

	public byte[] getFromRes(int c_txtres) {
		return getFromRes(new int[]{c_txtres}, (byte[][]) null);
	}

	public byte[] getFromRes(int[] c_txtres, String[] ConstWords) {
		byte[][] constwords_as_bytearrays = new byte[ConstWords.length][];

		for (int i = 0; i < ConstWords.length; ++i) {
			constwords_as_bytearrays[i] = this.getFromString(ConstWords[i]);
		}

		return getFromRes(c_txtres, constwords_as_bytearrays);
	}

	public byte[] getFromRes(int[] c_txtres, byte[][] ConstWords) {
		if (stream == null) {
			return null;
		}

		int[] resource_lengths = new int[c_txtres.length];
		int[] resource_offsets = new int[c_txtres.length];
		int buffer_size = 4;
		if (ConstWords != null && ConstWords.length > 0) {
			for (int i = 0; i < ConstWords.length && i < c_txtres.length; ++i) {
				if (ConstWords[i] != null) {
					buffer_size += ConstWords[i].length - 4;
				}
			}
		}

		byte[] buffer;
		try {
			// the stream starts with an index table of one int per resource
			for (int i = 0; i < c_txtres.length; ++i) {
				int res = c_txtres[i] - first_res;
				stream.reset();
				stream.skip(res << 2);
				resource_offsets[i] = stream.readInt() + 2;
				stream.skip(resource_offsets[i]);
				resource_lengths[i] = stream.readChar();
				resource_offsets[i] += (res << 2) + 2 + 4;
				buffer_size += resource_lengths[i];
			}

			buffer = new byte[buffer_size];
		} catch (IOException e) {
			return null;
		}

		int bytes_read = 4;
		boolean[] copied = new boolean[buffer_size];
		try {
			for (int e = 0; e < c_txtres.length; ++e) {
				stream.reset();
				stream.skip(resource_offsets[e]);
				int got;
				for (got = 0; got < resource_lengths[e]; got += stream.read(buffer,
						got + bytes_read, resource_lengths[e] - got)) {
				}

				bytes_read += got;
				if (ConstWords != null && e < ConstWords.length && ConstWords[e] != null
						&& ConstWords[e].length > 0) {
					System.arraycopy(ConstWords[e], 4, buffer, bytes_read,
							ConstWords[e].length - 4);
					for (int k = bytes_read; k < bytes_read + ConstWords[e].length - 4; ++k)
						copied[k] = true;
					bytes_read += ConstWords[e].length - 4;
				}
			}
		} catch (IOException e) {
		}

		if (bytes_read < buffer_size) {
			return null;
		}

		// convert two-byte extended codes to their single-byte glyph indices; the copied
		// ConstWords are glyph indices already
		int out = 4;
		int in = 4;
		while (in < buffer_size) {
			if (copied[in] || (buffer[in] & ~0x7f) == 0) {
				buffer[out++] = buffer[in++];
				continue;
			}

			char code = (char) (buffer[in++] << 8 & '\uff00');
			code = (char) (code | buffer[in++] & 255);

			for (int i = 0; i < chars_extend << 1; i += 2) {
				if (code == extend_map[i]) {
					buffer[out++] = (byte) ((i >> 1) - 128 + glyphs_extra);
					break;
				}
			}
		}

		if (out < buffer_size) {
			byte[] trimmed = new byte[out];
			System.arraycopy(buffer, 0, trimmed, 0, out);
			buffer = trimmed;
		}

		return buffer;
	}

	public byte[] getFromString(String s) {
		int length = s == null ? 0 : s.length();
		char[] ur8 = new char[length];
		byte[] output = new byte[length + 4];
		if (s == null) {
			output = null;
		} else {
			s.getChars(0, length, ur8, 0);

			for (int i = 0; i < length; ++i) {
				if (ur8[i] >= 128) {
					ur8[i] = (char) (0xc080 | ur8[i] << 2 & 7936 | ur8[i] & 63);

					for (int found = 0; found < chars_extend << 1; found += 2) {
						if (ur8[i] == extend_map[found]) {
							output[i + 4] = (byte) (found / 2 - 128 + glyphs_extra);
							break;
						}
					}
				} else if (ur8[i] < glyphs_std + 32) {
					output[i + 4] = (byte) (ur8[i] & 127);
				}
			}
		}

		return output;
	}

	public int getHeight() {
		return line_spacing + extra_vert;
	}

	public int getHeight(String s, int width) {
		byte[] buffer = this.getFromString(s);
		this.doLinebreaks(buffer, width);
		return this.getHeight(buffer);
	}

	public int getHeight(byte[] buffer) {
		int height = line_spacing + extra_vert;
		int length = buffer.length;
		if (4 >= length) {
			return 0;
		} else {
			for (int i = 4; i < length; ++i) {
				if (buffer[i] == 10 || buffer[i] == 13) {
					height += line_spacing + extra_vert;
				}
			}

			height -= extra_vert + 0;
			return height;
		}
	}

	public int getLineSpacing() {
		return this.extra_vert;
	}

	int getWidth(byte i) {
		if (i >= 0 && i < 32) {
			return 0;
		} else if ((i & -128) == 0) {
			return i - 32 >= glyphs_std ? 0 : gwidth[i - 32] + char_spacing;
		} else {
			return gwidth[(i ^ -128) + glyphs_std] + char_spacing;
		}
	}

	public int getWidth(byte[] buffer) {
		int xpos = 0;
		int length = buffer.length;
		if (4 >= length) {
			return 0;
		} else {
			for (int i = 4; i < length && buffer[i] != 10
					&& buffer[i] != 13; ++i) {
				xpos += cwidth[buffer[i] & 255] + extra_horiz;
			}

			xpos -= char_spacing + extra_horiz;
			return xpos;
		}
	}

	public int indexOf(byte[] buffer, int ch) {
		return this._indexOf(buffer, ch, 4, true) - 4;
	}

	public int indexOf(byte[] buffer, int ch, int offset) {
		return this._indexOf(buffer, ch, offset + 4, true) - 4;
	}

	public int lastIndexOf(byte[] buffer, int ch) {
		return this._indexOf(buffer, ch, buffer.length - 1, false) - 4;
	}

	public int lastIndexOf(byte[] buffer, int ch, int offset) {
		return this._indexOf(buffer, ch, offset + 4, false) - 4;
	}

	public int length(byte[] buffer) {
		return buffer.length - 4;
	}

	int lineHeight() {
		return line_spacing + extra_vert;
	}

	public byte[] replace(byte[] buffer, char oldChar, char newChar) {
		byte c;
		if ((newChar & '\uffff') >= 128) {
			char ur8 = (char) (0xc080 | newChar << 2 & 7936 | newChar & 63);
			c = -1;
			for (int found = 0; found < chars_extend << 1; found += 2) {
				if (ur8 == extend_map[found]) {
					c = (byte) (found / 2 - 128 + glyphs_extra);
					break;
				}
			}
		} else {
			c = (byte) (newChar & 127);
		}

		if (c == -1) {
			return buffer;
		} else {
			int pos;
			for (pos = 4; (pos = this._indexOf(buffer, oldChar,
					pos, true)) >= 4; ++pos) {
				buffer[pos] = c;
			}

			for (pos = 0; pos < 4; ++pos) {
				buffer[pos] = -1;
			}

			return buffer;
		}
	}

	public byte[] replaceX(byte[] buffer, String oldstr, String newstr) {
		return this.replaceX(buffer, this.getFromString(oldstr),
				this.getFromString(newstr));
	}

	public byte[] replaceX(byte[] buffer, byte[] oldstr, byte[] newstr) {
		if (buffer != null && buffer.length != 0) {
			if (oldstr != null && oldstr.length != 0) {
				int length = buffer.length;
				int oldlen = oldstr.length - 4;
				boolean found = false;
				ByteArrayOutputStream result = new ByteArrayOutputStream(length);

				int x1;
				for (x1 = 0; x1 < 4; ++x1) {
					result.write(-1);
				}

				int matching_at = 0;

				for (; x1 < length; ++x1) {
					while (x1 + matching_at < length
							&& buffer[x1 + matching_at] == oldstr[matching_at + 4]) {
						++matching_at;
						if (matching_at == oldlen) {
							found = true;
							result.write(newstr, 4, newstr.length - 4);
							x1 += matching_at;
							matching_at = 0;
						}
					}

					matching_at = 0;
					if (x1 < length) {
						result.write(buffer[x1]);
					}
				}

				if (found) {
					return result.toByteArray();
				} else {
					return buffer;
				}
			} else {
				return buffer;
			}
		} else {
			return buffer;
		}
	}

	public byte[] setCharAt(byte[] buffer, int i, int ch) {
		if (i + 4 >= buffer.length) {
			return buffer;
		} else {
			byte cReplace;
			if ((ch & '\uffff') >= 128) {
				char ur8 = (char) (0xc080 | ch << 2 & 7936 | ch & 63);
				cReplace = -1;
				for (int found = 0; found < chars_extend << 1; found += 2) {
					if (ur8 == extend_map[found]) {
						cReplace = (byte) (found / 2 - 128 + glyphs_extra);
						break;
					}
				}
			} else {
				cReplace = (byte) (ch & 127);
			}

			if (cReplace == -1) {
				return buffer;
			} else {
				buffer[i + 4] = cReplace;

				for (int m = 0; m < 4; ++m) {
					buffer[m] = -1;
				}

				return buffer;
			}
		}
	}

	public void setCharSpacing(int pixels) {
		this.extra_horiz = pixels;
	}

	public void setColor(int rgb) {
		this.color = rgb;
	}

	public void setCurrentColor(int newshade) {
		if (this.fntImage != null) {
			if (newshade >= 0 && newshade < this.fntImage.length) {
				this.curShade = newshade;
			} else {
				this.curShade = 0;
			}

			this.glyphs = this.fntImage[this.curShade];
		}
	}

	public int setLineSpacing(int pixels) {
		this.extra_vert = pixels;
		return this.line_spacing + this.extra_vert;
	}

	void setupHFont(String binfile, int imageNum, int colour, int bufsize,
	                HFont originHFont) {
		debugout("setupHFont(String file, int imageNum, int colour,int bufferSize,HFont sharedBuffer)");
		if (binfile == null) {
			debugout("(file==null)");
		} else {
			debugout("file=" + binfile);
		}

		debugout("imageNum=" + imageNum);
		debugout("colour=" + colour);
		debugout("bufferSize=" + bufsize);
		if (originHFont == null) {
			debugout("(sharedBuffer==null)");
		} else {
			debugout("sharedBuffer!=null");
		}

		this.readBin(binfile);
		debugout("done readBin");
	}

	public int stringWidth(String s) {
		return this.getWidth(this.getFromString(s));
	}

	public byte[] substring(byte[] buffer, int offset) {
		return this.substring(buffer, offset, buffer.length - (offset + 4));
	}

	public byte[] substring(byte[] buffer, int offset, int len) {
		if (len == 0) {
			return new byte[0];
		} else if (offset == 0 && len == buffer.length - 4) {
			return buffer;
		} else {
			ByteArrayOutputStream result = new ByteArrayOutputStream(len + 4);

			for (int x = 0; x < 4; ++x) {
				result.write(-1);
			}

			result.write(buffer, offset + 4,
					len > buffer.length - (offset + 4) ? buffer.length
							- (offset + 4) : len);
			return result.toByteArray();
		}
	}

	byte toByte(char ch) {
		if (ch >= 128) {
			char ur8 = (char) (0xc080 | ch << 2 & 7936 | ch & 63);

			for (int found = 0; found < chars_extend << 1; found += 2) {
				if (ur8 == extend_map[found]) {
					return (byte) (found / 2 - 128 + glyphs_extra);
				}
			}
		} else if (ch < glyphs_std + 32) {
			return (byte) (ch & 127);
		}

		return 0;
	}

	public String toString(byte[] buffer) {
		return this.toString(buffer, 4, buffer.length - 4);
	}
}
