// Stand-in for the rating library's dialog show listener (rate.dialog.manager), which is not served:
// colours the dialog's buttons with the activity theme's accent colour.
package rate.dialog.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.widget.Button;

public class DialogShowListener implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;
    public final Activity activity;

    public DialogShowListener(AlertDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorAccent});
        int color = a.getColor(0, 0xFF42A5F5);
        a.recycle();
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE}) {
            Button button = dialog.getButton(which);
            if (button != null) {
                button.setTextColor(color);
            }
        }
    }
}
