/*
 * Checks that RecordStore writes persist without a close, are seen by a second open of the same
 * name, and survive a newly created proxy activity.
 */
package javax.microedition.rms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import c2ma.android.HostRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostRunner.class)
public class RecordStoreTest
{
	@Test
	public void recordsPersistWithoutCloseAndAcrossRestarts() throws Exception
	{
		Robolectric.buildActivity(c2ma.android.zodiacquest.hvga.J2MEProxy.class).create();
		RecordStore rs = RecordStore.openRecordStore("CoA Storage", true);
		assertEquals(0, rs.getNumRecords());
		// Only 2 bytes are taken, starting at offset 1, so the stored record is {1,2}; it is the
		// first record, with id 1.
		assertEquals(1, rs.addRecord(new byte[] { 9, 1, 2, 3 }, 1, 2));

		// opened again while the first is still open
		RecordStore again = RecordStore.openRecordStore("CoA Storage", true);
		assertEquals(1, again.getNumRecords());
		assertArrayEquals(new byte[] { 1, 2 }, again.getRecord(1));
		// Offset 2 and length 1 replace the record with the single byte 7.
		again.setRecord(1, new byte[] { 5, 6, 7 }, 2, 1);
		again.closeRecordStore();

		Robolectric.buildActivity(c2ma.android.zodiacquest.hvga.J2MEProxy.class).create();
		assertArrayEquals(new byte[] { 7 }, RecordStore.openRecordStore("CoA Storage", true).getRecord(1));
	}
}
