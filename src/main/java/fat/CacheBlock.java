package fat;

/**
 * One cluster's worth of directory sectors kept in memory, starting at firstSector.
 */
final class CacheBlock {
	byte[] data;
	/**
	 * The sector number of the first byte of data.
	 */
	int firstSector;
}
