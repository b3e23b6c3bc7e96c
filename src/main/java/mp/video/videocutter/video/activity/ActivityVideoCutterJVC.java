/*
 * Drives a video trimming screen. It loads a video into a player and a zoomable timeline, and lets
 * the user set start and end points by dragging handles, tapping set buttons or nudging them in
 * 100 ms steps. It then hands the chosen range to a bound command service that writes the cut
 * file. Trim state lives in startPosition, endPosition and totalDuration, and zooming pushes
 * TrimSegment entries onto a stack so the timeline can show a narrower window and later return to
 * the wider one. A main-looper handler polls the playhead while playing and stops playback when it
 * leaves the selection. Cutting needs a prior loadVideo and a connected service, and when the
 * service is missing startCutting binds it and reruns once connected.
 */
package mp.video.videocutter.video.activity;

import app.media.scan.AudioFileScanner;
import lib.player.media.api.base.core.MediaPlayerControl;
import lib.media.text.builder.CommandBuilder;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;

import app.audio.ui.VideoResultSheet;
import app.dialog.listener.CutterDialogShowListener;
import app.dialog.listener.CutterDismissListener;
import app.dialog.listener.CutterExitListener;
import app.media.file.AppConfig;
import app.media.file.MediaUtils;
import app.video.media.util.MediaFileUtils;
import app.video.media.util.TrimSegment;

import com.admob.ads.CmdService;
import com.admob.ads.FFmpegMeta;
import com.admob.ads.ServiceUtils;
import com.android.media.video.player.abMediaPlayer;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import pub.devrel.easypermissions.AfterPermissionGranted;

import java.util.ArrayList;
import java.util.Locale;

import mp.video.videocutter.MyApplication;
import mp.video.videocutter.R;
import mp.video.videocutter.act.PermissionActivityWithEventBusJVC;
import mp.video.videocutter.video.widget.ABVideoView_xtract;
import mp.video.videocutter.widgets.RepeatingImageButton;
import mp.video.videocutter.widgets.VideoTimelinePlayViewZoom;
import mp.video.videocutter.widgets.cropview.window.VideoCropView;

import org.greenrobot.eventbus.ThreadMode;

