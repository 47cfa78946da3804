package com.raldaria.powerdrivefileexplorer.util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.model.FileOperationState;
import com.raldaria.powerdrivefileexplorer.view.CopyProgressView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Runs a copy or move of the current selection into the directory on top of DirectoryStack,
 * showing progress in a dialog that can cancel the work.
 */
public final class CopyMoveTask extends AsyncTask {
	
	private boolean overwrite;
	private String operation;
	private Context context;
	private CopyProgressView view;
	private ProgressBar progressBar;
	private TextView statusText;
	private TextView nameText;
	AlertDialog dialog;
	
	/**
	 * Running byte count across every file of the selection, so progress keeps rising from one
	 * file to the next instead of restarting.
	 */
	private long copiedBytes;
	private String currentName;
	/**
	 * Formatted total from formatSize, kept so each progress update can show "copied of total"
	 * without summing the selection again.
	 */
	private String[] totalSizeInfo;
	/**
	 * When set, progress values are in KB rather than bytes so they stay within int range.
	 */
	private boolean useKb;
	
	/******************************************
	 * Creates a new transfer task
	 * 
	 * @param context context for the task
	 */
    public CopyMoveTask(Context context, String operation, boolean overwrite) {
    	this.context = context;
    	this.operation = operation;
    	this.overwrite = overwrite;
    	this.view = new CopyProgressView(this.context);
    	this.progressBar = view.getProgressBar();
		this.statusText = view.getDetailView();
		this.nameText = view.getFileNameView();
	}
    
    /******************************************
     * Calculates total size of selected files
     * 
     * @return maximum progress value, in KB for selections above 1.5 GB, otherwise in bytes
     */
    private int calculateTotalSize() {
    	long totalSize = 0;
    	for (File file:(List<File>) FileExplorer.getInstance().getSelectedFiles()) {
    		totalSize += FileUtils.sizeOf(file);
    	}
		totalSizeInfo = FileUtils.formatSize(totalSize);
		
		Double value = Double.parseDouble(totalSizeInfo[0]);
		int maxValue = 0;
        // Above 1.5 GB a byte count gets close to Integer.MAX_VALUE (about 2 GB), so both the
        // maximum and each progress value are divided by 1024. For example, 3 GB becomes 3,145,728
        // KB.
        if ("GB".equals(totalSizeInfo[1]) && value > 1.5) {
        	useKb = true;
        	maxValue = (int) (totalSize / 1024);
		} else {
			maxValue = (int) totalSize;
		}
        return maxValue;
    }
    
    /****************************************************
     * Counts and copies bytes from one file to another
     * 
     * @param src file to be copied
     * @param dst target file
     */
    private void copyFile(File src, File dst) {
    	InputStream in = null;
    	OutputStream out = null;
		try {
			currentName = src.getName();
			if (src.exists()) {
				in = new FileInputStream(src);
				out = new FileOutputStream(dst);
				
				// A 1 MB buffer, so progress is published at most once per MB read.
				byte[] buffer = new byte[1024*1024];
				int readCount;
	            while ((readCount = in.read(buffer)) != -1) {
	            	// Cancelling stops after the current chunk, which can leave a partly written
	            	// dst.
	            	if (isCancelled()) {
	            		break;
	            	}
	            	copiedBytes += readCount;
	                out.write(buffer, 0, readCount);
	                
	                if (useKb) {
						publishProgress(new Integer[]{(int)(copiedBytes / 1024)});
					} else {
						publishProgress(new Integer[]{(int)(copiedBytes)});
					}
	            }
	            out.flush();
		        out.close();
		        in.close();
			}
		} catch (Exception e) {
			System.out.println(context.getString(R.string.copy_file_failed));
			// Any failure cancels the whole task, so onCancelled reports failure rather than
			// success.
			cancel(true);
			e.printStackTrace();
		} finally {
			org.apache.commons.io.IOUtils.closeQuietly(out);
			org.apache.commons.io.IOUtils.closeQuietly(in);
		}
    }
    
    /****************  
     * Copies a folder
     * 
     * @param oldPath source path of the folder
     * @param newPath destination of the folder
     */
    private void copyFolder(String oldPath, String newPath) {
    	try {
    		new File(newPath).mkdirs();
    		
    		// get a list of entries in directory
    		String[] entries = new File(oldPath).list();
    		
    		for (int i = 0; i < entries.length; i++) {
    			// traverse the entire tree, including sub-folders
    			File temp;
    			// Avoids a doubled separator when oldPath already ends with one.
    			if (oldPath.endsWith(File.separator)) {
    				temp = new File(oldPath + entries[i]);
    			} else {
    				temp = new File(oldPath + File.separator + entries[i]);
    			}
    			// if current entry is a file, copy
    			if (temp.isFile()) {
    				File newFile = new File(newPath +
    						"/" + (temp.getName()));
    				copyFile(temp, newFile);
    			}
    			// if current entry is a folder, call itself recursively
    			if (temp.isDirectory()) {
    				copyFolder(oldPath + "/" + entries[i],
    						newPath + "/" + entries[i]);
    			}
    		}
    	} catch (Exception e) {
    		System.out.println(context.getString(R.string.copy_folder_failed));
    		cancel(true);
    		e.printStackTrace();
    	}
    }
    
