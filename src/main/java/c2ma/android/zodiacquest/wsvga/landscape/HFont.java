/*
 * Renders a bitmap font whose glyph metrics come from a ".hf" binary block and whose glyph pixels
 * come from one PNG, drawn with Graphics.drawRegion. Text is handled as font-encoded byte arrays
 * that start with a META-byte header holding a cached wrap width and line count, followed by one
 * byte per character. getFromString and getFromRes build these arrays, doLinebreaks writes CR
 * bytes into them and updates the header, and drawText walks the bytes to position and draw
 * glyphs. readBin must run before any encoding, measuring or drawing, because it fills extend_map,
 * gwidth and cwidth, which all of those steps read. With a shading table, generateColors builds
 * one image per palette variant by rewriting the PNG's PLTE chunk, and setCurrentColor picks which
 * variant glyphs points to.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Instances keep per-font metrics and clip state, while the resource stream used by getFromRes is
 * static and shared by every instance.
 */
public class HFont
{
    public static final boolean HFONT_DEBUG = false;
    public static final boolean HFONT_DEBUG_FULL = false;

	public static final boolean HFONT_COLORS = false;           // Colors supported by the font.

	public static final int HFONT_HEIGHT = 0x02ff;

	/**
	 * Scroll flags sit at bits 21 and 22 of drawText's result, above the 11-bit width field that
	 * starts at bit 10 (drawString masks it with >>10 & 0x7ff), so the fields never overlap.
	 */
	public static final int HFONT_CANSCROLLUP = 0x00200000;
	public static final int HFONT_CANSCROLLDOWN = 0x00400000;

	/**
	 * Every encoded byte array starts with this many header bytes, so character i of the text is
	 * at index META + i and the text length is length - META.
	 */
	public static final int META = 4;


    // -----------------------------------

	private static final int META_WIDE_HI = 0;
	private static final int META_WIDE_LO = 1;
	private static final int META_LINES = 2;

    private static final int CHARMASK = 0x0000ffff;
    private static final int BYTEMASK = 0x000000ff;


    // -----------------------------------
	// Control bytes in font encoded text

	public static final byte bCR = 13;
	public static final byte bLF = 10;
	public static final byte bXTEND = -128;
	public static final byte bSPACE = 32;

    // Is the font packed or not ....

	private static final boolean HF_PACKED = true;        // Font characters are packed in
                                       				  // one PNG,

	private static final boolean HF_STRIPS = false;       // Font characters are packed in strips

	private static final boolean HF_RECTS = false;

	private static final boolean HF_HOMAGE = false;

	// -----------------------------------


	static final int TYPE_OF_FONT_HOMAGE = 1;
	static final int TYPE_OF_FONT_PACKED = 2;
    static final int TYPE_OF_FONT_STRIPPED = 3;
    static final int TYPE_OF_FONT_RECTS = 4;


    // -----------------------------------

	static final int FLAG_HOMAGE_NO_RT_DEPACK    = -1;

    // -----------------------------------

	int typeOfFont = -1;

    // -----------------------------------

	static final int PNG_IEND = 1229278788; //'IEND' 0x49454E44;
	static final int PNG_PLTE = 1347179589; //'PLTE' 0x504c5445;
	static final int PNG_tRNS = 1951551059; //'tRNS' 0x74524e53;
	static final int PNG_foNt = 1718570612; //'foNt' 0x666f4e74;


    // -----------------------------------


	private final static boolean nbspBeforePunctuation = true;
	private final static String nbspPunctuationMarks = "!?;:@/-";

	// Colors for text.

	static final int COLOUR_NO_CHANGE = -0X0001;

	static final int COLOUR_RED = -0x0002;
	static final int COLOUR_GREEN = -0x0003;
	static final int COLOUR_BLUE = -0x0004;
	static final int COLOUR_YELLOW = -0x0005;
	static final int COLOUR_MAGENTA = -0x0006;
	static final int COLOUR_CYAN = -0x0007;
	static final int COLOUR_LIGHT_GREY = -0x0008;
	static final int COLOUR_MID_GREY = -0x0009;
	static final int COLOUR_MID_GREY_INVERSE = -0x000a;
	static final int COLOUR_DARK_GREY = -0x000b;
	static final int COLOUR_BLACK = -0x000c;
	static final int COLOUR_DARK_GREY_INVERSE = -0x000d;
	static final int COLOUR_BLACK_INVERSE = -0x000e;
	/**
	 * Equal to COLOUR_NO_CHANGE, so decodeColour's COLOUR_WHITE case (white, 0xFFFFFF) also
	 * handles COLOUR_NO_CHANGE.
	 */
	static final int COLOUR_WHITE = -0x0001;		 	// The same as NO CHANGE.

    // -----------------------------------

	private static final int INTERLINESPACE = 0;

	static final int DEFAULT_HOMAGE_BUFFERSIZE = 32;

    // -----------------------------------

	private static final boolean noColourLookup = false;

    // -----------------------------------
	// PNG chunk CRC

	protected static final long png_crc_reset = 4294967295L;

	/**
	 * Byte-wise CRC-32 lookup table, filled once by the static initializer and used by
	 * recolourPalette to recompute the PLTE chunk CRC.
	 */
	private static long[] png_laCRC = new long[256];

	protected long png_crc;

    // -----------------------------------

    private static DataInputStream stream =null;

    /**
     * Resource number of table entry 0; getFromRes subtracts it from each requested number to get
     * the table index.
     */
    private static int first_res = 0;

    // -----------------------------------

	private Image glyphs;

    private Image glyphStrips[];

    /**
     * Per-glyph metrics indexed by glyph number: source x/y in the packed image (read unsigned),
     * width, and vertical offset. gwidth also has one slot per extended character after
     * glyphs_all, and cwidth holds the advance for each of the 256 encoded byte values.
     */
    private byte xpos[],ypos[],gwidth[],offsets[],cwidth[];

    private byte heights[];

    private byte rects[];

    private byte[][] rectdata;

    /**
     * Pairs of chars: the even entry is a character's two-byte code in 0xC080 form, and the odd
     * entry packs the two glyph bytes it is built from (high byte drawn first).
     */
    private char[] extend_map = null;

	private int color = 0xffffff;

	private int numStrips;

	private int numShades = 0;

	private int curShade = 0;

    /**
     * Byte values 32 and up map to glyphs 0.. for the first glyphs_std glyphs; bytes 128 to
     * 128+glyphs_extra-1 map to glyphs glyphs_std onward; glyphs_all is the total number of real
     * glyphs.
     */
    private int glyphs_std;    // Normal glyphs
    private int glyphs_extra;  // Extra glyphs
    private int glyphs_all;

	/**
	 * Number of extend_map pairs; byte 128 + glyphs_extra + k stands for the extended character in
	 * pair k.
	 */
	private int chars_extend;

    private int line_spacing, char_spacing;

    // -----------------------------------
	// Surround extra gap for the line

	private int extra_horiz = 0;
	private int extra_vert = 0;


    // -----------------------------------
	// Current clipping rectangle

	private int clipX, clipY, clipW, clipH, clipR, clipB;


    // -----------------------------------
	// UP the colour shades ....

	private Image[] fntImage = null;

	/**
	 * Bit 24 set in decodeColour's result marks an inverted colour; applyColour checks it and
	 * flips each channel.
	 */
	static final int SHADING_INVERT_FLAG = 0x01000000;

    // -----------------------------------

	int rectColour = 0x00ffffff;

    // -----------------------------------
	// CRC table used to patch PNG chunks

