package com.iflytek.domain.result;

import com.iflytek.network.http.HttpResult;

// The server's answer: code "0000" is success, msg says why otherwise.
public class CommonResult extends HttpResult {
    public String code;
    public String msg;

    public boolean requestSuccess() {
        return "0000".equals(code);
    }

    public String getMessage() {
        return msg;
    }
}
