/*
 * Lists a work's text portions as one "speaker：text" row each and colours at most one row while
 * audio plays. bind rebuilds the rows and clears the colour, onProgress maps the played fraction
 * onto a row, and completion or error returns every row to the plain colour.
 */
package com.iflytek.uvoice.res;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iflytek.domain.bean.BaseWorks;
import com.uvoice.video.R;

// 多主播面板：每段文本一行（主播名：文本）；播放时按进度比例高亮一行
public class MultiSpeakerPanel extends PlayerPanel {
    private final LinearLayout rows;

    public MultiSpeakerPanel(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.works_panel_multi, null);
        rows = view.findViewById(R.id.panel_rows);
    }

    @Override
    public void bind(BaseWorks works) {
        // Rows from an earlier bind are dropped first, so binding another work never mixes in old
        // portions.
        rows.removeAllViews();
        if (works.getTextPortions() != null) {
            for (BaseWorks.TextPortion portion : works.getTextPortions()) {
                TextView row = new TextView(rows.getContext());
                row.setText(portion.speaker_name + "：" + portion.text);
                row.setPadding(0, 0, 0, 24);
                rows.addView(row);
            }
        }
        // A fresh bind starts with every row in the plain colour.
        onPlayComplete();
    }

    @Override
    public void onProgress(int cur, int total) {
        if (total > 0) {
            // The long product keeps cur times the row count from overflowing; with 4 rows, cur 30
            // of 100 gives row 1, cur past total is capped at the last row, and with no rows the
            // index is -1, so nothing is coloured.
            highlight(Math.min(rows.getChildCount() - 1, (int) ((long) cur * rows.getChildCount() / total)));
        }
    }

    @Override
    public void onPlayComplete() {
        highlight(-1);
    }

    private void highlight(int index) {
        for (int i = 0; i < rows.getChildCount(); i++) {
            ((TextView) rows.getChildAt(i)).setTextColor(i == index ? 0xff38a9f7 : 0xff333333);
        }
    }
}
