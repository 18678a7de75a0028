/*
 * Static helpers that read packed data through J2MEProxy streams and J2ME record stores. A binary
 * entry is found by a 32-bit id: the high half picks a pack stream named from the prefix given to
 * setResourcePackagePrefix, and the low half counts the length-prefixed entries to skip. Images
 * and strings are built on top of getBinaryData. String packs are separate streams named base_N;
 * they are counted by probing, loaded whole into a two-dimensional array, and indexed with the
 * same id layout. readRMS and writeRMS keep one record per store.
 */
package c2ma.android.zodiacquest.wxga.landscape;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import c2ma.android.J2MEProxy;

public class ResourceManager
{
//---------------------------------------------------------------------------
// static fields

    static String m_prefixPackageName = "";

//---------------------------------------------------------------------------
//======================== static methods ==================================
//---------------------------------------------------------------------------

	static final public void setResourcePackagePrefix(String a_prefixPackageName)
	{
		// The separator is appended here, so with prefix "snd" pack 3 is read from "/snd_3".
		// Before any call the prefix is empty, and the name is just "/3".
		m_prefixPackageName = a_prefixPackageName + "_";
	}

//---------------------------------------------------------------------------

	static public InputStream getStream(String a_name)
	{
		return J2MEProxy.getStream(a_name);
	}
	
//---------------------------------------------------------------------------

	static final public Image createImage(byte[] a_data) throws Exception
	{
		return Image.createImage(a_data,0,a_data.length);
	}

//---------------------------------------------------------------------------

	public static final String decodeUTF8(byte[] a_utf8)
	{
		// Each decoded sequence yields one char, or two for four bytes, so the input length is an
		// upper bound on the output length.
		int utf8length = a_utf8.length;
		char[] res = new char[utf8length];
		int resPos = 0;

		// A byte that matches no branch, such as a stray 10xxxxxx continuation byte, produces no
		// char and is skipped. A sequence cut off at the end of the array reads past it and throws
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < utf8length; i++)
		{
			// Masking turns the signed byte into 0..255, so the lead-byte tests below compare
			// unsigned values.
			int currentChar = a_utf8[i] & 0xff;
			
			if (currentChar <= 0x7f)
				//0xxxxxxx to 00000000 0xxxxxxx
			    res[resPos++] = (char)currentChar;
			else if (currentChar >> 3 == 0x1e)
			{
				//4-byte sequence, result split into a surrogate pair
				int codePoint = (((currentChar & 0x07) << 6 |
					                   ((a_utf8[i + 1] & 0xff) & 0x3f)) << 6 |
					                   ((a_utf8[i + 2] & 0xff) & 0x3f)) << 6 |
					                   ((a_utf8[i + 3] & 0xff) & 0x3f);
				// Example: for U+1F600, codePoint - 0x10000 is 0xF600, so the high half is 0xD800
				// | 0x3D = 0xD83D and the low half is 0xDC00 | 0x200 = 0xDE00.
				res[resPos++] = (char)(0xD800 | ((codePoint - 0x10000) >> 10));
				res[resPos++] = (char)(0xDC00 | (codePoint & 0x3FF));
				i += 3;
			}
			else if (currentChar >> 4 == 0x0e)
			{
				//1110xxxx 10yyyyyy 10zzzzzz to xxxxyyyy yyzzzzzz
				res[resPos++] = (char)(((currentChar & 0x0f) << 6 |
					                   ((a_utf8[i + 1] & 0xff) & 0x3f)) << 6 |
					                   ((a_utf8[i + 2] & 0xff) & 0x3f));
				i += 2;
			}
			else if (currentChar >> 5 == 0x06)
			{
				//110xxxxx 10yyyyyy to 00000xxx xxyyyyyy
				res[resPos++] = (char)((currentChar & 0x1f) << 6|
					                   ((a_utf8[i + 1] & 0xff) & 0x3f));
				i += 1;
			}
		}
		
		// Only the filled part becomes the string, dropping the slack left by multibyte sequences.
		return new String(res, 0, resPos);
	}

//---------------------------------------------------------------------------

	static public final int getPackPartsCount(String a_nameBase)
		throws Exception
	{
		int packCount = 0;
		InputStream stream = null;

		// Probes base_0, base_1 and so on until getStream returns null, so the count stops at the
		// first missing part even if higher numbers exist. Each found stream is closed on the next
		// pass. Unlike in getBinaryData, these names carry no prefix.
		while(true)
		{
			if(stream != null)
				stream.close();

			stream = getStream("/" +
				a_nameBase + "_" + packCount);

			if(stream == null)
				return packCount;
			++packCount;
		}
	}

