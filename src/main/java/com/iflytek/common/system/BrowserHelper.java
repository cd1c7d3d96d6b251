/*
 * Opens a URL string with a view intent. A device with no app to handle the intent gets a short
 * toast instead of a crash.
 */
package com.iflytek.common.system;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.iflytek.common.util.ToastUtil;
import com.uvoice.video.R;

public class BrowserHelper {
    // Opens the url in the system browser.
    public static void openUrl(Context c, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Android requires the new-task flag to start an activity from a non-activity context, and
        // throws without it.
        if (!(c instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            c.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastUtil.show(c, R.string.common_no_browser);
        }
    }
}
