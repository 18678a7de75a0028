/*
 * Declares the MIDP datagram connection contract: newDatagram builds packets for send and receive,
 * sized within the limits that getMaximumLength and getNominalLength report.
 */
package javax.microedition.io;

import java.io.IOException;

/**
 * MIDP DatagramConnection: sends and receives Datagrams.
 */
public interface DatagramConnection
{
	public void close() throws IOException;

	public int getMaximumLength() throws IOException;

	public int getNominalLength() throws IOException;

	public void send(Datagram dgram) throws IOException;

	public void receive(Datagram dgram) throws IOException;

	public Datagram newDatagram(int size) throws IOException;

	public Datagram newDatagram(int size, String addr) throws IOException;

	public Datagram newDatagram(byte[] buf, int size) throws IOException;

	public Datagram newDatagram(byte[] buf, int size, String addr) throws IOException;
}
