/*
 * Shows one image file, whose path comes from the "image_path" intent extra, and offers rename,
 * info, delete and share actions on it through a popup menu. onCreate resolves the path once into
 * imageFile, and the menu handler reuses that field, so menu actions depend on creation having
 * run. The file operations themselves are handed to AudioFileScanner and MediaFileUtils.
 */
package mp.video.videocutter.video.activity;

import app.media.scan.AudioFileScanner;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import app.video.media.util.MediaFileUtils;

import java.io.File;
import java.util.ArrayList;

import mp.video.videocutter.R;
import mp.video.videocutter.act.PermissionActivityWithEventBusJVC;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ActivityScreeshotPreview extends PermissionActivityWithEventBusJVC
		implements PopupMenu.OnMenuItemClickListener {

	public static final int defaultCode = 0;

	public String imagePath;
	public ImageView previewImage;

	public TextView titleView;
	public ImageView moreButton;

	public File imageFile;


	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int color = getResources().getColor(R.color.ui_bg_start);
		getWindow().setNavigationBarColor(color);
		getWindow().setStatusBarColor(color);
		setContentView(R.layout.jvc_screenshot_preview);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle(getResources().getString(R.string.screen_capture));

		// The extra is required: if it is absent this is null, and building the File from null
		// throws NullPointerException before any view is filled.
		imagePath = getIntent().getStringExtra("image_path");
		previewImage = (ImageView) findViewById(R.id.screen_shot_preview);
		titleView = findViewById(R.id.imagetitle);
		moreButton = findViewById(R.id.image_more);

		imageFile = new File(imagePath);
		// If the file is missing, the image view stays empty but the title still shows the file
		// name.
		if (imageFile.exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
			previewImage.setImageBitmap(bitmap);
		}
		titleView.setText(imageFile.getName());

		moreButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PopupMenu popup = new PopupMenu(ActivityScreeshotPreview.this, v);
				popup.setOnMenuItemClickListener(ActivityScreeshotPreview.this);
				popup.inflate(R.menu.jvc_image_context_list);
				popup.show();
			}
		});

	}

	@Override
	public boolean onMenuItemClick(MenuItem item) {
		try {
			// The delete helper takes a list, so the single path is wrapped in a one-element list.
			ArrayList imagePaths = new ArrayList();
			imagePaths.add(imageFile.getPath());
			switch (item.getItemId()) {

				case R.id.menu_rename:
					AudioFileScanner.renameFile(this, imageFile.getPath());
					break;
				case R.id.menu_info:
					MediaFileUtils.showFileInfo(this, imageFile);
					break;
				case R.id.menu_delete:
					AudioFileScanner.deleteFiles(this, imagePaths);
					break;
				case R.id.menu_share:
					MediaFileUtils.shareFile(this, imageFile);
					break;
			}

		} catch (Exception e) {
			// Any exception from a helper is printed and swallowed, so a failed action does not
			// crash the activity.
			e.printStackTrace();
		}
		// Returns false for every item, including the handled ones, so the click is not reported
		// as consumed.
		return false;
	}

	/**
	 * Receives string events from the event bus on the main thread, and a null message is ignored.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(String msg) {
		if (msg != null) {
			if (msg.equals("MERGE_COUNT")) {

			}
		}
	}

}
