package fat;

/**
 * The fields of one 32-byte directory record.
 */
final class DirEntry {
	byte[] name = new byte[8];
	byte[] ext = new byte[3];
	byte attr;
	byte caseFlags;
	byte createTenths;
	short createTime;
	short createDate;
	short accessDate;
	/**
	 * The high half of the first cluster; join it with clusterLow, masking each signed short with
	 * 0xFFFF.
	 */
	short clusterHigh;
	short writeTime;
	short writeDate;
	short clusterLow;
	int size;
}
