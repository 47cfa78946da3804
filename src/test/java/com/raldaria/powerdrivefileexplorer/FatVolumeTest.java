/*
 * Each test runs twice, over a FAT16 and a FAT32 image that mkfs.fat builds and mtools fills with
 * known files. The image is mounted through FatVolume, and the test then lists, reads, writes,
 * makes or deletes through PowerDriveFile paths under /PowerDrive. The result is checked against
 * what mdir, mtype, mcopy and fsck.fat report for the same image. setUp rebuilds the image before
 * every test, mount keeps the descriptor that tearDown closes, and any test that changes the image
 * runs fsck on it before reading it back with mtools.
 */
package com.raldaria.powerdrivefileexplorer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import com.raldaria.powerdrivefileexplorer.b.PowerDriveFile;

import fat.FatVolume;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.Random;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The FAT layer on images that mkfs.fat and mtools made, as the app mounts and uses it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class FatVolumeTest {
	/**
	 * The groups are: 1 and 2, the padded 8.3 short name and its extension; 3, the size or <DIR>;
	 * 4 to 6, year, month and day; 7 and 8, hour and minute; 9, the long name, which may be blank.
	 */
	private static final Pattern MDIR_ROW = Pattern.compile(
			"(?m)^(.{8}) (.{3}) +(<DIR>|\\d+) +(\\d{4})-(\\d\\d)-(\\d\\d) +(\\d+):(\\d\\d) *(.*)$");

	@Parameters(name = "FAT{0}")
	public static Collection<Object[]> types() {
		// Each row is one constructor argument, so every test runs once as FAT16 and once as
		// FAT32.
		return Arrays.asList(new Object[][] { { 16 }, { 32 } });
	}

	private final int type;
	private File image;
	/**
	 * These bytes are kept so that what the driver reads can be compared with what mcopy stored.
	 */
	private byte[] big;
	/**
	 * This is set by each mount call and closed in tearDown; a test that mounts twice leaves only
	 * the last descriptor here.
	 */
	private ParcelFileDescriptor descriptor;

	public FatVolumeTest(int type) {
		this.type = type;
	}

	@Before
	public void setUp() throws Exception {
		// The singletons are cleared so that no FileExplorer or volume from an earlier test
		// reaches this one.
		Harness.reset();
		image = Harness.fatImage(type);
		File dir = image.getParentFile();
		File text = Harness.write(new File(dir, "s.txt"), "hello\n");
		big = new byte[5000];
		// The fixed seed gives the same 5000 bytes on every run; at 512 bytes a cluster they fill
		// 10 clusters, the last one partly.
		new Random(7).nextBytes(big);
		File bigFile = new File(dir, "big.bin");
		Files.write(bigFile.toPath(), big);
		String i = image.getPath();
		Harness.run("mcopy", "-i", i, text.getPath(), "::/A.TXT");
		// A name with spaces and mixed case needs long-name entries beside a short alias.
		Harness.run("mcopy", "-i", i, text.getPath(), "::/Long Mixed Name.txt");
		// The folders are made in order, because Sub/Inner can only be made once Sub exists.
		Harness.run("mmd", "-i", i, "::/Sub", "::/Sub/Inner", "::/Empty");
		Harness.run("mcopy", "-i", i, bigFile.getPath(), "::/Sub/BIG.BIN");
		Harness.run("mcopy", "-i", i, text.getPath(), "::/Sub/Inner/deep note.txt");
	}

	@After
	public void tearDown() throws Exception {
		if (descriptor != null) {
			descriptor.close();
		}
	}

	/** Mounts the image as UsbAccessoryManager does, over one read-write descriptor. */
	private FatVolume mount(File disk) throws Exception {
		// Both streams below wrap this one read-write descriptor.
		descriptor = ParcelFileDescriptor.open(disk, ParcelFileDescriptor.MODE_READ_WRITE);
		FatVolume volume = new FatVolume();
		// The PowerDriveFile calls in the tests are given no volume, so the volume is put on the
		// FileExplorer singleton before it is mounted.
		FileExplorer.getInstance().setFatVolume(volume);
		assertEquals(0, volume.mount(new FileInputStream(descriptor.getFileDescriptor()),
				new FileOutputStream(descriptor.getFileDescriptor())));
		return volume;
	}

	/** Name, then "size date" as mdir shows them, for each entry of the folder. */
	private TreeMap<String, String> mdir(String folder) throws Exception {
		TreeMap<String, String> rows = new TreeMap<String, String>();
		Matcher row = MDIR_ROW.matcher(Harness.run("mdir", "-i", image.getPath(), "::" + folder));
		while (row.find()) {
			// This rebuilds NAME.EXT and drops the dot when the extension is blank; for example,
			// "A" and "TXT" give "A.TXT".
			String shortName = row.group(1).trim()
					+ (row.group(2).trim().isEmpty() ? "" : "." + row.group(2).trim());
			// The long name column, when present, is used in place of the short name.
			String name = row.group(9).trim().isEmpty() ? shortName : row.group(9).trim();
			// Dot entries are dropped so that the map can equal the one built by listed.
			if (!name.equals(".") && !name.equals("..")) {
				// Leading zeros are stripped by parseInt, so month "03" becomes 3 and minute "05"
				// becomes 5; the driver's dateText must follow the same form.
				rows.put(name, (row.group(3).equals("<DIR>") ? "dir" : row.group(3)) + " "
						+ Integer.parseInt(row.group(4)) + "." + Integer.parseInt(row.group(5)) + "."
						+ Integer.parseInt(row.group(6)) + "  " + Integer.parseInt(row.group(7))
						+ ":" + Integer.parseInt(row.group(8)));
			}
		}
		return rows;
	}

	private static TreeMap<String, String> listed(String path) {
		TreeMap<String, String> rows = new TreeMap<String, String>();
		for (File file : new PowerDriveFile(path).listFiles()) {
			PowerDriveFile entry = (PowerDriveFile) file;
			// Each value takes the same "size-or-dir date" form as mdir's, so the two maps can be
			// compared whole.
			rows.put(entry.getName(), (entry.isDirectory() ? "dir" : String.valueOf(entry.length()))
					+ " " + entry.dateText);
		}
		return rows;
	}

	@Test
	public void listsRootAndSubfoldersAsMdirDoes() throws Exception {
		mount(image);
		// This checks the setup first: the root holds exactly the four names the mtools commands
		// made.
		assertEquals(mdir("/").keySet(), new java.util.TreeSet<String>(
				Arrays.asList("A.TXT", "Long Mixed Name.txt", "Sub", "Empty")));
		assertEquals(mdir("/"), listed("/PowerDrive"));
		assertEquals(mdir("/Sub"), listed("/PowerDrive/Sub"));
		assertEquals(mdir("/Sub/Inner"), listed("/PowerDrive/Sub/Inner"));
		// Empty was made by mmd, so it holds only dot entries, and none of them may be listed.
		assertEquals(0, new PowerDriveFile("/PowerDrive/Empty").listFiles().length);
	}

	@Test
	public void emptyRootListsNothing() throws Exception {
		// A fresh image, with nothing copied in, is mounted here in place of the filled one.
		mount(Harness.fatImage(type));
		assertEquals(0, new PowerDriveFile("/PowerDrive").listFiles().length);
	}

	@Test
	public void readsAFileByteForByte() throws Exception {
		FatVolume volume = mount(image);
		PowerDriveFile file = new PowerDriveFile("/PowerDrive/Sub/BIG.BIN");
		file.ensureDriverReady();
		// open is given only the bare name, and the ensureDriverReady call comes just before it.
		int handle = volume.open(file.getName(), (byte) 2);
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024 * 1024];
		int count;
		// The loop ends at the first read that returns zero or less.
		while ((count = volume.read(handle, buffer)) > 0) {
			read.write(buffer, 0, count);
		}
		volume.close(handle);
		// Every one of the 5000 bytes, across all ten clusters, must come back unchanged.
		assertArrayEquals(big, read.toByteArray());
	}

	@Test
	public void writesANewFileWithALongName() throws Exception {
		FatVolume volume = mount(image);
		// Four clusters exactly, so the last write ends on a cluster boundary.
		byte[] data = new byte[4 * 512];
		new Random(3).nextBytes(data);
		int handle = new PowerDriveFile("/PowerDrive/Sub/Written Long Name.dat").openHandle();
		// write returns the byte count it took, and all 2048 bytes must be taken.
		assertEquals(data.length, volume.write(handle, data, data.length));
		assertEquals(0, volume.close(handle));
		// Two names with a two-letter extension and the same first four letters, each written
		// after entering the folder anew, take two short names.
		for (String name : new String[] { "Written a.tx", "Written b.tx" }) {
			handle = new PowerDriveFile("/PowerDrive/Sub/" + name).openHandle();
			// Only the first three bytes of each name, "Wri", are written as content.
			assertEquals(3, volume.write(handle, name.getBytes(), 3));
			assertEquals(0, volume.close(handle));
		}

		// fsck checks the image first, so that mtools reads a consistent image.
		Harness.fsck(image);
		// The size column of the mdir row must show 2048, that is 4 × 512.
		assertEquals("2048", mdir("/Sub").get("Written Long Name.dat").split(" ")[0]);
		assertEquals("Wri", Harness.run("mtype", "-i", image.getPath(), "::/Sub/Written b.tx"));
		File copy = new File(image.getParentFile(), "copy.dat");
		Harness.run("mcopy", "-n", "-i", image.getPath(), "::/Sub/Written Long Name.dat",
				copy.getPath());
		assertArrayEquals(data, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void makesAFolder() throws Exception {
		mount(image);
		// Folders are made both in a subfolder and in the root.
		assertTrue(new PowerDriveFile("/PowerDrive/Sub/New Folder").mkdirs());
		assertTrue(new PowerDriveFile("/PowerDrive/Fresh").mkdirs());
		Harness.fsck(image);
		assertTrue(mdir("/Sub").get("New Folder").startsWith("dir"));
		assertTrue(mdir("/").get("Fresh").startsWith("dir"));
		// A new folder must list nothing, with its dot entries hidden.
		assertEquals(0, new PowerDriveFile("/PowerDrive/Sub/New Folder").listFiles().length);
	}

	@Test
	public void deletesAFileAndAFolderWithContents() throws Exception {
		mount(image);
		// A file with a long name is deleted, so its long-name entries must go along with the
		// short entry.
		assertTrue(new PowerDriveFile("/PowerDrive/Long Mixed Name.txt").deleteEntry());
		for (File entry : new PowerDriveFile("/PowerDrive").listFiles()) {
			if (entry.getName().equals("Sub") || entry.getName().equals("Empty")) {
				((PowerDriveFile) entry).deleteRecursive();
			}
		}
		Harness.fsck(image);
		// Only the untouched A.TXT is left, and its content must survive the other deletions.
		assertEquals(new java.util.TreeSet<String>(Arrays.asList("A.TXT")), mdir("/").keySet());
		assertEquals(mdir("/"), listed("/PowerDrive"));
		assertEquals("hello\n", Harness.run("mtype", "-i", image.getPath(), "::/A.TXT"));
	}
}
