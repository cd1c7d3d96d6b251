/*
 * showTips either shows this dialog with a reason or, for any level other than 1, calls the
 * listener at once and shows nothing. When the dialog is shown the listener is not called here.
 */
package com.iflytek.uvoice.helper;

import android.content.Context;

import com.iflytek.common.util.StrUtil;
import com.iflytek.uvoice.res.WorksTipDialog;

// 敏感内容检查：sensitive_level 1 显示提示（对话框 id 10，可取消），否则立即放行
public class SensitiveDialog extends WorksTipDialog {
    /**
     * The second argument is never read.
     */
    public SensitiveDialog(Context context, Object unused) {
        super(context, 10, null, null);
    }

    /** type 0 is an export, 1 a share; the listener gets isexport = (type == 0). */
    public void showTips(String title, String text, int sensitiveLevel, String sensitiveWords, int type,
            Listener listener) {
        if (sensitiveLevel == 1) {
            // Names the flagged words when there are any, otherwise gives a general failed-review
            // message.
            setText(title, StrUtil.isNotEmpty(sensitiveWords) ? "作品包含敏感词：" + sensitiveWords : "作品内容未通过审核");
            show();
        } else {
            listener.onConfirm(type == 0);
        }
    }

    public void dismissTips() {
        dismiss();
    }

    public interface Listener {
        void onConfirm(boolean isexport);
    }
}
