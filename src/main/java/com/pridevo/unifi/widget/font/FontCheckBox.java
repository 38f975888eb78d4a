/*
 * The shorter constructors delegate to the three-argument one, which sets the typeface after the
 * superclass has applied the style.
 */
package com.pridevo.unifi.widget.font;

import android.content.Context;
import android.util.AttributeSet;

/** AppCompatCheckBox in the app's font chosen by app:fontType. */
public class FontCheckBox extends androidx.appcompat.widget.AppCompatCheckBox {
    public FontCheckBox(Context context) {
        this(context, null);
    }

    public FontCheckBox(Context context, AttributeSet attrs) {
        // checkboxStyle as the default style keeps the usual check box look when no style is
        // given.
        this(context, attrs, androidx.appcompat.R.attr.checkboxStyle);
    }

    public FontCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setTypeface(FontAttributes.typeface(context, attrs));
    }
}
