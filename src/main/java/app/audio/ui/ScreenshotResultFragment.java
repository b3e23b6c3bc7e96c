/*
 * Shows saved .jpg and .png screenshots, newest first, in a pull-to-refresh list, and opens a
 * preview screen for a tapped image. LoadScreenshotsTask does the loading. It starts on the first
 * view creation, on a swipe, and on file delete or rename events, and each start cancels the
 * previous unfinished task. The result goes both to the files field, which the click handler
 * indexes by row position, and to the adapter. The two therefore share one array and are replaced
 * together. Loading and thumbnail work are cancelled when the view or the fragment is destroyed.
 */
package app.audio.ui;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Arrays;

import mp.video.videocutter.R;
import mp.video.videocutter.video.activity.ActivityScreeshotPreview;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.media.file.AppConfig;
import app.media.file.MediaUtils;
import app.media.ui.ItemClickSupport;
import app.thumb.ThumbnailManager;
import app.video.list.ScreenshotAdapter;

public class ScreenshotResultFragment extends BaseBusFragment {
    public RecyclerView recyclerView;
    public LoadScreenshotsTask loadTask;
    public ScreenshotAdapter adapter;
    public SwipeRefreshLayout swipeRefresh;
    public String path;
    public boolean loaded;
    /**
     * Same array as the adapter's. A row position is used directly as an index here, so the two
     * must always be replaced together, as onPostExecute does.
     */
    public File[] files;

    public TextView emptyText;

    public ScreenshotResultFragment() {
    }

    /**
     * Cancels any task that is not finished before starting a new one on the shared thread pool,
     * so only the newest load can publish its result.
     */
    public final void externalStartLoad(String currentPath) {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new LoadScreenshotsTask();

        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentPath);
    }

    public final void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Also cancels pending work on the ThumbnailManager singleton, but only once an adapter
        // exists.
        if (adapter != null)
            ThumbnailManager.getInstance().cancelAll();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ScreenshotAdapter(getContext(), null);
        path = AppConfig.screenshotDir;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jvc_f_swipe_recycler, container, false);

        swipeRefresh = view.findViewById(R.id.swiperefresh);
        // A swipe starts a fresh load. The refresh spinner is cleared only in onPostExecute of a
        // task that was not cancelled.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                externalStartLoad(path);
            }
        });

        recyclerView = view.findViewById(R.id.rv);
        emptyText = view.findViewById(R.id.txt_warn);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ItemClickSupport.from(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                if (adapter != null) {
                    Intent intent = new Intent(getActivity(), ActivityScreeshotPreview.class);
                    // position indexes the files array from the last completed load.
                    intent.putExtra("image_path", files[position].toString());
                    startActivity(intent);
                }
            }
        };
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        // Runs after onDestroyView has already called cancelLoad. By then loadTask is null or
        // finished, so only the thumbnail cancel is repeated.
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelLoad();
        super.onDestroyView();
    }

    // Reloads the list when a file was deleted or renamed.
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null) {
            // When MediaUtils.isTaskFinished(loadTask) returns false, the event is dropped without
            // reloading.
            if (!MediaUtils.isTaskFinished(loadTask))
                return;
            if (event.equals("filedel") || event.equals("fileren")) {
                externalStartLoad(path);
            }
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // loaded survives view recreation, so returning to this screen reuses the last list unless
        // a refresh or event asks for a new one.
        if (!loaded) externalStartLoad(path);
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public class LoadScreenshotsTask extends AsyncTask<String, Void, File[]> {

        @Override
        protected File[] doInBackground(String... strings) {
            if (isCancelled()) {
                return null;
            }
            try {
                // The folder sits under the external storage root.
                File folder = new File(
                        Environment.getExternalStorageDirectory().toString() + "/TigerVideoCompressor/Screenshot");
                // Creating the folder first lets listFiles return an empty array rather than null
                // when nothing has been saved yet. If listing still yields null, Arrays.sort
                // throws, and the catch turns that into a null result.
                folder.mkdirs();

                File[] files = folder.listFiles(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        // The match ignores case, so "Shot.PNG" is accepted while "a.jpeg" is not.
                        return name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".png");

                    }
                });
                // Newest screenshots first.
                Arrays.sort(files, LastModifiedFileComparator.LASTMODIFIED_REVERSE);
                return files;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(File[] files) {
            super.onPostExecute(files);
            try {

                // A cancelled task leaves the list, the spinner and loaded untouched.
                if (isCancelled()) {
                    return;
                }
                if (swipeRefresh != null)
                    swipeRefresh.setRefreshing(false);
                ScreenshotResultFragment.this.files = files;
                try {
                    if (recyclerView != null && adapter != null) {
                        adapter.files = files;
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A null or empty result shows the warning text. For example, an empty folder
                // gives length 0, so the text becomes visible and the list is empty.
                if (files == null || files.length < 1) {
                    emptyText.setVisibility(View.VISIBLE);
                } else emptyText.setVisibility(View.GONE);
                // Set even for a null result, so only a refresh or an event triggers another load.
                loaded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
