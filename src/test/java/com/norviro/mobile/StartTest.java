/*
 * Builds and resumes Main, runs its pending main-thread work, and checks that the web view loaded
 * the bundled menu page. It also checks that the LAN server on Srv.PORT answers /hello with app
 * norviro-live.
 */
package com.norviro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The app starts: Main is resumed, its menu page is loaded and the LAN server answers /hello. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void mainStartsWithMenuAndServer() throws Exception {
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        Main m = c.get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("file:///android_asset/ui/index.html", shadowOf(m.ui).getLastLoadedUrl());
        JSONObject hello = null;
        // The server may not be listening yet, so any I/O error is retried, up to 50 tries about
        // 100 ms apart.
        for (int i = 0; i < 50 && hello == null; i++) {
            try (InputStream in = new URL("http://127.0.0.1:" + Srv.PORT + "/hello").openStream()) {
                hello = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            } catch (java.io.IOException notYet) { Thread.sleep(100); }
        }
        assertEquals("norviro-live", hello.getString("app"));
        assertTrue(m.srv.running);
        // Tearing the activity down here frees the LAN server's port for later test classes.
        c.pause().stop().destroy();
    }
}
