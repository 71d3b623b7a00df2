/*
 * The start: launches Main the way Android does, inside Robolectric (created, started, resumed),
 * keeps it running for the given number of seconds (default 60) and prints what it shows: the
 * overlay text and the calls Main makes into its menu page. The LAN server answers on
 * localhost:8765 meanwhile, and the stand-in outside services (stubs.Cloud) answer for the engines and
 * the update check, offering -Dupd.apk (default target/update.apk) as version -Dupd.code (default 2).
 * Lines typed on stdin are fed to Main as read lines; a line "/name arg ..." calls the menu's
 * LL.name(arg, ...) instead, and an https:// line is the page the open sign-in view goes to (with none open, the play
 * page's). Once the play page is up (device xb), a typed line is what its video shows: Main's own capture grabs it
 * through the page's LLV.f. The host phone has an external camera (device cap). "!drag dx dy" drags the overlay, or
 * the box in edit mode, by dx/dy percent of the screen; "!back" presses BACK; "!restart" starts Main anew;
 * "!pad BUTTON_A" presses and releases that key on a gamepad.
 * With -Dtv=1 the LG TV stand-in (stubs.Tv) runs too, PIN -Dtv.pin or printed.
 * Options reach this JVM through -Dstart.opts="...". Run: mvn -q test-compile exec:exec@start -Dsecs=60
 */
