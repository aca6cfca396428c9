/*
 * One selectable toolbar entry, pairing a view built from the toolbar item layout with an optional
 * lifecycle controller. A click goes through ThrottledClickListener to the owning group's
 * selectItem, and setSelectedState then marks the view and resumes or pauses the controller.
 * release detaches the view, cancels the controller and drops the group.
 */
package com.elmetia.core.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.elmetia.core.AppContext;
import com.elmetia.res.ResourceIds;

public class ToolbarItem {
    private int tag;
    private int imageRes;
    /**
     * Package-private so same-package code can attach the item; while null, clicks select nothing.
     */
    ToolbarItemGroup group;
    private View view;
    private LifeCycleController router;
    boolean hasNewMessage;  //是否显示有消息提醒

    public ToolbarItem(int imageRes, LifeCycleController router){
        this.imageRes = imageRes;
        this.router = router;
        // The view is built eagerly, so it stays non-null until release.
        createView();
    }
    
    public void onItemClick() {
        if (router != null) {
            router.start();
        }
    }

    /**
     * 设置是否显示有新消息提醒
     * @param hasNewMessage
     */
    public void setHasNewMessage(boolean hasNewMessage){
        this.hasNewMessage = hasNewMessage;
        if(view != null){
            View gf_new = view.findViewById(ResourceIds.ViewIds.toolbarItemBadge);
            gf_new.setVisibility(hasNewMessage ? View.VISIBLE : View.GONE);
        }
    }

    View createView() {
        if(view == null){
            // AppContext.getContext() must be an Activity here, or the cast throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity) AppContext.getContext()).getLayoutInflater();
            // Inflated with no parent, so the layout's root gets no layout parameters until it is
            // added.
            view = inflater.inflate(ResourceIds.LayoutIds.toolbarItem, null);
            // Zero means no icon, and the layout's own icon stays.
            if(imageRes != 0){
                ImageView icon = (ImageView) view.findViewById(ResourceIds.ViewIds.toolbarItemIcon);
                icon.setImageResource(imageRes);
            }
            view.setOnClickListener(new ThrottledClickListener() {
                @Override
                public void onSingleClick(View v) {
                    // Clicking an item that is already selected does nothing, so the group is not
                    // asked to select it again.
                    if(v == view && !isSelected() && group != null){
                        group.selectItem(ToolbarItem.this);
                    }
                }
            });
        }
        return view;
    }

    void setSelectedState(boolean selected){
        // onSelected fires only on a change from unselected to selected, not on repeated
        // selection.
        if(selected && (view == null || !view.isSelected())){
            onSelected();
        }

        if(view != null){
            view.setSelected(selected);
        }

        if(router != null){
            // The controller is resumed or paused on every call, even when the selection did not
            // change.
            if(selected){
                router.resume();
            }else{
                router.pause();
            }
        }
    }

    protected void onSelected() {
        //do nothing
    }

    public boolean isSelected(){
        return view.isSelected();
    }

    public void setTag(int tag){
        this.tag = tag;
        if(view != null){
            // The tag doubles as the view's id.
            view.setId(tag);
        }
    }

    public int getTag(){
        return tag;
    }

    View getView(){
        return view;
    }

    public ImageView getImageView() {
        return view != null ? (ImageView)view.findViewById(ResourceIds.ViewIds.toolbarItemIcon) : null;
    }

    public void release() {
        // Clearing the listener and the view makes later calls to setHasNewMessage do nothing and
        // getImageView return null.
        if(view != null){
            view.setOnClickListener(null);
            view = null;
        }
        if(router != null){
            router.cancel();
            router = null;
        }
        group = null;
    }
}
