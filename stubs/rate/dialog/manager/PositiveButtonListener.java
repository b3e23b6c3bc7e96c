// Stand-in for the rating library's positive button (rate.dialog.manager, hotchemi Android-Rate 0.0.6), which is not served:
// opens the app's store page, stops asking, calls the callback and finishes the activity.
package rate.dialog.manager;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class PositiveButtonListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final OnRateButtonClickListener listener;

    public PositiveButtonListener(Activity activity, OnRateButtonClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        RateManager.setAgreeShowDialog(activity, false);
        if (listener != null) {
            listener.onClickButton(which);
        }
        // Unlike Android-Rate's rate button, this stub also finishes the activity.
        activity.finish();
    }
}
