// Stand-in for the player interface of the native media player library (ijkplayer's IMediaPlayer), which is not served.
package lib.player.media.api.base.core;

public interface MediaPlayerControl {

    void setDataSource(String path);

    void prepareAsync();

    void start();

    void pause();

    void stop();

    void release();

    boolean isPlaying();

    void seekTo(long ms);

    long getCurrentPosition();

    long getDuration();

    int getVideoWidth();

    int getVideoHeight();

    void setVolume(float left, float right);

    TrackInfo[] getTrackInfo();

    void setOnPreparedListener(OnPreparedListener listener);

    void setOnCompletionListener(OnCompletionListener listener);

    interface OnPreparedListener {
        void onPrepared(MediaPlayerControl mp);
    }

    interface OnCompletionListener {
        void onCompletion(MediaPlayerControl mp);
    }
}
