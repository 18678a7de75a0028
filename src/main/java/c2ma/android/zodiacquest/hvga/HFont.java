/*
 * Draws text in a bitmap font whose metrics come from a binary stream and whose glyphs are cut
 * from one PNG image. The image can also be recoloured into several shades by rewriting the PNG
 * palette. Text is handled as byte arrays of glyph codes behind a 4-byte header. getFromString
 * builds them from Strings, and getFromRes builds them from a resource stream shared by every
 * font, which setInputStream must set first. doLinebreaks inserts line breaks and caches the width
 * in the header; drawText aligns, clips and scrolls the lines and returns the drawn size and
 * scroll flags packed into one int. The editing methods rewrite the header so breaking is redone.
 */
package c2ma.android.zodiacquest.hvga;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import c2ma.android.J2MEProxy;

/**
 * Header bytes 0-1 hold the width doLinebreaks last used and byte 2 its line count. A header of 0
 * means never broken, and 255 in every byte makes the stored width 32767, which ordinary widths
 * never match. Each later byte is one character: 10 and 13 end lines, 32-127 draw glyph code-32,
 * 128 up to 128+glyphs_extra-1 draw the extra glyphs stored after the standard ones, and higher
 * codes draw extend_map entry code-128-glyphs_extra.
 */
public class HFont {
   public static final boolean HFONT_DEBUG = false;
   public static final boolean HFONT_DEBUG_FULL = false;
   public static final boolean HFONT_COLORS = false;
   static final int DEFAULT_HOMAGE_BUFFERSIZE = 32;
   static final int FLAG_HOMAGE_NO_RT_DEPACK = -1;
   /**
    * Set in drawText's result when lines were skipped or cut off above the box top.
    */
   public static final int HFONT_CANSCROLLUP = 2097152;
   /**
    * Set in drawText's result when text was cut off at the box bottom; the low bits then hold the
    * box height instead of the height used.
    */
   public static final int HFONT_CANSCROLLDOWN = 4194304;
   public static final int HFONT_HEIGHT = 767;
   public static final byte bSPACE = 32;
   public static final byte bCR = 13;
   public static final byte bXTEND = -128;
   public static final byte bLF = 10;
   private int color;
   /**
    * One image per shade made by generateColors, index 0 being the PNG as loaded; it stays null
    * when no colours were given, and then setCurrentColor does nothing.
    */
   private Image[] fntImage;
   private int char_spacing;
   /**
    * The Graphics clip saved by saveClip at the start of drawText, with right and bottom edges
    * precomputed for mergeClip; restoreClip puts it back.
    */
   private int clipH;
   private int clipB;
   private int clipW;
   private int clipR;
   private int clipY;
   private int clipX;
   private byte[] cwidth;
   /**
    * Two chars per extended character. The even slot is the character's packed code, which is its
    * two-byte UTF-8 form for characters U+0080 to U+07FF. The odd slot holds two component byte
    * codes, high byte first, that drawText overlays.
    */
   private char[] extend_map;
   private int chars_extend;
   /**
    * Caller-set pixels added after every character (extra_horiz) and between lines (extra_vert);
    * both start at 0.
    */
   private int extra_horiz;
   private int extra_vert;
   private int line_spacing;
   /**
    * The image drawGlyph cuts from; with generated shades it points at fntImage[curShade].
    */
   private Image glyphs;
   private Image[] glyphStrips;
   private int numStrips;
   private int glyphs_all;
   /**
    * glyphs_std glyphs serve ASCII from 32 up, glyphs_extra further glyphs follow them, and
    * glyphs_all is their sum.
    */
   private int glyphs_std;
   private int glyphs_extra;
   /**
    * glyphs_all widths read from the file, followed by one computed width per extend_map entry.
    */
   private byte[] gwidth;
   private byte[] heights;
   private int numShades;
   private int curShade;
   /**
    * Signed vertical offset added to the pen y when a glyph is drawn.
    */
   private byte[] offsets;
   /**
    * Source position of each glyph in the image, read unsigned, so at most 255.
    */
   private byte[] xpos;
   private byte[] ypos;
   private byte[][] rectdata;
   private byte[] rects;
   /**
    * Scratch CRC accumulator used by recolourPalette.
    */
   protected long png_crc;
   /**
    * ARGB value set by applyColour.
    */
   int rectColour;
   /**
    * Top three bits of the third metrics byte; applyColour leaves rectColour alone for type 1.
    */
   int typeOfFont;
   static final int TYPE_OF_FONT_HOMAGE = 1;
   static final int TYPE_OF_FONT_PACKED = 2;
   static final int TYPE_OF_FONT_STRIPPED = 3;
   static final int TYPE_OF_FONT_RECTS = 4;
   private static final boolean HF_HOMAGE = false;
   private static final boolean HF_PACKED = true;
   private static final boolean HF_STRIPS = false;
   private static final boolean HF_RECTS = false;
   static final int PNG_IEND = 1229278788;
   static final int PNG_PLTE = 1347179589;
   static final int PNG_tRNS = 1951551059;
   static final int PNG_foNt = 1718570612;
   /**
    * Bit 24, added by decodeColour for the inverse colours; applyColour then inverts every
    * channel.
    */
   static final int SHADING_INVERT_FLAG = 16777216;
   static final int COLOUR_NO_CHANGE = -1;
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
   private static final boolean noColourLookup = false;
   private static final boolean nbspBeforePunctuation = true;
   /**
    * A space directly before one of these bytes is never chosen as a line break.
    */
   private static final String nbspPunctuationMarks = "!?;:@/-";
   /**
    * Size of the header at the start of every text array.
    */
   public static final int META = 4;
   /**
    * unused
    */
   private static final int META_WIDE_HI = 0;
   /**
    * unused
    */
   private static final int META_WIDE_LO = 1;
   private static final int META_LINES = 2;
   private static final int INTERLINESPACE = 0;
   private static final int CHARMASK = '\uFFFF';
   private static final int BYTEMASK = 255;
   protected static final long png_crc_reset = 4294967295L;
   /**
    * Shared by every font. getFromRes calls reset() before each lookup, so reset() must return it
    * to the start of the resource offset table.
    */
   private static DataInputStream stream = null;
   /**
    * Subtracted from every resource id before it indexes the offset table.
    */
   private static int first_res = 0;
   private static long[] png_laCRC;
   
   static {
      // CRC-32 lookup table used to re-sign recoloured PNG palette chunks
      png_laCRC = new long[256];
      for(int index = 0; index < 256; ++index) {
         long crc = (long)index;
         
         for(int bit = 0; bit < 8; ++bit) {
            if(0L != (1L & crc)) {
               // 0xEDB88320 is the reflected CRC-32 polynomial, so bits leave from the least
               // significant end, as the PNG CRC requires.
               crc = 3988292384L ^ crc >> 1;
            }
            else {
               crc >>= 1;
            }
         }
         
         png_laCRC[index] = crc;
      }
   }
   
   /**
    * Reads metrics from fileName + ".hf" and the glyph image from fileName + ".png"; a failure in
    * either is swallowed and leaves the font partly set up.
    */
   public HFont(String fileName) {
      this.extend_map = null;
      this.color = 16777215;
      this.numShades = 0;
      this.curShade = 0;
      this.fntImage = null;
      this.rectColour = 16777215;
      this.typeOfFont = -1;
      this.readBin(fileName);
      
      try {
         this.glyphs = Image.createImage(fileName + ".png");
      }
      catch(Exception e) {
         debugout("createImage " + fileName + " Exception " + e);
      }
      
      debugout("Loading Font: " + fileName);
   }
   
