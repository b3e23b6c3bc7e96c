/*
 * Application class that publishes itself as a static singleton, relaxes the VM StrictMode policy
 * and initialises the image loader at startup. It also carries app-wide state, such as the
 * playlist handed to the player.
 */
package mp.video.videocutter;

import android.app.Application;
import android.os.StrictMode;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;
import java.util.ArrayList;

public class MyApplication extends Application {
    public static final String PLAY_STATE_ACTION = "com.android.vid.playstate";

    /**
     * Set in onCreate, so it is null only before the application has been created.
     */
    public static MyApplication instance;

    public boolean ratingEnabled = true;
    public boolean ratingShown;
    public boolean outputChanged;
    public float brightness = -1f;
    /**
     * Filled by MediaFileUtils.playMediaList just before the player activity starts.
     */
    public ArrayList<String> pendingPlaylist;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // the share actions hand file:// Uris to other apps
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        // The loader caches images in an images folder under the cache directory, with no size
        // limit. It must be initialised before any displayImage call.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .diskCache(new UnlimitedDiskCache(new File(getCacheDir(), "images")))
                .build());
    }
}
