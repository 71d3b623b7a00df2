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
        // Both floats are read before the constructor runs and are passed as plain arguments
        // alongside the object they came from.
        float first = line.zzf();
        float second = line.zzg();
        Matrix matrix = this.zza;
        return new Text.Line(line, matrix, first, second);
    }

    zzd(Matrix matrix) {
        super();
        this.zza = matrix;
    }
}
