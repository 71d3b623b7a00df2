/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). The stream's size and rate. */
package com.metallic.chiaki.lib;

public class ConnectVideoProfile {
    public final int width, height, maxFPS;
    public final Codec codec;

    ConnectVideoProfile(int width, int height, int maxFPS, Codec codec) { this.width = width; this.height = height; this.maxFPS = maxFPS; this.codec = codec; }

    /** Resolution presets 1..4: 360p, 540p, 720p, 1080p. */
    public static ConnectVideoProfile preset(int resolution, int fps, Codec codec) {
        int[] h = {360, 540, 720, 1080};
        int hh = h[Math.max(1, Math.min(4, resolution)) - 1];
        return new ConnectVideoProfile(hh * 16 / 9, hh, fps, codec);
    }
}
