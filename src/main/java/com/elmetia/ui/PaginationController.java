/*
 * Drives "load more" paging for a Gallery or an AbsListView by hooking its selection or scroll
 * events and asking the Callback for the next page when the user nears the end. A load starts only
 * when canLoadMore passes, and the owner must answer with onPageLoaded, which updates the shared
 * PageState and reports whether paging finished or the result is empty. For lists it also tracks
 * scroll direction and posts a "kt.scrolltop" notification whenever the at-top flag flips. release
 * undoes the listener hooks and drops all references.
 */
package com.elmetia.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Gallery;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.elmetia.core.ItemAdapter;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.model.Pagination;
import com.elmetia.res.ResourceIds;

/**
 * 分页控制器
 */
public class PaginationController {

	private AdapterView adapterView;
	private Callback callback;
	private boolean enabled = true;
	/**
	 * The current paging state. It starts as firstState, and canLoadMore and onPageLoaded both
	 * read and change it.
	 */
	private PageState state;
	private PageState firstState;
	/**
	 * True from the moment onLoadMore is requested until onPageLoaded runs. This blocks duplicate
	 * requests while the list keeps scrolling.
	 */
	private boolean isLoading;
	/**
	 * The Gallery's own selection listener, saved so release can put it back.
	 */
	private AdapterView.OnItemSelectedListener previousSelectedListener;

	public interface Callback {

		void onLoadMore();

		void onPageResult(boolean finished, boolean isEmpty);

	}

	public PaginationController(AdapterView adapterView, Callback callback) {
		this.adapterView = adapterView;
		this.callback = callback;
		init();
	}

	/**
	 * Gallery listeners are restored rather than cleared, so the wrapped listener keeps working
	 * after the controller is gone. Lists simply lose their scroll listener.
	 */
	public void release() {
		if (adapterView instanceof Gallery) {
			((Gallery) adapterView).setOnItemSelectedListener(previousSelectedListener);
		} else if (adapterView instanceof AbsListView) {
			((AbsListView) adapterView).setOnScrollListener(null);
		}
		previousSelectedListener = null;
		adapterView = null;
		firstState = null;
		callback = null;
		state = null;
	}

	private void init() {
		firstState = new PageState();
		state = firstState;
		attachScrollListener();
	}

	/**
	 * Index and screen y of the top child from the last scroll event. Comparing against them gives
	 * the scroll direction.
	 */
	private int lastFirstVisible = 0;
	private int lastTopOffset = 0;
	private boolean lastScrollingUp = false;

	boolean scrollingUp = false;
	private boolean lastAtTop = false;
	boolean atTop = false;

