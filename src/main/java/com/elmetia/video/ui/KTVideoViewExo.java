package com.elmetia.video.ui;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.TextRenderer;
import com.google.android.exoplayer.upstream.BandwidthMeter;
import com.lanvotec.util.KTLog;
import com.lanvotec.util.SysUtils;

import java.io.IOException;
import java.util.Map;

/**
 * The video view of the player page (layout video_view): plays a stream with ExoPlayer, the renderers built by an
 * HlsPlayerSource. The player is built when the source delivers its renderers; calls made before that (start,
 * pause, seekTo) are kept and applied then.
 */
public class KTVideoViewExo extends SurfaceView implements KTVideoView, SurfaceHolder.Callback, ExoPlayer.Listener,
		HlsSampleSource.EventListener, MediaCodecVideoTrackRenderer.EventListener,
		MediaCodecAudioTrackRenderer.EventListener, MetadataTrackRenderer.MetadataRenderer<Map<String, Object>>,
		TextRenderer {

	/** Builds the renderers of a video for the view: start() ends in onRenderers or onRenderersError. */
	public interface PlayerSource {
		void start(KTVideoViewExo player);

		void stop();
	}

	private static final String TAG = "KTVideoViewExo";

	/**
	 * The handler the source uses; onRenderers runs on its main looper.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Uri uri;
	private PlayerSource source;
	/**
	 * Assigned last in onRenderers, after prepare, the seek and playWhenReady, so a non-null
	 * player is fully set up.
	 */
	private volatile ExoPlayer player;
	private TrackRenderer videoRenderer;
	private SurfaceHolder surfaceHolder;
	private boolean playWhenReady;
	/**
	 * A seek asked for before the player exists; applied in onRenderers, and reported meanwhile by
	 * getCurrentPosition.
	 */
	private long pendingSeekMs;
	private MediaPlayer.OnCompletionListener completionListener;

	public KTVideoViewExo(Context context) {
		super(context);
		getHolder().addCallback(this);
	}

	public KTVideoViewExo(Context context, AttributeSet attrs) {
		super(context, attrs);
		getHolder().addCallback(this);
	}

	public KTVideoViewExo(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}

	@Override
	public void setVideoUri(Uri uri) {
		// The old source and player go before the new uri opens, and a pending seek is dropped
		// with them.
		releasePlayer();
		this.uri = uri;
		pendingSeekMs = 0;
		openSource();
	}

	private void openSource() {
		// Does nothing while a source exists, so repeated start() calls do not open it twice.
		if (uri != null && source == null) {
			String userAgent = "ElmeTia/" + SysUtils.getVersionName(getContext()) + " (Linux;Android " + Build.VERSION.RELEASE + ")";
			source = new HlsPlayerSource(getContext(), userAgent, uri.toString());
			source.start(this);
		}
	}

	private void releasePlayer() {
		if (source != null) {
			source.stop();
			source = null;
		}
		// player is cleared before release so the getters stop using it.
		ExoPlayer p = player;
		player = null;
		videoRenderer = null;
		if (p != null) {
			p.release();
		}
	}

	@Override
	public View getView() {
		return this;
	}

	@Override
	public void start() {
		playWhenReady = true;
		ExoPlayer p = player;
		if (p != null) {
			p.setPlayWhenReady(true);
		} else {
			// Reopens after stopPlayback or a renderer error. playWhenReady is applied once
			// onRenderers builds the player.
			openSource();
		}
	}

	@Override
	public void pause() {
		playWhenReady = false;
		ExoPlayer p = player;
		if (p != null) {
			p.setPlayWhenReady(false);
		}
	}

	@Override
	public void stopPlayback() {
		playWhenReady = false;
		releasePlayer();
	}

	@Override
	public void reopen() {
		releasePlayer();
		openSource();
	}

	@Override
	public void release() {
		stopPlayback();
		// Without a uri, start() does nothing until setVideoUri.
		uri = null;
		completionListener = null;
	}

	@Override
	public void seekTo(int positionMs) {
		ExoPlayer p = player;
		if (p != null) {
			p.seekTo(positionMs);
		} else {
			pendingSeekMs = positionMs;
		}
	}

	@Override
	public long getDuration() {
		ExoPlayer p = player;
		return p == null ? ExoPlayer.UNKNOWN_TIME : p.getDuration();
	}

	@Override
	public long getCurrentPosition() {
		ExoPlayer p = player;
		return p == null ? pendingSeekMs : p.getCurrentPosition();
	}

	@Override
	public long getBufferPosition() {
		ExoPlayer p = player;
		return p == null ? 0 : p.getBufferedPosition();
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		completionListener = listener;
	}

	public Handler getMainHandler() {
		return mainHandler;
	}

	/** The source's renderers (video first): the player is built on them. Runs on the main looper. */
	public void onRenderers(TrackRenderer[] renderers, BandwidthMeter bandwidthMeter) {
		ExoPlayer p = ExoPlayer.Factory.newInstance(renderers.length);
		p.addListener(this);
		// renderers[0] must be the video renderer; every surface message goes to it.
		videoRenderer = renderers[0];
		// If the surface already exists it is attached now; otherwise surfaceCreated attaches it
		// later.
		if (surfaceHolder != null) {
			p.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surfaceHolder.getSurface());
		}
		p.prepare(renderers);
		// Only a positive pending seek is applied, so a seekTo(0) made before the build only
		// resets the value.
		if (pendingSeekMs > 0) {
			p.seekTo(pendingSeekMs);
		}
		p.setPlayWhenReady(playWhenReady);
		player = p;
	}

	/** The source could not be built; start() tries again. */
	public void onRenderersError(Exception e) {
		KTLog.e(TAG, "cannot play " + uri, e);
		// source becomes null, so the next start() opens a new one for the same uri.
		releasePlayer();
	}

	@Override
	public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
		if (playbackState == ExoPlayer.STATE_ENDED && completionListener != null) {
			// The completion listener receives null; it must not use its argument.
			completionListener.onCompletion(null);
		}
	}

	@Override
	public void onPlayerError(ExoPlaybackException error) {
		// Player errors are handled like a failed source: everything is released, and start()
		// tries again.
		onRenderersError(error);
	}

	@Override
	public void onLoadError(int sourceId, IOException e) {
		KTLog.d(TAG, "load error " + uri, e);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		surfaceHolder = holder;
		if (player != null && videoRenderer != null) {
			player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, holder.getSurface());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceHolder = null;
		if (player != null && videoRenderer != null) {
			// Blocks until the renderer has let go of the surface, which is no longer valid once
			// surfaceDestroyed returns.
			player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);
		}
	}
}
