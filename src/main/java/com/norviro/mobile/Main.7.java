/*
 * Turns text that ML Kit finds on screen into overlay text with placement, size and color hints.
 * gotT walks the recognized blocks and lines, filters them, maps their boxes into the capture
 * area's normalized coordinates, crops wide gaps between words as possible button icons, samples
 * word colors and updates the line-height estimate in txtCand. When crops exist, it runs the
 * recognizer on each enlarged crop and calls finishT only after every crop has answered. btnTr
 * keeps controller-button markers out of the text it passes to Tr.translate and puts them back
 * afterwards, nameSpan learns and stores one color per speaker name, and preview shows a
 * placeholder for about five seconds.
 */
package com.norviro.mobile;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

public class Main extends Activity implements Ps.Ui {
    /**
     * Recognizer that gotT runs again on each enlarged icon crop.
     */
    TextRecognizer rec;
    Srv srv;
    SharedPreferences sp;
    /**
     * Main-thread handler that preview uses to post its overlay updates.
     */
    final Handler h = new Handler(Looper.getMainLooper());

    String ovText = "";
    /**
     * An empty value tells preview that nothing has been translated yet, so it shows the
     * placeholder instead.
     */
    volatile String trText = "";
    /**
     * gotT sets lastRect, lastBlocks and lastCols back to null on its fallback paths.
     */
    volatile double[] lastRect;
    volatile List<Object[]> lastBlocks;
    /**
     * Text-height estimate as a fraction of the source: 0.82 times the median of recent line
     * heights, clamped to 0.012..0.09.
     */
    volatile double txtCand;
    /**
     * Time in milliseconds until which preview's placeholder counts as active.
     */
    volatile long prevUntil = 0;
    volatile ArrayList<Object[]> lastCols;
    /**
     * Matches one to four letters, digits or spaces in square brackets ("[A]", "[L 1]"), one or
     * two in parentheses ("(X)"), or a bare shoulder, trigger or stick name as a whole word.
     */
    static final Pattern BTN = Pattern.compile(
            "\\[[A-Za-z0-9 ]{1,4}\\]|\\((?:[A-Za-z0-9]{1,2})\\)|\\b(?:L1|L2|L3|R1|R2|R3|LB|RB|LT|RT|LS|RS)\\b");

    // Translates the text outside controller markers, then puts the collected button
    // tokens back around the translation (after a leading Arabic action verb if present).
    static String btnTr(String raw) throws Exception {
        Matcher bm = BTN.matcher(raw);
        StringBuilder toks = new StringBuilder();
        while (bm.find()) {
            // Removes brackets, parentheses and spaces and uppercases the rest, so "[l 1]" becomes
            // "L1" before glyph maps it.
            String t = bm.group().replaceAll("[\\[\\]()\\s]", "").toUpperCase();
            t = Main.glyph(t);
            // Tokens that glyph maps to nothing are dropped, and a token already in the list is
            // not added again.
            if (t.length() == 0 || toks.indexOf(t) >= 0) continue;
            if (toks.length() > 0) toks.append(' ');
            toks.append(t);
        }
        // No button markers: translate the original text as is.
        if (toks.length() == 0) return Tr.translate(raw);
        // Markers become spaces and stray square brackets are removed, so "Press [A] to jump"
        // becomes "Press to jump".
        String stripped = norm(BTN.matcher(raw).replaceAll(" ").replaceAll("[\\[\\]]", " "));
        // If stripping leaves one character or none, the original text goes to Tr.translate
        // instead.
        String tr = Tr.translate(stripped.length() > 1 ? stripped : raw);
        // Tokens are put back only when Main.arabic accepts the result; any other result is
        // returned without them.
        if (!Main.arabic(tr)) return tr;
        String s = tr.trim();
        String[] par = s.split(" ", 2);
        // If the first word is one of these action verbs (with any suffix), the tokens go right
        // after it; otherwise they go in front of the whole translation.
        if (par.length == 2 && par[0].matches(
                "(اضغط|اضغطي|استمر|امسك|ثبت|ثبّت|حرك|حرّك|انقر|استخدم)\\S*"))
            return par[0] + " " + toks + " " + par[1];
        return toks + " " + s;
    }
    /**
     * Null gives an empty string; newlines and runs of whitespace collapse to single spaces.
     */
    static String norm(String s) { return s == null ? "" : s.replace('\n', ' ').replaceAll("\\s+", " ").trim(); }

