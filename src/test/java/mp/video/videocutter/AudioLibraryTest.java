/*
 * Tests for the library screen opened by home card 4: the Songs tab's sorting, search and hand-off
 * to the cutter; the Recent tab's time window and filter; and the Result tab's play, select, share
 * and delete actions. Each test seeds audio with song or Host.media, starts MainActivityJVC and
 * opens the library. Adapter counts are polled with Host.waitFor rather than asserted straight
 * away. Tab fragments are reached through the pager adapter. layout() forces a measure and layout
 * pass so RecyclerView rows exist before they are read or clicked.
 */
package mp.video.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.audio.ui.AudioEditorFragment;
import app.audio.ui.ExtAudioResultFragment;
import app.audio.ui.LibraryFragment;
import app.audio.ui.RecentAudioFragment;
import app.model.MediaItem;
import mp.video.videocutter.act.MainActivityJVC;
import mp.video.videocutter.act.PopupPlayer;
import mp.video.videocutter.video.activity.ActivityVideoCutterJVC;

/** The audio library: Songs, Recent and Result tabs (issue 12). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioLibraryTest {
    /**
     * One day in milliseconds: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /**
     * Makes a song with a given audio bitrate and title, artist and album tags, then back-dates
     * its modification time by age. Sizes follow bitrate × seconds: 32k × 3 s ≈ 12 KB, 320k × 1 s
     * ≈ 40 KB, 128k × 2 s ≈ 32 KB. This lets the size and duration orders differ.
     */
    private static File song(String name, String title, int seconds, String bitrate, long age) throws Exception {
        File f = Host.media("Music/" + name, "audio", seconds, "-b:a", bitrate, "-metadata", "title=" + title,
                "-metadata", "artist=Artist " + title, "-metadata", "album=Album");
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    /** Home card 4; returns the library's tab fragments once the visible ones have loaded. */
    private static LibraryFragment library(MainActivityJVC main) {
        // Idling after the commit lets the new fragment's posted work run before it is returned as
        // the last fragment.
        main.findViewById(R.id.card_4).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        Host.idle();
        List<Fragment> list = main.getSupportFragmentManager().getFragments();
        return (LibraryFragment) list.get(list.size() - 1);
    }

    /** Lays the screen out again at its size (pages and rows added since the last pass). */
    private static void layout(MainActivityJVC main) {
        // Re-measures the decor view with EXACTLY specs at its current size and lays it out again,
        // so pages and rows added since the last pass get child views.
        View d = main.getWindow().getDecorView();
        d.measure(View.MeasureSpec.makeMeasureSpec(d.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(d.getHeight(), View.MeasureSpec.EXACTLY));
        d.layout(0, 0, d.getWidth(), d.getHeight());
    }

    private static Fragment tab(LibraryFragment lib, int i) {
        // The tests rely on getItem returning the same fragment instance the pager shows, because
        // they poll that instance's adapter.
        return ((LibraryFragment.TabPagerAdapter) lib.pager.getAdapter()).getItem(i);
    }

    private static List<String> titles(ArrayList<MediaItem> items) {
        List<String> out = new ArrayList<>();
        // Collects the names of the adapter's shown items, in display order.
        for (MediaItem m : items) out.add(m.name);
        return out;
    }

    private static void sort(MainActivityJVC main, int item) {
        // Picks the options item through the activity shadow, then idles so the new order is
        // applied.
        shadowOf(main).clickMenuItem(item);
        Host.idle();
    }

    @Test
    public void songsListSortSearchAndOpenInTheCutter() throws Exception {
        Application app = Host.setUp();
        song("a.mp3", "Alpha", 3, "32k", DAY);     // smallest file, longest song
        File bravo = song("b.mp3", "Bravo", 1, "320k", 20 * DAY);
        song("c.mp3", "Charlie", 2, "128k", 2 * DAY);
        MainActivityJVC main = Robolectric.buildActivity(MainActivityJVC.class).setup().get();
        LibraryFragment lib = library(main);
        assertEquals("Songs", lib.pager.getAdapter().getPageTitle(0));
        AudioEditorFragment songs = (AudioEditorFragment) tab(lib, 0);
        // All three songs must appear before any row or order is checked.
        Host.waitFor(() -> songs.adapter.getItemCount() == 3);
        RecyclerView rv = songs.getView().findViewById(R.id.rv);
        layout(main);
        // Host.texts joins a row's texts with newlines: title, artist, the 00:03 duration, then a
        // size in KB. Alpha comes first in the initial order.
        String row = Host.texts(rv.getChildAt(0));
        assertTrue(row, row.startsWith("Alpha\nArtist Alpha\n00:03\n") && row.contains("KB"));

        // Name order comes out as Charlie, Bravo, Alpha, which is descending.
        sort(main, R.id.action_name);
        assertEquals(List.of("Charlie", "Bravo", "Alpha"), titles(songs.adapter.shown));
        // By size, descending: Bravo (≈40 KB), Charlie (≈32 KB), Alpha (≈12 KB).
        sort(main, R.id.action_size);
        assertEquals(List.of("Bravo", "Charlie", "Alpha"), titles(songs.adapter.shown));
        // The first duration click gives 3 s, 2 s, 1 s; clicking the same item again flips the
        // order to ascending.
        sort(main, R.id.action_duration);
        assertEquals(List.of("Alpha", "Charlie", "Bravo"), titles(songs.adapter.shown));
        sort(main, R.id.action_duration);
        assertEquals(List.of("Bravo", "Charlie", "Alpha"), titles(songs.adapter.shown));
        // The chosen sort is stored as audio_sort 3 with audiosort_ascending true. This is what
        // the reopened tab later restores.
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(app).getInt("audio_sort", 0));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("audiosort_ascending", false));

        // The search box is the action view of the toolbar's filter item. Among the three titles,
        // only Charlie contains "ar".
        SearchView search = (SearchView) main.toolbar.getMenu().findItem(R.id.action_search_filter).getActionView();
        search.setQuery("ar", false);
        Host.waitFor(() -> songs.adapter.getItemCount() == 1);
        assertEquals("Charlie", songs.adapter.shown.get(0).name);
        // Clearing the query brings back all three rows.
        search.setQuery("", false);
        Host.waitFor(() -> songs.adapter.getItemCount() == 3);

        layout(main);
        // In ascending duration order, the first row is Bravo, so the cutter must receive Bravo's
        // path. The launch is read from the application shadow.
        rv.getChildAt(0).performClick();
        Intent cut = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityVideoCutterJVC.class.getName(), cut.getComponent().getClassName());
        assertEquals(bravo.getPath(), cut.getStringExtra("path"));

        main.getOnBackPressedDispatcher().onBackPressed();   // the order is restored from the preferences
        // Reopens the library through card 4 and reads its Songs tab afresh.
        AudioEditorFragment again = (AudioEditorFragment) tab(library(main), 0);
        Host.waitFor(() -> again.adapter.getItemCount() == 3);
        assertEquals(List.of("Bravo", "Charlie", "Alpha"), titles(again.adapter.shown));
    }

    @Test
    public void recentShowsTheLastTwoWeeksNewestFirst() throws Exception {
        Host.setUp();
        song("a.mp3", "Alpha", 1, "32k", 2 * DAY);
        song("b.mp3", "Bravo", 1, "32k", 20 * DAY);
        song("c.mp3", "Charlie", 1, "32k", DAY);
        MainActivityJVC main = Robolectric.buildActivity(MainActivityJVC.class).setup().get();
        LibraryFragment lib = library(main);
        RecentAudioFragment recent = (RecentAudioFragment) tab(lib, 1);
        // Charlie (1 day old) and Alpha (2 days) fall inside the window, and Bravo (20 days) does
        // not, so the count is 2 and Charlie comes first.
        Host.waitFor(() -> recent.adapter.getItemCount() == 2);
        assertEquals(List.of("Charlie", "Alpha"), titles(recent.adapter.shown));
        // The query is sent to the fragment's listener directly, without a SearchView; "alp"
        // matches only Alpha.
        recent.onQueryTextChange("alp");
        Host.waitFor(() -> recent.adapter.getItemCount() == 1);
        assertEquals("Alpha", recent.adapter.shown.get(0).name);
    }

    @Test
    public void resultsPlaySelectShareDeleteAndEmptyListsWarn() throws Exception {
        Application app = Host.setUp();
        // Both files are made directly in the result folder path, with no metadata and a current
        // modification time.
        File r1 = Host.media("TigerVideoCompressor/AudioCutter/r1.mp3", "audio", 1);
        File r2 = Host.media("TigerVideoCompressor/AudioCutter/r2.mp3", "audio", 1);
        MainActivityJVC main = Robolectric.buildActivity(MainActivityJVC.class).setup().get();
        LibraryFragment lib = library(main);
        // Switches to the third page without animation and commits it, so the Result tab has a
        // view before getView is used.
        lib.pager.setCurrentItem(2, false);
        main.getSupportFragmentManager().executePendingTransactions();
        ExtAudioResultFragment results = (ExtAudioResultFragment) tab(lib, 2);
        Host.waitFor(() -> results.adapter.getItemCount() == 2);
        RecyclerView rv = results.getView().findViewById(R.id.rv);
        layout(main);
        // The row for r1 is found through the adapter's item list, so the test makes no assumption
        // about result order.
        int i1 = results.adapter.items.indexOf(r1.getPath());

        // A plain click outside selection mode plays the file in PopupPlayer.
        rv.getChildAt(i1).performClick();
        Intent play = shadowOf(app).getNextStartedActivity();
        assertEquals(PopupPlayer.class.getName(), play.getComponent().getClassName());
        assertEquals(r1.getPath(), play.getStringExtra("path"));

        // A long click starts the action mode with one item selected. Sharing sends a chooser
        // intent and ends the action mode, leaving it null.
        rv.getChildAt(i1).performLongClick();
        assertEquals("1", results.adapter.actionMode.getTitle().toString());
        main.findViewById(R.id.menu_share).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        assertEquals(null, results.adapter.actionMode);

        layout(main);
        // A long click on row 0 starts a selection, and a plain click on row 1 adds to it, so the
        // count reads 2.
        rv.getChildAt(0).performLongClick();
        rv.getChildAt(1).performClick();
        assertEquals("2", results.adapter.actionMode.getTitle().toString());
        main.findViewById(R.id.menu_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        RecentAudioFragment recent = (RecentAudioFragment) tab(lib, 1);
        // The files were also recent audio, so deleting them must empty the Songs and Recent tabs
        // as well. Each empty list then shows its warning text.
        Host.waitFor(() -> results.adapter.getItemCount() == 0 && recent.adapter.getItemCount() == 0
                && ((AudioEditorFragment) tab(lib, 0)).adapter.getItemCount() == 0);
        assertFalse(r1.exists() || r2.exists());
        assertEquals(View.VISIBLE, results.getView().findViewById(R.id.txt_warn).getVisibility());
        assertEquals(View.VISIBLE, recent.getView().findViewById(R.id.txt_warn).getVisibility());
    }
}
