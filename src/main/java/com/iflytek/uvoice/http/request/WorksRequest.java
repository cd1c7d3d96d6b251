/*
 * Sends works_id to works_qry; the answer becomes a WorksQryResult, whose works is null if the
 * answer carries no works object.
 */
package com.iflytek.uvoice.http.request;

import com.iflytek.domain.result.CommonResult;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpRequest;
import com.iflytek.uvoice.http.result.WorksQryResult;

import org.json.JSONObject;

// A sample's details.
public class WorksRequest extends HttpRequest {
    public WorksRequest(HttpCallback callback, String worksId) {
        super(callback, "works_qry");
        params.put("works_id", worksId);
    }

    @Override
    protected CommonResult parse(JSONObject json) {
        return new WorksQryResult(json);
    }
}