    static
    {
       // Builds the standard reflected CRC-32 table: each entry is the byte shifted right eight
       // times, XORing the polynomial 0xEDB88320 whenever the bit shifted out is 1.
       long c;
       int xx,yy;

       for(xx=0;xx<256;xx++) {
          c = xx;
          for(yy=0;yy<8;yy++) {
             if((1L & c) != 0L) {
                c = 0xedb88320L^(c>>1);
             }
             else {
                c = c >> 1;
             }
          }
          png_laCRC[xx] = c;
       }
    }

    // -----------------------------------


    public HFont(String file)
    {
        // Metrics come from file+".hf" before the image file+".png" is loaded; a failure of either
        // is only logged, so the object can exist with glyphs left null.
        readBin(file);
        try
        {
            glyphs = Image.createImage(file+".png");
        }
        catch(Exception e)
        {
        	debugout("createImage "+ file +" Exception "+e);
        }

        debugout("Loading Font: "+file);
    }

    public HFont(InputStream is)
    {
    	// Loads with no shadings, so glyphs is created straight from the PNG data in the stream.
    	this(is,null);
    }

    public HFont(InputStream is,  int shadings[][])
    {
        try
        {
            // The same stream carries the metric block followed by the PNG, so readBin must
            // consume exactly the metric bytes for the image to start at the current position; any
            // exception is swallowed and leaves the font partly loaded.
            readBin(is);
            if(shadings == null)
            {
            	glyphs=Image.createImage(is);
            }
            else
            {
            	generateColors(is,shadings);
            }

        }
        catch(Exception e)
        {

        }

    }

    // -----------------------------------
	// Loads the font data; with shadings the
	// glyph images are made by generateColors.

  public HFont(String file, int shades[][])
   {
	   // The PNG stream comes from J2MEProxy and is closed in the finally block whether or not
	   // image creation succeeds.
	   readBin(file);
	   InputStream is = null;
        try
        {
            // Without shades, glyphs is created directly from the PNG; with shades, generateColors
            // builds every variant and selects variant 0.
            is=c2ma.android.J2MEProxy.getStream(file+".png");
            if(shades == null)
            {
            	glyphs= Image.createImage(is);
            }
            else
            {
            	generateColors(is,shades);
            }
         }
         catch(Exception e)
         {
        	 debugout("createImage "+ file +" Exception "+e);
         }
         finally
         {
            if(is != null)
            {
               try
               {
                  is.close();
               }
               catch(IOException e2)
               {

               }
            }
         }

         debugout("Loading Font: "+file);
    }



    // -----------------------------------
	// Public constructors, all of them run
	// through setupHFont.

	public HFont(String file, int imageNum)
   {
      // setupHFont only logs imageNum, colour, bufferSize and sharedBuffer and then reads the .hf
      // metrics, so these constructors load no glyph image.
      setupHFont(file,imageNum,-1,32,null);
   }

	public HFont(String file, int imageNum, int colour)
   {
      setupHFont(file,imageNum,colour,32,null);
   }

	public HFont(String file, int imageNum, int colour, int bufferSize)
   {
      setupHFont(file,imageNum,colour,bufferSize,null);
   }

	public HFont(String file, int imageNum, int colour, int bufferSize, HFont sharedBuffer)
   {
      setupHFont(file,imageNum,colour,bufferSize,sharedBuffer);
   }

	public HFont(String file, int imageNum, int bufferSize, HFont sharedBuffer)
   {
      setupHFont(file,imageNum,0,bufferSize,sharedBuffer);
   }

	public HFont(String file, int imageNum, int colour, boolean buffered)
   {
      // buffered only picks the bufferSize passed on (-1 or 32), which setupHFont logs and does
      // not otherwise use.
      if(buffered)
      {
         setupHFont(file,imageNum,colour,-1,null);
      }
      else
      {
         setupHFont(file,imageNum,colour,32,null);
      }
   }



    // -----------------------------------
	// Maps from normal character to
	// "charcode" index in font.

	private int _indexOf(byte[] str, int ch, int pos, boolean forward)
   {
      int i,max;
      byte targ;

      // A character of 128 or more is turned into its two-byte 0xC080 form and looked up in
      // extend_map, e.g. 0xE9 gives 0x0300 | 0x29 | 0xC080 = 0xC3A9; if it is not found, targ
      // stays 0.
      if((ch & CHARMASK)>=128)
         {
            char c = (char)(0xc080 | ((ch<<2)&0x1f00) | (ch&0x003f));

            for(targ=(byte)0 ,i=0; i<chars_extend<<1; i=i+2)
            {
               if(c==extend_map[i]) {
                  // Pair index k becomes byte 128 + glyphs_extra + k; e.g. with glyphs_extra 10,
                  // k=0 gives (0 - 128 + 10) = -118, i.e. byte 0x8A = 138.
                  targ = (byte) ((i>>1) - 0x80 + glyphs_extra);
                  break;
               }
            }
         }
         else {
            targ = (byte) (ch & 0x7f);
         }


         int inc = 1;
         if(!forward)
         {
            inc=-1;
         }

         if(forward)
         {
            max = str.length;
         }
         else
         {
        	// The backward search stops before index 3, so header bytes are never matched, and the
        	// forward search runs to the end of the array.
        	max = 3;
         }

         if((forward && pos < max)|| (!forward && pos> max))
         {
         for(i=pos;i!=max;i+=inc)
         {
        	if(targ == str[i])
         	{
        		return i;
         	}
         }

         }

      // Returns 3 (META - 1) when nothing is found, so callers that subtract META get -1.
      return 3;
   }


	// Stores the current clipping rectangle

   private void saveClip(Graphics g)
   {
      // Called before mergeClip so that the narrowed clip is always intersected with the caller's
      // original clip and can be put back by restoreClip.
      clipX = g.getClipX();
      clipY = g.getClipY();
      clipW = g.getClipWidth();
      clipH = g.getClipHeight();
      clipR = clipX + clipW;
      clipB = clipY + clipH;
   }


	// Sets the graphics objects clipping area
	// to previous setting

   private void restoreClip(Graphics g)
   {
      g.setClip(clipX,clipY,clipW,clipH);
   }


   //Tries to modify the given clipping rectangle

   private boolean mergeClip(Graphics g,int x,int y,int w,int h)
   {
      // Intersects the requested rectangle with the saved clip and applies it; e.g. saved clip
      // 0..100 and x=90, w=20 clamps the right edge to 100, giving width 10. If the result is
      // empty it returns false and leaves the clip unchanged.
      boolean ok = true;

      int newR = x+w;
      if(x<clipX) x = clipX;
      if(newR>clipR) newR = clipR;

      if(newR<=x)
         {
            ok = false;
         }
         else {
            int newB = y+h;
            if(y<clipY) y = clipY;
            if(newB>clipB) newB = clipB;
            if(newB<=y) ok = false;
            else {
               g.setClip(x,y,newR-x,newB-y);
               ok = true;
            }
         }
      return ok;
   }


	// Actually draws the glyph, and
	// returns the width of that glyph

   private int drawGlyph(Graphics g,int num,int x,int y)
   {
      int w, h;

      // num indexes the metric arrays; offsets moves the glyph down from the line top, and the
      // source rectangle is read unsigned from xpos/ypos, so the packed image can be up to 256
      // pixels in each direction.
      w = (int)gwidth[num];
      h = heights[num];
      y+=(int)offsets[num];

      if(HF_PACKED)
         {
            int posX = xpos[num] & 0xff;
            int posY = ypos[num] & 0xff;
            g.drawRegion(glyphs, posX, posY, w, h, 0, x, y, Graphics.TOP|Graphics.LEFT);
         }

      return w;
   }


	// Main text drawing engine.
   // Returns the drawn height and the widest line (<<10)
   // together with the scroll flags.

