/*
 * Stand-in for the pull-to-refresh list library, which no package registry serves: a ListView
 * that calls its OnRefreshListener when it is pulled down from its top, and takes no further pull
 * until onRefreshComplete.
 */
package eu.erikw;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

/**
 * Shows no header or progress view while pulled or refreshing, unlike the library, which adds a
 * pull-to-refresh header above the rows.
 */
public class PullToRefreshListView extends ListView {

	public interface OnRefreshListener {
		void onRefresh();
	}

	/** How far, in pixels, the finger must travel down for a pull. */
	private static final float PULL_DISTANCE = 100;

	private OnRefreshListener onRefreshListener;
	private float pullStartY = -1;
	private boolean refreshing;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		onRefreshListener = listener;
	}

	public void onRefreshComplete() {
		refreshing = false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			boolean atTop = getFirstVisiblePosition() == 0 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
			pullStartY = atTop ? event.getY() : -1;
			break;
		case MotionEvent.ACTION_UP:
			if (pullStartY >= 0 && event.getY() - pullStartY > PULL_DISTANCE && !refreshing && onRefreshListener != null) {
				refreshing = true;
				onRefreshListener.onRefresh();
			}
			pullStartY = -1;
			break;
		}
		return super.onTouchEvent(event);
	}
}
