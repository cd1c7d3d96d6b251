package com.iflytek.uvoice.http.result;

import com.iflytek.domain.result.CommonResult;

import org.json.JSONObject;

// synth: where the synthesized audio is, and the new work's id.
public class SynthResult extends CommonResult {
    public String audio_url;
    public String works_id;

    public SynthResult(JSONObject json) {
        audio_url = json.optString("audio_url");
        works_id = json.optString("works_id");
    }
}
