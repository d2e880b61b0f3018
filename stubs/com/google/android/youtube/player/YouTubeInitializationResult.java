/* Stand-in for the YouTube Android Player API (see YouTubeBaseActivity). */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	/**
	 * The real enum has many more values.
	 */
	SUCCESS, INTERNAL_ERROR
}
