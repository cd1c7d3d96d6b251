/*
 * The help address is server_url with "help" appended, opened in CommonH5Activity under a fixed
 * title.
 */
package com.iflytek.uvoice.nav;

import android.content.Context;
import android.content.Intent;

import com.iflytek.uvoice.res.CommonH5Activity;
import com.uvoice.video.R;

// 页面跳转：open 打开服务器的帮助页
public class Navigator {
    public static void open(Context context) {
        context.startActivity(new Intent(context, CommonH5Activity.class).putExtra("title", "帮助")
                .putExtra("link_url", context.getString(R.string.server_url) + "help"));
    }
}
