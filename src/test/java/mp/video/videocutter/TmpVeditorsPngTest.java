package mp.video.videocutter;

import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import app.video.media.util.MediaFileUtils;
import mp.video.videocutter.video.activity.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TmpVeditorsPngTest {
    @Test
    public void pngs() throws Exception {
        File v = Host.media("Movies/p.mp4", "video", 4);
        ActivityVideoCutterJVC a = CutterTest.open(ActivityVideoCutterJVC.class, MediaFileUtils::openCutterActivity, v);
        CutterTest.click(a, R.id.crop_button, 1);
        CutterTest.popupItem(a.getString(R.string.ea_crop_169));
        Thread.sleep(3000); CutterTest.later(500);
        Host.png(a.getWindow().getDecorView(), new File("/tmp/png/cut.png"));
        ActivityVideoCompressJVC b = CutterTest.open(ActivityVideoCompressJVC.class, MediaFileUtils::openCompressActivity, v);
        Thread.sleep(3000); CutterTest.later(500);
        Host.png(b.getWindow().getDecorView(), new File("/tmp/png/compress.png"));
        System.out.println("TEXTS " + Host.texts(b.getWindow().getDecorView()));
        ActivityVideoCropJVC c = CutterTest.open(ActivityVideoCropJVC.class, MediaFileUtils::openCropActivity, v);
        Thread.sleep(3000); CutterTest.later(500);
        Host.png(c.getWindow().getDecorView(), new File("/tmp/png/crop.png"));
    }
}
