/*
 * Shows a bottom sheet that lists the audio files in one folder and plays a file in a popup when
 * its row is tapped. newInstance stores the folder in the arguments, and onCreate reads it back
 * over the default path. onViewCreated starts a background scan only if no earlier scan has
 * completed. AudioLoadTask lists the files off the main thread and hands them to the shared
 * adapter on the main thread. From attach to detach the sheet is registered on the default
 * EventBus, so a "filedel" or "fileren" string event starts a rescan.
 */
package app.audio.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import mp.video.videocutter.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.media.scan.AudioFileScanner;
import app.media.file.AppConfig;
import app.media.ui.ItemClickSupport;
import app.media.core.support.PlayerUtils;

public class AudioResultSheet extends BottomSheetDialogFragment {
    public AudioLoadTask loadTask;
    /**
     * Set only after a scan result has reached the adapter. The fragment instance outlives its
     * view, so a recreated view reuses the list instead of scanning again.
     */
    public boolean loaded;
    public AudioResultAdapter adapter;
    /**
     * path is overwritten in onCreate with the argument from newInstance, and becomes null if that
     * argument is missing.
     */
    public String path = AppConfig.audioCutterDir, resultFolder = "ResultExAudio";

    /**
     * The folder travels in the arguments Bundle so that it is still there when the system
     * recreates the fragment.
     */
    public static AudioResultSheet newInstance(String outputFolderPath) {
        AudioResultSheet sheet = new AudioResultSheet();
        Bundle arguments = new Bundle();
        arguments.putString(AppConfig.pathValueKey, outputFolderPath);
        sheet.setArguments(arguments);
        return sheet;
    }

    /**
     * Any task that is pending or running is cancelled first, so an older scan cannot publish
     * after a newer one. The new task runs on the shared AsyncTask thread pool.
     */
    public final void startLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new AudioLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter starts with no items. It is created before the view, so the click listener
        // and scan results always find an instance.
        adapter = new AudioResultAdapter(getContext(), null);
        path = getArguments().getString(AppConfig.pathValueKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jvc_f_vidcut_result, container, false);
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        RecyclerView recyclerView = view.findViewById(R.id.recycler_view_ordr);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        // The row position indexes the adapter's items, and the string from the scan is passed to
        // the popup player.
        ItemClickSupport.from(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                if (adapter != null) {
                    String s = adapter.getItem(position);
                    PlayerUtils.playPopup(getActivity(), s);
                }
            }
        };
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling stops a scan from updating a list whose view is gone. loaded is left as is,
        // so if the first scan is cancelled, the next onViewCreated scans again.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public void onDetach() {
        // Unregisters before super.onDetach(), mirroring the registration in onAttach.
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    // Reloads the list when a file was deleted or renamed.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        // EventBus delivers events on the main thread, so startLoad can touch the task field
        // directly. Any other string is ignored.
        if (event != null) {
            if (event.equals("filedel") || event.equals("fileren")) {
                startLoad();
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (!loaded) startLoad();
    }

    public class AudioLoadTask extends AsyncTask<String, Void, ArrayList<String>> {

        @Override
        protected ArrayList<String> doInBackground(String... strings) {
            ArrayList<String> files = null;
            // Cancellation is checked only before the scan. A cancel that arrives during the scan
            // is caught by the check in onPostExecute.
            if (isCancelled()) return null;
            try {
                // If the scan throws, the exception is printed and files stays null, and that null
                // then becomes the adapter's item list.
                files = AudioFileScanner.listAudioFiles(path);
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return files;
        }

        @Override
        protected void onPostExecute(ArrayList<String> files) {
            super.onPostExecute(files);
            try {
                if (isCancelled()) return;
                adapter.items = files;
                adapter.notifyDataSetChanged();
                // Set even when the result was null, so a failed first scan is not retried by
                // onViewCreated.
                loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
