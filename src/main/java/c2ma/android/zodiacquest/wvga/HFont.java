/*
 * Loads a bitmap font from a binary metrics stream followed by a PNG glyph sheet, then converts,
 * measures, wraps and draws text held as byte arrays. Every text array starts with META header
 * bytes, which doLinebreaks uses to cache the wrap width and line count. Body bytes below 128 are
 * ASCII glyph codes; bytes from 128 select the extra glyphs first and then extended characters,
 * each of which overlays two glyphs. readBin must fill the tables before getFromString, getFromRes
 * or any drawing. generateColors can turn one PNG into several palette shades, which
 * setCurrentColor then selects. drawText intersects the caller's clip with the text box, draws
 * glyph regions line by line and relies on the clip saved in instance fields being restored
 * afterwards.
 */
package c2ma.android.zodiacquest.wvga;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap font that draws glyphs from a PNG strip described by a ".hf" file.
 * Text is handled as byte arrays whose first META bytes form a header
 * (wrap width and line count cached by doLinebreaks).
 */
public class HFont {

        /** Constants * * * * * * */
        private static final boolean
        HF_STRIPS  = false,
        HF_PACKED  =  true,
        HF_RECTS   = false,
        HF_HOMAGE  = false;

        /**
         * Font type codes compared with typeOfFont, which readBin takes from the top three bits of
         * the third header byte; applyColour returns early for TYPE_OF_FONT_HOMAGE.
         */
        static final int
        TYPE_OF_FONT_HOMAGE   = 1,
        TYPE_OF_FONT_PACKED   = 2,
        TYPE_OF_FONT_STRIPPED = 3,
        TYPE_OF_FONT_RECTS    = 4,

        DEFAULT_HOMAGE_BUFFERSIZE = 32;

        static final int FLAG_HOMAGE_NO_RT_DEPACK = -1;

        /**
         * bLF marks line breaks present in the text, while bCR marks breaks inserted by
         * doLinebreaks. doLinebreaks turns every bCR back into bSPACE before wrapping again.
         * Width, height and drawing treat both as the end of a line.
         */
        public static final byte
        bCR = 13,
        bLF = 10,
        bSPACE = 32,
        bXTEND = -128;


        /** Colour Constants * * * * * * */
        static final int
        COLOUR_NO_CHANGE         =  -1,
        COLOUR_RED               =  -2,
        COLOUR_GREEN             =  -3,
        COLOUR_BLUE              =  -4,
        COLOUR_YELLOW            =  -5,
        COLOUR_MAGENTA           =  -6,
        COLOUR_CYAN              =  -7,
        COLOUR_LIGHT_GREY        =  -8,
        COLOUR_MID_GREY          =  -9,
        COLOUR_MID_GREY_INVERSE  = -10,
        COLOUR_DARK_GREY         = -11,
        COLOUR_DARK_GREY_INVERSE = -13,
        COLOUR_BLACK             = -12,
        COLOUR_BLACK_INVERSE     = -14,
        COLOUR_WHITE             =  -1,
        SHADING_INVERT_FLAG      = 0x01000000;


        /** Object Variables * * * * * * */

        private Image glyphs;

        private Image[] glyphStrips;

        /**
         * char_spacing and line_spacing come from the font header. glyphs_std counts the ASCII
         * glyphs starting at code 32, glyphs_extra the extra glyphs after them, and chars_extend
         * the extended characters. extra_horiz and extra_vert are spacing added at run time by
         * setCharSpacing and setLineSpacing.
         */
        private int
        char_spacing, line_spacing,
        glyphs_std, glyphs_extra, glyphs_all, chars_extend,
        extra_horiz, extra_vert, numStrips;

        /**
         * Per-glyph tables indexed by glyph number. gwidth has chars_extend further entries
         * holding the combined width of each extended character. cwidth holds, per font byte, the
         * advance width including char_spacing, so text can be measured without branching on the
         * kind of byte.
         */
        private byte
        gwidth[], cwidth[], offsets[], heights[];

        private byte[][]
        rectdata;

        /**
         * Two chars per extended character: its two-byte UTF-8 code, then the two font bytes it is
         * drawn from, packed high byte first.
         */
        private char[]
        extend_map = null;

        /**
         * Top-left corner of each glyph in the sheet, read as unsigned bytes, so coordinates stay
         * within 0 to 255.
         */
        private byte[]
        xpos, ypos, rects;

        /**
         * color is stored by setColor; curShade is the index of the fntImage entry currently used
         * as the glyph sheet.
         */
        private int
        color = 0xffffff,
        numShades = 0,
        curShade = 0;

        /**
         * Entry 0 is the PNG with its own palette and each further entry is one recoloured copy;
         * the array stays null unless a lookup table was passed.
         */
        private Image[]
        fntImage = null;

        /**
         * Set by applyColour: the blend value sits in the top byte with the RGB below it.
         */
        int
        rectColour = 0xffffff;

        /**
         * -1 until readBin has read the header.
         */
        int
        typeOfFont = -1;

        /**
         * Positions within the META header. doLinebreaks stores the wrap width big-endian in the
         * first two bytes, comparing only 7 bits of the high byte, and stores the line count in
         * the third.
         */
        private static final int
                META_WIDE_HI =  0,
                META_WIDE_LO =  1,
                META_LINES   =  2;

        /**
         * Size of the header at the front of every text byte array; the index arguments of charAt,
         * indexOf, setCharAt and substring count from the first byte after it.
         */
        public static final int
                META         =  4;

        /**
         * Subtracted by getHeight(byte[]) from the measured height below the last line.
         */
        private static final int
                INTERLINESPACE = 0;

        /**
         * doLinebreaks never breaks at a space directly followed by one of these characters, so
         * they stay on the line of the word before them.
         */
        private static final String  nbspPunctuationMarks = "!?;:@/-";
        private static final boolean nbspBeforePunctuation = true;
        public static final boolean HFONT_COLORS = false;
        public static final boolean HFONT_DEBUG = false;
        public static final boolean HFONT_DEBUG_FULL = false;
        /**
         * Both flags sit just above the width field (bits 10 to 20) of the value packed by
         * drawText.
         */
        public static final int HFONT_CANSCROLLUP   = 0x00200000;   // additional bit to check scrollinfo
        public static final int HFONT_CANSCROLLDOWN = 0x00400000;   // additional bit to check scrollinfo
        public static final int HFONT_HEIGHT = 0x000002ff;

        /**
         * The caller's clip, captured by saveClip together with its right and bottom edges, so
         * that mergeClip can intersect against it and restoreClip can put it back.
         */
        private int clipX, clipY, clipW, clipH, clipR, clipB;

        /** Server Variables * * * * * * */

        private static DataInputStream stream       = null;
        /**
         * Resource id of entry 0 in the static stream's offset table. getFromRes subtracts it from
         * each id, so with firstRes 100, id 103 reads its offset at byte 12.
         */
        private static int             first_res    =    0;

        /** PNG variables * * * * * * */

        protected   long   png_crc;

        /**
         * Start value of the CRC register; recolourPalette also xors it onto the result at the
         * end.
         */
        protected   static final long   png_crc_reset   = 0xffffffffL;
        /**
         * One CRC-32 entry per byte value, filled by the static block and used by recolourPalette
         * to recompute the palette chunk CRC.
         */
        private     static       long[] png_laCRC       = new long[256];