//---------------------------------------------------------------------------

	static final public String[][] loadFullStringPack(String a_nameBase,
	                                                  String a_encoding)
		throws Exception
	{
		int packCount = getPackPartsCount(a_nameBase);
		String[][] baPack = new String[packCount][];
		
		for(int i = 0; i < packCount; ++i)
		{
			baPack[i] = loadStringPack(a_nameBase,i,a_encoding);
		}
		return baPack;
	}

//---------------------------------------------------------------------------

	static final public String[] loadStringPack(String a_nameBase, int a_packId,
	                                            String a_encoding)
		throws Exception
	{
		DataInputStream dis = new DataInputStream(getStream(
			"/" + a_nameBase + "_" + a_packId));
		
		String[] ba = null;		

		if(dis != null)
		{
			// Pack format: an int string count, then for each string an int byte length followed
			// by that many bytes.
			ba = new String[dis.readInt()];
			for(int i = 0; i < ba.length; ++i)
			{
				byte[] baElement = new byte[dis.readInt()];
				dis.readFully(baElement);
				// UTF-8 goes through decodeUTF8; any other encoding name goes to the String
				// constructor, which throws for an unsupported name.
				if (a_encoding.equals("UTF-8"))
					ba[i] = decodeUTF8(baElement);
				else
					ba[i] = new String(baElement, a_encoding);
			}
		}
		
		if(dis != null)
		{
			dis.close();
		}
		
		return ba;
	}	

//---------------------------------------------------------------------------

	static public final byte[] getBinaryData(int a_resID)
		throws Exception
	{
		DataInputStream dis = null;
		byte[] ba = null;
		
		// Example: id 0x00030001 reads the stream named by a slash, the prefix and 3, and returns
		// entry index 1.
		int id = a_resID & 0xFFFF;
		InputStream is = getStream(
			"/" + m_prefixPackageName + (a_resID>>16));
		if(is != null)
			dis = new DataInputStream(is);

		if(dis != null)
		{
			dis.readInt(); // version field, not used

			// Skips id entries, each an int length followed by its bytes, so index 0 returns the
			// first entry. An index past the end reaches the end of the stream and throws.
			while(id-- > 0)
			{
				int len = dis.readInt();
				dis.readFully(new byte[len]);
			}
			ba = new byte[dis.readInt()];
			dis.readFully(ba);
		}
		
		if(dis != null)
		{
			dis.close();
		}
		
		return ba;
	}
	
//---------------------------------------------------------------------------

	static final public Image getImageData(int a_resID) throws Exception
	{
		return createImage(getBinaryData(a_resID));
	}

//---------------------------------------------------------------------------

	static final public Image getImageData(String a_resName) throws Exception
	{
		return Image.createImage(a_resName);
	}

//---------------------------------------------------------------------------
// a_resIDStr:  (pack number << 16) | (entry number)

	static final public String getStringData(int a_resIDStr,
	                                          String a_strEncoding)
		throws Exception
	{
		return 
		  (a_strEncoding.equals("UTF-8")) ? 
		    decodeUTF8(getBinaryData(a_resIDStr)) : 
		    new String(getBinaryData(a_resIDStr),a_strEncoding);
	}

//---------------------------------------------------------------------------

	static final public String getStringData(int a_resIDStr,
	                                        String[][] a_strsFromPacket)
		throws Exception
	{
		// Uses the same id layout but reads from preloaded packs: 0x00010003 returns
		// a_strsFromPacket[1][3].
		return a_strsFromPacket[a_resIDStr >> 16][a_resIDStr & 0xFFFF];
	}
	
//---------------------------------------------------------------------------

	static public byte[] readRMS(String rmsName) throws Exception
	{
		byte[] data = null;
		RecordStore recStore = RecordStore.openRecordStore(rmsName, true);
		
		// Opening with create set to true makes an empty store when none exists, and then null is
		// returned. Otherwise only record 1 is read.
		if (recStore.getNumRecords() > 0)
			data = recStore.getRecord(1);

		if (recStore != null)
			recStore.closeRecordStore();
		
		return data;
	}

//---------------------------------------------------------------------------

	static public void writeRMS(String rmsName, byte[] data) throws Exception
	{
		RecordStore recStore = RecordStore.openRecordStore(rmsName, true);
		// An empty store gets its first record through addRecord, which takes ID 1. Later writes
		// replace that record, so readRMS finds it again.
		if (recStore.getNumRecords() == 0)
			recStore.addRecord(data, 0, data.length);
		else
			recStore.setRecord(1, data, 0, data.length);
		recStore.closeRecordStore();
	}
}
