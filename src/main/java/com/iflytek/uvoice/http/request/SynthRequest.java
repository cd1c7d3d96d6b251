/*
 * Sends the synth info's fields, the work's name and the mode to synth and parses a SynthResult.
 * Any null field is left out of the body, since post skips null values.
 */
package com.iflytek.uvoice.http.request;

import com.iflytek.domain.bean.SynthInfo;
import com.iflytek.domain.result.CommonResult;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpRequest;
import com.iflytek.uvoice.http.result.SynthResult;

import org.json.JSONObject;

// Turns the synth info's text into audio; mode -1 is the advanced setup's preview voice.
public class SynthRequest extends HttpRequest {
    public SynthRequest(HttpCallback callback, SynthInfo info, String worksName, int mode) {
        super(callback, "synth");
        params.put("speaker_no", info.speaker_no);
        params.put("bgmusic_no", info.bgmusic_no);
        params.put("speaking_rate", info.speaking_rate);
        params.put("speaking_text", info.speaking_text);
        params.put("works_name", worksName);
        // The mode is sent as decimal text, e.g. -1 gives "-1".
        params.put("mode", String.valueOf(mode));
    }

    @Override
    protected CommonResult parse(JSONObject json) {
        return new SynthResult(json);
    }
}
