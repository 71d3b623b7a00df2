/*
 * Maps each zzxy input to a Text.TextBlock that shares the Matrix stored at construction; the same
 * matrix instance goes to every block this object builds.
 */
package com.google.mlkit.vision.text;

import android.graphics.Matrix;

import com.google.android.gms.internal.mlkit_vision_text_common.zzt;
import com.google.android.gms.internal.mlkit_vision_text_common.zzxy;

final class zzc implements zzt {
    private final Matrix zza;

    @Override
    public final Object zza(Object value) {
        return new Text.TextBlock((zzxy) value, this.zza);
    }

    zzc(Matrix matrix) {
        this.zza = matrix;
    }
}
