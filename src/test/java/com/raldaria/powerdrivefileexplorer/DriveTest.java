/*
 * Runs the drive features end to end. Harness builds a FAT image with the mmd and mcopy commands,
 * attaches it as a USB accessory and starts HomeActivity. Each test acts through the views, then
 * checks the drive with mdir, mtype and Harness.fsck, and the local side with java.nio.file.
 * Harness.settle, runNext or runNextInBackground run the work the app queues, so each test decides
 * when that work happens. The cancel tests use this to tap Cancel while the work is held on the
 * FatVolume monitor. After each test, the descriptor left in UsbAccessoryManager's static field is
 * closed.
 */
package com.raldaria.powerdrivefileexplorer;

import static com.raldaria.powerdrivefileexplorer.Harness.click;
import static com.raldaria.powerdrivefileexplorer.Harness.home;
import static com.raldaria.powerdrivefileexplorer.Harness.longPress;
import static com.raldaria.powerdrivefileexplorer.Harness.settle;
import static com.raldaria.powerdrivefileexplorer.Harness.text;
import static com.raldaria.powerdrivefileexplorer.Harness.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;
import android.widget.ImageView;

import com.raldaria.powerdrivefileexplorer.activity.HomeActivity;
import com.raldaria.powerdrivefileexplorer.b.UsbAccessoryManager;
import com.raldaria.powerdrivefileexplorer.model.FileSelection;
import com.raldaria.powerdrivefileexplorer.view.StorageTabView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;

