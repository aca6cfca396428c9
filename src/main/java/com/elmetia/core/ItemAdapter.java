package com.elmetia.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.WrapperListAdapter;

import com.elmetia.image.ImageLoader;
import com.elmetia.res.ResourceIds;

import java.util.ArrayList;

/**
 * Adapter over a list of {@link ListItem}s. The list passed in is kept by reference: a caller may change it and then
 * call notifyDataSetChanged(). Rows are recycled only between items of the same class.
 */
public class ItemAdapter extends BaseAdapter {

	private static final int VIEW_TYPE_COUNT = 16;

	private final AdapterView<?> adapterView;
	private final ArrayList<ListItem> items;
	private final ArrayList<Class<?>> viewTypes = new ArrayList<Class<?>>();
	private boolean scrolling;

	public ItemAdapter(Context context, AdapterView<?> adapterView, ArrayList<ListItem> items) {
		this(context, adapterView, items, false);
	}

	/**
	 * @param nested true for a grid inside a list row: it gets no scroll listener, the row passes the list's
	 *               scrolling state with setScrolling. Otherwise an AbsListView gets an ItemAdapter.ScrollListener
	 *               unless PaginationController installed its own (a subclass of it).
	 */
	public ItemAdapter(Context context, AdapterView<?> adapterView, ArrayList<ListItem> items, boolean nested) {
		this.adapterView = adapterView;
		this.items = items != null ? items : new ArrayList<ListItem>();
		for (ListItem item : this.items) {
			item.setAdapter(this);
		}
		// a list paged by PaginationController already has a ScrollListener (it keeps ours): do not replace it
		if (!nested && adapterView instanceof AbsListView
				&& adapterView.getTag(ResourceIds.ViewIds.paginationListenerTag) == null) {
			((AbsListView) adapterView).setOnScrollListener(new ScrollListener());
		}
	}

	/** The ItemAdapter shown by a list (under a HeaderViewListAdapter too), or null. */
	public static ItemAdapter from(AdapterView<?> view) {
		if (view == null) {
			return null;
		}
		Adapter adapter = view.getAdapter();
		if (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		return adapter instanceof ItemAdapter ? (ItemAdapter) adapter : null;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public int getItemViewType(int position) {
		Class<?> type = items.get(position).getClass();
		int index = viewTypes.indexOf(type);
		if (index < 0) {
			viewTypes.add(type);
			index = viewTypes.size() - 1;
		}
		return index < VIEW_TYPE_COUNT ? index : IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListItem item = items.get(position);
		item.setAdapter(this);
		return item.getView(convertView, scrolling);
	}

	public void addItem(ListItem item) {
		if (item != null) {
			item.setAdapter(this);
			items.add(item);
			notifyDataSetChanged();
		}
	}

	public void addItems(ArrayList<ListItem> more) {
		insertItems(more, items.size());
	}

	public void insertItems(ArrayList<ListItem> more, int index) {
		if (more == null || more.isEmpty() || more == items) {
			return;
		}
		for (ListItem item : more) {
			item.setAdapter(this);
		}
		items.addAll(Math.max(0, Math.min(index, items.size())), more);
		notifyDataSetChanged();
	}

	public void removeItem(ListItem item) {
		if (item != null && items.remove(item)) {
			notifyDataSetChanged();
		}
	}

	public void removeItem(String key) {
		removeItem(findItem(key));
	}

	public void removeByRecordId(String id) {
		int index = indexOfRecordId(id);
		if (index >= 0) {
			items.remove(index);
			notifyDataSetChanged();
		}
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	public ListItem findItem(String key) {
		if (key != null) {
			for (ListItem item : items) {
				if (key.equals(item.getKey())) {
					return item;
				}
			}
		}
		return null;
	}

	public ListItem findItemByRecordId(String id) {
		int index = indexOfRecordId(id);
		return index < 0 ? null : items.get(index);
	}

	/** Index of the item whose model has this id (a chat message's record id), or -1. */
	public int indexOfRecordId(String id) {
		if (id != null) {
			for (int i = 0; i < items.size(); i++) {
				BaseModel model = items.get(i).getModel();
				if (model != null && id.equals(model.getId())) {
					return i;
				}
			}
		}
		return -1;
	}

	/** While scrolling, rows bind without starting image loads; going idle rebinds the visible rows. */
	public void setScrolling(boolean scrolling) {
		boolean stopped = this.scrolling && !scrolling;
		this.scrolling = scrolling;
		if (stopped && adapterView != null) {
			int first = adapterView.getFirstVisiblePosition();
			for (int i = 0; i < adapterView.getChildCount(); i++) {
				Object item = adapterView.getItemAtPosition(first + i);
				if (item instanceof ListItem && items.contains(item)) {
					((ListItem) item).getView(adapterView.getChildAt(i), false);
				}
			}
		}
	}

	/**
	 * Cancels the pending image loads of every item (the page is hidden). The rows are bound again when the list is
	 * laid out next (the page shows again), which starts their loads anew.
	 */
	public void pause() {
		for (ListItem item : items) {
			ImageLoader[] loaders = item.getImageLoaders();
			if (loaders != null) {
				for (ImageLoader loader : loaders) {
					if (loader != null) {
						loader.release();
					}
				}
			}
		}
		notifyDataSetChanged();
	}

	/** Recycles every item (the page is gone). */
	public void release() {
		for (ListItem item : items) {
			item.recycle();
		}
	}

	/** Keeps the adapter's scrolling state; pages that need more subclass it and call super. */
	public static class ScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			ItemAdapter adapter = from(view);
			if (adapter != null) {
				adapter.setScrolling(scrollState != SCROLL_STATE_IDLE);
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}
}
