/*
 * A named form of the end callback the effect threads define inline: it unregisters the output
 * and, under mReadStreamLock, wakes the owner's wait and marks its read as ended.
 */
package com.android.ktv;

class E3DmagicEffectStreamEndCallback
  implements StreamEndCallback
{
  final E3DmagicEffectThread owner;
  private final KTVOutputStream output;
  
  E3DmagicEffectStreamEndCallback(E3DmagicEffectThread owner, KTVOutputStream output)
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
