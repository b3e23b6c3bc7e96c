// Stand-in for the crash-log tracker analytics.event.tracker.AnalyticsTracker (a Crashlytics-style log), which is not served:
// log(String) writes to android.util.Log.
package analytics.event.tracker;

import android.util.Log;

public class AnalyticsTracker {

    private static final String TAG = "AnalyticsTracker";
    private static final AnalyticsTracker instance = new AnalyticsTracker();

    public static AnalyticsTracker getInstance() {
        return instance;
    }

    public void log(String message) {
        Log.i(TAG, String.valueOf(message));
    }
}
