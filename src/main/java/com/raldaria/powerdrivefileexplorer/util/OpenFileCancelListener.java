/*
 * Cancel-button handler for the open-file progress dialog: it dismisses the dialog and cancels the
 * task with interruption.
 */
package com.raldaria.powerdrivefileexplorer.util;

import android.content.DialogInterface;

final class OpenFileCancelListener implements DialogInterface.OnClickListener {

	final OpenFileTask task;
	
	OpenFileCancelListener(OpenFileTask task) {
		this.task = task;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		task.dialog.dismiss();
		task.cancel(true);
	}
}
