// Stand-in for the app's renamed copy of Universal Image Loader's fade-in displayer (image.loader.core.display.FadeInDisplayer),
// which is not served: it is the real UIL 1.9.5 FadeInBitmapDisplayer.
package image.loader.core.display;

import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

public class FadeInDisplayer extends FadeInBitmapDisplayer {

    public FadeInDisplayer(int durationMillis) {
        super(durationMillis);
    }
}
