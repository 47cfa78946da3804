/*
 * Runs on the UI thread after FileExistCheckTask finishes. If a same-named file exists, it asks
 * whether to overwrite; otherwise it starts the transfer at once without overwriting.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.app.AlertDialog;

import com.raldaria.powerdrivefileexplorer.R;

final class ExistFileDialogRunnable implements Runnable {
	final FileExistCheckTask parent;
	private final boolean isExist;

	ExistFileDialogRunnable(FileExistCheckTask fileExistCheckTask,
			boolean isExist) {
		this.parent = fileExistCheckTask;
		this.isExist = isExist;
	}

	public final void run() {
		// The confirm and cancel listeners both start the transfer, passing true or false for
		// overwrite.
		if (this.isExist) {
			AlertDialog.Builder builder = new AlertDialog.Builder(
					this.parent.parent.context);
			builder.setTitle(this.parent.parent.context
					.getString(R.string.fileoperation_exist_samefile));
			builder.setPositiveButton(this.parent.parent.context
					.getString(R.string.confirm),
					new OverwriteConfirmListener(this));
			builder.setNegativeButton(this.parent.parent.context
					.getString(R.string.cancel),
					new OverwriteCancelListener(this));
			builder.show();
		} else {
			// No name clash, so the transfer starts directly with overwrite off.
			this.parent.parent.startTransfer(false);
		}
	}
}
