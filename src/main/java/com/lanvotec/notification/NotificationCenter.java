package com.lanvotec.notification;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observer;

/**
 * Delivers notifications by name to the observers registered for that name, always on the main thread:
 * a post made on the main thread is delivered before post() returns, a post from another thread is handed
 * to the main looper. Observers get update(null, notification).
 */
public class NotificationCenter {

	private static final HashMap<String, List<Observer>> observers = new HashMap<String, List<Observer>>();

	public static void addObserver(Observer observer, String name) {
		if (observer == null || name == null)
			return;
		synchronized (observers) {
			List<Observer> list = observers.get(name);
			if (list == null) {
				list = new ArrayList<Observer>();
				observers.put(name, list);
			}
			if (!list.contains(observer))
				list.add(observer);
		}
	}

	public static void removeObserver(Observer observer) {
		synchronized (observers) {
			Iterator<Map.Entry<String, List<Observer>>> it = observers.entrySet().iterator();
			while (it.hasNext()) {
				List<Observer> list = it.next().getValue();
				list.remove(observer);
				if (list.isEmpty())
					it.remove();
			}
		}
	}

	public static void removeObserver(Observer observer, String name) {
		synchronized (observers) {
			List<Observer> list = observers.get(name);
			if (list != null) {
				list.remove(observer);
				if (list.isEmpty())
					observers.remove(name);
			}
		}
	}

	public static void post(String name) {
		post(new Notification(name));
	}

	public static void post(final Notification notification) {
		if (notification == null || notification.name == null)
			return;
		if (Looper.myLooper() == Looper.getMainLooper()) {
			deliver(notification);
		} else {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					deliver(notification);
				}
			});
		}
	}

	private static void deliver(Notification notification) {
		List<Observer> targets;
		synchronized (observers) {
			List<Observer> list = observers.get(notification.name);
			if (list == null)
				return;
			targets = new ArrayList<Observer>(list);
		}
		for (Observer observer : targets) {
			// an observer removed by an earlier one in this round gets nothing more
			synchronized (observers) {
				List<Observer> list = observers.get(notification.name);
				if (list == null || !list.contains(observer))
					continue;
			}
			observer.update(null, notification);
		}
	}
}
