/*
 * Tests the screen that turns a video into audio, each on its own short ffmpeg-made clip: a test
 * drags the timeline handles, picks a format in the dialog that Convert opens, waits on the main
 * looper for the result sheet and checks the written file with ffprobe. Each screen is opened
 * through the same app entry point the app uses, and the first test follows the result into the
 * popup player and its play, share and edit buttons. The exit test relies on the rating
 * preferences it writes before opening its second screen.
 */
package mp.video.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.audio.ui.AudioResultSheet;
import app.media.file.AppConfig;
import app.video.media.util.MediaFileUtils;
import mp.video.videocutter.act.PopupPlayer;
import mp.video.videocutter.video.activity.ActivityVideoCutterJVC;
import mp.video.videocutter.video.activity.ActivityVideoToMP3JVC;

/** Video to MP3 / AAC (issue 8) and the popup player its results play in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Mp3Test {

    /**
     * Every clip is 3 s of video with a sine track, so handle fractions map onto 3000 ms.
     */
    private static ActivityVideoToMP3JVC openMp3(String name) throws Exception {
        return CutterTest.open(ActivityVideoToMP3JVC.class, MediaFileUtils::openMp3Activity, Host.media("Movies/" + name, "video", 3));
    }

    /** Clicks Convert and returns the format dialog's view. */
    private static View formatDialog(ActivityVideoToMP3JVC a) {
        // A click on Convert must open the format dialog; the dialog's root view is returned so
        // its radio buttons, spinner and OK/Cancel buttons can all be found from it.
        CutterTest.click(a, R.id.btn_xtrct, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog.findViewById(R.id.radio_group_format).getRootView();
    }

    /** Waits for the result sheet listing a file that ends with suffix; returns that file. */
    private static File result(ActivityVideoToMP3JVC a, String suffix) throws Exception {
        // All four parts are needed: the sheet can exist while the service still runs or before
        // its adapter lists outputPath, and the suffix tells the MP3 and AAC cases apart.
        Host.waitFor(() -> {
            AudioResultSheet sheet = (AudioResultSheet) a.getSupportFragmentManager().findFragmentByTag("playlistfrag");
            return sheet != null && !a.cmdService.isServiceRunning && sheet.adapter.items != null && sheet.adapter.items.stream().anyMatch(p -> p.equals(a.outputPath))
                    && a.outputPath.endsWith(suffix);
        });
        return new File(a.outputPath);
    }

    static String probe(File f) throws Exception {
        // With nw=1 the output is plain key=value lines without section wrappers, and errors are
        // merged in, so a failing ffprobe shows its message in the assertion text; the exit code
        // is not checked.
        Process p = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration:stream=codec_type,codec_name,bit_rate",
                "-of", "default=nw=1", f.getPath()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        p.waitFor();
        return out;
    }

    @Test
    public void convertsTheSelectionToMp3AtTheChosenBitrateAndPlaysIt() throws Exception {
        ActivityVideoToMP3JVC a = openMp3("clip.mp4");
        CutterTest.drag(a.timelineView, 6, 40, 12 + 320 * 0.35f, 40);   // left handle to about 1 s
        // 0.35 of the 3000 ms clip is 1050 ms; 2 ms allows for rounding from pixels to
        // milliseconds.
        assertEquals(1050, a.startPosition, 2);
        View d = formatDialog(a);
        Spinner spinner = d.findViewById(R.id.spinner_bitrate);
        // The spinner offers nine bitrates.
        assertEquals(9, spinner.getAdapter().getCount());
        d.findViewById(R.id.radio_button_aac).performClick();
        // Choosing AAC hides the bitrate choice as INVISIBLE, not GONE, and choosing MP3 again
        // must bring it back.
        assertEquals(View.INVISIBLE, spinner.getVisibility());
        assertEquals(View.INVISIBLE, d.findViewById(R.id.txt_bitrate_label).getVisibility());
        d.findViewById(R.id.radio_button_mp3).performClick();
        assertEquals(View.VISIBLE, spinner.getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.txt_bitrate_label).getVisibility());
        spinner.setSelection(4);   // 64 kbps CBR
        d.findViewById(R.id.btn_format_ok).performClick();

        File out = result(a, ".mp3");
        assertTrue(out.getPath().startsWith(AppConfig.videoToMp3Dir));
        String probe = probe(out);
        // bit_rate=64000 shows that the spinner's fifth entry reached the encoder.
        assertTrue(probe, probe.contains("codec_name=mp3") && !probe.contains("codec_type=video") && probe.contains("bit_rate=64000"));
        // The output length must equal the selection, end minus start, within 0.1 s.
        assertEquals(probe, (a.endPosition - a.startPosition) / 1000.0, CutterTest.seconds(probe), 0.1);

        AudioResultSheet sheet = (AudioResultSheet) a.getSupportFragmentManager().findFragmentByTag("playlistfrag");
        RecyclerView rv = sheet.getView().findViewById(R.id.recycler_view_ordr);
        // The RecyclerView has no children until it is laid out, so getChildAt(0) needs this
        // first.
        VideoListTest.layout(rv);
        rv.getChildAt(0).performClick();
        Intent play = shadowOf(a).getNextStartedActivity();
        assertEquals(PopupPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(out.getPath(), play.getStringExtra("path"));

        PopupPlayer p = Robolectric.buildActivity(PopupPlayer.class, play).setup().get();
        Host.waitFor(() -> p.prepared);
        assertTrue(p.player.isPlaying());
        // After 600 ms of playback the seek bar must have moved off zero.
        CutterTest.later(600);
        assertTrue(p.seekBar.getProgress() > 0);
        CutterTest.click(p, R.id.popup_play, 1);
        assertFalse(p.player.isPlaying());
        CutterTest.click(p, R.id.popup_share, 1);
        Intent share = shadowOf(p).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The share chooser wraps an ACTION_SEND intent whose first stream URI points at the
        // converted file.
        assertEquals(out.toURI().getPath(), ((android.net.Uri) share.getParcelableArrayListExtra(Intent.EXTRA_STREAM).get(0)).getPath());
        CutterTest.click(p, R.id.popup_edit, 1);
        Intent edit = shadowOf(p).getNextStartedActivity();
        assertEquals(ActivityVideoCutterJVC.class.getName(), edit.getComponent().getClassName());
        assertEquals(out.getPath(), edit.getStringExtra("path"));
    }

    @Test
    public void aacConversionAndCancel() throws Exception {
        ActivityVideoToMP3JVC a = openMp3("aac.mp4");
        formatDialog(a).findViewById(R.id.btn_format_cancel).performClick();
        Host.idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Cancel must not start any conversion, so no processor is created.
        assertEquals(null, a.processor);

        View d = formatDialog(a);
        d.findViewById(R.id.radio_button_aac).performClick();
        d.findViewById(R.id.btn_format_ok).performClick();
        String probe = probe(result(a, ".m4a"));
        assertTrue(probe, probe.contains("codec_name=aac") && !probe.contains("codec_type=video"));
        // Without a drag the whole 3 s clip is converted.
        assertEquals(3.0, CutterTest.seconds(probe), 0.1);

        // 0.8 × 3000 puts the start at 2400 ms, leaving 600 ms.
        CutterTest.drag(a.timelineView, 6, 40, 12 + 320 * 0.8f, 40);   // a selection under a second is refused
        CutterTest.click(a, R.id.btn_xtrct, 1);
        assertEquals(a.getString(R.string.file_smal), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exitAsksWhenChangedElseGoesThroughTheRatingPath() throws Exception {
        ActivityVideoToMP3JVC a = openMp3("exit.mp4");
        // Moving the left handle marks the screen as changed, so back must ask first.
        CutterTest.drag(a.timelineView, 6, 40, 12 + 320 * 0.35f, 40);
        CutterTest.back(a);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(ask.getWindow().getDecorView()).contains(a.getString(R.string.are_you_sure)));
        ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(ask.isShowing() || a.isFinishing());
        // Starts at the handle's current spot (the earlier target less 6 px) and moves it to 0.2,
        // 600 ms, still different from the start, so back asks again.
        CutterTest.drag(a.timelineView, 12 + 320 * 0.35f - 6, 40, 12 + 320 * 0.2f, 40);
        CutterTest.back(a);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertTrue(a.isFinishing());

        // With these rating counts stored, back on an unchanged screen shows a dialog with a
        // rating bar instead of finishing.
        a.getSharedPreferences("android_rate_pref_file", 0).edit().putInt("android_rate_launch_times", 50)
                .putLong("android_rate_install_date", 1).commit();
        ActivityVideoToMP3JVC b = openMp3("exit2.mp4");
        CutterTest.back(b);
        assertFalse(b.isFinishing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.ratingBar1));
    }
}
