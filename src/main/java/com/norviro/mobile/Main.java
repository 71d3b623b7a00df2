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

/**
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

    /** Controller button labels such as [A], (X), L1 or RB. */
    static final Pattern BTN = Pattern.compile(
            "\\[[A-Za-z0-9 ]{1,4}\\]|\\((?:[A-Za-z0-9]{1,2})\\)|"
                    + "\\b(?:L1|L2|L3|R1|R2|R3|LB|RB|LT|RT|LS|RS)\\b");

    static volatile Main INST;

    long lastText;
    long prevHash;
    long shownAt;

    SharedPreferences sp;

    volatile double[] trRect;

    float bh;
    TextView box;
    float bw;
    float bx;
    float by;
    WebChromeClient.CustomViewCallback cb;
    LinearLayout ctl;
    boolean edit;
    Button fab;
    LinearLayout fabBox;
    View full;
    long hashAt;
    TextView hint;
    boolean kept;
    volatile List<Object[]> lastBlocks;
    volatile ArrayList<Object[]> lastCols;
    volatile double[] lastRect;
    volatile boolean lgBusy;
    boolean loginMode;
    boolean nameLoaded;
    TextView ov;
    volatile long prevUntil;
    boolean psMuted;
    WebView pw;
    Srv srv;
    long stAt;
    int stH;
    int stL;
    int stT;
    int stW;
    int stable;
    volatile List<Object[]> trParts;
    volatile List<int[]> trSpans;
    volatile double txtCand;
    volatile double txtH;
    WebView ui;
    boolean uiOn;
    JSONObject upd;
    boolean webLoaded;
    String grab = "";
    String seen = "";
    String sent = "";
    String ovText = "";
    volatile String webHost = "";
    volatile String trText = "";
    final Map<String, Typeface> fonts = new HashMap<>();
    int psVol = -1;
    float[] mr = new float[4];

    /**
     * Starts empty and is never reassigned, so callers can hold a reference to it.
     */
    final ArrayList<Double> lhHist = new ArrayList<>();

    /**
     * Single `add`, `remove` and `contains` calls are atomic through
     * `Collections.synchronizedSet`; iterating it still needs a lock on the set itself.
     */
    final Set<String> specs = Collections.synchronizedSet(new HashSet<>());

    final HashMap<String, int[]> nameCand = new HashMap<>();

    final HashMap<String, Integer> nameCol = new HashMap<>();

    long specAt;

    static final String[] KEYS = {
            "accepted", "device", "run", "ov_scale", "color", "ov_bg", "ov_opacity",
            "ov_mode", "pos", "font", "dim", "ov_logo", "sound", "ps_area", "lang",
            "tvk", "onb", "ov_dx", "ov_dy", "eng", "src", "ov_auto", "ov_bgs",
            "tvhq"};
    /**
     * Six colours as #RRGGBB strings; `BGS` below also has six.
     */
    static final String[] COLS = {"#FFE9A8", "#FFFFFF", "#FFD24A", "#7FE3FF",
            "#A8FFB0", "#FFB3C7"};
    static final String[] BGS = {"#0d1828", "#000000", "#1b1b1b", "#3a2416",
            "#0e2a24", "#2a0e1e"};

    static final String[] SECRET = {"k_azure", "k_deepl", "k_gemini", "k_groq",
            "k_openai", "k_ai"};

    static final String[] OPEN = {"k_azure_rg", "m_gemini", "m_groq", "m_openai",
            "m_ai",
            "u_ai"};

    /** Font file names with their Arabic display labels. */
    static final String[][] FONTS = {{"Cairo", "\u0639\u0635\u0631\u064a"}, {"Almarai", "\u0646\u0627\u0639\u0645"},
            {"Changa", "\u0639\u0631\u064a\u0636"}, {"NotoKufiArabic", "\u0643\u0648\u0641\u064a"},
            {"Tajawal", "\u0646\u0638\u064a\u0641"}, {"IBMPlexSansArabic", "\u062a\u0642\u0646\u064a"},
            {"ReadexPro", "\u0647\u0646\u062f\u0633\u064a"}, {"ElMessiri", "\u0623\u0646\u064a\u0642"},
            {"Amiri", "\u0623\u0645\u064a\u0631\u064a"}, {"Lalezar", "\u0639\u0646\u0627\u0648\u064a\u0646"},
            {"Marhey", "\u0645\u0631\u062d"}};

    float dn = 1f;
    /**
     * Bound to the main looper, so every runnable posted here runs on the UI thread, which
     * `WebView.evaluateJavascript` requires.
     */
    final Handler h = new Handler(Looper.getMainLooper());

    FrameLayout root;
    WebView web;
    TextureView psView;
    FrameLayout psFrame;
    Bitmap psBuf;
    boolean playing, mini, firstRun;

    TextRecognizer rec;

    /** Hides the control strip. */
    final Runnable ctlHide = new Runnable() {
        public void run() { ctlShow(false); }
    };

    /** While editing, re-runs test() every 1.5 s. */
    final Runnable check = new Runnable() {
        public void run() {
            if (edit) {
                test();
                // The runnable re-posts only while `edit` is true; once editing ends the chain
                // stops at its next tick, and it must be posted again to resume.
                h.postDelayed(this, 1500);
            }
        }
    };

    // ════════════════════════════════════════════════════════════ PS5
    Ps ps;
    AlertDialog pairDlg;
    boolean pendPs;

    /** Whether the activity is started. */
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

}
