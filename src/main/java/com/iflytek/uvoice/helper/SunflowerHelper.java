package com.iflytek.uvoice.helper;

import android.content.Context;

import com.iflytek.common.util.log.Logger;

import java.util.HashMap;

// Stand-in for the analytics SDK (an outside service): events are only logged.
public class SunflowerHelper {
    public static void onEvent(Context context, String eventId) {
        Logger.debug("Sunflower", eventId);
    }

    public static void onEvent(Context context, String eventId, HashMap<String, String> params) {
        Logger.debug("Sunflower", eventId + " " + params);
    }
}
