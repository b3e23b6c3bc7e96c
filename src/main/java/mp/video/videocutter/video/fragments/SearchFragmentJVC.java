/*
 * Lists the device's video files and filters them by a typed keyword. When the view is created,
 * MediaScanTask walks each storage root in the background and fills mediaList; until it finishes,
 * a typed query is parked in pendingQuery and replayed once dataLoaded turns true. Each query then
 * runs in SearchTask, which keeps the scanned entries whose path contains the keyword and still
 * exists, and hands them to VideoListAdapter. The fragment is retained across configuration
 * changes, so the scan result outlives the view, and cancelTasks stops unfinished tasks when the
 * view or fragment is destroyed. File delete and rename events rerun the last search.
 */
package mp.video.videocutter.video.fragments;

import app.media.scan.AudioFileScanner;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.file.MediaUtils;
import app.audio.ui.BaseBusFragment;
import app.filter.FileExtensionFilter;
import app.video.list.VideoListAdapter;
import app.video.media.util.MediaFileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Stack;
import java.util.StringTokenizer;

import mp.video.videocutter.R;
import mp.video.videocutter.video.activity.ActivityVideoSearchJVC;
import mp.video.videocutter.video.obj.MediaWrapperJVC;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Contains the main video search fragment.
 *
 */
public class SearchFragmentJVC extends BaseBusFragment {
    public VideoListAdapter adapter;
    public RecyclerView recyclerView;
    public ArrayList<MediaWrapperJVC> mediaList;
    public int lastChangedPosition = -1;
    public MediaScanTask scanTask;

    public SearchTask searchTask;
    public boolean dataLoaded;
    /**
     * Set when a query arrives before the scan has finished, so the scan's completion can replay
     * pendingQuery.
     */
    public boolean hasPendingQuery = false;
    /**
     * Holds the latest query, either waiting for the scan or, after SearchTask runs, the last
     * searched keyword lowercased, which event-driven reruns reuse.
     */
    public String pendingQuery;


