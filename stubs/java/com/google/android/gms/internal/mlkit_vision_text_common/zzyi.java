/* Stand-in for ML Kit text recognition (not served by any registry): one recognized symbol as read by the OCR. */
package com.google.android.gms.internal.mlkit_vision_text_common;

import android.graphics.Rect;

public class zzyi {
    public final String text;
    public final Rect box;
    public final float confidence;

    public zzyi(String text, Rect box, float confidence) { this.text = text; this.box = box; this.confidence = confidence; }
}
