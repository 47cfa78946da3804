/*
 * Shows the soft keyboard for the rename field when the delayed post from ActionClickListener
 * runs.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

final class SoftInputShowRunnable implements Runnable {

	final ActionClickListener owner;

	private final InputMethodManager inputMethod;
	private final EditText editor;

	SoftInputShowRunnable(ActionClickListener owner,
			InputMethodManager inputMethod, EditText editor) {
		this.owner = owner;
		this.inputMethod = inputMethod;
		this.editor = editor;
	}

	@Override
	public final void run() {
		// A flags value of 0 asks for the keyboard with no extra options.
		this.inputMethod.showSoftInput(this.editor, 0);
		System.out.println("延迟0.3s");
	}
}
