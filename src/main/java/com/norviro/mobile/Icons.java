/*
 * Turns private-use controller-button characters in text into inline bitmaps. spans first scans
 * for such a character. Only if it finds one does it copy the text into a SpannableStringBuilder
 * and cover each one with an ImageSpan, whose square bitmap comes from draw. draw picks a pill
 * face or a round face from the character's offset in the range, and label centres bold text on a
 * point for both faces.
 */
package com.norviro.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;

final class Icons {

    // Private-use glyphs U+E100..U+E11F stand for controller buttons
    static boolean is(char c) {
        // Both ends are inclusive, so the range holds 32 codes.
        return c >= 57600 && c <= 57631;
    }

    static CharSequence spans(CharSequence text, float textSize) {
        // This first pass only detects and stops at the first match. Text with no button
        // characters is returned as the same object, with no builder allocated.
        boolean found = false;
        int i = 0;
        while (true) {
            if (i >= text.length()) {
                break;
            }
            if (is(text.charAt(i))) {
                found = true;
                break;
            }
            i++;
        }
        if (!found) {
            return text;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // The icon side is 5% larger than the text size, rounded, with a floor of 8px. textSize 20
        // gives round(21.0) = 21; textSize 5 gives round(5.25) = 5, which is raised to 8.
        int max = Math.max(8, Math.round(textSize * 1.05f));
        for (int index = 0; index < builder.length(); index++) {
            char c = builder.charAt(index);
            if (is(c)) {
                // A new bitmap is drawn for every occurrence, even for repeated characters, and
                // the drawable bounds match that square.
                BitmapDrawable drawable = new BitmapDrawable(null, draw(c, max));
                drawable.setBounds(0, 0, max, max);
                // Each span covers only the one character at index. Setting spans never changes
                // the builder's length, so the loop indices stay valid.
                builder.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return builder;
    }

    static void label(Canvas canvas, String text, float x, float y, float textSize, int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // Shifting by half of ascent plus descent puts the middle of the glyphs, not their
        // baseline, on y. For example, ascent -20 and descent 6 give a baseline of y + 7.
        canvas.drawText(text, x, y - ((fontMetrics.ascent + fontMetrics.descent) / 2.0f), paint);
    }

    static Bitmap draw(char c, int px) {
        Bitmap bitmap = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        float size = px;
        float center = size / 2.0f;
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A vertical gradient from the top edge to the bottom edge; both the pill and the circle
        // use it as their fill.
        fill.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, size, Color.WHITE, -2434342, Shader.TileMode.CLAMP));
        Paint outline = new Paint(Paint.ANTI_ALIAS_FLAG);
        outline.setStyle(Paint.Style.STROKE);
        outline.setColor(-12961222);
        // The stroke scales at 7% of size but never drops below 1.5px. A 21px icon gives 1.47,
        // which is raised to 1.5.
        outline.setStrokeWidth(Math.max(1.5f, size * 0.07f));
        // Offsets below 16 take the L1/R1 family of pill labels, and offsets 16 and up take the
        // LB/RB family.
        int code = c - 57600;
        if (code == 4 || code == 5 || code == 20 || code == 21 || code == 6 || code == 7 || code == 22 || code == 23) {
            // Shoulder buttons and triggers: a rounded pill with a text label
            boolean trigger = code == 6 || code == 7 || code == 22 || code == 23;
            // Trigger offsets get a taller pill, 86% of the icon instead of 62%, and rounder top
            // corners.
            float height = (trigger ? 0.86f : 0.62f) * size;
            float halfWidth = (size * 0.98f) / 2.0f;
            float halfHeight = height / 2.0f;
            RectF rectF = new RectF(center - halfWidth, center - halfHeight, halfWidth + center, center + halfHeight);
            float topRadius = (trigger ? 0.5f : 0.35f) * height;
            float bottomRadius = 0.22f * height;
            Path path = new Path();
            // Radii come as x,y pairs in corner order top-left, top-right, bottom-right,
            // bottom-left. The two top corners use topRadius and the two bottom corners use the
            // smaller bottomRadius.
            path.addRoundRect(rectF, new float[]{topRadius, topRadius, topRadius, topRadius, bottomRadius, bottomRadius, bottomRadius, bottomRadius}, Path.Direction.CW);
            canvas.drawPath(path, fill);
            canvas.drawPath(path, outline);
            String[] psNames = {"L1", "R1", "L2", "R2"};
            String[] xboxNames = {"LB", "RB", "LT", "RT"};
            // The label index is the char minus its group base. Offset 6 gives 57606 - 57604 = 2,
            // which is L2; offset 21 gives 57621 - 57620 = 1, which is RB. The text sits 3% of the
            // pill height below centre.
            label(canvas, code < 16 ? psNames[c - 57604] : xboxNames[c - 57620], center, center + (height * 0.03f), height * (trigger ? 0.5f : 0.62f), -15000805);
        } else {
            // Every offset that is not a pill gets the round face. Offsets with no matching branch
            // below, such as 10 to 15, end up as a plain outlined circle with no symbol.
            float radius = 0.47f * size;
            canvas.drawCircle(center, center, radius, fill);
            canvas.drawCircle(center, center, radius, outline);
            Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
            ring.setStyle(Paint.Style.STROKE);
            ring.setColor(Color.argb(0, 0, 0, 0));
            ring.setStrokeWidth(Math.max(0.6f, size * 0.03f));
            canvas.drawCircle(center, center, radius * 0.86f, ring);
            // arm is the half-extent of each inner symbol, 20% of the icon; a 21px icon gives
            // 4.2px.
            float arm = 0.2f * size;
            Paint glyph = new Paint(Paint.ANTI_ALIAS_FLAG);
            glyph.setStyle(Paint.Style.STROKE);
            glyph.setStrokeWidth(Math.max(1.0f, size * 0.085f));
            glyph.setStrokeCap(Paint.Cap.ROUND);
            glyph.setStrokeJoin(Paint.Join.ROUND);
            if (code == 0) {
                glyph.setColor(-15000805);
                float low = center - arm;
                float high = center + arm;
                // Two diagonals through the centre form the cross.
                canvas.drawLine(low, low, high, high, glyph);
                canvas.drawLine(high, low, low, high, glyph);
            } else if (code == 1) {
                glyph.setColor(-15000805);
                canvas.drawCircle(center, center, arm * 1.05f, glyph);
            } else if (code == 2) {
                glyph.setColor(-15000805);
                float half = arm * 0.95f;
                canvas.drawRect(center - half, center - half, center + half, center + half, glyph);
            } else if (code == 3) {
                glyph.setColor(-15000805);
                Path triangle = new Path();
                // The apex sits 1.1 arm above centre, and the base corners sit 1.1 arm to either
                // side and 0.8 arm below.
                triangle.moveTo(center, center - (1.1f * arm));
                triangle.lineTo((1.1f * arm) + center, center + (arm * 0.8f));
                triangle.lineTo(center - (1.1f * arm), center + (arm * 0.8f));
                triangle.close();
                canvas.drawPath(triangle, glyph);
            } else if (code == 8) {
                // Two-letter stick labels use 40% of the icon, smaller than the 56% used for the
                // single-letter buttons, so both characters fit inside the circle.
                label(canvas, "L3", center, center, size * 0.4f, -15000805);
            } else if (code == 9) {
                label(canvas, "R3", center, center, size * 0.4f, -15000805);
            } else if (code == 24) {
                label(canvas, "LS", center, center, size * 0.4f, -15000805);
            } else if (code == 25) {
                label(canvas, "RS", center, center, size * 0.4f, -15000805);
            } else if (code == 16) {
                label(canvas, "A", center, center, 0.56f * size, -15000805);
            } else if (code == 17) {
                label(canvas, "B", center, center, 0.56f * size, -15000805);
            } else if (code == 18) {
                label(canvas, "X", center, center, 0.56f * size, -15000805);
            } else if (code == 19) {
                label(canvas, "Y", center, center, size * 0.56f, -15000805);
            }
        }
        return bitmap;
    }
}
