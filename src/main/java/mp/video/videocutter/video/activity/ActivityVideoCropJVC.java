/*
 * Drives a screen that lets the user pick a time range of one video, optionally draw a crop
 * rectangle over it, and hand a command to a bound background service that writes the result into
 * the crop output folder. The selection lives in trimStart and trimEnd, in milliseconds. Timeline
 * drag callbacks, step buttons and "set from playhead" buttons change it, and each of them
 * refreshes the labels through updateTrimUi. Zooming narrows the timeline to the current selection
 * and keeps a stack of TrimSegment entries so zoom-out can restore the previous window. A
 * main-looper Handler polls playback every 50 ms to move the playhead and stops play when it
 * leaves the selection, while EventBus string events report play-state changes and job completion.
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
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

import com.admob.ads.CmdService;
import com.admob.ads.FFmpegMeta;
import com.admob.ads.ServiceUtils;
import com.android.media.video.player.abMediaPlayer;

import app.audio.ui.VideoResultSheet;
import app.dialog.listener.CropDialogShowListener;
import app.dialog.listener.CropDismissListener;
import app.dialog.listener.CropExitListener;
import app.media.file.AppConfig;
import app.media.file.MediaUtils;
import app.video.media.util.MediaFileUtils;
import app.video.media.util.TrimSegment;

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

/**
 * Acts as its own service connection, prepared listener, click listener and repeat listener, so
 * every button in the layout routes through onClick, and the four step buttons also route through
 * onRepeat while held.
 */
