package com.raldaria.powerdrivefileexplorer.view;

import android.view.View;
import android.widget.PopupMenu;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.listener.MoreMenuListener;

/**
 * Opens the title overflow menu anchored to the tapped button, with MoreMenuListener handling the
 * items picked.
 */
final class MoreButtonListener implements View.OnClickListener {
	final HomeView homeView;

	MoreButtonListener(HomeView homeView) {
		this.homeView = homeView;
	}

	@Override
	public final void onClick(View view) {
		PopupMenu menu = new PopupMenu(this.homeView.context, view);
		menu.getMenuInflater()
				.inflate(R.menu.title_more, menu.getMenu());
		// The whole title_more_group is disabled in copy mode and enabled otherwise; this is set
		// on each new menu.
		if (FileExplorer.getInstance().isCopyMode()) {
			menu.getMenu().setGroupEnabled(R.id.title_more_group, false);
		} else {
			menu.getMenu().setGroupEnabled(R.id.title_more_group, true);
		}
		menu.setOnMenuItemClickListener(new MoreMenuListener(
				this.homeView.context));
		menu.show();
	}
}
