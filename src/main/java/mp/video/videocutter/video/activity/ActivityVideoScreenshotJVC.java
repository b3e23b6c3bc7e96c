package mp.video.videocutter.video.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.audio.ui.ScreenshotListFragment;
import app.dialog.listener.ScreenshotDialogShowListener;
import app.dialog.listener.ScreenshotDismissListener;
import app.dialog.listener.ScreenshotExitListener;
import app.media.scan.AudioFileScanner;
import app.thumb.ThumbnailLoader;
import app.video.media.util.MediaFileUtils;

import com.admob.ads.FFmpegMeta;
import com.android.media.video.player.abMediaPlayer;

import lib.player.media.api.base.core.MediaPlayerControl;

import mp.video.videocutter.R;
import mp.video.videocutter.act.PermissionActivityWithEventBusJVC;
import mp.video.videocutter.video.widget.ABVideoView_xtract;
import mp.video.videocutter.widgets.cropview.window.VideoCropView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;

// Plays a video and saves the frame at the current position as an image in AppConfig.screenshotDir.
public class ActivityVideoScreenshotJVC extends PermissionActivityWithEventBusJVC implements MediaPlayerControl.OnPreparedListener, View.OnClickListener {

    // Message 2 moves the seek bar while playing, message 58 syncs the play icon with the player state.
    public final Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing()) return true;
            switch (msg.what) {
                case 2: {
                    updateSeekBar();
                    if (videoView.isPlaying()) {
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(2), 50);
                    }
                    break;
                }
                case 58: {
                    if (videoView == null) return true;
                    updatePlayIcon();
                    uiHandler.removeMessages(2);
                    uiHandler.sendEmptyMessage(2);
                    break;
                }
            }
            return true;
        }
    });

    public String inputPath;
    public long totalDuration;
    public int videoWidth;
    public int videoHeight;
    public boolean seekReady = false;

    public ImageView playButton;
    public ImageView captureButton;
    public ImageView screenshotView;
    public TextView positionText;
    public TextView durationText;
    public SeekBar seekBar;
    public VideoCropView cropView;
    public ABVideoView_xtract videoView;
    public ThumbnailLoader thumbLoader;

    @AfterPermissionGranted(123)
    private void loadVideoWithPermission() {
        if (hasStoragePermissions()) {
            try {
                loadVideo(inputPath);
                adsHelper.refresh(false, true, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            requestStoragePermissions();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.ui_bg_end));
        getWindow().setStatusBarColor(getResources().getColor(R.color.ui_bg_start));
        setContentView(R.layout.jvc_a_video_screenshot);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.screen_capture));
        inputPath = MediaFileUtils.getVideoPathFromIntent(this);

        thumbLoader = new ThumbnailLoader();
        thumbLoader.context = this;

        abMediaPlayer.loadLibraries(null);
        cropView = (VideoCropView) findViewById(R.id.cropvideoview);
        cropView.setEnabled(false);
        positionText = (TextView) findViewById(R.id.txt_start);
        durationText = (TextView) findViewById(R.id.txt_end);
        screenshotView = (ImageView) findViewById(R.id.img_screenshot);
        (playButton = (ImageView) findViewById(R.id.player_overlay_play)).setOnClickListener(this);
        (captureButton = (ImageView) findViewById(R.id.btn_capture)).setOnClickListener(this);
        seekBar = (SeekBar) findViewById(R.id.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                if (fromUser) {
                    seekTo(progress);
                    positionText.setText(AudioFileScanner.formatPosition(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
                pausePlayback();
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        videoView = new ABVideoView_xtract(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        videoView.setLayoutParams(params);
        cropView.attachVideoView(videoView);
        videoView.onPreparedListener = this;
        loadVideoWithPermission();
        adsHelper.load();
    }

    @Override
    public void onPrepared(MediaPlayerControl mp) {
        seekReady = true;
    }

    public final void loadVideo(String path) {
        if (videoView == null || path == null) return;
        seekReady = false;
        videoView.setVideoPath(path);
        FFmpegMeta metadata = new FFmpegMeta();
        metadata.setDataSource(path);
        totalDuration = Long.parseLong(metadata.extractMeta("duration"));
        videoWidth = Integer.parseInt(metadata.extractMeta("video_width"));
        videoHeight = Integer.parseInt(metadata.extractMeta("video_height"));
        int rotation = 0;
        try {
            rotation = Integer.parseInt(metadata.extractMeta("rotate"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        cropView.setVideoSize(videoWidth, videoHeight, rotation);
        metadata.release();
        seekBar.setMax((int) totalDuration);
        seekBar.setProgress(0);
        positionText.setText(AudioFileScanner.formatPosition(0));
        durationText.setText(AudioFileScanner.formatPosition(totalDuration));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_overlay_play: {
                if (videoView.mediaPlayer == null) return;
                if (videoView.isPlaying()) {
                    pausePlayback();
                } else {
                    videoView.start();
                }
                break;
            }
            case R.id.btn_capture: {
                if (videoView.mediaPlayer == null) return;
                long positionMs = videoView.getCurrentPosition();
                thumbLoader.new ScreenshotTask(screenshotView, this, positionMs * 1000, videoWidth, videoHeight).execute(inputPath);
                break;
            }
        }
    }

    public final void confirmExit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.are_you_sure));
        builder.setMessage(getString(R.string.ne_exit_screenshot));
        builder.setPositiveButton(android.R.string.ok, new ScreenshotExitListener(this));
        builder.setNegativeButton(android.R.string.cancel, new ScreenshotDismissListener(this));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new ScreenshotDialogShowListener(this, dialog));
        dialog.show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (isFinishing() || event == null) return;
        if (event.equals("com.android.vid.playstate")) {
            uiHandler.removeMessages(58);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(58), 300);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.jvc_menu_vid_screenshot, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                confirmExit();
                return true;
            }
            case R.id.action_output: {
                try {
                    new ScreenshotListFragment().show(getSupportFragmentManager(), "screenshotfrag");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (videoView != null) {
            videoView.resume();
            videoView.pause();
        }
        uiHandler.removeMessages(58);
        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(58), 300);
    }

    @Override
    public void onStop() {
        super.onStop();
        pausePlayback();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        uiHandler.removeCallbacksAndMessages(null);
        try {
            if (videoView != null) {
                videoView.stopPlayback();
                videoView.release(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void updatePlayIcon() {
        playButton.setImageResource(videoView.isPlaying() ? R.drawable.ic_vdo_pause : R.drawable.ic_vdo_play);
    }

    public final void updateSeekBar() {
        if (!seekReady || videoView.mediaPlayer == null || videoView.playerState == 0) return;
        long position = videoView.getCurrentPosition();
        seekBar.setProgress((int) position);
        positionText.setText(AudioFileScanner.formatPosition(position));
    }

    public final void seekTo(long position) {
        if (videoView.mediaPlayer != null) {
            videoView.seekTo(position);
        }
    }

    public final void pausePlayback() {
        if (videoView != null && videoView.mediaPlayer != null) {
            videoView.pause();
            uiHandler.removeMessages(2);
        }
    }
}
