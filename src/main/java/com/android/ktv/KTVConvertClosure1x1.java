package com.android.ktv;

class KTVConvertClosure1x1 implements StreamEndCallback{
    final KTVConvertClosure owner;
    private final KTVOutputStream output;
    KTVConvertClosure1x1(KTVConvertClosure owner, KTVOutputStream output) {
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
