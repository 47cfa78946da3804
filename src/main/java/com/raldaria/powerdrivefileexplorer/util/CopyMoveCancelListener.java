/*
 * Handles the cancel button of the copy/move progress dialog by closing the dialog, clearing the
 * shared file selection, and cancelling the task with interruption.
 */
package com.raldaria.powerdrivefileexplorer.util;

import android.content.DialogInterface;

import com.raldaria.powerdrivefileexplorer.FileExplorer;

final class CopyMoveCancelListener implements DialogInterface.OnClickListener {

	final CopyMoveTask task;
	
	CopyMoveCancelListener(CopyMoveTask task) {
		this.task = task;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		task.dialog.dismiss();
		FileExplorer.getInstance().getSelectedFiles().clear();
		task.cancel(true);
	}
}
