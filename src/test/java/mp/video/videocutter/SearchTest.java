package mp.video.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;

import app.media.file.AppConfig;
import mp.video.videocutter.act.MainActivityJVC;
import mp.video.videocutter.video.activity.ActivityVideoCutterJVC;
import mp.video.videocutter.video.activity.ActivityVideoSearchJVC;
import mp.video.videocutter.video.fragments.SearchFragmentJVC;

/** The video search screen (issue 11). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchTest {

    private static File[] makeVideos() throws Exception {
        File shown = Host.media("Movies/Clip_One.mp4", "silent", 1);
        File hidden = Host.media("Hidden/clip_two.mp4", "silent", 1);
        new File(hidden.getParentFile(), ".nomedia").createNewFile();
        new File(Environment.getExternalStorageDirectory(), "Movies/clip_notes.txt").createNewFile();
        return new File[]{shown, hidden};
    }

    private static ActivityVideoSearchJVC open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVideoSearchJVC.class).putExtra(AppConfig.modeKey, mode);
        return Robolectric.buildActivity(ActivityVideoSearchJVC.class, intent).setup().get();
    }

    private static SearchView searchView(ActivityVideoSearchJVC a) {
        return (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
    }

    private static SearchFragmentJVC fragment(ActivityVideoSearchJVC a) {
        return (SearchFragmentJVC) a.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    @Test
    public void typedQueryListsMatchingVideosAndARowOpensTheModesEditor() throws Exception {
        Host.setUp();
        File[] videos = makeVideos();
        ActivityVideoSearchJVC search = open(1);
        SearchFragmentJVC fragment = fragment(search);
        // typed before the scan has reported back
        searchView(search).setQuery("cLIP", false);
        Host.waitFor(() -> fragment.adapter.getItemCount() > 0, 10000);
        Host.waitFor(() -> fragment.scanTask.getStatus() == android.os.AsyncTask.Status.FINISHED, 10000);
        assertEquals(1, fragment.adapter.getItemCount());
        assertEquals(videos[0].getPath(), fragment.adapter.mediaList.get(0).path);

        searchView(search).setQuery("x", false);
        Thread.sleep(200);
        Host.idle();
        assertEquals(1, fragment.adapter.getItemCount());
        searchView(search).setQuery("zz", false);
        Host.waitFor(() -> fragment.adapter.getItemCount() == 0, 5000);
        searchView(search).setQuery("one", false);
        Host.waitFor(() -> fragment.adapter.getItemCount() == 1, 5000);
        Host.png(search.getWindow().getDecorView(), new File("target-vplayer/search.png"));

        RecyclerView rv = fragment.recyclerView;
        rv.measure(0, 0);
        rv.layout(0, 0, 360, 600);
        rv.getChildAt(0).performClick();
        Intent editor = shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityVideoCutterJVC.class.getName(), editor.getComponent().getClassName());
        assertEquals(videos[0].getPath(), editor.getStringExtra("path"));

        search.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(search.isFinishing());
    }

    @Test
    public void hiddenFoldersAreSearchedWhenThePreferenceIsOn() throws Exception {
        Host.setUp();
        File[] videos = makeVideos();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_show_hidenvid", true).commit();
        ActivityVideoSearchJVC search = open(7);
        SearchFragmentJVC fragment = fragment(search);
        Host.waitFor(() -> fragment.dataLoaded2, 10000);
        searchView(search).setQuery("clip", false);
        Host.waitFor(() -> fragment.adapter.getItemCount() == 2, 5000);
        assertEquals(7, fragment.adapter.itemFlag);
        assertTrue(fragment.adapter.mediaList.toString(), fragment.adapter.mediaList.stream().anyMatch(m -> m.path.equals(videos[1].getPath())));
    }

    @Test
    public void videoListSearchActionOpensSearchWithTheListsMode() {
        Host.setUp();
        MainActivityJVC main = Robolectric.buildActivity(MainActivityJVC.class).setup().get();
        main.findViewById(R.id.card_2).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        Host.idle();
        shadowOf(main).clickMenuItem(R.id.action_video_search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityVideoSearchJVC.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(AppConfig.modeKey, -1));
    }
}
