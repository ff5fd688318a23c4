/*
 * Holds one output stream at a time: opening a file first closes any earlier stream, and the new
 * file is written from its start. Failures are printed, not thrown.
 */
package com.raldeza.touch.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes raw PCM bytes to one file; each writeData appends. The path stays known after closeFile.
 */
public class PCMOutFile {

	private File mFile;
	private FileOutputStream mOut;

	public void openFileForWrite(File file) {
		closeFile();
		// Set before the stream opens, so getPath reports this path even if opening fails.
		mFile = file;
		try {
			mOut = new FileOutputStream(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void writeData(byte[] data) {
		try {
			mOut.write(data);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void closeFile() {
		if (mOut != null) {
			try {
				mOut.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			mOut = null;
		}
	}

	public String getPath() {
		return (mFile == null) ? null : mFile.getPath();
	}
}
