/*
 * Receives converted audio, or names a file path that jobs write to directly.
 */
package com.android.ktv;

public interface KTVOutputStream {
	void processData(byte[] buffer, int frameSize, int length);
	String getFilePath();
}
