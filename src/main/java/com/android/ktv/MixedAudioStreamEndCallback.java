package com.android.ktv;

/**
 * End callback for MixedAudioThread: it drops the output stream from the server and lets the
 * thread stop waiting.
 */
class MixedAudioStreamEndCallback implements StreamEndCallback{
    final MixedAudioThread owner;
    private final KTVOutputStream output;
    MixedAudioStreamEndCallback(MixedAudioThread owner, KTVOutputStream output) {
        this.owner = owner;
        this.output = output;
    }
    @Override
    public void callback() {
        KTVConvert.mHttpServer.removeKTVOutputStream(output);
        // wake the mixing thread waiting for the output stream to be fully read
        synchronized(KTVConvert.mReadStreamLock) {
            KTVConvert.mReadStreamLock.notify();
            owner.mReadend = true;
        }
    }
}
