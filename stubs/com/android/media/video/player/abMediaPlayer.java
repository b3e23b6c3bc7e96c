// Stand-in for the native media player (ijkplayer's IjkMediaPlayer), which is not served. It decodes nothing:
// the stream facts come from Debian's ffprobe and the position runs on a clock (SystemClock.uptimeMillis) while playing.
package com.android.media.video.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.admob.ads.FFprobe;

import org.greenrobot.eventbus.EventBus;

import java.util.List;
import java.util.Map;

import lib.player.media.api.base.core.MediaPlayerControl;
import lib.player.media.api.base.core.TrackInfo;
import lib.player.media.api.base.misc.MediaTrack;

public class abMediaPlayer implements MediaPlayerControl {
    private static final String PLAY_STATE = "com.android.vid.playstate";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private String path;
    private boolean prepared;
    private boolean playing;
    private long duration;
    private int videoWidth, videoHeight;
    private MediaTrack[] tracks = new MediaTrack[0];
    private int selectedAudio = -1;
    /** Position when the clock last started (or the position while paused). */
    private long basePosition;
    private long startedAt;
    private OnPreparedListener preparedListener;
    private OnCompletionListener completionListener;

    public static void loadLibraries(Object loader) {
    }

    public static void native_profileBegin(String libName) {
    }

    public static void native_profileEnd() {
    }

    @Override
    public void setDataSource(String path) {
        this.path = path;
    }

    /** Probes the file with ffprobe now and reports onPrepared on the main looper. */
    @Override
    public void prepareAsync() {
        // In this stub ffprobe runs on the calling thread, so prepareAsync blocks until probing
        // ends and only onPrepared is posted later, unlike the native player, which prepares in
        // the background. A file with no streams is only logged, and no prepared callback follows.
        Map<String, String> probe = FFprobe.probe(path);
        List<Map<String, String>> streams = FFprobe.streams(probe);
        if (streams.isEmpty()) {
            Log.w("abMediaPlayer", "cannot open " + path);
            return;
        }
        tracks = new MediaTrack[streams.size()];
        selectedAudio = -1;
        for (int i = 0; i < tracks.length; i++) {
            Map<String, String> stream = streams.get(i);
            tracks[i] = new MediaTrack(trackType(stream.get("codec_type")), stream);
            if (tracks[i].type == MediaTrack.TYPE_AUDIO && selectedAudio < 0) selectedAudio = i;
        }
        Map<String, String> video = FFprobe.firstStream(probe, "video");
        videoWidth = video == null ? 0 : parseInt(video.get("width"));
        videoHeight = video == null ? 0 : parseInt(video.get("height"));
        duration = FFprobe.durationMs(probe);
        basePosition = Math.min(basePosition, duration);
        prepared = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (prepared && preparedListener != null) preparedListener.onPrepared(abMediaPlayer.this);
            }
        });
    }

    static int trackType(String codecType) {
        if ("video".equals(codecType)) return MediaTrack.TYPE_VIDEO;
        if ("audio".equals(codecType)) return MediaTrack.TYPE_AUDIO;
        if ("subtitle".equals(codecType)) return MediaTrack.TYPE_TIMEDTEXT;
        if ("data".equals(codecType)) return MediaTrack.TYPE_METADATA;
        return 0;
    }

    private static int parseInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    @Override
    public void start() {
        if (!prepared || playing) return;
        if (basePosition >= duration) basePosition = 0;
        startedAt = SystemClock.uptimeMillis();
        playing = true;
        handler.removeCallbacks(completion);
        handler.postDelayed(completion, duration - basePosition);
        EventBus.getDefault().post(PLAY_STATE);
    }

    @Override
    public void pause() {
        if (!playing) return;
        basePosition = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
        EventBus.getDefault().post(PLAY_STATE);
    }

    private void complete() {
        basePosition = duration;
        playing = false;
        EventBus.getDefault().post(PLAY_STATE);
        if (completionListener != null) completionListener.onCompletion(this);
    }

    @Override
    public void stop() {
        pause();
        prepared = false;
    }

    @Override
    public void release() {
        stop();
        handler.removeCallbacksAndMessages(null);
        preparedListener = null;
        completionListener = null;
    }

    @Override
    public boolean isPlaying() {
        return playing;
    }

    @Override
    public void seekTo(long ms) {
        basePosition = Math.max(0, prepared ? Math.min(ms, duration) : ms);
        if (playing) {
            startedAt = SystemClock.uptimeMillis();
            handler.removeCallbacks(completion);
            handler.postDelayed(completion, duration - basePosition);
        }
    }

    @Override
    public long getCurrentPosition() {
        if (!playing) return basePosition;
        return Math.min(duration, basePosition + SystemClock.uptimeMillis() - startedAt);
    }

    @Override
    public long getDuration() {
        return duration;
    }

    @Override
    public int getVideoWidth() {
        return videoWidth;
    }

    @Override
    public int getVideoHeight() {
        return videoHeight;
    }

    @Override
    public void setVolume(float left, float right) {
    }

    @Override
    public TrackInfo[] getTrackInfo() {
        return tracks;
    }

    /** The stream index of the selected track of that type (2 audio, 1 video), or -1. */
    public int getSelectedTrack(int type) {
        if (type == MediaTrack.TYPE_AUDIO) return selectedAudio;
        for (int i = 0; i < tracks.length; i++) {
            if (tracks[i].type == type) return i;
        }
        return -1;
    }

    /** Chooses the audio stream to play (the clock is not affected). */
    public void selectTrack(int streamIndex) {
        if (streamIndex >= 0 && streamIndex < tracks.length && tracks[streamIndex].type == MediaTrack.TYPE_AUDIO) {
            selectedAudio = streamIndex;
        }
    }

    @Override
    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Override
    public void setOnCompletionListener(OnCompletionListener listener) {
        completionListener = listener;
    }
}