/** The drive jobs, run from HomeActivity on a FAT image attached as the accessory. */
@RunWith(RobolectricTestRunner.class)
public class DriveTest {
	/**
	 * The intent action the permission receivers are registered for; the permission test counts
	 * those receivers and broadcasts this action to finish connecting.
	 */
	private static final String PERMISSION = "demo.com.AFDiskProSDK.USB_PERMISSION";
	private File local;
	private File image;
	/**
	 * 5 KiB of bytes from a fixed Random seed, so every run writes the same photo and the bytes
	 * read back can be compared exactly.
	 */
	private byte[] photo;
	/**
	 * Kept so a test can pause and resume the activity, which calls connect again.
	 */
	private ActivityController<HomeActivity> controller;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		local = Harness.mountLocal(Harness.newDir("sdcard"));
		Harness.write(new File(local, "local.txt"), "local");
		// Each test starts from a fresh image, so changes made by one test never reach another.
		image = Harness.fatImage(16);
		File dir = image.getParentFile();
		photo = new byte[5 * 1024];
		new Random(5).nextBytes(photo);
		Files.write(new File(dir, "photo").toPath(), photo);
		Harness.write(new File(dir, "note"), "note");
		String i = image.getPath();
		// Folder and file names with spaces and lower case cannot be stored as plain 8.3 names, so
		// the browse and copy tests also go through long names; NOTES.TXT is the one plain 8.3
		// entry.
		Harness.run("mmd", "-i", i, "::/Photos Folder", "::/Docs", "::/Docs/Inner");
		Harness.run("mcopy", "-i", i, new File(dir, "photo").getPath(), "::/Photos Folder/Beach Day.jpg");
		Harness.run("mcopy", "-i", i, new File(dir, "note").getPath(), "::/NOTES.TXT");
		Harness.run("mcopy", "-i", i, new File(dir, "note").getPath(), "::/Docs/Inner/Deep Note.txt");
	}

	@After
	public void closeDrive() throws Exception {
		// The descriptor lives in a static field, so it outlives the activity; closing it here
		// keeps it from staying open after the test. It is null when no drive was mounted or after
		// a detach.
		ParcelFileDescriptor descriptor = (ParcelFileDescriptor) descriptorField();
		if (descriptor != null) {
			descriptor.close();
		}
	}

	/**
	 * The model string decides whether the app mounts the accessory, and granted decides whether
	 * USB permission is already held when the activity starts.
	 */
	private HomeActivity attachAndStart(String model, boolean granted) throws Exception {
		Harness.attachDrive(image, model, granted);
		controller = Harness.start();
		return controller.get();
	}

	private static File drive() {
		return Harness.accessoryFile();
	}

	/**
	 * Lists a drive folder with mdir; the folder is given without the "::" drive prefix, for
	 * example "/Docs".
	 */
	private static String mdir(String folder) throws Exception {
		return Harness.run("mdir", "-i", drive().getPath(), "::" + folder);
	}

	/**
	 * Matches on storageName and not on the visible title, because the drive tab is told apart by
	 * its external-memory name.
	 */
	private static boolean driveTabShown() {
		for (StorageTabView tab : home().tabViews) {
			if (tab.storageName.equals(text(R.string.memory_external))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * settle after the click lets any work the click queued finish before the test checks the
	 * result.
	 */
	private static void action(HomeActivity activity, int id) {
		activity.findViewById(id).performClick();
		settle();
	}

	private static void confirm() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)
				.performClick();
		settle();
	}

	/**
	 * The field is static, so get(null) reads it with no instance; setAccessible is needed because
	 * the field is private.
	 */
	private static Object descriptorField() throws Exception {
		Field field = UsbAccessoryManager.class.getDeclaredField("accessoryDescriptor");
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void attachMountsAndShowsDriveRootThenBrowse() throws Exception {
		HomeActivity activity = attachAndStart("AFDisk", true);
		assertEquals(text(R.string.usb_connected), toast());
		assertTrue(driveTabShown());
		// The drive tab is first in tabViews; the view just before it in storageTabs must be an
		// ImageView, which goes away with the tab on detach.
		int drivePosition = home().storageTabs.indexOfChild(home().tabViews.getFirst());
		assertTrue(home().storageTabs.getChildAt(drivePosition - 1) instanceof ImageView);
		assertEquals("/PowerDrive", home().rootDir.toString());
		assertEquals(Arrays.asList("Docs", "Photos Folder", "NOTES.TXT"), Harness.labels());
		FileSelection notes = (FileSelection) FileExplorer.getInstance().getFileItems().get(2);
		// NOTES.TXT holds 4 bytes: 4 / 1024 is about 0.004, which prints as 0.00 at two decimals.
		assertEquals("0.00KB", notes.getInfo()[0] + notes.getInfo()[1]);
		java.util.regex.Matcher date = java.util.regex.Pattern.compile(
				"NOTES +TXT +4 (\\d+)-(\\d+)-(\\d+) +(\\d+):(\\d+)").matcher(mdir("/"));
		assertTrue(date.find());
		assertEquals(Integer.parseInt(date.group(1)) + "." + Integer.parseInt(date.group(2)) + "."
				+ Integer.parseInt(date.group(3)) + "  " + Integer.parseInt(date.group(4)) + ":"
				+ Integer.parseInt(date.group(5)), notes.getDateText());

		click("Photos Folder");
		assertEquals(Arrays.asList("Beach Day.jpg"), Harness.labels());
		FileSelection beach = (FileSelection) FileExplorer.getInstance().getFileItems().get(0);
		// 5 * 1024 bytes divided by 1024 gives exactly 5.00KB.
		assertEquals("5.00KB", beach.getInfo()[0] + beach.getInfo()[1]);
		activity.findViewById(R.id.iv_back).performClick();
		assertEquals(Arrays.asList("Docs", "Photos Folder", "NOTES.TXT"), Harness.labels());
	}

	@Test
	public void permissionAskedOnceThenBroadcastConnects() throws Exception {
		attachAndStart("AFDisk", false);
		assertFalse(driveTabShown());
		// The resume runs connect a second time while permission is still missing; the test
		// expects two receivers for the permission action after that.
		controller.pause().resume();
		assertEquals(2, shadowOf(RuntimeEnvironment.getApplication())
				.getReceiversForIntent(new Intent(PERMISSION)).size());
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.USB_SERVICE);
		// Grants permission to the one attached accessory, then sends the permission broadcast the
		// receivers wait for; settle runs the mount it starts.
		shadowOf(usb).grantPermission(usb.getAccessoryList()[0]);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(PERMISSION));
		settle();
		assertTrue(driveTabShown());
		assertEquals("/PowerDrive", home().rootDir.toString());
	}

	@Test
	public void accessoryOfAnotherModelIsNotMounted() throws Exception {
		attachAndStart("Other", true);
		assertFalse(driveTabShown());
		assertFalse(FileExplorer.getInstance().isAccessoryConnected());
		assertEquals(Arrays.asList("local.txt"), Harness.labels());
	}

	@Test
	public void openDriveFileCopiesItLocallyFirst() throws Exception {
		attachAndStart("AFDisk", true);
		click("Photos Folder");
		click("Beach Day.jpg");
		// Opening a drive file first copies it into tempPowerDrive under the local root, and the
		// viewer is then pointed at that copy, not at the drive.
		File copy = new File(local, "tempPowerDrive/Beach Day.jpg");
		assertArrayEquals(photo, Files.readAllBytes(copy.toPath()));
		Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(copy), view.getData());
		assertEquals("image/jpeg", view.getType());
	}

	@Test
	public void cancelOpeningRemovesThePartialCopy() throws Exception {
		attachAndStart("AFDisk", true);
		click("Photos Folder");
		// Clicks the row without a full settle and only idles the main looper, so the background
		// copy is still queued when the cancel helper takes over.
		shadowOf(home().fileList).performItemClick(0);
		ShadowLooper.idleMainLooper();
		File copy = new File(local, "tempPowerDrive/Beach Day.jpg");
		cancelOnceTheWorkWaitsForTheVolume();
		// After a cancel, the partial copy is deleted, a read-failure toast is shown and the
		// progress dialog is dismissed.
		assertFalse(copy.exists());
		assertEquals(text(R.string.openfile_fail_reading), toast());
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}

	/**
	 * Runs the queued work on a thread of its own and taps the progress dialog's cancel button
	 * while the volume is held, which keeps the work from reaching the drive until the cancel is in.
	 */
	private static void cancelOnceTheWorkWaitsForTheVolume() throws Exception {
		// The worker is started while this thread holds the volume monitor. BLOCKED means it is
		// waiting on a monitor, so Cancel is pressed before the worker can touch the drive; the
		// lock is released at the closing brace and join waits for the worker to finish.
		Thread worker;
		synchronized (FileExplorer.getInstance().getFatVolume()) {
			worker = Harness.runNextInBackground();
			while (worker.getState() != Thread.State.BLOCKED) {
				Thread.sleep(5);
			}
			// Idling the main looper inside the synchronized block delivers the cancel before the
			// worker can take the volume.
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE)
					.performClick();
			ShadowLooper.idleMainLooper();
		}
		worker.join();
		settle();
	}

	/** Moves the row to the other tab, cancels once the move waits for the volume. */
	private static void moveAndCancel(HomeActivity activity, String label) throws Exception {
		// A long press selects the row. The move action switches to the other storage tab as the
		// target, and confirming queues the work.
		longPress(label);
		action(activity, R.id.relativelayout_moveto);
		activity.findViewById(R.id.textview_ensure_copy).performClick();
		// Runs one queued step on this thread, so the next queued item is what the cancel helper
		// runs on its own thread.
		Harness.runNext();
		cancelOnceTheWorkWaitsForTheVolume();
		assertEquals(text(R.string.move_failed), toast());
	}

	@Test
	public void cancelledMovesBothWaysKeepTheirSources() throws Exception {
		File folder = new File(local, "Up Folder");
		Harness.write(new File(folder, "Up File.bin"), "up");
		HomeActivity activity = attachAndStart("AFDisk", true);
		moveAndCancel(activity, "NOTES.TXT");
		// The drive tab is first in tabViews and the local tab is last. Each move switches to the
		// other tab, so this click returns to the drive before the next move.
		home().tabViews.getFirst().performClick();
		moveAndCancel(activity, "Docs");
		// Both drive sources, including a file two folders down in Docs, still hold their old
		// content after the cancelled moves.
		assertEquals("note", Harness.run("mtype", "-i", drive().getPath(), "::/NOTES.TXT"));
		assertEquals("note", Harness.run("mtype", "-i", drive().getPath(), "::/Docs/Inner/Deep Note.txt"));

		moveAndCancel(activity, "local.txt");
		home().tabViews.getLast().performClick();
		moveAndCancel(activity, "Up Folder");
		assertEquals("up", new String(Files.readAllBytes(new File(folder, "Up File.bin").toPath())));
		assertEquals("local", new String(Files.readAllBytes(new File(local, "local.txt").toPath())));
		// fsck confirms that the cancelled writes from local to drive left the FAT image
		// consistent.
		Harness.fsck(drive());
	}

	@Test
	public void moveToAFullDriveFailsAndKeepsTheSource() throws Exception {
		File big = new File(local, "big.bin");
		Files.write(big.toPath(), new byte[100 * 1024]);
		// The filler takes all of the 20 MiB volume but a few KB, less than big.bin needs.
		File filler = new File(image.getParentFile(), "filler");
		// 20766720 bytes is the size the comment above relies on; big.bin needs 100 * 1024 bytes,
		// more than the space left.
		Files.write(filler.toPath(), new byte[20766720]);
		Harness.run("mcopy", "-i", image.getPath(), filler.getPath(), "::/FILLER");
		HomeActivity activity = attachAndStart("AFDisk", true);
		home().tabViews.getLast().performClick();
		longPress("big.bin");
		action(activity, R.id.relativelayout_moveto);
		action(activity, R.id.textview_ensure_copy);
		assertEquals(text(R.string.move_failed), toast());
		// A failed move must not delete the source: big.bin keeps all 102400 bytes.
		assertEquals(100 * 1024, big.length());
		Harness.fsck(drive());
	}

	@Test
	public void detachRemovesTabAndClosesDescriptorThenAttachAgain() throws Exception {
		attachAndStart("AFDisk", true);
		int children = home().storageTabs.getChildCount();
		ParcelFileDescriptor descriptor = (ParcelFileDescriptor) descriptorField();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED));
		settle();
		assertEquals(text(R.string.usb_detached), toast());
		assertEquals(local, home().rootDir);
		assertEquals(Arrays.asList("local.txt"), Harness.labels());
		assertFalse(driveTabShown());
		// Detaching removes two children from storageTabs: the drive tab and the ImageView placed
		// before it.
		assertEquals(children - 2, home().storageTabs.getChildCount());
		assertNull(descriptorField());
		// The old descriptor was closed, not just dropped: its FileDescriptor is no longer valid.
		assertFalse(descriptor.getFileDescriptor().valid());

		// The accessory is still attached in the shadow UsbManager, so the next resume mounts it
		// again with no new permission step.
		controller.pause().resume();
		settle();
		assertTrue(driveTabShown());
		assertEquals(Arrays.asList("Docs", "Photos Folder", "NOTES.TXT"), Harness.labels());
	}

	@Test
	public void renameOnDriveIsRefused() throws Exception {
		HomeActivity activity = attachAndStart("AFDisk", true);
		longPress("NOTES.TXT");
		action(activity, R.id.relativelayout_rename);
		assertEquals(text(R.string.rename_support), toast());
	}

	@Test
	public void deleteDriveFileAndFolderWithContents() throws Exception {
		HomeActivity activity = attachAndStart("AFDisk", true);
		// Two long presses select two rows, so one delete removes both a folder with nested
		// contents and a file.
		longPress("Docs");
		longPress("NOTES.TXT");
		action(activity, R.id.relativelayout_delete);
		confirm();
		assertEquals(text(R.string.delete_succeed), toast());
		assertEquals(Arrays.asList("Photos Folder"), Harness.labels());
		String root = mdir("/");
		assertFalse(root.contains("Docs") || root.contains("NOTES"));
		Harness.fsck(drive());
	}

	private static void newFolder(HomeActivity activity, String name) {
		Harness.menu(activity, R.id.title_more_createnewfile);
		((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(name);
		confirm();
	}

	@Test
	public void newFolderOnDriveAtRootAndInSubfolder() throws Exception {
		HomeActivity activity = attachAndStart("AFDisk", true);
		newFolder(activity, "Root Made");
		assertEquals(text(R.string.title_more_instruction_create_succeed), toast());
		assertTrue(Harness.labels().contains("Root Made"));
		click("Docs");
		newFolder(activity, "Inside Made");
		assertEquals(Arrays.asList("Inner", "Inside Made"), Harness.labels());
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		String root = mdir("/");
		// The folder record must carry a DIR marker and today's date on the same mdir line as its
		// name; [^\n]* keeps the match from crossing lines.
		assertTrue(root, java.util.regex.Pattern.compile("<DIR> +" + today + " [^\n]*Root Made")
				.matcher(root).find());
		assertTrue(mdir("/Docs").contains("Inside Made"));
		Harness.fsck(drive());
	}

	@Test
	public void copyDriveToLocalAndMoveLocalToDrive() throws Exception {
		File folder = new File(local, "Up Folder");
		Harness.write(new File(folder, "Sub/Up File.bin"), "up");
		HomeActivity activity = attachAndStart("AFDisk", true);
		longPress("Docs");
		longPress("NOTES.TXT");
		action(activity, R.id.relativelayout_copyto);
		// Choosing copy switches the view to the other storage, which is local here, as the
		// target.
		assertEquals(local, home().rootDir);
		action(activity, R.id.textview_ensure_copy);
		assertEquals(text(R.string.copy_succeed), toast());
		assertEquals("note", new String(Files.readAllBytes(new File(local, "Docs/Inner/Deep Note.txt")
				.toPath())));
		// A copy leaves the source in place, unlike a move: the drive still lists NOTES.
		assertEquals("note", new String(Files.readAllBytes(new File(local, "NOTES.TXT").toPath())));
		assertTrue(mdir("/").contains("NOTES"));

		longPress("Up Folder");
		longPress("local.txt");
		action(activity, R.id.relativelayout_moveto);
		assertEquals("/PowerDrive", home().rootDir.toString());
		action(activity, R.id.textview_ensure_copy);
		assertEquals(text(R.string.move_succeed), toast());
		assertFalse(folder.exists());
		assertFalse(new File(local, "local.txt").exists());
		// The move copies the folder tree with its nested Sub folder onto the drive and then
		// deletes the local sources.
		assertEquals("up", Harness.run("mtype", "-i", drive().getPath(), "::/Up Folder/Sub/Up File.bin"));
		assertEquals("local", Harness.run("mtype", "-i", drive().getPath(), "::/local.txt"));
		Harness.fsck(drive());
	}

	@Test
	public void moveDriveToLocalAndOverwriteOnDrive() throws Exception {
		Harness.write(new File(local, "NOTES.TXT"), "newer notes");
		HomeActivity activity = attachAndStart("AFDisk", true);
		home().tabViews.getLast().performClick();
		longPress("NOTES.TXT");
		action(activity, R.id.relativelayout_copyto);
		action(activity, R.id.textview_ensure_copy);
		// Copying onto a name that already exists shows a same-file dialog; confirming overwrites
		// the drive copy with the local text.
		assertEquals(text(R.string.fileoperation_exist_samefile),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		confirm();
		assertEquals(text(R.string.copy_succeed), toast());
		assertEquals("newer notes", Harness.run("mtype", "-i", drive().getPath(), "::/NOTES.TXT"));
		Harness.fsck(drive());

		// The earlier copy switched the view to the drive, so Photos Folder is a drive row here
		// and moving it targets the local storage.
		longPress("Photos Folder");
		action(activity, R.id.relativelayout_moveto);
		action(activity, R.id.textview_ensure_copy);
		assertEquals(text(R.string.move_succeed), toast());
		assertArrayEquals(photo, Files.readAllBytes(new File(local, "Photos Folder/Beach Day.jpg")
				.toPath()));
		assertFalse(mdir("/").contains("Photos Folder"));
		Harness.fsck(drive());
	}

	@Test
	public void copyWithinDriveIsRefused() throws Exception {
		HomeActivity activity = attachAndStart("AFDisk", true);
		longPress("NOTES.TXT");
		action(activity, R.id.relativelayout_copyto);
		home().tabViews.getFirst().performClick();
		click("Docs");
		// The source and the target are both on the drive, so the app refuses the copy, leaves
		// copy mode and writes nothing into Docs.
		action(activity, R.id.textview_ensure_copy);
		assertEquals(text(R.string.extstorage_copytoself), toast());
		assertFalse(FileExplorer.getInstance().isCopyMode());
		assertFalse(mdir("/Docs").contains("NOTES"));
	}

	@Test
	public void aboutShowsTheDriveVersion() throws Exception {
		HomeActivity activity = attachAndStart("AFDisk", true);
		Harness.menu(activity, R.id.title_more_about);
		CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		// The fourth About item is the version label followed by the version string the mounted
		// drive reports.
		assertEquals(text(R.string.title_more_about_versionofAFDisk) + "DiskIo stand-in 1.0.0",
				items[3].toString());
	}
}
