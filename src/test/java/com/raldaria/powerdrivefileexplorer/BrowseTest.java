/*
 * Drives HomeActivity under Robolectric over plain directories that Harness registers: a local
 * root and an SD volume, plus a third volume in the first test. Each test writes files, starts the
 * activity, then acts through the real views and checks what they show. It covers rows, crumbs,
 * tabs, the up button, the back key, swipes and started intents. The helpers read views straight
 * off Harness.home(), so they only work after Harness.start.
 */
package com.raldaria.powerdrivefileexplorer;

import static com.raldaria.powerdrivefileexplorer.Harness.click;
import static com.raldaria.powerdrivefileexplorer.Harness.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldaria.powerdrivefileexplorer.activity.HomeActivity;
import com.raldaria.powerdrivefileexplorer.util.FileUtils;
import com.raldaria.powerdrivefileexplorer.view.StorageTabView;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
	/**
	 * The local root is the storage HomeActivity shows first, so crumbs start with its name.
	 */
	private File local;
	private File sd;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		// Harness.reset runs before any directory is made, so each test begins from the same
		// Harness state.
		local = Harness.mountLocal(Harness.newDir("sdcard"));
		sd = Harness.addVolume(Harness.newDir("extSdCard"), 2000, 1000);
	}

	/**
	 * Each path-bar child is a TextView holding one folder name, listed from the storage root
	 * down.
	 */
	private static List<String> crumbs() {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < home().pathBar.getChildCount(); i++) {
			names.add(((TextView) home().pathBar.getChildAt(i)).getText().toString());
		}
		return names;
	}

	private static String tabName(StorageTabView tab) {
		return ((TextView) tab.findViewById(R.id.textview_title_up_seletedstorage)).getText()
				.toString();
	}

	/**
	 * Throws when no tab has that title, so a missing tab fails at once instead of giving null.
	 */
	private static StorageTabView tab(String name) {
		for (StorageTabView tab : home().tabViews) {
			if (tabName(tab).equals(name)) {
				return tab;
			}
		}
		throw new AssertionError("no tab " + name);
	}

	/**
	 * Only the current tab should show its selection bar image.
	 */
	private static boolean indicatorShown(StorageTabView tab) {
		return tab.findViewById(R.id.imageview_title_up_seletedstoragebar)
				.getVisibility() == View.VISIBLE;
	}

	/**
	 * ListView creates its row children only during layout, so this measures and lays out a
	 * 480x400 list first. An adapter position maps to a child index by subtracting the first
	 * visible position; for example, position 22 with first visible 20 is child 2.
	 */
	private static View row(int position) {
		home().fileList.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
		home().fileList.layout(0, 0, 480, 400);
		return home().fileList.getChildAt(position - home().fileList.getFirstVisiblePosition());
	}

	private static View upButton(Activity activity) {
		return activity.findViewById(R.id.iv_back);
	}

	@Test
	public void homeScreenShowsTabsCrumbMemoryBarAndSortedRows() throws Exception {
		// The extra volume adds the U-disk tab, giving the three tabs checked below.
		Harness.addVolume(Harness.newDir("UsbDrive1"), 10, 5);
		new File(local, "b").mkdir();
		Harness.write(new File(local, "A/one.txt"), "1");
		Harness.write(new File(local, "A/two.txt"), "2");
		// 2048 'x' characters make a 2048-byte file, and 2048 / 1024 shows as 2.00KB on row 3.
		Harness.write(new File(local, "c.txt"), new String(new char[2048]).replace('\0', 'x'));
		Harness.write(new File(local, "B.mkv"), "v");
		// Dot-files are not listed: .hidden is missing from the expected rows.
		Harness.write(new File(local, ".hidden"), "h");
		Activity activity = Harness.start().get();

		assertEquals("本地盘", tabName(home().currentTab));
		assertTrue(indicatorShown(tab("本地盘")));
		assertFalse(indicatorShown(tab("SD卡")));
		assertFalse(indicatorShown(tab("U盘")));
		assertEquals(3, home().tabViews.size());
		assertEquals(Arrays.asList(local.getName()), crumbs());

		TextView memoryText = (TextView) activity.findViewById(R.id.textview_memorysizerate);
		// Used space over total: 3.91MB is about 4004KB, so 1000KB used is close to a quarter.
		assertEquals("1000.00KB/3.91MB", memoryText.getText().toString());
		int screenWidth = activity.getWindowManager().getDefaultDisplay().getWidth();
		// The used bar's width is the used share times the screen width: a quarter of the width
		// here.
		assertEquals(screenWidth / 4, activity.findViewById(R.id.textview_usedmemorysize_progress)
				.getLayoutParams().width);

		// Names sort without regard to case, so b comes before B.mkv and A comes first.
		assertEquals(Arrays.asList("A", "b", "B.mkv", "c.txt"), Harness.labels());
		View folder = row(0);
		// A folder's info is its entry count with the item suffix; A holds one.txt and two.txt.
		assertEquals("2项", ((TextView) folder.findViewById(R.id.textview_fileitem_info)).getText()
				.toString());
		// The date uses two spaces between the date and the time.
		assertEquals(new SimpleDateFormat("yyyy.MM.dd  HH:mm").format(new File(local, "A")
				.lastModified()), ((TextView) folder.findViewById(R.id.textview_fileitem_date))
				.getText().toString());
		assertEquals(R.drawable.ic_type_folder, iconOf(folder));
		assertEquals("2.00KB", ((TextView) row(3).findViewById(R.id.textview_fileitem_info))
				.getText().toString());
		assertEquals(R.drawable.ic_type_video, iconOf(row(2)));
	}

	private static int iconOf(View row) {
		ImageView icon = (ImageView) row.findViewById(R.id.imageview_fileitem_type);
		// The shadow keeps the resource id the drawable came from, so the icon can be compared
		// with R.drawable ids.
		return shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void sizesUnderOneKilobyteAreShownInKilobytes() {
		// formatSize returns the number and the unit as two strings. 512 / 1024 = 0.50KB, and 1536
		// * 1024 bytes is 1.5 MiB.
		assertEquals(Arrays.asList("0.50", "KB"), Arrays.asList(FileUtils.formatSize(512)));
		assertEquals(Arrays.asList("1.50", "MB"), Arrays.asList(FileUtils.formatSize(1536 * 1024)));
		assertEquals(Arrays.asList("2.00", "GB"),
				Arrays.asList(FileUtils.formatSize(2L * 1024 * 1024 * 1024)));
	}

	@Test
	public void openFolderThenUpButtonAndCrumb() throws Exception {
		Harness.write(new File(local, "A/B/deep.txt"), "d");
		Harness.write(new File(local, "top.txt"), "t");
		HomeActivity activity = Harness.start().get();
		// The up button is disabled at the storage root.
		assertFalse(upButton(activity).isEnabled());

		click("A");
		assertEquals(Arrays.asList("B"), Harness.labels());
		assertEquals(Arrays.asList(local.getName(), "A"), crumbs());
		assertTrue(upButton(activity).isEnabled());

		upButton(activity).performClick();
		assertEquals(Arrays.asList("A", "top.txt"), Harness.labels());
		assertEquals(Arrays.asList(local.getName()), crumbs());
		assertFalse(upButton(activity).isEnabled());

		click("A");
		click("B");
		assertEquals(Arrays.asList(local.getName(), "A", "B"), crumbs());
		// Tapping the first crumb jumps straight to the root and trims the crumbs.
		home().pathBar.getChildAt(0).performClick();
		assertEquals(Arrays.asList("A", "top.txt"), Harness.labels());
		assertEquals(Arrays.asList(local.getName()), crumbs());
		assertFalse(upButton(activity).isEnabled());
	}

	@Test
	public void backKeyRestoresScrollPositionAndLeavesAtRoot() throws Exception {
		// One hundred folders make the list long enough to scroll.
		for (int i = 100; i < 200; i++) {
			Harness.write(new File(local, "d" + i + "/f.txt"), "x");
		}
		HomeActivity activity = Harness.start().get();
		home().fileList.setSelection(20);
		// Laying out after setSelection makes getFirstVisiblePosition reflect the scroll.
		row(20);
		int saved = home().fileList.getFirstVisiblePosition();
		assertTrue(saved > 0);
		click("d125");
		// Opening a file inside the folder does not leave it, so it saves no position.
		click("f.txt");
		// Back inside a folder is handled by HomeView, so dispatchKeyEvent returns true and the
		// activity stays open.
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
				KeyEvent.KEYCODE_BACK)));
		row(0);
		// Going up restores the selection saved when d125 was opened, not the top of the list.
		assertEquals(saved, home().fileList.getSelectedItemPosition());
		assertEquals(100, Harness.labels().size());
		assertFalse(activity.isFinishing());

		// At the root HomeView declines Back, so the activity finishes.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void switchTabAndSwipeMemoryPanel() throws Exception {
		Harness.write(new File(sd, "photos/p.jpg"), "p");
		Harness.write(new File(local, "notes.txt"), "n");
		HomeActivity activity = Harness.start().get();

		tab("SD卡").performClick();
		// Tapping another tab makes its volume the root.
		assertEquals(sd, home().rootDir);
		assertEquals(Arrays.asList("photos"), Harness.labels());
		assertEquals(Arrays.asList(sd.getName()), crumbs());
		assertTrue(indicatorShown(tab("SD卡")));
		assertFalse(indicatorShown(tab("本地盘")));
		TextView memoryText = (TextView) activity.findViewById(R.id.textview_memorysizerate);
		assertEquals("3.91MB/7.81MB", memoryText.getText().toString());

		click("photos");
		// Tapping the current tab again keeps the open folder instead of going back to the root.
		tab("SD卡").performClick();
		assertEquals(Arrays.asList("p.jpg"), Harness.labels());
		assertEquals(Arrays.asList(sd.getName(), "photos"), crumbs());

		View panel = activity.findViewById(R.id.linearlayout_memorysize_and_filedir);
		// An upward drag of 100 pixels hides the memory panel, and a downward drag of 30 pixels
		// shows it again.
		swipe(300, 200);
		assertEquals(View.GONE, panel.getVisibility());
		swipe(200, 230);
		assertEquals(View.VISIBLE, panel.getVisibility());
	}

	private static void swipe(float fromY, float toY) {
		long now = SystemClock.uptimeMillis();
		home().fileList.dispatchTouchEvent(MotionEvent.obtain(now, now,
				MotionEvent.ACTION_DOWN, 100, fromY, 0));
		home().fileList.dispatchTouchEvent(MotionEvent.obtain(now, now + 10,
				MotionEvent.ACTION_MOVE, 100, toY, 0));
		home().fileList.dispatchTouchEvent(MotionEvent.obtain(now, now + 20,
				MotionEvent.ACTION_UP, 100, toY, 0));
	}

	@Test
	public void openLocalFileWithItsMimeTypeOrToastWhenNoAppTakesIt() throws Exception {
		File text = Harness.write(new File(local, "a.txt"), "a");
		Harness.write(new File(local, "data.zzq"), "z");
		Harness.start();

		click("a.txt");
		// A local file is opened in place: a view intent with the file URI and a MIME type found
		// from the extension.
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals(Uri.fromFile(text), intent.getData());
		assertEquals("text/plain", intent.getType());

		click("data.zzq");
		assertEquals("*/*", shadowOf(RuntimeEnvironment.getApplication())
				.getNextStartedActivity().getType());

		// With activity checking on, Robolectric fails a start that no activity can handle, so the
		// app shows its failure toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		click("a.txt");
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.openfile_failed),
				ShadowToast.getTextOfLatestToast());
	}
}
