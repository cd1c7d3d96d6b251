package com.iflytek.controlview.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.uvoice.video.R;

/** Title, content, confirm and cancel. */
public class ConfirmDialog extends BaseDialog {

    private OnConfirmListener listener;

    public ConfirmDialog(Context c, String title, String content, boolean cancelable) {
        super(c, 0);
        setContentView(R.layout.dialog_common);
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_message)).setText(content);
        setCancelable(cancelable);
        findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onConfirm();
                }
                dismiss();
            }
        });
        findViewById(R.id.dialog_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
                dismiss();
            }
        });
    }

    public void setListener(OnConfirmListener l) {
        listener = l;
    }

    public interface OnConfirmListener {
        void onConfirm();

        void onCancel();
    }
}
