/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). A registration outcome; this base class itself means failure. */
package com.metallic.chiaki.lib;

public class RegistEvent {}
