/*
 * Loads game resources from numbered pack files opened through J2MEProxy.getStream, and saves and
 * loads one byte record per RMS store. Binary resources are addressed by an int whose high 16 bits
 * pick the pack file and whose low 16 bits pick the entry. Each pack holds an int header followed
 * by length-prefixed blocks. Strings come either straight from an ID or from a String[][] loaded
 * part by part, and text tagged UTF-8 goes through the class's own decoder.
 * setResourcePackagePrefix must run before getBinaryData so that the pack paths carry the right
 * prefix.
 */
package c2ma.android.zodiacquest.hvga;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ResourceManager
{
////////////////////////////////////////////////////////////////////////////////
//	Members
////////////////////////////////////////////////////////////////////////////////
	static String m_prefixPackageName = "";

////////////////////////////////////////////////////////////////////////////////
//	Static methods
////////////////////////////////////////////////////////////////////////////////
	public static InputStream getStream (String path)
	{
		return c2ma.android.J2MEProxy.getStream(path);
	}

	/**
	 * Probes /prefix_0, /prefix_1 and so on, closing each stream it finds, and returns the first
	 * index whose stream is null. A gap ends the count, so parts 0, 1 and 3 give 2.
	 */
	public static final int getPackPartsCount (String prefix) throws Exception
	{
		int		partNumber	= 0;
		InputStream	is		= null;

		while (true)
		{
			if (is != null)
				is.close();
			is = getStream("/" + prefix + "_" + partNumber);
			if (is != null)
				++partNumber;
			else
				return partNumber;
		}

	}

	public static final Image getImageData (String path) throws Exception
	{
		return  Image.createImage(path);

	}


	public static final Image getImageData (int resId) throws Exception
	{

		return createImage(getBinaryData(resId));
	
	}

	public final static Image createImage(byte[] data) throws Exception {
		return  Image.createImage(data,0,data.length);
	}
	
	
	/**
	 * Only the exact name "UTF-8" uses decodeUTF8; any other name goes to String(byte[], String),
	 * which throws for an unsupported encoding.
	 */
	public static final String getStringData (int resId, String encoding)
		throws Exception
	{
		if (encoding.equals("UTF-8"))
			return decodeUTF8(getBinaryData(resId));
		else 
			return new String(getBinaryData(resId),encoding);
	}

	/**
	 * A string part is an int count, then for each string an int byte length followed by that many
	 * bytes, decoded like getStringData.
	 */
	public static final String[] loadStringPack (String prefix, int idx,
		String encoding) throws Exception
	{
		String[]	pack	= null;
		DataInputStream is	=
			new DataInputStream(getStream("/" + prefix + "_" + idx));

		if (is != null)
		{
			pack = new String[is.readInt()];
			for (int i = 0; i < pack.length; ++i)
			{
				byte[]	buf = new byte[is.readInt()];
				is.readFully(buf);
				if (encoding.equals("UTF-8"))
					pack[i] = decodeUTF8(buf);
				else
					pack[i] = new String(buf, encoding);
			}
		}

		if (is != null)
			is.close();

		return pack;
	}

	/**
	 * For example, resId 196610 gives idx 2 and pack 3. The method opens "/" + prefix + "3", skips
	 * the header int and two blocks, and returns the third block. It returns null when the stream
	 * is missing.
	 */
	public static final byte[] getBinaryData (int resId) throws Exception
	{
		int				idx = resId & 0xFFFF;
		byte[]			data= null;
		InputStream		in	= getStream("/" + m_prefixPackageName + (resId >> 16));
		DataInputStream	is	= in == null ? null : new DataInputStream(in);

		if (is != null)
		{
			is.readInt();// skip the pack header
			// each entry is a length-prefixed block; skip those before the wanted one
			while (idx-- > 0)
				is.readFully(new byte[is.readInt()]);
			data = new byte[is.readInt()];
			is.readFully(data);
		}

		if (is != null)
			is.close();

		return data;
	}

	public final static String decodeUTF8(byte[] bytearr)
	{
		// Each decoded char uses at least one byte, and a 4-byte sequence yields only 2 chars, so
		// an array the length of the input always has room.
		char[] chararr = new char[bytearr.length];
		int charcount = 0;
		for (int i = 0; i < bytearr.length; i++) { 
			int b= bytearr[i] & 0xFF;
			if ((b <= 0x7F)) {
				chararr[charcount++] =(char) b;
			} else if ((b >> 3) == 0x1E) {
				int b1 = bytearr[i+1] & 0xFF & 0x3F;
				int b2 = bytearr[i+2] & 0xFF & 0x3F;
				int b3 = bytearr[i+3] & 0xFF & 0x3F;
				int b4 = (((b & 0x07)<<6 | b1) << 6 |
					b2) << 6 | b3;
				// The code point becomes a UTF-16 surrogate pair. For example, U+1F600 gives
				// 0x1F600 - 0x10000 = 0xF600, so the high surrogate is 0xD800 | 0x3D = 0xD83D and
				// the low surrogate is 0xDC00 | 0x200 = 0xDE00.
				chararr[charcount++] =(char) (0xD800 | ((b4 - 0x10000) >> 10));
				chararr[charcount++] =(char) (0xDC00 | (b4 & 0x3FF));
				i+=3;
			} else if ((b >> 4) == 0x0E) {
				int b1 = bytearr[i+1] & 0xFF & 0x3F;
				int b2 = bytearr[i+2] & 0xFF & 0x3F;
				int b3 = ((b & 0x0F)<<6 | b1) << 6 |
					b2;
				chararr[charcount++] =(char) b3;
				i+=2;
			} else if ((b >> 5) == 0x06) {
				int b1 = bytearr[i+1] & 0xFF & 0x3F;
				int b2 = (b & 0x1F)<<6 | b1;
				chararr[charcount++] =(char) b2;
				i+=1;
			}
		}
		return new String(chararr, 0, charcount);
	}


	/**
	 * The outer index equals the part number, which matches the resId >> 16 that
	 * getStringData(int, String[][]) uses.
	 */
	public static final String[][] loadFullStringPack (String prefix,
		String encoding) throws Exception
	{
		int			partCount	= getPackPartsCount(prefix);
		String[][]	pack		= new String[partCount][];
		for (int i = 0; i < partCount; ++i)
			pack[i] = loadStringPack(prefix, i, encoding);
		return pack;
	}

	public static final String getStringData (int resId, String[][] pack)
		throws Exception
	{
		// For example, 65539 reads pack[1][3]. An ID beyond the loaded parts throws
		// ArrayIndexOutOfBoundsException.
		return pack[resId >> 16][resId & 0xFFFF];
	}


	public static final void setResourcePackagePrefix (String prefix)
	{
		m_prefixPackageName = prefix + "_";
	}

	public static byte[] readRMS(String storeName) throws Exception
	{

		RecordStore	record=null;
		byte[]		data=null;
		// Passing true creates the store if it is absent. An empty store makes the method return
		// null rather than throw.
		record= RecordStore.openRecordStore( storeName, true );
		if(record.getNumRecords()>0)
			data=record.getRecord(1);
		if(record!=null)
			record.closeRecordStore();
		return data;
	}

	public static void writeRMS(String storeName,byte[] data) throws Exception
	{
		RecordStore	record=null;
		record= RecordStore.openRecordStore( storeName, true );
		// A store's first added record gets ID 1 under MIDP, so every later write replaces that
		// same record with setRecord(1, ...).
		if(record.getNumRecords()==0)
			record.addRecord(data,0,data.length);
		else 
			record.setRecord(1, data, 0, data.length);
		record.closeRecordStore();
		}
}
