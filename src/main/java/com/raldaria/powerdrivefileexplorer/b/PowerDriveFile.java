/*
 * Presents paths under "/PowerDrive" as java.io.File objects whose operations go to a FatVolume
 * taken from the FileExplorer singleton instead of the local filesystem. Before a call by name,
 * the volume's single current directory is walked from the root through the path components by
 * ensureDriverReady, or through the parent's components for delete and create. listFiles then
 * reads directory records through a SearchState and builds child instances with their directory
 * flag, size and date text already filled in. Because every name-based call depends on that
 * current directory, a walk must come right before the call it serves.
 */
package com.raldaria.powerdrivefileexplorer.b;

import com.raldaria.powerdrivefileexplorer.FileExplorer;

import fat.FatVolume;
import fat.SearchState;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class PowerDriveFile extends File {
	/**
	 * Checked by listFiles before it reads any records; the constructor sets it to true.
	 */
	private boolean driverReady;
	/**
	 * Filled only for children built by listFiles, in the form "year.month.day  hour:minute".
	 */
	public String dateText;
	/**
	 * Set by listFiles from attribute bit 0x10; isDirectory and isFile read it.
	 */
	public boolean directoryFlag;
	public FatVolume fsDriver;
	private String path;
	/**
	 * Splitting on "/" leaves an empty first element because of the leading slash, so
	 * "/PowerDrive/DOCS/A.TXT" gives ["", "PowerDrive", "DOCS", "A.TXT"]; the drive name is at
	 * index 1 and real folders start at index 2.
	 */
	private String[] pathParts;
	/**
	 * Starts at Java's default of 0; listFiles copies the record's size here, and length only
	 * queries the volume when this is negative.
	 */
	public long size;

	public PowerDriveFile(String path) {
		super(path);
		this.driverReady = true;

		this.directoryFlag = false;
		// The volume is captured at construction, so an instance made before a new volume is
		// installed keeps the old one.
		this.fsDriver = FileExplorer.getInstance().getFatVolume();
		this.path = path;
		this.pathParts = path.split("/");
	}

	/**
	 * Decodes the packed FAT date and time: date bits 15–9 are years since 1980, bits 8–5 the
	 * month and bits 4–0 the day; time bits 15–11 are the hour and bits 10–5 the minute, and
	 * seconds are dropped. The masks after each shift undo the sign extension of the short. For
	 * example, time 0x7C00 gives hour 15 and minute 32. Numbers are not zero padded.
	 */
	private static void setDateFromEntry(SearchState entry, PowerDriveFile file) {
		short dosDate = entry.date;
		short dosTime = entry.time;
		StringBuilder dateString = new StringBuilder(String.valueOf(1980 + ((dosDate >> 9) & 0x7F)));
		dateString.append(".");
		dateString.append(((dosDate >> 5) & 0xF));
		dateString.append(".");
		dateString.append((dosDate & 0x1F));
		dateString.append("  ");
		dateString.append(((dosTime >> 11) & 0x1F));
		dateString.append(":");
		dateString.append(((dosTime >> 5) & 0x3F));
		file.dateText = dateString.toString();
	}

	/**
	 * Only paths whose second component is "PowerDrive" are walked; any other path returns false
	 * without touching the volume. A path with fewer than two components throws
	 * ArrayIndexOutOfBoundsException. The walk starts at the root and enters each component from
	 * index 2. The result is true when the last changeDirectory returned 0, and for "/PowerDrive"
	 * that is the root change itself.
	 */
	public final boolean ensureDriverReady() {
		if (this.pathParts[1].equals("PowerDrive")) {
			int result = this.fsDriver.changeDirectory("\\");

			for (int i = 2; i < this.pathParts.length; i++) {
				result = this.fsDriver.changeDirectory(this.pathParts[i]);
			}
			return result == 0;
		}
		return false;
	}

	/**
	 * The walk's result is ignored, and open is called with the last path component and mode byte
	 * 1 in whatever directory the volume is in afterwards.
	 */
	public final int openHandle() {
		ensureDriverReady();
		return this.fsDriver.open(getName(), (byte) 1);
	}

	/**
	 * Walks a fresh instance built for the parent path, so the volume's current directory is the
	 * folder that holds this entry; the delete then goes by this entry's name. Status 0 counts as
	 * success.
	 */
	public final boolean deleteEntry() {
		((PowerDriveFile) getParentFile()).ensureDriverReady();
		return this.fsDriver.delete(getName()) == 0;
	}

	/**
	 * Depth first: children are handled before this entry.
	 */
	public final void deleteRecursive() {
		File[] childFiles = listFiles();
		// Each child directory lists itself, which walks the volume into that child, so the
		// following deleteEntry has to walk back to the parent before deleting by name.
		for (int i = 0; i < childFiles.length; i++) {
			PowerDriveFile child = (PowerDriveFile) childFiles[i];
			if (child.isDirectory()) {
				child.deleteRecursive();
				child.deleteEntry();
			} else {
				child.deleteEntry();
			}
		}

		deleteEntry();
	}

	/**
	 * Always reports true without asking the volume.
	 */
	@Override
	public final boolean exists() {
		return true;
	}

	@Override
	public final String getName() {
		// The last path component, so "/PowerDrive" itself is named "PowerDrive".
		return this.pathParts[(this.pathParts.length - 1)];
	}

	@Override
	public final String getParent() {
		// The drive root has no parent. Otherwise the path is cut at the last separator, which is
		// "/" on Android, so "/PowerDrive/DOCS" gives "/PowerDrive".
		if (this.path.equals("/PowerDrive"))
			return null;
		return this.path.substring(0,
				this.path.lastIndexOf(File.separator));
	}

	@Override
	public final File getParentFile() {
		// For the drive root getParent is null, and File's constructor throws NullPointerException
		// on a null path.
		return new PowerDriveFile(getParent());
	}

	@Override
	public final boolean isDirectory() {
		// The root path is forced to be a directory, and the flag stays set for later calls.
		if (this.path.equals("/PowerDrive")) {
			this.directoryFlag = true;
		}
		return this.directoryFlag;
	}

	@Override
	public final boolean isFile() {
		// Reads only the flag, so the root path is not special-cased here.
		return !this.directoryFlag;
	}

	@Override
	public final long length() {
		// Only a negative cached size causes a lookup: the volume is walked, the file is opened
		// with mode 2, its size is read, the handle is closed and the result replaces the cache.
		if (this.size < 0L) {
			ensureDriverReady();
			int handle = this.fsDriver.open(getName(), (byte) 2);
			this.size = this.fsDriver.sizeOf(handle);
			this.fsDriver.close(handle);
		}
		return this.size;
	}

	@Override
	public final File[] listFiles() {
		File[] files = null;
		ensureDriverReady();
		// The walk just above puts the volume inside this directory, so the record search below
		// reads this directory's entries.
		if (this.driverReady) {
			SearchState srchState = new SearchState();
			// matchEntry returns the first record and advanceEntry each next one. A subfolder's "."
			// and ".." records are left out.
			if (this.fsDriver.matchEntry("".getBytes(), srchState, false)) {
				// Children get paths made from this path plus "/" plus their name, so they walk
				// correctly in their own later calls.
				List<File> pathList = new ArrayList<File>();
				do {
					// The 8.3 name is NUL padded to 13 bytes.
					String name = new String(srchState.name).trim();
					// Bit 0x2 is the FAT hidden attribute. Because continue inside a do-while
					// jumps to the advanceEntry condition, skipped records still advance the
					// search.
					if ((srchState.attr & 0x2) != 0 || name.equals(".") || name.equals(".."))
						continue;
					// Bit 0x10 is the FAT directory attribute.
					if ((srchState.attr & 0x10) != 0) {
						// When the static FatVolume.longName is set, it names the entry instead of
						// the 8.3 name and is reset right after use, so it cannot be applied to a
						// later record.
						if (FatVolume.longName != "") {
							PowerDriveFile dir = new PowerDriveFile(this.path + "/"
									+ FatVolume.longName);
							dir.directoryFlag = true;
							dir.size = srchState.size;
							setDateFromEntry(srchState, dir);
							pathList.add(dir);
							FatVolume.longName = "";
						} else {
							PowerDriveFile dir = new PowerDriveFile(this.path + "/"
									+ name);
							dir.directoryFlag = true;
							dir.size = srchState.size;
							setDateFromEntry(srchState, dir);
							pathList.add(dir);
						}
					} else if (FatVolume.longName != "") {
						PowerDriveFile file = new PowerDriveFile(this.path + "/"
								+ FatVolume.longName);
						file.directoryFlag = false;
						file.size = srchState.size;
						setDateFromEntry(srchState, file);
						pathList.add(file);
						FatVolume.longName = "";
					} else {
						PowerDriveFile file = new PowerDriveFile(this.path + "/"
								+ name);
						file.directoryFlag = false;
						file.size = srchState.size;
						setDateFromEntry(srchState, file);
						pathList.add(file);
					}
				} while (this.fsDriver.advanceEntry(srchState));
				// Copies the collected children into the array that File's contract requires.
				files = new File[pathList.size()];
				for (int i = 0; i < pathList.size(); i++) {
					files[i] = pathList.get(i);
				}
			} else {
				// No first record means an empty listing rather than null.
				files = new File[0];
			}
		} else {
			// Leaves files null, so callers get null only on this path.
			System.out.println("Accessory is not ready.\r\n");
		}
		// Empty when the directory is, null when the driver is not ready.
		return files;
	}

	/**
	 * Like deleteEntry, this walks to the parent and creates only the last component there;
	 * missing intermediate folders are not created. Status 0 counts as success.
	 */
	@Override
	public final boolean mkdirs() {
		((PowerDriveFile) getParentFile()).ensureDriverReady();
		return this.fsDriver.create(getName()) == 0;
	}

	@Override
	public final String toString() {
		// Returns the full path; ActionClickListener and CopyPanelListener compare this string
		// with "/PowerDrive" to recognise the drive root.
		return this.path;
	}
}
