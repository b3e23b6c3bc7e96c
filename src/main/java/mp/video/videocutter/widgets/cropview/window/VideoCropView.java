/*
 * Lays a crop overlay over a video view added as child 0. The crop is kept as four fractions of
 * the picture, from 0 to 1. computeRects maps them into view pixels through display, the centred
 * area the picture fills when scaled to fit. dispatchDraw shades outside the crop and draws the
 * grid, border and corner handles over the children. onTouchEvent hit-tests a corner or the
 * interior, then resizeCorner or moveBy update the fractions, clamped to the picture, and
 * getCropRect turns them back into even picture pixels. Drawing and touch work only while enabled
 * and after setVideoSize has given a positive size.
 */
package mp.video.videocutter.widgets.cropview.window;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import mp.video.videocutter.video.widget.ABVideoView_xtract;

/**
 * Hosts the editor's video view and, when enabled, a crop rectangle over the picture that can be moved and
 * resized by touch (optionally at a fixed aspect ratio). The rectangle is kept as fractions of the picture.
 */
public class VideoCropView extends FrameLayout {
    private static final int TOUCH_NONE = -1;
    /**
     * hitTest returns 0 to 3 for corners, so moving uses 4 to stay distinct from them.
     */
    private static final int TOUCH_MOVE = 4;

    /**
     * Picture size after rotation; 0 until setVideoSize, which keeps drawing and touch off.
     */
    private int videoWidth;
    private int videoHeight;
    private boolean fixedAspectRatio;
    private int aspectX = 1;
    private int aspectY = 1;
    /**
     * Fractions of the picture, kept within 0 to 1 by the clamps in moveBy and resizeCorner.
     */
    private float cropLeft = 0f, cropTop = 0f, cropRight = 1f, cropBottom = 1f;
    private int touchMode = TOUCH_NONE;
    /**
     * Last touch point in view pixels, used to turn moves into deltas.
     */
    private float lastX, lastY;

    private final float density;
    private final Paint shadePaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint cornerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Reused rectangles that only computeRects fills, called before each draw and touch.
     */
    private final RectF display = new RectF();
    private final RectF crop = new RectF();

    public VideoCropView(Context context) {
        this(context, null);
    }

    public VideoCropView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCropView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        shadePaint.setColor(0x99000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(2 * density);
        gridPaint.setColor(0x80FFFFFF);
        gridPaint.setStrokeWidth(density);
        cornerPaint.setColor(Color.WHITE);
    }

    public void attachVideoView(ABVideoView_xtract videoView) {
        if (videoView.getParent() instanceof ViewGroup) {
            ((ViewGroup) videoView.getParent()).removeView(videoView);
        }
        // Index 0 keeps the video below the overlay that dispatchDraw paints after the children.
        addView(videoView, 0);
    }

    /** Size of the picture in pixels; a rotation of 90/270 degrees swaps width and height. */
    public void setVideoSize(int width, int height, int rotation) {
        // 1920×1080 at rotation 90 or -270 is stored as 1080×1920; Math.abs turns -90 into 90.
        if (Math.abs(rotation) % 180 == 90) {
            videoWidth = height;
            videoHeight = width;
        } else {
            videoWidth = width;
            videoHeight = height;
        }
        // A new size resets the crop to the whole picture.
        cropLeft = 0f;
        cropTop = 0f;
        cropRight = 1f;
        cropBottom = 1f;
        if (fixedAspectRatio) {
            applyAspectRatio();
        }
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixed) {
        // Turning this on leaves the current crop as it is; the ratio is applied by
        // setAspectRatio, setVideoSize and later corner drags.
        fixedAspectRatio = fixed;
        invalidate();
    }

    /** Sets the largest centred rectangle of aspect x:y (in picture pixels). */
    public void setAspectRatio(int x, int y) {
        aspectX = x;
        aspectY = y;
        // This reshapes the crop even when fixed mode is off; only later drags ignore the ratio
        // then.
        applyAspectRatio();
        invalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        invalidate();
    }

