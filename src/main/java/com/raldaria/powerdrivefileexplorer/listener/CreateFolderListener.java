/*
 * Creates a folder named by the dialog's text field inside the directory on top of DirectoryStack,
 * then reports the result with a toast. On success it lists that directory again and pushes the
 * new items into the file list adapter, so the folder appears without navigating.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.b.PowerDriveFile;
import com.raldaria.powerdrivefileexplorer.util.DirectoryStack;
import com.raldaria.powerdrivefileexplorer.util.FileUtils;
import com.raldaria.powerdrivefileexplorer.view.HomeView;

import java.io.File;

final class CreateFolderListener implements
		DialogInterface.OnClickListener {
	final MoreMenuListener menu;
	private final EditText input;

	CreateFolderListener(MoreMenuListener menu,
			EditText input) {
		this.menu = menu;
		this.input = input;
	}

	public final void onClick(DialogInterface dialog,
			int which) {
		// Surrounding spaces are trimmed, so " a " and "a" create the same folder.
		String folderName = input.getText().toString().trim();
		String curDirPath = DirectoryStack.getInstance().peek().toString();
		HomeView homeView = FileExplorer.getInstance().getHomeView();
		boolean isSucc = false;
		// When the browsed root is "/PowerDrive" the folder is made through PowerDriveFile instead
		// of java.io.File; both paths use mkdirs, so missing parent folders are created too.
		if (homeView.rootDir.toString().equals("/PowerDrive")) {
			PowerDriveFile folder = new PowerDriveFile(curDirPath + "/" + folderName);
			isSucc = folder.mkdirs();
		} else {
			File folder = new File(curDirPath + "/" + folderName);
			isSucc = folder.mkdirs();
		}
		if (isSucc) {
			Toast.makeText(menu.context,
					menu.context.getString(R.string.title_more_instruction_create_succeed),
					Toast.LENGTH_SHORT).show();
			// Listing must come before update, because update reads the items that listing fills
			// in.
			FileUtils.listDirectory(DirectoryStack.getInstance().peek());
			FileExplorer.getInstance().getFileListAdapter().update(FileExplorer.getInstance().getFileItems());
		} else
			Toast.makeText(menu.context,
					menu.context.getString(R.string.title_more_instruction_create_failed),
					Toast.LENGTH_SHORT).show();
	}
}
