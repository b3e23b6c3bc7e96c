// Stand-in for the bundled bitmap helper (its scale-to-width call), which is not served:
// scales a bitmap to a given width, keeping its aspect ratio.
package image.loader.core;

import android.graphics.Bitmap;

public class ImageResizer {

    public static Bitmap scaleToWidth(Bitmap bitmap, int width) {
        if (bitmap == null) {
            return null;
        }
        int height = Math.max(1, Math.round(bitmap.getHeight() * (width / (float) bitmap.getWidth())));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }
}