@SuppressWarnings({"FieldCanBeLocal", "unused"})
public class ActivityVideoCutterJVC extends PermissionActivityWithEventBusJVC implements ServiceConnection, MediaPlayerControl.OnPreparedListener, View.OnClickListener, RepeatingImageButton.RepeatListener {
    public static final int REQUEST_CODE_DEFAULT = 0;
    // Message 2 refreshes the playhead while playing, message 58 syncs the play icon with the player state.
    public final Handler         uiHandler    = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages can still arrive after the activity starts finishing; returning true
            // swallows them without touching views.
            if (isFinishing()) return true;
            switch (msg.what) {
                case 2: {
                    // updateTimelinePosition returns -1 only after it has paused playback for
                    // leaving the selected range, which ends this 50 ms polling loop; every other
                    // result reschedules it.
                    final int pos = updateTimelinePosition();
                    if (pos != -1) {
                        final Message nextMessage = uiHandler.obtainMessage(2);
                        uiHandler.sendMessageDelayed(nextMessage, 50);
                    }
                    break;
                }

                case 58: {
                    if (isFinishing() || videoView == null) return true;
                    updatePlayIcon();
                    if (videoView.isPlaying()) {
                        // Removing pending polls before sending a new one keeps two polling loops
                        // from running at once when play-state events repeat.
                        uiHandler.removeMessages(2);
                        uiHandler.sendEmptyMessage(2);
                    } else {
                        uiHandler.removeMessages(2);
                    }
                    break;
                }
            }
            return true;
        }
    });
    // Minimum gap in milliseconds between seeks issued through seekIfDue; drag events that arrive
    // faster are dropped rather than queued.
    public int                  updateInterval = 100;
    // Encoder preset names used only by the crop command; encodePreset takes index 4, "veryfast".
    public String[] speedPresets  = {
            "slow",
            "medium",
            "fast",
            "faster",
            "veryfast",
            "superfast",
            "ultrafast"
    };

    public ImageView zoomInButton;
    public ImageView zoomOutButton;
    public ImageView playButton;
    public TextView trimLengthText;

    public Button  extractButton;
    public TextView progressText;
    public ProgressBar progressBar;

    public String inputPath;
    public String outputPath;
    public long          totalDuration;
    public long      startPosition = 0;
    public long      endPosition   = 0;
    public String    startTimeText = "00:00";
    public String    endTimeText   = "00:00";
    // While zoomed, a handle fraction maps to zoomBase + zoomRange * value; for example zoomBase
    // 10000, zoomRange 4000 and value 0.25 give 11000.
    public long      zoomBase      = 0;
    public long      zoomRange     = 0;
    public TextView zoomIndicator;
    public boolean     zoomed   = false;
    public VideoCropView         cropView;
    public boolean     cropEnabled;
    public TextView  startText;
    public TextView  endText;
    public CheckBox     muteCheckBox;
    public VideoTimelinePlayViewZoom timelineView;
    public long lastUpdateTime;
    public int     repeatStep     = 20;
    // seekStartPending holds the last seek target and seekEndPending the player position when that
    // seek was issued; -1 in either means no seek is pending.
    public long      seekStartPending = -1;
    public long      seekEndPending   = -1;
    // Set by onPrepared and cleared by loadVideo; while false, seeks from seekIfDue and playhead
    // polling are skipped.
    public boolean      seekReady      = false;
    public String  encodePreset   = speedPresets[4];
    // Timestamp from elapsedRealtime used by seekRelative to throttle the skip buttons.
    public long lastSeekTime;
    // Filled from the second-to-last segment on zoom out and used to rebuild the wider timeline
    // window.
    public long          prevZoomBase     = 0;
    public long          prevZoomEnd      = 0;
    public long          prevZoomRange    = 0;
    public long          zoomOutStart;
    public long          zoomOutEnd;
    // Stack of zoom levels: loadVideo pushes the first entry and each zoom in pushes one more. Its
    // size enables zoom out and drives the "Nx" indicator.
    public ArrayList<TrimSegment> segments;
    // Decides whether confirmExit asks for confirmation or goes to the rating dialog.
    public boolean       hasChanges = false;
    // Set only by loadVideo; until then startCutting tries to load a video instead of cutting.
    public boolean     cutReady;
    public ServiceUtils.ServiceToken    serviceToken;
    public CmdService         cmdService;
    public ABVideoView_xtract      videoView;
    // Stored as a float but compared with long positions, so a drag that lands on the same
    // position as the previous one issues no new seek.
    public float         lastSeekValue;

    // EasyPermissions calls this method again once request code 123 is granted, so the video loads
    // after the user accepts the storage prompt. Any exception from loadVideo, such as unparsable
    // metadata, is printed and swallowed, leaving the screen without a video.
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

    // Seeks only once the player is prepared and the previous seek is older than updateInterval.
    public static void seekIfDue(ActivityVideoCutterJVC activityVideoCutterJVC, long seekVal) {
        long currentTime = System.currentTimeMillis();
        // The gap must be strictly greater than updateInterval: with lastUpdateTime 1000 and
        // interval 100, a call at 1100 is dropped and one at 1101 seeks.
        if (activityVideoCutterJVC.seekReady && activityVideoCutterJVC.lastUpdateTime + activityVideoCutterJVC.updateInterval < currentTime) {
            activityVideoCutterJVC.seekTo(seekVal);
            // The timestamp is taken after the seek call, so the next allowed seek is counted from
            // when this one was issued.
            activityVideoCutterJVC.lastUpdateTime = System.currentTimeMillis();
        }
    }

    @Override
    public void onPrepared(MediaPlayerControl mp) {
        // Preparation is what unlocks seeking and playhead polling; loadVideo clears the flag
        // again for each new path.
        this.seekReady = true;
    }

    @Override
    public void onRepeat(final View view, final long duration, final int repeatCount) {
        switch (view.getId()) {
            case R.id.btn_rpt_left_min:
                nudgeStartBack();
                break;
            case R.id.btn_rpt_left_max:
                nudgeStartForward();
                break;
            case R.id.btn_rpt_rght_min:
                nudgeEndBack();
                break;
            case R.id.btn_rpt_rght_max:
                nudgeEndForward();
                break;
            default:
                break;
        }
    }

    public final void startCutting() {
        // Without a loaded video, it reloads using the service's input path and returns, so the
        // user must press again to actually cut.
        if (!cutReady) {
            if (cmdService != null) {
                inputPath = cmdService.getInputFilePath();
                loadVideo(inputPath);
            }
            return;
        }
        pausePlayback();
        // The selection must be longer than 1000 ms; a range of exactly 1000 is rejected with a
        // toast.
        if (endPosition - startPosition <= 1000) {
            Toast.makeText(this, R.string.file_smal, Toast.LENGTH_SHORT).show();
            return;
        }
        if (cmdService != null) {
            // While a job is already running, a dialog offers to stop it instead of starting a
            // second job on the same service.
            if (cmdService.isServiceRunning) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(getString(R.string.operation_progrs));
                builder.setPositiveButton(R.string.stop_operation, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (cmdService != null) {
                            cmdService.stop();
                        }
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                final AlertDialog dialog = builder.create();
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface shownDialog) {
                        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.card_icon_color));
                        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.card_icon_color));
                    }
                });
                dialog.show();
            } else {
                // The output path is rebuilt from the input on every cut and placed in the cutter
                // directory.
                outputPath = AudioFileScanner.buildOutputPath(inputPath, AppConfig.videoCutterDir, false);
                final ArrayList<String> inputFiles = new ArrayList<String>();
                inputFiles.add(inputPath);
                String finalCmd = null;
                // Cropping re-encodes, so the output extension is forced to .mp4 unless the path
                // already ends in mp4, ignoring case.
                if (cropEnabled && !outputPath.toLowerCase().endsWith("mp4")) {
                    outputPath = CommandBuilder.withExtension(AudioFileScanner.removeExtension(outputPath), ".mp4");
                }
                final CmdService cmd = cmdService;
                final String output = outputPath;
                // The start and end are formatted as time strings for the -ss and -to options.
                startTimeText = MediaUtils.formatTime(startPosition);
                endTimeText = MediaUtils.formatTime(endPosition);
                MediaUtils.formatTime(endPosition - startPosition);
                // Cropping needs a video filter and encodePreset, while the uncropped branch
                // copies streams without re-encoding.
                if (cropEnabled) {
                    final Rect crop = cropView.getCropRect();
                    final String cropFilter = String.format(Locale.ENGLISH, "crop=%d:%d:%d:%d", crop.right, crop.bottom, crop.left, crop.top);
                    final String encode = AudioFileScanner.decode("IC1jOnYgbGlieDI2NCAtY3JmIDE4IC1wcmVzZXQg%0A");
                    final String liveParams = AudioFileScanner.decode("IC14MjY0LXBhcmFtcyBvcGVuY2w9dHJ1ZQ%3D%3D%0A");
                    // A checked mute box adds "-an", which drops the audio track; the same rule is
                    // applied in both branches.
                    final String audio = (!muteCheckBox.isChecked() ? "" : "-an ");
                    finalCmd = CommandBuilder.buildCommand(new StringBuilder().append(audio).append("-vf ").append(cropFilter).append(" -ss ").append(startTimeText).append(" -to ").append(endTimeText).append(encode), encodePreset, liveParams);
                } else {
                    finalCmd = CommandBuilder.buildCommand(CommandBuilder.startArgs(!muteCheckBox.isChecked() ? "" : "-an ", "-ss ").append(startTimeText).append(" -to "), endTimeText, " -vcodec copy -acodec copy ");
                }
                // The last argument is the range in whole seconds; for a selection of 12500 the
                // cast is applied before the division, giving 12.
                cmd.processCmd(inputFiles, output, finalCmd, (int) (endPosition - startPosition) / 1000);
                progressBar.setVisibility(View.VISIBLE);
            }
        } else {
            // With no service yet, binding starts here; onServiceConnected calls startCutting
            // again, so the cut proceeds once the bind completes.
            serviceToken = ServiceUtils.bindToService(this, this);
        }
    }

    // Start moves 100 later only if more than 100 remains before end; with start 4800 and end
    // 5000, newStart 4900 leaves exactly 100 and is rejected. Playback pauses even when the move
    // is rejected.
    public final void nudgeStartForward() {
        long newStart = startPosition + 100l;

        if ((endPosition - newStart) > 100l) {
            startPosition = newStart;
            startText.setText(MediaUtils.formatTime(startPosition));
            // The handle fraction is relative to the visible window; windowStart 10000,
            // windowLength 4000 and start 11000 give 0.25.
            timelineView.setLeftProgress((startPosition - timelineView.windowStart) / (float) timelineView.windowLength);
            updateTrimUi();
        }
        pausePlayback();
    }

    public final void nudgeStartBack() {
        long newStart = startPosition - 100l;

        // Start may reach 0 but never goes negative.
        if (newStart >= 0) {
            startPosition = newStart;
            startText.setText(MediaUtils.formatTime(startPosition));
            timelineView.setLeftProgress((startPosition - timelineView.windowStart) / (float) timelineView.windowLength);
            updateTrimUi();
        }
        pausePlayback();
    }

    public final void nudgeEndForward() {
        long newEnd = endPosition + 100l;

        // End may reach totalDuration but never passes it.
        if (newEnd <= totalDuration) {
            endPosition = newEnd;
            endText.setText(MediaUtils.formatTime(endPosition));
            timelineView.setRightProgress((endPosition - timelineView.windowStart) / (float) timelineView.windowLength);
            updateTrimUi();
        }
        pausePlayback();
    }

    public final void nudgeEndBack() {
        long newEnd = endPosition - 100l;

        // End must stay strictly after start, so the selection never collapses to zero length.
        if (newEnd > startPosition) {
            endPosition = newEnd;
            endText.setText(MediaUtils.formatTime(endPosition));
            timelineView.setRightProgress((endPosition - timelineView.windowStart) / (float) timelineView.windowLength);
            updateTrimUi();
        }
        pausePlayback();
    }

    // Reports the pending seek target until the player position has caught up with it.
    public final long getPlaybackPosition() {
        if (videoView == null) return 0;
        final MediaPlayerControl p = videoView.mediaPlayer;
        if (p == null) return 0;
        final long cur = p.getCurrentPosition();
        // Both branches clear the pending pair once the player position has moved past the seek
        // target. Until then the target itself is reported, so the playhead does not jump back to
        // the pre-seek position.
        if (seekStartPending != -1 && seekEndPending != -1) {
            if (seekEndPending > seekStartPending) {
                if ((cur <= seekEndPending && cur > seekStartPending) || cur > seekEndPending) {
                    seekStartPending = -1;
                    seekEndPending = -1;
                }
            } else if (cur > seekStartPending) {
                seekStartPending = -1;
                seekEndPending = -1;
            }
        }
        return (seekStartPending != -1 ? seekStartPending : cur);
    }

    public final void confirmExit() {
        // With nothing changed it shows the rating dialog instead of an exit confirmation.
        if (!hasChanges) {
            MediaUtils.showRatingDialog(this);
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.are_you_sure));
        builder.setMessage(getString(R.string.exit));
        builder.setPositiveButton(android.R.string.ok, new CutterExitListener(this));
        builder.setNegativeButton(android.R.string.cancel, new CutterDismissListener(this));
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new CutterDialogShowListener(this, dialog));
        dialog.show();
        // The flag is cleared as soon as the dialog shows, so a later back press takes the
        // rating-dialog path.
        hasChanges = false;
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            // Start accepts any non-negative player position here, with no check against end.
            // Zoomed, the handle is placed at the timeline's current play fraction; unzoomed, it
            // uses the fraction of totalDuration.
            case R.id.trim_left: {
                if (this.zoomed) {
                    final long position = videoView.getCurrentPosition();
                    if (position >= 0) {
                        startPosition = position;
                        startText.setText(MediaUtils.formatTime(startPosition));
                        timelineView.setLeftProgress(timelineView.playProgress);
                        updateTrimUi();
                    }
                    pausePlayback();
                } else {
                    final long position = videoView.getCurrentPosition();
                    if (position >= 0) {
                        startPosition = position;
                        startText.setText(MediaUtils.formatTime(startPosition));
                        timelineView.setLeftProgress(startPosition / (float) totalDuration);
                        updateTrimUi();
                    }
                    pausePlayback();
                }
                hasChanges = true;
                break;
            }
            case R.id.trim_right: {
                if (this.zoomed) {
                    final long position = videoView.getCurrentPosition();
                    // End is accepted only if it is after start and within the video; otherwise
                    // the old end stays but playback still pauses.
                    if (position > startPosition && position <= totalDuration) {
                        endPosition = position;
                        endText.setText(MediaUtils.formatTime(endPosition));
                        timelineView.setRightProgress(timelineView.playProgress);
                        updateTrimUi();
                    }
                    pausePlayback();
                } else {
                    final long position = videoView.getCurrentPosition();
                    if (position > startPosition && position <= totalDuration) {
                        endPosition = position;
                        endText.setText(MediaUtils.formatTime(endPosition));
                        timelineView.setRightProgress(endPosition / (float) totalDuration);
                        updateTrimUi();
                    }
                    pausePlayback();
                }
                hasChanges = true;
                break;
            }
            case R.id.btn_xtrct: {
                startCutting();
                try {
                    if (!isFinishing()) adsHelper.show();
                } catch (final Exception e) {
                    e.printStackTrace();
                    break;
                }
                break;
            }
            case R.id.player_overlay_play: {
                // Without a player the click does nothing; a second null check below is then
                // always true.
                if (videoView.mediaPlayer == null) return;
                if (videoView.isPlaying()) {
                    pausePlayback();
                    break;
                }
                if (videoView.mediaPlayer != null) {
                    // When zoomed, pressing play restarts from the selection start rather than the
                    // current position.
                    if (zoomed) {
                        videoView.start();
                        seekTo(startPosition);
                    } else {
                        videoView.start();
                    }
                    break;
                }
                break;
            }
            case R.id.btn_rpt_left_min: {
                nudgeStartBack();
                break;
            }
            case R.id.btn_rpt_left_max: {
                nudgeStartForward();
                break;
            }
            case R.id.btn_rpt_rght_min: {
                nudgeEndBack();
                break;
            }
            case R.id.btn_rpt_rght_max: {
                nudgeEndForward();
                break;
            }
            // Zooming narrows the timeline window to the current selection. Start 10000 and end
            // 14000 make a 4000-long window beginning at 10000, and a segment recording it is
            // pushed. The segment is pushed only when the timeline view exists.
            case R.id.button_zoom_in: {
                try {
                    hasChanges = true;
                    zoomRange = endPosition - startPosition;
                    if (timelineView != null) {
                        timelineView.setVideo(inputPath, 0.0f, 1.0f, zoomRange, startPosition);
                        segments.add(new TrimSegment(startPosition, endPosition, zoomRange));
                        zoomBase = startPosition;
                        seekTo(zoomBase);
                        zoomed = true;
                        timelineView.setPlayProgress(0.0f, AudioFileScanner.formatPosition(zoomBase));
                        updateTrimUi();
                    }
                    break;
                } catch (final Exception e) {
                    break;
                }
            }
            // Zoom out rebuilds the window from the second-to-last segment, passing its end as the
            // window length and its start as the window start. For a segment with start 0, end
            // 60000 and length 60000, the window spans 60000 from 0. updateTrimUi enables this
            // button only when more than one segment exists.
            case R.id.button_zoom_out: {
                try {
                    hasChanges = true;
                    zoomOutStart = startPosition;
                    zoomOutEnd = endPosition;
                    if (segments != null) {
                        final TrimSegment segment = segments.get(segments.size() - 2);
                        prevZoomBase = segment.end;
                        prevZoomEnd = segment.start;
                        prevZoomRange = segment.length;
                    }
                    if (timelineView != null) {
                        timelineView.setVideo(inputPath, 0.0f, 1.0f, prevZoomBase, prevZoomEnd);
                    }
                    zoomBase = prevZoomEnd;
                    zoomRange = prevZoomBase;
                    seekTo(zoomOutStart);
                    timelineView.setPlayProgress(0.0f, AudioFileScanner.formatPosition(zoomBase));
                    // The top segment is popped only after the one beneath it has been read.
                    segments.remove(segments.size() - 1);
                    // Handle fractions are remapped into the wider window: with prevZoomRange
                    // 60000, prevZoomEnd 0 and a selection of 11000 to 12000, lo is about 0.183
                    // and hi 0.2.
                    final float totalRange = prevZoomRange - prevZoomEnd;
                    final float lo = (zoomOutStart - prevZoomEnd) / totalRange;
                    final float hi = (zoomOutEnd - prevZoomEnd) / totalRange;
                    timelineView.setLeftProgress(lo);
                    timelineView.setRightProgress(hi);
                    timelineView.setPlayProgress(lo, AudioFileScanner.formatPosition(zoomOutStart));
                    updateTrimUi();
                    break;
                } catch (final Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            // Skips 10 seconds back or forward, subject to seekRelative's 200 ms throttle, then
            // redraws the playhead at once.
            case R.id.rew_imgbtn: {
                seekRelative(-10000l);
                updateTimelinePosition();
                break;
            }
            case R.id.ffwd_imgbtn: {
                seekRelative(10000l);
                updateTimelinePosition();
                break;
            }
            case R.id.crop_button: {
                showCropMenu(v);
                break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        adsHelper.refresh(false, true, true);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the display on while this screen is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        int color;
        color = getResources().getColor(R.color.ui_bg_end);
        getWindow().setNavigationBarColor(color);
        color = getResources().getColor(R.color.ui_bg_start);
        getWindow().setStatusBarColor(color);
        setContentView(R.layout.jvc_a_video_cut);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setElevation(0.0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.video_cut));
        inputPath = MediaFileUtils.getVideoPathFromIntent(this);
        Bundle bundle = null;

        final Intent intent = this.getIntent();
        if (intent != null) {
            bundle = intent.getExtras();
            if (bundle != null) {
                bundle.getInt("oprtn");
            }
        }

        muteCheckBox = (CheckBox) findViewById(R.id.muteCheckBox);

        cropView = (VideoCropView) findViewById(R.id.cropvideoview);
        // cropEnabled is still false here, so the crop overlay starts disabled until a crop menu
        // item is picked.
        if (cropView != null){
            this.cropView.setEnabled(cropEnabled);
        }

        // The native player libraries are loaded before the video view is constructed below;
        // native_profileEnd in onDestroy pairs with this call.
        abMediaPlayer.loadLibraries(null);
        abMediaPlayer.native_profileBegin("libployr.so");

        startText = (TextView) findViewById(R.id.txt_start);
        endText = (TextView) findViewById(R.id.txt_end);
        trimLengthText = (TextView) findViewById(R.id.player_overlay_trim_length);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        ((ImageView) findViewById(R.id.trim_left)).setOnClickListener(this);
        ((ImageView) findViewById(R.id.trim_right)).setOnClickListener(this);

        // All four repeating buttons share this activity as click and repeat listener: a tap gives
        // one nudge, and holding repeats it every repeatStep through onRepeat.
        RepeatingImageButton btnRepeat = (RepeatingImageButton) findViewById(R.id.btn_rpt_left_min);
        btnRepeat.setOnClickListener(this);
        btnRepeat.repeatListener = this;
        btnRepeat.repeatInterval = repeatStep;

        btnRepeat = (RepeatingImageButton) findViewById(R.id.btn_rpt_left_max);
        btnRepeat.setOnClickListener(this);
        btnRepeat.repeatListener = this;
        btnRepeat.repeatInterval = repeatStep;

        btnRepeat = (RepeatingImageButton) findViewById(R.id.btn_rpt_rght_min);
        btnRepeat.setOnClickListener(this);
        btnRepeat.repeatListener = this;
        btnRepeat.repeatInterval = repeatStep;

        btnRepeat = (RepeatingImageButton) findViewById(R.id.btn_rpt_rght_max);
        btnRepeat.setOnClickListener(this);
        btnRepeat.repeatListener = this;
        btnRepeat.repeatInterval = repeatStep;

        (playButton = (ImageView) findViewById(R.id.player_overlay_play)).setOnClickListener(this);
        zoomInButton = (ImageView) findViewById(R.id.button_zoom_in);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = (ImageView) findViewById(R.id.button_zoom_out);
        zoomOutButton.setOnClickListener(this);
        // Both zoom buttons start disabled and grey; updateTrimUi enables them once a selection or
        // a zoom level allows it.
        zoomInButton.setEnabled(false);
        zoomInButton.setColorFilter(Color.GRAY);
        zoomOutButton.setEnabled(false);
        zoomOutButton.setColorFilter(Color.GRAY);
        zoomIndicator = (TextView) findViewById(R.id.txt_zoom_indicator);
        (extractButton = (Button) findViewById(R.id.btn_xtrct)).setOnClickListener(this);
        progressText = (TextView) findViewById(R.id.progress_txt);
        // The segment list must exist before loadVideoWithPermission runs below, because loadVideo
        // pushes the first segment.
        segments = new ArrayList<TrimSegment>();
        (timelineView = (VideoTimelinePlayViewZoom) findViewById(R.id.video_timeline)).listener = new VideoTimelinePlayViewZoom.TimelineListener() {
            @Override
            public void onLeftProgressChanged(float value) {
                if (zoomed) {
                    // Unzoomed, start is zoomBase plus the fraction of totalDuration; zoomBase is
                    // 0 until a zoom changes it.
                    seekIfDue(ActivityVideoCutterJVC.this, startPosition = zoomBase + (long) (zoomRange * value));
                    startText.setText(MediaUtils.formatTime(startPosition));
                    updateTrimUi();
                } else {
                    seekIfDue(ActivityVideoCutterJVC.this, startPosition = zoomBase + (long) (totalDuration * value));
                    startText.setText(MediaUtils.formatTime(startPosition));
                    updateTrimUi();
                }
                hasChanges = true;
            }

            @Override
            public void onRightProgressChanged(float value) {
                if (zoomed) {
                    seekIfDue(ActivityVideoCutterJVC.this, endPosition = zoomBase + (long) (zoomRange * value));
                    endText.setText(MediaUtils.formatTime(endPosition));
                    updateTrimUi();
                } else {
                    // Unzoomed, the right handle maps to a plain fraction of totalDuration without
                    // adding zoomBase.
                    seekIfDue(ActivityVideoCutterJVC.this, endPosition = (long) (totalDuration * value));
                    endText.setText(MediaUtils.formatTime(endPosition));
                    updateTrimUi();
                }
                hasChanges = true;
            }

            @Override
            public void onPlayProgressChanged(float value) {
                if (zoomed) {
                    long position = zoomBase + (long) (zoomRange * value);
                    // Repeated drag events at the same position skip the seek but still redraw the
                    // playhead below.
                    if (lastSeekValue != position) {
                        seekIfDue(ActivityVideoCutterJVC.this, position);
                        lastSeekValue = (float) position;
                    }
                    // The playhead is drawn straight from the drag value instead of waiting for
                    // the next poll of the player.
                    timelineView.playProgress = value;
                    timelineView.playTimeText = AudioFileScanner.formatPosition(position);
                    timelineView.invalidate();
                } else {
                    long position = (long) (totalDuration * value);
                    if (lastSeekValue != position) {
                        seekIfDue(ActivityVideoCutterJVC.this, position);
                        lastSeekValue = (float) position;
                    }
                    timelineView.playProgress = value;
                    timelineView.playTimeText = AudioFileScanner.formatPosition(position);
                    timelineView.invalidate();
                }
            }

            @Override
            public void onPlayheadMoved(int position, float value) {
                // Unzoomed, this seeks directly without the throttle but stamps lastUpdateTime, so
                // seekIfDue calls right after it wait out updateInterval.
                long seekPosition = (long) (totalDuration * value);
                if (seekReady) {
                    if (zoomed) {
                        long zoomPosition = zoomBase + (long) (zoomRange * value);
                        if (lastSeekValue != zoomPosition) {
                            seekIfDue(ActivityVideoCutterJVC.this, zoomPosition);
                            lastSeekValue = (float) zoomPosition;
                        }
                    } else {
                        seekTo(seekPosition);
                        lastUpdateTime = System.currentTimeMillis();
                    }
                }
            }

            @Override
            public void onDragStateChanged(int state) {
                ActivityVideoCutterJVC.this.videoView.isPlaying();
                // Any drag state other than 2 pauses playback.
                if (state != 2) {
                    ActivityVideoCutterJVC.this.pausePlayback();
                }
            }

        };
        // The video view is built in code to fill its parent and sit centred, and is handed to the
        // crop view. Its prepared callback comes back to this activity so seekReady flips.
        videoView = new ABVideoView_xtract(this);
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        videoView.setLayoutParams(params);
        cropView.attachVideoView(videoView);
        this.videoView.onPreparedListener = this;
        // Loading runs after every view exists, because loadVideo writes to the crop view,
        // timeline, segment list and time labels.
        loadVideoWithPermission();

        adsHelper.load();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.jvc_menu_vid_crop, menu);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // The service listener is cleared first so progress callbacks stop reaching this
            // destroyed activity.
            if (cmdService != null) {
                cmdService.setListener(null);
            }
            if (serviceToken != null) {
                ServiceUtils.unbindFromService(serviceToken);
            }
            if (timelineView != null) {
                timelineView.release();
            }
            // Dropping pending messages stops the playhead poll and icon sync from running against
            // released views.
            uiHandler.removeCallbacksAndMessages(null);
            try {
                // A failure while releasing the player is caught here, so it does not mask the
                // cleanup already done above.
                if (this.videoView != null) {
                    this.videoView.stopPlayback();
                    this.videoView.release(true);
                    abMediaPlayer.native_profileEnd();
                }
            } catch (final Exception e) {
                e.printStackTrace();
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back is routed through confirmExit, and returning true keeps the default handling from
        // closing the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final String event) {
        if (isFinishing()) return;
        if (event != null) {
            // On the completion event it shows the output list, resets the progress text and save
            // button, clears hasChanges and posts "filedel" to other subscribers.
            if (event.equals("ffmpeg_excte")) {
                if (extractButton != null) {
                    MyApplication.instance.outputChanged = true;
                    try {
                        final FragmentManager fm = getSupportFragmentManager();
                        final VideoResultSheet dialogFragment = VideoResultSheet.newInstance(AppConfig.videoCutterDir);
                        dialogFragment.show(fm, "playlistfrag");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hasChanges = false;
                    progressBar.setVisibility(View.INVISIBLE);
                    extractButton.setText(getString(R.string.save));
                    progressText.setVisibility(View.GONE);
                    EventBus.getDefault().post("filedel");
                }
            } else if (event.equals("com.android.vid.playstate")) {
                if (uiHandler != null) {
                    uiHandler.removeMessages(58);
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(58), 300);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();
        switch (id) {
            case android.R.id.home: {
                confirmExit();
                return true;
            }
            case R.id.action_output: {
                try {
                    final FragmentManager fm = getSupportFragmentManager();
                    final VideoResultSheet dialogFragment = VideoResultSheet.newInstance(AppConfig.videoCutterDir);
                    dialogFragment.show(fm, "playlistfrag");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
        // The call falls through to the superclass even after the output list is shown.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onServiceConnected(final ComponentName name, final IBinder service) {
        try {
            // The binder must be this service's LocalBinder; any other type throws a
            // ClassCastException, which is printed below and leaves cmdService null.
            final CmdService.LocalBinder binder = (CmdService.LocalBinder) service;
            cmdService = binder.getService();
            cmdService.setListener(new CmdService.EventListener() {
                @Override
                public void onProgress(final int progress) {
                    // Progress is applied on the UI thread because views may only be changed
                    // there.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (extractButton != null) {
                                extractButton.setText(getString(R.string.progres) + "(" + progress + "%)");
                            }
                            if (progressText != null) {
                                progressText.setVisibility(View.VISIBLE);
                                progressText.setText(getString(R.string.progres) + "(" + progress + "%)");
                            }
                        }
                    });
                }
            });
            // Resumes the cut that caused the bind in the first place.
            startCutting();
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName name) {
        // Clearing the reference makes the next startCutting bind again.
        cmdService = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player is resumed and then immediately paused, so returning to the screen does not
        // start playback.
        if (videoView != null) {
            videoView.resume();
            videoView.pause();
        }
        if (uiHandler != null) {
            uiHandler.removeMessages(58);
            uiHandler.sendMessageDelayed(uiHandler.obtainMessage(58), 300);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the screen pauses playback and, through pausePlayback, stops the playhead poll.
        pausePlayback();
    }

    public final void updatePlayIcon() {
        try {
            if (videoView.isPlaying()) {
                playButton.setImageResource(R.drawable.ic_vdo_pause);
            } else {
                playButton.setImageResource(R.drawable.ic_vdo_play);
            }
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }

    // Records the target and the current position so getPlaybackPosition can report the target
    // until the player catches up. The pending values are set even when totalDuration is 0 and the
    // actual seek is skipped.
    public final void seekTo(final long position) {
        final MediaPlayerControl p = videoView.mediaPlayer;
        if (p == null) return;
        seekStartPending = position;
        seekEndPending = p.getCurrentPosition();
        if (totalDuration > 0) {
            videoView.seekTo(position);
        }
    }

    public final void seekRelative(final long delta) {
        if (videoView.mediaPlayer == null) return;
        final long now = SystemClock.elapsedRealtime();
        // Skip presses closer than 200 ms apart are ignored; elapsedRealtime is unaffected by
        // wall-clock changes.
        if (now - lastSeekTime > 200) {
            lastSeekTime = now;
            seekTo(videoView.mediaPlayer.getCurrentPosition() + delta);
        }
    }

    // A return of 0 means keep polling and -1 means playback was stopped at the range edge.
    // Several early exits return 0 before the player is ready.
    public final int updateTimelinePosition() {
        if (!seekReady) return 0;
        if (videoView.mediaPlayer == null) return 0;
        if (videoView.playerState == 0) return 0;
        final float lo = timelineView.leftProgress;
        final float hi = timelineView.rightProgress;
        final long position = getPlaybackPosition();
        // At or before the selection start the playhead is left where it is.
        if (position <= startPosition) return 0;
        final float progress = (getPlaybackPosition() - timelineView.windowStart) / (float) timelineView.windowLength;
        if (timelineView != null) {
            // Outside the handles it pauses and jumps back to the left handle. With windowStart
            // 10000, windowLength 4000 and position 14400, progress 1.1 exceeds hi 1.0, so the
            // player seeks to 10000 + 4000 * lo when zoomed.
            if (!(progress >= lo && progress <= hi)) {
                pausePlayback();
                if (zoomed) {
                    seekTo(timelineView.windowStart + (long) (timelineView.windowLength * lo));
                } else {
                    seekTo((long) (timelineView.windowLength * lo));
                }
                timelineView.setPlayProgress(lo, AudioFileScanner.formatPosition(startPosition));
                return -1;
            }
            timelineView.setPlayProgress(progress, AudioFileScanner.formatPosition(getPlaybackPosition()));
        }
        return 0;
    }

    public void showCropMenu(final View v) {
        final PopupMenu popup = new PopupMenu(this, v);
        final MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.jvc_crop_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem item) {
                // Picking any item turns cropping on, which makes startCutting take the
                // re-encoding branch.
                cropView.setEnabled(cropEnabled = true);
                switch (item.getItemId()) {
                    case R.id.m_crop_Landscape: {
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(16, 8);
                        break;
                    }
                    case R.id.m_crop_916: {
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(9, 16);
                        break;
                    }
                    case R.id.m_crop_portrait: {
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(8, 16);
                        break;
                    }
                    case R.id.m_crop_squre: {
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(10, 10);
                        break;
                    }
                    case R.id.m_crop_169: {
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(16, 9);
                        break;
                    }
                    case R.id.m_crop_43: {
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(4, 3);
                        break;
                    }
                    // Custom lets the crop rectangle take any ratio.
                    case R.id.m_crop_custom: {
                        cropView.setFixedAspectRatio(false);
                        break;
                    }
                }
                return true;
            }
        });
        popup.show();
    }

    // cutReady is set before metadata is read, so a parse failure below still leaves it true. The
    // width, height and duration must parse as numbers or NumberFormatException propagates to the
    // caller.
    public final void loadVideo(final String path) {
        if (videoView != null && path != null) {
            cutReady = true;
            this.seekReady = false;
            videoView.setVideoPath(path);
            final FFmpegMeta metadata = new FFmpegMeta();
            metadata.setDataSource(path);
            final String duration = metadata.extractMeta("duration");
            final int videoW = Integer.parseInt(metadata.extractMeta("video_width"));
            final int videoH = Integer.parseInt(metadata.extractMeta("video_height"));
            int rotation = 0;
            // Rotation is optional; when it is missing or unparsable it stays 0.
            try {
                rotation = Integer.parseInt(metadata.extractMeta("rotate"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            cropView.setVideoSize(videoW, videoH, rotation);
            metadata.release();
            totalDuration = Long.parseLong(duration);
            // Each load pushes another segment, so loading again grows the zoom stack.
            timelineView.setVideo(path, 0.0f, 1.0f, totalDuration, startPosition);
            segments.add(new TrimSegment(startPosition, totalDuration, totalDuration));
            trimLengthText.setText(MediaUtils.formatTime(totalDuration));

            // End resets to the full duration while start keeps its current value.
            endPosition = totalDuration;
            endText.setText(MediaUtils.formatTime(endPosition));

        }
    }

    // Pausing also stops the playhead poll; a later play-state event restarts it through message
    // 58.
    public final void pausePlayback() {
        if (videoView.mediaPlayer != null) {
            videoView.pause();
            uiHandler.removeMessages(2);
        }
    }

    public final void updateTrimUi() {
        final long duration = endPosition - startPosition;
        trimLengthText.setText(MediaUtils.formatTime(duration));

        // Zoom in is allowed only when the selection is shorter than the visible window; a 60000
        // selection in a 60000 window keeps it disabled.
        if (duration < timelineView.windowLength) {
            zoomInButton.setEnabled(true);
            zoomInButton.setColorFilter(Color.WHITE);
        } else {
            zoomInButton.setEnabled(false);
            zoomInButton.setColorFilter(Color.GRAY);
        }

        if (segments != null) {
            // With a single segment left there is nothing to zoom out to, so zoomed is reset and
            // the handles map to the full duration again.
            if (segments.size() > 1) {
                zoomOutButton.setEnabled(true);
                zoomOutButton.setColorFilter(Color.WHITE);
            } else {
                zoomOutButton.setEnabled(false);
                zoomOutButton.setColorFilter(Color.GRAY);
                zoomed = false;
            }
            // The indicator shows the stack depth, for example "2x" after one zoom in.
            zoomIndicator.setText(segments.size() +"x");
        }
    }

}
