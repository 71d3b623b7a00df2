/*
 * Loads an encrypted, gzipped JSON phrase table from the app's assets on a background thread and
 * answers translation lookups from it. load builds IDX, which maps each phrase to its translation,
 * and TOK, which maps short keys to phrases, and only then sets ready. Until ready is true, exact
 * returns false and get returns null. Queries pass through norm first. If there is no direct hit,
 * get gathers candidate phrases through TOK and picks the closest one using Main.sim. IDX's
 * monitor guards both maps.
 */
package com.norviro.mobile;

import android.content.Context;
import android.util.JsonReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class Pack {
    /**
     * Volatile so that UI callers see the loader thread's write. It is set only after both maps
     * are filled and is never set back to false.
     */
    static volatile boolean ready = false;
    /**
     * Accessed only under its own monitor, which also guards TOK.
     */
    static final HashMap<String, String> IDX = new HashMap<>();
    static final HashMap<String, List<String>> TOK = new HashMap<>();

    static String norm(String text) {
        if (text == null) {
            return "";
        }
        // Lower-cases the text and turns curly single quotes into ASCII apostrophes. It then
        // replaces every character that is not a letter, digit, underscore or whitespace with a
        // space, including the apostrophe itself, and finally trims and collapses the spaces. For
        // example, "Don’t, stop!" becomes "don t stop".
        return text.toLowerCase().replace('\u2019', '\'').replace('\u2018', '\'').replaceAll("[^\\p{L}\\p{N}_\\s]", " ").trim().replaceAll("\\s+", " ");
    }

    static void load(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Any failure, whether a missing asset, a failed tag check or malformed JSON, ends
                // the thread silently and leaves ready unchanged.
                try {
                    InputStream input = context.getAssets().open("norviro.lgp");
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                    byte[] chunk = new byte[65536];
                    while (true) {
                        int read = input.read(chunk);
                        if (read <= 0) {
                            break;
                        }
                        buffer.write(chunk, 0, read);
                    }
                    input.close();
                    byte[] data = buffer.toByteArray();
                    // Header "LGP1", then a 12-byte GCM nonce; ciphertext starts at offset 16
                    if (data.length < 32 || data[0] != 76 || data[1] != 71 || data[2] != 80 || data[3] != 49) {
                        return;
                    }
                    byte[] key = MessageDigest.getInstance("SHA-256").digest("PACK_PASSPHRASE_PLACEHOLDER".getBytes("UTF-8"));
                    Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                    // The nonce is read in place from bytes 4 to 15, and the tag is the last 16
                    // bytes of the range that doFinal receives.
                    cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, data, 4, 12));
                    // The magic is bound as associated data, so any change to the header or the
                    // ciphertext makes doFinal's tag check fail, and the whole load is abandoned.
                    cipher.updateAAD("LGP1".getBytes("US-ASCII"));
                    byte[] plain = cipher.doFinal(data, 16, data.length - 16);
                    JsonReader reader = new JsonReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(plain), 65536), "UTF-8"));
                    // Presized for a large table so the map does not keep rehashing during the
                    // parse.
                    HashMap<String, String> entries = new HashMap<>(600000);
                    reader.beginArray();
                    while (reader.hasNext()) {
                        reader.beginArray();
                        // Each row is an array. Only its first two strings are used, a missing one
                        // defaults to empty, and any further values are skipped.
                        String source = reader.hasNext() ? reader.nextString() : "";
                        String target = reader.hasNext() ? reader.nextString() : "";
                        while (reader.hasNext()) {
                            reader.skipValue();
                        }
                        reader.endArray();
                        String translation = target.trim();
                        // Sources shorter than 2 characters and blank translations are dropped.
                        // Sources are not trimmed or normalised, and a duplicate source keeps the
                        // translation from the last row.
                        if (source.length() >= 2 && translation.length() > 0) {
                            entries.put(source, translation);
                        }
                    }
                    reader.endArray();
                    reader.close();
                    HashMap<String, List<String>> tokens = new HashMap<>();
                    // Each phrase is listed under every key that keys derives from it; this is the
                    // candidate index that get searches.
                    for (String phrase : entries.keySet()) {
                        for (String token : Pack.keys(phrase)) {
                            List<String> list = tokens.get(token);
                            if (list == null) {
                                list = new ArrayList<>();
                                tokens.put(token, list);
                            }
                            list.add(phrase);
                        }
                    }
                    // Both maps are built without the lock and swapped in under a single lock, so
                    // a reader never sees a new IDX next to an old or empty TOK.
                    synchronized (Pack.IDX) {
                        Pack.IDX.clear();
                        Pack.IDX.putAll(entries);
                        Pack.TOK.clear();
                        Pack.TOK.putAll(tokens);
                    }
                    Pack.ready = true;
                } catch (Throwable ignored) {
                }
            }
        }).start();
    }

    /**
     * Derives at most three keys: the 4-character prefixes of up to two of the longest distinct
     * words that have at least 4 characters, plus a §-marked key made of the first two words. For
     * example, "open the window now" gives "wind", "open" and "§open the".
     */
    static HashSet<String> keys(String phrase) {
        HashSet<String> result = new HashSet<>();
        String[] words = phrase.split(" ");
        ArrayList<String> longWords = new ArrayList<>();
        for (String word : words) {
            if (word.length() >= 4 && !longWords.contains(word)) {
                longWords.add(word);
            }
        }
        // Sorts longest first. Collections.sort is stable, so words of equal length stay in
        // sentence order.
        Collections.sort(longWords, new Comparator<String>() {
            @Override
            public int compare(String first, String second) {
                return second.length() - first.length();
            }
        });
        for (int i = 0; i < Math.min(2, longWords.size()); i++) {
            result.add(longWords.get(i).substring(0, 4));
        }
        if (words.length >= 2) {
            // The § marker keeps first-two-words keys apart from the 4-character prefix keys,
            // which share the same TOK map.
            result.add("§" + words[0] + " " + words[1]);
        }
        return result;
    }

    static boolean exact(String text) {
        if (!ready) {
            return false;
        }
        String normalized = norm(text);
        boolean found = false;
        synchronized (IDX) {
            if (normalized.length() > 0) {
                if (IDX.containsKey(normalized)) {
                    found = true;
                }
            }
        }
        return found;
    }

    static String get(String text) {
        if (!ready) {
            return null;
        }
        String normalized = norm(text);
        if (normalized.length() == 0) {
            return null;
        }
        synchronized (IDX) {
            String hit = IDX.get(normalized);
            if (hit != null) {
                return hit;
            }
            // Normalised queries shorter than 6 characters only get an exact match; fuzzy matching
            // starts at 6 characters.
            if (normalized.length() < 6) {
                return null;
            }
            HashSet<String> candidates = new HashSet<>();
            HashSet<String> tokens = keys(normalized);
            // A query also adds the prefix of every long word, not only the two longest, so it can
            // reach phrases indexed under any of those prefixes.
            for (String word : normalized.split(" ")) {
                if (word.length() >= 4) {
                    tokens.add(word.substring(0, 4));
                }
            }
            for (String token : tokens) {
                List<String> matches = TOK.get(token);
                // Keys shared by 600 or more phrases are skipped. If every key is skipped or
                // unknown, there are no candidates and get returns null.
                if (matches != null && matches.size() < 600) {
                    candidates.addAll(matches);
                }
            }
            String best = null;
            double bestScore = 0.0d;
            for (String candidate : candidates) {
                // A candidate's length may differ from the query's by at most max(6, 25% of the
                // query length). A 40-character query allows a difference of up to 10.
                if (Math.abs(candidate.length() - normalized.length()) <= Math.max(6.0d, normalized.length() * 0.25d)) {
                    double sim = Main.sim(candidate, normalized);
                    // Because the comparison is strict, a tie keeps whichever candidate the
                    // HashSet yielded first.
                    if (sim > bestScore) {
                        bestScore = sim;
                        best = candidate;
                    }
                }
            }
            // A fuzzy hit needs a score of at least 0.88. The translation is then looked up under
            // the matched phrase, not under the query.
            if (best != null && bestScore >= 0.88d) {
                return IDX.get(best);
            }
            return null;
        }
    }
}
