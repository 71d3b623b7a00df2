/*
 * An Android activity that hosts a play WebView, a control-page WebView and an optional sign-in
 * popup, and that stores settings from the control page in SharedPreferences. The control page
 * calls into Java through Bridge, whose JavascriptInterface methods run off the main thread: they
 * check their arguments, then post any view or pref work to the main-looper Handler h. Cap
 * receives base64 JPEG frames from the embedded page and completes the matching callback waiting
 * in caps. dispatchKeyEvent routes BACK through popup, edit mode, fullscreen, sign-in history and
 * the control page, in that order, and consumes every BACK event.
 */
package com.norviro.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

/** Activity wrapper + WebView host. */
public class Main extends Activity implements Ps.Ui {
  /**
   * Volatile so other threads see the current instance. onDestroy clears it only while it still
   * points at this activity, so a newer instance that has already set itself is not wiped.
   */
  static volatile Main INST;   // the running activity; cleared in onDestroy
  // prefs the control page may write through set()
  static final String[] KEYS = {"accepted", "device", "run", "ov_scale", "color", "ov_bg", "ov_opacity", "ov_mode",
      "pos", "font", "dim", "ov_logo", "sound", "ps_area", "lang", "tvk", "onb", "ov_dx", "ov_dy", "eng", "src",
      "ov_auto", "ov_bgs", "tvhq"};
  /**
   * key() accepts a name from either SECRET or OPEN; past that membership check, the shown code
   * stores both lists' values the same way.
   */
  static final String[] SECRET = {"k_azure","k_deepl","k_gemini","k_groq","k_openai","k_ai"};   // secrets only
  static final String[] OPEN = {"k_azure_rg","m_gemini","m_groq","m_openai","m_ai","u_ai"};   // region ids + model/url — openly stored

  WebView web, ui, pw;   // web = the PLAY WebView (capture/translate); ui = the control window; pw = the sign-in popup
  boolean webLoaded;           // the play page has been loaded at least once
  boolean mini;                // the control window is docked to a small rect
  // Collapsed-window rect from JS: window.mini(x,y,w,h)
  float[] mr = new float[4];
  boolean uiOn;                // control window is up
  boolean edit;                // taking the subtitle-position photo
  boolean loginMode;           // the play WebView is shown for signing in
  Ps ps;
  Srv srv;
  View full;                 // fullscreen custom view
  WebChromeClient.CustomViewCallback cb;
  AlertDialog pairDlg;
  /**
   * Bound to the main looper because JavascriptInterface calls arrive on a WebView background
   * thread, while views and WebViews must be touched on the main thread.
   */
  final Handler h = new Handler(Looper.getMainLooper());
  /**
   * Both are reset to "" when the source language changes and whenever the "run" pref is written.
   */
  String seen = "", sent = "";
  boolean firstRun;            // show agreement until accepted
  volatile boolean lgBusy;        // LG WebOS install running
  SharedPreferences sp;
  volatile String webHost = "";     // host of the page in the play WebView
  volatile String trText = "";      // text currently captured
  /**
   * Pending frame requests keyed by id. Cap.f removes the entry before answering, so each callback
   * fires at most once, and an unknown or repeated id is ignored.
   */
  final ConcurrentHashMap<String, ValueCallback<Bitmap>> caps = new ConcurrentHashMap<>();

