/*
 * Draws a trim strip for one time window of a video: a row of frame thumbnails loaded on a
 * background thread, two white handles around the kept range, dimmed areas outside that range, and
 * a playhead with a time label above it. Positions are fractions of a track that sits between two
 * handle-width margins, and xOf and progressOf convert between fractions and pixels. A touch grabs
 * the nearer handle when it lands close enough, and otherwise moves the playhead; moveTo then
 * clamps the value and reports it to the listener. loadGeneration is shared with the loader
 * thread, and raising it stops an older load and discards its results.
 */
package mp.video.videocutter.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.admob.ads.FFmpegMeta;

/**
 * The editors' trim timeline: frames of the visible window of the video, a left and a right handle and a playhead.
 * All progress values are fractions 0..1 of the window [windowStart, windowStart + windowLength] (ms).
 */
public class VideoTimelinePlayViewZoom extends View {

    /**
     * All callbacks are made from touch handling. The three change callbacks fire on every move,
     * onDragStateChanged fires once at touch down, and onPlayheadMoved fires only when a playhead
     * drag ends.
     */
    public interface TimelineListener {
        void onLeftProgressChanged(float progress);

        void onRightProgressChanged(float progress);

        void onPlayProgressChanged(float progress);

        void onPlayheadMoved(int dragMode, float progress);

        void onDragStateChanged(int dragMode);
    }

    private static final int DRAG_NONE = -1;
    private static final int DRAG_LEFT = 0;
    private static final int DRAG_RIGHT = 1;
    private static final int DRAG_PLAYHEAD = 2;
    /**
     * Smallest distance kept between the handles, as a fraction of the window; in a 60000 ms
     * window this is 600 ms.
     */
    private static final float MIN_GAP = 0.01f;

    public TimelineListener listener;
    public float leftProgress = 0f;
    public float rightProgress = 1f;
    public float playProgress = 0f;
    public String playTimeText;
    public long windowStart;
    public long windowLength;

    private String videoPath;
    private Bitmap[] frames = new Bitmap[0];
    /**
     * Volatile because the loader thread compares its own generation against it before each frame,
     * and any increment cancels older loads.
     */
    private volatile int loadGeneration;
    private int dragMode = DRAG_NONE;

    private final float density;
    private final int handleWidth;
    private final int labelHeight;
    private final Paint framePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint trackPaint = new Paint();
    private final Paint shadePaint = new Paint();
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint playheadPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Rect dst = new Rect();

    public VideoTimelinePlayViewZoom(Context context) {
        this(context, null);
    }

