/*
 * Runs a remote-play client end to end: a web sign-in stores an account id, LAN discovery lists
 * consoles, PIN registration stores pairing keys, and connect either wakes the console and opens a
 * streaming Session or, when the "device" pref is "cap", opens an external camera instead. Both
 * video paths draw into the attached TextureView's surface when it exists and otherwise into an
 * ImageReader sink whose frames are dropped. Gamepad key and motion events fill two
 * ControllerState halves that push merges and sends, and a half-second keep-alive repeats that
 * while a session exists. Status changes go through set, which records the state and posts psState
 * to the Ui on the main thread.
 */
package com.norviro.mobile;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Base64;
import android.util.Size;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;

import com.metallic.chiaki.lib.ChiakiLog;
import com.metallic.chiaki.lib.Codec;
import com.metallic.chiaki.lib.ConnectInfo;
import com.metallic.chiaki.lib.ConnectVideoProfile;
import com.metallic.chiaki.lib.ControllerState;
import com.metallic.chiaki.lib.DiscoveryHost;
import com.metallic.chiaki.lib.DiscoveryService;
import com.metallic.chiaki.lib.DiscoveryServiceOptions;
import com.metallic.chiaki.lib.Regist;
import com.metallic.chiaki.lib.RegistEvent;
import com.metallic.chiaki.lib.RegistEventSuccess;
import com.metallic.chiaki.lib.RegistHost;
import com.metallic.chiaki.lib.RegistInfo;
import com.metallic.chiaki.lib.Session;
import com.metallic.chiaki.lib.Target;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/* wrapper يدمج كل عمليات PS Remote Play:
   التسجيل، استخراج الكريدنشلز، إيقاظ، إيجاد الأجهزة،
   فك التشفير في TextureView أو Surface الفيديو، وتمرير التحكم */
public class Ps {

    /**
     * Callbacks the class posts on the main thread: psState gets a state key and a user message
     * (often empty), psHosts gets one JSON object per discovered host.
     */
    public interface Ui { void psState(String s, String msg); void psHosts(JSONArray a); }

    /**
     * The id and secret are joined as "id:secret" for HTTP Basic auth on both token calls; the id
     * also goes into the login URL.
     */
    static final String CID = "YOUR_CLIENT_ID";
    static final String CSEC = "YOUR_CLIENT_SECRET";
    static final String AUTH = "https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/authorize";
    static final String TOKEN = "https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/token";
    /**
     * The login page ends by loading a URL with this prefix; isRedirect matches it and signIn
     * reads its "code" query parameter.
     */
    static final String REDIRECT = "https://remoteplay.dl.playstation.net/remoteplay/redirect";

    final android.content.SharedPreferences prefs;
    final Ui ui;

    // معالج الخيط الرئيسي لتحديث الواجهة، ومنفّذ خلفي للشبكة وإيقاف الجلسة
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so token calls, wakeups and session stop/dispose run one at a time in the
     * order they were submitted.
     */
    final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

    /**
     * Non-null from open until close; live, key, motion, push and the keep-alive all test it.
     */
    Session session;
    /**
     * Wraps the TextureView's SurfaceTexture; built in attach or camStart and released when the
     * texture is destroyed.
     */
    Surface textureSurface;
    /**
     * Fallback output sink, rebuilt only when the video size changes.
     */
    ImageReader dummy;
    TextureView textureView;
    /**
     * True between texture-available and texture-destroyed; decides whether textureSurface or
     * sink() is used.
     */
    boolean surfaceOk;
    DiscoveryService disc;
    /**
     * Last list from discovery, kept non-null so pushHosts can iterate it.
     */
    DiscoveryHost[] hosts = new DiscoveryHost[0];
    Regist regist;

    // geometry of the video stream; set before connecting
    volatile int videoWidth = 0, videoHeight = 0;
    /**
     * Held true for 1.5 s by stop so a quit callback treats the drop as requested and a pending
     * reconnect is skipped.
     */
    volatile boolean stopping = false;
    boolean connected = false;
    /**
     * True from connect until a wake-up hands on to open, which only then runs; stop clears it, so
     * a stop during the wake-up skips the open, and of two connects meanwhile only one opens.
     */
    boolean waking;