        /**
         * Chunk type codes compared with the type field that generateColors reads with readInt;
         * only the palette and end chunks are handled differently from the others.
         */
        static final int
                PNG_IEND                = 0x49454e44,
                PNG_foNt                = 0x666f4e74,
                PNG_tRNS                = 0x74524e53,
                PNG_PLTE                = 0x504c5445;

        private static final boolean
                noColourLookup  = false;


        /** Class Static Initializer Block * * * * * * */
        static
        {
            /*  building up a CRC lookup table as in PNG spec  */
            for (int i = 0; i < 256; i++)
            {
                long c = i;
                // Eight rounds, one per bit, shift the register right and xor in the polynomial
                // whenever the bit shifted out was set.
                for (int j = 0; j < 8; j++)
                    if ((1L & c) != 0)
                        c = 0xedb88320L ^ (c >> 1);
                    else
                        c = c >> 1;

                png_laCRC[i] = c;
            }
        }

        /** Collects debug trace, does nothing in this build */
        private static void debugout(String debugString)
        {
        }


        /** HFont Constructors */

        public HFont(InputStream binFile)
        {
            // Without a lookup table, the PNG following the font data becomes the single glyph
            // sheet.
            this(binFile, (int[][]) null);
        }

        public HFont(InputStream binFile, int[][] lookupTable)
        {
            try
            {
                // The same stream is read for the .hf data and then for the PNG, so the PNG must
                // directly follow the font data. Any exception is swallowed and leaves the font
                // partly loaded.
                readBin(binFile);
                // With a lookup table, generateColors builds one shade per row and selects shade
                // 0.
                if (lookupTable == null)
                    glyphs = Image.createImage(binFile);
                else
                    generateColors(binFile, lookupTable);
            }
            catch (Exception e)
            {
            }
        }

        /**
         * Reads filename + ".hf" through readBin, then decodes filename + ".png" as the glyph
         * sheet. Failures in either step only reach debugout and leave the font partly set up.
         */
        public HFont(String filename)
        {
            readBin(filename);
            try
            {
                glyphs = Image.createImage(filename + ".png");
            }
            catch (Exception e)
            {
                debugout("createImage " + filename + " Exception " + e);
            }

            debugout("Loading Font: " + filename);
        }

        public HFont(String filename, int imageNum)
        {
            setupHFont(filename, imageNum, COLOUR_NO_CHANGE, DEFAULT_HOMAGE_BUFFERSIZE, (HFont) null);
        }

        public HFont(String filename, int imageNum, int colour)
        {
            setupHFont(filename, imageNum, colour, DEFAULT_HOMAGE_BUFFERSIZE, (HFont) null);
        }

        public HFont(String filename, int imageNum, int colour, int bufferSize)
        {
            setupHFont(filename, imageNum, colour, bufferSize, (HFont) null);
        }

        public HFont(String filename, int imageNum, int colour, int bufferSize, HFont sharedBuffer)
        {
            setupHFont(filename, imageNum, colour, bufferSize, sharedBuffer);
        }

        public HFont(String filename, int imageNum, int bufferSize, HFont sharedBuffer)
        {
            setupHFont(filename, imageNum, 0, bufferSize, sharedBuffer);
        }

        /**
         * bufferLots selects a buffer size of -1 instead of DEFAULT_HOMAGE_BUFFERSIZE.
         */
        public HFont(String filename, int imageNum, int colour, boolean bufferLots)
        {
            if (bufferLots)
                setupHFont(filename, imageNum, colour, -1, (HFont) null);
            else
                setupHFont(filename, imageNum, colour, DEFAULT_HOMAGE_BUFFERSIZE, (HFont) null);
        }

        /**
         * Works like the filename constructor, but opens the PNG through J2MEProxy.getStream so
         * that it can be recoloured, and closes it in every case.
         */
        public HFont(String filename, int[][] lookupTable)
        {
            readBin(filename);
            InputStream png = null;
            try
            {
                png = c2ma.android.J2MEProxy.getStream(filename + ".png");
                if (lookupTable == null)
                    glyphs = Image.createImage(png);
                else
                    generateColors(png, lookupTable);
            }
            catch (Exception e)
            {
                debugout("createImage " + filename + " Exception " + e);
            }
            finally
            {
                try { if (png != null) png.close(); } catch (IOException e) { }
            }

            debugout("Loading Font: " + filename);
        }

        void setupHFont(String file, int imageNum, int colour, int bufferSize, HFont sharedBuffer)
        {
            debugout("setupHFont(String file, int imageNum, int colour,int bufferSize,HFont sharedBuffer)");
            if (file == null) debugout("(file==null)"); else debugout("file=" + file);
            debugout("imageNum=" + imageNum);
            debugout("colour=" + colour);
            debugout("bufferSize=" + bufferSize);
            if (sharedBuffer == null) debugout("(sharedBuffer==null)"); else debugout("sharedBuffer!=null");
            readBin(file);
            debugout("done readBin");
        }

        /**
         * Sets the stream shared by every HFont for getFromRes. Each lookup calls reset and then
         * skips forward, so reset must bring the stream back to the start of the offset table.
         */
        public static void setInputStream(DataInputStream inStream, int firstRes)
        {
            stream    = inStream;
            first_res = firstRes;
        }

        /** Builds one recoloured copy of the PNG per lookup table entry by rewriting its palette */
        private void generateColors(InputStream png, int[][] lookupTable) throws Exception
        {
            // The rebuilt PNG is written here chunk by chunk while the input is read exactly once.
            ByteArrayOutputStream baos =  new ByteArrayOutputStream();
            DataOutputStream      dos  =  new DataOutputStream(baos);
            DataInputStream       dis  =  new DataInputStream(png);

            // Copies the 8-byte PNG signature unchanged.
            for (int i = 0; i < 8; i++) dos.writeByte(dis.readByte());

            byte[]                data = null;
            int                   len  =    0;
            int                   pos  =    0;
            boolean               eof  = false;

            // Each chunk is length, type, data and CRC. Copying stops after the end chunk, so
            // anything after it in the stream is left unread.
            while (!eof)
            {
                int chunkLen = dis.readInt();   /* chunk length  */
                int type     = dis.readInt();   /* chunk type    */
                boolean copy;

                switch (type)
                {
                    case PNG_IEND:
                        copy = true;
                        eof  = true;
                        break;

                    case PNG_PLTE:
                        // Remembers where the palette chunk's length field lands in the output and
                        // keeps the original palette bytes in data. Every shade is therefore
                        // computed from the original colours, not from the previous shade.
                        pos = baos.size();
                        dos.writeInt(chunkLen); dos.writeInt(type);
                        data = new byte[chunkLen];
                        dis.read(data, 0, chunkLen);
                        dos.write(data, 0, chunkLen);
                        // The original CRC is copied here and later overwritten by
                        // recolourPalette.
                        dos.writeInt(dis.readInt());
                        len = chunkLen;
                        copy = false;
                        break;

                    case PNG_foNt:
                    default:
                        copy = true;
                        break;
                }

                if (copy)
                {
                    dos.writeInt(chunkLen); dos.writeInt(type);
                    byte[] buf = new byte[chunkLen];
                    dis.read(buf, 0, chunkLen);
                    dos.write(buf, 0, chunkLen);
                    dos.writeInt(dis.readInt());
                }
            }

            byte[] newData = baos.toByteArray();

            // One image per lookup row, plus the unchanged image at index 0.
            numShades = lookupTable.length + 1;
            fntImage = new Image[numShades];

            fntImage[0] = Image.createImage(newData, 0, newData.length);

            for (int l = 0; l < numShades - 1; l++)
            {
                // newData is patched in place. Each pass rewrites every palette entry except the
                // first, and the CRC, so the previous row's colours never carry over to the next
                // image.
                recolourPalette(newData, data, pos, len, lookupTable[l][0], lookupTable[l][1]);

                fntImage[l + 1] = Image.createImage(newData, 0, newData.length);
            }

            setCurrentColor(0);
        }

