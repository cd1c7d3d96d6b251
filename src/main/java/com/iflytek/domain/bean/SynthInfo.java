package com.iflytek.domain.bean;

import java.io.Serializable;

// What the synth call turns into speech.
public class SynthInfo implements Serializable {
    public String speaker_no;
    public String bgmusic_no;
    public String speaking_rate;
    public String speaking_text;
}
