/*
 * Tests for ActivityVideoCompressJVC, opened through CutterTest.open with
 * MediaFileUtils.openCompressActivity on a clip from Host.media. openCompress keeps that clip in
 * input so that sizes and bitrates can be compared with it. compress() optionally picks a mode
 * radio, saves through CutterTest.save and checks the output name and folder. It returns the
 * ffprobe facts plus a "file=" size line, which size() parses back out. The tests cover mode
 * restore and storage, the resolution, frame-rate and size modes, refusal toasts with input
 * filters, nested zoom and the exit dialog.
 */
package mp.video.videocutter;

import static mp.video.videocutter.CutterTest.click;
import static mp.video.videocutter.CutterTest.probe;
import static mp.video.videocutter.CutterTest.save;
import static org.junit.Assert.*;

import android.content.SharedPreferences;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import app.media.file.AppConfig;
import app.video.media.util.MediaFileUtils;
import mp.video.videocutter.video.activity.ActivityVideoCompressJVC;

/** The video compressor (issue 6). */
@RunWith(RobolectricTestRunner.class)
public class CompressTest {

    /**
     * Reassigned by every openCompress call; holds the clip the current test opened.
     */
    private File input;

    private ActivityVideoCompressJVC openCompress(String name, int seconds, String... extra) throws Exception {
        input = Host.media("Movies/" + name, "video", seconds, extra);
        return CutterTest.open(ActivityVideoCompressJVC.class, MediaFileUtils::openCompressActivity, input);
    }

    private static String compress(ActivityVideoCompressJVC a, int radio) throws Exception {
        // A radio of 0 keeps the current selection, so the spinner and field changes made before
        // the call decide the mode.
        if (radio != 0) click(a, radio, 1);
        File out = save(a, () -> a.outputPath);
        assertTrue(out.getPath(), out.getPath().startsWith(AppConfig.videoCompressorDir) && out.getName().endsWith(".mp4"));
        // Appends the output's byte length as "file=N" after the probe lines.
        return probe(out) + "file=" + out.length() + "\n";
    }

    @Test
    public void showsInfoAndResolutionsRestoresTheModeAndBackStoresIt() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Written with commit before the activity opens, so its startup can read the stored value.
        // Mode 9 must bring back the compress_fps radio.
        prefs.edit().putInt("last_Compression_mode", 9).commit();
        ActivityVideoCompressJVC a = openCompress("info.mp4", 2);
        assertEquals(R.id.compress_fps, a.compressionRadio.getCheckedRadioButtonId());
        String info = a.videoInfoText.getText().toString();
        // Kbps is worked out as bytes × 8 / 2 s / 1000 in long arithmetic. For example, 50,000
        // bytes gives 400,000 / 2 / 1000 = 200 Kbps.
        assertTrue(info, info.matches(".* : 320x240 \\| .* : " + input.length() * 8 / 2 / 1000 + " Kbps \\| .* : 25 fps"));
        // Nine resolutions are offered, listed largest first, with 1280x960 selected by default.
        assertEquals(9, a.resolutionSpinner.getCount());
        assertEquals("7680x5760", a.resolutionSpinner.getItemAtPosition(0));
        assertEquals("1280x960", a.resolutionSpinner.getSelectedItem());