        /**
         * Blends each palette entry (after the first) from color1 towards color2 by the
         * red value of the original entry, then rewrites the chunk's CRC.
         */
        private void recolourPalette(byte[] data, byte[] palette, int pos, int len, int color1, int color2)
        {
            int[] rgb1 = new int[3];
            int[] rgb2 = new int[3];

            rgb1[0] = (color1 >> 16) & 0xff;
            rgb1[1] = (color1 >>  8) & 0xff;
            rgb1[2] = (color1      ) & 0xff;

            // rgb2 holds the per-channel difference color2 minus color1, so an entry with red
            // value p becomes color1 + difference * p / 256. With color1 0x000000, color2 0xffffff
            // and p 128, each channel becomes 127; p 0 keeps color1 exactly.
            rgb2[0] = ((color2 >> 16) & 0xff) - rgb1[0];
            rgb2[1] = ((color2 >>  8) & 0xff) - rgb1[1];
            rgb2[2] = ((color2      ) & 0xff) - rgb1[2];

            // Entry 0 is skipped, so it keeps its original colour in every shade; only the red
            // byte of each original entry is read, as the blend factor.
            for (int i = 1; i < len / 3; i++)
            {
                int p = palette[i * 3];
                if (p < 0) p += 256;

                // pos is the offset of the chunk's length field, so adding 8 skips the length and
                // type to reach palette entry i.
                int base = pos + 8 + i * 3;

                for (int j = 0; j < 3; j++)
                    data[base + j] = (byte) (rgb1[j] + ((rgb2[j] * p) >> 8));
            }

            png_crc = png_crc_reset;

            // The CRC covers the four type bytes and the palette data, from pos + 4 up to the CRC
            // field, which is then written big-endian right after the data.
            for (int i = pos + 4; i < pos + len + 8; i++)
                png_crc = png_laCRC[(int) (png_crc ^ data[i]) & 255] ^ (png_crc >> 8);

            png_crc = (png_crc ^ 0xffffffffL);

            data[pos + len + 8]  = (byte) (png_crc >> 24);
            data[pos + len + 9]  = (byte) (png_crc >> 16);
            data[pos + len + 10] = (byte) (png_crc >>  8);
            data[pos + len + 11] = (byte) (png_crc);
        }

        /**
         * Opens filename + ".hf" through J2MEProxy.getStream and closes it whatever happens;
         * exceptions go only to debugout.
         */
        private void readBin(String filename)
        {
            InputStream binFile = null;
            try
            {
                binFile = c2ma.android.J2MEProxy.getStream(filename + ".hf");

                readBin(binFile);
            }
            catch (Exception exception)
            {
                debugout("!" + exception.toString());
            }
            finally
            {
                try { if (binFile != null) binFile.close(); } catch (IOException e) { }
            }
        }

        private void readBin(InputStream binfile) throws Exception
        {
            int i = 0;

            // The first two header bytes are skipped.
            binfile.read();
            debugout("HFONT - readBin1");
            binfile.read();

            // The top three bits of the third byte give the font type. Then come single unsigned
            // bytes for char spacing, line spacing, the standard glyph count, the extra glyph
            // count and the extended character count.
            typeOfFont   = (binfile.read() & 0xff) >> 5;
            char_spacing = binfile.read();
            line_spacing = binfile.read();
            glyphs_std   = binfile.read();
            glyphs_extra = binfile.read();
            glyphs_all   = glyphs_std + glyphs_extra;
            chars_extend = binfile.read();
            extend_map   = new char[chars_extend << 1];
            debugout("HFONT - readBin2");

            // Four bytes per extended character, parsed only after the per-glyph tables have been
            // read.
            byte[] extend = new byte[chars_extend << 2];
            binfile.read(extend);
            debugout("HFONT - readBin3");

            // Five tables of glyphs_all bytes each follow in this order; gwidth is longer to leave
            // room for the extended character widths computed below.
            xpos    = new byte[glyphs_all];                 binfile.read(xpos, 0, glyphs_all);
            ypos    = new byte[glyphs_all];                 binfile.read(ypos, 0, glyphs_all);
            heights = new byte[glyphs_all];                 binfile.read(heights, 0, glyphs_all);
            gwidth  = new byte[glyphs_all + chars_extend];  binfile.read(gwidth, 0, glyphs_all);
            offsets = new byte[glyphs_all];                 binfile.read(offsets, 0, glyphs_all);
            debugout("HFONT - readBin4");
            debugout("HFONT - readBin5");

            /* each extended entry: 16 bit UTF8 code, then two glyph bytes drawn on top of each other */
            int glyph = glyphs_all;
            int j = 0;
            while (i < chars_extend << 1)
            {
                // Big-endian 16-bit code, stored in the even slots of extend_map.
                char code = (char) ((((extend[j] & 0xff) << 8) | (extend[j + 1] & 0xff)) & 0xffff);
                byte first  = extend[j + 2];
                byte second = extend[j + 3];

                // getWidth adds char_spacing, so it is subtracted again to store the bare width of
                // the wider of the two glyphs; drawText centres both parts on this width.
                gwidth[glyph] = (byte) ((Math.max(getWidth(first), getWidth(second)) - char_spacing) & 0xff);

                extend_map[i]     = code;
                extend_map[i + 1] = (char) ((((first & 0xff) << 8) | (second & 0xff)) & 0xffff);

                j += 4;
                i += 2;
                glyph++;
            }
            debugout("HFONT - readBin6");
            debugout("HFONT - readBin7");

            // Byte codes below 32 keep width 0. The loop fills ASCII from 32, then the extra
            // glyphs, then the extended characters, each entry including char_spacing. With
            // glyphs_extra 10 and chars_extend 5, it fills entries 32 to 142.
            cwidth = new byte[256];
            for (int c = 32; c < glyphs_extra + 128 + chars_extend; c++)
                cwidth[c] = (byte) (getWidth((byte) c) & 0xff);
        }

        /**
         * Reads a single resource with no inserted buffers.
         */
        public byte[] getFromRes(int resid)
        {
            return getFromRes(new int[] {resid}, (byte[][]) null);
        }

