/*
 * Base of every answer; it links back to the request that made it.
 */
package com.iflytek.network.http;

import java.io.Serializable;

public class HttpResult implements Serializable {
    transient HttpRequest request;

    public HttpRequest getHttpRequest() {
        return request;
    }
}