   private final int drawText(Graphics g,byte[] text,int x,int y,int w,int h,int vOffset,int anchor,boolean clipReady)
   {
	  // The result packs the drawn height (or h when the text was cut off) in the low bits, the
	  // widest line measured shifted left by 10, and the HFONT_CANSCROLLUP/DOWN flags.
	  int finalY;
      int hSpace = char_spacing + extra_horiz;
      int vSpace = line_spacing + extra_vert;
      int len = text.length;
      // An array holding only the header has no text to draw, so it returns 0 with no flags.
      if(META >= len) { return 0; }

      // Default is TOP | LEFT

	  if(anchor == 0)
      {
         anchor = Graphics.TOP|Graphics.LEFT;
      }

      // Y positioning happens in here

      if((anchor & Graphics.BASELINE)!=0)
      {
         // BASELINE lifts the block by three quarters of its height; e.g. a height of 20 gives 5 +
         // 10 = 15.
         y = y - ((getHeight(text)>>2) + (getHeight(text) >> 1));
      }
      else if((anchor & Graphics.BOTTOM)!=0)
      {
            y = y - getHeight(text);
      }
      else if((anchor & Graphics.VCENTER)!=0)
      {
            y = y - (getHeight(text)>>1);
      }
      // vOffset shifts the text upward inside the box so callers can scroll; the box top stays at
      // y.
      int yOfLine = y - vOffset;

      // X positioning happens in here.

      int X;

      saveClip(g);

      // With a positive w the anchor places a box of that width and the clip is narrowed to it;
      // otherwise the saved clip width is used as the box width.
      if(w>0)
      {
        if((anchor & Graphics.RIGHT)!=0)
        {
        	X=x-w;
        }
        else if((anchor & Graphics.HCENTER)!=0)
        {
        	X=x-(w>>1);
        }
        else
        {
            X=x;
        }

        if(h>0)
        {
        	mergeClip(g,X,y,w,h);
        }
        else
        {
            mergeClip(g,X,y,w,clipH);
        }
      }
      else
      {
         if((anchor & Graphics.RIGHT)!=0)
         {
            X=x-(clipW);
         }
         else if((anchor & Graphics.HCENTER)!=0)
         {
            X=x-(clipW>>1);
         }
         else
         {
            X=x;
         }

        if (h > 0)
        {
           mergeClip(g,X,y,clipW,h);
        }
     }

     int rv=0;		// Assume lines all OK at the moment
     int pos = META;

      if(h>0)
      {
         // Bottom limit for line tops: the box bottom minus one line pitch without the extra gap.
         finalY = y + h - (vSpace - extra_vert); // Bottom of text
         if(yOfLine >= finalY) { return HFONT_CANSCROLLUP; } // Text wont be seen so exit
            int nl = 0;
         // Skips whole lines that would start above the box top: each pass moves pos past the next
         // CR or LF and yOfLine down by vSpace. E.g. vSpace 12 and vOffset 30 start at y-30, skip
         // to y-18 and then y-6, and y-6 < y then sets the scroll-up flag for a partly hidden
         // first line.
         while(yOfLine <= y - vSpace) // Scroll up to show text
         {
            rv = rv | HFONT_CANSCROLLUP;
            int spaces = pos;
            do
            {
               nl = text[spaces++]&255;
            }
            while(spaces < len && nl!=bCR && nl!=bLF);
            // The text ran out while skipping, so nothing is visible and only the scroll-up flag
            // is returned.
            if(spaces >= len)
            {
            	return HFONT_CANSCROLLUP;
            }
            yOfLine = yOfLine + vSpace;
            pos = spaces;
         }
         if(yOfLine<y) {rv = rv | HFONT_CANSCROLLUP;}
      }

      int oldX;
      int max=0;
      // Right and centred text aligns its first line before drawing
      boolean CClast=(anchor & (Graphics.RIGHT | Graphics.HCENTER)) != 0;
      while(pos<len)
      {
         int ch=text[pos]&255;
         if(!CClast && ch>=bSPACE)
         {
            // Glyph 0 is the space character (byte 32), so a space advances without being drawn.
            if(ch==' ') {
               X += gwidth[0] + hSpace;
            }
            else if(ch<128) {
               X += drawGlyph(g,ch-32,X,yOfLine) + hSpace;
            }
            else {
               // Bytes 128 and up first cover the extra glyphs, which follow the standard glyphs
               // in the metric arrays.
               ch -= 128;

               if(ch<glyphs_extra) {
					 X += drawGlyph(g, ch + glyphs_std, X, yOfLine) + hSpace;
               }
               else {
             	  ch -= glyphs_extra;
                  // Extended characters are built from up to two glyphs

                 for(int xx=8 ; xx>=0 ; xx-=8)
                 {
  					// Takes the high glyph byte (xx=8) and then the low one (xx=0); bytes below 32
  					// are skipped, so a composite can be made of a single glyph.
  					int gn = (extend_map[1+(ch<<1)]>>xx) & 255;
  					if(gn >= ' ')
                    {
                       if(gn<128)
                       {
                          gn = gn-32;
                       }
                       else
                       {
                          gn = gn - 128 + glyphs_std;
                       }

                       if(gn < glyphs_all)
                       {
                    	  	// Centres the part glyph within the composite width; e.g. composite
                    	  	// width 8 and glyph width 6 draw it 1 pixel to the right.
                    	  	int xxx = X + ((gwidth[glyphs_all+ch] - gwidth[gn])>>1);

        					drawGlyph(g, gn,xxx,yOfLine);
                        }
                    }
                 }

                 X += gwidth[glyphs_all+ch] + hSpace;
               }
            }
         }
         else if(CClast || ch==bLF || ch == bCR)
         {
            // For right or centred text, the width of the line about to be drawn is measured from
            // cwidth: it starts at the current character for the first line, or after the break
            // byte otherwise, and loses one trailing hSpace. E.g. glyph widths 5 and 6 with
            // char_spacing 1 give 6 + 7 - 1 = 12.
            if((anchor & Graphics.LEFT)==0)
            {
               if(ch<' ')
               {
                  oldX = 0;
               }
               else
               {
                  oldX = cwidth[(int)text[pos]&255] + extra_horiz;
               }

               int spaces = pos;
  			     while(++spaces < len &&  (text[spaces]!=bLF && text[spaces]!=bCR))
  			     {
  			        oldX = oldX + cwidth[(int)text[spaces]&255] + extra_horiz;
  			     }

  			     oldX = oldX - hSpace;

	  			 if(oldX>max)
	  			 {
	  				 max=oldX;
	  			 }

               if((anchor & Graphics.RIGHT)!=0)
               {

                  X=x - oldX ;
               }
               else if((anchor & Graphics.HCENTER)!=0)
               {
                  X=x-(oldX >> 1);
               }
               else
               {
                  X = x;
               }
            }
            else
            {
               // Left-aligned lines are measured only after drawing, as the pen distance from x,
               // which includes the last character's spacing.
               oldX = X-x;
               if(oldX>max)
			   {
				 max=oldX;
			   }
               X = x;
            }

            // The first pass for right or centred text only measured and positioned line one;
            // continue leaves pos unchanged so the same byte is drawn next.
            if(CClast) {
               CClast = false;
               continue;
            }

            yOfLine = yOfLine + vSpace;

            // The next line would start at or below the box bottom, so drawing stops and the
            // caller is told more text follows. In this case h and the widest line so far are
            // returned.
            if(h > 0 && yOfLine >= (y+h) )
            {
                  return rv | HFONT_CANSCROLLDOWN | h | (max << 10);
            }
         }
         pos+=1;
      }
      if((anchor&Graphics.LEFT)!=0)
      {
         if((X - x)>max)
         {
        	 max=X - x;
         }
      }

      // The last line ended below the box, so the result is capped at h and marked as able to
      // scroll down.
      if(h>0 && (yOfLine + vSpace) > (y+h))
      {
         return rv | HFONT_CANSCROLLDOWN | h | (max << 10);
      }

      // Height of the drawn block is the top of the line after the last one minus y.
      return rv | (yOfLine + vSpace - y) | (max << 10);
   }



