/*
 * The shorter constructors delegate to the three-argument one, which sets the typeface after the
 * superclass has applied the style.
 */
package com.pridevo.unifi.widget.font;

import android.content.Context;
import android.util.AttributeSet;

/** AppCompatTextView in the app's font chosen by app:fontType. */
public class FontTextView extends androidx.appcompat.widget.AppCompatTextView {
    public FontTextView(Context context) {
        this(context, null);
    }

    public FontTextView(Context context, AttributeSet attrs) {
        // The platform textViewStyle as the default style keeps the usual text look when no style
        // is given.
        this(context, attrs, android.R.attr.textViewStyle);
    }

    public FontTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(FontAttributes.typeface(context, attrs));
    }
}