    /**
     * Last key passed to set, written on the calling thread before the Ui is told.
     */
    String state = "idle";

    Ps(android.content.SharedPreferences prefs, Ui ui) {
        this.prefs = prefs;
        this.ui = ui;
    }

    /**
     * Any failure, such as a non-string value under the key, yields "", so callers test length
     * instead of null.
     */
    String pref(String k) { try { return prefs.getString(k, ""); } catch (Exception e) { return ""; } }
    /**
     * Signed in means only that an account id is stored; paired needs both the registration key
     * and the host address.
     */
    boolean signed() { return pref("ps_acc").length() > 0; }
    boolean paired() { return pref("ps_rk").length() > 0 && pref("ps_host").length() > 0; }

    /* ═════════════════════════ Auth ══════════════════════════ */
    static String loginUrl() {
        // The scope is encoded with ':' kept literal, while the redirect URI is appended
        // unencoded.
        return AUTH + "?service_entity=urn:service-entity:psn&response_type=code&client_id=" + CID
            + "&redirect_uri=" + REDIRECT + "&scope=" + Uri.encode("psn:clientapp", ":")
            + "&request_locale=en_US&ui=pr&service_logo=ps&layout_type=popup&smcid=remoteplay"
            + "&prompt=always&PlatformPrivacyWs1=minimal&";
    }
    static boolean isRedirect(String u) {
        return u != null && u.startsWith(REDIRECT);
    }
    /**
     * Only the code extraction runs on the caller's thread; the exchange runs on the executor and
     * reports through set.
     */
    void signIn(String url) {
        String code = Uri.parse(url).getQueryParameter("code");
        // A missing or empty code fails before any network call.
        if (code == null || code.length() == 0) { set("error", "ما وصلنا رمز الدخول، جرّب مرة ثانية"); return; }
        set("signing", "");
        backgroundExecutor.submit(new Runnable() { public void run() {
            try {
                String basic = "Basic " + Base64.encodeToString((CID + ":" + CSEC).getBytes("UTF-8"),
                    Base64.NO_WRAP);
                HttpURLConnection c = (HttpURLConnection) new URL(TOKEN).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(15000);
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Authorization", basic);
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                c.getOutputStream().write(("grant_type=authorization_code&code=" + URLEncoder.encode(code, "UTF-8")
                    + "&redirect_uri=" + URLEncoder.encode(REDIRECT, "UTF-8")).getBytes("UTF-8"));
                // read throws on a non-2xx reply, which the catch below turns into an error state.
                String at = new JSONObject(read(c)).getString("access_token");
                // Second call: the access token is put in the path of the token URL and the reply
                // carries user_id and online_id.
                HttpURLConnection ui2 = (HttpURLConnection) new URL(
                    "https://auth.api.sonyentertainmentnetwork.com/2.0/oauth/token/" + URLEncoder.encode(at, "UTF-8")
                ).openConnection();
                ui2.setConnectTimeout(15000);
                ui2.setReadTimeout(15000);
                ui2.setRequestProperty("Authorization", basic);
                JSONObject u = new JSONObject(read(ui2));
                // user_id is parsed as a decimal big integer and longValue keeps its low 64 bits.
                long id = new BigInteger(u.get("user_id").toString()).longValue();
                // The id is stored as 8 little-endian bytes in Base64, the form register decodes;
                // e.g. id 1 gives bytes 01 00 00 00 00 00 00 00 and "AQAAAAAAAAA=".
                prefs.edit()
                    .putString("ps_acc", Base64.encodeToString(
                        ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(id).array(), Base64.NO_WRAP))
                    .putString("ps_user", u.optString("online_id", ""))
                    .apply();
                set("signed", "");
            } catch (Throwable t) { set("error", "ما قدرنا نسجّل دخولك في سوني، جرّب مرة ثانية"); }
        } });
    }
    /**
     * Disconnects on every path through finally, so a connection cannot be reused after this; the
     * body is read only for 2xx codes and decoded as UTF-8.
     */
    static String read(HttpURLConnection c) throws Exception {
        try {
            int code = c.getResponseCode();
            if (code < 200 || code > 299) throw new Exception("HTTP " + code);
            InputStream in = c.getInputStream();
            byte[] b = new byte[8192];
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            // Reading stops when read returns 0 or -1.
            for (int n; (n = in.read(b)) > 0;) o.write(b, 0, n);
            return o.toString("UTF-8");
        } finally { c.disconnect(); }
    }

