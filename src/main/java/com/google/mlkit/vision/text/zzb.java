/*
 * Maps each zzya input to a Text.Element, and every element built gets the one Matrix stored at
 * construction; input of any other type fails the cast.
 */
package com.google.mlkit.vision.text;

import android.graphics.Matrix;

import com.google.android.gms.internal.mlkit_vision_text_common.zzt;
import com.google.android.gms.internal.mlkit_vision_text_common.zzya;

final class zzb implements zzt {
    private final Matrix zza;

    @Override
    public final Object zza(Object value) {
        return new Text.Element((zzya) value, this.zza);
    }

    zzb(Matrix matrix) {
        this.zza = matrix;
    }
}
