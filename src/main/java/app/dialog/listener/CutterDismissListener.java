/*
 * Dialog button click handler that only closes the dialog it belongs to, so the cutter screen
 * stays open.
 */
package app.dialog.listener;

import android.content.DialogInterface;

import mp.video.videocutter.video.activity.ActivityVideoCutterJVC;

public class CutterDismissListener implements DialogInterface.OnClickListener {

    public CutterDismissListener(ActivityVideoCutterJVC activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
