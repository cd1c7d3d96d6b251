/*
 * Hands a work to the system share chooser as a plain-text ACTION_SEND. The subject is the work's
 * name, and the text is the name, one space, then its audio URL.
 */
package com.iflytek.uvoice.share;

import android.content.Context;
import android.content.Intent;

import com.iflytek.domain.bean.BaseWorks;

// 分享：作品名和音频链接交给系统分享面板
public class ShareDialog {
    private final Context context;

    private final BaseWorks works;

    public ShareDialog(Context context, BaseWorks works) {
        this.context = context;
        this.works = works;
    }

    public void show() {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, works.getWorksName())
                .putExtra(Intent.EXTRA_TEXT, works.getWorksName() + " " + works.getAudioUrl());
        // createChooser makes the system show its picker each time instead of going straight to a
        // default app.
        context.startActivity(Intent.createChooser(send, "分享"));
    }
}
