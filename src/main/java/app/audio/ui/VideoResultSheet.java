/*
 * Shows the video files of one output folder in a bottom sheet and opens a tapped file as a
 * playlist of the whole list. newInstance stores the folder path as an argument, onCreate reads it
 * back and builds the adapter, onCreateView wires the list to that adapter, and onViewCreated
 * starts a background VideoLoadTask unless a load already finished. The task hands its result to
 * the shared adapter and sets loaded. EventBus string events reload the same folder, and the sheet
 * registers on attach and unregisters on detach.
 */
package app.audio.ui;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.util.ArrayList;

import mp.video.videocutter.R;
import mp.video.videocutter.video.obj.MediaWrapperJVC;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.media.file.AppConfig;
import app.media.file.MediaUtils;
import app.media.ui.ItemClickSupport;
import app.video.list.VideoListAdapter;
import app.video.media.util.MediaFileUtils;

public class VideoResultSheet extends BottomSheetDialogFragment {
    public static final int DEFAULT_INDEX = 0;

    public RecyclerView recyclerView;
    public VideoLoadTask loadTask;
    public VideoListAdapter adapter;
    public String path;
    public boolean loaded;

    /**
     * The path travels in the arguments Bundle, so onCreate can read it again when the fragment is
     * recreated.
     */
    public static VideoResultSheet newInstance(String outputFolderPath) {
        VideoResultSheet videoResultSheet = new VideoResultSheet();
        Bundle arguments = new Bundle();
        arguments.putString(AppConfig.pathValueKey, outputFolderPath);
        videoResultSheet.setArguments(arguments);
        return videoResultSheet;
    }

    /**
     * Any unfinished task is cancelled first, so its onPostExecute returns early and only the
     * newest load can replace the list.
     */
    public final void startLoad(String currentPath) {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new VideoLoadTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPath);
    }

    /**
     * Runs from both onDestroyView and onDestroy; on the second call the task is already null or
     * finished, so only the selection is cleared again.
     */
    public final void stopLoading() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getContext() != null) {
            // The adapter lives as long as the fragment, not the view, so a recreated view shows
            // the list already loaded.
            adapter = new VideoListAdapter(getContext(), null);
        }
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
        recyclerView = view.findViewById(R.id.recycler_view_ordr);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The click position indexes into the paths of the whole media list, so the playlist holds
        // every shown file and starts at the tapped one.
        ItemClickSupport.from(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                if (adapter != null) {
                    MediaFileUtils.openPlaylist(getContext(), MediaFileUtils.extractPaths(adapter.mediaList), position);
                }
            }
        };
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        stopLoading();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        stopLoading();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    // Reloads the list when a file was deleted or renamed.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null) {
            // Events are dropped unless MediaUtils reports the current task finished, so a running
            // load is not restarted.
            if (!MediaUtils.isTaskFinished(loadTask)) return;
            if (event.equals("filedel") || event.equals("fileren")) {
                startLoad(path);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loaded stays false until a load completes without cancellation, so a view rebuilt after
        // an interrupted load starts a new one.
        if (!loaded) startLoad(path);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public class VideoLoadTask extends AsyncTask<String, Void, ArrayList<MediaWrapperJVC>> {
        @Override
        protected ArrayList<MediaWrapperJVC> doInBackground(String... strings) {
            // Stays null if listing throws, and that null is what onPostExecute passes to the
            // adapter.
            ArrayList<MediaWrapperJVC> files = null;

            // A task cancelled before it began skips listing entirely.
            if (isCancelled()) {
                return null;
            }

            try {
                // The task itself is passed along with the single folder path from startLoad.
                files = MediaFileUtils.listFilesShallow(VideoLoadTask.this,
                        getContext(), new String[]{strings[0]}
                );
            } catch (Exception e) {
                e.printStackTrace();
            }

            return files;
        }

        @Override
        protected void onPostExecute(ArrayList<MediaWrapperJVC> files) {
            super.onPostExecute(files);
            try {

                // A cancelled task must not touch the list; startLoad and stopLoading both rely on
                // this check.
                if (isCancelled()) {
                    return;
                }
                try {
                    // Only a live view with an adapter receives the result.
                    if (recyclerView != null && adapter != null) {
                        adapter.setMediaList(files);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set even when no view was present, so onViewCreated will not reload for a later
                // view.
                loaded = true;

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
