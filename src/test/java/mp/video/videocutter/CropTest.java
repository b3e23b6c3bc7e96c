/*
 * Tests for ActivityVideoCropJVC on 3- and 4-second clips: overlay presets and ratio-locked
 * dragging, saving a cropped and trimmed selection, nested zoom, and exit. preset() opens the crop
 * popup, picks an item by its title through CutterTest.popupItem and returns the overlay's
 * rectangle. The drag tests map video coordinates to view pixels with a fit scale and centring
 * offsets.
 */
package mp.video.videocutter;

import static mp.video.videocutter.CutterTest.click;
import static mp.video.videocutter.CutterTest.drag;
import static mp.video.videocutter.CutterTest.popupItem;
import static org.junit.Assert.*;

import android.graphics.Rect;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.media.file.AppConfig;
import app.video.media.util.MediaFileUtils;
import mp.video.videocutter.video.activity.ActivityVideoCropJVC;

/** The crop editor (issue 7). */
@RunWith(RobolectricTestRunner.class)
public class CropTest {

    private static ActivityVideoCropJVC openCrop(String name) throws Exception {
        return CutterTest.open(ActivityVideoCropJVC.class, MediaFileUtils::openCropActivity, Host.media("Movies/" + name, "video", 3));
    }

    private static Rect preset(ActivityVideoCropJVC a, int title) {
        click(a, R.id.crop_button, 1);
        popupItem(a.getString(title));
        return a.cropView.getCropRect();   // right = w, bottom = h, left = x, top = y
    }

    @Test
    public void overlayPresetsAndDraggingKeepTheRatio() throws Exception {
        ActivityVideoCropJVC a = openCrop("presets.mp4");
        assertTrue(a.cropView.isEnabled());
        // The overlay starts out covering the whole 320x240 frame.
        assertEquals(new Rect(0, 0, 320, 240), a.cropView.getCropRect());
        // Each preset is centred. Square is 240 wide at x = (320 − 240) / 2 = 40. 16:9 is 320 × 9
        // / 16 = 180 high at y = (240 − 180) / 2 = 30. Landscape is 2:1 and portrait is 1:2.
        assertEquals(new Rect(40, 0, 240, 240), preset(a, R.string.ea_crop_square));
        assertEquals(new Rect(0, 30, 320, 180), preset(a, R.string.ea_crop_169));
        assertEquals(new Rect(92, 0, 134, 240), preset(a, R.string.ea_crop_916));
        assertEquals(new Rect(0, 0, 320, 240), preset(a, R.string.ea_crop_43));
        assertEquals(new Rect(100, 0, 120, 240), preset(a, R.string.ea_crop_portrait));
        assertEquals(new Rect(0, 40, 320, 160), preset(a, R.string.ea_crop_landscape));

        // Uses the smaller of the two axis scales so the frame fits, then centres it. A 640x480
        // view, for example, gives scale 2 and zero offsets.
        float scale = Math.min(a.cropView.getWidth() / 320f, a.cropView.getHeight() / 240f);
        float left = (a.cropView.getWidth() - 320 * scale) / 2, top = (a.cropView.getHeight() - 240 * scale) / 2;
        // Starts at the landscape rectangle's bottom-right, (320, 40 + 160 = 200), and drags
        // inward. The 2:1 ratio must hold within 2 px.
        drag(a.cropView, left + 320 * scale, top + 200 * scale, left + 200 * scale, top + 100 * scale);   // bottom-right corner
        Rect r = a.cropView.getCropRect();
        assertTrue(r.toString(), r.right < 320 && Math.abs(r.right - 2 * r.bottom) <= 2);
        preset(a, R.string.ea_crop_custom);
        // With the custom preset the ratio is free. Dragging the bottom edge down keeps the width
        // and adds more than 50 px of height.
        drag(a.cropView, left + r.right * scale, top + (40 + r.bottom) * scale, left + r.right * scale, top + 230 * scale);
        Rect free = a.cropView.getCropRect();
        assertEquals(r.right, free.right);
        assertTrue(free.toString(), free.bottom > r.bottom + 50);

        // Twenty nudges shrink the selection until save refuses it; no job starts.
        click(a, R.id.btn_rpt_left_max, 20);
        click(a, R.id.btn_xtrct, 1);
        assertEquals(a.getString(R.string.file_smal), ShadowToast.getTextOfLatestToast());
        assertEquals(null, a.cmdService);
    }

    @Test
    public void savesTheCroppedSelection() throws Exception {
        ActivityVideoCropJVC a = openCrop("save.mp4");
        preset(a, R.string.ea_crop_square);
        // The track is the timeline width minus a 12 px inset on each side, and x = 6 grabs the
        // left handle. 0.35 of 3 s is 1.05 s.
        drag(a.timeline, 6, 40, 12 + (a.timeline.getWidth() - 24) * 0.35f, 40);   // left handle to 1.05 s
        assertEquals(1050, a.trimStart, 2);
        File out = CutterTest.save(a, () -> a.outputPath);
        assertTrue(out.getPath(), out.getPath().startsWith(AppConfig.videoCropDir) && out.getName().endsWith(".mp4"));
        String probe = CutterTest.probe(out);
        assertTrue(probe, probe.contains("width=240\nheight=240"));
        // The output's duration must match the trimmed span within 0.1 s.
        assertEquals((a.trimEnd - a.trimStart) / 1000.0, CutterTest.seconds(probe), 0.1);
    }

    @Test
    public void zoomingOutOfANestedZoomKeepsTheOuterWindow() throws Exception {
        ActivityVideoCropJVC a = CutterTest.open(ActivityVideoCropJVC.class, MediaFileUtils::openCropActivity, Host.media("Movies/zoom.mp4", "video", 4));
        CutterTest.zoomOutKeepsTheOuterLevel(a, a.timeline);
    }

    @Test
    public void exitAsksWhenChangedElseGoesThroughTheRatingPath() throws Exception {
        ActivityVideoCropJVC a = openCrop("exit.mp4");
        click(a, R.id.trim_left, 1);
        CutterTest.back(a);
        // The negative answer keeps the editor open. The second back ends with the activity
        // finishing.
        CutterTest.press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        CutterTest.back(a);
        assertTrue(a.isFinishing());
    }
}
