/*
 * Copies or moves the local files and folders selected in FileExplorer onto the FAT volume, into
 * the PowerDriveFile folder on top of DirectoryStack, with progress shown in a dialog.
 * onPreExecute sums the selection and opens the dialog on the UI thread. doInBackground runs
 * transfer, which recurses through copyFolder into copyToExternalFile and reports bytes through
 * publishProgress to onProgressUpdate. A failed open, a short write or an exception calls
 * cancel(true); after that the copy loops stop and no local source is removed. onPostExecute or
 * onCancelled then call showResult, which dismisses the dialog and resets the shared selection and
 * operation state.
 */
package com.raldaria.powerdrivefileexplorer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.b.PowerDriveFile;
import com.raldaria.powerdrivefileexplorer.model.FileOperationState;
import com.raldaria.powerdrivefileexplorer.view.CopyProgressView;

import fat.FatVolume;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

/**
 * 拷贝到外部的异步任务
 */
public final class CopyToExternalTask extends AsyncTask {

	/**
	 * Source of strings, the dialog and toasts; operation is compared with strings read through
	 * it.
	 */
	private Context context;
	private CopyProgressView progressView;
	/**
	 * Formatted total from computeTotalSize, number text at index 0 and unit at index 1, shown as
	 * the total in onProgressUpdate.
	 */
	private String[] sizeParts;
	/**
	 * Summed over all files of the batch and never reset, so the bar reflects the whole selection.
	 */
	private long bytesCopied;//拷贝的字节数
	private TextView fileNameText;//文件名TextView
	private TextView progressText;//拷贝详情TextView
	private ProgressBar progressBar;//进度条
	/**
	 * Written on the background thread per file and shown by onProgressUpdate.
	 */
	private String currentFileName;//当前正在拷贝的文件
	/**
	 * A value matching neither operation string still copies, but it gets no title, no toast and
	 * no source deletion.
	 */
	private String operation;//拷贝的类型，分为拷贝到，与移动
	private boolean overwrite;//如果目的文件夹已经存在同名文件，是否覆盖

	/**
	 * 标志位，是否使用kb为单位。
	 * 如果文件大小超过1.5G，则使用kb为单位（因为progreccBar的上限为Integer.MAX_VALUE，即大概2G)
	 */
	private boolean useKilobytes;

	/**
	 * Visible to CopyToExternalCancelListener; null until onPreExecute shows it.
	 */
	AlertDialog dialog;

	/**
	 * Creates the progress view immediately, so construction must happen where views may be
	 * created.
	 */
	public CopyToExternalTask(Context context, String operation, boolean overwrite) {
		super();

		this.context = context;
		this.overwrite = overwrite;
		this.operation = operation;

		//进度详情的view
		this.progressView = new CopyProgressView(this.context);
		this.progressBar = this.progressView.getProgressBar();
		this.progressText = this.progressView.getDetailView();
		this.fileNameText = this.progressView.getFileNameView();
	}

	/**
	 * 文件计数，获取在此次交互中拷贝的文件总大小。
	 * @return 进度条的最大值
	 */
	private int computeTotalSize() {
		// Adds up the recursive size of each selected local entry; useKilobytes records the unit
		// of the returned maximum for copyToExternalFile.
		long totalSize = 0;//文件总大小
		for(File file : (List<File>) FileExplorer.getInstance().getSelectedFiles()) {
			//注意文件夹中的大小需要递归计算
			totalSize += FileUtils.sizeOf(file);
		}

		this.sizeParts = FileUtils.formatSize(totalSize);
		Double computedSize = Double.parseDouble(this.sizeParts[0]);
		// Example: a total of 3,221,225,472 bytes that formats as GB with a number above 1.5 sets
		// the max to 3,145,728 and switches progress to KB.
		if("GB".equals(this.sizeParts[1])
				&& computedSize > 1.5) {//如果文件大小超过1.5G，则以kb为单位
			this.useKilobytes = true;
			return (int)(totalSize / 1024);
		} else {//byte单位
			return (int)totalSize;
		}
	}

