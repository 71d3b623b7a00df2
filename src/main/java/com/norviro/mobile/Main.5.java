/*
 * Runs the main screen: it places the web stream view, the PS video view, the HTML UI page and the
 * subtitle overlay inside one root FrameLayout, and keeps their sizes in step with the UI and
 * mini-preview state. Settings are read from SharedPreferences and pushed to the page as JSON
 * through evaluateJavascript. Translation results arrive in the volatile trText, trSpans, txtH and
 * trRect fields. showOv posts to the main thread and then runs applyStyle before placeOv, because
 * placeOv measures the box at the text size applyStyle has just set. Any change to uiOn, mini or
 * mr must be followed by layWeb.
 */
package com.norviro.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;

public class Main extends Activity implements Ps.Ui {
    SharedPreferences sp;
    WebView web;
    // secrets: the page only learns whether each one is set
    static final String[] SECRET = { "k_azure", "k_deepl", "k_gemini", "k_groq", "k_openai", "k_ai" };
    // plain settings, handed to the page as they are
    static final String[] OPEN = { "k_azure_rg", "m_gemini", "m_groq", "m_openai", "m_ai", "u_ai" };

    Srv srv;

    boolean edit;   // area-editing mode
    boolean mini;   // the game is shown scaled into the mini rectangle
    float bx, by, bw, bh;   // box rectangle as fractions of the root size
    FrameLayout root, psFrame;
    TextView box, ov;
    WebView ui;          // the HTML UI screens
    JSONObject upd;      // update info passed to the page
    boolean uiOn;
    Button fab;
    LinearLayout fabBox;
    boolean kept;   // keep-alive on?
    String seen = "", sent = "";
    String ovText = "";   // current overlay text
    volatile String trText = "";   // latest translated line
    /** Colour spans of the latest translated line (start, length, colour). */
    volatile List<int[]> trSpans;
    volatile double txtH;   // height of the caught text, as a fraction of the frame height
    volatile double[] trRect; // where the line was on the game (x,y,w,h), normalized
    /** Mini rectangle on the phone (x,y,w,h) in dp. */
    float[] mr = new float[4];
    View full;     // web video fullscreen view
    WebChromeClient.CustomViewCallback cb;
    final Handler h = new Handler(Looper.getMainLooper());

    float dn = 1.0F;   // display density


