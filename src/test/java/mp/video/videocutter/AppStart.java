/*
 * Boots the app the way a user would, for inspection rather than assertion. It seeds two videos
 * and one tagged song, then follows activity launches from the launcher until none remain. It
 * clicks any views named in the click property, then prints the screen's text and saves a PNG.
 * After each click it waits about three seconds of real time with idling, then follows any further
 * launches the click caused. The variable activity always holds the most recently built screen,
 * and that screen is the one printed.
 */
package mp.video.videocutter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import mp.video.videocutter.act.ActivityPermission;

/**
 * The start command (README): runs the app from its launcher under Robolectric, prints the texts on screen
 * and writes a PNG of the screen. -Dclick=id1,id2 clicks views by id name first (the first such view, or the
 * clickable row holding it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.setUp();
        Host.media("Movies/sample_clip.mp4", "video", 10);
        Host.media("DCIM/Camera/holiday.mp4", "video", 6);
        Host.media("Music/sine_song.mp3", "audio", 8, "-metadata", "title=Sine Song", "-metadata", "artist=Test Band");

        Activity activity = Robolectric.buildActivity(ActivityPermission.class).setup().get();
        Intent next;
        // Each started intent is built into a resumed activity. The loop stops once the current
        // activity has started nothing. asSubclass throws if the component is not an Activity.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        Host.idle();
        String clicks = System.getProperty("click", "");
        // An empty property splits into a single empty string, and the check below skips it; ",,"
        // is skipped the same way.
        for (String name : clicks.split(",")) {
            if (name.isEmpty()) {
                continue;
            }
            // getIdentifier returns 0 for an unknown name, so findViewById finds nothing and the
            // exception names the missing view.
            int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
            View target = activity.getWindow().getDecorView().findViewById(id);
            if (target == null) {
                throw new IllegalStateException("no view " + name + " on screen");
            }
            // Climbs from the found view to the nearest clickable ancestor, stopping at the root.
            while (!target.isClickable() && target.getParent() instanceof View) {
                target = (View) target.getParent();
            }
            target.performClick();
            // Thirty rounds of 100 ms sleep plus idle give work on other threads about 3 s to post
            // results to the main looper.
            for (int i = 0; i < 30; i++) {
                Thread.sleep(100);
                Host.idle();
            }
            while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(type, next).setup().get();
                // Each newly launched screen gets another 1.5 s of real time before the next
                // check.
                Thread.sleep(1500);
                Host.idle();
            }
        }
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        System.out.print(Host.texts(root));
        // target/screen.png is made absolute before it is passed to Host.png; the file that call
        // returns is the one reported.
        File png = Host.png(root, new File("target/screen.png").getAbsoluteFile());
        System.out.println("screen: " + png);
    }
}
