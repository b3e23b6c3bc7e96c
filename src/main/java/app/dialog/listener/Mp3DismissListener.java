/*
 * Dialog button click handler that only closes the dialog it belongs to, so the MP3 screen stays
 * open.
 */
package app.dialog.listener;

import android.content.DialogInterface;

import mp.video.videocutter.video.activity.ActivityVideoToMP3JVC;

public class Mp3DismissListener implements DialogInterface.OnClickListener {

    public Mp3DismissListener(ActivityVideoToMP3JVC activity){}

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
