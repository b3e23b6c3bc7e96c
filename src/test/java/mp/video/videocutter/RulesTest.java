/*
 * Checks pure helpers the editors rely on: MediaUtils.formatTime gives ffmpeg times with
 * milliseconds and an hour field only when needed, AudioFileScanner formats clock texts, and
 * buildOutputPath names outputs without clashing.
 */
package mp.video.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.media.file.MediaUtils;
import app.media.scan.AudioFileScanner;

/** The time texts handed to ffmpeg and the output naming the editors rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * A fresh directory for each test, so the collision check starts with an empty out folder.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void ffmpegTimesKeepMillisecondsAndClocksShowHours() {
        // 1050 ms gives 00:01.050; 3661005 ms is 1 h 1 min 1 s 5 ms, so the hour field appears.
        assertEquals("00:01.050", MediaUtils.formatTime(1050));
        assertEquals("01:01:01.005", MediaUtils.formatTime(3661005));
        // formatPosition has no leading zero on the hour, and formatTime keeps the minus sign for
        // negative input.
        assertEquals("1:01:01", AudioFileScanner.formatPosition(3661000));
        assertEquals("-00:10", AudioFileScanner.formatTime(-10000));
    }

    @Test
    public void outputPathsNeverOverwriteAndReencodesEndInMp4() throws Exception {
        String dir = new File(folder.getRoot(), "out").getPath();
        // Only the last dot starts the extension, so my.clip keeps its inner dot; once that file
        // exists the next call appends _1, and passing true swaps the extension to mp4.
        String first = AudioFileScanner.buildOutputPath("/sdcard/Movies/my.clip.mkv", dir, false);
        assertEquals(dir + "/my.clip.mkv", first);
        assertTrue(new File(first).createNewFile());
        assertEquals(dir + "/my.clip_1.mkv", AudioFileScanner.buildOutputPath("/sdcard/Movies/my.clip.mkv", dir, false));
        assertEquals(dir + "/my.clip.mp4", AudioFileScanner.buildOutputPath("/sdcard/Movies/my.clip.mkv", dir, true));
    }
}
