/*
 * End-of-output handler given to the HTTP server for one OldRecordsEffectThread: it unregisters
 * the output stream, then, under mReadStreamLock, wakes a waiting thread and sets the job's
 * Readend.
 */
package com.android.ktv;

class OldRecordsEffectStreamEndCallback implements StreamEndCallback {
		final OldRecordsEffectThread job;
		private final KTVOutputStream output;

		OldRecordsEffectStreamEndCallback(OldRecordsEffectThread owner, KTVOutputStream stream) {
			this.job = owner;
			this.output = stream;
		}

		public void callback() {
			KTVConvert.mHttpServer.removeKTVOutputStream(output);
			synchronized (KTVConvert.mReadStreamLock) {
				KTVConvert.mReadStreamLock.notify();
				job.Readend = true;
			}
		}

	}
