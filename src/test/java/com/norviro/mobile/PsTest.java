package com.norviro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** PlayStation: sign in, find, pair with the PIN, connect to live and stop, through the menu's calls; a wrong PIN is reported. */
@RunWith(RobolectricTestRunner.class)
public class PsTest {
    ActivityController<Main> c;
    Main m;
    Main.Bridge ll;

    @After public void end() { if (c != null) c.pause().stop().destroy(); }

    void until(String state) throws Exception {
        for (int i = 0; i < 300 && !state.equals(m.ps.state); i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); }
        assertEquals(state, m.ps.state);
    }

    void signedIn() throws Exception {
        stubs.Cloud.start(java.io.File.createTempFile("update", ".apk"), 1);
        m = (c = Robolectric.buildActivity(Main.class).setup()).get();
        ll = (Main.Bridge) shadowOf(m.ui).getJavascriptInterface("LL");
        ll.set("device", "ps");
        ll.psSignIn();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(m.pw).getWebViewClient().onPageStarted(m.pw, Ps.REDIRECT + "?code=abc123", null);   // the sign-in page's redirect
        until("signed");
    }

    @Test public void findPairConnectLiveStop() throws Exception {
        signedIn();
        ll.psFind();
        for (int i = 0; i < 100 && !String.valueOf(shadowOf(m.ui).getLastEvaluatedJavascript()).contains("onPsHosts([{"); i++) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50);
        }
        ll.psPair("127.0.0.1", "12345678", false);
        until("paired");
        assertTrue(m.sp.getString("ps_rk", "").length() > 0);
        ll.play();
        until("live");
        assertNotNull(Relay.waitInit(5000));
        ll.psStop();
        until("idle");
    }

    @Test public void wrongPinReported() throws Exception {
        signedIn();
        ll.psPair("127.0.0.1", "87654321", false);
        until("error");
    }
}
