/*
 * Tests the video playback screen. play() starts it the way the app does, by taking the intent
 * that MediaFileUtils.playMediaList started and building the activity from it, then waits until
 * the video plays. Touches go through the activity for gestures or straight to a view for the seek
 * bar, and idleFor moves the paused main looper's clock forward, which drives the tap timing, the
 * overlay texts and playback progress. The tests cover playlist order and completion, gestures and
 * overlay buttons, the menu's info, audio-track, share and delete items, and opening a file from a
 * view intent along with its folder.
 */
package mp.video.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.android.media.video.player.abMediaPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.media.scan.AudioFileScanner;
import app.video.media.util.MediaFileUtils;
import mp.video.videocutter.video.activity.ActivityVideoPlaybackJVC;

/** The video player (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Extra ffmpeg arguments: the sine input (input 1) is split into two audio streams, mapped
     * next to input 0's video and tagged eng and fra, so the file has two audio tracks to choose
     * from.
     */
    private static final String[] TWO_AUDIO = {"-filter_complex", "[1:a]asplit=2[a1][a2]", "-map", "0:v", "-map", "[a1]", "-map", "[a2]",
            "-metadata:s:a:0", "language=eng", "-metadata:s:a:1", "language=fra"};

    /**
     * Host.setUp runs first, so the media provider and the rest of the host are in place before
     * the playlist is handed over.
     */
    private static ActivityVideoPlaybackJVC play(ArrayList<String> list, int index) throws Exception {
        Application app = Host.setUp();
        MediaFileUtils.playMediaList(app, list, index);
        Intent intent = shadowOf(app).getNextStartedActivity();
        ActivityVideoPlaybackJVC player = Robolectric.buildActivity(ActivityVideoPlaybackJVC.class, intent).setup().get();
        Host.waitFor(() -> player.videoView.isPlayingNow());
        return player;
    }

    /**
     * Runs the main looper's tasks that fall due within ms and moves its clock forward by that
     * much.
     */
    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Sends straight to a view, used for the seek bar, whose own touch handling does the
     * scrubbing.
     */
    private static void touch(View target, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        target.dispatchTouchEvent(e);
    }

    /**
     * Sends through the activity, so its screen-wide gesture handling sees the event.
     */
    private static void touch(ActivityVideoPlaybackJVC a, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        a.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static String text(ActivityVideoPlaybackJVC a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void playsTheChosenPlaylistItemAndFinishesOnCompletion() throws Exception {
        File a = Host.media("Movies/a.mp4", "video", 2);
        File b = Host.media("Movies/b.mp4", "video", 4);
        // Index 1 picks b.mp4, the 4 s clip, so both the title and the length come from the second
        // entry.
        ActivityVideoPlaybackJVC player = play(new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())), 1);
        assertEquals("b.mp4", text(player, R.id.txt_vidtitle));
        idleFor(1500);
        // After 1.5 s of playback the elapsed time shows one whole second.
        assertEquals("00:01", text(player, R.id.player_overlay_time));
        assertEquals("00:04", text(player, R.id.player_overlay_trim_length));

        player.findViewById(R.id.player_overlay_play).performClick();
        assertFalse(player.videoView.isPlayingNow());
        player.findViewById(R.id.player_overlay_play).performClick();
        assertTrue(player.videoView.isPlayingNow());
        // About 2.5 s remained of the 4 s clip; once it ends the screen finishes.
        idleFor(3000);
        assertTrue(player.isFinishing());
    }

    @Test
    public void gesturesAndButtonsControlPlayback() throws Exception {
        File v = Host.media("Movies/long.mp4", "video", 30);
        ActivityVideoPlaybackJVC player = play(new ArrayList<>(Arrays.asList(v.getPath())), 0);
        Host.idle();

        // a single tap toggles the controls
        boolean shown = player.controlsVisible;
        touch(player, MotionEvent.ACTION_DOWN, 180, 400);
        touch(player, MotionEvent.ACTION_UP, 180, 400);
        // Waits past the double-tap window so the lone tap is taken as a single tap.
        idleFor(400);
        assertEquals(!shown, player.controlsVisible);

        // double tap on the right seeks +10 s, on the left -10 s
        long before = player.videoView.mediaPlayer.getCurrentPosition();
        // x = 320 lies on the right side and x = 40 on the left; two taps 60 ms apart make a
        // double tap.
        touch(player, MotionEvent.ACTION_DOWN, 320, 400);
        touch(player, MotionEvent.ACTION_UP, 320, 400);
        idleFor(60);
        touch(player, MotionEvent.ACTION_DOWN, 320, 400);
        touch(player, MotionEvent.ACTION_UP, 320, 400);
        assertEquals("[+00:10]", text(player, R.id.forwardDoubleTapTextView));
        // The jump is checked against the position read just before, within 100 ms.
        assertEquals(before + 10000, player.videoView.mediaPlayer.getCurrentPosition(), 100);
        // Lets a second pass so the next double tap is not joined to this one.
        idleFor(1000);
        before = player.videoView.mediaPlayer.getCurrentPosition();
        touch(player, MotionEvent.ACTION_DOWN, 40, 400);
        touch(player, MotionEvent.ACTION_UP, 40, 400);
        idleFor(60);
        touch(player, MotionEvent.ACTION_DOWN, 40, 400);
        touch(player, MotionEvent.ACTION_UP, 40, 400);
        assertEquals("[-00:10]", text(player, R.id.backwardDoubleTapTextView));
        assertEquals(before - 10000, player.videoView.mediaPlayer.getCurrentPosition(), 100);
        idleFor(1000);

        // scrubbing the seek bar shows the target time and seeks on release
        player.showControls(0);
        Host.idle();
        View bar = player.seekBar;
        float y = bar.getHeight() / 2f;
        // Pressing at the middle and moving to 75% shows the target time but must not seek until
        // the finger is lifted.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * 0.75f, y);
        long target = player.seekBar.getProgress();
        assertTrue(text(player, R.id.txt_prevseek), text(player, R.id.txt_prevseek).startsWith(AudioFileScanner.formatTime(target)));
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * 0.75f, y);
        assertEquals(target, player.videoView.mediaPlayer.getCurrentPosition(), 100);

        // mute and unmute
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        player.findViewById(R.id.mute_button).performClick();
        // Mute sets the music stream to zero; the second click brings back the earlier volume, not
        // a default.
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        player.findViewById(R.id.mute_button).performClick();
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // aspect cycles fit -> fill -> original ...
        player.findViewById(R.id.player_overlay_size).performClick();
        assertEquals(player.getString(R.string.fill), text(player, R.id.player_overlay_textinfo));
        player.findViewById(R.id.player_overlay_size).performClick();
        assertEquals(player.getString(R.string.original), text(player, R.id.player_overlay_textinfo));

        player.findViewById(R.id.screen_rotate).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, player.getRequestedOrientation());

        // vertical swipes: brightness on the left, volume on the right
        touch(player, MotionEvent.ACTION_DOWN, 40, 500);
        touch(player, MotionEvent.ACTION_MOVE, 40, 400);
        touch(player, MotionEvent.ACTION_UP, 40, 400);
        float brightness = MyApplication.instance.brightness;
        assertTrue(brightness > 0.6f);
        assertEquals(player.getString(R.string.brightness) + " : " + Math.round(brightness * 100), text(player, R.id.percent_text));
        // The same swipe on the right side raises the music volume, and the label shows the new
        // stream level.
        touch(player, MotionEvent.ACTION_DOWN, 320, 500);
        touch(player, MotionEvent.ACTION_MOVE, 320, 400);
        touch(player, MotionEvent.ACTION_UP, 320, 400);
        assertEquals(player.getString(R.string.volume) + " : " + audio.getStreamVolume(AudioManager.STREAM_MUSIC), text(player, R.id.percent_text));
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        Host.idle();

        player.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(player.isFinishing());
    }

    @Test
    public void menuInfoAudioTrackShareAndDelete() throws Exception {
        // A 5 s clip with two audio tracks, next to a second file in the playlist.
        File v = Host.media("Movies/two.mp4", "video", 5, TWO_AUDIO);
        File other = Host.media("Movies/other.mp4", "video", 2);
        ActivityVideoPlaybackJVC player = play(new ArrayList<>(Arrays.asList(v.getPath(), other.getPath())), 0);

        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_show_info));
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) info.findViewById(android.R.id.message)).getText().toString();
        // Every fact comes from how Host.media and TWO_AUDIO build the file: 320x240 at 25 fps, a
        // sine at 44100 Hz mono, and the two language tags.
        for (String fact : new String[]{"H.264", "AAC", "320 x 240", "25.00", "44100 Hz", "mono", "kb/s", "eng", "fra"}) {
            assertTrue(message, message.contains(fact));
        }
        info.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertFalse(info.isShowing());

        player.onOptionsItemSelected(new RoboMenuItem(R.id.video_menu_audio_track));
        // Opening the track dialog pauses playback.
        assertFalse(player.videoView.isPlayingNow());
        AlertDialog tracks = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = tracks.getListView();
        assertEquals(2, list.getCount());
        assertEquals("eng", list.getAdapter().getItem(0));
        // Picks the second entry, the fra track; the choice is read back from the native player,
        // the dialog closes and playback resumes.
        shadowOf(list).performItemClick(1);
        Host.idle();
        assertEquals(2, AudioFileScanner.getNativePlayer(player.videoView.mediaPlayer).getSelectedTrack(2));
        assertFalse(tracks.isShowing());
        assertTrue(player.videoView.isPlayingNow());

        // dismissing the dialog without a choice resumes playback
        player.onOptionsItemSelected(new RoboMenuItem(R.id.video_menu_audio_track));
        assertFalse(player.videoView.isPlayingNow());
        ((AlertDialog) ShadowDialog.getLatestDialog()).cancel();
        Host.idle();
        assertTrue(player.videoView.isPlayingNow());

        // the choice is remembered for the file
        ActivityVideoPlaybackJVC again = play(new ArrayList<>(Arrays.asList(v.getPath())), 0);
        abMediaPlayer mp = AudioFileScanner.getNativePlayer(again.videoView.mediaPlayer);
        assertEquals(2, mp.getSelectedTrack(2));

        // Sharing sends a file URI of the playing video through a chooser.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_share));
        Intent chooser = shadowOf(player).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(v), share.getParcelableExtra(Intent.EXTRA_STREAM));

        player.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Confirming the delete removes the file, drops it from the playlist and closes the
        // screen.
        assertFalse(v.exists());
        assertEquals(Arrays.asList(other.getPath()), player.playlist);
        assertTrue(player.isFinishing());
    }

    @Test
    public void opensAFileFromAViewIntentWithItsFolder() throws Exception {
        Host.setUp();
        File a = Host.media("DCIM/x/a.mp4", "video", 2);
        File b = Host.media("DCIM/x/b.mp4", "video", 2);
        // The files are looked up by path in the media provider registered by Host.setUp, which
        // gives b's row id.
        android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                new String[]{"_id"}, "_data=?", new String[]{b.getPath()}, null);
        assertTrue(c.moveToFirst());
        long id = c.getLong(0);
        c.close();
        // A content URI by id, as another app would send it; the player resolves it to b and lists
        // the folder's videos, a then b, with b current.
        Intent view = new Intent(Intent.ACTION_VIEW, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id));
        ActivityController<ActivityVideoPlaybackJVC> controller = Robolectric.buildActivity(ActivityVideoPlaybackJVC.class, view).setup();
        ActivityVideoPlaybackJVC player = controller.get();
        Host.waitFor(() -> player.videoView.isPlayingNow());
        assertEquals(Arrays.asList(a.getPath(), b.getPath()), player.playlist);
        assertEquals(b.getPath(), player.currentPath);
        assertEquals("b.mp4", text(player, R.id.txt_vidtitle));
        // the player on top is handed another file
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(a)));
        Host.waitFor(() -> a.getPath().equals(player.videoView.videoPath) && player.videoView.isPlayingNow());
        assertEquals("a.mp4", text(player, R.id.txt_vidtitle));
        // Back finishes the screen.
        player.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, new android.view.KeyEvent(0, android.view.KeyEvent.KEYCODE_BACK));
        assertTrue(player.isFinishing());
    }
}