   /**
    * Reads metrics through setupHFont with colour -1 and buffer size 32.
    */
   public HFont(String fileName, int imageNum) {
      this.extend_map = null;
      this.color = 16777215;
      this.numShades = 0;
      this.curShade = 0;
      this.fntImage = null;
      this.rectColour = 16777215;
      this.typeOfFont = -1;
      this.setupHFont(fileName, imageNum, -1, 32, (HFont)null);
   }
   
   public HFont(String fileName, int imageNum, int colour) {
      this.extend_map = null;
      this.color = 16777215;
      this.numShades = 0;
      this.curShade = 0;
      this.fntImage = null;
      this.rectColour = 16777215;
      this.typeOfFont = -1;
      this.setupHFont(fileName, imageNum, colour, 32, (HFont)null);
   }
   
   public HFont(String fileName, int imageNum, int colour, int bufferSize) {
      this.extend_map = null;
      this.color = 16777215;
      this.numShades = 0;
      this.curShade = 0;
      this.fntImage = null;
      this.rectColour = 16777215;
      this.typeOfFont = -1;
      this.setupHFont(fileName, imageNum, colour, bufferSize, (HFont)null);
   }
   
   public HFont(String fileName, int imageNum, int colour, int bufferSize, HFont sharedBuffer) {
      this.extend_map = null;
      this.color = 16777215;
      this.numShades = 0;
      this.curShade = 0;
      this.fntImage = null;
      this.rectColour = 16777215;
      this.typeOfFont = -1;
      this.setupHFont(fileName, imageNum, colour, bufferSize, sharedBuffer);
   }
   
   public HFont(String fileName, int imageNum, int bufferSize, HFont sharedBuffer) {
      this.extend_map = null;
      this.color = 16777215;
      this.numShades = 0;
      this.curShade = 0;
      this.fntImage = null;
      this.rectColour = 16777215;
      this.typeOfFont = -1;
      this.setupHFont(fileName, imageNum, 0, bufferSize, sharedBuffer);
   }
   
   /**
    * noDepack picks buffer size -1 (FLAG_HOMAGE_NO_RT_DEPACK) instead of the default 32.
    */
   public HFont(String fileName, int imageNum, int colour, boolean noDepack) {
      this.extend_map = null;
      this.color = 16777215;
      this.numShades = 0;
      this.curShade = 0;
      this.fntImage = null;
      this.rectColour = 16777215;
      this.typeOfFont = -1;
      if(noDepack) {
         this.setupHFont(fileName, imageNum, colour, -1, (HFont)null);
      }
      else {
         this.setupHFont(fileName, imageNum, colour, 32, (HFont)null);
      }
   }
   
   /**
    * Loads metrics and image from one stream with no recolouring.
    */
   public HFont(InputStream in) {
      this(in, (int[][])null);
   }
   
   /**
    * The stream holds the metrics followed directly by the PNG, so readBin must consume exactly
    * the metrics bytes. With colours, generateColors makes the images instead. Any exception
    * leaves the font partly set up.
    */
   public HFont(InputStream in, int[][] colours) {
      this.extend_map = null;
      this.color = 16777215;
      this.numShades = 0;
      this.curShade = 0;
      this.fntImage = null;
      this.rectColour = 16777215;
      this.typeOfFont = -1;
      
      try {
         this.readBin(in);
         if(colours == null) {
            this.glyphs = Image.createImage(in);
         }
         else {
            this.generateColors(in, colours);
         }
      }
      catch(Exception e) {
         ;
      }
      
   }
   
   /**
    * Like the single-argument constructor, but the PNG is opened through J2MEProxy, and with
    * colours generateColors makes the images.
    */
   public HFont(String fileName, int[][] colours) {
      this.extend_map = null;
      this.color = 16777215;
      this.numShades = 0;
      this.curShade = 0;
      this.fntImage = null;
      this.rectColour = 16777215;
      this.typeOfFont = -1;
      this.readBin(fileName);
      
      InputStream imageStream = null;
      
      try {
         imageStream = J2MEProxy.getStream(fileName + ".png");
         if(colours == null) {
            this.glyphs = Image.createImage(imageStream);
         }
         else {
            this.generateColors(imageStream, colours);
         }
      }
      catch(Exception e) {
         debugout("createImage " + fileName + " Exception " + e);
      }
      finally {
         // The image stream is closed whether loading succeeded or not.
         if(imageStream != null) {
            try {
               imageStream.close();
            }
            catch(IOException e) {
            }
         }
      }
      
      debugout("Loading Font: " + fileName);
   }
   
   /**
    * Maps ch to a byte code, then scans text from start up or down for it. ASCII gives ch & 127;
    * wider characters are looked up in extend_map, and an absent one gives code 0, matching the 0
    * bytes getFromString leaves for unmapped characters. A miss returns 3, so the public wrappers,
    * which subtract 4, return -1.
    */
   private int _indexOf(byte[] text, int ch, int start, boolean forward) {
      byte code = 0;
      if((ch & '\uFFFF') >= 128) {
         char packed = (char)(49280 | (ch << 2 & 7936 | ch & 63));
         char mapIndex = 0;
         
         while(true) {
            if(mapIndex >= this.chars_extend << 1) {
               break;
            }
            
            if(packed == this.extend_map[mapIndex]) {
               code = (byte)(128 + (mapIndex >> 1) + this.glyphs_extra);
               break;
            }
            
            mapIndex += 2;
         }
      }
      else {
         code = (byte)(ch & 127);
      }
      
      byte step = 0;
      if(forward) {
         step = 1;
      }
      else {
         step = -1;
      }
      
      // The scan never reaches bytes 0-3, so the header is never compared; a backward start must
      // already be below text.length.
      if(forward && start < text.length || !forward && start > 3) {
         for(; start != (forward ? text.length : 3); start += step) {
            if(code == text[start]) {
               return start;
            }
         }
      }
      
      return 3;
   }
   
   /**
    * Discards its message.
    */
   private static void debugout(String message) {
   }
   
   /**
    * Copies one glyph's rectangle out of the glyph image and places its top-left at x and at y
    * plus the glyph's signed offset (anchor 20 is TOP|LEFT). Returns the width so the caller can
    * move the pen.
    */
   private int drawGlyph(Graphics g, int glyph, int x, int y) {
      int width = this.gwidth[glyph];
      int height = this.heights[glyph];
      int top = y + this.offsets[glyph];
      int srcX = this.xpos[glyph] & 255;
      int srcY = this.ypos[glyph] & 255;
      g.drawRegion(this.glyphs, srcX, srcY, width, height, 0, x, top, 20);
      return width;
   }
   
