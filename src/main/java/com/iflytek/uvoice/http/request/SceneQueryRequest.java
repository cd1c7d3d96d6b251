package com.iflytek.uvoice.http.request;

import com.iflytek.domain.result.CommonResult;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.uvoice.http.result.SceneQry2Result;

import org.json.JSONObject;

import java.util.Map;

// One scene by its number.
public class SceneQueryRequest extends SceneRequest {
    private final int sceneNo;

    public SceneQueryRequest(HttpCallback callback, int sceneNo) {
        super(callback, "scene_qry2");
        this.sceneNo = sceneNo;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("scene_no", String.valueOf(sceneNo));
    }

    @Override
    protected CommonResult parse(JSONObject json) {
        return new SceneQry2Result(json);
    }
}
