/*
 * Renders an English line to a bitmap with CaptureTest.line, runs it through the activity's
 * recogniser, and forwards the recognised Text to gotT as the app would. The checks cover the
 * first line of the first block, its bounding box, and that Main recorded the line in seen.
 */
package com.norviro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** A rendered English line read by the app's recogniser reaches got(), which hands it on to Tr. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OcrTest {
    org.robolectric.android.controller.ActivityController<Main> c;

    @org.junit.After public void end() { if (c != null) c.pause().stop().destroy(); }   // frees the LAN server's port

    @Test public void renderedLineReachesTranslationHandOff() throws Exception {
        Main m = (c = Robolectric.buildActivity(Main.class).setup()).get();
        m.newRec();
        Bitmap bm = CaptureTest.line("Press A to continue");
        final Text[] got = new Text[1];
        // The Task runs recognition off the main thread and posts its listeners to the main
        // looper, so got[0] only fills once the loop below idles that looper.
        m.rec.process(InputImage.fromBitmap(bm, 0)).addOnSuccessListener(t -> { got[0] = t; m.gotT(t, bm); });
        for (int i = 0; i < 300 && got[0] == null; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        assertNotNull(got[0]);
        Text.Line line = got[0].getTextBlocks().get(0).getLines().get(0);
        assertEquals("Press A to continue", line.getText());
        assertNotNull(line.getBoundingBox());
        assertEquals("Press A to continue", m.seen);
    }
}
