/*
 * Keeps two lists of songs: items holds every song, and shown, which the rows are drawn from, is
 * rebuilt from items and query by applyQuery. The constructor registers an observer on the adapter
 * itself. Every notifyDataSetChanged, whether from a fragment after changing items or from
 * FilterTask after a new query, therefore rebuilds shown before the rows bind. Clicks, long
 * presses and the action mode come from SelectionAdapter, which reads each song's file through
 * pathOf.
 */
package app.audio.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;

import app.media.file.MediaUtils;
import app.media.scan.AudioFileScanner;
import app.model.MediaItem;
import mp.video.videocutter.R;

// Songs of the Songs and Recent tabs. items is the full list (the fragments fill and sort it, then call
// notifyDataSetChanged); the rows show the items whose title matches the search query. A row opens the
// song in the editor; a long press starts a selection whose action mode deletes or shares the songs.
public class AudioAdapter extends SelectionAdapter<MediaItem, AudioAdapter.AudioHolder> {
    public ArrayList<MediaItem> items = new ArrayList<>();
    public ArrayList<MediaItem> shown = new ArrayList<>();
    public int mode;
    public FilterTask filter;
    public String query = "";

    /**
     * A null list keeps the empty list made at the field, so items is never null here.
     */
    public AudioAdapter(Context context, ArrayList<MediaItem> items) {
        super(context);
        if (items != null) {
            this.items = items;
        }
        // Only onChanged is overridden. The notifyItemChanged calls from a selection toggle leave
        // shown as it is, and only a full data change rebuilds it.
        registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                applyQuery();
            }
        });
        // Builds shown once for the first layout, since no change has been notified yet.
        applyQuery();
    }

    /**
     * The match is a case-insensitive substring test in the default locale: query "rock" keeps
     * "Hard Rock Live" and drops "Jazz". An empty query keeps every song, and a song with a null
     * name is kept only then. A new list replaces shown instead of being edited in place.
     */
    public final void applyQuery() {
        ArrayList<MediaItem> list = new ArrayList<>();
        String q = query.toLowerCase(Locale.getDefault());
        for (MediaItem item : items) {
            if (q.isEmpty() || (item.name != null && item.name.toLowerCase(Locale.getDefault()).contains(q))) {
                list.add(item);
            }
        }
        shown = list;
    }

    @Override
    public int getItemCount() {
        return shown.size();
    }

    @Override
    public AudioHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jvc_row_audio, parent, false);
        return new AudioHolder(v);
    }

    @Override
    public void onBindViewHolder(final AudioHolder holder, int position) {
        final MediaItem item = shown.get(position);
        holder.titleView.setText(item.name);
        holder.artistView.setText(item.artist);
        holder.durationView.setText(AudioFileScanner.formatPosition(item.duration));
        holder.sizeView.setText(AudioFileScanner.formatFileSize(item.sizeKb * 1024));
        bindSelection(holder, item, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MediaUtils.editAudioById(v.getContext(), item.id);
            }
        });
    }

    @Override
    protected String pathOf(MediaItem item) {
        return item.path;
    }

    // Filters the rows by title; the query is applied on every data change.
    public class FilterTask extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            results.values = constraint == null ? "" : constraint.toString();
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            query = (String) results.values;
            notifyDataSetChanged();
        }
    }

    public static class AudioHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView artistView;
        public final TextView durationView;
        public final TextView sizeView;

        public AudioHolder(View root) {
            super(root);
            titleView = root.findViewById(R.id.txt_title);
            artistView = root.findViewById(R.id.txt_artist);
            durationView = root.findViewById(R.id.txt_duration);
            sizeView = root.findViewById(R.id.txt_size);
        }
    }
}
