/*
 * Hosts the SDK in a test game. Every lifecycle and result callback of the activity is forwarded
 * to HiveActivity, and callEngine, the engine side of ICallEngine, records each plugin reply for
 * ExampleLauncher to wait on. Start-up callbacks call super first and HiveActivity after; teardown
 * callbacks do the reverse, so the SDK always sees an activity that is already up or still up.
 */
package example.game;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galvivo.HiveActivity;
import com.galvivo.plugin.ICallEngine;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part of a game: its activity hands every callback to HiveActivity, and its engine
 * bridge prints each reply that the SDK's plugins send.
 */
public class GameActivity extends Activity implements ICallEngine {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		HiveActivity.onCreate(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		HiveActivity.onStart(this);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		HiveActivity.onRestart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		HiveActivity.onResume(this);
	}

	@Override
	protected void onPause() {
		// HiveActivity goes first on the way down, while the activity is still resumed.
		HiveActivity.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		HiveActivity.onStop(this);
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		HiveActivity.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces what getIntent() returns, so code that reads the activity's intent later sees
		// the link rather than the launch intent.
		setIntent(intent);
		HiveActivity.onNewIntent(this, intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		HiveActivity.onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		HiveActivity.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
	}

	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		HiveActivity.onConfigurationChanged(this, newConfig);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		HiveActivity.onWindowFocusChanged(this, hasFocus);
	}

	/** The replies that the engine got, oldest first. */
	public final List<String> replies = new CopyOnWriteArrayList<String>();

	/** The engine's side of the bridge: here, the reply is kept and printed. */
	@Override
	public void callEngine(String target, String json) {
		// CopyOnWriteArrayList lets the test thread read the size and the last element while
		// replies are appended, without locking; duplicate replies are kept and each one counts.
		replies.add(json);
		System.out.println("[engine] " + target + " <- " + json);
	}
}
