package com.iflytek.domain.bean;

import org.json.JSONObject;

// The user's own work: its moderation state and synthesis state besides the work itself.
public class UserWorks extends BaseWorks {
    public int sensitive_level;

    public String sensitive_words;

    public int synth_stauts;

    @Override
    public void parse(JSONObject o) {
        super.parse(o);
        sensitive_level = o.optInt("sensitive_level");
        sensitive_words = o.optString("sensitive_words");
        synth_stauts = o.optInt("synth_stauts");
    }
}
