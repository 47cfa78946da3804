/*
 * Logs each scroll state change of a list to standard output and does nothing on scroll.
 */
package com.raldaria.powerdrivefileexplorer.listener;

import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;

public final class ScrollStateListener implements AbsListView.OnScrollListener {
	public final void onScroll(AbsListView view,
			int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}

	public final void onScrollStateChanged(AbsListView view,
			int scrollState) {
		// Each of the three states prints a fixed line tagged with its numeric code (1 touch
		// scroll, 2 fling, 0 idle); any other value prints nothing.
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			System.out.println("\ufffd\ufffd\ufffd\u06b9\ufffd\ufffd\ufffd  [state: 1]");
			break;
		case OnScrollListener.SCROLL_STATE_FLING:
			System.out.println("\ufffd\ufffd  [state: 2]");
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			System.out.println("\u0363\u05b9  [state: 0]");
			break;
		}
	}
}