   // -----------------------------------
	// Converts font encoded bytes back into a String

   private String toString(byte[] s,int from,int len)
   {
      // Maps encoded bytes back to chars: bytes below 128 stay ASCII, and other bytes index
      // extend_map by (byte - 128 - glyphs_extra) * 2.
      char[] text=new char[len];
      int xx;
      for(xx = 0;xx < len;xx++)
      {
         if((s[from + xx]&255) < 128)
         {
            text[xx] = (char)(s[from+xx] & 0x7f);
         }
         else {
            // XOR with 0xffffff80 clears the sign extension and bit 7; e.g. byte -118 is
            // 0xFFFFFF8A, which gives 10.
            text[xx] = extend_map[((s[from + xx]^0xffffff80) - glyphs_extra)<<1];
            // Reverses the 0xC080 form; e.g. 0xC3A9 gives (0x0300 >> 2) | 0x29 = 0xE9.
            text[xx] = (char)((text[xx]&0x1f00)>>2 | (text[xx]&0x003f));
         }
      }

	return new String(text);
   }

   /**
    * Converts everything after the header.
    */
   public String toString(byte[] s)
   {
      return toString(s,META,s.length-META);
   }


   // -----------------------------------
	// Sets the rect colour from the given colours

   void applyColour(int col)
   {
      applyColour(col,col,255,false);
   }

   void applyColour(int col1,int col2)
   {
      applyColour(col1,col2,255,false);
   }

   void applyColour(int col1,int col2,int alpha,boolean blend)
   {
      // rectColour is built from the first colour only: alpha in the top byte and RGB inverted per
      // channel when the invert flag is set. E.g. COLOUR_RED with alpha 255 gives 0xFFFF3030.
      int fore = decodeColour(col1);
      int back = decodeColour(col2);
      int r1 = (fore>>16)&0xff;
      int g1 = (fore>>8)&0xff;
      int b1 = fore&0xff;
      boolean invert = (fore & SHADING_INVERT_FLAG) > 0;
      int r2 = (back>>16)&0xff;
      int g2 = (back>>8)&0xff;
      int b2 = back&0xff;

      if(typeOfFont != TYPE_OF_FONT_HOMAGE)
      {
         if(invert)
         {
            g1 = 255 - g1;
            r1 = 255 - r1;
            b1 = 255 - b1;
         }
         rectColour = b1 + ((g1<<8) + ((r1<<16) + (alpha<<24)));
      }
   }


      // -----------------------------------
	// Maps the COLOUR_ constants to RGB,
	// other values keep their RGB.

   int decodeColour(int col)
   {
      // Non-negative colours are returned unchanged. Negative codes get fixed RGB values, red
      // defaulting to 255 when a case does not set it, and inverse codes also get
      // SHADING_INVERT_FLAG. E.g. COLOUR_YELLOW gives 0xFFF020 and COLOUR_BLACK_INVERSE gives
      // 0x01FFFFFF.
      if(col<0) {
         int r = 255;
         int g = (col>>8)&0xff;
         int b = (col)&0xff;
         int invert;

         switch(col)
         {
		     case COLOUR_BLACK_INVERSE: { invert = 1; b=255; g=255; break; }
		     case COLOUR_DARK_GREY_INVERSE: { invert = 1; b=176; g=176; r=176; break; }
		     case COLOUR_BLACK: { invert = 0; b=0; g=0; r=0; break; }
		     case COLOUR_DARK_GREY: { invert = 0; r=80; b=80; g=80; break; }
		     case COLOUR_MID_GREY_INVERSE: { invert = 1; b=128; g=128; r=128; break; }
		     case COLOUR_MID_GREY: { invert = 0; b=128; g=128; r=128; break; }
		     case COLOUR_LIGHT_GREY: { invert = 0; b=176; g=176; r=176; break; }
		     case COLOUR_CYAN: { b=255; g=255; r=32; invert = 0; break; }
		     case COLOUR_MAGENTA: { b=255; g=32; invert = 0; break; }
		     case COLOUR_YELLOW: { b=32; g=240; invert = 0; break; }
		     case COLOUR_BLUE: { g=64; b=255; r=64; invert = 0; break; }
		     case COLOUR_GREEN: { invert = 0; b=48; g=255; r=48; break; }
		     case COLOUR_RED: { invert = 0; b=48; g=48; break; }
		     case COLOUR_WHITE: { invert = 0; b=255; g=255; break; }
            default:
            {
               // Any other negative value keeps its low 24 bits as RGB.
               r = (col>>16)&0xff;
               invert = 0;
               break;
            }
         }

         col = (b + (g<<8) + (r<<16));

         if(invert!=0)
         {
            col = SHADING_INVERT_FLAG + col;
         }
      }

      return col;
   }


   // -----------------------------------
	// Builds one font image per shading
	// by patching the PNG palette

   private void generateColors(InputStream istream,int BRColor[][]) throws Exception
   {

      // Find first PLTE occurance then patch it,
      // complile new image.

      ByteArrayOutputStream out=new ByteArrayOutputStream();
      DataOutputStream dos=new DataOutputStream(out);
      DataInputStream dis=new DataInputStream(istream);
      boolean more=true;

      // Copies the 8-byte PNG signature before walking the chunks.
      for(int x=0;x<8;x++)
      {
         dos.writeByte(dis.readByte());
      }

	  int numPlt=0;
	  int tmpInt=0;
	  byte[] plt=null;

	  // Each chunk is a 4-byte length, a 4-byte type, the data and a 4-byte CRC, all copied to
	  // out; IEND is copied too and then ends the loop.
	  while(more)
	  {
		 int chunkLen=dis.readInt();
         int chunkName=dis.readInt();
         int crc=0;
         boolean readNow=true;

         switch(chunkName)
         {
            case HFont.PNG_IEND:
        	{
               more=false;
               break;
            }
            case HFont.PNG_PLTE:
            {
               numPlt=chunkLen;
               plt=new byte[chunkLen];
               // tmpInt records where the PLTE chunk starts in the output, so recolourPalette can
               // find its data at tmpInt+8 and its CRC after the data.
               tmpInt=out.size();
               dos.writeInt(chunkLen);
               dos.writeInt(chunkName);

               dis.read(plt,0,chunkLen);
               dos.write(plt,0,chunkLen);

               crc=dis.readInt();
               dos.writeInt(crc);
               readNow=false;

               break;
            }
            case HFont.PNG_foNt:
            {
               readNow=true;
               break;
            }
         }

         if(readNow)
         {

            // Copies out the old info

            dos.writeInt(chunkLen);
            dos.writeInt(chunkName);
            byte[] bvals=new byte[chunkLen];

            dis.read(bvals,0,chunkLen);
            dos.write(bvals,0,chunkLen);

            crc=dis.readInt();
            dos.writeInt(crc);
          }
      }

      byte[] buf=out.toByteArray();

      // One extra slot holds the image with the untouched palette.
      numShades=BRColor.length + 1;

      fntImage = new Image[numShades];
      fntImage[0] = Image.createImage(buf,0,buf.length);

      for(int i = 0;i < numShades - 1;i++)
      {
         int col1 = BRColor[i][0];
         int col2 = BRColor[i][1];
         // Every shading is computed from the saved original palette plt, so each image is
         // independent of the ones built before it even though buf is patched in place.
         recolourPalette(buf,plt,tmpInt,numPlt,col1,col2);

         fntImage[i+1] = Image.createImage(buf,0,buf.length);
      }

      // Selects the unmodified variant so that glyphs is set after loading.
      setCurrentColor(0);
   }

