/*
 * Converts dp values to pixels for the indicator widgets.
 */
package com.pridevo.unifi.widget.magicindicator.buildins;

import android.content.Context;

public final class DensityUtil {
    private DensityUtil() {
    }

    /** dp to whole pixels, rounded. */
    public static int dip2px(Context context, double dpValue) {
        // Adding 0.5 before truncating rounds: 3 dp at density 1.5 is 4.5, plus 0.5 gives 5.
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5);
    }
}
