/*
 * Dialog button click handler that only closes the dialog it belongs to, so the screenshot screen
 * stays open.
 */
package app.dialog.listener;

import android.content.DialogInterface;

import mp.video.videocutter.video.activity.ActivityVideoScreenshotJVC;

public class ScreenshotDismissListener implements DialogInterface.OnClickListener {

    public ScreenshotDismissListener(ActivityVideoScreenshotJVC activity) { }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
}
