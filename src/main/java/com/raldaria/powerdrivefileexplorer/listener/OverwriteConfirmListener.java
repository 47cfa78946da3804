/*
 * Handles "confirm" in the overwrite question by starting the transfer with overwrite on, through
 * CopyPanelListener.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.content.DialogInterface;

final class OverwriteConfirmListener implements
		DialogInterface.OnClickListener {
	final ExistFileDialogRunnable parent;

	OverwriteConfirmListener(ExistFileDialogRunnable existFileDialogRunnable) {
		this.parent = existFileDialogRunnable;
	}

	public final void onClick(DialogInterface dialog,
			int which) {
		this.parent.parent.parent.startTransfer(true);
	}
}
