/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). What a console hands back when registration succeeds. */
package com.metallic.chiaki.lib;

public class RegistHost {
    public final Target target;
    public final String serverNickname;
    public final byte[] rpRegistKey, rpKey;

    public RegistHost(Target target, String serverNickname, byte[] rpRegistKey, byte[] rpKey) {
        this.target = target; this.serverNickname = serverNickname; this.rpRegistKey = rpRegistKey; this.rpKey = rpKey;
    }
}
