/*
 * Main is an Activity that holds the translation overlay's state and settings and exchanges them
 * with a web panel and a paired TV as JSON. tvCfg and tvText read stored preferences and the
 * current translation fields to build the payloads. tvSet checks each incoming setting, then saves
 * it and posts the restyling to the main-thread handler h. snap returns a JPEG of the frame,
 * either through a web capture or through PixelCopy. trust, trusted and askPair keep the list of
 * approved TV devices and ask the user about new ones.
 */
package com.norviro.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.PixelCopy;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends Activity implements Ps.Ui {
    /**
     * Text colour palette sent to the panel in tvCfg; its first entry equals the default "color"
     * value.
     */
    static final String[] COLS = {"#FFE9A8", "#FFFFFF", "#FFD24A", "#7FE3FF", "#A8FFB0", "#FFB3C7"};
    /**
     * Background palette for the panel; its first entry equals the default ov_bg.
     */
    static final String[] BGS = {"#0d1828", "#000000", "#1b1b1b", "#3a2416", "#0e2a24", "#2a0e1e"};

    /** مستطيل الترجمة بصيغة نسبية للفريم (0..1). */
    double[] areaRel() {
        // Maps the screen-relative box (bx..bh times the sizes from LW and LH) into frame-relative
        // units. For example, with f = [100, 0, 800, 450], a width of 1000 and bx = 0.1, x = (100
        // - 100) / 800 = 0, and bw = 0.5 gives w = 500 / 800 = 0.625.
        float[] f = frame();
        float gw = LW(), gh = LH();
        double x = (bx * gw - f[0]) / f[2], y = (by * gh - f[1]) / f[3];
        double w = (bw * gw) / f[2], h = (bh * gh) / f[3];
        x = Math.max(0, Math.min(1, x)); y = Math.max(0, Math.min(1, y));
        // The box is kept inside the frame, but each side is at least 0.02 wide, even if that
        // pushes it past the frame edge.
        w = Math.max(0.02, Math.min(1 - x, w)); h = Math.max(0.02, Math.min(1 - y, h));
        return new double[]{x, y, w, h};
    }

    /** خلفية الأوفر-لاي = لون الإعداد مع شفافيته (ov_bg · ov_opacity) كـ rgba. */
    String rgba() {
        int c = parse(str("ov_bg", "#0d1828"), 0xFF0d1828);
        // A value that does not parse falls back to 90, and the result is then clamped to 20..100.
        // For example, "150" becomes an alpha of 1.0.
        int o = 90; try { o = Integer.parseInt(str("ov_opacity", "90")); } catch (Exception e) {}
        o = Math.max(20, Math.min(100, o));
        return "rgba(" + Color.red(c) + "," + Color.green(c) + "," + Color.blue(c)
                + "," + (o / 100.0) + ")";
    }

    /** حمولة النص للتلفزيون: القطع بمواقعها النسبية ومقاطع تلوينها، مع رقم تسلسل. */
    JSONObject tvText(long seq) {
        JSONObject o = new JSONObject();
        try {
            String t = trText;
            // The placeholder text is shown only while trText is empty and the clock is still
            // before prevUntil.
            if (t.length() == 0 && System.currentTimeMillis() < prevUntil)
                t = "هنا تطلع الترجمة — عدّل الحجم والمكان";
            String f = str("font", "Cairo");
            int scale = 100; try { scale = Integer.parseInt(str("ov_scale", "100")); } catch (Exception e) {}
            JSONArray parts = new JSONArray();
            // Parts are built only while "run" is "1" or while the preview text is showing, so a
            // stopped session sends an empty parts array.
            if (t.length() > 0 && ("1".equals(str("run", "0"))
                    || "هنا تطلع الترجمة — عدّل الحجم والمكان".equals(t))) {
                // The preview always uses the configured area, never the stored translated parts.
                List<Object[]> src = "هنا تطلع الترجمة — عدّل الحجم والمكان".equals(t) ? null : trParts;
                if (src == null || src.size() == 0) {
                    src = new ArrayList<>();
                    src.add(new Object[]{t, trRect != null ? trRect : areaRel()});
                }
                // With manual sizing the line height is 0.034 times a scale clamped to 0.5..2.5.
                // For example, ov_scale 200 gives 0.068 of the frame height.
                double th = autoFont() ? txtH
                        : 0.034 * Math.max(0.5, Math.min(2.5, scale / 100.0));
                for (Object[] s : src) {
                    double[] r = (double[]) s[1];
                    boolean aw = "custom".equals(pos());
                    // In custom position the ov_dx and ov_dy percentages shift the box, clamped so
                    // it stays inside. For example, r[0] = 0.9 with width 0.2 gives min(0.8, 0.9)
                    // = 0.8.
                    double bx = Math.max(0, Math.min(1 - r[2], r[0] + (aw ? dv("ov_dx") / 100.0 : 0)));
                    double by = Math.max(0, Math.min(1 - r[3], r[1] + (aw ? dv("ov_dy") / 100.0 : 0)));
                    String text = (String) s[0];
                    // مقاطع التلوين تُرسل فقط مع القطعة الوحيدة المطابقة للنص المعروض.
                    JSONArray sp = new JSONArray();
                    List<int[]> spans = trSpans;
                    if (spans != null && src.size() == 1 && text.equals(trText)) {
                        for (int[] s2 : spans)
                            sp.put(new JSONObject().put("s", s2[0]).put("l", s2[1])
                                    .put("c", String.format("#%06X", s2[2] & 0xFFFFFF)));
                    }
                    parts.put(new JSONObject().put("t", text)
                            .put("c", str("color", "#FFE9A8"))
                            .put("x", bx).put("y", by).put("w", r[2]).put("h", r[3])
                            .put("px", th).put("b", bgs()).put("sp", sp));
                }
            }
            o.put("seq", seq).put("text", t).put("orig", "")
                    .put("size", 40).put("color", str("color", "#FFE9A8"))
                    .put("bg", rgba())
                    .put("font", "sys".equals(f) ? "" : f + ".ttf").put("fam", "")
                    .put("bold", true).put("game", "game".equals(str("ov_mode", "box")))
                    .put("border", true).put("logo", !"0".equals(str("ov_logo", "1")))
                    .put("pos", "above".equals(pos()) ? "above" : "over")
                    .put("parts", parts);
        } catch (Exception e) {}
        return o;
    }

    /** إعدادات مع خياراتها للوحة الويب. */
    JSONObject tvCfg() {
        JSONObject o = new JSONObject();
        try {
            JSONArray fonts = new JSONArray();
            for (String[] fb : FONTS) fonts.put(new JSONObject().put("k", fb[0]).put("n", fb[1]));
            JSONArray cols = new JSONArray(); for (String c : COLS) cols.put(c);
            JSONArray bgs = new JSONArray(); for (String c : BGS) bgs.put(c);
            double[] area = areaRel();
            int scale = 100, opac;
            // If ov_scale does not parse, scale stays 100 and opacity is reported as 90. If only
            // the opacity fails, the parsed scale is kept.
            try {
                scale = Integer.parseInt(str("ov_scale", "100"));
                opac = Integer.parseInt(str("ov_opacity", "90"));
            } catch (Exception e) { opac = 90; }
            // The "sys" font is reported to the panel as Cairo.
            String fk = str("font", "Cairo"); if ("sys".equals(fk)) fk = "Cairo";
            o.put("ov_scale", scale).put("ov_font", fk)
                    .put("color", str("color", "#FFE9A8"))
                    .put("ov_bg", str("ov_bg", "#0d1828")).put("ov_opacity", opac)
                    .put("ov_mode", str("ov_mode", "box")).put("ov_logo", !"0".equals(str("ov_logo", "1")))
                    .put("running", "1".equals(str("run", "0")))
                    .put("area", new JSONArray().put(area[0]).put(area[1]).put(area[2]).put(area[3]))
                    .put("fonts", fonts).put("colors", cols).put("bgs", bgs)
                    .put("ov_dx", dv("ov_dx")).put("ov_dy", dv("ov_dy"))
                    .put("ov_auto", "1".equals(str("ov_auto", "0")))
                    .put("ov_bgs", Math.round(bgs() * 100)).put("mode", "window");
        } catch (Exception e) {}
        return o;
    }

    /** تضبط إعداداً من الويب. تُرجع نجاح التحقق. */
    boolean tvSet(String k, String v) {
        // Null input and values over 60 characters are rejected before any key-specific check.
        if (k == null || v == null || v.length() > 60) return false;
        switch (k) {
            case "ov_mode": if (!v.equals("box") && !v.equals("game")) return false; break;
            case "ov_scale":
                try { int n = Integer.parseInt(v); if (n < 50 || n > 250) return false; }
                catch (Exception e) { return false; }
                // Setting a manual scale also switches automatic sizing off.
                sp.edit().putString("ov_auto", "0").apply();  // الحجم اليدوي يوقف الحجم التلقائي
                break;
            case "ov_opacity":
                try { int n = Integer.parseInt(v); if (n < 20 || n > 100) return false; }
                catch (Exception e) { return false; }
                break;
            case "color": case "ov_bg":
                if (!v.matches("#[0-9A-Fa-f]{6}")) return false; break;
            case "ov_logo": case "ov_auto": if (!v.equals("1") && !v.equals("0")) return false; break;
            case "ov_bgs":
                try { int n = Integer.parseInt(v); if (n < 50 || n > 200) return false; }
                catch (Exception e) { return false; }
                break;
            case "ov_dx": case "ov_dy":
                if (!okD(v)) return false; break;
            case "ov_font":
                boolean ok = false; for (String[] fb : FONTS) if (fb[0].equals(v)) ok = true;
                if (!ok) return false;
                // The panel key ov_font is stored under the preference key "font".
                k = "font"; break;
            case "_run":
                // Whatever value arrives is ignored, and "run" flips between "0" and "1".
                k = "run"; v = "1".equals(str("run", "0")) ? "0" : "1"; break;
            case "_area": {
                // إطار الترجمة بإحداثيات نسبية للفريم: x,y,w,h
                final String[] ar = v.split(",");
                if (ar.length != 4) return false;
                final double[] d = new double[4];
                try {
                    for (int i = 0; i < 4; i++) {
                        d[i] = Double.parseDouble(ar[i]);
                        if (Double.isNaN(d[i]) || d[i] < 0 || d[i] > 1) return false;
                    }
                } catch (Exception e) { return false; }
                // The 1.001 limit lets the box edge slip past 1 by a small rounding error without
                // being rejected.
                if (d[2] < 0.02 || d[3] < 0.02 || d[0] + d[2] > 1.001 || d[1] + d[3] > 1.001) return false;
                // This is the inverse of areaRel, done on the main thread. For example, with f[0]
                // = 100, f[2] = 800, a width of 1000 and d[0] = 0.25, bx = (100 + 200) / 1000 =
                // 0.3. The method returns true before this runs.
                h.post(new Runnable() { public void run() {
                    float[] f = frame();
                    float gw = LW(), gh = LH();
                    // If the layout width is still below 10, the update is dropped and nothing is
                    // saved.
                    if (gw < 10) return;
                    bx = (float) ((f[0] + d[0] * f[2]) / gw);
                    by = (float) ((f[1] + d[1] * f[3]) / gh);
                    bw = (float) (d[2] * f[2] / gw);
                    bh = (float) (d[3] * f[3] / gh);
                    // Clearing the cached text, rectangles, blocks and line-height history makes
                    // the next cycle start fresh for the new box; the new box also turns "run" on.
                    firstRun = false; seen = ""; sent = "";
                    trRect = null; lastRect = null; trParts = null; lastBlocks = null; synchronized (lhHist) { lhHist.clear(); } txtH = 0;
                    sp.edit().putFloat("bx", bx).putFloat("by", by)
                            .putFloat("bw", bw).putFloat("bh", bh)
                            .putString("run", "1").apply();
                    place(); placeOv();
                }});
                return true;
            }
            default: return false;
        }
        sp.edit().putString(k, v).apply();
        // Style keys trigger preview(); "run", ov_auto-free keys like these still fall through to
        // the posted restyle below.
        if (k.startsWith("ov_") || k.equals("font") || k.equals("color")) preview();
        final String fk = k;
        h.post(new Runnable() { public void run() {
            if (fk.equals("run")) {
                seen = ""; sent = "";
                // Turning translation off also clears the shown text so no stale caption stays on
                // screen.
                if (!"1".equals(str("run", "0"))) { trText = ""; showOv(""); }
            }
            applyStyle(); placeOv(); if (uiOn) menuCfg();
        }});
        return true;
    }

    /** لقطة JPEG للإطار. null عند الفشل. حين تكون الشاشة مخفية أو الواجهة ظاهرة
     *  تُؤخذ اللقطة من مسار الويب بدل PixelCopy. */
    byte[] snap() {
        // The web path is used only after the page has loaded, when the screen is hidden or the UI
        // is showing. It waits up to 3.5 s for the callback.
        if (!isPs() && webLoaded && (!vis || uiOn)) {
            final Bitmap[] bm = {null};
            final CountDownLatch gg = new CountDownLatch(1);
            grabJs(true, new ValueCallback<Bitmap>() {
                public void onReceiveValue(Bitmap b) { bm[0] = b; gg.countDown(); }
            });
            try { gg.await(3500, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {}
            if (bm[0] == null) return null;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            bm[0].compress(Bitmap.CompressFormat.JPEG, 72, out);
            return out.toByteArray();
        }
        // PixelCopy needs API 26, so older devices get null.
        if (Build.VERSION.SDK_INT < 26) return null;     // قبل أوريو ما فيه PixelCopy
        final float[] f = frame();
        final Rect r = new Rect(Math.round(f[0]), Math.round(f[1]),
                Math.round(f[0] + f[2]), Math.round(f[1] + f[3]));
        if (r.width() < 16) return null;
        final Bitmap bm = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        final CountDownLatch done = new CountDownLatch(1);
        // res starts at -1, so a timeout or a thrown copy leaves it unequal to SUCCESS and the
        // method returns null.
        final int[] res = {-1};
        h.post(new Runnable() { public void run() {
            try {
                copy(r, bm, new PixelCopy.OnPixelCopyFinishedListener() {
                    public void onPixelCopyFinished(int result) { res[0] = result; done.countDown(); }
                }, h);
            } catch (Throwable t) { done.countDown(); }  // لا نترك الانتظار معلّقاً حتى المهلة
        }});
        try { done.await(3, TimeUnit.SECONDS); } catch (InterruptedException e) {}
        if (res[0] != PixelCopy.SUCCESS) return null;
        // تصغير إلى عرض أقصاه 1280 قبل الضغط
        int nw = Math.min(1280, bm.getWidth());
        Bitmap small = Bitmap.createScaledBitmap(bm, nw,
                Math.round((float) (bm.getHeight() * nw) / bm.getWidth()), true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        small.compress(Bitmap.CompressFormat.JPEG, 72, out);
        return out.toByteArray();
    }

    // ===== الأجهزة الموثوقة =====
    // تُحفظ في tv_trust مفصولة بفواصل، بحد أقصى 8 أجهزة والأقدم يخرج.
    boolean trusted(String dev) {
        // The device id is matched exactly against each comma-separated entry.
        for (String d : sp.getString("tv_trust", "").split(",")) if (d.equals(dev)) return true;
        return false;
    }
    void trust(String dev) {
        ArrayList<String> list = new ArrayList<String>();
        // Only 32-character entries are kept, and any old copy of dev is dropped, so re-trusting a
        // device moves it to the end.
        for (String d : sp.getString("tv_trust", "").split(","))
            if (d.length() == 32 && !d.equals(dev)) list.add(d);
        list.add(dev);
        while (list.size() > 8) list.remove(0);
        sp.edit().putString("tv_trust", TextUtils.join(",", list)).apply();
    }
    /**
     * The pairing dialog that is currently open, kept so a new request can dismiss it.
     */
    AlertDialog pairDlg;

    // ===== الارتباط بجهاز =====
    /** يعرض رمز الربط في الواجهة وفي حوار للموافقة أو الرفض. */
    void askPair(final String dev, final String code) {
        h.post(new Runnable() { public void run() {
            try {
                // JSONObject.quote turns dev and code into escaped JavaScript string literals.
                ui.evaluateJavascript("window.onPair&&onPair("
                        + JSONObject.quote(dev) + "," + JSONObject.quote(code) + ")", null);
            } catch (Throwable t) {}
            try {
                // Only one pairing dialog is open at a time; a new request replaces the old one.
                if (pairDlg != null) try { pairDlg.dismiss(); } catch (Throwable t) {}
                pairDlg = new AlertDialog.Builder(Main.this)
                        .setTitle("تلفزيون يطلب الربط")
                        .setMessage("تأكد إن نفس الرمز ظاهر في التلفزيون:\n\n" + code)
                        .setPositiveButton("سماح", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { srv.answer(dev, true); }
                        })
                        .setNegativeButton("رفض", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface d, int w) { srv.answer(dev, false); }
                        })
                        .setCancelable(false).show();
            } catch (Throwable t) {}
        }});
    }

    /** إخفاء أشرطة النظام (وضع ملء الشاشة الغامر). */
    void immersive() {
        getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    /** يحمّل صفحة اللعب مرة واحدة؛ الرابط المحفوظ يُقبل فقط إن كان رابط Remote Play. */
    void loadWeb() {
        if (webLoaded) return;
        // The flag is set before loading, so repeated calls do nothing.
        webLoaded = true;
        String s = str("url", "");
        // A saved URL is used only if it starts with the Remote Play prefix; otherwise the fixed
        // consoles page loads.
        web.loadUrl(!s.startsWith("https://play.xbox.com/remoteplay/") ? "https://www.xbox.com/play/consoles" : s);
    }

    /**
     * Handler on the main looper, used to post every view and dialog change from other callers.
     */
    final Handler h = new Handler(Looper.getMainLooper());
    boolean firstRun;
    boolean uiOn;
    boolean webLoaded;
    boolean edit;
    /**
     * The translation box as fractions of the LW and LH sizes; it is saved to preferences under
     * the same names.
     */
    float bx, by, bw, bh;
    WebView web;
    WebView ui;
    String seen = "";
    String sent = "";
    /**
     * Read by snap to pick the capture path.
     */
    volatile boolean vis = true;

    // ===== الترجمة =====
    final ArrayList<Double> lhHist = new ArrayList<Double>();
    volatile double txtH;                 // ارتفاع السطر كنسبة من ارتفاع الإطار
    volatile long prevUntil;              // حتى هذا الوقت يظهر نص المعاينة
    /**
     * Volatile fields like this one make writes visible to every thread that reads them later.
     */
    volatile String trText = "";
    volatile double[] trRect;
    volatile double[] lastRect;
    volatile List<Object[]> lastBlocks;
    /**
     * Each entry is [String text, double[] rect], with rect in frame-relative x, y, w, h.
     */
    volatile List<Object[]> trParts;              // القطع المترجمة بمستطيلاتها [نص, مستطيل]
    /**
     * Each entry is [start, length, ARGB colour], sent only when a single part is shown.
     */
    volatile List<int[]> trSpans;                 // مقاطع التلوين للقطعة المعروضة [s, l, لون]
    Srv srv;
    SharedPreferences sp;

}
