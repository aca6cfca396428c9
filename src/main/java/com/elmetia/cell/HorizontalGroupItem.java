/*
 * Lays out several child list items side by side in one horizontal row, built fresh on each
 * getView call. Children are added with addItem. getView asks each child for a new view, detaches
 * it from any earlier parent and adds it with wrap-content size, giving every child after the
 * first an 8 dp left margin. The item has no layout, holder, model or key of its own, so the base
 * binding hooks stay empty. recycle clears the children and releases any image loaders it holds.
 */
package com.elmetia.cell;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lanvotec.util.DensityUtil;
import com.elmetia.bitmap.BitmapManager;
import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.core.ui.ItemActionListener;
import com.elmetia.image.ImageLoader;

import java.util.ArrayList;

public class HorizontalGroupItem extends ListItem {

	private ArrayList<ListItem> items = new ArrayList<ListItem>();
	private ImageLoader primaryImageLoader;
	private ImageLoader secondaryImageLoader;
	
	public HorizontalGroupItem(){
		// The cast picks the ItemActionListener overload, so the item starts with no action
		// listener.
		setActionListener((ItemActionListener)null);
		BitmapManager.init();
		secondaryImageLoader = new ImageLoader(this, BitmapManager.getImageConfig());
	}
	
	public void addItem(ListItem item){
		items.add(item);
	}
	
	@Override
	public View getView(View convertView, boolean scroll){
		Context context = AppContext.getContext();
		// The passed convertView is ignored and a new LinearLayout is always built, so no row view
		// is reused across calls.
		convertView = new LinearLayout(AppContext.getContext());
		((LinearLayout)convertView).setOrientation(LinearLayout.HORIZONTAL);
		for (int i = 0; i < items.size(); i++){
			LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			if (i != 0){
				param.leftMargin = DensityUtil.dip2px(context, 8);
			}
			
			// Passing null gives the child no view to reuse, and false marks the list as not
			// scrolling for that child.
			View view = items.get(i).getView(null, false);
			ViewGroup parent = (ViewGroup)view.getParent();
			// A child view may still sit in a row built by an earlier getView call; Android
			// refuses to add a view that already has a parent, so that parent is emptied first.
			if (parent != null){
				parent.removeAllViews();
			}
			((LinearLayout)convertView).addView(view, param);
		}
		return convertView;
	}

	@Override
	protected Object createViewHolder(View convertView) {
		return null;
	}

	@Override
	protected int getLayoutId() {
		return 0;
	}

	@Override
	protected void bindView(Object tag, boolean scroll) {
	}

	@Override
	protected void bindListeners(Object tag) {
	}

	@Override
	public BaseModel getModel() {
		return null;
	}

	@Override
	public String getKey() {
		return null;
	}
	
	@Override
	public void recycle(){
		items.clear();
		// After recycle the item list is null, so the item must not be added to or drawn again.
		items = null;
		if (primaryImageLoader != null){
			primaryImageLoader.release();
			primaryImageLoader = null;
		}
		if (secondaryImageLoader != null){
			secondaryImageLoader.release();
			secondaryImageLoader = null;
		}
		super.recycle();
	}

}