    void preview() {
        // Each call moves the deadline five seconds forward, so the delayed check below acts only
        // for the latest call.
        prevUntil = System.currentTimeMillis() + 5000;
        if (srv != null) srv.bump();
        h.post(new Runnable() { public void run() {
            // With no translation yet, the placeholder hint is shown; otherwise the current
            // translation is restyled and placed.
            if (trText.length() == 0) { showOv("هنا تطلع الترجمة — عدّل الحجم والمكان"); return; }
            applyStyle(); placeOv();
        }});
        h.postDelayed(new Runnable() { public void run() {
            if (System.currentTimeMillis() >= prevUntil) {
                // The overlay is cleared only if it still shows the placeholder, so a real
                // translation shown in the meantime stays.
                if ("هنا تطلع الترجمة — عدّل الحجم والمكان".equals(ovText)) showOv("");
                if (srv != null) srv.bump();
            }
        }}, 5100);
    }

    // Average color of the bright, saturated pixels in a word's bounding box, or 0 when
    // too few such pixels are found.
    static int wordColor(Bitmap b, Rect r) {
        try {
            // The box is clamped to the bitmap, so boxes partly off the image are still sampled.
            int x0 = Math.max(0, r.left), y0 = Math.max(0, r.top);
            int x1 = Math.min(b.getWidth(), r.right), y1 = Math.min(b.getHeight(), r.bottom);
            int w = x1 - x0, h = y1 - y0;
            if (w < 3 || h < 3) return 0;
            // Sampling uses about 40 columns and 12 rows; a 200x30 box gives steps of 5 and 2.
            int xs = Math.max(1, w / 40), ys = Math.max(1, h / 12);
            // count bright pixels, and average only the saturated ones among them
            long tr=0,tg=0,tb=0; int cnt=0, sat=0;
            for (int y=y0; y<y1; y+=ys) for (int x=x0; x<x1; x+=xs) {
                int c = b.getPixel(x,y); int r8=(c>>16)&0xff, g8=(c>>8)&0xff, b8=c&0xff;
                // A pixel counts as stroke only if its brightest channel is at least 150.
                if (Math.max(r8,Math.max(g8,b8)) < 150) continue;
                cnt++;
                // Bright pixels whose channel spread is 70 or less are counted but left out of the
                // average.
                if (Math.max(r8,Math.max(g8,b8)) - Math.min(r8,Math.min(g8,b8)) <= 70) continue;
                tr+=r8; tg+=g8; tb+=b8; sat++;
            }
            // With 40 bright samples, at least 12 must be saturated. Because the result has full
            // alpha, a real color is never 0.
            if (cnt < 10 || sat < cnt*0.30) return 0; // too little colored stroke → default text color
            long n=sat; int out = 0xff000000 | (int)(tr/n)<<16 | (int)(tg/n)<<8 | (int)(tb/n);
            return out;
        } catch (Throwable t) { return 0; }
    }