    boolean loginMode, playing;
    boolean webLoaded;
    Ps ps;

/**
 * Lays out the surfaces for the current mode. The web branch always returns early, so the code
 * after it runs only for a PS stream.
 */
void layWeb() {
    if (!isPs()) {
        // Web stream: park the PS frame at 1x1, the web view carries the video.
        FrameLayout.LayoutParams pp = (FrameLayout.LayoutParams) psFrame.getLayoutParams();
        pp.gravity = Gravity.TOP | Gravity.LEFT;
        pp.leftMargin = 0; pp.topMargin = 0;
        pp.width = 1; pp.height = 1;
        psFrame.setLayoutParams(pp);
        int W = root.getWidth(), H = root.getHeight();
        // Login keeps the current screen shape; otherwise the page is laid out landscape.
        boolean uiW = loginMode && !uiOn;
        // Outside login the page always gets the long side as its width. A 1080x1920 portrait root
        // gives a 1920x1080 page.
        int wW = uiW ? W : Math.max(W, H);
        int wH = uiW ? H : Math.min(W, H);
        FrameLayout.LayoutParams wp = (FrameLayout.LayoutParams) web.getLayoutParams();
        // Layout params are reset only when the root has been measured and something differs,
        // which avoids a relayout on every call.
        if (wW > 10 && (wp.width != wW || wp.height != wH || wp.leftMargin != 0 || wp.topMargin != 0)) {
            wp.gravity = Gravity.TOP | Gravity.LEFT;
            wp.leftMargin = 0; wp.topMargin = 0;
            wp.width = wW; wp.height = wH;
            web.setLayoutParams(wp);
        }
        web.setPivotX(0); web.setPivotY(0);
        // Mini preview: scale the page to fit the mini rectangle, centred in it.
        boolean uiEdit = uiOn && mini && mr[2] > 4f && wW > 10 && wH > 10;
        if (uiEdit) {
            float rawW = mr[2] * dn, rawH = mr[3] * dn;
            // Worked example: mr = {10,20,200,112} dp with dn = 2 gives rawW = 400 and rawH = 224.
            // A 1920x1080 page then scales by min(0.2083, 0.2074) = 0.2074. It lands at x = 20 +
            // (400 - 398.2) / 2 ≈ 20.9 and y = 40.
            float editScale = Math.min(rawW / wW, rawH / wH);
            web.setScaleX(editScale);
            web.setScaleY(editScale);
            float centeredX = mr[0] * dn + (rawW - wW * editScale) / 2f;
            float centeredY = mr[1] * dn + (rawH - wH * editScale) / 2f;
            web.setTranslationX(centeredX);
            web.setTranslationY(centeredY);
            zOrder(); return;
        }
        web.setScaleX(1f); web.setScaleY(1f);
        web.setTranslationX(0); web.setTranslationY(0);
        zOrder();
        return;
    }
    // PS stream: park the other surface at 1x1 and size the video view.
    View psVid = isPs() ? (View) web : psFrame;
    FrameLayout.LayoutParams psp = (FrameLayout.LayoutParams) psVid.getLayoutParams();
    psp.gravity = Gravity.TOP | Gravity.LEFT;
    psp.leftMargin = 0; psp.topMargin = 0; psp.width = 1; psp.height = 1;
    psVid.setLayoutParams(psp);
    View front = sv();
    FrameLayout.LayoutParams fp = (FrameLayout.LayoutParams) front.getLayoutParams();
    fp.gravity = Gravity.TOP | Gravity.LEFT;
    if (uiOn && mini && mr[2] > 4f) {                        // shrink into the mini rectangle
        fp.leftMargin   = Math.round(mr[0] * dn);
        fp.topMargin    = Math.round(mr[1] * dn);
        fp.width        = Math.round(mr[2] * dn);
        fp.height       = Math.round(mr[3] * dn);
    } else if (uiOn && isPs()) {                            // UI on top: park the video at 1x1
        fp.leftMargin = 0; fp.topMargin = 0; fp.width = 1; fp.height = 1;
    } else {                                                // full screen
        // A width and height of -1 is MATCH_PARENT.
        fp.leftMargin = 0; fp.topMargin = 0; fp.width = -1; fp.height = -1;
    }
    front.setLayoutParams(fp);
    zOrder();
    // fit is posted so that it runs after the new layout params have taken effect.
    h.post(Main.this::fit);
}

/** Turns the keep-alive on or off. */
void keep(boolean on) {
    // Repeated calls with the same state do nothing, so the permission check and Keep.on run only
    // on a change.
    if (on == kept) return;
    kept = on;
    // Ask for the notification permission only once (Android 13+).
    if (on && Build.VERSION.SDK_INT >= 33
            && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED && !sp.contains("np")) {
        // The "np" flag is written before the request. If the user denies or dismisses the prompt,
        // it is not shown again.
        sp.edit().putString("np", "1").apply();
        try { requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 9); }
        catch (Throwable ignored) {}
    }
    Keep.on(this, on);
}

