/*
 * Applies an audio track picked from a list dialog. It asks the native player to switch tracks
 * when the pick differs from the current one and the video is playing. It then saves the pick
 * under a key for the current file and resumes playback.
 */
package app.dialog.listener;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import com.android.media.video.player.abMediaPlayer;

import java.util.ArrayList;

import app.model2.IndexedEntry;
import app.media.scan.AudioFileScanner;
import lib.player.media.api.base.misc.MediaTrack;
import mp.video.videocutter.video.activity.ActivityVideoPlaybackJVC;

public class PlaybackAudioTrackListener implements DialogInterface.OnClickListener {

    public final ActivityVideoPlaybackJVC activity;
    public final ArrayList tracks;

    public PlaybackAudioTrackListener(ActivityVideoPlaybackJVC activity, ArrayList tracks){
        this.activity = activity;
        this.tracks = tracks;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The list position maps to an entry whose index is the player's track id, which need not
        // equal the position.
        int target = ((IndexedEntry) tracks.get(which)).index;
        boolean needReload = false;

        if (activity.videoView != null) {
            abMediaPlayer mp = AudioFileScanner.getNativePlayer(activity.videoView.mediaPlayer);
            // track type 2: audio
            int current = mp == null ? -1 : mp.getSelectedTrack(MediaTrack.TYPE_AUDIO);
            if (current != target) needReload = true;
        }

        // Outside the playback state the track is not switched; only the preference below is
        // written.
        if (needReload && activity.videoView.isInPlaybackState()) {
            try {
                abMediaPlayer mp = AudioFileScanner.getNativePlayer(activity.videoView.mediaPlayer);
                if (mp != null) {
                    mp.selectTrack(target);
                }
            } catch(Throwable t) {
                t.printStackTrace();
            }
        }

        SharedPreferences localPrefs = activity.localPrefs;
        if (localPrefs != null) {
            SharedPreferences.Editor editor = localPrefs.edit();
            // The key joins the file path with "audio_track", so each file keeps its own saved
            // choice.
            editor.putInt(activity.currentPath + "audio_track", target);
            editor.apply();
        }

        activity.videoView.start();
        dialog.dismiss();
    }
}
