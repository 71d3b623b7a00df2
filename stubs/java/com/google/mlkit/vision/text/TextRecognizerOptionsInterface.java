/* Stand-in for ML Kit text recognition (not served by any registry): which script a recognizer reads, as a tesseract language. */
package com.google.mlkit.vision.text;

public interface TextRecognizerOptionsInterface {
    /** The tesseract language that reads this script. */
    String lang();
}