        /**
         * Generates a combined byte[] for resources with buffers inserted between them
         * @param resid - a list of resources
         * @param buffers - a list of buffers, may be null
         * @return the combined text, or null if it could not be read
         */
        public byte[] getFromRes(int[] resid, byte[][] buffers)
        {
            // Without a stream set by setInputStream, nothing can be read.
            if (stream == null) return null;

            int res_len[]  = new int[resid.length];
            int offsets[]  = new int[resid.length];
            // Starts at META for the header; each non-null buffer adds its length minus its own
            // header.
            int ret_len    = 4;

            if (buffers != null && buffers.length > 0)
            {
                for (int l = 0; l < buffers.length && l < resid.length; l++)
                    if (buffers[l] != null)
                        ret_len += buffers[l].length - 4;
            }

            byte[] ret = null;
            boolean[] inserted = null;
            int pos = 4;

            try
            {
                for (int l = 0; l < resid.length; l++)
                {
                    // Entry id sits at byte 4 * id of the offset table, and the stream is rewound
                    // for every resource.
                    int id = resid[l] - first_res;   // add offset

                    stream.reset();
                    stream.skip(id << 2);
                    // The stored offset counts from the end of its entry; 2 more bytes are skipped
                    // before the 16-bit text length.
                    offsets[l] = stream.readInt() + 2;

                    stream.skip(offsets[l]);
                    res_len[l] = stream.readChar();

                    // Turns the relative offset into the absolute start of the text by adding 4 *
                    // id for the entry position, 4 for the entry, 2 skipped bytes and 2 length
                    // bytes.
                    offsets[l] += (id << 2) + 2 + 4;

                    ret_len += res_len[l];
                }

                ret = new byte[ret_len];
                // inserted marks the bytes copied from buffers, so the UTF-8 pass below leaves
                // them alone because they are already font bytes.
                inserted = new boolean[ret_len];
            }
            catch (IOException exception)
            {
                ret = null;
            }

            if (ret != null)
            {
                try
                {
                    for (int l = 0; l < resid.length; l++)
                    {
                        stream.reset();
                        stream.skip(offsets[l]);
                        int read;
                        // read may return fewer bytes than asked for, so it loops until the whole
                        // resource is copied.
                        for (read = 0; read < res_len[l]; )
                            read += stream.read(ret, pos + read, res_len[l] - read);

                        pos += read;
                        if (buffers != null && l < buffers.length && buffers[l] != null && buffers[l].length > 0)
                        {
                            // The buffer's own header is dropped and its body placed right after
                            // resource l.
                            System.arraycopy(buffers[l], 4, ret, pos, buffers[l].length - 4);
                            for (int k = pos; k < pos + buffers[l].length - 4; k++)
                                inserted[k] = true;
                            pos += buffers[l].length - 4;
                        }
                    }
                }
                catch (IOException exception)
                {
                }
            }

            // A read error leaves pos short of the computed length, and null is then returned.
            if (pos < ret_len || ret == null) return null;

            /* squeeze two byte extended characters into single font bytes */
            int l = 4;
            // l writes and g reads within the same array. Each pair collapses to at most one byte,
            // so writing never overtakes reading, and a pair with no extended entry is dropped.
            // For example, bytes 0xC3 0xA9 become a single byte when extend_map holds 0xC3A9.
            int g = 4;
            while (g < ret_len)
            {
                // Buffer bytes and bytes with the top bit clear are copied unchanged. Any other
                // byte starts a two-byte UTF-8 pair.
                if (inserted[g] || (ret[g] & ~0x7f) == 0)
                {
                    ret[l++] = ret[g++];
                    continue;
                }

                char ch = (char) ((ret[g++] << 8) & 0xff00);
                ch = (char) (ch | (ret[g++] & 0xff));
                for (int k = 0; k < 2 * chars_extend; k += 2)
                {
                    if (ch == extend_map[k])
                    {
                        // Entry k/2 maps to byte 128 + glyphs_extra + k/2, stored as a signed
                        // byte; with glyphs_extra 10, the fourth entry (k 6) becomes byte 141.
                        ret[l++] = (byte) ((k >> 1) - 128 + glyphs_extra);
                        break;
                    }
                }
            }

            // Trims the array when pairs were collapsed or dropped.
            if (l < ret_len)
            {
                byte[] newRet = new byte[l];
                System.arraycopy(ret, 0, newRet, 0, l);
                ret = newRet;
            }

            return ret;
        }

        /**
         * Null strings give null buffers, which the byte[][] overload skips.
         */
        public byte[] getFromRes(int[] resid, String[] buffers)
        {
            /* preprocess strings */
            byte[][] buffers_out = new byte[buffers.length][];

            for (int j = 0; j < buffers.length; j++)
            {
                buffers_out[j] = getFromString(buffers[j]);
            }

            return getFromRes(resid, buffers_out);
        }

        /**
         * The header bytes stay 0, marking the text as not yet wrapped; null input gives null.
         */
        public byte[] getFromString(String chars)
        {
            byte[] b;
            char[] c;
            int l = chars == null ? 0 : chars.length();

            c = new char[l];
            b = new byte[l + META];

            if (chars == null)
            {
                b = null;
            }
            else
            {
                chars.getChars(0, l, c, 0);

                for (int i = 0, j; i < l; i++)
                {
                    if (c[i] >= 0x00000080)
                    {
                        // Rebuilds the two-byte UTF-8 form of a char below 0x800 so it can be
                        // matched against extend_map; 0xE9 gives 0xC3A9. A char with no entry
                        // leaves its byte 0, which has no width and draws nothing.
                        c[i] = (char) (0x0000c080 | ((c[i] << 2) & 0x00001f00) | (c[i] & 0x0000003f));

                        for (j = 0; j < 2 * chars_extend; j += 2)
                            if (c[i] == extend_map[j])
                            {
                                b[i + META] = (byte) ((j >> 1) - 128 + glyphs_extra);
                                break;
                            }
                    }
                    else if (c[i] < 32 + glyphs_std)
                        b[i + META] = (byte) (c[i] & 0x0000007f);
                }
            }
            return b;
        }

        /**
         * index counts from after the header; past the end, 0 is returned.
         */
        public char charAt(byte[] chars, int index)
        {
            index += META;

            char c;
            if (index < chars.length)
            {
                c = (char) (chars[index] & 0x0000ffff);
                if (c >= 0x00000080)
                {
                    // The byte minus 128 minus glyphs_extra is the entry number, and its UTF-8
                    // code is turned back into a char, so 0xC3A9 gives 0xE9.
                    c = extend_map[2 * ((chars[index] ^ 0xffffff80) - glyphs_extra)];

                    c = (char) ((c & 0x0000003f) | ((c & 0x00001f00) >> 2));
                }
            }
            else
            {
                c = 0;
            }
            return c;
        }

        /**
         * Unmapped characters become byte 0, so their width is only extra_horiz.
         */
        int charWidth(char _char)
        {
            return getWidth(toByte(_char)) + extra_horiz;
        }

        public byte[] concat(byte[] str_a, byte[] str_b)
        {
            // The header bytes are written as 0xff, which doLinebreaks reads as a cached width of
            // 32767. Unless exactly that width is asked for, the next wrap first turns every bCR
            // back into a space.
            ByteArrayOutputStream strm = new ByteArrayOutputStream(str_a.length + str_b.length - META);
            for (int i = 0; i < META; i++) strm.write(0xffffffff);
            strm.write(str_a, META, str_a.length - META);
            strm.write(str_b, META, str_b.length - META);
            return strm.toByteArray();
        }

        public int stringWidth(String chars)
        {
            return getWidth(getFromString(chars));
        }

        public byte[] substring(byte[] _chars, int _switch, int count)
        {
            // An empty request returns an array with no header at all.
            if (count == 0) return new byte[0];

            // Asking for the whole body returns the same array, not a copy.
            if (_switch == 0 && count == _chars.length - META) return _chars;

            ByteArrayOutputStream strm = new ByteArrayOutputStream(count + META);
            for (int i = 0; i < META; i++) strm.write(0xffffffff);
            // count is cut down to the bytes left after the start; the 0xff header forces a fresh
            // wrap as in concat.
            strm.write(_chars, META + _switch, count > _chars.length - (_switch + META) ? _chars.length - (_switch + META) : count);
            return strm.toByteArray();
        }

