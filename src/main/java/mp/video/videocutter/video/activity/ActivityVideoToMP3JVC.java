package mp.video.videocutter.video.activity;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

import app.adapters.SpinnerAdapter;
import app.audio.ui.AudioResultSheet;
import app.dialog.listener.Mp3BitrateConfirmListener;
import app.dialog.listener.Mp3CancelListener;
import app.dialog.listener.Mp3DialogShowListener;
import app.dialog.listener.Mp3DismissListener;
import app.dialog.listener.Mp3ExitListener;
import app.dialog.listener.Mp3FormatListener;
import app.media.file.AppConfig;
import app.media.file.MediaUtils;
import app.media.scan.AudioFileScanner;
import app.model.Label;
import app.video.media.util.MediaFileUtils;

import com.admob.ads.CmdService;
import com.admob.ads.FFmpegMeta;
import com.admob.ads.ServiceUtils;
import com.android.media.video.player.abMediaPlayer;

import lib.player.media.api.base.core.MediaPlayerControl;

import mp.video.videocutter.MyApplication;
import mp.video.videocutter.R;
import mp.video.videocutter.act.PermissionActivityWithEventBusJVC;
import mp.video.videocutter.video.widget.ABVideoView_xtract;
import mp.video.videocutter.widgets.VideoTimelinePlayViewZoom;
import mp.video.videocutter.widgets.cropview.window.VideoCropView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import pub.devrel.easypermissions.AfterPermissionGranted;

