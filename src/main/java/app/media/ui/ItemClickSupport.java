/*
 * Sets one click listener on each row view as it is attached to the window and reports the clicked
 * row's adapter position to onItemClickListener. from() keeps a single instance per RecyclerView
 * by storing it in the view's tag, so repeated calls share the listener. The listener is a public
 * field set directly.
 */
package app.media.ui;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import mp.video.videocutter.R;

// Row clicks for a RecyclerView (after Hugo Visser's ItemClickSupport): one instance per RecyclerView,
// kept in the view's tag; it gives every attached row a click listener that reports the row's position.
public class ItemClickSupport {
    public final RecyclerView recyclerView;
    public OnItemClickListener onItemClickListener;

    public final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                // The position is read at click time and may be RecyclerView.NO_POSITION while a
                // removal awaits layout.
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                onItemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    public final RecyclerView.OnChildAttachStateChangeListener attachListener = new RecyclerView.OnChildAttachStateChangeListener() {
        @Override
        public void onChildViewAttachedToWindow(View view) {
            // Recycled rows are attached again, so each attach sets the listener.
            if (onItemClickListener != null) {
                view.setOnClickListener(clickListener);
            }
        }

        @Override
        public void onChildViewDetachedFromWindow(View view) {
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag lets from() find this instance again.
        this.recyclerView.setTag(R.id.item_click_support, this);
        this.recyclerView.addOnChildAttachStateChangeListener(attachListener);
    }

    public static ItemClickSupport from(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null) {
            support = new ItemClickSupport(view);
        }
        return support;
    }

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }
}
