package com.raldaria.powerdrivefileexplorer.view;

import android.view.View;
import android.widget.Toast;

/**
 * Handles the up button. When handleBack reports the root, it shows a toast.
 */
final class UpButtonListener implements View.OnClickListener {
	final HomeView homeView;

	UpButtonListener(HomeView homeView) {
		this.homeView = homeView;
	}

	@Override
	public final void onClick(View view) {
		if (!this.homeView.handleBack()) {
			// navigateUp has already pushed the root and its crumb back when it returns false.
			this.homeView.updateUpButton();
			Toast.makeText(this.homeView.context, "已至根目录", Toast.LENGTH_SHORT).show();
		}
	}
}
