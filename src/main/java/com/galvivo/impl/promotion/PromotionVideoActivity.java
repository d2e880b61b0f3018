/*
 * Plays one YouTube video full screen and reports how playback ended to the launching activity
 * through setResult. onCreate reads the video id, developer key and close-button delays from the
 * launch intent, then initializes the YouTube player view. If that player cannot initialize,
 * playWithVideoView swaps the layout and plays a stream URL that the nested YouTubeExtractor
 * fetches from YouTube's video-info endpoint on a background thread. Once playback starts, a
 * translucent YouTubeControlDialog covers the video and reveals a close button after a delay. The
 * cancel, finish and error paths release the players, store a copy of the launch intent with a
 * "result" extra, record mResult and finish; onDestroy supplies UNDEFINED_RESULT if none did.
 */
package com.galvivo.impl.promotion;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.VideoView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.galvivo.Configuration;
import com.galvivo.base.Android;
import com.galvivo.base.Logger;
import com.galvivo.base.Property;
import com.galvivo.base.Resource;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

/**
 * Extends YouTubeBaseActivity because a YouTubePlayerView from the YouTube Android Player API has
 * to be hosted in such an activity.
 */
public class PromotionVideoActivity extends YouTubeBaseActivity {
	private static final String TAG = "PromotionVideoActivity";

	/**
	 * Values written into the "result" extra. UNDEFINED_RESULT also marks mResult as not yet
	 * reported, which is what onDestroy checks.
	 */
	public  static final int 	UNDEFINED_RESULT 	= -1;
	public  static final int 	VIDEO_PLAY_FINISHED	= 0; // video player finished
	public  static final int	VIDEO_PLAY_CANCELED = 1; // video player canceled
	public  static final int 	UNABLE_TO_PLAY 		= 2; // video player not opened

	private final Activity 			mActivity = this;					// Activity instance
	private YouTubePlayerView 		mYTPlayerView = null; 				// YouTube player view
	private YouTubeControlDialog 	mYTCtrlDialog = null;				// Control Dialog
	private YouTubePlayer 			mYTPlayer = null;					// YouTube player instance
	private String 					mYTVideoId = null;					// video id
	private String 					mYTDeveloperKey = null; 			// developer key
	/**
	 * Both delays are in milliseconds once onCreate has multiplied the seconds from the intent by
	 * 1000. The show delay is reset to 0 when the button first appears. A negative hide delay
	 * means the button is never hidden.
	 */
	private long					mDelayToShowCloseButton = -1;		// delay time to show close button
	private long					mDelayToHideCloseButton = -1;		// delay time to hide close button

	private boolean					isVideoStarted 		= false;
	private boolean					isVideoPlaying 		= false;
	private boolean					isVideoPaused  		= false;
	/**
	 * Set by onVideoEnded and cleared by onVideoStarted. onStopped uses it to tell a natural end
	 * from other stops, and onResume uses it to avoid restarting a finished video.
	 */
	private boolean					isVideoEnded   		= false;
	private boolean					isVideoStopped 		= false;

	// for playing with VideoView
	private VideoView 				mVideoView 			= null; // VideoView instance
	/**
	 * Playback position in milliseconds, saved by onPause and sought back to by onResume.
	 */
	private int 					mCurrentPosition 	= 0; 	// Current Position of VideoView

	/**
	 * Set by each reporting path right after setResult; only UNDEFINED_RESULT here makes onDestroy
	 * write a result of its own.
	 */
	private int						mResult				= UNDEFINED_RESULT;

	/**
	 * The launch intent. Each result intent is built as a copy of it, so the caller gets its own
	 * extras back alongside "result".
	 */
	Intent 							mIntent;

	YouTubePlayer.OnInitializedListener 	mOnInitializeListener 		= new YouTubePlayer.OnInitializedListener() {
		@Override public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean wasRestored) {
			// Kept so that prepareFinish, onResume and onDestroy can reach the player; whichever
			// of prepareFinish or onDestroy runs first releases it and nulls it.
			mYTPlayer = youTubePlayer; // Keep the Player

			// customized setting
			youTubePlayer.setOnFullscreenListener(mOnFullScreenListener);
			youTubePlayer.setFullscreen(true);
			// The listeners are attached before loadVideo, so the events of this video are
			// delivered to them.
			youTubePlayer.setPlaybackEventListener(mPlaybackEventListener);
			youTubePlayer.setPlayerStateChangeListener(mPlayerStateChangeListener);
			youTubePlayer.setPlayerStyle(YouTubePlayer.PlayerStyle.MINIMAL);

			youTubePlayer.loadVideo(mYTVideoId);
		}

