package com.android.ktv;

class KTVConvertClosure4x1
  implements StreamEndCallback
{
  final KTVConvertClosure4 owner;
  private final KTVOutputStream output;
  
  KTVConvertClosure4x1(KTVConvertClosure4 owner, KTVOutputStream output)
  {
    this.owner = owner;
    this.output = output;
  }
  
  public void callback()
  {
    KTVConvert.mHttpServer.removeKTVOutputStream(this.output);
    synchronized (KTVConvert.mReadStreamLock)
    {
      KTVConvert.mReadStreamLock.notify();
      this.owner.mReadend = true;
      return;
    }
  }
}