    /* ══════════════ Discovery + Wakeup + Register ════════════ */
    void find() {
        // A running service is reused; a repeat call only resends the last host list.
        if (disc != null) { pushHosts(); return; }
        try {
            disc = new DiscoveryService(new DiscoveryServiceOptions(
                16L, 3L, 500L, new InetSocketAddress("255.255.255.255", 987)
            ), new DiscoveryService.Cb() {
                // Callbacks may come off the main thread, so pushHosts posts the result to it.
                public void hosts(DiscoveryHost[] hs) { Ps.this.hosts = hs == null ? new DiscoveryHost[0] : hs; pushHosts(); }
            });
        } catch (Throwable t) { set("error", "ما قدرنا ندوّر على الأجهزة في الشبكة"); }
    }
    void stopFind() {
        // Dispose errors are ignored and the field cleared, so the next find builds a fresh
        // service.
        if (disc != null) { try { disc.dispose(); } catch (Throwable t) {} disc = null; }
    }
    void pushHosts() {
        final JSONArray a = new JSONArray();
        // A host whose fields throw is skipped rather than failing the whole list.
        for (DiscoveryHost h : hosts) try {
            JSONObject o = new JSONObject();
            o.put("addr", h.hostAddr);
            o.put("name", h.hostName == null ? "" : h.hostName);
            o.put("ps5", h.isPS5());
            o.put("ready", h.state == DiscoveryHost.State.READY);
            a.put(o);
        } catch (Exception e) {}
        mainHandler.post(new Runnable() { public void run() { ui.psHosts(a); } });
    }

    /* نسجّل الجهاز برقم الربط ونحفظ مفاتيحه */
    void register(final String host, String pin, final boolean ps5) {
        if (!signed()) { set("error", "سجّل دخولك في سوني أول"); return; }
        if (host == null || !host.matches("[0-9.]{7,15}")) { set("error", "عنوان الجهاز غلط"); return; }
        if (pin == null || !pin.matches("[0-9]{8}")) { set("error", "الرقم لازم يكون 8 أرقام"); return; }
        final byte[] acc = Base64.decode(pref("ps_acc"), Base64.DEFAULT);
        final RegistInfo ri = new RegistInfo(
            ps5 ? Target.PS5_1 : Target.PS4_10, host, false, null, acc,
            Integer.parseInt(pin)
        );
        set("registering", "");
        try {
            // Only one registration runs at a time; the previous one is disposed before it is
            // replaced.
            if (regist != null) regist.dispose();
            regist = new Regist(ri, new ChiakiLog(3, null), new Regist.Cb() {
                public void event(RegistEvent e) {
                    // Success stores host, nickname, the ps5 flag as "1" or "0" and both keys as
                    // hex; any other event counts as failure.
                    if (e instanceof RegistEventSuccess) {
                        RegistHost rh = ((RegistEventSuccess) e).host;
                        prefs.edit()
                            .putString("ps_host", host)
                            .putString("ps_name", rh.serverNickname == null ? "" : rh.serverNickname)
                            .putString("ps_ps5", rh.target.isPS5() ? "1" : "0")
                            .putString("ps_rk", hex(rh.rpRegistKey))
                            .putString("ps_mo", hex(rh.rpKey))
                            .apply();
                        set("paired", "");
                    } else set("error", "ما ضبط الربط — تأكد من الرقم وإنه ما انتهى وقته، وجرّب مرة ثانية");
                }
            });
        } catch (Throwable t) { set("error", "ما ضبط الربط"); }
    }
    void forget() {
        // The account keys ps_acc and ps_user are kept, so sign-in survives unpairing.
        prefs.edit().remove("ps_host").remove("ps_name").remove("ps_rk").remove("ps_mo").remove("ps_ps5").apply();
        set("idle", "");
    }

    /* ═══════════════════════ Stream ══════════════════════════ */
    Context ctx;

