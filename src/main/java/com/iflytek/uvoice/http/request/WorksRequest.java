package com.iflytek.uvoice.http.request;

import com.iflytek.domain.result.CommonResult;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpRequest;
import com.iflytek.uvoice.http.result.WorksQryResult;

import org.json.JSONObject;

import java.util.Map;

// A sample's details.
public class WorksRequest extends HttpRequest {
    private final String worksId;

    public WorksRequest(HttpCallback callback, String worksId) {
        super(callback, "works_qry");
        this.worksId = worksId;
    }

    @Override
    protected void addParams(Map<String, String> params) {
        params.put("works_id", worksId);
    }

    @Override
    protected CommonResult parse(JSONObject json) {
        return new WorksQryResult(json);
    }
}
