/*
 * A long press adds a row to the shared selection, marks it in the adapter and shows the file
 * operation panel.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.view.View;
import android.widget.AdapterView;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.adapter.FileListAdapter;
import com.raldaria.powerdrivefileexplorer.model.FileOperationState;

import java.util.List;

public final class FileItemLongClickListener implements
		AdapterView.OnItemLongClickListener {
	public final boolean onItemLongClick(AdapterView<?> adapterView,
			View view, int position, long id) {
		FileListAdapter fileListAdapter = (FileListAdapter) adapterView
				.getAdapter();
		List selectedFileList = FileExplorer.getInstance().getSelectedPositions();
		// Long-pressing a row that is already selected changes nothing, so no position is added
		// twice.
		if (!selectedFileList.contains(Integer.valueOf(position))) {
			selectedFileList.add(Integer.valueOf(position));
			fileListAdapter.selectedStates.set(position, true);
			FileOperationState.getInstance().setOperation(
					FileExplorer.getInstance().getContext()
							.getString(R.string.isfile_operation_layout_visible));
			FileOperationState.getInstance().setVisible(true);
			FileExplorer.getInstance().getHomeView().updateOperationPanel();
			fileListAdapter.notifyDataSetChanged();
			return true;
		}
		// Returns true in both cases, so the long press is consumed and no ordinary click follows
		// it.
		return true;
	}
}