    // "cap" in the "device" pref streams from an external camera (capture card) instead of the PS session
    boolean cam() { return "cap".equals(pref("device")); }
    // live when either a remote (PS) session is active or the capture card is open
    boolean live() { return session != null || camDev != null; }

    // ── webcam/capture-card capture ────────────────────────────────
    CameraDevice camDev;
    /**
     * Current capture session; closed and rebuilt by each camStart call.
     */
    CameraCaptureSession camSes;
    /**
     * Camera callbacks and the repeating request run on this thread; closeCam quits it.
     */
    HandlerThread camThread;
    /**
     * Auto-reconnects since the last good connection; reset by the connected event and by stop.
     */
    int retries;

    /**
     * Does nothing if a camera is already open or opening (its thread exists) or no Context is set;
     * picks the first camera that reports an external lens.
     */
    void openCam() {
        if (camDev != null || camThread != null || ctx == null) return;
        if (ctx.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            set("error", "اسمح للتطبيق باستخدام الكاميرا عشان يقرا كرت الالتقاط"); return;
        }
        try {
            CameraManager cm = (CameraManager) ctx.getSystemService(Context.CAMERA_SERVICE);
            String id = null;
            for (String cid : cm.getCameraIdList()) {
                Integer f = cm.getCameraCharacteristics(cid).get(CameraCharacteristics.LENS_FACING);
                if (f != null && f == CameraCharacteristics.LENS_FACING_EXTERNAL) { id = cid; break; }
            }
            if (id == null) { set("error", "ما لقينا كرت الالتقاط — وصّله بالجوال بسلك، وتأكد إن جوالك يدعم الكاميرات الخارجية"); return; }
            // among sizes up to 1920x1080 prefer ones close to 16:9, then the largest; else 1280x720
            Size sz = null;
            android.hardware.camera2.params.StreamConfigurationMap scm =
                cm.getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (scm != null)
                for (Size s : scm.getOutputSizes(SurfaceTexture.class))
                    if (s.getWidth() <= 1920 && s.getHeight() <= 1080) {
                        // Near 16:9 means |w*9 - h*16| < w/20: 1920x1080 gives 0 < 96 and passes,
                        // 640x480 gives 1920, not under 32, and fails.
                        boolean bw = Math.abs(s.getWidth() * 9 - s.getHeight() * 16) < s.getWidth() / 20;
                        if (sz != null) { boolean bbw = Math.abs(sz.getWidth() * 9 - sz.getHeight() * 16) < sz.getWidth() / 20;
                            // A near-16:9 size beats any other, then larger area wins, ties keep
                            // the earlier one; e.g. 640x480 then 1280x720 then 1920x1080 ends on
                            // 1920x1080.
                            if (bw && !bbw) { sz = s; continue; } if (bw != bbw || s.getWidth() * s.getHeight() <= sz.getWidth() * sz.getHeight()) continue; } sz = s; }
            // With no map or no size within 1920x1080, 1280x720 is used.
            videoWidth = sz != null ? sz.getWidth() : 1280;
            videoHeight = sz != null ? sz.getHeight() : 720;
            // A new thread per open, quit again in closeCam.
            camThread = new HandlerThread("cap"); camThread.start();
            final Handler ch = new Handler(camThread.getLooper());
            set("connecting", "");
            cm.openCamera(id, new CameraDevice.StateCallback() {
                // The device is stored before camStart, which reads camDev.
                public void onOpened(CameraDevice d) { camDev = d; camStart(ch); }
                // Releasing the session, device and thread on disconnect or error lets openCam run again.
                public void onDisconnected(CameraDevice d) { d.close(); closeCam(); connected = false; set("idle", "انفصل كرت الالتقاط"); }
                public void onError(CameraDevice d, int e) { d.close(); closeCam(); connected = false; set("error", "ما قدرنا نفتح كرت الالتقاط"); }
            }, ch);
        } catch (Throwable th) { closeCam(); set("error", "ما قدرنا نفتح كرت الالتقاط"); }
    }

