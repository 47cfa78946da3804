/*
 * Applies the name typed into the rename dialog: it reads the single selected item again from
 * FileExplorer, builds a path in the same parent folder from the trimmed text, and calls renameTo.
 * On success the current directory is re-listed and the adapter refreshed.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.model.FileOperationState;
import com.raldaria.powerdrivefileexplorer.model.FileSelection;
import com.raldaria.powerdrivefileexplorer.util.DirectoryStack;
import com.raldaria.powerdrivefileexplorer.util.FileUtils;

import java.io.File;

final class RenameConfirmListener implements DialogInterface.OnClickListener {

	final ActionClickListener owner;

	private final EditText nameInput;

	RenameConfirmListener(ActionClickListener owner, EditText text) {
		this.owner = owner;
		this.nameInput = text;
	}

	@Override
	public final void onClick(DialogInterface dialog, int id) {
		// Trimming here means " a.txt " with parent "/sdcard/Docs" becomes "/sdcard/Docs/a.txt".
		String nameString = this.nameInput.getText().toString().trim();
		int index = (Integer) FileExplorer.getInstance().getSelectedPositions().iterator().next();
		File selectedFile = ((FileSelection) FileExplorer.getInstance().getFileItems().get(index)).getFile();
		// Both branches build the same parent-plus-name path.
		if (selectedFile.isDirectory()) {
			nameString = selectedFile.getParent() + "/" + nameString;
		} else if (selectedFile.isFile()) {
			nameString = selectedFile.getParent() + "/" + nameString;
		}
		if (selectedFile.renameTo(new File(nameString))) {
			Toast.makeText(this.owner.context,
					this.owner.context.getString(R.string.rename_successed),
					Toast.LENGTH_SHORT).show();
			FileUtils.listDirectory(DirectoryStack
					.getInstance().peek());
			FileExplorer.getInstance().getFileListAdapter().update(FileExplorer.getInstance().getFileItems());
		} else {
			Toast.makeText(this.owner.context,
					this.owner.context.getString(R.string.rename_failed),
					Toast.LENGTH_SHORT).show();
		}
		// The selection is cleared and the operation panel hidden whether or not the rename
		// succeeded.
		FileExplorer.getInstance().getSelectedPositions().clear();
		FileOperationState.getInstance().setVisible(false);
		FileExplorer.getInstance().getHomeView().updateOperationPanel();
	}
}
