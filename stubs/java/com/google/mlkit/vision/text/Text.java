/*
 * Stand-in for ML Kit's Text (not served by any registry): what the OCR read, as blocks of lines
 * of elements (words) of symbols, each with its text and box. The parts are built from the raw
 * results through the mappers zza..zzd, which move every box through the given Matrix.
 */
package com.google.mlkit.vision.text;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import com.google.android.gms.internal.mlkit_vision_text_common.zzt;
import com.google.android.gms.internal.mlkit_vision_text_common.zzxy;
import com.google.android.gms.internal.mlkit_vision_text_common.zzya;
import com.google.android.gms.internal.mlkit_vision_text_common.zzyc;
import com.google.android.gms.internal.mlkit_vision_text_common.zzyi;
import java.util.ArrayList;
import java.util.List;

public class Text {
    final String text;
    final List<TextBlock> blocks;

    /** Builds the blocks from the raw OCR blocks; a null matrix leaves the boxes as read. */
    public Text(List<zzxy> raw, Matrix matrix) {
        blocks = map(raw, new zzc(matrix));
        StringBuilder s = new StringBuilder();
        for (TextBlock b : blocks) { if (s.length() > 0) s.append('\n'); s.append(b.getText()); }
        text = s.toString();
    }

    public String getText() { return text; }
    public List<TextBlock> getTextBlocks() { return blocks; }

    @SuppressWarnings("unchecked")
    static <T> List<T> map(List<?> raw, zzt f) {
        List<T> out = new ArrayList<>();
        for (Object o : raw) out.add((T) f.zza(o));
        return out;
    }

    static Rect place(Rect box, Matrix m) {
        if (box == null || m == null) return box;
        RectF r = new RectF(box);
        m.mapRect(r);
        Rect out = new Rect();
        r.round(out);
        return out;
    }

    /** The part's text and box, with the box's corners clockwise from top left. */
    public static class Part {
        final String text;
        final Rect box;

        Part(String text, Rect box, Matrix m) { this.text = text; this.box = place(box, m); }

        public String getText() { return text; }
        public Rect getBoundingBox() { return box; }
        public Point[] getCornerPoints() {
            if (box == null) return null;
            return new Point[]{new Point(box.left, box.top), new Point(box.right, box.top),
                new Point(box.right, box.bottom), new Point(box.left, box.bottom)};
        }
    }

    public static class TextBlock extends Part {
        final List<Line> lines;

        TextBlock(zzxy raw, Matrix m) { super(raw.text, raw.box, m); lines = map(raw.lines, new zzd(m)); }

        public List<Line> getLines() { return lines; }
    }

    public static class Line extends Part {
        final List<Element> elements;
        final float confidence, angle;

        Line(zzyc raw, Matrix m, float confidence, float angle) {
            super(raw.text, raw.box, m);
            this.confidence = confidence; this.angle = angle;
            elements = map(raw.words, new zzb(m));
        }

        public List<Element> getElements() { return elements; }
        public float getConfidence() { return confidence; }
        public float getAngle() { return angle; }
    }

    public static class Element extends Part {
        final List<Symbol> symbols;
        final float confidence;

        Element(zzya raw, Matrix m) { super(raw.text, raw.box, m); confidence = raw.confidence; symbols = map(raw.symbols, new zza(m)); }

        public List<Symbol> getSymbols() { return symbols; }
        public float getConfidence() { return confidence; }
    }

    public static class Symbol extends Part {
        final float confidence;

        Symbol(zzyi raw, Matrix m) { super(raw.text, raw.box, m); confidence = raw.confidence; }

        public float getConfidence() { return confidence; }
    }
}
