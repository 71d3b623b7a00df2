/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). One console found on the network. */
package com.metallic.chiaki.lib;

public class DiscoveryHost {
    public enum State { UNKNOWN, READY, STANDBY }

    public final State state;
    public final String hostAddr, hostName;
    final boolean ps5;

    public DiscoveryHost(State state, String hostAddr, String hostName, boolean ps5) { this.state = state; this.hostAddr = hostAddr; this.hostName = hostName; this.ps5 = ps5; }

    public boolean isPS5() { return ps5; }
}
