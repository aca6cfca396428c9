package com.lanvotec.util;

/**
 * A piece of work run by a {@link TaskQueue}. The subclass does its work in {@link #execute()} (on a worker
 * thread; it may also start asynchronous work there) and calls {@link #finish(boolean)} once when it is done.
 * Tasks share a group name; when the last task of a group is done the queue posts
 * "kt.queuedtask.execute.complete" with data = group and userInfo = the group's tasks (List&lt;QueuedTask&gt;).
 */
public abstract class QueuedTask {

	public static final int STATE_WAITING = 0;
	public static final int STATE_RUNNING = 1;
	public static final int STATE_SUCCEEDED = 2;
	public static final int STATE_FAILED = 3;
	/** execute() threw */
	public static final int STATE_ERROR = 4;

	public volatile int state = STATE_WAITING;
	protected final String group;
	private TaskQueue queue;

	public QueuedTask(String group) {
		this.group = group;
	}

	public void submit(TaskQueue queue) {
		this.queue = queue;
		queue.add(this);
	}

	protected abstract void execute() throws Exception;

	protected void finish(boolean success) {
		synchronized (this) {
			if (state != STATE_RUNNING)
				return;
			state = success ? STATE_SUCCEEDED : STATE_FAILED;
		}
		queue.onTaskDone(this);
	}

	void run() {
		try {
			execute();
		} catch (Throwable e) {
			KTLog.e("KTQueuedTask", "task failed: " + this, e);
			synchronized (this) {
				if (state != STATE_RUNNING)
					return;
				state = STATE_ERROR;
			}
			queue.onTaskDone(this);
		}
	}
}
