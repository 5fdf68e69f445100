// Stand-in for the ijkplayer fork's native ffmpeg (ffmpegCmd, ffmpegReset):
// it runs Debian's ffmpeg program instead of the library built into the player.
package tv.danmaku.ijk.media.player;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class IjkMediaPlayer {
    private Process mProcess;

    public IjkMediaPlayer() {
    }

    public int ffmpegCmd(int argc, String[] argv) {
        Process process;
        try {
            synchronized (this) {
                process = new ProcessBuilder(Arrays.asList(argv).subList(0, argc))
                        .redirectInput(new File("/dev/null"))
                        .redirectErrorStream(true)
                        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                        .start();
                mProcess = process;
            }
            return process.waitFor();
        } catch (IOException | InterruptedException e) {
            return -1;
        } finally {
            synchronized (this) {
                mProcess = null;
            }
        }
    }

    public synchronized void ffmpegReset() {
        if (mProcess != null)
            mProcess.destroyForcibly();
    }
}
