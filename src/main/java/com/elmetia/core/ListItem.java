package com.elmetia.core;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.core.ui.PageUtils;
import com.elmetia.image.ImageLoader;

/**
 * One row of an {@link ItemAdapter}: it inflates its layout, keeps a view holder in the row's tag, binds its model to
 * it and reports user actions to its {@link ItemActionListener} as (action, data) pairs.
 */
public abstract class ListItem {

	protected ImageLoader imageLoader;
	protected ImageLoader binder;
	/** set once the item made or bound a row; cleared by recycle() */
	protected boolean viewCreated;

	private ItemActionListener listener;
	private ItemAdapter adapter;

	protected abstract int getLayoutId();

	protected abstract Object createViewHolder(View view);

	protected abstract void bindView(Object holder, boolean isScrolling);

	public abstract String getKey();

	public abstract BaseModel getModel();

	protected void bindListeners(Object holder) {
	}

	protected boolean isValidHolder(Object holder) {
		return holder != null;
	}

	/** An event sent to the item by its page (event kinds are the item's own). */
	public void onEvent(int event, int arg, Object data) {
	}

	protected ImageLoader[] getImageLoaders() {
		if (imageLoader == null) {
			return binder == null ? null : new ImageLoader[] { binder };
		}
		return binder == null ? new ImageLoader[] { imageLoader } : new ImageLoader[] { imageLoader, binder };
	}

	public View getView(View convertView, boolean isScrolling) {
		View view = convertView;
		Object holder = view == null ? null : view.getTag();
		if (view == null || !isValidHolder(holder)) {
			view = LayoutInflater.from(AppContext.getContext()).inflate(getLayoutId(), null);
			holder = createViewHolder(view);
			view.setTag(holder);
		}
		bindView(holder, isScrolling);
		bindListeners(holder);
		viewCreated = true;
		return view;
	}

	/** Rebinds this item's row if it is visible in the list. */
	public void refresh(AdapterView<?> list) {
		View row = PageUtils.findViewForItem(list, this);
		if (row != null) {
			getView(row, false);
		}
	}

	public boolean isValid() {
		return viewCreated;
	}

	/** Frees what the item holds (pending image loads); overrides call super. */
	public void recycle() {
		ImageLoader[] loaders = getImageLoaders();
		if (loaders != null) {
			for (ImageLoader loader : loaders) {
				if (loader != null) {
					loader.release();
				}
			}
		}
		viewCreated = false;
	}

	public void setActionListener(ItemActionListener listener) {
		this.listener = listener;
	}

	protected void notifyAction(int action, Object data) {
		if (listener != null) {
			listener.onItemAction(this, action, data);
		}
	}

	public ItemAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ItemAdapter adapter) {
		this.adapter = adapter;
	}
}
