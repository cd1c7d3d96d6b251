/*
 * Tags a title-less dialog with an id its owner can read back with getDialogId. When the context
 * is an AnimationActivity, the dialog's cancel is routed to that activity's onDialogCancel.
 */
package com.iflytek.controlview.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Window;

import com.iflytek.commonactivity.AnimationActivity;

// A dialog with an id; its cancel goes to the AnimationActivity that shows it.
public class BaseDialog extends Dialog {
    private final int dialogId;

    public BaseDialog(Context context, int dialogId) {
        super(context);
        this.dialogId = dialogId;
        // Android requires this before setContentView, and subclasses satisfy that because the
        // super constructor runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (context instanceof AnimationActivity) {
            final AnimationActivity activity = (AnimationActivity) context;
            setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    activity.onDialogCancel(dialog);
                }
            });
        }
    }

    public int getDialogId() {
        return dialogId;
    }
}
