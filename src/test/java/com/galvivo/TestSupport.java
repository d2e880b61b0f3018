package com.galvivo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waiting for the SDK's replies, which worker threads post to the main looper. */
public class TestSupport {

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
	 * Lets the replies still on their way reach the main looper before a test ends: Robolectric
	 * drops what is queued there between tests, and the SDK's singletons outlive a test.
	 */
	public static void settle() throws Exception {
		for (int i = 0; i < 30; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}
}
