/*
 * Runs Main under Robolectric and drives it the way the menu page would, through the LL bridge:
 * choosing a device, Play, Stop, edit mode and sign-in. Each test builds a fresh activity with
 * start, and end tears it down afterwards, while the outside-service stubs start once for the
 * whole class. Asynchronous work is awaited with until, which advances the main looper and gives
 * real threads time, and results are then checked through Main's fields and shared preferences.
 * The xb test answers grabs through the page's LLV interface, and the cap tests add an external
 * camera before Play.
 */
package com.norviro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowCameraCharacteristics;

/** Capture as the menu starts it (xb's page frames, cap's camera), the keep-alive service, the overlay editor and BACK. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CaptureTest {
    /**
     * Set by start; end tears down only when a test got that far.
     */
    ActivityController<Main> c;
    Main m;
    /**
     * The object Main registered on its menu WebView under the name LL; tests call it directly in
     * place of the page's script.
     */
    Main.Bridge ll;

    @After public void end() { if (c != null) c.pause().stop().destroy(); }

    /**
     * The update is offered as version 1, from an empty temp file.
     */
    @BeforeClass public static void services() throws Exception { stubs.Cloud.start(java.io.File.createTempFile("update", ".apk"), 1); }

    void start() {
        m = (c = Robolectric.buildActivity(Main.class).setup()).get();
        ll = (Main.Bridge) shadowOf(m.ui).getJavascriptInterface("LL");
    }

    void until(java.util.function.BooleanSupplier ok) throws Exception {
        // Up to 300 rounds, each advancing the main looper by 50 ms and sleeping 20 ms so worker
        // threads can progress: about 15 s of looper time and 6 s of real time. It returns quietly
        // on timeout, and the assertion that follows is what fails.
        for (int i = 0; i < 300 && !ok.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50)); Thread.sleep(20); }
    }

    /** A line of black text on white, as a game shows it. */
    static Bitmap line(String s) {
        Bitmap bm = Bitmap.createBitmap(900, 200, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        c.drawColor(Color.WHITE);
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(Color.BLACK);
        p.setTextSize(56);
        // A baseline at (150, 150) with size 56 keeps the text inside the 900×200 frame, with
        // white around it.
        c.drawText(s, 150, 150, p);
        return bm;
    }

    @Test public void xbPageFrameReachesOverlay() throws Exception {
        start();
        shadowOf(m.web).performSuccessfulPageLoadClientCallbacks();
        ll.set("device", "xb");
        ll.play();
        ll.full();
        until(() -> m.webLoaded);
        m.web.loadUrl("https://play.xbox.com/remoteplay/abc");    // the site goes on to its stream page
        java.io.ByteArrayOutputStream jpg = new java.io.ByteArrayOutputStream();
        line("Open the old door").compress(Bitmap.CompressFormat.JPEG, 90, jpg);
        String frame = "data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(jpg.toByteArray());
        Main.Cap cap = (Main.Cap) shadowOf(m.web).getJavascriptInterface("LLV");
        // One grab at a time: wait for Main's n-th grab, answer it under its id "c" + capN with
        // the same frame, then let OCR finish. The loop ends once a translation is set, or after
        // 59 grabs.
        for (int n = 1; n < 60 && m.trText.length() == 0; n++) {
            final int id = n;
            until(() -> m.capN >= id);
            cap.f("c" + m.capN, frame);                // the page answers each grab with its video frame
            until(() -> !m.ocrBusy);
        }
        until(() -> m.ov.getText().length() > 0);
        // seen holds what OCR read; the overlay must show exactly this Arabic string for that
        // line.
        assertEquals("Open the old door", m.seen);
        assertEquals("وبين تهي ولد دوور", m.ov.getText().toString());
    }

    void camLive() throws Exception {                       // a phone with an external camera (capture card), device "cap", Play
        start();
        shadowOf(m.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL);
        shadowOf((CameraManager) m.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", cc);
        ll.set("device", "cap");
        ll.play();
        // Waiting stops once the PS session reports live, so callers can then check the camera and
        // service state.
        until(() -> "live".equals(m.ps.state));
    }

    @Test public void capOpensTheCameraIntoTheReaderAndStopClosesIt() throws Exception {
        camLive();
        assertNotNull(m.ps.camDev);
        assertEquals(1280, m.ps.dummy.getWidth());            // no TextureView here, so the camera feeds the ImageReader sink
        ll.stop();
        until(() -> "idle".equals(m.ps.state));
        assertNull(m.ps.camDev);
    }

    @Test public void keepServiceRunsWhileCaptureIsLive() throws Exception {
        camLive();
        // The test waits for Main's kept flag before looking for the started service.
        until(() -> m.kept);
        ShadowApplication app = shadowOf(m.getApplication());
        Intent on = app.getNextStartedService();
        assertEquals(Keep.class.getName(), on.getComponent().getClassName());
        // Robolectric only records the start intent, so the service is built from that intent and
        // given a start command, which produces its foreground notification.
        Keep k = Robolectric.buildService(Keep.class, on).create().startCommand(0, 1).get();
        Notification n = shadowOf(k).getLastForegroundNotification();
        assertNotNull(n.getSmallIcon());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        ll.stop();
        until(() -> !m.kept);
        // Stop must also stop Keep, recorded as the next stopped service.
        assertEquals(Keep.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }

    @Test public void overlayDragSavesCheckedOffsetsKeptAfterRestart() throws Exception {
        start();
        ll.set("pos", "custom");
        ll.edit();
        until(() -> m.edit);
        // Sizes are read once edit mode is on, and drags below are in pixels of them: a 1000 px
        // wide root gives a 100 px box move.
        int W = m.root.getWidth(), H = m.root.getHeight();
        drag(m.box, W * 0.10f, H * 0.05f);                    // the capture box follows the finger
        float bx = m.bx;
        m.fab.performClick();                                  // "Save area"
        until(() -> m.ov.getVisibility() == View.VISIBLE);
        // Saving stores the box position as the float bx.
        assertEquals(bx, m.sp.getFloat("bx", -1), 0.001);
        drag(m.ov, W * 0.15f, H * 0.10f);                     // the overlay, in custom position
        // The overlay offset is stored as whole percents of the screen: a move of 15 % of W and 10
        // % of H is saved as "15" and "10".
        assertEquals("15", m.sp.getString("ov_dx", ""));
        assertEquals("10", m.sp.getString("ov_dy", ""));
        ll.set("ov_dx", "55");                                 // out of range: dropped
        assertEquals("15", m.sp.getString("ov_dx", ""));
        c.pause().stop().destroy();
        start();
        // The restarted activity applies the stored 15 % only after layout, hence the wait; the
        // check allows 1 px around W × 0.15.
        until(() -> m.ov.getTranslationX() != 0);
        assertEquals(W * 0.15f, m.ov.getTranslationX(), 1);
    }

    void drag(View v, float dx, float dy) {
        long t = android.os.SystemClock.uptimeMillis();
        // The touch starts at (20, 20) inside the view, moves by dx/dy and lifts at the same spot,
        // each event 50 ms after the last.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20 + dx, 20 + dy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 20 + dx, 20 + dy, 0));
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));   // the layout passes that follow
    }

    @Test public void backStepsThroughPopupEditFullscreenSignInThenPage() throws Exception {
        start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        // Each BACK undoes the innermost state first: the popup, edit mode, fullscreen video, the
        // sign-in page history, sign-in mode, and finally the menu page's own handler.
        ll.psSignIn();
        until(() -> m.pw != null);
        m.dispatchKeyEvent(back);
        assertNull(m.pw);                                      // the sign-in popup closes
        ll.edit();
        until(() -> m.edit);
        m.dispatchKeyEvent(back);
        assertFalse(m.edit);                                   // edit mode ends
        boolean[] hidden = {false};
        // The callback records whether BACK hid the fullscreen view.
        shadowOf(m.web).getWebChromeClient().onShowCustomView(new View(m), () -> hidden[0] = true);
        m.dispatchKeyEvent(back);
        assertTrue(hidden[0]);                                 // the fullscreen video leaves
        shadowOf(m.web).getWebChromeClient().onHideCustomView();
        ll.login();
        until(() -> m.loginMode && !m.uiOn);
        // Two history entries leave the sign-in page one step to go back to, so the first BACK
        // calls goBack.
        shadowOf(m.web).pushEntryToHistory("https://www.xbox.com/play/consoles");
        shadowOf(m.web).pushEntryToHistory("https://login.live.com/next");    // the sign-in went one page on
        m.dispatchKeyEvent(back);
        assertEquals(1, shadowOf(m.web).getGoBackInvocations());   // the sign-in page steps back
        m.dispatchKeyEvent(back);
        until(() -> m.uiOn);                                   // then the menu comes back
        m.dispatchKeyEvent(back);
        // With nothing left to undo, BACK is handed to the menu page's onBack script.
        assertEquals("window.onBack?onBack():false", shadowOf(m.ui).getLastEvaluatedJavascript());
    }
}
