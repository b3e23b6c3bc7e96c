/*
 * Declares the contract for a view that exposes its Android View, takes an aspect ratio, moves,
 * swaps and scrolls to items, and accepts swipe and drag listeners. Nested SwipeHost ties a
 * MediaPlayerControl to a RenderView. SwipeListener receives item change, move and clear events
 * along with that host.
 */
package app.swipe;

import android.view.View;

import androidx.annotation.NonNull;

import lib.player.media.api.base.core.MediaPlayerControl;

public interface RenderView {
    View getView();

    void setAspectRatio(int aspectRatio);

    void moveItem(int i, int i2);

    void swapItems(int i, int i2);

    void setSwipeListener(@NonNull final SwipeListener listener);

    boolean isSwipeEnabled();

    void setDragListener(@NonNull final SwipeListener listener);

    void scrollTo(int position);

    public interface SwipeHost {
        void attach(MediaPlayerControl mMediaPlayerControl);

        @NonNull
        RenderView getSwiper();
    }

    public interface SwipeListener {
        void onItemChanged(@NonNull final SwipeHost host, int i, int i2);

        void onItemMoved(@NonNull final SwipeHost host, int i, int i2, int i3);

        void onItemCleared(@NonNull final SwipeHost host);
    }
}
