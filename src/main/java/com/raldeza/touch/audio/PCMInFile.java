/*
 * Holds one input stream at a time: opening a file first closes any earlier stream. readData
 * returns the stream's byte count, or -1 at the end or on an error, and failures are printed
 * rather than thrown.
 */
package com.raldeza.touch.audio;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads raw PCM bytes back from a file written by PCMOutFile.
 */
public class PCMInFile {

	private FileInputStream mIn;

	public void openFileForRead(File file) {
		closeFile();
		try {
			mIn = new FileInputStream(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fills buf from the file and returns how many bytes it read; 0 or less at the end.
	 */
	public int readData(byte[] buf) {
		try {
			return mIn.read(buf);
		} catch (IOException e) {
			e.printStackTrace();
			return -1;
		}
	}

	public void closeFile() {
		if (mIn != null) {
			try {
				mIn.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Nulled so that a second closeFile, or the one done by openFileForRead, does nothing.
			mIn = null;
		}
	}
}
