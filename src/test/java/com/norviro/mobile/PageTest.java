/*
 * Checks both sides of Main's web-facing interfaces. One test reads the bundled menu page for its
 * calls into LL and onCfg, then drives the LL bridge directly and reads the settings back as JSON.
 * The other acts as a TV over HTTP against the LAN server on Srv.PORT: it requests pairing,
 * approves it through LL.pair, and follows the returned URL to the wait endpoint and a font file.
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

/** The menu page and Main talk through LL and onCfg; a TV pairs through the LAN server's pages and gets the shown line. */
@RunWith(RobolectricTestRunner.class)
public class PageTest {
    ActivityController<Main> c;

    @org.junit.After public void end() { if (c != null) c.pause().stop().destroy(); }   // frees the LAN server's port

    /**
     * Retries only a refused connection, up to 52 attempts with 100 ms between them, which gives
     * the server about five seconds to start listening; any other I/O error fails at once.
     */
    static String get(String path) throws Exception {
        for (int i = 0; ; i++) {
            try (InputStream in = new URL("http://127.0.0.1:" + Srv.PORT + path).openStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (java.net.ConnectException notYet) { if (i > 50) throw notYet; Thread.sleep(100); }
        }
    }

    @Test public void menuPageReadsAndChangesSettings() throws Exception {
        Main m = (c = Robolectric.buildActivity(Main.class).setup()).get();
        String page = new String(m.getAssets().open("ui/index.html").readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(page.contains("LL.cfg()") && page.contains("LL.set(") && page.contains("function onCfg("));
        Main.Bridge ll = (Main.Bridge) shadowOf(m.ui).getJavascriptInterface("LL");
        ll.set("color", "#112233");
        ll.set("ov_bgs", "250");                      // out of range: dropped
        shadowOf(Looper.getMainLooper()).idle();
        ll.key("k_deepl", "abc");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject cfg = new JSONObject(ll.cfg());
        assertEquals("#112233", cfg.getString("color"));
        assertEquals("100", cfg.getString("ov_bgs"));
        assertTrue(shadowOf(m.ui).getLastEvaluatedJavascript().startsWith("window.onCfg&&onCfg("));
        // Storing a key makes the next onCfg call report k_deepl as the boolean true.
        assertTrue(shadowOf(m.ui).getLastEvaluatedJavascript().contains("\"k_deepl\":true"));
    }

    @Test public void tvPairsAndGetsTheShownLine() throws Exception {
        Main m = (c = Robolectric.buildActivity(Main.class).setup()).get();
        assertTrue(get("/").contains("/pair/req?did="));
        JSONObject req = new JSONObject(get("/pair/req?did=0123456789abcdef0123456789abcdef"));
        shadowOf(Looper.getMainLooper()).idle();
        // The pair request makes Main show a dialog, and polling answers state wait until the
        // phone side approves through LL.pair.
        assertTrue(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("wait", new JSONObject(get("/pair/poll?id=" + req.getString("id"))).getString("state"));
        ((Main.Bridge) shadowOf(m.ui).getJavascriptInterface("LL")).pair(req.getString("id"), "1");
        String url = new JSONObject(get("/pair/poll?id=" + req.getString("id"))).getString("url");
        assertTrue(get(url).contains("/wait?since="));
        // Sets run to 1 and writes trText directly, so the wait answer has a line to return
        // without going through OCR.
        m.sp.edit().putString("run", "1").apply();
        m.trText = "افتح الباب";
        JSONObject w = new JSONObject(get(url.replace("/play", "/wait")));
        assertEquals("افتح الباب", w.getJSONArray("parts").getJSONObject(0).getString("t"));
        // The font name from the wait answer is fetched under /ui/fonts/ at the same base as the
        // play URL; more than 1000 bytes shows that a real file came back.
        assertTrue(get(url.replace("/play", "/ui/fonts/") + w.getString("font")).length() > 1000);
    }
}
