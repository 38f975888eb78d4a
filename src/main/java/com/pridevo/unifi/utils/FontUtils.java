/*
 * Applies one of a few bundled typefaces to text views, loading each style's font from assets once
 * and caching it by style code. The two tree walkers recurse through nested view groups and set
 * the typeface, and in one case a pixel text size, on every TextView they reach. Both go through
 * getFontTypeface, so every caller shares the same cache.
 */
package com.pridevo.unifi.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FontUtils {
    /**
     * Keyed by style code; each unknown code gets its own entry even though all of them load the
     * regular font. The initial capacity is five, and the array grows as needed.
     */
    private static final SparseArray<Typeface> typefaceCache = new SparseArray<>(5);

    public static void changeFontInViewGroup(ViewGroup viewGroup, int typefaceStyle) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childView = viewGroup.getChildAt(i);
            // Subclasses of TextView also match here, and since a TextView is not a ViewGroup
            // nothing below it is visited.
            if (TextView.class.isAssignableFrom(childView.getClass())) {
                ((TextView) childView).setTypeface(getFontTypeface(viewGroup.getContext(), typefaceStyle));
            } else if (ViewGroup.class.isAssignableFrom(childView.getClass())) {
                changeFontInViewGroup((ViewGroup) viewGroup.getChildAt(i), typefaceStyle);
            }
        }
    }

    public static void changeFontTypeAndSizeInViewGroup(ViewGroup viewGroup, int typefaceStyle, int textSizeResource) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View childView = viewGroup.getChildAt(i);
            if (TextView.class.isAssignableFrom(childView.getClass())) {
                ((TextView) childView).setTypeface(getFontTypeface(viewGroup.getContext(), typefaceStyle));
                ((TextView) childView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
                        childView.getResources().getDimensionPixelSize(textSizeResource));
            } else if (ViewGroup.class.isAssignableFrom(childView.getClass())) {
                changeFontTypeAndSizeInViewGroup((ViewGroup) viewGroup.getChildAt(i), typefaceStyle, textSizeResource);
            }
        }
    }

    public static Typeface getFontTypeface(Context context, int typefaceStyle) {
        Typeface foundTypeface = typefaceCache.get(typefaceStyle);
        // Null means the style is not loaded yet; storing the result lets later calls for the same
        // code skip the asset read.
        if (foundTypeface == null) {
            foundTypeface = loadFont(context, typefaceStyle);
            typefaceCache.put(typefaceStyle, foundTypeface);
        }
        return foundTypeface;
    }

    // Maps the app's font style codes to the bundled font assets
    private static Typeface loadFont(Context context, int typefaceStyle) {
        // Codes 1 to 4 choose light, medium, thin and bold; any other value, including 0 or a
        // negative number, falls back to regular.
        switch (typefaceStyle) {
            case 1:
                return Typeface.createFromAsset(context.getAssets(), "fonts/SF-UI-Display-Light.otf");
            case 2:
                return Typeface.createFromAsset(context.getAssets(), "fonts/SF-UI-Display-Medium.otf");
            case 3:
                return Typeface.createFromAsset(context.getAssets(), "fonts/SF-UI-Display-Thin.otf");
            case 4:
                return Typeface.createFromAsset(context.getAssets(), "fonts/SF-UI-Display-Bold.otf");
            default:
                return Typeface.createFromAsset(context.getAssets(), "fonts/SF-UI-Display-Regular.otf");
        }
    }
}
