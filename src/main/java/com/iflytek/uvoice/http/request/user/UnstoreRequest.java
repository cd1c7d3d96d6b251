/*
 * The ids are sent as one comma-joined field, e.g. ["a","b"] gives "a,b"; an empty list sends an
 * empty value.
 */
package com.iflytek.uvoice.http.request.user;

import android.text.TextUtils;

import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpRequest;

import java.util.ArrayList;

// Takes works out of the signed-in user's favourites.
public class UnstoreRequest extends HttpRequest {
    public UnstoreRequest(HttpCallback callback, ArrayList<String> ids) {
        super(callback, "user_favorite_unstore");
        params.put("works_ids", TextUtils.join(",", ids));
    }
}
