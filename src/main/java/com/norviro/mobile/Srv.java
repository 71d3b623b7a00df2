/*
 * Runs a small HTTP/1.1 server on a fixed port that answers only peers with private, loopback or
 * link-local addresses, handing each accepted connection to its own thread. handle reads the
 * request head and passes GET paths to route, which serves the pairing endpoints and pages openly
 * and every other path only behind a "/" + main.linkKey() prefix. Pairing requests sit in the
 * pairs map, guarded by synchronizing on the map, until answer records the decision and pairPoll
 * hands it over once. A counter guarded by lock lets /wait clients long-poll until /set reports a
 * change, and tvSeen/tvIp record the last gated caller.
 */
package com.norviro.mobile;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;

/**
 * خادم HTTP للشاشة: واجهة الويب تتحكّم بالمشغّل بـ GET /set?k=&v= وتستقبل صورة
 * الإطار بـ GET /snap. تُرفض أي IP خارج الشبكة المحلية كي لا ينكشف المنفذ للإنترنت.
 */
public class Srv {
    /**
     * Bound on every interface by start(); handle drops non-local peers, not the bind.
     */
    static final int PORT = 8765;
    final Main main;
    /** عدّاد التغيير: يرتفع مع كل تغيير؛ مستمع /wait يردّ فور تجاوزه. */
    final Object lock = new Object();
    /**
     * Starts at 1 and only grows through bump, which also wakes every thread parked in waitSeq.
     */
    long seq = 1;
    void bump() { synchronized (lock) { seq++; lock.notifyAll(); } }
    /**
     * Blocks once for up to ms only while the counter still equals since, then returns whatever
     * the counter holds. Example: since=5, seq=5 and a bump after 3 s gives 6 at about 3 s. A
     * timeout or interrupt gives back 5 unchanged.
     */
    long waitSeq(long since, long ms) {
        synchronized (lock) {
            if (seq == since) try { lock.wait(ms); } catch (InterruptedException ignored) {}
            return seq;
        }
    }
    /**
     * Read by the accept loop and by live's streaming loop; clearing it lets both loops end.
     */
    volatile boolean running;
    ServerSocket serverSocket;
    /**
     * Millisecond time of the last gated request or streamed batch; tvOn compares it against a 45
     * s window.
     */
    volatile long tvSeen;
    /** IP آخر شاشة طلبت مساراً خلف الرابط. */
    volatile String tvIp = "";

    /**
     * One shared generator for request ids and four-digit codes.
     */
    static final java.security.SecureRandom RND = new java.security.SecureRandom();

    /** طلبات إقران معلّقة — تُعرض على الجوال ليؤكّد. */
    static class Pair {
        String id;       // رقم الطلب: 32 حرفاً ست عشرياً عشوائياً
        String code;     // الرمز: 4 أرقام — فارغ للجهاز المُقرّ
        String ip;
        String did;      // بصمة المتصفّح الدائمة — تُحفظ في الموافقة لإقران تلقائي لاحق
        /**
         * Absolute millisecond deadline: 120 s for a pending request, 30 s once answered or
         * auto-approved.
         */
        long until;
        int state;       // 0 انتظار، 1 موافق، 2 رفض
    }
    /**
     * Keyed by Pair.id. Every access synchronizes on this map, because request threads and answer
     * can run at the same time.
     */
    final java.util.Map<String, Pair> pairs = new java.util.HashMap<>();

    Srv(Main m) { main = m; }

    /**
     * The running flag makes repeat calls no-ops. Any failure, including a failed bind, closes the
     * socket and retries after 1.5 s for as long as running stays true. Address reuse lets a
     * rebind happen while old connections linger.
     */
    void start() {
        if (running) return;
        running = true;
        new Thread(new Runnable() {
            public void run() {
                // إن سقط المستمع يُعاد فتحه بعد مهلة قصيرة.
                while (running) try {
                    serverSocket = new ServerSocket();
                    serverSocket.setReuseAddress(true);
                    serverSocket.bind(new java.net.InetSocketAddress(PORT));
                    while (running) {
                        final Socket sock = serverSocket.accept();
                        new Thread(new Runnable() {
                            public void run() { handle(sock); }
                        }).start();
                    }
                } catch (Throwable e) {
                    try { if (serverSocket != null) serverSocket.close(); } catch (Throwable ignored) {}
                    try { Thread.sleep(1500); } catch (InterruptedException ignored) {}
                }
            }
        }).start();
    }

