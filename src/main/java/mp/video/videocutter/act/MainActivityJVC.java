/*
 * Runs the main screen. On creation it sets the bar colours and layout, loads ads, configures the
 * rate prompt, asks for storage permission and starts a remote config fetch. Storage permission
 * gates the fragment lookup and ad refresh in SDPermissionReq, and it also gates every toolbar
 * menu action. Request code 123 links requestStoragePermissions to the @AfterPermissionGranted
 * method, so a grant runs that method again. The fragment found there is removed in onPause only
 * when the activity is finishing, and each resume resets the toolbar title to the home string.
 */
package mp.video.videocutter.act;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import rate.dialog.manager.OnRateButtonClickListener;
import rate.dialog.manager.RateManager;

import com.franmontiel.attributionpresenter.AttributionPresenter;
import com.franmontiel.attributionpresenter.entities.Attribution;
import com.franmontiel.attributionpresenter.entities.Library;
import com.franmontiel.attributionpresenter.entities.License;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;

import app.listeners.RemoteConfigLoadListener;

import mp.video.videocutter.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;

/**
 * Shared state: fragment is set only by SDPermissionReq, and preferences and toolbar are set only
 * in onCreate, so other methods depend on onCreate having run first.
 */
public class MainActivityJVC extends PermissionActivityWithEventBusJVC {
    public Fragment fragment;
    public SharedPreferences preferences;

    public Toolbar toolbar;

    /**
     * EasyPermissions calls this again once request 123 is granted, so it serves both as the first
     * check from onCreate and as the after-grant step. Without permission it requests again
     * instead of doing the work. With permission, an exception from the lookup or the ad refresh
     * is printed and swallowed rather than crashing onCreate.
     */
    @AfterPermissionGranted(123)
    public void SDPermissionReq() {
        if (hasStoragePermissions()) {
            try {
                // Yields null when no fragment carries this tag, and onPause guards against that
                // null.
                fragment = getSupportFragmentManager().findFragmentByTag("myfragmenttag");

                adsHelper.refresh(false, true, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            requestStoragePermissions();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs only when the activity handles a configuration change itself rather than being
        // recreated; ads are refreshed with the same flags used after a permission grant.
        adsHelper.refresh(false,true,true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.ui_bg_end));
        getWindow().setStatusBarColor(getResources().getColor(R.color.ui_bg_start));
        setContentView(R.layout.jvc_a_main);
        // Finish when the package name hash does not match the expected one
        if (getPackageName().hashCode() != -62774692) {
            finish();
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        adsHelper.load();

        // Rate prompt configuration
        RateManager manager = RateManager.with(this);
        // The stored value is read as a long and narrowed to int, and a missing key gives 0; for
        // example, a stored 3 becomes an install threshold of 3.
        manager.installDaysThreshold = (int) preferences.getLong("min_rate_day", 0L);
        manager.launchTimesThreshold = 0;
        manager.remindDaysThreshold = 2;
        manager.showNeutralButton = false;
        manager.eventIntervalMillis = 20000L;
        manager.debug = false;
        // Empty listener, so a rate button tap triggers no further work in this activity.
        manager.clickListener = new OnRateButtonClickListener() {
            @Override
            public void onClickButton(int rate) {
            }
        };
        manager.monitor();

        // Placed after adsHelper.load(), because the granted branch of SDPermissionReq refreshes
        // ads through adsHelper.
        SDPermissionReq();


        // Any exception while setting up remote config is printed and ignored so the screen still
        // opens. Defaults from the XML resource are set before fetchAndActivate, and
        // RemoteConfigLoadListener receives this activity and the config instance when the fetch
        // completes.
        try {
            FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
            FirebaseRemoteConfigSettings mFirebaseRemoteConfigSettings = new FirebaseRemoteConfigSettings.Builder().build();
            mFirebaseRemoteConfig.setConfigSettingsAsync(mFirebaseRemoteConfigSettings);
            mFirebaseRemoteConfig.setDefaults(R.xml.config_def);
            mFirebaseRemoteConfig.fetchAndActivate().addOnCompleteListener(new RemoteConfigLoadListener(this,mFirebaseRemoteConfig));
        } catch (Exception e) {
            e.printStackTrace();
        }

        // getSupportActionBar() is non-null here only because setSupportActionBar ran earlier in
        // this method.
        getSupportActionBar().setTitle(getResources().getString(R.string.home));

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.jvc_main, menu);
        return true;
    }

    /**
     * Receives String events on the main thread through EventBus. The null check is needed because
     * switching on a null String throws NullPointerException, and MERGE_COUNT is matched but takes
     * no action.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null){
            switch (event) {
                case "MERGE_COUNT":
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection

        if (!hasStoragePermissions()) {
            // Every menu item, including share and the link items, is blocked until storage is
            // granted; returning true marks the tap as consumed, so super is never reached.
            requestStoragePermissions();
            return true;
        }

        int id = item.getItemId();
        // Share sends a plain-text store link built from this app's package name through
        // ACTION_SEND.
        if (id == R.id.action_sendapp) {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" + getPackageName());
            sendIntent.setType("text/plain");
            startActivity(sendIntent);
            return true;
        } else if (id == R.id.action_licence) {
            {
                // Lists the attribution library itself plus the listed bundled library entries,
                // shown in a dialog whose adapter rows have a null click listener.
                AttributionPresenter attributionPresenter = new AttributionPresenter.Builder(this)
                        .addAttributions(
                                new Attribution.Builder("AttributionPresenter")
                                        .addCopyrightNotice("Copyright 2017 Alex Sample")
                                        .addLicense(License.APACHE)
                                        .setWebsite("https://github.com/alexsample/AttributionPresenter")
                                        .build()
                        )
                        /* Add some known libraries */
                        .addAttributions(
                                Library.EVENT_BUS, Library.AUDIO_TAGGER, Library.RIPPLE_BG,
                                Library.IMAGE_LOADER, Library.COMMON_IO, Library.PERMISSION,
                                Library.RINGDROID, Library.RIPPLE, Library.FFMPEG,
                                Library.LIBMP3LAME, Library.WAVELOADINGVIEW, Library.ANDROID
                        )
                        .build();

                new AlertDialog.Builder(this)
                        .setTitle("Open Source Libraries")
                        .setAdapter(attributionPresenter.getAdapter(), null)
                        .show();
            }
            return true;
        } else if (id == R.id.action_moreapps) {
            // A failure to start the viewer, such as no app being able to open the link, is
            // swallowed silently, whereas the policy branch below prints it.
            try {
                Intent openLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=SampleStudio"));
                startActivity(openLink);
            } catch (Exception e) {
            }
            return true;
        } else if (id == R.id.action_privacypolicy) {
            try {
                Intent policyIntent = new Intent(Intent.ACTION_VIEW);
                String url = "https://policy.example/2021/09/this-agreement-is-legal-agreement.html";
                policyIntent.setData(Uri.parse(url));
                startActivity(policyIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return true;
        }
        // Unmatched ids fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }





    @Override
    public void onPause() {
        // Removes the fragment only when the activity is going away for good, not on an ordinary
        // pause. fragment is still null if SDPermissionReq never ran with permission or found no
        // tagged fragment.
        if (isFinishing()) {
            if (fragment != null) {
                getSupportFragmentManager()
                        .beginTransaction()
                        .remove(fragment)
                        .commit();
            }
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        String title = getResources().getString(R.string.home);
        // Resets the title on every return to the screen, setting it on the toolbar directly
        // rather than through the action bar as onCreate does.
        toolbar.setTitle(title);
    }

}
