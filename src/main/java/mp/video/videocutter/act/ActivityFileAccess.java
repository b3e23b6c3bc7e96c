package mp.video.videocutter.act;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import app.listeners.FinishActivityTask;

/**
 * Asks the user for write access to a folder (the system folder picker) when a file cannot be changed directly;
 * afterwards the lists reload ("fileren") and the activity finishes.
 */
public class ActivityFileAccess extends AppCompatActivity {
    public static final int REQUEST_TREE = 4010;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQUEST_TREE);
            } catch (Exception e) {
                e.printStackTrace();
                runOnUiThread(new FinishActivityTask(this));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_TREE) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            Uri tree = data.getData();
            try {
                getContentResolver().takePersistableUriPermission(tree,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        runOnUiThread(new FinishActivityTask(this));
    }
}
