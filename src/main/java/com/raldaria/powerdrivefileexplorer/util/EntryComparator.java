/*
 * Orders FileSelection entries so that directories come before files, and sorts entries of the
 * same kind by label, ignoring case.
 */
package com.raldaria.powerdrivefileexplorer.util;

import com.raldaria.powerdrivefileexplorer.model.FileSelection;

import java.util.Comparator;

public final class EntryComparator implements Comparator {

	@Override
	public final int compare(Object obj1, Object obj2) {
		FileSelection file1 = (FileSelection) obj1;
		FileSelection file2 = (FileSelection) obj2;
		if (file1.getFile().isDirectory() && file2.getFile().isDirectory()) {
			return file1.getLabel().compareToIgnoreCase(file2.getLabel());
		}
		if (file1.getFile().isDirectory() && file2.getFile().isFile()) {
			return -1;
		}
		if (file1.getFile().isFile() && file2.getFile().isDirectory()) {
			return 1;
		}
		// Also reached when an entry is neither a file nor a directory, such as one deleted since
		// listing, so those pairs fall back to label order.
		return file1.getLabel().compareToIgnoreCase(file2.getLabel());
	}
}
