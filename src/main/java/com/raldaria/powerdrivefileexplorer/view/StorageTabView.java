package com.raldaria.powerdrivefileexplorer.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldaria.powerdrivefileexplorer.R;

/**
 * One tab in the storage strip. It inflates the tab layout, shows the volume name, and sends taps
 * to a StorageTabClickListener, which reads that name back from nameText to find the volume.
 */
public final class StorageTabView extends LinearLayout {
	public String storageName;
	private ImageView indicator;
    /**
     * Package-visible so the click listener can read the shown name, which is the storageMap key.
     */
    TextView nameText;
	public StorageTabView(Context context, String name) {
		super(context);
		storageName = name;
		addView(View.inflate(context, R.layout.title_up_externalstorage, null),
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		indicator = (ImageView) findViewById(R.id.imageview_title_up_seletedstoragebar);
		nameText = (TextView) findViewById(R.id.textview_title_up_seletedstorage);
		nameText.setText(storageName);
		StorageTabClickListener clickListener = new StorageTabClickListener(this);
		setOnClickListener(clickListener);
	}

	/**
	 * HomeView calls this when only one volume exists.
	 */
	public final void hideIndicator() {
		indicator.setVisibility(View.GONE);
	}

	public final void setIndicatorShown(boolean shown) {
		if (shown) {
			indicator.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the tab's layout space, unlike hideIndicator, which uses GONE.
			indicator.setVisibility(View.INVISIBLE);
		}
	}

}
