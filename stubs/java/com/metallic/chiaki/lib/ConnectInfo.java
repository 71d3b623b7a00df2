/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). What a session connects with. */
package com.metallic.chiaki.lib;

public class ConnectInfo {
    public final boolean ps5;
    public final String host;
    public final byte[] registKey, morning;
    public final ConnectVideoProfile videoProfile;

    public ConnectInfo(boolean ps5, String host, byte[] registKey, byte[] morning, ConnectVideoProfile videoProfile) {
        this.ps5 = ps5; this.host = host; this.registKey = registKey; this.morning = morning; this.videoProfile = videoProfile;
    }
}
