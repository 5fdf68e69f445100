/*
 * Input stream that also reports YUV frame width, height and rate.
 */
package com.android.ktv;

public interface KTVVideoInputStream extends KTVInputStream {
	 int getYuvWidth();
	 int getYuvHeight();
	 double getYuvFrameRate();
}
