package com.raldaria.powerdrivefileexplorer.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldaria.powerdrivefileexplorer.R;

/**
 * Tab for one storage volume. The shown text is also the key into HomeView.storageMap.
 */
public final class StorageTabView extends LinearLayout {
	public String storagePath;
	private ImageView indicator;
    TextView nameText;
	public StorageTabView(Context context, String name) {
		super(context);
		storagePath = name;
		addView(View.inflate(context, R.layout.title_up_externalstorage, null),
				-1, -1);
		indicator = (ImageView) findViewById(R.id.imageview_title_up_seletedstoragebar);
		nameText = (TextView) findViewById(R.id.textview_title_up_seletedstorage);
		nameText.setText(storagePath);
		StorageTabClickListener clickListener = new StorageTabClickListener(this);
		setOnClickListener(clickListener);
	}

	public final void hideIndicator() {
		indicator.setVisibility(8);
	}

	public final void setIndicatorShown(boolean paramBoolean) {
		if (paramBoolean) {
			// 0 is VISIBLE and 4 is INVISIBLE, so hiding keeps the tab's layout space, unlike
			// hideIndicator, which uses GONE.
			indicator.setVisibility(0);
		} else {
			indicator.setVisibility(4);
		}
	}

}
