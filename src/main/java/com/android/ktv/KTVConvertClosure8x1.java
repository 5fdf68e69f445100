package com.android.ktv;

class KTVConvertClosure8x1
  implements StreamEndCallback
{
  final KTVConvertClosure8 owner;
  private final KTVOutputStream output;
  
  KTVConvertClosure8x1(KTVConvertClosure8 owner, KTVOutputStream output)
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