import android.os.Looper;
import com.norviro.mobile.Main;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    public static void main(String[] a) {
        // Robolectric loads this class again in its sandbox, so the time goes through a property.
        if (a.length > 0) System.setProperty("start.secs", a[0]);
        org.junit.runner.Result r = JUnitCore.runClasses(Start.class);
        r.getFailures().forEach(f -> System.out.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        int secs = Integer.getInteger("start.secs", 60);
        java.io.File apk = new java.io.File(System.getProperty("upd.apk", "target/update.apk"));
        if (!apk.exists()) java.nio.file.Files.write(apk.toPath(), "update".getBytes());
        stubs.Cloud.start(apk, Long.getLong("upd.code", 2));
        if (System.getProperty("tv") != null) stubs.Tv.start(System.getProperty("tv.pin"));   // the LG TV stand-in
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);   // the owner allows installs from this app
        android.hardware.camera2.CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        Shadows.shadowOf(cc).set(android.hardware.camera2.CameraCharacteristics.LENS_FACING, android.hardware.camera2.CameraCharacteristics.LENS_FACING_EXTERNAL);
        Shadows.shadowOf((android.hardware.camera2.CameraManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.CAMERA_SERVICE)).addCamera("0", cc);   // a capture card
        ActivityController<Main> c = Start.launch();
        Main m = c.get();
        java.util.concurrent.BlockingQueue<String> typed = new java.util.concurrent.LinkedBlockingQueue<>();
        Thread in = new Thread(() -> new java.io.BufferedReader(new java.io.InputStreamReader(System.in)).lines().forEach(typed::add));
        in.setDaemon(true); in.start();
        System.out.println("Main is running; LAN server on http://localhost:8765/ for " + secs + " s");
        String grab = null;
        for (long end = System.currentTimeMillis() + secs * 1000L; System.currentTimeMillis() < end;) {
            Start.tick(m, 100);
            Thread.sleep(100);
            String line = typed.poll();                    // one per tick, so what a call posts runs first
            if (line != null) line = line.trim();
            if ("!restart".equals(line)) {
                c.pause().stop().destroy();
                m = (c = Start.launch()).get();
                android.view.View ov = Start.field(m, "ov");
                System.out.println("Main started anew; overlay shifted by " + ov.getTranslationX() + ", " + ov.getTranslationY() + " px");
            } else if (line != null) Start.feed(m, line);
            String ask = Shadows.shadowOf(Start.web(m)).getLastEvaluatedJavascript();   // the app asks the page for a frame
            if (screen != null && ask != null && ask.startsWith("window.__llcap?__llcap('") && !ask.equals(grab)) {
                grab = ask;
                Object cap = Shadows.shadowOf(Start.web(m)).getJavascriptInterface("LLV");
                java.lang.reflect.Method f = cap.getClass().getDeclaredMethod("f", String.class, String.class); f.setAccessible(true);
                f.invoke(cap, ask.substring(24, ask.indexOf('\'', 24)), Start.frame(screen));
            }
            Start.report(m);
        }
    }

    /** The overlay text and the menu call last printed. */
    static String shown, js;

    static void report(Main m) throws Exception {
        String now = Start.overlay(m);
        if (now != null && !now.equals(shown)) System.out.println("overlay: " + (shown = now));
        String last = Shadows.shadowOf(Start.menu(m)).getLastEvaluatedJavascript();
        if (last != null && !last.equals(js)) System.out.println("menu: " + (js = last));
    }

    /** Runs the main thread's tasks due within ms, one at a time with a report after each, so no menu call hides another. */
    static void tick(Main m, long ms) throws Exception {
        org.robolectric.shadows.ShadowLooper l = Shadows.shadowOf(Looper.getMainLooper());
        long end = android.os.SystemClock.uptimeMillis() + ms;
        for (;;) {
            if (!l.isIdle()) l.runOneTask();
            else {
                long next = l.getNextScheduledTaskTime().toMillis();
                if (next == 0 || next > end) break;
                l.runToNextTask();
            }
            Start.report(m);
        }
        l.idleFor(java.time.Duration.ofMillis(Math.max(0, end - android.os.SystemClock.uptimeMillis())));
    }

    /** What the play page's video shows; null until a line is typed while the page is up. */
    static String screen;

    /** A read line goes to got() twice (Main waits for a line to hold still); "/name args" calls LL.name. */
    static void feed(Main m, String line) throws Exception {
        if (line.startsWith("https://")) {                 // a page the open sign-in view goes to (its redirect)
            android.webkit.WebView pw = Start.field(m, "pw");
            if (pw != null) Shadows.shadowOf(pw).getWebViewClient().onPageStarted(pw, line, null);
            else Start.web(m).loadUrl(line);               // the play site goes on to that page
            return;
        }
        if (line.startsWith("!pad ")) {                   // a key on a gamepad, pressed and released
            android.view.InputDevice pad = org.robolectric.shadows.InputDeviceBuilder.newBuilder().setName("gamepad")
                .setSources(android.view.InputDevice.SOURCE_GAMEPAD | android.view.InputDevice.SOURCE_JOYSTICK).build();
            int k = android.view.KeyEvent.keyCodeFromString(line.substring(5).trim());
            for (int a : new int[] {android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.ACTION_UP}) {
                android.view.KeyEvent e = new android.view.KeyEvent(a, k);
                Shadows.shadowOf(e).setDevice(pad);
                m.dispatchKeyEvent(e);
            }
            return;
        }
        if (line.equals("!back")) { m.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK)); return; }
        if (line.startsWith("!drag ")) {
            String[] d = line.split(" ");
            boolean edit = Start.<Boolean>field(m, "edit");
            android.view.View v = Start.field(m, edit ? "box" : "ov"), root = Start.field(m, "root");
            float x = 20 + root.getWidth() * Float.parseFloat(d[1]) / 100, y = 20 + root.getHeight() * Float.parseFloat(d[2]) / 100;
            long t = android.os.SystemClock.uptimeMillis();
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 20, 20, 0));
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_MOVE, x, y, 0));
            v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 100, android.view.MotionEvent.ACTION_UP, x, y, 0));
            System.out.println(edit ? "dragged the box to " + Start.field(m, "bx") + ", " + Start.field(m, "by")
                : "dragged the overlay; ov_dx " + m.getSharedPreferences("p", 0).getString("ov_dx", "0") + ", ov_dy " + m.getSharedPreferences("p", 0).getString("ov_dy", "0"));
            return;
        }
        if (!line.startsWith("/")) {
            java.lang.reflect.Method ps = Main.class.getDeclaredMethod("isPs"); ps.setAccessible(true);
            if (Start.<Boolean>field(m, "webLoaded") && !(Boolean) ps.invoke(m)) { screen = line; return; }   // the play page shows it
            java.lang.reflect.Method got = Main.class.getDeclaredMethod("got", String.class); got.setAccessible(true);
            got.invoke(m, line); got.invoke(m, line); return;
        }
        String[] w = line.substring(1).split(" ");
        Object bridge = Shadows.shadowOf(Start.menu(m)).getJavascriptInterface("LL");   // the page's LL, as Main registered it
        for (java.lang.reflect.Method f : bridge.getClass().getMethods()) {
            if (!f.getName().equals(w[0]) || f.getParameterCount() != w.length - 1) continue;
            Object[] v = new Object[w.length - 1];
            for (int i = 0; i < v.length; i++) {
                Class<?> t = f.getParameterTypes()[i];
                v[i] = t == boolean.class ? (Object) Boolean.parseBoolean(w[i + 1]) : t == float.class ? (Object) Float.parseFloat(w[i + 1]) : w[i + 1];
            }
            f.setAccessible(true);
            System.out.println("LL." + w[0] + " -> " + f.invoke(bridge, v));
            return;
        }
        System.out.println("no LL." + w[0] + " with " + (w.length - 1) + " arguments");
    }

    static String overlay(Main m) throws Exception {
        android.widget.TextView v = Start.field(m, "ov");
        return v == null ? null : String.valueOf(v.getText());
    }

    /** Main created, started and resumed, with the play site's pages reporting their loading. */
    static ActivityController<Main> launch() throws Exception {
        ActivityController<Main> c = Robolectric.buildActivity(Main.class).setup();
        Shadows.shadowOf(Start.web(c.get())).performSuccessfulPageLoadClientCallbacks();
        return c;
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Main m, String name) throws Exception {
        java.lang.reflect.Field f = Main.class.getDeclaredField(name); f.setAccessible(true);
        return (T) f.get(m);
    }

    static android.webkit.WebView web(Main m) throws Exception { return Start.field(m, "web"); }

    /** The line as the video frame the page hands over: black text on white, a JPEG data URL. */
    static String frame(String text) {
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(900, 200, android.graphics.Bitmap.Config.ARGB_8888);
        android.graphics.Canvas c = new android.graphics.Canvas(bm);
        c.drawColor(android.graphics.Color.WHITE);
        android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        p.setTextSize(56);
        c.drawText(text, 40, 120, p);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bm.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        return "data:image/jpeg;base64," + java.util.Base64.getEncoder().encodeToString(out.toByteArray());
    }

    static android.webkit.WebView menu(Main m) throws Exception { return Start.field(m, "ui"); }
}
