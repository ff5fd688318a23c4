/*
 * Holds the pitch and speed values SoundEngine applies when it builds SoundTouch.
 */
package com.raldeza.touch.audio;

public class SoundTouchParams {
	
	/** 速率变化，同时改变速度和音调 */
	public float rateChange = 15f;
	/** 节拍变化，改变速度不改变音调 */
	public float tempoChange = 0f;
	/** 音调变化，单位：八度 */
	public float pitchOctaves = 0f;
	/** 音调变化，单位：半音 */
	public float pitchSemiTones = 6f;
}
