// Stand-in for the app's renamed copy of Universal Image Loader's display options (image.loader.core.ImageDisplayOptions),
// which is not served. The Builder's public fields are handed on to the real UIL 1.9.5 DisplayImageOptions.
package image.loader.core;

import android.graphics.Bitmap;
import android.os.Handler;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;

public class ImageDisplayOptions {

    public final DisplayImageOptions options;

    ImageDisplayOptions(DisplayImageOptions options) {
        this.options = options;
    }

    public static class Builder {
        public boolean resetViewBeforeLoading;
        public int delayBeforeLoading;
        public boolean cacheInMemory;
        public boolean cacheOnDisk;
        public boolean considerExifParams;
        /** Ordinal of UIL's ImageScaleType (4 = EXACTLY). */
        public int imageScaleType = ImageScaleType.IN_SAMPLE_POWER_OF_2.ordinal();
        public Handler handler;
        public BitmapDisplayer displayer;
        private Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;

        public Builder bitmapConfig(Bitmap.Config config) {
            this.bitmapConfig = config;
            return this;
        }

        public ImageDisplayOptions build() {
            DisplayImageOptions.Builder b = new DisplayImageOptions.Builder()
                    .resetViewBeforeLoading(resetViewBeforeLoading)
                    .delayBeforeLoading(delayBeforeLoading)
                    .cacheInMemory(cacheInMemory)
                    .cacheOnDisk(cacheOnDisk)
                    .considerExifParams(considerExifParams)
                    .imageScaleType(ImageScaleType.values()[imageScaleType])
                    .bitmapConfig(bitmapConfig)
                    .handler(handler);
            if (displayer != null) {
                b.displayer(displayer);
            }
            return new ImageDisplayOptions(b.build());
        }
    }
}
