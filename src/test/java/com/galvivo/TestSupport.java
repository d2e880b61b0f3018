/*
 * Helpers shared by the SDK tests: waiting on the main looper, starting a game activity the way a
 * game starts the SDK, a guest sign-in, a depth-first view search and a link click inside a web
 * view. Replies are posted to the main looper, which Robolectric runs only when it is idled, so
 * each wait idles it before checking. settle runs at the end of every test so that posted work
 * does not leak into the next test's singletons.
 */
package com.galvivo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.galvivo.Auth;
import com.galvivo.base.Property;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Waiting for the SDK's replies, which worker threads post to the main looper. */
public class TestSupport {

	/**
	 * Polls up to 1000 times, idling the looper and then sleeping 10 ms each round, so a wait
	 * lasts about ten seconds at most. A last check after the loop fails the test with "timed out
	 * waiting for" and the given name.
	 */
	public static void await(String what, Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(10);
		}
		assertTrue("timed out waiting for " + what, condition.call());
	}

	/**
	 * A game's activity, started as a game starts the SDK: the permissions that the SDK asks for
	 * granted, then HiveActivity.onCreate.
	 */
	public static Activity startGame() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_CONTACTS);
		// setup takes the plain activity to resumed before HiveActivity.onCreate sees it.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		HiveActivity.onCreate(activity, null);
		// Properties are loaded with the activity as context only after onCreate.
		Property.getInstance().loadProperties(activity);
		return activity;
	}

	/** Initializes the SDK and logs in as a guest, as a game would; the guest's account. */
	public static Auth.Account signInAsGuest() throws Exception {
		// reply[0] holds initialize's result and reply[1] holds the account. A login that fails
		// with a null account therefore ends in the timeout, not in a null return.
		final Object[] reply = new Object[2];
		Auth.initialize((result, init) -> reply[0] = result);
		await("initialize", () -> reply[0] != null);
		Auth.login(Auth.LoginType.GUEST, (result, type, account, selected) -> reply[1] = account);
		await("the guest login", () -> reply[1] != null);
		return (Auth.Account) reply[1];
	}

	/** The first view of the type under root, depth first. */
	public static <T extends View> T find(View root, Class<T> type) {
		// The root itself is checked first, then its children in index order, each searched fully
		// before the next; null when nothing under root matches.
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** A page in the web view opens the link, as a click on it would. */
	public static void openLink(WebView webView, String link) {
		// The client's shouldOverrideUrlLoading is called directly: nothing is loaded, the client
		// handles the link as it would a click, and its return value is ignored.
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link);
	}

	/**
	 * Lets the replies still on their way reach the main looper before a test ends: Robolectric
	 * drops what is queued there between tests, and the SDK's singletons outlive a test.
	 */
	public static void settle() throws Exception {
		// Thirty rounds of idling and a 10 ms sleep, about 300 ms in all, with no condition to end
		// early.
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
