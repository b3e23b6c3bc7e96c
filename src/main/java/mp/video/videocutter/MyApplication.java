package mp.video.videocutter;

import android.app.Application;
import android.os.StrictMode;

import java.util.ArrayList;

import image.loader.core.ImageLoader;

public class MyApplication extends Application {
    public static final String PLAY_STATE_ACTION = "com.android.vid.playstate";

    public static MyApplication instance;

    public boolean ratingEnabled = true;
    public boolean ratingShown;
    public boolean outputChanged;
    public float brightness = -1f;
    public ArrayList<String> pendingPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // the share actions hand file:// Uris to other apps
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        ImageLoader.getInstance().init(this);
    }
}
