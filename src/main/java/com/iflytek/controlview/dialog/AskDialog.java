package com.iflytek.controlview.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.iflytek.common.util.StrUtil;
import com.uvoice.video.R;

/** A question with two buttons; empty button texts keep 确定 / 取消, an empty message is hidden. */
public class AskDialog extends BaseDialog {

    private OnAskListener listener;

    public AskDialog(Context c, String title, String message, String confirmText, String cancelText,
                     boolean cancelable) {
        super(c, 0);
        setContentView(R.layout.dialog_common);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        TextView messageText = (TextView) findViewById(R.id.dialog_message);
        if (StrUtil.isEmpty(message)) {
            messageText.setVisibility(View.GONE);
        } else {
            messageText.setText(message);
        }
        TextView confirm = (TextView) findViewById(R.id.dialog_confirm);
        TextView cancel = (TextView) findViewById(R.id.dialog_cancel);
        if (StrUtil.isNotEmpty(confirmText)) {
            confirm.setText(confirmText);
        }
        if (StrUtil.isNotEmpty(cancelText)) {
            cancel.setText(cancelText);
        }
        setCancelable(cancelable);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirmClick();
                }
                dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancelClick();
                }
                dismiss();
            }
        });
    }

    public void setListener(OnAskListener l) {
        listener = l;
    }

    public void hideCancelButton() {
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
    }

    public interface OnAskListener {
        void onConfirmClick();

        void onCancelClick();
    }
}
