/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). The pad's buttons, triggers and sticks. */
package com.metallic.chiaki.lib;

public class ControllerState {
    public int buttons;
    public byte l2State, r2State;
    public short leftX, leftY, rightX, rightY;
}
