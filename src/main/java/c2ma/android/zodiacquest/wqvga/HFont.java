/*
 * Renders text with a bitmap font: its glyphs sit in one PNG atlas, and its layout tables come
 * from a binary index read by readBin. Text is held as byte arrays whose first META bytes are a
 * header, followed by one byte per character. Bytes below 0x80 hold ASCII codes, and higher bytes
 * name extra glyphs or composite characters listed in extend_map. getFromString and getFromRes
 * build these arrays, and doLinebreaks turns spaces into CR for a chosen width. drawText then
 * walks the bytes and draws each glyph through drawGlyph, inside a clip that is saved before
 * drawing and restored afterwards. generateColors can build recoloured copies of the atlas by
 * rewriting the PNG palette, setCurrentColor picks among them, and readBin must run before any
 * conversion, measuring or drawing because all of them read its tables.
 */
package c2ma.android.zodiacquest.wqvga;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HFont
{
	public static final byte bXTEND = -0x80;
	public static final byte bCR = '\r';
	public static final byte bLF = '\n';
	public static final byte bSPACE = ' ';
	/**
	 * Count of header bytes in front of every text array: bytes 0 and 1 hold the width the text
	 * was last wrapped for, and byte 2 holds the line count written by doLinebreaks.
	 */
	public static final int META = 4;
	private static final int CHARMASK = 0xffff;
	private static final int BYTEMASK = 0xFF;
	private static final boolean noColourLookup = false;
	private static final boolean nbspBeforePunctuation = true;
	private static final String nbspPunctuationMarks = "!?;:@/-";
	private static final int INTERLINESPACE = 0;
	/**
	 * Flags OR-ed into drawText's result. They sit above the width field, which occupies bits 10
	 * to 20, so (result >> 10) & 0x7FF drops them.
	 */
	public static final int HFONT_CANSCROLLUP = 0x200000; 
	public static final int HFONT_CANSCROLLDOWN = 0x400000; 
	public static final int HFONT_HEIGHT = 0x2FF;
	public static final boolean HFONT_DEBUG = false;
	public static final boolean HFONT_DEBUG_FULL = false;
	public static final boolean HFONT_COLORS = false;
	/**
	 * Negative colour codes that decodeColour turns into preset RGB values; COLOUR_WHITE and
	 * COLOUR_NO_CHANGE share the value -1.
	 */
	static final int COLOUR_WHITE = -1;		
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
	static final int COLOUR_NO_CHANGE = -1;
	static final int FLAG_HOMAGE_NO_RT_DEPACK = -1;
	static final int DEFAULT_HOMAGE_BUFFERSIZE = 32;
	private static final boolean HF_PACKED = true;
	private static final boolean HF_STRIPS = false;
	private static final boolean HF_RECTS = false;
	private static final boolean HF_HOMAGE = false;
	static final int TYPE_OF_FONT_HOMAGE = 1;
	static final int TYPE_OF_FONT_PACKED = 2;
	static final int TYPE_OF_FONT_STRIPPED = 3;
	static final int TYPE_OF_FONT_RECTS = 4;
	/**
	 * PNG chunk type codes, compared by generateColors with the id read from each chunk header.
	 */
	static final int PNG_PLTE = 0x504c5445;
	static final int PNG_tRNS = 0x74524e53;
	static final int PNG_IEND = 0x49454e44;
	static final int PNG_foNt = 0x666F4E74;
	private static final int META_WIDE_HI = 0;
	private static final int META_WIDE_LO = 1;
	private static final int META_LINES = 2;
	/**
	 * Resource stream shared by every instance. getFromRes resets it and seeks in it, and
	 * subtracts first_res from each requested text id.
	 */
	private static DataInputStream stream = null;
	private static int first_res = 0;
	/**
	 * CRC-32 lookup table, filled by the static block and used by recolourPalette to recompute the
	 * palette chunk's CRC.
	 */
	private static long[] png_laCRC = new long[256];
	// initial value of the PNG chunk CRC
	protected static final long png_crc_reset = 0xFFFFFFFFL;
	private Image[] glyphStrips;
	int rectColour = 0xFFFFFF;
	private byte[][] rectdata;
	private byte[] rects;
	static final int SHADING_INVERT_FLAG = 0x1000000;
	/**
	 * Top three bits of the third index byte. applyColour updates rectColour only when this is not
	 * TYPE_OF_FONT_HOMAGE.
	 */
	int typeOfFont = -1;
	/**
	 * Caller's clip, saved by saveClip. clipR and clipB are its right and bottom edges, and
	 * mergeClip clamps against them.
	 */
	private int clipX, clipY, clipW, clipH, clipR, clipB;
	private Image glyphs;
	private byte[] heights;
	private byte[] xpos;
	private byte[] ypos;
	/**
	 * Advance width per text byte (glyph width plus char_spacing), indexed by the unsigned byte
	 * value and filled at the end of readBin.
	 */
	private byte[] cwidth;
	/**
	 * Glyph widths: glyphs_all atlas entries, followed by chars_extend composite widths computed
	 * in readBin.
	 */
	private byte[] gwidth;
	private byte[] offsets;
	private int char_spacing;
	private int line_spacing;
	private int extra_horiz;
	private int extra_vert;
	private int glyphs_std;
	private int glyphs_extra;
	private int glyphs_all;
	private int chars_extend;
	/**
	 * Two chars per composite. The first is the two-byte UTF-8 form of the character; the second
	 * packs its two component text codes, and the high one is drawn first.
	 */
	private char[] extend_map = null;
	private int color = 0xFFFFFF;
	private int numShades = 0;
	private int curShade = 0;
	private int numStrips;
	/**
	 * Images built by generateColors: entry 0 is the unmodified atlas, and entry i+1 uses colour
	 * pair i.
	 */
	private Image[] fntImage = null;
	protected long png_crc;
	
	public HFont(InputStream com_input_str){
		this(com_input_str, (int[][])null);
	}
	
	/**
	 * readBin reads the index first, and the image is then decoded from the remaining bytes of the
	 * same stream. Any exception is swallowed, which leaves the font without an image.
	 */
	public HFont(InputStream com_input_str, int[][] colors){
		try
		{
			// load index file 
			readBin(com_input_str);
			if(colors == null)
			{
				glyphs = Image.createImage( com_input_str );
			}
			else
			{
				generateColors( com_input_str, colors );
			}
		}
		catch (Exception ex)
		{
		}
	}
	
	/**
	 * Reads file.hf through J2MEProxy and loads file.png with Image.createImage; failures are only
	 * passed to debugout.
	 */
	public HFont(String file) {
		readBin(file);
		try {
			glyphs = Image.createImage(file+".png");
		}
		catch (Exception ex) {
			debugout("createImage "+file+" Exception "+ex);
		}
		debugout("Loading Font: "+file);
	}
	
	public HFont( String file, int strips) {
		setupHFont(file, strips, -1, 32, null);
	}
	
	public HFont( String file, int strips, int color) {
		setupHFont(file, strips, color, 32, null);
	}
	
	public HFont( String file, int strips, int color, int bufferSize) {
		setupHFont(file, strips, color, bufferSize, null);
	}
	
	public HFont( String file, int strips, int color, int bufferSize, HFont sharedBuffer) {
		setupHFont(file, strips, color, bufferSize, sharedBuffer);
	}
	
	public HFont( String file, int strips, int bufferSize, HFont sharedBuffer) {
		setupHFont(file, strips, 0, bufferSize, sharedBuffer);
	}
	
	/**
	 * unbounded passes -1 as the buffer size, otherwise 32 is passed.
	 */
	public HFont( String file, int strips, int color, boolean unbounded) {
		if(unbounded){
			setupHFont(file, strips, color, -1, null);
		}
		else{
			setupHFont(file, strips, color, 32, null);
		}
	}
	
	/**
	 * The PNG is opened as a stream so that generateColors can rewrite its palette, and the
	 * finally block closes the stream.
	 */
	public HFont( String file, int colors[][]) {
		readBin(file);
		InputStream stream = null;
		try {
			stream = c2ma.android.J2MEProxy.getStream(file+".png");
			if(colors == null)
			{
				glyphs = Image.createImage( stream );
			}
			else
			{
				generateColors( stream, colors );
			}
		}
		catch (Exception ex) {
			debugout("createImage "+file+" Exception "+ex);
		}
		finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException ioe) {
				}
			}
		}
		debugout("Loading Font: "+file);
	}
	
	/**
	 * Converts ch to its stored byte code the same way getFromString does. It then scans forward
	 * from idx to the end when noWrap is true, or backward from idx down to index META otherwise.
	 * It returns META-1 when nothing matches or when idx is already outside the scanned range, so
	 * wrappers that subtract META yield -1. A character of 0x80 or above that is not in extend_map
	 * is searched for as byte 0.
	 */
	private int _indexOf(byte[] txt, int ch, int idx, boolean noWrap) {
		byte c = 0;	
		
		if ((ch & CHARMASK) >= 0x80) {
			// Two-byte UTF-8 form; for example, U+00E9 gives (0xE9<<2)&0x1F00 = 0x300, 0xE9&0x3F =
			// 0x29, and OR-ing with 0xC080 gives 0xC3A9.
			char ext = (char)( ( ch << 2 & 0x1F00 ) | ( ch & 0x3F ) | 0xC080 );
			for (int i = 0; i < chars_extend << 1; i += 2) {
				if (ext == extend_map[i]) {
					// Composite k is stored as byte 0x80 + glyphs_extra + k; with glyphs_extra 10
					// and k 0 this is (byte)-118, that is 0x8A.
					c = (byte)( ( i >> 1 ) - 0x80 + glyphs_extra );
					break;
				}
			}
		}else{
			c = (byte)( ch & 0x7F );
		}
		
		int modifier = noWrap ? 1 : -1;
		int positionOfBound = noWrap ? txt.length : META-1;
		if ((noWrap && idx < positionOfBound) || (!noWrap && idx > positionOfBound)) {
			do {
				if (c == txt[idx]) {
					return idx;
				}
				idx += modifier;
			} while (idx != positionOfBound);
		}

		return META-1;
	}


	private static void debugout(String category){
		if(HFONT_DEBUG){
			System.out.println(category);
		}
	}

