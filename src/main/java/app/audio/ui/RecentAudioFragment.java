/*
 * Lists music that was added to the MediaStore within the last 14 days, newest first, with a
 * search filter in the options menu. RecentLoadTask queries on a background thread and replaces
 * the adapter's items on the main thread. onViewCreated runs the task only until a load has
 * completed, and EventBus string messages trigger a reload. No user sort is applied, so the
 * query's date order is kept. Whether selection mode was active is saved and restored across
 * recreation.
 */
package app.audio.ui;

import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import app.model.MediaItem;

import mp.video.videocutter.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RecentAudioFragment extends BaseBusFragment
        implements SearchView.OnQueryTextListener {

    public AudioAdapter adapter;
    public TextView warnText;
    public RecentLoadTask loadTask;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the adapter and its items across configuration changes, so the
        // recreated view shows data that is already loaded.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        adapter = new AudioAdapter(getContext(), null);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        // Errors while inflating the menu or wiring the search view are printed, and the
        // superclass still receives the menu.
        try {

            inflater.inflate(R.menu.jvc_menu_audio_recent, menu);

            MenuItem searchViewItem = menu.findItem(R.id.action_search_filter);
            SearchView searchView = (SearchView) searchViewItem.getActionView();
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getString(R.string.search));

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.jvc_f_album, container, false);

        RecyclerView rv = v.findViewById(R.id.rv);
        warnText = v.findViewById(R.id.txt_warn);

        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        return v;
    }

    /**
     * Either of the two message strings triggers a full reload on the main thread; any other
     * string is ignored.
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
    public boolean onQueryTextChange(String s) {

        // The adapter's FilterTask is created on the first keystroke and then reused; every
        // change, including clearing the query, filters again.
        if (adapter.filter == null) {
            adapter.filter = adapter.new FilterTask();
        }
        adapter.filter.filter(s);

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (outState != null) {
            // Saves only whether selection action mode is open, not which items were selected.
            outState.putBoolean("actnmd", adapter.actionMode != null);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // dataLoaded is set in onPostExecute, so a view rebuilt over the retained instance does
        // not query again.
        if (!dataLoaded) {
            loadAudio();
        }

        if (savedInstanceState != null) {
            boolean inActionMode = savedInstanceState.getBoolean("actnmd", false);

            if (inActionMode) {

                // Reopens selection mode on the adapter when it was active before recreation.
                adapter.startSelection(getContext());
            }

        }
    }

    /**
     * A task that is still pending or running is cancelled before the next one starts; a cancelled
     * AsyncTask never reaches onPostExecute.
     */
    public void loadAudio() {

        if (loadTask != null &&
                loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);

        loadTask = (RecentLoadTask) new RecentLoadTask().execute();
    }

    public class RecentLoadTask extends AsyncTask<Void, Void, ArrayList<MediaItem>> {

        @Override
        public ArrayList<MediaItem> doInBackground(Void... voids) {

            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

            String[] columns = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.AudioColumns.ARTIST,
                    MediaStore.Audio.Media.TITLE,
                    AudioColumns.DATA,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.AudioColumns.DURATION,
                    MediaStore.Audio.AudioColumns.ALBUM,
                    MediaStore.Audio.Media.ALBUM_ID};

            // DATE_ADDED is in seconds since the epoch, which is why the current time in
            // milliseconds is divided by 1000. The window is 14 * 86,400 = 1,209,600 seconds, so
            // at a currentTime of 2,000,000 the condition becomes DATE_ADDED>790400.
            StringBuilder where = new StringBuilder();
            where.append(MediaStore.Audio.Media.IS_MUSIC + " != 0");
            // only music added within the last 14 days
            long currentTime = System.currentTimeMillis() / 1000;
            where.append(" AND " + MediaStore.Audio.Media.DATE_ADDED + ">" + (currentTime - 14 * 24 * 60 * 60));
            // Make sure we're still attached, and abort if we're not
            if (getActivity() == null) return null;
            // Ordering by DATE_ADDED descending puts the newest additions first, and the list is
            // not re-sorted afterwards.
            Cursor cursor = getActivity().getContentResolver().query(
                    uri,
                    columns,
                    where.toString(),
                    null, MediaStore.Audio.Media.DATE_ADDED + " DESC");

            // A null cursor makes the task return null, which onPostExecute handles like an empty
            // result.
            if (cursor != null) {
                ArrayList<MediaItem> items = new ArrayList<>();
                String filepath;
                long id, duration, length;
                String name, artist;

                if (cursor.moveToFirst()) {

                    // Column indices are looked up once and reused for every row. DISPLAY_NAME is
                    // in the projection but is not read.
                    int fileId = cursor.getColumnIndex(MediaStore.Audio.Media._ID);
                    int album_id = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                    int album_name = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM);
                    int dataIdx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
                    int nameIdx = cursor.getColumnIndex(AudioColumns.TITLE);
                    int artistIdx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
                    int durationIdx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION);
                    do {
                        // Each row is read inside its own try, so a row that throws is skipped and
                        // the rest are still loaded.
                        try {
                            filepath = cursor.getString(dataIdx);
                            id = cursor.getLong(fileId);
                            name = cursor.getString(nameIdx);
                            artist = cursor.getString(artistIdx);
                            duration = cursor.getLong(durationIdx);

                            // Size in whole kilobytes by integer division: a 3,000,000-byte file
                            // gives 2929, and a missing file gives 0.
                            length = new File(filepath).length() / 1024;
                            MediaItem item = new MediaItem(id, name, artist, filepath, duration, length);

                            item.albumId = cursor.getLong(album_id);

                            item.album = cursor.getString(album_name);

                            items.add(item);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    while (cursor.moveToNext());
                }

                cursor.close();

                // Returned in the order the query produced.
                return items;
            }

            return null;
        }

        @Override
        public void onPostExecute(ArrayList<MediaItem> items) {
            super.onPostExecute(items);

            try {
                // The list is cleared and refilled so the adapter keeps the same list object. Old
                // selections are cleared because their positions no longer match.
                adapter.items.clear();
                if (items != null) adapter.items.addAll(items);
                adapter.selected.clear();
                adapter.notifyDataSetChanged();

                // Set even when nothing was found, so reopening the view does not reload
                // automatically.
                dataLoaded = true;

                // The warning text is shown for a null or empty result and hidden otherwise.
                if (items == null ||
                        items.size() < 1) {
                    warnText.setVisibility(View.VISIBLE);
                } else {
                    warnText.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
