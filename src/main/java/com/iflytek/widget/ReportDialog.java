/*
 * Asks the user to confirm setting a work as a ring. The dialog registers itself as its own ask
 * listener: confirm forwards to the caller's click listener and cancel does nothing.
 */
package com.iflytek.widget;

import android.content.Context;
import android.view.View;

import com.iflytek.controlview.dialog.AskDialog;

// 设置彩铃的确认对话框：确定时调用传入的 listener
public class ReportDialog extends AskDialog implements AskDialog.OnAskListener {
    private final View.OnClickListener listener;

    public ReportDialog(Context context, View.OnClickListener listener, boolean cancelable) {
        super(context, "设置彩铃", "确定将该作品设置为彩铃吗？", null, null, cancelable);
        this.listener = listener;
        setListener(this);
    }

    @Override
    public void onConfirmClick() {
        // The listener is called with a null View, so it must not use its argument.
        listener.onClick(null);
    }

    @Override
    public void onCancelClick() {
    }
}
