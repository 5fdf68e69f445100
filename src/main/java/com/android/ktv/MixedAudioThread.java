/*
 * Mixes a voice input and an accompaniment input into one 16-bit PCM output with ffmpeg. Each
 * input is scaled by its own volume and delayed by its own delay. Both inputs and the output are
 * registered with the local HTTP server, and the argument list is built input by input. The job
 * then waits for the output's end as the effect threads do, all under KTVConvert.mLock. It
 * finishes by unregistering all three streams and clearing the end callback.
 */
package com.android.ktv;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

class MixedAudioThread
  extends Thread
{
  boolean mReadend = false;
  private final KTVInputStream input;
  private final KTVInputStream local;
  private final KTVOutputStream output;
  private final KTVConvertCallback callback;
  
  MixedAudioThread(String name, KTVInputStream input, KTVInputStream local, KTVOutputStream output, KTVConvertCallback callback)
  {
    super(name);
    this.input = input;
    this.local = local;
    this.output = output;
    this.callback = callback;
  }
  
  // Opens one input as the effects do: raw PCM options first, then its file path or its URL on the local server
  private void addInput(List<String> cmd, KTVInputStream stream)
  {
    String path = stream.getFilePath();
    String format = stream.getFileFormat();
    // ffmpeg applies options given before an -i to that input only, so the PCM options must come
    // directly before it.
    if ((format != null) && (format.equals("pcm"))) {
      cmd.addAll(Arrays.asList("-f", "s16le", "-sample_rate", String.valueOf(stream.sampleRate()), "-channels", String.valueOf(stream.channels())));
    }
    cmd.add("-i");
    if ((path != null) && (path.length() > 0))
    {
      cmd.add(path);
    }
    else
    {
      cmd.add("http://localhost:" + KTVConvert.mHttpServer.getPort() + ":" + stream.getFileName());
    }
  }
  
  public void run()
  {
    synchronized (KTVConvert.mLock)
    {
      KTVConvert.mHttpServer.addKTVInputStream(this.input);
      KTVConvert.mHttpServer.addKTVInputStream(this.local);
      KTVConvert.mHttpServer.addKTVOutputStream(this.output);
      KTVConvert.mHttpServer.setKTVOutputStreamEnd(new MixedAudioStreamEndCallback(this, this.output));
      List<String> cmd = new ArrayList<String>();
      cmd.add("ffmpeg");
      // The order matters: the first input added is [0:a] in the filter graph and the second is
      // [1:a].
      addInput(cmd, this.input);
      addInput(cmd, this.local);
      String outputPath = this.output.getFilePath();
      String target;
      if ((outputPath != null) && (outputPath.length() > 0))
      {
        this.mReadend = true;
        target = outputPath;
      }
      else
      {
        target = "http://localhost:" + KTVConvert.mHttpServer.getPort() + ":" + HttpServer.OUTPUTFILE;
      }
      // adelay takes milliseconds, and all=1 delays every channel. With duration=first, amix stops
      // when the delayed voice ends, so a one-second voice with delay 100 gives about 1.1 seconds
      // of output.
      String filterComplex = "[0:a]volume=" + this.input.volume() + ",adelay=" + this.input.delay() + ":all=1[voice];"
          + "[1:a]volume=" + this.local.volume() + ",adelay=" + this.local.delay() + ":all=1[accompaniment];"
          + "[voice][accompaniment]amix=inputs=2:duration=first";
      cmd.addAll(Arrays.asList("-filter_complex", filterComplex, "-chunked_post", "0", "-f", "s16le", "-acodec", "pcm_s16le", target));
      // The count comes from the list because it depends on the inputs. Two PCM inputs give 1 + 8
      // + 8 + 9 = 26 arguments; each non-PCM input adds only 2.
      int result = KTVConvert.CMD(cmd.size(), cmd.toArray(new String[0]));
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
      KTVConvert.mHttpServer.removeKTVInputStream(this.input);
      KTVConvert.mHttpServer.removeKTVInputStream(this.local);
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
