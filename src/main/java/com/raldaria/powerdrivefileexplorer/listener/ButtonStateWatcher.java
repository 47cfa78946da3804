/*
 * Keeps a dialog button enabled only while the watched text field holds text.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

final class ButtonStateWatcher implements TextWatcher {
	final MoreMenuListener menu;
	private final Button button;

	ButtonStateWatcher(MoreMenuListener menu, Button button) {
		this.menu = menu;
		this.button = button;
	}

	/**
	 * Runs after every edit: empty text disables the button and any other text enables it,
	 * including text made only of spaces.
	 */
	public final void afterTextChanged(Editable s) {
		if (s.toString().equals(""))
			button.setEnabled(false);
		else
			button.setEnabled(true);
	}

	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
		
	}
}
