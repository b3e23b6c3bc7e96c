/*
 * Lets the user pick a time range of one video on a zoomable timeline, optionally draw a crop box,
 * and choose one of ten compression modes; the resulting ffmpeg argument string goes to a bound
 * CmdService. onCreate wires the views and reads the source width and height to build resolution
 * choices, and loadVideo fills duration and endPos. From then on, timeline callbacks, nudge
 * buttons and trim buttons keep startPos, endPos, the timeline handles and the player in step
 * through seekTo and updateTrimUi. Zooming pushes and pops TrimSegment windows in segments, and
 * while zoomed every timeline fraction maps to zoomBase plus a share of zoomLength. A handler loop
 * follows playback and stops it at the right handle; Save binds the service if needed,
 * startCompression builds the command, and an EventBus message ends the run.
 */
package mp.video.videocutter.video.activity;

import app.media.scan.AudioFileScanner;
import lib.player.media.api.base.core.MediaPlayerControl;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.admob.ads.CmdService;
import com.admob.ads.FFmpegMeta;
import com.admob.ads.ServiceUtils;
import com.admob.ads.probe.VideoProber;
import com.android.media.video.player.abMediaPlayer;

import app.audio.ui.VideoResultSheet;
import app.media.file.AppConfig;
import app.media.file.MediaUtils;
import app.dialog.listener.CompressDialogShowListener;
import app.dialog.listener.CompressDismissListener;
import app.dialog.listener.CompressExitListener;
import app.dialog.listener.RangeInputFilter;
import app.video.media.util.MediaFileUtils;
import app.video.media.util.TrimSegment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.EventBus;

import pub.devrel.easypermissions.AfterPermissionGranted;

import java.io.File;
import java.text.StringCharacterIterator;
import java.util.ArrayList;
import java.util.List;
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
 * Screen that trims, optionally crops and compresses a video with ffmpeg.
 */
public class ActivityVideoCompressJVC extends PermissionActivityWithEventBusJVC implements ServiceConnection, MediaPlayerControl.OnPreparedListener, View.OnClickListener, RepeatingImageButton.RepeatListener {
    public static final int defaultId = 0;
    public VideoCropView cropView;
    public ServiceUtils.ServiceToken serviceToken;
    public ABVideoView_xtract videoView;
    public ImageView playButton;
    public ImageView zoomInButton;
    public ImageView zoomOutButton;
    /**
     * Minimum gap in milliseconds between two seeks issued by seekThrottled.
     */
    public int updateIntervalMs = 100;
    /**
     * Repeat interval given to each of the four RepeatingImageButtons in onCreate, so a held
     * button keeps nudging a trim edge at this pace.
     */
    public int repeatDelay = 20;
    /**
     * Trim range in milliseconds on the whole video, not on the zoom window; loadVideo sets endPos
     * to the full duration.
     */
    public long startPos = 0;
    public long endPos = 0;
    /**
     * Formatted copies of startPos and endPos, refreshed by startCompression just before they go
     * into the -ss and -to arguments.
     */
    public String startTimeTextValue = "00:00";
    public String endTimeTextValue = "00:00";
    public TextView startText;
    public TextView endText;
    public TextView zoomIndicator;
    public TextView trimLengthText;
    public TextView videoInfoText;
    public TextView progressText;
    public Button extractButton;
    public ProgressBar progressBar;
    public VideoTimelinePlayViewZoom timeline;
    /**
     * While zoomed, the absolute time in ms at the left edge of the timeline and the span it
     * shows; a timeline fraction f maps to zoomBase + zoomLength * f, e.g. base 30,000 and length
     * 15,000 turn 0.5 into 37,500.
     */
    public long zoomBase = 0;
    public long zoomLength = 0;
    public boolean zoomed = false;
    /**
     * Stack of timeline windows: loadVideo pushes the whole-video window, each zoom-in pushes one
     * and each zoom-out pops the last, and updateTrimUi enables zoom-out only while more than one
     * entry is left.
     */
    public ArrayList<TrimSegment> segments;
    /**
     * Null until onServiceConnected and again after onServiceDisconnected; while it is null,
     * startCompression binds instead of running.
     */
    public CmdService cmdService;
    // scrollview for main window
    public ScrollView mainScrollView;
    //Radio Buttons for compression options
    public RadioGroup compressionRadio;
    /**
     * onCreate fetches the same radio ids for both rows, e.g. targetPercentRadio and percentRadio
     * are both compress_size_percent, so the two names point at one view.
     */
    public RadioButton targetPercentRadio, targetMbRadio, bitrateRadio, customResolutionRadio, qualityRadio, presetResolutionRadio, fpsRadioCompression;
    public RadioButton smallRadio, mediumRadio, normalRadio, percentRadio, mbRadio, bitrateRadioCompression, qualityRadioCompression, presetRadio, customRadio, fpsRadio;
    //UI for compression options
    public SeekBar percentSeekBar;
    public TextView targetPercentText, targetMbText, outputSizeText;
    public EditText customBitrate, customBitrateBuffer, customWidth, customHeight;
    public File inputFile;
    /**
     * In quality mode crfSpinner supplies the -crf value and crfSpeedSpinner the preset;
     * resolutionSpinner holds the "WxH" list built in onCreate.
     */
    public Spinner crfSpinner, crfSpeedSpinner, resolutionSpinner, fpsSpinner;
    /**
     * ffmpeg x264 speed presets; preset starts at index 4, "veryfast", and only the crop branch of
     * startCompression reads it.
     */
    public String[] presets = {"slow", "medium", "fast", "faster", "veryfast", "superfast", "ultrafast"};
    public int videoWidth;
    public int videoHeight;
    /**
     * Frame-rate text from metadata in loadVideo, printed in the info line.
     */
    public String frameRate;
    /**
     * Width over height from the metadata in onCreate; if that read fails it stays 0, which sends
     * the small, medium and normal modes of startCompression down their portrait branch.
     */
    public float aspectRatio;
    public CheckBox keepAspectCheck;
    public SharedPreferences prefs;
    public long lastUpdateTime; //previous seek-to-update time(ms)
    /**
     * Length of the video in ms, from ffmpeg metadata or, if that gives less than 1, from
     * VideoProber; 0 until loadVideo runs.
     */
    public long duration = 0;
    public String inputPath;
    public String outputPath;
    public String preset = presets[4];
    /**
     * Size of the input file in bytes, read in onCreate; feeds the output estimates and the
     * bitrate math in startCompression.
     */
    public long inputSize;
    /**
     * Code of the checked compression radio, 0 to 9 in the order of onCheckedChanged; onKeyDown
     * stores it and onCreate restores it.
     */
    public int compressionMode;
    /**
     * Window values copied from the second-last TrimSegment during zoom-out: zoomOutStart takes
     * the segment's end, zoomOutEnd its start and zoomOutLength its length.
     */
    public long zoomOutStart = 0, zoomOutEnd = 0, zoomOutLength = 0;
    /**
     * Trim range captured at the start of zoom-out so the handles can be placed again in the
     * restored window.
     */
    public long savedStart, savedEnd;
    /**
     * Last absolute position sent to seekThrottled from a play-head drag; an equal value is
     * skipped, so repeated callbacks at one spot don't seek again.
     */
    public float lastSeekValue;
    /**
     * Watchers that keep the custom width and height in the source ratio; only the one for the
     * focused field is attached at a time.
     */
    public TextWatcher widthWatcher;
    public TextWatcher heightWatcher;
    public CheckBox muteCheckBox;
    /**
     * Set by any trim or zoom change, and cleared after a finished ffmpeg run or once the exit
     * dialog has been shown; confirmExit asks before leaving only while it is true.
     */
    public boolean dirty = false;
    /**
     * In onCreate it sets the crop view's enabled state, and startCompression uses it to choose
     * between the crop command and the compression modes.
     */
    public boolean cropEnabled = false;
    /**
     * Becomes true once loadVideo gets a non-null path and a video view; until then
     * startCompression only retries loading.
     */
    public boolean sourceLoaded = false;
    /**
     * Main-thread handler for two messages: 58 refreshes the play icon and starts or stops the
     * tracking loop, and 2 is that loop, re-posting itself every 50 ms until syncZoomPlayback
     * returns -1. It also runs the delayed mode-restore and scroll runnables posted in onCreate.
     */
    public final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages are dropped once the activity is finishing, so no view work happens during
            // teardown.
            if (isFinishing()) {
                return (true);
            }

