/*
 * Copies or moves the files and folders selected in FileExplorer from the FAT volume into the
 * local folder on top of DirectoryStack, with a progress dialog showing bytes done. onPreExecute
 * sums the selection's size and opens the dialog on the UI thread. doInBackground runs transfer,
 * which recurses through copyFolder into copyFromExternalFile and reports bytes through
 * publishProgress to onProgressUpdate. Any failure calls cancel(true), and from then on the copy
 * loops stop and no move source is deleted. Both onPostExecute and onCancelled go through
 * showResult, which dismisses the dialog and resets the shared selection and operation state.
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
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * 从外部拷贝的异步任务
 */
public final class CopyFromExternalTask extends AsyncTask {

	/**
	 * Used for string lookups, for the progress dialog and for the toasts; the operation value is
	 * compared with strings read through it.
	 */
	private Context context;
	private CopyProgressView progressView;
	/**
	 * Formatted total of the selection, set once in computeTotalSize: index 0 is the number as
	 * text, index 1 its unit. onProgressUpdate shows it as the total.
	 */
	private String[] sizeParts;
	/**
	 * Accumulates across every file of the batch and is never reset between files, so the bar
	 * tracks the whole selection.
	 */
	private long bytesCopied;//拷贝的字节数
	private TextView fileNameText;//文件名TextView
	private TextView progressText;//拷贝详情TextView
	private ProgressBar progressBar;//进度条
	/**
	 * Set on the background thread as each file starts and read in onProgressUpdate, so the label
	 * shows the file most recently begun.
	 */
	private String currentFileName;//当前拷贝的文件名
	/**
	 * Compared with the iscopyto and ismove strings. A value matching neither still copies, but it
	 * gets no dialog title, no toast and no source deletion.
	 */
	private String operation;//拷贝的类型
	private boolean overwrite;//是否覆盖

	/**
	 * 标志位，是否使用kb为单位。
	 * 如果文件大小超过1.5G，则使用kb为单位（因为progreccBar的上限为Integer.MAX_VALUE，即大概2G)
	 */
	private boolean useKilobytes;

	/**
	 * Package-visible so the cancel listener can dismiss it; it stays null until onPreExecute
	 * shows the dialog.
	 */
	AlertDialog dialog;

	/**
	 * Builds the progress view here, so the task must be created where views may be created; as
	 * with any AsyncTask, one instance executes only once.
	 */
	public CopyFromExternalTask(Context context, String operation, boolean overwrite) {
		super();

		this.context = context;
		this.operation = operation;
		this.overwrite = overwrite;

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
		// Sums the recursive size of every selected entry. useKilobytes records the unit of the
		// returned maximum, and copyFromExternalFile must publish in that same unit.
		long totalSize = 0;//文件总大小
		for(File file : (List<File>) FileExplorer.getInstance().getSelectedFiles()) {
			//注意文件夹中的大小需要递归计算
			totalSize += FileUtils.sizeOf(file);
		}

		this.sizeParts = FileUtils.formatSize(totalSize);
		Double computedSize = Double.parseDouble(this.sizeParts[0]);
		// Example: a total of 3,221,225,472 bytes that formats as GB with a number above 1.5 sets
		// a max of 3,145,728 in KB. A total below that rule stays in bytes.
		if("GB".equals(this.sizeParts[1])
				&& computedSize > 1.5) {//如果文件大小超过1.5G，则以kb为单位
			this.useKilobytes = true;
			return (int)(totalSize / 1024);
		} else {//byte单位
			return (int)totalSize;
		}
	}