    /** Crop in picture pixels as ffmpeg's w:h:x:y = right:bottom:left:top; all even (libx264). */
    public Rect getCropRect() {
        if (videoWidth <= 0 || videoHeight <= 0) {
            return new Rect(0, 0, 0, 0);
        }
        int x = Math.round(cropLeft * videoWidth);
        int y = Math.round(cropTop * videoHeight);
        int w = Math.round((cropRight - cropLeft) * videoWidth);
        int h = Math.round((cropBottom - cropTop) * videoHeight);
        // Odd values drop by one, so x 359 becomes 358 and w 481 becomes 480; width and height are
        // at least 2.
        x -= x % 2;
        y -= y % 2;
        w = Math.max(2, w - w % 2);
        h = Math.max(2, h - h % 2);
        // Rounding can push the far edge past the picture; with width 1280, x 1000 and w 282, x
        // moves back to 998.
        if (x + w > videoWidth) x = Math.max(0, videoWidth - w);
        if (y + h > videoHeight) y = Math.max(0, videoHeight - h);
        return new Rect(x, y, w, h);
    }

    /** Height fraction per width fraction for the fixed aspect, or 0 when there is none. */
    private float aspectFactor() {
        if (videoWidth <= 0 || videoHeight <= 0 || aspectX <= 0 || aspectY <= 0) return 0f;
        // For a 1920×1080 picture at 1:1 this gives 1920 / 1080 ≈ 1.778: a square's height
        // fraction is 1.778 times its width fraction.
        return videoWidth * aspectY / (float) (videoHeight * aspectX);
    }

    private void applyAspectRatio() {
        final float k = aspectFactor();
        if (k <= 0f) return;
        float w = 1f;
        float h = k;
        // With k 1.778 full width would be too tall, so height becomes 1 and width 1 / 1.778 =
        // 0.5625, giving left 0.21875 and right 0.78125.
        if (h > 1f) {
            h = 1f;
            w = 1f / k;
        }
        cropLeft = (1f - w) / 2f;
        cropRight = cropLeft + w;
        cropTop = (1f - h) / 2f;
        cropBottom = cropTop + h;
    }

    private void computeRects() {
        final float width = getWidth();
        final float height = getHeight();
        if (videoWidth > 0 && videoHeight > 0) {
            // Fit-centre scaling: a 1920×1080 picture in a 1000×1000 view scales by about 0.521,
            // filling 1000×562.5 from top 218.75.
            final float scale = Math.min(width / videoWidth, height / videoHeight);
            final float dw = videoWidth * scale;
            final float dh = videoHeight * scale;
            display.set((width - dw) / 2f, (height - dh) / 2f, (width + dw) / 2f, (height + dh) / 2f);
        } else {
            display.set(0, 0, width, height);
        }
        crop.set(display.left + cropLeft * display.width(), display.top + cropTop * display.height(),
                display.left + cropRight * display.width(), display.top + cropBottom * display.height());
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // Called after the children are drawn, so the overlay sits on top of the video.
        if (!isEnabled() || videoWidth <= 0 || videoHeight <= 0) return;
        computeRects();
        // Top and bottom bands span the full width, while the side bands cover only the crop's
        // height, so no area is shaded twice.
        canvas.drawRect(display.left, display.top, display.right, crop.top, shadePaint);
        canvas.drawRect(display.left, crop.bottom, display.right, display.bottom, shadePaint);
        canvas.drawRect(display.left, crop.top, crop.left, crop.bottom, shadePaint);
        canvas.drawRect(crop.right, crop.top, display.right, crop.bottom, shadePaint);
        // Two lines each way at one third and two thirds of the crop.
        for (int i = 1; i < 3; i++) {
            final float gx = crop.left + crop.width() * i / 3f;
            final float gy = crop.top + crop.height() * i / 3f;
            canvas.drawLine(gx, crop.top, gx, crop.bottom, gridPaint);
            canvas.drawLine(crop.left, gy, crop.right, gy, gridPaint);
        }
        canvas.drawRect(crop, borderPaint);
        // Corner squares reach c/2 outside the border and c inside it, with c = 6 dp.
        final float c = 6 * density;
        canvas.drawRect(crop.left - c / 2, crop.top - c / 2, crop.left + c, crop.top + c, cornerPaint);
        canvas.drawRect(crop.right - c, crop.top - c / 2, crop.right + c / 2, crop.top + c, cornerPaint);
        canvas.drawRect(crop.left - c / 2, crop.bottom - c, crop.left + c, crop.bottom + c / 2, cornerPaint);
        canvas.drawRect(crop.right - c, crop.bottom - c, crop.right + c / 2, crop.bottom + c / 2, cornerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the event unconsumed, so this view gets no more of the gesture.
        if (!isEnabled() || videoWidth <= 0 || videoHeight <= 0) return false;
        computeRects();
        if (display.width() <= 0 || display.height() <= 0) return false;
        final float x = event.getX();
        final float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchMode = hitTest(x, y);
                // A touch outside the crop is not taken, so the rest of the gesture can go
                // elsewhere.
                if (touchMode == TOUCH_NONE) return false;
                lastX = x;
                lastY = y;
                // Keeps the parent from taking over the gesture while the crop is dragged.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (touchMode == TOUCH_MOVE) {
                    // Movement is divided by the displayed size to become a change in fractions.
                    moveBy((x - lastX) / display.width(), (y - lastY) / display.height());
                } else if (touchMode != TOUCH_NONE) {
                    // Corners follow the finger's absolute position as a fraction, not a delta.
                    resizeCorner(touchMode, (x - display.left) / display.width(), (y - display.top) / display.height());
                }
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = TOUCH_NONE;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return super.onTouchEvent(event);
    }

