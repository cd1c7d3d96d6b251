package com.iflytek.uvoice.http.request.user;

import android.text.TextUtils;

import com.iflytek.domain.result.CommonResult;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpRequest;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Map;

// Takes works out of the signed-in user's favourites.
public class UnstoreRequest extends HttpRequest {
    private final ArrayList<String> ids;

    public UnstoreRequest(HttpCallback callback, ArrayList<String> ids) {
        super(callback, "user_favorite_unstore");
        this.ids = ids;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("works_ids", TextUtils.join(",", ids));
    }

    @Override
    protected CommonResult parse(JSONObject json) {
        return new CommonResult();
    }
}
