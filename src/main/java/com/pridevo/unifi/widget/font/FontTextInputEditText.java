/*
 * The shorter constructors delegate to the three-argument one, which sets the typeface after the
 * superclass has applied the style.
 */
package com.pridevo.unifi.widget.font;

import android.content.Context;
import android.util.AttributeSet;

/** TextInputEditText in the app's font chosen by app:fontType. */
public class FontTextInputEditText extends com.google.android.material.textfield.TextInputEditText {
    public FontTextInputEditText(Context context) {
        this(context, null);
    }

    public FontTextInputEditText(Context context, AttributeSet attrs) {
        // editTextStyle as the default style keeps the usual text field look when no style is
        // given.
        this(context, attrs, androidx.appcompat.R.attr.editTextStyle);
    }

    public FontTextInputEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(FontAttributes.typeface(context, attrs));
    }
}
