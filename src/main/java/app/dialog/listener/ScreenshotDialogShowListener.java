/*
 * Recolors the negative and positive buttons of the screenshot screen's AlertDialog when it
 * appears, using one color resource read through the activity's resources.
 */
package app.dialog.listener;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import mp.video.videocutter.R;
import mp.video.videocutter.video.activity.ActivityVideoScreenshotJVC;

public class ScreenshotDialogShowListener implements android.content.DialogInterface.OnShowListener {
    public final ActivityVideoScreenshotJVC activity;
    public final AlertDialog dialog;
    public ScreenshotDialogShowListener(ActivityVideoScreenshotJVC activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        // The buttons are looked up here, not in the constructor, because the dialog builds its
        // views when shown; the stored dialog is used rather than the dialogInterface argument.
        this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(this.activity.getResources().getColor(R.color.card_icon_color));
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(this.activity.getResources().getColor(R.color.card_icon_color));
    }
}
