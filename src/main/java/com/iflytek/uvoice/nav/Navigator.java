package com.iflytek.uvoice.nav;

import android.content.Context;
import android.content.Intent;

import com.iflytek.uvoice.res.CommonH5Activity;
import com.uvoice.video.R;

// 页面跳转
public class Navigator {
    /** Opens the server's help page. */
    public static void open(Context context) {
        Intent intent = new Intent(context, CommonH5Activity.class);
        intent.putExtra("link_url", context.getString(R.string.server_url) + "help");
        intent.putExtra("title", "帮助");
        context.startActivity(intent);
    }
}
