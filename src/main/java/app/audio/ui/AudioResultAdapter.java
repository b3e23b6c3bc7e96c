package app.audio.ui;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;

import app.media.core.support.PlayerUtils;
import app.media.file.MediaUtils;
import app.media.scan.AudioFileScanner;
import mp.video.videocutter.R;

// Audio files of an output folder (paths in items). A row plays the file in the popup player; a long press
// starts a selection whose action mode deletes or shares the files.
public class AudioResultAdapter extends RecyclerView.Adapter<AudioResultAdapter.ResultHolder> {
    public final Context context;
    public ArrayList<String> items;
    public final ArrayList<String> selected = new ArrayList<>();
    public ActionMode actionMode;
    public Activity host;

    public AudioResultAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
    }

    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public final void toggle(String path, int position) {
        if (selected.contains(path)) {
            selected.remove(path);
        } else {
            selected.add(path);
        }
        notifyItemChanged(position);
        if (actionMode != null) {
            if (selected.isEmpty()) {
                actionMode.finish();
            } else {
                actionMode.setTitle(String.valueOf(selected.size()));
            }
        }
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
        holder.sizeView.setText(AudioFileScanner.formatFileSize(file.length()));
        holder.itemView.setSelected(selected.contains(path));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionMode != null) {
                    toggle(path, holder.getAdapterPosition());
                } else {
                    PlayerUtils.playPopup(AudioAdapter.activityOf(v.getContext()), path);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionMode == null) {
                    AppCompatActivity activity = (AppCompatActivity) AudioAdapter.activityOf(v.getContext());
                    host = activity;
                    actionMode = activity.startSupportActionMode(actionModeCallback);
                    MediaUtils.tintActionBar(activity);
                }
                toggle(path, holder.getAdapterPosition());
                return true;
            }
        });
    }

    public final ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            mode.getMenuInflater().inflate(R.menu.jvc_menu_file_select, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            ArrayList<String> paths = new ArrayList<>(selected);
            Context ctx = host != null ? host : context;
            if (menuItem.getItemId() == R.id.menu_delete) {
                AudioFileScanner.deleteFiles(ctx, paths);
            } else if (menuItem.getItemId() == R.id.menu_share) {
                AudioFileScanner.shareFiles(ctx, paths);
            }
            mode.finish();
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            actionMode = null;
            selected.clear();
            notifyDataSetChanged();
        }
    };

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
