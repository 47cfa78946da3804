/*
 * These tests drive HomeActivity under Robolectric through the operation panel and the more menu,
 * over two volumes: the phone's own storage, and extSdCard with 2000 blocks of which 1000 are
 * free. Each test writes files, starts the activity, selects rows by long-pressing them, taps
 * buttons and answers dialogs. It then checks the disk, the latest toast, the list labels and the
 * selection state. The helpers that click call settle afterwards, so queued AsyncTask work and
 * main-thread posts have finished before any assert.
 */
package com.raldaria.powerdrivefileexplorer;

import static com.raldaria.powerdrivefileexplorer.Harness.click;
import static com.raldaria.powerdrivefileexplorer.Harness.home;
import static com.raldaria.powerdrivefileexplorer.Harness.longPress;
import static com.raldaria.powerdrivefileexplorer.Harness.settle;
import static com.raldaria.powerdrivefileexplorer.Harness.text;
import static com.raldaria.powerdrivefileexplorer.Harness.toast;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.raldaria.powerdrivefileexplorer.activity.HomeActivity;
import com.raldaria.powerdrivefileexplorer.view.CopyToView;
import com.raldaria.powerdrivefileexplorer.view.FileOperationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class OperateTest {
	private File local;
	private File sd;
	/**
	 * This is set by start(), which each test must call before any helper that uses the activity.
	 */
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		local = Harness.mountLocal(Harness.newDir("sdcard"));
		// The second volume gives copy and move a different root to go to.
		sd = Harness.addVolume(Harness.newDir("extSdCard"), 2000, 1000);
	}

	private void start() {
		activity = Harness.start().get();
	}

	private void action(int id) {
		activity.findViewById(id).performClick();
		// settle runs whatever the click queued, so the asserts see the finished result.
		settle();
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void press(int button) {
		dialog().getButton(button).performClick();
		settle();
	}

	private static boolean marked(int position) {
		// selectedStates holds one Boolean for each row position; the cast unboxes it.
		return (Boolean) FileExplorer.getInstance().getFileListAdapter().selectedStates
				.get(position);
	}

	private View panel() {
		// This container's first child is the bar on show: a FileOperationView normally, or a
		// CopyToView during copy or move.
		return activity.findViewById(R.id.ll_fileoperation);
	}

	/**
	 * Checks that the panel is one bar, 48dp high, across the window, its buttons sharing the width
	 * evenly, and that the list above it keeps the rest of the height (listHeight without the panel).
	 */
	private void assertBarBelowList(int listHeight, int... buttons) {
		View bar = ((android.view.ViewGroup) panel()).getChildAt(0);
		int width = activity.getWindow().getDecorView().getWidth();
		// 48dp becomes pixels through the display density, rounded; at density 1.5 that is 72 px.
		assertEquals(Math.round(48 * activity.getResources().getDisplayMetrics().density),
				bar.getHeight());
		assertEquals(width, bar.getWidth());
		// listHeight is measured while the panel is hidden, so the list must shrink by exactly the
		// bar's height.
		assertEquals(listHeight - bar.getHeight(), home().fileList.getHeight());
		for (int button : buttons) {
			// A tolerance of 1 px allows for uneven division; for example, 320 px over 6 buttons
			// is 53.3, so each button may be 53 or 54 px wide.
			assertEquals(width / buttons.length, activity.findViewById(button).getWidth(), 1);
			assertEquals(bar.getHeight(), activity.findViewById(button).getHeight());
		}
	}

	private PopupMenu openMenu() {
		activity.findViewById(R.id.iv_more).performClick();
		// This opens the popup without picking an item, so a test can read whether items are
		// enabled.
		return ShadowPopupMenu.getLatestPopupMenu();
	}

	private void menu(int itemId) {
		Harness.menu(activity, itemId);
	}

	private static String read(File file) throws Exception {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void longPressSelectsAndSelectAllToggles() throws Exception {
		Harness.write(new File(local, "a.txt"), "a");
		Harness.write(new File(local, "b.txt"), "b");
		Harness.write(new File(local, "c.txt"), "c");
		start();
		assertEquals(View.GONE, panel().getVisibility());
		// The height is taken while the panel is hidden, as the base for assertBarBelowList.
		int listHeight = home().fileList.getHeight();

		longPress("b.txt");
		// A second long press on the same row leaves it selected; b.txt stays marked at position
		// 1.
		longPress("b.txt");
		assertBarBelowList(listHeight, R.id.relativelayout_seletedallfile,
				R.id.relativelayout_rename, R.id.relativelayout_copyto, R.id.relativelayout_moveto,
				R.id.relativelayout_shareinemail, R.id.relativelayout_delete);
		assertTrue(marked(1));
		assertFalse(marked(0));
		assertEquals(Arrays.asList(1), FileExplorer.getInstance().getSelectedPositions());
		assertEquals(View.VISIBLE, panel().getVisibility());
		assertTrue(((android.view.ViewGroup) panel()).getChildAt(0) instanceof FileOperationView);

		// The first tap of select-all marks all three rows, and the second tap at 604 clears them
		// all.
		action(R.id.relativelayout_seletedallfile);
		assertTrue(marked(0) && marked(1) && marked(2));
		assertEquals(Arrays.asList(0, 1, 2), FileExplorer.getInstance().getSelectedPositions());
		action(R.id.relativelayout_seletedallfile);
		assertFalse(marked(0) || marked(1) || marked(2));
		assertTrue(FileExplorer.getInstance().getSelectedPositions().isEmpty());
	}

	@Test
	public void backClosesPanelAndLaterDeleteTakesOnlyNewSelection() throws Exception {
		File a = Harness.write(new File(local, "a.txt"), "a");
		File c = Harness.write(new File(local, "c.txt"), "c");
		start();
		longPress("a.txt");
		// Back only closes the panel and clears the marks; the activity must not finish.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, panel().getVisibility());
		assertFalse(marked(0));
		assertFalse(activity.isFinishing());

		// After back, a.txt must not stay selected, so only c.txt is deleted.
		longPress("c.txt");
		action(R.id.relativelayout_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(a.exists());
		assertFalse(c.exists());
	}

	@Test
	public void renameOneSelectedRow() throws Exception {
		File a = Harness.write(new File(local, "a.txt"), "a");
		File b = Harness.write(new File(local, "b.txt"), "b");
		File c = Harness.write(new File(local, "c.txt"), "c");
		start();
		longPress("a.txt");
		action(R.id.relativelayout_rename);
		// The rename dialog's view is an EditText that starts with the current name.
		EditText name = (EditText) shadowOf(dialog()).getView();
		assertEquals("a.txt", name.getText().toString());
		name.setText("");
		// OK is disabled while the name is empty.
		assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		name.setText("z.txt");
		assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		press(AlertDialog.BUTTON_POSITIVE);

		assertEquals(text(R.string.rename_successed), toast());
		assertFalse(a.exists());
		assertEquals("a", read(new File(local, "z.txt")));
		// The list is sorted again, so z.txt moves to the end.
		assertEquals(Arrays.asList("b.txt", "c.txt", "z.txt"), Harness.labels());
		assertEquals(View.GONE, panel().getVisibility());

		// No row stays selected after the rename: deleting c.txt leaves b.txt, now first, alone.
		longPress("c.txt");
		action(R.id.relativelayout_delete);
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(c.exists());
		assertTrue(b.exists());
	}

	@Test
	public void renameRefusedWithNoneOrSeveralRows() throws Exception {
		Harness.write(new File(local, "a.txt"), "a");
		Harness.write(new File(local, "b.txt"), "b");
		start();
		longPress("a.txt");
		longPress("b.txt");
		// With two rows selected, rename is refused with the rename_overfiles toast.
		action(R.id.relativelayout_rename);
		assertEquals(text(R.string.rename_overfiles), toast());
		action(R.id.relativelayout_seletedallfile);
		// Tapping select-all twice leaves nothing selected, so rename and delete each show their
		// no-selection toast.
		action(R.id.relativelayout_seletedallfile);
		action(R.id.relativelayout_rename);
		assertEquals(text(R.string.rename_seletefile), toast());
		action(R.id.relativelayout_delete);
		assertEquals(text(R.string.delete_seletefile), toast());
	}

	@Test
	public void deleteFilesAndFoldersWithContents() throws Exception {
		File dir = Harness.write(new File(local, "dir/sub/x.txt"), "x").getParentFile()
				.getParentFile();
		File a = Harness.write(new File(local, "a.txt"), "a");
		Harness.write(new File(local, "keep.txt"), "k");
		start();
		longPress("dir");
		longPress("a.txt");
		action(R.id.relativelayout_delete);
		// The title is the two strings with the count of selected rows, 2, between them.
		assertEquals(text(R.string.delete_alertdialog_title1) + 2
				+ text(R.string.delete_alertdialog_title2), shadowOf(dialog()).getTitle());
		// The free space is lowered to 900 blocks before confirming, so the size label refreshed
		// after the delete shows the new figure.
		ShadowStatFs.registerStats(local, Harness.BLOCKS, 900, 900);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		// The click alone only queues the delete, so the progress dialog shows until settle runs
		// the work.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		settle();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(text(R.string.delete_succeed), toast());
		assertFalse(dir.exists());
		assertFalse(a.exists());
		assertEquals(Arrays.asList("keep.txt"), Harness.labels());
		// Used over total with 4096-byte blocks: (1000 − 900) × 4096 = 409600 B = 400.00KB, and
		// 1000 × 4096 = 4096000 B ≈ 3.91MB.
		assertEquals("400.00KB/3.91MB", ((android.widget.TextView) activity
				.findViewById(R.id.textview_memorysizerate)).getText().toString());
		assertEquals(View.GONE, panel().getVisibility());
		assertTrue(FileExplorer.getInstance().getSelectedPositions().isEmpty());
	}

	@Test
	public void newFolderFromMoreMenu() throws Exception {
		Harness.write(new File(local, "a.txt"), "a");
		start();
		menu(R.id.title_more_createnewfile);
		EditText name = (EditText) shadowOf(dialog()).getView();
		// OK stays disabled until a name is typed.
		assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		name.setText("New");
		assertTrue(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(new File(local, "New").isDirectory());
		// The new folder is listed before the file, because folders come first.
		assertEquals(Arrays.asList("New", "a.txt"), Harness.labels());
		assertEquals(text(R.string.title_more_instruction_create_succeed), toast());

		menu(R.id.title_more_createnewfile);
		((EditText) shadowOf(dialog()).getView()).setText("New");
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(text(R.string.title_more_instruction_create_failed), toast());
	}

	@Test
	public void copyToOtherVolumeSkipsSameNameOnCancel() throws Exception {
		Harness.write(new File(local, "a.txt"), "new a");
		Harness.write(new File(local, "dir/x.txt"), "x");
		Harness.write(new File(sd, "a.txt"), "old a");
		start();
		int listHeight = home().fileList.getHeight();
		longPress("a.txt");
		longPress("dir");
		action(R.id.relativelayout_copyto);
		// The copy bar has two buttons that share the width.
		assertBarBelowList(listHeight, R.id.textview_cancel_copy, R.id.textview_ensure_copy);
		// Copy mode moves the view to the other volume on its own.
		assertEquals(sd, home().rootDir);
		assertEquals(text(R.string.copy_seletedfile), toast());
		assertTrue(((android.view.ViewGroup) panel()).getChildAt(0) instanceof CopyToView);
		assertTrue(FileExplorer.getInstance().isCopyMode());

		action(R.id.textview_ensure_copy);
		assertEquals(text(R.string.fileoperation_exist_samefile), shadowOf(dialog()).getTitle());
		// The negative answer skips a.txt, which already exists on sd, while dir is still copied.
		press(AlertDialog.BUTTON_NEGATIVE);

		assertEquals("old a", read(new File(sd, "a.txt")));
		assertEquals("x", read(new File(sd, "dir/x.txt")));
		assertTrue(new File(local, "dir/x.txt").exists());
		assertEquals(text(R.string.copy_succeed), toast());
		assertFalse(FileExplorer.getInstance().isCopyMode());
		// The list now shows sd, with the copied dir ahead of the old a.txt.
		assertEquals(Arrays.asList("dir", "a.txt"), Harness.labels());
		assertEquals(View.GONE, panel().getVisibility());
	}

	@Test
	public void moveBetweenFoldersOfOneVolumeOverwritesOnConfirm() throws Exception {
		File srcA = Harness.write(new File(local, "src/a.txt"), "new a");
		File srcB = Harness.write(new File(local, "src/b.txt"), "b");
		Harness.write(new File(local, "dst/a.txt"), "old a");
		start();
		click("src");
		longPress("a.txt");
		action(R.id.relativelayout_seletedallfile);
		action(R.id.relativelayout_moveto);
		assertEquals(text(R.string.move_seletedfile), toast());
		// This takes whichever of the two tabs carries the local storage label, since their order
		// is not fixed.
		View localTab = home().tabViews.get(0).storageName.equals("本地盘")
				? home().tabViews.get(0) : home().tabViews.get(1);
		localTab.performClick();
		click("dst");
		action(R.id.textview_ensure_copy);
		// The positive answer overwrites dst/a.txt with the moved file.
		press(AlertDialog.BUTTON_POSITIVE);

		assertEquals("new a", read(new File(local, "dst/a.txt")));
		assertEquals("b", read(new File(local, "dst/b.txt")));
		assertFalse(srcA.exists());
		assertFalse(srcB.exists());
		assertEquals(text(R.string.move_succeed), toast());
		// The list shows dst, which holds both moved files.
		assertEquals(Arrays.asList("a.txt", "b.txt"), Harness.labels());
	}

	@Test
	public void moveIntoAFolderRemovedMeanwhileFailsAndKeepsTheSources() throws Exception {
		File a = Harness.write(new File(local, "a.txt"), "a");
		File x = Harness.write(new File(local, "dir/x.txt"), "x");
		File gone = new File(sd, "gone");
		gone.mkdir();
		start();
		longPress("a.txt");
		longPress("dir");
		action(R.id.relativelayout_moveto);
		click("gone");
		// The target folder is removed after it was entered but before the move is confirmed.
		gone.delete();
		action(R.id.textview_ensure_copy);
		assertEquals(text(R.string.move_failed), toast());
		assertEquals("a", read(a));
		// A failed move must leave both the file and the folder at their source, unchanged.
		assertEquals("x", read(x));
	}

	@Test
	public void cancelButtonsEndCopyWithNothingCopied() throws Exception {
		Harness.write(new File(local, "a.txt"), "a");
		start();
		longPress("a.txt");
		action(R.id.relativelayout_copyto);
		// Cancel ends copy mode, hides the panel and clears the selection.
		action(R.id.textview_cancel_copy);
		assertFalse(FileExplorer.getInstance().isCopyMode());
		assertEquals(View.GONE, panel().getVisibility());
		assertTrue(FileExplorer.getInstance().getSelectedFiles().isEmpty());

		// With two tabs, size − 1 − index gives the other tab (0 becomes 1, and 1 becomes 0),
		// which goes back to the volume where a.txt is listed.
		home().tabViews.get(home().tabViews.size() - 1 - home().tabViews.indexOf(home().currentTab))
				.performClick();
		longPress("a.txt");
		action(R.id.relativelayout_copyto);
		activity.findViewById(R.id.textview_ensure_copy).performClick();
		// Only one queued task runs, so the dialog it raises is still open to be answered.
		Harness.runNext();
		assertTrue(dialog().isShowing());
		// Answering no here ends the copy as failed, with nothing written to sd.
		dialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		settle();
		assertEquals(text(R.string.copy_failed), toast());
		assertFalse(new File(sd, "a.txt").exists());
		assertFalse(FileExplorer.getInstance().isCopyMode());
	}

	@Test
	public void shareAboutInstructionsAndMenuWhileCopying() throws Exception {
		Harness.write(new File(local, "a.txt"), "a");
		start();
		longPress("a.txt");
		action(R.id.relativelayout_shareinemail);
		Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("text/plain", share.getType());
		assertEquals(text(R.string.app_name), share.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(text(R.string.shareinemail_content), share.getStringExtra(Intent.EXTRA_TEXT));

		menu(R.id.title_more_about);
		// The about dialog lists the app version, the Android release, the phone model and the
		// drive as unconnected, since no accessory is attached.
		assertEquals(Arrays.asList(text(R.string.title_more_about_versionofapp) + "1.0",
				text(R.string.title_more_about_versionofandroid) + Build.VERSION.RELEASE,
				text(R.string.title_more_about_phonemodel) + Build.MODEL,
				text(R.string.title_more_about_versionofAFDisk)
						+ text(R.string.title_more_about_AFDisk_unconnected)),
				Arrays.asList(shadowOf(dialog()).getItems()));

		menu(R.id.title_more_instruction);
		assertEquals(text(R.string.title_more_instruction), shadowOf(dialog()).getTitle());
		assertTrue(dialog().isShowing());

		// New folder is enabled normally and disabled once copy mode starts.
		assertTrue(openMenu().getMenu().findItem(R.id.title_more_createnewfile).isEnabled());
		action(R.id.relativelayout_copyto);
		assertFalse(openMenu().getMenu().findItem(R.id.title_more_createnewfile).isEnabled());
	}

	@Test
	public void exitClearsStateFinishesAndEndsProcess() throws Exception {
		Harness.write(new File(local, "a.txt"), "a");
		start();
		longPress("a.txt");
		action(R.id.relativelayout_copyto);
		SecurityManager previous = System.getSecurityManager();
		// checkExit turns System.exit into an exception so the test process keeps running;
		// checkPermission is left empty so that every other check passes.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}

			@Override
			public void checkPermission(Permission permission) {
			}
		});
		try {
			menu(R.id.title_more_exit);
			// This line is reached only if the menu item never called exit.
			throw new AssertionError("no exit");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// The earlier security manager is put back, whether or not exit was caught.
			System.setSecurityManager(previous);
		}
		// Copy mode, the selection and the file items are all cleared, and finish is called,
		// before the exit call.
		assertTrue(activity.isFinishing());
		assertFalse(FileExplorer.getInstance().isCopyMode());
		assertEquals(Collections.emptyList(), FileExplorer.getInstance().getSelectedFiles());
		assertEquals(Collections.emptyList(), FileExplorer.getInstance().getFileItems());
	}
}