	/**
	 * 拷贝外部文件到内部
	 * @param externalFile 要拷贝的外部文件
	 * @param toFile 要拷贝到的位置
	 */
	private void copyFromExternalFile(PowerDriveFile externalFile, File toFile) {
		byte[] buff = new byte[1024 * 1024];//1M的缓冲区
		int byteread = 0; // 读取的字节数
		FatVolume volume = FileExplorer.getInstance().getFatVolume();

		//显示正在拷贝的文件名
		this.currentFileName = externalFile.getName();

		// Must run before open, which is given only the bare file name and so depends on the
		// driver being positioned at the file's folder.
		externalFile.ensureDriverReady();

		int handle = volume.open(externalFile.getName(), (byte) 2);
		// If the open fails (-1), no destination file is created and the task is cancelled, as on
		// any other failure.
		if(handle == -1) {
			this.cancel(true);
			return;
		}

		FileOutputStream fs = null;
		try {
			// Creating the stream creates or truncates toFile, so a cancelled or failed copy
			// leaves the bytes written so far in it.
			fs = new FileOutputStream(toFile);
			// isCancelled is checked before each read, so a cancel takes effect at a block
			// boundary; the loop also ends on -1 or on a zero-length read.
			while(!this.isCancelled() && (byteread = volume.read(handle, buff)) != -1) {
				if(byteread == 0) {
					break;
				}

				fs.write(buff, 0, byteread);
				// Published in the bar's unit: with useKilobytes, 5,242,880 bytes copied publishes
				// 5120.
				this.bytesCopied += byteread;

				if(this.useKilobytes) {
					this.publishProgress(new Integer[]{(int)(bytesCopied / 1024)});
				} else {
					this.publishProgress(new Integer[]{(int)bytesCopied});
				}
			}
			fs.flush();
			fs.close();
		} catch (Exception e) {
			// Closes the stream without a second exception; cancel(true) then routes the task to
			// onCancelled and blocks any move deletion.
			org.apache.commons.io.IOUtils.closeQuietly(fs);
			System.out.println(this.context.getString(R.string.copy_file_failed));
			this.cancel(true);
			e.printStackTrace();
		}
		// Reached after both the normal path and the catch block, so the handle is released on
		// every path past a successful open.
		volume.close(handle);
	}

