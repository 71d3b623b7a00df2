/*
 * Stand-in for ML Kit's TextRecognition (not served by any registry). The recognition is real: the
 * bitmap is written to a temporary PNG and read by Debian's tesseract with TSV output, whose
 * blocks, lines and words, with their boxes, become the Text. An empty image gives a Text with no
 * blocks; a failed tesseract run fails the Task.
 */
package com.google.mlkit.vision.text;

import android.graphics.Bitmap;
import android.graphics.Rect;
import com.google.android.gms.internal.mlkit_vision_text_common.zzxy;
import com.google.android.gms.internal.mlkit_vision_text_common.zzya;
import com.google.android.gms.internal.mlkit_vision_text_common.zzyc;
import com.google.android.gms.internal.mlkit_vision_text_common.zzyi;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TextRecognition {
    public static TextRecognizer getClient(TextRecognizerOptionsInterface options) {
        final String lang = options.lang();
        return new TextRecognizer() {
            public Task<Text> process(InputImage image) { return Task.call(() -> read(image.bitmap, lang)); }
            public void close() {}
        };
    }

    static Text read(Bitmap bmp, String lang) throws Exception {
        if (bmp == null || bmp.getWidth() < 2 || bmp.getHeight() < 2) return new Text(new ArrayList<>(), null);
        File png = File.createTempFile("ocr", ".png");
        try {
            try (FileOutputStream out = new FileOutputStream(png)) {
                if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) return new Text(new ArrayList<>(), null);
            }
            Process p = new ProcessBuilder("tesseract", png.getPath(), "stdout", "-l", lang, "--psm", "3", "tsv")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            String tsv = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (p.waitFor() != 0) throw new Exception("tesseract failed: " + p.exitValue());
            return new Text(parse(tsv), null);
        } finally { Files.deleteIfExists(png.toPath()); }
    }

    /** Tesseract TSV: level, page, block, par, line, word, left, top, width, height, conf, text. */
    static List<zzxy> parse(String tsv) {
        Map<String, List<zzya>> lineWords = new LinkedHashMap<>();
        Map<String, Rect> lineBox = new LinkedHashMap<>();
        Map<String, Rect> blockBox = new LinkedHashMap<>();
        Map<String, List<String>> blockLines = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] c = row.split("\t", -1);
            if (c.length < 12 || !c[0].matches("\\d+")) continue;
            int level = Integer.parseInt(c[0]);
            String block = c[2], line = c[2] + "." + c[3] + "." + c[4];
            int l = Integer.parseInt(c[6]), t = Integer.parseInt(c[7]);
            Rect box = new Rect(l, t, l + Integer.parseInt(c[8]), t + Integer.parseInt(c[9]));
            if (level == 2) blockBox.put(block, box);
            else if (level == 4) lineBox.put(line, box);
            else if (level == 5 && !c[11].trim().isEmpty()) {
                String w = c[11].trim();
                float conf = Math.max(0f, Float.parseFloat(c[10])) / 100f;
                List<zzyi> syms = new ArrayList<>();
                int n = w.codePointCount(0, w.length()), i = 0;
                for (int k = 0; k < n; k++) {
                    int j = w.offsetByCodePoints(i, 1);
                    int sl = box.left + box.width() * k / n, sr = box.left + box.width() * (k + 1) / n;
                    syms.add(new zzyi(w.substring(i, j), new Rect(sl, box.top, sr, box.bottom), conf));
                    i = j;
                }
                lineWords.computeIfAbsent(line, x -> new ArrayList<>()).add(new zzya(w, box, conf, syms));
                List<String> ls = blockLines.computeIfAbsent(block, x -> new ArrayList<>());
                if (!ls.contains(line)) ls.add(line);
            }
        }
        List<zzxy> blocks = new ArrayList<>();
        for (Map.Entry<String, List<String>> b : blockLines.entrySet()) {
            List<zzyc> lines = new ArrayList<>();
            StringBuilder bt = new StringBuilder();
            for (String key : b.getValue()) {
                List<zzya> words = lineWords.get(key);
                StringBuilder lt = new StringBuilder();
                float conf = 0;
                for (zzya w : words) { if (lt.length() > 0) lt.append(' '); lt.append(w.text); conf += w.confidence; }
                lines.add(new zzyc(lt.toString(), lineBox.get(key), conf / words.size(), words));
                if (bt.length() > 0) bt.append('\n');
                bt.append(lt);
            }
            blocks.add(new zzxy(bt.toString(), blockBox.get(b.getKey()), lines));
        }
        return blocks;
    }
}
