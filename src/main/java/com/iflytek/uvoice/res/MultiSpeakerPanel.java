package com.iflytek.uvoice.res;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.domain.bean.BaseWorks;
import com.uvoice.video.R;

// 多主播面板：每段文本一行（主播名 + 文本）；播放时按进度比例高亮一行
public class MultiSpeakerPanel extends PlayerPanel {
    private final LinearLayout rows;

    public MultiSpeakerPanel(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.works_panel_multi, null);
        rows = (LinearLayout) view.findViewById(R.id.panel_rows);
    }

    @Override
    public void bind(BaseWorks works) {
        rows.removeAllViews();
        if (works.getTextPortions() == null) {
            return;
        }
        LayoutInflater inflater = LayoutInflater.from(view.getContext());
        for (BaseWorks.TextPortion portion : works.getTextPortions()) {
            View row = inflater.inflate(R.layout.works_panel_row, rows, false);
            ((TextView) row.findViewById(R.id.row_speaker)).setText(portion.speaker_name);
            ((TextView) row.findViewById(R.id.row_text)).setText(portion.text);
            rows.addView(row);
        }
    }

    @Override
    public void onProgress(int cur, int total) {
        if (total > 0) {
            highlight(Math.min(rows.getChildCount() - 1, (int) ((long) cur * rows.getChildCount() / total)));
        }
    }

    @Override
    public void onPlayComplete() {
        highlight(-1);
    }

    @Override
    public void onPlayError() {
        highlight(-1);
    }

    private void highlight(int index) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView text = (TextView) rows.getChildAt(i).findViewById(R.id.row_text);
            text.setTextColor(i == index ? Color.parseColor("#38a9f7") : Color.parseColor("#333333"));
        }
    }
}
