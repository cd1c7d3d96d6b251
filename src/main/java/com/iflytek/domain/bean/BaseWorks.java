package com.iflytek.domain.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

// A work as the server describes it. type (not the server's works_type) tells the page which kind it
// is: 1 a sample, 2 or 4 the user's own.
public class BaseWorks implements Serializable {
    public boolean mHasInfo;

    public String works_id;

    public String works_name;

    public String works_text;

    public int works_type;

    public String speaker_no;

    public String speaker_name;

    public String speaker_img_url;

    public int speaker_vip;

    public int speaking_rate;

    public String bgmusic_no;

    public String bgmusic_name;

    public String bgmusic_url;

    public String audio_url;

    public int scene_no;

    public int pay_amount;

    public int is_ring;

    public List<TextPortion> text_portions;

    private int type;

    public static class TextPortion implements Serializable {
        public String speaker_name;

        public String speaker_img_url;

        public String text;
    }

    // Fills the fields from the server's JSON; the work then has its full details.
    public void parse(JSONObject o) {
        works_id = o.optString("works_id");
        works_name = o.optString("works_name");
        works_text = o.optString("works_text");
        works_type = o.optInt("works_type");
        speaker_no = o.optString("speaker_no");
        speaker_name = o.optString("speaker_name");
        speaker_img_url = o.optString("speaker_img_url");
        speaker_vip = o.optInt("speaker_vip");
        speaking_rate = o.optInt("speaking_rate");
        bgmusic_no = o.optString("bgmusic_no");
        bgmusic_name = o.optString("bgmusic_name");
        bgmusic_url = o.optString("bgmusic_url");
        audio_url = o.optString("audio_url");
        scene_no = o.optInt("scene_no");
        pay_amount = o.optInt("pay_amount");
        is_ring = o.optInt("is_ring");
        JSONArray portions = o.optJSONArray("text_portions");
        if (portions != null) {
            text_portions = new ArrayList<TextPortion>();
            for (int i = 0; i < portions.length(); i++) {
                JSONObject p = portions.optJSONObject(i);
                TextPortion portion = new TextPortion();
                portion.speaker_name = p.optString("speaker_name");
                portion.speaker_img_url = p.optString("speaker_img_url");
                portion.text = p.optString("text");
                text_portions.add(portion);
            }
        }
        mHasInfo = true;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getWorksType() {
        return works_type;
    }

    public String getWorksId() {
        return works_id;
    }

    public void setWorksId(String worksId) {
        works_id = worksId;
    }

    public String getWorksName() {
        return works_name;
    }

    public String getWorksText() {
        return works_text;
    }

    public boolean hasMultiSpeaker() {
        return textPortionSize() > 0;
    }

    public int textPortionSize() {
        return text_portions == null ? 0 : text_portions.size();
    }

    public List<TextPortion> getTextPortions() {
        return text_portions;
    }

    public int getPayAmount() {
        return pay_amount;
    }

    public String getAudioUrl() {
        return audio_url;
    }

    public String getSpeakerName() {
        return speaker_name;
    }

    public String getSpeakerImgUrl() {
        return speaker_img_url;
    }

    public String getSpeakerNo() {
        return speaker_no;
    }

    public int getSpeakerVip() {
        return speaker_vip;
    }

    public int getSpeakerRate() {
        return speaking_rate;
    }

    public String getBgMusicNo() {
        return bgmusic_no;
    }

    public String getBgMusicName() {
        return bgmusic_name;
    }

    public String getBgMusicAudioUrl() {
        return bgmusic_url;
    }

    public int getSceneNo() {
        return scene_no;
    }

    public int getIsRing() {
        return is_ring;
    }
}
