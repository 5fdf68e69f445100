/*
 * Single-method handler that the HTTP server holds as a job's end-of-output handler.
 */
package com.android.ktv;

interface StreamEndCallback {
	void callback();
}
