/*
 * Recolors the negative and positive buttons of the compress screen's AlertDialog when it appears,
 * using one color resource read through the activity's resources.
 */
package app.dialog.listener;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import mp.video.videocutter.R;
import mp.video.videocutter.video.activity.ActivityVideoCompressJVC;

public class CompressDialogShowListener implements android.content.DialogInterface.OnShowListener {
    public final ActivityVideoCompressJVC activity;
    public final AlertDialog dialog;
    public CompressDialogShowListener(ActivityVideoCompressJVC activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface di) {
        // The buttons are looked up here, not in the constructor, because the dialog builds its
        // views when shown; the stored dialog is used rather than the di argument.
        this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(this.activity.getResources().getColor(R.color.card_icon_color));
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(this.activity.getResources().getColor(R.color.card_icon_color));
    }
}
