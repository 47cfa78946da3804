/*
 * Handles taps on rows of the file list. Tapping a directory saves the scroll position, lists the
 * directory, pushes it onto DirectoryStack and refreshes the path crumb and up button. Tapping a
 * file opens it: PowerDrive files go through OpenFileTask into a local temporary folder, and other
 * files go to an ACTION_VIEW intent. Before either, clearSelectionState drops the multi-select
 * state unless copy mode is active.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Toast;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.b.PowerDriveFile;
import com.raldaria.powerdrivefileexplorer.model.FileOperationState;
import com.raldaria.powerdrivefileexplorer.model.FileSelection;
import com.raldaria.powerdrivefileexplorer.util.DirectoryStack;
import com.raldaria.powerdrivefileexplorer.util.FileUtils;
import com.raldaria.powerdrivefileexplorer.util.OpenFileTask;
import com.raldaria.powerdrivefileexplorer.view.HomeView;

import java.io.File;

public final class FileItemClickListener implements
		AdapterView.OnItemClickListener {
	private Context context;

	public final void onItemClick(AdapterView<?> adapterView,
			View view, int position, long id) {
		// The context is fetched again on each tap rather than being fixed at construction.
		this.context = FileExplorer.getInstance().getContext();
		FileSelection fileSelection = (FileSelection) adapterView.getAdapter().getItem(position);
		File file = fileSelection.getFile();
		if (file.isDirectory()) {
			// Records the first visible row, so the view can scroll back here when it returns to
			// this level.
			FileExplorer.getInstance().getHomeView().scrollHistory
					.add(adapterView.getFirstVisiblePosition());
			clearSelectionState(0);
			FileUtils.listDirectory(file);
			FileExplorer.getInstance().getFileListAdapter().update(FileExplorer.getInstance().getFileItems());
			FileExplorer.getInstance().getHomeView().setMemoryPanelVisible(true);
			// The stack is pushed after listing, so updatePathCrumb and updateUpButton already see
			// the new directory.
			DirectoryStack.getInstance().push(file);
			FileExplorer.getInstance().getHomeView().updatePathCrumb(true);
			FileExplorer.getInstance().getHomeView().updateUpButton();
		} else if (file.isFile()) {
			// 长按进入多选状态才算选择文件，若在多选状态点击其他文件之前的选择应该清空
			clearSelectionState(1);
			HomeView homeView = FileExplorer.getInstance().getHomeView();
			// PowerDrive entries cannot be handed to other apps directly; each one is copied to
			// tempPowerDrive on local storage and opened from there.
			if (homeView.rootDir.toString().equals("/PowerDrive")) {
				PowerDriveFile powerDriveFile = (PowerDriveFile) file;
				File tempDir = new File(homeView.storageMap.get(
						context.getString(R.string.memory_local)).toString() + "/tempPowerDrive");
				// mkdir makes only the last folder level, so the local storage root must already
				// exist.
				if (!tempDir.exists())
					tempDir.mkdir();
				File tempFile = new File(tempDir + "/" + powerDriveFile.getName());
				new OpenFileTask(context, powerDriveFile, tempFile).execute();
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				Uri uri = Uri.fromFile(file);
				String extension = MimeTypeMap.getFileExtensionFromUrl(uri
						.toString());
				String mime = MimeTypeMap.getSingleton()
						.getMimeTypeFromExtension(extension);
				// 无法识别扩展名时使用通用类型
				if (mime == null)
					mime = "*/*";
				intent.setDataAndType(uri, mime);
				try {
					// No app for the type throws ActivityNotFoundException, which becomes a toast
					// instead of a crash.
					context.startActivity(intent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(
							context,
							context.getString(R.string.openfile_failed),
							Toast.LENGTH_SHORT).show();
				}
			}
			return;
		}
	}

	// 在相应层级点击时根据上一层级清空选择的文件或目录状态
	private static void clearSelectionState(final int level) {
		switch (level) {
		// 0：浏览目录切换，1:打开选择文件
		case 0:
			// Entering a directory clears the selection even when nothing is selected, but it is
			// kept in copy mode so the chosen files survive navigation.
			if (!FileExplorer.getInstance().isCopyMode()) {
				FileExplorer.getInstance().getSelectedPositions().clear();
				FileOperationState.getInstance().setVisible(false);
				FileExplorer.getInstance().getHomeView().updateOperationPanel();
			}
			break;
		case 1:
			// Opening a file clears the selection only when one exists, and it also refreshes the
			// adapter so the row highlights go away.
			if (!FileExplorer.getInstance().isCopyMode()
					&& FileExplorer.getInstance().getSelectedPositions().size() > 0) {
				FileExplorer.getInstance().getSelectedPositions().clear();
				FileOperationState.getInstance()
						.setVisible(false);
				FileExplorer.getInstance().getHomeView().updateOperationPanel();
				FileExplorer.getInstance().getFileListAdapter().update(FileExplorer.getInstance().getFileItems());
			}
			break;
		}
	}
}
