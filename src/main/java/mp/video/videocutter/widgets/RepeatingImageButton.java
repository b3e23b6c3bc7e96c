/*
 * Adds press-and-hold repetition to an image view. ACTION_DOWN resets startTime and repeatCount
 * and schedules repeater after the long-press timeout. repeater calls the listener and reposts
 * itself every repeatInterval ms while the view stays pressed. Up, cancel and detach remove
 * pending runs, and an up after at least one repeat is handed to the base class as a cancel.
 */
package mp.video.videocutter.widgets;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image button that, while held down, calls {@link RepeatListener#onRepeat} every {@link #repeatInterval} ms
 * (after the long-press timeout). A short press is an ordinary click.
 */
public class RepeatingImageButton extends AppCompatImageView {

    public interface RepeatListener {
        void onRepeat(View v, long duration, int repeatCount);
    }

    public RepeatListener repeatListener;
    /**
     * Read at each repost, so a change takes effect from the next repeat.
     */
    public int repeatInterval = 500;
    private long startTime;
    private int repeatCount;

    private final Runnable repeater = new Runnable() {
        @Override
        public void run() {
            // The pressed state is kept by the base class; once it is false the chain stops
            // without reposting.
            if (!isPressed()) return;
            repeatCount++;
            if (repeatListener != null) {
                // If the long-press timeout were 400 ms, calls come at about 400, 900 and 1400 ms
                // with counts 1, 2 and 3.
                repeatListener.onRepeat(RepeatingImageButton.this, SystemClock.elapsedRealtime() - startTime, repeatCount);
            }
            postDelayed(this, repeatInterval);
        }
    };

    public RepeatingImageButton(Context context) {
        super(context);
        // Clickable, so the base onTouchEvent tracks the pressed state that repeater checks.
        setClickable(true);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
    }

    public RepeatingImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startTime = SystemClock.elapsedRealtime();
                repeatCount = 0;
                // Drops any run left over from an earlier press before scheduling the new one.
                removeCallbacks(repeater);
                postDelayed(repeater, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_UP:
                removeCallbacks(repeater);
                if (repeatCount > 0) {
                    // The hold already nudged; do not add a click on release.
                    final MotionEvent cancel = MotionEvent.obtain(event);
                    cancel.setAction(MotionEvent.ACTION_CANCEL);
                    super.onTouchEvent(cancel);
                    cancel.recycle();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(repeater);
                break;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops repeats for a view that is no longer attached.
        removeCallbacks(repeater);
        super.onDetachedFromWindow();
    }
}
