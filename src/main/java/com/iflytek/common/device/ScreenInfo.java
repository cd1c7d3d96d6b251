/*
 * Each call reads the context's current display metrics into a new object, with nothing cached, so
 * the values reflect the configuration at the time of the call.
 */
package com.iflytek.common.device;

import android.content.Context;
import android.util.DisplayMetrics;

// The screen's size in pixels.
public class ScreenInfo {
    public int width;
    public int height;

    public static ScreenInfo getInstance(Context c) {
        DisplayMetrics metrics = c.getResources().getDisplayMetrics();
        ScreenInfo info = new ScreenInfo();
        info.width = metrics.widthPixels;
        info.height = metrics.heightPixels;
        return info;
    }
}
