/*
 * Entry activity for the storage permissions. It goes straight to MainActivityJVC when both are
 * granted. Otherwise it shows a dialog that cannot be cancelled, with an allow button. When the
 * results for request code 2424 come back, it either continues to the main screen or shows a
 * second dialog with a settings button.
 */
package mp.video.videocutter.act;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.listeners.DialogButtonColorizer;
import app.listeners.ManageStorageClickListener;
import app.listeners.PermissionDialogColorizer;
import app.listeners.RequestPermissionClickListener;
import mp.video.videocutter.R;
import pub.devrel.easypermissions.EasyPermissions;

public class ActivityPermission extends AppCompatActivity {
    /**
     * Both read and write storage must be granted before the main screen opens.
     */
    public static String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When both are already granted, no dialog is shown.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            openMain();
            return;
        }
        AlertDialog dialog = ask(R.string.allow, new RequestPermissionClickListener(this));
        dialog.setOnShowListener(new DialogButtonColorizer(this, dialog));
        dialog.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] perms, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, perms, grantResults);
        // Results for any other request code are ignored here.
        if (requestCode != 2424) {
            return;
        }
        // The permissions are checked again rather than reading grantResults, so both must be
        // granted at this point.
        if (EasyPermissions.hasPermissions(this, permissions)) {
            openMain();
            return;
        }
        // When still denied, the second dialog has a settings button and its own button colouring.
        AlertDialog dialog = ask(R.string.settings, new ManageStorageClickListener(this));
        dialog.setOnShowListener(new PermissionDialogColorizer(this, dialog));
        dialog.show();
    }

    private AlertDialog ask(int button, DialogInterface.OnClickListener listener) {
        // Because the dialog cannot be cancelled, the only way out of it is its one positive
        // button.
        return new AlertDialog.Builder(this)
                .setTitle(R.string.prem_required)
                .setMessage(R.string.sd_permi)
                .setCancelable(false)
                .setPositiveButton(button, listener)
                .create();
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivityJVC.class));
        // Finishing stops the back button on the main screen from returning to this activity.
        finish();
    }
}
