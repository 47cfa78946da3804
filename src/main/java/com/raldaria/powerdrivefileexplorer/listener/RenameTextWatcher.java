/*
 * Keeps the rename dialog's confirm button disabled while the name field is empty.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

final class RenameTextWatcher implements TextWatcher {

	final ActionClickListener owner;

	private final Button okButton;

	RenameTextWatcher(ActionClickListener owner, Button button) {
		this.owner = owner;
		this.okButton = button;
	}

	@Override
	public final void afterTextChanged(Editable s) {
		// Whitespace-only text counts as non-empty here, even though RenameConfirmListener trims
		// the name.
		if (s.toString().equals(""))
			this.okButton.setEnabled(false);
		else
			this.okButton.setEnabled(true);
	}

	/**
	 * Only the final text matters, so this callback and the next are empty.
	 */
	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before,
			int count) {
	}
}