/**
 * Copies glyph ch from the atlas at its unsigned xpos/ypos, shifted down by its signed offset, and
 * returns its bare width; callers add char_spacing and extra_horiz themselves.
 */
private int drawGlyph(Graphics g, int ch, int x, int y) {
	byte w, h;
	int nx, ny;
	w = gwidth[ch];
	h = heights[ch];
	y += offsets[ch];
	nx = xpos[ch]&BYTEMASK;
	ny = ypos[ch]&BYTEMASK;
	g.drawRegion(glyphs,
		nx, ny,
		w, h,
		0,x, y,
		Graphics.LEFT | Graphics.TOP);
	return w;
}

	/**
	 * Draws text whose first META bytes are header bytes.
	 * @return the widest line shifted left by 10, the drawn height in the low bits
	 *         and the HFONT_CANSCROLLUP / HFONT_CANSCROLLDOWN flags
	 */
private final int drawText(Graphics g, byte[] txt, int x, int y, int w, int h, int start, int anchor, boolean mustFit) {
	int end = txt.length;
	int lh = line_spacing + extra_vert;
	// A text with no body bytes draws nothing and reports 0.
	if (META >= end) {
		return 0;
	}
	if (anchor == 0) {
		anchor = Graphics.LEFT | Graphics.TOP;
	}
	// BASELINE lifts the block by about three quarters of its height (height>>2 plus height>>1);
	// for example, a height of 40 moves it up 30.
	if ((anchor & Graphics.BASELINE)!=0) {
		y -= ( getHeight(txt) >> 2 ) + ( getHeight(txt) >> 1);
	}else if ((anchor & Graphics.BOTTOM)!=0) {
		y -= getHeight(txt);
	}else if ((anchor & Graphics.VCENTER)!=0) {
		y -= getHeight(txt) >> 1;
	}
	// yy is the top of the current line, and start scrolls the text up by that many pixels.
	int yy = y - start;
	int cx;
	// The caller's clip is saved first because mergeClip intersects with it and restoreClip puts it
	// back.
	saveClip(g);
	// With a box width, the clip is the box, aligned like the text. Without one, the current clip
	// width is used for alignment, and clipping happens only when a height is given.
	if (w > 0) {
		if ((anchor & Graphics.RIGHT)!=0) {
			cx = x - w;
		}else if ((anchor & Graphics.HCENTER)!=0) {
			cx = x - (w >> 1);
		}else{
			cx = x;
		}
		if (h > 0) {
			mergeClip(g, cx, y, w, h);
		}else{
			mergeClip(g, cx, y, w, clipH);
		}
	}else{
		if ((anchor & Graphics.RIGHT)!=0) {
			cx = x - clipW;
		}else if ((anchor & Graphics.HCENTER)!=0) {
			cx = x - (clipW >> 1);
		}else{
			cx = x;
		}
		if (h > 0) {
			mergeClip(g, cx, y, clipW, h);
		}
	}
	int hLines = 0;
	int pos = META;
	if (h > 0) {
		// If the first line's top lies below the last position where a full line_spacing still
		// fits in the box, nothing is drawn and only the scroll-up flag is returned.
		if (yy >= y + h - (lh - extra_vert)) {
			restoreClip(g);
			return HFONT_CANSCROLLUP;
		}
		// skip the lines above the box
		while (yy <= y - lh) {
			hLines |= HFONT_CANSCROLLUP;
			// Each pass moves pos onto the next CR or LF and then past it, adding one line height.
			// For example, with lh 12, y 100 and start 30, yy goes 70, 82, 94, skipping two lines
			// and leaving the third partly above the box.
			int next = pos + 1;
			int ch1 = txt[pos] & BYTEMASK;
			while (next < end && ch1 != bCR && ch1 != bLF) {
				pos = next;
				next = pos + 1;
				ch1 = txt[pos] & BYTEMASK;
			}
			// Every line lies above the box.
			if (next >= end) {
				restoreClip(g);
				return HFONT_CANSCROLLUP;
			}
			yy += lh;
			pos = next;
		}
		if (yy < y) {
			hLines |= HFONT_CANSCROLLUP;
		}
	}
	int width = 0;
	// centred or right aligned text positions its first line before drawing
	boolean center = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) != 0;
	while (pos < end) {
		int ch1 = txt[pos] & BYTEMASK;
		// Left-aligned drawing of printable bytes. A space advances by glyph 0, ASCII byte b draws
		// glyph b-0x20, and bytes from 0x80 draw extra glyph glyphs_std + (b-0x80) or a composite.
		if (!center && ch1 >= bSPACE) {
			if (ch1 == bSPACE) {
				cx += gwidth[0] + char_spacing + extra_horiz;
			}else if (ch1 < 0x80) {
				cx += drawGlyph(g, ch1 - 0x20, cx, yy) + char_spacing + extra_horiz;
			}else{
				ch1 -= 0x80;
				if (ch1 < glyphs_extra) {
					cx += drawGlyph(g, glyphs_std + ch1, cx, yy) + char_spacing + extra_horiz;
				}else{
					// extended glyph made of up to two overlaid glyphs
					int char_offset = ch1 - glyphs_extra;
					// Draws the high component code, then the low one, each centred on the
					// composite's width. A component below 0x20 is skipped; ASCII codes map to
					// glyph code-0x20, and codes from 0x80 map to glyphs_std + code - 0x80.
					for (int ii = 8; ii >= 0; ii -= 8) {
						int char_code = (extend_map[ (char_offset << 1) + 1 ] >> ii) & BYTEMASK;
						if (char_code >= 0x20) {
							if (char_code < 0x80) {
								char_code -= 0x20;
							}else{
								char_code -= 0x80 - glyphs_std;
							}
							if (char_code < glyphs_all) {
								drawGlyph(g, char_code, cx + (( gwidth[glyphs_all + char_offset] - gwidth[char_code] ) >> 1), yy);
							}
						}
					}
					cx += gwidth[ (char_offset + glyphs_all) ]+ char_spacing + extra_horiz;
				}
			}
		}else if (center || ch1 == bLF || ch1 == bCR) {
			// When the anchor lacks LEFT, the coming line is measured with cwidth up to the next
			// break, minus one trailing spacing, and cx is placed from that width. A line starting
			// at a break byte is measured from the byte after it.
			if ((anchor & Graphics.LEFT) == 0) {
				int lineW;
				int k = pos;
				if (ch1 < bSPACE) {
					lineW = 0;
				}else{
					lineW = cwidth[txt[pos] & BYTEMASK] + extra_horiz;
				}
				while (++k < end && txt[k] != bLF && txt[k] != bCR) {
					lineW += cwidth[txt[k] & BYTEMASK] + extra_horiz;
				}
				int bgn = lineW - (char_spacing + extra_horiz);
				if (bgn > width) {
					width = bgn;
				}
				if ((anchor & Graphics.RIGHT)!=0) {
					cx = x - bgn;
				}else if ((anchor & Graphics.HCENTER)!=0) {
					cx = x - (bgn >> 1);
				}else{
					cx = x;
				}
			}else{
				// For LEFT anchors, the finished line's width is cx - x, which still includes its
				// trailing spacing.
				int bgn = cx - x;
				if (bgn > width) {
					width = bgn;
				}
				cx = x;
			}
			// This first pass only positions cx, so pos is not advanced and the same byte is drawn
			// next.
			if (center) {
				center = false;
				continue;
			}
			yy += lh;
			if (h > 0 && yy >= y + h) {
				// Stopping early reports the box height and the widest line measured so far.
				restoreClip(g);
				return HFONT_CANSCROLLDOWN | hLines | h | width << 10;
			}
		}
		pos++;
	}
	restoreClip(g);
	int last;
	// last is the widest line; for LEFT anchors, the final line, cx - x, is also taken into
	// account.
	if ((anchor & Graphics.LEFT) == 0 || (last = cx - x) <= width) {
		last = width;
	}
	// When the last line overruns the box, the height is clamped to h and CANSCROLLDOWN is set.
	// Otherwise the height runs to the bottom of the last line; for example, y 100, last line top
	// 124 and lh 12 give 36.
	if (h > 0 && yy + lh > y + h) {
		return last << 10 | (hLines | HFONT_CANSCROLLDOWN | h);
	}
	return last << 10 | (hLines | ((yy + lh) - y));
}

