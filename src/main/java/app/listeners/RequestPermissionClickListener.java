/*
 * Dismisses the rationale dialog when any button is pressed, whatever which is, and asks the
 * system for the activity's permission list.
 */
package app.listeners;

import android.content.DialogInterface;

import androidx.core.app.ActivityCompat;

import mp.video.videocutter.act.ActivityPermission;

public class RequestPermissionClickListener implements DialogInterface.OnClickListener {
   public final ActivityPermission activity;

   public RequestPermissionClickListener(ActivityPermission activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      // The activity gets 2424 back as requestCode in its permission result callback.
      ActivityCompat.requestPermissions(this.activity, ActivityPermission.permissions, 2424);
   }
}
