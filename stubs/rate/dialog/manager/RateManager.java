// Stand-in for the app rating library (rate.dialog.manager, a copy of hotchemi Android-Rate 0.0.6), which is not served.
// Keeps the install date, launch times and remind interval in SharedPreferences "android_rate_pref_file".
package rate.dialog.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import java.util.Date;

public class RateManager {

    static final String PREF_FILE_NAME = "android_rate_pref_file";
    static final String PREF_KEY_IS_AGREE_SHOW_DIALOG = "android_rate_is_agree_show_dialog";
    static final String PREF_KEY_LAUNCH_TIMES = "android_rate_launch_times";
    static final String PREF_KEY_INSTALL_DATE = "android_rate_install_date";
    static final String PREF_KEY_REMIND_INTERVAL = "android_rate_remind_interval";

    public static RateManager instance;

    public Context context;
    /**
     * Nothing in this stub reads these thresholds. In Android-Rate, the check before showing the
     * dialog compares the stored install date, launch count and remind time against them, with the
     * same defaults of 10 days, 10 launches and 1 day.
     */
    public int installDaysThreshold = 10;
    public int launchTimesThreshold = 10;
    public int remindDaysThreshold = 1;
    public boolean showNeutralButton = true;
    public long eventIntervalMillis;
    public long lastEventTime;
    public boolean debug;
    public View view;
    public OnRateButtonClickListener clickListener;

    private RateManager(Context context) {
        this.context = context;
    }

    public static RateManager with(Context context) {
        synchronized (RateManager.class) {
            if (instance == null) {
                instance = new RateManager(context.getApplicationContext());
            } else {
                instance.context = context.getApplicationContext();
            }
        }
        return instance;
    }

    /** Counts a launch; the first one also stores the install date. */
    public void monitor() {
        SharedPreferences prefs = preferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getLong(PREF_KEY_INSTALL_DATE, 0L) == 0L) {
            editor.putLong(PREF_KEY_INSTALL_DATE, new Date().getTime());
        }
        editor.putInt(PREF_KEY_LAUNCH_TIMES, prefs.getInt(PREF_KEY_LAUNCH_TIMES, 0) + 1);
        editor.apply();
    }

    public boolean isOverDate(long targetDate, int threshold) {
        return new Date().getTime() - targetDate >= threshold * 24L * 60 * 60 * 1000;
    }

    static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    static void setAgreeShowDialog(Context context, boolean agree) {
        preferences(context).edit().putBoolean(PREF_KEY_IS_AGREE_SHOW_DIALOG, agree).apply();
    }

    static void setRemindInterval(Context context) {
        preferences(context).edit().putLong(PREF_KEY_REMIND_INTERVAL, new Date().getTime()).apply();
    }
}
