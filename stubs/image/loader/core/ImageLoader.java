// Stand-in for the app's renamed copy of Universal Image Loader (image.loader.core.ImageLoader), which is not served.
// It hands the work on to the real universal-image-loader 1.9.5 (com.nostra13.universalimageloader).
package image.loader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

public class ImageLoader {

    /** The caches of the loader; {@code fileCache} is the disk cache (get(uri) -> File, save(uri, Bitmap)). */
    public static class Cache {
        public DiskCache fileCache;
    }

    private static volatile ImageLoader instance;

    public Cache cache;

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (ImageLoader.class) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /** Configures the loader with a disk cache in the app's cache dir. */
    public synchronized void init(Context context) {
        DiskCache diskCache = new UnlimitedDiskCache(new File(context.getCacheDir(), "images"));
        ImageLoaderConfiguration configuration = new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                .diskCache(diskCache)
                .build();
        com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (loader.isInited()) {
            loader.destroy();
        }
        loader.init(configuration);
        Cache c = new Cache();
        c.fileCache = diskCache;
        cache = c;
    }

    /** Throws if {@link #init(Context)} was never called. */
    public void initialize() {
        if (cache == null) {
            throw new IllegalStateException("ImageLoader must be init with configuration before using");
        }
    }

    public void display(String uri, ImageView imageView) {
        initialize();
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri, imageView);
    }

    public Bitmap loadImageSync(String uri) {
        initialize();
        return com.nostra13.universalimageloader.core.ImageLoader.getInstance().loadImageSync(uri);
    }
}
