/*
 * The start: launches Main the way Android does, inside Robolectric (created, started, resumed),
 * keeps it running for the given number of seconds (default 60) and prints what it shows: the
 * overlay text and the calls Main makes into its menu page. The LAN server answers on
 * localhost:8765 meanwhile, and the stand-in outside services (stubs.Cloud) answer for the engines and
 * the update check, offering -Dupd.apk (default target/update.apk) as version -Dupd.code (default 2).
 * Lines typed on stdin are fed to Main as read lines; a line "/name arg ..." calls the menu's
 * LL.name(arg, ...) instead, and an https:// line is the page the open sign-in view goes to. With -Dtv=1 the LG TV stand-in (stubs.Tv) runs too, PIN -Dtv.pin or printed.
 * Options reach this JVM through -Dstart.opts="...". Run: mvn -q test-compile exec:exec@start -Dsecs=60
 */
import android.os.Looper;
import com.norviro.mobile.Main;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;

@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class Start {
    public static void main(String[] a) {
        // Robolectric loads this class again in its sandbox, so the time goes through a property.
        if (a.length > 0) System.setProperty("start.secs", a[0]);
        System.exit(JUnitCore.runClasses(Start.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void run() throws Exception {
        int secs = Integer.getInteger("start.secs", 60);
        java.io.File apk = new java.io.File(System.getProperty("upd.apk", "target/update.apk"));
        if (!apk.exists()) java.nio.file.Files.write(apk.toPath(), "update".getBytes());
        stubs.Cloud.start(apk, Long.getLong("upd.code", 2));
        if (System.getProperty("tv") != null) stubs.Tv.start(System.getProperty("tv.pin"));   // the LG TV stand-in
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        java.util.concurrent.BlockingQueue<String> typed = new java.util.concurrent.LinkedBlockingQueue<>();
        Thread in = new Thread(() -> new java.io.BufferedReader(new java.io.InputStreamReader(System.in)).lines().forEach(typed::add));
        in.setDaemon(true); in.start();
        System.out.println("Main is running; LAN server on http://localhost:8765/ for " + secs + " s");
        String shown = null, js = null;
        for (long end = System.currentTimeMillis() + secs * 1000L; System.currentTimeMillis() < end;) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
            String line = typed.poll();                    // one per tick, so what a call posts runs first
            if (line != null) Start.feed(m, line.trim());
            String now = Start.overlay(m);
            if (now != null && !now.equals(shown)) System.out.println("overlay: " + (shown = now));
            String last = Shadows.shadowOf(Start.menu(m)).getLastEvaluatedJavascript();
            if (last != null && !last.equals(js)) System.out.println("menu: " + (js = last));
        }
    }

    /** A read line goes to got() twice (Main waits for a line to hold still); "/name args" calls LL.name. */
    static void feed(Main m, String line) throws Exception {
        if (line.startsWith("https://")) {                 // a page the open sign-in view goes to (its redirect)
            java.lang.reflect.Field f = Main.class.getDeclaredField("pw"); f.setAccessible(true);
            android.webkit.WebView pw = (android.webkit.WebView) f.get(m);
            if (pw != null) Shadows.shadowOf(pw).getWebViewClient().onPageStarted(pw, line, null);
            return;
        }
        if (!line.startsWith("/")) {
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
        java.lang.reflect.Field f = Main.class.getDeclaredField("ov"); f.setAccessible(true);
        Object v = f.get(m);
        return v == null ? null : String.valueOf(((android.widget.TextView) v).getText());
    }

    static android.webkit.WebView menu(Main m) throws Exception {
        java.lang.reflect.Field f = Main.class.getDeclaredField("ui"); f.setAccessible(true);
        return (android.webkit.WebView) f.get(m);
    }
}
