/*
 * Runs one voice effect through ffmpeg and writes the result as 16-bit PCM, to a file or by
 * posting to the local HTTP server. The effect is a band-pass around 5500 Hz, optionally followed
 * by an echo or a pitch shift chosen by the EInflexion. Both streams stay registered with the
 * server from the start of the job to its cleanup, all under KTVConvert.mLock. After a zero ffmpeg
 * result the job waits up to 5 seconds for the output's end callback, then reports success.
 */
package com.android.ktv;

class DistantEffectThread
  extends Thread
{
  /**
   * Set at the start for a file target, or by the end callback. It is read and written under
   * mReadStreamLock.
   */
  boolean mReadend = false;
  private final KTVInputStream input;
  private final KTVOutputStream output;
  private final EInflexion inflexion;
  private final KTVConvertCallback callback;
  
  DistantEffectThread(String name, KTVInputStream input, KTVOutputStream output, EInflexion inflexion, KTVConvertCallback callback)
  {
    super(name);
    this.input = input;
    this.output = output;
    this.inflexion = inflexion;
    this.callback = callback;
  }
  
  public void run()
  {
    synchronized (KTVConvert.mLock)
    {
      KTVConvert.mHttpServer.addKTVInputStream(this.input);
      KTVConvert.mHttpServer.addKTVOutputStream(this.output);
      // The server keeps one end callback. This one drops the output stream and wakes the wait
      // below. It sets the flag inside the same lock as the wait's check, so an end that comes
      // before the wait is not missed.
      KTVConvert.mHttpServer.setKTVOutputStreamEnd(new StreamEndCallback()
      {
        public void callback()
        {
          KTVConvert.mHttpServer.removeKTVOutputStream(DistantEffectThread.this.output);
          synchronized (KTVConvert.mReadStreamLock)
          {
            KTVConvert.mReadStreamLock.notify();
            DistantEffectThread.this.mReadend = true;
          }
        }
      });
      String inputPath = this.input.getFilePath();
      String outputPath = this.output.getFilePath();
      // Streams without a file path are served through the local HTTP server
      String source;
      if ((inputPath != null) && (inputPath.length() > 0))
      {
        source = inputPath;
      }
      else
      {
        source = "http://localhost:" + KTVConvert.mHttpServer.getPort() + ":" + this.input.getFileName();
      }
      String target;
      if ((outputPath != null) && (outputPath.length() > 0))
      {
        target = outputPath;
        this.mReadend = true;
      }
      else
      {
        target = "http://localhost:" + KTVConvert.mHttpServer.getPort() + ":" + HttpServer.OUTPUTFILE;
      }
      boolean isPcm = false;
      String format = this.input.getFileFormat();
      // Raw PCM has no header, so its sample format, rate and channel count must be given to
      // ffmpeg before its -i.
      if ((format != null) && (format.equals("pcm"))) {
        isPcm = true;
      }
      int channels = this.input.channels();
      int sampleRate = this.input.sampleRate();
      String filterComplex = null;
      switch (this.inflexion)
      {
      case EOriginalSound: 
        filterComplex = "bandpass=f=5500:width_type=q:w=1.1";
        break;
      case EElectronicSound: 
        filterComplex = "bandpass=f=5500:width_type=q:w=1.1,aecho=0.8:0.88:6:0.4";
        break;
      case EFrogSound: 
        filterComplex = "bandpass=f=5500:width_type=q:w=1.1,aecho=0.8:0.9:1000:0.3";
        break;
      case EMaleSound: 
        // asetrate relabels the samples at 0.8 of the rate, which lowers the pitch and stretches
        // the sound 1.25 times; atempo 1.2 then shortens it. The double product is concatenated as
        // is: at 8000 Hz the filter reads "asetrate=6400.0".
        filterComplex = "bandpass=f=5500:width_type=q:w=1.1,asetrate=" + sampleRate * 0.8 + ",atempo=1.2";
        break;
      case EFemaleSound: 
        // The mirror of the male case: 1.2 of the rate raises the pitch, and atempo 0.8 slows the
        // sound back down.
        filterComplex = "bandpass=f=5500:width_type=q:w=1.1,asetrate=" + sampleRate * 1.2 + ",atempo=0.8";
        break;
      default: 
        break;
      }
      int result;
      if (isPcm) {
        // The leading 18 matches the array length; the non-PCM call below passes 12 strings.
        result = KTVConvert.CMD(18, new String[] { "ffmpeg", "-f", "s16le", "-sample_rate", String.valueOf(sampleRate), "-channels", String.valueOf(channels), "-i", source, "-filter_complex", filterComplex, "-chunked_post", "0", "-f", "s16le", "-acodec", "pcm_s16le", target });
      } else {
        result = KTVConvert.CMD(12, new String[] { "ffmpeg", "-i", source, "-filter_complex", filterComplex, "-chunked_post", "0", "-f", "s16le", "-acodec", "pcm_s16le", target });
      }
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
      // Cleanup runs after either callback, so the next job that takes mLock finds no leftover
      // streams, flag or end callback.
      KTVConvert.mHttpServer.removeKTVInputStream(this.input);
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
