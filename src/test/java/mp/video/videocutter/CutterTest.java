/*
 * Tests for ActivityVideoCutterJVC, plus helpers that the compressor and crop tests import
 * statically. open() clears the output folders, launches through a MediaFileUtils opener and
 * builds the activity from the intent that was started. later() advances the main looper's clock.
 * click, drag, back, press and popupItem drive the UI and then idle. save() presses save and waits
 * for the VideoResultSheet. probe() and seconds() read outputs with the ffprobe command. The tests
 * cover trim controls and zoom, a muted save, stopping a running job, cropping while cutting, the
 * exit and rating dialogs, and an audio-only file.
 */
package mp.video.videocutter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.*;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import app.audio.ui.VideoResultSheet;
import app.media.file.AppConfig;
import app.media.file.MediaUtils;
import app.video.media.util.MediaFileUtils;
import mp.video.videocutter.video.activity.ActivityVideoCutterJVC;
import mp.video.videocutter.widgets.VideoTimelinePlayViewZoom;

/** The video cutter (issue 5); the static helpers serve the compressor and crop tests too. */
@RunWith(RobolectricTestRunner.class)
public class CutterTest {

    /**
     * The opener gets the application context and the media path, and must start exactly the
     * activity being built. later(1100) gives the player and any delayed posts time to settle
     * before tests read durations.
     */
    static <T extends AppCompatActivity> T open(Class<T> type, BiConsumer<Context, String> opener, File media) {
        Application app = Host.setUp();
        for (String dir : new String[]{AppConfig.videoCutterDir, AppConfig.videoCompressorDir, AppConfig.videoCropDir}) {
            File[] old = new File(dir).listFiles();   // outputs of earlier tests (the folders are static)
            // listFiles returns null for a folder that does not exist, and the loop condition
            // allows for that.
            for (int i = 0; old != null && i < old.length; i++) old[i].delete();
        }
        opener.accept(app, media.getPath());
        Intent intent = shadowOf(app).getNextStartedActivity();
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        later(1100);
        return activity;
    }

