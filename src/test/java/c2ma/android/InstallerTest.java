package c2ma.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/**
 * The start: the launcher's choice of variant, the properties and resource lookup, the first frame.
 * A game's statics and thread outlive its activity, so a test class starts one game at most.
 */
@RunWith(HostRunner.class)
public class InstallerTest
{
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Puts the variant's data where the Downloader leaves it. */
	static void installData(String variant) throws Exception
	{
		File to = new File(Environment.getExternalStorageDirectory(), "zodiacquest");
		to.mkdirs();
		for (File f : new File("data", variant).listFiles())
			if (f.getName().endsWith(".dat"))
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
	}

	@Test
	public void launcherStartsTheVariantWhoseScreenRangeFits() throws Exception
	{
		Device device = new Device(320, 480, "en-GB", folder.newFolder());
		device.launch("c2ma.android.zodiacquest.installer.ApkInstaller");
		assertTrue(device.log.toString(), device.log.toString().contains("start c2ma.android.zodiacquest.hvga.AppInstaller\n"));
	}

	@Test
	public void launcherFallsBackToTheInstallerVariant() throws Exception
	{
		Device device = new Device(480, 800, "en-GB", folder.newFolder());
		device.launch("c2ma.android.zodiacquest.installer.ApkInstaller");
		assertTrue(device.log.toString(), device.log.toString().contains("start c2ma.android.zodiacquest.installer.AppInstaller\n"));
	}

	@Test
	public void propertiesAndStreams() throws Exception
	{
		new Device(320, 480, "fr-FR", folder.newFolder());
		// created, not laid out: no game starts
		Robolectric.buildActivity(c2ma.android.zodiacquest.hvga.J2MEProxy.class).create();
		assertEquals("fr-FR", J2MEProxy.getProperty("microedition.locale"));
		// '-' is read as '_' in the resource name
		assertEquals("Yes", J2MEProxy.getProperty("STR-YES"));
		assertNull(J2MEProxy.getProperty("C2M-Demo"));
		assertEquals(320, J2MEProxy.instance.appWidth());
		assertNull(J2MEProxy.getStream("/missing.png"));
		File dir = new File(Environment.getExternalStorageDirectory(), "zodiacquest");
		dir.mkdirs();
		Files.write(new File(dir, "f" + Integer.toHexString(J2MEProxy.calcCrc("/a.bin".getBytes())) + ".dat").toPath(), new byte[] { 7 });
		// the path is read with a leading '/' whether or not it is given
		InputStream in = J2MEProxy.getStream("a.bin");
		assertEquals(7, in.read());
		in.close();
	}

	@Test
	public void gameShowsItsLogoOnWhite() throws Exception
	{
		Device device = new Device(320, 480, "en-GB", folder.newFolder());
		installData("hvga");
		device.launch("c2ma.android.zodiacquest.hvga.J2MEProxy");
		device.waitMs(1200);
		Bitmap frame = device.frame();
		assertEquals(Color.WHITE, frame.getPixel(2, 2));
		assertNotEquals(Color.WHITE, frame.getPixel(160, 240));
	}
}
