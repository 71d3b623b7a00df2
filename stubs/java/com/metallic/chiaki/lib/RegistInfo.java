/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). What registration sends: the console, the account and the PIN the console shows. */
package com.metallic.chiaki.lib;

public class RegistInfo {
    public final Target target;
    public final String host, psnOnlineId;
    public final boolean broadcast;
    public final byte[] psnAccountId;
    public final int pin;

    public RegistInfo(Target target, String host, boolean broadcast, String psnOnlineId, byte[] psnAccountId, int pin) {
        this.target = target; this.host = host; this.broadcast = broadcast; this.psnOnlineId = psnOnlineId; this.psnAccountId = psnAccountId; this.pin = pin;
    }
}