   /**
    * Draws header-prefixed text line by line inside an optional box; a width or height of 0 or
    * less means no box on that axis, and scrollY moves the text up by that many pixels. Returns
    * the widest line shifted left by 10, ORed with the height used and the scroll flags. A single
    * line whose pen advance is 40, with lineHeight 12 and scrollY 0, returns 40 << 10 | 12 =
    * 40972.
    */
   private final int drawText(Graphics g, byte[] text, int x, int y, int width, int height, int scrollY, int anchor, boolean flag) {
      int length = text.length;
      int lineHeight = this.line_spacing + this.extra_vert;
      // Arrays of 4 bytes or fewer hold no characters and draw nothing.
      if(4 >= length) {
         return 0;
      }
      else {
         if(anchor == 0) {
            // TOP | LEFT
            anchor = 20;
         }
         
         // Vertical anchors use MIDP's BASELINE (64), BOTTOM (32) and VCENTER (2). BASELINE lifts
         // the text by three quarters of its height: for a height of 40 that is (40>>2)+(40>>1) =
         // 30.
         if((anchor & 64) != 0) {
            y -= (this.getHeight(text) >> 2) + (this.getHeight(text) >> 1);
         }
         else if((anchor & 32) != 0) {
            y -= this.getHeight(text);
         }
         else if((anchor & 2) != 0) {
            y -= this.getHeight(text) >> 1;
         }
         
         // penY is where the first line begins after scrolling; y stays the box top for clipping
         // and the bounds tests.
         int penY = y - scrollY;
         this.saveClip(g);
         int penX;
         // With a box width, the box's left edge follows the horizontal anchor: RIGHT (8) puts x
         // at the box's right edge and HCENTER (1) at its middle. Without a box height, the clip
         // runs the full saved clip height from y.
         if(width > 0) {
            if((anchor & 8) != 0) {
               penX = x - width;
            }
            else if((anchor & 1) != 0) {
               penX = x - (width >> 1);
            }
            else {
               penX = x;
            }
            
            if(height > 0) {
               this.mergeClip(g, penX, y, width, height);
            }
            else {
               this.mergeClip(g, penX, y, width, this.clipH);
            }
         }
         else {
            if((anchor & 8) != 0) {
               penX = x - this.clipW;
            }
            else if((anchor & 1) != 0) {
               penX = x - (this.clipW >> 1);
            }
            else {
               penX = x;
            }
            
            if(height > 0) {
               this.mergeClip(g, penX, y, this.clipW, height);
            }
         }
         
         int flags = 0;
         int pos = 4;
         
         if(height > 0) {
            // If the first line starts at or below the box bottom minus line_spacing, nothing fits
            // and only HFONT_CANSCROLLUP is returned. With y 0, height 100 and line_spacing 10,
            // any penY of 90 or more ends here.
            if(penY >= y + height - (lineHeight - this.extra_vert)) {
               this.restoreClip(g);
               return 2097152;
            }
            
            // skip the lines scrolled out above the box
            while(penY <= y - lineHeight) {
               // Each skipped line moves pos past its newline. A line counts as hidden only if it
               // ends at or above y: with lineHeight 12 and scrollY 30, two lines are skipped and
               // the third starts at y-6, partly visible.
               flags |= 2097152;
               int next;
               
               while(true) {
                  next = pos + 1;
                  int ch = text[pos] & 255;
                  if(next >= length || ch == 13 || ch == 10) {
                     break;
                  }
                  
                  pos = next;
               }
               
               // Scrolled past the last line, so nothing is drawn.
               if(next >= length) {
                  this.restoreClip(g);
                  return 2097152;
               }
               
               penY += lineHeight;
               pos = next;
            }
            
            // A line cut off at the top also allows scrolling up.
            if(penY < y) {
               flags |= 2097152;
            }
         }
         
         int maxWidth = 0;
         // RIGHT or HCENTER anchors must measure each line before drawing it, so the first pass
         // takes the measuring branch with pos unchanged.
         boolean lineStart = (anchor & 9) != 0;
         
         while(pos < length) {
            int ch = text[pos] & 255;
            if(!lineStart && ch >= 32) {
               // A space advances by glyph 0's width without drawing; control bytes other than 10
               // and 13 fall through both branches and are skipped without advancing the pen.
               if(ch == 32) {
                  penX += this.gwidth[0] + (this.char_spacing + this.extra_horiz);
               }
               else if(ch < 128) {
                  penX += this.drawGlyph(g, ch - 32, penX, penY) + (this.char_spacing + this.extra_horiz);
               }
               else {
                  // Codes below 128+glyphs_extra draw the extra glyphs stored after the standard
                  // ones; higher codes are extend_map composites.
                  int extended = ch - 128;
                  if(extended < this.glyphs_extra) {
                     penX += this.drawGlyph(g, extended + this.glyphs_std, penX, penY) + (this.char_spacing + this.extra_horiz);
                  }
                  else {
                     // composite character: both parts are drawn centred in the combined width
                     int composite = extended - this.glyphs_extra;
                     
                     for(int shift = 8; shift >= 0; shift -= 8) {
                        // The high byte, the first component, is drawn before the low byte.
                        // Components below 32 are skipped, 32-127 use glyph part-32, and 128 and
                        // up use glyph part-128+glyphs_std. For example, a component 4 wide in a
                        // composite 8 wide is placed 2 pixels right of penX.
                        int part = this.extend_map[(composite << 1) + 1] >> shift & 255;
                        if(part >= 32) {
                           if(part < 128) {
                              part -= 32;
                           }
                           else {
                              part -= 128 - this.glyphs_std;
                           }
                           
                           if(part < this.glyphs_all) {
                              this.drawGlyph(g, part, (this.gwidth[this.glyphs_all + composite] - this.gwidth[part] >> 1) + penX, penY);
                           }
                        }
                     }
                     
                     penX += this.gwidth[composite + this.glyphs_all] + (this.char_spacing + this.extra_horiz);
                  }
               }
            }
            else if(lineStart || ch == 10 || ch == 13) {
               // For anchors without LEFT, the line is measured by summing cwidth plus extra_horiz
               // up to the next newline; a newline at pos adds nothing, and the spacing after the
               // last character is removed. Three characters of cwidth 6 with char_spacing 1 give
               // 18 - 1 = 17, so HCENTER starts the line at x - 8.
               if((anchor & 4) == 0) {
                  int lineWidth;
                  int scan;
                  if(ch < 32) {
                     lineWidth = 0;
                     scan = pos;
                  }
                  else {
                     lineWidth = this.cwidth[text[pos] & 255] + this.extra_horiz;
                     scan = pos;
                  }
                  
                  while(++scan < length && text[scan] != 10 && text[scan] != 13) {
                     lineWidth += this.cwidth[text[scan] & 255] + this.extra_horiz;
                  }
                  
                  int textWidth = lineWidth - (this.char_spacing + this.extra_horiz);
                  if(textWidth > maxWidth) {
                     maxWidth = textWidth;
                  }
                  
                  if((anchor & 8) != 0) {
                     penX = x - textWidth;
                  }
                  else if((anchor & 1) != 0) {
                     penX = x - (textWidth >> 1);
                  }
                  else {
                     penX = x;
                  }
               }
               else {
                  // LEFT anchors measure the finished line from the pen, trailing spacing
                  // included, and restart at x.
                  int textWidth = penX - x;
                  if(textWidth > maxWidth) {
                     maxWidth = textWidth;
                  }
                  
                  penX = x;
               }
               
               if(lineStart) {
                  // first line positioned; now draw the same character
                  lineStart = false;
                  continue;
               }
               
               // The box bottom is tested only after a newline; lines starting at or past it are
               // not drawn, and the box height is reported with HFONT_CANSCROLLDOWN.
               penY += lineHeight;
               if(height > 0 && penY >= y + height) {
                  this.restoreClip(g);
                  return 4194304 | flags | height | maxWidth << 10;
               }
            }
            
            ++pos;
         }
         
         int resultWidth;
         // For LEFT anchors the last line, which no newline closed, counts through penX - x; other
         // anchors count only the lines they measured.
         if((anchor & 4) == 0 || (resultWidth = penX - x) <= maxWidth) {
            resultWidth = maxWidth;
         }
         
         this.restoreClip(g);
         // If the last line ends below the box, report the box height and HFONT_CANSCROLLDOWN;
         // otherwise the low bits hold the distance from y to the bottom of the last line.
         if(height > 0 && penY + lineHeight > y + height) {
            return resultWidth << 10 | (flags | 4194304 | height);
         }
         else {
            return resultWidth << 10 | (flags | penY + lineHeight - y);
         }
      }
   }
   
