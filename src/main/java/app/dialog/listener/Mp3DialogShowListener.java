/*
 * Recolors the negative and positive buttons of the MP3 screen's AlertDialog when it appears,
 * using one color resource read through the activity's resources.
 */
package app.dialog.listener;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import mp.video.videocutter.R;
import mp.video.videocutter.video.activity.ActivityVideoToMP3JVC;

public class Mp3DialogShowListener implements DialogInterface.OnShowListener {
    public final ActivityVideoToMP3JVC activity;
    public final AlertDialog dialog;
    public Mp3DialogShowListener(ActivityVideoToMP3JVC activity, AlertDialog dialog){
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {

        // The buttons are looked up here, not in the constructor, because the dialog builds its
        // views when shown.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(
                activity.getResources().getColor(R.color.card_icon_color));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(
                activity.getResources().getColor(R.color.card_icon_color));

    }
}
