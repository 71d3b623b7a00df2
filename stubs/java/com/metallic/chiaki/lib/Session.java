/*
 * Stand-in for the PlayStation remote-play library's Session (a device and its native streaming
 * code; not served by any registry, not rebuilt). A started session reports connected and feeds
 * the app's Relay with an fMP4 init segment and one fragment ten times a second; it draws nothing on the
 * surface it is given. Each controller state it receives that differs from the last
 * is printed as one line. Stop reports quit with reason 0.
 */
package com.metallic.chiaki.lib;

import android.view.Surface;
import com.norviro.mobile.Relay;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class Session {
    public interface Events {
        void connected();
        void loginPin(boolean pinRequested);
        void quit(int reason, String reasonStr);
    }

    public Events events;
    final ConnectInfo info;
    public volatile ControllerState pad = new ControllerState();
    volatile boolean running;
    Thread worker;

    public Session(ConnectInfo info, ChiakiLog log) { this.info = info; }

    public void setSurface(Surface s) {}   // nothing is drawn on it
    public void setControllerState(ControllerState s) {
        ControllerState o = pad;
        pad = s;
        if (s.buttons != o.buttons || s.l2State != o.l2State || s.r2State != o.r2State || s.leftX != o.leftX || s.leftY != o.leftY
            || s.rightX != o.rightX || s.rightY != o.rightY)
            System.out.println("PS stand-in console: buttons " + s.buttons + ", l2 " + (s.l2State & 0xFF) + ", r2 " + (s.r2State & 0xFF)
                + ", left stick " + s.leftX + "," + s.leftY + ", right stick " + s.rightX + "," + s.rightY);
    }

    public int start() {
        running = true;
        worker = new Thread(() -> {
            events.connected();
            ConnectVideoProfile vp = info.videoProfile;
            Relay.init(init(vp), "video/mp4; codecs=\"avc1.42E01E\"", 1);
            for (int n = 1; running; n++) {
                Relay.frag(fragment(n));
                try { Thread.sleep(100); } catch (InterruptedException e) { break; }
            }
        }, "session");
        worker.start();
        return 0;
    }

    public void stop() {
        if (!running) return;
        running = false;
        if (worker != null) worker.interrupt();
        if (events != null) events.quit(0, null);
    }

    public void dispose() { running = false; }

    static byte[] box(String type, byte[]... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (byte[] p : parts) b.writeBytes(p);
        byte[] body = b.toByteArray();
        return ByteBuffer.allocate(8 + body.length).putInt(8 + body.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(body).array();
    }

    /** ftyp and a moov with the movie header and the fragment defaults for track 1. */
    static byte[] init(ConnectVideoProfile vp) {
        byte[] ftyp = box("ftyp", "isom".getBytes(StandardCharsets.US_ASCII), new byte[]{0, 0, 2, 0}, "isomiso6avc1mp41".getBytes(StandardCharsets.US_ASCII));
        byte[] mvhd = box("mvhd", ByteBuffer.allocate(100).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(0).putInt(0x00010000).array());
        byte[] trex = box("trex", ByteBuffer.allocate(24).putInt(0).putInt(1).putInt(1).putInt(0).putInt(0).putInt(0).array());
        byte[] size = box("tkhd", ByteBuffer.allocate(84).putInt(7).putInt(0).putInt(0).putInt(1).position(76).putInt(vp.width << 16).putInt(vp.height << 16).array());
        return concat(ftyp, box("moov", mvhd, box("trak", size), box("mvex", trex)));
    }

    /** One moof with its sequence number and an mdat with the frame's bytes. */
    static byte[] fragment(int n) {
        byte[] mfhd = box("mfhd", ByteBuffer.allocate(8).putInt(0).putInt(n).array());
        byte[] tfhd = box("tfhd", ByteBuffer.allocate(8).putInt(0x020000).putInt(1).array());
        return concat(box("moof", mfhd, box("traf", tfhd)), box("mdat", ("frame " + n).getBytes(StandardCharsets.US_ASCII)));
    }

    static byte[] concat(byte[] a, byte[] b) { return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array(); }
}
