/*
 * Keeps a FIFO of waiting tasks and a map from group name to that group's tasks, both guarded by
 * the queue's monitor. add registers a task, and schedule hands tasks to a cached daemon pool
 * while fewer than maxConcurrentCount run. Each task's end calls onTaskDone, which frees its slot,
 * schedules more and, once none of its group waits or runs, drops the group and posts the
 * completion notification.
 */
package com.lanvotec.util;

import com.lanvotec.notification.Notification;
import com.lanvotec.notification.NotificationCenter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Runs {@link QueuedTask}s in submission order, at most maxConcurrentCount at a time, and reports each group's end.
 */
public class TaskQueue {

	private int maxConcurrentCount = 1;
	private int running;
	private final LinkedList<QueuedTask> waiting = new LinkedList<QueuedTask>();
	private final HashMap<String, List<QueuedTask>> groups = new HashMap<String, List<QueuedTask>>();
	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "KTTaskQueue");
			t.setDaemon(true);
			return t;
		}
	});

	public synchronized void setMaxConcurrentCount(int count) {
		// Counts below 1 become 1; raising the limit starts waiting tasks at once.
		maxConcurrentCount = Math.max(1, count);
		schedule();
	}

	synchronized void add(QueuedTask task) {
		task.state = QueuedTask.STATE_WAITING;
		List<QueuedTask> list = groups.get(task.group);
		if (list == null) {
			list = new ArrayList<QueuedTask>();
			groups.put(task.group, list);
		}
		list.add(task);
		waiting.add(task);
		schedule();
	}

	private void schedule() {
		while (running < maxConcurrentCount && !waiting.isEmpty()) {
			final QueuedTask task = waiting.poll();
			task.state = QueuedTask.STATE_RUNNING;
			running++;
			executor.execute(new Runnable() {
				public void run() {
					task.run();
				}
			});
		}
	}

	void onTaskDone(QueuedTask task) {
		List<QueuedTask> finishedGroup = null;
		synchronized (this) {
			running--;
			List<QueuedTask> list = groups.get(task.group);
			if (list != null) {
				boolean open = false;
				for (QueuedTask t : list) {
					// A group stays open while any member waits or runs; a task added under the
					// same name after the group closed starts a new list.
					if (t.state == QueuedTask.STATE_WAITING || t.state == QueuedTask.STATE_RUNNING) {
						open = true;
						break;
					}
				}
				if (!open) {
					finishedGroup = groups.remove(task.group);
				}
			}
			schedule();
		}
		// Posted outside the synchronized block, so notification handlers do not run while holding
		// the queue's monitor.
		if (finishedGroup != null) {
			Notification n = new Notification("kt.queuedtask.execute.complete");
			n.data = task.group;
			n.userInfo = finishedGroup;
			NotificationCenter.post(n);
		}
	}
}