        /**
         * Takes everything from the start index to the end of the body.
         */
        public byte[] substring(byte[] _chars, int _switch)
        {
            return substring(_chars, _switch, _chars.length - (_switch + META));
        }

        /** Searches forwards to the end or backwards down to the first character; returns META - 1 when not found */
        private int _indexOf(byte[] _chars, int _matchc, int _switch, boolean _doFront)
        {
            // The match char is turned into a font byte the same way as in toByte; an extended
            // char with no entry makes the search look for byte 0.
            byte _matchb;
            if ((0x0000ffff & _matchc) >= 0x00000080)
            {
                char ch = (char) (0x0000c080 | ((_matchc << 2) & 0x00001f00) | (_matchc & 0x0000003f));
                _matchb = 0;

                for (int i = 0; i < 2 * chars_extend; i += 2)
                    if (ch == extend_map[i])
                    {
                        _matchb = (byte) ((i >> 1) - 128 + glyphs_extra);
                        break;
                    }
            }
            else
            {
                _matchb = (byte) (_matchc & 0x0000007f);
            }

            // Backwards, the search stops before META - 1 and never reads the header. Both
            // directions work on absolute indices, and the not-found value META - 1 becomes -1 in
            // the public wrappers.
            int
                 _incr = (_doFront ? 1 : -1),
                 _end  = (_doFront ? _chars.length : META - 1);

            // A start outside the search range skips the search.
            if ((_doFront && _switch < _end) || (!_doFront && _switch > _end))
                for (; _switch != _end; _switch += _incr)
                    if (_matchb == _chars[_switch])
                        return _switch;

            return META - 1;
        }

        /**
         * The wrappers add META to the start and subtract it from the result; lastIndexOf without
         * a start begins at the last byte.
         */
        public int indexOf(byte[] chars, int matchc)                     { return _indexOf(chars, matchc, META, true) - META; }
        public int indexOf(byte[] chars, int matchc, int _switch)        { return _indexOf(chars, matchc, _switch + META, true) - META; }
        public int lastIndexOf(byte[] chars, int matchc)                 { return _indexOf(chars, matchc, chars.length - 1, false) - META; }
        public int lastIndexOf(byte[] chars, int matchc, int _switch)    { return _indexOf(chars, matchc, _switch + META, false) - META; }

        public byte[] setCharAt(byte[] chars, int index, int _replace)
        {
            index += META;
            if (index < chars.length)
            {
                byte replace;
                if ((0x0000ffff & _replace) >= 0x00000080)
                {
                    char ch = (char) (0x0000c080 | ((_replace << 2) & 0x00001f00) | (_replace & 0x0000003f));
                    // -1 marks an extended char with no entry, in which case the array is left
                    // unchanged.
                    replace = -1;
                    for (int i = 0; i < 2 * chars_extend; i += 2)
                    {
                        if (ch == extend_map[i])
                        {
                            replace = (byte) ((i >> 1) - 128 + glyphs_extra);
                            break;
                        }
                    }
                }
                else
                {
                    replace = (byte) (_replace & 0x0000007f);
                }

                if (replace != -1)
                {
                    chars[index] = replace;
                    // Marks the cached wrap as invalid, as in concat.
                    for (int i = 0; i < META; i++) chars[i] = -1;
                }
            }
            return chars;
        }

        public byte[] replaceX(byte[] b, String s, String r)
        {
            return replaceX(b, getFromString(s), getFromString(r));
        }

        public byte[] replaceX(byte[] str_a, byte[] match, byte[] _values)
        {
            // Null or empty input, or an empty match, returns str_a itself.
            if (str_a == null || str_a.length == 0 || match == null || match.length == 0) return str_a;

            int length_a = str_a.length;
            int length_m = match.length - META;

            ByteArrayOutputStream strm = new ByteArrayOutputStream(length_a);
            boolean done = false;
            int match_count = 0;

            int i;
            for (i = 0; i < META; i++) strm.write(0xffffffff);

            // At each position the whole pattern is tried first. On success, the replacement body
            // is written, i jumps past the match and matching is tried again right there;
            // otherwise the byte at i is copied. Body "abab" with match "b" and values "c" gives
            // "acac".
            while (i < length_a)
            {
                while ((i + match_count < length_a) && (str_a[i + match_count] == match[match_count + META]))
                {
                    if (++match_count == length_m)
                    {
                        done = true;
                        strm.write(_values, META, _values.length - META);
                        i += match_count;
                        match_count = 0;
                    }
                }

                match_count = 0;
                if (i < length_a) strm.write(str_a[i]);
                i++;
            }

            // Without any match, the original array is returned rather than a copy with a 0xff
            // header.
            return done ? strm.toByteArray() : str_a;
        }

        public byte[] replace(byte[] str_a, char match, char _values)
        {
            byte replace;
            if ((0x0000ffff & _values) >= 0x00000080)
            {
                char ch = (char) (0x0000c080 | ((_values << 2) & 0x00001f00) | (_values & 0x0000003f));
                replace = -1;
                for (int i = 0; i < 2 * chars_extend; i += 2)
                {
                    if (ch == extend_map[i])
                    {
                        replace = (byte) ((i >> 1) - 128 + glyphs_extra);
                        break;
                    }
                }
            }
            else
            {
                replace = (byte) (_values & 0x0000007f);
            }

            if (replace != -1)
            {
                // Replaces every occurrence from the first body byte on, each search continuing
                // after the byte just replaced; the header is marked even when nothing matched.
                int offset = META;
                while ((offset = _indexOf(str_a, match, offset, true)) >= META) str_a[offset++] = replace;

                for (int i = 0; i < META; i++) str_a[i] = -1;
            }

            return str_a;
        }

        public int length(byte[] b)
        {
            return b.length - META;
        }

        /**
         * Only the first line is measured, up to bLF or bCR. Each byte adds cwidth plus
         * extra_horiz, and the spacing after the last glyph is removed: widths 5 and 6 with
         * char_spacing 1 give 6 + 7 - 1 = 12. An empty body gives 0.
         */
        public int getWidth(byte[] b)
        {
            int b_len = b.length, width = 0;
            if (META >= b_len) return 0;

            for (int i = META; i < b_len; i++)
            {
                if (b[i] == bLF || b[i] == bCR)
                    break;

                width += cwidth[b[i] & 255] + extra_horiz;
            }

            return width - (char_spacing + extra_horiz);
        }

        /**
         * Every bLF or bCR adds a line, and the spacing below the last line is removed, so 3 lines
         * with line_spacing 10 and extra_vert 2 give 36 - 2 = 34.
         */
        public int getHeight(byte[] b)
        {
            int b_len = b.length, height = line_spacing + extra_vert;
            if (META >= b_len) return 0;

            for (int i = META; i < b_len; i++)
            {
                if (b[i] == bLF || b[i] == bCR) height += line_spacing + extra_vert;
            }
            return height - (extra_vert + INTERLINESPACE);
        }

        public int getHeight()
        {
            return line_spacing + extra_vert;
        }

        /**
         * Wraps a fresh copy to width before counting its lines.
         */
        public int getHeight(String s, int width)
        {
            byte[] chars = getFromString(s);
            doLinebreaks(chars, width);
            return getHeight(chars);
        }

