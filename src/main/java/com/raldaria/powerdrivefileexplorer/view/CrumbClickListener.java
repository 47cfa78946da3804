package com.raldaria.powerdrivefileexplorer.view;

import android.view.View;
import android.widget.TextView;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.util.FileUtils;

/**
 * Handles a tap on a path crumb. It unwinds the directory stack down to the crumb's directory,
 * removing one crumb per level, then relists that directory and refreshes the shared adapter.
 */
final class CrumbClickListener implements View.OnClickListener {
	final HomeView homeView;

	CrumbClickListener(HomeView homeView) {
		this.homeView = homeView;
	}

	@Override
	public final void onClick(View crumbView) {
		String path = ((TextView) crumbView).getText().toString();
		// Matching is by name. With repeated names such as root/a/b/a, tapping the first a stops
		// at the top a and pops nothing.
		while (!path.equals(this.homeView.pathStack.peek().getName())) {
			// The crumb is removed before the pop, while the stack still holds the directory the
			// crumb was made for.
			this.homeView.updatePathCrumb(false);
			this.homeView.pathStack.pop();
		}
		this.homeView.updateUpButton();
		FileUtils.listDirectory(this.homeView.pathStack.peek());
		FileExplorer.getInstance().getFileListAdapter()
				.update(FileExplorer.getInstance().getFileItems());
	}
}
