/*
 * Checks off the UI thread whether any selected file has the same name as an entry in the current
 * directory. The result goes back to the UI thread through ExistFileDialogRunnable, which decides
 * whether to ask about overwriting before CopyPanelListener starts the transfer.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.os.AsyncTask;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.activity.HomeActivity;
import com.raldaria.powerdrivefileexplorer.util.DirectoryStack;

import java.io.File;
import java.util.Iterator;
import java.util.List;

final class FileExistCheckTask extends AsyncTask {
	final CopyPanelListener parent;

	FileExistCheckTask(CopyPanelListener copyPanelListener) {
		this.parent = copyPanelListener;
	}

	/**
	 * Only names are compared, not paths or contents; for example, selecting /a/x.txt while
	 * browsing /b, which holds x.txt, counts as a clash.
	 */
	protected final Object doInBackground(Object[] params) {
		boolean isExist = false;
		// The target is whatever directory is on top of the stack when the task runs.
		File curDir = DirectoryStack.getInstance().peek();
		List filesInSelection = FileExplorer.getInstance().getSelectedFiles();
		Iterator filesInIterator = filesInSelection.iterator();
		while (filesInIterator.hasNext()) {
			File fromFile = (File) filesInIterator.next();
			File toFile = null;
			// Listed again for every selected file; a directory that cannot be read returns null
			// here and holds no same-named entry.
			File files[] = curDir.listFiles();
			for (int i = 0; files != null && i < files.length; i++) {
				if (!fromFile.getName().equals(files[i].getName()))
					continue;
				toFile = files[i];
				break;
			}
			if (toFile == null)
				continue;
			// A single clash is enough to ask, so the loop stops at the first match.
			isExist = true;
			break;
		}
		((HomeActivity) this.parent.context)
				.runOnUiThread(new ExistFileDialogRunnable(this, isExist));
		return null;
	}
}
