package com.elmetia.widget;

import android.content.Context;
import android.view.View;

/**
 * A screen of the SDK. It lives on a {@link ControllerManager}'s stack, which creates its view once and calls
 * onViewAttached/onAttach once, onShow each time it becomes the top, onHide each time it is covered or removed,
 * and onDestroy when it leaves the stack.
 */
public abstract class Controller {
	ControllerManager manager;
	private View rootView;
	private boolean paused = true;
	private boolean destroyed;
	private boolean attached;

	public Controller(Context context) {
	}

	protected abstract View createView(Context context);

	protected void onViewAttached(Context context, View view) {
	}

	protected void onAttach(Context context) {
	}

	public void onShow(Context context) {
		paused = false;
	}

	public void onHide(Context context) {
		paused = true;
	}

	public void onDestroy(Context context) {
		paused = true;
		destroyed = true;
	}

	/** Back or close was asked for; pages close themselves here. */
	public void onFinish(Context context) {
	}

	public View getRootView() {
		return rootView;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/** True while the controller is not the shown top of its stack. */
	public boolean isPaused() {
		return paused;
	}

	public ControllerManager getControllerManager() {
		return manager;
	}

	View obtainView(Context context) {
		if (rootView == null) {
			rootView = createView(context);
		}
		return rootView;
	}

	void attach(Context context) {
		if (!attached) {
			attached = true;
			onViewAttached(context, rootView);
			onAttach(context);
		}
	}
}
