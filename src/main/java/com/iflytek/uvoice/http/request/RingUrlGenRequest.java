package com.iflytek.uvoice.http.request;

import com.iflytek.domain.result.CommonResult;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.uvoice.http.result.RingH5UrlGenResult;

import org.json.JSONObject;

// Asks for a ring-tone link for a work; the answer's gen_id is then polled.
public class RingUrlGenRequest extends RingRequest {
    public RingUrlGenRequest(HttpCallback callback, String worksId) {
        super(callback, "ring_h5url_gen");
        params.put("works_id", worksId);
    }

    @Override
    protected CommonResult parse(JSONObject json) {
        return new RingH5UrlGenResult(json);
    }
}
