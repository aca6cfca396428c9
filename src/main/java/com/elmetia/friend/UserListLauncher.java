/*
 * Starts the user list by showing a new UserListController with an empty Intent. On pause it
 * resets and clears the shared LoginState before the superclass pause runs.
 */
package com.elmetia.friend;

import android.content.Intent;

import com.elmetia.core.AppContext;
import com.elmetia.core.ui.LifeCycleController;
import com.elmetia.friend.LoginState;
import com.elmetia.widget.ControllerManager;

public class UserListLauncher extends LifeCycleController {

	public UserListLauncher(ControllerManager manager) {
		super(manager);

	}

	@Override
	protected void onStart() {
		UserListController c = new UserListController(
				AppContext.getContext(), new Intent());
		show(c, null, null);
	}

	@Override
	public void onPause() {
		LoginState.reset();
		LoginState.clear();
		super.onPause();
	}
}
