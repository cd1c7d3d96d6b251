/*
 * Converts dp to pixels, rounding to the nearest pixel: 10 dp at density 1.5 gives 15.
 */
package com.iflytek.common.util;

import android.content.Context;

public class DensityUtil {
    public static int dpToPx(float dp, Context c) {
        return (int) (dp * c.getResources().getDisplayMetrics().density + 0.5f);
    }
}
