/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). A log sink; this stand-in keeps nothing. */
package com.metallic.chiaki.lib;

public class ChiakiLog {
    public ChiakiLog(int levels, Object callback) {}
}