            switch (msg.what) {
                case 58:
                    if (!isFinishing() && videoView != null) {
                        updatePlayIcon();

                        if (videoView.isPlaying()) {
                            // Removing before sending keeps a single chain of message 2 alive,
                            // even when 58 arrives repeatedly during playback.
                            handler.removeMessages(2);
                            handler.sendEmptyMessage(2);
                        } else {
                            handler.removeMessages(2);
                        }
                    }
                    break;
                case 2:
                    // -1 means playback left the trimmed range and was reset, which ends the
                    // chain; any other result schedules the next check in 50 ms.
                    if (syncZoomPlayback() != -1) {
                        Message nextMessage = handler.obtainMessage(2);
                        handler.sendMessageDelayed(nextMessage, 50);
                    }
                    break;
            }
            return (true);
        }
    });

    /**
     * EasyPermissions runs this again once the storage request with this code is granted; without
     * permission it asks and returns, so loading waits for the grant.
     */
    @AfterPermissionGranted(123)
    private void loadVideoWithPermission() {
        if (hasStoragePermissions()) {
            try {
                loadVideo(inputPath);
                // Ads refresh only when loadVideo returned without an exception.
                adsHelper.refresh(false, true, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            requestStoragePermissions();
        }
    }

    // Seeks only when the player is ready and the last seek is older than the update interval
    public static void seekThrottled(ActivityVideoCompressJVC activity, long posMs) {
        long now = System.currentTimeMillis();

        // Example: with updateIntervalMs 100 and lastUpdateTime 5,000, a call at 5,050 is dropped
        // and one at 5,101 seeks. Calls are also dropped while playerReady is false, before
        // onPrepared.
        if (activity.playerReady && activity.lastUpdateTime + activity.updateIntervalMs < now) {
            activity.seekTo(posMs);
            // The time is read again after the seek, so the gap is measured from when the seek
            // call returned.
            activity.lastUpdateTime = System.currentTimeMillis();
        }
    }

    /**
     * Turns a byte count into text. Below 1024 it prints whole bytes, e.g. 500 gives "500 B";
     * otherwise each loop pass shifts value down by 1024 and moves the iterator one letter along
     * K, M, G, T, P, E, and the last step divides once more by 1024.0 to print one decimal with
     * that unit letter before B.
     */
    public static String formatSize(long v) {
        // Math.abs(Long.MIN_VALUE) stays negative, so that one value is replaced by Long.MAX_VALUE
        // before the comparisons.
        long abs = v == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(v);
        if (abs < 1024) {
            return v + " B";
        }

        StringCharacterIterator i = new StringCharacterIterator("KMGTPE");
        long value = abs;
        // value is shifted in step with the unit letter, so value and i.current() always describe
        // the same magnitude.
        for (int e = 40; e >= 0 && abs > (0xfffccccccccccccL >> e); e -= 10) {
            value >>= 10;
            i.next();
        }

        // Multiplying by Long.signum(v) puts back the sign lost in abs. String.format without a
        // locale uses the default one, so the decimal mark follows the device language.
        return String.format("%.1f %cB", value * Long.signum(v) / 1024.0, i.current());
    }

    @Override
    public void onPrepared(MediaPlayerControl player) {
        playerReady = true;
    }

    @Override
    public void onRepeat(View v, long duration, int repeatCount) {
        switch (v.getId()) {
            case (R.id.btn_rpt_left_min):
                nudgeStartBack();
                break;
            case (R.id.btn_rpt_left_max):
                nudgeStartForward();
                break;
            case (R.id.btn_rpt_rght_min):
                nudgeEndBack();
                break;
            case (R.id.btn_rpt_rght_max):
                nudgeEndForward();
                break;
        }
    }

    /**
     * Entry point of the Save flow, and entered again from onServiceConnected when the first tap
     * only bound the service. The steps run in order: reload if no source is loaded, pause, bind
     * if there is no service, offer to stop a running job, or else build the argument string and
     * call processCmd.
     */
    public final void startCompression() {
        // With no loaded source it reloads from the service's input path and returns, so the user
        // has to tap Save again to compress.
        if (!sourceLoaded) {
            if (cmdService != null) {
                inputPath = cmdService.getInputFilePath();
                loadVideo(inputPath);
            }
            return;
        }

        // Playback is paused before every branch below, including the dialog and service-bind
        // paths.
        pauseVideo();

        if (cmdService == null) {
            // Binding is asynchronous; onServiceConnected stores the service and calls this method
            // again, which then reaches the branches below.
            serviceToken = ServiceUtils.bindToService(this, this);
            return;
        }
        // While the service reports a run, no new command is built; the dialog's positive button
        // stops the running job instead.
        if (cmdService.isServiceRunning) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(this.getString(R.string.operation_progrs));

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

            AlertDialog dialog = builder.create();
            // Button colours are set in onShow because AlertDialog.getButton returns the buttons
            // only after the dialog is shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface shownDialog) {
                    dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ActivityVideoCompressJVC.this.getResources().getColor(R.color.card_icon_color));
                    dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ActivityVideoCompressJVC.this.getResources().getColor(R.color.card_icon_color));
                }
            });
            dialog.show();
        } else {

            // The output path is built from the input name inside the compressor folder.
            outputPath = AudioFileScanner.buildOutputPath(inputPath, AppConfig.videoCompressorDir, true);
            ArrayList<String> list = new ArrayList<>();
            list.add(inputPath);

            // Formatted again here so the -ss and -to values reflect the trim range at the moment
            // Save is pressed.
            startTimeTextValue = MediaUtils.formatTime(startPos);
            endTimeTextValue = MediaUtils.formatTime(endPos);
            MediaUtils.formatTime(endPos - startPos);

            String videoCommand;
            // Crop mode ignores the compression radio and re-encodes with the preset field.
            if (cropEnabled) {
                Rect cropRect = cropView.getCropRect();
                // ffmpeg's crop filter reads its four numbers as width, height, x and y, so the
                // rect's right and bottom fill the width and height slots and left and top the
                // offset. Locale.ENGLISH keeps the digits ASCII.
                String cropFilter = String.format(Locale.ENGLISH, "crop=%d:%d:%d:%d", cropRect.right, cropRect.bottom, cropRect.left, cropRect.top);
                // The two decoded fragments wrap the preset name in the final string: extraArgs
                // goes right before preset and trailingArgs right after it.
                String extraArgs = AudioFileScanner.decode("IC1jOnYgbGlieDI2NCAtY3JmIDE4IC1wcmVzZXQg%0A");
                String trailingArgs = AudioFileScanner.decode("IC14MjY0LXBhcmFtcyBvcGVuY2w9dHJ1ZQ%3D%3D%0A");
                String muteAudio = muteCheckBox.isChecked() ? "-an " : "";
                videoCommand = muteAudio + "-vf " + cropFilter + " -ss " + startTimeTextValue + " -to " + endTimeTextValue + extraArgs + preset + trailingArgs;
            } else {
                // Input size in bits, used with the duration to estimate the source bitrate.
                long fileBits = inputSize * 8;
                long playerDuration;
                // Uses the player's duration when the player is in a playback state; otherwise -1
                // makes the next line fall back to the metadata duration.
                if (videoView.isInPlaybackState()) {
                    playerDuration = videoView.mediaPlayer.getDuration();
                } else {
                    playerDuration = -1;
                }
                // Average source bitrate in bits per second, with the duration cut to whole
                // seconds first, e.g. 80,000,000 bits over 20,500 ms gives 80,000,000 / 20 =
                // 4,000,000.
                long originalBitrate = fileBits / (int) ((playerDuration < 1 ? duration : playerDuration) / 1000);
                String speed = "medium";
                // Each radio id yields its own ffmpeg arguments; the -ss/-to range and the
                // optional -an are added afterwards for every mode.
                switch (compressionRadio.getCheckedRadioButtonId()) {
                    case R.id.compress_fps:
                        videoCommand = "-crf 28 -vf fps=" + fpsSpinner.getSelectedItem().toString() + " -preset ultrafast";
                        break;
                    case R.id.compress_medium: {
                        String scaleWidth = "1280";
                        String scaleHeight = "720";
                        // Orientation picks the box: a wider-than-tall source keeps 1280:720, a
                        // taller-than-wide one swaps to 720:1280, and a ratio of exactly 1 gets
                        // 720:720.
                        if (!(aspectRatio > 1)) {
                            if (aspectRatio < 1) {
                                scaleHeight = "1280";
                                scaleWidth = "720";
                            } else {
                                scaleWidth = "720";
                            }
                        }
                        videoCommand = "-vf scale=" + scaleWidth + ":" + scaleHeight + " -crf 21 -preset fast";
                        break;
                    }
                    case R.id.compress_normal: {
                        String scaleWidth = "1440";
                        String scaleHeight = "810";
                        // Same orientation rule as the medium mode with 1440 and 810: 1440:810,
                        // 810:1440, or 810:810 for a square.
                        if (!(aspectRatio > 1)) {
                            if (aspectRatio < 1) {
                                scaleHeight = "1440";
                                scaleWidth = "810";
                            } else {
                                scaleWidth = "810";
                            }
                        }
                        videoCommand = "-vf scale=" + scaleWidth + ":" + scaleHeight + " -crf 18 -preset medium";
                        break;
                    }
                    case R.id.compress_quality: {
                        String crf = crfSpinner.getSelectedItem().toString();
                        // Maps the speed spinner position to an x264 preset: 0 to 2 give
                        // ultrafast, superfast, veryfast; 4 gives fast; 5 keeps the "medium"
                        // default; 6 to 8 give slow, slower, veryslow; position 3 and any other
                        // value land in default as faster.
                        switch (crfSpeedSpinner.getSelectedItemPosition()) {
                            case 0:
                                speed = "ultrafast";
                                break;
                            case 1:
                                speed = "superfast";
                                break;
                            case 2:
                                speed = "veryfast";
                                break;
                            case 4:
                                speed = "fast";
                                break;
                            case 5:
                                // keeps "medium"
                                break;
                            case 6:
                                speed = "slow";
                                break;
                            case 7:
                                speed = "slower";
                                break;
                            case 8:
                                speed = "veryslow";
                                break;
                            default:
                                speed = "faster";
                                break;
                        }
                        videoCommand = "-crf " + crf + " -preset " + speed;
                        break;
                    }
                    case R.id.compress_resolution_custom: {
                        // onClick checks that both fields are non-empty before it calls here;
                        // makeEven then rounds each size up to an even number, e.g. 641x361
                        // becomes 642:362.
                        int width = Integer.parseInt(customWidth.getText().toString());
                        int height = Integer.parseInt(customHeight.getText().toString());
                        videoCommand = "-vf scale=" + makeEven(width) + ":" + makeEven(height);
                        break;
                    }
                    case R.id.compress_resolution_preset: {
                        // The spinner text "WxH" becomes "W:H" and is split at the colon, e.g.
                        // "640x1280" gives 640 and 1280 before makeEven.
                        String size = resolutionSpinner.getSelectedItem().toString().replace("x", ":");
                        int width = Integer.parseInt(size.substring(0, size.indexOf(":")));
                        int height = Integer.parseInt(size.substring(size.indexOf(":") + 1));
                        videoCommand = "-vf scale=" + makeEven(width) + ":" + makeEven(height);
                        break;
                    }
                    case R.id.compress_size_bitrate:
                        // The values are in kbit/s, hence the k suffix; onClick requires both to
                        // be at least 250.
                        videoCommand = "-crf 22 -maxrate " + customBitrate.getText().toString() + "k -bufsize " + customBitrateBuffer.getText().toString() + "k -preset ultrafast";
                        break;
                    case R.id.compress_size_mb:
                        // Scales the source bitrate by target bits over file bits. Example:
                        // 10,000,000 bytes over 20 s gives fileBits 80,000,000 and originalBitrate
                        // 4,000,000; a target of 5 gives 5 × 8,388,608 = 41,943,040 bits, a ratio
                        // of 0.524288, and -b 2097152.
                        videoCommand = "-b " + (long) (originalBitrate * (Float.parseFloat(targetMbText.getText().toString()) * 8388608.0F / fileBits)) + " -preset ultrafast";
                        break;
                    case R.id.compress_size_percent:
                        // The multiplication comes before the division by 100, so small
                        // percentages keep their precision, e.g. 25 of 4,000,000 gives -b 1000000.
                        videoCommand = "-b " + Long.parseLong(targetPercentText.getText().toString()) * originalBitrate / 100 + " -preset ultrafast";
                        break;
                    case R.id.compress_small: {
                        String scaleWidth = "640";
                        String scaleHeight = "360";
                        // Same orientation rule with 640 and 360: 640:360, 360:640, or 360:360 for
                        // a square.
                        if (!(aspectRatio > 1)) {
                            if (aspectRatio < 1) {
                                scaleHeight = "640";
                                scaleWidth = "360";
                            } else {
                                scaleWidth = "360";
                            }
                        }
                        videoCommand = "-vf scale=" + scaleWidth + ":" + scaleHeight + " -crf 25 -preset faster";
                        break;
                    }
                    default:
                        // An unchecked group (id -1) or any other id adds no mode arguments, so
                        // only the range and the optional -an are passed.
                        videoCommand = "";
                        break;
                }
            }

            // -an drops the audio stream from the output when the mute box is checked.
            String muteAudio = muteCheckBox.isChecked() ? "-an " : "";
            // Passes the single-input list, the output path, the arguments with a trailing space,
            // and the trimmed length in whole seconds. The cast applies to endPos - startPos
            // before the division, so 95,400 ms gives 95.
            cmdService.processCmd(list, outputPath,
                    muteAudio + videoCommand + " -ss " + startTimeTextValue + " -to " + endTimeTextValue + " ",
                    (int) (endPos - startPos) / 1000);

            // The progress bar stays visible until the ffmpeg_excte event in onMessageEvent hides
            // it.
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * With unsaved changes it asks before leaving and clears dirty at once, so the next call goes
     * straight to the rating dialog; without changes it shows the rating dialog immediately.
     */
    public final void confirmExit() {
        if (dirty) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.are_you_sure));
            builder.setMessage(getString(R.string.exit));
            builder.setPositiveButton(android.R.string.ok, new CompressExitListener(this));
            builder.setNegativeButton(android.R.string.cancel, new CompressDismissListener(this));
            AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new CompressDialogShowListener(this, dialog));
            dialog.show();
            dirty = false;
        } else {
            MediaUtils.showRatingDialog(this);
        }
    }

    @Override
    public void onClick(View view) {
        boolean validSettings = true;

        switch (view.getId()) {

            case R.id.trim_left:
                // Zoomed, the play-head fraction is already relative to the zoom window, so it is
                // copied to the left handle; unzoomed, the handle is startPos over the full
                // duration, e.g. 15,000 of 60,000 gives 0.25.
                if (zoomed) {
                    long now = videoView.getCurrentPosition();
                    // A negative position leaves startPos unchanged; playback is paused either
                    // way.
                    if (now >= 0) {
                        startPos = now;
                        startText.setText(MediaUtils.formatTime(startPos));
                        timeline.setLeftProgress(timeline.playProgress);
                        updateTrimUi();
                    }

                    pauseVideo();
                } else {
                    long now = videoView.getCurrentPosition();
                    if (now >= 0) {
                        startPos = now;
                        startText.setText(MediaUtils.formatTime(startPos));
                        timeline.setLeftProgress((float) startPos / duration);
                        updateTrimUi();
                    }

                    pauseVideo();
                }
                dirty = true;
                break;
            case R.id.trim_right:
                if (zoomed) {
                    long now = videoView.getCurrentPosition();
                    // The end is taken only if it lies after the start and within the video, e.g.
                    // with startPos 20,000 a position of 18,000 is ignored.
                    if (now > startPos && now <= duration) {
                        endPos = now;
                        endText.setText(MediaUtils.formatTime(endPos));
                        timeline.setRightProgress(timeline.playProgress);
                        updateTrimUi();
                    }

                    pauseVideo();
                } else {
                    long now = videoView.getCurrentPosition();
                    if (now > startPos && now <= duration) {
                        endPos = now;
                        endText.setText(MediaUtils.formatTime(endPos));
                        timeline.setRightProgress((float) endPos / duration);
                        updateTrimUi();
                    }

                    pauseVideo();
                }
                dirty = true;
                break;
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
            case R.id.crop_button:
                showCropMenu(view);
                break;

            case R.id.btn_xtrct:
                // Ranges of 1,000 ms or less are refused, so a range of exactly one second is too
                // short.
                if ((endPos - startPos) <= 1000) {
                    Toast.makeText(this, R.string.file_smal, Toast.LENGTH_SHORT).show();
                    validSettings = false;
                } else {
                    // Only the modes that read typed numbers are checked; the other modes need no
                    // input here.
                    switch (compressionRadio.getCheckedRadioButtonId()) {
                        case R.id.compress_size_percent:
                            // Empty text is caught first because Integer.parseInt would throw on
                            // it.
                            if (targetPercentText.getText().toString().length() < 1) {
                                Toast.makeText(this, getString(R.string.percent_warning) + " 1", Toast.LENGTH_SHORT).show();
                                validSettings = false;
                            } else if (Integer.parseInt(targetPercentText.getText().toString()) < 1) {
                                Toast.makeText(this, getString(R.string.percent_warning) + " 1", Toast.LENGTH_SHORT).show();
                                validSettings = false;
                            }
                            break;
                        case R.id.compress_size_mb:
                            if (targetMbText.getText().toString().length() < 1) {
                                Toast.makeText(this, getString(R.string.mb_warning) + " 1", Toast.LENGTH_SHORT).show();
                                validSettings = false;
                            } else if (Integer.parseInt(targetMbText.getText().toString()) < 1) {
                                Toast.makeText(this, getString(R.string.mb_warning) + " 1", Toast.LENGTH_SHORT).show();
                                validSettings = false;
                            }
                            break;
                        case R.id.compress_size_bitrate:
                            if (customBitrate.getText().toString().length() < 1 || customBitrateBuffer.getText().toString().length() < 1) {
                                Toast.makeText(this, getString(R.string.bit_rate_warning) + " 250", Toast.LENGTH_SHORT).show();
                                validSettings = false;
                            } else {
                                int bitrate = Integer.parseInt(customBitrate.getText().toString());
                                int buffer = Integer.parseInt(customBitrateBuffer.getText().toString());
                                // Bitrate and buffer must each be at least 250 kbit/s; the input
                                // filter already caps both at 280000.
                                if (bitrate < 250 || buffer < 250) {
                                    Toast.makeText(this, getString(R.string.bit_rate_warning) + " 250", Toast.LENGTH_SHORT).show();
                                    validSettings = false;
                                }
                            }
                            break;

                        case R.id.compress_resolution_custom:
                            if (customWidth.getText().toString().length() < 1 || customHeight.getText().toString().length() < 1) {
                                Toast.makeText(this, getString(R.string.specify_w_h), Toast.LENGTH_SHORT).show();
                                validSettings = false;
                            } else {
                                String width = customWidth.getText().toString();
                                String height = customHeight.getText().toString();
                                if (width.length() < 1 || height.length() < 1) {
                                    Toast.makeText(this, getString(R.string.specify_w_h), Toast.LENGTH_SHORT).show();
                                    validSettings = false;
                                }
                            }
                            break;
                    }
                }
                // The ad is shown after the job starts, and only while the activity is not
                // finishing.
                if (validSettings) {
                    startCompression();
                    try {
                        if (!isFinishing()) {
                            adsHelper.show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.ffwd_imgbtn:
                // Jumps 10 s forward or back through seekRelative's 200 ms throttle, then
                // syncZoomPlayback moves the play head and pauses if the jump left the trim range.
                seekRelative(10000);
                syncZoomPlayback();
                break;
            case R.id.rew_imgbtn:
                seekRelative(-10000);
                syncZoomPlayback();
                break;

            case R.id.button_zoom_in:
                // Zoom-in turns the current trim range into the whole timeline. The window becomes
                // zoomLength = endPos - startPos starting at startPos, a new TrimSegment is
                // pushed, and both the player and zoomBase move to startPos, e.g. a trim of 30,000
                // to 45,000 gives a 15,000 ms window with the play head at fraction 0.
                try {
                    dirty = true;
                    zoomLength = endPos - startPos;
                    if (timeline != null) {
                        timeline.setVideo(inputPath, 0f, 1.0f, zoomLength, startPos);
                        segments.add(new TrimSegment(startPos, endPos, zoomLength));

                        // zoomBase is assigned inside the call, so the seek and the later fraction
                        // mapping use the same start.
                        seekTo(zoomBase = startPos);
                        zoomed = true;
                        timeline.setPlayProgress(0f, AudioFileScanner.formatPosition(zoomBase));
                        updateTrimUi();
                    }
                } catch (Exception ignored) {
                }
                break;

            case R.id.button_zoom_out:
                // Zoom-out restores the window stored one below the top of segments, pops the top,
                // and places the handles again in that window; any exception is caught and
                // printed.
                try {
                    dirty = true;
                    savedStart = startPos;
                    savedEnd = endPos;
                    if (segments != null) {
                        // The second-last entry is the window that was showing before the current
                        // zoom; with fewer than two entries get throws, and the catch below ends
                        // the step.
                        TrimSegment trimSegment = segments.get(segments.size() - 2);
                        zoomOutStart = trimSegment.end;
                        zoomOutEnd = trimSegment.start;
                        zoomOutLength = trimSegment.length;
                    }
                    if (timeline != null) {
                        timeline.setVideo(inputPath, 0f, 1.0f, zoomOutStart, zoomOutEnd);
                    }
                    zoomBase = zoomOutEnd;
                    zoomLength = zoomOutStart;

                    seekTo(savedStart);
                    timeline.setPlayProgress(0f, AudioFileScanner.formatPosition(zoomBase));

                    segments.remove(segments.size() - 1);

                    // handle positions relative to the restored timeline window
                    float span = zoomOutLength - zoomOutEnd;
                    float startFrac = (savedStart - zoomOutEnd) / span;
                    float endFrac = (savedEnd - zoomOutEnd) / span;
                    timeline.setLeftProgress(startFrac);
                    timeline.setRightProgress(endFrac);
                    timeline.setPlayProgress(startFrac, AudioFileScanner.formatPosition(savedStart));
                    updateTrimUi();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.player_overlay_play:
                // Nothing happens until the player exists; a tap during playback pauses.
                if (videoView.mediaPlayer == null) {
                    return;
                }
                if (videoView.isPlaying()) {
                    pauseVideo();
                    break;
                }

                if (videoView.mediaPlayer != null) {
                    // Zoomed playback starts at the trim start rather than wherever the player
                    // stood.
                    if (zoomed) {
                        videoView.start(); // starts playing
                        seekTo(startPos);
                    } else {
                        videoView.start();
                    }
                }
                break;
        }
    }

    /**
     * Moves the start 100 ms later only if more than 100 ms would remain before the end, e.g. with
     * start 9,850 and end 10,000 the new start 9,950 would leave 50 ms, so nothing changes.
     */
    public final void nudgeStartForward() {
        long newStart = startPos + 100;
        if (endPos-newStart>100) {
            startPos = newStart;

            startText.setText(MediaUtils.formatTime(startPos));
            // The handle fraction is taken against the timeline's current window, so the same code
            // serves both the zoomed and the unzoomed view.
            timeline.setLeftProgress((float) (startPos - timeline.windowStart) / timeline.windowLength);
            updateTrimUi();
        }
        // Playback pauses even when the move was refused.
        pauseVideo();
    }

    /**
     * Moves the start 100 ms earlier but not below 0; a start of 50 stays 50 because 50 - 100 is
     * negative.
     */
    public final void nudgeStartBack() {
        long newStart = startPos - 100;
        if (newStart >=0) {
            startPos = newStart;

            startText.setText(MediaUtils.formatTime(startPos));
            timeline.setLeftProgress((float) (startPos - timeline.windowStart) / timeline.windowLength);
            updateTrimUi();
        }
        pauseVideo();
    }

    /**
     * Moves the end 100 ms later while it stays within duration, e.g. 59,950 of 60,000 is refused
     * because 60,050 is past the end.
     */
    public final void nudgeEndForward() {
        long newEnd = endPos + 100;
        if (newEnd<=duration) {
            endPos = newEnd;

            endText.setText(MediaUtils.formatTime(endPos));
            timeline.setRightProgress((float) (endPos - timeline.windowStart) / timeline.windowLength);
            updateTrimUi();
        }
        pauseVideo();
    }

    /**
     * Moves the end 100 ms earlier while it stays after the start; an end of 10,050 with start
     * 10,000 is refused because 9,950 is not after it.
     */
    public final void nudgeEndBack() {
        long newEnd = endPos - 100;
        if (newEnd>startPos) {
            endPos = newEnd;

            endText.setText(MediaUtils.formatTime(endPos));
            timeline.setRightProgress((float) (endPos - timeline.windowStart) / timeline.windowLength);
            updateTrimUi();
        }
        pauseVideo();
    }

    /**
     * Seek override set by seekTo: start holds the requested target and end the position just
     * before the seek; -1 in both means no seek is pending.
     */
    public long seekOverrideStart = -1;
    public long seekOverrideEnd = -1;

    // Reports the pending seek target until the player has actually reached it
    public final long currentPositionLoop() {
        if (videoView == null) {
            return 0;
        }

        if (videoView.mediaPlayer == null) {
            return 0;
        }

        long srcPosition = videoView.mediaPlayer.getCurrentPosition();

        // In both branches the override is cleared once the raw position is above the target.
        // Example: seeking from 3,000 to 8,000, a raw 3,000 still returns 8,000, while a raw 8,040
        // clears the override and is returned.
        if (seekOverrideStart != -1 && seekOverrideEnd != -1) {
            if (seekOverrideEnd > seekOverrideStart) {
                if ((srcPosition <= seekOverrideEnd && srcPosition > seekOverrideStart) || srcPosition > seekOverrideEnd) {
                    seekOverrideStart = -1;
                    seekOverrideEnd = -1;
                }
            } else {
                if (srcPosition > seekOverrideStart) {
                    seekOverrideStart = -1;
                    seekOverrideEnd = -1;
                }
            }
        }

        return (seekOverrideStart != -1 ? seekOverrideStart : srcPosition);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Ads are refreshed after a configuration change that the activity handles itself.
        adsHelper.refresh(false, true, true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Builds the screen in one pass: views and listeners, resolution choices from metadata,
        // input filters and watchers, and the video view, then loading through the permission
        // check, the info line, the saved mode and a first-run scroll hint.
        super.onCreate(savedInstanceState);

        // Keeps the display on while this screen is open.
        this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Bar colours are set on the window before setContentView.
        applyBarColors();
        setContentView(R.layout.jvc_a_video_compress);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setElevation(0f);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.video_compress));

        inputPath = MediaFileUtils.getVideoPathFromIntent(this);

        Intent intent = this.getIntent();
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                extras.getInt("oprtn");
            }
        }

        muteCheckBox = (CheckBox) findViewById(R.id.muteCheckBox);

        cropView = (VideoCropView) findViewById(R.id.cropvideoview);
        if (cropView != null) {
            cropView.setEnabled(cropEnabled);
        }

        // The native player libraries are loaded before any ABVideoView_xtract is created below;
        // onDestroy ends the profile started here.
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

        // Each nudge button gets a click listener for single taps and a repeat listener for holds,
        // with repeatDelay as its interval.
        RepeatingImageButton mStartMin = (RepeatingImageButton) findViewById(R.id.btn_rpt_left_min);
        mStartMin.setOnClickListener(this);
        mStartMin.repeatListener = this;
        mStartMin.repeatInterval = repeatDelay;

        RepeatingImageButton mStartMax = (RepeatingImageButton) findViewById(R.id.btn_rpt_left_max);
        mStartMax.setOnClickListener(this);
        mStartMax.repeatListener = this;
        mStartMax.repeatInterval = repeatDelay;

        RepeatingImageButton mEndMin = (RepeatingImageButton) findViewById(R.id.btn_rpt_rght_min);
        mEndMin.setOnClickListener(this);
        mEndMin.repeatListener = this;
        mEndMin.repeatInterval = repeatDelay;

        RepeatingImageButton mEndMax = (RepeatingImageButton) findViewById(R.id.btn_rpt_rght_max);
        mEndMax.setOnClickListener(this);
        mEndMax.repeatListener = this;
        mEndMax.repeatInterval = repeatDelay;

        playButton = (ImageView) findViewById(R.id.player_overlay_play);
        playButton.setOnClickListener(this);

        zoomInButton = (ImageView) findViewById(R.id.button_zoom_in);
        zoomInButton.setOnClickListener(this);

        zoomOutButton = (ImageView) findViewById(R.id.button_zoom_out);
        zoomOutButton.setOnClickListener(this);

        // The zoom buttons start disabled and grey; updateTrimUi enables zoom-in once the trim is
        // shorter than the window and zoom-out once more than one segment exists.
        zoomInButton.setEnabled(false);
        zoomInButton.setColorFilter(Color.GRAY);

        zoomOutButton.setEnabled(false);
        zoomOutButton.setColorFilter(Color.GRAY);

        zoomIndicator = (TextView) findViewById(R.id.txt_zoom_indicator);

        extractButton = (Button) findViewById(R.id.btn_xtrct);
        extractButton.setOnClickListener(this);

        videoInfoText = (TextView) findViewById(R.id.video_info_txt);
        progressText = (TextView) findViewById(R.id.progress_txt);
        segments = new ArrayList<>();

        timeline = (VideoTimelinePlayViewZoom) findViewById(R.id.video_timeline);
        // Timeline fractions are relative to the visible window, so each callback maps them to
        // absolute ms with zoomBase and zoomLength when zoomed, or with duration when not.
        timeline.listener = new VideoTimelinePlayViewZoom.TimelineListener() {
            @Override
            public void onDragStateChanged(int cause) {
                videoView.isPlaying();

                // Any drag state other than cause 2 pauses playback.
                if (cause != 2) {
                    pauseVideo();
                }
            }

            @Override
            public void onPlayheadMoved(int n, float progress) {
                // Unzoomed, the fraction is of the whole video, e.g. 0.25 of 60,000 is 15,000;
                // this path seeks directly, while the zoomed path goes through seekThrottled.
                long newPosition = (long) (duration * progress);

                if (playerReady) {
                    if (zoomed) {
                        // zoom mode: progress is segment fraction
                        long newAbsolute = zoomBase + (long) (zoomLength * progress);

                        if (lastSeekValue != (float) newAbsolute) {
                            seekThrottled(ActivityVideoCompressJVC.this, newAbsolute);
                            lastSeekValue = (float) newAbsolute;
                        }
                    } else {
                        seekTo(newPosition);
                        // lastUpdateTime is updated so a throttled seek that follows waits its
                        // full interval.
                        lastUpdateTime = System.currentTimeMillis();
                    }
                }
            }

            @Override
            public void onLeftProgressChanged(float fraction) {
                if (zoomed) {
                    // Zoomed, the left fraction is of the window, e.g. 0.2 of a 15,000 ms window
                    // starting at 30,000 gives 33,000.
                    startPos = zoomBase + (long) (zoomLength * fraction);
                    seekThrottled(ActivityVideoCompressJVC.this, startPos);
                    startText.setText(MediaUtils.formatTime(startPos));
                    updateTrimUi();
                } else {
                    // Unzoomed, startPos adds zoomBase to the share of the full duration.
                    startPos = zoomBase + (long) (duration * fraction);
                    seekThrottled(ActivityVideoCompressJVC.this, startPos);
                    startText.setText(MediaUtils.formatTime(startPos));
                    updateTrimUi();
                }
                dirty = true;
            }

            @Override
            public void onRightProgressChanged(float fraction) {
                if (zoomed) {
                    endPos = zoomBase + (long) (zoomLength * fraction);
                    seekThrottled(ActivityVideoCompressJVC.this, endPos);
                    endText.setText(MediaUtils.formatTime(endPos));
                    updateTrimUi();
                } else {
                    endPos = (long) (duration * fraction);
                    seekThrottled(ActivityVideoCompressJVC.this, endPos);
                    endText.setText(MediaUtils.formatTime(endPos));
                    updateTrimUi();
                }
                dirty = true;
            }

            @Override
            public void onPlayProgressChanged(float fraction) {
                if (zoomed) {
                    long newAbsolute = zoomBase + (long) (zoomLength * fraction);

                    if (lastSeekValue != (float) newAbsolute) {
                        seekThrottled(ActivityVideoCompressJVC.this, newAbsolute);
                        lastSeekValue = (float) newAbsolute;
                    }

                    // The timeline's play fraction and time label are set directly and redrawn, so
                    // the head follows the finger even when the throttle drops the seek.
                    timeline.playProgress = fraction;
                    timeline.playTimeText = AudioFileScanner.formatPosition(newAbsolute);
                    timeline.invalidate();
                } else {
                    long newAbsolute = (long) (duration * fraction);

                    if (lastSeekValue != (float) newAbsolute) {
                        seekThrottled(ActivityVideoCompressJVC.this, newAbsolute);
                        lastSeekValue = (float) newAbsolute;
                    }

                    timeline.playProgress = fraction;
                    timeline.playTimeText = AudioFileScanner.formatPosition(newAbsolute);
                    timeline.invalidate();
                }
            }
        };

        compressionRadio = (RadioGroup) findViewById(R.id.compression_radio);
        targetPercentRadio = (RadioButton) findViewById(R.id.compress_size_percent);
        targetMbRadio = (RadioButton) findViewById(R.id.compress_size_mb);
        bitrateRadio = (RadioButton) findViewById(R.id.compress_size_bitrate);
        customResolutionRadio = (RadioButton) findViewById(R.id.compress_resolution_custom);
        qualityRadio = (RadioButton) findViewById(R.id.compress_quality);
        presetResolutionRadio = (RadioButton) findViewById(R.id.compress_resolution_preset);
        fpsRadioCompression = (RadioButton) findViewById(R.id.compress_fps);
        percentSeekBar = (SeekBar) findViewById(R.id.target_percent_seekBar);
        targetPercentText = (TextView) findViewById(R.id.target_percent_edittxt);
        outputSizeText = (TextView) findViewById(R.id.output_size_txt);
        // inputSize is read here so the first output-size estimate below can use it; it is read
        // again later for the info line.
        if (inputPath != null) {
            inputFile = new File(inputPath);
            if (inputFile != null) {
                inputSize = inputFile.length();
            }
        }
        // The starting estimate shows half the input size.
        outputSizeText.setText(formatSize((long) (.5 * inputSize)));
        customBitrate = (EditText) findViewById(R.id.customBitrate);
        customBitrateBuffer = (EditText) findViewById(R.id.customBitrateBuffer);
        targetMbText = (TextView) findViewById(R.id.target_mb_text);
        crfSpinner = (Spinner) findViewById(R.id.crf_spinner);
        crfSpeedSpinner = (Spinner) findViewById(R.id.crf_speed_spinner);
        resolutionSpinner = (Spinner) findViewById(R.id.resolution_spinner);
        keepAspectCheck = (CheckBox) findViewById(R.id.keep_aspect_ratio_chkbx);
        customWidth = (EditText) findViewById(R.id.custom_res_width);
        customHeight = (EditText) findViewById(R.id.custom_res_height);
        fpsSpinner = (Spinner) findViewById(R.id.fps_spinner);

        // Fallback size for when metadata can't be read; aspectRatio is set only if both numbers
        // parse.
        videoWidth = 1920;
        videoHeight = 1080;
        FFmpegMeta metaData = new FFmpegMeta();
        try {
            metaData.setDataSource(inputPath);
            String width = metaData.extractMeta("video_width");
            videoWidth = Integer.parseInt(width);
            String height = metaData.extractMeta("video_height");
            videoHeight = Integer.parseInt(height);
            aspectRatio = (float) videoWidth / (float) videoHeight;
            List<String> resolutions = null;
            // The resolution choices keep the source ratio: landscape fixes the width and derives
            // the height, portrait fixes the height and derives the width, e.g. ratio 0.5 gives
            // "640x1280" for the 1280 row. Derived sizes are truncated and may be odd; makeEven
            // rounds them up when a job is built.
            if (aspectRatio > 1) {
                // landscape
                String res_8K = "7680x" + (int) (7680 / aspectRatio);
                String res_4K = "3840x" + (int) (3840 / aspectRatio);
                String res_1080 = "1920x" + (int) (1920 / aspectRatio);
                String res_720 = "1280x" + (int) (1280 / aspectRatio);
                String res_540 = "960x" + (int) (960 / aspectRatio);
                String res_480 = "854x" + (int) (854 / aspectRatio);
                String res_360 = "640x" + (int) (640 / aspectRatio);
                String res_240 = "426x" + (int) (426 / aspectRatio);
                String res_144 = "256x" + (int) (256 / aspectRatio);
                resolutions = new ArrayList<>();
                resolutions.add(res_8K);
                resolutions.add(res_4K);
                resolutions.add(res_1080);
                resolutions.add(res_720);
                resolutions.add(res_540);
                resolutions.add(res_480);
                resolutions.add(res_360);
                resolutions.add(res_240);
                resolutions.add(res_144);
            } else if (aspectRatio < 1) {
                // portrait
                String res_8K = (int) (aspectRatio * 7680) + "x" + 7680;
                String res_4K = (int) (aspectRatio * 3840) + "x" + 3840;
                String res_1080 = (int) (aspectRatio * 1920) + "x" + 1920;
                String res_720 = (int) (aspectRatio * 1280) + "x" + 1280;
                String res_540 = (int) (aspectRatio * 960) + "x" + 960;
                String res_480 = (int) (aspectRatio * 854) + "x" + 854;
                String res_360 = (int) (aspectRatio * 640) + "x" + 640;
                String res_240 = (int) (aspectRatio * 426) + "x" + 426;
                String res_144 = (int) (aspectRatio * 256) + "x" + 256;
                resolutions = new ArrayList<>();
                resolutions.add(res_8K);
                resolutions.add(res_4K);
                resolutions.add(res_1080);
                resolutions.add(res_720);
                resolutions.add(res_540);
                resolutions.add(res_480);
                resolutions.add(res_360);
                resolutions.add(res_240);
                resolutions.add(res_144);
            } else if (aspectRatio == 1) {
                resolutions = new ArrayList<>();
                resolutions.add("4320x4320");
                resolutions.add("2160x2160");
                resolutions.add("1080x1080");
                resolutions.add("720x720");
                resolutions.add("560x560");
                resolutions.add("480x480");
                resolutions.add("360x360");
                resolutions.add("240x240");
                resolutions.add("144x144");
            }
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, resolutions);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            resolutionSpinner.setAdapter(dataAdapter);
            // Index 3 is the 1280 row of whichever list was built.
            resolutionSpinner.setSelection(3);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            metaData.release();
        }

        // RangeInputFilter bounds the typed values: percent 1 to 100, megabytes 1 to 99999999,
        // bitrate and buffer 1 to 280000, width and height 1 to 7680.
        targetPercentText.setFilters(new InputFilter[]{new RangeInputFilter("1", "100")});
        targetMbText.setFilters(new InputFilter[]{new RangeInputFilter("1", "99999999")});
        customBitrate.setFilters(new InputFilter[]{new RangeInputFilter("1", "280000")});
        customBitrateBuffer.setFilters(new InputFilter[]{new RangeInputFilter("1", "280000")});
        customWidth.setFilters(new InputFilter[]{new RangeInputFilter("1", "7680")});
        customHeight.setFilters(new InputFilter[]{new RangeInputFilter("1", "7680")});
        // The custom fields are filled before any aspect watcher is attached, so these defaults
        // are not adjusted to the source ratio; the hints show the source size.
        customWidth.setText("640");
        customHeight.setText("360");
        customWidth.setHint("" + videoWidth);
        customHeight.setHint("" + videoHeight);

        // Focusing or editing an option's field checks that option's radio, so the value being
        // typed is the one Save uses.
        targetPercentText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    targetPercentRadio.setChecked(true);
                }
            }
        });

        targetMbText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    targetMbRadio.setChecked(true);
                }
            }
        });

        customBitrate.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    bitrateRadio.setChecked(true);
                }
            }
        });

        customBitrateBuffer.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    bitrateRadio.setChecked(true);
                }
            }
        });

        customWidth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    customResolutionRadio.setChecked(true);
                    // Only the focused field's watcher stays attached: when width drives height,
                    // the height watcher is removed first, so its setText can't write back into
                    // width and loop.
                    customHeight.removeTextChangedListener(heightWatcher);
                    customWidth.addTextChangedListener(widthWatcher);
                }
            }
        });


        customHeight.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    customResolutionRadio.setChecked(true);
                    customWidth.removeTextChangedListener(widthWatcher);
                    customHeight.addTextChangedListener(heightWatcher);
                }
            }
        });

        // The seek bar and the percent field mirror each other, and the radio follows whichever
        // one changed.
        percentSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                targetPercentText.setText(progress + "");
                targetPercentRadio.setChecked(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        targetPercentText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                targetPercentRadio.setChecked(true);
                // Empty text is skipped; otherwise the estimate is the input size times the
                // percent, e.g. 200,000,000 bytes at 25 gives 50,000,000 before formatting.
                if (s.toString().length() > 0) {
                    int percentInput = Integer.parseInt(s.toString());
                    percentSeekBar.setProgress(percentInput);
                    outputSizeText.setText(formatSize(inputSize * percentInput / 100));
                }
            }
        });

        crfSpeedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                qualityRadio.setChecked(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        crfSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                qualityRadio.setChecked(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        resolutionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                presetResolutionRadio.setChecked(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The fifth fps entry is preselected.
        fpsSpinner.setSelection(4);

        fpsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                fpsRadioCompression.setChecked(true);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // The player view is built in code and handed to the crop view through attachVideoView.
        videoView = new ABVideoView_xtract(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.CENTER;
        videoView.setLayoutParams(layoutParams);
        cropView.attachVideoView(videoView);

        // Set before loading, so the onPrepared for this load marks the player ready.
        videoView.onPreparedListener = this;

        // Loads now if storage permission is held, otherwise after the grant; so duration is known
        // in the info line below only on the first path.
        loadVideoWithPermission();

        adsHelper.load();

        //setup Text-watchers for custom-edit-width/height editors
        widthWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                customResolutionRadio.setChecked(true);
                if (keepAspectCheck.isChecked()) {
                    try{
                        if (s.toString().length() > 0) {
                            int sourceWidth = Integer.parseInt(s.toString());
                            // Keep-aspect uses the source ratio from metadata, e.g. a 1920x960
                            // source turns width 1000 into height 500; text that is not a whole
                            // number is ignored.
                            float ratio = (float) videoWidth / (float) videoHeight;
                            int newHeight = (int) (sourceWidth / ratio);
                            customHeight.setText(newHeight + "");
                        }
                    }catch (NumberFormatException nfe){}
                }
            }
        };

        heightWatcher = new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                customResolutionRadio.setChecked(true);
                if (keepAspectCheck.isChecked()) {
                    try{
                        if (s.toString().length() > 0) {
                            int sourceHeight = Integer.parseInt(s.toString());
                            float ratio = (float) videoWidth / (float) videoHeight;
                            // Same ratio in the other direction, so height 500 gives width 1000
                            // for that source.
                            int newWidth = (int) (sourceHeight * ratio);
                            customWidth.setText(newWidth + "");
                        }}catch (NumberFormatException nfe){}
                }
            }
        };

        smallRadio = (RadioButton) findViewById(R.id.compress_small);
        mediumRadio = (RadioButton) findViewById(R.id.compress_medium);
        normalRadio = (RadioButton) findViewById(R.id.compress_normal);
        percentRadio = (RadioButton) findViewById(R.id.compress_size_percent);
        mbRadio = (RadioButton) findViewById(R.id.compress_size_mb);
        bitrateRadioCompression = (RadioButton) findViewById(R.id.compress_size_bitrate);
        qualityRadioCompression = (RadioButton) findViewById(R.id.compress_quality);
        presetRadio = (RadioButton) findViewById(R.id.compress_resolution_preset);
        customRadio = (RadioButton) findViewById(R.id.compress_resolution_custom);
        fpsRadio = (RadioButton) findViewById(R.id.compress_fps);

        if (inputPath != null) {
            inputFile = new File(inputPath);
            String inputSizeString = formatSize(inputSize = inputFile.length());
            int durationSeconds = (int) (duration / 1000);
            long inputBitrateKbps = 0;
            try {
                // Bitrate in kbit/s is bytes × 8 divided by whole seconds and then by 1000, e.g.
                // 10,000,000 bytes over 20 s gives 4000; a duration under one second makes the
                // division by zero throw, and the catch leaves 0.
                inputBitrateKbps = inputSize * 8 / (long) durationSeconds / 1000;
            } catch (Exception e) {
            }
            String output = this.getString(R.string.file_size) + " : " + inputSizeString + " | " +
                    this.getString(R.string.resolution) + " : " + videoWidth + "x" + videoHeight + " | " +
                    this.getString(R.string.bitrate) + " : " + inputBitrateKbps + " Kbps | " +
                    this.getString(R.string.frame_rate) + " : " + frameRate + " fps";
            videoInfoText.setText(output);
        }
        // Mode saved by onKeyDown on Back; 0, the small preset, when nothing is stored.
        final int lastMode = prefs.getInt("last_Compression_mode", 0);
        // Indices 0 to 9 match the compressionMode numbers set in onCheckedChanged below. It is
        // posted a second later, so it also runs after the selection callbacks the spinners fire
        // during the first layout, each of which checks its own radio.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                switch (lastMode) {
                    case 0:
                        smallRadio.setChecked(true);
                        break;
                    case 1:
                        mediumRadio.setChecked(true);
                        break;
                    case 2:
                        normalRadio.setChecked(true);
                        break;
                    case 3:
                        percentRadio.setChecked(true);
                        break;
                    case 4:
                        mbRadio.setChecked(true);
                        break;
                    case 5:
                        bitrateRadioCompression.setChecked(true);
                        break;
                    case 6:
                        qualityRadioCompression.setChecked(true);
                        break;
                    case 7:
                        presetRadio.setChecked(true);
                        break;
                    case 8:
                        customRadio.setChecked(true);
                        break;
                    case 9:
                        fpsRadio.setChecked(true);
                        break;
                    default:
                        break;
                }
            }
        };
        handler.postDelayed(r, 1000);

        // Keeps compressionMode in step with the checked radio; the value is stored only when Back
        // is pressed.
        compressionRadio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.compress_small:
                        compressionMode = 0;
                        break;
                    case R.id.compress_medium:
                        compressionMode = 1;
                        break;
                    case R.id.compress_normal:
                        compressionMode = 2;
                        break;
                    case R.id.compress_size_percent:
                        compressionMode = 3;
                        break;
                    case R.id.compress_size_mb:
                        compressionMode = 4;
                        break;
                    case R.id.compress_size_bitrate:
                        compressionMode = 5;
                        break;
                    case R.id.compress_quality:
                        compressionMode = 6;
                        break;
                    case R.id.compress_resolution_preset:
                        compressionMode = 7;
                        break;
                    case R.id.compress_resolution_custom:
                        compressionMode = 8;
                        break;
                    case R.id.compress_fps:
                        compressionMode = 9;
                        break;
                    default:
                        break;
                }
            }
        });

        mainScrollView = (ScrollView) findViewById(R.id.main_scroll_view);
        // Runs until the flag is stored: the view scrolls down at 1 s and back up at 3 s, and the
        // second step stores the flag that skips this next time.
        if (!prefs.getBoolean("scroll_animation", false)) {
            Runnable scrollDownRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mainScrollView != null) {
                        mainScrollView.smoothScrollTo(0, 600);
                    }
                }
            };

            Runnable scrollUpRunnable = new Runnable() {
                @Override
                public void run() {
                    if (mainScrollView != null) {
                        mainScrollView.smoothScrollTo(0, 0);
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("scroll_animation", true);
                    editor.apply();
                }
            };

            handler.postDelayed(scrollDownRunnable, 1000);
            handler.postDelayed(scrollUpRunnable, 3000);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.jvc_menu_vid_screenshot, menu);
        return (true);
    }

    @Override
    public void onDestroy() {
        // Detaches the progress listener before unbinding so the service stops calling into this
        // activity. Then it clears every pending handler message and runnable, including the 1 s
        // and 3 s ones from onCreate, and frees the player and the native profile.
        super.onDestroy();
        try {
            if (cmdService != null) {
                cmdService.setListener(null);
            }

            if (serviceToken != null) {
                ServiceUtils.unbindFromService(serviceToken);
            }

            if (timeline != null) {
                timeline.release();
            }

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
        // Back saves the current mode, then goes through confirmExit instead of finishing
        // directly.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SharedPreferences.Editor lastModeEditor = prefs.edit();
            lastModeEditor.putInt("last_Compression_mode", compressionMode);
            lastModeEditor.apply();
            confirmExit();
            return true;
        }
        return (super.onKeyDown(keyCode, event));
    }

    /**
     * Popup of crop shapes: each fixed choice locks the crop box to a ratio such as 16:9, and
     * custom frees it.
     */
    public void showCropMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.jvc_crop_menu, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.m_crop_squre:
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(10, 10);
                        break;
                    case R.id.m_crop_portrait:
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(8, 16);
                        break;
                    case R.id.m_crop_Landscape:
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(16, 8);
                        break;
                    case R.id.m_crop_custom:
                        cropView.setFixedAspectRatio(false);
                        break;
                    case R.id.m_crop_169:
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(16, 9);
                        break;
                    case R.id.m_crop_916:
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(9, 16);
                        break;
                    case R.id.m_crop_43:
                        cropView.setFixedAspectRatio(true);
                        cropView.setAspectRatio(4, 3);
                        break;
                }
                return (true);
            }
        });

        popup.show();
    }

    // Reacts to play-state changes and to the end of an ffmpeg run
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String message) {
        if (isFinishing()) {
            return;
        }

        if (message != null) {
            switch (message) {
                case ("com.android.vid.playstate"):
                    if (handler != null) {
                        // Removing and re-posting with a 300 ms delay merges bursts of play-state
                        // events into one icon refresh.
                        handler.removeMessages(58);
                        handler.sendMessageDelayed(handler.obtainMessage(58), 300);
                    }
                    break;
                // On a finished run it shows the result sheet for the compressor folder, sets the
                // application's outputChanged flag, resets the progress UI and dirty, and posts
                // "filedel" to other subscribers.
                case ("ffmpeg_excte"):
                    if (extractButton != null) {
                        MyApplication.instance.outputChanged = true;
                        try {
                            FragmentManager fragmentManager = getSupportFragmentManager();
                            VideoResultSheet videoResultSheet = VideoResultSheet.newInstance(AppConfig.videoCompressorDir);
                            videoResultSheet.show(fragmentManager, "playlistfrag");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        dirty = false;
                        progressBar.setVisibility(View.INVISIBLE);
                        extractButton.setText(getString(R.string.save));
                        progressText.setVisibility(View.GONE);
                        EventBus.getDefault().post("filedel");
                    }
                    break;
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret;

        switch (item.getItemId()) {
            case android.R.id.home:
                confirmExit();
                ret = true;
                break;

            // After the sheet is shown, control runs on into default, so the returned value comes
            // from the superclass.
            case R.id.action_output:
                try {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    VideoResultSheet videoResultSheet = VideoResultSheet.newInstance(AppConfig.videoCompressorDir);
                    videoResultSheet.show(fragmentManager, "playlistfrag");
                } catch (Exception e) {
                    e.printStackTrace();
                }
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return (ret);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
        try {
            final CmdService.LocalBinder binder = (CmdService.LocalBinder) service;
            cmdService = binder.getService();
            cmdService.setListener(new CmdService.EventListener() {
                @Override
                public void onProgress(final int percent) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (extractButton != null) {
                                extractButton.setText(getString(R.string.progres) + "(" + percent + "%)");
                            }
                            if (progressText != null) {
                                progressText.setVisibility(View.VISIBLE);
                                progressText.setText(getString(R.string.progres) + "(" + percent + "%)");
                            }
                        }
                    });
                }
            });

            startCompression();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
        // Clearing the reference makes the next Save bind again.
        cmdService = null;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Resume then pause brings the player back without playing; the delayed 58 message then
        // refreshes the icon.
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
        // Leaving the screen pauses playback, which also stops the tracking loop.
        pauseVideo();
    }

    /**
     * Set by onPrepared and cleared by loadVideo.
     */
    public boolean playerReady = false;

    /**
     * Raises a size to an even number of at least 2, as x264 with 4:2:0 chroma needs even
     * dimensions: 1 becomes 2, 641 becomes 642, and 640 stays 640.
     */
    public final int makeEven(int value) {
        if (value < 2) {
            value = 2;
        } else if (value % 2 != 0) {
            value = value + 1;
        }
        return value;
    }

    /**
     * Swaps the play button icon by the player's state; errors from the view are printed and
     * ignored.
     */
    public final void updatePlayIcon() {
        try {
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
     * Records the target and the position before the seek for currentPositionLoop, then seeks only
     * when a duration is known; with no player nothing is recorded.
     */
    public final void seekTo(long pos) {
        if (videoView.mediaPlayer == null) {
            return;
        }

        seekOverrideStart = pos;
        seekOverrideEnd = videoView.mediaPlayer.getCurrentPosition();

        if (duration > 0) {
            videoView.seekTo(pos);
        }
    }

    /**
     * Relative seek limited to one per 200 ms of elapsedRealtime; taps inside that gap are
     * dropped, not queued.
     */
    public final void seekRelative(long ms) {
        if (videoView.mediaPlayer == null) {
            return;
        }

        long nowReal = SystemClock.elapsedRealtime();

        if (nowReal - lastSeekTime > 200) {
            lastSeekTime = nowReal;
            seekTo(videoView.mediaPlayer.getCurrentPosition() + ms);
        }
    }

    /**
     * elapsedRealtime of the last accepted relative seek.
     */
    public long lastSeekTime = 0;

    public void applyBarColors() {
        getWindow().setNavigationBarColor(getResources().getColor(R.color.ui_bg_end));
        getWindow().setStatusBarColor(getResources().getColor(R.color.ui_bg_start));
    }

    // Moves the play head along; returns -1 when playback left the trimmed range and was reset
    public final int syncZoomPlayback() {
        if (!playerReady) {
            return 0;
        }

        if (videoView.mediaPlayer == null) {
            return 0;
        }

        // Nothing is checked while playerState is 0 or while the position has not passed startPos.
        if (videoView.playerState != 0) {
            float leftHandle = timeline.leftProgress;
            float rightHandle = timeline.rightProgress;

            if (currentPositionLoop() > startPos) {
                long current = currentPositionLoop();
                // Example: window start 10,000, length 20,000 and position 25,000 give 0.75; with
                // the right handle at 0.7, playback pauses and goes back to the left handle.
                float frac = (float) (current - timeline.windowStart) / (float) timeline.windowLength;

                if (timeline != null) {
                    if (frac < leftHandle || frac > rightHandle) {
                        pauseVideo();

                        if (zoomed) {
                            // Zoomed, the left handle maps back through the window start;
                            // unzoomed, only the window length is used.
                            seekTo((long) (timeline.windowLength * leftHandle) + timeline.windowStart);
                        } else {
                            seekTo((long) (timeline.windowLength * leftHandle));
                        }

                        // The label shows startPos while the head returns to the left handle.
                        timeline.setPlayProgress(leftHandle, AudioFileScanner.formatPosition(startPos));

                        return -1;
                    } else {
                        timeline.setPlayProgress(frac, AudioFileScanner.formatPosition(currentPositionLoop()));
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Loads a path into the player and reads its metadata; playerReady stays false until
     * onPrepared. The full video becomes a new segment and the end handle.
     */
    public final void loadVideo(String path) {
        if (videoView != null && path != null) {
            sourceLoaded = true;
            int rotationValue = 0;
            playerReady = false;
            videoView.setVideoPath(path);

            String durationStr = "0";
            String filePath = path;

            FFmpegMeta metaData = new FFmpegMeta();
            try {
                metaData.setDataSource(filePath);
                // If extraction fails partway, fields read before the failure keep their new
                // values, and durationStr stays "0" when reading the duration itself failed.
                durationStr = metaData.extractMeta("duration");
                frameRate = metaData.extractMeta("framerate");
                metaData.extractMeta("bitrate");
                metaData.extractMeta("filesize");
                videoWidth = Integer.parseInt(metaData.extractMeta("video_width"));
                videoHeight = Integer.parseInt(metaData.extractMeta("video_height"));
                rotationValue = Integer.parseInt(metaData.extractMeta("rotate"));
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                metaData.release();
            }

            duration = Long.parseLong(durationStr);
            cropView.setVideoSize(videoWidth, videoHeight, rotationValue);

            // A metadata duration under 1 ms falls back to VideoProber's probe.
            if (duration < 1) {
                duration = new VideoProber().probeVideoDuration(filePath).mDurationMilliSec;
            }
            timeline.setVideo(filePath, 0f, 1f, duration, startPos);
            // This whole-video segment can't be popped by zoom-out while it is the only entry,
            // because get(size - 2) throws first.
            segments.add(new TrimSegment(startPos, duration, duration));
            trimLengthText.setText(MediaUtils.formatTime(duration));
            endText.setText(MediaUtils.formatTime(endPos = duration));
        }
    }

    public final void pauseVideo() {
        // Stopping the message-2 loop here means every pause also ends play-head tracking.
        if (videoView.mediaPlayer != null) {
            videoView.pause();
            handler.removeMessages(2);
        }
    }

    /**
     * Refreshes the length label and the zoom buttons after any trim change. Zoom-in needs a trim
     * shorter than the window, zoom-out needs more than one segment, and with one segment zoomed
     * resets to false; the indicator shows the segment count, e.g. "2x" after one zoom-in.
     */
    public final void updateTrimUi() {
        long trimLength = endPos - startPos;

        trimLengthText.setText(MediaUtils.formatTime(trimLength));

        if (trimLength < timeline.windowLength) {
            zoomInButton.setEnabled(true);
            zoomInButton.setColorFilter(Color.WHITE);
        } else {
            zoomInButton.setEnabled(false);
            zoomInButton.setColorFilter(Color.GRAY);
        }

        if (segments != null) {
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
}