void stopAll() {
    // Tears the session down in a fixed order: sound, keep-alive, the saved run flag, caught text
    // and overlay, then the stream, the fullscreen video, the layout and the menu.
    psMute(false);
    keep(false);
    sp.edit().putString("run", "0").apply();
    seen = ""; sent = "";
    trText = "";
    showOv("");
    // Stop the active engine and keep a reopenable web URL (PS stores none).
    if (isPs()) { try { ps.stop(); } catch (Throwable ig) {} }
    else if (webLoaded) {
        String shown = web.getUrl();
        // Only a remote-play URL under this prefix with more than one character after it is kept
        // for reopening. Other pages are dropped.
        if (shown != null && shown.startsWith("https://play.xbox.com/remoteplay/") && shown.length() > 34)
            sp.edit().putString("url", shown).apply();
        // Loading about:blank stops the web stream without destroying the WebView.
        web.loadUrl("about:blank");
        webLoaded = false; playing = false;
    }
    // Leaves web video fullscreen if it was open.
    if (full != null && cb != null) { try { cb.onCustomViewHidden(); } catch (Throwable ig) {} }
    mini = false;
    layWeb();
    menuCfg();
}

/** Back to the home page of the UI. */
void back() {
    uiVisible(true);
    menu("home");
}

/** Sends the settings to the UI page and opens the given page. */
void menu(final String page) {
    // The JavaScript runs in a posted Runnable on the main Looper, because WebView calls must run
    // on the UI thread. Each hook is guarded with window.onX&& so a page without it does not
    // throw.
    h.post(new Runnable() { public void run() {
        ui.evaluateJavascript("window.onCfg&&onCfg("+cfg().toString()+")"
                + ";window.onPage&&onPage("+JSONObject.quote(page)+")", null);
        if (upd != null) ui.evaluateJavascript("window.onUpd&&onUpd("+upd.toString()+")", null);
    }});
}

/** Shows or hides the HTML UI. */
void uiVisible(boolean home) {
    // Opening the home page also ends login mode. Hiding the UI leaves loginMode as it is, so the
    // fab reads Done and the orientation stays USER.
    uiOn = home;
    if (home) loginMode = false;
    setRequestedOrientation(uiOn||loginMode ? ActivityInfo.SCREEN_ORIENTATION_USER
                                          : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    ui.setVisibility(uiOn ? android.view.View.VISIBLE : android.view.View.GONE);
    fabBox.setVisibility(uiOn ? android.view.View.GONE : android.view.View.VISIBLE);
    if (home) ctlShow(false);
    // The fab label priority is Save area while editing, then Done in login, then Back.
    fab.setText(edit ? T("حفظ المكان", "Save area") : (loginMode ? T("تم", "Done") : T("رجوع", "Back")));
    if (home) { ui.requestFocus(); ov.setVisibility(android.view.View.GONE); layWeb(); }
    else { mini = false; layWeb(); sv().requestFocus(); kick(); }
}

/**
 * Builds the settings object for the page. Each stored value is sent as a string with the same
 * default the rest of this activity uses. Any JSON error stops filling the object, and it is
 * returned partly filled.
 */
JSONObject cfg() {
    JSONObject o = new JSONObject();
    try {
        o.put("accepted", str("accepted", "0"));
        o.put("device", str("device", ""));
        o.put("run", str("run", "0"));
        o.put("ov_scale", str("ov_scale", "100"));
        o.put("eng", str("eng", "race"));
        o.put("src", str("src", "en"));
        o.put("ov_auto", str("ov_auto", "0"));
        o.put("tvhq", str("tvhq", "0"));
        o.put("tvurl", "http://" + myIp() + ":8765");
        o.put("ov_bgs", str("ov_bgs", "100"));
        JSONObject kh = new JSONObject();   // secrets → booleans only
        // The secret keys themselves never reach the page. "k_openai" becomes true only when a
        // non-empty value is stored.
        for (String k: SECRET) kh.put(k, str(k, "").length() > 0);
        for (String k: OPEN) kh.put(k, str(k, ""));
        o.put("kh", kh);
        o.put("ov_dx", String.valueOf(dv("ov_dx")));
        o.put("ov_dy", String.valueOf(dv("ov_dy")));
        o.put("color", str("color", "#FFE9A8"));
        o.put("ov_bg", str("ov_bg", "#0d1828"));
        o.put("ov_opacity", str("ov_opacity", "90"));
        o.put("ov_mode", str("ov_mode", "box"));
        o.put("pos", pos());
        o.put("font", str("font", "Cairo"));
        o.put("dim", str("dim", "0"));
        o.put("version", version());
        o.put("ov_logo", str("ov_logo", "1"));
        o.put("sound", str("sound", "0"));
        // Each PS flag is "0" while ps is null.
        o.put("ps", ps != null && ps.connected ? "1" : "0");
        o.put("ps_live", ps != null && ps.live() ? "1" : "0");
        o.put("ps_signed", ps != null && ps.signed() ? "1" : "0");
        o.put("ps_paired", ps != null && ps.paired() ? "1" : "0");
        o.put("ps_name", str("ps_name", ""));
        o.put("ps_host", str("ps_host", ""));
        o.put("ps_state", ps != null ? ps.state : "idle");
        o.put("web", webLoaded ? "1" : "0");
        o.put("lang", str("lang", "ar"));
        o.put("tvk", str("tvk", ""));
        o.put("onb", str("onb", "0"));
        o.put("tr", trText);
        o.put("ps_area", str("ps_area", "half"));
        o.put("ps_ok", Build.VERSION.SDK_INT >= 29 ? "1" : "0");
        o.put("ip", myIp());
        o.put("tv", srv != null && srv.tvOn() ? "1" : "0");
        o.put("srv", srv != null && srv.on ? "1" : "0");
    } catch (Exception ignored) {}
    return o;
}

/** App version name ("" if unknown). */
String version() {
    try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionName; }
    catch (Exception e) { return ""; }
}

