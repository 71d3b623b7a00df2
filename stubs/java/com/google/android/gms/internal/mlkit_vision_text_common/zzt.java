/* Stand-in for ML Kit text recognition (not served by any registry): maps one raw result to its Text part. */
package com.google.android.gms.internal.mlkit_vision_text_common;

public interface zzt {
    Object zza(Object value);
}
