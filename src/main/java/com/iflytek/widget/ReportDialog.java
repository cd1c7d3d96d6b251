package com.iflytek.widget;

import android.content.Context;
import android.view.View;

import com.iflytek.uvoice.res.WorksTipDialog;
import com.uvoice.video.R;

// 设置彩铃的确认对话框：确定调用传入的 listener 后关闭
public class ReportDialog extends WorksTipDialog {
    public ReportDialog(Context context, final View.OnClickListener listener, boolean cancelable) {
        super(context, -1, "设置彩铃", "确定将该作品设置为彩铃吗？");
        setCancelable(cancelable);
        findViewById(R.id.dialog_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dismiss();
            }
        });
        View cancel = findViewById(R.id.dialog_cancel);
        cancel.setVisibility(View.VISIBLE);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
