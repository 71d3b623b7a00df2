/*
 * Exercises translation and update paths through Main, Tr, Subs and Book against services from
 * stubs.Cloud, started once for the class with a temporary APK file and update code 99. Most tests
 * build Main, call into it, then poll with until, because results are posted back to the main
 * thread. Tr's static ENG and CACHE are shared across tests, so the test that changes ENG sets it
 * back to race at the end.
 */
package com.norviro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Translation through got() and Tr against the stand-in services, engine key errors, the memory file, the filters, the update's install. */
@RunWith(RobolectricTestRunner.class)
public class TrTest {
    org.robolectric.android.controller.ActivityController<Main> c;

    @org.junit.After public void end() { if (c != null) c.pause().stop().destroy(); }   // frees the LAN server's port
    static File apk;

    @BeforeClass public static void services() throws Exception {
        apk = File.createTempFile("update", ".apk");
        Files.write(apk.toPath(), "new version".getBytes());
        stubs.Cloud.start(apk, 99);
    }

    /**
     * Polls up to 200 times, about 10 seconds, idling the main looper each round, and returns
     * quietly on timeout; callers assert afterwards.
     */
    static void until(java.util.function.BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 200 && !ok.getAsBoolean(); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
    }

    @Test public void lineReachesOverlayInArabicThenFromCache() throws Exception {
        Main m = (c = Robolectric.buildActivity(Main.class).setup()).get();
        m.got("Open the old door");
        m.got("Open the old door");
        until(() -> m.trText.length() > 0);
        assertEquals("وبين تهي ولد دوور", m.trText);
        Tr.ENG = "openai";                       // no key: only the memory can answer now
        assertEquals("وبين تهي ولد دوور", Tr.translate("Open the old door"));
        Tr.ENG = "race";
    }

    @Test public void engTestReportsMissingAndWrongKey() throws Exception {
        Main m = (c = Robolectric.buildActivity(Main.class).setup()).get();
        m.sp.edit().putString("eng", "deepl").apply();
        m.new Bridge().engTest();
        until(() -> String.valueOf(shadowOf(m.ui).getLastEvaluatedJavascript()).contains("onEngT("));
        assertTrue(shadowOf(m.ui).getLastEvaluatedJavascript().contains(m.T("حط المفتاح أول واضغط احفظ", "Add the key first")));
        m.sp.edit().putString("k_deepl", "wrong").apply();
        // Evaluating an empty script replaces the last recorded JavaScript, so the next until
        // waits for a fresh onEngT call instead of matching the first one.
        m.ui.evaluateJavascript("", null);
        m.new Bridge().engTest();
        until(() -> String.valueOf(shadowOf(m.ui).getLastEvaluatedJavascript()).contains("onEngT("));
        assertTrue(shadowOf(m.ui).getLastEvaluatedJavascript().contains(m.T("المفتاح غلط أو ما له صلاحية", "Key rejected")));
    }

    @Test public void memoryKeptAcrossLoadAndSave() throws Exception {
        File f = File.createTempFile("mem", ".json");
        Tr.load(f);
        synchronized (Tr.CACHE) { Tr.CACHE.put("Save game", "احفظ اللعبة"); }
        // save() is given no path; the round trip relies on it writing where load(f) read from.
        Tr.save();
        synchronized (Tr.CACHE) { Tr.CACHE.clear(); }
        Tr.load(f);
        assertEquals("احفظ اللعبة", Tr.CACHE.get("Save game"));
    }

    @Test public void filtersTellTextFromNoise() {
        assertTrue(Subs.txt("Hello there") && Subs.ok("Hello there"));
        // Digits and spaces alone are not counted as text, and a string made mostly of symbols
        // fails ok().
        assertFalse(Subs.txt("1 2 3 4"));
        assertFalse(Subs.ok("a|||///###"));
    }

    @Test public void namedTriggerBecomesOneChip() {
        // Book.fix takes the source and the translation; the bracketed LT found in both becomes a
        // single ⟦LT⟧ chip in the result.
        assertEquals("اضغط مطوّلًا على ⟦LT⟧ للتصويب", Book.fix("Hold [LT] to aim", "اضغط مطوّلًا على [LT] للتصويب"));
    }

    @Test public void updateInstalledAndBadChecksumRefused() throws Exception {
        Main m = (c = Robolectric.buildActivity(Main.class).setup()).get();
        m.checkUpdate(true);
        until(() -> m.upd != null);
        assertEquals(99, m.upd.getLong("code"));
        // Allowing package installs lets install() commit a PackageInstaller session, which the
        // started LL_INSTALL intent and the single session then confirm.
        shadowOf(m.getPackageManager()).setCanRequestPackageInstalls(true);
        m.install();
        until(() -> shadowOf(m).peekNextStartedActivity() != null);
        assertEquals("LL_INSTALL", shadowOf(m).getNextStartedActivity().getAction());   // the committed session's callback
        assertEquals(1, m.getPackageManager().getPackageInstaller().getAllSessions().size());
        // Changing the file's bytes after the update info was fetched makes the checksum check
        // fail, so install shows the mismatch toast and leaves no update.apk in the cache dir.
        Files.write(apk.toPath(), "tampered".getBytes());
        m.install();
        until(() -> "ملف التحديث ما طابق البصمة — ما ثبّتّه".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ملف التحديث ما طابق البصمة — ما ثبّتّه", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(m.getCacheDir(), "update.apk").exists());
    }
}
