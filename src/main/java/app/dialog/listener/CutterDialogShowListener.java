/*
 * Recolors the negative and positive buttons of the cutter screen's AlertDialog when it appears,
 * using one color resource read through the activity's resources.
 */
package app.dialog.listener;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import mp.video.videocutter.R;
import mp.video.videocutter.video.activity.ActivityVideoCutterJVC;

public class CutterDialogShowListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;
    public final ActivityVideoCutterJVC activity;

    public CutterDialogShowListener(ActivityVideoCutterJVC activity, AlertDialog dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The buttons are looked up here, not in the constructor, because the dialog builds its
        // views when shown; the stored field is used, not the shadowing parameter.
        this.dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(this.activity.getResources().getColor(R.color.card_icon_color));
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(this.activity.getResources().getColor(R.color.card_icon_color));
    }
}
