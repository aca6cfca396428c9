/*
 * Keeps its items in one list, in insertion order; the order value is only stored on each item.
 * Group calls (enable, visible, checkable, remove) walk the list and touch every item whose
 * groupId matches. The shortcut, close and qwerty calls do nothing.
 */
package com.elmetia.widget.menu;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;

import java.util.ArrayList;

/** A plain list of MenuItemImpl, filled by code or by a MenuInflater, shown by ActionDialog. No sub-menus. */
public class ActionMenu implements Menu {

	private final Context context;
	private final ArrayList<MenuItemImpl> items = new ArrayList<MenuItemImpl>();

	public ActionMenu(Context context) {
		this.context = context;
	}

	/**
	 * Adds a ready-made item as is, without setting ids.
	 */
	public void add(MenuItemImpl item) {
		items.add(item);
	}

	@Override
	public MenuItem add(CharSequence title) {
		// NONE is 0 for the group, the id and the order.
		return add(NONE, NONE, NONE, title);
	}

	@Override
	public MenuItem add(int titleRes) {
		return add(NONE, NONE, NONE, titleRes);
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, int titleRes) {
		// Resolves the string resource with the menu's context before adding.
		return add(groupId, itemId, order, context.getString(titleRes));
	}

	@Override
	public MenuItem add(int groupId, int itemId, int order, CharSequence title) {
		MenuItemImpl item = new MenuItemImpl(context);
		item.setGroupId(groupId);
		item.setItemId(itemId);
		item.setOrder(order);
		item.setTitle(title);
		items.add(item);
		return item;
	}

	@Override
	public SubMenu addSubMenu(CharSequence title) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int titleRes) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, CharSequence title) {
		return null;
	}

	@Override
	public SubMenu addSubMenu(int groupId, int itemId, int order, int titleRes) {
		return null;
	}

	@Override
	public int addIntentOptions(int groupId, int itemId, int order, ComponentName caller, Intent[] specifics,
			Intent intent, int flags, MenuItem[] outSpecificItems) {
		return 0;
	}

	@Override
	public void removeItem(int id) {
		// Walks backwards so removing an item does not shift the items still to be checked; every
		// item with the id is removed.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).getItemId() == id) {
				items.remove(i);
			}
		}
	}

	@Override
	public void removeGroup(int groupId) {
		// Same backward walk as removeItem, so every item of the group goes.
		for (int i = items.size() - 1; i >= 0; i--) {
			if (items.get(i).getGroupId() == groupId) {
				items.remove(i);
			}
		}
	}

	@Override
	public void clear() {
		items.clear();
	}

	@Override
	public void setGroupCheckable(int group, boolean checkable, boolean exclusive) {
		for (MenuItemImpl item : items) {
			if (item.getGroupId() == group) {
				// Only the checkable flag is applied to matching items.
				item.setCheckable(checkable);
			}
		}
	}

	@Override
	public void setGroupVisible(int group, boolean visible) {
		for (MenuItemImpl item : items) {
			if (item.getGroupId() == group) {
				item.setVisible(visible);
			}
		}
	}

	@Override
	public void setGroupEnabled(int group, boolean enabled) {
		for (MenuItemImpl item : items) {
			if (item.getGroupId() == group) {
				item.setEnabled(enabled);
			}
		}
	}

	@Override
	public boolean hasVisibleItems() {
		for (MenuItemImpl item : items) {
			if (item.isVisible()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public MenuItem findItem(int id) {
		// Returns the first item with this id when several share it; returns null when none does.
		for (MenuItemImpl item : items) {
			if (item.getItemId() == id) {
				return item;
			}
		}
		return null;
	}

	@Override
	public int size() {
		return items.size();
	}

	@Override
	public MenuItem getItem(int index) {
		// Throws IndexOutOfBoundsException for an index outside 0 to size() - 1, as ArrayList
		// does.
		return items.get(index);
	}

	@Override
	public void close() {
	}

	@Override
	public boolean performShortcut(int keyCode, KeyEvent event, int flags) {
		return false;
	}

	@Override
	public boolean isShortcutKey(int keyCode, KeyEvent event) {
		return false;
	}

	@Override
	public boolean performIdentifierAction(int id, int flags) {
		return false;
	}

	@Override
	public void setQwertyMode(boolean isQwerty) {
	}
}
