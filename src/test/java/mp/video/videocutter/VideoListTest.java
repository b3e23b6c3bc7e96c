/*
 * Robolectric tests that seed media files through Host, start the main activity and open a video
 * list from one of its home cards, then check the rows, each row's popup menu and the
 * storage-access route taken when a delete cannot be done. The helpers are called in a fixed
 * order: main() builds the activity, open() clicks a card and digs the VideoFragment out of the
 * LibraryFragment, and menu() and assertStarted() act on that list. The list is laid out by hand
 * at 480x800 so that its rows exist as child views. Each check that reads a started intent
 * consumes it from Robolectric's queue, so the checks must follow the order in which the app
 * started the activities.
 */
package mp.video.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import app.audio.ui.LibraryFragment;
import app.audio.ui.VideoFragment;
import app.video.cutter.files.storage.StorageAccessManager;
import mp.video.videocutter.act.ActivityFileAccess;
import mp.video.videocutter.act.MainActivityJVC;

/** Issue 4: the device's video list (cards 1, 2, 3, 5, 7), its row click, row menu and the storage-access route. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListTest {

    /**
     * Host.setUp() runs before the activity is built, so whatever it prepares is in place when the
     * activity starts. Host.idle() then runs after setup() has taken it through create, start and
     * resume.
     */
    static MainActivityJVC main() {
        Host.setUp();
        MainActivityJVC main = Robolectric.buildActivity(MainActivityJVC.class).setup().get();
        Host.idle();
        return main;
    }

    /**
     * executePendingTransactions makes the card's fragment transaction happen now. The newest
     * fragment in the support manager is then cast to LibraryFragment, and its first child to
     * VideoFragment. A card that opened anything else fails here with a ClassCastException. The
     * wait needs the adapter count to equal rows exactly, so a seeded file missing from the list,
     * or an extra one, keeps the condition false.
     */
    static VideoFragment open(MainActivityJVC main, int card, int rows) throws Exception {
        main.findViewById(card).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        Host.idle();
        List<Fragment> list = main.getSupportFragmentManager().getFragments();
        LibraryFragment lib = (LibraryFragment) list.get(list.size() - 1);
        VideoFragment f = (VideoFragment) lib.getChildFragmentManager().getFragments().get(0);
        Host.waitFor(() -> f.adapter.getItemCount() == rows);
        layout(f.recyclerView);
        return f;
    }

    /**
     * A RecyclerView makes no child views until it is measured and laid out. This fixed 480x800
     * pass lets getChildAt(i) return the rows that fit on that screen.
     */
    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    /**
     * The list is laid out again first because rename or delete may have changed it since the last
     * pass. The row index counts laid-out children, so it matches the adapter position only while
     * the list is scrolled to the top. The popup is never shown or tapped: its item listener is
     * called directly with the item found by id.
     */
    static void menu(RecyclerView rv, int row, int item) {
        layout(rv);
        rv.getChildAt(row).findViewById(R.id.img_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Host.idle();
    }

    /**
     * This is the most recent dialog Robolectric saw, cast to the androidx AlertDialog. A platform
     * dialog shown last would throw a ClassCastException here.
     */
    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * This is a depth-first, pre-order search that returns the first match, including v itself, or
     * null. For a view that is not a ViewGroup the loop condition is false at once, so it runs
     * zero times.
     */
    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T t = find(((ViewGroup) v).getChildAt(i), type);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * getNextStartedActivity removes the intent it returns, so two calls in a row check two
     * different starts. The file is matched by its path in the "path" string extra.
     */
    static void assertStarted(Activity from, Class<?> editor, File file) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(editor.getName(), next.getComponent().getClassName());
        assertEquals(file.getPath(), next.getStringExtra("path"));
    }

    @Test
    public void listShowsVideosAndRowOpensTheEditorOfTheCard() throws Exception {
        // The last argument lines up with the durations expected below: 2 gives 00:02 and 3 gives
        // 00:03.
        Host.media("Movies/alpha.mp4", "video", 2);
        File b = Host.media("DCIM/beta.mp4", "silent", 3);
        // Beta is dated five days back while alpha stays current. The checks below expect the new
        // mark on alpha's row 0 and no mark on beta's row 1.
        b.setLastModified(System.currentTimeMillis() - 5L * 24 * 3600 * 1000);
        MainActivityJVC main = main();
        VideoFragment f = open(main, R.id.card_2, 2);
        RecyclerView rv = f.recyclerView;
        // Each row adds four newline-ended texts: name, duration, resolution and size.
        assertEquals("alpha.mp4\n00:02\n320x240\n34.17 KB\nbeta.mp4\n00:03\n320x240\n22.58 KB\n", Host.texts(rv));
        assertEquals(View.VISIBLE, rv.getChildAt(0).findViewById(R.id.img_new).getVisibility());
        assertEquals(View.GONE, rv.getChildAt(1).findViewById(R.id.img_new).getVisibility());
        ImageView cover = rv.getChildAt(1).findViewById(R.id.img_cover);
        // The cast runs inside the condition, so a cover that is still null or not a
        // BitmapDrawable makes the lambda throw rather than return false.
        Host.waitFor(() -> ((BitmapDrawable) cover.getDrawable()).getBitmap() != null);
        Host.png(main.getWindow().getDecorView(), new File("target-vlists/png/video-list.png"));

        // The two arrays pair up by index, so card_1 goes with the crop editor and card_7 with the
        // screenshot editor. Each pass clicks row 1, which is beta's row.
        int[] cards = {R.id.card_1, R.id.card_2, R.id.card_3, R.id.card_5, R.id.card_7};
        Class<?>[] editors = {mp.video.videocutter.video.activity.ActivityVideoCropJVC.class,
                mp.video.videocutter.video.activity.ActivityVideoCutterJVC.class,
                mp.video.videocutter.video.activity.ActivityVideoToMP3JVC.class,
                mp.video.videocutter.video.activity.ActivityVideoCompressJVC.class,
                mp.video.videocutter.video.activity.ActivityVideoScreenshotJVC.class};
        // This leaves the list opened above, so every pass of the loop starts from the home screen
        // and ends with its own back press.
        main.getOnBackPressedDispatcher().onBackPressed();
        for (int i = 0; i < cards.length; i++) {
            open(main, cards[i], 2).recyclerView.getChildAt(1).performClick();
            assertStarted(main, editors[i], b);
            main.getOnBackPressedDispatcher().onBackPressed();
        }
    }

    @Test
    public void rowMenuPlaysSharesOpensEditorsShowsInfoRenamesAndDeletes() throws Exception {
        File a = Host.media("Movies/alpha.mp4", "video", 2);
        File b = Host.media("DCIM/beta.mp4", "silent", 3);
        // Beta is one minute older than alpha, which puts alpha at row 0 and beta at row 1. Every
        // row index in this test relies on that order.
        b.setLastModified(a.lastModified() - 60000);
        MainActivityJVC main = main();
        RecyclerView rv = open(main, R.id.card_2, 2).recyclerView;

        menu(rv, 1, R.id.menu_play);
        assertEquals(mp.video.videocutter.video.activity.ActivityVideoPlaybackJVC.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The pending playlist must hold beta's path alone.
        assertEquals(Arrays.asList(b.getPath()), MyApplication.instance.pendingPlaylist);
        menu(rv, 1, R.id.menu_share);
        Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(b), send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The menu items run in a different order from the cards. Each must start its editor with
        // beta's path.
        int[] items = {R.id.menu_vidcut, R.id.menu_vidtomp3, R.id.menu_videocompress, R.id.menu_videocrop};
        Class<?>[] editors = {mp.video.videocutter.video.activity.ActivityVideoCutterJVC.class,
                mp.video.videocutter.video.activity.ActivityVideoToMP3JVC.class,
                mp.video.videocutter.video.activity.ActivityVideoCompressJVC.class,
                mp.video.videocutter.video.activity.ActivityVideoCropJVC.class};
        for (int i = 0; i < items.length; i++) {
            menu(rv, 1, items[i]);
            assertStarted(main, editors[i], b);
        }

        menu(rv, 0, R.id.menu_info);
        String info = message(dialog());
        // The Date line is left unchecked between these two assertions. Passing info as the
        // message shows the whole text when either assertion fails.
        assertTrue(info, info.startsWith("Name : alpha.mp4\nLocation : " + a.getPath() + "\nSize : 34.17 KB\nDate : "));
        assertTrue(info, info.endsWith("\nDuration : 00:02\nResolution : 320x240"));
        dialog().dismiss();

        menu(rv, 0, R.id.menu_rename);
        EditText input = find(dialog().getWindow().getDecorView(), EditText.class);
        // The rename field is prefilled with the name without its extension. Typing "gamma" must
        // give gamma.mp4 in the same folder, with alpha.mp4 gone.
        assertEquals("alpha", input.getText().toString());
        input.setText("gamma");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        File renamed = new File(a.getParentFile(), "gamma.mp4");
        assertTrue(renamed.exists() && !a.exists());
        Host.waitFor(() -> Host.texts(rv).startsWith("gamma.mp4\n"));

        menu(rv, 1, R.id.menu_delete);
        // The confirmation quotes the file name inside double quotes.
        assertEquals("Delete \"beta.mp4\"?", message(dialog()));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertFalse(b.exists());
        Host.waitFor(() -> rv.getAdapter().getItemCount() == 1);
    }

    @Test
    public void deleteWithoutAccessAsksForTheFolderAndListsReloadAfterwards() throws Exception {
        File gone = Host.media("Gone/old.mp4", "video", 1);
        MainActivityJVC main = main();
        VideoFragment f = open(main, R.id.card_2, 1);
        // The folder disappears from under the list (an unmounted card): the app cannot write there.
        gone.delete();
        // File.delete removes a directory only when it is empty, so the file has to go first.
        gone.getParentFile().delete();
        menu(f.recyclerView, 0, R.id.menu_delete);
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        Intent access = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityFileAccess.class.getName(), access.getComponent().getClassName());

        // A new file is created before access is granted. The reloaded list must then show it in
        // place of the vanished old.mp4.
        Host.media("Movies/new.mp4", "video", 1);
        // The activity is built from the intent the app started, so it gets the same extras.
        ActivityFileAccess activity = Robolectric.buildActivity(ActivityFileAccess.class, access).setup().get();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        // %3A is the percent-encoded ':', so this tree URI names primary:Gone, the folder the test
        // removed.
        Intent granted = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AGone"));
        // This delivers RESULT_OK and the tree URI to the activity, as a user's pick in the folder
        // picker would.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, granted);
        Host.idle();
        assertTrue(activity.isFinishing());
        // Both parts must hold: exactly one item, and its title is new.mp4.
        Host.waitFor(() -> f.adapter.getItemCount() == 1 && f.adapter.mediaList.get(0).title.equals("new.mp4"));
        assertTrue(new StorageAccessManager(main).hasAccess(gone));
    }
}
