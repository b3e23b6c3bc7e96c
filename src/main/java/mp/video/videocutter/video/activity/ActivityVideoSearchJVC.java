/*
 * Hosts the video search screen. On creation it colours the system bars, loads jvc_a_video_search,
 * reads the search mode from the launching intent and installs the toolbar as an up-enabled action
 * bar with an empty title. It then makes the status bar translucent and pads the content by the
 * system bar insets. The ads helper is refreshed at the end of creation and again on every
 * configuration change.
 */
package mp.video.videocutter.video.activity;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.WindowManager;

import androidx.appcompat.widget.Toolbar;

import app.media.file.AppConfig;

import mp.video.videocutter.R;
import mp.video.videocutter.act.ActivityAdsJVC;

/**
 * Contains the fragment for searching videos.
 */
public class ActivityVideoSearchJVC extends ActivityAdsJVC {

	public SystemBarTintManager tintManager;
	/**
	 * Defaults to 3 but is overwritten in onCreate from the intent's AppConfig.modeKey extra; the
	 * search fragment copies it into its adapter.
	 */
	public int searchType = 3;

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		adsHelper.refresh(false, true, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyWindowColors();


		setContentView(R.layout.jvc_a_video_search);

		// The launching intent must carry extras, or getExtras returns null and this throws; a
		// missing key reads as 0.
		searchType = getIntent().getExtras().getInt(AppConfig.modeKey);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setElevation(0);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		setTitle("");
		try {

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			tintManager = new SystemBarTintManager(this);
			tintManager.setStatusBarTintEnabled(true);
			tintManager.setNavigationBarTintEnabled(true);

			SystemBarTintManager.SystemBarConfig config = tintManager.getConfig();
			// Padding by the tint manager's insets keeps the layout from being drawn under the
			// translucent status bar and the navigation bar; the left padding stays 0.
			findViewById(android.R.id.content).setPadding(
					0,
					config.getPixelInsetTop(false),
					config.getPixelInsetRight(),
					config.getPixelInsetBottom()

			);
		} catch (Exception e) {
			e.printStackTrace();
		}
		adsHelper.refresh(false, true, true);
	}

	public void applyWindowColors() {
        // Tint the navigation and status bars.
        getWindow().setNavigationBarColor(getResources().getColor(R.color.ui_bg_end));
        getWindow().setStatusBarColor(getResources().getColor(R.color.ui_bg_start));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case android.R.id.home:
				// Up finishes the activity; the event still goes on to the superclass.
				finish();
				break;
		}

		return super.onOptionsItemSelected(item);
	}
}
