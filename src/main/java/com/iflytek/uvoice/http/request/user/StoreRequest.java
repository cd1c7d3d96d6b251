package com.iflytek.uvoice.http.request.user;

import com.iflytek.domain.result.CommonResult;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpRequest;

import org.json.JSONObject;

import java.util.Map;

// Stores (favourites) a sample for the signed-in user.
public class StoreRequest extends HttpRequest {
    private final String worksId;

    public StoreRequest(HttpCallback callback, String worksId) {
        super(callback, "user_favorite_store");
        this.worksId = worksId;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("works_id", worksId);
    }

    @Override
    protected CommonResult parse(JSONObject json) {
        return new CommonResult();
    }
}
