package c2ma.android.zodiacquest.qhd;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 *	This class does nothing serious - just load resources
 */
public class ResourceManager
{
	
	//--------=============== Internal resource manager data
	
	// resource pack support - data prefix package name
	static String m_prefixPackageName = "";
	
	//--------=============== Methods
	
	/**
	 * Create an image from loaded binary data
	 */
	public static final Image createImage(byte[] i_imageData) throws Exception
	{
		return Image.createImage(i_imageData, 0, i_imageData.length);
	}

	/**
	 * Decodes UTF-8 text.
	 * 
	 * @param i_bytes
	 *            Loaded UTF-8 data field. Must be filled.
	 * 
	 * @return Decoded string (UTF-16?)
	 */
	public static final String decodeUTF8(byte[] i_bytes)
	{
		// Each decoded sequence yields one char, or two for four bytes, so the byte count is always
		// enough room.
		// count gives the length actually used.
		char[] chars = new char[i_bytes.length];

		int i = 0, count = 0;
		char b, b1, b2, b3;

		while (i < i_bytes.length)
		{
			b = (char) (i_bytes[i] & 0xFF);
			if (b <= 127)
			{
				chars[count++] = b;
			}
			else if ((b >> 3) == 30)
			{
				// A lead byte 11110xxx starts a four-byte sequence. The input must not end inside
				// a sequence, or reading i + 3 (or i + 2, i + 1 below) throws
				// ArrayIndexOutOfBoundsException.
				b1 = (char) (i_bytes[i + 1] & 0xFF & 0x3F);
				b2 = (char) (i_bytes[i + 2] & 0xFF & 0x3F);
				b3 = (char) (i_bytes[i + 3] & 0xFF & 0x3F);
				int cp = ((((b & 0x07) << 6 | b1) << 6 | b2) << 6 | b3) - 0x10000;
				chars[count++] = (char) (0xD800 | (cp >> 10));
				chars[count++] = (char) (0xDC00 | (cp & 0x3FF));
				i += 3;
			}
			else if ((b >> 4) == 14)
			{
				b1 = (char) (i_bytes[i + 1] & 0xFF & 0x3F);
				b2 = (char) (i_bytes[i + 2] & 0xFF & 0x3F);
				chars[count++] = (char) (((b & 0x0F) << 6 | b1) << 6 | b2);
				i += 2;
			}
			else if ((b >> 5) == 6)
			{
				b1 = (char) (i_bytes[i + 1] & 0xFF & 0x3F);
				// Two-byte example: 0xC3 0xA9 gives (0x03 << 6) | 0x29 = 0xE9.
				chars[count++] = (char) ((b & 0x1F) << 6 | b1);
				i++;
			}

			// A byte matching no lead pattern, such as a stray 10xxxxxx, advances by one and adds
			// nothing.
			i++;
		}
		return new String(chars, 0, count);
	}

	/**
	 * Loads binary date from resource data pack.
	 * 
	 * @param i_id
	 *            pack/id of resource file
	 */
	public static final byte[] getBinaryData(int i_id) throws Exception
	{
		// Открываем выбранный элемент архива
		byte[] dataArray = null;
		InputStream in = null;
		// init the id pair
		int idx = 0xffff & i_id;
		// Example: 0x30002 opens "/" + prefix + "3" and returns entry 2.
		int packID = i_id >> 16;
		in = getStream("/" + m_prefixPackageName + packID);
		DataInputStream din = in == null ? null : new DataInputStream(in);

		if (din != null)
		{
			// skip the pack header
			din.readInt();
			// Each entry is an int length followed by that many bytes, so reaching entry idx means
			// skipping every earlier one.
			while (idx-- > 0)
			{
				din.readFully(new byte[din.readInt()]);
			}
			// read data after skipping idx entries
			dataArray = new byte[din.readInt()];
			din.readFully(dataArray);
		}
		if (din != null)
		{
			din.close();
		}

		return dataArray;
	}

	/**
	 * Loads an image from required resource file.
	 * 
	 * @param i_id
	 *            pack/id of resource file
	 * 
	 * @return Ready-to-use image
	 */
	public static final Image getImageData(int i_id) throws Exception
	{
		// create the image
		return createImage(getBinaryData(i_id));
	}

	/**
	 * Loads an image from a resource path. No package.
	 * 
	 * @param i_path
	 *            path to resource file
	 * 
	 * @return Ready-to-use image
	 */
	public static final Image getImageData(String i_path) throws Exception
	{
		return Image.createImage(i_path);
	}

