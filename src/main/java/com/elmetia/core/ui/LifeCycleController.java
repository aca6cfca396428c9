/*
 * Gives a screen controller a lifecycle of start, pause, resume and cancel, and sends show and
 * hide requests to one of two controller managers. Network requests registered through
 * addCancelTag are cancelled by tag on pause and on cancel. While paused or canceled, show and
 * hide do nothing; cancel also drops both managers and stops notification delivery. Notifications
 * arriving through the Observer callback are handed to onNotification.
 */
package com.elmetia.core.ui;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;
import com.lanvotec.util.KTLog;
import com.elmetia.core.AppContext;
import com.elmetia.error.NetRequestFactory;
import com.elmetia.widget.Controller;
import com.elmetia.widget.ControllerManager;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public abstract class LifeCycleController implements Observer{

	private ArrayList<Integer> cancelTags; // 访问cancelTags需要线程同步。
	private boolean started;

	public LifeCycleController(ControllerManager mainControllerManager, ControllerManager secondaryControllerManager){
		mainManager = mainControllerManager;
		secondaryManager = secondaryControllerManager;
	}

	public LifeCycleController(ControllerManager mainControllerManager){
		this(mainControllerManager, null);
	}

	/**
	 * Detaches the controller managers and cancels pending requests; show/hide do nothing afterwards.
	 */
	public synchronized void cancel(){
		canceled = true;
		started = false;
		mainManager = null;
		secondaryManager = null;
		onCanceled();
	}

	protected void onCanceled(){
		KTLog.v(getClass().getSimpleName(), "LifeCycle.Canceled");
		if(this instanceof Observer){
			NotificationCenter.removeObserver(this);
		}
		cancelRequests();
	}

	public synchronized void start(){
		// onStart runs only when not paused, and either not yet started or canceled; a successful
		// show or hide clears started, so the next start runs onStart again.
		if((!started || canceled) && !paused){
			started = true;
			onStart();
			KTLog.v(getClass().getSimpleName(), "LifeCycle.Started");
		}
	}

	private boolean canceled;
	private boolean paused;

	public void pause(){
		paused = true;
		onPause();
	}

	protected void onPause(){
		KTLog.v(getClass().getSimpleName(), "LifeCycle.OnPause");
		cancelRequests();
	}

	/**
	 * Only the flag is cleared; onStart runs again only on a later start call.
	 */
	public void resume(){
		paused = false;
		onResume();
	}

	protected void onResume(){
		KTLog.v(getClass().getSimpleName(), "LifeCycle.OnResume");
	}

	protected abstract void onStart();

	/**
	 * The list is created on first use, so cancelRequests finds null until a tag is added.
	 */
	protected synchronized void addCancelTag(int tag){
		if(cancelTags == null){
			cancelTags = new ArrayList<Integer>();
		}
		cancelTags.add(tag);
	}

	/**
	 * Tags are never removed here, so every later pause or cancel passes the same tags to
	 * NetRequestFactory again.
	 */
	protected void cancelRequests(){
		if(cancelTags != null){
			synchronized (this) {
				for(int tag : cancelTags){
					NetRequestFactory.cancelRequest(tag);
					if(KTLog.isLogOn()){
						KTLog.v(getClass().getSimpleName(), "KTNet-CancelFromRouter(tag=" + tag + ",thread=" + Thread.currentThread().getName() +")");
					}
				}
			}
		}
	}

	private ControllerManager mainManager;
	private ControllerManager secondaryManager;

	public synchronized void show(Controller controller, android.view.animation.Animation in,
			android.view.animation.Animation out, int management){
		if(!canceled && !paused){
			if(mainManager != null){
				// Management 0 picks the main manager and any other value picks the secondary one.
				// With no secondary manager, as with the one-argument constructor, management 1
				// shows nothing. The main manager must still be set, and cancel clears it.
				ControllerManager manager =  (management == 0) ? mainManager : secondaryManager;
				if(manager != null){
					manager.show(AppContext.getContext(),controller, in, out);
					started = false;
				}
			}
		}
	}

	public synchronized void show(Controller controller, android.view.animation.Animation in,
			android.view.animation.Animation out){
		show(controller, in, out, 0);
	}

	public synchronized void hide(Controller controller, android.view.animation.Animation in,
			android.view.animation.Animation out, int management){
		if(!canceled && !paused){
			if(mainManager != null){
				ControllerManager manager =  (management == 0) ? mainManager : secondaryManager;
				if(manager != null){
					manager.hide(AppContext.getContext(),controller, in, out);
					started = false;
				}
			}
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Payloads that are not Notification objects, including null, are ignored.
		if(data != null && data instanceof Notification){
			Notification notification = (Notification)data;
			onNotification(notification);
		}
	}

	protected void onNotification(Notification notification) {

	}
}
