/* Stand-in for ML Kit's japanese options (not served by any registry): read with tesseract's jpn. */
package com.google.mlkit.vision.text.japanese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class JapaneseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    public String lang() { return "jpn"; }

    public static class Builder {
        public JapaneseTextRecognizerOptions build() { return new JapaneseTextRecognizerOptions(); }
    }
}
