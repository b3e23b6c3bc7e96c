/*
 * Two Robolectric checks on custom views. The first gives a vidTimeLine two solid 40x20 frames,
 * lays it out at 400x60, draws it into a bitmap and samples one pixel inside each frame. The
 * second checks that the EditText inside a folderPath takes plain text.
 */
package mp.video.videocutter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.media.file.MediaUtils;
import mp.video.videocutter.video.widget.folderPath;
import mp.video.videocutter.video.xtrct.tel.vidTimeLine;

/** The frame strip and the folder path field. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetsTest {

    @Test
    public void timelineFramesStandSideBySide() {
        vidTimeLine strip = new vidTimeLine(RuntimeEnvironment.getApplication(), null);
        for (int color : new int[]{Color.RED, Color.BLUE}) {
            Bitmap frame = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
            frame.eraseColor(color);
            strip.frames.add(frame);
        }
        strip.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
        strip.layout(0, 0, 400, 60);
        Bitmap screen = Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888);
        strip.draw(new Canvas(screen));
        // y sits 10 px below a 2dp top inset, and each x sits 20 px into a frame after a 16dp left
        // inset, with the second frame 40 px further on. If dipToPxInt gives 16 for 16dp, the
        // samples land at (36, 12) and (76, 12). The checks hold only if the frames are drawn at
        // their own width, side by side.
        int y = MediaUtils.dipToPxInt(2) + 10;
        assertEquals(Color.RED, screen.getPixel(MediaUtils.dipToPxInt(16) + 20, y));
        assertEquals(Color.BLUE, screen.getPixel(MediaUtils.dipToPxInt(16) + 60, y));
    }

    @Test
    public void folderPathFieldTakesText() {
        Context context = RuntimeEnvironment.getApplication();
        EditText field = new folderPath(context, null).findViewById(R.id.folder_editext);
        // Masking with TYPE_MASK_CLASS leaves out variation and flag bits, so only the input class
        // is compared.
        assertEquals(InputType.TYPE_CLASS_TEXT, field.getInputType() & InputType.TYPE_MASK_CLASS);
    }
}
