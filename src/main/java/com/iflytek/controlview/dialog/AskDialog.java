/*
 * Builds a two-button dialog from the common layout with dialog id 0, so an AnimationActivity
 * owner still gets its cancels through BaseDialog. Either button first tells the listener, if one
 * is set, which button was pressed, then dismisses. A dismissal is not a cancel, so button clicks
 * never reach onDialogCancel.
 */
package com.iflytek.controlview.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.iflytek.common.util.StrUtil;
import com.uvoice.video.R;

// A question with two buttons; empty button texts keep 确定 / 取消, an empty message is hidden.
public class AskDialog extends BaseDialog implements View.OnClickListener {
    private OnAskListener listener;

    public AskDialog(Context c, String title, String message, String confirmText, String cancelText,
                     boolean cancelable) {
        super(c, 0);
        setContentView(R.layout.dialog_common);
        setCancelable(cancelable);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        TextView messageText = findViewById(R.id.dialog_message);
        messageText.setText(message);
        messageText.setVisibility(StrUtil.isEmpty(message) ? View.GONE : View.VISIBLE);
        TextView confirm = findViewById(R.id.dialog_confirm);
        TextView cancel = findViewById(R.id.dialog_cancel);
        if (StrUtil.isNotEmpty(confirmText)) {
            confirm.setText(confirmText);
        }
        if (StrUtil.isNotEmpty(cancelText)) {
            cancel.setText(cancelText);
        }
        confirm.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    public void setListener(OnAskListener l) {
        listener = l;
    }

    public void hideCancelButton() {
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Any clicked view other than the confirm button, including the cancel button, counts as
        // cancel.
        if (listener != null && v.getId() == R.id.dialog_confirm) {
            listener.onConfirmClick();
        } else if (listener != null) {
            listener.onCancelClick();
        }
        // Dismisses even with no listener set, so the buttons always close the dialog.
        dismiss();
    }

    public interface OnAskListener {
        void onConfirmClick();

        void onCancelClick();
    }
}
