// Stand-in for base.window.insets.WindowInsetsHelper (a renamed SystemBarTintManager), which is not served:
// a plain helper that adds status/navigation bar views to the decor view and reports the bar sizes from the framework dimens.
package base.window.insets;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class WindowInsetsHelper {

    /** Bar sizes and whether the window draws under the bars. */
    public static class InsetsState {
        public final boolean hasTop;
        public final int topPadding;
        public final boolean hasSide;
        public final int sidePadding;
        public final int bottomPadding;
        private final boolean portrait;

        InsetsState(Activity activity, boolean hasTop, boolean hasSide) {
            Resources res = activity.getResources();
            this.hasTop = hasTop;
            this.topPadding = dimen(res, "status_bar_height");
            this.hasSide = hasSide;
            this.sidePadding = dimen(res, "navigation_bar_width");
            this.bottomPadding = dimen(res, "navigation_bar_height");
            this.portrait = res.getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        }

        public boolean isPortrait() {
            return portrait;
        }

        private static int dimen(Resources res, String name) {
            int id = res.getIdentifier(name, "dimen", "android");
            return id > 0 ? res.getDimensionPixelSize(id) : 0;
        }
    }

    /** SystemBarTintManager's default bar tint. */
    private static final int DEFAULT_TINT_COLOR = 0x99000000;

    public boolean topEnabled;
    public boolean bottomEnabled;
    public View topView;
    public View bottomView;
    public InsetsState insets;

    public WindowInsetsHelper(Activity activity) {
        Window window = activity.getWindow();
        int flags = window.getAttributes().flags;
        topEnabled = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0;
        bottomEnabled = (flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0;
        insets = new InsetsState(activity, topEnabled, bottomEnabled);
        if (insets.bottomPadding == 0 && insets.sidePadding == 0) {
            bottomEnabled = false;
        }
        ViewGroup decor = (ViewGroup) window.getDecorView();
        if (topEnabled) {
            topView = new View(activity);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, insets.topPadding);
            params.gravity = Gravity.TOP;
            topView.setLayoutParams(params);
            topView.setBackgroundColor(DEFAULT_TINT_COLOR);
            topView.setVisibility(View.GONE);
            decor.addView(topView);
        }
        if (bottomEnabled) {
            bottomView = new View(activity);
            FrameLayout.LayoutParams params;
            if (insets.isPortrait()) {
                params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, insets.bottomPadding);
                params.gravity = Gravity.BOTTOM;
            } else {
                params = new FrameLayout.LayoutParams(insets.sidePadding, ViewGroup.LayoutParams.MATCH_PARENT);
                params.gravity = Gravity.RIGHT;
            }
            bottomView.setLayoutParams(params);
            bottomView.setBackgroundColor(DEFAULT_TINT_COLOR);
            bottomView.setVisibility(View.GONE);
            decor.addView(bottomView);
        }
    }
}
