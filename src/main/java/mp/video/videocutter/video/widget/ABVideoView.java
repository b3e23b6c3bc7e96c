/*
 * Wraps one abMediaPlayer in a black FrameLayout and tracks two states: playerState is what the
 * player has actually reached, and targetState is what the caller asked for. openVideo releases
 * any previous player, builds a new one and prepares it asynchronously. The prepared callback
 * records the video size, restores a remembered audio track, applies a pending seek and starts
 * playback only if targetState is still playing. start and pause touch the player only once it is
 * past preparing, but they always record targetState, so a request made early takes effect when
 * preparation finishes. prepareResume and notifyReleased carry a position and a play or pause wish
 * across a release.
 */
package mp.video.videocutter.video.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.FrameLayout;

import com.android.media.video.player.abMediaPlayer;

import java.util.Locale;
import java.util.Map;

import app.media.scan.AudioFileScanner;
import app.swipe.RenderView;
import lib.player.media.api.base.core.MediaPlayerControl;
import lib.player.media.api.base.misc.MediaTrack;

/**
 * The player screen's video view (ijkplayer IjkVideoView-like) on an abMediaPlayer. It shows a black surface;
 * the aspect mode goes to aspectListener (a render view) when one is set.
 * playerState/targetState: -1 error, 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused, 5 completed.
 */
public class ABVideoView extends FrameLayout {
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    /** eventHandler message: apply the aspect mode again after a resume. */
    private static final int MSG_APPLY_ASPECT = 34;

    /** fit, fill, original, stretch, 16:9, 4:3 */
    public static int[] aspectRatios = {0, 1, 2, 3, 4, 5};

    public MediaPlayerControl mediaPlayer;
    public int playerState = STATE_IDLE;
    public int targetState = STATE_IDLE;
    public MediaPlayerControl.OnPreparedListener preparedListener;
    public MediaPlayerControl.OnCompletionListener completionListener;
    public String videoPath;
    public Uri videoUri;
    public Map<String, String> headers;
    public long seekWhenPrepared;
    public boolean pendingResume;
    public boolean wasPlaying;
    public long resumePosition;
    public RenderView aspectListener;
    public int aspectPosition = 0;
    public int aspectRatio = aspectRatios[0];
    public int videoWidth, videoHeight, sarNum, sarDen;
    public final Context ownerContext;

