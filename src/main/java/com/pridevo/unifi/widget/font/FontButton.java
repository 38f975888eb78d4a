/*
 * The shorter constructors delegate to the three-argument one, which sets the typeface after the
 * superclass has applied the style.
 */
package com.pridevo.unifi.widget.font;

import android.content.Context;
import android.util.AttributeSet;

/** AppCompatButton in the app's font chosen by app:fontType. */
public class FontButton extends androidx.appcompat.widget.AppCompatButton {
    public FontButton(Context context) {
        this(context, null);
    }

    public FontButton(Context context, AttributeSet attrs) {
        // buttonStyle as the default style keeps the usual button look when no style is given.
        this(context, attrs, androidx.appcompat.R.attr.buttonStyle);
    }

    public FontButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(FontAttributes.typeface(context, attrs));
    }
}
