/*
 * Tests the video jobs against real ffmpeg: crop, side-by-side and corner composites of a YUV
 * recording with a video, format conversion, and adding a soundtrack. It also checks that bad
 * arguments are refused and that a failed job does not block the next one. Clips are made from
 * lavfi sources. Results are measured with Media.probe and, for the corner case, the colours of
 * one decoded frame.
 */
package com.android.ktv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class KTVConvertVideoTest {
    /**
     * A video input whose geometry, 160x120 at 10 frames per second, matches the clips yuv()
     * makes.
     */
    static class Recording extends Media.Input implements KTVVideoInputStream {
        Recording(String name, String path, String format, byte[] data) {
            super(name, path, format, data);
        }

        public int getYuvWidth() { return 160; }
        public int getYuvHeight() { return 120; }
        public double getYuvFrameRate() { return 10; }
    }

    /**
     * An output whose sizes give first width, first height, second width and second height, in
     * that order.
     */
    static class Composite extends Media.Output implements KTVVideoOutputStream {
        final int[] sizes;

        Composite(File file, int... sizes) {
            super(file.getPath());
            // Removes any earlier output, so a stale file cannot pass the probe.
            file.delete();
            this.sizes = sizes;
        }

        public int getFirstVideoWidth() { return sizes[0]; }
        public int getFirstVideoHeight() { return sizes[1]; }
        public int getSecondVideoWidth() { return sizes[2]; }
        public int getSecondVideoHeight() { return sizes[3]; }
        public int getInsideBottomRightX() { return 10; }
        public int getInsideBottomRightY() { return 10; }
    }

    /**
     * Passed to the composite jobs as their temp path; the failure test checks that it is gone
     * after the job.
     */
    private final File temp = new File(Media.DIR, "cut.mp4");
    private File video;

    @Before
    public void setUp() throws Exception {
        KTVConvert.init(Media.freePort());
        video = Media.ffmpeg("video.mp4", "-f", "lavfi", "-i", "testsrc=size=320x240:rate=10:duration=1", "-pix_fmt", "yuv420p");
    }

    @After
    public void tearDown() {
        KTVConvert.unInit();
    }

    private static File yuv(String name, String source) throws Exception {
        // source is prefixed to the size options, so "color=c=blue:" gives
        // "color=c=blue:size=160x120:rate=10:duration=1". Raw yuv420p has no header, so the file
        // holds frames only.
        return Media.ffmpeg(name, "-f", "lavfi", "-i", source + "size=160x120:rate=10:duration=1", "-f", "rawvideo", "-pix_fmt", "yuv420p");
    }

    @Test
    public void cropVideoGivesTheAskedSize() throws Exception {
        File out = new File(Media.DIR, "crop.mp4");
        Media.Callback callback = new Media.Callback();

        KTVConvert.cropVideo(video.getPath(), out.getPath(), 10, 20, 100, 80, callback);

        assertEquals("success", callback.await());
        // The probe prints width and height on separate lines.
        assertEquals("100\n80", Media.probe(out, "stream=width,height"));
    }

    @Test
    public void compositeVideoLeftRightFromAFileAndFromTheServer() throws Exception {
        File rec = yuv("rec.yuv", "testsrc=");
        // The same frames twice: once read from a file path, once with a null path and the bytes
        // held in memory.
        Recording[] recordings = {
            new Recording(rec.getName(), rec.getPath(), "yuv", null),
            new Recording("/sdcard/rec.yuv", null, "yuv", Files.readAllBytes(rec.toPath())),
        };
        for (Recording recording : recordings) {
            File out = new File(Media.DIR, "leftright.mp4");
            Media.Callback callback = new Media.Callback();

            KTVConvert.CompositeVideoLeftRight(recording, 0, 1, temp.getPath(), video.getPath(), new Composite(out, 160, 120, 200, 120), callback);

            assertEquals(recording.getFilePath(), "success", callback.await());
            // Side by side the widths add up, 160 + 200 = 360, at the shared height of 120.
            assertEquals("360\n120", Media.probe(out, "stream=width,height"));
        }
    }

    @Test
    public void compositeVideoBottomRightPutsTheRecordingInTheCorner() throws Exception {
        File red = Media.ffmpeg("red.mp4", "-f", "lavfi", "-i", "color=c=red:size=320x240:rate=10:duration=1", "-pix_fmt", "yuv420p");
        File blue = yuv("blue.yuv", "color=c=blue:");
        File out = new File(Media.DIR, "bottomright.mp4");
        Media.Callback callback = new Media.Callback();

        KTVConvert.CompositeVideoBottomRight(0, 1, temp.getPath(), red.getPath(), new Recording(blue.getName(), blue.getPath(), "yuv", null),
                new Composite(out, 320, 240, 80, 60), callback);

        assertEquals("success", callback.await());
        assertEquals("320\n240", Media.probe(out, "stream=width,height"));
        byte[] frame = Files.readAllBytes(Media.ffmpeg("frame.rgb", "-i", out.getPath(), "-frames:v", "1", "-f", "rawvideo", "-pix_fmt", "rgb24").toPath());
        // rgb24 uses 3 bytes per pixel, so (row × 320 + column) × 3 is the red byte of a pixel and
        // +2 its blue. Column 270 at row 200 must be blue; column 100 at row 100 must be red.
        int inside = (200 * 320 + 270) * 3;
        int outside = (100 * 320 + 100) * 3;
        assertTrue("blue inside", (frame[inside] & 0xff) < 60 && (frame[inside + 2] & 0xff) > 200);
        assertTrue("red outside", (frame[outside] & 0xff) > 200 && (frame[outside + 2] & 0xff) < 60);
    }

    @Test
    public void videoFormatConversionKeepsEveryFrame() throws Exception {
        File avi = Media.ffmpeg("video.avi", "-i", video.getPath());
        File out = new File(Media.DIR, "converted.mp4");
        out.delete();
        Media.Callback callback = new Media.Callback();

        KTVConvert.videoFormatConversion(avi.getPath(), out.getPath(), callback);

        assertEquals("success", callback.await());
        // The format name ffmpeg reports for mp4 and the formats it shares a demuxer with.
        assertEquals("mov,mp4,m4a,3gp,3g2,mj2", Media.probe(out, "format=format_name"));
        // nb_read_frames counts frames by decoding them, so equal counts mean no frame was
        // dropped.
        assertEquals(Media.probe(avi, "stream=nb_read_frames"), Media.probe(out, "stream=nb_read_frames"));
    }

    @Test
    public void concatMP3toMp4GivesTheVideoASoundTrack() throws Exception {
        File mp3 = Media.ffmpeg("music.mp3", "-f", "lavfi", "-i", "sine=frequency=300:duration=1");
        File out = new File(Media.DIR, "withsound.mp4");
        out.delete();
        Media.Callback callback = new Media.Callback();

        KTVConvert.concatMP3toMp4(mp3.getPath(), video.getPath(), out.getPath(), callback);

        assertEquals("success", callback.await());
        // One line per field per stream: h264 video first, then aac audio.
        assertEquals("h264\nvideo\naac\naudio", Media.probe(out, "stream=codec_type,codec_name"));
    }

    @Test
    public void badSizesAndFormatsStartNothingAndAFailedCutLetsTheNextJobRun() throws Exception {
        File rec = yuv("rec.yuv", "testsrc=");
        Media.Callback unused = new Media.Callback();
        // A zero width is refused; on the next call a recording marked "mp4" is refused because a
        // yuv input is required.
        KTVConvert.cropVideo(video.getPath(), new File(Media.DIR, "none.mp4").getPath(), 0, 0, 0, 80, unused);
        KTVConvert.CompositeVideoLeftRight(new Recording(rec.getName(), rec.getPath(), "mp4", null), 0, 1, temp.getPath(), video.getPath(),
                new Composite(new File(Media.DIR, "none.mp4"), 160, 120, 200, 120), unused);
        // Messages starting with "KTV" are filtered out, leaving the two refusals in call order.
        assertArrayEquals(new String[] {"width or height <= 0", "leftPath.getFileFormat() != yuv"},
                ShadowLog.getLogsForTag("KTV").stream().map(log -> log.msg).filter(msg -> !msg.startsWith("KTV")).toArray());

        // Created beforehand, so the failed job must delete it.
        temp.createNewFile();
        Media.Callback failed = new Media.Callback();
        Media.Callback next = new Media.Callback();
        // The main video does not exist, so this job fails; the crop started right after it must
        // still succeed.
        KTVConvert.CompositeVideoBottomRight(0, 1, temp.getPath(), new File(Media.DIR, "missing.mp4").getPath(), new Recording(rec.getName(), rec.getPath(), "yuv", null),
                new Composite(new File(Media.DIR, "none.mp4"), 320, 240, 80, 60), failed);
        KTVConvert.cropVideo(video.getPath(), new File(Media.DIR, "next.mp4").getPath(), 0, 0, 100, 80, next);

        assertEquals("error", failed.await());
        assertFalse(temp.exists());
        assertEquals("success", next.await());
        assertNull(unused.said);
    }
}
