/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). The video codecs a session can ask for. */
package com.metallic.chiaki.lib;

public enum Codec { CODEC_H264, CODEC_H265 }