	/**
	 * 复制文件夹
	 * @param fromUrl 要复制的目录地址
	 * @param toUrl 要复制到的目录地址
	 */
	private void copyFolder(String fromUrl, String toUrl) {
		// Creates the local target first, then walks the source listing depth-first, copying files
		// and recursing into subfolders with toUrl/name. The loop does not check isCancelled;
		// after a cancel, each remaining file copy exits before it reads.
		try {
			(new File(toUrl)).mkdirs();
			File newFolder = new PowerDriveFile(fromUrl);
			File[] files = newFolder.listFiles();
			PowerDriveFile temp;
			for(int index = 0; index < files.length; index++) {
				// The cast expects listFiles on a PowerDriveFile to return PowerDriveFile
				// children; any other element type throws ClassCastException, which the catch
				// below turns into a cancel.
				temp = (PowerDriveFile)files[index];
				String newFilePath = toUrl + "/" + temp.getName();
				if(temp.isFile()) {
					File des = new File(newFilePath);
					copyFromExternalFile(temp, des);
				}
				if(temp.isDirectory()) {//如果是子文件夹
					copyFolder(temp.toString(), newFilePath);
				}
			}
		}
		catch(Exception e) {
			// Cancels the whole task, not only this folder. A calling level continues its loop,
			// but its later copies stop at once.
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
		// Runs on the UI thread from onPostExecute or onCancelled; the toast text is index 0 for a
		// copy and index 1 for a move.
		if(this.context.getString(R.string.iscopyto_operation_layout_visible).equals(this.operation)) {
			Toast.makeText(this.context, actionResults[0], Toast.LENGTH_SHORT).show();
		} else if(this.context.getString(R.string.ismove_operation_layout_visible).equals(this.operation)) {
			Toast.makeText(this.context, actionResults[1],
					Toast.LENGTH_SHORT).show();
		}

		// 操作完成后新的状态
		FileExplorer.getInstance().setCopyMode(false);
		// This is the same selection list that transfer iterated; clearing it together with copy
		// mode lets the next action start with an empty selection.
		FileExplorer.getInstance().getSelectedPositions().clear();
		FileExplorer.getInstance().getSelectedFiles().clear();
		// The operation falls back to the plain file-operation string and is hidden, then the
		// panel, the memory bar and the current folder's listing are refreshed, with the adapter
		// updated last from the relisted items.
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

	//执行拷贝，移动的代码
	private Void transfer() {
		// Runs on the background thread. An existing target is skipped unless overwrite is set, in
		// which case it is deleted first. The outer loop never checks isCancelled, so after a
		// cancel the remaining entries still pass the existence checks, but their copy loops read
		// nothing and no source is deleted.
		File temp;
		File toFolder = DirectoryStack.getInstance().peek();//获取当前的目录对象
		// The selection is handled as PowerDriveFile entries on the volume; the cancel listener
		// and showResult clear the same list.
		for(PowerDriveFile file : (List<PowerDriveFile>) FileExplorer.getInstance().getSelectedFiles()) {
			if(file.isDirectory()) {//文件夹，则拷贝文件夹
				String fromUrl = file.toString();
				String toUrl = toFolder.toString();
				String newFolderPath = toUrl + "/" + file.getName();
				temp = new File(newFolderPath);
				if(temp.exists()) {//文件夹已经存在于目标文件夹内
					if(!this.overwrite) {//且所选覆盖标志为false，跳过此次拷贝
						continue;
					}
					//覆盖标志为true，删除原始目录
					try {
						// If the old directory cannot be deleted, the task is cancelled and this
						// entry skipped; the loop still goes on to the next entry.
						org.apache.commons.io.FileUtils.deleteDirectory(
								new File(toUrl + "/" + file.getName()));
					} catch (IOException e) {
						e.printStackTrace();
						this.cancel(true);
						continue;
					}
				}
				//不存在当前文件夹，则直接拷贝
				//新建目录,做保险用
				(new File(newFolderPath)).mkdirs();
				//拷贝文件夹
				this.copyFolder(fromUrl, temp.toString());
				//如果是移动，删除原文件夹
				if(this.context.getString(R.string.ismove_operation_layout_visible).equals(this.operation) && !this.isCancelled()) {
					// On a move, the source is deleted only after copyFolder returns, and only when
					// nothing failed or was cancelled.
					file.deleteRecursive();
				}
			} else if(file.isFile()) {//文件
				// The target is the current folder plus the source's bare name, e.g. /x/Docs and
				// a.txt give /x/Docs/a.txt.
				temp = new File(toFolder.toString() + "/" + file.getName());
				if(temp.exists()) {//存在同名文件
					if(!this.overwrite) {//所选覆盖为false，此次拷贝失败
						continue;
					}
					//所选覆盖为true，删除同名文件
					new File(toFolder.toString() + "/" + file.getName()).delete();
				}
				//不存在同名文件，则直接拷贝
				copyFromExternalFile(file, temp);
				//如果是移动
				if(this.context.getString(R.string.ismove_operation_layout_visible).equals(this.operation) && !this.isCancelled()) {
					// A single file is removed with deleteEntry, once it is copied whole. Folders
					// use deleteRecursive instead.
					file.deleteEntry();
				}
			}
		}

		return null;
	}

	@Override
	protected final Object doInBackground(Object... params) {
		// Always null; success or failure is signalled only by whether cancel was called before
		// the end.
		return this.transfer();
	}
	
    // onCancelled，执行拷贝失败，显示对应信息
    @Override
    protected final void onCancelled(Object result) {
    	// Runs on the UI thread in place of onPostExecute once cancel(true) was called, whether by
    	// the copy code or by the dialog's button.
    	String[] actionResults = new String[2];
    	actionResults[0] = this.context.getString(R.string.copy_failed);//拷贝失败的提示信息
    	actionResults[1] = this.context.getString(R.string.move_failed);//移动失败的提示信息
    	showResult(actionResults);
    	super.onCancelled(result);
    }
	
	//onPostExecute，任务完成后隐藏进度对话框并显示操作信息
	@Override
	protected final void onPostExecute(Object result) {
		// Reached only when nothing cancelled; entries skipped because their target already
		// existed still end in the success toast.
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
    	// Runs on the UI thread before doInBackground, so the recursive size scan of the selection
    	// below holds the UI until it finishes.
    	if(this.context.getString(R.string.iscopyto_operation_layout_visible).equals(this.operation)) {
    		builder.setTitle(this.context.getString(R.string.copy_filecopying));
    	} else if(this.context.getString(R.string.ismove_operation_layout_visible).equals(this.operation)) {
    		builder.setTitle(this.context.getString(R.string.move_filemoving));
    	}

    	//文件计数，获取在此次交互中拷贝的文件总大小。
    	int maxValue = computeTotalSize();
        // Set before any progress arrives, in the unit that copyFromExternalFile publishes.
        this.progressBar.setMax(maxValue);
        builder.setView(this.progressView);//设置AlertDialog的内容view
		//取消按钮。点击取消则隐藏进度对话框并取消异步任务
		builder.setNegativeButton(this.context.getString(R.string.cancel),
				new CopyFromExternalCancelListener(this));

		// Kept for the cancel listener and showResult.
		this.dialog = builder.show();
	}
	
	//onProgressUpdate。更新进度条。
	@Override
	protected final void onProgressUpdate(Object... values) {
		// The cast holds because publishProgress is always given an Integer[], which Java passes
		// as the varargs array itself.
		Integer[] realValues = (Integer[])values;
		this.fileNameText.setText(this.currentFileName);
		this.progressBar.setProgress(realValues[0]);
		// Shows copied over total, both formatted by FileUtils.formatSize.
		String[] computedSizes = FileUtils.formatSize(this.bytesCopied);
		this.progressText.setText(this.context.getString(R.string.copyormove_finish_tip1)
				+ computedSizes[0] + computedSizes[1]
				+ ", " + this.context.getString(R.string.copyormove_finish_tip2)
				+ this.sizeParts[0] + this.sizeParts[1]);
		super.onProgressUpdate(realValues);
	}
}