   private void recolourPalette(byte[] buf,byte[] plt,int tmpInt,int numPlt,int col1,int col2)
   {
	      // Palette entry 0 is left as it is; every other entry uses its red byte as an intensity
	      // between 0 and 255 and blends from col1 to col2. E.g. col1 black, col2 0xFF0000 and val
	      // 128 give red (255 * 128 >> 8) = 127.
	      int[] rgb1 = new int[3];
	      rgb1[0] = (col1>>16)&255;
	      rgb1[1] = (col1>>8)&255;
	      rgb1[2] = (col1)&255;

	      int[] diff = new int[3];
	      diff[0]=((col2>>16)&255)-rgb1[0];
	      diff[1]=((col2>>8)&255)-rgb1[1];
	      diff[2]=((col2)&255)-rgb1[2];

	      for(int oo = 1;oo < numPlt / 3;oo++)
	      {
	         int val = plt[oo * 3];
	         if(val < 0) {
	             val = val + 256;
	         }

	         for(int c = 0;c < 3;c++)
	         {
	            buf[tmpInt + 8 + oo * 3 + c] = (byte)( (diff[c] * val >> 8) + rgb1[c]);
	         }
	      }

	      // -----------------------------------
		  //Recalculate PNG crc for this chunk

	      png_crc=png_crc_reset;
	      // The PNG CRC covers the chunk type and data, i.e. from tmpInt+4 up to the CRC field,
	      // and is stored big-endian right after the data.
	      for(int oo= tmpInt + 4;oo < tmpInt + 8 + numPlt;oo++)
	      {
	      // Masking with 0xff after the XOR makes the sign extension of negative bytes harmless.
	      png_crc=png_laCRC[(int)(png_crc^buf[oo]) & 0xff]^(png_crc >> 8);
	      }
	      png_crc^=0xffffffffL;

	      buf[tmpInt + 8 + numPlt] = (byte)(png_crc>>24);
	      buf[tmpInt + 9 + numPlt] = (byte)(png_crc>>16);
	      buf[tmpInt + 10 + numPlt] = (byte)(png_crc>>8);
	      buf[tmpInt + 11 + numPlt] = (byte)(png_crc);
   }

   // -----------------------------------

	private static void debugout(String str)
   {
	   // HFONT_DEBUG is a compile-time constant, so logging is off in this build.
	   if(HFONT_DEBUG)
	   {
		   System.out.println(str);
	   }
   }

   // -----------------------------------

   public static void setInputStream(DataInputStream stream, int first_res)
   {
      // Static, so it changes the resource source for every HFont instance at once.
      HFont.stream = stream;
      HFont.first_res = first_res;
   }

   // -----------------------------------

   int getWidth(byte ch)
   {
      // Control bytes 0..31 have no width, and ASCII beyond the font's glyphs also gives 0. Bytes
      // 128 and up index gwidth at (byte - 128) + glyphs_std, which reaches the extra glyphs first
      // and then the composite widths stored after glyphs_all. E.g. std 95, extra 10 and byte 140
      // give index 107 = glyphs_all + 2.
      int w=0;
      if(ch>=0 && ch<32)
      {
         w=0;
      }
      else if((ch&0x80)==0)
      {
          if(ch - 32 >= glyphs_std) {
             w = 0;
          }
          else {
             w = gwidth[ch-32] + char_spacing;
          }
      }
      else {
         w = gwidth[(ch^0xffffff80) + glyphs_std] + char_spacing;
      }
      return w;
   }

   int charWidth(char ch)
   {
      // Full advance of one character, including the user's extra spacing.
      return getWidth(toByte(ch)) + extra_horiz;
   }

  /**
   * Same mapping as _indexOf: extended characters are searched in extend_map, and both unknown
   * characters and ASCII beyond the font give 0, which draws nothing and has no width.
   */
  byte toByte(char ch)
   {
      byte c;

      if(ch>=128)
      {
         c = 0;
         ch = (char)((ch<<2) & 0x1F00 | ch&0x3f | 0xC080);
         for(int xx=0;xx<chars_extend<<1;xx=xx+2) {
            if(ch==extend_map[xx]) {
               c = (byte)((xx>>1) - 0x80 + glyphs_extra);
               break;
            }
         }
      }
      else if(ch<glyphs_std+32) {
         c = (byte)((ch)&0x7f);
      }
      else {
         c = 0;
      }
      return c;
   }


   // Inserts line breaks for the given width; the META header
   // keeps the width and the number of lines

   public int doLinebreaks(byte[] str,int width)
   {
      // Returns the number of lines for this width and writes CR bytes in place; the array itself
      // is changed.
      int curWidth;
      int numLines = 0;
      int lastWord=0;
      int lineEnd = 0;
      int now;
      int len = 0;
      // A null array or one with only the header has no lines.
      if(str==null || str.length <= META) { return 0; }
      len = str.length;

      int prevwidth = ((str[META_WIDE_HI]&0x7f)<<8)+((str[META_WIDE_LO] &0xff));

      // The header caches the last width, so rewrapping at the same width only returns the stored
      // count; a fresh getFromString header of 0 never matches a real width. A header of -1 bytes
      // reads as 32767 and is cleared below.
      if(prevwidth == width)
      {
        return str[META_LINES]&0xff;
      }
      else {
         // Removes the breaks of an earlier width
         if(prevwidth != 0)
         {
            // Earlier soft breaks are turned back into spaces so the text can be wrapped again; LF
            // breaks stay.
            for(now=META;now < len;now++)
            {
               if(str[now] == bCR)
               {
                  str[now] = bSPACE;
               }
            }
         }

         now=META;

         while(now<len)
         {
            curWidth=0;
            // Adds character advances until the width is reached, a hard LF ends the line, or the
            // text ends.
            while(curWidth<width && now<len && str[now]!=bLF)
            {
               curWidth += cwidth[str[now]&255]+extra_horiz;

               if(str[now] == bSPACE)
               {
                  // The space itself pushed the line past the width, so the break goes here unless
                  // punctuation follows.
                  if(curWidth >= width)
                  {
                     // A space before punctuation does not break
                     if(now+1 < len && nbspBeforePunctuation
                  		   && nbspPunctuationMarks.indexOf(str[now+1])!=-1)
                     {
                        now++;
                        continue;
                     }
                     lastWord=now;
                     break;
                  }
                  // A space that fits becomes the latest break candidate, unless the next
                  // character is a punctuation mark that must stay attached.
                  if(++now<len)
                  {
                     if(nbspPunctuationMarks.indexOf(str[now])==-1)
                     {
                        lastWord = now - 1;
                     }
                     continue;
                  }
               }
               now++;
            }
            // Trace with width 20 and 6-pixel advances on "ab cd": a=6, b=12, the space=18 becomes
            // the candidate, c=24 ends the loop, the space becomes CR and the next line starts at
            // c.
            if(curWidth>=width)
            {
               if(lastWord>lineEnd)
               {
                  str[lastWord] = bCR;
                  lineEnd = lastWord;
               }
               else
               {
                  // No space was found on this line, so the word is left unbroken and the line
                  // simply ends where measuring stopped.
                  int from = lineEnd < META ? META : lineEnd+1;
                  int to = now < len ? now : len;
                  debugout("Word is too long: '"+toString(str,from,to-from)+"'");
                  lineEnd = now;
               }
            }
            else
            {
               lineEnd = now;
            }
            now = lineEnd+1;
            numLines += 1;
         }
         // The width is stored in 15 bits and the line count in one byte, so counts above 255 wrap
         // in the header, while the return value is exact.
         str[META_WIDE_HI] = (byte)((width>>8)&255);
         str[META_WIDE_LO] = (byte)(width&255);
         str[META_LINES] = (byte)(numLines&255);
      }

      return numLines;

   }

