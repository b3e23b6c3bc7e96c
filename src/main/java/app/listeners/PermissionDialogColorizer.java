/*
 * Sets the dialog's positive button text to the card icon color when the dialog is shown, using
 * the activity's resources to resolve that color.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import mp.video.videocutter.R;
import mp.video.videocutter.act.ActivityPermission;

public class PermissionDialogColorizer implements DialogInterface.OnShowListener {
   public final ActivityPermission activity;
   public final AlertDialog dialog;

   public PermissionDialogColorizer(ActivityPermission activity, AlertDialog dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }

   @Override
   public void onShow(DialogInterface dialogInterface) {
      // The button is fetched here and not at construction, because it is only created when the
      // dialog is shown.
      this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(this.activity.getResources().getColor(R.color.card_icon_color));
   }
}
