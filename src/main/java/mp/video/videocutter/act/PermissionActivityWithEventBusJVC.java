/*
 * Adds storage permission helpers and EasyPermissions handling on top of ActivityEventCompatJVC.
 * hasStoragePermissions and requestStoragePermissions both cover read and write storage, and the
 * request uses code 123. System results are forwarded to EasyPermissions so that its callbacks,
 * and any @AfterPermissionGranted(123) method in a subclass, run. A denial is acted on only when
 * read storage is among the denied permissions, by offering the app settings dialog if a
 * permission was permanently denied. The lifecycle overrides only call super.
 */
package mp.video.videocutter.act;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.List;

import mp.video.videocutter.R;

import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class PermissionActivityWithEventBusJVC extends ActivityEventCompatJVC implements EasyPermissions.PermissionCallbacks {
    @Override
    public void onPermissionsGranted(int requestCode, @NonNull List<String> perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, @NonNull List<String> perms) {
        // Only read storage is checked here, although both permissions are requested. If read
        // storage was not denied nothing happens, and unlike PermissionActivityJVC a plain denial
        // never finishes the activity.
        if (!perms.containsAll(Arrays.asList(readStoragePermission))){
            return;
        }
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
        }
    }

    /**
     * True only when both read and write storage are held.
     */
    public boolean hasStoragePermissions(){
        return EasyPermissions.hasPermissions(this,Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public void requestStoragePermissions(){
        EasyPermissions.requestPermissions(this, getString(R.string.sd_permi), 123, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Single-entry list, used only by the containment check in onPermissionsDenied.
     */
    public static final String[] readStoragePermission = {Manifest.permission.READ_EXTERNAL_STORAGE};



    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After returning from settings, the request is repeated only if both permissions are
        // already held.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {
            // User returned from the app settings screen
            if (hasStoragePermissions()){
                requestStoragePermissions();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // Errors raised while dispatching are printed rather than passed on to the caller.
            EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults,this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

    }
}
