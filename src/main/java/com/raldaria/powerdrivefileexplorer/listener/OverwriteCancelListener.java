/*
 * Handles "cancel" in the overwrite question by still starting the transfer, with overwrite off.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.content.DialogInterface;

final class OverwriteCancelListener implements
		DialogInterface.OnClickListener {
	final ExistFileDialogRunnable parent;

	OverwriteCancelListener(ExistFileDialogRunnable existFileDialogRunnable) {
		this.parent = existFileDialogRunnable;
	}

	public final void onClick(DialogInterface dialog,
			int which) {
		this.parent.parent.parent.startTransfer(false);
	}
}
