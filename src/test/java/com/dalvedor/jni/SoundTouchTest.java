/*
 * Robolectric tests that exercise the SoundTouch and ShortArray wrappers with mono 8 kHz sine
 * tones. Each test feeds in a tone, drains the output, and checks its length and its frequency
 * measured from zero crossings. The tests cover each setter's effect on length and pitch,
 * flushing, ShortArray buffers in both directions, null or deleted buffers, settings, and clear.
 * tone, frequency and RATE are also used by SoundEngineTest.
 */
package com.dalvedor.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The wrapper over the real SoundTouch library, loaded as libsoundtouchjni. */
@RunWith(RobolectricTestRunner.class)
public class SoundTouchTest {

	public static final int RATE = 8000;

	/** A sine tone at 8 kHz. */
	public static short[] tone(double hz, double amplitude, int count) {
		short[] samples = new short[count];
		for (int i = 0; i < count; i++) {
			// i / RATE is the time in seconds; a 500 Hz tone repeats every 16 samples.
			samples[i] = (short) (amplitude * Math.sin(2 * Math.PI * hz * i / RATE));
		}
		return samples;
	}

	/** Frequency from the rising zero crossings of samples[from, to). */
	public static double frequency(short[] samples, int from, int to) {
		// The first rising crossing marks the start, and each later crossing completes one cycle.
		// For example, 10 cycles over 160 samples gives 10 × 8000 / 160 = 500 Hz. With fewer than
		// two crossings, the result is 0.0 / 0, which is NaN.
		int first = -1, last = -1, cycles = 0;
		for (int i = from + 1; i < to; i++) {
			if (samples[i - 1] < 0 && samples[i] >= 0) {
				if (first < 0) {
					first = i;
				} else {
					cycles++;
				}
				last = i;
			}
		}
		return cycles * (double) RATE / (last - first);
	}

	private static SoundTouch mono() {
		SoundTouch soundTouch = new SoundTouch();
		soundTouch.setSampleRate(RATE);
		soundTouch.setChannels(1);
		return soundTouch;
	}

	@Test
	public void everySetterReachesTheLibraryAndFlushHandsBackWhatWasHeld() {
		// Pitch settings change only the frequency. Rate changes both the frequency and the speed,
		// halving the length. Tempo changes only the length. +12 semitones, +1 octave, ×2 and +100
		// % all mean doubling.
		Object[][] cases = {
				// setter, output length / input length, output frequency for 500 Hz in
				{ (Consumer<SoundTouch>) st -> st.setPitchSemiTones(12), 1.0, 1000.0 },
				{ (Consumer<SoundTouch>) st -> st.setPitchOctaves(1), 1.0, 1000.0 },
				{ (Consumer<SoundTouch>) st -> st.setPitch(2), 1.0, 1000.0 },
				{ (Consumer<SoundTouch>) st -> st.setRate(2), 0.5, 1000.0 },
				{ (Consumer<SoundTouch>) st -> st.setRateChange(100), 0.5, 1000.0 },
				{ (Consumer<SoundTouch>) st -> st.setTempo(2), 0.5, 500.0 },
				{ (Consumer<SoundTouch>) st -> st.setTempoChange(100), 0.5, 500.0 } };
		for (Object[] c : cases) {
			SoundTouch soundTouch = mono();
			@SuppressWarnings("unchecked")
			Consumer<SoundTouch> setter = (Consumer<SoundTouch>) c[0];
			setter.accept(soundTouch);
			// Two seconds of a 500 Hz tone: 16000 samples.
			soundTouch.putSamples(tone(500, 8000, 2 * RATE), 2 * RATE);

			// Four seconds of room, twice the input, so no case can overflow the buffer.
			short[] out = new short[4 * RATE];
			int received = soundTouch.receiveSamples(out, out.length);
			// Before the flush, the library still holds input it has not processed.
			assertTrue(soundTouch.numUnprocessedSamples() > 0);
			soundTouch.flush();
			short[] rest = new short[4 * RATE];
			int flushed = soundTouch.receiveSamples(rest, rest.length);
			assertTrue(flushed > 0);
			// Appends the flushed tail after the samples already received, giving the whole output
			// in order.
			System.arraycopy(rest, 0, out, received, flushed);

			double expectedLength = 2 * RATE * (Double) c[1];
			// Within 10 %; for setRate(2), 16000 × 0.5 = 8000 ± 800 samples.
			assertEquals(expectedLength, received + flushed, 0.1 * expectedLength);
			// Measured 1000 samples in from each end, which keeps the two ends out of the count;
			// for the halved cases, this spans samples 1000 to 7000.
			assertEquals((Double) c[2], frequency(out, 1000, (int) expectedLength - 1000), 10);
			soundTouch.delete();
		}
	}

