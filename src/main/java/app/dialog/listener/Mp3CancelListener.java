/*
 * Plain view click handler that dismisses the AlertDialog passed at construction, unlike the
 * DialogInterface handlers, which receive their dialog with each click.
 */
package app.dialog.listener;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import mp.video.videocutter.video.activity.ActivityVideoToMP3JVC;

public class Mp3CancelListener implements View.OnClickListener {

    public final AlertDialog dialog;

    public Mp3CancelListener(ActivityVideoToMP3JVC activity, AlertDialog dialog){
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        dialog.dismiss();

    }
}
