/*
 * Translates the lines read off the game into Arabic. translate tries, in order: the built-in
 * tables (Book), the phrase pack (Pack), the memory of earlier answers (CACHE, kept in mem.json),
 * then the chosen engine, and puts button chips back with Book.fix. The engine keys and models
 * come from the app's preferences (SP).
 */
package com.norviro.mobile;

import android.content.SharedPreferences;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;

final class Tr {
    static final ExecutorService POOL = Executors.newFixedThreadPool(4);
    /** English line → Arabic; callers synchronize on it. */
    static final Map<String, String> CACHE = new LinkedHashMap<>();
    /**
     * Source language code, sent as the from/sl parameter and written into the prompt; "en" by
     * default.
     */
    static volatile String SRC = "en";
    /**
     * Engine name that translate hands to engine; "race" by default, and a name engine does not
     * know makes translate throw.
     */
    static volatile String ENG = "race";
    /**
     * Preferences read by key; while it is null every key reads as empty, so engines that need a
     * key throw "nokey".
     */
    static volatile SharedPreferences SP;
    /**
     * File set by load and written by save; save does nothing until load has run at least once.
     */
    static File mem;

    /**
     * A Book hit is returned as is, without Book.fix; Pack and engine answers pass through
     * Book.fix, and the fixed engine answer is what gets cached, so a cache hit needs no second
     * fix. An engine failure propagates and nothing is cached for that line.
     */
    static String translate(String text) throws Exception {
        String book = Book.get(text);
        if (book != null) return book;
        String pack = Pack.get(text);
        if (pack != null) return Book.fix(text, pack);
        // The lock is not held during the network call, so two threads asking the same new line
        // can both reach the engine; the later put overwrites the earlier one.
        synchronized (CACHE) { String c = CACHE.get(text); if (c != null) return c; }
        String ar = Book.fix(text, engine(ENG, text));
        synchronized (CACHE) { CACHE.put(text, ar); }
        return ar;
    }

    /**
     * An absent key and an unset SP both give the empty string, which callers read as not
     * configured.
     */
    static String key(String k) { SharedPreferences p = SP; return p == null ? "" : p.getString(k, ""); }

    /**
     * An empty value throws Exception("nokey"), the one signal every engine uses for a missing
     * key.
     */
    static String need(String k) throws Exception {
        String v = key(k);
        if (v.isEmpty()) throw new Exception("nokey");
        return v;
    }

    /**
     * Each branch returns the translated text or throws; requests go through http, so a non-2xx
     * reply surfaces as "HTTP <code>" and a reply of another shape as a JSON exception.
     */
    static String engine(String name, String text) throws Exception {
        String src = SRC;
        switch (name) {
            case "race": return race(text);
            case "ms": {
                // ms fetches a token as plain text first, then sends it as a Bearer header: two
                // requests per line.
                String tok = http("GET", "https://edge.microsoft.com/translate/auth", null, null).trim();
                return new JSONArray(http("POST", "https://api-edge.cognitive.microsofttranslator.com/translate?api-version=3.0&to=ar&from=" + src,
                    new JSONArray().put(new JSONObject().put("Text", text)).toString(),
                    new String[]{"Authorization", "Bearer " + tok, "Content-Type", "application/json"}))
                    .getJSONObject(0).getJSONArray("translations").getJSONObject(0).getString("text");
            }
            case "gg": {
                // The reply's first element lists segments, each holding its translated text
                // first; they are joined in order, so a line of several sentences comes back
                // whole.
                JSONArray parts = new JSONArray(http("GET", "https://translate.googleapis.com/translate_a/single?client=gtx&dt=t&tl=ar&sl=" + src
                    + "&q=" + URLEncoder.encode(text, "UTF-8"), null, null)).getJSONArray(0);
                StringBuilder s = new StringBuilder();
                for (int i = 0; i < parts.length(); i++) s.append(parts.getJSONArray(i).getString(0));
                return s.toString();
            }
            case "azure": {
                // Only the key is required; an empty k_azure_rg sends the region "global".
                String k = need("k_azure"), rg = key("k_azure_rg");
                return new JSONArray(http("POST", "https://api.cognitive.microsofttranslator.com/translate?api-version=3.0&to=ar&from=" + src,
                    new JSONArray().put(new JSONObject().put("Text", text)).toString(),
                    new String[]{"Ocp-Apim-Subscription-Key", k, "Ocp-Apim-Subscription-Region", rg.isEmpty() ? "global" : rg,
                        "Content-Type", "application/json"}))
                    .getJSONObject(0).getJSONArray("translations").getJSONObject(0).getString("text");
            }
            case "deepl": {
                String k = need("k_deepl");
                // Keys ending in ":fx" go to the free host, all others to the paid one.
                String host = k.endsWith(":fx") ? "https://api-free.deepl.com" : "https://api.deepl.com";
                return new JSONObject(http("POST", host + "/v2/translate",
                    new JSONObject().put("text", new JSONArray().put(text)).put("target_lang", "AR").toString(),
                    new String[]{"Authorization", "DeepL-Auth-Key " + k, "Content-Type", "application/json"}))
                    .getJSONArray("translations").getJSONObject(0).getString("text");
            }
            case "gemini": {
                String k = need("k_gemini"), m = model("m_gemini", "gemini-2.0-flash");
                return new JSONObject(http("POST", "https://generativelanguage.googleapis.com/v1beta/models/" + m + ":generateContent?key="
                    + URLEncoder.encode(k, "UTF-8"),
                    new JSONObject().put("contents", new JSONArray().put(new JSONObject().put("parts",
                        new JSONArray().put(new JSONObject().put("text", prompt() + "\n\n" + text))))).toString(),
                    new String[]{"Content-Type", "application/json"}))
                    .getJSONArray("candidates").getJSONObject(0).getJSONObject("content").getJSONArray("parts")
                    .getJSONObject(0).getString("text").trim();
            }
            case "groq": return chat("https://api.groq.com/openai/v1/chat/completions", need("k_groq"), model("m_groq", "llama-3.3-70b-versatile"), text);
            case "openai": return chat("https://api.openai.com/v1/chat/completions", need("k_openai"), model("m_openai", "gpt-4o-mini"), text);
            // ai needs a base URL (u_ai) as well as a key; a missing URL throws the same "nokey"
            // as a missing key.
            case "ai": {
                String u = key("u_ai");
                if (u.isEmpty()) throw new Exception("nokey");
                return chat(u, need("k_ai"), model("m_ai", "gpt-4o-mini"), text);
            }
            default: throw new Exception("engine " + name);
        }
    }

