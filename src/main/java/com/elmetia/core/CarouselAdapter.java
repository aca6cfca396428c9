package com.elmetia.core;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/** Pager adapter over ListItems: one page per item (the hot page carousels, the emoji pages). */
public class CarouselAdapter extends PagerAdapter {

	private final List<ListItem> items;

	public CarouselAdapter(Context context, List<ListItem> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		return items == null ? 0 : items.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = items.get(position).getView(null, false);
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/** Pages are rebuilt on notifyDataSetChanged(), so changed items show. */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
