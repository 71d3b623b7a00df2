/*
 * STAND-IN, not the real services: one small HTTPS server on 127.0.0.1 (port 443, or -Dcloud.port)
 * that answers in place of the outside services the app calls. With -Djdk.net.hosts.file=stubs/hosts
 * every such host resolves here, and stubs/trust.p12 makes the JVM trust its self-signed certificate
 * (stubs/tls.p12), so Tr's and Main's own request code runs unchanged.
 * - Translation engines (ms with its auth token, gg, azure, deepl, gemini, OpenAI-style chat for
 *   groq/openai/ai): the reply is computed from the text sent, written in Arabic letters letter by
 *   letter, with bracketed button names left as they are. A key other than -Dcloud.key (default
 *   "demo-key") gets 401.
 * - Updates (updates.example): /mobile/latest.php gives {code, sha256, size} of the apk given at
 *   start, /mobile/index.php serves that file as it is on disk at the time of the request.
 * - Sign-in (auth.api.sonyentertainmentnetwork.com): the token call turns any code into an access
 *   token, and the user call gives that token's user id and online id.
 * Run alone: java -cp ... stubs.Cloud <apk> <code>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public final class Cloud {
    static HttpsServer server;
    static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    static final java.util.Map<String, String> USERS = new ConcurrentHashMap<>();   // sign-in: access token → user id

    public static void main(String[] a) throws Exception {
        start(new File(a[0]), Long.parseLong(a[1]));
        System.out.println("stand-in services on 127.0.0.1:" + server.getAddress().getPort() + ", key " + key());
    }

    static String key() { return System.getProperty("cloud.key", "demo-key"); }

    /** Starts the server once per JVM (each Robolectric sandbox has its own copy of this class, hence the
     *  property); a later call only changes the update it offers. */
    public static synchronized void start(File file, long code) throws Exception {
        byte[] b = Files.readAllBytes(file.toPath());
        StringBuilder hx = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) hx.append(String.format("%02x", x));
        System.setProperty("cloud.apk", file.getPath());   // JVM-wide, so the one server sees it from any sandbox
        System.setProperty("cloud.latest", new JSONObject().put("code", code).put("sha256", hx).put("size", b.length).toString());
        if (Boolean.getBoolean("cloud.up")) return;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("cloud.dir", "stubs"), "tls.p12"))) { ks.load(in, "changeit".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("cloud.port", 443)), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(ssl));
        s.createContext("/", Cloud::handle);
        s.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        s.start();
        server = s;
        System.setProperty("cloud.up", "true");
    }

    static void handle(HttpExchange x) {
        try {
            String host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
            String path = x.getRequestURI().getPath(), q = x.getRequestURI().getRawQuery();
            String body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String auth = String.valueOf(x.getRequestHeaders().getFirst("Authorization"));
            Object out;
            if (host.equals("updates.example") && path.equals("/mobile/latest.php")) out = System.getProperty("cloud.latest");
            else if (host.equals("updates.example") && path.equals("/mobile/index.php")) out = Files.readAllBytes(new File(System.getProperty("cloud.apk")).toPath());
            else if (host.equals("edge.microsoft.com")) { String t = UUID.randomUUID().toString(); TOKENS.add(t); out = t; }
            else if (host.equals("api-edge.cognitive.microsofttranslator.com"))
                out = TOKENS.contains(auth.replace("Bearer ", "")) ? msReply(body) : null;
            else if (host.equals("api.cognitive.microsofttranslator.com"))
                out = key().equals(x.getRequestHeaders().getFirst("Ocp-Apim-Subscription-Key")) ? msReply(body) : null;
            else if (host.equals("translate.googleapis.com"))
                out = new JSONArray().put(new JSONArray().put(new JSONArray().put(arabic(param(q, "q"))).put(param(q, "q")))).toString();
            else if (host.endsWith("deepl.com"))
                out = auth.equals("DeepL-Auth-Key " + key()) ? new JSONObject().put("translations", new JSONArray().put(new JSONObject()
                    .put("text", arabic(new JSONObject(body).getJSONArray("text").getString(0))))).toString() : null;
            else if (host.equals("generativelanguage.googleapis.com")) {
                String t = new JSONObject(body).getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text");
                out = key().equals(param(q, "key")) ? new JSONObject().put("candidates", new JSONArray().put(new JSONObject().put("content",
                    new JSONObject().put("parts", new JSONArray().put(new JSONObject().put("text", arabic(t.substring(t.lastIndexOf("\n\n") + 2)))))))).toString() : null;
            } else if (path.endsWith("/chat/completions")) {
                JSONArray m = new JSONObject(body).getJSONArray("messages");
                out = auth.equals("Bearer " + key()) ? new JSONObject().put("choices", new JSONArray().put(new JSONObject().put("message",
                    new JSONObject().put("role", "assistant").put("content", arabic(m.getJSONObject(m.length() - 1).getString("content")))))).toString() : null;
            } else if (host.equals("auth.api.sonyentertainmentnetwork.com") && path.equals("/2.0/oauth/token"))
                out = auth.startsWith("Basic ") && param(body, "code").length() > 0 ? new JSONObject().put("access_token", token(param(body, "code"))).toString() : null;
            else if (host.equals("auth.api.sonyentertainmentnetwork.com") && path.startsWith("/2.0/oauth/token/")) {
                String user = USERS.get(path.substring(17));
                out = user != null ? new JSONObject().put("user_id", user).put("online_id", "player1").toString() : null;
            }
            else { x.sendResponseHeaders(404, -1); return; }
            if (out == null) { x.sendResponseHeaders(401, -1); return; }
            byte[] b = out instanceof byte[] ? (byte[]) out : ((String) out).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
        } catch (Exception e) {
            try { x.sendResponseHeaders(500, -1); } catch (Exception ignored) {}
        } finally { x.close(); }
    }

    /** Sign-in: a new access token for a code, standing for a user whose id is computed from the code. */
    static String token(String code) {
        String t = UUID.randomUUID().toString();
        USERS.put(t, Long.toUnsignedString(code.hashCode() & 0xffffffffL | 1L << 40));
        return t;
    }

    static String msReply(String body) throws Exception {
        String t = new JSONArray(body).getJSONObject(0).getString("Text");
        return new JSONArray().put(new JSONObject().put("translations", new JSONArray().put(new JSONObject().put("text", arabic(t)).put("to", "ar")))).toString();
    }

    static String param(String q, String name) throws Exception {
        if (q != null) for (String p : q.split("&")) if (p.startsWith(name + "=")) return URLDecoder.decode(p.substring(name.length() + 1), "UTF-8");
        return "";
    }

    static final String LETTERS = "ابكديفجهيجكلمنوبقرستوفوكيز";

    /** The text in Arabic letters, letter by letter; anything in brackets stays as it is. */
    static String arabic(String s) {
        StringBuilder b = new StringBuilder();
        int depth = 0;
        for (char c : s.toCharArray()) {
            if ("[(⟪".indexOf(c) >= 0) depth++;
            else if ("])⟫".indexOf(c) >= 0) depth = Math.max(0, depth - 1);
            char l = Character.toLowerCase(c);
            b.append(depth == 0 && l >= 'a' && l <= 'z' ? LETTERS.charAt(l - 'a') : c);
        }
        return b.toString();
    }
}
