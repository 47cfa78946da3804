package com.raldaria.powerdrivefileexplorer.view;

import android.view.View;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.model.FileOperationState;
import com.raldaria.powerdrivefileexplorer.util.FileUtils;
import com.raldaria.powerdrivefileexplorer.util.DirectoryStack;

import java.io.File;

/**
 * Switches the explorer to the tapped volume. It looks the volume up by the tab's text, resets the
 * directory stack and crumb bar to that root, and relists it. It then refreshes the tab indicator,
 * the up button and the memory bar. Tapping the tab of the current root does nothing.
 */
final class StorageTabClickListener implements View.OnClickListener {
	final StorageTabView tabView;

	StorageTabClickListener(StorageTabView tabView) {
		this.tabView = tabView;
	}

	@Override
	public final void onClick(View view) {
		HomeView homeView = FileExplorer.getInstance().getHomeView();
		String tabName = this.tabView.nameText.getText().toString();
		File volume = (File) homeView.storageMap.get(tabName);
		if (!homeView.rootDir.equals(volume)) {
			homeView.rootDir = volume;
			// Outside copy mode the selection and panel are cleared. In copy mode they stay, so a
			// pending copy or move keeps its selection across the switch.
			if (!FileExplorer.getInstance().isCopyMode()) {
				FileExplorer.getInstance().getSelectedPositions().clear();
				FileOperationState.getInstance().setVisible(false);
				homeView.updateOperationPanel();
			}
			homeView.currentTab.setIndicatorShown(false);
			homeView.currentTab = this.tabView;
			this.tabView.setIndicatorShown(true);
			// Empty the directory stack before switching to the new volume
			while (true) {
				// The pop comes before the check, so the loop ends when peek returns null after
				// the last entry is removed.
				DirectoryStack.getInstance().pop();
				if (DirectoryStack.getInstance().peek() == null) {
					break;
				}
			}
			DirectoryStack.getInstance().push(volume);
			homeView.pathBar.removeAllViews();
			homeView.updatePathCrumb(true);
			homeView.updateUpButton();
			FileUtils.listDirectory(volume);
			FileExplorer.getInstance().getFileListAdapter().update(FileExplorer.getInstance().getFileItems());
			// Old scroll positions belong to the previous volume's levels, so they are dropped and
			// the list starts at the top.
			homeView.scrollHistory.clear();
			homeView.fileList.setSelection(0);
			homeView.updateMemoryBar();
			FileExplorer.getInstance().getHomeView().setMemoryPanelVisible(true);
		}
	}
}
