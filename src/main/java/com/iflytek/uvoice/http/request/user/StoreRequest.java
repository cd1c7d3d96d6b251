package com.iflytek.uvoice.http.request.user;

import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpRequest;

// Stores (favourites) a sample for the signed-in user.
public class StoreRequest extends HttpRequest {
    public StoreRequest(HttpCallback callback, String worksId) {
        super(callback, "user_favorite_store");
        params.put("works_id", worksId);
    }
}
