/*
 * Shows a sound engine's state, volume and messages in three stacked text views, and runs the
 * engine only while the activity is in the foreground and microphone permission is held. onCreate
 * builds the views and the engine and registers callbacks that pass every update through show to
 * the UI thread. onResume, or a granted permission result, starts the engine, and onPause stops
 * it. A static reference to the activity on screen lets playSoundJni, called from a worker thread,
 * reach the message view.
 */
package com.agingalbum;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.raldeza.touch.audio.SoundEngine;
import com.raldeza.touch.audio.SoundEngine.EngineState;

/**
 * The launcher activity: builds the SoundEngine, listens while in the foreground and shows the
 * engine's state, the current volume, the file being played and any error.
 */
public class MainActivity extends Activity {

	/**
	 * Matched in onRequestPermissionsResult so that only this request's answer starts the engine.
	 */
	private static final int REQUEST_RECORD_AUDIO = 1;

	/** The activity on screen, for playSoundJni; null when there is none. */
	private static MainActivity sCurrent;

	private SoundEngine mEngine;
	private TextView mStateView;
	private TextView mVolumeView;
	private TextView mMessageView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		mStateView = new TextView(this);
		mVolumeView = new TextView(this);
		mMessageView = new TextView(this);
		layout.addView(mStateView);
		layout.addView(mVolumeView);
		layout.addView(mMessageView);
		setContentView(layout);
		// Set before the engine exists, so playSoundJni can find this activity as soon as playback
		// can begin.
		sCurrent = this;

		mEngine = new SoundEngine(this);
		mEngine.setEngineCallBacks(new SoundEngine.SoundEngineCallbacks() {
			@Override
			public void onBeginRecord() {}

			@Override
			public void onEndRecord() {}

			@Override
			public void onBeginPlaying() {}

			@Override
			public void onEndPlaying() {}

			@Override
			public void onVolumeChanged(double volume) {
				show(mVolumeView, "Volume: " + volume);
			}

			@Override
			public void onEngineStateChanged(EngineState state) {
				show(mStateView, "State: " + state);
			}

			@Override
			public void onError(String msg) {
				show(mMessageView, msg);
			}
		});

		// Without permission, onResume will not start the engine, so the start happens in
		// onRequestPermissionsResult once the user grants it.
		if (!mayRecord()) {
			requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, REQUEST_RECORD_AUDIO);
		}
	}

	private boolean mayRecord() {
		return checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Checked on every resume, because permission can be withdrawn while the activity is in
		// the background.
		if (mayRecord()) {
			mEngine.startEngine();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// grantResults can be empty when the request is interrupted. Only the first entry is
		// checked because only one permission is asked for.
		if (requestCode == REQUEST_RECORD_AUDIO && grantResults.length > 0
				&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			mEngine.startEngine();
		}
	}

	@Override
	protected void onPause() {
		mEngine.stopEngine();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Cleared only if it still points here, so a newer instance that has already set sCurrent
		// keeps its place.
		if (sCurrent == this) {
			sCurrent = null;
		}
		super.onDestroy();
	}

	/** Callbacks also come from the engine's worker thread, so views change on the UI thread. */
	private void show(final TextView view, final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				view.setText(text);
			}
		});
	}

	/**
	 * Called by SoundEngine's PlayThread, on its worker thread, just before the changed voice plays:
	 * names the file on screen.
	 */
	public static void playSoundJni(String path) {
		// Read once into a local, so the field being cleared by onDestroy between the check and
		// the use cannot cause a null dereference.
		MainActivity activity = sCurrent;
		if (activity != null) {
			activity.show(activity.mMessageView, "Playing: " + path);
		}
	}
}
