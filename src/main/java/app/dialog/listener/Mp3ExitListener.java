/*
 * Dialog button click handler that closes the dialog and then finishes the MP3 activity given at
 * construction.
 */
package app.dialog.listener;

import android.content.DialogInterface;

import mp.video.videocutter.video.activity.ActivityVideoToMP3JVC;

public class Mp3ExitListener implements DialogInterface.OnClickListener {

    public final ActivityVideoToMP3JVC activity;

    public Mp3ExitListener(ActivityVideoToMP3JVC activity){
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        // The dialog is dismissed before finish so it is not left showing while the activity
        // closes.
        dialog.dismiss();
        this.activity.finish();

    }
}
