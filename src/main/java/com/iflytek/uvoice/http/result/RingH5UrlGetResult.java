package com.iflytek.uvoice.http.result;

import com.iflytek.domain.result.CommonResult;

import org.json.JSONObject;

// ring_h5url_get: the ring link once it is ready.
public class RingH5UrlGetResult extends CommonResult {
    public String url;

    public RingH5UrlGetResult(JSONObject json) {
        url = json.optString("url");
    }
}
