/*
 * Stand-in for the drive's SDK transport, which can't be had here. It is a plain block device
 * over the accessory's descriptor (in Robolectric, the file that UsbManager.openAccessory opens):
 * sector N is at byte N * 512. Both streams share one descriptor, so it reads and writes at
 * positions through their FileChannels. Reads past the end give zeros. The channels are used from
 * one thread of their own, as an interrupt (AsyncTask.cancel(true) sends one) would close them.
 */
package disk;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class DiskIo {
	private static final int SECTOR = 512;
	/** Name and version that read(byte[]) reports in the device-information block. */
	private static final String NAME = "DiskIo stand-in";
	private static final String VERSION = "100";

	/** The highest sector count in use, as the mounted volume reports it. */
	public static int sectorLimit;

	private static final ExecutorService CHANNEL_THREAD = Executors.newSingleThreadExecutor(task -> {
		Thread thread = new Thread(task, "DiskIo");
		thread.setDaemon(true);
		return thread;
	});

	private FileChannel in;
	private FileChannel out;

	/** Runs the channel work on the channel thread and waits for it, whatever interrupts come. */
	private static void onChannelThread(Callable<Void> work) {
		Future<Void> result = CHANNEL_THREAD.submit(work);
		boolean interrupted = false;
		try {
			while (true) {
				try {
					result.get();
					return;
				} catch (InterruptedException e) {
					interrupted = true;
				} catch (ExecutionException e) {
					throw new UncheckedIOException((IOException) e.getCause());
				}
			}
		} finally {
			if (interrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	public void open(FileInputStream input, FileOutputStream output) {
		in = input.getChannel();
		out = output.getChannel();
	}

	/** Reads len bytes from the sector on. */
	public void read(int sector, byte[] buf, long len) {
		onChannelThread(() -> {
			ByteBuffer target = ByteBuffer.wrap(buf, 0, (int) len);
			long position = (long) sector * SECTOR;
			while (target.hasRemaining()) {
				int n = in.read(target, position);
				if (n < 0) {
					Arrays.fill(buf, target.position(), (int) len, (byte) 0);
					break;
				}
				position += n;
			}
			return null;
		});
	}

	/** Reads a sector of a file's data; the file size is not needed for a plain block device. */
	public void readData(int sector, byte[] buf, int len, long fileSize) {
		read(sector, buf, len);
	}

	/** Writes len bytes from the sector on. */
	public void write(int sector, byte[] buf, int len) {
		onChannelThread(() -> {
			ByteBuffer source = ByteBuffer.wrap(buf, 0, len);
			long position = (long) sector * SECTOR;
			while (source.hasRemaining()) {
				position += out.write(source, position);
			}
			return null;
		});
	}

	public void writeData(int sector, byte[] buf, int len) {
		write(sector, buf, len);
	}

	/**
	 * Fills the device-information block: bytes 4 to 6 are the version characters, byte 7 an
	 * offset k, byte k + 7 the name length and the name starts at k + 8.
	 */
	public void read(byte[] info) {
		Arrays.fill(info, (byte) 0);
		int k = 8;
		for (int i = 0; i < 3; i++) {
			info[4 + i] = (byte) VERSION.charAt(i);
		}
		info[7] = (byte) k;
		info[k + 7] = (byte) NAME.length();
		for (int i = 0; i < NAME.length(); i++) {
			info[k + 8 + i] = (byte) NAME.charAt(i);
		}
	}

	/** Writes go straight to the descriptor, so there is nothing to flush. */
	public void flush() {
	}

	public void sync() {
		onChannelThread(() -> {
			out.force(false);
			return null;
		});
	}

	/** Leaves the descriptor open: the volume calls this on every close, the detach closes it. */
	public void release() {
	}

	public void log(String message) {
		System.err.print(message);
	}
}
