/*
 * Holds the selection shared by the audio lists. Subclasses call bindSelection from
 * onBindViewHolder and supply pathOf, and all selection state lives in selected and actionMode. A
 * long press starts the action mode before toggling, so the first toggle already sees the mode and
 * titles it with the count. Once a toggle empties selected, the mode finishes. Finishing, by a
 * menu action or by the user, runs onDestroyActionMode, which clears the selection and redraws
 * every row.
 */
package app.audio.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.media.file.MediaUtils;
import app.media.scan.AudioFileScanner;
import mp.video.videocutter.R;

// The long-press selection of the audio lists: a long press starts the action mode (jvc_menu_file_select) and
// selects the row, a click toggles rows while it lasts, and the action mode deletes or shares the selected files.
public abstract class SelectionAdapter<T, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public final Context context;
    /**
     * Items are compared with equals, so the selection follows items, not row positions.
     */
    public final ArrayList<T> selected = new ArrayList<>();
    public ActionMode actionMode;
    /**
     * The activity that started the mode; the delete dialog and the share chooser use it in place
     * of context.
     */
    public Activity host;

    protected SelectionAdapter(Context context) {
        this.context = context;
    }

    /** The file of an item. */
    protected abstract String pathOf(T item);

    /**
     * The context must unwrap to an AppCompatActivity, since the support action mode is started on
     * it.
     */
    public void startSelection(Context ctx) {
        AppCompatActivity activity = (AppCompatActivity) activityOf(ctx);
        host = activity;
        actionMode = activity.startSupportActionMode(actionModeCallback);
        MediaUtils.tintActionBar(activity);
    }

    /**
     * Walks down wrapper contexts, such as a view's themed context, until it reaches an Activity.
     */
    public static Activity activityOf(Context ctx) {
        while (!(ctx instanceof Activity) && ctx instanceof ContextWrapper) {
            ctx = ((ContextWrapper) ctx).getBaseContext();
        }
        return (Activity) ctx;
    }

    /**
     * Redraws just the toggled row. Example: with two songs selected, removing one sets the title
     * to "1", and removing the last finishes the mode.
     */
    public final void toggle(T item, int position) {
        if (selected.contains(item)) {
            selected.remove(item);
        } else {
            selected.add(item);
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

    /** Shows the row's selection; a click toggles it during a selection, else runs open; a long press selects. */
    protected final void bindSelection(final VH holder, final T item, final View.OnClickListener open) {
        holder.itemView.setSelected(selected.contains(item));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionMode != null) {
                    // The position is read at click time because the row may have moved since it
                    // was bound.
                    toggle(item, holder.getAdapterPosition());
                } else {
                    open.onClick(v);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (actionMode == null) {
                    startSelection(v.getContext());
                }
                toggle(item, holder.getAdapterPosition());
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
            // Returning false tells the action mode the menu needs no update.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem menuItem) {
            // Paths are copied before finish, since finishing clears selected through
            // onDestroyActionMode.
            ArrayList<String> paths = new ArrayList<>();
            for (T item : selected) {
                paths.add(pathOf(item));
            }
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
}
