package fat;

/**
 * One slot of the open-file table: the file's directory record and where it lies, its mode and
 * the read or write position within its cluster chain.
 */
final class OpenFile {
	DirEntry entry;
	byte mode;
	long position;
	long size;
	int cluster;
	short cluster16;
	int clusterOffset;
	/**
	 * With dirOffset, where this file's directory record lies on the volume.
	 */
	int dirSector;
	short dirOffset;
}
