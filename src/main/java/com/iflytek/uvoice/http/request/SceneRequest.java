/*
 * Shared base of the scene calls; it adds no fields of its own.
 */
package com.iflytek.uvoice.http.request;

import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpRequest;

// The scene calls.
public abstract class SceneRequest extends HttpRequest {
    protected SceneRequest(HttpCallback callback, String command) {
        super(callback, command);
    }
}
