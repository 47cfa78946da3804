/*
 * mounts a FAT volume and runs file and directory operations on it; mount fills the static
 * geometry, open-file slots and block cache, so it comes first. Directory work shares one cursor:
 * matchEntry rewinds it to the current directory's start and advanceEntry steps it, leaving the
 * entry in scratchEntry, its place in curSector and entryOffset, and any long name in longName.
 * Table entries are edited in a 1 MiB window that seekWindow loads and writeWindow writes back
 * sector by sector to each table copy. Directory sectors go to disk and to a cluster-sized cache
 * together. Most failures return -1 or false and set lastError.
 */
package fat;

import android.text.format.Time;

import disk.DiskIo;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public final class FatVolume {

	/**
	 * block device that every sector read and write goes through; one per instance, unlike the
	 * static volume state
	 */
	public DiskIo io;
	/**
	 * shared one-sector scratch buffer for boot, data and table sectors; its 512 bytes are why
	 * mount refuses larger sectors
	 */
	private static byte[] sectorBuf;
	private static short bytesPerSector;
	private static short sectorsPerCluster;
	private static byte numFats;
	private static short reservedSectors;
	private static short rootEntryCount;
	private static short totalSectors16;
	private static int totalSectors32;
	private static short sectorsPerFat16;
	private static int sectorsPerFat32;
	/**
	 * table size in sectors, from the 16-bit field when that is nonzero, else from the 32-bit
	 * field; also the distance between table copies in writeWindow
	 */
	private static int sectorsPerFat;
	/**
	 * sector count of the volume, from the 16-bit field when it is nonzero on 16-bit volumes, else
	 * the 32-bit field
	 */
	private static int totalSectors;
	private static int hiddenSectors;
	private static int rootDirCluster;
	/**
	 * sectors of the fixed root directory, rootEntryCount * 32 / bytesPerSector; 0 when the root
	 * entry count is 0
	 */
	private static short rootDirSectors;
	/**
	 * sectors left after the reserved area, the tables and the fixed root; divided by
	 * sectorsPerCluster it bounds the free-cluster scan
	 */
	private static int dataSectorCount;
	/**
	 * absolute sector of cluster 2; cluster n starts at (n - 2) * sectorsPerCluster + dataStart
	 */
	private static int dataStart;
	/**
	 * first sector of the root directory, used by matchEntry and parse83Name whenever atRoot is
	 * set
	 */
	private static int rootDirStart;
	/**
	 * absolute sector of the first table; entry n of a 16-bit table lies n * 2 bytes in, of a
	 * 32-bit table n * 4
	 */
	private static int fatStart;
	private static int clusterCount;
	private static int clusterSize;
	/**
	 * cluster where findFreeCluster begins its scan; it stores its result here, so a failed search
	 * (0) makes the next one start from the top
	 */
	private static int freeHint;
	/**
	 * true while the current directory is the root; selects rootDirStart over parentDirSector and,
	 * with 16-bit tables, the fixed entry limit
	 */
	private static boolean atRoot;
	/**
	 * directory cursor: the sector held in dirBuf during a scan and, once advanceEntry returns,
	 * the sector of the entry it returned
	 */
	private static int curSector;
	/**
	 * cluster containing curSector, used to follow the chain when the cursor leaves a cluster's
	 * last sector
	 */
	private static int curCluster;
	/**
	 * first sector of the directory changeDirectory last entered, not of its parent; read only
	 * when atRoot is false
	 */
	private static int parentDirSector;
	/**
	 * cluster of that same directory; createEntry writes it into the .. entry of a new
	 * subdirectory
	 */
	private static int parentDirCluster;
	/**
	 * sectors passed inside curCluster; reaching sectorsPerCluster triggers a step along the chain
	 */
	private static short sectorInCluster;
	/**
	 * byte offset of the next entry inside dirBuf, stepped by 32
	 */
	private static short entryOffset;
	/**
	 * entries visited since the last rewind, compared with rootEntryCount in a fixed root
	 */
	private static short entryIndex;
	/**
	 * sector where the pending run of long-name parts begins, 0 when there is none; delete marks
	 * the run starting here
	 */
	private static int lfnStartSector;
	/**
	 * next index into lfnSectors; it is clamped to 2, so a fourth sector overwrites the third
	 */
	private static byte lfnSlot;
	/**
	 * byte offset of the run's first part inside lfnStartSector
	 */
	private static short lfnStartOffset;
	/**
	 * numeric tail for generated short names; mount and changeDirectory reset it to 0 and each
	 * created long name moves it past the tail it used
	 */
	private static int tailNumber;
	/**
	 * sector and offset of the last entry advanceEntry read that was not a long-name part; delete
	 * marks that slot
	 */
	private static int lastEntrySector;
	private static short lastEntryOffset;
	/**
	 * exact-match switch for the search filter; matchEntry sets it and advanceEntry clears it on
	 * return, so only the first step after a rewind compares exactly
	 */
	private static boolean lfnMatchMode;
	private static int lfnCount;
	private static int prevCluster;
	private static boolean pendingFlush;
	/**
	 * outcome code of the last operation, 0 on success
	 */
	public static byte lastError;
	/**
	 * long name built from the parts right before the entry advanceEntry last returned, or empty
	 * when it had none
	 */
	public static String longName;
	/**
	 * checked by close: when true it is only cleared, when false close calls io.release
	 */
	public static boolean cacheDirty;
	/**
	 * 0 when the cluster count is too small for this code (mount then fails), 1 for 16-bit table
	 * entries, 2 for 32-bit ones
	 */
	private static byte fatType;
	/**
	 * twenty file slots indexed by descriptor; mode 0 marks a free slot
	 */
	private static OpenFile[] openFiles;
	/**
	 * window of consecutive table sectors starting at fatWindowBase
	 */
	private static byte[] dataCache;
	/**
	 * byte offset in dataCache of the table sector last selected by seekWindow; entry offsets are
	 * added to it
	 */
	private static int cacheOffset;
	/**
	 * absolute sector held at dataCache[0]
	 */
	private static int fatWindowBase;
	/**
	 * one directory sector, the one at curSector during scans
	 */
	private static byte[] dirBuf;
	/**
	 * zero-padded search key set by matchEntry; all zero means advanceEntry returns every entry
	 */
	private static byte[] searchName;
	/**
	 * searchName with ASCII a-z made upper case, so exact matches ignore the key's case
	 */
	private static byte[] upperSearchName;
	/**
	 * up to three sectors after lfnStartSector that a long-name run spills into, filled as the
	 * scan moves on; 0 ends the list
	 */
	private static int[] lfnSectors;
	/**
	 * 1-based partition-table index to mount, or 0 to choose automatically
	 */
	private static byte partitionIndex;
	/**
	 * time used for new timestamps; directory and file creation refresh these from the clock and
	 * close reuses whatever they hold
	 */
	public static byte hour;
	public static byte minute;
	public static byte second;
	/**
	 * years since 1980, as packed into FAT dates
	 */
	public static byte yearOffset;
	public static byte month;
	public static byte dayOfMonth;

	/**
	 * decoded copy of the entry the last scan reached; openFileEntry, delete and changeDirectory
	 * read the found entry's fields from here
	 */
	private DirEntry scratchEntry;
	/**
	 * cluster-sized runs of sectors keyed by first sector; mount and changeDirectory start it
	 * empty
	 */
	private ArrayList<CacheBlock> blockCache;

	static {
		// buffers are made once per class; the sector-sized ones rely on the 512-byte limit mount
		// enforces
		sectorBuf = new byte[512];
		openFiles = new OpenFile[20];
		// 1 MiB table window: at 512 bytes per sector it holds 2048 sectors, that is 262144
		// entries of a 32-bit table
		dataCache = new byte[1048576];
		cacheOffset = 0;
		dirBuf = new byte[512];
		// 13 bytes hold an 8.3 name with its dot (12 bytes) and a trailing zero
		searchName = new byte[13];
		upperSearchName = new byte[13];
		lfnSectors = new int[3];
		hour = 0;
		minute = 0;
		second = 0;
		// default date until a timestamp is taken from the clock
		yearOffset = 27;
		month = 1;
		dayOfMonth = 1;
	}

	/**
	 * creates this instance's device and scratch entry; the static volume state stays as the last
	 * mount left it
	 */
	public FatVolume() {
		this.io = new DiskIo();
		this.scratchEntry = new DirEntry();
	}

	/**
	 * finds an entry of the current directory by long name and acts on it by its short name:
	 * requireType 0 opens a non-directory, 2 enters a directory, 3 deletes either. The comparison
	 * uses longName, which advanceEntry fills only from long-name parts, so entries without one
	 * match only an empty name. Returns the called method's result, or -1 with lastError -1 when
	 * no entry matches or requireType is another value
	 */
	private synchronized int findEntry(final String name, final byte openFlags, final byte requireType) {
		int resultCode = -1;
		SearchState iter = new SearchState();
		// empty key and no exact mode, so the scan returns every entry, long-name parts included
		if (this.matchEntry("".getBytes(), iter, false)) {
			while (this.advanceEntry(iter)) {
				switch (requireType) {
				case 0: {
					// attribute 15 marks long-name parts, which advanceEntry returns as well; 0x10
					// is the directory bit
					if ((iter.attr & 0x10) == 0x0 && iter.attr != 15 && name.equals(FatVolume.longName)) {
						// iter.name is the dotted short name, so the open searches the directory
						// again by that
						return this.openFileEntry(iter.name, openFlags);
					}
					continue;
				}
				case 2: {
					if ((iter.attr & 0x10) != 0x0 && iter.attr != 15 && name.equals(FatVolume.longName)) {
						return this.changeDirectory(iter.name);
					}
					continue;
				}
				case 3: {
					if (iter.attr != 15 && name.equals(FatVolume.longName)) {
						return this.delete(iter.name);
					}
					continue;
				}
				default: {
					continue;
				}
				}
			}
		}
		FatVolume.lastError = -1;
		return resultCode;
	}

	/**
	 * zero-extends a short, e.g. (short)-1 gives 65535 and (short)-8 gives 65528, the 16-bit end
	 * marks compared against unsigned cluster numbers
	 */
	private synchronized int toUnsigned16(final short in) {
		int res = 0;
		res += ((byte)((in & 0xFF00) >> 8) & 0xFF) * 256;
		res += ((byte)(in & 0xFF) & 0xFF);
		return res;
	}

	/**
	 * scans the table from freeHint for the first entry equal to 0, marks it end of chain and
	 * writes that table sector to every copy; with clearCluster set the cluster's sectors are also
	 * zeroed on disk and in the block cache. Returns the cluster number, or 0 when the scan
	 * reaches max or passes the table's last sector. The window moves during the scan, so callers
	 * select their own table sector again before editing it
	 */
	private synchronized int findFreeCluster(final boolean clearCluster) {
		int result = 0;
		// cluster numbers at or above the data-cluster count end the scan; e.g. 40000 data sectors
		// at 4 per cluster stop it at 10000
		final int max = FatVolume.dataSectorCount / FatVolume.sectorsPerCluster;
		int cluster = FatVolume.freeHint;
		// starting past the sector's end forces the first pass to load the table sector holding
		// freeHint
		int offset = FatVolume.bytesPerSector;
		boolean done = false;
		int val = 0;
		while (true) {
			if (done) {
				result = cluster;
				break;
			}
			// ran off the loaded sector: select the sector and offset of this cluster's entry,
			// e.g. 16-bit cluster 300 with 512-byte sectors is fatStart + 1 at offset 88
			if (offset >= FatVolume.bytesPerSector) {
				switch (FatVolume.fatType) {
				case 1: {
					final int block = FatVolume.fatStart + cluster * 2 / FatVolume.bytesPerSector;
					// beyond the table's last sector the search stops with 0
					if (block - FatVolume.fatStart >= FatVolume.sectorsPerFat) {
						done = true;
						cluster = 0;
						continue;
					}
					seekWindow(block, false);
					offset = cluster * 2 % FatVolume.bytesPerSector;
					break;
				}
				case 2: {
					final int block = FatVolume.fatStart + cluster * 4 / FatVolume.bytesPerSector;
					if (block - FatVolume.fatStart >= FatVolume.sectorsPerFat) {
						done = true;
						cluster = 0;
						continue;
					}
					seekWindow(block, false);
					offset = cluster * 4 % FatVolume.bytesPerSector;
					break;
				}
				default: {
					break;
				}
				}
			}
			switch (FatVolume.fatType) {
			case 1: {
				val = ((FatVolume.dataCache[FatVolume.cacheOffset + offset + 1] & 0xFF) << 8) + (FatVolume.dataCache[FatVolume.cacheOffset + offset] & 0xFF);
				// the offset only moves past a used entry, so after a free one it still points at
				// the entry to mark
				if (val != 0) {
					offset += 2;
				}
				break;
			}
			case 2: {
				val = ((FatVolume.dataCache[FatVolume.cacheOffset + offset + 3] & 0xFF) << 24) + ((FatVolume.dataCache[FatVolume.cacheOffset + offset + 2] & 0xFF) << 16) + ((FatVolume.dataCache[FatVolume.cacheOffset + offset + 1] & 0xFF) << 8) + (FatVolume.dataCache[FatVolume.cacheOffset + offset + 0] & 0xFF);
				if (val != 0) {
					offset += 4;
				}
				break;
			}
			default: {
				break;
			}
			}
			if (val == 0) {
				// mark the free cluster as end of chain
				switch (FatVolume.fatType) {
				case 1: {
					// 0xFFFF ends a 16-bit chain, so the cluster is claimed before any link to it
					// is written
					FatVolume.dataCache[FatVolume.cacheOffset + offset + 1] = -1;
					FatVolume.dataCache[FatVolume.cacheOffset + offset + 0] = -1;
					break;
				}
				case 2: {
					// 0x0FFFFFFF ends a 32-bit chain; the top four bits are not part of the
					// cluster number
					FatVolume.dataCache[FatVolume.cacheOffset + offset + 3] = 15;
					FatVolume.dataCache[FatVolume.cacheOffset + offset + 2] = -1;
					FatVolume.dataCache[FatVolume.cacheOffset + offset + 1] = -1;
					FatVolume.dataCache[FatVolume.cacheOffset + offset + 0] = -1;
					break;
				}
				default: {
					break;
				}
				}
				// only the sector holding the claimed entry is written, to each table copy
				writeWindow();
				if (clearCluster) {
					// cluster 2 is the first data cluster, hence the - 2
					int block = (cluster - 2) * FatVolume.sectorsPerCluster + FatVolume.dataStart;
					Arrays.fill(FatVolume.sectorBuf, (byte)0);
					for (int i = 0; i < FatVolume.sectorsPerCluster; ++i) {
						// disk and block cache both get the zeros, so a later readBlock of these
						// sectors sees an empty cluster
						io.write(block, FatVolume.sectorBuf, FatVolume.bytesPerSector);
						writeBlock(block, FatVolume.sectorBuf);
						++block;
					}
				}
				done = true;
				continue;
			}
			// reaching max without a free entry leaves the loop with result still 0
			if (++cluster >= max) {
				break;
			}
		}
		// stored so the next search resumes from here
		FatVolume.freeHint = result;
		return result;
	}

	/**
	 * makes a directory with an 8.3 name in the current directory: rejects a clash, takes the
	 * first free slot (growing the directory by a cluster when its chain is full), claims a
	 * cluster for the new directory, writes its entry and seeds that cluster with . and ..
	 * entries. Returns 0, or -1 with lastError 2 for a clash or 1 when no slot or cluster is left.
	 * The slot comes from the cursor parse83Name leaves behind
	 */
	private synchronized int createEntry(final byte[] nName) {
		int res = -1;
		SearchState iter = new SearchState();
		DirEntry _newEntry = new DirEntry();
		checkExisting: {
			// exact match on the first step; a hit that is not a long-name part means the name
			// exists
			if (matchEntry(nName, iter, true)) {
				if (iter.attr != 15) {
					lastError = 2;
					return res;
				}
				// the first hit was a long-name part: step on past further parts; reaching a real
				// entry also counts as a clash, and only running out of entries lets creation go
				// on
				do {
					if (!advanceEntry(iter)) {
						break checkExisting;
					}
				} while (iter.attr == 15);
				lastError = 2;
				return res;
			}
		}
		// parse83Name fills the padded name and leaves the cursor on the first slot whose first
		// byte is 0; false means the directory ran out first
		if (!parse83Name(nName, _newEntry)) {
			// a root with 16-bit tables has a fixed number of entries and cannot grow
			if (FatVolume.atRoot && FatVolume.fatType != 2) {
				lastError = 1;
				return res;
			}
			// zeroed cluster that will extend the directory
			int _cluster = findFreeCluster(true);
			if (_cluster == 0) {
				lastError = 1;
				return res;
			}
			switch (FatVolume.fatType) {
			case 1: {
				// prevCluster holds the directory's last cluster, set by parse83Name while walking
				// the chain; its entry is pointed at the new cluster, which findFreeCluster
				// already marked end of chain. The seek is repeated because findFreeCluster may
				// have moved the window
				final int block = FatVolume.fatStart + FatVolume.prevCluster * 2 / FatVolume.bytesPerSector;
				seekWindow(block, false);
				final int baseOffset = FatVolume.prevCluster * 2 % FatVolume.bytesPerSector;
				FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 0] = (byte)(_cluster & 0xFF);
				FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 1] = (byte)((_cluster & 0xFF00) >> 8);
				break;
			}
			case 2: {
				final int block = FatVolume.fatStart + FatVolume.prevCluster * 4 / FatVolume.bytesPerSector;
				seekWindow(block, false);
				final int offset = FatVolume.prevCluster * 4 % FatVolume.bytesPerSector;
				FatVolume.dataCache[FatVolume.cacheOffset + offset + 0] = (byte)(_cluster & 0xFF);
				FatVolume.dataCache[FatVolume.cacheOffset + offset + 1] = (byte)((_cluster & 0xFF00) >> 8);
				FatVolume.dataCache[FatVolume.cacheOffset + offset + 2] = (byte)((_cluster & 0xFF0000) >> 16);
				FatVolume.dataCache[FatVolume.cacheOffset + offset + 3] = (byte)((_cluster & 0xFF000000) >> 24);
				break;
			}
			default: {
				break;
			}
			}
			writeWindow();
			// the new entry goes in the first slot of the added cluster
			FatVolume.entryOffset = 0;
			_cluster -= 2;
			FatVolume.curSector = _cluster * FatVolume.sectorsPerCluster + FatVolume.dataStart;
			Arrays.fill(FatVolume.sectorBuf, (byte)0);
			io.write(FatVolume.curSector, FatVolume.sectorBuf, FatVolume.bytesPerSector);
			writeBlock(FatVolume.curSector, FatVolume.sectorBuf);
			// dirBuf now holds that zeroed sector, so the rest of it stays empty when the entry is
			// written
			readBlock(FatVolume.curSector, FatVolume.dirBuf);
		}
		// cluster for the new directory's own entries, zeroed on disk
		final int dirCluster = findFreeCluster(true);
		if (dirCluster == 0) {
			lastError = 1;
		}
		else {
			// 0x10 marks a directory, and directories carry size 0
			_newEntry.attr = 16;
			_newEntry.caseFlags = 0;
			_newEntry.createTenths = -77;
			// split into the two 16-bit halves stored at offsets 20 and 26 of the entry
			_newEntry.clusterHigh = (short)((dirCluster & 0xFFFF0000) >> 16);
			_newEntry.clusterLow = (short)(dirCluster & 0xFFFF);
			_newEntry.size = 0;
			// android Time gives a 0-based month and a full year, hence + 1 and - 1980; the values
			// also stay in the static fields for close
			final Time t = new Time(Time.getCurrentTimezone());
			t.setToNow();
			hour = (byte)t.hour;
			minute = (byte)t.minute;
			second = (byte)t.second;
			yearOffset = (byte)(t.year - 1980);
			month = (byte)(t.month + 1);
			dayOfMonth = (byte)t.monthDay;
			// packed FAT time and date: hour << 11 | minute << 5 | second / 2, and years << 9 |
			// month << 5 | day. E.g. 14:30:46 packs to 28672 + 960 + 23 = 29655 (0x73D7)
			_newEntry.writeTime = (short)(hour << 11);
			_newEntry.writeTime += (short)(minute << 5);
			_newEntry.writeTime += (short)(second >> 1);
			_newEntry.writeDate = (short)(yearOffset << 9);
			_newEntry.writeDate += (short)(month << 5);
			_newEntry.writeDate += dayOfMonth;
			// bytes are swapped because the stores below write the high byte first; 0x73D7 becomes
			// 0xD773, so offset 22 gets 0xD7 and 23 gets 0x73, the little-endian order on disk
			_newEntry.writeTime = (short)(((_newEntry.writeTime & 0xFF00) >> 8) + ((_newEntry.writeTime & 0xFF) << 8));
			_newEntry.writeDate = (short)(((_newEntry.writeDate & 0xFF00) >> 8) + ((_newEntry.writeDate & 0xFF) << 8));
			// creation and access stamps copy the already swapped write stamp
			_newEntry.createTime = _newEntry.writeTime;
			_newEntry.createDate = _newEntry.writeDate;
			_newEntry.accessDate = _newEntry.writeDate;
			// same swap for the cluster halves; e.g. low half 0x012C is stored as 0x2C then 0x01
			_newEntry.clusterHigh = (short)(((_newEntry.clusterHigh & 0xFF00) >> 8) + ((_newEntry.clusterHigh & 0xFF) << 8));
			_newEntry.clusterLow = (short)(((_newEntry.clusterLow & 0xFF00) >> 8) + ((_newEntry.clusterLow & 0xFF) << 8));
			// fields follow the 32-byte entry layout: name 0, extension 8, attribute 11, case byte
			// 12, stamps 13 to 19 and 22 to 25, cluster halves 20 and 26, size 28
			System.arraycopy(_newEntry.name, 0, FatVolume.dirBuf, FatVolume.entryOffset, 8);
			System.arraycopy(_newEntry.ext, 0, FatVolume.dirBuf, FatVolume.entryOffset + 8, 3);
			FatVolume.dirBuf[FatVolume.entryOffset + 11] = _newEntry.attr;
			FatVolume.dirBuf[FatVolume.entryOffset + 12] = _newEntry.caseFlags;
			FatVolume.dirBuf[FatVolume.entryOffset + 13] = _newEntry.createTenths;
			FatVolume.dirBuf[FatVolume.entryOffset + 14] = (byte)((_newEntry.createTime & 0xFF00) >> 8);
			FatVolume.dirBuf[FatVolume.entryOffset + 15] = (byte)(_newEntry.createTime & 0xFF);
			FatVolume.dirBuf[FatVolume.entryOffset + 16] = (byte)((_newEntry.createDate & 0xFF00) >> 8);
			FatVolume.dirBuf[FatVolume.entryOffset + 17] = (byte)(_newEntry.createDate & 0xFF);
			FatVolume.dirBuf[FatVolume.entryOffset + 18] = (byte)((_newEntry.accessDate & 0xFF00) >> 8);
			FatVolume.dirBuf[FatVolume.entryOffset + 19] = (byte)(_newEntry.accessDate & 0xFF);
			FatVolume.dirBuf[FatVolume.entryOffset + 20] = (byte)((_newEntry.clusterHigh & 0xFF00) >> 8);
			FatVolume.dirBuf[FatVolume.entryOffset + 21] = (byte)(_newEntry.clusterHigh & 0xFF);
			FatVolume.dirBuf[FatVolume.entryOffset + 22] = (byte)((_newEntry.writeTime & 0xFF00) >> 8);
			FatVolume.dirBuf[FatVolume.entryOffset + 23] = (byte)(_newEntry.writeTime & 0xFF);
			FatVolume.dirBuf[FatVolume.entryOffset + 24] = (byte)((_newEntry.writeDate & 0xFF00) >> 8);
			FatVolume.dirBuf[FatVolume.entryOffset + 25] = (byte)(_newEntry.writeDate & 0xFF);
			FatVolume.dirBuf[FatVolume.entryOffset + 26] = (byte)((_newEntry.clusterLow & 0xFF00) >> 8);
			FatVolume.dirBuf[FatVolume.entryOffset + 27] = (byte)(_newEntry.clusterLow & 0xFF);
			FatVolume.dirBuf[FatVolume.entryOffset + 28] = (byte)((_newEntry.size & 0xFF000000) >> 24);
			FatVolume.dirBuf[FatVolume.entryOffset + 29] = (byte)((_newEntry.size & 0xFF0000) >> 16);
			FatVolume.dirBuf[FatVolume.entryOffset + 30] = (byte)((_newEntry.size & 0xFF00) >> 8);
			FatVolume.dirBuf[FatVolume.entryOffset + 31] = (byte)(_newEntry.size & 0xFF);
			// disk and block cache take the same sector so later readBlock calls match the disk
			io.write(FatVolume.curSector, FatVolume.dirBuf, FatVolume.bytesPerSector);
			writeBlock(FatVolume.curSector, FatVolume.dirBuf);
			// first sector of the new directory, zeroed by findFreeCluster; readBlock loads it so
			// dirBuf starts empty
			final int dirSector = (dirCluster - 2) * FatVolume.sectorsPerCluster + FatVolume.dataStart;
			readBlock(dirSector, FatVolume.dirBuf);
			// slot 0 is the . entry, carrying the new entry's fields and its own cluster
			System.arraycopy(".       ".getBytes(), 0, _newEntry.name, 0, 8);
			System.arraycopy("   ".getBytes(), 0, _newEntry.ext, 0, 3);
			System.arraycopy(_newEntry.name, 0, FatVolume.dirBuf, 0, 8);
			System.arraycopy(_newEntry.ext, 0, FatVolume.dirBuf, 8, 3);
			FatVolume.dirBuf[11] = _newEntry.attr;
			FatVolume.dirBuf[12] = _newEntry.caseFlags;
			FatVolume.dirBuf[13] = _newEntry.createTenths;
			FatVolume.dirBuf[14] = (byte)((_newEntry.createTime & 0xFF00) >> 8);
			FatVolume.dirBuf[15] = (byte)(_newEntry.createTime & 0xFF);
			FatVolume.dirBuf[16] = (byte)((_newEntry.createDate & 0xFF00) >> 8);
			FatVolume.dirBuf[17] = (byte)(_newEntry.createDate & 0xFF);
			FatVolume.dirBuf[18] = (byte)((_newEntry.accessDate & 0xFF00) >> 8);
			FatVolume.dirBuf[19] = (byte)(_newEntry.accessDate & 0xFF);
			FatVolume.dirBuf[20] = (byte)((_newEntry.clusterHigh & 0xFF00) >> 8);
			FatVolume.dirBuf[21] = (byte)(_newEntry.clusterHigh & 0xFF);
			FatVolume.dirBuf[22] = (byte)((_newEntry.writeTime & 0xFF00) >> 8);
			FatVolume.dirBuf[23] = (byte)(_newEntry.writeTime & 0xFF);
			FatVolume.dirBuf[24] = (byte)((_newEntry.writeDate & 0xFF00) >> 8);
			FatVolume.dirBuf[25] = (byte)(_newEntry.writeDate & 0xFF);
			FatVolume.dirBuf[26] = (byte)((_newEntry.clusterLow & 0xFF00) >> 8);
			FatVolume.dirBuf[27] = (byte)(_newEntry.clusterLow & 0xFF);
			FatVolume.dirBuf[28] = (byte)((_newEntry.size & 0xFF000000) >> 24);
			FatVolume.dirBuf[29] = (byte)((_newEntry.size & 0xFF0000) >> 16);
			FatVolume.dirBuf[30] = (byte)((_newEntry.size & 0xFF00) >> 8);
			FatVolume.dirBuf[31] = (byte)(_newEntry.size & 0xFF);
			// .. goes in slot 1 at offset 32, reusing the blank extension and the timestamps
			System.arraycopy("..      ".getBytes(), 0, _newEntry.name, 0, 8);
			// a parent that is the root is written as cluster 0; otherwise the current directory's
			// cluster, byte-swapped like the others
			if (FatVolume.atRoot) {
				_newEntry.clusterHigh = 0;
				_newEntry.clusterLow = 0;
			}
			else {
				_newEntry.clusterHigh = (short)((FatVolume.parentDirCluster & 0xFFFF0000) >> 16);
				_newEntry.clusterLow = (short)(FatVolume.parentDirCluster & 0xFFFF);
				_newEntry.clusterHigh = (short)(((_newEntry.clusterHigh & 0xFF00) >> 8) + ((_newEntry.clusterHigh & 0xFF) << 8));
				_newEntry.clusterLow = (short)(((_newEntry.clusterLow & 0xFF00) >> 8) + ((_newEntry.clusterLow & 0xFF) << 8));
			}
			System.arraycopy(_newEntry.name, 0, FatVolume.dirBuf, 32, 8);
			System.arraycopy(_newEntry.ext, 0, FatVolume.dirBuf, 40, 3);
			FatVolume.dirBuf[43] = _newEntry.attr;
			FatVolume.dirBuf[44] = _newEntry.caseFlags;
			FatVolume.dirBuf[45] = _newEntry.createTenths;
			FatVolume.dirBuf[46] = (byte)((_newEntry.createTime & 0xFF00) >> 8);
			FatVolume.dirBuf[47] = (byte)(_newEntry.createTime & 0xFF);
			FatVolume.dirBuf[48] = (byte)((_newEntry.createDate & 0xFF00) >> 8);
			FatVolume.dirBuf[49] = (byte)(_newEntry.createDate & 0xFF);
			FatVolume.dirBuf[50] = (byte)((_newEntry.accessDate & 0xFF00) >> 8);
			FatVolume.dirBuf[51] = (byte)(_newEntry.accessDate & 0xFF);
			FatVolume.dirBuf[52] = (byte)((_newEntry.clusterHigh & 0xFF00) >> 8);
			FatVolume.dirBuf[53] = (byte)(_newEntry.clusterHigh & 0xFF);
			FatVolume.dirBuf[54] = (byte)((_newEntry.writeTime & 0xFF00) >> 8);
			FatVolume.dirBuf[55] = (byte)(_newEntry.writeTime & 0xFF);
			FatVolume.dirBuf[56] = (byte)((_newEntry.writeDate & 0xFF00) >> 8);
			FatVolume.dirBuf[57] = (byte)(_newEntry.writeDate & 0xFF);
			FatVolume.dirBuf[58] = (byte)((_newEntry.clusterLow & 0xFF00) >> 8);
			FatVolume.dirBuf[59] = (byte)(_newEntry.clusterLow & 0xFF);
			FatVolume.dirBuf[60] = (byte)((_newEntry.size & 0xFF000000) >> 24);
			FatVolume.dirBuf[61] = (byte)((_newEntry.size & 0xFF0000) >> 16);
			FatVolume.dirBuf[62] = (byte)((_newEntry.size & 0xFF00) >> 8);
			FatVolume.dirBuf[63] = (byte)(_newEntry.size & 0xFF);
			io.write(dirSector, FatVolume.dirBuf, FatVolume.bytesPerSector);
			writeBlock(dirSector, FatVolume.dirBuf);
			io.flush();
			FatVolume.lastError = 0;
			res = 0;
		}
		return res;
	}

	/**
	 * has two jobs. It builds the space-padded 8-byte name and 3-byte extension of nName in
	 * _newEntry: up to 8 bytes before the first dot, then 3 bytes after it, e.g. A.B gives A plus
	 * seven spaces and B plus two. It then rewinds to the current directory and walks it,
	 * following the chain, for the first entry whose first byte is 0. Returns true with curSector,
	 * entryOffset and dirBuf on that slot, false at the chain's end or after rootEntryCount
	 * entries of a fixed root, with prevCluster naming the last cluster walked
	 */
	private synchronized boolean parse83Name(final byte[] nName, final DirEntry _newEntry) {
		int j = 0;
		int i = 0;
		while (i < 8 && j < nName.length && nName[j] != 46) {
			_newEntry.name[i] = nName[j];
			++i;
			++j;
		}
		while (i < 8) {
			_newEntry.name[i] = 32;
			++i;
		}
		// skip one dot; without one the extension is what follows the eighth byte or spaces, e.g.
		// ABCDEFGHIJK gives ABCDEFGH and IJK
		if (j < nName.length && nName[j] == 46) {
			++j;
		}
		for (i = 0; i < 3; ++i) {
			if (j < nName.length) {
				_newEntry.ext[i] = nName[j];
				++j;
			}
			else {
				_newEntry.ext[i] = 32;
			}
		}
		// rewind to the start of the current directory
		if (FatVolume.atRoot) {
			FatVolume.curSector = FatVolume.rootDirStart;
			FatVolume.curCluster = FatVolume.rootDirCluster;
		}
		else {
			FatVolume.curSector = FatVolume.parentDirSector;
			FatVolume.curCluster = FatVolume.parentDirCluster;
		}
		FatVolume.sectorInCluster = 0;
		FatVolume.entryOffset = 0;
		FatVolume.entryIndex = 0;
		// dirBuf must hold curSector before the loop decodes from it
		readBlock(FatVolume.curSector, FatVolume.dirBuf);
		boolean endOfChain = false;
		boolean freeFound;
		while (true) {
			// in the fixed root of a 16-bit volume the walk stops after rootEntryCount entries;
			// elsewhere only the chain's end stops it
			if (!FatVolume.atRoot || FatVolume.fatType == 2 || FatVolume.entryIndex < FatVolume.rootEntryCount) {
				// each multi-byte field is read with its lower offset as the high byte, which the
				// swaps below reverse
				System.arraycopy(FatVolume.dirBuf, FatVolume.entryOffset, scratchEntry.name, 0, 8);
				System.arraycopy(FatVolume.dirBuf, FatVolume.entryOffset + 8, scratchEntry.ext, 0, 3);
				scratchEntry.attr = FatVolume.dirBuf[FatVolume.entryOffset + 11];
				scratchEntry.caseFlags = (byte)(FatVolume.dirBuf[FatVolume.entryOffset + 12] & 0xFF);
				scratchEntry.createTenths = (byte)(FatVolume.dirBuf[FatVolume.entryOffset + 13] & 0xFF);
				scratchEntry.createTime = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 14] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 15] & 0xFF));
				scratchEntry.createDate = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 16] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 17] & 0xFF));
				scratchEntry.accessDate = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 18] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 19] & 0xFF));
				scratchEntry.clusterHigh = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 20] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 21] & 0xFF));
				scratchEntry.writeTime = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 22] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 23] & 0xFF));
				scratchEntry.writeDate = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 24] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 25] & 0xFF));
				scratchEntry.clusterLow = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 26] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 27] & 0xFF));
				scratchEntry.size = ((FatVolume.dirBuf[FatVolume.entryOffset + 28] & 0xFF) << 24) + ((FatVolume.dirBuf[FatVolume.entryOffset + 29] & 0xFF) << 16) + ((FatVolume.dirBuf[FatVolume.entryOffset + 30] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 31] & 0xFF);
				// byte-swap the multi-byte fields to host order; the high cluster word comes from the given entry
				final short clusterHigh = _newEntry.clusterHigh;
				scratchEntry.clusterHigh = (short)(clusterHigh & 0xFF);
				scratchEntry.clusterHigh <<= 8;
				scratchEntry.clusterHigh = (short)((short)((short)(clusterHigh >> 8) & 0xFF) + scratchEntry.clusterHigh);
				final short writeTime = scratchEntry.writeTime;
				scratchEntry.writeTime = (short)(writeTime & 0xFF);
				scratchEntry.writeTime <<= 8;
				scratchEntry.writeTime = (short)((short)((short)(writeTime >> 8) & 0xFF) + scratchEntry.writeTime);
				final short writeDate = scratchEntry.writeDate;
				scratchEntry.writeDate = (short)(writeDate & 0xFF);
				scratchEntry.writeDate <<= 8;
				scratchEntry.writeDate = (short)((short)((short)(writeDate >> 8) & 0xFF) + scratchEntry.writeDate);
				final short clusterLow = scratchEntry.clusterLow;
				scratchEntry.clusterLow = (short)(clusterLow & 0xFF);
				scratchEntry.clusterLow <<= 8;
				scratchEntry.clusterLow = (short)((short)((short)(clusterLow >> 8) & 0xFF) + scratchEntry.clusterLow);
				final int size = scratchEntry.size;
				scratchEntry.size = (short)(size & 0xFF);
				scratchEntry.size <<= 8;
				final int size8 = size >> 8;
				scratchEntry.size += (short)(size8 & 0xFF);
				scratchEntry.size <<= 8;
				final int size16 = size8 >> 8;
				scratchEntry.size += (short)(size16 & 0xFF);
				scratchEntry.size <<= 8;
				scratchEntry.size = (short)(size16 >> 8 & 0xFF) + scratchEntry.size;
				// a first byte of 0 is the free slot wanted; only this byte of the decoded entry
				// steers the walk
				if (scratchEntry.name[0] == 0) {
					freeFound = true;
					break;
				}
				++FatVolume.entryIndex;
				FatVolume.entryOffset += 32;
				// the cursor left its sector; a chained directory that finishes a cluster's last
				// sector reads the table link next
				if (FatVolume.entryOffset >= FatVolume.bytesPerSector) {
					++FatVolume.curSector;
					// the fixed root is contiguous, so only chained directories count sectors
					// within a cluster
					if ((!FatVolume.atRoot || FatVolume.fatType == 2) && ++FatVolume.sectorInCluster == FatVolume.sectorsPerCluster) {
						switch (FatVolume.fatType) {
						case 1: {
							seekWindow(FatVolume.fatStart + FatVolume.curCluster * 2 / FatVolume.bytesPerSector, false);
							// the cluster being left is kept so a caller can link a new cluster
							// after it
							FatVolume.prevCluster = FatVolume.curCluster;
							final int baseOffset = FatVolume.curCluster * 2 % FatVolume.bytesPerSector;
							final int offset = (FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 1] & 0xFF) << 8;
							FatVolume.curCluster = (FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 0] & 0xFF) + offset;
							break;
						}
						case 2: {
							seekWindow(FatVolume.fatStart + FatVolume.curCluster * 4 / FatVolume.bytesPerSector, false);
							FatVolume.prevCluster = FatVolume.curCluster;
							final int baseOffset = FatVolume.curCluster * 4 % FatVolume.bytesPerSector;
							final int offset = ((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 3] & 0xFF) << 24) + ((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 2] & 0xFF) << 16) + ((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 1] & 0xFF) << 8);
							FatVolume.curCluster = (FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 0] & 0xFF) + offset;
							break;
						}
						default: {
							break;
						}
						}
						switch (FatVolume.fatType) {
						case 1: {
							// 0xFFFF or 0xFFF8 ends a 16-bit chain
							if (FatVolume.curCluster == toUnsigned16((short)(-1)) || FatVolume.curCluster == toUnsigned16((short)(-8))) {
								endOfChain = true;
							}
							break;
						}
						case 2: {
							// the same marks for 32-bit entries, after masking off the top four
							// bits
							if ((FatVolume.curCluster & 0xFFFFFFF) == 0xFFFFFFF || (FatVolume.curCluster & 0xFFFFFFF) == 0xFFFFFF8) {
								endOfChain = true;
							}
							break;
						}
						default: {
							break;
						}
						}
						if (!endOfChain) {
							// first sector of the next cluster, e.g. cluster 5 with 4 sectors per
							// cluster and dataStart 1000 gives 1012
							FatVolume.curSector = (FatVolume.curCluster - 2) * FatVolume.sectorsPerCluster + FatVolume.dataStart;
							FatVolume.sectorInCluster = 0;
						}
					}
					if (!endOfChain) {
						// load the new sector and restart at its first entry
						readBlock(FatVolume.curSector, FatVolume.dirBuf);
						FatVolume.entryOffset = 0;
						continue;
					}
				}
				if (!endOfChain) {
					continue;
				}
			}
			// fixed root exhausted or chain ended, so no free slot
			freeFound = false;
			break;
		}
		return freeFound && !endOfChain;
	}

	/**
	 * bit 0 of oflag creates a new file under the long name path; otherwise path is looked up as
	 * the long name of an existing non-directory and oflag is passed on as the open flags
	 */
	private synchronized int lookup(final String path, final byte oflag) {
		int resultCode = 0;
		if ((oflag & 0x1) != 0x0) {
			resultCode = this.createWithAlias(path, (byte)0);
		}
		else {
			resultCode = this.findEntry(path, oflag, (byte)0);
		}
		return resultCode;
	}

	/**
	 * enters a subdirectory of the current one by short name, or the root for a single backslash.
	 * The found entry's cluster, read from scratchEntry where advanceEntry left it, becomes the
	 * current directory; a cluster of 0, which createEntry writes into .. entries of first-level
	 * directories, returns to the root. Returns 0, or -1 with lastError 3 when nothing matches or
	 * 6 when the entry is not a directory
	 */
	private synchronized int changeDirectory(final byte[] nameBuf) {
		int res = 0;
		SearchState iter = new SearchState();
		boolean result = true;
		if (Arrays.equals(nameBuf, "\\".getBytes())) {
			FatVolume.atRoot = true;
			FatVolume.lastError = 0;
		}
		else {
			search: {
				// exact match on the first step; if that hit is a long-name part, walk on to the
				// next entry that is not one and use it
				if (this.matchEntry(nameBuf, iter, true)) {
					if (iter.attr == 15) {
						while (this.advanceEntry(iter)) {
							if (iter.attr != 15) {
								break search;
							}
						}
						result = false;
					}
				}
				else {
					result = false;
				}
			}
			if (!result) {
				FatVolume.lastError = 3;
				res = -1;
			}
			else if ((iter.attr & 0x10) == 0x0) {
				FatVolume.lastError = 6;
				res = -1;
			}
			else {
				short clusterHigh;
				// with 16-bit tables the high cluster half is ignored
				if (FatVolume.fatType == 2) {
					clusterHigh = scratchEntry.clusterHigh;
				}
				else {
					clusterHigh = 0;
				}
				FatVolume.parentDirCluster = clusterHigh;
				FatVolume.parentDirCluster = (clusterHigh << 16) + toUnsigned16(scratchEntry.clusterLow);
				// first sector of that cluster; unused when the cluster is 0 because atRoot is set
				// then
				FatVolume.parentDirSector = FatVolume.dataStart + FatVolume.sectorsPerCluster * (FatVolume.parentDirCluster - 2);
				if (FatVolume.parentDirCluster == 0) {
					FatVolume.atRoot = true;
				}
				else {
					FatVolume.atRoot = false;
				}
				// the block cache restarts empty and alias numbering restarts at 0 for the entered
				// directory
				this.blockCache = new ArrayList<>();
				FatVolume.tailNumber = 0;
				FatVolume.lastError = 0;
			}
		}
		return res;
	}

	/**
	 * copies sector iBlock into pDest through the block cache. A run covers sectorsPerCluster
	 * sectors from its firstSector: with 4 per cluster a run at 1010 serves 1010 to 1013, and 1012
	 * is copied from byte 2 * 512. On a miss a run starting at iBlock itself, not at a cluster
	 * boundary, is read from disk and appended, so runs may overlap and the earliest match wins
	 */
	private synchronized void readBlock(final int iBlock, final byte[] pDest) {
		int i = 0;
		while (i < this.blockCache.size()) {
			if (iBlock >= this.blockCache.get(i).firstSector && iBlock < this.blockCache.get(i).firstSector + FatVolume.sectorsPerCluster) {
				break;
			}
			++i;
		}
		if (i == this.blockCache.size()) {
			CacheBlock cb = new CacheBlock();
			cb.data = new byte[FatVolume.bytesPerSector * FatVolume.sectorsPerCluster];
			cb.firstSector = iBlock;
			io.flush();
			io.read(iBlock, cb.data, (long)(FatVolume.bytesPerSector * FatVolume.sectorsPerCluster));
			this.blockCache.add(cb);
		}
		// after a miss i equals the old list size, which is the index of the run just added
		System.arraycopy(this.blockCache.get(i).data, (iBlock - this.blockCache.get(i).firstSector) * FatVolume.bytesPerSector, pDest, 0, FatVolume.bytesPerSector);
	}

	/**
	 * creates the long name name with a generated short alias: four name characters, a 4-digit
	 * tailNumber and the extension. Each candidate alias is checked against the whole directory
	 * until none clashes; it fails with lastError 2 when an entry already has the same long name
	 * ignoring case, or 11 once the tail reaches 9999. It then writes the long-name parts, each
	 * carrying a checksum of the alias, and finally the short entry: mode 0 opens a new file, mode
	 * 1 makes a directory
	 */
	private synchronized int createWithAlias(final String name, final byte mode) {
		byte[] upperName16 = new byte[256];
		byte[] shortName = new byte[256];
		byte[] longName16 = new byte[256];
		final byte[] lfn = new byte[32];
		final SearchState iter = new SearchState();
		String ext;
		// extension: text after the last dot in upper case, dropped when longer than 3 and padded
		// to 3; e.g. report.html gives three spaces and notes.md gives MD plus a space
		if (name.lastIndexOf(".") == -1) {
			ext = "";
		}
		else {
			ext = name.toUpperCase().substring(name.lastIndexOf(".") + 1);
			if (ext.length() > 3) {
				ext = "";
			}
		}
		while (ext.length() < 3) {
			ext = String.valueOf(ext) + " ";
		}
		try {
			// the upper-case UTF-16BE form is compared with existing long names; the ASCII form
			// feeds the alias, where characters outside ASCII come out as ? and then become _
			upperName16 = name.toUpperCase().getBytes("UTF-16BE");
			shortName = name.toUpperCase().getBytes("US-ASCII");
		}
		catch (UnsupportedEncodingException uee) {
			uee.printStackTrace();
		}
		boolean goodOne = false;
		nextAlias:
		while (!goodOne) {
			// each pass builds one candidate alias and scans the directory for it; a clash bumps
			// tailNumber and starts the next pass
			String alias = "";
			// alias base: the first four bytes, with anything not A-Z or 0-9 turned into _;
			// shorter names give a shorter base
			for (int i = 0; i < 4; ++i) {
				if (i < shortName.length) {
					if ((char)shortName[i] >= 'A' && (char)shortName[i] <= 'Z' || (char)shortName[i] >= '0' && (char)shortName[i] <= '9') {
						alias = String.valueOf(alias) + (char)shortName[i];
					}
					else {
						alias = String.valueOf(alias) + '_';
					}
				}
			}
			// e.g. my file.txt with tailNumber 0 becomes MY_F0000.TXT, and a name without
			// extension becomes MY_F0000
			if (ext.equals("   ")) {
				shortName = String.format("%s%04d", alias, FatVolume.tailNumber).getBytes();
			}
			else {
				shortName = String.format("%s%04d.%s", alias, FatVolume.tailNumber, ext.trim()).getBytes();
			}
			// walk every entry of the current directory with no filter; the first one is checked
			// here and the rest in the loop below with the same tests
			if (matchEntry("".getBytes(), iter, false)) {
				// only real entries are compared; long-name parts are passed over
				if (iter.attr != 15) {
					// a clash is the stored short name with its zero padding trimmed, or
					// upper-cased up to its first zero so names shown in lower case through the
					// case flags still clash; either way the next tail is tried from the top
					if (Arrays.equals(shortName, new String(iter.name).trim().getBytes())) {
						// 9999 is the last 4-digit tail, so the search gives up with lastError 11
						if (FatVolume.tailNumber == 9999) {
							FatVolume.lastError = 11;
							return -1;
						}
						++FatVolume.tailNumber;
						goodOne = false;
						continue;
					}
					final String upperAlias = new String(iter.name).toUpperCase();
					if (Arrays.equals(shortName, upperAlias.substring(0, upperAlias.indexOf(0)).getBytes())) {
						if (FatVolume.tailNumber == 9999) {
							FatVolume.lastError = 11;
							return -1;
						}
						++FatVolume.tailNumber;
						goodOne = false;
						continue;
					}
					try {
						// longName belongs to the entry just read; an equal name ignoring case
						// means the file exists, lastError 2
						if (FatVolume.longName.equals("")) {
							longName16 = "".getBytes();
						}
						else {
							longName16 = FatVolume.longName.toUpperCase().getBytes("UTF-16BE");
						}
					}
					catch (UnsupportedEncodingException uee) {
						uee.printStackTrace();
					}
					if (Arrays.equals(upperName16, longName16)) {
						FatVolume.lastError = 2;
						return -1;
					}
				}
				while (this.advanceEntry(iter)) {
					if (iter.attr != 15) {
						if (Arrays.equals(shortName, new String(iter.name).trim().getBytes())) {
							if (FatVolume.tailNumber == 9999) {
								FatVolume.lastError = 11;
								return -1;
							}
							++FatVolume.tailNumber;
							goodOne = false;
							continue nextAlias;
						}
						final String upperAlias = new String(iter.name).toUpperCase();
						if (Arrays.equals(shortName, upperAlias.substring(0, upperAlias.indexOf(0)).getBytes())) {
							if (FatVolume.tailNumber == 9999) {
								FatVolume.lastError = 11;
								return -1;
							}
							++FatVolume.tailNumber;
							goodOne = false;
							continue nextAlias;
						}
						try {
							if (FatVolume.longName.equals("")) {
								longName16 = "".getBytes();
							}
							else {
								longName16 = FatVolume.longName.toUpperCase().getBytes("UTF-16BE");
							}
						}
						catch (UnsupportedEncodingException uee) {
							uee.printStackTrace();
						}
						if (Arrays.equals(upperName16, longName16)) {
							FatVolume.lastError = 2;
							return -1;
						}
					}
				}
			}
			// reached after a scan that found no clash
			goodOne = true;
		}
		// the next creation starts from the following tail
		++FatVolume.tailNumber;
		// checksum of the short name over its 11 name and extension bytes, as parse83Name pads them
		final int dotAt = new String(shortName).indexOf('.');
		final int dot = dotAt == -1 ? shortName.length : dotAt;
		byte sum = 0;
		// i = 8 is skipped, leaving 11 bytes: indexes below the dot take name bytes, the rest of 0
		// to 7 spaces, and 9 to 11 the bytes after the dot or spaces. E.g. MY_F0000.TXT sums M Y _
		// F 0 0 0 0 T X T, and AB0000 sums AB0000 and five spaces
		for (int i = 0; i < 12; ++i) {
			if (i != 8) {
				final int at = i < 8 ? (i < dot ? i : shortName.length) : dot + i - 8;
				if (at >= shortName.length) {
					// each step rotates the sum right by one bit and adds the byte, 32 for padding
					sum = (byte)(((sum & 0xFE) >> 1 | (sum & 0x1) << 7) + 32);
				}
				else {
					sum = (byte)(((sum & 0xFE) >> 1 | (sum & 0x1) << 7) + shortName[at]);
				}
			}
		}
		try {
			// the long name keeps the caller's case; only the comparisons used the upper-case form
			upperName16 = name.getBytes("UTF-16BE");
		}
		catch (UnsupportedEncodingException uee3) {
			uee3.printStackTrace();
		}
		// a part holds 13 UTF-16 units, 26 bytes; e.g. 11 characters (22 bytes) need 1 part and 30
		// characters (60 bytes) need 3
		int next_entry = upperName16.length / 26;
		if (upperName16.length % 26 != 0) {
			++next_entry;
		}
		// parts are written from the end of the name back, so the first one written carries the
		// last 26 bytes
		int lfn_offset = (next_entry - 1) * 26;
		final byte[] padded_name = new byte[next_entry * 26];
		// unused bytes are 0xFF, and a two-byte 0 terminator follows the name when it fits: 22
		// bytes in a 26-byte part leave 0, 0, 0xFF, 0xFF
		Arrays.fill(padded_name, (byte)(-1));
		System.arraycopy(upperName16, 0, padded_name, 0, upperName16.length);
		if (upperName16.length <= padded_name.length - 2) {
			padded_name[upperName16.length] = 0;
			padded_name[upperName16.length + 1] = 0;
		}
		for (int i = 0; i < next_entry; ++i) {
			// sequence numbers count down to 1; the first part written also gets 0x40, which marks
			// the last part of the name
			lfn[0] = (byte)(next_entry - i);
			if (i == 0) {
				lfn[0] |= 0x40;
			}
			// attribute 15 marks a long-name part; offset 13 holds the alias checksum and 26 to 27
			// a zero cluster
			lfn[11] = 15;
			lfn[12] = 0;
			lfn[13] = sum;
			lfn[26] = 0;
			lfn[27] = 0;
			// each UTF-16BE pair is stored low byte first across the three name areas at 1 to 10,
			// 14 to 25 and 28 to 31
			lfn[2] = padded_name[lfn_offset];
			lfn[1] = padded_name[lfn_offset + 1];
			lfn[4] = padded_name[lfn_offset + 2];
			lfn[3] = padded_name[lfn_offset + 3];
			lfn[6] = padded_name[lfn_offset + 4];
			lfn[5] = padded_name[lfn_offset + 5];
			lfn[8] = padded_name[lfn_offset + 6];
			lfn[7] = padded_name[lfn_offset + 7];
			lfn[10] = padded_name[lfn_offset + 8];
			lfn[9] = padded_name[lfn_offset + 9];
			lfn[15] = padded_name[lfn_offset + 10];
			lfn[14] = padded_name[lfn_offset + 11];
			lfn[17] = padded_name[lfn_offset + 12];
			lfn[16] = padded_name[lfn_offset + 13];
			lfn[19] = padded_name[lfn_offset + 14];
			lfn[18] = padded_name[lfn_offset + 15];
			lfn[21] = padded_name[lfn_offset + 16];
			lfn[20] = padded_name[lfn_offset + 17];
			lfn[23] = padded_name[lfn_offset + 18];
			lfn[22] = padded_name[lfn_offset + 19];
			lfn[25] = padded_name[lfn_offset + 20];
			lfn[24] = padded_name[lfn_offset + 21];
			lfn[29] = padded_name[lfn_offset + 22];
			lfn[28] = padded_name[lfn_offset + 23];
			lfn[31] = padded_name[lfn_offset + 24];
			lfn[30] = padded_name[lfn_offset + 25];
			// writeEntry puts each part in the next slot whose first byte is 0, after the part
			// just written, so the parts and then the short entry follow in that order
			writeEntry(lfn);
			lfn_offset -= 26;
		}
		switch (mode) {
		// flag 1 creates the file opened for reading and writing
		case 0: {
			return openFileEntry(shortName, (byte)1);
		}
		case 1: {
			return createEntry(shortName);
		}
		default: {
			FatVolume.lastError = -1;
			return -1;
		}
		}
	}

	/**
	 * copies one sector into the block cache, into the run covering iBlock or a new run starting
	 * at iBlock; callers write the disk separately with io.write
	 */
	private synchronized void writeBlock(final int iBlock, final byte[] pSrc) {
		int i = 0;
		while (i < this.blockCache.size()) {
			if (iBlock >= this.blockCache.get(i).firstSector && iBlock < this.blockCache.get(i).firstSector + FatVolume.sectorsPerCluster) {
				break;
			}
			++i;
		}
		if (i == this.blockCache.size()) {
			final CacheBlock cb = new CacheBlock();
			cb.data = new byte[FatVolume.bytesPerSector * FatVolume.sectorsPerCluster];
			cb.firstSector = iBlock;
			this.blockCache.add(cb);
		}
		System.arraycopy(pSrc, 0, this.blockCache.get(i).data, (iBlock - this.blockCache.get(i).firstSector) * FatVolume.bytesPerSector, FatVolume.bytesPerSector);
	}

	private synchronized int deleteLongNamed(final String name) {
		return this.findEntry(name, (byte)0, (byte)3);
	}

	/**
	 * stores a raw 32-byte entry in the current directory's first slot whose first byte is 0,
	 * growing the directory by one zeroed cluster when its chain is full, as createEntry does.
	 * parse83Name is called for its slot search. Returns 0, or -1 with lastError 1 when a 16-bit
	 * root is full or no cluster is free
	 */
	private synchronized int writeEntry(final byte[] nName) {
		int res = -1;
		DirEntry _newEntry = new DirEntry();
		if (!parse83Name("D".getBytes(), _newEntry)) {
			if (FatVolume.atRoot && FatVolume.fatType != 2) {
				FatVolume.lastError = 1;
				return res;
			}
			int _cluster = findFreeCluster(true);
			if (_cluster == 0) {
				FatVolume.lastError = 1;
				return res;
			}
			switch (FatVolume.fatType) {
			case 1: {
				final int block = FatVolume.fatStart + FatVolume.prevCluster * 2 / FatVolume.bytesPerSector;
				seekWindow(block, false);
				final int baseOffset = FatVolume.prevCluster * 2 % FatVolume.bytesPerSector;
				FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 0] = (byte)(_cluster & 0xFF);
				FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 1] = (byte)((_cluster & 0xFF00) >> 8);
				break;
			}
			case 2: {
				final int block = FatVolume.fatStart + FatVolume.prevCluster * 4 / FatVolume.bytesPerSector;
				seekWindow(block, false);
				final int offset = FatVolume.prevCluster * 4 % FatVolume.bytesPerSector;
				FatVolume.dataCache[FatVolume.cacheOffset + offset + 0] = (byte)(_cluster & 0xFF);
				FatVolume.dataCache[FatVolume.cacheOffset + offset + 1] = (byte)((_cluster & 0xFF00) >> 8);
				FatVolume.dataCache[FatVolume.cacheOffset + offset + 2] = (byte)((_cluster & 0xFF0000) >> 16);
				FatVolume.dataCache[FatVolume.cacheOffset + offset + 3] = (byte)((_cluster & 0xFF000000) >> 24);
				break;
			}
			default: {
				break;
			}
			}
			writeWindow();
			FatVolume.entryOffset = 0;
			FatVolume.curSector = (_cluster - 2) * FatVolume.sectorsPerCluster + FatVolume.dataStart;
			readBlock(FatVolume.curSector, FatVolume.dirBuf);
		}
		// the entry lands at the cursor left by parse83Name or by the growth step, and the sector
		// goes to disk and cache
		System.arraycopy(nName, 0, FatVolume.dirBuf, FatVolume.entryOffset, 32);
		io.write(FatVolume.curSector, FatVolume.dirBuf, FatVolume.bytesPerSector);
		writeBlock(FatVolume.curSector, FatVolume.dirBuf);
		FatVolume.lastError = 0;
		res = 0;
		return res;
	}

	private synchronized int changeDirectoryLongNamed(final String name) {
		return this.findEntry(name, (byte)0, (byte)2);
	}

	/**
	 * copies up to 1 MiB from the file's position into buf, which needs room for that or for the
	 * rest of the file. It reads one sector at a time, following the chain when clusterOffset
	 * reaches a full cluster, and stops at the file size, an end-of-chain mark or the 1 MiB limit.
	 * Returns the byte count, 0 when already at the end, or -1 with lastError 9 when mode bit 0
	 * (read) is not set
	 */
	public final synchronized int read(final int fd, final byte[] buf) {
		boolean readEof = false;
		if ((FatVolume.openFiles[fd].mode & 0x1) == 0x0) {
			FatVolume.lastError = 9;
			return -1;
		}
		int bytes_read = 0;
		while (bytes_read < 1048576) {
			if (FatVolume.openFiles[fd].size == FatVolume.openFiles[fd].position) {
				FatVolume.lastError = 0;
				return 0;
			}
			// a full cluster is used up; the next link comes from the table, kept in cluster16 for
			// 16-bit tables and in cluster for 32-bit ones
			if (FatVolume.openFiles[fd].clusterOffset == FatVolume.clusterSize) {
				switch (FatVolume.fatType) {
				case 1: {
					seekWindow(FatVolume.fatStart + toUnsigned16(FatVolume.openFiles[fd].cluster16) * 2 / FatVolume.bytesPerSector, false);
					final int baseOffset = toUnsigned16(FatVolume.openFiles[fd].cluster16) * 2 % FatVolume.bytesPerSector;
					final int high = (FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 1] & 0xFF) << 8;
					FatVolume.openFiles[fd].cluster16 = (short)((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset] & 0xFF) + high);
					break;
				}
				case 2: {
					seekWindow(FatVolume.fatStart + FatVolume.openFiles[fd].cluster * 4 / FatVolume.bytesPerSector, false);
					final int baseOffset = FatVolume.openFiles[fd].cluster * 4 % FatVolume.bytesPerSector;
					final int high = ((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 3] & 0xFF) << 24) + ((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 2] & 0xFF) << 16) + ((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 1] & 0xFF) << 8);
					FatVolume.openFiles[fd].cluster = (FatVolume.dataCache[FatVolume.cacheOffset + baseOffset] & 0xFF) + high;
					break;
				}
				default: {
					break;
				}
				}
				FatVolume.openFiles[fd].clusterOffset = 0;
			}
			switch (FatVolume.fatType) {
			case 1: {
				// as shorts, -1 and -8 are the 16-bit end marks 0xFFFF and 0xFFF8
				if (FatVolume.openFiles[fd].cluster16 == -1 || FatVolume.openFiles[fd].cluster16 == -8) {
					readEof = true;
				}
				break;
			}
			case 2: {
				if ((FatVolume.openFiles[fd].cluster & 0xFFFFFFF) == 0xFFFFFFF || (FatVolume.openFiles[fd].cluster & 0xFFFFFFF) == 0xFFFFFF8) {
					readEof = true;
				}
				break;
			}
			default: {
				break;
			}
			}
			if (readEof) {
				break;
			}
			// first sector of the current cluster
			final int blockToRead = (FatVolume.fatType == 2) ? ((FatVolume.openFiles[fd].cluster - 2) * FatVolume.sectorsPerCluster + FatVolume.dataStart) : ((this.toUnsigned16(FatVolume.openFiles[fd].cluster16) - 2) * FatVolume.sectorsPerCluster + FatVolume.dataStart);
			final int clusterOffset = FatVolume.openFiles[fd].clusterOffset;
			io.readData(blockToRead + clusterOffset / FatVolume.bytesPerSector, FatVolume.sectorBuf, FatVolume.bytesPerSector, FatVolume.openFiles[fd].size);
			// bytes left in this sector: e.g. clusterOffset 700 with 512-byte sectors reads sector
			// 1 of the cluster from byte 188, 324 bytes
			short bytesToCopy = (short)(FatVolume.bytesPerSector - clusterOffset % FatVolume.bytesPerSector);
			// clamp to the 1 MiB limit and to what is left of the file
			if (1048576 - bytes_read < bytesToCopy) {
				bytesToCopy = (short)(1048576 - bytes_read);
			}
			if (FatVolume.openFiles[fd].position + bytesToCopy > FatVolume.openFiles[fd].size) {
				bytesToCopy = (short)(int)(FatVolume.openFiles[fd].size - FatVolume.openFiles[fd].position);
			}
			System.arraycopy(FatVolume.sectorBuf, clusterOffset % FatVolume.bytesPerSector, buf, bytes_read, bytesToCopy);
			bytes_read += bytesToCopy;
			FatVolume.openFiles[fd].clusterOffset = clusterOffset + bytesToCopy;
			FatVolume.openFiles[fd].position += (long)bytesToCopy;
			// stopping exactly at the size makes the next call return 0
			if (FatVolume.openFiles[fd].size == FatVolume.openFiles[fd].position) {
				break;
			}
		}
		FatVolume.lastError = 0;
		return bytes_read;
	}

	/**
	 * writes bufLen bytes of buf at the file's current cluster and offset, sector by sector. At a
	 * full cluster it moves to the next cluster of the chain or appends a free one and links it; a
	 * file with no cluster yet gets its first one recorded in the entry's cluster halves for close
	 * to store. The size grows as the position passes it. Returns the bytes written, or -1: with
	 * lastError 9 when mode bit 1 (write) is not set, and when no cluster is free
	 */
	public final synchronized int write(final int fd, final byte[] buf, final int bufLen) {
		if ((FatVolume.openFiles[fd].mode & 0x2) == 0x0) {
			FatVolume.lastError = 9;
			return -1;
		}
		int total_written = 0;
		int local_written = 0;
		while (local_written < bufLen || FatVolume.pendingFlush) {
			if (FatVolume.openFiles[fd].clusterOffset == FatVolume.clusterSize) {
				// follow the chain if there is a next cluster, else append a new one
				switch (FatVolume.fatType) {
				case 1: {
					// true writes the selected table sector back before selecting the one holding
					// this cluster's link
					seekWindow(FatVolume.fatStart + toUnsigned16(FatVolume.openFiles[fd].cluster16) * 2 / FatVolume.bytesPerSector, true);
					final int baseOffset = toUnsigned16(FatVolume.openFiles[fd].cluster16) * 2 % FatVolume.bytesPerSector;
					final int offst = (FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 1] & 0xFF) << 8;
					final short nextCluster = (short)((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset] & 0xFF) + offst);
					// a real link continues at the start of the next cluster; an end mark falls
					// through to allocation
					if (nextCluster != -1 && nextCluster != -8) {
						FatVolume.openFiles[fd].cluster16 = nextCluster;
						FatVolume.openFiles[fd].clusterOffset = 0;
						continue;
					}
					break;
				}
				case 2: {
					seekWindow(FatVolume.fatStart + FatVolume.openFiles[fd].cluster * 4 / FatVolume.bytesPerSector, true);
					final int baseOffset = FatVolume.openFiles[fd].cluster * 4 % FatVolume.bytesPerSector;
					final int offst = ((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 3] & 0xFF) << 24) + ((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 2] & 0xFF) << 16) + ((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 1] & 0xFF) << 8);
					final int nextCluster2 = (FatVolume.dataCache[FatVolume.cacheOffset + baseOffset] & 0xFF) + offst;
					if ((0xFFFFFFF & nextCluster2) != 0xFFFFFFF && (0xFFFFFFF & nextCluster2) != 0xFFFFFF8) {
						FatVolume.openFiles[fd].cluster = nextCluster2;
						FatVolume.openFiles[fd].clusterOffset = 0;
						continue;
					}
					break;
				}
				default: {
					break;
				}
				}
				// the appended cluster is not zeroed on disk
				final int _cluster = findFreeCluster(false);
				if (_cluster == 0) {
					FatVolume.lastError = 1;
					return -1;
				}
				switch (FatVolume.fatType) {
				case 1: {
					// findFreeCluster may have moved the window, so the old last cluster's entry
					// is found again and pointed at the new cluster
					seekWindow(FatVolume.fatStart + toUnsigned16(FatVolume.openFiles[fd].cluster16) * 2 / FatVolume.bytesPerSector, true);
					final int baseOffset2 = toUnsigned16(FatVolume.openFiles[fd].cluster16) * 2 % FatVolume.bytesPerSector;
					FatVolume.dataCache[FatVolume.cacheOffset + baseOffset2 + 0] = (byte)(_cluster & 0xFF);
					FatVolume.dataCache[FatVolume.cacheOffset + baseOffset2 + 1] = (byte)((_cluster & 0xFF00) >> 8);
					break;
				}
				case 2: {
					seekWindow(FatVolume.fatStart + FatVolume.openFiles[fd].cluster * 4 / FatVolume.bytesPerSector, true);
					final int baseOffset2 = FatVolume.openFiles[fd].cluster * 4 % FatVolume.bytesPerSector;
					FatVolume.dataCache[FatVolume.cacheOffset + baseOffset2 + 0] = (byte)(_cluster & 0xFF);
					FatVolume.dataCache[FatVolume.cacheOffset + baseOffset2 + 1] = (byte)((_cluster & 0xFF00) >> 8);
					FatVolume.dataCache[FatVolume.cacheOffset + baseOffset2 + 2] = (byte)((_cluster & 0xFF0000) >> 16);
					FatVolume.dataCache[FatVolume.cacheOffset + baseOffset2 + 3] = (byte)((_cluster & 0xFF000000) >> 24);
					break;
				}
				default: {
					break;
				}
				}
				writeWindow();
				// both fields are set so either table width reads the new cluster
				FatVolume.openFiles[fd].cluster16 = (short)_cluster;
				FatVolume.openFiles[fd].cluster = _cluster;
				FatVolume.openFiles[fd].clusterOffset = 0;
			}
			int blockToWrite;
			if (FatVolume.fatType == 2) {
				// cluster 0 means the file has no data yet, as right after creation
				if (FatVolume.openFiles[fd].cluster == 0) {
					final int _cluster = findFreeCluster(false);
					if (_cluster == 0) {
						return -1;
					}
					// the halves stay in host order here; close swaps them when it writes the
					// entry
					FatVolume.openFiles[fd].entry.clusterHigh = (short)((_cluster & 0xFFFF0000) >> 16);
					FatVolume.openFiles[fd].entry.clusterLow = (short)(_cluster & 0xFFFF);
					FatVolume.openFiles[fd].cluster = FatVolume.openFiles[fd].entry.clusterHigh;
					FatVolume.openFiles[fd].cluster <<= 16;
					FatVolume.openFiles[fd].cluster += toUnsigned16(FatVolume.openFiles[fd].entry.clusterLow);
				}
				blockToWrite = (FatVolume.openFiles[fd].cluster - 2) * FatVolume.sectorsPerCluster + FatVolume.dataStart;
			}
			else {
				if (FatVolume.openFiles[fd].cluster16 == 0) {
					final int _cluster = findFreeCluster(false);
					if (_cluster == 0) {
						FatVolume.lastError = 1;
						return -1;
					}
					FatVolume.openFiles[fd].entry.clusterHigh = (short)((_cluster & 0xFFFF0000) >> 16);
					FatVolume.openFiles[fd].entry.clusterLow = (short)(_cluster & 0xFFFF);
					FatVolume.openFiles[fd].cluster16 = FatVolume.openFiles[fd].entry.clusterLow;
				}
				blockToWrite = (this.toUnsigned16(FatVolume.openFiles[fd].cluster16) - 2) * FatVolume.sectorsPerCluster + FatVolume.dataStart;
			}
			// start sector and byte within the cluster, e.g. clusterOffset 1300 with 512-byte
			// sectors is sector 2, byte 276
			short sectorIndex = (short)(FatVolume.openFiles[fd].clusterOffset / FatVolume.bytesPerSector);
			short sectorOffset = (short)(FatVolume.openFiles[fd].clusterOffset % FatVolume.bytesPerSector);
			// fill the rest of this cluster; when its sectors run out the outer loop moves to the
			// next cluster
			while (sectorIndex < FatVolume.sectorsPerCluster) {
				if (bufLen - local_written == 0) {
					FatVolume.pendingFlush = false;
					break;
				}
				short bytesWritten;
				// up to the end of the sector or of the data, whichever comes first
				if (FatVolume.bytesPerSector - sectorOffset < bufLen - local_written) {
					bytesWritten = (short)(FatVolume.bytesPerSector - sectorOffset);
				}
				else {
					bytesWritten = (short)(bufLen - local_written);
				}
				// a write starting mid-sector reads the sector first so the bytes before the
				// offset are kept
				if (sectorOffset != 0) {
					io.read(blockToWrite + sectorIndex, FatVolume.sectorBuf, (long)FatVolume.bytesPerSector);
				}
				System.arraycopy(buf, local_written, FatVolume.sectorBuf, sectorOffset, bytesWritten);
				io.writeData(blockToWrite + sectorIndex, FatVolume.sectorBuf, FatVolume.bytesPerSector);
				local_written += bytesWritten;
				FatVolume.openFiles[fd].clusterOffset += bytesWritten;
				total_written += bytesWritten;
				FatVolume.openFiles[fd].position += (long)bytesWritten;
				// the entry's size follows the file size so close stores the grown length
				if (FatVolume.openFiles[fd].size < FatVolume.openFiles[fd].position) {
					FatVolume.openFiles[fd].entry.size = (int)FatVolume.openFiles[fd].position;
					FatVolume.openFiles[fd].size = FatVolume.openFiles[fd].position;
				}
				++sectorIndex;
				// later sectors of the cluster are written from their start
				sectorOffset = 0;
			}
		}
		FatVolume.lastError = 0;
		return total_written;
	}

	/**
	 * opens the device on the streams, finds the boot sector and derives the layout. The boot
	 * sector is sector 0 itself, the partition partitionIndex names, or, when that is 0 and the
	 * first entry's type is in a listed set, the first entry with a nonzero type. Returns 0 after
	 * loading the first table window and resetting slots, cache and counters; otherwise -1 with
	 * lastError 10 (no signature on sector 0), 4 (bad or oversized sector size, or 0 sectors per
	 * cluster) or 5 (too few clusters)
	 */
	public final synchronized int mount(final FileInputStream ifstream, final FileOutputStream ofstream) {
		boolean validMbr = true;
		int result = -1;
		io.open(ifstream, ofstream);
		// no sector limit while the partition table and boot sector are read
		DiskIo.sectorLimit = Integer.MAX_VALUE;
		io.read(0, FatVolume.sectorBuf, 512L);
		// bytes 510 and 511 must hold 0x55 and 0xAA; byte 450 is the type byte of the first
		// partition entry (446 + 4)
		if (FatVolume.sectorBuf[510] == 85 && FatVolume.sectorBuf[511] == -86) {
			switch (FatVolume.sectorBuf[450]) {
			case 0:
			case 1:
			case 4:
			case 6:
			case 7:
			case 11:
			case 12:
			case 14: {
				break;
			}
			default: {
				// a first entry of an unlisted type resets partitionIndex to 0, the automatic
				// choice
				validMbr = false;
				break;
			}
			}
		}
		if (!validMbr) {
			FatVolume.partitionIndex = 0;
		}
		io.read(0, FatVolume.sectorBuf, 512L);
		if (FatVolume.sectorBuf[510] == 85 && FatVolume.sectorBuf[511] == -86) {
			int partitionStart;
			if (FatVolume.partitionIndex != 0) {
				// entries are 16 bytes from offset 446, and bytes 8 to 11 of each hold the
				// little-endian start sector; e.g. index 2 reads from 462 + 8
				final int entry = (FatVolume.partitionIndex - 1) * 16 + 446;
				partitionStart = ((FatVolume.sectorBuf[entry + 8 + 3] & 0xFF) << 24) + ((FatVolume.sectorBuf[entry + 8 + 2] & 0xFF) << 16) + ((FatVolume.sectorBuf[entry + 8 + 1] & 0xFF) << 8) + (FatVolume.sectorBuf[entry + 8 + 0] & 0xFF);
				io.read(partitionStart, FatVolume.sectorBuf, 512L);
			}
			else {
				int entry = 446;
				// type 0 leaves partitionStart at 0 whatever bytes 54 to 56 hold, as do unlisted
				// types, so sector 0 is read as the boot sector; listed types mean the table must
				// be searched
				switch (FatVolume.sectorBuf[450]) {
				case 0:
					if (FatVolume.sectorBuf[54] == 70 && FatVolume.sectorBuf[55] == 65 && FatVolume.sectorBuf[56] == 84) {
						partitionStart = 0;
						break;
					}
				default:
					partitionStart = 0;
					break;
				case 1:
				case 4:
				case 6:
				case 11:
				case 12:
				case 14:
					partitionStart = -1;
					break;
				}
				if (partitionStart == -1) {
					// use the first partition entry that has a type set
					do {
						if (FatVolume.sectorBuf[entry + 4] != 0) {
							partitionStart = ((FatVolume.sectorBuf[entry + 8 + 3] & 0xFF) << 24) + ((FatVolume.sectorBuf[entry + 8 + 2] & 0xFF) << 16) + ((FatVolume.sectorBuf[entry + 8 + 1] & 0xFF) << 8) + (FatVolume.sectorBuf[entry + 8 + 0] & 0xFF);
							io.read(partitionStart, FatVolume.sectorBuf, 512L);
							break;
						}
						// entries are 16 bytes apart; the walk ends at 510, where the signature
						// begins, after the four entries
						entry += 16;
					} while (entry != 510);
				}
			}
			// boot sector fields are little-endian: bytes per sector at 11, sectors per cluster
			// 13, reserved 14, table count 16, root entries 17, 16-bit total 19 and table size 22,
			// hidden 28, 32-bit total 32 and table size 36
			FatVolume.bytesPerSector = (short)((FatVolume.sectorBuf[11] & 0xFF) + ((FatVolume.sectorBuf[12] & 0xFF) << 8));
			FatVolume.sectorsPerCluster = (short)(FatVolume.sectorBuf[13] & 0xFF);
			FatVolume.reservedSectors = (short)((FatVolume.sectorBuf[14] & 0xFF) + ((FatVolume.sectorBuf[15] & 0xFF) << 8));
			FatVolume.numFats = FatVolume.sectorBuf[16];
			FatVolume.rootEntryCount = (short)((FatVolume.sectorBuf[17] & 0xFF) + ((FatVolume.sectorBuf[18] & 0xFF) << 8));
			FatVolume.totalSectors16 = (short)((FatVolume.sectorBuf[19] & 0xFF) + ((FatVolume.sectorBuf[20] & 0xFF) << 8));
			FatVolume.sectorsPerFat16 = (short)((FatVolume.sectorBuf[22] & 0xFF) + ((FatVolume.sectorBuf[23] & 0xFF) << 8));
			FatVolume.totalSectors32 = (FatVolume.sectorBuf[32] & 0xFF) + ((FatVolume.sectorBuf[33] & 0xFF) << 8) + ((FatVolume.sectorBuf[34] & 0xFF) << 16) + ((FatVolume.sectorBuf[35] & 0xFF) << 24);
			FatVolume.sectorsPerFat32 = (FatVolume.sectorBuf[36] & 0xFF) + ((FatVolume.sectorBuf[37] & 0xFF) << 8) + ((FatVolume.sectorBuf[38] & 0xFF) << 16) + ((FatVolume.sectorBuf[39] & 0xFF) << 24);
			FatVolume.hiddenSectors = (FatVolume.sectorBuf[28] & 0xFF) + ((FatVolume.sectorBuf[29] & 0xFF) << 8) + ((FatVolume.sectorBuf[30] & 0xFF) << 16) + ((FatVolume.sectorBuf[31] & 0xFF) << 24);
			// bytes per sector must be a positive power of two: 512 & 511 = 0 passes, while 500 &
			// 499 = 496 fails
			if (FatVolume.bytesPerSector <= 0 || (FatVolume.bytesPerSector & (FatVolume.bytesPerSector - 1)) != 0 || FatVolume.sectorsPerCluster == 0) {
				FatVolume.lastError = 4;
				return result;
			}
			// a nonzero 16-bit table size means 16-bit entries; otherwise the 32-bit table size
			// and the root cluster at 44 are used
			if (FatVolume.sectorsPerFat16 != 0) {
				FatVolume.fatType = 1;
				FatVolume.sectorsPerFat = FatVolume.sectorsPerFat16;
				if (FatVolume.totalSectors16 != 0) {
					// masked to undo sign extension, e.g. 0xF000 read as -4096 becomes 61440
					FatVolume.totalSectors = FatVolume.totalSectors16 & 0xFFFF;
				}
				else {
					FatVolume.totalSectors = FatVolume.totalSectors32;
				}
			}
			else {
				FatVolume.fatType = 2;
				FatVolume.sectorsPerFat = FatVolume.sectorsPerFat32;
				FatVolume.totalSectors = FatVolume.totalSectors32;
				FatVolume.rootDirCluster = (FatVolume.sectorBuf[44] & 0xFF) + ((FatVolume.sectorBuf[45] & 0xFF) << 8) + ((FatVolume.sectorBuf[46] & 0xFF) << 16) + ((FatVolume.sectorBuf[47] & 0xFF) << 24);
			}
			// sectorLimit now covers the hidden sectors plus the volume
			DiskIo.sectorLimit = FatVolume.hiddenSectors + FatVolume.totalSectors;
			// e.g. 512 root entries of 32 bytes fill 32 sectors of 512 bytes
			FatVolume.rootDirSectors = (short)(FatVolume.rootEntryCount * 32 / FatVolume.bytesPerSector);
			// layout is reserved sectors, numFats tables, the fixed root, then data. E.g.
			// partitionStart 63, 4 reserved, 2 tables of 200 sectors and 32 root sectors give
			// fatStart 67, rootDirStart 467 and dataStart 499
			FatVolume.dataSectorCount = FatVolume.totalSectors - (FatVolume.reservedSectors + FatVolume.sectorsPerFat * FatVolume.numFats + FatVolume.rootDirSectors);
			FatVolume.dataStart = FatVolume.reservedSectors + FatVolume.sectorsPerFat * FatVolume.numFats + FatVolume.rootDirSectors + partitionStart;
			FatVolume.rootDirStart = FatVolume.sectorsPerFat * FatVolume.numFats + FatVolume.reservedSectors + partitionStart;
			FatVolume.fatStart = FatVolume.reservedSectors + partitionStart;
			FatVolume.clusterCount = FatVolume.dataSectorCount / FatVolume.sectorsPerCluster;
			// below 4085 clusters fatType becomes 0 and mount fails with lastError 5; from 4085 on
			// it stays 1
			if (FatVolume.fatType != 2) {
				if (FatVolume.clusterCount < 4085) {
					FatVolume.fatType = 0;
				}
				else if (FatVolume.clusterCount < 65525L) {
					FatVolume.fatType = 1;
				}
			}
			else if (FatVolume.sectorsPerCluster >= 3) {
				FatVolume.rootDirStart = (FatVolume.dataStart = partitionStart + FatVolume.reservedSectors + FatVolume.sectorsPerFat * FatVolume.numFats) + FatVolume.sectorsPerCluster * (FatVolume.rootDirCluster - 2);
			}
			if (FatVolume.fatType != 0) {
				FatVolume.clusterSize = FatVolume.bytesPerSector * FatVolume.sectorsPerCluster;
				// the window starts at the first table and seekWindow(-1) fills it
				FatVolume.fatWindowBase = FatVolume.fatStart;
				this.seekWindow(-1, false);
				// each slot gets a fresh entry and mode 0, so all twenty are free
				for (int i = 0; i < 20; ++i) {
					FatVolume.openFiles[i] = new OpenFile();
					FatVolume.openFiles[i].entry = new DirEntry();
					FatVolume.openFiles[i].mode = 0;
				}
				FatVolume.atRoot = true;
				// sectorBuf and dirBuf hold 512 bytes, so larger sectors are refused
				if (FatVolume.bytesPerSector > 512) {
					FatVolume.lastError = 4;
					return result;
				}
				// the first free-cluster search scans from cluster 0
				FatVolume.freeHint = 0;
				this.blockCache = new ArrayList<>();
				FatVolume.tailNumber = 0;
				FatVolume.lastError = 0;
				FatVolume.cacheDirty = false;
				return 0;
			}
			FatVolume.lastError = 5;
		}
		else {
			FatVolume.lastError = 10;
		}
		return result;
	}

	/**
	 * makes a directory with the long name path in the current directory
	 */
	public final synchronized int create(final String path) {
		return this.createWithAlias(path, (byte)1);
	}

	/**
	 * with bit 0 of oflag set, creates path as a new file opened for reading and writing.
	 * Otherwise the file is found by long name, then for names of at most 13 bytes by upper-cased
	 * short name, and opened for reading only whatever the other bits of oflag, since both paths
	 * pass flag 2. Returns the descriptor or -1
	 */
	public final synchronized int open(final String path, final byte oflag) {
		int resultCode = 0;
		if ((oflag & 0x1) != 0x0) {
			resultCode = this.lookup(path, oflag);
		}
		else {
			resultCode = this.lookup(path, (byte)2);
			if (resultCode == -1) {
				if (path.getBytes().length > 13) {
					resultCode = -1;
				}
				else {
					resultCode = this.openFileEntry(path.toUpperCase().getBytes(), (byte)2);
				}
			}
		}
		return resultCode;
	}

	/**
	 * size of an open file, or -1 with lastError 7 for a free slot
	 */
	public final synchronized long sizeOf(final int fd) {
		long result = 0L;
		if (FatVolume.openFiles[fd].mode == 0) {
			FatVolume.lastError = 7;
			result = -1L;
		}
		else {
			result = FatVolume.openFiles[fd].size;
		}
		return result;
	}

	/**
	 * returns the next entry of the current directory from the cursor. It decodes each slot into
	 * scratchEntry, gathers long-name parts into longName, passes over deleted slots, volume
	 * labels and entries the search filter rejects, and returns false at a slot whose first byte
	 * is 0, at the chain's end or after rootEntryCount entries of a fixed root. On true, iter
	 * holds the dotted short name, size, time, date and attribute, and the entry lies at
	 * entryOffset - 32 of curSector. Long-name parts are returned as well, with attribute 15
	 */
	public final synchronized boolean advanceEntry(final SearchState iter) {
		final byte[] name = new byte[13];
		// reload the cursor's sector, since other calls may have put a different sector in dirBuf
		readBlock(FatVolume.curSector, FatVolume.dirBuf);
		boolean eof = false;
		boolean found;
		while (true) {
			if (!FatVolume.atRoot || FatVolume.fatType == 2 || FatVolume.entryIndex < FatVolume.rootEntryCount) {
				// the previous step ended the sector, so move on before decoding
				if (FatVolume.entryOffset >= FatVolume.bytesPerSector) {
					++FatVolume.curSector;
					if (FatVolume.atRoot && FatVolume.fatType != 2) {
						// while a long-name run is pending, each sector the scan enters is
						// recorded for delete
						if (FatVolume.lfnStartSector != 0) {
							FatVolume.lfnSectors[FatVolume.lfnSlot] = FatVolume.curSector;
							if (++FatVolume.lfnSlot == 3) {
								FatVolume.lfnSlot = 2;
							}
						}
					}
					else if (++FatVolume.sectorInCluster == FatVolume.sectorsPerCluster) {
						switch (FatVolume.fatType) {
						case 1: {
							seekWindow(FatVolume.fatStart + FatVolume.curCluster * 2 / FatVolume.bytesPerSector, false);
							final int baseOffset = FatVolume.curCluster * 2 % FatVolume.bytesPerSector;
							final int offst = (FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 1] & 0xFF) << 8;
							FatVolume.curCluster = (FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 0] & 0xFF) + offst;
							break;
						}
						case 2: {
							seekWindow(FatVolume.fatStart + FatVolume.curCluster * 4 / FatVolume.bytesPerSector, false);
							final int baseOffset = FatVolume.curCluster * 4 % FatVolume.bytesPerSector;
							final int offst = ((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 3] & 0xFF) << 24) + ((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 2] & 0xFF) << 16) + ((FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 1] & 0xFF) << 8);
							FatVolume.curCluster = (FatVolume.dataCache[FatVolume.cacheOffset + baseOffset] & 0xFF) + offst;
							break;
						}
						default: {
							break;
						}
						}
						switch (FatVolume.fatType) {
						case 1: {
							if (FatVolume.curCluster == toUnsigned16((short)(-1)) || FatVolume.curCluster == toUnsigned16((short)(-8))) {
								eof = true;
							}
							break;
						}
						case 2: {
							if ((FatVolume.curCluster & 0xFFFFFFF) == 0xFFFFFFF || (FatVolume.curCluster & 0xFFFFFFF) == 0xFFFFFF8) {
								eof = true;
							}
							break;
						}
						default: {
							break;
						}
						}
						if (!eof) {
							FatVolume.curSector = (FatVolume.curCluster - 2) * FatVolume.sectorsPerCluster + FatVolume.dataStart;
							FatVolume.sectorInCluster = 0;
							if (FatVolume.lfnStartSector != 0) {
								FatVolume.lfnSectors[FatVolume.lfnSlot] = FatVolume.curSector;
								if (++FatVolume.lfnSlot == 3) {
									FatVolume.lfnSlot = 2;
								}
							}
						}
					}
					else if (FatVolume.lfnStartSector != 0) {
						FatVolume.lfnSectors[FatVolume.lfnSlot] = FatVolume.curSector;
						if (++FatVolume.lfnSlot == 3) {
							FatVolume.lfnSlot = 2;
						}
					}
					if (!eof) {
						readBlock(FatVolume.curSector, FatVolume.dirBuf);
						FatVolume.entryOffset = 0;
					}
				}
				if (!eof) {
					System.arraycopy(FatVolume.dirBuf, FatVolume.entryOffset, scratchEntry.name, 0, 8);
					System.arraycopy(FatVolume.dirBuf, FatVolume.entryOffset + 8, scratchEntry.ext, 0, 3);
					scratchEntry.attr = FatVolume.dirBuf[FatVolume.entryOffset + 11];
					scratchEntry.caseFlags = (byte)(FatVolume.dirBuf[FatVolume.entryOffset + 12] & 0xFF);
					scratchEntry.createTenths = (byte)(FatVolume.dirBuf[FatVolume.entryOffset + 13] & 0xFF);
					scratchEntry.createTime = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 14] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 15] & 0xFF));
					scratchEntry.createDate = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 16] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 17] & 0xFF));
					scratchEntry.accessDate = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 18] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 19] & 0xFF));
					scratchEntry.clusterHigh = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 20] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 21] & 0xFF));
					scratchEntry.writeTime = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 22] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 23] & 0xFF));
					scratchEntry.writeDate = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 24] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 25] & 0xFF));
					scratchEntry.clusterLow = (short)(((FatVolume.dirBuf[FatVolume.entryOffset + 26] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 27] & 0xFF));
					scratchEntry.size = ((FatVolume.dirBuf[FatVolume.entryOffset + 28] & 0xFF) << 24) + ((FatVolume.dirBuf[FatVolume.entryOffset + 29] & 0xFF) << 16) + ((FatVolume.dirBuf[FatVolume.entryOffset + 30] & 0xFF) << 8) + (FatVolume.dirBuf[FatVolume.entryOffset + 31] & 0xFF);
					if (scratchEntry.name[0] != 0 && scratchEntry.name[0] != -27 && scratchEntry.attr == 15) {
						// long file name part: remember where the chain starts and prepend its characters
						if (FatVolume.lfnStartSector == 0 && scratchEntry.name[0] != -27) {
							FatVolume.lfnStartSector = FatVolume.curSector;
							FatVolume.lfnStartOffset = FatVolume.entryOffset;
							FatVolume.lfnSlot = 0;
							for (int j = 0; j < 3; ++j) {
								FatVolume.lfnSectors[j] = 0;
							}
						}
						// a new run starts the name afresh
						if (FatVolume.lfnCount == 0) {
							FatVolume.longName = "";
						}
						++FatVolume.lfnCount;
						// the 13 UTF-16 units at offsets 1, 14 and 28 are little-endian on disk;
						// each pair is swapped to big-endian here
						final byte[] lfnBuf = { FatVolume.dirBuf[FatVolume.entryOffset + 1 + 1], FatVolume.dirBuf[FatVolume.entryOffset + 1 + 0], FatVolume.dirBuf[FatVolume.entryOffset + 1 + 3], FatVolume.dirBuf[FatVolume.entryOffset + 1 + 2], FatVolume.dirBuf[FatVolume.entryOffset + 1 + 5], FatVolume.dirBuf[FatVolume.entryOffset + 1 + 4], FatVolume.dirBuf[FatVolume.entryOffset + 1 + 7], FatVolume.dirBuf[FatVolume.entryOffset + 1 + 6], FatVolume.dirBuf[FatVolume.entryOffset + 1 + 9], FatVolume.dirBuf[FatVolume.entryOffset + 1 + 8], FatVolume.dirBuf[FatVolume.entryOffset + 14 + 1], FatVolume.dirBuf[FatVolume.entryOffset + 14 + 0], FatVolume.dirBuf[FatVolume.entryOffset + 14 + 3], FatVolume.dirBuf[FatVolume.entryOffset + 14 + 2], FatVolume.dirBuf[FatVolume.entryOffset + 14 + 5], FatVolume.dirBuf[FatVolume.entryOffset + 14 + 4], FatVolume.dirBuf[FatVolume.entryOffset + 14 + 7], FatVolume.dirBuf[FatVolume.entryOffset + 14 + 6], FatVolume.dirBuf[FatVolume.entryOffset + 14 + 9], FatVolume.dirBuf[FatVolume.entryOffset + 14 + 8], FatVolume.dirBuf[FatVolume.entryOffset + 14 + 11], FatVolume.dirBuf[FatVolume.entryOffset + 14 + 10], FatVolume.dirBuf[FatVolume.entryOffset + 28 + 1], FatVolume.dirBuf[FatVolume.entryOffset + 28 + 0], FatVolume.dirBuf[FatVolume.entryOffset + 28 + 3], FatVolume.dirBuf[FatVolume.entryOffset + 28 + 2] };
						int stringEnd;
						// stop at 0xFFFF padding or a 0x0000 terminator; e.g. a part holding txt
						// followed by 0 gives 6 bytes
						for (stringEnd = 0; stringEnd < 26 && (lfnBuf[stringEnd] != -1 || lfnBuf[stringEnd + 1] != -1) && (lfnBuf[stringEnd] != 0 || lfnBuf[stringEnd + 1] != 0); stringEnd += 2) {}
						String part;
						try {
							part = new String(lfnBuf, 0, stringEnd, "UTF-16BE");
						}
						catch (UnsupportedEncodingException uee) {
							uee.printStackTrace();
							part = "";
						}
						// parts lie on disk in reverse order, so each one read is put in front; a
						// two-part name is read tail first
						FatVolume.longName = String.valueOf(part) + FatVolume.longName;
					}
					else {
						// not a part: a name is kept only when parts came right before, and this
						// slot's place is recorded for delete
						if (FatVolume.lfnCount == 0) {
							FatVolume.longName = "";
						}
						FatVolume.lfnCount = 0;
						FatVolume.lastEntrySector = FatVolume.curSector;
						FatVolume.lastEntryOffset = FatVolume.entryOffset;
					}
					// the cursor moves past the entry before it is returned, which openFileEntry
					// undoes with entryOffset - 32
					FatVolume.entryOffset += 32;
					++FatVolume.entryIndex;
					// a first byte of 0 ends the directory and the scan
					if (scratchEntry.name[0] != 0) {
						// 0xE5 marks a deleted slot and 8 in the low attribute bits a volume
						// label; both are passed over
						if (scratchEntry.name[0] != -27 && (scratchEntry.attr & 0xF) != 0x8) {
							Arrays.fill(iter.name, (byte)0);
							Arrays.fill(name, (byte)0);
							int n = 0;
							// the dotted name is built twice: name as stored, for matching, and
							// iter.name lowered where case flag 0x08 (base) or 0x10 (extension) is
							// set; e.g. README TXT with 0x08 gives iter.name readme.TXT
							for (int k = 0; k < 8 && scratchEntry.name[k] != 32; ++k) {
								name[n] = (iter.name[n] = scratchEntry.name[k]);
								if ((scratchEntry.caseFlags & 0x8) != 0x0 && iter.name[n] >= 65 && iter.name[n] <= 90) {
									iter.name[n] += 32;
								}
								++n;
							}
							if (scratchEntry.ext[0] != 32) {
								iter.name[n] = 46;
								name[n] = 46;
								++n;
							}
							for (int k = 0; k < 3 && scratchEntry.ext[k] != 32; ++k) {
								name[n] = (iter.name[n] = scratchEntry.ext[k]);
								if ((scratchEntry.caseFlags & 0x10) != 0x0 && iter.name[n] >= 65 && iter.name[n] <= 90) {
									iter.name[n] += 32;
								}
								++n;
							}
							// an empty key lets every entry through; in exact mode only names
							// equal to the key or its upper-case form pass, while the other test
							// passes over entries whose name contains the key
							if (FatVolume.searchName[0] != 0) {
								if (FatVolume.lfnMatchMode) {
									if (!Arrays.equals(name, FatVolume.searchName) && !Arrays.equals(name, FatVolume.upperSearchName)) {
										// a skipped real entry ends its long-name run, so the next
										// entry's run is recorded afresh
										if (scratchEntry.attr != 15) {
											FatVolume.lfnStartSector = 0;
										}
										continue;
									}
								}
								else if (-1 != this.indexOfBytes(name, FatVolume.searchName)) {
									if (scratchEntry.attr != 15) {
										FatVolume.lfnStartSector = 0;
									}
									continue;
								}
							}
							final short clusterHigh = scratchEntry.clusterHigh;
							scratchEntry.clusterHigh = (short)(clusterHigh & 0xFF);
							scratchEntry.clusterHigh <<= 8;
							scratchEntry.clusterHigh = (short)((short)((short)(clusterHigh >> 8) & 0xFF) + scratchEntry.clusterHigh);
							final short writeTime = scratchEntry.writeTime;
							scratchEntry.writeTime = (short)(writeTime & 0xFF);
							scratchEntry.writeTime <<= 8;
							scratchEntry.writeTime = (short)((short)((short)(writeTime >> 8) & 0xFF) + scratchEntry.writeTime);
							final short writeDate = scratchEntry.writeDate;
							scratchEntry.writeDate = (short)(writeDate & 0xFF);
							scratchEntry.writeDate <<= 8;
							scratchEntry.writeDate = (short)((short)((short)(writeDate >> 8) & 0xFF) + scratchEntry.writeDate);
							final short clusterLow = scratchEntry.clusterLow;
							scratchEntry.clusterLow = (short)(clusterLow & 0xFF);
							scratchEntry.clusterLow <<= 8;
							scratchEntry.clusterLow = (short)((short)((short)(clusterLow >> 8) & 0xFF) + scratchEntry.clusterLow);
							final int size = scratchEntry.size;
							scratchEntry.size = (short)(size & 0xFF);
							scratchEntry.size <<= 8;
							final int size8 = size >> 8;
							scratchEntry.size += (short)(size8 & 0xFF);
							scratchEntry.size <<= 8;
							final int size16 = size8 >> 8;
							scratchEntry.size += (short)(size16 & 0xFF);
							scratchEntry.size <<= 8;
							scratchEntry.size = (short)(size16 >> 8 & 0xFF) + scratchEntry.size;
							// iter gets the host-order values for the caller
							iter.size = scratchEntry.size;
							iter.time = scratchEntry.writeTime;
							iter.date = scratchEntry.writeDate;
							iter.attr = scratchEntry.attr;
							found = true;
							break;
						}
						continue;
					}
				}
			}
			found = false;
			break;
		}
		FatVolume.lfnMatchMode = false;
		return found;
	}

	/**
	 * rewinds the cursor to the current directory, sets the search key to nName and clears
	 * longName, then returns the first accepted entry through advanceEntry. The key may be at most
	 * 13 bytes; a longer one makes arraycopy throw. cacheSector turns on exact comparison for that
	 * first step. lfnStartSector is not cleared here; delete clears it before calling
	 */
	public final synchronized boolean matchEntry(final byte[] nName, final SearchState iter, final boolean cacheSector) {
		if (cacheSector) {
			FatVolume.lfnMatchMode = true;
		}
		if (FatVolume.atRoot) {
			FatVolume.curSector = FatVolume.rootDirStart;
			FatVolume.curCluster = FatVolume.rootDirCluster;
		}
		else {
			FatVolume.curSector = FatVolume.parentDirSector;
			FatVolume.curCluster = FatVolume.parentDirCluster;
		}
		FatVolume.sectorInCluster = 0;
		FatVolume.entryOffset = 0;
		Arrays.fill(FatVolume.searchName, (byte)0);
		// the key is zero-padded to 13 bytes so it compares with the zero-padded names
		// advanceEntry builds
		System.arraycopy(nName, 0, FatVolume.searchName, 0, nName.length);
		System.arraycopy(FatVolume.searchName, 0, FatVolume.upperSearchName, 0, FatVolume.searchName.length);
		// ASCII a-z become A-Z, e.g. readme.txt becomes README.TXT
		for (int i = 0; i < FatVolume.upperSearchName.length; ++i) {
			if (FatVolume.upperSearchName[i] >= 97 && FatVolume.upperSearchName[i] <= 122) {
				FatVolume.upperSearchName[i] -= 32;
			}
		}
		FatVolume.entryIndex = 0;
		FatVolume.longName = "";
		FatVolume.lfnCount = 0;
		return this.advanceEntry(iter);
	}

	/**
	 * releases a descriptor. For files open for writing it rewrites the 32-byte entry at dirSector
	 * and dirOffset with the current size, cluster halves and the timestamp held in the static
	 * time fields, which is the time of the last directory or file creation rather than of the
	 * close. Returns 0, or -1 with lastError 7 for -1 or a free slot
	 */
	public final synchronized int close(final int fd) {
		int result = -1;
		if (fd == -1) {
			FatVolume.lastError = 7;
		}
		else if (FatVolume.openFiles[fd].mode == 0) {
			FatVolume.lastError = 7;
		}
		else {
			if ((FatVolume.openFiles[fd].mode & 0x2) != 0x0) {
				// reload the entry's sector; the cursor may have moved since the open
				this.readBlock(FatVolume.openFiles[fd].dirSector, FatVolume.dirBuf);
				if (FatVolume.openFiles[fd].position > FatVolume.openFiles[fd].size) {
					FatVolume.openFiles[fd].entry.size = (int)FatVolume.openFiles[fd].position;
					FatVolume.openFiles[fd].size = FatVolume.openFiles[fd].position;
				}
				// cluster halves and stamps are swapped because the stores below write the high
				// byte first
				FatVolume.openFiles[fd].entry.clusterHigh = (short)(((FatVolume.openFiles[fd].entry.clusterHigh & 0xFF00) >> 8) + ((FatVolume.openFiles[fd].entry.clusterHigh & 0xFF) << 8));
				final short timeVal = (short)((short)(FatVolume.hour << 11) + (short)(FatVolume.minute << 5) + (short)(FatVolume.second >> 1));
				FatVolume.openFiles[fd].entry.writeTime = (short)(((timeVal & 0xFF00) >> 8) + ((timeVal & 0xFF) << 8));
				// packed as at creation, from yearOffset, month and dayOfMonth
				final short dateVal = (short)((short)(FatVolume.yearOffset << 9) + (short)(FatVolume.month << 5) + FatVolume.dayOfMonth);
				FatVolume.openFiles[fd].entry.writeDate = (short)(((dateVal & 0xFF00) >> 8) + ((dateVal & 0xFF) << 8));
				FatVolume.openFiles[fd].entry.createTime = FatVolume.openFiles[fd].entry.writeTime;
				FatVolume.openFiles[fd].entry.createDate = FatVolume.openFiles[fd].entry.writeDate;
				FatVolume.openFiles[fd].entry.accessDate = FatVolume.openFiles[fd].entry.writeDate;
				FatVolume.openFiles[fd].entry.clusterLow = (short)(((FatVolume.openFiles[fd].entry.clusterLow & 0xFF00) >> 8) + ((FatVolume.openFiles[fd].entry.clusterLow & 0xFF) << 8));
				System.arraycopy(FatVolume.openFiles[fd].entry.name, 0, FatVolume.dirBuf, FatVolume.openFiles[fd].dirOffset, 8);
				System.arraycopy(FatVolume.openFiles[fd].entry.ext, 0, FatVolume.dirBuf, FatVolume.openFiles[fd].dirOffset + 8, 3);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 11] = FatVolume.openFiles[fd].entry.attr;
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 12] = FatVolume.openFiles[fd].entry.caseFlags;
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 13] = FatVolume.openFiles[fd].entry.createTenths;
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 14] = (byte)((FatVolume.openFiles[fd].entry.createTime & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 15] = (byte)(FatVolume.openFiles[fd].entry.createTime & 0xFF);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 16] = (byte)((FatVolume.openFiles[fd].entry.createDate & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 17] = (byte)(FatVolume.openFiles[fd].entry.createDate & 0xFF);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 18] = (byte)((FatVolume.openFiles[fd].entry.accessDate & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 19] = (byte)(FatVolume.openFiles[fd].entry.accessDate & 0xFF);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 20] = (byte)((FatVolume.openFiles[fd].entry.clusterHigh & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 21] = (byte)(FatVolume.openFiles[fd].entry.clusterHigh & 0xFF);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 22] = (byte)((FatVolume.openFiles[fd].entry.writeTime & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 23] = (byte)(FatVolume.openFiles[fd].entry.writeTime & 0xFF);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 24] = (byte)((FatVolume.openFiles[fd].entry.writeDate & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 25] = (byte)(FatVolume.openFiles[fd].entry.writeDate & 0xFF);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 26] = (byte)((FatVolume.openFiles[fd].entry.clusterLow & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 27] = (byte)(FatVolume.openFiles[fd].entry.clusterLow & 0xFF);
				// size is stored low byte first directly, so it needs no swap
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 28] = (byte)(FatVolume.openFiles[fd].entry.size & 0xFF);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 29] = (byte)((FatVolume.openFiles[fd].entry.size & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 30] = (byte)((FatVolume.openFiles[fd].entry.size & 0xFF0000) >> 16);
				FatVolume.dirBuf[FatVolume.openFiles[fd].dirOffset + 31] = (byte)((FatVolume.openFiles[fd].entry.size & 0xFF000000) >> 24);
				// disk and cache get the sector, then the device is synced and flushed
				io.write(FatVolume.openFiles[fd].dirSector, FatVolume.dirBuf, FatVolume.bytesPerSector);
				writeBlock(FatVolume.openFiles[fd].dirSector, FatVolume.dirBuf);
				io.sync();
				io.flush();
			}
			if (FatVolume.cacheDirty) {
				FatVolume.cacheDirty = false;
			}
			else {
				io.release();
			}
			// mode 0 frees the slot for reuse
			FatVolume.openFiles[fd].mode = 0;
			FatVolume.lastError = 0;
			result = 0;
		}
		return result;
	}

	/**
	 * deletes by long name, then for names of at most 13 bytes by upper-cased short name; 0 on
	 * success, -1 if both fail
	 */
	public final synchronized int delete(final String path) {
		final int attempt1 = this.deleteLongNamed(path);
		if (-1 != attempt1) {
			return 0;
		}
		if (path.getBytes().length <= 13) {
			final int attempt2 = this.delete(path.toUpperCase().getBytes());
			if (-1 != attempt2) {
				return 0;
			}
		}
		return -1;
	}

	/**
	 * enters a directory by long name, then for names of at most 13 bytes by upper-cased short
	 * name; 0 on success, -1 if both fail
	 */
	public final synchronized int changeDirectory(final String path) {
		final int attempt1 = this.changeDirectoryLongNamed(path);
		if (-1 != attempt1) {
			return 0;
		}
		if (path.getBytes().length <= 13) {
			final int attempt2 = this.changeDirectory(path.toUpperCase().getBytes());
			if (-1 != attempt2) {
				return 0;
			}
		}
		return -1;
	}

	/**
	 * opens the short name nName in the current directory, or creates it when flag bit 0 is set,
	 * in the lowest free slot, whose index is returned. Failure gives -1 with lastError 8 when
	 * slots run out, 3 when the entry exists but creation was asked or is missing otherwise, and 1
	 * when a new entry has no room. Flag 1 gives read and write, 2 read, 4 write. A new file gets
	 * an empty entry with no cluster; write claims one and close stores it
	 */
	private synchronized int openFileEntry(final byte[] nName, final byte flags) {
		SearchState iter = new SearchState();
		final byte[] tmpBuf = new byte[13];
		DirEntry _newEntry = new DirEntry();
		int fd;
		// lowest slot with mode 0
		for (fd = 0; fd < 20 && FatVolume.openFiles[fd].mode != 0; ++fd) {}
		if (fd == 20) {
			FatVolume.lastError = 8;
			fd = -1;
		}
		else {
			// unless bit 0x08 is set, at least two slots must be free, so this path opens at most
			// 19 files and leaves one free; delete fails with lastError 8 when none is
			if ((flags & 0x8) == 0x0) {
				short freeSlots = 0;
				for (int i = 0; i < 20; ++i) {
					if (FatVolume.openFiles[i].mode == 0) {
						++freeSlots;
					}
				}
				if (freeSlots <= 1) {
					FatVolume.lastError = 8;
					return -1;
				}
				// matchEntry replaces the shared search key; the previous key is restored right
				// after
				System.arraycopy(FatVolume.searchName, 0, tmpBuf, 0, FatVolume.searchName.length);
				boolean recExists = false;
				if (this.matchEntry(nName, iter, true)) {
					recExists = true;
				}
				System.arraycopy(tmpBuf, 0, FatVolume.searchName, 0, FatVolume.searchName.length);
				if ((flags & 0x1) != 0x0) {
					if (recExists) {
						FatVolume.lastError = 3;
						return -1;
					}
				}
				else if (!recExists) {
					FatVolume.lastError = 3;
					return -1;
				}
			}
			FatVolume.openFiles[fd].position = 0L;
			FatVolume.openFiles[fd].mode = 0;
			if ((flags & 0x1) != 0x0) {
				FatVolume.openFiles[fd].mode |= 0x3;
			}
			if ((flags & 0x2) != 0x0) {
				FatVolume.openFiles[fd].mode |= 0x1;
			}
			if ((flags & 0x4) != 0x0) {
				FatVolume.openFiles[fd].mode |= 0x2;
			}
			// existing file: copy the entry matchEntry left in scratchEntry, already in host order
			if ((flags & 0x1) == 0x0) {
				System.arraycopy(scratchEntry.name, 0, FatVolume.openFiles[fd].entry.name, 0, 8);
				System.arraycopy(scratchEntry.ext, 0, FatVolume.openFiles[fd].entry.ext, 0, 3);
				FatVolume.openFiles[fd].entry.attr = scratchEntry.attr;
				FatVolume.openFiles[fd].entry.caseFlags = scratchEntry.caseFlags;
				FatVolume.openFiles[fd].entry.createTenths = scratchEntry.createTenths;
				FatVolume.openFiles[fd].entry.createTime = scratchEntry.createTime;
				FatVolume.openFiles[fd].entry.createDate = scratchEntry.createDate;
				FatVolume.openFiles[fd].entry.accessDate = scratchEntry.accessDate;
				FatVolume.openFiles[fd].entry.clusterHigh = scratchEntry.clusterHigh;
				FatVolume.openFiles[fd].entry.writeTime = scratchEntry.writeTime;
				FatVolume.openFiles[fd].entry.writeDate = scratchEntry.writeDate;
				FatVolume.openFiles[fd].entry.clusterLow = scratchEntry.clusterLow;
				FatVolume.openFiles[fd].entry.size = scratchEntry.size;
				// zero-extended so sizes of 2 GiB and more stay positive
				FatVolume.openFiles[fd].size = this.toUnsigned32(scratchEntry.size);
				// full cluster from both halves; cluster16 keeps the low half for 16-bit tables
				FatVolume.openFiles[fd].cluster = FatVolume.openFiles[fd].entry.clusterHigh;
				FatVolume.openFiles[fd].cluster <<= 16;
				FatVolume.openFiles[fd].cluster += this.toUnsigned16(FatVolume.openFiles[fd].entry.clusterLow);
				FatVolume.openFiles[fd].cluster16 = FatVolume.openFiles[fd].entry.clusterLow;
				// the entry lies in curSector at entryOffset - 32, since advanceEntry stepped past
				// it
				FatVolume.openFiles[fd].dirSector = FatVolume.curSector;
				FatVolume.openFiles[fd].dirOffset = (short)(FatVolume.entryOffset - 32);
				FatVolume.openFiles[fd].clusterOffset = 0;
			}
			else {
				// new file: same slot search and directory growth as createEntry, but here
				// curCluster follows the added cluster
				if (!this.parse83Name(nName, _newEntry)) {
					if (FatVolume.atRoot && FatVolume.fatType != 2) {
						FatVolume.lastError = 1;
						return -1;
					}
					int _cluster = findFreeCluster(true);
					if (_cluster == 0) {
						FatVolume.lastError = 1;
						return -1;
					}
					switch (FatVolume.fatType) {
					case 1: {
						final int block = FatVolume.fatStart + FatVolume.prevCluster * 2 / FatVolume.bytesPerSector;
						seekWindow(block, false);
						final int baseOffset = FatVolume.prevCluster * 2 % FatVolume.bytesPerSector;
						FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 0] = (byte)(_cluster & 0xFF);
						FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 1] = (byte)((_cluster & 0xFF00) >> 8);
						break;
					}
					case 2: {
						final int block = FatVolume.fatStart + FatVolume.prevCluster * 4 / FatVolume.bytesPerSector;
						seekWindow(block, false);
						final int baseOffset = FatVolume.prevCluster * 4 % FatVolume.bytesPerSector;
						FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 0] = (byte)(_cluster & 0xFF);
						FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 1] = (byte)((_cluster & 0xFF00) >> 8);
						FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 2] = (byte)((_cluster & 0xFF0000) >> 16);
						FatVolume.dataCache[FatVolume.cacheOffset + baseOffset + 3] = (byte)((_cluster & 0xFF000000) >> 24);
						break;
					}
					default: {
						break;
					}
					}
					writeWindow();
					FatVolume.curCluster = _cluster;
					_cluster -= 2;
					FatVolume.curSector = _cluster * FatVolume.sectorsPerCluster + FatVolume.dataStart;
					readBlock(FatVolume.curSector, FatVolume.dirBuf);
					FatVolume.entryOffset = 0;
				}
				// 0x20 is the archive attribute
				_newEntry.attr = 32;
				_newEntry.caseFlags = -44;
				_newEntry.createTenths = -96;
				final Time t = new Time(Time.getCurrentTimezone());
				t.setToNow();
				hour = (byte)t.hour;
				minute = (byte)t.minute;
				second = (byte)t.second;
				yearOffset = (byte)(t.year - 1980);
				month = (byte)(t.month + 1);
				dayOfMonth = (byte)t.monthDay;
				// packed as in createEntry; the creation and access stamps stay 0 here, and close
				// rewrites them all because creating grants write access
				_newEntry.writeTime = (short)(hour << 11);
				_newEntry.writeTime += (short)(minute << 5);
				_newEntry.writeTime += (short)(second >> 1);
				_newEntry.writeDate = (short)(yearOffset << 9);
				_newEntry.writeDate += (short)(month << 5);
				_newEntry.writeDate += dayOfMonth;
				// no cluster yet; the first write claims one
				_newEntry.clusterHigh = 0;
				_newEntry.clusterLow = 0;
				_newEntry.size = 0;
				System.arraycopy(_newEntry.name, 0, FatVolume.dirBuf, FatVolume.entryOffset, 8);
				System.arraycopy(_newEntry.ext, 0, FatVolume.dirBuf, FatVolume.entryOffset + 8, 3);
				FatVolume.dirBuf[FatVolume.entryOffset + 11] = _newEntry.attr;
				FatVolume.dirBuf[FatVolume.entryOffset + 12] = _newEntry.caseFlags;
				FatVolume.dirBuf[FatVolume.entryOffset + 13] = _newEntry.createTenths;
				FatVolume.dirBuf[FatVolume.entryOffset + 14] = (byte)((_newEntry.createTime & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.entryOffset + 15] = (byte)(_newEntry.createTime & 0xFF);
				FatVolume.dirBuf[FatVolume.entryOffset + 16] = (byte)((_newEntry.createDate & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.entryOffset + 17] = (byte)(_newEntry.createDate & 0xFF);
				FatVolume.dirBuf[FatVolume.entryOffset + 18] = (byte)((_newEntry.accessDate & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.entryOffset + 19] = (byte)(_newEntry.accessDate & 0xFF);
				FatVolume.dirBuf[FatVolume.entryOffset + 20] = (byte)((_newEntry.clusterHigh & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.entryOffset + 21] = (byte)(_newEntry.clusterHigh & 0xFF);
				FatVolume.dirBuf[FatVolume.entryOffset + 22] = (byte)((_newEntry.writeTime & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.entryOffset + 23] = (byte)(_newEntry.writeTime & 0xFF);
				FatVolume.dirBuf[FatVolume.entryOffset + 24] = (byte)((_newEntry.writeDate & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.entryOffset + 25] = (byte)(_newEntry.writeDate & 0xFF);
				FatVolume.dirBuf[FatVolume.entryOffset + 26] = (byte)((_newEntry.clusterLow & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.entryOffset + 27] = (byte)(_newEntry.clusterLow & 0xFF);
				FatVolume.dirBuf[FatVolume.entryOffset + 28] = (byte)((_newEntry.size & 0xFF000000) >> 24);
				FatVolume.dirBuf[FatVolume.entryOffset + 29] = (byte)((_newEntry.size & 0xFF0000) >> 16);
				FatVolume.dirBuf[FatVolume.entryOffset + 30] = (byte)((_newEntry.size & 0xFF00) >> 8);
				FatVolume.dirBuf[FatVolume.entryOffset + 31] = (byte)(_newEntry.size & 0xFF);
				io.write(FatVolume.curSector, FatVolume.dirBuf, FatVolume.bytesPerSector);
				writeBlock(FatVolume.curSector, FatVolume.dirBuf);
				System.arraycopy(_newEntry.name, 0, FatVolume.openFiles[fd].entry.name, 0, 8);
				System.arraycopy(_newEntry.ext, 0, FatVolume.openFiles[fd].entry.ext, 0, 3);
				FatVolume.openFiles[fd].entry.attr = _newEntry.attr;
				FatVolume.openFiles[fd].entry.caseFlags = _newEntry.caseFlags;
				FatVolume.openFiles[fd].entry.createTenths = _newEntry.createTenths;
				FatVolume.openFiles[fd].entry.createTime = _newEntry.createTime;
				FatVolume.openFiles[fd].entry.createDate = _newEntry.createDate;
				FatVolume.openFiles[fd].entry.accessDate = _newEntry.accessDate;
				FatVolume.openFiles[fd].entry.clusterHigh = _newEntry.clusterHigh;
				FatVolume.openFiles[fd].entry.writeTime = _newEntry.writeTime;
				FatVolume.openFiles[fd].entry.writeDate = _newEntry.writeDate;
				FatVolume.openFiles[fd].entry.clusterLow = _newEntry.clusterLow;
				FatVolume.openFiles[fd].entry.size = _newEntry.size;
				FatVolume.openFiles[fd].size = this.toUnsigned32(_newEntry.size);
				FatVolume.openFiles[fd].dirSector = FatVolume.curSector;
				// parse83Name stops on the free slot without stepping past it, so no - 32 here
				FatVolume.openFiles[fd].dirOffset = FatVolume.entryOffset;
				FatVolume.openFiles[fd].cluster = 0;
				FatVolume.openFiles[fd].cluster16 = 0;
				FatVolume.openFiles[fd].clusterOffset = 0;
				io.flush();
			}
			FatVolume.lastError = 0;
		}
		return fd;
	}

	/**
	 * deletes the entry with short name nName from the current directory: marks its long-name
	 * parts and its own slot with 0xE5, then zeroes every table entry of its cluster chain. A free
	 * slot holds the entry's data during the work and is freed again, so the call fails with
	 * lastError 8 when all twenty are in use. Returns 0, or -1 with lastError 3 when nothing
	 * matches
	 */
	private synchronized int delete(final byte[] nName) {
		int found = -1;
		final byte[] tmpBuf = new byte[13];
		final SearchState iter = new SearchState();
		boolean recExists = false;
		int fd;
		for (fd = 0; fd < 20 && FatVolume.openFiles[fd].mode != 0; ++fd) {}
		if (fd == 20) {
			FatVolume.lastError = 8;
		}
		else {
			// cleared so matchEntry records only the run right before the match
			FatVolume.lfnStartSector = 0;
			FatVolume.lfnStartOffset = 0;
			// key saved and restored around matchEntry as in openFileEntry
			System.arraycopy(FatVolume.searchName, 0, tmpBuf, 0, FatVolume.searchName.length);
			if (this.matchEntry(nName, iter, true)) {
				recExists = true;
			}
			System.arraycopy(tmpBuf, 0, FatVolume.searchName, 0, tmpBuf.length);
			if (recExists) {
				FatVolume.openFiles[fd].position = 0L;
				FatVolume.openFiles[fd].mode = 0;
				System.arraycopy(scratchEntry.name, 0, FatVolume.openFiles[fd].entry.name, 0, 8);
				System.arraycopy(scratchEntry.ext, 0, FatVolume.openFiles[fd].entry.ext, 0, 3);
				FatVolume.openFiles[fd].entry.attr = scratchEntry.attr;
				FatVolume.openFiles[fd].entry.caseFlags = scratchEntry.caseFlags;
				FatVolume.openFiles[fd].entry.createTenths = scratchEntry.createTenths;
				FatVolume.openFiles[fd].entry.createTime = scratchEntry.createTime;
				FatVolume.openFiles[fd].entry.createDate = scratchEntry.createDate;
				FatVolume.openFiles[fd].entry.accessDate = scratchEntry.accessDate;
				FatVolume.openFiles[fd].entry.clusterHigh = scratchEntry.clusterHigh;
				FatVolume.openFiles[fd].entry.writeTime = scratchEntry.writeTime;
				FatVolume.openFiles[fd].entry.writeDate = scratchEntry.writeDate;
				FatVolume.openFiles[fd].entry.clusterLow = scratchEntry.clusterLow;
				FatVolume.openFiles[fd].entry.size = scratchEntry.size;
				FatVolume.openFiles[fd].size = this.toUnsigned32(scratchEntry.size);
				// 32-bit tables use both halves, 16-bit ones the low half in cluster16
				if (FatVolume.fatType == 2) {
					FatVolume.openFiles[fd].cluster = this.toUnsigned16(FatVolume.openFiles[fd].entry.clusterHigh);
					FatVolume.openFiles[fd].cluster <<= 16;
					FatVolume.openFiles[fd].cluster += this.toUnsigned16(FatVolume.openFiles[fd].entry.clusterLow);
				}
				else {
					FatVolume.openFiles[fd].cluster16 = FatVolume.openFiles[fd].entry.clusterLow;
				}
				FatVolume.openFiles[fd].clusterOffset = 0;
				// mark the long name entries as deleted
				if (FatVolume.lfnStartSector != 0) {
					// walk forward from the run's first part, marking each slot up to and
					// including the first one that is not a part
					FatVolume.lfnSlot = 0;
					this.readBlock(FatVolume.lfnStartSector, FatVolume.dirBuf);
					while (true) {
						FatVolume.dirBuf[FatVolume.lfnStartOffset] = -27;
						if (FatVolume.dirBuf[FatVolume.lfnStartOffset + 11] != 15) {
							break;
						}
						FatVolume.lfnStartOffset += 32;
						// at a sector's end, write it and go on in the next sector advanceEntry
						// recorded; 0 in the list ends the walk
						if (FatVolume.lfnStartOffset != FatVolume.bytesPerSector) {
							continue;
						}
						io.write(FatVolume.lfnStartSector, FatVolume.dirBuf, FatVolume.bytesPerSector);
						writeBlock(FatVolume.lfnStartSector, FatVolume.dirBuf);
						FatVolume.lfnStartSector = FatVolume.lfnSectors[FatVolume.lfnSlot];
						if (FatVolume.lfnStartSector == 0) {
							break;
						}
						this.readBlock(FatVolume.lfnStartSector, FatVolume.dirBuf);
						FatVolume.lfnStartOffset = 0;
						if (++FatVolume.lfnSlot == 3) {
							FatVolume.lfnSlot = 2;
						}
					}
					io.write(FatVolume.lfnStartSector, FatVolume.dirBuf, FatVolume.bytesPerSector);
					writeBlock(FatVolume.lfnStartSector, FatVolume.dirBuf);
				}
				// the entry's own slot, at the place advanceEntry last recorded for a real entry,
				// which is the match
				this.readBlock(FatVolume.lastEntrySector, FatVolume.dirBuf);
				FatVolume.dirBuf[FatVolume.lastEntryOffset] = -27;
				io.write(FatVolume.lastEntrySector, FatVolume.dirBuf, FatVolume.bytesPerSector);
				writeBlock(FatVolume.lastEntrySector, FatVolume.dirBuf);
				// free the cluster chain
				int pos = -1;
				boolean freeCluster = false;
				// walk the chain, reading each link before zeroing its entry; pos is the table
				// sector being edited. E.g. a 16-bit chain 5, 6, 0xFFFF zeroes entries 5 and 6 and
				// stops when cluster16 reads -1
				while (!freeCluster) {
					switch (FatVolume.fatType) {
					case 1: {
						// 0 means no chain at all; -1 and -8 are the end marks as shorts
						if (FatVolume.openFiles[fd].cluster16 != 0 && FatVolume.openFiles[fd].cluster16 != -1 && FatVolume.openFiles[fd].cluster16 != -8) {
							final int fatSector = FatVolume.fatStart + this.toUnsigned16(FatVolume.openFiles[fd].cluster16) * 2 / FatVolume.bytesPerSector;
							if (pos == -1) {
								pos = fatSector;
							}
							else if (pos != fatSector) {
								// the edited sector is written before another one is selected,
								// with cacheOffset kept across the write
								final int savedOffset = FatVolume.cacheOffset;
								this.writeWindow();
								FatVolume.cacheOffset = savedOffset;
								pos = fatSector;
							}
							seekWindow(fatSector, false);
							final int clusterOffset = this.toUnsigned16(FatVolume.openFiles[fd].cluster16) * 2 % FatVolume.bytesPerSector;
							final int nextCluster = ((FatVolume.dataCache[FatVolume.cacheOffset + clusterOffset + 1] & 0xFF) << 8) + (FatVolume.dataCache[FatVolume.cacheOffset + clusterOffset] & 0xFF);
							FatVolume.openFiles[fd].cluster16 = (short)nextCluster;
							FatVolume.dataCache[FatVolume.cacheOffset + clusterOffset + 1] = 0;
							FatVolume.dataCache[FatVolume.cacheOffset + clusterOffset + 0] = 0;
						}
						else {
							// chain done: write the last edited sector
							this.writeWindow();
							freeCluster = true;
						}
						break;
					}
					case 2: {
						if (FatVolume.openFiles[fd].cluster != 0 && (FatVolume.openFiles[fd].cluster & 0xFFFFFFF) != 0xFFFFFFF && (FatVolume.openFiles[fd].cluster & 0xFFFFFFF) != 0xFFFFFF8) {
							final int fatSector = FatVolume.fatStart + FatVolume.openFiles[fd].cluster * 4 / FatVolume.bytesPerSector;
							if (pos == -1) {
								pos = fatSector;
							}
							else if (pos != fatSector) {
								final int savedOffset = FatVolume.cacheOffset;
								this.writeWindow();
								FatVolume.cacheOffset = savedOffset;
								pos = fatSector;
							}
							this.seekWindow(fatSector, false);
							final int clusterOffset = FatVolume.openFiles[fd].cluster * 4 % FatVolume.bytesPerSector;
							final int nextCluster2 = ((FatVolume.dataCache[FatVolume.cacheOffset + clusterOffset + 3] & 0xFF) << 24) + ((FatVolume.dataCache[FatVolume.cacheOffset + clusterOffset + 2] & 0xFF) << 16) + ((FatVolume.dataCache[FatVolume.cacheOffset + clusterOffset + 1] & 0xFF) << 8) + (FatVolume.dataCache[FatVolume.cacheOffset + clusterOffset + 0] & 0xFF);
							FatVolume.openFiles[fd].cluster = nextCluster2;
							FatVolume.dataCache[FatVolume.cacheOffset + clusterOffset + 3] = 0;
							FatVolume.dataCache[FatVolume.cacheOffset + clusterOffset + 2] = 0;
							FatVolume.dataCache[FatVolume.cacheOffset + clusterOffset + 1] = 0;
							FatVolume.dataCache[FatVolume.cacheOffset + clusterOffset + 0] = 0;
						}
						else {
							this.writeWindow();
							freeCluster = true;
						}
						break;
					}
					default: {
						break;
					}
					}
				}
				// the working slot is free again
				FatVolume.openFiles[fd].mode = 0;
				io.flush();
				FatVolume.lastError = 0;
				return 0;
			}
			FatVolume.lastError = 3;
		}
		return found;
	}

	/**
	 * zero-extends an int to long, e.g. -1 gives 4294967295
	 */
	private synchronized long toUnsigned32(final int in) {
		long res = 0L;
		res += (long)(256L * 256L * 256L * ((byte)((in & 0xFF000000) >> 24) & 0xFF));
		res += (long)(256L * 256L * ((byte)((in & 0xFF0000) >> 16) & 0xFF));
		res += (long)(256L * ((byte)((in & 0xFF00) >> 8) & 0xFF));
		res += (long)((byte)(in & 0xFF) & 0xFF);
		return res;
	}

	/**
	 * returns the index in haystack where needle's bytes begin, matched in one left-to-right pass
	 * with a running count of matched bytes; -1 for null or empty arrays
	 */
	private synchronized int indexOfBytes(final byte[] haystack, final byte[] needle) {
		int hay = -1;
		if (haystack != null && needle != null && haystack.length != 0 && needle.length != 0) {
			byte matchVal = needle[0];
			int matchCount = 0;
			hay = -1;
			for (int l = 0; l < haystack.length; ++l) {
				if (matchVal == haystack[l]) {
					if (matchCount == 0) {
						hay = l;
					}
					else if (matchCount == needle.length - 1) {
						return hay;
					}
					++matchCount;
					matchVal = needle[matchCount];
				}
				else {
					matchVal = needle[0];
					matchCount = 0;
					hay = -1;
				}
			}
			return hay;
		}
		return hay;
	}

	/**
	 * writes the table sector selected by cacheOffset to its place in the first table and to the
	 * same place in each further copy, sectorsPerFat apart. E.g. window base 67, cacheOffset 1024
	 * and 512-byte sectors write sector 69, and with 200-sector tables also 269
	 */
	private synchronized void writeWindow() {
		System.arraycopy(FatVolume.dataCache, FatVolume.cacheOffset, FatVolume.sectorBuf, 0, FatVolume.bytesPerSector);
		final int baseSector = FatVolume.cacheOffset / FatVolume.bytesPerSector + FatVolume.fatWindowBase;
		io.write(baseSector, FatVolume.sectorBuf, FatVolume.bytesPerSector);
		for (int i = 1; i < FatVolume.numFats; ++i) {
			io.write(FatVolume.sectorsPerFat * i + baseSector, FatVolume.sectorBuf, FatVolume.bytesPerSector);
		}
	}

	/**
	 * selects table sector startBlock: inside the loaded range only cacheOffset changes, e.g. base
	 * + 10 gives offset 5120 at 512 bytes; outside it the device is flushed and a new window is
	 * read from startBlock. A reload replaces the buffer without writing it, so edits are saved
	 * with writeWindow first, which writeFirst does. -1 reloads the window at fatWindowBase
	 */
	private synchronized void seekWindow(final int startBlock, final boolean writeFirst) {
		if (startBlock == -1) {
			io.read(FatVolume.fatWindowBase, FatVolume.dataCache, 1048576L);
			FatVolume.cacheOffset = 0;
		}
		else {
			if (writeFirst) {
				this.writeWindow();
			}
			// the window spans 1048576 / bytesPerSector sectors, 2048 at 512 bytes
			if (startBlock >= FatVolume.fatWindowBase && startBlock <= FatVolume.fatWindowBase + 1048576 / FatVolume.bytesPerSector - 1) {
				FatVolume.cacheOffset = (startBlock - FatVolume.fatWindowBase) * FatVolume.bytesPerSector;
			}
			else {
				io.flush();
				FatVolume.fatWindowBase = startBlock;
				io.read(FatVolume.fatWindowBase, FatVolume.dataCache, 1048576L);
				FatVolume.cacheOffset = 0;
			}
		}
	}
}