		@Override
		public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {
			// failed to play with YouTube Player. 
			// fall back to playing with VideoView
			playWithVideoView();
		}
	};

	YouTubePlayer.OnFullscreenListener 		mOnFullScreenListener 		= new YouTubePlayer.OnFullscreenListener() {
		@Override 
		public void onFullscreen(boolean b) {
		}
	};

	YouTubePlayer.PlaybackEventListener 	mPlaybackEventListener 		= new YouTubePlayer.PlaybackEventListener() {
		@Override public void onPlaying() {
			Logger.i(TAG, "PEL::onPlaying()");
			isVideoPlaying = true;
			isVideoPaused  = false;
			isVideoStopped = false;
			// The dialog is built on the first onPlaying, and again after onPause has dismissed
			// and nulled it. It is posted to the main looper so the dialog is created on the UI
			// thread.
			if (mYTCtrlDialog == null) {
				Handler h = new Handler(getMainLooper());
				h.post(new Runnable() {
					@Override
					public void run() {
						initControlDialog();
					}
				});
			}
		}

		@Override public void onPaused() {
			Logger.i(TAG, "PEL::onPaused()");
			isVideoPlaying = false;
			isVideoPaused  = true;
		}

		@Override public void onStopped() {
			Logger.i(TAG, "PEL::onStopped()");
			isVideoPlaying = false;
			isVideoStopped = true;
			// A natural end arrives as onVideoEnded followed by onStopped, and only that order
			// reports VIDEO_PLAY_FINISHED. Any other stop just clears the playing flag.
			if (isVideoEnded) {
				Logger.i(TAG, "::PEL::onStopped() : with Video Ended");

				onFinishVideo();
			}
		}

		@Override public void onBuffering(boolean b) {
			Logger.i(TAG, "PEL::onBuffering(" + b + ")");
		}

		@Override public void onSeekTo(int i) {
			Logger.i(TAG, "PEL::onSeekTo(" + i + ")");
		}
	};

	YouTubePlayer.PlayerStateChangeListener mPlayerStateChangeListener = new YouTubePlayer.PlayerStateChangeListener() {
		@Override public void onLoading() {
			Logger.i(TAG, "PSCL::onLoading()");
		}

		@Override public void onLoaded(String s) {
			Logger.i(TAG, "PSCL::onLoaded(" + s + ")");
		}

		@Override public void onAdStarted() {
			Logger.i(TAG, "PSCL::onAdStarted()");
		}

		@Override public void onVideoStarted() {
			Logger.i(TAG, "PSCL::onVideoStarted()");
			isVideoStarted = true;
			isVideoEnded   = false;
		}

		@Override public void onVideoEnded() {
			Logger.i(TAG, "PSCL::onVideoEnded()");
			isVideoStarted = false;
			isVideoEnded   = true;
		}

		@Override public void onError(YouTubePlayer.ErrorReason errorReason) {
			Logger.i(TAG, "PSCL::onError(" + errorReason + ")");
			// The player is released before the result is set. The lowercased string form of the
			// ErrorReason becomes "errorMessage".
			prepareFinish();

			// callback to promotion android
			Intent returnIntent = new Intent(mIntent);
			returnIntent.putExtra("result", 		UNABLE_TO_PLAY);
			returnIntent.putExtra("errorMessage", 	errorReason.toString().toLowerCase());			
			mActivity.setResult(Activity.RESULT_OK, returnIntent);
			mResult = UNABLE_TO_PLAY;

			finish();
		}
	};

	// Initialize Control Dialog
	private void initControlDialog() {
		// Builds and shows the overlay; show() starts the timer that reveals the close button.
		// This must run on the main thread, which is why each caller posts it to the main looper.
		mYTCtrlDialog = new YouTubeControlDialog(mActivity);
		mYTCtrlDialog.show();
	}

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Applied before setContentView, so the layout is inflated under a full-screen theme
		// without a title bar.
		setTheme(android.R.style.Theme_NoTitleBar_Fullscreen);

		// layout
		setContentView(Resource.getLayoutId(this, "promotion_video_main"));

		mIntent = getIntent();

		// FOR: Adjust System UI Visibility
		// get uiFlags saved in Intent
		View decorView = getWindow().getDecorView();
		// Read only for the log lines below; Android.setSystemUiVisibility receives just the decor
		// view.
		int iFlags 	   = mIntent.getIntExtra("uiFlags", 0);

		Logger.i(TAG, "Ya uiFlags of this : " + decorView.getSystemUiVisibility());
		Logger.i(TAG, "Ya uiFlags from intent : " + iFlags);

		// set uiFlags
		Android.setSystemUiVisibility(decorView);

		// fetch Video ID and Developer Key from Intent
		mYTVideoId 		= mIntent.getStringExtra("videoId");
		mYTDeveloperKey = mIntent.getStringExtra("developerId");

		// delay (in seconds) to show close button
		String sShowButtonAfter = mIntent.getStringExtra("showAfter");
		// showAfter and hideAfter must be whole seconds written as decimal text, because
		// Long.valueOf throws NumberFormatException for anything else. Example: "5" gives 5000 ms,
		// while a missing or empty value gives the 3000 ms default.
		if (!TextUtils.isEmpty(sShowButtonAfter)) {
			mDelayToShowCloseButton = Long.valueOf(sShowButtonAfter) * 1000;
		} else {
			mDelayToShowCloseButton = 3 * 1000;
		}

		// delay (in seconds) to hide close button
		String sHideButtonAfter = mIntent.getStringExtra("hideAfter");
		// Without hideAfter the delay stays -1, so showCloseButton never schedules a hide and the
		// button stays up once shown.
		if (!TextUtils.isEmpty(sHideButtonAfter)) {
			mDelayToHideCloseButton = Long.valueOf(sHideButtonAfter) * 1000;
		} else {
			mDelayToHideCloseButton = -1;
		}

		// check whether valid or not
		if (TextUtils.isEmpty(mYTVideoId) || TextUtils.isEmpty(mYTDeveloperKey)) {
			prepareFinish();

			// do callback to promotion android
			Intent returnIntent = new Intent(mIntent);
			returnIntent.putExtra("result", 		UNABLE_TO_PLAY);
			returnIntent.putExtra("errorMessage", 	"invalid_parameter");			
			mActivity.setResult(Activity.RESULT_OK, returnIntent);
			mResult = UNABLE_TO_PLAY;

			finish();
			// Returning here keeps initialize from running on an activity that is already
			// finishing.
			return;
		}

		mYTPlayerView = (YouTubePlayerView)findViewById(Resource.getViewId(this, "player"));
		// Initialization is asynchronous; the listener then either loads the video or falls back
		// to playWithVideoView.
		mYTPlayerView.initialize(mYTDeveloperKey, mOnInitializeListener);
	}

	// back key is ignored
	@Override
	public void onBackPressed() {
		// There is no super call, so back does nothing and playback can only end through the close
		// button, the end of the video or an error.
		Logger.i(TAG, "onBackPressed()");
	}

	// On Cancel Video
	public void onCancelVideo() {
		// Posted to the main looper so that releasing the players, setting the result and
		// finishing run on the UI thread, whatever thread the caller is on.
		Handler h = new Handler(getMainLooper());
		h.post(new Runnable() {
			@Override
			public void run() {
				prepareFinish();

				// do callback to promotion android
				Intent returnIntent = new Intent(mIntent);
				returnIntent.putExtra("result", 		VIDEO_PLAY_CANCELED);
				mActivity.setResult(Activity.RESULT_OK, returnIntent);
				mResult = VIDEO_PLAY_CANCELED;

				finish();
			}
		});
	}

	// On Finish Video 
	public void onFinishVideo() {
		// Called from the end callbacks of both players. Like onCancelVideo, it posts the release,
		// the result and finish to the main looper.
		Handler h = new Handler(getMainLooper());

		h.post(new Runnable() {
			@Override
			public void run() {
				prepareFinish();

				// do callback to promotion android
				Intent returnIntent = new Intent(mIntent);
				returnIntent.putExtra("result", 		VIDEO_PLAY_FINISHED);
				mActivity.setResult(Activity.RESULT_OK, returnIntent);
				mResult = VIDEO_PLAY_FINISHED;

				finish();
			}
		});
	}

	/**
	 * prepare to finish
	 */
	private void prepareFinish() {
		// Releases whichever player is active and nulls it, so a second call, or the later checks
		// in onDestroy, find nothing left to release.
		if (mYTPlayer != null) {
			mYTPlayer.release();
			mYTPlayer = null;
		}

		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView = null;
		}
	}

	@Override
	protected void onPause() {
		Logger.i(TAG, "onPause()");

		// The dialog is dismissed, which cancels its timers, and then nulled so the next onPlaying
		// or onPrepared builds a fresh one.
		if (mYTCtrlDialog != null) {
			mYTCtrlDialog.dismiss();
			mYTCtrlDialog = null;
		}

		if (mVideoView != null) {
			// The position is captured before pausing so that onResume can seek back to it.
			mCurrentPosition = mVideoView.getCurrentPosition();
			mVideoView.pause();
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		Logger.i(TAG, "onResume()");

		// YouTube Player
		if (mYTPlayer != null) {
			// An ended video is left alone; otherwise play() resumes it after the activity
			// returns.
			if (isVideoEnded == false) {
				Logger.i(TAG, "::onResume() : mYTPlayer's video is not ended. Try to play.");
				mYTPlayer.play();
			} else {
				Logger.i(TAG, "::onResume() : mYTPlayer's video is ended. Do nothing.");
			}			
		}

		// VideoView player
		if (mVideoView != null) {
			mVideoView.seekTo(mCurrentPosition);
			mVideoView.start();
		}
	}

	@Override
	protected void onDestroy() {
		Logger.i(TAG, "onDestroy()");

		// for YouTube Player
		if (mYTPlayer != null) {
			mYTPlayer.release();
			mYTPlayer = null;
		}

		// for VideoView
		if (mVideoView != null) {
			mVideoView.stopPlayback();
			mVideoView = null;
		}

		// check if callback to promotion android has done or not
		if (mResult == UNDEFINED_RESULT) {
			Intent returnIntent = new Intent(mIntent);
			returnIntent.putExtra("result", 		UNDEFINED_RESULT);
			mActivity.setResult(Activity.RESULT_OK, returnIntent);
		}

		super.onDestroy();
	}

	/**
	 * Play Video with VideoView
	 */
	private void playWithVideoView() {
		// inflate layout("promotion_video_main" -> "promotion_video_sub")
		setContentView(Resource.getLayoutId(this, "promotion_video_sub"));

		// The id lookup targets the sub layout that was just set, so it must follow
		// setContentView.
		mVideoView = (VideoView)findViewById(Resource.getViewId(this, "vv_youtube"));

		// Video Player Listeners
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				Logger.i(TAG, "::OCL::onCompletion(MediaPlayer)");
				// A completed stream counts as a finished video, the same as the YouTube end path.
				onFinishVideo();
			}
		});

		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
				Logger.i(TAG, "::OCL::onError(MediaPlayer, what(" + what + "), extra(" + extra + "))");

				prepareFinish();

				// callback to promotion android
				Intent returnIntent = new Intent(mIntent);
				returnIntent.putExtra("result", 		UNABLE_TO_PLAY);
				returnIntent.putExtra("errorMessage",	"mediaplayer_error");
				mActivity.setResult(Activity.RESULT_OK, returnIntent);
				mResult = UNABLE_TO_PLAY;

				finish();
				// Returning true tells VideoView the error was handled here, so it shows no error
				// dialog of its own.
				return true;
			}
		});

		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mediaPlayer) {
				// The overlay is created once the stream is prepared; this is the VideoView
				// counterpart of onPlaying.
				if (mYTCtrlDialog == null) {
					Handler h = new Handler(getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							initControlDialog();
						}
					});
				}
			}
		});

		// Extraction runs on its own thread and calls back on the main looper, so the listener
		// below can touch the VideoView directly.
		YouTubeExtractor yte = new YouTubeExtractor(mYTVideoId);
		yte.startExtracting(new YouTubeExtractor.YouTubeExtractorListener() {
			@Override
			public void onSuccess(YouTubeExtractor.YouTubeExtractorResult ytr) {
				Uri uri = ytr.getVideoUri();
				// The URI is null when no preferred stream was found: nothing can play.
				if (uri == null) {
					onUnableToPlay("no_video_stream");
					return;
				}
				mVideoView.setVideoURI(uri);
				mVideoView.start();
			}

			@Override
			public void onFailure(Error error) {
				// Network errors, parse errors and missing-field exceptions all arrive here,
				// wrapped in an Error.
				onUnableToPlay("youtube_extractor_error");
			}
		});		
	}

	/**
	 * Reports that the video can't be played, with the error message, and finishes.
	 */
	private void onUnableToPlay(String errorMessage) {
		// Both callers are extractor callbacks delivered on the main looper, so this runs on the
		// UI thread.
		prepareFinish();

		// callback to promotion android
		Intent returnIntent = new Intent(mIntent);
		returnIntent.putExtra("result", 		UNABLE_TO_PLAY);
		returnIntent.putExtra("errorMessage",	errorMessage);
		mActivity.setResult(Activity.RESULT_OK, returnIntent);
		mResult = UNABLE_TO_PLAY;

		finish();
	}

	/**
	 * Embedded Custom Major YouTubeExtractor Class
	 */
	private static final class YouTubeExtractor {
		/**
		 * Joins the status, reason and error code lines in the exception message.
		 */
		private static final String 	LINE_SEPARATOR 			= "\n";

		// Hard-coded
		public	static final int 		YOUTUBE_VIDEO_QUALITY_SMALL_240		= 36;
		/**
		 * Itag keys that are matched against the "itag" field of each stream;
		 * mPreferredVideoQualities sets the order in which they are tried.
		 */
		public	static final int		YOUTUBE_VIDEO_QUALITY_HD_720		= 22;
		public  static final int 		YOUTUBE_VIDEO_QUALITY_MEDIUM_360 	= 18;
		public	static final int		YOUTUBE_VIDEO_QUALITY_HD_1080		= 37;

		// Instance members
		private boolean 				mCancelled;
		private final String 			mVideoIdentifier;
		private HttpsURLConnection 		mConnection;
		/**
		 * Candidate el values. Each startExtracting call uses the head of the list, and the empty
		 * entry means no el parameter is added.
		 */
		private final List<String> 		mElFields;
		/**
		 * Searched in order and the first match wins. The constructor's default tries MEDIUM_360,
		 * then SMALL_240, HD_720 and HD_1080.
		 */
		private List<Integer> 			mPreferredVideoQualities;

		public List<Integer> getPreferredVideoQualities() {
			return mPreferredVideoQualities;
		}

		/**
		 * No check is done here when video qualities are changed.
		 * 
		 * @param preferredVideoQualities
		 */
		public void setPreferredVideoQualities(List<Integer> preferredVideoQualities) {
			// Stored as given; getYouTubeResult iterates it, so it must not be null.
			mPreferredVideoQualities = preferredVideoQualities;
		}

		/**
		 * Extractor Listener
		 */
		public interface YouTubeExtractorListener {
			public void onSuccess(YouTubeExtractorResult ytr);
			public void onFailure(Error error);
		}

		/**
		 * Constructor
		 * 
		 * @param videoIdentifier
		 */
		public YouTubeExtractor(String videoIdentifier) {
			mVideoIdentifier 			= videoIdentifier;

			// Wrapped in an ArrayList because startExtracting removes from it, and the fixed-size
			// list from Arrays.asList would reject that.
			mElFields 					= new ArrayList<String>(Arrays.asList("embedded", "detailpage", "vevo", ""));

			// initialize preferred video quality list
			mPreferredVideoQualities 	= Arrays.asList(YOUTUBE_VIDEO_QUALITY_MEDIUM_360, 
				YOUTUBE_VIDEO_QUALITY_SMALL_240, YOUTUBE_VIDEO_QUALITY_HD_720, 
				YOUTUBE_VIDEO_QUALITY_HD_1080);
		}

		/**
		 * Start Extracting
		 * 
		 * @param listener
		 */
		public void startExtracting(final YouTubeExtractorListener listener) {
			// el field...
			String elField 		 = mElFields.get(0);
			// Example: "embedded" becomes "&el=embedded", while the empty entry adds nothing.
			if (elField.length() > 0) {
				elField = "&el=" + elField;
			}
			// Removing the head makes a second call on the same extractor use the next el value.
			// After four calls, get(0) throws IndexOutOfBoundsException.
			mElFields.remove(0);

			// detect language
			String lang = Locale.getDefault().getLanguage();

			// make url - link
			final String link = String.format("https://www.youtube.com/get_video_info?video_id=%s%s&ps=default&eurl=&gl=US&hl=%s", mVideoIdentifier, elField, lang);

			// HandlerThread
			HandlerThread youtubeExtractorThread = new HandlerThread("YouTubeExtractorThread", Process.THREAD_PRIORITY_BACKGROUND);
			// Each call gets a fresh HandlerThread that runs the single network task; the finally
			// block quits it when that task ends, whatever the outcome.
			youtubeExtractorThread.start();

			// Handlers
			final Handler youtubeExtractorHandler = new Handler(youtubeExtractorThread.getLooper());
			// Results are delivered on the main looper, whichever thread called startExtracting.
			final Handler listenerHandler  		  = new Handler(Looper.getMainLooper());

			youtubeExtractorHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						// open connection
						mConnection = (HttpsURLConnection) new URL(link).openConnection();
						// The locale's language goes into both the hl parameter and the
						// Accept-Language header.
						mConnection.setRequestProperty("Accept-Language", lang);

						// read stream
						BufferedReader br = new BufferedReader(new InputStreamReader(mConnection.getInputStream()));
						StringBuilder sb  = new StringBuilder();
						String line;
						// Line breaks are dropped because the body is parsed as one &-separated
						// query string. A cancel stops the read early.
						while ((line = br.readLine()) != null && !mCancelled) {
							sb.append(line);
						}
						br.close();

						// check if cancelled or not
						if (!mCancelled) {
							// Parse errors thrown here, including YouTubeExtractorException, fall
							// to the catch below and reach the listener through onFailure.
							final YouTubeExtractorResult result = getYouTubeResult(sb.toString());
							
							// post to listener
							listenerHandler.post(new Runnable() {
								@Override
								public void run() {
									// Checked again on the main thread, because a cancel can
									// arrive after the post.
									if (!mCancelled && listener != null) {
										listener.onSuccess(result);
									}
								}
							});
						}
					} catch (final Exception e) {
						// error
						listenerHandler.post(new Runnable() {
							@Override
							public void run() {
								if (!mCancelled && listener != null) {
									listener.onFailure(new Error(e));
								}
							}
						});
					} finally {
						// Disconnects whether the read succeeded or failed. mConnection is null
						// here only when building the URL or opening the connection threw.
						if (mConnection != null) {
							mConnection.disconnect();
						}
						youtubeExtractorThread.quit();
					}
				}
			});
		}

		/**
		 * Cancel
		 */
		public void cancelExtracting() {
			mCancelled = true;
		}

		/**
		 * Get String -> HashMap by Key-Value delimited by &
		 * 
		 * @param query
		 * @param charEncoding
		 * @return
		 * @throws UnsupportedEncodingException
		 */
		private static HashMap<String, String> getQueryMap(String query, String charEncoding) throws UnsupportedEncodingException {
			HashMap<String, String> map = new HashMap<String, String>();
			// Example: "a=1&b=x%20y&c" gives {a=1, b=x y}. Fields such as "c", "a=" or "a=b=c" do
			// not split into exactly two parts and are skipped, and a later duplicate key
			// overwrites the earlier one. URLDecoder already turns '+' into a space; the replace
			// also turns a decoded %2B into a space.
			String[] fields = query.split("&");
			for (String field : fields) {
				String[] pair = field.split("=");
				if (pair.length == 2) {
					String key = pair[0];
					String val = URLDecoder.decode(pair[1], charEncoding).replace('+', ' ');
					map.put(key, val);
				}
			}
			return map;
		}

		/**
		 * Parses the video info into a result with video and thumbnail URIs
		 * 
		 * @param videoInfo
		 * @return
		 * @throws UnsupportedEncodingException
		 * @throws YouTubeExtractorException
		 */
		private YouTubeExtractorResult getYouTubeResult(String videoInfo) throws UnsupportedEncodingException, YouTubeExtractorException {
			// video info
			HashMap<String, String> video = getQueryMap(videoInfo, "UTF-8");
			// Stays null when no stream matches a preferred itag; the activity reports that case
			// as "no_video_stream".
			Uri videoUri = null;

			// A response without the stream map is treated as an error. Its status, reason and
			// errorcode fields go into the exception message, and missing fields print as null.
			if (video.containsKey("url_encoded_fmt_stream_map")) {
				List<String> streamQueries =  new ArrayList<String>(Arrays.asList(video.get("url_encoded_fmt_stream_map").split(",")));
				if (video.containsKey("adaptive_fmts")) {
					streamQueries.addAll(Arrays.asList(video.get("adaptive_fmts").split(",")));
				}

				SparseArray<String> streamLinks = new SparseArray<String>();

				// Both stream lists (the adaptive one when present) are merged and keyed by itag. A
				// later entry with the same itag overwrites an earlier one. Only streams with a known
				// MIME type and a signature parameter are kept.
				for (String streamQuery : streamQueries) {
					HashMap<String, String> stream = getQueryMap(streamQuery, "UTF-8");
					// The MIME type is the part of type before the first ';'. A stream with no
					// type or no itag throws, which aborts the whole parse.
					String type = stream.get("type").split(";")[0];
					String url = stream.get("url");

					// hasMimeType checks the type against MimeTypeMap's known MIME types, and a
					// stream without a url is skipped.
					if (url != null && MimeTypeMap.getSingleton().hasMimeType(type)) {
						String signature = stream.get("sig");
						if (signature != null) {
							// A separate sig field is appended as a signature parameter so the
							// check below finds it; a url that already carries signature passes
							// without one.
							url += "&signature=" + signature;
						}

						// The whole url is parsed as a query, and only the presence of the
						// signature key matters here.
						HashMap<String, String> parametersMap = getQueryMap(url, "UTF-8");
						boolean hasSignature = parametersMap.containsKey("signature");
						if (hasSignature) {
							streamLinks.put(Integer.parseInt(stream.get("itag")), url);
						}
					}
				}

				// find preferred video quality url
				for (Integer videoQuality : mPreferredVideoQualities) {
					// Example: with streams for itags 22 and 36, the default order finds nothing
					// at 18 and then picks 36.
					String streamLink = streamLinks.get(videoQuality, null);
					if (streamLink != null) {
						streamLink = streamLinks.get(videoQuality);
						videoUri   = Uri.parse(streamLink);
						break;
					}
				}

				// bitmap uris
				Uri mediumThumbUri 	= video.containsKey("iurlmq")  	? Uri.parse(video.get("iurlmq"))  	: null;
				Uri highThumbUri 	= video.containsKey("iurlhq") 	? Uri.parse(video.get("iurlhq"))  	: null;
				Uri defaultThumbUri = video.containsKey("iurl") 	? Uri.parse(video.get("iurl")) 		: null;
				Uri standardThumbUri= video.containsKey("iurlsd") 	? Uri.parse(video.get("iurlsd")) 	: null;

				// return
				return new YouTubeExtractorResult(videoUri, mediumThumbUri, highThumbUri, defaultThumbUri, standardThumbUri);
			} else {
				throw new YouTubeExtractorException("Status: " + video.get("status") + LINE_SEPARATOR + 
					"Reason: " + video.get("reason") + LINE_SEPARATOR + "Error code: " + video.get("errorcode"));
			}
		}

		/**
		 * Custom Exception
		 */
		public final class YouTubeExtractorException extends Exception {
			public YouTubeExtractorException(String detailMessage) {
				super(detailMessage);
			}
		}

		/**
		 * Result
		 */
		public static final class YouTubeExtractorResult {
			/**
			 * Immutable holder in which any of the URIs may be null.
			 */
			private final Uri mVideoUri;
			private final Uri mMediumThumbUri;
			private final Uri mHighThumbUri;
			private final Uri mDefaultThumbUri;
			private final Uri mStandardThumbUri;

			/**
			 * Constructor
			 * 
			 * @param videoUri
			 * @param mediumThumbUri
			 * @param highThumbUri
			 * @param defaultThumbUri
			 * @param standardThumbUri
			 */
			private YouTubeExtractorResult(Uri videoUri, Uri mediumThumbUri, Uri highThumbUri, Uri defaultThumbUri, Uri standardThumbUri) {
				mVideoUri 	= videoUri;
				mMediumThumbUri = mediumThumbUri;
				mHighThumbUri = highThumbUri;
				mDefaultThumbUri = defaultThumbUri;
				mStandardThumbUri = standardThumbUri;
			}

			/**
			 * Get Video URI
			 * @return
			 */
			public Uri getVideoUri() {
				return mVideoUri;
			}

			/**
			 * Get Medium Thumbnail URI
			 * @return
			 */
			public Uri getMediumThumbUri() {
				return mMediumThumbUri;
			}

			/**
			 * Get High Thumbnail URI
			 * @return
			 */
			public Uri getHighThumbUri() {
				return mHighThumbUri;
			}

			/**
			 * Get Default Thumbnail URI
			 * @return
			 */
			public Uri getDefaultThumbUri() {
				return mDefaultThumbUri;
			}

			/**
			 * Get Standard Thumbnail URI
			 * @return
			 */
			public Uri getStandardThumbUri() {
				return mStandardThumbUri;
			}
		}
	}

	/**
	 * Custom Control Dialog
	 */
	public class YouTubeControlDialog extends Dialog {
		/**
		 * The context passed in; the close-button view and bitmap lookups are resolved against it.
		 */
		private	Context 	mParentContext  		= null;
		/**
		 * Both timers run their tasks on Timer threads, and each task only posts to the main
		 * looper, where the views are changed.
		 */
		Timer 				showCloseButtonTimer;
		ImageView 			ivCloseButton;
		Timer				hideCloseButtonTimer;

		/**
		 * Constructor
		 * @param context
		 */
		public YouTubeControlDialog(@NonNull Context context) {
			// The translucent, untitled theme lets the video show beneath this full-screen
			// overlay.
			super(context, android.R.style.Theme_Translucent_NoTitleBar);

			// keep parent context
			mParentContext = context;

			// disable cancel
			setCancelable(false);

			// Applies the same system UI handling as the activity, since the dialog window has its
			// own decor view.
			Android.setSystemUiVisibility(getWindow().getDecorView());

			// set content
			setContentView(Resource.getLayoutId(context, "promotion_video_control_dialog"));
		}

		@Override
		public void dismiss() {
			// stop show button timer
			if (showCloseButtonTimer != null) {
				// cancel stops pending tasks and purge drops them from the queue. A task already
				// posted to the main looper can still run afterwards.
				showCloseButtonTimer.cancel();
				showCloseButtonTimer.purge();
				showCloseButtonTimer = null;
			}

			// stop hide button timer
			if (hideCloseButtonTimer != null) {
				hideCloseButtonTimer.cancel();
				hideCloseButtonTimer.purge();
				hideCloseButtonTimer = null;
			}

			super.dismiss();
		}

		/**
		 * on Show Dialog
		 */
		@Override
		public void show() {
			super.show();

			// start a timer to show close button
			showCloseButtonTimer = new Timer();
			TimerTask timerTask  = new TimerTask() {
				@Override
				public void run() {
					Handler h = new Handler(getMainLooper());
					h.post(new Runnable() {
						@Override
						public void run() {
							showCloseButton();
							// Zero marks the initial delay as passed. Taps on the dialog can then
							// reveal the button, and a dialog recreated after onResume schedules
							// it with no delay.
							mDelayToShowCloseButton = 0;
						}
					});
				}
			};

			// delay to show close button
			if (!Property.getInstance().isLoaded()) {
				// Properties are loaded on demand before the start time is read.
				Property.getInstance().loadProperties(Configuration.getContext());
			}

			// Falls back to the current time, which makes the elapsed time about zero so the full
			// delay applies.
			String sStartedAt 	= Property.getInstance().getValue("promotion.video_promotion_start_at", String.valueOf(System.currentTimeMillis()));
			long   lStartedAt 	= Long.valueOf(sStartedAt);
			long   lNow 		= System.currentTimeMillis();
			long   lDiffTime 	= lNow - lStartedAt;
			long   lDelayTime 	= 0;

			// Example: showAfter 5 with a start time 2000 ms ago gives a 3000 ms delay. A start
			// 6000 ms ago exceeds the delay, so lDelayTime stays 0 and the button shows at once. A
			// delay already at 0 passes through the else branch unchanged.
			if (0 < mDelayToShowCloseButton) {
				// if delay time is set, subtract the time already elapsed
				if (mDelayToShowCloseButton >= lDiffTime) {
					lDelayTime = mDelayToShowCloseButton - lDiffTime;
				}
			} else { 
				lDelayTime = mDelayToShowCloseButton;
			}

			showCloseButtonTimer.schedule(timerTask, lDelayTime);
		}

		/** 
		 * Show Close Button
		 */
		public void showCloseButton() {
			// The view, the scaled bitmap and the touch listener are set up once; later calls only
			// make the button visible again.
			if (ivCloseButton == null) {
				// view find
				ivCloseButton = (ImageView)findViewById(Resource.getViewId(mParentContext, "iv_close_button"));

				Bitmap bmCloseButton = BitmapFactory.decodeResource(mParentContext.getResources(), Resource.getDrawableId(mParentContext, "hive_promotion_btn_native_x"));
				int originalWidth  = bmCloseButton.getWidth();
				int originalHeight = bmCloseButton.getHeight();
				// Scales to 4/7 of the bitmap's pixel size, read as dp. Example: a 70 px bitmap
				// gives 40, which becomes 80 px at density 2.0. The int division happens before
				// the conversion, so 50 gives 28.
				int width  = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, originalWidth  * 4 / 7, getResources().getDisplayMetrics());
				int height = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, originalHeight * 4 / 7, getResources().getDisplayMetrics());

				bmCloseButton = Bitmap.createScaledBitmap(bmCloseButton, width, height, true);
				ivCloseButton.setImageBitmap(bmCloseButton);

				// set on touch listener
				ivCloseButton.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						// Only the release of the touch cancels the video. Returning true consumes
						// every event, so the touch never reaches the dialog's onTouchEvent.
						if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
							onCancelVideo();
						}
						return true;
					}
				});
			}

			ivCloseButton.setVisibility(View.VISIBLE);

			// FOR: hideCloseButton with delay (a negative delay keeps the button shown)
			if (hideCloseButtonTimer == null && mDelayToHideCloseButton >= 0) {
				hideCloseButtonTimer = new Timer();
				TimerTask timerTask  = new TimerTask() {
					@Override
					public void run() {
						Handler h = new Handler(getMainLooper());
						h.post(new Runnable() {
							@Override
							public void run() {
								hideCloseButton();
							}
						});
					}
				};

				hideCloseButtonTimer.schedule(timerTask, mDelayToHideCloseButton);
			}
		}

		/**
		 * Hide Close Button
		 */
		public void hideCloseButton() {
			// ivCloseButton is set by showCloseButton, which always runs before a hide is
			// scheduled.
			ivCloseButton.setVisibility(View.GONE);

			// cancel hiding timer (already gone when the dialog was dismissed after this task was
			// posted)
			if (hideCloseButtonTimer != null) {
				hideCloseButtonTimer.cancel();
				hideCloseButtonTimer.purge();
				hideCloseButtonTimer = null;
			}
		}

		/**
		 * On Touch event
		 * @param event
		 * @return
		 */
		@Override
		public boolean onTouchEvent(@NonNull MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Logger.i(TAG, "Video Area Touched");
				// Taps reveal the button only once the show task has set the delay to zero. Every
				// touch is consumed here.
				if (mDelayToShowCloseButton <= 0) {
					showCloseButton();
				}
			}

			return true;
		}
	}
}
