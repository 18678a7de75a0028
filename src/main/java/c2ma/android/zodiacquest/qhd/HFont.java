/*
 * Renders text in a bitmap font, taking glyph metrics from a binary font description and glyph
 * pictures from a PNG atlas, which can be recoloured by rewriting the PNG palette. Text is held as
 * byte arrays whose first four bytes are a header: bytes 0–1 hold the width the text was last
 * wrapped for and byte 2 the resulting line count. The remaining bytes are glyph codes: below 128
 * an ASCII character, from 0x80 up an extra glyph or a compound built from two glyphs.
 * getFromString, getFromRes and the string helpers build these arrays, and doLinebreaks writes CR
 * bytes into them for a given width. drawText walks the arrays and calls drawGlyph for each glyph,
 * inside a clip managed by saveClip, mergeClip and restoreClip. readBin must run before any width
 * or mapping call, because the rest of the code uses every table it fills.
 */
package c2ma.android.zodiacquest.qhd;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HFont {

	/**
	 * Glyph atlas that drawGlyph copies from; setCurrentColor replaces it when recoloured shades
	 * exist.
	 */
	private Image glyphs;
	
	/**
	 * Number of glyphs for ASCII codes from 32 upward; code c maps to glyph c-32.
	 */
	private int glyphs_std;
	/**
	 * Number of extra glyphs, addressed by bytes 0x80 up to 0x80+glyphs_extra-1 and stored after
	 * the standard glyphs.
	 */
	private int glyphs_extra;
	private int glyphs_all;
	/**
	 * Number of compound characters. Compound k has two extend_map entries, one width slot in
	 * gwidth at glyphs_all+k, and byte code 0x80+glyphs_extra+k.
	 */
	private int chars_extend;
	/**
	 * Pixels added after every glyph. This spacing is already included in cwidth and in the value
	 * getWidth(byte) returns.
	 */
	private int char_spacing;
	private int line_spacing;
	
	/**
	 * Per-glyph atlas data indexed by glyph number: heights, widths, source x and y (read
	 * unsigned) and signed y offsets from the line top.
	 */
	private byte[] heights;
	/**
	 * Holds glyphs_all glyph widths followed by chars_extend compound widths, so index
	 * glyphs_all+k is compound k.
	 */
	private byte[] gwidth;
	/**
	 * Advance (glyph width plus char_spacing) for each byte code 0–255. It is zero for control
	 * codes and for codes without a glyph, and all measuring code reads it.
	 */
	private byte[] cwidth;
	private byte[] xpos;
	private byte[] ypos;
	private byte[] offsets;
	private byte[] rects;
	private byte[][] rectdata;
	
	private Image[] glyphStrips;
	private int numStrips;

	int rectColour = 0x00ffffff;
	/**
	 * Two chars per compound. The even index holds the character's two-byte UTF-8 form as found in
	 * text resources; the odd index holds the two component glyph bytes, and the high byte is
	 * drawn first.
	 */
	private char[] extend_map=null;
		
	/**
	 * Resource file shared by all instances and set by setInputStream. getFromRes calls reset on
	 * it before each lookup, so it must be able to go back to the start of the offset table.
	 */
	private static DataInputStream stream = null;
	/**
	 * Resource id of the first table entry; ids are turned into table slots by subtracting it.
	 */
	private static int first_res = 0;
		
	/**
	 * Running CRC of the recoloured PLTE chunk, left holding the final value after
	 * recolourPalette.
	 */
	protected long				png_crc;
	private int color =0x00ffffff;
	private int numShades =0;
	private int curShade =0;
	/**
	 * One image per shade: index 0 is the PNG as loaded and index n has the palette recoloured
	 * with colour pair n-1. numShades is its length.
	 */
	private Image[] fntImage =null;
	
	public static final byte bSPACE =(byte)' ';
	public static final byte bCR =(byte)'\r';
	public static final byte bLF =(byte)'\n';
	public static final byte bXTEND =(byte)0x80;
		
	/**
	 * Extra pixels per character set by setCharSpacing, added on top of cwidth in every measure
	 * and advance.
	 */
	private int extra_horiz;
	/**
	 * Extra pixels per line set by setLineSpacing, added to line_spacing to give the line height.
	 */
	private int extra_vert;
	
	static final int TYPE_OF_FONT_HOMAGE=1;
	static final int TYPE_OF_FONT_PACKED=2;
	static final int TYPE_OF_FONT_STRIPPED=3;
	static final int TYPE_OF_FONT_RECTS=4;
	
	/**
	 * Top three bits of the third byte of the .hf data. applyColour changes rectColour only when
	 * this is not TYPE_OF_FONT_HOMAGE.
	 */
	int typeOfFont=-1;
	
/*
 * Homage
 */
	final static int DEFAULT_HOMAGE_BUFFERSIZE      =32;
	final static int FLAG_HOMAGE_NO_RT_DEPACK       =-1;
	private static final boolean HF_HOMAGE=false;
/*
 * Packed
 */
	private static final boolean HF_PACKED =true;
	private static final int CHARMASK =0xFFFF;
	private static final int BYTEMASK =0xFF;
	public static final int META =4;	
	
	public static final int HFONT_HEIGHT=767;
	
	public static final boolean HFONT_DEBUG=false;
	public static final boolean HFONT_DEBUG_FULL=false;
	
	public static final boolean HFONT_COLORS=false;

	/*
	 * Scroll flags returned by drawText
	 */
	public static final int HFONT_CANSCROLLUP =0x200000;
	/**
	 * Both scroll flags lie above bits 0–9, which hold the height, but inside the widest<<10
	 * field, so widths of 2048 or more overlap them.
	 */
	public static final int HFONT_CANSCROLLDOWN =0x400000;

	/**
	 * Bit 24, set by decodeColour for inverse colours; applyColour tests the same bit.
	 */
	static final int SHADING_INVERT_FLAG =0x1000000;
	
/*
 * Strips
 */
	private static final boolean HF_STRIPS =false;
/*
 * Rects
 */
	private static final boolean HF_RECTS =false;
	
	/*
	 * Static CRC data
	 */
	protected static final long png_crc_reset	=0xFFFFFFFFL;
	/**
	 * Lookup table for the CRC-32 used by PNG chunks, filled by the static initialiser below.
	 */
	private static long[] png_laCRC					=new long[256];
	/*
	 * PNG File Markers
	 */
	static final int	PNG_PLTE =0x504c5445;
	/**
	 * These chunk type names and the one above are read as big-endian ints and matched against
	 * each chunk's type field in generateColors.
	 */
	static final int	PNG_tRNS =0x74524e53;
	static final int	PNG_foNt =0x666f4e74;
	static final int	PNG_IEND =0x49454e44;	
		
	private static final int INTERLINESPACE =0;
	
	// Flags to apply to 16-bit META character (stored as 2 adjacent bytes)
	private static final int META_WIDE_HI =0;
	private static final int META_WIDE_LO =1;
	private static final int META_LINES =2;
	
	/*
	 *  the non-breaking space used for non breaking processing
	 */
	private static final boolean nbspBeforePunctuation =true;
	/**
	 * doLinebreaks never breaks a line at a space followed by one of these bytes, so the mark
	 * stays with the preceding word.
	 */
	private static final String nbspPunctuationMarks ="!?;:@/-";

	private static final boolean noColourLookup =false;
	
	
	/*
	 *  CRC-32 lookup table used when rewriting PNG chunks
	 */
	static {
		// Builds the table for the reflected polynomial 0xEDB88320. Each entry starts as i and is
		// shifted right eight times, XORing in the polynomial whenever the bit shifted out is 1.
		for (int i =0; i < 256; i++)	{
			long c =i;
			for (int j =0; j < 8; j++)	{
				if ((1L &c)!=0)	{
					c=(0xEDB88320L ^(c >> 1));
				} else {
					c=(c >> 1);
				}
			}
			png_laCRC[i] =c;
		}
	} // end static

	/*
	 * Shared functionality
	 */
	private int drawText (Graphics g,byte[] stxt,int rx,int ry,int rw,int rh,int scroll,int flags,boolean nopaint) {
		// The result is the widest line width shifted left by 10, ORed with the drawn height (or
		// rh when the box cut the text off) and the scroll flags. Text of four bytes or less is
		// empty and yields 0.
		int thelen=stxt.length;
		int lineH=line_spacing+extra_vert;

		// Text begins after the four header bytes.
		int txtdone=4;
		
		if(thelen<=txtdone) return 0;
		
		int cx;
		int result=0;
		int HCENTER=Graphics.HCENTER;
		int VCENTER=Graphics.VCENTER;
		int LEFT=Graphics.LEFT;
		int RIGHT=Graphics.RIGHT;
		int TOP=Graphics.TOP;
		int BOTTOM=Graphics.BOTTOM;
		int BASELINE=Graphics.BASELINE;

		int cy;
		
		// Flags of 0 mean TOP|LEFT.
		if(flags==0) flags=TOP+LEFT;
		// Anchors other than TOP move ry up: BASELINE by three quarters of the text height (h>>2
		// plus h>>1), BOTTOM by all of it and VCENTER by half. With h=40 the baseline shift is
		// 10+20=30.
		if((flags&BASELINE)!=0) {
			ry-=(getHeight(stxt)>>2)+(getHeight(stxt)>>1);
		}
		else if((flags&BOTTOM)!=0) {
			ry-=getHeight(stxt);
		}
		else if((flags&VCENTER)!=0) {
			ry-=getHeight(stxt)>>1;
		}
		// cy is where the current line is drawn; a positive scroll moves the text up inside the
		// box.
		cy = ry - scroll;
		
		// This must run before mergeClip, which intersects with the clip saved here. Every later
		// return path calls restoreClip.
		saveClip(g);
		// cx becomes the left edge of the box, using the box width rw when given or else the
		// current clip width, anchored by the RIGHT or HCENTER flag.
		if (rw > 0)  {
			if ((flags & RIGHT) != 0) cx = rx - rw;
			else if ((flags & HCENTER) != 0) cx = rx - (rw >> 1);
			else cx = rx;
			if (rh > 0)  {
				mergeClip(g, cx, ry, rw, rh);
			}
			else  {
				mergeClip(g, cx, ry, rw, clipH);
			}
		}
		else  {
			if ((flags & RIGHT) != 0) cx = rx - clipW;
			else if ((flags & HCENTER) != 0) cx = rx - (clipW >> 1);
			else cx = rx;
			// Without rw and rh the clip is left as it was.
			if (rh > 0)
				mergeClip(g, cx, ry, clipW, rh);
		}
		if (rh > 0)  {
			// If the first line already starts below the last full line of the box, nothing is
			// drawn and only scrolling up is possible.
			if (cy >= ry + rh - (lineH - extra_vert))  {
				restoreClip(g);
				return HFONT_CANSCROLLUP;
			}
			// Step over the lines that lie above the visible box
			while (cy <= ry - lineH)  {
				result |= HFONT_CANSCROLLUP;
				// Moves txtdone onto the next CR or LF; the line loop then steps past it.
				int next = txtdone + 1;
				int c = stxt[txtdone] & 0xFF;
				while (next < thelen && c != (int)bCR && c != (int)bLF)  {
					txtdone = next;
					next = txtdone + 1;
					c = stxt[txtdone] & 0xFF;
				}
				// Did we scroll off the end?
				if (next >= thelen)  {
					restoreClip(g);
					return HFONT_CANSCROLLUP;
				}
				cy += lineH;
				txtdone = next;
			}
			// A line that lies partly above the box still counts as scrolled.
			if (cy < ry)
				result |= HFONT_CANSCROLLUP;
		}
		int charcode=0;
		int widest = 0;
		int lineW = 0;
		int txtlen=thelen;
		// With LEFT, the line width is taken from the pen position at each break instead of being
		// measured ahead.
		boolean ignoreSpecial = (flags & LEFT) != 0;
		// Right and centred text first measures its line before drawing
		boolean nobreak = (flags & (HCENTER + RIGHT)) != 0;
		
		while (txtdone < txtlen)  {
			charcode=stxt[txtdone] &0xFF;		
	
				// A printable byte with no measure pending is drawn here. A space advances by the
				// width of glyph 0, ASCII draws glyph code-32, extra bytes draw glyph
				// glyphs_std+(code-0x80), and higher bytes are compounds.
				if ((!nobreak) && (charcode >= (int)bSPACE))  {
					if (charcode == (int)bSPACE)   {
						int spw= gwidth[0]+char_spacing+extra_horiz;
						cx+= spw;
					}
					else  {
						if (charcode < 128) {
							int adv=drawGlyph(g,charcode-(int)bSPACE, cx, cy);
							cx+=adv+ char_spacing +(int)extra_horiz;
						}
						else  {
							charcode-=0x80;
							if (charcode < glyphs_extra)  {
								int adv=drawGlyph(g,charcode + glyphs_std , cx, cy);
								cx+= adv
									+ char_spacing +extra_horiz;
							}
							else  {
								// Compound k draws its two component glyphs from the odd
								// extend_map entry: the high byte on the first pass (shift 8) and
								// the low byte on the second (shift 0). Bytes below 32 are
								// skipped.
								int extcharfirst =charcode-glyphs_extra;
								int bitwidthshifted=8;
								for(int i= bitwidthshifted; i>=0; i-=bitwidthshifted) {
									int otherCharInt=(int)extend_map[(extcharfirst<<1) +1];						
									int otherChar= (otherCharInt >> i) &0xFF;
									if(otherChar<32) continue; 
									// An ASCII component maps to glyph b-32, an extended one to
									// glyphs_std+(b-128).
									if(otherChar<128)								
										otherChar=otherChar-32;
									else  otherChar=otherChar-(128-glyphs_std);
															
									if(otherChar<glyphs_all) {
										int subChrWidth=gwidth[glyphs_all+ extcharfirst];
										int charWidth=gwidth[otherChar];
										// Each component is centred in the compound width; a
										// 4-pixel glyph in an 8-pixel compound is drawn 2 pixels
										// right of cx.
										int chDraw=(subChrWidth-charWidth) >>1;
										drawGlyph(g, otherChar , cx+chDraw, cy);
									}
								}//endf							
								// The gwidth array also stores the width of the compound character:
								cx+= gwidth[extcharfirst+glyphs_all] + char_spacing +extra_horiz;
							}
						}
					}
				}
				else if (nobreak || (charcode == (int)bLF) || (charcode == (int)bCR))  {
					// This branch runs at a line break, or once for the first character when
					// nobreak is set. It sums cwidth from here up to the next CR or LF and uses
					// that width to place cx for right-aligned or centred text.
					if (!ignoreSpecial)  {
						if (charcode<(int)bSPACE)
							lineW=0; //Special char
						else
							lineW=cwidth[stxt[txtdone] &0xFF]+extra_horiz;
						for(int i=txtdone+1; i<txtlen;) {
							if ((stxt[i] == bLF) || (stxt[i] == bCR))
								break;
							lineW+=cwidth[stxt[i] &0xFF]+extra_horiz;	
							i++;
						}
						// cwidth counts the spacing after every glyph, so the spacing after the
						// last one is taken off again. Three glyphs of advance 6 with char_spacing
						// 1 and extra_horiz 0 give 18-1=17.
						lineW-=char_spacing + (int)extra_horiz;
					 
						if (lineW > widest)
							widest = lineW;
						
						// RIGHT puts the end of the line at rx and HCENTER puts its middle there;
						// otherwise the line starts at rx.
						if ((flags & RIGHT) != 0)			cx = rx - lineW;
						else if ((flags & HCENTER) != 0)	cx = rx - (lineW >> 1);else cx=rx;
						
					}
					else {
						// The width of the finished line is the pen travel, which here still
						// includes the trailing spacing.
						lineW = cx - rx;
						if (lineW > widest)
							widest = lineW;
						cx = rx;
					}
					if (nobreak) {
						// The first line is measured, now read the same character again
						nobreak = false;
						// continue skips txtdone++, so the drawing branch handles the same byte
						// next.
						continue;
					}
					cy += lineH;
					// Once the next line would start at or below the bottom of the box, drawing
					// stops and the result reports more text below, with rh as the height.
					if (rh > 0 && cy >= ry + rh)  {
						restoreClip(g);
						return (HFONT_CANSCROLLDOWN | result | rh | (widest<<10));
					}
				}
				txtdone++;
			}
		restoreClip(g);
		/*
		 * Building result: width in the upper bits, height and scroll flags below
		 */
		if ((flags & LEFT) != 0)  {
			// The last line has no break after it, so its LEFT width is taken here.
			lineW = cx - rx;
			if (lineW > widest)
				widest = lineW;
		}
				
		if (rh > 0 && (cy + lineH) > (ry + rh))   {
			// Text goes past the end of the box
			return (widest<<10) | (result | HFONT_CANSCROLLDOWN | rh);
		}
		// The height runs from ry to the bottom of the last line.
		return (widest<<10) | (result | (cy + lineH - ry));
	
	}

/*
 * Private Instance
 */
	private int clipX,clipY,clipW,clipH,clipR,clipB;

	public HFont(InputStream instream)  {
		this(instream,(int[][])null);			
	}
	/**
	 * Reads the .hf metrics and then the PNG from the same stream, so the stream must hold both
	 * back to back. Any failure is swallowed and leaves the font partly set up.
	 */
	public HFont (InputStream instream, int[][] colourPairs)  {
		super ();
		try{
			readBin (instream);
			// The PNG is read from the same stream right after the .hf data. With colour pairs
			// given, the glyph images are generated in those colours.
			if(colourPairs==null)
				glyphs =Image.createImage (instream);
			else
				generateColors (instream, colourPairs);
		}catch (Exception e)  {
			}
	}

	/**
	 * Loads font+".hf" and font+".png"; if the PNG fails to load, glyphs stays null.
	 */
	public HFont(String font)  {
		super ();
		readBin (font);
		try{
			glyphs=Image.createImage(font+".png");
		}catch (Exception e)  {
			debugout ("createImage " + font + " Exception " +e);
		}
	 
		debugout ("Loading Font: "+font);
	}
	
	/**
	 * Like the single-argument form, except that with colour pairs the PNG is turned into shades
	 * by generateColors.
	 */
	public HFont(String font, int[][] colourPairs)  {
		super ();
		readBin (font);
		InputStream is=null;
		try{
			is=c2ma.android.J2MEProxy.getStream(font+".png");
			if(colourPairs==null)
				glyphs=Image.createImage(is);
			else
				generateColors (is, colourPairs);
		}catch (Exception e)  {
			debugout ("createImage " + font + " Exception " +e);
		}finally  {
			try {
				if(is!=null)is.close();
			} catch (IOException e) {}
		}
	 
		debugout ("Loading Font: "+font);
	}

	
	/*
	 *Constructor takes a file name, Image 
	 */
	public HFont(String file,int imageNum)  {
			// These file and image-number constructors all end in setupHFont, which reads only the
			// .hf metrics and assigns no glyph image.
			setupHFont(file,imageNum,-1 ,DEFAULT_HOMAGE_BUFFERSIZE,null);
	}
	
	public HFont(String file,int imageNum,int rgb_new_if_not_0_dont_change)  {
			setupHFont(file,imageNum,rgb_new_if_not_0_dont_change,DEFAULT_HOMAGE_BUFFERSIZE,null);
	}

	public HFont(String file,int imageNum,int rgb_new_if_not_0_dont_change, boolean is_direct)  {
		// is_direct selects FLAG_HOMAGE_NO_RT_DEPACK as the buffer size instead of the default.
		if (is_direct){
			setupHFont(file,imageNum,rgb_new_if_not_0_dont_change,FLAG_HOMAGE_NO_RT_DEPACK,null);
		} else {
			setupHFont(file,imageNum,rgb_new_if_not_0_dont_change,DEFAULT_HOMAGE_BUFFERSIZE,null);
		}
	}
	
	public HFont(String file,int imageNum,int bufferSize,HFont sharedBuffer)  {
		this(file,imageNum,0,bufferSize,sharedBuffer);
	}
	
	public HFont(String file,int imageNum,int rgb_new_if_not_0_dont_change,int bufferSize)  {
			setupHFont(file,imageNum,rgb_new_if_not_0_dont_change,bufferSize,null);
	}
	
	
	public HFont(String file,int imageNum,int rgb_new_if_not_0_dont_change,int bufferSize,HFont sharedBuffer)  {
		setupHFont(file,imageNum,rgb_new_if_not_0_dont_change,bufferSize,sharedBuffer);	
	}

	/**
	 * Wraps stxt in place for width rw by turning chosen spaces into CR bytes, caches rw and the
	 * line count in the header, and returns the count. Texts of four bytes or less give 0.
	 */
	public int doLinebreaks (byte[] stxt,int rw) {
		int lines=0;
		if((stxt==null)||(stxt.length<=4)) return lines;
			int txtLen=stxt.length;
		
			// The header stores the width the text was last broken for
			int specIndex=((stxt[0]&0x7F)<<8)+(stxt[1]&BYTEMASK);
			// Already wrapped for this width, so the cached count in byte 2 is returned; that
			// count is exact only below 256 lines.
			if(specIndex==rw) {
				lines= (stxt[2]&BYTEMASK);
				return lines;
			}
			// Earlier breaks are undone first so the text can be wrapped afresh. A zero header, as
			// getFromString and getFromRes leave it, means no breaks were made.
			if(specIndex!=0) {
				for(int i=4; i<txtLen;i++) {
					if(stxt[i]==bCR) {
						stxt[i]=bSPACE;
					}
				}				
			}

			lines=0;
			int txtdone=4;
			int width=0;
			int widw=0;
			int lastspace=0;
			// lastbreak is the index of the byte that ended the previous line; 3 stands for the
			// end of the header, so the first line starts at 4.
			int lastbreak=3;
			
			while(txtdone<txtLen) {
				width=0;
				// Adds advances until the line reaches rw, a LF, or the end of the text.
				while((width<rw)&&(txtdone<txtLen)&&(stxt[txtdone]!=bLF)){
					widw=cwidth[stxt[txtdone]&BYTEMASK]+extra_horiz;
					width+=widw;
					
					if(stxt[txtdone]==bSPACE) {															
						if(width>=rw) {
							// Never break right before a punctuation mark
							if((txtdone+1<txtLen) && (nbspPunctuationMarks.indexOf(stxt[txtdone+1])!=-1)) {								
								txtdone++;
								continue;
							}
							else {
								lastspace=txtdone;
								break;
							}
						}
						else if(++txtdone<txtLen) {
							if(nbspPunctuationMarks.indexOf(stxt[txtdone])==-1)
								lastspace=txtdone-1;
							continue;
						}
					}
					txtdone++;
				}
				// Example with rw 50, advance 6 per letter and 3 per space, text "aaaa bbbb".
				// After "aaaa " the width is 27 with that space as candidate, and the fourth b
				// reaches 51, so a CR replaces the space and the next line starts after it.
				if(width>=rw) {
					if(lastspace>lastbreak) {
						stxt[lastspace]=(byte)'\r';
						lastbreak=lastspace;
					}
					else {
						// With no space since the last break, the line is cut at txtdone without
						// writing a CR, so this break is not stored in the text.
						debugout("Word is too long: '"+ toString(stxt,lastbreak+1,txtdone-lastbreak-1)+"'");
						lastbreak=txtdone;
					}
				}
				else {
					lastbreak=txtdone;
				}
				txtdone=lastbreak+1;
				lines++;
			}
			// Byte 0 keeps the high part of rw, but reading masks it with 0x7F, so cached widths
			// match only below 32768.
			stxt[0]=(byte)((rw>>8)&BYTEMASK);     
			stxt[1]=(byte)(rw&BYTEMASK);
			stxt[2]=(byte)(lines&BYTEMASK);
		return lines;
	}

/*
 * Colour codes accepted by decodeColour
 */
	
	static final int COLOUR_WHITE            =-1;
	static final int COLOUR_NO_CHANGE        =-1;
	static final int COLOUR_RED              =-2;
	static final int COLOUR_GREEN            =-3;
	static final int COLOUR_BLUE             =-4;
	static final int COLOUR_YELLOW           =-5;
	static final int COLOUR_MAGENTA          =-6;
	static final int COLOUR_CYAN             =-7;
	static final int COLOUR_LIGHT_GREY       =-8;
	static final int COLOUR_MID_GREY         =-9; 
	static final int COLOUR_MID_GREY_INVERSE =-10;
	static final int COLOUR_DARK_GREY        =-11;
	static final int COLOUR_BLACK            =-12;
	static final int COLOUR_DARK_GREY_INVERSE=-13;
	static final int COLOUR_BLACK_INVERSE    =-14;

	void applyColour(int Fore,int Back) {
		applyColour(Fore,Back,255,false);
	}
	
	void applyColour(int Fore) {
		applyColour(Fore,Fore,255,false);
	}
	
	/**
	 * Sets rectColour to the foreground as ARGB, with Alpha in the top byte and the channels
	 * flipped when the decoded colour carries SHADING_INVERT_FLAG. For TYPE_OF_FONT_HOMAGE fonts
	 * nothing changes.
	 */
	void applyColour(int Fore,int Back,int Alpha,boolean Invert) {
		int FRGB=decodeColour(Fore);
		int BRGB=decodeColour(Back);
		
		int FredF=(FRGB>>16) &0xff;
		int FgreenF=(FRGB>>8) &0xff;
		int FblueF=(FRGB) &0xff;
		boolean FInverse=((FRGB&0x1000000)>0);
		
		int RedF=(BRGB>>16)&0xff;
		int GreenF=(BRGB>>8)&0xff;
		int BlueF=(BRGB)&0xff;
		if(typeOfFont!=TYPE_OF_FONT_HOMAGE) {		
			if(FInverse) {
 				FgreenF= 255- FgreenF;
				FredF= 255- FredF;
				FblueF= 255- FblueF;				
			}
			rectColour=FblueF+(FgreenF<<8)+(FredF<<16)+(Alpha<<24);
		}
			
	}

	/*
	 * Turns a COLOUR_ code into RGB, with SHADING_INVERT_FLAG set for inverse colours
	 */
	int decodeColour(int colour) {
		// Non-negative values are returned unchanged. Negative COLOUR_ codes pick preset channels,
		// with red staying 255 wherever a case leaves it, so COLOUR_RED gives 0xFF3030. Any other
		// negative value keeps its own low 24 bits.
		int red=255;
		if(colour<0) {
			int origRed=(colour>>16)&0xff;
			int green=(colour>>8)&0xff;
			int blue=colour&0xff;
			boolean inverse;
			switch(colour) {
				case COLOUR_BLACK_INVERSE:
					inverse=true;
					blue=255;
					green=255;
					break;
				case COLOUR_DARK_GREY_INVERSE:
					inverse=true;
					blue=176;
					green=176;
					red=176;
					break;
				case COLOUR_BLACK:
					inverse=false;
					blue=0;
					green=0;
					red=0;
					break;
				case COLOUR_DARK_GREY:
					red=80;
					inverse=false;
					blue=80;
					green=80;
					break;
				case COLOUR_MID_GREY_INVERSE:
					inverse=true;
					blue=128;
					green=128;
					red=128;
					break;
				case COLOUR_MID_GREY:
					inverse=false;
					blue=128;
					green=128;
					red=128;
					break;
				case COLOUR_LIGHT_GREY:
					inverse=false;
					blue=176;
					green=176;
					red=176;
					break;
				case COLOUR_CYAN:
					blue=255;
					green=255;
					red=32;
					inverse=false;
					break;
				case COLOUR_MAGENTA:
					blue=255;
					green=32;
					inverse=false;
					break;
				case COLOUR_YELLOW:
					blue=32;
					green=240;
					inverse=false;
					break;
				case COLOUR_BLUE:
					green=64;
					blue=255;
					red=64;
					inverse=false;
					break;
				case COLOUR_GREEN:
					inverse=false;
					blue=48;
					green=255;
					red=48;
					break;
				case COLOUR_RED:
					inverse=false;
					blue=48;
					green=48;
					break;
				case COLOUR_WHITE:
					inverse=false;
					blue=255;
					green=255;
					break;
				default:
					red=origRed;
					inverse=false;
					break;
			}
			int rgb=blue+(green<<8)+(red<<16);
			colour=inverse ? SHADING_INVERT_FLAG+rgb : rgb;
		}
		return colour;
	}

	/*
	 * public instance
	 */
	public int drawString (Graphics graphics,String text, int px, int py, int just_type) {
		// Draws with no box (rw and rh are -1) and returns only the widest line width, taken from
		// bits 10–20 of the packed result.
		byte[] btext = getFromString(text);
		int errr=drawText (graphics,btext,px,py,-1,-1,0,just_type, false);
		return (errr>>10) & 0x7FF;

	}

	public int drawString (Graphics g, String stxt, int x, int y, int just_type, boolean saved_str) {
		return drawString(g,stxt,x,y,just_type);
	}

	/**
	 * Null or empty text returns 0. Otherwise the text is wrapped at maxw and drawn in a box maxw
	 * wide with no height limit, and the full packed drawText result is returned.
	 */
	public int drawStringWrapped(Graphics g,String stxt,int x,int y,int maxw,int just_type) {
		int result =0;
		if (stxt == null || stxt.length () == 0) return result;
		
		byte[] btxt=getFromString(stxt);
		
		doLinebreaks(btxt,maxw);
		
		
		result=drawText(g,btxt,x,y,maxw,-1,0,just_type);
		
		return result;
	}

	public int drawStringWrapped(Graphics g,String stxt,int x,int y,int maxw,int just_type,boolean saved_str) {
		return drawStringWrapped(g,stxt,x,y,maxw,just_type);
	}

	public int drawText(Graphics g,byte[] txt,int x,int y,int rw,int rh,int scroll,int just_type) {

		return 	drawText(g,txt,x,y,rw,rh,scroll,just_type,false);		


	}
	
	/**
	 * Fetches resource id through getFromRes and returns only the width bits; a missing resource
	 * gives 0.
	 */
	public int drawTxtRes(Graphics graphics,int id,int px,int py,int just_type) {
		  int result =0;
		  byte[] btext=getFromRes(id);
		  if(btext!=null && btext.length>=4) {
			  result=drawText(graphics,btext,px,py,-1,-1,0,just_type);
			  result=(result>>10)&0x7FF;
		  }
		  return result;
	}
	/**
	 * Wraps the resource text at maxw and returns the full packed drawText result, or 0 when the
	 * resource is missing.
	 */
	public int drawTxtResWrapped(Graphics graphics,int id,int x,int y,int maxw,int just_type) {
		 int result=0;
		 byte[] bstxt= getFromRes(id);
		 if((bstxt==null)||(bstxt.length<4)) return result;
			doLinebreaks(bstxt,maxw);
			result=drawText(graphics,bstxt,x,y,maxw,-1,0,just_type);
		 return result;
	}
	
	/**
	 * Shared by every instance; firstRes is the id stored at the first table entry.
	 */
	public static void setInputStream(DataInputStream instream, int firstRes) {
		stream = instream;
		first_res = firstRes;
	}

	/**
	 * Each added string is turned into glyph bytes; its header is skipped when it is merged.
	 */
	public byte[] getFromRes(int[] resid, String[] add) {
		byte[][] badd = new byte[add.length][];
		for (int i = 0; i < add.length; i++) {
			badd[i] = getFromString(add[i]);
		}
		return getFromRes(resid, badd);
	}
	 
	/**
	 * Builds one text from several resources, appending add[i] after resource i. It returns null
	 * when there is no stream or a read falls short. Each table entry is a 4-byte int at byte
	 * (id-first_res)*4.
	 */
	public byte[] getFromRes(int[] resid, byte[][] add) {
		if (stream == null) return null;
		
		int[] reslen = new int[resid.length];
		int[] resoff = new int[resid.length];
		byte[] res = null;
		boolean[] added = null;
		int tempread = 0;
		int bufferptr = 4;
		int totallen=4;
		if(add!=null && add.length>0){			
			for (int i = 0; i < add.length && i < resid.length; i++)	{
				if(add[i]!=null) totallen+= add[i].length-4; 
			}
		}
		/*
		 * The total length is determined first
		 */
		try  {
			// Offset trace: with slot s and stored int v, the 2-byte length sits at s*4+4+v+2 and
			// the text right after it at s*4+v+8, which is the value resoff ends up holding.
			for (int i = 0; i < resid.length; i++)	{
				// Each id is taken relative to first_res.
				int id = resid[i] - first_res;
				stream.reset ();
				stream.skip (id << 2);
				resoff[i] = stream.readInt () + 2;
				stream.skip (resoff[i]);
				reslen[i] = stream.readChar ();
				resoff[i]+= (id << 2)+2 +4;
				totallen+=reslen[i];
			}
			// added marks bytes copied from add; they are glyph bytes already and must not be
			// decoded again.
			res=new byte[totallen];
			added=new boolean[totallen];
		}catch (IOException e)  {
					res=null;
		}
		if (res != null) {
			try  {
				// Load all the data and concat it
				for (int i = 0; i < resid.length; i++)	{
					stream.reset();
					stream.skip(resoff[i]);
					tempread=0;
					// read may return fewer bytes than asked for, so it loops until the whole
					// resource is in.
					while(tempread<reslen[i]){
						tempread +=stream.read (res,bufferptr+tempread,reslen[i]-tempread);
					}
					bufferptr+=tempread;	
					if (add !=null && i < add.length && add[i] != null && add[i].length > 0)	{
						System.arraycopy (add[i], 4, res, bufferptr,add[i].length-4);
						for (int k = bufferptr; k < bufferptr+add[i].length-4; k++) added[k]=true;
						bufferptr+=add[i].length-4;
					}
				}
			}catch (IOException e)  {
			}
		}
		// A short read leaves bufferptr behind totallen.
		if(bufferptr<totallen || res==null) return null; 
		// Replace the 2-byte extended characters by their single glyph byte; added texts are
		// already glyph bytes
		int dst=4;
		int src=4;
		while(src<totallen) {
			// Bytes below 0x80 and added bytes are kept. Any other byte starts a two-byte code,
			// which is looked up among the even extend_map entries and replaced by byte
			// 0x80+glyphs_extra+k. A code with no entry is dropped, which shortens the text.
			if(added[src] || (res[src]&~0x7F)==0) {
				res[dst]=res[src];
				dst++;
				src++;
				continue;
			}
			int bb=(((int)res[src])<<8)&0xFF00;
			bb|=((int)res[src+1])&BYTEMASK;
			char chr=(char)(bb&CHARMASK);
			src+=2;
			for(int j=0;j<(chars_extend<<1);j+=2){
				if(chr==extend_map[j]) {
					res[dst]=(byte)(((j>>1)-128+glyphs_extra));
					dst++;
					break;
				}			
			}
		}
		// Trims the array when the conversion shortened it.
		if(dst<totallen) {
			byte[] trimmed=new byte[dst];
			System.arraycopy(res,0,trimmed,0,dst);
			res=trimmed;
		}
		return res;
	}
	
/*
* Wrapped results
*/
	public byte[] getFromRes(int resid) {
		return getFromRes(new int[]{resid}, (byte[][])null);
	}

	/**
	 * Returns the character at text position pos, or 0 past the end. Compound bytes are turned
	 * back from the UTF-8 form held in extend_map; a stored 0xC3A9 gives (0x0300>>2)|0x29 = 0xE9.
	 */
	public char charAt (byte[] stxt, int pos)  {
		 int thelen=stxt.length;
		 char res=0;

		if((pos+4) <thelen)  {
			res =(char)(stxt[pos+4]&CHARMASK);
			if(res >=128){
			res=extend_map[(((int)stxt[pos+4])^0xFFFFFF80)-glyphs_extra<<1];
			res=(char)((res&0x1f00)>>2|res&0x3f);
			}
		}
		return res;
	}
	 
	/**
	 * Positions are text positions, not array indexes: 4 is added on the way in and taken off on
	 * the way out, so a miss (3) becomes -1.
	 */
	public int indexOf(byte[] c, int ch) {
		return _indexOf(c,ch,4,true)-4;
	}
	public int indexOf(byte[] c, int ch, int pos) {
		return _indexOf(c,ch,pos+4,true)-4;
	}
	
	public int lastIndexOf(byte[] c, int ch) {
		return _indexOf(c,ch,(c.length)-1,false)-4;
	}
	public int lastIndexOf(byte[] c, int ch, int pos) {
		return _indexOf(c,ch,pos+4,false)-4;
		
	}
	/**
	 * Converts ch to its glyph byte the same way toByte does, then scans from pos toward the end,
	 * or backwards down to index 4. It returns the array index of the match, or 3 when nothing is
	 * found or pos is out of range.
	 */
	private int _indexOf(byte[] c, int ch, int pos,boolean dirForw) {
		/*
		 * Lookup in value map
		 */
		byte chr =0;
		if((((int)ch)&CHARMASK) <128) {
			chr=(byte)(((int)ch)&0x7F);
		}
		else {
			// A char of 128 or more is turned into its two-byte UTF-8 form to find its compound
			// entry; if no entry matches, the search is for byte 0.
			char extChr=(char)(((((int)ch)<<2)&0x1F00 | ((int)ch)&0x3F) | 0xC080);
			for(int i=0;i<(chars_extend<<1);i+=2){
				if(extChr==extend_map[i]) {
					chr=(byte)(((i>>1)-128+(glyphs_extra)));
					break;
				}
			}
		}
		int end=c.length;
		int dir=1;
		
		if (!dirForw) {
			dir = -1;
			end=3;
		}
		
		if((dirForw && (pos<end)) || ((!dirForw )&&(pos>end))) {
			
			for(int i=pos;i!=end;i+=dir) {
			
				if(chr==c[i]) 
					return i;
			}
		}
		
		return 3;		
	}

	/**
	 * Only the .hf metrics are read; the other arguments reach nothing but the debug output.
	 */
	void setupHFont (String file, int imageNum,int colour,int bufferSize,HFont sharedBuffer) {
		debugout ("setupHFont(String file, int imageNum, int colour,int bufferSize,HFont sharedBuffer)");
		if (file==null)
			debugout ("(file==null)");
		else
			debugout ("file="+file);
		debugout ("imageNum="+imageNum);
		debugout ("colour="+colour);
		debugout ("bufferSize="+bufferSize);
		
		if (sharedBuffer==null)
			debugout ("(sharedBuffer==null)");
		else
			debugout ("sharedBuffer!=null");		
			
		readBin(file);
		debugout ("done readBin");
	}

	/**
	 * Opens font+".hf" through J2MEProxy. Errors are only logged, leaving the tables filled as far
	 * as they were read.
	 */
	private void readBin(String font){
		InputStream is =null;
		try{
			is=c2ma.android.J2MEProxy.getStream(font+".hf");
			readBin(is);
		}catch(Exception e){
			debugout("!"+e.toString());
		}
		finally{
			try {
				if(is!=null)is.close();
			} catch (IOException e) {}
		}
	}
	
	// Reads the font description from its binary file
			private void readBin(InputStream instream) throws Exception{
				// The header is two ignored bytes, then a byte whose top three bits give
				// typeOfFont, then one byte each for char_spacing, line_spacing, glyphs_std,
				// glyphs_extra and chars_extend.
				instream.read();
		        debugout("HFONT - readBin1");
		
		        instream.read();
		        /*
		         * Data version and special flags
		         */
		        int tmp=instream.read()&BYTEMASK;
		        typeOfFont= (tmp >> 5);
		        
		        /*
		         * Default Font specifications
		         */
		        char_spacing= instream.read();

		        line_spacing= instream.read();
		 
		        glyphs_std= instream.read();

		        glyphs_extra =instream.read();

		        glyphs_all =glyphs_std +glyphs_extra;
		        
		        chars_extend =instream.read();

		        // Next come four bytes per compound: its two-byte source code and its two
		        // component glyph bytes.
		        extend_map = new char[chars_extend<<1];
		        
		        debugout("HFONT - readBin2");
		
		        byte[] extended =new byte[chars_extend<<2];
		        instream.read(extended);
		        
		        debugout("HFONT - readBin3");
		
		        /*
		         * Properties of all font glyphs
		         */
		        xpos = new byte[glyphs_all];
		        // Then come five arrays of glyphs_all bytes each: x, y, height, width and y offset
		        // of every glyph in the atlas.
		        instream.read(xpos,0,glyphs_all);

		        ypos = new byte[glyphs_all];
		        instream.read(ypos,0,glyphs_all);

		        heights= new byte[glyphs_all];
		        instream.read(heights,0,glyphs_all);

		        // Sized with room for one compound width per extended character after the glyph
		        // widths.
		        gwidth= new byte[glyphs_all+chars_extend] ;
		        instream.read(gwidth,0,glyphs_all);

		        offsets= new byte[glyphs_all];
		        instream.read(offsets,0,glyphs_all);
		        
		        debugout("HFONT - readBin4");
		        debugout("HFONT - readBin5");
		
		        /*
		         * Properties of the extended char glyphs
		         */
		        int counter=0;
		        int cidx=0;
		        int eidx=glyphs_all;
		        // A compound's width is the wider component's advance minus char_spacing, so
		        // getWidth adds the spacing back once. Components with advances 7 and 5 and
		        // spacing 1 give 6.
		        while(cidx<chars_extend<<1){
		        	char src=(char)((((int)extended[counter++])<<8&0xFF00 |((int)extended[counter++])&0xFF)&CHARMASK);
		        	byte first=extended[counter++];
		        	byte second=extended[counter++];
		        	byte tw=(byte)((Math.max(getWidth(first),getWidth(second)))-char_spacing &BYTEMASK);
		        	gwidth[eidx++]=tw;
		        	extend_map[cidx++]=src;
		        	extend_map[cidx++]=(char)((((int)first)<<8&0xFF00 | ((int)second)&BYTEMASK)&CHARMASK);
		        	
		        }
		        debugout("HFONT - readBin6");
		        debugout("HFONT - readBin7");
		
		        /*
		         * Collected widths of the basic chars 32-128 + extended starting from 0x80
		         */
		        cwidth = new byte[0x100];
		        // Fills advances for codes 32 up to the last compound byte. Codes above
		        // glyphs_std+31 and below 128 get 0, as getWidth returns for them.
		        for(char i=32;i<glyphs_extra+128+chars_extend;i++){
		        	cwidth[i]=(byte)(getWidth((byte)i)&BYTEMASK);
		        }
		}
		
		 /**
		  * Copies the PNG from instream into memory and notes where the PLTE chunk starts. It then
		  * creates one image with the original palette plus one per colour pair with the palette
		  * recoloured, and selects shade 0.
		  */
		 private void generateColors (InputStream instream, int[][] colourPairs) throws Exception {
		
		  ByteArrayOutputStream bout =new ByteArrayOutputStream ();
		  DataOutputStream dout =new DataOutputStream (bout);
		  DataInputStream dinstream =new DataInputStream (instream);
			 
		  // The 8-byte PNG signature.
		  for (int i =0; i < 8; i++) {	dout.writeByte (dinstream.readByte ());  }
		  boolean done =false;
		  byte[] palette =null;
		  int palettelen =0;
		  int palettestart =0;
		  while (!done)	{
		    int len =dinstream.readInt ();
		    int typ =dinstream.readInt ();
		    int crc =0;
		    boolean copy =true;
		    // Every chunk is copied up to and including IEND; PLTE is also kept aside as the
		    // source palette.
		    switch (typ)	{
		    	case PNG_PLTE:	{
		    		
				// start recording from beginning of len
				palettestart =bout.size ();
				// write len
				dout.writeInt (len);
				// write type
				dout.writeInt (typ);
				// read palette
				palette =new byte[len];
				dinstream.read (palette, 0, len);
				// write palette
				dout.write (palette, 0, len);
				// read crc
				crc =dinstream.readInt ();
				// write crc
				dout.writeInt (crc);
				// no copy all manually copied
				copy =false;
				palettelen =len;
				break; // end PNG_PLTE
			    }
			    case PNG_foNt:	{
				copy =true;
				break; // end PNG_foNt
			    }
			    case PNG_IEND:	{
				copy =true;
				done =true;
				break; // end PNG_IEND
			    }
			}
			if (copy)	{
			    dout.writeInt (len);
			    dout.writeInt (typ);
			    // now copy from inputstream to outputstream
			    byte[] copyBytes =new byte[len];
			    dinstream.read (copyBytes, 0, len);
			    dout.write (copyBytes, 0, len);
			    dout.writeInt (dinstream.readInt ());
			}
		    }
		    // modify palette
		    byte[] imgstream =bout.toByteArray ();
		    numShades =colourPairs.length +1;
		    fntImage =new Image[numShades];
		    // createImage with unchanged palette
		    fntImage[0]= Image.createImage (imgstream, 0, imgstream.length);
		    // recolourPalette overwrites the palette in imgstream from the saved copy, so each
		    // shade is computed from the original palette rather than from the previous shade.
		    for(int counterforcolors=0; counterforcolors<numShades-1; counterforcolors++){
		       // change and recreate imgstream
		       recolourPalette (imgstream, palette, palettestart, palettelen, (int)(colourPairs[counterforcolors])[0], (int)(colourPairs[counterforcolors])[1]);
		       fntImage[counterforcolors+1]= Image.createImage (imgstream, 0, imgstream.length);
		    }
		    setCurrentColor (0);
		}
	        
		/**
		 * Each palette entry after the first is set to usecolour plus (newcolour-usecolour) times
		 * the entry's first byte over 256. For example, usecolour 0x000000 and newcolour 0xFF0000
		 * with a weight of 128 give red 255*128>>8 = 127, with green and blue 0.
		 */
		private void recolourPalette (byte[] imgstream, byte[] palette, int palettestart, int palettelen, int usecolour, int newcolour)	{
		
			   int[] b =new int[3];
			   // split usecolour into rgb
			   b[0] =(usecolour >> 16) &BYTEMASK;
			   b[1] =(usecolour >> 8) &BYTEMASK;
			   b[2] =(usecolour) &BYTEMASK;
			   // split newcolour into rgb
			   int[] r =new int[3];
			   r[0] =((newcolour >> 16) &BYTEMASK) -b[0];
			   r[1] =((newcolour >> 8) &BYTEMASK) -b[1];
			   r[2] =((newcolour) &BYTEMASK) -b[2];
			  
			   for (int i =1; i < palettelen / 3; i++)	{
					// weight taken from the first byte of the source palette entry
					int alpha =palette[i * 3];
					if (alpha < 0)
					    alpha +=256; // unsigned byte
					// interpolate the rgb values
					// pointer to palette start
					int j =palettestart + 8 +i * 3;
					for (int k =0; k < 3; k++)	{
					    imgstream[j +k]=(byte)(b[k] +(r[k] * alpha >> 8));
					}
				    }				
			    // Calculate CRC and put it into image stream
				png_crc =0xFFFFFFFFL;
				// include chunkheader
				for (int i =palettestart + 4; i < palettestart + 8 +palettelen; i++)	{			 
					    byte c =imgstream[i];
					    png_crc =png_laCRC[(int)((png_crc ^(c)) &BYTEMASK)] ^(png_crc >> 8);
					}
					png_crc^=0xffffffffL;
					// put crc into stream
					imgstream[palettestart + 8 +palettelen]=(byte)(png_crc >> 24);
					imgstream[palettestart + 9 +palettelen]=(byte)(png_crc >> 16);
					imgstream[palettestart + 10 +palettelen]=(byte)(png_crc >> 8);
					imgstream[palettestart + 11 +palettelen]=(byte)(png_crc);
		    }
		    
	private static void debugout(String msg){
		if(HFONT_DEBUG){
			System.out.println(msg); 
		}
	}
	
	int lineHeight(){
		return line_spacing + extra_vert;
	}

	// Intersects the given rect with the saved clip and sets it
	private boolean mergeClip (Graphics g, int x, int y, int w, int h)  {
		// Returns false and leaves the clip unchanged when the intersection is empty.
		int rr = x + w;
		if (x < clipX)
			x = clipX;
		if (rr > clipR)
			rr = clipR;
		if (rr <= x)
			return false; // len 0
		int rb = y + h;
		if (y < clipY)
			y = clipY;
		if (rb > clipB)
			rb = clipB;
		if (rb <= y)
			return false; // high 0
		// Set the real clip
		g.setClip (x, y, rr - x, rb - y);
		return true;
	}

	// set global clipping values
	private void saveClip (Graphics g)  {
		// The saved rectangle is instance state that every drawText call overwrites.
		clipX = g.getClipX ();
		clipY = g.getClipY ();
		clipW = g.getClipWidth ();
		clipH = g.getClipHeight ();
		clipR = clipX + clipW;
		clipB = clipY + clipH;
	}

	// restore the clip
	private void restoreClip (Graphics g)  {
		g.setClip (clipX, clipY, clipW, clipH);
	}

	
	
	/**
	 * Advance of one glyph byte including char_spacing, which is 0 for control bytes and for ASCII
	 * codes without a glyph. Bytes from 0x80 use glyph glyphs_std+(b-0x80), which for compound
	 * codes lands on their width slot after glyphs_all.
	 */
	int getWidth (final byte chr) {
        if((chr>=0x00)&&(chr<0x20)) return 0;
        else if((chr&0x80)==0x00) {
            int glw_index=chr-0x20;  
            if(glw_index<glyphs_std){
                return gwidth[glw_index]+char_spacing;
            } else return 0;
        } else {
            int glw_index=(chr^0xFFFFFF80)+glyphs_std;
            return gwidth[glw_index]+char_spacing;
        }
    }

	/**
	 * Width of the first line only, in pixels, without the spacing after its last glyph. "ab" with
	 * advances of 6 and char_spacing 1 gives 12-1=11.
	 */
	public int getWidth (byte[] stxt)  {
	    // iterate thru the first line, to compute its length (in pixels).
	    int len =stxt.length;
	    if (4 >= len)
	    	return 0; // no chars present in the String
	    int w =0;
	    for (int x =4; x < len && stxt[x] != bLF && stxt[x] != bCR; x++)	{
	    	w+=cwidth[stxt[x] &BYTEMASK]+extra_horiz;
	    }

	    w-=char_spacing +extra_horiz;
	    return w;
	}
	    
	/**
	 * Returns the resulting line height.
	 */
	public int setLineSpacing(int space){
		extra_vert=space;
		
		return line_spacing+extra_vert;
		
	}
	    
	public int getHeight(){
		return line_spacing+extra_vert;
	}

	/**
	 * Wraps A at width w and returns its height.
	 */
	public int getHeight (String A, int w)  {
		byte[] st=getFromString(A);
		doLinebreaks(st,w);
		return getHeight(st);
	}

	/**
	 * One line height for each CR or LF plus one, minus extra_vert below the last line. With
	 * line_spacing 10 and extra_vert 2, two lines give 24-2=22.
	 */
	public int getHeight (byte[] st)  {
		int c =getHeight();		
		int thelen =st.length;
		if (4 >= thelen)
			return 0; // no chars present in the String
		for (int ses_i =4; ses_i < thelen; ses_i++)
			if (st[ses_i] ==bLF || st[ses_i] ==bCR)
			  c+=getHeight();
		return c-getLineSpacing();
	}
	/**
	 * Returns only the extra spacing set by setLineSpacing, not the full line height.
	 */
	public int getLineSpacing(){
		return extra_vert;
	}

	
	 public int length (byte[] c)  {
		return c.length-4;
	    }
	 
	 /**
	  * Advance of one char, including the extra spacing.
	  */
	 int charWidth(char chr){
				return getWidth(toByte(chr))+(extra_horiz);
				}
	

	 /**
	  * Maps a char to its glyph byte. ASCII below glyphs_std+32 keeps its code and higher ASCII
	  * gives 0; 128 or more is looked up among the compounds and gives 0 when absent.
	  */
	 byte toByte(char chr){
			int cch =chr;
			byte cresult=0;
			//generate original byte which is used in font.
			if( cch>=128){
				cch =(((chr<<2)&0x1F00 | chr&0x3F) |0xC080);
				for(int i=0;i<(chars_extend<<1);i+=2){
					if(cch==extend_map[i]){
						cresult=(byte)(((i>>1)-128+(glyphs_extra)));
						break;
					}
				}
				}			
			else {
				cresult=(byte)(cch>=(glyphs_std+32) ? 0 : (cch&0x7F));
				}
			return cresult;
		}
	
	public int stringWidth (final String label)  {
	    
		return  getWidth(getFromString(label));
	}
	
	/*
	 * Draws one glyph and returns its width
	 */
	private int drawGlyph (Graphics g,int index,int x,int y)  {
		// Copies the glyph's rectangle from the atlas, moved down by its offset, and returns its
		// width without spacing; callers add the spacing.
		int width = gwidth[index];
		int height = heights[index];
		y += offsets[index];
		int srcX = xpos[index] & 0xFF;
		int srcY = ypos[index] & 0xFF;
		g.drawRegion (glyphs,srcX,srcY,width,height,0,x,y,Graphics.TOP|Graphics.LEFT);

		return width;
	}
	
	public void setColor (int colour) {
		color =colour;
	}
	
	
	/**
	 * Selects shade curshade of the generated images, falling back to 0 when it is out of range;
	 * does nothing if no shades were generated.
	 */
	public void setCurrentColor (int curshade) {
		if (fntImage==null) return;
		curShade =curshade;
		if (curShade < 0 || curShade >= fntImage.length)
	 	   curShade =0;
		glyphs =fntImage[curShade];
		return;
	    }

	public void setCharSpacing (int sp_h) {
		extra_horiz=sp_h;
	}

	public byte[] replaceX(byte[] Stream,String src,String dst) {
		byte[] srcByte = getFromString(src);
		byte[] dstByte = getFromString(dst);
		return replaceX(Stream,srcByte,dstByte);
	}
	
	/**
	 * Replace occurrences of one string with another
	 *
	 * 
	 * @param src string for replacing.
	 * @param dst string to replace with.
	 */
	public byte[] replaceX(byte[] srcStream,byte[] src, byte[] dst) {
		// Null or empty input is returned unchanged.
		if((srcStream==null)||(srcStream.length==0)) return srcStream;
		if((src==null)||(src.length==0)) return srcStream;
	
		int txtLen=srcStream.length;
		// Lengths and positions skip the 4-byte headers of both texts.
		int srcLen=src.length -4;
		int txtdone=4;
		boolean founded=false;
		ByteArrayOutputStream bs= new ByteArrayOutputStream(txtLen);
		
		// The result gets a 0xff header, which doLinebreaks treats as wrapped for a width that
		// does not occur in practice.
		for(int i=0; i<4;i++){
			bs.write(0xff);
		}
		/*
		 * Copy the text, writing dst in place of every occurrence of src
		 */
		int sub=0;
		while(txtdone<txtLen) {
		sub=0;
		// Matches src starting at txtdone. A full match writes dst and continues after it; a
		// partial one falls through, so only the current byte is copied and matching restarts one
		// byte later.
		while(((txtdone+sub)<txtLen)&&(srcStream[txtdone+sub]==src[sub+4])){
		sub++;
		if(sub==srcLen){
		founded=true;
		bs.write(dst,4,dst.length-4);
		txtdone+=sub;
		sub=0;
		}
		}
		if(txtdone<txtLen) bs.write(srcStream[txtdone]);
		txtdone++;
		}
		// With no match, the original array itself is returned.
		if(founded){
		byte[] temp=bs.toByteArray();
		bs= null;
		return temp;
		}
		return srcStream;
		}

public byte[] substring(byte[] String,int position)  {
	// Takes everything from position to the end.
	return substring (String, position,String.length -(4+position));
}

	/**
	 * Return the substring of the given String.
	 * @param Str String to use.
	 * @param position Position relative to the start of the String.
	 * @param length The number of characters in the substring.
	 * @return New String containing the substring.
	 */
public byte[] substring (final byte[] Str,int position,int length)  {
    byte[] result=null;
    
    // A zero length gives an array without a header, and the whole text returns Str itself.
    // Otherwise the copy is clamped to the bytes that remain.
    if(length==0) result=new byte[0];
    else if(position==0 && length==Str.length-4) result=Str;
    else{
	    ByteArrayOutputStream baos= new ByteArrayOutputStream(length+4);
	    
	    for(int i=0; i<4;i++){
	    	baos.write(0xff);
	    }
	    
	    int rest=Str.length-(position+4);
	    baos.write(Str,4+position,length>rest ? rest : length);
	    
	    result=baos.toByteArray();
    }
    
    return result;
   
}

/**
 * Replace all instances of <TT>find</TT> with <TT>replace</TT>.
 * This method changes the String, then returns it, for ease of use.
 * @param mIn The String to search thru.
 * @param find The character to look for in the String.
 * @param replace The character to replace the above with.
 */
public byte[] replace (byte[] mIn, char find, char replace)  {
    byte newfind;
    // replace is turned into its glyph byte. The value -1 marks an extended char with no compound,
    // in which case mIn is left unchanged.
    if(((0xffff) & replace) >=128) {
      char chr=(char)(((replace<<2)&0x1F00 | (replace&0x3F)) |0xC080);
      newfind=-1;
      	for(int i=0;i<(chars_extend<<1);i+=2){
              	if(chr==extend_map[i]) {
              		newfind=(byte)(((i>>1)-128+(glyphs_extra)));
                      break;
              	}
        }
    }
    else {
    	newfind=(byte)(replace&0x7F);
    }
    
    if(newfind!=-1){
    	// Works in place: each hit is overwritten and the search resumes after it, and _indexOf
    	// returns 3 on a miss, which ends the loop. The header is then set to 0xff so any cached
    	// wrap is dropped.
    	int p =4;
        while ((p=_indexOf (mIn, find, p, true))>=4) mIn[p++]=newfind;
    
        for(int i=0;i<4;i++){
        	mIn[i]=(byte)0xff;
        }
    }
    return mIn;
}
	/**
	 * Joins the bodies of both texts under a new 0xff header.
	 */
	public byte[] concat(byte[] tmpString1, byte[] tmpString2) {
	    ByteArrayOutputStream tmps= new ByteArrayOutputStream(tmpString1.length +tmpString2.length -4);
	            for(int i=0; i<4;i++){
	                    tmps.write(0xff);
	            }
	            
	             tmps.write(tmpString1, 4, tmpString1.length -4);
	             tmps.write(tmpString2, 4, tmpString2.length -4);

	            return tmps.toByteArray();
	    }

	/**
	 * Overwrites text position position in place with the glyph byte of insert when the position
	 * is in range and the char can be mapped, then resets the header.
	 */
	public byte[] setCharAt(byte[] select,int position,int insert) {
	    	    	    if((position+4)<select.length){
	    	    	    byte byteinsert=0;
	    	    	        	    	    	    
	    	    	    if((0xffff & insert) >=128){
	    	    	    char chr=(char)(((insert<<2)&0x1F00 | (insert&0x3F)) |0xC080);
	    	    	    byteinsert=-1;

	    	    		for(int i=0;i<(chars_extend<<1);i+=2){
	    	    	    		if(chr==extend_map[i]){
	    	    	    			byteinsert=(byte)(((i>>1)-128+(glyphs_extra)));
	    	    	    			break;
	    	    	    		}
	    	    	    
	    	    		}    
	    	    	    }	    
	    	    	    else {
	    	    	    	byteinsert=(byte)((insert) &0x7F);
	    	    	    }

	    	    	    //insert as bytes	    	    	    	    	    	    
	    		    if(byteinsert!=-1){
	    		    	select[position+4]=byteinsert;
	    		         for(int i=0;i<4;i++){
	    	    	    		select[i]=(byte)0xff;
	    	    	    	}    
	    		    }	
	    	    	    }

	    	    return select;
	    	    }

	/**
	 * Null gives null. Each char becomes its glyph byte after a zeroed header; chars with no glyph
	 * stay 0, which drawText skips without advancing.
	 */
	public byte[] getFromString(String Str){    

	    	int len=Str==null ? 0 : Str.length ();
	    char s[] =new char[len];
		byte[] bStr = new byte[len+4];
	    
		if(Str==null)
		{
			bStr=null;
		}
	    else {
	    	Str.getChars (0, len, s, 0);
	    for(int i=0;i<len;i++){
	    	if(s[i]>=128){
	    		 s[i]=(char)(((s[i]<<2)&0x1F00 | (s[i]&0x3F)) |0xC080);
	    		
	    		for(int m=0;m<(chars_extend<<1);m+=2){
	    			if(s[i]==extend_map[m]){
	    				bStr[i+4]=(byte)(((m>>1)-128+(glyphs_extra)));
	    				break;
	    			}
	    	    }
	    	}
	    	else
	    	if((s[i]<(glyphs_std+32))) {
	    		bStr[i+4]=(byte)(s[i]&0x7F);
	    	}
	    }
	    }
	    
	    
	    return bStr;
	    	
	    	}

	public String toString(byte[] Str)  {
	    return toString(Str,4, Str.length-4);
	}

	 /**
	  * Inverse of getFromString: ASCII bytes are copied, and compound bytes are turned back from
	  * the UTF-8 form held in extend_map.
	  */
	 private String toString(byte[] str,int start,int len){
			char[] res=new char[len];
			for(int it=0;it<len;it++) {
			if((str[start+it]&BYTEMASK) <128) res[it]=(char)(((int)str[start+it])&0x7F);
	else {
	res[it]=extend_map[(str[start+it]^0xFFFFFF80)-glyphs_extra<<1];			
	// back from the stored 2-byte form to the unicode character
	res[it]=(char)((res[it] & 0x1F00)>>2 | res[it] & 0x3F);			
	}

	}
	return new String(res);
	}

}
