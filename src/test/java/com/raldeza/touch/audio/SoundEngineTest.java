/*
 * Robolectric tests that drive SoundEngine with Mic, a fake microphone behind every AudioRecord,
 * and step the fake clock with run, so the main looper and the engine's worker looper advance
 * together. The callbacks log events and volumes into lists that are safe across threads, and
 * ShadowAudioTrack collects the played bytes. The tests cover a full take that is changed, cached
 * and played back; the 15-second cap; a level too quiet to start a take; and pause, start and
 * stop, including a stop and start in quick succession. Mic, run and awaitRelease are shared with
 * MainActivityTest.
 */
package com.raldeza.touch.audio;

import static com.dalvedor.jni.SoundTouchTest.RATE;
import static com.dalvedor.jni.SoundTouchTest.frequency;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.Uninterruptibles;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SoundEngineTest {

	/**
	 * The one microphone of every AudioRecord: 50 ms reads of a 400 Hz tone, loud for loudReads
	 * reads and then at quietAmplitude; nothing once its AudioRecord is not recording.
	 */
	public static class Mic implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * The most recent AudioRecord built, set by the source provider in install.
		 */
		public AudioRecord record;
		public int loudReads = Integer.MAX_VALUE;
		public double quietAmplitude = 0;
		/**
		 * reads counts calls so loudness can switch. samples runs on across reads, so the sine
		 * continues without a jump.
		 */
		private int reads, samples;

		public Mic install() {
			ShadowAudioRecord.setSourceProvider(audioRecord -> {
				record = audioRecord;
				return this;
			});
			return this;
		}

		@Override
		public int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
			// A stopped or paused AudioRecord gets no samples, as the return of 0 shows.
			if (record.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				return 0;
			}
			// Post-increment: reads 0 to loudReads − 1 are loud; with loudReads 20, that is one
			// second.
			double amplitude = (reads++ < loudReads) ? 8000 : quietAmplitude;
			// At most 400 samples per read: 50 ms at 8000 Hz.
			int count = Math.min(size, RATE / 20);
			for (int i = 0; i < count; i++, samples++) {
				data[offset + i] = (short) (amplitude * Math.sin(2 * Math.PI * 400 * samples / RATE));
			}
			return count;
		}
	}

	/** Runs the fake clock on ms milliseconds, the main looper and the engine's worker with it. */
	public static void run(long ms) {
		// Works in 10 ms steps. Each step moves the main looper's clock on and idles every other
		// looper, so tasks on the worker run as soon as they are due.
		for (long t = 0; t < ms; t += 10) {
			ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
			for (Looper looper : ShadowLooper.getAllLoopers()) {
				try {
					// The main looper is left out here because it was already advanced just above.
					if (looper != Looper.getMainLooper()) {
						shadowOf(looper).idle();
					}
				} catch (IllegalStateException quit) {
					// stopEngine's release quit the worker: awaitRelease waits for it.
				}
			}
		}
	}

	/** After stopEngine: waits until the worker has run the release and ended. */
	public static void awaitRelease() {
		// One step lets the worker pick up the release; the join then waits up to 10 s for the
		// thread named collect-thread to end.
		run(10);
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("collect-thread")) {
				Uninterruptibles.joinUninterruptibly(thread, 10, TimeUnit.SECONDS);
			}
		}
	}

	/** Filled from the main looper and from the worker. */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final List<Double> volumes = new CopyOnWriteArrayList<>();
	private final ByteArrayOutputStream played = new ByteArrayOutputStream();
	private final Mic mic = new Mic().install();
	/**
	 * Times from the fake clock, used to measure the length of a take.
	 */
	private long beginRecordTime, endRecordTime;
	private SoundEngine engine;

	@Before
	public void buildEngine() {
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> played.write(data, 0, data.length));
		engine = new SoundEngine(RuntimeEnvironment.getApplication());
		engine.setEngineCallBacks(new SoundEngine.SoundEngineCallbacks() {
			public void onBeginRecord() {
				events.add("beginRecord");
				beginRecordTime = SystemClock.uptimeMillis();
			}

			public void onEndRecord() {
				events.add("endRecord");
				endRecordTime = SystemClock.uptimeMillis();
			}

			public void onBeginPlaying() {
				events.add("beginPlaying");
			}

			public void onEndPlaying() {
				events.add("endPlaying");
			}

			public void onVolumeChanged(double volume) {
				volumes.add(volume);
			}

			public void onEngineStateChanged(SoundEngine.EngineState state) {
				events.add(state.name());
			}

			public void onError(String msg) {
				events.add(msg);
			}
		});
	}

	@After
	public void stopEngine() {
		engine.stopEngine();
		awaitRelease();
	}

	@Test
	public void takeIsChangedWrittenToCacheAndPlayedBack() throws Exception {
		mic.loudReads = 20;
		engine.startEngine();
		// Stops at endPlaying, or after four seconds of fake time.
		for (int t = 0; t < 4000 && !events.contains("endPlaying"); t += 10) {
			run(10);
		}

		assertEquals(Arrays.asList("IDLE", "PRERECORDING", "RECORDING", "beginRecord", "AFTERPROCESS", "endRecord",
				"PLAYING", "beginPlaying", "IDLE", "endPlaying"), events);
		// RMS 8000 / sqrt(2) reads as 78.79; digital silence as 0.
		assertEquals(78.79, volumes.get(1), 0.1);
		// The final volume is 0 because the mic has gone silent by then.
		assertEquals(0.0, volumes.get(volumes.size() - 1), 0);

		byte[] pcm = Files.readAllBytes(new File(engine.getPcmFilePath()).toPath());
		// Reads the cached file as little-endian 16-bit samples, the layout
		// ArrayUtil.shortsTobytes writes.
		short[] samples = new short[pcm.length / 2];
		ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
		// The test expects the stored take to be 1.15 times shorter than everything the mic
		// supplied, within 3 %.
		assertEquals(mic.samples / 1.15, samples.length, 0.03 * samples.length);
		// The test expects 400 × 1.15 × √2, about 650.5 Hz, measured over samples 500 to 6000.
		assertEquals(400 * 1.15 * Math.sqrt(2), frequency(samples, 500, 6000), 10);
		// Playback sends exactly the cached file's bytes to the AudioTrack.
		assertArrayEquals(pcm, played.toByteArray());

		// No new event arrives in the next 1980 ms, but PRERECORDING arrives within 30 ms after
		// that.
		run(1980);
		assertEquals("endPlaying", events.get(events.size() - 1));
		run(30);
		assertEquals("PRERECORDING", events.get(events.size() - 1));
	}

	@Test
	public void voiceThatNeverGoesQuietEndsAfter15Seconds() {
		// loudReads stays at its maximum, so the voice never goes quiet.
		engine.startEngine();
		run(15200);
		assertTrue(events.contains("endRecord"));
		// beginRecord and endRecord must be 15000 ms apart, within 10 ms.
		assertEquals(15000, endRecordTime - beginRecordTime, 10);
	}

	@Test
	public void quietBelowThresholdNeverStartsATake() {
		// Every read is at amplitude 300, so the level never reaches one that starts a take.
		mic.loudReads = 0;
		mic.quietAmplitude = 300;
		engine.startEngine();
		run(3000);
		assertEquals(Arrays.asList("IDLE", "PRERECORDING"), events);
		double last = volumes.get(volumes.size() - 1);
		// The expected volume lies under 66.14, the value for an RMS of 1000 in VolumeHelperTest.
		assertTrue(last > 50 && last < 66);
	}

	@Test
	public void pauseStopsListeningStartResumesAndStopEngineReleasesAll() {
		engine.startEngine();
		run(100);
		// Kept so that later checks can compare against, and inspect, this first AudioRecord.
		AudioRecord record = mic.record;
		assertTrue(events.contains("RECORDING"));

		// pauseEngine acts at once: IDLE is reported and the record is stopped without running the
		// clock.
		engine.pauseEngine();
		assertEquals("IDLE", events.get(events.size() - 1));
		assertEquals(AudioRecord.RECORDSTATE_STOPPED, record.getRecordingState());
		// 16 s is longer than the 15 s cap, yet a paused take never reaches endRecord.
		run(16000);
		assertFalse(events.contains("endRecord"));
		events.clear();
		engine.startEngine();
		run(100);
		// Starting again after a pause goes straight back to listening, with no IDLE first.
		assertEquals(Arrays.asList("PRERECORDING", "RECORDING", "beginRecord"), events);

		engine.stopEngine();
		awaitRelease();
		// After stopEngine and its release, the first AudioRecord is released.
		assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
		mic.loudReads = 0;
		events.clear();
		engine.startEngine();
		run(100);
		assertEquals(Arrays.asList("PRERECORDING"), events);
		// A start after a stop builds a new AudioRecord.
		assertTrue(mic.record != record);

		// Started again before the worker runs the stop's release: the release must not end it.
		synchronized (engine) {
			engine.stopEngine();
			engine.startEngine();
		}
		run(100);
		int heard = volumes.size();
		run(100);
		// The current record is still initialised and volumes keep arriving, so listening survived
		// the quick stop.
		assertEquals(AudioRecord.STATE_INITIALIZED, mic.record.getState());
		assertTrue(volumes.size() > heard);
	}
}