   /**
    * Copies the PNG from source chunk by chunk into memory, remembering where the PLTE chunk
    * starts. It decodes the image once unchanged, then once per shades entry after rewriting the
    * palette. Each entry is a pair {fromColour, toColour}, and shades[i] becomes shade i+1.
    */
   private void generateColors(InputStream source, int[][] shades) throws Exception {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(buffer);
      DataInputStream in = new DataInputStream(source);
      
      // PNG signature
      for(int index = 0; index < 8; ++index) {
         out.writeByte(in.readByte());
      }
      
      byte[] palette = null;
      int paletteLength = 0;
      int paletteOffset = 0;
      boolean done = false;
      
      while(!done) {
         boolean copy = true;
         int chunkLength = in.readInt();
         int chunkType = in.readInt();
         switch(chunkType) {
         // IEND falls through and is copied like any other chunk, then ends the loop.
         case PNG_IEND:
            done = true;
         case PNG_tRNS:
         case PNG_foNt:
            copy = true;
            break;
         // PLTE is written here instead of by the shared copy, so its output offset (at its length
         // field) and its bytes are kept for recolouring.
         case PNG_PLTE:
            copy = false;
            paletteOffset = buffer.size();
            out.writeInt(chunkLength);
            out.writeInt(chunkType);
            palette = new byte[chunkLength];
            in.read(palette, 0, chunkLength);
            out.write(palette, 0, chunkLength);
            // The CRC is copied unchanged; recolourPalette rewrites it for each shade.
            out.writeInt(in.readInt());
            paletteLength = chunkLength;
            break;
         default:
            copy = true;
            break;
         }
         
         if(copy) {
            out.writeInt(chunkLength);
            out.writeInt(chunkType);
            byte[] chunk = new byte[chunkLength];
            in.read(chunk, 0, chunkLength);
            out.write(chunk, 0, chunkLength);
            out.writeInt(in.readInt());
         }
      }
      
      byte[] png = buffer.toByteArray();
      this.numShades = shades.length + 1;
      this.fntImage = new Image[this.numShades];
      this.fntImage[0] = Image.createImage(png, 0, png.length);
      
      // recolourPalette reads intensities from the untouched palette array, so each shade comes
      // from the original colours rather than from the previous shade.
      for(int shade = 0; shade < this.numShades - 1; ++shade) {
         this.recolourPalette(png, palette, paletteOffset, paletteLength, shades[shade][0], shades[shade][1]);
         this.fntImage[shade + 1] = Image.createImage(png, 0, png.length);
      }
      
      this.setCurrentColor(0);
   }
   
   /**
    * Intersects the box with the clip saved by saveClip and sets the result on g. When the
    * intersection is empty, for example a box starting right of clipR, it returns false and leaves
    * g unchanged.
    */
   private boolean mergeClip(Graphics g, int x, int y, int width, int height) {
      int right = x + width;
      if(x < this.clipX) {
         x = this.clipX;
      }
      
      if(right > this.clipR) {
         right = this.clipR;
      }
      
      if(right <= x) {
         return false;
      }
      else {
         int bottom = y + height;
         if(y < this.clipY) {
            y = this.clipY;
         }
         
         if(bottom > this.clipB) {
            bottom = this.clipB;
         }
         
         if(bottom <= y) {
            return false;
         }
         else {
            g.setClip(x, y, right - x, bottom - y);
            return true;
         }
      }
   }
   
   /**
    * Reads in order: two skipped bytes; a byte whose top three bits give typeOfFont; then
    * char_spacing, line_spacing, glyphs_std, glyphs_extra and chars_extend; then 4 bytes per
    * extended character; then five tables of glyphs_all bytes giving x, y, height, width and
    * vertical offset.
    */
   private void readBin(InputStream in) throws Exception {
      int mapIndex = 0;
      in.read();
      debugout("HFONT - readBin1");
      in.read();
      this.typeOfFont = (in.read() & 255) >> 5;
      this.char_spacing = in.read();
      this.line_spacing = in.read();
      this.glyphs_std = in.read();
      this.glyphs_extra = in.read();
      this.glyphs_all = this.glyphs_std + this.glyphs_extra;
      this.chars_extend = in.read();
      this.extend_map = new char[this.chars_extend << 1];
      debugout("HFONT - readBin2");
      byte[] extendData = new byte[this.chars_extend << 2];
      in.read(extendData);
      debugout("HFONT - readBin3");
      this.xpos = new byte[this.glyphs_all];
      in.read(this.xpos, 0, this.glyphs_all);
      this.ypos = new byte[this.glyphs_all];
      in.read(this.ypos, 0, this.glyphs_all);
      this.heights = new byte[this.glyphs_all];
      in.read(this.heights, 0, this.glyphs_all);
      // gwidth keeps room after the glyph widths for one composite width per extended character,
      // filled below.
      this.gwidth = new byte[this.glyphs_all + this.chars_extend];
      in.read(this.gwidth, 0, this.glyphs_all);
      this.offsets = new byte[this.glyphs_all];
      in.read(this.offsets, 0, this.glyphs_all);
      debugout("HFONT - readBin4");
      debugout("HFONT - readBin5");
      int glyph = this.glyphs_all;
      int dataIndex = 0;
      
      // each extended character: 2 bytes packed code, then its two component characters
      while(mapIndex < this.chars_extend << 1) {
         char code = (char)(((extendData[dataIndex] & 255) << 8 | extendData[dataIndex + 1] & 255) & 65535);
         byte first = extendData[dataIndex + 2];
         byte second = extendData[dataIndex + 3];
         // A composite is as wide as its wider component; getWidth includes char_spacing, which is
         // taken back out. Components 6 and 3 wide with spacing 1 give max(7, 4) - 1 = 6.
         this.gwidth[glyph] = (byte)(Math.max(this.getWidth(first), this.getWidth(second)) - this.char_spacing & 255);
         this.extend_map[mapIndex] = code;
         this.extend_map[mapIndex + 1] = (char)(((first & 255) << 8 | second & 255) & 65535);
         dataIndex += 4;
         mapIndex += 2;
         ++glyph;
      }
      
      debugout("HFONT - readBin6");
      debugout("HFONT - readBin7");
      // cwidth caches getWidth per byte code, and codes below 32 stay 0. The highest code filled,
      // glyphs_extra + 127 + chars_extend, must stay below 256.
      this.cwidth = new byte[256];
      
      for(int ch = 32; ch < this.glyphs_extra + 128 + this.chars_extend; ++ch) {
         this.cwidth[ch] = (byte)(this.getWidth((byte)ch) & 255);
      }
   }
   
   /**
    * Opens fileName + ".hf" through J2MEProxy. Any error is swallowed and leaves the metrics as
    * far as they were read; the stream is always closed.
    */
   private void readBin(String fileName) {
      InputStream in = null;
      
      try {
         in = J2MEProxy.getStream(fileName + ".hf");
         this.readBin(in);
      }
      catch(Exception e) {
         debugout("!" + e.toString());
      }
      finally {
         if(in != null) {
            try {
               in.close();
            }
            catch(IOException e) {
            }
         }
      }
   }
   
