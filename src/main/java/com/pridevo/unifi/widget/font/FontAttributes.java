/*
 * Reads app:fontType from a font widget's attributes and maps it to a typeface through FontUtils.
 * Each font widget constructor calls it.
 */
package com.pridevo.unifi.widget.font;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.pridevo.unifi.R;
import com.pridevo.unifi.utils.FontUtils;

/** The typeface the font widgets take from their app:fontType attribute (regular when unset). */
final class FontAttributes {
    private FontAttributes() {
    }

    static Typeface typeface(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.FontView);
        int fontType = array.getInt(R.styleable.FontView_fontType, 0);
        // The array is recycled once the int is read, because the value is no longer needed after
        // that.
        array.recycle();
        return FontUtils.getFontTypeface(context, fontType);
    }
}
