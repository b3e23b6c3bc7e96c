/*
 * Full-screen video player screen. It builds a playlist from an application-held list or from the
 * launching intent, opens the current entry in an ABVideoView, and drives overlay controls, a
 * preview seek bar and touch gestures on top of it. One main-thread Handler (uiHandler) runs all
 * timed UI work: hiding controls, the once-a-second progress refresh, fading info overlays and
 * double-tap markers, reapplying the saved aspect ratio and relaying play state. onTouchEvent
 * turns vertical swipes into volume (right side) or window brightness (left side) and horizontal
 * swipes into a seek that is previewed and then applied on release, while a GestureDetector
 * handles single and double taps. Seeks record seekTarget and seekOrigin, so getPlaybackPosition
 * reports the target until the player catches up; onStop saves the resume point, onStart restores
 * it, and onDestroy releases the player off the main thread.
 */
package mp.video.videocutter.video.activity;

import app.media.scan.AudioFileScanner;
import lib.player.media.api.base.core.MediaPlayerControl;
import lib.player.media.api.base.core.TrackInfo;
import lib.player.media.api.base.misc.MediaTrack;
import lib.player.media.api.base.misc.TrackFormat;
import com.github.rubensousa.previewseekbar.PreviewBar;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.android.media.video.player.abMediaPlayer;
import com.github.rubensousa.previewseekbar.PreviewSeekBar;

import app.media.file.DeviceChecks;
import app.video.editor.ui.dialog.MediaInfoCloseListener;
import app.model2.IndexedEntry;
import app.dialog.listener.PlaybackAudioTrackListener;
import app.dialog.listener.PlaybackDismissListener;
import app.video.media.util.MediaFileUtils;

import org.greenrobot.eventbus.Subscribe;
import pub.devrel.easypermissions.AfterPermissionGranted;

import java.io.File;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import mp.video.videocutter.MyApplication;
import mp.video.videocutter.R;
import mp.video.videocutter.act.PermissionActivityWithEventBusJVC;
import mp.video.videocutter.video.obj.MediaWrapperJVC;
import mp.video.videocutter.video.widget.ABVideoView;
import mp.video.videocutter.widgets.RepeatingImageButton;

import org.greenrobot.eventbus.ThreadMode;

