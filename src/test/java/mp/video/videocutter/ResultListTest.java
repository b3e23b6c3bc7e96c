/*
 * Drives the results screen through the main activity with Robolectric. Each test writes media
 * under the output folders with Host.media, opens the results fragment from its card, and selects
 * pager tabs until each page's text starts with an expected prefix. The shared helpers results and
 * tab assume Host.setUp has run and the main activity is built. The item helper drives the
 * screenshot preview's overflow popup. The assertions cover row texts, started intents, the
 * pending playlist, and file deletion and renaming on disk.
 */
package mp.video.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.audio.ui.MediaListFragment;
import app.audio.ui.ResultFragment;
import mp.video.videocutter.act.MainActivityJVC;
import mp.video.videocutter.video.activity.ActivityScreeshotPreview;

/** Issue 4: the results screen (card 6, six tabs), selection with the action mode, the screenshot preview. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultListTest {
    /**
     * Prefix of every output file the tests create; each tab reads one subfolder under it, such as
     * VideoCutter for the cut tab.
     */
    static final String OUT = "TigerVideoCompressor/";

    /**
     * Clicks card 6, flushes the fragment transaction and the main looper, then takes the last
     * fragment the manager holds, relying on the newly added results fragment being last in that
     * list; the cast fails if any other fragment follows it.
     */
    static ResultFragment results(MainActivityJVC main) {
        main.findViewById(R.id.card_6).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        Host.idle();
        List<Fragment> list = main.getSupportFragmentManager().getFragments();
        return (ResultFragment) list.get(list.size() - 1);
    }

    /**
     * Switches the pager to page i without animation, takes that page's fragment view from the
     * adapter and waits until its text starts with first, then lays the view out so RecyclerView
     * rows exist for later getChildAt calls.
     */
    static View tab(ResultFragment rf, int i, String first) throws Exception {
        rf.pager.setCurrentItem(i, false);
        View v = ((ResultFragment.TabPagerAdapter) rf.pager.getAdapter()).getItem(i).getView();
        Host.waitFor(() -> Host.texts(v).startsWith(first));
        VideoListTest.layout(v);
        return v;
    }

    @Test
    public void tabsListTheOutputFoldersWarnWhenEmptyAndReloadOnRefresh() throws Exception {
        Host.setUp();
        Host.media(OUT + "Videocompressor/c1.mp4", "video", 1);
        File k1 = Host.media(OUT + "VideoCutter/k1.mp4", "video", 1);
        File k2 = Host.media(OUT + "VideoCutter/k2.mp4", "video", 2);
        // k1 is made one minute older than k2, so the cut tab lists k2 before k1, which both the
        // expected text and the playlist order below depend on.
        k1.setLastModified(k2.lastModified() - 60000);
        Host.media(OUT + "VideoToMP3/m1.mp3", "audio", 1);
        Host.media(OUT + "AudioCutter/a1.mp3", "audio", 1);
        // The trailing ffmpeg options limit the output to one frame, so s1.jpg is a single still
        // image.
        Host.media(OUT + "Screenshot/s1.jpg", "silent", 1, "-frames:v", "1", "-strict", "-1");
        MainActivityJVC main = VideoListTest.main();
        ResultFragment rf = results(main);
        // Page titles in pager order; texts holds the expected start of each page, where a row
        // joins name, duration, resolution and size with newlines, and the crop page shows the
        // empty message because no VideoCrop folder was written.
        String[] first = {"Video Compress", "Video Crop", "Video Cut", "Video to MP3", "Audio Cutter", "Screen Capture"};
        String[] texts = {"c1.mp4\n00:01\n320x240\n18.04 KB\n", "No files found\n", "k2.mp4\n00:02\n320x240\n34.17 KB\nk1.mp4\n",
                "m1.mp3\n", "a1.mp3\n", "s1.jpg\n"};
        for (int i = 0; i < 6; i++) {
            assertEquals(first[i], rf.pager.getAdapter().getPageTitle(i));
            tab(rf, i, texts[i]);
        }
        // Saves a rendering of the cut page as a PNG for visual checking.
        Host.png(tab(rf, 2, "k2"), new File("target-vlists/png/results-cut.png"));

        // The crop file is written only after its page has shown empty, so the new row can appear
        // only through the refresh listener.
        View crop = tab(rf, 1, "No files");
        Host.media(OUT + "VideoCrop/p1.mp4", "video", 1);
        SwipeRefreshLayout refresh = crop.findViewById(R.id.swiperefresh);
        // SwipeRefreshLayout keeps its listener in the private field mListener; it is read by
        // reflection so onRefresh runs directly, without a swipe gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
        Host.waitFor(() -> Host.texts(crop).startsWith("p1.mp4\n"));

        // A result row plays the folder's list from that row.
        ((RecyclerView) tab(rf, 2, "k2").findViewById(R.id.rv)).getChildAt(1).performClick();
        assertEquals(mp.video.videocutter.video.activity.ActivityVideoPlaybackJVC.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // Row 1 is k1, yet the handed-over playlist holds the whole folder in list order, k2 then
        // k1.
        assertEquals(Arrays.asList(k2.getPath(), k1.getPath()), MyApplication.instance.pendingPlaylist);
    }

    @Test
    public void longPressSelectsAndTheActionModeSharesOrDeletesTheSelection() throws Exception {
        Host.setUp();
        File k1 = Host.media(OUT + "VideoCutter/k1.mp4", "video", 1);
        File k2 = Host.media(OUT + "VideoCutter/k2.mp4", "video", 2);
        k1.setLastModified(k2.lastModified() - 60000);
        MainActivityJVC main = VideoListTest.main();
        ResultFragment rf = results(main);
        RecyclerView rv = tab(rf, 2, "k2").findViewById(R.id.rv);
        // The page fragment is cast to MediaListFragment to reach its action mode, callback and
        // adapter selection directly.
        MediaListFragment f = (MediaListFragment) ((ResultFragment.TabPagerAdapter) rf.pager.getAdapter()).getItem(2);

        // The long press on k2 starts the action mode, so the plain click on k1 adds it to the
        // selection instead of opening playback.
        rv.getChildAt(0).performLongClick();
        rv.getChildAt(1).performClick();
        Host.idle();
        assertTrue(rv.getChildAt(0).isSelected() && rv.getChildAt(1).isSelected());
        f.actionCallback.onActionItemClicked(f.actionMode, f.actionMode.getMenu().findItem(R.id.action_share));
        // The started intent carries the send intent in EXTRA_INTENT, as a chooser intent does.
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        // Streams keep list order, k2 before k1, and sharing ends the action mode and empties the
        // selection.
        assertEquals(Arrays.asList(Uri.fromFile(k2), Uri.fromFile(k1)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        assertNull(f.actionMode);
        assertEquals(0, f.adapter.selectedItems.size());

        // A long press on k1 alone starts a fresh single-item selection, so the delete prompt
        // names only k1.mp4.
        rv.getChildAt(1).performLongClick();
        f.actionCallback.onActionItemClicked(f.actionMode, f.actionMode.getMenu().findItem(R.id.action_delete));
        assertEquals("Delete \"k1.mp4\"?", VideoListTest.message(VideoListTest.dialog()));
        VideoListTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // After confirming, only k1 is gone from disk, and the list reloads to the single k2 row.
        assertTrue(k2.exists() && !k1.exists());
        Host.waitFor(() -> Host.texts(rv).equals("k2.mp4\n00:02\n320x240\n34.17 KB\n"));
    }

    @Test
    public void screenshotOpensThePreviewWhoseMenuInformsSharesRenamesAndDeletes() throws Exception {
        Host.setUp();
        File shot = Host.media(OUT + "Screenshot/s1.jpg", "silent", 1, "-frames:v", "1", "-strict", "-1");
        MainActivityJVC main = VideoListTest.main();
        ResultFragment rf = results(main);
        ((RecyclerView) tab(rf, 5, "s1.jpg").findViewById(R.id.rv)).getChildAt(0).performClick();
        // Robolectric records started activities without launching them, so the preview is built
        // here from the recorded intent, whose image_path extra holds the file path.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(shot.getPath(), open.getStringExtra("image_path"));
        ActivityScreeshotPreview preview = Robolectric.buildActivity(ActivityScreeshotPreview.class, open).setup().get();
        assertTrue(Host.texts(preview.getWindow().getDecorView()).contains("s1.jpg"));
        Host.png(preview.getWindow().getDecorView(), new File("target-vlists/png/screenshot-preview.png"));

        item(preview, R.id.menu_info);
        // The info dialog's message begins with the name and full location lines.
        assertTrue(VideoListTest.message(VideoListTest.dialog()).startsWith("Name : s1.jpg\nLocation : " + shot.getPath()));
        VideoListTest.dialog().dismiss();
        item(preview, R.id.menu_share);
        Intent send = shadowOf(preview).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));

        item(preview, R.id.menu_rename);
        // Only the base name is typed; the expected s2.jpg shows the preview keeps the extension
        // and the folder.
        VideoListTest.find(VideoListTest.dialog().getWindow().getDecorView(), EditText.class).setText("s2");
        VideoListTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        File renamed = new File(shot.getParentFile(), "s2.jpg");
        assertTrue(renamed.exists() && !shot.exists());
        ((RecyclerView) tab(rf, 5, "s2.jpg").findViewById(R.id.rv)).getChildAt(0).performClick();
        // The page reloads to the renamed file, and a fresh preview opened from its row carries
        // out the deletion.
        preview = Robolectric.buildActivity(ActivityScreeshotPreview.class, shadowOf(main).getNextStartedActivity()).setup().get();
        item(preview, R.id.menu_delete);
        VideoListTest.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(renamed.exists());
        // Once the only screenshot is deleted, the page must show the empty message.
        tab(rf, 5, "No files found\n");
    }

    /**
     * Taps image_more to open the overflow popup, then calls the latest popup's click listener
     * with the item for id rather than clicking a popup view, and flushes the looper so dialogs
     * and started activities exist before the caller checks them.
     */
    static void item(ActivityScreeshotPreview preview, int id) {
        preview.findViewById(R.id.image_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(id));
        Host.idle();
    }
}
