/*
 * Builds a Scene from the answer's scene object through BaseWorks.fill; with no such object, as on
 * errors, scene stays null.
 */
package com.iflytek.uvoice.http.result;

import com.iflytek.domain.bean.BaseWorks;
import com.iflytek.domain.bean.Scene;
import com.iflytek.domain.result.CommonResult;

import org.json.JSONObject;

// scene_qry2: one scene.
public class SceneQry2Result extends CommonResult {
    public Scene scene;

    public SceneQry2Result(JSONObject json) {
        JSONObject o = json.optJSONObject("scene");
        if (o != null) {
            scene = new Scene();
            BaseWorks.fill(scene, o);
        }
    }
}
