/*
 * Shows a title, a message and a single confirm button that dismisses the dialog; the cancel
 * button in the shared layout is hidden.
 */
package com.iflytek.uvoice.res;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.iflytek.common.util.StrUtil;
import com.iflytek.controlview.dialog.BaseDialog;
import com.uvoice.video.R;

// 提示对话框：标题、文本和确定按钮
public class WorksTipDialog extends BaseDialog {
    public WorksTipDialog(Context context, String text) {
        // A null or empty text falls back to the fixed unsupported-edit message under the fixed
        // title, with dialog id -1.
        this(context, -1, "提示", StrUtil.isNotEmpty(text) ? text : "该类作品暂不支持编辑");
    }

    public WorksTipDialog(Context context, int dialogId, String title, String text) {
        super(context, dialogId);
        setContentView(R.layout.dialog_common);
        findViewById(R.id.dialog_cancel).setVisibility(View.GONE);
        setText(title, text);
        findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Called from the constructor, after setContentView, because it needs both text views to be
     * present.
     */
    protected void setText(String title, String text) {
        ((TextView) findViewById(R.id.dialog_title)).setText(title);
        ((TextView) findViewById(R.id.dialog_message)).setText(text);
    }
}
