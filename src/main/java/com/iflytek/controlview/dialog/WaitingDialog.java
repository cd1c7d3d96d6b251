package com.iflytek.controlview.dialog;

import android.content.Context;
import android.widget.TextView;

import com.uvoice.video.R;

// A spinner with a text; the back key cancels it, a touch outside only when cancelable.
public class WaitingDialog extends BaseDialog {
    public WaitingDialog(Context c, String text, boolean cancelable, int dialogId) {
        super(c, dialogId);
        setContentView(R.layout.dialog_waiting);
        ((TextView) findViewById(R.id.dialog_message)).setText(text);
        setCanceledOnTouchOutside(cancelable);
    }
}