    /**
     * Closes the dialog, shows the message for the current operation, clears the selection and
     * operation state, then reloads the target directory so the new entries appear.
     */
    private void showResult(String[] info) {
    	dialog.dismiss();
		if (context.getString(R.string.iscopyto_operation_layout_visible).equals(operation)) {
			Toast.makeText(context, info[0], Toast.LENGTH_SHORT).show();
		} else if (context.getString(R.string.ismove_operation_layout_visible).equals(operation)) {
			Toast.makeText(context, info[1], Toast.LENGTH_SHORT).show();
		}
		FileExplorer.getInstance().setCopyMode(false);
		FileExplorer.getInstance().getSelectedPositions().clear();
		FileExplorer.getInstance().getSelectedFiles().clear();
		FileOperationState.getInstance().setOperation(context.getString(R.string.isfile_operation_layout_visible));
		FileOperationState.getInstance().setVisible(false);
		FileExplorer.getInstance().getHomeView().updateOperationPanel();
		FileExplorer.getInstance().getHomeView().updateMemoryBar();
		FileUtils.listDirectory(DirectoryStack.getInstance().peek());
		FileExplorer.getInstance().getFileListAdapter().update(FileExplorer.getInstance().getFileItems());
    }
    
    /******************************************
     * Transfers selected files to current path, and may delete the source files after transfer
     */
    private Void transferFiles() {
    	File targetPath = DirectoryStack.getInstance().peek();
    	for (File src:(List<File>) FileExplorer.getInstance().getSelectedFiles()) {
    		if (src.isDirectory()) {
    			String srcPath = src.toString();
    			String dstPath = targetPath.toString();
    			File file = new File(dstPath + "/" + src.getName());
    			if (file.exists()) {
    				// overwrites the existing file or folder when the same name and just overwrite option is chosen
    				if (overwrite && ! file.toString().equals(src.toString())) {
    					try {
							org.apache.commons.io.FileUtils.deleteDirectory(new File(dstPath + "/" + src.getName()));
						} catch (IOException e) {
							e.printStackTrace();
							cancel(true);
							continue;
						}
    				} else {
    					// ... otherwise ignores it
    					continue;
    				}
    			}
    			File newDir = new File(dstPath + "/" + src.getName());
    			newDir.mkdirs();
				copyFolder(srcPath, newDir.toString());
				// For a move the source folder is removed only after copyFolder returns, and only when
				// nothing failed or was cancelled.
				if (context.getString(R.string.ismove_operation_layout_visible).equals(operation) && !isCancelled()) {
					try {
						org.apache.commons.io.FileUtils.deleteDirectory(src);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
    		} else if (src.isFile()) {
    			File file = new File(targetPath.toString() + "/" + src.getName());
    			if (file.exists()) {
    				// overwrites the existing file when the same name and just overwrite option is chosen
    				if (overwrite && ! file.toString().equals(src.toString())) {
    					new File(targetPath.toString() + "/" + src.getName()).delete();
    				} else {
    					// ... otherwise ignores it
    					continue;
    				}
    			}
    			copyFile(src, file);
    			// For a move the source file is deleted only after copyFile has written the
    			// whole target.
    			if (context.getString(R.string.ismove_operation_layout_visible).equals(operation) && !isCancelled()) {
    				src.delete();
				}
    		}
    	}
    	return null;
    }
    
    /************************
     * Transfers files
     */
	@Override
	protected final Object doInBackground(Object... params) {
		return transferFiles();
	}
	
	/************************
     * Dismisses the dialog and shows the result on cancelled
     */
	@Override
	protected final void onCancelled(Object result) {
		// The first message is used for copy and the second for move; showResult picks one by
		// operation.
		showResult(new String[]{context.getString(R.string.copy_failed), 
				context.getString(R.string.move_failed)});
		super.onCancelled(result);
	}

	/************************
     * Dismisses the dialog and shows the result afterwards
     */
    @Override
	protected final void onPostExecute(Object result) {
    	showResult(new String[]{context.getString(R.string.copy_succeed), 
				context.getString(R.string.move_succeed)});
    	super.onPostExecute(result);
    }
    
    /*********************
     * Creates a dialog with copy and calculate the max progress
     */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		if (context.getString(R.string.iscopyto_operation_layout_visible).equals(operation)) {
			builder.setTitle(context.getString(R.string.copy_filecopying));
		} else if (context.getString(R.string.ismove_operation_layout_visible).equals(operation)) {
			builder.setTitle(context.getString(R.string.move_filemoving));
		}
		
		// The total has to be known before the dialog opens, because the progress bar maximum must
		// match the units used later in copyFile.
		int totalSize = calculateTotalSize();
		progressBar.setMax(totalSize);
		builder.setView(view);
		builder.setNegativeButton(context.getString(R.string.cancel), new CopyMoveCancelListener(this));
		dialog = builder.show();
	}
	
	/*********************
     * Updates the progress
     */
	@Override
	protected final void onProgressUpdate(Object... values) {
		// Values are always a one-element Integer array in KB or bytes, matching the scale of the
		// progress bar maximum.
		Integer[] progresses = (Integer[]) values;
		nameText.setText(currentName);
		progressBar.setProgress(progresses[0].intValue());
		String[] currentSize = FileUtils.formatSize(copiedBytes);
		statusText.setText(context.getString(R.string.copyormove_finish_tip1) + currentSize[0] + currentSize[1] + ", " 
				+ context.getString(R.string.copyormove_finish_tip2) + totalSizeInfo[0] + totalSizeInfo[1]);
		super.onProgressUpdate(progresses);
	}
}
