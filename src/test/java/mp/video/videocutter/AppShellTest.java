/*
 * Robolectric tests of the app shell: the permission launcher, the main activity's title and
 * overflow menu, the rate settings and the home cards that open library or result fragments. Most
 * tests call startMain, which follows the launcher's started intent into MainActivityJVC and idles
 * so posted work settles before anything is checked. The permission tests skip Host.setUp and
 * drive the launcher's dialogs and onRequestPermissionsResult by hand with request code 2424.
 * State carries between calls only through the Robolectric application, its shadows and the
 * default preferences.
 */
package mp.video.videocutter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.ListAdapter;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import app.audio.ui.LibraryFragment;
import app.audio.ui.ResultFragment;
import mp.video.videocutter.act.ActivityPermission;
import mp.video.videocutter.act.MainActivityJVC;
import rate.dialog.manager.RateManager;

/** Start, launcher, main menu, rate settings and the home cards (issues 2 and 3). */
@RunWith(RobolectricTestRunner.class)
public class AppShellTest {

    /**
     * Checks that the launcher started MainActivityJVC and finished itself. It then builds
     * MainActivityJVC from that same intent, so any extras in it reach the activity. The final
     * Host.idle lets posted work run before the caller inspects views.
     */
    private MainActivityJVC startMain() {
        Host.setUp();
        ActivityPermission launcher = Robolectric.buildActivity(ActivityPermission.class).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        assertEquals(MainActivityJVC.class.getName(), next.getComponent().getClassName());
        assertTrue(launcher.isFinishing());
        MainActivityJVC main = Robolectric.buildActivity(MainActivityJVC.class, next).setup().get();
        Host.idle();
        return main;
    }

    @Test
    public void launcherWithPermissionOpensHome() {
        MainActivityJVC main = startMain();
        // The "Home" title and the presence of card_7 show that the home screen was inflated.
        assertEquals("Home", main.getSupportActionBar().getTitle().toString());
        assertNotNull(main.findViewById(R.id.card_7));
    }

    @Test
    public void launcherWithoutPermissionAsksAndAllowLeadsToMain() {
        ActivityPermission launcher = Robolectric.buildActivity(ActivityPermission.class).setup().get();
        // The cast assumes the launcher's ask dialog is an androidx AlertDialog and is the most
        // recently shown dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button leads to the permission request; idling runs the click's posted work
        // before the request is checked.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Robolectric records the request twice: as the last requested permission and as a started
        // ACTION_REQUEST_PERMISSIONS intent.
        assertEquals(2424, shadowOf(launcher).getLastRequestedPermission().requestCode);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(launcher).getNextStartedActivity().getAction());

        // The permissions are granted in the shadow application before the result is delivered, so
        // any check the launcher makes then sees them granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ActivityPermission.permissions);
        // The results array has two entries, matched by position to
        // ActivityPermission.permissions.
        launcher.onRequestPermissionsResult(2424, ActivityPermission.permissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(MainActivityJVC.class.getName(), shadowOf(launcher).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedPermissionOffersSettings() {
        ActivityPermission launcher = Robolectric.buildActivity(ActivityPermission.class).setup().get();
        // The denial is delivered directly, without going through the ask dialog first.
        launcher.onRequestPermissionsResult(2424, ActivityPermission.permissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // After a denial, the positive button of the follow-up dialog opens the write-settings
        // screen, and the launcher finishes.
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", shadowOf(launcher).getNextStartedActivity().getAction());
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void mainMenuSharesLicencesAndLinks() {
        MainActivityJVC main = startMain();
        // onOptionsItemSelected is called directly with a RoboMenuItem that holds only the id; no
        // menu is inflated.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_sendapp));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Only the suffix of the shared text is checked: it must end with the app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=mp.video.videocutter"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_licence));
        AlertDialog licences = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter adapter = licences.getListView().getAdapter();
        // The licence list must have exactly 13 rows.
        assertEquals(13, adapter.getCount());
        StringBuilder all = new StringBuilder();
        // Each row is inflated with no recycled view, and its texts are appended, so one search
        // covers every row.
        for (int i = 0; i < adapter.getCount(); i++) {
            all.append(Host.texts(adapter.getView(i, null, licences.getListView())));
        }
        assertTrue(all.toString(), all.indexOf("EventBus") >= 0 && all.indexOf("AttributionPresenter") >= 0);

        // For more apps and the privacy policy, only the ACTION_VIEW action is checked, not the
        // target.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_moreapps));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_privacypolicy));
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
    }

    @Test
    public void rateDaysFromConfigDefaultsReachTheRateManager() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startMain();
        // Waits until min_rate_day is stored as 2 in the default preferences. A second
        // MainActivityJVC is then built, so that its startup reads the stored value into
        // RateManager.instance.
        Host.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getLong("min_rate_day", 0) == 2);
        Robolectric.buildActivity(MainActivityJVC.class).setup();
        assertEquals(2, RateManager.instance.installDaysThreshold);
    }

    @Test
    public void homeCardsOpenTheirScreens() {
        MainActivityJVC main = startMain();
        // cards and pages pair by index: card_4 opens a LibraryFragment with 3 tabs, and each
        // other card opens one with a single tab. card_6 is handled after the loop because it
        // opens a ResultFragment.
        int[] cards = {R.id.card_1, R.id.card_2, R.id.card_3, R.id.card_4, R.id.card_5, R.id.card_7};
        int[] pages = {1, 1, 1, 3, 1, 1};
        for (int i = 0; i < cards.length; i++) {
            main.findViewById(cards[i]).performClick();
            // Commits the transaction the click queued, so top() sees the new fragment.
            main.getSupportFragmentManager().executePendingTransactions();
            Host.idle();
            Fragment top = top(main);
            assertTrue(top instanceof LibraryFragment);
            assertEquals(pages[i], ((LibraryFragment) top).pager.getAdapter().getCount());
            // Back pops the library, leaving the home fragment tagged "myfragmenttag" on top for
            // the next card.
            main.getOnBackPressedDispatcher().onBackPressed();
            main.getSupportFragmentManager().executePendingTransactions();
            assertEquals("myfragmenttag", top(main).getTag());
        }
        main.findViewById(R.id.card_6).performClick();
        main.getSupportFragmentManager().executePendingTransactions();
        Host.idle();
        assertEquals(6, ((ResultFragment) top(main)).pager.getAdapter().getCount());
    }

    /**
     * Takes the last entry of getFragments as the topmost fragment, relying on the list order
     * following the order fragments were added; an empty list would throw.
     */
    private static Fragment top(MainActivityJVC main) {
        java.util.List<Fragment> list = main.getSupportFragmentManager().getFragments();
        return list.get(list.size() - 1);
    }
}
