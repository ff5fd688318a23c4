/*
 * Converts the first count samples to bytes, low byte first; count must not exceed data.length.
 */
package com.raldeza.touch.audio;

public class ArrayUtil {

	/**
	 * The first count samples as 16-bit little-endian PCM, as AudioTrack's ENCODING_PCM_16BIT
	 * plays them.
	 */
	public static byte[] shortsTobytes(short[] data, int count) {
		byte[] bytes = new byte[count * 2];
		for (int i = 0; i < count; i++) {
			bytes[2 * i] = (byte) data[i];
			bytes[2 * i + 1] = (byte) (data[i] >> 8);
		}
		return bytes;
	}
}
