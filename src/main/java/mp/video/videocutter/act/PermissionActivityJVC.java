/*
 * Handles storage permission results through EasyPermissions for ad-bearing activities. System
 * results are forwarded to EasyPermissions, which then calls onPermissionsGranted or
 * onPermissionsDenied. A denial that covers both storage permissions opens the app settings dialog
 * if some were permanently denied, and otherwise finishes the activity. A narrower denial goes to
 * the overridable onStoragePermissionsUnavailable hook, and returning from settings with both
 * permissions held requests them again with code 123.
 */
package mp.video.videocutter.act;

import android.Manifest;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import mp.video.videocutter.R;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PermissionActivityJVC extends ActivityAdsJVC implements EasyPermissions.PermissionCallbacks {
    /**
     * Both entries must appear in a denied list before the settings-or-finish path is taken.
     */
    public static final String[] storagePermissions = {Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Example: a perms list holding only READ_EXTERNAL_STORAGE fails containsAll, so the hook
        // runs and the activity stays open.
        if (!perms.containsAll(Arrays.asList(storagePermissions))){
            onStoragePermissionsUnavailable();
            return;
        }
        // (Optional) Check whether the user denied any permissions and checked "NEVER ASK AGAIN."
        // This will display a dialog directing them to enable the permission in app settings.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            String rationale = getString(R.string.sd_permi);
            String title = getString(R.string.prem_required);
            String positiveButtonText = getString(android.R.string.ok);
            String negativeButtonText = getString(android.R.string.cancel);

            new AppSettingsDialog.Builder(this)
                    .setRationale(rationale)
                    .setTitle(title)
                    .setPositiveButton(positiveButtonText)
                    .setNegativeButton(negativeButtonText)
                    .setRequestCode(AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE)
                    .build()
                    .show();
        }else {
            // Denied without never-ask-again: the activity closes instead of running without
            // storage.
            finish();
        }
    }

    /**
     * Called when a denial did not include both storage permissions; it does nothing unless a
     * subclass overrides it.
     */
    public void onStoragePermissionsUnavailable() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // User returned from the app settings screen
            if (EasyPermissions.hasPermissions(this,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                EasyPermissions.requestPermissions(this, getString(R.string.sd_permi), 123, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // Exceptions thrown while dispatching the callbacks are printed and swallowed.
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
