/*
 * Runs an Activity that shows web pages and, on a timer, reads on-screen text with on-device ML
 * Kit OCR. The `loop` runnable re-posts itself on the main-thread handler `h`. Each tick chooses
 * between capturing through the page (`ocrJs`) and `ocr()`. `ocrJs` calls `grabJs`, which stores a
 * callback in `caps` under a fresh id and asks the injected `__llcap` script for a JPEG. The
 * script answers through `LLV.f` with the same id, or a 3 s timeout delivers null. The `ocrBusy`
 * flag keeps one capture or recognition in flight at a time, and `newRec` swaps the recogniser
 * that `ocrJs` feeds.
 */
package com.norviro.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.TextRecognizer;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import org.json.JSONObject;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageView;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.PixelCopy;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import android.annotation.SuppressLint;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.Manifest;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.graphics.Canvas;
import android.view.Surface;
import android.view.ViewGroup;
import java.util.Comparator;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.widget.Toast;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import android.view.KeyEvent;

/**
 * Activity wrapper + WebView host.
 * Main screen: the stream surface, the overlaid controls and the local menu view.
 * State here is shared between runnables posted on `h` and callbacks from other threads; the
 * fields read from several threads are declared volatile so each write is visible to later reads.
 */
public class Main extends Activity implements Ps.Ui {

    // ── config ──
    static final String SITE = "https://site.example/mobile/";
    static final String HOME = "https://www.xbox.com/play/consoles";

    /** Injected into the stream page: keeps the page "visible", offers a virtual gamepad while
     *  no real one is connected, filters messages on the "input" data channel, prefers H.264,
     *  and defines __llcap(), which answers a captured frame through LLV.f. */
    static final String JS = "(function(){if(window.__llk)return;window.__llk=1;try{var D=Document.prototype;var d=function(o,k,v){try{Object.defineProperty(o,k,{configurable:true,get:function(){return v}})}catch(e){}};d(D,'hidden',false);d(D,'webkitHidden',false);d(D,'visibilityState','visible');D.hasFocus=function(){return true};var st=function(e){if(e.target===window||e.target===document)e.stopImmediatePropagation()};['visibilitychange','webkitvisibilitychange','blur','freeze'].forEach(function(t){window.addEventListener(t,st,true);document.addEventListener(t,st,true)})}catch(e){}try{var N=navigator,og=N.getGamepads?N.getGamepads.bind(N):function(){return[]};var B=[];for(var i=0;i<17;i++)B.push({pressed:false,touched:false,value:0});var F={id:'Xbox Wireless Controller (STANDARD GAMEPAD Vendor: 045e Product: 0b13)',index:0,connected:true,mapping:'standard',axes:[0,0,0,0],buttons:B,vibrationActuator:null,hapticActuators:[]};Object.defineProperty(F,'timestamp',{get:function(){return performance.now()}});var real=function(){var r=og();for(var i=0;i<r.length;i++)if(r[i])return r;return null};N.getGamepads=function(){return real()||[F,null,null,null]};var fire=function(){if(real())return;try{var e=new Event('gamepadconnected');Object.defineProperty(e,'gamepad',{value:F});window.dispatchEvent(e)}catch(x){}};setTimeout(fire,300);document.addEventListener('DOMContentLoaded',fire)}catch(e){}try{var CP=window.RTCPeerConnection&&RTCPeerConnection.prototype;if(CP&&CP.createDataChannel&&!CP.__lli){CP.__lli=1;var oc=CP.createDataChannel;CP.createDataChannel=function(lb){var ch=oc.apply(this,arguments);try{if(String(lb).toLowerCase()==='input'){var os=ch.send;ch.send=function(d){try{var u=d instanceof ArrayBuffer?new Uint8Array(d):(ArrayBuffer.isView(d)?new Uint8Array(d.buffer,d.byteOffset,d.byteLength):null);if(u&&u.length>=14){var rt=u[0]|(u[1]<<8);if((rt&2)&&!(rt&~3)){if(rt===2)return;var o=15+28*u[14];if(o<u.length&&o+1+23*u[o]===u.length){var nu=new Uint8Array(o);nu.set(u.subarray(0,o));var nr=rt&~2;nu[0]=nr&255;nu[1]=nr>>8;return os.call(ch,nu.buffer)}}}}catch(e){}return os.apply(ch,arguments)}}}catch(e){}return ch}}}catch(e){}try{var H=function(c){var a=[],b=[];c.forEach(function(x){(/h264/i.test(x.mimeType)?a:b).push(x)});return a.concat(b)};var TP=window.RTCRtpTransceiver&&RTCRtpTransceiver.prototype;if(TP&&TP.setCodecPreferences&&!TP.__ll){TP.__ll=1;var os=TP.setCodecPreferences;TP.setCodecPreferences=function(c){try{c=H(c)}catch(e){}return os.call(this,c)}}var PP=window.RTCPeerConnection&&RTCPeerConnection.prototype;if(PP&&PP.addTransceiver&&!PP.__ll){PP.__ll=1;var oa=PP.addTransceiver;PP.addTransceiver=function(k){var t=oa.apply(this,arguments);try{if((k==='video'||(k&&k.kind==='video'))&&t.setCodecPreferences&&RTCRtpReceiver.getCapabilities){t.setCodecPreferences(H(RTCRtpReceiver.getCapabilities('video').codecs))}}catch(e){}return t}}}catch(e){}window.__llcap=function(id,x,y,w,h,full){var no=function(){try{LLV.f(id,'')}catch(e){}};try{var v=document.querySelector('video');var tr=v&&v.srcObject&&v.srcObject.getVideoTracks?v.srcObject.getVideoTracks()[0]:null;if(!tr){no();return}var go=function(src,W,H){var sx=full?0:x*W,sy=full?0:y*H,sw=full?W:w*W,sh=full?H:h*H,k=full?Math.min(1,1280/W):Math.min(1,1400/Math.max(1,sw));var c=document.createElement('canvas');c.width=Math.max(1,Math.round(sw*k));c.height=Math.max(1,Math.round(sh*k));c.getContext('2d').drawImage(src,sx,sy,sw,sh,0,0,c.width,c.height);LLV.f(id,c.toDataURL('image/jpeg',0.85))};var vf=function(){if(v.videoWidth)go(v,v.videoWidth,v.videoHeight);else no()};if(window.ImageCapture){new ImageCapture(tr).grabFrame().then(function(b){go(b,b.width,b.height);try{b.close()}catch(e){}},vf)}else vf()}catch(e){no()}};})();";

    static final String PREV = "\u0647\u0646\u0627 \u062a\u0637\u0644\u0639 \u0627\u0644\u062a\u0631\u062c\u0645\u0629 \u2014 \u0639\u062f\u0651\u0644 \u0627\u0644\u062d\u062c\u0645 \u0648\u0627\u0644\u0645\u0643\u0627\u0646";

    /**
     * Controller button labels such as [A], (X), L1 or RB.
     * Matches one to four letters, digits or spaces in square brackets ("[A]", "[L 1]"), one or
     * two in parentheses ("(X)"), or a bare shoulder, trigger or stick name as a whole word.
     */
    static final Pattern BTN = Pattern.compile(
            "\\[[A-Za-z0-9 ]{1,4}\\]|\\((?:[A-Za-z0-9]{1,2})\\)|"
                    + "\\b(?:L1|L2|L3|R1|R2|R3|LB|RB|LT|RT|LS|RS)\\b");

    /**
     * Set to this at the start of onCreate; volatile makes that write visible to any other thread
     * that reads the field.
     * The static glyph method reads this to learn the active layout. onDestroy clears it only
     * while it still points at this activity, so a newer instance that has already set itself is
     * not wiped.
     */
    static volatile Main INST;   // the running activity; cleared in onDestroy

    SharedPreferences sp;

    volatile double[] trRect; // where the line was on the game (x,y,w,h), normalized

    /**
     * The translation box as fractions of the LW and LH sizes; it is saved to preferences under
     * the same names.
     */
    float bh;
    TextView box;
    float bw;
    /**
     * Box position and size as fractions of the target view, so bx 0.25 on a view drawn 1000 px
     * wide starts 250 px in; written to preferences when edit mode ends.
     */
    float bx;
    float by;
    WebChromeClient.CustomViewCallback cb;
    LinearLayout ctl;
    /**
     * edit and uiOn each keep the controls hidden in ctlShow; mini together with uiOn lifts the
     * active stream surface above the menu in zOrder.
     */
    boolean edit;      // box position edit
    Button fab;
    LinearLayout fabBox;
    /**
     * full holds the view passed to onShowCustomView, and cb holds its callback; full is null
     * while no fullscreen view is attached.
     */
    View full;     // web video fullscreen view
    TextView hint;
    boolean kept;   // keep-alive on?
    volatile List<Object[]> lastBlocks;  // last capture: text blocks with their rects
    volatile ArrayList<Object[]> lastCols;      // [text, colour] per line, for colour matching
    /**
     * gotT sets lastRect, lastBlocks and lastCols back to null on its fallback paths.
     * These are reset together with lhHist and txtH when edit mode ends, so no result from an
     * earlier box position carries over.
     */
    volatile double[] lastRect;
    volatile boolean lgBusy;        // LG WebOS install running
    boolean loginMode;           // the play WebView is shown for signing in
    boolean nameLoaded;
    TextView ov;
    boolean psMuted;
    /**
     * web is the stream view and ui the menu view; pw may be null, and when it is present zOrder
     * raises it above every other view.
     */
    WebView pw;
    Srv srv;           // link server: the phone becomes a remote control
    long stAt;
    int stH;
    int stL;
    int stT;
    int stW;
    /**
     * Each entry is [String text, double[] rect], with rect in frame-relative x, y, w, h.
     */
    volatile List<Object[]> trParts;
    /**
     * Colour spans of the latest translated line (start, length, colour).
     * Each entry is [start, length, ARGB colour], sent only when a single part is shown.
     */
    volatile List<int[]> trSpans;
    /**
     * Text-height estimate as a fraction of the source: 0.82 times the median of recent line
     * heights, clamped to 0.012..0.09.
     */
    volatile double txtCand;
    volatile double txtH;   // height of the caught text, as a fraction of the frame height
    WebView ui;          // the local controls page, on top of everything
    boolean uiOn;                // control window is up
    /**
     * Set only when the server reports a higher code and a 64-character lowercase hex sha256;
     * install() does nothing while it is null.
     */
    JSONObject upd;      // update info passed to the page
    /**
     * kick does nothing until webLoaded is true.
     */
    boolean webLoaded;           // the play page has been loaded at least once
    /**
     * grab holds the capture status line that hintText appends under the instructions.
     */
    String grab = "";
    /**
     * seen holds the previous normalized reading and is compared on each call; sent holds the last
     * text actually submitted for translation.
     * Both are reset to "" when the source language changes and whenever the "run" pref is written.
     */
    String seen = "";
    String sent = "";
    String ovText = "";   // current overlay text
    /** Host of the page currently loaded in the stream view. */
    volatile String webHost = "";
    /**
     * While this is empty, ctlStep calls preview() at once instead of extending prevUntil.
     * An empty value tells preview that nothing has been translated yet, so it shows the
     * placeholder instead.
     */
    volatile String trText = "";   // latest translated line
    final Map<String, Typeface> fonts = new HashMap<>();
    /**
     * A psVol of -1 means nothing is saved; psMute restores the volume only when it is 0 or more.
     */
    int psVol = -1; // stream volume saved while PS audio is muted
    /** Mini rectangle on the phone (x,y,w,h) in dp. */
    float[] mr = new float[4];

    // prefs the control page may write through set()
    static final String[] KEYS = {
            "accepted", "device", "run", "ov_scale", "color", "ov_bg", "ov_opacity",
            "ov_mode", "pos", "font", "dim", "ov_logo", "sound", "ps_area", "lang",
            "tvk", "onb", "ov_dx", "ov_dy", "eng", "src", "ov_auto", "ov_bgs",
            "tvhq"};
    /**
     * Six colours as #RRGGBB strings; `BGS` below also has six.
     * Text colour palette sent to the panel in tvCfg; its first entry equals the default "color"
     * value.
     */
    static final String[] COLS = {"#FFE9A8", "#FFFFFF", "#FFD24A", "#7FE3FF",
            "#A8FFB0", "#FFB3C7"};
    /**
     * Background palette for the panel; its first entry equals the default ov_bg.
     */
    static final String[] BGS = {"#0d1828", "#000000", "#1b1b1b", "#3a2416",
            "#0e2a24", "#2a0e1e"};

    /** Font file names with their Arabic display labels. */
    static final String[][] FONTS = {{"Cairo", "\u0639\u0635\u0631\u064a"}, {"Almarai", "\u0646\u0627\u0639\u0645"},
            {"Changa", "\u0639\u0631\u064a\u0636"}, {"NotoKufiArabic", "\u0643\u0648\u0641\u064a"},
            {"Tajawal", "\u0646\u0638\u064a\u0641"}, {"IBMPlexSansArabic", "\u062a\u0642\u0646\u064a"},
            {"ReadexPro", "\u0647\u0646\u062f\u0633\u064a"}, {"ElMessiri", "\u0623\u0646\u064a\u0642"},
            {"Amiri", "\u0623\u0645\u064a\u0631\u064a"}, {"Lalezar", "\u0639\u0646\u0627\u0648\u064a\u0646"},
            {"Marhey", "\u0645\u0631\u062d"}};
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread, which
     * `WebView.evaluateJavascript` requires. JavascriptInterface calls arrive on a WebView background
     * thread, while views and WebViews must be touched on the main thread, so they post here.
     */
    final Handler h = new Handler(Looper.getMainLooper());

    FrameLayout root;
    WebView web;         // the site page
    TextureView psView;
    FrameLayout psFrame;
    /**
     * A scratch frame for viewCopy, reused across calls and re-created only when the needed size
     * changes.
     */
    Bitmap psBuf;

    /**
     * Recognizer that gotT runs again on each enlarged icon crop.
     */
    TextRecognizer rec;

    /**
     * Hides the control strip.
     * Posted by ctlShow and ctlStep. It runs ctlShow(false), which also clears any other pending
     * hide.
     */
    final Runnable ctlHide = new Runnable() {
        public void run() { ctlShow(false); }
    };

    // ════════════════════════════════════════════════════════════ PS5
    Ps ps;
    /**
     * The pairing dialog that is currently open, kept so a new request can dismiss it.
     */
    AlertDialog pairDlg;
    boolean pendPs;

    /**
     * Whether the activity is started.
     * Read by snap to pick the capture path.
     */
    volatile boolean vis = true;

    @Override
    protected void onStart() { super.onStart(); vis = true; }

    @Override
    protected void onStop() {
        super.onStop();
        vis = false;
        // `Tr.save()` runs on `Tr.POOL` instead of the UI thread, so `onStop` returns without
        // waiting for the save.
        Tr.POOL.submit(new Runnable() {
            public void run() { Tr.save(); }
        });
    }

