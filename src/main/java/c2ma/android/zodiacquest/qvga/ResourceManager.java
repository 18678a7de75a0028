/*
 * Loads game resources from package files opened through J2MEProxy.getStream and keeps small save
 * data in record stores. getBinaryData builds a file name from a packed ID and the prefix set by
 * setResourcePackagePrefix, then walks length-prefixed entries to the one it needs; the image and
 * string getters build on it. loadFullStringPack counts the numbered parts of a string pack with
 * getPackPartsCount and loads each with loadStringPack. getStringData(int, String[][]) then
 * indexes those rows by the same high/low split. Text is decoded with decodeUTF8 when the encoding
 * is "UTF-8", and through the platform charset otherwise.
 */
package c2ma.android.zodiacquest.qvga;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ResourceManager
{
	// Decodes UTF-8 bytes; results wider than 16 bits become a surrogate pair.
	public static final String decodeUTF8(final byte[] value)
	{
		final int valueLen = value.length;
		// Each input byte yields at most one char, and a four-byte sequence yields only two, so
		// valueLen chars always suffice.
		final char valueChars[] = new char[valueLen];
		int valueCharsLen = 0;
		for( int i = 0; i < valueLen; i++ )
		{
			// The mask is needed because Java bytes are signed; 0xC3 would otherwise read as -61
			// and pass the <= 0x7F test.
			final int ch = value[i] & 0xFF;
			if( ch <= 0x7F )
			{
				valueChars[valueCharsLen++] = (char)ch;
			}
			else if( (ch >> 3) == 0x1E )
			{
				// A lead byte of 11110xxx starts a four-byte sequence. The code point is split
				// into a surrogate pair, e.g. 0x1F600 becomes 0xD83D then 0xDE00.
				final int cp = (((ch & 0x07) << 6 | (value[++i] & 0xFF & 0x3F)) << 6 | 
						   (value[++i] & 0xFF & 0x3F)) << 6 | (value[++i] & 0xFF & 0x3F); 
				valueChars[valueCharsLen++] = (char)(0xD800 | ((cp - 0x10000) >> 10));
				valueChars[valueCharsLen++] = (char)(0xDC00 | (cp & 0x3FF));
			}
			else if( (ch >> 4) == 0x0E )			
			{
				// A lead byte of 1110xxxx starts a three-byte sequence, e.g. E2 82 AC gives
				// 0x20AC.
				valueChars[valueCharsLen++] = (char)((char)((char)(ch & 0x0F) << 6 | (char)(value[++i] & 0xFF & 0x3F)) << 6 | (char)(value[++i] & 0xFF & 0x3F));				
			}
			else if( (ch >> 5) == 0x06 )
			{
				// A lead byte of 110xxxxx starts a two-byte sequence, e.g. C3 A9 gives 0xE9. Bytes
				// that match no branch, such as a stray continuation byte, are dropped. A lead
				// byte cut off at the end of the array throws ArrayIndexOutOfBoundsException from
				// value[++i].
				valueChars[valueCharsLen++] = (char)(((char)((ch & 0x1F)) << 6) | ((char)(value[++i] & 0xFF & 0x3F)));				
			}
		}
		return new String(valueChars,0,valueCharsLen);
	}
	
	public static final Image createImage(final byte []data) throws Exception
	{
		return Image.createImage(data,0,data.length);
	}

	public static final byte[] getBinaryData(int resID) throws Exception
	{
		byte[] resData = null;
		// High 16 bits of resID select the package file, low 16 bits the entry inside it
		final String packageName = new StringBuffer()
	       .append( "/" )
	       .append( m_prefixPackageName )
	       .append( resID >> 16).toString();
		
        // For example, with prefix "snd_" and resID 0x30001, the file is "/snd_3" and one entry is
        // skipped before the wanted one is read.
        int resDataCount = (resID & 0xFFFF);

        InputStream in = ResourceManager.getStream(packageName);
        DataInputStream stream = in == null ? null : new DataInputStream(in);
        if( stream != null ) 
		{
			// Skip the leading header int
			stream.readInt();
			// Each entry is an int length followed by that many bytes; skipped entries are read
			// into throwaway arrays, so later entries cost more to reach.
			while(resDataCount-- > 0 ) 
			{
				stream.readFully(new byte[stream.readInt()]);
			}
			resData = new byte[stream.readInt()];
			stream.readFully(resData);
		}
		if( stream != null ) 
		{
			stream.close();
		}
		// Returns null when the package stream is missing.
		return resData;
	}
	public static final Image getImageData(final int resID) throws Exception
	{
		return ResourceManager.createImage(
			ResourceManager.getBinaryData(resID));
	}
	
	public static final Image getImageData(final String name) throws Exception
	{
		return Image.createImage(name);
	}
	/**
	 * Probes "/name_0", "/name_1" and so on, and stops at the first missing part, so a gap hides
	 * all later parts. Each opened stream is closed before the next probe.
	 */
	public static final int getPackPartsCount(final String packName) throws Exception
	{
        int partsCount = 0;
        InputStream stream = null;
        do
        {
        	if( stream != null )
        	{
        		stream.close();
        	}
        	final String fullPackName = new StringBuffer()
				.append( "/" ).append(packName).append("_").append(partsCount).toString();
        	stream = ResourceManager.getStream(fullPackName);
        	if( stream != null )
        	{
        		partsCount++;
        	}
        }
        while( stream != null );
		return partsCount;
	}
    public static final String getStringData(final int resID,final String enc) throws Exception
    {
        // Only the exact string "UTF-8" selects decodeUTF8; any other name goes to the String
        // constructor for that charset.
        return enc.equals("UTF-8") ? decodeUTF8(getBinaryData(resID)): 
           new String(getBinaryData(resID),enc);
    }
    public static final String getStringData(final int resID,final String[][] str2D) throws Exception
    {
        // The row comes from the high 16 bits and the column from the low 16, matching
        // loadFullStringPack, where row i is part "_i". Any ID below 0x10000 reads row 0.
        return str2D[resID >> 16][resID & 0xFFFF];
    }
	public static final String[][] loadFullStringPack(final String packName,final String enc) throws Exception
	{
		final int	packsCount = getPackPartsCount(packName);
		final String packs[][] = new String[packsCount][];
		for( int i = 0; i < packsCount; i++ )
		{
			packs[i] = loadStringPack(packName,i,enc);
		}
		return packs;
	}
	public static final String[] loadStringPack(final String packName,final int packID,final String enc) throws Exception
	{
		String[] pack = null;
		final String fullPackName = 
		    new StringBuffer()
	          .append( "/" )
		      .append(packName)
		      .append("_")
		      .append(packID).toString();
		final  DataInputStream stream = new DataInputStream( ResourceManager.getStream(fullPackName));
		if( stream != null )
		{
			// The first int is the string count; each string then follows as an int length and its
			// bytes.
			final int len = stream.readInt();
			pack = new String[len];			
			for( int i = 0; i < len; i++ )
			{
				final byte [] strData = new byte[stream.readInt()];
				stream.readFully(strData);
				pack[i] = enc.equals("UTF-8") ? decodeUTF8(strData) : new String(strData,enc);
			}
		}
		if( stream != null )
		{
			stream.close();
		}
		return pack;
	}
	
	public static void writeRMS(final String storeName, final byte[] data) throws Exception
    {
        RecordStore recordStore = RecordStore.openRecordStore(storeName, true);
        // The store keeps a single record: the first write adds it as record 1, and later writes
        // overwrite record 1.
        if(recordStore.getNumRecords() == 0)
        {
            recordStore.addRecord(data, 0, data.length);
        }
        else
        {
            recordStore.setRecord(1, data, 0, data.length);
        }
        recordStore.closeRecordStore();
    }

	/**
	 * Must be called before getBinaryData, so that package names carry the prefix; the "_" added
	 * here separates the prefix from the package number.
	 */
	public static final void setResourcePackagePrefix(final String prefix)
	{
		m_prefixPackageName = new StringBuffer()
		                      .append(prefix).append("_").toString();		
	}
	
	public static byte[] readRMS( final String storeName ) throws Exception
    {
        byte[] data = null;
        // Because the store is opened with create set to true, reading a store that does not yet
        // exist creates it empty, and the method returns null.
        final RecordStore rs = RecordStore.openRecordStore(storeName, true);
        if(rs.getNumRecords() > 0)
        {
            data  = rs.getRecord(1);
        }
		if( rs != null )
		{
			rs.closeRecordStore();
		}
        return data;
    }	

	/**
	 * The callers here treat a null return as a missing file.
	 */
	public static InputStream getStream(String path){
    	  return c2ma.android.J2MEProxy.getStream(path);
    }
	
	static String			m_prefixPackageName = new String();
}
