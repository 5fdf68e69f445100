package com.android.ktv;

class StreamEndCallback1 implements StreamEndCallback {
		final KTVConvertClosure9 job;
		private final KTVOutputStream output;

		StreamEndCallback1(KTVConvertClosure9 owner, KTVOutputStream stream) {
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