/** App version code (0 if unknown). */
long code() {
    try { return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode; }
    catch (Exception e) { return 0; }
}

/** Bundled font (assets/fonts/<Name>.ttf), or the bold system font. Cached. */
final Map<String, Typeface> fonts = new HashMap<>();
Typeface face() {
    String f = str("font", "Cairo");
    // The letters-only check keeps a stored name from forming another asset path. "sys", an empty
    // name or a name with digits falls back to the bold system font.
    if ("sys".equals(f) || !f.matches("[A-Za-z]+")) return Typeface.DEFAULT_BOLD;
    Typeface tf = fonts.get(f);
    if (tf != null) return tf;
    try { tf = Typeface.createFromAsset(getAssets(), "fonts/" + f + ".ttf"); }
    catch (Throwable t) { tf = Typeface.DEFAULT_BOLD; }
    // Failed loads are cached too, as DEFAULT_BOLD, so a missing asset is tried only once per
    // name.
    fonts.put(f, tf);
    return tf;
}

int parse(String hex, int dflt) {
    try { return Color.parseColor(hex); } catch (Exception e) { return dflt; }
}

/** Apply color/font/BG/opacity/size to the live overlay box. */
void applyStyle() {
    int tc = parse(str("color", "#FFE9A8"), 0xFFFFE9A8);
    int bg = parse(str("ov_bg", "#0d1828"), 0xFF0d1828);
    // Opacity is clamped to 20..100. A non-number becomes 90.
    int op; try { op = Math.max(20, Math.min(100, Integer.parseInt(str("ov_opacity", "90")))); }
            catch (Exception e) { op = 90; }
    ov.setTextColor(tc);
    ov.setTypeface(face(), Typeface.BOLD);
    if ("game".equals(str("ov_mode", "box"))) {                       // game style: no background,
        ov.setBackground(null);                                    // black halo around the text
        ov.setShadowLayer(8, 0, 0, 0xFF000000);
    } else {                                                       // box style: rounded plate
        GradientDrawable gd = new GradientDrawable();
        // 90 % becomes round(229.5) = 230 alpha. It replaces the colour's own alpha byte, so the
        // ov_bg alpha is ignored.
        int a = Math.round(op * 255 / 100.0f);
        gd.setColor((a << 24) | (bg & 0x00FFFFFF));
        gd.setCornerRadius(18);
        ov.setBackground(gd);
        ov.setShadowLayer(0, 0, 0, 0);
    }
    if (root.getHeight() > 0) root.getHeight();
    int sz;
    try { sz = Integer.parseInt(str("ov_scale", "100")); } catch (Exception e) { sz = 100; }
    float f; float floor;
    // Auto size follows the caught line's height: txtH 0.03 on a 1000 px frame gives 30 px, with a
    // floor of 12. It is not used for custom placement or before any line is known.
    if ("1".equals(str("ov_auto", "0")) && !"custom".equals(pos()) && txtH > 0) {
        f = (float) txtH * (float) frame()[3];
        floor = 12f;
    } else {
        // Manual size is 3.4 % of the frame height times ov_scale, clamped to 0.5..2.5. On a 1000
        // px frame, 100 gives 34 px and 300 gives 85 px.
        f = frame()[3] * 0.034f * Math.max(0.5f, Math.min(2.5f, sz / 100.0f));
        floor = 14f;
    }
    f = Math.max(floor, f);
    ov.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
    // Padding scales with the text size and the background scale.
    float bm = bgs();
    // With f = 34 and a scale of 1.0, the padding is 20 px left and right and 9 px top and bottom.
    ov.setPadding(Math.round(f * 0.6f * bm), Math.round(f * 0.25f * bm),
                       Math.round(f * 0.6f * bm), Math.round(f * 0.25f * bm));
}

    void applyDim() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // 0.02 is near-black for the dimmed mode.
        lp.screenBrightness = "1".equals(str("dim", "0")) ? 0.02f : -1f; // -1 restores the user's brightness
        getWindow().setAttributes(lp);
    }

