/*
 * Maps each zzyc input to a Text.Line, passing the stored Matrix plus two floats that are read
 * from the input itself.
 */
package com.google.mlkit.vision.text;

import android.graphics.Matrix;

import com.google.android.gms.internal.mlkit_vision_text_common.zzt;
import com.google.android.gms.internal.mlkit_vision_text_common.zzyc;

final class zzd implements zzt {
    private final Matrix zza;

    @Override
    public final Object zza(Object value) {
        zzyc line = (zzyc) value;
        return new Text.Line(line, this.zza, line.zzf(), line.zzg());
    }

    zzd(Matrix matrix) {
        this.zza = matrix;
    }
}