	// Logs the setup parameters and loads the font data

   void setupHFont(String file, int imageNum, int colour, int bufferSize, HFont sharedBuffer)
   {
	   // Only logs its arguments; readBin is the one step it actually runs.
	   debugout("setupHFont(String file, int imageNum, int colour,int bufferSize,HFont sharedBuffer)");

	   if(file==null) { debugout("(file==null)"); } else debugout("file="+file);
	   debugout("imageNum="+imageNum);
	   debugout("colour="+colour);
	   debugout("bufferSize="+bufferSize);

	   if(sharedBuffer==null) { debugout("(sharedBuffer==null)"); } else debugout("sharedBuffer!=null");

      	if(HF_PACKED)
      	{
		      readBin(file);
		      debugout("done readBin");
	    }
   }

   public byte[] replaceX(byte[] haystack,String littlebits,String replacement)
   {
      // Encodes both Strings with this font before searching.
      return replaceX(haystack,getFromString(littlebits),getFromString(replacement));
   }

   public byte[] replaceX(byte[] haystack,byte[] littlebits,byte[] replacement)
   {
      // Returns the same array when there is nothing to search or no match; otherwise it returns a
      // new array whose header is all -1, which invalidates any wrap cache.
      if(haystack==null || haystack.length==0 || littlebits==null || littlebits.length<=META) { return haystack; }
      int needleLen = (int)haystack.length;
      int littleLen = littlebits.length-META;
      int num;
      ByteArrayOutputStream out=new ByteArrayOutputStream(needleLen);

      for(num=0;num<META;num++) out.write(-1);

      boolean found = false;
      int spots1 = META;
      int spots2 = 0;
      int sp;
      while(spots1<needleLen)
      {
         // Compares the pattern at spots1; on a full match it writes the replacement, jumps past
         // the match and keeps matching from there, so back-to-back matches are all replaced.
         while(spots1 + spots2 < needleLen && haystack[spots1 + spots2] == littlebits[META + spots2])
         {
            spots2+=1;
            if(spots2==littleLen)
            {
                sp = spots2+spots1;
                found=true;
                out.write(replacement,META,replacement.length-META);
                spots1=sp;
                spots2=0;
             }
         }
         // On a partial or failed match, a single byte is copied and the search moves on by one,
         // so overlapping starts are still tried.
         spots2 = 0;
         sp = spots1+1;
         if(spots1<needleLen)
         {
            out.write(haystack[spots1]);
         }
         spots1 = sp;
      }
      if(found)
      {
             haystack=out.toByteArray();
      }
      return haystack;
   }

   public char charAt(byte[] str,int pos)
   {
      char ch = 0;

      // Positions past the end return 0; extended bytes are turned back to chars the same way
      // toString does it.
      if(META+pos<str.length)
      {
         ch = (char)(str[pos+META] & CHARMASK);

            if(ch>=128)
         {
            ch = extend_map[(str[pos+META]^0xffffff80) - glyphs_extra<<1];
            ch = (char)((ch&0x3f) | ((ch&0x1f00)>>2));
         }
      }
      return ch;
   }

	public int stringWidth(String text)
	   {
	      byte[] stringbits=getFromString(text);
	      return getWidth(stringbits);
	   }

	   public int indexOf(byte[] str,int ch)
	   {
	      // Returns a text position from 0, or -1 when the character is absent.
	      return _indexOf(str,ch,META,true)-META;
	   }

	   public int indexOf(byte[] str,int ch,int pos)
	   {
	      return _indexOf(str,ch,pos+META,true)-META;
	   }

	   public int lastIndexOf(byte[] str,int ch)
	   {
	      // The backward search starts at the last byte and never reaches the header.
	      return _indexOf(str,ch,str.length-1,false)-META;
	   }


	   public int lastIndexOf(byte[] str,int ch,int pos)
	   {
	      return _indexOf(str,ch,pos+META,false)-META;
	   }


	   public int length(byte[] str)
	   {

	      return str.length-META;
	   }

	   public byte[] replace(byte[] str,char ch1,char ch2)
	   {
	      byte targ;
	      int pos;
	      // ch2 is encoded once; an extended character missing from extend_map leaves targ at -1
	      // and str unchanged.
	      if(ch2>=128)
	      {
	         targ = -1;
	         ch2 = (char)((ch2<<2) & 0x1F00 | ch2&0x3f | 0xC080);

	         for(int xx=0;xx<chars_extend<<1;xx=xx+2)
	         {
	            if(ch2==extend_map[xx])
	            {
	               targ = (byte)((xx>>1) - 0x80 + glyphs_extra);
	               break;
	            }
	         }
	      }
	      else
	      {
	            targ = (byte)(ch2&0x7f);
	      }
	      if(targ != -1)
	      {
	         pos = META;
	         while(true)
	         {
	            // Every ch1 is overwritten in place in str, and the search resumes after the replaced
	            // position.
	            pos = _indexOf(str,ch1,pos,true);
	            if(pos<META)
	            {
	               break;
	            }
	            str[pos++] = targ;
	         }

	         // The text changed, so the header is set to -1 and doLinebreaks must rewrap.
	         for(pos=0;pos<META;pos++) {
	            str[pos] = -1;
	         }
	      }
	      return str;
	   }

	   public byte[] setCharAt(byte[] str,int pos,int ch)
	   {
	      byte targ;
	      // Out-of-range positions and unknown extended characters leave str as it is; a
	      // successful write also invalidates the header.
	      if((pos+META)<str.length)
	      {
	         if((ch & CHARMASK)>=128)
	         {
	            targ = -1;
	            ch = ((ch<<2) & 0x1F00 | ch&0x3f | 0xC080);

	            for(int xx=0;xx<chars_extend<<1;xx=xx+2) {
	               if(ch==extend_map[xx]) {
	                  targ = (byte) ((xx>>1) - 0x80 + glyphs_extra);
	                  break;
	               }
	            }
	         }
	         else {
	               targ = (byte) (ch&0x7f);
	         }
	         if(targ != -1)
	         {
	            str[pos+META] = targ;

	            for(int xx=0;xx<META;xx++)
	            {
	               str[xx] = -1;
	            }
	         }
	      }
	      return str;
	   }

	   public byte[] substring(byte[] big,int from)
	   {
	      // Takes everything from position from to the end.
	      return substring(big,from,big.length-(from+META));
	   }

	   public byte[] substring(byte[] big,int from,int len)
	   {
	      // A zero length returns an empty array with no header, which drawText and getWidth treat
	      // as nothing to draw.
	      if(len==0)
	      {
	         return new byte[0];
	      }
	      else if(from==0 && len == big.length-META)
	      {
	         return big;
	      }
	      else {
	         ByteArrayOutputStream out=new ByteArrayOutputStream(len+META);
	         for(int xx=0;xx<META;xx++)
	         {
	            out.write(-1);
	         }

	         // len is clamped to what remains after from, and the new header is all -1.
	         out.write(big,from+META,len>big.length-(from+META) ? big.length-(from+META) : len);
	         byte tmp[]=out.toByteArray();
	         return tmp;
	      }
	   }

