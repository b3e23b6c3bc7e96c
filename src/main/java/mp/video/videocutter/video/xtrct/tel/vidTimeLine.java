/*
 * Draws a video trim strip: a row of frame thumbnails with the parts outside a selected range
 * shaded, and a white frame with round grips marking the range. startRatio and endRatio, fractions
 * of the strip width that default to 0 and 1, place the two edges, and frames supplies the
 * thumbnails. The view reads all three on each draw. Touch handling only asks the parent not to
 * intercept.
 */
package mp.video.videocutter.video.xtrct.tel;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.media.file.MediaUtils;

import java.util.ArrayList;

@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
public class vidTimeLine extends View {

	public Paint handlePaint;
	public Paint shadePaint;
	public float startRatio;
	public float endRatio = 1;
	public ArrayList<Bitmap> frames = new ArrayList<>();
	public float zoom = 1;

	public vidTimeLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public vidTimeLine(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initPaints();
	}

	public final void initPaints() {
		handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		handlePaint.setColor(Color.WHITE);
		shadePaint = new Paint();
		shadePaint.setColor(0x70000000);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The strip width leaves a 16 dip inset on each side plus 2 dip on each side for the
		// handle bars. Example, if dipToPxInt returned its argument: a width of 1000 gives
		// framePixelWidth 964; startRatio 0.25 gives startX 16 + 241 = 257, and endRatio 1 gives
		// endX 980.
		int framePixelWidth = getMeasuredWidth() - MediaUtils.dipToPxInt(16 + 16 + 2 + 2);
		int startWidth = (int) (framePixelWidth * startRatio);
		int startX = MediaUtils.dipToPxInt(16) + startWidth;
		int endWidth = (int) (framePixelWidth * endRatio);
		int endX = MediaUtils.dipToPxInt(16) + endWidth;

		canvas.save();
		// The clip's right edge at framePixelWidth + 20 dip is where the right shade and the end
		// bar stop, so thumbnails that run past the strip are cut off.
		canvas.clipRect(MediaUtils.dipToPxInt(16), 0, framePixelWidth + MediaUtils.dipToPxInt(16 + 4), getMeasuredHeight());
		if (!frames.isEmpty()) {
			int w = 0;
			for (int i = 0; i < frames.size(); i++) {
				Bitmap bitmap = frames.get(i);
				if (bitmap != null) {
					// Each thumbnail is placed at its index times its own width, so the row lines
					// up only when all bitmaps share one width; a null entry is skipped but still
					// holds its slot.
					int x = MediaUtils.dipToPxInt(16) + (w * bitmap.getWidth());
					int y = MediaUtils.dipToPxInt(2);
					canvas.drawBitmap(bitmap, x, y, null);
				}
				w++;
			}
		}

		canvas.drawRect(MediaUtils.dipToPxInt(16), MediaUtils.dipToPxInt(2), startX, getMeasuredHeight() - MediaUtils.dipToPxInt(2), shadePaint);
		canvas.drawRect(endX + MediaUtils.dipToPxInt(4), MediaUtils.dipToPxInt(2), framePixelWidth + MediaUtils.dipToPxInt(16) + MediaUtils.dipToPxInt(4), getMeasuredHeight() - MediaUtils.dipToPxInt(2), shadePaint);
		canvas.drawRect(startX, 0, startX + MediaUtils.dipToPxInt(2), getMeasuredHeight(), handlePaint);
		canvas.drawRect(endX + MediaUtils.dipToPxInt(2), 0, endX + MediaUtils.dipToPxInt(4), getMeasuredHeight(), handlePaint);
		canvas.drawRect(startX + MediaUtils.dipToPxInt(2), 0, endX + MediaUtils.dipToPxInt(4), MediaUtils.dipToPxInt(2), handlePaint);
		canvas.drawRect(startX + MediaUtils.dipToPxInt(2), getMeasuredHeight() - MediaUtils.dipToPxInt(2), endX + MediaUtils.dipToPxInt(4), getMeasuredHeight(), handlePaint);
		canvas.restore();

		// Drawn after restore so the 7 dip grips can reach past the clip into the side insets.
		canvas.drawCircle(startX, getMeasuredHeight() / 2, MediaUtils.dipToPxInt(7), handlePaint);
		canvas.drawCircle(endX + MediaUtils.dipToPxInt(4), getMeasuredHeight() / 2, MediaUtils.dipToPxInt(7), handlePaint);
	}


	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (event == null) {
			return false;
		}

		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// Stops a scrolling parent from taking over the gesture; returning false below still
			// leaves the event unconsumed by this view.
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return false;
	}

}