    /**
     * Rebuilds the capture session on each call: closes the old one and outputs to the texture
     * when usable, else to sink(); called on open and whenever the texture appears or goes away.
     */
    void camStart(Handler ch) {
        final CameraDevice d = camDev;
        if (d == null) return;
        try {
            if (camSes != null) { try { camSes.close(); } catch (Throwable z) {} camSes = null; }
            Surface out = null;
            if (surfaceOk && textureView != null && textureView.getSurfaceTexture() != null) {
                // Sizes the texture's buffers to the chosen camera size.
                textureView.getSurfaceTexture().setDefaultBufferSize(videoWidth, videoHeight);
                if (textureSurface == null) textureSurface = new Surface(textureView.getSurfaceTexture());
                out = textureSurface;
            }
            if (out == null) out = sink();
            if (out == null) { set("error", "ما قدرنا نعرض كرت الالتقاط"); return; }
            final Surface target = out;
            d.createCaptureSession(java.util.Collections.singletonList(out),
                new CameraCaptureSession.StateCallback() {
                    public void onConfigured(CameraCaptureSession s) {
                        camSes = s;
                        try {
                            CaptureRequest.Builder b = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                            b.addTarget(target);
                            // Frames flow until the session closes; connected and "live" are set
                            // only once this succeeds.
                            s.setRepeatingRequest(b.build(), null, ch);
                            connected = true; set("live", "");
                        } catch (Throwable t) { set("error", "ما قدرنا نشغّل كرت الالتقاط"); }
                    }
                    public void onConfigureFailed(CameraCaptureSession s) { set("error", "ما قدرنا نشغّل كرت الالتقاط"); }
                }, ch);
        } catch (Throwable t) { set("error", "ما قدرنا نشغّل كرت الالتقاط"); }
    }

    /**
     * Each step is guarded, so it can run when nothing is open; session, then device, then thread.
     */
    void closeCam() {
        try { if (camSes != null) camSes.close(); } catch (Throwable t) {}
        try { if (camDev != null) camDev.close(); } catch (Throwable t) {}
        camSes = null; camDev = null;
        // quitSafely lets already queued camera messages finish first.
        if (camThread != null) { camThread.quitSafely(); camThread = null; }
    }

    /* surface التي يستقر عليها برودكاست Session قبل إنشاء TextureView فعلي */
    Surface sink() {
        try {
            if (videoWidth > 0 && videoHeight > 0) {
                if (dummy == null || dummy.getWidth() != videoWidth || dummy.getHeight() != videoHeight) {
                    if (dummy != null) dummy.close();
                    // PRIVATE format with at most 3 buffered images.
                    dummy = ImageReader.newInstance(videoWidth, videoHeight, ImageFormat.PRIVATE, 3);
                    dummy.setOnImageAvailableListener(
                        new ImageReader.OnImageAvailableListener() {
                            public void onImageAvailable(ImageReader r) {
                                // Taking and closing each newest image keeps the queue from
                                // filling and stalling the producer.
                                try { Image i = r.acquireLatestImage(); if (i != null) i.close(); } catch (Throwable t) {}
                            }
                        }, mainHandler
                    );
                }
                return dummy.getSurface();
            }
        } catch (Throwable t) {}
        return null;
    }

