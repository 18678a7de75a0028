/*
 * Loads packed game resources and keeps save data in record stores. An int id names the pool file
 * "/" + prefix + (id >> 16) and an entry index (id & 0xffff). getBinaryData walks that file to the
 * entry, and the image and string loaders build on its bytes. String packs are instead loaded
 * whole into a [pack][string] table whose size comes from probing files until one is missing.
 */
package c2ma.android.zodiacquest.wqvga;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class ResourceManager {
	/**
	 * Empty by default, giving pool names such as "/3"; after setResourcePackagePrefix("zq") pool
	 * 3 becomes "/zq_3".
	 */
	static String m_prefixPackageName = ""; // full game prefix

	public static final Image createImage(byte[] data) throws Exception {
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * The output buffer has one char per input byte, which is enough because no sequence yields
	 * more chars than bytes (4 bytes give a surrogate pair). Bytes matching no lead pattern are
	 * dropped, and a sequence cut short at the end throws ArrayIndexOutOfBoundsException.
	 */
	public static final String decodeUTF8(byte utf8[]) {
		final int len = utf8.length;

		char[] unicode = new char[len];
		int i = 0, index = 0;
		char c0, c1, c2, c3;
		while (index < len) {
			int b0 = 0xff & ((int) utf8[index++]);
			if (b0 <= 0x007f)
				unicode[i++] = (char) b0;
			else if ((b0 >> 3) == 0x1e) {// 4 bytes, unicode > 10000
				c0 = (char) ((char) b0 & 0x07);
				c1 = (char) (0x3f & 0xff & ((char) utf8[index++]));
				c2 = (char) (0x3f & 0xff & ((char) utf8[index++]));
				c3 = (char) (0x3f & 0xff & ((char) utf8[index++]));
				// Example: F0 9F 98 80 gives 0x1F600; minus 0x10000 that is 0xF600, split into
				// high surrogate 0xD83D and low 0xDE00.
				int cp = ((c0 << 18) | (c1 << 12) | (c2 << 6) | c3) - 0x10000;
				unicode[i++] = (char) (0xD800 + (cp >> 10));
				unicode[i++] = (char) (0xDC00 + (cp & 0x3FF));
			} else if ((b0 >> 4) == 0x0e) {// 3 bytes
				c0 = (char) ((char) b0 & 0x0F);
				c1 = (char) (0x3f & 0xff & ((char) utf8[index++]));
				c2 = (char) (0x3f & 0xff & ((char) utf8[index++]));
				unicode[i++] = (char) ((c0 << 12) | (c1 << 6) | c2);
			} else if ((b0 >> 5) == 0x06) {// 2 bytes
				c0 = (char) ((char) b0 & 0x1F);
				c1 = (char) (0x3f & 0xff & ((char) utf8[index++]));
				unicode[i++] = (char) ((c0 << 6) | c1);
			}
		}
		return new String(unicode, 0, i);
	}

	// load binary data from pool
	public static final byte[] getBinaryData(int id) throws Exception {
		InputStream inp;
		DataInputStream dataInputStream;
		int poolId = id >> 16;
		int offset = id & 0xffff;

		byte[] res = null;

		String poolName = "/" + m_prefixPackageName + poolId;
		inp = getStream(poolName);
		dataInputStream = inp == null ? null : new DataInputStream(inp);
		if (dataInputStream != null) {
			// The file holds an int entry count, then an int length and that many bytes per entry;
			// the count is never compared with the offset.
			dataInputStream.readInt();// items counts
			// read block	
			while (offset-- > 0) {
				int len = dataInputStream.readInt();
				dataInputStream.readFully(new byte[len]);
			}
			int len = dataInputStream.readInt();
			res = new byte[len];
			dataInputStream.readFully(res);
		}
		// If the pool file is missing, res stays null and the method returns null.
		if (dataInputStream != null) {
			dataInputStream.close();
			dataInputStream = null;
		}

		return res;
	}

	// load image
	public static final Image getImageData(int id) throws Exception {
		return createImage(getBinaryData(id));

	}

	public static final Image getImageData(String resourceName) throws Exception {
		return Image.createImage(resourceName);
	}

	public static final int getPackPartsCount(String prfix) throws Exception {
		int i;
		String name;
		InputStream str = null;

		// Probes /prefix_0, /prefix_1 and so on, closing the previous stream each round; the first
		// missing index is the count, so a gap ends counting early.
		for (i = 0;; i++) {
			if (str != null)
				str.close();
			// construct name
			name = "/" + prfix + "_" + i;
			str = getStream(name);
			if (str == null)
				break;
		}
		return i;

	}

	// load resource
	public static InputStream getStream(String fname) {
		return c2ma.android.J2MEProxy.getStream(fname);
	}

	// load string
	public static final String getStringData(int id, String stringCodec) throws Exception {
		if (stringCodec.equals("UTF-8")) {
			byte utf8[] = getBinaryData(id);
			return decodeUTF8(utf8);
		} else
			return new String(getBinaryData(id), stringCodec);
	}

	// load from string pack
	public static final String getStringData(int id, String stringResourceList[][]) throws Exception { // [pack][string]
		// Indexes the table built by loadFullStringPack: the upper 16 bits pick the pack and the
		// lower 16 the string.
		int poolId = id >> 16;
		int offset = id & 0xffff;
		return stringResourceList[poolId][offset];
	}

	public static final String[][] loadFullStringPack(String prefix, String stringCodec) throws Exception {
		int partsCount;
		partsCount = getPackPartsCount(prefix);
		String[][] packsList = new String[partsCount][];
		for (int i = 0; i < partsCount; i++) {
			String[] item = loadStringPack(prefix, i, stringCodec);
			packsList[i] = item;
		}
		return packsList;
	}

	public static final String[] loadStringPack(String prefix, int stringPackIndex, String stringCodec) throws Exception {
		DataInputStream str = null;
		String res[] = null;
		byte[] utfData;
		int itemsCount;
		InputStream inp = getStream("/" + prefix + "_" + stringPackIndex);
		str = new DataInputStream(inp);
		if (str != null) {
			itemsCount = str.readInt();
			res = new String[itemsCount];
			// extract string

			for (int i = 0; i < itemsCount; i++) {
				utfData = new byte[str.readInt()];
				str.readFully(utfData);
				if (stringCodec.equals("UTF-8"))
					res[i] = decodeUTF8(utfData);
				else
					res[i] = new String(utfData, stringCodec);
			}// for
		}
		if (str != null) {
			str.close();
			str = null;
		}
		return res;
	}

	public static byte[] readRMS(String name) throws Exception {
		byte data[] = null;
		RecordStore rs = null;
		// Passing true creates an empty store if none exists, so a first read returns null instead
		// of failing.
		rs = RecordStore.openRecordStore(name, true);

		if (rs.getNumRecords() > 0) {
			data = rs.getRecord(1);
		}

		if (rs != null) {
			rs.closeRecordStore();
		}
		rs = null;

		return data;
	}

	public static final void setResourcePackagePrefix(String prefix) {
		m_prefixPackageName = prefix + "_";
	}

	public static void writeRMS(String name, byte[] data) throws Exception {
		RecordStore rs = null;
		rs = RecordStore.openRecordStore(name, true);
		// The first record added to a store gets id 1, the id that readRMS and setRecord use.
		if (rs.getNumRecords() == 0)
			rs.addRecord(data, 0, data.length);
		else
			rs.setRecord(1, data, 0, data.length);
		rs.closeRecordStore();


	}

}
