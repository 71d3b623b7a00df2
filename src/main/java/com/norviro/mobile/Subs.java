/*
 * The line filters applied to what the OCR reads: txt tells text from noise, ok tells whether a
 * text line is worth translating rather than stray marks read around it.
 */
package com.norviro.mobile;

final class Subs {
    /** Text, not noise: at least two letters in any script. */
    static boolean txt(String s) {
        if (s == null) return false;
        int letters = 0;
        for (int i = 0; i < s.length() && letters < 2; i = s.offsetByCodePoints(i, 1))
            if (Character.isLetter(s.codePointAt(i))) letters++;
        return letters >= 2;
    }

    /** A readable line: letters make up at least half of what is not white space. */
    static boolean ok(String s) {
        if (s == null) return false;
        int letters = 0, marks = 0;
        for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1)) {
            int c = s.codePointAt(i);
            if (Character.isLetter(c)) letters++;
            else if (!Character.isWhitespace(c)) marks++;
        }
        return letters > 0 && letters >= marks;
    }
}
