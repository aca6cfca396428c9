package com.elmetia.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ViewAnimator;
import android.widget.ViewFlipper;

import java.util.ArrayList;

/**
 * A stack of {@link Controller}s shown in one container: its own, or a ViewFlipper given by a page.
 * Only the top controller's view is displayed. {@link #onDetach(Context)} is called when the stack empties.
 */
public class ControllerManager {
	private final ViewAnimator container;
	private final ArrayList<Controller> stack = new ArrayList<Controller>();

	public ControllerManager(Context context) {
		container = new ViewAnimator(context);
		container.setMeasureAllChildren(false);
		container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public ControllerManager(Context context, ViewFlipper flipper) {
		container = flipper;
	}

	public View getView() {
		return container;
	}

	public synchronized Controller peek() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1);
	}

	public synchronized int size() {
		return stack.size();
	}

	public synchronized void push(Context context, Controller controller, Animation in, Animation out) {
		if (controller == null || controller.isDestroyed() || stack.contains(controller)) {
			return;
		}
		Controller top = peek();
		if (top != null && !top.isPaused()) {
			top.onHide(context);
		}
		stack.add(controller);
		controller.manager = this;
		View view = controller.obtainView(context);
		if (view.getParent() != null) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		container.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		display(controller, in, out);
		controller.attach(context);
		controller.onShow(context);
	}

	public void pop(Context context) {
		pop(context, null, null);
	}

	public synchronized void pop(Context context, Animation in, Animation out) {
		Controller top = peek();
		if (top != null) {
			stack.remove(top);
			destroy(context, top, out);
			showTop(context, in, out);
		}
	}

	/** Back: the top controller decides (pages close themselves in onFinish). */
	public void popController(Context context) {
		Controller top = peek();
		if (top != null) {
			top.onFinish(context);
		} else {
			onDetach(context);
		}
	}

	public void popTo(Context context, Controller controller) {
		popTo(context, controller, null, null);
	}

	private synchronized void popTo(Context context, Controller controller, Animation in, Animation out) {
		if (!stack.contains(controller) || peek() == controller) {
			return;
		}
		while (peek() != controller) {
			Controller top = peek();
			stack.remove(top);
			destroy(context, top, out);
		}
		showTop(context, in, out);
	}

	public synchronized void remove(Context context, Controller controller) {
		if (controller == peek()) {
			pop(context, null, null);
		} else if (stack.remove(controller)) {
			destroy(context, controller, null);
			display(peek(), null, null);
		}
	}

	/** Puts the controller in place of the top one; one already on the stack is gone back to. */
	public synchronized void replace(Context context, Controller controller) {
		if (stack.contains(controller)) {
			popTo(context, controller);
			return;
		}
		Controller top = peek();
		if (top != null && controller != null && top != controller) {
			stack.remove(top);
			destroy(context, top, null);
		}
		push(context, controller, null, null);
	}

	/** Shows the controller as the only one of the stack (a tab's page). */
	public synchronized void show(Context context, Controller controller, Animation in, Animation out) {
		while (!stack.isEmpty()) {
			Controller top = peek();
			stack.remove(top);
			destroy(context, top, out);
		}
		push(context, controller, in, out);
	}

	public void hide(Context context, Controller controller, Animation in, Animation out) {
		if (controller == peek()) {
			pop(context, in, out);
		} else {
			remove(context, controller);
		}
	}

	/** True if a controller of that class is on the stack; it is then brought back to the top. */
	public synchronized boolean containsController(Context context, Class<?> type, Animation in, Animation out) {
		for (int i = stack.size() - 1; i >= 0; i--) {
			Controller c = stack.get(i);
			if (type.isInstance(c)) {
				popTo(context, c, in, out);
				return true;
			}
		}
		return false;
	}

	/** Destroys every controller; the stack is then empty. */
	public synchronized void release(Context context) {
		while (!stack.isEmpty()) {
			Controller top = peek();
			stack.remove(top);
			destroy(context, top, null);
		}
		onDetach(context);
	}

	/** Called when the stack has become empty. */
	protected void onDetach(Context context) {
	}

	private void showTop(Context context, Animation in, Animation out) {
		Controller next = peek();
		if (next != null) {
			display(next, in, out);
			if (next.isPaused() && !next.isDestroyed()) {
				next.onShow(context);
			}
		} else {
			onDetach(context);
		}
	}

	private void display(Controller controller, Animation in, Animation out) {
		if (controller != null && controller.getRootView() != null) {
			int index = container.indexOfChild(controller.getRootView());
			if (index >= 0) {
				container.setInAnimation(in);
				container.setOutAnimation(out);
				container.setDisplayedChild(index);
			}
		}
	}

	private void destroy(Context context, Controller controller, Animation out) {
		if (!controller.isPaused()) {
			controller.onHide(context);
		}
		final View view = controller.getRootView();
		if (!controller.isDestroyed()) {
			controller.onDestroy(context);
		}
		controller.manager = null;
		if (view != null && view.getParent() == container) {
			if (out != null) {
				view.startAnimation(out);
			}
			container.removeView(view);
		}
	}
}
