package com.iflytek.uvoice.http.request;

import com.iflytek.domain.result.CommonResult;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.uvoice.http.result.RingH5UrlGetResult;

import org.json.JSONObject;

// Polls a ring-tone link; it fails until the link is ready.
public class RingUrlGetRequest extends RingRequest {
    public RingUrlGetRequest(HttpCallback callback, String genId) {
        super(callback, "ring_h5url_get");
        params.put("gen_id", genId);
    }

    @Override
    protected CommonResult parse(JSONObject json) {
        return new RingH5UrlGetResult(json);
    }
}
