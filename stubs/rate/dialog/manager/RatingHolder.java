// Stand-in for the rating library's holder of the dialog's rating bar (rate.dialog.manager), which is not served.
package rate.dialog.manager;

import android.widget.RatingBar;

public class RatingHolder {
    public static RatingBar ratingBar;
}