        /**
         * Control codes and ASCII codes beyond the standard glyphs are 0 wide. Negative bytes,
         * meaning 128 and above, index gwidth from glyphs_std, so extended characters land on
         * their combined widths at glyphs_all onward. Every nonzero result includes char_spacing.
         */
        int getWidth(byte b)
        {
            if (b >= 0 && b < 32) return 0;
            if ((b & ~0x7f) == 0)
                return b - 32 >= glyphs_std ? 0 : gwidth[b - 32] + char_spacing;
            else
                return gwidth[(b ^ 0xffffff80) + glyphs_std] + char_spacing;
        }

        /**
         * Copies glyph c's rectangle from the current sheet, shifted down by its signed vertical
         * offset, and returns its bare width so the caller can add spacing.
         */
        private int drawGlyph(Graphics g, int c, int x, int y)
        {
            byte w = gwidth[c];
            byte h = heights[c];
            y += offsets[c];

            g.drawRegion(glyphs, xpos[c] & 0xff, ypos[c] & 0xff, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);

            return w;
        }

        public int drawString(Graphics g, String text, int x, int y, int alignment, boolean rt)
        {
            return drawString(g, text, x, y, alignment);
        }

        public int drawStringWrapped(Graphics g, String text, int x, int y, int width, int alignment, boolean rt)
        {
            return drawStringWrapped(g, text, x, y, width, alignment);
        }

        /**
         * Keeps only the width field of drawText's packed result, which is the widest line.
         */
        public int drawString(Graphics g, String s, int x, int y, int align)
        {
            return drawText(g, getFromString(s), x, y, -1, -1, 0, align) >> 10 & 0x7ff;
        }

        /**
         * Returns drawText's packed result, or 0 for null or empty text.
         */
        public int drawStringWrapped(Graphics g, String s, int x, int y, int width, int align)
        {
            if (s != null && s.length() != 0)
            {
                byte[] chars = getFromString(s);
                doLinebreaks(chars, width);
                return drawText(g, chars, x, y, width, -1, 0, align);
            }
            else return 0;
        }

        /**
         * Draws the resource text unwrapped and returns the widest line, or 0 when the resource
         * cannot be read.
         */
        public int drawTxtRes(Graphics g, int resid, int x, int y, int align)
        {
            byte[] chars = getFromRes(resid);
            return chars != null && chars.length >= META ? drawText(g, chars, x, y, -1, -1, 0, align) >> 10 & 0x7ff : 0;
        }

        /**
         * Wraps the resource text to width before drawing it.
         */
        public int drawTxtResWrapped(Graphics g, int resid, int x, int y, int width, int align)
        {
            byte[] chars = getFromRes(resid);
            if (chars != null && chars.length >= META)
            {
                doLinebreaks(chars, width);
                return drawText(g, chars, x, y, width, -1, 0, align);
            }
            else return 0;
        }

        /**
         * The private overload leaves the merged clip set on g, so the caller's clip is saved
         * first and restored afterwards.
         */
        public int drawText(Graphics g, byte[] chars, int x, int y, int width, int fontHeight, int scrolled, int align)
        {
            saveClip(g);
            int ret = drawText(g, chars, x, y, width, fontHeight, scrolled, align, false);
            restoreClip(g);
            return ret;
        }

        /**
         * Intersects the rectangle with the saved clip and sets the result on g; an empty
         * intersection returns false and leaves g's clip unchanged.
         */
        private boolean mergeClip(Graphics g, int x, int y, int w, int h)
        {
            int rx = x + w;

            if (x < clipX) x = clipX;
            if (rx > clipR) rx = clipR;
            if (rx <= x) return false;

            int by = y + h;

            if (y < clipY) y = clipY;
            if (by > clipB) by = clipB;
            if (by <= y) return false;

            g.setClip(x, y, rx - x, by - y);

            return true;
        }

