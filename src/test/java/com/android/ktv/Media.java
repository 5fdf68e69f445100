/*
 * Builds test media by running the ffmpeg and ffprobe programs, and supplies in-memory
 * implementations of the KTV input, output and callback interfaces. An Input serves a byte array
 * such as the PCM from sine, an Output collects whatever processData hands it, and a Callback
 * records which completion method ran and opens a latch that await blocks on. Generated files go
 * under target/media.
 */
package com.android.ktv;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Test media made with ffmpeg's own sources, the streams a caller hands in, and its callback. */
final class Media {
    static final File DIR = new File("target/media");

    static File ffmpeg(String name, String... args) throws Exception {
        DIR.mkdirs();
        File out = new File(DIR, name);
        // ffmpeg runs without -y and without stdin, so it would not overwrite an existing output;
        // deleting it first avoids that.
        out.delete();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-nostdin"));
        cmd.addAll(Arrays.asList(args));
        // ffmpeg takes the output path last, after every input and option from args.
        cmd.add(out.getPath());
        if (new ProcessBuilder(cmd).inheritIO().start().waitFor() != 0)
            throw new IOException("ffmpeg failed: " + cmd);
        return out;
    }

    /** One second of a sine at 8000 Hz, mono s16le PCM. */
    static byte[] sine(int frequency) throws Exception {
        // At 8000 samples per second and 2 bytes per sample, the result holds 16000 bytes.
        return Files.readAllBytes(ffmpeg("sine" + frequency + ".pcm", "-f", "lavfi", "-i",
                "sine=frequency=" + frequency + ":sample_rate=8000:duration=1", "-f", "s16le", "-ac", "1").toPath());
    }

    static String probe(File file, String entries) throws Exception {
        // With nw=1:nk=1 ffprobe prints bare values, one per line; -count_frames makes it decode
        // the file so frame counts are real.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-count_frames", "-show_entries", entries,
                "-of", "default=nw=1:nk=1", file.getPath()).start();
        // Output is read fully before waitFor so a full pipe cannot stall the process.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        p.waitFor();
        return out;
    }

    static int freePort() throws IOException {
        // Port 0 lets the system pick; the socket closes on return, so the port is only likely
        // still free.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Serves its data once with no rewind; rate and channels are fixed at 8000 Hz mono to match
     * sine.
     */
    static class Input implements KTVInputStream {
        final String name;
        final String path;
        final String format;
        final byte[] data;
        int pos;
        double volume = 1.0;
        int delay = 0;

        Input(String name, String path, String format, byte[] data) {
            this.name = name;
            this.path = path;
            this.format = format;
            this.data = data;
        }

        public void begin() {}
        public void end() {}
        public synchronized int readDataOfLength(byte[] buffer, int length) {
            // With 16000 bytes, pos 12000 and length 8192, n is 4000; the next call gets n 0 and
            // returns -1.
            int n = Math.min(length, data.length - pos);
            if (n <= 0)
                return -1;
            System.arraycopy(data, pos, buffer, 0, n);
            pos += n;
            return n;
        }
        public synchronized int available() { return data.length - pos; }
        public int sampleRate() { return 8000; }
        public int channels() { return 1; }
        public long length() { return data.length; }
        public double volume() { return volume; }
        public int delay() { return delay; }
        public String getFileFormat() { return format; }
        public String getFilePath() { return path; }
        public String getFileName() { return name; }
    }

    static class Output implements KTVOutputStream {
        final java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
        final String path;

        Output(String path) {
            this.path = path;
        }

        // as slow as an app that encodes what it gets, so that a job that doesn't wait for it ends too soon
        public void processData(byte[] buffer, int frameSize, int length) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the chunk is still written.
                Thread.currentThread().interrupt();
            }
            // Shares the lock with bytes(), so a test reading mid-job sees whole chunks.
            synchronized (this) {
                data.write(buffer, 0, length);
            }
        }
        public String getFilePath() { return path; }
        synchronized byte[] bytes() { return data.toByteArray(); }
    }

    static class Callback implements KTVConvertCallback {
        final CountDownLatch done = new CountDownLatch(1);
        volatile String said;

        public void success() { said = "success"; done.countDown(); }
        public void error() { said = "error"; done.countDown(); }

        /**
         * Waits at most 60 seconds and returns null if neither method was called by then.
         */
        String await() throws InterruptedException {
            done.await(60, TimeUnit.SECONDS);
            return said;
        }
    }
}
