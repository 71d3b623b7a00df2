/*
 * The start: launches Main the way Android does, inside Robolectric (created, started, resumed),
 * keeps it running for the given number of seconds (default 60) and prints what it shows: the
 * overlay text and the calls Main makes into its menu page. The LAN server answers on
 * localhost:8765 meanwhile. Run: mvn -q test-compile exec:exec@start -Dsecs=60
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
        Main m = Robolectric.buildActivity(Main.class).setup().get();
        System.out.println("Main is running; LAN server on http://localhost:8765/ for " + secs + " s");
        String shown = null, js = null;
        for (long end = System.currentTimeMillis() + secs * 1000L; System.currentTimeMillis() < end;) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            Thread.sleep(100);
            String now = Start.overlay(m);
            if (now != null && !now.equals(shown)) System.out.println("overlay: " + (shown = now));
            String last = Shadows.shadowOf(Start.menu(m)).getLastEvaluatedJavascript();
            if (last != null && !last.equals(js)) System.out.println("menu: " + (js = last));
        }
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
