/*
 * Lays out adapter views left to right inside onLayout, driven by two offsets: nextX, the
 * requested scroll set by drags, flings and setSelection, and currentX, the offset already drawn.
 * Each pass clamps nextX to 0..maxX. It then drops children that would sit fully off either edge,
 * fills gaps from the adapter, and shifts the children by the difference. leftViewIndex and
 * rightViewIndex are the adapter positions just outside the shown children, and displayOffset is
 * the first child's left edge. maxX stays unbounded until the last item has been measured, and a
 * running fling keeps posting layouts until the Scroller finishes.
 */
package com.elmetia.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.WeakHashMap;

/**
 * A list that scrolls horizontally (drag and fling), making views only for the visible items and reusing the views
 * that scrolled out (per view type). Taps on an item go to the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {

	/**
	 * Static, so every instance shares it: setTouchEnabled(false) stops all these lists until the
	 * next down event sets it true again in onDown.
	 */
	private static boolean touchEnabled = true;

	private ListAdapter adapter;
	/**
	 * With no children, the first visible position is 0 and the last is -1.
	 */
	private int leftViewIndex = -1;
	private int rightViewIndex = 0;
	private int currentX;
	private int nextX;
	/**
	 * Stays unbounded until fillList adds the last adapter item, so scrolling is not stopped
	 * before the end is known.
	 */
	private int maxX = Integer.MAX_VALUE;
	private int displayOffset;
	private boolean dataChanged;
	private boolean scrolling;
	private final Scroller scroller;
	private final GestureDetector gesture;
	private final HashMap<Integer, LinkedList<View>> recycled = new HashMap<Integer, LinkedList<View>>();
	/**
	 * Remembers the view type each view was obtained with, so recycle can queue it. Weak keys do
	 * not keep dropped views alive.
	 */
	private final WeakHashMap<View, Integer> viewTypes = new WeakHashMap<View, Integer>();

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			// Unlike onInvalidated, which starts over at offset 0, a change keeps the scroll
			// position: onLayout rebuilds the children but restores the old offset.
			dataChanged = true;
			invalidate();
			requestLayout();
		}

		@Override
		public void onInvalidated() {
			reset();
			invalidate();
			requestLayout();
		}
	};

	public HorizontalListView(Context context) {
		this(context, null);
	}

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scroller = new Scroller(context);
		gesture = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				touchEnabled = true;
				scrolling = false;
				scroller.forceFinished(true);
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// && binds tighter than ||. The gesture is refused when touch is disabled, or when
				// a move leans vertical and no horizontal scroll has started yet. Once scrolling,
				// vertical-leaning moves still scroll.
				if (!touchEnabled || Math.abs(distanceX) < Math.abs(distanceY) && !scrolling) {
					return false;
				}
				scrolling = true;
				// Keeps a vertically scrolling parent from taking over the rest of the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
				// distanceX is the previous x minus the current x, so a finger moving left raises
				// the offset and moves content left.
				nextX += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				if (!touchEnabled) {
					return false;
				}
				// Velocity is negated because the offset grows opposite to the finger. The fling
				// is bounded to 0..maxX, which is effectively open while maxX is still unbounded.
				scroller.fling(nextX, 0, (int) -velocityX, 0, 0, maxX, 0, 0);
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				Rect r = new Rect();
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					child.getHitRect(r);
					if (r.contains((int) e.getX(), (int) e.getY())) {
						// Child i is adapter position leftViewIndex + 1 + i, e.g. leftViewIndex 4
						// and the third child (i = 2) give position 7.
						int position = leftViewIndex + 1 + i;
						performItemClick(child, position, adapter.getItemId(position));
						return true;
					}
				}
				return false;
			}
		});
	}

	/** false: the lists ignore the rest of the current gesture (e.g. a tap in a row opened a page). */
	public static void setTouchEnabled(boolean enabled) {
		touchEnabled = enabled;
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		reset();
		requestLayout();
	}

	@Override
	public View getSelectedView() {
		return null;
	}

	/** Scrolls so that the item at position is the first one shown. */
	@Override
	public void setSelection(int position) {
		// Sums the widths of the items before position, each made fresh by the adapter, e.g. three
		// 100 px items give 300. reset then sets nextX to that sum.
		int x = 0;
		if (adapter != null) {
			for (int i = 0; i < position && i < adapter.getCount(); i++) {
				View v = adapter.getView(i, null, this);
				measureChild(v);
				x += v.getMeasuredWidth();
			}
		}
		reset();
		nextX = x;
		requestLayout();
	}

	@Override
	public int getFirstVisiblePosition() {
		return leftViewIndex + 1;
	}

	@Override
	public int getLastVisiblePosition() {
		return rightViewIndex - 1;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The detector sees every event before the children do. The event counts as handled if
		// either the children or the detector took it.
		boolean handled = gesture.onTouchEvent(ev);
		return super.dispatchTouchEvent(ev) || handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Once a horizontal scroll has begun, the list takes the events away from its children.
		return scrolling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			scrolling = false;
		}
		return true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Without an exact height, the list is as tall as its first item measured without limits,
		// using the shown child or a freshly made view for position 0.
		if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && adapter != null && adapter.getCount() > 0) {
			View first = getChildCount() > 0 ? getChildAt(0) : adapter.getView(0, null, this);
			first.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			setMeasuredDimension(getMeasuredWidth(), resolveSize(first.getMeasuredHeight(), heightMeasureSpec));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (adapter == null) {
			return;
		}
		// Rebuilds the children from scratch but keeps the drawn offset. maxX becomes unbounded
		// again so the end is found anew.
		if (dataChanged) {
			int oldX = currentX;
			reset();
			nextX = oldX;
			dataChanged = false;
		}
		// Advances a running fling; once it has finished, nextX keeps its drag value.
		if (scroller.computeScrollOffset()) {
			nextX = scroller.getCurrX();
		}
		if (nextX <= 0) {
			nextX = 0;
			scroller.forceFinished(true);
		}
		if (nextX >= maxX) {
			nextX = maxX;
			scroller.forceFinished(true);
		}
		// The shift still to apply, e.g. currentX 300 and nextX 340 give -40, moving the children
		// 40 px left.
		int dx = currentX - nextX;
		// Children have not moved yet, so removal and filling test their edges as they would be
		// after the shift dx.
		removeNonVisibleItems(dx);
		fillList(dx);
		if (nextX > maxX) {
			// the last item came in during this step: stop at the end
			nextX = maxX;
			scroller.forceFinished(true);
			dx = currentX - nextX;
			fillList(dx);
		}
		positionItems(dx);
		// A second pass with no shift drops children that ended fully outside once positioned.
		removeNonVisibleItems(0);
		currentX = nextX;
		if (!scroller.isFinished()) {
			// Posting requests a layout after this pass ends. The loop continues each frame until
			// the Scroller is finished.
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	private void reset() {
		// Children go into the recycle queues before removal so their views can be reused for the
		// new positions.
		for (int i = 0; i < getChildCount(); i++) {
			recycle(getChildAt(i));
		}
		removeAllViewsInLayout();
		leftViewIndex = -1;
		rightViewIndex = 0;
		displayOffset = 0;
		currentX = 0;
		nextX = 0;
		maxX = Integer.MAX_VALUE;
		scroller.forceFinished(true);
	}

	private void fillList(int dx) {
		// with no child left, the next item starts where the removed ones ended
		int edge = getChildCount() > 0 ? getChildAt(getChildCount() - 1).getRight() : displayOffset;
		// Adds items on the right while the right edge after the shift is inside the width. When
		// the last item arrives, maxX is where its right edge meets the view's, e.g. currentX 0,
		// edge 1500 and width 1000 give 500; content narrower than the view gives 0.
		while (edge + dx < getWidth() && rightViewIndex < adapter.getCount()) {
			View child = obtainView(rightViewIndex);
			addAndMeasure(child, -1);
			edge += child.getMeasuredWidth();
			if (rightViewIndex == adapter.getCount() - 1) {
				maxX = Math.max(0, currentX + edge - getWidth());
			}
			rightViewIndex++;
		}
		// An empty adapter allows no scrolling at all.
		if (adapter.getCount() == 0) {
			maxX = 0;
		}
		edge = getChildCount() > 0 ? getChildAt(0).getLeft() : displayOffset;
		// Adds items on the left while the left edge after the shift is still inside. Each one
		// moves displayOffset left by its width, so positionItems starts from the new first child.
		while (edge + dx > 0 && leftViewIndex >= 0) {
			View child = obtainView(leftViewIndex);
			addAndMeasure(child, 0);
			edge -= child.getMeasuredWidth();
			leftViewIndex--;
			displayOffset -= child.getMeasuredWidth();
		}
	}

	private void removeNonVisibleItems(int dx) {
		View child = getChildAt(0);
		while (child != null && child.getRight() + dx <= 0) {
			// The next child takes the removed child's place at the start, so displayOffset grows
			// by the removed width to keep it where it was.
			displayOffset += child.getMeasuredWidth();
			recycle(child);
			removeViewInLayout(child);
			leftViewIndex++;
			child = getChildAt(0);
		}
		child = getChildAt(getChildCount() - 1);
		while (child != null && child.getLeft() + dx >= getWidth()) {
			recycle(child);
			removeViewInLayout(child);
			rightViewIndex--;
			child = getChildAt(getChildCount() - 1);
		}
	}

	private void positionItems(int dx) {
		if (getChildCount() > 0) {
			// Children are laid out back to back from the shifted offset, each at top 0 with its
			// own measured height.
			displayOffset += dx;
			int left = displayOffset;
			for (int i = 0; i < getChildCount(); i++) {
				View child = getChildAt(i);
				int w = child.getMeasuredWidth();
				child.layout(left, 0, left + w, child.getMeasuredHeight());
				left += w;
			}
		}
	}

	private View obtainView(int position) {
		int type = adapter.getItemViewType(position);
		// Negative view types get no recycled view here and are never queued in recycle.
		LinkedList<View> queue = type >= 0 ? recycled.get(type) : null;
		View convert = queue != null ? queue.poll() : null;
		View v = adapter.getView(position, convert, this);
		viewTypes.put(v, type);
		return v;
	}

	private void recycle(View v) {
		Integer type = viewTypes.get(v);
		if (type != null && type >= 0) {
			LinkedList<View> queue = recycled.get(type);
			if (queue == null) {
				queue = new LinkedList<View>();
				recycled.put(type, queue);
			}
			queue.offer(v);
		}
	}

	private void addAndMeasure(View child, int index) {
		LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, index, params, true);
		measureChild(child);
	}

	private void measureChild(View child) {
		LayoutParams params = child.getLayoutParams();
		// Width is exact when the layout params give a positive width. Otherwise it is at most the
		// list's width, or a large bound before the list has one. Height is at most the list's
		// height.
		int wSpec = params != null && params.width > 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(getWidth() > 0 ? getWidth() : Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		int hSpec = getHeight() > 0 ? MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.AT_MOST)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(wSpec, hSpec);
	}
}