/**
 * Copies the PNG chunk by chunk into memory, noting where PLTE starts and keeping its original
 * data. It then builds one Image from the untouched copy, and one more per entry of clr after
 * recolourPalette rewrites the palette in that buffer. Each clr entry is a pair of start and end
 * RGB colours. The stream is read up to and including IEND, and shade 0 is selected at the end.
 */
private void generateColors( InputStream png, int[][] clr ) throws Exception
{
	ByteArrayOutputStream out = new ByteArrayOutputStream();
	DataOutputStream dout = new DataOutputStream( out );
	DataInputStream din = new DataInputStream( png );
	// The 8-byte PNG signature is copied unchanged.
	for (int i=0; i<8; i++)
		dout.writeByte( din.readByte() );
	byte[] pal_data = null, orig_data;
	int size, id, pal_size = 0, pal_offset = 0;
	boolean done = false;
	while (!done)
	{
		size = din.readInt();
		id = din.readInt();
		switch (id)
		{
			case PNG_PLTE:
				// pal_offset points at the chunk's length field, so its type starts at +4 and its
				// data at +8, which is the layout recolourPalette expects.
				pal_offset = out.size();
				dout.writeInt( size );
				dout.writeInt( id );
				pal_data = new byte[size];
				din.read( pal_data, 0, size );
				dout.write( pal_data, 0, size );
				// The CRC is copied as it is; recolourPalette recomputes it for each recoloured
				// copy.
				dout.writeInt( din.readInt() );
				
				pal_size = size;
				break;
			case PNG_IEND:
				done = true;
				// the end chunk is copied as well
			case PNG_foNt:
			default:
				dout.writeInt( size );
				dout.writeInt( id );
				byte[] tmp = new byte[size];
				din.read( tmp, 0, size );
				dout.write( tmp, 0, size );
				dout.writeInt( din.readInt() );
				break;
		}
	}
	orig_data = out.toByteArray();
	numShades = clr.length + 1;
	fntImage = new Image[numShades];
	fntImage[0] = Image.createImage( orig_data, 0, orig_data.length );
	for (int i=0; i<numShades - 1; i++)
	{
		// Each call starts from the original pal_data, so earlier recolourings do not accumulate;
		// only the palette and its CRC change in orig_data.
		recolourPalette( orig_data, pal_data, pal_offset, pal_size, clr[i][0], clr[i][1] );
		fntImage[i + 1] = Image.createImage( orig_data, 0, orig_data.length );
	}
	setCurrentColor( 0 );
}
/**
 * Intersects the rectangle with the saved caller clip and installs it only when the intersection
 * has positive width and height. Otherwise the graphics clip is left as it was and false is
 * returned. saveClip must have run first.
 */
