package fat;

/**
 * Where a directory walk stands and what it found last: the entry's 8.3 name (dot and NUL
 * padding, 13 bytes), attributes, size and write time and date.
 */
public final class SearchState {
	public byte[] name = new byte[13];
	public byte attr;
	/**
	 * This is a signed int, so sizes of 2 GiB and above read as negative unless masked.
	 */
	public int size;
	public short time;
	public short date;
}