	   public byte[] concat(byte[] text,byte[] more)
	   {
	      int xx;
	      // The result holds both texts after one -1 header; each input's own header is dropped.
	      ByteArrayOutputStream out=new ByteArrayOutputStream(text.length + more.length - META);
	      for(xx=0;xx<META;xx++)
	      {
	         out.write(-1);
	      }
	      out.write(text,META,text.length - META);
	      out.write(more,META,more.length - META);
	      byte res[]=out.toByteArray();
	      return res;
	   }

	   public int getHeight(byte[] str)
	   {
		   // One line plus one more per CR or LF, minus the gap after the last line; e.g.
		   // line_spacing 12, extra_vert 2 and one LF give 14 * 2 - 2 = 26.
		   int h = lineHeight();
		   int idx;
		   int lim_index = str.length;
		   if(META>=lim_index) { return 0; }
		   for(idx=META;idx<lim_index;idx++)
		   {
			   if(str[idx] == bLF || str[idx] == bCR)
			   {
				   h = h + lineHeight();
			   }
		   }
	       return h - (extra_vert + 0);
	   }



	   int lineHeight()
	   {
	      return line_spacing + extra_vert;
	   }

	public int drawStringWrapped(Graphics g,String str,int x,int y,int w,int anchor)

	   {
	      byte[] tmp;
	      // Encodes and wraps at w, then draws with no height limit, so the packed result holds
	      // the full height and widest line.
	      if((str==null) || (str.length()==0))
	      {
	         return 0;
	      }
	      else
	      {
	         tmp = getFromString(str);
	         doLinebreaks(tmp,w);
	         return drawText(g,tmp,x,y,w,-1,0,anchor);
	      }

	   }


	public int drawStringWrapped(Graphics g,String str,int x,int y,int w,int anchor,boolean justOne)

	   {
	      // justOne is ignored.
	      return drawStringWrapped(g, str, x, y, w, anchor);
	   }


	public int drawString(Graphics g,String str,int x,int y,int anchor)
	   {
	      byte[] text = getFromString(str);
	      // Returns only the widest-line field of drawText's packed result.
	      return drawText(g, text, x, y, -1, -1, 0, anchor)>>10&0x7ff;
	   }

	public int drawString(Graphics g,String str,int x,int y,int anchor,boolean justOne)
	   {
	      return drawString(g, str, x, y, anchor);
	   }

	public int drawTxtRes(Graphics g,int txtrnum,int x,int y,int anchor)
	   {
	      byte[] text = getFromRes(txtrnum);
	      if(text==null || text.length<META)
	      {
	         return 0;
	      }
	      return drawText(g, text, x, y, -1, -1, 0, anchor)>>10&0x7ff;
	   }

	public int drawTxtResWrapped(Graphics g,int txtrnum,int x,int y,int w,int anchor)
	   {
	      // The resource array is wrapped in place, so the line break cache in its header is used
	      // on later calls at the same width.
	      byte[] text = getFromRes(txtrnum);
	      if(text==null || text.length<META)
	      {
	         return 0;
	      }
	      doLinebreaks(text,w);
	      return drawText(g, text, x, y, w, -1, 0, anchor);
	   }



	  // -----------------------------------
		// Converts a String into font encoded
		// bytes, after the META header.

	public byte[] getFromString(String txt2)
	   {
	      // The header bytes stay 0, so doLinebreaks sees no earlier width. Characters the font
	      // lacks are left as byte 0, which has no width and draws nothing.
	      char txt[]=txt2==null ? null : new char[(int)txt2.length()];
	      byte txt3[];

	      int xx,yy;
	      if(txt2==null) {
	         txt3=null;
	      }
	      else {
	      txt3=new byte[(int)txt2.length()+META];
	      txt2.getChars(0,txt2.length(),txt,0);
	      for(yy=0;yy<txt2.length();yy++) {
	      if(txt[yy]>=128) {
	         txt[yy] = (char)((txt[yy]<<2) & 0x1F00 | txt[yy]&0x3f | 0xC080);
	         for(xx=0;xx<chars_extend<<1;xx=xx+2) {
	            if(txt[yy]==extend_map[xx]) {
	               txt3[META+yy] = (byte)((xx>>1) - 0x80 + glyphs_extra);
	               break;
	            }
	         }
	      }
	      else {
	         if(txt[yy]>=glyphs_std+32) {
	            continue;
	         }
	         else {
	               txt3[yy+META] = (byte)(txt[yy]&0x7f);
	         }
	      }
	      }
	    }

	      return txt3;
	   }


	   // -----------------------------------
		// Chains text resources together, each
		// followed by its extra string

	   public  byte[] getFromRes(int[] nums,String[] dats)
	   {
	      // Each extra String is encoded with this font and then appended after the matching
	      // resource by the byte[][] overload.
	      byte extra[][] = null;
	      extra = new byte[dats.length][];

	      int t=0;
	      while(t<dats.length)
	      {
	         extra[t] = getFromString(dats[t]);
	         t+=1;
	      }

	      return getFromRes(nums,extra);
	   }

	   public byte[] getFromRes(int txtrnum)
	   {
	      // A single resource with no extra strings.
	      return getFromRes(new int[] {txtrnum},(byte[][]) null);
	   }

	public int getHeight()
	   {
	      return lineHeight();
	   }

	public int getHeight(String str, int width)
	   {
	      byte[] s=getFromString(str);
	      doLinebreaks(s,width);
	      return getHeight(s);
	   }

	public int getLineSpacing()
	   {
	      // Returns only the user's extra line gap, not the full line height.
	      return extra_vert;
	   }


