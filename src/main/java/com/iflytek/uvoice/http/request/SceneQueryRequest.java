/*
 * Sends the scene number as decimal text, e.g. 12 gives "12", to scene_qry2; the answer becomes a
 * SceneQry2Result whose scene is null when the answer lacks one.
 */
package com.iflytek.uvoice.http.request;

import com.iflytek.domain.result.CommonResult;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.uvoice.http.result.SceneQry2Result;

import org.json.JSONObject;

// One scene by its number.
public class SceneQueryRequest extends SceneRequest {
    public SceneQueryRequest(HttpCallback callback, int sceneNo) {
        super(callback, "scene_qry2");
        params.put("scene_no", String.valueOf(sceneNo));
    }

    @Override
    protected CommonResult parse(JSONObject json) {
        return new SceneQry2Result(json);
    }
}