    /**
     * doInBackground only reads the file system and returns its list; mediaList is swapped in on
     * the main thread in onPostExecute.
     */
    public class MediaScanTask extends AsyncTask<Void, Object, ArrayList<MediaWrapperJVC>> {
        @Override
        public ArrayList<MediaWrapperJVC> doInBackground(Void... avoid) {
            Context context = getContext();
            ArrayList<String> storageDirs = new ArrayList<>();
            storageDirs.add(MediaUtils.rootDir);

            // Collect further storage mount points from the mount table.
            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader("/proc/mounts"));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Cancellation is checked per mount line, per folder and per folder entry, so
                    // cancel(true) stops a long walk quickly and returns null.
                    if (isCancelled())
                        return null;
                    // Each /proc/mounts line starts with the device, the mount point and the file
                    // system type, separated by spaces, and these are the three tokens read.
                    StringTokenizer tokenizer = new StringTokenizer(line, " ");
                    String device = tokenizer.nextToken();
                    String mountPoint = tokenizer.nextToken();
                    String fileSystem = tokenizer.nextToken();
                    // A mount point is kept only if it is not already listed, its type and path
                    // are not on the block lists, its device matches the device allow list, and
                    // either its type or its path is on an allow list.
                    if (!storageDirs.contains(mountPoint)
                            && !MediaFileUtils.fsTypeBlockList.contains(fileSystem)
                            && !AudioFileScanner.matchesAny(MediaFileUtils.mountBlockList, mountPoint)
                            && AudioFileScanner.matchesAny(MediaFileUtils.deviceAllowList, device)
                            && (MediaFileUtils.fsTypeAllowList.contains(fileSystem)
                            || AudioFileScanner.matchesAny(MediaFileUtils.mountAllowList, mountPoint))) {
                        // If findIndex locates an existing entry for the name getFileName returns
                        // for the mount point, that entry is removed and the mount point is added
                        // in its place.
                        int index = AudioFileScanner.findIndex(storageDirs, AudioFileScanner.getFileName(mountPoint));
                        if (index > -1)
                            storageDirs.remove(index);
                        storageDirs.add(mountPoint);
                    }
                }
            } catch (IOException e) {
                // Go on with the directories found so far.
            } finally {
                AudioFileScanner.close(reader);
            }

            // Roots that do not exist are dropped; the rest seed an explicit stack, so the walk is
            // depth-first without recursion.
            Stack<File> stack = new Stack<>();
            for (String dir : storageDirs) {
                File file = new File(dir);
                if (file.exists())
                    stack.add(file);
            }
            Context appContext = context.getApplicationContext();
            boolean showHidden = PreferenceManager.getDefaultSharedPreferences(appContext)
                    .getBoolean(appContext.getString(R.string.pref_show_hidenvid), false);
            FileExtensionFilter filter = new FileExtensionFilter("excludecomon", showHidden);
            ArrayList<MediaWrapperJVC> found = new ArrayList<>();
            while (!stack.isEmpty()) {
                if (isCancelled())
                    return null;
                File dir = stack.pop();
                String path = dir.getAbsolutePath();
                if (path.startsWith("/proc/") || path.startsWith("/sys/") || path.startsWith("/dev/"))
                    continue;
                try {
                    // The canonical path resolves symbolic links; if it fails, the absolute path
                    // is kept and used for the .nomedia check and the child paths.
                    path = dir.getCanonicalPath();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Skip folders marked as hidden from media scanning.
                if (!showHidden && new File(path + "/.nomedia").exists())
                    continue;
                try {
                    // list returns null for folders that cannot be read, and these are skipped
                    // without error.
                    String[] names = dir.list();
                    if (names != null) {
                        for (String name : names) {
                            if (isCancelled())
                                return null;
                            File child = new File(path, name);
                            if (filter.accept(child)) {
                                if (child.isFile()) {
                                    found.add(new MediaWrapperJVC(child.getAbsolutePath()));
                                } else if (child.isDirectory()) {
                                    stack.push(child);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Skip folders that cannot be listed.
                }
            }
            return found;
        }

        //on preexecute
        @Override
        public void onPreExecute() {
            super.onPreExecute();
            mediaList.clear();

        }

        //on post execute
        @Override
        public void onPostExecute(ArrayList<MediaWrapperJVC> result) {
            super.onPostExecute(result);
            // A cancelled or null scan returns here and leaves dataLoaded unchanged; a successful
            // one replaces mediaList with a copy and lets searches run.
            if (isCancelled()) {
                return;
            }
            if (result == null)
                return;
            mediaList = (ArrayList<MediaWrapperJVC>) result.clone();
            dataLoaded = true;

            // A query typed during the scan is replayed here; only the latest one is kept, since
            // each new query overwrote pendingQuery.
            if (hasPendingQuery) {
                hasPendingQuery = false;

                if (pendingQuery != null)
                    startSearch(pendingQuery);
            }
        }
    }


    /**
     * Any search still pending or running is cancelled first, so only the newest keyword's results
     * reach the adapter.
     */
    public final void startSearch(String keyword) {

        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED)
            searchTask.cancel(true);
        searchTask = new SearchTask();


        searchTask.execute(keyword);
    }

    /**
     * Cancel {@link AsyncTask}s, and release references, if they weren't already.
     */
    public final void cancelTasks() {
        if (scanTask != null && scanTask.getStatus() != AsyncTask.Status.FINISHED) {
            scanTask.cancel(true);
            scanTask = null;
        }
        if (searchTask != null && searchTask.getStatus() != AsyncTask.Status.FINISHED) {
            searchTask.cancel(true);
            searchTask = null;
        }

        if (adapter != null) {
            adapter.cancelPendingThumbnails();
        }

    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host must be ActivityVideoSearchJVC; its searchType, read from the intent, is copied
        // into adapter.itemFlag.
        if (adapter != null) {
            ActivityVideoSearchJVC act = (ActivityVideoSearchJVC) getActivity();
            adapter.itemFlag = act.searchType;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retain this fragment across configuration changes.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        // The list and adapter are created here, not in onCreateView, so the retained fragment
        // keeps them when only the view is rebuilt.
        mediaList = new ArrayList<MediaWrapperJVC>();
        adapter = new VideoListAdapter(getContext(), null);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.jvc_ac_v_search, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Queries of zero or one character are ignored and the last results stay on
                // screen; for example, typing "ab" searches, but "a" does nothing.
                if (newText != null && newText.length() > 1) {
                    if (dataLoaded) {
                        startSearch(newText);
                    } else {
                        // Before the scan is done the query is parked; later keystrokes overwrite
                        // it, so only the last one is replayed.
                        pendingQuery = newText;
                        hasPendingQuery = true;
                    }
                }
                return true;
            }
        });
        searchView.setIconified(false);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.jvc_f_album, container, false);
        recyclerView = rootView.findViewById(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onDestroy() {
        cancelTasks();
        mediaList = null;
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Cancelling here nulls an unfinished scanTask, which makes onViewCreated start a fresh
        // scan when the view is rebuilt.
        cancelTasks();
        super.onDestroyView();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(String msg) {
        if (msg != null) {
            // Events are ignored while MediaUtils.isTaskFinished reports the scan as not finished.
            if (!MediaUtils.isTaskFinished(scanTask)) return;
            // After a delete or rename, the last keyword is searched again, and SearchTask's
            // existence check drops files that are gone.
            if (msg.equals("filedel") || msg.equals("fileren")) {

                if (pendingQuery != null)
                    startSearch(pendingQuery);

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null && lastChangedPosition >= 0) {
            adapter.notifyItemChanged(lastChangedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Scan for media when not restored from a saved state, or when the old view's scan was cancelled.
        if (savedInstanceState == null || scanTask == null) {
            // scanTask can be non-null here only when there is no saved state; an unfinished
            // earlier scan is cancelled so that just one scan writes mediaList.
            if (scanTask != null && scanTask.getStatus() != AsyncTask.Status.FINISHED) {
                scanTask.cancel(true);
            }
            scanTask = new MediaScanTask();
            scanTask.execute();
        }


    }


    public class SearchTask extends AsyncTask<String, Object, ArrayList<MediaWrapperJVC>> {
        @Override
        public ArrayList<MediaWrapperJVC> doInBackground(String... keywords) {

            ArrayList<MediaWrapperJVC> searchResults = new ArrayList<>();
            if (mediaList == null || mediaList.size() <= 0)
                return searchResults;


            for (MediaWrapperJVC item : mediaList) {
                if (isCancelled())
                    return null;
                String path = item.path;
                // Matching is a case-insensitive substring test on the whole path; for the keyword
                // "Trip", "/sdcard/Movies/trip_2.mp4" matches because "trip" occurs in its
                // lowercased path.
                if (path != null && path.toLowerCase().contains(keywords[0].toLowerCase()))
                    if (new File(path).exists()) {
                        searchResults.add(item);
                    }
            }
            // The keyword is stored lowercased so a later file event can rerun this same search.
            pendingQuery = keywords[0].toLowerCase();
            return searchResults;
        }

        //on postExecute
        @Override
        public void onPostExecute(ArrayList<MediaWrapperJVC> result) {
            super.onPostExecute(result);
            try {
                if (isCancelled())
                    return;
                if (result == null)
                    return;
                // Results are dropped while RecyclerView is computing a layout, because changing
                // adapter data then is not allowed; any exception is only logged.
                if (recyclerView != null && !recyclerView.isComputingLayout() && adapter != null)
                    adapter.setMediaList(result);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