        /**
         * Draws the text and returns the widest line in the bits above 10, the used
         * height (or the box height) in the low bits, plus the scroll flags.
         */
        private final int drawText(Graphics g, byte[] text, int x, int y, int width, int fontHeight, int scrolled, int align, boolean measureOnly)
        {
            int length = text.length;
            int line_height = line_spacing + extra_vert;

            // An array with nothing after the header draws nothing and returns 0.
            if (META >= length) return 0;

            if (align == 0) align = Graphics.TOP | Graphics.LEFT;

            // BASELINE lifts the text by three quarters of its height, BOTTOM by all of it and
            // VCENTER by half; for a height of 40, these are 30, 40 and 20.
            if ((align & Graphics.BASELINE) != 0)      y -= (getHeight(text) >> 2) + (getHeight(text) >> 1);
            else if ((align & Graphics.BOTTOM) != 0)   y -= getHeight(text);
            else if ((align & Graphics.VCENTER) != 0)  y -= getHeight(text) >> 1;

            // scrolled moves the text up by that many pixels while y stays the top of the box.
            int dest_y = y - scrolled;

            // Overwrites the saved clip; when called through the public overload, nothing has
            // changed the clip in between.
            saveClip(g);

            int dest_x;

            // With a box width, the box edge follows the alignment and the clip is narrowed to the
            // box: fontHeight tall when given, otherwise as tall as the saved clip. Without a box
            // width, the clip changes only when a box height is given, spanning the clip width
            // from dest_x.
            if (width > 0)
            {
                if ((align & Graphics.RIGHT) != 0)         dest_x = x - width;
                else if ((align & Graphics.HCENTER) != 0)  dest_x = x - (width >> 1);
                else                                       dest_x = x;

                if (fontHeight > 0)
                    mergeClip(g, dest_x, y, width, fontHeight);
                else
                    mergeClip(g, dest_x, y, width, clipH);
            }
            else
            {
                if ((align & Graphics.RIGHT) != 0)         dest_x = x - clipW;
                else if ((align & Graphics.HCENTER) != 0)  dest_x = x - (clipW >> 1);
                else                                       dest_x = x;

                if (fontHeight > 0)
                    mergeClip(g, dest_x, y, clipW, fontHeight);
            }

            int scrollFlags = 0;
            int pos = META;

            // A positive fontHeight makes the text a scrolling box of that height, and the result
            // then carries scroll flags.
            if (fontHeight > 0)
            {
                // If the first line would start within line_spacing of the box bottom or lower,
                // nothing is drawn and only CANSCROLLUP is returned.
                if (dest_y >= y + fontHeight - (line_height - extra_vert)) return HFONT_CANSCROLLUP;

                /* skip the lines scrolled above the box */
                while (dest_y <= y - line_height)
                {
                    // Lines lying wholly above the box are skipped without drawing: pos moves past
                    // the next bCR or bLF and dest_y moves down one line. With y 100, line height
                    // 12 and scrolled 30, dest_y goes 70, 82, 94, so two lines are skipped and the
                    // third is drawn partly above the box.
                    scrollFlags |= HFONT_CANSCROLLUP;
                    int next;
                    while (true)
                    {
                        next = pos + 1;
                        int c = text[pos] & 0xff;
                        if (next >= length || c == bCR || c == bLF) break;
                        pos = next;
                    }
                    // All of the text lies above the box.
                    if (next >= length) return HFONT_CANSCROLLUP;

                    dest_y += line_height;
                    pos = next;
                }

                // A line cut by the top edge also allows scrolling up.
                if (dest_y < y) scrollFlags |= HFONT_CANSCROLLUP;
            }

            // maxWidth tracks the widest line for the result.
            int maxWidth = 0;
            /* right or centred text needs its first line measured before drawing */
            boolean reAlign = (align & (Graphics.RIGHT | Graphics.HCENTER)) != 0;

            while (pos < length)
            {
                int c = text[pos] & 255;

                // Printable bytes are drawn once no line needs measuring; control bytes other than
                // bCR and bLF fall through without moving the pen.
                if (!reAlign && c >= bSPACE)
                {
                    if (c == bSPACE)
                    {
                        // Glyph 0 is the space, since the ASCII glyphs start at code 32.
                        dest_x += gwidth[0] + (char_spacing + extra_horiz);
                    }
                    else if (c < 128)
                    {
                        // Each advance equals the byte's cwidth plus extra_horiz, the same amount
                        // the line measurement below adds, so right and centred lines end where
                        // they were measured.
                        dest_x += drawGlyph(g, c - bSPACE, dest_x, dest_y) + (char_spacing + extra_horiz);
                    }
                    else
                    {
                        c -= 128;

                        // Bytes from 128 up to 128 + glyphs_extra - 1 are extra glyphs stored
                        // after the standard ones.
                        if (c < glyphs_extra)
                        {
                            dest_x += drawGlyph(g, c + glyphs_std, dest_x, dest_y) + (char_spacing + extra_horiz);
                        }
                        else
                        {
                            int ext = c - glyphs_extra;

                            /* extended characters are two glyphs centred over each other */
                            for (int k = 8; k >= 0; k -= 8)
                            {
                                // The high byte of the packed pair is drawn first, then the low
                                // byte. Each is a font byte turned back into a glyph index, and a
                                // part below bSPACE is not drawn.
                                int part = (extend_map[(ext << 1) + 1] >> k) & 0xff;
                                if (part >= bSPACE)
                                {
                                    if (part < 128) part -= bSPACE;
                                    else part -= 128 - glyphs_std;

                                    // Each part is centred horizontally on the combined width;
                                    // indices outside the glyph tables are not drawn.
                                    if (part < glyphs_all)
                                        drawGlyph(g, part, ((gwidth[glyphs_all + ext] - gwidth[part]) >> 1) + dest_x, dest_y);
                                }
                            }
                            dest_x += gwidth[ext + glyphs_all] + (char_spacing + extra_horiz);
                        }
                    }
                }
                else if (reAlign || c == bLF || c == bCR)
                {
                    // For any alignment except LEFT, the line starting at pos is measured up to
                    // the next break. The pen is then placed so the line ends at x, is centred on
                    // x, or starts at x when neither RIGHT nor HCENTER is set. At a break, pos
                    // holds the bCR or bLF itself, which counts 0.
                    if ((align & Graphics.LEFT) == 0)
                    {
                        int lineWidth;
                        int scan = pos;
                        if (c < bSPACE)
                            lineWidth = 0;
                        else
                            lineWidth = cwidth[text[pos] & 0xff] + extra_horiz;

                        while (++scan < length && text[scan] != bLF && text[scan] != bCR)
                            lineWidth += cwidth[text[scan] & 0xff] + extra_horiz;

                        lineWidth -= char_spacing + extra_horiz;
                        if (lineWidth > maxWidth) maxWidth = lineWidth;

                        if ((align & Graphics.RIGHT) != 0)         dest_x = x - lineWidth;
                        else if ((align & Graphics.HCENTER) != 0)  dest_x = x - (lineWidth >> 1);
                        else                                       dest_x = x;
                    }
                    else
                    {
                        // Left-aligned lines are measured from the pen position reached, which
                        // still includes the spacing after the last glyph.
                        int lineWidth = dest_x - x;
                        if (lineWidth > maxWidth) maxWidth = lineWidth;
                        dest_x = x;
                    }

                    // The first pass only places the pen for the first line; pos is not advanced,
                    // so the same byte is handled again for drawing.
                    if (reAlign)
                    {
                        reAlign = false;
                        continue;
                    }

                    // Moves to the next line after a break; in a box, a line starting at or below
                    // its bottom stops drawing with CANSCROLLDOWN.
                    dest_y += line_height;
                    // This early return reports the widest line measured so far.
                    if (fontHeight > 0 && dest_y >= y + fontHeight)
                        return HFONT_CANSCROLLDOWN | scrollFlags | fontHeight | maxWidth << 10;
                }

                pos++;
            }

            int textWidth;
            // For left alignment, the last line, which has no break after it, is compared as well;
            // for other alignments, maxWidth already includes it from the measuring pass.
            if ((align & Graphics.LEFT) == 0 || (textWidth = dest_x - x) <= maxWidth) textWidth = maxWidth;

            // Packs the width from bit 10 and the height in the low bits, with the scroll flags in
            // bits 21 and 22. The height runs to the bottom of the last line, or is fontHeight
            // when that line passes the box bottom. Width 150 and height 40 give 150 << 10 | 40 =
            // 153640.
            if (fontHeight > 0 && dest_y + line_height > y + fontHeight)
                return textWidth << 10 | (scrollFlags | HFONT_CANSCROLLDOWN | fontHeight);
            else
                return textWidth << 10 | (scrollFlags | dest_y + line_height - y);
        }

        /**
         * Replaces spaces by line breaks so that no line is wider than width.
         * The width and the resulting line count are cached in the header bytes.
         */
        public int doLinebreaks(byte[] s, int width)
        {
            if ((s == null) || (s.length <= META)) return 0;

            int length = s.length;
            // A previous call cached its width here; an equal width returns the cached line count
            // without touching the text.
            int lastWidth = ((s[0] & 0x0000007f) << 8) + (s[1] & 0x000000ff);

            if (lastWidth == width)
            {
                return s[2] & 0x000000ff;
            }

            // A different nonzero width undoes the old soft breaks by turning every bCR back into
            // a space; bLF bytes stay.
            if (lastWidth != 0)
            {
                /* undo the breaks of an earlier wrap */
                int i = META;
                do { if (s[i] == bCR) s[i] = bSPACE; } while (++i < length);
            }

            // breakAt is the last space found where a line may end, and lineStart is the index
            // after which the current line begins.
            int ret = 0;
            int breakAt = 0;
            int lineStart = 0;
            int i = META;

            while (i < length)
            {
                int lineWidth = 0;

                // Widths are summed until the line reaches width, a bLF or the end of the text.
                while (lineWidth < width && i < length && s[i] != bLF)
                {
                    lineWidth += cwidth[s[i] & 0xff] + extra_horiz;

                    if (s[i] == bSPACE)
                    {
                        // A space that itself reaches the width becomes the break, unless
                        // punctuation follows it; then scanning stops and the last earlier space
                        // is used instead.
                        if (lineWidth >= width)
                        {
                            if (i + 1 < length && nbspPunctuationMarks.indexOf(s[i + 1]) != -1)
                            {
                                i++;
                                continue;
                            }
                            breakAt = i;
                            break;
                        }

                        // A space within the width becomes a break candidate only when no
                        // punctuation follows it; the continue skips the i++ below because i has
                        // already moved.
                        if (++i < length)
                        {
                            if (nbspPunctuationMarks.indexOf(s[i]) == -1) breakAt = i - 1;
                            continue;
                        }
                    }

                    i++;
                }

                // With width 20, letters 6 wide and a space 4 wide, "ab cd" sums to 6, 12, 16 at
                // the space and 22 at c. The space therefore becomes bCR, the next line starts
                // with c, and the result is 2 lines.
                if (lineWidth >= width)
                {
                    if (breakAt > lineStart)
                    {
                        s[breakAt] = bCR;
                        lineStart = breakAt;
                    }
                    else
                    {
                        // When there is no space to break at, the word overflows: no break is
                        // inserted and counting continues from where the sum stopped.
                        int from = Math.max(lineStart + 1, META);
                        debugout("Word is too long: '" + toString(s, from, Math.min(i, length) - from) + "'");
                        lineStart = i;
                    }
                }
                else
                {
                    // The line ended at a bLF or at the end of the text, and the next line starts
                    // after it.
                    lineStart = i;
                }

                i = lineStart + 1;
                ret++;
            }

            // The width and the low 8 bits of the line count go into the header for the next call.
            s[0] = (byte) ((width >> 8) & 0x000000ff);
            s[1] = (byte) (width & 0x000000ff);
            s[2] = (byte) (ret & 0x000000ff);

            return ret;
        }

