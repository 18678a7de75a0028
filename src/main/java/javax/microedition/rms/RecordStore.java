package javax.microedition.rms;

import c2ma.android.J2MEProxy;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * MIDP RecordStore kept in a file under the app's files directory. Every change is written at
 * once, so nothing is lost without a close. Record ids start at 1.
 */
public class RecordStore
{
	private final File file;
	private final List<byte[]> records = new ArrayList<byte[]>();

	private RecordStore(File file)
	{
		this.file = file;
	}

	/**
	 * A missing store is created empty when createIfNecessary is set; else the open fails with
	 * FileNotFoundException.
	 */
	public static RecordStore openRecordStore(String recordStoreName, boolean createIfNecessary) throws IOException
	{
		RecordStore rs = new RecordStore(new File(J2MEProxy.instance.getFilesDir(), "rms." + recordStoreName));
		if (rs.file.exists() || !createIfNecessary)
		{
			DataInputStream in = new DataInputStream(new FileInputStream(rs.file));
			try
			{
				for (int n = in.readInt(); n > 0; n--)
				{
					byte[] record = new byte[in.readInt()];
					in.readFully(record);
					rs.records.add(record);
				}
			}
			finally
			{
				in.close();
			}
		}
		return rs;
	}

	public int getNumRecords()
	{
		return records.size();
	}

	public byte[] getRecord(int recordId)
	{
		return records.get(recordId - 1).clone();
	}

	public int addRecord(byte[] data, int offset, int numBytes) throws IOException
	{
		records.add(Arrays.copyOfRange(data, offset, offset + numBytes));
		write();
		return records.size();
	}

	public void setRecord(int recordId, byte[] newData, int offset, int numBytes) throws IOException
	{
		records.set(recordId - 1, Arrays.copyOfRange(newData, offset, offset + numBytes));
		write();
	}

	/**
	 * Every change is already written, and no file is held open.
	 */
	public void closeRecordStore()
	{
	}

	private void write() throws IOException
	{
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		try
		{
			out.writeInt(records.size());
			for (byte[] record : records)
			{
				out.writeInt(record.length);
				out.write(record);
			}
		}
		finally
		{
			out.close();
		}
	}
}
