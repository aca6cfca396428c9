/*
 * Fetches an HLS playlist once and turns it into four ExoPlayer renderers (video, audio, closed
 * captions and ID3 metadata) that all read from one shared sample source. start() creates an
 * HlsManifestLoader whose fetch calls back on the looper of the player's main handler. A
 * successful load builds the renderer array and hands it, with the bandwidth meter, to
 * player.onRenderers. Any failure goes to player.onRenderersError instead. stop() sets a released
 * flag that stops later callbacks from reaching the player.
 */
package com.elmetia.video.ui;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.DefaultLoadControl;
import com.google.android.exoplayer.LoadControl;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecUtil;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.audio.AudioCapabilities;
import com.google.android.exoplayer.chunk.VideoFormatSelectorUtil;
import com.google.android.exoplayer.hls.HlsChunkSource;
import com.google.android.exoplayer.hls.HlsMasterPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylist;
import com.google.android.exoplayer.hls.HlsPlaylistParser;
import com.google.android.exoplayer.hls.HlsSampleSource;
import com.google.android.exoplayer.metadata.Id3Parser;
import com.google.android.exoplayer.metadata.MetadataTrackRenderer;
import com.google.android.exoplayer.text.eia608.Eia608TrackRenderer;
import com.google.android.exoplayer.upstream.DataSource;
import com.google.android.exoplayer.upstream.DefaultAllocator;
import com.google.android.exoplayer.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer.upstream.DefaultUriDataSource;
import com.google.android.exoplayer.util.ManifestFetcher;

import java.io.IOException;
import java.util.Map;

public class HlsPlayerSource implements KTVideoViewExo.PlayerSource{
	private final Context			appContext;

	private final String			userAgent;
	private final String			url;

	/**
	 * Null before start() and after stop(), so calling stop() without a prior start() does
	 * nothing.
	 */
	private HlsManifestLoader		loader;

	public HlsPlayerSource(Context context, String userAgent, String url) {
		this.appContext = context;
		this.userAgent = userAgent;
		this.url = url;
	}
	
	@Override
	public void start(KTVideoViewExo player) {
		// Each call creates a fresh loader with its own fetcher; stop() acts only on the loader
		// held at that moment.
		loader = new HlsManifestLoader(appContext, userAgent, url, player);
		loader.startLoad();
	}
	
	@Override
	public void stop() {
		if (loader != null) {
			loader.release();
			loader = null;
		}
	}

	/**
	 * Receives the result of the single playlist fetch on the player's handler thread and builds
	 * renderers from it, unless release() came first.
	 */
	private static final class HlsManifestLoader implements ManifestFetcher.ManifestCallback<HlsPlaylist> {

		private final Context				context;
		private final String				userAgent;
		private final String				url;
		private final KTVideoViewExo		player;

		private final ManifestFetcher<HlsPlaylist>	manifestFetcher;

		/**
		 * Only ever set to true; both callbacks check it, so a fetch that finishes after stop()
		 * does not reach the player.
		 */
		private boolean						released;

		public HlsManifestLoader(Context context,
				String userAgent,
				String url, 
				KTVideoViewExo player) {
			this.context = context;
			this.userAgent = userAgent;
			this.url = url;
			this.player = player;

			HlsPlaylistParser parser = new HlsPlaylistParser();
			// The playlist gets its own data source with no bandwidth meter, so only the segment
			// loads set up in buildRenderers feed the meter.
			manifestFetcher = new ManifestFetcher<HlsPlaylist>(
					url, new DefaultUriDataSource(context, userAgent), parser);
		}

		/** Loads the playlist once, calling back on the player's handler looper. */
		public void startLoad() {
			manifestFetcher.singleLoad(player.getMainHandler().getLooper(), this);
		}
		
		/** Marks the loader released so later callbacks are ignored. */
		public void release() {
			released = true;
		}

		@Override
		public void onSingleManifestError(IOException e) {
			// An error that arrives after release is dropped without being reported.
			if (!released) {
				player.onRenderersError(e);
			}
		}

		@Override
		public void onSingleManifest(HlsPlaylist manifest) {
			// The released check lives in buildRenderers, so this path needs no check of its own.
			buildRenderers(manifest);
		}
		
		public void buildRenderers(HlsPlaylist manifest) {
			if (released) {
				return;
			}

			Handler mainHandler = player.getMainHandler();
			// 64 KiB buffer segments
			LoadControl loadControl = new DefaultLoadControl(
					new DefaultAllocator(65536));
			DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

			// Stays null for a plain media playlist and goes to the chunk source as null; only a
			// master playlist is narrowed to selected variants.
			int[] variantIndices = null;
			if (manifest instanceof HlsMasterPlaylist) {
				HlsMasterPlaylist masterPlaylist = (HlsMasterPlaylist) manifest;
				try {
					variantIndices = VideoFormatSelectorUtil
							.selectVideoFormatsForDefaultDisplay(context,
									masterPlaylist.variants, null, false);
				} catch (MediaCodecUtil.DecoderQueryException e) {
					player.onRenderersError(e);
					return;
				}
				// An empty selection means no variant suits this display, so renderer building
				// stops with an error.
				if (variantIndices.length == 0) {
					player.onRenderersError(new IllegalStateException("No variants selected."));
					return;
				}
			}

			// This data source carries the bandwidth meter, so segment downloads update the
			// estimate that the chunk source is also given.
			DataSource dataSource = new DefaultUriDataSource(context,
					bandwidthMeter, userAgent);
			HlsChunkSource chunkSource = new HlsChunkSource(dataSource, url,
					manifest, bandwidthMeter, variantIndices,
					HlsChunkSource.ADAPTIVE_MODE_SPLICE);
			// 16 MiB sample buffer
			HlsSampleSource sampleSource = new HlsSampleSource(chunkSource,
					loadControl, 16777216, mainHandler,
					player, 0);
			// The video, audio, caption and metadata renderers all read from the same
			// sampleSource, with the player passed to each as its listener.
			MediaCodecVideoTrackRenderer videoRenderer = new MediaCodecVideoTrackRenderer(
					context, sampleSource,
					MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
					5000, mainHandler, player,
					50);
			MediaCodecAudioTrackRenderer audioRenderer = new MediaCodecAudioTrackRenderer(
					sampleSource, null, true,
					player.getMainHandler(), player,
					AudioCapabilities.getCapabilities(context));
			MetadataTrackRenderer<Map<String, Object>> id3Renderer = new MetadataTrackRenderer<Map<String, Object>>(
					sampleSource, new Id3Parser(),
					player, mainHandler.getLooper());
			Eia608TrackRenderer closedCaptionRenderer = new Eia608TrackRenderer(
					sampleSource, player, mainHandler.getLooper());

			// The index order is fixed: 0 video, 1 audio, 2 closed captions, 3 ID3 metadata.
			TrackRenderer[] renderers = new TrackRenderer[4];
			renderers[0] = videoRenderer;
			renderers[1] = audioRenderer;
			renderers[2] = closedCaptionRenderer;
			renderers[3] = id3Renderer;
			player.onRenderers(renderers, bandwidthMeter);
		}
	}
}
