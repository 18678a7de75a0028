/*
 * Declares the MIDP datagram contract: a buffer read from an offset for a given length, plus the
 * peer's address.
 */
package javax.microedition.io;

import java.io.IOException;

/**
 * MIDP Datagram: one packet's data and address.
 */
public interface Datagram
{
	public String getAddress();

	public byte[] getData();

	public int getLength();

	public int getOffset();

	public void setAddress(String addr) throws IOException;

	public void setAddress(Datagram reference);

	public void setLength(int len);

	public void setData(byte[] buffer, int offset, int len);

	public void reset();
}