	public byte[] getFromRes(int[] nums,byte[][] dats)
	   {
	         int xx,szlen,yy;
	         int tlen, zz;
	         char ch;
		     // Without a stream set by setInputStream, no resource can be read.
		     if(stream == null)
		     {
		    	 return null;
		     }

		     int lengths[]=new int[(int)nums.length];
		     int pos[]=new int[(int)nums.length];

	         // Starts at 4, room for the META header, and then adds the text length of each extra
	         // string that has a resource to go with it.
	         szlen = 4;

	         if(dats!=null && dats.length > 0)
	         {
	            for(xx=0;xx<dats.length && xx<nums.length;xx++)
	            {
	               if(dats[xx] != null)
	               {
	                  tlen = (int)(dats[xx].length-META);
	                  szlen += tlen;
	               }
	            }
	         }

	         byte lineb[] = null;
	         boolean coded[] = null;
	         int i = META;
	         int r = 0;

	         try
	         {
	            for(xx=0;xx<nums.length;xx++)
	            {
	               // Each number becomes a table index.
	               int num = nums[xx] - first_res;
	               // Table entry num is a 4-byte offset; the 2-byte length sits at num*4 + offset
	               // + 6 and the text follows 2 bytes later. E.g. num 1 and offset 20 read the
	               // length at 30 and the text from 32, matching pos = offset + 2 + 4 + 2 + 4.
	               stream.reset();
	               stream.skip(num<<2);
	               pos[xx] = stream.readInt() + 2;
	               stream.skip(pos[xx]);
	               lengths[xx] = stream.readChar();
	               pos[xx] = pos[xx] + (num<<2) + 2 + 4;
	               szlen += lengths[xx];
	            }

	            lineb = new byte[szlen];
	            coded = new boolean[szlen];
	         }
	         catch(IOException e4) {
	            lineb = null;
	         }

	         if(lineb != null)
	         {
	            try
	            {
	               for(xx=0;xx<nums.length;xx++)
	               {
	                  stream.reset();
	                  stream.skip(pos[xx]);
	                  // Loops until the whole resource text has been read into lineb after the
	                  // header and the earlier parts.
	                  for(r=0;r<lengths[xx];r+=stream.read(lineb,i+r,lengths[xx]-r)) { }
	                  i+=r;
	                  if(dats != null && xx<dats.length && dats[xx]!=null && dats[xx].length>0)
	                  {
	                     System.arraycopy(dats[xx],META,lineb,i,dats[xx].length-META);
	                     // Marks extra string bytes as already encoded so the decoding below
	                     // copies them unchanged.
	                     for(zz=i;zz<i+dats[xx].length-META;zz++) { coded[zz] = true; }
	                     i+=dats[xx].length - META;
	                  }
	               }
	            }
	            catch(IOException e5) {
	               // An incomplete read is rejected below
	            }
	         }


	            // Fewer bytes than expected means a read failed, so the whole result is discarded.
	            if(i<szlen || lineb==null)
	            {
	               lineb = null;
	            }
	            else
	            {
	               for(xx=META,yy=META;yy<szlen;)
	               {
	                  // Resource text is decoded in place. Bytes below 128 and extra string bytes are
	                  // copied; any other
	                  // byte starts a two-byte code that is looked up in extend_map and written as
	                  // its single font byte. A code with no entry is dropped. xx never passes yy,
	                  // so writing never overtakes reading.
	                  if(coded[yy] || (lineb[yy]&0xffffff80)==0)
	                  {
	                     lineb[xx++] = lineb[yy++];
	                  }
	                  else
	                  {
	                     // Two resource bytes form a 16-bit code compared with the even extend_map
	                     // entries; e.g. 0xC3 followed by 0xA9 gives 0xC3A9.
	                     ch = (char)((lineb[yy++]<<8) & 0xFF00 | lineb[yy++]&0xFF);
	                     for(zz=0;zz<chars_extend<<1;zz=zz+2)
	                     {
	                        if(ch==extend_map[zz])
	                        {
	                           lineb[xx++] = (byte)((zz>>1) - 0x80 + glyphs_extra);
	                           break;
	                        }
	                     }
	                  }
	               }
	               // Decoding shortened the text, so it is copied into an array of the exact
	               // length.
	               if(xx<lineb.length) {
	                  byte[] _lineb=new byte[xx];
	                  System.arraycopy(lineb,0,_lineb,0,xx);
	                  lineb = _lineb;
	               }
	            }

	         return lineb;

	   }



	public void setCharSpacing(int extra_horizontal)
	   {
	      this.extra_horiz = extra_horizontal;
	   }

	   public int setLineSpacing(int extra_vertical)
	   {
	      this.extra_vert = extra_vertical;
	      // Returns the new full line pitch so callers can lay out lines right away.
	      return lineHeight();
	   }


    // -----------------------------------
	// Proccess of loading in font file

    private void readBin(String file)
    {
       InputStream stream = null;
       try
       {
           // Metrics are read from file+".hf"; any failure is only logged, which leaves the metric
           // arrays unset.
           stream = c2ma.android.J2MEProxy.getStream(file+".hf");
           readBin(stream);
       }
       catch(Exception e)
       {
           debugout("!"+e.toString());
       }
       finally
       {
           if(stream != null)
           {
              try
              {
                  stream.close();
              }
              catch(IOException e2)
              {

              }
           }
       }
    }

    private void readBin(InputStream stream) throws Exception
    {

        int xx,yy,zz;
        // Header layout: two bytes that are skipped, a byte whose top three bits give typeOfFont,
        // then char spacing, line spacing, glyph counts and the number of extended characters, one
        // byte each.
        stream.read();

        debugout("HFONT - readBin1");

        stream.read();

        int v4 = stream.read();

        typeOfFont = ((v4 & 255) >> 5);

        char_spacing = (int)stream.read();
        line_spacing = (int)stream.read();

        glyphs_std = stream.read();
        glyphs_extra = stream.read();
        glyphs_all = (glyphs_std + glyphs_extra);
        chars_extend = (int)stream.read();

        extend_map = new char[chars_extend << 1];

        debugout("HFONT - readBin2");
        // Four bytes per extended character are read now but decoded only after the glyph widths
        // are loaded, since composite widths depend on them.
        byte[] tt = new byte[chars_extend << 2];


        stream.read(tt);



        debugout("HFONT - readBin3");

        if(HF_PACKED)
        {
              xpos=new byte[glyphs_all];
              stream.read(xpos,0,glyphs_all);
              ypos=new byte[glyphs_all];
              stream.read(ypos,0,glyphs_all);
        }

        heights=new byte[glyphs_all];
        stream.read(heights,0,glyphs_all);

        // Has room for one composite width per extended character after the real glyph widths.
        gwidth=new byte[glyphs_all+chars_extend];

        stream.read(gwidth,0,glyphs_all);

        offsets=new byte[glyphs_all];
        stream.read(offsets,0,glyphs_all);

		debugout("HFONT - readBin4");

        debugout("HFONT - readBin5");

        char ch;
		byte w1,w2;

        // Each extended character: its code and the two glyphs it is built from
        for(  yy =0,zz=0,xx=glyphs_all   ; zz < (chars_extend << 1)  ; )
        {
            ch =(char)((tt[yy++]&0xff)<<8 | (tt[yy++]&0xff));

            w1=tt[yy++];
            w2=tt[yy++];

            // A composite is as wide as its wider part glyph; getWidth adds char_spacing, so it is
            // subtracted to store a bare glyph width, and a part byte below 32 counts as 0.
            gwidth[xx++] = (byte)(Math.max(getWidth(w1),getWidth(w2)) - char_spacing & 255);

        	extend_map[zz++] = ch;
        	extend_map[zz++] = (char)((((w1&255)<<8) | (w2&255))&0xffff);

        }

       debugout("HFONT - readBin6");

       debugout("HFONT - readBin7");

       // Advance table for every encoded byte value, each including char_spacing; bytes without a
       // glyph stay 0.
       cwidth=new byte[256];

       for(xx=32;xx<glyphs_extra+128+chars_extend;xx++)
       {
          cwidth[xx]=(byte)(getWidth((byte)xx)&255);
       }
    }


   // -----------------------------------
	// Width in pixels of the first line of text

	   public int getWidth(byte[] str)
	   {
	       int len = str.length;

	       if(META >= len) { return 0; }

	       int index, rc=0;

	       // Measures the first line only, stopping at the first CR or LF.
	       for(index=META;index<len&&(str[index]!=bLF&&str[index]!=bCR);index++)
	       {
	          rc = rc + cwidth[str[index]&255] + extra_horiz;
	       }

	       index = rc;
	       // Removes the spacing after the last character; e.g. advances 6 and 7 with char_spacing
	       // 1 give 13 - 1 = 12.
	       rc = index - (char_spacing + extra_horiz);
	       return rc;
	  }



	public void setCurrentColor(int ch)
	   {
	     if (fntImage != null)
         {
	       // An index out of range falls back to the unshaded image 0; without shadings the call
	       // does nothing.
	       curShade = (ch >= 0 && ch < fntImage.length) ? ch : 0;
	       glyphs = fntImage[curShade];
	     }
	   }

	public void setColor(int r)
	   {
	      this.color = r;
	   }

	public int drawText(Graphics g,byte[] o,int x2,int y2,int scrollW,int scrollH,int Voffset,int Halign)
	   		{
	   			// Saves the caller's clip before drawing and restores it afterwards, since drawing
	   			// narrows the clip.
	   			saveClip(g);
	   			int rv = drawText(g, o, x2, y2, scrollW, scrollH, Voffset, Halign, false);
	   			restoreClip(g);
	   			return rv;
	   		}

}
