/*
 * Dialog button click handler that only closes the dialog it belongs to, so the compress screen
 * stays open.
 */
package app.dialog.listener;

import android.content.DialogInterface;

import mp.video.videocutter.video.activity.ActivityVideoCompressJVC;

public class CompressDismissListener implements DialogInterface.OnClickListener {

    public CompressDismissListener(ActivityVideoCompressJVC activity){ }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