    /** Passes the login state to the UI page's onLg handler. */
    void lgPost(final boolean done, final String t) {
        // Posted to `h` because this method may be called from a non-UI thread. `JSONObject.quote`
        // turns `t` into a JS string literal, so `a"b` becomes `"a\"b"` and cannot break the
        // script. `done` prints as true or false, giving for example
        // `window.onLg&&onLg(true,"ok")`.
        h.post(new Runnable() {
            public void run() {
                ui.evaluateJavascript("window.onLg&&onLg(" + done + "," + JSONObject.quote(t) + ")", null);
            }
        });
    }

    /** (Re)creates the on-device OCR recogniser for the current source language and closes
     *  the previous one. */
    void newRec() {
        // The old client is kept so it can be closed only after the new one exists.
        TextRecognizer old = rec;
        try {
            String ocr = Tr.SRC;
            // Picks a script-specific recogniser for `zh`, `ja` or `ko`; any other value, for
            // example `fr`, gets the Latin default. If `getClient` throws, `rec` becomes null and
            // `ocrJs` then returns at once until `newRec` succeeds.
            if ("zh".equals(ocr)) rec = TextRecognition.getClient(
                    new ChineseTextRecognizerOptions.Builder().build());
            else if ("ja".equals(ocr)) rec = TextRecognition.getClient(
                    new JapaneseTextRecognizerOptions.Builder().build());
            else if ("ko".equals(ocr)) rec = TextRecognition.getClient(
                    new KoreanTextRecognizerOptions.Builder().build());
            else rec = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        } catch (Throwable ignore) { rec = null; }
        // Closes the previous client only when it differs from the current one. If creation
        // failed, `rec` is null, so the old client is still closed.
        if (old != null && old != rec) try { old.close(); } catch (Throwable ignore) {}
    }

    /** Version-proof settings read: getString() throws ClassCastException when the key holds
     *  another type; then the stored value is converted to a String (booleans to "1"/"0")
     *  and the key is re-written as a String. */
    String str(String key, String def) {
        // Absent keys return `def` without throwing; only a stored value of another type reaches
        // the catch.
        try {
            return sp.getString(key, def);
        } catch (ClassCastException e) {
            Object o = sp.getAll().get(key);
            // For example, stored `true` becomes "1" and stored integer 3 becomes "3". The passed
            // default is then replaced by the converted value.
            if (o instanceof Boolean) def = (Boolean) o ? "1" : "0";
            else if (o != null) def = String.valueOf(o);
            // Rewriting the key as a String makes later reads take the fast path instead of
            // throwing again.
            sp.edit().remove(key).putString(key, def).apply();
            return def;
        }
    }

    /** The overlay placement mode, normalised; "top" counts as custom. */
    String pos() {
        // The default "over" applies when the key is absent. "top" and "custom" map to "custom",
        // "above" stays, and every other value, such as "below", becomes "over".
        String m = str("pos", "over");
        if ("top".equals(m) || "custom".equals(m)) return "custom";
        if ("above".equals(m)) return "above";
        return "over";
    }

    /** OCR tick, while not editing and translation is switched on. */
    final Runnable loop = new Runnable() {
        public void run() {
            // Nothing is captured unless the "run" setting is exactly "1"; a missing key reads as
            // "0".
            if (!edit && "1".equals(str("run", "0"))) {
                if (bgCap()) ocrJs();            // capture ALSO while backgrounded
                else if ((!uiOn || mini) && (isPs() ? ps.connected : webLoaded))
                    ocr();
            }
            // Re-posts on every tick, whatever the outcome, so once started the loop keeps running
            // for as long as the handler lives. Posting the runnable a second time would start a
            // second chain. A 150 ms delay gives about 6.7 ticks a second, and 120 ms about 8.3.
            h.postDelayed(this, isPs() ? 150 : 120);         // PS5 ~6.7 fps
        }
    };

    /** Whether to capture through the page: not PS, page loaded, and either the app UI is not
     *  covering it or the TV service is on. */
    boolean bgCap() {
        // Example: with the UI shown full size (`uiOn` true, `mini` false) while the activity is
        // started and the TV service is off, this returns false. Once `onStop` clears `vis`, the
        // same state returns true, so capture continues in the background.
        if (isPs() || !webLoaded) return false;
        if (uiOn && !mini && vis) {
            Srv s = srv;
            if (s == null || !s.tvOn()) return false;
        }
        return true;
    }

    /** OCR of the video element: the page captures the <video> to a JPEG and hands it to the
     *  bridge, which decodes it and feeds ML Kit. */
    void ocrJs() {
        // A null `rec` or a capture already in flight skips the tick. Every later exit path clears
        // `ocrBusy` again, or captures would stop.
        if (ocrBusy || rec == null) return;
        ocrBusy = true;
        grabJs(false, new ValueCallback<Bitmap>() {
            public void onReceiveValue(final Bitmap bm) {
                if (bm == null) { ocrBusy = false; return; }   // failed/blocked: skip tick
                if (same(bm)) {                                // same frame as before → skip
                    bm.recycle(); ocrBusy = false; idle(); return;
                }
                try {
                    // Rotation 0, because the page draws the bitmap upright.
                    rec.process(InputImage.fromBitmap(bm, 0))
                            .addOnSuccessListener(new OnSuccessListener<Text>() {
                                public void onSuccess(Text text) { gotT(text, bm); }
                            }).addOnCompleteListener(new OnCompleteListener<Text>() {
                                // The complete listener fires after success or failure, clearing
                                // the flag and recycling the bitmap. `gotT` therefore must not
                                // keep `bm` beyond its own call.
                                public void onComplete(Task<Text> t) { ocrBusy = false; bm.recycle(); }
                            });
                } catch (Throwable th) { ocrBusy = false; bm.recycle(); }
            }
        });
    }

    /**
     * Guard for `ocrJs`: set before `grabJs` is called and reset on every branch of its callback.
     */
    boolean ocrBusy;
    /**
     * Pending capture callbacks keyed by request id. Because `remove` is atomic, only one of the
     * answer, error and timeout paths obtains a given callback.
     */
    final ConcurrentHashMap<String, ValueCallback<Bitmap>> caps =
            new ConcurrentHashMap<String, ValueCallback<Bitmap>>();
    /**
     * Incremented on every request, giving ids "c1", "c2" and so on.
     */
    int capN;

    /** Asks the page for a JPEG of the playing video (full frame or the selected area) and
     *  passes the bitmap to the callback; null on failure or after a 3 s timeout. */
    void grabJs(final boolean full, final ValueCallback<Bitmap> then) {
        // The id is registered before the script runs, so an answer can never arrive for an
        // unknown id.
        final String id = "c" + (++capN);
        caps.put(id, then);
        // The rectangle holds four fractions of the frame (x, y, width, height), which the page
        // multiplies by the video size.
        final double[] rc = areaRel();
        h.post(new Runnable() {
            public void run() {
                try {
                    // `Locale.US` forces a dot as the decimal separator, because a comma would
                    // split the JS arguments. A call looks like
                    // `__llcap('c7',0.1000,0.2500,0.5000,0.3000,false)`. If `__llcap` is not
                    // defined the expression yields 0 and no answer comes, so the timeout below
                    // delivers null.
                    web.evaluateJavascript(String.format(Locale.US,
                            "window.__llcap?__llcap('%s',%.4f,%.4f,%.4f,%.4f,%s):0", id,
                            rc[0], rc[1], rc[2], rc[3], full ? "true" : "false"), null);
                } catch (Throwable th) { ValueCallback<Bitmap> c = caps.remove(id);
                    if (c != null) c.onReceiveValue(null); }
            }
        });
        // This timeout runs even after a successful answer; `remove` then returns null, so the
        // callback receives exactly one value.
        h.postDelayed(new Runnable() {          // page never answered → release + skip
            public void run() {
                ValueCallback<Bitmap> c = caps.remove(id);
                if (c != null) c.onReceiveValue(null);
            }
        }, 3000);
    }


    /*
     * Builds a single full-screen activity that stacks a site WebView, a 1x1 frame holding a
     * TextureView, a draggable translation overlay, an editable box, a settings button, a row of step
     * controls and a transparent controls WebView in one FrameLayout. Settings are kept in the private
     * preferences file "p": onCreate reads the source, engine and box fractions, and the touch
     * handlers write overlay offsets, overlay scale and box geometry back to it. All timers, button
     * repeats and layout work are posted to one main-looper Handler, so they run on the UI thread and
     * may touch views directly. A repeating 3 s task keeps the controls page's config and the mute
     * state in step with the site's video.
     */

    boolean mini;   // the game is shown scaled into the mini rectangle
    /**
     * Written by the sound() callback from the site's first video element, and read by the site
     * touch listener to decide whether taps toggle the controls.
     */
    boolean playing;
    float dn = 1.0F;   // display density (dp -> px)
    boolean firstRun;            // show agreement until accepted