    /** 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, TOUCH_MOVE inside, TOUCH_NONE outside. */
    private int hitTest(float x, float y) {
        // 24 dp tolerance; corners are tested before the interior in a fixed order, so on a crop
        // under 48 dp the first matching corner wins.
        final float slop = 24 * density;
        final boolean nearLeft = Math.abs(x - crop.left) <= slop;
        final boolean nearRight = Math.abs(x - crop.right) <= slop;
        final boolean nearTop = Math.abs(y - crop.top) <= slop;
        final boolean nearBottom = Math.abs(y - crop.bottom) <= slop;
        if (nearTop && nearLeft) return 0;
        if (nearTop && nearRight) return 1;
        if (nearBottom && nearLeft) return 2;
        if (nearBottom && nearRight) return 3;
        if (crop.contains(x, y)) return TOUCH_MOVE;
        return TOUCH_NONE;
    }

    private void moveBy(float dx, float dy) {
        final float w = cropRight - cropLeft;
        final float h = cropBottom - cropTop;
        // Clamping the left edge keeps the width fixed: with width 0.5, left 0.4 and dx 0.2, left
        // stops at 0.5.
        cropLeft = Math.max(0f, Math.min(1f - w, cropLeft + dx));
        cropTop = Math.max(0f, Math.min(1f - h, cropTop + dy));
        cropRight = cropLeft + w;
        cropBottom = cropTop + h;
    }

    private void resizeCorner(int corner, float px, float py) {
        final boolean left = corner == 0 || corner == 2;
        final boolean top = corner == 0 || corner == 1;
        // The opposite corner stays fixed while this one moves.
        final float anchorX = left ? cropRight : cropLeft;
        final float anchorY = top ? cropBottom : cropTop;
        // The largest size that fits between the anchor and the picture's edge.
        final float maxW = left ? anchorX : 1f - anchorX;
        final float maxH = top ? anchorY : 1f - anchorY;
        // A 32 dp minimum as a fraction, capped at the maximum so the minimum never exceeds it.
        final float minW = Math.min(maxW, 32 * density / display.width());
        final float minH = Math.min(maxH, 32 * density / display.height());
        float w = Math.min(maxW, Math.max(minW, left ? anchorX - px : px - anchorX));
        float h = Math.min(maxH, Math.max(minH, top ? anchorY - py : py - anchorY));
        final float k = aspectFactor();
        if (fixedAspectRatio && k > 0f) {
            // Height follows from width; with k 1.778 and width 0.5 it would be 0.889, and if only
            // 0.6 fits, height becomes 0.6 and width 0.3375.
            h = w * k;
            if (h > maxH) {
                h = maxH;
                w = h / k;
            }
        }
        cropLeft = left ? anchorX - w : anchorX;
        cropRight = cropLeft + w;
        cropTop = top ? anchorY - h : anchorY;
        cropBottom = cropTop + h;
    }
}
