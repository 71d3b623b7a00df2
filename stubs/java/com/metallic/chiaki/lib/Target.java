/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). Console kinds. */
package com.metallic.chiaki.lib;

public enum Target {
    PS4_10, PS5_1;

    public boolean isPS5() { return this == PS5_1; }
}
