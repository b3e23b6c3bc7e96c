// Stand-in for the ads helper (com.admob.ads.AdsHelper), which is not served: a plain stand-in that shows no ads.
package com.admob.ads;

import android.app.Activity;

public class AdsHelper {

    public final Activity activity;

    public AdsHelper(Activity activity) {
        this.activity = activity;
    }

    /** Re-lays out the ad area; no ads here. */
    public void refresh(boolean a, boolean b, boolean c) {
    }

    /** Loads the ads; no ads here. */
    public void load() {
    }

    /** Shows an interstitial; no ads here. */
    public void show() {
    }
}
