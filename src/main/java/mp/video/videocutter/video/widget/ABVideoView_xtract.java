/*
 * Plays a file through a fresh abMediaPlayer for the editor screens. playerState gates start,
 * pause, seekTo and getCurrentPosition so they act only after asynchronous preparation. The only
 * child is an ImageView, so the picture comes from stills: preparation, every seek and every pause
 * call showFrameAt. showFrameAt hands the time to a single background worker that grabs frames
 * with FFmpegMeta and posts them back to the UI thread. videoPath, pendingFrameMs and
 * frameWorkerRunning are shared with that worker, the last two under the view's monitor. release
 * and stopPlayback drop the player, and resume reopens it while a path is still set.
 */
package mp.video.videocutter.video.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.admob.ads.FFmpegMeta;
import com.android.media.video.player.abMediaPlayer;

import lib.player.media.api.base.core.MediaPlayerControl;

/**
 * The editors' video view: opens a file in an abMediaPlayer and controls it. It shows the frame at the
 * last seek position (taken on a background thread), or black when the file has no picture.
 * playerState: 0 idle, 1 preparing, 2 prepared, 3 playing, 4 paused.
 */
public class ABVideoView_xtract extends FrameLayout {
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;

    /**
     * Replaced on every openVideo and null after a release; callbacks compare against it to ignore
     * a player that has since been replaced.
     */
    public MediaPlayerControl mediaPlayer;
    public int playerState = STATE_IDLE;
    public MediaPlayerControl.OnPreparedListener onPreparedListener;
    /**
     * Written on the UI thread without the lock and read by the frame worker, so volatile makes a
     * new or cleared path visible to it.
     */
    private volatile String videoPath;
    private final ImageView frameView;
    /**
     * -1 means no frame is waiting; the worker takes the value and resets it to -1.
     */
    private long pendingFrameMs = -1;
    /**
     * Guarded by this view's monitor, so at most one frame worker exists at a time.
     */
    private boolean frameWorkerRunning;

    public ABVideoView_xtract(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        frameView = new ImageView(context);
        frameView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(frameView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void setVideoPath(String path) {
        videoPath = path;
        // Clears the previous file's picture before the new file's first frame arrives.
        frameView.setImageDrawable(null);
        openVideo();
    }

    private void openVideo() {
        if (videoPath == null) return;
        // Drops any earlier player but keeps the path that was just set.
        release(false);
        final MediaPlayerControl player = new abMediaPlayer();
        mediaPlayer = player;
        player.setOnPreparedListener(new MediaPlayerControl.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayerControl mp) {
                // An older player replaced by a later openVideo may still report preparation; this
                // check keeps it from changing the current state.
                if (mp != mediaPlayer) return;
                playerState = STATE_PREPARED;
                showFrameAt(0);
                if (onPreparedListener != null) {
                    onPreparedListener.onPrepared(mp);
                }
            }
        });
        try {
            player.setDataSource(videoPath);
            // PREPARING is set only after setDataSource succeeded; on an exception release(false)
            // nulls mediaPlayer and resets to IDLE, so resume() will try to open the file again.
            playerState = STATE_PREPARING;
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            release(false);
        }
    }

    public boolean isInPlaybackState() {
        // Relies on the constants' order: PREPARED, PLAYING and PAUSED are all at least 2.
        return mediaPlayer != null && playerState >= STATE_PREPARED;
    }

    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            playerState = STATE_PLAYING;
        }
    }

    public void pause() {
        // Requires actual playback, so a repeated pause does not grab another frame.
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            playerState = STATE_PAUSED;
            showFrameAt(mediaPlayer.getCurrentPosition());
        }
    }

    /** Reopens the file if the player was released. */
    public void resume() {
        if (mediaPlayer == null) {
            openVideo();
        }
    }

    public boolean isPlaying() {
        return isInPlaybackState() && mediaPlayer.isPlaying();
    }

    public void seekTo(long ms) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(ms);
            showFrameAt(ms);
        }
    }

    /** Shows the frame at ms; while a frame is being taken only the latest request is kept. */
    private void showFrameAt(long ms) {
        synchronized (this) {
            // Each call overwrites the pending time, and a running worker picks up the newest
            // value on its next loop; seeks to 1000, 2000 and 3000 ms during one grab cause only
            // one more grab, at 3000.
            pendingFrameMs = ms;
            if (frameWorkerRunning) return;
            frameWorkerRunning = true;
        }
        final Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                FFmpegMeta meta = null;
                String openPath = null;
                try {
                    while (true) {
                        final long at;
                        final String path;
                        // Taking the request and deciding to exit happen under the same lock as
                        // showFrameAt's check, so a request made just before exit is either taken
                        // here or starts a new worker.
                        synchronized (ABVideoView_xtract.this) {
                            at = pendingFrameMs;
                            pendingFrameMs = -1;
                            path = videoPath;
                            if (at < 0 || path == null) {
                                frameWorkerRunning = false;
                                return;
                            }
                        }
                        // FFmpegMeta is reopened only when the path changed since the last grab,
                        // so repeated seeks in one file reuse it.
                        if (!path.equals(openPath)) {
                            if (meta != null) meta.release();
                            meta = new FFmpegMeta();
                            meta.setDataSource(path);
                            openPath = path;
                        }
                        // The time is passed as ms × 1000, so 2500 ms becomes 2500000.
                        final Bitmap frame = meta.getPicAtTime(at * 1000L);
                        if (frame != null) {
                            post(new Runnable() {
                                @Override
                                public void run() {
                                    // The path check stops a frame grabbed from a file that has
                                    // since been replaced from being shown.
                                    if (path.equals(videoPath)) frameView.setImageBitmap(frame);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Clearing the flag lets the next showFrameAt start a fresh worker; the failed
                    // request is already cleared and is dropped.
                    synchronized (ABVideoView_xtract.this) {
                        frameWorkerRunning = false;
                    }
                } finally {
                    // Releases the decoder whether the loop exits normally or fails.
                    if (meta != null) meta.release();
                }
            }
        }, "video-frame");
        worker.setDaemon(true);
        worker.start();
    }

    public long getCurrentPosition() {
        if (isInPlaybackState()) {
            return mediaPlayer.getCurrentPosition();
        }
        // 0 before preparation and after a release.
        return 0;
    }

    public void stopPlayback() {
        if (mediaPlayer != null) {
            // Unlike release(true), this keeps videoPath, so a later resume() reopens the file.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
            playerState = STATE_IDLE;
        }
    }

    /** Releases the player; clearPath also forgets the file so resume() does not reopen it. */
    public void release(boolean clearPath) {
        if (mediaPlayer != null) {
            final MediaPlayerControl player = mediaPlayer;
            // The field is cleared before release, so the mp != mediaPlayer check in the prepared
            // callback discards any late callback from this player.
            mediaPlayer = null;
            player.release();
            playerState = STATE_IDLE;
        }
        if (clearPath) {
            videoPath = null;
            // Clearing the path also ends the frame worker, which exits on its next loop when it
            // reads a null path.
            frameView.setImageDrawable(null);
        }
    }
}
