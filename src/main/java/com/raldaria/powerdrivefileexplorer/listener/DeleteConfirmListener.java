/*
 * Positive button handler of the delete dialog that starts a DeleteTask; owner gives the task
 * access to the context.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final ActionClickListener owner;

	DeleteConfirmListener(ActionClickListener owner) {
		this.owner = owner;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		new DeleteTask(this).execute();
	}
}
