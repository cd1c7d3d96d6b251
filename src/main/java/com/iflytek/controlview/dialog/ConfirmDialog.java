/*
 * Passes null button texts so the layout's own labels stay, and adapts OnConfirmListener onto
 * AskDialog's listener by forwarding each click.
 */
package com.iflytek.controlview.dialog;

import android.content.Context;

// Title, content, confirm and cancel: an AskDialog with its own listener type.
public class ConfirmDialog extends AskDialog {
    public ConfirmDialog(Context c, String title, String content, boolean cancelable) {
        super(c, title, content, null, null, cancelable);
    }

    public void setListener(final OnConfirmListener l) {
        setListener(new OnAskListener() {
            @Override
            public void onConfirmClick() {
                // l must not be null, because each click calls it without a check.
                l.onConfirm();
            }

            @Override
            public void onCancelClick() {
                l.onCancel();
            }
        });
    }

    public interface OnConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
