/*
 * Stand-in for ExoPlayer 1.x's HlsSampleSource: prepare() asks the chunk source for the stream's duration; a load
 * error is also told to the event listener on the event handler. No samples are read.
 */
package com.google.android.exoplayer.hls;

import android.os.Handler;

import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.SampleSource;

import java.io.IOException;

public class HlsSampleSource implements SampleSource {

	public interface EventListener {
		void onLoadError(int sourceId, IOException e);
	}

	private final HlsChunkSource chunkSource;
	private final Handler eventHandler;
	private final EventListener eventListener;
	private final int eventSourceId;
	private boolean prepared;
	private long durationUs;

	public HlsSampleSource(HlsChunkSource chunkSource, LoadControl loadControl, int bufferSizeContribution,
			Handler eventHandler, EventListener eventListener, int eventSourceId) {
		this.chunkSource = chunkSource;
		this.eventHandler = eventHandler;
		this.eventListener = eventListener;
		this.eventSourceId = eventSourceId;
	}

	@Override
	public synchronized void prepare() throws IOException {
		if (prepared) {
			return;
		}
		try {
			durationUs = chunkSource.loadDurationUs();
			prepared = true;
		} catch (final IOException e) {
			if (eventHandler != null && eventListener != null) {
				eventHandler.post(new Runnable() {
					@Override
					public void run() {
						eventListener.onLoadError(eventSourceId, e);
					}
				});
			}
			throw e;
		}
	}

	@Override
	public synchronized long getDurationUs() {
		return durationUs;
	}
}
