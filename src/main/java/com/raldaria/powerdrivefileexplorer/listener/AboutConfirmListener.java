/*
 * Handles the confirm button of the about dialog that MoreMenuListener builds; the click runs no
 * code, so the dialog just closes.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.content.DialogInterface;

final class AboutConfirmListener implements
		DialogInterface.OnClickListener {
	final MoreMenuListener menu;

	AboutConfirmListener(MoreMenuListener menu) {
		this.menu = menu;
	}

	public final void onClick(DialogInterface dialog,
			int which) {
	}
}