private boolean mergeClip(Graphics g, int x, int y, int w, int h) {
	int bx, by;
	boolean mrgClp;
	bx = x + w;
	if (x < clipX) {
		x = clipX;
	}
	if (bx > clipR) {
		bx = clipR;
	}
	if (bx <= x) {
		mrgClp = false;
	}else{
		by = y + h;
		if (y < clipY) {
			y = clipY;
		}
		if (by > clipB) {
			by = clipB;
		}
		if (by <= y) {
			mrgClp = false;
		}else{
			g.setClip( x, y, bx - x, by - y);
			mrgClp = true;
		}
	}
	return mrgClp;
}

/**
 * Reads the index in a fixed order: two skipped bytes, a type byte, then the spacing and count
 * bytes, then four bytes per composite. After that come the xpos, ypos, heights, gwidth and
 * offsets tables of glyphs_all bytes each.
 */
private void readBin(InputStream ip) throws Exception {
		ip.read();
		debugout("HFONT - readBin1");
		ip.read();
		// The top three bits select the font type; for example, 0x40 gives 2, which is
		// TYPE_OF_FONT_PACKED.
		typeOfFont = (ip.read()&BYTEMASK)>>5;
		//Standard info
		char_spacing = ip.read();
		line_spacing = ip.read();
		glyphs_std = ip.read();
		glyphs_extra = ip.read();
		glyphs_all = glyphs_std+glyphs_extra;
		chars_extend = ip.read();
		extend_map = new char[ chars_extend << 1 ];
		debugout("HFONT - readBin2");
		// Each composite entry is a two-byte character code, followed by its high and low
		// component codes.
		byte[] ds = new byte[chars_extend << 2];
		ip.read(ds);
		debugout("HFONT - readBin3");
		// Char info
		xpos = new byte[glyphs_all];
		ip.read(xpos, 0, glyphs_all);
		ypos = new byte[glyphs_all];
		ip.read(ypos, 0, glyphs_all);
		heights = new byte[glyphs_all];
		ip.read(heights, 0, glyphs_all);
		gwidth = new byte[glyphs_all + chars_extend];
		ip.read(gwidth, 0, glyphs_all);
		offsets = new byte[glyphs_all];
		ip.read(offsets, 0, glyphs_all);
		debugout("HFONT - readBin4");
		
		debugout("HFONT - readBin5");
		int ccode, dpos = 0;
		for (int i = glyphs_all, j = 0; j < chars_extend << 1; j += 2, i++) {
			ccode = ((ds[dpos++]&BYTEMASK) << 8) | (ds[dpos++]&BYTEMASK);
			byte hi = ds[dpos++];
			byte lo = ds[dpos++];
			// A composite is as wide as its wider component. getWidth adds char_spacing to each,
			// so it is subtracted again here.
			gwidth[i] = (byte) ((Math.max(getWidth( hi ), getWidth( lo ) ) - char_spacing) & BYTEMASK);
			extend_map[j] = (char)(ccode & CHARMASK);
			extend_map[j + 1] = (char)( (((hi&BYTEMASK) << 8) | (lo&BYTEMASK)) & CHARMASK);
		}
		debugout("HFONT - readBin6");
		// Create explicit widths table
		debugout("HFONT - readBin7");
		// cwidth is indexed by the unsigned text byte, and bytes below 0x20 keep width 0, so CR
		// and LF measure nothing. This runs after the composite widths are filled because getWidth
		// reads them. 0x80 + glyphs_extra + chars_extend must stay within its 256 entries.
		cwidth = new byte[BYTEMASK + 1];
		for (int i = 0x20; i < glyphs_extra+0x80+chars_extend; i++) {
			cwidth[i] = (byte) (getWidth((byte)i) & BYTEMASK);
		}
}

/**
 * Opens file.hf, reads it and closes it in every case. An error is only passed to debugout and
 * leaves the tables partly or wholly unset.
 */
