/*
 * Handles the button of the instructions dialog; the click runs no code, so the dialog just
 * closes.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.content.DialogInterface;

final class InstructionConfirmListener implements
		DialogInterface.OnClickListener {
	final MoreMenuListener menu;

	InstructionConfirmListener(MoreMenuListener menu) {
		this.menu = menu;
	}

	public final void onClick(DialogInterface dialog,
			int which) {
	}
}
