/*
 * Runs one voice-effect conversion on its own thread, holding KTVConvert.mLock for the whole run
 * so jobs sharing that lock run one at a time. It registers the streams with the shared HTTP
 * server, builds an ffmpeg command whose filter chain follows the chosen inflexion, runs it
 * through KTVConvert.CMD and reports success or error. Cleanup then unregisters the streams,
 * clears the end handler and notifies mResetLock.
 */
package com.android.ktv;

class E3DmagicEffectThread extends Thread
    {
        private final KTVInputStream input;
        private final KTVOutputStream output;
        private final EInflexion inflexion;
        private final KTVConvertCallback callback;
        /**
         * Set true when the output is a file path, which skips the wait for the end-of-stream
         * notification after ffmpeg returns.
         */
        boolean mReadend = false;
        
        E3DmagicEffectThread(String name, KTVInputStream in, KTVOutputStream out, 
        		EInflexion eInflexion, KTVConvertCallback cb)
        {
            super(name);
            input = in;
            output = out;
            inflexion = eInflexion;
            callback = cb;
        }
        
        @Override
        public void run()
        {
            synchronized (KTVConvert.mLock)
            {
                KTVConvert.mHttpServer.addKTVInputStream(input);
                KTVConvert.mHttpServer.addKTVOutputStream(output);
                KTVConvert.mHttpServer.setKTVOutputStreamEnd(new E3DmagicEffectStreamEndCallback(this, output));
                
    			String inputfilepath = input.getFilePath();
    			String outputfilepath = output.getFilePath();
    			
    			String inpath = null;
    			if(inputfilepath != null && inputfilepath.length() > 0) {
    				inpath = inputfilepath;
    			} else {
    				// With no local path, ffmpeg reads the input from the local HTTP server,
    				// addressed by the server port and the stream's file name.
    				inpath = "http://localhost:" + KTVConvert.mHttpServer.getPort() + ":" + input.getFileName();
    			}
    			
    			String outpath = null;
    			if(outputfilepath != null && outputfilepath.length() > 0) {
    				outpath = outputfilepath;
    				mReadend = true;
    			} else {
    				outpath = "http://localhost:" + KTVConvert.mHttpServer.getPort() + ":" + HttpServer.OUTPUTFILE;
    			}

    			boolean inraw = false;
				String inputformat = input.getFileFormat();
				// A "pcm" format means raw samples, so the command below must give ffmpeg the
				// sample format, rate and channel count explicitly.
				if(inputformat != null && inputformat.equals("pcm")) {
					inraw = true;
				}	
				String in_channels = String.valueOf(input.channels());
				int samplerate = input.sampleRate();
				String in_rate = String.valueOf(samplerate);
    			String filter = null;
    			switch(inflexion) {
    			case EOriginalSound:
    				filter = "bandpass=f=6000:width_type=q:w=1.1";
    				break;
    			case EElectronicSound:
    				filter = "bandpass=f=6000:width_type=q:w=1.1,aecho=0.8:0.88:6:0.4"; //6 “机械”
    				break;
    			case EFrogSound:
    				filter = "bandpass=f=6000:width_type=q:w=1.1,aecho=0.8:0.9:1000:0.3"; //1000 “青蛙”
    				break;
    			// A 0.8 times rate lowers the pitch and atempo=1.2 speeds playback back up; a
    			// 44100 Hz input gives asetrate=35280.0, since the double product is appended as
    			// text.
    			case EMaleSound:
    				filter = "bandpass=f=6000:width_type=q:w=1.1,asetrate="+(samplerate*0.8)+",atempo=1.2";
    				break;
    			// Mirror of the male case: a 1.2 times rate raises the pitch and atempo=0.8 slows
    			// playback back down.
    			case EFemaleSound:
    				filter = "bandpass=f=6000:width_type=q:w=1.1,asetrate="+(samplerate*1.2)+",atempo=0.8";
    				break;
    			}
				int ret = 0;
				if(inraw) {
	    			String[] cmd = new String[] {"ffmpeg", "-f", "s16le", 
	    					"-sample_rate", in_rate, 
	    					"-channels",  in_channels, "-i", inpath, 
	    					"-filter_complex", filter,
	    					"-chunked_post", "0", "-f", "s16le", "-acodec", "pcm_s16le", outpath};
	    			ret = KTVConvert.CMD(cmd.length, cmd);
				} else {
	    			String[] cmd = new String[] {"ffmpeg", "-i", inpath, "-filter_complex", filter, 
	    					"-chunked_post", "0", "-f", "s16le", "-acodec", "pcm_s16le", outpath};
	    			ret = KTVConvert.CMD(cmd.length, cmd);
				}
				
				// A zero result counts as success; with server output, the thread then waits at
				// most 5 seconds for the end-of-stream notification and reports success either
				// way.
				if (ret == 0) {
					try {
						synchronized (KTVConvert.mReadStreamLock) {
							if(!mReadend) {
								KTVConvert.mReadStreamLock.wait(5000);
							}
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					callback.success();
    			} else {
    				callback.error();
    			}

                KTVConvert.mHttpServer.removeKTVInputStream(input);
                KTVConvert.mHttpServer.removeKTVOutputStream(output);
    			mReadend = false;
                KTVConvert.mHttpServer.setKTVOutputStreamEnd(null);
				synchronized (KTVConvert.mResetLock) {
					KTVConvert.mResetLock.notify();
				}
            }
        }
    }
