package com.raldaria.powerdrivefileexplorer.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.listener.ActionClickListener;

/**
 * Action panel for selected files. It inflates the operation layout into itself and attaches one
 * ActionClickListener to the select-all, rename, copy, move, share and delete rows. HomeView shows
 * it in its operation container when the operation state holds the file operation string.
 */
public final class FileOperationView extends RelativeLayout {
	private Context context;
	private RelativeLayout selectAllLayout;
	private RelativeLayout renameLayout;
	private RelativeLayout copyToLayout;
	private RelativeLayout moveToLayout;
	private RelativeLayout shareLayout;
	private RelativeLayout deleteLayout;

	public FileOperationView(Context context) {
		super(context);
		this.context = context;
		// Inflating with this as root attaches the rows before the lookups below.
		View.inflate(context, R.layout.fileoperation, this);
		this.selectAllLayout = ((RelativeLayout) findViewById(R.id.relativelayout_seletedallfile));
		this.renameLayout = ((RelativeLayout) findViewById(R.id.relativelayout_rename));
		this.copyToLayout = ((RelativeLayout) findViewById(R.id.relativelayout_copyto));
		this.moveToLayout = ((RelativeLayout) findViewById(R.id.relativelayout_moveto));
		this.shareLayout = ((RelativeLayout) findViewById(R.id.relativelayout_shareinemail));
		this.deleteLayout = ((RelativeLayout) findViewById(R.id.relativelayout_delete));
		// One listener serves all six rows, so any new row must also be registered here to react
		// to taps.
		ActionClickListener actionClickListener = new ActionClickListener(this.context);
		selectAllLayout.setOnClickListener(actionClickListener);
		renameLayout.setOnClickListener(actionClickListener);
		copyToLayout.setOnClickListener(actionClickListener);
		moveToLayout.setOnClickListener(actionClickListener);
		shareLayout.setOnClickListener(actionClickListener);
		deleteLayout.setOnClickListener(actionClickListener);
	}
}
