/*
 * Sends works_id to user_works_qry_single; the answer becomes a User_works_qry_singleResult, whose
 * user_works is null when the answer has no user_works object, as on network errors.
 */
package com.iflytek.uvoice.http.request.user;

import com.iflytek.domain.result.CommonResult;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpRequest;
import com.iflytek.uvoice.http.result.user.User_works_qry_singleResult;

import org.json.JSONObject;

// A user work's details.
public class UserWorksRequest extends HttpRequest {
    public UserWorksRequest(HttpCallback callback, String worksId) {
        super(callback, "user_works_qry_single");
        params.put("works_id", worksId);
    }

    @Override
    protected CommonResult parse(JSONObject json) {
        return new User_works_qry_singleResult(json);
    }
}
