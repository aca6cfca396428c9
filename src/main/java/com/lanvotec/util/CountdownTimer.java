package com.lanvotec.util;

import android.os.Handler;
import android.os.Looper;

/**
 * Counts seconds down on the main thread and tells its listener at the start, on each tick and at the end.
 */
public class CountdownTimer {

	public interface TimerListener {
		void onTimerStart(CountdownTimer timer);

		void onTick(CountdownTimer timer, int secondsLeft);

		void onTimerFinish(CountdownTimer timer);
	}

	private final int seconds;
	private final int interval;
	private int left;
	private boolean running;
	private TimerListener listener;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private final Runnable tick = new Runnable() {
		public void run() {
			if (!running)
				return;
			left -= interval;
			if (left <= 0) {
				left = 0;
				running = false;
				if (listener != null)
					listener.onTimerFinish(CountdownTimer.this);
			} else {
				if (listener != null)
					listener.onTick(CountdownTimer.this, left);
				handler.postDelayed(this, interval * 1000L);
			}
		}
	};

	/**
	 * @param seconds how long the timer runs
	 * @param interval seconds between ticks
	 */
	public CountdownTimer(int seconds, int interval) {
		this.seconds = seconds;
		this.interval = Math.max(1, interval);
	}

	public void setListener(TimerListener listener) {
		this.listener = listener;
	}

	public boolean isRunning() {
		return running;
	}

	public void start() {
		handler.removeCallbacks(tick);
		left = seconds;
		running = true;
		if (listener != null) {
			listener.onTimerStart(this);
			listener.onTick(this, left);
		}
		handler.postDelayed(tick, interval * 1000L);
	}

	public void cancel() {
		running = false;
		handler.removeCallbacks(tick);
	}
}