	/**
	 * Listeners are only attached when a callback exists. Without one, paging never triggers.
	 */
	private void attachScrollListener() {
		if (this.callback != null) {
			if (this.adapterView instanceof Gallery) {
				final Gallery oldGallery = (Gallery) this.adapterView;
				final AdapterView.OnItemSelectedListener oldListener = oldGallery
						.getOnItemSelectedListener();
				previousSelectedListener = oldListener;
				oldGallery
						.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
							@Override
							public void onItemSelected(AdapterView<?> parent,
									View view, int position, long id) {
								// The earlier listener is still forwarded first, so existing
								// selection behaviour is kept.
								if (oldListener != null) {
									oldListener.onItemSelected(parent, view,
											position, id);
								}
								// Loads when the selection is within 3 of the end. For example,
								// with count 10, position 7 gives 10-7=3 and triggers a load.
								if (oldGallery.getCount() - position <= 3) {
									loadNextPageIfNeeded();
								}
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
								if (oldListener != null) {
									oldListener.onNothingSelected(parent);
								}
							}
						});
			} else if (this.adapterView instanceof AbsListView) {

				((AbsListView) this.adapterView)
						.setOnScrollListener(new ItemAdapter.ScrollListener() {

							@Override
							public void onScrollStateChanged(AbsListView view,
									int scrollState) {
								super.onScrollStateChanged(view, scrollState);
								switch (scrollState) {
								case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
									PageUtils.clearChildFocus((ViewGroup) view);
									break;
								}
							}

							@Override
							public void onScroll(AbsListView view,
									int firstVisibleItem, int visibleItemCount,
									int totalItemCount) {
								super.onScroll(view, firstVisibleItem,
										visibleItemCount, totalItemCount);
								// 判断加载下一页
								if (totalItemCount > 2) {
									// The number of items below the visible window. For example,
									// total 30, first 20 and visible 9 gives 1, which is under 2,
									// so a load is attempted.
									int lastItem = totalItemCount
											- (firstVisibleItem + visibleItemCount);
									if (lastItem < 2) {
										loadNextPageIfNeeded();
									}
								}
								// 判断向上还是向下滚动
								if (PaginationController.this.adapterView != null
										&& PaginationController.this.adapterView
												.getChildCount() > 0) {
									View topChild = view.getChildAt(0);
									int[] pos = new int[2];
									topChild.getLocationOnScreen(pos);
									// When the top index changes, its direction decides. Otherwise
									// the top child's screen y is compared, and a smaller y than
									// before counts as scrolling up.
									if (firstVisibleItem != lastFirstVisible) {
										if (firstVisibleItem > lastFirstVisible) {
											scrollingUp = true;
										} else {
											scrollingUp = false;
										}
										lastFirstVisible = firstVisibleItem;
										lastTopOffset = pos[1];
									} else {
										if (lastTopOffset > pos[1]) {
											scrollingUp = true;
										} else if (lastTopOffset < pos[1]) {
											scrollingUp = false;
										}
										lastTopOffset = pos[1];
									}

									// 第一个条目可见时视为位于顶部
									if (firstVisibleItem == 0) {
										scrollingUp = false;
										atTop = true;
									} else {
										// Hysteresis: at index 1 atTop keeps its old value and
										// only clears once the first visible index is past 1. This
										// stops the flag from flickering near the top.
										if (firstVisibleItem > 1) {
											atTop = false;
										}
									}
									// Posts only on a change, not on every scroll event.
									if (atTop != lastAtTop) {
										lastAtTop = atTop;
										// 通知是否位于顶部
										Notification noti = new Notification(
												"kt.scrolltop");
										noti.data = atTop;
										NotificationCenter.post(noti);
									}
									if (lastScrollingUp != scrollingUp) {
										lastScrollingUp = scrollingUp;
										onScrollDirectionChanged(scrollingUp);
									}
								}
							}
						});

				((AbsListView) this.adapterView).setTag(
						ResourceIds.ViewIds.paginationListenerTag, true);
			}
		}
	}

	private void onScrollDirectionChanged(boolean scrollingToUp) {
	}

	public synchronized void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * hasMore starts false and becomes true only through onRequestFinished(true). Before that, no
	 * load is triggered.
	 */
	public boolean canLoadMore() {
		return enabled && !isLoading && !state.finished
				&& !state.isRecentlyRequested() && state.hasMore;
	}

	private void loadNextPageIfNeeded() {
		if (canLoadMore()) {
			setLoading(true);
			if (this.callback != null) {
				this.callback.onLoadMore();
			}
		}
	}

	/**
	 * A null page records the request time, which makes canLoadMore refuse loads for the next 1000
	 * ms. In every case loading is cleared at the end.
	 */
	public void onPageLoaded(Pagination page, int countPerPage) {
		if (page != null) {
			state.incrementPage();
			state.recordLoadTime(page.getTimestamp());
			state.loading = false;
			int count = page.getPageItemCount();
			int total = page.getTotalCount();
			// Code 1 always finishes. Code -10 finishes unless count and total are nonzero and
			// total exceeds the page size. For example, count 20, total 50 and page size 20 keeps
			// paging, while total 15 finishes.
			boolean finished = page.code == 1
					|| (page.code == -10
							&& !(count != 0 && total != 0 && total > countPerPage));
			if (finished) {
				state.markFinished();
			}
			if (this.callback != null) {
				boolean isEmpty = false;
				// pageCount has already been incremented here, so pageCount <= 1 means the first
				// page. Only an empty first page is reported as empty.
				if (state.mode == 0) {
					isEmpty = total == 0 && count == 0 ? getState().pageCount <= 1
							: false;
				} else if (state.mode == 1) {
					if (page.code == 1) {
						isEmpty = count == 0 ? getState().pageCount <= 1
								: false;
					} else {
						isEmpty = total == 0 ? getState().pageCount <= 1
								: false;
					}
				}
				this.callback.onPageResult(finished, isEmpty);
			}
		} else {
			state.markRequestTime();
		}
		setLoading(false);
	}

	/**
	 * Only success changes anything. A failure leaves hasMore as it was.
	 */
	public void onRequestFinished(boolean success) {
		if (success) {
			state.hasMore = true;
			state.loading = false;
		}
	}

	public PageState getState() {
		return state;
	}

	private synchronized void setLoading(boolean loading) {
		this.isLoading = loading;
	}

	/**
	 * Returns a fresh state that is not installed as the current state.
	 */
	public PageState newState() {
		return new PageState();
	}

	/**
	 * 分页控制器的状态
	 */
	public class PageState {

		/**
		 * Counts the pages delivered through onPageLoaded.
		 */
		private int pageCount = 0;
		private long firstLoadTime;
		private long lastRequestTime;
		private boolean finished;
		private boolean loading;
		private boolean hasMore;
		public int pageSize = 20;
		// 为 0 时 getCount 返回页数，否则返回页数乘以每页条数
		public int mode = 0;

		private void incrementPage() {
			++pageCount;
		}

		/**
		 * Keeps only the first positive timestamp, so getLoadTime reports when paging began.
		 */
		private void recordLoadTime(long time) {
			if (firstLoadTime <= 0) {
				firstLoadTime = time;
			}
		}

		public int getCount() {
			return mode == 0 ? pageCount : pageCount * pageSize;
		}

		public long getLoadTime() {
			return firstLoadTime;
		}

		/**
		 * Resets the page count, load time and finished flag. hasMore and lastRequestTime are not
		 * reset.
		 */
		public void reset() {
			pageCount = 0;
			firstLoadTime = 0L;
			finished = false;
		}

		private void markFinished() {
			finished = true;
		}

		private void markRequestTime() {
			lastRequestTime = System.currentTimeMillis();
		}

		/**
		 * lastRequestTime starts at 0, so this is false until a null page has been recorded.
		 */
		private boolean isRecentlyRequested() {
			return System.currentTimeMillis() - lastRequestTime < 1000;
		}

	}
}
