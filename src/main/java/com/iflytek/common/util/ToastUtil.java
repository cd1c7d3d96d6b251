/*
 * Wraps Toast.makeText with the short duration, for either literal text or a string resource id.
 */
package com.iflytek.common.util;

import android.content.Context;
import android.widget.Toast;

public class ToastUtil {
    public static void show(Context c, String text) {
        Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context c, int resId) {
        Toast.makeText(c, resId, Toast.LENGTH_SHORT).show();
    }
}
