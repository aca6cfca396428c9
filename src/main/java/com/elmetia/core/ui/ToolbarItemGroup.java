/*
 * Holds an ordered, duplicate-free list of toolbar items whose views are laid out with equal
 * weight in a container, and keeps exactly one of them selected. Selecting by item or by tag marks
 * that item selected, clears the others and runs its click action.
 */
package com.elmetia.core.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class ToolbarItemGroup {
    private ArrayList<ToolbarItem> items = new ArrayList<>();
    private ViewGroup container;

    public void setContainer(ViewGroup parentView) {
        this.container = parentView;
    }

    /**
     * Item views are attached only if setContainer was called first; items added before that are
     * kept in the list but never added to the container.
     */
    public synchronized void addItem(ToolbarItem item) {
        if (item != null && !items.contains(item)) {
            item.group = this;
            items.add(item);
            if (container != null) {
                View v = item.getView();
                // Weight 1 with full size makes every item take an equal share of the container.
                v.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
                this.container.addView(v);
            }
        }
    }

    public synchronized void deselectAll() {
        if (items != null && !items.isEmpty()) {
            for (ToolbarItem item : items) {
                item.setSelectedState(false);
            }
        }
    }

    public synchronized void selectByTag(int tag){
        ToolbarItem item = findByTag(tag);
        if(item != null){
            selectItem(item);
        }
    }

    public void clearItems(){
        for(ToolbarItem item : items){
            if (container != null) {
                container.removeView(item.getView());
            }
            item.release();
        }
        items.clear();
    }

    /**
     * Returns the first item with that tag, or null if none matches.
     */
    public ToolbarItem findByTag(int tag){
        if(items != null){
            for(ToolbarItem item : items){
                if(item.getTag() == tag){
                    return item;
                }
            }
        }
        return null;
    }
    
    public synchronized void selectItem(ToolbarItem selectedItem) {
        for (ToolbarItem item : items) {
            // Every item's state is rewritten, so an item not in the group leaves all of them
            // unselected while its click action still runs.
            item.setSelectedState(selectedItem == item);
        }
        selectedItem.onItemClick();
    }
}