        // After selecting the size-percent mode and going back, the stored mode becomes 3.
        click(a, R.id.compress_size_percent, 1);
        CutterTest.back(a);
        assertEquals(3, prefs.getInt("last_Compression_mode", -1));
        assertTrue(a.isFinishing());   // nothing changed: the rating path finishes when its conditions do not hold
    }

    @Test
    public void resolutionAndFrameRateModesTakeEffect() throws Exception {
        ActivityVideoCompressJVC a = openCompress("res.mp4", 2, "-r", "5");   // few frames: fast upscaling
        // The small, medium and normal presets give fixed 16:9 sizes: 640x360, 1280x720 and
        // 1440x810.
        assertTrue(compress(a, R.id.compress_small).contains("width=640\nheight=360"));
        assertTrue(compress(a, R.id.compress_medium).contains("width=1280\nheight=720"));
        assertTrue(compress(a, R.id.compress_normal).contains("width=1440\nheight=810"));
        a.resolutionSpinner.setSelection(7);   // 426x319, made even
        Host.idle();
        assertTrue(compress(a, 0).contains("width=426\nheight=320"));
        a.customWidth.requestFocus();
        // The height follows as 161 × 240 / 320 = 120.75, shown as 120. The odd width is encoded
        // as 162.
        a.customWidth.setText("161");          // keep aspect: height follows; odd width made even
        assertEquals("120", a.customHeight.getText().toString());
        assertTrue(compress(a, 0).contains("width=162\nheight=120"));
        a.fpsSpinner.setSelection(2);          // 15
        Host.idle();
        String fps = compress(a, 0);
        assertTrue(fps, fps.contains("r_frame_rate=15/1"));
    }

    @Test
    public void sizeModesTakeEffect() throws Exception {
        // Per-frame noise makes the clip hard to compress, so size targets have a visible effect;
        // ultrafast keeps the input encode short.
        ActivityVideoCompressJVC a = openCompress("noisy.mp4", 3, "-vf", "noise=alls=60:allf=t", "-preset", "ultrafast");
        long in = input.length();
        // A 10% target shows 10 and a predicted size of formatSize(in / 10).
        a.percentSeekBar.setProgress(10);
        assertEquals("10", a.targetPercentText.getText().toString());
        assertEquals(ActivityVideoCompressJVC.formatSize(in / 10), a.outputSizeText.getText().toString());
        // The bound is loose: the 10% target need only land below 30% of the input.
        assertTrue(size(compress(a, 0)) < in * 0.3);
        // A 1 MB target must produce between 500,000 bytes and 60% of the input.
        a.targetMbText.setText("1");
        long mb = size(compress(a, R.id.compress_size_mb));
        assertTrue(mb + " of " + in, mb > 500_000 && mb < in * 0.6);
        a.customBitrate.setText("250");
        a.customBitrateBuffer.setText("250");
        // size × 8 / 3 s converts bytes to an average bit rate, which must stay under 600,000
        // bit/s for the 250 setting.
        assertTrue(size(compress(a, R.id.compress_size_bitrate)) * 8 / 3 < 600_000);
        a.crfSpinner.setSelection(9);   // 35
        a.crfSpeedSpinner.setSelection(0);
        Host.idle();
        // CRF 35 with the first speed preset must at least halve the input.
        assertTrue(size(compress(a, 0)) < in * 0.5);
    }

    private static long size(String probe) {
        // (?s) lets .* span newlines, so the digits after "file=" are found anywhere in the probe
        // text.
        return Long.parseLong(probe.replaceAll("(?s).*file=(\\d+).*", "$1"));
    }

    @Test
    public void inputChecksRefuseWithAToastAndFiltersKeepOutOfRangeTyping() throws Exception {
        ActivityVideoCompressJVC a = openCompress("checks.mp4", 2);
        // Ten nudges of the start leave a selection too short to save, which triggers the
        // file_smal toast.
        click(a, R.id.btn_rpt_left_max, 10);
        refused(a, R.id.compress_small, R.string.file_smal, "");
        click(a, R.id.btn_rpt_left_min, 10);
        a.percentSeekBar.setProgress(0);
        // Each refusal expects the warning text followed by the given suffix, exactly as the toast
        // shows it.
        refused(a, R.id.compress_size_percent, R.string.percent_warning, " 1");
        refused(a, R.id.compress_size_mb, R.string.mb_warning, " 1");
        a.customBitrate.setText("100");
        a.customBitrateBuffer.setText("300");
        refused(a, R.id.compress_size_bitrate, R.string.bit_rate_warning, " 250");
        a.customWidth.setText("");
        refused(a, R.id.compress_resolution_custom, R.string.specify_w_h, "");
        // No refusal may start the command service.
        assertEquals(null, a.cmdService);

        a.targetPercentText.setText("10");
        // Appending "1" to "10" would give 101, and the filter rejects it. A leading "0" in the MB
        // field and "76800" in the width field are rejected the same way.
        type(a.targetPercentText, "1");
        assertEquals("10", a.targetPercentText.getText().toString());
        type((EditText) a.targetMbText, "0");
        assertEquals("", a.targetMbText.getText().toString());
        a.customWidth.setText("7680");
        type(a.customWidth, "0");
        assertEquals("7680", a.customWidth.getText().toString());
    }

    /**
     * Selects the mode, presses save, and compares the latest toast with the message plus suffix.
     */
    private static void refused(ActivityVideoCompressJVC a, int radio, int message, String suffix) {
        click(a, radio, 1);
        click(a, R.id.btn_xtrct, 1);
        assertEquals(a.getString(message) + suffix, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Appends to the field's editable text as a key press does, so the field's input filters see
     * the change.
     */
    private static void type(android.widget.TextView field, String key) {
        ((EditText) field).getText().append(key);
    }

    @Test
    public void zoomingOutOfANestedZoomKeepsTheOuterWindow() throws Exception {
        ActivityVideoCompressJVC a = openCompress("zoom.mp4", 4);
        CutterTest.zoomOutKeepsTheOuterLevel(a, a.timeline);
    }

    @Test
    public void exitWithChangesAsksFirst() throws Exception {
        ActivityVideoCompressJVC a = openCompress("exit.mp4", 2);
        // trim_left counts as a change, so back must ask before leaving. The positive answer
        // finishes the activity.
        click(a, R.id.trim_left, 1);
        CutterTest.back(a);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        assertFalse(a.isFinishing());
        CutterTest.press(ask, AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }
}
