/*
 * Shows one speaker's avatar, name and the work's text in the single-speaker layout. The text
 * first goes through TextHelper.replaceAll with a pattern for bracketed "sd" tags followed by
 * digits. bind looks every view up again on each call, so the same panel can be bound to another
 * work.
 */
package com.iflytek.uvoice.res;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.TextView;

import com.iflytek.commonbizhelper.TextHelper;
import com.iflytek.commonbizhelper.image.ImageLoadHelper;
import com.iflytek.domain.bean.BaseWorks;
import com.uvoice.video.R;

// 单主播面板：主播头像、名字和文本
public class SingleSpeakerPanel extends PlayerPanel {
    public SingleSpeakerPanel(Context context) {
        view = LayoutInflater.from(context).inflate(R.layout.works_panel_single, null);
    }

    @Override
    public void bind(BaseWorks works) {
        ImageLoadHelper.loadImage(view.findViewById(R.id.panel_speaker_img),
                works.getSpeakerImgUrl());
        ((TextView) view.findViewById(R.id.panel_speaker_name)).setText(works.getSpeakerName());
        ((TextView) view.findViewById(R.id.panel_text)).setText(TextHelper.replaceAll(works.getWorksText(), "\\[sd([0-9]+)\\]"));
    }
}