    static boolean priv(InetAddress a) {
        return a.isSiteLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress();
    }

    /**
     * Returns the URL-decoded value of the first pair whose raw key equals name, so "k=a%20b&v=1"
     * with "k" gives "a b". Returns null when q is null, the key is absent or empty, or decoding
     * fails.
     */
    static String queryParam(String q, String name) {
        if (q == null) return null;
        for (String p : q.split("&")) {
            int e = p.indexOf('=');
            if (e > 0 && p.substring(0, e).equals(name)) {
                try {
                    return java.net.URLDecoder.decode(p.substring(e + 1), "UTF-8");
                } catch (Exception ex) { return null; }
            }
        }
        return null;
    }

    /**
     * Any code other than 200 gets the reason text ERR. body must be non-null for the length
     * header. Connection: close matches handle closing the socket after each response.
     */
    void send(OutputStream os, int code, String type, byte[] body) throws Exception {
        String head = "HTTP/1.1 " + code + (code == 200 ? " OK" : " ERR")
            + "\r\nContent-Type: " + type
            + "\r\nContent-Length: " + body.length
            + "\r\nCache-Control: no-store"
            + "\r\nAccess-Control-Allow-Origin: *"
            + "\r\nConnection: close\r\n\r\n";
        os.write(head.getBytes("UTF-8"));
        os.write(body);
        os.flush();
    }

    /**
     * Serializes with toString() and sends it as a UTF-8 JSON 200.
     */
    void json(OutputStream os, Object o) throws Exception {
        send(os, 200, "application/json; charset=utf-8", o.toString().getBytes("UTF-8"));
    }