   /**
    * Maps every palette entry except entry 0 onto the ramp from fromColour to toColour, using the
    * entry's original red value as position. It writes the new RGB into the PLTE data inside png
    * and recomputes the chunk CRC so the PNG decodes. From 0x000000 to 0xFF8000, red 128 gives R
    * 255*128>>8 = 127, G 128*128>>8 = 64 and B 0.
    */
   private void recolourPalette(byte[] png, byte[] palette, int paletteOffset, int paletteLength, int fromColour, int toColour) {
      int[] base = new int[3];
      int[] delta = new int[3];
      base[0] = (fromColour >> 16) + 256 & 255;
      base[1] = (fromColour >> 8) + 256 & 255;
      base[2] = (fromColour >> 0) + 256 & 255;
      delta[0] = ((toColour >> 16) + 256 & 255) - base[0];
      delta[1] = ((toColour >> 8) + 256 & 255) - base[1];
      delta[2] = ((toColour >> 0) + 256 & 255) - base[2];
      
      // Entry 0 keeps its original colour.
      for(int entry = 1; entry < paletteLength / 3; ++entry) {
         int intensity = palette[entry * 3 + 0] + 256 & 255;
         
         for(int channel = 0; channel < 3; ++channel) {
            png[paletteOffset + 8 + (entry * 3 + channel)] = (byte)(base[channel] + (delta[channel] * intensity >> 8));
         }
      }
      
      // CRC-32 as PNG uses it: start at all ones, feed every byte through the table, invert at the
      // end, and store it big-endian after the data.
      this.png_crc = 4294967295L;
      
      // paletteOffset + 4 is the chunk type; the CRC covers type and data but not the length.
      for(int index = paletteOffset + 4; index < paletteOffset + 8 + paletteLength; ++index) {
         long crc = this.png_crc;
         this.png_crc = png_laCRC[(int)((long)png[index] ^ crc) & 255] ^ crc >> 8;
      }
      
      this.png_crc ^= 0xffffffffL;
      png[paletteOffset + 8 + paletteLength + 0] = (byte)((int)(this.png_crc >> 24));
      png[paletteOffset + 8 + paletteLength + 1] = (byte)((int)(this.png_crc >> 16));
      png[paletteOffset + 8 + paletteLength + 2] = (byte)((int)(this.png_crc >> 8));
      png[paletteOffset + 8 + paletteLength + 3] = (byte)((int)this.png_crc);
   }
   
   /**
    * Every drawText return after saveClip calls this.
    */
   private void restoreClip(Graphics g) {
      g.setClip(this.clipX, this.clipY, this.clipW, this.clipH);
   }
   
   private void saveClip(Graphics g) {
      this.clipX = g.getClipX();
      this.clipY = g.getClipY();
      this.clipW = g.getClipWidth();
      this.clipH = g.getClipHeight();
      this.clipR = this.clipX + this.clipW;
      this.clipB = this.clipY + this.clipH;
   }
   
   /**
    * Must be called before getFromRes, which returns null while no stream is set.
    */
   public static void setInputStream(DataInputStream in, int firstRes) {
      stream = in;
      first_res = firstRes;
   }
   
   /**
    * Turns glyph bytes back into chars. Bytes below 128 map to themselves; higher bytes must be
    * extend_map codes (at least 128+glyphs_extra), and their packed code is unpacked into the
    * original character.
    */
   private String toString(byte[] text, int offset, int count) {
      char[] chars = new char[count];
      
      for(int index = 0; index < count; ++index) {
         if((text[offset + index] & 255) < 128) {
            chars[index] = (char)((text[offset + index]) & 127);
         }
         else {
            // b ^ 0xffffff80 turns the sign-extended byte into b-128, so byte 0x85 gives 5; minus
            // glyphs_extra, doubled, gives the even extend_map slot.
            chars[index] = this.extend_map[(text[offset + index] ^ 0xffffff80) - this.glyphs_extra << 1];
            // Undoes the packing: the low 6 bits stay and bits 8-12 move down to bits 6-10, so
            // 0xC3A9 gives 0xE9.
            chars[index] = (char)(chars[index] & 63 | (chars[index] & 7936) >> 2);
         }
      }
      
      return new String(chars);
   }
   
   void applyColour(int colour) {
      this.applyColour(colour, colour, 255, false);
   }
   
   void applyColour(int colour, int secondColour) {
      this.applyColour(colour, secondColour, 255, false);
   }
   
   /**
    * Decodes both colours and sets rectColour to ARGB with alpha in the top byte; with the invert
    * bit, every channel becomes 255 minus itself. COLOUR_BLACK_INVERSE decodes to white plus the
    * invert bit, so rectColour becomes 0xFF000000.
    */
   void applyColour(int colour, int secondColour, int alpha, boolean flag) {
      colour = this.decodeColour(colour);
      secondColour = this.decodeColour(secondColour);
      int red = colour >> 16 & 255;
      int green = colour >> 8 & 255;
      int blue = colour & 255;
      boolean invert = (colour & 16777216) > 0;
      int secondRed = secondColour >> 16 & 255;
      int secondGreen = secondColour >> 8 & 255;
      int secondBlue = secondColour & 255;
      if(this.typeOfFont != 1) {
         if(invert) {
            green = 255 - green;
            red = 255 - red;
            blue = 255 - blue;
         }
         
         this.rectColour = blue + ((green << 8) + ((red << 16) + (alpha << 24)));
      }
      
   }
   
   /**
    * Returns the character at index, counted after the header, or 0 past the end. Masking the
    * sign-extended byte gives 0xFF80 and up for high bytes, so they take the extend_map path, as
    * in toString.
    */
   public char charAt(byte[] text, int index) {
      char result;
      if(index + 4 < text.length) {
         char ch = (char)(text[index + 4] & '\uFFFF');
         result = ch;
         if(ch >= 128) {
            ch = this.extend_map[(text[index + 4] ^ 0xffffff80) - this.glyphs_extra << 1];
            result = (char)((ch & 63) | (ch & 7936) >> 2);
         }
      }
      else {
         result = 0;
      }
      
      return result;
   }
   
   /**
    * Advance of one character including char_spacing and extra_horiz; a character toByte can't map
    * becomes code 0 and adds only extra_horiz.
    */
   int charWidth(char ch) {
      return this.getWidth(this.toByte(ch)) + this.extra_horiz;
   }
   
   /**
    * Joins two texts, dropping both headers; the 255 header makes the result be broken afresh.
    * Both inputs need their 4 header bytes.
    */
   public byte[] concat(byte[] first, byte[] second) {
      ByteArrayOutputStream out = new ByteArrayOutputStream(first.length + second.length - 4);
      
      for(int index = 0; index < 4; ++index) {
         out.write(255);
      }
      
      out.write(first, 4, first.length - 4);
      out.write(second, 4, second.length - 4);
      return out.toByteArray();
   }
   
   /**
    * Non-negative values are RGB and pass through. The COLOUR_* constants are small negatives
    * whose bits 16-23 are all ones, so any case that sets no red keeps red at 255: COLOUR_RED (-2)
    * gives 0xFF3030 and COLOUR_YELLOW (-5) gives 0xFFF020. Other negatives keep their low 24 bits,
    * so -256 gives 0xFFFF00. The inverse cases add bit 24.
    */
   int decodeColour(int colour) {
      if(colour >= 0) {
         return colour;
      }
      else {
         int red = colour >> 16 & 255;
         int green = colour >> 8 & 255;
         int blue = colour & 255;
         boolean invert = false;
         switch(colour) {
         case -14:
            invert = true;
            blue = 255;
            green = 255;
            break;
         case -13:
            invert = true;
            blue = 176;
            green = 176;
            red = 176;
            break;
         case -12:
            blue = 0;
            green = 0;
            red = 0;
            break;
         case -11:
            blue = 80;
            green = 80;
            red = 80;
            break;
         case -10:
            invert = true;
            blue = 128;
            green = 128;
            red = 128;
            break;
         case -9:
            blue = 128;
            green = 128;
            red = 128;
            break;
         case -8:
            blue = 176;
            green = 176;
            red = 176;
            break;
         case -7:
            blue = 255;
            green = 255;
            red = 32;
            break;
         case -6:
            blue = 255;
            green = 32;
            break;
         case -5:
            blue = 32;
            green = 240;
            break;
         case -4:
            green = 64;
            blue = 255;
            red = 64;
            break;
         case -3:
            blue = 48;
            green = 255;
            red = 48;
            break;
         case -2:
            blue = 48;
            green = 48;
            break;
         case -1:
            blue = 255;
            green = 255;
            break;
         default:
            break;
         }
         
         colour = blue + (green << 8) + (red << 16);
         if(invert) {
            colour = 16777216 + colour;
         }
         
         return colour;
      }
   }
   
