package com.iflytek.uvoice.res;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.iflytek.commonactivity.AnimationActivity;
import com.uvoice.video.R;

// 网页页：extras "link_url"、"title"
public class CommonH5Activity extends AnimationActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_works_play);
        ((TextView) findViewById(R.id.title_text)).setText(getIntent().getStringExtra("title"));
        findViewById(R.id.title_share).setVisibility(View.GONE);
        findViewById(R.id.title_help).setVisibility(View.GONE);
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        ((FrameLayout) findViewById(R.id.page_container)).addView(webView);
        webView.loadUrl(getIntent().getStringExtra("link_url"));
    }
}
