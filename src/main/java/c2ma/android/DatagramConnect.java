/*
 * Implements a MIDP DatagramConnection on top of a java.net DatagramSocket. The constructor parses
 * the connection URL into a peer address and port. send and receive share one socket, which the
 * first of them creates and close releases. Both methods cast their argument to DatagramObj, so
 * datagrams must be of that type, and newDatagram(int) is the only factory here that returns one.
 */
package c2ma.android;

import errorreport.ErrorReporter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public class DatagramConnect implements DatagramConnection
{
	DatagramSocket socket; 
	InetAddress ip; //peer-ip
	int port; //peer-port
	int readWriteMode;
	DatagramPacket dp;
	/**
	 * Counts receive calls for the log line only.
	 */
	int recievenumber;
	boolean timeout;

	/**
	 *
	 * @param name url string format
	 */
	public DatagramConnect(String name, int readWriteMode, boolean timeout)
	{		
		String str = name;
		recievenumber = 0;
		String[] temp1 = str.split(":");
		String temp = temp1[1].substring(2);//get ip
		try
		{
			ip = InetAddress.getByName(temp);

		}
		catch (UnknownHostException e)
		{
			ErrorReporter.report(e);
		}
		port = Integer.parseInt(temp1[2]);
		this.timeout = timeout;
		this.readWriteMode = readWriteMode;
		System.out.println("ip: " + ip);
		System.out.println("ip: " + temp1[1].substring(2));
		System.out.println("port: " + port);
	}

	@Override
	public void close() throws IOException
	{	
		System.out.println("DatagramConnect - close()");
		ip = null;
		if (socket != null) socket.close();
		socket = null;
		dp = null;
	}

	@Override
	public int getMaximumLength() throws IOException
	{
		System.out.println("DatagramConnect - getMaximumLength()");
		return 0;
	}

	@Override
	public int getNominalLength() throws IOException
	{
		System.out.println("DatagramConnect - getNominalLength()");
		return 0;
	}

	@Override
	public Datagram newDatagram(int length) throws IOException
	{
		System.out.println("DatagramConnect - newDatagram(int i0)");
		return new DatagramObj(length);
	}

	@Override
	public Datagram newDatagram(int length, String address) throws IOException
	{
		System.out.println("DatagramConnect - newDatagram(int i0, String o1)");
		return null;
	}

	@Override
	public Datagram newDatagram(byte[] buffer, int length) throws IOException
	{
		System.out.println("DatagramConnect - newDatagram(byte[] b1, int i2)");
		return null;
	}

	@Override
	public Datagram newDatagram(byte[] buffer, int length, String address) throws IOException
	{
		System.out.println("DatagramConnect - newDatagram(byte[] b1, int i2, String o3)");
		return null;
	}

	@Override
	public void receive(Datagram datagram) throws IOException
	{
		recievenumber++;
		System.out.println( "-------------------- receive packet(?) " +
				recievenumber + "--------------------" );

	    DatagramObj dg = (DatagramObj) datagram;

		// DatagramSocket truncates longer packets to these 500 bytes. socket is created by
		// the first send or receive.
		byte[] buffer = new byte[500];                       //create new buffer to recieve
		dp = new DatagramPacket(buffer, buffer.length);     // create new datagramPacket to recieve
		if (socket == null) socket = new DatagramSocket();
		try
		{
			// Blocks until a packet arrives; a SocketException is reported and rethrown, while
			// other IOExceptions pass through unreported.
			socket.receive(dp);                             //recieve datagramPacket on datagramSocket
		}
		catch(SocketException e)
		{
			ErrorReporter.report(e);
			throw e;
		}

	    // The datagram gets the new array in place of its own buffer, with offset 0 and the
	    // received byte count as its length.
	    dg.DataBuf = buffer;                                //save the recieved data in our Datagram
	    dg.DataOffset = 0;
	    dg.DataLength = dp.getLength();

		System.out.println("DatagramConnect - receive(Datagram o0)");
	}

	@Override
	public void send(Datagram datagram) throws IOException
	{
		DatagramObj dg = (DatagramObj)datagram;
		// A datagram whose address was never set, or was reset, still holds the address looked up
		// from "0" and goes to the connection's peer; one set through setAddress goes to its own
		// host and port.
		if(!InetAddress.getByName("0").equals(dg.DGip))
		{
			dp = new DatagramPacket(dg.DataBuf, dg.DataOffset, dg.DataLength,dg.DGip,dg.DGport);
		}
		else
		{
			dp = new DatagramPacket(dg.DataBuf, dg.DataOffset, dg.DataLength,ip,port);
		}
		// One socket is opened on the first send or receive and reused afterwards.
		if (socket == null) socket = new DatagramSocket();
		socket.send(dp);

		System.out.println("DatagramConnect - send(Datagram o0)");
	}

}
