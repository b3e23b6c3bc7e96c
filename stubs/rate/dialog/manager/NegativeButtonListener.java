// Stand-in for the rating library's negative button (rate.dialog.manager, hotchemi Android-Rate 0.0.6), which is not served:
// stops asking, calls the callback and finishes the activity.
package rate.dialog.manager;

import android.app.Activity;
import android.content.DialogInterface;

public class NegativeButtonListener implements DialogInterface.OnClickListener {

    public final Activity activity;
    public final OnRateButtonClickListener listener;

    public NegativeButtonListener(Activity activity, OnRateButtonClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        RateManager.setAgreeShowDialog(activity, false);
        if (listener != null) {
            listener.onClickButton(which);
        }
        // Unlike Android-Rate, this stub finishes the activity.
        activity.finish();
    }
}
