/*
 * Starts HomeActivity over a temporary local volume and checks its first listing: folders come
 * ahead of files, and names that begin with a dot are left out.
 */
package com.raldaria.powerdrivefileexplorer;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {
	private File local;

	@Before
	public void setUp() throws Exception {
		Harness.reset();
		local = Harness.mountLocal(Harness.newDir("sdcard"));
	}

	@Test
	public void startListsFoldersFirstAndLeavesHiddenOut() throws Exception {
		Harness.write(new File(local, "a.txt"), "hello");
		new File(local, "Music").mkdir();
		Harness.write(new File(local, ".x"), "hidden");
		Harness.start();
		// "Music" must come before "a.txt", because folders are listed first.
		assertEquals(Arrays.asList("Music", "a.txt"), Harness.labels());
	}
}
