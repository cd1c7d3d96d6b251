/*
 * Opens a named preferences store in private mode, and the same name yields the same store.
 */
package com.iflytek.common.util;

import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtil {
    public static SharedPreferences getPreferences(Context c, String name) {
        return c.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