    // Classify a button-icon crop as one of SQ / O / X / TR from the binarized mask
    // density of the central disc (TR = lower band clearly denser than upper).
    static String shape(Bitmap bm) {
        try {
            // Only the centered square whose side is the shorter edge is read.
            int W = bm.getWidth(), H = bm.getHeight(); int n = Math.min(W, H);
            if (n < 6) return null;
            int x0 = (W - n) / 2, y0 = (H - n) / 2;
            int[] g = new int[n * n]; int mn = 255, mx = 0;
            for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                // Gray value weights red, green and blue as 3:6:1.
                int c = bm.getPixel(x0 + x, y0 + y); int gr = (((c>>16)&255)*3 + ((c>>8)&255)*6 + (c&255)) / 10;
                g[y*n + x] = gr; if (gr < mn) mn = gr; if (gr > mx) mx = gr;
            }
            if (mx - mn < 60) return null; // no icon on a flat background
            // The threshold sits halfway between the darkest and brightest gray, and pixels darker
            // than it count as foreground.
            int th = (mn + mx) / 2;
            int fg = 0, dense = 0, dn = 0, corner = 0, cn = 0, diag = 0, dgn = 0, top = 0, bot = 0;
            for (int y = 0; y < n; y++) for (int x = 0; x < n; x++) {
                // Pixel centers are mapped to -1..1 on both axes, with r as the distance from the
                // center.
                double cx = (x + 0.5) / n * 2 - 1, cy = (y + 0.5) / n * 2 - 1; double r = Math.hypot(cx, cy);
                if (r > 0.78) continue; // ignore the tile border/frame
                boolean on = g[y*n + x] < th; if (on) fg++;
                if (Math.abs(cx) < 0.15 && Math.abs(cy) < 0.15) { dn++; if (on) dense++; }
                if (Math.abs(Math.abs(cx) - Math.abs(cy)) < 0.10 && r > 0.30) { dgn++; if (on) diag++; } // X strokes hug the diagonals
                if (Math.abs(cx) > 0.32 && Math.abs(cy) > 0.32) { cn++; if (on) corner++; } // SQ strokes reach the corners
                // foreground in an upper and a lower band
                if (on && cy < -0.2 && cy > -0.45) top++;
                if (on && cy > 0.2 && cy < 0.45) bot++;
            }
            if (fg < 8) return null;
            // Each count is turned into a ratio over its zone; Math.max(1, ...) keeps an empty
            // zone from dividing by zero.
            double dr = (double) dense / Math.max(1, dn), dgr = (double) diag / Math.max(1, dgn); double cor = (double) corner / Math.max(1, cn);
            // X is tested first because its diagonal strokes would also pass the looser SQ test on
            // the next line.
            if (dr > 0.45 && dgr > 0.35) return "X";    // dense center + the two diagonals
            if (dgr > 0.33 || cor > 0.30) return "SQ";    // strokes in the corners
            if (bot > top * 1.8) return "TR";             // denser lower band → triangle
            return "O";                                    // ring / circle
        } catch (Throwable t) { return null; }
    }

    // Map the OCR text of one glyph crop to a stable token.
    static String iconTok(String raw, Bitmap b) {
        // Only uppercase letters and digits from the recognized text are kept.
        String t = raw == null ? "" : raw.toUpperCase().replaceAll("[^A-Z0-9]", "");
        if (t.matches("L1|L2|L3|R1|R2|R3|LB|RB|LT|RT|LS|RS|A|B|X|Y")) return "[" + t + "]";
        if (t.equals("O") || t.equals("0") || t.equals("Q")) return "[O]";
        // The shape test runs only when recognition gave no text or more than three characters;
        // one to three unknown characters give no token.
        if (t.length() == 0 || t.length() > 3) {
            String sh = shape(b); if (sh != null) return "[" + sh + "]";
        }
        return ""; // undecided → no token
    }

    void gotT(final Text result, final Bitmap src) {
        // Sources of 4 pixels or less on a side skip layout, and their whole text goes straight to
        // got.
        final int W = src.getWidth(), H = src.getHeight(); if (W <= 4 || H <= 4) { try { lastRect = null; lastBlocks = null; lastCols = null; got(result.getText()); } catch (Throwable t) { lastBlocks = null; lastRect = null; lastCols = null; got(result.getText()); } return; }
        final StringBuilder plain = new StringBuilder(); final ArrayList<Bitmap> icons = new ArrayList<Bitmap>();
        final ArrayList<Object[]> colors = new ArrayList<Object[]>();
        final ArrayList<Object[]> blocks = new ArrayList<Object[]>();
        final double[] area;
        try {
            // ar is the capture area as [x, y, w, h] fractions, used below as source = ar[0] +
            // px/W*ar[2] (and likewise for y).
            double[] ar = areaRel();
            ArrayList<Double> lh = new ArrayList<Double>();
            // Sentinels lie outside 0..1, so the first padded block replaces them.
            double minX = 9, minY = 9, maxX = -1, maxY = -1;
            for (Text.TextBlock b : result.getTextBlocks()) {
                StringBuilder bt = new StringBuilder(); ArrayList<Double> bh = new ArrayList<Double>();
                Rect ba = null;
                for (Text.Line ln : b.getLines()) {
                    Rect r = ln.getBoundingBox(); if (r == null) continue;
                    if (r.height() <= 2) continue; // slivers we cannot render legibly
                    if (!Subs.txt(ln.getText())) continue;
                    if (!Subs.ok(ln.getText())) continue;
                    // With a tall capture area, keep only lines in the lower half near the horizontal center.
                    if (ar[3] > 0.5) {
                        // For a tall area the line center is mapped to the source; a line at crop
                        // height 0.3 with ar y=0.1, h=0.8 lands at 0.34 and is dropped.
                        double nyL = ar[1] + (double)r.centerY()/H*ar[3];
                        double nxC = ar[0] + (double)r.centerX()/W*ar[2];
                        if (nyL < 0.45 || Math.abs(nxC - 0.5) > 0.25) continue;
                    }
                    // Words left to right; wide gaps between words are cropped as possible button icons,
                    // and each word's color is recorded.
                    ArrayList<Text.Element> els = new ArrayList<Text.Element>(ln.getElements());
                    // Words are ordered by their left edge, and a word without a box sorts as if
                    // at 0.
                    Collections.sort(els, new Comparator<Text.Element>() { public int compare(Text.Element x, Text.Element y) { Rect rx = x.getBoundingBox(), ry = y.getBoundingBox(); return (rx == null ? 0 : rx.left) - (ry == null ? 0 : ry.left); } });
                    StringBuilder lb = new StringBuilder(); int elGap = r.height(); Rect prev = null;
                    for (Text.Element el : els) {
                        Rect eb = el.getBoundingBox();
                        // A gap wider than 0.9 line heights becomes a crop, with at most four per
                        // frame. At height 30, a gap over 27 px is cropped 2 px in from each word
                        // and 7 px beyond the line vertically.
                        if (eb != null && prev != null && eb.left - prev.right > elGap * 0.9 && icons.size() < 4) {
                            int gx = Math.max(0, prev.right + 2), gxe = Math.min(W, eb.left - 2), gy = Math.max(0, r.top - elGap/4), gye = Math.min(H, r.bottom + elGap/4);
                            // The ⟪index⟫ marker keeps the crop's place in the line text, matching
                            // its position in icons and toks.
                            if (gxe - gx > 4 && gye - gy > 4) { icons.add(Bitmap.createBitmap(src, gx, gy, gxe - gx, gye - gy)); lb.append(" ⟪" + (icons.size()-1) + "⟫"); }
                        }
                        if (lb.length() > 0) lb.append(' '); lb.append(el.getText());
                        // Colors are keyed by the word's letters and apostrophes; prev moves
                        // forward only for words that have a box.
                        if (eb != null) { int wc = wordColor(src, eb); if (wc != 0) colors.add(new Object[]{el.getText().replaceAll("[^A-Za-z']", ""), wc}); prev = eb; }
                    }
                    String lText = lb.length() > 0 ? lb.toString() : ln.getText(); lText = lText.trim();
                    if (plain.length() > 0) plain.append(' '); plain.append(lText);
                    double lhN = (double) r.height() / H * ar[3]; // line height, normalized to source
                    lh.add(lhN); bh.add(lhN);
                    if (ba == null) ba = new Rect(r); else ba.union(r);
                    if (bt.length() > 0) bt.append(' '); bt.append(lText);
                }
                if (ba == null) continue;
                // bh holds at least one height here because ba is set; with an even count the
                // upper median is taken.
                Collections.sort(bh); double hsc = bh.get(bh.size() / 2);
                double nx0 = ar[0] + (double)Math.max(0, ba.left)/W*ar[2], ny0 = ar[1] + (double)Math.max(0, ba.top)/H*ar[3];
                double nx1 = ar[0] + (double)Math.min(W, ba.right)/W*ar[2], ny1 = ar[1] + (double)Math.min(H, ba.bottom)/H*ar[3];
                // Pad the block box by a share of its median line height.
                double pv = hsc*0.22, ph = hsc*0.5*9.0/16.0;
                double nX0 = Math.max(0, nx0 - ph), nY0 = Math.max(0, ny0 - pv), nX1 = Math.min(1, nx1 + ph), nY1 = Math.min(1, ny1 + pv);
                // Each block entry is [text, {x, y, width, height}] in source-normalized units.
                blocks.add(new Object[]{ bt.toString(), new double[]{nX0, nY0, nX1-nX0, nY1-nY0} });
                minX = Math.min(minX, nX0); minY = Math.min(minY, nY0); maxX = Math.max(maxX, nX1); maxY = Math.max(maxY, nY1);
            }
            area = blocks.isEmpty() ? null : new double[]{minX, minY, maxX - minX, maxY - minY};
            // lhHist keeps the last 12 frame medians, so one odd frame barely moves txtCand. A
            // stable median of 0.05 gives 0.041.
            if (lh.size() > 0) { Collections.sort(lh); double med = lh.get(lh.size()/2); synchronized (lhHist) { lhHist.add(med); if (lhHist.size() > 12) lhHist.remove(0); ArrayList<Double> s2 = new ArrayList<Double>(lhHist); Collections.sort(s2); double stable = s2.get(s2.size()/2); txtCand = Math.max(0.012, Math.min(0.09, stable*0.82)); } }
        } catch (Throwable t) { lastBlocks = null; lastRect = null; lastCols = null; got(result.getText()); return; }
        if (icons.isEmpty()) { finishT(plain.toString(), blocks, area, colors, null); return; }
        final String[] toks = new String[icons.size()];
        // Every crop decrements the counter once, whether it succeeds or fails, and whichever
        // finishes last calls finishT with all of toks filled.
        final AtomicInteger left = new AtomicInteger(icons.size());
        for (int q = 0; q < icons.size(); q++) {
            final int idx = q; final Bitmap ib = icons.get(q);
            try {
                // Crops are enlarged three times, to at least 8 px, before recognition.
                Bitmap big = Bitmap.createScaledBitmap(ib, Math.max(8, ib.getWidth()*3), Math.max(8, ib.getHeight()*3), true);
                rec.process(InputImage.fromBitmap(big, 0)).addOnCompleteListener(new OnCompleteListener<Text>() {
                    public void onComplete(Task<Text> tk) {
                        // A failed or empty recognition passes "", which lets iconTok fall back to
                        // the shape test.
                        String s = tk.isSuccessful() && tk.getResult() != null ? tk.getResult().getText() : "";
                        toks[idx] = iconTok(s, ib);
                        if (left.decrementAndGet() == 0) finishT(plain.toString(), blocks, area, colors, toks);
                    } });
            } catch (Throwable t) { toks[idx] = ""; if (left.decrementAndGet() == 0) finishT(plain.toString(), blocks, area, colors, toks); }
        }
    }

    // ---- line-height history and speaker-name colors ----
    final ArrayList<Double> lhHist = new ArrayList<Double>();
    // speaker name → learned text color, persisted in preferences under "name_cols"
    final HashMap<String,Integer> nameCol = new HashMap<String,Integer>();
    final HashMap<String,int[]> nameCand = new HashMap<String,int[]>(); // name → [candidate color, votes]
    boolean nameLoaded;
    /**
     * Synchronized because the learned maps are read and updated together here. Returns at most
     * one span as {start, end, color}.
     */
    synchronized List<int[]> nameSpan(String raw, String trans, List<Object[]> cols) {
        ArrayList<int[]> spans = new ArrayList<int[]>();
        if (raw == null || trans == null) return spans;
        // Saved colors are loaded once, on the first call; unreadable JSON is ignored and leaves
        // the map empty.
        if (!nameLoaded) { nameLoaded = true; try { JSONObject j = new JSONObject(sp.getString("name_cols", "{}"));
            for (Iterator<String> it = j.keys(); it.hasNext();) { String k = it.next(); nameCol.put(k, j.getInt(k)); } } catch (Throwable t) {} }
        // The colon must sit between position 1 and 26.
        int c = raw.indexOf(':'); if (c <= 0 || c > 26) return spans;   // "NAME: dialogue" structure only
        String nm = raw.substring(0, c).trim();
        // A name starts with a letter, runs to 25 characters and has at most three words.
        if (!nm.matches("[A-Za-z][A-Za-z.'\\- ]{0,24}") || nm.split(" ").length > 3) return spans;
        String key = nm.toLowerCase(), head = nm.split(" ")[0].replaceAll("[^A-Za-z']", "").toLowerCase();
        Integer col = null;
        // The first sampled word equal to the name's first word, or to the whole name with
        // non-letters removed, gives the color.
        if (cols != null) for (Object[] ce : cols) { String w = ((String) ce[0]).toLowerCase(); if (w.equals(head) || w.equals(key.replaceAll("[^a-z']",""))) { col = (Integer) ce[1]; break; } }
        if (col != null) { // a differing color replaces the learned one only after 3 votes
            Integer known = nameCol.get(key);
            boolean changed = false;
            if (known == null) { nameCol.put(key, col); changed = true; }
            else if (!near(known, col)) {
                int[] cd = nameCand.get(key);
                if (cd != null && near(cd[0], col)) { if (++cd[1] >= 3) { nameCol.put(key, col); nameCand.remove(key); changed = true; } }
                else nameCand.put(key, new int[]{ col, 1 });
            } else nameCand.remove(key);
            if (changed) {
                try { JSONObject j = new JSONObject(); for (Map.Entry<String,Integer> e : nameCol.entrySet()) j.put(e.getKey(), e.getValue());
                    while (j.length() > 200) j.remove(j.keys().next());
                    sp.edit().putString("name_cols", j.toString()).apply(); } catch (Throwable t) {}
            }
        }
        Integer x = nameCol.get(key); if (x == null) return spans;
        int e1 = trans.indexOf(':'), e2 = trans.indexOf('：');
        // The cut falls at the earlier of an ASCII or fullwidth colon in the translation, and a
        // span is added only if it lies between 1 and 30.
        int cut = e1 >= 0 ? ((e2 >= 0 && e2 < e1) ? e2 : e1) : e2;
        if (cut > 0 && cut <= 30) spans.add(new int[]{0, cut, x});
        return spans;
    }

}
