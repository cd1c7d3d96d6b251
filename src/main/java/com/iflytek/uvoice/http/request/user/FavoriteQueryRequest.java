/*
 * Sends works_id and the type as decimal text to user_favorite_qry; on a network error the result
 * still exists and reads as not stored.
 */
package com.iflytek.uvoice.http.request.user;

import com.iflytek.domain.result.CommonResult;
import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpRequest;
import com.iflytek.uvoice.http.result.user.User_favorite_qryResult;

import org.json.JSONObject;

// Whether the signed-in user has stored a work.
public class FavoriteQueryRequest extends HttpRequest {
    public FavoriteQueryRequest(HttpCallback callback, String worksId, int type) {
        super(callback, "user_favorite_qry");
        params.put("works_id", worksId);
        params.put("type", String.valueOf(type));
    }

    @Override
    protected CommonResult parse(JSONObject json) {
        return new User_favorite_qryResult(json);
    }
}
