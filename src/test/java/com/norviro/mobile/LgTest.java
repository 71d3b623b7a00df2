/*
 * Drives the menu bridge's lgInstall against the stubs.Tv server, which is started once for the
 * class with one accepted PIN. It then polls the main looper until the web view is handed a
 * JavaScript call that starts with the onLg prefix, and checks its text. The right-PIN test first
 * deletes the installed package file, so its existence afterwards shows that the install wrote it.
 */
package com.norviro.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.nio.file.Files;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The menu's LG install against the stand-in TV: the right PIN installs and opens the app, a wrong one is reported. */
@RunWith(RobolectricTestRunner.class)
public class LgTest {
    ActivityController<Main> c;

    /**
     * This PIN is the one the later lgInstall calls are checked against: PIN2468 is accepted and
     * PIN1357 is reported as wrong.
     */
    @BeforeClass public static void tv() throws Exception { stubs.Tv.start("PIN2468"); }

    @After public void end() { if (c != null) c.pause().stop().destroy(); }

    String install(String pin) throws Exception {
        Main m = (c = Robolectric.buildActivity(Main.class).setup()).get();
        ((Main.Bridge) shadowOf(m.ui).getJavascriptInterface("LL")).lgInstall("127.0.0.1", pin);
        // Runs up to 600 rounds of 50 ms, about 30 seconds, idling the main looper each round
        // because the result is posted there.
        for (int i = 0; i < 600; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(m.ui).getLastEvaluatedJavascript();
            if (js != null && js.startsWith("window.onLg&&onLg(true,")) return js;
            Thread.sleep(50);
        }
        throw new AssertionError("no result");
    }

    @Test public void rightPinInstallsAndOpens() throws Exception {
        Files.deleteIfExists(stubs.Tv.dir.resolve("installed/com.norviro.live.ipk"));
        assertTrue(install("PIN2468").contains("انثبّت التطبيق على التلفزيون وانفتح"));
        assertTrue(Files.exists(stubs.Tv.dir.resolve("installed/com.norviro.live.ipk")));
    }

    @Test public void wrongPinReported() throws Exception {
        assertTrue(install("PIN1357").contains("الرمز غلط"));
    }
}
