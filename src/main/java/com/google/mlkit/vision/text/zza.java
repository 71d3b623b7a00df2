/*
 * Maps each zzyi input to a Text.Symbol, giving every result the same Matrix captured at
 * construction; input of any other type fails the cast.
 */
package com.google.mlkit.vision.text;

import android.graphics.Matrix;

import com.google.android.gms.internal.mlkit_vision_text_common.zzt;
import com.google.android.gms.internal.mlkit_vision_text_common.zzyi;

final class zza implements zzt {
    private final Matrix zza;

    @Override
    public final Object zza(Object value) {
        return new Text.Symbol((zzyi) value, this.zza);
    }

    zza(Matrix matrix) {
        this.zza = matrix;
    }
}
