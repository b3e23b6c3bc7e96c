/*
 * Exercises the video screenshot editor on generated clips opened through CutterTest.open,
 * covering playback, seek-bar taps, capture, the output list and the exit prompt. Captures are
 * checked on disk in AppConfig.screenshotDir and in the MediaStore images table. The helpers seek
 * and shots work on the activity's public views and that folder.
 */
package mp.video.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import app.audio.ui.ScreenshotListFragment;
import app.media.file.AppConfig;
import app.video.media.util.MediaFileUtils;
import mp.video.videocutter.video.activity.ActivityScreeshotPreview;
import mp.video.videocutter.video.activity.ActivityVideoScreenshotJVC;

/** Video screenshot (issue 9). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenshotTest {

    private static ActivityVideoScreenshotJVC openShot(String name) throws Exception {
        // Writes a 4-second clip under Movies and opens the screenshot activity on it through
        // MediaFileUtils.openScreenshotActivity.
        return CutterTest.open(ActivityVideoScreenshotJVC.class, MediaFileUtils::openScreenshotActivity, Host.media("Movies/" + name, "video", 4));
    }

    /** Taps the seek bar at a fraction of its track. */
    private static void seek(ActivityVideoScreenshotJVC a, float fraction) {
        View bar = a.seekBar;
        // x is measured inside the padded track, so on a 4-second clip fraction 0.25 lands near
        // 1000 ms and 0.75 near 3000 ms, as the test asserts.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        CutterTest.touch(bar, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f);
        CutterTest.touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
        // Down and up go as separate touches, then CutterTest.later lets the seek settle before
        // the caller reads positions.
        CutterTest.later(300);
    }

    private static File[] shots() {
        File[] files = new File(AppConfig.screenshotDir).listFiles();
        // listFiles returns null while the folder does not exist, which becomes an empty array so
        // length checks read 0.
        return files == null ? new File[0] : files;
    }

    @Test
    public void playsSeeksAndCapturesTwoDifferentFrames() throws Exception {
        ActivityVideoScreenshotJVC a = openShot("shot.mp4");
        assertEquals("00:04", CutterTest.text(a, R.id.txt_end));
        // The play overlay toggles: the first click starts playback and shows the pause icon, the
        // second pauses.
        CutterTest.click(a, R.id.player_overlay_play, 1);
        CutterTest.later(700);
        assertTrue(a.videoView.isPlaying());
        assertTrue(a.seekBar.getProgress() > 0);
        assertEquals(R.drawable.ic_vdo_pause, shadowOf(a.playButton.getDrawable()).getCreatedFromResId());
        CutterTest.click(a, R.id.player_overlay_play, 1);
        CutterTest.later(400);
        assertFalse(a.videoView.isPlaying());

        seek(a, 0.25f);
        assertEquals(1000, a.videoView.getCurrentPosition(), 100);
        CutterTest.click(a, R.id.btn_capture, 1);
        // Capture finishes later, so the test waits for both the file and the on-screen screenshot
        // image.
        Host.waitFor(() -> shots().length == 1 && a.screenshotView.getDrawable() != null);
        seek(a, 0.75f);
        assertEquals(3000, a.videoView.getCurrentPosition(), 100);
        assertEquals("00:03", CutterTest.text(a, R.id.txt_start));
        CutterTest.click(a, R.id.btn_capture, 1);
        // Both captures must also be registered in MediaStore before their bytes are compared.
        Host.waitFor(() -> shots().length == 2 && inserted(a, shots()[0]) && inserted(a, shots()[1]));

        File[] files = shots();
        // Frames taken at 1 s and 3 s must differ byte for byte.
        assertFalse(Arrays.equals(Files.readAllBytes(files[0].toPath()), Files.readAllBytes(files[1].toPath())));
    }

    /** Whether ScreenshotTask's insert (not the stand-in's scan, which gives jpg files image/jpeg) has the file. */
    private static boolean inserted(ActivityVideoScreenshotJVC a, File f) {
        // Looks up the row whose _data equals the file path and accepts it only when its mime_type
        // is image/png.
        try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{"mime_type"}, "_data=?", new String[]{f.getPath()}, null)) {
            return c.moveToFirst() && "image/png".equals(c.getString(0));
        }
    }

    @Test
    public void outputListsScreenshotsNewestFirstAndOpensThePreview() throws Exception {
        File old = Host.media("TigerVideoCompressor/Screenshot/IMAGE_old.jpg", "silent", 1, "-frames:v", "1", "-strict", "-1");
        File recent = Host.media("TigerVideoCompressor/Screenshot/IMAGE_new.png", "silent", 1, "-frames:v", "1");
        // A file whose name ends in .mp4 sits beside the two images; the list must hold only the
        // images, so it is filtered out.
        Host.media("TigerVideoCompressor/Screenshot/notes.txt.mp4", "silent", 1);
        // Setting old one minute back fixes the newest-first order regardless of when each file
        // was written.
        old.setLastModified(System.currentTimeMillis() - 60000);
        ActivityVideoScreenshotJVC a = openShot("list.mp4");
        shadowOf(a).clickMenuItem(R.id.action_output);
        Host.idle();
        // The output menu adds the list fragment under the tag screenshotfrag; its loaded flag
        // turns true once scanning has finished.
        ScreenshotListFragment list = (ScreenshotListFragment) a.getSupportFragmentManager().findFragmentByTag("screenshotfrag");
        Host.waitFor(() -> list.loaded);
        assertEquals(Arrays.asList(recent, old), Arrays.asList(list.adapter.files));
        RecyclerView rv = list.recyclerView;
        VideoListTest.layout(list.getView());
        // Row 1 is the older file, so the preview must receive old's path.
        rv.getChildAt(1).performClick();
        Intent preview = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityScreeshotPreview.class.getName(), preview.getComponent().getClassName());
        assertEquals(old.getPath(), preview.getStringExtra("image_path"));
    }

    @Test
    public void exitAsksFirst() throws Exception {
        ActivityVideoScreenshotJVC a = openShot("exit.mp4");
        // Back shows the exit question instead of finishing; the negative button keeps the
        // activity, the toolbar home item asks again, and the positive button finishes.
        CutterTest.back(a);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(ask.getWindow().getDecorView()).contains(a.getString(R.string.ne_exit_screenshot)));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(ask.isShowing() || a.isFinishing());
        assertTrue(shadowOf(a).clickMenuItem(android.R.id.home));
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(again);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(a.isFinishing());
    }
}
