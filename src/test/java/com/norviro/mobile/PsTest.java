package com.norviro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.InputDeviceBuilder;

/**
 * PlayStation: sign in, find, pair with the PIN, connect to live; while live and the menu is down a read
 * line is still translated and a gamepad's key and stick reach the console; stop; a stop or a second tap while the
 * console wakes leaves no stray session; a wrong PIN is reported.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PsTest {
    ActivityController<Main> c;
    Main m;
    Main.Bridge ll;

    Thread limit;

    @After public void end() { if (limit != null) limit.interrupt(); if (c != null) c.pause().stop().destroy(); }

    /** A stuck main thread can't fail its own test: past the limit this prints where it is stuck and ends the test JVM. */
    void limit(long ms) {
        Thread main = Thread.currentThread();
        limit = new Thread(() -> {
            try { Thread.sleep(ms); } catch (InterruptedException e) { return; }
            System.err.println("PsTest: the main thread is stuck at " + java.util.Arrays.toString(main.getStackTrace()));
            Runtime.getRuntime().halt(1);
        });
        limit.setDaemon(true);
        limit.start();
    }

    void until(String state) throws Exception {
        for (int i = 0; i < 300 && !state.equals(m.ps.state); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        assertEquals(state, m.ps.state);
    }

    /** Waits up to tries × 50 ms for the menu's last call to contain the given text. */
    void menuGets(String call, int tries) throws Exception {
        for (int i = 0; i < tries && !String.valueOf(shadowOf(m.ui).getLastEvaluatedJavascript()).contains(call); i++) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50);
        }
    }

    void signedIn() throws Exception {
        stubs.Cloud.start(java.io.File.createTempFile("update", ".apk"), 1);
        m = (c = Robolectric.buildActivity(Main.class).setup()).get();
        ll = (Main.Bridge) shadowOf(m.ui).getJavascriptInterface("LL");
        ll.set("device", "ps");
        ll.psSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(m.pw).getWebViewClient().onPageStarted(m.pw, Ps.REDIRECT + "?code=abc123", null);   // the sign-in page's redirect
        until("signed");
    }

    @Test public void findPairConnectLiveStop() throws Exception {
        limit(180000);
        signedIn();
        ll.psFind();
        menuGets("onPsHosts([{", 100);
        ll.psPair("127.0.0.1", "12345678", false);
        until("paired");
        assertTrue(m.sp.getString("ps_rk", "").length() > 0);
        ll.play();
        until("live");
        assertNotNull(Relay.waitInit(5000));
        ll.full();
        m.got("Run to the exit");
        m.got("Run to the exit");
        menuGets("onTr(", 200);
        assertTrue(m.trText.length() > 0);
        InputDevice pad = InputDeviceBuilder.newBuilder().setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        KeyEvent a = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A);
        shadowOf(a).setDevice(pad);
        assertTrue(m.dispatchKeyEvent(a));
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        pc.setAxisValue(MotionEvent.AXIS_X, 0.5f);
        MotionEvent stick = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[] {pp},
            new MotionEvent.PointerCoords[] {pc}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_JOYSTICK, 0);
        shadowOf(stick).setDevice(pad);
        assertTrue(m.dispatchGenericMotionEvent(stick));
        assertEquals(1, m.ps.session.pad.buttons);
        assertEquals(16384, m.ps.session.pad.leftX);
        ll.psStop();
        until("idle");
    }

    /** Sessions the stand-in console still streams. */
    static long sessions() { return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("session")).count(); }

    @Test public void stopOrSecondTapWhileWakingOpensNoStraySession() throws Exception {
        limit(180000);
        signedIn();
        ll.psPair("127.0.0.1", "12345678", false);
        until("paired");
        ll.play();
        ll.psStop();                                   // stopped while the console is still being woken
        for (int i = 0; i < 10; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        assertNull(m.ps.session);
        ll.play();
        ll.play();                                     // tapped again while it wakes
        until("live");
        ll.psStop();
        until("idle");
        for (int i = 0; i < 40 && sessions() > 0; i++) Thread.sleep(50);
        assertEquals(0, sessions());
    }

    @Test public void wrongPinReported() throws Exception {
        signedIn();
        ll.psPair("127.0.0.1", "87654321", false);
        until("error");
    }
}
