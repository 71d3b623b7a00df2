/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). Discovery reports the one stand-in console, at the address set by -Dps.host (127.0.0.1 by default), once per ping. */
package com.metallic.chiaki.lib;

import java.util.Timer;
import java.util.TimerTask;

public class DiscoveryService {
    public interface Cb { void hosts(DiscoveryHost[] hosts); }

    /** The stand-in console, a PS5 that is on. */
    static DiscoveryHost console() {
        return new DiscoveryHost(DiscoveryHost.State.READY, System.getProperty("ps.host", "127.0.0.1"), "PS5 (stand-in)", true);
    }

    final Timer timer = new Timer("discovery", true);

    public DiscoveryService(DiscoveryServiceOptions options, final Cb cb) {
        timer.schedule(new TimerTask() { public void run() { cb.hosts(new DiscoveryHost[]{console()}); } }, 0, Math.max(100, options.pingMs));
    }

    public void dispose() { timer.cancel(); }

    /** Wakes the console; the stand-in is always on. */
    public static void wakeup(DiscoveryService service, String host, long registKey, boolean ps5) {}
}
