/*
 * Tests the video search activity. makeVideos prepares storage with a visible clip, a clip in a
 * .nomedia folder and a text file, and the activity is built with a mode extra. Holding AsyncTask
 * work in a list lets a test type before the scan runs, or recreate the activity while the scan
 * waits, and then release it. Results are read from the search fragment's adapter, while row
 * clicks and home are checked through started intents and finishing.
 */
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import app.media.file.AppConfig;
import app.media.file.MediaUtils;
import mp.video.videocutter.act.MainActivityJVC;
import mp.video.videocutter.video.activity.ActivityVideoCutterJVC;
import mp.video.videocutter.video.activity.ActivityVideoSearchJVC;
import mp.video.videocutter.video.fragments.SearchFragmentJVC;

/** The video search screen (issue 11). */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /** The app keeps the storage root in a static final (MediaUtils.rootDir) as on a device, where it never changes. */
    private static File[] makeVideos() throws Exception {
        // External storage is pointed at the app's fixed root before Host.setUp, so the files
        // below land where the app scans.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(MediaUtils.rootDir));
        Host.setUp();
        File shown = Host.media("Movies/QzClip_One.mp4", "silent", 1);
        File hidden = Host.media("Hidden/qzclip_two.mp4", "silent", 1);
        // The .nomedia marker hides the second clip unless the hidden-video preference is on.
        new File(hidden.getParentFile(), ".nomedia").createNewFile();
        // A text file whose name matches the query, which the video search must not list.
        new File(Environment.getExternalStorageDirectory(), "Movies/qzclip_notes.txt").createNewFile();
        return new File[]{shown, hidden};
    }

    private static ActivityVideoSearchJVC open(int mode) {
        // The mode under AppConfig.modeKey ends up in the adapter's itemFlag; mode 1 opens the
        // cutter editor in the first test.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVideoSearchJVC.class).putExtra(AppConfig.modeKey, mode);
        return Robolectric.buildActivity(ActivityVideoSearchJVC.class, intent).setup().get();
    }

    private static SearchView searchView(ActivityVideoSearchJVC a) {
        // The SearchView is the action view of the toolbar's search item.
        return (SearchView) ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
    }

    private static SearchFragmentJVC fragment(ActivityVideoSearchJVC a) {
        return (SearchFragmentJVC) a.getSupportFragmentManager().findFragmentById(R.id.search_fragment);
    }

    @Test
    public void typedQueryListsMatchingVideosAndARowOpensTheModesEditor() throws Exception {
        File[] videos = makeVideos();
        List<Runnable> held = new ArrayList<>();
        // Queueing AsyncTask work instead of running it keeps the scan pending, so the query below
        // is typed before any data exists.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ActivityVideoSearchJVC search = open(1);
        SearchFragmentJVC fragment = fragment(search);
        // typed before the scan has run
        searchView(search).setQuery("qzCLIP", false);
        // Exactly one task is held, the scan; after switching to a direct executor, running it
        // must still apply the earlier query, giving one case-insensitive match.
        assertEquals(1, held.size());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.get(0).run();
        Host.idle();
        assertEquals(1, fragment.adapter.getItemCount());
        assertEquals(videos[0].getPath(), fragment.adapter.mediaList.get(0).path);

        // The one-letter query x keeps one row, zz matches none, and ONE matches the file name
        // regardless of case.
        searchView(search).setQuery("x", false);
        Host.idle();
        assertEquals(1, fragment.adapter.getItemCount());
        searchView(search).setQuery("zz", false);
        Host.idle();
        assertEquals(0, fragment.adapter.getItemCount());
        searchView(search).setQuery("ONE", false);
        Host.idle();
        assertEquals(1, fragment.adapter.getItemCount());

        RecyclerView rv = fragment.recyclerView;
        // Measuring and laying out by hand creates the row views, so row 0 can be clicked.
        rv.measure(0, 0);
        rv.layout(0, 0, 360, 600);
        rv.getChildAt(0).performClick();
        Intent editor = shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityVideoCutterJVC.class.getName(), editor.getComponent().getClassName());
        // Mode 1 opens the cutter editor with the clip's path in the path extra.
        assertEquals(videos[0].getPath(), editor.getStringExtra("path"));

        search.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(search.isFinishing());
    }

    @Test
    public void aScanCutShortByRotationRunsAgainInTheNewView() throws Exception {
        File[] videos = makeVideos();
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityVideoSearchJVC.class).putExtra(AppConfig.modeKey, 1);
        ActivityController<ActivityVideoSearchJVC> controller = Robolectric.buildActivity(ActivityVideoSearchJVC.class, intent).setup();
        SearchFragmentJVC fragment = fragment(controller.get());
        controller.recreate();   // the retained fragment's view goes while its scan waits
        // The same fragment instance after recreation shows it is retained.
        assertEquals(fragment, fragment(controller.get()));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Releasing the held scan only now must still load data and fill the new view, so a later
        // query finds the visible clip.
        held.forEach(Runnable::run);
        Host.idle();
        assertTrue(fragment.dataLoaded);
        searchView(controller.get()).setQuery("qzclip", false);
        Host.idle();
        assertEquals(videos[0].getPath(), fragment.adapter.mediaList.get(0).path);
    }

    @Test
    public void hiddenFoldersAreSearchedWhenThePreferenceIsOn() throws Exception {
        File[] videos = makeVideos();
        // With pref_show_hidenvid on, the clip inside the .nomedia folder is searched too, giving
        // two matches.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("pref_show_hidenvid", true).commit();
        ActivityVideoSearchJVC search = open(7);
        SearchFragmentJVC fragment = fragment(search);
        Host.waitFor(() -> fragment.dataLoaded);
        searchView(search).setQuery("qzclip", false);
        Host.waitFor(() -> fragment.adapter.getItemCount() == 2);
        assertEquals(7, fragment.adapter.itemFlag);
        // The list's text is the failure message, so a miss shows what was found.
        assertTrue(fragment.adapter.mediaList.toString(), fragment.adapter.mediaList.stream().anyMatch(m -> m.path.equals(videos[1].getPath())));
    }

    @Test
    public void videoListSearchActionOpensSearchWithTheListsMode() {
        Host.setUp();
        MainActivityJVC main = Robolectric.buildActivity(MainActivityJVC.class).setup().get();
        // Card 2 opens the video list, whose search action must start the search activity with
        // mode 1.
        main.findViewById(R.id.card_2).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        Host.idle();
        shadowOf(main).clickMenuItem(R.id.action_video_search);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityVideoSearchJVC.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(AppConfig.modeKey, -1));
    }
}
