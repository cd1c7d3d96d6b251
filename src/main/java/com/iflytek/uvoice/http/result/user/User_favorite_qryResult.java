/*
 * A missing stored key, as in the empty object given on network errors, reads as false, i.e. not
 * stored.
 */
package com.iflytek.uvoice.http.result.user;

import com.iflytek.domain.result.CommonResult;

import org.json.JSONObject;

// user_favorite_qry: whether the user has stored the work.
public class User_favorite_qryResult extends CommonResult {
    private final boolean stored;

    public User_favorite_qryResult(JSONObject json) {
        stored = json.optBoolean("stored");
    }

    public boolean isStored() {
        return stored;
    }
}