   /**
    * Wraps text to maxWidth by turning spaces into 13 and returns the line count. It caches the
    * width and count in the header, so a repeat call with the same width does no work. Only text
    * whose stored width is 0 keeps its existing 13 bytes. A 10 always starts a new line here.
    * Widths of 32768 or more never match the cache, because the read masks the top bit.
    */
   public int doLinebreaks(byte[] text, int maxWidth) {
      if(text != null && text.length > 4) {
         int length = text.length;
         int storedWidth = ((text[0] & 127) << 8) + (text[1] & 255);
         if(storedWidth == maxWidth) {
            // already broken for this width; header byte 2 holds the line count
            return text[2] & 255;
         }
         
         if(storedWidth != 0) {
            // remove breaks inserted for a previous width
            int index = 4;
            
            do {
               if(text[index] == 13) {
                  text[index] = 32;
               }
            }
            while(++index < length);
         }
         
         int breakPos = 0;
         int lineEnd = META - 1;
         int pos = 4;
         int lines = 0;
         
         while(pos < length) {
            int lineWidth = 0;
            
            // Advances are summed until the line reaches maxWidth, the text ends or a 10 is met; a
            // space followed by a byte that is not punctuation becomes the latest break candidate.
            while(lineWidth < maxWidth && pos < length && text[pos] != 10) {
               lineWidth += this.cwidth[text[pos] & 255] + this.extra_horiz;
               if(text[pos] == 32) {
                  // A space that brings the width to maxWidth becomes the break, unless the next
                  // byte is punctuation; then the space is stepped over and the line ends at the
                  // earlier candidate.
                  if(lineWidth >= maxWidth) {
                     // never break before a punctuation mark
                     if(pos + 1 < length && nbspPunctuationMarks.indexOf(text[pos + 1]) != -1) {
                        ++pos;
                        continue;
                     }
                     
                     breakPos = pos;
                     break;
                  }
                  
                  if(++pos < length) {
                     if(nbspPunctuationMarks.indexOf(text[pos]) == -1) {
                        breakPos = pos - 1;
                     }
                     
                     continue;
                  }
               }
               
               ++pos;
            }
            
            // With maxWidth 50, every cwidth 10 and extra_horiz 0, text "aaa bbb": the space at
            // index 7 brings the width to 40 and becomes breakPos. The next b reaches 50, so index
            // 7 becomes 13. Then "bbb" fits, and the count is 2.
            if(lineWidth >= maxWidth) {
               if(breakPos > lineEnd) {
                  text[breakPos] = 13;
                  lineEnd = breakPos;
               }
               else {
                  // No candidate in this line, so no break is inserted and the next line starts
                  // after the point where measuring stopped.
                  debugout("Word is too long: '" + this.toString(text, lineEnd + 1, pos - lineEnd - 1) + "'");
                  lineEnd = pos;
               }
            }
            else {
               // The line ended at a 10 or at the end of the text, and the next line starts after
               // it.
               lineEnd = pos;
            }
            
            pos = lineEnd + 1;
            ++lines;
         }
         
         // Header bytes 0-2 receive the high and low bytes of maxWidth and the line count modulo
         // 256.
         text[0] = (byte)(maxWidth >> 8 & 255);
         text[1] = (byte)(maxWidth & 255);
         text[2] = (byte)(lines & 255);
         return lines;
      }
      else {
         return 0;
      }
   }
   
   /**
    * Draws with no box and returns only the pixel width: masking off both flags leaves width << 10
    * plus the height, and the shift drops the height.
    */
   public int drawString(Graphics g, String text, int x, int y, int anchor) {
      return (this.drawText(g, this.getFromString(text), x, y, -1, -1, 0, anchor) & ~(HFONT_CANSCROLLUP | HFONT_CANSCROLLDOWN)) >> 10;
   }
   
   public int drawString(Graphics g, String text, int x, int y, int anchor, boolean flag) {
      return this.drawString(g, text, x, y, anchor);
   }
   
   /**
    * Breaks a fresh copy to width and draws it in a box of that width, returning drawText's packed
    * result, unlike drawString. Null or empty text returns 0.
    */
   public int drawStringWrapped(Graphics g, String text, int x, int y, int width, int anchor) {
      if(text != null && text.length() != 0) {
         byte[] bytes = this.getFromString(text);
         this.doLinebreaks(bytes, width);
         return this.drawText(g, bytes, x, y, width, -1, 0, anchor);
      }
      else {
         return 0;
      }
   }
   
   public int drawStringWrapped(Graphics g, String text, int x, int y, int width, int anchor, boolean flag) {
      return this.drawStringWrapped(g, text, x, y, width, anchor);
   }
   
   public int drawText(Graphics g, byte[] text, int x, int y, int width, int height, int scrollY, int anchor) {
      return this.drawText(g, text, x, y, width, height, scrollY, anchor, false);
   }
   
   /**
    * Fetches resource resId and returns only its width, as drawString does; with no stream or a
    * failed read it returns 0.
    */
   public int drawTxtRes(Graphics g, int resId, int x, int y, int anchor) {
      byte[] text = this.getFromRes(resId);
      return text != null && text.length >= 4 ? (this.drawText(g, text, x, y, -1, -1, 0, anchor) & ~(HFONT_CANSCROLLUP | HFONT_CANSCROLLDOWN)) >> 10 : 0;
   }
   
   /**
    * Each call fetches a new array, so the line-break cache in its header is not reused between
    * calls.
    */
   public int drawTxtResWrapped(Graphics g, int resId, int x, int y, int width, int anchor) {
      byte[] text = this.getFromRes(resId);
      if(text != null && text.length >= 4) {
         this.doLinebreaks(text, width);
         return this.drawText(g, text, x, y, width, -1, 0, anchor);
      }
      else {
         return 0;
      }
   }
   
   public byte[] getFromRes(int resId) {
      byte[] text = null;
      if(0 == 0) {
         text = this.getFromRes(new int[]{resId}, (byte[][])null);
      }
      
      return text;
   }
   
   /**
    * Converts each suffix with getFromString; null entries stay null and are skipped by the
    * byte[][] overload.
    */
   public byte[] getFromRes(int[] resIds, String[] suffixes) {
      byte[][] suffixBytes = new byte[suffixes.length][];
      
      for(int index = 0; index < suffixes.length; ++index) {
         suffixBytes[index] = this.getFromString(suffixes[index]);
      }
      
      return this.getFromRes(resIds, suffixBytes);
   }
   
