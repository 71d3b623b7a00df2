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
package com.norviro.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class Main extends Activity implements Ps.Ui {
    /**
     * Set to this at the start of onCreate; volatile makes that write visible to any other thread
     * that reads the field.
     */
    static volatile Main INST;

    FrameLayout root;
    WebView web;         // the site page
    WebView ui;          // the local controls page, on top of everything
    boolean webLoaded;
    boolean uiOn;
    boolean mini;
    /**
     * Written by the sound() callback from the site's first video element, and read by the site
     * touch listener to decide whether taps toggle the controls.
     */
    boolean playing;
    TextView ov, box, hint;
    Button fab;
    LinearLayout fabBox;
    LinearLayout ctl;
    Ps ps;
    TextureView psView;
    FrameLayout psFrame;
    Srv srv;           // link server: the phone becomes a remote control
    boolean loginMode;
    WebView pw;
    float dn = 1.0F;   // display density (dp -> px)
    SharedPreferences sp;
    /**
     * Bound to the main looper, so the check runnable, button repeats, the 3 s task and the layout
     * re-lay all run on the UI thread.
     */
    final Handler h = new Handler(Looper.getMainLooper());

    boolean edit;      // box position edit
    float bx, by, bw, bh; // box position and size as fractions of the screen
    boolean firstRun;
    /**
     * A psVol of -1 means nothing is saved; psMute restores the volume only when it is 0 or more.
     */
    boolean psMuted; int psVol = -1; // stream volume saved while PS audio is muted

    // While editing the box, re-test it periodically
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
        root.addView(web, new FrameLayout.LayoutParams(-1, -1));

        // === The PlayStation view: a 1x1 frame holding the TextureView ===
        psFrame = new FrameLayout(this); psFrame.setBackgroundColor(Color.BLACK);
        psView = new TextureView(this);
        psFrame.addView(psView, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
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
        root.addView(ov, new FrameLayout.LayoutParams(-2, -2));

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
        FrameLayout.LayoutParams hl2 = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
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
        try { cbLogo.setImageDrawable(Drawable.createFromStream(getAssets().open("ui/logo.png"), "logo")); }
        catch (Exception ignore) { }
        fabBox.addView(cbLogo, new LinearLayout.LayoutParams(Math.round(26 * dn), Math.round(26 * dn)));
        fab = new Button(this); fab.setText("الإعدادات"); fab.setTextSize(13); fab.setAllCaps(false);
        fab.setTextColor(0xFFF6EEE0); fab.setBackground(null); // the container draws the background
        // Clear the default button minimum sizes
        fab.setMinWidth(0); fab.setMinHeight(0); fab.setMinimumWidth(0); fab.setMinimumHeight(0);
        fab.setPadding(Math.round(6 * dn), 0, 0, 0);
        fabBox.addView(fab, new LinearLayout.LayoutParams(-2, -2));
        fabBox.setAlpha(0.8f);
        FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.LEFT);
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
        FrameLayout.LayoutParams cl = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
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
        root.addView(ui, new FrameLayout.LayoutParams(-1, -1));
        setContentView(root);
        immersive();

        setupWeb(); setupUi();
        fabBox.setVisibility(View.GONE); layWeb();
        root.addOnLayoutChangeListener((v, l, t, r, bo, ol, ot, or, ob) -> {
            place(); placeOv();
            // Every layout pass re-places the box and overlay; the web view is re-laid only when
            // the size changes, posted so it runs after the current pass.
            if (r - l == or - ol && bo - t == ob - ot) return; // only a size change re-lays the web view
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
        try { int v = Math.max(-40, Math.min(40, Integer.parseInt(str(key, "0")))); return v; }
        catch (Exception e) { return 0; }
    }

    /**
     * LW and LH always give the landscape long and short sides, whatever the current orientation.
     */
    float LW() { return (float) Math.max(root.getWidth(), root.getHeight()); }
    float LH() { return (float) Math.min(root.getWidth(), root.getHeight()); }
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

}
