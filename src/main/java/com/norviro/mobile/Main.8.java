/*
 * Turns incoming screen text into a translation overlay, and downloads and installs app updates.
 * finishT fills leaked placeholders and stores the captured blocks, rect and line colours, then
 * calls got. got decides whether the text is new and stable enough, and runs translation on
 * Tr.POOL workers. It publishes the result through the volatile tr* fields, showOv and srv.bump.
 * checkUpdate stores a verified update description in upd, install() downloads and hash-checks the
 * APK and commits it to a PackageInstaller session, and the session result comes back through
 * onNewIntent.
 */
package com.norviro.mobile;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.Toast;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Callable;
import org.json.JSONObject;

public class Main extends Activity implements Ps.Ui {
  // updates
  WebView ui;
  Srv srv;
  /**
   * Bound to the main looper, so toasts and JavaScript calls into ui posted from the check,
   * download and worker threads run on the UI thread.
   */
  final Handler h = new Handler(Looper.getMainLooper());
  /**
   * Set only when the server reports a higher code and a 64-character lowercase hex sha256;
   * install() does nothing while it is null.
   */
  JSONObject upd;

  /**
   * seen holds the previous normalized reading and is compared on each call; sent holds the last
   * text actually submitted for translation.
   */
  String seen = "", sent = "";
  int stable = 0;
  // full screen translation overlay
  String ovText = "";
  long shownAt = 0;
  /**
   * prevHash is compared on the next frame; hashAt is refreshed only when the hash is stored.
   */
  long prevHash = 0, hashAt = 0;           // hash of the last frame to know if the screen changed
  /**
   * Samples a 32x8 grid of cell centres and folds each sample into a 64-bit multiply-xor hash. For
   * a width of 1080, column 0 reads x=16 and column 31 reads x=1063. Any failure returns false, so
   * the frame counts as changed.
   */
  boolean same(Bitmap b) {
    try {
      int w = b.getWidth(), h = b.getHeight();
      long h0 = 1469598103934665603L;
      for (int r = 0; r < 8; r++) for (int c = 0; c < 32; c++) {
        int px = b.getPixel(Math.min(w - 1, (2 * c + 1) * w / 64), Math.min(h - 1, (2 * r + 1) * h / 16));
        // Keeps only the top four bits of red, green and blue, so colour noise smaller than 16
        // levels per channel leaves the hash unchanged.
        int k = ((px >> 20 & 15) << 8) | ((px >> 12 & 15) << 4) | (px >> 4 & 15);      // sampled grid hash
        h0 = (h0 ^ k) * 1099511628211L;
      }
      long now = System.currentTimeMillis();
      if (h0 == prevHash && now - hashAt < 1500) return true;            // unchanged screen
      // A static screen still reports a change once hashAt is 1500 ms old, because only this line
      // refreshes it.
      prevHash = h0; hashAt = now; return false;
    } catch (Throwable e) { return false; }
  }
  long lastText = 0;
  void got(String s) {
    final String t = norm(s);
    long now = System.currentTimeMillis();
    // Text shorter than two characters, or text that Subs.txt rejects, goes to the clearing branch
    // below.
    if (t.length() >= 2 && Subs.txt(t)) {
      lastText = now;
      // Example: t has 50 chars and seen has 53, so the difference of 3 is within max(3, 5) and
      // sim must also reach .88 for the readings to count as the same.
      boolean same = Math.abs(t.length() - seen.length()) <= Math.max(3, t.length() / 10) && sim(t, seen) >= .88;
      seen = t;
      if (same) stable++;
      else { stable = 0; spec(t, now); }     // text is changing — translate ahead while we wait
      // The first reading of new text (stable 0) is held back unless Pack.exact accepts it; a
      // second similar reading passes.
      if (stable < 1 && !Pack.exact(t)) return;               // act only on stable text or an exact pack match
      // Skips text already sent. Example: sent has 60 chars and t has 62, so 62 ≤ 63, the
      // difference of 2 is within max(4, 10), and sim ≥ .82 drops it. Text longer than sent by
      // more than 3 chars always passes.
      if (t.length() <= sent.length() + 3 && (t.equals(sent) || Math.abs(t.length() - sent.length()) <= Math.max(4, t.length() / 6) && sim(t, sent) >= .82)) return;
      final String prev = sent; sent = t;
      // The volatile capture fields are copied before the async work, because a later finishT may
      // replace them.
      final double[] rc = lastRect;
      final List<Object[]> bs = lastBlocks;
      final List<Object[]> cols = lastCols;
      // Several captured blocks (up to 6) are translated in parallel, each keeping its own rect;
      // otherwise the whole text is translated at once.
      Tr.POOL.submit(new Runnable() { public void run() {
        try {
          final java.util.ArrayList<Object[]>[] parts = new java.util.ArrayList[]{ null };
          String tr;
          if (bs != null && bs.size() > 1 && bs.size() <= 6) {
            java.util.ArrayList<java.util.concurrent.Future<String>> fs = new java.util.ArrayList();
            for (final Object[] b : bs) fs.add(Tr.POOL.submit(new Callable<String>() { public String call() throws Exception { return btnTr((String) b[0]); } }));
            java.util.ArrayList<Object[]> ok = new java.util.ArrayList();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < bs.size(); i++) {
              // Each block waits up to 3 s. A timeout or failure leaves x null, which arabic
              // rejects, so that block is dropped while the order of the rest is kept.
              String x = null; try { x = fs.get(i).get(3, java.util.concurrent.TimeUnit.SECONDS); } catch (Throwable ig) {}
              if (arabic(x)) { ok.add(new Object[]{ x, bs.get(i)[1] }); if (sb.length() > 0) sb.append('\n'); sb.append(x); }
            }
            parts[0] = ok; tr = sb.toString();
          } else {
            tr = btnTr(t);
            // Without a source rect, parts stays null and the shown rect falls back to rc (also
            // null).
            if (rc != null) { parts[0] = new java.util.ArrayList(); parts[0].add(new Object[]{ tr, rc }); }
          }
          if (!arabic(tr)) return;
          // coloured spans, with the name spans put in front of them
          List<int[]> spans = colorSpans(tr, cols);
          List<int[]> name = nameSpan(t, tr, cols);
          if (!name.isEmpty()) {
            int rl = name.get(0)[1];                      // drop coloured spans inside the override
            java.util.Iterator<int[]> si = spans.iterator();
            while (si.hasNext()) if (si.next()[0] < rl) si.remove();
            spans.addAll(0, name);
          }
          // A newer text was sent while this one was translating, so this stale result is
          // discarded.
          if (!t.equals(sent)) return;
          // adopt the new line height once it differs from the learned one by more than 35%
          double cand = txtCand;
          // Example: learned 40 and candidate 50 differ by 10 ≤ 14, so 40 stays; a candidate of 60
          // differs by 20 and replaces it.
          if (cand > 0 && (txtH <= 0 || Math.abs(cand - txtH) > txtH * 0.35)) txtH = cand;
          // similar text on the same line: grow the shown box to cover both rects
          double[] cur = trRect;
          if (cur != null && rc != null && parts[0] != null && parts[0].size() == 1
              && sim(t, prev) >= 0.75) {
            double yc = cur[1] + cur[3] / 2, rc2 = rc[1] + rc[3] / 2;
            // Example: cur y .50, h .04 gives centre .52; an rc centre of .53 differs by .01 <
            // max(.02, .024), so the two rects are united.
            if (Math.abs(yc - rc2) < Math.max(0.02, cur[3] * 0.6)) {
              double nx = Math.min(cur[0], rc[0]), ny = Math.min(cur[1], rc[1]);
              double nx2 = Math.max(cur[0] + cur[2], rc[0] + rc[2]);
              double ny2 = Math.max(cur[1] + cur[3], rc[1] + rc[3]);
              parts[0].set(0, new Object[]{ parts[0].get(0)[0], new double[]{ nx, ny, nx2 - nx, ny2 - ny } });
            }
          }
          // Marks the display time; the clearing branch keeps the overlay for at least 1500 ms
          // after this.
          shownAt = System.currentTimeMillis();
          trSpans = spans;
          trParts = parts[0];
          // a single part keeps its own rect, otherwise the source rect
          trRect = (parts[0] != null && parts[0].size() == 1) ? (double[]) parts[0].get(0)[1] : rc;
          trText = tr; showOv(tr);
          if (srv != null) srv.bump();
        } catch (Throwable e) {}
      }});
      return;
    } else if (now - lastText > 700 && now - shownAt > 1500 && !ovText.startsWith("✓")) {
      showOv("");
      sent = "";
      if (trText.length() > 0) {
        trText = "";
        if (srv != null) srv.bump();   // let the server drop the shown translation
      }
    }
    // Also runs when text is absent but the timers have not expired, so the next reading starts
    // from zero stability.
    seen = ""; stable = 0;
  }

  /**
   * Runs on its own thread; manual decides whether "up to date" and failure messages are shown.
   */
  void checkUpdate(final boolean manual) {
    new Thread(new Runnable() { public void run() {
      try {
        JSONObject j = new JSONObject(Tr.http("GET", "https://updates.example/mobile/latest.php", null, null));
        if (j.optLong("code", 0) > code() && j.optString("sha256", "").matches("[0-9a-f]{64}")) {
          // hand the update card to the UI
          upd = j;
          h.post(new Runnable() { public void run() {
            // Passes the update JSON as an object literal to window.onUpd, only if the page
            // defines it.
            ui.evaluateJavascript("window.onUpd&&onUpd(" + upd.toString() + ")", null);
            if (manual) say(T("فيه تحديث جديد — اضغط «حدّث الحين»", "Update available — tap Update now"));
          }});
        } else if (manual) { showToast("عندك آخر إصدار ✓"); say(T("عندك آخر إصدار ✓", "You're up to date ✓")); }
      } catch (Throwable e) { if (manual) showToast("ما قدرت أتصل بالموقع"); }
    }}).start();
  }
  void showToast(final String m) { h.post(new Runnable() { public void run() { Toast.makeText(Main.this, m, Toast.LENGTH_LONG).show(); }});}
  // progress streams to the update modal's bar (UI thread)
  void updP(final int p, final String m) { h.post(new Runnable() { public void run() {
    // quote turns m into a safe JavaScript string literal; callers pass -1 with the button label
    // after a failure.
    try { ui.evaluateJavascript("window.onUpdP&&onUpdP(" + p + "," + org.json.JSONObject.quote(m) + ")", null); } catch (Throwable e) {}
  }}); }
  // result of the install session
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Only callbacks built by install() carry LL_INSTALL; a missing status reads as -999 and takes
    // the failure branch.
    if (intent == null || !"LL_INSTALL".equals(intent.getAction())) return;
    int st = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, -999);
    if (st == PackageInstaller.STATUS_SUCCESS) return;
    // The system needs the user to confirm, so the intent it supplies is launched in a new task.
    if (st == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) { confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { startActivity(confirm); } catch (Throwable e) { updP(-1, T("حدّث الحين", "Update now")); }
      }
    } else { updP(-1, T("حدّث الحين", "Update now"));
      say(T("ما تم التثبيت — اضغط «حدّث الحين» مرة ثانية", "Install didn't finish — try again")); }
  }
  // install() streams the APK (progress on the bar), checks its SHA-256 and hands it to the system installer.
  void install() { if (upd == null) return;
    // On API 26 and up without install permission, sends the user to the settings screen and
    // stops; they must tap update again afterwards.
    if (android.os.Build.VERSION.SDK_INT >= 26 && !getPackageManager().canRequestPackageInstalls()) {
      showToast("اسمح للتطبيق «بتثبيت التطبيقات» وارجع اضغط «حدّث الحين»");
      try { startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName()))); } catch (Throwable e) {}
      return; }
    final String want = upd.optString("sha256", "");
    showToast("جاري تنزيل التحديث…");
    new Thread(new Runnable() { public void run() {
      File apk = new File(getCacheDir(), "update.apk");
      try {
        HttpURLConnection c = (HttpURLConnection) new URL("https://updates.example/mobile/index.php").openConnection();
        c.setConnectTimeout(10000); c.setReadTimeout(30000); c.setInstanceFollowRedirects(true);
        c.setRequestProperty("User-Agent", "NorviroMobile/" + code());
        if (c.getResponseCode() != 200) { showToast("ما قدرت أنزّل التحديث — جرّب بعدين"); say("ما قدرت أنزّل التحديث"); return; }
        // The reported size is preferred; if Content-Length is also unknown (-1), no progress is
        // posted.
        long total = upd.optLong("size", 0); if (total <= 0) total = c.getContentLength();
        InputStream in = c.getInputStream();
        FileOutputStream out = new FileOutputStream(apk);
        byte[] b = new byte[65536]; long got = 0; int shown = -1;
        int n; while ((n = in.read(b)) > 0) { out.write(b, 0, n); got += n;
          // Reading stops after 200 MiB; the hash check below then rejects a file cut short this
          // way.
          if (got > 200L * 1024 * 1024) break;
          // Posts only when the 5% bucket changes, capped at 99 until install. Example: 2.6 MB of
          // 10 MB gives p=26, bucket 5, posted once for 25–29.
          if (total > 0) { int p = (int)(got * 100 / total); if (p / 5 != shown) { shown = p / 5;
            updP(Math.min(p, 99), T("جاري التنزيل… ", "Downloading… ") + Math.min(p, 100) + "٪"); } } }
        out.close(); in.close();
        // The saved file is hashed again from disk, so the check covers exactly the bytes handed
        // to the installer.
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        java.io.FileInputStream fi = new java.io.FileInputStream(apk);
        while ((n = fi.read(b)) > 0) md.update(b, 0, n);
        fi.close();
        StringBuilder hx = new StringBuilder(); for (byte x : md.digest()) hx.append(String.format("%02x", x));
        if (!hx.toString().equals(want)) { apk.delete(); showToast("ملف التحديث ما طابق البصمة — ما ثبّتّه"); return; }
        updP(100, T("جاري التثبيت…", "Installing…"));
        // hand the verified APK to the system installer
        PackageInstaller pi = getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams sp = new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        sp.setSize(apk.length());
        int sid = pi.createSession(sp);
        PackageInstaller.Session s = pi.openSession(sid);
        java.io.OutputStream op = s.openWrite("app", 0, apk.length());
        java.io.FileInputStream fi2 = new java.io.FileInputStream(apk);
        while ((n = fi2.read(b)) > 0) op.write(b, 0, n);
        fi2.close(); s.fsync(op); op.close();
        // SINGLE_TOP delivers the result to this activity through onNewIntent; the session id
        // doubles as the request code.
        Intent cb = new Intent(Main.this, Main.class).setAction("LL_INSTALL").addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_MUTABLE on API 31+ lets the installer add its status extras to the callback intent.
        s.commit(PendingIntent.getActivity(Main.this, sid, cb,
          PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
        s.close();
      } catch (Throwable e) { showToast("انقطع تنزيل التحديث — جرّب بعدين"); }
    }}).start();
  }
  volatile ArrayList<Object[]> lastCols;      // [text, colour] per line, for colour matching
  volatile List<Object[]> trParts;            // [translation, rect] per shown part
  // Coloured spans: each source line's translation (or its longest words) is looked up in the
  // shown translation and painted with that line's colour.
  static List<int[]> colorSpans(String r, List<Object[]> cols) { // -> [start, len, colour]
    ArrayList<int[]> out = new ArrayList();
    if (cols == null || r == null) return out;
    java.util.HashSet<String> used = new java.util.HashSet();
    for (Object[] cl : cols) {
      String s = (String) cl[0]; if (s == null || s.length() < 2 || !used.add(s.toLowerCase())) continue;
      String tr; try { tr = Tr.translate(s); } catch (Throwable e) { continue; }
      if (!arabic(tr)) continue;
      String t = tr.trim().replaceAll("[.،,!؟?\"«»]", "").trim();
      ArrayList<String> unity = new ArrayList(); unity.add(t);
      if (t.startsWith("ال") && t.length() > 3) unity.add(t.substring(2));
      String[] ws = t.split(" "); Arrays.sort(ws, new Comparator<String>() { public int compare(String a, String b) { return b.length() - a.length(); }});
      for (String w : ws) if (w.length() > 2) unity.add(w);   // longest words first
      for (String u : unity) {
        int i = u.length() > 1 ? r.indexOf(u) : -1; if (i < 0) continue;
        out.add(new int[]{ i, u.length(), ((Integer) cl[1]).intValue() }); break;
      }
    }
    return out;
  }
  // broken placeholder (token leaked raw) -> original word in the same spot is better
  // than a box showing ⟪5⟫.
  static String fill(String r, String[] originals) {
    if (originals == null) return r;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < r.length(); ) {
      char c = r.charAt(i);
      if (c == '⟪') {
        int j = r.indexOf('⟫', i);
        if (j > i) {
          try { int k = Integer.parseInt(r.substring(i + 1, j));
            if (k >= 0 && k < originals.length && originals[k] != null) sb.append(originals[k]);
          } catch (Throwable e) {}
          i = j + 1; continue;
        }
      }
      sb.append(c); i++;
    }
    return sb.toString();
  }
  // fill leaked placeholders with the original words, then publish
  void finishT(String tr, ArrayList<Object[]> bk, double[] rc, ArrayList<Object[]> cl, String[] originals) {
    ArrayList<Object[]> fb = new ArrayList();
    for (Object[] b : bk) fb.add(new Object[]{ norm(fill((String) b[0], originals)), b[1] });
    lastBlocks = fb.isEmpty() ? null : fb;
    lastRect = rc;
    lastCols = cl.isEmpty() ? null : cl;
    got(fill(tr, originals));
  }

  // learn-ahead bookkeeping + helpers shared by workers
  volatile double[] lastRect, trRect;  // last source line rect / shown translation rect
  volatile double txtCand, txtH;       // candidate / learned line height
  volatile List<int[]> trSpans;        // coloured spans of the shown translation
  volatile List<Object[]> lastBlocks;  // last capture: text blocks with their rects
  // translation currently shown
  volatile String trText = "";
  /**
   * Holds learn-ahead texts still in flight; synchronized because pool workers remove entries.
   */
  final java.util.Set<String> specs = java.util.Collections.synchronizedSet(new java.util.HashSet());
  long specAt = 0;
  /**
   * True if any character falls in U+0600–U+06FF; (?s) lets the match cross newlines.
   */
  static boolean arabic(String s) { return s != null && s.matches("(?s).*[\\u0600-\\u06FF].*"); }
  // clear the shown translation once no source text is seen
  void idle() { if (seen.length() == 0 && trText.length() > 0) got(""); }
  // Learn-ahead: translate the text we see changing, so the answer is ready a frame or
  // two earlier. Draws nothing.
  void spec(final String t, long now) {
    // Needs at least 6 chars and 250 ms since the last start; at most 4 run at once, and a text
    // already in flight is skipped.
    if (t.length() < 6 || now - specAt < 250 || specs.size() > 3 || !specs.add(t)) return;
    specAt = now;
    Tr.POOL.submit(new Runnable() { public void run() {
      try { Tr.translate(t); } catch (Throwable e) {}
      // Removed whatever the outcome, so the same text can be learned ahead again later.
      specs.remove(t);
    }});
  }

}
