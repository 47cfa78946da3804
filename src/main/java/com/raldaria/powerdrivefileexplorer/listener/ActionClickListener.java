/*
 * Handles clicks on the file action bar and dispatches by view id to copy or move staging, an
 * email share, a rename dialog, a delete confirmation or a select-all toggle. Every branch works
 * on FileExplorer's shared selection, whose positions index into getFileItems. Copy and move do
 * not transfer anything here: they record the selected files and the source directory, switch to
 * the other storage tab and show the operation panel, and CopyPanelListener carries out the
 * transfer later. Rename wires a dialog to SoftInputShowRunnable, RenameTextWatcher and
 * RenameConfirmListener. Delete wires a dialog to DeleteConfirmListener, which starts DeleteTask.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.adapter.FileListAdapter;
import com.raldaria.powerdrivefileexplorer.model.FileOperationState;
import com.raldaria.powerdrivefileexplorer.model.FileSelection;
import com.raldaria.powerdrivefileexplorer.view.HomeView;
import com.raldaria.powerdrivefileexplorer.view.StorageTabView;

import java.io.File;

public final class ActionClickListener implements View.OnClickListener {

	/**
	 * The helper listeners reach this through their owner field to show toasts and read strings.
	 */
	Context context;

	public ActionClickListener(Context context) {
		this.context = context;
	}

	/**
	 * Does nothing, and shows no toast, when count is 0. Each selected position is mapped to its
	 * FileSelection file and appended to the shared list, which CopyPanelListener.resetSelection
	 * clears later.
	 */
	private void transferSelection(int count, String operation) {
		if (count > 0) {
			FileExplorer explorer = FileExplorer.getInstance();
			explorer.setCopyMode(true);
			// collect the selected files
			for (Object mappedIndex : explorer.getSelectedPositions()) {
				File file = ((FileSelection) explorer.getFileItems().get(
						(Integer) mappedIndex)).getFile();
				explorer.getSelectedFiles().add(file);
			}
			// Captured before the tab switch, because CopyPanelListener later reads rootDir as the
			// target directory.
			explorer.setSourceDirectory(explorer.getHomeView().rootDir);

			HomeView home = FileExplorer.getInstance().getHomeView();
			// With two tabs the index flips: 0 becomes 1 and 1 becomes 0. With more tabs any
			// nonzero index goes to 0, and a current tab that is not in the list gives -1, which
			// also goes to 0. With a single tab no switch happens.
			int tabIndex = home.tabViews.indexOf(home.currentTab);
			if (home.tabViews.size() > 1) {
				tabIndex = tabIndex == 0 ? 1 : 0;
				// go to the other storage
				((StorageTabView) home.tabViews.get(tabIndex)).performClick();
			}
			// hint user to enter the target directory
			if (operation.equals(context
					.getString(R.string.iscopyto_operation_layout_visible))) {
				Toast.makeText(context,
						context.getString(R.string.copy_seletedfile),
						Toast.LENGTH_SHORT).show();
			} else if (operation.equals(context
					.getString(R.string.ismove_operation_layout_visible))) {
				Toast.makeText(context,
						context.getString(R.string.move_seletedfile),
						Toast.LENGTH_SHORT).show();
			}

			FileOperationState.getInstance().setOperation(operation);
			FileOperationState.getInstance().setVisible(true);
			explorer.getHomeView().updateOperationPanel();
		}
	}

	@Override
	public final void onClick(View v) {
		FileExplorer explorer = FileExplorer.getInstance();
		// The count is read once and then drives every branch below.
		int selectionCount = explorer.getSelectedPositions().size();
		switch (v.getId()) {
		case R.id.relativelayout_copyto:
			transferSelection(
					selectionCount,
					context.getString(R.string.iscopyto_operation_layout_visible));
			break;

		case R.id.relativelayout_moveto:
			transferSelection(selectionCount,
					context.getString(R.string.ismove_operation_layout_visible));
			break;

		// The message carries only the app name and a fixed text; the selected files are not
		// attached.
		case R.id.relativelayout_shareinemail: {
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_SUBJECT,
					context.getString(R.string.app_name));
			shareIntent.putExtra(Intent.EXTRA_TEXT,
					context.getString(R.string.shareinemail_content));
			context.startActivity(shareIntent);
			break;
		}
		case R.id.relativelayout_rename:
			// Rename is refused whenever the current directory is exactly the drive root path.
			if (explorer.getHomeView().rootDir.toString().equals("/PowerDrive")) {
				Toast.makeText(context,
						context.getString(R.string.rename_support),
						Toast.LENGTH_SHORT).show();
			} else if (selectionCount == 0) {
				Toast.makeText(context,
						context.getString(R.string.rename_seletefile),
						Toast.LENGTH_SHORT).show();
			} else if (selectionCount == 1) {
				final EditText editName = new EditText(context);
				// get the single selected file
				final int index = (Integer) explorer.getSelectedPositions().iterator().next();
				String filename = ((FileSelection) explorer.getFileItems().get(index)).getLabel();
				File selectedFile = ((FileSelection) explorer.getFileItems().get(index)).getFile();

				editName.setText(filename);
				// Directories get the cursor at the end. Files get it before the last dot, so
				// "notes.txt" puts it at 5, and a name without a dot, such as "README", puts it at
				// the end, 6.
				if (selectedFile.isDirectory()) {
					editName.setSelection(filename.length());
				} else if (selectedFile.isFile()) {
					// place the cursor before the extension, or at the end if there is none
					int dotIndex = filename.lastIndexOf(".");
					editName.setSelection(dotIndex >= 0 ? dotIndex : filename.length());
				}
				final InputMethodManager inputMethodManager = (InputMethodManager) context
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				// show the soft keyboard after a short delay
				new Handler().postDelayed(new SoftInputShowRunnable(this,
						inputMethodManager, editName), 300);
				// create the confirm dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
				builder.setTitle(context.getString(R.string.fileoperation_rename));
				builder.setView(editName);
				builder.setPositiveButton(context.getString(R.string.confirm),
						new RenameConfirmListener(this, editName));
				builder.setNegativeButton(context.getString(R.string.cancel),
						null);
				// show the dialog
				AlertDialog ad = builder.create();
				ad.show();
				// disable the confirm button while the name is empty
				Button okButton = ad.getButton(AlertDialog.BUTTON_POSITIVE);
				editName.addTextChangedListener(new RenameTextWatcher(this,
						okButton));
			} else if (selectionCount > 1) {
				Toast.makeText(context,
						context.getString(R.string.rename_overfiles),
						Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.relativelayout_delete:
			if (selectionCount == 0) {
				Toast.makeText(context,
						context.getString(R.string.delete_seletefile),
						Toast.LENGTH_SHORT).show();
			} else {
				// creat the confirm delete dialog
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// The selection count is placed between the two title strings.
				builder.setTitle(context
						.getString(R.string.delete_alertdialog_title1)
						+ selectionCount
						+ context
								.getString(R.string.delete_alertdialog_title2));
				builder.setPositiveButton(context.getString(R.string.confirm),
						new DeleteConfirmListener(this));
				builder.setNegativeButton(context.getString(R.string.cancel),
						null);
				builder.show();
			}
			break;
		case R.id.relativelayout_seletedallfile:
			FileListAdapter adapter = FileExplorer.getInstance().getFileListAdapter();
			// The adapter's allSelected flag decides the direction, so repeated clicks alternate
			// between selecting and clearing everything.
			if (adapter.allSelected) {
				adapter.setAllSelected(FileExplorer.getInstance().getFileItems(), false);
			} else {
				adapter.setAllSelected(FileExplorer.getInstance().getFileItems(), true);
			}
			break;
		}
	}
}
