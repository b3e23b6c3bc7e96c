/*
 * Dialog button click handler that only closes the dialog it belongs to, so the crop screen stays
 * open.
 */
package app.dialog.listener;

import android.content.DialogInterface;

import mp.video.videocutter.video.activity.ActivityVideoCropJVC;

public class CropDismissListener implements DialogInterface.OnClickListener {

    public CropDismissListener(ActivityVideoCropJVC activity) {
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