        int lineHeight()
        {
            return line_spacing + extra_vert;
        }

        public void setColor(int rgb)
        {
            this.color = rgb;
        }

        /**
         * Out-of-range indices select shade 0; without generated shades, nothing changes.
         */
        public void setCurrentColor(int i)
        {
            if (fntImage != null)
            {
                curShade = (i >= 0 && i < fntImage.length) ? i : 0;
                glyphs = fntImage[curShade];
            }
        }

        /**
         * Returns only the extra spacing set by setLineSpacing, not the line height.
         */
        public int getLineSpacing()
        {
            return extra_vert;
        }

        /**
         * Bytes below 128 become ASCII chars; any byte from 128 is looked up as an extended
         * character and its UTF-8 code is turned back into a char.
         */
        private String toString(byte[] s, int i, int l)
        {
            char[] c = new char[l];
            for (int k = 0; k < l; k++)
            {
                if ((s[i + k] & 0x000000ff) < 0x00000080)
                {
                    c[k] = (char) (s[i + k] & 0x0000007f);
                }
                else
                {
                    c[k] = extend_map[2 * ((s[i + k] ^ 0xffffff80) - glyphs_extra)];
                    c[k] = (char) (((c[k] & 0x00001f00) >> 2) | (c[k] & 0x0000003f));
                }
            }

            return new String(c);
        }

        /**
         * Converts the whole body after the header.
         */
        public String toString(byte[] s)
        {
            return toString(s, META, s.length - META);
        }

        /**
         * Uses the same mapping as getFromString for a single char, returning 0 when there is
         * none.
         */
        byte toByte(char c)
        {
            if (c >= 0x00000080)
            {
                char ch = (char) (0x0000c080 | ((c << 2) & 0x00001f00) | (c & 0x0000003f));
                for (int k = 0; k < 2 * chars_extend; k += 2)
                {
                    if (ch == extend_map[k])
                        return (byte) ((k >> 1) - 128 + glyphs_extra);
                }
            }
            else if (c < bSPACE + glyphs_std)
                return (byte) (c & 0x0000007f);
            return 0;
        }

        /**
         * Added after every glyph, on top of char_spacing.
         */
        public void setCharSpacing(int chp)
        {
            extra_horiz = chp;
        }

        /**
         * Added to every line; the return value is the new line height.
         */
        public int setLineSpacing(int linesp)
        {
            extra_vert = linesp;
            return extra_vert + line_spacing;
        }

        void applyColour(int foreground, int background, int blend, boolean invert)
        {
            int fgt = decodeColour(foreground), bgt = decodeColour(background);
            // fgX comes from the SHADING_INVERT_FLAG bit, which decodeColour adds for the inverse
            // colour constants.
            int fgR = (fgt >> 16) & 0xff, fgG = (fgt >> 8) & 0xff, fgB = fgt & 0xff, fgX = (fgt & 0x1000000) > 0 ? 1 : 0;
            int bgR = (bgt >> 16) & 0xff, bgG = (bgt >> 8) & 0xff, bgB = bgt & 0xff;

            if (typeOfFont == TYPE_OF_FONT_HOMAGE) return;

            // INVERT FOREGROUND
            if (fgX != 0)
            {
                fgG = 255 - fgG;
                fgR = 255 - fgR;
                fgB = 255 - fgB;
            }

            // Packs blend into the top byte above the RGB. With COLOUR_BLACK_INVERSE, the decoded
            // white 0xffffff is inverted to 0, so rectColour becomes 0xff000000 for a blend of
            // 255.
            rectColour = fgB + ((fgG << 8) + ((fgR << 16) + (blend << 24)));
        }

        void applyColour(int foreground, int background)
        {
            // Uses a fully opaque blend of 255.
            applyColour(foreground, background, 255, false);
        }

        void applyColour(int colour)
        {
            applyColour(colour, colour, 255, false);
        }

        private void saveClip(Graphics g)
        {
            // Also stores the right and bottom edges, which mergeClip compares against.
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            clipR = clipX + clipW;
            clipB = clipY + clipH;
        }

        private void restoreClip(Graphics g)
        {
            g.setClip(clipX, clipY, clipW, clipH);
        }

        /** Turns the negative colour constants into RGB, marking inverse shades with SHADING_INVERT_FLAG */
        int decodeColour(int colour)
        {
            int r, g, b, i;

            // Non-negative values are already RGB.
            if (colour >= 0) return colour;

            r = 255;
            g = (colour >> 8) & 0xff;
            b = (colour) & 0xff;
            i = 0;

            // Each named constant maps to a fixed RGB, and the inverse ones also add
            // SHADING_INVERT_FLAG, so COLOUR_BLACK_INVERSE returns 0x1ffffff. Any other negative
            // value takes red from bits 16 to 23 and green and blue from the two low bytes.
            if (colour == COLOUR_NO_CHANGE        ) { r=255; g=255; b=255;      } else
            if (colour == COLOUR_BLACK            ) { r=  0; g=  0; b=  0;      } else
            if (colour == COLOUR_BLACK_INVERSE    ) { r=255; g=255; b=255; i=1; } else
            if (colour == COLOUR_RED              ) { r=255; g= 48; b= 48;      } else
            if (colour == COLOUR_GREEN            ) { r= 48; g=255; b= 48;      } else
            if (colour == COLOUR_BLUE             ) { r= 64; g= 64; b=255;      } else
            if (colour == COLOUR_CYAN             ) { r= 32; g=255; b=255;      } else
            if (colour == COLOUR_MAGENTA          ) { r=255; g= 32; b=255;      } else
            if (colour == COLOUR_YELLOW           ) { r=255; g=240; b= 32;      } else
            if (colour == COLOUR_LIGHT_GREY       ) { r=176; g=176; b=176;      } else
            if (colour == COLOUR_MID_GREY         ) { r=128; g=128; b=128;      } else
            if (colour == COLOUR_MID_GREY_INVERSE ) { r=128; g=128; b=128; i=1; } else
            if (colour == COLOUR_DARK_GREY        ) { r= 80; g= 80; b= 80;      } else
            if (colour == COLOUR_DARK_GREY_INVERSE) { r=176; g=176; b=176; i=1; } else
                                                    { r=(colour >> 16) & 0xff; }

            int rgb = b + (g << 8) + (r << 16);
            return i != 0 ? SHADING_INVERT_FLAG + rgb : rgb;
        }
}
