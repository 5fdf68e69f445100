/*
 * Runs the KTV effect once on a real file, the way an app would, and saves the PCM it produces.
 * The output has no file path, so the PCM is delivered through processData, which appends each
 * buffer to the open file. The callback's answer and the file's size are printed at the end.
 */
package com.android.ktv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Example: the KTV effect on a music file, as an app calls it.
 * mvn -q test -Dtest=KTVConvertExample -Dinput=song.mp3 writes the effect's PCM to song.mp3.ktv.pcm.
 */
@RunWith(RobolectricTestRunner.class)
public class KTVConvertExample {
    @Test
    public void ktvEffect() throws Exception {
        String input = System.getProperty("input", "song.mp3");
        File pcm = new File(input + ".ktv.pcm");
        // Cleared first, so the printed size counts this run only.
        pcm.delete();
        final FileOutputStream file = new FileOutputStream(pcm);
        KTVOutputStream output = new KTVOutputStream() {
            public void processData(byte[] buffer, int frameSize, int length) {
                try {
                    file.write(buffer, 0, length);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
            public String getFilePath() {
                return null;
            }
        };
        Media.Callback callback = new Media.Callback();

        KTVConvert.init(Media.freePort());
        KTVConvert.KtvEffect(new Media.Input(input, input, null, new byte[0]), output, EInflexion.EOriginalSound, callback);
        // Blocks until the effect reports. The file is closed only afterwards, because processData
        // may write until then.
        String said = callback.await();
        file.close();
        System.out.println("KtvEffect said " + said + "; " + pcm + ": " + pcm.length() + " bytes");
        KTVConvert.unInit();
    }
}