public class ActivityVideoPlaybackJVC extends PermissionActivityWithEventBusJVC implements View.OnClickListener, MediaPlayerControl.OnPreparedListener,
        MediaPlayerControl.OnCompletionListener {

    /**
     * Static, so the night overlay state is shared by every instance of this screen within the
     * process; toggled by the LOCK_CONT case in onClick.
     */
    public static boolean nightMode;
    /**
     * Milliseconds added per double tap, both to the pending seek target and to the total shown on
     * screen.
     */
    private static final int SEEK_DOUBLETAP_DURATION = 10000;
    /**
     * Message codes for uiHandler. Timed jobs are removed with removeMessages before being
     * re-posted, so a repeated trigger pushes the deadline back instead of queuing a second copy.
     */
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;
    private static final int FADE_OUT_INFO = 3;
    private static final int FADE_OUT_INFO2 = 33;
    private static final int PLAYER_READY = 56;
    private static final int RESIZE_VIDEO = 57;
    private static final int RELAY_HEADSET = 58;
    private static final int RELAY_PLAYSTATE = 59;
    private static final int DOUBLETAP_SEEK_SKIPPED = 64;
    private static final int DOUBLETAP_VANISH = 65;
    private static final int BUTTON_SIZE = 7;
    private static final int LOCK_CONT = 9;

    // touch gesture modes
    private static final int TOUCH_NONE = 0;
    /**
     * Current owner of the swipe. Once a move becomes volume, brightness or seek, the other kinds
     * are ignored until ACTION_UP or a second pointer resets it to TOUCH_NONE.
     */
    private static final int TOUCH_VOLUME = 1;
    private static final int TOUCH_BRIGHTNESS = 2;
    private static final int TOUCH_SEEK = 3;

    /**
     * True while the user drags the preview seek bar; SHOW_PROGRESS then leaves the thumb alone so
     * it is not pulled back to the playing position.
     */
    public boolean scrubbing;
    public boolean controlsVisible;
    /**
     * Set on ACTION_DOWN inside the 24dp top or bottom band, or half that band at the left and
     * right sides, so swipes that start there cannot begin volume, brightness or seek gestures;
     * cleared on ACTION_UP.
     */
    public boolean topEdgeTouch = false;
    public boolean edgeTouch = false;
    /**
     * Set when a second pointer goes down; blocks move handling and single-tap toggling until
     * ACTION_UP clears it.
     */
    public boolean multiTouch = false;

    public TextView trimLengthText;
    public Toolbar toolbar;
    public View adCloseButton, rootView;
    public View progressOverlay;
    public PreviewSeekBar seekBar;
    public TextView titleText, timeText;
    public TextView percentText;
    public ImageView playButton;
    public TextView overlayInfoText;
    public TextView overlayInfoText2;
    public TextView prevSeekText;
    public ImageView infoImage;
    public View infoOverlay, infoOverlay2;
    public View nightView, previewFrame, bottomShadow, topShadow;
    public RepeatingImageButton rewindButton, forwardButton;
    /**
     * Fraction of screenSize that a vertical move must exceed to count: 0.05 for the first step of
     * a swipe, then 0.01 for every later step.
     */
    public double touchThreshold;

    public ArrayList<String> playlist;
    /**
     * Index into playlist of the entry being played; -1 until onCreate reads it from the intent
     * extras or loadMediaFromIntent sets it.
     */
    public int playlistIndex;
    public String currentPath;
    /**
     * Set only for ACTION_SEND intents; openVideoWithPermission falls back to it when there is no
     * file path.
     */
    public Uri sharedUri;
    /**
     * Auto-hide delay for the controls in ms: 0 means derive it on the next showControls call, and
     * -1 means keep the controls up. The value persists between calls, so a caller that wants the
     * default back sets it to 0 before calling showControls(0).
     */
    public int hideDelay = 0;
    public GestureDetector.SimpleOnGestureListener gestureListener;
    public GestureDetector gestureDetector;
    public ABVideoView videoView;
    public SharedPreferences defaultPrefs;
    public SharedPreferences localPrefs;
    /**
     * Orientation code parsed from the screen_orientation preference; orientationFor translates
     * it.
     */
    public int orientationSetting;
    public AudioManager audioManager;
    /**
     * maxVolume is the music stream maximum; volumeBeforeMute is the level the mute button
     * restores.
     */
    public int maxVolume, volumeBeforeMute;

    /**
     * volumeLevel is the running volume step of the swipe gesture and may go up to twice
     * maxVolume. screenSize is the shorter display side in px, computed once and used to scale
     * swipe distances.
     */
    public int volumeLevel = 0, screenSize, aspectIndex;
    /**
     * True only when the seek gesture silenced the stream, so unmuting restores savedVolume
     * without undoing a mute the user chose with the button.
     */
    public boolean mutedByGesture = false;
    public View focusedView;
    public HorizontalScrollView expandableScroll;
    public TextView forwardDoubleTapText, backwardDoubleTapText;
    /**
     * Running totals in ms shown beside the double-tap markers; DOUBLETAP_VANISH resets both to 0.
     */
    public int forwardSeekCount = 0, rewindSeekCount = 0;
    /**
     * True until the first brightness swipe has written a concrete starting brightness into the
     * window attributes.
     */
    public boolean brightnessPending = true;
    public ImageView sizeButton, rotateButton, muteButton;
    public ImageView forwardIcon, rewindIcon, infoPlayIcon;
    /**
     * Local copy of the play state. togglePlayPause trusts it, while updatePlayButton and the
     * middle double tap resync it from the video view.
     */
    public boolean isPlaying = true;
    /**
     * Set when the audio-track picker opens, recording whether playback was running before the
     * picker paused it.
     */
    public boolean wasPlayingBeforeTrack;
    public boolean userMuted = false;
    /**
     * Set by closeActivity, so the background task in onDestroy does not run prepareExit a second
     * time.
     */
    public boolean finishing = false;
    /**
     * Music stream volume captured at each ACTION_DOWN and by the mute button; restored when a
     * gesture mute ends.
     */
    public float savedVolume;
    /**
     * Player position when a seek-bar drag began; the scrub overlay shows the offset from it.
     */
    public long seekBasePosition;
    /**
     * Time of the last accepted seek request; seekRelative and onScrubStop drop requests that
     * arrive within 200 ms of it.
     */
    public long lastUpdateTime;
    public Boolean toggleState = Boolean.FALSE;
    /**
     * Registered in onCreate for both the play-state action and ACTION_AUDIO_BECOMING_NOISY, but
     * it reacts only to the latter, pausing playback when audio output is about to switch to the
     * speaker.
     */
    public final BroadcastReceiver audioNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equalsIgnoreCase(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
                pausePlayback(false);
            }
        }
    };

    /**
     * Anchor of the current swipe in raw screen pixels; -1 means no finger is down, which keeps
     * the move deltas at 0.
     */
    public float touchStartY = -1, touchStartX = -1;
    /**
     * Playback position at ACTION_DOWN. Every seek preview during the swipe is computed from it,
     * not from the player's moving position.
     */
    public long gestureStartPosition = 0;
    public int touchMode = TOUCH_NONE;

    /**
     * Target and origin of the last issued seek, or -1 when none; getPlaybackPosition reports
     * seekTarget until the player has passed it.
     */
    public long seekTarget = -1, seekOrigin = -1;
    /**
     * Last position actually sent to the player; seekTo skips a request equal to it.
     */
    public float lastSeekPosition = -1;
    public boolean playerReady = false;
    /**
     * Accumulated target for consecutive double-tap seeks; 0 means start from the player's current
     * position. DOUBLETAP_VANISH resets it 500 ms after the last tap.
     */
    public long pendingSeekPosition = 0;

    /**
     * Shows a string resource in the first info overlay and re-arms FADE_OUT_INFO, so a newer
     * message extends the display instead of being cut off by an older timer.
     */
    public final void showInfoResource(int resourceId, int delay) {
        if (infoOverlay != null) infoOverlay.setVisibility(View.VISIBLE);
        overlayInfoText.setVisibility(View.VISIBLE);
        overlayInfoText.setText(resourceId);
        uiHandler.removeMessages(FADE_OUT_INFO);
        uiHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delay);
    }

    /**
     * Same as showInfoResource but with literal text.
     */
    public final void showInfo(String text, int delay) {
        if (infoOverlay != null) infoOverlay.setVisibility(View.VISIBLE);
        overlayInfoText.setVisibility(View.VISIBLE);
        overlayInfoText.setText(text);
        uiHandler.removeMessages(FADE_OUT_INFO);
        uiHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delay);
    }

    /**
     * Fills both info lines, the position and the offset during seeks; FADE_OUT_INFO hides them
     * together.
     */
    public final void showInfoPair(String text, String text2, int delay) {
        if (infoOverlay != null) infoOverlay.setVisibility(View.VISIBLE);
        overlayInfoText.setVisibility(View.VISIBLE);
        overlayInfoText.setText(text);
        overlayInfoText2.setVisibility(View.VISIBLE);
        overlayInfoText2.setText(text2);
        uiHandler.removeMessages(FADE_OUT_INFO);
        uiHandler.sendEmptyMessageDelayed(FADE_OUT_INFO, delay);
    }

    /**
     * Uses the second overlay with its own FADE_OUT_INFO2 timer, so volume or brightness feedback
     * and seek text fade independently.
     */
    public final void showVolumeOverlay(Spanned text, int delay) {
        if (infoOverlay2 != null) infoOverlay2.setVisibility(View.VISIBLE);
        infoImage.setImageResource(R.drawable.ic_sound);
        infoImage.setVisibility(View.VISIBLE);

        percentText.setVisibility(View.VISIBLE);
        percentText.setText(text);
        uiHandler.removeMessages(FADE_OUT_INFO2);
        uiHandler.sendEmptyMessageDelayed(FADE_OUT_INFO2, delay);
    }

    /**
     * Hides the control overlay and enters fullscreen. Removing SHOW_PROGRESS stops the
     * self-rescheduling progress loop while the controls are hidden, and showControls restarts it.
     * The focused view is saved so that showControls can give focus back.
     */
    public final void hideControls(boolean fast) {
        // Makes repeated calls harmless, including a FADE_OUT timer firing after the controls were
        // already hidden by hand.
        if (!controlsVisible)
            return;
        uiHandler.removeMessages(FADE_OUT);
        uiHandler.removeMessages(SHOW_PROGRESS);
        focusedView = getCurrentFocus();
        // fast skips the fade animations; taps and swipes use it to remove the controls at once.
        if (!fast) {
            progressOverlay.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            playButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            bottomShadow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            topShadow.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            expandableScroll.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            if (sizeButton != null)
                sizeButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            if (muteButton != null)
                muteButton.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
        }
        if (progressOverlay != null)
            progressOverlay.setVisibility(View.INVISIBLE);
        if (bottomShadow != null)
            bottomShadow.setVisibility(View.INVISIBLE);
        if (topShadow != null) topShadow.setVisibility(View.INVISIBLE);
        if (playButton != null) playButton.setVisibility(View.INVISIBLE);
        findViewById(R.id.txt_play).setVisibility(View.INVISIBLE);
        if (muteButton != null) muteButton.setVisibility(View.INVISIBLE);
        expandableScroll.setVisibility(View.INVISIBLE);

        if (sizeButton != null)
            sizeButton.setVisibility(View.INVISIBLE);

        controlsVisible = false;
        setFullscreen(true);
    }

    /**
     * Pauses only when a player exists; refresh additionally calls refreshUi.
     */
    public void pausePlayback(boolean refresh) {
        if (videoView.mediaPlayer != null) {
            videoView.pause();
            isPlaying = false;
        }
        if (refresh) refreshUi();
    }

    /**
     * After resuming, visible controls get a fresh 4 s auto-hide, because showControls(0) while
     * paused leaves them pinned with hideDelay -1.
     */
    public void resumePlayback() {
        if (videoView.mediaPlayer != null) {
            videoView.start();
            isPlaying = true;
            if (controlsVisible) showControls(4000);
        }
        refreshUi();
    }

    /**
     * Shows the controls and arms the auto-hide. Worked cases: showControls(4000) hides them after
     * 4 s; showControls(0) with hideDelay 0 picks 4000 ms while playing or -1 (stay) while paused;
     * showControls(-1) pins them until hideDelay changes. SHOW_PROGRESS is posted on every call so
     * the time labels refresh at once.
     */
    public final void showControls(int duration) {
        if (duration != 0)
            hideDelay = duration;
        if (hideDelay == 0)
            hideDelay = isPlaying ? 4000 : -1;
        uiHandler.sendEmptyMessage(SHOW_PROGRESS);
        if (!controlsVisible) {
            controlsVisible = true;
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            findViewById(R.id.txt_play).setVisibility(View.VISIBLE);
            if (sizeButton != null)
                sizeButton.setVisibility(View.VISIBLE);
            if (muteButton != null)
                muteButton.setVisibility(View.VISIBLE);
            if (expandableScroll != null) expandableScroll.setVisibility(View.VISIBLE);
            if (progressOverlay != null) progressOverlay.setVisibility(View.VISIBLE);
            if (bottomShadow != null) bottomShadow.setVisibility(View.VISIBLE);
            if (topShadow != null) topShadow.setVisibility(View.VISIBLE);
            setFullscreen(false);
            setFullscreen(false);
            // Any pending hide is dropped before the new one is scheduled below, so the most
            // recent call sets the deadline.
            uiHandler.removeMessages(FADE_OUT);
        } else {
            uiHandler.removeMessages(FADE_OUT);
        }
        if (hideDelay != -1) {
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(FADE_OUT), hideDelay);
        }
        // Gives focus back to the view that held it when hideControls ran, if that view can still
        // take focus.
        if (focusedView != null) {
            if (focusedView.isFocusable())
                focusedView.requestFocus();
            focusedView = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Saves whether the video was playing and where, for onStart to resume from; exceptions are
     * swallowed so super.onStop is still reached.
     */
    @Override
    public void onStop() {
        try {
            if (videoView != null && videoView.mediaPlayer != null && videoView.isInPlaybackState()) {
                videoView.wasPlaying = videoView.isPlayingNow();
                videoView.resumePosition = videoView.mediaPlayer.getCurrentPosition();
            }
            hideControls(true);
        } catch (Exception w) {
            w.printStackTrace();
        }
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Mutes or restores the music stream for the seek gesture. Muting does nothing if the user
     * already muted with the button; restoring runs only when this method did the muting, and uses
     * the savedVolume captured at ACTION_DOWN.
     */
    @SuppressWarnings("deprecation")
    public final void setStreamMuted(boolean muted) {
        try {
            if (muted) {
                if (!userMuted) {
                    mutedByGesture = true;
                    if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != 0)
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                }
            } else {
                if (mutedByGesture) {
                    mutedByGesture = false;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (int) savedVolume, 0);
                }
            }
        } catch (Exception g) {
            g.printStackTrace();
        }
    }

    /**
     * Closes the screen when the video ends; there is no advance to the next playlist entry.
     */
    @Override
    public void onCompletion(MediaPlayerControl player) {
        finish();
    }

    /**
     * Marks the player ready, which lets SHOW_PROGRESS read duration and position, and posts
     * RESIZE_VIDEO at once to apply the aspect ratio saved for this file and rotation.
     */
    @Override
    public void onPrepared(MediaPlayerControl player) {
        if (uiHandler != null) {
            playerReady = true;
            uiHandler.removeMessages(PLAYER_READY);
            uiHandler.sendEmptyMessageDelayed(PLAYER_READY, 400);
            uiHandler.removeMessages(RESIZE_VIDEO);
            uiHandler.sendEmptyMessageDelayed(RESIZE_VIDEO, 0);
        }
    }

    /**
     * Rewind and forward buttons, with their labels, appear only when the islandscape boolean
     * resource is true; onConfigurationChanged reruns this after rotation.
     */
    public final void updateRewindButtons() {
        if (getResources().getBoolean(R.bool.islandscape)) {
            rewindButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);
        } else {
            rewindButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
        }
        findViewById(R.id.txt_ff_bwd).setVisibility(rewindButton.getVisibility());
        findViewById(R.id.txt_ff_fwd).setVisibility(forwardButton.getVisibility());
    }

    /**
     * Unregisters the noisy-audio receiver and releases the player on a background thread;
     * prepareExit runs here only if closeActivity has not already run it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (audioNoisyReceiver != null) {
                unregisterReceiver(audioNoisyReceiver);
            }
            new AsyncTask() {
                @Override
                public Object doInBackground(Object[] params) {
                    try {
                        if (!finishing) prepareExit();
                        releasePlayer(ActivityVideoPlaybackJVC.this);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return null;
                }
            }.execute();
        } catch (Exception y) {
        }
    }


    private static final int PLAYBACK_MEDIA_READY = 123;

    /**
     * The permission library invokes this again with the same request code once storage permission
     * is granted. It opens currentPath if set, otherwise sharedUri, and otherwise finishes because
     * there is nothing to play.
     */
    @AfterPermissionGranted(PLAYBACK_MEDIA_READY)
    private void openVideoWithPermission() {
        if (hasStoragePermissions()) {
            if (currentPath != null) {
                if (videoView != null) {
                    // Cleared so SHOW_PROGRESS does not query the new player before onPrepared
                    // fires.
                    playerReady = false;
                    videoView.videoPath = currentPath;
                    videoView.videoUri = Uri.parse(currentPath);
                    videoView.headers = null;
                    // Opening a file always starts from the beginning; no saved position is reused
                    // here.
                    videoView.seekWhenPrepared = 0;
                    videoView.openVideo();
                    videoView.requestLayout();
                    videoView.invalidate();
                    try {
                        String vidName = AudioFileScanner.getFileName(currentPath);
                        titleText.setText(vidName);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (sharedUri != null) {
                videoView.videoUri = sharedUri;
                videoView.headers = null;
                videoView.seekWhenPrepared = 0;
                videoView.openVideo();
                videoView.requestLayout();
                videoView.invalidate();
            } else finish();

        } else {
            requestStoragePermissions();
        }
    }

    /**
     * Resumes after onStop. If the view has a pending resume and a saved position, the target is
     * that position plus 3000 ms (saved 42000 → 45000), sought directly only when the view is
     * already in a playback state. Playback restarts only if it was playing at onStop, and the
     * play icon is refreshed 300 ms later through RELAY_HEADSET.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (videoView != null) {
            if (videoView.pendingResume) {
                videoView.prepareResume();
                if (videoView.resumePosition > 0) {
                    long seekPosition = videoView.resumePosition + 3000;
                    if (videoView.isInPlaybackState()) {
                        videoView.mediaPlayer.seekTo(seekPosition);
                        videoView.seekWhenPrepared = 0;
                    }
                    // Replaces any pending copy of that view message with one due 500 ms from now.
                    videoView.eventHandler.removeMessages(34);
                    videoView.eventHandler.sendEmptyMessageDelayed(34, 500);
                }
            }
            if (videoView.wasPlaying) {
                videoView.start();
            }
        }
        if (uiHandler != null) {
            uiHandler.removeMessages(RELAY_HEADSET);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(RELAY_HEADSET), 300);
        }
    }

    /**
     * Main-looper handler for all timed UI work; it does nothing once the activity is finishing,
     * so late messages cannot touch views that are being torn down.
     */
    public final Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing()) {
                return true;
            }

            int what = msg.what;
            switch (what) {
                case FADE_OUT:
                    hideControls(false);
                    break;

                // Refreshes the seek bar and the time labels, then re-posts itself to fire when
                // playback reaches the next whole second.
                case SHOW_PROGRESS: {
                    int pos = 0;
                    // No player queries before onPrepared or after release, which leaves
                    // playerState at 0.
                    if (playerReady && videoView.mediaPlayer != null && videoView.playerState != 0) {

                        pos = Long.valueOf(getPlaybackPosition()).intValue();
                        int duration = (int) videoView.mediaPlayer.getDuration();

                        seekBar.setMax(duration);

                        // The thumb is left alone while a drag or a swipe is positioning it.
                        if (touchMode != TOUCH_SEEK && !scrubbing)
                            seekBar.setProgress(pos);

                        if (pos >= 0)
                            timeText.setText(AudioFileScanner.formatTime(pos));

                        if (duration >= 0)
                            trimLengthText.setText(AudioFileScanner.formatTime(duration));
                    }

                    // Schedule the next update even when the player is not ready to prevent a stall
                    boolean show = touchMode != TOUCH_SEEK && !scrubbing && isPlaying;
                    // Reschedules only while playing and not seeking, so pausing, dragging or
                    // swiping ends the loop until showControls restarts it. Delay example: pos
                    // 12345 ms gives 1000 − 345 = 655 ms, landing on 13000.
                    if (show) {
                        Message m = uiHandler.obtainMessage(SHOW_PROGRESS);
                        uiHandler.sendMessageDelayed(m, 1000 - (pos % 1000));
                    }
                    break;
                }

                // Hides the first info overlay and both text lines, fading each only if it is
                // currently visible.
                case FADE_OUT_INFO:
                    if (infoOverlay != null && infoOverlay.getVisibility() == View.VISIBLE) {
                        infoOverlay.startAnimation(AnimationUtils.loadAnimation(ActivityVideoPlaybackJVC.this, android.R.anim.fade_out));
                        if (infoOverlay != null) infoOverlay.setVisibility(View.INVISIBLE);
                    }
                    if (overlayInfoText.getVisibility() == View.VISIBLE) {
                        overlayInfoText.startAnimation(AnimationUtils.loadAnimation(ActivityVideoPlaybackJVC.this, android.R.anim.fade_out));
                        overlayInfoText.setVisibility(View.INVISIBLE);
                    }
                    if (overlayInfoText2.getVisibility() == View.VISIBLE) {
                        overlayInfoText2.startAnimation(AnimationUtils.loadAnimation(ActivityVideoPlaybackJVC.this, android.R.anim.fade_out));
                        overlayInfoText2.setVisibility(View.INVISIBLE);
                    }
                    break;
                case FADE_OUT_INFO2:
                    if (infoOverlay2 != null && infoOverlay2.getVisibility() == View.VISIBLE) {
                        infoOverlay2.startAnimation(AnimationUtils.loadAnimation(ActivityVideoPlaybackJVC.this, android.R.anim.fade_out));
                        if (infoOverlay2 != null) infoOverlay2.setVisibility(View.INVISIBLE);
                    }
                    if (percentText.getVisibility() == View.VISIBLE) {
                        percentText.startAnimation(AnimationUtils.loadAnimation(ActivityVideoPlaybackJVC.this, android.R.anim.fade_out));
                        percentText.setVisibility(View.INVISIBLE);
                    }
                    break;

                // Ends a double-tap burst. Clearing the totals and pendingSeekPosition makes the
                // next tap seek relative to the player's actual position again.
                case DOUBLETAP_VANISH:
                    rewindSeekCount = 0;
                    forwardSeekCount = 0;
                    pendingSeekPosition = 0;

                    if (forwardDoubleTapText.getVisibility() == View.VISIBLE) {
                        forwardDoubleTapText.startAnimation(AnimationUtils.loadAnimation(ActivityVideoPlaybackJVC.this, android.R.anim.fade_out));
                        if (forwardDoubleTapText != null) forwardDoubleTapText.setVisibility(View.INVISIBLE);
                    }
                    if (backwardDoubleTapText.getVisibility() == View.VISIBLE) {
                        backwardDoubleTapText.startAnimation(AnimationUtils.loadAnimation(ActivityVideoPlaybackJVC.this, android.R.anim.fade_out));
                        if (backwardDoubleTapText != null) backwardDoubleTapText.setVisibility(View.INVISIBLE);
                    }
                    break;

                // Hides the double-tap and play/pause icons; posted 100 ms after a seek tap and
                // 300 ms after a middle double tap.
                case DOUBLETAP_SEEK_SKIPPED:
                    if (forwardIcon != null && forwardIcon.getVisibility() == View.VISIBLE) {
                        forwardIcon.startAnimation(AnimationUtils.loadAnimation(ActivityVideoPlaybackJVC.this, android.R.anim.fade_out));
                        if (forwardIcon != null) forwardIcon.setVisibility(View.INVISIBLE);
                    }
                    if (rewindIcon != null && rewindIcon.getVisibility() == View.VISIBLE) {
                        rewindIcon.startAnimation(AnimationUtils.loadAnimation(ActivityVideoPlaybackJVC.this, android.R.anim.fade_out));
                        if (rewindIcon != null) rewindIcon.setVisibility(View.INVISIBLE);
                    }
                    if (infoPlayIcon != null && infoPlayIcon.getVisibility() == View.VISIBLE) {
                        infoPlayIcon.startAnimation(AnimationUtils.loadAnimation(ActivityVideoPlaybackJVC.this, android.R.anim.fade_out));
                        if (infoPlayIcon != null) infoPlayIcon.setVisibility(View.INVISIBLE);
                    }
                    break;
                // Applies the ratio saved under path + "video_ratio" + rotation, the same key the
                // size button writes, so each file keeps one choice per rotation. With no saved
                // value it falls back to the view's current ratio, or to 0 when there is no aspect
                // listener or the ratio is -1.
                case RESIZE_VIDEO:
                    if (!isFinishing() && videoView != null && localPrefs != null) {
                        String key = currentPath + "video_ratio" + getDisplayRotation();
                        int ratio = localPrefs.getInt(key, (videoView.aspectListener == null || videoView.aspectRatio == -1) ? 0 : videoView.aspectRatio);
                        if (videoView.aspectListener != null && ratio != -1) videoView.aspectListener.setAspectRatio(ratio);
                    }
                    break;
                case RELAY_HEADSET:
                    updatePlayButton(ActivityVideoPlaybackJVC.this);
                    break;
                // Relayed from the play-state event-bus message: refreshes the play icon and
                // restarts the hide timer if the controls are showing.
                case RELAY_PLAYSTATE:
                    updatePlayButton(ActivityVideoPlaybackJVC.this);
                    if (!isFinishing() && controlsVisible) showControls(0);
                    updatePlayButton(ActivityVideoPlaybackJVC.this);
                    break;
            }
            return true;
        }
    });

    /**
     * Seeks for double taps by adding delta to a running target, so successive taps stack.
     * Example: at 30000 ms, two forward taps more than 200 ms apart request 40000 and then 50000.
     * Calls within 200 ms of the last accepted one are dropped.
     */
    public final void seekRelative(long delta) {
        if (videoView.mediaPlayer == null) {
            return;
        }
        long curTime = SystemClock.elapsedRealtime();
        if (curTime - lastUpdateTime > 200) {
            lastUpdateTime = curTime;
            if (pendingSeekPosition == 0) {
                pendingSeekPosition = videoView.mediaPlayer.getCurrentPosition() + delta;
            } else {
                pendingSeekPosition += delta;
            }
            seekTo(pendingSeekPosition, videoView.mediaPlayer.getDuration());
        }
    }

    /**
     * Records target and origin for getPlaybackPosition, then issues the seek only if the media
     * has a positive length and the target differs from the last one sent.
     */
    public final void seekTo(long position, long length) {
        MediaPlayerControl player = videoView.mediaPlayer;
        if (player == null)
            return;
        seekTarget = position;
        seekOrigin = player.getCurrentPosition();

        if (length > 0 && lastSeekPosition != seekTarget) {
            videoView.mediaPlayer.seekTo(position);
            lastSeekPosition = seekTarget;
        }
    }

    /**
     * Drives the preview seek bar. Every callback is ignored while a horizontal screen swipe owns
     * seeking; a drag pins the controls, shows the target and offset, and seeks once on release.
     */
    public final PreviewBar.OnScrubListener seekListener
            = new PreviewBar.OnScrubListener() {

        // Ensures the preview frame is made visible only once per drag.
        private boolean previewShown = false;

        @Override
        public void onScrubMove(PreviewBar seekBarView,
                                      int position, boolean byUser) {
            if (videoView.mediaPlayer == null) {
                return;
            }
            seekBar.getMax();
            videoView.mediaPlayer.getDuration();
            if (touchMode == TOUCH_SEEK) {
                return;
            }

            // Only user drags update the overlay; the setProgress calls made by SHOW_PROGRESS
            // arrive with byUser false.
            if (!isFinishing() && byUser) {
                if (scrubbing && videoView.mediaPlayer != null) {
                    long time = position;

                    // Offset from where the drag began: base 60000 with the thumb at 75000 gives a
                    // +15 s label, and the thumb at 50000 gives a negative one.
                    long diff = time - seekBasePosition;
                    String positionStr = String.format("%s ", AudioFileScanner.formatTime(time));
                    String diffStr = String.format("[%s%s]", diff >= 0 ? "+" : "", AudioFileScanner.formatTime(diff));

                    showInfoPair(positionStr, diffStr, 500);
                    prevSeekText.setText(positionStr + diffStr);
                }
            }
        }

        // Starts a drag: pins the controls with showControls(-1) and records the starting position
        // for the offset label.
        @Override
        public void onScrubStart(PreviewBar seekBarView) {
            if (videoView.mediaPlayer == null) {
                return;
            }
            if (touchMode == TOUCH_SEEK)
                return;
            scrubbing = true;
            // Show navigation controls, but don't hide
            showControls(-1);
            seekBasePosition = videoView.mediaPlayer.getCurrentPosition();

            // Show the preview layout; do this only once
            if (!previewShown) {
                previewFrame.setVisibility(View.VISIBLE);
                previewShown = true;
            }
        }

        // Ends a drag. hideDelay is reset to 0 first because onScrubStart pinned it at -1, so
        // showControls(0) derives the normal delay again. The seek uses the bar's progress and
        // shares the 200 ms lastUpdateTime window with seekRelative.
        @Override
        public void onScrubStop(PreviewBar seekBarView) {
            if (touchMode == TOUCH_SEEK)
                return;
            scrubbing = false;
            hideDelay = 0;
            showControls(0);
            // set to player
            long time = seekBarView.getProgress();

            if (videoView.mediaPlayer != null) {
                long curtime = SystemClock.elapsedRealtime();
                if (curtime - lastUpdateTime > 200) {
                    lastUpdateTime = curtime;
                    seekTo(time, videoView.mediaPlayer.getDuration());
                }
            }
            // Hide preview layout
            previewFrame.setVisibility(View.INVISIBLE);
            previewShown = false;
        }
    };


    /**
     * Converts a horizontal swipe of delta centimetres into a jump from startPos, moves the seek
     * bar and shows the target and offset; the player seeks only when apply is true, on finger
     * lift. Swipes under 1 cm, and swipes while volume or brightness own the gesture, are ignored.
     */
    public final void seekByGesture(long startPos, float delta, boolean apply) {
        if (videoView.mediaPlayer == null) {
            return;
        }
        if (Math.abs(delta) < 1) {
            return;
        }
        if (touchMode != TOUCH_NONE && touchMode != TOUCH_SEEK) {
            return;
        }
        if (controlsVisible) {
            showControls(0);
        }
        touchMode = TOUCH_SEEK;
        long duration = videoView.mediaPlayer.getDuration();

        // Grows with the fourth power of the distance, plus a 1 s minimum. Examples: 2 cm →
        // (0.25^4 × 600000) + 1000 ≈ 3343 ms; −4 cm → −(0.0625 × 600000 + 1000) = −38500 ms.
        int jump = (int) ((Math.pow(delta / 8, 4) * 600000 + 1000) * Math.signum(delta)); // Jump !
        // Clamps the jump to the media bounds: from startPos 10000 a −38500 jump becomes −10000, a
        // seek to 0; forward jumps stop at the duration.
        if (jump > 0 && (jump + startPos) > duration) { // Do not seek too far ...
            jump = (int) (duration - startPos);
        }
        if (jump < 0 && (jump + startPos) < 0) {
            jump = (int) -startPos;
        }
        long position = startPos + jump;
        // change seekbar progress
        MediaPlayerControl player = videoView.mediaPlayer;
        if (player != null) {
            long length = player.getDuration();

            seekBar.setMax((int) length);
            seekBar.setProgress((int) position);
        }
        // set to player: if user released on screen
        if (duration > 0) {
            if (apply)
                seekTo(position, duration);
            showInfoPair(String.format("%s ", AudioFileScanner.formatTime(position)), String.format("[%s%s]", jump >= 0 ? "+" : "", AudioFileScanner.formatTime(jump)), 500);
        }
    }


    /**
     * Passes every touch to the lazily created GestureDetector for taps, then reads drags itself.
     * Deltas are measured from the current anchor in touchStartX and touchStartY, and the event
     * counts as consumed only while a gesture mode is active.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (gestureListener == null) {
            gestureListener = new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // get screen details first
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);

                    touchStartX = e.getRawX();
                    int screenWidth = dm.widthPixels;
                    // Splits the screen width into sevenths: right of 5/7 seeks forward, left of
                    // 3/7 seeks back, and the middle toggles play. With a width of 1400, x > 1000
                    // goes forward and x < 600 goes back.
                    if ((int) touchStartX > ((5 * screenWidth) / 7)) {
                        doubleTapSeek(ActivityVideoPlaybackJVC.this, true);
                    } else if ((int) touchStartX < ((3 * screenWidth) / 7)) {
                        doubleTapSeek(ActivityVideoPlaybackJVC.this, false);
                    } else {
                        // middle of the screen toggles play state
                        try {
                            // Reads the real state before toggling, so the icon shows the action
                            // just taken: the pause icon when the video was playing.
                            isPlaying = videoView.isPlayingNow();

                            if (isPlaying) {
                                infoPlayIcon.setImageResource(R.drawable.icon_pause);
                            } else {
                                infoPlayIcon.setImageResource(R.drawable.icon_play);
                            }
                        } catch (Exception v) {
                            v.printStackTrace();
                        }
                        togglePlayPause();
                        if (infoPlayIcon != null)
                            infoPlayIcon.setVisibility(View.VISIBLE);
                        uiHandler.removeMessages(DOUBLETAP_SEEK_SKIPPED);
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(DOUBLETAP_SEEK_SKIPPED), 300);
                    }
                    return true;
                }

                /**
                 * Show/hide controls on a single tap
                 */
                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    // Single taps toggle the controls only when no swipe mode is active and only
                    // one finger was used; showing resets hideDelay so the default delay applies.
                    if (touchMode == TOUCH_NONE && !multiTouch) {
                        if (!controlsVisible) {
                            hideDelay = 0;
                            showControls(0);
                        } else {
                            hideControls(true);
                        }
                    }

                    return super.onSingleTapConfirmed(e);
                }
            };

            gestureDetector = new GestureDetector(this, gestureListener);
        }


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Computed once from the first touch and then kept, so the scale of volume and brightness
        // swipes does not change after rotation.
        if (screenSize == 0) {
            screenSize = Math.min(dm.widthPixels, dm.heightPixels);
        }
        float yChanged = 0;
        float xChanged = 0;
        if (touchStartX != -1 && touchStartY != -1) {
            yChanged = event.getRawY() - touchStartY;
            xChanged = event.getRawX() - touchStartX;
        }

        // Steepness of the move: values above 2 mean mostly vertical. With xChanged 0, float
        // division gives Infinity, or NaN when both deltas are 0, and NaN fails every comparison.
        float coef = Math.abs(yChanged / xChanged);
        // Horizontal distance in centimetres: px divided by dpi gives inches, times 2.54. For
        // example, 320 px at 320 dpi → 2.54 cm.
        float xgesturesize = ((xChanged / dm.xdpi) * 2.54f);

        GestureDetector detector = gestureDetector;
        if (detector != null) {
            detector.onTouchEvent(event);
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {

            // Starts a swipe: sets the anchors, resets the mode, and snapshots the volume for
            // gesture unmuting and the playback position for seek previews.
            case MotionEvent.ACTION_DOWN:
                touchThreshold = 0.05;
                touchStartY = event.getRawY();
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                touchMode = TOUCH_NONE;
                touchStartX = event.getRawX();

                float heightPixels = dm.heightPixels;
                float width = dm.widthPixels;
                // 24dp edge band: at density 3 that is 72 px at the top and bottom and 36 px at
                // the left and right sides.
                float edgeSize = 24 * dm.density;

                if (event.getRawY() < edgeSize)
                    topEdgeTouch = true;

                if (heightPixels - event.getRawY() < edgeSize)
                    edgeTouch = true;
                else if (event.getRawX() < edgeSize / 2.f || event.getRawX() > width - edgeSize / 2.f)
                    edgeTouch = true;
                gestureStartPosition = getPlaybackPosition();
                break;

            case MotionEvent.ACTION_MOVE:
                if (multiTouch)
                    break;

                // Mostly vertical moves adjust volume or brightness unless a seek already owns the
                // swipe.
                if (touchMode != TOUCH_SEEK && coef > 2) {
                    double yGesture = Math.abs(yChanged / screenSize);
                    // Below the threshold the move is not consumed. With screenSize 1080, the
                    // first step needs 54 px and later steps about 11 px.
                    if (yGesture < touchThreshold) {
                        // delta too small
                        return false;
                    } else {
                        if (touchThreshold == 0.05) {
                            touchThreshold = 0.01;
                        }
                    }
                    // Re-anchors after each accepted step so the next delta is incremental;
                    // horizontal seeking never re-anchors, so its delta stays the total since
                    // ACTION_DOWN.
                    touchStartY = event.getRawY();
                    touchStartX = event.getRawX();

                    // Volume (Up or Down - Right side)
                    if (!edgeTouch && !topEdgeTouch && (int) touchStartX > ((4 * dm.widthPixels) / 7)) {
                        // Each accepted step moves the volume by exactly one unit in the swipe
                        // direction; only the sign of diffVol is used, not its size.
                        if (touchMode == TOUCH_NONE || touchMode == TOUCH_VOLUME) {

                            float diffVol = -((yChanged / screenSize) * maxVolume);
                            // A level of 0 is treated as 1 first, so a step up from silence lands
                            // on 2 and a step down lands on 0; the level therefore never drops
                            // below 0.
                            if (volumeLevel == 0) {
                                volumeLevel = 1;
                            }
                            if (diffVol > 0) {
                                volumeLevel++;
                            } else {
                                volumeLevel--;
                            }
                            // Capped at twice maxVolume; above maxVolume the overlay labels the
                            // level as boost. With maxVolume 15 and level 18 the text reads "15 +
                            // 3", with the extra part in red.
                            int newVolume = Math.min(volumeLevel, maxVolume * 2);
                            boolean volumeGreyedOut = false;
                            volumeLevel = newVolume;
                            // Any volume swipe cancels the mute button's muted state.
                            if (userMuted) userMuted = false;
                            if (newVolume <= maxVolume) {
                                if (newVolume != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                                    try {
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                                        // If the plain call did not take effect, it is retried
                                        // with FLAG_REMOVE_SOUND_AND_VIBRATE.
                                        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) != newVolume)
                                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } else {
                                if (newVolume != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                                    try {
                                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                volumeGreyedOut = true;
                            }
                            touchMode = TOUCH_VOLUME;
                            Spanned text;
                            // FROM_HTML_MODE_COMPACT needs API 24; older releases use the
                            // deprecated single-argument form.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                text = Html.fromHtml(((volumeGreyedOut) ? getString(R.string.volume_boost) : getString(R.string.volume)) + (" : ") + (volumeGreyedOut ? (maxVolume + "<font color='red'>" + " + " + (newVolume - maxVolume) + "</font>") : newVolume), Html.FROM_HTML_MODE_COMPACT);
                            } else {
                                text = Html.fromHtml(((volumeGreyedOut) ? getString(R.string.volume_boost) : getString(R.string.volume)) + (" : ") + (volumeGreyedOut ? (maxVolume + "<font color='red'>" + " + " + (newVolume - maxVolume) + "</font>") : newVolume));
                            }
                            showVolumeOverlay(text, 1000);
                        }
                        // The controls are hidden whenever a qualifying vertical move lands in
                        // this zone, even if another mode owns the gesture.
                        hideControls(true);
                    }
                    // Brightness (Up or Down - Left side)
                    if (!edgeTouch && !topEdgeTouch && (int) touchStartX < ((3 * dm.widthPixels) / 7)) {
                        if (touchMode == TOUCH_NONE || touchMode == TOUCH_BRIGHTNESS) {
                            // On the first brightness swipe, a window value of -1 (follow system)
                            // becomes 0.6, and 0.6 is then replaced by the system setting scaled
                            // from 0–255, so 204 → 0.8. If reading the setting fails, 0.6 stays.
                            if (brightnessPending) {
                                final WindowManager.LayoutParams attrs = getWindow().getAttributes();
                                float brightness = attrs.screenBrightness;
                                if (brightness == -1f) {
                                    brightness = 0.6f;
                                }
                                if (brightness == 0.6f) {
                                    try {
                                        brightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                attrs.screenBrightness = brightness;
                                getWindow().setAttributes(attrs);
                                brightnessPending = false;
                            }
                            touchMode = TOUCH_BRIGHTNESS;

                            // Swiping up brightens: 0.5 with a 108 px upward move on screenSize
                            // 1080 becomes 0.6, shown as 60. The value is clamped to 0.01–1, so
                            // the gesture never sets a fully dark window.
                            float diff = -yChanged / screenSize;
                            float brightness = Math.min(Math.max(getWindow().getAttributes().screenBrightness + diff, 0.01f), 1f);
                            // Stored application-wide, and onCreate applies it the next time the
                            // player opens.
                            MyApplication.instance.brightness = brightness;
                            setWindowBrightness(brightness);
                            int p = Math.round(brightness * 100);
                            String percent = (getString(R.string.brightness)) + (" : ") + (p);
                            if (infoOverlay2 != null) infoOverlay2.setVisibility(View.VISIBLE);
                            infoImage.setImageResource(R.drawable.ic_bright);
                            infoImage.setVisibility(View.VISIBLE);

                            percentText.setVisibility(View.VISIBLE);
                            percentText.setText(percent);
                            uiHandler.removeMessages(FADE_OUT_INFO2);
                            uiHandler.sendEmptyMessageDelayed(FADE_OUT_INFO2, 1000);
                        }
                        hideControls(true);
                    }
                } else if (!(Math.abs(xgesturesize) < 1) && !edgeTouch) {
                    // Seek on horizontal slide
                    setStreamMuted(true);
                    // Preview only (apply false): the seek bar and label follow the finger while
                    // the stream is silenced, and the real seek happens on ACTION_UP.
                    seekByGesture(gestureStartPosition, xgesturesize, false);
                    if (!controlsVisible) hideControls(true);
                }
                break;


            // Ends the swipe: clears the edge flags, restores any gesture-muted volume and applies
            // the pending seek using the final distance from this event.
            case MotionEvent.ACTION_UP:
                topEdgeTouch = false;
                edgeTouch = false;
                setStreamMuted(false);
                if (touchMode == TOUCH_SEEK) {
                    seekByGesture(gestureStartPosition, xgesturesize, true);
                    touchMode = TOUCH_NONE;
                }
                touchStartX = -1;
                touchStartY = -1;
                multiTouch = false;
                break;


            case MotionEvent.ACTION_OUTSIDE:
                return true;
            // A second finger cancels the current mode, and multiTouch blocks further moves until
            // ACTION_UP.
            case MotionEvent.ACTION_POINTER_DOWN:
                multiTouch = true;
                touchMode = TOUCH_NONE;
                break;
        }

        // Consumed only when a gesture mode is active.
        return touchMode != TOUCH_NONE;
    }

    /**
     * Used by the toolbar Up button and by Back. It marks finishing so onDestroy skips
     * prepareExit, unlocks the orientation to full sensor (code 99), pauses and finishes. The
     * return value is false in every case.
     */
    public final boolean closeActivity() {
        try {
            finishing = true;
            prepareExit();
            setRequestedOrientation(orientationFor(99));
            pausePlayback(false);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public final void refreshUi() {
    }

    /**
     * Relies on the isPlaying flag rather than querying the player.
     */
    public final void togglePlayPause() {
        if (videoView.mediaPlayer == null) {
            return;
        }
        if (isPlaying) pausePlayback(true);
        else resumePlayback();
    }


    /**
     * -1 leaves the window brightness untouched.
     */
    public final void setWindowBrightness(float brightnessValue) {
        if (brightnessValue != -1) {
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            layout.screenBrightness = brightnessValue;
            getWindow().setAttributes(layout);
        }
    }

    /**
     * Replaces the stored intent so loadMediaFromIntent reads the new one, then opens the entry at
     * the playlistIndex it sets. If the new intent has no action, the method returns null and the
     * current video keeps playing.
     */
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        try {
            playlist = loadMediaFromIntent();
            if (playlist != null && playlist.size() > 0) {
                currentPath = playlist.get(playlistIndex);
                openVideoWithPermission();
            }
        } catch (Exception d) {
            d.printStackTrace();
        }
    }

    /**
     * Resyncs isPlaying with the view and shows the matching icon; the screen is kept on only
     * while playing.
     */
    public static void updatePlayButton(ActivityVideoPlaybackJVC activity) {
        if (activity.isFinishing()) return;
        if (activity.videoView == null) return;
        activity.isPlaying = activity.videoView.isPlayingNow();

        /* Screen lock handling */
        try {

            activity.isPlaying = activity.videoView.isPlayingNow();

            if (activity.isPlaying) {
                activity.rootView.setKeepScreenOn(true);
                activity.playButton.setImageResource(R.drawable.icon_pause);

            } else {
                activity.rootView.setKeepScreenOn(false);
                activity.playButton.setImageResource(R.drawable.icon_play);

            }
        } catch (Exception n) {
            n.printStackTrace();
        }
    }

    /**
     * @param forward true to skip forward, otherwise backwards
     */
    public static void doubleTapSeek(ActivityVideoPlaybackJVC activity, boolean forward) {
        // Each tap adds 10 s to the total shown beside the marker, so three forward taps read 30
        // s, and asks seekRelative to move. The marker icon fades after 100 ms; the totals and the
        // pending target reset 500 ms after the last tap, so taps closer together than that
        // accumulate.
        if (forward) {
            activity.forwardSeekCount += SEEK_DOUBLETAP_DURATION;
            activity.forwardDoubleTapText.setText("[+" + AudioFileScanner.formatTime(activity.forwardSeekCount) + "]");
            activity.seekRelative(SEEK_DOUBLETAP_DURATION);
        } else {
            activity.rewindSeekCount += SEEK_DOUBLETAP_DURATION;
            activity.backwardDoubleTapText.setText("[-" + AudioFileScanner.formatTime(activity.rewindSeekCount) + "]");
            activity.seekRelative(-SEEK_DOUBLETAP_DURATION);
        }
        View seekMarker = forward ? activity.forwardIcon : activity.rewindIcon;
        if (seekMarker != null) {
            seekMarker.setVisibility(View.VISIBLE);
        }
        View infoText = forward ? activity.forwardDoubleTapText : activity.backwardDoubleTapText;
        if (infoText != null) {
            infoText.setVisibility(View.VISIBLE);
        }
        activity.uiHandler.removeMessages(DOUBLETAP_SEEK_SKIPPED);
        activity.uiHandler.sendMessageDelayed(activity.uiHandler.obtainMessage(DOUBLETAP_SEEK_SKIPPED), 100);
        activity.uiHandler.removeMessages(DOUBLETAP_VANISH);
        activity.uiHandler.sendMessageDelayed(activity.uiHandler.obtainMessage(DOUBLETAP_VANISH), 500);
    }

    /**
     * Stops and releases the player, nulls it and zeroes its states so that other methods see it
     * as gone, then frees the view's resources and calls native_profileEnd to pair with
     * native_profileBegin in onCreate.
     */
    public static void releasePlayer(ActivityVideoPlaybackJVC activity) {
        try {
            if (activity.videoView != null) {
                ABVideoView view = activity.videoView;
                MediaPlayerControl player = view.mediaPlayer;
                if (player != null) {
                    player.stop();
                    view.mediaPlayer.release();
                    view.mediaPlayer = null;
                    view.playerState = 0;
                    view.targetState = 0;
                    view.notifyReleased(false);
                }

                activity.videoView.releaseResources(true);

                abMediaPlayer.native_profileEnd();
            }
        } catch (Exception t) {
            t.printStackTrace();
        }
    }


    // communication callbacks
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String msgStr) {

        // Event-bus messages arrive on the main thread and are ignored once the activity is
        // finishing.
        if (isFinishing()) return;

        if (msgStr != null) {
            // The current file was deleted: its entry is removed from the playlist and the screen
            // closes whether or not entries remain.
            if (msgStr.equals("filedel")) {
                try {
                    playlist.remove(playlistIndex);
                    if (playlist.size() < 1) {
                        finish();
                    } else {
                        playlistIndex--;
                        finish();
                    }
                } catch (Exception x) {
                    x.printStackTrace();
                }
            } else if (msgStr.equals("com.android.vid.playstate")) {

                // Play state changed elsewhere: the refresh runs through RELAY_PLAYSTATE after 300
                // ms, so a burst of messages produces one update.
                if (uiHandler != null) {
                    uiHandler.removeMessages(RELAY_PLAYSTATE);
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(RELAY_PLAYSTATE), 300);
                }

            }
        }
    }

    public class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
                KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                keyEvent.getKeyCode();
            }
        }
    }


    /**
     * Position to display: the player's position, or the last seek target while that seek is still
     * pending, so the seek bar does not jump back.
     */
    public final long getPlaybackPosition() {
        if (videoView == null) {
            return 0;
        }
        if (videoView.mediaPlayer == null) {
            return 0;
        }
        long videoPosition = videoView.mediaPlayer.getCurrentPosition();

        // a pending seek is reported until the player has passed its target
        if (seekTarget != -1 && seekOrigin != -1) {
            // A forward seek, say origin 10000 and target 30000, keeps reporting the target until
            // the player reads beyond 30000. For a backward seek, say origin 50000 and target
            // 20000, any reading above 20000 clears it.
            if (seekOrigin > seekTarget) {
                if (videoPosition > seekOrigin || videoPosition > seekTarget) {
                    seekTarget = -1;
                    seekOrigin = -1;
                }
            } else {
                if (videoPosition > seekTarget) {
                    seekTarget = -1;
                    seekOrigin = -1;
                }
            }
        }
        if (seekTarget != -1) {
            return seekTarget;
        }
        return videoPosition;
    }

    // orientation calculator -- portrait and landscape locks as well!
    public final int orientationFor(int flag) {

        // Maps the stored orientation code to a requested orientation: 101 is sensor landscape,
        // 102 sensor portrait and 99 full sensor; any other code locks the screen in its current
        // orientation.
        switch (flag) {
            case 101:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            case 102:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;

            case 99:
                return ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR;

            default:
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                int orientation = getDisplayRotation();
                // The test is true when the device's natural orientation is landscape (wide at
                // rotation 0 or 180, tall at 90 or 270), and rotations are then mapped from that
                // base. A phone at ROTATION_90 showing 2000×1000 has rotated and standard both
                // true, so the second table returns landscape.
                boolean standard = width > height;
                boolean rotated = orientation == Surface.ROTATION_90 || orientation == Surface.ROTATION_270;
                if (rotated ? !standard : standard) {
                    switch (orientation) {
                        case Surface.ROTATION_90:
                            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        case Surface.ROTATION_180:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        case Surface.ROTATION_270:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        default:
                            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                } else {
                    switch (orientation) {
                        case Surface.ROTATION_0:
                            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        case Surface.ROTATION_180:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        case Surface.ROTATION_270:
                            return ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        default:
                            return ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    }
                }
        }
    }


    /**
     * Reads the default display's rotation by reflection; any failure yields 0, the value of
     * ROTATION_0.
     */
    public final int getDisplayRotation() {
        Display d = ((WindowManager) MyApplication.instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        try {
            Method m = d.getClass().getDeclaredMethod("getRotation");
            return (Integer) m.invoke(d);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Shows or hides the toolbar and system bars together with the controls. Fullscreen uses
     * immersive flags with hidden navigation, and the navigation-hiding flags are added only when
     * the DeviceChecks flag is true.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public final void setFullscreen(boolean enabled) {
        if (!enabled) {
            toolbar.setVisibility(View.VISIBLE);
        } else {
            toolbar.setVisibility(View.INVISIBLE);
        }
        int navigationFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        int flag;
        if (!enabled) {
            toolbar.setVisibility(View.VISIBLE);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            flag = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            ((TelephonyManager) MyApplication.instance.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType();
            navigationFlags = View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LOW_PROFILE;
            flag = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        getWindow().getDecorView().setSystemUiVisibility(DeviceChecks.notHtcDevice ? flag | navigationFlags : flag);
    }

    /**
     * After rotation, the landscape-only buttons are re-evaluated and the aspect ratio saved for
     * the new rotation is reapplied after 500 ms.
     */
    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        updateRewindButtons();
        if (uiHandler != null) {
            uiHandler.removeMessages(RESIZE_VIDEO);
            uiHandler.sendEmptyMessageDelayed(RESIZE_VIDEO, 500);
        }
    }

    /**
     * Sets up the screen in this order: layout and preferences, the playlist from the
     * application-held list or the intent, the toolbar, native libraries, views and the video
     * view, listeners, then opening the video. hideControls(true) after forcing controlsVisible
     * true puts everything into its hidden state, and the final showControls(5000) shows the
     * controls for 5 s.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // set status bar color
        int color = getResources().getColor(R.color.black);

        getWindow().setNavigationBarColor(color);
        getWindow().setStatusBarColor(getResources().getColor(R.color.black));
        setContentView(R.layout.jvc_a_videoplayer);
        rootView = findViewById(R.id.player_root);
        playlistIndex = -1;
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        localPrefs = this.getSharedPreferences("localpref", MODE_PRIVATE);
        // Defaults to "99", which orientationFor maps to full sensor.
        orientationSetting = Integer.valueOf(defaultPrefs.getString("screen_orientation", "99"));
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Gesture volume starts from the current stream volume.
        volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);


        // Get the expandable layout and scroller
        expandableScroll = (HorizontalScrollView) findViewById(R.id.expandable_scrollview);


        // On movement in the scroller, keep the controls visible
        expandableScroll.setOnTouchListener(new View.OnTouchListener() {

            // Touching the control scroller keeps the controls up during drags and re-arms a 4 s
            // hide on release; returning false lets the scroller still scroll.
            @Override
            public boolean onTouch(View view, MotionEvent touchEvent) {
                // On up, hide controls (like onStopTrackingTouch())
                switch (touchEvent.getAction()) {
                    case MotionEvent.ACTION_UP:
                        showControls(4000);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        uiHandler.removeMessages(FADE_OUT);
                        break;
                }
                return false;
            }
        });


        try {
            Bundle mediaData = getIntent().getExtras();
            if (mediaData != null) {
                // A list handed over through the application is copied, then cleared and detached
                // so a later launch does not reuse it.
                if (MyApplication.instance.pendingPlaylist != null) {
                    playlist = (ArrayList<String>) MyApplication.instance.pendingPlaylist.clone();
                    MyApplication app = MyApplication.instance;
                    if (app.pendingPlaylist != null) {
                        app.pendingPlaylist.clear();
                        app.pendingPlaylist = null;
                    }
                }
                // Index of the entry to start from. An out-of-range value falls back to 0 below;
                // with an empty list that fallback throws, and the outer catch finishes the
                // activity.
                playlistIndex = mediaData.getInt("currentpos", 0);
            }

            if (playlist != null) {
                try {
                    currentPath = playlist.get(playlistIndex);
                } catch (Exception g) {
                    playlistIndex = 0;
                    currentPath = playlist.get(0);
                    g.printStackTrace();
                }
            } else {
                // Without a handed-over list the intent decides, and loadMediaFromIntent also sets
                // playlistIndex.
                playlist = loadMediaFromIntent();
                if (playlist != null && playlist.size() > 0) {
                    currentPath = playlist.get(playlistIndex);
                }
            }
        } catch (Exception h) {
            h.printStackTrace();
            finish();
            return;
        }


        /* SET TOOLBAR */
        try {
            toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setElevation(0);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // Show the Up button in the action bar.
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        } catch (Exception n) {
            n.printStackTrace();
        }

        // native_profileBegin here is paired with native_profileEnd in releasePlayer.
        abMediaPlayer.loadLibraries(null);
        abMediaPlayer.native_profileBegin("libployr.so");

        findViewById(R.id.ad_container);

        adCloseButton = findViewById(R.id.img_ad_close);
        adCloseButton.setOnClickListener(this);

        progressOverlay = findViewById(R.id.progress_overlay);

        backwardDoubleTapText = (TextView) findViewById(R.id.backwardDoubleTapTextView);
        forwardDoubleTapText = (TextView) findViewById(R.id.forwardDoubleTapTextView);

        forwardIcon = (ImageView) findViewById(R.id.f_forward);
        rewindIcon = (ImageView) findViewById(R.id.f_rewind);
        infoPlayIcon = (ImageView) findViewById(R.id.info_play);


        // The video view is created in code and placed into the surface frame, and this activity
        // receives its prepared and completion callbacks.
        videoView = new ABVideoView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        videoView.setLayoutParams(params);
        FrameLayout surfaceFrame = (FrameLayout) findViewById(R.id.player_surface_frame);
        surfaceFrame.removeAllViews();
        surfaceFrame.addView(videoView);
        videoView.preparedListener = this;
        videoView.completionListener = this;

        findViewById(R.id.placeSnackBar);

        topShadow = findViewById(R.id.top_shadow);
        bottomShadow = findViewById(R.id.bottom_shadow);
        infoOverlay2 = findViewById(R.id.player_overlay_info2);


        infoOverlay = findViewById(R.id.player_overlay_info);
        rewindButton = (RepeatingImageButton) findViewById(R.id.img_ff_bwd);
        forwardButton = (RepeatingImageButton) findViewById(R.id.img_ff_fwd);
        rewindButton.setOnClickListener(this);
        forwardButton.setOnClickListener(this);
        updateRewindButtons();
        nightView = findViewById(R.id.night_view);
        infoImage = (ImageView) findViewById(R.id.infoimg);
        overlayInfoText = (TextView) findViewById(R.id.player_overlay_textinfo);
        overlayInfoText2 = (TextView) findViewById(R.id.player_overlay_textinfo2);

        percentText = (TextView) findViewById(R.id.percent_text);

        seekBar = (PreviewSeekBar) findViewById(R.id.previewSeekBar);

        playButton = (ImageView) findViewById(R.id.player_overlay_play);
        playButton.setOnClickListener(this);

        sizeButton = (ImageView) findViewById(R.id.player_overlay_size);
        sizeButton.setOnClickListener(this);

        rotateButton = (ImageView) findViewById(R.id.screen_rotate);
        rotateButton.setOnClickListener(this);

        muteButton = (ImageView) findViewById(R.id.mute_button);
        muteButton.setOnClickListener(this);

        timeText = (TextView) findViewById(R.id.player_overlay_time);
        trimLengthText = (TextView) findViewById(R.id.player_overlay_trim_length);
        prevSeekText = (TextView) findViewById(R.id.txt_prevseek);

        previewFrame = findViewById(R.id.previewFrameLayout);
        titleText = (TextView) findViewById(R.id.txt_vidtitle);

        seekBar.addOnScrubListener(seekListener);

        // controlsVisible is forced true so hideControls does not return early and hides every
        // control.
        controlsVisible = true;
        hideControls(true);

        // PLAY_STATE_ACTION is registered as well, but the receiver acts only on the noisy-audio
        // action.
        IntentFilter filter = new IntentFilter();
        filter.addAction(MyApplication.PLAY_STATE_ACTION);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);

        registerReceiver(audioNoisyReceiver, filter);


        openVideoWithPermission();

        // Applies the orientation from the preference and restores the brightness left by the last
        // gesture.
        setRequestedOrientation(orientationFor(orientationSetting));
        setWindowBrightness(MyApplication.instance.brightness);

        showControls(5000);
    }


    /**
     * Handles the overlay buttons: mute, play, aspect size, rotate, ad close and the night
     * overlay.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {

            case R.id.mute_button:
                // The first press saves the current volume and silences the stream; the next press
                // restores it and sets savedVolume to the same value.
                if (!userMuted) {
                    volumeBeforeMute = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    userMuted = true;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    muteButton.setColorFilter(getResources().getColor(R.color.card_icon_color));
                } else {
                    savedVolume = volumeBeforeMute;
                    userMuted = false;
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeBeforeMute, 0);
                    muteButton.setColorFilter(getResources().getColor(R.color.white));
                }
                break;

            case R.id.player_overlay_play:
                togglePlayPause();
                break;
            case R.id.player_overlay_size:
                if (videoView != null) {
                    // aspectIndex cycles from 0 to 6 on its own; the ratio applied comes from
                    // aspectPosition, which wraps modulo the length of ABVideoView.aspectRatios.
                    if (aspectIndex < 6) {
                        aspectIndex++;
                    } else {
                        aspectIndex = 0;
                    }
                    int nextPosition = ++videoView.aspectPosition % ABVideoView.aspectRatios.length;
                    videoView.aspectPosition = nextPosition;
                    videoView.aspectRatio = ABVideoView.aspectRatios[nextPosition];
                    if (videoView.aspectListener != null)
                        videoView.aspectListener.setAspectRatio(videoView.aspectRatio);
                    // Labels ratio values 0–5; any other value shows no message.
                    switch (videoView.aspectRatio) {
                        case 0: showInfoResource(R.string.fit, 1000);
                            break;
                        case 1: showInfoResource(R.string.fill, 1000);
                            break;
                        case 2: showInfoResource(R.string.original, 1000); break;
                        case 3: showInfoResource(R.string.stretch, 1000); break;
                        case 4: showInfo("16:9", 1000); break;
                        case 5: showInfo("4:3", 1000); break;
                    }
                    // Stored per file path and rotation under the key that RESIZE_VIDEO reads.
                    SharedPreferences.Editor editor = localPrefs.edit();
                    editor.putInt(currentPath + "video_ratio" + getDisplayRotation(), videoView.aspectRatio);
                    editor.apply();
                    showControls(0);
                }
                break;

            // Switches between landscape and portrait from the current rotation; at ROTATION_180
            // nothing changes.
            case R.id.screen_rotate:
                getDisplayRotation();
                int display = getDisplayRotation();
                switch (display) {
                    case Surface.ROTATION_0:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                        break;
                    case Surface.ROTATION_90:
                    case Surface.ROTATION_270:
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        break;
                }
                break;

            case R.id.img_ad_close:
                refreshUi();
                break;

            case BUTTON_SIZE:
                toggleState = !toggleState;
                showControls(4000);
                break;
            // Toggles the static nightMode flag and the translucent layer on nightView.
            case LOCK_CONT:
                if (nightMode) {
                    nightMode = false;
                    nightView.setBackgroundResource(0);
                    showInfoResource(R.string.night_mode_off, 1000);
                } else {
                    nightMode = true;
                    nightView.setBackgroundColor(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? ContextCompat.getColor(this, R.color.transparent_black) : getResources().getColor(R.color.transparent_black));
                    showInfoResource(R.string.night_mode_on, 1000);
                }
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.jvc_menu_player, menu);
        return true;
    }

    /**
     * Toolbar menu: Up closes the screen, delete and share act on the current playlist entry, info
     * shows a media details dialog and the audio item opens a track picker.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case android.R.id.home:
                closeActivity();
                break;
            case R.id.action_delete:
                try {
                    ArrayList<String> list = new ArrayList<>();
                    list.add(playlist.get(playlistIndex));
                    AudioFileScanner.deleteFiles(this, list);

                } catch (Exception p) {
                    p.printStackTrace();
                }
                break;
            case R.id.action_share:
                try {
                    ArrayList<MediaWrapperJVC> videos = new ArrayList<>();
                    videos.add(new MediaWrapperJVC(playlist.get(playlistIndex)));
                    MediaFileUtils.shareVideos(this, videos);
                } catch (Exception f) {
                    f.printStackTrace();
                }
                break;
            // Builds a text report: resolution, duration and location, then size and last-modified
            // date only when the path is an existing file, then one line per track.
            case R.id.action_show_info: {
                if (videoView != null) {
                    try {
                        if (videoView.mediaPlayer == null) {
                            break;
                        }
                        StringBuilder info = new StringBuilder();
                        info.append(videoView.getContext().getString(R.string.resolu) + " : "
                                + videoView.formatResolution(videoView.videoWidth, videoView.videoHeight, videoView.sarNum, videoView.sarDen));
                        info.append(System.getProperty("line.separator"));
                        info.append(System.getProperty("line.separator"));
                        info.append(videoView.getContext().getString(R.string.duration) + " : "
                                + videoView.formatDuration(videoView.mediaPlayer.getDuration()));
                        info.append(System.getProperty("line.separator"));
                        info.append(System.getProperty("line.separator"));
                        info.append(videoView.getContext().getString(R.string.location) + " : "
                                + videoView.videoPath);
                        info.append(System.getProperty("line.separator"));
                        info.append(System.getProperty("line.separator"));
                        String path = videoView.videoPath;
                        File file;
                        String size;
                        if (path != null && (file = new File(path)).exists()) {
                            size = AudioFileScanner.formatFileSize(file.length());
                        } else {
                            size = null;
                        }
                        if (size != null) {
                            info.append(videoView.getContext().getString(R.string.size) + " : " + size);
                            info.append(System.getProperty("line.separator"));
                            info.append(System.getProperty("line.separator"));
                        }
                        String date = null;
                        String datePath = videoView.videoPath;
                        if (datePath != null) {
                            File dateFile = new File(datePath);
                            if (dateFile.exists()) {
                                // Formats the date with English month names regardless of the
                                // device language.
                                date = new SimpleDateFormat("MMM dd,yyyy", Locale.ENGLISH).format(new Date(dateFile.lastModified()));
                            }
                        }
                        if (date != null) {
                            info.append(videoView.getContext().getString(R.string.dateo) + " : " + date);
                            info.append(System.getProperty("line.separator"));
                        }
                        TrackInfo[] tracks = videoView.mediaPlayer.getTrackInfo();
                        if (tracks != null) {
                            int streamIndex = -1;
                            for (TrackInfo track : tracks) {
                                // streamIndex counts every track, so the numbers match positions
                                // in the player's track array.
                                streamIndex++;
                                info.append(System.getProperty("line.separator"));
                                info.append(System.getProperty("line.separator"));
                                int type = ((MediaTrack) track).type;
                                try {
                                    info.append(videoView.getContext().getString(R.string.mi_stream_fmt1, Integer.valueOf(streamIndex)));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                info.append(" ");
                                Context context = videoView.getContext();
                                // Video, audio and metadata tracks get their own labels; any other
                                // type is reported as unknown.
                                info.append(type != MediaTrack.TYPE_VIDEO
                                        ? type != MediaTrack.TYPE_AUDIO
                                        ? type != MediaTrack.TYPE_METADATA ? context.getString(R.string.unknown)
                                        : context.getString(R.string.metadata)
                                        : context.getString(R.string.audio)
                                        : context.getString(R.string.video));
                                info.append(", ");
                                String language = ((MediaTrack) track).getLanguage();
                                // Tracks without a language are labelled "und".
                                if (TextUtils.isEmpty(language)) {
                                    language = "und";
                                }
                                info.append(language);
                                info.append(", ");
                                MediaTrack mediaTrack = (MediaTrack) track;
                                TrackFormat format = new TrackFormat(mediaTrack.format);
                                // Video tracks add codec, resolution and frame rate; audio tracks
                                // add codec, sample rate, channels and bit rate; other tracks add
                                // nothing after the language.
                                if (type == MediaTrack.TYPE_VIDEO) {
                                    info.append(format.getString("codec-long-name-ui"));
                                    info.append(", ");
                                    info.append(format.getString("resolution-ui"));
                                    info.append(", ");
                                    info.append(format.getString("frame-rate-ui"));
                                } else if (type == MediaTrack.TYPE_AUDIO) {
                                    info.append(format.getString("codec-long-name-ui"));
                                    info.append(", ");
                                    info.append(format.getString("sample-rate-ui"));
                                    info.append(", ");
                                    info.append(format.getString("channel-ui"));
                                    info.append(", ");
                                    info.append(format.getString("bit-rate-ui"));
                                }
                            }
                        }
                        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(videoView.ownerContext);
                        dialogBuilder.setTitle(R.string.media_information);
                        dialogBuilder.setMessage(info);
                        dialogBuilder.setNegativeButton(R.string.close, new MediaInfoCloseListener(videoView));
                        AlertDialog dialog = dialogBuilder.create();
                        dialog.show();
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                                .setTextColor(videoView.ownerContext.getResources().getColor(R.color.card_icon_color));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            break;
            case R.id.video_menu_audio_track:
                // show the audio track picker
                try {
                    // Pauses while the picker is open and records whether it was playing.
                    if (wasPlayingBeforeTrack = isPlaying) pausePlayback(false);
                    TrackInfo[] collection = null;
                    if (videoView != null && videoView.mediaPlayer != null)
                        collection = videoView.mediaPlayer.getTrackInfo();

                    ArrayList<IndexedEntry> audioPositionList = new ArrayList<>();
                    if (collection != null) {
                        int count = 0;
                        int size = collection.length;
                        // count advances for every track, so each entry keeps its index in the
                        // full track array: tracks [video, audio, audio] give entries with indices
                        // 1 and 2.
                        for (int i = 0; i < size; i++) {
                            TrackInfo trackInfo = collection[i];
                            if (((MediaTrack) trackInfo).type == MediaTrack.TYPE_AUDIO)
                                audioPositionList.add(new IndexedEntry(count, trackInfo));
                            count++;
                        }
                    }

                    abMediaPlayer nativePlayer;
                    int selected;
                    // The selected track is read from the native player behind the control
                    // interface; without one, it is -1.
                    if (videoView != null && (nativePlayer = AudioFileScanner.getNativePlayer(videoView.mediaPlayer)) != null) {
                        selected = nativePlayer.getSelectedTrack(MediaTrack.TYPE_AUDIO);
                    } else {
                        selected = -1;
                    }

                    // Row to pre-check: the entry whose index equals the player's selected audio
                    // track; -1 checks none.
                    int selectedAt = -1;
                    String[] names = new String[audioPositionList.size()];

                    int index = 0;
                    for (IndexedEntry indexedEntry : audioPositionList) {
                        if (indexedEntry.index == selected)
                            selectedAt = index;
                        names[index] = ((MediaTrack) indexedEntry.entry).getLanguage();
                        index++;
                    }
                    AlertDialog dialog = new AlertDialog.Builder(this)
                            .setTitle(R.string.track_audio)
                            .setSingleChoiceItems(names, selectedAt, new PlaybackAudioTrackListener(this, audioPositionList))
                            .setOnDismissListener(new PlaybackDismissListener(this))
                            .create();
                    dialog.setCanceledOnTouchOutside(true);

                    dialog.setOwnerActivity(this);
                    dialog.show();

                } catch (Exception y) {
                    y.printStackTrace();
                }
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Back first pops a fragment if the back stack has one; only when it is empty does it close
     * the player.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FragmentManager fm = getSupportFragmentManager();
            if (fm.getBackStackEntryCount() > 0) {
                fm.popBackStackImmediate();
                return true;
            }
            closeActivity();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Builds a playlist from the current intent and sets playlistIndex. ACTION_SEND stores
     * sharedUri and returns an empty list; ACTION_VIEW plays the file, or the whole folder from
     * that file's position when the folder has more than one video; ACTION_SEND_MULTIPLE converts
     * each stream to a path. A missing intent finishes the activity, and a missing action returns
     * null without touching playlistIndex.
     */
    public final ArrayList<String> loadMediaFromIntent() {
        Intent intent = getIntent();
        if (intent == null) {
            finish();
            return null;
        }
        if (intent.getAction() == null) {
            return null;
        }
        ArrayList<String> list = new ArrayList<>();
        String action = intent.getAction();
        int index = 0;
        switch (action) {
            case Intent.ACTION_SEND:
                sharedUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                break;
            case Intent.ACTION_VIEW: {
                Uri data = intent.getData();
                if (data != null) {
                    String path = MediaFileUtils.getPathFromUri(this, data);
                    if (path != null) {
                        File parentFile = new File(path).getParentFile();
                        if (parentFile != null && parentFile.isDirectory()) {
                            // play the other videos of the same folder too
                            ArrayList<String> folderVideos = MediaFileUtils.scanVideoFiles(this, new String[]{parentFile.getAbsolutePath()}, false, true);
                            // Folder videos [a, b, c] with path b give a list of three and index
                            // 1; if the scan does not contain the path, the index stays 0.
                            if (folderVideos != null && folderVideos.size() > 1) {
                                list.addAll(folderVideos);
                                int indexOf = folderVideos.indexOf(path);
                                if (indexOf != -1) {
                                    index = indexOf;
                                }
                                break;
                            }
                            list.add(path);
                            break;
                        }
                        list.add(path);
                        break;
                    }
                    // No file path could be resolved, so the raw URI string is played instead.
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        list.add(dataString);
                    }
                }
                break;
            }
            case Intent.ACTION_SEND_MULTIPLE:
                ArrayList<Parcelable> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                for (Parcelable parcelable : streams) {
                    list.add(MediaFileUtils.getPathFromUri(this, (Uri) parcelable));
                }
                break;
            default:
                break;
        }
        // Set to 0 for every action except a folder match.
        playlistIndex = index;
        return list;
    }

    public final void prepareExit() {
    }
}
