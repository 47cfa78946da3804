/*
 * Copies one file from the FAT volume held by FileExplorer into a local target file behind a
 * cancellable progress dialog, then asks the system to open the copy. onPreExecute sizes the
 * progress bar and shows the dialog, doInBackground reads the source in 1 MB chunks and publishes
 * the running count, and onProgressUpdate displays it. On success onPostExecute fires an
 * ACTION_VIEW intent. Any cancellation, whether from the button or a failure, ends in onCancelled,
 * which deletes the target.
 */
package com.raldaria.powerdrivefileexplorer.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.b.PowerDriveFile;
import com.raldaria.powerdrivefileexplorer.view.CopyProgressView;

import java.io.File;
import java.io.FileOutputStream;

import fat.FatVolume;

public final class OpenFileTask extends AsyncTask{
	
	private Context context;
	private CopyProgressView view;
	private ProgressBar progressBar;
	private TextView statusText;
	private TextView nameText;
	AlertDialog dialog;

	private PowerDriveFile sourceFile;
	private File targetFile;
	
	private long downloadedBytes;
	private String[] sizeInfo;
	/**
	 * Set when the size is above 1.5 GB; the progress max and every published value are then in KB
	 * so that they fit in an int.
	 */
	private boolean useKb;
	
	public OpenFileTask(Context context, PowerDriveFile sourceFile, File targetFile) {
		this.context = context;
		this.sourceFile = sourceFile;
		this.targetFile = targetFile;
		view = new CopyProgressView(this.context);
    	progressBar = view.getProgressBar();
		statusText = view.getDetailView();
		nameText = view.getFileNameView();
	}
	
	/********************
	 * Copies the file into the local storage and the ready to open it
	 */
	private Void copyFileFromDevice() {
		byte[] buffer = new byte[1024 * 1024];
		FatVolume volume = FileExplorer.getInstance().getFatVolume();
		sourceFile.ensureDriverReady();
		int fd = volume.open(sourceFile.getName(), (byte) 2);
		// A descriptor of -1 means the open failed; nothing is copied and the task is cancelled.
		if (fd != -1) {
			FileOutputStream out = null;
			try {
				out = new FileOutputStream(targetFile);
				// Each pass checks for cancellation before reading, so a cancel takes effect
				// between 1 MB chunks; a read of -1 or 0 ends the copy.
				while (true) {
					// Checks if the cancel button is pressed
					if (isCancelled()) {
						break;
					}
					int readCount = volume.read(fd, buffer);
					if (readCount == -1 || readCount == 0) {
						break;
					}
					out.write(buffer, 0, readCount);
					downloadedBytes += readCount;
					// With useKb, 2 GB copied publishes 2147483648 / 1024 = 2097152.
					if (useKb) {
						publishProgress(new Integer[]{(int)(downloadedBytes / 1024)});
					} else {
						publishProgress(new Integer[]{(int)(downloadedBytes)});
					}

				}
				out.flush();
		        out.close();
			} catch (Exception e) {
				// out.close may not have run, so the stream is closed here; cancel then sends
				// completion to onCancelled, which removes the partial file.
				org.apache.commons.io.IOUtils.closeQuietly(out);
				System.out.println(context.getString(R.string.copy_file_failed));
				cancel(true);
				e.printStackTrace();
			}
		} else {
			cancel(true);
		}
		volume.close(fd);
		return null;
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		return copyFileFromDevice();
	}
    
	/*********************************
     * Dismisses the dialog and shows the result on cancelled
     */
	@Override
	protected final void onCancelled(Object result) {
		dialog.dismiss();
		// Removes whatever part of the target was written.
		targetFile.delete();
		Toast.makeText(context, context.getString(R.string.openfile_fail_reading), Toast.LENGTH_SHORT).show();
		super.onCancelled(result);
	}

	/*********************************
     * Dismisses the dialog and starts the associated activity to open the file
     */
    @Override
	protected final void onPostExecute(Object result) {
    	dialog.dismiss();
    	
    	Intent intent = new Intent();   
        intent.setAction(android.content.Intent.ACTION_VIEW);   
          
        /* gets the file´s MIME type */  
        Uri uri = Uri.fromFile(targetFile);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
        if(mime == null) {  
            mime = "*/*";  
        }  
        intent.setDataAndType(uri, mime);
        try {
        	// If no activity handles the intent, the ActivityNotFoundException becomes a toast.
        	FileExplorer.getInstance().getContext().startActivity(intent);
        } catch (ActivityNotFoundException e) {
        	Toast.makeText(FileExplorer.getInstance().getContext(), context.getString(R.string.openfile_failed), Toast.LENGTH_SHORT).show();
		}
        
    	super.onPostExecute(result);
    }
    
    /*********************
     * Creates a dialog with copy and calculate the max progress
     */
	@Override
	protected final void onPreExecute() {
		super.onPreExecute();
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.openfile_reading));
		
		// Calculates the current file size
		sizeInfo = FileUtils.formatSize(sourceFile.length());
		// Example: a 1717986918-byte file formats as 1.60 GB; 1.6 exceeds 1.5, so useKb is set and
		// max is 1717986918 / 1024 = 1677721.
		Double value = Double.parseDouble(sizeInfo[0]);
		int max = 0;
        if ("GB".equals(sizeInfo[1]) && value > 1.5) {
        	useKb = true;
        	max = (int) (sourceFile.length() / 1024);
		} else {
			// Below the threshold, max is the byte count, e.g. 524288000 for 500 MB.
			max = (int) sourceFile.length();
		}
		
        progressBar.setMax(max);
		builder.setView(view);
		builder.setNegativeButton(context.getString(R.string.cancel), new OpenFileCancelListener(this));
		// The shown dialog is kept so that onPostExecute, onCancelled and OpenFileCancelListener
		// can dismiss it.
		dialog = builder.show();
	}
	
	/***************************
     * Updates the progress
     */
	@Override
	protected final void onProgressUpdate(Object... values) {
		Integer[] progresses = (Integer[]) values;
		nameText.setText(sourceFile.getName());
		progressBar.setProgress(progresses[0].intValue());
		// Updates progress info
		String[] currentSize = FileUtils.formatSize(downloadedBytes);
		statusText.setText(context.getString(R.string.copyormove_finish_tip1) + currentSize[0] + currentSize[1] + ", " 
				+ context.getString(R.string.copyormove_finish_tip2) + sizeInfo[0] + sizeInfo[1]);
		super.onProgressUpdate(progresses);
	}
}
