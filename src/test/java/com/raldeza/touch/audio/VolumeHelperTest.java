/*
 * Checks VolumeHelper.calculateVolume. The count argument limits which samples enter the RMS, and
 * the one-argument form uses the whole array. Silence, an empty array, or null with a count of 0
 * all give 0.
 */
package com.raldeza.touch.audio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class VolumeHelperTest {

	@Test
	public void volumeIsTheScaledLogOfTheRmsOfTheSamplesRead() {
		short[] samples = new short[200];
		Arrays.fill(samples, 0, 100, (short) 1000);
		// RMS 1000 over the 100 samples read; over all 200, RMS 707.
		assertEquals(66.14, VolumeHelper.calculateVolume(samples, 100), 0);
		assertEquals(63.61, VolumeHelper.calculateVolume(samples), 0);
	}

	@Test
	public void silenceAndEmptyBuffersReadAsZero() {
		assertEquals(0, VolumeHelper.calculateVolume(new short[400]), 0);
		assertEquals(0, VolumeHelper.calculateVolume(new short[0]), 0);
		assertEquals(0, VolumeHelper.calculateVolume(null, 0), 0);
	}
}