    /**
     * Runs on the main looper, and every message is consumed. Only MSG_APPLY_ASPECT does anything,
     * and only while a render view is attached.
     */
    public final Handler eventHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == MSG_APPLY_ASPECT && aspectListener != null) {
                aspectListener.setAspectRatio(aspectRatio);
            }
            return true;
        }
    });

    public ABVideoView(Context context) {
        super(context);
        ownerContext = context;
        setBackgroundColor(Color.BLACK);
    }

    public void openVideo() {
        // videoPath takes precedence over videoUri. With neither set, the call does nothing and
        // leaves the current player in place.
        String source = videoPath != null ? videoPath : videoUri != null ? videoUri.toString() : null;
        if (source == null) return;
        // Drops any previous player but keeps targetState; both states are set again below once
        // the data source is accepted.
        releaseResources(false);
        final MediaPlayerControl player = new abMediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayerControl.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayerControl mp) {
                // Callbacks from a player that has since been replaced or released are ignored,
                // because mediaPlayer no longer points at it.
                if (mp != mediaPlayer) return;
                playerState = STATE_PREPARED;
                videoWidth = mp.getVideoWidth();
                videoHeight = mp.getVideoHeight();
                if (preparedListener != null) {
                    preparedListener.onPrepared(mp);
                }
                selectRememberedAudioTrack(mp);
                // The pending seek is used once. Resetting it to 0 stops a later prepare from
                // seeking again, and 0 itself means no seek.
                long seekPosition = seekWhenPrepared;
                if (seekPosition != 0) {
                    mp.seekTo(seekPosition);
                    seekWhenPrepared = 0;
                }
                // Playback starts only if no pause was requested during preparation; prepareResume
                // sets targetState to paused when the video had not been playing.
                if (targetState == STATE_PLAYING) {
                    start();
                }
            }
        });
        player.setOnCompletionListener(new MediaPlayerControl.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayerControl mp) {
                if (mp != mediaPlayer) return;
                playerState = STATE_PLAYBACK_COMPLETED;
                targetState = STATE_PLAYBACK_COMPLETED;
                if (completionListener != null) {
                    completionListener.onCompletion(mp);
                }
            }
        });
        try {
            player.setDataSource(source);
            // Both states change only after setDataSource succeeds. On failure the catch marks
            // both as error, so isInPlaybackState stays false and start and pause leave the player
            // alone.
            playerState = STATE_PREPARING;
            targetState = STATE_PLAYING;
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            playerState = STATE_ERROR;
            targetState = STATE_ERROR;
        }
    }

    /** The audio track chosen for this file in the track dialog (PlaybackAudioTrackListener), if any. */
    private void selectRememberedAudioTrack(MediaPlayerControl mp) {
        SharedPreferences localPrefs = ownerContext.getSharedPreferences("localpref", Context.MODE_PRIVATE);
        // The key is videoPath followed by "audio_track"; -1 means no track has been stored.
        int track = localPrefs.getInt(videoPath + "audio_track", -1);
        abMediaPlayer player = AudioFileScanner.getNativePlayer(mp);
        // A track is switched only when one is stored, the native player is available and its
        // current audio track differs.
        if (track != -1 && player != null && player.getSelectedTrack(MediaTrack.TYPE_AUDIO) != track) {
            player.selectTrack(track);
        }
    }

    /** Reopens the file after the player was released in the background; seeks to resumePosition when prepared. */
    public void prepareResume() {
        // openVideo sets targetState to playing, so the stored position and the play or pause wish
        // are written after it returns; the prepared callback reads both later.
        pendingResume = false;
        openVideo();
        seekWhenPrepared = resumePosition;
        targetState = wasPlaying ? STATE_PLAYING : STATE_PAUSED;
    }

    /** Called after the player was released; resumeLater makes onStart reopen it. */
    public void notifyReleased(boolean resumeLater) {
        pendingResume = resumeLater;
    }

    public void releaseResources(boolean clearTargetState) {
        // Queued aspect messages are dropped first so none of them reaches the render view after a
        // release.
        eventHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null) {
            final MediaPlayerControl player = mediaPlayer;
            // mediaPlayer is cleared before release, so any callback from the old player fails the
            // identity check in openVideo's listeners.
            mediaPlayer = null;
            player.release();
            playerState = STATE_IDLE;
        }
        if (clearTargetState) {
            targetState = STATE_IDLE;
        }
    }

    public boolean isInPlaybackState() {
        // Idle, preparing and error are excluded, so start, pause and isPlaying reach the player
        // only when it is prepared, playing, paused or completed.
        return mediaPlayer != null && playerState != STATE_ERROR && playerState != STATE_IDLE && playerState != STATE_PREPARING;
    }

    public boolean isPlayingNow() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            playerState = STATE_PLAYING;
        }
        // targetState is recorded even when the player is not ready yet, so a start issued before
        // preparation finishes is carried out by onPrepared.
        targetState = STATE_PLAYING;
    }

    public void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playerState = STATE_PAUSED;
        }
        // Recording paused here also stops onPrepared from starting playback when preparation
        // finishes.
        targetState = STATE_PAUSED;
    }

    public String formatResolution(int width, int height, int sarNum, int sarDen) {
        StringBuilder sb = new StringBuilder();
        sb.append(width).append(" x ").append(height);
        // The sample aspect ratio is appended only when it is not 1:1 or unset. For example, 1920,
        // 1080, 4, 3 gives "1920 x 1080[4:3]", while 1:1 gives just "1920 x 1080".
        if (sarNum > 1 || sarDen > 1) {
            sb.append("[").append(sarNum).append(":").append(sarDen).append("]");
        }
        return sb.toString();
    }

    public String formatDuration(long duration) {
        // Zero or negative durations are treated as unknown.
        if (duration <= 0) return "--:--";
        long totalSeconds = duration / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds / 60) % 60;
        long seconds = totalSeconds % 60;
        // Hours appear only from one hour upward. For example, 3725000 ms is 3725 s, which is 1 h,
        // 2 min and 5 s, so "1:02:05"; 65000 ms gives "01:05". Locale.US keeps the digits ASCII.
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }
}