// Extracts the audio of the selected part of a video into AppConfig.videoToMp3Dir (MP3 through LAME, or AAC).
public class ActivityVideoToMP3JVC extends PermissionActivityWithEventBusJVC implements ServiceConnection, MediaPlayerControl.OnPreparedListener, View.OnClickListener {
    // Message 2 refreshes the playhead while playing, message 58 syncs the play icon with the player state.
    public final Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages that arrive after the activity starts finishing are dropped, so nothing
            // touches views that are being torn down.
            if (isFinishing()) return true;
            switch (msg.what) {
                case 2: {
                    if (updateTimelinePosition() != -1) {
                        // Playhead refresh loop: it reschedules itself every 50 ms until
                        // updateTimelinePosition returns -1, which happens when the right handle
                        // is reached.
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(2), 50);
                    }
                    break;
                }
                case 58: {
                    if (videoView == null) return true;
                    updatePlayIcon();
                    // Drop any pending refresh before restarting it, so only one 50 ms loop runs
                    // at a time.
                    uiHandler.removeMessages(2);
                    if (videoView.isPlaying()) {
                        uiHandler.sendEmptyMessage(2);
                    }
                    break;
                }
            }
            return true;
        }
    });

    // Chosen in the format dialog (Mp3FormatListener, Mp3BitrateConfirmListener).
    public String outputFormat = "MP3";
    public String bitrateMode = "CBR";
    public String bitrate = "192k";
    public int qualityLevel = 5;
    public Thread processor;

    public String inputPath;
    public String outputPath;
    public long totalDuration;
    public long startPosition = 0;
    public long endPosition = 0;
    public boolean hasChanges = false;
    public boolean seekReady = false;
    public boolean pendingStart = false;

    public ImageView playButton;
    public Button convertButton;
    public TextView startText;
    public TextView endText;
    public TextView lengthText;
    public TextView progressText;
    public ProgressBar progressBar;
    public VideoCropView cropView;
    public VideoTimelinePlayViewZoom timelineView;
    public ABVideoView_xtract videoView;
    public ServiceUtils.ServiceToken serviceToken;
    public CmdService cmdService;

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
        // The screen stays on while previewing or converting.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.ui_bg_end));
        getWindow().setStatusBarColor(getResources().getColor(R.color.ui_bg_start));
        setContentView(R.layout.jvc_a_video_mp3);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.videotomp3));
        // This may be null; loadVideo then returns without doing anything.
        inputPath = MediaFileUtils.getVideoPathFromIntent(this);

        abMediaPlayer.loadLibraries(null);
        cropView = (VideoCropView) findViewById(R.id.cropvideoview);
        cropView.setEnabled(false);
        startText = (TextView) findViewById(R.id.txt_start);
        endText = (TextView) findViewById(R.id.txt_end);
        lengthText = (TextView) findViewById(R.id.player_overlay_trim_length);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressText = (TextView) findViewById(R.id.progress_txt);
        (playButton = (ImageView) findViewById(R.id.player_overlay_play)).setOnClickListener(this);
        (convertButton = (Button) findViewById(R.id.btn_xtrct)).setOnClickListener(this);

        (timelineView = (VideoTimelinePlayViewZoom) findViewById(R.id.video_timeline)).listener = new VideoTimelinePlayViewZoom.TimelineListener() {
            @Override
            public void onLeftProgressChanged(float value) {
                // The value is the handle's fraction of the timeline. For example, with
                // totalDuration 60000 and value 0.25, startPosition is 15000 ms.
                startPosition = (long) (totalDuration * value);
                seekTo(startPosition);
                updateTrimUi();
                hasChanges = true;
            }

            @Override
            public void onRightProgressChanged(float value) {
                endPosition = (long) (totalDuration * value);
                seekTo(endPosition);
                updateTrimUi();
                hasChanges = true;
            }

            @Override
            public void onPlayProgressChanged(float value) {
                long position = (long) (totalDuration * value);
                seekTo(position);
                timelineView.playProgress = value;
                timelineView.playTimeText = AudioFileScanner.formatPosition(position);
                timelineView.invalidate();
            }

            @Override
            public void onPlayheadMoved(int position, float value) {
                seekTo((long) (totalDuration * value));
            }

            @Override
            public void onDragStateChanged(int state) {
                if (state != 2) {
                    pausePlayback();
                }
            }
        };

        videoView = new ABVideoView_xtract(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        videoView.setLayoutParams(params);
        cropView.attachVideoView(videoView);
        videoView.onPreparedListener = this;
        // This runs after videoView is created and attached, because loadVideo returns early when
        // videoView is null.
        loadVideoWithPermission();
        adsHelper.load();
    }

    @Override
    public void onPrepared(MediaPlayerControl mp) {
        seekReady = true;
    }

    public final void loadVideo(String path) {
        if (videoView == null || path == null) return;
        // Seeks are ignored until the new file's onPrepared sets this again.
        seekReady = false;
        videoView.setVideoPath(path);
        FFmpegMeta metadata = new FFmpegMeta();
        metadata.setDataSource(path);
        // The duration is in milliseconds. A missing or non-numeric value throws
        // NumberFormatException out of loadVideo, and loadVideoWithPermission catches it.
        totalDuration = Long.parseLong(metadata.extractMeta("duration"));
        try {
            int rotation = 0;
            try {
                // Without a rotate tag, the rotation stays 0.
                rotation = Integer.parseInt(metadata.extractMeta("rotate"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // If width or height fail to parse, the crop view size is left unset, but loading
            // still continues.
            cropView.setVideoSize(Integer.parseInt(metadata.extractMeta("video_width")),
                    Integer.parseInt(metadata.extractMeta("video_height")), rotation);
        } catch (Exception e) {
            e.printStackTrace();
        }
        metadata.release();
        timelineView.setVideo(path, 0.0f, 1.0f, totalDuration, 0);
        // Each newly loaded file starts with the trim covering the whole file.
        startPosition = 0;
        endPosition = totalDuration;
        updateTrimUi();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.player_overlay_play: {
                if (videoView.mediaPlayer == null) return;
                if (videoView.isPlaying()) {
                    pausePlayback();
                } else {
                    long position = videoView.getCurrentPosition();
                    // Outside [startPosition, endPosition), playback restarts from the left
                    // handle.
                    if (position < startPosition || position >= endPosition) {
                        seekTo(startPosition);
                    }
                    videoView.start();
                }
                break;
            }
            case R.id.btn_xtrct: {
                pausePlayback();
                // The selection must be longer than 1000 ms.
                if (endPosition - startPosition <= 1000) {
                    Toast.makeText(this, R.string.file_smal, Toast.LENGTH_SHORT).show();
                    break;
                }
                // Only one conversion runs at a time. While one is running, this button offers to
                // stop it instead.
                if (cmdService != null && cmdService.isServiceRunning) {
                    showStopDialog();
                    break;
                }
                showFormatDialog();
                break;
            }
        }
    }

    // Format dialog: MP3 (with the bitrate spinner) or AAC; OK starts the conversion.
    public final void showFormatDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.jvc_d_mp3_format, null);
        Spinner spinner = (Spinner) view.findViewById(R.id.spinner_bitrate);
        TextView label = (TextView) view.findViewById(R.id.txt_bitrate_label);
        ArrayList<Label> labels = new ArrayList<Label>();
        for (String text : getResources().getStringArray(R.array.ne_mp3_bitrates)) {
            labels.add(new Label(text));
        }
        spinner.setAdapter(new SpinnerAdapter(this, labels));
        spinner.setSelection(2);
        // Reset to MP3 each time the dialog opens, so the field matches the radio button checked
        // below.
        outputFormat = "MP3";
        RadioGroup group = (RadioGroup) view.findViewById(R.id.radio_group_format);
        group.check(R.id.radio_button_mp3);
        group.setOnCheckedChangeListener(new Mp3FormatListener(this, spinner, label));

        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.btn_format_ok).setOnClickListener(new Mp3BitrateConfirmListener(this, dialog, spinner));
        view.findViewById(R.id.btn_format_cancel).setOnClickListener(new Mp3CancelListener(this, dialog));
        dialog.show();
    }

    public final void showStopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.operation_progrs));
        builder.setPositiveButton(R.string.stop_operation, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (cmdService != null) {
                    cmdService.stop();
                }
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new Mp3DismissListener(this));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new Mp3DialogShowListener(this, dialog));
        dialog.show();
    }

    // Prepares `processor`, the thread that hands the ffmpeg command to CmdService (started by Mp3BitrateConfirmListener).
    public final void startProcessing() {
        // The service is not bound yet. This call records the request, binds, and returns. The
        // empty Thread does nothing if started. onServiceConnected calls this again and starts the
        // real thread.
        if (cmdService == null) {
            pendingStart = true;
            processor = new Thread();
            serviceToken = ServiceUtils.bindToService(this, this);
            return;
        }
        pendingStart = false;
        // AAC output goes into .m4a; every other format gets .mp3.
        String extension = outputFormat.equals("AAC") ? ".m4a" : ".mp3";
        String codec;
        if (outputFormat.equals("AAC")) {
            codec = "-c:a aac -b:a 192k";
        } else if (bitrateMode.equals("VBR")) {
            // In VBR mode, qualityLevel is passed as LAME's -q:a value instead of a bitrate.
            codec = "-c:a libmp3lame -q:a " + qualityLevel;
        } else {
            codec = "-c:a libmp3lame -b:a " + bitrate;
        }
        // The trim window is passed as -ss/-to in MediaUtils.formatTime form. -vn drops the video
        // stream.
        final String args = "-ss " + MediaUtils.formatTime(startPosition) + " -to " + MediaUtils.formatTime(endPosition) + " -vn " + codec;
        // Whole seconds, truncated. For example, 65000 - 5000 gives 60, and 1500 gives 1.
        final int durationSec = (int) (endPosition - startPosition) / 1000;
        final ArrayList<String> inputs = new ArrayList<String>();
        inputs.add(inputPath);
        // These are captured in finals, so the thread uses the service and input as they were when
        // it was built, even if onServiceDisconnected later nulls cmdService.
        final CmdService cmd = cmdService;
        final String input = inputPath;
        processor = new Thread(new Runnable() {
            @Override
            public void run() {
                // The output path is built on the worker thread, and outputPath is assigned from
                // there.
                outputPath = AudioFileScanner.buildOutputPath(AudioFileScanner.removeExtension(input) + extension, AppConfig.videoToMp3Dir, false);
                cmd.processCmd(inputs, outputPath, args, durationSec);
            }
        });
        progressBar.setVisibility(View.VISIBLE);
        adsHelper.show();
    }

    public final void confirmExit() {
        if (!hasChanges) {
            MediaUtils.showRatingDialog(this);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.are_you_sure));
        builder.setMessage(getString(R.string.exit));
        builder.setPositiveButton(android.R.string.ok, new Mp3ExitListener(this));
        builder.setNegativeButton(android.R.string.cancel, new Mp3DismissListener(this));
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new Mp3DialogShowListener(this, dialog));
        dialog.show();
        // This is cleared once the dialog is shown. If the user cancels, the next back press goes
        // to the rating dialog instead of asking again.
        hasChanges = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (isFinishing() || event == null) return;
        if (event.equals("ffmpeg_excte")) {
            // This sets MyApplication.instance.outputChanged once a conversion completes.
            MyApplication.instance.outputChanged = true;
            try {
                AudioResultSheet.newInstance(AppConfig.videoToMp3Dir).show(getSupportFragmentManager(), "playlistfrag");
            } catch (Exception e) {
                e.printStackTrace();
            }
            hasChanges = false;
            progressBar.setVisibility(View.INVISIBLE);
            convertButton.setText(getString(R.string.ne_convert));
            progressText.setVisibility(View.GONE);
            // After the result sheet is shown, "filedel" is posted to the other subscribers.
            EventBus.getDefault().post("filedel");
        } else if (event.equals("com.android.vid.playstate")) {
            // Play-state events within 300 ms of each other collapse into a single icon sync.
            uiHandler.removeMessages(58);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(58), 300);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        try {
            cmdService = ((CmdService.LocalBinder) service).getService();
            cmdService.setListener(new CmdService.EventListener() {
                @Override
                public void onProgress(final int progress) {
                    // The views are updated through runOnUiThread, whatever thread reports
                    // progress.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String text = getString(R.string.progres) + "(" + progress + "%)";
                            convertButton.setText(text);
                            progressText.setVisibility(View.VISIBLE);
                            progressText.setText(text);
                        }
                    });
                }
            });
            // This completes a request that startProcessing deferred while the service was
            // unbound. The second call builds the real thread, which is then started here.
            if (pendingStart) {
                startProcessing();
                processor.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cmdService = null;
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
                    AudioResultSheet.newInstance(AppConfig.videoToMp3Dir).show(getSupportFragmentManager(), "playlistfrag");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        // action_output still falls through to super; only home returns true directly.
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
            // Resume then pause, so the player comes back paused. Message 58 then syncs the icon
            // after 300 ms.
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
        try {
            if (cmdService != null) {
                // The listener is cleared so progress callbacks from the still-running service no
                // longer touch this activity's views.
                cmdService.setListener(null);
            }
            if (serviceToken != null) {
                ServiceUtils.unbindFromService(serviceToken);
            }
            if (timelineView != null) {
                timelineView.release();
            }
            // Pending 2/58 messages are removed before the player is released, so neither handler
            // runs against a stopped view.
            uiHandler.removeCallbacksAndMessages(null);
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

    public final void seekTo(long position) {
        // Seeks are ignored until the player exists and the current file is prepared.
        if (videoView.mediaPlayer != null && seekReady) {
            videoView.seekTo(position);
        }
    }

    public final void pausePlayback() {
        if (videoView != null && videoView.mediaPlayer != null) {
            videoView.pause();
            uiHandler.removeMessages(2);
        }
    }

    // Moves the playhead with the player; stops at the right handle.
    public final int updateTimelinePosition() {
        // Returning 0 here keeps the 50 ms loop polling until the player is ready.
        if (!seekReady || videoView.mediaPlayer == null || videoView.playerState == 0 || totalDuration <= 0) return 0;
        long position = videoView.getCurrentPosition();
        if (position >= endPosition) {
            pausePlayback();
            seekTo(startPosition);
            // At the right handle, playback pauses and the playhead snaps back to the left handle.
            timelineView.setPlayProgress(timelineView.leftProgress, AudioFileScanner.formatPosition(startPosition));
            return -1;
        }
        // For example, position 30000 of totalDuration 120000 puts the playhead at 0.25.
        timelineView.setPlayProgress(position / (float) totalDuration, AudioFileScanner.formatPosition(position));
        return 0;
    }

    public final void updateTrimUi() {
        startText.setText(MediaUtils.formatTime(startPosition));
        endText.setText(MediaUtils.formatTime(endPosition));
        lengthText.setText(MediaUtils.formatTime(endPosition - startPosition));
    }
}
