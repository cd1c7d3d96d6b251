package com.iflytek.domain.bean;

// The user's own work: its moderation state and synthesis state besides the work itself (parse fills them).
public class UserWorks extends BaseWorks {
    public int sensitive_level;
    public String sensitive_words;
    public int synth_stauts;
}