	@Test
	public void shortArrayBuffersCarryTheToneBothWays() {
		SoundTouch soundTouch = mono();
		soundTouch.setPitchSemiTones(12);
		short[] in = tone(500, 8000, RATE);
		// One second of samples, copied in item by item.
		ShortArray buffer = new ShortArray(RATE);
		for (int i = 0; i < RATE; i++) {
			buffer.putItem(i, in[i]);
		}
		soundTouch.putSamples(buffer, RATE);
		soundTouch.flush();
		// Output goes back into the same buffer, overwriting the input.
		int received = soundTouch.receiveSamples(buffer, RATE);
		// The test expects more than half a second of output from one second of input.
		assertTrue(received > RATE / 2);
		short[] out = new short[received];
		for (int i = 0; i < received; i++) {
			out[i] = buffer.getItem(i);
		}
		assertEquals(1000, frequency(out, 1000, received - 1000), 10);
		buffer.delete();
		soundTouch.delete();
	}

	@Test
	public void nullOrDeletedShortArrayIsIgnored() {
		SoundTouch soundTouch = mono();
		ShortArray deleted = new ShortArray(16);
		deleted.putItem(0, (short) 7);
		deleted.delete();
		// A second delete is allowed. After a delete, putItem is ignored and getItem returns 0.
		deleted.delete();
		deleted.putItem(0, (short) 9);
		assertEquals(0, deleted.getItem(0));

		soundTouch.putSamples(deleted, 16);
		soundTouch.putSamples((ShortArray) null, 16);
		// Neither a deleted nor a null buffer adds any samples.
		assertEquals(0, soundTouch.numUnprocessedSamples() + soundTouch.numSamples());

		soundTouch.putSamples(tone(500, 8000, RATE), RATE);
		soundTouch.flush();
		assertTrue(soundTouch.numSamples() > 0);
		// Even with output ready, a deleted or null buffer receives nothing and the call returns
		// 0.
		assertEquals(0, soundTouch.receiveSamples(deleted, 16));
		assertEquals(0, soundTouch.receiveSamples((ShortArray) null, 16));
		soundTouch.delete();
	}

	@Test
	public void settingsRoundTripAndClearDropsHeldSamples() {
		SoundTouch soundTouch = mono();
		assertTrue(soundTouch.setSetting(SoundTouch.SETTING_SEQUENCE_MS, 40));
		assertEquals(40, soundTouch.getSetting(SoundTouch.SETTING_SEQUENCE_MS));
		assertTrue(soundTouch.setSetting(SoundTouch.SETTING_USE_QUICKSEEK, 1));
		assertEquals(1, soundTouch.getSetting(SoundTouch.SETTING_USE_QUICKSEEK));
		// An unknown setting id is rejected with false.
		assertFalse(soundTouch.setSetting(99, 1));

		soundTouch.putSamples(tone(500, 8000, RATE), RATE);
		assertTrue(soundTouch.numSamples() + soundTouch.numUnprocessedSamples() > 0);
		// clear drops both processed and unprocessed samples, so a later receive returns 0.
		soundTouch.clear();
		assertEquals(0, soundTouch.numSamples() + soundTouch.numUnprocessedSamples());
		short[] out = new short[RATE];
		assertEquals(0, soundTouch.receiveSamples(out, RATE));
		soundTouch.delete();
	}
}
