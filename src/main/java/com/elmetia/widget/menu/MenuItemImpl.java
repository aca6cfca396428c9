/*
 * A standalone MenuItem that only stores the values set on it and returns them, without any owning
 * menu. Setters return the same item so calls can be chained. Title and icon resource ids are
 * resolved when they are set, through the Context given to the constructor. Sub-menus, click
 * listeners, action views and action providers are not kept: their setters store nothing, and
 * several of them return null. A tag object can be attached for the caller's own use.
 */
package com.elmetia.widget.menu;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.ActionProvider;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;

public class MenuItemImpl implements MenuItem {
	private int itemId;
	private int groupId;
	private int order;
	private CharSequence title;
	private CharSequence titleCondensed;
	private Drawable icon;
	private Intent intent;
	private char numericShortcut;
	private char alphabeticShortcut; 
	private boolean checkable;
	private boolean checked;
	/**
	 * Items start visible and enabled; every other flag starts false, and the shortcuts start as
	 * char 0.
	 */
	private boolean visible = true;
	private boolean enabled = true;
	private Object tag;
	private Context context;
	/**
	 * Never assigned here, so hasSubMenu() returns false for every item.
	 */
	private boolean hasSubMenu;
	
	/**
	 * The Context is kept only to resolve title and icon resource ids.
	 */
	public MenuItemImpl(Context context) {
		this.context = context;
	}
	
	@Override
	public int getItemId() {
		return itemId;
	}

    /**
     * The item, group and order values can be set only through these extra setters, since MenuItem
     * itself declares just the getters.
     */
    public void setItemId(int id) {
    	this.itemId = id;
    }
	
    @Override
    public int getGroupId() {
    	return this.groupId;
    }

    public void setGroupId(int groupId) {
    	this.groupId = groupId;
    }
    
    @Override
    public int getOrder() {
    	return this.order;
    }
    
    public void setOrder(int order) {
    	this.order = order;
    }

    @Override
    public MenuItem setTitle(CharSequence title) {
    	this.title = title;
    	return this;
    }
    
    @Override
    public MenuItem setTitle(int title) {
    	// The string is resolved once, at this call, and stored as plain text.
    	this.title = context.getString(title);
    	return this;
    }

    @Override
    public CharSequence getTitle() {
    	return this.title;
    }
    
    @Override
    public MenuItem setTitleCondensed(CharSequence title) {
    	this.titleCondensed = title;
    	return this;
    }

    @Override
    public CharSequence getTitleCondensed() {
    	return titleCondensed;
    }

    @Override
    public MenuItem setIcon(Drawable icon) {
    	this.icon = icon;
    	return this;
    }

    @Override
    public MenuItem setIcon(int iconRes) {
    	// An id of 0 is ignored and keeps any earlier icon; passing null to the Drawable overload
    	// clears it.
    	if (iconRes != 0) {
    		this.icon = context.getResources().getDrawable(iconRes);
    	}
    	return this;
    }

    @Override
    public Drawable getIcon() {
    	return this.icon;
    }

    @Override
    public MenuItem setIntent(Intent intent) {
    	this.intent = intent;
    	return this;
    }

    @Override
    public Intent getIntent() {
    	return this.intent;
    }

    /**
     * Sets both shortcuts in one call; they are only stored and are not matched against key events
     * here.
     */
    @Override
    public MenuItem setShortcut(char numericChar, char alphaChar) {
    	this.numericShortcut = numericChar;
    	this.alphabeticShortcut = alphaChar;
    	return this;
    }

    @Override
    public MenuItem setNumericShortcut(char numericChar) {
    	this.numericShortcut = numericChar;
    	return this;
    }

    @Override
    public char getNumericShortcut() {
    	return this.numericShortcut;
    }

    @Override
    public MenuItem setAlphabeticShortcut(char alphaChar) {
    	this.alphabeticShortcut = alphaChar;
    	return this;
    }

    @Override
    public char getAlphabeticShortcut() {
    	return this.alphabeticShortcut;
    }

    @Override
    public MenuItem setCheckable(boolean checkable) {
    	this.checkable = checkable;
    	return this;
    }

    @Override
    public boolean isCheckable() {
    	return this.checkable;
    }

    /**
     * The checked state is stored even when the item is not checkable.
     */
    @Override
    public MenuItem setChecked(boolean checked) {
    	this.checked = checked;
    	return this;
    }

    @Override
    public boolean isChecked() {
    	return this.checked;
    }

    @Override
    public MenuItem setVisible(boolean visible) {
    	this.visible = visible;
    	return this;
    }

    @Override
    public boolean isVisible() {
    	return this.visible;
    }

    @Override
    public MenuItem setEnabled(boolean enabled) {
    	this.enabled = enabled;
    	return this;
    }

    @Override
    public boolean isEnabled() {
    	return this.enabled;
    }

    @Override
    public boolean hasSubMenu() {
    	return this.hasSubMenu;
    }

    @Override
    public SubMenu getSubMenu() {
    	// Always null, which matches hasSubMenu() returning false.
    	return null;
    }

    /**
     * The listener is dropped, but the item is still returned so chaining works.
     */
    @Override
    public MenuItem setOnMenuItemClickListener(OnMenuItemClickListener menuItemClickListener) {
    	return this;
    }

    @Override
    public ContextMenu.ContextMenuInfo getMenuInfo() {
    	return null;
    }

	/**
	 * Action-bar requests are ignored; together with the overrides below they keep no action view,
	 * provider or expand listener.
	 */
	@Override
	public void setShowAsAction(int actionEnum) {
	}

	@Override
	public MenuItem setShowAsActionFlags(int actionEnum) {
		return null;
	}

	@Override
	public MenuItem setActionView(View view) {
		return null;
	}

	@Override
	public MenuItem setActionView(int resId) {
		return null;
	}

	@Override
	public View getActionView() {
		return null;
	}

	@Override
	public MenuItem setActionProvider(ActionProvider actionProvider) {
		return null;
	}

	@Override
	public ActionProvider getActionProvider() {
		return null;
	}

    /**
     * Returns false because no action view can be expanded or collapsed.
     */
    @Override
    public boolean expandActionView() {
    	return false;
    }

    @Override
    public boolean collapseActionView() {
    	return false;
    }

    @Override
    public boolean isActionViewExpanded() {
    	return false;
    }

    @Override
    public MenuItem setOnActionExpandListener(
    		OnActionExpandListener listener) {
    	return null;
    }

	/**
	 * The tag is not part of MenuItem and is never read by this class.
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	public Object getTag() {
		return tag;
	}
}