   /**
    * Reads resources and joins them, appending suffixes[i] without its header after resource i.
    * The result has a zero header. Returns null when no stream is set, on a read error, or when
    * fewer bytes arrive than the table gives. first_res is subtracted from each entry of resIds.
    */
   public byte[] getFromRes(int[] resIds, byte[][] suffixes) {
      if(stream == null) {
         return null;
      }
      
      int[] lengths = new int[resIds.length];
      int[] positions = new int[resIds.length];
      // Starts with the header size plus every suffix body; resource lengths are added below.
      int total = 4;
      if(suffixes != null && suffixes.length > 0) {
         for(int index = 0; index < suffixes.length && index < resIds.length; ++index) {
            if(suffixes[index] != null) {
               total += suffixes[index].length - 4;
            }
         }
      }
      
      byte[] result;
      boolean[] raw = null;
      int written = 4;
      
      try {
         // the resource file starts with a table of offsets, one int per resource
         for(int index = 0; index < resIds.length; ++index) {
            // With value v read at 4*resId, the 16-bit length sits at 4*resId + v + 6 and the text
            // follows it at 4*resId + v + 8, which is what positions ends up holding.
            int resId = resIds[index] - first_res;
            stream.reset();
            stream.skip(resId << 2);
            positions[index] = stream.readInt() + 2;
            stream.skip(positions[index]);
            lengths[index] = stream.readChar();
            positions[index] += (resId << 2) + 2 + 4;
            total += lengths[index];
         }
         
         result = new byte[total];
         raw = new boolean[total];
      }
      catch(IOException e) {
         result = null;
      }
      
      if(result != null) {
         try {
            for(int index = 0; index < resIds.length; ++index) {
               stream.reset();
               stream.skip(positions[index]);
               int read;
               
               // Repeats because read may return fewer bytes than asked for.
               for(read = 0; read < lengths[index]; read += stream.read(result, read + written, lengths[index] - read)) {
               }
               
               written += read;
               // raw marks suffix bytes, which are already glyph codes, so the conversion below
               // copies them instead of reading them as two-byte codes.
               if(suffixes != null && index < suffixes.length && suffixes[index] != null && suffixes[index].length > 0) {
                  System.arraycopy(suffixes[index], 4, result, written, suffixes[index].length - 4);
                  for(int k = written; k < written + suffixes[index].length - 4; ++k) {
                     raw[k] = true;
                  }
                  
                  written += suffixes[index].length - 4;
               }
            }
         }
         catch(IOException e) {
         }
      }
      
      if(written >= total && result != null) {
         // convert two-byte extended codes to single glyph bytes in place
         int out = 4;
         int in = 4;
         
         while(in < total) {
            // Outside suffixes, a byte with the top bit set starts a two-byte packed code. Codes
            // missing from extend_map are dropped, so the result can shrink.
            if(raw[in] || (result[in] & -128) == 0) {
               result[out] = result[in];
               ++out;
               ++in;
               continue;
            }
            
            // Two bytes such as 0xC3 0xA9 form code 0xC3A9 and are compared with the packed codes
            // in extend_map; a match writes one byte, so two input bytes shrink to one.
            char code = (char)(result[in] << 8 & 65280 | result[in + 1] & 255);
            in += 2;
            
            for(int mapIndex = 0; mapIndex < this.chars_extend << 1; mapIndex += 2) {
               if(code == this.extend_map[mapIndex]) {
                  // (mapIndex >> 1) - 128 + glyphs_extra has the same low 8 bits as 128 +
                  // glyphs_extra + mapIndex/2, the code getFromString writes.
                  result[out] = (byte)((mapIndex >> 1) - 128 + this.glyphs_extra);
                  ++out;
                  break;
               }
            }
         }
         
         // Shrinks the array to the bytes actually produced.
         if(out < total) {
            byte[] trimmed = new byte[out];
            System.arraycopy(result, 0, trimmed, 0, out);
            result = trimmed;
         }
      }
      else {
         result = null;
      }
      
      return result;
   }
   
   /**
    * Builds a text with a zero header (not yet broken) and one byte per char. ASCII below 32 +
    * glyphs_std keeps its value, so 10 and 13 survive as line breaks. Characters 128 and up become
    * 128 + glyphs_extra + their extend_map pair index, and any other character stays 0. Null text
    * returns null.
    */
   public byte[] getFromString(String text) {
      int length = text == null ? 0 : text.length();
      char[] chars = new char[length];
      byte[] bytes = new byte[length + 4];
      if(text == null) {
         return null;
      }
      else {
         text.getChars(0, length, chars, 0);
         
         for(int index = 0; index < length; ++index) {
            if(chars[index] >= 128) {
               // Same packing as extend_map: 0xE9 becomes 0xC3A9.
               chars[index] = (char)(49280 | (chars[index] << 2 & 7936 | chars[index] & 63));
               int mapIndex = 0;
               
               while(true) {
                  if(mapIndex >= this.chars_extend << 1) {
                     break;
                  }
                  
                  if(chars[index] == this.extend_map[mapIndex]) {
                     bytes[index + 4] = (byte)(128 + (mapIndex >> 1) + this.glyphs_extra);
                     break;
                  }
                  
                  mapIndex += 2;
               }
            }
            else if(chars[index] < this.glyphs_std + 32) {
               bytes[index + 4] = (byte)(chars[index] & 127);
            }
         }
         
         return bytes;
      }
   }
   
   public int getHeight() {
      return this.line_spacing + this.extra_vert;
   }
   
   /**
    * Breaks a fresh copy of text to width and returns the resulting height.
    */
   public int getHeight(String text, int width) {
      byte[] bytes = this.getFromString(text);
      this.doLinebreaks(bytes, width);
      return this.getHeight(bytes);
   }
   
   /**
    * Counts each 10 or 13 as a line break. n lines take n * (line_spacing + extra_vert) minus one
    * extra_vert, so three lines with line_spacing 10 and extra_vert 2 give 34. Header-only text
    * gives 0.
    */
   public int getHeight(byte[] text) {
      int height = this.line_spacing + this.extra_vert;
      int length = text.length;
      if(4 >= length) {
         return 0;
      }
      else {
         for(int index = 4; index < length; ++index) {
            if(text[index] == 10 || text[index] == 13) {
               height += this.line_spacing + this.extra_vert;
            }
         }
         
         return height - (this.extra_vert + 0);
      }
   }
   
   /**
    * Returns only the caller-set extra, not the full line height.
    */
   public int getLineSpacing() {
      return this.extra_vert;
   }
   
   /**
    * Advance of one byte code including char_spacing; codes 0-31 and ASCII with no glyph give 0.
    * Bytes 128 and up index gwidth at glyphs_std + code - 128, which covers the extra glyphs and,
    * from glyphs_all on, the composite widths.
    */
   int getWidth(byte ch) {
      if(ch >= 0 && ch < 32) {
         return 0;
      }
      else if((ch & 128) == 0) {
         return ch - 32 >= this.glyphs_std ? 0 : this.gwidth[ch - 32] + this.char_spacing;
      }
      else {
         return this.gwidth[(ch ^ 0xffffff80) + this.glyphs_std] + this.char_spacing;
      }
   }
   
   /**
    * Measures only up to the first 10 or 13 and drops the trailing spacing: two glyphs 5 wide with
    * char_spacing 1 and extra_horiz 0 give 6 + 6 - 1 = 11.
    */
   public int getWidth(byte[] text) {
      int length = text.length;
      int width = 0;
      if(4 >= length) {
         return 0;
      }
      else {
         int index = 4;
         
         while(true) {
            int result = width;
            if(index < length) {
               if(text[index] == 10 || text[index] == 13) {
                  result = width;
                  return result - (this.char_spacing + this.extra_horiz);
               }
               
               width += this.cwidth[text[index] & 255] + this.extra_horiz;
               ++index;
               continue;
            }
            
            return result - (this.char_spacing + this.extra_horiz);
         }
      }
   }
   
   /**
    * Indexes count from after the header; -1 means absent.
    */
   public int indexOf(byte[] text, int ch) {
      return this._indexOf(text, ch, 4, true) - 4;
   }
   
   public int indexOf(byte[] text, int ch, int fromIndex) {
      return this._indexOf(text, ch, fromIndex + 4, true) - 4;
   }
   
   /**
    * Scans from the last byte down to the first character.
    */
   public int lastIndexOf(byte[] text, int ch) {
      return this._indexOf(text, ch, text.length - 1, false) - 4;
   }
   
