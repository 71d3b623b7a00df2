/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). Registration succeeded with the console's keys. */
package com.metallic.chiaki.lib;

public class RegistEventSuccess extends RegistEvent {
    public final RegistHost host;

    public RegistEventSuccess(RegistHost host) { this.host = host; }
}
