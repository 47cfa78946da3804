package com.raldaria.powerdrivefileexplorer;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;
import android.widget.ListView;

import com.raldaria.powerdrivefileexplorer.activity.HomeActivity;
import com.raldaria.powerdrivefileexplorer.adapter.FileListAdapter;
import com.raldaria.powerdrivefileexplorer.b.UsbAccessoryManager;
import com.raldaria.powerdrivefileexplorer.model.FileOperationState;
import com.raldaria.powerdrivefileexplorer.model.FileSelection;
import com.raldaria.powerdrivefileexplorer.util.DirectoryStack;
import com.raldaria.powerdrivefileexplorer.view.HomeView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.StorageVolumeBuilder;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Lays out the host for HomeActivity: local volumes, their sizes, the drive and fresh state. */
public final class Harness {
	/**
	 * These are StatFs block counts for the local volume. With Robolectric's 4096-byte blocks,
	 * 1000 blocks is 4,096,000 bytes, shown as 3.91MB.
	 */
	public static final int BLOCKS = 1000;
	public static final int FREE_BLOCKS = 750;

	private Harness() {
	}

	/** Background work of AsyncTasks, queued until settle() runs it. */
	private static final List<Runnable> background = new ArrayList<Runnable>();

	/**
	 * Clears the process-wide singletons that a new process would start without, and sets the app's
	 * clock, which Robolectric starts at 1970, to the machine's time, as a phone's clock is.
	 */
	public static void reset() throws Exception {
		android.os.SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
		// Work left over from an earlier test must not run in this one.
		background.clear();
		// AsyncTask background work is queued here instead of running on a thread, so tests choose
		// when it runs, on their own thread.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		// Fields are found by name, so renaming any of them makes reset() throw
		// NoSuchFieldException.
		setStatic(FileExplorer.class, "fileExplorer", null);
		setStatic(DirectoryStack.class, "instance", null);
		setStatic(DirectoryStack.class, "depth", 0);
		setStatic(FileOperationState.class, "fileOperationState", null);
		setStatic(UsbAccessoryManager.class, "connected", false);
		setStatic(UsbAccessoryManager.class, "permissionPending", false);
		setStatic(UsbAccessoryManager.class, "accessoryDescriptor", null);
	}

	private static void setStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		// Needed for non-public fields; field.set still fails on a final field.
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Mounts dir as the phone's own storage (本地盘), BLOCKS blocks of which FREE_BLOCKS free. */
	public static File mountLocal(File dir) {
		// Both the directory and the mounted state are set, so external storage reads as present.
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return addVolume(dir, BLOCKS, FREE_BLOCKS);
	}