   public int lastIndexOf(byte[] text, int ch, int fromIndex) {
      return this._indexOf(text, ch, fromIndex + 4, false) - 4;
   }
   
   /**
    * Character count, not counting the 4-byte header.
    */
   public int length(byte[] text) {
      return text.length - 4;
   }
   
   int lineHeight() {
      return this.line_spacing + this.extra_vert;
   }
   
   /**
    * Overwrites every occurrence of oldChar in place with newChar's code and returns the same
    * array. An extended newChar missing from extend_map leaves it unchanged.
    */
   public byte[] replace(byte[] text, char oldChar, char newChar) {
      byte code = -1;
      if((newChar & '\uFFFF') >= 128) {
         newChar = (char)(49280 | (newChar << 2 & 7936 | newChar & 63));
         char mapIndex = 0;
         
         while(true) {
            if(mapIndex >= this.chars_extend << 1) {
               break;
            }
            
            if(newChar == this.extend_map[mapIndex]) {
               code = (byte)(128 + (mapIndex >> 1) + this.glyphs_extra);
               break;
            }
            
            mapIndex += 2;
         }
      }
      else {
         code = (byte)(newChar & 127);
      }
      
      if(code != -1) {
         // Each match is overwritten and the search resumes one byte later; _indexOf returns 3
         // when none remain, which ends the loop.
         for(int pos = 4; (pos = this._indexOf(text, oldChar, pos, true)) >= 4; text[pos++] = code) {
         }
         
         // invalidate the cached line break width
         for(int index = 0; index < 4; ++index) {
            text[index] = -1;
         }
      }
      
      return text;
   }
   
   public byte[] replaceX(byte[] text, String search, String replacement) {
      return this.replaceX(text, this.getFromString(search), this.getFromString(replacement));
   }
   
   /**
    * Replaces each non-overlapping run equal to search's body with replacement's body, left to
    * right. Returns a new array with a 255 header, or text itself when nothing matched or text or
    * search is empty.
    */
   public byte[] replaceX(byte[] text, byte[] search, byte[] replacement) {
      if(text != null && text.length != 0 && search != null && search.length != 0) {
         int length = text.length;
         int searchLength = search.length - 4;
         ByteArrayOutputStream out = new ByteArrayOutputStream(length);
         int pos;
         
         // pos leaves this loop at 4, so scanning starts after the header of text.
         for(pos = 0; pos < 4; ++pos) {
            out.write(255);
         }
         
         int matched = 0;
         boolean replaced = false;
         
         while(pos < length) {
            // On a mismatch the partly matched bytes are not consumed: only text[pos] is copied,
            // and matching restarts one byte later. For text "aab" and search "ab", the attempt at
            // 4 fails, a is copied, and the match at 5 succeeds.
            while(pos + matched < length && text[pos + matched] == search[matched + 4]) {
               if(++matched == searchLength) {
                  replaced = true;
                  out.write(replacement, 4, replacement.length - 4);
                  pos += matched;
                  matched = 0;
               }
            }
            
            matched = 0;
            if(pos < length) {
               out.write(text[pos]);
            }
            
            ++pos;
         }
         
         return replaced ? out.toByteArray() : text;
      }
      else {
         return text;
      }
   }
   
   /**
    * Writes ch's code at index, counted after the header, and makes the header force new line
    * breaks. An index past the end, or an extended character missing from extend_map, leaves text
    * unchanged.
    */
   public byte[] setCharAt(byte[] text, int index, int ch) {
      if(index + 4 < text.length) {
         byte code = -1;
         if((ch & '\uFFFF') >= 128) {
            char packed = (char)(49280 | (ch << 2 & 7936 | ch & 63));
            char mapIndex = 0;
            
            while(true) {
               if(mapIndex >= this.chars_extend << 1) {
                  break;
               }
               
               if(packed == this.extend_map[mapIndex]) {
                  code = (byte)(128 + (mapIndex >> 1) + this.glyphs_extra);
                  break;
               }
               
               mapIndex += 2;
            }
         }
         else {
            code = (byte)(ch & 127);
         }
         
         if(code != -1) {
            text[index + 4] = code;
            
            for(int header = 0; header < 4; ++header) {
               text[header] = -1;
            }
         }
      }
      
      return text;
   }
   
   /**
    * Can be used to seperate characters by that many pixels.
    */
   public void setCharSpacing(int extraHoriz) {
      this.extra_horiz = extraHoriz;
   }
   
   /**
    * Currently unused in the code.
    */
   public void setColor(int color) {
      this.color = color;
   }
   
   /**
    * Selects one of the images generateColors made; an out-of-range shade picks shade 0.
    */
   public void setCurrentColor(int shade) {
      if(this.fntImage != null) {
         if(shade >= 0 && shade < this.fntImage.length) {
            this.curShade = shade;
         }
         else {
            this.curShade = 0;
         }
         
         this.glyphs = this.fntImage[this.curShade];
      }
   }
   
   /**
    * Returns the resulting line height.
    */
   public int setLineSpacing(int extraVert) {
      this.extra_vert = extraVert;
      return this.line_spacing + this.extra_vert;
   }
   
   /**
    * Reads the metrics from file + ".hf" through readBin.
    */
   void setupHFont(String file, int imageNum, int colour, int bufferSize, HFont sharedBuffer) {
      debugout("setupHFont(String file, int imageNum, int colour,int bufferSize,HFont sharedBuffer)");
      if(file == null) {
         debugout("(file==null)");
      }
      else {
         debugout("file=" + file);
      }
      
      debugout("imageNum=" + imageNum);
      debugout("colour=" + colour);
      debugout("bufferSize=" + bufferSize);
      if(sharedBuffer == null) {
         debugout("(sharedBuffer==null)");
      }
      else {
         debugout("sharedBuffer!=null");
      }
      
      this.readBin(file);
      debugout("done readBin");
   }
   
   /**
    * Width of the first line of text.
    */
   public int stringWidth(String text) {
      return this.getWidth(this.getFromString(text));
   }
   
   public byte[] substring(byte[] text, int beginIndex) {
      return this.substring(text, beginIndex, text.length - (beginIndex + 4));
   }
   
   /**
    * Copies up to count characters from beginIndex into a new array with a 255 header, cut short
    * at the end of the text. Asking for the whole text returns the same array, not a copy, and
    * count 0 returns an empty array with no header.
    */
   public byte[] substring(byte[] text, int beginIndex, int count) {
      if(count == 0) {
         return new byte[0];
      }
      else if(beginIndex == 0 && count == text.length - 4) {
         return text;
      }
      else {
         ByteArrayOutputStream out = new ByteArrayOutputStream(count + 4);
         
         for(int index = 0; index < 4; ++index) {
            out.write(255);
         }
         
         out.write(text, beginIndex + 4, count > text.length - (beginIndex + 4) ? text.length - (beginIndex + 4) : count);
         return out.toByteArray();
      }
   }
   
   /**
    * Single-character form of getFromString's mapping; returns 0 when the character has no glyph
    * or no extend_map entry.
    */
   byte toByte(char ch) {
      if(ch >= 128) {
         ch = (char)(49280 | (ch << 2 & 7936 | ch & 63));
         
         for(int mapIndex = 0; mapIndex < this.chars_extend << 1; mapIndex += 2) {
            if(ch == this.extend_map[mapIndex]) {
               return (byte)(128 + (mapIndex >> 1) + this.glyphs_extra);
            }
         }
      }
      else if(ch < this.glyphs_std + 32) {
         return (byte)(ch & 127);
      }
      
      return 0;
   }
   
   /**
    * Inverse of getFromString for mapped characters; characters stored as 0 come back as U+0000.
    */
   public String toString(byte[] text) {
      return this.toString(text, 4, text.length - 4);
   }
}
