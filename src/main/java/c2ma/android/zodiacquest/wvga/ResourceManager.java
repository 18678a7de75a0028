/*
 * Reads pack files located through J2MEProxy.getStream and turns them into byte arrays, images or
 * strings. It also stores a single byte record per record store. A pack is a stream that starts
 * with an int, followed by entries, each an int length followed by that many bytes. getBinaryData
 * and getStringData(int, String[][]) split IDs into pack number and entry index.
 * setResourcePackagePrefix changes the shared static path prefix, so it must be called before
 * getBinaryData. String packs named prefix_N are counted by probing N upward, then loaded in bulk
 * for index lookup.
 */
package c2ma.android.zodiacquest.wvga;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import c2ma.android.J2MEProxy;

public class ResourceManager {
	/**
	 * Empty until setResourcePackagePrefix runs, so packs are then looked up as "/0", "/1" and so
	 * on.
	 */
	static String m_prefixPackageName = "";

	public static final Image createImage(byte[] data) throws Exception {
		return Image.createImage(data, 0, data.length);
	}

	/**
	 * Hand-rolled UTF-8 decoder. Every byte yields at most one char, except that a four-byte
	 * sequence yields two, so a buffer the length of the input never overflows. Continuation or
	 * invalid lead bytes met on their own produce nothing. Example: E2 82 AC takes the three-byte
	 * branch: 2, then 0x82, then 0x20AC.
	 */
	public static final String decodeUTF8(byte[] data) {
		char[] result = new char[data.length];
		int resultLength = 0;

		for (int i = 0; i < data.length; ++i) {
			int t1 = (int) (data[i] & 0x00FF);
			if (t1 <= 0x7F) {
				result[resultLength++] = (char) t1;
			} else if ((t1 >> 3) == 30) {
				int t2 = t1 & 0x07;
				t2 = (t2 << 6) | (data[++i] & 0x00FF & 0x003F);
				t2 = (t2 << 6) | (data[++i] & 0x00FF & 0x003F);
				t2 = (t2 << 6) | (data[++i] & 0x00FF & 0x003F);
				// Code points above 0xFFFF become a surrogate pair. Removing 0x10000 leaves 20
				// bits, split into 10 high and 10 low.
				t2 -= 0x10000;
				result[resultLength++] = (char) (0xD800 | ((t2 >> 10) & 0x3FF));
				result[resultLength++] = (char) (0xDC00 | (t2 & 0x3FF));
			} else if ((t1 >> 4) == 14) {
				char t2 = (char) (t1 & 0x0f);
				t2 = (char) ((t2 << 6) | (char) (data[++i] & 0x00FF & 0x003F));
				t2 = (char) ((t2 << 6) | (char) (data[++i] & 0x00FF & 0x003F));
				result[resultLength++] = t2;
			} else if ((t1 >> 5) == 6) {
				char t2 = (char) (t1 & 0x1f);
				t2 = (char) ((t2 << 6) | (char) (data[++i] & 0x00FF & 0x003F));
				result[resultLength++] = t2;
			}
		}

		return new String(result, 0, resultLength);
	}

	public static final byte[] getBinaryData(int resID) throws Exception {
		byte[] res = null;

		// low 16 bits: entry index within the pack, high bits: pack number
		int index = resID & 0xFFFF;

		InputStream is = getStream("/" + m_prefixPackageName + (resID >> 16));
		DataInputStream dis = is == null ? null : new DataInputStream(is);
		if (dis != null) {
			// Skips the leading int. Entries are reached only by reading past each earlier
			// length-prefixed entry.
			dis.readInt();
			while (index-- > 0) {
				dis.readFully(new byte[dis.readInt()]);
			}

			res = new byte[dis.readInt()];
			dis.readFully(res);
		}

		if (dis != null) {
			dis.close();
		}

		return res;
	}

	public static final Image getImageData(int resID) throws Exception {
		return createImage(getBinaryData(resID));
	}

	public static final Image getImageData(String resName) throws Exception {
		return Image.createImage(resName);
	}

	/**
	 * Probes prefix_0, prefix_1 and so on, closing each found stream, and returns the first
	 * missing number, which equals the count. A gap therefore hides every later part.
	 */
	public static final int getPackPartsCount(String prefix) throws Exception {
		int ret = 0;
		InputStream is = null;
		do {
			if (is != null) {
				is.close();
			}
			is = getStream("/" + prefix + "_" + ret);
			if (is != null) {
				++ret;
			}
		} while (is != null);

		return ret;
	}

	public static InputStream getStream(String path) {
		return J2MEProxy.getStream(path);
	}

	public static final String getStringData(int resID, String encoding)
			throws Exception {
		if (encoding.equals("UTF-8")) {
			return decodeUTF8(getBinaryData(resID));
		} else {
			return new String(getBinaryData(resID), encoding);
		}
	}

	public static final String getStringData(int resID, String[][] strings)
			throws Exception {
		// Expects the String[][] produced by loadFullStringPack. An ID outside the loaded range
		// throws ArrayIndexOutOfBoundsException.
		return strings[resID >> 16][resID & 0xFFFF];
	}

	public static final String[][] loadFullStringPack(String prefix,
			String encoding) throws Exception {
		int count = getPackPartsCount(prefix);

		String[][] res = new String[count][];

		for (int i = 0; i < count; ++i) {
			res[i] = loadStringPack(prefix, i, encoding);
		}

		return res;
	}

	public static final String[] loadStringPack(String prefix, int idx,
			String encoding) throws Exception {
		String[] res = null;
		DataInputStream dis = new DataInputStream(getStream("/" + prefix + "_"
				+ idx));
		if (dis != null) {
			int count = dis.readInt();
			res = new String[count];

			for (int i = 0; i < count; ++i) {
				byte[] data = new byte[dis.readInt()];
				dis.readFully(data);
				if (encoding.equals("UTF-8")) {
					res[i] = decodeUTF8(data);
				} else {
					res[i] = new String(data, encoding);
				}
			}
		}

		if (dis != null) {
			dis.close();
		}

		return res;
	}

	/**
	 * Only record 1 is used. Returns null when the store is empty, and the store is created if it
	 * does not exist.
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

	public static final void setResourcePackagePrefix(String prefix) {
		m_prefixPackageName = prefix + "_";
	}

	public static void writeRMS(String recordName, byte[] data)
			throws Exception {
		RecordStore rs = RecordStore.openRecordStore(recordName, true);
		// The first write adds record 1 and every later write overwrites it, keeping the store at
		// one record.
		if (rs.getNumRecords() == 0) {
			rs.addRecord(data, 0, data.length);
		} else {
			rs.setRecord(1, data, 0, data.length);
		}
		rs.closeRecordStore();
	}
}
