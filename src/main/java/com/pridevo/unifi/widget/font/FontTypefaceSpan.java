/*
 * Lets a range of text use a typeface other than the view's; both paint callbacks go through one
 * helper.
 */
package com.pridevo.unifi.widget.font;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

/** Draws the spanned text in the given typeface (unchanged when it is null). */
public class FontTypefaceSpan extends MetricAffectingSpan {
    private final Typeface typeface;

    public FontTypefaceSpan(Typeface typeface) {
        this.typeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint paint) {
        apply(paint);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        // Measuring uses the same typeface as drawing, so line breaks and widths match the glyphs
        // that are drawn.
        apply(paint);
    }

    private void apply(TextPaint paint) {
        if (typeface != null) {
            paint.setTypeface(typeface);
        }
    }
}
