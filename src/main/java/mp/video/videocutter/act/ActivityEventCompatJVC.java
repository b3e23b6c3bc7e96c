/*
 * Activity base that keeps itself registered on the default EventBus from onCreate until
 * onDestroy. Subclasses get posted events, such as CmdService's completion string, through their
 * subscriber methods.
 */
package mp.video.videocutter.act;

import android.os.Bundle;

import org.greenrobot.eventbus.EventBus;

public class ActivityEventCompatJVC extends ActivityAdsJVC {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // EventBus register throws if the class has no @Subscribe methods, so each subclass needs
        // at least one.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        // Unregistering before super.onDestroy stops events from reaching an activity that is
        // being destroyed.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
