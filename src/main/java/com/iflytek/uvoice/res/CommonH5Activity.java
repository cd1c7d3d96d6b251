/*
 * Shows a web page full-screen: the title comes from the "title" extra, and a JavaScript-enabled
 * WebView with a plain WebViewClient, so followed links stay inside it, loads the "link_url"
 * extra.
 */
package com.iflytek.uvoice.res;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.iflytek.commonactivity.AnimationActivity;

// 网页页：extras "link_url"、"title"（标题栏显示）
public class CommonH5Activity extends AnimationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getIntent().getStringExtra("title"));
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("link_url"));
    }
}
