/*
 * Dialog button click handler that closes the dialog and then finishes the compress activity given
 * at construction.
 */
package app.dialog.listener;

import android.content.DialogInterface;

import mp.video.videocutter.video.activity.ActivityVideoCompressJVC;

public class CompressExitListener implements DialogInterface.OnClickListener {

    public final ActivityVideoCompressJVC activity;

    public CompressExitListener(ActivityVideoCompressJVC activity){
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