public class ActivityVideoCropJVC extends PermissionActivityWithEventBusJVC


        implements ServiceConnection, MediaPlayerControl.OnPreparedListener, View.OnClickListener,
        RepeatingImageButton.RepeatListener {


    public ImageView zoomInButton;
    public ImageView zoomOutButton;

    public long duration;
    public ABVideoView_xtract videoView;

    /**
     * Minimum gap in milliseconds between two seeks issued through seekThrottled, measured against
     * lastUpdateTime.
     */
    public int seekIntervalMs = 100; // Fast seek throttle
    /**
     * Wall-clock time of the last throttled or playhead seek. It is shared by seekThrottled and
     * onPlayheadMoved, so a direct playhead seek also delays the next throttled one.
     */
    public long lastUpdateTime;

    public TextView startText;
    public TextView endText;
    public CheckBox muteCheckBox;
    public TextView trimLengthText;
    public ProgressBar progressBar;
    public TextView progressText;
    public Button extractButton;
    /**
     * Handed to each RepeatingImageButton in onCreate as its repeat interval.
     */
    public int repeatInterval = 20; // Repeat interval of the step buttons

    /**
     * Selection bounds in milliseconds of the full video, not relative to the zoom window. trimEnd
     * becomes the full duration once loadVideo runs.
     */
    public long trimStart = 0;
    public long trimEnd = 0;

    /**
     * Formatted copies of the bounds, filled just before the command is built and spliced into its
     * -ss and -to arguments.
     */
    public String startTimeText = "00:00";
    public String endTimeText = "00:00";

    /**
     * Null until onServiceConnected runs. While it is null, startExtraction binds to the service
     * instead of extracting.
     */
    public CmdService cmdService;
    public TextView zoomIndicator;
    /**
     * Zoom stack: loadVideo pushes the full-length entry, each zoom-in pushes the selected range
     * and each zoom-out pops one. Its size drives the "Nx" indicator and whether zoom-out is
     * enabled.
     */
    public ArrayList<TrimSegment> segments;
    /**
     * Start and length in milliseconds of the timeline window while zoomed. Timeline fractions map
     * to video time as zoomBase + fraction * zoomSpan.
     */
    public long zoomBase = 0;
    public long zoomSpan = 0;
    /**
     * Chooses which mapping the timeline callbacks use. updateTrimUi clears it when the stack is
     * back to a single entry.
     */
    public boolean zoomed = false;
    /**
     * Encoder speed presets, ordered from slowest to fastest. The chosen one is placed between the
     * two fixed argument pieces of the crop command.
     */
    public String[] encodingPresets = new String[]{

            "slow",
            "medium",
            "fast",
            "faster",
            "veryfast",
            "superfast",
            "ultrafast" };
    /**
     * Index 4 selects "veryfast".
     */
    public String encodingPreset = this.encodingPresets[4];
    /**
     * Scratch values for zoom-out: the restored segment's fields and the selection as it was
     * before the zoom change.
     */
    public long zoomPrevBase = 0;
    public long zoomPrevLimit = 0;
    public long zoomPrevSpan = 0;
    public long zoomPrevStart;
    public long zoomPrevEnd;
    /**
     * Set by any trim or zoom change, and cleared after a finished job or once the exit dialog is
     * shown. It decides whether leaving asks for confirmation.
     */
    public boolean hasUnsavedChanges = false;


    public static final int baseCode = 0;


    /**
     * Destination file of the most recent job, built from the input path and the crop output
     * folder.
     */
    public String outputPath;


    /**
     * Bind handle kept so onDestroy can unbind.
     */
    public ServiceUtils.ServiceToken serviceToken;


    /**
     * When true, the job re-encodes with a crop filter and forces an .mp4 output; when false, it
     * copies streams and only trims. The crop view's enabled state is set from it one second after
     * creation.
     */
    public boolean cropEnabled = true;
    public VideoCropView cropView;

    public VideoTimelinePlayViewZoom timeline;
    public ImageView playButton;
    /**
     * Set by loadVideo. startExtraction treats false as "nothing loaded yet" and loads instead of
     * extracting.
     */
    public boolean videoLoaded = false;
    public ImageView cropButton;
    public String inputPath;

    /**
     * Realtime clock value of the last accepted rewind or fast-forward seek.
     */
    public long lastSeekTime;




    /**
     * Runs once on create and again when the permission request with code 123 is granted. Without
     * storage access it asks for permission instead of loading, and any load error is only logged.
     */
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


    /**
     * Loads the file into the player and reads size, rotation and duration from the metadata
     * reader to size the crop view and set up a full-length timeline. Width, height and duration
     * must parse as numbers or this throws; only rotation falls back to 0. Resetting playerReady
     * makes seeks wait for onPrepared. Each call pushes another full-length entry onto segments
     * and moves trimEnd to the duration, e.g. a 20000 ms video ends with trimEnd = 20000.
     */
    public final void loadVideo(String path) {
        if (videoView == null || path == null) return;

        videoLoaded = true;
        playerReady = false;

        videoView.setVideoPath(path);

        FFmpegMeta meta = new FFmpegMeta();
        meta.setDataSource(path);

        String dur = meta.extractMeta("duration");
        int w = Integer.parseInt(meta.extractMeta("video_width"));
        int h = Integer.parseInt(meta.extractMeta("video_height"));
        int r = 0;
        try {
            r = Integer.parseInt(meta.extractMeta("rotate"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        cropView.setVideoSize(w, h, r);
        // The metadata reader is released only after rotation has been handed to the crop view and
        // duration read.
        meta.release();

        duration = Long.parseLong(dur);

        // The window spans the whole file: length duration, starting at trimStart, which is 0 on
        // first load.
        timeline.setVideo(path, 0.0f, 1.0f,
                duration, trimStart);

        segments.add(new TrimSegment(trimStart, duration, duration));

        trimLengthText.setText(MediaUtils.formatTime(duration));

        trimEnd = duration;
        endText.setText(MediaUtils.formatTime(trimEnd));
    }


    /**
     * Refreshes the length label and zoom buttons after any bound change. Zoom-in is allowed only
     * when the selection is shorter than the visible window: a 4000 ms selection in a 20000 ms
     * window enables it, while a selection filling the window disables it. Zoom-out needs at least
     * two stack entries. With one left, zoomed is dropped so the callbacks go back to the
     * full-duration mapping.
     */
    public final void updateTrimUi() {
        long len = (trimEnd - trimStart);
        trimLengthText.setText(MediaUtils.formatTime(len));

        if (len < timeline.windowLength) {
            zoomInButton.setEnabled(true);
            zoomInButton.setColorFilter(Color.WHITE);
        } else {
            zoomInButton.setEnabled(false);
            zoomInButton.setColorFilter(Color.GRAY);

        }
        if(segments!=null) {


            if (segments.size() > 1) {
                zoomOutButton.setEnabled(true);
                zoomOutButton.setColorFilter(Color.WHITE);
            } else {
                zoomOutButton.setEnabled(false);
                zoomOutButton.setColorFilter(Color.GRAY);
                zoomed = false;
            }

            zoomIndicator.setText(segments.size() + "x");
        }
    }

    /**
     * Pausing also drops any queued poll message (what 2), which stops the playhead loop until a
     * play-state check restarts it.
     */
    public final void pausePlayback() {
        if (videoView.mediaPlayer != null) {
            videoView.pause();
            handler.removeMessages(2);
        }
    }

    /**
     * A value of -1 means no seek is waiting. pendingSeek is the requested target and
     * pendingSeekBase is the position the player reported when asked to seek; seekTo sets both.
     */
    public long pendingSeek = -1;
    public long pendingSeekBase = -1;

    /**
     * Get current playback position, accounting for pending seeks
     */
    public final long getCurrentPlaybackPosition() {
        // While a seek is outstanding this returns the target instead of the player's position, so
        // the playhead does not jump back to the old spot. For a forward seek from 1000 to 5000, a
        // report of 1000 returns 5000. Once the player reports 5050, the pair is cleared and 5050
        // is returned.
        if (videoView == null) return 0;

        MediaPlayerControl mp = videoView.mediaPlayer;
        if (mp == null) return 0;

        long actualPosition = mp.getCurrentPosition();

        // A pending seek counts as done once playback has moved past its target
        if (pendingSeek != -1 && pendingSeekBase != -1) {
            // With the base above the target, the combined condition reduces to actualPosition >
            // pendingSeek, so both branches clear on the same test.
            if (pendingSeekBase > pendingSeek) {
                if (actualPosition <= pendingSeekBase && actualPosition > pendingSeek
                        || actualPosition > pendingSeekBase) {
                    pendingSeek = -1;
                    pendingSeekBase = -1;
                }
            } else if (actualPosition > pendingSeek) {
                pendingSeek = -1;
                pendingSeekBase = -1;
            }
        }

        return pendingSeek != -1 ? pendingSeek : actualPosition;
    }


    /**
     * Back and home both come here. With unsaved changes it shows a confirm dialog whose OK and
     * Cancel go to the crop exit and dismiss listeners. The flag is cleared right after showing,
     * so a second back press takes the other branch. Without unsaved changes it goes straight to
     * MediaUtils.showRatingDialog.
     */
    public final void handleExitRequest() {
        if (hasUnsavedChanges) {
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    this);
            builder.setTitle(getString(R.string.are_you_sure));
            builder.setMessage(getString(R.string.exit));
            builder.setPositiveButton(android.R.string.ok,
                    new CropExitListener(this));
            builder.setNegativeButton(android.R.string.cancel,
                    new CropDismissListener(this));
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new CropDialogShowListener(this, dialog));


            dialog.show();
            hasUnsavedChanges = false;
        } else {
            MediaUtils.showRatingDialog(this);
        }
    }

    /**
     * Step buttons move a bound by 100 ms. Moving the start right is refused unless more than 100
     * ms would remain: start 4800 with end 5000 leaves exactly 100 and is rejected. The marker is
     * set as a fraction of the current window, so with windowStart 2000 and windowLength 4000 a
     * start of 3000 gives 0.25. Playback pauses even when the step is refused.
     */
    public final void increaseStart() {
        long newStart = trimStart + 100;
        if (trimEnd - newStart > 100) {
            trimStart = newStart;
            startText.setText(MediaUtils.formatTime(trimStart));
            timeline.setLeftProgress((float) (trimStart - timeline.windowStart) / (float) timeline.windowLength);
            updateTrimUi();
        }
        pausePlayback();
    }

    /**
     * The start cannot go below 0: a start of 50 would become -50 and is rejected.
     */
    public final void decreaseStart() {
        long newStart = trimStart - 100;
        if (newStart >= 0) {
            trimStart = newStart;
            startText.setText(MediaUtils.formatTime(trimStart));
            timeline.setLeftProgress((float) (trimStart - timeline.windowStart) / (float) timeline.windowLength);
            updateTrimUi();
        }
        pausePlayback();
    }

    /**
     * The end cannot pass the full duration: with duration 20000 and end 19950, the step to 20050
     * is refused.
     */
    public final void increaseEnd() {
        long newEnd = trimEnd + 100;
        if (newEnd <= duration) {
            trimEnd = newEnd;
            endText.setText(MediaUtils.formatTime(trimEnd));
            timeline.setRightProgress((float) (trimEnd - timeline.windowStart) / (float) timeline.windowLength);
            updateTrimUi();
        }
        pausePlayback();
    }

    /**
     * The end must stay strictly after the start.
     */
    public final void decreaseEnd() {
        long newEnd = trimEnd - 100;
        if (newEnd > trimStart) {
            trimEnd = newEnd;
            endText.setText(MediaUtils.formatTime(trimEnd));
            timeline.setRightProgress((float) (trimEnd - timeline.windowStart) / (float) timeline.windowLength);
            updateTrimUi();
        }
        pausePlayback();
    }


    /**
     * Fires repeatedly while a step button is held. It maps the same four ids as onClick to the
     * step methods and ignores the held duration and count.
     */
    @Override
    public void onRepeat(View v, long duration, int repeatCount) {
        switch (v.getId()) {
            case R.id.btn_rpt_left_max:
                increaseStart();
                break;
            case R.id.btn_rpt_left_min:
                decreaseStart();
                break;
            case R.id.btn_rpt_rght_max:
                increaseEnd();
                break;
            case R.id.btn_rpt_rght_min:
                decreaseEnd();
                break;
        }
    }


    /**
     * Last position sent by a drag seek. The next computed position is compared with it, so
     * repeated callbacks at the same spot issue no seek.
     */
    public float lastSeekValue;

    /**
     * Entry point for the save button and for onServiceConnected. If nothing is loaded, it loads
     * the service's input path and stops there. Selections of 1000 ms or less are rejected. While
     * the service reports a job running, it offers only a stop dialog. Without a service it binds,
     * and the connection callback calls back in, so the job starts only after binding completes.
     */
    public final void startExtraction() {
        if (!videoLoaded) {
            if (cmdService != null) {
                inputPath = cmdService.getInputFilePath();
                loadVideo(inputPath);

            }
            return;
        }
        pausePlayback();

        if ((trimEnd - trimStart) <= 1000) {
            Toast.makeText(this, R.string.file_smal, Toast.LENGTH_SHORT).show();
            return;
        }

        String cmd;


        if (cmdService != null) {
            if (cmdService.isServiceRunning) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivityVideoCropJVC.this);
                builder.setTitle(getString(R.string.operation_progrs));

                builder.setPositiveButton(R.string.stop_operation, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (cmdService != null) {
                            cmdService.stop();
                        }
                    }

                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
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

                return;
            }


            // Only one input path is sent; processCmd takes a list.
            final ArrayList<String> inputPaths = new ArrayList<String>();


            long dur = trimEnd - trimStart;


            // The output name is derived from the input, inside the crop folder. With crop on, a
            // name not ending in mp4 gets its extension replaced, so a crop job always writes an
            // .mp4 file.
            outputPath = AudioFileScanner.buildOutputPath(inputPath, AppConfig.videoCropDir, false);


            inputPaths.add(inputPath);

            if (cropEnabled) {
                if (!outputPath.toLowerCase().endsWith("mp4")) {
                    outputPath = CommandBuilder.withExtension(AudioFileScanner.removeExtension(outputPath), ".mp4");
                }
            }
            String originalOutputPath = outputPath;
            startTimeText = MediaUtils.formatTime(trimStart);
            endTimeText = MediaUtils.formatTime(trimEnd);
            MediaUtils.formatTime(dur);
            if (cropEnabled) {
                // The crop rectangle's right, bottom, left and top fill the filter's four fields
                // in that order, and -an drops audio when mute is checked. The command then trims
                // with -ss and -to and appends the selected preset between two fixed argument
                // pieces.
                Rect rect = cropView.getCropRect();
                String cropFilter = String.format(Locale.ENGLISH, "crop=%d:%d:%d:%d",
                        rect.right, rect.bottom, rect.left, rect.top);
                String argsBeforePreset = AudioFileScanner.decode("IC1jOnYgbGlieDI2NCAtY3JmIDE4IC1wcmVzZXQg%0A");
                String argsAfterPreset = AudioFileScanner.decode("IC14MjY0LXBhcmFtcyBvcGVuY2w9dHJ1ZQ%3D%3D%0A");
                String audioArgs = muteCheckBox.isChecked() ? "-an " : "";
                cmd = CommandBuilder.buildCommand(new StringBuilder().append(audioArgs).append("-vf ")
                        .append(cropFilter).append(" -ss ").append(startTimeText).append(" -to ")
                        .append(endTimeText).append(argsBeforePreset), encodingPreset, argsAfterPreset);
            } else {
                // Without cropping, the range is cut with stream copy for both video and audio, so
                // nothing is re-encoded.
                cmd = CommandBuilder.buildCommand(CommandBuilder.startArgs("-ss ", "").append(startTimeText)
                        .append(" -to "), endTimeText, " -vcodec copy -acodec copy ");
            }
            // The last argument is the selection length in whole seconds. The cast applies before
            // the division, so 12500 ms becomes 12.
            cmdService.processCmd(inputPaths, originalOutputPath, cmd, (int) dur / 1000);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            serviceToken = ServiceUtils.bindToService(this, this);
        }
    }

    /**
     * Aspect-ratio popup for the crop window. Each preset fixes the ratio to the listed width and
     * height, while the custom entry unlocks the ratio and keeps the current rectangle.
     */
    public void showCropMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(this, anchorView);
        MenuInflater menuInflater = popupMenu.getMenuInflater();
        menuInflater.inflate(R.menu.jvc_crop_menu, popupMenu.getMenu());

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.m_crop_169:
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(16, 9);
                        break;
                    case R.id.m_crop_43:
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(4,3);
                        break;
                    case R.id.m_crop_916:
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(9, 16);
                        break;
                    case R.id.m_crop_Landscape:
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(16, 8);
                        break;
                    case R.id.m_crop_custom:
                        cropView.setFixedAspectRatio(false);

                        break;

                    case R.id.m_crop_portrait:
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(8, 16);
                        break;
                    case R.id.m_crop_squre:
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(10, 10);
                        break;


                }
                return true;
            }
        });

        popupMenu.show();
    }


    /**
     * Set by onPrepared and reset by loadVideo. Throttled seeks, playhead seeks and the poll loop
     * all do nothing until it is true.
     */
    public boolean playerReady = false;

    @Override
    public void onPrepared(MediaPlayerControl mp) {
        playerReady = true;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Rewind and fast-forward jump 10 seconds, limited by seekByOffset, then move the
            // playhead at once instead of waiting for the next poll.
            case R.id.rew_imgbtn:
                seekByOffset(-10000);
                syncTimelineWithPlayback();
                break;
            case R.id.ffwd_imgbtn:
                seekByOffset(10000);
                syncTimelineWithPlayback();
                break;
            case R.id.crop_button:
                showCropMenu(v);
                break;
            case R.id.player_overlay_play:
                if (videoView.mediaPlayer == null) return;
                if (videoView.isPlaying()) {
                    pausePlayback();
                } else {
                    if (videoView.mediaPlayer == null) return;
                    // While zoomed, play restarts from the selection start so playback begins
                    // inside the zoomed range.
                    if (zoomed) {
                        videoView.start();
                        seekTo(trimStart);
                    } else {
                        videoView.start();
                    }
                }
                break;
            // Sets the start from the current player position. When zoomed, the playhead fraction
            // is already relative to the window, so it is reused as the left marker. When
            // unzoomed, the marker is position / duration, e.g. 5000 of 20000 gives 0.25.
            case R.id.trim_left:
                if (zoomed) {
                    long currentPos = videoView.getCurrentPosition();
                    if (currentPos >= 0) {
                        trimStart = currentPos;
                        startText.setText(MediaUtils.formatTime(trimStart));
                        timeline.setLeftProgress(timeline.playProgress);
                        updateTrimUi();
                    }
                    pausePlayback();
                } else {
                    long currentPos = videoView.getCurrentPosition();
                    if (currentPos >= 0) {
                        trimStart = currentPos;
                        startText.setText(MediaUtils.formatTime(trimStart));
                        timeline.setLeftProgress((float) trimStart / (float) duration);
                        updateTrimUi();
                    }
                    pausePlayback();
                }
                hasUnsavedChanges = true;
                break;
            // Sets the end the same way, but only if the position is after the start and within
            // the duration.
            case R.id.trim_right:
                if (zoomed) {
                    long currentPos = videoView.getCurrentPosition();
                    if (currentPos > trimStart && currentPos <= duration) {
                        trimEnd = currentPos;
                        endText.setText(MediaUtils.formatTime(trimEnd));
                        timeline.setRightProgress(timeline.playProgress);
                        updateTrimUi();
                    }
                    pausePlayback();
                } else {
                    long currentPos = videoView.getCurrentPosition();
                    if (currentPos > trimStart && currentPos <= duration) {
                        trimEnd = currentPos;
                        endText.setText(MediaUtils.formatTime(trimEnd));
                        timeline.setRightProgress((float) trimEnd / (float) duration);
                        updateTrimUi();
                    }
                    pausePlayback();
                }
                hasUnsavedChanges = true;
                break;


            case R.id.btn_rpt_left_min:
                decreaseStart();
                break;
            case R.id.btn_rpt_rght_min:
                decreaseEnd();
                break;
            case R.id.btn_rpt_left_max:
                increaseStart();
                break;
            case R.id.btn_rpt_rght_max:
                increaseEnd();
                break;
            // The ad is shown after startExtraction returns, whether or not a job actually
            // started; errors are only logged.
            case R.id.btn_xtrct:
                startExtraction();
                try {
                    if (!isFinishing()) {
                        adsHelper.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Zoom-in turns the current selection into the whole timeline window and pushes it
            // onto the stack. With trimStart 4000 and trimEnd 10000, the window becomes 6000 ms
            // starting at 4000, the player seeks to 4000 and the playhead goes to 0. Exceptions
            // are swallowed.
            case R.id.button_zoom_in:
                try {
                    hasUnsavedChanges = true;
                    // Zoom into selection
                    long zoomStart = trimStart;
                    long zoomEnd = trimEnd;
                    zoomSpan = zoomEnd - zoomStart;
                    if (timeline != null) {
                        timeline.setVideo(inputPath, 0.0f, 1.0f, zoomSpan, zoomStart);
                        segments.add(new TrimSegment(trimStart, trimEnd, zoomSpan));
                        zoomBase = trimStart; // base is where our views map to [0..1]
                        seekTo(zoomBase);
                        zoomed = true;
                        timeline.setPlayProgress(0f, AudioFileScanner.formatPosition(zoomBase));
                        updateTrimUi();
                    }
                } catch (Exception e) {

                }
                break;

            // Zoom-out restores the window of the entry below the top of the stack, then pops the
            // top. The button is enabled only while the stack holds two or more entries; otherwise
            // the index lookup throws and is caught.
            case R.id.button_zoom_out:
                try {
                    hasUnsavedChanges = true;
                    // Go back to the previous zoom level
                    zoomPrevStart = trimStart;
                    zoomPrevEnd = trimEnd;

                    if (segments != null) {

                        TrimSegment previousSegment = segments.get(segments.size() - 2);
                        zoomPrevBase = previousSegment.end;
                        zoomPrevLimit = previousSegment.start;
                        zoomPrevSpan = previousSegment.length;
                    }

                    if (timeline != null) {
                        timeline.setVideo(inputPath, 0.0f, 1.0f, zoomPrevBase, zoomPrevLimit);
                    }
                    zoomBase = zoomPrevLimit;
                    zoomSpan = zoomPrevBase;


                    seekTo(zoomPrevStart);
                    timeline.setPlayProgress(0f, AudioFileScanner.formatPosition(zoomBase));
                    segments.remove(segments.size() - 1);

                    // The saved selection is re-expressed as fractions of the restored window.
                    // Back at a full-length entry with start 0 and end and length 20000, a
                    // selection of 5000 to 10000 gives markers 0.25 and 0.5.
                    float zSpan = zoomPrevSpan - zoomPrevLimit;

                    long toStart = zoomPrevStart - zoomPrevLimit;

                    long toEnd = zoomPrevEnd - zoomPrevLimit;

                    float leftFraction = toStart / zSpan;
                    float rightFraction = toEnd / zSpan;
                    timeline.setLeftProgress(leftFraction);
                    timeline.setRightProgress(rightFraction);
                    timeline.setPlayProgress(leftFraction, AudioFileScanner.formatPosition(zoomPrevStart));
                    updateTrimUi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Refreshes the ad placement after a configuration change; trim and zoom state stay in the
        // fields.
        adsHelper.refresh(false, true, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setNavigationBarColor(getResources().getColor(R.color.ui_bg_end));
        getWindow().setStatusBarColor(getResources().getColor(R.color.ui_bg_start));
        // Views and listeners are wired, segments created, the timeline listener set and the video
        // view attached before loadVideoWithPermission runs, because loadVideo uses all of them.
        setContentView(R.layout.jvc_a_video_crop);


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);


        getSupportActionBar().setElevation(0);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        getSupportActionBar().setTitle(getString(R.string.video_crop));


        inputPath = MediaFileUtils.getVideoPathFromIntent(this);
        Intent intent = getIntent();

        if (intent != null) {
            Bundle b = intent.getExtras();
            if (b != null) {
                b.getInt("oprtn");
            }
        }
        muteCheckBox = findViewById(R.id.muteCheckBox);
        cropView = (VideoCropView) findViewById(R.id.cropvideoview);
        // The native player libraries are loaded before any player view is created below.
        abMediaPlayer.loadLibraries(null);
        abMediaPlayer.native_profileBegin("libployr.so");
        startText = (TextView) findViewById(R.id.txt_start);
        endText = (TextView) findViewById(R.id.txt_end);
        trimLengthText = (TextView) findViewById(R.id.player_overlay_trim_length);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);


        ImageView trimLeftButton = (ImageView) findViewById(R.id.trim_left);
        trimLeftButton.setOnClickListener(this);
        ImageView trimRightButton = (ImageView) findViewById(R.id.trim_right);
        trimRightButton.setOnClickListener(this);
        // Each step button acts once on click and repeats while held, all at the shared interval.
        RepeatingImageButton minButton = (RepeatingImageButton) findViewById(R.id.btn_rpt_left_min);
        minButton.setOnClickListener(this);
        minButton.repeatListener = this;
        minButton.repeatInterval = repeatInterval;
        RepeatingImageButton maxButton = (RepeatingImageButton) findViewById(R.id.btn_rpt_left_max);
        maxButton.setOnClickListener(this);
        maxButton.repeatListener = this;
        maxButton.repeatInterval = repeatInterval;
        RepeatingImageButton endMinButton = (RepeatingImageButton) findViewById(R.id.btn_rpt_rght_min);
        endMinButton.setOnClickListener(this);
        endMinButton.repeatListener = this;
        endMinButton.repeatInterval = repeatInterval;
        RepeatingImageButton endMaxButton = (RepeatingImageButton) findViewById(R.id.btn_rpt_rght_max);
        endMaxButton.setOnClickListener(this);
        endMaxButton.repeatListener = this;
        endMaxButton.repeatInterval = repeatInterval;


        playButton = (ImageView) findViewById(R.id.player_overlay_play);
        playButton.setOnClickListener(this);
        cropButton = (ImageView) findViewById(R.id.crop_button);
        cropButton.setOnClickListener(this);


        zoomInButton = (ImageView) findViewById(R.id.button_zoom_in);
        zoomInButton.setOnClickListener(this);
        zoomOutButton = (ImageView) findViewById(R.id.button_zoom_out);
        zoomOutButton.setOnClickListener(this);
        // Zoom buttons start disabled until updateTrimUi enables them.
        zoomInButton.setEnabled(false);
        zoomInButton.setColorFilter(Color.GRAY);
        zoomOutButton.setEnabled(false);
        zoomOutButton.setColorFilter(Color.GRAY);
        zoomIndicator = (TextView) findViewById(R.id.txt_zoom_indicator);


        extractButton = (Button) findViewById(R.id.btn_xtrct);
        extractButton.setOnClickListener(this);
        progressText = (TextView) findViewById(R.id.progress_txt);


        // The list must exist before loadVideo pushes the first entry.
        segments = new ArrayList<TrimSegment>();


        timeline = (VideoTimelinePlayViewZoom) findViewById(R.id.video_timeline);
        // Timeline callbacks convert drag fractions to milliseconds, using the zoom window when
        // zoomed and the full duration otherwise.
        timeline.listener = new VideoTimelinePlayViewZoom.TimelineListener() {
            @Override
            public void onLeftProgressChanged(float progress) {
                if (zoomed) {
                    // With zoomBase 4000, zoomSpan 6000 and fraction 0.5, trimStart becomes 7000.
                    // The seek is throttled so a fast drag does not flood the player.
                    trimStart = zoomBase + (long) (progress * zoomSpan);
                    seekThrottled(ActivityVideoCropJVC.this, trimStart);
                    startText.setText(MediaUtils.formatTime(trimStart));
                    updateTrimUi();
                } else {

                    // Unzoomed, the fraction scales the full duration: 0.25 of 20000 with zoomBase
                    // 0 gives 5000.
                    trimStart = zoomBase + (long) (progress * duration);
                    seekThrottled(ActivityVideoCropJVC.this, trimStart);
                    startText.setText(MediaUtils.formatTime(trimStart));
                    updateTrimUi();
                }
                hasUnsavedChanges = true;
            }

            @Override
            public void onPlayProgressChanged(float progress) {
                if (zoomed) {

                    long position = zoomBase + (long) (progress * zoomSpan);
                    if (lastSeekValue != position) {
                        seekThrottled(ActivityVideoCropJVC.this, position);
                        lastSeekValue = position;
                    }
                    String text = AudioFileScanner.formatPosition(position);

                    timeline.playProgress = progress;
                    timeline.playTimeText = text;
                    timeline.invalidate();
                } else {
                    long position = (long) (progress * duration);

                    if (lastSeekValue != position) {
                        seekThrottled(ActivityVideoCropJVC.this, position);
                        lastSeekValue = position;
                    }
                    String text = AudioFileScanner.formatPosition(position);
                    timeline.playProgress = progress;
                    timeline.playTimeText = text;
                    timeline.invalidate();
                }
            }


            @Override
            public void onDragStateChanged(int touch) {
                videoView.isPlaying();
                // Any drag state other than 2 pauses playback.
                if (touch != 2) {
                    pausePlayback();
                }
            }

            @Override
            public void onPlayheadMoved(int type, float progress) {

                // Zoomed moves go through the throttle and the duplicate check. Unzoomed moves
                // seek immediately and stamp lastUpdateTime, which holds off the next throttled
                // seek for seekIntervalMs.
                long position = (long) (progress * duration);
                if (playerReady) {
                    if (zoomed) {
                        long zoomPosition = zoomBase + (long) (progress * zoomSpan);
                        if (lastSeekValue != zoomPosition) {
                            seekThrottled(ActivityVideoCropJVC.this, zoomPosition);
                            lastSeekValue = zoomPosition;
                        }
                    } else {
                        seekTo(position);
                        lastUpdateTime = System.currentTimeMillis();
                    }
                }
            }

            @Override
            public void onRightProgressChanged(float progress) {
                if (zoomed) {
                    trimEnd = zoomBase + (long) (progress * zoomSpan);
                    seekThrottled(ActivityVideoCropJVC.this, trimEnd);
                    endText.setText(MediaUtils.formatTime(trimEnd));
                    updateTrimUi();
                } else {
                    // The end mapping mirrors the start one but, unzoomed, does not add zoomBase.
                    trimEnd = (long) (progress * duration);
                    seekThrottled(ActivityVideoCropJVC.this, trimEnd);
                    endText.setText(MediaUtils.formatTime(trimEnd));
                    updateTrimUi();
                }
                hasUnsavedChanges = true;
            }
        };


        // The player view is built in code rather than inflated, fills and centres in its parent,
        // and is handed to the crop view that hosts it.
        videoView = new ABVideoView_xtract(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
        );
        params.gravity = android.view.Gravity.CENTER;
        videoView.setLayoutParams(params);
        cropView.attachVideoView(videoView);
        videoView.onPreparedListener = this;

        loadVideoWithPermission();

        adsHelper.load();

        // The crop view's enabled state is applied one second after creation.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (cropView != null) {
                    cropView.setEnabled(cropEnabled);
                }
            }
        }, 1000);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.jvc_menu_vid_crop, menu);
        return true;
    }


    @Override
    public void onDestroy() {
        // Clears the progress listener, unbinds, releases the timeline, drops all handler messages
        // and stops and releases the player. Each step is guarded and errors are only logged.
        super.onDestroy();
        try {
            if (cmdService != null) cmdService.setListener(null);

            if (serviceToken != null) ServiceUtils.unbindFromService(serviceToken);

            if (timeline != null) timeline.release();
            getSupportActionBar().setTitle(getResources().getString(R.string.home));
            handler.removeCallbacksAndMessages(null);
            try {
                if (videoView != null) {
                    videoView.stopPlayback();
                    videoView.release(true);
                    abMediaPlayer.native_profileEnd();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key goes through the same exit check as the toolbar home button and is always
        // consumed.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                handleExitRequest();
                return true;
            default:
                break;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Receives plain string events on the main thread. "ffmpeg_excte" marks a finished job: it
     * flags changed output on the application, opens the result sheet on the crop folder, resets
     * the save button and progress views, and posts "filedel". "com.android.vid.playstate"
     * schedules a play-state check (what 58) 300 ms later, replacing any check already waiting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String result) {
        if (isFinishing()) return;

        if (result != null) switch (result) {
            case "ffmpeg_excte":
                if (extractButton != null) {
                    MyApplication.instance.outputChanged = true;


                    try {
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        VideoResultSheet dialogFragment = VideoResultSheet.newInstance(AppConfig.videoCropDir);
                        dialogFragment.show(fragmentManager, "playlistfrag");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    hasUnsavedChanges = false;

                    progressBar.setVisibility(View.INVISIBLE);
                    extractButton.setText(getString(R.string.save));
                    progressText.setVisibility(View.GONE);

                    EventBus.getDefault().post("filedel");
                }
                break;
            case "com.android.vid.playstate":
                if (handler != null) {
                    handler.removeMessages(58);
                    handler.sendMessageDelayed(handler.obtainMessage(58), 300);
                }
                break;


        }
    }

    /**
     * Handles two message types on the main looper. Message 58 refreshes the play icon, then
     * starts the playhead poll if the player is playing or cancels it if not. Message 2 is the
     * poll: each run syncs the timeline and reposts itself after 50 ms until the sync returns -1.
     * Removing 2 before sending keeps a single poll chain alive, and all messages are ignored once
     * the activity is finishing.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (isFinishing()) return true;
            switch (msg.what) {
                case 58:

                    if (isFinishing() || videoView == null) return true;
                    updatePlayButtonIcon();
                    if (videoView.isPlaying()) {
                        handler.removeMessages(2);
                        handler.sendEmptyMessage(2);
                    } else {

                        handler.removeMessages(2);
                    }
                    break;

                case 2:
                    if (syncTimelineWithPlayback() != -1) {
                        Message nextMessage = handler.obtainMessage(2);
                        handler.sendMessageDelayed(nextMessage, 50);
                    }
                    break;


            }
            return true;
        }

    });

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                handleExitRequest();
                return true;
            // The output item opens the result sheet, then falls through to the superclass
            // handling.
            case R.id.action_output:
                try {

                    FragmentManager fragmentManager = getSupportFragmentManager();
                    VideoResultSheet dialogFragment = VideoResultSheet.newInstance(AppConfig.videoCropDir);
                    dialogFragment.show(fragmentManager, "playlistfrag");
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
        return super.onOptionsItemSelected(item);
    }


    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }


    /**
     * Stores the service and sets a progress listener that writes the percentage to the save
     * button and progress label through runOnUiThread. It then calls startExtraction again to run
     * the job that triggered the bind.
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

        try {
            cmdService = ((CmdService.LocalBinder) service).getService();
            cmdService.setListener(new CmdService.EventListener() {


                public void onProgress(final int percent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (extractButton != null)
                                extractButton.setText(getString(R.string.progres) + "(" + percent + "%)");
                            if (progressText != null) {
                                progressText.setVisibility(View.VISIBLE);
                                progressText.setText(getString(R.string.progres) + "(" + percent + "%)");
                            }
                        }
                    });
                }
            });
            startExtraction();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onServiceDisconnected(ComponentName name) {
        cmdService = null;
    }


    @Override
    public void onStart() {
        super.onStart();
        // Resuming and then pausing leaves the player restored but paused on return. The delayed
        // check then fixes the icon and the poll state.
        if (videoView != null) {
            videoView.resume();
            videoView.pause();
        }

        if (handler != null) {
            handler.removeMessages(58);
            handler.sendMessageDelayed(handler.obtainMessage(58), 300);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Playback never continues while the screen is not visible.
        pausePlayback();

    }


    public final void updatePlayButtonIcon() {
        try {
            // Errors while reading play state are only logged, leaving the icon unchanged.
            if (videoView.isPlaying()) {
                playButton.setImageResource(R.drawable.ic_vdo_pause);
            } else {
                playButton.setImageResource(R.drawable.ic_vdo_play);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Records the target and the current position so getCurrentPlaybackPosition can report the
     * target until the player catches up. The player seek is skipped while duration is 0, i.e.
     * before loadVideo has read it, yet the pending pair is still set.
     */
    public final void seekTo(long posMs) {
        MediaPlayerControl mp = videoView.mediaPlayer;
        if (mp == null) return;

        pendingSeek = posMs;
        pendingSeekBase = mp.getCurrentPosition();

        if (duration > 0) {
            videoView.seekTo(posMs);


        }

    }

    /**
     * Offsets from the player's reported position, not from a pending target. A second tap within
     * 200 ms is dropped.
     */
    public final void seekByOffset(long delta) {
        if (videoView.mediaPlayer == null) return;
        long now = SystemClock.elapsedRealtime();
        if (now - lastSeekTime > 200) { // allow 5 seeks/sec max
            lastSeekTime = now;
            seekTo(videoView.mediaPlayer.getCurrentPosition() + delta);
        }
    }


    /**
     * Poll step. It returns 0 without doing anything until the player is prepared, when there is
     * no player, while its state is 0, or while the position is at or before trimStart. Otherwise
     * the position becomes a window fraction: inside the left and right markers the playhead moves
     * there. Outside them playback pauses, the player seeks back to the left marker, and -1 ends
     * the poll. Example: a 0 to 20000 window with markers 0.25 and 0.5, and position 10100, gives
     * 0.505, so it pauses and seeks to 5000.
     */
    public final int syncTimelineWithPlayback() {
        if (!playerReady) return 0;
        if (videoView.mediaPlayer == null) return 0;

        if (videoView.playerState == 0) {
            return 0;
        }


        float leftSel = timeline.leftProgress;
        float rightSel = timeline.rightProgress;
        if (getCurrentPlaybackPosition() > trimStart) {
            long mCurrentPosition = getCurrentPlaybackPosition();

            float position = (mCurrentPosition - timeline.windowStart) / (float) timeline.windowLength;

            if (timeline != null) {
                if (!(position >= leftSel && position <= rightSel)) {
                    pausePlayback();
                    if (zoomed) {
                        // Zoomed, the left marker is mapped back through the window start;
                        // unzoomed, the window start is not added.
                        seekTo((long) (timeline.windowLength * leftSel) + timeline.windowStart);

                    } else {
                        seekTo((long) (timeline.windowLength * leftSel));
                    }
                    timeline.setPlayProgress(leftSel, AudioFileScanner.formatPosition(trimStart));
                    return -1;
                } else {
                    timeline.setPlayProgress(position,
                            AudioFileScanner.formatPosition(getCurrentPlaybackPosition()));
                }
            }

        }
        return 0;
    }


    /**
     * Static helper shared by the timeline callbacks. It seeks only when the player is prepared
     * and more than seekIntervalMs have passed since lastUpdateTime. With the default 100, a seek
     * at 1000 blocks calls until 1101, and skipped positions are dropped, not queued.
     */
    public static void seekThrottled(ActivityVideoCropJVC activity, long pos) {
        long now = System.currentTimeMillis();
        if (activity.playerReady && activity.lastUpdateTime + activity.seekIntervalMs < now) {
            activity.seekTo(pos);
            activity.lastUpdateTime = System.currentTimeMillis();
        }
    }



}