	/**
	 * Get number of different parts inside of a pack of files
	 * 
	 * @return no. of parts
	 */
	public static final int getPackPartsCount(String i_prefixPackName) throws Exception
	{
		InputStream in = null;
		int part = 0;
		do
		{
			if (in != null)
			{
				in.close();
			}
			in = getStream("/" + i_prefixPackName + "_" + part++);
		} while (in != null);
		// part is also incremented on the failed open. With parts _0 to _2 present, part reaches 4
		// and 3 is returned. Numbering must run from 0 without gaps, because the first missing
		// part ends the count.
		return part - 1;
	}

	public static InputStream getStream(String string)
	{
		return c2ma.android.J2MEProxy.getStream(string);
	}

	/**
	 * Returns buffer from required resource file.
	 * 
	 * @param i_id
	 *            file id
	 * @param i_encoding
	 *            Any C-like string is possible
	 * 
	 * @return Resource string from required resource pack
	 */
	public static final String getStringData(int i_id, String i_encoding) throws Exception
	{
		// Only the exact name "UTF-8" uses decodeUTF8. Any other name, including "utf-8", goes to
		// the String constructor.
		return (i_encoding.equals("UTF-8") ? ResourceManager.decodeUTF8(ResourceManager
				.getBinaryData(i_id)) : new String(ResourceManager.getBinaryData(i_id), i_encoding));
	}

	/**
	 * Get string from resourrce pack - use custom array data pre-loaded in any vay
	 */
	public static final String getStringData(int i_id, String[][] i_ID_Strings) throws Exception
	{
		// This uses the same split as getBinaryData: 0x10005 reads row 1, column 5.
		return i_ID_Strings[i_id >> 16][0xffff & i_id];
	}

	/**
	 * 
	 * loads all strings from resource pack
	 * 
	 * @param i_prefixPackName -
	 *            file mask of a resource pack
	 * 
	 * @param i_encoding -
	 *            One of C-like string codings
	 * 
	 * @return loaded set of strings for dynamic access to text resources
	 */
	public static final String[][] loadFullStringPack(String i_prefixPackName, String i_encoding) throws Exception
	{
		int numPacks = getPackPartsCount(i_prefixPackName);
		String[][] multiString = new String[numPacks][];
		for (int p = 0; p < numPacks; p++)
		{
			multiString[p] = loadStringPack(i_prefixPackName, p, i_encoding);
		}
		return multiString;
	}

	/**
	 * loads array of strings from resource pack
	 * 
	 * @param i_prefixPackName -
	 *            file mask of a resource pack
	 * 
	 * @param i_encoding -
	 *            One of C-like string codings
	 * 
	 * @return loaded array of strings to a resource pack
	 */
	public static final String[] loadStringPack(String i_prefixPackName, int i_part, String i_encoding)
			throws Exception
	{
		int offset = 0;
		String[] stringArray = null;
		DataInputStream din = new DataInputStream(getStream("/" + i_prefixPackName + "_"
				+ i_part));
		if (din != null)
		{
			// A string pack is an int count followed by that many length-prefixed byte runs.
			stringArray = new String[offset = din.readInt()];

			for (int n = 0; n < offset; n++)
			{
				byte[] tmp = new byte[din.readInt()];
				din.readFully(tmp);
				if (i_encoding.equals("UTF-8"))
				{
					// convert
					stringArray[n] = decodeUTF8(tmp);
				}
				else
				{
					stringArray[n] = new String(tmp, i_encoding);
				}
			}
		}
		if (din != null)
		{
			din.close();
		}

		return stringArray;
	}

	/**
	 * reads data from RMS
	 */
	public static byte[] readRMS(String i_recordName) throws Exception
	{
		byte[] rmsData = null;
		RecordStore record = RecordStore.openRecordStore(i_recordName, true);
		if (record.getNumRecords() > 0)
		{
			// read the data
			rmsData = record.getRecord(1);
		}
		if (record != null)
		{
			record.closeRecordStore();
		}

		return rmsData;
	}
	
	/**
	 * Sets the resource package prefix
	 */
	public static final void setResourcePackagePrefix(String i_prefix)
	{
		// The "_" is added here, so a prefix "x" makes pack 3 load from "/x_3".
		m_prefixPackageName = i_prefix + "_";
	}

	/**
	 * writes to RMS
	 */
	public static void writeRMS(String i_recordName, byte[] i_recordData) throws Exception
	{
		RecordStore record = null;
		record = RecordStore.openRecordStore(i_recordName, true);
		// The first write adds the record, which gets ID 1 in a new store. Later writes replace
		// record 1.
		if (record.getNumRecords() == 0)
		{
			record.addRecord(i_recordData, 0, i_recordData.length);
		}
		else
		{
			record.setRecord(1, i_recordData, 0, i_recordData.length);
		}
		record.closeRecordStore();
	}
}
