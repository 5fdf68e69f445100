/*
 * Exposes static entry points that validate their arguments and then start a background thread for
 * each audio or video job, reporting the outcome through the caller's KTVConvertCallback. The
 * video jobs written out here build ffmpeg argument arrays and run them through one shared
 * IjkMediaPlayer while holding mLock, so only one of them runs at a time. YUV inputs can be served
 * by the local HttpServer, which init must start before any method that uses mHttpServer. Reset,
 * the video jobs and the stream-end callback coordinate through mResetLock and mReadStreamLock,
 * with timed waits so no caller blocks forever.
 */
package com.android.ktv;

import android.util.Log;

import java.io.File;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

public class KTVConvert {
    /**
     * Creates and starts the local HTTP server; if start throws, the error is only logged and
     * mHttpServer stays assigned to a server that is not running.
     */
    public static void init(int port) {
        Log.d(TAG, "KTV init port:"+port);
        mHttpServer = new HttpServer(port);
        try {
            mHttpServer.start();
        }catch (IOException e) {
            Log.d(TAG, "KTV init e:"+e);
            e.printStackTrace();
        }
    }
    /**
     * Dereferences mHttpServer, so calling this before init throws a NullPointerException.
     */
    public static void unInit() {
        Log.d(TAG, "KTV unInit");
        mHttpServer.stop();
    }
    /**
     * Asks the native ffmpeg side to reset, then, only if a KTV input stream is still registered
     * with the server, waits up to 3000 ms for a running composite job to remove it and notify
     * mResetLock.
     */
    public static void Reset() {
        ijkMediaPlayer.ffmpegReset();
        if (mHttpServer.hasKTVInputStream()) {
            try {
                synchronized (mResetLock) {
                    // A notify issued before this wait starts is not remembered, so in that case
                    // the wait simply runs out after 3 seconds.
                    mResetLock.wait(3000);
                }
            }catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only inputStream, output and callback are null-checked; localInputStream may be null and is
     * passed to the thread as is.
     */
    public static void mixedAudio(final KTVInputStream inputStream, final KTVInputStream localInputStream, final KTVOutputStream output, KTVConvertCallback callback) {
        // Like every entry point here, invalid arguments only produce a log line and a return, so
        // the callback is never called in that case.
        if (inputStream == null || output == null || callback == null) {
            Log.d(TAG, "mixedAudio path or callback is null");
            return ;
        }

        Thread mixedAudioThread = new MixedAudioThread("mixedAudioThread", inputStream, localInputStream, output, callback);
        mixedAudioThread.start();
    }

    /**
     * The effect entry points share one pattern: check the streams and callback, then start the
     * matching thread class; inflexion is passed through without a null check.
     */
    public static void recordingStudioEffect(final KTVInputStream inputStream, final KTVOutputStream output, final EInflexion inflexion, KTVConvertCallback callback) {
        if (inputStream == null || output == null || callback == null) {
            Log.d(TAG, "recordingStudioEffect path or callback is null");
            return ;
        }
        Thread recordingStudioEffectThread = new RecordingStudioEffectThread("recordingStudioEffectThread", inputStream, output, inflexion, callback);
        recordingStudioEffectThread.start();
    }
    public static void KtvEffect(final KTVInputStream inputStream, final KTVOutputStream output, final EInflexion inflexion, final KTVConvertCallback callback) {
        if (inputStream == null || output == null || callback == null) {
            Log.d(TAG, "KtvEffect path or callback is null");
            return ;
        }
        Thread ktvEffectThread = new KtvEffectThread("KtvEffect", inputStream, output, inflexion, callback);
        ktvEffectThread.start();
    }
    public static void warmEffect(final KTVInputStream inputStream, final KTVOutputStream output, final EInflexion inflexion, KTVConvertCallback callback) {
        if (inputStream == null || output == null || callback == null) {
            Log.d(TAG, "warmEffect path or callback is null");
            return ;
        }
        Thread warmEffectThread = new WarmEffectThread("warmEffectThread", inputStream, output, inflexion, callback);
        warmEffectThread.start();
    }
    public static void magneticEffect(final KTVInputStream inputStream, final KTVOutputStream output, final EInflexion inflexion, KTVConvertCallback callback) {
        if (inputStream == null || output == null || callback == null) {
            Log.d(TAG, "magneticEffect path or callback is null");
            return ;
        }
        Thread magneticEffect = new MagneticEffectThread("magneticEffect", inputStream, output, inflexion, callback);
        magneticEffect.start();
    }
    public static void etherealEffect(final KTVInputStream inputStream, final KTVOutputStream output, final EInflexion inflexion, KTVConvertCallback callback) {
        if (inputStream == null || output == null || callback == null) {
            Log.d(TAG, "etherealEffect path or callback is null");
            return ;
        }
        Thread etherealEffectThread = new EtherealEffectThread("etherealEffect", inputStream, output, inflexion, callback);
        etherealEffectThread.start();
    }
    public static void distantEffect(final KTVInputStream inputStream, final KTVOutputStream output, final EInflexion inflexion, KTVConvertCallback callback) {
        if (inputStream == null || output == null || callback == null) {
            Log.d(TAG, "distantEffect path or callback is null");
            return ;
        }
        Thread distantEffectThread = new DistantEffectThread("distantEffect", inputStream, output, inflexion, callback);
        distantEffectThread.start();
    }
    public static void e3DmagicEffect(final KTVInputStream inputStream, final KTVOutputStream output, final EInflexion inflexion, KTVConvertCallback callback) {
        if (inputStream == null || output == null || callback == null) {
            Log.d(TAG, "e3DmagicEffect path or callback is null");
            return ;
        }
        Thread e3DmagicEffectThread = new E3DmagicEffectThread("e3DmagicEffect", inputStream, output, inflexion, callback);
        e3DmagicEffectThread.start();
    }
    public static void oldRecordsEffect(final KTVInputStream inputStream, final KTVOutputStream output, final EInflexion inflexion, KTVConvertCallback callback) {
        if (inputStream == null || output == null || callback == null) {
            Log.d(TAG, "oldRecordsEffect path or callback is null");
            return ;
        }
        Thread oldRecordsEffectThread = new OldRecordsEffectThread("oldRecordsEffect", inputStream, output, inflexion, callback);
        oldRecordsEffectThread.start();
    }

    /**
     * Here the input is a plain path string rather than a KTVInputStream.
     */
    public static void decodeMusic(final String input, final KTVOutputStream output, KTVConvertCallback callback) {
        if (input == null || output == null || callback == null) {
            Log.d(TAG, "decodeMusic path or callback is null");
            return ;
        }

        Thread decodeMusicThread = new DecodeMusicThread("decodeMusic", output, input, callback);
        decodeMusicThread.start();
    }

    /**
     * Crops a rectangle of width by height whose top-left corner sits at x,y, writing the result
     * to outputPath.
     */
    public static void cropVideo(final String inputPath, final String outputPath, final int x, final int y, final int width, final int height, KTVConvertCallback callback) {
        if (inputPath == null || outputPath == null || callback == null) {
            Log.d(TAG, "cropVideo path or callback is null");
            return ;
        }
        // Size and offset are checked only for sign; a rectangle that reaches past the source
        // frame is left for ffmpeg to reject, which arrives as callback.error().
        if (width <= 0 || height <= 0) {
            Log.d(TAG, "width or height <= 0");
            return;
        }
        if (x < 0 || y < 0) {
            Log.d(TAG, "x or y < 0");
            return;
        }

        Thread cropVideoThread = new Thread("cropVideo") {
            @Override
            public void run() {
                // Holding mLock keeps this ffmpeg run from overlapping the other mLock jobs on the
                // shared player.
                synchronized(mLock) {
                    int value = -1;
                    // For example, width 640, height 360, x 100 and y 50 give the filter
                    // "crop=640:360:100:50"; -y overwrites an existing output file and the video
                    // is encoded as mpeg4.
                    String[] argv = {"ffmpeg", "-i", inputPath,
                                    "-filter_complex", "crop="+width+":"+height+":"+x+":"+y,
                                    "-codec:v","mpeg4", "-y", outputPath};
                    // The first argument to CMD always equals argv.length (9 here), so both must
                    // change together; 0 means success.
                    value = CMD(9, argv);
                    // Unlike the composite and conversion jobs, this one does not notify
                    // mResetLock when it ends.
                    if (value == 0)
                        callback.success();
                    else
                        callback.error();
                }
            }
        };
        cropVideoThread.start();
    }

    /**
     * Places the YUV stream on the left and a clip cut from rightPath on the right, side by side
     * in one output.
     */
    public static void CompositeVideoLeftRight(final KTVVideoInputStream leftPath, final int firstVideoBeginTime, final int firstVideoTimeLength, final String tempPath, final String rightPath, final KTVVideoOutputStream outputPath, KTVConvertCallback callback) {
        if (leftPath == null || rightPath == null || outputPath == null || callback == null) {
            Log.e(TAG, "cropVideo path or callback is null");
            return ;
        }
        if (firstVideoBeginTime < 0 || firstVideoTimeLength <= 0) {
            Log.e(TAG, "firstVideoBeginTime < 0 || firstVideoTimeLenght <= 0");
            return;
        }
        // All four target dimensions must be positive, and the two heights must match because both
        // halves share one row of the canvas.
        if (outputPath.getFirstVideoWidth() <= 0 || outputPath.getFirstVideoHeight() <= 0 || outputPath.getSecondVideoWidth() <= 0 || outputPath.getSecondVideoHeight() <= 0){
            Log.e(TAG, "width or height <= 0");
            return;
        }

        if (outputPath.getFirstVideoHeight() != outputPath.getSecondVideoHeight()){
            Log.e(TAG, "leftHeight != rightHeight");
            return;
        }
        // The left input must be raw YUV, because the ffmpeg command below describes it with -s
        // and -r instead of reading a header.
        if (!leftPath.getFileFormat().equals("yuv")) {
            Log.d(TAG, "leftPath.getFileFormat() != yuv");
            return ;
        }
        Thread CompositeVideoLeftRightThread = new Thread("CompositeVideoLeftRight") {
            boolean Readend = false;
            @Override
            public void run() {
                synchronized(mLock) {
                    // Registers the stream with the HTTP server before ffmpeg may fetch it; every
                    // path out of this block removes it again.
                    mHttpServer.addKTVInputStream(leftPath);
                    File tempFile = new File(tempPath);
                    if (tempFile.exists())
                        tempFile.delete();

                    // A non-empty file path is read directly; otherwise ffmpeg reads the stream
                    // through the local server URL built from the port and the stream's file name.
                    String inputfilepath = leftPath.getFilePath();
                    if (inputfilepath != null && inputfilepath.length() > 0) {
                        Readend = true;
                    }else {
                        inputfilepath = "http://localhost:"+mHttpServer.getPort()+":"+leftPath.getFileName();
                    }
                    Readend = true;
                    // First cuts the right-hand clip into tempPath; on failure the temporary file
                    // is removed, the callback gets error, the stream is unregistered and a
                    // waiting Reset is woken before returning.
                    if (!videoCutOut(firstVideoBeginTime, firstVideoTimeLength, rightPath, tempPath)) {
                        Log.e(TAG, "videoCutOut error!!!");
                        File file = new File(tempPath);
                        if (file.exists())
                            file.delete();
                        callback.error();
                        mHttpServer.removeKTVInputStream(leftPath);
                        synchronized (mResetLock) {
                            mResetLock.notify();
                        }
                        return ;
                    }
                    // For example, first video 640x720 and second 640x720 give a 1280x720 nullsrc
                    // canvas, with the left video overlaid at x 0 and the right one at x 640;
                    // shortest=1 ends the output when the shorter input ends.
                    String[] argv = {"ffmpeg", "-s", leftPath.getYuvWidth()+"x"+leftPath.getYuvHeight(), "-r", leftPath.getYuvFrameRate()+"", "-i", inputfilepath,
                            "-i", tempPath,
                            "-filter_complex", "nullsrc=size="+(outputPath.getFirstVideoWidth()+outputPath.getSecondVideoWidth())+"x"+outputPath.getFirstVideoHeight()+"[background];"+
                                            "[0:v]scale="+outputPath.getFirstVideoWidth()+"x"+outputPath.getFirstVideoHeight()+"[left];"+
                                            "[1:v]scale="+outputPath.getSecondVideoWidth()+"x"+outputPath.getFirstVideoHeight()+"[right];"+
                                            "[background][left]overlay=shortest=1[background+left];"+
                                            "[background+left][right]overlay=shortest=1:x="+outputPath.getFirstVideoWidth()+"[left+right]",
                            "-map", "[left+right]", outputPath.getFilePath()};
                    // 14 matches the argv length.
                    int value = CMD(14, argv);
                    // The cut clip is needed only for this run and is deleted whether ffmpeg
                    // succeeded or not.
                    File file = new File(tempPath);
                    if (file.exists())
                        file.delete();
                    // On success, waits up to 5000 ms on mReadStreamLock if the read-end flag is
                    // still false, then reports success.
                    if (value == 0) {
                        try {
                            synchronized(mReadStreamLock) {
                                if (!Readend)
                                    mReadStreamLock.wait(5000);
                            }
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        callback.success();
                    }else {
                        callback.error();
                    }
                    // Unregistering the stream and then notifying mResetLock is what lets a
                    // blocked Reset return before its 3 second limit.
                    mHttpServer.removeKTVInputStream(leftPath);
                    synchronized (mResetLock) {
                        mResetLock.notify();
                    }
                }
            }
        };
        CompositeVideoLeftRightThread.start();

    }

    /**
     * Overlays the scaled YUV stream as a small picture inside a clip cut from outsidePath, offset
     * from the bottom-right corner.
     */
    public static void CompositeVideoBottomRight(final int firstVideoBeginTime, final int firstVideoTimeLength, final String tempPath, final String outsidePath, final KTVVideoInputStream insidePath, final KTVVideoOutputStream outputPath, KTVConvertCallback callback) {
        if (outsidePath == null || insidePath == null || outputPath == null || callback == null) {
            Log.e(TAG, "cropVideo path or callback is null");
            return;
        }
        if (firstVideoTimeLength <= 0 || firstVideoBeginTime < 0) {
            Log.e(TAG, "firstVideoTimeLength <= 0 || firstVideoBeginTime < 0");
            return;
        }

        if (outputPath.getFirstVideoWidth() <= 0 || outputPath.getFirstVideoHeight() <= 0 || outputPath.getSecondVideoWidth() <= 0 || outputPath.getSecondVideoHeight() <= 0) {
            Log.e(TAG, "width or height <= 0");
            return ;
        }

        // The inner size (second) may not exceed the outer size (first) in either dimension, so
        // the inset always fits inside the frame.
        if (outputPath.getFirstVideoWidth() < outputPath.getSecondVideoWidth()) {
            Log.e(TAG, "outsideWidth < insideWidth");
            return ;
        }

        if (outputPath.getFirstVideoHeight() < outputPath.getSecondVideoHeight()) {
            Log.e(TAG, "outsideHeight < insideHeight");
            return ;
        }

        // The offsets are distances measured from the right and bottom edges, so they must not be
        // negative.
        if (outputPath.getInsideBottomRightX() < 0 || outputPath.getInsideBottomRightY() < 0) {
            Log.e(TAG, "insideBottomRightX < 0 || insideBottomRightY < 0");
            return ;
        }

        // Raw YUV is required for the same reason as in the side-by-side job: its size and rate
        // are given on the command line.
        if (!insidePath.getFileFormat().equals("yuv")) {
            Log.e(TAG, "insidePath.getFileFormat() != yuv error!!!");
            return ;
        }

        Thread CompositeVideoBottomRightThread = new Thread("CompositeVideoBottomRight") {
            boolean Readend = false;
            @Override
            public void run() {
                synchronized(mLock) {
                    // The stream is registered before the input path is chosen and is removed on
                    // both the error path and the normal path.
                    mHttpServer.addKTVInputStream(insidePath);

                    String inputfilepath2 = insidePath.getFilePath();
                    if (inputfilepath2 != null && inputfilepath2.length() > 0) {
                        Readend = true;
                    }else {
                        inputfilepath2 = "http://localhost:"+mHttpServer.getPort()+":"+insidePath.getFileName();
                    }
                    Readend = true;

                    File tempFile = new File(tempPath);
                    if (tempFile.exists())
                        tempFile.delete();

                    // The cut outer clip becomes ffmpeg input 1 and the YUV stream input 0.
                    if (!videoCutOut(firstVideoBeginTime, firstVideoTimeLength, outsidePath, tempPath)) {
                        Log.e(TAG, "videoCutOut error!!!");
                        File file = new File(tempPath);
                        if (file.exists())
                            file.delete();
                        callback.error();
                        mHttpServer.removeKTVInputStream(insidePath);
                        synchronized (mResetLock) {
                            mResetLock.notify();
                        }
                        return ;
                    }
                    // For example, outer 1280x720, inner 320x180 and offsets 20,20 put the inset's
                    // top-left at x 1280-320-20 = 940 and y 720-180-20 = 520.
                    String[] argv = {"ffmpeg", "-s", insidePath.getYuvWidth()+"x"+insidePath.getYuvHeight(), "-r", insidePath.getYuvFrameRate()+"", "-i",
                            inputfilepath2, "-i", tempPath,
                            "-filter_complex", "[1:v]scale="+outputPath.getFirstVideoWidth()+":"+outputPath.getFirstVideoHeight()+"[scaled1];"+
                                            "[0:v]scale="+outputPath.getSecondVideoWidth()+":"+outputPath.getSecondVideoHeight()+"[scaled2];"+
                                            "[scaled1][scaled2]overlay=main_w-overlay_w-"+outputPath.getInsideBottomRightX()+":main_h-overlay_h-"+outputPath.getInsideBottomRightY()+":shortest=1[out]",
                            "-map", "[out]", outputPath.getFilePath()};
                    // 14 matches the argv length.
                    int value = CMD(14, argv);

                    File file = new File(tempPath);
                    if (file.exists())
                        file.delete();

                    if (value == 0) {
                        try {
                            synchronized(mReadStreamLock) {
                                if (!Readend)
                                    mReadStreamLock.wait(5000);
                            }
                        }catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        callback.success();
                    }else {
                        callback.error();
                    }
                    mHttpServer.removeKTVInputStream(insidePath);
                    synchronized (mResetLock) {
                        mResetLock.notify();
                    }
                }
            }
        };
        CompositeVideoBottomRightThread.start();
    }

    /**
     * Re-muxes or re-encodes input into output according to the output extension, with +faststart
     * moving the MP4 index to the front of the file.
     */
    public static void videoFormatConversion(final String input, final String output, KTVConvertCallback callback) {
        if (input == null || output == null || callback == null) {
            Log.d(TAG, "decodeMusic path or callback is null");
            return ;
        }

        Thread videoFormatConversionThread = new Thread("videoFormatConversion") {
            @Override
            public void run() {
                synchronized(mLock) {
                    int value = 0;
                    String[] argv = {"ffmpeg", "-i", input,
                            "-movflags", "+faststart", output};
                    // 6 matches the argv length.
                    value = CMD(6, argv);
                    if (value == 0)
                        callback.success();
                    else
                        callback.error();
                    // Wakes a Reset that may be waiting, although this job never registers a
                    // stream with the HTTP server.
                    synchronized (mResetLock) {
                        mResetLock.notify();
                    }
                }
            }
        };
        videoFormatConversionThread.start();
    }
    /**
     * Copies firstVideoTimeLength seconds of input, starting at firstVideoBeginTime seconds, into
     * output without audio (-an) and without re-encoding (-c copy); returns true only when ffmpeg
     * returns 0.
     */
    private static boolean videoCutOut(int firstVideoBeginTime, int firstVideoTimeLength, String input, String output) {
        if (firstVideoBeginTime < 0 || firstVideoTimeLength <= 0) {
            Log.d(TAG, "firstVideoBeginTime < 0 || firstVideoTimeLength <= 0");
            return false;
        }
        if (input == null || output == null) {
            Log.d(TAG, "decodeMusic path or callback is null");
            return false;
        }
        int value = 0;
        // Splits the start time in seconds into parts; for example, 3725 gives s=5, then 62
        // minutes gives m=2, then h=1, formatted as "01:02:05".
        int s = firstVideoBeginTime % 60;
        firstVideoBeginTime /= 60;
        int m = firstVideoBeginTime % 60;
        firstVideoBeginTime /= 60;
        // Hours wrap modulo 24, so a start of 90000 seconds (25 hours) becomes "01:00:00".
        int h = firstVideoBeginTime % 24;
        String beginTime = String.format("%02d:%02d:%02d", h, m, s);

        // -ss before -i makes ffmpeg seek the input before reading it; 11 below matches this
        // array's length.
        String[] argv = {"ffmpeg", "-ss", beginTime, "-i", input, "-an", "-c", "copy", "-t", firstVideoTimeLength+"", output};
        value = CMD(11, argv);
        if (value == 0)
            return true;
        else
            return false;
    }

    /**
     * Combines the MP3 audio with the MP4 video into output, copying the video stream without
     * re-encoding.
     */
    public static void concatMP3toMp4(final String mp3Str, final String mp4Str, final String output, KTVConvertCallback callback) {
        if (mp3Str == null || mp4Str == null || output == null || callback == null) {
            Log.e(TAG, "input == null || input.size() <=0 || output == null || callback == null");
            return ;
        }

        // The suffix test is case-sensitive, so a name such as "a.MP3" is rejected; only the else
        // branch does anything.
        if (mp3Str.endsWith("mp3") && mp4Str.endsWith("mp4")) {

        }else {
            Log.e(TAG, "input mp3 format or mp4 format error!");
            return ;
        }

        Thread concatMP3toMp4Thread = new Thread("concatMP3toMp4") {
            @Override
            public void run() {
                synchronized (mLock) {
                    int value = 0;
                    // 10 matches the argv length passed to CMD.
                    String[] argv = {"ffmpeg", "-i", mp3Str, "-i", mp4Str, "-movflags", "+faststart", "-vcodec", "copy", output};
                    value = CMD(10, argv);
                    if (value == 0)
                        callback.success();
                    else
                        callback.error();
                    synchronized (mResetLock) {
                        mResetLock.notify();
                    }
                }
            }
        };
        concatMP3toMp4Thread.start();
    }
    /**
     * Every ffmpeg run in this class goes through this helper; args is expected to be the number
     * of entries in argv.
     */
    static final int CMD(int args, String[] argv) {
        return ijkMediaPlayer.ffmpegCmd(args, argv);
    }

    /**
     * One player instance, shared by all jobs, carries both ffmpegCmd and ffmpegReset.
     */
    private static IjkMediaPlayer ijkMediaPlayer = new IjkMediaPlayer();
    /**
     * Held for the whole of each ffmpeg job written here so that those jobs run strictly one after
     * another.
     */
    static Object mLock = new Object();
    /**
     * Notified when a job ends so that Reset can stop waiting early.
     */
    static Object mResetLock = new Object();
    /**
     * Notified by the stream-end callback once an output stream has been fully read; the composite
     * threads wait on it for at most 5 seconds.
     */
    static Object mReadStreamLock = new Object();

    private static final String TAG = "KTV";
    private static final String FORMAT = "pcm";
    /**
     * Set by init and read by the composite jobs, Reset, unInit and the stream-end callback.
     */
    static HttpServer mHttpServer;
}
