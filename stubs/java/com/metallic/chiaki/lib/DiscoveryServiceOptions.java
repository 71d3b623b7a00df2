/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). How discovery looks for consoles. */
package com.metallic.chiaki.lib;

import java.net.InetSocketAddress;

public class DiscoveryServiceOptions {
    public final long hostsMax, hostDropPings, pingMs;
    public final InetSocketAddress sendAddr;

    public DiscoveryServiceOptions(long hostsMax, long hostDropPings, long pingMs, InetSocketAddress sendAddr) {
        this.hostsMax = hostsMax; this.hostDropPings = hostDropPings; this.pingMs = pingMs; this.sendAddr = sendAddr;
    }
}
