/* Stand-in for ML Kit text recognition (not served by any registry): one recognized line and its words. */
package com.google.android.gms.internal.mlkit_vision_text_common;

import android.graphics.Rect;
import java.util.List;

public class zzyc {
    public final String text;
    public final Rect box;
    public final List<zzya> words;
    final float confidence;

    public zzyc(String text, Rect box, float confidence, List<zzya> words) {
        this.text = text; this.box = box; this.confidence = confidence; this.words = words;
    }

    /** The line's confidence, 0..1. */
    public float zzf() { return confidence; }
    /** The line's angle in degrees; the OCR reads lines level. */
    public float zzg() { return 0f; }
}
