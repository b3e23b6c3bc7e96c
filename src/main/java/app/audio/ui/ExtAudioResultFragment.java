/*
 * Shows the audio files that AudioFileScanner finds in one folder, using a list backed by
 * AudioResultAdapter. The folder starts as AppConfig.audioCutterDir and is replaced by the path
 * passed in the arguments. The scan runs on a thread-pool AsyncTask each time the view is created
 * and again on an EventBus string message, and destroying the view cancels a scan that has not
 * finished. Whether the adapter's action mode was open is saved and reopened after recreation.
 */
package app.audio.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.media.file.AppConfig;
import app.media.file.MediaUtils;

import app.media.scan.AudioFileScanner;

import mp.video.videocutter.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ExtAudioResultFragment extends BaseBusFragment {

    public AudioResultAdapter adapter;
    public TextView warnText;
    public ResultLoadTask loadTask;
    public String folderPath = AppConfig.audioCutterDir, tag = "ResultExAudio";

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);

        adapter = new AudioResultAdapter(getContext(), null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.jvc_f_album, container, false);

        warnText = v.findViewById(R.id.txt_warn);

        // If there are no arguments, the exception is printed and the default folder is kept. If
        // the arguments lack the key, folderPath becomes null, because Bundle.getString returns
        // null for a missing key.
        try {
            folderPath = getArguments().getString(AppConfig.pathValueKey);
        } catch (Exception e) {
            e.printStackTrace();
        }

        RecyclerView rv = v.findViewById(R.id.rv);

        rv.setLayoutManager(new LinearLayoutManager(getContext()));
        rv.setAdapter(adapter);

        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels a scan that is still pending or running, so it cannot post results after the
        // view is gone, and drops the reference.
        if (loadTask != null &&
                loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    /**
     * Either of the two message strings triggers a rescan on the main thread; any other string is
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String m) {
        if (m != null) {
            if (m.equals("filedel") ||
                    m.equals("fileren")) {

                loadAudio();
            }
        }


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (outState != null) {
            outState.putBoolean("actnmd", adapter.actionMode != null);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // No loaded flag is checked here, so every view creation, including after rotation,
        // rescans the folder.
        loadAudio();

        if (savedInstanceState != null) {
            boolean inActionMode = savedInstanceState.getBoolean("actnmd", false);

            if (inActionMode) {

                // restore the selection action mode
                Context context = getContext();
                // The context is cast to AppCompatActivity. The action mode is started with the
                // adapter's own callback and stored on the adapter, then the activity is passed to
                // MediaUtils.tintActionBar.
                AppCompatActivity activity = (AppCompatActivity) context;
                adapter.actionMode = activity.startSupportActionMode(adapter.actionModeCallback);
                MediaUtils.tintActionBar(activity);
            }

        }
    }

    public final void loadAudio() {

        if (loadTask != null &&
                loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);

        // THREAD_POOL_EXECUTOR lets the scan run in parallel with other AsyncTasks instead of
        // waiting behind them on the serial executor.
        loadTask = (ResultLoadTask) new ResultLoadTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    public class ResultLoadTask extends AsyncTask<String, Void, ArrayList<String>> {

        @Override
        public ArrayList<String> doInBackground(String... params) {

            // A task cancelled before it starts returns null without scanning, and a scan that
            // throws also returns null after printing the error.
            if (!isCancelled()) {
                try {

                    return AudioFileScanner.listAudioFiles(folderPath);

                } catch (Exception e) {

                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        public void onPostExecute(ArrayList<String> res) {
            super.onPostExecute(res);

            try {
                if (!isCancelled()) {

                    // The adapter's list reference is replaced, possibly with null; a null or
                    // empty result shows the warning text.
                    adapter.items = res;
                    adapter.notifyDataSetChanged();

                    if (res == null ||
                            res.size() < 1) {
                        warnText.setVisibility(View.VISIBLE);
                    } else warnText.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
