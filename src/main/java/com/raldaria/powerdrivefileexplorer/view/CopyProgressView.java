package com.raldaria.powerdrivefileexplorer.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldaria.powerdrivefileexplorer.R;

/**
 * Row view for a copy in progress. It inflates the copy progress layout as one full-width child
 * and exposes its file name text, progress bar and detail text so other code can update them.
 */
public final class CopyProgressView extends LinearLayout {
	private TextView fileNameView;
	private ProgressBar progressBar;
	private TextView detailView;

	public final TextView getFileNameView() {
		return this.fileNameView;
	}

	public final ProgressBar getProgressBar() {
		return this.progressBar;
	}

	public final TextView getDetailView() {
		return this.detailView;
	}

	public CopyProgressView(Context context) {
		super(context);
		addView(View.inflate(context,
				R.layout.fileoperation_copyto_process, null), LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// The lookups come after addView because findViewById searches only this view's attached
		// children.
		this.fileNameView = ((TextView) findViewById(R.id.textview_copy_filename));
		this.progressBar = ((ProgressBar) findViewById(R.id.progressbar_copyto));
		this.detailView = ((TextView) findViewById(R.id.textview_copy_detail));
	}
}
