/*
 * Stand-in for ExoPlayer 1.x's ExoPlayer (and its Factory): prepare() prepares the renderers' sample sources on a
 * worker thread (the HLS playlist is fetched there) and reports READY with their duration; while it plays, a
 * clock runs the position up to the duration and then reports ENDED. Nothing is decoded or drawn. Listeners are
 * told on the looper of the thread that made the player.
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Position is basePositionMs plus the time since playingSince, and endRunnable, re-posted for
 * whatever time remains, turns READY into ENDED. Prepare runs on its own thread, and its result is
 * posted back to this player's handler.
 */
public class ExoPlayer {

	public static final int STATE_IDLE = 1;
	public static final int STATE_PREPARING = 2;
	public static final int STATE_READY = 4;
	public static final int STATE_ENDED = 5;
	public static final long UNKNOWN_TIME = -1;

	public static final class Factory {
		public static ExoPlayer newInstance(int rendererCount) {
			return new ExoPlayer();
		}
	}

	public interface Listener {
		void onPlayerStateChanged(boolean playWhenReady, int playbackState);

		void onPlayerError(ExoPlaybackException error);
	}

	/** A renderer or other part that takes messages through sendMessage. */
	public interface ExoPlayerComponent {
		void handleMessage(int messageType, Object message);
	}

	private final Handler handler;
	private final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<Listener>();
	private int state = STATE_IDLE;
	private boolean playWhenReady;
	private long durationMs = UNKNOWN_TIME;
	private long basePositionMs;
	private long playingSince = -1;
	private boolean released;

	private final Runnable endRunnable = new Runnable() {
		@Override
		public void run() {
			synchronized (ExoPlayer.this) {
				if (released || state != STATE_READY || playingSince < 0) {
					return;
				}
				long remaining = durationMs - getCurrentPosition();
				if (remaining > 0) {
					handler.postDelayed(this, remaining);
					return;
				}
				basePositionMs = durationMs;
				playingSince = -1;
				state = STATE_ENDED;
			}
			notifyState();
		}
	};

	private ExoPlayer() {
		Looper looper = Looper.myLooper();
		handler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public void addListener(Listener listener) {
		listeners.add(listener);
	}

	public synchronized void prepare(TrackRenderer... renderers) {
		state = STATE_PREPARING;
		final ArrayList<SampleSource> sources = new ArrayList<SampleSource>();
		for (TrackRenderer renderer : renderers) {
			if (renderer != null && !sources.contains(renderer.getSampleSource())) {
				sources.add(renderer.getSampleSource());
			}
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				long durationUs = 0;
				Exception error = null;
				try {
					for (SampleSource source : sources) {
						source.prepare();
						durationUs = Math.max(durationUs, source.getDurationUs());
					}
				} catch (Exception e) {
					error = e;
				}
				final long duration = durationUs / 1000;
				final Exception failure = error;
				handler.post(new Runnable() {
					@Override
					public void run() {
						onPrepared(duration, failure);
					}
				});
			}
		}, "ExoPlayer:Prepare").start();
	}

	private void onPrepared(long duration, Exception failure) {
		synchronized (this) {
			if (released) {
				return;
			}
			if (failure != null) {
				state = STATE_IDLE;
			} else {
				durationMs = duration;
				basePositionMs = Math.min(basePositionMs, durationMs);
				state = STATE_READY;
				if (playWhenReady) {
					play();
				}
			}
		}
		if (failure != null) {
			for (Listener listener : listeners) {
				listener.onPlayerError(new ExoPlaybackException(failure));
			}
		} else {
			notifyState();
		}
	}

	private void notifyState() {
		boolean play;
		int s;
		synchronized (this) {
			play = playWhenReady;
			s = state;
		}
		for (Listener listener : listeners) {
			listener.onPlayerStateChanged(play, s);
		}
	}

	private void play() {
		playingSince = SystemClock.elapsedRealtime();
		handler.removeCallbacks(endRunnable);
		handler.postDelayed(endRunnable, Math.max(0, durationMs - basePositionMs));
	}

	private void halt() {
		basePositionMs = getCurrentPosition();
		playingSince = -1;
		handler.removeCallbacks(endRunnable);
	}

	public synchronized void setPlayWhenReady(boolean playWhenReady) {
		if (this.playWhenReady == playWhenReady) {
			return;
		}
		this.playWhenReady = playWhenReady;
		if (state == STATE_READY) {
			if (playWhenReady) {
				play();
			} else {
				halt();
			}
		}
	}

	public synchronized void seekTo(long positionMs) {
		basePositionMs = Math.max(0, durationMs == UNKNOWN_TIME ? positionMs : Math.min(positionMs, durationMs));
		if (state == STATE_ENDED) {
			state = STATE_READY;
		}
		if (state == STATE_READY && playWhenReady) {
			play();
		}
	}

	public synchronized long getDuration() {
		return durationMs;
	}

	public synchronized long getCurrentPosition() {
		long position = basePositionMs;
		if (playingSince >= 0) {
			position += SystemClock.elapsedRealtime() - playingSince;
		}
		return durationMs == UNKNOWN_TIME ? position : Math.min(position, durationMs);
	}

	/**
	 * Here this is the whole duration once the player is ready or ended, unlike ExoPlayer, where
	 * it follows what has actually been loaded.
	 */
	public synchronized long getBufferedPosition() {
		return state == STATE_READY || state == STATE_ENDED ? durationMs : 0;
	}

	/**
	 * Calls the target at once on the caller's thread, unlike ExoPlayer, which delivers messages
	 * on its playback thread.
	 */
	public void sendMessage(ExoPlayerComponent target, int messageType, Object message) {
		target.handleMessage(messageType, message);
	}

	/**
	 * Also a direct call, whereas ExoPlayer waits until its playback thread has handled the
	 * message.
	 */
	public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message) {
		target.handleMessage(messageType, message);
	}

	public synchronized void release() {
		released = true;
		state = STATE_IDLE;
		playingSince = -1;
		handler.removeCallbacks(endRunnable);
		listeners.clear();
	}
}
