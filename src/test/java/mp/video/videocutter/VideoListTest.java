package mp.video.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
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

import app.audio.ui.LibraryFragment;
import app.audio.ui.VideoFragment;
import mp.video.videocutter.act.MainActivityJVC;

/** Issue 4: the device's video list, its row click and row menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoListTest {

    static VideoFragment open(MainActivityJVC main, int card) {
        main.findViewById(card).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        Host.idle();
        java.util.List<Fragment> list = main.getSupportFragmentManager().getFragments();
        LibraryFragment lib = (LibraryFragment) list.get(list.size() - 1);
        return (VideoFragment) lib.getChildFragmentManager().getFragments().get(0);
    }

    static void layout(View v) {
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
    }

    static void menu(MainActivityJVC main, RecyclerView rv, int row, int item) {
        layout(rv);
        rv.getChildAt(row).findViewById(R.id.img_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        Host.idle();
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        }
        return null;
    }

    @Test
    public void rowMenu() throws Exception {
        Host.setUp();
        File a = Host.media("Movies/alpha.mp4", "video", 2);
        File b = Host.media("DCIM/beta.mp4", "silent", 3);
        b.setLastModified(System.currentTimeMillis() - 5L * 24 * 3600 * 1000);
        MainActivityJVC main = Robolectric.buildActivity(MainActivityJVC.class).setup().get();
        Host.idle();
        VideoFragment f = open(main, R.id.card_2);
        Host.waitFor(() -> f.adapter.getItemCount() == 2, 20000);
        RecyclerView rv = f.recyclerView;
        int[] items = {R.id.menu_play, R.id.menu_share, R.id.menu_vidcut, R.id.menu_vidtomp3, R.id.menu_videocompress, R.id.menu_videocrop};
        for (int item : items) {
            menu(main, rv, 1, item);
            Intent next = shadowOf(main).getNextStartedActivity();
            System.out.println(next + " " + next.getExtras() + " " + MyApplication.instance.pendingPlaylist);
        }
        menu(main, rv, 0, R.id.menu_info);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("INFO " + ((TextView) d.findViewById(android.R.id.message)).getText());
        d.dismiss();
        menu(main, rv, 0, R.id.menu_rename);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = find(d.getWindow().getDecorView(), EditText.class);
        System.out.println("RENAME " + input.getText());
        input.setText("gamma");
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> f.adapter.getItemCount() == 2 && f.adapter.mediaList.get(0).title.equals("gamma.mp4"), 20000);
        System.out.println("after rename " + new File(a.getParentFile(), "gamma.mp4").exists() + a.exists());
        menu(main, rv, 1, R.id.menu_delete);
        d = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("DEL " + ((TextView) d.findViewById(android.R.id.message)).getText());
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> f.adapter.getItemCount() == 1, 20000);
        System.out.println("after del " + b.exists());
        Host.png(main.getWindow().getDecorView(), new File("/tmp/vl/list2.png"));
    }
}
