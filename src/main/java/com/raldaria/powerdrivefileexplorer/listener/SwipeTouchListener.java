package com.raldaria.powerdrivefileexplorer.listener;

import android.view.MotionEvent;
import android.view.View;

import com.raldaria.powerdrivefileexplorer.FileExplorer;

/**
 * A vertical drag on the list shows or hides the memory panel; touchDownY holds the Y of the last
 * press.
 */
public final class SwipeTouchListener implements View.OnTouchListener {
	public final boolean onTouch(View view,
			MotionEvent event) {
		float f = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			FileExplorer.getInstance().getHomeView().touchDownY = f;
			break;
		case MotionEvent.ACTION_MOVE:
			f -= FileExplorer.getInstance().getHomeView().touchDownY;
			// Dragging down more than 21 px shows the panel, dragging up more than 50 px hides it;
			// drags in between do nothing.
			if (f > 21.0F) {
				FileExplorer.getInstance().getHomeView().setMemoryPanelVisible(true);
			} else if (f < -50.0F) {
				FileExplorer.getInstance().getHomeView().setMemoryPanelVisible(false);
			}
			break;
		default:
			break;
		}
		// Returning false leaves the event to the view, so scrolling and clicks keep working.
		return false;
	}
}
