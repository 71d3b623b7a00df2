/* Stand-in for ML Kit's chinese options (not served by any registry): read with tesseract's chi_sim. */
package com.google.mlkit.vision.text.chinese;

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface;

public class ChineseTextRecognizerOptions implements TextRecognizerOptionsInterface {
    public String lang() { return "chi_sim"; }

    public static class Builder {
        public ChineseTextRecognizerOptions build() { return new ChineseTextRecognizerOptions(); }
    }
}