private void readBin(String file) {
		InputStream ip = null;
		try{		
			ip = c2ma.android.J2MEProxy.getStream(file+".hf");
			readBin(ip);
			
		} catch (Exception e) {
			debugout("!"+e.toString());
		} finally {
			if (ip != null) {
				try {
					ip.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

/**
 * Maps each palette entry except entry 0 onto a gradient from c1 to c2, using the entry's original
 * red byte b as the position: channel = tint + (delta * b >> 8). For example, c1 0x000000, c2
 * 0xFF0000 and b 128 give red 127 with green and blue 0. The CRC after the palette data is then
 * recomputed over the chunk type and data with standard CRC-32 and written big-endian, as PNG
 * requires.
 */
private void recolourPalette(byte[] data, byte[] pal_data, int pal_offset, int pal_size, int c1, int c2) {
	int[] tint, delta;
	tint = new int[3];
	delta = new int[3];
	tint[0] = ( c1 >> 16 ) & 0xFF;
	tint[1] = ( c1 >> 8 ) & 0xFF;
	tint[2] = ( c1 ) & 0xFF;
	delta[0] = ( ( c2 >> 16 ) & 0xFF ) - tint[0];
	delta[1] = ( ( c2 >> 8 ) & 0xFF ) - tint[1];
	delta[2] = ( c2 & 0xFF ) - tint[2];
	for (int i=1; i<pal_size / 3; i++)
	{
		int b = pal_data[i*3];
		if (b < 0) b += 0x100;
		// n skips the 8-byte length and type fields to reach entry i's RGB triple.
		int n = pal_offset + 8 + (i*3);
		for (int j=0; j<3; j++)
		{
			data[n+j] = (byte)( tint[j] + ( ( delta[j] * b ) >> 8 ) );
		}
	}
	// CRC32 of the palette chunk type and data
	png_crc = png_crc_reset;
	for ( int n = pal_offset + 4; n < pal_offset + 8 + pal_size; n++ )
	{
		// data[n] is sign-extended, but the & 0xFF after the XOR keeps the table index within
		// 0..255.
		png_crc = png_laCRC[(int)(png_crc ^ data[n] ) & 0xFF] ^ (png_crc >> 8);
	}
	png_crc ^= 0xFFFFFFFFL;
	data[pal_offset + 8 + pal_size] = (byte)( ( png_crc >> 24 ) & BYTEMASK );
	data[pal_offset + 9 + pal_size] = (byte)( ( png_crc >> 16 ) & BYTEMASK );
	data[pal_offset + 10 + pal_size] = (byte)( ( png_crc >> 8 ) & BYTEMASK );
	data[pal_offset + 11 + pal_size] = (byte)( (png_crc ) & BYTEMASK );
}

private void restoreClip(Graphics g){
	g.setClip(clipX, clipY, clipW, clipH);
}

/**
 * Must run before mergeClip and restoreClip, which read these fields.
 */
private void saveClip(Graphics g){
	clipX = g.getClipX(); clipY = g.getClipY();
	clipW = g.getClipWidth(); clipH = g.getClipHeight();
	clipR = clipX+clipW; clipB = clipY+clipH;
}

/**
 * Static, so one resource stream and one id offset serve every HFont instance.
 */
public static void setInputStream(DataInputStream s, int first_res){
	stream = s;
	HFont.first_res = first_res;
}

public int drawText(Graphics g, byte[] txt, int x, int y, int w, int h, int start, int anchor){
	return drawText(g, txt, x, y, w, h, start, anchor, false);
}

/**
 * Returns the widest line's width, taken from bits 10 to 20 of drawText's result.
 */
public int drawString(Graphics g, String str, int x, int y, int anchor) {
	int enc_lines = drawText ( g, getFromString( str ), x, y, -1, -1, 0, anchor);
	enc_lines = (enc_lines >> 10) & 0x7FF;
	return enc_lines;
}

public int drawString(Graphics g, String str, int x, int y, int anchor, boolean mustFit) {
	return drawString(g, str, x, y, anchor);
}

/**
 * Wraps a converted copy of str to w and draws it in a box w wide with no height limit, returning
 * drawText's full encoded result; null or empty text returns 0.
 */
public int drawStringWrapped(Graphics g, String str, int x, int y, int w, int anchor) {
	int enc_lines = 0;
	if (str != null && str.length() != 0) {
		byte[] txt = getFromString( str );
		doLinebreaks( txt, w );
		enc_lines = drawText( g, txt, x, y, w, -1, 0, anchor);
	}
	return enc_lines;
}

public int drawStringWrapped(Graphics g, String str, int x, int y, int w, int anchor, boolean mustFit) {
	return drawStringWrapped(g, str, x, y, w, anchor);
}

//call doLinebreaks before drawText
public int doLinebreaks(byte[] txt, int width) {
	// Turns spaces into CR so that no line exceeds width, keeps LF as forced breaks, and records
	// the width and line count in the header.
	int lines = 0;
	if (txt == null || txt.length <= META) {
		return 0;
	}
	int end = txt.length;
	
	// width the text was last broken for
	int ix = ((txt[META_WIDE_HI]&0x7f) << 8) + (txt[META_WIDE_LO]&BYTEMASK);
	// Wrapping again at the cached width just returns the stored count.
	if (ix == width) {
		return txt[META_LINES] & BYTEMASK;
	}
	// A header of 0, as getFromString and getFromRes leave it, means the text was never wrapped.
	// The 0xFF headers written by concat, substring, replace, replaceX and setCharAt read as
	// 0x7FFF here, so they also trigger the undo.
	if (ix != 0) {
		// undo the previous line breaks
		for (int i = META; i < end; i++) {
			if (txt[i] == bCR)
				txt[i] = bSPACE;	
		}
	}
	int markLine = 0;
	int lastbr = META - 1;
	int bLine = META;
	while (bLine < end) {
		int maxlen = 0;
		// Adds advance widths until the line reaches width. markLine remembers the last space not
		// followed by one of nbspPunctuationMarks, as the break candidate.
		while (maxlen < width && bLine < end && txt[bLine] != bLF) {
			
			maxlen += cwidth[txt[bLine] & BYTEMASK] + extra_horiz;
			
			if (txt[bLine] == bSPACE) {
				if (maxlen >= width) {
					// a space before punctuation does not break
					if (bLine + 1 < end && nbspPunctuationMarks.indexOf(txt[bLine + 1]) != -1) {
						bLine++;
						continue;
					}
					markLine = bLine;
					break;
				}
				if (++bLine < end) {
					if (nbspPunctuationMarks.indexOf(txt[bLine]) == -1) {
						markLine = bLine - 1;
					}
					continue;
				}
			}
			bLine++;
		}
		// For example, with width 50 and 10-pixel advances for "ab cd": a, b and the space give
		// 30, then c and d reach 50, so the space becomes CR and the next line starts at c.
		if (maxlen >= width) {
			if (markLine > lastbr) {
				txt[markLine] = bCR;
				lastbr = markLine;
			}else{
				debugout("Word is too long: '"+toString(txt, lastbr+1, Math.min(bLine, end - 1) - lastbr)+"'");
				lastbr = bLine;
			}
		}else{
			// The line ended at an LF or at the end of the text, and neither needs a CR.
			lastbr = bLine;
		}
		bLine = lastbr + 1;
		lines++;
	}
	
	// Write state information into the header bytes of the string
	txt[META_WIDE_HI] = (byte)( ( width >> 8 ) & BYTEMASK );
	txt[META_WIDE_LO] = (byte)( width & BYTEMASK );
	// Only the low 8 bits of the count are stored.
	txt[META_LINES] = (byte)( lines & BYTEMASK );
	return lines;
}

/**
 * Draws resource text textIdx without wrapping and returns the widest line's width, taken from
 * bits 10 to 20 of drawText's result.
 */
public int drawTxtRes(Graphics g, int textIdx, int x, int y, int anchor) {
	byte[] txt = getFromRes( textIdx );
	int h = 0;
	if ((txt != null) && ((txt.length) >= META)) {
		int enc_lines = drawText ( g, txt, x, y, -1, -1, 0, anchor);
		enc_lines = (enc_lines >> 10) & 0x7FF;
		h = enc_lines;
	}
	return h;
}

/**
 * Like drawStringWrapped, but for resource text: the wrap is stored in the fresh array's header,
 * and the full encoded result is returned.
 */
public int drawTxtResWrapped(Graphics g, int textIdx, int x, int y, int w, int anchor) {
	int enc_lines = 0;
	byte[] txt = getFromRes( textIdx );
	if ((txt != null) && ((txt.length) >= META)) {
		doLinebreaks(txt, w);
		enc_lines = drawText ( g, txt, x, y, w, -1, 0, anchor);
	}
	return enc_lines;
}

public byte[] getFromRes( int sourceText ) {
	return getFromRes( new int[] { sourceText }, (byte[][])null);
}

/**
 * Converts each added string with getFromString; it is then joined after the resource text with
 * the same index.
 */
public byte[] getFromRes( int[] sourceText, String[] addText ) {
	byte[][] tmpText = new byte[ addText.length ][];
	for ( int i = 0; i < addText.length; i++ )
		tmpText[ i ] = getFromString( addText[ i ] );
	return getFromRes( sourceText, tmpText );
}

/**
 * @param sourceText
 *            resource indices of the texts to read
 * @param addText
 *            texts appended after the matching resource text
 * @return the joined text, or null if it could not be read
 */
public byte[] getFromRes( int[] sourceText, byte[][] addText )
{
	if ( stream == null )
	{
		return null;
	}
	// Added texts count only their body bytes. Added texts beyond the number of resource ids are
	// ignored.
	int output_size = META;
	int rlen[] = new int[ sourceText.length ];
	int roff[] = new int[ sourceText.length ];
	int offset = META;
	byte[] tmp_buf;
	boolean[] added = null;
	
	if ( addText != null && addText.length > 0 )
	{
		for ( int i = 0; i < addText.length && i < sourceText.length; i++ )
			if ( addText[i] != null )
				output_size += addText[i].length - META;
	}
	
	try
	{
		for ( int i = 0; i < sourceText.length; i++ )
		{
			// Layout as read here: at res*4 an int v gives the entry's position relative to the
			// end of that int. The entry holds two skipped bytes, then a two-byte length, then the
			// text. roff ends as res*4 + v + 8, the absolute start of the text, which is used
			// after the next reset. reset must return the stream to the start of this table.
			int res = sourceText[i] - first_res;
			stream.reset();
			stream.skip( res<<2 );
			roff[i] = stream.readInt() + 2;
			stream.skip( roff[i] );
			rlen[i] = stream.readChar();
			roff[i] += (res<<2) + 2 + 4;
			output_size += rlen[i];
		}
		tmp_buf = new byte[ output_size ];
		// added marks bytes copied from addText, so the packing pass below leaves them alone.
		added = new boolean[ output_size ];
	}
	catch ( IOException e )
	{
		tmp_buf = null;
	}
	
	if ( tmp_buf != null )
	{
		try
		{
			for ( int i = 0; i < sourceText.length; i++ )
			{
				stream.reset();
				stream.skip( roff[i] );
				int r = 0;
				while ( r < rlen[i] )
				{
					r += stream.read(tmp_buf, r + offset, rlen[i] - r );
				}
				offset += r;
				
				if ( addText != null && i < addText.length && addText[i] != null && addText[i].length > 0 )
				{
					System.arraycopy( addText[i], META, tmp_buf, offset, addText[i].length - META );
					for ( int k = offset; k < offset + addText[i].length - META; k++ )
						added[k] = true;
					offset += addText[i].length - META;
				}
			}
		}
		catch ( IOException e )
		{
		}
	}
	// A short read leaves offset below output_size, so null is returned.
	if ( offset < output_size || tmp_buf == null )
	{
		return null;
	}
	
	// pack two-byte extended characters into one byte each; added texts are already packed
	int old_c = META, new_c = META;
	while ( old_c < output_size )
	{
		if ( added[old_c] || ( tmp_buf[old_c] & 0x80 ) == 0 )
		{
			tmp_buf[new_c++] = tmp_buf[old_c++];
		}
		else
		{
			// Resource text stores characters of 0x80 and above as two bytes, with the high bit
			// set on the first. The pair is matched against extend_map and replaced by its
			// one-byte composite code; a pair with no match writes nothing.
			char code = (char)((tmp_buf[old_c++] << 8 & 0xFF00) | (tmp_buf[old_c++] & 0xFF));
			for ( int i = 0; i < chars_extend << 1; i += 2 )
			{
				if ( code == extend_map[i] )
				{
					tmp_buf[new_c++] = (byte)( ( i >> 1 ) - 0x80 + glyphs_extra );
					break;
				}
			}
		}
	}
	// Packing made the text shorter, so it is copied into an array of the exact length.
	if ( new_c < output_size )
	{
		byte[] tmp_cmp = new byte[new_c];
		System.arraycopy( tmp_buf, 0, tmp_cmp, 0, new_c );
		return tmp_cmp;
	}
	else return tmp_buf;
}

/**
 * Builds a text array with a zero header and one byte per char. Characters of 0x80 and above
 * become their composite code, and codes below glyphs_std + 0x20 are kept, including control
 * characters such as LF. Anything else stays byte 0, which draws nothing and measures 0. Returns
 * null for null.
 */
public byte[] getFromString(String ch){
	int len = ch == null ? 0 : ch.length();
	char[] chl = new char[len];
	byte[] tmp_bytes = new byte[len + META];
	if(ch==null){
		return null;
	}else{
		ch.getChars(0, len, chl, 0);
		for(int i = 0; i < len; i++){
			if(chl[i]>=0x80){
				chl[i] = (char)( ( chl[i] << 2 & 0x1F00 ) | ( chl[i] & 0x3F ) | 0xC080 );
				for(int j = 0; j < chars_extend << 1; j+=2){
					if(chl[i] == extend_map[j]){
						tmp_bytes[i+META] = (byte)( ( j >> 1 ) - 0x80 + glyphs_extra );
						break;
					}
				}
			}else if(chl[i]<(glyphs_std+0x20)){
				tmp_bytes[i+META] = (byte)( chl[i] & 0x7F );
			}
		}
	}
	return tmp_bytes;
}

public int getHeight() {
	return line_spacing + extra_vert;
}

/**
 * Height that the string takes when wrapped to width.
 */
public int getHeight(String str, int width) {
	byte[] txt = getFromString( str );
	doLinebreaks( txt, width );
	return getHeight(txt);
}

/**
 * One line height per line, less one extra_vert; for example, line_spacing 12, extra_vert 2 and
 * two breaks give 3 * 14 - 2 = 40. Empty text gives 0.
 */
public int getHeight(byte[] txt) {
	int h = line_spacing + extra_vert;
	int len = txt.length;
	if (META >= len) {
		h = 0;
		return h;
	}else{
		for (int i = META; i < len; i++) {
			if ( txt[i] == bLF || txt[i] == bCR)
				h += line_spacing + extra_vert;
		}
			h -= extra_vert + INTERLINESPACE;
			return h;
	}
}


/**
 * Returns only the extra spacing set by setLineSpacing, without line_spacing.
 */
public int getLineSpacing() {
		return extra_vert;
}

/**
 * Advance width of one text byte: 0 for control bytes and for ASCII past the standard glyphs,
 * otherwise gwidth plus char_spacing.
 */
int getWidth(byte ch) {
	if ( ch >= 0 && ch < 0x20 )
		return 0;
	else if ((ch & 0x80) == 0) // ASCII
	{
		ch -= 0x20;
		if (ch >= glyphs_std)
			return 0;
		else
			return gwidth[ch] + char_spacing;
	}


	// ch ^ 0xFFFFFF80 turns a negative byte back into b - 0x80, so 0x85 gives 5. Values from
	// glyphs_extra upwards land on the composite widths stored after glyphs_all.
	return gwidth[(ch ^ 0xFFFFFF80) + glyphs_std] + char_spacing;
}

/**
 * Measures only up to the first CR or LF, without the spacing after the last character.
 */
public int getWidth( byte[] txt )
{
	int width = 0;
	int len = txt.length;
	if ( META >= len ) return 0;
	for ( int i = META; i < len; i++ )
	{
		if ( txt[i] == bLF || txt[i] == bCR )
			break;
		width += cwidth[txt[i]&BYTEMASK] + extra_horiz;
	}
	
	return width - ( char_spacing + extra_horiz );
}

/**
 * The index is relative to the body and is -1 when the character is absent.
 */
public int indexOf(byte[] txt, int ch)
{
	return _indexOf( txt, ch, META, true ) - META;
}

public int indexOf(byte[] txt, int ch, int offset)
{
	return _indexOf(txt,ch,offset + META,true)-META;
}

/**
 * Searches backward from the last byte.
 */
public int lastIndexOf(byte[] txt, int ch
) {
	return _indexOf(txt,ch,txt.length - 1,false)-META;
}

public int lastIndexOf(byte[] txt, int ch, int starting)
{
	return _indexOf(txt, ch, starting + META, false) - META;
}

public int length(byte[] DISPLAY_TEXT
) {
	return DISPLAY_TEXT.length - META;
}

int lineHeight(){
	return line_spacing + extra_vert;
}

/**
 * Replaces every occurrence of oldChar with newChar's byte code, searching forward after each hit.
 * When newChar maps to nothing, CR stays -1 and the text is returned unchanged. Once no further
 * match is found, the header is set to 0xFF bytes.
 */
public byte[] replace(byte[] txt, char oldChar, char newChar )
{
	byte CR = -1;
	if ( ( newChar&CHARMASK ) >= 0x80 )
	{
		newChar = (char)( ( newChar << 2 & 0x1F00 ) | ( newChar & 0x3F ) | 0xC080 );
		for ( int i = 0; i < chars_extend << 1; i += 2 )
		{
			if ( newChar == extend_map[i] )
			{
				CR = (byte)( ( i >> 1 ) - 0x80 + glyphs_extra );
				break;
			}
		}
	}
	else
	{
		CR = (byte)( newChar & 0x7F );
	}
	if ( CR != -1 )
	{
		int hi = META;
		do
		{
			if ( ( hi = _indexOf( txt, (int) oldChar, hi, true ) ) < META )
			{
				for ( int i = 0; i < META; i++ )
					txt[i] = -1;
				return txt;
			}
			txt[hi++] = CR;
		}
		while ( true );
	}
	return txt;
}

/**
 * Converts both strings with getFromString first.
 */
public byte[] replaceX( byte[] txt, String src, String rpl )
	{return replaceX(txt, getFromString(src), getFromString(rpl));}
/**
 * Copies txt into a new array with a 0xFF header, writing rpl's body in place of each match of
 * src's body. For example, replacing "a" with "xy" in "bab" gives "bxyb". When nothing matched,
 * the original array is returned.
 */
public byte[] replaceX(byte[]txt,byte[]src,byte[]rpl){
	int i = 0, d = 0;
	boolean replaced = false;
	if(txt==null||txt.length==0||src==null||src.length==0)
		return txt;
	int txt_l = txt.length;
	int src_len = src.length - META;
	ByteArrayOutputStream ot = new ByteArrayOutputStream(txt_l);
	
	for(i = 0; i < META; i++)
		ot.write(0xFF);
	while(i < txt_l){
		// i stays at the start of the candidate match while d counts matched bytes. A mismatch
		// copies only txt[i] and retries one byte later.
		while((i + d) < txt_l && txt[i + d] == src[d + META]){
			if(++d == src_len){
				replaced = true;
				ot.write(rpl,META,rpl.length - META);
				i = i + d;
				d = 0;
			}
		}
		d = 0;
		if(i < txt_l)
			ot.write(txt[i]);
		i++;
	}
	
	if(replaced==true)
		return ot.toByteArray();
	
	return txt;
}

/**
 * Writes ch's byte code at body index idx and sets the header to 0xFF. An index past the end or an
 * unmapped character leaves txt unchanged.
 */
public byte[] setCharAt(byte[] txt, int idx, int ch)
{
	if ((idx+=META) < txt.length)
	{
		byte CR = -1;
		if ( (ch&CHARMASK) >= 0x80 )
		{
			ch = (char)( ( ch << 2 & 0x1F00 ) | ( ch & 0x3F ) | 0xC080 );
			for ( int i = 0; i < chars_extend << 1; i += 2 )
			{
				if ( ch == extend_map[i] )
				{
					CR = (byte)( ( i >> 1 ) - 0x80 + glyphs_extra );
					break;
				}
			}
		}
		else
		{
			CR = (byte)( ch & 0x7F );
		}
		if ( CR != -1 )
		{
			txt[idx] = CR;
			for ( int i = 0; i < META; i++ )
				txt[i] = -1;
		}
	}
	return txt;
}

/**
 * Extra pixels added after every character, on top of char_spacing.
 */
public void setCharSpacing(int charspacing ) {
	extra_horiz = charspacing;
}

public void setColor(int color) {
	this.color=color;
}

/**
 * Switches glyphs to one of generateColors' images. An out-of-range index selects the original,
 * and nothing happens when no images were generated.
 */
public void setCurrentColor(int i)
{
	if ( fntImage != null )
	{
		if ( i < 0 || i >= fntImage.length ) i = 0;
		curShade = i;
		glyphs = fntImage[i];
	}
}

/**
 * Returns the resulting line height.
 */
public int setLineSpacing( int linespacing ) {
	this.extra_vert = linespacing;
	return line_spacing + extra_vert;
}

/**
 * Reads the file.hf index; the other parameters are only passed to debugout.
 */
void setupHFont(String file, int imageNum, int colour, int bufferSize, HFont sharedBuffer) {
	
	debugout("setupHFont(String file, int imageNum, int colour,int bufferSize,HFont sharedBuffer)");
	if(file==null){
		debugout("(file==null)");
	}
	else{
		debugout("file="+file);
	}
	debugout("imageNum="+imageNum);
	debugout("colour="+colour);
	debugout("bufferSize="+bufferSize);
	if(sharedBuffer==null){
		debugout("(sharedBuffer==null)");
	}
	else{
		debugout("sharedBuffer!=null");
	}
	// load index file 
	readBin(file);
	debugout("done readBin");
}

	public int stringWidth( String src ) {return getWidth ( getFromString( src ) );}
	/**
	 * Takes everything from start to the end.
	 */
	public byte[] substring(byte[] txt, int start){	return substring(txt, start, txt.length-(META+start)); }
	/**
	 * The third argument acts as a character count from beginIndex, clamped to what remains, and
	 * the result gets a 0xFF header. For example, a 10-character body with 3 and 4 gives
	 * characters 3 to 6. The whole text is returned as it is, and a count of 0 returns an empty
	 * array with no header.
	 */
	public byte[] substring(byte[] txt, int beginIndex, int endIndex) {
		if (endIndex == 0) {
			return new byte[0];
		} else if (beginIndex == 0 && endIndex == txt.length - META) {
			return txt;
		}else{
			int l = endIndex;
			ByteArrayOutputStream bs = new ByteArrayOutputStream(l + META);
			for (int i = 0; i < META; i++) {
				bs.write(0xFF);
			}
			int s_len = l > txt.length - (beginIndex + META) ? txt.length - (beginIndex + META) : l;
			bs.write(txt, beginIndex + META, s_len);
			return bs.toByteArray();
		}
	}
	/**
	 * Same mapping as getFromString for a single char; returns 0 when the char is unmapped.
	 */
	byte toByte(char sub_char){
		if(sub_char>=0x80){
			sub_char = (char)( ( sub_char << 2 & 0x1F00 ) | ( sub_char & 0x3F ) | 0xC080 );
			for(int i = 0; i < this.chars_extend << 1; i+=2){
				if(sub_char==this.extend_map[i]){
					return (byte) ( ( i >> 1 ) - 0x80 + this.glyphs_extra );
				}
			}
		}else if(sub_char < glyphs_std + 0x20){
			return (byte)(sub_char&0x7F);
		}
		return 0;
	}
	public String toString(byte[] txt){ return toString(txt,META,txt.length-META);	}
	/**
	 * Reverses the byte coding. Bytes below 0x80 are taken as they are; higher bytes look up their
	 * composite's code in extend_map and undo the two-byte UTF-8 form, so 0xC3A9 gives (0x0300 >>
	 * 2) | 0x29 = 0xE9.
	 */
	private String toString(byte[] txt, int l, int r) {
		char[] chars = new char[r];
		for (int i = 0; i < r; i++) {
			if((txt[l + i] & BYTEMASK ) < 0x80){
				chars[i] = (char)( txt[l + i] & 0x7F );
			}else{
				chars[i] = extend_map[ ( txt[l + i] ^ 0xffffff80 ) - glyphs_extra << 1 ];
				chars[i] = (char) ( ( chars[i] & 0x1F00 ) >> 2 | ( chars[i] & 0x3F ) );
			}
		}
		return new String(chars);
	}
	
	/**
	 * Returns 0 for an index past the end. The byte is sign-extended, so any byte with its high
	 * bit set passes the 0x80 test.
	 */
	public char charAt(byte[] txt, int idx){
		char rch = 0;
		if ((idx += META) < txt.length)
		{
			rch = (char)(txt[idx] & 0xFFFF);
			if (rch>= 0x80)
			{
				rch = extend_map[ ( txt[idx] ^ 0xffffff80 ) - glyphs_extra << 1 ];
				rch = (char) ( ( rch & 0x1F00 ) >> 2 | ( rch & 0x3F ) );
			}
		}
		return rch;
	}
	
	/**
	 * The result's header is 0xFF bytes, so a wrap cached in either source is not carried over.
	 */
	public byte[] concat( byte[] str1, byte[] str2 )
	{
		ByteArrayOutputStream ot = new ByteArrayOutputStream( str1.length + str2.length - META );
		for ( int i = 0; i < META; i++ ) ot.write( -1 );
		// the META bytes of the sources are not copied
		ot.write( str1, META, str1.length - META );
		ot.write( str2, META, str2.length - META );

		return ot.toByteArray();
	}
	
void applyColour( int fgclr ){ applyColour( fgclr, fgclr, 0xFF, false ); }

void applyColour( int fgclr, int bgclr ){ applyColour( fgclr, bgclr, 0xFF, false ); }

/**
 * Decodes fgclr and, unless the font is TYPE_OF_FONT_HOMAGE, stores it in rectColour with useAlpha
 * as the top byte. Each channel is inverted when decodeColour set bit 24, so
 * COLOUR_MID_GREY_INVERSE gives 0x7F in every channel.
 */
void applyColour( int fgclr, int bgclr, int useAlpha, boolean proportionalAlpha )
{
	fgclr = decodeColour( fgclr );
	bgclr = decodeColour( bgclr );
	int mr1 = (fgclr >> 16) & 0xFF;
	int mg1 = (fgclr >> 8) & 0xFF;
	int mb1 = (fgclr ) & 0xFF;
	int al1 = ( fgclr & 0x1000000 )> 0?1:0;
	int mr2 = (bgclr >> 16) & 0xFF;
	int mg2 = (bgclr >> 8) & 0xFF;
	int mb2 = (bgclr ) & 0xFF;
	
	if ( typeOfFont != TYPE_OF_FONT_HOMAGE )
	{
		if ( al1 != 0 )
		{
			mr1 = 255 - mr1;
			mg1 = 255 - mg1;
			mb1 = 255 - mb1;
		}
		rectColour = (useAlpha << 24) | (mr1 << 16) | (mg1 << 8) | (mb1 );
	}
}

/**
 * Advance of one char, including extra_horiz.
 */
int charWidth(char ch)
{
	return this.getWidth(toByte(ch)) + this.extra_horiz;
}

/**
 * Negative codes that match the COLOUR_ constants become preset RGB, with bit 24 set for the
 * inverse variants. Any other negative value keeps only its low 24 bits, so 0xFF112233 becomes
 * 0x112233. Non-negative values pass through unchanged.
 */
int decodeColour( int clr )
{
	if ( noColourLookup ) return clr;
	
	if ( clr < 0 )
	{
		int mr = (clr >> 16) & 0xFF;
		int mg = (clr >> 8) & 0xFF;
		int mb = (clr ) & 0xFF;
		int al = 0;
		switch( clr )
		{
			case COLOUR_RED:
				mr = 255;
				mb = mg = 48;
				break;
			case COLOUR_GREEN:
				mr = mb = 48;
				mg = 255;
				break;
			case COLOUR_BLUE:
				mr = mg = 64;
				mb = 255;
				break;
			case COLOUR_YELLOW:
				mb = 32;
				mg = 240;
				mr = 255;
				break;
			case COLOUR_MAGENTA:
				mb = 255;
				mg = 32;
				mr = 255;
				break;
			case COLOUR_CYAN:
				mb = 255;
				mg = 255;
				mr = 32;
				break;

			case COLOUR_LIGHT_GREY:
				mr = mg = mb = 0xB0;
				break;
			case COLOUR_MID_GREY_INVERSE:
				al = 0x1000000;
				mr = mg = mb = 0x80;
				break;
			case COLOUR_MID_GREY:
				mr = mg = mb = 0x80;
				break;
			case COLOUR_DARK_GREY:
				mr = mg = mb = 80;
				break;
			case COLOUR_BLACK:
				mr = mg = mb = 0;
				break;
			case COLOUR_DARK_GREY_INVERSE:
				al = 0x1000000;
				mr = mg = mb = 176;
				break;
			case COLOUR_BLACK_INVERSE:
				al = 0x1000000;
				mr = mg = mb = 0xFF;
				break;
			case COLOUR_WHITE:
				mr = mg = mb = 0xFF;
				break;
			default:
				break;
		}
		clr = al | ( mr << 16 ) | ( mg << 8 ) | mb;
	}
	return clr;
}

static { // PNG CRC32 lookup table
	// Standard CRC-32 table for the reflected polynomial 0xEDB88320, the one that PNG chunk CRCs
	// use.
	for ( int n = 0; n < 256; n++ ) {
		long crc = n;
		for ( int k = 0; k < 8; k++ ) {
			if ( ( crc & 1L ) != 0L )
				crc = 0xEDB88320L ^ ( crc >> 1 );
			else
				crc = crc >> 1;
		}
		png_laCRC[n] = crc;
	}
}

}