	/** Adds a further mounted volume with its sizes. */
	public static File addVolume(File dir, int blocks, int freeBlocks) {
		dir.mkdirs();
		StorageManager storage = (StorageManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.STORAGE_SERVICE);
		// The volume is registered under the folder's name, which is also its description.
		shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(dir.getName(), dir,
				dir.getName(), Process.myUserHandle(), Environment.MEDIA_MOUNTED).build());
		// Free and available blocks are both set to freeBlocks.
		ShadowStatFs.registerStats(dir, blocks, freeBlocks, freeBlocks);
		return dir;
	}

	public static File newDir(String name) throws IOException {
		// Returns the existing folder when the name was used before, so files already in it stay.
		return RuntimeEnvironment.getTempDirectory().createIfNotExists(name).toFile();
	}

	public static File write(File file, String text) throws IOException {
		// Creates missing parents, so paths like "dir/sub/x.txt" work.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/** Puts a copy of image in as the accessory's file and attaches an accessory of that model. */
	public static void attachDrive(File image, String model, boolean granted) throws IOException {
		// A copy, so the app's writes leave the caller's image as it was. REPLACE_EXISTING is
		// needed since the accessory file's path never changes.
		Files.copy(image.toPath(), accessoryFile().toPath(),
				java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		UsbAccessory accessory = new UsbAccessory("maker", model, "drive", "1.0", "uri", "1");
		UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.USB_SERVICE);
		shadowOf(usb).setAttachedUsbAccessory(accessory);
		// Without the grant the accessory is attached but not yet permitted.
		if (granted) {
			shadowOf(usb).grantPermission(accessory);
		}
	}

	public static File accessoryFile() {
		return new File(RuntimeEnvironment.getTempDirectory()
				.createIfNotExists("usb-accessory").toFile(), "usb-accessory-file");
	}

	public static ActivityController<HomeActivity> start() {
		ActivityController<HomeActivity> controller = Robolectric
				.buildActivity(HomeActivity.class).setup();
		// Runs what setup posted to the main thread, so the list is filled when start() returns.
		ShadowLooper.idleMainLooper();
		return controller;
	}

	/** Runs a command, returning what it printed; it must exit 0. */
	public static String run(String... command) throws Exception {
		// stderr is merged into the output, so a failure message shows both.
		java.lang.Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Reads to the end before waitFor, so a command with long output can't block on a full
		// pipe.
		String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (process.waitFor() != 0) {
			throw new AssertionError(String.join(" ", command) + " failed:\n" + output);
		}
		return output;
	}

	/** A new FAT16 (20 MiB) or FAT32 (33 MiB) image with one sector a cluster. */
	public static File fatImage(int type) throws Exception {
		// createTempFile only picks a unique name. The file is deleted because mkfs.fat -C creates
		// the image itself and won't take an existing file.
		File image = File.createTempFile("drive", ".img", newDir("images"));
		image.delete();
		// Sizes are in 1 KiB blocks with 512-byte sectors. 20480 is 40960 sectors, within FAT16's
		// cluster range. 33792 is 67584 sectors, enough to stay over FAT32's minimum of 65525
		// clusters after the FATs.
		run("mkfs.fat", "-F", String.valueOf(type), "-s", "1", "-C", image.getPath(),
				type == 16 ? "20480" : "33792");
		return image;
	}

	/**
	 * Checks the image with fsck.fat -n, which must find nothing to mend but FAT32's free-cluster
	 * summary in FSInfo, which the driver never kept.
	 */
	public static void fsck(File image) throws Exception {
		java.lang.Process process = new ProcessBuilder("fsck.fat", "-n", image.getPath())
				.redirectErrorStream(true).start();
		String report = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The exit code is ignored: with -n, fsck.fat exits nonzero even for the FSInfo summary
		// alone, so the report decides.
		process.waitFor();
		// Removes the version banner, the "files, clusters" summary and the free-cluster lines.
		// Any line left is a problem.
		String problems = report.replaceAll("(?m)^(fsck.fat .*|.*: \\d+ files, .*|Free cluster summary"
				+ " wrong.*|  Auto-correcting\\.|Leaving filesystem unchanged\\.)$", "");
		if (!problems.trim().isEmpty()) {
			throw new AssertionError(report);
		}
	}

	public static HomeView home() {
		return FileExplorer.getInstance().getHomeView();
	}

	/** Taps the row with this label. */
	public static void click(String label) {
		// The label must be on screen; otherwise indexOf gives -1.
		shadowOf(home().fileList).performItemClick(labels().indexOf(label));
		settle();
	}

	/** Long-presses the row with this label, as the list does. */
	public static void longPress(String label) {
		int position = labels().indexOf(label);
		ListView list = home().fileList;
		// Calls the listener directly with no row view, the position also standing for the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		settle();
	}

	/** Picks an item of the more menu. */
	public static void menu(android.app.Activity activity, int itemId) {
		activity.findViewById(R.id.iv_more).performClick();
		android.widget.PopupMenu popup = org.robolectric.shadows.ShadowPopupMenu.getLatestPopupMenu();
		// Fires the item's listener on the popup that the button opened.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(
				popup.getMenu().findItem(itemId));
		settle();
	}

	public static String toast() {
		return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
	}

	public static String text(int id) {
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Runs the next queued background work and what it posts to the main thread. A task that
	 * cancels itself interrupts the thread it runs on, a worker on a phone: that interrupt is
	 * cleared here, so it stays off the main thread.
	 */
	public static void runNext() {
		// Pending main-thread work runs first, since it may queue what runNext should run.
		ShadowLooper.idleMainLooper();
		// Oldest first; throws when nothing is queued.
		background.remove(0).run();
		Thread.interrupted();
		ShadowLooper.idleMainLooper();
	}

	/** Starts the next queued background work on a thread of its own. */
	public static Thread runNextInBackground() {
		// Not settled: the caller joins the thread and idles the main looper for what it posted.
		Thread thread = new Thread(background.remove(0));
		thread.start();
		return thread;
	}

	/** Runs the queued background work and what it posts to the main thread, until none is left. */
	public static void settle() {
		ShadowLooper.idleMainLooper();
		// Looped, since finished work can queue more.
		while (!background.isEmpty()) {
			runNext();
		}
	}

	/** The labels of the rows the list shows. */
	public static List<String> labels() {
		List<String> labels = new ArrayList<String>();
		FileListAdapter adapter = FileExplorer.getInstance().getFileListAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			labels.add(((FileSelection) adapter.getItem(i)).getLabel());
		}
		return labels;
	}
}
