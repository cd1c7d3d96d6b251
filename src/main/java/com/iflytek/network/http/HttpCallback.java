package com.iflytek.network.http;

// errorType: 0 answered, 1 network error, 2 time-out.
public interface HttpCallback {
    void onResult(HttpResult result, int errorType);
}
