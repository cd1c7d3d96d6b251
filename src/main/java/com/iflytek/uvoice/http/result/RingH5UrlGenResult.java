package com.iflytek.uvoice.http.result;

import com.iflytek.domain.result.CommonResult;

import org.json.JSONObject;

// ring_h5url_gen: the id under which the ring link is being made.
public class RingH5UrlGenResult extends CommonResult {
    public String gen_id;

    public RingH5UrlGenResult(JSONObject json) {
        gen_id = json.optString("gen_id");
    }
}
