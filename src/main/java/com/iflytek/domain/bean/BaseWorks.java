/*
 * Holds a work's server fields, filled by parse through reflection on public fields, so a field is
 * set only when its name matches a JSON key exactly. parse also builds text_portions from the
 * array of that name and sets mHasInfo; the getters only read fields back. type is private and
 * mHasInfo is a boolean, so fill never touches either and both survive a parse.
 */
package com.iflytek.domain.bean;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

// A work as the server describes it. type (not the server's works_type) tells the page which kind it
// is: 1 a sample, 2 or 4 the user's own.
public class BaseWorks implements Serializable {
    public boolean mHasInfo;
    public String works_id, works_name, works_text, speaker_no, speaker_name, speaker_img_url;
    public String bgmusic_no, bgmusic_name, bgmusic_url, audio_url;
    public int works_type, speaker_vip, speaking_rate, scene_no, pay_amount, is_ring;
    public List<TextPortion> text_portions;
    private int type;

    public static class TextPortion implements Serializable {
        public String speaker_name;
        public String speaker_img_url;
        public String text;
    }

    // Fills the fields from the server's JSON; the work then has its full details.
    public void parse(JSONObject o) {
        // Resets every public String and int field; keys absent from the JSON give empty strings
        // and 0 rather than keeping old values.
        fill(this, o);
        JSONArray portions = o.optJSONArray("text_portions");
        // Without the array, text_portions keeps its previous value, so parsing again does not
        // clear earlier portions.
        if (portions != null) {
            text_portions = new ArrayList<TextPortion>();
            for (int i = 0; i < portions.length(); i++) {
                TextPortion portion = new TextPortion();
                fill(portion, portions.optJSONObject(i));
                text_portions.add(portion);
            }
        }
        mHasInfo = true;
    }

    // Sets each public String and int field from the JSON key of the same name.
    public static void fill(Object bean, JSONObject o) {
        try {
            // getFields includes inherited public fields, so a subclass's public fields are filled
            // as well.
            for (Field f : bean.getClass().getFields()) {
                if (f.getType() == String.class) {
                    // optString gives an empty string for a missing key and the text form of a
                    // number.
                    f.set(bean, o.optString(f.getName()));
                } else if (f.getType() == int.class) {
                    // optInt gives 0 when the key is missing.
                    f.setInt(bean, o.optInt(f.getName()));
                }
            }
        } catch (IllegalAccessException e) {
            // The shown callers pass only public fields, which reflection can set, so this is not
            // expected.
            throw new IllegalStateException(e);
        }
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
        // An empty array from the server counts as a single speaker, since the list size is then
        // 0.
        return textPortionSize() > 0;
    }

    public int textPortionSize() {
        // Gives 0 before any parse and when the JSON had no portions.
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
