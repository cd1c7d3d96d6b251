package com.iflytek.uvoice.res;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.iflytek.commonactivity.AnimationActivity;
import com.iflytek.domain.bean.BaseWorks;
import com.iflytek.domain.bean.UserWorks;
import com.iflytek.uvoice.nav.Navigator;
import com.uvoice.video.R;

// 作品播放页的宿主：extras "works_id"、"works_type"（2、4 为用户作品）
public class WorksPlayActivity extends AnimationActivity {
    private WorksPlayView page;

    /** Set when the page forwards another screen's result (gohomepage); finish() keeps it. */
    private boolean keepResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int type = getIntent().getIntExtra("works_type", 1);
        BaseWorks works = (type == 2 || type == 4) ? new UserWorks() : new BaseWorks();
        works.setWorksId(getIntent().getStringExtra("works_id"));
        works.setType(type);
        page = new WorksPlayView(this, works, null);

        setContentView(R.layout.activity_works_play);
        ((TextView) findViewById(R.id.title_text)).setText(page.getTitle());
        findViewById(R.id.title_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.title_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                page.onShareClick();
            }
        });
        // The page's own help listener is attached to no view, so the host's help button opens the page.
        findViewById(R.id.title_help).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigator.open(v.getContext());
            }
        });
        ((FrameLayout) findViewById(R.id.page_container)).addView(page.getView());
    }

    @Override
    protected void onResume() {
        super.onResume();
        page.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        page.onPause();
    }

    @Override
    protected void onDestroy() {
        page.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        keepResult = requestCode == 10 && resultCode == RESULT_OK && data != null
                && data.getBooleanExtra("gohomepage", false);
        page.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onDialogCancel(DialogInterface dialog) {
        page.onCancel(dialog);
    }

    @Override
    public void finish() {
        if (!keepResult) {
            setResult(RESULT_OK, page.getResultIntent());
        }
        super.finish();
    }
}
