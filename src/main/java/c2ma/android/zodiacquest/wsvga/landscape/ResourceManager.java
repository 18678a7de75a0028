/*
 * Loads game data from pack files and from the record store. A pack file holds an int item count
 * followed by length-prefixed items. getBinaryData seeks one item by index, and the image and
 * string loaders build on it or read the same layout. Text comes either as a whole table indexed
 * by part and entry, or per item, decoded by the built-in UTF-8 routine or by a named charset.
 */
package c2ma.android.zodiacquest.wsvga.landscape;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Globally defined class used to load all resources
 */
public class ResourceManager {
	/**
	 * Prepended to pack numbers in getBinaryData. It stays empty until setResourcePackagePrefix
	 * adds a trailing underscore, so the default file name is "/" plus the pack number.
	 */
	static String m_prefixPackageName = "";

	public ResourceManager() {
	}

	public static final Image createImage(byte[] data) throws Exception {
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Every byte yields at most one char, and a four-byte sequence yields two chars, so an output
	 * array the length of the input is enough. Bytes that match no lead pattern are dropped, and a
	 * sequence cut short at the end of the array throws ArrayIndexOutOfBoundsException.
	 */
	public static final String decodeUTF8(byte[] utf8) {
		int offset, out_ofs = 0, len2 = utf8.length;
		char[] out = new char[len2];

		for (offset = 0; offset < len2; offset++) {
			int ch = (utf8[offset] & 0xFF);
			if (ch <= 0x7F)
				out[out_ofs++] = (char) ch;
			else {
				// The three tests match the lead-byte patterns 11110xxx, 1110xxxx and 110xxxxx.
				int shift = ch >> 3;
				if (shift == 0x1E) { // 4 bytes
					char c1 = (char) ((utf8[offset + 1] & 0xFF) & 0x3F);
					char c2 = (char) ((utf8[offset + 2] & 0xFF) & 0x3F);
					char c3 = (char) ((utf8[offset + 3] & 0xFF) & 0x3F);
					// Builds the high surrogate directly: 0xD7C0 is 0xD800 minus 0x40, which takes
					// 0x10000 off the code point after the shift by 10.
					out[out_ofs++] = (char) (0xD7C0 + (((ch & 7) << 8) | (c1 << 2) | (c2 >> 4)));
					out[out_ofs++] = (char) (0xDC00 | ((c2 & 0xF) << 6) | c3);
					offset += 3;
				} else if (shift >> 1 == 0x0E) { // 3 bytes
					char c1 = (char) ((utf8[offset + 1] & 0xFF) & 0x3F);
					char c2 = (char) ((utf8[offset + 2] & 0xFF) & 0x3F);
					out[out_ofs++] = (char) ((((((char) (ch & 0xF) << 6) | c1) << 6) | c2));
					offset += 2;
				} else if (shift >> 2 == 0x06) { // 2 bytes
					char c1 = (char) ((utf8[offset + 1] & 0xFF) & 0x3F);
					out[out_ofs++] = (char) (((((char) ((char) ch & 0x1F) << 6)) | c1));
					offset++;
				}
			}
		}

		return new String(out, 0, out_ofs);
	}

	public static final byte[] getBinaryData(int resID) throws Exception {
		byte[] dataOut = null;

		// For example, resID 196609 gives id 1 and the file "/" + prefix + "3", so item 0 is
		// skipped and item 1 is returned. A missing stream returns null.
		int id = resID & 0xFFFF;
		String fullBinName = "/" + ResourceManager.m_prefixPackageName + (resID >> 16);
		InputStream is = getStream(fullBinName);
		DataInputStream dis = is == null ? null : new DataInputStream(is);

		if (null != dis) {
			// skip the item count
			dis.readInt();
			// Discards exactly id length-prefixed items. An index at or beyond the item count
			// reaches end of file inside readInt and throws.
			while ((id--) > 0) {
				int skip = dis.readInt();
				dis.readFully(new byte[skip]);
			}
			int currentItemLength = dis.readInt();
			dataOut = new byte[currentItemLength];
			dis.readFully(dataOut);
		}

		if (dis != null)
			dis.close();

		return dataOut;
	}

	public static final Image getImageData(int resID) throws Exception {
		byte[] buf = getBinaryData(resID);
		return createImage(buf);
	}

	public static final Image getImageData(String resID) throws Exception {
		return Image.createImage(resID);
	}

	/**
	 * Probes "/name_0", "/name_1" and so on, closing each stream it finds, and stops at the first
	 * missing part, so parts after a gap are not counted. The prefix is not applied.
	 */
	public static final int getPackPartsCount(String string) throws Exception {
		int i = 0;
		InputStream is = null;
		do {
			if (is != null) {
				is.close();
			}
			is = getStream("/" + string + "_" + i);
			if (is != null) {
				i++;
			}
		} while (is != null);

		return i;
	}

	public static InputStream getStream(String binName) {
		return c2ma.android.J2MEProxy.getStream(binName);
	}

	public static final String getStringData(int resID, String strEncoding) throws Exception {
		return strEncoding.equals("UTF-8") ? decodeUTF8(getBinaryData(resID)) : new String(getBinaryData(resID),
				strEncoding);
	}

	/**
	 * Uses the same split as the binary ids: the high 16 bits select the part and the low 16 bits
	 * select the string within it.
	 */
	public static final String getStringData(int resID, String[][] strTable) throws Exception {
		return strTable[resID >> 16][resID & 0xFFFF];
	}

	public static final String[][] loadFullStringPack(String packName, String strEncoding) throws Exception {
		int nPacks = getPackPartsCount(packName);
		String[][] strTable = new String[nPacks][];
		for (int i = 0; i < nPacks; i++) {
			strTable[i] = loadStringPack(packName, i, strEncoding);
		}
		return strTable;
	}

	public static final String[] loadStringPack(String packName, int index, String strEncoding) throws Exception {
		String packFullName = "/" + packName + "_" + index;
		String[] strings = null;

		DataInputStream dis = new DataInputStream(getStream(packFullName));

		if (null != dis) {
			int stringsCount = dis.readInt();
			strings = new String[stringsCount];
			for (int i = 0; i < stringsCount; i++) {
				int len = dis.readInt();
				byte bs[] = new byte[len];
				dis.readFully(bs);

				if (strEncoding.equals("UTF-8")) {
					strings[i] = decodeUTF8(bs);
				} else {
					strings[i] = new String(bs, strEncoding);
				}
			}
		}

		if (dis != null)
			dis.close();

		return strings;
	}

	/**
	 * Only record ID 1 is read, so an empty or newly created store yields null.
	 */
	public static byte[] readRMS(String recordName) throws Exception {
		byte[] data = null;
		RecordStore rs = RecordStore.openRecordStore(recordName, true);
		if (rs.getNumRecords() > 0) {
			data = rs.getRecord(1);
		}
		if (rs != null) {
			rs.closeRecordStore();
		}
		return data;
	}

	public static final void setResourcePackagePrefix(String string) {
		ResourceManager.m_prefixPackageName = string + "_";
	}

	public static void writeRMS(String recordName, byte data[]) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(recordName, true);
		// In a newly created store the first added record gets ID 1, the one readRMS reads; later
		// calls overwrite that record.
		if (rs.getNumRecords() == 0) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}
}
