/*
 * Robolectric tests that drive MainActivity through its lifecycle, with the fake microphone from
 * SoundEngineTest, and read its three text lines. They cover a full take through playback and
 * stopping on leave, the permission request path, and an AudioRecord that cannot initialise. After
 * each test, a still-resumed activity is paused and the engine's worker thread is awaited, so no
 * worker carries over into the next test.
 */
package com.agingalbum;

import static com.raldeza.touch.audio.SoundEngineTest.awaitRelease;
import static com.raldeza.touch.audio.SoundEngineTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioRecord;
import android.os.Parcel;
import android.view.ViewGroup;
import android.widget.TextView;

import com.raldeza.touch.audio.SoundEngineTest.Mic;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * An AudioRecord whose native side fails to set up, as without a usable microphone. It stands
	 * in for Robolectric's shadow, so it answers the minimum buffer size as that one does: a
	 * quarter second of 16-bit samples.
	 */
	@Implements(AudioRecord.class)
	public static class ShadowFailingAudioRecord {
		@Implementation
		protected static int native_get_min_buff_size(int sampleRate, int channelCount, int audioFormat) {
			// At 8000 Hz this returns 4000 bytes, which is 2000 samples.
			return sampleRate / 2;
		}

		@Implementation
		protected int native_setup(Object audioRecord, Object attributes, int[] sampleRate, int channelMask,
				int channelIndexMask, int audioFormat, int buffSizeInBytes, int[] session, Parcel attributionSource,
				long nativeRecordInJavaObj, int maxSharedAudioHistoryMs, int halFlags) {
			// A negative result leaves the AudioRecord uninitialised; the test then expects the
			// engine's error text on the message line.
			return -1;
		}
	}

	/**
	 * Installed per test, so every AudioRecord the engine builds reads from this mic, and
	 * mic.record holds the latest one.
	 */
	private final Mic mic = new Mic().install();
	private ActivityController<MainActivity> controller;

	/** Leaves the activity, which stops its engine. */
	@After
	public void leave() {
		// The first test calls leave itself, so when the After method runs again the activity is
		// no longer resumed and is not paused twice.
		if (controller.get().isResumed()) {
			controller.pause();
		}
		awaitRelease();
	}

	/** The screen's lines: 0 the state, 1 the volume, 2 the message. */
	private static String line(MainActivity activity, int index) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Child 0 of the content view is the LinearLayout from onCreate; index picks its TextViews
		// in the order they were added.
		return ((TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index)).getText().toString();
	}

	private static void grantRecordAudio() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
	}

	@Test
	public void startListensChangesAndPlaysTheVoiceAndStopsWhenLeft() {
		grantRecordAudio();
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		// Collects the bytes written to every AudioTrack, so the test can check that something was
		// played.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		// 20 loud reads of 50 ms give one second of voice, followed by silence.
		mic.loudReads = 20;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();

		run(100);
		assertEquals("State: RECORDING", line(activity, 0));
		// 78.79 is the volume of the mic's amplitude-8000 tone, the same value SoundEngineTest
		// expects.
		assertEquals("Volume: 78.79", line(activity, 1));

		// Gives enough time for the silence to end the take and for the changed voice to play
		// back.
		run(2500);
		assertEquals("Volume: 0.0", line(activity, 1));
		assertEquals("State: IDLE", line(activity, 0));
		// 10000 bytes is 5000 16-bit samples, or 0.625 s at 8000 Hz.
		assertTrue(played.size() > 10000);
		assertEquals("Playing: " + activity.getCacheDir() + "/cache.pcm", line(activity, 2));

		// Leaving pauses the activity, which stops the engine; awaitRelease then waits until the
		// AudioRecord has been released.
		leave();
		assertEquals(AudioRecord.STATE_UNINITIALIZED, mic.record.getState());
		// Three seconds after leaving, nothing has started the engine again.
		run(3000);
		assertEquals("State: IDLE", line(activity, 0));
	}

	@Test
	public void withoutPermissionItAsksAndStartsOnceGranted() {
		// No permission is granted here, so onCreate asks for it and onResume does not start the
		// engine.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);
		run(100);
		assertEquals("State: IDLE", line(activity, 0));
		// A null record shows that no AudioRecord was ever built.
		assertNull(mic.record);

		grantRecordAudio();
		// The test delivers the result itself after granting, in the way the system would after
		// the dialog.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_GRANTED });
		run(100);
		assertEquals("State: RECORDING", line(activity, 0));
	}

	@Test
	@Config(shadows = ShadowFailingAudioRecord.class)
	public void audioRecordThatCannotInitialiseShowsTheError() {
		grantRecordAudio();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		// The error is already on screen when setup returns, without any run of the clock.
		assertEquals("Can't initialize AudioRecord", line(activity, 2));
		assertEquals("State: IDLE", line(activity, 0));
	}
}
