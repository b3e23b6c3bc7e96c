/*
 * Loads the device's video files on a background task and hands them to a VideoListAdapter made in
 * onCreate, so the adapter outlives the fragment's views. A load runs when the view is created, on
 * a swipe to refresh, and on the "filedel" and "fileren" bus strings that AudioFileScanner posts
 * after a delete or rename. Each new load cancels the one still running. Only a load that was not
 * cancelled updates the list, the refresh spinner and the empty-list warning. The load is also
 * cancelled when the view is destroyed.
 */
package app.audio.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.io.File;
import java.util.ArrayList;

import app.media.file.AppConfig;
import app.video.list.VideoListAdapter;
import mp.video.videocutter.R;
import mp.video.videocutter.video.activity.ActivityVideoSearchJVC;
import mp.video.videocutter.video.obj.MediaWrapperJVC;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

// The device's videos (newest first, from the media store) for the feature modes 1, 2, 3, 7 and 8;
// a row click opens the editor of the mode (VideoClickListener reads adapter.itemFlag).
public class VideoFragment extends BaseBusFragment {
    public RecyclerView recyclerView;
    public VideoListAdapter adapter;
    public TextView warningText;
    public SwipeRefreshLayout refreshLayout;
    public VideoLoadTask loadTask;
    public int mode;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // The arguments must carry the mode; it is copied to itemFlag so the adapter's rows know
        // which editor to open.
        mode = getArguments().getInt(AppConfig.modeKey);
        adapter = new VideoListAdapter(getContext(), null);
        adapter.itemFlag = mode;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jvc_f_swipe_recycler, container, false);
        recyclerView = v.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(adapter);
        warningText = v.findViewById(R.id.txt_warn);
        refreshLayout = v.findViewById(R.id.swiperefresh);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadVideos();
            }
        });
        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        loadVideos();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.jvc_menu_video_list, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The search screen gets the same mode, so its results open the same editor.
        if (item.getItemId() == R.id.action_video_search) {
            Intent intent = new Intent(getActivity(), ActivityVideoSearchJVC.class);
            intent.putExtra(AppConfig.modeKey, mode);
            startActivity(intent);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        // Any other string on the bus is ignored.
        if (event != null && (event.equals("filedel") || event.equals("fileren"))) {
            loadVideos();
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling here keeps a late result from reaching views that are being destroyed.
        cancelLoad();
        super.onDestroyView();
    }

    /**
     * Needs an attached fragment, since getContext() is used.
     */
    public final void loadVideos() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new VideoLoadTask(getContext().getApplicationContext());
        // The thread pool runs the task at once instead of queuing it behind other AsyncTasks on
        // the serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public final void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        // Pending thumbnails are cancelled even when no load is running.
        adapter.cancelPendingThumbnails();
    }

    public class VideoLoadTask extends AsyncTask<Void, Void, ArrayList<MediaWrapperJVC>> {
        public final Context context;

        public VideoLoadTask(Context context) {
            this.context = context;
        }

        @Override
        protected ArrayList<MediaWrapperJVC> doInBackground(Void... voids) {
            ArrayList<MediaWrapperJVC> videos = new ArrayList<>();
            String[] projection = {MediaStore.Video.Media.DATA};
            Cursor cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
                    null, null, MediaStore.Video.Media.DATE_MODIFIED + " DESC");
            if (cursor != null) {
                while (cursor.moveToNext() && !isCancelled()) {
                    String path = cursor.getString(0);
                    if (path != null && new File(path).exists()) {
                        videos.add(new MediaWrapperJVC(path));
                    }
                }
                cursor.close();
            }
            return videos;
        }

        @Override
        protected void onPostExecute(ArrayList<MediaWrapperJVC> videos) {
            // A cancelled task's result is dropped, so only the latest load changes the list.
            if (isCancelled()) return;
            if (refreshLayout != null)
                refreshLayout.setRefreshing(false);
            adapter.setMediaList(videos);
            if (warningText != null)
                warningText.setVisibility(videos.size() < 1 ? View.VISIBLE : View.GONE);
        }
    }
}
