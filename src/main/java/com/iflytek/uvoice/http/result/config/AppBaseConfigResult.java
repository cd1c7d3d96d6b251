package com.iflytek.uvoice.http.result.config;

import com.iflytek.domain.result.CommonResult;

// The app's base configuration, as cached: the website a multi-speaker work is edited on.
public class AppBaseConfigResult extends CommonResult {
    public String website;
}
