/*
 * Runs the audio jobs and the embedded server against real ffmpeg. KTVConvert is initialised on a
 * fresh port before each test and torn down after it. Inputs and outputs are Media fakes, and
 * those without a file path are reached through the server. Each job is judged by its callback's
 * answer and by the size or content of the PCM it produced.
 */
package com.android.ktv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KTVConvertTest {
    /**
     * Lets the seven effect methods, which share one signature, sit in a single case table as
     * method references.
     */
    interface Effect {
        void run(KTVInputStream input, KTVOutputStream output, EInflexion inflexion, KTVConvertCallback callback);
    }

    private int port;

    @Before
    public void setUp() throws Exception {
        port = Media.freePort();
        KTVConvert.init(port);
    }

    @After
    public void tearDown() {
        KTVConvert.unInit();
    }

    @Test
    public void warmEffectServesInputAndPostsOutput() throws Exception {
        byte[] voice = Media.sine(440);
        // a live stream: nothing is ready at the first read
        Media.Input input = new Media.Input("/sdcard/voice.pcm", null, "pcm", voice) {
            boolean ready;

            @Override
            public synchronized int readDataOfLength(byte[] buffer, int length) {
                // The first read yields nothing, as a live stream might early on; later reads
                // return the sine.
                if (ready)
                    return super.readDataOfLength(buffer, length);
                ready = true;
                return 0;
            }
        };
        Media.Output output = new Media.Output(null);
        Media.Callback callback = new Media.Callback();

        KTVConvert.warmEffect(input, output, EInflexion.EOriginalSound, callback);

        assertEquals("success", callback.await());
        byte[] out = output.bytes();
        // The lengths may differ by less than a tenth, but the bytes must differ, since the filter
        // changes the samples.
        assertTrue("got " + out.length, Math.abs(out.length - voice.length) < voice.length / 10);
        assertFalse(Arrays.equals(voice, out));
    }

    @Test
    public void effectsReadFilePathsAndPostOrWriteTheirOutput() throws Exception {
        int length = Media.sine(440).length;
        File pcm = new File(Media.DIR, "sine440.pcm");
        File wav = Media.ffmpeg("voice.wav", "-f", "lavfi", "-i", "sine=frequency=440:sample_rate=8000:duration=1");
        // Columns: effect, inflexion, input file, and expected output-to-input size ratio. 0.83
        // and 1.25 follow from the asetrate and atempo pairs 0.8/1.2 and 1.2/0.8, for example 0.8
        // × 1.25 / 1.2 ≈ 0.83; 0.0 skips the ratio check.
        Object[][] cases = {
            {(Effect) KTVConvert::recordingStudioEffect, EInflexion.EOriginalSound, pcm, 1.0},
            {(Effect) KTVConvert::KtvEffect, EInflexion.EMaleSound, pcm, 0.83},
            {(Effect) KTVConvert::magneticEffect, EInflexion.EFemaleSound, pcm, 1.25},
            {(Effect) KTVConvert::etherealEffect, EInflexion.EElectronicSound, wav, 0.0},
            {(Effect) KTVConvert::distantEffect, EInflexion.EFrogSound, wav, 0.0},
            {(Effect) KTVConvert::e3DmagicEffect, EInflexion.EOriginalSound, wav, 1.0},
            {(Effect) KTVConvert::oldRecordsEffect, EInflexion.EFemaleSound, wav, 1.25},
        };
        for (Object[] c : cases) {
            // the raw PCM's output is posted back, the wav's is written to a file
            File in = (File) c[2];
            File file = new File(Media.DIR, "effect.pcm");
            // Deleted before each case, so file.length() measures only that case.
            file.delete();
            Media.Output out = new Media.Output(in == pcm ? null : file.getPath());
            Media.Callback callback = new Media.Callback();

            ((Effect) c[0]).run(new Media.Input(in.getName(), in.getPath(), in == pcm ? "pcm" : "wav", null),
                    out, (EInflexion) c[1], callback);

            String said = callback.await();
            long size = in == pcm ? out.bytes().length : file.length();
            String which = c[1] + " from " + in.getName() + ": " + size + " bytes";
            assertEquals(which, "success", said);
            assertTrue(which, size > 0);
            if ((double) c[3] > 0)
                assertEquals(which, (double) c[3], (double) size / length, 0.05);
        }
    }

    @Test
    public void mixedAudioMixesVoiceAndAccompanimentAtTheirVolumeAndDelay() throws Exception {
        byte[] voice = Media.sine(440);
        Media.Input input = new Media.Input("/sdcard/voice.pcm", null, "pcm", voice);
        input.delay = 100;
        byte[] music = Media.sine(880);
        Media.Input local = new Media.Input("/sdcard/music.pcm", null, "pcm", music);
        local.volume = 0.0;
        Media.Output output = new Media.Output(null);
        Media.Callback callback = new Media.Callback();

        KTVConvert.mixedAudio(input, local, output, callback);

        assertEquals("success", callback.await());
        byte[] out = output.bytes();
        // The 100 ms voice delay makes a one-second voice a tenth longer. The asserts read it as
        // 1600 bytes of leading silence, so the voice is 16000 bytes per second. Music at volume 0
        // drops out, so the output matches neither source as given.
        assertEquals(voice.length * 11 / 10, out.length, 200);
        assertArrayEquals(new byte[1600], Arrays.copyOf(out, 1600));
        assertFalse(Arrays.equals(new byte[1600], Arrays.copyOfRange(out, 1600, 3200)));
        assertFalse(Arrays.equals(voice, Arrays.copyOf(out, voice.length)));
        assertFalse(Arrays.equals(music, Arrays.copyOf(out, music.length)));
    }

    @Test
    public void decodeMusicToFileAndToProcessData() throws Exception {
        File mp3 = Media.ffmpeg("music.mp3", "-f", "lavfi", "-i", "sine=frequency=300:duration=1");
        File pcm = new File(Media.DIR, "music.pcm");
        // Deleted first, so its length counts only this decode.
        pcm.delete();
        Media.Callback toFile = new Media.Callback();
        Media.Output posted = new Media.Output(null);
        Media.Callback toPost = new Media.Callback();

        KTVConvert.decodeMusic(mp3.getPath(), new Media.Output(pcm.getPath()), toFile);
        // Both decodes are started before either is awaited.
        KTVConvert.decodeMusic(mp3.getPath(), posted, toPost);

        assertEquals("success", toFile.await());
        assertEquals("success", toPost.await());
        // A one-second lavfi sine defaults to 44.1 kHz mono, about 88200 bytes as 16-bit PCM,
        // hence the 80000 floor. The posted bytes must equal the written file exactly.
        assertTrue(pcm.length() > 80000);
        assertArrayEquals(Files.readAllBytes(pcm.toPath()), posted.bytes());
    }

    @Test
    public void resetStopsAnEffectReadingAStreamThatHasNotEnded() throws Exception {
        final CountDownLatch reading = new CountDownLatch(1);
        final CountDownLatch ended = new CountDownLatch(1);
        // A megabyte of zeros, of which only 16000 bytes are ever handed out.
        Media.Input input = new Media.Input("/sdcard/live.pcm", null, "pcm", new byte[1 << 20]) {
            @Override
            public int readDataOfLength(byte[] buffer, int length) {
                // At 16000 bytes the read signals reading, then blocks until ended and returns -1,
                // so the stream never ends on its own.
                if (pos >= 16000) {
                    reading.countDown();
                    try {
                        ended.await();
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                    return -1;
                }
                // Capping each read at 16000 - pos keeps the total at exactly 16000 bytes.
                return super.readDataOfLength(buffer, Math.min(length, 16000 - pos));
            }
        };
        Media.Callback callback = new Media.Callback();
        try {
            KTVConvert.KtvEffect(input, new Media.Output(null), EInflexion.EOriginalSound, callback);
            reading.await();

            // Called while the input read is blocked; the job must end with "error".
            KTVConvert.Reset();

            assertEquals("error", callback.await());
        } finally {
            // Frees the blocked read even when an assert fails, so its thread can return -1 and
            // finish.
            ended.countDown();
        }
    }

    @Test
    public void serverAnswersByMethodAndPath() throws Exception {
        // A GET for an unregistered path gets a 404 status; a POST to an unregistered name gets a
        // body ending in the not-found text.
        assertTrue(request("GET /sdcard/nothing.pcm HTTP/1.1\r\n\r\n", new byte[0]).startsWith("HTTP/1.1 404 "));
        assertTrue(request("POST /sdcard/other.raw HTTP/1.1\r\n\r\n", new byte[10]).endsWith("Error 404: File not found"));

        byte[] body = Media.sine(440);
        Media.Output output = new Media.Output(null);
        // Registered so the POST below has somewhere to deliver. It is removed in finally, so a
        // failed request leaves nothing registered.
        KTVConvert.mHttpServer.addKTVOutputStream(output);
        try {
            request("POST /sdcard/output.raw HTTP/1.1\r\n\r\n", body);
        } finally {
            KTVConvert.mHttpServer.removeKTVOutputStream(output);
        }
        assertArrayEquals(body, output.bytes());
    }

    @Test
    public void callsWithoutStreamOrCallbackStartNothing() throws Exception {
        Media.Input input = new Media.Input("/sdcard/voice.pcm", null, "pcm", Media.sine(440));
        Media.Callback callback = new Media.Callback();

        // A null output and, on the next line, a null callback. Each must only log "<method> path
        // or callback is null" under tag KTV.
        KTVConvert.etherealEffect(input, null, EInflexion.EOriginalSound, callback);
        KTVConvert.mixedAudio(input, input, new Media.Output(null), null);

        assertEquals(Arrays.asList("etherealEffect path or callback is null", "mixedAudio path or callback is null"),
                ShadowLog.getLogsForTag("KTV").stream().map(log -> log.msg).filter(msg -> msg.endsWith("null")).toList());
        // The pause gives a job that was started by mistake time to answer before said is checked.
        Thread.sleep(500);
        assertNull(callback.said);
    }

    // Sends the header with the body's first bytes in one write, the rest later, and reads the answer
    private String request(String head, byte[] body) throws Exception {
        try (Socket socket = new Socket("localhost", port)) {
            OutputStream out = socket.getOutputStream();
            // copyOf pads the header bytes with zeros up to the header plus at most 1000 body
            // bytes, and arraycopy then overwrites that padding with the start of the body.
            byte[] first = Arrays.copyOf(head.getBytes(StandardCharsets.US_ASCII), head.length() + Math.min(body.length, 1000));
            System.arraycopy(body, 0, first, head.length(), first.length - head.length());
            out.write(first);
            out.flush();
            // The pause keeps the second write out of the server's first read, so the rest of the
            // body has to be read from the stream.
            Thread.sleep(100);
            out.write(body, first.length - head.length(), body.length - (first.length - head.length()));
            // Half-closing marks the end of the body while the answer can still be read.
            socket.shutdownOutput();
            InputStream in = socket.getInputStream();
            return new String(in.readAllBytes(), StandardCharsets.US_ASCII);
        }
    }
}