/**
 * Same condition as the auto branch in applyStyle.
 */
boolean autoFont() { return "1".equals(str("ov_auto", "0")) && !"custom".equals(pos()) && txtH > 0; }
/** Background scale (50..200 %) as a factor. */
float bgs() {
    // "300" clamps to 2.0. A non-number gives 1.0.
    int p; try { p = Integer.parseInt(str("ov_bgs", "100")); } catch (Exception e) { p = 100; }
    int s = Math.max(50, Math.min(200, p));
    return s / 100f;
}

/** Subtitle geometry and dimensions */
void placeOv() {
    int W = root.getWidth(), H = root.getHeight();
    // The root has not been laid out yet, so there is nothing to place against.
    if (W < 10) return;
    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ov.getLayoutParams();
    float[] fr = frame(); double[] tr = trRect; String pos = pos(); boolean cust = "custom".equals(pos);
    // The box may use 72 % of the frame width, but never less than 200 px. A 1000 px frame gives
    // 720, and a 200 px frame gives 200.
    int maxW = Math.max(200, Math.round(fr[2] * 0.72f));
    // Do not keep a previously measured size; the box is measured again.
    ov.setMaxWidth(maxW); ov.setMinHeight(0); ov.setMinWidth(0);
    lp.width = FrameLayout.LayoutParams.WRAP_CONTENT; lp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
    lp.gravity = Gravity.TOP | Gravity.LEFT; lp.bottomMargin = 0;
    ov.measure(View.MeasureSpec.makeMeasureSpec(maxW, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(H, View.MeasureSpec.AT_MOST));
    int ow = ov.getMeasuredWidth(), oh = ov.getMeasuredHeight();
    // "over" with a box: grow the box to cover the original line.
    if ("over".equals(pos) && !cust && tr != null && !"game".equals(str("ov_mode", "box"))) {
        float pad = ov.getTextSize(), bm = bgs();
        // The box grows to cover the original line plus padding, but stays within maxW and the
        // root height.
        int w = Math.min(maxW, Math.max(ow, Math.round(((float) tr[2] * fr[2] + pad * 0.6f) * bm)));
        int h = Math.min(H, Math.max(oh, Math.round(((float) tr[3] * fr[3] + pad * 0.4f) * bm)));
        if (w != ow || h != oh) {
            ov.setMinWidth(w); ov.setMinHeight(h);
            lp.width = w; lp.height = h; ow = w; oh = h;
        }
    }
    float cx, top;
    if (!cust && tr != null) {
        cx = (float) (fr[0] + (tr[0] + tr[2] / 2) * fr[2]);
        float lineTop = (float) (fr[1] + tr[1] * fr[3]);
        // "above": the box ends just above the line; otherwise it is centred on the line.
        float gap = 6f, off = (float) (tr[3] * fr[3]);
        // Example frame {0,0,1920,1080} and line {0.25,0.8,0.5,0.05} give cx = 960, lineTop = 864
        // and off = 54. A box 60 px tall is centred at top = 864 + 27 - 30 = 861.
        if ("above".equals(pos)) top = lineTop - oh - gap; else top = lineTop + off / 2 - oh / 2f;
    } else {                                                       // custom or no line known
        // With no line known, the box is centred at 82 % down the frame.
        cx = fr[0] + fr[2] / 2f; top = fr[1] + fr[3] * 0.82f - oh / 2f;
    }
    // The margins are clamped so the untranslated box stays inside the root.
    lp.leftMargin = Math.max(0, Math.min(W - ow, Math.round(cx - ow / 2f)));
    lp.topMargin = Math.max(0, Math.min(H - oh, Math.round(top)));
    ov.setLayoutParams(lp);
    // The custom offsets are percents of the root: ov_dx 5 on a 2000 px root shifts the box 100
    // px. The translation is applied after the clamp, so it can move the box past the edges.
    float dx = cust ? dv("ov_dx") * W / 100f : 0, dy = cust ? dv("ov_dy") * H / 100f : 0;
    ov.setTranslationX(dx);               // custom: shift the finished box
    ov.setTranslationY(dy);
}

void showOv(final String text) {
    h.post(new Runnable() { public void run() {
        ovText = text == null ? "" : text;
        try { ui.evaluateJavascript("window.onTr&&onTr("+JSONObject.quote(ovText)+")", null); } catch (Throwable ig) {}
        // The page is told of the text even when the overlay stays hidden, while the UI is open,
        // area editing is on or the TV view is active.
        if (ovText.length() == 0 || uiOn || edit
                || (srv != null && srv.tvOn())) { ov.setVisibility(View.GONE); return; } // hidden while the TV view is on
        applyStyle();
        // Style tags and icons, then the colour spans of the translated line.
        CharSequence out = Icons.spans(Book.style(ovText), ov.getTextSize());
        List<int[]> spans = trSpans;
        // The colour spans are used only while the shown text is the latest translated line. Any
        // span that runs past the styled text is skipped.
        if (spans != null && !spans.isEmpty() && ovText.equals(trText)) {
            SpannableStringBuilder sb = new SpannableStringBuilder(out);
            for (int[] s : spans) if (s[0] >= 0 && s[0] + s[1] <= sb.length())
                sb.setSpan(new ForegroundColorSpan(s[2]), s[0], s[0] + s[1],
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out = sb;
        }
        ov.setText(out);
        placeOv();                                             // size and position
        ov.setVisibility(View.VISIBLE);
    }});
}

    /**
     * Sizes the editing box from its fractional rectangle. Its label is 30 % of the box height,
     * and never under 16 px.
     */
    void place() {
        int W = root.getWidth(), H = root.getHeight();
        if (W < 10) return;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) box.getLayoutParams();
        lp.width = Math.round(bw * W); lp.height = Math.round(bh * H);
        lp.leftMargin = Math.round(bx * W); lp.topMargin = Math.round(by * H); lp.gravity = Gravity.TOP | Gravity.LEFT;
        box.setLayoutParams(lp);
        box.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.max(16f, lp.height * 0.30f));
    }

}
