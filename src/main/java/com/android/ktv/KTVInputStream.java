/*
 * Source of audio data plus its format details; conversion jobs register it with the HTTP server
 * and build ffmpeg input options from it.
 */
package com.android.ktv;

public interface KTVInputStream {
	void begin();
	void end();
	int readDataOfLength(byte[] buffer, int length);
	int available();
	int sampleRate();
	int channels();
	long length();
	double volume();
	int delay();
	String getFileFormat();
	String getFilePath();
	String getFileName();
}