  /**
   * Order matters: while ps reports live() and the menu is down, ps.key() gets first refusal on
   * every key. Only BACK ACTION_UP does work, but BACK downs are swallowed too, so the system
   * never finishes the activity on BACK.
   */
  @Override public boolean dispatchKeyEvent(KeyEvent event) {
    Ps p = ps;
    if (p != null && p.live() && !uiOn && ps.key(event)) return true;   // a live PS stream takes the keys while the menu is down
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      WebView popup = pw;
      if (popup != null) {
        if (popup.canGoBack()) pw.goBack(); else closeLogin();
        return true;
      }
    }
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
      if (edit) { setEdit(false); return true; }
      if (!uiOn) {
        if (full != null) {
          WebChromeClient.CustomViewCallback callback = cb;
          if (callback != null) { callback.onCustomViewHidden(); return true; }
        }
        if (loginMode && web.canGoBack()) { web.goBack(); return true; }
        back();
        return true;
      }
      // the control page handles BACK itself; if it doesn't, leave to the background
      ui.evaluateJavascript("window.onBack?onBack():false", r -> { if (!"true".equals(r)) moveTaskToBack(true); });
      return true;
    }
    if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) return true;   // swallow the BACK press itself
    return super.dispatchKeyEvent(event);
  }

  /**
   * Restarts the server if it was stopped, reapplies immersive mode and resumes the play WebView,
   * then refreshes the menu config if the menu is showing.
   */
  @Override protected void onResume() {
    super.onResume();
    Srv s = srv;
    if (s != null && !s.on) srv.start();
    immersive();
    web.onResume();
    if (uiOn) menuCfg();
  }

  @Override protected void onDestroy() {
    psMute(false);
    keep(false);
    if (INST == this) INST = null;
    super.onDestroy();
  }

  // show a message on the control page
  void say(String t) {
    // Posted because say() may be called from Bridge threads. JSONObject.quote turns t into a
    // quoted, escaped JS string literal, so quotes or newlines in t stay inside the argument.
    h.post(() -> {
      try { ui.evaluateJavascript("window.onSay&&onSay(" + JSONObject.quote(t) + ")", null); } catch (Throwable ignored) {}
    });
  }

  @Override public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);
    if (hasFocus) immersive();
  }

  /**
   * Example: clamp(1.5f, 0f, 1f) returns 1; clamp(-2f, 0f, 1f) returns 0.
   */
  static float clamp(float v, float lo, float hi) {
    if (v < lo) return lo;
    if (v > hi) return hi;
    return v;
  }

  // two RGB colours are close (squared distance under 60²)
  static boolean near(int a, int b) {
    // Channels are taken from bits 16–23, 8–15 and 0–7; alpha is ignored. Example: 0xFF0000
    // against 0xD00A0A gives 47² + 10² + 10² = 2409, which is under 3600, so they count as near.
    int dr = (a >> 16 & 0xff) - (b >> 16 & 0xff);
    int dg = (a >> 8 & 0xff) - (b >> 8 & 0xff);
    int db = (a & 0xff) - (b & 0xff);
    return dr * dr + dg * dg + db * db < 3600;
  }

  /**
   * A null key is looked up as "", so it only matches a request registered under "".
   */
  class Cap {   // JS → Java: the embedded page hands back a captured frame for the waiting callback
    @JavascriptInterface public void f(String k, String d) {
      ValueCallback<Bitmap> callback = caps.remove(k == null ? "" : k);
      if (callback == null) return;
      Bitmap b = null;
      try {
        // Only accept a JPEG data URL of bounded size, and only while the Xbox web host is loaded.
        if ("play.xbox.com".equals(webHost) && d != null && d.startsWith("data:image/jpeg;base64,") && d.length() < 8_000_000) {
          // 23 is the length of "data:image/jpeg;base64,", so only the base64 payload is decoded.
          byte[] y = Base64.decode(d.substring(23), Base64.DEFAULT);
          b = BitmapFactory.decodeByteArray(y, 0, y.length);
        }
      } catch (Throwable ignored) {}
      // Always called once the entry is removed. b stays null if the host or prefix check fails,
      // decoding throws, or BitmapFactory cannot decode the bytes.
      callback.onReceiveValue(b);
    }
  }

  class Bridge {   // JS → Java: control surface
    @JavascriptInterface public void pair(String id, String ok) {
      // answer the pairing request, then close the dialog on the UI thread
      if (srv != null && id != null) srv.answer(id, "1".equals(ok));
      h.post(() -> { if (pairDlg != null) try { pairDlg.dismiss(); } catch (Throwable ignored) {} });
    }
    @JavascriptInterface public String cfg() { return Main.this.cfg().toString(); }
    // first-run agreement: shown while this is the first run or the play page was never loaded
    @JavascriptInterface public String first() { return (firstRun || !webLoaded) ? "1" : "0"; }
    @JavascriptInterface public void accept() { sp.edit().putString("accepted", "1").apply(); }
    // store an engine key, region, model or URL — only names on the SECRET/OPEN lists
    @JavascriptInterface public void key(String k, String v) {
      // Values over 400 characters are dropped before the name is checked against SECRET and OPEN.
      if (k == null || v == null || v.length() > 400) return;
      boolean secret = java.util.Arrays.asList(SECRET).contains(k);
      boolean open = java.util.Arrays.asList(OPEN).contains(k);
      if (!secret && !open) return;
      String val = v.trim();
      // Runs after trim(), so leading or trailing line breaks are stripped and allowed; only inner
      // CR, LF or tab rejects the value.
      if (val.matches(".*[\\r\\n\\t].*")) return;   // single-line values only
      // the custom endpoint URL must begin with https://
      if (k.equals("u_ai") && val.length() > 0 && !val.startsWith("https://")) {
        say(T("الرابط لازم يبدأ بـ https://","URL must start with https://")); return;
      }
      // Model names must be 1–80 characters from letters, digits and . _ : / -; a bad name is
      // dropped silently with no message. An empty value is stored as-is.
      if (k.startsWith("m_") && val.length() > 0 && !val.matches("[A-Za-z0-9._:/-]{1,80}")) return;
      sp.edit().putString(k, val).apply();
      synchronized (Tr.CACHE) { Tr.CACHE.clear(); }                             // cached translations may come from the old key
      h.post(() -> { menuCfg(); });
    }
    // menu: test the saved engine/key for real — a sample line in, elapsed time + result out.
    @JavascriptInterface public void engTest() {
      // Runs on Tr.POOL so a network call does not block the JS thread. The result is posted back
      // through h to onEngT on the control page.
      Tr.POOL.submit(() -> {
        long t0 = System.currentTimeMillis();
        String msg;
        try {
          // "race" is tested with "ms"; a pinned engine tests itself.
          String e = str("eng","race").equals("race") ? "ms" : str("eng","race");
          String out = Tr.engine(e, "Press A to continue");
          msg = T("يشتغل ✓ ", "Works ✓ ") + (System.currentTimeMillis() - t0) + T(" ملي ثانية — ", " ms — ") + out;
        } catch (Throwable x) {
          String m = x.getMessage() == null ? "" : x.getMessage();
          // The exception message decides the text: exactly "nokey" means no key, a 401 or 403
          // anywhere in it means rejected, 429 means rate limited, and anything else, including a
          // null message, gives the generic failure.
          msg = m.equals("nokey") ? T("حط المفتاح أول واضغط احفظ", "Add the key first")
              : (m.contains("401") || m.contains("403")) ? T("المفتاح غلط أو ما له صلاحية", "Key rejected")
              : m.contains("429") ? T("الخدمة حدّتك مؤقتًا — جرّب بعد شوي", "Rate limited")
              : T("ما اشتغل — تأكد من المفتاح والإنترنت", "Failed — check key and internet");
        }
        final String r = msg;
        h.post(() -> ui.evaluateJavascript("window.onEngT&&onEngT(" + JSONObject.quote(r) + ")", null));
      });
    }
    // LG WebOS install: the control collects IP/PIN; the bundled NorviroLive.ipk is sent to the TV.
    @JavascriptInterface public void lgInstall(String ip, String pin) {
      // The IP must be 7–15 digits and dots and the PIN 4–12 letters or digits. Any call made
      // while lgBusy is set returns at once.
      if (ip == null || pin == null || !ip.matches("[0-9.]{7,15}") || !pin.matches("[A-Za-z0-9]{4,12}") || lgBusy) return;
      lgBusy = true;
      new Thread(() -> {
        byte[] ipk = null;
        try (InputStream in = getAssets().open("NorviroLive.ipk")) {
          ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[16384]; int n;
          while ((n = in.read(b)) > 0) out.write(b,0,n); ipk = out.toByteArray();
        } catch (Exception ignored) {}
        // WebOs.install reports progress through lgPost(false, …). Its returned string counts as
        // success only when empty, as the next line shows.
        String err = ipk == null ? "ملف تطبيق إل جي مو موجود داخل التطبيق" : WebOs.install(ip, pin, ipk, sp, msg -> lgPost(false, msg));
        // lgBusy is cleared before the final post, so a new install can start as soon as this
        // result goes out.
        lgBusy = false; lgPost(true, err.isEmpty() ? T("✓ انثبّت التطبيق على التلفزيون وانفتح","✓ Installed and opened on the TV") : err);
      }).start();
    }
    /**
     * Each check returns before the pref is stored, so an invalid value changes nothing. Keys
     * outside KEYS, null values and values over 40 characters are rejected first.
     */
    @JavascriptInterface public void set(String k, String v) {
      if (!Arrays.asList(KEYS).contains(k)) return;
      if (v == null || v.length() > 40) return;             // length cap for every pref
      if ((k.equals("color") || k.equals("ov_bg")) && !v.matches("#[0-9A-Fa-f]{6}")) return;   // 6-digit hex colours only
      if ((k.equals("ov_dx") || k.equals("ov_dy")) && !okD(v)) return;
      if (k.equals("eng") && !v.matches("race|ms|gg|azure|deepl|gemini|groq|openai|ai")) return;   // engine pin
      if ((k.equals("ov_auto") || k.equals("tvhq")) && !v.matches("0|1")) return;   // toggles — single digit only
      if (k.equals("ov_bgs")) {   // background size %, 50..200
        // Example: "150" is stored, while "250" or "abc" is dropped.
        try { int pct = Integer.parseInt(v); if (pct < 50 || pct > 200) return; } catch (Exception e) { return; }
      }
      if (k.equals("src") && !v.matches("en|ja|ko|zh|fr|de|es|it|pt|tr")) return;   // source-language whitelist
      if (k.equals("device") && !v.matches("xb|ps|cap")) return;                    // capture-device whitelist (cap = on-phone camera)
      // Request code 77 asks for the camera. The "cap" value is stored whether or not the
      // permission is later granted.
      if (k.equals("device") && v.equals("cap") && checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 77);   // camera mode → ask for the permission now
      if (k.equals("device")) try { ps.stop(); } catch (Throwable ignored) {}                  // leaving a source stops the PS link
      if (k.equals("eng")) { Tr.ENG = v; synchronized (Tr.CACHE) { Tr.CACHE.clear(); } }   // new engine → drop cached lines
      // Only a real change clears Tr.CACHE and, on the main thread, builds a new recognizer and
      // resets seen and sent.
      if (k.equals("src") && !v.equals(Tr.SRC)) {   // new source language → new recognizer, fresh state
          Tr.SRC = v; synchronized (Tr.CACHE) { Tr.CACHE.clear(); }
          h.post(() -> { newRec(); seen = ""; sent = ""; });
      }
      // Runs before the value is written to prefs.
      if (k.startsWith("ov_") || k.equals("font") || k.equals("color")) preview();
      sp.edit().putString(k, v).apply();
      h.post(() -> {
        // Writing "run" resets the dedupe strings; any value other than "1" also clears the
        // overlay and trText.
        if (k.equals("run")) { seen = ""; sent = ""; if (!"1".equals(v)) { showOv(""); trText = ""; } }   // reset on every start/stop
        // Style, dim, overlay placement and sound are all reapplied after every accepted set,
        // whatever the key.
        applyStyle(); applyDim(); placeOv(); sound();
        if (srv != null) srv.bump();
      });
    }
    // a non-empty page id keeps the control window up
    @JavascriptInterface public void page(String id) { h.post(() -> uiVisible(id != null && id.length() > 0)); }
    @JavascriptInterface public void play() { h.post(() -> {
      if (isPs()) ps.connect(); else loadWeb();
      sp.edit().putString("run","1").apply(); menuCfg();   // the menu Play button also starts translating
    }); }
    @JavascriptInterface public void psStop() { h.post(Main.this::stopAll); }
    @JavascriptInterface public void stop() { h.post(Main.this::stopAll); }
    // PS link controls: find consoles, sign in, pair with a PIN, forget the saved pairing.
    @JavascriptInterface public void psFind() { h.post(() -> ps.find()); }
    @JavascriptInterface public void psSignIn() { h.post(Main.this::psLogin); }
    @JavascriptInterface public void psPair(String host, String pin, boolean ps5) { h.post(() -> ps.register(host, pin, ps5)); }
    @JavascriptInterface public void psForget() { h.post(() -> { ps.stop(); ps.forget(); menuCfg(); }); }
    // the page sends its dock rect; the window docks to it only while something is live
    @JavascriptInterface public void mini(float x, float y, float w, float hh) { h.post(() -> {
      if (!uiOn) return;   // late update after the menu was dismissed — never re-dock
      boolean on = w > 4 && (isPs() ? ps.live() : webLoaded);
      mr[0]=x; mr[1]=y; mr[2]=w; mr[3]=hh;
      mini = on; layWeb(); }); }
    // stream starts the feed behind the menu; full shows it without the menu
    @JavascriptInterface public void stream() { h.post(() -> { if (isPs()) ps.connect(); else loadWeb(); menuCfg(); }); }
    /**
     * Same start as stream(), but it also leaves sign-in mode and hides the menu so the feed fills
     * the screen.
     */
    @JavascriptInterface public void full() { h.post(() -> { if (isPs()) ps.connect(); else loadWeb(); loginMode = false; uiVisible(false); immersive(); }); }
    @JavascriptInterface public void login() { h.post(() -> { loadWeb(); loginMode = true; uiVisible(false); }); }
    // menu links → browser; only https links to the listed hosts are opened
    @JavascriptInterface public void open(String u) { h.post(() -> {
      // matches() must fit the whole string, so a listed host with a path made only of the allowed
      // characters opens; a fragment, another scheme or an unlisted host is dropped.
      if (u == null || !u.matches("https://(app\\.vendor\\.example|vendor\\.example|mirror\\.vendor\\.example|ko-fi\\.com|f-droid\\.org|play\\.google\\.com|github\\.com|discord\\.com|x\\.com|chromewebstore\\.google\\.com)(/[A-Za-z0-9_./?=&%-]*)?")) return;
      try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); } catch (Throwable ignored) {}
    }); }
    // exit button: move the app to the background
    @JavascriptInterface public void exit() { h.post(() -> moveTaskToBack(true)); }
    // drag-translate: hide the menu and enter position-edit mode
    @JavascriptInterface public void edit() { h.post(() -> {
      // Unless in Ps mode, the play page is loaded before position-edit mode starts.
      uiVisible(false); if (!isPs()) loadWeb(); setEdit(true); }); }
    // menu update button: a manual check
    @JavascriptInterface public void update(String manual) { checkUpdate(true); }
    @JavascriptInterface public void install() { h.post(Main.this::install); }
  }
}