    public VideoTimelinePlayViewZoom(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoTimelinePlayViewZoom(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        handleWidth = dp(12);
        labelHeight = dp(18);
        trackPaint.setColor(0xFF333333);
        shadePaint.setColor(0x99000000);
        handlePaint.setColor(Color.WHITE);
        playheadPaint.setColor(0xFF42A5F5);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(11 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    private int dp(float v) {
        // Rounds to the nearest pixel; for example, 12 dp at density 2.75 is 33 + 0.5 = 33.5,
        // which truncates to 33.
        return (int) (v * density + 0.5f);
    }

    /** Shows the window of windowLength ms from windowStart ms of the file, handles at left/right. */
    public void setVideo(String path, float left, float right, long windowLength, long windowStart) {
        videoPath = path;
        leftProgress = left;
        rightProgress = right;
        // The playhead starts at the left handle.
        playProgress = left;
        this.windowLength = windowLength;
        this.windowStart = windowStart;
        // Starts a load for the new window and cancels any load still running.
        loadFrames();
        invalidate();
    }

    public void setLeftProgress(float progress) {
        leftProgress = progress;
        invalidate();
    }

    public void setRightProgress(float progress) {
        rightProgress = progress;
        invalidate();
    }

    public void setPlayProgress(float progress, String text) {
        playProgress = progress;
        playTimeText = text;
        invalidate();
    }

    /** Stops frame loading and drops the frames. */
    public void release() {
        // Raising the generation makes a running loader stop before its next frame, and it makes
        // that loader's queued posts drop their tiles.
        loadGeneration++;
        videoPath = null;
        frames = new Bitmap[0];
    }

    private int trackLeft() {
        return handleWidth;
    }

    private int trackWidth() {
        // This is zero or negative while the view is no wider than the two handles, and
        // loadFrames, onDraw and onTouchEvent all stop early in that case.
        return getWidth() - 2 * handleWidth;
    }

    private float xOf(float progress) {
        return trackLeft() + trackWidth() * progress;
    }

    private float progressOf(float x) {
        // Touches in the handle margins clamp to 0 or 1.
        final float p = (x - trackLeft()) / trackWidth();
        return Math.max(0f, Math.min(1f, p));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The tile count and size depend on the view size, so frames are reloaded whenever the
        // size changes.
        loadFrames();
    }

    private void loadFrames() {
        // The generation is taken before the early exits, so even an empty result cancels an older
        // load.
        final int generation = ++loadGeneration;
        final int trackWidth = trackWidth();
        // Tiles fill the height below the label, less 4 dp, which matches the frame area that
        // onDraw insets by 2 dp at the top and bottom.
        final int tileHeight = getHeight() - labelHeight - dp(4);
        final String path = videoPath;
        if (path == null || trackWidth <= 0 || tileHeight <= 0) {
            frames = new Bitmap[0];
            return;
        }
        // Tiles are roughly square: the count is the track width divided by the tile height,
        // rounded up, with a minimum of 1. For example, a 1000 px track with 120 px tiles gives 9
        // tiles, each 112 px wide (111.1 rounded up).
        final int count = Math.max(1, (int) Math.ceil(trackWidth / (double) tileHeight));
        final int tileWidth = (int) Math.ceil(trackWidth / (double) count);
        final Bitmap[] loaded = new Bitmap[count];
        // The array is published immediately so onDraw can show each tile as it arrives; slots
        // that are still empty stay null and are skipped.
        frames = loaded;
        // The window bounds are copied so that later changes to the fields do not affect this
        // load.
        final long start = windowStart;
        final long length = windowLength;
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                FFmpegMeta meta = null;
                try {
                    meta = new FFmpegMeta();
                    meta.setDataSource(path);
                    for (int i = 0; i < count && generation == loadGeneration; i++) {
                        // Each tile samples the middle of its slice of the window. For example, a
                        // 10000 ms window starting at 5000 ms with 4 tiles gives 5000 + 1250 =
                        // 6250 ms for i = 0. Multiplying by 1000 turns milliseconds into
                        // microseconds.
                        final long timeMs = start + (long) (length * (i + 0.5) / count);
                        final Bitmap bitmap = meta.getPicAtTime(timeMs * 1000L);
                        // Frames that fail to decode leave their slot empty.
                        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                            continue;
                        }
                        final Bitmap tile = cropToTile(bitmap, tileWidth, tileHeight);
                        final int index = i;
                        // The tile is stored on the UI thread, and only if this load is still
                        // current, so a cancelled load writes nothing after cancellation.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                if (generation == loadGeneration) {
                                    loaded[index] = tile;
                                    invalidate();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (meta != null) {
                        meta.release();
                    }
                }
            }
        }, "timeline-frames");
        // A daemon thread, so a running load does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Scales the centre of the frame to fill one tile. */
    private static Bitmap cropToTile(Bitmap bitmap, int tileWidth, int tileHeight) {
        // Centre crop: the larger of the two scales makes the frame cover the whole tile, and the
        // source rectangle is the tile size divided by that scale. For example, a 1920x1080 frame
        // into a 112x120 tile has scale max(0.058, 0.111) = 0.111, giving a 1008x1080 source
        // starting at x 456.
        final float scale = Math.max(tileWidth / (float) bitmap.getWidth(), tileHeight / (float) bitmap.getHeight());
        final int srcW = Math.min(bitmap.getWidth(), Math.max(1, Math.round(tileWidth / scale)));
        final int srcH = Math.min(bitmap.getHeight(), Math.max(1, Math.round(tileHeight / scale)));
        final int srcX = (bitmap.getWidth() - srcW) / 2;
        final int srcY = (bitmap.getHeight() - srcH) / 2;
        final Bitmap tile = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
        new Canvas(tile).drawBitmap(bitmap, new Rect(srcX, srcY, srcX + srcW, srcY + srcH),
                new Rect(0, 0, tileWidth, tileHeight), new Paint(Paint.FILTER_BITMAP_FLAG));
        // The decoded frame is recycled here, so only the tile is kept.
        bitmap.recycle();
        return tile;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int trackWidth = trackWidth();
        if (trackWidth <= 0) return;
        final int top = labelHeight;
        final int bottom = getHeight();
        final int frameTop = top + dp(2);
        final int frameBottom = bottom - dp(2);
        final int trackLeft = trackLeft();
        final int trackRight = trackLeft + trackWidth;

        canvas.drawRect(trackLeft, frameTop, trackRight, frameBottom, trackPaint);
        final Bitmap[] tiles = frames;
        // Tiles are placed by their own width from the track's left edge, and the clip cuts off
        // the overshoot caused by rounding the tile width up.
        if (tiles.length > 0) {
            canvas.save();
            canvas.clipRect(trackLeft, frameTop, trackRight, frameBottom);
            for (int i = 0; i < tiles.length; i++) {
                if (tiles[i] != null) {
                    final int x = trackLeft + i * tiles[i].getWidth();
                    dst.set(x, frameTop, x + tiles[i].getWidth(), frameBottom);
                    canvas.drawBitmap(tiles[i], null, dst, framePaint);
                }
            }
            canvas.restore();
        }

        final float leftX = xOf(leftProgress);
        final float rightX = xOf(rightProgress);
        // Dims the parts of the strip outside the kept range.
        canvas.drawRect(trackLeft, frameTop, leftX, frameBottom, shadePaint);
        canvas.drawRect(rightX, frameTop, trackRight, frameBottom, shadePaint);

        final float radius = dp(2);
        // The left handle sits just left of leftX and the right handle just right of rightX. The
        // two bars drawn after them join the handles into a frame around the kept range.
        rect.set(leftX - handleWidth, top, leftX, bottom);
        canvas.drawRoundRect(rect, radius, radius, handlePaint);
        rect.set(rightX, top, rightX + handleWidth, bottom);
        canvas.drawRoundRect(rect, radius, radius, handlePaint);
        canvas.drawRect(leftX, top, rightX, frameTop, handlePaint);
        canvas.drawRect(leftX, frameBottom, rightX, bottom, handlePaint);

        final float playX = xOf(playProgress);
        canvas.drawRect(playX - dp(1), top, playX + dp(1), bottom, playheadPaint);
        if (playTimeText != null) {
            final float half = textPaint.measureText(playTimeText) / 2;
            // The label is centred on the playhead but clamped so it stays inside the view at both
            // edges.
            final float textX = Math.max(half, Math.min(getWidth() - half, playX));
            canvas.drawText(playTimeText, textX, top - dp(5), textPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored until the view has a usable track.
        if (trackWidth() <= 0) return false;
        final float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                final float slop = dp(16);
                // Distances are measured to the handle centres, which lie half a handle width
                // outside leftX and rightX.
                final float leftDist = Math.abs(x - (xOf(leftProgress) - handleWidth / 2f));
                final float rightDist = Math.abs(x - (xOf(rightProgress) + handleWidth / 2f));
                // A handle is grabbed only below the label and within 16 dp, and the left one wins
                // a tie. Any other touch moves the playhead, so a tap on the strip moves it too.
                if (event.getY() >= labelHeight && Math.min(leftDist, rightDist) <= slop) {
                    dragMode = leftDist <= rightDist ? DRAG_LEFT : DRAG_RIGHT;
                } else {
                    dragMode = DRAG_PLAYHEAD;
                }
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onDragStateChanged(dragMode);
                }
                // The down position is applied at once, so a tap moves the chosen handle or the
                // playhead to that spot.
                moveTo(x);
                return true;
            }
            case MotionEvent.ACTION_MOVE:
                moveTo(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (dragMode == DRAG_PLAYHEAD && listener != null) {
                    // The final playhead position is reported once, on release; handle drags
                    // report nothing here.
                    listener.onPlayheadMoved(dragMode, playProgress);
                }
                dragMode = DRAG_NONE;
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                return true;
            }
        }
        // Other actions, such as extra pointers, fall through to the default handling.
        return super.onTouchEvent(event);
    }

    private void moveTo(float x) {
        final float p = progressOf(x);
        switch (dragMode) {
            case DRAG_LEFT:
                // Each handle stays at least MIN_GAP from the other and inside 0..1; for example,
                // with the right handle at 0.5, dragging the left one to 0.7 stops it at 0.49.
                leftProgress = Math.max(0f, Math.min(p, rightProgress - MIN_GAP));
                if (listener != null) listener.onLeftProgressChanged(leftProgress);
                break;
            case DRAG_RIGHT:
                rightProgress = Math.min(1f, Math.max(p, leftProgress + MIN_GAP));
                if (listener != null) listener.onRightProgressChanged(rightProgress);
                break;
            case DRAG_PLAYHEAD:
                // The playhead is clamped to the kept range, so a drag cannot move it outside the
                // handles.
                playProgress = Math.max(leftProgress, Math.min(p, rightProgress));
                if (listener != null) listener.onPlayProgressChanged(playProgress);
                break;
            default:
                // When no drag is active, nothing changes and nothing is redrawn.
                return;
        }
        invalidate();
    }
}
