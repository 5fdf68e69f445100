/*
 * Decodes one music source to raw 16-bit little-endian PCM with ffmpeg. The PCM goes either to the
 * output's file path or, by a POST to the local HTTP server, to the registered output stream. The
 * whole job holds KTVConvert.mLock, so jobs that take that lock run one after another and never
 * share the server's single output-end callback slot. When the output is posted, success is
 * reported only after the end callback sets mReadend or a 5-second wait runs out.
 */
package com.android.ktv;

class DecodeMusicThread
  extends Thread
{
  /**
   * True once there is nothing left to wait for: set at once for a file target, or by the end
   * callback under mReadStreamLock.
   */
  boolean mReadend = false;
  private final KTVOutputStream output;
  private final String input;
  private final KTVConvertCallback callback;
  
  DecodeMusicThread(String name, KTVOutputStream output, String input, KTVConvertCallback callback)
  {
    super(name);
    this.output = output;
    this.input = input;
    this.callback = callback;
  }
  
  public void run()
  {
    synchronized (KTVConvert.mLock)
    {
      KTVConvert.mHttpServer.addKTVOutputStream(this.output);
      KTVConvert.mHttpServer.setKTVOutputStreamEnd(new StreamEndCallback()
      {
        public void callback()
        {
          KTVConvert.mHttpServer.removeKTVOutputStream(DecodeMusicThread.this.output);
          synchronized (KTVConvert.mReadStreamLock)
          {
            KTVConvert.mReadStreamLock.notify();
            DecodeMusicThread.this.mReadend = true;
          }
        }
      });
      String outputPath = this.output.getFilePath();
      String target;
      if ((outputPath != null) && (outputPath.length() > 0))
      {
        // A file target has no HTTP reader whose end could be signalled, so the final wait is
        // skipped.
        this.mReadend = true;
        target = outputPath;
      }
      else
      {
        target = "http://localhost:" + KTVConvert.mHttpServer.getPort() + ":" + HttpServer.OUTPUTFILE;
      }
      // The leading 10 matches the number of strings in the array; only a zero result is treated
      // as success.
      int result = KTVConvert.CMD(10, new String[] { "ffmpeg", "-i", this.input, "-chunked_post", "0", "-f", "s16le", "-acodec", "pcm_s16le", target });
      if (result == 0)
      {
        try
        {
          // Give the reader of the output stream up to 5 seconds to finish
          synchronized (KTVConvert.mReadStreamLock)
          {
            if (!this.mReadend) {
              KTVConvert.mReadStreamLock.wait(5000L);
            }
          }
        }
        catch (InterruptedException e)
        {
          e.printStackTrace();
        }
        this.callback.success();
      }
      else
      {
        this.callback.error();
      }
      KTVConvert.mHttpServer.removeKTVOutputStream(this.output);
      this.mReadend = false;
      KTVConvert.mHttpServer.setKTVOutputStreamEnd(null);
      synchronized (KTVConvert.mResetLock)
      {
        KTVConvert.mResetLock.notify();
      }
    }
  }
}
