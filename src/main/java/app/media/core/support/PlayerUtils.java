package app.media.core.support;

import android.app.Activity;
import android.content.Intent;

import mp.video.videocutter.act.PopupPlayer;

// Opens an audio file in the small PopupPlayer window.
public class PlayerUtils {

    public static void playPopup(Activity activity, String path) {
        if (activity == null || path == null) return;
        Intent intent = new Intent(activity, PopupPlayer.class);
        intent.putExtra("path", path);
        activity.startActivity(intent);
    }
}