    void handle(Socket s) {
        try {
            // A client that stalls for 5 s makes a read throw, and the catch below closes the
            // socket.
            s.setSoTimeout(5000);
            InetAddress ra = s.getInetAddress();
            // Non-local peers are closed without any response.
            if (!priv(ra)) { s.close(); return; }
            String rip = ra.getHostAddress();
            InputStream is = s.getInputStream();
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int c, guard = 0;
            // Reads one byte at a time, at most 4096, until the blank line that ends the head.
            // ISO-8859-1 maps each byte to one char, so the suffix check is exact. A request body
            // is never read.
            while ((c = is.read()) >= 0 && guard++ < 4096) {
                line.write(c);
                if (line.toString("ISO-8859-1").endsWith("\r\n\r\n")) break;
            }
            String head = line.toString("ISO-8859-1");
            // Only the request line is used. "GET /x?a=1 HTTP/1.1" splits into three parts; fewer,
            // or any method but GET, gets 405.
            String[] parts = head.split("\r\n")[0].split(" ");
            OutputStream os = s.getOutputStream();
            if (parts.length < 3 || !parts[0].equals("GET")) {
                send(os, 405, "text/plain", "405".getBytes()); s.close(); return;
            }
            String target = parts[1];
            String query = null;
            int qi = target.indexOf('?');
            // Splits at the first '?', so "/set?k=a&v=b" becomes target "/set" and query
            // "k=a&v=b".
            if (qi >= 0) { query = target.substring(qi + 1); target = target.substring(0, qi); }
            route(os, target, query, rip);
            s.close();
        } catch (Throwable e) {
            try { s.close(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Order matters: every path tested before the prefix gate is reachable without the link key.
     */
    void route(OutputStream os, String t, String q, String rip) throws Exception {
        // مسار الإقران — يسبق بوّابة /<linkKey>: الجهاز الجديد لا يملك الرابط بعد.
        // الحماية: IP محلي فقط (يُفحص عند الاتصال).
        if (t.equals("/hello")) {
            // Lets a scanner on the local network recognise this server and show the device model.
            json(os, new org.json.JSONObject().put("app", "norviro-live").put("v", 1)
                .put("name", "جوال " + android.os.Build.MODEL).put("kind", "phone"));
            return;
        }
        if (t.equals("/tv.json")) {
            json(os, new org.json.JSONObject().put("code", 0).put("core", 0));
            return;
        }
        if (t.equals("/pair/req")) {
            String did = queryParam(q, "did");
            // A did counts only if it is exactly 32 lowercase hex chars. Otherwise "" is passed,
            // which fails pairNew's length check and takes the code path.
            json(os, pairNew(rip, did != null && did.matches("[0-9a-f]{32}") ? did : ""));
            return;
        }
        if (t.equals("/pair/poll")) {
            // pairPoll also checks the caller's IP, so another machine polling the same id gets
            // "gone".
            json(os, pairPoll(queryParam(q, "id"), rip));
            return;
        }
        // صفحة الإقران وأصولها — الجهاز الجديد يفتح الجذر فيجدها.
        if (t.equals("/")) { asset(os, "tvb/pair.html", "text/html; charset=utf-8"); return; }
        if (t.equals("/ui-pair/cairo")) { asset(os, "ui/cairo-arabic-700-normal.woff2", "font/woff2"); return; }
        if (t.equals("/ui-pair/logo")) { asset(os, "ui/logo.png", "image/png"); return; }

        // نقطة بدء MSX: المعلَمة تفتح صفحة الإقران في جذر الخادم.
        if (t.equals("/msx/start.json")) {
            // The parameter keeps its {PREFIX}{SERVER} placeholders literally; this code fills in
            // nothing.
            json(os, new org.json.JSONObject().put("name", "لُغتنا لايف")
                .put("version", main.version()).put("parameter", "link:{PREFIX}{SERVER}/"));
            return;
        }
        // With key "abc", "/abc/play" becomes "/play". "/abc" alone or "/abcd/play" gets 404.
        String px = "/" + main.linkKey();
        if (!t.startsWith(px + "/")) { send(os, 404, "text/plain", "404".getBytes()); return; }
        t = t.substring(px.length());
        // كل طلب للبوّابة = الشاشة حيّة.
        tvSeen = System.currentTimeMillis();
        tvIp = rip;
        if (t.equals("/wait")) {  // انتظار طويل حتى يتجاوز العدّاد القيمة المعطاة
            tvSeen = System.currentTimeMillis();
            tvIp = rip;
            long since = -1;
            // A missing or non-numeric since stays -1. The counter starts at 1 and only grows, so
            // it never equals -1 and the reply comes at once.
            try { since = Long.parseLong(queryParam(q, "since")); } catch (Exception e) {}
            long n = waitSeq(since, 20000);
            json(os, main.tvText(n));
            return;
        }
        if (t.equals("/tvcore.json")) {
            try {
                // Reads the whole asset into memory; if it is missing or fails to read, the reply
                // is 404.
                InputStream in = main.getAssets().open("tvcore.json");
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] bb = new byte[16384]; int rn;
                while ((rn = in.read(bb)) > 0) bo.write(bb, 0, rn);
                in.close();
                send(os, 200, "application/json; charset=utf-8", bo.toByteArray());
            } catch (Exception e) { send(os, 404, "text/plain", "404".getBytes()); }
            return;
        }
        if (t.equals("/play")) { // صفحة المتفرّج
            asset(os, "tvb/play.html", "text/html; charset=utf-8");
            return;
        }
        if (t.equals("/codec")) { // نوع بثّ البلايستيشن (mime) قبل فتح /live
            // Reports failure as JSON with ok=false rather than an HTTP error code.
            boolean psLocal = main.isPs() && main.ps != null
                && main.ps.connected && main.ps.camDev == null;
            if (!psLocal) {
                json(os, new org.json.JSONObject().put("ok", false)
                    .put("err", "شغّل الترجمة على البلايستيشن من تطبيق الجوال"));
                return;
            }
            if (!Relay.nativeOk) {
                json(os, new org.json.JSONObject().put("ok", false)
                    .put("err", "حدّث تطبيق الجوال"));
                return;
            }
            // join/leave bracket waitInit so leave runs even if waitInit throws.
            Relay.join();
            Object[] p;
            try {
                p = Relay.waitInit(9000);
            } finally {
                Relay.leave();
            }
            // A null result after waiting up to 9 s is reported as still waiting.
            if (p == null) {
                json(os, new org.json.JSONObject().put("ok", false)
                    .put("err", "ننتظر صورة البلايستيشن…"));
                return;
            }
            json(os, new org.json.JSONObject().put("ok", true).put("mime", p[1]));
            return;
        }
        if (t.equals("/live")) { live(os); return; }
        if (t.equals("/cfg")) { json(os, main.tvCfg()); return; }
        if (t.equals("/set")) {
            String k = queryParam(q, "k"), v = queryParam(q, "v");
            // Only an accepted change bumps the counter, waking /wait pollers with the new value.
            boolean ok = main.tvSet(k, v);
            if (ok) bump();
            json(os, new org.json.JSONObject().put("ok", ok));
            return;
        }
        if (t.equals("/snap")) {
            byte[] jpg = main.snap();
            // A null frame answers 503.
            if (jpg == null) { send(os, 503, "text/plain", "503".getBytes()); return; }
            send(os, 200, "image/jpeg", jpg);
            return;
        }
        if (t.startsWith("/ui/fonts/")) { // خطوط واجهة الشاشة
            String f = t.substring("/ui/fonts/".length());
            // Only letters plus ".ttf" are accepted, so the name holds no slash or extra dot and
            // stays one file inside fonts/. Any other name or read failure falls through to 404.
            if (f.matches("[A-Za-z]+\\.ttf")) try {
                InputStream in = main.getAssets().open("fonts/" + f);
                ByteArrayOutputStream bo = new ByteArrayOutputStream();
                byte[] bb = new byte[16384]; int rn;
                while ((rn = in.read(bb)) > 0) bo.write(bb, 0, rn);
                in.close();
                send(os, 200, "font/ttf", bo.toByteArray());
                return;
            } catch (Exception e) {}
            send(os, 404, "text/plain", "404".getBytes());
            return;
        }
        send(os, 404, "text/plain", "404".getBytes());
    }

    /**
     * Buffers the whole asset and sends it with the given type; any failure answers 404.
     */
    void asset(OutputStream os, String path, String type) throws Exception {
        try {
            InputStream in = main.getAssets().open(path);
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] bb = new byte[16384]; int rn;
            while ((rn = in.read(bb)) > 0) bo.write(bb, 0, rn);
            in.close();
            send(os, 200, type, bo.toByteArray());
        } catch (Exception e) { send(os, 404, "text/plain", "404".getBytes()); }
    }

    // بثّ حيّ للمتصفّح: ترويسة التهيئة ثم المقاطع تباعاً؛ يُقطع إن صمت المصدر 10 ثوانٍ.
    void live(OutputStream os) throws Exception {
        // The response has no Content-Length, so the stream ends only when the socket closes.
        if (main.isPs() && main.ps != null && main.ps.connected) {
            Relay.join();
            try {
                Object[] init = Relay.waitInit(9000);
                if (init == null) { send(os, 503, "text/plain", "503".getBytes()); return; }
                // init[0] is written first as the stream header; init[2] is passed on every
                // Relay.since call.
                byte[] hdr = (byte[]) init[0];
                int vi = (Integer) init[2];
                os.write(("HTTP/1.1 200 OK\r\nContent-Type: video/mp4\r\nCache-Control: no-store\r\n"
                    + "X-Content-Type-Options: nosniff\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
                os.write(hdr);
                os.flush();
                // One-element cursor starting at -1, handed to Relay.since on every call.
                long[] since = {-1};
                long last = System.currentTimeMillis();
                while (running) {
                    List<byte[]> bs = Relay.since(since, vi, 2000);
                    // A null result ends the stream at once. Empty results count as silence, and
                    // after 10 s without data the loop ends.
                    if (bs == null) break;
                    if (!bs.isEmpty()) {
                        // Each delivered batch also counts as the screen being alive for tvOn.
                        tvSeen = last = System.currentTimeMillis();
                        for (byte[] b : bs) os.write(b);
                        os.flush();
                    } else if (System.currentTimeMillis() - last > 10000) break; // خَمد المصدر
                }
            } catch (Throwable e) {
            } finally { Relay.leave(); }
        }
        else send(os, 503, "text/plain", "503".getBytes());
    }

    // ----- الإقران: طلبات معلّقة تنتظر موافقة الجوال -----

    org.json.JSONObject pairNew(String ip, String did) throws Exception {
        // The whole method runs under the pairs lock, including the askPair call below.
        synchronized (pairs) {
            long now = System.currentTimeMillis();
            // جهاز مُقرّ: يدخل مباشرة، ويُتعرَّف ببصمته الدائمة (did) لا بـ IP.
            if (did.length() == 32 && main.trusted(did)) {
                Pair p = new Pair();
                byte[] b = new byte[16]; RND.nextBytes(b);
                StringBuilder id = new StringBuilder();
                // 16 random bytes as two-digit hex each give the 32-char id.
                for (int i = 0; i < 16; i++) id.append(String.format("%02x", b[i]));
                p.id = id.toString(); p.code = ""; p.ip = ip; p.did = did;
                p.until = now + 30000; p.state = 1;
                pairs.put(p.id, p);
                return new org.json.JSONObject().put("id", p.id)
                    .put("code", "✓").put("err", org.json.JSONObject.NULL);
            }
            // مهلة وحصّة: طلبان لكل IP وثمانية إجمالاً
            for (java.util.Iterator<java.util.Map.Entry<String, Pair>> it = pairs.entrySet().iterator(); it.hasNext();)
                if (now > it.next().getValue().until) it.remove();
            int mine = 0;
            for (Pair x : pairs.values()) if (x.ip.equals(ip)) mine++;
            // Example: an IP with two live requests is refused, and so is a new IP once eight
            // entries are live.
            if (mine >= 2 || pairs.size() >= 8)
                return new org.json.JSONObject().put("id", org.json.JSONObject.NULL)
                    .put("code", org.json.JSONObject.NULL)
                    .put("err", "طلبات كثيرة — انتظر دقيقة");
            Pair p = new Pair();
            byte[] b = new byte[16]; RND.nextBytes(b);
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 16; i++) id.append(String.format("%02x", b[i]));
            p.id = id.toString();
            // Uniform over 1000–9999, always four digits.
            p.code = String.valueOf(1000 + RND.nextInt(9000));
            p.ip = ip; p.did = did;
            p.until = now + 120000;
            pairs.put(p.id, p);
            // Shows the id and code for confirmation. The entry stays in state 0 until answer is
            // called or 120 s pass.
            main.askPair(p.id, p.code);
            return new org.json.JSONObject().put("id", p.id)
                .put("code", p.code).put("err", org.json.JSONObject.NULL);
        }
    }

    void answer(String id, boolean yes) {
        synchronized (pairs) {
            Pair p = pairs.get(id);
            // Unknown, already answered or expired requests are ignored, so a late or repeated
            // answer changes nothing.
            if (p == null || p.state != 0 || System.currentTimeMillis() > p.until) return;
            p.state = yes ? 1 : 2;
            // Gives the requester 30 s from the answer to collect it by polling.
            p.until = System.currentTimeMillis() + 30000; // مهلة استلام الجواب
            // الموافقة تُقرّ الجهاز: يدخل في المرّات اللاحقة بلا رمز
            if (yes && p.did != null && p.did.length() == 32) main.trust(p.did);
        }
    }

    /**
     * Returns "gone" for a null or unknown id, another IP or a passed deadline, and "wait" while
     * unanswered. An answered entry is removed as it is returned, so a second poll gets "gone".
     * Only approval carries the link-key /play URL.
     */
    org.json.JSONObject pairPoll(String id, String ip) throws Exception {
        synchronized (pairs) {
            Pair p = id == null ? null : pairs.get(id);
            if (p == null || !p.ip.equals(ip) || System.currentTimeMillis() > p.until)
                return new org.json.JSONObject().put("state", "gone").put("url", org.json.JSONObject.NULL);
            if (p.state == 0)
                return new org.json.JSONObject().put("state", "wait").put("url", org.json.JSONObject.NULL);
            pairs.remove(id); // تُسلَّم مرّة واحدة فقط
            return new org.json.JSONObject()
                .put("state", p.state == 1 ? "ok" : "no")
                .put("url", p.state == 1 ? "/" + main.linkKey() + "/play" : org.json.JSONObject.NULL);
        }
    }

    /** الشاشة حيّة إن طلبت شيئاً خلال آخر 45 ثانية. */
    boolean tvOn() { return System.currentTimeMillis() - tvSeen < 45000; }
}