    /**
     * An empty preference falls back to def, e.g. with m_groq unset the model is
     * llama-3.3-70b-versatile.
     */
    static String model(String k, String def) { String m = key(k); return m.isEmpty() ? def : m; }

    static String prompt() {
        return "Translate this video game line from " + SRC + " into natural Arabic. Keep button names in brackets as they are. Answer with the translation only.";
    }

    /** An OpenAI-style chat completion. */
    static String chat(String url, String k, String model, String text) throws Exception {
        // Temperature 0 asks for the same output for the same input; the instructions go as the
        // system message and the line alone as the user message.
        JSONObject body = new JSONObject().put("model", model).put("temperature", 0).put("messages", new JSONArray()
            .put(new JSONObject().put("role", "system").put("content", prompt()))
            .put(new JSONObject().put("role", "user").put("content", text)));
        return new JSONObject(http("POST", url, body.toString(),
            new String[]{"Authorization", "Bearer " + k, "Content-Type", "application/json"}))
            .getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content").trim();
    }

    /** ms and gg asked at once; the first answer wins, and both failing fails. */
    static String race(String text) throws Exception {
        // Both tasks run on POOL, and whichever finishes first is taken first from the completion
        // queue.
        ExecutorCompletionService<String> cs = new ExecutorCompletionService<>(POOL);
        cs.submit(() -> engine("ms", text));
        cs.submit(() -> engine("gg", text));
        Exception last = null;
        for (int i = 0; i < 2; i++) {
            // A null poll means no answer within 20 s and ends the wait; a failed answer records
            // its cause and the loop waits for the other one.
            java.util.concurrent.Future<String> f = cs.poll(20, TimeUnit.SECONDS);
            if (f == null) break;
            try { return f.get(); } catch (java.util.concurrent.ExecutionException e) { last = (Exception) e.getCause(); }
        }
        // last holds the most recent failure; "timeout" is thrown only when no task ended with an
        // error in time.
        throw last != null ? last : new Exception("timeout");
    }

    /** One request; headers as name, value pairs. A refusal throws with the HTTP code in its message. */
    static String http(String method, String url, String body, String[] headers) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // The connection must open within 10 s and each read must finish within 20 s, or the
            // call throws.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestMethod(method);
            // Entries are read two at a time; a trailing unpaired entry is skipped by the i + 1
            // bound.
            if (headers != null) for (int i = 0; i + 1 < headers.length; i += 2) c.setRequestProperty(headers[i], headers[i + 1]);
            if (body != null) {
                c.setDoOutput(true);
                // doOutput must be set before getOutputStream for the body to be sent; the stream
                // is closed before the code is read.
                try (OutputStream o = c.getOutputStream()) { o.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            // Reading the code completes the request; anything outside 200–299 throws before the
            // body is read.
            int code = c.getResponseCode();
            if (code < 200 || code > 299) throw new Exception("HTTP " + code);
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                in.transferTo(b);
                return b.toString(StandardCharsets.UTF_8);
            }
        } finally { c.disconnect(); }
    }

    /** Reads the memory of earlier answers. */
    static void load(File f) {
        // mem is set before reading, so save still writes to f when the file is absent or
        // unreadable.
        mem = f;
        try {
            // Any read or parse error is swallowed; entries put before the failure stay in CACHE.
            JSONObject o = new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
            synchronized (CACHE) {
                for (Iterator<String> it = o.keys(); it.hasNext();) { String k = it.next(); CACHE.put(k, o.getString(k)); }
            }
        } catch (Exception ignored) {}
    }

    /** Writes the memory back to the file load read. */
    static void save() {
        File f = mem;
        if (f == null) return;
        try {
            String s;
            // The snapshot is taken under the lock, and the file is written outside it.
            synchronized (CACHE) { s = new JSONObject(CACHE).toString(); }
            // The text goes to a .tmp file first and is renamed over f, so f keeps its old content
            // until the rename.
            File tmp = new File(f.getPath() + ".tmp");
            try (FileOutputStream o = new FileOutputStream(tmp)) { o.write(s.getBytes(StandardCharsets.UTF_8)); }
            tmp.renameTo(f);
        } catch (Exception ignored) {}
    }

    /** Opens the engine's connection early, off the main thread, so the first line is not slowed by it. */
    static void warm() {
        // Only the race and ms engines send this probe through ms; for any other engine the task
        // does nothing. The answer is discarded and failures are ignored.
        POOL.submit(() -> { try { if ("race".equals(ENG) || "ms".equals(ENG)) engine("ms", "ok"); } catch (Exception ignored) {} });
    }
}
