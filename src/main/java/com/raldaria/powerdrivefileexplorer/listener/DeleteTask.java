/*
 * Runs FileUtils.deleteSelected off the main thread behind a non-cancelable spinner. On the main
 * thread it then reports the Boolean result, refreshes the listing on success and resets the
 * selection and operation panel either way. onPreExecute creates waitDialog and onPostExecute
 * dismisses it, which relies on AsyncTask calling them in that order.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.model.FileOperationState;
import com.raldaria.powerdrivefileexplorer.util.DirectoryStack;
import com.raldaria.powerdrivefileexplorer.util.FileUtils;

final class DeleteTask extends AsyncTask<Object, Object, Object> {
	
	final DeleteConfirmListener owner;
	
	ProgressDialog waitDialog;
	
	DeleteTask(DeleteConfirmListener owner) {
		this.owner = owner;
	}
	
	@Override
	protected final Object doInBackground(Object... params) {
		// The result is cast to Boolean and unboxed afterwards, so a null here would throw
		// NullPointerException.
		return FileUtils.deleteSelected();
	}

	@Override
	protected final void onPostExecute(Object result) {
		Boolean success = (Boolean) result;
		this.waitDialog.dismiss();
		if (success) {
			Toast.makeText(this.owner.owner.context, this.owner.owner.context
					.getString(R.string.delete_succeed), Toast.LENGTH_SHORT)
					.show();
			// Re-lists the directory on top of DirectoryStack before updating the adapter, so the
			// adapter receives the refreshed items.
			FileExplorer.getInstance().getHomeView().updateMemoryBar();
			FileUtils.listDirectory(DirectoryStack.getInstance().peek());
			FileExplorer.getInstance().getFileListAdapter().update(FileExplorer.getInstance().getFileItems());
		} else {
			Toast.makeText(this.owner.owner.context, this.owner.owner.context
					.getString(R.string.delete_faild), Toast.LENGTH_SHORT)
					.show();
		}
		// Only the positions are cleared; the selected-files list is left as it is.
		FileExplorer.getInstance().getSelectedPositions().clear();
		FileOperationState.getInstance().setOperation(
				this.owner.owner.context
						.getString(R.string.isfile_operation_layout_visible));
		FileOperationState.getInstance().setVisible(false);
		FileExplorer.getInstance().getHomeView().updateOperationPanel();
		super.onPostExecute(result);
	}

	@Override
	protected final void onPreExecute() {
		this.waitDialog = new ProgressDialog(owner.owner.context);
		this.waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.waitDialog.setMessage(owner.owner.context
				.getString(R.string.delete_tip_wait));
		this.waitDialog.setCancelable(false);
		this.waitDialog.show();
		super.onPreExecute();
	}
}