    /**
     * Stores the view and swaps the session and camera outputs whenever its texture appears or is
     * destroyed.
     */
    void attach(final TextureView tv) {
        this.textureView = tv;
        tv.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture s, int w, int h) {
                // A fresh Surface per available texture; the previous one was released in the
                // destroyed callback.
                textureSurface = new Surface(s);
                surfaceOk = true;
                if (session != null) session.setSurface(textureSurface);
                if (camDev != null && camThread != null) camStart(new Handler(camThread.getLooper()));
            }
            public boolean onSurfaceTextureDestroyed(SurfaceTexture s) {
                surfaceOk = false;
                // The session moves to the sink before the old surface is released, so it never
                // draws into a released one.
                if (session != null) session.setSurface(sink());
                if (textureSurface != null) { textureSurface.release(); textureSurface = null; }
                if (camDev != null && camThread != null) camStart(new Handler(camThread.getLooper()));
                // Returning true lets the view release the SurfaceTexture.
                return true;
            }
            public void onSurfaceTextureSizeChanged(SurfaceTexture s, int w, int h) {}
            public void onSurfaceTextureUpdated(SurfaceTexture s) {}
        });
    }

    /**
     * Zeroes retries so no reconnect survives, and clears stopping after 1500 ms so a quit
     * arriving in that window counts as requested.
     */
    void stop(){ stopping = true; retries = 0; waking = false; close(); mainHandler.postDelayed(new Runnable(){public void run(){stopping=false;}},1500); }

    /**
     * Camera mode skips pairing; a second call while a session exists is ignored.
     */
    void connect() {
        if (cam()) { openCam(); return; }
        if (session != null) return;
        if (!paired()) { set("error", "اربط جهازك أول"); return; }
        final boolean ps5 = "1".equals(pref("ps_ps5"));
        final String hostAddr = pref("ps_host");
        waking = true;
        set("connecting", "");
        backgroundExecutor.submit(new Runnable() { public void run() {
            try {
                // ps_rk is hex of text: unhex, cut at the first zero byte, read as UTF-8 hex
                // digits; e.g. "3132616200" gives "12ab", so rk is 0x12ab = 4779.
                long rk = new BigInteger(new String(trim(unhex(pref("ps_rk"))), "UTF-8"), 16).longValue();
                DiscoveryService.wakeup(disc, hostAddr, rk, ps5);
            } catch (Throwable t) {}
            mainHandler.post(new Runnable() { public void run() { if (!waking) return; waking = false; open(hostAddr, ps5); } });
        } });
    }
    /**
     * Runs on the main thread; sets the video size from the profile before sink() needs it.
     */
    void open(String hostAddr, boolean ps5) {
        try {
            // "tvhq" يختار بروفايل أعلى (60 إطار) على PS5
            boolean hq = ps5 && "1".equals(pref("tvhq"));
            ConnectVideoProfile vp = ConnectVideoProfile.preset(
                hq ? 4 : 3,
                hq ? 60 : 30,
                Codec.CODEC_H264
            );
            Relay.reset();
            videoWidth = vp.width; videoHeight = vp.height;
            Session s = new Session(new ConnectInfo(ps5, hostAddr, unhex(pref("ps_rk")), unhex(pref("ps_mo")), vp), null);
            // Events are installed before start so no early callback is missed.
            s.events = new Session.Events() {
                public void connected() { connected = true; retries = 0; set("live", ""); }
                public void loginPin(boolean pinRequested) {
                    set("error", "الجهاز يطلب رمز دخول — شيله من إعدادات البلايستيشن وجرّب");
                }
                // Runs close on the main thread; stopping is read before close so a requested stop
                // is told apart from a drop.
                public void quit(final int reason, final String ev) {
                    connected = false;
                    mainHandler.post(new Runnable() { public void run() {
                        boolean was = stopping;
                        close();
                        // auto-reconnect up to 3 times on an unexpected drop; reasons 0 and 1 end quietly, 4 means the console is busy
                        if (!was && reason != 4 && reason != 0 && reason != 1
                            && retries < 3) {
                            // e.g. the first unexpected drop makes retries 1 and shows "(1)";
                            // after three retries the next drop falls through to idle.
                            retries++;
                            set("connecting", "انقطع الاتصال — نعيد الاتصال (" + retries + ")");
                            mainHandler.postDelayed(new Runnable() { public void run() {
                                // Skipped if a session came back or a stop began during the 2 s
                                // wait.
                                if (session == null && !stopping) connect();
                            } }, 2000);
                            return;
                        }
                        set("idle", reason == 4
                            ? "الجهاز مشغول باتصال ثاني، انتظر شوي وجرّب"
                            : (reason != 0 && reason != 1 && !was) ? "انقطع الاتصال بالبلايستيشن"
                            : "");
                    } });
                }
            };
            session = s;
            // Removing first keeps a single keep-alive loop even when open runs again.
            mainHandler.removeCallbacks(keepAliveTask);
            mainHandler.postDelayed(keepAliveTask, 500);
            // Texture if ready, else the sink sized from the profile just set.
            Surface out = (surfaceOk && textureSurface != null) ? textureSurface : sink();
            if (out != null) s.setSurface(out);
            int e = s.start();
            // A non-zero start result tears everything down.
            if (e != 0) { close(); set("error", "ما قدرنا نتصل بالجهاز"); }
        } catch (Throwable t) { session = null; set("error", "ما قدرنا نتصل بالجهاز"); }
    }
    /**
     * The session reference is cleared at once so every gate closes, while stop and dispose run on
     * the executor and do not block the calling thread.
     */
    void close() {
        closeCam();
        Session s = session; session = null; connected = false;
        Relay.reset();
        if (s == null) return;
        // The keep-alive ends on its next tick because session is now null.
        backgroundExecutor.submit(new Runnable() { public void run() { try { s.stop(); s.dispose(); } catch (Throwable t) {} } });
    }
    void set(final String s, final String m) { state = s; mainHandler.post(new Runnable() { public void run() { ui.psState(s, m); } }); }

    /* ═════════════════════ Controller ═══════════════════════ */
    static boolean isGamepad(InputDevice d) {
        if (d == null) return false;
        int s = d.getSources();
        return ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD)
            || ((s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK);
    }

    /**
     * Triggers as keys are all-or-nothing (255 or 0); other codes map to bits through btn, and
     * unmapped keys return false so the caller can handle them.
     */
    boolean key(KeyEvent e) {
        if (session == null || !isGamepad(e.getDevice())) return false;
        int k = e.getKeyCode();
        boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
        if (k == KeyEvent.KEYCODE_BUTTON_L2) keys.l2State = down ? (byte) 0xFF : 0;
        else if (k == KeyEvent.KEYCODE_BUTTON_R2) keys.r2State = down ? (byte) 0xFF : 0;
        else {
            int bit = btn(k);
            if (bit == 0) return false;
            // Press sets the bit and release clears it, leaving the other held buttons as they
            // are.
            keys.buttons = down ? (keys.buttons | bit) : (keys.buttons & ~bit);
        }
        push();
        return true;
    }

    /**
     * Only ACTION_MOVE events are used; the layout is chosen from which axes the device reports.
     */
    boolean motion(MotionEvent e) {
        if (session == null || !isGamepad(e.getDevice())) return false;
        if (e.getAction() != MotionEvent.ACTION_MOVE) return false;
        InputDevice d = e.getDevice();
        // Trigger axes present: the max of LTRIGGER/BRAKE and RTRIGGER/GAS drives l2/r2.
        boolean hasTrig = d.getMotionRange(MotionEvent.AXIS_LTRIGGER) != null || d.getMotionRange(MotionEvent.AXIS_BRAKE) != null;
        boolean hasRs = d.getMotionRange(MotionEvent.AXIS_Z) != null;
        axes.leftX = stick(e.getAxisValue(MotionEvent.AXIS_X));
        axes.leftY = stick(e.getAxisValue(MotionEvent.AXIS_Y));
        // With Z present the right stick is Z/RZ and RX/RY become triggers below; otherwise the
        // right stick is RX/RY.
        if (hasRs) { axes.rightX = stick(e.getAxisValue(MotionEvent.AXIS_Z)); axes.rightY = stick(e.getAxisValue(MotionEvent.AXIS_RZ)); }
        else { axes.rightX = stick(e.getAxisValue(MotionEvent.AXIS_RX)); axes.rightY = stick(e.getAxisValue(MotionEvent.AXIS_RY)); }
        if (hasTrig) {
            axes.l2State = trig(Math.max(e.getAxisValue(MotionEvent.AXIS_LTRIGGER), e.getAxisValue(MotionEvent.AXIS_BRAKE)));
            axes.r2State = trig(Math.max(e.getAxisValue(MotionEvent.AXIS_RTRIGGER), e.getAxisValue(MotionEvent.AXIS_GAS)));
        } else if (hasRs) { axes.l2State = trig((e.getAxisValue(MotionEvent.AXIS_RX) + 1) / 2); axes.r2State = trig((e.getAxisValue(MotionEvent.AXIS_RY) + 1) / 2); }
        float hx = e.getAxisValue(MotionEvent.AXIS_HAT_X), hy = e.getAxisValue(MotionEvent.AXIS_HAT_Y);
        // The hat is rebuilt on every event with the same bits btn gives the D-pad keys (16, 32,
        // 64, 128), so both merge in push.
        axes.buttons = (hx < -0.5f ? (1 << 4) : hx > 0.5f ? (1 << 5) : 0) | (hy < -0.5f ? (1 << 6) : hy > 0.5f ? (1 << 7) : 0);
        push();
        return true;
    }
    /**
     * Dead zone under 0.1, then scaled and clamped to ±32767; e.g. 0.5 gives round(16383.5) =
     * 16384.
     */
    static short stick(float v) { return (short) (Math.abs(v) < 0.1f ? 0 : Math.max(-32767, Math.min(32767, Math.round(v * 32767)))); }
    /**
     * Clamped to 0..255; 255 is stored as byte -1, which push undoes with & 0xFF.
     */
    static byte trig(float v) { return (byte) Math.max(0, Math.min(255, Math.round(v * 255))); }
    /**
     * Buttons are OR-ed, triggers take the larger unsigned value and sticks come only from axes; a
     * new state object per call.
     */
    void push() {
        if (session == null) return;
        ControllerState s = new ControllerState();
        s.buttons = keys.buttons | axes.buttons;
        s.l2State = (byte) Math.max(keys.l2State & 0xFF, axes.l2State & 0xFF);
        s.r2State = (byte) Math.max(keys.r2State & 0xFF, axes.r2State & 0xFF);
        s.leftX = axes.leftX; s.leftY = axes.leftY; s.rightX = axes.rightX; s.rightY = axes.rightY;
        session.setControllerState(s);
    }
    /**
     * Separate key and axis halves so releasing a key cannot clear an analog value or the other
     * way round.
     */
    final ControllerState keys = new ControllerState();
    final ControllerState axes = new ControllerState();

    /* ═══════════════════════ Keep-alive loop ════════════════════ */
    /** يعيد إرسال حالة التحكم كل نصف ثانية ما دامت الجلسة قائمة */
    final Runnable keepAliveTask = new Runnable() {
        // Stops rescheduling once session is null; open starts it again.
        public void run() {
            if (session == null) return;
            try { push(); } catch (Throwable t) {}
            mainHandler.postDelayed(this, 500);
        }
    };

    // utils
    static byte[] trim(byte[] b) { int n = 0; while (n < b.length && b[n] != 0) n++; return java.util.Arrays.copyOf(b, n); }
    /**
     * Lowercase, two digits per byte; null gives "".
     */
    static String hex(byte[] b) { StringBuilder s = new StringBuilder(); if (b != null) for (byte x : b) s.append(String.format("%02x", x & 0xFF)); return s.toString(); }
    /**
     * A trailing odd character is ignored and non-hex text throws NumberFormatException.
     */
    static byte[] unhex(String s) { byte[] o = new byte[s.length()/2]; for (int i=0;i<o.length;i++) o[i]=(byte)Integer.parseInt(s.substring(2*i,2*i+2),16); return o; }
    /**
     * Each mapped key gives a single-bit mask; 0 means unmapped.
     */
    static int btn(int k) {
        switch (k) {
            case KeyEvent.KEYCODE_BUTTON_A: return 1; case KeyEvent.KEYCODE_BUTTON_B: return 2;
            case KeyEvent.KEYCODE_BUTTON_X: return 4; case KeyEvent.KEYCODE_BUTTON_Y: return 8;
            case KeyEvent.KEYCODE_BUTTON_L1: return 256; case KeyEvent.KEYCODE_BUTTON_R1: return 512;
            case KeyEvent.KEYCODE_BUTTON_THUMBL: return 1024; case KeyEvent.KEYCODE_BUTTON_THUMBR: return 2048;
            case KeyEvent.KEYCODE_BUTTON_START: return 4096; case KeyEvent.KEYCODE_BUTTON_SELECT: return 8192;
            case KeyEvent.KEYCODE_BUTTON_MODE: return 32768;
            case KeyEvent.KEYCODE_DPAD_UP: return 64; case KeyEvent.KEYCODE_DPAD_DOWN: return 128;
            case KeyEvent.KEYCODE_DPAD_LEFT: return 16; case KeyEvent.KEYCODE_DPAD_RIGHT: return 32;
            default: return 0;
        }
    }
}
