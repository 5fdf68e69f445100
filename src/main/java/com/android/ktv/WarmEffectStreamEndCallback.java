/*
 * Ends a WarmEffectThread's output stream: it unregisters the output, then under mReadStreamLock
 * wakes the waiting thread and sets its mReadend.
 */
package com.android.ktv;

class WarmEffectStreamEndCallback
  implements StreamEndCallback
{
  final WarmEffectThread owner;
  private final KTVOutputStream output;
  
  WarmEffectStreamEndCallback(WarmEffectThread owner, KTVOutputStream output)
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
    }
  }
}