    /** While editing, re-runs test() every 1.5 s. */
    final Runnable check = new Runnable() {
        @Override public void run() {
            // Re-posts itself every 1.5 s only while edit is true, so leaving edit mode ends the
            // chain at its next run.
            if (edit) { test(); h.postDelayed(this, 1500L); }
        }
    };

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b); INST = this; getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        sp = getSharedPreferences("p", MODE_PRIVATE);
        // The saved "src" and "eng" values, defaulting to "en" and "race", are assigned before
        // mem.json is loaded.
        Tr.SRC = sp.getString("src", "en");
        Tr.ENG = sp.getString("eng", "race");
        Tr.SP = sp;
        Tr.load(new File(getFilesDir(), "mem.json"));
        Pack.load(this); Tr.warm();
        // Tested before the getFloat calls below, because their defaults would hide whether a box
        // was ever saved.
        firstRun = !sp.contains("bx");
        bx = sp.getFloat("bx", .20f); by = sp.getFloat("by", .82f);
        bw = sp.getFloat("bw", .60f); bh = sp.getFloat("bh", .12f);
        // Multiplies dp sizes into pixels; for example, a 12 dp margin at density 3 becomes 36 px.
        dn = getResources().getDisplayMetrics().density;
        root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);

        // === WebView #1 — the site, at the bottom of the stack ===
        web = new WebView(this) {
            // Always report the window as visible so the page keeps rendering
            @Override protected void onWindowVisibilityChanged(int v) { super.onWindowVisibilityChanged(VISIBLE); }
        };
        web.setBackgroundColor(Color.BLACK);
        // On API 26 and later the renderer keeps important priority, and the false argument stops
        // that being waived when the view is not visible.
        if (Build.VERSION.SDK_INT >= 26) web.setRendererPriorityPolicy(WebView.RENDERER_PRIORITY_IMPORTANT, false);
        // A touch on the site while playing: a tap shows/hides the controls; in mini menu mode a tap closes the menu
        web.setOnTouchListener((vv, e) -> {
            // When no menu, login or edit holds the screen and video is playing, every touch is
            // consumed so the page never sees it; toggling happens only on ACTION_UP, so one tap
            // gives one toggle.
            if (!uiOn && !loginMode && !edit && playing) {
                if (e.getActionMasked() == MotionEvent.ACTION_UP) ctlShow(ctl.getVisibility() != View.VISIBLE);
                return true;
            }
            if (uiOn && mini) {
                if (e.getActionMasked() == MotionEvent.ACTION_UP) { loginMode = false; uiVisible(false); immersive(); }
                return true;
            }
            // Any other state hands the touch to the WebView itself.
            return false;
        });
        root.addView(web, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        // === The PlayStation view: a 1x1 frame holding the TextureView ===
        psFrame = new FrameLayout(this); psFrame.setBackgroundColor(Color.BLACK);
        psView = new TextureView(this);
        psFrame.addView(psView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
        // The frame is added at 1x1 px, so it takes no visible space when the layout is first
        // built.
        root.addView(psFrame, new FrameLayout.LayoutParams(1, 1));

        ps = new Ps(getSharedPreferences("p", MODE_PRIVATE), this);
        ps.ctx = this; ps.attach(psView);

        // === Translation overlay ===
        ov = new TextView(this);
        ov.setGravity(Gravity.CENTER);
        ov.setPadding(26, 10, 26, 10);
        ov.setTextDirection(View.TEXT_DIRECTION_RTL);
        // Drag with one finger (custom position only), pinch with two fingers to scale; a tap toggles the controls
        ov.setOnTouchListener(new View.OnTouchListener() {
            // Per-gesture state: start point, starting finger distance, starting offsets and
            // scale, and whether the gesture moved or pinched.
            float sx, sy, d0; int dx0, dy0, zoom0; boolean moved, zoomed;
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (uiOn || edit) return false;
                // Before root has been laid out (width under 10 px), touches are consumed but
                // ignored, which avoids dividing by a zero size.
                int RW = root.getWidth(), RH = root.getHeight(); if (RW < 10) return true;
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        sx = e.getRawX(); sy = e.getRawY();
                        dx0 = dv("ov_dx"); dy0 = dv("ov_dy");
                        moved = zoomed = false; break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        if (e.getPointerCount() == 2) { zoomed = true;
                            // The finger distance is floored at 30 px, so the scale ratio cannot
                            // blow up when the fingers start very close together.
                            d0 = Math.max(30, (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)));
                            try { zoom0 = Integer.parseInt(str("ov_scale", "100")); } catch (Exception x) { zoom0 = 100; }
                            sp.edit().putString("ov_auto", "0").apply(); } // manual scale turns automatic sizing off
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (zoomed && e.getPointerCount() >= 2) {
                            float dd = Math.max(30, (float) Math.hypot(e.getX(0) - e.getX(1), e.getY(0) - e.getY(1)));
                            // Scale runs from 50 to 250 in steps of 5; for example, with zoom0
                            // 100, d0 200 and dd 263 the raw value is 131.5, 131.5/5 rounds to 26,
                            // and the result is 130.
                            int s = Math.round(Math.max(50, Math.min(250, zoom0 * dd / d0)) / 5f) * 5; // step 5
                            // Preferences are written and the style re-applied only when the
                            // stepped value changes, not on every move event.
                            if (!String.valueOf(s).equals(str("ov_scale", "100"))) { sp.edit().putString("ov_scale", String.valueOf(s)).apply(); applyStyle(); }
                            moved = true;
                        } else if (!zoomed) {
                            if (!"custom".equals(pos())) return true; // dragging only in custom position
                            // Offsets are a percentage of the root size, capped at ±40; for
                            // example, with RW 2000, dx0 0 and a 300 px drag, dx is 15.
                            int dx = Math.max(-40, Math.min(40, dx0 + Math.round((e.getRawX() - sx) * 100f / RW)));
                            int dy = Math.max(-40, Math.min(40, dy0 + Math.round((e.getRawY() - sy) * 100f / RH)));
                            if (dx != dv("ov_dx") || dy != dv("ov_dy")) {
                                sp.edit().putString("ov_dx", String.valueOf(dx)).putString("ov_dy", String.valueOf(dy)).apply();
                                // Translation converts the percentage back to pixels: 15% of 2000
                                // gives 300 px.
                                ov.setTranslationX((float) RW * dx / 100); ov.setTranslationY((float) RH * dy / 100);
                            }
                            moved = true;
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // After a drag or pinch, placeOv and srv.bump run once at finger lift
                        // rather than on every move.
                        if (moved) { placeOv(); if (srv != null) srv.bump(); }
                        // A tap without movement shows/hides the controls
                        else ctlShow(ctl.getVisibility() != View.VISIBLE);
                        return true;
                }
                // Other actions, such as a second finger lifting, are consumed so they never reach
                // views underneath.
                return true;
            }
        });
        ov.setVisibility(View.GONE);
        root.addView(ov, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        // The editable box, shown only in edit mode
        box = new TextView(this);
        box.setTextColor(Color.WHITE); box.setTypeface(Typeface.DEFAULT_BOLD); box.setGravity(Gravity.CENTER);
        box.setVisibility(View.GONE);
        root.addView(box, new FrameLayout.LayoutParams(10, 10));
        hint = new TextView(this); hint.setTextColor(Color.WHITE); hint.setTextSize(16);
        hint.setGravity(Gravity.CENTER); hint.setPadding(30, 14, 30, 14);
        // The colours are ARGB; the leading E6 makes the background mostly opaque.
        GradientDrawable hb = new GradientDrawable(); hb.setColor(0xE60B1420); hb.setCornerRadius(18);
        hb.setStroke(3, 0xFFD8783E); hint.setBackground(hb); hint.setVisibility(View.GONE);
        FrameLayout.LayoutParams hl2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        hl2.topMargin = 24; root.addView(hint, hl2);

        // The settings button: logo + label in the bottom-left corner
        fabBox = new LinearLayout(this); fabBox.setOrientation(LinearLayout.HORIZONTAL);
        fabBox.setGravity(Gravity.CENTER_VERTICAL);
        fabBox.setPadding(Math.round(8 * dn), Math.round(5 * dn), Math.round(14 * dn), Math.round(5 * dn));
        GradientDrawable cb = new GradientDrawable(); cb.setColor(0xB30B1420);
        cb.setCornerRadius(40 * dn); cb.setStroke(Math.round(1.5f * dn), 0xFFD8783E);
        fabBox.setBackground(cb);
        ImageView cbLogo = new ImageView(this);
        // If the asset cannot be opened, the ImageView is simply left empty.
        try (InputStream logo = getAssets().open("ui/logo.png")) { cbLogo.setImageDrawable(Drawable.createFromStream(logo, "logo")); }
        catch (Exception ignore) { }
        fabBox.addView(cbLogo, new LinearLayout.LayoutParams(Math.round(26 * dn), Math.round(26 * dn)));
        fab = new Button(this); fab.setText("الإعدادات"); fab.setTextSize(13); fab.setAllCaps(false);
        fab.setTextColor(0xFFF6EEE0); fab.setBackground(null); // the container draws the background
        // Clear the default button minimum sizes
        fab.setMinWidth(0); fab.setMinHeight(0); fab.setMinimumWidth(0); fab.setMinimumHeight(0);
        fab.setPadding(Math.round(6 * dn), 0, 0, 0);
        fabBox.addView(fab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        fabBox.setAlpha(0.8f);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.LEFT);
        fl.leftMargin = Math.round(12 * dn); fl.bottomMargin = Math.round(12 * dn);
        root.addView(fabBox, fl);

        // === The controls: a horizontal row of buttons at the top, initially hidden ===
        ctl = new LinearLayout(this); ctl.setOrientation(LinearLayout.HORIZONTAL);
        GradientDrawable pb = new GradientDrawable(); pb.setColor(0xE60B1420);
        pb.setStroke(3, 0xFFD8783E); pb.setCornerRadius(40); ctl.setBackground(pb);
        ctl.setPadding(14, 10, 14, 10);
        // Size -/+, move left/right/up/down, close
        String[][] btns = {{"\u0623\u2212", "s", "-5"}, {"\u0623+", "s", "5"}, {"←", "x", "-1"}, {"→", "x", "1"}, {"↑", "y", "-1"}, {"↓", "y", "1"}, {"✕", "c", "0"}};
        for (String[] bt : btns) {
            TextView tv = new TextView(this); tv.setText(bt[0]);
            tv.setTextColor(0xFFFFE9A8); tv.setTextSize(20); tv.setGravity(Gravity.CENTER);
            tv.setTypeface(null, Typeface.BOLD);
            GradientDrawable rb = new GradientDrawable(); rb.setColor(0xFF16243A);
            rb.setCornerRadius(28); tv.setBackground(rb);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(Math.round(52 * dn), Math.round(48 * dn));
            lp.setMargins(6, 0, 6, 0);
            ctl.addView(tv, lp);
            // Holding a button repeats its step
            final Runnable rep = new Runnable() { @Override public void run() { ctlStep(bt[1], Integer.parseInt(bt[2])); h.postDelayed(this, 90); } };
            tv.setOnTouchListener(new View.OnTouchListener() {
                @Override public boolean onTouch(View v, MotionEvent e) {
                    if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                        // The close button acts on touch-down and never schedules a repeat.
                        if ("c".equals(bt[1])) { ctlShow(false); return true; }
                        ctlStep(bt[1], Integer.parseInt(bt[2]));   // one step on touch
                        // The first repeat comes 380 ms after touch-down, so a quick tap gives
                        // exactly one step.
                        h.postDelayed(rep, 380);                  // then repeat while held
                    } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        h.removeCallbacks(rep);
                        if (srv != null) srv.bump();      // one notification on release
                    }
                    return true;
                }
            });
        }
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        cl.topMargin = Math.round(14 * dn);
        ctl.setVisibility(View.GONE);
        root.addView(ctl, cl);
        // A tap anywhere on the container is forwarded to the button, so both share one click
        // handler.
        fabBox.setOnClickListener(v -> fab.performClick());
        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The order matters: first leave edit mode, otherwise close an open login page,
                // and only then fall back to back().
                if (edit) { setEdit(false); return; }
                if (pw != null) { closeLogin(); return; }
                back();
            }
        });

        // === The editable box: drag to move, drag the bottom-right corner to resize, pinch to scale around its center ===
        box.setOnTouchListener(new View.OnTouchListener() {
            // ox, oy, ow and oh snapshot the box at gesture start; each move is computed from that
            // snapshot, so rounding errors do not build up.
            float sx, sy, ox, oy, ow, oh; boolean corner, pinch;
            float psw, psh; // finger spread at pinch start
            @Override public boolean onTouch(View v, MotionEvent e) {
                if (!edit) return false;
                int RW = root.getWidth(), RH = root.getHeight(); if (RW < 10) return true;
                if (e.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN && e.getPointerCount() == 2) {
                    pinch = true; ox = bx; oy = by; ow = bw; oh = bh;
                    // Spread is measured separately on each axis and floored at 40 px, so width
                    // and height scale independently and never divide by a tiny value.
                    psw = Math.max(40, Math.abs(e.getX(0) - e.getX(1)));
                    psh = Math.max(40, Math.abs(e.getY(0) - e.getY(1))); return true; }
                if (pinch) {
                    if (e.getActionMasked() == MotionEvent.ACTION_MOVE && e.getPointerCount() >= 2) {
                        float sw = Math.max(40, Math.abs(e.getX(0) - e.getX(1))) / psw;
                        float sh = Math.max(40, Math.abs(e.getY(0) - e.getY(1))) / psh;
                        // Worked example: with ox 0.2 and ow 0.6 the centre is 0.5; a horizontal
                        // spread ratio of 1.5 gives bw 0.9 and bx 0.05.
                        float pcx = ox + ow / 2f, pcy = oy + oh / 2f; // keep the center fixed
                        // Width is kept between 8% and 100% of the screen, and height between 4%
                        // and 60%.
                        bw = clamp(ow * sw, 0.08f, 1f);
                        bh = clamp(oh * sh, 0.04f, 0.60f);
                        bx = clamp(pcx - bw / 2f, 0f, 1f - bw);
                        by = clamp(pcy - bh / 2f, 0f, 1f - bh);
                        place();
                    } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                        // pinch stays true until the last finger lifts, so lifting one finger does
                        // not turn the gesture into a drag.
                        pinch = false; h.post(check);
                    }
                    return true;
                }
                if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
                    sx = e.getRawX(); sy = e.getRawY(); ox = bx; oy = by; ow = bw; oh = bh;
                    // A resize starts only when the touch lands in the 90 px square at the box's
                    // bottom-right corner.
                    corner = e.getX() > v.getWidth() - 90 && e.getY() > v.getHeight() - 90;
                } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    float dx = (e.getRawX() - sx) / RW, dy = (e.getRawY() - sy) / RH;
                    if (corner) { bw = clamp(ow + dx, 0.08f, 1f); bh = clamp(oh + dy, 0.04f, 0.6f); }
                    else { bx = ox + dx; by = oy + dy; }
                    // Clamping keeps the whole box on screen: x stays within 0..1-bw and y within
                    // 0..1-bh.
                    bx = clamp(bx, 0, 1 - bw); by = clamp(by, 0, 1 - bh);
                    place();
                } else if (e.getActionMasked() == MotionEvent.ACTION_UP) h.post(check);
                return true;
            }
        });

        // The controls page on top of everything, transparent background
        ui = new WebView(this); ui.setBackgroundColor(Color.TRANSPARENT);
        root.addView(ui, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        setContentView(root);
        immersive();

        setupWeb(); setupUi();
        fabBox.setVisibility(View.GONE); layWeb();
        root.addOnLayoutChangeListener((v, l, t, r, bo, ol, ot, or, ob) -> {
            // Only a size change re-places the box and overlay, and re-lays the web view (posted, so it
            // runs after the current pass); re-placing on every pass asked for the next pass, without end.
            if (r - l == or - ol && bo - t == ob - ot) return; // only a size change re-lays the web view
            place(); placeOv();
            h.post(new Runnable() { @Override public void run() {
                layWeb();
                if (!uiOn) kick();
            } });
        });
        newRec(); applyStyle(); applyDim(); h.postDelayed(loop, 1000);
        // "run" is reset to "0" at each start; sound() reads it when deciding what to pass to
        // keep.
        sp.edit().putString("run", "0").apply();
        checkUpdate(false);
        srv = new Srv(this); srv.start();
        // Every 3 s: refresh the menu config while it is shown, and update sound state
        h.postDelayed(new Runnable() { @Override public void run() {
            // The task re-posts itself, so it keeps running every 3 s for as long as the handler
            // is alive.
            if (uiOn)
                menuCfg();
            sound();
            h.postDelayed(this, 3000);
        } }, 3000);
    }

    // Mutes PS audio when sound is off, checks whether the site video is playing, and mutes the site media accordingly
    void sound() {
        // A stored "sound" of "0", which is also the default, means muted; audio is muted here
        // only when the source is also live.
        boolean want = "0".equals(str("sound", "0")),
                psOn = want && isPs() && ps != null && ps.live();
        psMute(psOn);
        // Until the site has loaded, playing is forced to false and keep depends only on the live
        // source.
        if (!webLoaded) { playing = false; keep(isPs() && ps != null && ps.live()); return; }
        // The script returns "true" only when the first video has a srcObject and readyState of at
        // least 2; the callback runs later, so playing changes after this call returns.
        web.evaluateJavascript(
            "(function(){var v=document.querySelector('video');return !!(v&&v.srcObject&&v.readyState>=2)})()",
            s -> { playing = "true".equals(s); keep("1".equals(str("run", "0")) || isPs() && ps != null && ps.live()); });
        boolean want0 = "0".equals(str("sound", "0"));
        // Muted is set on every video and audio element each pass, so media added to the page
        // later also follows the setting.
        web.evaluateJavascript("document.querySelectorAll('video,audio').forEach(function(x){x.muted=" + want0 + "})", null);
    }

    void psMute(boolean mute) { // mutes the music stream, restoring the saved volume when unmuted
        // Repeated calls with the same state do nothing, so a second mute cannot overwrite the
        // saved volume with 0.
        if (mute == psMuted) return;
        try { AudioManager am = (AudioManager)
                getSystemService(AUDIO_SERVICE);
            // The current music volume is saved before the stream is set to zero.
            if (mute) { psVol = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0); }
            else if (psVol >= 0) { am.setStreamVolume(AudioManager.STREAM_MUSIC, psVol, 0); psVol = -1; }
            // The flag is set only after the calls succeed; if one throws, the state is unchanged
            // and the next call tries again.
            psMuted = mute;
        } catch (Throwable ignore) { }
    }

    void menuCfg() { // pushes the current config to the controls page
        // The config JSON is inserted as a script literal; the window.onCfg guard skips the call
        // if the page has not defined that function.
        ui.evaluateJavascript("window.onCfg&&onCfg(" + cfg().toString() + ")", null);
    }

    // A 12-character link key, generated and saved once if missing or malformed
    String linkKey() {
        String k = str("key", "");
        // The key must be exactly 12 lowercase letters or digits; new keys draw from a
        // 31-character alphabet without i, l, o, 0 or 1, which matches nextInt(31).
        if (!k.matches("[a-z0-9]{12}")) { StringBuilder s=new StringBuilder();
            for (int i=0;i<12;i++) s.append("abcdefghjkmnpqrstuvwxyz23456789".charAt(Srv.RND.nextInt(31)));
            // Saving the key means later calls return the same value.
            k=s.toString(); sp.edit().putString("key",k).apply(); }
        return k;
    }
    // Local IPv4 address, preferring a wlan interface
    static String myIp() {
        // The first pass accepts only interfaces whose names start with wlan, and the second
        // accepts any interface; both need a site-local IPv4 address that is up and not loopback,
        // and the method returns "" if none is found or an exception occurs.
        try {
            for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (i.isUp() && !i.isLoopback())
                    for (InetAddress a : Collections.list(i.getInetAddresses()))
                        if (a instanceof Inet4Address && a.isSiteLocalAddress()
                                && i.getName().startsWith("wlan"))
                            return a.getHostAddress();
            // then any other interface
            for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces()))
                if (i.isUp() && !i.isLoopback())
                    for (InetAddress a : Collections.list(i.getInetAddresses()))
                        if (a instanceof Inet4Address && a.isSiteLocalAddress()) return a.getHostAddress();
        } catch (Exception ignore) { }
        return "";
    }
    static boolean okD(String s) { // offset in percent, within -40..40
        // Non-numeric or null input returns false instead of throwing.
        try { int v = Integer.parseInt(s); return v >= -40 && v <= 40; } catch (Exception e) { return false; }
    }
    int dv(String key) { // stored offset, clamped to -40..40
        // Non-numeric values give 0 and out-of-range values are clamped; for example, "55" gives
        // 40.
        try { return Math.max(-40, Math.min(40, Integer.parseInt(str(key, "0")))); }
        catch (Exception e) { return 0; }
    }

    /**
     * LW and LH always give the landscape long and short sides, whatever the current orientation.
     */
    float LW() { return Math.max(root.getWidth(), root.getHeight()); }
    float LH() { return Math.min(root.getWidth(), root.getHeight()); }
    // The centered 16:9 area within the landscape screen: {x, y, width, height}
    float[] frame() {
        float rw = LW(), rh = LH();
        // Before layout, a placeholder of {0, 0, 1, 1} is returned.
        if (rw < 10 || rh < 10) return new float[]{0, 0, 1, 1};
        // Example: on a 2400x1080 screen the ratio 2.22 is above 16/9, so h is 1080, w is 1920, x
        // is 240 and y is 0.
        float w, h; if (rw / rh > 16f / 9f) { h = rh; w = rh * 16f / 9f; } else { w = rw; h = rw * 9f / 16f; }
        return new float[]{(rw - w) / 2f, (rh - h) / 2f, w, h};
    }


    /*
     * Main is an Activity that holds the translation overlay's state and settings and exchanges them
     * with a web panel and a paired TV as JSON. tvCfg and tvText read stored preferences and the
     * current translation fields to build the payloads. tvSet checks each incoming setting, then saves
     * it and posts the restyling to the main-thread handler h. snap returns a JPEG of the frame,
     * either through a web capture or through PixelCopy. trust, trusted and askPair keep the list of
     * approved TV devices and ask the user about new ones.
     */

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
                t = PREV;
            String f = str("font", "Cairo");
            int scale = 100; try { scale = Integer.parseInt(str("ov_scale", "100")); } catch (Exception e) {}
            JSONArray parts = new JSONArray();
            // Parts are built only while "run" is "1" or while the preview text is showing, so a
            // stopped session sends an empty parts array.
            if (t.length() > 0 && ("1".equals(str("run", "0"))
                    || PREV.equals(t))) {
                // The preview always uses the configured area, never the stored translated parts.
                List<Object[]> src = PREV.equals(t) ? null : trParts;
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
            final CountDownLatch answered = new CountDownLatch(1);
            grabJs(true, new ValueCallback<Bitmap>() {
                public void onReceiveValue(Bitmap b) { bm[0] = b; answered.countDown(); }
            });
            try { answered.await(3500, TimeUnit.MILLISECONDS);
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
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /** يحمّل صفحة اللعب مرة واحدة؛ الرابط المحفوظ يُقبل فقط إن كان رابط Remote Play. */
    void loadWeb() {
        if (webLoaded) return;
        // The flag is set before loading, so repeated calls do nothing.
        webLoaded = true;
        String s = str("url", "");
        // A saved URL is used only if it starts with the Remote Play prefix; otherwise the fixed
        // consoles page loads.
        web.loadUrl(!s.startsWith("https://play.xbox.com/remoteplay/") ? HOME : s);
    }

    // ===== الترجمة =====
    /**
     * Starts empty and is never reassigned, so callers can hold a reference to it.
     */
    final ArrayList<Double> lhHist = new ArrayList<Double>();


    /*
     * Runs an activity that stacks a stream web view, a local menu web view, a player surface and
     * floating controls in one root frame. setupWeb configures the stream view, injects page patches
     * at every page start and finish, and saves the last session URL to preferences. setupUi loads the
     * bundled menu page. The floating controls share one main-thread handler that hides them after six
     * seconds, and zOrder sets every view's elevation. Frame grabs go from the injected __llcap script
     * through the Cap bridge, which takes the pending callback for an id out of caps and hands it a
     * decoded bitmap or null.
     */

    @SuppressLint("SetJavaScriptEnabled")
    void setupWeb() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        // Autoplay without a gesture lets the stream start without a tap. File and content access
        // stay off, so the remote page cannot load local files.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Identify as Chrome, not an embedded WebView build.
        String ua = s.getUserAgentString().replace("; wv", "").replaceAll("Version/\\S+ ", "");
        // For example, a string holding "...; wv) ... Version/x.y Chrome/..." loses both "; wv"
        // and the "Version/x.y " token, because replaceAll matches "Version/" plus non-space
        // characters and one trailing space.
        s.setUserAgentString(ua);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        // Exposes Cap to the page as LLV; the injected __llcap script calls LLV.f to return each
        // grabbed frame.
        web.addJavascriptInterface(new Cap(), "LLV");
        web.setWebViewClient(new WebViewClient() {
            // Keep https|http in-frame; every other scheme is blocked.
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String sc = req.getUrl().getScheme();
                // Returning false lets the view load http and https URLs itself. Returning true
                // drops the navigation, so a link with any other scheme goes nowhere.
                if ("https".equals(sc) || "http".equals(sc)) return false;
                return true;
            }
            @Override public void onPageStarted(WebView v, String u, Bitmap f) {
                // Cap.f reads webHost on the bridge's background thread, which is why the field is
                // volatile. A null host or a parse failure makes Cap.f reject every frame.
                try { webHost = Uri.parse(u).getHost(); } catch (Throwable t) { webHost = ""; }
                // Page patches: keep the page "visible", expose a virtual gamepad,
                // filter the input data channel, prefer H.264, and install the
                // window.__llcap frame grabber that reports back through LLV.f.
                v.evaluateJavascript(JS, null);
            }
            // The same script runs again here. Its window.__llk flag makes this second run return
            // at once if the page kept the first run, and the __ll and __lli prototype flags stop
            // the RTC methods from being wrapped twice.
            @Override public void onPageFinished(WebView v, String u) {
                try { webHost = Uri.parse(u).getHost(); } catch (Throwable t) { webHost = ""; }
                // In the script, the codec reorder moves entries whose mimeType mentions h264 to
                // the front and keeps the order within each group. __llcap never upscales: a full
                // grab is capped at 1280 px wide, so a 1920x1080 frame gives k = 2/3 and a
                // 1280x720 canvas, while a crop is capped at 1400 px wide. __llcap sends LLV.f an
                // empty string when it finds no video track or no frame size.
                v.evaluateJavascript(JS, null);
                // Remember the session page, but only /remoteplay/<something>,
                // never the bare /remoteplay/ hub.
                Uri pu = Uri.parse(u);
                // "/remoteplay/" is 12 characters, so a length above 14 needs at least three more.
                // "/remoteplay/ab" is not saved; "/remoteplay/abc" is.
                if ("play.xbox.com".equals(pu.getHost())
                    && pu.getPath() != null && pu.getPath().startsWith("/remoteplay/")
                    && pu.getPath().length() > 14) {
                    // The full URL, query included, is stored under "url"; apply() writes it
                    // asynchronously.
                    sp.edit().putString("url", u).apply();
                }
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Every permission request from the page is refused.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public void onShowCustomView(View v, CustomViewCallback cb) {
                // Removing any earlier view first keeps only one fullscreen view attached. Index 1
                // places the new view right after root's first child, and zOrder then gives it
                // elevation 2.
                if (full != null) root.removeView(full);
                full = v; Main.this.cb = cb;
                root.addView(v, 1, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
                zOrder();
                immersive();
            }
            @Override public void onHideCustomView() {
                if (full != null) root.removeView(full);
                full = null;
            }
        });
    }

    /** Sets up the local menu view and loads its bundled page. */
    @SuppressLint("SetJavaScriptEnabled")
    void setupUi() {
        WebSettings s = ui.getSettings();
        s.setJavaScriptEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(false);
        s.setSupportMultipleWindows(false);
        // Exposes Bridge to the menu page as LL.
        ui.addJavascriptInterface(new Bridge(), "LL");
        ui.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                return true; // keep navigation off the menu view
            }
        });
        ui.loadUrl("file:///android_asset/ui/index.html");
        // uiOn becomes true as soon as loading starts, which keeps the controls hidden and makes
        // ctlStep refresh the menu.
        uiOn = true;
    }

    /** Picks the English text when the language setting is "en", else the Arabic one. */
    String T(String ar, String en) { return "en".equals(str("lang", "ar")) ? en : ar; }

    /** True in the player device modes ("ps" / "cap"). */
    boolean isPs() {
        String d = str("device", "");
        return "ps".equals(d) || "cap".equals(d);
    }

    /**
     * "cap" is also one of the isPs values, so isCap true implies isPs true.
     */
    boolean isCap() { return "cap".equals(str("device", "")); }

    /** The active stream surface. */
    View sv() { return isPs() ? psFrame : web; }

    /** Sizes the player view to the largest 16:9 box that fits its frame, centered. */
    void fit() {
        // Example: a 2000x1000 frame gives byWidth 1125 > 1000, so the box becomes 1777x1000; a
        // 1000x1000 frame gives byWidth 562, so it becomes 1000x562. Integer division rounds down,
        // and frames under 2 px, such as before layout, are skipped.
        int w = psFrame.getWidth(), ph = psFrame.getHeight();
        if (w < 2 || ph < 2) return;
        int hgt = ph, byWidth = w * 9 / 16;
        if (byWidth > hgt) { w = hgt * 16 / 9; } else { hgt = byWidth; }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) psView.getLayoutParams();
        // Layout params are set only when the size changed, which avoids a new layout pass on
        // every call.
        if (lp.width != w || lp.height != hgt) {
            lp.width = w; lp.height = hgt; lp.gravity = Gravity.CENTER;
            psView.setLayoutParams(lp);
        }
    }

    /** Shows or hides the player controls and arms the 6s auto-hide. They stay
     *  hidden while the menu is on or editing is active. */
    void ctlShow(boolean on) {
        // Clearing the pending hide first makes each call restart the 6 s timer instead of
        // stacking several hides.
        h.removeCallbacks(ctlHide);
        ctl.setVisibility(on && !uiOn && !edit ? View.VISIBLE : View.GONE);
        if (on) h.postDelayed(ctlHide, 6000L);
    }

    /** Steps the overlay scale ("s") or offset ("x" / "y") by dir, re-arms the
     *  auto-hide and refreshes the preview. */
    void ctlStep(String axis, int dir) {
        h.removeCallbacks(ctlHide);
        h.postDelayed(ctlHide, 6000L);
        // With no text, preview() runs at once; otherwise the preview deadline moves to 5 s from
        // now.
        if (trText.length() == 0) preview(); else prevUntil = System.currentTimeMillis() + 5000L;
        if ("s".equals(axis)) {
            int sc; try { sc = Integer.parseInt(str("ov_scale", "100")); } catch (Exception e) { sc = 100; }
            // Scale is clamped to 50..250. An unparseable stored value restarts from 100, so dir
            // +1 gives 101.
            sc = Math.max(50, Math.min(250, sc + dir));
            sp.edit().putString("ov_scale", String.valueOf(sc)).putString("ov_auto", "0").apply();
            applyStyle();
        } else {
            String k = "x".equals(axis) ? "ov_dx" : "ov_dy";
            // Offsets are clamped to -40..40 and applied as a percent of root's size; for example,
            // ov_dx 10 on a 1080 px wide root moves ov 108 px.
            int v = Math.max(-40, Math.min(40, dv(k) + dir));
            sp.edit().putString(k, String.valueOf(v)).apply();
            ov.setTranslationX(root.getWidth() * dv("ov_dx") / 100f);
            ov.setTranslationY(root.getHeight() * dv("ov_dy") / 100f);
        }
        // Refresh the menu's displayed values when it is open.
        if (uiOn) menuCfg();
    }

    /** Restarts playback of the page's videos shortly after, in the web mode. */
    void kick() {
        // Skipped in the player modes and before the stream page has loaded. Setting srcObject
        // back to the same stream reattaches it, and a rejected play() promise is caught, so a
        // refused autoplay raises no error.
        if (isPs() || !webLoaded) return;
        // The 700 ms post is never cancelled, so each call queues its own restart.
        h.postDelayed(new Runnable() { @Override public void run() {
            web.evaluateJavascript("(function(){try{document.querySelectorAll('video').forEach(function(v){var s=v.srcObject;if(s){v.srcObject=null;v.srcObject=s}var p=v.play();if(p&&p.catch)p.catch(function(){})})}catch(e){}})()", null);
        }}, 700);
    }

    /** Elevation order: floating views on top, the menu view below them, the
     *  stream surface lifted above the menu when it is minimized, the popup
     *  view highest, the fullscreen view low. */
    void zOrder() {
        // Resulting elevations: popup 12, floating views 10, lifted stream surface 6, menu 4,
        // fullscreen view 2, otherwise 0. Clearing the outline provider stops elevation from
        // drawing a shadow.
        for (View v : new View[]{ ov, box, hint, fabBox, ctl }) {
            v.setOutlineProvider(null);
            v.setTranslationZ(10f);
        }
        ui.setOutlineProvider(null);
        ui.setTranslationZ(4f);
        web.setOutlineProvider(null);
        psFrame.setOutlineProvider(null);
        // Only the active surface is lifted, and only while the menu is on and mini is set.
        web.setTranslationZ(!isPs() && uiOn && mini ? 6f : 0f);
        psFrame.setTranslationZ(isPs() && uiOn && mini ? 6f : 0f);
        if (pw != null) { pw.setOutlineProvider(null); pw.setTranslationZ(12f); }
        if (full != null) { full.setOutlineProvider(null); full.setTranslationZ(2f); }
    }

    /** JS bridge receiving frames grabbed by window.__llcap as JPEG data URLs. */
    class Cap {
        @JavascriptInterface public void f(String id, String dataUrl) {
            // remove() makes each id single-use: a repeated or unknown id finds no callback and
            // returns. A null id is looked up under the empty key.
            ValueCallback<Bitmap> cb = caps.remove(id == null ? "" : id);
            if (cb == null) return;
            Bitmap b = null;
            try {
                // Only accept frames from the stream host, and bound the payload size.
                if ("play.xbox.com".equals(webHost) && dataUrl != null
                    && dataUrl.startsWith("data:image/jpeg;base64,") && dataUrl.length() < 8_000_000) {
                    // 23 is the length of the "data:image/jpeg;base64," prefix.
                    byte[] raw = Base64.decode(dataUrl.substring(23), Base64.DEFAULT);
                    // decodeByteArray returns null for bytes it cannot decode as an image.
                    b = BitmapFactory.decodeByteArray(raw, 0, raw.length);
                }
            } catch (Throwable bad) { }
            // Once a callback is found it always runs, on the bridge thread rather than the main
            // thread, with null when the host, prefix or size check fails or decoding throws.
            cb.onReceiveValue(b);
        }
    }


    /*
     * Runs the main screen: it places the web stream view, the PS video view, the HTML UI page and the
     * subtitle overlay inside one root FrameLayout, and keeps their sizes in step with the UI and
     * mini-preview state. Settings are read from SharedPreferences and pushed to the page as JSON
     * through evaluateJavascript. Translation results arrive in the volatile trText, trSpans, txtH and
     * trRect fields. showOv posts to the main thread and then runs applyStyle before placeOv, because
     * placeOv measures the box at the text size applyStyle has just set. Any change to uiOn, mini or
     * mr must be followed by layWeb.
     */
    /**
     * key() accepts a name from either SECRET or OPEN; past that membership check, the shown code
     * stores both lists' values the same way.
     */
    // secrets: the page only learns whether each one is set
    static final String[] SECRET = { "k_azure", "k_deepl", "k_gemini", "k_groq", "k_openai", "k_ai" };
    // plain settings, handed to the page as they are
    static final String[] OPEN = { "k_azure_rg", "m_gemini", "m_groq", "m_openai", "m_ai", "u_ai" };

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
    View psVid = isPs() ? web : psFrame;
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
        fp.leftMargin = 0; fp.topMargin = 0; fp.width = FrameLayout.LayoutParams.MATCH_PARENT; fp.height = FrameLayout.LayoutParams.MATCH_PARENT;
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
    ui.setVisibility(uiOn ? View.VISIBLE : View.GONE);
    fabBox.setVisibility(uiOn ? View.GONE : View.VISIBLE);
    if (home) ctlShow(false);
    // The fab label priority is Save area while editing, then Done in login, then Back.
    fab.setText(edit ? T("حفظ المكان", "Save area") : (loginMode ? T("تم", "Done") : T("رجوع", "Back")));
    if (home) { ui.requestFocus(); ov.setVisibility(View.GONE); layWeb(); }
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
        o.put("srv", srv != null && srv.running ? "1" : "0");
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


    /*
     * Lets the user place a capture box over on-screen text, copies the pixels under that box and
     * passes them to ML Kit text recognition. The box is kept as fractions bx, by, bw, bh of a target
     * view: the web view, or, when isPs() holds, a TextureView inside psFrame. boxRect turns those
     * fractions into window pixels. copy picks a capture path for that target and reports to a
     * PixelCopy listener; test uses that listener in edit mode to report whether capture works, and
     * ocr uses it to feed recognition. psState, psHosts and psLogin connect the Ps.Ui callbacks to the
     * UI web view and to a separate login WebView.
     */

        /**
         * Entering edit mode styles and shows the box and starts the check loop. Leaving it clears
         * the tracking state, saves the box with a "run" flag, bumps srv, stops check and shows a
         * confirmation.
         */
        void setEdit(boolean on) {
        edit = on;
        if (on) {
            GradientDrawable gd =
                new GradientDrawable();
            gd.setColor(0x660B1420);
            gd.setStroke(5, 0xFFD8783E);
            gd.setCornerRadius(10);
            box.setBackground(gd);
            box.setText("حط المربع على الكلام الإنقليزي");
            fab.setText(T("حفظ المكان", "Save area"));
            box.setVisibility(View.VISIBLE); hint.setVisibility(View.VISIBLE);
            // Starts the capture test loop; check stops rescheduling itself once edit is false.
            ov.setVisibility(View.GONE); h.post(check);
        } else {
            seen = ""; sent = ""; stable = 0; firstRun = false;
            // lhHist is cleared inside a block synchronized on the list itself.
            trRect = null; lastRect = null; trParts = null; lastBlocks = null; synchronized (lhHist) { lhHist.clear(); } txtH = 0;
            sp.edit().putFloat("bx", bx).putFloat("by", by).putFloat("bw", bw).putFloat("bh", bh).putString("run", "1").apply();
            // Reading srv once into a local makes the null check and the bump call use the same
            // reference.
            Srv srv = this.srv;
            if (srv != null) srv.bump();
            fab.setText(T("رجوع", "Back"));
            box.setVisibility(View.GONE); hint.setVisibility(View.GONE); h.removeCallbacks(check);
            showOv("✓ انحفظ المكان — الترجمة شغّالة");
            // After 2500 ms the confirmation is cleared only if it is still showing, which is
            // detected by its leading check mark, so a newer message is left alone.
            h.postDelayed(new Runnable() { public void run() { if (ovText.startsWith("✓")) showOv(""); } }, 2500);
        }
        hintText(); place();
    }

    /**
     * The status line and its newline are added only when grab is non-empty.
     */
    void hintText() {
        hint.setText("اسحب المربع وحطه على الكلام الإنقليزي\n"
            + "كبّره أو صغّره بإصبعين، أو اسحب من زاويته اليمنى تحت · اضغط «حفظ المكان» تحت"
            + (grab.length() > 0 ? "\n" + grab : ""));
    }

    /**
     * For the web view, translation and scale are applied: with translationX 40, width 1000 and
     * scaleX 1.5, tw is 1500, so bx 0.2 gives left 40 + 300 = 340. For the TextureView, only the
     * psFrame and view offsets are added.
     */
    Rect boxRect() {
        View t = isPs() ? psView : web;
        int ox = t.getLeft() + (isPs() ? psFrame.getLeft() : Math.round(web.getTranslationX()));
        int oy = t.getTop() + (isPs() ? psFrame.getTop() : Math.round(web.getTranslationY()));
        int tw = Math.round(t.getWidth() * (isPs() ? 1f : web.getScaleX()));
        int th = Math.round(t.getHeight() * (isPs() ? 1f : web.getScaleY()));
        return new Rect(ox + Math.round(bx * tw), oy + Math.round(by * th),
            ox + Math.round((bx + bw) * tw), oy + Math.round((by + bh) * th));
    }

    /**
     * Checks whether pixels can be read under the box. It needs API 26, and it skips boxes under 4
     * px on either side. The box is hidden and the copy waits 60 ms, so the window can redraw
     * without the box's own outline before capture.
     */
    void test() {
        if (Build.VERSION.SDK_INT < 26) { grab = "قراءة الصورة: الجهاز قديم"; hintText(); return; }
        final Rect r = boxRect();
        if (r.width() < 4 || r.height() < 4) return;
        final Bitmap bmp = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        box.setVisibility(View.INVISIBLE);
        h.postDelayed(new Runnable() { public void run() {
            try {
                copy(r, bmp,
                    new PixelCopy.OnPixelCopyFinishedListener() {
                        public void onPixelCopyFinished(int res) {
                            if (edit) box.setVisibility(View.VISIBLE);
                            long sum = 0; int cnt = 0;
                            if (res == PixelCopy.SUCCESS) {
                                // Sample a coarse grid to tell whether the capture is all black
                                int sx=Math.max(1,bmp.getWidth()/24), sy=Math.max(1,bmp.getHeight()/8);
                                // For a 480×80 capture, sx is 20 and sy is 10, so 24 × 8 = 192
                                // pixels are sampled.
                                for (int y=0;y<bmp.getHeight();y+=sy) for (int x=0;x<bmp.getWidth();x+=sx) {
                                    int p=bmp.getPixel(x,y); sum+=Color.red(p)+Color.green(p)+Color.blue(p); cnt++;
                                }
                            }
                            // The bitmap is used only for this check and is recycled as soon as
                            // sampling ends.
                            bmp.recycle();
                            // An average R+G+B above 12 per sample, out of 765, counts as a real
                            // image; anything at or below that counts as black.
                            grab = res != PixelCopy.SUCCESS ? "قراءة الصورة: ما قدرت ✗"
                                : (sum/Math.max(1,cnt) > 12 ? "قراءة الصورة: شغّالة ✓" : "قراءة الصورة: سوداء ✗");
                            hintText();
                        }
                    }, h);
            } catch (Throwable t) { if (edit) box.setVisibility(View.VISIBLE);
                grab = "قراءة الصورة: ما قدرت ✗"; hintText(); } }}, 60);
    }

    /**
     * For the TextureView target, the window rect is shifted into view coordinates and clipped. If
     * nothing overlaps, the callback gets ERROR_SOURCE_INVALID at once. The method first tries a
     * copy from the stream surface at video resolution and falls back to viewCopy. Every other
     * target copies straight from the window.
     */
    void copy(final Rect r, final Bitmap bmp, final PixelCopy.OnPixelCopyFinishedListener cb, Handler handler) {
        if (isPs()) {
            Rect v = new Rect(r); v.offset(-(psFrame.getLeft()+psView.getLeft()), -(psFrame.getTop()+psView.getTop()));
            if (!v.intersect(0,0,psView.getWidth(),psView.getHeight())) { cb.onPixelCopyFinished(PixelCopy.ERROR_SOURCE_INVALID); return; }
            Surface s = ps.textureSurface;
            int tw=psView.getWidth(), th=psView.getHeight();
            if (s != null && s.isValid() && ps.videoWidth>0 && ps.videoHeight>0 && tw>0 && th>0 && Build.VERSION.SDK_INT>=26) {
                // Map the view-space rect onto the stream's video resolution
                float sx=(float)ps.videoWidth/tw, sy=(float)ps.videoHeight/th;
                // With a 1000 px wide view and 1920 px of video, sx is 1.92, so a left edge of 100
                // becomes 192.
                Rect m = new Rect((int)Math.round(v.left*sx),(int)Math.round(v.top*sy),(int)Math.round(v.right*sx),(int)Math.round(v.bottom*sy));
                // A mapped rect of 4 px or less on either side skips the surface copy and goes to
                // viewCopy.
                if (m.intersect(0,0,ps.videoWidth,ps.videoHeight) && m.width()>4 && m.height()>4) {
                    try { PixelCopy.request(s, m, bmp, new PixelCopy.OnPixelCopyFinishedListener() {
                        // A failed surface copy falls back to viewCopy instead of reporting an
                        // error.
                        public void onPixelCopyFinished(int res) { if (res==PixelCopy.SUCCESS) cb.onPixelCopyFinished(res); else viewCopy(v,bmp,cb); }}, h); return; }
                    catch(Throwable e){}
                }
            }
            viewCopy(v, bmp, cb);
            return;
        }
        // The window path uses r in window coordinates and delivers the callback on h.
        PixelCopy.request(getWindow(), r, bmp, cb, h);
    }

    /**
     * Reads the TextureView on the main thread and calls cb exactly once. The result is
     * ERROR_UNKNOWN when the view is unavailable, has no size, throws, or the crop misses the
     * frame.
     */
    void viewCopy(final Rect v, final Bitmap bmp, final PixelCopy.OnPixelCopyFinishedListener cb) {
        h.post(new Runnable() { public void run() {
            int res = PixelCopy.ERROR_UNKNOWN;
            try {
                int vw=psView.getWidth(), vh=psView.getHeight();
                if (psView.isAvailable() && vw>0 && vh>0) {
                    // Grab the TextureView into a buffer capped at 1280 px wide, then crop
                    float k = Math.min(1f, 1280f/vw); int bw=Math.max(1,Math.round(vw*k)), bh=Math.max(1,Math.round(vh*k));
                    // A 1920 px wide view gives k ≈ 0.667 and a 1280 px buffer; an 800 px view
                    // keeps k at 1.
                    if (psBuf==null || psBuf.getWidth()!=bw || psBuf.getHeight()!=bh) { if (psBuf!=null) psBuf.recycle(); psBuf=Bitmap.createBitmap(bw,bh,Bitmap.Config.ARGB_8888); }
                    psView.getBitmap(psBuf);
                    // The crop is scaled by the same k so it matches the downsized frame.
                    Rect vr=new Rect((int)Math.round(v.left*k),(int)Math.round(v.top*k),(int)Math.round(v.right*k),(int)Math.round(v.bottom*k));
                    // The crop is stretched to fill bmp, whose size came from the window rect, so
                    // the two sizes may differ.
                    if (vr.intersect(0,0,bw,bh)) { new Canvas(bmp).drawBitmap(psBuf, vr, new Rect(0,0,bmp.getWidth(),bmp.getHeight()), null); res = PixelCopy.SUCCESS; }
                }
            } catch(Throwable e) {}
            cb.onPixelCopyFinished(res);
        }});
    }

        /**
         * On "signed", the login view is removed and the UI shown. On "error" with login open,
         * login is closed. Otherwise, "idle" or "error" calls back() when no UI, no login and no
         * edit mode is active. In every case the menu is refreshed and the state is forwarded to
         * the page.
         */
        public void psState(String state, String msg) {
        if (msg != null && msg.length() > 0) say(msg);
        if ("signed".equals(state) && pw != null) {
            root.removeView(pw); pw.destroy(); pw = null; uiVisible(true);
        }
        if ("error".equals(state) && pw != null) closeLogin();
        else if (("idle".equals(state) || "error".equals(state)) && !uiOn && pw == null && !edit) back();
        menuCfg();
        // JSONObject.quote makes the state a valid JavaScript string literal, and the window.onPs
        // guard turns the call into a no-op when the page defines no handler.
        try { ui.evaluateJavascript("window.onPs&&onPs(" + JSONObject.quote(state) + ")", null); } catch (Throwable e) {}
    }

    public void psHosts(JSONArray hosts) {
        // The hosts array is inserted as a JavaScript array literal, guarded the same way.
        try { ui.evaluateJavascript("window.onPsHosts&&onPsHosts(" + hosts.toString() + ")", null); } catch (Throwable e) {}
    }

    /**
     * Only one login view exists at a time; a second call while pw is set does nothing.
     */
    void psLogin() {
        if (pw != null) return;
        pw = new WebView(this);
        WebSettings ws = pw.getSettings();
        ws.setJavaScriptEnabled(true); ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false); ws.setAllowContentAccess(false);
        CookieManager.getInstance().setAcceptThirdPartyCookies(pw, true);
        pw.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest req) {
                String u = req.getUrl().toString();
                // Redirect URLs go to ps.signIn and are consumed. Any other non-https URL is
                // blocked, and https URLs load inside the view.
                if (Ps.isRedirect(u)) { ps.signIn(u); return true; }
                return !u.startsWith("https://");
            }
            public void onPageStarted(WebView v, String u, Bitmap b) {
                // This catches a redirect URL that starts loading without passing through
                // shouldOverrideUrlLoading, and stops the load before signing in.
                if (Ps.isRedirect(u)) { v.stopLoading(); ps.signIn(u); }
            }
        });
        root.addView(pw, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // uiOn false and loginMode true record that the login page has replaced the UI, and the
        // back button stays reachable above it.
        zOrder(); ui.setVisibility(View.GONE); uiOn = false; loginMode = true;
        fabBox.setVisibility(View.VISIBLE); zOrder();
        fab.setText(T("رجوع", "Back"));
        pw.loadUrl(Ps.loginUrl());
    }

    /**
     * This works whether or not a login view exists, and it always restores the UI and the home
     * menu.
     */
    void closeLogin() {
        if (pw != null) { root.removeView(pw); pw.destroy(); pw = null; }
        uiVisible(true); menu("home");
    }

    @Override public boolean dispatchGenericMotionEvent(MotionEvent ev) {
        // ps gets each generic motion event first; a true result consumes it.
        if (ps != null && ps.motion(ev)) return true;
        return super.dispatchGenericMotionEvent(ev);
    }

            /**
             * ocrBusy blocks overlapping captures until recognition completes or the capture
             * fails. It needs API 26, a recognizer and a box of at least 8 px.
             */
            void ocr() {
        if (ocrBusy || Build.VERSION.SDK_INT < 26) return;
        if (rec == null) { showOv("قراءة الكلام غير متوفرة في هالجوال — يحتاج خدمات قوقل"); return; }
        final Rect r = boxRect();
        if (r.width() < 8 || r.height() < 8) return;
        ocrBusy = true;
        // Hide the overlay during capture when it sits over the text
        final boolean hide = "over".equals(pos()) && ov.getVisibility() == View.VISIBLE;
        if (hide) ov.setAlpha(0f);
        final Bitmap bmp = Bitmap.createBitmap(r.width(), r.height(), Bitmap.Config.ARGB_8888);
        // When the overlay is hidden, waiting 34 ms lets a frame draw without it before capture.
        h.postDelayed(new Runnable() { public void run() {
            try {
                copy(r, bmp, new PixelCopy.OnPixelCopyFinishedListener() {
                    public void onPixelCopyFinished(int res) {
                        if (hide) ov.setAlpha(1f);
                        // A capture that same() flags is dropped like a failure, but since it
                        // succeeded it also calls idle().
                        boolean bad = res != PixelCopy.SUCCESS || same(bmp);
                        if (!bad) { try {
                            rec.process(InputImage.fromBitmap(bmp, 0))
                                .addOnSuccessListener(new OnSuccessListener<Text>() {
                                    public void onSuccess(Text t) { gotT(t, bmp); } })
                                .addOnCompleteListener(new OnCompleteListener<Text>() {
                                    // onComplete fires after either success or failure, so the
                                    // busy flag is cleared and the bitmap recycled in both cases.
                                    public void onComplete(Task<Text> t) { ocrBusy = false; bmp.recycle(); } });
                        } catch(Throwable e) { ocrBusy = false; bmp.recycle(); } } else { bmp.recycle(); ocrBusy = false; if (res == PixelCopy.SUCCESS) idle(); }
                    }}, h); }
            catch(Throwable e) { if (hide) ov.setAlpha(1f); ocrBusy=false; }
        }}, hide ? 34 : 0);
    }

    // Similarity in [0,1] from the Levenshtein distance of the lowercased alphanumerics
    static double sim(String a, String b) {
        // Inputs that are equal before normalizing score 1 even when they contain no letters or
        // digits.
        if (a == null || b == null || a.length() == 0 || b.length() == 0) return 0;
        if (a.equals(b)) return 1;
        // Only a–z and 0–9 survive, so two different strings made only of other characters score
        // 0.
        a = a.toLowerCase().replaceAll("[^a-z0-9]", "");
        b = b.toLowerCase().replaceAll("[^a-z0-9]", "");
        if (a.length() == 0 || b.length() == 0) return 0;
        if (a.equals(b)) return 1;
        int la = a.length(), lb = b.length();
        // A length gap above a third of the longer string returns 0 without running the table; 3
        // versus 10 characters gives a gap of 7, which exceeds 3.
        if (Math.abs(la - lb) > Math.max(la, lb) / 3) return 0;
        // Two rolling rows keep memory at O(lb). After each row they are swapped, so pv always
        // holds the last finished row. For "kitten" and "sitting" the distance is 3, giving 1 −
        // 3/7 ≈ 0.571.
        int[] pv = new int[lb + 1], cv = new int[lb + 1];
        for (int j = 0; j <= lb; j++) pv[j] = j;
        for (int i = 1; i <= la; i++) {
            cv[0] = i;
            for (int j = 1; j <= lb; j++)
                cv[j] = Math.min(Math.min(cv[j-1] + 1, pv[j] + 1),
                    pv[j-1] + (a.charAt(i-1) == b.charAt(j-1) ? 0 : 1));
            int[] t = pv; pv = cv; cv = t;
        }
        return 1.0 - (double) pv[lb] / Math.max(la, lb);
    }

    // Maps a button name to its private-use glyph for the active controller layout
    static String glyph(String k) {
        // INST is read once so both checks see the same activity.
        Main main = INST;
        boolean tri = main != null && main.isPs();
        int o = -1;
        // "L2" gives offset 6, so U+E106, on this layout and 0x16, so U+E116, on the other. "A"
        // here lands on slot 3.
        if (tri) {
            if (k.equals("X") || k.equals("CROSS")) o = 0;
            else if (k.equals("O") || k.equals("0") || k.equals("CIRCLE")) o = 1;
            else if (k.equals("SQUARE") || k.equals("SQ")) o = 2;
            else if (k.equals("TRIANGLE") || k.equals("TR") || k.equals("A")) o = 3;
            else if (k.equals("L1") || k.equals("LB")) o = 4;
            else if (k.equals("R1") || k.equals("RB")) o = 5;
            else if (k.equals("L2") || k.equals("LT")) o = 6;
            else if (k.equals("R2") || k.equals("RT")) o = 7;
            else if (k.equals("L3") || k.equals("LS")) o = 8;
            else if (k.equals("R3") || k.equals("RS")) o = 9;
        } else {
            if (k.equals("A")) o = 0x10;
            else if (k.equals("B")) o = 0x11;
            else if (k.equals("X")) o = 0x12;
            else if (k.equals("Y")) o = 0x13;
            else if (k.equals("LB") || k.equals("L1")) o = 0x14;
            else if (k.equals("RB") || k.equals("R1")) o = 0x15;
            else if (k.equals("LT") || k.equals("L2")) o = 0x16;
            else if (k.equals("RT") || k.equals("R2")) o = 0x17;
            else if (k.equals("LS") || k.equals("L3")) o = 0x18;
            else if (k.equals("RS") || k.equals("R3")) o = 0x19;
        }
        // Unknown names return an empty string.
        if (o < 0) return "";
        return String.valueOf((char) (0xE100 + o));
    }


    /*
     * Turns text that ML Kit finds on screen into overlay text with placement, size and color hints.
     * gotT walks the recognized blocks and lines, filters them, maps their boxes into the capture
     * area's normalized coordinates, crops wide gaps between words as possible button icons, samples
     * word colors and updates the line-height estimate in txtCand. When crops exist, it runs the
     * recognizer on each enlarged crop and calls finishT only after every crop has answered. btnTr
     * keeps controller-button markers out of the text it passes to Tr.translate and puts them back
     * afterwards, nameSpan learns and stores one color per speaker name, and preview shows a
     * placeholder for about five seconds.
     */

    /**
     * Time in milliseconds until which preview's placeholder counts as active.
     * Epoch-millisecond deadline that ctlStep pushes 5 s ahead whenever trText is non-empty.
     */
    volatile long prevUntil = 0;

    // Translates the text outside controller markers, then puts the collected button
    // tokens back around the translation (after a leading Arabic action verb if present).
    static String btnTr(String raw) throws Exception {
        Matcher bm = BTN.matcher(raw);
        StringBuilder toks = new StringBuilder();
        while (bm.find()) {
            // Removes brackets, parentheses and spaces and uppercases the rest, so "[l 1]" becomes
            // "L1" before glyph maps it.
            String t = bm.group().replaceAll("[\\[\\]()\\s]", "").toUpperCase();
            t = Main.glyph(t);
            // Tokens that glyph maps to nothing are dropped, and a token already in the list is
            // not added again.
            if (t.length() == 0 || toks.indexOf(t) >= 0) continue;
            if (toks.length() > 0) toks.append(' ');
            toks.append(t);
        }
        // No button markers: translate the original text as is.
        if (toks.length() == 0) return Tr.translate(raw);
        // Markers become spaces and stray square brackets are removed, so "Press [A] to jump"
        // becomes "Press to jump".
        String stripped = norm(BTN.matcher(raw).replaceAll(" ").replaceAll("[\\[\\]]", " "));
        // If stripping leaves one character or none, the original text goes to Tr.translate
        // instead.
        String tr = Tr.translate(stripped.length() > 1 ? stripped : raw);
        // Tokens are put back only when Main.arabic accepts the result; any other result is
        // returned without them.
        if (!Main.arabic(tr)) return tr;
        String s = tr.trim();
        String[] par = s.split(" ", 2);
        // If the first word is one of these action verbs (with any suffix), the tokens go right
        // after it; otherwise they go in front of the whole translation.
        if (par.length == 2 && par[0].matches(
                "(اضغط|اضغطي|استمر|امسك|ثبت|ثبّت|حرك|حرّك|انقر|استخدم)\\S*"))
            return par[0] + " " + toks + " " + par[1];
        return toks + " " + s;
    }
    /**
     * Null gives an empty string; newlines and runs of whitespace collapse to single spaces.
     */
    static String norm(String s) { return s == null ? "" : s.replace('\n', ' ').replaceAll("\\s+", " ").trim(); }

    void preview() {
        // Each call moves the deadline five seconds forward, so the delayed check below acts only
        // for the latest call.
        prevUntil = System.currentTimeMillis() + 5000;
        if (srv != null) srv.bump();
        h.post(new Runnable() { public void run() {
            // With no translation yet, the placeholder hint is shown; otherwise the current
            // translation is restyled and placed.
            if (trText.length() == 0) { showOv(PREV); return; }
            applyStyle(); placeOv();
        }});
        h.postDelayed(new Runnable() { public void run() {
            if (System.currentTimeMillis() >= prevUntil) {
                // The overlay is cleared only if it still shows the placeholder, so a real
                // translation shown in the meantime stays.
                if (PREV.equals(ovText)) showOv("");
                if (srv != null) srv.bump();
            }
        }}, 5100);
    }

    // Average color of the bright, saturated pixels in a word's bounding box, or 0 when
    // too few such pixels are found.
    static int wordColor(Bitmap b, Rect r) {
        try {
            // The box is clamped to the bitmap, so boxes partly off the image are still sampled.
            int x0 = Math.max(0, r.left), y0 = Math.max(0, r.top);
            int x1 = Math.min(b.getWidth(), r.right), y1 = Math.min(b.getHeight(), r.bottom);
            int w = x1 - x0, h = y1 - y0;
            if (w < 3 || h < 3) return 0;
            // Sampling uses about 40 columns and 12 rows; a 200x30 box gives steps of 5 and 2.
            int xs = Math.max(1, w / 40), ys = Math.max(1, h / 12);
            // count bright pixels, and average only the saturated ones among them
            long tr=0,tg=0,tb=0; int cnt=0, sat=0;
            for (int y=y0; y<y1; y+=ys) for (int x=x0; x<x1; x+=xs) {
                int c = b.getPixel(x,y); int r8=(c>>16)&0xff, g8=(c>>8)&0xff, b8=c&0xff;
                // A pixel counts as stroke only if its brightest channel is at least 150.
                if (Math.max(r8,Math.max(g8,b8)) < 150) continue;
                cnt++;
                // Bright pixels whose channel spread is 70 or less are counted but left out of the
                // average.
                if (Math.max(r8,Math.max(g8,b8)) - Math.min(r8,Math.min(g8,b8)) <= 70) continue;
                tr+=r8; tg+=g8; tb+=b8; sat++;
            }
            // With 40 bright samples, at least 12 must be saturated. Because the result has full
            // alpha, a real color is never 0.
            if (cnt < 10 || sat < cnt*0.30) return 0; // too little colored stroke → default text color
            return 0xff000000 | (int)(tr/sat)<<16 | (int)(tg/sat)<<8 | (int)(tb/sat);
        } catch (Throwable t) { return 0; }
    }

    // Classify a button-icon crop as one of SQ / O / X / TR from the binarized mask
    // density of the central disc (TR = lower band clearly denser than upper).
    static String shape(Bitmap bm) {
        try {
            // Only the centered square whose side is the shorter edge is read.
            int W = bm.getWidth(), H = bm.getHeight(); int n = Math.min(W, H);
            if (n < 6) return null;
            int x0 = (W - n) / 2, y0 = (H - n) / 2;
            int[] g = new int[n * n]; int mn = 255, mx = 0;
            for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                // Gray value weights red, green and blue as 3:6:1.
                int c = bm.getPixel(x0 + x, y0 + y); int gr = (((c>>16)&255)*3 + ((c>>8)&255)*6 + (c&255)) / 10;
                g[y*n + x] = gr; if (gr < mn) mn = gr; if (gr > mx) mx = gr;
            }
            if (mx - mn < 60) return null; // no icon on a flat background
            // The threshold sits halfway between the darkest and brightest gray, and pixels darker
            // than it count as foreground.
            int th = (mn + mx) / 2;
            int fg = 0, dense = 0, dn = 0, corner = 0, cn = 0, diag = 0, dgn = 0, top = 0, bot = 0;
            for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                // Pixel centers are mapped to -1..1 on both axes, with r as the distance from the
                // center.
                double cx = (x + 0.5) / n * 2 - 1, cy = (y + 0.5) / n * 2 - 1; double r = Math.hypot(cx, cy);
                if (r > 0.78) continue; // ignore the tile border/frame
                boolean on = g[y*n + x] < th; if (on) fg++;
                if (Math.abs(cx) < 0.15 && Math.abs(cy) < 0.15) { dn++; if (on) dense++; }
                if (Math.abs(Math.abs(cx) - Math.abs(cy)) < 0.10 && r > 0.30) { dgn++; if (on) diag++; } // X strokes hug the diagonals
                if (Math.abs(cx) > 0.32 && Math.abs(cy) > 0.32) { cn++; if (on) corner++; } // SQ strokes reach the corners
                // foreground in an upper and a lower band
                if (on && cy < -0.2 && cy > -0.45) top++;
                if (on && cy > 0.2 && cy < 0.45) bot++;
            }
            if (fg < 8) return null;
            // Each count is turned into a ratio over its zone; Math.max(1, ...) keeps an empty
            // zone from dividing by zero.
            double dr = (double) dense / Math.max(1, dn), dgr = (double) diag / Math.max(1, dgn); double cor = (double) corner / Math.max(1, cn);
            // X is tested first because its diagonal strokes would also pass the looser SQ test on
            // the next line.
            if (dr > 0.45 && dgr > 0.35) return "X";    // dense center + the two diagonals
            if (dgr > 0.33 || cor > 0.30) return "SQ";    // strokes in the corners
            if (bot > top * 1.8) return "TR";             // denser lower band → triangle
            return "O";                                    // ring / circle
        } catch (Throwable t) { return null; }
    }

    // Map the OCR text of one glyph crop to a stable token.
    static String iconTok(String raw, Bitmap b) {
        // Only uppercase letters and digits from the recognized text are kept.
        String t = raw == null ? "" : raw.toUpperCase().replaceAll("[^A-Z0-9]", "");
        if (t.matches("L1|L2|L3|R1|R2|R3|LB|RB|LT|RT|LS|RS|A|B|X|Y")) return "[" + t + "]";
        if (t.equals("O") || t.equals("0") || t.equals("Q")) return "[O]";
        // The shape test runs only when recognition gave no text or more than three characters;
        // one to three unknown characters give no token.
        if (t.length() == 0 || t.length() > 3) {
            String sh = shape(b); if (sh != null) return "[" + sh + "]";
        }
        return ""; // undecided → no token
    }

    void gotT(final Text result, final Bitmap src) {
        // Sources of 4 pixels or less on a side skip layout, and their whole text goes straight to
        // got.
        final int W = src.getWidth(), H = src.getHeight(); if (W <= 4 || H <= 4) { try { lastRect = null; lastBlocks = null; lastCols = null; got(result.getText()); } catch (Throwable t) { lastBlocks = null; lastRect = null; lastCols = null; got(result.getText()); } return; }
        final StringBuilder plain = new StringBuilder(); final ArrayList<Bitmap> icons = new ArrayList<Bitmap>();
        final ArrayList<Object[]> colors = new ArrayList<Object[]>();
        final ArrayList<Object[]> blocks = new ArrayList<Object[]>();
        final double[] area;
        try {
            // ar is the capture area as [x, y, w, h] fractions, used below as source = ar[0] +
            // px/W*ar[2] (and likewise for y).
            double[] ar = areaRel();
            ArrayList<Double> lh = new ArrayList<Double>();
            // Sentinels lie outside 0..1, so the first padded block replaces them.
            double minX = 9, minY = 9, maxX = -1, maxY = -1;
            for (Text.TextBlock b : result.getTextBlocks()) {
                StringBuilder bt = new StringBuilder(); ArrayList<Double> bh = new ArrayList<Double>();
                Rect ba = null;
                for (Text.Line ln : b.getLines()) {
                    Rect r = ln.getBoundingBox(); if (r == null) continue;
                    if (r.height() <= 2) continue; // slivers we cannot render legibly
                    if (!Subs.txt(ln.getText())) continue;
                    if (!Subs.ok(ln.getText())) continue;
                    // With a tall capture area, keep only lines in the lower half near the horizontal center.
                    if (ar[3] > 0.5) {
                        // For a tall area the line center is mapped to the source; a line at crop
                        // height 0.3 with ar y=0.1, h=0.8 lands at 0.34 and is dropped.
                        double nyL = ar[1] + (double)r.centerY()/H*ar[3];
                        double nxC = ar[0] + (double)r.centerX()/W*ar[2];
                        if (nyL < 0.45 || Math.abs(nxC - 0.5) > 0.25) continue;
                    }
                    // Words left to right; wide gaps between words are cropped as possible button icons,
                    // and each word's color is recorded.
                    ArrayList<Text.Element> els = new ArrayList<Text.Element>(ln.getElements());
                    // Words are ordered by their left edge, and a word without a box sorts as if
                    // at 0.
                    Collections.sort(els, new Comparator<Text.Element>() { public int compare(Text.Element x, Text.Element y) { Rect rx = x.getBoundingBox(), ry = y.getBoundingBox(); return (rx == null ? 0 : rx.left) - (ry == null ? 0 : ry.left); } });
                    StringBuilder lb = new StringBuilder(); int elGap = r.height(); Rect prev = null;
                    for (Text.Element el : els) {
                        Rect eb = el.getBoundingBox();
                        // A gap wider than 0.9 line heights becomes a crop, with at most four per
                        // frame. At height 30, a gap over 27 px is cropped 2 px in from each word
                        // and 7 px beyond the line vertically.
                        if (eb != null && prev != null && eb.left - prev.right > elGap * 0.9 && icons.size() < 4) {
                            int gx = Math.max(0, prev.right + 2), gxe = Math.min(W, eb.left - 2), gy = Math.max(0, r.top - elGap/4), gye = Math.min(H, r.bottom + elGap/4);
                            // The ⟪index⟫ marker keeps the crop's place in the line text, matching
                            // its position in icons and toks.
                            if (gxe - gx > 4 && gye - gy > 4) { icons.add(Bitmap.createBitmap(src, gx, gy, gxe - gx, gye - gy)); lb.append(" ⟪" + (icons.size()-1) + "⟫"); }
                        }
                        if (lb.length() > 0) lb.append(' '); lb.append(el.getText());
                        // Colors are keyed by the word's letters and apostrophes; prev moves
                        // forward only for words that have a box.
                        if (eb != null) { int wc = wordColor(src, eb); if (wc != 0) colors.add(new Object[]{el.getText().replaceAll("[^A-Za-z']", ""), wc}); prev = eb; }
                    }
                    String lText = lb.length() > 0 ? lb.toString() : ln.getText(); lText = lText.trim();
                    if (plain.length() > 0) plain.append(' '); plain.append(lText);
                    double lhN = (double) r.height() / H * ar[3]; // line height, normalized to source
                    lh.add(lhN); bh.add(lhN);
                    if (ba == null) ba = new Rect(r); else ba.union(r);
                    if (bt.length() > 0) bt.append(' '); bt.append(lText);
                }
                if (ba == null) continue;
                // bh holds at least one height here because ba is set; with an even count the
                // upper median is taken.
                Collections.sort(bh); double hsc = bh.get(bh.size() / 2);
                double nx0 = ar[0] + (double)Math.max(0, ba.left)/W*ar[2], ny0 = ar[1] + (double)Math.max(0, ba.top)/H*ar[3];
                double nx1 = ar[0] + (double)Math.min(W, ba.right)/W*ar[2], ny1 = ar[1] + (double)Math.min(H, ba.bottom)/H*ar[3];
                // Pad the block box by a share of its median line height.
                double pv = hsc*0.22, ph = hsc*0.5*9.0/16.0;
                double nX0 = Math.max(0, nx0 - ph), nY0 = Math.max(0, ny0 - pv), nX1 = Math.min(1, nx1 + ph), nY1 = Math.min(1, ny1 + pv);
                // Each block entry is [text, {x, y, width, height}] in source-normalized units.
                blocks.add(new Object[]{ bt.toString(), new double[]{nX0, nY0, nX1-nX0, nY1-nY0} });
                minX = Math.min(minX, nX0); minY = Math.min(minY, nY0); maxX = Math.max(maxX, nX1); maxY = Math.max(maxY, nY1);
            }
            area = blocks.isEmpty() ? null : new double[]{minX, minY, maxX - minX, maxY - minY};
            // lhHist keeps the last 12 frame medians, so one odd frame barely moves txtCand. A
            // stable median of 0.05 gives 0.041.
            if (lh.size() > 0) { Collections.sort(lh); double med = lh.get(lh.size()/2); synchronized (lhHist) { lhHist.add(med); if (lhHist.size() > 12) lhHist.remove(0); ArrayList<Double> s2 = new ArrayList<Double>(lhHist); Collections.sort(s2); double stable = s2.get(s2.size()/2); txtCand = Math.max(0.012, Math.min(0.09, stable*0.82)); } }
        } catch (Throwable t) { lastBlocks = null; lastRect = null; lastCols = null; got(result.getText()); return; }
        if (icons.isEmpty()) { finishT(plain.toString(), blocks, area, colors, null); return; }
        final String[] toks = new String[icons.size()];
        // Every crop decrements the counter once, whether it succeeds or fails, and whichever
        // finishes last calls finishT with all of toks filled.
        final AtomicInteger left = new AtomicInteger(icons.size());
        for (int q = 0; q < icons.size(); q++) {
            final int idx = q; final Bitmap ib = icons.get(q);
            try {
                // Crops are enlarged three times, to at least 8 px, before recognition.
                Bitmap big = Bitmap.createScaledBitmap(ib, Math.max(8, ib.getWidth()*3), Math.max(8, ib.getHeight()*3), true);
                rec.process(InputImage.fromBitmap(big, 0)).addOnCompleteListener(new OnCompleteListener<Text>() {
                    public void onComplete(Task<Text> tk) {
                        // A failed or empty recognition passes "", which lets iconTok fall back to
                        // the shape test.
                        String s = tk.isSuccessful() && tk.getResult() != null ? tk.getResult().getText() : "";
                        toks[idx] = iconTok(s, ib);
                        if (left.decrementAndGet() == 0) finishT(plain.toString(), blocks, area, colors, toks);
                    } });
            } catch (Throwable t) { toks[idx] = ""; if (left.decrementAndGet() == 0) finishT(plain.toString(), blocks, area, colors, toks); }
        }
    }

    // ---- speaker-name colors ----
    // speaker name → learned text color, persisted in preferences under "name_cols"
    final HashMap<String,Integer> nameCol = new HashMap<String,Integer>();
    final HashMap<String,int[]> nameCand = new HashMap<String,int[]>(); // name → [candidate color, votes]
    /**
     * Synchronized because the learned maps are read and updated together here. Returns at most
     * one span as {start, end, color}.
     */
    synchronized List<int[]> nameSpan(String raw, String trans, List<Object[]> cols) {
        ArrayList<int[]> spans = new ArrayList<int[]>();
        if (raw == null || trans == null) return spans;
        // Saved colors are loaded once, on the first call; unreadable JSON is ignored and leaves
        // the map empty.
        if (!nameLoaded) { nameLoaded = true; try { JSONObject j = new JSONObject(sp.getString("name_cols", "{}"));
            for (Iterator<String> it = j.keys(); it.hasNext();) { String k = it.next(); nameCol.put(k, j.getInt(k)); } } catch (Throwable t) {} }
        // The colon must sit between position 1 and 26.
        int c = raw.indexOf(':'); if (c <= 0 || c > 26) return spans;   // "NAME: dialogue" structure only
        String nm = raw.substring(0, c).trim();
        // A name starts with a letter, runs to 25 characters and has at most three words.
        if (!nm.matches("[A-Za-z][A-Za-z.'\\- ]{0,24}") || nm.split(" ").length > 3) return spans;
        String key = nm.toLowerCase(), head = nm.split(" ")[0].replaceAll("[^A-Za-z']", "").toLowerCase();
        Integer col = null;
        // The first sampled word equal to the name's first word, or to the whole name with
        // non-letters removed, gives the color.
        if (cols != null) for (Object[] ce : cols) { String w = ((String) ce[0]).toLowerCase(); if (w.equals(head) || w.equals(key.replaceAll("[^a-z']",""))) { col = (Integer) ce[1]; break; } }
        if (col != null) { // a differing color replaces the learned one only after 3 votes
            Integer known = nameCol.get(key);
            boolean changed = false;
            if (known == null) { nameCol.put(key, col); changed = true; }
            else if (!near(known, col)) {
                int[] cd = nameCand.get(key);
                if (cd != null && near(cd[0], col)) { if (++cd[1] >= 3) { nameCol.put(key, col); nameCand.remove(key); changed = true; } }
                else nameCand.put(key, new int[]{ col, 1 });
            } else nameCand.remove(key);
            if (changed) {
                try { JSONObject j = new JSONObject(); for (Map.Entry<String,Integer> e : nameCol.entrySet()) j.put(e.getKey(), e.getValue());
                    while (j.length() > 200) j.remove(j.keys().next());
                    sp.edit().putString("name_cols", j.toString()).apply(); } catch (Throwable t) {}
            }
        }
        Integer x = nameCol.get(key); if (x == null) return spans;
        int e1 = trans.indexOf(':'), e2 = trans.indexOf('：');
        // The cut falls at the earlier of an ASCII or fullwidth colon in the translation, and a
        // span is added only if it lies between 1 and 30.
        int cut = e1 >= 0 ? ((e2 >= 0 && e2 < e1) ? e2 : e1) : e2;
        if (cut > 0 && cut <= 30) spans.add(new int[]{0, cut, x});
        return spans;
    }


    /*
     * Turns incoming screen text into a translation overlay, and downloads and installs app updates.
     * finishT fills leaked placeholders and stores the captured blocks, rect and line colours, then
     * calls got. got decides whether the text is new and stable enough, and runs translation on
     * Tr.POOL workers. It publishes the result through the volatile tr* fields, showOv and srv.bump.
     * checkUpdate stores a verified update description in upd, install() downloads and hash-checks the
     * APK and commits it to a PackageInstaller session, and the session result comes back through
     * onNewIntent.
     */

  int stable = 0;
  long shownAt = 0;
  /**
   * prevHash is compared on the next frame; hashAt is refreshed only when the hash is stored.
   */
  long prevHash = 0, hashAt = 0;           // hash of the last frame to know if the screen changed
  /**
   * Samples a 32x8 grid of cell centres and folds each sample into a 64-bit multiply-xor hash. For
   * a width of 1080, column 0 reads x=16 and column 31 reads x=1063. Any failure returns false, so
   * the frame counts as changed.
   */
  boolean same(Bitmap b) {
    try {
      int w = b.getWidth(), h = b.getHeight();
      long h0 = 1469598103934665603L;
      for (int r = 0; r < 8; r++) for (int c = 0; c < 32; c++) {
        int px = b.getPixel(Math.min(w - 1, (2 * c + 1) * w / 64), Math.min(h - 1, (2 * r + 1) * h / 16));
        // Keeps only the top four bits of red, green and blue, so colour noise smaller than 16
        // levels per channel leaves the hash unchanged.
        int k = ((px >> 20 & 15) << 8) | ((px >> 12 & 15) << 4) | (px >> 4 & 15);      // sampled grid hash
        h0 = (h0 ^ k) * 1099511628211L;
      }
      long now = System.currentTimeMillis();
      if (h0 == prevHash && now - hashAt < 1500) return true;            // unchanged screen
      // A static screen still reports a change once hashAt is 1500 ms old, because only this line
      // refreshes it.
      prevHash = h0; hashAt = now; return false;
    } catch (Throwable e) { return false; }
  }
  long lastText = 0;
  void got(String s) {
    final String t = norm(s);
    long now = System.currentTimeMillis();
    // Text shorter than two characters, or text that Subs.txt rejects, goes to the clearing branch
    // below.
    if (t.length() >= 2 && Subs.txt(t)) {
      lastText = now;
      // Example: t has 50 chars and seen has 53, so the difference of 3 is within max(3, 5) and
      // sim must also reach .88 for the readings to count as the same.
      boolean same = Math.abs(t.length() - seen.length()) <= Math.max(3, t.length() / 10) && sim(t, seen) >= .88;
      seen = t;
      if (same) stable++;
      else { stable = 0; spec(t, now); }     // text is changing — translate ahead while we wait
      // The first reading of new text (stable 0) is held back unless Pack.exact accepts it; a
      // second similar reading passes.
      if (stable < 1 && !Pack.exact(t)) return;               // act only on stable text or an exact pack match
      // Skips text already sent. Example: sent has 60 chars and t has 62, so 62 ≤ 63, the
      // difference of 2 is within max(4, 10), and sim ≥ .82 drops it. Text longer than sent by
      // more than 3 chars always passes.
      if (t.length() <= sent.length() + 3 && (t.equals(sent) || Math.abs(t.length() - sent.length()) <= Math.max(4, t.length() / 6) && sim(t, sent) >= .82)) return;
      final String prev = sent; sent = t;
      // The volatile capture fields are copied before the async work, because a later finishT may
      // replace them.
      final double[] rc = lastRect;
      final List<Object[]> bs = lastBlocks;
      final List<Object[]> cols = lastCols;
      // Several captured blocks (up to 6) are translated in parallel, each keeping its own rect;
      // otherwise the whole text is translated at once.
      Tr.POOL.submit(new Runnable() { public void run() {
        try {
          final ArrayList<Object[]>[] parts = new ArrayList[]{ null };
          String tr;
          if (bs != null && bs.size() > 1 && bs.size() <= 6) {
            ArrayList<Future<String>> fs = new ArrayList();
            for (final Object[] b : bs) fs.add(Tr.POOL.submit(new Callable<String>() { public String call() throws Exception { return btnTr((String) b[0]); } }));
            ArrayList<Object[]> ok = new ArrayList();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bs.size(); i++) {
              // Each block waits up to 3 s. A timeout or failure leaves x null, which arabic
              // rejects, so that block is dropped while the order of the rest is kept.
              String x = null; try { x = fs.get(i).get(3, TimeUnit.SECONDS); } catch (Throwable ig) {}
              if (arabic(x)) { ok.add(new Object[]{ x, bs.get(i)[1] }); if (sb.length() > 0) sb.append('\n'); sb.append(x); }
            }
            parts[0] = ok; tr = sb.toString();
          } else {
            tr = btnTr(t);
            // Without a source rect, parts stays null and the shown rect falls back to rc (also
            // null).
            if (rc != null) { parts[0] = new ArrayList(); parts[0].add(new Object[]{ tr, rc }); }
          }
          if (!arabic(tr)) return;
          // coloured spans, with the name spans put in front of them
          List<int[]> spans = colorSpans(tr, cols);
          List<int[]> name = nameSpan(t, tr, cols);
          if (!name.isEmpty()) {
            int rl = name.get(0)[1];                      // drop coloured spans inside the override
            Iterator<int[]> si = spans.iterator();
            while (si.hasNext()) if (si.next()[0] < rl) si.remove();
            spans.addAll(0, name);
          }
          // A newer text was sent while this one was translating, so this stale result is
          // discarded.
          if (!t.equals(sent)) return;
          // adopt the new line height once it differs from the learned one by more than 35%
          double cand = txtCand;
          // Example: learned 40 and candidate 50 differ by 10 ≤ 14, so 40 stays; a candidate of 60
          // differs by 20 and replaces it.
          if (cand > 0 && (txtH <= 0 || Math.abs(cand - txtH) > txtH * 0.35)) txtH = cand;
          // similar text on the same line: grow the shown box to cover both rects
          double[] cur = trRect;
          if (cur != null && rc != null && parts[0] != null && parts[0].size() == 1
              && sim(t, prev) >= 0.75) {
            double yc = cur[1] + cur[3] / 2, rc2 = rc[1] + rc[3] / 2;
            // Example: cur y .50, h .04 gives centre .52; an rc centre of .53 differs by .01 <
            // max(.02, .024), so the two rects are united.
            if (Math.abs(yc - rc2) < Math.max(0.02, cur[3] * 0.6)) {
              double nx = Math.min(cur[0], rc[0]), ny = Math.min(cur[1], rc[1]);
              double nx2 = Math.max(cur[0] + cur[2], rc[0] + rc[2]);
              double ny2 = Math.max(cur[1] + cur[3], rc[1] + rc[3]);
              parts[0].set(0, new Object[]{ parts[0].get(0)[0], new double[]{ nx, ny, nx2 - nx, ny2 - ny } });
            }
          }
          // Marks the display time; the clearing branch keeps the overlay for at least 1500 ms
          // after this.
          shownAt = System.currentTimeMillis();
          trSpans = spans;
          trParts = parts[0];
          // a single part keeps its own rect, otherwise the source rect
          trRect = (parts[0] != null && parts[0].size() == 1) ? (double[]) parts[0].get(0)[1] : rc;
          trText = tr; showOv(tr);
          if (srv != null) srv.bump();
        } catch (Throwable e) {}
      }});
      return;
    } else if (now - lastText > 700 && now - shownAt > 1500 && !ovText.startsWith("✓")) {
      showOv("");
      sent = "";
      if (trText.length() > 0) {
        trText = "";
        if (srv != null) srv.bump();   // let the server drop the shown translation
      }
    }
    // Also runs when text is absent but the timers have not expired, so the next reading starts
    // from zero stability.
    seen = ""; stable = 0;
  }

  /**
   * Runs on its own thread; manual decides whether "up to date" and failure messages are shown.
   */
  void checkUpdate(final boolean manual) {
    new Thread(new Runnable() { public void run() {
      try {
        JSONObject j = new JSONObject(Tr.http("GET", "https://updates.example/mobile/latest.php", null, null));
        if (j.optLong("code", 0) > code() && j.optString("sha256", "").matches("[0-9a-f]{64}")) {
          // hand the update card to the UI
          upd = j;
          h.post(new Runnable() { public void run() {
            // Passes the update JSON as an object literal to window.onUpd, only if the page
            // defines it.
            ui.evaluateJavascript("window.onUpd&&onUpd(" + upd.toString() + ")", null);
            if (manual) say(T("فيه تحديث جديد — اضغط «حدّث الحين»", "Update available — tap Update now"));
          }});
        } else if (manual) { showToast("عندك آخر إصدار ✓"); say(T("عندك آخر إصدار ✓", "You're up to date ✓")); }
      } catch (Throwable e) { if (manual) showToast("ما قدرت أتصل بالموقع"); }
    }}).start();
  }
  void showToast(final String m) { h.post(new Runnable() { public void run() { Toast.makeText(Main.this, m, Toast.LENGTH_LONG).show(); }});}
  // progress streams to the update modal's bar (UI thread)
  void updP(final int p, final String m) { h.post(new Runnable() { public void run() {
    // quote turns m into a safe JavaScript string literal; callers pass -1 with the button label
    // after a failure.
    try { ui.evaluateJavascript("window.onUpdP&&onUpdP(" + p + "," + JSONObject.quote(m) + ")", null); } catch (Throwable e) {}
  }}); }
  // result of the install session
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only callbacks built by install() carry LL_INSTALL; a missing status reads as -999 and takes
    // the failure branch.
    if (intent == null || !"LL_INSTALL".equals(intent.getAction())) return;
    int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
    if (st == PackageInstaller.STATUS_SUCCESS) return;
    // The system needs the user to confirm, so the intent it supplies is launched in a new task.
    if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) { confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { startActivity(confirm); } catch (Throwable e) { updP(-1, T("حدّث الحين", "Update now")); }
      }
    } else { updP(-1, T("حدّث الحين", "Update now"));
      say(T("ما تم التثبيت — اضغط «حدّث الحين» مرة ثانية", "Install didn't finish — try again")); }
  }
  // install() streams the APK (progress on the bar), checks its SHA-256 and hands it to the system installer.
  void install() { if (upd == null) return;
    // On API 26 and up without install permission, sends the user to the settings screen and
    // stops; they must tap update again afterwards.
    if (Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
      showToast("اسمح للتطبيق «بتثبيت التطبيقات» وارجع اضغط «حدّث الحين»");
      try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); } catch (Throwable e) {}
      return; }
    final String want = upd.optString("sha256", "");
    showToast("جاري تنزيل التحديث…");
    new Thread(new Runnable() { public void run() {
      File apk = new File(getCacheDir(), "update.apk");
      try {
        HttpURLConnection c = (HttpURLConnection) new URL("https://updates.example/mobile/index.php").openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "NorviroMobile/" + code());
        if (c.getResponseCode() != 200) { showToast("ما قدرت أنزّل التحديث — جرّب بعدين"); say("ما قدرت أنزّل التحديث"); return; }
        // The reported size is preferred; if Content-Length is also unknown (-1), no progress is
        // posted.
        long total = upd.optLong("size", 0); if (total <= 0) total = c.getContentLength();
        byte[] b = new byte[65536]; long got = 0; int shown = -1;
        int n;
        // Both streams are closed on every path, a dropped connection or a failed write included.
        try (InputStream in = c.getInputStream(); FileOutputStream out = new FileOutputStream(apk)) {
        while ((n = in.read(b)) > 0) { out.write(b, 0, n); got += n;
          // Reading stops after 200 MiB; the hash check below then rejects a file cut short this
          // way.
          if (got > 200L * 1024 * 1024) break;
          // Posts only when the 5% bucket changes, capped at 99 until install. Example: 2.6 MB of
          // 10 MB gives p=26, bucket 5, posted once for 25–29.
          if (total > 0) { int p = (int)(got * 100 / total); if (p / 5 != shown) { shown = p / 5;
            updP(Math.min(p, 99), T("جاري التنزيل… ", "Downloading… ") + Math.min(p, 100) + "٪"); } } } }
        // The saved file is hashed again from disk, so the check covers exactly the bytes handed
        // to the installer.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        FileInputStream fi = new FileInputStream(apk);
        while ((n = fi.read(b)) > 0) md.update(b, 0, n);
        fi.close();
        StringBuilder hx = new StringBuilder(); for (byte x : md.digest()) hx.append(String.format("%02x", x));
        if (!hx.toString().equals(want)) { apk.delete(); showToast("ملف التحديث ما طابق البصمة — ما ثبّتّه"); return; }
        updP(100, T("جاري التثبيت…", "Installing…"));
        // hand the verified APK to the system installer
        PackageInstaller pi = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setSize(apk.length());
        int sid = pi.createSession(sp);
        PackageInstaller.Session s = pi.openSession(sid);
        try (OutputStream op = s.openWrite("app", 0, apk.length()); FileInputStream fi2 = new FileInputStream(apk)) {
        while ((n = fi2.read(b)) > 0) op.write(b, 0, n);
        s.fsync(op); }
        // SINGLE_TOP delivers the result to this activity through onNewIntent; the session id
        // doubles as the request code.
        Intent cb = new Intent(Main.this, Main.class).setAction("LL_INSTALL").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE on API 31+ lets the installer add its status extras to the callback intent.
        s.commit(PendingIntent.getActivity(Main.this, sid, cb,
          PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
        s.close();
      } catch (Throwable e) { showToast("انقطع تنزيل التحديث — جرّب بعدين"); }
    }}).start();
  }
  // Coloured spans: each source line's translation (or its longest words) is looked up in the
  // shown translation and painted with that line's colour.
  static List<int[]> colorSpans(String r, List<Object[]> cols) { // -> [start, len, colour]
    ArrayList<int[]> out = new ArrayList();
    if (cols == null || r == null) return out;
    HashSet<String> used = new HashSet();
    for (Object[] cl : cols) {
      String s = (String) cl[0]; if (s == null || s.length() < 2 || !used.add(s.toLowerCase())) continue;
      String tr; try { tr = Tr.translate(s); } catch (Throwable e) { continue; }
      if (!arabic(tr)) continue;
      String t = tr.trim().replaceAll("[.،,!؟?\"«»]", "").trim();
      ArrayList<String> unity = new ArrayList(); unity.add(t);
      if (t.startsWith("ال") && t.length() > 3) unity.add(t.substring(2));
      String[] ws = t.split(" "); Arrays.sort(ws, new Comparator<String>() { public int compare(String a, String b) { return b.length() - a.length(); }});
      for (String w : ws) if (w.length() > 2) unity.add(w);   // longest words first
      for (String u : unity) {
        int i = u.length() > 1 ? r.indexOf(u) : -1; if (i < 0) continue;
        out.add(new int[]{ i, u.length(), (Integer) cl[1] }); break;
      }
    }
    return out;
  }
  // broken placeholder (token leaked raw) -> original word in the same spot is better
  // than a box showing ⟪5⟫.
  static String fill(String r, String[] originals) {
    if (originals == null) return r;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < r.length(); ) {
      char c = r.charAt(i);
      if (c == '⟪') {
        int j = r.indexOf('⟫', i);
        if (j > i) {
          try { int k = Integer.parseInt(r.substring(i + 1, j));
            if (k >= 0 && k < originals.length && originals[k] != null) sb.append(originals[k]);
          } catch (Throwable e) {}
          i = j + 1; continue;
        }
      }
      sb.append(c); i++;
    }
    return sb.toString();
  }
  // fill leaked placeholders with the original words, then publish
  void finishT(String tr, ArrayList<Object[]> bk, double[] rc, ArrayList<Object[]> cl, String[] originals) {
    ArrayList<Object[]> fb = new ArrayList();
    for (Object[] b : bk) fb.add(new Object[]{ norm(fill((String) b[0], originals)), b[1] });
    lastBlocks = fb.isEmpty() ? null : fb;
    lastRect = rc;
    lastCols = cl.isEmpty() ? null : cl;
    got(fill(tr, originals));
  }

  // learn-ahead bookkeeping + helpers shared by workers
  /**
   * Holds learn-ahead texts still in flight; synchronized because pool workers remove entries.
   * Single `add`, `remove` and `contains` calls are atomic through
   * `Collections.synchronizedSet`; iterating it still needs a lock on the set itself.
   */
  final Set<String> specs = Collections.synchronizedSet(new HashSet());
  long specAt = 0;
  /**
   * True if any character falls in U+0600–U+06FF; (?s) lets the match cross newlines.
   */
  static boolean arabic(String s) { return s != null && s.matches("(?s).*[\\u0600-\\u06FF].*"); }
  // clear the shown translation once no source text is seen
  void idle() { if (seen.length() == 0 && trText.length() > 0) got(""); }
  // Learn-ahead: translate the text we see changing, so the answer is ready a frame or
  // two earlier. Draws nothing.
  void spec(final String t, long now) {
    // Needs at least 6 chars and 250 ms since the last start; at most 4 run at once, and a text
    // already in flight is skipped.
    if (t.length() < 6 || now - specAt < 250 || specs.size() > 3 || !specs.add(t)) return;
    specAt = now;
    Tr.POOL.submit(new Runnable() { public void run() {
      try { Tr.translate(t); } catch (Throwable e) {}
      // Removed whatever the outcome, so the same text can be learned ahead again later.
      specs.remove(t);
    }});
  }


    /*
     * An Android activity that hosts a play WebView, a control-page WebView and an optional sign-in
     * popup, and that stores settings from the control page in SharedPreferences. The control page
     * calls into Java through Bridge, whose JavascriptInterface methods run off the main thread: they
     * check their arguments, then post any view or pref work to the main-looper Handler h. Cap
     * receives base64 JPEG frames from the embedded page and completes the matching callback waiting
     * in caps. dispatchKeyEvent routes BACK through popup, edit mode, fullscreen, sign-in history and
     * the control page, in that order, and consumes every BACK event.
     */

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
    if (s != null && !s.running) srv.start();
    immersive();
    web.onResume();
    if (uiOn) menuCfg();
  }

  @Override protected void onDestroy() {
    psMute(false);
    keep(false);
    if (srv != null) { srv.running = false; try { srv.serverSocket.close(); } catch (Throwable ignored) {} }   // frees the port for the next instance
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
      boolean secret = Arrays.asList(SECRET).contains(k);
      boolean open = Arrays.asList(OPEN).contains(k);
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
      if (k.equals("device") && v.equals("cap") && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED)
        requestPermissions(new String[]{Manifest.permission.CAMERA}, 77);   // camera mode → ask for the permission now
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
