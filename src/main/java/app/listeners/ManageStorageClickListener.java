/*
 * On a dialog click, dismisses the dialog, opens the system write-settings screen for this app's
 * package, and finishes the activity.
 */
package app.listeners;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import mp.video.videocutter.act.ActivityPermission;

public class ManageStorageClickListener implements DialogInterface.OnClickListener {
   public final ActivityPermission activity;

   public ManageStorageClickListener(ActivityPermission activity) {
      this.activity = activity;
   }

   @Override
   public void onClick(DialogInterface dialog, int which) {
      dialog.dismiss();
      Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
      StringBuilder uri = new StringBuilder();
      // The package: scheme URI tells the settings screen which app to show.
      uri.append("package:");
      uri.append(this.activity.getPackageName());
      intent.setData(Uri.parse(uri.toString()));
      this.activity.startActivity(intent);
      // The activity finishes right after the settings screen is launched.
      this.activity.finish();
   }
}
