/* Stand-in for ML Kit's InputImage (not served by any registry): a bitmap and its rotation. */
package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

public class InputImage {
    public final Bitmap bitmap;
    public final int rotation;

    InputImage(Bitmap bitmap, int rotation) { this.bitmap = bitmap; this.rotation = rotation; }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) { return new InputImage(bitmap, rotationDegrees); }
}
