/* Stand-in for the PlayStation remote-play library (a device and its native streaming code; not served by any registry, not rebuilt). Registration with the stand-in console: the PIN it shows is -Dps.pin (12345678 by default); the right PIN gives its keys, derived from the account id, and any other the failure event. */
package com.metallic.chiaki.lib;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

public class Regist {
    public interface Cb { void event(RegistEvent e); }

    final Thread worker;

    public Regist(final RegistInfo info, ChiakiLog log, final Cb cb) {
        worker = new Thread(() -> {
            if (info.pin != Integer.parseInt(System.getProperty("ps.pin", "12345678"))) { cb.event(new RegistEvent()); return; }
            try {
                byte[] d = MessageDigest.getInstance("SHA-256").digest(info.psnAccountId);
                // The regist key is hex text padded with zeros, as consoles hand it back.
                byte[] rk = Arrays.copyOf(String.format("%08x", ((d[0] & 0xFF) << 24 | (d[1] & 0xFF) << 16 | (d[2] & 0xFF) << 8 | (d[3] & 0xFF)) & 0x7fffffffL)
                    .getBytes(StandardCharsets.US_ASCII), 16);
                cb.event(new RegistEventSuccess(new RegistHost(info.target, "PS5 (stand-in)", rk, Arrays.copyOfRange(d, 16, 32))));
            } catch (Exception e) { cb.event(new RegistEvent()); }
        }, "regist");
        worker.start();
    }

    public void dispose() { worker.interrupt(); }
}
