package com.raldaria.powerdrivefileexplorer.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.raldaria.powerdrivefileexplorer.FileExplorer;
import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.model.FileSelection;
import com.raldaria.powerdrivefileexplorer.model.FileTypeClassifier;

import java.util.ArrayList;
import java.util.List;

/**
 * Rows of the file list: type icon, name, item count or size, date and a mark on selected rows.
 * It starts with FileExplorer's rows; selectedStates holds one Boolean a row.
 */
public final class FileListAdapter extends BaseAdapter {
	/** Icons indexed by the category that FileTypeClassifier.classify returns. */
	private static final int[] TYPE_ICONS = { R.drawable.ic_type_folder, R.drawable.ic_type_text,
			R.drawable.ic_type_audio, R.drawable.ic_type_video, R.drawable.ic_type_image,
			R.drawable.ic_type_word, R.drawable.ic_type_ppt, R.drawable.ic_type_excel,
			R.drawable.ic_type_pdf, R.drawable.ic_type_other };

	private Context context;
	private List items = new ArrayList();
	public boolean allSelected;
	public List selectedStates = new ArrayList();

	public FileListAdapter(Context context) {
		this.context = context;
		// Called only for its side effect, so the classifier is ready before getView uses the
		// static classify.
		FileTypeClassifier.getInstance();
		update(FileExplorer.getInstance().getFileItems());
	}

	/** Shows new rows, none of them selected. */
	public final void update(List rows) {
		// A copy, so later changes to FileExplorer's list leave these rows as they are until the
		// next update.
		items = new ArrayList(rows);
		allSelected = false;
		// selectedStates must hold exactly one entry per item, because getView reads it by
		// position.
		selectedStates.clear();
		for (int i = 0; i < items.size(); i++) {
			selectedStates.add(false);
		}
		notifyDataSetChanged();
	}

	/** Selects every row or none, in the row states and in FileExplorer's selected positions. */
	public final void setAllSelected(List rows, boolean selected) {
		// When selecting, every index from 0 to n-1 is added. When clearing, the list ends up
		// empty.
		List positions = FileExplorer.getInstance().getSelectedPositions();
		positions.clear();
		for (int i = 0; i < selectedStates.size(); i++) {
			selectedStates.set(i, selected);
			if (selected) {
				positions.add(i);
			}
		}
		allSelected = selected;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are positions, so they are not stable across an update.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row still shows the previous item, so every field below is set again, the
		// selection mark included.
		View row = convertView != null ? convertView
				: View.inflate(context, R.layout.fileitem, null);
		FileSelection item = (FileSelection) items.get(position);
		String[] info = item.getInfo();
		((ImageView) row.findViewById(R.id.imageview_fileitem_type))
				.setImageResource(TYPE_ICONS[FileTypeClassifier.classify(item.getFile())]);
		((TextView) row.findViewById(R.id.textview_fileitem_name)).setText(item.getLabel());
		((TextView) row.findViewById(R.id.textview_fileitem_info)).setText(info[0] + info[1]);
		((TextView) row.findViewById(R.id.textview_fileitem_date)).setText(item.getDateText());
		row.findViewById(R.id.imageview_fileitem_selected).setVisibility(
				(Boolean) selectedStates.get(position) ? View.VISIBLE : View.INVISIBLE);
		return row;
	}
}
