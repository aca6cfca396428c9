/*
 * Adds a head view above the content, sized by a measure pass, and hides it with a negative top
 * margin. A downward drag that begins while the second child cannot scroll up is taken from the
 * content: the head follows at half the finger distance. Releasing past the head's height starts a
 * refresh that holds until onRefreshComplete.
 */
package com.elmetia.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.lanvotec.foundation.res.ResourceIds;

/**
 * Container of a page's scrolling content: pulling the content down past the head's height (while the content is
 * at its top) asks the listener to refresh; the page calls onRefreshComplete() when the new data is in.
 */
public class PullRefreshView extends LinearLayout {

	public interface PullRefreshListener {
		void onRefresh();
	}

	private PullRefreshListener listener;
	private View head;
	private int headHeight;
	private boolean refreshing;
	private boolean pulling;
	private float downY;
	private final int touchSlop;

	public PullRefreshView(Context context) {
		this(context, null);
	}

	public PullRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// With a layout id of 0, no head is made; head stays null and all pull handling below is
		// skipped.
		if (ResourceIds.LayoutRes.pullRefreshHead != 0) {
			head = LayoutInflater.from(getContext()).inflate(ResourceIds.LayoutRes.pullRefreshHead, this, false);
			head.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			headHeight = head.getMeasuredHeight();
			addView(head, 0);
			// Starts fully hidden: offset 0 gives a top margin of minus headHeight.
			setHeadOffset(0);
		}
	}

	public void setRefreshListener(PullRefreshListener listener) {
		this.listener = listener;
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/** Hides the head: the refresh the listener started is done. */
	public void onRefreshComplete() {
		refreshing = false;
		showProgress(false);
		setHeadOffset(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting only begins once a drag passes the touch slop downward while the content is
		// already at its top. After that, the rest of the gesture comes to onTouchEvent.
		if (head == null || listener == null || refreshing) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (ev.getY() - downY > touchSlop && !contentCanScrollUp()) {
				pulling = true;
			}
			break;
		default:
			break;
		}
		return pulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (head == null || listener == null || refreshing) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			pulling = false;
			// Returning true on DOWN keeps the gesture here when no child consumed it.
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!pulling && ev.getY() - downY > touchSlop && !contentCanScrollUp()) {
				pulling = true;
			}
			if (pulling) {
				// Half the finger distance, so a 140 px drag shows 70 px of head.
				setHeadOffset((int) Math.max(0, (ev.getY() - downY) / 2));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Only an UP counts: with a 60 px head, a drag of 120 px or more starts a refresh,
			// while a CANCEL or a shorter pull hides the head.
			if (pulling && ev.getActionMasked() == MotionEvent.ACTION_UP && (ev.getY() - downY) / 2 >= headHeight) {
				refreshing = true;
				setHeadOffset(headHeight);
				showProgress(true);
				listener.onRefresh();
			} else {
				setHeadOffset(0);
			}
			pulling = false;
			return true;
		default:
			return true;
		}
	}

	private boolean contentCanScrollUp() {
		// Index 1 because the head sits at index 0.
		View content = getChildCount() > 1 ? getChildAt(1) : null;
		return content != null && content.canScrollVertically(-1);
	}

	/** offset = how much of the head shows (0 = hidden). */
	private void setHeadOffset(int offset) {
		LayoutParams lp = (LayoutParams) head.getLayoutParams();
		// Example with headHeight 60: offset 0 gives -60 (hidden), offset 30 gives -30, offset 200
		// is capped at 120 and gives 60.
		lp.topMargin = Math.min(offset, headHeight * 2) - headHeight;
		head.setLayoutParams(lp);
		head.setVisibility(offset > 0 ? VISIBLE : INVISIBLE);
	}

	private void showProgress(boolean show) {
		View progress = head.findViewById(ResourceIds.IdRes.pullRefreshviewProgress);
		if (progress != null) {
			progress.setVisibility(show ? VISIBLE : GONE);
		}
	}
}
