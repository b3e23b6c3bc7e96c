/*
 * Bound service that runs a single ffmpeg job on a background thread. processCmd starts the job
 * only when none is running. Progress is reposted to the main thread for the listener. When the
 * job ends, the busy flag and runner are reset on the main thread, and "ffmpeg_excte" is posted to
 * EventBus only if the job succeeded. stop() kills the running job, and the worker then treats it
 * as failed and deletes the output.
 */
package com.admob.ads;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.ArrayList;

/** Bound service that runs one ffmpeg command at a time on a worker thread and posts "ffmpeg_excte" when it succeeded. */
public class CmdService extends Service {
    private static final String TAG = "CmdService";

    /**
     * Set on the calling thread and cleared on the main thread when the job ends; it is the only
     * guard against starting a second job.
     */
    public boolean isServiceRunning;
    private final IBinder binder = new LocalBinder();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private EventListener listener;
    private FFmpegRunner runner;
    private String inputFilePath;

    public interface EventListener {
        void onProgress(int percent);
    }

    public class LocalBinder extends Binder {
        public CmdService getService() {
            return CmdService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void setListener(EventListener listener) {
        this.listener = listener;
    }

    public String getInputFilePath() {
        return inputFilePath;
    }

    /** Runs ffmpeg -i inputs... ffmpegArgs outputPath; durationSec is the output length, for the percent. */
    public void processCmd(ArrayList<String> inputs, final String outputPath, String ffmpegArgs, int durationSec) {
        // A call made while a job is running is ignored without any signal to the caller.
        if (isServiceRunning) return;
        isServiceRunning = true;
        // The first input is kept for getInputFilePath; an empty input list leaves it null.
        inputFilePath = inputs.isEmpty() ? null : inputs.get(0);
        File parent = new File(outputPath).getParentFile();
        // The output folder is created before the job runs, and a failed mkdirs is not checked.
        if (parent != null) parent.mkdirs();
        final FFmpegRunner job = new FFmpegRunner(inputs, outputPath, ffmpegArgs, durationSec);
        runner = job;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // If run throws, the code stays -1, so the job counts as failed.
                int code = -1;
                try {
                    code = job.run(new FFmpegRunner.ProgressListener() {
                        @Override
                        public void onProgress(final int percent) {
                            // Progress arrives on the worker thread and is posted to the main
                            // looper. The listener is read only when the post runs, so a listener
                            // set later still gets the update.
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) listener.onProgress(percent);
                                }
                            });
                        }
                    });
                } catch (Exception e) {
                    Log.e(TAG, "ffmpeg failed to run", e);
                }
                // Exit code 0 is not enough; a job that was killed counts as failed.
                final boolean success = code == 0 && !job.isKilled();
                if (!success) {
                    Log.w(TAG, "ffmpeg exit " + code + ": " + job.getLastLine() + " " + job.getCommand());
                    // Failed or stopped jobs delete whatever partial output file they left.
                    new File(outputPath).delete();
                }
                // State is reset on the main thread, so isServiceRunning stays true until this
                // post runs, even after the thread finishes.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        isServiceRunning = false;
                        runner = null;
                        if (success) EventBus.getDefault().post("ffmpeg_excte");
                    }
                });
            }
        }, TAG).start();
    }

    /** Stops the running command (its partial output is deleted). */
    public void stop() {
        // Only the job that is running is killed; with no job this does nothing.
        if (runner != null) runner.kill();
    }
}
