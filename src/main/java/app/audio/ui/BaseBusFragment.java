/*
 * Registers the fragment with the default EventBus while it is attached to a context, and
 * unregisters it when it detaches.
 */
package app.audio.ui;

import android.content.Context;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.EventBus;

public class BaseBusFragment extends Fragment {
    public boolean dataLoaded;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDetach() {
        // Unregistering here stops the bus from delivering events to a detached fragment.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }
}
