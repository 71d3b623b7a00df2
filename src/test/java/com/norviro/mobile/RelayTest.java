package com.norviro.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import org.junit.Test;

/** Relay's rules: waiting for the init segment times out, the cursor hands each fragment once, reset ends a waiting reader. */
public class RelayTest {
    @Test public void timeoutCursorAndReset() throws Exception {
        Relay.reset();
        long t0 = System.currentTimeMillis();
        assertNull(Relay.waitInit(200));
        assertTrue(System.currentTimeMillis() - t0 >= 190);
        Relay.init(new byte[]{1}, "video/mp4; codecs=\"avc1.64001f\"", 0);
        Relay.frag(new byte[]{10});
        Relay.frag(new byte[]{11});
        assertEquals("video/mp4; codecs=\"avc1.64001f\"", Relay.waitInit(10)[1]);
        long[] cur = {-1};
        assertEquals(2, Relay.since(cur, 0, 10).size());
        assertTrue(Relay.since(cur, 0, 50).isEmpty());          // silence: nothing new
        Relay.frag(new byte[]{12});
        List<byte[]> next = Relay.since(cur, 0, 10);
        assertEquals(1, next.size());
        assertEquals(12, next.get(0)[0]);
        new Thread(() -> { try { Thread.sleep(100); } catch (InterruptedException e) {} Relay.reset(); }).start();
        assertNull(Relay.since(cur, 0, 5000));                    // the waiting reader is ended by reset
    }
}
