/*
 * Shows the files of an output folder straight from a list of their paths. Each path is both the
 * row's item and, through pathOf, the file that the selection deletes or shares. Binding reads the
 * name and size from disk each time. SelectionAdapter's bindSelection decides whether a click
 * plays the file or toggles its selection.
 */
package app.audio.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import app.media.core.support.PlayerUtils;
import app.media.scan.AudioFileScanner;
import mp.video.videocutter.R;

// Audio files of an output folder (paths in items). A row plays the file in the popup player; a long press
// starts a selection whose action mode deletes or shares the files.
public class AudioResultAdapter extends SelectionAdapter<String, AudioResultAdapter.ResultHolder> {
    public ArrayList<String> items;

    public AudioResultAdapter(Context context, ArrayList<String> items) {
        super(context);
        this.items = items;
    }

    public String getItem(int position) {
        return items.get(position);
    }

    /**
     * items may be null, which shows no rows.
     */
    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public ResultHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.jvc_row_audio_result, parent, false);
        return new ResultHolder(v);
    }

    @Override
    public void onBindViewHolder(final ResultHolder holder, int position) {
        final String path = items.get(position);
        File file = new File(path);
        holder.titleView.setText(file.getName());
        // File.length() gives 0 for a file that is gone, shown as "0 B".
        holder.sizeView.setText(AudioFileScanner.formatFileSize(file.length()));
        bindSelection(holder, path, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup player needs an activity, so the view's context is unwrapped to one.
                PlayerUtils.playPopup(activityOf(v.getContext()), path);
            }
        });
    }

    @Override
    protected String pathOf(String path) {
        return path;
    }

    public static class ResultHolder extends RecyclerView.ViewHolder {
        public final TextView titleView;
        public final TextView sizeView;

        public ResultHolder(View root) {
            super(root);
            titleView = root.findViewById(R.id.txt_title);
            sizeView = root.findViewById(R.id.txt_size);
        }
    }
}