    /** Lets time pass on the main looper (player clock, delayed posts). */
    static void later(long ms) {
        // Advances the paused main looper's clock by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void click(Activity a, int id, int times) {
        // All the clicks happen first, then a single idle runs whatever they posted.
        for (int i = 0; i < times; i++) a.findViewById(id).performClick();
        Host.idle();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void touch(View v, int action, float x, float y) {
        // Down time and event time are the same instant, with no meta state.
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * A single MOVE jumps straight to the end point, so views see one step rather than a path.
     */
    static void drag(View v, float x0, float y0, float x1, float y1) {
        touch(v, MotionEvent.ACTION_DOWN, x0, y0);
        touch(v, MotionEvent.ACTION_MOVE, x1, y1);
        touch(v, MotionEvent.ACTION_UP, x1, y1);
        Host.idle();
    }

    static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }

    static void back(Activity a) {
        // Dispatches both down and up, so handlers that act on either half of a full press fire.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Host.idle();
    }

    /** Clicks the item titled title in the popup menu on screen. */
    static void popupItem(String title) {
        // Reads WindowManagerGlobal's private mViews list by reflection and takes the last root as
        // the popup's window. It searches that window for a ListView and clicks the first item
        // whose toString equals the title.
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        ListView list = find(roots.get(roots.size() - 1));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(title)) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /**
     * Depth-first, parent before children; returns the first ListView found, or null if there is
     * none.
     */
    private static ListView find(View v) {
        if (v instanceof ListView) return (ListView) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            ListView found = find(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Clicks save, waits for "ffmpeg_excte" and the result sheet listing the output; returns the output. */
    static File save(AppCompatActivity a, Supplier<String> output) throws Exception {
        // Dismisses a sheet left by a previous save, so that the wait below cannot be satisfied by
        // the old sheet's loaded flag.
        VideoResultSheet earlier = (VideoResultSheet) a.getSupportFragmentManager().findFragmentByTag("playlistfrag");
        if (earlier != null) earlier.dismiss();
        a.getSupportFragmentManager().executePendingTransactions();
        click(a, R.id.btn_xtrct, 1);
        Host.waitFor(() -> {
            VideoResultSheet sheet = (VideoResultSheet) a.getSupportFragmentManager().findFragmentByTag("playlistfrag");
            return sheet != null && sheet.loaded;
        });
        VideoResultSheet sheet = (VideoResultSheet) a.getSupportFragmentManager().findFragmentByTag("playlistfrag");
        String listed = output.get().matches(".*\\.(mp4|mkv)") ? output.get() : null;   // the sheet lists videos only
        assertTrue(listed == null || sheet.adapter.mediaList.stream().anyMatch(m -> m.path.equals(listed)));
        // After the job finishes, the progress text ends in "(N%)" and the button label reads save
        // again.
        assertTrue(text(a, R.id.progress_txt), text(a, R.id.progress_txt).matches(".*\\(\\d+%\\)"));
        assertEquals(a.getString(R.string.save), text(a, R.id.btn_xtrct));
        return new File(output.get());
    }

    /** On a 4 s video: zoom to 1..3 s, then to 1.5..2.5 s, then out once; the window, a drag and a nudge keep to 1..3 s. */
    static void zoomOutKeepsTheOuterLevel(Activity a, VideoTimelinePlayViewZoom t) {
        // On a 4 s clip, 0.25..0.75 selects 1..3 s, and the first zoom in makes that the window.
        // The same fractions then select 1000 + 0.25 × 2000 = 1.5 s to 2.5 s, and a second zoom in
        // follows. Zooming out must return to the 1..3 s window at 2x, with the handles back at
        // 0.25 and 0.75.
        select(t, 0.25f, 0.75f);
        click(a, R.id.button_zoom_in, 1);
        select(t, 0.25f, 0.75f);
        click(a, R.id.button_zoom_in, 1);
        click(a, R.id.button_zoom_out, 1);
        assertEquals("2x", text(a, R.id.txt_zoom_indicator));
        assertEquals(1000, t.windowStart);
        assertEquals(2000, t.windowLength);
        assertEquals(0.25f, t.leftProgress, 0.01f);
        assertEquals(0.75f, t.rightProgress, 0.01f);
        // Left at 0.5 of the 2 s window is 1000 + 1000 = 2000 ms. One start nudge of 100 ms gives
        // (2100 − 1000) / 2000 = 0.55.
        select(t, 0.5f, 0.75f);
        assertEquals("00:02.000", text(a, R.id.txt_start));
        click(a, R.id.btn_rpt_left_max, 1);
        assertEquals(0.55f, t.leftProgress, 0.01f);
    }

    /** Moves both handles as a drag does: the view's progress, then its listener. */
    private static void select(VideoTimelinePlayViewZoom t, float left, float right) {
        // Sets each progress value and then calls its listener, as a drag would, so the activity
        // updates its positions.
        t.setLeftProgress(left);
        t.listener.onLeftProgressChanged(left);
        t.setRightProgress(right);
        t.listener.onRightProgressChanged(right);
        Host.idle();
    }

    /** ffprobe's stream and format facts, one key=value a line. */
    static String probe(File f) throws Exception {
        // -v error hides the banner, and default=nw=1 prints bare key=value lines. stderr is
        // merged into the output. The output is read fully before waitFor, so a full pipe cannot
        // stall the process.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "format=duration,size:stream=codec_type,width,height,r_frame_rate", "-of", "default=nw=1", f.getPath())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    static double seconds(String probe) {
        // The greedy .* captures the last "duration=" value. The probe asks for the format
        // duration only.
        return Double.parseDouble(probe.replaceAll("(?s).*duration=([0-9.]+).*", "$1"));
    }

    private ActivityVideoCutterJVC openCutter(String name, String kind, int seconds) throws Exception {
        return open(ActivityVideoCutterJVC.class, MediaFileUtils::openCutterActivity, Host.media("Movies/" + name, kind, seconds));
    }

    @Test
    public void zoomingOutOfANestedZoomKeepsTheOuterWindow() throws Exception {
        ActivityVideoCutterJVC a = openCutter("zoom.mp4", "video", 4);
        zoomOutKeepsTheOuterLevel(a, a.timelineView);
    }

    @Test
    public void loadsAndTrimControlsWork() throws Exception {
        ActivityVideoCutterJVC a = openCutter("clip.mp4", "video", 4);
        // A fresh clip selects everything: start 00:00, end 00:04.000, and a 4000 ms window.
        assertEquals("00:00", text(a, R.id.txt_start));
        assertEquals("00:04.000", text(a, R.id.txt_end));
        assertEquals(4000, a.timelineView.windowLength);

        // Play toggles the video. 400 ms of looper time lets the player change state, and the icon
        // swaps between pause and play.
        click(a, R.id.player_overlay_play, 1);
        later(400);
        assertTrue(a.videoView.isPlaying());
        assertEquals(R.drawable.ic_vdo_pause, shadowOf(a.playButton.getDrawable()).getCreatedFromResId());
        click(a, R.id.player_overlay_play, 1);
        later(400);
        assertFalse(a.videoView.isPlaying());
        assertEquals(R.drawable.ic_vdo_play, shadowOf(a.playButton.getDrawable()).getCreatedFromResId());

        // Each nudge is 100 ms. Start: +300 − 100 = 200. End: 4000 − 200 + 100 = 3900.
        click(a, R.id.btn_rpt_left_max, 3);
        click(a, R.id.btn_rpt_left_min, 1);
        click(a, R.id.btn_rpt_rght_min, 2);
        click(a, R.id.btn_rpt_rght_max, 1);
        assertEquals(200, a.startPosition);
        assertEquals(3900, a.endPosition);
        View hold = a.findViewById(R.id.btn_rpt_rght_min);
        // Holding past the long-press timeout repeats the nudge, so the end drops below 3700 while
        // the start stays at 200.
        touch(hold, MotionEvent.ACTION_DOWN, 5, 5);
        later(ViewConfiguration.getLongPressTimeout() + 50);
        touch(hold, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(a.endPosition < 3700);
        assertEquals("00:00.200", text(a, R.id.txt_start));

        View timeline = a.timelineView;
        // Half the track is 2 s of 4 s. The first drag moves the playhead to 3 s, and trim_right
        // copies it to the end.
        int track = timeline.getWidth() - 2 * 12;
        drag(timeline, 12 + track * 0.5f, 40, 12 + track * 0.75f, 40);   // playhead to 3 s
        click(a, R.id.trim_right, 1);
        assertEquals(3000, a.endPosition, 20);
        // A zero-length drag works as a tap at 2 s, which trim_left copies to the start.
        drag(timeline, 12 + track * 0.5f, 40, 12 + track * 0.5f, 40);    // playhead to 2 s
        click(a, R.id.trim_left, 1);
        assertEquals(2000, a.startPosition, 20);
        // Grabs 6 px left of the start handle at 0.5 and drags it to 0.25, which is 1 s.
        drag(timeline, 12 + track * 0.5f - 6, 40, 12 + track * 0.25f, 40);  // left handle to 1 s
        assertEquals(1000, a.startPosition, 20);

        // Zoom in makes the selection the window, shown as 2x. Zoom out restores the full 4000 ms,
        // with the start handle back at 0.25.
        click(a, R.id.button_zoom_in, 1);
        assertEquals("2x", text(a, R.id.txt_zoom_indicator));
        assertEquals(a.startPosition, a.timelineView.windowStart);
        assertEquals(a.endPosition - a.startPosition, a.timelineView.windowLength);
        click(a, R.id.button_zoom_out, 1);
        assertEquals("1x", text(a, R.id.txt_zoom_indicator));
        assertEquals(4000, a.timelineView.windowLength);
        assertEquals(0.25f, a.timelineView.leftProgress, 0.01f);

        later(300);
        click(a, R.id.rew_imgbtn, 1);
        assertEquals(0, a.videoView.getCurrentPosition());
        later(300);
        click(a, R.id.ffwd_imgbtn, 1);
        assertEquals(a.startPosition, a.videoView.getCurrentPosition());   // past the selection: back to its start

        // Right nudges shrink the selection to exactly 1000 ms (for example, 1000..3000 takes 10
        // clicks), which save refuses.
        click(a, R.id.btn_rpt_rght_min, (int) (a.endPosition - a.startPosition - 1000) / 100);
        click(a, R.id.btn_xtrct, 1);
        assertEquals(a.getString(R.string.file_smal), ShadowToast.getTextOfLatestToast());
        assertEquals(null, a.cmdService);
    }

    @Test
    public void savesTheSelectionMuted() throws Exception {
        ActivityVideoCutterJVC a = openCutter("cut.mp4", "video", 3);
        // Five nudges on each side turn 0..3 s into 0.5..2.5 s, a 2 s selection. Mute drops the
        // audio stream.
        click(a, R.id.btn_rpt_left_max, 5);
        click(a, R.id.btn_rpt_rght_min, 5);
        a.muteCheckBox.performClick();
        File out = save(a, () -> a.outputPath);
        assertTrue(out.getPath().startsWith(AppConfig.videoCutterDir));
        String probe = probe(out);
        assertEquals(2.0, seconds(probe), 0.25);   // stream copy cuts at packets
        assertFalse(probe, probe.contains("codec_type=audio"));
    }

    @Test
    public void secondSaveWhileRunningOffersToStopIt() throws Exception {
        ActivityVideoCutterJVC a = open(ActivityVideoCutterJVC.class, MediaFileUtils::openCutterActivity,
                Host.media("Movies/long.mp4", "silent", 20, "-preset", "ultrafast"));
        click(a, R.id.crop_button, 1);
        popupItem(a.getString(R.string.ea_crop_square));   // re-encodes: takes a while
        click(a, R.id.btn_xtrct, 1);
        // A second press while the first job runs shows a dialog with the operation_progrs text.
        // Its positive button stops the job and removes the partial output, and no result sheet
        // appears.
        a.extractButton.performClick();   // while the first runs
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()).contains(a.getString(R.string.operation_progrs)));
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        Host.waitFor(() -> !a.cmdService.isServiceRunning);
        assertFalse(new File(a.outputPath).exists());
        assertEquals(null, a.getSupportFragmentManager().findFragmentByTag("playlistfrag"));
    }

    @Test
    public void cropWhileCuttingGivesTheCroppedSize() throws Exception {
        ActivityVideoCutterJVC a = openCutter("crop.mp4", "video", 3);
        // Takes the track as 320 px, so 12 + 0.35 × 320 puts the left handle at 0.35 × 3 s = 1.05
        // s.
        drag(a.timelineView, 6, 40, 12 + 320 * 0.35f, 40);   // left handle to 1.05 s
        assertEquals(1050, a.startPosition, 2);
        click(a, R.id.crop_button, 1);
        popupItem(a.getString(R.string.ea_crop_square));
        File out = save(a, () -> a.outputPath);
        assertTrue(out.getName().endsWith(".mp4"));
        String probe = probe(out);
        assertTrue(probe, probe.contains("width=240\nheight=240"));
        assertEquals((a.endPosition - a.startPosition) / 1000.0, seconds(probe), 0.1);
    }

    @Test
    public void exitAsksWhenChangedElseGoesThroughTheRatingPath() throws Exception {
        ActivityVideoCutterJVC a = openCutter("exit.mp4", "silent", 2);
        click(a, R.id.trim_left, 1);
        back(a);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(ask.getWindow().getDecorView()).contains(a.getString(R.string.are_you_sure)));
        press(ask, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        click(a, R.id.trim_left, 1);
        back(a);
        press((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());

        // Seeds the rate preference file with 50 launches and an install date of 1 ms. An
        // unchanged editor then shows the rating dialog on back instead of finishing.
        a.getSharedPreferences("android_rate_pref_file", 0).edit().putInt("android_rate_launch_times", 50)
                .putLong("android_rate_install_date", 1).commit();
        ActivityVideoCutterJVC b = openCutter("exit2.mp4", "silent", 2);
        back(b);
        assertFalse(b.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar1));
    }

    @Test
    public void audioOnlySongOpensThroughEditAudioByIdAndCuts() throws Exception {
        Application app = Host.setUp();
        File song = Host.media("Music/song.mp3", "audio", 3);
        long id;
        // Looks up the song's MediaStore _id by its _data path, so the editor can be opened by id
        // and must resolve it back to the file path.
        try (Cursor c = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{song.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
        }
        ActivityVideoCutterJVC a = open(ActivityVideoCutterJVC.class, (ctx, path) -> MediaUtils.editAudioById(ctx, id), song);
        assertEquals(song.getPath(), a.inputPath);
        // The end label reads 3.0xx s. Ten right nudges then leave 2 s, saved as audio with no
        // video stream.
        assertTrue(text(a, R.id.txt_end).matches("00:03\\.0\\d\\d"));
        click(a, R.id.btn_rpt_rght_min, 10);
        String probe = probe(save(a, () -> a.outputPath));
        assertEquals(2.0, seconds(probe), 0.1);
        assertTrue(probe, probe.contains("codec_type=audio") && !probe.contains("codec_type=video"));
    }
}
