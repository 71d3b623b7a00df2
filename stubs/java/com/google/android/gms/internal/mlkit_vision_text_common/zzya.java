/* Stand-in for ML Kit text recognition (not served by any registry): one recognized word and its symbols. */
package com.google.android.gms.internal.mlkit_vision_text_common;

import android.graphics.Rect;
import java.util.List;

public class zzya {
    public final String text;
    public final Rect box;
    public final float confidence;
    public final List<zzyi> symbols;

    public zzya(String text, Rect box, float confidence, List<zzyi> symbols) {
        this.text = text; this.box = box; this.confidence = confidence; this.symbols = symbols;
    }
}
