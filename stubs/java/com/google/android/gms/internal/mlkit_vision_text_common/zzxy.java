/* Stand-in for ML Kit text recognition (not served by any registry): one recognized block and its lines. */
package com.google.android.gms.internal.mlkit_vision_text_common;

import android.graphics.Rect;
import java.util.List;

public class zzxy {
    public final String text;
    public final Rect box;
    public final List<zzyc> lines;

    public zzxy(String text, Rect box, List<zzyc> lines) { this.text = text; this.box = box; this.lines = lines; }
}
