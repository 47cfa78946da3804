/*
 * Receives taps on the rows of the about dialog's item list and runs no code in response.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.content.DialogInterface;

final class AboutItemClickListener implements
		DialogInterface.OnClickListener {
	final MoreMenuListener menu;

	AboutItemClickListener(MoreMenuListener menu) {
		this.menu = menu;
	}

	public final void onClick(DialogInterface dialog,
			int which) {
	}
}
