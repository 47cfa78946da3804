/*
 * Handles the operation panel's confirm and cancel buttons. Confirm starts a FileExistCheckTask
 * that is given this listener. Cancel undoes the copy state that
 * ActionClickListener.transferSelection set up. startTransfer chooses among three copy tasks
 * depending on whether the source or the target directory is the drive root, and passes each the
 * stored operation and the skip flag.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.model.FileOperationState;
import com.raldaria.powerdrivefileexplorer.util.CopyFromExternalTask;
import com.raldaria.powerdrivefileexplorer.util.CopyMoveTask;
import com.raldaria.powerdrivefileexplorer.util.CopyToExternalTask;

import java.io.File;

public final class CopyPanelListener implements View.OnClickListener {

	Context context;

	public CopyPanelListener(Context context) {
		super();
		this.context = context;
	}

	/**
	 * Clears copy mode, the selected positions and the selected files, refreshes the list, and
	 * hides the panel with the default operation string.
	 */
	private void resetSelection() {
		FileExplorer.getInstance().setCopyMode(false);
		FileExplorer.getInstance().getSelectedPositions().clear();
		FileExplorer.getInstance().getSelectedFiles().clear();
		FileExplorer.getInstance().getFileListAdapter().update(FileExplorer.getInstance().getFileItems());
		FileOperationState.getInstance().setOperation(
				context.getString(R.string.isfile_operation_layout_visible));
		FileOperationState.getInstance().setVisible(false);
		FileExplorer.getInstance().getHomeView().updateOperationPanel();
	}

	/**
	 * The source comes from the copy staging and the target is the directory shown now. Both at
	 * the drive root aborts with a toast; a root source runs CopyFromExternalTask, a root target
	 * runs CopyToExternalTask, and anything else runs CopyMoveTask. Only exact equality with
	 * "/PowerDrive" counts as the root.
	 */
	public final void startTransfer(boolean skip) {
		File sourceDirectory = FileExplorer.getInstance().getSourceDirectory();
		File targetDirectory = FileExplorer.getInstance().getHomeView().rootDir;

		if (sourceDirectory.toString().equals("/PowerDrive")) {
			if (targetDirectory.toString().equals("/PowerDrive")) {
				// Copying the drive onto itself clears the staging without starting any task.
				resetSelection();
				Toast.makeText(context,
						context.getString(R.string.extstorage_copytoself),
						Toast.LENGTH_SHORT).show();
			} else {
				new CopyFromExternalTask(context, FileOperationState
						.getInstance().getOperation(), skip)
						.execute();
			}
		} else if (targetDirectory.toString().equals("/PowerDrive")) {
			new CopyToExternalTask(context, FileOperationState.getInstance()
					.getOperation(), skip)
					.execute();
		} else {
			new CopyMoveTask(context, FileOperationState.getInstance()
					.getOperation(), skip)
					.execute();
		}
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
		case R.id.textview_ensure_copy:
			new FileExistCheckTask(this).execute();
			break;
		case R.id.textview_cancel_copy:
			resetSelection();
			break;
		}
	}
}
