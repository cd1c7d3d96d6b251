/*
 * Base for the play page's middle panel: subclasses set view and fill it in bind; the play hooks
 * do nothing by default, and an error counts as completion.
 */
package com.iflytek.uvoice.res;

import android.view.View;

import com.iflytek.domain.bean.BaseWorks;

// 播放页中部的面板：显示作品内容，跟随播放进度
public abstract class PlayerPanel {
    protected View view;

    public View getView() {
        return view;
    }

    public abstract void bind(BaseWorks works);

    public void onProgress(int cur, int total) {
    }

    public void onPlayStart() {
    }

    public void onPlayComplete() {
    }

    public void onPlayError() {
        onPlayComplete();
    }
}
