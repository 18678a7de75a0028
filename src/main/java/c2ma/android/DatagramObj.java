package c2ma.android;

import errorreport.ErrorReporter;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.microedition.io.Datagram;

public class DatagramObj implements Datagram
{
	public int lenght;
	InetAddress DGip;
	int DGport;
	private String Address;
	byte[] DataBuf;
	int DataOffset;
	int DataLength;

	/**
	 * create the Datagram
	 */
	public DatagramObj(int lenght)
	{
		// Only stored here. getLength reports the length of the data set or received.
		this.lenght = lenght;
		try
		{
			// DatagramConnect.send compares DGip with this same lookup to tell whether setAddress
			// was called.
			DGip = InetAddress.getByName("0");
		}
		catch (UnknownHostException e)
		{
			ErrorReporter.report(e);
		}
	}

	@Override
	public String getAddress()
	{
		System.out.println("DatagramObj - getAddress()");
		return null;
	}

	@Override
	public byte[] getData()
	{
		System.out.println("DatagramObj - getData()");
		return DataBuf;
	}

	@Override
	public int getLength()
	{
		System.out.println("DatagramObj - getLength()");
		return DataLength;
	}

	@Override
	public int getOffset()
	{
		System.out.println("DatagramObj - getOffset()");
		return DataOffset;
	}

	@Override
	public void reset()
	{
		System.out.println("DatagramObj - reset()");
		try
		{
			DGip = InetAddress.getByName("0");
		}
		catch (UnknownHostException e)
		{
			ErrorReporter.report(e);
		}
		// Offset, length and port keep their values; only the address and buffer are cleared.
		Address = null;
		DataBuf = null;
	}

	@Override
	public void setAddress(String address) throws IOException
	{
		Address = address;
		System.out.println("DatagramObj - setAddress(String o0)");

		String[] temp1 = Address.split(":");
		String temp = temp1[1].substring(2);//get ip
		try
		{
			DGip = InetAddress.getByName(temp);//temp => ip

		}
		catch (UnknownHostException e)
		{
			ErrorReporter.report(e);
		}
		// A missing or non-numeric port throws; an unknown host is only reported and keeps the
		// previous DGip.
		DGport = Integer.parseInt(temp1[2]);
		System.out.println("DGip: " + DGip);
		System.out.println("DGport: " + DGport);
		System.out.println("Address: " + Address);
	}

	@Override
	public void setAddress(Datagram datagram)
	{
		System.out.println("DatagramObj - setAddress(Datagram o0)");
	}


	@Override
	public void setData(byte[] buffer, int offset, int length)
	{
		DataBuf = buffer;
		DataOffset = offset;
		DataLength = length;
		System.out.println("DatagramObj - setData(byte[] b1, int i2, int i3)");
	}

	@Override
	public void setLength(int length)
	{
		// Only logs; getLength keeps returning the length from setData or receive.
		System.out.println("DatagramObj - setLength(int i0)");
	}
}
