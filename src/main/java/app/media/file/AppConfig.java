/*
 * Holds public static paths to the app's output folders under external storage, along with a few
 * string keys. A static initializer runs once, when the class is first loaded. It sets up three
 * image-loader display option sets. All three decode at the exact target size as RGB_565, skip the
 * disk cache and post display work through the main looper. Reading any field of this class, for
 * example from MediaUtils, runs that initializer first.
 */
package app.media.file;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import java.io.File;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class AppConfig {

    /**
     * Each path is built from the external storage root when the class loads, so all seven share
     * one parent folder. The fields are public and non-final, so any code can reassign them later.
     */
    public static String videoCutterDir = Environment.getExternalStorageDirectory() + "/TigerVideoCompressor/VideoCutter";
    public static String videoCompressorDir = Environment.getExternalStorageDirectory() + "/TigerVideoCompressor/Videocompressor";
    public static String screenshotDir = Environment.getExternalStorageDirectory() + "/TigerVideoCompressor/Screenshot";
    public static String videoCropDir = Environment.getExternalStorageDirectory() + "/TigerVideoCompressor/VideoCrop";
    public static String audioCutterDir = Environment.getExternalStorageDirectory() + "/TigerVideoCompressor/AudioCutter";
    public static String videoToMp3Dir = Environment.getExternalStorageDirectory() + "/TigerVideoCompressor/VideoToMP3";
    public static String audioMergedDir = Environment.getExternalStorageDirectory() + "/TigerVideoCompressor/AudioMerged";

    static {
        new File(audioMergedDir);
        new File(audioCutterDir);
        Color.parseColor("#30FFFFFF");
        Color.parseColor("#42A5F5");

        // This set caches in memory but not on disk, ignores EXIF data, scales exactly to the
        // target size, decodes as RGB_565 and loads with no delay.
        DisplayImageOptions.Builder simpleOptions = new DisplayImageOptions.Builder();
        simpleOptions.resetViewBeforeLoading(true);
        simpleOptions.delayBeforeLoading(0);
        simpleOptions.cacheInMemory(true);
        simpleOptions.cacheOnDisk(false);
        simpleOptions.considerExifParams(false);
        simpleOptions.imageScaleType(ImageScaleType.EXACTLY);
        simpleOptions.bitmapConfig(Bitmap.Config.RGB_565);
        // A handler on the main looper makes the loader run its display callbacks on the UI
        // thread.
        simpleOptions.handler(new Handler(Looper.getMainLooper()));
        simpleOptions.build();

        // Same settings as the first set, except that no loading delay is set, so the loader's
        // default applies.
        DisplayImageOptions.Builder bookImageOptions = new DisplayImageOptions.Builder();
        bookImageOptions.resetViewBeforeLoading(true);
        bookImageOptions.cacheInMemory(true);
        bookImageOptions.cacheOnDisk(false);
        bookImageOptions.considerExifParams(false);
        bookImageOptions.imageScaleType(ImageScaleType.EXACTLY);
        bookImageOptions.bitmapConfig(Bitmap.Config.RGB_565);
        bookImageOptions.handler(new Handler(Looper.getMainLooper()));
        bookImageOptions.build();

        DisplayImageOptions.Builder fadeInOptions = new DisplayImageOptions.Builder();
        // Fades each image in over 1000 ms after a 100 ms delay, and caches nothing in memory or
        // on disk.
        fadeInOptions.displayer(new FadeInBitmapDisplayer(1000));
        fadeInOptions.resetViewBeforeLoading(true);
        fadeInOptions.delayBeforeLoading(100);
        fadeInOptions.cacheInMemory(false);
        fadeInOptions.cacheOnDisk(false);
        fadeInOptions.considerExifParams(false);
        fadeInOptions.imageScaleType(ImageScaleType.EXACTLY);
        fadeInOptions.bitmapConfig(Bitmap.Config.RGB_565);
        fadeInOptions.handler(new Handler(Looper.getMainLooper()));
        fadeInOptions.build();

        Environment.getExternalStorageDirectory().getPath();
        Color.parseColor("#FFFFFF");
    }

    public static String modeKey = "mode";
    public static String audioSortKey = "audio_sort";
    public static String audioSortAscendingKey = "audiosort_ascending";
    public static String pathValueKey = "path_value";
    public static String artistKey = "artist";

}
