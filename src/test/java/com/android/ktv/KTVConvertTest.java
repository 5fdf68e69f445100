package com.android.ktv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KTVConvertTest {
    @Before
    public void setUp() throws Exception {
        KTVConvert.init(Media.freePort());
    }

    @After
    public void tearDown() {
        KTVConvert.unInit();
    }

    @Test
    public void warmEffectServesInputAndPostsOutput() throws Exception {
        byte[] voice = Media.sine(440);
        Media.Input input = new Media.Input("/sdcard/voice.pcm", null, "pcm", voice);
        Media.Output output = new Media.Output(null);
        Media.Callback callback = new Media.Callback();

        KTVConvert.warmEffect(input, output, EInflexion.EOriginalSound, callback);

        assertEquals("success", callback.await());
        byte[] out = output.bytes();
        assertTrue("got " + out.length, Math.abs(out.length - voice.length) < voice.length / 10);
        assertFalse(Arrays.equals(voice, out));
    }
}
