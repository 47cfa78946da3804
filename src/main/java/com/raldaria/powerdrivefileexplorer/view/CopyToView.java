package com.raldaria.powerdrivefileexplorer.view;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldaria.powerdrivefileexplorer.R;
import com.raldaria.powerdrivefileexplorer.listener.CopyPanelListener;

/**
 * Confirmation bar for copy and move. It inflates its layout directly into itself and gives both
 * the cancel and the confirm text buttons one shared CopyPanelListener built from the same
 * context.
 */
public final class CopyToView extends LinearLayout {
	private Context context;
	private TextView cancelButton;
	private TextView ensureButton;

	public CopyToView(Context context) {
		super(context);
		this.context = context;
		// Inflating with this as root attaches the children, so the lookups below find them.
		View.inflate(context, R.layout.fileoperation_copyto, this);
		this.cancelButton = ((TextView) findViewById(R.id.textview_cancel_copy));
		this.ensureButton = ((TextView) findViewById(R.id.textview_ensure_copy));
		CopyPanelListener clickListener = new CopyPanelListener(this.context);
		this.cancelButton.setOnClickListener(clickListener);
		this.ensureButton.setOnClickListener(clickListener);
	}
}
