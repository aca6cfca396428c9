/*
 * Shows a promoted unit inside a list row. The unit's own view is built once, when the holder is
 * created, and placed into the row's frame, so bindView and bindListeners have nothing to do. The
 * promotion field must be set before the item is shown or keyed.
 */
package com.elmetia.cell;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elmetia.core.AppContext;
import com.elmetia.core.BaseModel;
import com.elmetia.core.ListItem;
import com.elmetia.promotion.PromoteUnit;
import com.elmetia.res.ResourceIds;

public class PromotionCardItem extends ListItem {
	public PromoteUnit promotion;
	
	@Override
	protected Object createViewHolder(View convertView){
		return createHolder(convertView);
    }
	
	public PromoteUnit getPromotion(){
		return promotion;
	}
	
	@Override
	protected int getLayoutId() {
		return ResourceIds.LayoutIds.promotion_card_item;
	}

	@Override
	protected void bindView(Object tag, boolean isScrolling) {
	}

	@Override
	protected void bindListeners(Object tag) {
	}

	@Override
	public void onEvent(int type, int code, Object obj) {
	}

	@Override
	public BaseModel getModel() {
		return null;
	}

	@Override
	public String getKey() {
		// The key is the unit's name, so promotion must not be null here.
		return promotion.getUnitName();
	}
	
	protected CardHolder createHolder(View convertView) {
		CardHolder holder = new CardHolder();
		holder.container = (FrameLayout) convertView.findViewById(ResourceIds.ViewIds.promotion_container);
		// An Android view can have only one parent. If the unit's view is still attached
		// elsewhere, that parent is emptied before the view is added to this container.
		ViewGroup parent = (ViewGroup)promotion.createView(AppContext.getContext()).getParent();
		if(parent != null){
			parent.removeAllViews();
		}
		holder.container.addView(promotion.createView(AppContext.getContext()));
		return holder;
	}
	
	static class CardHolder{
		FrameLayout container;
	}
	
	@Override
	protected boolean isValidHolder(Object holder)
	{
		// Only a CardHolder counts as valid, so holders created for other item types are not
		// reused here.
		return  (holder != null) && (holder instanceof CardHolder ) ;
	}
	
	@Override
	public void recycle(){
		// Clears the promotion before the base class recycles the item.
		promotion = null;
		super.recycle();
	}
}
