package mp.video.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import app.audio.ui.MediaListFragment;
import app.audio.ui.ResultFragment;
import app.audio.ui.ScreenshotListFragment2;
import app.media.file.AppConfig;
import mp.video.videocutter.act.MainActivityJVC;

/** Issue 4: the results screen (six tabs), selection with the action mode, screenshot preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultListTest {

    @Test
    public void results() throws Exception {
        Host.setUp();
        Host.media("TigerVideoCompressor/Videocompressor/c1.mp4", "video", 1);
        Host.media("TigerVideoCompressor/VideoCutter/k1.mp4", "video", 1);
        Host.media("TigerVideoCompressor/VideoCutter/k2.mp4", "video", 2);
        Host.media("TigerVideoCompressor/VideoToMP3/m1.mp3", "audio", 1);
        Host.media("TigerVideoCompressor/AudioCutter/a1.mp3", "audio", 1);
        Host.media("TigerVideoCompressor/Screenshot/s1.jpg", "silent", 1, "-frames:v", "1", "-strict", "-1");
        MainActivityJVC main = Robolectric.buildActivity(MainActivityJVC.class).setup().get();
        Host.idle();
        main.findViewById(R.id.card_6).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        Host.idle();
        List<Fragment> list = main.getSupportFragmentManager().getFragments();
        ResultFragment rf = (ResultFragment) list.get(list.size() - 1);
        for (int i = 0; i < 6; i++) {
            rf.pager.setCurrentItem(i, false);
            main.getSupportFragmentManager().executePendingTransactions();
            Thread.sleep(1500);
            Host.idle();
            View page = rf.pager.getChildAt(i) ;
            System.out.println("TAB " + i + " " + rf.pager.getAdapter().getPageTitle(i));
            Fragment f = ((ResultFragment.TabPagerAdapter) rf.pager.getAdapter()).getItem(i);
            VideoListTest.layout(f.getView());
            System.out.println(Host.texts(f.getView()));
            Host.png(f.getView(), new File("/tmp/vl/tab" + i + ".png"));
        }
        Host.png(main.getWindow().getDecorView(), new File("/tmp/vl/results.png"));
    }
}
