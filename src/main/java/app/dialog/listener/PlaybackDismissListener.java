/*
 * When a dialog over the playback screen closes, whether by button, back or outside touch,
 * playback resumes only if the activity's wasPlayingBeforeTrack flag is set.
 */
package app.dialog.listener;

import android.content.DialogInterface;

import mp.video.videocutter.video.activity.ActivityVideoPlaybackJVC;

public class PlaybackDismissListener implements DialogInterface.OnDismissListener {

    public final ActivityVideoPlaybackJVC activity;

    public PlaybackDismissListener(ActivityVideoPlaybackJVC activity){
        this.activity = activity;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The flag is read at dismiss time, so it must be set before the dialog closes.
        if (activity.wasPlayingBeforeTrack) {
            activity.resumePlayback();
        }
    }
}
