/*
 * Shared base of the ring-link calls; it passes callback and command straight to HttpRequest.
 */
package com.iflytek.uvoice.http.request;

import com.iflytek.network.http.HttpCallback;
import com.iflytek.network.http.HttpRequest;

// The ring-tone link calls.
public abstract class RingRequest extends HttpRequest {
    protected RingRequest(HttpCallback callback, String command) {
        super(callback, command);
    }
}
