/*
 * Lets the user place a capture box over on-screen text, copies the pixels under that box and
 * passes them to ML Kit text recognition. The box is kept as fractions bx, by, bw, bh of a target
 * view: the web view, or, when isPs() holds, a TextureView inside psFrame. boxRect turns those
 * fractions into window pixels. copy picks a capture path for that target and reports to a
 * PixelCopy listener; test uses that listener in edit mode to report whether capture works, and
 * ocr uses it to feed recognition. psState, psHosts and psLogin connect the Ps.Ui callbacks to the
 * UI web view and to a separate login WebView.
 */
package com.norviro.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Main extends Activity implements Ps.Ui {

    /**
     * The static glyph method reads this to learn the active layout; volatile makes a write on one
     * thread visible to reads on another.
     */
    static volatile Main INST;
    SharedPreferences sp;
    final Handler h = new Handler(Looper.getMainLooper());
    FrameLayout root; WebView ui; WebView web;

    /**
     * Box position and size as fractions of the target view, so bx 0.25 on a view drawn 1000 px
     * wide starts 250 px in; written to preferences when edit mode ends.
     */
    float bx, by, bw, bh;
    boolean edit, firstRun;
    TextView box; TextView hint; TextView ov; Button fab; LinearLayout fabBox; String ovText = "";
    /**
     * These are reset together with lhHist and txtH when edit mode ends, so no result from an
     * earlier box position carries over.
     */
    volatile double[] lastRect; volatile double[] trRect;
    volatile List<Object[]> lastBlocks; volatile List<Object[]> trParts;

    /**
     * grab holds the capture status line that hintText appends under the instructions.
     */
    Srv srv; String grab = "", seen = "", sent = "";
    WebView pw; boolean loginMode; boolean uiOn; volatile double txtH; int stable;
    TextRecognizer rec; boolean ocrBusy;
    Ps ps; FrameLayout psFrame; TextureView psView;

        /**
         * Entering edit mode styles and shows the box and starts the check loop. Leaving it clears
         * the tracking state, saves the box with a "run" flag, bumps srv, stops check and shows a
         * confirmation.
         */
        void setEdit(boolean on) {
        edit = on;
        if (on) {
            android.graphics.drawable.GradientDrawable gd =
                new android.graphics.drawable.GradientDrawable();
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
     * A scratch frame for viewCopy, reused across calls and re-created only when the needed size
     * changes.
     */
    Bitmap psBuf;

    /**
     * Runs test every 1500 ms for as long as edit mode stays on.
     */
    final Runnable check = new Runnable() {
        public void run() { if (edit) { test(); h.postDelayed(this, 1500); } }
    };

    final ArrayList<Double> lhHist = new ArrayList<Double>();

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
                    new android.view.PixelCopy.OnPixelCopyFinishedListener() {
                        public void onPixelCopyFinished(int res) {
                            if (edit) box.setVisibility(View.VISIBLE);
                            long sum = 0; int cnt = 0;
                            if (res == android.view.PixelCopy.SUCCESS) {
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
                            grab = res != android.view.PixelCopy.SUCCESS ? "قراءة الصورة: ما قدرت ✗"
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
    void copy(final Rect r, final Bitmap bmp, final android.view.PixelCopy.OnPixelCopyFinishedListener cb, Handler handler) {
        if (isPs()) {
            Rect v = new Rect(r); v.offset(-(psFrame.getLeft()+psView.getLeft()), -(psFrame.getTop()+psView.getTop()));
            if (!v.intersect(0,0,psView.getWidth(),psView.getHeight())) { cb.onPixelCopyFinished(android.view.PixelCopy.ERROR_SOURCE_INVALID); return; }
            Surface s = ps.sf;
            int tw=psView.getWidth(), th=psView.getHeight();
            if (s != null && s.isValid() && ps.vw>0 && ps.vh>0 && tw>0 && th>0 && Build.VERSION.SDK_INT>=26) {
                // Map the view-space rect onto the stream's video resolution
                float sx=(float)ps.vw/tw, sy=(float)ps.vh/th;
                // With a 1000 px wide view and 1920 px of video, sx is 1.92, so a left edge of 100
                // becomes 192.
                Rect m = new Rect((int)Math.round(v.left*sx),(int)Math.round(v.top*sy),(int)Math.round(v.right*sx),(int)Math.round(v.bottom*sy));
                // A mapped rect of 4 px or less on either side skips the surface copy and goes to
                // viewCopy.
                if (m.intersect(0,0,ps.vw,ps.vh) && m.width()>4 && m.height()>4) {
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
    void viewCopy(final Rect v, final Bitmap bmp, final android.view.PixelCopy.OnPixelCopyFinishedListener cb) {
        h.post(new Runnable() { public void run() {
            int res = android.view.PixelCopy.ERROR_UNKNOWN;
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
                    if (vr.intersect(0,0,bw,bh)) { new Canvas(bmp).drawBitmap(psBuf, vr, new Rect(0,0,bmp.getWidth(),bmp.getHeight()), null); res = android.view.PixelCopy.SUCCESS; }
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

}
