/*
 * Lists the device's music tracks for an audio editing screen and lets the user sort and filter
 * them. The tracks are loaded from the MediaStore on a background task. onCreate restores the
 * saved sort mode and one direction flag from SharedPreferences. Each sort item in the options
 * menu toggles a direction and re-sorts the adapter's list through sortList, which also saves the
 * choice. onViewCreated starts EditorLoadTask unless data is already loaded, and the task sorts
 * its rows before handing them to the adapter on the main thread. An EventBus string message
 * reloads the list, and action-mode state survives recreation through the saved bundle.
 */
package app.audio.ui;

import android.content.SharedPreferences;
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
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import app.media.file.AppConfig;
import app.model.MediaItem;

import mp.video.videocutter.R;
import mp.video.videocutter.act.MainActivityJVC;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AudioEditorFragment extends BaseBusFragment
        implements SearchView.OnQueryTextListener {

    /**
     * With mode 0 the comparator returns 0 for every pair, so the order is left unchanged; modes
     * 1, 2 and 3 sort by title, by size in kilobytes and by duration.
     */
    public static final int SORT_NONE = 0;
    /**
     * Selects both the comparator branch in sortList and which direction flag is saved; the menu
     * sets it to 1, 2 or 3, and onCreate reads it from preferences.
     */
    public int sortMode;
    public SharedPreferences preferences;
    public AudioAdapter adapter;
    public EditorLoadTask loadTask;
    public TextView warnText;
    /**
     * One direction flag per sort key. Only the active mode's flag is saved, so after a restart
     * the other two start at true (ascending).
     */
    public boolean titleAscending = true,
            durationAscending = true, sizeAscending = true;

    public AudioEditorFragment() {

        // Title sorting until onCreate reads the stored mode.
        sortMode = 1;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance keeps the adapter and its loaded items across configuration changes,
        // so onCreate does not run again and the new view is built around the same adapter.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        adapter = new AudioAdapter(getContext(), null);

        preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // A missing preference falls back to title sorting. Only the flag for the restored mode is
        // read, because one shared key holds the direction of whichever mode was saved last.
        sortMode = preferences.getInt(AppConfig.audioSortKey, 1);

        switch (sortMode) {

            case 1:
                titleAscending = preferences.getBoolean(AppConfig.audioSortAscendingKey, true);
                break;

            case 2:
                sizeAscending = preferences.getBoolean(AppConfig.audioSortAscendingKey, true);
                break;

            case 3:
                durationAscending = preferences.getBoolean(AppConfig.audioSortAscendingKey, true);
                break;

        }
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {

        // Errors while inflating the menu or wiring the search view are caught and printed, and
        // the superclass still receives the menu.
        try {

            inflater.inflate(R.menu.jvc_menu_audio_editor, menu);

            MenuItem searchViewItem = menu.findItem(R.id.action_search_filter);
            SearchView searchView = (SearchView) searchViewItem.getActionView();
            searchView.setOnQueryTextListener(this);
            searchView.setQueryHint(getString(R.string.search));

        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {

        switch (item.getItemId()) {

            // Each sort item switches to its key and flips that key's flag, so repeated taps
            // alternate the order. The flag flips even when coming from another key. Example: with
            // title saved as ascending, the first tap on name after a restart sets titleAscending
            // to false and sorts Z to A.
            case R.id.action_name:

                sortMode = 1;
                if (titleAscending) {
                    titleAscending = false;
                } else {
                    titleAscending = true;
                }

                // Sorts the adapter's list in place and saves the new mode; notifyDataSetChanged
                // redraws every row, since any position may have moved.
                sortList(adapter.items);

                adapter.notifyDataSetChanged();

                break;

            case R.id.action_size: {
                sortMode = 2;
                if (sizeAscending) {
                    sizeAscending = false;
                } else {
                    sizeAscending = true;
                }

                sortList(adapter.items);

                adapter.notifyDataSetChanged();
            }
            break;

            case R.id.action_duration: {
                sortMode = 3;
                if (durationAscending) {
                    durationAscending = false;
                } else {
                    durationAscending = true;
                }

                sortList(adapter.items);

                adapter.notifyDataSetChanged();
            }
            break;

        }

        // Returns false in every branch, including the handled sort items.
        return false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.jvc_f_album, container, false);

        RecyclerView rv = v.findViewById(R.id.rv);
        warnText = v.findViewById(R.id.txt_warn);

        rv.setAdapter(adapter);
        rv.setLayoutManager(new LinearLayoutManager(getContext()));

        // Requires arguments carrying the mode integer, which is stored on the adapter.
        int mode = getArguments().getInt(AppConfig.modeKey);
        adapter.mode = mode;

        return v;
    }

    /**
     * Resets the action bar title to the home string; the hosting activity must be a
     * MainActivityJVC for the cast to succeed.
     */
    @Override
    public void onDestroy() {

        ((MainActivityJVC) (getActivity())).getSupportActionBar()
                .setTitle(R.string.home);

        super.onDestroy();
    }

    /**
     * EventBus delivers on the main thread. Either of the two message strings triggers a full
     * reload, and any other string is ignored.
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
    public void onResume() {
        super.onResume();

        getActivity().setTitle(R.string.audio_cutter);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        if (outState != null) {
            // Records only whether selection action mode is open, not which items are selected;
            // onViewCreated restarts selection from this flag.
            outState.putBoolean("actnmd", adapter.actionMode != null);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // dataLoaded is set in the load task's onPostExecute, so a view recreated over the
        // retained instance reuses the adapter's items instead of querying again.
        if (!dataLoaded) {
            loadAudio();
        }

        if (savedInstanceState != null) {
            boolean inActionMode = savedInstanceState.getBoolean("actnmd", false);

            if (inActionMode) {

                adapter.startSelection(getContext());
            }

        }

        ((MainActivityJVC) getActivity()).getSupportActionBar()
                .setTitle(getResources().getString(R.string.audio_cutter));
    }

    /**
     * A task that is still pending or running is cancelled before a new one starts, so two
     * overlapping reloads cannot both post results; a cancelled AsyncTask skips onPostExecute.
     * execute() queues on AsyncTask's default serial executor.
     */
    public void loadAudio() {

        if (loadTask != null &&
                loadTask.getStatus() != AsyncTask.Status.FINISHED)
            loadTask.cancel(true);

        loadTask = (EditorLoadTask) new EditorLoadTask().execute();
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // The adapter's FilterTask is created on the first keystroke and then reused. Every text
        // change, including clearing the query, filters again.
        if (adapter.filter == null) {
            adapter.filter = adapter.new FilterTask();
        }
        adapter.filter.filter(s);

        return false;
    }

    /**
     * Sorts the list in place using sortMode and the direction flags, then writes the mode and
     * that mode's direction to preferences. It is called from the menu on the main thread and from
     * EditorLoadTask.doInBackground on a worker thread, and commit() writes synchronously on
     * whichever thread calls it.
     */
    public final void sortList(ArrayList<MediaItem> list) {

        Collections.sort(list, new Comparator() {
            @Override
            public int compare(Object o, Object t1) {

                MediaItem m1 = (MediaItem) o;
                MediaItem m2 = (MediaItem) t1;

                switch (sortMode) {

                    case SORT_NONE:
                        return 0;

                    case 1:

                        if (titleAscending) {

                            // The comparison ignores case, so "abc" and "ABC" compare equal and
                            // keep their relative order, because Collections.sort is stable.
                            return m1.name.compareToIgnoreCase(m2.name);
                        } else {

                            return m2.name.compareToIgnoreCase(m1.name);
                        }

                    case 2:

                        if (sizeAscending) {

                            // Long.compare gives the sign without subtracting, and descending
                            // order just swaps the operands. Example: sizes of 10 and 20 KB give
                            // -1 ascending and 1 descending.
                            return Long.compare(m1.sizeKb, m2.sizeKb);
                        } else {

                            return Long.compare(m2.sizeKb, m1.sizeKb);
                        }

                    case 3:

                        if (durationAscending) {

                            return Long.compare(m1.duration, m2.duration);
                        } else {

                            return Long.compare(m2.duration, m1.duration);
                        }
                }

                // Any mode other than 0 to 3 also leaves the order unchanged.
                return 0;
            }
        });

        // remember the chosen sort order and its direction
        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt(AppConfig.audioSortKey, sortMode);

        // The direction goes under the single shared key, matching how onCreate reads it back for
        // the same mode.
        switch (sortMode) {

            case 1:
                editor.putBoolean(AppConfig.audioSortAscendingKey, titleAscending);
                break;
            case 2:
                editor.putBoolean(AppConfig.audioSortAscendingKey, sizeAscending);
                break;
            case 3:
                editor.putBoolean(AppConfig.audioSortAscendingKey, durationAscending);
                break;
        }

        editor.commit();
    }

    /**
     * Queries the MediaStore off the main thread, builds one MediaItem per readable row and sorts
     * the list; onPostExecute then replaces the adapter's contents.
     */
    public class EditorLoadTask extends AsyncTask<Void, Void, ArrayList<MediaItem>> {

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
                    MediaStore.Audio.Media.ALBUM_ID,
                    MediaStore.Audio.Media.ALBUM
            };

            // Only rows flagged as music are returned. The provider orders them by title, but
            // sortList reorders them before they are returned.
            StringBuilder where = new StringBuilder();
            where.append(MediaStore.Audio.Media.IS_MUSIC + " != 0");
            // Make sure we're still attached, and abort if we're not
            if (getActivity() == null) return null;
            Cursor cursor = getActivity().getContentResolver().query(
                    uri,
                    columns,
                    where.toString(),
                    null, AudioColumns.TITLE);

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
                        // the remaining rows are still loaded.
                        try {
                            id = cursor.getLong(fileId);
                            filepath = cursor.getString(dataIdx);
                            name = cursor.getString(nameIdx);
                            artist = cursor.getString(artistIdx);
                            duration = cursor.getLong(durationIdx);

                            // Size in whole kilobytes by integer division: a 3,000,000-byte file
                            // gives 2929. File.length() returns 0 for a path that does not exist.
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

                sortList(items);

                return items;
            }

            return null;
        }

        @Override
        public void onPostExecute(ArrayList<MediaItem> items) {
            super.onPostExecute(items);

            try {
                // The adapter's list is cleared and refilled rather than replaced, so the menu's
                // sortList call keeps working on the same list object. Selections are dropped
                // because their positions no longer match.
                adapter.items.clear();
                if (items != null) adapter.items.addAll(items);
                adapter.selected.clear();
                adapter.notifyDataSetChanged();

                // Set even for a null or empty result, so onViewCreated will not reload
                // automatically afterwards.
                dataLoaded = true;

                // The warning text is shown when nothing was loaded and hidden otherwise.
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
