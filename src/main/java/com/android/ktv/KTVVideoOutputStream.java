/*
 * Output stream that also reports the sizes of two videos and an inside bottom-right point.
 */
package com.android.ktv;

public interface KTVVideoOutputStream extends KTVOutputStream {
	int getFirstVideoWidth();
	int getFirstVideoHeight();
	int getSecondVideoWidth();
	int getSecondVideoHeight();
	int getInsideBottomRightX();
	int getInsideBottomRightY();
}
