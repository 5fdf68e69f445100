/*
 * Callback telling the caller whether a conversion job succeeded or failed.
 */
package com.android.ktv;

public interface KTVConvertCallback {
	void success();
	void error();
}
