/*
 * Bottom sheet that lists screenshot image files, newest first, in a single-column grid; tapping a
 * row opens a preview activity with that file's path. It registers on the default EventBus in
 * onAttach, unregisters in onDetach, and rescans on "filedel"/"fileren" events when no scan is
 * running. LoadScreenshotsTask lists a folder on a pool thread, then on the main thread stores the
 * same array in screenshots for clicks and in the adapter for display, so their positions line up.
 * The loaded flag keeps onViewCreated from rescanning once a result has been posted.
 */
package app.audio.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import java.io.File;
import java.util.Arrays;

import app.media.file.AppConfig;
import app.media.file.MediaUtils;
import app.media.ui.ItemClickSupport;
import app.video.list.ScreenshotAdapter;
import app.thumb.ThumbnailManager;
import mp.video.videocutter.R;
import mp.video.videocutter.video.activity.ActivityScreeshotPreview;

import org.apache.commons.io.comparator.LastModifiedFileComparator;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ScreenshotListFragment extends BottomSheetDialogFragment {

    public static final int DEFAULT_SORT =   0 ;
    /**
     * This is the same array as adapter.files; the click handler indexes it by adapter position,
     * so the two must be replaced together.
     */
    public File[] screenshots;
    public RecyclerView recyclerView;

    public LoadScreenshotsTask loadTask;
    /**
     * Set in onCreate and passed as the argument of each scan.
     */
    public String dirKey;
    public boolean loaded;
    public ScreenshotAdapter adapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registration spans attach to detach, so events can arrive while no view exists;
        // onPostExecute then skips the adapter update because recyclerView is null.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new ScreenshotAdapter(getContext(), null);
        dirKey = AppConfig.screenshotDir;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.jvc_f_screenshot_result, container, false);
        view.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(android.view.View v) {
                try {
                    dismiss();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        recyclerView = view.findViewById(R.id.recycler_view_ordr);
        // A grid with one column lays the items out as a vertical list.
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 1));

        ItemClickSupport.from(recyclerView).onItemClickListener = new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                try {
                    if (adapter != null) {
                        Intent intent = new Intent(getActivity(), ActivityScreeshotPreview.class);
                        // Before the first scan finishes, screenshots is null; the exception is
                        // caught here, so the tap does nothing.
                        intent.putExtra("image_path", screenshots[position].toString());
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
         recyclerView.setAdapter(adapter);

        return view;


    }

    @Override
    public void onDestroy() {
        // Both onDestroy and onDestroyView cancel; a repeated call finds the task null or
        // finished.
        cancelLoad();
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        cancelLoad();
        super.onDestroyView();
    }

    

    @Override
    public void onDetach() {
        EventBus.getDefault().unregister(this);
        super.onDetach();
    }

    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null) {
            // Events that arrive while a scan is still running are dropped rather than queued.
            if (!MediaUtils.isTaskFinished(loadTask))
                return;
            if (event.equals("filedel") || event.equals("fileren"))
                loadScreenshots(dirKey);
        }

    }
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // loaded becomes true only after a result is posted, so a view recreated before then
        // starts another scan, and loadScreenshots cancels the earlier one.
        if (!loaded) {
            loadScreenshots(dirKey);
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

     public class LoadScreenshotsTask extends AsyncTask<String, Void, File[] > {

        @Override
        protected File[]  doInBackground(String... params) {
            try{
				// Cancellation is checked once, before listing starts.
				if (!isCancelled()){
            // Lists a fixed folder under the external storage root, creating it if absent, and
            // keeps only files accepted by ScreenshotFileFilter, which receives this task.
            File folder = new File(Environment.getExternalStorageDirectory().toString() + "/TigerVideoCompressor/Screenshot");
            folder.mkdirs();
            File[] screenshots = folder.listFiles(new ScreenshotFileFilter(this));
            // listFiles returns null when the folder cannot be read; sorting then throws, the
            // exception is caught, and the task returns null. Otherwise files modified at times 10
            // and 20 come out in the order 20, then 10.
            Arrays.sort(screenshots,  LastModifiedFileComparator.LASTMODIFIED_REVERSE);
            return screenshots;
			}}catch(Exception ex){ex.printStackTrace();}
			return null;
        };
        
        @Override
        protected void onPostExecute( File[] s) {
            super.onPostExecute(s);
            try {
                 if (!isCancelled()) {
                     try {
                         screenshots = s;
                         if (recyclerView != null && adapter != null) {
                             // The adapter's array is swapped and fully redrawn, not diffed.
                             adapter.files = s;
                             adapter.notifyDataSetChanged();
                         }
                     } catch (Exception ex) {
                         ex.printStackTrace();
                     }
                     // The flag is set even when the result is null, so after that only events
                     // trigger a rescan.
                     loaded = true;
                 }}catch(Exception ex){ex.printStackTrace();}
        }
    }

    public final void loadScreenshots(String path) {
        // Cancelling the older scan keeps its result from being posted over a newer one.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new LoadScreenshotsTask();
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    public final void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            loadTask = null;
        }
        if (adapter != null)
            ThumbnailManager.getInstance().cancelAll();
    }
}
