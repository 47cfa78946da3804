package com.raldaria.powerdrivefileexplorer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.raldaria.powerdrivefileexplorer.activity.HomeActivity;
import com.raldaria.powerdrivefileexplorer.model.FileSelection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app: HomeActivity under Robolectric, with the folder -Dlocal (default: the working
 * directory) mounted as local storage and, given -Ddrive=IMAGE, a copy of that FAT image attached
 * as the drive. Saves the window to target/home.png and prints the rows the list shows. It is not
 * part of the test run (its name is not a test's); the README says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Harness.reset();
		String localPath = System.getProperty("local", "");
		// An empty or unset -Dlocal falls back to the working directory, which new File("")
		// resolves to.
		File local = new File(localPath.isEmpty() ? new File("").getAbsolutePath() : localPath);
		Harness.mountLocal(local.getAbsoluteFile());
		// StatFs takes sizes as counts of BLOCK_SIZE blocks, so each byte size is rounded down to
		// whole blocks.
		ShadowStatFs.registerStats(local.getAbsoluteFile(),
				(int) (local.getTotalSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (local.getFreeSpace() / ShadowStatFs.BLOCK_SIZE),
				(int) (local.getUsableSpace() / ShadowStatFs.BLOCK_SIZE));
		String drive = System.getProperty("drive", "");
		if (!drive.isEmpty()) {
			Harness.attachDrive(new File(drive), "AFDisk", true);
		}
		HomeActivity activity = Harness.start().get();
		View window = activity.getWindow().getDecorView();
		// createBitmap throws if the window has a zero width or height, so the activity must be
		// laid out by now.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// FileOutputStream throws if the target folder does not exist.
		File png = new File("target/home.png");
		try (OutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Volume: " + FileExplorer.getInstance().getHomeView().rootDir);
		for (Object row : FileExplorer.getInstance().getFileItems()) {
			// Every row must be a FileSelection, or the cast throws.
			FileSelection item = (FileSelection) row;
			System.out.println(item.getLabel() + "\t" + item.getInfo()[0]
					+ item.getInfo()[1] + "\t" + item.getDateText());
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
