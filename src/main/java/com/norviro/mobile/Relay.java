/*
 * Hands the PS video stream, as fragmented MP4, from the session that produces it to the LAN
 * server's /live readers. The session side calls init once per stream with its init segment and
 * then frag for each fragment; reset ends the stream. Readers wait for the init segment, then read
 * the fragments after their cursor. Fragments are numbered on one counter for all streams, so a
 * cursor from an ended stream is told apart from the current one.
 */
package com.norviro.mobile;

import java.util.ArrayList;
import java.util.List;

public final class Relay {
    /** The fMP4 muxing here is plain Java, so the relay is always available. */
    static volatile boolean nativeOk = true;

    static final Object LOCK = new Object();
    /** How many fragments a late or slow reader can still catch up on. */
    static final int KEEP = 120;

    static int viewers;
    static long next = 1;
    /** The current stream; null when none runs or it was reset. */
    static Stream cur;

    static final class Stream {
        final byte[] init; final String mime; final int vi; final long base;
        final ArrayList<byte[]> frags = new ArrayList<>();
        long first;

        Stream(byte[] init, String mime, int vi, long base) { this.init = init; this.mime = mime; this.vi = vi; this.base = base; first = base; }
    }

    static void join() { synchronized (LOCK) { viewers++; } }
    static void leave() { synchronized (LOCK) { if (viewers > 0) viewers--; } }

    /** Session side: a new stream starts with its init segment, its mime type and its video track index. */
    public static void init(byte[] init, String mime, int vi) {
        synchronized (LOCK) { cur = new Stream(init, mime, vi, next); LOCK.notifyAll(); }
    }

    /** Session side: one more fragment of the current stream. */
    public static void frag(byte[] f) {
        synchronized (LOCK) {
            if (cur == null) return;
            cur.frags.add(f); next++;
            if (cur.frags.size() > KEEP) { cur.frags.remove(0); cur.first++; }
            LOCK.notifyAll();
        }
    }

    /** Ends the current stream: readers waiting on it get null. */
    static void reset() {
        synchronized (LOCK) { cur = null; LOCK.notifyAll(); }
    }

    /** {init segment, mime, video index} of the current stream, waiting up to ms for one; null on timeout. */
    static Object[] waitInit(long ms) {
        long end = System.currentTimeMillis() + ms;
        synchronized (LOCK) {
            for (long left; cur == null && (left = end - System.currentTimeMillis()) > 0;)
                try { LOCK.wait(left); } catch (InterruptedException e) { return null; }
            return cur == null ? null : new Object[]{cur.init, cur.mime, cur.vi};
        }
    }

    /**
     * The fragments after cursor[0] (-1 for a new reader), moving the cursor past them; waits up
     * to ms for one and gives an empty list on silence, null once the stream ended or was reset.
     */
    static List<byte[]> since(long[] cursor, int vi, long ms) {
        long end = System.currentTimeMillis() + ms;
        synchronized (LOCK) {
            Stream s = cur;
            if (s == null || s.vi != vi) return null;
            if (cursor[0] < 0) cursor[0] = s.first - 1;
            else if (cursor[0] < s.base - 1) return null;
            while (cur == s && s.first + s.frags.size() - 1 <= cursor[0]) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) return new ArrayList<>();
                try { LOCK.wait(left); } catch (InterruptedException e) { return null; }
            }
            if (cur != s) return null;
            long from = Math.max(cursor[0] + 1, s.first);
            List<byte[]> out = new ArrayList<>(s.frags.subList((int) (from - s.first), s.frags.size()));
            cursor[0] = s.first + s.frags.size() - 1;
            return out;
        }
    }
}
