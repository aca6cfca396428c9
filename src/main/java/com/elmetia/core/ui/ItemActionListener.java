/*
 * Callback through which list cells report an action code with an optional payload.
 */
package com.elmetia.core.ui;

import com.elmetia.core.ListItem;

public interface ItemActionListener {

    public void onItemAction(ListItem item, int action, Object value);

}
