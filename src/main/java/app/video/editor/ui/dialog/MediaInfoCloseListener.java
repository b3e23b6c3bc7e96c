/*
 * Dialog click listener for the media-information dialog's close button; clicking it dismisses the
 * dialog, and the video view is only stored on the instance.
 */
package app.video.editor.ui.dialog;

import android.content.DialogInterface;

import mp.video.videocutter.video.widget.ABVideoView;

/** Close button of the player's media-information dialog. */
public class MediaInfoCloseListener implements DialogInterface.OnClickListener {

    public final ABVideoView videoView;

    public MediaInfoCloseListener(ABVideoView videoView) {
        this.videoView = videoView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog passed in is the one that was clicked, so this closes exactly that dialog.
        dialog.dismiss();
    }
}
