package com.raldaria.powerdrivefileexplorer.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.raldaria.powerdrivefileexplorer.view.HomeView;

/**
 * The only screen: it shows a HomeView, starts the drive connection on every resume and hands
 * keys to the view first.
 */
public final class HomeActivity extends Activity {
	private HomeView homeView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		homeView = new HomeView(this);
		setContentView(homeView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// This runs on every resume, not only on create, so a drive attached again while the
		// screen was away is picked up on return.
		homeView.accessoryManager.connect();
	}

	@Override
	protected void onDestroy() {
		// Called before super, while the activity is still a valid context to unregister from.
		homeView.accessoryManager.unregisterReceiver();
		super.onDestroy();
	}

	/**
	 * Back goes one level up; at the root HomeView declines it and the activity finishes.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The view gets the key first. Back only finishes the activity when the view has no level
		// left to go up.
		if (homeView.onKeyDown(keyCode, event)) {
			return true;
		}
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
