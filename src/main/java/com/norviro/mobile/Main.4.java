/*
 * Runs an activity that stacks a stream web view, a local menu web view, a player surface and
 * floating controls in one root frame. setupWeb configures the stream view, injects page patches
 * at every page start and finish, and saves the last session URL to preferences. setupUi loads the
 * bundled menu page. The floating controls share one main-thread handler that hides them after six
 * seconds, and zOrder sets every view's elevation. Frame grabs go from the injected __llcap script
 * through the Cap bridge, which takes the pending callback for an id out of caps and hands it a
 * decoded bitmap or null.
 */
package com.norviro.mobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.TextureView;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/** Main screen: the stream surface, the overlaid controls and the local menu view. */
public class Main extends Activity implements Ps.Ui {

    /**
     * web is the stream view and ui the menu view; pw may be null, and when it is present zOrder
     * raises it above every other view.
     */
    WebView web, ui, pw;
    FrameLayout root, psFrame;
    TextureView psView;
    TextView ov, box, hint;
    LinearLayout fabBox, ctl;
    /**
     * full holds the view passed to onShowCustomView, and cb holds its callback; full is null
     * while no fullscreen view is attached.
     */
    View full;
    WebChromeClient.CustomViewCallback cb;
    SharedPreferences sp;
    /**
     * edit and uiOn each keep the controls hidden in ctlShow; mini together with uiOn lifts the
     * active stream surface above the menu in zOrder.
     */
    boolean edit;
    boolean mini;
    boolean uiOn;
    /**
     * kick does nothing until webLoaded is true.
     */
    boolean webLoaded;
    /**
     * Epoch-millisecond deadline that ctlStep pushes 5 s ahead whenever trText is non-empty.
     */
    volatile long prevUntil;
    /** Main-thread handler posting the 6s auto-hide; reset on every control tap. */
    final Handler h = new Handler(Looper.getMainLooper());
    /** Host of the page currently loaded in the stream view. */
    volatile String webHost = "";
    /**
     * While this is empty, ctlStep calls preview() at once instead of extending prevUntil.
     */
    volatile String trText = "";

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
                v.evaluateJavascript("(function(){if(window.__llk)return;window.__llk=1;try{var D=Document.prototype;var d=function(o,k,v){try{Object.defineProperty(o,k,{configurable:true,get:function(){return v}})}catch(e){}};d(D,'hidden',false);d(D,'webkitHidden',false);d(D,'visibilityState','visible');D.hasFocus=function(){return true};var st=function(e){if(e.target===window||e.target===document)e.stopImmediatePropagation()};['visibilitychange','webkitvisibilitychange','blur','freeze'].forEach(function(t){window.addEventListener(t,st,true);document.addEventListener(t,st,true)})}catch(e){}try{var N=navigator,og=N.getGamepads?N.getGamepads.bind(N):function(){return[]};var B=[];for(var i=0;i<17;i++)B.push({pressed:false,touched:false,value:0});var F={id:'Xbox Wireless Controller (STANDARD GAMEPAD Vendor: 045e Product: 0b13)',index:0,connected:true,mapping:'standard',axes:[0,0,0,0],buttons:B,vibrationActuator:null,hapticActuators:[]};Object.defineProperty(F,'timestamp',{get:function(){return performance.now()}});var real=function(){var r=og();for(var i=0;i<r.length;i++)if(r[i])return r;return null};N.getGamepads=function(){return real()||[F,null,null,null]};var fire=function(){if(real())return;try{var e=new Event('gamepadconnected');Object.defineProperty(e,'gamepad',{value:F});window.dispatchEvent(e)}catch(x){}};setTimeout(fire,300);document.addEventListener('DOMContentLoaded',fire)}catch(e){}try{var CP=window.RTCPeerConnection&&RTCPeerConnection.prototype;if(CP&&CP.createDataChannel&&!CP.__lli){CP.__lli=1;var oc=CP.createDataChannel;CP.createDataChannel=function(lb){var ch=oc.apply(this,arguments);try{if(String(lb).toLowerCase()==='input'){var os=ch.send;ch.send=function(d){try{var u=d instanceof ArrayBuffer?new Uint8Array(d):(ArrayBuffer.isView(d)?new Uint8Array(d.buffer,d.byteOffset,d.byteLength):null);if(u&&u.length>=14){var rt=u[0]|(u[1]<<8);if((rt&2)&&!(rt&~3)){if(rt===2)return;var o=15+28*u[14];if(o<u.length&&o+1+23*u[o]===u.length){var nu=new Uint8Array(o);nu.set(u.subarray(0,o));var nr=rt&~2;nu[0]=nr&255;nu[1]=nr>>8;return os.call(ch,nu.buffer)}}}}catch(e){}return os.apply(ch,arguments)}}}catch(e){}return ch}}}catch(e){}try{var H=function(c){var a=[],b=[];c.forEach(function(x){(/h264/i.test(x.mimeType)?a:b).push(x)});return a.concat(b)};var TP=window.RTCRtpTransceiver&&RTCRtpTransceiver.prototype;if(TP&&TP.setCodecPreferences&&!TP.__ll){TP.__ll=1;var os=TP.setCodecPreferences;TP.setCodecPreferences=function(c){try{c=H(c)}catch(e){}return os.call(this,c)}}var PP=window.RTCPeerConnection&&RTCPeerConnection.prototype;if(PP&&PP.addTransceiver&&!PP.__ll){PP.__ll=1;var oa=PP.addTransceiver;PP.addTransceiver=function(k){var t=oa.apply(this,arguments);try{if((k==='video'||(k&&k.kind==='video'))&&t.setCodecPreferences&&RTCRtpReceiver.getCapabilities){t.setCodecPreferences(H(RTCRtpReceiver.getCapabilities('video').codecs))}}catch(e){}return t}}}catch(e){}window.__llcap=function(id,x,y,w,h,full){var no=function(){try{LLV.f(id,'')}catch(e){}};try{var v=document.querySelector('video');var tr=v&&v.srcObject&&v.srcObject.getVideoTracks?v.srcObject.getVideoTracks()[0]:null;if(!tr){no();return}var go=function(src,W,H){var sx=full?0:x*W,sy=full?0:y*H,sw=full?W:w*W,sh=full?H:h*H,k=full?Math.min(1,1280/W):Math.min(1,1400/Math.max(1,sw));var c=document.createElement('canvas');c.width=Math.max(1,Math.round(sw*k));c.height=Math.max(1,Math.round(sh*k));c.getContext('2d').drawImage(src,sx,sy,sw,sh,0,0,c.width,c.height);LLV.f(id,c.toDataURL('image/jpeg',0.85))};var vf=function(){if(v.videoWidth)go(v,v.videoWidth,v.videoHeight);else no()};if(window.ImageCapture){new ImageCapture(tr).grabFrame().then(function(b){go(b,b.width,b.height);try{b.close()}catch(e){}},vf)}else vf()}catch(e){no()}};})();", null);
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
                v.evaluateJavascript("(function(){if(window.__llk)return;window.__llk=1;try{var D=Document.prototype;var d=function(o,k,v){try{Object.defineProperty(o,k,{configurable:true,get:function(){return v}})}catch(e){}};d(D,'hidden',false);d(D,'webkitHidden',false);d(D,'visibilityState','visible');D.hasFocus=function(){return true};var st=function(e){if(e.target===window||e.target===document)e.stopImmediatePropagation()};['visibilitychange','webkitvisibilitychange','blur','freeze'].forEach(function(t){window.addEventListener(t,st,true);document.addEventListener(t,st,true)})}catch(e){}try{var N=navigator,og=N.getGamepads?N.getGamepads.bind(N):function(){return[]};var B=[];for(var i=0;i<17;i++)B.push({pressed:false,touched:false,value:0});var F={id:'Xbox Wireless Controller (STANDARD GAMEPAD Vendor: 045e Product: 0b13)',index:0,connected:true,mapping:'standard',axes:[0,0,0,0],buttons:B,vibrationActuator:null,hapticActuators:[]};Object.defineProperty(F,'timestamp',{get:function(){return performance.now()}});var real=function(){var r=og();for(var i=0;i<r.length;i++)if(r[i])return r;return null};N.getGamepads=function(){return real()||[F,null,null,null]};var fire=function(){if(real())return;try{var e=new Event('gamepadconnected');Object.defineProperty(e,'gamepad',{value:F});window.dispatchEvent(e)}catch(x){}};setTimeout(fire,300);document.addEventListener('DOMContentLoaded',fire)}catch(e){}try{var CP=window.RTCPeerConnection&&RTCPeerConnection.prototype;if(CP&&CP.createDataChannel&&!CP.__lli){CP.__lli=1;var oc=CP.createDataChannel;CP.createDataChannel=function(lb){var ch=oc.apply(this,arguments);try{if(String(lb).toLowerCase()==='input'){var os=ch.send;ch.send=function(d){try{var u=d instanceof ArrayBuffer?new Uint8Array(d):(ArrayBuffer.isView(d)?new Uint8Array(d.buffer,d.byteOffset,d.byteLength):null);if(u&&u.length>=14){var rt=u[0]|(u[1]<<8);if((rt&2)&&!(rt&~3)){if(rt===2)return;var o=15+28*u[14];if(o<u.length&&o+1+23*u[o]===u.length){var nu=new Uint8Array(o);nu.set(u.subarray(0,o));var nr=rt&~2;nu[0]=nr&255;nu[1]=nr>>8;return os.call(ch,nu.buffer)}}}}catch(e){}return os.apply(ch,arguments)}}}catch(e){}return ch}}}catch(e){}try{var H=function(c){var a=[],b=[];c.forEach(function(x){(/h264/i.test(x.mimeType)?a:b).push(x)});return a.concat(b)};var TP=window.RTCRtpTransceiver&&RTCRtpTransceiver.prototype;if(TP&&TP.setCodecPreferences&&!TP.__ll){TP.__ll=1;var os=TP.setCodecPreferences;TP.setCodecPreferences=function(c){try{c=H(c)}catch(e){}return os.call(this,c)}}var PP=window.RTCPeerConnection&&RTCPeerConnection.prototype;if(PP&&PP.addTransceiver&&!PP.__ll){PP.__ll=1;var oa=PP.addTransceiver;PP.addTransceiver=function(k){var t=oa.apply(this,arguments);try{if((k==='video'||(k&&k.kind==='video'))&&t.setCodecPreferences&&RTCRtpReceiver.getCapabilities){t.setCodecPreferences(H(RTCRtpReceiver.getCapabilities('video').codecs))}}catch(e){}return t}}}catch(e){}window.__llcap=function(id,x,y,w,h,full){var no=function(){try{LLV.f(id,'')}catch(e){}};try{var v=document.querySelector('video');var tr=v&&v.srcObject&&v.srcObject.getVideoTracks?v.srcObject.getVideoTracks()[0]:null;if(!tr){no();return}var go=function(src,W,H){var sx=full?0:x*W,sy=full?0:y*H,sw=full?W:w*W,sh=full?H:h*H,k=full?Math.min(1,1280/W):Math.min(1,1400/Math.max(1,sw));var c=document.createElement('canvas');c.width=Math.max(1,Math.round(sw*k));c.height=Math.max(1,Math.round(sh*k));c.getContext('2d').drawImage(src,sx,sy,sw,sh,0,0,c.width,c.height);LLV.f(id,c.toDataURL('image/jpeg',0.85))};var vf=function(){if(v.videoWidth)go(v,v.videoWidth,v.videoHeight);else no()};if(window.ImageCapture){new ImageCapture(tr).grabFrame().then(function(b){go(b,b.width,b.height);try{b.close()}catch(e){}},vf)}else vf()}catch(e){no()}};})();", null);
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
                root.addView(v, 1, new FrameLayout.LayoutParams(-1, -1));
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

    /**
     * Posted by ctlShow and ctlStep. It runs ctlShow(false), which also clears any other pending
     * hide.
     */
    final Runnable ctlHide = () -> ctlShow(false);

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
}