	/**
	 * 拷贝到外部文件
	 * @param fromFile 要拷贝的内部文件
	 * @param toFile 要拷贝到的外部文件
	 */
	private void copyToExternalFile(File fromFile, PowerDriveFile toFile) {
		int byteread = 0; // 读取的字节数
		FileInputStream inputStream = null;
		byte[] buff = new byte[0x100000];//1M的缓冲区
		FatVolume volume = FileExplorer.getInstance().getFatVolume();

		//显示正在拷贝的文件名
		this.currentFileName = fromFile.getName();

		// A source that no longer exists is skipped silently: nothing is opened and the task is
		// not cancelled.
		if(fromFile.exists()) {//文件存在
			int handleTo = toFile.openHandle();
			try {
				// If the handle fails to open (-1), the task is cancelled and the method returns.
				// The finally block still runs for it.
				if(-1 == handleTo) {
					this.cancel(true);
					return;
				}

				inputStream = new FileInputStream(fromFile);
				//当异步任务继续且从原文件中读到内容时
				while(!this.isCancelled() && (byteread = inputStream.read(buff, 0, 0x100000)) != -1) {
					if(byteread == 0) {
						break;
					}

					// A short write to the volume ends this file's copy and cancels the task. The bytes
					// counted so far exclude the failed block.
					if(byteread != volume.write(handleTo, buff, byteread)) {
						volume.io.log("handleLocalCopyToExternal(1) oops!\r\n\0");
						this.cancel(true);
						break;
					}
					// The published value uses the bar's unit, e.g. 3,145,728 bytes publish 3072
					// when useKilobytes is set.
					this.bytesCopied += byteread;

					//更新进度
					if(this.useKilobytes) {
						this.publishProgress(new Integer[]{(int)(bytesCopied / 1024)});
					} else {
						this.publishProgress(new Integer[]{(int)bytesCopied});
					}
				}
			} catch (Exception e) {
				System.out.println(this.context.getString(R.string.copy_file_failed));
				this.cancel(true);
				e.printStackTrace();
			} finally {
				// Closes the local stream and the volume handle on the normal, short-write and
				// exception paths.
				if(inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				// A failed close is only logged; it does not cancel the task.
				if(-1 == volume.close(handleTo)) {
					volume.io.log("handleLocalCopyToExternal(2) oops!\r\n\0");
				}
			}
		}
	}

	/**
	 * 复制文件夹
	 * @param fromUrl 要复制的目录地址
	 * @param toUrl 要复制到的目录地址
	 */
	private void copyFolder(String fromUrl, String toUrl) {
		// Creates the target folder on the volume first, then walks the local listing depth-first,
		// copying files and recursing into subfolders as toUrl/name. An exception cancels the
		// task; a calling level continues its loop, but its later copies stop before writing data.
		try {
			PowerDriveFile newFolder = new PowerDriveFile(toUrl);
			newFolder.mkdirs();
			File oldFolder = new File(fromUrl);
			File[] files = oldFolder.listFiles();
			File file;
			// The loop itself does not check isCancelled; each file copy checks it before reading.
			for(int index = 0; index < files.length; index++) {
				file = files[index];
				String newFilePath = toUrl + "/" + file.getName();
				if (file.isFile()) {
					PowerDriveFile des = new PowerDriveFile(newFilePath);
					copyToExternalFile(file, des);
				}
				if (file.isDirectory()) {//如果是子文件夹
					copyFolder(file.toString(), newFilePath);
				}
			}
		} catch (Exception e) {
			System.out.println(this.context.getString(R.string.copy_folder_failed));
			this.cancel(true);
			e.printStackTrace();
		}
	}
	
	/**
	 * 显示提示信息
	 * @param actionResults 此次操作的提示字符串集合
	 */
	private void showResult(String[] actionResults) {
		// 操作结束隐藏进度界面
		dialog.dismiss();
		// Runs on the UI thread after either end of the task; the toast uses index 0 for a copy
		// and index 1 for a move.
		if(this.context.getString(R.string.iscopyto_operation_layout_visible).equals(this.operation)) {
			Toast.makeText(this.context, actionResults[0], Toast.LENGTH_SHORT).show();
		} else if(this.context.getString(R.string.ismove_operation_layout_visible).equals(this.operation)) {
			Toast.makeText(this.context, actionResults[1],
					Toast.LENGTH_SHORT).show();
		}
		
		// 操作完成后新的状态
		FileExplorer.getInstance().setCopyMode(false);
		// Clears the same selection list that transfer iterated, along with copy mode and the
		// selected positions.
		FileExplorer.getInstance().getSelectedPositions().clear();
		FileExplorer.getInstance().getSelectedFiles().clear();
		FileOperationState.getInstance()
				.setOperation(this.context.getString(R.string.isfile_operation_layout_visible));
		// 新状态应该隐藏操作界面(copyToButton等)
		FileOperationState.getInstance().setVisible(false);

		// 隐藏底部的操作界面(copyToButton等)
		FileExplorer.getInstance().getHomeView().updateOperationPanel();

		// 文件列表复位
		FileExplorer.getInstance().getHomeView().updateMemoryBar();

		// 当前文件列表重新获取内容
		FileUtils.listDirectory(DirectoryStack.getInstance().peek());

		//使文件列表根据文件列表改变而更新绘制信息
		FileExplorer.getInstance().getFileListAdapter().update(FileExplorer.getInstance().getFileItems());
	}

	/**
	 * Background copy of each selected local entry into the current volume folder. Existence on
	 * the volume is probed with ensureDriverReady for folders and an open-then-close for files; an
	 * existing target is skipped, or is removed first when overwrite is set.
	 */
	private Void transfer() {
		PowerDriveFile newFile;
		// The cast requires the folder on top of DirectoryStack to be a PowerDriveFile while this
		// task runs.
		PowerDriveFile toFolder = (PowerDriveFile) DirectoryStack.getInstance().peek();//获取当前的目录对象
		String newFilePath;
		for(File file : (List<File>) FileExplorer.getInstance().getSelectedFiles()) {
			if(file.isDirectory()) {//文件夹
				String fromUrl = file.toString();
				String toUrl = toFolder.toString();
				String newFolderPath = toUrl + "/" + file.getName();
				newFile = new PowerDriveFile(newFolderPath);
				// For a folder target, true here means it already exists on the volume.
				if(newFile.ensureDriverReady()) {//文件夹已经存在于目标文件夹内
					if(!this.overwrite) {//且所选覆盖标志为false，跳过此次拷贝
						continue;
					}
					//覆盖标志为true，删除原始目录
					newFile.deleteRecursive();
				}
				//不存在当前文件夹，则直接拷贝
				//新建目录,做保险用
				newFile.mkdirs();
				//拷贝文件夹
				copyFolder(fromUrl, newFile.toString());
				//如果是移动，删除原文件夹
				if(this.context.getString(R.string.ismove_operation_layout_visible).equals(this.operation) && !this.isCancelled()) {
					// On a move, the local source is deleted only after copyFolder returns, and only
					// when nothing failed or was cancelled.
					try {
						// A failed local delete is only printed; unlike a failed copy, it does not
						// cancel the task or change the toast.
						org.apache.commons.io.FileUtils.deleteDirectory(file);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			} else if(file.isFile()) {//文件
				newFilePath = toFolder.toString() + "/" + file.getName();
				// e.g. volume folder /Music and local song.mp3 give /Music/song.mp3.
				newFile = new PowerDriveFile(newFilePath);
				// ensureDriverReady is true only for a folder; for a file it leaves the driver in the
				// parent folder, where a file of this name exists when it opens for reading.
				if(!newFile.ensureDriverReady() && newFile.fsDriver.close(
						newFile.fsDriver.open(newFile.getName(), (byte) 2)) == 0) {//存在同名文件
					if(!this.overwrite) {//所选覆盖为false，此次拷贝失败
						continue;
					}
					//所选覆盖为true，删除同名文件
					newFile.deleteEntry();
				}
				//不存在同名文件，则直接拷贝
				this.copyToExternalFile(file, newFile);
				//如果是移动
				if(this.context.getString(R.string.ismove_operation_layout_visible).equals(this.operation) && !this.isCancelled()) {
					// On a move, the local file is deleted after the copy call, once it is copied
					// whole.
					file.delete();
				}
			}
		}
		return null;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// Returns null in every case; the outcome is told only by whether cancel was called before
		// the end.
		return this.transfer();
	}
	
    // onCancelled，执行拷贝失败，显示对应信息
    @Override
    protected final void onCancelled(Object result) {
    	// Reached instead of onPostExecute once cancel(true) ran, from the copy code or the dialog
    	// button; the failure toast appears even if most entries were copied.
    	String[] actionResults = new String[2];
    	actionResults[0] = this.context.getString(R.string.copy_failed);//拷贝失败的提示信息
    	actionResults[1] = this.context.getString(R.string.move_failed);//移动失败的提示信息
    	showResult(actionResults);
    	super.onCancelled(result);
    }
	
	//onPostExecute，任务完成后隐藏进度对话框并显示操作信息
	@Override
	protected final void onPostExecute(Object result) {
		// Reached only when nothing cancelled; targets skipped because they already existed still
		// end in the success toast.
		String[] actionResults = new String[2];
		actionResults[0] = this.context.getString(R.string.copy_succeed);//拷贝成功的提示信息
		actionResults[1] = this.context.getString(R.string.move_succeed);//移动成功的提示信息
		showResult(actionResults);
		super.onPostExecute(result);
	}

    //onPreExecute，显示拷贝进度的AlertDialog
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
    	AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
    	// Runs on the UI thread, so the recursive size scan below holds the UI until it ends. The
    	// title stays unset if operation matches neither string.
    	if(this.context.getString(R.string.iscopyto_operation_layout_visible).equals(this.operation)) {
    		builder.setTitle(this.context.getString(R.string.copy_filecopying));
    	} else if(this.context.getString(R.string.ismove_operation_layout_visible).equals(this.operation)) {
    		builder.setTitle(this.context.getString(R.string.move_filemoving));
    	}

		//文件计数，获取在此次交互中拷贝的文件总大小。
    	int maxValue = computeTotalSize();
        // Set before any progress is published, in the unit that copyToExternalFile uses.
        this.progressBar.setMax(maxValue);
        builder.setView(this.progressView);//设置AlertDialog的内容view
		//取消按钮。点击取消则隐藏进度对话框并取消异步任务
		builder.setNegativeButton(this.context.getString(R.string.cancel),
				new CopyToExternalCancelListener(this));

		// Stored so the cancel listener and showResult can dismiss it.
		this.dialog = builder.show();
	}
	
	//onProgressUpdate。更新进度条。
	@Override
	protected final void onProgressUpdate(Object... values) {
		// Safe only because both publishProgress calls pass an Integer[], which arrives as the
		// varargs array itself.
		Integer[] realValues = (Integer[])values;
		this.fileNameText.setText(this.currentFileName);
		this.progressBar.setProgress(realValues[0]);
		// Shows copied bytes and the total, each run through FileUtils.formatSize.
		String[] computedSizes = FileUtils.formatSize(this.bytesCopied);
		this.progressText.setText(this.context.getString(R.string.copyormove_finish_tip1)
				+ computedSizes[0] + computedSizes[1]
				+ ", " + this.context.getString(R.string.copyormove_finish_tip2)
				+ this.sizeParts[0] + this.sizeParts[1]);
		super.onProgressUpdate(realValues);
	}
}
