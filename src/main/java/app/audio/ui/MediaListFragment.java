/*
 * Lists media files found under a folder path given in the arguments, scanning on a background
 * thread and refreshing on pull-to-refresh or on "filedel"/"fileren" string events delivered on
 * the main thread. onCreateView reads the path and mode and wires the adapter, the refresh
 * handler, long-press selection and back-key handling, and onViewCreated starts the first scan.
 * LoadMediaTask runs the scan and hands the list to the adapter. A long press selects a row and
 * opens an action mode whose menu acts on all selected items. Closing that mode clears actionMode
 * and the selection. Scans are cancelled when the view or fragment is destroyed.
 */
package app.audio.ui;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;

import app.media.file.AppConfig;
import app.media.file.MediaUtils;
import app.video.list.VideoListAdapter;
import app.video.media.util.MediaFileUtils;
import mp.video.videocutter.R;
import mp.video.videocutter.video.obj.MediaWrapperJVC;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MediaListFragment extends BaseBusFragment {
    public RecyclerView recyclerView;
    public VideoListAdapter adapter;
    public TextView warningText;
    public SwipeRefreshLayout refreshLayout;
    /**
     * Holds only the latest scan; loadMedia cancels an unfinished earlier one before replacing it.
     */
    public LoadMediaTask loadTask;
    public String mediaPath;
    public int mediaType;
    /**
     * Non-null only while the selection action mode is open; it both prevents starting a second
     * mode and tells the observer whether there is a mode to finish.
     */
    public ActionMode actionMode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A retained instance keeps the adapter, task and selection across configuration changes,
        // so onCreate runs once while the view is rebuilt.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The adapter starts with a null list until the first scan posts its result.
        adapter = new VideoListAdapter(getContext(), null);
        // The action mode ends when the last selected row is unselected.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                // Only item-change notifications run this check; insertions, removals and full
                // data-set changes go to other observer methods and do not end the mode.
                if (actionMode != null && adapter.selectedItems.size() == 0)
                    actionMode.finish();
            }
        });
    }

    @Override
    public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.jvc_f_swipe_recycler, container, false);
        recyclerView = v.findViewById(R.id.rv);

        final LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);

        warningText = v.findViewById(R.id.txt_warn);

        refreshLayout = v.findViewById(R.id.swiperefresh);
        // Pull-to-refresh rescans the same mediaPath; the spinner is stopped in onPostExecute.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadMedia(mediaPath);
            }
        });
        recyclerView.setAdapter(adapter);
        // Setting long-press listeners as children attach means every row view, including recycled
        // ones, gets the listener when it appears.
        recyclerView.addOnChildAttachStateChangeListener(selectionStarter);

        // The path and mode must be read here, before onViewCreated starts the first scan with
        // mediaPath.
        mediaPath = getArguments().getString(AppConfig.pathValueKey);
        mediaType = getArguments().getInt(AppConfig.modeKey);
        adapter.itemFlag = mediaType;
        // The root view has to be focusable and focused to receive key events through the
        // OnKeyListener below.
        v.setFocusableInTouchMode(true);
        v.requestFocus();

        v.setOnKeyListener(new android.view.View.OnKeyListener()
        {
            @Override
            public boolean onKey(android.view.View v, int keyCode, android.view.KeyEvent event)
            {
                // Only the key-down half of a back press acts, so one press pops once; the result
                // of popBackStackImmediate is returned, so when nothing was popped the key falls
                // through to default handling.
                if( keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == android.view.KeyEvent.ACTION_DOWN) 
                {
                     FragmentManager fm = getActivity().getSupportFragmentManager();
                     return fm.popBackStackImmediate();
                }
                return false;
            }
         });

        return v;
    }

    @Override
    public void onDestroy() {
        // Both onDestroy and onDestroyView cancel; the second call finds the task null or finished
        // and only cancels pending thumbnails again.
        cancelLoad();
        super.onDestroy();
    }

    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String event) {
        if (event != null) {
            // Events that arrive while a scan is still running are dropped rather than queued.
            if (!MediaUtils.isTaskFinished(loadTask))
                return;
            // Only delete and rename notifications trigger a rescan; any other string is ignored.
            if (event.equals("filedel") || event.equals("fileren")) {
                loadMedia(mediaPath);
            }
        }

    }
    

    @Override
    public void onDestroyView() {
        cancelLoad();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

       
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only whether an action mode was open is saved, not which rows were selected.
        outState.putBoolean("actnmd", actionMode != null);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // dataLoaded comes from the base class; while it is false, every view creation starts a
        // fresh scan.
        if (!dataLoaded) {
            loadMedia(mediaPath);
        }
        if (savedInstanceState != null) {
            if (savedInstanceState.getBoolean("actnmd", false)) {
                // Reopens the action mode after recreation when the saved flag says one was open.
                actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
                MediaUtils.tintActionBar(getActivity());
            }
        }
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
    }

    public final void loadMedia(String path) {
        // Cancelling the older scan keeps its result from being posted over a newer one.
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);
        loadTask = new LoadMediaTask();
        // The thread-pool executor lets this scan run alongside other AsyncTasks instead of
        // waiting behind them on the default serial executor.
        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, path);
    }

    public final void cancelLoad() {
        if (loadTask != null && loadTask.getStatus() != AsyncTask.Status.FINISHED) {
            loadTask.cancel(true);
            // The reference is cleared only when a cancel happened; a finished task stays
            // referenced.
            loadTask = null;
        }
        if (adapter != null)
            adapter.cancelPendingThumbnails();
    }

    
    @SuppressLint("StaticFieldLeak")
    public class LoadMediaTask extends AsyncTask<String, Void, ArrayList<MediaWrapperJVC>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<MediaWrapperJVC> doInBackground(String... strings) {

            ArrayList<MediaWrapperJVC> listData = null;
            try {
                // Only the first path argument is scanned. Any exception leaves listData null,
                // which onPostExecute treats as empty and answers by showing the warning text.
                listData = MediaFileUtils.scanFilesRecursive(this, getContext(), new String[]{strings[0]},
                        5, false, 109);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return listData;
        }

        @Override
        protected void onPostExecute(ArrayList<MediaWrapperJVC> videos) {
            super.onPostExecute(videos);
            try {
                if (!isCancelled()) {
                    if (refreshLayout != null)
                        refreshLayout.setRefreshing(false);
                    try {
                        // A failed scan passes null to the adapter as well.
                        if (recyclerView != null && adapter != null)
                            adapter.setMediaList(videos);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    if (videos == null || videos.size() < 1)
                        warningText.setVisibility(View.VISIBLE);
                    else
                        warningText.setVisibility(View.GONE);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    // A long press on a row selects it and starts the action mode (delete/share of the selected videos).
    public final RecyclerView.OnChildAttachStateChangeListener selectionStarter = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View row) {
                    // NO_POSITION occurs while the row is being removed or a layout is pending;
                    // the press is then ignored and not consumed.
                    int position = recyclerView.getChildAdapterPosition(row);
                    if (position == RecyclerView.NO_POSITION)
                        return false;
                    // Each long press adds its row. notifyItemChanged redraws the row and also
                    // runs the observer registered in onCreate.
                    adapter.selectedItems.put(position, true);
                    adapter.notifyItemChanged(position);
                    // Only the first long press starts the mode; later ones just extend the
                    // selection.
                    if (actionMode == null) {
                        actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(actionCallback);
                        MediaUtils.tintActionBar(getActivity());
                    }
                    return true;
                }
            });
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    public final ActionMode.Callback actionCallback = new ActionMode.Callback() {

        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.jvc_action_mod_v_list, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed after creation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

            // The selected items are collected before the handler runs. Finishing the mode runs
            // onDestroyActionMode, which clears actionMode and the adapter's selection.
            ArrayList<MediaWrapperJVC> sItems = adapter.getSelectedItems();
            MediaFileUtils.handleMenuAction(getContext(), sItems, item.getItemId(), new MediaFileUtils.ActionCallback() {
                @Override
                public void onComplete() {
                	if(mode != null) mode.finish();
                }
            });
            if (mode != null) mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Clearing the field lets the next long press start a new mode.
            actionMode = null;
            if (adapter != null)
                adapter.clearSelection();
        }
    };
}
