package mp.video.videocutter;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.admob.ads.CmdService;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.media.file.AppConfig;
import app.thumb.ThumbnailManager;
import host.MediaStoreProvider;
import rate.dialog.manager.RateManager;

/** The host's part (what a device gives the app) and small helpers for tests and the start. */
public final class Host {
    /** How long background work (ffmpeg, ffprobe) may take, even on one slow CPU. */
    static final long PATIENCE_MS = 120000;

    /**
     * The application seen by the last setUp; a different one means a new test has begun.
     */
    private static Application testApp;

    private Host() {
    }

    /** Grants storage permission, registers the media-store stand-in and CmdService's binder. */
    public static Application setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Earlier work is ended only on the first setUp of a test, so a second setUp in the same
        // test keeps the screens that test opened.
        if (app != testApp) {
            testApp = app;
            endEarlierTests();
        }
        // each test has its own external storage, while the app's output folders are fixed when AppConfig loads
        String root = Environment.getExternalStorageDirectory() + "/TigerVideoCompressor/";
        AppConfig.videoCutterDir = root + "VideoCutter";
        AppConfig.videoCompressorDir = root + "Videocompressor";
        AppConfig.screenshotDir = root + "Screenshot";
        AppConfig.videoCropDir = root + "VideoCrop";
        AppConfig.audioCutterDir = root + "AudioCutter";
        AppConfig.videoToMp3Dir = root + "VideoToMP3";
        AppConfig.audioMergedDir = root + "AudioMerged";
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Registered under the authority "media", the one MediaStore URIs use, so the app's
        // MediaStore queries reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        CmdService service = Robolectric.setupService(CmdService.class);
        // The app's bindService for CmdService then gets this service's binder directly.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CmdService.class), service.onBind(new Intent()));
        return app;
    }

    /**
     * Robolectric runs every test in one process with a new application: what a new process would not have, the
     * background work and the singletons that earlier tests left behind, is ended or dropped here.
     */
    static void endEarlierTests() {
        ThumbnailManager.getInstance().cancelAll();   // as a closing list does: their ffmpeg runs would queue before ours
        AtomicBoolean serialDone = new AtomicBoolean();
        // This marker runs only after every task already queued on the serial executor, so
        // serialDone means that queue has drained.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> serialDone.set(true));
        try {   // waiting runs the main looper too: the earlier screens get their results, and what that starts is waited for
            // This also waits until no pool thread is busy and no thread named "CmdService" is
            // alive, failing after PATIENCE_MS.
            waitFor(() -> serialDone.get() && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0
                    && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("CmdService")));
        } catch (InterruptedException e) {
            // The InterruptedException becomes an AssertionError, so callers need no throws
            // clause.
            throw new AssertionError(e);
        }
        // With the field null, EventBus.getDefault() builds a new bus.
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);   // earlier screens stay subscribed
        ReflectionHelpers.setStaticField(FirebaseRemoteConfig.class, "instance", null);
        RateManager.instance = null;   // MainActivityJVC's thresholds would decide the editors' exit otherwise
    }

    /** Makes a media file with ffmpeg under external storage: "video" (testsrc + sine), "silent" (no audio), "audio" (sine). */
    public static File media(String relPath, String kind, int seconds, String... extra) throws Exception {
        File out = new File(Environment.getExternalStorageDirectory(), relPath);
        out.getParentFile().mkdirs();
        List<String> cmd = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
        // "audio" gets no testsrc input and "silent" no sine input; any other kind, such as
        // "video", gets both.
        if (!kind.equals("audio")) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "testsrc=duration=" + seconds + ":size=320x240:rate=25"));
        }
        if (!kind.equals("silent")) {
            cmd.addAll(Arrays.asList("-f", "lavfi", "-i", "sine=duration=" + seconds));
        }
        if (!kind.equals("audio")) {
            // At 25 fps, -g 25 puts a keyframe every second, e.g. at 0, 1 and 2 s in a 3 s clip.
            cmd.addAll(Arrays.asList("-g", "25", "-pix_fmt", "yuv420p"));
        }
        // The extra arguments come after the inputs and just before the output path, so ffmpeg
        // applies them to the output (e.g. "-frames:v 1").
        cmd.addAll(Arrays.asList(extra));
        cmd.add(out.getPath());
        // stderr is merged into stdout and read fully before waitFor, so ffmpeg cannot block on a
        // full pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String log = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("ffmpeg failed: " + log);
        }
        return out;
    }

    /**
     * Runs only the main-looper tasks that are due now; the looper clock does not advance.
     */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background work such as ffmpeg posts back to it). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, since ffmpeg and the executors run on real threads.
        long end = System.currentTimeMillis() + PATIENCE_MS;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The pause between polls leaves the background threads time to post their results.
            Thread.sleep(50);
        }
    }

    /** The texts of the visible text views under a view, one per line. */
    public static String texts(View view) {
        StringBuilder sb = new StringBuilder();
        collect(view, sb);
        return sb.toString();
    }

    private static void collect(View view, StringBuilder sb) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty text views add no line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }

    /** Draws the view into a PNG file and returns it. */
    public static File png(View view, File out) throws Exception {
        // A view that has not been laid out yet (width or height 0) is drawn at 480x800.
        int w = view.getWidth() > 0 ? view.getWidth() : 480;
        int h = view.getHeight() > 0 ? view.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        out.getParentFile().mkdirs();
        try (FileOutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        return out;
    }
}
