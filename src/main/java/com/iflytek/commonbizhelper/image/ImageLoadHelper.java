package com.iflytek.commonbizhelper.image;

import android.net.Uri;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.DraweeView;
import com.iflytek.common.util.StrUtil;

public class ImageLoadHelper {
    // Loads a res:///id or http uri through Fresco; an empty uri does nothing.
    public static void loadImage(DraweeView view, String uri) {
        if (StrUtil.isEmpty(uri)) {
            return;
        }
        view.setController(Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(uri))
                .setOldController(view.getController())
                .build());
    }
}
