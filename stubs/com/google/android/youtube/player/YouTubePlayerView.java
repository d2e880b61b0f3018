/*
 * Stand-in for the YouTube Android Player API (see YouTubeBaseActivity): a plain black view
 * whose player "plays" any video id for VIDEO_MS and then ends, reporting each step to the
 * listeners as a player would. A blank id is not playable.
 */
package com.google.android.youtube.player;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class YouTubePlayerView extends View implements YouTubePlayer.Provider {

	public static final long VIDEO_MS = 3000;

	public YouTubePlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setBackgroundColor(Color.BLACK);
	}

	public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
		// Always succeeds at once, ignoring the key; the real view initializes asynchronously and
		// can call onInitializationFailure.
		listener.onInitializationSuccess(this, new Player(), false);
	}

	private class Player implements YouTubePlayer {
		private final Handler handler = new Handler(Looper.getMainLooper());
		private PlaybackEventListener playback;
		private PlayerStateChangeListener state;
		private boolean released = false;

		/**
		 * Fullscreen is ignored here, unlike the real player.
		 */
		public void setOnFullscreenListener(OnFullscreenListener listener) {
		}

		public void setFullscreen(boolean fullscreen) {
		}

		public void setPlaybackEventListener(PlaybackEventListener listener) {
			playback = listener;
		}

		public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
			state = listener;
		}

		public void setPlayerStyle(PlayerStyle style) {
		}

		public void loadVideo(String videoId) {
			state.onLoading();
			if (videoId == null || videoId.trim().isEmpty()) {
				state.onError(ErrorReason.NOT_PLAYABLE);
				return;
			}
			state.onLoaded(videoId);
			state.onVideoStarted();
			playback.onPlaying();
			handler.postDelayed(new Runnable() {
				public void run() {
					if (released)
						return;
					state.onVideoEnded();
					playback.onStopped();
				}
			}, VIDEO_MS);
		}

		public void play() {
			playback.onPlaying();
		}

		public void release() {
			released = true;
		}
	}
}
